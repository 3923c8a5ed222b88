package com.bellarex.psplay.preference.enumeration;

/**
 * Fractional width of the touchpad area, as a slice of the full pad.
 */
public enum TouchpadWidth {
    /**
     * Each fraction lies in (0, 1]; THIRD is about 0.333.
     */
    FULL(1f),
    HALF(0.5f),
    THIRD(1f / 3f),
    QUARTER(0.25f);

    private final float fraction;

    TouchpadWidth(final float fraction) {
        this.fraction = fraction;
    }

    /** The width as a fraction of the full pad, in (0, 1]. */
    public float getFraction() {
        return this.fraction;
    }
}
