package com.bellarex.psplay.preference.enumeration;

/**
 * Rendering presets for the Vulkan renderer.
 */
public enum VulkanRenderingPreset {

    /**
     * Fastest decode and lowest latency.
     */
    FAST,

    /**
     * The balanced default.
     */
    DEFAULT,

    /**
     * Best image quality.
     */
    HIGH_QUALITY
}
