// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.util;

/**
 * Sleeps that keep the interrupt flag instead of throwing.
 */
public final class ThreadingUtil {
    private ThreadingUtil() {
    }

    /** Takes an int on purpose: a static wait(long) would clash with Object.wait(long). */
    public static void wait(int ms) {
        waitForMs(ms);
    }

    public static void waitForMs(long ms) {
        if (ms <= 0) {
            return;
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
