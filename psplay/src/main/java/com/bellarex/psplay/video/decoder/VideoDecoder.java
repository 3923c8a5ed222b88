/*
 * Decodes an H.264 or HEVC stream with FFmpeg, choosing software decoding or a hardware device
 * context (D3D12VA, D3D11VA, Vulkan, VAAPI and others) from the configured decoder type, the
 * platform and the renderer. startDecoder must run first: it opens the codec context, attaches any
 * hardware device, installs a pixel-format callback and then allocates the one packet and its
 * native buffer. Callers write each compressed packet into that buffer and call decodeFrame.
 * decodeFrame sends the packet and receives at most one frame. If the renderer cannot take the
 * frame as it is, the frame goes to a D3D helper or is copied to system memory. Recovery flags are
 * updated on each decode for callers to poll, and disposeDecoder frees every native resource once.
 */
package com.bellarex.psplay.video.decoder;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.preference.enumeration.Resolution;
import com.bellarex.psplay.stats.StreamDecodeTimeTracker;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.psplay.util.D3D11VAUtil;
import com.bellarex.psplay.util.D3D12VAUtil;
import com.bellarex.psplay.util.SystemIdentifierUtil;
import com.bellarex.psplay.video.desktop.renderer.d3d11.D3D11Context;
import com.bellarex.psplay.video.desktop.renderer.d3d12.D3D12Context;
import com.bellarex.streamutils.env.EnvVariableManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecHWConfig;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVBufferRef;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.tinylog.Logger;

import oshi.PlatformEnum;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

public class VideoDecoder {

  private final VideoDecoderType videoDecoderType;
  private final VideoRenderingType videoRenderingType;
  private final CodecType codecType;
  private final Resolution resolution;
  private final VideoDecoderEventListener videoDecoderEventListener;
  private final boolean useNativeRendering;
  private final boolean useErrorConcealment;
  private final boolean useSoftwareDecoderAsFallback;

  /**
   * Opened by startDecoder; null before that and after disposeDecoder. Its hw_device_ctx holds its
   * own reference to the hardware device, separate from the one kept in hardwareContext.
   */
  private AVCodecContext m_VideoDecoderCtx;
  /**
   * Hardware device picked at start, or null for software decoding; its device type and pixel
   * format drive the format callback and useAvFrameAsIs, and its buffer is unreferenced in
   * disposeDecoder.
   */
  private AVHWContextInfo hardwareContext;
  /**
   * Kept in a field so the native callback stays reachable while the codec context may call it;
   * released in disposeDecoder only after the context is freed.
   */
  private AVCodecContext.Get_format_AVCodecContext_IntPointer formatCallback;

  /**
   * One reusable packet whose data pointer is bp; each decode only rewrites its size, pts and
   * flags.
   */
  private AVPacket pkt;
  /**
   * Fixed-capacity native buffer that callers write compressed data into, exposed through
   * getFrameByteBuffer and getByteBufferAddress.
   */
  private BytePointer bp;

  /**
   * FFmpeg logging starts at DEBUG in startDecoder and drops to ERROR after the first accepted
   * packet, so only setup and device probing are logged verbosely.
   */
  private boolean wasLogLevelLowered = false;

  /**
   * Makes disposeDecoder run its body once and makes later decodes return null; both methods are
   * synchronized, so a decode never overlaps disposal.
   */
  private volatile boolean disposed = false;

  // Set when the decoder lost its reference chain (receive failure or recoverDecoder());
  // cleared once a frame is received.
  private volatile boolean needKeyframeToRecover = false;

  // Set when the last received frame had decode_error_flags != 0 or AV_FRAME_FLAG_CORRUPT.
  private volatile boolean lastFrameWasDamaged = false;

  private final FrameIdentity frameIdentity = new FrameIdentity();
  /**
   * Set by recoverDecoder and passed to frameIdentity.next for every packet that carries a frame
   * id, until a frame is received again.
   */
  private boolean recoveryPending = false;

  /**
   * Volatile so a thread other than the one running startDecoder sees the label written there.
   */
  private volatile String decoderDisplayName = "";

  /**
   * Each helper exists only on Windows with the matching rendering type, so at most one of the two
   * is non-null; where both are checked, the D3D12 one is consulted first.
   */
  private final VideoDecoderD3D11Context videoDecoderD3D11Context;
  private final VideoDecoderD3D12Context videoDecoderD3D12Context;

  public VideoDecoder(VideoDecoderType videoDecoderType,
                      VideoRenderingType videoRenderingType,
                      CodecType codecType,
                      Resolution resolution,
                      VideoDecoderEventListener videoDecoderEventListener,
                      boolean useNativeRendering,
                      boolean useErrorConcealment,
                      boolean useHdr,
                      boolean useSoftwareDecoderAsFallback) {
    this.videoDecoderType = videoDecoderType;
    this.videoRenderingType = videoRenderingType;
    this.codecType = codecType;
    this.resolution = resolution;
    this.videoDecoderEventListener = videoDecoderEventListener;
    this.useNativeRendering = useNativeRendering;
    this.useErrorConcealment = useErrorConcealment;
    this.useSoftwareDecoderAsFallback = useSoftwareDecoderAsFallback;
    // useHdr only reaches these helpers; it has no effect on other renderers.
    if(PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM) && Objects.equals(VideoRenderingType.D3D11, videoRenderingType)) {
      this.videoDecoderD3D11Context = new VideoDecoderD3D11Context(useHdr);
    } else {
      this.videoDecoderD3D11Context = null;
    }
    if(PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM) && Objects.equals(VideoRenderingType.D3D12, videoRenderingType)) {
      this.videoDecoderD3D12Context = new VideoDecoderD3D12Context(useHdr);
    } else {
      this.videoDecoderD3D12Context = null;
    }
  }

  /**
   * Valid only between startDecoder and disposeDecoder, since bp is null outside that span.
   */
  public ByteBuffer getFrameByteBuffer() {
    return bp.asByteBuffer();
  }

  public long getByteBufferAddress() {
    return bp.address();
  }

  /**
   * With no Vulkan function and no suppliers, Vulkan devices are created by FFmpeg itself and no
   * renderer D3D device is used.
   */
  public void startDecoder() {
    startDecoder(null, null);
  }

  public void startDecoder(Function<AVBufferRef, Boolean> initVulkanHwDecoderFunction) {
    startDecoder(initVulkanHwDecoderFunction, null);
  }

  public void startDecoder(Function<AVBufferRef, Boolean> initVulkanHwDecoderFunction, Supplier<D3D11Context> d3d11ContextSupplier) {
    startDecoder(initVulkanHwDecoderFunction, d3d11ContextSupplier, null);
  }

  /**
   * Each early return reports onDecoderInitializedError; onDecoderInitialized is reported only
   * after the codec opened and the packet buffer exists. Any callback argument may be null.
   */
  public void startDecoder(Function<AVBufferRef, Boolean> initVulkanHwDecoderFunction, Supplier<D3D11Context> d3d11ContextSupplier, Supplier<D3D12Context> d3d12ContextSupplier) {
    // Installed before codec lookup so device probing below is logged at DEBUG level.
    VideoDecoderLogCallback.setLevel(avutil.AV_LOG_DEBUG);
    VideoDecoderLogCallback.set();

    // Find the decoder for the video stream
    AVCodec decoder = avcodec.avcodec_find_decoder(CodecType.HEVC.equals(codecType) ? avcodec.AV_CODEC_ID_HEVC : avcodec.AV_CODEC_ID_H264);
    // Every codecType other than HEVC selects the H.264 decoder above; null here means the loaded
    // FFmpeg has no decoder for that id.
    if (decoder == null) {
      Logger.error("Unable to find decoder for format {}", codecType);
      videoDecoderEventListener.onDecoderInitializedError();
      return;
    }
    Logger.info("Current decoder name: {}, {}", decoder.name().getString(), decoder.long_name().getString());

    m_VideoDecoderCtx = avcodec.avcodec_alloc_context3(decoder);
    if(m_VideoDecoderCtx == null) {
      Logger.error("Unable to allocate context for decoder {}", codecType);
    }

    // Default label; replaced only when a hardware device is attached, so a software fallback
    // keeps "SW".
    decoderDisplayName = "SW";

    // Even without hardware decoding, the D3D helpers get the renderer's device, because D3D
    // rendering sends software frames through them (useAvFrameAsIs returns false for those).
    if(VideoDecoderType.SOFTWARE.equals(videoDecoderType)) {
      Logger.info("Video decoder hardware acceleration manually disabled");
      // Prepare the D3D11 upload device even without HW decoding.
      if (videoDecoderD3D11Context != null && d3d11ContextSupplier != null)
        videoDecoderD3D11Context.ensureD3D11UploadDevice(d3d11ContextSupplier);
      // Prepare the D3D12 device even without HW decoding.
      if (videoDecoderD3D12Context != null && d3d12ContextSupplier != null)
        videoDecoderD3D12Context.ensureD3D12Device(d3d12ContextSupplier);
    } else {
      // Null when no device could be created; the branches below then choose software fallback or
      // abort.
      hardwareContext = initHardwareContext(decoder, initVulkanHwDecoderFunction, d3d11ContextSupplier, d3d12ContextSupplier);

      if(hardwareContext != null) {
        Logger.info("Set hwaccel support, device type {}", hardwareContext.getDeviceType());
        decoderDisplayName = hardwareLabelOf(hardwareContext.getDeviceType());
        AVBufferRef dev = hardwareContext.getHwContext();
        // av_buffer_ref gives the codec context its own reference, so freeing the context and
        // unreferencing hardwareContext's buffer in disposeDecoder each drop one reference.
        m_VideoDecoderCtx.hw_device_ctx(av_buffer_ref(dev));
      } else if (useSoftwareDecoderAsFallback) {
        Logger.warn("Set hwaccel support failed. Fallback to software decoding");
      } else {
        Logger.error("Set hwaccel support failed. Fallback to software decoding is disabling. Abort initialization.");
        videoDecoderEventListener.onDecoderInitializedError();
        return;
      }
    }

    // LOW_DELAY asks for frames without reordering delay; OUTPUT_CORRUPT and SHOW_ALL make damaged
    // frames and frames before the first keyframe come out instead of being dropped, which is why
    // decodeFrameInternal records lastFrameWasDamaged.
    m_VideoDecoderCtx.flags(m_VideoDecoderCtx.flags() | avcodec.AV_CODEC_FLAG_LOW_DELAY);
    m_VideoDecoderCtx.flags(m_VideoDecoderCtx.flags() | avcodec.AV_CODEC_FLAG_OUTPUT_CORRUPT);
    m_VideoDecoderCtx.flags2(m_VideoDecoderCtx.flags2() | avcodec.AV_CODEC_FLAG2_SHOW_ALL);

    // Multi-threaded slice decoding only for software decoding
    if (m_VideoDecoderCtx.hw_device_ctx() == null) {
      // Slice threads split one frame across cores and add no frame delay, unlike frame threading;
      // hardware decoding runs with a single thread.
      m_VideoDecoderCtx.thread_type(m_VideoDecoderCtx.thread_type() | AVCodecContext.FF_THREAD_SLICE);
      m_VideoDecoderCtx.thread_count(AppUtil.getCpuCount());
    } else {
      m_VideoDecoderCtx.thread_count(1);
    }

    // Set frame size
    m_VideoDecoderCtx.width(getWidth());
    // Initial size from the resolution preference, e.g. BEST gives 1920x1080 and any value not
    // listed gives 960x540; the decoder may still change it from the stream's parameters.
    m_VideoDecoderCtx.height(getHeight());

    // get_format must be set before avcodec_open2. The D3D helpers build their own callback from
    // the possibly null hardwareContext; otherwise the generic one below is used.
    if (videoDecoderD3D12Context != null) {
      formatCallback = videoDecoderD3D12Context.createFormatAvCodecContextCallback(hardwareContext);
    } else if (videoDecoderD3D11Context != null) {
      formatCallback = videoDecoderD3D11Context.createFormatAvCodecContextCallback(hardwareContext);
    } else {
      initFormatCallback();
    }
    m_VideoDecoderCtx.get_format(formatCallback);

    AVDictionary options = new AVDictionary(null);

    // Init the decoder
    int result = avcodec.avcodec_open2(m_VideoDecoderCtx, decoder, options);
    if (result < 0) {
      Logger.error("avcodec_open2 was not successful, result {}", result);
      videoDecoderEventListener.onDecoderInitializedError();
      return;
    }

    av_dict_free(options);

    // Concealment (guessed motion vectors, deblocking, preference for inter prediction) is set
    // only when the preference asks for it.
    if (useErrorConcealment) {
      m_VideoDecoderCtx.error_concealment(AVCodecContext.FF_EC_GUESS_MVS
          | AVCodecContext.FF_EC_DEBLOCK
          | AVCodecContext.FF_EC_FAVOR_INTER);
    }

    // Packet and buffer are allocated last, so the buffer exists only once onDecoderInitialized
    // fires.
    initAVFrame();

    videoDecoderEventListener.onDecoderInitialized();
  }

  /**
   * Order matters: the packet goes before bp because its data points into bp, and the format
   * callback goes after the codec context that calls it. Later calls return at once.
   */
  public synchronized void disposeDecoder() {
    if (disposed) return;
    disposed = true;

    Logger.info("[VideoDecoder]: dispose video decoder");
    if (pkt != null) {
      if(pkt.stream_index() != -1) {
        avcodec.av_packet_unref(pkt);
      }
      pkt.releaseReference();
      avcodec.av_packet_free(pkt);
      pkt = null;
    }
    if(videoDecoderD3D11Context != null) {
      videoDecoderD3D11Context.dispose();
    }
    if(videoDecoderD3D12Context != null) {
      videoDecoderD3D12Context.dispose();
    }
    // Drops only the reference kept here; the codec context's own reference is released when the
    // context is freed below.
    if (hardwareContext != null && hardwareContext.getHwContext() != null) {
      av_buffer_unref(hardwareContext.getHwContext());
      hardwareContext = null;
    }
    if (m_VideoDecoderCtx != null) {
      m_VideoDecoderCtx.releaseReference();
      avcodec.avcodec_free_context(m_VideoDecoderCtx);
      m_VideoDecoderCtx = null;
    }
    if (formatCallback != null) {
      formatCallback.releaseReference();
      formatCallback = null;
    }
    if(bp != null) {
      bp.close();
      bp = null;
    }
    hardwareContext = null;
  }

  public AVFrame decodeFrame(boolean isKeyFrame, int limit) {
    return decodeFrame(isKeyFrame, limit, -1);
  }

  /**
   * Decode time is recorded only for calls that return a frame, so rejected or still-buffered
   * packets do not count.
   */
  public AVFrame decodeFrame(boolean isKeyFrame, int limit, int frameId) {
    final long decodeStart = StreamDecodeTimeTracker.startTimestamp();

    final AVFrame avFrame = decodeFrameInternal(isKeyFrame, limit, frameId);

    if(avFrame != null) {
      StreamDecodeTimeTracker.noteDecodeFinished(decodeStart);
    }

    return avFrame;
  }

  /**
   * Expects limit bytes of one compressed packet at the start of bp. Returns null if disposed, if
   * the packet is rejected, if no frame is ready, or if allocation or transfer fails.
   */
  private synchronized AVFrame decodeFrameInternal(boolean isKeyFrame, int limit, int frameId) {
    if (disposed)
      return null;

    // limit is the count of valid bytes at the start of bp and must stay within its capacity.
    pkt.size(limit);
    // Strictly increasing pts from FrameIdentity; callers without a frame id (-1) get AV_NOPTS_VALUE.
    pkt.pts(frameId >= 0
        ? frameIdentity.next(frameId, recoveryPending)
        : AV_NOPTS_VALUE);

    if (isKeyFrame) {
      pkt.flags(avcodec.AV_PKT_FLAG_KEY);
    } else {
      pkt.flags(0);
    }

    // EAGAIN means output is waiting, so drainDecoder discards those frames and the same packet is
    // sent once more. For example, EAGAIN followed by 0 continues to the receive step, while any
    // second non-zero result drops the packet.
    int err = avcodec_send_packet(m_VideoDecoderCtx, pkt);
    if (err != 0) {
      if (err == AVERROR_EAGAIN()) {
        // Decoder input buffer full, flush to output to make room.
        drainDecoder();
      } else {
        // Only AVERROR_UNKNOWN triggers a flush; other errors just drop the packet.
        if (err == AVERROR_UNKNOWN()) {
          recoverDecoder();
          Logger.info("Try to recover decoder");
        }
        return null;
      }
      // Retry after the drain; here too, only AVERROR_UNKNOWN leads to a flush.
      err = avcodec_send_packet(m_VideoDecoderCtx, pkt);
      if (err != 0) {
        if (err == AVERROR_UNKNOWN()) {
          recoverDecoder();
        }
        return null;
      }
    }

    // The first accepted packet marks the end of setup logging; this runs once per decoder.
    if(!wasLogLevelLowered) {
      wasLogLevelLowered = true;
      VideoDecoderLogCallback.setLevel(avutil.AV_LOG_ERROR);
    }

    final AVFrame avFrame = av_frame_alloc();
    if(avFrame == null) {
      return null;
    }

    // Only one receive per call. If a packet yields more than one frame, the extra frames stay
    // queued until a later EAGAIN drain or a recovery discards them.
    int result = avcodec_receive_frame(m_VideoDecoderCtx, avFrame);
    // EAGAIN also lands here, so a packet that has not produced a frame yet also marks the decoder
    // as needing a keyframe.
    if (result != 0) {
      av_frame_free(avFrame);
      // Any error (EAGAIN, AVERROR_UNKNOWN, etc.) means we have no valid reference frame.
      needKeyframeToRecover = true;
      return null;
    }
    // Frame received successfully — reference chain is intact again.
    needKeyframeToRecover = false;
    recoveryPending = false;

    // Checked before any transfer, since the transfer destination may not carry the source frame's flags.
    lastFrameWasDamaged = (avFrame.decode_error_flags() != 0)
        || ((avFrame.flags() & AVFrame.AV_FRAME_FLAG_CORRUPT) != 0);

    final AVFrame decodedFrame;
    if(useAvFrameAsIs(avFrame.format())) {
      decodedFrame = avFrame;
    } else {
      // The D3D helpers build and return their own frame from avFrame and the codec context,
      // skipping the generic copy below.
      if(videoDecoderD3D12Context != null) {
        return videoDecoderD3D12Context.decodeFrame(avFrame, m_VideoDecoderCtx);
      } else if(videoDecoderD3D11Context != null) {
        return videoDecoderD3D11Context.decodeFrame(avFrame, m_VideoDecoderCtx);
      } else {
        // Generic path: copy the hardware surface into a new system-memory frame.
        final AVFrame hwAvFrame = av_frame_alloc();
        if(hwAvFrame == null) {
          av_frame_free(avFrame);
          return null;
        }

        if (av_hwframe_transfer_data(hwAvFrame, avFrame, 0) < 0) {
          av_frame_unref(hwAvFrame);
          av_frame_free(hwAvFrame);
          av_frame_free(avFrame);
          return null;
        }

        // The transfer copies pixels only; copying the properties keeps pts, flags and side data
        // on the frame that is returned.
        av_frame_copy_props(hwAvFrame, avFrame);

        av_frame_free(avFrame);
        decodedFrame = hwAvFrame;
      }
    }

    return decodedFrame;
  }

  /**
   * True only after startDecoder attached a device and before disposeDecoder clears it.
   */
  public boolean isHwDecodingSupported() {
    return hardwareContext != null && hardwareContext.getHwContext() != null;
  }

  /**
   * Display name of the decode path opened by this decoder, e.g. "D3D11VA", or "SW" for
   * software decoding; empty before {@link #startDecoder} runs.
   */
  public String getDecoderDisplayName() {
    return decoderDisplayName;
  }

  /** Maps an AVHWDeviceType to a display label; falls back to avutil's type name for the rest. */
  private static String hardwareLabelOf(int deviceType) {
    // Types not listed here, such as QSV, get avutil's name for the type; "HW" only when avutil
    // has no name for the value.
    if(deviceType == AV_HWDEVICE_TYPE_D3D12VA) return "D3D12VA";
    if(deviceType == AV_HWDEVICE_TYPE_D3D11VA) return "D3D11VA";
    if(deviceType == AV_HWDEVICE_TYPE_DXVA2) return "DXVA2";
    if(deviceType == AV_HWDEVICE_TYPE_VULKAN) return "Vulkan";
    if(deviceType == AV_HWDEVICE_TYPE_VAAPI) return "VAAPI";
    if(deviceType == AV_HWDEVICE_TYPE_VIDEOTOOLBOX) return "VideoToolbox";
    if(deviceType == AV_HWDEVICE_TYPE_CUDA) return "CUDA";
    final BytePointer typeName = av_hwdevice_get_type_name(deviceType);
    return typeName == null ? "HW" : typeName.getString();
  }

  public AVCodecContext getAVCodecContext() {
    return m_VideoDecoderCtx;
  }

  /** Returns true if the decoder needs a fresh keyframe to recover a valid reference chain. */
  public boolean needsKeyFrameToRecover() {
    return needKeyframeToRecover;
  }

  /** Returns true if the most recently decoded frame had decode errors or AV_FRAME_FLAG_CORRUPT set. */
  public boolean wasLastFrameDamaged() {
    return lastFrameWasDamaged;
  }

  /**
   * Pending output is discarded first, then the flush drops the decoder's reference frames, so
   * only a keyframe can decode cleanly next; recoveryPending marks the next frame ids sent to
   * frameIdentity.
   */
  private void recoverDecoder() {
    drainDecoder();
    avcodec_flush_buffers(m_VideoDecoderCtx);
    needKeyframeToRecover = true;
    recoveryPending = true;
  }

  /**
   * Pulls and frees output frames until any non-zero result (EAGAIN when empty, EOF at end of
   * stream, or an error), or until a frame cannot be allocated; none of these frames reach the
   * caller.
   */
  private void drainDecoder() {
    int result;
    do {
      AVFrame tmp = av_frame_alloc();
      if (tmp == null) break;
      result = avcodec_receive_frame(m_VideoDecoderCtx, tmp);
      av_frame_free(tmp);
      if (result == 0) continue;
      if (result == AVERROR_EAGAIN() || result == AVERROR_EOF() || result < 0) break;
    } while (true);
  }

  /**
   * True means the decoded frame goes to the renderer unchanged. False means it must be
   * transferred or handed to a D3D helper first. The pixel format checks limit pass-through to
   * frames the native renderer accepts.
   */
  private boolean useAvFrameAsIs(int format) {
    // Example: with D3D11 rendering, native rendering on, a D3D11VA device and a frame in
    // AV_PIX_FMT_D3D11, the result is true; the same frame with native rendering off gives false
    // and goes to the D3D11 helper.
    if(Objects.equals(VideoRenderingType.METAL, videoRenderingType)) {
      // SW mode passes through; with VideoToolbox only native VideoToolbox frames do.
      return m_VideoDecoderCtx.hw_device_ctx() == null ||
              (useNativeRendering && hardwareContext != null
                      && hardwareContext.getDeviceType() == AV_HWDEVICE_TYPE_VIDEOTOOLBOX
                      && format == AV_PIX_FMT_VIDEOTOOLBOX);
    } else if(Objects.equals(VideoRenderingType.D3D11, videoRenderingType)) {
      // Unlike the METAL and default branches, a software frame gives false here, so on Windows,
      // where the helper exists, system-memory frames are passed to the D3D helper.
      return useNativeRendering && hardwareContext != null
              && hardwareContext.getDeviceType() == AV_HWDEVICE_TYPE_D3D11VA
              && format == AV_PIX_FMT_D3D11;
    } else if(Objects.equals(VideoRenderingType.D3D12, videoRenderingType)) {
      return useNativeRendering && hardwareContext != null
              && hardwareContext.getDeviceType() == AV_HWDEVICE_TYPE_D3D12VA
              && format == AV_PIX_FMT_D3D12;
    } else {
      // Without a hw device the frame is already in system memory; otherwise only native
      // Vulkan/VAAPI frames pass through, the rest goes through av_hwframe_transfer_data.
      return m_VideoDecoderCtx.hw_device_ctx() == null ||
              (useNativeRendering && hardwareContext != null
                      && (hardwareContext.getDeviceType() == AV_HWDEVICE_TYPE_VULKAN || hardwareContext.getDeviceType() == AV_HWDEVICE_TYPE_VAAPI)
                      && (format == AV_PIX_FMT_VULKAN || format == AV_PIX_FMT_VAAPI));
    }
  }

  private boolean isMatchingHwDeviceType(int hwDeviceType) {
    // Maps an explicitly chosen decoder type to the one FFmpeg device type it accepts;
    // HARDWARE_AUTO, SOFTWARE and any other value match nothing.
    return switch (videoDecoderType) {
      case NVIDEO_CUDA -> AV_HWDEVICE_TYPE_CUDA == hwDeviceType;
      case DXVA -> AV_HWDEVICE_TYPE_DXVA2 == hwDeviceType;
      case D3D11 -> AV_HWDEVICE_TYPE_D3D11VA == hwDeviceType;
      case D3D12 -> AV_HWDEVICE_TYPE_D3D12VA == hwDeviceType;
      case VAAPI -> AV_HWDEVICE_TYPE_VAAPI == hwDeviceType;
      case VULKAN -> AV_HWDEVICE_TYPE_VULKAN == hwDeviceType;
      default -> false;
    };
  }

  private int getWidth() {
    // Width and height use the same cases so the pair stays 16:9 for each preference.
    return switch (resolution) {
      case BEST -> 1920;
      case HIGH -> 1280;
      case LOW -> 640;
      default -> 960;
    };
  }

  private int getHeight() {
    return switch (resolution) {
      case BEST -> 1080;
      case HIGH -> 720;
      case LOW -> 360;
      default -> 540;
    };
  }

  /**
   * Null when no device of an allowed type could be created.
   */
  private AVHWContextInfo initHardwareContext(AVCodec decoder, Function<AVBufferRef, Boolean> initVulkanHwDecoderFunction, Supplier<D3D11Context> d3d11ContextSupplier, Supplier<D3D12Context> d3d12ContextSupplier) {
    final AVHWContextInfo result;
    if(VideoDecoderType.HARDWARE_AUTO.equals(videoDecoderType)) {
      if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
        // With D3D12 rendering there is no D3D11 helper, so the D3D11VA attempt goes through the
        // codec's config list instead of the renderer's device.
        if (Objects.equals(VideoRenderingType.D3D12, videoRenderingType)) {
          // D3D12 rendering: try D3D12VA, then D3D11VA, then any other available device type
          result = Optional.ofNullable(buildD3D12HwContextInfo(d3d12ContextSupplier))
              .or(() -> Optional.ofNullable(initSpecificHardwareContext(decoder, hwd -> AV_HWDEVICE_TYPE_D3D11VA == hwd, initVulkanHwDecoderFunction, d3d11ContextSupplier)))
              .orElseGet(() -> initAutoHardwareContext(decoder, List.of(AV_HWDEVICE_TYPE_D3D12VA, AV_HWDEVICE_TYPE_D3D11VA), initVulkanHwDecoderFunction, d3d11ContextSupplier));
        } else {
          // Other renderers: try the preferred device type first, then any other available one.
          final int preferredDeviceType = videoRenderingType != null && videoRenderingType.prefersVulkanHwDecode() ? AV_HWDEVICE_TYPE_VULKAN : AV_HWDEVICE_TYPE_D3D11VA;
          // With D3D11 rendering and a supplier, initSpecificHardwareContext returns the
          // renderer-device D3D11VA context without checking this predicate; the auto probe runs
          // only if that fails.
          result = Optional.ofNullable(initSpecificHardwareContext(decoder, hwd -> preferredDeviceType == hwd, initVulkanHwDecoderFunction, d3d11ContextSupplier))
              .orElseGet(() -> initAutoHardwareContext(decoder, List.of(preferredDeviceType), initVulkanHwDecoderFunction, d3d11ContextSupplier));
        }
      } else if (PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM)) {
        // When the system check is true, VAAPI is tried before Vulkan; on other Linux systems
        // Vulkan comes first.
        boolean isSteamDeck = SystemIdentifierUtil.isSteamDeck();
        int[] preferredDevicesOrder = isSteamDeck ? new int[] {AV_HWDEVICE_TYPE_VAAPI, AV_HWDEVICE_TYPE_VULKAN} :  new int[] {AV_HWDEVICE_TYPE_VULKAN, AV_HWDEVICE_TYPE_VAAPI};
        result = initHardwareContextByPriority(decoder, preferredDevicesOrder, initVulkanHwDecoderFunction, d3d11ContextSupplier);
      } else {
        // Other platforms take the first creatable device in the codec's config order.
        result = initAutoHardwareContext(decoder, new ArrayList<>(), initVulkanHwDecoderFunction, d3d11ContextSupplier);
      }
    } else if (VideoDecoderType.D3D12.equals(videoDecoderType)) {
      // Explicit D3D12 has no fallback device type; null leads startDecoder to software fallback
      // or abort.
      result = buildD3D12HwContextInfo(d3d12ContextSupplier);
    } else {
      result = initSpecificHardwareContext(decoder, this::isMatchingHwDeviceType, initVulkanHwDecoderFunction, d3d11ContextSupplier);
    }
    return result;
  }

  /**
   * Null when D3D12VA is unavailable, when the supplier or its context is null, when the device
   * pointer is zero, or when creation fails.
   */
  private AVHWContextInfo buildD3D12HwContextInfo(Supplier<D3D12Context> d3d12ContextSupplier) {
    if(D3D12VAUtil.isAvailable() && d3d12ContextSupplier != null) {
      final D3D12Context d3d12Context = d3d12ContextSupplier.get();
      if (d3d12Context != null && d3d12Context.getDevicePtrAddRef() != 0) {
        final AVBufferRef hw_context = D3D12VAUtil.createD3D12VADeviceContext(d3d12Context.getDevicePtrAddRef());
        if (hw_context == null) {
          Logger.warn("HW accel could not be created for type: D3D12VA");
          return null;
        }
        Logger.info("HW accel created for type D3D12VA");
        return new AVHWContextInfo(hw_context, AV_PIX_FMT_D3D12, AV_HWDEVICE_TYPE_D3D12VA);
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Example: the order {VULKAN, VAAPI} tries Vulkan alone, then VAAPI alone, then every other type
   * in the codec's config list with both excluded, so neither is probed twice.
   */
  private AVHWContextInfo initHardwareContextByPriority(AVCodec decoder, int[] preferredDevicesOrder, Function<AVBufferRef, Boolean> initVulkanHwDecoderFunction, Supplier<D3D11Context> d3d11ContextSupplier) {
    for (int preferredDeviceType : preferredDevicesOrder) {
      AVHWContextInfo ctx = initSpecificHardwareContext(decoder, curr -> curr == preferredDeviceType, initVulkanHwDecoderFunction, d3d11ContextSupplier);
      if (ctx != null) {
        return ctx;
      }
    }
    List<Integer> exclusions = new ArrayList<>(preferredDevicesOrder.length); for (int preferredDevice : preferredDevicesOrder) { exclusions.add(preferredDevice); }
    return initAutoHardwareContext(decoder, exclusions, initVulkanHwDecoderFunction, d3d11ContextSupplier);
  }

  /** Adapter device-string for D3D11VA/DXVA2 device creation. No preferred adapter (-1) leaves the
   *  string null -> default adapter; only a preferred GPU (≥ 0) routes D3D decode onto that adapter.
   *  Shared so the auto probe and the explicit init path stay symmetric. */
  private static String hwDeviceFor(int deviceType) {
    if ((deviceType != AV_HWDEVICE_TYPE_D3D11VA) && (deviceType != AV_HWDEVICE_TYPE_DXVA2)) return null;
    final int deviceIndex = PreferredAdapter.index();
    if (deviceIndex < 0) return null;
    return Integer.toString(deviceIndex);
  }

  /**
   * Walks the codec's hardware configs in index order and keeps the first non-excluded type whose
   * device context comes up; an empty exclusion list allows every type.
   */
  private AVHWContextInfo initAutoHardwareContext(AVCodec decoder, List<Integer> deviceTypeExclusions, Function<AVBufferRef, Boolean> initVulkanHwDecoderFunction, Supplier<D3D11Context> d3d11ContextSupplier) {
    // On Windows with a D3D11 helper, the renderer-device transfer context is built first,
    // whichever device type then wins.
    if(PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM) && videoDecoderD3D11Context != null && d3d11ContextSupplier != null) {
      buildFallbackD3D11DeviceContext(d3d11ContextSupplier);
    }
    AVHWContextInfo result = null;
    int index = 0;
    AVCodecHWConfig config;
    while((config = avcodec.avcodec_get_hw_config(decoder, index)) != null) {
      if ((config.methods() & avcodec.AV_CODEC_HW_CONFIG_METHOD_HW_DEVICE_CTX) < 0) {
        Logger.error("HW accel not supported for index {}", index);
      } else {
        final int possibleDeviceType = config.device_type();
        if(!deviceTypeExclusions.contains(possibleDeviceType)) {
          AVBufferRef hw_context = av_hwdevice_ctx_alloc(possibleDeviceType);

          // For Vulkan: share the renderer's context instead of creating a new one.
          if (possibleDeviceType == AV_HWDEVICE_TYPE_VULKAN && initVulkanHwDecoderFunction != null) {
            // The renderer's function fills the allocated context with its own Vulkan objects and
            // av_hwdevice_ctx_init finishes it; on failure the buffer is released and probing
            // moves on. Without the function, Vulkan takes the branch below and FFmpeg creates its
            // own device.
            final boolean contextSharingResult = initVulkanHwDecoderFunction.apply(hw_context);
            if (contextSharingResult && av_hwdevice_ctx_init(hw_context) >= 0) {
              Logger.info("Shared vulkan HW accel created for type {}", possibleDeviceType);
              result = new AVHWContextInfo(hw_context, config.pix_fmt(), possibleDeviceType);
              break;
            } else {
              Logger.error("Failed to create Vulkan decode context");
              av_buffer_unref(hw_context);
            }
          } else {
            boolean setEnvVariable = false;
            // The driver search path is set only when unset or empty, and removed again if this
            // device could not be created; after a success it stays set.
            if(possibleDeviceType == AV_HWDEVICE_TYPE_VAAPI) {
              // VAAPI tends to fail if libva cannot find the driver automatically.
              // Try to avoid that by setting the driver search path.
              final String libVaDriversPath = EnvVariableManager.getEnv("LIBVA_DRIVERS_PATH");
              if(libVaDriversPath == null || libVaDriversPath.isEmpty()) {
                EnvVariableManager.setEnv("LIBVA_DRIVERS_PATH",
                        "/usr/lib64/dri-nonfree:"
                        + "/usr/lib64/dri-freeworld:"
                        + "/usr/lib64/dri:"
                        + "/usr/lib64/va/drivers:"
                        + "/usr/lib/x86_64-linux-gnu/dri:"
                        + "/usr/lib/dri:"
                        + "/usr/lib/va/drivers:");
                setEnvVariable = true;
              }
            }

            // hwDeviceFor gives an adapter index only for D3D11VA and DXVA2; on success hw_context
            // refers to the created device and probing stops.
            if (hw_context != null && av_hwdevice_ctx_create(hw_context, possibleDeviceType, hwDeviceFor(possibleDeviceType), null, 0) >= 0) {

              Logger.info("HW accel created for type {}", possibleDeviceType);
              result = new AVHWContextInfo(hw_context, config.pix_fmt(), possibleDeviceType);
              break;
            }
            Logger.warn("HW accel could not be created for type: {}, hw_context was null: {}", possibleDeviceType, hw_context == null);
            if(hw_context != null) {
              av_buffer_unref(hw_context);
            }

            if(setEnvVariable) {
              EnvVariableManager.unsetEnv("LIBVA_DRIVERS_PATH");
            }
          }
        }
      }
      index++;
    }

    if(result == null) {
      Logger.warn("No HW accel support on that device");
    }
    return result;
  }

  /**
   * Wraps the renderer's D3D11 device, immediate context and context lock as a D3D11VA device, so
   * decoded surfaces live on the device that draws them; callers have already checked the supplier
   * for null.
   */
  private AVHWContextInfo buildD3D11HwContextInfo(Supplier<D3D11Context> d3d11ContextSupplier) {
    final D3D11Context d3D11Context = d3d11ContextSupplier.get();
    final long contextLockPointer = d3D11Context.getContextLockPointer();
    final long d3d11DevicePtr = d3D11Context.getD3d11DevicePtr();
    final long d3d11ImmCtxPtr = d3D11Context.getD3d11ImmCtxPtr();
    final AVBufferRef hw_context = D3D11VAUtil.createD3D11VADeviceContextFromNativePtrs(contextLockPointer, d3d11DevicePtr, d3d11ImmCtxPtr, AV_HWDEVICE_TYPE_D3D11VA);

    final int deviceType = AV_HWDEVICE_TYPE_D3D11VA;
    if (hw_context == null) {
      Logger.warn("HW accel could not be created for type: {}", deviceType);
      return null;
    } else {
      Logger.info("HW accel created for type {}", deviceType);
      return new AVHWContextInfo(hw_context, AV_PIX_FMT_D3D11, deviceType);
    }
  }

  /**
   * Creates the fallback D3D11 device ctx used for PixelFormat→D3D11 software transfers.
   * Reuses the renderer's D3D11 device.
   */
  private void buildFallbackD3D11DeviceContext(Supplier<D3D11Context> d3d11ContextSupplier) {
    // A failed creation only logs; d3d11DeviceCtxOwned is then left null, or holds a zero address,
    // and decoder setup continues.
    final D3D11Context d3D11Context = d3d11ContextSupplier.get();
    final long contextLockPointer = d3D11Context.getContextLockPointer();
    final long d3d11DevicePtr = d3D11Context.getD3d11DevicePtr();
    final long d3d11ImmCtxPtr = d3D11Context.getD3d11ImmCtxPtr();
    // Dispose any previous fallback device
    if (videoDecoderD3D11Context.d3d11DeviceCtxOwned != null) {
      av_buffer_unref(videoDecoderD3D11Context.d3d11DeviceCtxOwned);
      videoDecoderD3D11Context.d3d11DeviceCtxOwned = null;
    }
    videoDecoderD3D11Context.d3d11DeviceCtxOwned = D3D11VAUtil.createD3D11VADeviceContextFromNativePtrs(contextLockPointer, d3d11DevicePtr, d3d11ImmCtxPtr, AV_HWDEVICE_TYPE_D3D11VA);
    if(videoDecoderD3D11Context.d3d11DeviceCtxOwned != null && videoDecoderD3D11Context.d3d11DeviceCtxOwned.address() != 0) {
      Logger.info("Created D3D11 device ctx for transfers (renderer device)");
    } else {
      Logger.warn("Failed to create D3D11 device ctx for PixelFormat->D3D11 transfers");
    }
  }

  /**
   * Same probe as initAutoHardwareContext, except that only device types accepted by the predicate
   * are tried; the first that comes up wins.
   */
  private AVHWContextInfo initSpecificHardwareContext(AVCodec decoder, Function<Integer, Boolean> isMatchingHwDeviceType, Function<AVBufferRef, Boolean> initVulkanHwDecoderFunction, Supplier<D3D11Context> d3d11ContextSupplier) {
    if(PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM) && videoDecoderD3D11Context != null && d3d11ContextSupplier != null) {
      // For D3D11 or HARDWARE_AUTO the renderer-device D3D11VA context is returned at once,
      // without the predicate or the config list; other decoder types keep the renderer device
      // only for transfers and go on to probe.
      if(videoDecoderType == VideoDecoderType.D3D11 || videoDecoderType == VideoDecoderType.HARDWARE_AUTO) {
        return buildD3D11HwContextInfo(d3d11ContextSupplier);
      } else {
        buildFallbackD3D11DeviceContext(d3d11ContextSupplier);
      }
    }

    AVHWContextInfo result = null;
    int index = 0;
    AVCodecHWConfig config;
    while((config = avcodec.avcodec_get_hw_config(decoder, index)) != null) {
      if ((config.methods() & avcodec.AV_CODEC_HW_CONFIG_METHOD_HW_DEVICE_CTX) < 0) {
        Logger.error("HW accel not supported for index {}", index);
      } else {
        final int possibleDeviceType = config.device_type();
        Logger.info("HW accel found hw accel type {}", possibleDeviceType);
        // Types the predicate rejects are only logged above and skipped.
        if(isMatchingHwDeviceType.apply(possibleDeviceType)) {
          AVBufferRef hw_context = av_hwdevice_ctx_alloc(possibleDeviceType);

          // For Vulkan: share the renderer's context instead of creating a new one.
          if (possibleDeviceType == AV_HWDEVICE_TYPE_VULKAN && initVulkanHwDecoderFunction != null) {
            final boolean contextSharingResult = initVulkanHwDecoderFunction.apply(hw_context);
            if (contextSharingResult && av_hwdevice_ctx_init(hw_context) >= 0) {
              Logger.info("Shared vulkan HW accel created for type {}", possibleDeviceType);
              result = new AVHWContextInfo(hw_context, config.pix_fmt(), possibleDeviceType);
              break;
            } else {
              Logger.error("Failed to create Vulkan decode context");
              av_buffer_unref(hw_context);
            }
          } else {
            boolean setEnvVariable = false;
            if(possibleDeviceType == AV_HWDEVICE_TYPE_VAAPI) {
              // VAAPI tends to fail if libva cannot find the driver automatically.
              // Try to avoid that by setting the driver search path.
              final String libVaDriversPath = EnvVariableManager.getEnv("LIBVA_DRIVERS_PATH");
              if(libVaDriversPath == null || libVaDriversPath.isEmpty()) {
                EnvVariableManager.setEnv("LIBVA_DRIVERS_PATH",
                        "/usr/lib64/dri-nonfree:"
                        + "/usr/lib64/dri-freeworld:"
                        + "/usr/lib64/dri:"
                        + "/usr/lib64/va/drivers:"
                        + "/usr/lib/x86_64-linux-gnu/dri:"
                        + "/usr/lib/dri:"
                        + "/usr/lib/va/drivers:");
                setEnvVariable = true;
              }
            }

            if (hw_context != null && av_hwdevice_ctx_create(hw_context, possibleDeviceType, hwDeviceFor(possibleDeviceType), null, 0) >= 0) {

              Logger.info("HW accel created for type {}", possibleDeviceType);
              result = new AVHWContextInfo(hw_context, config.pix_fmt(), possibleDeviceType);
              break;
            } else {
              Logger.warn("HW accel could not be created for type: {}, hw_context was null: {}", possibleDeviceType, hw_context == null);
              if(hw_context != null) {
                av_buffer_unref(hw_context);
              }

              if(setEnvVariable) {
                EnvVariableManager.unsetEnv("LIBVA_DRIVERS_PATH");
              }
            }
          }
        }
      }
      index++;
    }

    if(result == null) {
      Logger.warn("No HW accel support on that device");
    }

    return result;
  }

  /**
   * hardwareContext is read when FFmpeg calls the callback, not when it is built, so the device
   * chosen in startDecoder is the one used.
   */
  private void initFormatCallback() {
    formatCallback = new AVCodecContext.Get_format_AVCodecContext_IntPointer() {
      @Override
      public int call(AVCodecContext context, IntPointer pixelFormats) {
        final boolean hwDecodingSupported = context.hw_device_ctx() != null && hardwareContext != null;
        // Example: a VAAPI device whose config format is AV_PIX_FMT_VAAPI and an offered list
        // [VAAPI, YUV420P, NONE] gives VAAPI from the first loop; if VAAPI is not offered, YUV420P
        // is chosen, then NV12.
        final int preferredPixelFormat = hwDecodingSupported ? hardwareContext.getPixelFormat() : context.pix_fmt();

        int i = 0;
        int currentSupportedFormat;
        // Prefer the hw context's pixel format, or the codec context's one for software decoding
        do {
          // The terminating AV_PIX_FMT_NONE entry never matches, so a software context whose
          // pix_fmt is still unset goes on to the fallbacks below.
          currentSupportedFormat = pixelFormats.get(i++);
          if(currentSupportedFormat == preferredPixelFormat && currentSupportedFormat != AV_PIX_FMT_NONE) {
            Logger.info("[FFmpeg]: pixel format in format callback is {}", currentSupportedFormat);
            return currentSupportedFormat;
          }
        } while(currentSupportedFormat != AV_PIX_FMT_NONE);

        // No exact match: fall back to an 8-bit YUV pixel format

        // Use YUV420 if possible
        i = 0;
        // YUV420P is preferred over NV12 when both are offered, whatever their order in the list.
        while((currentSupportedFormat = pixelFormats.get(i++)) != AV_PIX_FMT_NONE) {
          if(currentSupportedFormat == AV_PIX_FMT_YUV420P) {
            Logger.info("[FFmpeg]: Not found in first match so use {}", AV_PIX_FMT_YUV420P);
            return currentSupportedFormat;
          }
        }

        // Use NV12 if possible
        i = 0;
        while((currentSupportedFormat = pixelFormats.get(i++)) != AV_PIX_FMT_NONE) {
          if(currentSupportedFormat == AV_PIX_FMT_NV12) {
            Logger.info("[FFmpeg]: Not found in second match so use {}", AV_PIX_FMT_NV12);
            return currentSupportedFormat;
          }
        }

        // No usable format found
        Logger.info("[FFmpeg]: pixel format in format callback is using fallback {}", AV_PIX_FMT_NONE);
        return AV_PIX_FMT_NONE;
      }
    };
  }

  /**
   * pkt's data points at bp, so pkt must be freed before bp is closed; the 2000000-byte capacity
   * bounds every limit passed to decodeFrame.
   */
  private void initAVFrame() {
    bp = new BytePointer(2000000);

    pkt = av_packet_alloc();
    pkt.capacity(bp.capacity());
    pkt.data(bp);
  }
}
