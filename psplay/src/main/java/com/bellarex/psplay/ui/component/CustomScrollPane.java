/*
 * Scroll pane that other code steps up or down through a shared registry instead of calling it
 * directly. Each instance registers itself with the ScrollPaneTrampoline singleton when
 * constructed. notifyToScroll then walks the registry and scrolls every visible pane by one step.
 * The registry holds weak references and drops cleared entries as it walks.
 */
package com.bellarex.psplay.ui.component;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ScrollPane;

public class CustomScrollPane extends ScrollPane {

    /**
     * Share of the viewport-to-content ratio moved per step.
     */
    private static final double SCROLL_FACTOR = 0.1;

    public CustomScrollPane() {
        ScrollPaneTrampoline.getInstance().addCustomScrollPane(this);
    }

    private void scrollUp() {
        scroll(-1);
    }

    private void scrollDown() {
        scroll(1);
    }

    private void scroll(int value) {
        if (!isVisible()) {
            return;
        }

        Parent parent = getParent();
        Node node = getContent();
        // There is nothing to scroll without content, or when the parent or the content is hidden.
        if (node == null || parent == null || !parent.isVisible() || !node.isVisible()) {
            return;
        }

        double viewPortHeight = getHeight();
        double totalScrollHeight = node.getBoundsInLocal().getHeight();

        double vvalue = getVvalue();
        // Example: a 200 viewport over 1000 of content gives 0.2, and times 0.1 that is a step of
        // 0.02. A down step from vvalue 0.5 reaches 0.52, and steps past either end are clamped.
        double scrollIncrement = viewPortHeight / totalScrollHeight;
        double adjustedScrollIncrement = scrollIncrement * SCROLL_FACTOR;
        // Clamped to the upper bound 1 and to ScrollPane's own vmin as the lower bound.
        setVvalue(Math.max(getVmin(), Math.min(1, vvalue + adjustedScrollIncrement * value)));
    }

    public static class ScrollPaneTrampoline {

        private static ScrollPaneTrampoline instance;
        private final List<WeakReference<CustomScrollPane>> customScrollPanes;

        private ScrollPaneTrampoline() {
            customScrollPanes = new ArrayList<>();
        }

        public static ScrollPaneTrampoline getInstance() {
            if (instance == null) {
                instance = new ScrollPaneTrampoline();
            }
            return instance;
        }

        public void addCustomScrollPane(CustomScrollPane customScrollPane) {
            customScrollPanes.add(new WeakReference<>(customScrollPane));
        }

        public void notifyToScroll(boolean scrollDown) {
            Iterator<WeakReference<CustomScrollPane>> iterator = customScrollPanes.iterator();
            while (iterator.hasNext()) {
                WeakReference<CustomScrollPane> customScrollPaneWeakReference = iterator.next();
                // Null and cleared entries are removed during the walk, so the registry shrinks as
                // panes are collected.
                if (customScrollPaneWeakReference == null) {
                    iterator.remove();
                    continue;
                }
                CustomScrollPane customScrollPane = customScrollPaneWeakReference.get();
                if (customScrollPane == null) {
                    iterator.remove();
                    continue;
                }

                // Hidden panes are skipped but stay registered, so they scroll again once they are
                // shown.
                if (!customScrollPane.isVisible()) {
                    continue;
                }
                if (scrollDown) {
                    customScrollPane.scrollDown();
                } else {
                    customScrollPane.scrollUp();
                }
            }
        }
    }
}
