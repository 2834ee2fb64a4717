/*
 * Checks Yeelight device discovery against the StandInBulbs loopback server under Robolectric.
 * Each test opens the bulbs on fixed UDP and TCP ports, reinitialises the Yeelight singleton and
 * registers a listener that records each callback as a word in events. Callbacks arrive
 * asynchronously, so the tests poll with waitFor before asserting, and tearDown closes the bulbs
 * so the next test can bind the same ports again.
 */
package com.weltenix.yeelightandroidsdk;

import static com.weltenix.yeelightandroidsdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.StandInBulbs;

/** Discovery against the stand-in bulbs (yeelight.discovery.address is 127.0.0.1 in tests). */
@RunWith(RobolectricTestRunner.class)
public class YeelightTest {
    /**
     * Created anew for each test, and it must be closed in tearDown, because its sockets bind
     * fixed ports that a second instance could not take.
     */
    private StandInBulbs bulbs;
    /**
     * Holds the callbacks in the order they arrived, so the tests can compare them against exact
     * sequences.
     */
    private final List<String> events = new ArrayList<>();
    private final List<YeelightDevice> found = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        bulbs = new StandInBulbs();
        TestSupport.resetYeelight();
        Yeelight.init(RuntimeEnvironment.getApplication());
        Yeelight.getInstance().setDevicesLookupListener(new DevicesLookupListener() {
            @Override
            public void OnFoundNewDevice(YeelightDevice device) {
                events.add("found");
                found.add(device);
            }

            @Override
            public void OnFinish() {
                events.add("finish");
            }

            @Override
            public void OnError(Exception e) {
                events.add("error");
            }

            @Override
            public void onTimeout() {
                events.add("timeout");
            }
        });
    }

    @After
    public void tearDown() {
        bulbs.close();
    }

    @Test
    public void searchReportsEachBulbOnceThenTimesOut() throws Exception {
        // The second call, made while the first search runs, must add no events; the exact
        // four-event list below proves it was ignored.
        Yeelight.getInstance().searchForDevices(500);
        // Ignored: a search is running.
        Yeelight.getInstance().searchForDevices(500);

        assertTrue(waitFor(() -> events.contains("finish"), 5000));
        // Waits 1.5 seconds to confirm nothing follows finish; a false result means the list never
        // grew past four.
        assertFalse(waitFor(() -> events.size() > 4, 1500));
        assertEquals(Arrays.asList("found", "found", "timeout", "finish"), events);

        Collections.sort(found, (a, b) -> a.getIp().compareTo(b.getIp()));
        YeelightDevice color = found.get(0);
        assertEquals("127.0.0.1", color.getIp());
        assertEquals("0x0000000000000001", color.getId());
        assertEquals("Desk", color.getName());
        assertEquals("color", color.getModel());
        assertTrue(color.supports("set_rgb"));
        assertTrue(color.isPower());
        assertEquals(100, color.getBrightness());
        // Expects the Bulb defaults sent in its discovery reply: color_mode 2, ct 4000 and rgb
        // 16777215.
        assertEquals(2, color.getColor_mode());
        assertEquals(4000, color.getColorTemperature());
        assertEquals(0xFFFFFF, color.getRgb());

        YeelightDevice mono = found.get(1);
        assertEquals("127.0.0.2", mono.getIp());
        assertFalse(mono.supports("set_rgb"));
        assertEquals("Smart LED White Bulb", mono.getModelName());
    }

    @Test
    public void stopSearchingLetsANewSearchStart() throws Exception {
        Yeelight.getInstance().searchForDevices(500);
        Yeelight.getInstance().stopSearching();
        Yeelight.getInstance().searchForDevices(500);

        // Two finish events show that the stopped search still reported finish and that the next
        // search was accepted.
        assertTrue(waitFor(() -> Collections.frequency(events, "finish") == 2, 5000));
    }

    @Test
    public void aSearchThatFailsReportsTheError() throws Exception {
        // A negative wait makes the socket refuse it before anything is sent.
        Yeelight.getInstance().searchForDevices(-1);

        assertTrue(waitFor(() -> !events.isEmpty(), 5000));
        // Expects only error, with no found, timeout or finish.
        assertEquals(Collections.singletonList("error"), events);
    }
}
