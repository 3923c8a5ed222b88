package com.bellarex.streamutils.hid;

/**
 * Supported HID device families.
 */
public enum DeviceType {
    STEAM_DECK,
    STEAM_CONTROLLER,
    /**
     * Each constant needs a case in the device factory in HidApiManager, or devices of that type
     * are never registered.
     */
    DUALSENSE
}
