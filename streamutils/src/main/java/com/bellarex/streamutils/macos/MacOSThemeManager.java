package com.bellarex.streamutils.macos;

/**
 * Utility class for macOS theme detection.
 * 
 * This class provides:
 * - Detection of macOS dark/light mode
 * - Listening for system theme changes and forwarding them to a listener
 */
public final class MacOSThemeManager {

    private MacOSThemeManager() {
    }

    /**
     * Reads the current system appearance; true means dark mode.
     */
    public static native boolean isDarkMode();

    /**
     * Starts listening for macOS theme changes.
     * The callback {@code onThemeChanged} is called from native code when the theme changes.
     */
    public static native void startListeningForThemeChanges();

    // Callback for theme changes - called from native code
    private static void onThemeChanged(boolean dark) {
        // Native code may report a change before any listener is set, so a null listener drops the
        // event.
        if (themeChangeListener != null) {
            themeChangeListener.onThemeChanged(dark);
        }
    }

    /**
     * Only one listener is kept; each setListener call replaces the previous one, and null stops
     * forwarding.
     */
    private static ThemeChangeListener themeChangeListener;

    public static void setListener(ThemeChangeListener listener) {
        themeChangeListener = listener;
    }

    public interface ThemeChangeListener {
        void onThemeChanged(boolean dark);
    }
}
