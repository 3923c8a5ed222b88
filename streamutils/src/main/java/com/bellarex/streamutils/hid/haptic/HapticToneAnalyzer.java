/*
 * Turns one 120-byte block of interleaved little-endian 16-bit stereo samples, 30 frames of left
 * then right, into a single long holding a frequency and gain per channel. analyze finds each
 * channel's absolute peak, treats a channel under the silence peak as silent, and otherwise
 * estimates frequency from hysteresis-gated sign changes and gain from the peak in decibels of
 * full scale, both clamped to the settings. pack lays the four values into fixed bit fields that
 * the static accessors read back.
 */
package com.bellarex.streamutils.hid.haptic;

/** Converts one 120-byte PCM haptic packet into packed left/right tone data. */
public final class HapticToneAnalyzer {
    public static final int PACKET_BYTES = 120;
    public static final int FRAMES_PER_PACKET = 30;

    /**
     * Each counted sign change adds 50 Hz: 4 changes give 200 Hz, 1 gives 50 which the default
     * range lifts to 60, and 10 give 500 which it caps at 400.
     */
    private static final int HZ_PER_CROSSING = 50;
    private static final float FULL_SCALE = 32_767f;
    private static final int HYSTERESIS_DIVISOR = 8;

    public static final int SILENT = 0;

    private static final int FREQUENCY_MASK = 0xFFFF;
    private static final int GAIN_MASK = 0xFF;
    /**
     * Gains are stored as gainDb + 128 in eight bits, so -30 dB becomes 98; values outside -128 to
     * 127 wrap, for example 200 decodes back as -56.
     */
    private static final int GAIN_BIAS = 128;
    private static final int LEFT_FREQUENCY_SHIFT = 0;
    private static final int LEFT_GAIN_SHIFT = 16;
    private static final int RIGHT_FREQUENCY_SHIFT = 32;
    private static final int RIGHT_GAIN_SHIFT = 48;

    private HapticToneAnalyzer() {}

    public static long analyze(final byte[] buffer, final int length) {
        return analyze(buffer, length, HapticAnalyzerSettings.DEFAULT);
    }

    public static long analyze(final byte[] buffer, final int length,
                               HapticAnalyzerSettings settings) {
        // Null or short input yields silence(), which uses the DEFAULT minimum gain rather than
        // the one in settings; bytes past 120 are ignored.
        if (buffer == null || length < PACKET_BYTES) {
            return silence();
        }

        int leftPeak = 0;
        int rightPeak = 0;
        for (int frame = 0; frame < FRAMES_PER_PACKET; frame++) {
            // Frames are four bytes apart, left sample at +0 and right at +2.
            final int base = frame << 2;
            // abs works on the widened int, so -32768 gives 32768 without overflow.
            final int left = abs(sampleAt(buffer, base));
            final int right = abs(sampleAt(buffer, base + 2));

            if (left > leftPeak) {
                leftPeak = left;
            }

            if (right > rightPeak) {
                rightPeak = right;
            }
        }

        final int leftFrequency = leftPeak < settings.getSilencePeak()
                ? SILENT
                : estimateFrequency(buffer, 0, leftPeak, settings);
        final int rightFrequency = rightPeak < settings.getSilencePeak()
                ? SILENT
                : estimateFrequency(buffer, 2, rightPeak, settings);
        final int leftGain = leftFrequency == SILENT
                ? settings.getMinGainDb()
                : gainDb(leftPeak, settings);
        final int rightGain = rightFrequency == SILENT
                ? settings.getMinGainDb()
                : gainDb(rightPeak, settings);

        return pack(leftFrequency, leftGain, rightFrequency, rightGain);
    }

    public static long silence() {
        return pack(
                SILENT,
                HapticAnalyzerSettings.DEFAULT.getMinGainDb(),
                SILENT,
                HapticAnalyzerSettings.DEFAULT.getMinGainDb());
    }

    public static long pack(final int leftFrequencyHz, final int leftGainDb,
                            final int rightFrequencyHz, final int rightGainDb) {
        // Bits 0-15 hold left frequency, 16-23 left gain, 32-47 right frequency and 48-55 right
        // gain; bits 24-31 and 56-63 stay zero.
        return ((long) (leftFrequencyHz & FREQUENCY_MASK) << LEFT_FREQUENCY_SHIFT)
                | ((long) ((leftGainDb + GAIN_BIAS) & GAIN_MASK) << LEFT_GAIN_SHIFT)
                | ((long) (rightFrequencyHz & FREQUENCY_MASK) << RIGHT_FREQUENCY_SHIFT)
                | ((long) ((rightGainDb + GAIN_BIAS) & GAIN_MASK) << RIGHT_GAIN_SHIFT);
    }

    public static int leftFrequencyHz(final long packed) {
        return (int) ((packed >>> LEFT_FREQUENCY_SHIFT) & FREQUENCY_MASK);
    }

    public static int leftGainDb(final long packed) {
        return (int) ((packed >>> LEFT_GAIN_SHIFT) & GAIN_MASK) - GAIN_BIAS;
    }

    public static int rightFrequencyHz(final long packed) {
        return (int) ((packed >>> RIGHT_FREQUENCY_SHIFT) & FREQUENCY_MASK);
    }

    public static int rightGainDb(final long packed) {
        return (int) ((packed >>> RIGHT_GAIN_SHIFT) & GAIN_MASK) - GAIN_BIAS;
    }

    public static boolean isSilent(final long packed) {
        return leftFrequencyHz(packed) == SILENT && rightFrequencyHz(packed) == SILENT;
    }

    private static short sampleAt(final byte[] buffer, final int offset) {
        // Low byte first, so 0x18, 0xFC forms 0xFC18, which is -1000 after the short cast.
        return (short) (((buffer[offset + 1] & 0xFF) << 8) | (buffer[offset] & 0xFF));
    }

    private static int abs(final int value) {
        return value < 0 ? -value : value;
    }

    /**
     * Counts sign transitions through a small hysteresis gate and maps them to a frequency.
     */
    private static int estimateFrequency(
            final byte[] buffer,
            final int channelOffset,
            final int peak,
            HapticAnalyzerSettings settings) {
        // Samples within plus or minus the gate leave the sign unchanged, so small swings near
        // zero are not counted; a peak of 1000 gives a gate of 125. sign starts at 0, so reaching
        // the first side does not count.
        final int hysteresis = Math.max(1, peak / HYSTERESIS_DIVISOR);
        int crossings = 0;
        int sign = 0;
        for (int frame = 0; frame < FRAMES_PER_PACKET; frame++) {
            final int sample = sampleAt(buffer, (frame << 2) + channelOffset);
            if (sample > hysteresis) {
                if (sign < 0) {
                    crossings++;
                }
                sign = 1;
            } else if (sample < -hysteresis) {
                if (sign > 0) {
                    crossings++;
                }
                sign = -1;
            }
        }

        // A channel loud enough to pass the silence check but never changing sign gets the
        // fallback frequency, which skips the clamp.
        if (crossings == 0) {
            return settings.getFallbackFrequencyHz();
        }

        return clamp(
                crossings * HZ_PER_CROSSING,
                settings.getMinFrequencyHz(),
                settings.getMaxFrequencyHz());
    }

    private static int gainDb(final int peak, HapticAnalyzerSettings settings) {
        // A peak of 32767 gives 0 dB and 1036 about -30 dB; the 0.0001 floor limits the result to
        // -80 dB before the clamp when the peak is 0.
        final float normalized = peak / FULL_SCALE;
        final int db = Math.round((float) (20.0 * Math.log10(Math.max(normalized, 0.0001f))));
        return clamp(db, settings.getMinGainDb(), settings.getMaxGainDb());
    }

    /**
     * min is tested before max, so with min above max a value below min returns min and any other
     * returns max.
     */
    private static int clamp(final int value, final int min, final int max) {
        if (value < min) {
            return min;
        }

        if (value > max) {
            return max;
        }

        return value;
    }
}
