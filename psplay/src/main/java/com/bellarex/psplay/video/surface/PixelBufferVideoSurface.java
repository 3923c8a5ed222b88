/*
 * Shows decoded FFmpeg frames in a JavaFX ImageView. Each frame is scaled with swscale into a
 * BGR24 native buffer, converted to BGRA with OpenCV, and exposed through a PixelBuffer wrapped in
 * a WritableImage. renderAVFrame does this conversion under the object lock and passes the display
 * update to the JavaFX application thread. updateSurface marks the buffer dirty and, if a
 * screenshot is pending, copies the BGRA bytes for encoding on a virtual thread. The constructor
 * allocates frames and reports the outcome to the listener; after dispose frees the native state,
 * render calls return early, and waitToRender blocks the pacing thread until the FX thread reaches
 * a queued task.
 */
package com.bellarex.psplay.video.surface;

import com.bellarex.psplay.video.pacing.FramePacingRendererContext;
import com.bellarex.remoteplay.common.EditableCountDownLatch;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import javafx.application.Platform;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelBuffer;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.image.WritablePixelFormat;

import javax.imageio.ImageIO;

import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swscale;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.opencv_core.Mat;
import org.tinylog.Logger;

import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_BGR24;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_alloc;
import static org.bytedeco.ffmpeg.global.avutil.av_frame_free;
import static org.bytedeco.ffmpeg.global.avutil.av_free;
import static org.bytedeco.ffmpeg.global.avutil.av_image_fill_arrays;
import static org.bytedeco.ffmpeg.global.avutil.av_image_fill_linesizes;
import static org.bytedeco.ffmpeg.global.avutil.av_image_get_buffer_size;
import static org.bytedeco.ffmpeg.global.avutil.av_malloc;
import static org.bytedeco.opencv.global.opencv_imgproc.COLOR_BGR2BGRA;
import static org.bytedeco.opencv.global.opencv_imgproc.cvtColor;

public class PixelBufferVideoSurface implements VideoSurface {
    private final VideoSurfaceEventListener listener;

    private final AVCodecContext avCodecContext;
    private final ImageView videoView;
    /**
     * Set by dispose; renderAVFrame checks it first, so frames that arrive later are only freed
     * and never touch released native memory.
     */
    private volatile boolean isDisposed = false;
    /**
     * Receives the cvtColor output on every frame; the PixelBuffer is built once over this Mat's
     * buffer.
     */
    private final Mat javaCVMat = new Mat();
    private AVFrame picture;
    private AVFrame pictureRgb;
    private AVFrame hwPicture;
    /**
     * Built from the frame on first use and reset to null when the output size changes, so it is
     * rebuilt for the new geometry.
     */
    private Mat mat;
    private Frame frame;
    /**
     * The single av_malloc block and its NIO view, created in configurePictureRGB; pictureRgb's
     * planes and frame.image both point into this block.
     */
    private BytePointer[] imagePtr;
    private Buffer[] imageBuf;
    private SwsContext swsContext;
    private ByteBuffer buffer;
    private PixelBuffer<ByteBuffer> pb;
    /**
     * Counted down on the FX thread and reset after each wait in waitToRender, so it can be reused
     * for every frame.
     */
    final EditableCountDownLatch framePacingCountDownLatch = new EditableCountDownLatch(1);

    private final WritablePixelFormat<ByteBuffer> formatByte = PixelFormat.getByteBgraPreInstance();
    private final OpenCVFrameConverter<Mat> javaCVConv = new OpenCVFrameConverter.ToMat();

    /**
     * Written from any thread and consumed on the FX thread; if several requests arrive before the
     * next update, only the latest is kept.
     */
    private volatile ScreenshotJob pendingScreenshot;

    private record ScreenshotJob(String directory, String fileName) {
    }

    /**
     * The ImageView has no image until the first frame reaches updateSurface; init must run after
     * frame exists because it copies the codec size into it.
     */
    public PixelBufferVideoSurface(VideoSurfaceEventListener listener, AVCodecContext avCodecContext) {
        this.listener = listener;
        this.avCodecContext = avCodecContext;
        this.videoView = new ImageView();
        this.frame = new Frame();
        init();
    }

    @Override
    public synchronized void renderAVFrame(AVFrame avFrame) {
        try {
            if (isDisposed) return;

            // pictureRgb starts with zero width and height from av_frame_alloc, so the first call
            // always configures the RGB buffer.
            if (frame.imageWidth != pictureRgb.width() ||
                    frame.imageHeight != pictureRgb.height()) {
                // Dropping the scaler and the Mat forces both to be recreated for the new buffer
                // layout.
                swsContext = null; mat = null;
                configurePictureRGB();

                avutil.av_frame_copy_props(pictureRgb, avFrame);
            }

            if (swsContext == null) {

                // Passing a null context makes sws_getCachedContext create a new one. For software
                // decoding the source format is the codec's pix_fmt; when a hardware device
                // context is set, the frame's own format is used instead. The output is BGR24 at
                // the frame size, with bilinear scaling.
                swsContext = swscale.sws_getCachedContext(null,
                        avCodecContext.width(), avCodecContext.height(),
                        avCodecContext.hw_device_ctx() == null ? avCodecContext.pix_fmt() : avFrame.format(),
                        frame.imageWidth, frame.imageHeight, getPixelFormat(),
                        swscale.SWS_BILINEAR, null, null, (DoublePointer) null);
            }
            // If the scaler could not be created, the frame is dropped; the finally block still
            // frees it.
            if (swsContext == null) return;

            swscale.sws_scale(swsContext, new PointerPointer<>(avFrame),
                    avFrame.linesize(), 0, avCodecContext.height(), new PointerPointer<>(pictureRgb),
                    pictureRgb.linesize());
            frame.imageStride = pictureRgb.linesize(0);
            frame.image = imageBuf;
            frame.opaque = pictureRgb;
            // Limits the view to exactly the filled rows. Channels come from integer division: for
            // width 1000 the stride is 3072, and 3072 / 1000 = 3.
            frame.image[0].limit(frame.imageHeight * frame.imageStride);
            frame.imageChannels = frame.imageStride / frame.imageWidth;

            if (mat == null) mat = javaCVConv.convert(frame);
            cvtColor(mat, javaCVMat, COLOR_BGR2BGRA);

            // Created once; the PixelBuffer uses JavaFX's premultiplied BGRA format over the BGRA
            // Mat's buffer.
            if (this.buffer == null) {
                int w = frame.imageWidth;
                int h = frame.imageHeight;
                this.buffer = (ByteBuffer) javaCVMat.createBuffer();
                this.pb = new PixelBuffer<>(w, h, this.buffer, formatByte);
            }

            // ImageView and PixelBuffer updates must run on the FX thread, so the update runs
            // directly only when already there.
            if (Platform.isFxApplicationThread()) {
                updateSurface();
            } else {
                Platform.runLater(this::updateSurface);
            }
        } finally {
            // The input frame is freed on every path, including disposal and a missing scaler, so
            // callers must not use it after passing it in.
            av_frame_free(avFrame);
        }
    }

    @Override
    public synchronized void dispose(DisposeFinishListener listener) {
        // Repeated calls only notify the listener, which makes dispose idempotent.
        if(isDisposed) {
            listener.disposeFinish();
            return;
        }

        isDisposed = true;

        if (imagePtr != null) {
            for (BytePointer bytePointer : imagePtr) {
                av_free(bytePointer);
            }
            imagePtr = null;
        }

        if (pictureRgb != null) {
            pictureRgb.releaseReference();
            av_frame_free(pictureRgb);
            pictureRgb = null;
        }

        if(hwPicture != null) {
            hwPicture.releaseReference();
            av_frame_free(hwPicture);
            hwPicture = null;
        }

        if (picture != null) {
            picture.releaseReference();
            av_frame_free(picture);
            picture = null;
        }

        if(swsContext != null) {
            swsContext.releaseReference();
            swscale.sws_freeContext(swsContext);
            swsContext = null;
        }

        frame = null;

        // The listener is invoked on the calling thread after all native resources have been
        // released.
        listener.disposeFinish();
    }

    @Override
    public void cleanup() {
        // no additional resources released on cleanup
    }

    @Override
    public ImageView getView() {
        return videoView;
    }

    @Override
    public void requestScreenshot(String directory, String fileName) {
        // Configures a pending screenshot to be taken on the next updateSurface()
        this.pendingScreenshot = new ScreenshotJob(directory, fileName);
    }

    @Override
    public boolean render(AVFrame frame, FramePacingRendererContext rendererContext) {
        // Only a null frame reports failure; a frame skipped inside renderAVFrame (disposed, or no
        // scaler) still returns true.
        if (frame == null )
            return false;

        renderAVFrame(frame);
        return true;
    }

    @Override
    public void cleanUpRenderer(FramePacingRendererContext rendererContext) {
        // not needed
    }

    @Override
    public void waitToRender(FramePacingRendererContext rendererContext) throws InterruptedException {
        // Platform.runLater runs tasks in posting order, so the wait ends only after the FX thread
        // has handled earlier queued work such as updateSurface.
        Platform.runLater(framePacingCountDownLatch::countDown);
        framePacingCountDownLatch.await();
        framePacingCountDownLatch.reset();
    }

    private void configurePictureRGB() {

        int width = avCodecContext.width();
        int height = avCodecContext.height();

        if (imagePtr != null) {
            imageBuf = null;
            var temp = imagePtr;
            imagePtr = null;
            // The array always holds one pointer, so freeing element zero releases the whole
            // previous buffer.
            av_free(temp[0]);
        }

        int fmt = getPixelFormat();

        int ModelStride = 32;
        int stride = width;

        // j takes the values 1, 2, 4, ..., 32, and stride is the width rounded up to a multiple of
        // j. The loop stops at the first stride whose BGR24 line size is a multiple of 32, and j =
        // 32 always qualifies. For width 1000: 3000 and 3024 bytes fail, then stride 1024 gives
        // 3072 and the loop breaks.
        for (int j = 1; j <= ModelStride; j += j) {
            stride = (width + (j - 1)) & -j;

            av_image_fill_linesizes(pictureRgb.linesize(), fmt, stride);
            if ((pictureRgb.linesize(0) & (ModelStride - 1)) == 0) {
                break;
            }
        }

        // With alignment 1 the size is the padded stride × height × 3, for example 1024 × 720 × 3.
        int size = av_image_get_buffer_size(fmt, stride, height, 1);

        // The capacity is set so that asBuffer spans exactly the allocated bytes.
        imagePtr = new BytePointer[]{new BytePointer( av_malloc(size)).capacity(size)};
        imageBuf = new Buffer[]{imagePtr[0].asBuffer()};

        av_image_fill_arrays(new PointerPointer<>(pictureRgb), pictureRgb.linesize(), imagePtr[0], fmt,
                stride, height, 1);

        pictureRgb.format(fmt);
        // The width is the visible width, not the padded stride; the padding remains only in
        // linesize.
        pictureRgb.width(width);
        pictureRgb.height(height);
    }

    private int getPixelFormat() {
        return AV_PIX_FMT_BGR24; // converted to BGRA with OpenCV afterwards
    }

    private void updateSurface() {
        if (videoView.getImage() == null) {
            // The WritableImage is created once and shares the PixelBuffer, so later frames only
            // need updateBuffer.
            videoView.setImage(new WritableImage(pb));
        }

        // Returning null marks the whole buffer as dirty, so it is uploaded on the next render
        pb.updateBuffer(b -> null);

        // The volatile field is read once into a local, and the request is cleared before capture,
        // so each request is served at most once.
        ScreenshotJob job = this.pendingScreenshot;
        if (job != null) {
            this.pendingScreenshot = null;
            captureScreenshot(job);
        }
    }

    private void captureScreenshot(ScreenshotJob job) {

        if (this.buffer == null) {
            return;
        }

        if( frame == null) {
            return;
        }


        int width = frame.imageWidth;
        int height = frame.imageHeight;

        if (width <= 0 || height <= 0) {
            return;
        }

        // duplicate gives an independent position, so rewinding and reading here do not disturb
        // the buffer JavaFX displays.
        ByteBuffer src = this.buffer.duplicate();
        src.rewind();

        // BGRA uses 4 bytes per pixel: 1920 × 1080 gives 8,294,400 bytes.
        int numBytes = width * height * 4;
        byte[] copy = new byte[numBytes];

        if (src.remaining() < numBytes) {
            Logger.warn("Screenshot: buffer smaller than expected ({} < {})", src.remaining(), numBytes);
            return;
        }

        src.get(copy);

        // The copy is taken on the FX thread so later frames cannot change it, while the slow
        // encoding runs off that thread.
        Thread.startVirtualThread(() -> {
            try {
                saveBgraBufferAsPngOrJpeg(copy, width, height, job.directory(), job.fileName());
            } catch (Exception e) {
                Logger.error(e, "Failed to save PixelBuffer screenshot");
            }
        });
    }

    private static void saveBgraBufferAsPngOrJpeg(byte[] buffer, int width, int height,
                                                  String directory, String fileName) throws Exception {

        if (width <= 0 || height <= 0) {
            Logger.warn("Screenshot: invalid size {}x{}", width, height);
            return;
        }

        String lower = fileName.toLowerCase();
        // Names ending in .jpg or .jpeg produce JPEG; any other name is written as PNG whatever
        // its extension.
        final boolean isSaveAsJPG = lower.endsWith(".jpg") || lower.endsWith(".jpeg");
        String format = isSaveAsJPG ? "jpg" : "png";
        // JPEG uses an RGB image without alpha; PNG keeps the alpha channel.
        int imageType = isSaveAsJPG ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;

        BufferedImage fullImage = new BufferedImage(width, height, imageType);

        try {
            int idx = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // If the buffer runs short, the method returns without writing any file. The
                    // last full pixel passes, since idx + 3 = length − 1.
                    if (idx + 3 >= buffer.length) {
                        return;
                    }
                    int b = buffer[idx] & 0xFF;
                    int g = buffer[idx + 1] & 0xFF;
                    int r = buffer[idx + 2] & 0xFF;
                    int a = buffer[idx + 3] & 0xFF;
                    idx += 4;
                    int argb = (a << 24) | (r << 16) | (g << 8) | b;
                    fullImage.setRGB(x, y, argb);
                }
            }
        } catch (Throwable t) {
            Logger.error(t, "Screenshot: failed while converting BGRA buffer to BufferedImage");
            return;
        }

        // Images taller than 350 pixels are scaled to 350 high, keeping the aspect ratio: 1920 ×
        // 1080 gives scale 0.324 and width round(622.2) = 622.
        final int maxThumbHeight = 350;
        BufferedImage imageToWrite = fullImage;

        if (height > maxThumbHeight) {
            double scale = maxThumbHeight / (double) height;
            int thumbWidth = (int) Math.round(width * scale);

            BufferedImage thumb = new BufferedImage(thumbWidth, maxThumbHeight, imageType);
            Graphics2D graphics = thumb.createGraphics();

            try {
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                graphics.setRenderingHint(RenderingHints.KEY_RENDERING,
                        RenderingHints.VALUE_RENDER_QUALITY);
                graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);

                graphics.drawImage(fullImage, 0, 0, thumbWidth, maxThumbHeight, null);
            } finally {
                graphics.dispose();
            }

            imageToWrite = thumb;
        }

        // Write file
        java.nio.file.Path dirPath = java.nio.file.Paths.get(directory);
        // Missing parent directories are created; newOutputStream truncates an existing file of
        // the same name.
        java.nio.file.Files.createDirectories(dirPath);
        java.nio.file.Path filePath = dirPath.resolve(fileName);

        try (java.io.OutputStream os = java.nio.file.Files.newOutputStream(filePath)) {
            boolean ok = ImageIO.write(imageToWrite, format, os);
            if (!ok) {
                Logger.error("Screenshot: ImageIO found no writer for format '{}'", format);
            }
            os.flush();
        } catch (Throwable t) {
            // Write failures are logged and not rethrown, so the virtual thread ends quietly.
            Logger.error(t, "Screenshot: error while writing image file {}", filePath);
        }
    }

    /**
     * Each allocation failure reports an error and stops, leaving the later frames null. Exactly
     * one of the two listener callbacks fires per construction.
     */
    private void init() {
        frame.imageWidth = avCodecContext.width();
        frame.imageHeight = avCodecContext.height();
        frame.imageDepth = Frame.DEPTH_UBYTE;

        picture = av_frame_alloc();
        if(picture == null) {
            listener.onInitialisedError();
            return;
        }

        pictureRgb = av_frame_alloc();
        if(pictureRgb == null) {
            listener.onInitialisedError();
            return;
        }

        hwPicture = av_frame_alloc();
        if(hwPicture == null) {
            listener.onInitialisedError();
            return;
        }

        listener.onInitialisedSuccessfully();
    }

}
