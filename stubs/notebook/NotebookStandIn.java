package notebook;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.UUID;

/**
 * STAND-IN for the program on the notebook (NB) that the phone app guards. The real one can't be
 * had here; this plays its side of the 64-byte TCP protocol as RemoteControlSocket speaks it, so
 * the app can pair, link and exchange commands with something real under Robolectric.
 *
 * It keeps its MAC and its mode (1 normal, 2 protected, 3 alert) and answers from them: pairing
 * (1) gets its MAC, link (2) gets its mode; the phone's disable protection (3), enable alarm (5)
 * and disable alarm (6) change the mode. On an open link it can send the notebook-initiated
 * requests: enable protection (8), disable protection (4), system unlock (9), enable alarm (10)
 * and disable alarm (7), which change the mode once the phone accepts them.
 *
 * Alone: java stubs/notebook/NotebookStandIn.java [host] [port] [mac] [mode]
 * (defaults 127.0.0.1 16166 0a:1b:2c:3d:4e:5f 1); then type a command number (4, 7, 8, 9, 10)
 * to send it on the open link, "mode N" to set the mode, or "quit".
 */
public class NotebookStandIn implements Closeable {
    public static final int PORT = 16166;
    /** The phone app's fixed GUID; every packet in both directions carries it. */
    public static final String CLIENT_GUID = "C2F626ED-33ED-48FA-8E34-942AF44B6B9E";

    public static final int NORMAL = 1;
    public static final int PROTECTED = 2;
    public static final int ALERT = 3;

    private static final int PACKET = 64;
    private static final int REQUEST = 0;
    private static final int OK = 1;
    private static final int END = 3;
    private static final int ILLEGAL = 4;

    private final ServerSocket server;
    private final byte[] guid = guidBytes(CLIENT_GUID);
    private volatile byte[] mac;
    private volatile int mode;
    private volatile Connection link;
    private volatile int connections;

    public NotebookStandIn(String host, int port, String mac, int mode) throws IOException {
        this.server = new ServerSocket();
        this.server.setReuseAddress(true);
        this.server.bind(new java.net.InetSocketAddress(InetAddress.getByName(host), port));
        setMac(mac);
        this.mode = mode;
    }

    public NotebookStandIn start() {
        Thread accept = new Thread(this::acceptLoop, "notebook-accept");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getMac() {
        StringBuilder text = new StringBuilder();
        for (byte b : mac) {
            text.append(text.length() == 0 ? "" : ":").append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }

    public void setMac(String mac) {
        String[] parts = mac.split(":");
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        this.mac = bytes;
    }

    /** How many connections the phone has opened. */
    public int getConnections() {
        return connections;
    }

    /** True while a link (command 2) is open and idle, ready for notebook-initiated requests. */
    public boolean isLinked() {
        Connection current = link;
        return current != null && !current.socket.isClosed();
    }

    /** Sends a notebook-initiated request (4, 7, 8, 9 or 10) on the open link. */
    public void send(int command) throws IOException {
        if (command != 4 && command != 7 && command != 8 && command != 9 && command != 10) {
            throw new IllegalArgumentException("not a notebook-initiated command: " + command);
        }
        Connection current = link;
        if (current == null || current.socket.isClosed()) {
            throw new IllegalStateException("no open link");
        }
        current.write(command, REQUEST, 0);
    }

    @Override
    public void close() throws IOException {
        server.close();
        Connection current = link;
        if (current != null) {
            current.socket.close();
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                connections++;
                Thread reader = new Thread(new Connection(socket)::serve, "notebook-connection");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static int modeAfter(int command, int mode) {
        switch (command) {
            case 3: case 4: case 7: case 9: return NORMAL;
            case 6: case 8: return PROTECTED;
            case 5: case 10: return ALERT;
            default: return mode;
        }
    }

    private static byte[] guidBytes(String text) {
        UUID uuid = UUID.fromString(text);
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array();
    }

    private final class Connection {
        private final Socket socket;
        private final OutputStream out;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void serve() {
            byte[] packet = new byte[PACKET];
            try (Socket ignored = socket) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    in.readFully(packet);
                    if (!ByteBuffer.wrap(packet, 0, 16).equals(ByteBuffer.wrap(guid))) {
                        log("unknown GUID, closing");
                        return;
                    }
                    answer(packet[18], packet[19]);
                }
            } catch (EOFException e) {
                log("phone closed the connection");
            } catch (IOException e) {
                log("connection ended: " + e.getMessage());
            } finally {
                if (link == this) {
                    link = null;
                }
            }
        }

        private void answer(int command, int resCode) throws IOException {
            log("phone sent command " + command + ", result " + resCode);
            boolean phoneInitiated = command == 1 || command == 2 || command == 3 || command == 5 || command == 6;
            if (phoneInitiated && resCode == REQUEST) {
                mode = modeAfter(command, mode);
                write(command, OK, command == 2 ? 1 : 0);
            } else if (phoneInitiated && resCode == END) {
                write(command, END, 0);
                if (command == 2) {
                    link = this;
                }
            } else if (!phoneInitiated && resCode == OK) {
                mode = modeAfter(command, mode);
                write(command, END, 0);
            } else if (resCode == REQUEST) {
                write(command, ILLEGAL, 0);
            }
        }

        synchronized void write(int command, int resCode, int payloadLength) throws IOException {
            ByteBuffer packet = ByteBuffer.allocate(PACKET);
            packet.put(guid).put((byte) 1).put((byte) 40).put((byte) command).put((byte) resCode)
                    .putShort((short) payloadLength).putShort((short) 0).putInt(0).putInt(0)
                    .put(mac).putShort((short) 0);
            if (payloadLength == 1) {
                packet.put((byte) mode);
            }
            out.write(packet.array());
            out.flush();
            log("sent command " + command + ", result " + resCode + ", mode " + mode);
        }
    }

    private static void log(String line) {
        if (Boolean.getBoolean("notebook.verbose")) {
            System.out.println("[notebook] " + line);
        }
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("notebook.verbose", "true");
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        String mac = args.length > 2 ? args[2] : "0a:1b:2c:3d:4e:5f";
        int mode = args.length > 3 ? Integer.parseInt(args[3]) : NORMAL;
        try (NotebookStandIn notebook = new NotebookStandIn(host, port, mac, mode).start()) {
            System.out.println("[notebook] listening on " + host + ":" + port + ", MAC " + notebook.getMac() + ", mode " + mode);
            BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = lines.readLine()) != null; ) {
                line = line.trim().toLowerCase(Locale.ROOT);
                try {
                    if (line.equals("quit")) {
                        return;
                    } else if (line.startsWith("mode ")) {
                        notebook.setMode(Integer.parseInt(line.substring(5).trim()));
                    } else if (!line.isEmpty()) {
                        notebook.send(Integer.parseInt(line));
                    }
                } catch (RuntimeException | IOException e) {
                    System.out.println("[notebook] " + e.getMessage());
                }
            }
        }
    }
}
