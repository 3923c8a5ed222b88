// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.setting;

/**
 * How the stream bitrate is chosen.
 */
public enum BitrateMode {
    AUTO, START, MANUAL
}
