package com.bellarex.psplay.preference.store.migration;

import com.bellarex.psplay.preference.store.JavaPrefsStore;
import com.bellarex.psplay.preference.store.JsonFilePrefStore;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class PrefMigrationManagerTest {

    /**
     * A test-only preferences tree held in memory, so the test neither reads nor writes a real
     * java.util.prefs root.
     */
    private static final class MemoryPreferences extends AbstractPreferences {
        private final Map<String, String> values = new HashMap<>();
        private final Map<String, MemoryPreferences> children = new HashMap<>();

        MemoryPreferences(MemoryPreferences parent, String name) {
            super(parent, name);
        }

        @Override protected void putSpi(String key, String value) { values.put(key, value); }
        @Override protected String getSpi(String key) { return values.get(key); }
        @Override protected void removeSpi(String key) { values.remove(key); }
        /**
         * Removes this node from its parent's map, so nodeExists on the parent is false
         * afterwards.
         */
        @Override protected void removeNodeSpi() { ((MemoryPreferences) parent()).children.remove(name()); }
        @Override protected String[] keysSpi() { return values.keySet().toArray(new String[0]); }
        @Override protected String[] childrenNamesSpi() { return children.keySet().toArray(new String[0]); }
        /**
         * Hands back the same child on later calls, so values put through one handle are seen
         * through another.
         */
        @Override protected AbstractPreferences childSpi(String name) { return children.computeIfAbsent(name, n -> new MemoryPreferences(this, n)); }
        /**
         * Nothing to persist, as the tree only lives in memory.
         */
        @Override protected void syncSpi() { }
        @Override protected void flushSpi() { }
    }

    /**
     * java.util.prefs keeps every value as text; the JSON store must still read them typed, and the
     * legacy node goes once something was copied.
     */
    @Test
    void legacyValuesEndInTheJsonStoreAndTheLegacyNodeIsRemoved(@TempDir Path dataDir) throws Exception {
        // A root has no parent and an empty name.
        MemoryPreferences userRoot = new MemoryPreferences(null, "");
        Preferences legacyNode = userRoot.node("psplay");
        legacyNode.put("REMOTE_FPS", "FPS_60");
        // Stored as the text "true", and 15000 below as "15000"; the JSON store must read them
        // back typed.
        legacyNode.putBoolean("REMOTE_REMOTE_CONNECTION", true);
        legacyNode.putInt("REMOTE_MANUAL_BITRATE", 15000);
        legacyNode.put("APP_LANGUAGE", "");
        // Left out of the key list, so it must not be copied.
        legacyNode.put("NOT_MIGRATED", "x");

        Path prefsFile = dataDir.resolve("Data").resolve("prefs.json");
        JsonFilePrefStore newStore = new JsonFilePrefStore(prefsFile);
        // The JSON store already has a language that the empty legacy value must not replace.
        newStore.put("APP_LANGUAGE", "GERMAN");
        PrefMigrationManager.migrateIfNeeded(newStore, new JavaPrefsStore(legacyNode),
                Set.of("REMOTE_FPS", "REMOTE_REMOTE_CONNECTION", "REMOTE_MANUAL_BITRATE", "APP_LANGUAGE", "REMOTE_BITRATE"));

        JsonFilePrefStore reread = new JsonFilePrefStore(prefsFile);
        assertEquals("FPS_60", reread.get("REMOTE_FPS", null));
        assertTrue(reread.getBoolean("REMOTE_REMOTE_CONNECTION", false));
        assertEquals(15000, reread.getInt("REMOTE_MANUAL_BITRATE", 0));
        // an empty legacy value does not overwrite, and keys outside the list stay behind
        assertEquals("GERMAN", reread.get("APP_LANGUAGE", null));
        assertFalse(reread.exists("NOT_MIGRATED") || reread.exists("REMOTE_BITRATE"));
        // The marker that later runs check before copying again.
        assertTrue(reread.getBoolean("MIGRATED_TO_FILE_PREFS_V1", false));
        // The legacy node goes once the copy is done.
        assertFalse(userRoot.nodeExists("psplay"));
    }

    /** Once migrated, a legacy node that is still there does not bring its values back over newer ones. */
    @Test
    void aLaterStartKeepsValuesChangedSinceTheMigration(@TempDir Path dataDir) throws Exception {
        MemoryPreferences userRoot = new MemoryPreferences(null, "");
        userRoot.node("psplay").put("REMOTE_FPS", "FPS_60");
        JsonFilePrefStore newStore = new JsonFilePrefStore(dataDir.resolve("prefs.json"));
        PrefMigrationManager.migrateIfNeeded(newStore, new JavaPrefsStore(userRoot.node("psplay")), Set.of("REMOTE_FPS"));
        // A change made after the migration, which the second run must keep.
        newStore.put("REMOTE_FPS", "FPS_30");
        // the legacy node is still there, as when its removal failed
        userRoot.node("psplay").put("REMOTE_FPS", "FPS_60");

        // The marker is set, so this run copies nothing even though the legacy node holds an older
        // value.
        PrefMigrationManager.migrateIfNeeded(newStore, new JavaPrefsStore(userRoot.node("psplay")), Set.of("REMOTE_FPS"));
        assertEquals("FPS_30", newStore.get("REMOTE_FPS", null));
    }
}
