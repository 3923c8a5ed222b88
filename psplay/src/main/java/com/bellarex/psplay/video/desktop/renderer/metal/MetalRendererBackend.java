/*
 * Drives a native Metal renderer for a macOS video stream and routes its overlay events back into
 * the app's UI. Decoded VideoToolbox AVFrames enter through renderAVFrame and go one of two ways.
 * With frame pacing off, or if pacing fails to start, they wait in a four-slot queue that a daemon
 * rendering thread drains. Otherwise they go to a FramePacingHandler, which calls back into
 * render, decodeRealFrame, presentLatestRealFrame and renderInterpolatedFrame. setAppleVsr must
 * run before onInit, and onInit must succeed before frames are drawn; until then incoming frames
 * are freed. Overlay, perf line, pad, picker, ambient and light bar state sit in volatile fields
 * and are pushed to the renderer. onDispose tears all of this down once.
 */
package com.bellarex.psplay.video.desktop.renderer.metal;

import com.conversantmedia.util.concurrent.DisruptorBlockingQueue;
import com.conversantmedia.util.concurrent.SpinPolicy;
import com.bellarex.placebo.ui.UiState;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.preference.enumeration.AmbientBackgroundMode;
import com.bellarex.psplay.preference.enumeration.AppleVsrSetting;
import com.bellarex.psplay.preference.enumeration.Fps;
import com.bellarex.psplay.preference.enumeration.FrameGeneration;
import com.bellarex.psplay.preference.enumeration.FramePacingMode;
import com.bellarex.psplay.preference.enumeration.OperatingMode;
import com.bellarex.psplay.preference.enumeration.VideoFormat;
import com.bellarex.psplay.util.AmbientBackgroundUtil;
import com.bellarex.psplay.util.AspectRatioUtil;
import com.bellarex.psplay.video.desktop.renderer.NativeRendererBackend;
import com.bellarex.psplay.video.desktop.renderer.PlayerPickerData;
import com.bellarex.psplay.video.desktop.renderer.RendererErrorEventHandler;
import com.bellarex.psplay.video.desktop.renderer.UiEventHandler;
import com.bellarex.psplay.video.desktop.renderer.dx.AbstractDxRendererBackend;
import com.bellarex.psplay.video.desktop.renderer.overlay.OverlayInputController;
import com.bellarex.psplay.video.desktop.renderer.overlay.TouchpadArea;
import com.bellarex.psplay.video.pacing.FramePacingHandler;
import com.bellarex.psplay.video.pacing.FramePacingInfo;
import com.bellarex.psplay.video.pacing.FramePacingRendererContext;
import com.bellarex.streamutils.metal.MetalRenderer;

import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.util.Duration;

import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;
import org.lwjgl.glfw.GLFWNativeCocoa;
import org.tinylog.Logger;

/**
 * NativeRendererBackend implementation backed by the native Metal renderer.
 */
public class MetalRendererBackend implements NativeRendererBackend, FramePacingHandler.FrameGenerationRenderer, MetalRenderer.OverlayListener {

    /// Frame generation stays off above this source size (1920x1080).
    private static final int FRAME_GENERATION_MAX_SOURCE_PIXELS = 1920 * 1080;

    /**
     * Turns mouse input and native button callbacks into UI state; its state-change callback,
     * wired in the constructor, pushes touchpad and panel visibility to the native renderer only
     * when either of them changes.
     */
    private final OverlayInputController overlayInput;

    private final UiEventHandler uiEventHandler;
    /**
     * When true, the constructor hands the overlay config a hidden touchpad, because onInit passes
     * the negation of this flag.
     */
    private final boolean hideOnscreenTouchpad;
    /**
     * When true, setPadOverlay and setPadOverlayHold return early, so no pad overlay is ever
     * pushed.
     */
    private final boolean hideOnscreenControls;
    /**
     * Taken from the TouchpadArea at construction and pushed once in onInit, before the overlay
     * config.
     */
    private final float touchpadWidthFraction;
    private final boolean allowMicButton;
    private final boolean allowFullscreenButton;
    private final boolean allowAspectButton;
    private final boolean allowVolumeButtons;
    /**
     * Gates every perf overlay path: setPerfOverlayLine, the hover reveal, the native collapse and
     * restore callbacks, and pushPerfOverlay itself.
     */
    private final boolean allowPerfOverlay;
    private final boolean useHdr;
    private final FramePacingMode framePacingMode;
    /**
     * Source frame rate the pacer is started with: 60 for Fps.HIGH, 30 for any other choice.
     */
    private final int streamFps;
    private final RendererErrorEventHandler rendererErrorEventHandler;
    private final boolean useMetalFX;
    private final double upscaleMultiplier;
    /**
     * Native aspect code from aspectModeOf (0, 1 or 2); rewritten by setVideoFormat and read by
     * the rendering thread and the split line mapping.
     */
    private volatile int aspectMode;
    /**
     * Target aspect from AspectRatioUtil, sent to the renderer together with aspectMode and used
     * to map window x to a video fraction.
     */
    private volatile float targetAspect;
    /// VideoFormat ordinal shown on the aspect button.
    private volatile int aspectModeIndex;
    /**
     * User preference; combined with each new VideoFormat to derive ambientMode.
     */
    private final AmbientBackgroundMode ambientBackgroundMode;
    /// Ambient background mode for native rendering
    private volatile int ambientMode;
    /**
     * Cleared for the rest of the session the first time setAmbientMode throws
     * UnsatisfiedLinkError, so later pushes skip the native call.
     */
    private volatile boolean ambientSupportedByNative = true;
    /// Pad light bar color as ARGB
    private volatile int lightBarArgb = 0;
    /**
     * Same one-way switch as ambientSupportedByNative, but for the light bar stripe.
     */
    private volatile boolean lightBarSupportedByNative = true;
    /// Peak brightness used for HDR output.
    private final float hdrPeak;
    /// Whether presentation is synced to the display.
    private final boolean useVsync;
    /// Coded width of the stream.
    private final int videoWidth;
    /// Coded height of the stream.
    private final int videoHeight;


    /**
     * Sole native renderer: created with the backend, initialized in onInit and disposed on the FX
     * thread in onDispose; every push and render call goes through it.
     */
    private final MetalRenderer metalRenderer = new MetalRenderer();


    /**
     * Set only after metalRenderer.init returned. Frame paths free frames and push paths return
     * while it is false.
     */
    private volatile boolean initialized = false;
    /// True once onInit started, whether or not the native init succeeded
    private volatile boolean initAttempted = false;
    /**
     * One-way flag set first thing in onDispose; the rendering thread loop, the frame paths and
     * most native callbacks check it.
     */
    private volatile boolean disposed = false;

    /**
     * NSWindow handle resolved from the GLFW window in onInit, where a zero handle aborts init.
     */
    private volatile long nsWindow = 0L;

    // Track current window dimensions
    private volatile int currentWidth = 0;
    /**
     * Written with currentWidth in onInit and onFrameBufferResize; the rendering thread and
     * waitToRender compare both against their last applied size and call metalRenderer.resize on a
     * change.
     */
    private volatile int currentHeight = 0;

    /**
     * Only written by setMicButtonState; the native mic toggle callback does not touch it.
     */
    private final AtomicBoolean micEnabled = new AtomicBoolean(false);

    /// Tracks whether the console should be put to sleep when the stream terminates.
    private volatile boolean shouldPutConsoleToSleep = false;

    /// Hovering the top strip below this height (in window pixels) reveals a collapsed perf overlay again
    private static final double PERF_HOVER_STRIP_HEIGHT = 76;
    /// A revealed collapsed perf overlay hides again this long after the last hover.
    private static final double PERF_ARROW_HIDE_MS = 2500;
    /// User flipped the perf overlay down to the compact collapsed view
    private volatile boolean perfOverlayCollapsed = false;
    /// Whether the perf overlay box is currently drawn.
    private volatile boolean perfOverlayOnScreen = false;
    /// Latest perf status line pushed by the stream panel
    private volatile String perfOverlayLine = "";
    /// Last pad overlay state pushed to the native renderer
    private volatile int padOverlaySeats = 0;
    /**
     * Pad overlay fields are all kept so that setPadOverlayHold can re-push the full state with
     * just the hold flag changed.
     */
    private volatile int padOverlayConnectedMask = 0;
    private volatile int padOverlayJoinedMask = 0;
    private volatile String padOverlayNames = "";
    private volatile boolean padOverlayHeld = false;
    /// Set once the native renderer turned out to have no account picker, stays for the session
    private volatile boolean playerPickerUnsupported = false;
    /// Set once the native renderer turned out to draw no account avatars, the picker keeps its letter tiles
    private volatile boolean playerPickerAvatarsUnsupported = false;
    /// Re-armed on every hover while the collapsed perf overlay is revealed, lapsing hides it again.
    private final PauseTransition perfOverlayArrowHide = new PauseTransition(Duration.millis(PERF_ARROW_HIDE_MS));

    /**
     * Capacity four. It is used only while no frame pacing handler exists. When it is full,
     * renderAVFrame drops the oldest frame instead of blocking the producer.
     */
    private final BlockingQueue<AVFrame> avFrameQueue;

    /**
     * Null while the frame pacing handler drives rendering; set when pacing is off or falls back
     * after failing to start.
     */
    private Thread renderingThread;

    // Frame pacing handler, null if unused.
    private FramePacingHandler framePacingHandler;
    /// False when frame generation is off or the source is above FRAME_GENERATION_MAX_SOURCE_PIXELS.
    private final boolean frameGenerationAllowed;
    /// Whether frame generation is currently switched on in the native renderer.
    private boolean frameGenerationStarted = false;

    /**
     * Full scaler and noise filter stats are logged at most once per this interval.
     */
    private static final long APPLE_VSR_LOG_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(10);
    /**
     * The live upscaler label and the stats queries are refreshed at most once per this interval.
     */
    private static final long APPLE_VSR_LABEL_INTERVAL_NANOS = TimeUnit.MILLISECONDS.toNanos(500);
    /**
     * Height of the controller bar at the window bottom; presses inside it never start a split
     * line drag.
     */
    private static final double APPLE_VSR_BAR_HEIGHT_POINTS = 64;

    /**
     * Immutable copy set by setAppleVsr, empty by default; it feeds the scaler plan and the noise
     * filter strength and split choice.
     */
    private Map<AppleVsrSetting, Float> appleVsrSettings = Map.of();

    /**
     * Whether a scaler or noise filter was requested; onInit turns these into appleVsrPlan and
     * noiseFilterPlan.
     */
    private boolean scalerWanted = false;
    /**
     * Null unless a scaler was requested. It is volatile because onInit writes it and the render
     * path and onDispose read it.
     */
    private volatile AppleVsrSupport.Plan appleVsrPlan;
    private boolean noiseFilterWanted = false;
    private volatile AppleVsrSupport.NoiseFilterPlan noiseFilterPlan;
    /**
     * Base text for the live label: "MetalFX" when MetalFX is on, otherwise empty, or the plan's
     * label when a scaler is planned.
     */
    private String upscalerLabel = "";
    /**
     * The fields from here on are touched only on the thread that renders frames; appleVsrPushed
     * makes the native scaler and filter setup happen on the first rendered frame only.
     */
    private boolean appleVsrPushed = false;
    private boolean noiseFilterUp = false;
    private long appleVsrLabelAtNanos = 0;
    private long appleVsrLoggedAtNanos = 0;
    /**
     * Filled by the native stats getters, which return how many values they wrote; full logging
     * needs all 17.
     */
    private final double[] appleVsrStats = new double[17];
    private final double[] noiseFilterStats = new double[17];

    /// Set only after a split view scaler or noise filter came up, only then the split line can be dragged.
    private volatile boolean splitLineActive = false;
    /**
     * Set by a press that starts a split line drag and cleared by the release; while set, drags
     * move the split line and never reach the overlay.
     */
    private volatile boolean splitDragging = false;
    /// Requested split position as fraction of the video, NaN keeps the default.
    private volatile float splitX = Float.NaN;
    /// Render-thread copy of the last pushed split position.
    private float splitXApplied = Float.NaN;

    /// True while the account picker is drawn, split line drags are ignored meanwhile.
    private volatile boolean playerPickerShown = false;

    /**
     * @param videoWidth          coded stream width in pixels, also gates frame generation by FRAME_GENERATION_MAX_SOURCE_PIXELS.
     * @param videoHeight         coded stream height in pixels.
     * @param frameGeneration     user choice, combined with videoWidth * videoHeight to decide if frame generation is allowed.
     */
    public MetalRendererBackend(VideoFormat videoFormat,
                                AmbientBackgroundMode ambientBackgroundMode,
                                OperatingMode operatingMode,
                                boolean hideOnscreenTouchpad,
                                boolean hideOnscreenControls,
                                boolean allowOnscreenTouchpad,
                                TouchpadArea touchpadArea,
                                boolean allowMicButton,
                                boolean allowFullscreenButton,
                                boolean allowAspectButton,
                                boolean allowVolumeButtons,
                                boolean allowPerfOverlay,
                                boolean useMouseMode,
                                boolean useHdr,
                                FramePacingMode framePacingMode,
                                Fps fps,
                                boolean useMetalFX,
                                double upscaleMultiplier,
                                float hdrPeak,
                                boolean useVsync,
                                int videoWidth,
                                int videoHeight,
                                FrameGeneration frameGeneration,
                                UiEventHandler uiEventHandler,
                                RendererErrorEventHandler rendererErrorEventHandler) {
        this.hideOnscreenTouchpad = hideOnscreenTouchpad;
        this.hideOnscreenControls = hideOnscreenControls;
        this.touchpadWidthFraction = touchpadArea.getWidthFraction();
        this.allowMicButton = allowMicButton;
        this.allowFullscreenButton = allowFullscreenButton;
        this.allowAspectButton = allowAspectButton;
        this.allowVolumeButtons = allowVolumeButtons;
        this.allowPerfOverlay = allowPerfOverlay;
        this.useHdr = useHdr;
        this.framePacingMode = framePacingMode;
        // Example: Fps.HIGH gives 60; a null or lower Fps gives 30.
        this.streamFps = Fps.HIGH.equals(fps) ? 60 : 30;
        this.useMetalFX = useMetalFX;
        this.upscaleMultiplier = upscaleMultiplier;
        this.hdrPeak = hdrPeak;
        this.useVsync = useVsync;
        this.uiEventHandler = uiEventHandler;
        this.rendererErrorEventHandler = rendererErrorEventHandler;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.aspectMode = aspectModeOf(videoFormat);
        this.targetAspect = AspectRatioUtil.getNativeTargetAspect(videoFormat);
        // The ordinal drives the aspect button icon; a null format falls back to index 0.
        this.aspectModeIndex = videoFormat != null ? videoFormat.ordinal() : 0;
        this.ambientBackgroundMode = ambientBackgroundMode;
        this.ambientMode = AmbientBackgroundUtil.getNativeAmbientMode(videoFormat, ambientBackgroundMode);
        // Both variants hold four frames; TURBO uses the queue's default spin policy, every other
        // mode uses SpinPolicy.BLOCKING.
        this.avFrameQueue = Objects.equals(OperatingMode.TURBO, operatingMode) ? new DisruptorBlockingQueue<>(4) : new DisruptorBlockingQueue<>(4, SpinPolicy.BLOCKING);

        // Pacing off means frames are always drawn by the dedicated thread, started right here,
        // and frame generation is never allowed. Otherwise the handler is only constructed here
        // and started in onInit once the renderer exists.
        if (Objects.equals(FramePacingMode.OFF, framePacingMode)) {
            this.frameGenerationAllowed = false;
            this.framePacingHandler = null;
            initRenderingThread();
        } else {
            this.frameGenerationAllowed = allowsFrameGeneration(frameGeneration, videoWidth, videoHeight);
            this.renderingThread = null;
            initFramePacingHandler(framePacingMode);
        }

        // The listener ignores changes after dispose and calls the native renderer only when
        // touchpad or panel visibility actually changed.
        this.overlayInput = new OverlayInputController(uiEventHandler,
                (newState, oldState) -> {
                    if (disposed) return;
                    if (newState.showTouchpad != oldState.showTouchpad || newState.showPanel != oldState.showPanel) {
                        metalRenderer.setOverlayUiVisibility(newState.showTouchpad, newState.showPanel);
                    }
                },
                hideOnscreenTouchpad, hideOnscreenControls, allowOnscreenTouchpad, touchpadArea, useMouseMode,
                allowMicButton, allowFullscreenButton);
        // Registers this object for the native overlay callbacks (the on...Pressed, on...Clicked
        // and dialog methods below); onDispose removes it.
        this.metalRenderer.addOverlayListener(this);

        // The timer hides the revealed collapsed perf overlay again; it does nothing if the user
        // restored the full view in the meantime.
        this.perfOverlayArrowHide.setOnFinished(e -> {
            if (disposed || !perfOverlayCollapsed) return;
            perfOverlayOnScreen = false;
            pushPerfOverlay();
        });
    }

    /// Selects the Apple video scaler and noise filter for this stream, to be called before onInit.
    public void setAppleVsr(Map<AppleVsrSetting, Float> settings, boolean scaler, boolean noiseFilter) {
        // A null map becomes an empty map, and the copy keeps later changes by the caller out of
        // the plan built in onInit.
        this.appleVsrSettings = settings == null ? Map.of() : Map.copyOf(settings);
        this.scalerWanted = scaler;
        this.noiseFilterWanted = noiseFilter;
    }

    /**
     * Runs at most once. initAttempted is set before any work, so a failed init is never retried.
     * The order is: resolve the window, plan the scaler and noise filter, init the native
     * renderer, push the initial overlay state, start pacing, then start overlay input.
     */
    @Override
    public void onInit(long window, int width, int height, FramePacingInfo restartFramePacingInfo) throws IllegalStateException {
        if (initAttempted || disposed) return;
        this.initAttempted = true;

        // Store initial window dimensions
        this.currentWidth = width;
        this.currentHeight = height;

        // Get the native NSWindow handle from GLFW
        this.nsWindow = GLFWNativeCocoa.glfwGetCocoaWindow(window);
        // The Metal renderer needs the native window, so a zero handle stops init before anything
        // native is created.
        if (nsWindow == 0L) {
            throw new IllegalStateException("glfwGetCocoaWindow returned 0 – can't initialize Metal renderer");
        }

        // These start from the user settings and may be overridden by the scaler plan below.
        boolean effectiveUseMetalFX = this.useMetalFX;
        double effectiveUpscale = this.upscaleMultiplier;

        this.upscalerLabel = this.useMetalFX ? "MetalFX" : "";
        // The plan decides whether MetalFX runs and at what scale. Example: a plan with metalFx
        // false gives effectiveUseMetalFX false and effectiveUpscale 1.0, even if the user enabled
        // MetalFX at 2.0.
        if (this.scalerWanted) {
            AppleVsrSupport.Plan plan = AppleVsrSupport.plan(appleVsrSettings, videoWidth, videoHeight, useHdr, width, height);
            AppleVsrSupport.logPlan(plan, videoWidth, videoHeight, useHdr);
            this.appleVsrPlan = plan;
            effectiveUseMetalFX = plan.metalFx();
            effectiveUpscale = (double) (plan.metalFx() ? plan.scale() : 1);
            // State 0 is passed because the scaler has not reported yet; prepareAppleVsrFrame
            // refreshes the label with live state later.
            this.upscalerLabel = AppleVsrSupport.labelOf(plan, 0);
        }
        if (this.noiseFilterWanted) {
            AppleVsrSupport.NoiseFilterPlan noiseFilterPlan = AppleVsrSupport.planNoiseFilter(true, AppleVsrSupport.capabilities(videoWidth, videoHeight), useHdr);
            AppleVsrSupport.logNoiseFilterPlan(noiseFilterPlan, videoWidth, videoHeight, useHdr, appleVsrSettings);
            this.noiseFilterPlan = noiseFilterPlan;
        }
        // The live label is only published when a scaler or noise filter was planned, and
        // onDispose clears it under the same condition.
        if (this.appleVsrPlan != null || this.noiseFilterPlan != null) AppleVsrSupport.setLiveLabel(this.upscalerLabel);

        Logger.info("[MetalRendererBackend]: Initializing Metal renderer (videoWidth={}, videoHeight={}, HDR={}, MetalFX={}, upscale={}, aspectMode={})",
                videoWidth, videoHeight, useHdr, effectiveUseMetalFX, effectiveUpscale, this.aspectMode);

        try {
            // The scaler and noise filter are not turned on here; prepareAppleVsrFrame does that
            // on the first rendered frame.
            metalRenderer.init(nsWindow, videoWidth, videoHeight, useHdr, effectiveUseMetalFX, effectiveUpscale, aspectMode, targetAspect, hdrPeak, useVsync);
            this.initialized = true;

            // Initialize overlay
            String notStreamableMsg = LocalizationManager.getString("currentContentCanNotBeStreamedTwoLines");
            // Apply the touchpad width before the overlay config is pushed.
            pushTouchpadWidthFraction();
            // The second argument is the touchpad visibility, hence the negation of the hide flag.
            metalRenderer.setOverlayConfig(allowMicButton, !hideOnscreenTouchpad, allowFullscreenButton, notStreamableMsg);
            metalRenderer.setAspectButton(allowAspectButton, aspectModeIndex);
            metalRenderer.setVolumeButtons(allowVolumeButtons);

            // Push a non-default ambient mode before the first frame.
            if (this.ambientMode != 0) {
                pushAmbientMode();
            }

            // Show the perf overlay right from the start, the stream panel fills in its status line.
            if (allowPerfOverlay) {
                perfOverlayOnScreen = true;
                pushPerfOverlay();
            }

            // A light bar color set before init was only kept in the field.
            pushLightBarColor();

        } catch (RuntimeException e) {
            // initialized stays false, so later frames are freed instead of drawn. The error
            // handler is notified and the exception is rethrown to the caller.
            Logger.error(e, "[MetalRendererBackend]: Failed to initialize Metal renderer");
            if (rendererErrorEventHandler != null) {
                rendererErrorEventHandler.onRenderingError();
            }
            throw new IllegalStateException("Could not initialize Metal renderer", e);
        }

        // The pacer starts only after the renderer is initialized. If the FramePacingInfo reports
        // no support, or start throws, this switches to the rendering thread.
        if (!Objects.equals(FramePacingMode.OFF, framePacingMode)) {
            initFramePacingHandler(restartFramePacingInfo);
        }

        // Overlay input starts last, so its callbacks cannot reach an uninitialized renderer.
        overlayInput.init(window, width, height, allowMicButton, allowFullscreenButton);
    }

    /**
     * Only FrameGeneration.ENABLED with a known size up to 1920x1080 allows it. Example: 1920x1080
     * is 2,073,600 pixels and is allowed; 2560x1440 is 3,686,400 and is refused; a 0 width is
     * refused.
     */
    private static boolean allowsFrameGeneration(FrameGeneration frameGeneration, int videoWidth, int videoHeight) {
        if (!Objects.equals(FrameGeneration.ENABLED, frameGeneration)) return false;
        // Unknown source size keeps frame generation off.
        if (videoWidth <= 0 || videoHeight <= 0) return false;
        return videoWidth * videoHeight <= FRAME_GENERATION_MAX_SOURCE_PIXELS;
    }

    /**
     * Builds the handler without starting it; the FramePacingInfo overload below starts it once
     * the native renderer exists.
     */
    private void initFramePacingHandler(FramePacingMode framePacingMode) {
        this.framePacingHandler = new FramePacingHandler(framePacingMode, frameGenerationAllowed);
    }

    private void initFramePacingHandler(FramePacingInfo framePacingInfo) {
        // Null when pacing is off or an earlier start already fell back.
        if (framePacingHandler == null) return;
        try {
            if (!framePacingInfo.isFramePacingEnabled()) {
                throw new IllegalStateException("Frame pacing enabled but not supported on the system.");
            }

            // The backend passes itself as the renderer, so the pacer calls back into render,
            // waitToRender and the frame generation methods.
            framePacingHandler.start(framePacingInfo.ptr1(), framePacingInfo.ptr2(), streamFps, framePacingInfo.displayFps(), this);
        } catch (Exception e) {
            // Any failure, including missing pacing support, drops the handler for the session.
            // getFrameGenerationMultiplier then returns 0, and frames go through the queue and the
            // rendering thread.
            Logger.error(e, "[MetalRendererBackend]: Frame pacing will not be used; falling back to rendering thread");

            this.framePacingHandler = null;
            initRenderingThread();
        }
    }

    /**
     * Daemon, so a thread still running does not keep the JVM alive; onDispose interrupts and
     * joins it.
     */
    private void initRenderingThread() {
        renderingThread = createRenderingThread();
        renderingThread.setDaemon(true);
        renderingThread.setName("MetalRendering");
        renderingThread.start();
    }

    @Override
    public void onFrameBufferResize(int width, int height) {
        // The size is not stored before init or after dispose; onInit records its own starting
        // size.
        if (!initialized || disposed) return;
        // A zero or negative size is dropped, so the last valid size stays in use.
        if (width <= 0 || height <= 0) return;

        this.currentWidth = width;
        this.currentHeight = height;
        overlayInput.onResize(width, height);
        // Render loop will pick up the new size
    }

    @Override
    public void onWindowClose() {
        // Nothing special to do
    }

    /**
     * State 0 is a release and 1 a press. A release that ends a split drag, and a press that
     * starts one, are consumed here and never reach the overlay.
     */
    @Override
    public void onWindowMouseLeft(double x, double y, int windowWidth, int windowHeight, float xScale, float yScale, int state) {
        // Releasing the mouse ends a split line drag.
        if (state == 0 && splitDragging) {
            splitDragging = false;
            return;
        }
        // A press starts a split line drag while a split view is active, no account picker is shown and the point is above the controller bar.
        if (state == 1 && splitLineActive && !playerPickerShown && y < (double) windowHeight - APPLE_VSR_BAR_HEIGHT_POINTS) {
            splitDragging = true;
            splitX = videoFractionAtX(x, windowWidth, windowHeight);
            return;
        }
        overlayInput.onMouseLeft(x, y, windowWidth, windowHeight, xScale, yScale, state);
    }

    @Override
    public void onWindowMouseDrag(double x, double y, int windowWidth, int windowHeight, float xScale, float yScale) {
        // While dragging, each move only updates splitX; the thread that renders frames applies it
        // on its next frame.
        if (splitDragging) {
            splitX = videoFractionAtX(x, windowWidth, windowHeight);
            return;
        }
        overlayInput.onMouseDrag(x, y, windowWidth, windowHeight, xScale, yScale);
    }

    /// The split line position for a window x, as fraction of the video frame.
    private float videoFractionAtX(double x, int windowWidth, int windowHeight) {
        // Delegates to the DX backend's helper with the current aspect mode and target aspect, so
        // the split line follows letterboxing, zoom and stretch the same way there.
        return AbstractDxRendererBackend.videoFractionAtX(x, windowWidth, windowHeight,
                videoWidth, videoHeight, aspectMode, targetAspect);
    }

    /**
     * Every move is checked against the top hover strip and is then always forwarded to overlay
     * input.
     */
    @Override
    public void onMouseMove(double x, double y, int windowWidth, int windowHeight, float xScale, float yScale) {
        // Hovering the top strip reveals a collapsed perf overlay.
        revealCollapsedPerfOverlay(y);
        overlayInput.onMouseMove(x, y, windowWidth, windowHeight, xScale, yScale);
    }

    /**
     * Runs once. It stops the frame producers first, then frees queued frames, detaches input and
     * overlay callbacks, and finally disposes the native renderer on the FX thread.
     */
    @Override
    public void onDispose() {
        if (disposed) return;
        disposed = true;
        Logger.info("[MetalRendererBackend]: Disposing Metal renderer backend");

        // With no handler this counts as stopped; otherwise the result of stop() tells whether the
        // pacer's render thread has ended.
        boolean renderingThreadStopped = (framePacingHandler == null || framePacingHandler.stop());

        if (renderingThread != null) {
            // The interrupt wakes the thread from its sleep or poll, which ends its loop through
            // InterruptedException; join then waits for it to finish.
            try {
                renderingThread.interrupt();
                renderingThread.join();
            } catch (SecurityException | InterruptedException ignored) {
            }
        }

        // Remove queued frames and release them
        cleanup();
        // Clean up Java overlay rendering/input + dialog listeners
        overlayInput.dispose();
        // Cancel a pending perf overlay hide.
        stopPerfOverlayArrowHide();
        // Stop receiving overlay callbacks from the native renderer.
        metalRenderer.removeOverlayListener();

        // Clears the live upscaler label only when onInit published one.
        if (this.appleVsrPlan != null || this.noiseFilterPlan != null) AppleVsrSupport.setLiveLabel(null);

        // The native renderer is disposed only when no pacer thread can still be rendering with
        // it; otherwise it is deliberately left alive.
        if (renderingThreadStopped) {
            Platform.runLater(() -> {
                try {
                    metalRenderer.dispose();
                } catch (Throwable t) {
                    Logger.error(t, "[MetalRendererBackend]: Error during Metal renderer dispose");
                }
            });
        } else {
            Logger.error("[MetalRendererBackend]: frame pacing render thread still active, skipping Metal renderer dispose to avoid releasing it in use");
        }
    }

    @Override
    public void onFullscreenChange(boolean isFullscreen) {
        // Fullscreen changes only update the native overlay visuals and hit areas; window size
        // changes arrive through onFrameBufferResize.
        if (disposed) return;

        // Update overlay visuals + hit detection
        metalRenderer.setFullscreenState(isFullscreen);
    }

    @Override
    public void onDisplayRefreshRateChange(int displayRefreshRate) {
        // Only the pacer uses the display refresh rate, so nothing happens without a handler.
        if (disposed) return;
        if (framePacingHandler == null) return;
        framePacingHandler.updateDisplayFps(displayRefreshRate);
    }

    @Override
    public void onDisplayIdChange(long displayId) {
        if (disposed) return;
        if (framePacingHandler == null) return;
        try {
            framePacingHandler.updateDisplayId(displayId);
        } catch (UnsatisfiedLinkError e) {
            // The native pacer cannot switch displays.
            Logger.warn("[MetalRendererBackend]: Native pacer cannot follow the window between displays");
        }
    }

    @Override
    public void onDisplayChange() {
        // nothing special to do here
    }

    /**
     * Takes ownership of every non-null frame: it is freed here, queued for the rendering thread,
     * or submitted to the pacer.
     */
    @Override
    public void renderAVFrame(AVFrame frame) {
        if (frame == null) return;

        try {
            if (!initialized || disposed) {
                avutil.av_frame_free(frame);
                return;
            }

            // When the queue is full, the oldest frame is replaced, so the newest frame always
            // gets in and latency stays at most four frames.
            if (framePacingHandler == null) {
                boolean queued = avFrameQueue.offer(frame);
                // A full queue after dispose means nobody will drain it, so the new frame is freed
                // and the queue emptied.
                if (!queued && disposed) {
                    avutil.av_frame_free(frame);
                    cleanup();
                    return;
                }

                if (!queued) {
                    takeAndOfferNextFrame(frame);
                }
            } else {
                framePacingHandler.submitFrame(frame);
            }
        } catch (Throwable t) {
            // Any failure frees the frame, logs it and notifies the error handler.
            Logger.error(t, "[MetalRendererBackend]: Exception in renderAVFrame");
            avutil.av_frame_free(frame);
            if (rendererErrorEventHandler != null) {
                rendererErrorEventHandler.onRenderingError();
            }
        }
    }

    @Override
    public boolean requestScreenshot(Path targetFile) {
        if (!initialized || disposed) return false;
        if (targetFile == null) return false;

        // Splits the path into a directory and a file name for the native call. Example:
        // "shot.png" with no parent uses directory "." and name "shot.png".
        Path parent = targetFile.getParent();
        String dir = parent != null ? parent.toString() : ".";
        String fileName = targetFile.getFileName().toString();

        try {
            return metalRenderer.requestSaveCurrentFrame(dir, fileName);
        } catch (Throwable t) {
            Logger.error(t, "[MetalRendererBackend]: Failed to request screenshot");
            return false;
        }
    }

    // ------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------

    private void renderOneFrameWithMetal(AVFrame frame) {
        // Only VideoToolbox hardware frames are drawn; any other format is logged and skipped. The
        // caller frees the frame in every case.
        int format = frame.format();

        // 157 = AV_PIX_FMT_VIDEOTOOLBOX
        if (format == 157) {
            // For VideoToolbox frames, data[3] carries the CVPixelBuffer, so its address is what
            // the native renderer reads.
            BytePointer data3 = frame.data(3);
            if (data3 != null && data3.address() != 0L) {
                // data[3] holds the CVPixelBuffer pointer
                long cvPixelBufferPtr = data3.address();

                // Set up Apple video enhancement before rendering this frame.
                prepareAppleVsrFrame();

                metalRenderer.renderAvFrame(cvPixelBufferPtr);
            } else {
                Logger.warn("[MetalRendererBackend]: AV_PIX_FMT_VIDEOTOOLBOX frame has null data(3)");
            }
        } else {
            Logger.warn("[MetalRendererBackend]: Received AVFrame with unsupported format {} – only AV_PIX_FMT_VIDEOTOOLBOX is expected on macOS Metal path", format);
        }
    }

    /// Pushes the scaler and noise filter plans to the renderer on the first frame, then applies split line moves
    /// and refreshes the live label and logged stats.
    private void prepareAppleVsrFrame() {
        // Reads the volatile plans once into locals, so this frame works on a single consistent
        // pair even if the fields change meanwhile.
        AppleVsrSupport.Plan plan = this.appleVsrPlan;
        AppleVsrSupport.NoiseFilterPlan noiseFilter = this.noiseFilterPlan;
        if (plan == null && noiseFilter == null) return;

        // On the first frame only, the scaler and noise filter are switched on. splitLineActive
        // becomes true only if a split view feature actually came up.
        if (!this.appleVsrPushed) {
            this.appleVsrPushed = true;
            if (plan != null && plan.runsScaler()) {
                boolean on = metalRenderer.setAppleVideoSuperResolution(plan.mode(), plan.scale(), plan.splitView());
                this.splitLineActive = on && plan.splitView();
                if (!on) Logger.warn("[MetalRendererBackend]: Apple Video Super Resolution did not come up, {}", plan.metalFx() ? "MetalFX instead" : "no upscaling");
            }
            if (noiseFilter != null && noiseFilter.runs()) {
                boolean split = AppleVsrSupport.noiseFilterSplitView(appleVsrSettings);
                this.noiseFilterUp = metalRenderer.setAppleNoiseFilter(true, AppleVsrSupport.noiseFilterStrength(appleVsrSettings), split);
                // The OR keeps the split line active when the scaler already enabled it, even if
                // the noise filter has no split view.
                this.splitLineActive |= this.noiseFilterUp && split;
                if (!this.noiseFilterUp) Logger.warn("[MetalRendererBackend]: Apple's noise filter did not come up, frames go unfiltered");
            }
        }
        // split line tracks
        if (this.splitLineActive) {
            float askedSplitX = this.splitX;
            if (!Float.isNaN(askedSplitX) && askedSplitX != this.splitXApplied) {
                this.splitXApplied = askedSplitX;
                metalRenderer.setAppleVideoSuperResolutionSplitX(askedSplitX);
            }
        }
        boolean scalerUp = plan != null && plan.runsScaler();
        // With neither feature running there is no live state to report.
        if (!scalerUp && !this.noiseFilterUp) return;
        long nowNanos = System.nanoTime();
        // Throttled to once per 500 ms. Example: at 60 fps, about one frame in thirty queries the
        // native stats.
        if (nowNanos - this.appleVsrLabelAtNanos < APPLE_VSR_LABEL_INTERVAL_NANOS) return;
        this.appleVsrLabelAtNanos = nowNanos;

        String label = this.upscalerLabel;
        int statsPresent = 0;
        if (scalerUp) {
            statsPresent = metalRenderer.getAppleVideoSuperResolutionStats(appleVsrStats);
            // The first stats value is the scaler state; when the native side reports nothing,
            // state 3 is used for the label.
            int state = statsPresent > 0 ? (int) appleVsrStats[0] : 3;
            label = AppleVsrSupport.labelOf(plan, state);
        }
        int noiseFilterPresent = 0;
        if (this.noiseFilterUp) noiseFilterPresent = metalRenderer.getAppleNoiseFilterStats(noiseFilterStats);
        // The noise filter counts as live only when its first stats value equals 1.
        boolean filteringLive = noiseFilterPresent > 0 && (int) noiseFilterStats[0] == 1;
        AppleVsrSupport.setLiveLabel(AppleVsrSupport.withNoiseFilter(label, filteringLive));
        // Logs on the first pass and then at most every 10 s, and only for a stats array that the
        // native side filled completely.
        if (this.appleVsrLoggedAtNanos == 0 || nowNanos - this.appleVsrLoggedAtNanos >= APPLE_VSR_LOG_INTERVAL_NANOS) {
            this.appleVsrLoggedAtNanos = nowNanos;
            if (statsPresent >= appleVsrStats.length) AppleVsrSupport.logState(appleVsrStats);
            if (noiseFilterPresent >= noiseFilterStats.length) AppleVsrSupport.logState(noiseFilterStats);
        }
    }

    /**
     * The loop keeps running until disposed or interrupted. It first waits for a frame without
     * taking it, then on each pass applies a pending resize, polls up to 8 ms for a frame, renders
     * it and frees it.
     */
    private Thread createRenderingThread() {
        return new Thread(() -> {
            int lastWidth = 0;
            int lastHeight = 0;

            // Wait until the first frame arrives before rendering.
            boolean firstFrameReceived = false;
            try {
                while (!disposed) {
                    if (!firstFrameReceived) {
                        // peek leaves the first frame in the queue, so it is rendered by the
                        // normal poll path below.
                        AVFrame possibleNextFrame = avFrameQueue.peek();
                        if (possibleNextFrame == null) {
                            Thread.sleep(2);
                            continue;
                        }
                        firstFrameReceived = true;
                    }

                    // Follow window size changes.
                    if (lastWidth != currentWidth || lastHeight != currentHeight) {
                        // Resizing happens on this thread, between frames, so the native drawable
                        // never changes size in the middle of a render.
                        metalRenderer.resize(currentWidth, currentHeight);
                        lastWidth = currentWidth;
                        lastHeight = currentHeight;
                    }

                    // Take next frame to render from queue with a short blocking wait
                    AVFrame avFrame = avFrameQueue.poll(8, TimeUnit.MILLISECONDS);
                    if (avFrame == null) continue;

                    // A frame taken after dispose began is freed instead of being drawn into a
                    // renderer that is being torn down.
                    if (disposed) {
                        avutil.av_frame_free(avFrame);
                        continue;
                    }

                    try {
                        renderOneFrameWithMetal(avFrame);
                    } catch (Throwable t) {
                        Logger.error(t, "[MetalRendererBackend]: Error while rendering frame on rendering thread");
                    } finally {
                        // The frame is always freed here, even when rendering threw, because this
                        // thread owns it once it has been polled.
                        avutil.av_frame_free(avFrame);
                    }
                }
            } catch (InterruptedException ignored) {
            }
        });
    }

    /**
     * Called when the queue is full: drops the oldest queued frame to make room for the new one.
     */
    private void takeAndOfferNextFrame(AVFrame frame) {
        // free the oldest buffered frame and then add new frame to queue
        AVFrame droppingAvFrame = avFrameQueue.poll();
        // Null means the consumer emptied the queue in the meantime, so the new frame is simply
        // offered again. Example: with A to D queued and E arriving, A is freed and E is queued
        // behind D.
        if (droppingAvFrame == null) {
            boolean queued = avFrameQueue.offer(frame);
            // If even this offer fails, the new frame is freed and the whole backlog dropped, so
            // no frame leaks.
            if (!queued) {
                avutil.av_frame_free(frame);
                cleanup();
            }
            return;
        }

        avutil.av_frame_free(droppingAvFrame);
        boolean queued = avFrameQueue.offer(frame);
        if (!queued) {
            avutil.av_frame_free(frame);
            cleanup();
        }
    }

    @Override
    public void cleanup() {
        // Each polled frame is freed before the next poll; clear() afterwards removes anything
        // left without freeing it.
        AVFrame avFrame = avFrameQueue.poll();
        while (avFrame != null) {
            avutil.av_frame_free(avFrame);
            avFrame = avFrameQueue.poll();
        }

        avFrameQueue.clear();
    }

    @Override
    public void firstShow() {
        overlayInput.firstShow();
    }

    @Override
    public boolean render(AVFrame avFrame, FramePacingRendererContext rendererContext) {
        // Pacer render callback: every non-null frame is freed before returning, and true is
        // returned only when the native render call completed.
        boolean renderingWasCalled = false;
        if (!initialized) {
            if (avFrame != null) {
                avutil.av_frame_free(avFrame);
            }
            return false;
        }

        // A null frame counts one more empty slot in the pacer context; any real frame resets that
        // count to zero.
        if (avFrame == null) {
            rendererContext.avFrameNullCounter++;

            return false;
        } else {
            rendererContext.avFrameNullCounter = 0;
        }

        if (disposed) {
            avutil.av_frame_free(avFrame);
            return false;
        }

        try {
            renderOneFrameWithMetal(avFrame);
            renderingWasCalled = true;

            rendererContext.firstFrameRendered = true;
        } catch (Throwable t) {
            Logger.error(t, "[Frame Pacing][Metal]: Error while rendering paced frame");
            rendererContext.renderingErrors.incrementAndGet();

            // Failures are counted only before the first frame has ever rendered. The 121st such
            // failure notifies the error handler once, on the FX thread, and later failures only
            // increment renderingErrors.
            if (!rendererContext.firstFrameRendered && !rendererContext.rendererErrorListenerNotified) {
                rendererContext.renderingStartErrorCounter++;

                // Report a rendering error after more than 120 failed attempts before the first frame
                if (rendererContext.renderingStartErrorCounter > 120) {
                    rendererContext.rendererErrorListenerNotified = true;
                    if (rendererErrorEventHandler != null) {
                        Platform.runLater(rendererErrorEventHandler::onRenderingError);
                    }
                }
            }
        } finally {
            avutil.av_frame_free(avFrame);
        }

        return renderingWasCalled;
    }

    /**
     * Nothing to release here: frames are freed per call and the native renderer is disposed in
     * onDispose.
     */
    @Override
    public void cleanUpRenderer(FramePacingRendererContext rendererContext) {
    }

    @Override
    public void waitToRender(FramePacingRendererContext rendererContext) {
        // Pacer hook before each render: applies a window size change on the pacer thread and
        // records it in the context so it is applied only once.
        if (!initialized || disposed) return;

        // Update window size on change
        if (rendererContext.width != currentWidth || rendererContext.height != currentHeight) {
            rendererContext.width = currentWidth;
            rendererContext.height = currentHeight;

            metalRenderer.resize(currentWidth, currentHeight);
        }
    }

    /**
     * Called if frame generation is active. Hands the real frame to the native renderer for frame generation.
     * Returns false when frame generation could not be started or the frame could not be decoded.
     */
    @Override
    public boolean decodeRealFrame(AVFrame avFrame, FramePacingRendererContext rendererContext) {
        // A null frame counts as handled. Before init a frame is freed and true is returned, so
        // the pacer keeps going; after dispose false is returned.
        if (avFrame == null) return true;
        if (!initialized || disposed) {
            avutil.av_frame_free(avFrame);
            return !disposed;
        }

        rendererContext.avFrameNullCounter = 0;

        try {
            // Native frame generation is switched on lazily with the first real frame. A refusal
            // returns false, and the next call tries again because the flag stays false.
            if (!frameGenerationStarted) {
                if (!startNativeFrameGeneration()) return false;
                frameGenerationStarted = true;
            }
            int decodeResult = decodeRealFrameWithMetal(avFrame);
            // A negative result switches frame generation off.
            if (decodeResult < 0) {
                stopNativeFrameGeneration();
                return false;
            }
            rendererContext.firstFrameRendered = true;
            return true;
        } catch (Throwable t) {
            Logger.error(t, "[MetalRendererBackend]: Error while decoding frame for frame generation");
            // stopNativeFrameGeneration clears the started flag, so a later call tries to turn
            // frame generation on again.
            stopNativeFrameGeneration();
            return false;
        } finally {
            // The native side gets only the pixel buffer pointer for the call, so the frame is
            // freed in every path.
            avutil.av_frame_free(avFrame);
        }
    }

    @Override
    public boolean presentLatestRealFrame(FramePacingRendererContext rendererContext) {
        if (!initialized || disposed) return false;
        try {
            // Shows the most recent real frame handed over by decodeRealFrame; a failure is
            // counted in the context and false is returned.
            metalRenderer.presentLatestReal();
            return true;
        } catch (Throwable t) {
            Logger.error(t, "[MetalRendererBackend]: Error while presenting the latest real frame");
            rendererContext.renderingErrors.incrementAndGet();
            return false;
        }
    }

    @Override
    public boolean renderInterpolatedFrame(float phase, FramePacingRendererContext rendererContext) {
        if (!initialized || disposed) return false;
        try {
            // The phase is passed through unchanged; the native result says whether a generated
            // frame was drawn.
            return metalRenderer.renderInterpolated(phase);
        } catch (Throwable t) {
            Logger.error(t, "[MetalRendererBackend]: Error while rendering a generated frame");
            rendererContext.renderingErrors.incrementAndGet();
            return false;
        }
    }

    @Override
    public double getFrameGenerationMultiplier() {
        FramePacingHandler handler = this.framePacingHandler;
        // Zero without a handler, which includes the fallback after a failed pacer start.
        return handler != null ? handler.getFrameGenerationMultiplier() : 0d;
    }

    @Override
    public int getStreamFps() {
        return streamFps;
    }

    /**
     * Mirrors renderOneFrameWithMetal, but returns the native decode result. Unusable frames
     * return 0, which decodeRealFrame treats as success.
     */
    private int decodeRealFrameWithMetal(AVFrame frame) {
        int format = frame.format();

        // 157 = AV_PIX_FMT_VIDEOTOOLBOX
        if (format == 157) {
            BytePointer data3 = frame.data(3);
            if (data3 != null && data3.address() != 0L) {
                // The scaler and noise filter are set up here too, because with frame generation
                // this is the only place real frames reach the renderer.
                prepareAppleVsrFrame();
                return metalRenderer.decodeRealFrame(data3.address());
            } else {
                Logger.warn("[MetalRendererBackend]: AV_PIX_FMT_VIDEOTOOLBOX frame has null data(3)");
                return 0;
            }
        } else {
            Logger.warn("[MetalRendererBackend]: Received AVFrame with unsupported format {} – only AV_PIX_FMT_VIDEOTOOLBOX is expected on macOS Metal path", format);
            return 0;
        }
    }

    /**
     * True only when the native side accepts. A missing native entry point or any other error is
     * logged and reported as false.
     */
    private boolean startNativeFrameGeneration() {
        try {
            if (metalRenderer.setFrameGeneration(true)) {
                Logger.info("[MetalRendererBackend]: Frame generation on");
                return true;
            }
            Logger.warn("[MetalRendererBackend]: Renderer refused frame generation, rendering real frames only");
            return false;
        } catch (UnsatisfiedLinkError e) {
            Logger.warn("[MetalRendererBackend]: Native renderer without frame generation support");
            return false;
        } catch (Throwable t) {
            Logger.error(t, "[MetalRendererBackend]: Could not turn on frame generation");
            return false;
        }
    }

    private void stopNativeFrameGeneration() {
        // The flag is cleared before the native call, so a throwing call still leaves the backend
        // ready to restart frame generation.
        this.frameGenerationStarted = false;
        try {
            metalRenderer.setFrameGeneration(false);
        } catch (Throwable t) {
            Logger.error(t, "[MetalRendererBackend]: Could not turn off frame generation");
        }
    }

    @Override
    public boolean isMicEnabled() {
        return micEnabled.get();
    }

    @Override
    public void setMicButtonState(boolean enabled) {
        micEnabled.set(enabled);
    }

    @Override
    public void setVideoFormat(VideoFormat videoFormat) {
        // A null format is ignored. Aspect fields update right away; the ambient mode is pushed
        // only when the new format changes it.
        if (videoFormat == null || disposed) return;

        this.aspectMode = aspectModeOf(videoFormat);
        this.targetAspect = AspectRatioUtil.getNativeTargetAspect(videoFormat);
        this.aspectModeIndex = videoFormat.ordinal();

        // Push the ambient mode only when it changed
        int newAmbientMode = AmbientBackgroundUtil.getNativeAmbientMode(videoFormat, ambientBackgroundMode);
        boolean ambientModeChanged = newAmbientMode != this.ambientMode;
        this.ambientMode = newAmbientMode;

        // The aspect mode and the aspect button are pushed on every call, even when the format is
        // unchanged.
        metalRenderer.setAspectMode(aspectMode, targetAspect);
        metalRenderer.setAspectButton(allowAspectButton, aspectModeIndex);

        if (ambientModeChanged) {
            pushAmbientMode();
        }
    }

    @Override
    public void setPerfOverlayLine(String line) {
        if (!allowPerfOverlay || disposed) return;
        // A null line is stored as empty.
        this.perfOverlayLine = line != null ? line : "";
        // The collapsed view is only pushed on reveal, with the latest line.
        if (perfOverlayCollapsed) return;
        pushPerfOverlay();
    }

    @Override
    public void setJoinHint(boolean visible, String sentence) {
        if (disposed) return;
        // A hidden hint always sends an empty sentence, so stale text is never kept.
        metalRenderer.setJoinHint(visible, visible && sentence != null ? sentence : "");
    }

    @Override
    public void setPadOverlay(int seats, int connectedMask, int joinedMask, String names) {
        if (disposed || hideOnscreenControls) return;
        this.padOverlaySeats = seats;
        this.padOverlayConnectedMask = connectedMask;
        this.padOverlayJoinedMask = joinedMask;
        // Names are cleared when there are no seats or names is null.
        this.padOverlayNames = seats > 0 && names != null ? names : "";
        pushPadOverlay();
    }

    @Override
    public void setPadOverlayHold(boolean held) {
        // An unchanged hold value returns before any native call.
        if (disposed || hideOnscreenControls || padOverlayHeld == held) return;
        this.padOverlayHeld = held;
        pushPadOverlay();
    }

    /**
     * Sends every stored pad field at once, so a hold change never loses the seat and mask data.
     */
    private void pushPadOverlay() {
        metalRenderer.setPadOverlay(padOverlaySeats, padOverlayConnectedMask, padOverlayNames,
                padOverlayJoinedMask, padOverlayHeld);
    }

    @Override
    public boolean showPlayerPicker(PlayerPickerData data) {
        // Returns false once the renderer is known to lack a picker; the caller then seats the
        // player itself.
        if (disposed || playerPickerUnsupported) return false;
        return pushPlayerPicker(true, data);
    }

    @Override
    public void hidePlayerPicker() {
        if (disposed || playerPickerUnsupported) return;
        pushPlayerPicker(false, null);
    }

    @Override
    public void showPlayerPickerAvatars(int count, int slotMask, byte[] rgbaPixels) {
        // After the first missing native entry point, avatar updates stop for the session and the
        // tiles keep their letters.
        if (disposed || playerPickerUnsupported || playerPickerAvatarsUnsupported) return;
        try {
            metalRenderer.setPlayerPickerAvatars(count, slotMask, rgbaPixels);
        } catch (UnsatisfiedLinkError e) {
            this.playerPickerAvatarsUnsupported = true;
            Logger.info("[MetalRenderer]: the native renderer draws no avatars on the account picker, its tiles keep their letters");
        }
    }

    /// Hands the account picker data to the native renderer, false when the renderer has no account picker.
    private boolean pushPlayerPicker(boolean shown, PlayerPickerData data) {
        // playerPickerShown is set before the native call, so split line drags are blocked as soon
        // as a picker is requested.
        this.playerPickerShown = shown && data != null;
        try {
            if (!shown || data == null) {
                // Hiding sends zeroed numbers, empty strings and null QR data.
                metalRenderer.setPlayerPicker(false, 0, 0, 0, "", "", "", "", "", "", "", "", false, 0, null, 0);
            } else {
                metalRenderer.setPlayerPicker(true, data.page(), data.focused(), data.accountCount(),
                        data.title(), data.message(), data.hint(), data.accountNames(), data.monograms(),
                        data.newAccountText(), data.cancelText(), data.backText(), data.showBackButton(),
                        data.qrModuleCount(), data.qrModules(), data.typedDigits());
            }
            return true;
        } catch (UnsatisfiedLinkError e) {
            // The missing native method is remembered, so show and hide become no-ops for the rest
            // of the session.
            this.playerPickerUnsupported = true;
            Logger.info("[MetalRenderer]: the native renderer draws no account picker, the session seats the player itself");
            return false;
        }
    }

    /// An account picker tile or button was focused or chosen.
    /// @param event 0 = focus, 1 = choose, 2 = cancel, 3 = back
    /// @param tile account index
    @SuppressWarnings("unused")
    public void onPlayerPickerEvent(int event, int tile) {
        // Native picker callbacks are dropped after dispose; unknown event codes are only logged.
        if (disposed) return;
        switch (event) {
            case 0 -> uiEventHandler.onPlayerPickerFocus(tile);
            case 1 -> uiEventHandler.onPlayerPickerChoose(tile);
            case 2 -> uiEventHandler.onPlayerPickerCancel();
            case 3 -> uiEventHandler.onPlayerPickerBack();
            default -> Logger.warn("[MetalRenderer]: unknown account picker event {}", event);
        }
    }

    /// Reveals the collapsed perf overlay whenever the cursor reaches the top strip.
    private void revealCollapsedPerfOverlay(double y) {
        // Example: with the overlay collapsed, a move at y = 50 is inside the 76-pixel strip and
        // reveals it; y = 100 is ignored. Each qualifying move restarts the 2.5 s hide timer, so
        // the overlay stays while the cursor hovers.
        if (!allowPerfOverlay || disposed) return;
        if (!perfOverlayCollapsed) return;
        if (y > PERF_HOVER_STRIP_HEIGHT) return;
        if (!perfOverlayOnScreen) {
            perfOverlayOnScreen = true;
            pushPerfOverlay();
        }
        restartPerfOverlayArrowHide();
    }

    private void pushPerfOverlay() {
        if (!allowPerfOverlay || disposed) return;
        // Sends visibility, collapsed state and the latest line together, so the native overlay
        // always reflects all three.
        metalRenderer.setPerfOverlay(perfOverlayOnScreen, perfOverlayCollapsed, perfOverlayLine);
    }

    /// Re-arms the hide timer on the FX thread.
    private void restartPerfOverlayArrowHide() {
        // The hide timer is always started on the JavaFX application thread; calls from other
        // threads are posted there.
        if (Platform.isFxApplicationThread()) perfOverlayArrowHide.playFromStart();
        else Platform.runLater(perfOverlayArrowHide::playFromStart);
    }

    /// Cancels a pending hide on the FX thread.
    private void stopPerfOverlayArrowHide() {
        // Cancellation goes through the FX thread too, so it runs in order with any pending
        // restart.
        if (Platform.isFxApplicationThread()) perfOverlayArrowHide.stop();
        else Platform.runLater(perfOverlayArrowHide::stop);
    }

    private void pushAmbientMode() {
        // Skipped for the rest of the session once the native call is known to be missing.
        if (!ambientSupportedByNative) return;
        try {
            metalRenderer.setAmbientMode(ambientMode);
        } catch (UnsatisfiedLinkError e) {
            ambientSupportedByNative = false;
            Logger.warn("[MetalRendererBackend]: Native renderer without ambient background support, keeping black bars");
        }
    }

    @Override
    public void setLightBarColor(int rgb) {
        // Stored even before init or after dispose; pushLightBarColor sends it only while
        // initialized and not disposed.
        this.lightBarArgb = rgb;
        pushLightBarColor();
    }

    /// No-op until init, the color is kept in the field and pushed during init.
    private void pushLightBarColor() {
        // Returns quietly before init, after dispose, or once native support is known to be
        // missing.
        if (disposed || !initialized || !lightBarSupportedByNative) return;
        try {
            metalRenderer.setLightBarColor(lightBarArgb);
        } catch (UnsatisfiedLinkError e) {
            lightBarSupportedByNative = false;
            Logger.warn("[MetalRendererBackend]: Native renderer without light bar stripe support, drawing no stripe");
        }
    }

    private void pushTouchpadWidthFraction() {
        try {
            // Unlike ambient and light bar, a missing entry point is not remembered, but this runs
            // only once, from onInit.
            metalRenderer.setTouchpadWidthFraction(touchpadWidthFraction);
        } catch (UnsatisfiedLinkError e) {
            Logger.warn("[MetalRendererBackend]: Native renderer without touchpad width support, drawing it full width");
        }
    }

    /// Maps the video format to the native aspect mode: 0 = normal, 1 = zoomed, 2 = stretched.
    private static int aspectModeOf(VideoFormat videoFormat) {
        // A null format maps to 0 = normal.
        if (videoFormat == null) return 0;
        // Example: STRETCHED maps to 2, ZOOMED to 1, and any other format to 0.
        return switch (videoFormat) {
            case STRETCHED -> 2;
            case ZOOMED -> 1;
            default -> 0;
        };
    }

    @Override
    public void hideDialog() {
        // Only clears the overlay's dialog flag; the native dialog is not touched here.
        overlayInput.setDialogShown(false);
    }

    @Override
    public void showStandardDialogData(String dialogTitle, String dialogMessage, String leftButtonText, String rightButtonText) {
        if (disposed) return;
        // Marks the dialog shown before the native call, so overlay input stops treating clicks as
        // stream input.
        overlayInput.setDialogShown(true);
        // Dialog id 0 = standard dialog
        metalRenderer.showDialog(0, 1,
                dialogTitle, dialogMessage, "", LocalizationManager.getString("ok"), leftButtonText);
    }

    @Override
    public void showTerminateDialogData(String dialogTitle, String checkboxText, String leftButtonText, String rightButtonText) {
        if (disposed) return;
        // Reset on every show, so the answer from an earlier terminate dialog cannot carry over.
        shouldPutConsoleToSleep = false;
        overlayInput.setDialogShown(true);
        // Dialog id 100 = terminate dialog with the sleep checkbox
        metalRenderer.showDialog(100, 1,
                dialogTitle, leftButtonText, checkboxText, LocalizationManager.getString("ok"), LocalizationManager.getString("cancel"));
    }

    @Override
    public boolean shouldPutConsoleToSleep() {
        // Only onDialogResult sets this, when the terminate dialog is confirmed with button 0.
        return shouldPutConsoleToSleep;
    }

    @Override
    public void showContentNotStreamable() {
        if (disposed) return;
        // Shows the "cannot be streamed" text that onInit passed to the native overlay config.
        metalRenderer.setCenterMessageVisible(true);
    }

    @Override
    public void hideContentNotStreamable() {
        if (disposed) return;
        metalRenderer.setCenterMessageVisible(false);
    }

    @Override
    public boolean useDefaultLocaleRendering() {
        // Always false for this backend.
        return false;
    }

    /// Overlay button callbacks from the native renderer
    @SuppressWarnings("unused")
    public void onPsButtonPressed() {
        // Press and release callbacks from the native overlay are forwarded one to one as overlay
        // button events.
        if (disposed) return;
        overlayInput.onButtonPress(UiState.UiButton.PS_BUTTON);
    }

    @SuppressWarnings("unused")
    public void onPsButtonReleased() {
        if (disposed) return;
        overlayInput.onButtonRelease(UiState.UiButton.PS_BUTTON);
    }

    @SuppressWarnings("unused")
    public void onOptionsPressed() {
        if (disposed) return;
        overlayInput.onButtonPress(UiState.UiButton.OPTIONS_BUTTON);
    }

    @SuppressWarnings("unused")
    public void onOptionsReleased() {
        if (disposed) return;
        overlayInput.onButtonRelease(UiState.UiButton.OPTIONS_BUTTON);
    }

    @SuppressWarnings("unused")
    public void onShareButtonPressed() {
        if (disposed) return;
        overlayInput.onButtonPress(UiState.UiButton.SHARE_BUTTON);
    }

    @SuppressWarnings("unused")
    public void onShareButtonReleased() {
        if (disposed) return;
        overlayInput.onButtonRelease(UiState.UiButton.SHARE_BUTTON);
    }

    @SuppressWarnings("unused")
    public void onMicToggled(boolean enabled) {
        if (disposed) return;

        // The native toggle is a single event, so a press is sent now and the release is posted to
        // the FX thread after it.
        overlayInput.onButtonPress(UiState.UiButton.MIC_BUTTON);
        Platform.runLater(() -> overlayInput.onButtonRelease(UiState.UiButton.MIC_BUTTON));
    }

    @SuppressWarnings("unused")
    public void onCloseClicked() {
        if (disposed) return;

        // Same press-now, release-later pairing as the mic toggle, for the one-shot close click.
        overlayInput.onButtonPress(UiState.UiButton.CLOSE_BUTTON);
        Platform.runLater(() -> overlayInput.onButtonRelease(UiState.UiButton.CLOSE_BUTTON));
    }

    @SuppressWarnings("unused")
    public void onFullscreenClicked() {
        if (disposed) return;

        // One-shot fullscreen click, turned into a press and a later release.
        overlayInput.onButtonPress(UiState.UiButton.FULLSCREEN_BUTTON);
        Platform.runLater(() -> overlayInput.onButtonRelease(UiState.UiButton.FULLSCREEN_BUTTON));
    }

    @SuppressWarnings("unused")
    public void onAspectClicked() {
        if (disposed) return;

        // One-shot aspect click, turned into a press and a later release.
        overlayInput.onButtonPress(UiState.UiButton.ASPECT_BUTTON);
        Platform.runLater(() -> overlayInput.onButtonRelease(UiState.UiButton.ASPECT_BUTTON));
    }

    @SuppressWarnings("unused")
    public void onVolumeDownPressed() {
        if (disposed) return;
        overlayInput.onButtonPress(UiState.UiButton.VOLUME_DOWN_BUTTON);
    }

    @SuppressWarnings("unused")
    public void onVolumeDownReleased() {
        if (disposed) return;
        overlayInput.onButtonRelease(UiState.UiButton.VOLUME_DOWN_BUTTON);
    }

    @SuppressWarnings("unused")
    public void onVolumeUpPressed() {
        if (disposed) return;
        overlayInput.onButtonPress(UiState.UiButton.VOLUME_UP_BUTTON);
    }

    @SuppressWarnings("unused")
    public void onVolumeUpReleased() {
        if (disposed) return;
        overlayInput.onButtonRelease(UiState.UiButton.VOLUME_UP_BUTTON);
    }

    /// Perf overlay was collapsed to its compact view.
    @SuppressWarnings("unused")
    public void onPerfOverlayClosed() {
        // Shows the collapsed view at once and arms the 2.5 s hide timer, so it vanishes unless
        // the cursor hovers the top strip.
        if (disposed || !allowPerfOverlay) return;
        this.perfOverlayCollapsed = true;
        this.perfOverlayOnScreen = true;
        pushPerfOverlay();
        restartPerfOverlayArrowHide();
    }

    /// Perf overlay was flipped back to the normal view.
    @SuppressWarnings("unused")
    public void onPerfOverlayRestored() {
        if (disposed || !allowPerfOverlay) return;
        // The timer is stopped first; its callback also checks perfOverlayCollapsed, so a late
        // firing cannot hide the restored full view.
        stopPerfOverlayArrowHide();
        this.perfOverlayCollapsed = false;
        this.perfOverlayOnScreen = true;
        pushPerfOverlay();
    }

    @SuppressWarnings("unused")
    public void onDialogResult(int dialogId, int button, boolean checkboxChecked) {
        if (disposed) return;
        overlayInput.setDialogShown(false);
        // Any dialog other than the terminate dialog (id 100) reports the right dialog button.
        if (dialogId != 100) {
            overlayInput.onButtonPress(UiState.UiButton.DIALOG_BUTTON_RIGHT);
            Platform.runLater(() -> overlayInput.onButtonRelease(UiState.UiButton.DIALOG_BUTTON_RIGHT));
            return;
        }
        // Any button from 1 up reports the left dialog button and leaves the sleep flag as the
        // show call reset it.
        if (button >= 1) {
            overlayInput.onButtonPress(UiState.UiButton.DIALOG_BUTTON_LEFT);
            Platform.runLater(() -> overlayInput.onButtonRelease(UiState.UiButton.DIALOG_BUTTON_LEFT));
            return;
        }
        // Example: terminate dialog, button 0, checkbox ticked: shouldPutConsoleToSleep becomes
        // true and the right dialog button is reported.
        this.shouldPutConsoleToSleep = checkboxChecked;
        overlayInput.onButtonPress(UiState.UiButton.DIALOG_BUTTON_RIGHT);
        Platform.runLater(() -> overlayInput.onButtonRelease(UiState.UiButton.DIALOG_BUTTON_RIGHT));
    }
}
