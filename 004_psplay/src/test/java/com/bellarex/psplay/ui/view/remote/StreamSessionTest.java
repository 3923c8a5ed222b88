package com.bellarex.psplay.ui.view.remote;

import com.bellarex.psplay.Launcher;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.enumeration.Resolution;
import com.bellarex.psplay.video.decoder.VideoDecoderType;
import com.bellarex.psplay.video.decoder.VideoRenderingType;
import com.bellarex.remoteplay.connection.PSConnectionErrorInfo;
import com.bellarex.remoteplay.registration.PSRegistrationModel;
import com.bellarex.streamutils.StreamUtilsManager;
import com.bellarex.stubs.console.SessionServer;
import javafx.application.Platform;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import static org.bytedeco.ffmpeg.global.avutil.av_frame_free;
import static org.junit.jupiter.api.Assertions.*;

/**
 * A stream session as RemoteView joins RemoteViewModel (software decoding, frames handed to the renderer
 * callback), against the stand-in console on loopback.
 */
class StreamSessionTest {
    private static final String KEY = "5a1e0c3d";

    @TempDir
    static Path appDir;

    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<int[]> pictures = new LinkedBlockingQueue<>();
    private SessionServer console;
    private RemoteViewModel viewModel;

    @BeforeAll
    static void startToolkit() throws Exception {
        System.setProperty("java.util.prefs.userRoot", appDir.resolve("userPrefs").toString());
        Field basePath = Launcher.class.getDeclaredField("PSPLAY_BASE_PATH");
        basePath.setAccessible(true);
        basePath.set(null, appDir.toString());
        // The native helpers (bitstream parser) load at start-up as the Launcher does it.
        StreamUtilsManager.setupWithTemporaryFolder();
        // As chosen on the video settings page: CPU decoding, the software renderer, the lowest resolution.
        PreferenceManager preferences = PreferenceManager.getInstance();
        preferences.updateVideoDecoderType(VideoDecoderType.SOFTWARE);
        preferences.updateVideoRenderingType(VideoRenderingType.SOFTWARE);
        preferences.updateResolution(Resolution.LOW);
        CompletableFuture<Void> started = new CompletableFuture<>();
        try {
            Platform.startup(() -> started.complete(null));
        } catch (IllegalStateException alreadyRunning) {
            started.complete(null);
        }
        started.get(10, TimeUnit.SECONDS);
    }

    private static <T> T onFx(Supplier<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.get());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    /** Opens the stream as RemoteView does: the decoder first, the connection once it is ready. */
    private void connect(String loginPasscode, String key) throws Exception {
        console = new SessionServer(0, KEY::equals, loginPasscode);
        System.setProperty("remoteplay.sessionPort", Integer.toString(console.getPort()));
        PSRegistrationModel registration = new PSRegistrationModel("Stand-in", "Stand-in", "0123456789ab", "player",
                1L, key, "", "127.0.0.1", false);
        viewModel = onFx(() -> {
            RemoteViewModel model = new RemoteViewModel(registration, "127.0.0.1", frame -> {
                pictures.add(new int[]{frame.width(), frame.height()});
                av_frame_free(frame);
            }, false);
            for (String event : new String[]{"ON_VIDEO_DECODER_INITIALIZED", "ON_PS_CONNECTED", "ON_PIN_REQUEST",
                    "ON_PIN_INVALID", "ON_PS_CONNECTION_ERROR", "ON_PS_RUNTIME_STREAM_ERROR", "ON_PS_DISCONNECT"}) {
                model.subscribe(event, (name, payload) -> events.add(new Object[]{name, payload.length > 0 ? payload[0] : null}));
            }
            model.initVideoDecoder();
            return model;
        });
        next("ON_VIDEO_DECODER_INITIALIZED");
        onFx(() -> {
            viewModel.startRemotePlay();
            return null;
        });
    }

    private Object next(String expected) throws InterruptedException {
        Object[] event = events.poll(15, TimeUnit.SECONDS);
        assertNotNull(event, "no " + expected);
        assertEquals(expected, event[0]);
        return event[1];
    }

    @AfterEach
    void tearDown() throws Exception {
        onFx(() -> {
            viewModel.dispose(false);
            return null;
        });
        console.close();
    }

    @Test
    void sessionDeliversPicturesOfTheRequestedSize() throws Exception {
        connect(null, KEY);
        next("ON_PS_CONNECTED");
        int width = viewModel.getStreamSettings().getResolutionWidth();
        int height = viewModel.getStreamSettings().getResolutionHeight();
        for (int i = 0; i < 20; i++) {
            int[] size = pictures.poll(15, TimeUnit.SECONDS);
            assertNotNull(size, "picture " + i);
            assertArrayEquals(new int[]{width, height}, size);
        }
    }

    @Test
    void unknownRegistrationKeyEndsInConnectionError() throws Exception {
        connect(null, "00000000");
        assertEquals("80108bff", ((PSConnectionErrorInfo) next("ON_PS_CONNECTION_ERROR")).getAdditionalInfo());
    }

    @Test
    void wrongThenRightLoginPasscode() throws Exception {
        connect("1234", KEY);
        next("ON_PIN_REQUEST");
        viewModel.sendPin("0000");
        next("ON_PIN_INVALID");
        next("ON_PIN_REQUEST");
        viewModel.sendPin("1234");
        next("ON_PS_CONNECTED");
    }

    @Test
    void consoleGoingAwayEndsTheSessionWithErrorInfo() throws Exception {
        connect(null, KEY);
        next("ON_PS_CONNECTED");
        console.close();
        assertFalse(((PSConnectionErrorInfo) next("ON_PS_RUNTIME_STREAM_ERROR")).getAdditionalInfo().isEmpty());
        next("ON_PS_DISCONNECT");
    }
}
