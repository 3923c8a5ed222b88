package com.bellarex.psplay.ui.view.remote;

/** The digits typed so far on the passcode pad. */
record PasscodeEntry(String digits) {

    static final int LENGTH = 4;

    static final PasscodeEntry EMPTY = new PasscodeEntry("");

    static final int NO_DIGIT = -1;

    /** Pairs of button mask and the digit that button types, checked in order. */
    private static final long[] DIGIT_BY_BUTTON = {
            16L, 1L, 64L, 2L,
            32L, 3L, 128L, 4L,
            512L, 5L, 131072L, 6L,
            256L, 7L, 65536L, 8L,
            8L, 9L, 4L, 0L
    };

    /** The digit of the first mapped button in {@code pressed}, or {@link #NO_DIGIT}. */
    static int digitPressed(final long pressed) {
        for (int at = 0; at < DIGIT_BY_BUTTON.length; at += 2) {
            if ((pressed & DIGIT_BY_BUTTON[at]) != 0) return (int) DIGIT_BY_BUTTON[at + 1];
        }
        return NO_DIGIT;
    }

    /** Index of the next slot to fill. */
    int slot() {
        return digits.length();
    }

    boolean isComplete() {
        return digits.length() >= LENGTH;
    }

    boolean isEmpty() {
        return digits.isEmpty();
    }

    /** Digits past the full length or outside 0–9 are ignored. */
    PasscodeEntry with(final int digit) {
        // Anything past LENGTH digits is ignored, so a fifth press on "1234" leaves it as it is.
        if (isComplete() || digit < 0 || digit > 9) return this;
        // Adds the digit as its ASCII character, so 7 appends '7'.
        return new PasscodeEntry(digits + (char) ('0' + digit));
    }

    PasscodeEntry withoutLastDigit() {
        // Removing from an empty entry gives the same empty value back.
        if (isEmpty()) return this;
        return new PasscodeEntry(digits.substring(0, digits.length() - 1));
    }
}
