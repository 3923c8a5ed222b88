/*
 * Drives PSN sign-in for the web view. Two commands read an OAuth code or an npsso value from
 * bound string properties and, on a background thread, exchange it for access and refresh tokens.
 * Both paths end in publishLoginInfo, which fetches the account's online id and account id,
 * resolves extra API metadata and a profile base URL, and publishes a PsnLoginInfo under
 * PSN_OAUTH_RESULT_TOKEN. Failures are published as a message string under PSN_OAUTH_ERROR_TOKEN,
 * or under PSN_NPSSO_REJECTED_TOKEN when the npsso itself is refused. A view sets a property,
 * executes the matching command and listens for these tokens.
 */
package com.bellarex.psplay.ui.view.web;

import com.bellarex.psplay.data.PsnLoginInfo;
import com.bellarex.psplay.util.AccountIdUtil;
import com.bellarex.psplay.util.PsnUtil;
import com.bellarex.remoteplay.data.PsnApiAuthTokens;
import com.bellarex.remoteplay.util.DuidUtil;
import com.bellarex.remoteplay.util.HttpUtil;
import com.bellarex.remoteplay.util.PsnApiUtil;

import de.saxsys.mvvmfx.ViewModel;
import de.saxsys.mvvmfx.utils.commands.Action;
import de.saxsys.mvvmfx.utils.commands.Command;
import de.saxsys.mvvmfx.utils.commands.DelegateCommand;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class PsnLoginViewModel implements ViewModel {

    /**
     * Both inputs start as empty strings and are read only when a command executes, so the view
     * must set the value before it executes the command.
     */
    private final StringProperty authCode = new SimpleStringProperty("");
    private final StringProperty npsso = new SimpleStringProperty("");

    /**
     * The true flag makes DelegateCommand run the action on a background thread, which lets the
     * blocking HTTP calls below run directly inside it. A null or empty code publishes an error
     * without contacting the server.
     */
    private final Command psnOAuthRequest =
            new DelegateCommand(() -> new Action() {
                @Override
                protected void action() {
                    String authCode = PsnLoginViewModel.this.authCode.getValue();
                    if (authCode == null || authCode.isEmpty()) {
                        publish(PSN_OAUTH_ERROR_TOKEN, "No OAuth code");
                    } else {
                        asyncPsnOAuthRequest(authCode);
                    }
                }
            }, true);

    /**
     * An empty npsso is refused before any network call and is reported under the general error
     * token, not the rejected token, because no server ever saw it.
     */
    private final Command psnNpssoLoginRequest =
            new DelegateCommand(() -> new Action() {
                @Override
                protected void action() {
                    String npsso = PsnLoginViewModel.this.npsso.getValue();
                    if (npsso == null || npsso.isEmpty()) {
                        publish(PSN_OAUTH_ERROR_TOKEN, "No npsso");
                    } else {
                        asyncNpssoLogin(npsso);
                    }
                }
            }, true);

    /**
     * Message names that subscribers listen for: the result payload is a PsnLoginInfo, and both
     * error payloads are a String.
     */
    public static final String PSN_OAUTH_ERROR_TOKEN = "PSN_OAUTH_ERROR_TOKEN";
    public static final String PSN_OAUTH_RESULT_TOKEN = "PSN_OAUTH_RESULT_TOKEN";
    public static final String PSN_NPSSO_REJECTED_TOKEN = "PSN_NPSSO_REJECTED_TOKEN";

    public StringProperty authCodeProperty() {
        return this.authCode;
    }

    public StringProperty npssoProperty() {
        return this.npsso;
    }

    public Command getPsnOAuthRequest() {
        return this.psnOAuthRequest;
    }

    public Command getPsnNpssoLoginRequest() {
        return this.psnNpssoLoginRequest;
    }

    /**
     * Two-step exchange: the npsso becomes a Remote Play code using a freshly generated device id,
     * and that code then becomes tokens. A null code means the npsso was refused, so it gets its
     * own token. A result without a refresh token counts as a failed exchange, because the login
     * info needs one. Passing the npsso on makes publishLoginInfo resolve metadata from it rather
     * than through the browser.
     */
    private void asyncNpssoLogin(String npsso) {
        String oAuthCode = PsnApiUtil.exchangeNpssoForRemotePlayCode(npsso, DuidUtil.generateFakeDuidId());
        if (oAuthCode == null) {
            publish(PSN_NPSSO_REJECTED_TOKEN, "The npsso was not accepted");
            return;
        }

        PsnApiAuthTokens tokens = PsnApiUtil.exchangeRemotePlayCodeForTokens(oAuthCode);
        if (tokens == null || tokens.getRefreshToken() == null) {
            publish(PSN_OAUTH_ERROR_TOKEN, "The Remote Play code could not be exchanged for tokens");
            return;
        }

        publishLoginInfo(tokens.getAccessToken(), tokens.getRefreshToken(), npsso);
    }

    private void asyncPsnOAuthRequest(String authCode) {

        Response tokenResponse = null;
        String error = null;

        // Request access and refresh tokens
        String bodyValue = "grant_type=authorization_code" +
                "&code=" + authCode +
                "&redirect_uri=https://remoteplay.dl.playstation.net/remoteplay/redirect&";

        // The body is encoded once, so the Content-Length header and the posted bytes always
        // describe the same byte count.
        byte[] bodyBuffer = bodyValue.getBytes(StandardCharsets.US_ASCII);

        Request getAccessTokenRequest = new Request.Builder()
                .url("https://auth.api.sonyentertainmentnetwork.com/2.0/oauth/token")
                .addHeader("Authorization", getBasicAuthorization())
                .addHeader("Content-Length", Integer.toString(bodyBuffer.length))
                .post(RequestBody.create(bodyBuffer, MediaType.parse("application/x-www-form-urlencoded"))).build();

        // On success the method returns straight after publishLoginInfo, so the error publish at
        // the end runs only for a non-successful status or an exception. That includes a JSON
        // reply lacking access_token or refresh_token. The finally block still closes the response
        // on that early return.
        try {
            tokenResponse = HttpUtil.getOkHttpClient().newCall(getAccessTokenRequest).execute();
            ResponseBody tokenResponseBody = tokenResponse.body();
            if (tokenResponse.isSuccessful() && tokenResponseBody != null) {
                JSONObject responseJsonObject = new JSONObject(new String(tokenResponseBody.bytes(), StandardCharsets.UTF_8));
                // Passing a null npsso makes publishLoginInfo resolve metadata through the browser
                // route.
                publishLoginInfo(
                        responseJsonObject.getString("access_token"),
                        responseJsonObject.getString("refresh_token"),
                        null
                );
                return;
            } else {
                error = "Token response was not successful. Status " + tokenResponse.code();
            }
        } catch (Exception e) {
            error = e.toString();
        } finally {
            close(tokenResponse);
        }

        publish(PSN_OAUTH_ERROR_TOKEN, error);
    }

    /**
     * Looks up the token's account by putting the access token in the URL path, authorized with
     * the same Basic header. The reply must hold online_id and a user_id that parses to a nonzero
     * unsigned id. Any missing field or exception ends in the catch and becomes a published error.
     * Metadata and the profile URL come only after the account is known, since metadata needs the
     * account id.
     */
    private void publishLoginInfo(String accessToken, String refreshToken, String npsso) {
        Response userAccountResponse = null;
        Response userProfileUrlResponse = null;
        PsnLoginInfo loginInfo = null;
        String error = null;

        Request getUserAccountRequest = new Request.Builder()
                .url("https://auth.api.sonyentertainmentnetwork.com/2.0/oauth/token/" + accessToken)
                .addHeader("Authorization", getBasicAuthorization()).build();
        try {
            OkHttpClient httpClient = HttpUtil.getOkHttpClient();
            userAccountResponse = httpClient.newCall(getUserAccountRequest).execute();
            ResponseBody userAccountResponseBody = userAccountResponse.body();
            if (userAccountResponse.isSuccessful() && userAccountResponseBody != null) {
                JSONObject userAccountJsonObject = new JSONObject(new String(userAccountResponseBody.bytes(), StandardCharsets.UTF_8));
                String onlineId = userAccountJsonObject.getString("online_id");
                long accountId = AccountIdUtil.parse(userAccountJsonObject.getString("user_id"));
                if (!AccountIdUtil.isSet(accountId)) {
                    // A zero id means user_id was blank, non-numeric or out of range. Throwing
                    // routes this to the catch, so it is reported like any other failure.
                    throw new IllegalStateException("The account response held no usable account id");
                }

                // A null npsso marks the OAuth-code path, which has no npsso to resolve metadata
                // from. A null metadata result is tolerated below, and its three fields become
                // null.
                PsnUtil.PsnApiMetadata psnApiMetadata = npsso == null
                        ? PsnUtil.resolvePsnApiMetadataViaBrowser(accountId)
                        : PsnUtil.resolvePsnApiMetadataFromNpsso(accountId, npsso);

                Request getUserProfileRequest = new Request.Builder()
                        .url("https://asm.np.community.playstation.net/asm/v1/apps/me/baseUrls/userProfile")
                        .addHeader("Authorization", "Bearer ".concat(accessToken))
                        .get().build();

                userProfileUrlResponse = httpClient.newCall(getUserProfileRequest).execute();
                ResponseBody userProfileUrlResponseBody = userProfileUrlResponse.body();

                // A failed profile-URL request is not fatal: the URL stays null and the login
                // still succeeds.
                String userProfileUrl = null;
                if (userProfileUrlResponse.isSuccessful() && userProfileUrlResponseBody != null) {
                    JSONObject userProfileUrlDataObject = new JSONObject(new String(userProfileUrlResponseBody.bytes(), StandardCharsets.UTF_8));
                    userProfileUrl = userProfileUrlDataObject.getString("url");
                }

                loginInfo = new PsnLoginInfo(
                        onlineId,
                        accountId,
                        accessToken,
                        refreshToken,
                        userProfileUrl,
                        psnApiMetadata == null ? null : psnApiMetadata.avatarUrl(),
                        psnApiMetadata == null ? null : psnApiMetadata.psnApiAccessToken(),
                        psnApiMetadata == null ? null : psnApiMetadata.psnApiRefreshToken(),
                        npsso
                );
            } else {
                error = "Account response was not successful. Status " + userAccountResponse.code();
            }
        } catch (Exception e) {
            error = e.toString();
        } finally {
            // Either response may still be null if an earlier step failed, which close tolerates.
            close(userAccountResponse);
            close(userProfileUrlResponse);
        }

        // loginInfo is assigned only after every required step succeeded, so null here always
        // means failure. "unknown error" covers the case where no message was captured.
        if (loginInfo == null) {
            publish(PSN_OAUTH_ERROR_TOKEN, error == null ? "unknown error" : error);
        } else {
            publish(PSN_OAUTH_RESULT_TOKEN, loginInfo);
        }
    }

    /**
     * Builds the client's HTTP Basic header: the id:secret pair as ISO-8859-1 bytes,
     * Base64-encoded and prefixed with "Basic ".
     */
    private static String getBasicAuthorization() {
        return "Basic " + Base64.getEncoder().encodeToString("YOUR_CLIENT_ID:YOUR_CLIENT_SECRET".getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Null-tolerant close that swallows exceptions, so cleanup in a finally block cannot replace
     * the outcome already chosen.
     */
    private static void close(Response response) {
        if (response != null) {
            try {
                response.close();
            } catch (Exception ignored) {
            }
        }
    }

}
