// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.discovery;

/**
 * Kind of a discovery or wake-up failure; callers only show its name.
 */
public enum DiscoveryErrorType {
    SOCKET_ERROR,
    UNKNOWN_HOST,
    WAKEUP_FAILED,
    NOT_SUPPORTED
}
