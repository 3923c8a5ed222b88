package com.bellarex.psplay.util;

import com.bellarex.remoteplay.util.HttpUtil;
import com.bellarex.remoteplay.util.ThreadingUtil;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.function.Consumer;

import javafx.application.Platform;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.tinylog.Logger;

/**
 * Waits for the PSN login a phone that opened the linking URL pushes into the backend.
 * The linking URL carries the one-time link id as well as a fresh AES-256-GCM key in its fragment.
 * The key is never sent to the backend. So the backend that relays the encrypted npsso login only ever sees
 * ciphertext. Received logins are forwarded to the caller.
 */
public class PsnPhoneLinkService {
	private static final String BASE_URL = "https://app.example/psnlink";

	private static final long POLL_INTERVAL_IN_MILLIS = 2000L;
	private static final long TIMEOUT_IN_MILLIS = 5 * 60 * 1000L;
	private static final int LINK_ID_SIZE_IN_BYTES = 16;
	private static final int KEY_SIZE_IN_BYTES = 32;
	private static final int GCM_TAG_SIZE_IN_BITS = 128;

	private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();
	private static final Base64.Decoder DECODER = Base64.getUrlDecoder();

	private final String linkId;
	private final byte[] key;

	private volatile boolean stopped;

	/**
	 * The link id and the key come from the same SecureRandom. Both are fixed for the life of this
	 * instance, so every poll and the URL refer to one link.
	 */
	public PsnPhoneLinkService() {
		SecureRandom secureRandom = new SecureRandom();
		byte[] linkIdBytes = new byte[LINK_ID_SIZE_IN_BYTES];
		secureRandom.nextBytes(linkIdBytes);
		this.linkId = ENCODER.encodeToString(linkIdBytes);

		this.key = new byte[KEY_SIZE_IN_BYTES];
		secureRandom.nextBytes(this.key);
	}

	/**
	 * @return The PSN linking URL.
	 *         The encoded key is part of the fragment. It is never sent to the server.
	 */
	public String getLinkUrl() {
		// The key follows the link id after a dot in the fragment. Both use URL-safe Base64
		// without padding, so 16 bytes become 22 characters and 32 bytes become 43.
		return BASE_URL + "#" + linkId + "." + ENCODER.encodeToString(key);
	}

	/**
	 * Starts polling the backend for a login in a background thread.
	 *
	 * @param npssoHandler Is invoked on the application thread with the decrypted npsso.
	 * @param timeoutHandler Is invoked on the application thread once the link expires unused.
	 */
	public void start(Consumer<String> npssoHandler, Runnable timeoutHandler) {
		Thread pollThread = new Thread(() -> {
			// The deadline is taken once when the thread begins, so the link expires five minutes
			// after start, however long the single polls take.
			long deadline = System.currentTimeMillis() + TIMEOUT_IN_MILLIS;
			while (!stopped && System.currentTimeMillis() < deadline) {
				// Waiting before the first poll means nothing is requested during the first two
				// seconds.
				ThreadingUtil.waitForMs(POLL_INTERVAL_IN_MILLIS);
				// stop() may have been called during the wait. Returning here keeps a stopped link
				// from issuing one more request.
				if (stopped) {
					return;
				}

				String npsso = pollForNpsso();
				if (npsso != null) {
					// The handlers run on the JavaFX application thread, while this thread returns
					// right after handing over the first login.
					Platform.runLater(() -> npssoHandler.accept(npsso));
					return;
				}
			}

			// The timeout handler only runs when the deadline ran out, never after stop().
			if (!stopped) {
				Logger.info("No PSN login arrived from the phone within the link timeout");
				Platform.runLater(timeoutHandler);
			}
		});
		pollThread.setName("psn-phone-link");
		// A daemon thread keeps a pending link from holding the JVM open on exit.
		pollThread.setDaemon(true);
		pollThread.start();
	}

	public void stop() {
		stopped = true;
	}

	/**
	 * @return The decrypted npsso. Or {@code null} as long as nothing arrived.
	 */
	private String pollForNpsso() {
		Request request = new Request.Builder().url(BASE_URL + "/poll?linkId=" + linkId).get().build();
		try (Response response = HttpUtil.getOkHttpClient().newCall(request).execute()) {
			// A 404 is the normal answer while the phone has sent nothing, so it is not logged.
			if (response.code() == 404) {
				// Nothing has been sent for this link yet.
				return null;
			}

			ResponseBody responseBody = response.body();
			if (!response.isSuccessful() || responseBody == null) {
				Logger.warn("The PSN phone link poll was answered with {}", response.code());
				return null;
			}

			JSONObject jsonObject = new JSONObject(responseBody.string());
			return decryptNpsso(jsonObject);
		} catch (Exception e) {
			Logger.warn("The PSN phone link poll failed. Error: {}", e.getMessage());
			return null;
		}
	}

	/**
	 * @return The decrypted npsso. Or {@code null} if the payload does not match anything expected.
	 */
	private String decryptNpsso(JSONObject payload) {
		try {
			byte[] iv = DECODER.decode(payload.getString("iv"));
			byte[] ciphertext = DECODER.decode(payload.getString("ciphertext"));

			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The IV comes from the payload, while the key only ever lives here and in the URL
			// fragment. A wrong key or altered ciphertext fails the 128-bit tag check in doFinal
			// and ends up in the catch below.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_SIZE_IN_BITS, iv));
			String plaintext = new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);

			// Even a correctly decrypted payload is only accepted if a PSN login token can be
			// extracted from it.
			String npsso = PsnUtil.extractNpsso(plaintext);
			if (npsso == null) {
				Logger.error("The phone sent something that is not a PSN login token");
			}
			return npsso;
		} catch (Exception e) {
			Logger.error("The PSN login from the phone could not be decrypted. Error: {}", e.getMessage());
			return null;
		}
	}
}
