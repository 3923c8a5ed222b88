package com.bellarex.psplay.gamepad.multiplayer;

/**
 * The narrow outgoing surface the manager needs to drive pad joins on the session.
 */
public interface PadJoinTransport {
    /** Binds the controller to {@code padIndex}. */
    void sendControllerJoin(int padIndex);

    /** Releases the controller at {@code padIndex}. */
    void sendControllerLeave(int padIndex);

    /** Requests that {@code accountId} join on {@code padIndex}. */
    void joinUser(long accountId, int padIndex);

    /** Answers the passcode prompt for {@code padIndex}. */
    void answerUserPasscode(int padIndex, String passcode);
}
