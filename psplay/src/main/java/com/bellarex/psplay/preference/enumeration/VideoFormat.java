package com.bellarex.psplay.preference.enumeration;

/**
 * Video stretching to screen
 */
public enum VideoFormat {
    /**
     * This setting doesn't stretch the video to fill the full screen.
     */
    KEEP_ASPECT_RATIO,

    /**
     * This setting stretches the video to fill the full screen.
     */
    STRETCHED,

    /**
     * This setting crops the video to remove any black bars
     */
    ZOOMED,

    /**
     * Fixed 16:10 display aspect.
     */
    ASPECT_16_10,

    /**
     * Fixed 18:9 (2:1) display aspect.
     */
    ASPECT_18_9,

    /**
     * Fixed 21:9 (7:3) display aspect.
     */
    ASPECT_21_9,

    /**
     * Fixed 4:3 display aspect.
     */
    ASPECT_4_3,

    /**
     * Ambient mode.
     */
    AMBIENT;

    /**
     * Null-safe, and true only for the four ASPECT_* constants, whose ratio is positive.
     */
    public static boolean isFixedDisplayAspectFormat(VideoFormat videoFormat) {
        return videoFormat != null && videoFormat.getFixedDisplayWidthOverHeight() > 0;
    }

    /** True for {@link #AMBIENT} mode. */
    public static boolean isAmbient(VideoFormat videoFormat) {
        return AMBIENT == videoFormat;
    }

    /** Cycle to the next mode. Null-safe; wraps around. */
    public static VideoFormat nextInUiCycle(VideoFormat videoFormat) {
        return nextInUiCycle(videoFormat, true);
    }

    /** Cycle to the next mode; {@code ambientSupported=false} skips {@link #AMBIENT}. */
    public static VideoFormat nextInUiCycle(VideoFormat videoFormat, boolean ambientSupported) {
        // Cycle order is declaration order, so reordering constants changes the UI cycle.
        final VideoFormat[] formats = VideoFormat.values();
        if (videoFormat == null) {
            // A null input restarts the cycle at KEEP_ASPECT_RATIO.
            return formats[0];
        } else {
            // The modulo wraps the last constant back to the first, for example AMBIENT at 7 plus
            // 1 gives index 0.
            final VideoFormat next = formats[(videoFormat.ordinal() + 1) % formats.length];
            // When AMBIENT is skipped, ASPECT_4_3 goes to AMBIENT and then wraps to
            // KEEP_ASPECT_RATIO.
            if (!ambientSupported && isAmbient(next))
                return formats[(next.ordinal() + 1) % formats.length];
            else
                return next;
        }
    }

    /**
     * Returns width over height, for example 21/9 ≈ 2.333, and 0 for formats without a fixed
     * aspect.
     */
    public double getFixedDisplayWidthOverHeight() {
        return switch (this) {
            case ASPECT_16_10 -> 16d / 10d;
            case ASPECT_18_9 -> 18d / 9d;
            case ASPECT_21_9 -> 21d / 9d;
            case ASPECT_4_3 -> 4d / 3d;
            case AMBIENT, KEEP_ASPECT_RATIO, STRETCHED, ZOOMED -> 0;
        };
    }
}
