package com.bellarex.streamutils.steam.internal;

/**
 * A value of the binary key/value format: a nested object, a string, a 32 bit integer, or an
 * other fixed-size type kept as raw bytes so that it is written back unchanged.
 */
public sealed interface VdfValue permits VdfObject, VdfValue.VdfString, VdfValue.VdfInt32, VdfValue.VdfRaw {

    /** Type {@code 0x01}: a NUL-terminated UTF-8 string. */
    record VdfString(String value) implements VdfValue {
    }

    /** Type {@code 0x02}: a little-endian signed 32 bit integer. */
    record VdfInt32(int value) implements VdfValue {
    }

    /** Any other fixed-size type ({@code 0x03} float, {@code 0x04} pointer, {@code 0x06} color,
     * {@code 0x07} uint64, {@code 0x0A} int64), kept as read. */
    record VdfRaw(int type, byte[] bytes) implements VdfValue {
    }
}
