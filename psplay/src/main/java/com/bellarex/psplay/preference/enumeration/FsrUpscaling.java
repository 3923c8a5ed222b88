package com.bellarex.psplay.preference.enumeration;

/**
 * Upscaling selection driving the FSR pass in the renderer.
 */
public enum FsrUpscaling {
    /** No upscaling pass. */
    OFF,
    /** Enable upscaling with the default operating point. */
    ENABLED,
    /**
     * Upscaling on with the advanced operating point, not the default one.
     */
    ENABLED_ADVANCED
}
