/*
 * Builds the app's file locations. Most sit under the base directory reported by Launcher, while
 * the DLSS and RTX Video directories sit under the per-user local app-data directory when one is
 * available. Every method only builds a path and creates nothing on disk.
 */
package com.bellarex.psplay.util;

import com.bellarex.psplay.Launcher;

import java.nio.file.Path;
import java.nio.file.Paths;

public class AppPathUtil {
    private AppPathUtil() {
    }

    public static Path getAppDataDir() {
        return Paths.get(Launcher.getPSPlayBasePath());
    }

    /**
     * Falls back to the base directory when LOCALAPPDATA is unset or blank, or when the base path
     * has no file name, such as a filesystem root. Otherwise the base directory's last name is
     * reused under LOCALAPPDATA. For example, base D:\Apps\PSPlay maps to LOCALAPPDATA\PSPlay.
     */
    public static Path getLocalAppDataDir() {
        String localAppData = System.getenv("LOCALAPPDATA");
        Path appData = getAppDataDir();
        if (localAppData == null || localAppData.isBlank() || appData.getFileName() == null) {
            return appData;
        }
        return Paths.get(localAppData, appData.getFileName().toString());
    }

    public static Path getDlss5Dir() {
        return getLocalAppDataDir().resolve("DLSS5");
    }

    public static Path getDlss45Dir() {
        return getLocalAppDataDir().resolve("DLSS45");
    }

    public static Path getRtxVideoDir() {
        return getLocalAppDataDir().resolve("RTXVideo");
    }

    public static Path getStoragePath() {
        return getAppDataDir().resolve("Data");
    }

    /**
     * The console id becomes the file name as-is, with ".jpg" appended. For example, "abc"
     * resolves to Thumbnails/abc.jpg.
     */
    public static Path getConsoleThumbnailPath(String consoleId) {
        return getAppDataDir().resolve("Thumbnails").resolve(consoleId + ".jpg");
    }

    public static Path getGameArtworkDir() {
        return getAppDataDir().resolve("GameArtwork");
    }

    public static Path getAvatarDir() {
        return getAppDataDir().resolve("Avatars");
    }

    public static Path getCustomShaderDir() {
        return getAppDataDir().resolve("Shaders");
    }

    public static Path getShortcutIconDir() {
        return getAppDataDir().resolve("Shortcuts");
    }

    public static Path getCustomGamecontrollerDir() {
        return getAppDataDir().resolve("Gamecontroller");
    }
}
