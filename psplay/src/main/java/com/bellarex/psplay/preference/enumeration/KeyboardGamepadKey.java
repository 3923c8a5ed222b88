package com.bellarex.psplay.preference.enumeration;

/**
 * Available mapping keys for keyboard input.
 * This enum defines which gamepad and stream actions can be mapped to physical keyboard buttons.
 */
public enum KeyboardGamepadKey {
    /**
     * Unlike the gamepad mapping, every stick has all four directions, since keys cannot give
     * analog axes.
     */
    CIRCLE,
    CROSS,
    TRIANGLE,
    SQUARE,
    D_PAD_RIGHT,
    D_PAD_LEFT,
    D_PAD_DOWN,
    D_PAD_UP,
    LEFT_JOYSTICK_RIGHT,
    LEFT_JOYSTICK_LEFT,
    LEFT_JOYSTICK_DOWN,
    LEFT_JOYSTICK_UP,
    RIGHT_JOYSTICK_RIGHT,
    RIGHT_JOYSTICK_LEFT,
    RIGHT_JOYSTICK_DOWN,
    RIGHT_JOYSTICK_UP,
    R1,
    L1,
    R2,
    L2,
    R3,
    L3,
    SHARE,
    OPTIONS,
    /**
     * The PlayStation button
     */
    PS,
    /**
     * The touchpad button
     */
    TOUCHPAD,
    TOUCHPAD_SWIPE_UP,
    TOUCHPAD_SWIPE_DOWN,
    TOUCHPAD_SWIPE_LEFT,
    TOUCHPAD_SWIPE_RIGHT,
    TOUCHPAD_TAP_RIGHT,
    TOUCHPAD_TAP_CENTER,
    TOUCHPAD_TAP_LEFT,
    /**
     * MICROPHONE, EXIT_STREAM and ASPECT_RATIO are the stream actions reported by
     * isStreamAction().
     */
    MICROPHONE,
    EXIT_STREAM,
    /**
     * Cycles the stream aspect ratio.
     */
    ASPECT_RATIO;

    /**
     * True when this key is a stream action (mic / exit / aspect-ratio) rather
     * than a button that actually reaches the controller.
     */
    public boolean isStreamAction() {
        // A new stream action must be added here too, or it will be treated as a controller
        // button.
        return this == MICROPHONE || this == EXIT_STREAM || this == ASPECT_RATIO;
    }
}
