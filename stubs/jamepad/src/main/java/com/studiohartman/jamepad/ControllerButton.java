// Stand-in for the forked SDL gamepad library's ControllerButton: replacement written for this build, not the original.
package com.studiohartman.jamepad;

/** The gamepad buttons in SDL's order; getSdlValue() is also the button's bit in ControllerIndex.readStateFast's mask. */
public enum ControllerButton {
    A, B, X, Y, BACK, GUIDE, START, LEFTSTICK, RIGHTSTICK, LEFTBUMPER, RIGHTBUMPER,
    DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, BUTTON_MISC1,
    BUTTON_PADDLE1, BUTTON_PADDLE2, BUTTON_PADDLE3, BUTTON_PADDLE4, BUTTON_TOUCHPAD,
    BUTTON_MISC2, BUTTON_MISC3, BUTTON_MISC4, BUTTON_MISC5, BUTTON_MISC6;

    public int getSdlValue() {
        return ordinal();
    }
}
