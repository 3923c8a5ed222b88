/*
 * Frame-rate levels.
 */
package com.bellarex.psplay.preference.enumeration;

public enum Fps {
    STANDARD,
    HIGH
}
