package com.bellarex.psplay.preference.enumeration;

/**
 * Vibration strength levels for haptic feedback.
 */
public enum HapticFeedbackVibrationIntensity {
    /** Noticeably weaker than the game's requested strength. */
    WEAK,

    /** The game's requested strength, unaltered. */
    NORMAL,

    /** Stronger than the game's requested strength. */
    STRONG,

    /** Much stronger than the game's requested strength. */
    VERY_STRONG
}
