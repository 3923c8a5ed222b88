/*
 * Immutable set of thresholds read by HapticToneAnalyzer: the peak below which a channel counts as
 * silent, the frequency and gain ranges that results are clamped to, and the frequency used when
 * no crossing is found. The constructor checks nothing, so keeping each minimum at or below its
 * maximum is up to the caller.
 */
package com.bellarex.streamutils.hid.haptic;

/** Tunable thresholds for converting a haptic PCM packet into controller tones. */
public final class HapticAnalyzerSettings {
    /**
     * Compared with the absolute 16-bit peak of a channel; a peak of 400 works out to about -38
     * dB, which the default -30 dB floor raises to -30.
     */
    public static final int DEFAULT_SILENCE_PEAK = 400;
    public static final int DEFAULT_MIN_FREQUENCY_HZ = 60;
    public static final int DEFAULT_MAX_FREQUENCY_HZ = 400;
    public static final int DEFAULT_MIN_GAIN_DB = -30;
    public static final int DEFAULT_MAX_GAIN_DB = 0;
    /**
     * Returned unclamped, so it need not lie between the minimum and maximum frequency.
     */
    public static final int DEFAULT_FALLBACK_FREQUENCY_HZ = 180;

    public static final HapticAnalyzerSettings DEFAULT = new HapticAnalyzerSettings(
            DEFAULT_SILENCE_PEAK,
            DEFAULT_MIN_FREQUENCY_HZ,
            DEFAULT_MAX_FREQUENCY_HZ,
            DEFAULT_MIN_GAIN_DB,
            DEFAULT_MAX_GAIN_DB,
            DEFAULT_FALLBACK_FREQUENCY_HZ);

    private final int silencePeak;
    private final int minFrequencyHz;
    private final int maxFrequencyHz;
    private final int minGainDb;
    private final int maxGainDb;
    private final int fallbackFrequencyHz;

    public HapticAnalyzerSettings(
            int silencePeak,
            int minFrequencyHz,
            int maxFrequencyHz,
            int minGainDb,
            int maxGainDb,
            int fallbackFrequencyHz) {
        this.silencePeak = silencePeak;
        this.minFrequencyHz = minFrequencyHz;
        this.maxFrequencyHz = maxFrequencyHz;
        this.minGainDb = minGainDb;
        this.maxGainDb = maxGainDb;
        this.fallbackFrequencyHz = fallbackFrequencyHz;
    }

    public int getSilencePeak() {
        return silencePeak;
    }

    public int getMinFrequencyHz() {
        return minFrequencyHz;
    }

    public int getMaxFrequencyHz() {
        return maxFrequencyHz;
    }

    public int getMinGainDb() {
        return minGainDb;
    }

    public int getMaxGainDb() {
        return maxGainDb;
    }

    public int getFallbackFrequencyHz() {
        return fallbackFrequencyHz;
    }
}
