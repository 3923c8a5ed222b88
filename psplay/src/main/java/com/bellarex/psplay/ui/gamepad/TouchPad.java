/*
 * Turns mouse and touch input on a JavaFX pane into finger events in a fixed 1920 by 943 touchpad
 * space and hands them to a TouchPadViewModel. The constructor builds the view model and loads the
 * FXML with this object as root and code-behind, which triggers initialize, where styling and
 * event handlers are set up. Every handler sends its coordinates through processEvent, which
 * clamps them to the node's bounds and scales them before calling the chosen view-model method.
 * The pressed flag and the pane's visibility follow presses and releases.
 */
package com.bellarex.psplay.ui.gamepad;

import com.bellarex.psplay.localization.LocalizationManager;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.input.TouchPoint;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

public class TouchPad extends StackPane implements FxmlView<TouchPadViewModel>, Initializable {

    @FXML
    Pane touchpad;

    final TouchPadViewModel touchPadViewModel;

    private final boolean isHidden;
    /**
     * Volatile so that isTouchpadPressed, read on another thread, sees the latest write from the
     * event handlers.
     */
    private volatile boolean isPressed = false;

    public static final int MAX_X = 1920;
    public static final int MAX_Y = 943;

    public TouchPad(TouchPadDataListener listener, boolean isHidden) {
        // Assigned before load because loading calls initialize, which reads isHidden in
        // initStyle.
        this.isHidden = isHidden;

        touchPadViewModel = new TouchPadViewModel(listener);

        FluentViewLoader.fxmlView(TouchPad.class)
                .viewModel(touchPadViewModel)
                .codeBehind(this)
                .root(this)
                .resourceBundle(LocalizationManager.getResourceBundle())
                .load();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initStyle();
        initEventHandlers();
    }

    public boolean isTouchpadPressed() {
        return isPressed;
    }

    /**
     * Only touch point ids 1 and 2 are forwarded, as finger 1 and finger 2; any further touch
     * points are ignored.
     */
    private void processTouchEvents(TouchEvent event, BiConsumer<Double, Double> consumerFinger1, BiConsumer<Double, Double> consumerFinger2) {
        List<TouchPoint> touchPoints = event.getTouchPoints();
        for (TouchPoint touchPoint: touchPoints) {
            // Only the point that caused this event is handled and the other listed points are
            // skipped, so each event forwards at most one finger.
            if (touchPoint.getId() != event.getTouchPoint().getId())
                continue;
            if (touchPoint.getId() == 1)
                processEvent(touchPoint.getX(), touchPoint.getY(), consumerFinger1);
            else if (touchPoint.getId() == 2)
                processEvent(touchPoint.getX(), touchPoint.getY(), consumerFinger2);
        }
    }

    private void processMouseEvent(MouseEvent event, BiConsumer<Double, Double> consumer) {
        processEvent(event.getX(), event.getY(), consumer);
    }

    private void processEvent(double x, double y, BiConsumer<Double, Double> consumer) {
        double width = this.getWidth();
        double height = this.getHeight();

        // Clamping keeps positions dragged outside the node within 0..width and 0..height. With
        // width 960 and height 400, the point (480, 500) clamps to (480, 400) and then scales to
        // (960.0, 943.0).
        x = Math.min(width, x);
        y = Math.min(height, y);

        x = Math.max(0, x);
        y = Math.max(0, y);

        // scale the clamped position to touchpad coordinates
        x = (x / width) * MAX_X;
        y = (y / height) * MAX_Y;

        consumer.accept(x, y);
    }

    private void initStyle() {
        // Only a shown touchpad gets the standard style class; the handlers below still toggle the
        // pane's visibility either way.
        if (!isHidden)
            touchpad.getStyleClass().add("standard");
    }

    private void initEventHandlers() {
        setOnMousePressed(event -> {
            isPressed = true;
            touchpad.setVisible(true);
            processMouseEvent(event, touchPadViewModel::updateFinger1Down);
        });

        setOnMouseReleased(event -> {
            isPressed = false;
            touchpad.setVisible(false);
            processMouseEvent(event, touchPadViewModel::updateFinger1Up);
        });

        setOnMouseDragged(event -> {
            processMouseEvent(event, touchPadViewModel::updateFinger1Moved);
        });

        setOnTouchPressed(event -> {
            // A touch press with no touch count is ignored and leaves the pressed state unchanged.
            if (event.getTouchCount() <= 0)
                return;

            isPressed = true;
            touchpad.setVisible(true);

            processTouchEvents(event, touchPadViewModel::updateFinger1Down, touchPadViewModel::updateFinger2Down);
        });

        setOnTouchReleased(event -> {
            // Pressed state ends only when every point in the event is released, so lifting one of
            // two fingers keeps the pane visible; the finger-up update is sent in both cases.
            if (event.getTouchPoints().stream().allMatch(touchPoint -> touchPoint.getState() == TouchPoint.State.RELEASED)) {
                isPressed = false;
                touchpad.setVisible(false);
            }

            processTouchEvents(event, touchPadViewModel::updateFinger1Up, touchPadViewModel::updateFinger2Up);
        });

        setOnTouchMoved(event -> {
            if (event.getTouchCount() <= 0)
                return;

            processTouchEvents(event, touchPadViewModel::updateFinger1Moved, touchPadViewModel::updateFinger2Moved);
        });
    }

}
