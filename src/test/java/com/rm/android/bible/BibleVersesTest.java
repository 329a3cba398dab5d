package com.rm.android.bible;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BibleVersesTest {
    @After
    public void tearDown() {
        Await.release();
    }

    static ActivityController<BibleVerses> start(Intent intent) {
        ActivityController<BibleVerses> controller = Robolectric.buildActivity(BibleVerses.class, intent).setup();
        Await.loaded();
        return controller;
    }

    static String shown(BibleVerses activity) {
        return ((TextView) activity.findViewById(R.id.title)).getText() + "|" + ((TextView) activity.findViewById(R.id.verse)).getText();
    }

    @Test
    public void opensOnAVerseOfMulti() {
        BibleVerses activity = start(new Intent(Intent.ACTION_MAIN)).get();
        String shown = shown(activity);
        BibleManager.VerseEntry verse = BibleManager.getInstance().getCurrentVerse();
        assertEquals(BibleManager.getInstance().formatReference(verse) + "|" + verse.text, shown);
        assertEquals("MULTI", BibleManager.getInstance().getVersion());
        assertEquals(12, BibleManager.getInstance().getVerseCount());
    }
}
