// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.connection;

import com.bellarex.remoteplay.handler.feedback.FeedbackDataBus;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Carries controller input up while a session runs: every few ms it reads pads 0..3 of FeedbackDataBus and sends
 * a changed state as a stick/motion message ('S') and a changed event history as an event message ('E'). Once a
 * second it sends a ping ('T') whose echo gives the round-trip time.
 */
final class InputUplink {
    private static final long POLL_MS = 4;
    private static final long PING_INTERVAL_NS = 1_000_000_000L;

    private final StreamSession session;
    private final FeedbackDataBus.FeedbackState[] sentStates = new FeedbackDataBus.FeedbackState[FeedbackDataBus.MAX_PADS];
    private final byte[][] sentHistories = new byte[FeedbackDataBus.MAX_PADS][];
    private volatile boolean running = true;

    InputUplink(StreamSession session) {
        this.session = session;
        Thread thread = new Thread(this::run, "remoteplay-input");
        thread.setDaemon(true);
        thread.start();
    }

    void stop() {
        running = false;
    }

    private void run() {
        long nextPing = System.nanoTime();
        while (running) {
            for (int pad = 0; pad < FeedbackDataBus.MAX_PADS; pad++) {
                FeedbackDataBus bus = FeedbackDataBus.getInstance(pad);
                FeedbackDataBus.FeedbackState state = bus.getFeedbackState();
                if (state != null && state != sentStates[pad]) {
                    sentStates[pad] = state;
                    session.send('S', stateMessage(pad, state));
                }
                byte[] history = bus.getFeedbackHistoryState();
                if (history.length > 0 && !Arrays.equals(history, sentHistories[pad])) {
                    sentHistories[pad] = history;
                    session.send('E', ByteBuffer.allocate(1 + history.length).put((byte) pad).put(history).array());
                }
            }
            if (System.nanoTime() - nextPing >= 0) {
                nextPing += PING_INTERVAL_NS;
                session.send('T', ByteBuffer.allocate(8).putLong(System.nanoTime()).array());
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static byte[] stateMessage(int pad, FeedbackDataBus.FeedbackState state) {
        ByteBuffer message = ByteBuffer.allocate(1 + 4 * 2 + 10 * 4).put((byte) pad)
                .putShort((short) state.leftX()).putShort((short) state.leftY())
                .putShort((short) state.rightX()).putShort((short) state.rightY());
        for (float[] values : new float[][]{state.gyro(), state.accel(), state.orientation()}) {
            for (float value : values) {
                message.putFloat(value);
            }
        }
        return message.array();
    }
}
