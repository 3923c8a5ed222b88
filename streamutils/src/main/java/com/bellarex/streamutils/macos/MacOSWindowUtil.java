/*
 * Static native methods change or query the title bar of a window given by a long handle; the
 * private constructor blocks instantiation.
 */
package com.bellarex.streamutils.macos;

public final class MacOSWindowUtil {

    private MacOSWindowUtil() {
    }

    public static native void nativeEnableUnifiedTitlebar(long windowHandle);

    public static native void nativeEnableUnifiedTitlebarWithDragArea(long windowHandle);

    public static native void nativeSetTitlebarHidden(long windowHandle, boolean hidden);

    public static native double nativeGetTitlebarHeight(long windowHandle);
}
