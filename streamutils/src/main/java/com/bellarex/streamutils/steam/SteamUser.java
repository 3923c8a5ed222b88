package com.bellarex.streamutils.steam;

import java.nio.file.Path;

/**
 * One directory below the {@code userdata} directory of a Steam installation.
 *
 * <p>The 64 bit Steam ID is the account ID plus {@link #STEAM_ID64_BASE}.
 *
 * @param steamId64         64 bit Steam ID
 * @param accountId         account ID
 * @param accountName       account name, may be unknown
 * @param personaName       display name, may be unknown
 * @param mostRecent        whether this is the most recently used account
 * @param timestamp         timestamp of the account
 * @param userDataDirectory the directory itself
 */
public record SteamUser(
        long steamId64,
        long accountId,
        String accountName,
        String personaName,
        boolean mostRecent,
        long timestamp,
        Path userDataDirectory) {

    /** Offset between an account ID and the lowest 64 bit Steam ID. */
    public static final long STEAM_ID64_BASE = 76561197960265728L;

    /** The {@code config} directory that contains {@code shortcuts.vdf} and {@code grid/}. */
    public Path configDirectory() {
        // Derived only from userDataDirectory, never checked for existence.
        return userDataDirectory.resolve("config");
    }

    /** The shortcut file of this user. */
    public Path shortcutsFile() {
        return configDirectory().resolve("shortcuts.vdf");
    }

    /** The artwork directory of this user. */
    public Path gridDirectory() {
        return configDirectory().resolve("grid");
    }

    /** The name best suited for display to a human. */
    public String displayName() {
        // Blank names are skipped; the numeric account ID is the last fallback, so the result is
        // never empty.
        if (personaName != null && !personaName.isBlank()) {
            return personaName;
        }
        if (accountName != null && !accountName.isBlank()) {
            return accountName;
        }
        return String.valueOf(accountId);
    }
}
