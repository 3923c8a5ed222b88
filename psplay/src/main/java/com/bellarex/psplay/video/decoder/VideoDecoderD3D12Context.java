/*
 * Holds the FFmpeg state for a D3D12-targeted decoder: an owned D3D12VA device context, an owned
 * hardware frames context and a cached swscale context. ensureD3D12Device creates and keeps the
 * device context. The callback from createFormatAvCodecContextCallback lets FFmpeg pick one of
 * three kinds of format: native D3D12 frames (building the frames pool on demand), another
 * hardware format that can be downloaded, or a software format. decodeFrame then returns the same
 * frame, a downloaded copy, or a swscale conversion to NV12 (SDR) or P010 (HDR), and it frees the
 * input whenever it returns a different frame. dispose releases all three native contexts.
 */
package com.bellarex.psplay.video.decoder;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.util.D3D12VAUtil;
import com.bellarex.psplay.video.desktop.renderer.d3d12.D3D12Context;

import java.util.function.Supplier;

import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avutil.AVBufferRef;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVHWFramesContext;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swscale;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.IntPointer;
import org.tinylog.Logger;

import oshi.PlatformEnum;

public final class VideoDecoderD3D12Context {
    /**
     * Picks P010 (true) or NV12 (false) as the target for the frames pool, downloads and
     * conversions, and turns on the 10-bit software preference in the format callback.
     */
    private final boolean useHdr;

    /**
     * Our own reference to the D3D12 frames context; the codec context holds a separate one. The
     * width and height below are the aligned sizes it was built with and are compared on each
     * configure to detect a size change.
     */
    AVBufferRef d3d12FramesCtxOwned = null;
    int d3d12FramesW = 0;
    int d3d12FramesH = 0;

    /**
     * Set by ensureD3D12Device; once it is non-null with a nonzero address, later calls return
     * early.
     */
    AVBufferRef d3d12DeviceCtxOwned = null;

    // Software conversion to NV12 (SDR) or P010 (HDR)
    SwsContext swsCtx = null;
    /**
     * Parameters swsCtx was built with; any mismatch in convertToNV12OrP010 frees and rebuilds it.
     */
    int swsSrcFmt = -1;
    int swsDstFmt = -1;
    int swsW = 0;
    int swsH = 0;

    VideoDecoderD3D12Context(boolean useHdr) {
        this.useHdr = useHdr;
    }

    /**
     * Releases every native context this object owns and nulls the fields, so a second call does
     * nothing and the next configure or conversion starts fresh.
     */
    void dispose() {
        if (d3d12FramesCtxOwned != null) {
            avutil.av_buffer_unref(d3d12FramesCtxOwned);
            d3d12FramesCtxOwned = null;
        }
        d3d12FramesW = d3d12FramesH = 0;

        if (d3d12DeviceCtxOwned != null) {
            avutil.av_buffer_unref(d3d12DeviceCtxOwned);
            d3d12DeviceCtxOwned = null;
        }

        if (swsCtx != null) {
            swscale.sws_freeContext(swsCtx);
            swsCtx = null;
        }
    }

    /**
     * Builds the get_format callback. FFmpeg passes a -1-terminated list of offered pixel formats
     * and the callback returns one of them, or -1. Preference is hardware formats in list order,
     * then 10-bit software formats when useHdr is set, then YUV420P or NV12.
     */
    AVCodecContext.Get_format_AVCodecContext_IntPointer createFormatAvCodecContextCallback(AVHWContextInfo hardwareContext) {
        return new AVCodecContext.Get_format_AVCodecContext_IntPointer() {
            @Override
            public int call(AVCodecContext codecContext, IntPointer avPixelFormat) {
                // Hardware decode path if we have a hw device ctx
                for (int i = 0; ; i++) {
                    int fmt = avPixelFormat.get(i);
                    // -1: AV_PIX_FMT_NONE
                    if (fmt == -1) break;

                    // Without both a codec hw device context and hardwareContext, the loop ends at
                    // once and selection falls through to the software formats.
                    boolean needsHwDeviceCtx = codecContext.hw_device_ctx() != null && hardwareContext != null;
                    int hwDeviceType = needsHwDeviceCtx ? hardwareContext.getDeviceType() : 0;
                    if (hwDeviceType == 0) break;

                    // 227: AV_PIX_FMT_D3D12, device type 12: D3D12VA
                    if (fmt == 227 && hwDeviceType == 12) {
                        // If the frames pool cannot be set up, the remaining offered formats are
                        // still tried rather than failing outright.
                        if (configureD3D12Frames(codecContext, hardwareContext)) {
                            Logger.info("[FFmpeg]: selecting AV_PIX_FMT_D3D12");
                            return 227;
                        }
                        continue;
                    }

                    // Fallbacks we can download into NV12/P010
                    if (hwDeviceType == 7 && fmt == 171) {
                        Logger.info("[FFmpeg]: selecting AV_PIX_FMT_D3D11 for D3D12 copy path");
                        return 171;
                    }
                    if (hwDeviceType == 4 && fmt == 51) {
                        Logger.info("[FFmpeg]: selecting AV_PIX_FMT_DXVA2_VLD for D3D12 copy path");
                        return 51;
                    }
                    if (hwDeviceType == 2 && fmt == 117) {
                        Logger.info("[FFmpeg]: selecting AV_PIX_FMT_CUDA for D3D12 copy path");
                        return 117;
                    }
                    if (hwDeviceType == 11 && fmt == 190) {
                        Logger.info("[FFmpeg]: selecting AV_PIX_FMT_VULKAN for D3D12 copy path");
                        return 190;
                    }
                }

                // Software path for HDR: take the first offered P010LE (158) or YUV420P10LE (62)
                if (useHdr) {
                    // List order decides the pick: if 62 comes before 158, 62 wins and decodeFrame
                    // later converts it to P010 with swscale.
                    for (int i = 0; ; i++) {
                        int f = avPixelFormat.get(i);
                        if (f == -1) break;
                        if (f == 158) {
                            Logger.info("[FFmpeg]: HDR SW selecting AV_PIX_FMT_P010LE");
                            return 158;
                        }
                        if (f == 62) {
                            Logger.info("[FFmpeg]: HDR SW selecting AV_PIX_FMT_YUV420P10LE");
                            return 62;
                        }
                    }
                }

                // Fallback to the first offered YUV420P (0) or NV12 (23)
                for (int i = 0; ; i++) {
                    int fmt = avPixelFormat.get(i);
                    if (fmt == 0 || fmt == 23) {
                        Logger.info("[FFmpeg]: D3D12 software selecting {}", fmt);
                        return fmt;
                    }
                    if (fmt == -1) return -1;
                }
            }
        };
    }

    /**
     * Turns a decoded frame into what the renderer consumes, and the caller owns the result. When
     * the result is not avFrame, avFrame has already been freed; null means a download or
     * conversion failed.
     */
    AVFrame decodeFrame(AVFrame avFrame, AVCodecContext decoderCtx) {
        int fmt = avFrame.format();
        if (fmt == 227) {
            // pass-through for native D3D12 frames
            return avFrame;
        }
        // NV12 and P010 pass through even when they do not match useHdr; only other formats are
        // converted.
        if (fmt == 23 || fmt == 158) {
            // NV12/P010 frames are passed through unchanged
            return avFrame;
        }
        if (fmt == 171 || fmt == 51 || fmt == 117 || fmt == 190) {
            AVFrame sw = downloadHw(avFrame, decoderCtx);
            avutil.av_frame_free(avFrame);
            return sw;
        }
        // Other software pixel format - convert to NV12 or P010 as needed
        int w = (decoderCtx.width() > 0) ? decoderCtx.width() : avFrame.width();
        int h = (decoderCtx.height() > 0) ? decoderCtx.height() : avFrame.height();
        AVFrame converted = convertToNV12OrP010(avFrame, w, h);
        // Keeps the frame from being freed when the conversion hands back src itself.
        if (converted != avFrame) {
            avutil.av_frame_free(avFrame);
        }
        return converted;
    }

    /**
     * Creates the D3D12VA device context from the renderer's D3D12 device, at most once. It
     * returns early off Windows, with a null supplier, when a context already exists, when D3D12VA
     * is unavailable, or when the supplier yields no device. A failure is only logged and leaves
     * the field null, so a later call retries.
     */
    void ensureD3D12Device(Supplier<D3D12Context> supplier) {
        if (!PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM) || supplier == null) return;
        if (d3d12DeviceCtxOwned != null && d3d12DeviceCtxOwned.address() != 0) return;
        if (!D3D12VAUtil.isAvailable()) return;
        D3D12Context ctx = supplier.get();
        if (ctx == null || ctx.getDevicePtrAddRef() == 0) return;
        d3d12DeviceCtxOwned = D3D12VAUtil.createD3D12VADeviceContext(ctx.getDevicePtrAddRef());
        if (d3d12DeviceCtxOwned == null) {
            Logger.error("Failed to create D3D12VA hwdevice ctx");
        } else {
            Logger.info("Created D3D12VA hwdevice ctx for decoder");
        }
    }

    private boolean configureD3D12Frames(AVCodecContext codecContext, AVHWContextInfo avHardwareContext) {
        // The pool is sized from the coded dimensions, falling back to the display size when the
        // codec has not set them.
        int codedW = codecContext.coded_width();
        int codedH = codecContext.coded_height();
        if (codedW <= 0) codedW = codecContext.width();
        if (codedH <= 0) codedH = codecContext.height();

        // Codec id 173 (HEVC) aligns to 128, all others to 16
        int align = (codecContext.codec_id() == 173) ? 128 : 16;
        int alignedW = ffAlign(codedW, align);
        int alignedH = ffAlign(codedH, align);

        int desiredSw = useHdr ? 158 : 23;

        boolean hasExistingFrames = codecContext.hw_frames_ctx() != null && codecContext.hw_frames_ctx().address() != 0;
        // The existing pool is reused only if the codec still has a frames context and ours was
        // built for the same aligned size. For example, a change from 1080 to 720 lines forces a
        // rebuild.
        boolean needNew = !hasExistingFrames
                || d3d12FramesCtxOwned == null
                || alignedW != d3d12FramesW
                || alignedH != d3d12FramesH;
        if (!needNew) return true;

        // Our old reference is dropped first, so a failed rebuild leaves d3d12FramesCtxOwned null
        // and the next call tries again.
        if (d3d12FramesCtxOwned != null) {
            avutil.av_buffer_unref(d3d12FramesCtxOwned);
            d3d12FramesCtxOwned = null;
        }

        AVBufferRef framesRef = new AVBufferRef();
        // FFmpeg fills framesRef with default parameters for D3D12 output on the given device. The
        // fields below override the software format, size and pool size before init.
        int rc = avcodec.avcodec_get_hw_frames_parameters(
                codecContext,
                avHardwareContext.getHwContext(),
                227,
                framesRef);

        if (rc < 0 || framesRef.address() == 0) {
            Logger.error("[FFmpeg]: avcodec_get_hw_frames_parameters failed ({})", rc);
            return false;
        }

        // Refine parameters a bit
        AVHWFramesContext fctx = new AVHWFramesContext(framesRef.data());
        fctx.sw_format(desiredSw);
        fctx.width(alignedW);
        fctx.height(alignedH);
        fctx.initial_pool_size(20);

        // On init failure the new reference is released, and false makes the callback move on to
        // the next offered format.
        if (avutil.av_hwframe_ctx_init(framesRef) < 0) {
            Logger.error("[FFmpeg]: av_hwframe_ctx_init(D3D12) failed");
            avutil.av_buffer_unref(framesRef);
            return false;
        }

        // The codec gets its own new reference while framesRef stays ours, so dispose and a
        // rebuild can unref ours independently.
        codecContext.hw_frames_ctx(avutil.av_buffer_ref(framesRef));
        d3d12FramesCtxOwned = framesRef;
        d3d12FramesW = alignedW;
        d3d12FramesH = alignedH;
        Logger.info("[FFmpeg]: D3D12 hw_frames_ctx set {}x{} (coded {}x{})", alignedW, alignedH, codedW, codedH);
        return true;
    }

    /**
     * Copies a hardware frame into a new NV12 or P010 frame of the coded size and copies its
     * properties, such as timestamps. Returns null if allocation or transfer fails, freeing the
     * partial frame.
     */
    private AVFrame downloadHw(AVFrame hwFrame, AVCodecContext codecContext) {
        int codedW = codecContext.coded_width();
        int codedH = codecContext.coded_height();
        if (codedW <= 0) codedW = codecContext.width();
        if (codedH <= 0) codedH = codecContext.height();
        final AVFrame swFrame = avutil.av_frame_alloc();
        if (swFrame == null) return null;
        swFrame.format(useHdr ? 158 : 23);
        swFrame.width(codedW);
        swFrame.height(codedH);
        // Buffers are allocated with 32-byte alignment before av_hwframe_transfer_data writes into
        // them.
        if (avutil.av_frame_get_buffer(swFrame, 32) < 0 ||
            avutil.av_hwframe_transfer_data(swFrame, hwFrame, 0) < 0) {
            avutil.av_frame_free(swFrame);
            return null;
        }
        avutil.av_frame_copy_props(swFrame, hwFrame);
        return swFrame;
    }

    /**
     * Converts a software frame to NV12 or P010 at the same width and height using the cached
     * SwsContext. Returns src unchanged if it already has the target format, and null if the
     * context, buffer or scale step fails.
     */
    private AVFrame convertToNV12OrP010(AVFrame src, int width, int height) {
        int desiredDst = useHdr ? 158 : 23;
        if (src.format() == desiredDst) return src;

        boolean needNewCtx = swsCtx == null
                || swsW != width
                || swsH != height
                || swsSrcFmt != src.format()
                || swsDstFmt != desiredDst;

        if (needNewCtx) {
            if (swsCtx != null) {
                swscale.sws_freeContext(swsCtx);
                swsCtx = null;
            }
            // Source and destination sizes are equal, so this context only changes the pixel
            // format.
            swsCtx = swscale.sws_getContext(width, height, src.format(), width, height, desiredDst, swscale.SWS_BILINEAR, null, null, new double[0]);
            if (swsCtx == null) return null;
            swsW = width;
            swsH = height;
            swsSrcFmt = src.format();
            swsDstFmt = desiredDst;
        }

        AVFrame dst = avutil.av_frame_alloc();
        dst.format(desiredDst);
        dst.width(width);
        dst.height(height);
        if (avutil.av_frame_get_buffer(dst, 32) < 0 || avutil.av_frame_make_writable(dst) < 0) {
            avutil.av_frame_free(dst);
            return null;
        }

        int scaled = swscale.sws_scale(
                swsCtx,
                src.data(),
                src.linesize(),
                0,
                height,
                dst.data(),
                dst.linesize());
        // sws_scale returns the number of output rows written; anything short of the full height
        // counts as failure and the partial frame is freed.
        if (scaled != height) {
            avutil.av_frame_free(dst);
            return null;
        }
        avutil.av_frame_copy_props(dst, src);
        return dst;
    }

    /**
     * Rounds x up to the next multiple of a, which must be a power of two for the mask to work.
     * For example, ffAlign(1080, 16) = 1095 & ~15 = 1088.
     */
    private static int ffAlign(int x, int a) {
        return (x + a - 1) & ~(a - 1);
    }
}
