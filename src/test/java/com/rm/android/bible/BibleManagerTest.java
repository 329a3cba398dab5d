package com.rm.android.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** BibleManager's rules, on managers built as the widget builds them. */
@RunWith(RobolectricTestRunner.class)
public class BibleManagerTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static BibleManager load() {
        BibleManager bible = BibleManager.forContext(RuntimeEnvironment.getApplication());
        Await.until(bible::isLoaded);
        assertFalse(bible.hasError());
        return bible;
    }

    private static void reload(BibleManager bible, String version) {
        assertTrue(bible.setVersion(version));
        Await.until(bible::isLoaded);
    }

    @Test
    public void defaultVersionFollowsTheLocale() {
        RuntimeEnvironment.setQualifiers("de");
        BibleManager german = load();
        assertEquals("LUTH1545", german.getVersion());
        assertEquals("LUTH1545", prefs.getString("bible_version", ""));
        // no resource of its own: raw/multi
        assertEquals("ASV Genesis 1:1", german.formatReference(german.getVerse(0)));

        prefs.edit().clear().commit();
        RuntimeEnvironment.setQualifiers("ja");
        assertEquals("MULTI", load().getVersion());
    }

    @Test
    public void legacyPrefsMoveUnderTheFirstVersionAndEsvBecomesMulti() {
        prefs.edit().putString("prefs", "3|1|2").commit();
        BibleManager bible = load();
        assertFalse(prefs.contains("prefs"));
        assertEquals("3|1|2", prefs.getString("MULTI_prefs", ""));
        assertEquals(3, bible.getCurrentIndex());
        assertEquals(2, bible.getFavoriteCount());

        prefs.edit().putString("bible_version", "ESV").commit();
        assertEquals("MULTI", load().getVersion());
        assertEquals("MULTI", prefs.getString("bible_version", ""));
    }

    @Test
    public void formatReferenceDropsTheVersionOnlyWhenTheReferenceHasOne() {
        BibleManager bible = load();
        assertEquals("ASV John 3:16", bible.formatReference(bible.getVerse(6)));
        reload(bible, "KJV");
        assertEquals("KJV John 3:16", bible.formatReference(bible.getVerse(6)));
    }

    @Test
    public void shouldChangeVerseFollowsTheFrequency() {
        BibleManager bible = load();
        assertTrue(bible.shouldChangeVerse()); // default: every time
        prefs.edit().putString("verse_change_freq", "-1").commit();
        assertFalse(bible.shouldChangeVerse());

        prefs.edit().putString("verse_change_freq", "1").commit();
        assertTrue(bible.shouldChangeVerse());
        assertFalse(bible.shouldChangeVerse());
        int anotherDay = (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) + 1) % 366;
        prefs.edit().putInt("DAY_OF_YEAR", anotherDay).commit();
        assertTrue(bible.shouldChangeVerse());
    }

    @Test
    public void favoritesAndCurrentVerseKeptForANewManager() {
        BibleManager bible = load();
        bible.getVerse(2).favorite = true;
        bible.getVerse(9).favorite = true;
        bible.setCurrentIndex(9);
        bible.saveFavorites();

        BibleManager again = load();
        assertEquals(9, again.getCurrentIndex());
        assertEquals(2, again.getFavorite(0).index);
        assertEquals(9, again.getFavorite(1).index);
        assertEquals(1, again.getFavoritePosition());
    }

    @Test
    public void setVersionCarriesFavoritesOnlyIntoAnEmptyMultiVersion() {
        BibleManager bible = load();
        bible.getVerse(3).favorite = true;
        bible.setCurrentIndex(4);
        reload(bible, "KJV");
        assertTrue(bible.getVerse(3).favorite);
        assertEquals(4, bible.getCurrentIndex());
        assertEquals("4|3", prefs.getString("KJV_prefs", ""));

        prefs.edit().putString("KJV_prefs", "0|5").remove("MULTI_prefs").commit();
        bible = load();
        assertEquals("MULTI", bible.getVersion());
        bible.getVerse(3).favorite = true;
        reload(bible, "KJV");
        assertEquals(1, bible.getFavoriteCount());
        assertEquals(5, bible.getFavorite(0).index);
    }

    @Test
    public void setVersionReloadsOnANewOrderAlone() {
        BibleManager bible = load();
        bible.setShuffled(bible.isShuffled());
        assertFalse(bible.setVersion(bible.getVersion()));
        assertFalse(bible.setVersion(new String(bible.getVersion())));

        bible.setShuffled(!bible.isShuffled());
        reload(bible, bible.getVersion());
        assertEquals(12, bible.getVerseCount());
    }

    @Test
    public void setVersionDuringALoadKeepsOnlyTheNewVersion() {
        BibleManager bible = load();
        assertTrue(bible.setVersion("KJV"));
        reload(bible, "MULTI");
        assertEquals(12, bible.getVerseCount());
        assertEquals("ASV Genesis 1:1", bible.formatReference(bible.getVerse(0)));
    }
}
