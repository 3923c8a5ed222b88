package com.bellarex.psplay.video.desktop.renderer.dx;

import com.conversantmedia.util.concurrent.DisruptorBlockingQueue;
import com.conversantmedia.util.concurrent.SpinPolicy;
import com.bellarex.placebo.ui.UiState;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.preference.enumeration.AmbientBackgroundMode;
import com.bellarex.psplay.preference.enumeration.FrameGeneration;
import com.bellarex.psplay.preference.enumeration.FramePacingMode;
import com.bellarex.psplay.preference.enumeration.FsrUpscaling;
import com.bellarex.psplay.preference.enumeration.OperatingMode;
import com.bellarex.psplay.preference.enumeration.VideoFormat;
import com.bellarex.psplay.util.AmbientBackgroundUtil;
import com.bellarex.psplay.util.AspectRatioUtil;
import com.bellarex.psplay.video.desktop.renderer.NativeRendererBackend;
import com.bellarex.psplay.video.desktop.renderer.PlayerPickerData;
import com.bellarex.psplay.video.desktop.renderer.RendererErrorEventHandler;
import com.bellarex.psplay.video.desktop.renderer.UiEventHandler;
import com.bellarex.psplay.video.desktop.renderer.overlay.DesktopUiController;
import com.bellarex.psplay.video.desktop.renderer.overlay.TouchpadArea;
import com.bellarex.psplay.video.pacing.FramePacingHandler;
import com.bellarex.psplay.video.pacing.FramePacingInfo;
import com.bellarex.psplay.video.pacing.FramePacingRendererContext;

import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avutil;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWNativeWin32;
import org.tinylog.Logger;

/**
 * Shared base of the Direct3D native renderer backends.
 *
 * <p>Everything that is API-neutral lives here: frame-pacing plumbing, the frame queue,
 * resize tracking, and the forwarding of UI controller calls. The backend only talks to the
 * {@link DxNativeRenderer} it is handed. The native renderer is disposed on the JavaFX thread,
 * rendering happens either on a dedicated rendering thread or on the frame pacing pipeline.
 *
 * <p>Subclasses implement the API-specific hooks.
 */
public abstract class AbstractDxRendererBackend implements NativeRendererBackend,
        FramePacingHandler.FrameGenerationRenderer {
    /**
     * Biggest source frame frame generation is offered for, in pixels (1920x1080) –
     * bigger frames get real frames only
     */
    static final int FRAME_GENERATION_MAX_SOURCE_PIXELS = 1920 * 1080;

    /** Notified when rendering fails */
    private final RendererErrorEventHandler rendererErrorEventHandler;

    /** Native renderer every rendering call goes through */
    final DxNativeRenderer dxRenderer;
    /** Prefix for own log lines */
    private final String logTag;
    /** Name of the rendering thread */
    private final String threadName;
    /** API name for own log lines */
    private final String apiName;
    /** Releases a frame once the renderer is done with it */
    private final Consumer<AVFrame> frameReleaser;
    /**
     * Executor for work that has to run on the JavaFX thread (Platform::runLater per default)
     */
    private final Executor javafxExecutor;

    /** True if the backend got initialized by onInit */
    private volatile boolean initialized = false;
    /** True once onInit started, whether or not the native init succeeded */
    private volatile boolean initAttempted = false;
    /**
     * True if the backend got disposed by onDispose,
     * native renderers will not be disposed until the renderer thread is idle, to avoid releasing it in use
     * */
    private volatile boolean disposed = false;
    /** Makes sure only one unrecoverable renderer error is reported */
    private final AtomicBoolean unrecoverableErrorReported = new AtomicBoolean();

    /** Native aspect mode: 0 keeps the aspect, 1 zooms, 2 stretches */
    private volatile int aspectMode;
    /** Native target aspect ratio*/
    private volatile float targetAspect;
    /** The configured ambient background mode */
    private final AmbientBackgroundMode ambientBackgroundMode;
    /**
     * Native ambient mode,
     * which can differ from the [#ambientBackgroundMode] depending on the [VideoFormat]
     */
    private volatile int ambientMode;
    /**
     * Tracks whether the native renderer supports setAmbientMode
     */
    private volatile boolean ambientSupportedByNative = true;
    /** ARGB color of the light bar stripe */
    private volatile int lightBarArgb = 0;
    /** Tracks whether the native renderer supports setLightBarColor */
    private volatile boolean lightBarSupportedByNative = true;

    /**
     * HDR mode: true to use HDR mode, otherwise false
     */
    private final boolean useHdr;
    /**
     * HDR peak brightness
     */
    private final float hdrPeak;

    /**
     * Width of the video which is played/streamed
     */
    private final int videoWidth;
    /**
     * Height of the video which is played/streamed
     */
    private final int videoHeight;
    /**
     * Frame rate of the streamed video
     */
    private final int streamFps;

    /** HWND handle */
    private volatile long hwnd = 0L;
    /** Current render width */
    private volatile int currentWidth = 0;
    /** Current render height */
    private volatile int currentHeight = 0;

    /**
     * The queue, in which the backend waits for {@link AVFrame}s to render them<br>
     * It gets filled by:
     * <ol>
     *     <li>{@link AbstractDxRendererBackend#renderAVFrame(AVFrame)}</li>
     * </ol>
     * and emptied by
     * <ol>
     *     <li>{@link AbstractDxRendererBackend#createRenderingThread()}</li>
     * </ol>
     */
    private final BlockingQueue<AVFrame> avFrameQueue;

    /** Render thread – used when no frame pacing is used (frame pacing renders on its own thread) */
    private Thread renderingThread;
    /** Handler controlling the frame pacing render loop, if frame pacing is used. That thread calls
     * {@link AbstractDxRendererBackend#render(AVFrame, FramePacingRendererContext)} if frame pacing is used instead of renderingThread */
    private FramePacingHandler framePacingHandler;

    /** FSR upscaling setting */
    private final FsrUpscaling fsrUpscaling;
    /** FSR sharpening used with the advanced upscaling setting */
    private final float fsrSharpening;

    /** VSync enabled */
    private final boolean useVsync;
    /** Whether frame generation may be used in this session */
    private final boolean frameGenerationAllowed;
    /** Whether native frame generation was turned on */
    private boolean frameGenerationStarted = false;

    /**
     * Receives the events of the on-screen UI
     */
    private final UiEventHandler uiEventHandler;

    /**
     * This controller manages the complete on-screen ui state in [UiState],
     * it doesn't draw anything itself
     */
    private final DesktopUiController uiController;
    /** Width fraction of the on-screen touchpad, pushed to the native side */
    private final float touchpadWidthFraction;

    /** GLFW window handle, used to show or hide the mouse cursor */
    private long glfwWindow;

    /** Bumped after every state swap, the render thread notices the difference */
    private volatile int uiVersion = 0;
    /**
     * {@link UiState} the render thread has not applied yet, as a copy
     */
    private volatile UiState pendingUiState = null;
    /** Version of the last {@link UiState} pushed to the native side */
    private volatile int appliedUiVersion = 0;
    /** The {@link UiState.PlayerPickerState} the native side currently draws – comparing
     *  it spares resending it on every push */
    private UiState.PlayerPickerState pushedPlayerPicker;
    /** The account picker visibility the native side currently draws */
    private boolean pushedShowPlayerPicker;
    /** Tri-state whether the native renderer draws the account picker:
     *  0 unknown (never asked), 1 drawing, negative once the native
     *  renderer rejected the call */
    private volatile int playerPickerSupport;
    /** Tri-state whether the native renderer draws account avatars on the account
     *  picker: 0 unknown, negative once the native renderer rejected the push –
     *  the tiles then keep their monograms */
    private volatile int playerPickerAvatarSupport;

    /**
     * Counter that is incremented whenever the display changed. The render thread compares it
     * against {@link #appliedMonitorState} and notifies the native renderer once.
     */
    private volatile int monitorStateChanged = 0;
    /** Checks that render thread applied pending monitor state changes if needed */
    private volatile int appliedMonitorState = monitorStateChanged;

    protected AbstractDxRendererBackend(DxNativeRenderer dxRenderer, String logTag, String threadName, String apiName,
                                        VideoFormat videoFormat, AmbientBackgroundMode ambientBackgroundMode,
                                        OperatingMode operatingMode, UiEventHandler uiEventHandler,
                                        RendererErrorEventHandler rendererErrorEventHandler, boolean useHdr, float hdrPeak,
                                        int videoWidth, int videoHeight, FramePacingMode framePacingMode, boolean useVsync,
                                        int streamFps, boolean hideOnscreenTouchpad, boolean hideOnscreenControls,
                                        boolean allowOnscreenTouchpad, TouchpadArea touchpadArea, boolean allowMicButton,
                                        boolean allowFullscreenButton, boolean allowAspectButton, boolean allowVolumeButtons,
                                        boolean allowPerfOverlay, boolean useMouseMode,
                                        FsrUpscaling fsrUpscaling, float fsrSharpening,
                                        FrameGeneration frameGeneration) {
        this(dxRenderer, logTag, threadName, apiName, videoFormat, ambientBackgroundMode, operatingMode, uiEventHandler,
                rendererErrorEventHandler, useHdr, hdrPeak, videoWidth, videoHeight, framePacingMode, useVsync, streamFps,
                hideOnscreenTouchpad, hideOnscreenControls, allowOnscreenTouchpad, touchpadArea, allowMicButton, allowFullscreenButton,
                allowAspectButton, allowVolumeButtons, allowPerfOverlay, useMouseMode, fsrUpscaling,
                fsrSharpening, frameGeneration,
                avutil::av_frame_free, Platform::runLater);
    }

    AbstractDxRendererBackend(DxNativeRenderer dxRenderer, String logTag, String threadName, String apiName,
                              VideoFormat videoFormat, AmbientBackgroundMode ambientBackgroundMode,
                              OperatingMode operatingMode, UiEventHandler uiEventHandler,
                              RendererErrorEventHandler rendererErrorEventHandler, boolean useHdr, float hdrPeak,
                              int videoWidth, int videoHeight, FramePacingMode framePacingMode, boolean useVsync,
                              int streamFps, boolean hideOnscreenTouchpad, boolean hideOnscreenControls,
                              boolean allowOnscreenTouchpad, TouchpadArea touchpadArea, boolean allowMicButton,
                              boolean allowFullscreenButton, boolean allowAspectButton,
                              boolean allowVolumeButtons, boolean allowPerfOverlay, boolean useMouseMode, FsrUpscaling fsrUpscaling,
                              float fsrSharpening, FrameGeneration frameGeneration,
                              Consumer<AVFrame> frameReleaser, Executor javafxExecutor) {
        this.dxRenderer = dxRenderer;
        this.logTag = logTag;
        this.threadName = threadName;
        this.apiName = apiName;
        this.frameReleaser = frameReleaser;
        this.javafxExecutor = javafxExecutor;

        aspectMode = aspectModeOf(videoFormat);
        targetAspect = AspectRatioUtil.getNativeTargetAspect(videoFormat);
        this.ambientBackgroundMode = ambientBackgroundMode;
        ambientMode = AmbientBackgroundUtil.getNativeAmbientMode(videoFormat, ambientBackgroundMode);
        this.useHdr = useHdr;
        this.hdrPeak = hdrPeak;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.streamFps = streamFps;
        this.uiEventHandler = uiEventHandler;
        this.rendererErrorEventHandler = rendererErrorEventHandler;

        // Both modes use a queue of capacity 4. Turbo uses the queue's default spin policy, the
        // other modes block, so a full queue makes renderAVFrame drop the oldest frame instead of
        // waiting.
        avFrameQueue = Objects.equals(OperatingMode.TURBO, operatingMode) ?
                new DisruptorBlockingQueue<>(4) :
                new DisruptorBlockingQueue<>(4, SpinPolicy.BLOCKING);

        touchpadWidthFraction = touchpadArea.getWidthFraction();
        uiController = new DesktopUiController(this.uiEventHandler,
                this::enqueueUiState, this::setCursorVisible,
                hideOnscreenTouchpad, hideOnscreenControls, allowOnscreenTouchpad, touchpadArea,
                allowMicButton, allowFullscreenButton, allowAspectButton,
                videoFormat.ordinal(), allowVolumeButtons, allowPerfOverlay, useMouseMode);
        this.fsrUpscaling = fsrUpscaling;
        this.fsrSharpening = fsrSharpening;
        uiController.setContentNotStreamableText(
                LocalizationManager.getString("currentContentCanNotBeStreamedTwoLines"));

        this.useVsync = useVsync;

        // Frame generation needs the frame pacing pipeline, so with pacing off it is never
        // allowed. In that case the rendering thread starts right here, before onInit; it only
        // peeks and sleeps until the first frame arrives.
        if (Objects.equals(FramePacingMode.OFF, framePacingMode)) {
            this.frameGenerationAllowed = false;
            this.framePacingHandler = null;
            initRenderingThread();
        } else {
            // Frame generation is decided before the handler is created because the handler is
            // constructed with this flag.
            this.frameGenerationAllowed = allowsFrameGeneration(frameGeneration, videoWidth, videoHeight);
            this.renderingThread = null;
            initFramePacingHandler(framePacingMode);
        }
    }

    /** Frame generation is offered only when enabled and for known stream sizes up to
     *  {@link #FRAME_GENERATION_MAX_SOURCE_PIXELS} */
    private boolean allowsFrameGeneration(FrameGeneration frameGeneration, int videoWidth, int videoHeight) {
        if (!Objects.equals(FrameGeneration.ENABLED, frameGeneration)) {
            return false;
        }
        if (videoWidth <= 0 || videoHeight <= 0) {
            // Unknown stream size - stay on real frames
            return false;
        }
        // Frames with more than 1920*1080 pixels get real frames only; for example 2560x1440 =
        // 3686400 exceeds 2073600, while 1920x1080 itself is still allowed.
        if (videoWidth * videoHeight > FRAME_GENERATION_MAX_SOURCE_PIXELS) {
            Logger.info("[" + logTag + "]: Frame generation off, {}x{} is past what it is offered for",
                    videoWidth, videoHeight);
            return false;
        }
        return true;
    }

    /** Pushes the native ambient mode – tolerant of native renderers without background support */
    private void pushAmbientMode() {
        if (!ambientSupportedByNative) {
            return;
        }
        try {
            dxRenderer.setAmbientMode(ambientMode);
        } catch (UnsatisfiedLinkError e) {
            ambientSupportedByNative = false;
            Logger.warn("[" + logTag + "]: Native renderer without ambient background support, keeping black bars");
        }
    }

    /** Sets the light bar stripe color. Tolerant of native renderers without stripe support */
    @Override
    public void setLightBarColor(int lightBarArgb) {
        this.lightBarArgb = lightBarArgb;
        pushLightBarColor();
    }

    /** The color can be set before the renderer is initialized, so it is only pushed
     *  once the renderer is initialized; onInit pushes the stored color */
    private void pushLightBarColor() {
        if (disposed || !initialized) {
            return;
        }
        if (!lightBarSupportedByNative) {
            return;
        }
        try {
            dxRenderer.setLightBarColor(lightBarArgb);
        } catch (UnsatisfiedLinkError e) {
            lightBarSupportedByNative = false;
            Logger.warn("[" + logTag + "]: Native renderer without light bar stripe support, drawing no stripe");
        }
    }

    /**
     * Pushes the touchpad width fraction to the native side
     */
    private void pushTouchpadWidthFraction() {
        try {
            dxRenderer.setTouchpadWidthFraction(touchpadWidthFraction);
        } catch (UnsatisfiedLinkError e) {
            Logger.warn("[" + logTag + "]: Native renderer without touchpad width support, drawing it full width");
        }
    }

    protected static int aspectModeOf(VideoFormat videoFormat) {
        return switch (videoFormat) {
            case ZOOMED -> 1;
            case STRETCHED -> 2;
            default -> 0;
        };
    }

    /**
     * Stream-x fraction behind a window-space cursor position, taking letterbox bars into account.
     * Without video dimensions the bars are unknown, so the position maps over the whole window.
     */
    protected float videoFractionAtX(double x, int windowWidth, int windowHeight) {
        return videoFractionAtX(x, windowWidth, windowHeight,
                videoWidth, videoHeight, aspectMode, targetAspect);
    }

    /** Stateless mapping from a window-space cursor position to the stream-x fraction
     *  per aspect mode, clamped to 0..1; 0.5 for an empty window. */
    public static float videoFractionAtX(double x, int windowWidth, int windowHeight, int videoWidth, int videoHeight,
                                         int aspectMode, float targetAspect) {
        if (windowWidth <= 0 || windowHeight <= 0) {
            return 0.5f;
        }
        double windowAspect = (double) windowWidth / windowHeight;
        double videoAspect = (videoWidth > 0 && videoHeight > 0) ? (double) videoWidth / videoHeight : 0;
        double left = 0;
        double width = windowWidth;
        // Part of the stream width that is shown in the window
        double shownFrom = 0;
        double shown = 1;
        if (aspectMode == 0) {
            double keep = targetAspect > 0 ? targetAspect : videoAspect;
            if (keep > 0 && keep < windowAspect) {
                // Video drawn at aspect keep, letterboxed to windowHeight
                width = windowHeight * keep;
                left = (windowWidth - width) / 2;
            }
        } else if (aspectMode == 1) {
            if (videoAspect > windowAspect) {
                shown = windowAspect / videoAspect;
                shownFrom = (1 - shown) / 2;
            }
        }
        double fraction = shownFrom + shown * (x - left) / width;
        return (float) Math.max(0, Math.min(1, fraction));
    }

    @Override
    public void onInit(long window, int windowWidth, int windowHeight, FramePacingInfo framePacingInfo) throws IllegalStateException {
        if (initAttempted || disposed) {
            // Initialize only once and never after dispose
            return;
        }
        // The attempt flag is set before the native init, so a second onInit after a failed init
        // returns early instead of retrying.
        initAttempted = true;

        currentWidth = windowWidth;
        currentHeight = windowHeight;
        glfwWindow = window;

        hwnd = GLFWNativeWin32.glfwGetWin32Window(window);
        if (hwnd == 0L) {
            throw new IllegalStateException("glfwGetWin32Window returned 0 – can't initialize " + apiName + " renderer");
        }

        if (!isApiSupported()) {
            throw new IllegalStateException(apiName + " not supported on this system");
        }

        // The rendering thread may be started here as a fallback if pacing can't start. That
        // happens only after the constructor skipped it, so exactly one render path runs.
        initFramePacingHandler(framePacingInfo);
        boolean externallyPaced = framePacingHandler != null;

        // Tearing is turned off while frame generation is active
        boolean forceNoTearing = externallyPaced && frameGenerationAllowed && framePacingHandler.isFrameGenerationActive();

        try {
            Logger.info("[" + logTag + "]: Initializing {} renderer (w={}, h={}, vsync={}, externallyPaced={}, noTearing={})",
                    apiName, currentWidth, currentHeight, useVsync, externallyPaced, forceNoTearing);
            String currentLocaleLanguageTag = LocalizationManager.getCurrentLocaleLanguageTag();
            // RCAS sharpening is coupled to the upscaling setting
            boolean upscalingEnabled = !Objects.equals(FsrUpscaling.OFF, fsrUpscaling);
            // RCAS always follows the upscaling switch. Only the advanced setting uses the
            // configured sharpening; every other upscaling setting uses 0.2.
            boolean rcasEnabled = upscalingEnabled;
            float fsrSharpening = Objects.equals(FsrUpscaling.ENABLED_ADVANCED, fsrUpscaling) ?
                    this.fsrSharpening :
                    0.2f;
            if (upscalingEnabled) {
                Logger.info("[" + logTag + "]: FSR upscaling enabled, fsr sharpening {}", fsrSharpening);
            }
            dxRenderer.init(hwnd, currentWidth, currentHeight, videoWidth, videoHeight, aspectMode, targetAspect,
                    useHdr, hdrPeak, useVsync, externallyPaced, false, forceNoTearing,
                    upscalingEnabled, rcasEnabled, fsrSharpening, currentLocaleLanguageTag);
            if (upscalingEnabled) {
                dxRenderer.setUpscaleOptions(true, 3, 4.0f, true, fsrSharpening);
            }
            pushTouchpadWidthFraction();
            // Mode 0 is not pushed at init, so a native renderer without ambient support is never
            // probed unless a non-zero mode is requested.
            if (ambientMode != 0) {
                pushAmbientMode();
            }
            initialized = true;
            // Push a light bar color that was set before initialization
            pushLightBarColor();
        } catch (RuntimeException e) {
            Logger.error(e, "[" + logTag + "]: Failed to initialize " + apiName + " renderer");
            if (rendererErrorEventHandler != null) {
                rendererErrorEventHandler.onRenderingError();
            }
            throw new IllegalStateException("Could not initialize " + apiName + " renderer", e);
        }
    }

    private void initRenderingThread() {
        renderingThread = createRenderingThread();
        renderingThread.setDaemon(true);
        renderingThread.setName(threadName);
        renderingThread.start();
    }

    private void initFramePacingHandler(FramePacingMode framePacingMode) {
        framePacingHandler = new FramePacingHandler(framePacingMode, frameGenerationAllowed);
    }

    @Override
    public void onFrameBufferResize(int width, int height) {
        if (!initialized || disposed) {
            return;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        // Only the new size is published here; the render thread applies the resize
        currentWidth = width;
        currentHeight = height;
        if (uiController != null) {
            uiController.onResize();
        }
    }

    @Override
    public void onWindowClose() {
    }

    protected boolean isOverlayModalShown() {
        return uiController != null && uiController.isModalShown();
    }

    @Override
    public void onWindowMouseLeft(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY, int action) {
        if (!initialized || disposed || uiController == null) {
            return;
        }
        int isPress = action == GLFW.GLFW_PRESS ? 1 : 0;
        uiController.onMouseLeft(x, y, windowWidth, windowHeight, scaleX, scaleY, isPress);
    }

    @Override
    public void onWindowMouseDrag(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY) {
        if (!initialized || disposed || uiController == null) {
            return;
        }
        uiController.onMouseDrag(x, y, windowWidth, windowHeight, scaleX, scaleY);
    }

    @Override
    public void onMouseMove(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY) {
        if (!initialized || disposed || uiController == null) {
            return;
        }
        uiController.onMouseMove(x, y, windowWidth, windowHeight, scaleX, scaleY);
    }

    @Override
    public void onDispose() {
        if (disposed) {
            return;
        }
        disposed = true;

        Logger.info("[" + logTag + "]: Disposing " + apiName + " renderer backend");
        // The thread is interrupted so that poll or sleep throws InterruptedException, and it is
        // joined so that no renderOneFrame is still running when the native renderer is disposed.
        if (renderingThread != null) {
            try {
                renderingThread.interrupt();
                renderingThread.join();
            } catch (SecurityException | InterruptedException ignored) {
                // ignore
            }
        }
        // If stop reports failure, the pacing loop may still be inside the native renderer, so
        // dispose is skipped below.
        boolean framePacingStopped = framePacingHandler == null || framePacingHandler.stop();
        // Releases frames still in the queue; with frame pacing the queue is always empty.
        cleanup();
        // The native renderer is disposed on the JavaFX thread, but only if the frame pacing
        // render loop stopped, so it is not released while still in use.
        if (framePacingStopped) {
            // Dispose runs on the executor, which is Platform::runLater by default, not on the
            // caller's thread.
            javafxExecutor.execute(() -> {
                try {
                    dxRenderer.dispose();
                } catch (Throwable t) {
                    Logger.error(t, "[" + logTag + "]: Error during " + apiName + " renderer dispose");
                }
            });
        } else {
            Logger.error("[" + logTag + "]: frame pacing render thread still active, skipping " +
                    apiName + " renderer dispose to avoid releasing it in use");
        }
    }

    @Override
    public void onFullscreenChange(boolean isFullscreen) {
        if (disposed) {
            return;
        }
        // Keep the overlay's fullscreen button in sync
        uiController.getUiState().panelState.fullscreenButtonActive = isFullscreen;
        enqueueUiState(uiController.getUiState());
    }

    @Override
    public void onDisplayRefreshRateChange(int displayRefreshRate) {
        if (disposed || framePacingHandler == null) {
            return;
        }
        framePacingHandler.updateDisplayFps(displayRefreshRate);
    }

    @Override
    public boolean tracksDisplayChanges() {
        return true;
    }

    @Override
    public void onDisplayChange() {
        if (disposed) {
            return;
        }
        // Only mark the change, the render thread notifies the native renderer
        monitorStateChanged++;
    }

    @Override
    public void renderAVFrame(AVFrame avFrame) {
        if (avFrame == null) {
            return;
        }
        try {
            if (!initialized || disposed) {
                // Drop the frame if the backend is not ready or already disposed
                frameReleaser.accept(avFrame);
                return;
            }
            // Without frame pacing the frame goes to the queue of the rendering thread
            if (framePacingHandler == null) {
                // A full queue triggers dropping the oldest frame. If dispose happened meanwhile,
                // the frame is released and the queue drained instead.
                boolean offered = avFrameQueue.offer(avFrame);
                if (!offered && disposed) {
                    frameReleaser.accept(avFrame);
                    cleanup();
                } else if (!offered){
                    takeAndOfferNextFrame(avFrame);
                }
            } else {
                // With pacing, ownership of the frame passes to the handler.
                framePacingHandler.submitFrame(avFrame);
            }
        } catch (Throwable t) {
            Logger.error(t, "[" + logTag + "]: Exception in renderAVFrame");
            frameReleaser.accept(avFrame);
            if (rendererErrorEventHandler != null) {
                rendererErrorEventHandler.onRenderingError();
            }
        }
    }

    /**
     * Clean-up the queue
     */
    @Override
    public void cleanup() {
        // Release all queued frames
        for (AVFrame avFrame = avFrameQueue.poll(); avFrame != null; avFrame = avFrameQueue.poll()) {
            frameReleaser.accept(avFrame);
        }
        avFrameQueue.clear();
    }

    /** Asks the native renderer to save the current frame to the target file */
    @Override
    public boolean requestScreenshot(Path targetFile) {
        if (!initialized || disposed) {
            return false;
        }
        if (targetFile == null) {
            return false;
        }
        Path parent = targetFile.getParent();
        // A bare file name has no parent, so the current directory "." is used.
        String dir = parent != null ? parent.toString() : ".";
        String fileName = targetFile.getFileName().toString();
        try {
            return dxRenderer.requestSaveCurrentFrame(dir, fileName);
        } catch (Throwable t) {
            Logger.error(t, "[" + logTag + "]: Failed to request screenshot");
            return false;
        }
    }

    @Override
    public void hideDialog() {
        if (uiController == null) {
            return;
        }
        uiController.hideDialog();
    }

    @Override
    public boolean shouldPutConsoleToSleep() {
        if (uiController == null) {
            return false;
        }
        return uiController.getUiState().popupState.checkboxChecked;
    }

    @Override
    public boolean supportsDialogNavigation() {
        return true;
    }

    @Override
    public void setDialogFocus(UiState.UiButton focus) {
        if (uiController == null) {
            return;
        }
        uiController.setDialogFocus(focus);
    }

    @Override
    public void toggleDialogSwitch() {
        if (uiController == null) {
            return;
        }
        uiController.toggleDialogSwitch();
    }

    @Override
    public boolean isMicEnabled() {
        return uiController != null && uiController.getUiState().panelState.micButtonActive;
    }

    @Override
    public void setMicButtonState(boolean enabled) {
        if (uiController == null) {
            return;
        }
        uiController.getUiState().panelState.micButtonActive = enabled;
        uiController.onResize();
    }

    @Override
    public void setVideoFormat(VideoFormat videoFormat) {
        if (videoFormat == null || disposed) {
            return;
        }
        aspectMode = aspectModeOf(videoFormat);
        targetAspect = AspectRatioUtil.getNativeTargetAspect(videoFormat);
        // The native ambient mode depends on the video format
        int newAmbientMode = AmbientBackgroundUtil.getNativeAmbientMode(videoFormat, ambientBackgroundMode);
        boolean ambientModeChanged = newAmbientMode != ambientMode;
        ambientMode = newAmbientMode;
        if (initialized) {
            dxRenderer.setAspectMode(aspectMode, targetAspect);
            if (ambientModeChanged) {
                pushAmbientMode();
            }
        }
        if (uiController != null) {
            // Keep the overlay's aspect button in step with the new format
            uiController.getUiState().panelState.aspectModeIndex = videoFormat.ordinal();
            enqueueUiState(uiController.getUiState());
        }
    }

    @Override
    public void setPerfOverlayLine(String line) {
        if (disposed || uiController == null) {
            return;
        }
        uiController.setPerfOverlayLine(line);
    }

    @Override
    public void setJoinHint(boolean visible, String sentence) {
        if (disposed || uiController == null) {
            return;
        }
        uiController.setJoinHint(visible, sentence);
    }

    @Override
    public void onSecondTouchDown(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY) {
        if (!initialized || disposed || uiController == null) {
            return;
        }
        uiController.onSecondTouchDown(x, y, windowWidth, windowHeight, scaleX, scaleY);
    }

    @Override
    public void onSecondTouchMoved(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY) {
        if (!initialized || disposed || uiController == null) {
            return;
        }
        uiController.onSecondTouchMoved(x, y, windowWidth, windowHeight, scaleX, scaleY);
    }

    @Override
    public void onSecondTouchUp(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY) {
        if (!initialized || disposed || uiController == null) {
            return;
        }
        uiController.onSecondTouchUp(x, y, windowWidth, windowHeight, scaleX, scaleY);
    }

    @Override
    public void setPadOverlay(int seats, int connectedMask, int joinedMask, String names) {
        if (disposed || uiController == null) {
            return;
        }
        uiController.setPadOverlay(seats, connectedMask, joinedMask, names);
    }

    @Override
    public void setPadOverlayHold(boolean held) {
        if (disposed || uiController == null) {
            return;
        }
        uiController.setPadOverlayHold(held);
    }

    @Override
    public boolean showPlayerPicker(PlayerPickerData data) {
        if (disposed || uiController == null) {
            return false;
        }
        if (!canDrawPlayerPicker()) {
            // The native renderer can't draw the picker, the caller learns it from the result
            return false;
        }
        uiController.showPlayerPicker(data);
        return true;
    }

    @Override
    public void hidePlayerPicker() {
        if (disposed || uiController == null) {
            return;
        }
        uiController.hidePlayerPicker();
    }

    /**
     * edge, mask and rgba go to the native side unchanged. A negative support flag makes later
     * calls no-ops for the rest of the backend's life.
     */
    @Override
    public void showPlayerPickerAvatars(int edge, int mask, byte[] rgba) {
        if (disposed || playerPickerAvatarSupport < 0) {
            return;
        }
        if (!canDrawPlayerPicker()) {
            return;
        }
        try {
            dxRenderer.updatePlayerPickerAvatars(edge, mask, rgba);
        } catch (UnsatisfiedLinkError error) {
            // Native renderer without avatar support – the tiles keep their monograms
            playerPickerAvatarSupport = -1;
            Logger.info("[{}]: the native renderer draws no avatars on the account picker, "
                    + "its tiles keep their letters", apiName);
        }
    }

    /** Whether the native renderer draws the account picker. It is probed once with a
     *  hidden picker call, the answer is kept per backend. */
    private boolean canDrawPlayerPicker() {
        // 0 means not probed yet. The probe runs at most once unless a probe throws something
        // other than UnsatisfiedLinkError, which propagates and leaves the flag at 0.
        if (playerPickerSupport != 0) {
            return playerPickerSupport > 0;
        }
        try {
            // The probe draws nothing because visible is false; only whether the native method
            // links matters.
            dxRenderer.updatePlayerPicker(false, 0, 0, 0, "", "", "", "", "", "", "", "",
                    false, false, false, 0, null, 0);
            playerPickerSupport = 1;
        } catch (UnsatisfiedLinkError error) {
            playerPickerSupport = -1;
            Logger.info("[{}]: the native renderer draws no account picker, "
                    + "the session seats the player itself", apiName);
        }
        return playerPickerSupport > 0;
    }

    @Override
    public boolean useDefaultLocaleRendering() {
        return false;
    }

    @Override
    public void showStandardDialogData(String title, String text, String leftPopupButtonText, String rightPopupButtonText) {
        if (uiController == null) {
            return;
        }
        uiController.showStandardDialogData(title, text, leftPopupButtonText, rightPopupButtonText);
    }

    @Override
    public void showTerminateDialogData(String title, String checkboxText, String leftPopupButtonText, String rightPopupButtonText) {
        if (uiController == null) {
            return;
        }
        uiController.showTerminateDialogData(title, checkboxText, leftPopupButtonText, rightPopupButtonText);
    }

    @Override
    public void showContentNotStreamable() {
        if (uiController == null) {
            return;
        }
        uiController.showContentNotStreamable();
    }

    @Override
    public void hideContentNotStreamable() {
        if (uiController == null) {
            return;
        }
        uiController.hideContentNotStreamable();
    }

    @Override
    public void firstShow() {
        if (uiController == null) {
            return;
        }
        uiController.firstShow();
    }

    /**
     * Tries to start the frame pacing handler – if not possible, falls back to standard rendering thread
     * @param framePacingInfo Handles used by the frame pacing handler
     */
    private void initFramePacingHandler(FramePacingInfo framePacingInfo) {
        if (framePacingHandler == null) {
            return;
        }
        try {
            // When the system reports no pacing support, an exception is thrown on purpose so the
            // same catch falls back to the rendering thread.
            if(!framePacingInfo.isFramePacingEnabled()) {
                throw new IllegalStateException("Frame pacing enabled but not supported on the System.");
            }
            framePacingHandler.start(framePacingInfo.ptr1(), framePacingInfo.ptr2(), streamFps,
                    framePacingInfo.displayFps(), this);
        } catch (Exception e) {
            Logger.error(e, "Frame pacing will not be used because of an exception and standard renderer thread will be used");
            // A null handler is what every other method checks to mean "rendering thread mode".
            framePacingHandler = null;
            initRenderingThread();
        }
    }

    /**
     * Notifies the error listener on the JavaFX thread that the renderer can't recover.
     * Reported at most once per backend, and not after dispose.
     */
    protected final void reportUnrecoverableRendererError() {
        if (disposed || rendererErrorEventHandler == null) {
            return;
        }
        // compareAndSet guarantees one report even if several render paths fail concurrently.
        if (unrecoverableErrorReported.compareAndSet(false, true)) {
            javafxExecutor.execute(rendererErrorEventHandler::onRenderingError);
        }
    }

    // -------------------------------------------------------------------------
    //  Abstract hooks
    // -------------------------------------------------------------------------

    /** True only when this machine supports the API */
    protected abstract boolean isApiSupported();

    /**
     * Renders and presents one decoded frame
     */
    protected abstract void renderOneFrame(AVFrame frame);

    /**
     * Hands one real frame to the native frame generation without presenting it
     * @return a negative status on failure
     */
    protected abstract int decodeRealFrameNative(AVFrame frame);

    // -------------------------------------------------------------------------
    //  Shared rendering thread
    // -------------------------------------------------------------------------

    private Thread createRenderingThread() {
        return new Thread(() -> {
            int width = 0; int height = 0;
            boolean firstFrameReceived = false;
            int avFrameNullCounter = 0;
            int currentMonitorState = monitorStateChanged;
            try {
                while (!disposed) {
                    if (!firstFrameReceived) {
                        // Wait for the first frame without taking it from the queue
                        AVFrame possibleNextFrame = avFrameQueue.peek();
                        if (possibleNextFrame == null) {
                            Thread.sleep(2);
                            continue;
                        } else {
                            firstFrameReceived = true;
                        }
                    }

                    // width 0 marks the first pass: the native renderer was initialized with this
                    // size already, so no resize is issued.
                    if (width == 0 || height == 0) {
                        // First pass: take over the current size without resizing
                        width = currentWidth; height = currentHeight;
                    } else if (width != currentWidth || height != currentHeight) {
                        dxRenderer.resize(currentWidth, currentHeight);
                        width = currentWidth; height = currentHeight;
                    }

                    // render the next avFrame
                    AVFrame avFrame = avFrameQueue.poll(8, TimeUnit.MILLISECONDS);
                    if (avFrame == null) {
                        // While a modal is shown, redraw the UI without a new avFrame
                        applyPendingUiStateIfNeeded();
                        avFrameNullCounter++;
                        // Without frames, the UI is redrawn roughly every 20 empty polls, about
                        // 160 ms at 8 ms per poll, and only while a popup or picker is shown.
                        if (isModalOnScreen() && avFrameNullCounter >= 20) {
                            avFrameNullCounter = 0;
                            applyMonitorStateChangeIfNeeded();
                            dxRenderer.renderUiOnly();
                        }
                        continue;
                    }
                    avFrameNullCounter = 0;
                    if (disposed) {
                        frameReleaser.accept(avFrame);
                        continue;
                    }
                    try {
                        applyPendingUiStateIfNeeded();
                        applyMonitorStateChangeIfNeeded();
                        renderOneFrame(avFrame);
                    } catch (Throwable t) {
                        Logger.error(t, "[" + logTag + "]: Error while rendering frame on rendering thread");
                    } finally {
                        // The frame is released whether rendering succeeded or failed; a render
                        // error is logged and the loop keeps running.
                        frameReleaser.accept(avFrame);
                    }
                }
            } catch (InterruptedException e) {
                // Thread interrupt – expected
            }
        });
    }

    /**
     * Drops the oldest queued frame, if any, and offers the new frame again
     * @param avFrame {@link AVFrame} to be queued
     */
    private void takeAndOfferNextFrame(AVFrame avFrame) {
        // Polling removes the oldest frame, so the newest frames survive and latency stays bounded
        // by the queue capacity of 4.
        AVFrame droppingAvFrame = avFrameQueue.poll();
        if (droppingAvFrame == null) {
            // The queue was emptied in between, try to add the new frame

            boolean offer = avFrameQueue.offer(avFrame);
            if (!offer) {
                // The new frame is dropped
                frameReleaser.accept(avFrame);
                // If even a retry fails, the whole queue is flushed so rendering restarts from
                // fresh frames.
                cleanup();
            }
            return;
        }

        // The older frame gets dropped to reduce latency
        frameReleaser.accept(droppingAvFrame);

        // At this point the old frame was dropped - the current frame can be added again
        boolean offer = avFrameQueue.offer(avFrame);
        if (!offer) {
            // The new frame is dropped
            frameReleaser.accept(avFrame);
            cleanup();
        }
    }

    private void setCursorVisible(boolean visible) {
        if (glfwWindow == 0) {
            return;
        }
        GLFW.glfwSetInputMode(glfwWindow, GLFW.GLFW_CURSOR,
                visible ? GLFW.GLFW_CURSOR_NORMAL : GLFW.GLFW_CURSOR_HIDDEN);
    }

    /** Hands over a copy of the {@link UiState} and arms a push for the render thread. */
    private void enqueueUiState(UiState uiState) {
        // A copy is taken so the render thread never reads a UiState the controller is still
        // mutating.
        UiState copy = new UiState();
        copy.clone(uiState);
        // pendingUiState is written before the version bump. A reader that sees the new version
        // therefore finds this or a later state; consecutive updates coalesce into the latest.
        pendingUiState = copy;
        uiVersion++;
    }

    /** Pushes a pending {@link UiState} to the native renderer, called on the render thread. */
    private void applyPendingUiStateIfNeeded() {
        if (uiVersion == appliedUiVersion) {
            return;
        }
        UiState uiState = pendingUiState;
        if (uiState == null) {
            return;
        }
        pushUiState(uiState);
        pushPlayerPickerIfChanged(uiState);
        // appliedUiVersion is taken from uiVersion after the push; a bump during the push may be
        // marked applied, although pendingUiState might be newer.
        appliedUiVersion = uiVersion;
    }
    /** Pushes the account picker to the native side only on a change */
    private void pushPlayerPickerIfChanged(UiState uiState) {
        // An unchanged hidden picker is skipped regardless of its contents; a visible one is
        // resent only when its state differs by equals.
        if (uiState.showPlayerPicker == pushedShowPlayerPicker
                && (!uiState.showPlayerPicker
                    || uiState.playerPickerState.equals(pushedPlayerPicker))) {
            return;
        }
        pushedShowPlayerPicker = uiState.showPlayerPicker;
        pushedPlayerPicker = uiState.playerPickerState;
        var picker = uiState.playerPickerState;
        dxRenderer.updatePlayerPicker(uiState.showPlayerPicker, picker.page, picker.focused,
                picker.accountCount, picker.title, picker.message, picker.hint,
                picker.accountNames, picker.monograms, picker.newAccountText,
                picker.cancelText, picker.backText, picker.showBackButton,
                picker.cancelPressed, picker.backPressed,
                picker.qrModuleCount, picker.qrModules, picker.typedDigits);
    }

    /** True while a popup or the account picker is shown */
    private boolean isModalOnScreen() {
        var uiState = uiController.getUiState();
        return uiState.showPopup || uiState.showPlayerPicker;
    }

    /** Tells the native side once that the monitor changed */
    private void applyMonitorStateChangeIfNeeded() {
        if (monitorStateChanged == appliedMonitorState) {
            return;
        }
        dxRenderer.notifyMonitorChanged();
        appliedMonitorState = monitorStateChanged;
    }

    /** Pushes one {@link UiState} to the native renderer. */
    private void pushUiState(UiState uiState) {
        dxRenderer.updateUiState(uiState.showTouchpad, uiState.showPanel, uiState.showPopup,
                uiState.touchpadPressed, uiState.panelPressed,
                uiState.panelState.showMicButton, uiState.panelState.showFullscreenButton,
                uiState.panelState.micButtonPressed, uiState.panelState.micButtonActive,
                uiState.panelState.shareButtonPressed, uiState.panelState.psButtonPressed,
                uiState.panelState.optionsButtonPressed,
                uiState.panelState.fullscreenButtonPressed,
                uiState.panelState.fullscreenButtonActive,
                uiState.panelState.closeButtonPressed,
                uiState.panelState.showAspectButton, uiState.panelState.aspectButtonPressed,
                uiState.panelState.aspectModeIndex,
                uiState.popupState.headerText, uiState.popupState.popupText,
                uiState.popupState.showCheckbox, uiState.popupState.popupButtonLeft,
                uiState.popupState.popupButtonRight, uiState.popupState.popupCheckboxText,
                uiState.popupState.checkboxChecked, uiState.popupState.checkboxFocused,
                uiState.popupState.leftButtonPressed, uiState.popupState.leftButtonFocused,
                uiState.popupState.rightButtonPressed, uiState.popupState.rightButtonFocused,
                uiState.contentNotStreamableText, uiState.showContentNotStreamable,
                uiState.showPerfOverlay, uiState.perfOverlayCollapsed,
                uiState.perfOverlayClosePressed, uiState.perfOverlayArrowPressed,
                uiState.perfOverlayText,
                uiState.panelState.showVolumeButtons, uiState.panelState.volumeDownPressed,
                uiState.panelState.volumeUpPressed,
                uiState.showJoinHint, uiState.joinHintText,
                uiState.padOverlaySeats, uiState.padOverlayConnectedMask,
                uiState.padOverlayNames, uiState.padOverlayJoinedMask, uiState.padOverlayHold);
    }

    /**
     * Renders a single frame on the frame pacing pipeline and reports whether rendering actually happened.
     * Without a new frame only the UI is redrawn while a modal is shown.
     */
    @Override
    public boolean render(AVFrame avFrame, FramePacingRendererContext rendererContext) {
        boolean renderingWasCalled = false;
        // Not initialized yet – the avFrame is released right away
        if (!initialized) {
            if (avFrame != null) {
                frameReleaser.accept(avFrame);
            }
            return renderingWasCalled;
        }
        if (avFrame == null) {
            applyPendingUiStateIfNeeded();
            // The counter lives in the pacing context, so idle redraws are counted per pacing loop
            // as on the rendering thread.
            rendererContext.avFrameNullCounter++;
            // As on the standard rendering thread - redraw the UI while a modal is shown
            if (isModalOnScreen() && rendererContext.avFrameNullCounter >= 20) {
                rendererContext.avFrameNullCounter = 0;
                applyMonitorStateChangeIfNeeded();
                dxRenderer.renderUiOnly();
                renderingWasCalled = true;
            }
            return renderingWasCalled;
        }
        rendererContext.avFrameNullCounter = 0;
        if (disposed) {
            frameReleaser.accept(avFrame);
            return renderingWasCalled;
        }
        try {
            applyPendingUiStateIfNeeded();
            applyMonitorStateChangeIfNeeded();
            renderOneFrame(avFrame);
            renderingWasCalled = true;
            rendererContext.firstFrameRendered = true;
        } catch (Throwable t) {
            Logger.error(t, "[" + logTag + "]: Error while rendering frame on frame pacing pipeline");
            rendererContext.renderingErrors.incrementAndGet();
            // If rendering keeps failing before the first frame was rendered,
            // notify the error listener once after more than 120 failures
            if (!rendererContext.firstFrameRendered && !rendererContext.rendererErrorListenerNotified) {
                rendererContext.renderingStartErrorCounter++;
                // The error listener is notified only after more than 120 consecutive-start
                // failures and never once a frame was rendered. This path uses Platform.runLater
                // directly instead of javafxExecutor.
                if (rendererContext.renderingStartErrorCounter > 120) {
                    rendererContext.rendererErrorListenerNotified = true;
                    Platform.runLater(rendererErrorEventHandler::onRenderingError);
                }
            }
            // This return still runs the finally block, so the frame is released on failure too.
            return renderingWasCalled;
        } finally {
            // Release the frame
            frameReleaser.accept(avFrame);
        }

        return renderingWasCalled;
    }

    @Override
    public boolean decodeRealFrame(AVFrame avFrame, FramePacingRendererContext rendererContext) {
        if (avFrame == null) {
            // Nothing new to decode
            return true;
        }
        if (!initialized || disposed) {
            frameReleaser.accept(avFrame);
            // Before init the frame is skipped but true keeps frame generation going. After
            // dispose false is returned.
            return !disposed;
        }
        rendererContext.avFrameNullCounter = 0;
        try {
            if (!frameGenerationStarted) {
                // Frame generation is switched on lazily with the first real frame. If the native
                // side refuses, false lets the caller continue with real frames.
                if (!startNativeFrameGeneration()) {
                    return false;
                }
                frameGenerationStarted = true;
            }
            applyPendingUiStateIfNeeded();
            applyMonitorStateChangeIfNeeded();
            int status = decodeRealFrameNative(avFrame);
            // A negative native status switches frame generation off again. frameGenerationStarted
            // stays true, so it is not retried.
            if (status < 0) {
                stopNativeFrameGeneration();
                return false;
            }
            rendererContext.firstFrameRendered = true;
            return true;
        } catch (Throwable t) {
            // Frame generation is turned off, the stream goes on with real frames
            Logger.error(t, "[" + logTag + "]: Error while decoding frame for frame generation");
            stopNativeFrameGeneration();
            return false;
        } finally {
            // Release the frame
            frameReleaser.accept(avFrame);
        }
    }

    @Override
    public boolean presentLatestRealFrame(FramePacingRendererContext rendererContext) {
        if (!initialized || disposed) {
            return false;
        }
        try {
            applyPendingUiStateIfNeeded();
            dxRenderer.presentLatestReal();
            return true;
        } catch (Throwable t) {
            Logger.error(t, "[" + logTag + "]: Error while presenting the latest real frame");
            rendererContext.renderingErrors.incrementAndGet();
            return false;
        }
    }

    @Override
    public boolean renderInterpolatedFrame(float phase, FramePacingRendererContext rendererContext) {
        if (!initialized || disposed) {
            return false;
        }
        try {
            // UI state changes show on generated frames too
            applyPendingUiStateIfNeeded();
            return dxRenderer.renderInterpolated(phase);
        } catch (Throwable t) {
            Logger.error(t, "[" + logTag + "]: Error while rendering a generated frame");
            rendererContext.renderingErrors.incrementAndGet();
            return false;
        }
    }

    @Override
    public double getFrameGenerationMultiplier() {
        FramePacingHandler framePacingHandler = this.framePacingHandler;
        return framePacingHandler != null ? framePacingHandler.getFrameGenerationMultiplier() : 0;
    }

    @Override
    public int getStreamFps() {
        return streamFps;
    }

    /** Turns native frame generation on – on failure it stays off and real frames are rendered */
    private boolean startNativeFrameGeneration() {
        try {
            if (dxRenderer.setFrameGeneration(true)) {
                Logger.info("[{}]: Frame generation on", logTag);
                return true;
            }
            Logger.warn("[{}]: Renderer refused frame generation, rendering real frames only", logTag);
            return false;
        } catch (UnsatisfiedLinkError e) {
            Logger.warn("[{}]: Native renderer without frame generation support", logTag);
            return false;
        } catch (Throwable t) {
            Logger.error(t, "[{}]: Could not turn on frame generation", logTag);
            return false;
        }
    }

    private void stopNativeFrameGeneration() {
        try {
            dxRenderer.setFrameGeneration(false);
        } catch (Throwable t) {
            Logger.error(t, "[{}]: Could not turn off frame generation", logTag);
        }
    }

    @Override
    public void cleanUpRenderer(FramePacingRendererContext frameContext) {
        // Nothing to clean up here
    }

    @Override
    public void waitToRender(FramePacingRendererContext rendererContext) {
        if (!initialized) {
            return;
        }
        // Resize the native renderer if the window size changed
        if (rendererContext.width != currentWidth || rendererContext.height != currentHeight) {
            rendererContext.width = currentWidth;
            rendererContext.height = currentHeight;
            dxRenderer.resize(currentWidth, currentHeight);
        }
    }
}
