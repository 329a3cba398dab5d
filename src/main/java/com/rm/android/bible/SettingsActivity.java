package com.rm.android.bible;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preferences that BibleManager and the widget read: version, navigation mode and verse
 * change frequency. The main screen applies them when this screen returns.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
