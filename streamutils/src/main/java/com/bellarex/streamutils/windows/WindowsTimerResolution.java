/*
 * Thin static wrappers over native timer calls: begin requests a period in milliseconds and
 * returns the native result, end releases it, and getAppliedPeriodMs reports the period native
 * code says is in effect.
 */
package com.bellarex.streamutils.windows;

public final class WindowsTimerResolution {
    private WindowsTimerResolution() {
    }

    public static int beginHighResolution(int requestedPeriodMs) {
        return nativeBeginHighResolution(requestedPeriodMs);
    }

    public static boolean endHighResolution() {
        return nativeEndHighResolution();
    }

    public static int getAppliedPeriodMs() {
        return nativeGetAppliedPeriodMs();
    }

    private static native int nativeBeginHighResolution(int requestedPeriodMs);

    private static native boolean nativeEndHighResolution();

    private static native int nativeGetAppliedPeriodMs();
}
