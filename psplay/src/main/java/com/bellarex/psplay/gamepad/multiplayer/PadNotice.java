package com.bellarex.psplay.gamepad.multiplayer;

/** One-shot notices for the overlay's transient message area. */
public enum PadNotice {
    /** A join attempt failed. */
    JOIN_FAILED,
    /** The chosen account is no longer available. */
    ACCOUNT_UNAVAILABLE,
    /** A signed-in pad lost its controller mid-session. */
    PAD_DROPPED,
    /** The session has no free seat. */
    SESSION_FULL,
    /** The console was busy; the user decides whether to retry. */
    JOIN_BUSY
}
