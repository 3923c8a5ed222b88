package com.bellarex.psplay.launch;

import java.util.Locale;

/**
 * The launcher a request came from.
 */
public enum LauncherSource {

    /**
     * Valve's Steam.
     */
    STEAM("steam"),

    /**
     * A game launcher started as an ordinary desktop application.
     */
    DESKTOP("desktop"),

    /**
     * A launcher this version doesn't know.
     */
    UNKNOWN("unknown");

    private final String token;

    LauncherSource(final String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /**
     * Reads a launcher token and returns the launcher it names: a token this version doesn't know
     * and nothing given are both {@link #UNKNOWN}.
     */
    public static LauncherSource fromToken(String value) {
        if (value == null) {
            return UNKNOWN;
        }

        // Locale.ROOT keeps the lowercasing independent of the system locale, so "STEAM" still
        // matches when the user's locale has different case rules.
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (LauncherSource source : values()) {
            if (source.token.equals(normalized)) {
                return source;
            }
        }

        return UNKNOWN;
    }

}
