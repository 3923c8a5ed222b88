package com.bellarex.streamutils.steam;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Tells whether a Steam client is running, by looking at the operating
 * system's process list for the client executable.
 */
public final class SteamRunningDetector {

    private static final Set<String> PROCESS_NAMES =
            Set.of("steam.exe", "steam", "steam_osx");

    private SteamRunningDetector() {}

    /**
     * {@code true} while the Steam client is running. A failure to enumerate
     * processes answers {@code false}.
     */
    public static boolean isSteamRunning() {
        try {
            // Any runtime error while listing processes answers false, so a failed probe reads as
            // "not running".
            return ProcessHandle.allProcesses().anyMatch(SteamRunningDetector::isSteam);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static boolean isSteam(ProcessHandle process) {
        // Processes whose command the OS does not reveal are treated as not Steam.
        Optional<String> command = process.info().command();
        if (command.isEmpty()) {
            return false;
        }
        String name;
        try {
            // Only the file name is compared, lowercased with Locale.ROOT, so "Steam.exe" matches
            // on any default locale.
            name = Path.of(command.get()).getFileName().toString().toLowerCase(Locale.ROOT);
        } catch (InvalidPathException e) {
            return false;
        }
        return PROCESS_NAMES.contains(name);
    }
}
