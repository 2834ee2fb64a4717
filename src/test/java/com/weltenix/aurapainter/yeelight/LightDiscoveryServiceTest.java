/*
 * Runs LightDiscoveryService against bulbs from StandInBulbs and reads its static connectedDevices
 * list: a search keeps only the bulbs that support set_rgb, and a later search replaces the list
 * with what that search found. resetYeelight clears the Yeelight singleton first so the service
 * starts from this test's application.
 */
package com.weltenix.aurapainter.yeelight;

import static com.weltenix.yeelightandroidsdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weltenix.yeelightandroidsdk.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import standin.StandInBulbs;
import standin.StandInBulbs.Bulb;

@RunWith(RobolectricTestRunner.class)
public class LightDiscoveryServiceTest {

    @Test
    public void publishesTheColorBulbsOfEachSearch() throws Exception {
        TestSupport.resetYeelight();
        ServiceController<LightDiscoveryService> service = null;
        try (StandInBulbs bulbs = new StandInBulbs()) {
            service = Robolectric.buildService(LightDiscoveryService.class).create().startCommand(0, 1);
            // The white bulb at 127.0.0.2 lacks set_rgb.
            assertTrue(waitFor(() -> LightDiscoveryService.connectedDevices.size() == 1, 5000));
            assertEquals("127.0.0.1", LightDiscoveryService.connectedDevices.get(0).getIp());
        }
        try (StandInBulbs bulbs = new StandInBulbs(
                new Bulb("127.0.0.3", "0x3", "color", "Lamp", StandInBulbs.COLOR_SUPPORT))) {
            // The next search, 5 s after the first, replaces the list.
            assertTrue(waitFor(() -> LightDiscoveryService.connectedDevices.size() == 1
                    && LightDiscoveryService.connectedDevices.get(0).getIp().equals("127.0.0.3"), 10000));
        } finally {
            // Runs in finally so the service is destroyed even when an assertion fails.
            service.destroy();
        }
    }
}
