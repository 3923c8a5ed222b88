// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.util;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Byte array helpers.
 */
public final class ByteUtil {
    private ByteUtil() {
    }

    public static byte[] concatenateArrays(byte[][] arrays) {
        return concatenateArrays(Arrays.asList(arrays));
    }

    public static byte[] concatenateArrays(List<byte[]> arrays) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] array : arrays) {
            if (array != null) {
                out.writeBytes(array);
            }
        }
        return out.toByteArray();
    }

    /** The signed 16-bit value of a high and a low byte. */
    public static short shortByteArrayToSignedShort(byte high, byte low) {
        return (short) (((high & 0xFF) << 8) | (low & 0xFF));
    }
}
