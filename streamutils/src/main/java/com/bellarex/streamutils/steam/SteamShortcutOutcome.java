package com.bellarex.streamutils.steam;

/** What a write did to the shortcuts file. */
public enum SteamShortcutOutcome {

    /** A new entry was added. */
    CREATED,

    /** An existing entry was changed. */
    UPDATED,

    /** An existing entry already carried these attributes. */
    ALREADY_UP_TO_DATE
}
