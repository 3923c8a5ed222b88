/*
 * Writes haptic command bytes into caller buffers for two layouts: a 64-byte feature report
 * starting with type 0xEA and a five-byte header, and short tone and off payloads whose report IDs
 * are exported for the sender. 16-bit fields are little-endian via putShort and gains are clamped
 * to a signed byte. Nothing is kept between calls.
 */
package com.bellarex.streamutils.hid.haptic;

import java.util.Arrays;

/**
 * Valve/Steam controller haptic report builders.
 *
 * <p>These produce only platform report bytes. Transport code owns sequence state and writes the
 * required feature or output report ID.
 */
public final class ValveHapticReports {
    public static final int DECK_FEATURE_REPORT_BYTES = 64;
    public static final int TRITON_TONE_PAYLOAD_BYTES = 9;
    public static final int TRITON_COMMAND_PAYLOAD_BYTES = 3;

    public static final byte DECK_HAPTIC_FEATURE_TYPE = (byte) 0xEA;
    public static final byte TRITON_TONE_REPORT_ID = (byte) 0x83;
    public static final byte TRITON_COMMAND_REPORT_ID = (byte) 0x82;

    private static final byte DECK_HAPTIC_PAYLOAD_LENGTH = 0x13;
    private static final byte HAPTIC_TYPE_OFF = 0x00;
    private static final byte HAPTIC_TYPE_TONE = 0x03;
    private static final byte HAPTIC_INTENSITY_SYSTEM = 0x00;
    private static final byte NEUTRAL_LFO_DEPTH = 100;
    private static final byte TRITON_COMMAND_OFF = 0x00;

    private ValveHapticReports() {}

    public static void deckTone(
            final byte[] buffer,
            final HapticSide side,
            final int frequencyHz,
            final int gainDb,
            final int durationMs) {
        // The header fills bytes 0 to 4; gain goes at 5, frequency at 6-7, duration at 8-9 and the
        // value 100 at 14, while 10-11 stay zero from the header's fill.
        prepareDeckHeader(buffer, side, HAPTIC_TYPE_TONE);
        buffer[5] = clampToSignedByte(gainDb);
        putShort(buffer, 6, frequencyHz);
        putShort(buffer, 8, durationMs);
        putShort(buffer, 12, 0);
        buffer[14] = NEUTRAL_LFO_DEPTH;
    }

    public static void deckOff(final byte[] buffer, final HapticSide side) {
        // Only the header is written; bytes 5 to 63 stay zero.
        prepareDeckHeader(buffer, side, HAPTIC_TYPE_OFF);
    }

    public static void tritonTone(
            final byte[] buffer,
            final HapticSide side,
            final int frequencyHz,
            final int gainDb,
            final int durationMs) {
        // Unlike the deck builders, nothing is cleared here: exactly bytes 0 to 8 are written, so
        // the buffer needs at least 9 bytes.
        buffer[0] = (byte) side.getWireValue();
        buffer[1] = clampToSignedByte(gainDb);
        putShort(buffer, 2, frequencyHz);
        putShort(buffer, 4, durationMs);
        putShort(buffer, 6, 0);
        buffer[8] = NEUTRAL_LFO_DEPTH;
    }

    public static void tritonOff(final byte[] buffer, final HapticSide side) {
        buffer[0] = (byte) side.getWireValue();
        buffer[1] = TRITON_COMMAND_OFF;
        buffer[2] = 0;
    }

    private static void prepareDeckHeader(
            final byte[] buffer,
            final HapticSide side,
            final byte command) {
        // Arrays.fill throws when the buffer is shorter than 64 bytes.
        Arrays.fill(buffer, 0, DECK_FEATURE_REPORT_BYTES, (byte) 0);
        buffer[0] = DECK_HAPTIC_FEATURE_TYPE;
        buffer[1] = DECK_HAPTIC_PAYLOAD_LENGTH;
        buffer[2] = (byte) side.getWireValue();
        buffer[3] = command;
        buffer[4] = HAPTIC_INTENSITY_SYSTEM;
    }

    private static void putShort(
            final byte[] buffer,
            final int offset,
            final int value) {
        // Only the low 16 bits are kept: 300 is written 0x2C, 0x01, and 70000 wraps to 4464.
        buffer[offset] = (byte) (value & 0xFF);
        buffer[offset + 1] = (byte) ((value >> 8) & 0xFF);
    }

    /**
     * Gain -200 becomes -128 and 500 becomes 127 rather than wrapping.
     */
    private static byte clampToSignedByte(final int value) {
        if (value < Byte.MIN_VALUE) {
            return Byte.MIN_VALUE;
        }
        if (value > Byte.MAX_VALUE) {
            return Byte.MAX_VALUE;
        }
        return (byte) value;
    }
}
