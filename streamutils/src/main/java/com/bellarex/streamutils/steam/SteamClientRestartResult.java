package com.bellarex.streamutils.steam;

/**
 * The outcome of {@link SteamIntegrationService#addOrUpdateShortcutClosingClient}.
 *
 * @param result        what the write did
 * @param clientClosed  whether this call closed a running client
 * @param clientStarted whether the closed client was started again
 */
public record SteamClientRestartResult(SteamResult result, boolean clientClosed, boolean clientStarted) {

    /** The client was closed for the write and has to be started again by the user. */
    public boolean needsManualClientStart() {
        // False when the client was not running beforehand, since nothing was closed.
        return clientClosed && !clientStarted;
    }
}
