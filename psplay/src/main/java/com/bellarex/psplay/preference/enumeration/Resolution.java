package com.bellarex.psplay.preference.enumeration;

/**
 * This preference represents the possible resolutions the psplay client can request to the server.
 * The server may ignore the requested setting and a maximum resolution can be set per server in "Advanced Settings".
 */
public enum Resolution {
    /**
     * Choosing the best resolution will default to the resolution of the client.
     */
    BEST,

    /**
     * The High resolution setting will only reduce the resolution in complex games.
     */
    HIGH,

    /**
     * The Standard resolution setting reduces the resolution a bit more than the high setting and is generally a good compromise to have a smooth experience in most games
     */
    STANDARD,

    /**
     * The low resolution will generally guarantee the best experience but it'll often be blurry or pixelated.
     */
    LOW
}
