/*
 * Wraps native dark-mode queries and title-bar styling, and passes theme changes that reach
 * onThemeChanged on to one replaceable listener.
 */
package com.bellarex.streamutils.windows;

public final class WindowsThemeManager {
    private WindowsThemeManager() {
    }

    public static native boolean isDarkMode();

    public static native void startListeningForThemeChanges();

    public static native void stopListeningForThemeChanges();

    public static native boolean setImmersiveDarkTitleBar(long hwnd, boolean dark);

    private static void onThemeChanged(boolean isDark) {
        // Reading the volatile field once means a concurrent setListener(null) cannot clear it
        // between the null check and the call.
        ThemeChangeListener listener = themeChangeListener;
        if (listener != null) {
            listener.onThemeChanged(isDark);
        }
    }

    private static volatile ThemeChangeListener themeChangeListener;

    /**
     * Only one listener is kept; passing null stops delivery.
     */
    public static void setListener(ThemeChangeListener listener) {
        themeChangeListener = listener;
    }

    public interface ThemeChangeListener {
        void onThemeChanged(boolean isDarkMode);
    }
}
