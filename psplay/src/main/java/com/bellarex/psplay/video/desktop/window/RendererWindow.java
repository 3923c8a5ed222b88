package com.bellarex.psplay.video.desktop.window;

import com.bellarex.placebo.PlaceboManager;
import com.bellarex.psplay.Main;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.ScreenInfoModel;
import com.bellarex.psplay.preference.enumeration.FramePacingMode;
import com.bellarex.psplay.util.GlfwWindowUtil;
import com.bellarex.psplay.util.SyntheticCursorGuard;
import com.bellarex.psplay.video.pacing.FramePacingInfo;
import com.bellarex.streamutils.macos.MacOSWindowUtil;
import com.bellarex.streamutils.windows.WindowsThemeManager;

import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Objects;

import javafx.application.Platform;
import javafx.geometry.Dimension2D;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.Callbacks;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWNativeCocoa;
import org.lwjgl.glfw.GLFWNativeWayland;
import org.lwjgl.glfw.GLFWNativeWin32;
import org.lwjgl.glfw.GLFWNativeX11;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.glfw.GLFWVulkan;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.macosx.ObjCRuntime;
import org.tinylog.Logger;

import oshi.PlatformEnum;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.system.MemoryUtil.NULL;

public class RendererWindow {

    private final boolean useFullscreen;
    private final boolean useBorderlessFullscreen;
    private final boolean disableAllKeyboardInputs;
    private final FramePacingMode framePacingMode;
    private final boolean needsDisplayChangeCallback;
    private final boolean focusWindow;
    private boolean init;
    private long window;
    private long vkGetInstanceProcAdd = 0;
    private Thread windowPollingThread;
    private RendererWindowEventListener listener;
    private RendererWindowKeyEventListener keyEventListener;
    private int windowWidth = 1080;
    private int windowHeight = 720;
    private int lastWindowWidth = 1280;
    private int lastWindowHeight = 720;
    private int lastWindowPoX = 0;
    private int lastWindowPoY = 0;
    private boolean isMouseDown = false;
    // Filters cursor moves the program caused itself, so they are not reported as mouse moves
    private final SyntheticCursorGuard syntheticCursorGuard = new SyntheticCursorGuard();
    private final ScreenInfoModel screenInfoModel;

    // Marks a contact slot that is free
    private static final int NO_CONTACT = -1;
    // Raw touch input is only available on Windows
    private final boolean rawTouchEnabled = PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)
            && PreferenceManager.getInstance().getRemotePreferenceModel().isRawTouchInputEnabled();
    private int primaryContactId = NO_CONTACT;
    private int secondContactId = NO_CONTACT;
    // Last known coordinates of each contact, so a release is sent at its last position
    private double primaryContactX;
    private double primaryContactY;
    private double secondContactX;
    private double secondContactY;
    private boolean isFullScreen = false;
    private boolean windowIsMinimized = false;

    private Dimension2D windowedSizeAtClose;
    private StreamWindowPlace windowedPlaceAtClose;
    private StreamWindowPlace requestedPlace;
    private volatile boolean disposed = false;
    private volatile boolean disposedWindowPollingThread = false;
    private volatile boolean windowIsClosing = false;
    // Whether the window was shown, only then its size is captured when it closes
    private volatile boolean windowShown = false;
    private boolean useCustomWindowSize = false;
    private long lastUsedMonitor = -1;
    private int lastDisplayRefreshRate = 60;
    private static final int INITIAL_WIDTH = 1280;
    private static final int INITIAL_HEIGHT = 720;
    // The smallest size the stream window may be resized to
    private static final int MIN_WIDTH = 640;
    private static final int MIN_HEIGHT = 360;

    public RendererWindow(
    	RendererWindowEventListener listener,
        boolean useFullscreen,
        boolean useBorderlessFullscreen,
        boolean disableAllKeyboardInputs,
        FramePacingMode framePacingMode,
        boolean needsDisplayChangeCallback,
        boolean focusWindow
    ) {
        this.screenInfoModel = null;
        this.listener = listener;
        this.useFullscreen = useFullscreen;
        this.useBorderlessFullscreen = useBorderlessFullscreen;
        this.disableAllKeyboardInputs = disableAllKeyboardInputs;
        this.framePacingMode = framePacingMode;
        this.needsDisplayChangeCallback = needsDisplayChangeCallback;
        this.focusWindow = focusWindow;
    }

    public RendererWindow(
    	ScreenInfoModel screenInfoModel,
        RendererWindowEventListener listener,
        boolean useFullscreen,
        boolean useBorderlessFullscreen,
        boolean disableAllKeyboardInputs,
        FramePacingMode framePacingMode,
        boolean needsDisplayChangeCallback,
        boolean focusWindow
    ) {
        this.screenInfoModel = screenInfoModel;
        this.listener = listener;
        this.useFullscreen = useFullscreen;
        this.useBorderlessFullscreen = useBorderlessFullscreen;
        this.disableAllKeyboardInputs = disableAllKeyboardInputs;
        this.framePacingMode = framePacingMode;
        this.needsDisplayChangeCallback = needsDisplayChangeCallback;
        this.focusWindow = focusWindow;
    }

    public RendererWindow(
        long vkGetInstanceProcAdd,
        ScreenInfoModel screenInfoModel,
        RendererWindowEventListener listener,
        boolean useFullscreen,
        boolean useBorderlessFullscreen,
        boolean disableAllKeyboardInputs,
        FramePacingMode framePacingMode,
        boolean needsDisplayChangeCallback,
        boolean focusWindow
    ) {
        this.vkGetInstanceProcAdd = vkGetInstanceProcAdd;
        this.screenInfoModel = screenInfoModel;
        this.listener = listener;
        this.useFullscreen = useFullscreen;
        this.useBorderlessFullscreen = useBorderlessFullscreen;
        this.disableAllKeyboardInputs = disableAllKeyboardInputs;
        this.framePacingMode = framePacingMode;
        this.needsDisplayChangeCallback = needsDisplayChangeCallback;
        this.focusWindow = focusWindow;
    }

    public void initWindow(int customWidth, int customHeight, @Nullable StreamWindowPlace customPlace) throws IllegalStateException {
        // The window is set up at most once and never after dispose. A second call does nothing.
        if (init || disposed) {
            return;
        }
        init = true;
        requestedPlace = customPlace;

        initGlfw();
        initGlfwWindow(customWidth, customHeight);
        initGlfwPollingThread();
        initMonitor();

        // Everything below runs later on the JavaFX thread, after the window, polling and monitor
        // state have been set up. onInit therefore receives the settled size.
        Platform.runLater(() -> {
            if (disposed) {
                return;
            }
            initWindowSize();
            final FramePacingInfo framePacingInfo;

            if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
                Logger.info("[Frame pacing info]: frame pacing on Windows system supported, pacing enabled {}", framePacingMode);
                final long hwndPointer = GLFWNativeWin32.glfwGetWin32Window(window);
                // On Windows the first handle is the HWND and the second is unused. On Wayland
                // both the display and the surface are passed.
                framePacingInfo = new FramePacingInfo(hwndPointer, 0, lastDisplayRefreshRate, framePacingMode);
                // Match the native title bar to the app's dark mode
                WindowsThemeManager.setImmersiveDarkTitleBar(hwndPointer, Main.isIsDarkMode());

                if (rawTouchEnabled) {
                    WindowsTouchGestures.install(hwndPointer, this::onTouchContact);
                }
            } else if (PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM) && GLFW.glfwGetPlatform() == GLFW_PLATFORM_WAYLAND) {
                Logger.info("[Frame pacing info]: frame pacing on Linux Wayland system supported, pacing enabled {}", framePacingMode);
                final long wlDisplay = GLFWNativeWayland.glfwGetWaylandDisplay();
                final long wlSurface = GLFWNativeWayland.glfwGetWaylandWindow(window);
                framePacingInfo = new FramePacingInfo(wlDisplay, wlSurface, lastDisplayRefreshRate, framePacingMode);
            } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
                Logger.info("[Frame pacing info]: frame pacing on macOS system supported, pacing enabled {}", framePacingMode);
                // display id of the monitor the window is on
                final long displayId = cocoaDisplayId(lastUsedMonitor);
                framePacingInfo = new FramePacingInfo(displayId, 0, lastDisplayRefreshRate, framePacingMode);
            } else {
                Logger.info("[Frame pacing info]: frame pacing on platform not supported, pacing enabled {}", framePacingMode);
                // On unsupported platforms pacing is forced OFF, whatever mode was requested.
                framePacingInfo = new FramePacingInfo(0, 0, lastDisplayRefreshRate, FramePacingMode.OFF);
            }

            listener.onInit(window, windowWidth, windowHeight, framePacingInfo);
        });
    }

    public void disposeWindow() {
        if (disposed) {
            return;
        }
        disposed = true;

        Logger.info("[RendererWindow]: dispose renderer window");

        // Capture the size before the window is destroyed
        closeWindow();
        // This must run before glfwDestroyWindow, because it reads the size, position and
        // attributes of the live window.
        captureWindowedSizeAtClose();

        if (listener != null) {
            listener.onDispose();
            // Drop the reference, later callbacks no longer reach the listener
            listener = null;
        }

        // Release the raw touch handling before the window is destroyed
        if (rawTouchEnabled && window != 0) {
            WindowsTouchGestures.release(GLFWNativeWin32.glfwGetWin32Window(window));
        }

        // The callbacks are freed before the window is destroyed. The polling thread is stopped
        // last, so one more queued glfwPollEvents may still run after this point.
        Callbacks.glfwFreeCallbacks(window);
        glfwDestroyWindow(window);
        stopWindowPollingThread();
    }

    public void tryToMakeWindowFullscreen() {
        if (disposed) {
            return;
        }

        if (useBorderlessFullscreen) {
            return;
        }

        if (useFullscreen) {
           // On macOS the flag is only set here. The system fullscreen switch is expected to
           // follow elsewhere.
           if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
               isFullScreen = true;
           }  else {
               toggleWindowFullscreen(window);
           }
        }
    }

    public void makeWindowVisible() {
        if (disposed) {
            return;
        }

        // From this point, isWindowFullscreen reports the tracked state instead of the requested
        // setting, and the size is captured at close.
        windowShown = true;

        // On Windows the icons are set when the window is created
        if (!PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
            GlfwWindowUtil.glfwSetWindowIcons(window);
        }

        if (focusWindow) {
            glfwShowWindow(window);
        } else {
            if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
                macOSOrderFrontNoFocus(window);
            } else {
                glfwShowWindow(window);
            }
        }

        if (useBorderlessFullscreen) {
            makeWindowBorderlessFullscreen(window);
        }

        // The first framebuffer size is sent at once and remembered, so the later check reports
        // only a change.
        final int firstFrameBufferWidth;
        final int firstFrameBufferHeight;
        try (MemoryStack stack = stackPush()) {
            IntBuffer width = stack.mallocInt(1);
            IntBuffer height = stack.mallocInt(1);
            glfwGetFramebufferSize(window, width, height);
            firstFrameBufferWidth = width.get(0);
            firstFrameBufferHeight = height.get(0);

            if (listener != null) {
                listener.onFrameBufferResize(firstFrameBufferWidth, firstFrameBufferHeight);
            }
        }

        // check the framebuffer size again once the window is shown
        boolean callResizeAgain = true;
        if (focusWindow) {
            glfwRequestWindowAttention(window);

            // On macOS with fullscreen, restore and focus the window first, then check the framebuffer size
            if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && useFullscreen) {
                callResizeAgain = false;

                // The two nested runLater calls each let a JavaFX turn pass. The framebuffer is
                // therefore read only after the restore and focus have been processed.
                Platform.runLater(() -> {
                    if (disposed) {
                        return;
                    }
                    glfwRestoreWindow(window);
                    glfwFocusWindow(window);

                    Platform.runLater(() -> {
                        triggerFrameBufferResizeIfNeeded(firstFrameBufferWidth, firstFrameBufferHeight);
                    });
                });
            }
        }

        if (callResizeAgain) {
            Platform.runLater(() -> {
                triggerFrameBufferResizeIfNeeded(firstFrameBufferWidth, firstFrameBufferHeight);
            });
        }
    }

    private void triggerFrameBufferResizeIfNeeded(int firstFrameBufferWidth, int firstFrameBufferHeight) {
        // This always runs on the JavaFX thread, the same thread that polls GLFW events on Linux.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> {
                triggerFrameBufferResizeIfNeeded(firstFrameBufferWidth, firstFrameBufferHeight);
            });
            return;
        }
        if (disposed) {
            return;
        }
        if (PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM)) {
            // On Linux events are pumped here, so a pending resize is delivered before the size is
            // read.
            glfwPollEvents();
        }
        try (MemoryStack stack = stackPush()) {
            IntBuffer width = stack.mallocInt(1);
            IntBuffer height = stack.mallocInt(1);
            glfwGetFramebufferSize(window, width, height);

            RendererWindowEventListener currentListener = listener;
            if (currentListener != null) {
                int currentFrameBufferWidth = width.get(0);
                int currentFrameBufferHeight = height.get(0);
                if (currentFrameBufferWidth != firstFrameBufferWidth || currentFrameBufferHeight != firstFrameBufferHeight) {
                    currentListener.onFrameBufferResize(currentFrameBufferWidth, currentFrameBufferHeight);
                }
            }
        }
    }

    /**
     * @return true when the left mouse is pressed
     */
    public boolean isMouseDown() {
        return this.isMouseDown;
    }

    /**
     * Marks the next cursor move as caused by the program, so the cursor callback does not report it as a mouse
     * move.
     */
    public void expectSyntheticCursorMove() {
        syntheticCursorGuard.expectSyntheticMove();
    }

    /**
     * @return true when the window has requested the closing
     */
    public boolean isWindowClosing() {
        return this.windowIsClosing;
    }

    /**
     * @return true when the window is currently minimized
     */
    public boolean isWindowMinimized() {
        return windowIsMinimized;
    }

    /**
     * Handles raw touch contacts. The first contact works like the left mouse, the second contact is sent as a
     * second touch.
     */
    private void onTouchContact(int contactId,
                                WindowsTouchGestures.Phase phase,
                                double screenX, double screenY) {
        RendererWindowEventListener currentListener = listener;
        if (currentListener == null || disposed) {
            return;
        }

        final double x;
        final double y;
        try (MemoryStack stack = stackPush()) {
            IntBuffer windowX = stack.mallocInt(1);
            IntBuffer windowY = stack.mallocInt(1);
            glfwGetWindowPos(window, windowX, windowY);
            // Touch points arrive in screen coordinates. Subtracting the window position converts
            // them to client coordinates, which are unscaled, so the scale passed on is 1.0.
            x = screenX - windowX.get(0);
            y = screenY - windowY.get(0);
        }

        switch (phase) {
            case DOWN:
                // The same id pressing again means its release was missed
                if (contactId == primaryContactId) {
                    letPrimaryContactGo(currentListener);
                } else if (contactId == secondContactId) {
                    letSecondContactGo(currentListener);
                }

                // The first free slot is taken in order, so a second finger only becomes the
                // second contact while a first one is held.
                if (primaryContactId == NO_CONTACT) {
                    primaryContactId = contactId;
                    primaryContactX = x;
                    primaryContactY = y;
                    // Move the cursor to the touch before pressing
                    currentListener.onMouseMove(x, y, windowWidth, windowHeight, 1.0f, 1.0f);
                    isMouseDown = true;
                    currentListener.onWindowMouseLeft(x, y, windowWidth, windowHeight, 1.0f, 1.0f, GLFW_PRESS);
                } else if (secondContactId == NO_CONTACT) {
                    secondContactId = contactId;
                    secondContactX = x;
                    secondContactY = y;
                    currentListener.onSecondTouchDown(x, y, windowWidth, windowHeight, 1.0f, 1.0f);
                }
                // Further contacts are ignored
                break;

            case MOVE:
                if (contactId == primaryContactId) {
                    primaryContactX = x;
                    primaryContactY = y;
                    currentListener.onWindowMouseDrag(x, y, windowWidth, windowHeight, 1.0f, 1.0f);
                } else if (contactId == secondContactId) {
                    secondContactX = x;
                    secondContactY = y;
                    currentListener.onSecondTouchMoved(x, y, windowWidth, windowHeight, 1.0f, 1.0f);
                }
                break;

            case UP:
                // The last position is updated before release, so the UP is reported where the
                // finger lifted.
                if (contactId == primaryContactId) {
                    primaryContactX = x;
                    primaryContactY = y;
                    letPrimaryContactGo(currentListener);
                } else if (contactId == secondContactId) {
                    secondContactX = x;
                    secondContactY = y;
                    letSecondContactGo(currentListener);
                }
                break;

            default:
                break;
        }
    }

    /** Releases the first contact, does nothing when it is not down */
    private void letPrimaryContactGo(RendererWindowEventListener listener) {
        if (primaryContactId == NO_CONTACT) {
            return;
        }
        primaryContactId = NO_CONTACT;
        // This clears the same flag the mouse button sets, so cursor moves stop being reported as
        // drags.
        isMouseDown = false;
        listener.onWindowMouseLeft(primaryContactX, primaryContactY, windowWidth, windowHeight, 1.0f, 1.0f, GLFW_RELEASE);
    }

    /** Releases the second contact, does nothing when it is not down */
    private void letSecondContactGo(RendererWindowEventListener listener) {
        if (secondContactId == NO_CONTACT) {
            return;
        }
        secondContactId = NO_CONTACT;
        listener.onSecondTouchUp(secondContactX, secondContactY, windowWidth, windowHeight, 1.0f, 1.0f);
    }

    /** Releases all contacts, so none stays pressed. Called on focus loss. */
    private void letAllContactsGo() {
        RendererWindowEventListener currentListener = listener;
        if (currentListener == null) {
            return;
        }

        // The second contact is released before the primary one, so the mouse press ends last.
        letSecondContactGo(currentListener);
        letPrimaryContactGo(currentListener);
    }

    /**
     * @return the native window handle: the HWND on Windows, the X11 window id on an X11 session, 0 on a
     * Wayland session, any other platform or when the handle could not be read
     */
    public long nativeWindowHandle() {
        if (window == 0 || disposed) {
            return 0;
        }

        try {
            if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
                return GLFWNativeWin32.glfwGetWin32Window(window);
            }

            if (!PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM)) {
                return 0;
            }

            if (GLFW.glfwGetPlatform() == GLFW_PLATFORM_X11) {
                return GLFWNativeX11.glfwGetX11Window(window);
            }

            return 0;
        } catch (Throwable t) {
            Logger.warn(t, "[RendererWindow]: the native window handle could not be read");
            return 0;
        }
    }

    /**
     * @return window fullscreen, should be current state
     */
    public boolean isWindowFullscreen() {
        if (!windowShown) {
            return useFullscreen;
        }
        return isFullScreen;
    }

    /**
     * @return the windowed size the user left the stream window at when the window was closed, or null when no
     * windowed size is known, the window was fullscreen or it was closed before it was ever shown
     */
    public @Nullable Dimension2D getWindowedSizeAtClose() {
        return windowedSizeAtClose;
    }

    /**
     * @return where the user left the stream window when the window was closed, or null when it is not known
     */
    public @Nullable StreamWindowPlace getWindowedPlaceAtClose() {
        return windowedPlaceAtClose;
    }

    public void toggleFullscreen() {
        if (disposed) {
            return;
        }

        if (useBorderlessFullscreen) {
            return;
        }

        toggleWindowFullscreen(window);
    }

    public void addKeyEventListener(RendererWindowKeyEventListener listener) {
        this.keyEventListener = listener;
    }

    private void stopWindowPollingThread() {
        this.disposedWindowPollingThread = true;

        if (this.windowPollingThread == null) {
            return;
        }
        try {
            // The wait is capped at 100 ms. The thread notices the flag on its next loop, which is
            // at most one 33 ms sleep later.
            this.windowPollingThread.join(100);
        } catch (InterruptedException ignore) {}
    }

    private void closeWindow() {
        if (windowIsClosing) {
            return;
        }
        windowIsClosing = true;

        glfwSetWindowShouldClose(window, true);

        disposeWindow();
    }

    private void toggleWindowFullscreen(long window) {
        final int refreshRate;
        if (listener != null) {
            // The listener hears the new state before the switch happens.
            listener.onFullscreenChange(!this.isFullScreen);
        }

        if (this.isFullScreen) {
            isFullScreen = false;

            // macOS: use system fullscreen toggling
            if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
                macOSToggleFullscreen(window);

                // After macOS leaves fullscreen, an adaptive window is maximized again. A
                // custom-sized one keeps its size.
                if (!useCustomWindowSize) {
                    glfwMaximizeWindow(this.window);
                }
                return;
            }

            final long bestMonitor = glfwGetCurrentMonitor(window);
            GLFWVidMode vidMode = glfwGetVideoMode(bestMonitor);
            if (vidMode == null) {
                // -1 is GLFW_DONT_CARE for the refresh rate when leaving fullscreen.
                refreshRate = -1;
            } else {
                refreshRate = vidMode.refreshRate();
            }

            glfwSetWindowMonitor(window, NULL, this.lastWindowPoX, this.lastWindowPoY,
                    this.lastWindowWidth, this.lastWindowHeight, refreshRate);
        } else {
            isFullScreen = true;
            // macOS: use system fullscreen toggling
            if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
                macOSToggleFullscreen(window);
                return;
            }

            try (MemoryStack stack = stackPush()) {
                // The window size in screen coordinates is stored as the size to restore.
                IntBuffer lastWidth = stack.mallocInt(1);
                IntBuffer lastHeight = stack.mallocInt(1);
                glfwGetWindowSize(window, lastWidth, lastHeight);
                IntBuffer xPos = stack.mallocInt(1);
                IntBuffer yPos = stack.mallocInt(1);
                glfwGetWindowPos(window, xPos, yPos);

                this.lastWindowWidth = lastWidth.get(0);
                this.lastWindowHeight = lastHeight.get(0);
                this.lastWindowPoX = xPos.get(0);
                this.lastWindowPoY = yPos.get(0);
            }

            final long bestMonitor = glfwGetCurrentMonitor(window);
            GLFWVidMode vidMode = glfwGetVideoMode(bestMonitor);
            if (vidMode == null) {
                // Without a video mode nothing changes, but isFullScreen is already true and the
                // listener has been told.
                return;
            }

            windowWidth = vidMode.width();
            windowHeight = vidMode.height();

            glfwSetWindowMonitor(window, bestMonitor, 0, 0,
                    windowWidth, windowHeight, vidMode.refreshRate());
        }
    }

    private void macOSToggleFullscreen(long window) {
        long objc_msgSend = ObjCRuntime.getLibrary().getFunctionAddress("objc_msgSend");
        long nsWindow = GLFWNativeCocoa.glfwGetCocoaWindow(window);
        // 0 means GLFW has no Cocoa window for this handle.
        if (nsWindow <= 0) {
            return;
        }

        long toggleFullScreenSel = ObjCRuntime.sel_getUid("toggleFullScreen:");
        if (toggleFullScreenSel <= 0) {
            return;
        }

        // This sends toggleFullScreen: with a null sender.
        JNI.invokePPV(nsWindow, toggleFullScreenSel, objc_msgSend);
    }

    public void macOSOrderFrontNoFocus(long window) {
        long nsWindow = GLFWNativeCocoa.glfwGetCocoaWindow(window);
        if (nsWindow == NULL) {
            return;
        }

        long objc_msgSend = ObjCRuntime.getLibrary().getFunctionAddress("objc_msgSend");
        long sel_orderFront = ObjCRuntime.sel_getUid("orderFront:");
        if (objc_msgSend == NULL || sel_orderFront == NULL) {
            return;
        }

        JNI.invokePPV(nsWindow, sel_orderFront, objc_msgSend);
    }

    private void makeWindowBorderlessFullscreen(long window) {
        final long bestMonitor = glfwGetCurrentMonitor(window);
        GLFWVidMode vidMode = glfwGetVideoMode(bestMonitor);
        if (vidMode == null) {
            return;
        }

        windowWidth = vidMode.width();
        windowHeight = vidMode.height();

        glfwSetWindowSize(window, windowWidth, windowHeight);
    }

    private long glfwGetCurrentMonitor(long window) {
        int[] wx = {0}, wy = {0}, ww = {0}, wh = {0};
        int[] mx = {0}, my = {0}, mw = {0}, mh = {0};

        int bestoverlap = 0;
        // This is the fallback result when the window lies on no monitor, or when no monitor
        // reports a video mode.
        long bestmonitor = glfwGetPrimaryMonitor();

        // Get the window position and size
        glfwGetWindowPos(window, wx, wy);
        glfwGetWindowSize(window, ww, wh);

        // Get the list of monitors
        PointerBuffer monitors = glfwGetMonitors();

        while (monitors != null && monitors.hasRemaining()) {
            long monitor = monitors.get();
            GLFWVidMode mode = glfwGetVideoMode(monitor);
            if (mode == null) {
                // The monitor has already been taken from the buffer at this point, so continue
                // moves on to the next one rather than looping forever.
                continue;
            }

            // Get monitor position and size
            glfwGetMonitorPos(monitor, mx, my);
            mw[0] = mode.width();
            mh[0] = mode.height();

            // Calculate the overlap area
            int overlap = Math.max(0, Math.min(wx[0] + ww[0], mx[0] + mw[0]) - Math.max(wx[0], mx[0])) *
                    Math.max(0, Math.min(wy[0] + wh[0], my[0] + mh[0]) - Math.max(wy[0], my[0]));

            // Check if this monitor has the largest overlap
            if (bestoverlap < overlap) {
                bestoverlap = overlap;
                bestmonitor = monitor;
            }
        }

        return bestmonitor;
    }

    /**
     * Resizes the window to the work area of the monitor the stream opens on. A monitor whose work area is
     * smaller than the window minimum leaves the size unchanged.
     */
    private void sizeToWorkAreaOfMonitor() {
        if (useBorderlessFullscreen) {
            return;
        }

        final long monitor = screenInfoModel == null
                ? GLFW.glfwGetPrimaryMonitor()
                : GlfwWindowUtil.glfwGetMonitorFromScreenInfoModel(screenInfoModel);
        // 0 means no monitor was found, so the window keeps its creation size.
        if (monitor <= 0) {
            return;
        }

        try (MemoryStack stack = stackPush()) {
            IntBuffer workAreaX = stack.mallocInt(1);
            IntBuffer workAreaY = stack.mallocInt(1);
            IntBuffer workAreaWidth = stack.mallocInt(1);
            IntBuffer workAreaHeight = stack.mallocInt(1);
            GLFW.glfwGetMonitorWorkarea(monitor, workAreaX, workAreaY, workAreaWidth, workAreaHeight);

            final int width = workAreaWidth.get(0);
            final int height = workAreaHeight.get(0);

            // A monitor too small for the window minimum keeps the current size
            if (width < MIN_WIDTH || height < MIN_HEIGHT) {
                return;
            }

            windowWidth = width;
            windowHeight = height;

            GLFW.glfwSetWindowSize(window, width, height);
        }
    }

    /**
     * Captures the size and place the stream window was left at, before the window is destroyed. A fullscreen,
     * borderless fullscreen, maximized or minimized window stores nothing.
     */
    private void captureWindowedSizeAtClose() {
        windowedSizeAtClose = null;
        windowedPlaceAtClose = null;

        // The state is cleared first, so any early return leaves both getters returning null.
        if (window == 0 || !windowShown || isFullScreen || useBorderlessFullscreen) {
            return;
        }

        try {
            // The size of a maximized or minimized window is not the size the user chose, so
            // nothing is stored in those cases.
            if (glfwGetWindowAttrib(window, GLFW_MAXIMIZED) == GLFW_TRUE
                    || glfwGetWindowAttrib(window, GLFW_ICONIFIED) == GLFW_TRUE) {
                return;
            }

            try (MemoryStack stack = stackPush()) {
                IntBuffer width = stack.mallocInt(1);
                IntBuffer height = stack.mallocInt(1);
                glfwGetWindowSize(window, width, height);

                // A size below the window minimum is not stored
                if (width.get(0) < MIN_WIDTH || height.get(0) < MIN_HEIGHT) {
                    return;
                }

                windowedSizeAtClose = new Dimension2D(width.get(0), height.get(0));

                IntBuffer xPos = stack.mallocInt(1);
                IntBuffer yPos = stack.mallocInt(1);
                glfwGetWindowPos(window, xPos, yPos);

                // A place is only kept together with the monitor layout it was read on
                String monitorLayout = GlfwWindowUtil.currentMonitorLayout();
                // An empty layout string means no place is stored, which matches
                // requestedPlaceOnCurrentMonitors rejecting empty layouts.
                if (!monitorLayout.isEmpty()) {
                    windowedPlaceAtClose = new StreamWindowPlace(xPos.get(0), yPos.get(0), monitorLayout);
                }

                Logger.info("[RendererWindow]: stream window stood {}x{} pixels at {},{} when it was closed",
                        width.get(0), height.get(0), xPos.get(0), yPos.get(0));
            }
        } catch (Throwable e) {
            Logger.warn(e, "[RendererWindow]: could not read the size of the stream window");
        }
    }

    /**
     * Sizes and places the stream window for a user set size: at the place it was left at, or centered on the
     * monitor it opens on when no usable place is known. The window is left untouched when the monitor has no
     * room for the window minimum, otherwise it is trimmed and clamped into the monitor work area. A size smaller
     * than the window minimum is raised to it.
     */
    private void placeCustomSizedWindowInWorkArea() {
        final long streamMonitor = screenInfoModel == null
                ? GLFW.glfwGetPrimaryMonitor()
                : GlfwWindowUtil.glfwGetMonitorFromScreenInfoModel(screenInfoModel);
        if (streamMonitor <= 0) {
            Logger.warn("[RendererWindow]: no monitor to open the stream window on, leaving it where it was created");
            return;
        }

        // A place is only used while the monitors are the ones it was read on
        StreamWindowPlace requestedPlace = requestedPlaceOnCurrentMonitors();
        long placeMonitor = requestedPlace == null
                ? -1
                : monitorForPlace(requestedPlace, streamMonitor);
        // The place is dropped whenever monitorForPlace rejects it. The window is then centered on
        // the stream monitor.
        StreamWindowPlace place = placeMonitor <= 0 ? null : requestedPlace;
        long monitor = placeMonitor > 0 ? placeMonitor : streamMonitor;

        try (MemoryStack stack = stackPush()) {
            IntBuffer workAreaX = stack.mallocInt(1);
            IntBuffer workAreaY = stack.mallocInt(1);
            IntBuffer workAreaWidth = stack.mallocInt(1);
            IntBuffer workAreaHeight = stack.mallocInt(1);
            GLFW.glfwGetMonitorWorkarea(monitor, workAreaX, workAreaY, workAreaWidth, workAreaHeight);

            final int workWidth = workAreaWidth.get(0);
            final int workHeight = workAreaHeight.get(0);

            // A monitor too small for the window minimum keeps the window placed where the creation put it
            if (workWidth < MIN_WIDTH || workHeight < MIN_HEIGHT) {
                Logger.warn("[RendererWindow]: the monitor has {}x{} of room to open the stream window in, leaving it where it was created",
                        workWidth, workHeight);
                return;
            }

            // The window frame is not part of the client area, the decorations need room on the monitor too
            IntBuffer frameLeft = stack.mallocInt(1);
            IntBuffer frameTop = stack.mallocInt(1);
            IntBuffer frameRight = stack.mallocInt(1);
            IntBuffer frameBottom = stack.mallocInt(1);
            GLFW.glfwGetWindowFrameSize(window, frameLeft, frameTop, frameRight, frameBottom);

            final int frameWidth = frameLeft.get(0) + frameRight.get(0);
            final int frameHeight = frameTop.get(0) + frameBottom.get(0);
            final int availableWidth = workWidth - frameWidth;
            final int availableHeight = workHeight - frameHeight;

            // The custom size is trimmed down to what the monitor has room for
            final int width = Math.max(MIN_WIDTH, Math.min(windowWidth, availableWidth));
            final int height = Math.max(MIN_HEIGHT, Math.min(windowHeight, availableHeight));
            if (width != windowWidth || height != windowHeight) {
                Logger.info("[RendererWindow]: trim the stream window from {}x{} to the {}x{} pixels the monitor has room for",
                        windowWidth, windowHeight, width, height);
            }

            // The range of client area positions that keeps the whole window inside the work area
            final int minX = workAreaX.get(0) + frameLeft.get(0);
            final int minY = workAreaY.get(0) + frameTop.get(0);
            // maxX keeps the right frame edge inside the work area. It is clamped to minX so the
            // range never inverts when the window is as wide as the available room.
            final int maxX = Math.max(minX, workAreaX.get(0) + workWidth - frameRight.get(0) - width);
            final int maxY = Math.max(minY, workAreaY.get(0) + workHeight - frameBottom.get(0) - height);

            int posX;
            int posY;
            if (place == null) {
                // Centering uses only the leftover room. For a work area 1920 wide with 16 px of
                // frame and a 1280 px window, this gives minX + (1904-1280)/2 = minX + 312.
                posX = minX + Math.max(0, (availableWidth - width) / 2);
                posY = minY + Math.max(0, (availableHeight - height) / 2);
                Logger.info("[RendererWindow]: open the stream window centered at {},{}", posX, posY);
            } else {
                // The saved place is clamped into the minX..maxX range, so a window left partly
                // off-screen reopens fully on the work area.
                posX = Math.min(Math.max(place.posX(), minX), maxX);
                posY = Math.min(Math.max(place.posY(), minY), maxY);
                Logger.info("[RendererWindow]: open the stream window at {},{}, the place it was left at was {},{}",
                        posX, posY, place.posX(), place.posY());
            }

            // Position before size
            GLFW.glfwSetWindowPos(window, posX, posY);
            GLFW.glfwSetWindowSize(window, width, height);

            // Read back the size the platform actually gave the window
            IntBuffer actualWidth = stack.mallocInt(1);
            IntBuffer actualHeight = stack.mallocInt(1);
            GLFW.glfwGetWindowSize(window, actualWidth, actualHeight);
            // The platform may adjust the request. The real size becomes both the current size and
            // the size restored when leaving fullscreen.
            windowWidth = actualWidth.get(0);
            windowHeight = actualHeight.get(0);
            lastWindowWidth = windowWidth;
            lastWindowHeight = windowHeight;
            if (windowWidth != width || windowHeight != height) {
                Logger.info("[RendererWindow]: the platform gave the stream window {}x{} pixels instead of the {}x{} it was asked for",
                        windowWidth, windowHeight, width, height);
            }
        }
    }

    /**
     * Checks a place against the monitor the stream opens on. A place on another monitor is only reused when both
     * monitors run at the same content scale, everything else is centered.
     *
     * @return the monitor the place is usable on, or -1 when the window has to be centered
     */
    private long monitorForPlace(StreamWindowPlace place, long streamMonitor) {
        final long placeMonitor = GlfwWindowUtil.glfwGetMonitorFromWindowRect(
                place.posX(), place.posY(), windowWidth, windowHeight);
        if (placeMonitor <= 0) {
            Logger.info("[RendererWindow]: the place the stream window was left at is on none of the monitors, opening it centered");
            return -1;
        }
        // A place on a differently scaled monitor could produce a window of a different pixel size
        // there, so it is only reused when the scales match.
        if (placeMonitor != streamMonitor
                && !GlfwWindowUtil.glfwMonitorsShareContentScale(placeMonitor, streamMonitor)) {
            Logger.info("[RendererWindow]: the stream window was left on a monitor that is scaled differently, opening it centered on the monitor the stream starts on");
            return -1;
        }
        return placeMonitor;
    }

    /**
     * @return the place the window is supposed to open at when the monitor layout is still the one the place was
     * read on, null otherwise
     */
    private @Nullable StreamWindowPlace requestedPlaceOnCurrentMonitors() {
        final StreamWindowPlace place = requestedPlace;
        // A place saved without a monitor layout is never reused.
        if (place == null || place.monitorLayout().isEmpty()) {
            return null;
        }
        if (!place.monitorLayout().equals(GlfwWindowUtil.currentMonitorLayout())) {
            Logger.info("[RendererWindow]: the monitors are no longer the ones the stream window was left on, opening it centered");
            return null;
        }
        return place;
    }

    /**
     * The window width and height are passed as parameters and shadow the fields.
     */
    private void glfwSetWindowPosOnMonitor(int windowWidth, int windowHeight) {
        // NOTE: only used with the adaptive sizing, a custom sized window is placed by placeCustomSizedWindowInWorkArea

        // if no monitor is set, it is unknown where the window is placed. Let the system handle the same
        if (screenInfoModel == null) {
            return;
        }

        final long monitor = GlfwWindowUtil.glfwGetMonitorFromScreenInfoModel(screenInfoModel);
        if (monitor <= 0) {
            return;
        }

        try (MemoryStack stack = stackPush()) {
            IntBuffer monitorPosX = stack.mallocInt(1);
            IntBuffer monitorPosY = stack.mallocInt(1);
            glfwGetMonitorPos(monitor, monitorPosX, monitorPosY);

            final int windowPosX;
            final int windowPosY;
            if (useBorderlessFullscreen) {
                // a borderless fullscreen window is placed at the monitor origin
                windowPosX = monitorPosX.get(0);
                windowPosY = monitorPosY.get(0);
                glfwSetWindowPos(window, windowPosX, windowPosY);
                return;
            }

            GLFWVidMode vidMode = glfwGetVideoMode(monitor);
            if (vidMode == null) {
                return;
            }

            final int monitorWidth = vidMode.width();
            final int monitorHeight = vidMode.height();

            // center the window on its monitor
            windowPosX = monitorPosX.get(0) + (monitorWidth  - windowWidth)  / 2;
            windowPosY = monitorPosY.get(0) + (monitorHeight - windowHeight) / 2;

            glfwSetWindowPos(window, windowPosX, windowPosY);
        }
    }

    private boolean shouldCreateWindowHidden() {
        if (!PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM)) {
            // always create the window hidden on other systems, except Linux
            return true;
        }

        try {
            // on Wayland the window is not created hidden
            return GLFW.glfwGetPlatform() != GLFW_PLATFORM_WAYLAND;
        } catch (Throwable ignored) {
            // If the platform cannot be read, the window is created visible and hidden after the
            // first poll.
            return false;
        }
    }

    private void initGlfw() {

        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            if (vkGetInstanceProcAdd == 0) {
                // On macOS GLFW needs the Vulkan loader address before init, so it is fetched here
                // when none was given.
                vkGetInstanceProcAdd = new PlaceboManager().getVkGetInstanceProcAddr();
            }

            // init the vulkan loader for glfw on macOS
            if (vkGetInstanceProcAdd != 0) {
                GLFWVulkan.glfwInitVulkanLoader(vkGetInstanceProcAdd);
            }
        }

        if (!GlfwWindowUtil.performGlfwInit()) {
            throw new IllegalStateException("Unable to initialize GLFW");
        }

        // macOS skips this check because Vulkan comes through the loader supplied above.
        if (!PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && !GLFWVulkan.glfwVulkanSupported()) {
            throw new IllegalStateException("Cannot find a compatible Vulkan installable client driver (ICD)");
        }
    }

    private void initGlfwWindow(int customWidth, int customHeight) {
        // accept a custom size only when it reaches the window minimum, otherwise the window opens adaptive to
        // the monitor it is placed on
        final boolean useCustomSize = customWidth >= MIN_WIDTH && customHeight >= MIN_HEIGHT;
        useCustomWindowSize = useCustomSize;
        if (useCustomSize) {
            windowWidth = customWidth;
            windowHeight = customHeight;
            lastWindowWidth = customWidth;
            lastWindowHeight = customHeight;
        }

        glfwDefaultWindowHints();

        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        GLFW.glfwWindowHint(GLFW.GLFW_AUTO_ICONIFY, GLFW.GLFW_FALSE);

        final boolean createWindowHidden = shouldCreateWindowHidden();
        if (createWindowHidden) {
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        } else {
            // On Wayland the window is created visible, so it is kept from taking focus when it
            // appears.
            GLFW.glfwWindowHint(GLFW.GLFW_FOCUS_ON_SHOW, GLFW.GLFW_FALSE);
        }
        if (useBorderlessFullscreen) {
            GLFW.glfwWindowHint(GLFW.GLFW_DECORATED, GLFW.GLFW_FALSE);
        }

        window = glfwCreateWindow(windowWidth, windowHeight,
            PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)
                ? LocalizationManager.getString("remotePlayTitle")
                : LocalizationManager.getString("remotePlayTitleLinux")
        , NULL, NULL);
        if (window == NULL) {
            throw new IllegalStateException("Cannot create a window in which to draw!");
        }

        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            final long nsWindow = GLFWNativeCocoa.glfwGetCocoaWindow(window);
            if (nsWindow != 0) {
                MacOSWindowUtil.nativeEnableUnifiedTitlebarWithDragArea(nsWindow);
            }
        }

        // the window may not be resized below the minimum, there is no upper limit
        GLFW.glfwSetWindowSizeLimits(window, MIN_WIDTH, MIN_HEIGHT, GLFW.GLFW_DONT_CARE, GLFW.GLFW_DONT_CARE);

        if (useCustomSize) {
            placeCustomSizedWindowInWorkArea();
        } else {
            sizeToWorkAreaOfMonitor();

            // position the window on the monitor to be used
            this.glfwSetWindowPosOnMonitor(windowWidth, windowHeight);

            // The adaptive window is sized to the work area and centered first, so un-maximizing
            // it returns to that size and position.
            glfwMaximizeWindow(window);
        }

        // This pairs with shouldCreateWindowHidden. The window is shown at creation, then hidden
        // again after one event poll, so that makeWindowVisible is the point where it is actually
        // shown.
        if (!createWindowHidden) {
            // the window could not be created hidden, so hide it after the first poll
            GLFW.glfwPollEvents();
            GLFW.glfwHideWindow(window);
        }

        // The position callback is installed only when frame pacing or display-change reporting
        // needs to follow monitor switches.
        if (!Objects.equals(FramePacingMode.OFF, framePacingMode) || needsDisplayChangeCallback) {
            glfwSetWindowPosCallback(window, (winHandle, posX, posY) -> {
                RendererWindowEventListener currentListener = listener;
                if (currentListener == null) {
                    return;
                }

                final long currentMonitor = glfwGetCurrentMonitor(winHandle);
                // Moves within the same monitor are ignored, so the listener hears only about
                // monitor changes.
                if (currentMonitor == lastUsedMonitor) {
                    return;
                }

                lastUsedMonitor = currentMonitor;
                final int currentDisplayRefreshRate = GlfwWindowUtil.getDisplayRefreshRate(this.window, this.lastUsedMonitor);

                if (needsDisplayChangeCallback) {
                    currentListener.onDisplayChange();
                }

                // This is sent on every monitor change. Outside macOS the value is 0.
                currentListener.onDisplayIdChange(cocoaDisplayId(lastUsedMonitor));

                // A monitor switch at the same refresh rate does not report a rate change.
                if (lastDisplayRefreshRate == currentDisplayRefreshRate) {
                    return;
                }
                lastDisplayRefreshRate = currentDisplayRefreshRate;
                currentListener.onDisplayRefreshRateChange(lastDisplayRefreshRate);
            });
        }

        glfwSetFramebufferSizeCallback(window, ((winHandle, width, height) -> {
            // ignore the 0,0 size reported while minimized
            if (width == 0 && height == 0) {
                return;
            }
            RendererWindowEventListener currentListener = listener;
            if (currentListener != null) {
                try (MemoryStack stack = stackPush()) {
                    IntBuffer windowWidth = stack.mallocInt(1);
                    IntBuffer windowHeight = stack.mallocInt(1);
                    glfwGetWindowSize(this.window, windowWidth, windowHeight);

                    // The stored window size is refreshed together with each framebuffer change,
                    // because the touch and cursor callbacks scale against windowWidth and
                    // windowHeight.
                    this.windowWidth = windowWidth.get(0);
                    this.windowHeight = windowHeight.get(0);
                }
                currentListener.onFrameBufferResize(width, height);
            }
        }));

        glfwSetKeyCallback(window, (winHandle, key, scancode, action, mods) -> {
            // NOTE: do not handle any key when the all keyboard preference is set
            if (disableAllKeyboardInputs) {
                return;
            }

            // releasing F11 or F12 toggles the fullscreen mode
            if ((key == GLFW.GLFW_KEY_F11 || key == GLFW.GLFW_KEY_F12) && action == GLFW.GLFW_RELEASE) {
                if (disposed) {
                    return;
                }

                if (useBorderlessFullscreen) {
                    return;
                }

                toggleWindowFullscreen(winHandle);
                return;
            }

            // Escape is consumed here and asks the listener to close. It never reaches the key
            // listener.
            if (key == GLFW.GLFW_KEY_ESCAPE && action == GLFW.GLFW_PRESS) {
                if (disposed) {
                    return;
                }

                final RendererWindowEventListener currentListener = listener;
                if (currentListener != null) {
                    currentListener.onWindowClose();
                }
                return;
            }

            final var currentKeyListener = keyEventListener;
            if (currentKeyListener == null) {
                return;
            }

            if (action == GLFW.GLFW_PRESS) {
                currentKeyListener.onKeyPressed(key, scancode);
            } else if (action == GLFW_RELEASE) {
                currentKeyListener.onKeyReleased(key, scancode);
            }
        });

        glfwSetMouseButtonCallback(window, (winHandle, button, action, mods) -> {
            if (button != GLFW_MOUSE_BUTTON_LEFT) {
                // do not allow any other mouse button
                return;
            }

            if (action != GLFW_PRESS && action != GLFW_RELEASE) {
                // do not handle any other action but mouse up/down
                return;
            }

            final double x;
            final double y;

            final int currentWindowWidth;
            final int currentWindowHeight;

            final float scaleX;
            final float scaleY;
            try (MemoryStack stack = stackPush()) {
                DoubleBuffer cx = stack.mallocDouble(1);
                DoubleBuffer cy = stack.mallocDouble(1);

                glfwGetCursorPos(winHandle, cx, cy);
                x = cx.get(0);
                y = cy.get(0);

                // get current window size
                IntBuffer cWidth = stack.mallocInt(1);
                IntBuffer cHeight = stack.mallocInt(1);
                glfwGetWindowSize(this.window, cWidth, cHeight);

                currentWindowWidth = cWidth.get(0);
                currentWindowHeight = cHeight.get(0);

                if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
                    // get window scaling on scaled macOS
                    FloatBuffer xscale = stack.floats(0.0f);
                    FloatBuffer yscale = stack.floats(0.0f);
                    glfwGetWindowContentScale(winHandle, xscale, yscale);
                    scaleX = xscale.get(0);
                    scaleY = yscale.get(0);
                } else {
                    scaleX = 1.0f;
                    scaleY = 1.0f;
                }
            }

            // This flag switches the cursor callback between reporting moves and reporting drags.
            isMouseDown = action == GLFW_PRESS;

            final RendererWindowEventListener currentListener = listener;
            if (currentListener != null) {
                currentListener.onWindowMouseLeft(x, y, currentWindowWidth, currentWindowHeight, scaleX, scaleY, action);
            }
        });

        // Setup a cursor pos callback. It will be called every time the mouse is moved.
        glfwSetCursorPosCallback(window, (winHandle, x, y) -> {
            // The listener is read again below rather than copied into a local, so this check
            // assumes it is only cleared from the thread that runs callbacks.
            if (this.listener == null) {
                return;
            }

            final float scaleX;
            final float scaleY;
            if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
                // get window scaling on scaled macOS
                try (MemoryStack stack = stackPush()) {
                    FloatBuffer xscale = stack.floats(0.0f);
                    FloatBuffer yscale = stack.floats(0.0f);
                    glfwGetWindowContentScale(winHandle, xscale, yscale);
                    scaleX = xscale.get(0);
                    scaleY = yscale.get(0);
                }
            } else {
                scaleX = 1.0f;
                scaleY = 1.0f;
            }

            // A cursor move the program caused itself is not reported as a mouse move, drags are always reported
            final boolean syntheticCursorMove = syntheticCursorGuard.isSyntheticMove(x, y);

            if (!this.isMouseDown) {
                if (!syntheticCursorMove) {
                    this.listener.onMouseMove(x, y, windowWidth, windowHeight, scaleX, scaleY);
                }
                return;
            }

            this.listener.onWindowMouseDrag(x, y, windowWidth, windowHeight, scaleX, scaleY);
        });

        glfwSetWindowCloseCallback(window, (winHandle) -> {
            RendererWindowEventListener currentListener = listener;
            if (currentListener != null) {
                currentListener.onWindowClose();
            }
        });

        glfwSetWindowIconifyCallback(window, (winHandle, isWindowMinimized) -> {
            this.windowIsMinimized = isWindowMinimized;
        });

        glfwSetWindowFocusCallback(window, (winHandle, focused) -> {
            if (focused) {
                return;
            }

            // A contact whose UP is lost with the focus would otherwise stay pressed.
            if (rawTouchEnabled) {
                letAllContactsGo();
            }

            final var currentKeyListener = this.keyEventListener;
            if (currentKeyListener == null) {
                return;
            }

            currentKeyListener.onWindowFocusLost();
        });

        // On the other systems the icons are set when the window is shown
        if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
            GlfwWindowUtil.glfwSetWindowIcons(window);
        }
    }

    private void initGlfwPollingThread() {
        // Windows and macOS start no polling thread, so their events are not pumped from here.
        if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM) || PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            return;
        }

        // Polls the GLFW events on the JavaFX thread on Linux
        this.windowPollingThread = new Thread(() -> {
            try {
                // 30 fps polling rate
                final double desiredFPS = 30;
                final double desiredFrameTime = 1e9 / desiredFPS;

                long lastTime = System.nanoTime();
                while (!disposedWindowPollingThread) {
                    long currentTime = System.nanoTime();
                    double deltaTime = currentTime - lastTime;

                    // check if the desired frame time has elapsed
                    if (deltaTime >= desiredFrameTime) {
                        // GLFW events are pumped on the JavaFX thread, so the GLFW callbacks below
                        // run on that thread as well.
                        Platform.runLater(() -> {
                            glfwPollEvents();
                        });

                        // The deadline advances by one fixed step instead of being reset to now,
                        // so a late tick is made up and the rate averages 30 per second. At 30 fps
                        // a step is 1e9/30 ≈ 33,333,333 ns.
                        lastTime += (long) desiredFrameTime;
                    } else {
                        // sleep to avoid high CPU usage
                        long sleepTime = (long) ((desiredFrameTime - deltaTime) / 1e6);
                        if (sleepTime > 0) {
                            Thread.sleep(sleepTime);
                        }
                    }
                }
            } catch (Exception ignore) {}
        });
        // As a daemon thread it cannot keep the JVM alive if dispose is never reached.
        this.windowPollingThread.setDaemon(true);
        this.windowPollingThread.start();
    }

    /**
     * Reads the display id of the given monitor on macOS, 0 on other systems or when it cannot be read.
     */
    private long cocoaDisplayId(long monitor) {
        if (!PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) || monitor == 0) {
            return 0;
        }
        try {
            // The display id is an unsigned 32-bit value, so it is widened without sign extension.
            return Integer.toUnsignedLong(GLFWNativeCocoa.glfwGetCocoaMonitor(monitor));
        } catch (Throwable t) {
            Logger.warn(t, "[Frame pacing info]: Could not read the display id of the current monitor");
            return 0;
        }
    }

    private void initMonitor() {
        this.lastUsedMonitor = glfwGetCurrentMonitor(this.window);
        this.lastDisplayRefreshRate = GlfwWindowUtil.getDisplayRefreshRate(this.window, this.lastUsedMonitor);
    }

    private void initWindowSize() {
        // get current window size
        try (MemoryStack stack = stackPush()) {
            IntBuffer cWidth = stack.mallocInt(1);
            IntBuffer cHeight = stack.mallocInt(1);
            glfwGetWindowSize(window, cWidth, cHeight);

            final int width = cWidth.get(0);
            final int height = cHeight.get(0);
            // A zero size, as reported while minimized, keeps the previous values.
            if (width > 0 && height > 0) {
                windowWidth = width;
                windowHeight = height;
            }
        }
    }

}
