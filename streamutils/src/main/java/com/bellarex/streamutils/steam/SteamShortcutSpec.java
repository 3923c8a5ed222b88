package com.bellarex.streamutils.steam;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

/**
 * The state a non-Steam shortcut entry is brought into.
 *
 * <p>{@code exePath} and {@code identityTokens} make up the identity an entry is
 * recognized by.
 *
 * @param appName        name shown in the Steam library
 * @param exePath        executable started by the shortcut, stored quoted
 * @param startDir       working directory
 * @param launchOptions  arguments passed to the executable
 * @param iconPath       optional local icon path, {@code null} leaves an existing icon untouched
 * @param tags           tags that are appended to an existing entry, never removed
 * @param identityTokens substrings that have to be contained in the launch options of the
 *                       entry this library owns
 */
public record SteamShortcutSpec(
        String appName,
        Path exePath,
        Path startDir,
        String launchOptions,
        Path iconPath,
        List<String> tags,
        List<String> identityTokens) {

    public SteamShortcutSpec {
        Objects.requireNonNull(appName, "appName");
        Objects.requireNonNull(exePath, "exePath");
        Objects.requireNonNull(startDir, "startDir");
        Objects.requireNonNull(launchOptions, "launchOptions");
        if (appName.isBlank()) {
            throw new IllegalArgumentException("appName must not be blank");
        }
        // Copied so later changes to the caller's list cannot alter the spec; null becomes empty.
        tags = tags == null ? List.of() : List.copyOf(tags);
        identityTokens = identityTokens == null ? List.of() : List.copyOf(identityTokens);
        // Without a token every entry with the same executable would count as owned.
        if (identityTokens.isEmpty()) {
            throw new IllegalArgumentException(
                    "At least one identity token is required to recognize the entry later");
        }
        for (String token : identityTokens) {
            if (token == null || token.isBlank()) {
                throw new IllegalArgumentException("An identity token must not be blank");
            }
            // Otherwise the written entry could never be recognized as owned again and every
            // upsert would create a duplicate.
            if (!launchOptions.contains(token)) {
                throw new IllegalArgumentException(
                        "The launch options do not contain the identity token " + token);
            }
        }
    }

    /** A copy of this spec carrying another icon. */
    public SteamShortcutSpec withIcon(Path icon) {
        // The constructor runs again, so the copy is validated like the original.
        return new SteamShortcutSpec(appName, exePath, startDir, launchOptions, icon, tags, identityTokens);
    }
}
