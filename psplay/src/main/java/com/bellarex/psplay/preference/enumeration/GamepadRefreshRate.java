package com.bellarex.psplay.preference.enumeration;

/**
 * How often the virtual controller state is sent to the host.
 *
 * Higher values give lower input latency but use more CPU/bandwidth.
 */
public enum GamepadRefreshRate {
    /**
     * Ordered from lowest to highest send rate, so ordinals rise with rate.
     */
    LOW,
    STANDARD,
    HIGH,
    ULTRA
}
