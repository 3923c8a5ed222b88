/*
 * Counts what the frame generation walk and render loop do and writes one summary line per side to
 * the pacing diagnostics file, roughly once per second. The factories hand out a counter object
 * only when the caller is eligible and pacing diagnostics are enabled, so a caller that gets null
 * simply skips counting. Each counter object opens its window on the first end call without
 * writing anything. Once a second or more has passed, it writes one line through
 * PacingDiagnosticsWriter and zeroes its counts. Render keeps three Span accumulators, one each
 * for decode, synthetic present and real present durations.
 */
package com.bellarex.psplay.video.pacing;

import java.util.Locale;

/**
 * Verbose counters for the frame generation walk, folded into the pacing file as a
 * {@code fg-walk} and {@code fg-render} family. It shares the pacing flag with the
 * pacing diagnostics.
 */
final class FrameGenerationDiagnostics
{
    private static final long REPORT_INTERVAL_NS = 1_000_000_000L;

    private FrameGenerationDiagnostics()
    {
    }

    /**
     * The walk side; null unless frames are generated and pacing diagnostics are on.
     */
    static Walk createWalkIfEnabled(final boolean eligible)
    {
        // The flag holds whatever the last FramePacingDiagnostics.beginSession read and starts out
        // false, so asking before any session begins yields null.
        return eligible && FramePacingDiagnostics.isEnabled() ? new Walk() : null;
    }

    static Render createRenderIfEnabled(final boolean eligible)
    {
        return eligible && FramePacingDiagnostics.isEnabled() ? new Render() : null;
    }

    private static String ms(final double ns)
    {
        // Converts nanoseconds to milliseconds with two decimals; for example, 16_666_667 ns
        // prints as "16.67". Locale.ROOT keeps a dot as the decimal separator on every system.
        return String.format(Locale.ROOT, "%.2f", ns / 1_000_000.0);
    }

    static final class Walk
    {
        private long windowStartNs;
        private int taken;
        private int deferred;
        private int late;
        private int early;
        private int passedOver;
        private int holds;

        private Walk()
        {
        }

        /**
         * Lateness is judged only when expectedVsyncs is positive. With 2 expected, 3 counts as
         * late, 1 as early, and 2 as neither.
         */
        void frameTaken(final int vsyncsSincePrevious, final int expectedVsyncs, final int framesPassedOver)
        {
            taken++;
            passedOver += framesPassedOver;

            if (expectedVsyncs > 0)
            {
                if (vsyncsSincePrevious > expectedVsyncs)
                    late++;
                else if (vsyncsSincePrevious < expectedVsyncs)
                    early++;
            }
        }

        void frameDeferred()
        {
            deferred++;
        }

        void held()
        {
            holds++;
        }

        /**
         * Reads the guard's state at the moment of writing, so the guard, phase and spread columns
         * are snapshots rather than window averages.
         */
        void endOfTick(final long nowNs, final FrameArrivalGuard guard)
        {
            if (windowStartNs == 0L)
            {
                windowStartNs = nowNs;
                return;
            }

            // A window closes on the first tick at or after one second, so the counts cover a
            // window of at least that length and are not scaled to a rate.
            if (nowNs - windowStartNs < REPORT_INTERVAL_NS)
                return;

            PacingDiagnosticsWriter.write(String.format(Locale.ROOT,
                    "%-12s taken %d | late %d | early %d | passed over %d | holds %d | deferred %d | guard %s, arrival %s ms before the blank, spread %s ms",
                    "fg-walk",
                    taken, late, early, passedOver, holds, deferred,
                    guard.isEngaged() ? ms(guard.guardNs()) + " ms" : "off",
                    ms(guard.phaseNs()),
                    ms(guard.deviationNs())));

            // Zeroing here makes each written line count only its own window.
            windowStartNs = nowNs;
            taken = 0;
            deferred = 0;
            late = 0;
            early = 0;
            passedOver = 0;
            holds = 0;
        }
    }

    /**
     * The render side: counts synthetic and real presents and fallbacks, and the
     * decode and present durations.
     */
    static final class Render
    {
        private long windowStartNs;
        private int synthetic;
        private int real;
        private int fallback;
        private final Span decode = new Span();
        private final Span syntheticPresent = new Span();
        private final Span realPresent = new Span();

        private Render()
        {
        }

        void decoded(final long durationNs)
        {
            decode.add(durationNs);
        }

        void syntheticPresented(final long durationNs)
        {
            synthetic++;
            syntheticPresent.add(durationNs);
        }

        /**
         * A real present flagged wasSynthetic is counted both in real and in fallback.
         */
        void realPresented(final long durationNs, final boolean wasSynthetic)
        {
            real++;
            if (wasSynthetic)
                fallback++;
            realPresent.add(durationNs);
        }

        /**
         * Follows the same windowing as Walk.endOfTick: the first call only starts the window.
         */
        void endOfIteration(final long nowNs)
        {
            if (windowStartNs == 0L)
            {
                windowStartNs = nowNs;
                return;
            }

            if (nowNs - windowStartNs < REPORT_INTERVAL_NS)
                return;

            PacingDiagnosticsWriter.write(String.format(Locale.ROOT,
                    "%-12s synthetic %d | real %d | fallback %d | decode %s | synthetic present %s | real present %s",
                    "fg-render",
                    synthetic, real, fallback,
                    decode.describe(), syntheticPresent.describe(), realPresent.describe()));

            windowStartNs = nowNs;
            synthetic = 0;
            real = 0;
            fallback = 0;
            decode.clear();
            syntheticPresent.clear();
            realPresent.clear();
        }
    }

    /**
     * Tracks count, sum and maximum of durations for one window; there is no minimum.
     */
    private static final class Span
    {
        private int samples;
        private long sumNs;
        private long maxNs;

        void add(final long durationNs)
        {
            samples++;
            sumNs += durationNs;
            maxNs = Math.max(maxNs, durationNs);
        }

        /**
         * An empty span prints "-" instead of dividing by zero. The average uses double division,
         * so 3 samples summing to 10_000_000 ns print as avg 3.33.
         */
        String describe()
        {
            if (samples == 0)
                return "-";
            return "avg " + ms((double) sumNs / samples) + " max " + ms(maxNs) + " ms";
        }

        void clear()
        {
            samples = 0;
            sumNs = 0L;
            maxNs = 0L;
        }
    }
}
