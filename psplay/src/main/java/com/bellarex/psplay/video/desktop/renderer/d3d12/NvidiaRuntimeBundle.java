/*
 * Unpacks a runtime file carried as a classpath resource into a folder named after its expected
 * SHA-256, checking the digest both before reuse and after writing. unpack reads the expected
 * digest from a companion .sha256 resource, keeps an existing copy that still hashes to it, and
 * otherwise extracts through a temporary file. It then deletes every other version folder under
 * the base. intact is static so callers can recheck the file later against the returned digest.
 */
package com.bellarex.psplay.video.desktop.renderer.d3d12;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

final class NvidiaRuntimeBundle {

    /**
     * directory is the version folder, runtime the file inside it, and sha256 the lowercase hex
     * digest it was checked against.
     */
    record Unpacked(Path directory, Path runtime, String sha256) {}

    private final String runtime;
    /**
     * Prefixed directly to the resource name, so it must end with a slash, as in "/rtxvideo/" +
     * "nvngx_vsr.dll".
     */
    private final String resourceDir;

    NvidiaRuntimeBundle(String runtime, String resourceDir) {
        this.runtime = runtime;
        this.resourceDir = resourceDir;
    }

    /** Returns null when this build carries no runtime. */
    Unpacked unpack(Path base) throws IOException {
        String sha256 = expectedSha256();
        if (sha256 == null) return null;
        // The folder is named after the first 16 hex characters of the digest, so a build carrying
        // a different runtime lands in a new folder.
        String version = sha256.substring(0, 16);
        Path dir = base.resolve(version);
        Path target = dir.resolve(runtime);
        // A copy already there that still hashes right is reused without rewriting.
        if (!intact(target, sha256)) {
            Files.createDirectories(dir);
            extract(target, sha256);
        }
        // Runs even when nothing was extracted, so older versions are cleared on every unpack.
        removeOtherVersions(base, version);
        return new Unpacked(dir, target, sha256);
    }

    static boolean intact(Path file, String sha256) {
        if (!Files.isRegularFile(file)) return false;
        try (InputStream in = Files.newInputStream(file)) {
            return sha256(in).equals(sha256);
        } catch (IOException e) {
            // A read failure counts as not intact, so unpack extracts again instead of failing.
            return false;
        }
    }

    private String expectedSha256() throws IOException {
        try (InputStream in = NvidiaRuntimeBundle.class.getResourceAsStream(
                resourceDir + runtime + ".sha256")) {
            if (in == null) return null;
            String text = new String(in.readAllBytes(), StandardCharsets.US_ASCII)
                    .trim().toLowerCase(Locale.ROOT);
            // Anything but exactly 64 hex digits after trimming and lowercasing is treated as no
            // runtime.
            return text.matches("[0-9a-f]{64}") ? text : null;
        }
    }

    private void extract(Path target, String sha256) throws IOException {
        // Created beside the target so the move below stays within one directory and can be
        // atomic.
        Path part = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".part");
        try {
            String written;
            try (InputStream resource = NvidiaRuntimeBundle.class.getResourceAsStream(resourceDir + runtime)) {
                if (resource == null) throw new IOException(
                        "the bundle names " + runtime + " but does not carry it");
                MessageDigest digest = newDigest();
                try (DigestInputStream in = new DigestInputStream(resource, digest);
                     OutputStream out = Files.newOutputStream(part)) {
                    // The digest is taken over the same bytes as they are written, so the copy is
                    // never read back.
                    in.transferTo(out);
                }
                written = HexFormat.of().formatHex(digest.digest());
            }
            // Truncated or changed in some other way - and not put anywhere.
            if (!written.equals(sha256)) throw new IOException(
                    "the shipped " + runtime + " does not match its digest");
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the part file is gone and this does nothing; after a failure
            // it removes the partial copy.
            Files.deleteIfExists(part);
        }
    }

    private static void removeOtherVersions(Path base, String keep) {
        // Only directories are considered; loose files under base are left alone.
        try (DirectoryStream<Path> versions = Files.newDirectoryStream(base, Files::isDirectory)) {
            for (Path version : versions) {
                if (!version.getFileName().toString().equals(keep)) deleteQuietly(version);
            }
        } catch (IOException ignored) {
            // A leftover version only costs disk space; failing to clean it does not stop the renderer.
        }
    }

    private static void deleteQuietly(Path dir) {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
            for (Path file : files) Files.deleteIfExists(file);
            Files.deleteIfExists(dir);
        } catch (IOException ignored) {
            // See above
        }
    }

    private static String sha256(InputStream in) throws IOException {
        MessageDigest digest = newDigest();
        byte[] buffer = new byte[1 << 16];
        int n;
        while ((n = in.read(buffer)) > 0) digest.update(buffer, 0, n);
        return HexFormat.of().formatHex(digest.digest());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is missing from this JVM", e);
        }
    }
}
