package com.bellarex.psplay.launch;

/**
 * The exit codes PS Remote Play hands back to the launcher application that started it, so the
 * launcher can tell which of the things it asked for did not happen.
 */
public enum LauncherExitCode {

    /**
     * Everything ended the way it was supposed to end.
     */
    SUCCESS(0),

    /**
     * The native libraries could not be initialized.
     */
    NATIVE_INITIALIZATION_FAILED(1),

    /**
     * The command line could not be parsed.
     */
    INVALID_LAUNCH_ARGUMENTS(10),

    /**
     * No license is available for what the request asked for.
     */
    LICENSE_UNAVAILABLE(11),

    /**
     * No console with the requested console id is registered.
     */
    CONSOLE_NOT_FOUND(12),

    /**
     * The registration is not usable to reach the console, e.g. a missing registration key.
     */
    CONSOLE_CONFIGURATION_INVALID(13),

    /**
     * The console could not be found or reached at the requested address.
     */
    CONNECTION_FAILED(14),

    /**
     * A remote connection to the console is not available.
     */
    REMOTE_CONNECTION_UNAVAILABLE(15),

    /**
     * The stream window could not be created.
     */
    STREAM_START_FAILED(16),

    /**
     * The stream was established but broke down with an error during the session.
     */
    STREAM_DISCONNECTED_WITH_ERROR(17),

    /**
     * The game could not be started on the console.
     */
    TITLE_LAUNCH_UNAVAILABLE(18),

    /**
     * Anything unexpected happened while the request was carried out.
     */
    INTERNAL_LAUNCHER_ERROR(19),

    /**
     * The license is already activated, so anything a request handed over about that has no effect.
     */
    LICENSE_ALREADY_ACTIVE(20),

    /**
     * No e-mail address was handed over for the activation.
     */
    LICENSE_EMAIL_MISSING(21),

    /**
     * The license key is not a valid license key.
     */
    LICENSE_KEY_INVALID(22),

    /**
     * The activation was refused.
     */
    LICENSE_ACTIVATION_REFUSED(23),

    /**
     * The activation did not conclude in time or could not be carried out.
     */
    LICENSE_ACTIVATION_UNAVAILABLE(24),

    /**
     * The stream was started and handed off.
     */
    STREAM_HANDED_OFF(30);

    /**
     * The numbers are what the launcher sees as the process exit status. They must not change once
     * launchers depend on them. Codes 10 to 19 concern the request and the stream, 20 to 24 the
     * license.
     */
    private final int code;

    LauncherExitCode(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
