// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.data;

import java.util.Locale;

/**
 * Console generation. toString() gives "PS4" / "PS5", which callers use in stored preference keys.
 */
public enum DeviceType {
    PS4, PS5;

    public static String getUpperCaseStringValue(DeviceType deviceType) {
        return deviceType == null ? "" : deviceType.name().toUpperCase(Locale.ROOT);
    }
}
