// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.data;

/**
 * Volume of the console's sound played by the library.
 */
public enum AudioVolume {
    MUTED, LOW, MEDIUM, HIGH, MAXIMUM
}
