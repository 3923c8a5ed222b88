package com.bellarex.streamutils.steam;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * The app id the client gives a shortcut: the CRC-32 of the quoted executable followed by the
 * name, with the top bit set. It is handled as an unsigned 32 bit value in a {@code long}; the
 * shortcut file stores the same bits as a signed int32.
 */
final class SteamAppId {

    private SteamAppId() {}

    static long forShortcut(String quotedExe, String appName) {
        CRC32 crc = new CRC32();
        crc.update((quotedExe + appName).getBytes(StandardCharsets.UTF_8));
        // Example: a CRC of 0x1234ABCD becomes 0x9234ABCD.
        return crc.getValue() | 0x80000000L;
    }

    static long fromStoredValue(int stored) {
        // The mask undoes sign extension: a stored -1 becomes 4294967295.
        return stored & 0xFFFFFFFFL;
    }

    static int toStoredValue(long appId) {
        // Keeps the low 32 bits, so 0x9234ABCD becomes a negative int.
        return (int) appId;
    }
}
