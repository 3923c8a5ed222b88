/*
 * Full-size overlay layer that holds UI content and closes the UI overlay by itself. Three
 * listeners, all attached in the constructor, route to OverlayManager: a mouse press outside every
 * child, any change of width or height, and the main stage losing focus. show and hide only toggle
 * visibility and input, and hide also removes all children, so content must be added again before
 * the next show.
 */
package com.bellarex.psplay.ui.view.ui;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.ui.overlay.OverlayElement;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

public class UiView extends StackPane implements OverlayElement {

    public UiView() {
        init();
    }

    /**
     * Note: There is no implicit logic in these methods, e.g. no animation.
     * Those must be implemented by the calling class if desired.
     */
    @Override
    public void show() {
        setVisible(true);
        setDisable(false);
    }

    @Override
    public void hide() {
        setVisible(false);
        setDisable(true);
        getChildren().clear();
    }

    @Override
    public void enable() {
        setDisable(false);
    }

    @Override
    public void disable() {
        setDisable(true);
    }

    /**
     * Used by the resize and focus listeners, so they ask the manager to hide only while the UI
     * overlay is actually visible.
     */
    private void hideOverlayIfNecessary() {
        OverlayManager overlayManager = OverlayManager.getInstance();
        if (!overlayManager.isOverlayVisible(OverlayType.UI)) {
            return;
        }

        overlayManager.hideOverlay(OverlayType.UI);
    }

    private void init() {
        initClickListener();
        initResizeListener();
        initStageFocusListener();
    }

    private void initClickListener() {
        // A filter sees the press before any child does. The event coordinates are local to this
        // pane, and boundsInParent is in the same space, so the two compare directly. A press on a
        // gap between children counts as outside.
        addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            boolean clickWasInsideChildren = false;

            // Check if the click was inside at least one of the children
            for (Node child : getChildren()) {
                Bounds boundsInParent = child.getBoundsInParent();
                if (boundsInParent.contains(event.getX(), event.getY())) {
                    clickWasInsideChildren = true;
                    break;
                }
            }

            // Hide (close) the overlay when clicking outside of its content.
            if (!clickWasInsideChildren) {
                OverlayManager.getInstance().hideOverlay(OverlayType.UI);
            }
        });
    }

    private void initResizeListener() {
        widthProperty().addListener((observableValue, oldValue, newValue) -> hideOverlayIfNecessary());
        heightProperty().addListener((observableValue, oldValue, newValue) -> hideOverlayIfNecessary());
    }

    private void initStageFocusListener() {
        // Attached in the constructor, so the main stage must already exist when this view is
        // created. Only a loss of focus (new value false) hides the overlay.
        Main.getMainStage().focusedProperty().addListener((observableValue, oldValue, newValue) -> {
            if (newValue) {
                return;
            }

            hideOverlayIfNecessary();
        });
    }
}
