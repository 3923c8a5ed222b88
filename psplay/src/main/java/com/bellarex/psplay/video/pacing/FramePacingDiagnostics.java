package com.bellarex.psplay.video.pacing;

import com.bellarex.psplay.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Locale;

/**
 * Opt-in frame pacing diagnostics.
 *
 * <p>Off by default: {@link #beginSession()} reads the verbose logging preference
 * once per stream and {@link #createIfEnabled} hands out null otherwise. Enabled,
 * every reporting window writes a line per meter with the event rate, the spacing
 * of consecutive events, how many landed irregularly and a cadence histogram, plus
 * whatever span the caller reports with {@link #markSpan}.
 *
 * <p>Single-threaded contract: every meter lives on one thread.
 */
public final class FramePacingDiagnostics
{
    /**
     * Static and volatile, so one session's flag is seen by meters on any thread. It changes only
     * in beginSession.
     */
    private static volatile boolean enabled = false;

    /**
     * Reads the verbose logging preference for this stream and returns whether the
     * diagnostics are on.
     */
    public static boolean beginSession()
    {
        enabled = verboseLoggingOn();
        return enabled;
    }

    private static boolean verboseLoggingOn()
    {
        try
        {
            return PreferenceManager.getInstance()
                    .getRemotePreferenceModel().isVerboseLoggingEnabled();
        }
        catch (final RuntimeException e)
        {
            // An unreadable preference leaves the diagnostics off instead of failing the stream.
            return false;
        }
    }

    private static final long REPORT_INTERVAL_NS = 1_000_000_000L;

    /**
     * Consecutive gap classes from 0 through CADENCE_BUCKETS - 1; the last one
     * catches every longer gap.
     */
    private static final int CADENCE_BUCKETS = 7;

    /**
     * A gap deviating from the refresh grid by more than a quarter interval is
     * called irregular.
     */
    private static final double IRREGULAR_TOLERANCE = 0.25;

    private static final double NS_PER_MS = 1_000_000.0;

    private final String label;
    private final String spanLabel;

    private final int[] cadence = new int[CADENCE_BUCKETS];
    private long windowStartNs = 0;
    private long previousEventNs = 0;
    private int events = 0;
    private long gapSumNs = 0;
    /**
     * The min fields start at their extremes so that the first sample replaces them.
     */
    private long gapMinNs = Long.MAX_VALUE;
    private long gapMaxNs = 0;
    private int irregularGaps = 0;

    private int spanSamples = 0;
    private long spanSumNs = 0;
    private long spanMinNs = Long.MAX_VALUE;
    private long spanMaxNs = Long.MIN_VALUE;

    /**
     * @param label     name of the meter
     * @param spanLabel name of the span fed via {@link #markSpan}
     *                  (null when no span is ever fed)
     */
    public FramePacingDiagnostics(final String label, final String spanLabel)
    {
        this.label = label;
        this.spanLabel = spanLabel;
    }

    /**
     * Hands out a meter if verbose logging is on, null otherwise. beginSession
     * has to have run first.
     */
    public static FramePacingDiagnostics createIfEnabled(final String label, final String spanLabel)
    {
        return enabled ? new FramePacingDiagnostics(label, spanLabel) : null;
    }

    /**
     * Whether the diagnostics are on for the current stream.
     */
    static boolean isEnabled()
    {
        return enabled;
    }

    public static String fileLocation()
    {
        return PacingDiagnosticsWriter.location();
    }

    public static void writeSessionHeader(final String description)
    {
        PacingDiagnosticsWriter.write("");
        PacingDiagnosticsWriter.write("==== " + description + " ====");
    }

    /**
     * Closes the pacing diagnostics file; does nothing unless the diagnostics are
     * on.
     */
    public static void closeFile()
    {
        if (!enabled)
            return;

        PacingDiagnosticsWriter.close();
    }

    /**
     * Call once per event.
     *
     * @param nowNs         the event timestamp in nanoseconds
     * @param displayFps    display refresh rate, used both as this meter's cadence grid and
     *                      as the reference for {@link #irregularGaps}
     */
    public void mark(final long nowNs, final int displayFps)
    {
        // A fps of zero or less is clamped to 1, giving a one-second grid. At 60 fps, the interval
        // is 16666666 ns.
        final long intervalNs = 1_000_000_000L / Math.max(1, displayFps);

        // The first mark only sets the start times, so no gap is counted from zero.
        if (windowStartNs == 0)
        {
            windowStartNs = nowNs;
            previousEventNs = nowNs;
            return;
        }

        final long gapNs = nowNs - previousEventNs;
        previousEventNs = nowNs;
        // Duplicate or backwards timestamps are not counted as gaps, but they still move
        // previousEventNs.
        if (gapNs > 0)
        {
            events++;
            gapSumNs += gapNs;
            gapMinNs = Math.min(gapMinNs, gapNs);
            gapMaxNs = Math.max(gapMaxNs, gapNs);

            // Rounds to the nearest whole interval. At 60 fps, a 25 ms gap gives (25 + 8.33) /
            // 16.67 = 2, so it lands in bucket 2.
            final long intervals = (gapNs + intervalNs / 2) / intervalNs;
            final int bucket = (int) Math.min(CADENCE_BUCKETS - 1, Math.max(0, intervals));
            cadence[bucket]++;

            // At 60 fps, any gap outside roughly 12.5 to 20.8 ms counts as irregular, even one
            // that lands cleanly on two intervals.
            if (Math.abs(gapNs - intervalNs) / (double) intervalNs > IRREGULAR_TOLERANCE)
                irregularGaps++;
        }

        // The report uses the current interval, so the grid it states is this mark's refresh rate.
        if (nowNs - windowStartNs >= REPORT_INTERVAL_NS)
            report(nowNs, intervalNs);
    }

    /**
     * Feeds one span sample, folded into the current reporting window.
     */
    public void markSpan(final long durationNs)
    {
        spanSamples++;
        spanSumNs += durationNs;
        spanMinNs = Math.min(spanMinNs, durationNs);
        spanMaxNs = Math.max(spanMaxNs, durationNs);
    }

    private void report(final long nowNs, final long intervalNs)
    {
        final double windowSeconds = ((double) (nowNs - windowStartNs)) / 1_000_000_000L;

        if (events > 0)
        {
            PacingDiagnosticsWriter.write(String.format(Locale.ROOT,
                    "%-12s %3d/s on a %s ms grid | gap avg %s min %s max %s ms | irregular %d/%d | %s",
                    label,
                    Math.round(events / Math.max(windowSeconds, 0.001d)),
                    ms(intervalNs),
                    ms(gapSumNs / events),
                    ms(gapMinNs),
                    ms(gapMaxNs),
                    irregularGaps, events,
                    cadenceHistogram()));
        }

        // Spans are written only for a named span label, but they are cleared every window either
        // way.
        if (spanSamples > 0 && spanLabel != null)
        {
            PacingDiagnosticsWriter.write(String.format(Locale.ROOT,
                    "%-12s %s avg %s min %s max %s ms over %d samples",
                    label, spanLabel, ms(spanSumNs / spanSamples), ms(spanMinNs), ms(spanMaxNs), spanSamples));
        }

        resetWindow(nowNs);
    }

    private String cadenceHistogram()
    {
        final StringBuilder builder = new StringBuilder("cadence");
        for (int i = 0; i < cadence.length; i++)
        {
            if (cadence[i] == 0)
                continue;

            builder.append(' ').append(i).append('x');
            // The last bucket is marked with a "+", since it also holds every longer gap.
            if (i == cadence.length - 1)
                builder.append('+');
            builder.append('=').append(cadence[i]);
        }
        return builder.toString();
    }

    private void resetWindow(final long nowNs)
    {
        windowStartNs = nowNs;
        events = 0;
        gapSumNs = 0;
        gapMinNs = Long.MAX_VALUE;
        gapMaxNs = 0;
        irregularGaps = 0;
        Arrays.fill(cadence, 0);
        spanSamples = 0;
        spanSumNs = 0;
        spanMinNs = Long.MAX_VALUE;
        spanMaxNs = Long.MIN_VALUE;
    }

    private static String ms(final long ns)
    {
        return String.format(Locale.ROOT, "%.2f", ns / NS_PER_MS);
    }
}
