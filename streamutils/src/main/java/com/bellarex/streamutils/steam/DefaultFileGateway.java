/*
 * Implements each FileGateway operation with a direct java.nio.file call, so exceptions such as
 * AccessDeniedException pass through unchanged. atomicMove and copy both replace an existing
 * target, and list closes its directory stream before returning.
 */
package com.bellarex.streamutils.steam;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Stream;

/** {@link FileGateway} on the real file system. */
final class DefaultFileGateway implements FileGateway {

    @Override
    public boolean exists(Path path) {
        return Files.exists(path);
    }

    @Override
    public long size(Path file) throws IOException {
        return Files.size(file);
    }

    @Override
    public byte[] readAllBytes(Path file) throws IOException {
        return Files.readAllBytes(file);
    }

    @Override
    public void write(Path file, byte[] bytes) throws IOException {
        Files.write(file, bytes);
    }

    @Override
    public void createDirectories(Path directory) throws IOException {
        Files.createDirectories(directory);
    }

    @Override
    public void deleteIfExists(Path path) throws IOException {
        Files.deleteIfExists(path);
    }

    @Override
    public void atomicMove(Path from, Path to) throws IOException {
        // With ATOMIC_MOVE the rename is all or nothing; where the file system cannot do it
        // atomically, Files.move throws AtomicMoveNotSupportedException rather than falling back
        // to a copy.
        Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void copy(Path from, Path to) throws IOException {
        Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void syncDirectory(Path directory) throws IOException {
        // Opening a directory fails on some systems; the caller treats that as best effort.
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            // force(true) asks the system to write the directory's own metadata, so entries
            // created or renamed in it reach the disk.
            channel.force(true);
        }
    }

    @Override
    public List<Path> list(Path directory) throws IOException {
        // Files.list holds an open directory handle until the stream is closed, so the entries are
        // copied out with toList inside try-with-resources.
        try (Stream<Path> children = Files.list(directory)) {
            return children.toList();
        }
    }
}
