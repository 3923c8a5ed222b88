// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.connection;

/**
 * Kind of a session failure; the name is shown in dialogs.
 */
public enum ErrorType {
    HOLE_PUNCH_NOT_SUCCESSFUL,
    PLAYSTATION_4_NOT_REGISTERED_LOCALLY,
    STILL_CONNECTED_EXCEPTION,
    CONNECTION_FAILED
}
