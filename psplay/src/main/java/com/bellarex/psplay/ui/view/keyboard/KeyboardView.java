/*
 * Hosts the keyboard overlay: show, hide, enable and disable switch its visibility and input, and
 * a listener on the main stage hides the keyboard overlay through the overlay manager whenever the
 * window loses focus.
 */
package com.bellarex.psplay.ui.view.keyboard;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.ui.overlay.OverlayElement;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;

import javafx.scene.layout.StackPane;

public class KeyboardView extends StackPane implements OverlayElement {

    public KeyboardView() {
        init();
    }

    @Override
    public void show() {
        setVisible(true);
        setDisable(false);
    }

    @Override
    public void hide() {
        setVisible(false);
        setDisable(true);
        // Hiding also drops every child node, and show does not put any back.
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

    private void hideOverlayIfNecessary() {
        OverlayManager overlayManager = OverlayManager.getInstance();
        // Asking the manager to hide only when the keyboard overlay is showing keeps a focus loss
        // from sending a hide request for an overlay that is already gone.
        if (!overlayManager.isOverlayVisible(OverlayType.KEYBOARD)) {
            return;
        }

        overlayManager.hideOverlay(OverlayType.KEYBOARD);
    }

    private void init() {
        initStageFocusListener();
    }

    private void initStageFocusListener() {
        // Main.getMainStage() must already return the stage when this view is constructed, because
        // the listener is attached from the constructor.
        Main.getMainStage().focusedProperty().addListener((observable, oldValue, newValue) -> {
            // Gaining focus does nothing; only the change to unfocused closes the keyboard.
            if (newValue) {
                return;
            }

            hideOverlayIfNecessary();
         });
    }
}
