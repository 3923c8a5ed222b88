package com.bellarex.streamutils.steam;

/** The library images of a shortcut, each with the suffix of its file name in the grid folder. */
public enum SteamArtworkSlot {
    CAPSULE(".png"),
    /**
     * No underscore here: 123p.png sits beside 123.png for CAPSULE.
     */
    CAPSULE_PORTRAIT("p.png"),
    HERO("_hero.png"),
    LOGO("_logo.png"),
    ICON("_icon.png");

    private final String fileSuffix;

    SteamArtworkSlot(String fileSuffix) {
        this.fileSuffix = fileSuffix;
    }

    /** Appended to the app id to form the file name. */
    String fileSuffix() {
        return fileSuffix;
    }
}
