/*
 * Caches one recent-played game per account and console type, and for a PS5 also per console id,
 * in a map keyed by strings built by createKey. Adds pass through isValid and isContentEqual, and
 * the returned boolean tells the caller whether the map changed. RecentPlayedGameInfo is the
 * immutable entry, which can also be built from the remote-play RecentPlayedGame.
 */
package com.bellarex.psplay.preference;

import com.bellarex.psplay.util.AccountIdUtil;
import com.bellarex.remoteplay.data.RecentPlayedGame;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class RecentPlayedGameModel {

    /**
     * Reached only through getRecentPlayedGames, which replaces a null map with an empty one.
     */
    private Map<String, RecentPlayedGameInfo> recentPlayedGames;

    public RecentPlayedGameModel(Map<String, RecentPlayedGameInfo> recentPlayedGames) {
        this.recentPlayedGames = new HashMap<>(recentPlayedGames);
    }

    public RecentPlayedGameInfo getRecentPlayedGame(long accountId, boolean isPS5) {
        // Without a console id the key covers only account and type, for example "42:PS5".
        return getRecentPlayedGame(accountId, isPS5, null);
    }

    public RecentPlayedGameInfo getRecentPlayedGame(long accountId, boolean isPS5, String consoleId) {
        return getRecentPlayedGames().get(createKey(accountId, isPS5, consoleId));
    }

    /**
     * Returns true only when the entry was stored. Invalid input and unchanged content both return
     * false; because isContentEqual ignores the timestamp, a newer entry with the same content
     * keeps the older stored timestamp.
     */
    public boolean addOrUpdateRecentPlayedGame(RecentPlayedGameInfo recentPlayedGameInfo) {
        if (recentPlayedGameInfo != null && recentPlayedGameInfo.isValid()) {
            String key = createKey(recentPlayedGameInfo.getAccountId(), recentPlayedGameInfo.isPS5(), recentPlayedGameInfo.getConsoleId());
            Map<String, RecentPlayedGameInfo> games = getRecentPlayedGames();
            RecentPlayedGameInfo cached = games.get(key);
            if (cached != null && cached.isContentEqual(recentPlayedGameInfo)) {
                return false;
            }
            games.put(key, recentPlayedGameInfo);
            return true;
        }
        return false;
    }

    public boolean removeRecentPlayedGame(long accountId, boolean isPS5, String consoleId) {
        return getRecentPlayedGames().remove(createKey(accountId, isPS5, consoleId)) != null;
    }

    public boolean removeRecentPlayedGamesByAccountId(long accountId) {
        // The colon ends the prefix, so removing account 4 leaves the keys of account 42 alone.
        return getRecentPlayedGames().keySet().removeIf(key -> key.startsWith(accountId + ":"));
    }

    private Map<String, RecentPlayedGameInfo> getRecentPlayedGames() {
        if (recentPlayedGames == null) {
            recentPlayedGames = new HashMap<>();
        }
        return recentPlayedGames;
    }

    private static String createKey(long accountId, boolean isPS5, String consoleId) {
        // (42, true, "abc") gives "42:PS5:abc". A PS4, or a null or blank console id, drops the
        // suffix: (42, false, "abc") gives "42:PS4".
        String typeKey = accountId + ":" + (isPS5 ? "PS5" : "PS4");
        return isPS5 && consoleId != null && !consoleId.isBlank() ? typeKey + ":" + consoleId : typeKey;
    }

    public static class RecentPlayedGameInfo {

        private final long accountId;
        private final boolean isPS5;
        private final String consoleId;
        private final String localizedName;
        private final String localizedImageUrl;
        private final String category;
        private final long lastUpdatedTimestamp;

        public RecentPlayedGameInfo(long accountId, boolean isPS5, String localizedName, String localizedImageUrl, String category, long lastUpdatedTimestamp) {
            this(accountId, isPS5, null, localizedName, localizedImageUrl, category, lastUpdatedTimestamp);
        }

        public RecentPlayedGameInfo(long accountId, boolean isPS5, String consoleId, String localizedName, String localizedImageUrl, String category, long lastUpdatedTimestamp) {
            this.accountId = accountId;
            this.isPS5 = isPS5;
            this.consoleId = consoleId;
            this.localizedName = localizedName;
            this.localizedImageUrl = localizedImageUrl;
            this.category = category;
            this.lastUpdatedTimestamp = lastUpdatedTimestamp;
        }

        /**
         * Returns null for null input. The console id is not carried over, so these entries use
         * the per-type key.
         */
        public static RecentPlayedGameInfo fromRecentPlayedGame(RecentPlayedGame recentPlayedGame) {
            if (recentPlayedGame == null) {
                return null;
            }

            return new RecentPlayedGameInfo(
                    recentPlayedGame.getAccountId(),
                    recentPlayedGame.isPS5(),
                    null,
                    recentPlayedGame.getLocalizedName(),
                    recentPlayedGame.getLocalizedImageUrl(),
                    recentPlayedGame.getCategory(),
                    recentPlayedGame.getLastUpdatedTimestamp());
        }

        public long getAccountId() {
            return accountId;
        }

        public boolean isPS5() {
            return isPS5;
        }

        public String getConsoleId() {
            return consoleId;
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

        /**
         * Needs a set account id and a non-blank name; the image URL and category may be null.
         */
        public boolean isValid() {
            return AccountIdUtil.isSet(accountId)
                    && localizedName != null
                    && !localizedName.isBlank();
        }

        /**
         * An age below zero, meaning a timestamp in the future, counts as not fresh. An entry
         * updated 1000 ms ago is fresh for a maximum of 5000 but not for 500.
         */
        public boolean isFresherThan(long maxAgeInMs) {
            long age = System.currentTimeMillis() - lastUpdatedTimestamp;
            return age >= 0 && age <= maxAgeInMs;
        }

        /**
         * Leaves out lastUpdatedTimestamp, so entries that differ only in their time count as
         * equal.
         */
        public boolean isContentEqual(RecentPlayedGameInfo other) {
            return other != null
                    && accountId == other.accountId
                    && isPS5 == other.isPS5
                    && Objects.equals(consoleId, other.consoleId)
                    && Objects.equals(localizedName, other.localizedName)
                    && Objects.equals(localizedImageUrl, other.localizedImageUrl)
                    && Objects.equals(category, other.category);
        }

    }
}
