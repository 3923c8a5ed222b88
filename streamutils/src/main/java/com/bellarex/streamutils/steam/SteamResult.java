package com.bellarex.streamutils.steam;

/**
 * The outcome of {@link SteamIntegrationService#addOrUpdateShortcut}.
 *
 * <p>A shortcut can be written successfully while artwork failed to install;
 * then both {@code outcome} and {@code failure} are set.
 */
public record SteamResult(
        SteamShortcutOutcome outcome,
        SteamFailure failure,
        SteamShortcutIdentity identity,
        SteamArtworkManager.Result artwork,
        String detail) {

    /** A failure where no shortcut was written at all. */
    public static SteamResult failed(SteamFailure failure, String detail) {
        // With no outcome, isSuccess answers false for every result built here.
        return new SteamResult(null, failure, null, null, detail);
    }

    static SteamResult of(SteamShortcutOutcome outcome, SteamShortcutIdentity identity,
            SteamArtworkManager.Result artwork, SteamFailure artworkFailure, String detail) {
        // The artwork failure fills the failure field, so a result can succeed and still have
        // hasFailure true.
        return new SteamResult(outcome, artworkFailure, identity, artwork, detail);
    }

    /**
     * Success depends only on a shortcut outcome, not on whether artwork installed.
     */
    public boolean isSuccess() {
        return outcome != null;
    }

    public boolean hasFailure() {
        return failure != null;
    }
}
