/*
 * Immutable value describing one tone: side, frequency in hertz, gain in decibels and duration in
 * milliseconds. Only side is checked, failing with NullPointerException when null; the numbers are
 * stored as given. equals and hashCode cover all four fields, so tones with equal values compare
 * equal and can serve as hash keys.
 */
package com.bellarex.streamutils.hid.haptic;

import java.util.Objects;

public final class HapticTone {
    private final HapticSide side;
    private final int frequencyHz;
    private final int gainDb;
    private final int durationMs;

    public HapticTone(HapticSide side, int frequencyHz, int gainDb, int durationMs) {
        this.side = Objects.requireNonNull(side, "side");
        this.frequencyHz = frequencyHz;
        this.gainDb = gainDb;
        this.durationMs = durationMs;
    }

    public HapticSide getSide() {
        return side;
    }

    public int getFrequencyHz() {
        return frequencyHz;
    }

    public int getGainDb() {
        return gainDb;
    }

    public int getDurationMs() {
        return durationMs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        HapticTone that = (HapticTone) o;
        // side is compared by identity, which is exact for enum constants.
        return frequencyHz == that.frequencyHz
                && gainDb == that.gainDb
                && durationMs == that.durationMs
                && side == that.side;
    }

    @Override
    public int hashCode() {
        return Objects.hash(side, frequencyHz, gainDb, durationMs);
    }

    @Override
    public String toString() {
        return "HapticTone{side=" + side +
                ", frequencyHz=" + frequencyHz +
                ", gainDb=" + gainDb +
                ", durationMs=" + durationMs + '}';
    }
}
