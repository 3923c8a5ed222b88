/*
 * Keeps the last five overlay samples in two fixed arrays that shift left on each tick, with the
 * newest sample in the last slot. The size field counts filled slots up to five, so reads scan
 * only the newest size slots. NaN marks a missing loss sample and -1 a missing RTT, and both
 * readers skip these markers.
 */
package com.bellarex.psplay.stats;

import java.util.Arrays;

/**
 * Rolling window over the last five overlay ticks: averages packet loss and keeps the lowest
 * round-trip time.
 */
public final class StreamPerformanceOverlaySmoother {

    private static final int WINDOW = 5;

    private final double[] packetLoss = new double[WINDOW];
    private final int[] roundTripTime = new int[WINDOW];
    private int size;

    public StreamPerformanceOverlaySmoother() {
        clear();
    }

    public void clear() {
        size = 0;
        Arrays.fill(packetLoss, Double.NaN);
        Arrays.fill(roundTripTime, -1);
    }

    public void recordTick(double packetLossRatio, boolean hasPacketLoss, int rttMs) {
        // Shifting left drops the oldest value at index 0 and frees the last slot for the new
        // sample.
        System.arraycopy(packetLoss, 1, packetLoss, 0, WINDOW - 1);
        packetLoss[WINDOW - 1] = hasPacketLoss ? packetLossRatio : Double.NaN;
        System.arraycopy(roundTripTime, 1, roundTripTime, 0, WINDOW - 1);
        // A non-positive RTT is stored as -1 so minRttMs skips it.
        roundTripTime[WINDOW - 1] = rttMs > 0 ? rttMs : -1;
        if (size < WINDOW) {
            size++;
        }
    }

    public double averagePacketLossRatio() {
        if (size == 0) {
            return Double.NaN;
        }
        double sum = 0;
        int count = 0;
        // After two ticks size is 2, so only indexes 3 and 4 are read.
        for (int i = WINDOW - size; i < WINDOW; i++) {
            if (!Double.isNaN(packetLoss[i])) {
                sum += packetLoss[i];
                count++;
            }
        }
        // Averages only real samples; 0.01, NaN and 0.03 give 0.02.
        return count == 0 ? Double.NaN : sum / count;
    }

    /**
     * Lowest positive RTT in the rolling window, or -1 if there is none.
     */
    public int minRttMs() {
        if (size == 0) {
            return -1;
        }
        int min = Integer.MAX_VALUE;
        int count = 0;
        for (int i = WINDOW - size; i < WINDOW; i++) {
            if (roundTripTime[i] > 0) {
                min = Math.min(min, roundTripTime[i]);
                count++;
            }
        }
        return count == 0 ? -1 : min;
    }
}
