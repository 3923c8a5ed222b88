package com.bellarex.psplay.video.desktop.renderer;

import com.bellarex.placebo.ui.UiState;
import com.bellarex.psplay.preference.enumeration.VideoFormat;
import com.bellarex.psplay.video.desktop.window.RendererWindowEventListener;

import java.nio.file.Path;

import org.bytedeco.ffmpeg.avutil.AVFrame;

/**
 * Contract every graphics-API-specific renderer backend must fulfill.
 */
public interface NativeRendererBackend extends RendererWindowEventListener {
    /** Render a single {@link AVFrame}. Backend-specific format checks belong
     *  here. */
    void renderAVFrame(AVFrame avFrame);

    /** Stop the render loop and release all backend-owned resources. */
    void cleanup();

    /** Request that the current frame be saved to the given path. */
    boolean requestScreenshot(Path screenshotFilePath);

    /**
     * Hides whichever dialog the backend is currently showing.
     */
    void hideDialog();

    /**
     * Whether closing the stream should also put the console to sleep, as chosen in the backend's
     * own dialog.
     */
    boolean shouldPutConsoleToSleep();

    /**
     * Current state of the on-screen mic toggle.
     */
    boolean isMicEnabled();

    /**
     * Mirrors the mic state into the UI; this is display only and does not switch the mic itself.
     */
    void setMicButtonState(boolean active);

    /**
     * Replaces the format that renderAVFrame accepts frames in.
     */
    void setVideoFormat(VideoFormat videoFormat);
    /**
     * Text drawn in the performance overlay; it replaces the previous line.
     */
    void setPerfOverlayLine(String text);

    // ==================== GPU frame generation ====================
    // Defaulted so backends without frame generation need not implement them.

    /** The frame generation multiplier, or 0 when off. */
    default double getFrameGenerationMultiplier() { return 0; }

    /** The stream fps; 0 by default. */
    default int getStreamFps() { return 0; }

    /** Whether this backend tracks display changes; false by default. */
    default boolean tracksDisplayChanges() { return false; }

    /** Report the current join state to the renderer for the join hint:
     *  {@code canJoin} together with the {@code actionText} to show. */
    void setJoinHint(boolean canJoin, String actionText);

    /** Update the pad overlay: {@code seats} / {@code connectedMask}, the
     *  {@code joinedMask} and the per-seat {@code names}. */
    void setPadOverlay(int seats, int connectedMask, int joinedMask, String names);
    /**
     * Whether the hold control of the pad overlay is drawn as pressed.
     */
    void setPadOverlayHold(boolean holdPressed);

    /** Show a player picker with the given data. Returns true if shown,
     *  false if the backend doesn't support it. */
    boolean showPlayerPicker(PlayerPickerData data);

    /** Hide a previously-shown player picker. */
    void hidePlayerPicker();

    /** Supply avatar RGBA data for the player picker tiles. No-op by default. */
    default void showPlayerPickerAvatars(int edge, int mask, byte[] rgba) {}

    /** Second-touch down/moved/up; no-op by default. */
    default void onSecondTouchDown(double x, double y, int winW, int winH, float fbSX, float fbSY) {}
    /**
     * Coordinates use the same window-size and framebuffer-scale arguments as onSecondTouchDown.
     */
    default void onSecondTouchMoved(double x, double y, int winW, int winH, float fbSX, float fbSY) {}
    default void onSecondTouchUp(double x, double y, int winW, int winH, float fbSX, float fbSY) {}

    /** Set the light bar colour forwarded to the renderer. */
    void setLightBarColor(int packed24bit);

    /**
     * When true, the renderer uses its default locale instead of one passed in.
     */
    boolean useDefaultLocaleRendering();

    /**
     * Fills in the labels of the standard dialog before it is shown.
     */
    void showStandardDialogData(String hostname, String appName, String btnCancel, String btnDefault);
    /**
     * Fills in the labels of the terminate dialog, including its switch text.
     */
    void showTerminateDialogData(String title, String message, String switchText, String btnNo);
    /** Dialog navigation; unsupported and no-op by default. */
    default boolean supportsDialogNavigation() { return false; }
    /**
     * Only has an effect when supportsDialogNavigation returns true.
     */
    default void setDialogFocus(UiState.UiButton button) {}
    default void toggleDialogSwitch() {}

    /**
     * Shows or hides the overlay that says the current content cannot be streamed.
     */
    void showContentNotStreamable();
    void hideContentNotStreamable();

    /**
     * Called on the first show of the renderer window.
     */
    void firstShow();
}
