/*
 * Maps each side to the byte written into haptic reports; BOTH is LEFT | RIGHT (0x01 | 0x02).
 */
package com.bellarex.streamutils.hid.haptic;

public enum HapticSide {
    LEFT(0x01),
    RIGHT(0x02),
    BOTH(0x03);

    private final int wireValue;

    HapticSide(final int wireValue) {
        this.wireValue = wireValue;
    }

    public int getWireValue() {
        return wireValue;
    }
}
