/*
 * Static native methods load, save or delete a JSON string stored under a container id and key;
 * the private constructor blocks instantiation.
 */
package com.bellarex.streamutils.macos;

public class MacCloudSyncUtil {
    private MacCloudSyncUtil() {}

    public static native String nativeLoadCloudJson(String containerId, String key);
    
    public static native boolean nativeSaveCloudJson(String containerId, String key, String json);

    public static native boolean nativeDeleteCloudJson(String containerId, String key);
}
