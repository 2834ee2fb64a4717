// Stand-in for Yeelight smart bulbs, which are not on this machine. Each bulb lives at its own
// loopback address (127.0.0.1, 127.0.0.2, ...) and speaks the bulbs' protocol as the SDK
// (com.weltenix.yeelightandroidsdk) uses it:
// - discovery: one UDP socket on 127.0.0.1:1982 takes M-SEARCH requests for "ST: wifi_bulb", and
//   each bulb answers from its own address with its current state;
// - commands: each bulb takes one JSON command a line on TCP port 55443 at its address, applies
//   toggle, set_power, set_bright and set_rgb to its state, answers one line, then pushes its new
//   state as a "props" notification line.
// Tests start and stop it themselves. Run alone: java stubs/bulbs/standin/StandInBulbs.java
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInBulbs implements Closeable {
    public static final String COLOR_SUPPORT = "set_power toggle set_bright set_rgb";
    public static final String MONO_SUPPORT = "set_power toggle set_bright";

    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(\\d+)");
    private static final Pattern METHOD = Pattern.compile("\"method\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern PARAMS = Pattern.compile("\"params\"\\s*:\\s*\\[(.*)\\]");

    /** One bulb and its state, which its discovery reply shows and its commands change. */
    public static class Bulb {
        public final String address;
        public final String id;
        public final String model;
        public final String name;
        public final List<String> support;
        public volatile boolean power = true;
        public volatile int bright = 100;
        public volatile int colorMode = 2;
        public volatile int ct = 4000;
        public volatile int rgb = 0xFFFFFF;
        /** Each command line received, in order. */
        public final List<String> commands = new ArrayList<>();
        /** How many TCP connections the bulb has accepted. */
        public volatile int connections;

        public Bulb(String address, String id, String model, String name, String support) {
            this.address = address;
            this.id = id;
            this.model = model;
            this.name = name;
            this.support = Arrays.asList(support.split(" "));
        }

        synchronized String discoveryReply() {
            return "HTTP/1.1 200 OK\r\n"
                    + "Cache-Control: max-age=3600\r\n"
                    + "Location: yeelight://" + address + ":55443\r\n"
                    + "id: " + id + "\r\n"
                    + "model: " + model + "\r\n"
                    + "fw_ver: 18\r\n"
                    + "support: " + String.join(" ", support) + "\r\n"
                    + "power: " + (power ? "on" : "off") + "\r\n"
                    + "bright: " + bright + "\r\n"
                    + "color_mode: " + colorMode + "\r\n"
                    + "ct: " + ct + "\r\n"
                    + "rgb: " + rgb + "\r\n"
                    + "hue: 0\r\n"
                    + "sat: 0\r\n"
                    + "name: " + name + "\r\n";
        }

        /** The notification a bulb sends when its state changes. */
        synchronized String props() {
            return "{\"method\":\"props\",\"params\":{\"power\":\"" + (power ? "on" : "off")
                    + "\",\"bright\":\"" + bright + "\",\"rgb\":\"" + rgb + "\"}}";
        }

        /** Applies one command line and gives the reply line. */
        synchronized String apply(String line) {
            commands.add(line);
            Matcher id = ID.matcher(line);
            Matcher method = METHOD.matcher(line);
            Matcher params = PARAMS.matcher(line);
            if (!id.find() || !method.find() || !params.find()) {
                return error("0", "invalid command");
            }
            String m = method.group(1);
            if (!support.contains(m)) {
                return error(id.group(1), "method not supported");
            }
            List<String> p = new ArrayList<>();
            for (String s : params.group(1).split(",")) {
                if (!s.isBlank()) p.add(s.trim().replace("\"", ""));
            }
            try {
                if (m.equals("toggle")) {
                    power = !power;
                } else {
                    // set_power, set_bright and set_rgb: a value, then the effect and its duration.
                    if (p.size() != 3 || !(p.get(1).equals("sudden") || p.get(1).equals("smooth"))) {
                        return error(id.group(1), "invalid params");
                    }
                    Integer.parseInt(p.get(2));
                    String value = p.get(0);
                    if (m.equals("set_power") && (value.equals("on") || value.equals("off"))) {
                        power = value.equals("on");
                    } else if (m.equals("set_bright") && inRange(value, 1, 100)) {
                        bright = Integer.parseInt(value);
                    } else if (m.equals("set_rgb") && inRange(value, 0, 0xFFFFFF)) {
                        rgb = Integer.parseInt(value);
                        colorMode = 1;
                    } else {
                        return error(id.group(1), "invalid params");
                    }
                }
            } catch (NumberFormatException e) {
                return error(id.group(1), "invalid params");
            }
            return "{\"id\":" + id.group(1) + ",\"result\":[\"ok\"]}";
        }

        private static boolean inRange(String value, int min, int max) {
            int v = Integer.parseInt(value);
            return v >= min && v <= max;
        }

        private static String error(String id, String message) {
            return "{\"id\":" + id + ",\"error\":{\"code\":-1,\"message\":\"" + message + "\"}}";
        }
    }

    public final List<Bulb> bulbs;
    private final List<Closeable> sockets = new ArrayList<>();
    private final List<Thread> listeners = new ArrayList<>();

    /** Two bulbs: a color one at 127.0.0.1 and a white one, without set_rgb, at 127.0.0.2. */
    public StandInBulbs() throws IOException {
        this(new Bulb("127.0.0.1", "0x0000000000000001", "color", "Desk", COLOR_SUPPORT),
                new Bulb("127.0.0.2", "0x0000000000000002", "mono", "Hall", MONO_SUPPORT));
    }

    public StandInBulbs(Bulb... bulbs) throws IOException {
        this.bulbs = Arrays.asList(bulbs);
        DatagramSocket discovery = new DatagramSocket(null);
        discovery.setReuseAddress(true);
        discovery.bind(new InetSocketAddress("127.0.0.1", 1982));
        sockets.add(discovery);
        for (Bulb bulb : bulbs) {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(bulb.address, 55443));
            sockets.add(server);
            listeners.add(start(() -> acceptCommands(bulb, server)));
        }
        listeners.add(start(() -> answerSearches(discovery)));
    }

    private static Thread start(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void answerSearches(DatagramSocket discovery) {
        byte[] buffer = new byte[1024];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                discovery.receive(packet);
                String search = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                if (!search.startsWith("M-SEARCH") || !search.contains("ST: wifi_bulb")) continue;
                System.out.println("search from " + packet.getSocketAddress());
                for (Bulb bulb : bulbs) {
                    // Each answer comes from the bulb's own address, as the SDK keys bulbs by it.
                    try (DatagramSocket out = new DatagramSocket(new InetSocketAddress(bulb.address, 0))) {
                        byte[] reply = bulb.discoveryReply().getBytes(StandardCharsets.US_ASCII);
                        out.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                }
            } catch (IOException e) {
                // Closed by close(), or a reply that could not be sent.
            }
        }
    }

    private void acceptCommands(Bulb bulb, ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                bulb.connections++;
                synchronized (sockets) {
                    sockets.add(socket);
                }
                start(() -> serve(bulb, socket));
            } catch (IOException e) {
                // Closed by close().
            }
        }
    }

    private static void serve(Bulb bulb, Socket socket) {
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println(bulb.address + " <- " + line);
                String reply = bulb.apply(line);
                out.print(reply + "\r\n");
                // Like a real bulb, one that took a command then pushes its state to the connection.
                if (reply.contains("\"result\"")) out.print(bulb.props() + "\r\n");
                out.flush();
            }
        } catch (IOException e) {
            // The SDK closed the connection.
        }
    }

    @Override
    public void close() {
        synchronized (sockets) {
            for (Closeable socket : sockets) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // Already closed.
                }
            }
        }
        // A socket closed while a thread waits on it frees its port only once that thread leaves.
        for (Thread listener : listeners) {
            try {
                listener.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        StandInBulbs standIn = new StandInBulbs();
        for (Bulb bulb : standIn.bulbs) {
            System.out.println("bulb " + bulb.name + " (" + bulb.model + ") at " + bulb.address + ":55443");
        }
        Thread.currentThread().join();
    }
}
