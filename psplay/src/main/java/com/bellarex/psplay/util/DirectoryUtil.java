/*
 * Opens a folder in the system file browser, trying AWT Desktop first and falling back to JavaFX
 * HostServices, which must have been stored beforehand through setHostServices.
 */
package com.bellarex.psplay.util;

import java.awt.Desktop;
import java.io.File;

import javafx.application.HostServices;

import org.tinylog.Logger;

public class DirectoryUtil {
    private static HostServices hostServices;

    private DirectoryUtil() {
    }

    public static void setHostServices(HostServices hostServices) {
        // The first non-null value stays and later calls are ignored, while a null first call
        // leaves the field open to be set.
        if(DirectoryUtil.hostServices != null) return;
        DirectoryUtil.hostServices = hostServices;
    }

    public static void openDirectory(String path) {
        File directory = new File(path);
        if (!directory.exists()) {
            Logger.warn("Cannot open directory {} as it does not exist", path);
            return;
        }

        // The open runs on a separate daemon thread so the caller does not wait on it and the
        // thread never keeps the JVM alive; if Desktop is unsupported or throws, control falls
        // through to the HostServices attempt.
        Thread thread = new Thread(() -> {
            try {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                    Desktop.getDesktop().open(directory);
                    return;
                }
            } catch (Exception e) {
                Logger.warn(e, "Desktop.open could not open the directory {}", path);
            }

            openDirectoryWithHostServices(path);
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static void openDirectoryWithHostServices(String path) {
        // Without stored HostServices the request is dropped silently.
        if(hostServices == null) return;
        try {
            hostServices.showDocument(path);
        } catch (Exception e) {
            Logger.error("Could not open directory", e);
        }
    }

}
