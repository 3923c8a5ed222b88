package com.bellarex.psplay.video.pacing;

/**
 * Learns at which phase of the refresh cycle the frame walk takes source frames.
 * Once the arrivals cluster close to the blank, a guard is engaged half a refresh
 * away from them; it disengages when they spread out or move away again.
 * <p>
 * Single threaded: {@link #onFrameTaken} and {@link #reset} are called from one
 * thread only.
 */
final class FrameArrivalGuard
{
    /**
     * Samples taken before the phase is judged.
     */
    static final int WARMUP_SAMPLES = 30;

    /**
     * Weight of a new sample in the smoothed phase and spread.
     */
    private static final double SMOOTHING = 0.05;

    /**
     * Largest spread, in refreshes, at which arrivals still count as clustered.
     */
    private static final double MAX_SPREAD_REFRESHES = 0.125;

    /**
     * Margin around the blank, in spreads, kept between 1 ms and a third of a
     * refresh. The guard engages when the phase is nearer to the blank than this.
     */
    private static final double MARGIN_DEVIATIONS = 3.75;
    private static final double MIN_MARGIN_NS = 1_000_000.0;

    /**
     * The guard disengages only once the phase is this many margins away from the
     * blank, so it does not flap at the edge.
     */
    private static final double RELEASE_FACTOR = 1.5;

    /**
     * Smoothed phase of the arrivals within the refresh interval.
     */
    private double phaseNs;

    /**
     * Smoothed absolute deviation of the arrivals from the phase.
     */
    private double deviationNs;

    private int samples;
    private boolean engaged;

    /**
     * The instant half a refresh away from the phase. Zero while disengaged.
     */
    private long guardNs;

    long guardNs()
    {
        return guardNs;
    }

    boolean isEngaged()
    {
        return engaged;
    }

    double phaseNs()
    {
        return phaseNs;
    }

    double deviationNs()
    {
        return deviationNs;
    }

    void reset()
    {
        phaseNs = 0.0;
        deviationNs = 0.0;
        samples = 0;
        engaged = false;
        guardNs = 0L;
    }

    /**
     * Feeds one taken frame: the time since its arrival and the refresh interval.
     * Samples outside zero to three refreshes are ignored.
     */
    void onFrameTaken(final long sinceArrivalNs, final long refreshInterval)
    {
        // For example, at a 16.67 ms refresh, samples beyond 50 ms since arrival are ignored.
        if (refreshInterval <= 0L || sinceArrivalNs < 0L || sinceArrivalNs > 3 * refreshInterval)
            return;

        final var refresh = (double) refreshInterval;
        // The phase is the arrival age modulo the refresh. At 16 ms refresh, an age of 35 ms gives
        // a phase of 3 ms.
        final var phase = (double) (sinceArrivalNs % refreshInterval);

        // The first sample sets the phase directly, so the smoothing does not start from zero.
        if (samples == 0)
        {
            phaseNs = phase;
            deviationNs = 0.0;
        }
        else
        {
            // The error is wrapped to plus or minus half a refresh. A phase of 15.5 ms against 0.5
            // ms at 16 ms refresh gives -1 ms, not +15 ms.
            final var error = wrap(phase - phaseNs, refresh);
            phaseNs = modulo(phaseNs + SMOOTHING * error, refresh);
            deviationNs += SMOOTHING * (Math.abs(error) - deviationNs);
        }

        // Warmup samples update the averages but never engage the guard.
        if (samples < WARMUP_SAMPLES)
        {
            samples++;
            return;
        }

        final var clustered = deviationNs <= MAX_SPREAD_REFRESHES * refresh;
        if (!clustered)
        {
            disengage();
            return;
        }

        // At 16 ms refresh and 0.5 ms spread, the margin is max(1, 1.875) = 1.875 ms, capped at
        // 5.33 ms.
        final var margin = Math.min(refresh / 3.0, Math.max(MIN_MARGIN_NS, MARGIN_DEVIATIONS * deviationNs));
        // Distance to the nearest blank edge; a phase of 15 ms at 16 ms refresh is 1 ms away.
        final var distance = Math.min(phaseNs, refresh - phaseNs);

        if (!engaged)
        {
            if (distance < margin)
            {
                engaged = true;
                guardNs = (long) modulo(phaseNs + refresh / 2.0, refresh);
            }
        }
        else if (distance >= RELEASE_FACTOR * margin)
        {
            disengage();
        }
        else
        {
            // A guard that would jump by more than half a refresh disengages
            // instead of following.
            final var wandered = (long) modulo(phaseNs + refresh / 2.0, refresh);
            // A jump over half a refresh is a wrap across the period edge, so the guard disengages
            // instead of following it.
            if (Math.abs(wandered - guardNs) > refreshInterval / 2)
                disengage();
            else
                guardNs = wandered;
        }
    }

    private void disengage()
    {
        engaged = false;
        guardNs = 0L;
    }

    private static double wrap(final double value, final double period)
    {
        final var modulo = modulo(value, period);
        // The result lies in [-period/2, period/2).
        return modulo >= period / 2.0 ? modulo - period : modulo;
    }

    private static double modulo(final double value, final double period)
    {
        final var modulo = value % period;
        // The Java % operator keeps the sign of the dividend, so a negative value is shifted up
        // into [0, period).
        return modulo < 0.0 ? modulo + period : modulo;
    }
}
