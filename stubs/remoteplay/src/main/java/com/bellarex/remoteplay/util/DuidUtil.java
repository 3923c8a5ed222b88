// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.util;

import java.security.SecureRandom;

/**
 * Random device ids for the remote-play sign-in.
 */
public final class DuidUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    private DuidUtil() {
    }

    /** A new random device id: 32 random bytes as 64 lowercase hex digits. */
    public static String generateFakeDuidId() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return HexUtil.hexlify(bytes);
    }
}
