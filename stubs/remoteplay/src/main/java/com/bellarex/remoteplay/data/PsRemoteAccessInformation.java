// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.data;

/**
 * What an internet connect or registration needs: the remote-play access token, the console's device id
 * (PS5 only) and the account's online id.
 */
public class PsRemoteAccessInformation {
    private final String accessToken;
    private final String duid;
    private final String onlineId;

    public PsRemoteAccessInformation(String accessToken, String onlineId) {
        this(accessToken, null, onlineId);
    }

    public PsRemoteAccessInformation(String accessToken, String duid, String onlineId) {
        this.accessToken = accessToken;
        this.duid = duid;
        this.onlineId = onlineId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getDuid() {
        return duid;
    }

    public String getOnlineId() {
        return onlineId;
    }
}
