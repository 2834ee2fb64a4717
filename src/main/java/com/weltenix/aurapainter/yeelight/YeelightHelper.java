/*
 * Holds the preference keys for smart bulbs and sends a color to them. A color is sent only when
 * bulbs are enabled and at least one is saved, and only to bulbs in LightDiscoveryService's list
 * whose id is saved.
 */
package com.weltenix.aurapainter.yeelight;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.weltenix.aurapainter.R;
import com.weltenix.yeelightandroidsdk.YeelightDevice;

import java.util.HashSet;
import java.util.Set;

public class YeelightHelper {
    /**
     * These key strings are what is stored, so changing one leaves earlier values under the old
     * key unread.
     */
    public static final String PREF_KEY_ENABLED = "yeelight_enabled";
    public static final String PREF_KEY_AUTOMATIC = "yeelight_automatic_applay";
    public static final String PREF_KEY_SAVED = "yeelight_saved_devices";

    public static boolean isEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(PREF_KEY_ENABLED, false);
    }

    public static void setLightsColor(Context context, int color) {
        // Default form: a smooth transition, with a toast.
        setLightsColor(context, color, true, true);
    }

    public static void setLightsColor(Context context, int color, boolean isSmooth, boolean showToast) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!preferences.getBoolean(PREF_KEY_ENABLED, false)) return;

        Set<String> savedDevices = preferences.getStringSet(PREF_KEY_SAVED, new HashSet<String>());

        // Returns before the toast, so nothing is shown when no bulb is saved.
        if (savedDevices.size() == 0) return;
        if (showToast) {
            Toast.makeText(context, R.string.setting_yeelights, Toast.LENGTH_SHORT).show();
        }

        // Saved bulbs missing from the discovery list are skipped silently.
        for (YeelightDevice device : LightDiscoveryService.connectedDevices) {
            if (savedDevices.contains(device.getId())) {
                if (isSmooth) {
                    device.setColorSmooth(color);
                } else {
                    device.setColorSudden(color);
                }

            }
        }
    }
}
