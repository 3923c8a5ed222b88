package com.bellarex.psplay.system;

import com.bellarex.psplay.Main;
import com.bellarex.streamutils.windows.WindowsTimerResolution;

import org.tinylog.Logger;

import oshi.PlatformEnum;

/**
 * Keeps the Windows timer resolution raised for one stream so the gamepad poll
 * loop can run on time.
 * <p>
 * At most one request is held at a time: calling {@link #acquire()} again while
 * the resolution is raised does nothing, and {@link #release()} gives the single
 * request back.
 */
public final class HighResolutionTimerLock
{
    // The timer period asked for, in milliseconds.
    private static final int REQUESTED_PERIOD_IN_MS = 1;

    /**
     * Guarded by this object's monitor; true only between a successful raise and the matching
     * release.
     */
    private boolean held;

    public HighResolutionTimerLock() {}

    /**
     * Raises the timer resolution when it is not raised already. On anything but
     * Windows this does nothing.
     */
    public synchronized void acquire()
    {
        if(held || !PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM))
        {
            return;
        }

        // Every step of the raise is wrapped, the poll rate is a nice to have, losing it
        // must not fail the stream.
        try
        {
            int appliedPeriodInMs = WindowsTimerResolution.beginHighResolution(REQUESTED_PERIOD_IN_MS);

            // A period of zero or less means the raise failed and no handle is kept, so held stays
            // false and release stays a no-op.
            if(appliedPeriodInMs <= 0)
            {
                // There is nothing to give back, the handle was not kept.
                Logger.warn("[TIMER RESOLUTION]: The timer resolution could not be raised, the gamepad poll rate stays on the system default");
                return;
            }

            held = true;
            Logger.info("[TIMER RESOLUTION]: Raised to {} ms for this stream", appliedPeriodInMs);
        }
        catch (Throwable e)
        {
            Logger.warn("[TIMER RESOLUTION]: The timer resolution could not be raised, {}", e.toString());
        }
    }

    /**
     * Brings the timer back to the system default. A no-op when nothing is raised, so it can run from every path a stream can end on.
     */
    public synchronized void release()
    {
        if(!held)
        {
            return;
        }

        // Cleared before the end call, so a failing end is not retried and a later acquire can
        // raise again.
        held = false;

        try
        {
            WindowsTimerResolution.endHighResolution();
            Logger.info("[TIMER RESOLUTION]: Back on the system default");
        }
        catch (Throwable e)
        {
            Logger.warn("[TIMER RESOLUTION]: The timer resolution could not be given back, {}", e.toString());
        }
    }
}
