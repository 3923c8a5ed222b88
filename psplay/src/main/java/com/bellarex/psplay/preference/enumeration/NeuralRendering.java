package com.bellarex.psplay.preference.enumeration;

/** DLSS and NVIDIA video-enhancement selection. */
public enum NeuralRendering {
    /**
     * OFF means no DLSS or NVIDIA post-processing is applied.
     */
    OFF,         // No DLSS/NVIDIA post-processing
    DLSS5_EXPERIMENTAL, // Experimental DLSS 5
    DLSS4_5,     // DLSS 4.5
    RTX_VIDEO    // RTX Video enhancement
}
