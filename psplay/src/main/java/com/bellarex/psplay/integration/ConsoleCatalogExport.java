/*
 * Turns the registered consoles into a list of exported console identities with duplicates
 * removed, and writes them as a "consoles" array in consoles.json through IntegrationFiles. update
 * is the entry point: it reads the base path itself and turns any failure into a warning. collect
 * and write take the console list and the path explicitly and return their results.
 */
package com.bellarex.psplay.integration;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.bellarex.remoteplay.registration.PSRegistrationModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.tinylog.Logger;

/**
 * Keeps {@code consoles.json} in the integration directory so integrations can discover
 * selectable consoles.
 */
public final class ConsoleCatalogExport {
    static final String FILE_NAME = "consoles.json";

    private ConsoleCatalogExport() {
    }

    /**
     * Any Throwable, whether from basePath, collect or the write, is logged instead of thrown, so
     * callers never see an export failure; the boolean from write is dropped.
     */
    public static void update(List<PSRegistrationModel> consoles) {
        try {
            write(IntegrationFiles.basePath(), collect(consoles));
        } catch (Throwable t) {
            Logger.warn(t, "[INTEGRATION]: The console list could not be exported");
        }
    }

    /**
     * A null list yields an empty list, which write turns into an empty "consoles" array. Entries
     * for which ExportedConsole.of returns null are skipped, and a repeated consoleId keeps only
     * its first occurrence: for consoles A, B, C where C has A's id, the result is A, B.
     */
    static List<ExportedConsole> collect(List<PSRegistrationModel> consoles) {
        List<ExportedConsole> exported = new ArrayList<>();
        if (consoles == null) {
            return exported;
        }
        Set<String> alreadyListed = new LinkedHashSet<>();
        for (PSRegistrationModel console : consoles) {
            ExportedConsole exportedConsole = ExportedConsole.of(console);
            // Set.add returns false for an id already seen, which is the duplicate test.
            if (exportedConsole == null || !alreadyListed.add(exportedConsole.consoleId())) {
                continue;
            }
            exported.add(exportedConsole);
        }
        return exported;
    }

    /**
     * Each entry carries the four record fields under fixed keys, after the shared protocol and
     * updatedAt header; the result is whether IntegrationFiles wrote the file.
     */
    static boolean write(String basePath, List<ExportedConsole> consoles) {
        JsonObject document = IntegrationFiles.newDocument();
        JsonArray array = new JsonArray();
        for (ExportedConsole console : consoles) {
            JsonObject entry = new JsonObject();
            entry.addProperty("consoleId", console.consoleId());
            entry.addProperty("displayName", console.displayName());
            entry.addProperty("nickname", console.nickname());
            entry.addProperty("deviceType", console.deviceType());
            array.add(entry);
        }
        document.add("consoles", array);
        return IntegrationFiles.write(basePath, FILE_NAME, document);
    }
}
