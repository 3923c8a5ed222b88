// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.stats;

import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Counters of the video stream that the session adds to and the performance overlay polls about every
 * 500 ms. Thread-safe; counting only happens while enabled.
 */
public final class StreamVideoTelemetry {
    public static final int PACKET_GEN_RECEIVED = 0;
    public static final int PACKET_GEN_LOST = 1;
    public static final int UNIT_GEN_RECEIVED = 2;
    public static final int UNIT_GEN_LOST = 3;
    public static final int CONGESTION_RECEIVED_UNITS = 4;
    public static final int CONGESTION_MISSED_UNITS = 5;
    public static final int NON_CONGESTION_DELIVERED_STEPS = 6;
    public static final int NON_CONGESTION_LOSS_EVENTS = 7;
    public static final int STREAM_CHANNEL_BYTES = 8;

    private static final AtomicLongArray COUNTERS = new AtomicLongArray(9);
    private static volatile boolean enabled;

    private StreamVideoTelemetry() {
    }

    /** The counters of one window. */
    public static class WindowSnapshot {
        public long packetGenReceived;
        public long packetGenLost;
        public long unitGenReceived;
        public long unitGenLost;
        public long congestionReceivedUnits;
        public long congestionMissedUnits;
        public long nonCongestionDeliveredSteps;
        public long nonCongestionLossEvents;
        public long streamChannelBytes;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void add(int counter, long amount) {
        if (enabled) {
            COUNTERS.addAndGet(counter, amount);
        }
    }

    /** The counts since the previous poll; never null. */
    public static WindowSnapshot pollWindow() {
        WindowSnapshot snapshot = new WindowSnapshot();
        snapshot.packetGenReceived = COUNTERS.getAndSet(PACKET_GEN_RECEIVED, 0);
        snapshot.packetGenLost = COUNTERS.getAndSet(PACKET_GEN_LOST, 0);
        snapshot.unitGenReceived = COUNTERS.getAndSet(UNIT_GEN_RECEIVED, 0);
        snapshot.unitGenLost = COUNTERS.getAndSet(UNIT_GEN_LOST, 0);
        snapshot.congestionReceivedUnits = COUNTERS.getAndSet(CONGESTION_RECEIVED_UNITS, 0);
        snapshot.congestionMissedUnits = COUNTERS.getAndSet(CONGESTION_MISSED_UNITS, 0);
        snapshot.nonCongestionDeliveredSteps = COUNTERS.getAndSet(NON_CONGESTION_DELIVERED_STEPS, 0);
        snapshot.nonCongestionLossEvents = COUNTERS.getAndSet(NON_CONGESTION_LOSS_EVENTS, 0);
        snapshot.streamChannelBytes = COUNTERS.getAndSet(STREAM_CHANNEL_BYTES, 0);
        return snapshot;
    }
}
