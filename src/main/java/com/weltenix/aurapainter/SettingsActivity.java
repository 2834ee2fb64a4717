package com.weltenix.aurapainter;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings that the app reads from the default SharedPreferences: smart bulbs enabled
 * (YeelightHelper.PREF_KEY_ENABLED) and automatic apply (PREF_KEY_AUTOMATIC).
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
