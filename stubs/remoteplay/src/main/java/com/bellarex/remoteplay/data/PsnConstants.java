// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.data;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Addresses of the account services. A run points these host names at the web-services stand-in
 * (stubs/web-services) with -Djdk.net.hosts.file and trusts it with -Djavax.net.ssl.trustStore.
 */
public final class PsnConstants {
    /** Sign-in and tokens of the remote-play client (the host the program's own token calls use). */
    public static final String REMOTE_PLAY_AUTH_BASE = "https://auth.api.sonyentertainmentnetwork.com/2.0/oauth";
    /** The remote-play client's redirect after sign-in (the one the program sends with the code). */
    public static final String REMOTE_PLAY_REDIRECT = "https://remoteplay.dl.playstation.net/remoteplay/redirect";
    /** Sign-in and tokens of the web-API client. */
    public static final String WEB_API_AUTH_BASE = "https://ca.account.sony.com/api/authz/v3/oauth";
    /** The account web API: consoles, played titles, commands, profiles. */
    public static final String WEB_API_BASE = "https://m.np.playstation.com/api";

    private PsnConstants() {
    }

    /**
     * Browser login URL for the remote-play client; its redirect carries "?code=".
     */
    public static String getAuthUrl(String fakeDuid) {
        return REMOTE_PLAY_AUTH_BASE + "/authorize?response_type=code&client_id=remoteplay&duid="
                + URLEncoder.encode(fakeDuid == null ? "" : fakeDuid, StandardCharsets.UTF_8)
                + "&redirect_uri=" + URLEncoder.encode(REMOTE_PLAY_REDIRECT, StandardCharsets.UTF_8);
    }
}
