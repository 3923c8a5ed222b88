/*
 * Opens RemoteView with OpenGL rendering, software decoding and the lowest resolution against a
 * local SessionServer. It then checks that two snapshots of its GLCanvas taken a second apart
 * differ. The steps run in a fixed order: base folder, stream utilities and toolkit, preferences,
 * then the server. The server's port reaches the stream code through the remoteplay.sessionPort
 * property. The view and stage are built and shown on the FX thread. The test polls until the
 * loading panel leaves, compares pixels and ends the session through the private dispose method.
 */
package com.bellarex.psplay.ui.view.remote;

import static com.bellarex.psplay.PSPlayTestSupport.onFxThread;
import static com.bellarex.psplay.PSPlayTestSupport.useBaseFolder;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellarex.psplay.Launcher;
import com.bellarex.psplay.PSPlayTestSupport;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.ScreenInfoModel;
import com.bellarex.psplay.preference.enumeration.Resolution;
import com.bellarex.psplay.ui.stream.StreamSessionStarter;
import com.bellarex.psplay.video.decoder.VideoDecoderType;
import com.bellarex.psplay.video.decoder.VideoRenderingType;
import com.bellarex.remoteplay.registration.PSRegistrationModel;
import com.bellarex.streamutils.StreamUtilsManager;
import com.bellarex.stubs.console.SessionServer;
import com.huskerdev.openglfx.canvas.GLCanvas;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The stream window with the OpenGL rendering engine (Mesa's software OpenGL under Xvfb), opened as StageManager
 * opens it, against the stand-in console on loopback: it connects and shows the console's moving test picture.
 */
class OpenGLStreamWindowTest {
    /**
     * The server accepts only this key, and the registration model below carries it, so the
     * session's key check passes.
     */
    private static final String KEY = "5a1e0c3d";

    @Test
    void openGlEngineShowsTheConsolesMovingPicture() throws Exception {
        // Another test in the same JVM may already have set the base folder; it is kept then, and
        // a new temporary one is made only when none is set.
        if (Launcher.getPSPlayBasePath().isEmpty()) {
            useBaseFolder(Files.createTempDirectory("psplay-opengl"));
        }
        StreamUtilsManager.setupWithTemporaryFolder();
        PSPlayTestSupport.startToolkit();
        // As chosen on the video settings page: the OpenGL engine, CPU decoding, the lowest resolution.
        PreferenceManager preferences = PreferenceManager.getInstance();
        preferences.updateVideoRenderingType(VideoRenderingType.OPEN_GL);
        preferences.updateVideoDecoderType(VideoDecoderType.SOFTWARE);
        preferences.updateResolution(Resolution.LOW);
        // Port 0 lets the system choose a free port, and try-with-resources stops the server even
        // when an assertion fails.
        try (SessionServer console = new SessionServer(0, KEY::equals, null)) {
            System.setProperty("remoteplay.sessionPort", Integer.toString(console.getPort()));
            PSRegistrationModel den = new PSRegistrationModel("Den", "Den", "0123456789ab", "player", 1L, KEY, "",
                    "127.0.0.1", true);
            Stage stage = onFxThread(Stage::new);
            RemoteView view = onFxThread(() -> {
                preferences.saveRemotePlayProfilePreference(den);
                // The close callback closes the stage, so ending the session also closes the
                // window.
                RemoteView remoteView = new RemoteView(den, den.getHostIp(), stage, closed -> stage.close(), () -> { },
                        new ScreenInfoModel(Screen.getPrimary()));
                StreamSessionStarter.prepareStreamStage(stage, remoteView, Screen.getPrimary(), false, false, null);
                StreamSessionStarter.showStreamStage(stage, remoteView);
                return remoteView;
            });

            // The loading panel leaves with the first key frame; the canvas then shows a picture that moves.
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            // Polls every 100 ms until the loading panel is detached, and fails once 30 seconds
            // have passed.
            while (onFxThread(() -> view.loadingPanel.getParent() != null)) {
                assertTrue(System.nanoTime() < end, "the stream window still waits for the picture");
                Thread.sleep(100);
            }
            // A second's wait before the first snapshot gives the canvas time to draw frames after
            // the loading panel leaves.
            Thread.sleep(1000);
            int[] before = pixels(view);
            Thread.sleep(1000);
            assertFalse(Arrays.equals(before, pixels(view)), "the picture moves");
            // Ended as the exit choice ends it; the close event then closes the window, as StageManager's does.
            Method dispose = RemoteView.class.getDeclaredMethod("dispose");
            dispose.setAccessible(true);
            onFxThread(() -> dispose.invoke(view));
        }
    }

    private static int[] pixels(RemoteView view) throws Exception {
        // Takes a snapshot of the first GLCanvas among the view's children, and fails if there is
        // none.
        Image image = onFxThread(() -> view.getChildren().stream().filter(GLCanvas.class::isInstance).findFirst()
                .orElseThrow().snapshot(null, null));
        int width = (int) image.getWidth();
        int height = (int) image.getHeight();
        int[] pixels = new int[width * height];
        // Reads ARGB ints row by row with a stride equal to the width, so in a 4×2 image pixel (x,
        // y) lands at index y*4+x.
        image.getPixelReader().getPixels(0, 0, width, height, PixelFormat.getIntArgbInstance(), pixels, 0, width);
        return pixels;
    }
}
