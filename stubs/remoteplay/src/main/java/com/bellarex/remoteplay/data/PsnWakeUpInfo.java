// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.data;

/**
 * Account details for waking a console through the online service.
 */
public class PsnWakeUpInfo {
    private final String onlineId;
    private final long accountId;
    private final String nickname;
    private final String profileUrl;
    private final String accessToken;

    public PsnWakeUpInfo(String onlineId, long accountId, String nickname, String profileUrl, String accessToken) {
        this.onlineId = onlineId;
        this.accountId = accountId;
        this.nickname = nickname;
        this.profileUrl = profileUrl;
        this.accessToken = accessToken;
    }

    public String getOnlineId() {
        return onlineId;
    }

    public long getAccountId() {
        return accountId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
