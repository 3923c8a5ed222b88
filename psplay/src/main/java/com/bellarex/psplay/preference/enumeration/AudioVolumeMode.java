package com.bellarex.psplay.preference.enumeration;

/**
 * Volume levels from muted to maximum.
 */
public enum AudioVolumeMode {
    MUTED,
    LOW,
    MEDIUM,
    HIGH,
    MAXIMUM
}
