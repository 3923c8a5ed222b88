package com.bellarex.psplay.ui.focus;

import java.util.Collection;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

/**
 * Scrolls a {@link ScrollPane} vertically so that the section containing a newly
 * focused watched node is centred in the viewport, as far as the scroll range allows.
 * If the content fits into the viewport, the pane is scrolled to the top instead.
 *
 * Focus changes that follow a mouse press are ignored until the next key press.
 */
public class FocusScrollHandler {

    private final ScrollPane scrollPane;
    private final String sectionStyleClass;
    private boolean pointerDrivenFocus;

    /**
     * @param inputRoot         root of the watched hierarchy, used to distinguish pointer- from
     *                          keyboard-driven focus moves
     * @param sectionStyleClass style class that marks the section wrapping a focusable element,
     *                          or {@code null} if focusable elements are not wrapped
     */
    public FocusScrollHandler(Node inputRoot, ScrollPane scrollPane, String sectionStyleClass) {
        this.scrollPane = scrollPane;
        this.sectionStyleClass = sectionStyleClass;

        // Filters run before target handlers, so the flag is already set when the pressed node
        // takes focus.
        inputRoot.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> pointerDrivenFocus = true);
        inputRoot.addEventFilter(KeyEvent.KEY_PRESSED, event -> pointerDrivenFocus = false);
    }

    public void watch(Node node) {
        node.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue || pointerDrivenFocus) {
                return;
            }
            // Deferred so layout can settle after the focus change before bounds are read.
            Platform.runLater(() -> scrollIntoView(node));
        });
    }

    public void watchAll(Collection<? extends Node> nodes) {
        for (Node node : nodes) {
            watch(node);
        }
    }

    public void scrollIntoView(Node node) {
        Node content = scrollPane.getContent();
        if (content == null) {
            return;
        }

        double viewportHeight = scrollPane.getViewportBounds().getHeight();
        double contentHeight = content.getBoundsInLocal().getHeight();
        if (contentHeight <= viewportHeight) {
            scrollPane.setVvalue(0d);
            return;
        }

        Node section = getSectionOf(node);
        // Converts the section bounds through scene coordinates into the content's own coordinate
        // space.
        Bounds sectionBounds = content.sceneToLocal(section.localToScene(section.getBoundsInLocal()));
        // The top offset that centres the section. For example, a section at y=900 with height 100
        // and a viewport of 400 gives 900 + 50 - 200 = 750.
        double target = sectionBounds.getMinY() + 0.5 * sectionBounds.getHeight() - 0.5 * viewportHeight;
        // Vvalue is a fraction of the scroll range. With content 2000 and viewport 400 the range
        // is 1600, so 750/1600 ≈ 0.47. Clamping to 0..1 keeps sections near either end in range.
        scrollPane.setVvalue(Math.max(0d, Math.min(1d, target / (contentHeight - viewportHeight))));
    }

    public void scrollToTop() {
        scrollPane.setVvalue(0d);
    }

    private Node getSectionOf(Node node) {
        if (sectionStyleClass == null) {
            return node;
        }
        Node current = node;
        while (current != null && !current.getStyleClass().contains(sectionStyleClass)) {
            current = current.getParent();
        }
        // Falls back to the node itself when no ancestor carries the section style class.
        return current == null ? node : current;
    }
}
