package com.bellarex.streamutils.steam;

/**
 * A typed, library-level failure. The service converts these into a
 * {@link SteamResult}.
 */
public class SteamOperationException extends Exception {

    private final SteamFailure failure;

    /**
     * The failure type is kept so the service can turn the exception into a SteamResult with the
     * same failure.
     */
    public SteamOperationException(SteamFailure failure, String message) {
        super(message);
        this.failure = failure;
    }

    public SteamOperationException(SteamFailure failure, String message, Throwable cause) {
        super(message, cause);
        this.failure = failure;
    }

    public SteamFailure getFailure() {
        return failure;
    }
}
