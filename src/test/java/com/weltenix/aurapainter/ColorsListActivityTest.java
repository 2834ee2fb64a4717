/*
 * Drives ColorsListActivity under Robolectric and checks it against the aura_colors resource
 * arrays: its rows, the password lock that hides descriptions, the tap that opens ColorsActivity,
 * the PICK_COLOR mode that returns a color, the back key, and the discovery service tied to resume
 * and pause. The activities read and write the same default SharedPreferences that the test holds,
 * so "is_unlocked" and the Yeelight keys set by one step carry into the activities created later
 * in the same test. The helpers list, description and unlockWith all idle the main looper, so
 * posted list layout and dialog callbacks have run before anything is read.
 */
package com.weltenix.aurapainter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weltenix.aurapainter.yeelight.LightDiscoveryService;
import com.weltenix.aurapainter.yeelight.YeelightHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ColorsListActivityTest {
    /**
     * Same store the activities use, so the test can read "is_unlocked" and set the bulb keys
     * directly.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * The looper is idled after the lookup so the ListView has laid out its rows; getChildAt only
     * returns rows that exist as views, so reading before layout could give null.
     */
    private static ListView list(Activity activity) {
        ListView list = activity.findViewById(R.id.listView);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /**
     * row is a child index among the laid-out views, not an adapter position, so it must be a row
     * that is on screen.
     */
    private static TextView description(Activity activity, int row) {
        return list(activity).getChildAt(row).findViewById(R.id.description);
    }

    /**
     * Needs a dialog already showing, either the one the list opens by itself or one opened by
     * tapping the unlock view; idling afterwards lets the toast or the list refresh happen before
     * the caller checks.
     */
    private static void unlockWith(String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsEachAuraColorWithItsTitlePreviewAndDescription() {
        Activity activity = Robolectric.setupActivity(ColorsListActivity.class);
        // Unlocks first so the description checked below is visible.
        unlockWith("SHAMBALA");
        ListView list = list(activity);

        // The expected row count comes from the resource array, so the check follows any change to
        // aura_colors.
        String[] colors = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.aura_colors);
        assertEquals(colors.length, list.getCount());
        // Row 1 matches index 1 of each array: title "Orange", preview parsed from colors[1],
        // description starting with "Warmth".
        View row = list.getChildAt(1);
        assertEquals("Orange", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(Color.parseColor(colors[1]),
                ((ColorDrawable) row.findViewById(R.id.preview).getBackground()).getColor());
        assertTrue(((TextView) row.findViewById(R.id.description)).getText().toString().startsWith("Warmth"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.description).getVisibility());
    }

    @Test
    public void lockHidesDescriptionsUntilTheRightPasswordAndIsRemembered() {
        Activity activity = Robolectric.setupActivity(ColorsListActivity.class);
        View unlock = activity.findViewById(R.id.unlock);
        assertEquals(View.VISIBLE, unlock.getVisibility());
        // On a first launch the unlock view shows, descriptions are gone and the password dialog
        // has opened without a tap.
        assertEquals(View.GONE, description(activity, 0).getVisibility());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // An empty password gives the "Invalid password" toast; after a failed try the dialog has
        // to be reopened through the unlock view before the next attempt.
        unlockWith("");
        assertEquals("Invalid password", ShadowToast.getTextOfLatestToast());
        unlock.performClick();
        unlockWith("wrong");
        // A wrong password leaves the flag unset and the rows still hide their descriptions.
        assertFalse(prefs.getBoolean("is_unlocked", false));
        assertEquals(View.GONE, description(activity, 0).getVisibility());

        // The dialog opens by itself once only.
        ShadowAlertDialog.reset();
        Activity second = Robolectric.setupActivity(ColorsListActivity.class);
        // reset cleared the record of earlier dialogs, so null here means this launch showed none,
        // though the app is still locked.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        second.findViewById(R.id.unlock).performClick();
        // "Shambhala" unlocks, as "SHAMBALA" and "shambala" do in the other tests; the unlock view
        // hides and descriptions show without reopening the activity.
        unlockWith("Shambhala");
        assertEquals(View.GONE, second.findViewById(R.id.unlock).getVisibility());
        assertEquals(View.VISIBLE, description(second, 0).getVisibility());

        // A new activity reads "is_unlocked" from preferences, so the unlock outlives the activity
        // that set it.
        Activity next = Robolectric.setupActivity(ColorsListActivity.class);
        assertEquals(View.GONE, next.findViewById(R.id.unlock).getVisibility());
        assertEquals(View.VISIBLE, description(next, 0).getVisibility());
    }

    @Test
    public void tapOpensTheColorsScreenForThatColorWithItsDescriptionOnlyOnceUnlocked() {
        Activity activity = Robolectric.setupActivity(ColorsListActivity.class);
        // Row 4 is "#1976D2" and "Blue"; the opened screen hides its description because
        // ColorsActivity checks "is_unlocked" in onCreate.
        Activity locked = openColor(activity, 4);
        assertEquals(Color.parseColor("#1976D2"),
                ((ColorDrawable) locked.findViewById(R.id.container).getBackground()).getColor());
        assertEquals("Blue", ((TextView) locked.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, locked.findViewById(R.id.description).getVisibility());

        // Uses the dialog the list showed by itself on launch; a ColorsActivity opened afterwards
        // shows aura_colors_desc[4].
        unlockWith("shambala");
        TextView description = openColor(activity, 4).findViewById(R.id.description);
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.aura_colors_desc)[4],
                description.getText().toString());
    }

    /** Taps the row and opens the screen that the tap starts. */
    private static Activity openColor(Activity list, int row) {
        // Robolectric records a started activity without launching it, so the captured intent is
        // checked for the class and a "ColorID" equal to the row, then used to build the screen
        // itself.
        list(list).getChildAt(row).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(ColorsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(row, started.getIntExtra("ColorID", -1));
        return Robolectric.buildActivity(ColorsActivity.class, started).setup().get();
    }

    @Test
    public void pickerReturnsTheTappedColorAndIgnoresLongPress() {
        // Lights on with a saved bulb: outside the picker, a long press would show a toast.
        prefs.edit().putBoolean(YeelightHelper.PREF_KEY_ENABLED, true)
                .putStringSet(YeelightHelper.PREF_KEY_SAVED, Collections.singleton("0x1")).commit();
        // As another app starts it: by the action alone.
        Intent pick = new Intent("com.weltenix.aurapainter.PICK_COLOR");
        // Resolving by the action alone checks that the manifest maps PICK_COLOR to this activity;
        // the resolved component is then set because buildActivity needs an explicit one.
        pick.setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(pick, 0).getComponentInfo().getComponentName());
        Activity activity = Robolectric.buildActivity(ColorsListActivity.class, pick).setup().get();

        // In pick mode a long press neither toasts nor finishes, even with lights enabled and a
        // bulb saved.
        list(activity).getChildAt(3).performLongClick();
        assertNull(ShadowToast.getLatestToast());
        assertFalse(activity.isFinishing());

        // A tap on row 3 sets RESULT_OK with its hex string "#388E3C" under "color" and finishes
        // the activity.
        list(activity).getChildAt(3).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("#388E3C", shadowOf(activity).getResultIntent().getStringExtra("color"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFinishesTheList() {
        Activity activity = Robolectric.setupActivity(ColorsListActivity.class);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void discoveryServiceRunsWhileTheListIsInFrontWithLightsEnabled() {
        // Lights default to off, so resuming starts no service.
        ActivityController<ColorsListActivity> controller = Robolectric.buildActivity(ColorsListActivity.class).setup();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // The preference is changed while paused so that the next resume reads the new value.
        controller.pause();
        prefs.edit().putBoolean(YeelightHelper.PREF_KEY_ENABLED, true).commit();
        controller.resume();
        // With lights on, resume starts LightDiscoveryService and the following pause stops it, so
        // the search runs only while the list is in front.
        assertEquals(LightDiscoveryService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        controller.pause();
        assertEquals(LightDiscoveryService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
