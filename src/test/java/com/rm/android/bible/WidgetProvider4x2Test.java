package com.rm.android.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/** The widget as Robolectric's AppWidgetManager hosts it: placed, then tapped. */
@RunWith(RobolectricTestRunner.class)
public class WidgetProvider4x2Test {
    private Application app;
    private SharedPreferences prefs;
    private BibleManager bible;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        Await.release();
    }

    private View place() {
        bible = BibleManager.forContext(app);
        Await.until(bible::isLoaded);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
        int id = shadowOf(manager).createWidget(WidgetProvider4x2.class, R.layout.widget_layout);
        Await.until(() -> text(shadowOf(manager).getViewFor(id), R.id.verse).length() > 0);
        return shadowOf(manager).getViewFor(id);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private int shownVerse() {
        return prefs.getInt("WIDGET_4x2_VERSE_IDX", -1);
    }

    /** Clicks a widget view and waits until the widget is drawn again. */
    private View click(View widget, int id) {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widgetId = manager.getAppWidgetIds(new android.content.ComponentName(app, WidgetProvider4x2.class))[0];
        widget.findViewById(id).performClick();
        Await.until(() -> shadowOf(manager).getViewFor(widgetId) != widget);
        return shadowOf(manager).getViewFor(widgetId);
    }

    @Test
    public void placedWidgetShowsTodayAndAVerse() {
        View widget = place();
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(new Date()), text(widget, R.id.date));
        BibleManager.VerseEntry verse = bible.getVerse(shownVerse());
        assertEquals(verse.text, text(widget, R.id.verse));
        assertEquals(bible.formatReference(verse), text(widget, R.id.title));
    }

    @Test
    public void favoriteButtonTogglesAndSaves() {
        View widget = click(place(), R.id.iv_fav);
        int shown = shownVerse();
        assertEquals("0|" + shown, prefs.getString("MULTI_prefs", ""));
        assertEquals(R.drawable.ic_favorite_white_24dp, shadowOf(((ImageView) widget.findViewById(R.id.iv_fav)).getDrawable()).getCreatedFromResId());
        widget = click(widget, R.id.iv_fav);
        assertEquals("0", prefs.getString("MULTI_prefs", ""));
        assertEquals(R.drawable.ic_favorite_grey_24dp, shadowOf(((ImageView) widget.findViewById(R.id.iv_fav)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void refreshInOrderShowsTheNextVerseAndWraps() {
        prefs.edit().putString("verse_nav_mode", "1").putInt("WIDGET_4x2_VERSE_IDX", 10).commit();
        View widget = place(); // first day: steps to 11
        assertEquals(11, shownVerse());
        widget = click(widget, R.id.iv_next);
        assertEquals(0, shownVerse());
        assertEquals(bible.getVerse(0).text, text(widget, R.id.verse));
    }

    @Test
    public void textSizeStepsStopAtTheBounds() {
        prefs.edit().putFloat("widget_text_size", 19.5f).commit();
        View widget = click(click(place(), R.id.iv_text_size_more), R.id.iv_text_size_more);
        assertEquals(20f, prefs.getFloat("widget_text_size", 0), 0);
        assertEquals(20f, ((TextView) widget.findViewById(R.id.verse)).getTextSize(), 0);

        prefs.edit().putFloat("widget_text_size", 10.5f).commit();
        widget = click(click(widget, R.id.iv_text_size_less), R.id.iv_text_size_less);
        assertEquals(10f, prefs.getFloat("widget_text_size", 0), 0);
        assertEquals(10f, ((TextView) widget.findViewById(R.id.verse)).getTextSize(), 0);
    }

    @Test
    public void tapOnTheVerseOpensTheAppAtThatVerse() {
        View widget = place();
        int shown = shownVerse();
        widget.findViewById(R.id.verse).performClick();
        Await.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(shown, started.getIntExtra("init_verse", -1));

        BibleVerses main = BibleVersesTest.start(started).get();
        assertEquals(shown, BibleManager.getInstance().getCurrentIndex());
        assertEquals(bible.formatReference(bible.getVerse(shown)), text(main.getWindow().getDecorView(), R.id.title));
    }

    @Test
    public void broadcastsWithoutAWidgetIdAreIgnored() {
        place();
        int shown = shownVerse();
        for (String action : new String[] {"fav", "refresh", "text.size.more", "open.app"})
            app.sendBroadcast(new Intent(app, WidgetProvider4x2.class).setAction("WidgetProvider4x2." + action).putExtra("favid", shown));
        Await.until(() -> true);
        assertEquals(shown, shownVerse());
        assertFalse(prefs.contains("MULTI_prefs"));
        assertFalse(prefs.contains("widget_text_size"));
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
    }
}
