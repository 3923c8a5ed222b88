package com.bellarex.psplay.preference.enumeration;

/**
 * The performance tier that gates the advanced rendering settings.
 * {@link #TURBO} exposes them for direct control.
 */
public enum OperatingMode {
    /**
     * Only TURBO exposes the advanced rendering settings for direct control.
     */
    PERFORMANCE,
    TURBO
}
