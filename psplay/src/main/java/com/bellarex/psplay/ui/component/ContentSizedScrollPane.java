package com.bellarex.psplay.ui.component;

import javafx.geometry.Orientation;
import javafx.scene.control.ScrollPane;

public class ContentSizedScrollPane extends ScrollPane {

    /**
     * Horizontal bias makes the parent ask for the height at a given width.
     */
    @Override
    public Orientation getContentBias() {
        return Orientation.HORIZONTAL;
    }

    @Override
    protected double computePrefHeight(double width) {
        if (width >= 0 || getContent() == null || getWidth() <= 0) {
            return super.computePrefHeight(width);
        }

        // No width given: fall back to the current width so the height follows the content
        return super.computePrefHeight(getWidth());
    }
}
