package com.bellarex.psplay.ui.gamepad;

/**
 * One finger on the touch pad: whether it is down, where it is and where it went down. Each finger
 * has one instance that is updated in place and handed to the listener on every change.
 */
public class TouchPadData {

    /**
     * Mutable holder with no checks; every value stays false or 0 until it is set.
     */
    private boolean fingerDown;
    private double x;
    private double y;
    /**
     * Set separately from x and y, so a move can change the position while the starting point
     * stays.
     */
    private double initialX;
    private double initialY;

    public boolean isFingerDown() {
        return fingerDown;
    }

    public void setFingerDown(boolean fingerDown) {
        this.fingerDown = fingerDown;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getInitialX() {
        return initialX;
    }

    public void setInitialX(double initialX) {
        this.initialX = initialX;
    }

    public double getInitialY() {
        return initialY;
    }

    public void setInitialY(double initialY) {
        this.initialY = initialY;
    }
}
