/*
 * Holds the native state that lets an FFmpeg video decoder hand back frames as D3D11 textures,
 * choosing 10-bit P010 or 8-bit NV12 surfaces by the HDR flag. The get_format callback picks the
 * decoder's output pixel format: D3D11 with a frames context it builds and sizes itself, or DXVA2,
 * Vulkan or CUDA when the codec has a matching device, and otherwise a software format.
 * decodeFrame then turns each decoded frame into a D3D11 frame. Software frames are converted to
 * NV12/P010 with a cached scaler and uploaded; Vulkan, DXVA2 and CUDA frames are first downloaded
 * to system memory and then uploaded. Uploads only work after ensureD3D11UploadDevice has built
 * the owned device context, and the one owned frames context is shared by the callback and the
 * upload path and rebuilt whenever the aligned size changes.
 */
package com.bellarex.psplay.video.decoder;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.util.D3D11VAUtil;
import com.bellarex.psplay.video.desktop.renderer.d3d11.D3D11Context;

import java.util.function.Supplier;

import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avutil.AVBufferRef;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.IntPointer;
import org.tinylog.Logger;

import oshi.PlatformEnum;

import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.bytedeco.ffmpeg.global.swscale.*;

public final class VideoDecoderD3D11Context {
    /**
     * Fixed per instance; every path uses it to choose P010 (true) or NV12 (false) as the surface
     * and conversion format.
     */
    private final boolean useHdr;
    /**
     * The one reference this class holds on the current D3D11 frames context; the codec gets its
     * own extra reference, so unreffing this one does not pull the pool out from under the
     * decoder.
     */
    AVBufferRef d3d11FramesCtxOwned = null;
    /**
     * Aligned size the owned frames context was built for; a mismatch with a new aligned size
     * triggers a rebuild.
     */
    int d3d11FramesW = 0, d3d11FramesH = 0;
    /**
     * Device context built from the renderer's native D3D11 pointers; null until
     * ensureD3D11UploadDevice succeeds, and upload paths return null while it is null.
     */
    AVBufferRef d3d11DeviceCtxOwned = null;
    SwsContext swsCtx = null;
    /**
     * Cache key for swsCtx: the context is reused only while size, source format and target format
     * all match.
     */
    int swsSrcFmt = -1, swsDstFmt = -1, swsW = 0, swsH = 0;

    VideoDecoderD3D11Context(boolean useHdr) {
        this.useHdr = useHdr;
    }

    /**
     * Safe to call more than once; every owned reference is nulled after release, so later ensure
     * calls rebuild from scratch.
     */
    void dispose() {
        // Release all owned native resources
        if (d3d11FramesCtxOwned != null) {
            av_buffer_unref(d3d11FramesCtxOwned);
            d3d11FramesCtxOwned = null;
        }
        d3d11FramesW = d3d11FramesH = 0;
        if (d3d11DeviceCtxOwned != null) {
            av_buffer_unref(d3d11DeviceCtxOwned);
            d3d11DeviceCtxOwned = null;
        }
        if (swsCtx != null) {
            sws_freeContext(swsCtx);
            swsCtx = null;
        }
    }


	/**
	 * The returned callback reads and writes this instance's frames-context fields, so it must not
	 * outlive dispose.
	 */
	AVCodecContext.Get_format_AVCodecContext_IntPointer createFormatAvCodecContextCallback(AVHWContextInfo hardwareContext) {
		return new AVCodecContext.Get_format_AVCodecContext_IntPointer() {
		  @Override
		  public int call(AVCodecContext context, IntPointer pixelFormats) {
			// The list is terminated by AV_PIX_FMT_NONE; formats are tried in the order the
			// decoder offers them.
			for (int index = 0; ; ) {
                final int fmt = pixelFormats.get(index++);
                if (fmt == AV_PIX_FMT_NONE) break;
                final boolean hasHw = (context.hw_device_ctx() != null) && (hardwareContext != null);
                final int devType = hasHw ? hardwareContext.getDeviceType() : AV_HWDEVICE_TYPE_NONE;

                // With no device on the codec, or no hardware info, the hardware search stops at
                // once and control falls to the software choices below.
                if (devType == AV_HWDEVICE_TYPE_NONE) break;

                if (fmt == AV_PIX_FMT_D3D11 && devType == AV_HWDEVICE_TYPE_D3D11VA) {
                    int cw = context.coded_width();
                    int ch = context.coded_height();
                    if (cw <= 0) cw = context.width();
                    if (ch <= 0) ch = context.height();
                    // Aligning to 16 pads the pool surfaces, e.g. a coded 1920x1080 stream gives a
                    // 1920x1088 frames context.
                    final int targetW = ffAlign(cw, 16);
                    final int targetH = ffAlign(ch, 16);

                    final int swFmt = useHdr ? AV_PIX_FMT_P010 : AV_PIX_FMT_NV12;

                    // Check if we have a valid frames context
                    boolean needRecreate = !(context.hw_frames_ctx() != null && context.hw_frames_ctx().address() != 0) ||
                                         d3d11FramesCtxOwned == null ||
                                         targetW != d3d11FramesW ||
                                         targetH != d3d11FramesH;

                    if (needRecreate) {
                        // Clean up old context if it exists
                        if (d3d11FramesCtxOwned != null) {
                            av_buffer_unref(d3d11FramesCtxOwned);
                            d3d11FramesCtxOwned = null;
                        }

                        final AVBufferRef dev = hardwareContext.getHwContext();
                        final AVBufferRef fctx = D3D11VAUtil.createD3D11VAFramesCtxJava(dev, swFmt, targetW, targetH, /*poolSize*/20, true);

                        if (fctx != null && fctx.address() != 0) {
                            // Set the new frames context on the codec
                            context.hw_frames_ctx(av_buffer_ref(fctx));
                            d3d11FramesCtxOwned = fctx;
                            d3d11FramesW = targetW;
                            d3d11FramesH = targetH;

                            Logger.info("[FFmpeg]: D3D11 hw_frames_ctx set {}x{} (coded {}x{}), SRV bind forced",
                                targetW, targetH, cw, ch);
                        } else {
                            Logger.error("[FFmpeg]: Failed to create D3D11 frames ctx (SRV). Falling back.");
                            // Continue to next pixel format instead of returning NONE
                            // This allows the decoder to try other options
                            continue;
                        }
                    }

                    Logger.info("[FFmpeg]: selecting AV_PIX_FMT_D3D11");
                    return AV_PIX_FMT_D3D11;
                }
                // The DXVA2, Vulkan and CUDA branches each rescan the whole list from its start
                // and return the first matching hardware format; if none is found the outer loop
                // moves on to the next offered format.
                if (devType == AV_HWDEVICE_TYPE_DXVA2) {
                    for (int j = 0; ; ) {
                        final int f = pixelFormats.get(j++);
                        if (f == AV_PIX_FMT_NONE) break;
                        if (f == AV_PIX_FMT_DXVA2_VLD) {
                            Logger.info("[FFmpeg]: selecting AV_PIX_FMT_DXVA2_VLD");
                            return f;
                        }
                    }
                }
                // Vulkan decoder
                if (devType == AV_HWDEVICE_TYPE_VULKAN) {
                    for (int j = 0; ; ) {
                        final int f = pixelFormats.get(j++);
                        if (f == AV_PIX_FMT_NONE) break;
                        if (f == AV_PIX_FMT_VULKAN) {
                            Logger.info("[FFmpeg]: selecting AV_PIX_FMT_VULKAN");
                            return f;
                        }
                    }
                }
                // CUDA/NVDEC decoder
                // Default NVDEC path outputs AV_PIX_FMT_CUDA frames which we later transfer to D3D11VA.
                if (devType == AV_HWDEVICE_TYPE_CUDA) {
                    for (int j = 0; ; ) {
                        final int f = pixelFormats.get(j++);
                        if (f == AV_PIX_FMT_NONE) break;
                        if (f == AV_PIX_FMT_CUDA) {
                            Logger.info("[FFmpeg]: selecting AV_PIX_FMT_CUDA for NVDEC");
                            return f;
                        }
                    }
                }
            }
            // SW path (no hwaccel or hw not selected)
            if (useHdr) {
                for (int j = 0; ; ) {
                    final int f = pixelFormats.get(j++);
                    if (f == AV_PIX_FMT_NONE) break;
                    if (f == AV_PIX_FMT_P010LE) {
                        Logger.info("[FFmpeg]: HDR SW selecting AV_PIX_FMT_P010LE");
                        return f;
                    }
                    if (f == AV_PIX_FMT_YUV420P10LE) {
                        Logger.info("[FFmpeg]: HDR SW selecting AV_PIX_FMT_YUV420P10LE");
                        return f;
                    }
                }
            }

            // Plain YUV420P is preferred over NV12; returning NONE means no offered format was
            // acceptable.
            for (int index = 0; ; ) {
				final int format = pixelFormats.get(index++);
				if (format == AV_PIX_FMT_YUV420P) {
					Logger.info("[FFmpeg]: Not found in first match so use {}", AV_PIX_FMT_YUV420P);
					return format;
				}
				if (format == AV_PIX_FMT_NONE) {
					break;
				}
			}
			for (int index = 0; ; ) {
				final int format = pixelFormats.get(index++);
				if (format == AV_PIX_FMT_NV12) {
					Logger.info("[FFmpeg]: Not found in second match so use {}", AV_PIX_FMT_NV12);
					return format;
				}

				if (format == AV_PIX_FMT_NONE) {
					break;
				}
			}
			Logger.info("[FFmpeg]: pixel format in format callback is using fallback {}", AV_PIX_FMT_NONE);
			return AV_PIX_FMT_NONE;
		  }
        };
    }

    /**
     * Returns the shared owned frames context sized for w x h, rebuilding it on a size change; it
     * is also the context the get_format callback fills, so whichever path ran last decides its
     * size. Returns null without a device context or when creation fails, and the caller must not
     * unref the returned reference.
     */
    AVBufferRef ensureD3D11FramesCtxForTransfer(int w, int h) {
        if (d3d11DeviceCtxOwned == null) {
            return null;
        }

        // Align dimensions to 16-pixel boundary
        final int aw = ffAlign(w, 16), ah = ffAlign(h, 16);
        final int swFmt = useHdr ? AV_PIX_FMT_P010 : AV_PIX_FMT_NV12;

        // Check if we need to recreate the frames context
        boolean needRecreate = (d3d11FramesCtxOwned == null) ||
                               (aw != d3d11FramesW) ||
                               (ah != d3d11FramesH);

        if (!needRecreate) {
            return d3d11FramesCtxOwned;
        }

        // Clean up old frames context if dimensions changed
        if (d3d11FramesCtxOwned != null) {
            av_buffer_unref(d3d11FramesCtxOwned);
            d3d11FramesCtxOwned = null;
        }

        // Create new frames context with current device and aligned dimensions
        final AVBufferRef frames = D3D11VAUtil.createD3D11VAFramesCtxJava(d3d11DeviceCtxOwned, swFmt, aw, ah, /*poolSize*/20, true);
        // On failure the old context has already been released, so the owned field stays null and
        // the next call tries again.
        if (frames == null || frames.address() == 0) {
            Logger.error("Failed to create D3D11 frames ctx for CUDA->D3D11 transfer");
            return null;
        }

        d3d11FramesCtxOwned = frames;
        d3d11FramesW = aw;
        d3d11FramesH = ah;
        Logger.info("Created D3D11 frames ctx for transfers {}x{}", aw, ah);
        return frames;
    }

    /**
     * Must run before any upload path can succeed; it does nothing off Windows, without a
     * supplier, or once a valid device context exists, so repeated calls are cheap.
     */
    void ensureD3D11UploadDevice(final Supplier<D3D11Context> d3d11ContextSupplier) {
        // Only available on Windows
        if (!PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM))
        {
            return;
        }
        if (d3d11ContextSupplier == null) {
            return;
        }
        if (d3d11DeviceCtxOwned != null && d3d11DeviceCtxOwned.address() != 0) {
            return;
        }
        final D3D11Context ctx = d3d11ContextSupplier.get();
        d3d11DeviceCtxOwned = D3D11VAUtil.createD3D11VADeviceContextFromNativePtrs(
            ctx.getContextLockPointer(),
            ctx.getD3d11DevicePtr(),
            ctx.getD3d11ImmCtxPtr(),
            AV_HWDEVICE_TYPE_D3D11VA
        );
        // A zero-address result is stored as null so later calls retry rather than treat it as
        // valid.
        if (d3d11DeviceCtxOwned == null || d3d11DeviceCtxOwned.address() == 0) {
            Logger.error("Failed to create D3D11 hwdevice ctx for SW->D3D11 uploads");
            d3d11DeviceCtxOwned = null;
        } else {
            Logger.info("Created D3D11 hwdevice ctx for SW->D3D11 uploads");
        }
    }

    /**
     * Returns src itself when it already has the target format, otherwise a new frame the caller
     * must free, or null on failure; callers compare the result with src before freeing.
     */
    AVFrame convertToNV12OrP010(AVFrame src, int w, int h) {
        final int dstFmt = useHdr ? AV_PIX_FMT_P010 : AV_PIX_FMT_NV12;

        // If already in target SW format, fast-path
        if (src.format() == dstFmt) {
            return src;
        }

        // (Re)create sws if needed
        boolean needNew = (swsCtx == null) || (swsW != w) || (swsH != h)
                || (swsSrcFmt != src.format()) || (swsDstFmt != dstFmt);
        if (needNew) {
            if (swsCtx != null) { sws_freeContext(swsCtx); swsCtx = null; }
            swsCtx = sws_getContext(
                    w, h, src.format(),
                    w, h, dstFmt,
                    SWS_BILINEAR, null, null, new double[0]);
            if (swsCtx == null) {
                Logger.error("sws_getContext failed {} -> {} ({}x{})", src.format(), dstFmt, w, h);
                return null;
            }
            swsW = w; swsH = h; swsSrcFmt = src.format(); swsDstFmt = dstFmt;
        }

        // Allocate destination frame
        final AVFrame dst = av_frame_alloc();
        dst.format(dstFmt);
        dst.width(w);
        dst.height(h);
        // Line sizes are padded to 32-byte alignment; the frame owns its buffers and is freed on
        // each failure path below.
        int rc = av_frame_get_buffer(dst, /*align*/32);
        if (rc < 0) {
            Logger.error("av_frame_get_buffer(dst) failed: {}", rc);
            av_frame_free(dst);
            return null;
        }
        rc = av_frame_make_writable(dst);
        if (rc < 0) {
            Logger.error("av_frame_make_writable(dst) failed: {}", rc);
            av_frame_free(dst);
            return null;
        }

        // Scale
        final int scaled = sws_scale(swsCtx, src.data(), src.linesize(), 0, h, dst.data(), dst.linesize());
        // sws_scale returns the number of output rows written, so anything short of h means an
        // incomplete conversion and the frame is dropped.
        if (scaled != h) {
            Logger.warn("sws_scale returned {} (expected {})", scaled, h);
            av_frame_free(dst);
            return null;
        }

        // Keep timing/metadata
        av_frame_copy_props(dst, src);
        return dst;
    }

    /**
     * Copies an NV12/P010 system-memory frame into a new D3D11 surface from the shared pool; the
     * input frame is left to the caller, and null means no device, no pool or a failed copy.
     */
    AVFrame uploadSwToD3D11(AVFrame sw, int w, int h) {
        final AVBufferRef frames = ensureD3D11FramesCtxForTransfer(w, h);
        if (frames == null) {
            return null;
        }

        // Allocate a D3D11VA output frame
        final AVFrame d3d11 = av_frame_alloc();
        if (d3d11 == null) {
            return null;
        }
        d3d11.format(AV_PIX_FMT_D3D11);
        d3d11.width(w);
        d3d11.height(h);
        // av_hwframe_get_buffer gives the frame its own pool reference, which av_frame_free
        // releases, independent of d3d11FramesCtxOwned.
        int rc = av_hwframe_get_buffer(frames, d3d11, 0);
        if (rc < 0) {
            Logger.error("av_hwframe_get_buffer(D3D11) failed: {}", rc);
            av_frame_free(d3d11);
            return null;
        }

        // Copy NV12/P010 -> D3D11VA texture
        rc = av_hwframe_transfer_data(d3d11, sw, 0);
        if (rc < 0) {
            Logger.error("av_hwframe_transfer_data(SW->D3D11) failed: {}", rc);
            av_frame_free(d3d11);
            return null;
        }

        av_frame_copy_props(d3d11, sw);
        return d3d11;
    }


    
	/**
	 * Returns a D3D11 frame for presentation or null. On success the input frame is freed and the
	 * result is the caller's to free; on failure the input is left with the caller. Frames in any
	 * format other than the handled ones, D3D11 included, also return null untouched.
	 */
	public AVFrame decodeFrame(AVFrame avFrame, AVCodecContext videoDecoderCtx) {
		// If there was no hwaccel, upload SW->D3D11
		if (videoDecoderCtx.hw_device_ctx() == null) {
			int cw = videoDecoderCtx.coded_width();
			int ch = videoDecoderCtx.coded_height();
			if (cw <= 0) cw = videoDecoderCtx.width();
			if (ch <= 0) ch = videoDecoderCtx.height();
			// 1) ensure SW frame in NV12/P010
			if (avFrame.hw_frames_ctx() == null) {
				AVFrame sw = convertToNV12OrP010(avFrame, cw, ch);
				if (sw == null) {
					return null;
				}
				AVFrame d3d11 = uploadSwToD3D11(sw, cw, ch);
				// The converted frame is only an intermediate; it is freed unless the converter
				// returned the input frame itself.
				if (sw != avFrame) {
					av_frame_free(sw);
				}
				if (d3d11 != null) {
					av_frame_free(avFrame); // free SW frame we were handed
					return d3d11;
				}
				return null;
			}
		}
		final int format = avFrame.format();
		// If frame came from another HW decoder (CUDA/VULKAN/DXVA2), upload to D3D11 for presentation
		if (format == AV_PIX_FMT_VULKAN || format == AV_PIX_FMT_DXVA2_VLD || format == AV_PIX_FMT_CUDA) {
			int cw = videoDecoderCtx.coded_width();
			if (cw <= 0) {
				cw = videoDecoderCtx.width();
			}
			int ch = videoDecoderCtx.coded_height();
			if (ch <= 0) {
				ch = videoDecoderCtx.height();
			}
			// 1) GPU -> CPU (NV12/P010)
			AVFrame sw = av_frame_alloc();
			if (sw == null) {
				return null;
			}
			sw.format(useHdr ? AV_PIX_FMT_P010 : AV_PIX_FMT_NV12);
			sw.width(cw);
			sw.height(ch);
			int rc = av_frame_get_buffer(sw, 32);
			if (rc < 0) {
				av_frame_free(sw);
				return null;
			}
			rc = av_hwframe_transfer_data(sw, avFrame, 0);
			if (rc < 0) {
				av_frame_free(sw);
				return null;
			}

			// 2) CPU -> D3D11 texture (reuse the upload path)
			AVBufferRef d3d11Frames = ensureD3D11FramesCtxForTransfer(cw, ch);
			if (d3d11Frames != null) {
				AVFrame d3d11Up = av_frame_alloc();
				d3d11Up.format(AV_PIX_FMT_D3D11);

				rc = av_hwframe_get_buffer(d3d11Frames, d3d11Up, 0);
				if (rc >= 0) {
					rc = av_hwframe_transfer_data(d3d11Up, sw, 0);
					if (rc >= 0) {
						av_frame_copy_props(d3d11Up, avFrame);
						av_frame_free(sw);
						av_frame_free(avFrame); // free original GPU frame ref
						return d3d11Up;
					}
				}
				// Every failure after allocation frees both intermediate frames and leaves the
				// original frame for the caller.
				av_frame_free(d3d11Up);
			}
			av_frame_free(sw);
		}
		return null;
	}


	/**
	 * Rounds up to a multiple of align, correct only for powers of two: 1080 becomes (1080 + 15) &
	 * ~15 = 1088, while 1920 stays 1920.
	 */
	private static int ffAlign(int value, int align) {
        return (value + align - 1) & ~(align - 1);
    }
}
