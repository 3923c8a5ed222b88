package com.bellarex.streamutils.steam;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Finds the client's install folder in the usual places of each system: on Windows the folder
 * the registry names and the program-files folders, on macOS the application-support folder,
 * elsewhere {@code ~/.steam/steam}, {@code ~/.local/share/Steam} and the Flatpak data folder.
 * The home folder comes from {@code HOME} where set, so a run can point it at a folder of its own.
 *
 * <p>Never throws; answers empty when nothing is found.
 */
final class SteamInstallationLocator {

    private static final String FOLDER_NAME = "Steam";

    private SteamInstallationLocator() {}

    static Optional<SteamInstallation> locate() {
        try {
            // Candidate order is priority: the first folder that qualifies wins. On Windows the
            // registry path comes before the program-files folders.
            for (SteamInstallation candidate : candidates()) {
                // A folder counts once the client has set up profiles in it or its program is there.
                if (Files.isDirectory(candidate.root().resolve("userdata"))
                        || Files.isRegularFile(candidate.executable())) {
                    // The root may lack userdata when only the program was found.
                    return Optional.of(candidate);
                }
            }
        } catch (RuntimeException e) {
            // A broken path or environment value means "not found".
        }
        return Optional.empty();
    }

    private static List<SteamInstallation> candidates() {
        // An unset os.name gives "", which falls to the last branch.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        List<SteamInstallation> candidates = new ArrayList<>();
        if (os.contains("win")) {
            List<Path> roots = new ArrayList<>();
            registryInstallPath().ifPresent(roots::add);
            // ProgramFiles(x86) is tried before ProgramFiles. Unset or blank variables are
            // skipped.
            for (String variable : List.of("ProgramFiles(x86)", "ProgramFiles")) {
                String programFiles = System.getenv(variable);
                if (programFiles != null && !programFiles.isBlank()) {
                    roots.add(Path.of(programFiles, FOLDER_NAME));
                }
            }
            roots.forEach(root -> candidates.add(new SteamInstallation(root, root.resolve("steam.exe"))));
        } else if (os.contains("mac")) {
            // On macOS the data folder and the program are in unrelated places: the home folder
            // and /Applications.
            candidates.add(new SteamInstallation(home().resolve("Library/Application Support/" + FOLDER_NAME),
                    Path.of("/Applications/Steam.app/Contents/MacOS/steam_osx")));
        } else {
            // Tried in this order: .steam/steam first, the Flatpak folder last.
            for (String relative : List.of(".steam/steam", ".local/share/" + FOLDER_NAME,
                    ".var/app/com.valve.Steam/.local/share/" + FOLDER_NAME)) {
                Path root = home().resolve(relative);
                candidates.add(new SteamInstallation(root, root.resolve("steam.sh")));
            }
        }
        return candidates;
    }

    private static Path home() {
        String home = System.getenv("HOME");
        // A blank HOME is treated like an unset one and falls back to user.home.
        return Path.of(home != null && !home.isBlank() ? home : System.getProperty("user.home"));
    }

    /** The {@code SteamPath} value of the current user's registry key, read through {@code reg}. */
    private static Optional<Path> registryInstallPath() {
        try {
            Process process = new ProcessBuilder("reg", "query", "HKCU\\Software\\Valve\\Steam", "/v", "SteamPath")
                    .redirectErrorStream(true).start();
            String output;
            try (InputStream stream = process.getInputStream()) {
                // The output is read to its end before waiting, so the child cannot stall on a
                // full pipe. Error output is merged in and drained too.
                output = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            }
            // A process that has not exited within 5 s is stopped and counts as no answer.
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroy();
                return Optional.empty();
            }
            for (String line : output.split("\\R")) {
                int type = line.indexOf("REG_SZ");
                // Example line: "SteamPath    REG_SZ    c:/x y/steam". Only the ends of the text
                // after REG_SZ are trimmed, so inner spaces stay.
                if (line.contains("SteamPath") && type >= 0) {
                    return Optional.of(Path.of(line.substring(type + "REG_SZ".length()).trim()));
                }
            }
        } catch (IOException e) {
            // No registry tool: fall back to the fixed folders.
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The caller then falls back to the fixed folders.
            Thread.currentThread().interrupt();
        }
        return Optional.empty();
    }
}
