/*
 * Holds a signed-in account's identity, profile links and several token sets, none of which can
 * change after construction. The short constructor leaves the avatar, the PSN API tokens and the
 * NPSSO null. toString prints only whether tokens and the avatar are present, never their values.
 */
package com.bellarex.psplay.data;

public class PsnLoginInfo {

    private final String onlineId;
    /**
     * Stored boxed, but both constructors take a primitive long, so it is never null when built
     * here.
     */
    private final Long accountId;
    private final String accessToken;
    private final String refreshToken;
    private final String profileUrl;
    private final String avatarUrl;

    // Direct tokens for the PSN API
    private final String psnApiAccessToken;
    private final String psnApiRefreshToken;

    // NPSSO cookie
    private final String npsso;

    /**
     * Passes null for the avatar URL, both PSN API tokens and the NPSSO value.
     */
    public PsnLoginInfo(String onlineId, long accountId, String accessToken, String refreshToken, String profileUrl) {
        this(onlineId, accountId, accessToken, refreshToken, profileUrl, null, null, null, null);
    }

    public PsnLoginInfo(String onlineId, long accountId, String accessToken, String refreshToken,
                        String profileUrl, String avatarUrl, String psnApiAccessToken, String psnApiRefreshToken,
                        String npsso) {
        this.onlineId = onlineId;
        this.accountId = accountId;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.profileUrl = profileUrl;
        this.avatarUrl = avatarUrl;
        this.psnApiAccessToken = psnApiAccessToken;
        this.psnApiRefreshToken = psnApiRefreshToken;
        this.npsso = npsso;
    }

    // Getters
    public String getOnlineId() { return onlineId; }
    public Long getAccountId() { return accountId; }
    public String getAccessToken() { return accessToken; }
    public String getRefreshToken() { return refreshToken; }
    public String getProfileUrl() { return profileUrl; }
    public String getAvatarUrl() { return avatarUrl; }
    public String getPsnApiAccessToken() { return psnApiAccessToken; }
    public String getPsnApiRefreshToken() { return psnApiRefreshToken; }
    public String getNpsso() { return npsso; }

    @Override
    public String toString() {
        // hasPsnApiTokens checks only the PSN API access token, and the NPSSO value is left out of
        // the output entirely.
        return "PsnLoginInfo{" +
                "onlineId='" + onlineId + '\'' +
                ", accountId=" + accountId +
                ", hasAccessToken=" + (accessToken != null) +
                ", hasRefreshToken=" + (refreshToken != null) +
                ", profileUrl='" + profileUrl + '\'' +
                ", hasAvatarUrl=" + (avatarUrl != null) +
                ", hasPsnApiTokens=" + (psnApiAccessToken != null) +
                '}';
    }
}
