package com.bellarex.streamutils.steam;

import java.nio.file.Path;

/**
 * An install folder of the client.
 *
 * @param root       the folder holding {@code userdata/} and {@code config/}
 * @param executable the program that starts the client or passes it a switch
 */
public record SteamInstallation(Path root, Path executable) {
}
