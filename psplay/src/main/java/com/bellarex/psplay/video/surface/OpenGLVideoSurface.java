/*
 * Shows decoded FFmpeg video frames on a JavaFX OpenGL canvas. Producers call renderAVFrame, or
 * render plus waitToRender on the frame-pacing path, to push AVFrames into a bounded queue of
 * four; when it is full the oldest frame is dropped. On the GL thread, the canvas render callback
 * takes one frame per call, uploads each plane through pixel unpack buffers into one of two
 * alternating texture sets, and draws a quad in a viewport chosen by the video format. Disposal
 * sets a flag, and the next render callback deletes the GL objects; a helper thread then waits on
 * a latch and disposes the canvas on the FX thread. Screenshot requests are picked up after
 * rendering and encoded on a virtual thread.
 */
package com.bellarex.psplay.video.surface;

import com.conversantmedia.util.concurrent.DisruptorBlockingQueue;
import com.conversantmedia.util.concurrent.SpinPolicy;
import com.bellarex.psplay.preference.enumeration.OperatingMode;
import com.bellarex.psplay.preference.enumeration.VideoFormat;
import com.bellarex.psplay.util.AspectRatioUtil;
import com.bellarex.psplay.video.pacing.FramePacingRendererContext;
import com.bellarex.remoteplay.common.EditableCountDownLatch;
import com.bellarex.remoteplay.util.ThreadingUtil;
import com.huskerdev.grapl.gl.GLProfile;
import com.huskerdev.openglfx.canvas.GLCanvas;
import com.huskerdev.openglfx.canvas.events.GLInitializeEvent;
import com.huskerdev.openglfx.canvas.events.GLRenderEvent;
import com.huskerdev.openglfx.canvas.events.GLReshapeEvent;
import com.huskerdev.openglfx.internal.GLInteropType;
import com.huskerdev.openglfx.lwjgl.LWJGLExecutor;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javafx.application.Platform;

import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.lwjgl.BufferUtils;
import org.lwjgl.system.MemoryStack;
import org.tinylog.Logger;

import static org.bytedeco.ffmpeg.global.avutil.av_frame_free;
import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL13.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;
import static org.lwjgl.system.MemoryStack.stackPush;

public class OpenGLVideoSurface implements VideoSurface {

  /**
   * Volatile so a request made on any thread is seen by the render callback, which takes it and
   * clears it; a newer request before the next render replaces an older one.
   */
  private volatile ScreenshotJob pendingScreenshot;
  private record ScreenshotJob(String directory, String fileName) { }

  private final VideoSurfaceEventListener listener;
  private DisposeFinishListener disposeListener;

  private final String fragmentShader;
  private final PlaneConfig[] planeConfigs;

  private final float videoResolutionWidth;
  private final float videoResolutionHeight;
  private volatile VideoFormat videoFormat;
  /**
   * Set by setVideoFormat and consumed, then reset, by the next calculateVideoAspect call.
   */
  private volatile boolean clearBeforeNextDraw;

  private final boolean useSoftwareRenderer;

  /**
   * Index 0 or 1 into frames; it flips after every uploaded frame, so consecutive frames use
   * different texture and buffer sets.
   */
  private int frameFg = 0;
  private final AVOpenGLFrame[] frames = new AVOpenGLFrame[]{new AVOpenGLFrame(0, 0), new AVOpenGLFrame(0, 0)};
  private final BlockingQueue<AVFrame> avFrameQueue;
  private final GLCanvas openGLCanvas;
  private volatile boolean isDisposed = false;
  /**
   * Guards disposeLWJGLContent so GL objects are deleted and the dispose listener fires at most
   * once.
   */
  private volatile boolean lwjglContentDisposed;

  private static final int AV_OPENGL_FRAME_COUNT = 2;

  /**
   * Counted down on the FX thread after a repaint request; waitToRender resets it after each wait
   * so the same latch serves every frame.
   */
  final EditableCountDownLatch framePacingCountDownLatch = new EditableCountDownLatch(1);
  /**
   * Counted down once, after GL cleanup, by the render callback; dispose's helper thread waits on
   * it before disposing the canvas.
   */
  final CountDownLatch disposeCountDownLatch = new CountDownLatch(1);

  /**
   * -1 marks a GL object not yet created or already deleted; disposeLWJGLContent checks for it
   * before deleting.
   */
  int shaderVert = -1;
  int shaderFrag = -1;
  int program = -1;

  private int vao = -1;
  private int vbo = -1;

  public OpenGLVideoSurface(VideoSurfaceEventListener listener, String fragmentShader, PlaneConfig[] planeConfigs, int videoResolutionWidth, int videoResolutionHeight, VideoFormat videoFormat, boolean useSoftwareRenderer, OperatingMode operatingMode) {
    this.listener = listener;
    this.fragmentShader = fragmentShader;
    this.planeConfigs = planeConfigs;
    this.videoResolutionWidth = videoResolutionWidth;
    this.videoResolutionHeight = videoResolutionHeight;
    this.videoFormat = videoFormat;
    this.useSoftwareRenderer = useSoftwareRenderer;

    // Capacity is four frames in both modes; TURBO keeps the queue's default spin policy, and
    // other modes use BLOCKING.
    this.avFrameQueue = Objects.equals(OperatingMode.TURBO, operatingMode)
        ? new DisruptorBlockingQueue<>(4)
        : new DisruptorBlockingQueue<>(4, SpinPolicy.BLOCKING);
    this.openGLCanvas = createOpenGLCanvas();
  }

  @Override
  public void renderAVFrame(AVFrame avFrame) {

    // offer does not block, so false means the queue is full; a disposed surface frees the frame
    // instead of making room for it.
    var offer = avFrameQueue.offer(avFrame);
    if (!offer && isDisposed) {
      av_frame_free(avFrame);
      cleanup();
    } else if (!offer) {
      takeAndOfferNextFrame(avFrame);
    }

    // The repaint request goes to the FX thread, where the canvas schedules onRendering to drain
    // the queue.
    Platform.runLater(openGLCanvas::repaint);
  }

  @Override
  public void dispose(DisposeFinishListener listener) {
    // A second dispose call reports completion at once.
    if (isDisposed) {
      listener.disposeFinish();
      return;
    }

    isDisposed = true;
    // This listener is run by disposeLWJGLContent on the render callback, just before onRendering
    // posts the latch countdown, so the helper thread starts first and then blocks until GL
    // cleanup is done; after a 100 ms pause it disposes the canvas and notifies the caller in a
    // later FX pass.
    this.disposeListener = () -> {
      Thread thread = Executors.defaultThreadFactory().newThread(() -> {
        try {
          disposeCountDownLatch.await();
        } catch (InterruptedException ignored) {
        }
        ThreadingUtil.wait(100);
        Platform.runLater(() -> {
          disposeCanvas();
          Platform.runLater(listener::disposeFinish);
        });
      });
      thread.setDaemon(true);
      thread.start();
    };

    // Queued frames are freed now; the repaint lets onRendering see isDisposed and release the GL
    // objects inside the GL context.
    cleanup();
    openGLCanvas.repaint();
  }

  @Override
  public void cleanup() {
    // Each polled frame is freed before the queue is cleared.
    for (AVFrame avFrame = avFrameQueue.poll(); avFrame != null; avFrame = avFrameQueue.poll()) {
      av_frame_free(avFrame);
    }
    avFrameQueue.clear();
  }

  @Override
  public GLCanvas getView() {
    return openGLCanvas;
  }

  @Override
  public void requestScreenshot(String directory, String fileName) {
    this.pendingScreenshot = new ScreenshotJob(directory, fileName);
  }

  public void setVideoFormat(VideoFormat videoFormat) {
    this.videoFormat = videoFormat;
    this.clearBeforeNextDraw = true; // clear once on the next draw
    Platform.runLater(openGLCanvas::repaint);
  }

  @Override
  public boolean render(AVFrame frame, FramePacingRendererContext rendererContext) {
    // Same queueing rule as renderAVFrame, but nothing is repainted here and the result says
    // whether the frame was queued; the repaint comes from waitToRender.
    var offer = avFrameQueue.offer(frame);
    if (!offer && isDisposed) {
      av_frame_free(frame);
      cleanup();
    } else if (!offer) {
      offer = takeAndOfferNextFrame(frame);
    }
    return offer;
  }

  @Override
  public void cleanUpRenderer(FramePacingRendererContext rendererContext) {
    // nothing to do
  }

  @Override
  public void waitToRender(FramePacingRendererContext rendererContext) throws InterruptedException {
    // The caller blocks until the FX thread has requested the repaint, so pacing is tied to the FX
    // thread's progress.
    Platform.runLater(() -> {
      openGLCanvas.repaint();
      framePacingCountDownLatch.countDown();
    });
    framePacingCountDownLatch.await();
    framePacingCountDownLatch.reset();
  }

  /**
   * Runs in the GL context when the canvas initializes; each failure notifies the listener and
   * returns, leaving later objects uncreated.
   */
  private void onInit(GLInitializeEvent glInitializeEvent) {
    if (isDisposed) {
      return;
    }

    var glVersion = glGetString(GL_VERSION);
    Logger.info("Initializing OpenGL with version {}", glVersion);

    // The vertex shader maps pos_attr from 0..1 to clip space, with y inverted: (0,0) goes to
    // (-1,1), the top-left, and (1,1) goes to (1,-1). The UV is passed on unchanged, so texture
    // row 0 is drawn at the top.
    shaderVert = glCreateShader(GL_VERTEX_SHADER);
    glShaderSource(shaderVert, """
              #version 150 core
              
              in vec2 pos_attr;
              
              out vec2 uv_var;
              
              void main() {
                  uv_var = pos_attr;
                  gl_Position = vec4(pos_attr * vec2(2.0, -2.0) + vec2(-1.0, 1.0), 0.0, 1.0);
              }""");
    glCompileShader(shaderVert);
    if (didShaderCompileFail(shaderVert)) {
      Logger.error("Shader vert was not compiled successfully", glVersion);
      listener.onInitialisedError();
      return;
    }

    shaderFrag = glCreateShader(GL_FRAGMENT_SHADER);
    glShaderSource(shaderFrag, fragmentShader);
    glCompileShader(shaderFrag);
    if (didShaderCompileFail(shaderFrag)) {
      Logger.error("Shader fragment was not compiled successfully", glVersion);
      listener.onInitialisedError();
      return;
    }

    program = glCreateProgram();
    glAttachShader(program, shaderVert);
    glAttachShader(program, shaderFrag);
    // Binding before linking fixes pos_attr at attribute 0, which glVertexAttribPointer(0, ...)
    // below feeds.
    glBindAttribLocation(program, 0, "pos_attr");
    glLinkProgram(program);

    int programResult;
    try (MemoryStack stack = stackPush()) {
      var result = stack.mallocInt(1);
      glGetProgramiv(program, GL_LINK_STATUS, result);
      programResult = result.get(0);
    }

    // A successful link reports GL_TRUE, which is 1.
    if (programResult != 1) {
      glDeleteProgram(program);
      Logger.error("Shaders could not be linked to program", glVersion);
      listener.onInitialisedError();
      return;
    }

    // Each of the two sets gets its texture and buffer names, and each plane a 1x1 texture: plane
    // 0 is left undefined, and the other planes get the mid-value bytes so chroma reads as neutral
    // before the first frame. textureInitialized stays false, so the first real frame allocates
    // full-size storage.
    for (int i = 0; i < AV_OPENGL_FRAME_COUNT; i++) {
      for (int j = 0; j < frames[i].tex.length; j++) {
        frames[i].tex[j] = glGenTextures();
      }
      for (int j = 0; j < frames[i].pbo.length; j++) {
        frames[i].pbo[j] = glGenBuffers();
      }

      // Set UV pixel base color to 127 127
      ByteBuffer uvDefault = ByteBuffer.allocateDirect(2);
      uvDefault.put(new byte[]{127, 127});
      uvDefault.flip();

      for (int j = 0; j < planeConfigs.length; j++) {

        glBindTexture(GL_TEXTURE_2D, frames[i].tex[j]);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        glTexImage2D(GL_TEXTURE_2D, 0, planeConfigs[j].internal_format, 1, 1, 0, planeConfigs[j].format, GL_UNSIGNED_BYTE, j > 0 ? uvDefault : null);
      }
    }

    glUseProgram(program);
    // Sampler i is tied to texture unit i, matching the binding of tex[i] to GL_TEXTURE0 + i in
    // calculateVideoAspect; a name the shader lacks gives location -1, which glUniform1i ignores.
    var plane_names = new String[]{"plane1", "plane2", "plane3"};
    for (int i = 0; i < plane_names.length; i++) {
      glUniform1i(glGetUniformLocation(program, plane_names[i]), i);
    }

    vao = glGenVertexArrays();
    glBindVertexArray(vao);

    vbo = glGenBuffers();
    glBindBuffer(GL_ARRAY_BUFFER, vbo);
    // VERT_POS is read as two floats per vertex and drawn as a four-vertex triangle strip.
    glBufferData(GL_ARRAY_BUFFER, OpenGLRenderData.VERT_POS, GL_STATIC_DRAW);

    glBindBuffer(GL_ARRAY_BUFFER, vbo);
    glVertexAttribPointer(0, 2, GL_FLOAT, false, 0, 0);
    glEnableVertexAttribArray(0);

    // With back-face culling on, the strip's winding must face front (counter-clockwise by
    // default), or the quad is discarded.
    glCullFace(GL_BACK);
    glEnable(GL_CULL_FACE);
    glClearColor(0, 0, 0, 1);

    listener.onInitialisedSuccessfully();
  }

  /**
   * On a disposed surface, GL cleanup runs here because only this callback holds the context; the
   * latch countdown is posted to the FX thread afterwards.
   */
  private void onRendering(GLRenderEvent glRenderEvent) {
    if (isDisposed) {
      disposeLWJGLContent();
      Platform.runLater(disposeCountDownLatch::countDown);
      return;
    }

    int count = 0;
    try {
      while (true) {
        // after the first frame, leave any remaining frames to another repaint
        if (count > 0 && avFrameQueue.peek() != null) {
          Platform.runLater(openGLCanvas::repaint);
          return;
        }

        AVFrame decodedFrame = avFrameQueue.poll();
        if (decodedFrame == null) {
          return;
        }

        count++;
        try {
          int frameWidth = decodedFrame.width();
          int frameHeight = decodedFrame.height();

          for (int i = 0; i < planeConfigs.length; i++) {
            var width = frameWidth / planeConfigs[i].width_divider;
            var height = frameHeight / planeConfigs[i].height_divider;

            // fill pbo
            var size = width * height * planeConfigs[i].data_per_pixel;

            glBindBuffer(GL_PIXEL_UNPACK_BUFFER, frames[frameFg].pbo[i]);
            // Buffer storage is reallocated only when a plane's size changes, tracked separately
            // for each set and plane.
            if (frames[frameFg].lastBufferSize[i] != size) {
              glBufferData(GL_PIXEL_UNPACK_BUFFER, size, GL_STREAM_DRAW);
              frames[frameFg].lastBufferSize[i] = size;
            }

            // Invalidation lets the driver drop the old contents instead of syncing with a pending
            // read; a failed map ends this call, and the finally blocks still free the frame and
            // handle any screenshot.
            var byteBuffer = glMapBufferRange(GL_PIXEL_UNPACK_BUFFER, 0, size,
                GL_MAP_WRITE_BIT | GL_MAP_INVALIDATE_BUFFER_BIT);
            if (byteBuffer == null) {
              return;
            }

            // Views size bytes from the start of the plane's native data and copies them straight
            // into the mapped buffer.
            ByteBuffer frameBuffer = decodedFrame.data(i).position(0).capacity(size).asByteBuffer();

            byteBuffer.put(frameBuffer);
            glUnmapBuffer(GL_PIXEL_UNPACK_BUFFER);

            // draw
            glBindTexture(GL_TEXTURE_2D, frames[frameFg].tex[i]);
            // With a pixel unpack buffer bound, the final 0 is an offset into that buffer, so
            // texel data comes from the buffer just filled; the first upload allocates storage,
            // later ones overwrite it in place.
            if (!frames[frameFg].textureInitialized[i]) {
              glTexImage2D(GL_TEXTURE_2D, 0, planeConfigs[i].internal_format, width, height, 0,
                  planeConfigs[i].format, GL_UNSIGNED_BYTE, 0);
              frames[frameFg].textureInitialized[i] = true;
            } else {
              glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, width, height, planeConfigs[i].format,
                  GL_UNSIGNED_BYTE, 0);
            }
          }

          // Unbinding stops later pixel-transfer calls from treating their data argument as a
          // buffer offset.
          glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0);
          // Draws the set just filled, because frameFg flips only afterwards.
          calculateVideoAspect(glRenderEvent.width, glRenderEvent.height);

          frameFg = 1 - frameFg;
        } finally {
          // Freed whether the upload finished, failed to map, or threw.
          av_frame_free(decodedFrame);
        }

      }
    } finally {
      // In the outer finally, so a pending screenshot is read from the back buffer even when the
      // queue was empty.
      ScreenshotJob job = pendingScreenshot;
      if (job != null) {
        pendingScreenshot = null;
        captureScreenshot(job, glRenderEvent.width, glRenderEvent.height);
      }
    }
  }

  private void onReshape(GLReshapeEvent event) {
    if (isDisposed) {
      return;
    }
    // Clears and redraws the set frameFg points at, using the new canvas size.
    glClear(GL_COLOR_BUFFER_BIT);
    calculateVideoAspect(event.width, event.height);
  }

  // Drops the oldest queued frame to make room for the new one
  private boolean takeAndOfferNextFrame(AVFrame avFrame) {
    AVFrame droppingAvFrame = avFrameQueue.poll();
    if (droppingAvFrame == null) {
      var offer = avFrameQueue.offer(avFrame);
      if (!offer) {
        av_frame_free(avFrame);
        cleanup();
      }
      return offer;
    }

    av_frame_free(droppingAvFrame);
    var offer = avFrameQueue.offer(avFrame);
    if (!offer) {
      av_frame_free(avFrame);
      cleanup();
    }
    return offer;
  }

  private void calculateVideoAspect(int width, int height) {
    // Read once into a local so a concurrent setVideoFormat cannot mix branches within one draw.
    final VideoFormat currentVideoFormat = this.videoFormat;

    // Clear once after a video format change
    if (clearBeforeNextDraw) {
      clearBeforeNextDraw = false;
      glClear(GL_COLOR_BUFFER_BIT);
    }

    // A positive target aspect selects letterboxing; otherwise STRETCHED or the cropping fill is
    // used.
    float targetAspect = (float) AspectRatioUtil.getTargetAspect(currentVideoFormat, (int) videoResolutionWidth, (int) videoResolutionHeight);

    if (targetAspect > 0) {
      // Fixed AR: letterbox inside canvas
      int vp_width;
      int vp_height;
      // Example: canvas 1920x1200 (1.6) with target 16:9 (about 1.778); the target is not smaller,
      // so the viewport is 1920x1080 at offset (0, 60).
      if (targetAspect < (float) width / (float) height) {
        vp_height = height;
        vp_width = (int) (vp_height * targetAspect);
      } else {
        vp_width = width;
        vp_height = (int) (vp_width / targetAspect);
      }
      glViewport((width - vp_width) / 2, (height - vp_height) / 2, vp_width, vp_height);
    } else if (Objects.equals(currentVideoFormat, VideoFormat.STRETCHED)) {
      // Stretch to canvas
      glViewport(0, 0, width, height);
    } else {
      // Otherwise: fill canvas keeping stream AR (overflow is cropped)
      float aspect = videoResolutionWidth / videoResolutionHeight;
      int vp_width;
      int vp_height;
      // Example: a 1280x720 stream (1.778) on a 1000x1000 canvas; aspect is not below 1.0, so the
      // viewport is 1777x1000 at x = (1000 - 1777) / 2 = -388, and the overflow falls outside the
      // canvas.
      if (aspect < (float) width / (float) height) {
        vp_width = width;
        vp_height = (int) (vp_width / aspect);
      } else {
        vp_height = height;
        vp_width = (int) (vp_height * aspect);
      }
      glViewport((width - vp_width) / 2, (height - vp_height) / 2, vp_width, vp_height);
    }

    // Binds each plane to the unit its sampler was set to in onInit before the quad is drawn.
    AVOpenGLFrame frame = frames[frameFg];
    for (int i = 0; i < frame.tex.length; i++) {
      glActiveTexture(GL_TEXTURE0 + i);
      glBindTexture(GL_TEXTURE_2D, frame.tex[i]);
    }

    glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
  }

  private GLCanvas createOpenGLCanvas() {
    GLCanvas canvas;
    // The two constructions differ only in interop type: Blit for the software renderer, the
    // library's automatic choice otherwise.
    if (useSoftwareRenderer) {
      canvas = new GLCanvas(
          LWJGLExecutor.LWJGL_MODULE,
          false,
          0,
          0.0d,
          1,
          GLInteropType.Blit,
          GLProfile.CORE,
          false,
          null,
          -1,
          -1,
          false
      );
    } else {
      canvas = new GLCanvas(
          LWJGLExecutor.LWJGL_MODULE,
          false,
          0,
          0.0d,
          1,
          GLInteropType.Companion.getAuto(),
          GLProfile.CORE,
          false,
          null,
          -1,
          -1,
          false
      );
    }
    // These three callbacks are the only way GL work reaches this class; each runs with the
    // canvas's context current.
    canvas.addOnInitEvent(this::onInit);
    canvas.addOnReshapeEvent(this::onReshape);
    canvas.addOnRenderEvent(this::onRendering);
    return canvas;
  }

  private boolean didShaderCompileFail(int shader) {
    int shaderResultValue;
    try (MemoryStack stack = stackPush()) {
      var shaderResult = stack.mallocInt(1);
      glGetShaderiv(shader, GL_COMPILE_STATUS, shaderResult);
      shaderResultValue = shaderResult.get(0);
    }

    // A successful compile reports GL_TRUE, which is 1.
    return shaderResultValue != 1;
  }

  private void disposeLWJGLContent() {
    if (lwjglContentDisposed) {
      return;
    }

    lwjglContentDisposed = true;

    // Delete GPU resources
    if (program != -1) {
      glDeleteProgram(program);
      program = -1;
    }

    if (shaderVert != -1) {
      glDeleteShader(shaderVert);
      shaderVert = -1;
    }

    if (shaderFrag != -1) {
      glDeleteShader(shaderFrag);
      shaderFrag = -1;
    }

    // Names of 0 mean glGenTextures or glGenBuffers never ran for that slot, so they are skipped.
    for (AVOpenGLFrame frame : frames) {
      for (int j = 0; j < frame.tex.length; j++) {
        if (frame.tex[j] > 0) {
          glDeleteTextures(frame.tex[j]);
        }
      }
      for (int j = 0; j < frame.pbo.length; j++) {
        if (frame.pbo[j] > 0) {
          glDeleteBuffers(frame.pbo[j]);
        }
      }
    }

    if (vao != -1) {
      glDeleteVertexArrays(vao);
      vao = -1;
    }

    if (vbo != -1) {
      glDeleteBuffers(vbo);
      vbo = -1;
    }

    // Run once, then cleared; this starts the helper thread that dispose set up.
    DisposeFinishListener currentDisposeListener = disposeListener;
    if (currentDisposeListener != null) {
      currentDisposeListener.disposeFinish();
    }

    disposeListener = null;
  }

  private void disposeCanvas() {
    try {
      // Exceptions are logged instead of thrown, so dispose's finish callback, posted after this
      // call, still runs.
      openGLCanvas.dispose();
    } catch (Exception ex) {
      Logger.error(ex, "OpenGLFX canvas threw an exception during dispose");
    }
  }

  private void captureScreenshot(ScreenshotJob job, int fbW, int fbH) {
    if (fbW <= 0 || fbH <= 0) {
      return;
    }

    glReadBuffer(GL_BACK);
    // A pack alignment of 1 keeps read rows tightly packed, matching the readW * readH * 4 buffer.
    glPixelStorei(GL_PACK_ALIGNMENT, 1);

    int vpX, vpY, vpW, vpH;
    try (MemoryStack stack = stackPush()) {
      IntBuffer vp = stack.mallocInt(4);
      glGetIntegerv(GL_VIEWPORT, vp);
      vpX = vp.get(0);
      vpY = vp.get(1);
      vpW = vp.get(2);
      vpH = vp.get(3);
    }

    // Clips the viewport to the framebuffer, e.g. the fill viewport x = -388, width 1777 on a
    // 1000-wide canvas gives x0 = 0, x1 = 1000, readW = 1000.
    int x0 = Math.max(0, vpX);
    int y0 = Math.max(0, vpY);
    int x1 = Math.min(fbW, vpX + vpW);
    int y1 = Math.min(fbH, vpY + vpH);

    int readW = x1 - x0;
    int readH = y1 - y0;
    if (readW <= 0 || readH <= 0) {
      return;
    }

    ByteBuffer buffer = BufferUtils.createByteBuffer(readW * readH * 4);
    glReadPixels(x0, y0, readW, readH, GL_RGBA, GL_UNSIGNED_BYTE, buffer);

    // Encoding and file writing leave the GL thread; the buffer is used only by the virtual thread
    // from here on.
    Thread.startVirtualThread(() -> {
      try {
        saveRgbaBufferAsPngOrJpeg(buffer, readW, readH, job.directory(), job.fileName());
      } catch (Exception e) {
        Logger.error(e, "Failed to save OpenGL screenshot");
      }
    });
  }

  private static final int SCREENSHOT_THUMBNAIL_HEIGHT = 350;

  /**
   * Writes only the letterboxed image area; a failure to convert or write is logged and the method
   * returns normally, while directory creation errors are thrown to the caller.
   */
  private static void saveRgbaBufferAsPngOrJpeg(ByteBuffer src, int width, int height, String directory, String fileName) throws Exception {
    if (width <= 0 || height <= 0) {
      Logger.warn("Screenshot: invalid size {}x{}", width, height);
      return;
    }
    src.rewind();

    // Determine output format by extension
    String lower = fileName.toLowerCase();
    String fmt = (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) ? "jpg" : "png";

    // JPEG has no alpha channel -> use RGB; PNG keeps ARGB
    int imgType = "jpg".equals(fmt) ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;

    // --- Build full-resolution BufferedImage from RGBA buffer (flip vertically) ---
    BufferedImage full = new BufferedImage(width, height, imgType);
    try {
      for (int y = 0; y < height; y++) {
        // glReadPixels returns the bottom row first, so rows are read in reverse to put the image
        // upright.
        int srcRow = (height - 1 - y); // flip Y
        for (int x = 0; x < width; x++) {
          int i = (srcRow * width + x) * 4;
          int r = src.get(i)     & 0xFF;
          int g = src.get(i + 1) & 0xFF;
          int b = src.get(i + 2) & 0xFF;
          int a = src.get(i + 3) & 0xFF;
          // Packed as ARGB; a TYPE_INT_RGB image ignores the alpha byte.
          int argb = (a << 24) | (r << 16) | (g << 8) | b;
          full.setRGB(x, y, argb);
        }
      }
    } catch (Throwable t) {
      Logger.error(t, "Screenshot: failed while converting RGBA buffer to BufferedImage");
      return;
    }

    // --- Resize to THUMBNAIL (max height 350), keeping aspect ratio; bilinear quality ---
    BufferedImage toWrite;
    // Example: 1920x1080 gives scale 350/1080 ≈ 0.324, width round(622.2) = 622, height 350;
    // images 350 rows or shorter are written at full size.
    if (height > SCREENSHOT_THUMBNAIL_HEIGHT) {
      double scale = (double) SCREENSHOT_THUMBNAIL_HEIGHT / (double) height;
      int w = (int) Math.round(width * scale);
      int h = SCREENSHOT_THUMBNAIL_HEIGHT;

      BufferedImage out = new BufferedImage(w, h, imgType);
      Graphics2D g2 = out.createGraphics();
      try {
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING,     RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,  RenderingHints.VALUE_ANTIALIAS_ON);
        g2.drawImage(full, 0, 0, w, h, null);
      } finally {
        g2.dispose();
      }
      toWrite = out;
    } else {
      toWrite = full;
    }

    // --- Write file ---
    Path dir = Paths.get(directory);
    // Creates any missing parent directories and succeeds if the directory already exists.
    Files.createDirectories(dir);
    Path out = dir.resolve(fileName);

    try (var os = Files.newOutputStream(out)) {
      // ImageIO.write returns false when no writer exists for the format; the file is still
      // created but may be empty.
      boolean ok = javax.imageio.ImageIO.write(toWrite, fmt, os);
      if (!ok) {
        Logger.error("Screenshot: ImageIO found no writer for format '{}'", fmt);
      }
      os.flush();
    } catch (Throwable t) {
      Logger.error(t, "Screenshot: error while writing image file {}", out);
    }
  }

}
