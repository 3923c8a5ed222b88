/*
 * Renders decoded D3D11 hardware frames on top of AbstractDxRendererBackend. It hands one
 * D3D11NativeRenderer to the superclass and keeps the same object typed concretely for D3D11-only
 * calls. Both frame paths, the direct renderOneFrame and the frame-generation hook
 * decodeRealFrameNative, first run RTX Video preparation. Each then checks the frame format and
 * texture pointer and passes the texture address plus a slice index taken from data[1]. RTX Video
 * settings and the split-line position are written through volatile fields by setRtxVideo and the
 * mouse handlers, and the frame path reads and applies them. The pointer getters turn any failure
 * into 0.
 */
package com.bellarex.psplay.video.desktop.renderer.d3d11;

import com.bellarex.psplay.preference.enumeration.AmbientBackgroundMode;
import com.bellarex.psplay.preference.enumeration.FrameGeneration;
import com.bellarex.psplay.preference.enumeration.FramePacingMode;
import com.bellarex.psplay.preference.enumeration.FsrUpscaling;
import com.bellarex.psplay.preference.enumeration.OperatingMode;
import com.bellarex.psplay.preference.enumeration.RtxVideoSetting;
import com.bellarex.psplay.preference.enumeration.VideoFormat;
import com.bellarex.psplay.video.desktop.renderer.GraphicsApiSupport;
import com.bellarex.psplay.video.desktop.renderer.RendererErrorEventHandler;
import com.bellarex.psplay.video.desktop.renderer.UiEventHandler;
import com.bellarex.psplay.video.desktop.renderer.d3d12.RtxVideoSupport;
import com.bellarex.psplay.video.desktop.renderer.dx.AbstractDxRendererBackend;
import com.bellarex.psplay.video.desktop.renderer.overlay.DesktopUiController;
import com.bellarex.psplay.video.desktop.renderer.overlay.TouchpadArea;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.BytePointer;
import org.tinylog.Logger;

/**
 * D3D11 renderer backend. Renders AV_PIX_FMT_D3D11 frames through a
 * {@link D3D11NativeRenderer}.
 */
public final class D3D11RendererBackend extends AbstractDxRendererBackend {

    /**
     * Ten seconds: RTX Video diagnostics are logged at most once per interval while RTX Video is
     * on.
     */
    private static final long RTX_VIDEO_LOG_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(10);

    private final D3D11NativeRenderer d3d11NativeRenderer;

    // RTX Video: settings are pushed once on the first frame; the split X is
    // driven by the window mouse position.
    private volatile boolean rtxVideo;
    /**
     * Starts as an empty map so the first push never receives null. setRtxVideo replaces it with
     * an immutable copy.
     */
    private volatile Map<RtxVideoSetting, Float> rtxVideoSettings = Map.of();
    /**
     * A plain boolean that is flipped only inside prepareRtxVideoFrame. After the first push,
     * later setRtxVideo settings are not pushed again, although turning rtxVideo off still stops
     * all further work.
     */
    private boolean rtxVideoPushed;
    /**
     * Zero means nothing has been logged yet, which forces a log on the first RTX frame.
     */
    private long rtxVideoLoggedAtNanos;
    /**
     * Set only during the first push. Until then, mouse presses are never taken for the split
     * line.
     */
    private volatile boolean splitLineActive;
    /**
     * True from an accepted press until the next release, so drag events in between move the line
     * instead of reaching the superclass.
     */
    private volatile boolean splitDragging;
    /**
     * NaN means no position has been picked yet, and prepareRtxVideoFrame forwards nothing while
     * it stays NaN.
     */
    private volatile float splitX = Float.NaN;   // mouse position as a video fraction
    /**
     * The last value sent to the native renderer. Starting at NaN guarantees that the first real
     * position is sent, because NaN compares unequal to every float.
     */
    private float splitXApplied = Float.NaN;

    /**
     * The public entry point creates a fresh native renderer and delegates to the package-private
     * constructor.
     */
    public D3D11RendererBackend(VideoFormat videoFormat,
                                AmbientBackgroundMode ambientBackgroundMode,
                                OperatingMode operatingMode,
                                UiEventHandler uiEventHandler,
                                RendererErrorEventHandler rendererErrorEventHandler,
                                boolean useHdr, float hdrPeak, int streamWidth, int streamHeight,
                                FramePacingMode framePacingMode, boolean vsync, int streamFps,
                                boolean hideOnscreenTouchpad, boolean hideOnscreenControls, boolean allowOnscreenTouchpad, TouchpadArea touchpadArea, boolean enableMicButton, boolean enableFullscreenButton, boolean enableAspectButton, boolean enableVolumeButtons, boolean enablePerfOverlay, boolean mouseModeType, FsrUpscaling fsrUpscaling, float fsrSharpening, FrameGeneration frameGeneration) {
        // The native renderer is created here, before super runs, so the superclass and this class
        // share the one instance.
        this(new D3D11NativeRenderer(), videoFormat, ambientBackgroundMode, operatingMode, uiEventHandler, rendererErrorEventHandler, useHdr, hdrPeak, streamWidth, streamHeight, framePacingMode, vsync, streamFps, hideOnscreenTouchpad, hideOnscreenControls, allowOnscreenTouchpad, touchpadArea, enableMicButton, enableFullscreenButton, enableAspectButton, enableVolumeButtons, enablePerfOverlay, mouseModeType, fsrUpscaling, fsrSharpening, frameGeneration);
    }

    /**
     * Lets code in the package supply the native renderer instance.
     */
    D3D11RendererBackend(D3D11NativeRenderer nativeRenderer,
                         VideoFormat videoFormat,
                         AmbientBackgroundMode ambientBackgroundMode,
                         OperatingMode operatingMode,
                         UiEventHandler uiEventHandler,
                         RendererErrorEventHandler rendererErrorEventHandler,
                         boolean useHdr, float hdrPeak, int streamWidth, int streamHeight,
                         FramePacingMode framePacingMode, boolean vsync, int streamFps,
                         boolean hideOnscreenTouchpad, boolean hideOnscreenControls, boolean allowOnscreenTouchpad, TouchpadArea touchpadArea, boolean enableMicButton, boolean enableFullscreenButton, boolean enableAspectButton, boolean enableVolumeButtons, boolean enablePerfOverlay, boolean mouseModeType, FsrUpscaling fsrUpscaling, float fsrSharpening, FrameGeneration frameGeneration) {
        // The three strings identify this backend to the shared DX code. The renderer passed to
        // super is the same object stored in d3d11NativeRenderer next.
        super(nativeRenderer, "D3D11RendererBackend", "D3D11Rendering", "D3D11", videoFormat, ambientBackgroundMode, operatingMode, uiEventHandler, rendererErrorEventHandler, useHdr, hdrPeak, streamWidth, streamHeight, framePacingMode, vsync, streamFps, hideOnscreenTouchpad, hideOnscreenControls, allowOnscreenTouchpad, touchpadArea, enableMicButton, enableFullscreenButton, enableAspectButton, enableVolumeButtons, enablePerfOverlay, mouseModeType, fsrUpscaling, fsrSharpening, frameGeneration);
        this.d3d11NativeRenderer = nativeRenderer;
    }

    /**
     * Gates this backend on the platform's D3D11 availability check.
     */
    @Override
    protected boolean isApiSupported() {
        return GraphicsApiSupport.D3D11.isAvailable();
    }

    /** RTX Video toggle and settings, pushed to the native renderer on the
     *  first frame. */
    public void setRtxVideo(boolean enabled, Map<RtxVideoSetting, Float> sdrToHdrSettings) {
        // Volatile, so the render path sees the new flag on its next frame.
        this.rtxVideo = enabled;
        // A null map becomes empty. Map.copyOf detaches the stored map from later changes by the
        // caller, and it throws on null keys or values.
        this.rtxVideoSettings = sdrToHdrSettings == null ? Map.of() : Map.copyOf(sdrToHdrSettings);
    }

    /**
     * Intercepts left clicks for the RTX Video split divider and otherwise defers to the shared UI
     * handling.
     */
    @Override
    public void onWindowMouseLeft(double x, double y, int winW, int winH,
            float scaleX, float scaleY, int action) {
        // Split divider: a press (1) picks the line up; the release (0) drops it.
        if (action == 0 && splitDragging) { splitDragging = false; return; }
        // A press is taken for the divider only when the split line is active, no modal overlay is
        // shown and the pointer is not on the button strip, so overlay buttons keep working.
        if (action == 1 && splitLineActive
                && !isOverlayModalShown()
                && !DesktopUiController.isOnButtonStrip(y, winH, scaleY)) {
            // From here until release, drag events are consumed by the divider.
            splitDragging = true;
            // Stored right away, so a single click without a drag still moves the line.
            splitX = videoFractionAtX(x, winW, winH);
            return;
        }
        // All remaining cases reach the superclass, including a release when no drag is in
        // progress.
        super.onWindowMouseLeft(x, y, winW, winH, scaleX, scaleY, action);
    }

    @Override
    public void onWindowMouseDrag(double x, double y, int winW, int winH,
            float scaleX, float scaleY) {
        // While dragging, each move only updates splitX. The native call happens on the next
        // frame.
        if (splitDragging) { splitX = videoFractionAtX(x, winW, winH); return; }
        super.onWindowMouseDrag(x, y, winW, winH, scaleX, scaleY);
    }

    /** First-frame RTX Video push + per-frame split X + periodic diagnostics. */
    private void prepareRtxVideoFrame() {
        // With RTX Video off, there are no pushes, no split updates and no diagnostics.
        if (!rtxVideo) {
            return;
        }
        // Runs on the first frame only, on the render path, rather than inside setRtxVideo.
        if (!rtxVideoPushed) {
            rtxVideoPushed = true;
            // The raw renderer is used because applying settings needs calls outside the
            // DxNativeRenderer surface.
            RtxVideoSupport.applySettings(d3d11NativeRenderer.raw(), rtxVideoSettings);
            // The settings decide whether mouse presses drive the split line.
            splitLineActive = RtxVideoSupport.splitLineByMouse(rtxVideoSettings);
            Logger.info("[D3D11RendererBackend]: RTX Video requested");
        }
        // Only forward the split position when it changed.
        float sx = splitX;
        // Example: splitX 0.4 with splitXApplied NaN sends 0.4. The next frame, still at 0.4,
        // sends nothing. A drag to 0.55 sends 0.55.
        if (!Float.isNaN(sx) && sx != splitXApplied) {
            splitXApplied = sx;
            d3d11NativeRenderer.setRtxVideoSplitX(sx);
        }
        long now = System.nanoTime();
        // Example: after a log at time t, the next log happens on the first frame at or after t
        // plus 10 seconds.
        if (rtxVideoLoggedAtNanos == 0L || now - rtxVideoLoggedAtNanos >= RTX_VIDEO_LOG_INTERVAL_NANOS) {
            rtxVideoLoggedAtNanos = now;
            RtxVideoSupport.logState("D3D11RendererBackend", d3d11NativeRenderer.getRtxVideoStats());
        }
    }

    @Override
    protected void renderOneFrame(AVFrame avFrame) {
        // Runs before the format check, so even rejected frames trigger the first push and the
        // periodic log.
        prepareRtxVideoFrame();
        // Only AV_PIX_FMT_D3D11 frames carry a texture pointer that the native renderer can use.
        int fmt = avFrame.format();
        // 171: AV_PIX_FMT_D3D11
        if (fmt != 171) {
            Logger.warn("[D3D11RendererBackend]: Unsupported AVFrame format {} (expected AV_PIX_FMT_D3D11)", fmt);
            // The frame is dropped after a warning. Nothing is rendered for it.
            return;
        }
        BytePointer data0 = avFrame.data(0);
        // A zero address is rejected the same way as a missing pointer, so the native renderer
        // never receives a null texture.
        if (data0 == null || data0.address() == 0L) {
            Logger.warn("[D3D11RendererBackend]: AV_PIX_FMT_D3D11 frame has null data(0)");
            return;
        }
        // data[0] holds the texture pointer.
        long texPtr = data0.address();
        // The slice index selects the texture inside a texture array, which the decoder may use.
        int slice = extractSliceIndex(avFrame);
        // Draws straight from the decoder's texture with no copy on the Java side.
        d3d11NativeRenderer.renderD3D11Texture(texPtr, slice);
    }

    /** D3D11 real-frame decode — the {@link AbstractDxRendererBackend} hook. */
    @Override
    protected int decodeRealFrameNative(AVFrame avFrame) {
        // Same RTX preparation as the direct path, so settings apply whichever path is active.
        prepareRtxVideoFrame();
        int fmt = avFrame.format();
        // 171: AV_PIX_FMT_D3D11
        if (fmt != 171) {
            Logger.warn("[D3D11RendererBackend]: Unsupported AVFrame format {} (expected AV_PIX_FMT_D3D11)", fmt);
            // Rejected frames report 0 to the caller without reaching the native decode.
            return 0;
        }
        BytePointer data0 = avFrame.data(0);
        if (data0 == null || data0.address() == 0L) {
            Logger.warn("[D3D11RendererBackend]: AV_PIX_FMT_D3D11 frame has null data(0)");
            return 0;
        }
        // The native result is returned unchanged to the frame-generation logic in the superclass.
        return d3d11NativeRenderer.decodeRealFrame(data0.address(), extractSliceIndex(avFrame));
    }

    // Pointer to the renderer's context lock, or 0 on failure.
    public long getContextLockPtr() {
        // Catches Throwable, including linkage errors, so callers must treat 0 as no pointer.
        try {
            return d3d11NativeRenderer.getContextLockPtr();
        } catch (Throwable t) {
            Logger.error(t, "[D3D11RendererBackend]: Failed to get context lock ptr");
            return 0L;
        }
    }

    // AddRef'd ID3D11Device ptr, or 0 on failure.
    public long getD3D11DevicePtrAddRef() {
        // Under COM rules, the AddRef'd pointer carries a reference that the caller must release.
        // A 0 return carries none.
        try { return d3d11NativeRenderer.getD3D11DevicePtrAddRef(); }
        catch (Throwable t) {
            Logger.error(t, "[D3D11RendererBackend]: Failed to get D3D11 device ptr");
            return 0L;
        }
    }

    // AddRef'd ID3D11DeviceContext* (immediate), or 0 on failure.
    public long getD3D11ContextPtrAddRef() {
        // Same contract as the device getter: a referenced pointer on success and 0 after any
        // Throwable.
        try {
            return d3d11NativeRenderer.getD3D11ImmediateContextPtrAddRef();
        } catch (Throwable t) {
            Logger.error(t, "[D3D11RendererBackend]: Failed to get D3D11 context");
            return 0L;
        }
    }

    /**
     * The D3D11 texture-array slice index rides in {@code frame->data[1]}
     * as a raw integer, not a pointer.
     */
    private static int extractSliceIndex(AVFrame avFrame) {
        // Frames with no data[1] default to slice 0.
        BytePointer data1 = avFrame.data(1);
        if (data1 == null) {
            return 0;
        }
        // The address is read as a plain number and narrowed to int. For example, address 3 gives
        // slice 3.
        return (int) data1.address();
    }
}
