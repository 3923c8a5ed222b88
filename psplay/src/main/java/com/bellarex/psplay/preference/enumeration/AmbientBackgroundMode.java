/*
 * Modes for the background around the video, each with a fixed numeric id.
 */
package com.bellarex.psplay.preference.enumeration;

public enum AmbientBackgroundMode {
    /**
     * Ids 1 to 3 are taken; 0, which no constant uses, is published as NATIVE_ID_DISABLED.
     */
    AMBIENT_COLORS(1),
    BLURRED_VIDEO(2),
    EDGE_EXTEND(3);

    public static final int NATIVE_ID_DISABLED = 0;

    private final int nativeId;

    AmbientBackgroundMode(final int nativeId) {
        this.nativeId = nativeId;
    }

    public int getNativeId() {
        return nativeId;
    }
}
