package com.bellarex.streamutils.steam;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * The file operations {@link SteamShortcutRepository} needs. An {@link
 * java.nio.file.AccessDeniedException} reaches the caller as such.
 */
interface FileGateway {

    /**
     * False both when the path is missing and when its existence cannot be checked.
     */
    boolean exists(Path path);

    long size(Path file) throws IOException;

    byte[] readAllBytes(Path file) throws IOException;

    /**
     * Creates the file or truncates it first. This is not atomic on its own.
     */
    void write(Path file, byte[] bytes) throws IOException;

    void createDirectories(Path directory) throws IOException;

    /**
     * No error when the path is already gone.
     */
    void deleteIfExists(Path path) throws IOException;

    /** Renames {@code from} over {@code to} in one step. */
    void atomicMove(Path from, Path to) throws IOException;

    /** Copies {@code from} over {@code to}. */
    void copy(Path from, Path to) throws IOException;

    /** Flushes the directory entry changes to disk where the system allows it. */
    void syncDirectory(Path directory) throws IOException;

    /** The direct children of a directory. */
    List<Path> list(Path directory) throws IOException;
}
