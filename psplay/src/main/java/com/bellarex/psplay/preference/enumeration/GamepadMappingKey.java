package com.bellarex.psplay.preference.enumeration;

/**
 * Available mapping keys for physical gamepad buttons.
 * This enum defines which buttons on a physical controller can be mapped to custom actions.
 */
public enum GamepadMappingKey {
    /**
     * Declaration order fixes each ordinal, so reordering changes any ordinal-based mapping.
     */
    CIRCLE,
    CROSS,
    TRIANGLE,
    SQUARE,
    D_PAD_RIGHT,
    D_PAD_LEFT,
    D_PAD_DOWN,
    D_PAD_UP,
    /**
     * Only the right and up directions of each stick are listed here, unlike the keyboard mapping.
     */
    LEFT_JOYSTICK_RIGHT,
    LEFT_JOYSTICK_UP,
    RIGHT_JOYSTICK_RIGHT,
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
     * The last three entries are stream actions rather than controller buttons.
     */
    MICROPHONE,
    EXIT_STREAM,
    /**
     * Cycles the stream aspect ratio.
     */
    ASPECT_RATIO;
}
