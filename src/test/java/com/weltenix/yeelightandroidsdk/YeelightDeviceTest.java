package com.weltenix.yeelightandroidsdk;

import static com.weltenix.yeelightandroidsdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.StandInBulbs;

/** Commands sent to the stand-in bulbs: a color one at 127.0.0.1, a white one at 127.0.0.2. */
@RunWith(RobolectricTestRunner.class)
public class YeelightDeviceTest {
    private StandInBulbs bulbs;
    private final List<List<String>> results = new ArrayList<>();
    private final List<Exception> errors = new ArrayList<>();
    private final YeelightCommandListener listener = new YeelightCommandListener() {
        @Override
        public void onYeelighDeviceCommand(YeelightDevice device, List<String> result) {
            results.add(result);
        }

        @Override
        public void onYeelighDeviceError(YeelightDevice device, Exception e) {
            errors.add(e);
        }
    };

    @Before
    public void setUp() throws Exception {
        bulbs = new StandInBulbs();
    }

    @After
    public void tearDown() {
        bulbs.close();
    }

    @Test
    public void commandsChangeTheBulbAndTheirResultsReachTheDeviceListener() throws Exception {
        StandInBulbs.Bulb bulb = bulbs.bulbs.get(0);
        YeelightDevice device = new YeelightDevice("127.0.0.1", 55443);
        device.setListener(new YeelightDeviceListener() {
            @Override
            public void onYeelighDeviceDataUpdated(YeelightDevice device) {
            }

            @Override
            public void onYeelighDeviceCommand(YeelightDevice device, List<String> result) {
                listener.onYeelighDeviceCommand(device, result);
            }

            @Override
            public void onYeelighDeviceError(YeelightDevice device, Exception e) {
                listener.onYeelighDeviceError(device, e);
            }
        });

        device.toggle();
        assertTrue(waitFor(() -> results.size() == 1, 5000));
        assertFalse(bulb.power);
        device.setPowerSmooth(true);
        device.setBrightnessSudden(40);
        device.setColorSudden("#00FF00");
        device.setColorSmooth(Color.RED);

        assertTrue(waitFor(() -> results.size() == 5, 5000));
        assertEquals(Collections.nCopies(5, Collections.singletonList("ok")), results);
        assertTrue(bulb.power);
        assertEquals(40, bulb.bright);
        assertEquals(0xFF0000, bulb.rgb);
        assertTrue(bulb.commands.get(0).matches("\\{\"id\":\\d+,\"method\":\"toggle\",\"params\":\\[]}"));
        List<String> params = new ArrayList<>();
        for (String command : bulb.commands) {
            params.add(command.substring(command.indexOf("\"method\"")));
        }
        assertEquals(Arrays.asList(
                "\"method\":\"toggle\",\"params\":[]}",
                "\"method\":\"set_power\",\"params\":[\"on\",\"smooth\",500]}",
                "\"method\":\"set_bright\",\"params\":[40,\"sudden\",0]}",
                "\"method\":\"set_rgb\",\"params\":[65280,\"sudden\",0]}",
                "\"method\":\"set_rgb\",\"params\":[16711680,\"smooth\",500]}"), params);
        // Without keep-connection, each command has its own connection.
        assertEquals(5, bulb.connections);
    }

    @Test
    public void aCommandListenerGetsTheResultInsteadOfTheDeviceListener() throws Exception {
        YeelightDevice device = new YeelightDevice("127.0.0.1", 55443);
        List<String> deviceResults = new ArrayList<>();
        device.setListener(new YeelightDeviceListener() {
            @Override
            public void onYeelighDeviceDataUpdated(YeelightDevice device) {
            }

            @Override
            public void onYeelighDeviceCommand(YeelightDevice device, List<String> result) {
                deviceResults.add("result");
            }

            @Override
            public void onYeelighDeviceError(YeelightDevice device, Exception e) {
                deviceResults.add("error");
            }
        });

        device.sendCommand(new YeelightCommand("set_bright", 10, "smooth", 300), listener);

        assertTrue(waitFor(() -> results.size() == 1, 5000));
        assertEquals(Collections.singletonList("ok"), results.get(0));
        assertEquals(10, bulbs.bulbs.get(0).bright);
        assertTrue(deviceResults.isEmpty());
    }

    @Test
    public void aBulbsErrorReplyComesBackAsAnError() throws Exception {
        // The white bulb does not support set_rgb.
        new YeelightDevice("127.0.0.2", 55443).sendCommand(
                new YeelightCommand("set_rgb", 255, "smooth", 500), listener);

        assertTrue(waitFor(() -> errors.size() == 1, 5000));
        YeelightCommandException e = (YeelightCommandException) errors.get(0);
        assertEquals(-1, e.getErrorCode());
        assertEquals("method not supported", e.getMessage());
        assertTrue(results.isEmpty());
    }

    @Test
    public void aConnectionClosedBeforeAnyReplyIsAnError() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                // Reads the command, then closes without a reply.
                try (Socket s = server.accept()) {
                    new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                } catch (Exception ignored) {
                }
            }).start();
            YeelightDevice device = new YeelightDevice("127.0.0.1", server.getLocalPort());
            device.sendCommand(new YeelightCommand("toggle"), listener);

            assertTrue(waitFor(() -> errors.size() == 1, 5000));
            assertEquals(0, ((YeelightCommandException) errors.get(0)).getErrorCode());
        }
    }

    @Test
    public void keepConnectionSendsCommandsOverOneConnectionUntilDisconnect() throws Exception {
        StandInBulbs.Bulb bulb = bulbs.bulbs.get(0);
        YeelightDevice device = new YeelightDevice("127.0.0.1", 55443);
        device.setKeepConnection(true);
        for (int bright = 1; bright <= 3; bright++) {
            device.sendCommand(new YeelightCommand("set_bright", bright, "sudden", 0), listener);
        }
        assertTrue(waitFor(() -> results.size() == 3, 5000));
        assertEquals(1, bulb.connections);

        device.disconnect();
        device.sendCommand(new YeelightCommand("toggle"), listener);
        assertTrue(waitFor(() -> results.size() == 4, 5000));
        assertEquals(2, bulb.connections);
    }
}
