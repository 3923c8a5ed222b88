package com.bellarex.psplay.ui.view.remote;

import com.bellarex.psplay.localization.LocalizationManager;

/**
 * One latched status line in the join picker header. Rank decides which line wins: a
 * line takes the header from any line of lower rank, and from a different line of the
 * same rank. The urgency rides in {@link #rank}.
 */
enum JoinMessage {
    /**
     * Rank 0 holds no text, so any other line takes the header from it.
     */
    NONE(0, ""),
    PRESS_OPTIONS(1, "multiplayerJoinHint"),
    FAILED(2, "multiplayerJoinFailed"),
    ACCOUNT_UNAVAILABLE(2, "multiplayerAccountUnavailable"),
    PAD_DROPPED(2, "multiplayerPadDropped", true),
    SESSION_FULL(2, "multiplayerSessionFull"),
    JOIN_BUSY(2, "multiplayerJoinBusy"),
    PASSCODE_REFUSED(2, "multiplayerPasscodeRefused");

    private final int rank;
    // Kept raw and resolved per call, so a language change shows up on the next read.
    private final String stringKey;
    /**
     * When set, the sentence is a format string that takes the controller name.
     */
    private final boolean namesAController;

    JoinMessage(final int rank, final String stringKey) {
        this(rank, stringKey, false);
    }

    JoinMessage(final int rank, final String stringKey, final boolean namesAController) {
        this.rank = rank;
        this.stringKey = stringKey;
        this.namesAController = namesAController;
    }

    /** The finished sentence, looked up now in the current language. */
    String sentence(String controllerName) {
        if (this == NONE) return "";
        String sentence = LocalizationManager.getString(stringKey);
        if (!namesAController) return sentence;
        // The controller name is inserted as is; only the surrounding sentence is localized.
        String name = (controllerName != null && !controllerName.isBlank())
                ? controllerName
                : LocalizationManager.getString("multiplayerUnknownGamepad");
        // The key's text must hold exactly one format slot for the name; only PAD_DROPPED reaches
        // this.
        return String.format(sentence, name);
    }

    /** May this line take the header from a line already latched there? */
    boolean replaces(JoinMessage showing) {
        // Equal ranks let a different line take over but never the same one again, so repeating a
        // message does not count as a change.
        return rank != showing.rank ? rank > showing.rank : this != showing;
    }
}
