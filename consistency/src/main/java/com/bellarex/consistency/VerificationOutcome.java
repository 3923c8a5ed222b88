/*
 * Maps the integer codes returned by the native detailed verification to named outcomes, with
 * UNAVAILABLE covering any code not listed.
 */
package com.bellarex.consistency;

public enum VerificationOutcome {
    VERIFIED(0),
    REJECTED(1),
    UNAVAILABLE(2),
    LOCAL_DATA_INVALID(3);

    private final int nativeValue;

    VerificationOutcome(final int nativeValue) {
        this.nativeValue = nativeValue;
    }

    public int getNativeValue() {
        return nativeValue;
    }

    /**
     * Linear scan over the four constants, so 3 gives LOCAL_DATA_INVALID.
     */
    static VerificationOutcome fromNativeValue(final int nativeValue) {
        for (final VerificationOutcome value : VerificationOutcome.values()) {
            if (value.nativeValue == nativeValue) {
                return value;
            }
        }
        return UNAVAILABLE;
    }
}
