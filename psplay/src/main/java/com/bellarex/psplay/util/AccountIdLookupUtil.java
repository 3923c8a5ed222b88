/*
 * Looks up the numeric PSN account id for an online name. It asks a primary lookup service first
 * and falls back to a second service that needs an API key. Results are AccountIdResult records in
 * which a zero id marks failure and error holds the reason, so lookup failures come back as
 * results rather than exceptions. asyncQueryAccountId runs the blocking queryAccountId on a daemon
 * thread and hands the result back on the JavaFX application thread.
 */
package com.bellarex.psplay.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bellarex.remoteplay.util.HttpUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import javafx.application.Platform;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.tinylog.Logger;

public final class AccountIdLookupUtil {
    private static final String QUERY_URL_PREFIX = "https://psn-lookup.example/search.php?username=";
    private static final String FALLBACK_QUERY_URL_PREFIX = "https://account-api.example/private/psn/account?onlineId=";
    private static final String API_KEY_PUBLIC = "YOUR_API_KEY";

    private AccountIdLookupUtil() {
    }

    public static void asyncQueryAccountId(String username, Consumer<AccountIdResult> resultHandler) {
        // Daemon, so a pending lookup never keeps the JVM alive. Platform.runLater lets the
        // handler update UI controls safely.
        Thread thread = new Thread(() -> {
            AccountIdResult result = queryAccountId(username);
            Platform.runLater(() -> resultHandler.accept(result));
        });
        thread.setName("account-id-lookup");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A null or blank name fails without any network call. When both services fail, the primary's
     * error is kept. For example, a primary 404 "User not found" plus a fallback status 500 yields
     * "User not found".
     */
    public static AccountIdResult queryAccountId(String username) {
        String trimmedUsername = username == null ? "" : username.trim();
        if (trimmedUsername.isEmpty()) {
            return new AccountIdResult(0L, "empty username");
        }
        AccountIdResult primaryResult = queryFlipscreenAccountId(trimmedUsername);
        if (primaryResult.isSuccessful()) {
            return primaryResult;
        }
        AccountIdResult fallbackResult = queryStreamingDvAccountId(trimmedUsername);
        return fallbackResult.isSuccessful() ? fallbackResult : primaryResult;
    }

    private static AccountIdResult queryFlipscreenAccountId(String username) {
        Request request = new Request.Builder()
                .url(QUERY_URL_PREFIX + urlEncode(username))
                .get()
                .build();

        // Try-with-resources closes the response on every return. A 404 gets its body checked for
        // the specific not-found message, and other failures report the status code. Exceptions
        // are logged and turned into failed results.
        try (Response response = HttpUtil.getOkHttpClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            if (response.isSuccessful() && body != null) {
                return parseAccountId(body.string(), "user_id");
            }
            if (response.code() == 404 && body != null) {
                return new AccountIdResult(0L, parseNotFoundError(body.string(), response.code()));
            }
            return new AccountIdResult(0L, "Account-ID query response was not successful. Status " + response.code());
        } catch (Exception e) {
            Logger.error(e, "The PSN account id lookup failed");
            return new AccountIdResult(0L, e.toString());
        }
    }

    /**
     * Same shape as the primary query, but it sends the key header, reads the field userId and has
     * no special 404 handling.
     */
    private static AccountIdResult queryStreamingDvAccountId(String username) {
        Request request = new Request.Builder()
                .url(FALLBACK_QUERY_URL_PREFIX + urlEncode(username))
                .addHeader("x-api-key", API_KEY_PUBLIC)
                .get()
                .build();

        try (Response response = HttpUtil.getOkHttpClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            if (response.isSuccessful() && body != null) {
                return parseAccountId(body.string(), "userId");
            }
            return new AccountIdResult(0L, "Account-ID fallback query response was not successful. Status " + response.code());
        } catch (Exception e) {
            Logger.error(e, "The fallback PSN account id lookup failed");
            return new AccountIdResult(0L, e.toString());
        }
    }

    /**
     * The named field must exist and parse to a nonzero unsigned id. For example,
     * {"user_id":"123"} gives 123, while {"user_id":"abc"} gives "Failed to parse PSN user id". A
     * body that is not a JSON object is caught and reported as the exception text.
     */
    private static AccountIdResult parseAccountId(String responseData, String fieldName) {
        try {
            JsonObject jsonObject = JsonParser.parseString(responseData).getAsJsonObject();
            if (!jsonObject.has(fieldName)) {
                return new AccountIdResult(0L, "missing " + fieldName);
            }
            long accountId = AccountIdUtil.parse(jsonObject.get(fieldName).getAsString());
            if (!AccountIdUtil.isSet(accountId)) {
                return new AccountIdResult(0L, "Failed to parse PSN user id");
            }
            return new AccountIdResult(accountId, null);
        } catch (Exception e) {
            return new AccountIdResult(0L, e.toString());
        }
    }

    /**
     * Returns exactly "User not found" only when the error field holds that text. Anything else,
     * including an unparsable body, yields the generic status message.
     */
    private static String parseNotFoundError(String responseData, int code) {
        try {
            JsonObject jsonObject = JsonParser.parseString(responseData).getAsJsonObject();
            if (jsonObject.has("error") && "User not found".equals(jsonObject.get("error").getAsString())) {
                return "User not found";
            }
        } catch (Exception ignored) {
        }
        return "Account-ID query response was not successful. Status " + code;
    }

    /**
     * UTF-8 percent-encoding keeps names with spaces or non-ASCII characters intact in the query
     * string; a space becomes '+'.
     */
    private static String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Success depends only on a nonzero id. Every success built here carries a null error, while
     * failures carry zero and a message.
     */
    public record AccountIdResult(long accountId, String error) {
        public boolean isSuccessful() {
            return AccountIdUtil.isSet(accountId);
        }
    }
}
