package com.rm.android.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The verses list as the main screen opens it, on BibleManager's shared instance. */
@RunWith(RobolectricTestRunner.class)
public class VersesListTest {
    private BibleVerses main;
    private BibleManager bible;
    private Intent started;

    @Before
    public void setUp() {
        main = BibleVersesTest.start(new Intent(Intent.ACTION_MAIN)).get();
        bible = BibleManager.getInstance();
    }

    @After
    public void tearDown() {
        Await.release();
    }

    private VersesList open() {
        shadowOf(main).clickMenuItem(R.id.action_list);
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        return open(started);
    }

    private VersesList open(Intent intent) {
        VersesList list = Robolectric.buildActivity(VersesList.class, intent).setup().get();
        Await.until(() -> page(list, VersesList.VersesFragment.class) != null);
        return list;
    }

    private static ListView page(VersesList list, Class<? extends ListFragment> type) {
        for (Fragment fragment : list.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment)) return ((ListFragment) fragment).getListView();
        return null;
    }

    private static String tabTitle(VersesList list, int tab) {
        return ((TabLayout) list.findViewById(R.id.sliding_tabs)).getTabAt(tab).getText().toString();
    }

    private static void showTab(VersesList list, int tab) {
        ((TabLayout) list.findViewById(R.id.sliding_tabs)).getTabAt(tab).select();
        Await.until(() -> true);
    }

    private static void type(VersesList list, String query, ListView page, int expectedRows) {
        Toolbar toolbar = (Toolbar) list.findViewById(R.id.my_toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        Await.until(() -> page.getAdapter().getCount() == expectedRows);
    }

    /** Taps a row and checks that the list finished with RESULT_OK, that verse selected. */
    private void tap(VersesList list, ListView page, int row, int verse) {
        shadowOf(page).performItemClick(row);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(verse, bible.getCurrentIndex());
    }

    @Test
    public void tapOnEitherTabSelectsThatVerse() {
        bible.getVerse(4).favorite = true;
        bible.getVerse(9).favorite = true;
        VersesList list = open();
        showTab(list, 0);
        assertEquals("Verses: 12", tabTitle(list, 0));
        assertEquals("Favorites: 2", tabTitle(list, 1));
        tap(list, page(list, VersesList.VersesFragment.class), 7, 7);
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
        Await.until(() -> true);
        assertEquals("ASV John 14:6", ((TextView) main.findViewById(R.id.title)).getText().toString());

        list = open();
        showTab(list, 1);
        tap(list, page(list, VersesList.FavoritesFragment.class), 1, 9);
    }

    @Test
    public void upFinishesWithoutResult() {
        bible.setCurrentIndex(2);
        VersesList list = open();
        shadowOf(list).clickMenuItem(android.R.id.home);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
        assertEquals(2, bible.getCurrentIndex());
    }

    @Test
    public void typingFiltersTheShownTabOnTextAndReference() {
        VersesList list = open();
        showTab(list, 0);
        ListView verses = page(list, VersesList.VersesFragment.class);
        type(list, "GOD", verses, 5);
        assertEquals("Verses: 5", tabTitle(list, 0));
        type(list, "john", verses, 3);
        assertEquals("Verses: 3", tabTitle(list, 0));
        tap(list, verses, 1, 7);
    }

    @Test
    public void tapOnFilteredFavoritesSelectsThatRow() {
        bible.getVerse(1).favorite = true;
        bible.getVerse(6).favorite = true;
        bible.getVerse(7).favorite = true;
        VersesList list = open();
        showTab(list, 1);
        ListView favorites = page(list, VersesList.FavoritesFragment.class);
        type(list, "john", favorites, 2);
        assertEquals("Favorites: 2", tabTitle(list, 1));
        tap(list, favorites, 1, 7);
    }

    @Test
    public void searchIntentOpensTheVersesTabFiltered() {
        bible.getVerse(5).favorite = true;
        VersesList list = open();
        showTab(list, 1);
        tap(list, page(list, VersesList.FavoritesFragment.class), 0, 5); // the list finishes on favorites

        list = open(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " john "));
        ListView verses = page(list, VersesList.VersesFragment.class);
        Await.until(() -> verses.getAdapter().getCount() == 3);
        assertEquals("Verses: 3", tabTitle(list, 0));
        tap(list, verses, 0, 6);

        list = open(new Intent(Intent.ACTION_SEARCH)); // no query: the whole list
        assertEquals(12, page(list, VersesList.VersesFragment.class).getAdapter().getCount());
        tap(list, page(list, VersesList.VersesFragment.class), 1, 1);
    }

    @Test
    public void listOpenedAfterASearchIsUnfiltered() {
        VersesList list = open();
        showTab(list, 0);
        type(list, "john", page(list, VersesList.VersesFragment.class), 3);
        tap(list, page(list, VersesList.VersesFragment.class), 2, 11);

        list = open();
        showTab(list, 0);
        tap(list, page(list, VersesList.VersesFragment.class), 0, 0);
    }

    @Test
    public void rowIconTogglesFavorite() {
        VersesList list = open();
        showTab(list, 0);
        ListView verses = page(list, VersesList.VersesFragment.class);
        verses.getChildAt(3).findViewById(R.id.rowIco).performClick();
        Await.until(() -> tabTitle(list, 1).equals("Favorites: 1"));
        assertTrue(bible.getVerse(3).favorite);

        showTab(list, 1);
        ListView favorites = page(list, VersesList.FavoritesFragment.class);
        Await.until(() -> favorites.getAdapter().getCount() == 1);
        favorites.getChildAt(0).findViewById(R.id.rowIco).performClick();
        Await.until(() -> tabTitle(list, 1).equals("Favorites: 0"));
        assertEquals(0, favorites.getAdapter().getCount());
    }
}
