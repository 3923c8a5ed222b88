// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.util;

import java.util.HexFormat;

/**
 * Hex text of bytes: two lowercase digits per byte; reading accepts either case.
 */
public final class HexUtil {
    private HexUtil() {
    }

    public static String hexlify(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /** Throws IllegalArgumentException for an odd length or a non-hex character. */
    public static byte[] unhexlify(String hex) {
        return HexFormat.of().parseHex(hex);
    }
}
