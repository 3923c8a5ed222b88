/*
 * Caches avatar images on disk, one file per account and image url, named from the account id, a
 * fixed prefix and a short hash of the url. getCachedAvatar returns the file if it exists or
 * downloads it under a per-path lock, while getCachedAvatarIfPresent only looks. A finished
 * download deletes the older files of the same account, and clearAvatarOfAccount deletes all of
 * them.
 */
package com.bellarex.psplay.util;

import com.bellarex.remoteplay.util.HttpUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class AvatarCache {
	/**
	 * One lock object per target path, shared by every thread that asks for the same avatar.
	 */
	private static final Map<Path, Object> DOWNLOAD_LOCKS = new ConcurrentHashMap<>();

	private AvatarCache() {}

	public static Path getCachedAvatar(long accountId, String imageUrl) {
		if (imageUrl == null || imageUrl.isEmpty()) {
			return null;
		}

		String idPlusPrefix = accountId + "_avatar_";
		Path target = AppPathUtil.getAvatarDir().resolve(idPlusPrefix + digest(imageUrl) + ".img");
		if (Files.exists(target)) {
			return target;
		}

		// Try not in parallel to download the same avatar image
		Object lock = DOWNLOAD_LOCKS.computeIfAbsent(target, p -> new Object());
		// Checked again inside the lock, so a thread that waited here finds the file another
		// thread just downloaded and sends no request.
		synchronized (lock) {
			if (Files.exists(target)) {
				return target;
			}
			return download(imageUrl, target, idPlusPrefix);
		}
	}

	public static Path getCachedAvatarIfPresent(long accountId, String imageUrl) {
		if (imageUrl == null || imageUrl.isEmpty()) {
			return null;
		}

		String idPlusPrefix = accountId + "_avatar_";
		Path target = AppPathUtil.getAvatarDir().resolve(idPlusPrefix + digest(imageUrl) + ".img");
		return Files.exists(target) ? target : null;
	}

	public static void clearAvatarOfAccount(long accountId) {
		// The underscore after the id keeps account 12 from matching files of account 123, since
		// "123_avatar_" does not start with "12_avatar_".
		String idPlusPrefix = accountId + "_avatar_";
		try (Stream<Path> stream = Files.list(AppPathUtil.getAvatarDir())) {
			stream.filter(p -> p.getFileName().toString().startsWith(idPlusPrefix))
					.forEach(p -> {
						try {
							Files.deleteIfExists(p);
						}
						catch (Exception ignored) {}
					});
		}
		catch (Exception ignored) {}
	}

	private static Path download(String imageUrl, Path target, String idPlusPrefix) {
		OkHttpClient httpClient = HttpUtil.getOkHttpClient();
		Request request = new Request.Builder().url(imageUrl).get().build();

		Path tmpFile = null;
		try {
			// Just to be sure
			Files.createDirectories(target.getParent());
			// The body goes into a temp file in the same directory and is moved into place
			// afterwards, so the target path never holds a half-written image.
			tmpFile = Files.createTempFile(target.getParent(), "avatar", ".part");

			try (Response response = httpClient.newCall(request).execute()) {
				ResponseBody body = response.body();
				if (!response.isSuccessful() || body == null) {
					return null;
				}

				try (InputStream in = body.byteStream()) {
					Files.copy(in, tmpFile, StandardCopyOption.REPLACE_EXISTING);
				}
			}

			Files.move(tmpFile, target, StandardCopyOption.REPLACE_EXISTING);
			// Cleared after the move so that the finally block does not delete the finished file;
			// on any earlier return or error it deletes the partial one.
			tmpFile = null;
			// Runs only after the move, so keep exists; other files of this account, such as one
			// from an older url, are deleted.
			deleteOutdatedAvatars(target, idPlusPrefix);
			return target;
		}
		catch (Exception e) {
			// Already there (near miss)? Return whats there
			return Files.exists(target) ? target : null;
		}
		finally {
			if (tmpFile != null) {
				try {
					Files.deleteIfExists(tmpFile);
				} catch (Exception ignored) {}
			}
		}
	}

	private static void deleteOutdatedAvatars(Path keep, String idPlusPrefix) {
		try (Stream<Path> stream = Files.list(keep.getParent())) {
			stream.filter(p -> p.getFileName().toString().startsWith(idPlusPrefix))
					.filter(p -> !p.equals(keep))
					.forEach(p -> {
						try {
							Files.deleteIfExists(p);
						}
						catch (Exception ignored) {}
					});
		}
		catch (Exception ignored) {}
	}

	// 16 chars is enough
	private static String digest(String value) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			byte[] digest = messageDigest.digest(value.getBytes(StandardCharsets.UTF_8));
			// Hex of the first 8 bytes of the SHA-256 hash, so 16 characters; the fallback gives
			// at most 8.
			return HexFormat.of().formatHex(digest, 0, 8);
		} catch (Exception e) {
			return Integer.toHexString(value.hashCode());
		}
	}
}
