/*
 * Snapshot of a JavaFX Screen's bounds, visual bounds, DPI and output scales, used to recognize
 * the same screen later. matchingScreen compares a live Screen with == on the doubles, while
 * equals compares two snapshots with Double.compare; the two differ for NaN and for 0.0 against
 * -0.0. hashCode uses the same five fields as equals.
 */
package com.bellarex.psplay.preference;

import java.util.Objects;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;

public class ScreenInfoModel {
    private final Rectangle2D bounds;
    private final Rectangle2D visualBounds;
    private final double dpi;
    private final double outputScaleX;
    private final double outputScaleY;

    public ScreenInfoModel(Screen screen) {
        this(screen.getBounds(), screen.getVisualBounds(), screen.getDpi(), screen.getOutputScaleX(), screen.getOutputScaleY());
    }

    public ScreenInfoModel(Rectangle2D bounds, Rectangle2D visualBounds, double dpi, double outputScaleX, double outputScaleY) {
        this.bounds = bounds;
        this.visualBounds = visualBounds;
        this.dpi = dpi;
        this.outputScaleX = outputScaleX;
        this.outputScaleY = outputScaleY;
    }

    public Rectangle2D getBounds() {
        return bounds;
    }

    public double getOutputScaleX() {
        return outputScaleX;
    }

    public double getOutputScaleY() {
        return outputScaleY;
    }

    /**
     * Reads the screen's current values on each call, so a screen whose scale, DPI or work area
     * has changed since the snapshot no longer matches.
     */
    public boolean matchingScreen(Screen screen) {
        Rectangle2D boundsScreen = screen.getBounds();
        Rectangle2D visualBoundsScreen = screen.getVisualBounds();
        double dpiScreen = screen.getDpi();
        double outputScaleXScreen = screen.getOutputScaleX();
        double outputScaleYScreen = screen.getOutputScaleY();
        return Objects.equals(boundsScreen, this.bounds) &&
                Objects.equals(visualBoundsScreen, this.visualBounds) &&
                dpiScreen == this.dpi &&
                outputScaleXScreen == this.outputScaleX &&
                outputScaleYScreen == this.outputScaleY;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScreenInfoModel that = (ScreenInfoModel) o;
        return Double.compare(dpi, that.dpi) == 0 &&
                Double.compare(outputScaleX, that.outputScaleX) == 0 &&
                Double.compare(outputScaleY, that.outputScaleY) == 0 &&
                Objects.equals(bounds, that.bounds) &&
                Objects.equals(visualBounds, that.visualBounds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bounds, visualBounds, dpi, outputScaleX, outputScaleY);
    }
}
