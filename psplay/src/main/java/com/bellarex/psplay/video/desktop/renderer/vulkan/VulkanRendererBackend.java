/*
 * Draws decoded FFmpeg frames, with an on-screen UI on top, into a GLFW window through a native
 * libplacebo/Vulkan layer wrapped by PlaceboManager, and turns mouse and touch input into UI state
 * and console events. onInit builds the native chain in a fixed order: log, instance, surface,
 * device, cache, swapchain, renderer, UI. After that, frames reach the screen either through a
 * private rendering thread fed by a small queue, or through a FramePacingHandler that calls back
 * into render, waitToRender and the frame-generation methods. Input handlers snapshot uiState into
 * lastUiState before editing it, and the whole state is pushed to the native UI only when the two
 * differ. Disposal stops the renderers with a bounded wait and frees libplacebo only while this
 * session holds the newest static claim; when a renderer is stuck, a watchdog thread does the
 * freeing later.
 */
package com.bellarex.psplay.video.desktop.renderer.vulkan;

import com.conversantmedia.util.concurrent.DisruptorBlockingQueue;
import com.conversantmedia.util.concurrent.SpinPolicy;
import com.bellarex.placebo.PlaceboManager;
import com.bellarex.placebo.ui.UiState;
import com.bellarex.psplay.Main;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.preference.enumeration.AmbientBackgroundMode;
import com.bellarex.psplay.preference.enumeration.Fps;
import com.bellarex.psplay.preference.enumeration.FrameGeneration;
import com.bellarex.psplay.preference.enumeration.FramePacingMode;
import com.bellarex.psplay.preference.enumeration.FsrUpscaling;
import com.bellarex.psplay.preference.enumeration.OperatingMode;
import com.bellarex.psplay.preference.enumeration.RtxVideoSetting;
import com.bellarex.psplay.preference.enumeration.VideoFormat;
import com.bellarex.psplay.preference.enumeration.VulkanRenderingPreset;
import com.bellarex.psplay.ui.gamepad.TouchPadData;
import com.bellarex.psplay.util.AmbientBackgroundUtil;
import com.bellarex.psplay.util.AspectRatioUtil;
import com.bellarex.psplay.util.CustomShaderUtil;
import com.bellarex.psplay.video.decoder.CodecType;
import com.bellarex.psplay.video.decoder.VideoDecoderType;
import com.bellarex.psplay.video.desktop.renderer.NativeRendererBackend;
import com.bellarex.psplay.video.desktop.renderer.PlayerPickerData;
import com.bellarex.psplay.video.desktop.renderer.RendererErrorEventHandler;
import com.bellarex.psplay.video.desktop.renderer.UiEventHandler;
import com.bellarex.psplay.video.desktop.renderer.d3d12.RtxVideoSupport;
import com.bellarex.psplay.video.desktop.renderer.dx.AbstractDxRendererBackend;
import com.bellarex.psplay.video.desktop.renderer.overlay.DesktopUiController;
import com.bellarex.psplay.video.desktop.renderer.overlay.TouchpadArea;
import com.bellarex.psplay.video.pacing.FramePacingHandler;
import com.bellarex.psplay.video.pacing.FramePacingInfo;
import com.bellarex.psplay.video.pacing.FramePacingRendererContext;

import java.io.File;
import java.nio.LongBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.util.Duration;

import org.bytedeco.ffmpeg.avutil.AVBufferRef;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avutil;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWNativeWayland;
import org.lwjgl.glfw.GLFWNativeWin32;
import org.lwjgl.glfw.GLFWNativeX11;
import org.lwjgl.glfw.GLFWVulkan;
import org.lwjgl.system.Checks;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.windows.WinBase;
import org.lwjgl.vulkan.VkWin32SurfaceCreateInfoKHR;
import org.tinylog.Logger;

import oshi.PlatformEnum;

/**
 * One object acts as the backend, as the pacer's frame renderer and as its frame-generation
 * renderer, so both rendering paths share the same native handles. Exactly one of renderingThread
 * and framePacingHandler drives frames at any time. The constructor picks one, and a failed pacer
 * start in onInit replaces the pacer with the thread.
 */
public class VulkanRendererBackend implements NativeRendererBackend, FramePacingHandler.FrameRenderer, FramePacingHandler.FrameGenerationRenderer {
    // 1920x1080; generation is past what it is offered above this
    private static final int FRAME_GENERATION_MAX_SOURCE_PIXELS = 1920 * 1080;
    private static final int PRESENT_MODE_FIFO = 2; // VK_PRESENT_MODE_FIFO_KHR
    private static final int PRESENT_MODE_FIFO_RELAXED = 3; // VK_PRESENT_MODE_FIFO_RELAXED_KHR
    /**
     * Bounds how long dispose waits for the rendering thread. Past this limit the thread counts as
     * stalled, and libplacebo teardown moves to a watchdog thread.
     */
    private static final long RENDERING_THREAD_JOIN_TIMEOUT_MS = 2_000;

    /* Every session bumps the generation when it initializes libplacebo; a session only tears libplacebo down
       while its claim is still the latest generation. */
    private static final Object LIB_PLACEBO_SESSION_LOCK = new Object();
    /**
     * Shared by every instance and only read or written under LIB_PLACEBO_SESSION_LOCK. It only
     * ever grows.
     */
    private static int libPlaceboSessionGeneration;
    /**
     * The generation this instance took in onInit, compared with libPlaceboSessionGeneration at
     * teardown. For example, session A claims 1 and session B later claims 2. A's dispose then
     * sees 1 != 2 and leaves the handles alone.
     */
    private int libPlaceboSessionClaim;

    private final VulkanRenderingPreset renderingPreset;
    // volatile: read by the render thread, written by the UI thread
    private volatile VideoFormat videoFormat;
    private final AmbientBackgroundMode ambientBackgroundMode;
    /**
     * Native ambient code derived from the video format and ambientBackgroundMode, where 0 means
     * off. setVideoFormat recomputes it and pushes it only when the code changed.
     */
    private volatile int ambientMode;
    // set to false once so a missing-symbol native library is probed once
    private volatile boolean ambientSupportedByNative = true;
    // argb behind the light bar stripe, written by the UI thread, read by the render thread
    private volatile int lightBarArgb = 0;
    // set to false once so a missing-symbol native library is probed once
    private volatile boolean lightBarSupportedByNative = true;
    // set to false once so a missing-symbol native library is probed once
    private volatile boolean frameGenerationSupportedByNative = true;
    // set to false once so a missing-symbol native library falls back to the plain swapchain
    private boolean clockedSwapchainSupportedByNative = true;
    private final VideoDecoderType decoderType;
    private final boolean useVsync;
    /**
     * Fixed in the constructor from the frame-generation setting and the stream size, and with
     * pacing OFF also from the platform.
     */
    private final boolean frameGenerationAllowed;
    /**
     * True only with pacing mode OFF on Linux and frame generation allowed. In that case the pacer
     * takes its clock from the swapchain because there is no vsync source.
     */
    private final boolean swapchainClocked;
    // render thread only
    private boolean frameGenerationStarted;
    // compatibility mode: don't select a specific (ideally best) gpu and just use the default device
    private final boolean useCompatibilityMode;
    /**
     * In mouse mode, presses update cursor visibility the same way they do on Windows.
     */
    private final boolean useMouseMode;
    private final boolean useHdr;
    /**
     * 60 for Fps.HIGH and 30 for any other setting; handed to the pacer as the stream rate.
     */
    private final int streamFps;
    private final CodecType codecType;
    private final UiEventHandler uiEventHandler;
    private final RendererErrorEventHandler rendererErrorEventHandler;
    private final FsrUpscaling fsrUpscaling;
    private final float fsrSharpening;
    private final String customShaderFile;
    /**
     * Stream size used for the frame-generation limit and for mapping the split line onto the
     * video. A zero or negative value turns frame generation off.
     */
    private final int videoWidth;
    private final int videoHeight;

    // the RTX Video setting, applied when this session's libplacebo is initialized
    private volatile boolean rtxVideo;
    // written together with rtxVideo, read in the same place
    private volatile Map<RtxVideoSetting, Float> rtxVideoSettings = Map.of();
    // the libplacebo RTX block for this session, created on init, fed the split position once per frame
    private PlaceboRtxVideo placeboRtxVideo;
    // the split-line swipe is running, so the clicks move the line instead of driving the console
    private volatile boolean splitLineActive;
    // the split line follows the mouse drags as well while a button is down
    private volatile boolean splitDragging;
    // the split position as a fraction of the video, pushed with the next frame
    private volatile float splitX = Float.NaN;

    /**
     * Created lazily by initLibPlacebo, either from getVulkanInstancePointer or from onInit. Every
     * native call goes through it.
     */
    private PlaceboManager placeboManager;

    /**
     * Native handles, where 0 means not created. onInit fills them in dependency order and
     * disposeLibPlacebo frees them in reverse, zeroing each one it frees except the surface. They
     * are read by whichever thread renders.
     */
    private volatile long logHandle;
    private volatile long placeboVkInst;
    private volatile long placeboVulkan;
    private volatile long cacheHandle;
    private volatile long placeboSwapchain;
    private volatile long placeboRenderer;
    private volatile long ui;
    private volatile long surface;

    /**
     * Empty until initPlaceboGpuCache sets it. While it is empty, teardown does not save the cache
     * file.
     */
    private String shaderCachePath = "";

    /**
     * The live UI state that input handlers edit. Every native push sends all of its fields
     * together.
     */
    private final UiState uiState = new UiState();
    /**
     * Snapshot taken just before each edit. handleUiStateChange compares it with uiState and skips
     * the native push when nothing differs.
     */
    private final UiState lastUiState = new UiState();
    /**
     * A daemon timer created in onInit and cancelled in dispose. It runs both the panel auto-hide
     * and the perf arrow auto-hide, and each task moves to the JavaFX thread before touching UI
     * state.
     */
    private Timer hideTimer;
    /**
     * The pending panel auto-hide task. Each time the timer is armed, the previous task is
     * cancelled and this one replaced.
     */
    private TimerTask hideTimerTask;
    // auto-hide of the collapsed performance overlay arrow
    private TimerTask perfOverlayArrowHideTask;
    // the toggle only arms the overlay, its content-update calls no-op when it is off
    private final boolean allowPerfOverlay;
    // set once when the native library predates the account picker, the session then seats the player itself
    private boolean playerPickerUnsupported;
    // set once when the native library predates the avatar upload, this session keeps its letter tiles
    private boolean playerPickerAvatarsUnsupported;
    /**
     * Only stops the touchpad from being drawn. Presses inside its area still produce finger
     * events.
     */
    private final boolean hideOnscreenTouchpad;
    /**
     * With controls hidden, the panel never shows or takes clicks, pad overlay updates are
     * ignored, and the cursor appears only for a modal after a mouse move.
     */
    private final boolean hideOnscreenControls;
    // set by mouse moves
    private volatile boolean cursorAskedForByMove;
    // whether the cursor is currently shown while the on-screen controls are hidden
    private volatile boolean cursorShownWithoutControls;
    /**
     * Without it there is no touchpad area at all: its hit test fails and processTouchPadEvent
     * sends nothing.
     */
    private final boolean allowOnscreenTouchpad;
    /**
     * Maps a window x to a touchpad x and decides which x range belongs to the touchpad. The
     * constructor requires it to be non-null.
     */
    private final TouchpadArea touchpadArea;

    /**
     * True between a left press and its release. It picks the down or up path in checkButtonStates
     * and validateUiState, and decides whether drags are processed.
     */
    private boolean isMouseDown = false;

    /**
     * Latest framebuffer size from onInit and onFrameBufferResize. Each renderer compares it with
     * its own copy and resizes the swapchain when they differ.
     */
    private volatile int currentWidth;
    private volatile int currentHeight;

    /**
     * First-finger data reused for every event. Its initial position is kept from the press so the
     * release can tell a tap from a drag.
     */
    private final TouchPadData touchPadData = new TouchPadData();
    private final TouchPadData secondTouchPadData = new TouchPadData();
    /**
     * Set only when a second touch went down inside the touchpad area; until then, second-finger
     * moves and ups are dropped.
     */
    private boolean secondFingerOnTouchpad;

    /**
     * The GLFW window from onInit. dispose zeroes it first, and every cursor call checks for zero
     * before using it.
     */
    private long cachedWindow;
    /**
     * Set when the device came from plain creation, either in compatibility mode or as the retry
     * after best-device creation failed. initSwapChain then uses the present-mode sweep.
     */
    private boolean placeboInitializedWithFallback = false;
    /**
     * Set at the very start of onInit, so a second call returns at once. Input handlers ignore
     * events until it is set.
     */
    private volatile boolean initialized = false;
    /**
     * Set on the JavaFX thread once every onInit step has succeeded; an onInit that throws never
     * sets it. render, waitToRender, firstShow and isReadyToPace all wait for it.
     */
    private volatile boolean placeboSetUpCorrectly = false;
    // volatile: written by onDispose, read by the render thread
    private volatile boolean disposed = false;

    // small keep-latest buffer between the decoder and the rendering thread
    private final BlockingQueue<AVFrame> avFrameQueue;
    /**
     * Set only when frames are drawn without a pacer; null otherwise.
     */
    private Thread renderingThread;
    /**
     * Null whenever the private rendering thread draws. renderAVFrame checks it to choose between
     * the queue and the pacer.
     */
    private FramePacingHandler framePacingHandler;
    /**
     * Resolved once at construction, so a later locale change does not alter the text.
     */
    private final String contentNotStreamableText = LocalizationManager.getString("currentContentCanNotBeStreamedTwoLines");
    /**
     * Set when the native UI could only be built with the en locale. useDefaultLocaleRendering
     * reports it.
     */
    private boolean alwaysUseDefaultLocaleFallback = false;

    /**
     * Panel geometry in framebuffer units. The hit tests divide these values by the window scale
     * to compare them with window coordinates; for example, PANEL_HEIGHT 72 at scaleY 2 gives a
     * 36-unit strip.
     */
    private static final int PANEL_HEIGHT = 72;
    private static final int PANEL_BUTTON_SIZE = 56;
    private static final int PANEL_EDGE_PADDING = 40;
    private static final int PANEL_BUTTON_GAP = 20;
    /**
     * Perf overlay card geometry, in the same units and scaled the same way as the panel.
     */
    private static final float PERF_CARD_WIDTH = 1300.0F;
    private static final float PERF_CARD_FLOOR_WIDTH = 390.0F;
    private static final float PERF_CARD_SIDE_MARGIN = 26.0F;
    private static final float PERF_CARD_TOP_MARGIN = 26.0F;
    private static final float PERF_CARD_HEIGHT = 72.0F;
    private static final float PERF_CARD_PADDING_RIGHT = 10.0F;
    private static final float PERF_CLOSE_SIZE = 52.0F;
    private static final float PERF_ARROW_WIDTH = 92.0F;
    private static final float PERF_ARROW_HEIGHT = 40.0F;
    private static final float PERF_HOVER_STRIP_HEIGHT = 124.0F;
    private static final long PERF_ARROW_HIDE_MS = 2500L;
    /**
     * Dialog layout values. The hit tests use them to rebuild where the native renderer draws the
     * dialog.
     */
    private static final float DIALOG_WINDOW_MARGIN = 64.0F;
    private static final float DIALOG_WIDTH_RATIO = 0.5F;
    private static final float DIALOG_MIN_WIDTH = 720.0F;
    private static final float DIALOG_MAX_WIDTH = 940.0F;
    private static final float DIALOG_PADDING_X = 42.0F;
    private static final float DIALOG_PADDING_TOP = 38.0F;
    private static final float DIALOG_PADDING_BOTTOM = 32.0F;
    private static final float DIALOG_SPACING = 22.0F;
    private static final float DIALOG_TITLE_HEIGHT = 44.0F;
    private static final float DIALOG_TEXT_BAND_REFERENCE = 132.0F;
    private static final float DIALOG_TEXT_LINE_PADDING = 2.5F;
    private static final float DIALOG_SWITCH_ROW_HEIGHT = 44.0F;
    private static final float DIALOG_SWITCH_HIT_WIDTH = 460.0F;
    private static final float DIALOG_BUTTON_WIDTH = 190.0F;
    private static final float DIALOG_BUTTON_HEIGHT = 64.0F;
    private static final float DIALOG_BUTTON_SPACING = 16.0F;
    /**
     * Account picker layout values, used to locate its tiles and its two text buttons.
     */
    private static final float PICKER_RING_SIZE = 134.0F;
    private static final float PICKER_TILE_GAP = 35.0F;
    private static final float PICKER_NAME_GAP = 12.0F;
    private static final float PICKER_NAME_HEIGHT = 26.0F;
    private static final float PICKER_DIVIDER_HEIGHT = 2.0F;
    private static final float PICKER_QR_PADDING = 20.0F;
    private static final float PICKER_QR_TARGET_SIZE = 380.0F;
    private static final float PICKER_QR_MIN_MODULE = 2.0F;
    private static final float PICKER_BAND_FONT_HEIGHT = 29.0F;
    private static final float PICKER_TEXT_LINE_HEIGHT = 34.0F;
    private static final float PICKER_TEXT_BAND_HEIGHT = 76.5F;
    private static final float PICKER_PASSCODE_BOX_HEIGHT = 96.0F;
    private static final float PICKER_PASSCODE_KEYS_GAP = 29.0F;
    private static final float PICKER_PASSCODE_KEY_CAP_HEIGHT = 38.0F;
    private static final float PICKER_PASSCODE_KEY_ROW_GAP = 13.0F;
    private static final int PICKER_PASSCODE_KEY_ROWS = 4;
    private static final float PICKER_PASSCODE_BAND_HEIGHT = 316.0F;

    /**
     * Builds the loop that pulls frames from avFrameQueue and draws each one together with the UI,
     * but does not start it. Callers name it, make it a daemon, set priority 7 and start it. All
     * loop state is local, so each new thread starts its counters from zero.
     */
    private Thread createRenderingThread() {
        return new Thread(() -> {
            AtomicInteger renderingErrors = new AtomicInteger();

            // Both start at 0, so the first pass always resizes the swapchain to the current
            // window size.
            int width = 0;
            int height = 0;
            int avFrameNullCounter = 0;
            // firstFrameRendered and rendererErrorListenerNotified together limit the error report
            // to a single one, and only for failures before any frame has succeeded.
            boolean firstFrameRendered = false;
            int renderingStartErrorCounter = 0;
            boolean rendererErrorListenerNotified = false;
            boolean firstFrameReceived = false;
            try {
                while (!disposed) {
                    // Until a first frame sits in the queue, the loop sleeps in 2 ms steps without
                    // touching libplacebo. peek leaves the frame in place for the poll below.
                    if (!firstFrameReceived) {
                        AVFrame possibleNextFrame = avFrameQueue.peek();
                        if (possibleNextFrame != null) {
                            firstFrameReceived = true;
                        } else {
                            Thread.sleep(2);
                            continue;
                        }
                    }

                    // If the native side refuses the resize, the queued frames are dropped and the
                    // loop retries 3 ms later. width and height keep their old values, so the next
                    // pass tries the resize again.
                    if (width != currentWidth || height != currentHeight) {
                        boolean isResized = placeboManager.plSwapchainResize(placeboSwapchain, currentWidth, currentHeight);
                        if (!isResized) {
                            cleanup();
                            Thread.sleep(3);
                            continue;
                        }
                        width = currentWidth;
                        height = currentHeight;
                    }

                    // The 8 ms timeout lets the loop react to dispose and to size changes even
                    // while no frames arrive.
                    AVFrame avFrame = avFrameQueue.poll(8, TimeUnit.MILLISECONDS);
                    if (avFrame == null) {
                        avFrameNullCounter++;
                        // keep drawing a dialog while no frames arrive
                        if (isModalOnScreen() && avFrameNullCounter >= 20) {
                            // Twenty empty polls of up to 8 ms each, about 160 ms, pass between
                            // UI-only redraws. While no modal is shown, the counter keeps growing
                            // until a frame arrives.
                            avFrameNullCounter = 0;
                            placeboManager.plRenderUiOnly(placeboVulkan, placeboSwapchain, placeboRenderer, ui, width, height);
                        }
                        continue;
                    }
                    avFrameNullCounter = 0;
                    // A frame taken after dispose began is freed instead of drawn. The loop
                    // condition then ends the thread.
                    if (disposed) {
                        avutil.av_frame_free(avFrame);
                        continue;
                    }

                    boolean result;
                    // The split position goes to placeboRtxVideo before the frame is drawn.
                    prepareRtxVideoFrame();
                    try {
                        // frame and ui in one pass
                        result = placeboManager.plRenderAvFrameWithUi(avFrame.address(), placeboVulkan, placeboSwapchain, placeboRenderer, ui, width, height);
                    } finally {
                        // The frame is freed even if the native call throws, because the loop took
                        // ownership of it when it polled.
                        avutil.av_frame_free(avFrame);
                    }
                    if (!result) {
                        renderingErrors.incrementAndGet();
                        if (!firstFrameRendered && !rendererErrorListenerNotified) {
                            // first check if any error appears at the start
                            if (++renderingStartErrorCounter > 120) {
                                // The error is raised only when more than 120 frames fail before
                                // the first success, and only once. Failures after a success are
                                // counted but never reported.
                                rendererErrorListenerNotified = true;
                                // The handler runs on the JavaFX thread.
                                Platform.runLater(rendererErrorEventHandler::onRenderingError);
                            }
                        }
                        continue;
                    }
                    firstFrameRendered = true;
                }
            } catch (InterruptedException ignored) {
                // interrupted on dispose
            } finally {
                // Runs on every exit, normal or interrupted. libplacebo is still alive at this
                // point because teardown waits for this thread to end.
                placeboManager.plCleanupRendererContext(placeboSwapchain);
            }
            Logger.info("[LibPlacebo]: rendering stopped. There were {} rendering errors", renderingErrors.get());
        });
    }

    /**
     * Stores the settings, seeds the panel state and picks the rendering path; no libplacebo
     * object is created here, that waits for onInit. With pacing OFF, Linux plus allowed frame
     * generation gives a swapchain-clocked pacer, and anything else starts the private rendering
     * thread right away. With any other pacing mode a pacer is built here and started in onInit.
     */
    public VulkanRendererBackend(VulkanRenderingPreset renderingPreset, VideoFormat videoFormat, AmbientBackgroundMode ambientBackgroundMode, VideoDecoderType decoderType, OperatingMode operatingMode, boolean hideOnscreenTouchpad, boolean hideOnscreenControls, boolean allowOnscreenTouchpad, TouchpadArea touchpadArea, boolean allowMicButton, boolean allowFullscreenButton, boolean allowAspectButton, boolean allowVolumeButtons, boolean allowPerfOverlay, boolean useVsync, boolean useCompatibilityMode, boolean useMouseMode, boolean useHdr, FramePacingMode framePacingMode, Fps fps, CodecType codecType, UiEventHandler uiEventHandler, RendererErrorEventHandler rendererErrorEventHandler, FsrUpscaling fsrUpscaling, float fsrSharpening, String customShaderFile, int videoWidth, int videoHeight, FrameGeneration frameGeneration) {
        this.renderingPreset = renderingPreset;
        this.videoFormat = videoFormat;
        this.ambientBackgroundMode = ambientBackgroundMode;
        this.ambientMode = AmbientBackgroundUtil.getNativeAmbientMode(videoFormat, ambientBackgroundMode);
        this.decoderType = decoderType;
        this.hideOnscreenTouchpad = hideOnscreenTouchpad;
        this.hideOnscreenControls = hideOnscreenControls;
        this.allowOnscreenTouchpad = allowOnscreenTouchpad;
        this.touchpadArea = Objects.requireNonNull(touchpadArea);
        this.uiState.panelState.showMicButton = allowMicButton;
        this.uiState.panelState.showFullscreenButton = allowFullscreenButton;
        this.uiState.panelState.showAspectButton = allowAspectButton;
        // A null format maps to aspect index 0.
        this.uiState.panelState.aspectModeIndex = videoFormat != null ? videoFormat.ordinal() : 0;
        this.uiState.panelState.showVolumeButtons = allowVolumeButtons;
        this.allowPerfOverlay = allowPerfOverlay;
        // The overlay starts visible whenever it is allowed.
        this.uiState.showPerfOverlay = allowPerfOverlay;
        this.useVsync = useVsync;
        this.useCompatibilityMode = useCompatibilityMode;
        this.useMouseMode = useMouseMode;
        this.useHdr = useHdr;
        this.streamFps = Fps.HIGH.equals(fps) ? 60 : 30;
        this.codecType = codecType;
        this.uiEventHandler = uiEventHandler;
        this.rendererErrorEventHandler = rendererErrorEventHandler;
        this.fsrUpscaling = fsrUpscaling;
        this.fsrSharpening = fsrSharpening;
        this.customShaderFile = customShaderFile;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        // Capacity is 4 in both cases. TURBO keeps the library's default spin policy, and every
        // other mode uses SpinPolicy.BLOCKING.
        this.avFrameQueue = Objects.equals(OperatingMode.TURBO, operatingMode) ? new DisruptorBlockingQueue<>(4) : new DisruptorBlockingQueue<>(4, SpinPolicy.BLOCKING);
        // no vsync source to pace on here, so generating frames paces off the swapchain instead
        if (Objects.equals(FramePacingMode.OFF, framePacingMode)) {
            // Both checks must pass: the platform must be Linux, and the setting must be enabled
            // with a known size of at most 1920x1080.
            this.swapchainClocked = allowsSwapchainClock() && allowsFrameGeneration(frameGeneration, videoWidth, videoHeight);
            this.frameGenerationAllowed = this.swapchainClocked;
            if (this.swapchainClocked) {
                Logger.info("[LibPlacebo]: frame generation without a vsync source, pacing off the swapchain instead");
                this.renderingThread = null;
                // This overload only builds the pacer. It is started in onInit, once the display
                // information is known.
                this.initFramePacingHandler(framePacingMode);
            } else {
                this.framePacingHandler = null;
                // Started before onInit. It waits for a first queued frame before it touches
                // libplacebo.
                this.renderingThread = createRenderingThread();
                this.renderingThread.setDaemon(true);
                this.renderingThread.setName("VulkanRendering");
                this.renderingThread.setPriority(7);
                this.renderingThread.start();
            }
        } else {
            this.swapchainClocked = false;
            // With a vsync source, frame generation depends only on the setting and the stream
            // size.
            this.frameGenerationAllowed = allowsFrameGeneration(frameGeneration, videoWidth, videoHeight);
            this.renderingThread = null;
            this.initFramePacingHandler(framePacingMode);
        }
    }

    // only Linux paces off the swapchain
    private static boolean allowsSwapchainClock() {
        return PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM);
    }

    // frame generation only for streams of known size up to 1920x1080
    private static boolean allowsFrameGeneration(FrameGeneration frameGeneration, int videoWidth, int videoHeight) {
        if (!Objects.equals(FrameGeneration.ENABLED, frameGeneration)) {
            return false;
        }
        // An unknown size, zero or negative, turns generation off rather than guessing.
        if (videoWidth <= 0 || videoHeight <= 0) {
            return false;
        }
        // For example, 1920x1080 = 2,073,600 passes, while 2560x1440 = 3,686,400 exceeds the limit
        // and is refused.
        if (videoWidth * videoHeight > FRAME_GENERATION_MAX_SOURCE_PIXELS) {
            Logger.info("[LibPlacebo]: Frame generation off, {}x{} is past what it is offered for", videoWidth, videoHeight);
            return false;
        }
        return true;
    }

    /**
     * Builds the pacer with the flags fixed by the constructor.
     */
    private void initFramePacingHandler(FramePacingMode framePacingMode) {
        this.framePacingHandler = new FramePacingHandler(framePacingMode, frameGenerationAllowed, swapchainClocked);
    }

    /**
     * Stores the settings for initRtxVideo, which reads them during onInit. Map.copyOf takes a
     * snapshot, so later edits to the caller's map do not leak in, and a null map becomes an empty
     * one.
     */
    public void setRtxVideo(boolean rtxVideo, Map<RtxVideoSetting, Float> rtxVideoSettings) {
        this.rtxVideo = rtxVideo;
        this.rtxVideoSettings = rtxVideoSettings == null ? Map.of() : Map.copyOf(rtxVideoSettings);
    }

    /**
     * Returns 0 on every platform except macOS. On macOS it creates the PlaceboManager if needed
     * and returns the pointer from getVkGetInstanceProcAddr, so it can be called before onInit.
     */
    public long getVulkanInstancePointer() {
        if (!PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            return 0;
        }
        this.initLibPlacebo();
        return this.placeboManager.getVkGetInstanceProcAddr();
    }

    /**
     * Builds the native chain once; a second call returns at once because the flag is set before
     * any step runs. The order follows the dependencies: the log handle feeds the instance, the
     * instance's function pointers feed surface creation, the surface feeds the device, and cache,
     * swapchain, renderer and UI all need the device. Any failed step throws
     * IllegalStateException, which leaves initialized true but placeboSetUpCorrectly false, so
     * render, waitToRender and firstShow stay idle.
     */
    @Override
    public void onInit(long window, int windowWidth, int windowHeight, FramePacingInfo framePacingInfo) throws IllegalStateException {
        if (this.initialized) {
            return;
        }
        this.initialized = true;
        this.cachedWindow = window;
        this.currentWidth = windowWidth;
        this.currentHeight = windowHeight;
        // Starts the pacer first, or falls back to the rendering thread. The pacer gets this
        // backend, and isReadyToPace stays false until the flag at the end of this method is set.
        this.initFramePacingHandler(framePacingInfo);
        // The hide timer must exist before anything arms an auto-hide.
        this.initHideTimer();
        this.initLibPlacebo();
        // claim libplacebo for this session so the teardown of an older session leaves it alone
        this.claimLibPlaceboSession();
        this.initPlaceboLog();
        this.initRtxVideo();
        this.initPlaceboInstance();
        this.initPlaceboFunctionPointers();
        this.initSurface(window);
        this.initPlaceboVulkan();
        this.initPlaceboQueue();
        this.initPlaceboGpuCache();
        this.initSwapChain();
        this.initUI();

        // Published on the JavaFX thread, and only reached after every step above succeeded.
        Platform.runLater(() -> {
            placeboSetUpCorrectly = true;
        });
    }

    /**
     * Only stores the new size; the renderers notice it and resize the swapchain. A zero width or
     * height is ignored, so the swapchain is never resized to nothing.
     */
    @Override
    public void onFrameBufferResize(int width, int height) {
        if (!this.initialized || width == 0 || height == 0) {
            return;
        }
        this.currentWidth = width;
        this.currentHeight = height;

        lastUiState.clone(uiState);
        handleUiStateChange();
    }

    @Override
    public void onWindowClose() {

    }

    /**
     * Handles left-button presses and releases. The split line gets the first say: a release ends
     * a line drag, and a press away from the button strip starts one, and neither reaches the UI.
     * Otherwise the state is snapshotted, button hits are worked out, touchpad and panel
     * visibility are re-derived, the cursor is updated and the change is pushed.
     */
    @Override
    public void onWindowMouseLeft(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY, int action) {
        if (!this.initialized) {
            return;
        }
        if (action == GLFW.GLFW_RELEASE && splitDragging) {
            splitDragging = false;
            return;
        }
        // a click on the line grabs it instead of steering the console, the panel area keeps its buttons
        if (action == GLFW.GLFW_PRESS && splitLineActive && !isModalOnScreen() && !DesktopUiController.isOnButtonStrip(y, windowHeight, scaleY)) {
            splitDragging = true;
            splitX = videoFractionAtX(x, windowWidth, windowHeight);
            return;
        }
        if (action == GLFW.GLFW_PRESS) {
            // this is important: clone old state and only change necessary stuff
            lastUiState.clone(uiState);
            // Set before checkButtonStates so that it takes the press path.
            isMouseDown = true;
            checkButtonStates(x, y, windowWidth, windowHeight, scaleX, scaleY);
            validateUiState(x, y, windowWidth, windowHeight, scaleY);
            if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM) || useMouseMode) {
                // otherwise we would show mouse cursor on start
                checkMouseVisibility();
            }
            handleUiStateChange();
        } else if (action == GLFW.GLFW_RELEASE) {
            // this is important: clone old state and only change necessary stuff
            lastUiState.clone(uiState);
            // Cleared before checkButtonStates so that it takes the release path.
            isMouseDown = false;
            checkButtonStates(x, y, windowWidth, windowHeight, scaleX, scaleY);
            validateUiState(x, y, windowWidth, windowHeight, scaleY);
            checkMouseVisibility();
            handleUiStateChange();
        }
    }

    // used for windows and also when we have no controls visible with Hide On-Screen Controls
    private void checkMouseVisibility() {
        // Does nothing once dispose has zeroed the window.
        if (cachedWindow == 0) {
            return;
        }
        // With controls hidden, the cursor shows only while a modal is open and the mouse has
        // moved since. Closing the modal clears the move request, so the next modal starts with
        // the cursor hidden until the mouse moves. The GLFW call is made only when the wanted
        // state differs from cursorShownWithoutControls.
        if (hideOnscreenControls) {
            // without controls the cursor only shows for a modal after the mouse moved
            final boolean modalShown = uiState.showPopup || uiState.showPlayerPicker;
            if (!modalShown) {
                cursorAskedForByMove = false;
            }
            final boolean show = modalShown && cursorAskedForByMove;
            if (show != cursorShownWithoutControls) {
                cursorShownWithoutControls = show;
                GLFW.glfwSetInputMode(cachedWindow, GLFW.GLFW_CURSOR, show ? GLFW.GLFW_CURSOR_NORMAL : GLFW.GLFW_CURSOR_HIDDEN);
            }
            return;
        }
        // With controls shown, any pressed or visible element shows the cursor. The cursor is
        // hidden again only on the step where the touchpad was pressed before and nothing is
        // pressed or shown now.
        if (uiState.touchpadPressed || uiState.panelPressed || uiState.showPanel || uiState.showPopup || uiState.showPlayerPicker) {
            GLFW.glfwSetInputMode(cachedWindow, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
        } else if (lastUiState.touchpadPressed) {
            hideCursor();
        }
    }

    // shows the cursor for a modal while the on-screen controls are not hidden
    private void showCursorForModal() {
        // With controls hidden, checkMouseVisibility decides instead and waits for a mouse move.
        if (cachedWindow == 0 || hideOnscreenControls) {
            return;
        }
        GLFW.glfwSetInputMode(cachedWindow, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
    }

    /**
     * Clears cursorShownWithoutControls even when the window is already gone, so the
     * hidden-controls logic always starts again from hidden.
     */
    private void hideCursor() {
        cursorShownWithoutControls = false;
        if (cachedWindow == 0) {
            return;
        }
        GLFW.glfwSetInputMode(cachedWindow, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_HIDDEN);
    }

    /**
     * While the split line is being dragged, a drag moves only the line. Otherwise drags count
     * only with the button down: visibility is re-derived, a volume button the pointer has left is
     * released, and touchpad movement goes out as finger-one moves.
     */
    @Override
    public void onWindowMouseDrag(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY) {
        if (!this.initialized) {
            return;
        }
        if (splitDragging) {
            splitX = videoFractionAtX(x, windowWidth, windowHeight);
            return;
        }
        if (!isMouseDown) {
            return;
        }

        lastUiState.clone(uiState);
        validateUiState(x, y, windowWidth, windowHeight, scaleY);
        // dragging off a held volume button releases it
        releaseVolumeButtonsLeftBehind(x, y, windowWidth, windowHeight, scaleX, scaleY);
        handleTouchPadMovements(x, y, windowWidth, windowHeight, scaleX, scaleY);
        handleUiStateChange();
    }

    /**
     * Every move records that the cursor was asked for. With the picker open, hovering only moves
     * its focus. Otherwise the collapsed perf overlay may be revealed. Then, with the button up,
     * controls shown and no panel or popup visible, the panel appears and its 3 s auto-hide is
     * armed.
     */
    @Override
    public void onMouseMove(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY) {
        if (!this.initialized) {
            return;
        }
        cursorAskedForByMove = true;
        if (uiState.showPlayerPicker) {
            // hovering a tile moves the focus to it
            focusHoveredPlayerPickerTile(x, y, windowWidth, windowHeight, scaleX, scaleY);
            if (hideOnscreenControls) {
                checkMouseVisibility();
            }
            return;
        }
        revealCollapsedPerfOverlay(y, scaleY);
        if (isMouseDown) {
            return;
        }
        if (hideOnscreenControls) {
            checkMouseVisibility();
            return;
        }
        if (uiState.showPanel || uiState.showPopup) {
            return;
        }
        // this is important: clone old state and only change necessary stuff
        lastUiState.clone(uiState);
        uiState.showPanel = true;

        checkMouseVisibility();
        handleUiStateChange();
        setUpHideTimer();
    }

    /**
     * Runs the teardown only once. The disposed flag is set first, so the render loop and every
     * callback that checks the flag stop touching native objects.
     */
    @Override
    public void onDispose() {
        if (this.disposed) {
            return;
        }
        this.disposed = true;
        Logger.info("[VulkanRenderer]: dispose vulkan renderer");
        this.dispose();
    }

    /**
     * Only updates the flag. The native UI receives it with the next state push.
     */
    @Override
    public void onFullscreenChange(boolean isFullscreen) {
        this.uiState.panelState.fullscreenButtonActive = isFullscreen;
    }

    /**
     * Forwarded only to a pacer; the private rendering thread does not use the refresh rate.
     */
    @Override
    public void onDisplayRefreshRateChange(int displayRefreshRate) {
        if (this.disposed) {
            return;
        }


        if (framePacingHandler == null) {
            return;
        }
        framePacingHandler.updateDisplayFps(displayRefreshRate);
    }

    @Override
    public void onDisplayIdChange(long displayId) {
        if (this.disposed) {
            return;
        }

        if (framePacingHandler == null) {
            return;
        }

        // A native pacer without this symbol throws UnsatisfiedLinkError, which is logged and
        // otherwise ignored.
        try {
            framePacingHandler.updateDisplayId(displayId);
        } catch (UnsatisfiedLinkError e) {
            Logger.warn("[LibPlacebo]: Native pacer cannot follow the window between displays");
        }
    }

    /**
     * Display changes are tracked only for the swapchain-clocked pacer.
     */
    @Override
    public boolean tracksDisplayChanges() {
        return swapchainClocked;
    }

    @Override
    public void onDisplayChange() {
        // no-op
    }

    /**
     * Hands this session's libplacebo Vulkan device and instance to an FFmpeg hardware device
     * context. Returns false for a null buffer, or before onInit has created the device and
     * instance.
     */
    public boolean initVulkanHwDecoderContext(AVBufferRef avBufferRef) {
        if (avBufferRef == null || this.placeboVulkan == 0 || this.placeboVkInst == 0) {
            return false;
        }
        // must be called only after ffmpeg avcodec and avutil lib loaded
        boolean result = this.placeboManager.plSetHwDeviceCtx(avBufferRef.address(), this.placeboVulkan, this.placeboVkInst);
        if (result) {
            Logger.info("[LibPlacebo]: vulkan decoder context configured successfully");
        } else {
            Logger.warn("[LibPlacebo]: Could not set vulkan decoder context");
        }
        return result;
    }

    /**
     * Takes ownership of the frame. Without a pacer the frame is queued; a full queue frees its
     * oldest frame to make room, and after dispose the frame is freed along with the rest of the
     * queue. With a pacer the frame goes to submitFrame.
     */
    @Override
    public void renderAVFrame(AVFrame avFrame) {
        if (this.framePacingHandler == null) {
            // jitter absorption; ownership of the frame passes to offer or the poll inside the drop branch
            boolean offer = this.avFrameQueue.offer(avFrame);
            if (!offer && this.disposed) {
                avutil.av_frame_free(avFrame);
                this.cleanup();
            } else if (!offer) {
                // normally should never happen
                this.takeAndOfferNextFrame(avFrame);
            }
        } else {
            this.framePacingHandler.submitFrame(avFrame);
        }
    }

    /**
     * Splits the path into a directory and a file name for the static native call, using "." when
     * the path has no parent. Any throwable from the native side, a missing symbol included,
     * returns false.
     */
    @Override
    public boolean requestScreenshot(Path targetFile) {
        if (!this.initialized || this.disposed) return false;
        if (targetFile == null) return false;
        Path parent = targetFile.getParent();
        String dir = parent != null ? parent.toString() : ".";
        String fileName = targetFile.getFileName().toString();
        try {
            return PlaceboManager.plRequestSaveCurrentFrame(dir, fileName);
        } catch (Throwable t) {
            Logger.error(t, "[VulkanRendererBackend]: Failed to request screenshot");
            return false;
        }
    }

    /**
     * Frees every queued frame. Because poll hands each frame out only once, no frame is freed
     * twice. Called on refused resizes, refused offers and dispose.
     */
    @Override
    public void cleanup() {
        AVFrame avFrame = this.avFrameQueue.poll();
        while (avFrame != null) {
            avutil.av_frame_free(avFrame);
            avFrame = this.avFrameQueue.poll();
        }
        this.avFrameQueue.clear();
    }

    /**
     * Does nothing until onInit has finished. Shows the panel unless controls are hidden, then
     * either arms the 3 s auto-hide or hides the cursor.
     */
    @Override
    public void firstShow() {
        if (!this.placeboSetUpCorrectly) {
            return;
        }
        this.uiState.showPanel = !this.hideOnscreenControls;

        handleUiStateChange();
        if (this.uiState.showPanel) {
            this.setUpHideTimer();
        } else {
            this.hideCursor();
        }
    }

    @Override
    public boolean isMicEnabled() {
        return this.uiState.panelState.micButtonActive;
    }

    @Override
    public void setMicButtonState(boolean enabled) {
        this.uiState.panelState.micButtonActive = enabled;

        handleUiStateChange();
    }

    /**
     * Ignored for null or after dispose. Before the renderer exists only the fields change, and
     * initSwapChain applies them later. Afterwards, the rendering format and target aspect go out
     * at once, and the ambient mode only when its code changed.
     */
    @Override
    public void setVideoFormat(VideoFormat videoFormat) {
        if (videoFormat == null) return;
        if (this.disposed) return;
        this.videoFormat = videoFormat;
        int ambientMode = AmbientBackgroundUtil.getNativeAmbientMode(videoFormat, ambientBackgroundMode);
        boolean ambientModeChanged = ambientMode != this.ambientMode;
        this.ambientMode = ambientMode;

        if (this.placeboRenderer != 0) {
            this.placeboManager.plSetRenderingFormat(this.getRenderingFormat(), AspectRatioUtil.getNativeTargetAspect(videoFormat));
            // only push the ambient mode when it changed
            if (ambientModeChanged) {
                this.pushAmbientMode();
            }
        }

        this.uiState.panelState.aspectModeIndex = videoFormat.ordinal();

        handleUiStateChange();
    }

    /**
     * Closes the dialog, pushes the change and hides the cursor.
     */
    @Override
    public void hideDialog() {
        this.lastUiState.clone(uiState);
        this.uiState.showPopup = false;

        handleUiStateChange();
        this.hideCursor();
    }

    /**
     * Copies the picker page into the UI state and tries the native push before hiding anything
     * else. A library without the picker makes the push fail; then only showPlayerPicker is
     * restored and false is returned, and the copied fields stay in place undrawn. typedDigits is
     * not taken from the data and keeps its earlier value.
     */
    @Override
    public boolean showPlayerPicker(PlayerPickerData pickerData) {
        if (!this.initialized || this.disposed || this.playerPickerUnsupported) {
            return false;
        }
        // this is important: clone old state and only change necessary stuff
        this.lastUiState.clone(uiState);

        UiState.PlayerPickerState p = this.uiState.playerPickerState;
        p.page = pickerData.page();
        p.focused = pickerData.focused();
        p.accountCount = pickerData.accountCount();
        p.title = pickerData.title();
        p.message = pickerData.message();
        p.hint = pickerData.hint();
        p.accountNames = pickerData.accountNames();
        p.monograms = pickerData.monograms();
        p.newAccountText = pickerData.newAccountText();
        p.cancelText = pickerData.cancelText();
        p.backText = pickerData.backText();
        p.showBackButton = pickerData.showBackButton();
        p.qrModuleCount = pickerData.qrModuleCount();
        p.qrModules = pickerData.qrModules();
        p.cancelPressed = false;
        p.backPressed = false;

        final boolean wasShowing = this.uiState.showPlayerPicker;
        this.uiState.showPlayerPicker = true;
        // The push has to succeed before the touchpad and panel are hidden; otherwise they would
        // disappear for a picker that was never drawn.
        if (!this.pushPlayerPicker()) {
            // an old native library does not know these symbols, so refuse before the ui hides itself for a modal that was never drawn
            this.uiState.showPlayerPicker = wasShowing;
            return false;
        }
        // the modal owns the screen now, the touchpad and the panel would only intercept taps meant for it
        this.uiState.showTouchpad = false;
        this.uiState.showPanel = false;

        this.handleUiStateChange();
        // Only the first show cancels the auto-hide and shows the cursor. A page change on an open
        // picker skips this step.
        if (!wasShowing) {
            this.cancelHideTimer();
            this.showCursorForModal();
        }
        return true;
    }

    /**
     * No-op when the picker is not shown. Pushes the hidden picker with its QR data dropped, then
     * pushes the UI state.
     */
    @Override
    public void hidePlayerPicker() {
        if (!this.uiState.showPlayerPicker) {
            return;
        }
        // this is important: clone old state and only change necessary stuff
        this.lastUiState.clone(uiState);

        this.uiState.showPlayerPicker = false;
        // drop the qr code together with the picker
        this.uiState.playerPickerState.qrModules = null;
        this.uiState.playerPickerState.qrModuleCount = 0;
        this.pushPlayerPicker();
        this.handleUiStateChange();
        if (!this.uiState.showPopup) {
            // a dialog still on screen keeps the cursor
            this.hideCursor();
        }
    }

    /**
     * Passes the arguments to the native picker unchanged. A missing symbol latches
     * playerPickerAvatarsUnsupported, so later calls return before the native call.
     */
    @Override
    public void showPlayerPickerAvatars(int edge, int mask, byte[] pixels) {
        if (!this.initialized || this.disposed || this.playerPickerUnsupported || this.playerPickerAvatarsUnsupported) {
            return;
        }
        try {
            this.placeboManager.nkUpdatePlayerPickerAvatars(edge, mask, pixels);
        } catch (UnsatisfiedLinkError avatarsUnsupported) {
            // an old native library, every tile keeps its letter for the rest of the session
            this.playerPickerAvatarsUnsupported = true;
            Logger.info("[VulkanRenderer]: the native renderer draws no avatars on the account picker, its tiles keep their letters");
        }
    }

    /**
     * Sends the visibility flag and every picker field in one native call. Returns false only when
     * the symbol is missing.
     */
    private boolean pushPlayerPicker() {
        UiState.PlayerPickerState p = this.uiState.playerPickerState;
        try {
            this.placeboManager.nkUpdatePlayerPicker(
                    this.uiState.showPlayerPicker, p.page, p.focused, p.accountCount,
                    p.title, p.message, p.hint, p.accountNames, p.monograms,
                    p.newAccountText, p.cancelText, p.backText, p.showBackButton,
                    p.cancelPressed, p.backPressed, p.qrModuleCount, p.qrModules, p.typedDigits);
        } catch (UnsatisfiedLinkError playerPickerUnsupported) {
            // a native library older than the account picker, remember it so every later call skips the symbol instead of throwing again
            this.playerPickerUnsupported = true;
            Logger.info("[VulkanRenderer]: the native renderer draws no account picker, the session seats the player itself");
            return false;
        }
        return true;
    }

    /**
     * Opens a dialog without the sleep switch, with the right button focused and nothing pressed.
     * When controls are visible, the cursor is shown.
     */
    @Override
    public void showStandardDialogData(String headerText, String dialogText, String leftPopupButtonText, String rightPopupButtonText) {
        this.lastUiState.clone(uiState);
        this.uiState.showPopup = true;
        this.uiState.popupState.headerText = headerText;
        this.uiState.popupState.popupText = dialogText;
        this.uiState.popupState.showCheckbox = false;
        this.uiState.popupState.rightButtonFocused = true;
        this.uiState.popupState.leftButtonFocused = false;
        this.uiState.popupState.checkboxFocused = false;
        this.uiState.popupState.popupButtonLeft = leftPopupButtonText;
        this.uiState.popupState.popupButtonRight = rightPopupButtonText;
        this.uiState.popupState.rightButtonPressed = false;
        this.uiState.popupState.leftButtonPressed = false;

        this.handleUiStateChange();
        this.showCursorForModal();
    }

    /**
     * Opens the terminate dialog with the switch shown and unchecked; the given text goes into the
     * header field. shouldPutConsoleToSleep reads the switch later.
     */
    @Override
    public void showTerminateDialogData(String popupText, String popupCheckboxText, String leftPopupButtonText, String rightPopupButtonText) {
        this.lastUiState.clone(uiState);
        this.uiState.showPopup = true;
        this.uiState.popupState.headerText = popupText;
        this.uiState.popupState.showCheckbox = true;
        this.uiState.popupState.popupCheckboxText = popupCheckboxText;
        this.uiState.popupState.rightButtonFocused = true;
        this.uiState.popupState.leftButtonFocused = false;
        this.uiState.popupState.checkboxFocused = false;
        this.uiState.popupState.popupButtonLeft = leftPopupButtonText;
        this.uiState.popupState.popupButtonRight = rightPopupButtonText;
        this.uiState.popupState.rightButtonPressed = false;
        this.uiState.popupState.leftButtonPressed = false;
        this.uiState.popupState.checkboxChecked = false;

        this.handleUiStateChange();
        this.showCursorForModal();
    }

    @Override
    public boolean shouldPutConsoleToSleep() {
        return this.uiState.popupState.checkboxChecked;
    }

    // the drawn dialog can be navigated with focus changes and the switch toggle
    @Override
    public boolean supportsDialogNavigation() {
        return true;
    }

    /**
     * Sets exactly one of the three focus flags for the dialog targets, or none for any other
     * button. Returns early, without a snapshot or push, when nothing would change.
     */
    @Override
    public void setDialogFocus(UiState.UiButton focus) {
        if (!this.uiState.showPopup) {
            return;
        }
        final boolean left = focus == UiState.UiButton.DIALOG_BUTTON_LEFT;
        final boolean right = focus == UiState.UiButton.DIALOG_BUTTON_RIGHT;
        final boolean checkbox = focus == UiState.UiButton.DIALOG_CHECKBOX_BUTTON;
        if (this.uiState.popupState.leftButtonFocused == left
                && this.uiState.popupState.rightButtonFocused == right
                && this.uiState.popupState.checkboxFocused == checkbox) {
            return;
        }
        this.lastUiState.clone(uiState);
        this.uiState.popupState.leftButtonFocused = left;
        this.uiState.popupState.rightButtonFocused = right;
        this.uiState.popupState.checkboxFocused = checkbox;
        this.handleUiStateChange();
    }

    /**
     * Acts only while a dialog that shows the switch is open.
     */
    @Override
    public void toggleDialogSwitch() {
        if (!this.uiState.showPopup || !this.uiState.popupState.showCheckbox) {
            return;
        }
        this.lastUiState.clone(uiState);
        this.uiState.popupState.checkboxChecked = !this.uiState.popupState.checkboxChecked;
        this.handleUiStateChange();
    }

    @Override
    public void showContentNotStreamable() {
        this.lastUiState.clone(uiState);
        this.uiState.contentNotStreamableText = contentNotStreamableText;
        this.uiState.showContentNotStreamable = true;

        handleUiStateChange();
    }

    @Override
    public void hideContentNotStreamable() {
        this.lastUiState.clone(uiState);
        this.uiState.contentNotStreamableText = "";
        this.uiState.showContentNotStreamable = false;

        handleUiStateChange();
    }

    @Override
    public boolean useDefaultLocaleRendering() {
        return this.alwaysUseDefaultLocaleFallback;
    }

    // a dialog or the account picker covers the stream
    private boolean isModalOnScreen() {
        return this.uiState.showPopup || this.uiState.showPlayerPicker;
    }

    /**
     * The pacer's draw call for one frame slot. It owns the frame and frees it on every path.
     * Returns whether anything was drawn: false before setup, after dispose or on an empty slot;
     * true after a UI-only redraw or any frame render, even a failed one. The counters live in the
     * pacer's context and follow the same rules as the private rendering loop.
     */
    @Override
    public boolean render(AVFrame avFrame, FramePacingRendererContext framePacingRendererContext) {
        boolean renderingWasCalled = false;
        if (!this.placeboSetUpCorrectly) {
            if (avFrame != null) {
                avutil.av_frame_free(avFrame);
            }
            return renderingWasCalled;
        }
        if (avFrame == null) {
            framePacingRendererContext.avFrameNullCounter++;
            // keep drawing a dialog while no frames arrive
            if (isModalOnScreen() && framePacingRendererContext.avFrameNullCounter >= 20) {
                framePacingRendererContext.avFrameNullCounter = 0;
                this.placeboManager.plRenderUiOnly(this.placeboVulkan, this.placeboSwapchain, this.placeboRenderer, this.ui, framePacingRendererContext.width, framePacingRendererContext.height);
                renderingWasCalled = true;
            }
            return renderingWasCalled;
        }
        framePacingRendererContext.avFrameNullCounter = 0;
        if (this.disposed) {
            avutil.av_frame_free(avFrame);
            return renderingWasCalled;
        }

        boolean result;
        this.prepareRtxVideoFrame();
        try {
            // frame and ui in one pass
            result = this.placeboManager.plRenderAvFrameWithUi(avFrame.address(), this.placeboVulkan, this.placeboSwapchain, this.placeboRenderer, this.ui, framePacingRendererContext.width, framePacingRendererContext.height);
        } finally {
            avutil.av_frame_free(avFrame);
        }
        renderingWasCalled = true;
        if (!result) {
            framePacingRendererContext.renderingErrors.incrementAndGet();
            if (!framePacingRendererContext.firstFrameRendered && !framePacingRendererContext.rendererErrorListenerNotified) {
                // first check if any error appears at the start
                framePacingRendererContext.renderingStartErrorCounter++;
                // The 121st failure before any success notifies the handler, and only once.
                if (framePacingRendererContext.renderingStartErrorCounter > 120) {
                    framePacingRendererContext.rendererErrorListenerNotified = true;
                    Platform.runLater(this.rendererErrorEventHandler::onRenderingError);
                }
            }
        } else {
            framePacingRendererContext.firstFrameRendered = true;
        }
        return renderingWasCalled;
    }

    /**
     * Releases the native render context tied to the swapchain.
     */
    @Override
    public void cleanUpRenderer(FramePacingRendererContext framePacingRendererContext) {
        this.placeboManager.plCleanupRendererContext(this.placeboSwapchain);
    }

    @Override
    public boolean isReadyToPace() {
        return this.placeboSetUpCorrectly && !this.disposed;
    }

    /**
     * Runs before each paced frame. It resizes the swapchain when the window size changed since
     * the last slot, then waits for a swapchain image. Acquire failures are logged only on the
     * 1st, 121st, 241st and so on in a row, and a success resets the streak.
     */
    @Override
    public void waitToRender(FramePacingRendererContext rendererContext) {
        if (!this.placeboSetUpCorrectly) {
            return;
        }
        if (rendererContext.width != this.currentWidth || rendererContext.height != this.currentHeight) {
            rendererContext.width = this.currentWidth;
            rendererContext.height = this.currentHeight;
            this.placeboManager.plSwapchainResize(this.placeboSwapchain, this.currentWidth, this.currentHeight);
        }
        boolean acquired = this.placeboManager.plWaitToRender(this.placeboVulkan, this.placeboSwapchain, this.currentWidth, this.currentHeight);
        if (!acquired) {
            // log acquire failures, but only every 120th in a row
            rendererContext.swapchainAcquireFailures++;
            if (rendererContext.swapchainAcquireFailures % 120 == 1) {
                Logger.warn("[LibPlacebo]: could not acquire a swapchain image ({} in a row)", rendererContext.swapchainAcquireFailures);
            }
        } else {
            rendererContext.swapchainAcquireFailures = 0;
        }
    }

    /**
     * Frame-generation path for a real frame; the frame is freed on every path. A null frame is a
     * no-op success. Before setup the frame is dropped and true is returned; after dispose the
     * frame is dropped and false is returned. The first real frame turns native generation on. A
     * refusal or exception turns it off and returns false, and because frameGenerationStarted is
     * then false, the next call tries again.
     */
    @Override
    public boolean decodeRealFrame(AVFrame avFrame, FramePacingRendererContext rendererContext) {
        if (avFrame == null) {
            return true;
        }
        if (!this.placeboSetUpCorrectly || this.disposed) {
            avutil.av_frame_free(avFrame);
            return !this.disposed;
        }
        rendererContext.avFrameNullCounter = 0;
        try {
            if (!this.frameGenerationStarted) {
                if (!this.startNativeFrameGeneration()) {
                    return false;
                }
                this.frameGenerationStarted = true;
            }
            // hand the real frame to the frame generation
            this.prepareRtxVideoFrame();
            if (!this.placeboManager.plFgDecodeRealFrame(avFrame.address(), this.placeboVulkan, this.placeboSwapchain, this.placeboRenderer)) {
                // the renderer refused the frame, turn frame generation off again
                this.stopNativeFrameGeneration();
                return false;
            }
            rendererContext.firstFrameRendered = true;
            return true;
        } catch (Throwable t) {
            Logger.error(t, "[LibPlacebo]: Error while decoding frame for frame generation");
            this.stopNativeFrameGeneration();
            return false;
        } finally {
            avutil.av_frame_free(avFrame);
        }
    }

    /**
     * Shows the newest real frame again together with the UI. A missing symbol latches
     * frameGenerationSupportedByNative off, so later calls return false without calling native
     * code. Other errors count as rendering errors.
     */
    @Override
    public boolean presentLatestRealFrame(FramePacingRendererContext rendererContext) {
        if (!this.placeboSetUpCorrectly || this.disposed || !this.frameGenerationSupportedByNative) {
            return false;
        }
        try {
            return this.placeboManager.plFgPresentLatestReal(this.placeboSwapchain, this.placeboRenderer, this.ui, this.currentWidth, this.currentHeight);
        } catch (UnsatisfiedLinkError notPacedFrameGeneration) {
            // a native library built before the frame generation interface
            this.frameGenerationSupportedByNative = false;
            Logger.warn("[LibPlacebo]: Native renderer without frame generation support, presenting real frames only");
            return false;
        } catch (Throwable t) {
            Logger.error(t, "[LibPlacebo]: Error while presenting the latest real frame");
            rendererContext.renderingErrors.incrementAndGet();
            return false;
        }
    }

    /**
     * Asks for a generated frame at the given blend, which is passed to the native side unchanged;
     * errors count as rendering errors.
     */
    @Override
    public boolean renderInterpolatedFrame(float blend, FramePacingRendererContext rendererContext) {
        if (!this.placeboSetUpCorrectly || this.disposed) {
            return false;
        }
        try {
            return this.placeboManager.plFgRenderInterpolated(this.placeboSwapchain, this.placeboRenderer, this.ui, blend, this.currentWidth, this.currentHeight);
        } catch (Throwable t) {
            Logger.error(t, "[LibPlacebo]: Error while rendering a generated frame");
            rendererContext.renderingErrors.incrementAndGet();
            return false;
        }
    }

    /**
     * Returns 0 when no pacer exists, which is the case with the private rendering thread.
     */
    @Override
    public double getFrameGenerationMultiplier() {
        FramePacingHandler handler = this.framePacingHandler;
        return handler != null ? handler.getFrameGenerationMultiplier() : 0;
    }

    @Override
    public int getStreamFps() {
        return this.streamFps;
    }

    /**
     * Returns true only when the native side accepted. A refusal, a missing symbol or any other
     * error is logged and returns false.
     */
    private boolean startNativeFrameGeneration() {
        try {
            if (this.placeboManager.plFgSetEnabled(this.placeboVulkan, true)) {
                Logger.info("[LibPlacebo]: Frame generation on");
                return true;
            }
            Logger.warn("[LibPlacebo]: Renderer refused frame generation, rendering real frames only");
        } catch (UnsatisfiedLinkError notPacedFrameGeneration) {
            Logger.warn("[LibPlacebo]: Native renderer without frame generation support");
        } catch (Throwable t) {
            Logger.error(t, "[LibPlacebo]: Could not turn on frame generation");
        }
        return false;
    }

    /**
     * The started flag is cleared before the native call, so even a disable that throws leaves the
     * next real frame to try enabling again.
     */
    private void stopNativeFrameGeneration() {
        this.frameGenerationStarted = false;
        try {
            this.placeboManager.plFgSetEnabled(this.placeboVulkan, false);
        } catch (Throwable t) {
            Logger.error(t, "[LibPlacebo]: Could not turn off frame generation");
        }
    }

    /**
     * Re-derives whether the touchpad and panel show. An open modal forces both off; otherwise the
     * down or up rules apply, according to isMouseDown.
     */
    private void validateUiState(double x, double y, int windowWidth, int windowHeight, float scaleY) {
        // the modal takes over the screen, the touchpad and the panel must not shine through it
        if (this.uiState.showPlayerPicker || this.uiState.showPopup) {
            this.uiState.showTouchpad = false;
            this.uiState.showPanel = false;
            return;
        }
        if (this.isMouseDown) {
            this.validateStateWhenMouseIsDown(x, y, windowWidth, windowHeight, scaleY);
        } else {
            this.validateUiStateWhenMouseIsUp();
        }
    }

    /**
     * Finger-one moves go out only while the touchpad press is active.
     */
    private void handleTouchPadMovements(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY) {
        if (!uiState.touchpadPressed) {
            return;
        }
        this.processTouchPadEvent(x, y, windowWidth, windowHeight, (posX, posY) -> {
            touchPadData.setX(posX);
            touchPadData.setY(posY);
            uiEventHandler.onFinger1Moved(touchPadData);
        });
    }

    /**
     * A second-finger down counts only inside the touchpad area, with no modal open and not on a
     * perf overlay button. It sets secondFingerOnTouchpad, which lets that finger's moves and up
     * through.
     */
    @Override
    public void onSecondTouchDown(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY) {
        if (this.disposed || !this.initialized || this.uiState.showPlayerPicker || this.uiState.showPopup) {
            return;
        }
        // the perf overlay buttons belong to the overlay, not to the second finger
        if (isInsidePerfOverlayButton(x, y, windowWidth, scaleX, scaleY)) {
            return;
        }
        if (!this.isInsideTouchPadArea(x, y, windowWidth, windowHeight, scaleY)) {
            return;
        }
        this.secondFingerOnTouchpad = true;
        processTouchPadEvent(x, y, windowWidth, windowHeight, (posX, posY) -> {
            secondTouchPadData.setFingerDown(true);
            secondTouchPadData.setInitialX(posX);
            secondTouchPadData.setInitialY(posY);
            secondTouchPadData.setX(posX);
            secondTouchPadData.setY(posY);
            uiEventHandler.onFinger2Down(secondTouchPadData);
        });
    }

    @Override
    public void onSecondTouchMoved(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY) {
        if (this.disposed || !this.secondFingerOnTouchpad) {
            return;
        }
        processTouchPadEvent(x, y, windowWidth, windowHeight, (posX, posY) -> {
            secondTouchPadData.setX(posX);
            secondTouchPadData.setY(posY);
            uiEventHandler.onFinger2Moved(secondTouchPadData);
        });
    }

    @Override
    public void onSecondTouchUp(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY) {
        if (this.disposed || !this.secondFingerOnTouchpad) {
            return;
        }
        this.secondFingerOnTouchpad = false;
        processTouchPadEvent(x, y, windowWidth, windowHeight, (posX, posY) -> {
            secondTouchPadData.setFingerDown(false);
            secondTouchPadData.setInitialX(0);
            secondTouchPadData.setInitialY(0);
            secondTouchPadData.setX(posX);
            secondTouchPadData.setY(posY);
            uiEventHandler.onFinger2Up(secondTouchPadData);
        });
    }

    /**
     * Converts window coordinates to touchpad coordinates and hands them to the consumer; with the
     * on-screen touchpad disallowed, the consumer never runs. x is mapped by touchpadArea. y is
     * clamped to the window and scaled to 0..943, so y = 540 in a 1080-high window gives 471.5 and
     * y = -5 gives 0.
     */
    private void processTouchPadEvent(double eventX, double eventY, int windowWidth, int windowHeight, BiConsumer<Double, Double> consumer) {
        if (!this.allowOnscreenTouchpad) {
            return;
        }

        double x = this.touchpadArea.toTouchpadX(eventX, windowWidth);
        double y = Math.min(windowHeight, eventY);
        y = Math.max(0, y);
        y = (y / windowHeight) * 943.0;
        consumer.accept(x, y);
    }

    private void checkButtonStates(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY) {
        if (isMouseDown) {
            checkButtonStatesMouseDown(x, y, windowWidth, windowHeight, scaleX, scaleY);
        } else {
            checkButtonStatesMouseUp(x, y, windowWidth, windowHeight, scaleX, scaleY);
        }
    }

    /**
     * Decides what a press hits, in this priority order: picker, dialog, perf overlay button,
     * touchpad, panel; only the first match acts. Panel buttons send their press at once. The
     * matching release comes on mouse up, and for volume also when the pointer leaves the button.
     */
    private void checkButtonStatesMouseDown(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY) {
        if (this.uiState.showPlayerPicker) {
            this.uiState.playerPickerState.cancelPressed = this.isInsidePlayerPickerButton(UiState.UiButton.PLAYER_PICKER_CANCEL_BUTTON, x, y, windowWidth, windowHeight, scaleX, scaleY);
            // Back counts only when cancel did not count and the back button is shown.
            this.uiState.playerPickerState.backPressed = !this.uiState.playerPickerState.cancelPressed && this.uiState.playerPickerState.showBackButton && this.isInsidePlayerPickerButton(UiState.UiButton.PLAYER_PICKER_BACK_BUTTON, x, y, windowWidth, windowHeight, scaleX, scaleY);
            // focus the tile under the cursor so the release acts on the pressed tile; the two text buttons keep the focus
            if (!this.uiState.playerPickerState.cancelPressed && !this.uiState.playerPickerState.backPressed) {
                this.focusHoveredPlayerPickerTile(x, y, windowWidth, windowHeight, scaleX, scaleY);
            }
        } else if (this.uiState.showPopup) {
            this.uiState.popupState.rightButtonPressed = this.isInsidePopupAreaButton(UiState.UiButton.DIALOG_BUTTON_RIGHT, x, y, windowWidth, windowHeight, scaleX, scaleY);
            if (this.uiState.popupState.rightButtonPressed) {
                // the focus follows the pressed button
                this.uiState.popupState.rightButtonFocused = true;
                this.uiState.popupState.leftButtonFocused = false;
                this.uiState.popupState.checkboxFocused = false;
            } else if (this.uiState.popupState.showCheckbox && this.isInsideCheckboxArea(x, y, windowWidth, windowHeight, scaleX, scaleY)) {
                // the switch row flips on the press itself
                this.uiState.popupState.checkboxChecked = !this.uiState.popupState.checkboxChecked;
            } else if (this.uiState.popupState.popupButtonLeft != null && !this.uiState.popupState.popupButtonLeft.isEmpty()) {
                this.uiState.popupState.leftButtonPressed = this.isInsidePopupAreaButton(UiState.UiButton.DIALOG_BUTTON_LEFT, x, y, windowWidth, windowHeight, scaleX, scaleY);
                if (this.uiState.popupState.leftButtonPressed) {
                    this.uiState.popupState.leftButtonFocused = true;
                    this.uiState.popupState.rightButtonFocused = false;
                    this.uiState.popupState.checkboxFocused = false;
                }
            }
        } else if (this.isInsidePerfOverlayButton(x, y, windowWidth, scaleX, scaleY)) {
            // the release collapses or expands the overlay
            if (this.uiState.perfOverlayCollapsed) {
                this.uiState.perfOverlayArrowPressed = true;
                this.uiEventHandler.handleButtonPress(UiState.UiButton.PERF_RESTORE_BUTTON);
            } else {
                this.uiState.perfOverlayClosePressed = true;
                this.uiEventHandler.handleButtonPress(UiState.UiButton.PERF_CLOSE_BUTTON);
            }
        } else if (this.isInsideTouchPadArea(x, y, windowWidth, windowHeight, scaleY)) {
            // Always true here, because isInsideTouchPadArea already requires the touchpad to be
            // allowed.
            this.uiState.touchpadPressed = this.allowOnscreenTouchpad;
            // Finger-one down goes out only on the press that starts the touch, judged against the
            // snapshot.
            if (!this.lastUiState.touchpadPressed) {
                this.processTouchPadEvent(x, y, windowWidth, windowHeight, (posX, posY) -> {
                    touchPadData.setFingerDown(true);
                    touchPadData.setInitialX(posX);
                    touchPadData.setInitialY(posY);
                    touchPadData.setX(posX);
                    touchPadData.setY(posY);
                    uiEventHandler.onFinger1Down(touchPadData);
                });
            }
        } else if (!this.hideOnscreenControls && this.isInsidePanelArea(x, y, windowWidth, windowHeight, scaleY)) {
            // A press on the panel stops it from auto-hiding in the middle of the press.
            this.cancelHideTimer();
            this.uiState.panelPressed = true;
            // Each flag comes from its own hit test, and a hidden button can never count as
            // pressed.
            this.uiState.panelState.micButtonPressed = this.uiState.panelState.showMicButton && this.isInsidePanelAreaButton(UiState.UiButton.MIC_BUTTON, x, y, windowWidth, windowHeight, scaleX, scaleY);
            this.uiState.panelState.shareButtonPressed = this.isInsidePanelAreaButton(UiState.UiButton.SHARE_BUTTON, x, y, windowWidth, windowHeight, scaleX, scaleY);
            this.uiState.panelState.psButtonPressed = this.isInsidePanelAreaButton(UiState.UiButton.PS_BUTTON, x, y, windowWidth, windowHeight, scaleX, scaleY);
            this.uiState.panelState.optionsButtonPressed = this.isInsidePanelAreaButton(UiState.UiButton.OPTIONS_BUTTON, x, y, windowWidth, windowHeight, scaleX, scaleY);
            this.uiState.panelState.aspectButtonPressed = this.uiState.panelState.showAspectButton && this.isInsidePanelAreaButton(UiState.UiButton.ASPECT_BUTTON, x, y, windowWidth, windowHeight, scaleX, scaleY);
            this.uiState.panelState.volumeDownPressed = this.uiState.panelState.showVolumeButtons && this.isInsidePanelAreaButton(UiState.UiButton.VOLUME_DOWN_BUTTON, x, y, windowWidth, windowHeight, scaleX, scaleY);
            this.uiState.panelState.volumeUpPressed = this.uiState.panelState.showVolumeButtons && this.isInsidePanelAreaButton(UiState.UiButton.VOLUME_UP_BUTTON, x, y, windowWidth, windowHeight, scaleX, scaleY);
            this.uiState.panelState.fullscreenButtonPressed = this.uiState.panelState.showFullscreenButton && this.isInsidePanelAreaButton(UiState.UiButton.FULLSCREEN_BUTTON, x, y, windowWidth, windowHeight, scaleX, scaleY);
            this.uiState.panelState.closeButtonPressed = this.isInsidePanelAreaButton(UiState.UiButton.CLOSE_BUTTON, x, y, windowWidth, windowHeight, scaleX, scaleY);

            // Only one press is sent, for the first pressed button in this order.
            if (this.uiState.panelState.micButtonPressed) {
                this.uiEventHandler.handleButtonPress(UiState.UiButton.MIC_BUTTON);
            } else if (this.uiState.panelState.shareButtonPressed) {
                this.uiEventHandler.handleButtonPress(UiState.UiButton.SHARE_BUTTON);
            } else if (this.uiState.panelState.psButtonPressed) {
                this.uiEventHandler.handleButtonPress(UiState.UiButton.PS_BUTTON);
            } else if (this.uiState.panelState.optionsButtonPressed) {
                this.uiEventHandler.handleButtonPress(UiState.UiButton.OPTIONS_BUTTON);
            } else if (this.uiState.panelState.aspectButtonPressed) {
                this.uiEventHandler.handleButtonPress(UiState.UiButton.ASPECT_BUTTON);
            } else if (this.uiState.panelState.volumeDownPressed) {
                this.uiEventHandler.handleButtonPress(UiState.UiButton.VOLUME_DOWN_BUTTON);
            } else if (this.uiState.panelState.volumeUpPressed) {
                this.uiEventHandler.handleButtonPress(UiState.UiButton.VOLUME_UP_BUTTON);
            } else if (this.uiState.panelState.fullscreenButtonPressed) {
                this.uiEventHandler.handleButtonPress(UiState.UiButton.FULLSCREEN_BUTTON);
            } else if (this.uiState.panelState.closeButtonPressed) {
                this.uiEventHandler.handleButtonPress(UiState.UiButton.CLOSE_BUTTON);
            }
        }
    }

    /**
     * Releases held console and volume buttons first. Then a release is sent only when the pointer
     * is still over the button pressed on the down, so sliding off a button cancels it. A touchpad
     * press ends with finger-one up whether the release lands over the touchpad, over the panel or
     * outside both. At the end, every pressed flag is cleared.
     */
    private void checkButtonStatesMouseUp(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY) {
        // held console and volume buttons are released on every mouse up
        this.releaseHeldVolumeButtons();
        this.releaseHeldConsoleButtons();

        if (this.uiState.showPlayerPicker) {
            UiState.PlayerPickerState p = this.uiState.playerPickerState;
            if (p.cancelPressed && this.isInsidePlayerPickerButton(UiState.UiButton.PLAYER_PICKER_CANCEL_BUTTON, x, y, windowWidth, windowHeight, scaleX, scaleY)) {
                this.uiEventHandler.onPlayerPickerCancel();
            } else if (p.backPressed && this.isInsidePlayerPickerButton(UiState.UiButton.PLAYER_PICKER_BACK_BUTTON, x, y, windowWidth, windowHeight, scaleX, scaleY)) {
                this.uiEventHandler.onPlayerPickerBack();
            } else if (!p.cancelPressed && !p.backPressed) {
                // A tile is chosen when the button is released over it; the press had already
                // moved focus to that tile.
                int index = this.playerPickerTileAt(x, y, windowWidth, windowHeight, scaleX, scaleY);
                if (index >= 0) {
                    this.uiEventHandler.onPlayerPickerChoose(index);
                }
            }
            this.resetAllPressedStates();
            return;
        }

        if (this.uiState.showPopup) {
            if (this.uiState.popupState.rightButtonPressed && this.isInsidePopupAreaButton(UiState.UiButton.DIALOG_BUTTON_RIGHT, x, y, windowWidth, windowHeight, scaleX, scaleY)) {
                this.uiEventHandler.handleButtonRelease(UiState.UiButton.DIALOG_BUTTON_RIGHT);
            } else if (this.uiState.popupState.leftButtonPressed && this.isInsidePopupAreaButton(UiState.UiButton.DIALOG_BUTTON_LEFT, x, y, windowWidth, windowHeight, scaleX, scaleY)) {
                this.uiEventHandler.handleButtonRelease(UiState.UiButton.DIALOG_BUTTON_LEFT);
            }
        } else if (this.uiState.perfOverlayClosePressed || this.uiState.perfOverlayArrowPressed) {
            if (this.isInsidePerfOverlayButton(x, y, windowWidth, scaleX, scaleY)) {
                if (this.uiState.perfOverlayCollapsed) {
                    this.expandPerfOverlay();
                    this.uiEventHandler.handleButtonRelease(UiState.UiButton.PERF_RESTORE_BUTTON);
                } else {
                    this.collapsePerfOverlay();
                    this.uiEventHandler.handleButtonRelease(UiState.UiButton.PERF_CLOSE_BUTTON);
                }
            }
        } else if (this.isInsideTouchPadArea(x, y, windowWidth, windowHeight, scaleY)) {
            if (this.uiState.touchpadPressed) {
                this.handleButtonStatesMouseUpTouchpad(x, y, windowWidth, windowHeight, scaleX, scaleY);
            }
        } else if (!this.hideOnscreenControls && this.isInsidePanelArea(x, y, windowWidth, windowHeight, scaleY)) {
            if (this.uiState.panelState.showMicButton && this.uiState.panelState.micButtonPressed && this.isInsidePanelAreaButton(UiState.UiButton.MIC_BUTTON, x, y, windowWidth, windowHeight, scaleX, scaleY)) {
                this.uiEventHandler.handleButtonRelease(UiState.UiButton.MIC_BUTTON);
            } else if (this.uiState.panelState.showAspectButton && this.uiState.panelState.aspectButtonPressed && this.isInsidePanelAreaButton(UiState.UiButton.ASPECT_BUTTON, x, y, windowWidth, windowHeight, scaleX, scaleY)) {
                this.uiEventHandler.handleButtonRelease(UiState.UiButton.ASPECT_BUTTON);
            } else if (this.uiState.panelState.showFullscreenButton && this.uiState.panelState.fullscreenButtonPressed && this.isInsidePanelAreaButton(UiState.UiButton.FULLSCREEN_BUTTON, x, y, windowWidth, windowHeight, scaleX, scaleY)) {
                this.uiEventHandler.handleButtonRelease(UiState.UiButton.FULLSCREEN_BUTTON);
            } else if (this.uiState.panelState.closeButtonPressed && this.isInsidePanelAreaButton(UiState.UiButton.CLOSE_BUTTON, x, y, windowWidth, windowHeight, scaleX, scaleY)) {
                this.uiEventHandler.handleButtonRelease(UiState.UiButton.CLOSE_BUTTON);
            } else if (this.uiState.touchpadPressed) {
                this.handleButtonStatesMouseUpTouchpad(x, y, windowWidth, windowHeight, scaleX, scaleY);
            }
        } else if (this.uiState.touchpadPressed) {
            this.handleButtonStatesMouseUpTouchpad(x, y, windowWidth, windowHeight, scaleX, scaleY);
        }
        this.resetAllPressedStates();
    }

    /**
     * Ends the finger-one touch. A release close to where the touch started is a tap: the click
     * goes out first, and finger-up follows 32 ms later on the JavaFX thread, skipped if the
     * session was disposed in the meantime.
     */
    private void handleButtonStatesMouseUpTouchpad(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY) {
        this.processTouchPadEvent(x, y, windowWidth, windowHeight, (posX, posY) -> {
            // The tap test must run before the initial position is reset to 0, because it measures
            // the distance from that position.
            final boolean shouldTriggerClickEvent = this.shouldTriggerTouchpadClickEvent(posX, posY);
            this.touchPadData.setFingerDown(false);
            this.touchPadData.setInitialX(0);
            this.touchPadData.setInitialY(0);
            this.touchPadData.setX(posX);
            this.touchPadData.setY(posY);
            if (shouldTriggerClickEvent) {
                this.uiEventHandler.onTouchPadClick(touchPadData);
                // if we just send both events after each other the ps5 does not register the click
                PauseTransition pauseTransition = new PauseTransition(Duration.millis(32));
                pauseTransition.setOnFinished(event -> {
                    if (this.disposed) {
                        return;
                    }
                    this.uiEventHandler.onFinger1Up(this.touchPadData);
                });
                pauseTransition.play();
            } else {
                this.uiEventHandler.onFinger1Up(this.touchPadData);
            }
        });
    }

    /**
     * The squared-distance limit of 350 is about 18.7 touchpad units. For example, a move of 10
     * across and 15 down gives 100 + 225 = 325, which is still a tap.
     */
    private boolean shouldTriggerTouchpadClickEvent(double posX, double posY) {
        return this.calculateDistanceSquared(posX, posY) <= 350;
    }

    private double calculateDistanceSquared(double posX, double posY) {
        return (this.touchPadData.getInitialX() - posX) * (this.touchPadData.getInitialX() - posX) +
                (this.touchPadData.getInitialY() - posY) * (this.touchPadData.getInitialY() - posY);
    }

    /**
     * Clears every pressed flag, so no button stays drawn as pressed. Held console and volume
     * buttons must be released through the releaseHeld methods before this runs, because once
     * their flags are cleared their release would never be sent.
     */
    private void resetAllPressedStates() {
        this.uiState.touchpadPressed = false;
        this.uiState.panelPressed = false;
        this.uiState.popupState.leftButtonPressed = false;
        this.uiState.popupState.rightButtonPressed = false;
        this.uiState.playerPickerState.cancelPressed = false;
        this.uiState.playerPickerState.backPressed = false;
        this.uiState.panelState.micButtonPressed = false;
        this.uiState.panelState.shareButtonPressed = false;
        this.uiState.panelState.psButtonPressed = false;
        this.uiState.panelState.optionsButtonPressed = false;
        this.uiState.panelState.aspectButtonPressed = false;
        this.uiState.panelState.volumeDownPressed = false;
        this.uiState.panelState.volumeUpPressed = false;
        this.uiState.panelState.fullscreenButtonPressed = false;
        this.uiState.panelState.closeButtonPressed = false;
        this.uiState.perfOverlayClosePressed = false;
        this.uiState.perfOverlayArrowPressed = false;
    }

    private void releaseHeldVolumeButtons() {
        if (this.uiState.panelState.volumeDownPressed) {
            this.uiState.panelState.volumeDownPressed = false;
            this.uiEventHandler.handleButtonRelease(UiState.UiButton.VOLUME_DOWN_BUTTON);
        }
        if (this.uiState.panelState.volumeUpPressed) {
            this.uiState.panelState.volumeUpPressed = false;
            this.uiEventHandler.handleButtonRelease(UiState.UiButton.VOLUME_UP_BUTTON);
        }
    }

    private void releaseHeldConsoleButtons() {
        // console buttons are only held while the mouse button is down
        if (this.uiState.panelState.shareButtonPressed) {
            this.uiState.panelState.shareButtonPressed = false;
            this.uiEventHandler.handleButtonRelease(UiState.UiButton.SHARE_BUTTON);
        }
        if (this.uiState.panelState.psButtonPressed) {
            this.uiState.panelState.psButtonPressed = false;
            this.uiEventHandler.handleButtonRelease(UiState.UiButton.PS_BUTTON);
        }
        if (this.uiState.panelState.optionsButtonPressed) {
            this.uiState.panelState.optionsButtonPressed = false;
            this.uiEventHandler.handleButtonRelease(UiState.UiButton.OPTIONS_BUTTON);
        }
    }

    /**
     * A volume button stays held while the pointer is over it. Leaving its hit area releases it,
     * even with the mouse still down.
     */
    private void releaseVolumeButtonsLeftBehind(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY) {
        if (this.uiState.panelState.volumeDownPressed && !this.isInsidePanelAreaButton(UiState.UiButton.VOLUME_DOWN_BUTTON, x, y, windowWidth, windowHeight, scaleX, scaleY)) {
            this.uiState.panelState.volumeDownPressed = false;
            this.uiEventHandler.handleButtonRelease(UiState.UiButton.VOLUME_DOWN_BUTTON);
        }
        if (this.uiState.panelState.volumeUpPressed && !this.isInsidePanelAreaButton(UiState.UiButton.VOLUME_UP_BUTTON, x, y, windowWidth, windowHeight, scaleX, scaleY)) {
            this.uiState.panelState.volumeUpPressed = false;
            this.uiEventHandler.handleButtonRelease(UiState.UiButton.VOLUME_UP_BUTTON);
        }
    }

    /**
     * Callers must clone uiState into lastUiState before editing it; otherwise the comparison runs
     * against an older snapshot. UiState.equals decides what counts as a change.
     */
    private void handleUiStateChange() {
        // only when really something changed in the UI, we update the native library
        if (this.lastUiState.equals(this.uiState)) {
            return;
        }
        this.forceUiStateChange();
    }

    /**
     * Pushes the entire UI state in one native call, whether or not it changed; initUI uses this
     * for the first push. The touchpad counts as pressed only while it is also shown.
     */
    private void forceUiStateChange() {
        this.placeboManager.nkUpdateUIState(this.uiState.showTouchpad, this.uiState.showPanel, this.uiState.showPopup,
                this.uiState.showTouchpad && this.uiState.touchpadPressed, this.uiState.panelPressed,
                this.uiState.panelState.showMicButton, this.uiState.panelState.showFullscreenButton,
                this.uiState.panelState.micButtonPressed, this.uiState.panelState.micButtonActive,
                this.uiState.panelState.shareButtonPressed, this.uiState.panelState.psButtonPressed,
                this.uiState.panelState.optionsButtonPressed, this.uiState.panelState.fullscreenButtonPressed,
                this.uiState.panelState.fullscreenButtonActive, this.uiState.panelState.closeButtonPressed,
                this.uiState.panelState.showAspectButton, this.uiState.panelState.aspectButtonPressed,
                this.uiState.panelState.aspectModeIndex,
                this.uiState.popupState.headerText, this.uiState.popupState.popupText,
                this.uiState.popupState.showCheckbox, this.uiState.popupState.popupButtonLeft,
                this.uiState.popupState.popupButtonRight, this.uiState.popupState.popupCheckboxText,
                this.uiState.popupState.checkboxChecked, this.uiState.popupState.checkboxFocused,
                this.uiState.popupState.leftButtonPressed, this.uiState.popupState.leftButtonFocused,
                this.uiState.popupState.rightButtonPressed, this.uiState.popupState.rightButtonFocused,
                this.uiState.contentNotStreamableText, this.uiState.showContentNotStreamable,
                this.uiState.showPerfOverlay, this.uiState.perfOverlayCollapsed,
                this.uiState.perfOverlayClosePressed, this.uiState.perfOverlayArrowPressed,
                this.uiState.perfOverlayText,
                this.uiState.panelState.showVolumeButtons,
                this.uiState.panelState.volumeDownPressed, this.uiState.panelState.volumeUpPressed,
                this.uiState.showJoinHint, this.uiState.joinHintText,
                this.uiState.padOverlaySeats, this.uiState.padOverlayConnectedMask,
                this.uiState.padOverlayNames, this.uiState.padOverlayJoinedMask,
                this.uiState.padOverlayHold);
    }

    /**
     * The touchpad shows while it is held, or while the pointer is over it with neither the panel
     * nor a perf button pressed; in that expression && binds before ||. The panel shows while it
     * is held, or while the pointer is over it and the touchpad is not held. The hidden-touchpad
     * and hidden-controls settings override both.
     */
    private void validateStateWhenMouseIsDown(double x, double y, int windowWidth, int windowHeight, float scaleY) {
        final boolean wasPanelShown = this.uiState.showPanel;
        if (this.hideOnscreenTouchpad) {
            this.uiState.showTouchpad = false;
        } else {
            this.uiState.showTouchpad = this.allowOnscreenTouchpad && this.uiState.touchpadPressed || !this.uiState.panelPressed && !this.isPerfOverlayPressed() && this.isInsideTouchPadArea(x, y, windowWidth, windowHeight, scaleY);
        }
        this.uiState.showPanel = !this.hideOnscreenControls && (this.uiState.panelPressed || !this.uiState.touchpadPressed && this.isInsidePanelArea(x, y, windowWidth, windowHeight, scaleY));
        if (!wasPanelShown && this.uiState.showPanel) {
            // the panel stays while the mouse is down, the hide timer is armed again on release
            this.cancelHideTimer();
        }
    }

    /**
     * On release the touchpad hides, and a visible panel gets its 3 s auto-hide again.
     */
    private void validateUiStateWhenMouseIsUp() {
        this.uiState.showTouchpad = false;
        if (this.uiState.showPanel) {
            this.setUpHideTimer();
        }
    }

    /**
     * The touchpad covers touchpadArea's x range and everything above the panel strip. Without the
     * on-screen touchpad, nothing counts as touchpad.
     */
    private boolean isInsideTouchPadArea(double x, double y, int windowWidth, int windowHeight, float scaleY) {
        if (this.allowOnscreenTouchpad) {
            return this.touchpadArea.containsX(x, windowWidth)
                    && y < windowHeight - this.panelHeightOf(scaleY);
        }
        return false;
    }

    /**
     * With the touchpad allowed, only the bottom strip is panel. Without it, any y within the
     * window width counts, and the button hit tests, which check the panel top themselves, decide
     * alone.
     */
    private boolean isInsidePanelArea(double x, double y, int windowWidth, int windowHeight, float scaleY) {
        if (this.allowOnscreenTouchpad) {
            return x >= 0 && x <= windowWidth && y >= windowHeight - this.panelHeightOf(scaleY);
        }
        return x >= 0 && x <= windowWidth;
    }

    private int panelHeightOf(float scaleY) {
        // matches the panel geometry that gets rendered via the placebo manager
        return Math.round(PANEL_HEIGHT / scaleY);
    }

    private int panelLeftSlotX(int slot, float scaleX) {
        // matches the left slot's geometry that gets rendered via the placebo manager
        return Math.round((PANEL_EDGE_PADDING + slot * (PANEL_BUTTON_SIZE + PANEL_BUTTON_GAP)) / scaleX);
    }

    // the volume buttons sit right after the mic button when it is shown
    private int firstVolumeSlot() {
        return this.uiState.panelState.showMicButton ? 1 : 0;
    }

    // a slot only counts while it stays clear of the centered button cluster
    private static boolean panelLeftSlotFits(float panelWidth, int slot) {
        // Slot 1, for example, ends at 40 + 76 + 56 = 172. At a panelWidth of 500 the cluster
        // starts at 250 - 129.73 = 120.27, so slot 1 does not fit. At 1920 the cluster starts at
        // 830.27, and slots up to 9 fit.
        final float slotRight = PANEL_EDGE_PADDING + slot * (PANEL_BUTTON_SIZE + PANEL_BUTTON_GAP) + PANEL_BUTTON_SIZE;
        return slotRight <= panelCenterClusterLeft(panelWidth);
    }

    private static boolean panelRightSlotFits(float panelWidth, int slot) {
        // Right slots count from the right edge, so slot 2 starts at panelWidth - 248. The cluster
        // ends at panelWidth / 2 + 116.67, so slot 2 fits from a panel width of about 730 upward.
        final float slotLeft = panelWidth - (PANEL_EDGE_PADDING + (slot + 1) * PANEL_BUTTON_SIZE + slot * PANEL_BUTTON_GAP);
        return slotLeft >= panelCenterClusterRight(panelWidth);
    }

    /**
     * At a panelWidth of 1920 this is 960 - 37.33 - 92.4 = 830.27.
     */
    private static float panelCenterClusterLeft(float panelWidth) {
        return panelWidth / 2f - 37.333336f - 92.4f;
    }

    /**
     * At a panelWidth of 1920 this is 960 - 37.33 + 98 + 56 = 1076.67.
     */
    private static float panelCenterClusterRight(float panelWidth) {
        return panelWidth / 2f - 37.333336f + 98f + PANEL_BUTTON_SIZE;
    }

    /**
     * Rebuilds each button's x range in window coordinates, open on the left and closed on the
     * right; vertically only the panel top is checked. At width 1920 and scale 1 the PS button
     * spans (923, 979], share (839, 895], options (1007, 1063], close (1824, 1880], fullscreen
     * (1748, 1804] and aspect (1672, 1728].
     */
    private boolean isInsidePanelAreaButton(UiState.UiButton uiButton, double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY) {
        final int centerPos = (int)(windowWidth * 0.5);
        final int panelEdgePadding = Math.round(PANEL_EDGE_PADDING / scaleX);
        final int panelButtonGap = Math.round(PANEL_BUTTON_GAP / scaleX);
        final int panelButtonSize = Math.round(PANEL_BUTTON_SIZE / scaleX);
        final int panelTop = windowHeight - this.panelHeightOf(scaleY);
        final int centerCluster = centerPos - Math.round(37.333336f / scaleX);
        // The slot-fit checks work in framebuffer width, so the window width is scaled up here.
        final float panelWidth = windowWidth * scaleX;
        return switch (uiButton) {
            case MIC_BUTTON ->
                    x > panelEdgePadding && x <= panelEdgePadding + panelButtonSize && y >= panelTop;
            // Both volume buttons check whether the second volume slot fits, so they appear or
            // vanish as a pair.
            case VOLUME_DOWN_BUTTON ->
                    panelLeftSlotFits(panelWidth, this.firstVolumeSlot() + 1) && x > this.panelLeftSlotX(this.firstVolumeSlot(), scaleX) && x <= this.panelLeftSlotX(this.firstVolumeSlot(), scaleX) + panelButtonSize && y >= panelTop;
            case VOLUME_UP_BUTTON ->
                    panelLeftSlotFits(panelWidth, this.firstVolumeSlot() + 1) && x > this.panelLeftSlotX(this.firstVolumeSlot() + 1, scaleX) && x <= this.panelLeftSlotX(this.firstVolumeSlot() + 1, scaleX) + panelButtonSize && y >= panelTop;
            case SHARE_BUTTON ->
                    x > centerCluster - Math.round(panelButtonSize * 1.5f) && x <= centerCluster - Math.round(panelButtonSize * 0.5f) && y >= panelTop;
            case PS_BUTTON ->
                    x > centerCluster && x <= centerCluster + panelButtonSize && y >= panelTop;
            case OPTIONS_BUTTON ->
                    x > centerCluster + Math.round(panelButtonSize * 1.5f) && x <= centerCluster + Math.round(panelButtonSize * 2.5f) && y >= panelTop;
            // Aspect sits in right slot 2 and stops counting once that slot would overlap the
            // centre cluster.
            case ASPECT_BUTTON ->
                    panelRightSlotFits(panelWidth, 2) && x > windowWidth - (panelEdgePadding + 3 * panelButtonSize + 2 * panelButtonGap) && x <= windowWidth - (panelEdgePadding + 2 * panelButtonSize + 2 * panelButtonGap) && y >= panelTop;
            case FULLSCREEN_BUTTON ->
                    x > windowWidth - (panelEdgePadding + 2 * panelButtonSize + panelButtonGap) && x <= windowWidth - (panelEdgePadding + panelButtonSize + panelButtonGap) && y >= panelTop;
            case CLOSE_BUTTON ->
                    x > windowWidth - (panelEdgePadding + panelButtonSize) && x <= windowWidth - panelEdgePadding && y >= panelTop;
            default -> false;
        };
    }

    private boolean isPerfOverlayPressed() {
        return this.uiState.perfOverlayClosePressed || this.uiState.perfOverlayArrowPressed;
    }

    /**
     * No-op unless the overlay is allowed and the session is live. A null line is stored as empty
     * text.
     */
    @Override
    public void setPerfOverlayLine(String line) {
        if (!this.allowPerfOverlay || this.disposed || !this.initialized) {
            return;
        }
        if (this.uiState.perfOverlayCollapsed) {
            // content invisible, keep the text without redrawing
            this.uiState.perfOverlayText = line != null ? line : "";
            return;
        }
        // this is important: clone old state and only change necessary stuff
        this.lastUiState.clone(uiState);
        this.uiState.perfOverlayText = line != null ? line : "";

        this.handleUiStateChange();
    }

    /**
     * A hidden hint always stores empty text.
     */
    @Override
    public void setJoinHint(boolean visible, String hint) {
        if (this.disposed || !this.initialized) {
            return;
        }
        // this is important: clone old state and only change necessary stuff
        this.lastUiState.clone(uiState);
        this.uiState.showJoinHint = visible;
        this.uiState.joinHintText = visible && hint != null ? hint : "";

        this.handleUiStateChange();
    }

    /**
     * Ignored with controls hidden. chordMask goes into the joined-mask field, and the names
     * string is kept only when there is at least one seat.
     */
    @Override
    public void setPadOverlay(int slots, int connectedMask, int chordMask, String names) {
        if (this.disposed || !this.initialized || this.hideOnscreenControls) {
            return;
        }
        // this is important: clone old state and only change necessary stuff
        this.lastUiState.clone(uiState);
        this.uiState.padOverlaySeats = slots;
        this.uiState.padOverlayConnectedMask = connectedMask;
        this.uiState.padOverlayJoinedMask = chordMask;
        this.uiState.padOverlayNames = slots > 0 && names != null ? names : "";

        this.handleUiStateChange();
    }

    /**
     * Returns early when the hold state is unchanged, so no snapshot or push happens.
     */
    @Override
    public void setPadOverlayHold(boolean held) {
        if (this.disposed || !this.initialized || this.hideOnscreenControls) {
            return;
        }
        if (this.uiState.padOverlayHold == held) {
            return;
        }
        // this is important: clone old state and only change necessary stuff
        this.lastUiState.clone(uiState);
        this.uiState.padOverlayHold = held;

        this.handleUiStateChange();
    }

    /**
     * When collapsed, the hit area is the 92x40 arrow centred at the top margin; when expanded, it
     * is the close square at the card's right end. At width 1920 and scale 1 the card is min(1300,
     * max(390, 1868)) = 1300 wide, so the close square spans x 1548..1600 and y 36..88.
     */
    private boolean isInsidePerfOverlayButton(double x, double y, int windowWidth, float scaleX, float scaleY) {
        if (!this.uiState.showPerfOverlay) {
            return false;
        }
        final float top = PERF_CARD_TOP_MARGIN / scaleY;
        final float center = windowWidth * 0.5f;
        if (this.uiState.perfOverlayCollapsed) {
            final float arrowWidth = PERF_ARROW_WIDTH / scaleX;
            final float arrowHeight = PERF_ARROW_HEIGHT / scaleY;
            return x >= center - arrowWidth / 2f && x <= center + arrowWidth / 2f && y >= top && y <= top + arrowHeight;
        }
        final float cardWidth = Math.min(PERF_CARD_WIDTH / scaleX, Math.max(PERF_CARD_FLOOR_WIDTH / scaleX, windowWidth - PERF_CARD_SIDE_MARGIN * 2f / scaleX));
        final float closeSize = PERF_CLOSE_SIZE / scaleX;
        final float closeRight = center + cardWidth / 2f - PERF_CARD_PADDING_RIGHT / scaleX;
        final float closeTop = top + (PERF_CARD_HEIGHT - PERF_CLOSE_SIZE) / 2f / scaleY;
        return x >= closeRight - closeSize && x <= closeRight && y >= closeTop && y <= closeTop + PERF_CLOSE_SIZE / scaleY;
    }

    /**
     * Keeps the overlay visible as its arrow and schedules the arrow to hide after 2.5 s.
     */
    private void collapsePerfOverlay() {
        this.uiState.perfOverlayCollapsed = true;
        this.uiState.showPerfOverlay = true;
        this.setUpPerfOverlayArrowHideTimer();
    }

    /**
     * The pending arrow hide is cancelled first, so it does not fire on the expanded card.
     */
    private void expandPerfOverlay() {
        this.cancelPerfOverlayArrowHideTimer();
        this.uiState.perfOverlayCollapsed = false;
        this.uiState.showPerfOverlay = true;
    }

    /**
     * Shows the collapsed arrow again when the pointer is within the top strip, 124 framebuffer
     * units high, and re-arms the arrow's hide.
     */
    private void revealCollapsedPerfOverlay(double y, float scaleY) {
        if (!this.allowPerfOverlay || !this.uiState.perfOverlayCollapsed) {
            return;
        }
        // only a strip at the top of the window reveals the collapsed overlay
        if (y > PERF_HOVER_STRIP_HEIGHT / scaleY) {
            return;
        }
        // this is important: clone old state and only change necessary stuff
        this.lastUiState.clone(uiState);
        this.uiState.showPerfOverlay = true;

        this.handleUiStateChange();
        this.setUpPerfOverlayArrowHideTimer();
    }

    /**
     * Does nothing before onInit has created the timer. Any previous arrow task is cancelled
     * first. Exceptions, such as scheduling on a timer that dispose has cancelled, are swallowed.
     */
    private void setUpPerfOverlayArrowHideTimer() {
        if (this.hideTimer == null) {
            return;
        }
        try {
            this.cancelPerfOverlayArrowHideTimer();
            this.perfOverlayArrowHideTask = new TimerTask() {
                @Override
                public void run() {
                    Platform.runLater(() -> {
                        // the overlay may have been expanded since the task was armed
                        if (VulkanRendererBackend.this.disposed || !VulkanRendererBackend.this.uiState.perfOverlayCollapsed) {
                            return;
                        }
                        // this is important: clone old state and only change necessary stuff
                        VulkanRendererBackend.this.lastUiState.clone(uiState);
                        VulkanRendererBackend.this.uiState.showPerfOverlay = false;

                        VulkanRendererBackend.this.handleUiStateChange();
                    });
                }
            };
            this.hideTimer.schedule(this.perfOverlayArrowHideTask, PERF_ARROW_HIDE_MS);
        } catch (Throwable ignore) {
            // do nothing here
        }
    }

    private void cancelPerfOverlayArrowHideTimer() {
        try {
            final TimerTask task = this.perfOverlayArrowHideTask;
            if (task != null) {
                task.cancel();
            }
        } catch (Throwable ignore) {
            // do nothing here
        }
    }

    // dialog geometry, mirroring how the native renderer lays the dialog out
    private float dialogChromeHeight(float scaleY) {
        // The fixed parts of the dialog add up to 38 + 44 + 2 * 22 + 32 + 64 = 222 units at scale
        // 1.
        return (DIALOG_PADDING_TOP + DIALOG_TITLE_HEIGHT + 2 * DIALOG_SPACING + DIALOG_PADDING_BOTTOM + DIALOG_BUTTON_HEIGHT) / scaleY;
    }

    /**
     * Half the window, clamped to 720..940 scaled units, then capped by the room left after
     * 64-unit margins or by 92% of the window, whichever is larger. A window 1920 wide gives 940,
     * 1000 gives 720, and 700 gives min(720, max(572, 644)) = 644.
     */
    private float dialogWidth(int windowWidth, float scaleX) {
        final float width = Math.min(DIALOG_MAX_WIDTH / scaleX, Math.max(DIALOG_MIN_WIDTH / scaleX, windowWidth * DIALOG_WIDTH_RATIO));
        final float room = Math.max(windowWidth - 2f * DIALOG_WINDOW_MARGIN / scaleX, windowWidth * 0.92f);
        return Math.min(width, room);
    }

    /**
     * With the switch, the dialog has a known height, chrome plus the 44-unit row, and is centred
     * and capped. Without it, the text band is taken as 132 units, the dialog is centred, and its
     * bottom is capped at the window bottom. A 1080-high window at scale 1 gives 673 with the
     * switch and (1080 + 222 + 132) / 2 = 717 without.
     */
    private float dialogBottom(int windowHeight, float scaleY) {
        final float chrome = dialogChromeHeight(scaleY);
        if (this.uiState.popupState.showCheckbox) {
            final float room = Math.max(windowHeight - 2f * DIALOG_WINDOW_MARGIN / scaleY, windowHeight * 0.92f);
            final float height = Math.min(chrome + DIALOG_SWITCH_ROW_HEIGHT / scaleY, room);
            return Math.max(0f, (windowHeight - height) / 2f) + height;
        } else {
            final float lineHeight = DIALOG_TEXT_BAND_REFERENCE / scaleY;
            return Math.min((windowHeight + chrome + lineHeight) / 2f, windowHeight);
        }
    }

    /**
     * Both buttons sit at the dialog's bottom right, with the right button against the right
     * padding and the left one 16 units to its left. At 1920x1080 and scale 1 without the switch,
     * the dialog's left edge is 490, the right button spans x 1198..1388, the left one 992..1182,
     * and both span y 621..685.
     */
    public boolean isInsidePopupAreaButton(UiState.UiButton uiButton, double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY) {
        final float dialogWidth = this.dialogWidth(windowWidth, scaleX);
        final float dialogLeft = (windowWidth - dialogWidth) / 2f;
        final float buttonWidth = DIALOG_BUTTON_WIDTH / scaleX;
        final float buttonHeight = DIALOG_BUTTON_HEIGHT / scaleY;
        final float buttonY = this.dialogBottom(windowHeight, scaleY) - DIALOG_PADDING_BOTTOM / scaleY - buttonHeight;
        final float rightButtonX = dialogLeft + dialogWidth - DIALOG_PADDING_X / scaleX - buttonWidth;
        final float leftButtonX = rightButtonX - DIALOG_BUTTON_SPACING / scaleX - buttonWidth;
        if (uiButton == UiState.UiButton.DIALOG_BUTTON_LEFT) {
            return x >= leftButtonX && x <= leftButtonX + buttonWidth && y >= buttonY && y <= buttonY + buttonHeight;
        }
        if (uiButton == UiState.UiButton.DIALOG_BUTTON_RIGHT) {
            return x >= rightButtonX && x <= rightButtonX + buttonWidth && y >= buttonY && y <= buttonY + buttonHeight;
        }
        return false;
    }

    /**
     * The row sits just below the title, at the dialog top plus 38 + 44 + 22 units. At 1920x1080
     * and scale 1 the dialog top is 407, so the row spans x 532..992 and y 511..555, with the
     * right and bottom edges excluded.
     */
    public boolean isInsideCheckboxArea(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY) {
        // the whole switch row is one click target
        final float dialogWidth = this.dialogWidth(windowWidth, scaleX);
        final float switchChromeY = this.dialogBottom(windowHeight, scaleY) - this.dialogChromeHeight(scaleY) - DIALOG_SWITCH_ROW_HEIGHT / scaleY;
        final float switchX = (windowWidth - dialogWidth) / 2f + DIALOG_PADDING_X / scaleX;
        final float switchY = switchChromeY + (DIALOG_PADDING_TOP + DIALOG_TITLE_HEIGHT + DIALOG_SPACING) / scaleY;
        final float switchWidth = Math.min(dialogWidth - 2f * DIALOG_PADDING_X / scaleX, DIALOG_SWITCH_HIT_WIDTH / scaleX);
        final float switchHeight = DIALOG_SWITCH_ROW_HEIGHT / scaleY;
        return x >= switchX && x < switchX + switchWidth && y >= switchY && y < switchY + switchHeight;
    }

    /**
     * 172 units in total: a 134 ring, a 12 gap and a 26 name line.
     */
    private static float pickerTileHeight() {
        return PICKER_RING_SIZE + PICKER_NAME_GAP + PICKER_NAME_HEIGHT;
    }

    /**
     * Width of the tiles plus the gaps between them, with at least one tile. Three tiles, for
     * example, give 3 * 134 + 2 * 35 = 472.
     */
    private static float pickerRowWidth(int tileCount) {
        final int tiles = Math.max(1, tileCount);
        return tiles * PICKER_RING_SIZE + (tiles - 1) * PICKER_TILE_GAP;
    }

    // the tile row shrinks when it is wider than the dialog content
    private float pickerTileScale(int windowWidth, float scaleX) {
        // The row holds one tile more than there are accounts. Five accounts give 6 tiles and 979
        // units, against 856 inside a 940-wide dialog, so the scale is about 0.874.
        final float innerWidth = this.dialogWidth(windowWidth, scaleX) - 2f * DIALOG_PADDING_X / scaleX;
        final float rowWidth = pickerRowWidth(this.uiState.playerPickerState.accountCount + 1) / scaleX;
        return rowWidth > innerWidth && rowWidth > 0f ? innerWidth / rowWidth : 1f;
    }

    // qr code size including its quiet zone, snapped to whole pixels per module; zero without a code
    private float pickerQrFrameSize(float scaleY) {
        final int moduleCount = this.uiState.playerPickerState.qrModuleCount;
        if (moduleCount < 1) {
            return 0f;
        }
        // Whole units per module, at least 2. For example, 25 modules get 15 each, giving 375 + 40
        // = 415. 200 modules get 1.9, which floors to 1 and is raised to 2, giving 440.
        float pixel = (int) (PICKER_QR_TARGET_SIZE / moduleCount);
        if (pixel < PICKER_QR_MIN_MODULE) {
            pixel = PICKER_QR_MIN_MODULE;
        }
        return (pixel * moduleCount + 2 * PICKER_QR_PADDING) / scaleY;
    }

    // height of the account picker card for the current page
    private float pickerCardHeight(int windowWidth, float scaleX, float scaleY) {
        final int page = this.uiState.playerPickerState.page;
        final float gap = DIALOG_SPACING / scaleY;
        final float textBand = PICKER_TEXT_BAND_HEIGHT / scaleY;
        // Stacked from the top: title; then tiles or a text band; then a passcode or QR band on
        // those pages; then a second text band except while signing in; then divider and buttons.
        // The accounts page with one account at scale 1 gives 104 + 194 + 98.5 + 120 = 516.5.
        float content = (DIALOG_PADDING_TOP + DIALOG_TITLE_HEIGHT) / scaleY + gap;
        if (page == PlayerPickerData.PAGE_ACCOUNTS) {
            content += pickerTileHeight() / scaleY * this.pickerTileScale(windowWidth, scaleX) + gap;
        } else {
            content += textBand + gap;
        }
        if (page == PlayerPickerData.PAGE_PASSCODE) {
            content += PICKER_PASSCODE_BAND_HEIGHT / scaleY + gap;
        }
        if (page == PlayerPickerData.PAGE_QR_CODE) {
            content += this.pickerQrFrameSize(scaleY) + gap;
        }
        if (page != PlayerPickerData.PAGE_SIGNING_IN) {
            content += textBand + gap;
        }
        return content + PICKER_DIVIDER_HEIGHT / scaleY + gap + (DIALOG_PADDING_BOTTOM + DIALOG_BUTTON_HEIGHT) / scaleY;
    }

    /**
     * Centred vertically, but never above the window top.
     */
    private float pickerCardTop(int windowWidth, int windowHeight, float scaleX, float scaleY) {
        return Math.max(0f, (windowHeight - this.pickerCardHeight(windowWidth, scaleX, scaleY)) / 2f);
    }

    /**
     * Cancel sits at the card's bottom right and back 16 units to its left, both 190x64 scaled.
     * Any other button returns false.
     */
    public boolean isInsidePlayerPickerButton(UiState.UiButton uiButton, double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY) {
        final float dialogWidth = this.dialogWidth(windowWidth, scaleX);
        final float dialogLeft = (windowWidth - dialogWidth) / 2f;
        final float buttonWidth = DIALOG_BUTTON_WIDTH / scaleX;
        final float buttonHeight = DIALOG_BUTTON_HEIGHT / scaleY;
        final float buttonY = this.pickerCardTop(windowWidth, windowHeight, scaleX, scaleY) + this.pickerCardHeight(windowWidth, scaleX, scaleY) - DIALOG_PADDING_BOTTOM / scaleY - buttonHeight;
        final float cancelX = dialogLeft + dialogWidth - DIALOG_PADDING_X / scaleX - buttonWidth;
        final float backX = cancelX - DIALOG_BUTTON_SPACING / scaleX - buttonWidth;
        final float buttonX;
        if (uiButton == UiState.UiButton.PLAYER_PICKER_CANCEL_BUTTON) {
            buttonX = cancelX;
        } else if (uiButton == UiState.UiButton.PLAYER_PICKER_BACK_BUTTON) {
            buttonX = backX;
        } else {
            return false;
        }
        return x >= buttonX && x <= buttonX + buttonWidth && y >= buttonY && y <= buttonY + buttonHeight;
    }

    // index of the account tile under the pointer on the tile page, -1 when there is none
    public int playerPickerTileAt(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY) {
        if (this.uiState.playerPickerState.page != PlayerPickerData.PAGE_ACCOUNTS) {
            return -1;
        }
        final int tileCount = this.uiState.playerPickerState.accountCount + 1;
        final float dialogWidth = this.dialogWidth(windowWidth, scaleX);
        final float scale = this.pickerTileScale(windowWidth, scaleX);
        final float rowWidth = pickerRowWidth(tileCount) / scaleX * scale;
        final float rowLeft = (windowWidth - dialogWidth) / 2f + (dialogWidth - rowWidth) / 2f;
        final float rowTop = this.pickerCardTop(windowWidth, windowHeight, scaleX, scaleY) + (DIALOG_PADDING_TOP + DIALOG_TITLE_HEIGHT + DIALOG_SPACING) / scaleY;
        final float rowHeight = pickerTileHeight() / scaleY * scale;
        if (y < rowTop || y > rowTop + rowHeight || x < rowLeft) {
            return -1;
        }
        final float ringSize = PICKER_RING_SIZE / scaleX * scale;
        final float tileStride = ringSize + PICKER_TILE_GAP / scaleX * scale;
        // Tiles repeat every ring plus gap, and a point in the gap after a ring returns -1. At
        // scale 1 the stride is 169: 200 units into the row is tile 1, 31 units into its ring,
        // while 150 units lands in the gap after tile 0.
        final int index = (int) ((x - rowLeft) / tileStride);
        if (index >= tileCount) {
            return -1;
        }
        final double withinTile = x - rowLeft - index * tileStride;
        return withinTile <= ringSize ? index : -1;
    }

    /**
     * The handler is asked to move focus only when the hovered tile differs from the one already
     * focused.
     */
    private void focusHoveredPlayerPickerTile(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY) {
        final int index = this.playerPickerTileAt(x, y, windowWidth, windowHeight, scaleX, scaleY);
        if (index < 0 || index == this.uiState.playerPickerState.focused) {
            return;
        }
        this.uiEventHandler.onPlayerPickerFocus(index);
    }

    /**
     * Arms a 3 s panel auto-hide and cancels the previous one. The task hides the panel on the
     * JavaFX thread, and also hides the cursor unless the touchpad is held or a modal is open.
     * Exceptions, such as scheduling before onInit created the timer or after dispose cancelled
     * it, are swallowed and leave nothing armed.
     */
    private void setUpHideTimer() {
        try {
            if (this.disposed) {
                return;
            }
            this.cancelHideTimer();
            this.hideTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Platform.runLater(() -> {
                        if (VulkanRendererBackend.this.disposed) {
                            return;
                        }
                        // this is important: clone old state and only change necessary stuff
                        VulkanRendererBackend.this.lastUiState.clone(uiState);
                        VulkanRendererBackend.this.uiState.showPanel = false;

                        VulkanRendererBackend.this.handleUiStateChange();
                        // an open modal keeps the cursor
                        if (!VulkanRendererBackend.this.uiState.touchpadPressed && !VulkanRendererBackend.this.uiState.showPopup && !VulkanRendererBackend.this.uiState.showPlayerPicker) {
                            VulkanRendererBackend.this.hideCursor();
                        }
                    });
                }
            };
            this.hideTimer.schedule(this.hideTimerTask, 3000L);
        } catch (Throwable ignore) {
            // do nothing here
        }
    }

    private void cancelHideTimer() {
        try {
            TimerTask currentHideTimerTask = this.hideTimerTask;
            if (currentHideTimerTask != null) {
                currentHideTimerTask.cancel();
            }
        } catch (Throwable ignore) {
            // do nothing here
        }
    }

    /**
     * Makes room in a full queue by freeing its oldest frame, then offers the new frame. If the
     * queue was already empty, the new frame is offered straight away. A second refusal frees the
     * new frame and the queue, so nothing is left unreleased.
     */
    private void takeAndOfferNextFrame(AVFrame avFrame) {
        AVFrame droppingAvFrame = this.avFrameQueue.poll();
        if (droppingAvFrame == null) {
            boolean offer = this.avFrameQueue.offer(avFrame);
            if (!offer) {
                avutil.av_frame_free(avFrame);
                this.cleanup();
            }
            return;
        }
        // we drop a frame as we fall behind
        avutil.av_frame_free(droppingAvFrame);

        boolean offer = this.avFrameQueue.offer(avFrame);
        if (!offer) {
            // correct dispose was not executed => cleanup now
            avutil.av_frame_free(avFrame);
            this.cleanup();
        }
    }

    /**
     * The order matters. The window handle is dropped first, both renderers are stopped and queued
     * frames freed, and only then is libplacebo freed: right away, or on a watchdog thread if a
     * renderer did not stop in time. The timers are cancelled last.
     */
    private void dispose() {
        // reset first, so callbacks racing the teardown no longer touch the window
        this.cachedWindow = 0;
        boolean renderingThreadStopped = this.cancelRenderingThread();
        boolean framePacerStopped = this.cancelFramePacingHandler();
        this.cleanup();
        // libplacebo is only torn down once the renderers have stopped
        if (renderingThreadStopped && framePacerStopped) {
            if (!this.disposeLibPlaceboIfStillOwned()) {
                Logger.warn("[LibPlacebo]: a newer session already owns libplacebo, skipping this session's teardown");
            }
        } else {
            Logger.error("[LibPlacebo]: renderer still active, deferring libplacebo teardown until it stops");
            this.disposeLibPlaceboWhenRenderersStop();
        }

        if (this.hideTimer != null) this.hideTimer.cancel();
        this.cancelHideTimer();
        this.cancelPerfOverlayArrowHideTimer();
    }

    // a render stuck inside a vulkan call cannot be interrupted, so the join is bounded
    private boolean cancelRenderingThread() {
        if (this.renderingThread == null) {
            return true;
        }
        try {
            this.renderingThread.interrupt();
            this.renderingThread.join(RENDERING_THREAD_JOIN_TIMEOUT_MS);
        } catch (SecurityException | InterruptedException ignore) {
            // do nothing here
        }
        // isAlive after the bounded join tells a stalled render apart from a finished one.
        if (this.renderingThread.isAlive()) {
            Logger.warn("[LibPlacebo]: rendering thread did not stop within {} ms", RENDERING_THREAD_JOIN_TIMEOUT_MS);
            return false;
        }
        return true;
    }

    /**
     * Returns true when no pacer exists; otherwise returns what stop reports.
     */
    private boolean cancelFramePacingHandler() {
        if (this.framePacingHandler == null) {
            return true;
        }
        return this.framePacingHandler.stop();
    }

    /**
     * Takes the next generation number under the lock, which makes this session the newest owner.
     */
    private void claimLibPlaceboSession() {
        synchronized (LIB_PLACEBO_SESSION_LOCK) {
            this.libPlaceboSessionClaim = ++libPlaceboSessionGeneration;
        }
    }

    // frees libplacebo only if no session has been created since our own init, a session that replaced us owns the handles now
    private boolean disposeLibPlaceboIfStillOwned() {
        synchronized (LIB_PLACEBO_SESSION_LOCK) {
            if (this.libPlaceboSessionClaim != libPlaceboSessionGeneration) {
                return false;
            }
            this.disposeLibPlacebo();
            return true;
        }
    }

    // waits on a background thread for the stalled renderers, then tears down if this session still owns libplacebo
    private void disposeLibPlaceboWhenRenderersStop() {
        // The thread and pacer are captured now, so the watchdog waits on exactly the ones that
        // stalled.
        final Thread stalledRenderingThread = this.renderingThread;
        final FramePacingHandler stalledFramePacingHandler = this.framePacingHandler;
        final Thread watchdog = new Thread(() -> {
            try {
                if (stalledRenderingThread != null) {
                    // These waits are unbounded. An interrupt gives up without any teardown.
                    stalledRenderingThread.join();
                }
                if (stalledFramePacingHandler != null) {
                    stalledFramePacingHandler.awaitRenderThreadStopped();
                }
            } catch (InterruptedException ignore) {
                return;
            }
            try {
                if (this.disposeLibPlaceboIfStillOwned()) {
                    Logger.info("[LibPlacebo]: stalled renderer stopped, deferred libplacebo teardown done");
                } else {
                    // a newer session owns libplacebo now, freeing here would pull the handles out under it
                    Logger.error("[LibPlacebo]: a newer session owns libplacebo now, leaving the stalled session leaked");
                }
            } catch (Throwable t) {
                Logger.error(t, "[LibPlacebo]: deferred libplacebo teardown failed");
            }
        }, "libplacebo-deferred-teardown");
        // A daemon thread, so a renderer that never returns does not keep the JVM alive.
        watchdog.setDaemon(true);
        watchdog.start();
    }

    /**
     * Frees in reverse order of creation: UI, then plTextDestroy on the device, renderer, cache
     * (saved to disk first), swapchain, device, surface, instance and log. The surface needs its
     * instance alive, so it goes before the instance. Each step checks its own handle, so a chain
     * left half-built by a failed onInit is freed as far as it got.
     */
    private void disposeLibPlacebo() {
        if (this.ui != 0) {
            this.placeboManager.nkDestroyUI(this.ui);
            this.ui = 0;
        }
        if (this.placeboVulkan != 0) {
            this.placeboManager.plTextDestroy(this.placeboVulkan);
        }
        if (this.placeboRenderer != 0) {
            this.placeboManager.plDestroyRenderer(this.placeboRenderer);
            this.placeboRenderer = 0;
        }
        // save the shader cache
        if (!this.shaderCachePath.isEmpty() && this.cacheHandle != 0) {
            this.placeboManager.plCacheSaveFile(this.cacheHandle, this.shaderCachePath);
        }
        if (this.cacheHandle != 0) {
            this.placeboManager.plCacheDestroy(this.cacheHandle);
            this.cacheHandle = 0;
        }
        if (this.placeboSwapchain != 0) {
            this.placeboManager.plDestroySwapchain(this.placeboSwapchain);
            this.placeboSwapchain = 0;
        }
        if (this.placeboVulkan != 0) {
            this.placeboManager.plVulkanDestroy(this.placeboVulkan);
            this.placeboVulkan = 0;
        }
        // only destroy surface if instance was created successfully
        if (this.surface != 0 && this.placeboVkInst != 0) {
            this.placeboManager.plDestroySurface(this.placeboVkInst, this.surface);
        }
        if (this.placeboVkInst != 0) {
            this.placeboManager.plVkInstDestroy(this.placeboVkInst);
            this.placeboVkInst = 0;
        }
        if (this.logHandle != 0) {
            this.placeboManager.plLogDestroy(this.logHandle);
            this.logHandle = 0;
        }
    }

    // system-specific base directory for application data
    private String getAppDataLocation() {
        // Windows uses APPDATA, Linux and other Unix names use ~/.config, and anything else, macOS
        // included, uses the working directory.
        String osName = System.getProperty("os.name").toLowerCase();
        String dataPath;
        if (osName.contains("win")) {
            dataPath = System.getenv("APPDATA");
        } else if (osName.contains("nux") || osName.contains("nix")) {
            String homePath = System.getProperty("user.home");
            dataPath = homePath + "/.config";
        } else {
            dataPath = System.getProperty("user.dir");
        }
        return dataPath;
    }

    /* create the directory for the shader cache file for faster startup */
    private void createShaderCacheDir(String basePath) {
        File dir = new File(basePath, "psplay");
        if (!dir.exists()) {
            // create if it does not exist
            boolean isDirCreated = dir.mkdirs();
            if (!isDirCreated) {
                Logger.warn("[LibPlacebo]: Failed to create shader directory: " + dir.getAbsolutePath());
            }
        }
    }

    // calls vkCreateWin32SurfaceKHR through the given function pointer
    private int createWin32SurfaceKHR(long instance, long win32SurfaceFunctionPointer, long pCreateInfo, long pSurface) {
        // Checks.CHECKS turns on LWJGL's validation of the pointer and the struct. The third
        // argument, 0, is the null allocator of the Vulkan call, and a return of 0 means success.
        if (Checks.CHECKS) {
            Checks.check(win32SurfaceFunctionPointer);
            VkWin32SurfaceCreateInfoKHR.validate(pCreateInfo);
        }
        return JNI.callPPPPI(instance, pCreateInfo, 0L, pSurface, win32SurfaceFunctionPointer);
    }

    // calls the metal surface creation through the given function pointer
    private int createMetalSurfaceKHR(long instance, long metalSurfaceFunctionPointer, long pCreateInfo, long pSurface) {
        if (Checks.CHECKS) {
            Checks.check(metalSurfaceFunctionPointer);
        }
        return JNI.callPPPPI(instance, pCreateInfo, 0L, pSurface, metalSurfaceFunctionPointer);
    }

    // calls vkCreateXcbSurfaceKHR through the given function pointer
    private int createXcbSurfaceKHR(long instance, long xcbSurfaceFunctionPointer, long pCreateInfo, long pSurface) {
        if (Checks.CHECKS) {
            Checks.check(xcbSurfaceFunctionPointer);
        }
        return JNI.callPPPPI(instance, pCreateInfo, 0L, pSurface, xcbSurfaceFunctionPointer);
    }

    // calls vkCreateWaylandSurfaceKHR through the given function pointer
    private int createWaylandSurfaceKHR(long instance, long waylandSurfaceFunctionPointer, long pCreateInfo, long pSurface) {
        if (Checks.CHECKS) {
            Checks.check(waylandSurfaceFunctionPointer);
        }
        return JNI.callPPPPI(instance, pCreateInfo, 0L, pSurface, waylandSurfaceFunctionPointer);
    }

    /**
     * True only on a GLFW X11 platform with a native X11 window. Any throwable from these calls
     * counts as false.
     */
    private boolean isX11Window(long window) {
        try {
            return GLFW.glfwGetPlatform() == GLFW.GLFW_PLATFORM_X11 && GLFWNativeX11.glfwGetX11Window(window) != 0;
        } catch (Throwable ignore) {
            return false;
        }
    }

    private boolean isWaylandWindow(long window) {
        try {
            return GLFW.glfwGetPlatform() == GLFW.GLFW_PLATFORM_WAYLAND && GLFWNativeWayland.glfwGetWaylandWindow(window) != 0;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Windowing code passed to instance creation. It is 0 off Linux, for any other GLFW platform,
     * or when reading the platform fails.
     */
    private int getLinuxVulkanWindowingSystemType() {
        if (!PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM)) {
            return 0;
        }
        try {
            if (GLFW.glfwGetPlatform() == GLFW.GLFW_PLATFORM_WAYLAND) {
                return 2; // wayland
            }
            if (GLFW.glfwGetPlatform() != GLFW.GLFW_PLATFORM_X11) {
                return 0;
            }
            return 1; // x11
        } catch (Throwable e) {
            Logger.warn(e, "[LibPlacebo]: Could not read GLFW platform for vulkan instance");
            return 0;
        }

    }

    /**
     * These codes go to plSetRenderingFormat. videoFractionAtX swaps codes 1 and 2 before passing
     * them to its helper.
     */
    private int getRenderingFormat() {
        return switch (this.videoFormat) {
            case STRETCHED -> 1;
            case ZOOMED -> 2;
            default -> 0;
        };
    }

    /**
     * A missing symbol latches ambientSupportedByNative off, so every later push returns at once.
     */
    private void pushAmbientMode() {
        if (!this.ambientSupportedByNative) {
            return;
        }
        try {
            this.placeboManager.plSetAmbientBackground(this.ambientMode);
        } catch (UnsatisfiedLinkError e) {
            // the native library predates the ambient background support, keep the black borders for this session
            this.ambientSupportedByNative = false;
            Logger.warn("[LibPlacebo]: Native renderer without ambient background support, keeping black borders");
        }
    }

    /**
     * The colour is always stored. Before the renderer exists the push is skipped, and
     * initSwapChain pushes the stored value later.
     */
    @Override
    public void setLightBarColor(int lightBarArgb) {
        this.lightBarArgb = lightBarArgb;
        this.pushLightBarColor();
    }

    private void pushLightBarColor() {
        if (this.disposed || this.placeboRenderer == 0) {
            return;
        }
        if (!this.lightBarSupportedByNative) {
            return;
        }
        try {
            this.placeboManager.plSetLightBarColor(this.lightBarArgb);
        } catch (UnsatisfiedLinkError e) {
            // the native library predates the light bar stripe, the renderer simply draws no stripe
            this.lightBarSupportedByNative = false;
            Logger.warn("[LibPlacebo]: Native renderer without light bar stripe support, drawing no stripe");
        }
    }

    /**
     * Starts the pacer built in the constructor, and does nothing when the rendering thread is in
     * use. A swapchain-clocked pacer starts even if the system reports no frame pacing; any other
     * pacer throws in that case. Any exception drops the pacer and starts the private rendering
     * thread instead, so frames then go through the queue.
     */
    private void initFramePacingHandler(FramePacingInfo framePacingInfo) {
        if (framePacingHandler == null) {
            return;
        }

        try {
            if (!this.swapchainClocked && !framePacingInfo.isFramePacingEnabled()) {
                throw new IllegalStateException("Frame pacing enabled but not supported on the System.");
            }
            framePacingHandler.start(framePacingInfo.ptr1(), framePacingInfo.ptr2(), this.streamFps, framePacingInfo.displayFps(), this);
        } catch (Exception e) {
            Logger.error(e, "Frame pacing will not be used because of an exception and standard renderer thread will be used");
            framePacingHandler = null;
            this.renderingThread = createRenderingThread();
            this.renderingThread.setDaemon(true);
            this.renderingThread.setName("VulkanRendering");
            this.renderingThread.setPriority(7);
            this.renderingThread.start();
        }
    }

    /**
     * A daemon thread, so the timer never keeps the JVM alive.
     */
    private void initHideTimer() {
        this.hideTimer = new Timer("vk-ui-hide", true);
    }

    /**
     * Idempotent, because getVulkanInstancePointer may already have created the manager before
     * onInit.
     */
    private void initLibPlacebo() {
        if (this.placeboManager != null) {
            return;
        }
        this.placeboManager = new PlaceboManager();
    }

    /**
     * Native log lines arrive through logPlaceboMessage. A handle of 0 or less aborts onInit.
     */
    private void initPlaceboLog() {
        // log level 4: info
        this.logHandle = this.placeboManager.plLogCreate(4, VulkanRendererBackend::logPlaceboMessage);
        if (this.logHandle <= 0) {
            Logger.error("[LibPlacebo]: log create was not successful");
            throw new IllegalStateException("Could not create placebo log");
        }
    }

    // forwards the native log lines by severity: 1 fatal, 2 error, 3 warning
    private static void logPlaceboMessage(int level, String message) {
        switch (level) {
            // Any level outside 1..3, including the level 4 set at creation, is logged as info.
            case 1, 2 -> Logger.error("[LibPlacebo]: {}", message);
            case 3 -> Logger.warn("[LibPlacebo]: {}", message);
            default -> Logger.info("[LibPlacebo]: {}", message);
        }
    }

    /**
     * Applies the settings stored by setRtxVideo once per onInit. The split line follows the mouse
     * only when the block was armed and the settings ask for mouse control.
     */
    private void initRtxVideo() {
        this.placeboRtxVideo = new PlaceboRtxVideo(this.placeboManager);
        boolean armed = this.placeboRtxVideo.apply(this.rtxVideo, this.rtxVideoSettings);
        this.splitLineActive = armed && RtxVideoSupport.splitLineByMouse(this.rtxVideoSettings);
    }

    // hands the current split position to the RTX block before each frame
    private void prepareRtxVideoFrame() {
        // Null before onInit. splitX stays NaN until the first drag.
        if (this.placeboRtxVideo != null) {
            this.placeboRtxVideo.onFrame(this.splitX);
        }
    }

    // maps an x position in the window to the fraction of the video under it
    private float videoFractionAtX(double x, int windowWidth, int windowHeight) {
        // Stretched is passed to the shared helper as 2 and zoomed as 1, so the two native codes
        // are swapped here.
        final int aspectMode = switch (this.getRenderingFormat()) {
            case 1 -> 2;
            case 2 -> 1;
            default -> 0;
        };
        return AbstractDxRendererBackend.videoFractionAtX(x, windowWidth, windowHeight, this.videoWidth, this.videoHeight, aspectMode, AspectRatioUtil.getNativeTargetAspect(this.videoFormat));
    }

    /**
     * Creates the instance with the log handle and the Linux windowing code. A result of 0 or less
     * aborts onInit.
     */
    private void initPlaceboInstance() {
        final int windowingSystemType = this.getLinuxVulkanWindowingSystemType();
        Logger.info("[LibPlacebo]: creating vulkan instance, windowingSystemType {}", windowingSystemType);
        this.placeboVkInst = this.placeboManager.plVkInstCreate(this.logHandle, windowingSystemType);
        if (this.placeboVkInst <= 0) {
            Logger.error("[LibPlacebo]: placebo vulkan instance was not created successfully");
            throw new IllegalStateException("Could not create placebo vulkan instance");
        }
    }

    private void initPlaceboFunctionPointers() {
        // the function pointers are needed by the following surface creation
        boolean functionPointerResult = this.placeboManager.plInitFunctionPointers(this.placeboVkInst);
        if (!functionPointerResult) {
            Logger.error("[LibPlacebo]: Function Pointers not initialized correctly");
            throw new IllegalStateException("Function Pointers not initialized correctly");
        }
    }

    /**
     * Creates the window's Vulkan surface into a stack-allocated slot. On Windows the create info
     * is built here with the window's HWND and the process module handle, and the call goes
     * through a pointer from the native library; macOS and Linux go through GLFW. On Linux the
     * window is identified as X11, then as Wayland, then by asking the native side. Only names
     * starting with x or w are accepted, and both Linux branches make the same GLFW call,
     * differing only in their error text.
     */
    private void initSurface(long window) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            LongBuffer pSurface = stack.mallocLong(1);
            long vkInstance = this.placeboManager.plGetVkInstance(this.placeboVkInst);
            if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
                // GetModuleHandle with a null name returns the handle of the running executable.
                final long handle = WinBase.nGetModuleHandle(0L, 0L);
                VkWin32SurfaceCreateInfoKHR surfaceInfo = VkWin32SurfaceCreateInfoKHR
                        .calloc(stack)
                        .sType(1000009000)
                        .hwnd(GLFWNativeWin32.glfwGetWin32Window(window))
                        .hinstance(handle);
                long win32SurfaceFunctionPointer = this.placeboManager.plGetWin32SurfaceFunctionPointer();
                int result = createWin32SurfaceKHR(vkInstance, win32SurfaceFunctionPointer, surfaceInfo.address(), MemoryUtil.memAddress(pSurface));
                if (result != 0) {
                    // NOTE: we absolutely need a surface here to continue
                    Logger.error("[LibPlacebo]: Could not create surface");
                    throw new IllegalStateException("ERROR could not create surface");
                }
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
                int result = GLFWVulkan.nglfwCreateWindowSurface(vkInstance, window, 0L, MemoryUtil.memAddress(pSurface));
                if (result != 0) {
                    // NOTE: we absolutely need a surface here to continue
                    Logger.error("[LibPlacebo]: Could not create metal surface");
                    throw new IllegalStateException("ERROR could not create metal surface");
                }
            } else {
                String system = this.isX11Window(window) ? "x11" : this.isWaylandWindow(window) ? "wayland" : "unknown";
                if (Objects.equals("unknown", system)) {
                    system = this.placeboManager.getWindowingSystem();
                }
                final String windowingSystem = system == null ? "" : system.toLowerCase(Locale.ROOT);
                Logger.info("[LibPlacebo]: creating window surface for {}", windowingSystem);
                if (!windowingSystem.startsWith("x") && !windowingSystem.startsWith("w")) {
                    Logger.error("[LibPlacebo]: Could not determine windowing system. Windowing system: {}", system);
                    throw new IllegalStateException("ERROR Could not determine windowing system");
                }
                if (windowingSystem.startsWith("x")) {
                    int result = GLFWVulkan.nglfwCreateWindowSurface(vkInstance, window, 0L, MemoryUtil.memAddress(pSurface));
                    if (result != 0) {
                        // NOTE: we absolutely need a surface here to continue
                        Logger.error("[LibPlacebo]: Could not create xcb surface");
                        throw new IllegalStateException("ERROR could not create xcb surface");
                    }
                } else {
                    int result = GLFWVulkan.nglfwCreateWindowSurface(vkInstance, window, 0L, MemoryUtil.memAddress(pSurface));
                    if (result != 0) {
                        // NOTE: we absolutely need a surface here to continue
                        Logger.error("[LibPlacebo]: Could not create wayland surface");
                        throw new IllegalStateException("ERROR could not create wayland surface");
                    }
                }
            }
            // The slot is read after every branch. A value of 0 or less means no surface was
            // written, and onInit stops.
            long surfacePointer = pSurface.get(0);
            if (surfacePointer <= 0) {
                // NOTE: we absolutely need a surface here to continue
                Logger.error("[LibPlacebo]: Could not get surface pointer");
                throw new IllegalStateException("ERROR could not get surface pointer");
            }
            this.surface = surfacePointer;
        }
    }

    /**
     * Decode support is requested when the decoder can use Vulkan, that is for HARDWARE_AUTO or
     * VULKAN. Compatibility mode uses plain creation. Otherwise best-device creation, with a codec
     * flag of 1 for HEVC and 0 for anything else, is tried first, and plain creation is the retry.
     * Either plain path sets placeboInitializedWithFallback, which sends swapchain creation
     * through the present-mode sweep.
     */
    private void initPlaceboVulkan() {
        final boolean hwAccelBackend = Objects.equals(VideoDecoderType.HARDWARE_AUTO, decoderType) || Objects.equals(VideoDecoderType.VULKAN, decoderType);
        if (this.useCompatibilityMode) {
            Logger.info("[LibPlacebo]: placebo vulkan will be initialized in compatibility mode");
            this.placeboVulkan = this.placeboManager.plVulkanCreate(this.logHandle, this.placeboVkInst, this.surface, hwAccelBackend);
            if (this.placeboVulkan <= 0) {
                Logger.error("[LibPlacebo]: placebo vulkan was not created successfully");
                throw new IllegalStateException("Could not create placebo vulkan");
            }
            this.placeboInitializedWithFallback = true;
        } else {
            Logger.info("[LibPlacebo]: placebo vulkan will be initialized for best device");
            this.placeboVulkan = this.placeboManager.plVulkanCreateForBestDevice(this.logHandle, this.placeboVkInst, this.surface, Objects.equals(this.codecType, CodecType.HEVC) ? 1 : 0, false, hwAccelBackend);
            if (this.placeboVulkan <= 0) {
                Logger.warn("[LibPlacebo]: placebo vulkan was not created successfully we try again now with standard creation");
                this.placeboVulkan = this.placeboManager.plVulkanCreate(this.logHandle, this.placeboVkInst, this.surface, hwAccelBackend);
                if (this.placeboVulkan <= 0) {
                    Logger.error("[LibPlacebo]: placebo vulkan was not created successfully");
                    throw new IllegalStateException("Could not create placebo vulkan");
                }
                this.placeboInitializedWithFallback = true;
            }
        }
    }

    private void initPlaceboQueue() {
        // a false is only a warning, the device just has no video decode queue, rendering itself still works
        if (!this.placeboManager.plInitQueue(this.placeboVulkan)) {
            Logger.warn("[LibPlacebo]: This device has no Vulkan video decode queue, so the decoder cannot use Vulkan");
        }
    }

    /**
     * Creates a 10 MiB (10,485,760-byte) shader cache, attaches it to the device, then loads <app
     * data>/psplay/pl_shader.cache. disposeLibPlacebo saves the cache back to the same path.
     */
    private void initPlaceboGpuCache() {
        this.cacheHandle = this.placeboManager.plCacheCreate(this.logHandle, 10 * 1024 * 1024);
        if (this.cacheHandle <= 0) {
            Logger.error("[LibPlacebo]: placebo cache not created successfully");
            throw new IllegalStateException("Cache Not Initialized successfully");
        }
        this.placeboManager.plGpuSetCache(this.placeboVulkan, this.cacheHandle);

        String appDataLocation = this.getAppDataLocation();
        this.createShaderCacheDir(appDataLocation);
        this.shaderCachePath = Paths.get(appDataLocation, "psplay", "pl_shader.cache").toString();
        this.placeboManager.plCacheLoadFile(this.cacheHandle, this.shaderCachePath);
    }

    /**
     * True only when frame generation is allowed and a pacer exists that reports it active.
     */
    private boolean isGeneratingFrames() {
        final FramePacingHandler handler = this.framePacingHandler;
        return this.frameGenerationAllowed && handler != null && handler.isFrameGenerationActive();
    }

    /**
     * A paced swapchain is used only for generated frames that are not swapchain-clocked.
     */
    private boolean wantsPacedSwapchain() {
        return this.isGeneratingFrames() && !this.swapchainClocked;
    }

    private boolean swapchainClockLive() {
        // a pacing start failure can leave the flag set but no pacer running
        return this.swapchainClocked && this.framePacingHandler != null;
    }

    // tries the paced swapchain first when frames are generated, then FIFO, then the other present modes
    private long createFallbackSwapchain() {
        if (this.wantsPacedSwapchain()) {
            final long paced = this.createPacedSwapchain();
            if (paced > 0) {
                return paced;
            }
            Logger.info("[LibPlacebo]: the paced swapchain was refused on this device, falling back to the present mode sweep");
        }
        final boolean clocked = this.swapchainClockLive();
        long swapchain = clocked ? this.createClockedSwapchain(PRESENT_MODE_FIFO) : this.placeboManager.plCreateSwapchain(this.placeboVulkan, this.surface, PRESENT_MODE_FIFO);
        if (swapchain > 0) {
            return swapchain;
        }
        // the default present mode returned an error, we try the other modes
        for (int mode = 0; mode < 4; mode++) {
            if (mode == PRESENT_MODE_FIFO || (clocked && mode != PRESENT_MODE_FIFO_RELAXED)) {
                continue;
            }
            swapchain = clocked ? this.createClockedSwapchain(mode) : this.placeboManager.plCreateSwapchain(this.placeboVulkan, this.surface, mode);
            if (swapchain > 0) {
                Logger.info("[LibPlacebo]: placebo swapchain could not be created with default present mode 2 but it worked with {}", mode);
                return swapchain;
            }
        }
        return 0;
    }

    private long createPacedSwapchain() {
        return this.placeboManager.plCreateSwapchainForPacing(this.placeboVulkan, this.surface, this.useVsync, true);
    }

    /**
     * Tries the clocked variant until a missing symbol latches it off, then uses a plain swapchain
     * with the same present mode.
     */
    private long createClockedSwapchain(int presentMode) {
        if (this.clockedSwapchainSupportedByNative) {
            try {
                return this.placeboManager.plCreateClockedSwapchain(this.placeboVulkan, this.surface, presentMode);
            } catch (UnsatisfiedLinkError e) {
                this.clockedSwapchainSupportedByNative = false;
                Logger.info("[LibPlacebo]: native library without a pipelined clocked swapchain, presenting one frame deep");
            }
        }
        return this.placeboManager.plCreateSwapchain(this.placeboVulkan, this.surface, presentMode);
    }

    /**
     * Chooses the swapchain: the fallback sweep after a fallback device; otherwise a paced one for
     * generated frames; otherwise a clocked FIFO one; otherwise the native best present mode for
     * the vsync setting. Then the renderer is created and configured with the preset, rendering
     * format and aspect, the ambient mode when it is not off, the light bar colour, upscaling and
     * the custom shader.
     */
    private void initSwapChain() {
        if (placeboInitializedWithFallback) {
            this.placeboSwapchain = this.createFallbackSwapchain();
        } else if (this.wantsPacedSwapchain()) {
            this.placeboSwapchain = this.createPacedSwapchain();
        } else if (this.swapchainClockLive()) {
            this.placeboSwapchain = this.createClockedSwapchain(PRESENT_MODE_FIFO);
        } else {
            this.placeboSwapchain = this.placeboManager.plCreateSwapchainWithBestPresentMode(this.placeboVulkan, this.surface, this.useVsync);
        }
        if (this.placeboSwapchain <= 0) {
            Logger.error("[LibPlacebo]: placebo swapchain not created successfully");
            throw new IllegalStateException("Swapchain Not Initialized successfully");
        }
        this.placeboRenderer = this.placeboManager.plCreateRenderer(this.placeboVulkan, this.logHandle);
        if (this.placeboRenderer <= 0) {
            Logger.error("[LibPlacebo]: placebo renderer not created successfully");
            throw new IllegalStateException("Renderer Not Initialized successfully");
        }
        switch (this.renderingPreset) {
            case FAST -> this.placeboManager.plActivateFastRendering();
            case DEFAULT -> this.placeboManager.plActivateDefaultRendering();
            case HIGH_QUALITY -> this.placeboManager.plActivateHighQualityRendering();
        }
        this.placeboManager.plSetRenderingFormat(this.getRenderingFormat(), AspectRatioUtil.getNativeTargetAspect(this.videoFormat));
        // ambient mode 0 is off
        if (this.ambientMode != 0) {
            this.pushAmbientMode();
        }
        this.pushLightBarColor();
        final boolean fsrEnabled = !Objects.equals(FsrUpscaling.OFF, this.fsrUpscaling);
        // Only ENABLED_ADVANCED uses the user's sharpening value; every other enabled setting uses
        // 0.2.
        final float fsrSharpness = Objects.equals(FsrUpscaling.ENABLED_ADVANCED, this.fsrUpscaling) ? this.fsrSharpening : 0.2f;
        if (fsrEnabled) {
            Logger.info("[LibPlacebo]: FSR upscaling enabled, fsr sharpening {}", fsrSharpness);
        }
        this.placeboManager.plConfigureFsr1(fsrEnabled, fsrEnabled, fsrSharpness);
        this.initCustomShader();
    }

    // an unreadable or blank shader file clears the custom shader
    private void initCustomShader() {
        // A null or blank path skips reading the file, and a null or blank source clears the
        // shader.
        final String shaderSource = this.customShaderFile != null && !this.customShaderFile.isBlank() ? CustomShaderUtil.readShaderText(this.customShaderFile) : null;
        try {
            if (shaderSource == null || shaderSource.isBlank()) {
                this.placeboManager.plSetCustomShaderText(null);
                return;
            }
            Logger.info("[LibPlacebo]: installing custom user shader {}", this.customShaderFile);
            this.placeboManager.plSetCustomShaderText(shaderSource);
        } catch (UnsatisfiedLinkError e) {
            // a library shipped before the symbol existed, the session simply runs without the shader
            Logger.error("[LibPlacebo]: the native library predates custom shader support, skipping it");
        }
    }

    /**
     * Builds the native UI for the current locale, retrying with fallbacks when that fails unless
     * the locale already is en. Afterwards the touchpad width and the full UI state are pushed
     * unconditionally, so the native UI starts from the current state whatever the snapshot holds.
     */
    private void initUI() {
        String currentLocaleLanguageTag = LocalizationManager.getCurrentLocaleLanguageTag();
        this.ui = this.placeboManager.nkCreateUI(this.placeboVulkan, currentLocaleLanguageTag);
        if (this.ui == 0) {
            Logger.error("[LibPlacebo]: could not init UI for locale {}", currentLocaleLanguageTag);
            if (!Objects.equals("en", currentLocaleLanguageTag)) {
                Logger.info("[LibPlacebo]: Try to init UI again with en locale");
                this.initFallbackUI(currentLocaleLanguageTag);
            }
        }

        this.pushTouchpadWidthFraction();
        this.forceUiStateChange();
    }

    // pushes the touchpad width fraction to the native renderer
    private void pushTouchpadWidthFraction() {
        try {
            this.placeboManager.nkSetTouchpadWidthFraction(this.touchpadArea.getWidthFraction());
        } catch (UnsatisfiedLinkError e) {
            // the native library predates the touchpad width support, draw the touchpad full width for this session
            Logger.warn("[LibPlacebo]: Native renderer without touchpad width support, drawing it full width");
        }
    }

    /**
     * Tries the general Chinese or Korean fallback locale first, then en. Only a successful en
     * build sets alwaysUseDefaultLocaleFallback; a successful zh or ko fallback does not. If en
     * fails too, ui stays 0 and only an error is logged.
     */
    private void initFallbackUI(String currentLocaleLanguageTag) {
        if (currentLocaleLanguageTag.startsWith("zh-")) {
            // the regional locale could not be loaded, try the general fallback
            this.ui = this.placeboManager.nkCreateUI(this.placeboVulkan, "zh-FALL");
            if (this.ui == 0) {
                this.initFallbackUI("en");
            }
        } else if (currentLocaleLanguageTag.startsWith("ko")) {
            this.ui = this.placeboManager.nkCreateUI(this.placeboVulkan, "ko-FALL");
            if (this.ui == 0) {
                this.initFallbackUI("en");
            }
        } else {
            this.ui = this.placeboManager.nkCreateUI(this.placeboVulkan, "en");
            if (this.ui == 0) {
                Logger.error("[LibPlacebo]: failed to init UI even with default locale en");
            } else {
                this.alwaysUseDefaultLocaleFallback = true;
            }
        }
    }
}
