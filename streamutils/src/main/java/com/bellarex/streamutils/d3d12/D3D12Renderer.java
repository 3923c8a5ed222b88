/*
 * Wraps one native Direct3D 12 renderer behind a handle and forwards Java calls to native methods:
 * init creates the handle, the render, decode, present, UI and setting calls use it, and dispose
 * releases it. A read-write lock guards the handle, so many threads may call through it at once
 * while init and dispose wait for them and then replace or clear it alone. Every instance method
 * checks for a zero handle and then does nothing or returns a fixed default, so calls before init
 * or after dispose reach no native code. Three static flags record when the neural,
 * super-resolution or rtxVideo natives failed to link, and from then on each method in that group
 * returns its fallback without trying the native again.
 */
package com.bellarex.streamutils.d3d12;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Final, with only the implicit constructor, so each instance starts with nativeHandle at 0 and
 * needs a successful init before any instance call reaches native code.
 */
public final class D3D12Renderer {
    /**
     * Mode codes 0 to 3; setNeuralMode forwards its int unchecked, so nothing on the Java side
     * limits a mode to these four values.
     */
    public static final int NEURAL_MODE_OFF = 0;
    public static final int NEURAL_MODE_DLSS5_EXPERIMENTAL = 1;
    public static final int NEURAL_MODE_DLSS_SUPER_RESOLUTION = 2;
    public static final int NEURAL_MODE_RTX_VIDEO = 3;

    /**
     * Single-bit flags, bits 0 through 8, meant to be ORed into one int. The three *Supported
     * helpers near the end each test a fixed subset of them against such an int.
     */
    public static final int DLSS_CAP_NVIDIA_GPU = 1 << 0;
    public static final int DLSS_CAP_TENSOR_CORES = 1 << 1;
    public static final int DLSS_CAP_BLACKWELL = 1 << 2;
    public static final int DLSS_CAP_SR_COMPILED = 1 << 3;
    public static final int DLSS_CAP_SR_RUNTIME = 1 << 4;
    public static final int DLSS_CAP_NR_COMPILED = 1 << 5;
    public static final int DLSS_CAP_NR_CONFIGURED = 1 << 6;
    public static final int DLSS_CAP_RTX_VIDEO_COMPILED = 1 << 7;
    public static final int DLSS_CAP_RTX_VIDEO_RUNTIME = 1 << 8;

    /**
     * setSuperResolutionControls forwards its preset and target ints without a range check, so
     * these names are the only limit on the values on this side; both sets count from 0.
     */
    public static final int SR_PRESET_AUTOMATIC = 0;
    public static final int SR_PRESET_LATEST = 1;
    public static final int SR_PRESET_PREVIOUS = 2;
    public static final int SR_TARGET_WINDOW = 0;
    public static final int SR_TARGET_STREAM = 1;
    public static final int SR_TARGET_AT_MOST_1440 = 2;
    public static final int SR_TARGET_AT_MOST_2160 = 3;

    /**
     * Quality runs 0 to 4, target and HDR policy 0 to 1. setRtxVideoControls forwards all three
     * ints unchecked, and the numbers overlap other sets here (RTX_VIDEO_TARGET_STREAM and
     * SR_TARGET_STREAM are both 1), so the right constant set must be used for each call.
     */
    public static final int RTX_VIDEO_QUALITY_AUTOMATIC = 0;
    public static final int RTX_VIDEO_QUALITY_LOW = 1;
    public static final int RTX_VIDEO_QUALITY_MEDIUM = 2;
    public static final int RTX_VIDEO_QUALITY_HIGH = 3;
    public static final int RTX_VIDEO_QUALITY_ULTRA = 4;
    public static final int RTX_VIDEO_TARGET_WINDOW = 0;
    public static final int RTX_VIDEO_TARGET_STREAM = 1;
    public static final int RTX_VIDEO_HDR_BYPASS = 0;
    public static final int RTX_VIDEO_HDR_AS_PQ = 1;

    /**
     * Codes 0 to 18. On the Java side only NEURAL_STATUS_DISABLED (no renderer) and
     * NEURAL_STATUS_NOT_COMPILED (natives missing) are produced directly; every other code comes
     * back from native calls. neuralStatusName gives each one a short label.
     */
    public static final int NEURAL_STATUS_DISABLED = 0;
    public static final int NEURAL_STATUS_PROBING = 1;
    public static final int NEURAL_STATUS_UNSUPPORTED_GPU = 2;
    public static final int NEURAL_STATUS_NOT_COMPILED = 3;
    public static final int NEURAL_STATUS_MOTION_UNAVAILABLE = 4;
    public static final int NEURAL_STATUS_RUNTIME_NOT_SUPPLIED = 5;
    public static final int NEURAL_STATUS_RUNTIME_REJECTED = 6;
    public static final int NEURAL_STATUS_RUNTIME_INCOMPATIBLE = 7;
    public static final int NEURAL_STATUS_INITIALIZING = 8;
    public static final int NEURAL_STATUS_FEATURE_CREATION_FAILED = 9;
    public static final int NEURAL_STATUS_ACTIVE = 10;
    public static final int NEURAL_STATUS_BYPASSED = 11;
    public static final int NEURAL_STATUS_REBUILDING = 12;
    public static final int NEURAL_STATUS_EVALUATION_FAILED = 13;
    public static final int NEURAL_STATUS_FAULTED = 14;
    public static final int NEURAL_STATUS_DEVICE_LOST = 15;
    public static final int NEURAL_STATUS_OVER_BUDGET = 16;
    public static final int NEURAL_STATUS_INIT_FAILED = 17;
    public static final int NEURAL_STATUS_SILENT_PASSTHROUGH = 18;

    /**
     * Single-bit flags that combine with OR into one int; for example FRAME_FLAG_KEY |
     * FRAME_FLAG_STREAM_START is 1 + 8 = 9, and FRAME_FLAG_HAS_SEQUENCE adds 16 for a total of 25.
     * setFrameInfo passes its flags int through unchanged.
     */
    public static final int FRAME_FLAG_KEY = 1 << 0;
    public static final int FRAME_FLAG_DAMAGED = 1 << 1;
    public static final int FRAME_FLAG_AFTER_RECOVERY = 1 << 2;
    public static final int FRAME_FLAG_STREAM_START = 1 << 3;
    public static final int FRAME_FLAG_HAS_SEQUENCE = 1 << 4;

    /**
     * Reason codes start at 2, and resetTemporalHistory forwards its reason as is, so values 0 and
     * 1 have no name in this class.
     */
    public static final int RESET_REASON_STREAM_EPOCH_CHANGE = 2;
    public static final int RESET_REASON_EXPLICIT_APP = 3;
    public static final int RESET_REASON_DECODER_RECOVERY = 4;
    /**
     * Option ids run 1 to 29 without gaps. setTemporalOption always sends the value as a double,
     * so on/off options travel as 1.0 or 0.0 and counts, pixels or nits as plain numbers.
     */
    public static final int TEMPORAL_OPTION_DEBUG_VIEW = 1;
    public static final int TEMPORAL_OPTION_SPLIT_X = 2;
    public static final int TEMPORAL_OPTION_ZERO_MOTION_TEST = 3;  // 1/0: force a zero motion field
    public static final int TEMPORAL_OPTION_ZERO_MARGIN = 4;       // flat history margin in output px, -1=auto
    public static final int TEMPORAL_OPTION_ROUND_TRIP_GATE = 5;   // 0=off,1=forward-backward agreement,2=cheap gradient proxy
    public static final int TEMPORAL_OPTION_COST_GATE = 6;         // 1/0: motion-cost content gate (sceneDelta proxy)
    public static final int TEMPORAL_OPTION_COST_LO = 7;           // sceneDelta low (px) - 0 accepts
    public static final int TEMPORAL_OPTION_COST_HI = 8;           // sceneDelta high (px) - 1 bypasses
    public static final int TEMPORAL_OPTION_SAMPLING = 9;          // 0=Reflect, 1=Clamp0 motion-field border policy
    public static final int TEMPORAL_OPTION_TEMPORAL_HINTS = 10;   // 1/0: current-motion prefetch hints on the output
    public static final int TEMPORAL_OPTION_NVOFA_PRESET = 11;     // 1..4: estimator quality preset
    public static final int TEMPORAL_OPTION_NVOFA_GRID = 12;       // 1/0: grid-mode (1SuperRes) fast path
    public static final int TEMPORAL_OPTION_NVOFA_BOTH_DIRECTIONS = 13; // 1/0: backward estimation for round-trip gate
    public static final int TEMPORAL_OPTION_SCENE_CUTS = 14;       // 1/0: gradient-correlation scene-cut detector
    public static final int TEMPORAL_OPTION_GAP_CONTINUE = 15;     // 1/0: max-frame-interval continuation
    public static final int TEMPORAL_OPTION_DAMAGE_POLICY = 16;    // 0=full-frame gate, 1=damage-rect dilation
    public static final int TEMPORAL_OPTION_GOVERNOR = 17;         // 1/0: latency governor
    public static final int TEMPORAL_OPTION_BUDGET_NON_FG = 18;    // GPU budget share, non-frame-gen
    public static final int TEMPORAL_OPTION_BUDGET_FG = 19;        // GPU budget share, frame-gen present
    public static final int TEMPORAL_OPTION_HDR_KNEE = 20;          // output the adapted tonemap knee: >=1 nits, -1 = Reinhard, 0 = keep previous
    public static final int TEMPORAL_OPTION_FADE_LO = 21;          // scene-cut fade ratio low bound
    public static final int TEMPORAL_OPTION_FADE_HI = 22;          // scene-cut fade ratio high bound / 0 = off
    public static final int TEMPORAL_OPTION_CONFIDENCE = 23;       // per-pixel detail-trust correction: 0 or the sharpness half-period in output px (~4)
    public static final int TEMPORAL_OPTION_FORCE_RESET = 24;      // clear all temporal state once, then normal operation resumes
    // Runtime A/B gate for the blend network; 0 = disarmed (pure rule blend).
    public static final int TEMPORAL_OPTION_GATE = 25;
    // Per-stream paper white (nits) for the HDR path.
    public static final int TEMPORAL_OPTION_PAPER_WHITE = 26;
    // Stream color encoding for SDR: 0=negotiated default, 1=Rec709, 2=Rec2020.
    public static final int TEMPORAL_OPTION_COLOR_ENCODING = 27;
    // 0 = linear scene HDR input, 1 = PQ-encoded HDR10/biplanar-10-bit input.
    public static final int TEMPORAL_OPTION_SR_HDR_INPUT = 28;
    // Route motion-compensated temporal output through DLSS SR instead of NIS's plain scale pass.
    public static final int TEMPORAL_OPTION_NEURAL_NIS = 29;
    // ---- temporal telemetry ----
    public static final int TEMPORAL_STAT_STATUS = 1;
    /**
     * Stat ids skip 7, 9, 22, 25, 29 to 31, 35, 36 and 38 to 49, so code walking the range 1 to 59
     * will meet ids that have no name here and should read entries through these constants rather
     * than by position.
     */
    public static final int TEMPORAL_STAT_FRAMES_EVALUATED = 2;
    public static final int TEMPORAL_STAT_FRAMES_BYPASSED = 3;
    public static final int TEMPORAL_STAT_CUTS_GATED = 4;
    public static final int TEMPORAL_STAT_STALE_REJECTED = 5;
    public static final int TEMPORAL_STAT_RESETS = 6;
    public static final int TEMPORAL_STAT_EVAL_FAILURES = 8;
    public static final int TEMPORAL_STAT_GOVERNOR_BYPASSES = 10;
    public static final int TEMPORAL_STAT_GOVERNOR_REASON = 11;
    /**
     * The _MS ids are timings in milliseconds at the 50th, 95th or 99th percentile; only the
     * neural timing has a P99 id, and resolve and compose have only a P50.
     */
    public static final int TEMPORAL_STAT_NEURAL_P50_MS = 12;
    public static final int TEMPORAL_STAT_NEURAL_P95_MS = 13;
    public static final int TEMPORAL_STAT_NEURAL_P99_MS = 14;
    public static final int TEMPORAL_STAT_EVAL_P50_MS = 15;
    public static final int TEMPORAL_STAT_EVAL_P95_MS = 16;
    public static final int TEMPORAL_STAT_OFA_P50_MS = 17;
    public static final int TEMPORAL_STAT_OFA_P95_MS = 18;
    public static final int TEMPORAL_STAT_RESOLVE_P50_MS = 19;
    public static final int TEMPORAL_STAT_COMPOSE_P50_MS = 20;
    public static final int TEMPORAL_STAT_BUDGET_MS = 21;
    public static final int TEMPORAL_STAT_SCENE_EPOCH = 23;
    // Mean |histY - previous warped history| in 8-bit luma over accepted history locations. This is not an exact agreement
    // of the rule/network blend; it is the currently exposed continuity metric and should be read as "higher = more motion
    // detail removed", never as a proof of temporal error by itself.
    public static final int TEMPORAL_STAT_SCENE_RESIDUAL = 24;
    public static final int TEMPORAL_STAT_SCENE_VALID_FRACTION = 26;
    public static final int TEMPORAL_STAT_MOTION_AVAILABLE = 27;
    public static final int TEMPORAL_STAT_ESTIMATOR_GRID = 28;
    /**
     * Three separate size pairs exist: WIDTH/HEIGHT at 32 and 33, OUTPUT_WIDTH/OUTPUT_HEIGHT at 55
     * and 56, and SR_FINAL_WIDTH/SR_FINAL_HEIGHT at 58 and 59, so reading the wrong pair mixes up
     * sizes from different stages.
     */
    public static final int TEMPORAL_STAT_WIDTH = 32;
    public static final int TEMPORAL_STAT_HEIGHT = 33;
    public static final int TEMPORAL_STAT_HDR = 34;
    public static final int TEMPORAL_STAT_RESETS_BY_REASON = 37;
    public static final int TEMPORAL_STAT_FEATURE_BUILDS = 50;
    public static final int TEMPORAL_STAT_SCENE_RAW_RESIDUAL = 51;
    public static final int TEMPORAL_STAT_SCENE_IN_FRAME_FRACTION = 52;
    public static final int TEMPORAL_STAT_NEURAL_VISIBLE_CHANGE = 53;
    public static final int TEMPORAL_STAT_NEURAL_MEAN_CHANGE = 54;
    public static final int TEMPORAL_STAT_OUTPUT_WIDTH = 55;
    public static final int TEMPORAL_STAT_OUTPUT_HEIGHT = 56;
    public static final int TEMPORAL_STAT_SR_QUALITY = 57;
    public static final int TEMPORAL_STAT_SR_FINAL_WIDTH = 58;
    public static final int TEMPORAL_STAT_SR_FINAL_HEIGHT = 59;
    /**
     * One more than the highest named id, 59, so a double[TEMPORAL_STAT_COUNT] has a slot for
     * every named id. getTemporalStats itself only rejects a null or empty array and does not
     * check the length against this count.
     */
    public static final int TEMPORAL_STAT_COUNT = 60;

    /**
     * Set to true when a native in the neural group throws UnsatisfiedLinkError and never cleared,
     * so for the rest of the process every neural-group method returns its fallback without
     * calling native code. Volatile so a flag set on one thread is seen by the others; two threads
     * that both call before it is set each catch their own error and each set it.
     */
    private static volatile boolean neuralNativesMissing = false;
    /**
     * Same rule for queryDlssCapabilities, configureSuperResolution and
     * setSuperResolutionControls.
     */
    private static volatile boolean superResolutionNativesMissing = false;
    /**
     * Same rule for configureRtxVideo and setRtxVideoControls; rtxVideoVulkanApi reads this flag
     * but returns 0 on a link error without setting it.
     */
    private static volatile boolean rtxVideoNativesMissing = false;

    /**
     * Read lock for every call that uses nativeHandle, write lock for init and dispose, which
     * change it. Readers don't exclude each other, so two render or setter calls can be in native
     * code at once; the lock only keeps the handle from being disposed or replaced while a call is
     * using it. A ReentrantReadWriteLock read holder cannot take the write lock, so no read-locked
     * method may call init or dispose, or the thread blocks on itself.
     */
    private final ReentrantReadWriteLock handleLock = new ReentrantReadWriteLock();

    /**
     * Zero means no renderer. Written only under the write lock and read only under one of the two
     * locks, which also makes each new value visible to other threads without volatile.
     */
    private long nativeHandle;

    /**
     * Public natives are called straight from outside with no handle, lock or link-error guard, so
     * a missing native here reaches the caller as UnsatisfiedLinkError;
     * nativeSupportsFfmpegD3D12Frames below follows the same rule.
     */
    public static native boolean nativeIsD3D12Supported();
    /**
     * Static natives take no handle and can run before init; their public wrappers guard only
     * against link errors, not against concurrent calls.
     */
    private static native int nativeQueryNeuralSupport();
    private static native void nativeConfigureNeural(String dlssD3D12Path, String dlssSha256, String ngxFeatureDirectory);
    private static native String nativeCheckNeuralRuntime(String ngxFeatureDirectory);
    private static native void nativeSetDebugLogFile(String path);
    /**
     * Instance natives get the handle as an explicit argument; every wrapper reads nativeHandle
     * under the read lock and passes it in, so none of these sees a handle that dispose has
     * already released.
     */
    private native boolean nativeSetNeuralMode(long handle, int mode);
    private native int nativeGetNeuralStatus(long handle);
    private native void nativeSetNeuralControls(long handle, int model, float intensity, float structure, float tone, float skin, int autoMask, int style);
    private native void nativeSetFrameInfo(long handle, long frameSequence, int flags);
    private native void nativeResetTemporalHistory(long handle, int reason);
    private native int nativeGetTemporalStats(long handle, double[] out);
    private native void nativeSetTemporalOption(long handle, int option, double value);
    private static native int nativeQueryDlssCapabilities();
    private static native void nativeConfigureSuperResolution(String ngxRuntimePath, String sha256, String applicationId, String ngxFeatureDirectory);
    private native void nativeSetSuperResolutionControls(long handle, int preset, int target, float sharpness);
    private static native void nativeConfigureRtxVideo(String superResolutionDllPath, String runtimePath, String sha256, String ngxFeatureDirectory);
    private native void nativeSetRtxVideoControls(long handle, int quality, int target, int hdrPolicy);
    private static native long nativeRtxVideoVulkanApi();
    public static native boolean nativeSupportsFfmpegD3D12Frames(int codec);

    /**
     * init treats a returned 0 as failure, the same as an exception.
     */
    private native long nativeInit(
            long hwnd,
            int fbWidth,
            int fbHeight,
            int videoWidth,
            int videoHeight,
            int aspectMode,
            float targetAspect,
            boolean useHdr,
            float hdrPeakNits,
            boolean vsyncEnabled,
            boolean externallyPaced,
            boolean forceBlockingPresent,
            boolean forceNoTearing,
            boolean videoUpscaleEnabled,
            boolean videoRcasEnabled,
            float videoRcasSharpness,
            String localeTag);
    private native void nativeResize(long handle, int fbWidth, int fbHeight);
    private native void nativeNotifyMonitorChanged(long handle);
    private native void nativeSetAspectMode(long handle, int aspectMode, float targetAspect);
    private native void nativeSetAmbientMode(long handle, int ambientMode);
    private native void nativeSetTouchpadWidthFraction(long handle, float widthFraction);
    private native void nativeSetUpscaleOptions(long handle, boolean upscalingEnabled, int mode, float sharpness, boolean rcasEnabled, float rcasSharpness);
    /**
     * subresource is filled from the arraySlice parameter of renderD3D12Texture; the decode
     * variant below takes it the same way.
     */
    private native void nativeRenderD3D12Texture(long handle, long texturePtr, int subresource, long fenceValue, long externalFenceHandle);
    private native void nativeRenderSoftwareFrame(long handle, long yPtr, int yStride, long uvPtr, int uvStride, int width, int height, boolean p010);
    private native void nativeRenderUiOnly(long handle);
    private native boolean nativeSetFrameGeneration(long handle, boolean enabled);
    /**
     * The wrapper returns -1 without calling this when the texture pointer or the handle is 0;
     * otherwise this int goes back to the caller unchanged.
     */
    private native int nativeDecodeRealD3D12Texture(long handle, long texturePtr, int subresource, long fenceValue, long externalFenceHandle);
    private native int nativeDecodeRealSoftwareFrame(long handle, long yPtr, int yStride, long uvPtr, int uvStride, int width, int height, boolean p010);
    private native boolean nativePresentLatestReal(long handle);
    private native boolean nativeRenderInterpolated(long handle, float progress);
    private native long nativeGetD3D12DevicePtrAddRef(long handle);
    private native int nativeGetDxgiAdapterIndex(long handle);
    private native boolean nativeQueryVideoDecodeSupport(long handle, int videoCodec, int bitDepth, int chromaSampling, int dynamicRange);
    /**
     * Native overload of the public d3d12UpdateUIState, with the handle added in front; the public
     * method adds only the zero-handle check and the lock. Because native signatures must match
     * their native implementations, any change to this parameter list has to be made in the public
     * list and in the native code together.
     */
    private native void d3d12UpdateUIState(
            long handle,
            boolean showTouchpad,
            boolean showPanel,
            boolean showPopup,
            boolean touchpadPressed,
            boolean panelPressed,
            boolean panelShowMicButton,
            boolean panelShowFullscreenButton,
            boolean panelMicButtonPressed,
            boolean panelMicButtonActive,
            boolean panelShareButtonPressed,
            boolean panelPsButtonPressed,
            boolean panelOptionsButtonPressed,
            boolean panelFullscreenButtonPressed,
            boolean panelFullscreenButtonActive,
            boolean panelCloseButtonPressed,
            boolean panelShowAspectButton,
            boolean panelAspectButtonPressed,
            int panelAspectModeIndex,
            String popupHeaderText,
            String popupPopupText,
            boolean popupShowCheckbox,
            String popupButtonLeft,
            String popupButtonRight,
            String popupCheckboxText,
            boolean popupCheckboxChecked,
            boolean popupCheckboxFocused,
            boolean popupButtonLeftPressed,
            boolean popupButtonLeftFocused,
            boolean popupButtonRightPressed,
            boolean popupButtonRightFocused,
            String contentNotStreamableText,
            boolean showContentNotStreamablePopup,
            boolean showPerformanceOverlay,
            boolean performanceOverlayCollapsed,
            boolean performanceOverlayClosePressed,
            boolean performanceOverlayArrowPressed,
            String performanceOverlayText,
            boolean panelShowVolumeButtons,
            boolean panelVolumeDownPressed,
            boolean panelVolumeUpPressed,
            boolean showJoinHint,
            String joinHintText,
            int padOverlaySeats,
            int padOverlayConnectedMask,
            String padOverlayNames,
            int padOverlayJoinedMask,
            boolean padOverlayHold);
    /**
     * Native overload of the public d3d12UpdatePlayerPicker, taking the handle first; same pairing
     * rule as the UI state pair above.
     */
    private native void d3d12UpdatePlayerPicker(
            long handle,
            boolean show,
            int page,
            int focused,
            int accountCount,
            String title,
            String message,
            String hint,
            String accountNames,
            String monograms,
            String newAccountText,
            String cancelText,
            String backText,
            boolean showBackButton,
            boolean cancelPressed,
            boolean backPressed,
            int qrModuleCount,
            byte[] qrModules,
            int typedDigits);
    /**
     * avatarPixels and avatarMask are forwarded as given, with no size check against edge on the
     * Java side.
     */
    private native void d3d12UpdatePlayerPickerAvatars(long handle, int edge, int avatarMask, byte[] avatarPixels);
    private native void nativeSetLightBarColor(long handle, int argbColor);
    /**
     * Called only from disposeLocked, after the field has already been set to 0.
     */
    private native void nativeDispose(long handle);
    private native boolean nativeRequestSaveCurrentFrame(long handle, String outputDirectory, String prefixToken);

    /**
     * Callers must treat a thrown IllegalStateException as leaving this object with no renderer,
     * since the old one is gone by then.
     */
    public void init(long hwnd, int fbWidth, int fbHeight, int videoWidth, int videoHeight,
             int aspectMode,
             float targetAspect,
             boolean useHdr,
             float hdrPeakNits,
             boolean vsyncEnabled,
             boolean externallyPaced,
             boolean forceBlockingPresent,
             boolean forceNoTearing,
             boolean videoUpscaleEnabled,
             boolean videoRcasEnabled,
             float videoRcasSharpness,
             String localeTag) {
        // The write lock waits for every read-locked call still in native code, so the old handle
        // is never disposed while another thread is using it.
        Lock lock = handleLock.writeLock();
        lock.lock();
        try {
            // Releases any previous renderer first, so a second init replaces the old one instead
            // of losing its handle; if the new init then fails, no renderer is left at all.
            disposeLocked();

            // Only null is replaced with "en"; any other string, empty included, goes through as
            // given.
            String localeTagOrDefault = localeTag != null ? localeTag : "en";
            try {
                // Only RuntimeException is caught and wrapped; an Error such as
                // UnsatisfiedLinkError passes through untouched, and nativeHandle stays at the 0
                // that disposeLocked left, since the assignment never ran.
                nativeHandle = nativeInit(hwnd, fbWidth, fbHeight, videoWidth, videoHeight,
                    aspectMode, targetAspect, useHdr, hdrPeakNits,
                    vsyncEnabled, externallyPaced, forceBlockingPresent, forceNoTearing,
                    videoUpscaleEnabled, videoRcasEnabled, videoRcasSharpness, localeTagOrDefault);
            } catch (RuntimeException ex) {
                // Keeps the renderer marked absent after a throwing native init, so every later
                // call takes its zero-handle path.
                nativeHandle = 0L;
                throw new IllegalStateException("D3D12 init failed: " + ex.getMessage(), ex);
            }
            // A native that returns 0 without throwing is reported with its own message, so the
            // two failure paths can be told apart.
            if (nativeHandle == 0L) {
                throw new IllegalStateException("Failed to init D3D12 renderer");
            }
        } finally {
            lock.unlock();
        }
    }

    public void resize(int fbWidth, int fbHeight) {
        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            if (nativeHandle == 0L) {
                return;
            }

            nativeResize(nativeHandle, fbWidth, fbHeight);
        } catch (RuntimeException ex) {
            // Unlike the other setters, a RuntimeException from the native resize is wrapped in
            // IllegalStateException; with no renderer the call returns quietly.
            throw new IllegalStateException("D3D12 resize failed: " + ex.getMessage(), ex);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Read lock, skip when there's no renderer, and any exception from the native reaches the
     * caller unwrapped; the setters that follow share this pattern.
     */
    public void notifyMonitorChanged() {
        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            if (nativeHandle != 0L) {
                nativeNotifyMonitorChanged(nativeHandle);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * aspectMode and targetAspect are forwarded unchecked; init takes the same pair as its
     * starting values.
     */
    public void setAspectMode(int aspectMode, float targetAspect) {
        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            if (nativeHandle != 0L) {
                nativeSetAspectMode(nativeHandle, aspectMode, targetAspect);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * ambientMode is forwarded as a raw int; this class defines no named values for it.
     */
    public void setAmbientMode(int ambientMode) {
        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            if (nativeHandle != 0L) {
                nativeSetAmbientMode(nativeHandle, ambientMode);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * widthFraction is not clamped to any range here.
     */
    public void setTouchpadWidthFraction(float widthFraction) {
        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            if (nativeHandle != 0L) {
                nativeSetTouchpadWidthFraction(nativeHandle, widthFraction);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Both sharpness values go through unclamped, and mode has no named constants in this class;
     * upscalingEnabled and rcasEnabled are sent separately, so one can be on while the other is
     * off.
     */
    public void setUpscaleOptions(boolean upscalingEnabled,
                                  int mode,
                                  float sharpness,
                                  boolean rcasEnabled,
                                  float rcasSharpness) {
        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            if (nativeHandle != 0L) {
                nativeSetUpscaleOptions(nativeHandle, upscalingEnabled, mode, sharpness, rcasEnabled, rcasSharpness);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * The colour int is forwarded whole, with no masking of its bytes.
     */
    public void setLightBarColor(int argbColor) {
        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            if (nativeHandle != 0L) {
                nativeSetLightBarColor(nativeHandle, argbColor);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * A zero texture pointer returns before the lock is taken, so an empty frame costs no lock
     * traffic; fenceValue and externalFenceHandle go through as given, 0 included.
     */
    public void renderD3D12Texture(long texturePtr, int arraySlice, long fenceValue, long externalFenceHandle) {
        if (texturePtr == 0L) {
            return;
        }

        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            if (nativeHandle == 0L) {
                return;
            }

            nativeRenderD3D12Texture(nativeHandle, texturePtr, arraySlice, fenceValue, externalFenceHandle);
        } finally {
            lock.unlock();
        }
    }

    public void renderSoftwareFrame(
            long yPlanePtr,
            int yPitch,
            long uvPlanePtr,
            int uvPitch,
            int frameWidth,
            int frameHeight,
            boolean p010) {
        // Only the Y plane pointer is checked; a zero uvPlanePtr, pitch or size still reaches the
        // native call, and p010 is passed on as given.
        if (yPlanePtr == 0L) {
            return;
        }

        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            if (nativeHandle == 0L) {
                return;
            }

            nativeRenderSoftwareFrame(nativeHandle, yPlanePtr, yPitch, uvPlanePtr, uvPitch, frameWidth, frameHeight, p010);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Needs no frame data, only a live handle.
     */
    public void renderUiOnly() {
        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            if (nativeHandle == 0L) {
                return;
            }

            nativeRenderUiOnly(nativeHandle);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns false both with no renderer and when the native refuses; the && skips the native
     * call in the first case.
     */
    public boolean setFrameGeneration(boolean enabled) {
        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            return nativeHandle != 0L && nativeSetFrameGeneration(nativeHandle, enabled);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns -1 for a zero texture pointer, checked before locking, or for a missing renderer;
     * otherwise the native's int unchanged.
     */
    public int decodeRealD3D12Texture(long texturePtr, int arraySlice, long fenceValue, long externalFenceHandle) {
        if (texturePtr == 0L) {
            return -1;
        }

        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            if (nativeHandle == 0L) {
                return -1;
            }

            return nativeDecodeRealD3D12Texture(nativeHandle, texturePtr, arraySlice, fenceValue, externalFenceHandle);
        } finally {
            lock.unlock();
        }
    }

    public int decodeRealSoftwareFrame(
            long yPlanePtr,
            int yPitch,
            long uvPlanePtr,
            int uvPitch,
            int frameWidth,
            int frameHeight,
            boolean p010) {
        // Same -1 rule as the D3D12 decode path, keyed on the Y plane pointer only.
        if (yPlanePtr == 0L) {
            return -1;
        }

        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            if (nativeHandle == 0L) {
                return -1;
            }

            return nativeDecodeRealSoftwareFrame(nativeHandle, yPlanePtr, yPitch, uvPlanePtr, uvPitch, frameWidth, frameHeight, p010);
        } finally {
            lock.unlock();
        }
    }

    /**
     * false covers both "no renderer" and a false answer from the native.
     */
    public boolean presentLatestReal() {
        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            return nativeHandle != 0L && nativePresentLatestReal(nativeHandle);
        } finally {
            lock.unlock();
        }
    }

    /**
     * progress is forwarded unclamped; false with no renderer.
     */
    public boolean renderInterpolated(float progress) {
        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            return nativeHandle != 0L && nativeRenderInterpolated(nativeHandle, progress);
        } finally {
            lock.unlock();
        }
    }

    public long getD3D12DevicePtrAddRef() {
        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            // 0 with no renderer; otherwise the native's value as a long.
            return nativeHandle == 0L ? 0L : nativeGetD3D12DevicePtrAddRef(nativeHandle);
        } finally {
            lock.unlock();
        }
    }

    public int getDxgiAdapterIndex() {
        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            // -1 with no renderer, otherwise the native's index.
            return nativeHandle == 0L ? -1 : nativeGetDxgiAdapterIndex(nativeHandle);
        } finally {
            lock.unlock();
        }
    }

    public boolean queryVideoDecodeSupport(int videoCodec, int bitDepth, int chromaSampling, int dynamicRange) {
        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            // false with no renderer, so callers cannot tell that case from an unsupported format;
            // the four ints are forwarded unchecked.
            return nativeHandle != 0L && nativeQueryVideoDecodeSupport(
                    nativeHandle,
                    videoCodec,
                    bitDepth,
                    chromaSampling,
                    dynamicRange);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Arguments are forwarded in order. Strings are passed as given, including null.
     */
    public void d3d12UpdateUIState(
            boolean showTouchpad,
            boolean showPanel,
            boolean showPopup,
            boolean touchpadPressed,
            boolean panelPressed,
            boolean panelShowMicButton,
            boolean panelShowFullscreenButton,
            boolean panelMicButtonPressed,
            boolean panelMicButtonActive,
            boolean panelShareButtonPressed,
            boolean panelPsButtonPressed,
            boolean panelOptionsButtonPressed,
            boolean panelFullscreenButtonPressed,
            boolean panelFullscreenButtonActive,
            boolean panelCloseButtonPressed,
            boolean panelShowAspectButton,
            boolean panelAspectButtonPressed,
            int panelAspectModeIndex,
            String popupHeaderText,
            String popupPopupText,
            boolean popupShowCheckbox,
            String popupButtonLeft,
            String popupButtonRight,
            String popupCheckboxText,
            boolean popupCheckboxChecked,
            boolean popupCheckboxFocused,
            boolean popupButtonLeftPressed,
            boolean popupButtonLeftFocused,
            boolean popupButtonRightPressed,
            boolean popupButtonRightFocused,
            String contentNotStreamableText,
            boolean showContentNotStreamablePopup,
            boolean showPerformanceOverlay,
            boolean performanceOverlayCollapsed,
            boolean performanceOverlayClosePressed,
            boolean performanceOverlayArrowPressed,
            String performanceOverlayText,
            boolean panelShowVolumeButtons,
            boolean panelVolumeDownPressed,
            boolean panelVolumeUpPressed,
            boolean showJoinHint,
            String joinHintText,
            int padOverlaySeats,
            int padOverlayConnectedMask,
            String padOverlayNames,
            int padOverlayJoinedMask,
            boolean padOverlayHold) {
        // Holds the read lock for the whole forward, so dispose cannot release the handle while
        // the native call is reading these arguments.
        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            if (nativeHandle == 0L) {
                return;
            }

            // Calls the private native overload; the argument order must stay in step with both
            // parameter lists.
            d3d12UpdateUIState(
                    nativeHandle,
                    showTouchpad,
                    showPanel,
                    showPopup,
                    touchpadPressed,
                    panelPressed,
                    panelShowMicButton,
                    panelShowFullscreenButton,
                    panelMicButtonPressed,
                    panelMicButtonActive,
                    panelShareButtonPressed,
                    panelPsButtonPressed,
                    panelOptionsButtonPressed,
                    panelFullscreenButtonPressed,
                    panelFullscreenButtonActive,
                    panelCloseButtonPressed,
                    panelShowAspectButton,
                    panelAspectButtonPressed,
                    panelAspectModeIndex,
                    popupHeaderText,
                    popupPopupText,
                    popupShowCheckbox,
                    popupButtonLeft,
                    popupButtonRight,
                    popupCheckboxText,
                    popupCheckboxChecked,
                    popupCheckboxFocused,
                    popupButtonLeftPressed,
                    popupButtonLeftFocused,
                    popupButtonRightPressed,
                    popupButtonRightFocused,
                    contentNotStreamableText,
                    showContentNotStreamablePopup,
                    showPerformanceOverlay,
                    performanceOverlayCollapsed,
                    performanceOverlayClosePressed,
                    performanceOverlayArrowPressed,
                    performanceOverlayText,
                    panelShowVolumeButtons,
                    panelVolumeDownPressed,
                    panelVolumeUpPressed,
                    showJoinHint,
                    joinHintText,
                    padOverlaySeats,
                    padOverlayConnectedMask,
                    padOverlayNames,
                    padOverlayJoinedMask,
                    padOverlayHold);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Forwarded in order. qrModules and qrModuleCount are passed as given, with no length check here.
     */
    public void d3d12UpdatePlayerPicker(
            boolean show,
            int page,
            int focused,
            int accountCount,
            String title,
            String message,
            String hint,
            String accountNames,
            String monograms,
            String newAccountText,
            String cancelText,
            String backText,
            boolean showBackButton,
            boolean cancelPressed,
            boolean backPressed,
            int qrModuleCount,
            byte[] qrModules,
            int typedDigits
    ) {
        // Same locking rule as d3d12UpdateUIState: the read lock spans the whole native call.
        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            if (nativeHandle == 0L) {
                return;
            }

            d3d12UpdatePlayerPicker(
                    nativeHandle,
                    show,
                    page,
                    focused,
                    accountCount,
                    title,
                    message,
                    hint,
                    accountNames,
                    monograms,
                    newAccountText,
                    cancelText,
                    backText,
                    showBackButton,
                    cancelPressed,
                    backPressed,
                    qrModuleCount,
                    qrModules,
                    typedDigits);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Read-locked forward that does nothing with no renderer; avatarPixels may be null as far as
     * this code is concerned.
     */
    public void d3d12UpdatePlayerPickerAvatars(int edge, int avatarMask, byte[] avatarPixels) {
        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            if (nativeHandle != 0L) {
                d3d12UpdatePlayerPickerAvatars(nativeHandle, edge, avatarMask, avatarPixels);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Calling it again, or before init, finds a zero handle and does nothing.
     */
    public void dispose() {
        Lock lock = handleLock.writeLock();
        lock.lock();
        try {
            disposeLocked();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Caller must hold the write lock; init and dispose both do.
     */
    private void disposeLocked() {
        long handle = nativeHandle;
        if (handle == 0L) {
            return;
        }

        // The field is cleared before the native dispose runs, so if nativeDispose throws, the
        // object still has no handle and a later dispose or init never passes the same handle to
        // native code a second time.
        nativeHandle = 0L;
        nativeDispose(handle);
    }

    public boolean requestSaveCurrentFrame(String outputDirectory, String prefixToken) {
        // Null arguments return false before the lock is taken; an empty string is not rejected
        // here.
        if (outputDirectory == null || prefixToken == null) {
            return false;
        }

        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            // A RuntimeException from the native becomes false, but an Error such as
            // UnsatisfiedLinkError is not caught and reaches the caller.
            return nativeHandle != 0L && nativeRequestSaveCurrentFrame(nativeHandle, outputDirectory, prefixToken);
        } catch (RuntimeException ignored) {
            return false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Static, so usable before init. On the first UnsatisfiedLinkError it marks the neural natives
     * missing and reports NEURAL_STATUS_NOT_COMPILED, the same code every later call then returns
     * straight from the flag.
     */
    public static int queryNeuralSupport() {
        if (neuralNativesMissing) {
            return NEURAL_STATUS_NOT_COMPILED;
        }

        try {
            return nativeQueryNeuralSupport();
        } catch (UnsatisfiedLinkError ex) {
            neuralNativesMissing = true;
            return NEURAL_STATUS_NOT_COMPILED;
        }
    }

    /**
     * true means only that the native call returned without a link error; the native gives back no
     * result to check.
     */
    public static boolean configureNeural(String dlssD3D12Path, String dlssSha256, String ngxFeatureDirectory) {
        if (neuralNativesMissing) {
            return false;
        }

        try {
            nativeConfigureNeural(dlssD3D12Path, dlssSha256, ngxFeatureDirectory);
            return true;
        } catch (UnsatisfiedLinkError ex) {
            neuralNativesMissing = true;
            return false;
        }
    }

    /**
     * The fixed message is the same whether the flag was already set or this call has just set it.
     */
    public static String checkNeuralRuntime(String ngxFeatureDirectory) {
        if (neuralNativesMissing) {
            return "this native has no DLSS 5 provider";
        }
        try {
            return nativeCheckNeuralRuntime(ngxFeatureDirectory);
        } catch (UnsatisfiedLinkError ex) {
            neuralNativesMissing = true;
            return "this native has no DLSS 5 provider";
        }
    }

    /**
     * Shares the neural flag, so a link failure here also turns off every other neural-group
     * method, and a failure in any of them turns this off.
     */
    public static void setDebugLogFile(String logPath) {
        if (neuralNativesMissing) {
            return;
        }
        try {
            nativeSetDebugLogFile(logPath);
        } catch (UnsatisfiedLinkError ex) {
            neuralNativesMissing = true;
        }
    }

    /**
     * The flag is checked before the lock; the catch sets it too if the instance native fails to
     * link on first use, which can only happen with a live handle since && skips the call
     * otherwise.
     */
    public boolean setNeuralMode(int mode) {
        if (neuralNativesMissing) {
            return false;
        }

        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            return nativeHandle != 0L && nativeSetNeuralMode(nativeHandle, mode);
        } catch (UnsatisfiedLinkError ex) {
            neuralNativesMissing = true;
            return false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Three outcomes: NEURAL_STATUS_NOT_COMPILED when natives are missing, NEURAL_STATUS_DISABLED
     * with no renderer, otherwise the native's code.
     */
    public int getNeuralStatus() {
        if (neuralNativesMissing) {
            return NEURAL_STATUS_NOT_COMPILED;
        }

        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            return nativeHandle == 0L ? NEURAL_STATUS_DISABLED : nativeGetNeuralStatus(nativeHandle);
        } catch (UnsatisfiedLinkError ex) {
            neuralNativesMissing = true;
            return NEURAL_STATUS_NOT_COMPILED;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Shorter overload that sends style as -1.
     */
    public void setNeuralControls(int model, float intensity, float structure, float tone, float skin, int autoMask) {
        setNeuralControls(model, intensity, structure, tone, skin, autoMask, -1);
    }

    /**
     * All values are forwarded unclamped; missing natives or a missing renderer make it a no-op.
     */
    public void setNeuralControls(int model, float intensity, float structure, float tone, float skin, int autoMask, int style) {
        if (neuralNativesMissing) {
            return;
        }

        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            if (nativeHandle == 0L) {
                return;
            }

            nativeSetNeuralControls(nativeHandle, model, intensity, structure, tone, skin, autoMask, style);
        } catch (UnsatisfiedLinkError ex) {
            neuralNativesMissing = true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Both values go through unchanged; nothing here checks that frameSequence increases from call
     * to call.
     */
    public void setFrameInfo(long frameSequence, int flags) {
        if (neuralNativesMissing) {
            return;
        }

        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            if (nativeHandle != 0L) {
                nativeSetFrameInfo(nativeHandle, frameSequence, flags);
            }
        } catch (UnsatisfiedLinkError ex) {
            neuralNativesMissing = true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * reason is forwarded as given, so an unnamed value still reaches the native.
     */
    public void resetTemporalHistory(int reason) {
        if (neuralNativesMissing) {
            return;
        }

        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            if (nativeHandle != 0L) {
                nativeResetTemporalHistory(nativeHandle, reason);
            }
        } catch (UnsatisfiedLinkError ex) {
            neuralNativesMissing = true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns 0 when out is null or empty, natives are missing, or there's no renderer, and those
     * cases never touch native code; otherwise it returns the native's int, which the native
     * computes while filling out.
     */
    public int getTemporalStats(double[] out) {
        if (out == null || out.length == 0 || neuralNativesMissing) {
            return 0;
        }

        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            return nativeHandle == 0L ? 0 : nativeGetTemporalStats(nativeHandle, out);
        } catch (UnsatisfiedLinkError ex) {
            neuralNativesMissing = true;
            return 0;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Any option id and value are forwarded unchecked, including ids outside 1 to 29.
     */
    public void setTemporalOption(int option, double value) {
        if (neuralNativesMissing) {
            return;
        }

        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            if (nativeHandle != 0L) {
                nativeSetTemporalOption(nativeHandle, option, value);
            }
        } catch (UnsatisfiedLinkError ex) {
            neuralNativesMissing = true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 0 on link failure clears every DLSS_CAP_* bit, so all three support helpers below then
     * return false.
     */
    public static int queryDlssCapabilities() {
        if (superResolutionNativesMissing) {
            return 0;
        }

        try {
            return nativeQueryDlssCapabilities();
        } catch (UnsatisfiedLinkError ex) {
            superResolutionNativesMissing = true;
            return 0;
        }
    }

    /**
     * Requires all four bits: 1 + 2 + 8 + 16 = 27. Capabilities 31 (bits 0 to 4) passes since 31 &
     * 27 = 27; capabilities 11 lacks DLSS_CAP_SR_RUNTIME, 11 & 27 = 11, so it fails. Extra bits
     * never change the result.
     */
    public static boolean superResolutionSupported(int capabilities) {
        int required = DLSS_CAP_NVIDIA_GPU | DLSS_CAP_TENSOR_CORES
                | DLSS_CAP_SR_COMPILED | DLSS_CAP_SR_RUNTIME;
        return (capabilities & required) == required;
    }

    /**
     * Required mask is 1 + 2 + 128 + 256 = 387; missing any one of those four bits fails the test.
     */
    public static boolean rtxVideoSupported(int capabilities) {
        int required = DLSS_CAP_NVIDIA_GPU | DLSS_CAP_TENSOR_CORES
                | DLSS_CAP_RTX_VIDEO_COMPILED | DLSS_CAP_RTX_VIDEO_RUNTIME;
        return (capabilities & required) == required;
    }

    /**
     * Required mask is 1 + 4 + 32 + 64 = 101; unlike the other two helpers it does not need
     * DLSS_CAP_TENSOR_CORES but does need DLSS_CAP_BLACKWELL.
     */
    public static boolean neuralRenderingHardwareSupported(int capabilities) {
        int required = DLSS_CAP_NVIDIA_GPU | DLSS_CAP_BLACKWELL
                | DLSS_CAP_NR_COMPILED | DLSS_CAP_NR_CONFIGURED;
        return (capabilities & required) == required;
    }

    public static boolean configureSuperResolution(
            String ngxRuntimePath,
            String sha256,
            String applicationId,
            String ngxFeatureDirectory) {
        // Static, so it can be called before init; true only means the native returned without a
        // link error.
        if (superResolutionNativesMissing) {
            return false;
        }

        try {
            nativeConfigureSuperResolution(ngxRuntimePath, sha256, applicationId, ngxFeatureDirectory);
            return true;
        } catch (UnsatisfiedLinkError ex) {
            superResolutionNativesMissing = true;
            return false;
        }
    }

    /**
     * preset, target and sharpness go through unchecked; a no-op with missing natives or no
     * renderer.
     */
    public void setSuperResolutionControls(int preset, int target, float sharpness) {
        if (superResolutionNativesMissing) {
            return;
        }

        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            if (nativeHandle != 0L) {
                nativeSetSuperResolutionControls(nativeHandle, preset, target, sharpness);
            }
        } catch (UnsatisfiedLinkError ex) {
            superResolutionNativesMissing = true;
        } finally {
            lock.unlock();
        }
    }

    public static boolean configureRtxVideo(
            String superResolutionDllPath,
            String runtimePath,
            String sha256,
            String ngxFeatureDirectory) {
        // Static and usable before init; true only means the native call linked and returned.
        if (rtxVideoNativesMissing) {
            return false;
        }
        try {
            nativeConfigureRtxVideo(superResolutionDllPath, runtimePath, sha256, ngxFeatureDirectory);
            return true;
        } catch (UnsatisfiedLinkError ex) {
            rtxVideoNativesMissing = true;
            return false;
        }
    }

    /**
     * Returns 0 when rtxVideoNativesMissing is set or the native fails to link; in the second case
     * the flag is left as it was, so the next call tries the native again.
     */
    public static long rtxVideoVulkanApi() {
        if (rtxVideoNativesMissing) {
            return 0L;
        }
        try {
            return nativeRtxVideoVulkanApi();
        } catch (UnsatisfiedLinkError ex) {
            return 0L;
        }
    }

    /**
     * All three ints are forwarded unchecked; a no-op with missing natives or no renderer.
     */
    public void setRtxVideoControls(int quality, int target, int hdrPolicy) {
        if (rtxVideoNativesMissing) {
            return;
        }

        Lock lock = handleLock.readLock();
        lock.lock();
        try {
            if (nativeHandle != 0L) {
                nativeSetRtxVideoControls(nativeHandle, quality, target, hdrPolicy);
            }
        } catch (UnsatisfiedLinkError ex) {
            rtxVideoNativesMissing = true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Maps each of the 19 codes 0 to 18 to a short label; any other int, negative ones included,
     * gives "unknown".
     */
    public static String neuralStatusName(int status) {
        switch (status) {
            case NEURAL_STATUS_DISABLED:
                return "off";
            case NEURAL_STATUS_PROBING:
                return "probing";
            case NEURAL_STATUS_UNSUPPORTED_GPU:
                return "unsupported GPU";
            case NEURAL_STATUS_NOT_COMPILED:
                return "not in this build";
            case NEURAL_STATUS_MOTION_UNAVAILABLE:
                return "no motion";
            case NEURAL_STATUS_RUNTIME_NOT_SUPPLIED:
                return "no runtime";
            case NEURAL_STATUS_RUNTIME_REJECTED:
                return "runtime rejected";
            case NEURAL_STATUS_RUNTIME_INCOMPATIBLE:
                return "runtime incompatible";
            case NEURAL_STATUS_INITIALIZING:
                return "starting";
            case NEURAL_STATUS_FEATURE_CREATION_FAILED:
                return "create failed";
            case NEURAL_STATUS_ACTIVE:
                return "active";
            case NEURAL_STATUS_BYPASSED:
                return "bypassed";
            case NEURAL_STATUS_REBUILDING:
                return "rebuilding";
            case NEURAL_STATUS_EVALUATION_FAILED:
                return "failed";
            case NEURAL_STATUS_FAULTED:
                return "faulted";
            case NEURAL_STATUS_DEVICE_LOST:
                return "device lost";
            case NEURAL_STATUS_OVER_BUDGET:
                return "over budget";
            case NEURAL_STATUS_INIT_FAILED:
                return "init failed";
            case NEURAL_STATUS_SILENT_PASSTHROUGH:
                return "no effect";
            default:
                return "unknown";
        }
    }

}
