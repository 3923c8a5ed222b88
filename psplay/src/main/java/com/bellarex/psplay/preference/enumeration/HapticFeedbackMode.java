package com.bellarex.psplay.preference.enumeration;

/**
 * Controls how the controller's adaptive triggers and haptics behave while streaming.
 *
 * <ul>
 *   <li>{@link #DISABLED}: No adaptive trigger effects and no rumble.</li>
 *   <li>{@link #RUMBLE}: Legacy rumble only. No adaptive trigger support.</li>
 *   <li>{@link #ENABLED}: The full DualSense experience — adaptive triggers and haptic rumble.</li>
 * </ul>
 */
public enum HapticFeedbackMode {
    /**
     * Ordered from no feedback to full feedback.
     */
    DISABLED,
    RUMBLE,
    ENABLED
}
