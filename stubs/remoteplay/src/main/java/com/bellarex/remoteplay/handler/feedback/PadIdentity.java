// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.handler.feedback;

/**
 * Marks which pad an input event belongs to. The first byte of every event (0x80 for buttons, 0xC0/0xD0
 * for touch) leaves its two low bits clear; they carry the pad index 0..3.
 */
public final class PadIdentity {
    private PadIdentity() {
    }

    public static byte stamp(byte firstEventByte, int padIndex) {
        return (byte) ((firstEventByte & 0xFC) | (padIndex & 0x03));
    }
}
