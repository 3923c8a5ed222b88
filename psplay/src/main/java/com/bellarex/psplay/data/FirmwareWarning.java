/*
 * Pairs each console-family warning with the label text returned by getMessage; NONE's label is
 * empty.
 */
package com.bellarex.psplay.data;

public enum FirmwareWarning {

    PS5("PS5"),

    PS4("PS4"),

    PS5_PS4("PS5/ PS4"),

    NONE("");

    private final String message;

    FirmwareWarning(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

}
