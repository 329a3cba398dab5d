/*
 * Drives a home-screen widget that shows one verse, the date, and buttons for favorite, refresh
 * and text size. Every update and every tap ends in a WidgetUpdateTask. onUpdate starts one for
 * the ids it is given, while onReceive, on the broadcasts the buttons send back to this provider,
 * first adjusts state (the text size preference, a favorite toggle or the refresh flag) and then
 * starts one for all of this provider's widgets. The task builds its own BibleManager off the main
 * thread, waits for it to load and applies a pending toggle; back on the main thread it picks the
 * verse and pushes identical views to each widget id.
 */
package com.rm.android.bible;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/** WidgetProvider4x2: displays one verse + modifiable actions (favorite, refresh, font size). */
public class WidgetProvider4x2 extends AppWidgetProvider {
    private static final String TAG = "WidgetProvider4x2";

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Nothing to draw when the system passes no widget ids.
        if (appWidgetIds.length <= 0) return;
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    public void onReceive(Context context, Intent intent) {
        // The base class still dispatches the standard widget broadcasts, such as update to
        // onUpdate, before the custom actions below are examined.
        super.onReceive(context, intent);

        String action = intent.getAction(); if (action == null) return;
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Every custom broadcast built in updateViews carries the widget id, so intents without a
        // usable id stop here.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID || appWidgetId == 0) return;

        if (action.equals("WidgetProvider4x2.open.app")) {
            int verseId = intent.getIntExtra("verseid", 0);

            try {
                Intent mainIntent = new Intent(context, BibleVerses.class);
                mainIntent.putExtra("init_verse", verseId);
                // Starting an activity from a broadcast receiver's context requires a new task.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mainIntent);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (action.equals("WidgetProvider4x2.fav")) {
            // favid is the verse line number the widget was showing when the button was drawn; -1
            // means the extra is absent.
            int favoriteId = intent.getIntExtra("favid", -1);
            if (favoriteId != -1) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider4x2.class));
                WidgetUpdateTask asyncTask = new WidgetUpdateTask(context, appWidgetManager, appWidgetIds);
                asyncTask.setFavoriteId(favoriteId);
                asyncTask.execute(); // open file and update widget
            }
        }
        else if (action.equals("WidgetProvider4x2.refresh")) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider4x2.class));
            WidgetUpdateTask asyncTask = new WidgetUpdateTask(context, appWidgetManager, appWidgetIds);
            // Forces a new verse even when the stored day is still today.
            asyncTask.requestRefresh();
            asyncTask.execute(); // open file and update widget
        }
        else if (action.equals("WidgetProvider4x2.text.size.more")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            float defaultSize = 14.0f;
            float size = prefs.getFloat("widget_text_size", defaultSize);
            size += 0.5f;
            // Steps of 0.5 from the default 14, clamped to 20 here and to 10 below; for example,
            // 20 plus 0.5 stays 20.
            if (size > 20f) size = 20f;
            prefs.edit().putFloat("widget_text_size", size).apply();

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider4x2.class));
            WidgetUpdateTask asyncTask = new WidgetUpdateTask(context, appWidgetManager, appWidgetIds);
            // Redraws with the new size; without the refresh flag and on the same day the same
            // verse is kept.
            asyncTask.execute();
        }
        else if (action.equals("WidgetProvider4x2.text.size.less")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            float defaultSize = 14.0f;
            float size = prefs.getFloat("widget_text_size", defaultSize);
            size -= 0.5f;
            if (size < 10f) size = 10f;
            prefs.edit().putFloat("widget_text_size", size).apply();

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider4x2.class));
            WidgetUpdateTask asyncTask = new WidgetUpdateTask(context, appWidgetManager, appWidgetIds);
            asyncTask.execute();
        }
    }

    private void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetUpdateTask asyncTask = new WidgetUpdateTask(context, appWidgetManager, appWidgetIds);
        asyncTask.execute(); // open file and update widget
    }

    /**
     * Background half loads verses and applies a favorite toggle; the UI half picks the verse and
     * builds the views.
     */
    class WidgetUpdateTask extends AsyncTask<Void, Void, Void> {
        private BibleManager bibleStore = null;
        /**
         * -1 means no favorite toggle was requested.
         */
        private int favoriteId = -1;
        private Context context;
        /**
         * Makes updateViews pick a new verse even when the stored day matches today.
         */
        private boolean refreshRequested; // true when the user taps the refresh icon
        private AppWidgetManager appWidgetManager;
        private int[] appWidgetIds;
        public WidgetUpdateTask(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetIds = appWidgetIds;
        }
        public void setFavoriteId(int favid) {
            favoriteId = favid;
        }
        public void requestRefresh() {
            refreshRequested = true;
        }
        protected Void doInBackground(Void... params) {
            // A fresh manager rather than the shared instance, so a widget update always reads the
            // version and favorites currently saved in preferences.
            bibleStore = BibleManager.forContext(context);
            bibleStore.setShuffled(false);
            long startTime = System.currentTimeMillis();

            // Polls every 100 ms and gives up after 60 s (1*60*1000 ms); if still not loaded,
            // updateViews draws nothing.
            while (!bibleStore.isLoaded()) {
                try { Thread.sleep(100); }
                catch (InterruptedException e) { e.printStackTrace(); }
                if (System.currentTimeMillis() - startTime > 1*60*1000) break;
            }

            if (favoriteId != -1) {
                // Flips the flag of the tapped verse, and saveFavorites then stores all flags
                // together with the manager's currentIndex under its version key.
                boolean fav = bibleStore.getVerse(favoriteId).favorite;
                bibleStore.getVerse(favoriteId).favorite = !fav;
                bibleStore.saveFavorites();
            }

            return null;
        }

        /**
         * Runs on the main thread once doInBackground returns.
         */
        protected void onPostExecute(Void result) {
            updateViews(result);
        }
        protected void updateViews(Void result) {
            final int N = appWidgetIds.length;
            // Skips drawing when loading timed out; a failed load also counts as loaded.
            if (bibleStore != null && bibleStore.isLoaded()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                ArrayList<BibleManager.VerseEntry> verses = bibleStore.getVerses();

                String pref = prefs.getString("verse_nav_mode", "0");
                // Uses the same "verse_nav_mode" preference as the manager: "0" picks a random
                // verse, anything else advances by one.
                boolean random = pref.equals("0");

                Calendar calendar = Calendar.getInstance();
                int today = calendar.get(Calendar.DAY_OF_YEAR);
                int lastDay = prefs.getInt("WIDGET_4x2_DAY_OF_YEAR", -1);
                int newVerse = prefs.getInt("WIDGET_4x2_VERSE_IDX", 0);
                // The stored verse is kept while the day of year matches and no refresh was
                // requested; otherwise a new index is chosen and saved with today's day.
                if (lastDay == -1 || today != lastDay || refreshRequested) {
                    prefs.edit().putInt("WIDGET_4x2_DAY_OF_YEAR", today).apply();
                    if (random) newVerse = (new Random()).nextInt(verses.size()); else newVerse++; // Random Verse
                    // Keeps the sequential step in range: with 10 verses a stored 9 becomes 10 and
                    // then 0.
                    newVerse %= verses.size();
                    prefs.edit().putInt("WIDGET_4x2_VERSE_IDX", newVerse).apply();
                }

                float defaultSize = 14.0f;
                float textSize = prefs.getFloat("widget_text_size", defaultSize);

                // Each widget gets the same verse and size but its own id in the button intents.
                for (int i = 0; i < N; i++) {
                    try
                    {
                        int appWidgetId = appWidgetIds[i];

                        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

                        // set date
                        views.setTextViewText(R.id.date, DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(Calendar.getInstance().getTime()));

                        // set verse
                        views.setTextViewText(R.id.verse, verses.get(newVerse).text);
                        String ref = bibleStore.formatReference(verses.get(newVerse));
                        views.setTextViewText(R.id.title, ref);
                        // RemoteViews calls TextView.setTextSize(float) by name, which takes the
                        // size in scaled pixels.
                        views.setFloat(R.id.verse, "setTextSize", textSize);

                        // set favorite icon
                        views.setImageViewResource(R.id.iv_fav, verses.get(newVerse).favorite ? R.drawable.ic_favorite_white_24dp : R.drawable.ic_favorite_grey_24dp);

                        // set refresh icon
                        views.setImageViewResource(R.id.iv_next, R.drawable.ic_refresh_white_24dp);

                        // open app action
                        Intent openAppIntent = new Intent(context, WidgetProvider4x2.class);
                        openAppIntent.setAction("WidgetProvider4x2.open.app");
                        openAppIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                        openAppIntent.putExtra("verseid", newVerse);
                        // The action string keeps each button's PendingIntent distinct; with
                        // request code 0 and FLAG_UPDATE_CURRENT, the extras are replaced by those
                        // of the latest widget drawn.
                        PendingIntent openAppPendingIntent = PendingIntent.getBroadcast(context, 0, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        views.setOnClickPendingIntent(R.id.verse, openAppPendingIntent);

                        // favorite action
                        Intent favIntent = new Intent(context, WidgetProvider4x2.class);
                        favIntent.setAction("WidgetProvider4x2.fav");
                        favIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                        // Carries the shown verse's line number so the tap toggles exactly this
                        // verse.
                        favIntent.putExtra("favid", newVerse);
                        PendingIntent pendingIntentFav = PendingIntent.getBroadcast(context, 0, favIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        views.setOnClickPendingIntent(R.id.iv_fav, pendingIntentFav);

                        // refresh action
                        Intent refreshIntent = new Intent(context, WidgetProvider4x2.class);
                        refreshIntent.setAction("WidgetProvider4x2.refresh");
                        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                        PendingIntent pendingIntentRefresh = PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        views.setOnClickPendingIntent(R.id.iv_next, pendingIntentRefresh);

                        // font size increase action
                        Intent pts_more_Intent = new Intent(context, WidgetProvider4x2.class);
                        pts_more_Intent.setAction("WidgetProvider4x2.text.size.more");
                        pts_more_Intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                        PendingIntent pendingIntentPtsMore = PendingIntent.getBroadcast(context, 0, pts_more_Intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        views.setOnClickPendingIntent(R.id.iv_text_size_more, pendingIntentPtsMore);

                        // font size decrease action
                        Intent pts_less_Intent = new Intent(context, WidgetProvider4x2.class);
                        pts_less_Intent.setAction("WidgetProvider4x2.text.size.less");
                        pts_less_Intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                        PendingIntent pendingIntentPtsLess = PendingIntent.getBroadcast(context, 0, pts_less_Intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        views.setOnClickPendingIntent(R.id.iv_text_size_less, pendingIntentPtsLess);

                        // update view
                        appWidgetManager.updateAppWidget(appWidgetId, views);
                    }
                    catch (Exception exc) {
                        exc.printStackTrace();
                        // The first failure stops the loop, so the remaining widgets keep their
                        // previous views.
                        break;
                    }
                }
                // Drops the manager and its verse list once every widget has been drawn.
                bibleStore = null;
            }
        }
    }
}
