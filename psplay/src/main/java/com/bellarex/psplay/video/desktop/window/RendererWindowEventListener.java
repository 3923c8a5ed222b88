package com.bellarex.psplay.video.desktop.window;

import com.bellarex.psplay.video.pacing.FramePacingInfo;

/**
 * Callbacks a renderer window sends to its owner, from creation through disposal. Sizes and
 * positions are in surface pixels unless a DPI factor is passed along with them.
 */
public interface RendererWindowEventListener
{
    /**
     * Called once when GL context is created.
     * This is also a good spot to use your VideoRenderer and VideoDecoderController.
     *
     * @param nativeWindowHandle  the native window handle of the GLFW window
     * @param surfaceWidth        the initial width of the GLFW window
     * @param surfaceHeight       the initial height of the GLFW window
     * @param displayPacingInfo   the display's pacing parameters
     */
    void onInit(long nativeWindowHandle, int surfaceWidth, int surfaceHeight, FramePacingInfo displayPacingInfo) throws IllegalStateException;

    /**
     * Called when the window is resized.
     *
     * @param newWidth  the new width of the GLFW window
     * @param newHeight the new height of the GLFW window
     */
    void onFrameBufferResize(int newWidth, int newHeight);

    /**
     * Called when the close button is pressed.
     */
    void onWindowClose();

    /**
     * Called when the left mouse button is pressed or released.
     *
     * @param x                   the x position of the mouse in surface coordinates
     * @param y                   the y position of the mouse in surface coordinates
     * @param surfaceWidth        the width of the surface
     * @param surfaceHeight       the height of the surface
     * @param dpiFactorX          the DPI scaling factor in x
     * @param dpiFactorY          the DPI scaling factor in y
     * @param button              the button event code
     */
    void onWindowMouseLeft(double x, double y, int surfaceWidth, int surfaceHeight, float dpiFactorX, float dpiFactorY, int button);
    /**
     * Called if the mouse moves while the left button is pressed.
     *
     * @param currentX            the current x position of the mouse
     * @param currentY            the current y position of the mouse
     * @param surfaceWidth        the width of the surface
     * @param surfaceHeight       the height of the surface
     * @param dpiFactorX          the DPI scaling factor in x
     * @param dpiFactorY          the DPI scaling factor in y
     */
    void onWindowMouseDrag(double currentX, double currentY, int surfaceWidth, int surfaceHeight, float dpiFactorX, float dpiFactorY);

    /**
     * Called when a second finger touches the surface.
     */
    default void onSecondTouchDown(double x, double y, final int surfaceWidth, final int surfaceHeight, final float dpiFactorX, final float dpiFactorY) {}

    /**
     * Called if the second finger moves while it touches the surface.
     */
    default void onSecondTouchMoved(double x, double y, final int surfaceWidth, final int surfaceHeight, final float dpiFactorX, final float dpiFactorY) {}

    /**
     * Called when the second finger lifts again.
     */
    default void onSecondTouchUp(double x, double y, final int surfaceWidth, final int surfaceHeight, final float dpiFactorX, final float dpiFactorY) {}

    /**
     * Called when the mouse moves.
     *
     * @param x                   the x position of the mouse
     * @param y                   the y position of the mouse
     * @param surfaceWidth        the width of the surface
     * @param surfaceHeight       the height of the surface
     * @param dpiFactorX          the DPI scaling factor in x
     * @param dpiFactorY          the DPI scaling factor in y
     */
    void onMouseMove(double x, double y, int surfaceWidth, int surfaceHeight, float dpiFactorX, float dpiFactorY);

    /**
     * Called when the GLFW window is destroyed.
     * This is called right before the GL context is destroyed.
     * This is a good spot to dispose your video renderer.
     */
    void onDispose();

    /**
     * Called when the fullscreen mode changes.
     */
    void onFullscreenChange(boolean fullscreen);

    /**
     * Called when the refresh rate of the window's display changes.
     */
    void onDisplayRefreshRateChange(int refreshRate);

    /**
     * Called when the window's display changes.
     */
    void onDisplayChange();

    /**
     * Called when the window moves to a different display.
     */
    default void onDisplayIdChange(final long displayId) {}
}
