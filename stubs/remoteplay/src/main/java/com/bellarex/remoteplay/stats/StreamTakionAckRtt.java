// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.stats;

/**
 * Round-trip time measured from the stream's acknowledgements, kept as a smoothed value for the overlay.
 */
public final class StreamTakionAckRtt {
    private static volatile int smoothedMs = -1;

    private StreamTakionAckRtt() {
    }

    /** At session start: forget the previous session's value. */
    public static void reset() {
        smoothedMs = -1;
    }

    /** One measured round trip, in ms. */
    public static synchronized void record(int rttMs) {
        if (rttMs > 0) {
            int current = smoothedMs;
            smoothedMs = current <= 0 ? rttMs : (current * 7 + rttMs) / 8;
        }
    }

    /** The RTT to show: the acknowledgement RTT when measured, otherwise the session's; 0 or less is unknown. */
    public static int resolveForOverlay(int sessionRtt) {
        int measured = smoothedMs;
        return measured > 0 ? measured : sessionRtt;
    }
}
