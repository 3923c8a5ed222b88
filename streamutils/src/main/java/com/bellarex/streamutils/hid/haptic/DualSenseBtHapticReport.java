/*
 * Builds, in a caller-supplied array, the 141-byte body that follows report ID 0x32, carrying
 * 8-bit signed haptic PCM. fill and fillSilence share prepareHeader for a one-frame layout with 64
 * PCM bytes at offset 12, while fillPair writes its own header with 128 PCM bytes at offset 9.
 * Each builder zeroes the whole body first and calls sign last, because the trailing CRC covers
 * every byte before it. toSignedPcm8 turns little-endian PCM16 into the 8-bit samples the builders
 * copy, so 128 source bytes yield one 64-byte frame.
 */
package com.bellarex.streamutils.hid.haptic;

import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Bluetooth DualSense audio output report builder.
 *
 * <p>The HIDP output prefix 0xA2 is not part of the report buffer; it only enters the CRC.
 * Offsets are relative to the HID output report.
 */
public final class DualSenseBtHapticReport {
    public static final byte REPORT_ID = 0x32;
    public static final int PAYLOAD_BYTES = 141;
    public static final int PCM_BYTES = 64;
    public static final int SOURCE_PCM_BYTES = PCM_BYTES * 2;
    public static final int PAIR_PCM_BYTES = PCM_BYTES * 2;

    private static final int HIDP_OUTPUT_PREFIX = 0xA2;
    private static final int OFFSET_SEQUENCE = 0;
    private static final int OFFSET_CONTROL_HEADER = 1;
    private static final int OFFSET_CONTROL_LENGTH = 2;
    private static final int OFFSET_CONTROL_MASK = 3;
    private static final int OFFSET_CONTROL_UNKNOWN = 4;
    private static final byte[] CONTROL_UNKNOWN = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xFF};
    private static final int OFFSET_AUDIO_COUNTER = 9;
    private static final int OFFSET_PCM_HEADER = 10;
    private static final int OFFSET_PCM_LENGTH = 11;
    private static final int OFFSET_PCM = 12;
    /**
     * The CRC occupies the last four bytes, 137 to 140, so a one-frame body leaves bytes 76 to 136
     * zero.
     */
    private static final int OFFSET_CRC = PAYLOAD_BYTES - 4;

    private static final byte SUB_PACKET_SIZED = (byte) 0x80;
    private static final byte SUB_PACKET_AUDIO_CONTROL = 0x11;
    private static final byte SUB_PACKET_HAPTIC_PCM = 0x12;
    private static final byte CONTROL_PAYLOAD_LENGTH = 0x07;
    private static final byte CONTROL_MASK_MIC_OFF = (byte) 0xFE;

    // Control sub-packet layout used by the two-frame report.
    private static final byte PAIR_CONTROL_MASK = 0x72;
    private static final byte PAIR_CONTROL_PAYLOAD_LENGTH = 0x04;
    private static final int PAIR_OFFSET_CONTROL_FIELDS = 4;
    private static final byte[] PAIR_CONTROL_FIELDS = {0x00, 0x30};
    private static final int PAIR_OFFSET_AUDIO_COUNTER = 6;
    private static final int PAIR_OFFSET_PCM_HEADER = 7;
    private static final int PAIR_OFFSET_PCM_LENGTH = 8;
    private static final int PAIR_OFFSET_PCM = 9;
    private static final byte SUB_PACKET_TWO_FRAMES = 0x40;

    private DualSenseBtHapticReport() {}

    /**
     * pcm8 must hold 64 bytes from pcmOffset and payload at least 141 bytes, or System.arraycopy
     * or Arrays.fill throws an index exception.
     */
    public static void fill(byte[] payload, int sequence, int audioCounter, byte[] pcm8, int pcmOffset) {
        prepareHeader(payload, sequence, audioCounter);
        System.arraycopy(pcm8, pcmOffset, payload, OFFSET_PCM, PCM_BYTES);
        sign(payload);
    }

    /**
     * The PCM area stays zero from the fill in prepareHeader, so the body carries a silent frame
     * with a valid CRC.
     */
    public static void fillSilence(byte[] payload, int sequence, int audioCounter) {
        prepareHeader(payload, sequence, audioCounter);
        sign(payload);
    }

    /** Builds a packet containing two signed-PCM8 haptic frames. */
    public static void fillPair(
            byte[] payload,
            int sequence,
            int audioCounter,
            byte[] pcm8,
            int pcmOffset) {
        Arrays.fill(payload, 0, PAYLOAD_BYTES, (byte) 0);
        // Only the low four bits of sequence are kept, moved to the upper nibble: sequence 17
        // becomes 0x10.
        payload[OFFSET_SEQUENCE] = (byte) ((sequence & 0x0F) << 4);
        payload[OFFSET_CONTROL_HEADER] = (byte) (SUB_PACKET_SIZED | SUB_PACKET_AUDIO_CONTROL);
        payload[OFFSET_CONTROL_LENGTH] = PAIR_CONTROL_PAYLOAD_LENGTH;
        payload[OFFSET_CONTROL_MASK] = PAIR_CONTROL_MASK;
        System.arraycopy(
                PAIR_CONTROL_FIELDS,
                0,
                payload,
                PAIR_OFFSET_CONTROL_FIELDS,
                PAIR_CONTROL_FIELDS.length);

        // audioCounter is truncated to eight bits, so 257 is written as 1.
        payload[PAIR_OFFSET_AUDIO_COUNTER] = (byte) audioCounter;
        payload[PAIR_OFFSET_PCM_HEADER] = (byte) (SUB_PACKET_HAPTIC_PCM | SUB_PACKET_TWO_FRAMES | SUB_PACKET_SIZED);
        payload[PAIR_OFFSET_PCM_LENGTH] = SUB_PACKET_TWO_FRAMES;
        // The 128 PCM bytes fill offsets 9 to 136 and end exactly where the CRC starts.
        System.arraycopy(
                pcm8,
                pcmOffset,
                payload,
                PAIR_OFFSET_PCM,
                PAIR_PCM_BYTES);
        sign(payload);
    }

    public static void toSignedPcm8(
            byte[] source,
            int sourceOffset,
            int sourceLength,
            byte[] target,
            int targetOffset) {
        // Writes sourceLength / 2 samples and ignores an odd trailing byte; for example bytes
        // 0x34, 0x12 give 0x12, and 0xFE, 0xFF give 0xFF (-1).
        for (int i = 0; i + 1 < sourceLength; i += 2) {
            // Source is little-endian PCM16 (LSB, MSB); the high byte is the signed PCM8 sample.
            target[targetOffset + i / 2] = source[sourceOffset + i + 1];
        }
    }

    private static void prepareHeader(byte[] payload, int sequence, int audioCounter) {
        Arrays.fill(payload, 0, PAYLOAD_BYTES, (byte) 0);
        payload[OFFSET_SEQUENCE] = (byte) ((sequence & 0x0F) << 4);
        // 0x80 | 0x11 gives 0x91 for the control sub-packet header, and the PCM header below
        // becomes 0x92.
        payload[OFFSET_CONTROL_HEADER] = (byte) (SUB_PACKET_SIZED | SUB_PACKET_AUDIO_CONTROL);
        payload[OFFSET_CONTROL_LENGTH] = CONTROL_PAYLOAD_LENGTH;
        payload[OFFSET_CONTROL_MASK] = CONTROL_MASK_MIC_OFF;
        System.arraycopy(
                CONTROL_UNKNOWN,
                0,
                payload,
                OFFSET_CONTROL_UNKNOWN,
                CONTROL_UNKNOWN.length);
        payload[OFFSET_AUDIO_COUNTER] = (byte) audioCounter;
        payload[OFFSET_PCM_HEADER] = (byte) (SUB_PACKET_HAPTIC_PCM | SUB_PACKET_SIZED);
        payload[OFFSET_PCM_LENGTH] = PCM_BYTES;
    }

    private static void sign(byte[] payload) {
        CRC32 crc = new CRC32();
        // CRC32.update(int) uses only the low byte, so the prefix and the report ID each add
        // exactly one byte ahead of the 137 body bytes.
        crc.update(HIDP_OUTPUT_PREFIX);
        crc.update(REPORT_ID);
        crc.update(payload, 0, OFFSET_CRC);
        long value = crc.getValue();
        // The CRC is stored little-endian; any write to the body after this makes it stale.
        payload[OFFSET_CRC] = (byte) (value & 0xFF);
        payload[OFFSET_CRC + 1] = (byte) ((value >> 8) & 0xFF);
        payload[OFFSET_CRC + 2] = (byte) ((value >> 16) & 0xFF);
        payload[OFFSET_CRC + 3] = (byte) ((value >> 24) & 0xFF);
    }
}
