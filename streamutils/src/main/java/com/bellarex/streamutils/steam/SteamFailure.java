package com.bellarex.streamutils.steam;

/** Why adding or updating a shortcut did not fully succeed. */
public enum SteamFailure {
    STEAM_NOT_FOUND,
    STEAM_USER_NOT_FOUND,
    MULTIPLE_USERS_UNRESOLVED,
    STEAM_RUNNING,
    STEAM_SHUTDOWN_FAILED,
    SHORTCUT_FILE_INVALID,
    PERMISSION_DENIED,
    BACKUP_FAILED,
    WRITE_FAILED,
    VERIFY_FAILED,
    CONFIG_CHANGED_DURING_UPDATE,
    ARTWORK_FAILED,
    /**
     * For failures none of the other values describe.
     */
    UNKNOWN_ERROR
}
