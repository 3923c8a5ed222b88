package com.bellarex.psplay.launch;

import java.util.Locale;

/**
 * How the loading panel of a direct stream is shown, see {@link LaunchArgumentParser#OPTION_PANEL_WINDOW_MODE}.
 */
public enum LaunchPanelMode {

    /** A borderless panel. */
    BORDERLESS("borderless"),

    /** A fullscreen panel. */
    FULLSCREEN("fullscreen");

    private final String token;

    LaunchPanelMode(final String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /**
     * Maps the token written after {@code --panel-window-mode} to the mode, or null when it is no mode of this version.
     */
    public static LaunchPanelMode fromToken(final String value) {
        if (value == null) {
            return null;
        }
        // Matching forgives surrounding whitespace and case, so "FULLSCREEN" maps to FULLSCREEN.
        String token = value.trim().toLowerCase(Locale.ROOT);
        for (LaunchPanelMode mode : values()) {
            if (mode.token.equals(token)) {
                return mode;
            }
        }
        return null;
    }

}
