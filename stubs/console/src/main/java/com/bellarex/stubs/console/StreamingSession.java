// Stand-in console (stubs/console): replacement written for this build, not the original. One accepted
// streaming session (protocol: see SessionServer).
package com.bellarex.stubs.console;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Streams the test picture at the requested size and frame rate and reads what the library sends up.
 */
final class StreamingSession {
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final int width;
    private final int height;
    private final int fps;
    private final int kbps;
    private final Runnable standbyHandler;
    private volatile boolean keyFrameRequested;
    private volatile boolean open = true;

    StreamingSession(Socket socket, DataInputStream in, DataOutputStream out, int width, int height, int fps, int kbps,
                     Runnable standbyHandler) {
        this.socket = socket;
        this.in = in;
        this.out = out;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.kbps = kbps;
        this.standbyHandler = standbyHandler;
    }

    void run() throws IOException {
        Thread reader = new Thread(this::readLoop, "console-session-reader");
        reader.setDaemon(true);
        reader.start();
        try (TestPictureEncoder encoder = new TestPictureEncoder(width, height, Math.max(1, fps), kbps)) {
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

    private static void sleep(long nanos) {
        try {
            Thread.sleep(nanos / 1_000_000, (int) (nanos % 1_000_000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
