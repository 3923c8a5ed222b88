/*
 * One game entry: its title id, name, artwork and category, the console it belongs to by id,
 * nickname and duid, its last-played millisecond value and a recently-played flag.
 */
package com.bellarex.psplay.data;

public record RecentlyPlayedGame(String titleId,
                                 String name,
                                 String artworkUrl,
                                 String category,
                                 String consoleId,
                                 String consoleNickname,
                                 String duid,
                                 long lastPlayedMillis,
                                 boolean recentlyPlayed) {
}
