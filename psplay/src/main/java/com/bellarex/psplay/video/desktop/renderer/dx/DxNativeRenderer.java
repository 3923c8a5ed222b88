/*
 * Declares one Java type for the native DirectX onscreen renderers, so callers hold a single
 * reference whichever path is active. Its section markers set init apart as the lifecycle call,
 * with resize, monitor, aspect, upscale, frame-generation, presenting and UI-state pushes as
 * per-frame calls and frame saving under utility. The interface holds no state and enforces no
 * call order; any order the renderer needs, such as init before the per-frame calls, is up to each
 * implementation and is not checked here. Most calls pass plain values and strings, and only the
 * player-picker calls carry byte arrays.
 */
package com.bellarex.psplay.video.desktop.renderer.dx;

/**
 * Surface shared by the native DirectX onscreen renderers, giving callers a
 * single Java-side type regardless of which path is active.
 */
public interface DxNativeRenderer {

    // ---- lifecycle ----
    void init(long nativeWindowHandle,
              int width, int height,
              int refreshRateHz,
              int vsyncEnabled,
              int upscalingMode,
              float upscalingScreenPercentage,
              boolean deinterlaceEnabled,
              float mpvVideoGamma,
              boolean hdrEnabled,
              boolean captureOverlaysInOutputStream,
              boolean sourceIsOnTop,
              boolean clipCursorToWindowWhenFocused,
              boolean borderlessWindow,
              boolean lowLatency,
              float overlayOpacity,
              String mpvConf);

    // ---- per-frame ----
    void resize(int width, int height);

    /**
     * Makes the renderer re-pick its output monitor, e.g. when the host
     * window moves between displays.
     */
    void notifyMonitorChanged();

    /**
     * Takes both an integer mode and an explicit float ratio in one call, so a caller switching
     * mode passes a ratio as well, even when that mode may not use it.
     */
    void setAspectMode(int aspectMode, float aspectRatio);

    void setAmbientMode(int mode);

    void setTouchpadWidthFraction(float fraction);

    /**
     * The deband strength is a float here but an int in updateUiState, so the two calls carry it
     * in different forms and a caller must convert between them.
     */
    void setUpscaleOptions(boolean enabled, int method, float sharpness,
                           boolean frameGenerationOnly, float debandStrength);

    /**
     * Pushes the DualSense light-bar color into the renderer.
     */
    void setLightBarColor(int argb);

    /**
     * Unlike presentLatestReal and renderInterpolated, this returns nothing, so a caller gets no
     * success flag from it.
     */
    void renderUiOnly();

    /**
     * Engages or disengages frame interpolation.
     */
    boolean setFrameGeneration(boolean enabled);

    /**
     * Presents the newest real video frame.
     */
    boolean presentLatestReal();

    /**
     * Renders one interpolated frame for the fractional position
     * {@code alpha} between the frame before the latest and the latest
     * itself.
     */
    boolean renderInterpolated(float alpha);

    /**
     * Pushes the whole overlay state in one call. Each panel has a show flag paired with a
     * trueHidePrevious flag, so a caller changing one field must still pass every other current
     * value, or that panel is reset to whatever was passed. Adding a field means changing this
     * signature and every implementation together.
     */
    void updateUiState(boolean showUi,
                       boolean trueHidePreviousUi,
                       boolean showSessionClock,
                       boolean trueHidePreviousSessionClock,
                       boolean showStatisticsDetails,
                       boolean trueHidePreviousStatisticsDetails,
                       boolean showMotionLine,
                       boolean trueHidePreviousMotionLine,
                       boolean showStatsGraph,
                       boolean trueHidePreviousStatsGraph,
                       boolean showWifiStats,
                       boolean trueHidePreviousWifiStats,
                       boolean showRumbleGraph,
                       boolean trueHidePreviousRumbleGraph,
                       boolean graphTransparentBackground,
                       boolean clockPanelHidden,
                       boolean statisticsPanelHidden,
                       int statisticsRefreshMs,
                       String sessionClock,
                       String durationLabel,
                       boolean fpsCounter,
                       String controllerStatus,
                       String mouseSource,
                       String audioDevice,
                       boolean mouseAutoResume,
                       boolean mouseCapture,
                       boolean showSourceMenu,
                       boolean showRumbleContainer,
                       boolean showStatisticsContainer,
                       boolean showControllerStatus,
                       String streamCodec,
                       boolean showMouseSource,
                       boolean showAudioDevice,
                       boolean adaptiveCoverart,
                       boolean showOverlay,
                       boolean showStreamCodec,
                       String switchOverlay,
                       boolean showSwitchOverlay,
                       boolean frameGenerationActive,
                       boolean rtxVideoActive,
                       boolean hdrActive,
                       String statusMessage,
                       int debandStrength,
                       int latestFrameRtt,
                       String rtxVideoStatus,
                       int rtxVideoQuality,
                       boolean rtxVideoSplitView);

    /**
     * Like updateUiState, this replaces the full picker state on each call. Avatar pixels are not
     * part of it; they travel separately through updatePlayerPickerAvatars.
     */
    void updatePlayerPicker(boolean visible,
                            int filledMask,
                            int activePlayer,
                            int avatarSlot,
                            String typeLabel,
                            String pairingLabel,
                            String batteryLabel,
                            String pairingPrompt,
                            String pairingCode,
                            String connectionLabel,
                            String orderTooltip,
                            String bannerWarning,
                            boolean bannerError,
                            boolean touchEnabled,
                            boolean touchMouseMode,
                            int touchPadSize,
                            byte[] wireframe,
                            int wireframeLightBar);

    /**
     * Takes the avatar pixels as one byte array, with the same filledMask parameter that
     * updatePlayerPicker receives.
     */
    void updatePlayerPickerAvatars(int filledMask, int coverSlot, byte[] avatarRgba);

    // ---- utility ----
    boolean requestSaveCurrentFrame(String dictionaryPath, String fileName);

    void dispose();
}
