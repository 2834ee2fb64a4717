/*
 * Checks how a color reaches bulbs: LightDiscoveryService finds two color bulbs, "0x1" saved and
 * "0x3" not, and the color goes only to the one whose id is in PREF_KEY_SAVED. The long-press path
 * needs lights enabled and a non-empty saved set; the ColorsActivity path also needs automatic
 * apply. The unsaved bulb keeping WHITE shows that it was skipped.
 */
package com.weltenix.aurapainter.yeelight;

import static com.weltenix.yeelightandroidsdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.weltenix.aurapainter.ColorsActivity;
import com.weltenix.aurapainter.ColorsListActivity;
import com.weltenix.aurapainter.R;
import com.weltenix.yeelightandroidsdk.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import standin.StandInBulbs;
import standin.StandInBulbs.Bulb;

/**
 * Colors sent to the saved bulbs that the discovery service found: by a long press in the colors
 * list, and by opening a color's screen with automatic apply on.
 */
@RunWith(RobolectricTestRunner.class)
public class LightsColorTest {
    /**
     * The rgb the unsaved bulb is expected to keep when no color is sent to it.
     */
    private static final int WHITE = 0xFFFFFF;
    private StandInBulbs bulbs;
    private Bulb saved;
    private Bulb notSaved;
    private ServiceController<LightDiscoveryService> service;
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        TestSupport.resetYeelight();
        saved = new Bulb("127.0.0.1", "0x1", "color", "Desk", StandInBulbs.COLOR_SUPPORT);
        notSaved = new Bulb("127.0.0.3", "0x3", "color", "Lamp", StandInBulbs.COLOR_SUPPORT);
        bulbs = new StandInBulbs(saved, notSaved);
        service = Robolectric.buildService(LightDiscoveryService.class).create();
        // setUp waits until the service has found both bulbs, so each test starts with both in
        // connectedDevices.
        assertTrue(waitFor(() -> LightDiscoveryService.connectedDevices.size() == 2, 5000));
    }

    @After
    public void tearDown() {
        service.destroy();
        bulbs.close();
    }

    @Test
    public void longPressSendsTheColorToSavedBulbsOnlyWhileLightsAreOn() throws Exception {
        ListView list = Robolectric.setupActivity(ColorsListActivity.class).findViewById(R.id.listView);
        shadowOf(Looper.getMainLooper()).idle();

        // The first press is with lights off, the second with lights on but nothing saved; neither
        // shows a toast.
        list.getChildAt(0).performLongClick();
        prefs.edit().putBoolean(YeelightHelper.PREF_KEY_ENABLED, true).commit();
        list.getChildAt(0).performLongClick();
        assertNull(ShadowToast.getLatestToast());

        prefs.edit().putStringSet(YeelightHelper.PREF_KEY_SAVED, Collections.singleton("0x1")).commit();
        // With lights on and "0x1" saved, the press toasts setting_yeelights and sends row 0's
        // color, 0xD32F2F.
        list.getChildAt(0).performLongClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.setting_yeelights),
                ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(() -> saved.rgb == 0xD32F2F, 10000));
        // One smooth command in all: the two earlier presses sent nothing to the bulb.
        assertTrue(saved.commands.get(0).contains("\"smooth\""));
        assertEquals(1, saved.commands.size());
        assertEquals(WHITE, notSaved.rgb);
    }

    @Test
    public void openingAColorAppliesItOnlyWithAutomaticOn() throws Exception {
        prefs.edit().putBoolean(YeelightHelper.PREF_KEY_ENABLED, true)
                .putStringSet(YeelightHelper.PREF_KEY_SAVED, Collections.singleton("0x1")).commit();
        Intent blue = new Intent(RuntimeEnvironment.getApplication(), ColorsActivity.class).putExtra("ColorID", 4);

        Robolectric.buildActivity(ColorsActivity.class, blue).setup();
        // assertFalse over 2.5 s: with automatic off no command arrives, even with lights on and a
        // bulb saved.
        assertFalse(waitFor(() -> !saved.commands.isEmpty(), 2500));

        prefs.edit().putBoolean(YeelightHelper.PREF_KEY_AUTOMATIC, true).commit();
        Robolectric.buildActivity(ColorsActivity.class, blue).setup();
        // ColorID 4 is "#1976D2", so the saved bulb turns 0x1976D2 and the other stays white.
        assertTrue(waitFor(() -> saved.rgb == 0x1976D2, 10000));
        assertEquals(WHITE, notSaved.rgb);
    }
}
