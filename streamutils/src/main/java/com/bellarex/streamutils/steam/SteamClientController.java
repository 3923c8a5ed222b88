package com.bellarex.streamutils.steam;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Quits and starts the client through its own program and waits until {@link
 * SteamRunningDetector} sees the process list change. Both calls block.
 */
final class SteamClientController {

    private static final Duration CLOSE_TIMEOUT = Duration.ofSeconds(30);
    private static final Duration START_TIMEOUT = Duration.ofSeconds(60);
    /**
     * Polls twice a second: at most 60 checks for a close and 120 for a start.
     */
    private static final long POLL_MILLIS = 500;

    private SteamClientController() {}

    /** Asks a running client to quit; true once it is no longer running. */
    static boolean closeAndWait(SteamInstallation installation) {
        if (!SteamRunningDetector.isSteamRunning()) {
            return true;
        }
        // A true launch only means the process started; success is decided by the wait for the
        // client to be gone.
        return launch(installation, "-shutdown") && waitUntilRunning(false, CLOSE_TIMEOUT);
    }

    /** Starts the client; true once it is running. */
    static boolean startAndWait(SteamInstallation installation) {
        if (SteamRunningDetector.isSteamRunning()) {
            return true;
        }
        return launch(installation) && waitUntilRunning(true, START_TIMEOUT);
    }

    private static boolean launch(SteamInstallation installation, String... arguments) {
        List<String> command = new ArrayList<>();
        // The executable path is passed as given, and the working directory is the install root.
        command.add(installation.executable().toString());
        command.addAll(List.of(arguments));
        try {
            // Output is discarded so the child never blocks on a full pipe. The process is not
            // waited on.
            new ProcessBuilder(command)
                    .directory(installation.root().toFile())
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean waitUntilRunning(boolean running, Duration timeout) {
        long deadline = System.nanoTime() + timeout.toNanos();
        while (SteamRunningDetector.isSteamRunning() != running) {
            // Comparing the difference with zero stays correct if nanoTime wraps around.
            if (System.nanoTime() - deadline >= 0) {
                return false;
            }
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller. An interrupt counts as not reaching
                // the state.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
