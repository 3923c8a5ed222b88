/*
 * Holds one process-wide window mode that, once set, replaces the configured fullscreen and
 * borderless flags; callers pass their configured value to the resolve methods and get it back
 * unchanged while nothing is set.
 */
package com.bellarex.psplay.launch;

import org.tinylog.Logger;

public final class StreamWindowModeOverride {
    private static volatile LaunchWindowMode override;

    private StreamWindowModeOverride() {
    }

    public static void set(LaunchWindowMode mode) {
        override = mode;
        if (mode != null) {
            Logger.info("[LAUNCHER]: This session streams in {}, as the launcher asked", mode);
        }
    }

    public static void clear() {
        override = null;
    }

    public static boolean resolveBorderlessFullscreen(boolean configured) {
        // Reading the volatile field once keeps the null check and the comparison on the same
        // value.
        LaunchWindowMode asked = override;
        return asked == null
                ? configured
                : LaunchWindowMode.BORDERLESS_FULLSCREEN.equals(asked);
    }

    public static boolean resolveFullScreen(boolean configured) {
        LaunchWindowMode asked = override;
        return asked == null
                ? configured
                : LaunchWindowMode.FULLSCREEN.equals(asked);
    }
}
