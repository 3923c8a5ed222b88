package com.bellarex.psplay.ui.overlay;

/**
 * Identifies each overlay layer managed by OverlayManager. Back navigation only acts on REGISTER
 * through MENU, while LOADING gets its own back handling; TOAST, DIALOG and UI are kept above
 * other layers in the visibility stack.
 */
public enum OverlayType {
    /**
     * Obtain universal access across all available elements.
     */
    HOME,

    /**
     * Obtain exclusive access. Can be used to register a new user.
     */
    REGISTER,

    /**
     * Obtain exclusive access. Can be used to map ports, enable auto configuration and to manage remote access feature.
     */
    PORT_MAPPING,

    /**
     * Obtain exclusive access. Can be used to read about the application.
     */
    ABOUT,

    /**
     * Obtain exclusive access. Can be used to view and change application settings.
     */
    SETTING,

    /**
     * Obtain exclusive access. Can be used to unlock the application lock feature.
     */
    UNLOCK,

    /**
     * Obtain exclusive access. Can be used to create and remove profiles.
     */
    EDIT_PROFILES,

    /**
     * Obtain exclusive access. Can be used to access the menu list.
     */
    MENU,

    /**
     * Must be used whenever the application data has to be received or send by doing networking operations.
     */
    LOADING,

    /**
     * Should be used whenever the application has to display an exclusive message to the user.
     */
    DIALOG,

    /**
     * Is used internally by the toast component.
     */
    TOAST,

    /**
     * Is used internally by the overlay element handling, inter alia when initializing the inner user interface.
     */
    UI,

    /**
     * Is used internally by the keyboard component.
     */
    KEYBOARD
}
