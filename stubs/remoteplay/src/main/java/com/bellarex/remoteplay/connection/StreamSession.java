// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.connection;

import com.bellarex.remoteplay.data.ResolutionPayload;
import com.bellarex.remoteplay.data.VideoHeaderInfo;
import com.bellarex.remoteplay.handler.video.VideoFrameData;
import com.bellarex.remoteplay.handler.video.VideoFrameDataBus;
import com.bellarex.remoteplay.setting.StreamSettings;
import com.bellarex.remoteplay.stats.StreamTakionAckRtt;
import com.bellarex.remoteplay.stats.StreamVideoTelemetry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * One session with a console over this build's own session protocol (one TCP connection, messages of
 * [type byte][length int][payload]; the stand-in console in stubs/console describes the messages). The session
 * runs on its own thread and reports through the handler's listener fan-out.
 */
final class StreamSession {
    /** TCP port of the session on the console; the system property remoteplay.sessionPort points it elsewhere. */
    static final int DEFAULT_PORT = 9295;
    private static final int CONNECT_TIMEOUT_MS = 5000;
    /** Frames kept for a reader that falls behind; older ones are dropped, which the reader sees as a gap. */
    private static final int MAX_QUEUED_FRAMES = 120;
    /** User join status: the account needs its passcode. */
    private static final int USER_JOIN_PASSCODE_REQUIRED = 3;

    private final String host;
    private final String registrationKey;
    private final StreamSettings settings;
    private final PSConnectionHandler handler;
    private final Socket socket = new Socket();
    private DataOutputStream out;
    private volatile boolean closing;
    private InputUplink input;
    private ConsoleAudioPlayer audio;

    StreamSession(String host, String registrationKey, StreamSettings settings,
                  PSConnectionHandler handler) {
        this.host = host;
        this.registrationKey = registrationKey == null ? "" : registrationKey;
        this.settings = settings;
        this.handler = handler;
    }

    void start() {
        Thread thread = new Thread(this::run, "remoteplay-session");
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        boolean connected = false;
        try {
            handler.notifyListeners(PSConnectionListener::onPSConnecting);
            socket.connect(new InetSocketAddress(host, Integer.getInteger("remoteplay.sessionPort", DEFAULT_PORT)),
                    CONNECT_TIMEOUT_MS);
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            ByteArrayOutputStream hello = new ByteArrayOutputStream();
            DataOutputStream helloData = new DataOutputStream(hello);
            helloData.writeShort(settings.getResolutionWidth());
            helloData.writeShort(settings.getResolutionHeight());
            helloData.writeByte(settings.getFps());
            helloData.writeInt(settings.getBitrate());
            helloData.writeByte(settings.isHevcEnabled() ? 1 : 0);
            helloData.write(registrationKey.getBytes(StandardCharsets.UTF_8));
            send('H', hello.toByteArray());
            BlockingQueue<VideoFrameData> frames = VideoFrameDataBus.getInstance().getVideoDataQueue();
            int lastFrameId = 0;
            while (true) {
                int type = in.readUnsignedByte();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                switch (type) {
                    case 'p' -> handler.notifyListeners(PSConnectionListener::onPSPinRequest);
                    case 'q' -> handler.notifyListeners(PSConnectionListener::onPSPinInvalid);
                    case 'n' -> {
                        handler.notifyListeners(PSConnectionListener::onPSLoginNotPossible);
                        return;
                    }
                    case 'r' -> {
                        PSConnectionErrorInfo info = new PSConnectionErrorInfo(ErrorType.CONNECTION_FAILED, -1,
                                new String(payload, StandardCharsets.UTF_8), null);
                        handler.notifyListeners(listener -> listener.onPSConnectionError(info));
                        return;
                    }
                    case 'a' -> {
                        connected = true;
                        frames.clear();
                        handler.notifyListeners(l -> l.onPSTakionVersionUsed(payload[0] & 0xFF));
                        handler.notifyListeners(PSConnectionListener::onPSConnect);
                        input = new InputUplink(this);
                        audio = new ConsoleAudioPlayer(settings);
                    }
                    case 'h' -> {
                        VideoHeaderInfo header = new VideoHeaderInfo(List.of(new ResolutionPayload(payload)), 0);
                        handler.runOnEventThread(() -> VideoFrameDataBus.getInstance().publishVideoHeaders(header));
                    }
                    case 'f' -> {
                        while (frames.size() >= MAX_QUEUED_FRAMES) {
                            frames.poll();
                        }
                        int frameId = (payload[0] & 0xFF) << 8 | payload[1] & 0xFF;
                        StreamVideoTelemetry.add(StreamVideoTelemetry.UNIT_GEN_RECEIVED, 1);
                        StreamVideoTelemetry.add(StreamVideoTelemetry.UNIT_GEN_LOST, (frameId - lastFrameId - 1) & 0xFFFF);
                        StreamVideoTelemetry.add(StreamVideoTelemetry.STREAM_CHANNEL_BYTES, payload.length);
                        lastFrameId = frameId;
                        frames.offer(new VideoFrameData(frameId, 0, Arrays.copyOfRange(payload, 2, payload.length), true));
                    }
                    case 'o' -> {
                        if (audio != null) {
                            audio.offer(payload);
                        }
                    }
                    case 'u' -> handler.notifyListeners(l -> l.onPSRumbleEvent(payload[0], payload[1], payload[2]));
                    case 'g' -> handler.notifyListeners(l -> l.onPSAdaptiveTriggerFeedbackEvent(payload[0], payload[1],
                            payload[2], Arrays.copyOfRange(payload, 3, 13), Arrays.copyOfRange(payload, 13, 23)));
                    case 'v' -> handler.notifyListeners(
                            l -> l.onPSHapticFeedbackEvent(payload[0], Arrays.copyOfRange(payload, 1, payload.length)));
                    case 'c' -> handler.notifyListeners(
                            l -> l.onPSControllerLedColor(payload[0], payload[1], payload[2], payload[3]));
                    case 'j' -> handler.notifyListeners(l -> l.onPSPadJoinResult(payload[0], payload[1]));
                    case 'l' -> handler.notifyListeners(l -> l.onPSPadLeaveResult(payload[0], payload[1]));
                    case 'k' -> handler.notifyListeners(l -> {
                        l.onPSUserJoinResult(payload[0], payload[1]);
                        if (payload[1] == USER_JOIN_PASSCODE_REQUIRED) {
                            l.onPSUserJoinPasscodeRequired(payload[0]);
                        }
                    });
                    case 't' -> {
                        int rtt = (int) Math.max(1, (System.nanoTime() - ByteBuffer.wrap(payload).getLong() + 999_999) / 1_000_000);
                        settings.setRtt(rtt);
                        StreamTakionAckRtt.record(rtt);
                    }
                    case 'b' -> {
                        handler.notifyListeners(PSConnectionListener::onPSDisconnect);
                        return;
                    }
                    default -> {
                        // Unknown messages from a newer console are skipped.
                    }
                }
            }
        } catch (IOException e) {
            if (closing) {
                return;
            }
            String info = e instanceof EOFException ? "The console closed the session" : String.valueOf(e);
            PSConnectionErrorInfo errorInfo = new PSConnectionErrorInfo(ErrorType.CONNECTION_FAILED, -1, info, e);
            if (connected) {
                handler.notifyListeners(listener -> listener.onPSRuntimeStreamError(errorInfo));
                handler.notifyListeners(PSConnectionListener::onPSDisconnect);
            } else {
                handler.notifyListeners(listener -> listener.onPSConnectionError(errorInfo));
            }
        } finally {
            if (input != null) {
                input.stop();
                audio.stop();
            }
            closeSocket();
            handler.sessionEnded(this);
        }
    }

    /** Sends one message; false when the session is not (or no longer) open. */
    boolean send(int type, byte[] payload) {
        DataOutputStream stream = out;
        if (stream == null) {
            return false;
        }
        try {
            synchronized (stream) {
                stream.writeByte(type);
                stream.writeInt(payload.length);
                stream.write(payload);
                stream.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Ends the session from this side; standby asks the console to go to rest mode first. */
    void close(boolean standby) {
        closing = true;
        send('B', new byte[]{(byte) (standby ? 1 : 0)});
        closeSocket();
    }

    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Nothing left to release.
        }
    }
}
