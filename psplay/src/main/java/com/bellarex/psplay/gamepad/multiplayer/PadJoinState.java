package com.bellarex.psplay.gamepad.multiplayer;

/**
 * Where one pad stands on its way into the user session.
 */
public enum PadJoinState {
    /** No seat claimed. */
    EMPTY,
    /** A join has been started and is awaiting an answer. */
    PENDING_JOIN,
    /** Waiting for the user to choose an account. */
    CHOOSING_ACCOUNT,
    /** The chosen account was sent; waiting for the host's verdict. */
    JOIN_REQUESTED,
    /** Waiting for the user to enter the passcode for this pad. */
    ENTERING_PASSCODE,
    /** Signed in. */
    JOINED
}
