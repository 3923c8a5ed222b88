package com.bellarex.psplay.ui.view.remote;

import com.bellarex.remoteplay.ConnectionServiceBuilder;
import com.bellarex.remoteplay.connection.PSConnectionErrorInfo;
import com.bellarex.remoteplay.connection.PSConnectionHandler;
import com.bellarex.remoteplay.connection.PSConnectionListener;
import com.bellarex.remoteplay.data.AudioVolume;
import com.bellarex.remoteplay.data.PsIpAddress;
import com.bellarex.remoteplay.data.VideoHeaderInfo;
import com.bellarex.remoteplay.handler.video.VideoFrameData;
import com.bellarex.remoteplay.handler.video.VideoFrameDataBus;
import com.bellarex.remoteplay.registration.PSRegistrationModel;
import com.bellarex.remoteplay.setting.BitrateMode;
import com.bellarex.remoteplay.setting.StreamSettings;
import com.bellarex.stubs.console.SessionServer;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.BytePointer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The stream session as RemoteViewModel drives it (it can't compile yet): the shared connection service, the
 * listener, the resolution listener and the frame queue, against the stand-in console on loopback.
 */
class StreamSessionTest {
    private static final String KEY = "5a1e0c3d";

    private final PSConnectionHandler handler = ConnectionServiceBuilder.buildConnectionService();
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private final PSConnectionListener listener = (PSConnectionListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{PSConnectionListener.class}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
                }
                events.add(new Object[]{method.getName(), args == null ? null : args[0]});
                return null;
            });
    private SessionServer console;

    private void connect(String loginPasscode, String key) throws Exception {
        console = new SessionServer(0, KEY::equals, loginPasscode);
        System.setProperty("remoteplay.sessionPort", Integer.toString(console.getPort()));
        handler.registerListener(listener);
        PSRegistrationModel registration = new PSRegistrationModel("Stand-in", "Stand-in", "0123456789ab", "player",
                1L, key, "", "127.0.0.1", true);
        handler.connectRemotePlay(new PsIpAddress("127.0.0.1"), registration, new StreamSettings(640, 360, 30, 2000,
                BitrateMode.MANUAL, false, true, false, false, 9600, 4, false, false, false, "", false,
                AudioVolume.MEDIUM, false, false, false));
    }

    private Object[] next(String expected) throws InterruptedException {
        Object[] event = events.poll(10, TimeUnit.SECONDS);
        while (event != null && event[0].equals("onPSConnecting")) {
            event = events.poll(10, TimeUnit.SECONDS);
        }
        assertNotNull(event, "no " + expected);
        assertEquals(expected, event[0]);
        return event;
    }

    @AfterEach
    void tearDown() throws Exception {
        handler.disconnectRemotePlay();
        handler.unregisterListener(listener);
        console.close();
    }

    @Test
    void sessionDeliversHeaderAndFramesThatDecodeAtTheRequestedSize() throws Exception {
        BlockingQueue<VideoHeaderInfo> headers = new LinkedBlockingQueue<>();
        Consumer<VideoHeaderInfo> headerListener = headers::add;
        VideoFrameDataBus bus = VideoFrameDataBus.getInstance();
        bus.registerResolutionPayloadListener(headerListener);
        connect(null, KEY);
        next("onPSConnect");
        assertTrue(handler.isRemotePlaySessionActive());
        byte[] header = headers.poll(10, TimeUnit.SECONDS).getVideoHeader().getVideoHeader();
        bus.removeResolutionPayloadListener(headerListener);

        AVCodecContext decoder = avcodec_alloc_context3(avcodec_find_decoder(AV_CODEC_ID_H264));
        assertEquals(0, avcodec_open2(decoder, decoder.codec(), (org.bytedeco.ffmpeg.avutil.AVDictionary) null));
        AVPacket packet = av_packet_alloc();
        AVFrame picture = av_frame_alloc();
        ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
        int pictures = 0;
        boolean idrAfterRequest = false;
        for (int expectedId = 1; expectedId <= 45; expectedId++) {
            VideoFrameData frame = bus.getVideoDataQueue().poll(10, TimeUnit.SECONDS);
            assertNotNull(frame);
            assertEquals(expectedId, frame.getFrameId());
            assertTrue(expectedId > 1 || frame.isKeyFrame(4, (byte) 0x65), "the first frame is an IDR");
            if (expectedId == 20) {
                handler.requestIdrFrame();
            }
            idrAfterRequest |= expectedId > 20 && frame.isKeyFrame(4, (byte) 0x65);
            buffer.clear();
            if (expectedId == 1) {
                buffer.put(header);
            }
            assertTrue(frame.getVideoFrameData(buffer));
            buffer.flip();
            BytePointer data = new BytePointer(av_malloc(buffer.limit() + AV_INPUT_BUFFER_PADDING_SIZE));
            data.put(buffer.array(), 0, buffer.limit());
            av_packet_from_data(packet, data, buffer.limit());
            assertEquals(0, avcodec_send_packet(decoder, packet));
            av_packet_unref(packet);
            while (avcodec_receive_frame(decoder, picture) == 0) {
                assertEquals(640, picture.width());
                assertEquals(360, picture.height());
                pictures++;
            }
        }
        assertTrue(pictures >= 40, pictures + " pictures");
        assertTrue(idrAfterRequest);
        avcodec_free_context(decoder);
        av_frame_free(picture);
        av_packet_free(packet);

        handler.disconnectRemotePlay();
        assertFalse(handler.isRemotePlaySessionActive());
    }

    @Test
    void unknownRegistrationKeyEndsInConnectionError() throws Exception {
        connect(null, "00000000");
        PSConnectionErrorInfo error = (PSConnectionErrorInfo) next("onPSConnectionError")[1];
        assertEquals("80108bff", error.getAdditionalInfo());
        Thread.sleep(100);
        assertFalse(handler.isRemotePlaySessionActive());
    }

    @Test
    void wrongThenRightLoginPasscode() throws Exception {
        connect("1234", KEY);
        next("onPSPinRequest");
        handler.sendPin("0000");
        next("onPSPinInvalid");
        next("onPSPinRequest");
        handler.sendPin("1234");
        next("onPSConnect");
    }

    @Test
    void consoleGoingAwayEndsTheSessionWithErrorInfo() throws Exception {
        connect(null, KEY);
        next("onPSConnect");
        console.close();
        PSConnectionErrorInfo error = (PSConnectionErrorInfo) next("onPSRuntimeStreamError")[1];
        assertFalse(error.getAdditionalInfo().isEmpty());
        next("onPSDisconnect");
    }
}
