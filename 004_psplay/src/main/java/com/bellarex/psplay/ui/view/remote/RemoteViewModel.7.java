package com.bellarex.psplay.ui.view.remote;

import com.bellarex.opuscodec.OpusCodec;
import com.bellarex.opuscodec.OpusEncoder;
import com.bellarex.psplay.ui.gamepad.TouchPadDataListener;
import com.bellarex.psplay.util.AudioUtil;
import com.bellarex.psplay.video.decoder.CodecType;
import com.bellarex.psplay.video.decoder.VideoDecoder;
import com.bellarex.psplay.video.decoder.VideoDecoderEventListener;
import com.bellarex.remoteplay.connection.PSConnectionHandler;
import com.bellarex.remoteplay.connection.PSConnectionListener;
import com.bellarex.remoteplay.data.ResolutionPayload;
import com.bellarex.remoteplay.data.VideoHeaderInfo;
import com.bellarex.remoteplay.handler.video.VideoFrameData;
import com.bellarex.remoteplay.message.audio.AudioMessage;
import com.bellarex.remoteplay.registration.PSRegistrationModel;
import com.bellarex.remoteplay.setting.StreamSettings;
import com.bellarex.remoteplay.util.ByteUtil;
import com.bellarex.streamutils.audio.AudioHelper;
import com.bellarex.streamutils.bitstream.BitstreamDecoder;
import com.bellarex.streamutils.bitstream.BitstreamSlice;

import de.saxsys.mvvmfx.ViewModel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.tinylog.Logger;

public class RemoteViewModel implements ViewModel, PSConnectionListener, VideoDecoderEventListener, TouchPadDataListener {

    private final static int REFERENCE_FRAMES_COUNT = 16;

    private static final long VIDEO_DAMAGE_IDR_REQUEST_COOLDOWN_NS = 100_000_000L;

    private static final class FirstKeyFrameWait {
        private long waitingSinceNanos;
        private long lastIdrRequestNanos;
        private boolean reported;
        private int frames;

        private void reset() {
            waitingSinceNanos = 0L;
            lastIdrRequestNanos = 0L;
            reported = false;
            frames = 0;
        }
    }

    private final PSRegistrationModel psRegistrationModel;
    private final Consumer<AVFrame> rendererCallback;

    private volatile StreamSettings streamSettings;

    private final VideoDecoder videoDecoder;

    private final PSConnectionHandler connectionHandler;

    private volatile boolean isDisposed = false;
    private long lastDamagedFrameIdrRequestNanos = 0L;

    private Thread videoCodecProcessingThread;
    private Thread audioRecordingProcessingThread;

    private volatile boolean micRequestSent = false;
    private volatile boolean opusLibInitialized = false;
    private volatile boolean audioThreadPaused = false;
    private volatile int usedTakionVersion;

    private TargetDataLine microphone;

    /**
     * Runs on the video thread until dispose or interrupt. Each frame is checked against the
     * tracked reference frames before decoding. A P-slice whose reference has left the list is
     * pointed at an older tracked frame, or dropped. If the first header cannot be parsed, this
     * falls back to handleVideoStream and does not return here.
     */
    private void handleVideoStreamWithBitstreamParsing(VideoHeaderInfo videoHeaderInfo, ByteBuffer frameByteBuffer, long frameBufferAddress, BlockingQueue<VideoFrameData> videoDataQueue, byte keyFrameIndication) {
        final boolean hdrEnabled = streamSettings.isHdrEnabled();
        final CodecType codecType = streamSettings.isHevcEnabled() ? CodecType.HEVC : CodecType.H264;

        BitstreamDecoder bitstreamDecoder = new BitstreamDecoder();
        // The parser mode is 0 for H264, 1 for HEVC and 2 for HEVC with HDR.
        bitstreamDecoder.init(Objects.equals(CodecType.H264, codecType) ? 0 : (hdrEnabled ? 2 : 1));

        if (!bitstreamDecoder.parseHeader(videoHeaderInfo.getVideoHeader().getVideoHeader())) {
            bitstreamDecoder.destroy();
            Logger.warn("Video handling with bitstream requested but header could not be parsed, fallback to standard video processing");
            handleVideoStream(videoHeaderInfo, frameByteBuffer, videoDataQueue, keyFrameIndication);
            return;
        }

        byte[] initBuffer = getInitVideoHeaderBuffer(videoHeaderInfo.getVideoHeader().getVideoHeader());
        boolean receivedFirstKeyFrame = false;
        boolean decodedAKeyFrame = false;
        final boolean hevc = streamSettings.isHevcEnabled();
        final FirstKeyFrameWait firstKeyFrameWait = new FirstKeyFrameWait();
        int currentVideoProfile = videoHeaderInfo.getCurrentIndex();

        VideoFrameData videoFrameData;

        ByteBuffer outByteBuffer = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder());

        BitstreamSlice bitstreamSlice = new BitstreamSlice(BitstreamSlice.SliceType.UNKNOWN, 0);
        int[] referenceFrames = new int[REFERENCE_FRAMES_COUNT];
        Arrays.fill(referenceFrames, -1);
        int bitstreamParsingErrorCounter = 0;

        try {
            while (!isDisposed) {
                // The buffer is refilled from position zero for every frame. frameBufferAddress
                // must be the native address of this same buffer, because the parser reads the
                // frame through that address, not through the ByteBuffer.
                frameByteBuffer.clear();

                //poll returns null after timeout
                videoFrameData = videoDataQueue.poll(8, TimeUnit.MILLISECONDS);
                if (videoFrameData == null) {
                    continue;
                }

                final int currentFrameIndex = videoFrameData.getFrameId();

                //adaptive stream
                boolean adaptiveStreamIndexChanged = currentVideoProfile != videoFrameData.getAdaptiveStreamIndex();
                if (adaptiveStreamIndexChanged) {
                    //"Reset" bitstream parser if new header is received
                    List<ResolutionPayload> availableVideoHeaders = videoHeaderInfo.getAvailableVideoHeaders();

                    final int newAdaptiveStreamIndex = videoFrameData.getAdaptiveStreamIndex();
                    // An index outside the available headers drops the frame. currentVideoProfile
                    // stays unchanged, so the next frame is checked against the old profile again.
                    if (newAdaptiveStreamIndex < 0 || newAdaptiveStreamIndex >= availableVideoHeaders.size()) {
                        Logger.warn("New adaptive stream index received but was illegale index {}, available video headers {}, drop frame", newAdaptiveStreamIndex, availableVideoHeaders.size());
                        continue;
                    }

                    currentVideoProfile = videoFrameData.getAdaptiveStreamIndex();
                    ResolutionPayload resolutionPayload = availableVideoHeaders.get(newAdaptiveStreamIndex);

                    // The decoder state is reset only when the new header parses. initBuffer is
                    // replaced either way, so the decoder still receives the new header.
                    if (bitstreamDecoder.parseHeader(resolutionPayload.getVideoHeader())) {
                        receivedFirstKeyFrame = false; //Include header in first frame
                        firstKeyFrameWait.reset();
                        bitstreamParsingErrorCounter = 0;
                        Arrays.fill(referenceFrames, -1);
                    } else {
                        Logger.warn("New adaptive stream index received but bitstream decoder could not parse header");
                    }

                    //Add new video profile
                    initBuffer = getInitVideoHeaderBuffer(resolutionPayload.getVideoHeader());
                }

                // The header bytes come before the frame data, so they count in limit() and in the
                // size passed to the parser and decoder.
                if (!receivedFirstKeyFrame || adaptiveStreamIndexChanged) {
                    //Need to add video header either if it's the first key frame or the profile has changed
                    frameByteBuffer.put(initBuffer);
                }

                boolean result = videoFrameData.getVideoFrameData(frameByteBuffer);

                if (!result) {
                    continue; //An error occurred, drop frame
                }
                frameByteBuffer.flip();

                //Check if key frame
                boolean isKeyFrame = isKeyFrame(videoFrameData, hevc, keyFrameIndication, !receivedFirstKeyFrame);

                //Decode frame
                if (!receivedFirstKeyFrame && !isKeyFrame) {
                    //wait for key frame
                    if (hasGivenUpOnFirstKeyFrame(firstKeyFrameWait, videoFrameData, !decodedAKeyFrame)) {
                        return;
                    }
                } else {
                    boolean recovered = false;
                    boolean success = true;

                    //Check if reference frame is still in dpb, if not try to recover
                    if (bitstreamDecoder.parseSlice(frameBufferAddress, frameByteBuffer.limit(), outByteBuffer, bitstreamSlice)) {
                        outByteBuffer.flip();

                        if (bitstreamSlice.getSliceType() == BitstreamSlice.SliceType.P && bitstreamSlice.getReferenceFrame() != 255) {
                            // P-slice references count back from the previous frame: reference 0
                            // means currentFrameIndex - 1, so frame 100 with reference 2 needs
                            // frame 97 in the list.
                            int referenceFrameIndex = currentFrameIndex - bitstreamSlice.getReferenceFrame() - 1;

                            if (referenceFrameIndex >= 0 && !hasReferenceFrame(referenceFrames, referenceFrameIndex)) {
                                //If desired reference frame is not in dpb, find a frame that is available and set it
                                for (int i = bitstreamSlice.getReferenceFrame() + 1; i < REFERENCE_FRAMES_COUNT; i++) {
                                    int refFrameIndexNew = currentFrameIndex - i - 1;
                                    if (hasReferenceFrame(referenceFrames, refFrameIndexNew)) {
                                        if (bitstreamDecoder.setReferenceFrame(frameBufferAddress, frameByteBuffer.limit(), i)) {
                                            recovered = true;
                                        }
                                        break;
                                    }
                                }

                                if (!recovered) {
                                    //Can not decode frame without recovery point available
                                    success = false;
                                }
                            }
                        }
                    }

                    if (!success) {
                        //If there are multiple bitstream parsing errors, request key frame
                        bitstreamParsingErrorCounter++;
                        // A key frame is requested only after more than 60 frames in a row could
                        // not be recovered. Any successful check resets the count.
                        if (bitstreamParsingErrorCounter > 60) {
                            bitstreamParsingErrorCounter = 0;
                            connectionHandler.requestIdrFrame();
                        }

                        continue; //Frame can't be decoded, try next frame
                    } else {
                        bitstreamParsingErrorCounter = 0;
                    }

                    AVFrame frame = videoDecoder.decodeFrame(isKeyFrame, frameByteBuffer.limit(), streamFrameIdOf(videoFrameData));
                    // Before the first good picture, a failed decode goes through the give-up
                    // check rather than the damaged-frame path.
                    if (frame == null && !receivedFirstKeyFrame) {
                        if (hasGivenUpOnDecodingFirstKeyFrame(firstKeyFrameWait, videoFrameData, !decodedAKeyFrame)) {
                            return;
                        }
                    } else if (frame == null) {
                        if (videoDecoder.needsKeyFrameToRecover()) {
                            requestIdrFrameForDamagedFrame();
                        }

                        continue; //Frame can't be decoded, try next frame
                    } else {
                        // Only frames that actually produced a picture become candidates for later
                        // reference recovery.
                        addReferenceFrame(referenceFrames, currentFrameIndex);
                        if (!decodedAKeyFrame) {
                            publish("ON_FIRST_I_FRAME");
                        }
                        decodedAKeyFrame = true;
                        receivedFirstKeyFrame = true;
                        // Whether the frame was damaged is read before the frame is handed to the
                        // renderer.
                        boolean frameWasDamaged = videoDecoder.wasLastFrameDamaged();
                        rendererCallback.accept(frame);
                        if (frameWasDamaged) {
                            requestIdrFrameForDamagedFrame();
                        }
                    }
                }
            }
        } catch (InterruptedException ignored) {
        } catch (Throwable t) {
            Logger.error(t, "Video codec processing thread crashed");
        } finally {
            Logger.info("Video processing thread is closed, finally block is called");
            // Each cleanup step is wrapped on its own, so a failure in one does not skip the ones
            // after it.
            try {
                bitstreamDecoder.destroy();
            } catch (Exception ignored) {
            }

            try {
                VideoFrameData.cleanUpVideoFrameData();
            } catch (Exception ignored) {
            }

            try {
                videoDecoder.disposeDecoder();
            } catch (Exception ignored) {
            }

            frameByteBuffer.clear();
        }
    }

    /**
     * Calls within 100 ms of the last request are dropped, so a burst of damaged frames leads to
     * at most one request every 100 ms. This field is only touched by the video thread.
     */
    private void requestIdrFrameForDamagedFrame() {
        long now = System.nanoTime();
        if (now - lastDamagedFrameIdrRequestNanos < VIDEO_DAMAGE_IDR_REQUEST_COOLDOWN_NS) {
            return;
        }
        lastDamagedFrameIdrRequestNanos = now;
        connectionHandler.requestIdrFrame();
    }

    /**
     * Keeps up to REFERENCE_FRAMES_COUNT decoded frame ids. While slot 0 is -1, the array fills
     * from the end towards the front. Once slot 0 is taken, every entry shifts one place right,
     * the oldest at index 15 falls off, and the new id goes into slot 0. The array must start
     * filled with -1 for this to work.
     */
    public static void addReferenceFrame(int[] referenceFrames, int frame) {
        //Check if adding the frame exceeds number of reference frames
        if (referenceFrames[0] != -1) {
            // The copy handles the overlapping source and target ranges correctly, so this is a
            // one-step right shift.
            System.arraycopy(referenceFrames, 0, referenceFrames, 1, REFERENCE_FRAMES_COUNT - 1);
            referenceFrames[0] = frame;
        } else {
            for (int i = REFERENCE_FRAMES_COUNT - 1; i >= 0; i--) {
                if (referenceFrames[i] == -1) {
                    referenceFrames[i] = frame;
                    break;
                }
            }
        }
    }

    public static boolean hasReferenceFrame(int[] referenceFrames, int frame) {
        for (int refFrame : referenceFrames) {
            if (refFrame == frame) {
                return true;
            }
        }

        return false;
    }

    private void stopVideoCodecProcessingThread(boolean waitForFinish) {
        Thread curThread = videoCodecProcessingThread;
        if (curThread != null) {
            try {
                curThread.interrupt();
                if (waitForFinish) {
                    // After 150 ms this returns even if the thread is still running.
                    curThread.join(150L); //Give thread 150ms to exit
                }
            } catch (SecurityException | InterruptedException ignored) {
            }
        }
    }

    private void startAudioRecordingProcessingThread(int channelCount, Mixer.Info mixerInfo) {
        audioRecordingProcessingThread = new Thread(() -> {
            if (!opusLibInitialized) {
                try {
                    OpusCodec.setupWithTemporaryFolder();
                } catch (IOException e) {
                    return;
                }
                opusLibInitialized = true;
            }

            OpusEncoder opusEncoder = null;
            int currentChannelCount = channelCount;
            String currentNeedle = AudioUtil.normalize(AudioHelper.getDefaultInputDeviceNameSafe());
            long lastPollNs = System.nanoTime();
            long lastReopenAttemptNs = 0L;
            final long REOPEN_COOLDOWN_NS = 1_000_000_000L;

            try {
                opusEncoder = new OpusEncoder();
                // The encoder always works on 48 kHz stereo input. Mono capture is widened to
                // stereo before encoding.
                opusEncoder.initEncoder(48000, 2, 2051);

                boolean useTakionV20 = psRegistrationModel.isPS5() && usedTakionVersion >= 20;

                AudioMessage audioMessage = new AudioMessage(useTakionV20);

                // This holds 960 bytes per channel, enough for 480 stereo 16-bit samples, the size
                // of one 10 ms frame at 48 kHz.
                byte[] readBuffer = new byte[1920];
                byte[] stereoBuffer = new byte[1920];
                // Three rotating 40-byte output buffers. The encoder writes into a pooled buffer
                // that may still sit in audioStack, which is why blocks kept for the next message
                // are copied.
                byte[][] bufferPool = new byte[][]{new byte[40], new byte[40], new byte[40]};
                Deque<byte[]> audioStack = new ArrayDeque<>();
                boolean isPS5 = psRegistrationModel.isPS5();

                int audioFrameIndex = -1; //so first frame index is 0
                int readErrorCounter = 0;
                final int maxErrorCount = 250;

                // Open microphone
                String initialPolledNeedle = AudioUtil.normalize(AudioHelper.getDefaultInputDeviceNameSafe());
                // Close microphone before reopening
                closeMicrophoneResource();
                AudioUtil.MicHandle mic = null;
                try {
                    // Explicitly try the exact initial format first (stereo or mono)
                    AudioFormat initialFmt = (currentChannelCount == 2) ? AudioUtil.FORMAT_STEREO : AudioUtil.FORMAT_MONO;
                    DataLine.Info initialInfo = new DataLine.Info(TargetDataLine.class, initialFmt);
                    if (mixerInfo != null) {
                        Mixer m = AudioSystem.getMixer(mixerInfo);
                        if (m.isLineSupported(initialInfo)) {
                            TargetDataLine line = (TargetDataLine) m.getLine(initialInfo);
                            // With 960 bytes per channel, the line buffer holds about ten reads:
                            // 19200 bytes for stereo and 9600 for mono.
                            int realBufferLength = 960 * currentChannelCount;
                            int lineBufferBytes = realBufferLength * 10;
                            try {
                                line.open(initialFmt, lineBufferBytes);
                            } catch (Exception tryExact) {
                                // Try without explicit buffer size
                                line.open(initialFmt);
                            }
                            line.start();
                            mic = new AudioUtil.MicHandle(line, currentChannelCount, currentNeedle);
                        }
                    } else if (AudioSystem.isLineSupported(initialInfo)) {
                        TargetDataLine line = (TargetDataLine) AudioSystem.getLine(initialInfo);
                        int realBufferLength = 960 * currentChannelCount;
                        int lineBufferBytes = realBufferLength * 10;
                        try {
                            line.open(initialFmt, lineBufferBytes);
                        } catch (Exception tryExact) {
                            line.open(initialFmt);
                        }
                        line.start();
                        mic = new AudioUtil.MicHandle(line, currentChannelCount, currentNeedle);
                    }
                } catch (Throwable ignored) {
                }

                if (mic == null) {
                    // Fallback to generic open
                    mic = AudioUtil.openBestMicOrNull();
                }
                if (mic == null) {
                    Logger.warn("Audio recording line not supported, could not start audio recording");
                    return;
                }
                microphone = mic.getLine();
                currentChannelCount = mic.getChannelCount();
                // Align tracked needle with the opened device
                currentNeedle = initialPolledNeedle.isEmpty() ? mic.getDefaultDeviceNeedle() : initialPolledNeedle;
                lastPollNs = System.nanoTime();

                //Send mic request only once
                if (!micRequestSent) {
                    micRequestSent = true;
                    connectionHandler.sendMicrophoneRequest();
                } else {
                    resumeAudioRecording();
                }

                //Wait a little before sending audio
                Thread.sleep(500);

                int bufferIndex = 0;

                while (!isDisposed) {
                    if (audioThreadPaused) {
                        // While paused, do not read from the line
                        readErrorCounter = 0;
                        Thread.sleep(150);
                        continue;
                    }

                    // Periodic polling of default input device name
                    long nowNs = System.nanoTime();
                    // Default-device polling runs at most every 2 s. Between polls the current
                    // name is reused, so a rename cannot be detected.
                    boolean doPoll = (nowNs - lastPollNs) >= 2_000_000_000L; // poll ~every 2s
                    String newNeedle = doPoll ? AudioUtil.normalize(AudioHelper.getDefaultInputDeviceNameSafe()) : currentNeedle;
                    if (AudioUtil.shouldSwitchDevice(currentNeedle, newNeedle, readErrorCounter, maxErrorCount, nowNs, lastPollNs)) {
                        if (doPoll) lastPollNs = nowNs;
                        // Swap logic with cooldown and retry gating
                        boolean nameChanged = !newNeedle.isEmpty() && !newNeedle.equals(currentNeedle);
                        // A device is treated as failing after more than 83 errors in a row, that
                        // is maxErrorCount / 3 with integer division. A full reopen needs more
                        // than 250.
                        boolean failing = readErrorCounter > (maxErrorCount / 3);
                        if (nameChanged || failing) {
                            // Reopen attempts are at least 1 s apart. If a reopen fails, the new
                            // name is still recorded, so the same rename will not trigger another
                            // attempt.
                            boolean attemptingNow = (nowNs - lastReopenAttemptNs) >= REOPEN_COOLDOWN_NS;
                            if (!attemptingNow) {
                                // Avoid reopening every poll; wait for cooldown
                                if (nameChanged) currentNeedle = newNeedle; // allow retry later
                            } else {
                                lastReopenAttemptNs = nowNs;
                                // Reopen device
                            closeMicrophoneResource();
                            AudioUtil.MicHandle mic1 = AudioUtil.openBestMicOrNull();
                            if (mic1 != null) {
                                microphone = mic1.getLine();
                                currentChannelCount = mic1.getChannelCount();
                                currentNeedle = newNeedle.isEmpty() ? mic1.getDefaultDeviceNeedle() : newNeedle;
                                // Drop any partial frame after swap
                                audioStack.clear();
                                bufferIndex = 0;
                                audioFrameIndex = -1;
                                readErrorCounter = 0;
                                continue;
                            } else {
                                // No mic available; keep waiting with cooldown governing retries
                                if (nameChanged) currentNeedle = newNeedle;
                            }
                            }
                        }
                    }

                    int realBufferLength = 960 * currentChannelCount;

                    // If more than 250 errors pile up and no microphone can be reopened, the
                    // thread ends. The finally block then reports MICROPHONE_THREAD_ERROR.
                    if (readErrorCounter > maxErrorCount) {
                        Logger.warn("Mic seems removed/unavailable; attempting to reopen");
                        // Throttle reopen attempts
                        if (nowNs - lastReopenAttemptNs < REOPEN_COOLDOWN_NS) {
                            Thread.sleep(50);
                            continue;
                        }
                        lastReopenAttemptNs = nowNs;
                        closeMicrophoneResource();
                        AudioUtil.MicHandle mic1 = AudioUtil.openBestMicOrNull();
                        if (mic1 != null) {
                            microphone = mic1.getLine();
                            currentChannelCount = mic1.getChannelCount();
                            currentNeedle = newNeedle.isEmpty() ? mic1.getDefaultDeviceNeedle() : newNeedle;
                            audioStack.clear();
                            bufferIndex = 0;
                            audioFrameIndex = -1;
                            readErrorCounter = 0;
                            continue;
                        }
                        // No mic available, stop recording
                        return;
                    }

                    int available;
                    try {
                        available = microphone.available();
                    } catch (Throwable ignored) {
                        readErrorCounter++;
                        Thread.sleep(8);
                        continue;
                    }
                    if (available <= 0) {
                        readErrorCounter++;
                        Thread.sleep(4);
                        continue;
                    }
                    int readCount;
                    try {
                        readCount = microphone.read(readBuffer, 0, realBufferLength);
                    } catch (Throwable readEx) {
                        readErrorCounter++;
                        Thread.sleep(8);
                        continue;
                    }
                    // A short read is discarded rather than encoded. Only a full 10 ms frame is
                    // sent to the encoder.
                    if (readCount != realBufferLength) {
                        readErrorCounter++;
                        Thread.sleep(8);
                        continue;
                    }

                    readErrorCounter = 0;

                    if (isDisposed) {
                        return; //Microphone line is closed on finally block
                    }

                    byte[] encBuf = bufferPool[bufferIndex % bufferPool.length];
                    int encoded;

                    if (currentChannelCount == 1) {
                        // Mono: duplicate into stereo
                        for (int i = 0, k = 0; i < realBufferLength; i += 2, k += 4) {
                            stereoBuffer[k] = readBuffer[i];
                            stereoBuffer[k + 1] = readBuffer[i + 1];
                            stereoBuffer[k + 2] = readBuffer[i];
                            stereoBuffer[k + 3] = readBuffer[i + 1];
                        }
                        // Encode stereo 480 samples per channel
                        encoded = opusEncoder.encode(stereoBuffer, 480, encBuf);
                    } else {
                        // Stereo: encode directly from readBuffer
                        encoded = opusEncoder.encode(readBuffer, 480, encBuf);
                    }
                    // Only exactly 40-byte packets fit the fixed message layout. Any other size is
                    // skipped without advancing the frame index.
                    if (encoded != 40) {
                        continue;
                    }

                    //Calculate audio frame index
                    if (audioFrameIndex >= 65535) {
                        audioFrameIndex = 0;
                    } else {
                        audioFrameIndex++;
                    }

                    bufferIndex++;

                    audioStack.push(encBuf);

                    // Each message carries three blocks. push inserts at the head and poll takes
                    // from the head, so audio1 is the newest block. After sending, the two kept
                    // copies re-enter with audio2 at the head, so every later message holds one
                    // new block and two repeated ones.
                    if (audioStack.size() == 3) {
                        //Send message if 3 audio blocks in queue
                        byte[] audio1 = audioStack.poll();
                        byte[] audio2 = audioStack.poll();
                        byte[] audio3 = audioStack.poll();
                        byte[] audioPayload = ByteUtil.concatenateArrays(new byte[][]{audio1, audio2, audio3});

                        audioMessage.setUp(audioFrameIndex, audioFrameIndex + 1, 0, 3, 10273, (byte) 5,
                                audioPayload, isPS5);

                        connectionHandler.sendAudioFrame(audioMessage);

                        //Keep copies of two blocks for the next message
                        audioStack.push(Arrays.copyOf(audio3, 40));
                        audioStack.push(Arrays.copyOf(audio2, 40));

                        bufferIndex = 0; //Reset buffer index to 0
                    }
                }
            } catch (InterruptedException ignored) {
            } catch (Throwable t) {
                Logger.error(t, "Microphone processing thread crashed, probably don't have permission on PC to record audio");
            } finally {
                closeMicrophoneResource();
                try {
                    if (opusEncoder != null) opusEncoder.closeEncoder();
                } catch (Throwable ignored) {}
                // The field is cleared when the thread ends, so a stop request after this point
                // does nothing.
                audioRecordingProcessingThread = null;
                if (!isDisposed) {
                    publish("MICROPHONE_THREAD_ERROR");
                }
            }
        });

        audioRecordingProcessingThread.setDaemon(true);
        audioRecordingProcessingThread.start();
    }

    private void stopAudioRecordingThread() {
        Thread curThread = audioRecordingProcessingThread;

        if (curThread != null) {
            try {
                // The line is closed before the interrupt, to unblock a read that may be waiting
                // inside it.
                closeMicrophoneResource();
                curThread.interrupt();
            } catch (SecurityException ignored) {
            }
        }
    }

    private void closeMicrophoneResource() {
        try {
            TargetDataLine curMicrophone = microphone;

            if (curMicrophone != null) {
                curMicrophone.stop();
                curMicrophone.close();
            }
        } catch (Throwable ignored) {
        }
    }

    private static PadInputState[] newPadStates() {
        PadInputState[] s = new PadInputState[4];
        for (int i = 0; i < s.length; i++) {
            s[i] = new PadInputState(i);
        }
        return s;
    }

}
