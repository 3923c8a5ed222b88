package com.bellarex.streamutils.steam;

/**
 * The identity of a shortcut: a Steam app id, plus the profile and index
 * addressing it.
 *
 * @param index the string entry key of the shortcut
 */
public record SteamShortcutIdentity(
        long appId,
        SteamUser user,
        String index) {
}
