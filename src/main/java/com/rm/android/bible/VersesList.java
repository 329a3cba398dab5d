/*
 * Shows a searchable list of Bible verses and a list of favorite verses in two swipeable tabs.
 * Each tab's ListFragment asks the activity for its adapter, and the activity keeps that
 * fragment's ListView for later filtering and refreshes. Text typed in the SearchView goes to the
 * current tab adapter's VerseFilter, which builds matches from BibleManager off the UI thread,
 * updates the tab counts, and then swaps in a new adapter that keeps the scroll position. Tapping
 * a row sets the store's current index and finishes with RESULT_OK. Toggling a favorite sets
 * refreshPending, so the next page change reloads the tab it shows.
 */
package com.rm.android.bible;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class VersesList extends AppCompatActivity
        implements SearchView.OnQueryTextListener {

    /**
     * Static, so it outlives this activity instance: set by handleSearchIntent and by onStop when
     * finishing, then selected again in onStart.
     */
    private static int savedTab;
    /**
     * Pager position of the shown page, verseTab or favoritesTab; it picks which list a query
     * filters and which tab titles are refreshed.
     */
    private int currentTab;
    private BibleManager bibleStore;
    /**
     * Created on the UI thread in onCreate; code that may run on the filter thread posts its UI
     * work through it.
     */
    private Handler handler;
    private SearchView searchView;
    /**
     * Both bitmaps are static, so they are decoded once and shared by every row of every instance.
     */
    private static Bitmap favoriteIconOn; // Bitmap for the favorite icon in the verses list (on state)
    private static Bitmap favoriteIconOff; // Bitmap for the favorite icon in the verses list (off state)
    private String currentQuery = ""; // Current query for filtering, starts empty on each opening
    /**
     * Shown in the tab titles; after a filter run each holds that tab's match count rather than
     * the store's total.
     */
    private int verseCount, favoriteCount; // Actual number of elements in the lists
    private ListView versesListView, favoritesListView; // Views of the lists
    /**
     * Scratch list for the filter: it is cleared at the start of each run and then replaced by a
     * clone of the store's list.
     */
    private ArrayList<BibleManager.VerseEntry> filteredVerses; // List with the filtered verses
    private VersesFragment versesFragment;
    private FavoritesFragment favoritesFragment;
    private TabLayout tabLayout; // Views of the tabs
    /**
     * The pager positions of the two pages.
     */
    private final int verseTab = 0;
    private final int favoritesTab = 1;
    /**
     * Set after every favorite toggle; the next page change reloads the newly shown tab from the
     * store and clears it.
     */
    private boolean refreshPending; // True if the user has triggered an action that requires a data reload

    @Override
    // Called when the activity is starting.
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.list);
        setSupportActionBar(findViewById(R.id.my_toolbar));
        try {
            getSupportActionBar().setTitle(this.getString(R.string.title_search));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ignored) {}

        bibleStore = BibleManager.getInstance();
        handler = new Handler();

        // Without a store the pager is never set up, the list fields stay null, and onStart and
        // onStop return early for the same reason.
        if (bibleStore == null) return;
        verseCount = bibleStore.getVerseCount();
        bibleStore.getFavorites();
        favoriteCount = bibleStore.getFavoriteCount();
        filteredVerses = new ArrayList<>();

        // Construct bitmaps
        if (favoriteIconOn == null) {
            // Only the first instance decodes; the off bitmap is always decoded together with the
            // on bitmap.
            favoriteIconOn = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_favorite_white_24dp);
            favoriteIconOff = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_favorite_grey_24dp);
        }

        versesFragment = new VersesFragment();
        favoritesFragment = new FavoritesFragment();

        // Get the view pager
        ViewPager pager = findViewById(R.id.viewpager);
        // Add a page change listener to respond to changes in the current view
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Triggered when the user changes the tab
                currentTab = position;
                // searchView stays null until onCreateOptionsMenu has run; before that a page
                // change only records currentTab.
                if (searchView == null) return;

                // Did the user perform an action that requires the lists to be refreshed?
                boolean doRefreshVerses = searchView != null && searchView.getQuery() != null && !searchView.getQuery().toString().equals("") &&
                        position == favoritesTab;
                // A non-empty query means the tab being left shows a filtered adapter, which is
                // rebuilt from the full store list. For example, with "love" typed on the verses
                // tab, swiping to favorites sets doRefreshVerses, and the verses list returns to
                // every verse as the query is cleared.
                boolean doRefreshFavorites = searchView != null && searchView.getQuery() != null && !searchView.getQuery().toString().equals("") &&
                        position == verseTab;
                // Reset the search view
                try { searchView.setQuery("", false);} catch (Exception ignored) {}
                currentQuery = "";
                // A pending favorite toggle reloads only the tab now shown. For example, a toggle
                // on the verses tab followed by a swipe to favorites rebuilds the favorites list.
                doRefreshVerses |= refreshPending && position == verseTab;
                doRefreshFavorites |= refreshPending && position == favoritesTab;
                // Cleared at once, so a pending reload serves only the first page change after a
                // toggle.
                refreshPending = false;

                // Refresh if apply
                if (doRefreshVerses)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The list state is saved before the adapter swap and restored
                                // after it, so the rebuilt list keeps its scroll position.
                                Parcelable state = versesListView.onSaveInstanceState();
                                VerseAdapter verseAdapter = new VerseAdapter(VersesList.this,R.layout.list_row, bibleStore.getVerses(), false);
                                versesListView.setAdapter(verseAdapter);
                                versesListView.onRestoreInstanceState(state);
                                // The query was just cleared, so the title goes back to the
                                // store's full count.
                                verseCount = bibleStore.getVerseCount();
                                tabLayout.getTabAt(verseTab).setText(getString(R.string.verses) + ": " + verseCount);
                            } catch (Exception ignored) { }
                        }
                    });
                if (doRefreshFavorites)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Parcelable state = favoritesListView.onSaveInstanceState();
                                VerseAdapter favoritesAdapter = new VerseAdapter(VersesList.this,R.layout.list_row, bibleStore.getFavorites(), true);
                                favoritesListView.setAdapter(favoritesAdapter);
                                favoritesListView.onRestoreInstanceState(state);
                                favoriteCount = bibleStore.getFavoriteCount();
                                tabLayout.getTabAt(favoritesTab).setText(getString(R.string.favorites) + ": " + bibleStore.getFavoriteCount());
                            } catch (Exception ignored) { }
                        }
                    });
            }

            @Override
            public void onPageScrollStateChanged(int position) {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        });

        // setupWithViewPager reads the first titles from getPageTitle, which uses the counts set
        // above.
        pager.setAdapter(new VersesPagerAdapter(getSupportFragmentManager()));
        tabLayout = findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(pager);

        // This runs before the fragments' onActivityCreated, so a query stored in currentQuery is
        // applied by initVersesList when the verses list is created.
        handleSearchIntent(getIntent());
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView run its default submit handling; filtering already
        // happens as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filter the list when the query changes.
        if (newText.equals(currentQuery)) return false;
        // Repeated calls with unchanged text are dropped. The stored query also decides row layout
        // in getView and item lookup in the verses click listener.
        currentQuery = newText;

        if (currentTab == verseTab) {
            // Each list reference is null until its fragment's onActivityCreated has passed it to
            // the init method.
            if (versesListView != null) ((VerseAdapter) versesListView.getAdapter()).getFilter().filter(currentQuery);
        } else {
            if (favoritesListView != null) ((VerseAdapter) favoritesListView.getAdapter()).getFilter().filter(currentQuery);
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // this adds the search action to the action bar
        getMenuInflater().inflate(R.menu.searchview_in_menu, menu);

        // Associate with the SearchView.
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // Once searchView is set, onPageSelected starts clearing queries and refreshing lists.
        searchView.setQueryHint(getString(R.string.search_hint));

        // search_src_text is the SearchView's own text field; its hint and text are made white.
        SearchView.SearchAutoComplete searchText = searchView.findViewById(R.id.search_src_text);
        searchText.setHintTextColor(Color.WHITE);
        searchText.setTextColor(Color.WHITE);

        // set the callback for text search
        searchView.setOnQueryTextListener(this);

        // request focus
        searchView.requestFocus();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow behaves like Back and finishes without calling setResult.
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // Fragment showing the bible verses
    public static class VersesFragment extends ListFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            return inflater.inflate(R.layout.list_view_layout, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Casts the host to VersesList, whose initVersesList also records this ListView for
            // filtering and refreshes.
            getListView().setAdapter(((VersesList)getActivity()).initVersesList(getListView()));
        }
    }

    // Fragment showing the favorites
    public static class FavoritesFragment extends ListFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            return inflater.inflate(R.layout.list_view_layout, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Same pattern as the verses fragment; initFavoritesList records the favorites
            // ListView.
            getListView().setAdapter(((VersesList)getActivity()).initFavoritesList(getListView()));
        }
    }

    /**
     * An inner class, so it reads the activity's fragments and counts directly. Positions other
     * than the two tabs fall back to the verses fragment.
     */
    public class VersesPagerAdapter extends FragmentPagerAdapter {
        final int pageCount = 2;

        public VersesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == verseTab) return versesFragment;
            if (position == favoritesTab) return favoritesFragment;
            return versesFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Counts are read only when the tab layout asks for titles; later changes are written
            // with setText on the tabs.
            if (position == favoritesTab) return VersesList.this.getString(R.string.favorites) + ": " + favoriteCount;
            return VersesList.this.getString(R.string.verses) + ": " + verseCount;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

    }

    /**
     * Kept in each row view's tag, so a recycled row reuses its child views without another
     * findViewById.
     */
    static class VerseViewHolder {
        TextView textView, titleView;
        ImageView iconView;
    }

    /**
     * Each filter result and each refresh gets a new adapter rather than changed data.
     * favoritesMode picks the row text layout and is passed on when the favorites list is rebuilt.
     */
    private class VerseAdapter extends ArrayAdapter<BibleManager.VerseEntry> implements Filterable  {

        private ArrayList<BibleManager.VerseEntry> verses;
        private VerseFilter filter;
        private LayoutInflater inflater;
        private boolean favoritesMode;

        public VerseAdapter(Context context, int res, ArrayList<BibleManager.VerseEntry> verses, boolean mode) {
            super(context, res, verses);
            this.verses = verses;
            this.inflater = LayoutInflater.from(context);
            favoritesMode = mode;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            VerseViewHolder holder;

            if (vi == null) {
                vi = inflater.inflate(R.layout.list_row, parent, false);
                holder = new VerseViewHolder();
                holder.textView = vi.findViewById(R.id.rowTxt);
                holder.titleView = vi.findViewById(R.id.rowTitle);
                holder.iconView = vi.findViewById(R.id.rowIco);
                vi.setTag( holder );
            }
            else {
                holder = (VerseViewHolder) vi.getTag();
            }

            // With an empty list the inflated row is returned without binding.
            if (verses.size() == 0) return vi;

            final VerseViewHolder fHolder = holder;
            final BibleManager.VerseEntry entry = verses.get(position);
            if (entry != null) {
                fHolder.textView.setText(entry.text);

                // short queries on the verses list show a single line, otherwise the full text
                if (!favoritesMode && currentQuery.length() <= 3) {
                    // For example, on the verses tab the query "lo" (2 characters) gives one
                    // ellipsized line, while "love" (4) shows the full text. The favorites tab
                    // always shows full text.
                    fHolder.textView.setEllipsize(TextUtils.TruncateAt.END);
                    fHolder.textView.setSingleLine(true);
                }else {
                    fHolder.textView.setMaxLines(Integer.MAX_VALUE);
                    fHolder.textView.setSingleLine(false);
                }
                // References use '#' as a separator, which is shown as a space.
                fHolder.titleView.setText(entry.reference.replaceAll("#"," "));
                fHolder.iconView.setImageBitmap((entry.favorite) ? favoriteIconOn : favoriteIconOff);
                fHolder.iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The flip runs after the platform's short animation time, in
                        // milliseconds, from config_shortAnimTime.
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Flip the state and change the icon
                                entry.favorite = ! entry.favorite;
                                fHolder.iconView.setImageBitmap((entry.favorite) ? favoriteIconOn : favoriteIconOff);
                                // Eventually refresh lists and titles
                                ArrayList<BibleManager.VerseEntry> favorites = bibleStore.getFavorites();
                                // Unfavoriting on the favorites tab rebuilds that list at once so
                                // the row disappears. Every other case updates only the titles and
                                // leaves the reload to the next page change.
                                if (entry.favorite || currentTab != favoritesTab) {
                                    // Will be refreshed on pager change, just post the titles
                                    refreshTabTitles(true);
                                } else {
                                    // Drop the row at run-time
                                    favoritesListView.setAdapter(new VerseAdapter(VersesList.this, R.layout.list_row, favorites, favoritesMode));
                                    tabLayout.getTabAt(favoritesTab).setText(getString(R.string.favorites) + ": " + bibleStore.getFavoriteCount());
                                }
                                // Set in both branches, so the other tab reloads when the user
                                // swipes to it.
                                refreshPending = true;
                            }
                        }, getResources().getInteger(android.R.integer.config_shortAnimTime));
                    }
                });
            }
            return vi;
        }

        @Override
        public Filter getFilter() {
            // One filter per adapter, created lazily. Its mode is reset on every call from the
            // current tab, so it reads the matching store list.
            if (filter == null)
                filter = new VerseFilter();
            filter.setFavoritesOnly(currentTab == favoritesTab);
            return filter;
        }
    }

    private class VerseFilter extends Filter {

        private boolean favoritesOnly;

        public void setFavoritesOnly(boolean mode) {
            favoritesOnly = mode;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Matching is case-insensitive. A null or empty constraint gives back the store's full
            // list.
            String filter = ( constraint == null) ? null : constraint.toString().toLowerCase();
            // filteredVerses holds this run's matches; publishResults gives the adapter a copy.
            filteredVerses.clear();
            if (filter != null && filter.length() > 0) {
                int max;
                if (favoritesOnly) {
                    // A clone, so the removals below do not touch the store's list.
                    filteredVerses = (ArrayList<BibleManager.VerseEntry>) bibleStore.getFavorites().clone();
                } else {
                    filteredVerses = (ArrayList<BibleManager.VerseEntry>) bibleStore.getVerses().clone();
                }
                max = filteredVerses.size() - 1;
                // The loop runs from the end, so removing index i never shifts an index still to
                // be visited. For example, with five entries, removing index 3 leaves indices 0 to
                // 2 where they were.
                for (int i = max; i >= 0; i--) {
                    BibleManager.VerseEntry entry = filteredVerses.get(i);
                    // An entry stays if the query is a substring of its text or of its reference.
                    if (!(entry.text.toLowerCase().contains(filter) || entry.reference.toLowerCase().contains(filter)))
                        filteredVerses.remove(i);
                }
                results.values = filteredVerses;
                results.count = filteredVerses.size();
            } else {
                // With no query the store's own list is returned uncopied; publishResults copies
                // it before use.
                if (favoritesOnly) {
                    results.values = bibleStore.getFavorites();
                    results.count = ((ArrayList<BibleManager.VerseEntry>) results.values).size();
                } else {
                    results.values = bibleStore.getVerses();
                    results.count = bibleStore.getVerseCount();
                }
            }

            // For example, 12 matches on the verses tab set verseCount to 12, and the verses title
            // then shows 12.
            if (favoritesOnly) {
                favoriteCount = results.count;
            } else {
                verseCount = results.count;
            }

            // performFiltering runs off the UI thread, so the titles are updated through the post
            // in refreshTabTitles.
            refreshTabTitles(false);

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            final ArrayList<BibleManager.VerseEntry> tmp_verses = (ArrayList<BibleManager.VerseEntry>) results.values;
            // The copy matters because the next run clears filteredVerses on the filter thread
            // while this adapter may still be drawing from it.
            final ArrayList<BibleManager.VerseEntry> cloned_verses = new ArrayList<>();
            cloned_verses.addAll(tmp_verses);
            // The target list is chosen by currentTab at publish time, not by the filter's
            // favoritesOnly flag.
            if (currentTab == verseTab) {
                Parcelable state = versesListView.onSaveInstanceState();
                VerseAdapter verseAdapter = new VerseAdapter(VersesList.this,R.layout.list_row, cloned_verses, false);
                versesListView.setAdapter(verseAdapter);
                verseAdapter.notifyDataSetChanged();
                versesListView.onRestoreInstanceState(state);
            }
            else {
                Parcelable state = favoritesListView.onSaveInstanceState();
                favoritesListView.setAdapter(new VerseAdapter(VersesList.this,R.layout.list_row, cloned_verses, true));
                favoritesListView.onRestoreInstanceState(state);
            }

        }
    }

    /**
     * Inits the verses list.
     *
     * @return the adapter
     */
    private VerseAdapter initVersesList(ListView listView) {
        // The fragment passes its own ListView; keeping it here lets the filter, page changes and
        // search intents reach it.
        versesListView = listView;
        versesListView.setItemsCanFocus(true);
        versesListView.setTextFilterEnabled(true);

        // set the click listener
        versesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    // get the verse clicked
                    BibleManager.VerseEntry entry;
                    // Without a query, the position maps straight to the store; with one, it is the
                    // shown row's own entry, since the filter thread may be replacing filteredVerses.
                    if (currentQuery.equals("")) {
                        // Relies on the shown list being the store's full list in the same order,
                        // which holds when no query is set.
                        entry = bibleStore.getVerse(position);
                    }
                    else {
                        entry = (BibleManager.VerseEntry) parent.getItemAtPosition(position);
                    }
                    // the current index is the verse's line number in both navigation modes
                    bibleStore.setCurrentIndex(entry.index);
                } catch (Exception e) {
                }

                // Runs even if the lookup threw, which finishes with RESULT_OK and leaves the
                // current index unchanged.
                finishWithResult();
            }
        });
        // The first adapter holds the store's full verse list.
        VerseAdapter adapter = new VerseAdapter(VersesList.this, R.layout.list_row, bibleStore.getVerses(), false);
        // A list started with ACTION_SEARCH opens filtered by its query.
        if (!TextUtils.isEmpty(currentQuery)) handler.post(filterVerses);
        return adapter;
    }

    /**
     * Posted, so that it runs after the fragment has set the list's adapter, which the filter's
     * results replace.
     */
    private final Runnable filterVerses = new Runnable() {
        @Override
        public void run() {
            ((VerseAdapter) versesListView.getAdapter()).getFilter().filter(currentQuery);
        }
    };

    /**
     * Favorites counterpart of initVersesList; a search intent never filters this list at
     * creation.
     */
    private VerseAdapter initFavoritesList(ListView listView) {
        favoritesListView = listView;
        favoritesListView.setItemsCanFocus(true);
        favoritesListView.setTextFilterEnabled(true);

        // Set the click listener
        favoritesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's own entry: with a query the shown list is the filtered one.
                BibleManager.VerseEntry entry = (BibleManager.VerseEntry) parent.getItemAtPosition(position);
                bibleStore.setCurrentIndex(entry.index);
                finishWithResult();
            }
        });
        return new VerseAdapter(VersesList.this, R.layout.list_row, bibleStore.getFavorites(), true);
    }

    /**
     * Called from onCreate and onNewIntent; intents with any other action are ignored.
     */
    private void handleSearchIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // Get the query trimmed
            String query = intent.getStringExtra(SearchManager.QUERY);
            // A search opens the verses tab (onStart selects savedTab); the tab goes first, since
            // a page change clears the query.
            savedTab = verseTab;
            if (tabLayout != null) tabLayout.getTabAt(verseTab).select();
            // A search without a query shows the whole list.
            currentQuery = query == null ? "" : query.trim();
            // A list that exists is filtered now; a new one is filtered by initVersesList.
            if (versesListView != null) handler.post(filterVerses);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so later getIntent calls return it rather than the launching one.
        setIntent(intent);
        handleSearchIntent(intent);
    }

    private void finishWithResult() {
        // Both list click handlers end here after setting the store's current index.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Works through the handler, so it can be called from the filter thread. The shown tab uses
     * its possibly filtered count; with refreshBothTabs the other tab also updates, the favorites
     * title from the store's full count and the verses title from verseCount.
     */
    private void refreshTabTitles(final boolean refreshBothTabs) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (currentTab == verseTab) {
                        tabLayout.getTabAt(verseTab).setText(getString(R.string.verses) + ": " + verseCount);
                        if (refreshBothTabs) tabLayout.getTabAt(favoritesTab).setText(getString(R.string.favorites) + ": " + bibleStore.getFavoriteCount());
                    }
                    if (currentTab == favoritesTab) {
                        tabLayout.getTabAt(favoritesTab).setText(getString(R.string.favorites) + ": " + favoriteCount);
                        if (refreshBothTabs) tabLayout.getTabAt(verseTab).setText(getString(R.string.verses) + ": " + verseCount);
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();

        // The tab is remembered only when the activity is finishing; a stop from going to the
        // background keeps the earlier savedTab.
        if (isFinishing()) {
            if (bibleStore == null) return;
            savedTab = currentTab;
            bibleStore.getFavorites();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (bibleStore == null) return;
        // Selecting the tab can fire onPageSelected, which also sets currentTab; the assignment
        // below covers the case where the page does not change.
        if (tabLayout != null) tabLayout.getTabAt(savedTab).select();
        bibleStore.getFavorites();
        currentTab = savedTab;

        // Update the tab titles
        refreshTabTitles(true);
    }
}
