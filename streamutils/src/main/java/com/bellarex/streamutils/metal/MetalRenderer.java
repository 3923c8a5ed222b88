package com.bellarex.streamutils.metal;

/**
 * JNI bridge to the native Metal video renderer (macOS).
 */
public final class MetalRenderer {

    // Player picker pages.
    public static final int PLAYER_PICKER_PAGE_ACCOUNTS = 0;
    public static final int PLAYER_PICKER_PAGE_QR_CODE = 1;
    public static final int PLAYER_PICKER_PAGE_SIGNING_IN = 2;
    public static final int PLAYER_PICKER_PAGE_PASSCODE = 3;

    // Player picker events reported through onPlayerPickerEvent().
    public static final int PLAYER_PICKER_EVENT_FOCUS = 0;
    public static final int PLAYER_PICKER_EVENT_CHOOSE = 1;
    public static final int PLAYER_PICKER_EVENT_CANCEL = 2;
    public static final int PLAYER_PICKER_EVENT_BACK = 3;

    // Apple VSR modes + capability flags.
    public static final int APPLE_VSR_MODE_LOW_LATENCY  = 0;
    public static final int APPLE_VSR_MODE_HIGH_QUALITY = 1;
    public static final int APPLE_VSR_MODE_NOISE_FILTER = 2;

    /**
     * These are single-bit flags combined into the value returned by
     * queryAppleVideoSuperResolution(). Test them with a bitwise AND. For example, 0b11 means
     * COMPILED and OS_SUPPORTED.
     */
    public static final int APPLE_VSR_CAP_COMPILED        = 1 << 0;
    public static final int APPLE_VSR_CAP_OS_SUPPORTED    = 1 << 1;
    public static final int APPLE_VSR_CAP_LOW_LATENCY     = 1 << 2;
    public static final int APPLE_VSR_CAP_HIGH_QUALITY    = 1 << 3;
    public static final int APPLE_VSR_CAP_LOW_LATENCY_SDR = 1 << 4;
    public static final int APPLE_VSR_CAP_LOW_LATENCY_HDR = 1 << 5;
    public static final int APPLE_VSR_CAP_HIGH_QUALITY_SDR = 1 << 6;
    public static final int APPLE_VSR_CAP_HIGH_QUALITY_HDR = 1 << 7;
    public static final int APPLE_VSR_CAP_NOISE_FILTER    = 1 << 8;
    public static final int APPLE_VSR_CAP_NOISE_FILTER_SDR = 1 << 9;
    public static final int APPLE_VSR_CAP_NOISE_FILTER_HDR = 1 << 10;
    /** Maximum number of scale values per mode. */
    public static final int APPLE_VSR_MAX_SCALES = 8;

    /** The model status couldn't be reported (natives unavailable). */
    public static final int APPLE_VSR_MODEL_UNAVAILABLE = -1;
    /** The model for this configuration isn't on-device; call downloadAppleVideoSuperResolutionModel(). */
    public static final int APPLE_VSR_MODEL_DOWNLOAD_REQUIRED = 0;
    /** A model download is in flight. */
    public static final int APPLE_VSR_MODEL_DOWNLOADING = 1;
    /** The model is on-device. */
    public static final int APPLE_VSR_MODEL_READY = 2;

    /** No preparation running. */
    public static final int APPLE_VSR_PREPARE_IDLE = 0;
    /** A preparation is in flight. */
    public static final int APPLE_VSR_PREPARE_RUNNING = 1;
    /** The last preparation completed. */
    public static final int APPLE_VSR_PREPARE_READY = 2;
    /** The last preparation failed; see appleVideoSuperResolutionPrepareError(). */
    public static final int APPLE_VSR_PREPARE_FAILED = 3;

    /** VSR requested but not rendering yet. */
    public static final int APPLE_VSR_STATE_STARTING = 0;
    /** VSR actively processing frames. */
    public static final int APPLE_VSR_STATE_ACTIVE   = 1;
    /** VSR unavailable; showing the raw frame. */
    public static final int APPLE_VSR_STATE_FALLBACK = 2;
    /** VSR startup failed; showing the raw frame. */
    public static final int APPLE_VSR_STATE_FAILED   = 3;

    /**
     * Indices into the array filled by getAppleVideoSuperResolutionStats().
     */
    public static final int APPLE_VSR_STAT_STATE = 0;
    public static final int APPLE_VSR_STAT_MODE = 1;
    public static final int APPLE_VSR_STAT_SOURCE_WIDTH = 2;
    public static final int APPLE_VSR_STAT_SOURCE_HEIGHT = 3;
    public static final int APPLE_VSR_STAT_OUTPUT_WIDTH = 4;
    public static final int APPLE_VSR_STAT_OUTPUT_HEIGHT = 5;
    public static final int APPLE_VSR_STAT_SCALE = 6;
    public static final int APPLE_VSR_STAT_HDR = 7;
    public static final int APPLE_VSR_STAT_FRAMES_PROCESSED = 8;
    public static final int APPLE_VSR_STAT_FRAMES_BUSY = 9;
    public static final int APPLE_VSR_STAT_FRAMES_SKIPPED = 10;
    public static final int APPLE_VSR_STAT_ERRORS = 11;
    public static final int APPLE_VSR_STAT_GPU_P50_MS = 12;
    public static final int APPLE_VSR_STAT_GPU_P95_MS = 13;
    public static final int APPLE_VSR_STAT_SESSION_START_MS = 14;
    public static final int APPLE_VSR_STAT_FRAME_INTERVAL_MS = 15;
    public static final int APPLE_VSR_STAT_FRAME_GPU_P50_MS = 16;
    /**
     * This is the number of slots, one past the last index, not a stat. Size the stats array with
     * it.
     */
    public static final int APPLE_VSR_STAT_COUNT = 17;

    private long nativeHandle;
    private static boolean registeredCallbacks = false;

    // Latched after the first UnsatisfiedLinkError on any Apple VSR native, so later
    // calls degrade to "unsupported" instead of throwing again.
    private static volatile boolean appleVsrNativesMissing = false;

    /**
     * These are static queries that need no renderer handle. They are not wrapped, so a missing
     * symbol throws UnsatisfiedLinkError to the caller.
     */
    public static native boolean nativeIsMetalSupported();

    public static native boolean nativeIsMetalFXSupported();

    /**
     * Invoked once, from the first init() call.
     */
    private static native void nativeRegisterCallbacks();

    private native long nativeInit(long nsWindow, int videoWidth, int videoHeight,
                                   boolean useHdr, boolean useMetalFX, double upscaleMultiplier,
                                   int aspectMode, float targetAspect, float hdrPeak, boolean vsync);

    private native void nativeResize(long handle, int fbWidth, int fbHeight);

    private native void nativeSetAspectMode(long handle, int aspectMode, float targetAspect);

    private native void nativeSetAmbientMode(long handle, int ambientMode);

    private native void nativeSetLightBarColor(long handle, int lightBarArgb);

    private native void nativeRenderAvFrame(long handle, long pixelBufferPtr);

    private native boolean nativeSetFrameGeneration(long handle, boolean enabled);

    private native void nativeSetExternallyPaced(long handle, boolean paced);

    private native int nativeDecodeRealFrame(long handle, long pixelBufferPtr);

    private native boolean nativePresentLatestReal(long handle);

    private native boolean nativeRenderInterpolated(long handle, float phase);

    /** Queries Apple VSR support for a resolution. */
    private static native int nativeAppleVsrCapabilities(
            int outputWidth, int outputHeight,
            float[] lowLatencyScalesOut, float[] highQualityScalesOut);

    /** Returns one of APPLE_VSR_MODEL_*. */
    private static native int nativeAppleVsrModelStatus(
            int width, int height, int scale, float[] downloadFractionCompletedOut);

    private static native boolean nativeAppleVsrDownloadModel(
            int width, int height, int scale);

    /** The most recent model query/download error, or null. */
    private static native String nativeAppleVsrModelError();

    /** Starts model preparation. */
    private static native boolean nativeAppleVsrPrepare(
            int mode, int width, int height, float scale, boolean hdr);

    /** Returns one of APPLE_VSR_PREPARE_*. */
    private static native int nativeAppleVsrPrepareStatus(double[] startMsOut);

    /** The preparation's failure message, or null. */
    private static native String nativeAppleVsrPrepareError();

    private native boolean nativeSetAppleVideoSuperResolution(
            long handle, int mode, float scale, boolean splitView);

    /** Fills out (at least 4 ints) with the noise filter limits. */
    private static native boolean nativeAppleNoiseFilterLimits(int[] out);

    private native boolean nativeSetAppleNoiseFilter(long handle, boolean on, float strength, boolean splitView);

    private native int nativeGetAppleNoiseFilterStats(long handle, double[] out);

    private native void nativeSetAppleVideoSuperResolutionSplitX(long handle, float splitX);

    private native int nativeGetAppleVideoSuperResolutionStats(long handle, double[] out);

    private native void nativeDispose(long handle);

    private native void nativeSetOverlayConfig(long handle, boolean showMic,
                                               boolean showTouchpad, boolean showFullscreenButton,
                                               String centerMessageText);

    private native void nativeSetMicEnabled(long handle, boolean enabled);

    private native void nativeSetTouchpadOverlayVisible(long handle, boolean visible);

    private native void nativeSetFullscreenState(long handle, boolean fullscreen);

    private native void nativeSetAspectButton(long handle, boolean show, int modeIndex);

    private native void nativeSetPerfOverlay(long handle, boolean visible, boolean collapsed, String text);

    private native void nativeSetJoinHint(long handle, boolean visible, String text);

    private native void nativeSetPadOverlay(long handle, int seats, int connectedMask,
                                            String names, int joinedMask, boolean hold);

    private native void nativeSetVolumeButtons(long handle, boolean show);

    private native void nativeSetPlayerPicker(long handle, boolean show, int page, int focused, int accountCount,
                                              String title, String message, String hint,
                                              String accountNames, String monograms,
                                              String newAccountText, String cancelText, String backText,
                                              boolean showBackButton, int qrModuleCount, byte[] qrModules,
                                              int typedDigits);

    private native void nativeSetPlayerPickerAvatars(long handle, int edge, int mask, byte[] rgba);

    private static native void nativeShowDialog(long handle, int dialogId, int type,
                                                String title, String message, String checkboxText,
                                                String primaryButtonTitle, String secondaryButtonTitle);

    private static native void nativeDismissAllDialogs(long handle);

    private static native void nativeSetBottomBarVisible(long handle, boolean visible);

    private static native void nativeSetTouchpadWidthFraction(long handle, float widthFraction);

    private native boolean nativeRequestSaveCurrentFrame(long handle, String directoryPath, String fileName);

    private native void nativeSetCenterMessageVisible(long handle, boolean visible);

    private native void nativeSetOverlayUiVisibility(long handle, boolean showTouchpadOverlay,
                                                     boolean showBottomBar);

    // Callback interface for Overlay Events
    public interface OverlayListener {
        void onPsButtonPressed();
        void onPsButtonReleased();
        void onOptionsPressed();
        void onOptionsReleased();
        void onShareButtonPressed();
        void onShareButtonReleased();
        void onMicToggled(boolean enabled);
        void onCloseClicked();
        void onFullscreenClicked();
        void onAspectClicked();
        void onPerfOverlayClosed();
        void onPerfOverlayRestored();
        void onVolumeDownPressed();
        void onVolumeDownReleased();
        void onVolumeUpPressed();
        void onVolumeUpReleased();
        /**
         * The dialogId is the one passed to showDialog().
         */
        void onDialogResult(int dialogId, int buttonIndex, boolean checkboxChecked);
        /**
         * The event is one of PLAYER_PICKER_EVENT_*.
         */
        void onPlayerPickerEvent(int event, int tile);
    }

    // Static reference to the active listener
    private static OverlayListener listener = null;

    public void addOverlayListener(OverlayListener listener) {
        if (listener != null) {
            // The listener is static, so it is shared by every MetalRenderer. Adding a listener
            // replaces the previous one for all instances, and a null argument leaves the current
            // listener in place.
            MetalRenderer.listener = listener;
        }
    }

    public void removeOverlayListener(){
        // This clears the shared static listener, even if another instance installed it.
        listener = null;
    }

    public void init(long nsWindow, int videoWidth, int videoHeight,
                     boolean useHdr, boolean useMetalFX, double upscaleMultiplier,
                     int aspectMode, float targetAspect, float hdrPeak, boolean vsync) {
        // Callback registration is process-wide and runs only on the first init() call. Later
        // instances reuse it. The flag is set before the native call, so a failing registration is
        // never retried.
        if (!registeredCallbacks) {
            registeredCallbacks = true;
            nativeRegisterCallbacks();
        }
        nativeHandle = nativeInit(nsWindow, videoWidth, videoHeight, useHdr, useMetalFX,
                                  upscaleMultiplier, aspectMode, targetAspect, hdrPeak, vsync);
        // A zero handle means native setup failed. Every other instance method treats 0 as "no
        // renderer" and does nothing.
        if (nativeHandle == 0) {
            throw new IllegalStateException("Failed to init Metal renderer");
        }
    }

    public void resize(int fbWidth, int fbHeight) {
        // Ignored before init() or after dispose(). The size is not stored for a later renderer.
        if (nativeHandle != 0) nativeResize(nativeHandle, fbWidth, fbHeight);
    }

    public void setAspectMode(int aspectMode, float targetAspect) {
        // Ignored without a renderer. The init() arguments then remain the only aspect settings.
        if (nativeHandle != 0) nativeSetAspectMode(nativeHandle, aspectMode, targetAspect);
    }

    /** Sets the ambient mode; ignored without a renderer. */
    public void setAmbientMode(int ambientMode) {
        if (nativeHandle != 0) nativeSetAmbientMode(nativeHandle, ambientMode);
    }

    /** Sets the light bar colour from an ARGB value; ignored without a renderer. */
    public void setLightBarColor(int lightBarArgb) {
        if (nativeHandle != 0) nativeSetLightBarColor(nativeHandle, lightBarArgb);
    }

    /**
     * Renders a decoded frame.
     *
     * @param pixelBufferPtr CVPixelBufferRef as a raw pointer; 0 is ignored
     */
    public void renderAvFrame(long pixelBufferPtr) {
        // Both a zero renderer handle and a zero CVPixelBufferRef pointer skip rendering silently.
        if (nativeHandle != 0 && pixelBufferPtr != 0) {
            nativeRenderAvFrame(nativeHandle, pixelBufferPtr);
        }
    }

    /**
     * Enables or disables frame generation.
     *
     * @return false without a renderer or when the native side declined the request.
     */
    public boolean setFrameGeneration(boolean enabled) {
        // Without a renderer this returns false, which looks the same as a refused request.
        if (nativeHandle == 0) return false;
        return nativeSetFrameGeneration(nativeHandle, enabled);
    }

    /**
     * Selects whether an external driver owns the frame cadence.
     *
     * @param paced true when an external thread paces the frames
     */
    public void setExternallyPaced(boolean paced) {
        // Without a renderer the call is dropped and no state is remembered for a later init().
        if (nativeHandle == 0) return;
        nativeSetExternallyPaced(nativeHandle, paced);
    }

    /**
     * Decodes one real frame for frame generation without presenting it.
     *
     * @param pixelBufferPtr CVPixelBufferRef as a raw pointer
     * @return the native result, or -1 without a renderer or frame.
     */
    public int decodeRealFrame(long pixelBufferPtr) {
        // -1 covers both a missing renderer and a zero frame pointer. Callers cannot tell these
        // cases apart from a native result of -1.
        if (nativeHandle == 0 || pixelBufferPtr == 0) return -1;
        return nativeDecodeRealFrame(nativeHandle, pixelBufferPtr);
    }

    /**
     * Presents the newest stored real frame.
     *
     * @return false without a renderer or when nothing was presented.
     */
    public boolean presentLatestReal() {
        // Returns false when there is no renderer.
        if (nativeHandle == 0) return false;
        return nativePresentLatestReal(nativeHandle);
    }

    /**
     * Presents an interpolated frame at {@code phase}. Returns false without a
     * renderer or when nothing was presented.
     */
    public boolean renderInterpolated(float phase) {
        // Returns false when there is no renderer.
        if (nativeHandle == 0) return false;
        return nativeRenderInterpolated(nativeHandle, phase);
    }

    /**
     * Fills the per-mode scale arrays with the Apple VSR scales available at the
     * given resolution.
     *
     * @return bitmask of APPLE_VSR_CAP_* flags, 0 when the natives are missing
     */
    public static int queryAppleVideoSuperResolution(int width, int height,
                                                     float[] lowLatencyScales,
                                                     float[] highQualityScales) {
        // Returns 0, meaning no capability bits, when the natives are missing. In that case the
        // scale arrays are not touched.
        if (appleVsrNativesMissing) return 0;
        try {
            return nativeAppleVsrCapabilities(width, height,
                    lowLatencyScales, highQualityScales);
        } catch (UnsatisfiedLinkError e) {
            // The first UnsatisfiedLinkError on any Apple VSR native latches the flag for the
            // whole process. From then on, every VSR entry point returns its fallback without
            // calling native code. The flag is shared with the instance methods below, so one
            // missing symbol disables VSR everywhere.
            appleVsrNativesMissing = true;
            return 0;
        }
    }

    /**
     * The on-device model state for a configuration (one of APPLE_VSR_MODEL_*).
     *
     * @param fractionOut out: download fraction.
     */
    public static int appleVideoSuperResolutionModelStatus(
            int width, int height, int scale, float[] fractionOut) {
        // The fallback is -1, which sits outside the 0..2 range the native side returns. That lets
        // callers tell "unknown" apart from DOWNLOAD_REQUIRED.
        if (appleVsrNativesMissing) return APPLE_VSR_MODEL_UNAVAILABLE;
        try {
            return nativeAppleVsrModelStatus(width, height, scale, fractionOut);
        } catch (UnsatisfiedLinkError e) {
            appleVsrNativesMissing = true;
            return APPLE_VSR_MODEL_UNAVAILABLE;
        }
    }

    /**
     * Requests a download of the configuration's on-device model.
     *
     * @return the native result, false when the natives are missing.
     */
    public static boolean downloadAppleVideoSuperResolutionModel(
            int width, int height, int scale) {
        // A false result does not say whether the natives are missing or the download was refused.
        // Use appleVideoSuperResolutionModelError() for details.
        if (appleVsrNativesMissing) return false;
        try {
            return nativeAppleVsrDownloadModel(width, height, scale);
        } catch (UnsatisfiedLinkError e) {
            appleVsrNativesMissing = true;
            return false;
        }
    }

    /**
     * The most recent model query/download error, or null.
     */
    public static String appleVideoSuperResolutionModelError() {
        // A null result also appears when the natives are missing, not only when there is no
        // error.
        if (appleVsrNativesMissing) return null;
        try {
            return nativeAppleVsrModelError();
        } catch (UnsatisfiedLinkError e) {
            appleVsrNativesMissing = true;
            return null;
        }
    }

    /**
     * Starts background preparation of the model; progress is polled via
     * appleVideoSuperResolutionPrepareStatus().
     *
     * @return true if a preparation was started; false otherwise or when the
     *         natives are missing.
     */
    public static boolean prepareAppleVideoSuperResolution(
            int mode, int width, int height, float scale, boolean hdr) {
        // Fails fast with false once the VSR natives are latched missing.
        if (appleVsrNativesMissing) return false;
        try {
            return nativeAppleVsrPrepare(mode, width, height, scale, hdr);
        } catch (UnsatisfiedLinkError e) {
            appleVsrNativesMissing = true;
            return false;
        }
    }

    /**
     * Polls the preparation state.
     *
     * @param startMsOut out: the preparation's start time.
     * @return one of APPLE_VSR_PREPARE_*.
     */
    public static int appleVideoSuperResolutionPrepareStatus(double[] startMsOut) {
        // With the natives missing, the fallback is IDLE rather than FAILED, so a caller polling
        // here sees no preparation and gets no error message.
        if (appleVsrNativesMissing) return APPLE_VSR_PREPARE_IDLE;
        try {
            return nativeAppleVsrPrepareStatus(startMsOut);
        } catch (UnsatisfiedLinkError e) {
            appleVsrNativesMissing = true;
            return APPLE_VSR_PREPARE_IDLE;
        }
    }

    /** The preparation's failure message, or null. */
    public static String appleVideoSuperResolutionPrepareError() {
        // Returns null when the natives are missing, the same as "no error".
        if (appleVsrNativesMissing) return null;
        try {
            return nativeAppleVsrPrepareError();
        } catch (UnsatisfiedLinkError e) {
            appleVsrNativesMissing = true;
            return null;
        }
    }

    /**
     * @param mode      one of APPLE_VSR_MODE_*.
     * @param scale     the upscale factor.
     * @param splitView show the processed and raw frame side by side.
     * @return          false if VSR is unsupported or the natives are unavailable.
     */
    public boolean setAppleVideoSuperResolution(int mode, float scale, boolean splitView) {
        // Returns false without a renderer or once the VSR natives have been latched missing.
        // After that, it never retries.
        if (nativeHandle == 0 || appleVsrNativesMissing) return false;
        try {
            return nativeSetAppleVideoSuperResolution(nativeHandle, mode, scale, splitView);
        } catch (UnsatisfiedLinkError e) {
            appleVsrNativesMissing = true;
            return false;
        }
    }

    /**
     * Sets the split-view seam position.
     */
    public void setAppleVideoSuperResolutionSplitX(float splitX) {
        // Without a renderer or with the natives missing, this does nothing. The first link error
        // latches the VSR flag.
        if (nativeHandle == 0 || appleVsrNativesMissing) return;
        try {
            nativeSetAppleVideoSuperResolutionSplitX(nativeHandle, splitX);
        } catch (UnsatisfiedLinkError e) {
            appleVsrNativesMissing = true;
        }
    }

    /**
     * Fills out with the VSR metrics, indexed by the APPLE_VSR_STAT_* constants.
     *
     * @return the native result, 0 when unavailable.
     */
    public int getAppleVideoSuperResolutionStats(double[] out) {
        // A null array returns 0 before any native call. The array should hold at least
        // APPLE_VSR_STAT_COUNT (17) doubles so that each APPLE_VSR_STAT_* index can be read.
        if (nativeHandle == 0 || appleVsrNativesMissing || out == null) return 0;
        try {
            return nativeGetAppleVideoSuperResolutionStats(nativeHandle, out);
        } catch (UnsatisfiedLinkError e) {
            appleVsrNativesMissing = true;
            return 0;
        }
    }

    // Latched after the first UnsatisfiedLinkError on any noise filter native.
    private static volatile boolean appleNoiseFilterNativesMissing = false;

    /**
     * Fills out with the noise filter limits.
     *
     * @param out at least 4 ints.
     * @return false when out is null or too short, or the natives are missing.
     */
    public static boolean queryAppleNoiseFilterLimits(int[] out) {
        // The length check enforces the at-least-4 contract before native code writes into the
        // array. A null or short array returns false without latching the missing flag.
        if (appleNoiseFilterNativesMissing || out == null || out.length < 4) return false;
        try {
            return nativeAppleNoiseFilterLimits(out);
        } catch (UnsatisfiedLinkError e) {
            appleNoiseFilterNativesMissing = true;
            return false;
        }
    }

    /**
     * Turns the noise filter on or off at {@code strength}.
     * @return false without a renderer, when the natives are missing, or when the
     *         native side declined.
     */
    public boolean setAppleNoiseFilter(boolean on, float strength, boolean splitView) {
        // Without a renderer or once the noise filter natives are latched missing, this returns
        // false without calling native code.
        if (nativeHandle == 0 || appleNoiseFilterNativesMissing) return false;
        try {
            return nativeSetAppleNoiseFilter(nativeHandle, on, strength, splitView);
        } catch (UnsatisfiedLinkError e) {
            appleNoiseFilterNativesMissing = true;
            return false;
        }
    }

    /**
     * Fills out with the noise filter metrics.
     * @return the native result, 0 when unavailable.
     */
    public int getAppleNoiseFilterStats(double[] out) {
        // A null array returns 0 before any native call. A link error latches only the noise
        // filter flag.
        if (nativeHandle == 0 || appleNoiseFilterNativesMissing || out == null) return 0;
        try {
            return nativeGetAppleNoiseFilterStats(nativeHandle, out);
        } catch (UnsatisfiedLinkError e) {
            appleNoiseFilterNativesMissing = true;
            return 0;
        }
    }

    /** Releases the native renderer and clears the listener. */
    public void dispose() {
        if (nativeHandle != 0) {
            // The handle is zeroed right after release, so a second dispose() is a no-op. Later
            // calls to other methods also skip native code instead of passing a freed handle.
            nativeDispose(nativeHandle);
            nativeHandle = 0;
        }
        // The static listener is cleared even when this instance never set it or had no native
        // handle, so disposing any renderer stops callbacks for all of them.
        listener = null;
    }

    // ---- Overlay control methods ----

    public void setOverlayConfig(boolean showMic, boolean showTouchpad,
                                 boolean showFullscreenButton, String centerMessageText) {
        // Ignored without a renderer, like every overlay setter below. Calls made before init()
        // are lost, not queued.
        if (nativeHandle != 0) {
            nativeSetOverlayConfig(nativeHandle, showMic, showTouchpad,
                    showFullscreenButton, centerMessageText);
        }
    }

    public void setMicEnabled(boolean enabled) {
        if (nativeHandle != 0) nativeSetMicEnabled(nativeHandle, enabled);
    }

    public void setTouchpadOverlayVisible(boolean visible) {
        if (nativeHandle != 0) nativeSetTouchpadOverlayVisible(nativeHandle, visible);
    }

    public void setFullscreenState(boolean fullscreen) {
        if (nativeHandle != 0) nativeSetFullscreenState(nativeHandle, fullscreen);
    }

    public void setAspectButton(boolean show, int modeIndex) {
        if (nativeHandle != 0) nativeSetAspectButton(nativeHandle, show, modeIndex);
    }

    public void setPerfOverlay(boolean visible, boolean collapsed, String text) {
        // A null string is replaced with "", so native code always receives a non-null string.
        // setJoinHint and setPadOverlay do the same.
        if (nativeHandle != 0) nativeSetPerfOverlay(nativeHandle, visible, collapsed, text != null ? text : "");
    }

    public void setJoinHint(boolean visible, String text) {
        if (nativeHandle != 0) nativeSetJoinHint(nativeHandle, visible, text != null ? text : "");
    }

    public void setPadOverlay(int seats, int connectedMask, String names, int joinedMask, boolean hold) {
        if (nativeHandle != 0) nativeSetPadOverlay(nativeHandle, seats, connectedMask, names != null ? names : "", joinedMask, hold);
    }

    public void setVolumeButtons(boolean show) {
        if (nativeHandle != 0) nativeSetVolumeButtons(nativeHandle, show);
    }

    /**
     * Shows or updates the player picker; null strings are passed on as empty.
     */
    public void setPlayerPicker(boolean show, int page, int focused, int accountCount,
                                String title, String message, String hint,
                                String accountNames, String monograms,
                                String newAccountText, String cancelText, String backText,
                                boolean showBackButton, int qrModuleCount, byte[] qrModules,
                                int typedDigits) {
        if (nativeHandle != 0) {
            // Every string is mapped from null to "", but qrModules is passed through unchanged
            // and may be null.
            nativeSetPlayerPicker(nativeHandle, show, page, focused, accountCount,
                    title != null ? title : "", message != null ? message : "",
                    hint != null ? hint : "", accountNames != null ? accountNames : "",
                    monograms != null ? monograms : "", newAccountText != null ? newAccountText : "",
                    cancelText != null ? cancelText : "", backText != null ? backText : "",
                    showBackButton, qrModuleCount, qrModules, typedDigits);
        }
    }

    /**
     * Uploads account avatars as raw RGBA pixels.
     */
    public void setPlayerPickerAvatars(int edge, int mask, byte[] rgba) {
        // The rgba array is passed through unchanged; this code does not check its size against
        // edge or mask.
        if (nativeHandle != 0) nativeSetPlayerPickerAvatars(nativeHandle, edge, mask, rgba);
    }

    /**
     * Shows a native dialog. The result is delivered via onDialogResult().
     */
    public void showDialog(int dialogId, int type, String title, String message,
                           String checkboxText, String primaryButtonTitle, String secondaryButtonTitle) {
        if (nativeHandle != 0) {
            // Unlike the picker and overlay setters, these strings are passed through unchanged,
            // null included.
            nativeShowDialog(nativeHandle, dialogId, type, title, message,
                    checkboxText, primaryButtonTitle, secondaryButtonTitle);
        }
    }

    public void setBottomBarVisible(boolean visible) {
        // The native method is static but still takes this instance's handle.
        if (nativeHandle != 0) nativeSetBottomBarVisible(nativeHandle, visible);
    }

    public void setTouchpadWidthFraction(float widthFraction) {
        // Ignored without a renderer.
        if (nativeHandle != 0) nativeSetTouchpadWidthFraction(nativeHandle, widthFraction);
    }

    /**
     * Requests saving the current frame to the given file.
     * @return the native result; false without a renderer, with a null argument,
     *         or on any error.
     */
    public boolean requestSaveCurrentFrame(String directoryPath, String fileName) {
        // The handle check comes first, so null arguments are only checked while a renderer
        // exists. Both checks return false either way.
        if (nativeHandle == 0) return false;
        if (directoryPath == null || fileName == null) return false;
        try {
            return nativeRequestSaveCurrentFrame(nativeHandle, directoryPath, fileName);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public void setCenterMessageVisible(boolean visible) {
        if (nativeHandle != 0) nativeSetCenterMessageVisible(nativeHandle, visible);
    }

    public void setOverlayUiVisibility(boolean showTouchpadOverlay, boolean showBottomBar) {
        if (nativeHandle != 0) nativeSetOverlayUiVisibility(nativeHandle, showTouchpadOverlay, showBottomBar);
    }

    // ---- Callbacks to Java from the overlay ----

    public static void onPsButtonPressed() {
        // The listener is static and may be null; a null listener throws NullPointerException
        // here, which the catch swallows. Events that arrive with no listener set are dropped
        // silently, and nothing thrown by the listener reaches the native caller. Every callback
        // below follows the same pattern.
        try {
            listener.onPsButtonPressed();
        } catch (Throwable ignored) {}
    }

    public static void onPsButtonReleased() {
        try {
            listener.onPsButtonReleased();
        } catch (Throwable ignored) {}
    }

    public static void onOptionsButtonPressed() {
        try {
            listener.onOptionsPressed();
        } catch (Throwable ignored) {}
    }

    public static void onOptionsButtonReleased() {
        try {
            listener.onOptionsReleased();
        } catch (Throwable ignored) {}
    }

    public static void onShareButtonPressed() {
        try {
            listener.onShareButtonPressed();
        } catch (Throwable ignored) {}
    }

    public static void onShareButtonReleased() {
        try {
            listener.onShareButtonReleased();
        } catch (Throwable ignored) {}
    }

    public static void onMicToggled(boolean enabled) {
        try {
            listener.onMicToggled(enabled);
        } catch (Throwable ignored) {}
    }

    public static void onCloseClicked() {
        try {
            listener.onCloseClicked();
        } catch (Throwable ignored) {}
    }

    public static void onFullscreenButtonClicked() {
        try {
            listener.onFullscreenClicked();
        } catch (Throwable ignored) {}
    }

    public static void onAspectButtonClicked() {
        try {
            listener.onAspectClicked();
        } catch (Throwable ignored) {}
    }

    public static void onPerfOverlayClosed() {
        try {
            listener.onPerfOverlayClosed();
        } catch (Throwable ignored) {}
    }

    public static void onPerfOverlayRestored() {
        try {
            listener.onPerfOverlayRestored();
        } catch (Throwable ignored) {}
    }

    public static void onVolumeDownPressed() {
        try { listener.onVolumeDownPressed(); } catch (Throwable ignored) {}
    }

    public static void onVolumeDownReleased() {
        try { listener.onVolumeDownReleased(); } catch (Throwable ignored) {}
    }

    public static void onVolumeUpPressed() {
        try { listener.onVolumeUpPressed(); } catch (Throwable ignored) {}
    }

    public static void onVolumeUpReleased() {
        try { listener.onVolumeUpReleased(); } catch (Throwable ignored) {}
    }

    public static void onDialogResult(int dialogId, int buttonIndex, boolean checkboxChecked) {
        try { listener.onDialogResult(dialogId, buttonIndex, checkboxChecked); } catch (Throwable ignored) {}
    }

    public static void onPlayerPickerEvent(int event, int tile) {
        try { listener.onPlayerPickerEvent(event, tile); } catch (Throwable ignored) {}
    }
}
