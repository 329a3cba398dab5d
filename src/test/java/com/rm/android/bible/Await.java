package com.rm.android.bible;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Waits for the app's background work (BibleManager's loader, the widget's AsyncTask). */
final class Await {
    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("timed out");
    }

    /** Lets the main screen poll a finished load and show its verse. */
    static void loaded() {
        until(() -> BibleManager.getInstance().isLoaded());
    }

    /** Drops the shared manager that a test's main screen left behind. */
    static void release() {
        if (BibleManager.getInstance() != null) BibleManager.getInstance().release();
    }
}
