/*
 * Sends commands through YeelightDevice to bulbs from StandInBulbs and to a bare ServerSocket,
 * checking the JSON line each command writes, which listener gets the reply, how error replies,
 * closed connections and silence turn into exceptions, and how keep-connection reuses one socket.
 * Replies are delivered on the main looper, so each check waits with waitFor. Recorder serves as
 * both kinds of listener and stores results and errors in arrival order.
 */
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
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import standin.StandInBulbs;

/** Commands sent to the stand-in bulbs: a color one at 127.0.0.1, a white one at 127.0.0.2. */
@RunWith(RobolectricTestRunner.class)
public class YeelightDeviceTest {
    private StandInBulbs bulbs;
    private StandInBulbs.Bulb bulb;

    /** Hears a command's outcome, as the device's listener or as the command's. */
    private static class Recorder implements YeelightDeviceListener, YeelightCommandListener {
        /**
         * One entry per reply, each the reply's result array, such as ["ok"].
         */
        final List<List<String>> results = new ArrayList<>();
        final List<Exception> errors = new ArrayList<>();

        @Override
        public void onYeelighDeviceDataUpdated(YeelightDevice device) {
        }

        @Override
        public void onYeelighDeviceCommand(YeelightDevice device, List<String> result) {
            results.add(result);
        }

        @Override
        public void onYeelighDeviceError(YeelightDevice device, Exception e) {
            errors.add(e);
        }
    }

    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        bulbs = new StandInBulbs();
        bulb = bulbs.bulbs.get(0);
    }

    @After
    public void tearDown() {
        bulbs.close();
    }

    @Test
    public void commandsChangeTheBulbAndTheirResultsReachTheDeviceListener() throws Exception {
        YeelightDevice device = new YeelightDevice("127.0.0.1", 55443);
        device.setListener(recorder);
        // A device put into a HashSet is found there again, so its equals and hashCode agree for
        // the same instance.
        assertTrue(new HashSet<>(Collections.singleton(device)).contains(device));

        device.toggle();
        // The toggle's reply is awaited before the next commands so the power check sees the
        // toggle alone: the bulb starts on and is now off.
        assertTrue(waitFor(() -> recorder.results.size() == 1, 5000));
        assertFalse(bulb.power);
        device.setPowerSmooth(true);
        device.setBrightnessSudden(40);
        device.setColorSudden("#00FF00");
        device.setColorSmooth(Color.RED);

        // Five commands, five "ok" replies, in sending order.
        assertTrue(waitFor(() -> recorder.results.size() == 5, 5000));
        assertEquals(Collections.nCopies(5, Collections.singletonList("ok")), recorder.results);
        assertTrue(bulb.power);
        assertEquals(40, bulb.bright);
        assertEquals(0xFF0000, bulb.rgb);
        List<String> lines = new ArrayList<>();
        for (String command : bulb.commands) {
            // The leading "id" member is removed because its number varies; method and params
            // remain to compare.
            lines.add(command.replaceFirst("^\\{\"id\":\\d+,", "{"));
        }
        // Colors go as decimal ints: "#00FF00" is 65280, and Color.RED is 0xFFFF0000 sent without
        // alpha as 16711680; smooth uses 500 ms, sudden 0.
        assertEquals(Arrays.asList(
                "{\"method\":\"toggle\",\"params\":[]}",
                "{\"method\":\"set_power\",\"params\":[\"on\",\"smooth\",500]}",
                "{\"method\":\"set_bright\",\"params\":[40,\"sudden\",0]}",
                "{\"method\":\"set_rgb\",\"params\":[65280,\"sudden\",0]}",
                "{\"method\":\"set_rgb\",\"params\":[16711680,\"smooth\",500]}"), lines);
        // Without keep-connection, each command has its own connection.
        assertEquals(5, bulb.connections);
    }

    @Test
    public void aCommandListenerGetsTheResultInsteadOfTheDeviceListener() throws Exception {
        YeelightDevice device = new YeelightDevice("127.0.0.1", 55443);
        Recorder deviceListener = new Recorder();
        device.setListener(deviceListener);

        // The listener passed with sendCommand receives the reply, and the device's own listener
        // receives nothing.
        device.sendCommand(new YeelightCommand("set_bright", 10, "smooth", 300), recorder);

        assertTrue(waitFor(() -> recorder.results.size() == 1, 5000));
        assertEquals(Collections.singletonList("ok"), recorder.results.get(0));
        assertEquals(10, bulb.bright);
        assertTrue(deviceListener.results.isEmpty());
    }

    @Test
    public void aBulbsErrorReplyComesBackAsAnError() throws Exception {
        // The white bulb does not support set_rgb.
        new YeelightDevice("127.0.0.2", 55443).sendCommand(new YeelightCommand("set_rgb", 255, "smooth", 500), recorder);

        assertTrue(waitFor(() -> recorder.errors.size() == 1, 5000));
        YeelightCommandException e = (YeelightCommandException) recorder.errors.get(0);
        // The bulb's error object arrives as YeelightCommandException carrying its code -1 and
        // message, and no result is delivered.
        assertEquals(-1, e.getErrorCode());
        assertEquals("method not supported", e.getMessage());
        assertTrue(recorder.results.isEmpty());
    }

    @Test
    public void aCommandWithoutAReplyIsAnErrorAndTheNextCommandConnectsAgain() throws Exception {
        // A loopback server on a free port whose peer thread answers the three connections each in
        // its own wrong or right way.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread(() -> {
                // Each connection reads a command. The first then closes, the second stays silent
                // and the third answers.
                try {
                    for (int i = 0; i < 3; i++) {
                        Socket s = server.accept();
                        new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                        // Closing after the read gives the first command end of stream and no
                        // reply, which arrives as a YeelightCommandException with code 0.
                        if (i == 0) s.close();
                        // The second connection neither answers nor closes, so that command fails
                        // with SocketTimeoutException; the third writes one CRLF-ended reply.
                        if (i == 2) s.getOutputStream().write("{\"id\":1,\"result\":[\"ok\"]}\r\n".getBytes());
                    }
                } catch (Exception ignored) {
                }
            });
            // A daemon thread, so an accept still waiting cannot keep the JVM running.
            peer.setDaemon(true);
            peer.start();
            YeelightDevice device = new YeelightDevice("127.0.0.1", server.getLocalPort());
            // Keep-connection is off, so each command opens its own connection and a failure on
            // one leaves the next unaffected.
            for (int i = 0; i < 3; i++) {
                device.sendCommand(new YeelightCommand("toggle"), recorder);
            }

            // The long wait covers the read timeout of the silent second connection.
            assertTrue(waitFor(() -> recorder.errors.size() + recorder.results.size() == 3, 10000));
            assertEquals(0, ((YeelightCommandException) recorder.errors.get(0)).getErrorCode());
            assertTrue(recorder.errors.get(1) instanceof SocketTimeoutException);
            assertEquals(Collections.singletonList(Collections.singletonList("ok")), recorder.results);
        }
    }

    @Test
    public void keepConnectionSendsCommandsOverOneConnectionUntilDisconnect() throws Exception {
        YeelightDevice device = new YeelightDevice("127.0.0.1", 55443);
        // Set before any command, so the first command's connection is the one reused.
        device.setKeepConnection(true);
        device.setListener(recorder);
        // The bulb follows each reply with a notification, which the next command has to skip.
        for (int bright = 1; bright <= 3; bright++) {
            device.setBrightnessSudden(bright);
        }
        assertTrue(waitFor(() -> recorder.results.size() == 3, 5000));
        // All three commands went over a single connection.
        assertEquals(1, bulb.connections);

        device.disconnect();
        device.toggle();
        assertTrue(waitFor(() -> recorder.results.size() == 4, 5000));
        // disconnect closed it, so the next command opened a second connection.
        assertEquals(2, bulb.connections);
    }
}
