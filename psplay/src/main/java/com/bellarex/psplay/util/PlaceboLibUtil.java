/*
 * Sets up the placebo library once, on a virtual thread, and lets callers wait up to ten seconds
 * for the outcome. The latch is released whether setup succeeds or throws, while 'available' is
 * set only on success, so a caller sees false after a failure or a timeout.
 */
package com.bellarex.psplay.util;

import com.bellarex.placebo.PlaceboManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tinylog.Logger;

public final class PlaceboLibUtil {

    private static final int SETUP_TIMEOUT_IN_MS = 10000;
    private static final CountDownLatch SETUP_FINISHED = new CountDownLatch(1);
    private static final AtomicBoolean SETUP_STARTED = new AtomicBoolean(false);

    private static volatile boolean available;

    private PlaceboLibUtil() {
    }

    public static void setUpAsync() {
        if (!SETUP_STARTED.compareAndSet(false, true)) {
            return;
        }
        Thread.ofVirtual().name("placebo-init").start(() -> {
            try {
                PlaceboManager.setupWithTemporaryFolder();
                available = true;
            } catch (Throwable e) {
                Logger.error(e, "Exception initializing placebo lib");
            } finally {
                SETUP_FINISHED.countDown();
            }
        });
    }

    /**
     * If 'setUpAsync' was never called, the latch is never released, so this waits the full ten
     * seconds and returns false.
     */
    public static boolean awaitAvailable() {
        if (available) {
            return true;
        }
        try {
            if (!SETUP_FINISHED.await(SETUP_TIMEOUT_IN_MS, TimeUnit.MILLISECONDS)) {
                Logger.warn("Nothing came of unpacking the placebo lib within {} ms", SETUP_TIMEOUT_IN_MS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return available;
    }
}
