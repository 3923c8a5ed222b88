package com.bellarex.psplay.video.desktop.renderer.d3d12;

import com.bellarex.placebo.D3D12VANative;
import com.bellarex.psplay.preference.enumeration.AmbientBackgroundMode;
import com.bellarex.psplay.preference.enumeration.Dlss45Setting;
import com.bellarex.psplay.preference.enumeration.Dlss5DeveloperSetting;
import com.bellarex.psplay.preference.enumeration.FrameGeneration;
import com.bellarex.psplay.preference.enumeration.FramePacingMode;
import com.bellarex.psplay.preference.enumeration.FsrUpscaling;
import com.bellarex.psplay.preference.enumeration.NeuralRendering;
import com.bellarex.psplay.preference.enumeration.OperatingMode;
import com.bellarex.psplay.preference.enumeration.RtxVideoSetting;
import com.bellarex.psplay.preference.enumeration.VideoFormat;
import com.bellarex.psplay.video.decoder.FrameIdentity;
import com.bellarex.psplay.video.desktop.renderer.GraphicsApiSupport;
import com.bellarex.psplay.video.desktop.renderer.RendererErrorEventHandler;
import com.bellarex.psplay.video.desktop.renderer.UiEventHandler;
import com.bellarex.psplay.video.desktop.renderer.dx.AbstractDxRendererBackend;
import com.bellarex.psplay.video.desktop.renderer.overlay.DesktopUiController;
import com.bellarex.psplay.video.desktop.renderer.overlay.TouchpadArea;
import com.bellarex.psplay.video.pacing.FramePacingInfo;
import com.bellarex.streamutils.d3d12.D3D12Renderer;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.BytePointer;
import org.tinylog.Logger;

/**
 * D3D12 renderer backend on top of {@link AbstractDxRendererBackend}.
 * {@code AV_PIX_FMT_D3D12} frames are rendered directly from their textures
 * via {@link D3D12NativeRenderer#renderD3D12Texture}; NV12 / P010 frames are
 * uploaded via {@link D3D12NativeRenderer#renderSoftwareFrame}.
 */
public final class D3D12RendererBackend extends AbstractDxRendererBackend {

    /**
     * Owns the native renderer together with the base class; the same instance is passed to super,
     * so both sides drive one device.
     */
    private final D3D12NativeRenderer d3d12NativeRenderer;
    /**
     * Out-parameter for nativeGetD3D12VAFrame, reused on every frame. Slot 1 is narrowed to int
     * when passed on; slots 0, 2 and 3 stay long.
     */
    private final long[] d3d12vaFrame = new long[4];
    /**
     * Keeps an unsupported pixel format to a single warning rather than one per frame.
     */
    private boolean loggedUnsupportedFormat;

    /** Chosen neural rendering mode; {@code OFF} leaves the neural path silent. */
    private volatile NeuralRendering neuralRendering = NeuralRendering.OFF;
    /** DLSS 5 developer settings, copied when set. */
    private volatile Map<Dlss5DeveloperSetting, Float> neuralDeveloperSettings = Map.of();
    /** DLSS 4.5 settings, copied when set. */
    private volatile Map<Dlss45Setting, Float> dlss45Settings = Map.of();
    /** RTX Video settings, copied when set. */
    private volatile Map<RtxVideoSetting, Float> rtxVideoSettings = Map.of();
    /** Whether the neural mode switch has been attempted. */
    private boolean neuralModePushed;
    /** Whether the neural stream start hint went out (first frame). */
    private boolean neuralStreamStarted;
    /** When the neural mode and live state were last written to the log. */
    private long neuralLoggedAtNanos;
    /** Reused out-parameter for the neural stats pull — no alloc per log. */
    private final double[] neuralStats = new double[60];
    /** True when the accepted neural mode's split line is dragged by mouse. */
    private volatile boolean splitLineActive;
    /** The line's position as a video-area fraction; NaN until the line is first dragged. */
    private volatile float splitX = Float.NaN;
    /** The line position last pushed to Placebo, so drags push only on change. */
    private float splitXApplied = Float.NaN;
    /** True between the press that grabs the line and the release. */
    private boolean splitDragging;
    /**
     * Throttle for logNeuralState: at most one neural log entry every 10 s, at 60 fps roughly one
     * per 600 frames.
     */
    private static final long NEURAL_LOG_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(10);

    public D3D12RendererBackend(
            VideoFormat videoFormat,
            AmbientBackgroundMode ambientBackgroundMode,
            OperatingMode operatingMode,
            UiEventHandler uiEventHandler,
            RendererErrorEventHandler rendererErrorEventHandler,
            boolean useHdr,
            float hdrPeak,
            int videoWidth,
            int videoHeight,
            FramePacingMode framePacingMode,
            boolean useVsync,
            int streamFps,
            boolean hideOnscreenTouchpad,
            boolean hideOnscreenControls,
            boolean allowOnscreenTouchpad,
            TouchpadArea startTouchpadArea,
            boolean allowMicButton,
            boolean allowFullscreenButton,
            boolean allowAspectButton,
            boolean allowVolumeButtons,
            boolean allowPerfOverlay,
            boolean mouseMode,
            FsrUpscaling fsrUpscaling,
            float fsrSharpening,
            FrameGeneration frameGeneration) {
        // Builds its own native renderer; the package-private constructor below lets a different
        // one be passed in.
        this(new D3D12NativeRenderer(), videoFormat, ambientBackgroundMode, operatingMode,
                uiEventHandler, rendererErrorEventHandler,
                useHdr, hdrPeak, videoWidth, videoHeight, framePacingMode, useVsync, streamFps,
                hideOnscreenTouchpad, hideOnscreenControls, allowOnscreenTouchpad,
                startTouchpadArea, allowMicButton, allowFullscreenButton, allowAspectButton,
                allowVolumeButtons, allowPerfOverlay, mouseMode,
                fsrUpscaling, fsrSharpening, frameGeneration);
    }

    // Package-private constructor that takes the native renderer as a dependency.
    D3D12RendererBackend(
            D3D12NativeRenderer d3d12NativeRenderer,
            VideoFormat videoFormat,
            AmbientBackgroundMode ambientBackgroundMode,
            OperatingMode operatingMode,
            UiEventHandler uiEventHandler,
            RendererErrorEventHandler rendererErrorEventHandler,
            boolean useHdr,
            float hdrPeak,
            int videoWidth,
            int videoHeight,
            FramePacingMode framePacingMode,
            boolean useVsync,
            int streamFps,
            boolean hideOnscreenTouchpad,
            boolean hideOnscreenControls,
            boolean allowOnscreenTouchpad,
            TouchpadArea startTouchpadArea,
            boolean allowMicButton,
            boolean allowFullscreenButton,
            boolean allowAspectButton,
            boolean allowVolumeButtons,
            boolean allowPerfOverlay,
            boolean mouseMode,
            FsrUpscaling fsrUpscaling,
            float fsrSharpening,
            FrameGeneration frameGeneration) {
        super(d3d12NativeRenderer, "D3D12RendererBackend",
                "D3D12Rendering", "D3D12",
                videoFormat, ambientBackgroundMode,
                operatingMode, uiEventHandler, rendererErrorEventHandler, useHdr, hdrPeak,
                videoWidth, videoHeight, framePacingMode, useVsync, streamFps,
                hideOnscreenTouchpad, hideOnscreenControls, allowOnscreenTouchpad,
                startTouchpadArea, allowMicButton, allowFullscreenButton, allowAspectButton,
                allowVolumeButtons, allowPerfOverlay, mouseMode,
                fsrUpscaling, fsrSharpening, frameGeneration);
        // Kept as a typed field so the D3D12-only calls (texture upload, device pointer, neural
        // access) need no cast from the base class's reference.
        this.d3d12NativeRenderer = d3d12NativeRenderer;

        // Native fatal errors are reported as unrecoverable renderer errors.
        d3d12NativeRenderer.setFatalErrorListener(this::reportUnrecoverableRendererError);

    }

    @Override
    public void onInit(long window, int windowWidth, int windowHeight,
                       FramePacingInfo framePacingInfo) throws IllegalStateException {
        // super.onInit runs inside the D3D12 startInProcess wrapper, so base initialisation
        // happens under whatever setup that wrapper performs.
        GraphicsApiSupport.D3D12.startInProcess(() ->
                super.onInit(window, windowWidth, windowHeight, framePacingInfo));
    }

    @Override
    protected boolean isApiSupported() {
        // Delegates to GraphicsApiSupport, which is the same check D3D12Support caches.
        return GraphicsApiSupport.D3D12.isAvailable();
    }

    @Override
    protected void renderOneFrame(AVFrame avFrame) {
        // Presentation path; the native render calls return nothing, so the result is dropped.
        routeFrame(avFrame, false);
    }

    @Override
    protected int decodeRealFrameNative(AVFrame avFrame) {
        // Decode-only path; the native int result is passed back to the caller.
        return routeFrame(avFrame, true);
    }

    /**
     * Hand one decoded frame's texture pointers to the matching native upload.
     */
    private int routeFrame(AVFrame avFrame, boolean decodeOnly) {
        // Neural state is set up before the frame is routed, so the mode switch and frame flags
        // are in place for the frame being uploaded.
        if (neuralRendering != NeuralRendering.OFF) {
            prepareNeuralFrame(avFrame);
        }
        int format = avFrame.format();
        // 227: D3D12 hardware frame; 23: NV12; 158: P010
        if (format == 227) {
            return routeD3D12(avFrame, decodeOnly);
        }
        if (format == 23 || format == 158) {
            return routeSoftware(avFrame, format == 158, decodeOnly);
        }
        // Unsupported formats return 0 and are dropped silently after the first warning.
        if (!loggedUnsupportedFormat) {
            loggedUnsupportedFormat = true;
            Logger.warn("[D3D12RendererBackend]: Unsupported AVFrame format {}, skipping", format);
        }
        return 0;
    }

    /** Zero-copy path: the decoder hands us D3D12 texture pointers directly. */
    private int routeD3D12(AVFrame avFrame, boolean decodeOnly) {
        BytePointer data0 = avFrame.data(0);
        // A missing or zero data(0) pointer cannot be resolved to a texture, so it is logged and
        // skipped.
        if (data0 != null && data0.address() != 0L) {
            int rc = D3D12VANative.nativeGetD3D12VAFrame(data0.address(), d3d12vaFrame);
            // A negative rc means the out-array holds no valid frame; nothing is uploaded.
            if (rc < 0) {
                Logger.warn("[D3D12RendererBackend]: nativeGetD3D12VAFrame failed ({})", rc);
                return 0;
            }
            if (decodeOnly) {
                return d3d12NativeRenderer.decodeRealD3D12Texture(
                        d3d12vaFrame[0], (int) d3d12vaFrame[1], d3d12vaFrame[2], d3d12vaFrame[3]);
            }
            d3d12NativeRenderer.renderD3D12Texture(
                    d3d12vaFrame[0], (int) d3d12vaFrame[1], d3d12vaFrame[2], d3d12vaFrame[3]);
            return 0;
        }
        Logger.warn("[D3D12RendererBackend]: AV_PIX_FMT_D3D12 frame has null data(0)");
        return 0;
    }

    /** Software path: two-plane NV12/P010 frames uploaded from memory. */
    private int routeSoftware(AVFrame avFrame, boolean p010, boolean decodeOnly) {
        BytePointer y = avFrame.data(0);
        BytePointer uv = avFrame.data(1);
        // NV12 and P010 both need a luma plane and an interleaved chroma plane; if either pointer
        // is null or zero, the frame is skipped.
        if (y == null || y.address() == 0L || uv == null || uv.address() == 0L) {
            Logger.warn("[D3D12RendererBackend]: NV12/P010 frame missing a plane");
            return 0;
        }
        // Linesizes are passed on unchanged; they can be larger than the width in bytes because of
        // padding.
        int yStride = avFrame.linesize(0);
        int uvStride = avFrame.linesize(1);
        if (decodeOnly) {
            return d3d12NativeRenderer.decodeRealSoftwareFrame(y.address(), yStride,
                    uv.address(), uvStride, avFrame.width(), avFrame.height(), p010);
        }
        d3d12NativeRenderer.renderSoftwareFrame(
                y.address(), yStride, uv.address(), uvStride,
                avFrame.width(), avFrame.height(), p010);
        return 0;
    }

    /** The five DLSS 4.5 quality mode log names, indexed by their codes. */
    private static final String[] DLSS45_QUALITY_MODES =
            { "DLAA", "Quality", "Balanced", "Performance", "Ultra Performance" };

    /**
     * Logs the DLSS 4.5 state: source and output size, quality, HDR, frame
     * counts and the GPU timings.
     */
    private static void logDlss45State(D3D12Renderer renderer, double[] s, int count) {
        // 60 is the full stats set; with fewer values only the status name is logged, because the
        // indices read below reach up to 59.
        if (count < 60) {
            Logger.info("[D3D12RendererBackend]: DLSS 4.5 {}",
                    D3D12Renderer.neuralStatusName(renderer.getNeuralStatus()));
            return;
        }
        // An out-of-range quality code is logged as its raw number, not as a name.
        int quality = (int) s[57];
        Logger.info("[D3D12RendererBackend]: DLSS 4.5 {}: {}x{} to {}x{} {} {}, presented at {}x{}, {} evaluated, {} bypassed, {} resets, GPU {} / {} / {} ms (p50 / p95 / p99), DLSS {} / {} ms, optical flow {} ms, finalize {} ms",
                D3D12Renderer.neuralStatusName((int) s[1]),
                (long) s[32], (long) s[33], (long) s[55], (long) s[56],
                quality >= 0 && quality < DLSS45_QUALITY_MODES.length
                        ? DLSS45_QUALITY_MODES[quality] : String.valueOf(quality),
                s[34] > 0.0 ? "HDR" : "SDR",
                (long) s[58], (long) s[59],
                (long) s[2], (long) s[3], (long) s[6],
                String.format("%.2f", s[12]), String.format("%.2f", s[13]), String.format("%.2f", s[14]),
                String.format("%.2f", s[15]), String.format("%.2f", s[16]), String.format("%.2f", s[17]),
                String.format("%.2f", s[20]));
    }

    /** The five RTX Video quality level log names, indexed by the codes. */
    private static final String[] RTX_VIDEO_QUALITY_LEVELS =
            { "automatic", "low", "medium", "high", "ultra" };

    /**
     * Logs the RTX Video state: source and output size, HDR handling, quality
     * level, frame counts and the GPU timings.
     */
    private static void logRtxVideoState(D3D12Renderer renderer, double[] s, int count) {
        // Same 60-value threshold as logDlss45State, since this method also reads up to index 57.
        if (count < 60) {
            Logger.info("[D3D12RendererBackend]: RTX Video {}",
                    D3D12Renderer.neuralStatusName(renderer.getNeuralStatus()));
            return;
        }
        int level = (int) s[57];
        Logger.info("[D3D12RendererBackend]: RTX Video {}: {}x{} to {}x{} {}, quality {}, {} evaluated, {} bypassed (HDR), {} failed, GPU {} / {} / {} ms (p50 / p95 / p99), VSR {} / {} ms",
                D3D12Renderer.neuralStatusName((int) s[1]),
                (long) s[32], (long) s[33], (long) s[55], (long) s[56],
                s[34] > 0.0 ? "HDR as PQ (experimental)" : "SDR",
                level >= 0 && level < RTX_VIDEO_QUALITY_LEVELS.length
                        ? RTX_VIDEO_QUALITY_LEVELS[level] : String.valueOf(level),
                (long) s[2], (long) s[3], (long) s[8],
                String.format("%.2f", s[12]), String.format("%.2f", s[13]),
                String.format("%.2f", s[14]), String.format("%.2f", s[15]),
                String.format("%.2f", s[16]));
    }

    // Log names for the governor's bypass reasons and the reset reasons, indexed by their codes.
    private static final String[] NEURAL_GOVERNOR_REASONS =
            { "none", "over budget", "dropped frames", "watchdog", "too many bypasses" };
    /**
     * Index 0 ("none") is never printed. Reason i is counted in stats slot 37 + i, so slots 38
     * through 49 are used.
     */
    private static final String[] NEURAL_RESET_REASONS = { "none", "first frame",
            "stream epoch", "app", "decoder recovery", "gap", "scene cut",
            "geometry", "colour contract", "provider", "resume from bypass",
            "motion unavailable", "damaged stream" };

    /**
     * Logs the DLSS 5 debug detail: dynamic range, size, grid, governor
     * bypasses, reset counts by reason, scene epoch, residual, validity,
     * feature builds and how much of the picture the model changes.
     */
    private static void logNeuralDebug(double[] s) {
        // Only reasons with a non-zero count are listed; if all are zero, the log shows "none".
        StringBuilder resets = new StringBuilder();
        for (int i = 1; i < NEURAL_RESET_REASONS.length; i++) {
            long n = (long) s[37 + i];
            if (n > 0) {
                resets.append(resets.length() == 0 ? "" : ", ").append(NEURAL_RESET_REASONS[i])
                        .append(' ').append(n);
            }
        }
        // Last governor reason; an unknown code is printed as its number.
        int reason = (int) s[11];
        Logger.info("[D3D12RendererBackend]: DLSS 5 debug: {} {}x{}, grid {}, governor {} bypasses (last: {}), resets: {}, scene epoch {}, residual {} (raw {}), valid {} (in frame {}), feature builds {}, model changes {}% of the picture visibly, by {} levels of 255 on average",
                s[34] > 0.0 ? "HDR" : "SDR", (long) s[32], (long) s[33],
                (long) s[28], (long) s[10],
                reason >= 0 && reason < NEURAL_GOVERNOR_REASONS.length
                        ? NEURAL_GOVERNOR_REASONS[reason] : String.valueOf(reason),
                resets.length() == 0 ? "none" : resets, (long) s[23], String.format("%.4f", s[24]), String.format("%.4f", s[51]),
                String.format("%.2f", s[26]), String.format("%.2f", s[52]), (long) s[50],
                String.format("%.0f", s[53] * 100.0), String.format("%.1f", s[54]));
    }

    /**
     * With the split line active, a left press outside modals and the button
     * strip grabs the line and its release ends the drag; other input goes to
     * the base.
     */
    @Override
    public void onWindowMouseLeft(double x, double y, int windowWidth, int windowHeight,
                                  float videoWidth, float videoHeight, int action) {
        // 0: release, 1: press
        if (action == 0 && splitDragging) {
            // The release that ends a drag is consumed and never reaches the base handler.
            splitDragging = false;
            return;
        }
        if (action == 1 && splitLineActive && neuralRendering != NeuralRendering.OFF) {
            // Modals and the button strip keep their own clicks.
            if (!isOverlayModalShown() && !DesktopUiController.isOnButtonStrip(y, windowHeight, videoHeight)) {
                splitDragging = true;
                // The line jumps to the press point at once, not only on the next drag event.
                splitX = videoFractionAtX(x, windowWidth, windowHeight);
                return;
            }
        }
        super.onWindowMouseLeft(x, y, windowWidth, windowHeight, videoWidth, videoHeight, action);
    }

    @Override
    public void onWindowMouseDrag(double x, double y, int windowWidth, int windowHeight,
                                  float videoWidth, float videoHeight) {
        // While dragging, moves only move the line and are not passed to the base.
        if (splitDragging) {
            splitX = videoFractionAtX(x, windowWidth, windowHeight);
            return;
        }
        super.onWindowMouseDrag(x, y, windowWidth, windowHeight, videoWidth, videoHeight);
    }

    /**
     * Lazily switches the renderer to the chosen neural mode, pushes the split
     * line position when it moved, and passes this frame's identity flags. A
     * refused switch logs its reason once.
     */
    private void prepareNeuralFrame(AVFrame avFrame) {
        // Runs on the frame path. The neural* flags and splitXApplied are plain fields, so they
        // must only be touched from this thread.
        D3D12Renderer renderer = d3d12NativeRenderer.raw();
        // neuralModePushed makes each mode switch a one-time attempt; a refused switch is not
        // retried.
        if (!neuralModePushed && neuralRendering == NeuralRendering.DLSS4_5) {
            neuralModePushed = true;
            // Settings go in before the mode switch.
            Dlss45Support.applySettings(renderer, dlss45Settings);
            // Mode codes used here are 1 for DLSS 5, 2 for DLSS 4.5 and 3 for RTX Video.
            boolean accepted = renderer.setNeuralMode(2);
            Logger.info("[D3D12RendererBackend]: DLSS 4.5 {}", accepted
                    ? "requested" : "refused: " + D3D12Renderer.neuralStatusName(renderer.getNeuralStatus()));
            // The line can be dragged only if the switch was accepted and the settings enable it.
            splitLineActive = accepted && Dlss45Support.splitLineByMouse(dlss45Settings);
        }
        if (!neuralModePushed && neuralRendering == NeuralRendering.RTX_VIDEO) {
            neuralModePushed = true;
            // Settings go in before the mode switch.
            RtxVideoSupport.applySettings(renderer, rtxVideoSettings);
            boolean accepted = renderer.setNeuralMode(3);
            Logger.info("[D3D12RendererBackend]: RTX Video {}", accepted
                    ? "requested" : "refused: " + D3D12Renderer.neuralStatusName(renderer.getNeuralStatus()));
            splitLineActive = accepted && RtxVideoSupport.splitLineByMouse(rtxVideoSettings);
        }
        // Any other mode that is not OFF falls to DLSS 5. The attempt waits until Dlss5Support is
        // ready, so this check repeats on each frame until then.
        if (!neuralModePushed) {
            if (!Dlss5Support.ready()) {
                return;
            }
            neuralModePushed = true;
            // Developer settings go in before the mode switch.
            Dlss5Support.applyDeveloperSettings(renderer, neuralDeveloperSettings);
            boolean accepted = renderer.setNeuralMode(1);
            Logger.info("[D3D12RendererBackend]: DLSS 5 experimental {}", accepted
                    ? "requested" : "refused: " + D3D12Renderer.neuralStatusName(renderer.getNeuralStatus()));
            splitLineActive = accepted && Dlss5Support.splitLineByMouse(neuralDeveloperSettings);
        }
        // Push the split position only when it changed.
        float splitX = this.splitX;
        // NaN means the line has never been dragged, so the native side keeps its default
        // position.
        if (!Float.isNaN(splitX) && splitX != splitXApplied) {
            splitXApplied = splitX;
            // Option 2 carries the split position as a fraction of the video area.
            renderer.setTemporalOption(2, splitX);
        }
        // Frame identity rides in the pts (see FrameIdentity); the flags mark a
        // valid sequence, recovery, keyframes, damaged frames and the stream's
        // first frame.
        long pts = avFrame.pts();
        // Without a sequence, 0 is sent and the 0x10 flag stays clear, so the native side can tell
        // that it has no sequence.
        long sequence = 0;
        int flags = 0;
        if (FrameIdentity.hasSequence(pts)) {
            sequence = FrameIdentity.sequence(pts);
            flags |= 0x10; // sequence valid
            if (FrameIdentity.afterRecovery(pts)) {
                flags |= 4; // after recovery
            }
        }
        if ((avFrame.flags() & 2) != 0) { // AV_FRAME_FLAG_KEY
            flags |= 1; // keyframe
        }
        if (avFrame.decode_error_flags() != 0 || (avFrame.flags() & 1) != 0) { // AV_FRAME_FLAG_CORRUPT
            flags |= 2; // damaged
        }
        // Only the first frame after construction gets flag 8; this flag is never set again for
        // this instance.
        if (!neuralStreamStarted) {
            neuralStreamStarted = true;
            flags |= 8; // new stream
        }
        renderer.setFrameInfo(sequence, flags);
        logNeuralState(renderer);
    }

    /**
     * Write the neural mode and live state to the log, at most once per
     * interval. Once enough stats are in, DLSS 5 logs frame counts and
     * timings, plus the debug detail ({@link #logNeuralDebug}) when the full
     * set is available.
     */
    private void logNeuralState(D3D12Renderer renderer) {
        long now = System.nanoTime();
        // A zero timestamp means nothing has been logged yet, so the first call always logs.
        if (neuralLoggedAtNanos != 0L && now - neuralLoggedAtNanos < NEURAL_LOG_INTERVAL_NANOS) {
            return;
        }
        neuralLoggedAtNanos = now;
        double[] s = neuralStats;
        // The return value is how many stats were filled in; the mode loggers use it to decide how
        // much detail they can print.
        int count = renderer.getTemporalStats(s);
        if (neuralRendering == NeuralRendering.DLSS4_5) {
            logDlss45State(renderer, s, count);
            return;
        }
        if (neuralRendering == NeuralRendering.RTX_VIDEO) {
            logRtxVideoState(renderer, s, count);
            return;
        }
        // The summary reads indices up to 27, so it needs at least 28 values.
        if (count <= 27) {
            Logger.info("[D3D12RendererBackend]: DLSS 5 {}",
                    D3D12Renderer.neuralStatusName(renderer.getNeuralStatus()));
            return;
        }
        Logger.info("[D3D12RendererBackend]: DLSS 5 {}: {} evaluated, {} bypassed, {} stale, {} resets, neural {} / {} ms (p50 / p95), evaluate {} ms, motion {} ({} ms), budget {} ms",
                D3D12Renderer.neuralStatusName((int) s[1]),
                (long) s[2],
                (long) s[3],
                (long) s[5],
                (long) s[6],
                String.format("%.2f", s[12]),
                String.format("%.2f", s[13]),
                String.format("%.2f", s[15]),
                s[27] > 0.0 ? "NVOFA" : "none",
                String.format("%.2f", s[17]),
                String.format("%.2f", s[21]));
        // The debug detail reads indices up to 54 and is printed only with the full set of 60.
        if (count >= 60) {
            logNeuralDebug(s);
        }
    }

    /**
     * Returns a native pointer to the renderer's {@code ID3D12Device} just
     * AddRef'ed.
     *
     * @return native {@code ID3D12Device*} with a +1 refcount, or {@code 0} if
     *         the native call failed
     */
    public long getD3D12DevicePtrAddRef() {
        // Any Throwable, including native link errors, becomes a 0 result, so callers must check
        // for 0 before using the pointer.
        try {
            return d3d12NativeRenderer.getD3D12DevicePtrAddRef();
        } catch (Throwable t) {
            Logger.error(t, "[D3D12RendererBackend]: Failed to get D3D12 device ptr");
            return 0L;
        }
    }

    /**
     * Index of the DXGI adapter the renderer's device uses, or {@code -1} when
     * the call failed.
     */
    public int getDxgiAdapterIndex() {
        // -1 signals failure; valid adapter indices are zero or greater.
        try {
            return d3d12NativeRenderer.getDxgiAdapterIndex();
        } catch (Throwable t) {
            Logger.error(t, "[D3D12RendererBackend]: Failed to get DXGI adapter index");
            return -1;
        }
    }

    /**
     * Whether the renderer's device can decode the given stream; {@code false}
     * when the native call throws.
     */
    public boolean queryVideoDecodeSupport(int codecAvIndex, int bitDepth, int width, int height) {
        // A failure is reported as unsupported and nothing is logged.
        try {
            return d3d12NativeRenderer.queryVideoDecodeSupport(codecAvIndex, bitDepth, width, height);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Choose the neural rendering mode; {@code null} means off. The renderer
     * switches to it lazily in the frame path.
     */
    public void setNeuralRendering(NeuralRendering neuralRendering) {
        // Changing the mode after the first neural frame has no effect on the renderer, because
        // the switch is attempted only once.
        this.neuralRendering = neuralRendering == null ? NeuralRendering.OFF : neuralRendering;
    }

    /**
     * Hand over the DLSS 5 developer settings; they are copied, and
     * {@code null} clears them.
     */
    public void setNeuralDeveloperSettings(java.util.Map<Dlss5DeveloperSetting, Float> neuralDeveloperSettings) {
        // The copy is immutable. Map.copyOf throws on null keys or values, and later changes to
        // the caller's map are not seen.
        this.neuralDeveloperSettings = neuralDeveloperSettings == null
                ? Map.of() : Map.copyOf(neuralDeveloperSettings);
    }

    /**
     * Hand over the DLSS 4.5 settings; they are copied, and {@code null}
     * clears them.
     */
    public void setDlss45Settings(java.util.Map<Dlss45Setting, Float> dlss45Settings) {
        // These settings are applied only at the one-time mode switch; setting them later changes
        // nothing on the renderer.
        this.dlss45Settings = dlss45Settings == null ? Map.of() : Map.copyOf(dlss45Settings);
    }

    /**
     * Hand over the RTX Video settings; they are copied, and {@code null}
     * clears them.
     */
    public void setRtxVideoSettings(java.util.Map<RtxVideoSetting, Float> rtxVideoSettings) {
        // Same as the other setters: the map is copied, is immutable, and null keys or values
        // throw.
        this.rtxVideoSettings = rtxVideoSettings == null ? Map.of() : Map.copyOf(rtxVideoSettings);
    }

}
