package com.bellarex.psplay.launch;

import java.util.Locale;

/**
 * The window mode of a stream as handed over by a launch request.
 */
public enum LaunchWindowMode {

    /**
     * The stream in a window.
     */
    WINDOW("window"),

    /**
     * Exclusive fullscreen: it takes over the screen.
     */
    FULLSCREEN("fullscreen"),

    /**
     * Borderless fullscreen: a window covering the whole screen.
     */
    BORDERLESS_FULLSCREEN("borderless");

    private final String token;

    LaunchWindowMode(final String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /**
     * Returns null for null input or an unknown token, so callers must handle a missing mode. The
     * token is trimmed and lowercased, so " Borderless " matches BORDERLESS_FULLSCREEN.
     */
    public static LaunchWindowMode fromToken(String value) {
        if (value == null) {
            return null;
        }

        String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (LaunchWindowMode mode : values()) {
            if (mode.token.equals(normalized)) {
                return mode;
            }
        }

        return null;
    }

}
