/*
 * Frame generation on or off.
 */
package com.bellarex.psplay.preference.enumeration;

public enum FrameGeneration {
    OFF,
    ENABLED
}
