/*
 * Runs a RemoteViewModel end to end against a SessionServer on loopback and checks pictures, pad
 * input and feedback, a second controller joining and leaving, microphone and speaker audio, the
 * login PIN prompt and the error endings. The static setup fixes the preferences and starts the
 * gamepad manager and the JavaFX toolkit once for the class. Each test then calls connect, which
 * starts the server, points the client at its port through a system property, builds the view
 * model on the FX thread and starts the decoder before the connection. Events and decoded picture
 * sizes land in two queues that the tests drain with timeouts. tearDown unplugs the virtual pads,
 * disposes the model and closes the server.
 */
package com.bellarex.psplay.ui.view.remote;

import com.bellarex.psplay.PSPlayTestSupport;
import com.bellarex.psplay.gamepad.GamepadManager;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.enumeration.HapticFeedbackMode;
import com.bellarex.psplay.preference.enumeration.Resolution;
import com.bellarex.psplay.video.decoder.VideoDecoderType;
import com.bellarex.psplay.video.decoder.VideoRenderingType;
import com.bellarex.remoteplay.connection.PSConnectionErrorInfo;
import com.bellarex.remoteplay.registration.PSRegistrationModel;
import com.bellarex.streamutils.StreamUtilsManager;
import com.bellarex.stubs.console.SessionServer;
import com.studiohartman.jamepad.ControllerButton;
import com.studiohartman.jamepad.VirtualController;
import com.studiohartman.jamepad.VirtualControllers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static com.bellarex.psplay.PSPlayTestSupport.onFxThread;
import static com.bellarex.psplay.PSPlayTestSupport.useBaseFolder;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_free;
import static org.junit.jupiter.api.Assertions.*;

/**
 * A stream session as RemoteView joins RemoteViewModel (software decoding, frames handed to the renderer
 * callback), against the stand-in console on loopback.
 */
class StreamSessionTest {
    /**
     * Registration key the server accepts: connect hands it KEY::equals, so a registration
     * carrying any other key is refused, which unknownRegistrationKeyEndsInConnectionError relies
     * on.
     */
    private static final String KEY = "5a1e0c3d";

    @TempDir
    static Path appDir;

    /**
     * Each entry is {event name, first payload element or null}, appended by the subscribers added
     * in connect and taken in arrival order by next.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    /**
     * Width and height of each decoded frame, recorded by the renderer callback before the frame
     * is freed.
     */
    private final BlockingQueue<int[]> pictures = new LinkedBlockingQueue<>();
    /**
     * Assigned in connect and released in tearDown, so every test has to call connect.
     */
    private SessionServer console;
    private RemoteViewModel viewModel;

    @BeforeAll
    static void startToolkit() throws Exception {
        // Done before any preference is touched, so the updates below are stored under the
        // temporary folder.
        useBaseFolder(appDir);
        // The native helpers (bitstream parser) load at start-up as the Launcher does it.
        StreamUtilsManager.setupWithTemporaryFolder();
        // As chosen on the video settings page: CPU decoding, the software renderer, the lowest resolution.
        PreferenceManager preferences = PreferenceManager.getInstance();
        // Software decoding sends frames through the callback given to RemoteViewModel in connect,
        // which the picture test counts.
        preferences.updateVideoDecoderType(VideoDecoderType.SOFTWARE);
        preferences.updateVideoRenderingType(VideoRenderingType.SOFTWARE);
        preferences.updateResolution(Resolution.LOW);
        // Defaults that other tests in this JVM may have switched on the settings screen.
        preferences.updateRumble(true);
        preferences.updateAdaptiveTriggers(true);
        preferences.updateHapticFeedbackMode(HapticFeedbackMode.ENABLED);
        preferences.updateMultiplayerSupport(true);
        // Main lets the gamepad manager poll once the window is up.
        GamepadManager.getInstance().start();
        PSPlayTestSupport.startToolkit();
    }

    /** Opens the stream as RemoteView does: the decoder first, the connection once it is ready. */
    private void connect(String loginPasscode, String key) throws Exception {
        // Defaults to a PS4 registration.
        connect(loginPasscode, key, false);
    }

    /**
     * The order of steps matters. The port property is set after the server exists, because the
     * server is created with port 0 and only then asked for its port. The subscriptions come
     * before initVideoDecoder, so the decoder-ready event reaches the queue. startRemotePlay waits
     * for that event. Tests that pass a null loginPasscode go straight to ON_PS_CONNECTED with no
     * PIN prompt.
     */
    private void connect(String loginPasscode, String key, boolean ps5) throws Exception {
        console = new SessionServer(0, KEY::equals, loginPasscode);
        System.setProperty("remoteplay.sessionPort", Integer.toString(console.getPort()));
        PSRegistrationModel registration = new PSRegistrationModel("Stand-in", "Stand-in", "0123456789ab", "player",
                1L, key, "", "127.0.0.1", ps5);
        viewModel = onFxThread(() -> {
            // The callback reads the frame's size and then frees the frame with av_frame_free, so
            // no test has to release pictures.
            RemoteViewModel model = new RemoteViewModel(registration, "127.0.0.1", frame -> {
                pictures.add(new int[]{frame.width(), frame.height()});
                av_frame_free(frame);
            }, false);
            for (String event : new String[]{"ON_VIDEO_DECODER_INITIALIZED", "ON_PS_CONNECTED", "ON_PIN_REQUEST",
                    "ON_PIN_INVALID", "ON_PS_CONNECTION_ERROR", "ON_PS_RUNTIME_STREAM_ERROR", "ON_PS_DISCONNECT"}) {
                // Every subscription feeds the same queue, so tests must call next in the order
                // the events fire; an unexpected event in between fails the name check.
                model.subscribe(event, (name, payload) -> events.add(new Object[]{name, payload.length > 0 ? payload[0] : null}));
            }
            model.initVideoDecoder();
            return model;
        }, 20);
        // Blocks until the decoder is ready, as RemoteView does, and only then starts the
        // connection.
        next("ON_VIDEO_DECODER_INITIALIZED");
        onFxThread(() -> {
            viewModel.startRemotePlay();
            return null;
        }, 20);
    }

    /**
     * Takes exactly one event. It fails if none arrives within 15 seconds or if the name differs
     * from expected, and returns the first payload element, or null when the payload was empty.
     */
    private Object next(String expected) throws InterruptedException {
        Object[] event = events.poll(15, TimeUnit.SECONDS);
        assertNotNull(event, "no " + expected);
        assertEquals(expected, event[0]);
        return event[1];
    }

    /**
     * Checks the condition first and then every 20 ms until it holds, failing once 15 seconds have
     * passed; System.nanoTime keeps the deadline immune to wall-clock changes.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < end, "timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    @AfterEach
    void tearDown() throws Exception {
        // Both slots are unplugged whatever the test plugged, so no virtual pad carries over into
        // the next test.
        VirtualControllers.unplug(0);
        VirtualControllers.unplug(1);
        onFxThread(() -> {
            viewModel.dispose(false);
            return null;
        }, 20);
        // Runs after the model is disposed; in consoleGoingAwayEndsTheSessionWithErrorInfo the
        // test has already closed the server, so close runs a second time there.
        console.close();
    }

    /** A PS4 streams H.264; a PS5 streams HEVC, the default setting for it. */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void sessionDeliversPicturesOfTheRequestedSize(boolean ps5) throws Exception {
        // No PIN and the accepted key, so the session connects without a prompt.
        connect(null, KEY, ps5);
        next("ON_PS_CONNECTED");
        assertEquals(ps5, viewModel.getStreamSettings().isHevcEnabled());
        // The expected size comes from the negotiated settings, so the test holds for whatever
        // dimensions Resolution.LOW gives.
        int width = viewModel.getStreamSettings().getResolutionWidth();
        int height = viewModel.getStreamSettings().getResolutionHeight();
        // Twenty pictures in a row must all have that size; each one may take up to 15 seconds to
        // arrive.
        for (int i = 0; i < 20; i++) {
            int[] size = pictures.poll(15, TimeUnit.SECONDS);
            assertNotNull(size, "picture " + i);
            assertArrayEquals(new int[]{width, height}, size);
        }
    }

    @Test
    void aHeldPadButtonReachesTheConsoleWhichRumblesThePadAndDrivesItsTriggersAndHaptics() throws Exception {
        // Plugged before connect so the pad already exists when the session starts.
        VirtualController pad = VirtualControllers.plug(0, "DualSense Wireless Controller", 0x054C, 0x0CE6);
        connect(null, KEY);
        next("ON_PS_CONNECTED");
        pad.press(ControllerButton.A);
        // The condition reads the server's set of held buttons for the first controller.
        await("cross held at the console", () -> console.inbox().heldButtons.get(0).contains(136));
        // Index 0 of the last vibration has to turn positive, showing the console's rumble reached
        // the pad.
        await("rumble", () -> pad.lastVibration()[0] > 0);
        // Left type, 10 bytes of left data, right type, 10 bytes of right data: resistance on both triggers.
        await("trigger effect", () -> pad.lastTriggerEffect() != null && pad.lastTriggerEffect()[0] != 0);
        // Bytes 0 and 11 are the left and right trigger types in the layout described above, so
        // equal values mean both triggers got the same effect.
        assertEquals(pad.lastTriggerEffect()[0], pad.lastTriggerEffect()[11]);
        await("haptic packet", () -> pad.lastHapticPacket() != null);
        assertEquals(120, pad.lastHapticPacket().length);
        pad.release(ControllerButton.A);
        await("cross released at the console", () -> !console.inbox().heldButtons.get(0).contains(136));
        // Releasing the button must bring the left trigger type back to zero.
        await("triggers slack", () -> pad.lastTriggerEffect()[0] == 0);
    }

    @Test
    void secondControllerJoinsAndLeaves() throws Exception {
        VirtualControllers.plug(0, "DualSense Wireless Controller", 0x054C, 0x0CE6);
        connect(null, KEY);
        next("ON_PS_CONNECTED");
        VirtualController second = VirtualControllers.plug(1, "DualSense Wireless Controller", 0x054C, 0x0CE6);
        // Gives the polling gamepad manager time to pick up the new pad before START is pressed on
        // it.
        Thread.sleep(500);
        second.press(ControllerButton.START);
        // Pressing START on the second pad makes the server record a join for slot 1; unplugging
        // it must produce the matching leave.
        await("join", () -> console.inbox().requests.contains("join 1"));
        VirtualControllers.unplug(1);
        await("leave", () -> console.inbox().requests.contains("leave 1"));
    }

    @Test
    void microphoneReachesTheConsoleAsFortyByteOpusFrames() throws Exception {
        connect(null, KEY);
        next("ON_PS_CONNECTED");
        // startAudioRecording must report success when it runs on the FX thread.
        assertTrue(onFxThread(viewModel::startAudioRecording, 20));
        // Thirty frames are collected first, so the size check covers a steady run rather than a
        // single frame.
        await("microphone", () -> console.inbox().microphoneFrames.size() >= 30);
        assertTrue(console.inbox().microphoneFrames.stream().allMatch(frame -> frame.length == 40));
    }

    @Test
    void consoleToneIsDecodedAndPlayed() throws Exception {
        // Looked up by name, so its static counters are read through reflection with a null
        // receiver.
        Class<?> soundDevice = Class.forName("com.bellarex.stubs.sounddevice.StandInSoundDevice");
        // Baseline taken before connecting, so bytes played by earlier tests in this JVM do not
        // count.
        long before = (long) soundDevice.getMethod("playedBytes").invoke(null);
        connect(null, KEY);
        next("ON_PS_CONNECTED");
        // Half a second of 48 kHz 16-bit stereo, and not silence.
        await("sound", () -> {
            try {
                // 48000 samples a second × 2 bytes × 2 channels = 192000 bytes a second, so more
                // than 96000 is over half a second; a loudest sample above 1000 rules out silence.
                return (long) soundDevice.getMethod("playedBytes").invoke(null) - before > 96000
                        && (int) soundDevice.getMethod("loudestPlayed").invoke(null) > 1000;
            } catch (ReflectiveOperationException e) {
                // Wraps the checked reflection failure so the lambda fits BooleanSupplier.
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void unknownRegistrationKeyEndsInConnectionError() throws Exception {
        // A key other than KEY makes the server refuse; the error's additional info must equal the
        // given code.
        connect(null, "00000000");
        assertEquals("80108bff", ((PSConnectionErrorInfo) next("ON_PS_CONNECTION_ERROR")).getAdditionalInfo());
    }

    @Test
    void wrongThenRightLoginPasscode() throws Exception {
        connect("1234", KEY);
        next("ON_PIN_REQUEST");
        // The PIN goes in from the test thread, not through onFxThread.
        viewModel.sendPin("0000");
        // The wrong-PIN prompt is the retry: no second request (and prompt) follows.
        next("ON_PIN_INVALID");
        viewModel.sendPin("1234");
        next("ON_PS_CONNECTED");
    }

    @Test
    void consoleGoingAwayEndsTheSessionWithErrorInfo() throws Exception {
        connect(null, KEY);
        next("ON_PS_CONNECTED");
        // Closing the server mid-session must give a runtime stream error with non-empty details,
        // followed by the disconnect event, in that order.
        console.close();
        assertFalse(((PSConnectionErrorInfo) next("ON_PS_RUNTIME_STREAM_ERROR")).getAdditionalInfo().isEmpty());
        next("ON_PS_DISCONNECT");
    }
}
