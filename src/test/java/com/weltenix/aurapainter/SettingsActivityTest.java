/*
 * Taps the SettingsActivity list by position to toggle the lights-enabled and automatic
 * preferences, checking that automatic is only enabled while lights are on.
 */
package com.weltenix.aurapainter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.weltenix.aurapainter.yeelight.YeelightHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void switchesSetTheBulbPreferencesAndAutomaticNeedsLightsOn() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        ListView list = activity.getListView();
        // Automatic starts disabled because lights default to off.
        assertFalse(activity.findPreference(YeelightHelper.PREF_KEY_AUTOMATIC).isEnabled());

        // Positions 0 and 1 are the enabled and automatic rows, in the order R.xml.preferences
        // declares them.
        list.performItemClick(null, 0, 0);
        assertTrue(YeelightHelper.isEnabled(activity));
        assertTrue(activity.findPreference(YeelightHelper.PREF_KEY_AUTOMATIC).isEnabled());
        list.performItemClick(null, 1, 1);
        assertTrue(prefs.getBoolean(YeelightHelper.PREF_KEY_AUTOMATIC, false));

        // Turning lights off disables the automatic row again; its stored true value is not read
        // back.
        list.performItemClick(null, 0, 0);
        assertFalse(YeelightHelper.isEnabled(activity));
        assertFalse(activity.findPreference(YeelightHelper.PREF_KEY_AUTOMATIC).isEnabled());
    }
}
