// Stand-in for the forked SDL gamepad library's TouchState: replacement written for this build, not the original.
package com.studiohartman.jamepad;

/** One finger on a touchpad: down or not, with coordinates normalised to 0..1. */
public class TouchState {
    private final boolean state;
    private final float x;
    private final float y;

    public TouchState(boolean state, float x, float y) {
        this.state = state;
        this.x = x;
        this.y = y;
    }

    public boolean getState() {
        return state;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
