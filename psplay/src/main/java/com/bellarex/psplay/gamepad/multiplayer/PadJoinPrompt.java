package com.bellarex.psplay.gamepad.multiplayer;

import java.util.List;

/**
 * Surfaces the session's prompts to the user: which profile a pad should join as, and
 * the per-pad passcode answer.
 *
 * <p>Both prompts can be withdrawn once they are no longer answerable.
 */
public interface PadJoinPrompt {
    /** Ask the user which profile controller {@code padIndex} joins as. */
    void onChoiceNeeded(int padIndex, List<Long> candidateAccountIds);

    /** The pending choice prompt is no longer answerable; close it if it is open. */
    void onChoiceWithdrawn(int padIndex);

    /** Ask the user for the passcode for controller {@code padIndex}. */
    void onPasscodeNeeded(int padIndex, boolean wasRetry);

    /** The pending passcode prompt is no longer answerable; close it if it is open. */
    void onPasscodeWithdrawn(int padIndex);
}
