/*
 * Maps a registration model to the four strings the console catalog writes. It returns null for a
 * null console, or when normalizeMac returns null for its MAC, so callers can skip the entry.
 */
package com.bellarex.psplay.integration;

import com.bellarex.psplay.launch.LaunchArgumentParser;
import com.bellarex.remoteplay.registration.PSRegistrationModel;

/** Normalized console identity for the integration selection catalog. */
public record ExportedConsole(String consoleId, String displayName, String nickname, String deviceType) {
    public static ExportedConsole of(PSRegistrationModel console) {
        if (console == null) {
            return null;
        }
        String consoleId = LaunchArgumentParser.normalizeMac(console.getMac());
        if (consoleId == null) {
            return null;
        }
        // A null nickname becomes "". The display name falls back to it when the custom name is
        // null or empty, so with neither set, both are "".
        String nickname = console.getNickname() == null ? "" : console.getNickname();
        String customName = console.getCustomName();
        String displayName = customName == null || customName.isEmpty() ? nickname : customName;
        // deviceType is "PS5" when isPS5 is true and "PS4" in every other case.
        return new ExportedConsole(consoleId, displayName, nickname, console.isPS5() ? "PS5" : "PS4");
    }
}
