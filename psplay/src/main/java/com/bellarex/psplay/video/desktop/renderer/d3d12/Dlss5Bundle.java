/*
 * Copies a bridge DLL and a probe executable from classpath resources into a per-version directory
 * under a given base, then reports their paths and SHA-256 hashes. unpack reads both resources and
 * derives the directory name from their hashes. It rewrites each file only when the copy on disk
 * does not match, then deletes the sibling version directories. intact and sha256 are also
 * package-visible for checking a file against a recorded hash.
 */
package com.bellarex.psplay.video.desktop.renderer.d3d12;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Unpacks DLSS 5 from the build's resources.
 */
final class Dlss5Bundle {
    static final String BRIDGE = "pxdlss5_bridge.dll";
    static final String PROBE = "streamutils_dlss5_probe.exe";

    private static final String RESOURCE_DIR = "/dlss5/";

    /** The unpacked bridge and probe, with their SHA-256 hashes. */
    record Unpacked(Path bridge, String bridgeSha256, Path probe, String probeSha256) {
    }

    private Dlss5Bundle() {
    }

    /** Unpacks the bundled builds, or null if this build ships no DLSS 5. */
    static Unpacked unpack(Path base) throws IOException {
        byte[] bridge = resource(BRIDGE);
        byte[] probe = resource(PROBE);
        // Both files are needed; if either is absent, unpack writes nothing and returns null.
        if (bridge == null || probe == null) {
            return null;
        }

        String bridgeSha256 = sha256(bridge);
        String probeSha256 = sha256(probe);

        // The version directory is named after the hashes of both files together.
        String version = sha256((bridgeSha256 + probeSha256).getBytes(StandardCharsets.US_ASCII))
                .substring(0, 16);

        // The name is the first 16 hex digits of the SHA-256 of both hex hashes joined, so a
        // change to either file gives a new directory.
        Path dir = base.resolve(version);
        Files.createDirectories(dir);

        Path bridgePath = dir.resolve(BRIDGE);
        Path probePath = dir.resolve(PROBE);

        write(bridgePath, bridge, bridgeSha256);
        write(probePath, probe, probeSha256);

        // Runs only after both writes succeed. It removes every other subdirectory of base, not
        // only ones created here.
        removeOtherVersions(base, version);

        return new Unpacked(bridgePath, bridgeSha256, probePath, probeSha256);
    }

    static boolean intact(Path file, String sha256) {
        try {
            // A missing file, a non-regular file or a read error all count as not intact, so write
            // then rewrites the file.
            return Files.isRegularFile(file) && sha256(Files.readAllBytes(file)).equals(sha256);
        } catch (IOException e) {
            return false;
        }
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = Dlss5Bundle.class.getResourceAsStream(RESOURCE_DIR + name)) {
            // A null return means the resource is absent; read errors propagate instead.
            return in == null ? null : in.readAllBytes();
        }
    }

    private static void write(Path target, byte[] content, String sha256) throws IOException {
        if (intact(target, sha256)) {
            // Only a file whose content does not match is rewritten.
            return;
        }

        // Written under a temporary name first, then moved into place.
        Path part = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".part");
        try {
            Files.write(part, content);
            // The temporary file sits in the target's own directory, so the atomic move stays on
            // one file system and the target is never seen half-written.
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move this finds nothing; after a failed write or move it removes
            // the leftover part file.
            Files.deleteIfExists(part);
        }
    }

    private static void removeOtherVersions(Path base, String keep) {
        // The filter limits deletion to directories; a listing error is swallowed so cleanup never
        // fails unpack.
        try (DirectoryStream<Path> versions = Files.newDirectoryStream(base, Files::isDirectory)) {
            for (Path version : versions) {
                if (!version.getFileName().toString().equals(keep)) {
                    deleteQuietly(version);
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Removes a version directory and its files, ignoring files that cannot be deleted.
     */
    private static void deleteQuietly(Path dir) {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
            for (Path file : files) {
                // The first deletion that fails, such as a nested non-empty directory, ends the
                // loop and leaves the rest of the directory in place.
                Files.deleteIfExists(file);
            }
            Files.deleteIfExists(dir);
        } catch (IOException ignored) {
        }
    }

    static String sha256(byte[] content) {
        try {
            // Produces 64 lower-case hex characters, the same form that intact compares against.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is missing from this JVM", e);
        }
    }
}
