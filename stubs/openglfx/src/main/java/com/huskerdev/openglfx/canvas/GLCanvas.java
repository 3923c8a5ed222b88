// Stand-in for the OpenGL canvas library's GLCanvas: replacement written for this build, not the original.
// It SHOWS the rendered pixels: once laid out with a size in a shown window, on each new size and on each
// repaint it renders into a framebuffer object in the OpenGL context of a
// hidden GLFW window (Mesa's software GL under Xvfb on a machine without a GPU), reads the pixels back
// with glReadPixels and puts them into a JavaFX WritableImage shown inside this node. The canvas size is
// taken in JavaFX units at a scale of 1; multisampling, frame rate, swap buffer count and context
// sharing are accepted and not used. Without an OpenGL context (no display) nothing is shown and no
// event fires.
package com.huskerdev.openglfx.canvas;

import com.huskerdev.grapl.gl.GLProfile;
import com.huskerdev.openglfx.canvas.events.GLInitializeEvent;
import com.huskerdev.openglfx.canvas.events.GLRenderEvent;
import com.huskerdev.openglfx.canvas.events.GLReshapeEvent;
import com.huskerdev.openglfx.internal.GLInteropType;
import com.huskerdev.openglfx.lwjgl.LWJGLExecutor;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Region;

import org.lwjgl.BufferUtils;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL12.GL_BGRA;
import static org.lwjgl.opengl.GL30.*;
import static org.lwjgl.system.MemoryUtil.NULL;

public class GLCanvas extends Region {
    private static final Object GLFW_LOCK = new Object();

    private final LWJGLExecutor executor;
    private final boolean flipY;
    private final GLInteropType interopType;
    private final GLProfile profile;
    private final int majorVersion;
    private final int minorVersion;

    private final List<Consumer<GLInitializeEvent>> initListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<GLReshapeEvent>> reshapeListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<GLRenderEvent>> renderListeners = new CopyOnWriteArrayList<>();

    private final ImageView imageView = new ImageView();
    private final Object signal = new Object();
    private boolean repaintRequested;
    private boolean disposeRequested;
    private volatile int requestedWidth;
    private volatile int requestedHeight;
    private Thread renderThread;

    // Owned by the render thread
    private long window = NULL;
    private boolean initialised;
    private int fbo;
    private int colorBuffer;
    private int fboWidth;
    private int fboHeight;
    private ByteBuffer pixels;

    /**
     * @param majorVersion requested OpenGL version, or -1 for the default (3.2 for a core profile)
     * @param lastFlag accepted and not used by this stand-in
     */
    public GLCanvas(LWJGLExecutor executor, boolean flipY, int msaa, double fps, int swapBuffers,
            GLInteropType interopType, GLProfile profile, boolean debug, GLCanvas shareWith,
            int majorVersion, int minorVersion, boolean lastFlag) {
        this.executor = executor;
        this.flipY = flipY;
        this.interopType = interopType;
        this.profile = profile;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        imageView.setManaged(false);
        getChildren().add(imageView);
    }

    public void addOnInitEvent(Consumer<GLInitializeEvent> listener) {
        initListeners.add(listener);
    }

    public void addOnReshapeEvent(Consumer<GLReshapeEvent> listener) {
        reshapeListeners.add(listener);
    }

    public void addOnRenderEvent(Consumer<GLRenderEvent> listener) {
        renderListeners.add(listener);
    }

    public GLInteropType getInteropType() {
        return interopType;
    }

    @Override
    protected void layoutChildren() {
        imageView.setFitWidth(getWidth());
        imageView.setFitHeight(getHeight());
        imageView.resizeRelocate(0, 0, getWidth(), getHeight());
        // As the library's canvas, which draws in the scene's render pass: shown with a size, or at a new size, it
        // initialises and renders without waiting for a repaint() call.
        boolean shown = getScene() != null && getScene().getWindow() != null && getScene().getWindow().isShowing();
        if (shown && getWidth() > 0 && getHeight() > 0
                && (Math.round(getWidth()) != requestedWidth || Math.round(getHeight()) != requestedHeight)) {
            repaint();
        }
    }

    /** Asks for one render on the render thread; requests that come before it runs are merged. */
    public void repaint() {
        requestedWidth = (int) Math.round(getWidth());
        requestedHeight = (int) Math.round(getHeight());
        synchronized (signal) {
            if (disposeRequested) {
                return;
            }
            repaintRequested = true;
            if (renderThread == null) {
                renderThread = new Thread(this::renderLoop, "GLCanvas render thread");
                renderThread.setDaemon(true);
                renderThread.start();
            }
            signal.notifyAll();
        }
    }

    /** Stops the render thread and releases the context; the canvas shows nothing afterwards. */
    public void dispose() {
        synchronized (signal) {
            disposeRequested = true;
            signal.notifyAll();
        }
        imageView.setImage(null);
    }

    private void renderLoop() {
        try {
            while (true) {
                synchronized (signal) {
                    while (!repaintRequested && !disposeRequested) {
                        signal.wait();
                    }
                    if (disposeRequested) {
                        break;
                    }
                    repaintRequested = false;
                }
                int width = requestedWidth;
                int height = requestedHeight;
                if (width <= 0 || height <= 0) {
                    continue;
                }
                if (window == NULL && !createContext()) {
                    return;
                }
                renderOnce(width, height);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            destroyContext();
        }
    }

    private boolean createContext() {
        synchronized (GLFW_LOCK) {
            if (!glfwInit()) {
                System.err.println("GLCanvas: GLFW could not start, the canvas shows nothing");
                return false;
            }
            glfwDefaultWindowHints();
            glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
            if (profile == GLProfile.CORE) {
                glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, majorVersion > 0 ? majorVersion : 3);
                glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, majorVersion > 0 ? Math.max(0, minorVersion) : 2);
                glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
                glfwWindowHint(GLFW_OPENGL_FORWARD_COMPAT, GLFW_TRUE);
            }
            window = glfwCreateWindow(1, 1, "GLCanvas", NULL, NULL);
        }
        if (window == NULL) {
            System.err.println("GLCanvas: no OpenGL context could be created, the canvas shows nothing");
            return false;
        }
        glfwMakeContextCurrent(window);
        executor.initGLFunctions();
        return true;
    }

    private void renderOnce(int width, int height) {
        if (!initialised) {
            fbo = glGenFramebuffers();
            colorBuffer = glGenRenderbuffers();
        }
        boolean resized = width != fboWidth || height != fboHeight;
        if (resized) {
            glBindRenderbuffer(GL_RENDERBUFFER, colorBuffer);
            glRenderbufferStorage(GL_RENDERBUFFER, GL_RGBA8, width, height);
            glBindFramebuffer(GL_FRAMEBUFFER, fbo);
            glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_RENDERBUFFER, colorBuffer);
            fboWidth = width;
            fboHeight = height;
            pixels = BufferUtils.createByteBuffer(width * height * 4);
        }
        glBindFramebuffer(GL_FRAMEBUFFER, fbo);
        glViewport(0, 0, width, height);
        if (!initialised) {
            initialised = true;
            GLInitializeEvent event = new GLInitializeEvent();
            initListeners.forEach(listener -> listener.accept(event));
        }
        if (resized) {
            GLReshapeEvent event = new GLReshapeEvent(width, height);
            reshapeListeners.forEach(listener -> listener.accept(event));
        }
        GLRenderEvent event = new GLRenderEvent(width, height);
        renderListeners.forEach(listener -> listener.accept(event));

        glBindFramebuffer(GL_READ_FRAMEBUFFER, fbo);
        glReadBuffer(GL_COLOR_ATTACHMENT0);
        glPixelStorei(GL_PACK_ALIGNMENT, 1);
        pixels.clear();
        glReadPixels(0, 0, width, height, GL_BGRA, GL_UNSIGNED_BYTE, pixels);
        show(width, height);
    }

    /** OpenGL rows run bottom-up; unless flipY is set they are turned over into the image's top-down order. */
    private void show(int width, int height) {
        int stride = width * 4;
        byte[] image = new byte[stride * height];
        for (int row = 0; row < height; row++) {
            pixels.position((flipY ? row : height - 1 - row) * stride);
            pixels.get(image, row * stride, stride);
        }
        Platform.runLater(() -> {
            WritableImage current = (WritableImage) imageView.getImage();
            if (current == null || current.getWidth() != width || current.getHeight() != height) {
                current = new WritableImage(width, height);
                imageView.setImage(current);
            }
            current.getPixelWriter().setPixels(0, 0, width, height, PixelFormat.getByteBgraInstance(), image, 0, stride);
        });
    }

    private void destroyContext() {
        if (window == NULL) {
            return;
        }
        if (initialised) {
            glDeleteFramebuffers(fbo);
            glDeleteRenderbuffers(colorBuffer);
        }
        glfwMakeContextCurrent(NULL);
        synchronized (GLFW_LOCK) {
            glfwDestroyWindow(window);
        }
        window = NULL;
    }
}
