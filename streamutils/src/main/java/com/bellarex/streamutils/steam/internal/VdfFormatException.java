package com.bellarex.streamutils.steam.internal;

/** The bytes are not a binary key/value document this codec can read and write back unchanged. */
public class VdfFormatException extends Exception {

    /**
     * Checked, so every caller of read has to handle bytes it cannot read back unchanged.
     */
    public VdfFormatException(String message) {
        super(message);
    }
}
