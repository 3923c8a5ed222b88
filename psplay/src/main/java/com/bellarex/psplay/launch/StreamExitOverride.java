package com.bellarex.psplay.launch;

import com.bellarex.psplay.preference.enumeration.ActionOnStreamTermination;

import org.tinylog.Logger;

/**
 * Holds the action a launcher asked for on the session it started, which wins over the action
 * configured in the settings.
 */
public final class StreamExitOverride {

    /**
     * volatile, because this is set when the stream starts and read on whatever thread ends the
     * stream.
     */
    private static volatile ActionOnStreamTermination override = null;

    private StreamExitOverride() {

    }

    /**
     * Setting null removes the override, just like clear(), so a request without an exit action
     * uses the settings.
     */
    public static void set(StreamExitAction action) {
        if (action == null) {
            override = null;
            return;
        }

        override = action.getAction();
        Logger.info("[LAUNCHER]: This session ends with {}, as the launcher asked", action.getAction());
    }

    public static void clear() {
        override = null;
    }

    /**
     * The action that is used when the stream ends, the override as soon as there is one.
     *
     * @param configured the action configured in the settings.
     * @return the action the console ends with.
     */
    public static ActionOnStreamTermination resolve(ActionOnStreamTermination configured) {
        // The field is read once, so a clear() running at the same time cannot make this method
        // return null.
        ActionOnStreamTermination asked = override;
        return asked == null ? configured : asked;
    }

}
