/*
 * Keeps an in-memory map of per-account sign-in data, keyed by account id. Each entry is a mutable
 * TokenInfo that holds the link tokens, the profile and avatar URLs, the psnApi token pair, an
 * npsso value, and a small expiry-warning state. The map is the model's own copy, so later changes
 * to the caller's map do not reach it. Lookups and the list view hand out the live TokenInfo
 * objects, so changes made to them show up in the model without calling addOrUpdateTokenInfo
 * again.
 */
package com.bellarex.psplay.preference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TokenModel {

    /**
     * Owned HashMap built in the constructor; iteration order is not defined.
     */
    private final Map<Long, TokenInfo> tokenModels;

    public TokenModel(Map<Long, TokenInfo> tokenModels) {
        this.tokenModels = new HashMap<>(tokenModels);
    }

    /**
     * Builds a new list on each call, so adding or removing entries does not disturb a list
     * already returned, but its elements are the stored objects themselves.
     */
    public List<TokenInfo> getAllTokenData() {
        return new ArrayList<>(tokenModels.values());
    }

    /**
     * Replaces any earlier entry for the same id as a whole; it does not merge. updateTokenInfo is
     * the merge.
     */
    public void addOrUpdateTokenInfo(long accountId, TokenInfo tokenInfo) {
        tokenModels.put(accountId, tokenInfo);
    }

    /**
     * Returns false when no entry existed, and also when the id was mapped to null.
     */
    public boolean removeTokenInfo(long accountId) {
        return tokenModels.remove(accountId) != null;
    }

    /**
     * Returns null when the account has no entry.
     */
    public TokenInfo getTokenInfoForAccountId(long accountId) {
        return tokenModels.get(Long.valueOf(accountId));
    }

    /**
     * The account id and online id are fixed at construction; every other field can change through
     * the setters, updateTokenInfo or unlinkFromPsn.
     */
    public static class TokenInfo {
        private final long accountId;
        private final String onlineId;
        private String accessToken;
        private String refreshToken;
        private String psnProfileUrl;
        private String psnAvatarUrl;
        private String psnApiAccessToken;
        private String psnApiRefreshToken;
        private String npsso;
        private long lastRefreshTimestamp;
        /**
         * Zero means not marked expired; otherwise it holds the epoch milliseconds at which
         * markPsnApiTokenExpired first ran.
         */
        private long psnApiTokenExpiredTimestamp;
        private boolean psnApiTokenExpiryDismissed;

        /**
         * Leaves the avatar URL, the psnApi tokens and npsso null; the expiry fields start at 0
         * and false.
         */
        public TokenInfo(long accountId, String onlineId, String accessToken, String refreshToken,
                         String psnProfileUrl, long lastRefreshTimestamp) {
            this(accountId, onlineId, accessToken, refreshToken, psnProfileUrl,
                    null, null, null, null, lastRefreshTimestamp);
        }

        public TokenInfo(long accountId, String onlineId, String accessToken, String refreshToken,
                         String psnProfileUrl, String psnAvatarUrl, String psnApiAccessToken,
                         String psnApiRefreshToken, String npsso, long lastRefreshTimestamp) {
            this.accountId = accountId;
            this.onlineId = onlineId;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.psnProfileUrl = psnProfileUrl;
            this.psnAvatarUrl = psnAvatarUrl;
            this.psnApiAccessToken = psnApiAccessToken;
            this.psnApiRefreshToken = psnApiRefreshToken;
            this.npsso = npsso;
            this.lastRefreshTimestamp = lastRefreshTimestamp;
        }

        public long getAccountId() {
            return accountId;
        }

        public String getOnlineId() {
            return onlineId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        public String getPsnProfileUrl() {
            return psnProfileUrl;
        }

        public String getPsnAvatarUrl() {
            return psnAvatarUrl;
        }

        public String getPsnApiAccessToken() {
            return psnApiAccessToken;
        }

        public String getPsnApiRefreshToken() {
            return psnApiRefreshToken;
        }

        public String getNpsso() {
            return npsso;
        }

        public long getLastRefreshTimestamp() {
            return lastRefreshTimestamp;
        }

        /**
         * A blank string such as "  " counts as missing, the same as null.
         */
        public boolean isValidTokenInfo() {
            return accessToken != null && !accessToken.isBlank() &&
                   refreshToken != null && !refreshToken.isBlank() &&
                   psnProfileUrl != null && !psnProfileUrl.isBlank();
        }

        /**
         * Looks only at the access token; a refresh token alone does not count.
         */
        public boolean hasPsnApiTokens() {
            return psnApiAccessToken != null && !psnApiAccessToken.isBlank();
        }

        public boolean hasNpsso() {
            return npsso != null && !npsso.isBlank();
        }

        public boolean hasExpiredPsnApiToken() {
            return psnApiTokenExpiredTimestamp > 0L;
        }

        public boolean isPsnApiTokenExpiryDismissed() {
            return psnApiTokenExpiryDismissed;
        }

        /**
         * True only for a linked account that has no psnApi access token and no npsso and is not
         * already marked expired, so this and hasExpiredPsnApiToken are never true together.
         */
        public boolean hasMissingPsnApiToken() {
            return isValidTokenInfo() && !hasPsnApiTokens() && !hasNpsso() && !hasExpiredPsnApiToken();
        }

        /**
         * Example: after markPsnApiTokenExpired this is true; after dismissPsnApiTokenExpiry it is
         * false, and it stays false until the expiry state is cleared and then marked or missing
         * again.
         */
        public boolean isPsnApiTokenWarningPending() {
            return (hasExpiredPsnApiToken() || hasMissingPsnApiToken()) && !psnApiTokenExpiryDismissed;
        }

        /**
         * Keeps the first timestamp. A repeat call also leaves an earlier dismissal in place.
         */
        public void markPsnApiTokenExpired() {
            if (hasExpiredPsnApiToken()) {
                return;
            }
            psnApiTokenExpiredTimestamp = System.currentTimeMillis();
            psnApiTokenExpiryDismissed = false;
        }

        public void dismissPsnApiTokenExpiry() {
            psnApiTokenExpiryDismissed = true;
        }

        /**
         * Copies the expiry state of an older object, such as the one being replaced for the same
         * account. A null argument throws NullPointerException.
         */
        public void inheritPsnApiTokenExpiry(TokenInfo previousTokenInfo) {
            psnApiTokenExpiredTimestamp = previousTokenInfo.psnApiTokenExpiredTimestamp;
            psnApiTokenExpiryDismissed = previousTokenInfo.psnApiTokenExpiryDismissed;
        }

        /**
         * Only a non-blank access token clears the expiry state; passing null or blank leaves it
         * as it was.
         */
        public void setPsnApiTokens(String psnApiAccessToken, String psnApiRefreshToken) {
            this.psnApiAccessToken = psnApiAccessToken;
            this.psnApiRefreshToken = psnApiRefreshToken;
            if (psnApiAccessToken != null && !psnApiAccessToken.isBlank()) {
                clearPsnApiTokenExpiry();
            }
        }

        public void setPsnAvatarUrl(String psnAvatarUrl) {
            this.psnAvatarUrl = psnAvatarUrl;
        }

        public void setNpsso(String npsso) {
            this.takeOverNpsso(npsso);
        }

        /**
         * Leaves the expiry state untouched.
         */
        public void clearPsnApiTokens() {
            this.psnApiAccessToken = null;
            this.psnApiRefreshToken = null;
        }

        public void clearNpsso() {
            this.npsso = null;
        }

        /**
         * The expiry state is cleared only for a non-blank value that differs from the stored one.
         * Setting the same npsso again, or null, keeps it.
         */
        private void takeOverNpsso(String npsso) {
            boolean newNpsso = npsso != null && !npsso.isBlank() && !npsso.equals(this.npsso);
            this.npsso = npsso;
            if (newNpsso) {
                clearPsnApiTokenExpiry();
            }
        }

        private void clearPsnApiTokenExpiry() {
            psnApiTokenExpiredTimestamp = 0L;
            psnApiTokenExpiryDismissed = false;
        }

        /**
         * Clears everything except the account id and online id. Afterwards isValidTokenInfo is
         * false, so hasMissingPsnApiToken is false as well.
         */
        public void unlinkFromPsn() {
            this.accessToken = null;
            this.refreshToken = null;
            this.psnProfileUrl = null;
            this.psnAvatarUrl = null;
            this.psnApiAccessToken = null;
            this.psnApiRefreshToken = null;
            this.npsso = null;
            this.lastRefreshTimestamp = 0L;
            clearPsnApiTokenExpiry();
        }

        /**
         * The access token, refresh token, profile URL and timestamp are always overwritten, even
         * with null. The optional fields change only when the source value is non-null. Unlike
         * setPsnApiTokens, a non-null but blank psnApi access token here still clears the expiry
         * state.
         */
        public void updateTokenInfo(TokenInfo tokenInfo) {
            this.accessToken = tokenInfo.getAccessToken();
            this.refreshToken = tokenInfo.getRefreshToken();
            this.psnProfileUrl = tokenInfo.getPsnProfileUrl();
            this.lastRefreshTimestamp = tokenInfo.getLastRefreshTimestamp();
            if (tokenInfo.getPsnAvatarUrl() != null) {
                this.psnAvatarUrl = tokenInfo.getPsnAvatarUrl();
            }
            if (tokenInfo.getPsnApiAccessToken() != null) {
                this.psnApiAccessToken = tokenInfo.getPsnApiAccessToken();
                clearPsnApiTokenExpiry();
            }
            if (tokenInfo.getPsnApiRefreshToken() != null) {
                this.psnApiRefreshToken = tokenInfo.getPsnApiRefreshToken();
            }
            if (tokenInfo.getNpsso() != null) {
                this.takeOverNpsso(tokenInfo.getNpsso());
            }
        }
    }
}
