// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.data;

/**
 * The most recently played game of an account on one console generation.
 */
public class RecentPlayedGame {
    private final long accountId;
    private final boolean ps5;
    private final String localizedName;
    private final String localizedImageUrl;
    private final String category;
    private final long lastUpdatedTimestamp;

    public RecentPlayedGame(long accountId, boolean ps5, String localizedName, String localizedImageUrl,
                            String category, long lastUpdatedTimestamp) {
        this.accountId = accountId;
        this.ps5 = ps5;
        this.localizedName = localizedName;
        this.localizedImageUrl = localizedImageUrl;
        this.category = category;
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    public long getAccountId() {
        return accountId;
    }

    public boolean isPS5() {
        return ps5;
    }

    public String getLocalizedName() {
        return localizedName;
    }

    public String getLocalizedImageUrl() {
        return localizedImageUrl;
    }

    public String getCategory() {
        return category;
    }

    public long getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    public boolean isValid() {
        return accountId != 0 && localizedName != null && !localizedName.isBlank();
    }
}
