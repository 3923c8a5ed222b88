// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.data;

/**
 * Firmware range of a console, which decides the registration variant.
 */
public enum FirmwareVersion {
    PS4_FIRMWARE_5_0_TO_6_0,
    PS4_FIRMWARE_7_0,
    PS4_FIRMWARE_8_0_AND_NEWER,
    PS5_FIRMWARE_1_0_AND_NEWER
}
