package com.bellarex.psplay.launch;

import java.util.Locale;

/**
 * The modes PXPlay can be launched in.
 */
public enum LaunchMode {

    /** Normal interactive usage. */
    NORMAL("normal"),

    /** Connect the given console and open the stream directly. */
    DIRECT_STREAM("direct-stream"),

    /**
     * Activate a license, see {@link LaunchArgumentParser#OPTION_ACTIVATE_LICENSE}.
     */
    ACTIVATE_LICENSE("activate-license");

    private final String token;

    LaunchMode(final String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /**
     * Maps the token written after {@code --launch-mode} to the mode, or null when it is no mode of this version.
     */
    public static LaunchMode fromToken(final String value) {
        if (value == null) {
            return null;
        }
        // Matching forgives surrounding whitespace and case, so " Direct-Stream " maps to
        // DIRECT_STREAM.
        String token = value.trim().toLowerCase(Locale.ROOT);
        for (LaunchMode mode : values()) {
            if (mode.token.equals(token)) {
                return mode;
            }
        }
        return null;
    }

}
