package com.bellarex.psplay.video.surface;

import static com.bellarex.psplay.PSPlayTestSupport.startToolkit;
import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_YUV420P;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_alloc;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_get_buffer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellarex.psplay.preference.enumeration.OperatingMode;
import com.bellarex.psplay.preference.enumeration.VideoFormat;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import javax.imageio.ImageIO;

import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The OPEN_GL surface under Xvfb (Mesa's software OpenGL): it initialises its shaders and draws a decoded
 * YUV 4:2:0 frame, which its own screenshot reads back from OpenGL.
 */
class OpenGLVideoSurfaceTest {

    // The shader and plane layout RemoteView uses for separate Y, U and V planes
    private static final String YUV420P_SHADER = "#version 150 core\n"
            + "uniform sampler2D plane1;\nuniform sampler2D plane2;\nuniform sampler2D plane3;\n"
            + "in vec2 uv_var;\nout vec4 out_color;\n"
            + "void main() {\n"
            + " vec3 yuv = vec3((texture(plane1, uv_var).r - (16.0 / 255.0)) / ((235.0 - 16.0) / 255.0),\n"
            + "  (texture(plane2, uv_var).r - (16.0 / 255.0)) / ((240.0 - 16.0) / 255.0) - 0.5,\n"
            + "  (texture(plane3, uv_var).r - (16.0 / 255.0)) / ((240.0 - 16.0) / 255.0) - 0.5);\n"
            + " vec3 rgb = mat3(1.0, 1.0, 1.0, 0.00000, -0.18733, 1.85563, 1.57480, -0.46812, 0.0) * yuv;\n"
            + " out_color = vec4(rgb, 1.0);\n"
            + "}";
    private static final PlaneConfig[] YUV420P_PLANES = {new PlaneConfig(1, 1, 1, 33321, 6403),
            new PlaneConfig(2, 2, 1, 33321, 6403), new PlaneConfig(2, 2, 1, 33321, 6403)};

    @TempDir
    Path screenshots;

    @Test
    void openGlSurfaceInitialisesAndDrawsADecodedFrame() throws Exception {
        startToolkit();

        CompletableFuture<Boolean> initialised = new CompletableFuture<>();
        OpenGLVideoSurface surface = new OpenGLVideoSurface(new VideoSurfaceEventListener() {
            @Override
            public void onInitialisedSuccessfully() {
                initialised.complete(true);
            }

            @Override
            public void onInitialisedError() {
                initialised.complete(false);
            }
        }, YUV420P_SHADER, YUV420P_PLANES, 64, 36, VideoFormat.STRETCHED, true, OperatingMode.PERFORMANCE);
        Platform.runLater(() -> surface.getView().resize(64, 36));

        // A decoded frame of one colour: Y 81, U 90, V 240 is red
        AVFrame frame = av_frame_alloc();
        frame.format(AV_PIX_FMT_YUV420P).width(64).height(36);
        assertEquals(0, av_frame_get_buffer(frame, 1));
        fill(frame, 0, 64 * 36, 81);
        fill(frame, 1, 32 * 18, 90);
        fill(frame, 2, 32 * 18, 240);

        surface.requestScreenshot(screenshots.toString(), "frame.png");
        surface.renderAVFrame(frame);

        assertTrue(initialised.get(20, TimeUnit.SECONDS), "surface initialised");
        // The screenshot is written on another thread
        Path shot = screenshots.resolve("frame.png");
        BufferedImage image = null;
        for (int i = 0; i < 200 && image == null; i++) {
            Thread.sleep(50);
            image = Files.exists(shot) ? readQuietly(shot) : null;
        }
        int rgb = image.getRGB(32, 18);
        assertTrue((rgb >> 16 & 0xFF) > 200 && (rgb >> 8 & 0xFF) < 60 && (rgb & 0xFF) < 30,
                "centre pixel is red: " + Integer.toHexString(rgb));

        CompletableFuture<Void> disposed = new CompletableFuture<>();
        Platform.runLater(() -> surface.dispose(() -> disposed.complete(null)));
        disposed.get(10, TimeUnit.SECONDS);
    }

    private static BufferedImage readQuietly(Path file) {
        try {
            return ImageIO.read(file.toFile());
        } catch (IOException stillBeingWritten) {
            return null;
        }
    }

    private static void fill(AVFrame frame, int plane, int size, int value) {
        byte[] bytes = new byte[size];
        Arrays.fill(bytes, (byte) value);
        frame.data(plane).put(bytes, 0, size);
    }
}
