/*
 * Holds one Bible version's verses in memory, loaded on a background thread from a raw resource
 * whose lines are split on '|' into reference and text, together with the favorite flags and
 * current position kept in the default SharedPreferences under "<version>_prefs". The constructor
 * resolves the version preference, reads the navigation mode and starts the load. Callers must
 * poll isLoaded() before reading verses, because until then the list may be partly filled and the
 * index arrays may be null. Navigation either steps through a shuffled permutation using
 * shuffledIndices and its inverse, or walks line order, wrapping at the end.
 */
package com.rm.android.bible;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.rm.android.bible.common.ArrayShuffler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Loads the verses from raw resources and keeps the favorites in the preferences.
 */

public class BibleManager {
    private static final String TAG = "BibleManager";
    /**
     * Set once by init and cleared by release; getInstance returns null before init or after
     * release.
     */
    private static BibleManager instance = null;

    /**
     * Position in this list equals the verse's line number in the resource, which is also
     * VerseEntry.index; setVersion swaps in a fresh list before each reload.
     */
    private ArrayList<VerseEntry> verses = null;
    /**
     * Filled in saved order by loadFavorites, and rebuilt in line order from the favorite flags by
     * getFavorites.
     */
    private ArrayList<VerseEntry> favorites = new ArrayList<>();
    /**
     * Holds a verse line number, not a position in the shuffled order; saveFavorites persists it
     * as the first token.
     */
    private int currentIndex = 0;
    /**
     * Position of the current verse within the saved favorites list; it changes only when
     * loadFavorites finds the current verse among the favorites.
     */
    private int favoritePosition = 0;

    /**
     * Set true at the end of every load, including a failed one, and set false by setVersion
     * before it reloads.
     */
    public boolean loaded = false;
    private boolean hasError = false;
    private Context context = null;
    private String version;

    // navigation prefs
    private boolean shuffledNav = true;
    private int verseChangeFreq = -1; // -1: never, 0: every time, 1: once a day

    private int[] shuffledIndices; // shuffled when: shuffledNav = true

    /**
     * Set by setShuffled when the mode flips, so the next setVersion reloads even for the same
     * version and rebuilds the index arrays in the new mode.
     */
    private boolean orderChanged;
    /**
     * Maps a verse line number to its position in the shuffled order, so nextIndex can find where
     * the current verse sits.
     */
    private int[] inverseIndices;

    private BibleManager(Context con) {
        context = con;

        // migrate the legacy "prefs" key
        verses = new ArrayList<>();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String prefs = sharedPreferences.getString("prefs", "");
        final String[] list = context.getResources().getStringArray(R.array.pref_bible_versions_values);
        // A non-empty legacy "prefs" value is moved under the first listed version's key and then
        // removed, so this branch runs at most once.
        if (!prefs.equals("")) {
            version = list[0];
            sharedPreferences.edit().putString(version + "_prefs", prefs).apply(); // put the favorite keys under the first version
            sharedPreferences.edit().remove("prefs").apply();
        } else {
            // get current version
            version = sharedPreferences.getString("bible_version", list[0]);
        }

        // detect locale for version
        if (sharedPreferences.getString("bible_version", "").equals("")) version = detectDefaultVersion();

        // replace ESV with MULTI
        if (version.equals("ESV"))  {
            version = "MULTI";
        }

        // save the prefs
        sharedPreferences.edit().putString("bible_version", version).apply();

        // read from prefs; in: "navigate verses" preference
        String navMode = sharedPreferences.getString("verse_nav_mode", "0");
        // With no stored value the default "0" selects shuffled navigation.
        shuffledNav = navMode.equals("0");

        // load verses (from raw resource)
        int resourceId = getRawResourceId(version.toLowerCase());
        // Returns as soon as the load thread starts; verses fill in asynchronously.
        loadVerses(context, resourceId);
    }

    /**
     * Only the first call builds the instance; later calls only replace its context.
     */
    public static void init(Context con) {
        if (instance == null) {
            instance = new BibleManager(con);
        }
        instance.context = con;
    }

    /**
     * Builds an independent manager on each call without touching the shared instance; each one
     * reads the preferences and starts its own load thread.
     */
    public static BibleManager forContext(Context c) {
        return new BibleManager(c);
    }

    public static synchronized BibleManager getInstance() {
        return instance;
    }

    /**
     * After this, getInstance returns null and the next init builds a fresh manager.
     */
    public synchronized void release() {
        verses = null;
        favorites = null;
        context = null;
        instance = null;
    }

    public String getVersion() {
        return version;
    }

    // sets the version and returns true if it is different than the existing one.
    public boolean setVersion(String v) {
        // True when the requested version differs or when the shuffle mode was flipped; for
        // example setShuffled(false) from true followed by setVersion with the same version still
        // reloads.
        boolean changed = !v.equals(version) || orderChanged;

        if (changed) { // if the existing version on RAM is different than the user selected one
            String[] multiVersions = {"NKJV", "AKJV", "ASV", "DARBY", "ESV", "NIV1984", "KJV", "NASB", "NIV"};
            boolean contains_source = false, contains_dest = false;

            // The source counts as multi when the current version is MULTI or any listed code; the
            // destination only when it is one of the listed codes.
            for (String m : multiVersions) {
                if (version.equals("MULTI")) contains_source = true;
                if (version.equals(m)) contains_source = true;
                if (m.equals(v)) contains_dest = true;
            }

            // When both are multi versions and the destination has no saved entry yet, version is
            // switched first so saveFavorites writes the current flags and currentIndex under the
            // destination's key, reusing the same line numbers.
            if (contains_source && contains_dest) { // if both the source and the destination are MULTI versions
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                String shared_key = v + "_prefs";
                String prefs = sharedPreferences.getString(shared_key, "");
                if (prefs.equals("")) {
                    version = v;
                    saveFavorites(); // carry the favorites over to the destination version
                }
            }
            // Reset before the reload so pollers wait for the new data, and new lists ensure the
            // old load thread sees it is stale.
            loaded = false;
            orderChanged = false;
            verses = new ArrayList<>();
            favorites = new ArrayList<>();
            // set before loadVerses: its thread reads the favorites under the version's key
            version = v;
            loadVerses(context, getRawResourceId(v));
        }

        return changed;
    }

    public void setShuffled(boolean s) {
        orderChanged = (s != shuffledNav);
        shuffledNav = s;
    }

    public boolean isShuffled() {
        return shuffledNav;
    }

    @TargetApi(24)
    public Locale getLocale(Context context) {
        // API 24 and later exposes a locale list, of which the first is used; older releases read
        // the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return context.getResources().getConfiguration().getLocales().get(0);
    	else return context.getResources().getConfiguration().locale;
    }

    /**
     * Maps the device language code to a version code; any other language, or any exception while
     * reading the locale, yields "MULTI".
     */
    private String detectDefaultVersion() {
        try {
            String lang = getLocale(context).getLanguage();
            if (lang.equals(Locale.GERMAN.getLanguage())) return "LUTH1545";
            else if (lang.equals(Locale.FRENCH.getLanguage())) return "LSG";
            else if (lang.equals(new Locale("es").getLanguage())) return "RVA";
            else if (lang.equals(Locale.ITALIAN.getLanguage())) return "CEI";
            else if (lang.equals(new Locale("pt").getLanguage())) return "ARC";
            else if (lang.equals(new Locale("da").getLanguage())) return "DN1933";
            else if (lang.equals(new Locale("sv").getLanguage())) return "SV1917";
            else if (lang.equals(new Locale("zh").getLanguage())) return "CUV";
            else if (lang.equals(new Locale("nb").getLanguage())) return "DNB1930";
            else if (lang.equals(new Locale("is").getLanguage())) return "ICELAND";
            else if (lang.equals(new Locale("ru").getLanguage())) return "NRT";
            else if (lang.equals(new Locale("vi").getLanguage())) return "VIET";
            return "MULTI";
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return "MULTI";
    }

    /**
     * Valid only after loading. When shuffledNav was false at load time, this is the identity
     * mapping.
     */
    public int getShuffledIndex(int i) {
        // Takes a position in the shuffled order and returns the verse line number at that
        // position.
        return shuffledIndices[i];
    }

    /**
     * Filled only when shuffledNav was true at load time; otherwise every entry keeps Java's
     * default of 0.
     */
    public int getInverseIndex(int i) {
        return inverseIndices[i];
    }

    /**
     * Runs on a maximum-priority thread; the try block parses the file and builds the index
     * arrays, then favorites are loaded and loaded is set last.
     */
    private void loadVerses(final Context context, final int resourceId) {
        // the list this load fills; a later setVersion replaces it and starts its own load
        final ArrayList<VerseEntry> list = verses;
        Thread t = new Thread() {
            public void run() {
                try {
                    InputStream in_s = context.getResources().openRawResource(resourceId);
                    BufferedReader br = new BufferedReader(new InputStreamReader(in_s));
                    String line;
                    int counter = 0;
                    while ((line = br.readLine()) != null) {
                        // Each line must have at least a reference and text separated by '|'; a
                        // line without '|' throws on segments[1], which lands in the catch below
                        // and marks an error.
                        String segments[] = line.split("\\|");
                        VerseEntry verse = new VerseEntry();
                        verse.reference = segments[0];
                        verse.text = segments[1];
                        verse.index = counter;
                        list.add(verse);
                        counter++;
                    }
                    br.close();
                    in_s.close();
                    // When setVersion has replaced verses meanwhile, this stale load stops here
                    // without touching the index arrays, favorites or flags.
                    if (list != verses) return;

                    int N = verses.size();
                    shuffledIndices = new int[N];
                    for (int i = 0; i < N; i++) shuffledIndices[i] = i;

                    inverseIndices = new int[N];

                    if (shuffledNav) {
                        ArrayShuffler.shuffle(shuffledIndices);
                        for (int i = 0; i < N; i++) {
                            int index = shuffledIndices[i];
                            int shuffledIndex = shuffledIndices[index];
                            // Records for each verse its position in the shuffle; for
                            // shuffledIndices [2,0,1] this yields inverseIndices [1,2,0], so verse
                            // 0 sits at position 1.
                            inverseIndices[shuffledIndex] = index;
                        }
                    }
                }
                catch (Exception exc) {
                    // A failed load still sets loaded so pollers stop waiting; callers distinguish
                    // it through hasError().
                    exc.printStackTrace();
                    hasError = true;
                    loaded = true;
                    return;
                }

                hasError = false;

                // load the saved prefs: favorites and currentIndex is kept here
                loadFavorites();

                // Set after loadFavorites so that an observer seeing loaded also sees the restored
                // favorites and currentIndex.
                loaded = true;
            }
        };
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    public boolean hasError() {
        return hasError;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public synchronized VerseEntry getVerse(int i) {
        return verses.get(i);
    }

    /**
     * Returns null for an index past the end or after release.
     */
    public synchronized VerseEntry getFavorite(int i) {
        if(favorites != null && i < favorites.size())
            return favorites.get(i);
        return null;
    }

    public synchronized int getFavoriteCount() {
        return favorites.size();
    }

    public synchronized int getFavoritePosition() {
        return favoritePosition;
    }

    /**
     * Reads "verse_change_freq" on each call (default "0"): -1 never, 0 always, 1 once per day of
     * year, where a day change is stored under "DAY_OF_YEAR" and reported true once.
     */
    public boolean shouldChangeVerse() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        verseChangeFreq = Integer.parseInt(sharedPreferences.getString("verse_change_freq", "0"));

        if (verseChangeFreq == -1) {
            return false;
        } else if (verseChangeFreq == 0) { // every time
            return true;
        } else if (verseChangeFreq == 1) { // every day
            Calendar calendar = Calendar.getInstance();
            int today = calendar.get(Calendar.DAY_OF_YEAR);
            int lastDay = sharedPreferences.getInt("DAY_OF_YEAR", -1);
            if (lastDay == -1 || today != lastDay) {
                sharedPreferences.edit().putInt("DAY_OF_YEAR", today).apply();
                return true;
            }
        }

        return false;
    }

    public synchronized int nextIndex() {
        if (shuffledNav) {
            // currentIndex is a verse's line number: step from its position in the shuffled order
            // to the verse at the next position, so every verse shows once before any repeats.
            int index = (inverseIndices[currentIndex] + 1) % verses.size();
            currentIndex = shuffledIndices[index];
            return currentIndex;
        } else {
            // Sequential mode wraps at the end: with 10 verses, index 9 advances to 10 and the
            // modulo makes it 0.
            currentIndex++;
            currentIndex %= verses.size();
            return currentIndex;
        }
    }

    public synchronized VerseEntry getCurrentVerse() {
        return verses.get(currentIndex);
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int idx) {
        currentIndex = idx;
    }

    /**
     * Rebuilds the internal favorites list in line order and returns that same list, which the
     * next call clears and refills.
     */
    public ArrayList<VerseEntry> getFavorites() {
        synchronized (this) {
            favorites.clear();
            for (int i = 0, N = verses.size(); i < N; i++) {
                if (verses.get(i).favorite)
                    favorites.add(verses.get(i));
            }
            return favorites;
        }
    }

    public synchronized ArrayList<VerseEntry> getVerses() {
        return verses;
    }

    public void saveFavorites() {
        synchronized (this) {
            String prefs = currentIndex + "";
            for (int i = 0, N = verses.size(); i < N; i++) {
                if (verses.get(i).favorite) prefs += "|" + verses.get(i).index;
            }
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String shared_key = version + "_prefs";
            sharedPreferences.edit().putString(shared_key, prefs).apply();
        }
    }

    /**
     * Runs on the load thread; an empty or missing entry leaves currentIndex at 0 and no
     * favorites.
     */
    private void loadFavorites() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String version_prefs_key = version + "_prefs";
        String prefs = sharedPreferences.getString(version_prefs_key, "");
        if (prefs.equals("")) return;

        if (favorites.size() > 0) {
            favorites = new ArrayList<>();
        }

        // For "5|2|5|9" currentIndex becomes 5, verses 2, 5 and 9 are flagged, and
        // favoritePosition becomes 1 because 5 is the second favorite.
        String prefsArray[] = prefs.split("\\|");
        for (int i = 0, N = prefsArray.length; i < N; i++) {
            if (i == 0) {
                // currentIndex
                currentIndex = Integer.parseInt(prefsArray[i]);
            } else {
                int index = Integer.parseInt(prefsArray[i]);
                if (currentIndex == index) favoritePosition = i - 1;
                verses.get(index).favorite = true;
                favorites.add(verses.get(index));
            }
        }
    }

    private int getRawResourceId(String versionCode) {
        // The lowercased version code names the raw resource, so "KJV" looks for raw resource
        // "kjv".
        int resourceId = context.getResources().getIdentifier(versionCode.toLowerCase(), "raw", context.getPackageName());
        // getIdentifier returns 0 when no such resource exists
        if (resourceId == 0) {
            // Unknown versions fall back to the multi resource.
            resourceId = R.raw.multi;
        }
        return resourceId;
    }

    public synchronized int getVerseCount() {
        return verses == null ? 0 : verses.size();
    }

    /**
     * References containing '#' are shown with every '#' turned into a space, so "A#B" becomes "A
     * B"; others get the version code prepended, as in "KJV " plus the reference.
     */
    public String formatReference(VerseEntry verseEntry) {
        if (verseEntry.reference.contains("#")) {
            return verseEntry.reference.replaceAll("#", " ");
        } else {
            return version + " " + verseEntry.reference;
        }
    }

    /**
     * One parsed line: index is its line number in the resource, and favorite is toggled in place
     * by callers and persisted by saveFavorites.
     */
    static class VerseEntry {
        String reference;
        String text;
        boolean favorite;
        int index;
    }
}
