package com.bellarex.psplay.preference.enumeration;

/**
 * Buffer size steps in ascending order.
 */
public enum AudioBufferSize {
    SMALL,
    LARGE,
    VERY_LARGE,
    MAXIMUM
}
