/*
 * Outcome of loading recently played games: a status plus a game list and a map of console
 * strings. The LOADED factory is the only one that carries data. Every other factory returns empty
 * immutable collections, so callers can branch on the status alone.
 */
package com.bellarex.psplay.data;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public record RecentlyPlayedGamesResult(RecentlyPlayedGamesResult.Status status,
                                        List<RecentlyPlayedGame> games,
                                        Map<String, String> consoleDuids) {

    public enum Status {
        LOADED,
        UNAVAILABLE,
        TOKEN_EXPIRED,
        PSN_UNREACHABLE
    }

    /**
     * A null argument becomes an empty collection, and other arguments are copied into
     * unmodifiable ones. List.copyOf and Map.copyOf throw NullPointerException on null elements,
     * keys or values.
     */
    public static RecentlyPlayedGamesResult loaded(List<RecentlyPlayedGame> games,
                                                   Map<String, String> consoleDuids) {
        return new RecentlyPlayedGamesResult(Status.LOADED,
                games == null ? Collections.emptyList() : List.copyOf(games),
                consoleDuids == null ? Collections.emptyMap() : Map.copyOf(consoleDuids));
    }

    public static RecentlyPlayedGamesResult unavailable() {
        return new RecentlyPlayedGamesResult(Status.UNAVAILABLE,
                Collections.emptyList(),
                Collections.emptyMap());
    }

    public static RecentlyPlayedGamesResult tokenExpired() {
        return new RecentlyPlayedGamesResult(Status.TOKEN_EXPIRED,
                Collections.emptyList(),
                Collections.emptyMap());
    }

    public static RecentlyPlayedGamesResult psnUnreachable() {
        return new RecentlyPlayedGamesResult(Status.PSN_UNREACHABLE,
                Collections.emptyList(),
                Collections.emptyMap());
    }

}
