// Stand-in console (stubs/console): replacement written for this build, not the original. This part is the
// streaming session server; it listens on a loopback address only.
//
// Session protocol (this project's own, between the replacement library stubs/remoteplay and this stand-in):
// one TCP connection per session; every message is [type: 1 byte][payload length: 4 bytes, big-endian][payload].
//   library -> console: 'H' hello      = width u16, height u16, fps u8, kbit/s s32, flags u8 (1: HEVC),
//                                        registration key (UTF-8)
//                       'P' passcode   = the login passcode (UTF-8)
//                       'I' key frame request (empty)
//                       'B' bye        = u8 1 to go to standby afterwards, else 0
//                       'S' pad state  = pad u8, sticks 4 x s16, gyro 3 x f32, accel 3 x f32, orientation 4 x f32
//                       'E' pad events = pad u8, the app's encoded button/touch event history (newest first)
//                       'M' microphone = the AudioMessage bytes (12-byte header, then its Opus frames)
//                       'R' microphone request, 'O' microphone on/off (u8), 'C' controller connected
//                       'J'/'L' pad join/leave = pad u8; 'U' user join = pad u8, account id s64; 'K' user passcode
//                       'T' ping = s64 sender's clock (echoed as 't')
//   console -> library: 'p' passcode request (once), 'q' passcode wrong (the console waits for the next 'P'),
//                       'n' login not possible (in place of 'q' after the third wrong passcode)
//                       'r' refused    = the refusal code (UTF-8, e.g. 80108bff unknown registration key)
//                       'a' accepted (the session runs) = stream protocol version u8
//                       'h' video header = SPS then PPS (HEVC: VPS, SPS, PPS), Annex-B with 4-byte start codes
//                       'f' video frame  = frame id u16 (from 1, wraps after 65535), Annex-B access unit (H.264,
//                                          or HEVC when the hello's flag asks for it)
//                       'b' bye (the console ends the session)
//                       'o' sound = one Opus packet (48 kHz stereo, 10 ms); 'u' rumble = pad u8, left u8, right u8
//                       'c' light bar colour = pad u8, r u8, g u8, b u8
//                       'g' adaptive triggers = pad u8, left type u8, right type u8, left data 10 bytes,
//                                               right data 10 bytes (type 0: off)
//                       'v' haptics = pad u8, stereo 16-bit little-endian samples for the actuators (3 kHz)
//                       'j'/'l' pad join/leave result = pad u8, result u8 (0 ok); 'k' user join status = pad u8, status u8
package com.bellarex.stubs.console;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.BufferedOutputStream;
import java.io.BufferedInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

/**
 * Accepts one streaming session at a time: checks the registration key, asks for the login passcode when one
 * is set, then streams the test picture at the size and frame rate the library asked for.
 */
public final class SessionServer implements Closeable {
    static final String REFUSED_UNKNOWN_KEY = "80108bff";
    static final String REFUSED_BUSY = "80108b10";
    private static final int PASSCODE_ATTEMPTS = 3;
    /** Version of the stream protocol this console speaks; from 20 on, microphone packets carry the 0x80 flag. */
    private static final byte STREAM_PROTOCOL_VERSION = 20;

    private final ServerSocket serverSocket;
    private final Predicate<String> knownRegistrationKey;
    private final String loginPasscode;
    private final AtomicBoolean busy = new AtomicBoolean();
    private volatile Socket sessionSocket;
    private final ConsoleInbox inbox = new ConsoleInbox();
    private volatile Runnable standbyHandler = () -> System.out.println("[console] standby");

    /** A session server on 127.0.0.1. */
    public SessionServer(int port, Predicate<String> knownRegistrationKey, String loginPasscode) throws IOException {
        this(InetAddress.getLoopbackAddress(), port, knownRegistrationKey, loginPasscode);
    }

    /**
     * @param bind                 the console's loopback address (127.x.x.x)
     * @param port                 TCP port (0 picks a free one)
     * @param knownRegistrationKey whether a registration key belongs to a registered client
     * @param loginPasscode        passcode the console asks for before a session, or null for none
     */
    public SessionServer(InetAddress bind, int port, Predicate<String> knownRegistrationKey, String loginPasscode)
            throws IOException {
        if (!bind.isLoopbackAddress()) {
            throw new IllegalArgumentException("the stand-in console listens on loopback only, not " + bind);
        }
        this.serverSocket = new ServerSocket(port, 4, bind);
        this.knownRegistrationKey = knownRegistrationKey;
        this.loginPasscode = loginPasscode;
        Thread acceptThread = new Thread(this::acceptLoop, "console-session-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** What the sessions sent up so far. */
    public ConsoleInbox inbox() {
        return inbox;
    }

    /** What the console does when a client asks for standby at the end of a session. */
    public void setStandbyHandler(Runnable standbyHandler) {
        this.standbyHandler = standbyHandler;
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread session = new Thread(() -> serve(socket), "console-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    System.out.println("[console] accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            Message hello = Message.read(in);
            if (hello.type() != 'H') {
                return;
            }
            DataInputStream helloData = hello.data();
            int width = helloData.readUnsignedShort();
            int height = helloData.readUnsignedShort();
            int fps = helloData.readUnsignedByte();
            int kbps = helloData.readInt();
            boolean hevc = (helloData.readUnsignedByte() & 1) != 0;
            String key = new String(helloData.readAllBytes(), StandardCharsets.UTF_8);
            if (!knownRegistrationKey.test(key)) {
                System.out.println("[console] refused unknown registration key " + key);
                Message.write(out, 'r', REFUSED_UNKNOWN_KEY.getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!busy.compareAndSet(false, true)) {
                Message.write(out, 'r', REFUSED_BUSY.getBytes(StandardCharsets.UTF_8));
                return;
            }
            try {
                sessionSocket = socket;
                if (loginPasscode != null && !login(in, out)) {
                    return;
                }
                System.out.println("[console] session " + width + "x" + height + " at " + fps + " fps"
                        + (hevc ? " (HEVC)" : " (H.264)"));
                Message.write(out, 'a', new byte[]{STREAM_PROTOCOL_VERSION});
                new StreamingSession(socket, in, out, width, height, fps, kbps, hevc, standbyHandler, inbox).run();
            } finally {
                sessionSocket = null;
                busy.set(false);
            }
        } catch (IOException e) {
            System.out.println("[console] session ended: " + e);
        }
    }

    private boolean login(DataInputStream in, DataOutputStream out) throws IOException {
        Message.write(out, 'p', new byte[0]);
        for (int attempt = 1; attempt <= PASSCODE_ATTEMPTS; attempt++) {
            Message answer = Message.read(in);
            if (answer.type() != 'P') {
                return false;
            }
            if (loginPasscode.equals(new String(answer.payload(), StandardCharsets.UTF_8))) {
                return true;
            }
            System.out.println("[console] wrong login passcode");
            if (attempt < PASSCODE_ATTEMPTS) {
                Message.write(out, 'q', new byte[0]);
            }
        }
        Message.write(out, 'n', new byte[0]);
        return false;
    }

    /** Stops listening and drops the running session, as a console that is switched off. */
    @Override
    public void close() throws IOException {
        serverSocket.close();
        Socket socket = sessionSocket;
        if (socket != null) {
            socket.close();
        }
    }

    /** One protocol message. */
    record Message(int type, byte[] payload) {
        DataInputStream data() {
            return new DataInputStream(new java.io.ByteArrayInputStream(payload));
        }

        static Message read(DataInputStream in) throws IOException {
            int type = in.readUnsignedByte();
            byte[] payload = new byte[in.readInt()];
            in.readFully(payload);
            return new Message(type, payload);
        }

        static void write(DataOutputStream out, int type, byte[] payload) throws IOException {
            synchronized (out) {
                out.writeByte(type);
                out.writeInt(payload.length);
                out.write(payload);
                out.flush();
            }
        }
    }
}
