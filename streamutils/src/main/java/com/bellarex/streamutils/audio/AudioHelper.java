/*
 * Reads the default input device name through native code, turning a null result or any thrown
 * Throwable, linkage errors included, into an empty string.
 */
package com.bellarex.streamutils.audio;

public final class AudioHelper {
	
    private AudioHelper() {}
    
	private static native String nativeGetDefaultInputDeviceName();
    
	public static String getDefaultInputDeviceNameSafe() {
        try {
            String value = nativeGetDefaultInputDeviceName();
            return value == null ? "" : value;
        } catch (Throwable ignored) {
            return "";
        }
    }
}
