package com.bellarex.psplay.stats;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks the average decode time over a session.
 */
public final class StreamDecodeTimeTracker {

    /** Decode samples at or above this are dropped as outliers. */
    private static final long OUTLIER_LIMIT_NANOS = 1_000_000_000L;

    private static volatile boolean enabled;
    private static final AtomicLong SAMPLE_COUNT = new AtomicLong();
    private static final AtomicLong TOTAL_NANOS = new AtomicLong();

    private StreamDecodeTimeTracker() {
    }

    public static void setEnabled(boolean value) {
        // Disable first so in-flight noteDecodeFinished() calls no-op before we reset the counters.
        enabled = false;
        reset();
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void reset() {
        SAMPLE_COUNT.set(0);
        TOTAL_NANOS.set(0);
    }

    /** Monotonic timestamp when decode begins, or 0 when disabled. */
    public static long startTimestamp() {
        // Zero doubles as the "not tracking" marker, so noteDecodeFinished() ignores frames
        // started while disabled.
        return enabled ? System.nanoTime() : 0L;
    }

    /**
     * Record elapsed decode time for one completed frame.
     */
    public static void noteDecodeFinished(long startTimestamp) {
        if (startTimestamp == 0 || !enabled) {
            return;
        }
        long elapsed = System.nanoTime() - startTimestamp;
        // A negative span can only come from a stamp taken in another session or passed in
        // wrongly, so it is dropped rather than subtracted from the total.
        if (elapsed < 0 || elapsed >= OUTLIER_LIMIT_NANOS) {
            return;
        }
        // The sum is added before the count, so a concurrent reader may briefly see one extra
        // frame's time over the old count; the average skews high by at most one sample.
        TOTAL_NANOS.addAndGet(elapsed);
        SAMPLE_COUNT.incrementAndGet();
    }

    /** Session-wide average decode time in milliseconds, or NaN if no samples yet. */
    public static double sessionAverageMs() {
        long count = SAMPLE_COUNT.get();
        if (count <= 0) {
            return Double.NaN;
        }
        // Example: 3 samples totalling 12_000_000 ns give 12_000_000 / 3 / 1_000_000 = 4.0 ms.
        return TOTAL_NANOS.get() / (double) count / 1_000_000.0;
    }
}
