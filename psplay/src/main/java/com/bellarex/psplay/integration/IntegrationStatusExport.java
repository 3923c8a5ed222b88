/*
 * Writes status.json with the shared header plus appVersion and the licensed flag. update reads
 * the base path and the version itself and logs any failure instead of throwing it. write takes
 * both explicitly and returns whether the file was written.
 */
package com.bellarex.psplay.integration;

import com.google.gson.JsonObject;
import com.bellarex.psplay.preference.PreferenceManager;

import org.tinylog.Logger;

/**
 * Exports the app version and the license state for integrations.
 */
public final class IntegrationStatusExport {
    static final String FILE_NAME = "status.json";

    private IntegrationStatusExport() {
    }

    public static void update(boolean licensed) {
        try {
            write(IntegrationFiles.basePath(), licensed, PreferenceManager.getAppVersion());
        } catch (Throwable t) {
            Logger.warn(t, "[INTEGRATION]: The status could not be exported");
        }
    }

    static boolean write(String basePath, boolean licensed, String appVersion) {
        JsonObject document = IntegrationFiles.newDocument();
        document.addProperty("appVersion", appVersion);
        document.addProperty("licensed", licensed);
        return IntegrationFiles.write(basePath, FILE_NAME, document);
    }
}
