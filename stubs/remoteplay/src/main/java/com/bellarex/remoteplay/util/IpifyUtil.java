// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.util;

import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

/**
 * Asks an IP-echo service for this network's public address (a run points its host at the web-services stand-in).
 */
public final class IpifyUtil {
    private IpifyUtil() {
    }

    /** ipv4: ask for the IPv4 address. Throws when the service cannot be reached or refuses. */
    public static String getPublicIp(boolean ipv4) throws IOException {
        String url = ipv4 ? "https://api.ipify.org/?format=text" : "https://api64.ipify.org/?format=text";
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = HttpUtil.getOkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("public IP lookup answered " + response.code());
            }
            return response.body().string().trim();
        }
    }
}
