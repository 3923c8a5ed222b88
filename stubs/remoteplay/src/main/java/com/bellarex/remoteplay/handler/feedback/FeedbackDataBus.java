// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.handler.feedback;

/**
 * Latest controller input of one pad (0..3), offered by the app and read by the session, which sends the
 * state as stick/motion packets and the history as event packets.
 */
public final class FeedbackDataBus {
    public static final int MAX_PADS = 4;
    private static final FeedbackDataBus[] INSTANCES = new FeedbackDataBus[MAX_PADS];

    static {
        for (int i = 0; i < MAX_PADS; i++) {
            INSTANCES[i] = new FeedbackDataBus();
        }
    }

    /** Sticks, gyro, accel and orientation of one moment, copied so the app may keep changing its objects. */
    public record FeedbackState(int leftX, int leftY, int rightX, int rightY,
                                float[] gyro, float[] accel, float[] orientation) {
    }

    private volatile FeedbackState state;
    private volatile byte[] history = new byte[0];

    private FeedbackDataBus() {
    }

    public static FeedbackDataBus getInstance(int padIndex) {
        if (padIndex < 0 || padIndex >= MAX_PADS) {
            throw new IllegalArgumentException("pad index out of range: " + padIndex);
        }
        return INSTANCES[padIndex];
    }

    public void offerFeedbackState(int leftX, int leftY, int rightX, int rightY, Velocity gyro, Velocity accel, Orientation orientation) {
        state = new FeedbackState(leftX, leftY, rightX, rightY,
                new float[]{gyro.getX(), gyro.getY(), gyro.getZ()},
                new float[]{accel.getX(), accel.getY(), accel.getZ()},
                new float[]{orientation.getW(), orientation.getX(), orientation.getY(), orientation.getZ()});
    }

    /** Pre-encoded button, trigger and touch events, newest first. */
    public void offerFeedbackHistoryState(byte[] events) {
        history = events == null ? new byte[0] : events.clone();
    }

    public FeedbackState getFeedbackState() {
        return state;
    }

    public byte[] getFeedbackHistoryState() {
        return history;
    }
}
