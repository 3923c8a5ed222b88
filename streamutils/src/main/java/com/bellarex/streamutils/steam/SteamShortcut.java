package com.bellarex.streamutils.steam;

import java.util.List;

/**
 * A single Steam shortcut entry.
 *
 * @param index         the string index key of the entry
 * @param appId         the app id
 * @param appName       display name shown in the Steam library
 * @param exe           path of the executable Steam launches
 * @param startDir      working directory passed to the executable
 * @param launchOptions command-line arguments
 * @param tags          library tags
 */
public record SteamShortcut(
        String index,
        long appId,
        String appName,
        String exe,
        String startDir,
        String launchOptions,
        List<String> tags) {

    public SteamShortcut {
        // A null tag list becomes empty, and the copy is immutable, so later changes to the
        // caller's list do not show in the record.
        tags = tags == null ? List.of() : List.copyOf(tags);
    }
}
