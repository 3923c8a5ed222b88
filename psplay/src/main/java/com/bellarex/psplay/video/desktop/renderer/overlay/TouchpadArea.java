package com.bellarex.psplay.video.desktop.renderer.overlay;

import com.bellarex.psplay.preference.enumeration.TouchpadWidth;

/**
 * Shared touchpad area calculation for OverlayInputController.
 * Determines what portion of the window width is mapped to the touchpad (1920x943).
 */
public final class TouchpadArea {

    private final float widthFraction;

    public TouchpadArea(TouchpadWidth touchpadWidth) {
        // A null width falls back to the FULL fraction.
        this(touchpadWidth == null ? TouchpadWidth.FULL.getFraction() : touchpadWidth.getFraction());
    }

    public TouchpadArea(float widthFraction) {
        // Values outside (0, 1], including NaN, become 1, so the area is never empty.
        this.widthFraction = (widthFraction > 0f && widthFraction <= 1f) ? widthFraction : 1f;
    }

    public float getWidthFraction() {
        return widthFraction;
    }

    /**
     * Touchpad screen width in window pixels, centered horizontally.
     */
    public double width(int windowWidth) {
        return windowWidth * widthFraction;
    }

    /**
     * Left edge of the centered touchpad area in window pixels.
     */
    public double left(int windowWidth) {
        return (windowWidth - width(windowWidth)) / 2.0;
    }

    public boolean containsX(double x, int windowWidth) {
        double left = left(windowWidth);
        // Both edges are inclusive.
        return x >= left && x <= left + width(windowWidth);
    }

    /**
     * Maps a window X coordinate into the touchpad's virtual X [0..1920].
     */
    public double toTouchpadX(double x, int windowWidth) {
        double width = width(windowWidth);
        if (width <= 0) return 0;
        // Positions left of the area map to 0 and right of it to 1920; example: width fraction 0.5
        // in a 1000 px window gives left 250, so x 500 maps to 960.
        double clamped = Math.min(width, Math.max(0, x - left(windowWidth)));
        return (clamped / width) * 1920.0;
    }
}
