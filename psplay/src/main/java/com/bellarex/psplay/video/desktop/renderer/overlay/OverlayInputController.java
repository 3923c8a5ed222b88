/*
 * Turns GLFW mouse events and overlay button events into show/hide decisions for a bottom control
 * panel and a centered on-screen touchpad, and passes touchpad finger gestures and button presses
 * to a UiEventHandler. Each input handler copies uiState into lastUiState, changes uiState, then
 * calls handleUiStateChange, which notifies the UiStateSink only when the two differ. A 3-second
 * JavaFX PauseTransition hides the panel after inactivity, and starting or stopping it is moved
 * onto the FX thread through Platform.runLater. Cursor visibility is set with glfwSetInputMode on
 * Windows or in mouse mode. Public handlers do nothing until init has run, and dispose restores
 * the cursor and stops the timer.
 */
package com.bellarex.psplay.video.desktop.renderer.overlay;

import com.bellarex.placebo.ui.UiState;
import com.bellarex.psplay.Main;
import com.bellarex.psplay.ui.gamepad.TouchPadData;
import com.bellarex.psplay.video.desktop.renderer.UiEventHandler;

import java.util.function.BiConsumer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.util.Duration;

import org.lwjgl.glfw.GLFW;

import oshi.PlatformEnum;

import static org.lwjgl.glfw.GLFW.GLFW_CURSOR;
import static org.lwjgl.glfw.GLFW.GLFW_CURSOR_HIDDEN;
import static org.lwjgl.glfw.GLFW.GLFW_CURSOR_NORMAL;
import static org.lwjgl.glfw.GLFW.GLFW_PRESS;
import static org.lwjgl.glfw.GLFW.GLFW_RELEASE;

public final class OverlayInputController {

    /**
     * Panel height in logical pixels; computePanelHeightPx divides it by scaleY to get window
     * pixels, e.g. 135 at scale 1.5 becomes 90.
     */
    private static final int PANEL_HEIGHT = 135;

    private final UiState uiState = new UiState();
    /**
     * Snapshot taken before each change so handleUiStateChange can compare it with uiState and
     * hand the sink both states; skipping the clone would pass a stale previous state.
     */
    private final UiState lastUiState = new UiState();

    private final UiEventHandler uiEventHandler;
    private final UiStateSink uiStateSink;
    private final boolean hideOnscreenTouchpad;
    private final boolean hideOnscreenControls;

    /**
     * Whether a dialog is currently visible. When hideOnscreenControls is active, the cursor
     * is only shown while a dialog is visible and the mouse has been moved.
     */
    private volatile boolean dialogShown;
    /**
     * Set by onMouseMove while controls are hidden and cleared whenever dialog visibility changes,
     * so a newly shown dialog keeps the cursor hidden until the mouse moves again.
     */
    private volatile boolean cursorAskedForByMove;
    private final boolean allowOnscreenTouchpad;
    private final TouchpadArea touchpadArea;
    private final boolean useMouseMode;

    private final TouchPadData touchPadData = new TouchPadData();

    private volatile boolean disposed;
    /**
     * Guards every public input handler; it stays false until init supplies the window handle.
     */
    private volatile boolean initialized;

    private long window;
    /**
     * True between a GLFW press and release; onMouseDrag acts only while it is set and onMouseMove
     * ignores events while it is set, so hover logic never runs during a drag.
     */
    private boolean isMouseDown;
    /**
     * Locks the current gesture to the panel, so dragging out of the panel never starts touchpad
     * input.
     */
    private boolean mouseDownStartedInPanel;
    private PauseTransition hidePause;

    // Last seen mouse position and window geometry
    private double lastMouseX;
    private double lastMouseY;
    private int lastWindowWidth;
    private int lastWindowHeight;
    private float lastScaleY;

    /**
     * These flags merge requests made off the FX thread, so at most one runLater for scheduling
     * and one for cancelling are queued at a time.
     */
    private volatile boolean hideSchedulePending;
    private volatile boolean hideCancelPending;

    public OverlayInputController(
            UiEventHandler uiEventHandler,
            UiStateSink uiStateSink,
            boolean hideOnscreenTouchpad,
            boolean hideOnscreenControls,
            boolean allowOnscreenTouchpad,
            TouchpadArea touchpadArea,
            boolean useMouseMode,
            boolean showMicButton,
            boolean showFullscreenButton) {
        this.uiEventHandler = uiEventHandler;
        this.uiStateSink = uiStateSink;
        this.hideOnscreenTouchpad = hideOnscreenTouchpad;
        this.hideOnscreenControls = hideOnscreenControls;
        this.allowOnscreenTouchpad = allowOnscreenTouchpad;
        this.touchpadArea = touchpadArea;
        this.useMouseMode = useMouseMode;

        // These values are replaced by the flags passed to init.
        this.uiState.panelState.showMicButton = showMicButton;
        this.uiState.panelState.showFullscreenButton = showFullscreenButton;

        this.hidePause = new PauseTransition(Duration.millis(3000));
    }

    public UiState getUiState() {
        return uiState;
    }

    /**
     * Must be called once the GLFW window handle is known.
     */
    public void init(long glfwWindow, int width, int height, boolean allowMicButton, boolean allowFullscreenButton) {
        // A second call returns at once, so the window handle and button flags from the first call
        // are kept.
        if (initialized) return;
        initialized = true;

        this.window = glfwWindow;
        this.uiState.panelState.showMicButton = allowMicButton;
        this.uiState.panelState.showFullscreenButton = allowFullscreenButton;

        // seed defaults
        lastWindowWidth = width;
        lastWindowHeight = height;
        lastScaleY = 1f;
        lastMouseX = 0d;
        lastMouseY = 0d;

        // Runs on the FX thread when the 3 s pause ends. If a mouse button or touchpad press is
        // still active, the timer restarts instead, so the panel never disappears in the middle of
        // a gesture.
        hidePause.setOnFinished(event -> {
            if (disposed) return;
            if (isMouseDown || uiState.touchpadPressed) {
                hidePause.playFromStart();
                return;
            }
            lastUiState.clone(uiState);
            uiState.showPanel = false;
            handleUiStateChange();
            if (shouldManageCursor()) {
                checkMouseVisibility();
            }
        });
    }

    // ----------------------------
    // UI Button input (overlay-local)
    // ----------------------------
    public void onButtonPress(UiState.UiButton button) {
        if (!initialized || disposed) return;
        // With hidden controls, presses on bar buttons are dropped before they reach the handler,
        // so invisible buttons cannot act.
        if (isButtonOfHiddenBar(button)) return;

        // Re-posts itself onto the FX thread and repeats the checks there, because the hide timer
        // and handler run on that thread.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> onButtonPress(button));
            return;
        }

        // A press cancels the hide timer and the matching release restarts it, so the panel stays
        // visible while a button is held.
        cancelHideTimer();
        uiEventHandler.handleButtonPress(button);
    }

    public void onButtonRelease(UiState.UiButton button) {
        if (!initialized || disposed) return;
        if (isButtonOfHiddenBar(button)) return;

        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> onButtonRelease(button));
            return;
        }

        schedulePanelAutoHide();
        uiEventHandler.handleButtonRelease(button);
    }

    private boolean isButtonOfHiddenBar(UiState.UiButton button) {
        if (!hideOnscreenControls) return false;
        // The bottom-bar buttons; any other button passes through even when controls are hidden.
        return switch (button) {
            case MIC_BUTTON,
                 SHARE_BUTTON,
                 PS_BUTTON,
                 OPTIONS_BUTTON,
                 ASPECT_BUTTON,
                 VOLUME_DOWN_BUTTON,
                 VOLUME_UP_BUTTON,
                 FULLSCREEN_BUTTON,
                 CLOSE_BUTTON -> true;
            default -> false;
        };
    }

    /**
     * Signals that a dialog has become visible or closed. Only relevant when
     * hideOnscreenControls is active: the panel bar stays hidden, but the cursor
     * visibility is re-evaluated so the user can interact with the dialog.
     */
    public void setDialogShown(boolean shown) {
        if (!hideOnscreenControls) return;
        // Repeating the same value does nothing, so the move request is not cleared by mistake.
        if (dialogShown == shown) return;
        dialogShown = shown;
        // Reset the move-request whenever the dialog state changes.
        cursorAskedForByMove = false;
        if (shouldManageCursor()) {
            checkMouseVisibility();
        }
    }

    /**
     * Updates the cached window size after the window has been resized.
     */
    public void onResize(int width, int height) {
        if (!initialized || disposed) return;
        // Zero-sized reports are ignored, so the cached geometry used for hit tests stays
        // non-zero.
        if (width == 0 || height == 0) return;
        lastWindowWidth = width;
        lastWindowHeight = height;
        lastUiState.clone(uiState);
        handleUiStateChange();
    }

    /**
     * Forces the initial UiState and schedules the UI auto-hide pause.
     */
    public void firstShow() {
        if (!initialized || disposed) return;

        lastUiState.clone(uiState);
        // The panel starts visible unless controls are hidden, and the hide timer is scheduled
        // only when it is visible.
        uiState.showPanel = !hideOnscreenControls;

        // Reset cached coords
        lastMouseX = 0d;
        lastMouseY = 0d;

        handleUiStateChange();
        if (shouldManageCursor()) {
            checkMouseVisibility();
        }

        if (uiState.showPanel)
            schedulePanelAutoHide();
    }

    /**
     * Unified mouse handler: pass the mouse coordinates and window metrics.
     * This method recomputes panel/touchpad visibility and forwards events to uiEventHandler.
     */
    public void onMouseLeft(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY, int action) {
        if (!initialized || disposed) return;

        lastUiState.clone(uiState);
        lastMouseX = x;
        lastMouseY = y;
        lastWindowWidth = windowWidth;
        lastWindowHeight = windowHeight;
        lastScaleY = scaleY;

        if (action == GLFW_PRESS) {
            isMouseDown = true;
            // The panel test runs first. When the on-screen touchpad is not allowed, the panel
            // area covers the full window height, so any press made while controls are visible
            // counts as a panel press.
            mouseDownStartedInPanel = !hideOnscreenControls && isInsidePanelArea(x, y, windowWidth, windowHeight, scaleY);
            if (mouseDownStartedInPanel) {
                uiState.touchpadPressed = false;
                cancelHideTimer();
            } else if (isInsideTouchPadArea(x, y, windowWidth, windowHeight, scaleY)) {
                // touchpadPressed becomes true only when the touchpad is allowed. Finger-down is
                // sent only on the change from not pressed to pressed, and it records the initial
                // point that the release later uses to detect a click.
                uiState.touchpadPressed = allowOnscreenTouchpad;
                if (uiState.touchpadPressed && !lastUiState.touchpadPressed) {
                    processTouchPadEvent(x, y, windowWidth, windowHeight, (tx, ty) -> {
                        touchPadData.setFingerDown(true);
                        touchPadData.setInitialX(tx);
                        touchPadData.setInitialY(ty);
                        touchPadData.setX(tx);
                        touchPadData.setY(ty);
                        uiEventHandler.onFinger1Down(touchPadData);
                    });
                }
            }
            validateUiState(x, y, windowWidth, windowHeight, scaleY);
            if (shouldManageCursor()) {
                checkMouseVisibility();
            }
            handleUiStateChange();
            return;
        }

        // Read before the reset below, so finger-up is sent only when a touchpad press was active.
        boolean wasTouchpadPressed = uiState.touchpadPressed;
        if (action == GLFW_RELEASE) {
            if (mouseDownStartedInPanel) {
                schedulePanelAutoHide();
            }
            isMouseDown = false;
            mouseDownStartedInPanel = false;
            if (wasTouchpadPressed) {
                handleTouchpadRelease(x, y, windowWidth, windowHeight);
            }
        } else {
            // Actions other than press and release, such as GLFW_REPEAT, leave the state
            // untouched.
            return;
        }

        uiState.touchpadPressed = false;
        validateUiState(x, y, windowWidth, windowHeight, scaleY);
        if (shouldManageCursor()) {
            checkMouseVisibility();
        }
        handleUiStateChange();
    }


    public void onMouseDrag(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY) {
        if (!initialized || disposed) return;
        if (!isMouseDown) return;

        lastUiState.clone(uiState);
        lastMouseX = x;
        lastMouseY = y;
        lastWindowWidth = windowWidth;
        lastWindowHeight = windowHeight;
        lastScaleY = scaleY;

        if (mouseDownStartedInPanel) {
            // Once the press started in the panel bar, it never switches to touchpad for this gesture.
            uiState.showPanel = true;
            uiState.showTouchpad = false;
            uiState.touchpadPressed = false;
            handleUiStateChange();
            return;
        }
        // Outside the panel gesture, visibility is recomputed first, and a move is sent only if
        // the touchpad is pressed.
        validateUiState(x, y, windowWidth, windowHeight, scaleY);
        handleTouchPadMovements(x, y, windowWidth, windowHeight);
        handleUiStateChange();
    }

    public void onMouseMove(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY) {
        if (!initialized || disposed) return;
        if (isMouseDown) return;

        lastMouseX = x;
        lastMouseY = y;
        lastWindowWidth = windowWidth;
        lastWindowHeight = windowHeight;
        lastScaleY = scaleY;

        if (hideOnscreenControls) {
            // Treat any cursor movement inside the window as a request for the cursor.
            // The cursor is only actually shown if a dialog is currently visible.
            cursorAskedForByMove = true;
            if (dialogShown && shouldManageCursor()) {
                checkMouseVisibility();
            }
            return;
        }

        // Hovering reveals the panel and restarts the full 3 s countdown on each move.
        lastUiState.clone(uiState);
        uiState.showPanel = true;
        schedulePanelAutoHide();
        if (shouldManageCursor()) {
            checkMouseVisibility();
        }
        handleUiStateChange();
    }

    public void dispose() {
        // Ensure cursor isnt stuck hidden for other windows
        setCursorStateToNormalIfPossible();

        // Set after the cursor reset, because that reset needs a non-zero window. Zeroing the
        // window also turns later checkMouseVisibility calls into no-ops. Any exception from timer
        // teardown is swallowed.
        disposed = true;
        window = 0L;
        try {
            cancelHideTimer();
            if (hidePause != null) {
                hidePause.setOnFinished(null);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Validates which parts of the UI should be visible and updates uiState accordingly.
     */
    private void validateUiState(double x, double y, int windowWidth, int windowHeight, float scaleY) {
        if (isMouseDown) {
            validateStateWhenMouseIsDown(x, y, windowWidth, windowHeight, scaleY);
        } else {
            validateUiStateWhenMouseIsUp();
        }
    }

    private void validateStateWhenMouseIsDown(double x, double y, int windowWidth, int windowHeight, float scaleY) {
        if (mouseDownStartedInPanel) {
            uiState.showPanel = true;
            uiState.showTouchpad = false;
            uiState.touchpadPressed = false;
            return;
        }
        // The touchpad shows while it is pressed or while the pointer is over its column above the
        // panel, unless the preference hides it.
        if (hideOnscreenTouchpad)
            uiState.showTouchpad = false;
        else
            uiState.showTouchpad = (allowOnscreenTouchpad && uiState.touchpadPressed) || (allowOnscreenTouchpad && isInsideTouchPadArea(x, y, windowWidth, windowHeight, scaleY));

        // During a press the panel shows only when the pointer is in the panel strip and no
        // touchpad press is active.
        uiState.showPanel = !hideOnscreenControls && !uiState.touchpadPressed && isInsidePanelArea(x, y, windowWidth, windowHeight, scaleY);
    }

    /**
     * With the mouse up, the touchpad is hidden and a visible panel has its hide timer restarted.
     */
    private void validateUiStateWhenMouseIsUp() {
        uiState.showTouchpad = false;
        if (uiState.showPanel) {
            schedulePanelAutoHide();
        }
    }

    private void handleTouchPadMovements(double x, double y, int windowWidth, int windowHeight) {
        if (!uiState.touchpadPressed) return;

        processTouchPadEvent(x, y, windowWidth, windowHeight, (tx, ty) -> {
            touchPadData.setX(tx);
            touchPadData.setY(ty);
            uiEventHandler.onFinger1Moved(touchPadData);
        });
    }

    private void handleTouchpadRelease(double x, double y, int windowWidth, int windowHeight) {

        processTouchPadEvent(x, y, windowWidth, windowHeight, (tx, ty) -> {
            // Computed before initialX/initialY are reset below, because the click test measures
            // distance from them.
            boolean shouldClick = shouldTriggerTouchpadClickEvent(tx, ty);

            touchPadData.setFingerDown(false);
            touchPadData.setInitialX(0d);
            touchPadData.setInitialY(0d);
            touchPadData.setX(tx);
            touchPadData.setY(ty);

            if (shouldClick) {
                uiEventHandler.onTouchPadClick(touchPadData);
                // Delay the release so it is not handled together with the click event
                final PauseTransition pause = new PauseTransition(Duration.millis(32));
                // Finger-up is skipped if the controller was disposed during the 32 ms delay.
                pause.setOnFinished(event -> {
                    if (disposed) return;
                    uiEventHandler.onFinger1Up(touchPadData);
                });
                pause.play();
            } else {
                uiEventHandler.onFinger1Up(touchPadData);
            }
        });
    }

    private void processTouchPadEvent(
            double eventX,
            double eventY,
            int windowWidth,
            int windowHeight,
            BiConsumer<Double, Double> consumer) {
        if (!allowOnscreenTouchpad) {
            return;
        }
        // X maps to 0..1920 through TouchpadArea. Y is clamped to [0, windowHeight] and then
        // scaled, e.g. y 540 in a 1080-high window becomes 471.5.
        double x = touchpadArea.toTouchpadX(eventX, windowWidth);
        double y = Math.min(windowHeight, eventY);
        y = Math.max(0, y);

        // Map the window Y coordinate into the touchpad's virtual height [0..943]
        y = (y / windowHeight) * 943.0;

        consumer.accept(x, y);
    }

    private boolean shouldTriggerTouchpadClickEvent(double x, double y) {
        // Squared distance in touchpad units. A move of 10 by 15 gives 100 + 225 = 325, which is
        // at most 350 and counts as a click. A move of 15 by 15 gives 450, which does not.
        double distSq = (touchPadData.getInitialX() - x) * (touchPadData.getInitialX() - x) + (touchPadData.getInitialY() - y) * (touchPadData.getInitialY() - y);
        return distSq <= 350;
    }

    /**
     * Compute the panel height in window pixels (top-left origin), derived from logical pixels.
     */
    private int computePanelHeightPx(int windowHeight, float scaleY) {
        float sY = scaleY;
        // Non-positive, NaN or infinite scales fall back to 1. For example, scale 2 gives
        // Math.round(67.5f) = 68.
        if (!(sY > 0f) || Float.isNaN(sY) || Float.isInfinite(sY)) sY = 1f;

        int h = Math.round(PANEL_HEIGHT / sY);

        if (h < 0) h = 0;
        // Clamped to the window height so panelTopY is never negative.
        if (h > windowHeight) h = windowHeight;
        return h;
    }

    private boolean isInsideTouchPadArea(double x, double y, int windowWidth, int windowHeight, float scaleY) {
        if (!allowOnscreenTouchpad) {
            return false;
        }
        if (windowWidth <= 0 || windowHeight <= 0) return false;

        int panelHeight = computePanelHeightPx(windowHeight, scaleY);
        // Touchpad rows run from 0 up to, but not including, panelTopY, and panel rows start at
        // panelTopY, so each row belongs to only one region. At height 1080 and scale 1, panelTopY
        // is 945: y 944 is touchpad and y 945 is panel.
        double panelTopY = windowHeight - panelHeight;

        return touchpadArea.containsX(x, windowWidth) && y >= 0 && y < panelTopY;
    }

    private boolean isInsidePanelArea(double x, double y, int windowWidth, int windowHeight, float scaleY) {
        if (windowWidth <= 0 || windowHeight <= 0) return false;

        // Without the on-screen touchpad, y is not checked, so any point within the window width
        // counts as panel.
        if (!allowOnscreenTouchpad) {
            return (x >= 0 && x <= windowWidth);
        }

        int panelHeight = computePanelHeightPx(windowHeight, scaleY);
        double panelTopY = windowHeight - panelHeight;

        return x >= 0 && x <= windowWidth && y >= panelTopY;
    }

    private void checkMouseVisibility() {
        // A zero window means init has not run or dispose has cleared it.
        if (window == 0L) return;
        if (hideOnscreenControls) {
            // Show the cursor only when a dialog is currently visible AND the user moved the
            // mouse inside the window (cursorAskedForByMove). All other cases hide it.
            boolean show = dialogShown && cursorAskedForByMove;
            GLFW.glfwSetInputMode(window, GLFW_CURSOR, show ? GLFW_CURSOR_NORMAL : GLFW_CURSOR_HIDDEN);
            return;
        }
        // Outside hidden-controls mode, the cursor is visible while the panel is shown or the
        // touchpad is pressed.
        if (!uiState.touchpadPressed && !uiState.showPanel) {
            GLFW.glfwSetInputMode(window, GLFW_CURSOR, GLFW_CURSOR_HIDDEN);
        } else {
            GLFW.glfwSetInputMode(window, GLFW_CURSOR, GLFW_CURSOR_NORMAL);
        }
    }

    // Helper used on dispose to avoid leaving GLFW cursor hidden for other windows / e.g. dialogs
    private void setCursorStateToNormalIfPossible() {
        if (window == 0L) return;
        GLFW.glfwSetInputMode(window, GLFW_CURSOR, GLFW_CURSOR_NORMAL);
    }

    private void handleUiStateChange() {
        // The sink is called only when the state differs from the snapshot taken at the start of
        // the handler.
        if (lastUiState.equals(uiState)) return;
        uiStateSink.onUiStateChanged(uiState, lastUiState);
    }

    private void schedulePanelAutoHide() {
        // After dispose nothing is scheduled. Calls made off the FX thread move onto it, and
        // playFromStart restarts the full 3 s.
        if (disposed || hidePause == null) return;
        if (!Platform.isFxApplicationThread()) {
            if (hideSchedulePending) return;
            hideSchedulePending = true;
            Platform.runLater(() -> {
                hideSchedulePending = false;
                schedulePanelAutoHide();
            });
            return;
        }
        hidePause.playFromStart();
    }

    private void cancelHideTimer() {
        // Unlike scheduling, cancelling does not check disposed, so dispose can still stop the
        // timer.
        if (hidePause == null) return;
        if (!Platform.isFxApplicationThread()) {
            if (hideCancelPending) return;
            hideCancelPending = true;
            Platform.runLater(() -> {
                hideCancelPending = false;
                cancelHideTimer();
            });
            return;
        }
        hidePause.stop();
    }

    public interface UiStateSink {
        /**
         * Receives the controller's own uiState and lastUiState objects, which later input events
         * change.
         */
        void onUiStateChanged(UiState uiState, UiState lastUiState);
    }

    private boolean shouldManageCursor() {
        // Cursor mode changes only on Windows or when mouse mode is on; otherwise the cursor is
        // left alone.
        return PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM) || useMouseMode;
    }
}
