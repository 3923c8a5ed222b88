// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.util;

/**
 * The constant secret the app mixes into the key that encrypts its stored preferences (secure.json).
 * Changing it makes every stored profile of this build unreadable.
 */
public final class CryptoUtil {
    private static final String KEY = "rpStandInKey-2f9c41d7a8e35b06";

    private CryptoUtil() {
    }

    public static String getKey() {
        return KEY;
    }
}
