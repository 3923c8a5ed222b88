package com.bellarex.psplay.video.desktop.renderer.d3d12;

import com.bellarex.psplay.Launcher;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.streamutils.d3d12.D3D12Renderer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.tinylog.Logger;

/**
 * Sets up the file the D3D12 renderer writes its native-side log to. File name: {@code
 * psplay_d3d12_renderer_log.txt}.
 */
final class D3D12NativeLog {
    static final String FILE_NAME = "psplay_d3d12_renderer_log.txt";
    static final String OLD_FILE_NAME = "psplay_d3d12_renderer_log.old.txt";
    /**
     * Ten MiB; a log at exactly this size is kept, only a larger one is moved aside.
     */
    static final long MAX_BYTES = 10 * 1024 * 1024;

    private static final DateTimeFormatter START_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss.SSS");

    private D3D12NativeLog() {
    }

    /**
     * Adds the start line and hands the path to the renderer. Failures are logged but are not
     * fatal.
     */
    static void start() {
        // Locale.ROOT keeps the pid and the digits unaffected by the user's locale.
        String startLine = String.format(Locale.ROOT, "%s [%d] PXPlay %s started",
                LocalDateTime.now().format(START_TIME), ProcessHandle.current().pid(),
                PreferenceManager.getAppVersion());
        try {
            // Any failure here, including an unset logging path, stops the renderer being given a
            // log file at all.
            Path file = prepare(Paths.get(Launcher.getPSPlayLoggingPath()), startLine);
            D3D12Renderer.setDebugLogFile(file.toString());
        } catch (IOException | RuntimeException e) {
            Logger.warn(e, "[D3D12NativeLog]: the D3D12 renderer's native log is not written");
        }
    }

    /**
     * Creates the directory, moves a log larger than {@link #MAX_BYTES} over to the old file,
     * appends the start line, and returns the file path.
     */
    static Path prepare(Path directory, String startLine) throws IOException {
        Files.createDirectories(directory);
        Path file = directory.resolve(FILE_NAME);
        // Only a regular file is sized and moved; a directory under this name is left for the
        // append below to fail on.
        if (Files.isRegularFile(file) && Files.size(file) > MAX_BYTES) {
            // Only one old generation is kept: a previous old file is overwritten.
            Files.move(file, directory.resolve(OLD_FILE_NAME), StandardCopyOption.REPLACE_EXISTING);
        }
        // CREATE with APPEND starts a fresh file after a move and keeps earlier runs otherwise.
        Files.writeString(file, startLine + System.lineSeparator(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return file;
    }
}
