// Stand-in console (stubs/console): replacement written for this build, not the original. One accepted
// streaming session (protocol: see SessionServer).
package com.bellarex.stubs.console;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

/**
 * Streams the test picture (H.264, or HEVC when asked for) at the requested size and frame rate and a 440 Hz tone
 * as Opus, and reads what the library sends up into the console's inbox. A held pad button makes that pad rumble,
 * stiffens its triggers and sends it a haptic pulse.
 */
final class StreamingSession {
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final int width;
    private final int height;
    private final int fps;
    private final int kbps;
    private final boolean hevc;
    private final Runnable standbyHandler;
    private final ConsoleInbox inbox;
    /** Light bar colour per player (pad, r, g, b): blue, red, green, pink. */
    private static final byte[][] PLAYER_COLOURS = {{0, 0, 0, (byte) 255}, {1, (byte) 255, 0, 0}, {2, 0, (byte) 255, 0},
            {3, (byte) 255, 0, (byte) 255}};
    private final boolean[] lightBarSent = new boolean[4];
    /** Adaptive trigger effect type: continuous resistance (start zone 0..9, force 0..8), 0 is off. */
    private static final byte TRIGGER_RESISTANCE = 1;
    private volatile boolean keyFrameRequested;
    private volatile boolean open = true;

    StreamingSession(Socket socket, DataInputStream in, DataOutputStream out, int width, int height, int fps, int kbps,
                     boolean hevc, Runnable standbyHandler, ConsoleInbox inbox) {
        this.socket = socket;
        this.in = in;
        this.out = out;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.kbps = kbps;
        this.hevc = hevc;
        this.standbyHandler = standbyHandler;
        this.inbox = inbox;
    }

    void run() throws IOException {
        Thread reader = new Thread(this::readLoop, "console-session-reader");
        reader.setDaemon(true);
        reader.start();
        Thread sound = new Thread(this::soundLoop, "console-session-sound");
        sound.setDaemon(true);
        sound.start();
        try (TestPictureEncoder encoder = new TestPictureEncoder(width, height, Math.max(1, fps), kbps, hevc)) {
            long interval = 1_000_000_000L / Math.max(1, fps);
            long next = System.nanoTime();
            boolean headerSent = false;
            int frameId = 0;
            for (int n = 1; open; n++) {
                boolean key = n == 1 || keyFrameRequested;
                keyFrameRequested = false;
                byte[] accessUnit = encoder.encode(n, key);
                if (accessUnit != null) {
                    if (!headerSent) {
                        SessionServer.Message.write(out, 'h', encoder.videoHeader());
                        headerSent = true;
                    }
                    frameId = frameId == 0xFFFF ? 0 : frameId + 1;
                    ByteArrayOutputStream frame = new ByteArrayOutputStream(accessUnit.length + 2);
                    frame.write(frameId >> 8);
                    frame.write(frameId);
                    frame.write(accessUnit);
                    SessionServer.Message.write(out, 'f', frame.toByteArray());
                }
                next += interval;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    sleep(wait);
                }
            }
        } finally {
            open = false;
        }
    }

    private void readLoop() {
        try {
            while (open) {
                SessionServer.Message message = SessionServer.Message.read(in);
                switch (message.type()) {
                    case 'I' -> keyFrameRequested = true;
                    case 'S' -> {
                        DataInputStream state = message.data();
                        int pad = state.readUnsignedByte();
                        for (int i = 0; i < 4; i++) {
                            inbox.sticks[pad][i] = state.readShort();
                        }
                        inbox.print("state", "pad " + pad + " sticks " + java.util.Arrays.toString(inbox.sticks[pad]), false);
                        if (!lightBarSent[pad]) {
                            lightBarSent[pad] = true;
                            SessionServer.Message.write(out, 'c', PLAYER_COLOURS[pad]);
                        }
                    }
                    case 'E' -> events(message.payload());
                    case 'M' -> microphone(message.payload());
                    case 'R', 'O' -> inbox.print("mic-" + message.type(), message.type() == 'R' ? "microphone requested"
                            : "microphone " + (message.payload()[0] == 1 ? "on" : "off"), true);
                    case 'C' -> request("controller");
                    case 'J', 'L' -> {
                        int pad = message.payload()[0];
                        request((message.type() == 'J' ? "join " : "leave ") + pad);
                        SessionServer.Message.write(out, message.type() == 'J' ? 'j' : 'l', new byte[]{(byte) pad, 0});
                    }
                    case 'U', 'K' -> {
                        DataInputStream user = message.data();
                        int pad = user.readUnsignedByte();
                        request(message.type() == 'U' ? "user " + pad + " " + user.readLong() : "user passcode " + pad);
                        SessionServer.Message.write(out, 'k', new byte[]{(byte) pad, 0});
                    }
                    case 'T' -> SessionServer.Message.write(out, 't', message.payload());
                    case 'B' -> {
                        boolean standby = message.payload().length > 0 && message.payload()[0] == 1;
                        System.out.println("[console] client said bye" + (standby ? ", going to standby" : ""));
                        if (standby) {
                            standbyHandler.run();
                        }
                        open = false;
                    }
                    default -> System.out.println("[console] unknown message " + message.type());
                }
            }
        } catch (IOException e) {
            System.out.println("[console] client gone: " + e.getMessage());
        } finally {
            open = false;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void request(String request) {
        inbox.requests.add(request);
        inbox.print(request, request, true);
    }

    /** Button events ([0x80 | pad, id, value]) and touch events (5 bytes from 0xC0/0xD0), newest first. */
    private void events(byte[] payload) throws IOException {
        int pad = payload[0];
        java.util.Map<Integer, Boolean> newest = new java.util.HashMap<>();
        for (int i = 1; i < payload.length; ) {
            int first = payload[i] & 0xF0;
            if (first == 0x80 && i + 2 < payload.length) {
                int id = payload[i + 1] & 0xFF;
                // Some buttons carry their state in the id: 0xA0 and up is the pressed form of id - 0x20.
                newest.putIfAbsent(id >= 0xA0 ? id - 0x20 : id, id >= 0xA0 || payload[i + 2] != 0);
                i += 3;
            } else {
                i += 5;
            }
        }
        java.util.Set<Integer> held = inbox.heldButtons.get(pad);
        java.util.Set<Integer> before = java.util.Set.copyOf(held);
        newest.forEach((id, pressed) -> {
            if (pressed) {
                held.add(id);
            } else {
                held.remove(id);
            }
        });
        inbox.print("events", "pad " + pad + " holds buttons " + held, true);
        if (!before.equals(held)) {
            byte strength = (byte) (held.isEmpty() ? 0 : 0x80);
            SessionServer.Message.write(out, 'u', new byte[]{(byte) pad, strength, strength});
            // Both triggers resist from a quarter of their travel while a button is held, and go slack after.
            byte[] effect = new byte[3 + 2 * 10];
            effect[0] = (byte) pad;
            if (!held.isEmpty()) {
                effect[1] = effect[2] = TRIGGER_RESISTANCE;
                effect[3] = effect[13] = 2;
                effect[4] = effect[14] = 5;
            }
            SessionServer.Message.write(out, 'g', effect);
            if (!held.isEmpty()) {
                SessionServer.Message.write(out, 'v', hapticPulse(pad));
            }
        }
    }

    /** A 10 ms pulse for the haptic actuators: pad, then 30 stereo 16-bit little-endian samples at 3 kHz. */
    private static byte[] hapticPulse(int pad) {
        java.nio.ByteBuffer packet = java.nio.ByteBuffer.allocate(1 + 30 * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        packet.put((byte) pad);
        for (int i = 0; i < 30; i++) {
            short sample = (short) (16000 * Math.sin(2 * Math.PI * i / 10));
            packet.putShort(sample).putShort(sample);
        }
        return packet.array();
    }

    /** A microphone packet: 12 header bytes (units per packet at offset 6), then that many equal Opus frames. */
    private void microphone(byte[] packet) {
        int units = Math.max(1, packet[6]);
        int size = (packet.length - 12) / units;
        for (int unit = 0; unit < units; unit++) {
            inbox.microphoneFrames.add(java.util.Arrays.copyOfRange(packet, 12 + unit * size, 12 + (unit + 1) * size));
        }
        inbox.print("mic", "microphone packet of " + units + " Opus frames of " + size + " bytes", false);
    }

    /** A 440 Hz tone, 10 ms Opus frames at 48 kHz stereo. */
    private void soundLoop() {
        try {
            OpusEncoder encoder = new OpusEncoder(48000, 2, OpusApplication.OPUS_APPLICATION_AUDIO);
            short[] pcm = new short[480 * 2];
            byte[] packet = new byte[1276];
            long next = System.nanoTime();
            for (long sample = 0; open; ) {
                for (int i = 0; i < 480; i++, sample++) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 48000.0));
                    pcm[2 * i] = value;
                    pcm[2 * i + 1] = value;
                }
                int length = encoder.encode(pcm, 0, 480, packet, 0, packet.length);
                SessionServer.Message.write(out, 'o', java.util.Arrays.copyOf(packet, length));
                next += 10_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    sleep(wait);
                }
            }
        } catch (IOException | OpusException e) {
            open = false;
        }
    }

    private static void sleep(long nanos) {
        try {
            Thread.sleep(nanos / 1_000_000, (int) (nanos % 1_000_000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
