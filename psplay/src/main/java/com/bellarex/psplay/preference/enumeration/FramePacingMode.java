/*
 * Frame-pacing modes.
 */
package com.bellarex.psplay.preference.enumeration;

public enum FramePacingMode {
    OFF,
    MIN_LATENCY,
    BALANCED
}
