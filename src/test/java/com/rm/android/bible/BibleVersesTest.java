package com.rm.android.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Set;

/** The main screen with BibleManager's shared instance, as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class BibleVersesTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        Await.release();
    }

    static ActivityController<BibleVerses> start(Intent intent) {
        ActivityController<BibleVerses> controller = Robolectric.buildActivity(BibleVerses.class, intent).setup();
        Await.loaded();
        return controller;
    }

    private static ActivityController<BibleVerses> start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /** Finishes the screen, as a user leaving the app does, and starts it again. */
    private static ActivityController<BibleVerses> restart(ActivityController<BibleVerses> controller) {
        controller.get().finish();
        controller.pause().stop().destroy();
        assertNull(BibleManager.getInstance()); // released: the next start loads what was saved
        return start();
    }

    static String shown(BibleVerses activity) {
        return ((TextView) activity.findViewById(R.id.title)).getText() + "|" + ((TextView) activity.findViewById(R.id.verse)).getText();
    }

    private static String shownVerse() {
        BibleManager bible = BibleManager.getInstance();
        BibleManager.VerseEntry verse = bible.getCurrentVerse();
        return bible.formatReference(verse) + "|" + verse.text;
    }

    private static void next(BibleVerses activity) {
        activity.findViewById(R.id.next).performClick();
    }

    @Test
    public void opensOnAVerseOfMulti() {
        BibleVerses activity = start().get();
        assertEquals(shownVerse(), shown(activity));
        assertEquals("MULTI", BibleManager.getInstance().getVersion());
        assertEquals(12, BibleManager.getInstance().getVerseCount());
    }

    @Test
    public void verseChangesOnOpeningByFrequency() {
        prefs.edit().putString("verse_change_freq", "-1").commit();
        ActivityController<BibleVerses> controller = start();
        String first = shown(controller.get());
        controller = restart(controller);
        assertEquals(first, shown(controller.get()));

        prefs.edit().putString("verse_change_freq", "0").commit();
        controller = restart(controller);
        assertNotEquals(first, shown(controller.get()));
    }

    @Test
    public void nextWalksTheShuffledOrderThenWraps() {
        BibleVerses activity = start().get();
        Set<String> seen = new HashSet<>();
        String first = shown(activity);
        for (int i = 0; i < 12; i++) {
            assertTrue(seen.add(shown(activity)));
            next(activity);
        }
        assertEquals(first, shown(activity));
    }

    @Test
    public void nextInOrderStepsAndWraps() {
        prefs.edit().putString("verse_nav_mode", "1").commit();
        BibleVerses activity = start(new Intent().putExtra("init_verse", 10)).get();
        next(activity);
        assertEquals(11, BibleManager.getInstance().getCurrentIndex());
        next(activity);
        assertEquals(0, BibleManager.getInstance().getCurrentIndex());
        assertEquals("ASV Genesis 1:1|In the beginning God created the heavens and the earth.", shown(activity));
    }

    @Test
    public void favoriteAndVerseKeptAcrossRestart() {
        prefs.edit().putString("verse_change_freq", "-1").commit();
        ActivityController<BibleVerses> controller = start();
        ImageView favorite = (ImageView) controller.get().findViewById(R.id.favorite);
        favorite.performClick();
        assertEquals(R.drawable.ic_favorite_white_24dp, shadowOf(favorite.getDrawable()).getCreatedFromResId());
        String shown = shown(controller.get());

        controller = restart(controller);
        assertEquals(shown, shown(controller.get()));
        assertTrue(BibleManager.getInstance().getCurrentVerse().favorite);
        favorite = (ImageView) controller.get().findViewById(R.id.favorite);
        assertEquals(R.drawable.ic_favorite_white_24dp, shadowOf(favorite.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void initVerseShowsThatVerse() {
        BibleVerses activity = start(new Intent().putExtra("init_verse", 5)).get();
        assertEquals("KJV Matthew 11:28|Come unto me, all ye that labour and are heavy laden, and I will give you rest.", shown(activity));
    }

    @Test
    public void versionChosenInSettingsIsShown() {
        BibleVerses activity = start(new Intent().putExtra("init_verse", 0)).get();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        ((ListPreference) screen.findPreference("bible_version")).setValue("KJV");
        screen.finish();

        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Await.loaded();
        assertEquals("KJV Genesis 1:1|In the beginning God created the heaven and the earth.", shown(activity));
    }
}
