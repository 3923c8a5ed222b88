package com.bellarex.psplay.ui.view.remote;
import com.bellarex.psplay.preference.RemotePreferenceModel;
import com.bellarex.psplay.ui.gamepad.TouchPadDataListener;
import com.bellarex.psplay.video.decoder.CodecType;
import com.bellarex.psplay.video.decoder.VideoDecoder;
import com.bellarex.psplay.video.decoder.VideoDecoderEventListener;
import com.bellarex.remoteplay.connection.PSConnectionHandler;
import com.bellarex.remoteplay.connection.PSConnectionListener;
import com.bellarex.remoteplay.data.ResolutionPayload;
import com.bellarex.remoteplay.data.VideoHeaderInfo;
import com.bellarex.remoteplay.handler.video.VideoFrameData;
import com.bellarex.remoteplay.handler.video.VideoFrameDataBus;
import com.bellarex.remoteplay.setting.StreamSettings;
import com.bellarex.streamutils.bitstream.BitstreamDecoder;
import com.bellarex.streamutils.bitstream.BitstreamSlice;

import de.saxsys.mvvmfx.ViewModel;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.tinylog.Logger;

public class RemoteViewModel implements ViewModel, PSConnectionListener, VideoDecoderEventListener, TouchPadDataListener {

    private final Consumer<AVFrame> rendererCallback;
    private volatile StreamSettings streamSettings;
    private final VideoDecoder videoDecoder;
    private final boolean useNeuralRendering;
    private final RemotePreferenceModel remotePreferenceModel;
    private final PSConnectionHandler connectionHandler;
    private final VideoFrameDataBus videoFrameDataBus;

    private volatile boolean isDisposed = false;

    private volatile boolean successfullyEstablishedSession = false;
    private volatile boolean controllerConnectedCommandSent = false;
    private final boolean isBitstreamParsingEnabled;
    private Thread videoCodecProcessingThread;
    private static final long FIRST_KEY_FRAME_TIMEOUT_IN_NANOS = TimeUnit.SECONDS.toNanos(15L);
    private static final long IDR_REQUEST_INTERVAL_IN_NANOS = TimeUnit.MILLISECONDS.toNanos(200L);
    private static final long FIRST_KEY_FRAME_REPORT_AFTER_IN_NANOS = TimeUnit.SECONDS.toNanos(2L);

    /**
     * Tracks the wait for the first key frame: when it started, when an IDR frame was last
     * requested, whether it was already reported and how many frames arrived meanwhile.
     */
    private static final class FirstKeyFrameWait {
        private long waitingSinceNanos;
        private long lastIdrRequestNanos;
        private boolean reported;
        private int frames;

        private void reset() {
            waitingSinceNanos = 0;
            lastIdrRequestNanos = 0;
            reported = false;
            frames = 0;
        }
    }

    /**
     * The frame id handed to the decoder, {@code -1} when neural rendering is off.
     */
    private int streamFrameIdOf(VideoFrameData videoFrameData) {
        // -1 tells the decoder that no frame id is attached.
        return useNeuralRendering ? videoFrameData.getFrameId() : -1;
    }

    /**
     * Sends the controller connection once, after the session was established.
     */
    private void sendControllerConnectedCommand() {
        // The flag is set before sending, so even if the send throws it is not retried.
        if (successfullyEstablishedSession && !controllerConnectedCommandSent) {
            controllerConnectedCommandSent = true;
            connectionHandler.sendControllerConnection();
        }
    }

    /**
     * Counts a frame received while no key frame has arrived yet.
     */
    private boolean hasGivenUpOnFirstKeyFrame(FirstKeyFrameWait wait, VideoFrameData videoFrameData, boolean mayGiveUp) {
        return hasGivenUpOnFirstPicture(wait, videoFrameData, mayGiveUp, false);
    }

    /**
     * Counts a key frame the decoder could not turn into a picture while waiting for the first one.
     */
    private boolean hasGivenUpOnDecodingFirstKeyFrame(FirstKeyFrameWait wait, VideoFrameData videoFrameData, boolean mayGiveUp) {
        return hasGivenUpOnFirstPicture(wait, videoFrameData, mayGiveUp, true);
    }

    /**
     * Waits for the first picture: warns once after a while, requests IDR frames at an interval
     * and gives up after the timeout when allowed to.
     *
     * @param decodingKeyFrame whether a key frame arrived but the decoder gave no picture from it
     * @return true when the wait gave up
     */
    private boolean hasGivenUpOnFirstPicture(FirstKeyFrameWait wait, VideoFrameData videoFrameData, boolean mayGiveUp, boolean decodingKeyFrame) {
        long now = System.nanoTime();
        // 0 marks a wait that has not started. A new wait begins at the first frame counted after
        // a reset, not when the thread started.
        if (wait.waitingSinceNanos == 0) {
            wait.waitingSinceNanos = now;
        }
        // The count includes every frame seen during the wait, including key frames that did not
        // decode, which is what the log messages report.
        wait.frames++;
        long waitedInNanos = now - wait.waitingSinceNanos;

        // The timeout is checked before the report, so a wait that already passed 15 s gives up
        // without first logging the warning.
        if (mayGiveUp && waitedInNanos > FIRST_KEY_FRAME_TIMEOUT_IN_NANOS) {
            Logger.error("{} among the first {} frames of the stream in {} ms although one was asked for, giving up. Codec {}, {}",
                    decodingKeyFrame ? "No key frame the decoder could turn into a picture" : "No key frame",
                    wait.frames, TimeUnit.NANOSECONDS.toMillis(waitedInNanos), streamSettings.isHevcEnabled() ? "hevc" : "h264",
                    videoFrameData.describeForDiagnostics());
            publish("ON_VIDEO_NO_KEY_FRAME");
            return true;
        }
        if (!wait.reported && waitedInNanos > FIRST_KEY_FRAME_REPORT_AFTER_IN_NANOS) {
            wait.reported = true;
            Logger.warn("Still waiting for {} after {} frames in {} ms. Codec {}, {}",
                    decodingKeyFrame ? "a key frame the decoder can turn into a picture" : "a key frame",
                    wait.frames, TimeUnit.NANOSECONDS.toMillis(waitedInNanos), streamSettings.isHevcEnabled() ? "hevc" : "h264",
                    videoFrameData.describeForDiagnostics());
        }
        // lastIdrRequestNanos starts at 0, so the first frame of a wait requests an IDR frame at
        // once; after that a request goes out at most every 200 ms while frames keep arriving.
        if (now - wait.lastIdrRequestNanos >= IDR_REQUEST_INTERVAL_IN_NANOS) {
            wait.lastIdrRequestNanos = now;
            connectionHandler.requestIdrFrame();
        }
        return false;
    }

    /**
     * A frame counts as key frame when it carries the key frame indication, or, while waiting
     * for the first key frame, when it is a random access point.
     */
    private static boolean isKeyFrame(VideoFrameData videoFrameData, boolean hevc, byte keyFrameIndication, boolean waitingForFirstKeyFrame) {
        // The 4 and the indication byte are passed through unchanged to VideoFrameData.
        if (videoFrameData.isKeyFrame(4, keyFrameIndication)) {
            return true;
        }
        // Random access points are accepted only before the first key frame, so recovery can start
        // earlier. After that, only the explicit indication marks key frames.
        return waitingForFirstKeyFrame && videoFrameData.isRandomAccessPoint(hevc);
    }

    /**
     * Create the thread which handles decoding and rendering of the video.
     */
    public void startVideoCodecProcessingThread(VideoHeaderInfo videoHeaderInfo) {
        if (isDisposed) {
            return;
        }

        createStreamPerformanceOverlay();

        Runnable runnable;

        if (remotePreferenceModel.getAlwaysRequestKeyFrame()) {
            runnable = () -> {
                final ByteBuffer frameByteBuffer = videoDecoder.getFrameByteBuffer();
                final BlockingQueue<VideoFrameData> videoDataQueue = videoFrameDataBus.getVideoDataQueue();
                // The marker byte depends on the codec chosen when the thread starts; a later
                // codec change is not seen by a running thread.
                final byte keyFrameIndication = streamSettings.isHevcEnabled() ? (byte) 40 : (byte) 101;
                if (isBitstreamParsingEnabled) {
                    Logger.info("Use always request key frame video processing thread with bitstream parsing");
                    long frameBufferAddress = videoDecoder.getByteBufferAddress();
                    handleVideoStreamWithKeyFrameRequestAndBitstreamParsing(videoHeaderInfo, frameByteBuffer, frameBufferAddress, videoDataQueue, keyFrameIndication);
                } else {
                    Logger.info("Use always request key frame video processing thread");
                    handleVideoStreamWithKeyFrameRequest(videoHeaderInfo, frameByteBuffer, videoDataQueue, keyFrameIndication);
                }
            };
        } else {
            runnable = () -> {
                final ByteBuffer frameByteBuffer = videoDecoder.getFrameByteBuffer();
                final BlockingQueue<VideoFrameData> videoDataQueue = videoFrameDataBus.getVideoDataQueue();
                final byte keyFrameIndication = streamSettings.isHevcEnabled() ? (byte) 40 : (byte) 101;

                if (isBitstreamParsingEnabled) {
                    Logger.info("Use standard video processing thread with bitstream parsing");
                    long frameBufferAddress = videoDecoder.getByteBufferAddress();
                    handleVideoStreamWithBitstreamParsing(videoHeaderInfo, frameByteBuffer, frameBufferAddress, videoDataQueue, keyFrameIndication);
                } else {
                    Logger.info("Use standard video processing thread");
                    handleVideoStream(videoHeaderInfo, frameByteBuffer, videoDataQueue, keyFrameIndication);
                }
            };
        }

        // Daemon so a still-running decode loop does not keep the JVM alive at exit.
        videoCodecProcessingThread = new Thread(runnable);
        videoCodecProcessingThread.setDaemon(true);
        videoCodecProcessingThread.setName("VideoProcessingThread");
        try {
            videoCodecProcessingThread.setPriority(Thread.NORM_PRIORITY + 2);
        } catch (SecurityException _ignore) {
            // No permission to set thread priority
        }
        videoCodecProcessingThread.start();
    }

    /**
     * Data handling for the video stream.
     * Optimized for filtering out unwanted I and P frames and asking often for I frames.
     * Please edit with caution.
     *
     * @param videoHeaderInfo    video header info class
     * @param frameByteBuffer    frame byte buffer
     * @param videoDataQueue     video data queue
     * @param keyFrameIndication byte that marks a key frame
     */
    private void handleVideoStreamWithKeyFrameRequest(VideoHeaderInfo videoHeaderInfo, ByteBuffer frameByteBuffer, BlockingQueue<VideoFrameData> videoDataQueue, byte keyFrameIndication) {

        final byte[] initBuffer = getInitVideoHeaderBuffer(videoHeaderInfo.getVideoHeader().getVideoHeader());
        final boolean hevc = streamSettings.isHevcEnabled();

        final FirstKeyFrameWait firstKeyFrameWait = new FirstKeyFrameWait();
        boolean receivedFirstKeyFrame = false;

        try {
            int nextExpectedFrameId = 1;
            while (!isDisposed) {
                // The buffer is reset on every pass, including polls that time out, so the header
                // prefix is written again before each frame while waiting.
                frameByteBuffer.clear();
                if (!receivedFirstKeyFrame) {
                    // Before the first I-Frame append for a successful decoding the header data at the beginning each packet
                    frameByteBuffer.put(initBuffer);
                }

                // The short poll keeps isDisposed checked about every 8 ms even when no frames
                // arrive.
                final VideoFrameData videoFrameData = videoDataQueue.poll(8, TimeUnit.MILLISECONDS);
                if (videoFrameData == null) {
                    continue;
                }

                // On a read failure this mode requests an IDR frame at once instead of waiting for
                // a damage report.
                boolean result = videoFrameData.getVideoFrameData(frameByteBuffer);
                if (!result) {
                    // The frame data could not be read, ask for an I-Frame.
                    connectionHandler.requestIdrFrame();
                    continue;
                }
                frameByteBuffer.flip();

                final boolean isKeyFrame = isKeyFrame(videoFrameData, hevc, keyFrameIndication, !receivedFirstKeyFrame);
                if (!receivedFirstKeyFrame && !isKeyFrame) {
                    // still waiting for the first key frame
                    if (hasGivenUpOnFirstKeyFrame(firstKeyFrameWait, videoFrameData, true)) {
                        return;
                    }
                    continue;
                }

                AVFrame frame = videoDecoder.decodeFrame(isKeyFrame, frameByteBuffer.limit(), streamFrameIdOf(videoFrameData));
                // Before the first picture a failed decode feeds the same wait, so it can still
                // time out and end the thread.
                if (frame == null && !receivedFirstKeyFrame) {
                    if (hasGivenUpOnDecodingFirstKeyFrame(firstKeyFrameWait, videoFrameData, true)) {
                        return;
                    }
                    continue;
                }
                if (frame == null) {
                    // After the first picture a failed decode asks for a key frame only when the
                    // decoder reports that it cannot recover on its own.
                    if (videoDecoder.needsKeyFrameToRecover()) {
                        requestIdrFrameForDamagedFrame();
                    }
                    continue;
                }
                // Published only on the transition, so listeners get ON_FIRST_I_FRAME once per
                // thread in these modes.
                if (!receivedFirstKeyFrame) {
                    publish("ON_FIRST_I_FRAME");
                }
                receivedFirstKeyFrame = true;
                final boolean beingDamaged = videoDecoder.wasLastFrameDamaged();

                rendererCallback.accept(frame);

                // A gap in frame ids means frames were lost in between, so a fresh IDR frame is
                // requested even when this frame decoded cleanly. A damaged frame only triggers
                // the damage request when no gap was seen, so one frame never sends both requests.
                if (nextExpectedFrameId != videoFrameData.getFrameId()) {
                    connectionHandler.requestIdrFrame();
                } else if (beingDamaged) {
                    requestIdrFrameForDamagedFrame();
                }
                // The id counter wraps after 65535 (Short.MAX_VALUE * 2 + 1) back to 0. The check
                // looks at the expected id, not the received one, so after expecting 65535 the
                // next expected id is 0 whatever frame arrived.
                nextExpectedFrameId = nextExpectedFrameId == Short.MAX_VALUE * 2 + 1 ? 0 : videoFrameData.getFrameId() + 1;
            }
        } catch (InterruptedException _ignore) {
        } catch (Throwable e) {
            Logger.error(e, "Video codec processing thread crashed");
        } finally {
            Logger.info("Video processing thread is closed, finally block is called");

            // Video frame data is cleaned up before the decoder is disposed
            try {
                // The order keeps frame data from outliving the decoder that may still reference
                // it.
                VideoFrameData.cleanUpVideoFrameData();
            } catch (Exception _ignore) {
            }
            try {
                videoDecoder.disposeDecoder();
            } catch (Exception _ignore) {
            }
            frameByteBuffer.clear();
        }
    }

    /**
     * Data handling for the video stream without key frame requests.
     * Optimized for filtering out unwanted I and P frames.
     * Please edit with caution.
     *
     * @param videoHeaderInfo    video header info class
     * @param frameByteBuffer    frame byte buffer
     * @param videoDataQueue     video data queue
     * @param keyFrameIndication byte that marks a key frame
     */
    private void handleVideoStream(VideoHeaderInfo videoHeaderInfo, ByteBuffer frameByteBuffer, BlockingQueue<VideoFrameData> videoDataQueue, byte keyFrameIndication) {
        final byte[] initBuffer = getInitVideoHeaderBuffer(videoHeaderInfo.getVideoHeader().getVideoHeader());
        final boolean hevc = streamSettings.isHevcEnabled();
        final FirstKeyFrameWait firstKeyFrameWait = new FirstKeyFrameWait();

        boolean receivedFirstKeyFrame = false;
        try {
            while (!isDisposed) {
                frameByteBuffer.clear();
                if (!receivedFirstKeyFrame) {
                    // Before the first I-Frame append for a successful decoding the header data at the beginning each packet
                    frameByteBuffer.put(initBuffer);
                }

                final VideoFrameData videoFrameData = videoDataQueue.poll(8, TimeUnit.MILLISECONDS);
                if (videoFrameData == null) {
                    continue;
                }

                boolean result = videoFrameData.getVideoFrameData(frameByteBuffer);
                // Unlike the key frame request modes, an unreadable frame is skipped silently
                // here.
                if (!result) {
                    continue;
                }
                frameByteBuffer.flip();

                final boolean isKeyFrame = isKeyFrame(videoFrameData, hevc, keyFrameIndication, !receivedFirstKeyFrame);
                if (!receivedFirstKeyFrame && !isKeyFrame) {
                    // still waiting for the first key frame
                    if (hasGivenUpOnFirstKeyFrame(firstKeyFrameWait, videoFrameData, true)) {
                        return;
                    }
                    continue;
                }

                AVFrame frame = videoDecoder.decodeFrame(isKeyFrame, frameByteBuffer.limit(), streamFrameIdOf(videoFrameData));
                if (frame == null && !receivedFirstKeyFrame) {
                    if (hasGivenUpOnDecodingFirstKeyFrame(firstKeyFrameWait, videoFrameData, true)) {
                        return;
                    }
                    continue;
                }
                if (frame == null) {
                    if (videoDecoder.needsKeyFrameToRecover()) {
                        requestIdrFrameForDamagedFrame();
                    }
                    continue;
                }
                if (!receivedFirstKeyFrame) {
                    publish("ON_FIRST_I_FRAME");
                }
                receivedFirstKeyFrame = true;
                final boolean beingDamaged = videoDecoder.wasLastFrameDamaged();

                rendererCallback.accept(frame);

                if (beingDamaged) {
                    requestIdrFrameForDamagedFrame();
                }
            }
        } catch (InterruptedException _ignore) {
        } catch (Throwable e) {
            Logger.error(e, "Video codec processing thread crashed");
        } finally {
            Logger.info("Video processing thread is closed, finally block is called");

            // Video frame data is cleaned up before the decoder is disposed
            try {
                VideoFrameData.cleanUpVideoFrameData();
            } catch (Exception _ignore) {
            }
            try {
                videoDecoder.disposeDecoder();
            } catch (Exception _ignore) {
            }

            frameByteBuffer.clear();
        }
    }

    /**
     * Data handling for the video stream with key frame requests and bitstream parsing enabled for slice handling.
     * Optimized for filtering out unwanted I and P frames and asking often for I frames.
     * For P frames error detection and handling is added before passing them on to the decoder.
     * Please edit with caution.
     *
     * @param videoHeaderInfo    video header info class
     * @param frameByteBuffer    frame byte buffer
     * @param frameBufferAddress native address of the frame byte buffer
     * @param videoDataQueue     video data queue
     * @param keyFrameIndication byte that marks a key frame
     */
    private void handleVideoStreamWithKeyFrameRequestAndBitstreamParsing(VideoHeaderInfo videoHeaderInfo, ByteBuffer frameByteBuffer, long frameBufferAddress, BlockingQueue<VideoFrameData> videoDataQueue, byte keyFrameIndication) {
        final boolean hdrEnabled = streamSettings.isHdrEnabled();
        final CodecType codecType = streamSettings.isHevcEnabled() ? CodecType.HEVC : CodecType.H264;
        final BitstreamDecoder bitstreamDecoder = new BitstreamDecoder();
        // The mode passed to init is 0 for H.264, 1 for HEVC and 2 for HEVC with HDR.
        bitstreamDecoder.init(Objects.equals(CodecType.H264, codecType) ? 0 : hdrEnabled ? 2 : 1);
        // On a header parse failure the native decoder is destroyed before falling back, because
        // the finally block below is never reached on this path.
        if (!bitstreamDecoder.parseHeader(videoHeaderInfo.getVideoHeader().getVideoHeader())) {
            bitstreamDecoder.destroy();
            Logger.warn("Video handling with bitstream requested but header could not be parsed, fallback to standard video processing");
            handleVideoStreamWithKeyFrameRequest(videoHeaderInfo, frameByteBuffer, videoDataQueue, keyFrameIndication);
            return;
        }

        byte[] initBuffer = getInitVideoHeaderBuffer(videoHeaderInfo.getVideoHeader().getVideoHeader());
        boolean receivedFirstKeyFrame = false;
        boolean decodedAKeyFrame = false;
        final boolean hevc = streamSettings.isHevcEnabled();
        final FirstKeyFrameWait firstKeyFrameWait = new FirstKeyFrameWait();

        int currentVideoProfile = videoHeaderInfo.getCurrentIndex();

        // Direct buffer in native byte order so the native slice parser can write its output into
        // it.
        final ByteBuffer outByteBuffer = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder());
        final BitstreamSlice bitstreamSlice = new BitstreamSlice(BitstreamSlice.SliceType.UNKNOWN, 0);
        final int[] referenceFrames = new int[16];
        Arrays.fill(referenceFrames, -1);

        try {
            int nextExpectedFrameId = 1;
            while (!isDisposed) {
                frameByteBuffer.clear();

                final VideoFrameData videoFrameData = videoDataQueue.poll(8, TimeUnit.MILLISECONDS);
                if (videoFrameData == null) {
                    continue;
                }
                final int currentFrameIndex = videoFrameData.getFrameId();
                // A new adaptive stream index means the resolution or header changed. The new
                // header must be parsed and sent again, and the reference history no longer
                // applies.
                final boolean adaptiveStreamIndexChanged = currentVideoProfile != videoFrameData.getAdaptiveStreamIndex();
                if (adaptiveStreamIndexChanged) {
                    List<ResolutionPayload> availableVideoHeaders = videoHeaderInfo.getAvailableVideoHeaders();
                    int newAdaptiveStreamIndex = videoFrameData.getAdaptiveStreamIndex();
                    // An out-of-range index is dropped before currentVideoProfile changes, so
                    // every later frame with that index is checked and dropped again.
                    if (newAdaptiveStreamIndex < 0 || newAdaptiveStreamIndex >= availableVideoHeaders.size()) {
                        Logger.warn("New adaptive stream index received but was illegale index {}, available video headers {}, drop frame", newAdaptiveStreamIndex, availableVideoHeaders.size());
                        continue;
                    }
                    currentVideoProfile = videoFrameData.getAdaptiveStreamIndex();
                    final ResolutionPayload resolutionPayload = availableVideoHeaders.get(newAdaptiveStreamIndex);

                    // Only a successfully parsed header restarts the key frame wait and clears the
                    // references. If parsing fails, slices are still parsed against the previous
                    // header, but the new init data is used anyway.
                    if (bitstreamDecoder.parseHeader(resolutionPayload.getVideoHeader())) {
                        receivedFirstKeyFrame = false;
                        firstKeyFrameWait.reset();
                        Arrays.fill(referenceFrames, -1);
                    } else {
                        Logger.warn("New adaptive stream index received but bitstream decoder could not parse header");
                    }
                    initBuffer = getInitVideoHeaderBuffer(resolutionPayload.getVideoHeader());
                }

                // The header data is prefixed on the frame that changed the index even when a key
                // frame was already received, because the decoder needs the new parameters.
                if (!receivedFirstKeyFrame || adaptiveStreamIndexChanged) {
                    // Before the first I-Frame append for a successful decoding the header data at the beginning each packet
                    frameByteBuffer.put(initBuffer);
                }

                final boolean result = videoFrameData.getVideoFrameData(frameByteBuffer);
                if (!result) {
                    // The frame data could not be read, ask for an I-Frame.
                    connectionHandler.requestIdrFrame();
                    continue;
                }
                frameByteBuffer.flip();

                final boolean isKeyFrame = isKeyFrame(videoFrameData, hevc, keyFrameIndication, !receivedFirstKeyFrame);
                if (!receivedFirstKeyFrame && !isKeyFrame) {
                    // still waiting for the first key frame
                    if (hasGivenUpOnFirstKeyFrame(firstKeyFrameWait, videoFrameData, !decodedAKeyFrame)) {
                        return;
                    }
                    continue;
                }

                // recovered is set only by a successful reference rewrite. success stays true when
                // slice parsing itself fails, so unparsed frames still go to the decoder.
                boolean recovered = false;
                boolean success = true;
                if (bitstreamDecoder.parseSlice(frameBufferAddress, frameByteBuffer.limit(), outByteBuffer, bitstreamSlice)) {
                    outByteBuffer.flip();

                    // Always check what our P slice references and correct the stuff from stream
                    if (bitstreamSlice.getSliceType() == BitstreamSlice.SliceType.P && bitstreamSlice.getReferenceFrame() != 0xff) {
                        // Check if we have the frame the slice references
                        int referenceFrameIndex = currentFrameIndex - bitstreamSlice.getReferenceFrame() - 1;

                        // Negative indices near the start of the stream are not checked, so those
                        // slices pass through unchanged.
                        if (referenceFrameIndex >= 0 && !hasReferenceFrame(referenceFrames, referenceFrameIndex)) {
                            // Let's see if it has an earlier reference that we have
                            for (int i = bitstreamSlice.getReferenceFrame() + 1; i < 16; i++) {
                                int refFrameIndexNew = currentFrameIndex - i - 1;
                                if (hasReferenceFrame(referenceFrames, refFrameIndexNew)) {
                                    // Set the earlier reference frame that we do have
                                    if (bitstreamDecoder.setReferenceFrame(frameBufferAddress, frameByteBuffer.limit(), i)) {
                                        recovered = true;
                                    }
                                    break;
                                }
                            }
                            // A missing reference with no usable substitute marks the frame as
                            // failed, so it is never passed to the decoder.
                            if (!recovered) {
                                success = false;
                            }
                        }
                    }
                }

                // If no usable reference frame was found, then ask for an IDR frame
                if (!success) {
                    connectionHandler.requestIdrFrame();
                    continue;
                }

                AVFrame frame = videoDecoder.decodeFrame(isKeyFrame, frameByteBuffer.limit(), streamFrameIdOf(videoFrameData));
                if (frame == null && !receivedFirstKeyFrame) {
                    if (hasGivenUpOnDecodingFirstKeyFrame(firstKeyFrameWait, videoFrameData, !decodedAKeyFrame)) {
                        return;
                    }
                    continue;
                }
                if (frame == null) {
                    if (videoDecoder.needsKeyFrameToRecover()) {
                        requestIdrFrameForDamagedFrame();
                    }
                    continue;
                }

                // Only frames that produced a picture become reference candidates, so later P
                // slices are never redirected to a frame the decoder did not hold.
                addReferenceFrame(referenceFrames, currentFrameIndex);
                // decodedAKeyFrame is never reset on a stream change, so ON_FIRST_I_FRAME is
                // published only once per thread, unlike receivedFirstKeyFrame.
                if (!decodedAKeyFrame) {
                    publish("ON_FIRST_I_FRAME");
                }
                decodedAKeyFrame = true;
                receivedFirstKeyFrame = true;
                final boolean beingDamaged = videoDecoder.wasLastFrameDamaged();

                rendererCallback.accept(frame);

                if (nextExpectedFrameId != videoFrameData.getFrameId()) {
                    connectionHandler.requestIdrFrame();
                } else if (beingDamaged) {
                    requestIdrFrameForDamagedFrame();
                }
                // Same wrap rule as the non-parsing loop: after expecting 65535 the next expected
                // id is 0, otherwise it is the received id plus one.
                nextExpectedFrameId = nextExpectedFrameId == Short.MAX_VALUE * 2 + 1 ? 0 : videoFrameData.getFrameId() + 1;
            }
        } catch (InterruptedException _ignore) {
        } catch (Throwable e) {
            Logger.error(e, "Video codec processing thread crashed");
        } finally {
            Logger.info("Video processing thread is closed, finally block is called");

            // Video frame data is cleaned up before the decoder is disposed
            try {
                // The bitstream decoder is destroyed first, ahead of the frame data and the video
                // decoder.
                bitstreamDecoder.destroy();
            } catch (Exception _ignore) {
            }
            try {
                VideoFrameData.cleanUpVideoFrameData();
            } catch (Exception _ignore) {
            }
            try {
                videoDecoder.disposeDecoder();
            } catch (Exception _ignore) {
            }
            frameByteBuffer.clear();
        }
    }
}
