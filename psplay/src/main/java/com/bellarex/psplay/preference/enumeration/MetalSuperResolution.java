package com.bellarex.psplay.preference.enumeration;

/**
 * MetalFX super-resolution selection.
 */
public enum MetalSuperResolution {
    /** Native resolution. No super-resolution upscaling. */
    DISABLED,
    /** MetalFX upscaling to approximately 2K. */
    UPSCALING_2K,
    /** MetalFX upscaling to approximately 4K. */
    UPSCALING_4K
}
