/*
 * Runs YeelightActivity against four bulbs from StandInBulbs: color "Desk" 0x1, mono "Hall" 0x2,
 * an unnamed color bulb 0x3, and 0x1 again at 127.0.0.4. The screen shows a progress bar while it
 * searches, then lists only color bulbs, one row per id, so two rows appear. Clicking a row or its
 * checkbox toggles its id in PREF_KEY_SAVED and turns lights on; the enable and automatic switches
 * follow the same preferences. resetYeelight in setUp and stopSearching in tearDown keep a search
 * or an old context from reaching the next test.
 */
package com.weltenix.aurapainter.yeelight;

import static com.weltenix.yeelightandroidsdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weltenix.aurapainter.R;
import com.weltenix.yeelightandroidsdk.TestSupport;
import com.weltenix.yeelightandroidsdk.Yeelight;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

import standin.StandInBulbs;
import standin.StandInBulbs.Bulb;

/**
 * The smart-bulb screen against stand-in bulbs: two color ones, one unnamed, and a white one; the
 * first also answers from a second address.
 */
@RunWith(RobolectricTestRunner.class)
public class YeelightActivityTest {
    /**
     * One test replaces the set, so tearDown closes whatever this field holds last.
     */
    private StandInBulbs bulbs;
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        TestSupport.resetYeelight();
        bulbs = new StandInBulbs(
                new Bulb("127.0.0.1", "0x1", "color", "Desk", StandInBulbs.COLOR_SUPPORT),
                new Bulb("127.0.0.2", "0x2", "mono", "Hall", StandInBulbs.MONO_SUPPORT),
                new Bulb("127.0.0.3", "0x3", "color", "", StandInBulbs.COLOR_SUPPORT),
                new Bulb("127.0.0.4", "0x1", "color", "Desk", StandInBulbs.COLOR_SUPPORT));
    }

    @After
    public void tearDown() {
        Yeelight.getInstance().stopSearching();
        bulbs.close();
    }

    /** Opens the screen and waits for its search to end; returns the devices list. */
    private static RecyclerView openAndSearch() throws Exception {
        // The bar turning INVISIBLE marks the end of the search; the rows are then awaited, and
        // callers take row 0 as Desk and row 1 as the unnamed bulb.
        YeelightActivity activity = Robolectric.setupActivity(YeelightActivity.class);
        View progress = activity.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(waitFor(() -> progress.getVisibility() == View.INVISIBLE, 10000));
        RecyclerView devices = activity.findViewById(R.id.devices);
        assertTrue(waitFor(() -> devices.getChildCount() == 2, 1000));
        return devices;
    }

    /** The preferences as written to disk, where they outlive the process. */
    private static String storedPreferences() {
        try {
            // The default preferences file is the package name plus "_preferences.xml"; a missing
            // file gives "", so a waitFor on it just keeps polling.
            return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getDataDir(),
                    "shared_prefs/com.weltenix.aurapainter_preferences.xml").toPath()));
        } catch (IOException e) {
            return "";
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsColorBulbsAndSavesTheCheckedOnes() throws Exception {
        RecyclerView devices = openAndSearch();
        View desk = devices.getChildAt(0);
        View unnamed = devices.getChildAt(1);
        assertEquals("Name: Desk", text(desk, R.id.name));
        assertEquals("ID: 0x1", text(desk, R.id.id));
        // With an empty name the row shows the model instead, "Smart LED Color Bulb" for model
        // "color".
        assertEquals("Model: Smart LED Color Bulb", text(unnamed, R.id.name));

        // A row click and a checkbox click both toggle the saved state; after both, 0x1 and 0x3
        // are saved and lights have been enabled.
        desk.performClick();
        ((CheckBox) unnamed.findViewById(R.id.checkbox)).performClick();
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("0x1", "0x3")),
                prefs.getStringSet(YeelightHelper.PREF_KEY_SAVED, null));
        assertTrue(YeelightHelper.isEnabled(RuntimeEnvironment.getApplication()));
        // Clicking a saved row again removes its id.
        unnamed.performClick();
        assertEquals(Collections.singleton("0x1"), prefs.getStringSet(YeelightHelper.PREF_KEY_SAVED, null));

        // A new screen sets its checkboxes from the saved set.
        RecyclerView reopened = openAndSearch();
        assertTrue(((CheckBox) reopened.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
        assertFalse(((CheckBox) reopened.getChildAt(1).findViewById(R.id.checkbox)).isChecked());
        reopened.getChildAt(1).performClick();
        // The file is polled because the new set may reach disk after the click has returned.
        assertTrue(waitFor(() -> storedPreferences().contains("0x3"), 2000));
    }

    @Test
    public void scrollingKeepsTheSavedBulbs() throws Exception {
        // The four default bulbs are closed first so only the twelve below answer; tearDown then
        // closes the new set.
        bulbs.close();
        Bulb[] many = new Bulb[12];
        for (int i = 0; i < many.length; i++) {
            // Ids run "0x0" to "0x11" from the decimal index, all distinct, so each bulb gets its
            // own row.
            many[i] = new Bulb("127.0.0." + (i + 1), "0x" + i, "color", "Bulb", StandInBulbs.COLOR_SUPPORT);
        }
        bulbs = new StandInBulbs(many);
        RecyclerView devices = Robolectric.setupActivity(YeelightActivity.class).findViewById(R.id.devices);
        assertTrue(waitFor(() -> devices.getChildCount() > 0 && devices.getAdapter().getItemCount() == 12, 10000));
        // Saves only the first bulb, id 0x0.
        devices.getChildAt(0).performClick();

        // Rows that scroll out are rebound to the bulbs that scroll in, which are not saved.
        for (int i = 0; i < 20; i++) {
            // Twenty 100-pixel scrolls push row 0 out so its view is reused for another bulb; the
            // saved set must still be exactly "0x0", so rebinding a row must not write its
            // checkbox state into preferences.
            devices.scrollBy(0, 100);
        }
        assertEquals(Collections.singleton("0x0"), prefs.getStringSet(YeelightHelper.PREF_KEY_SAVED, null));
    }

    @Test
    public void lightsOffForgetsSavedBulbsAndDisablesAutomatic() throws Exception {
        RecyclerView devices = openAndSearch();
        View activity = devices.getRootView();
        Switch enable = activity.findViewById(R.id.enable_switch);
        Switch automatic = activity.findViewById(R.id.automatic_switch);
        // Automatic stays disabled until lights are on.
        assertFalse(automatic.isEnabled());

        // Checking a bulb turns lights on, which checks the enable switch and enables automatic.
        devices.getChildAt(0).performClick();
        assertTrue(enable.isChecked());
        assertTrue(automatic.isEnabled());
        automatic.performClick();
        assertTrue(prefs.getBoolean(YeelightHelper.PREF_KEY_AUTOMATIC, false));

        // Turning lights off removes the saved key outright and disables automatic; the row's
        // checkbox clears after a rebind, hence the wait.
        enable.performClick();
        assertFalse(YeelightHelper.isEnabled(RuntimeEnvironment.getApplication()));
        assertFalse(prefs.contains(YeelightHelper.PREF_KEY_SAVED));
        assertFalse(automatic.isEnabled());
        assertTrue(waitFor(() -> !((CheckBox) devices.getChildAt(0).findViewById(R.id.checkbox)).isChecked(), 1000));
    }

    @Test
    public void aFailedSearchHidesTheSpinnerAndShowsWhy() throws Exception {
        // The screen's own search is let finish first, then the bar is shown by hand so the hide
        // that follows can only come from the failing search.
        RecyclerView devices = openAndSearch();
        View progress = devices.getRootView().findViewById(R.id.progressBar);
        progress.setVisibility(View.VISIBLE);
        // A negative wait makes the search fail before it sends anything.
        Yeelight.getInstance().searchForDevices(-1);
        assertTrue(waitFor(() -> progress.getVisibility() == View.INVISIBLE, 5000));
        // The toast shows the failure's message, "timeout < 0".
        assertEquals("timeout < 0", ShadowToast.getTextOfLatestToast());
    }
}
