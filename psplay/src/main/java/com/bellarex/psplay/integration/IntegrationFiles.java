/*
 * Holds the storage steps every integration export shares: resolving and creating the integration
 * directory, building the document header, writing a document as JSON to a temporary file that is
 * then moved over the target, and deleting a file. Failures are logged and reported as null or
 * false rather than thrown, so exporters can carry on.
 */
package com.bellarex.psplay.integration;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.bellarex.psplay.Launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicLong;

import org.tinylog.Logger;

/**
 * Shared storage mechanics for the integration files.
 *
 * The files are written into an {@code integration} directory under PSPlay's base path.
 */
public final class IntegrationFiles {
    public static final int PROTOCOL = 1;

    private static final String DIRECTORY_NAME = "integration";
    /**
     * The counter is combined with the process id in temporary file names, so each write in this
     * process gets its own temporary file, and processes with different pids do not share one.
     */
    private static final AtomicLong WRITE_COUNTER = new AtomicLong();
    private static final Gson GSON = new Gson();

    private IntegrationFiles() {
    }

    /**
     * Returns null for a null or empty base path, or when creating the directory fails.
     * createDirectories also succeeds when the directory already exists, so this is called before
     * every write.
     */
    public static Path directory(String basePath) {
        if (basePath == null || basePath.isEmpty()) {
            return null;
        }
        try {
            return Files.createDirectories(Paths.get(basePath, DIRECTORY_NAME));
        } catch (Exception e) {
            Logger.warn(e, "[INTEGRATION]: The integration directory could not be created");
            return null;
        }
    }

    static String basePath() {
        return Launcher.getPSPlayBasePath();
    }

    /**
     * Returns false when no directory is available, or when writing or moving fails. For example,
     * the third write from pid 1234 to consoles.json first goes to consoles.json.1234-3.tmp.
     */
    static boolean write(String basePath, String fileName, JsonObject document) {
        Path directory = directory(basePath);
        if (directory == null) {
            return false;
        }
        try {
            // Write to a unique temporary file first, then move it over the target.
            Path temporaryFile = directory.resolve(fileName + "."
                    + ProcessHandle.current().pid()
                    + "-" + WRITE_COUNTER.incrementAndGet()
                    + ".tmp");
            // The JSON is encoded as UTF-8 explicitly, so the bytes do not depend on the
            // platform's default charset.
            Files.write(temporaryFile, GSON.toJson(document).getBytes(StandardCharsets.UTF_8));
            replace(temporaryFile, directory.resolve(fileName));
            return true;
        } catch (Exception e) {
            Logger.warn(e, "[INTEGRATION]: {} could not be written", fileName);
            return false;
        }
    }

    /**
     * An atomic replacing move is tried first, so readers see either the old file or the new one.
     * If it throws for any reason, a plain replacing move is tried. If that also fails, the
     * temporary file is deleted and the second exception reaches write.
     */
    private static void replace(Path temporaryFile, Path target) throws Exception {
        try {
            Files.move(temporaryFile, target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception atomicMoveUnsupported) {
            try {
                Files.move(temporaryFile, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                Files.deleteIfExists(temporaryFile);
                throw e;
            }
        }
    }

    /**
     * A null or empty base path does nothing. Unlike write, this never creates the directory, and
     * a file that does not exist is not an error.
     */
    static void delete(String basePath, String fileName) {
        if (basePath == null || basePath.isEmpty()) {
            return;
        }
        try {
            Files.deleteIfExists(Paths.get(basePath, DIRECTORY_NAME, fileName));
        } catch (Exception e) {
            Logger.warn(e, "[INTEGRATION]: {} could not be removed", fileName);
        }
    }

    /**
     * Every exported document starts with the protocol number and updatedAt, given in epoch
     * milliseconds at the time of this call.
     */
    static JsonObject newDocument() {
        JsonObject document = new JsonObject();
        document.addProperty("protocol", PROTOCOL);
        document.addProperty("updatedAt", System.currentTimeMillis());
        return document;
    }
}
