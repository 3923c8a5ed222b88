package com.bellarex.psplay.audio;

import com.bellarex.streamutils.audio.SystemVolumeControl;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.tinylog.Logger;

/**
 * Adjusts the volume of the default output device while a volume shortcut is held.
 * <p>
 * Each press changes the volume once right away and then keeps repeating on a single daemon
 * worker thread until the key is released or the repeat limit is reached.
 */
public final class StreamVolumeController {

    public enum Direction {

        DOWN,

        UP

    }

    /** Volume delta applied per step. */
    private static final float STEP = 0.05f;

    /** Delay before the first repeated step while the key stays down. */
    private static final long HOLD_DELAY_MS = 350L;

    /** Delay between repeated steps while the key stays down. */
    private static final long REPEAT_PERIOD_MS = 110L;

    /**
     * Not read by the shown code; the repeat limit comes from MAX_REPEATS.
     */
    private static final long MAX_HOLD_MS = 8_000L;

    /** Maximum number of repeated steps per press. */
    private static final int MAX_REPEATS = 69;

    private static final StreamVolumeController INSTANCE = new StreamVolumeController();

    private ScheduledExecutorService worker;
    private ScheduledFuture<?> repeat;
    /**
     * Written and read only on the worker thread, so the warning is logged at most once per
     * instance.
     */
    private boolean loggedUnavailable;

    private StreamVolumeController() {
    }

    public static StreamVolumeController getInstance() {
        return INSTANCE;
    }

    public void press(Direction direction) {
        if (direction == null) {
            return;
        }

        synchronized (this) {
            // A new press replaces any repeat still running from an earlier press, so two
            // directions never step at once.
            cancelRepeat();
            ScheduledExecutorService executor = workerLocked();
            AtomicInteger repeats = new AtomicInteger();
            try {
                // The first step runs right away; repeats start only after HOLD_DELAY_MS, so a
                // short tap changes the volume once.
                executor.execute(() -> step(direction));
                this.repeat = executor.scheduleWithFixedDelay(() -> {
                    // After MAX_REPEATS repeated steps the repeat cancels itself; with a 350 ms
                    // start and 110 ms spacing that is about 350 + 68 * 110 = 7830 ms of holding.
                    if (repeats.incrementAndGet() > MAX_REPEATS) {
                        release();
                        return;
                    }
                    step(direction);
                }, HOLD_DELAY_MS, REPEAT_PERIOD_MS, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException ignored) {
                // The worker no longer accepts tasks.
            }
        }
    }

    public void release() {
        synchronized (this) {
            cancelRepeat();
        }
    }

    /** Stops the repeat and shuts down the worker thread. */
    public void dispose() {
        ScheduledExecutorService executor;
        synchronized (this) {
            // The worker is taken out under the lock but shut down outside it; a later press
            // creates a fresh worker.
            cancelRepeat();
            executor = this.worker;
            this.worker = null;
        }
        if (executor != null) {
            executor.shutdown();
        }
    }

    /** Must be called while synchronized on this instance. */
    private ScheduledExecutorService workerLocked() {
        if (this.worker == null) {
            this.worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "PXPlay-Volume");
                // Daemon thread so a held key never keeps the JVM alive on exit.
                thread.setDaemon(true);
                return thread;
            });
        }
        return this.worker;
    }

    private void cancelRepeat() {
        if (this.repeat != null) {
            // Does not interrupt a step already running; it only stops further repeats.
            this.repeat.cancel(false);
            this.repeat = null;
        }
    }

    private void step(Direction direction) {
        try {
            float volume = SystemVolumeControl.adjustVolumeSafe(direction == Direction.UP ? STEP : -STEP);
            // A result of -1 is treated as "volume control unavailable" rather than as a volume
            // level.
            if (volume == -1f && !this.loggedUnavailable) {
                this.loggedUnavailable = true;
                Logger.warn("The volume of the default output device cannot be changed on this system");
            }
        } catch (Throwable throwable) {
            if (!this.loggedUnavailable) {
                this.loggedUnavailable = true;
                Logger.warn(throwable, "Changing the volume of the default output device failed");
            }
        }
    }
}
