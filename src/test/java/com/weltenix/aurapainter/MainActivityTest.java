/*
 * Checks the app's entry points: the launcher intent resolves to MainActivity, whose choose_color
 * button starts ColorsListActivity, and both MainActivity and ColorsListActivity route the
 * smart-bulbs and settings menu items to YeelightActivity and SettingsActivity. Robolectric only
 * records started activities, so each check reads the next started intent's component.
 */
package com.weltenix.aurapainter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.weltenix.aurapainter.yeelight.YeelightActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** Starts the app as its launcher does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsMainActivityWhoseButtonOpensTheColorsList() {
        // The intent comes from the package manager, so the manifest's launcher entry is what gets
        // checked, not a hand-built intent.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.weltenix.aurapainter");
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        activity.findViewById(R.id.choose_color).performClick();
        assertEquals(ColorsListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuOpensSmartBulbsAndSettingsFromBothScreens() {
        for (Class<? extends Activity> screen : Arrays.asList(MainActivity.class, ColorsListActivity.class)) {
            ShadowActivity activity = shadowOf(Robolectric.setupActivity(screen));
            // getNextStartedActivity consumes the recorded intent, so after each click the check
            // sees only that click's intent, the settings check included.
            activity.clickMenuItem(R.id.action_smart_bulbs);
            assertEquals(YeelightActivity.class.getName(),
                    activity.getNextStartedActivity().getComponent().getClassName());
            activity.clickMenuItem(R.id.action_settings);
            assertEquals(SettingsActivity.class.getName(),
                    activity.getNextStartedActivity().getComponent().getClassName());
        }
    }
}
