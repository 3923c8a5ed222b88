package com.bellarex.psplay.preference.enumeration;

/**
 * How the stream bitrate is chosen.
 */
public enum Bitrate {
    AUTO,
    START_BITRATE,
    MANUAL
}
