/*
 * Keeps artwork images as files in the app's artwork directory, one file per image URL. Each name
 * is an account/kind prefix, 16 hex characters of the URL's SHA-256 and ".jpg". The lookup methods
 * rebuild that name. The downloading variants fetch on a miss through the shared OkHttp client,
 * write to a temporary file and move it into place, then delete other files with the same prefix,
 * so each prefix normally keeps one image. Pruning and clearing delete by filename prefix, and
 * failures return null or are ignored.
 */
package com.bellarex.psplay.util;

import com.bellarex.remoteplay.util.HttpUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;
import java.util.stream.Stream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Caches downloaded game artwork in local files.
 */
public class GameArtworkCache {

    /**
     * All access is through the static methods.
     */
    private GameArtworkCache() {
    }

    /** Gets cached PS4 or PS5 console artwork, downloading it on a cache miss. */
    public static Path getCachedArtwork(long accountId, boolean isPS5, String imageUrl) {
        if (imageUrl == null || imageUrl.isEmpty()) {
            return null;
        }

        // For example, account 42 on PS5 gives prefix "42_ps5_" and a file "42_ps5_<16 hex>.jpg".
        // A new URL gives a new name, so it misses the cache and is downloaded.
        String prefix = accountId + (isPS5 ? "_ps5_" : "_ps4_");
        Path file = AppPathUtil.getGameArtworkDir().resolve(prefix + digest(imageUrl) + ".jpg");
        // Only existence is checked; a cached file is reused without any freshness or size check.
        if (Files.exists(file)) {
            return file;
        }
        // Returns null on any download or file-system failure, so callers must handle null.
        return download(imageUrl, file, prefix);
    }

    /** Gets cached PS4 or PS5 console artwork without using the network. */
    public static Path getCachedArtworkIfPresent(long accountId, boolean isPS5, String imageUrl) {
        if (imageUrl == null || imageUrl.isEmpty()) {
            return null;
        }
        String prefix = accountId + (isPS5 ? "_ps5_" : "_ps4_");
        Path file = AppPathUtil.getGameArtworkDir().resolve(prefix + digest(imageUrl) + ".jpg");
        // Returns null if the image was never downloaded; it never starts a download.
        return Files.exists(file) ? file : null;
    }

    /** Gets cached PlayStation title artwork, downloading it on a cache miss. */
    public static Path getCachedArtwork(long accountId, String titleId, String imageUrl) {
        if (imageUrl == null || imageUrl.isEmpty() || titleId == null || titleId.isEmpty()) {
            return null;
        }

        // Title artwork gets its own per-title prefix, so one title's new image replaces only that
        // title's old file.
        String prefix = titlePrefix(accountId, titleId);
        Path file = AppPathUtil.getGameArtworkDir().resolve(prefix + digest(imageUrl) + ".jpg");
        if (Files.exists(file)) {
            return file;
        }
        return download(imageUrl, file, prefix);
    }

    /** Gets cached PlayStation title artwork without using the network. */
    public static Path getCachedArtworkIfPresent(long accountId, String titleId, String imageUrl) {
        if (imageUrl == null || imageUrl.isEmpty() || titleId == null || titleId.isEmpty()) {
            return null;
        }
        // Uses the same name formula as the downloading variant, so it finds exactly the files
        // that method writes.
        Path file = AppPathUtil.getGameArtworkDir().resolve(titlePrefix(accountId, titleId) + digest(imageUrl) + ".jpg");
        return Files.exists(file) ? file : null;
    }

    /** Removes cached PlayStation title artwork that is no longer referenced. */
    public static void pruneTitleArtwork(long accountId, Collection<String> titleIds) {
        if (titleIds == null) {
            return;
        }
        // Prefixes of titles to keep; null or empty ids are skipped and so protect nothing.
        Set<String> prefixes = new HashSet<>();
        for (String titleId : titleIds) {
            if (titleId != null && !titleId.isEmpty()) {
                prefixes.add(titlePrefix(accountId, titleId));
            }
        }
        // accountPrefix matches all of the account's files. The ps5/ps4 exclusions below keep
        // console artwork, so pruning only affects title artwork.
        String accountPrefix = accountId + "_";
        String ps5Prefix = accountId + "_ps5_";
        String ps4Prefix = accountId + "_ps4_";
        try (Stream<Path> files = Files.list(AppPathUtil.getGameArtworkDir())) {
            files.filter(path -> {
                String name = path.getFileName().toString();
                // A file survives if any kept prefix matches it. For example, keeping "CUSA1234"
                // protects every file starting "42_CUSA1234_".
                return name.startsWith(accountPrefix)
                        && !name.startsWith(ps5Prefix)
                        && !name.startsWith(ps4Prefix)
                        && prefixes.stream().noneMatch(name::startsWith);
            }).forEach(path -> {
                try {
                    // Each deletion fails on its own, so one locked file does not stop the rest.
                    Files.deleteIfExists(path);
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    /** Removes cached artwork for an account. */
    public static void clearArtworkOfAccount(long accountId) {
        // Matches console and title artwork alike, removing everything for the account.
        String accountPrefix = accountId + "_";
        try (Stream<Path> files = Files.list(AppPathUtil.getGameArtworkDir())) {
            files.filter(path -> path.getFileName().toString().startsWith(accountPrefix))
                    .forEach(path -> {
                        try {
                            Files.deleteIfExists(path);
                        } catch (Exception ignored) {
                        }
                    });
        } catch (Exception ignored) {
        }
    }

    private static Path download(String imageUrl, Path file, String prefix) {
        OkHttpClient client = HttpUtil.getOkHttpClient();
        Request request = new Request.Builder().url(imageUrl).get().build();
        Path temp = null;

        try {
            Files.createDirectories(file.getParent());
            // The temporary file is created in the target directory, so the later move stays on
            // one file system.
            temp = Files.createTempFile(file.getParent(), "artwork", ".part");
            try (Response response = client.newCall(request).execute()) {
                ResponseBody body = response.body();
                // A non-success status or a missing body returns null, and finally removes the
                // empty temporary file.
                if (!response.isSuccessful() || body == null) {
                    return null;
                }
                try (InputStream in = body.byteStream()) {
                    Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // The final name appears only after the full body is written, so a reader never sees a
            // half-written image.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            // Clearing temp stops finally from deleting the file that was just moved into place.
            temp = null;
            // Removes older images sharing the prefix, e.g. the previous file after a title's URL
            // changed.
            deleteOutdatedArtwork(file, prefix);
            return file;
        } catch (Exception e) {
            return null;
        } finally {
            if (temp != null) {
                try {
                    Files.deleteIfExists(temp);
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static void deleteOutdatedArtwork(Path currentFile, String prefix) {
        try (Stream<Path> files = Files.list(currentFile.getParent())) {
            files.filter(path -> path.getFileName().toString().startsWith(prefix))
                    .filter(path -> !path.equals(currentFile))
                    .forEach(path -> {
                        try {
                            Files.deleteIfExists(path);
                        } catch (Exception ignored) {
                        }
                    });
        } catch (Exception ignored) {
        }
    }

    private static String titlePrefix(long accountId, String titleId) {
        // Non-alphanumerics are removed, e.g. account 42 and "CUSA-0123_00" give "42_CUSA012300_".
        // The trailing underscore separates the id from the digest.
        return accountId + "_" + titleId.replaceAll("[^A-Za-z0-9]", "") + "_";
    }

    private static String digest(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            // Only the first 8 digest bytes are used, giving 16 hex characters.
            return HexFormat.of().formatHex(bytes, 0, 8);
        } catch (Exception ignored) {
            // Fallback if SHA-256 is unavailable; it gives a shorter, collision-prone hex of
            // String.hashCode.
            return Integer.toHexString(value.hashCode());
        }
    }
}
