// Replacement for the connection library, written for this build from its callers in 004_psplay; not the original library.
package com.bellarex.remoteplay.data;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Addresses of the account sign-in service. The base address comes from the system property
 * "remoteplay.account.url" (default: a sign-in stand-in on this machine), never from a fixed internet host.
 */
public final class PsnConstants {
    private PsnConstants() {
    }

    public static String getAccountBaseUrl() {
        return System.getProperty("remoteplay.account.url", "http://127.0.0.1:8787");
    }

    /**
     * Browser login URL for the remote-play client; its redirect carries "?code=".
     */
    public static String getAuthUrl(String fakeDuid) {
        return getAccountBaseUrl() + "/oauth/authorize?response_type=code&client=remoteplay&duid="
                + URLEncoder.encode(fakeDuid == null ? "" : fakeDuid, StandardCharsets.UTF_8);
    }
}
