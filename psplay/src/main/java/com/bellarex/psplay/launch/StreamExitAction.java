package com.bellarex.psplay.launch;

import com.bellarex.psplay.preference.enumeration.ActionOnStreamTermination;

import java.util.Locale;

/**
 * What the console does when a stream started from the outside ends, as the launcher asks for it.
 */
public enum StreamExitAction {

    /**
     * Switches the console to standby when the stream ends.
     */
    STANDBY("standby", ActionOnStreamTermination.GO_TO_SLEEP),

    /**
     * Leaves the console running when the stream ends.
     */
    NOTHING("nothing", ActionOnStreamTermination.DO_NOTHING);

    private final String token;
    private final ActionOnStreamTermination action;

    StreamExitAction(final String token, final ActionOnStreamTermination action) {
        this.token = token;
        this.action = action;
    }

    public String getToken() {
        return token;
    }

    public ActionOnStreamTermination getAction() {
        return action;
    }

    /**
     * Reads a token off the command line and returns the action it's assigned to.
     *
     * @param value the token, it may be {@code null}.
     * @return the action, or {@code null} for a token this version doesn't know.
     */
    public static StreamExitAction fromToken(String value) {
        // Returns null for null input or an unknown token, so StreamExitOverride.set then falls
        // back to the configured action.
        if (value == null) {
            return null;
        }

        String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (StreamExitAction exitAction : values()) {
            if (exitAction.token.equals(normalized)) {
                return exitAction;
            }
        }

        return null;
    }

}
