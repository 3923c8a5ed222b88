/*
 * Chooses the controller mapping database to load. It returns the absolute path of a custom
 * gamecontrollerdb.txt in the app's custom directory when that file passes every check, and
 * otherwise the bundled resource name. The checks run in order: the directory exists, the file is
 * regular, its real name matches, its size is 1 byte to 8 MiB, it reads as UTF-8, and at least one
 * line has the shape of a mapping. Each rejection is logged and leads to the bundled fallback,
 * never an exception.
 */
package com.bellarex.psplay.util;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.tinylog.Logger;

/**
 * Utility for determining which SDL GameControllerDB file should be used.
 */
public final class GameControllerDbUtil {

    public static final String FILE_NAME = "gamecontrollerdb.txt";
    /**
     * The same string as FILE_NAME, but returned as a bare resource name, whereas a custom
     * database is returned as an absolute path.
     */
    public static final String BUNDLED_MAPPINGS_RESOURCE = "gamecontrollerdb.txt";

    /**
     * 8 × 1024 × 1024 = 8,388,608 bytes; larger files are rejected before being read into memory.
     */
    private static final long MAX_DATABASE_SIZE_BYTES = 8L * 1024L * 1024L;
    /**
     * Length of the hex GUID that must start every mapping line.
     */
    private static final int GUID_LENGTH = 32;

    private GameControllerDbUtil() {
    }

    public static Path getGamecontrollerDirectory() {
        return AppPathUtil.getCustomGamecontrollerDir();
    }

    public static boolean ensureGamecontrollerDirectory() {
        Path directory = getGamecontrollerDirectory();
        try {
            Files.createDirectories(directory);
            return true;
        } catch (IOException ex) {
            Logger.warn(ex, "Could not create the game controller directory {}", directory);
            return false;
        }
    }

    public static String resolveMappingsPath() {
        // The result is ignored: if creation fails, findCustomDatabaseFile sees no directory and
        // the bundled name is returned.
        ensureGamecontrollerDirectory();
        Path customMappings = findCustomDatabaseFile();
        if (customMappings == null) {
            return BUNDLED_MAPPINGS_RESOURCE;
        }
        if (!isSupportedDatabase(customMappings)) {
            return BUNDLED_MAPPINGS_RESOURCE;
        }

        String path = customMappings.toAbsolutePath().toString();
        Logger.info("Loading custom game controller database from {}", path);
        return path;
    }

    static Path findCustomDatabaseFile() {
        Path directory = getGamecontrollerDirectory();
        if (!Files.isDirectory(directory)) {
            return null;
        }

        Path candidate = directory.resolve(FILE_NAME);
        if (!Files.isRegularFile(candidate)) {
            return null;
        }
        // toRealPath resolves symbolic links and the stored case of the name. A link or a
        // differently cased file that resolves to another name is therefore rejected.
        if (!hasRequiredFileName(candidate)) {
            Logger.warn("Ignoring {} as the file must be named {}", candidate, FILE_NAME);
            return null;
        }
        return candidate;
    }

    static boolean isSupportedDatabase(Path path) {
        if (path == null || !Files.isRegularFile(path)) {
            return false;
        }

        try {
            long size = Files.size(path);
            if (size == 0) {
                Logger.warn("Ignoring the custom game controller database {} as it is empty", path);
                return false;
            }
            if (size > MAX_DATABASE_SIZE_BYTES) {
                Logger.warn("Ignoring the custom game controller database {} as it is {} bytes",
                        path, size);
                return false;
            }

            // A strict UTF-8 decode throws CharacterCodingException on malformed bytes, which is
            // caught below.
            String content = Files.readString(path, StandardCharsets.UTF_8);
            if (isSupportedDatabaseContent(content)) {
                return true;
            }
            Logger.warn(
                    "Ignoring the custom game controller database {} as it is not a supported gamecontrollerdb file",
                    path);
            return false;
        } catch (CharacterCodingException ex) {
            Logger.warn("Ignoring the custom game controller database {} as it is not UTF-8 text", path);
            return false;
        } catch (IOException ex) {
            Logger.warn(ex, "Could not read the custom game controller database {}", path);
            return false;
        } catch (RuntimeException ex) {
            Logger.warn(ex, "Ignoring the custom game controller database {}", path);
            return false;
        }
    }

    static boolean isSupportedDatabaseContent(String content) {
        if (content == null || content.isBlank()) {
            return false;
        }

        String normalized = content;
        // Drops a leading byte-order mark so it does not break the hex check on the first line.
        if (!normalized.isEmpty() && normalized.charAt(0) == '\uFEFF') {
            normalized = normalized.substring(1);
        }

        // \R splits on any line break, including CRLF, LF and CR.
        String[] rawLines = normalized.split("\\R");
        for (String rawLine : rawLines) {
            String line = rawLine.strip();
            // Blank and '#' lines are skipped; one valid mapping line is enough to accept the
            // whole file.
            if (line.isEmpty() || line.charAt(0) == '#') {
                continue;
            }
            if (isMappingLine(line)) {
                return true;
            }
        }

        return false;
    }

    // A mapping line is a hex GUID, a comma, a non-empty name, a comma and at least one key:value entry.
    private static boolean isMappingLine(String line) {
        // At least 35 characters are needed. For example, 32 hex digits plus ",X,a:b" is 38 and
        // passes.
        if (line.length() <= GUID_LENGTH + 2) {
            return false;
        }

        for (int i = 0; i < GUID_LENGTH; i++) {
            if (!isHex(line.charAt(i))) {
                return false;
            }
        }
        if (line.charAt(GUID_LENGTH) != ',') {
            return false;
        }

        int mappingNameEnd = line.indexOf(',', GUID_LENGTH + 1);
        // A second comma right after the first means an empty name, which is rejected.
        if (mappingNameEnd < 0 || mappingNameEnd == GUID_LENGTH + 1) {
            return false;
        }
        // Only the presence of a ':' after the name is checked; keys and values are not validated.
        return line.indexOf(':', mappingNameEnd + 1) >= 0;
    }

    private static boolean hasRequiredFileName(Path path) {
        try {
            return FILE_NAME.equals(path.toRealPath().getFileName().toString());
        } catch (IOException ex) {
            // If the real path cannot be resolved, the name as given is checked instead.
            return FILE_NAME.equals(path.getFileName().toString());
        }
    }

    private static boolean isHex(char character) {
        return (character >= '0' && character <= '9')
                || (character >= 'a' && character <= 'f')
                || (character >= 'A' && character <= 'F');
    }
}
