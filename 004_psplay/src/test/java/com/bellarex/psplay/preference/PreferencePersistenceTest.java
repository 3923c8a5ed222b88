package com.bellarex.psplay.preference;

import com.bellarex.psplay.Launcher;
import com.bellarex.psplay.preference.store.JsonFilePrefStore;
import com.bellarex.psplay.ui.view.setting.audio.AudioSettingsViewModel;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Settings and the licence record written through PreferenceManager land in the JSON files under
 * the app's Data folder and are there again after a restart.
 */
class PreferencePersistenceTest {

    @TempDir
    static Path appDataDir;

    @BeforeAll
    static void ownFolder() throws Exception {
        System.setProperty("java.util.prefs.userRoot", appDataDir.resolve("userPrefs").toString());
        field(Launcher.class, "PSPLAY_BASE_PATH").set(null, appDataDir.toString());
        forget();
    }

    @AfterAll
    static void forgetAfterwards() throws Exception {
        forget();
    }

    @Test
    void audioPageSettingsAreFlushedAndReadBackAfterRestart() throws Exception {
        AudioSettingsViewModel audioPage = new AudioSettingsViewModel();
        audioPage.saveAudioBufferSize("audioBufferSizeVeryLarge");
        audioPage.saveMicEnabledOnStart(true);

        // The debounced flush writes prefs.json a moment after the last change.
        Path prefsFile = appDataDir.resolve("Data").resolve("prefs.json");
        JsonFilePrefStore onDisk = null;
        for (int i = 0; i < 100 && (onDisk == null || !onDisk.exists("REMOTE_MIC_ENABLED_ON_START")); i++) {
            Thread.sleep(50);
            onDisk = new JsonFilePrefStore(prefsFile);
        }
        assertEquals("VERY_LARGE", onDisk.get("REMOTE_AUDIO_BUFFER_SIZE", null));
        assertTrue(onDisk.getBoolean("REMOTE_MIC_ENABLED_ON_START", false));

        forget();
        AudioSettingsViewModel afterRestart = new AudioSettingsViewModel();
        assertEquals("audioBufferSizeVeryLarge", afterRestart.getDefaultAudioBufferSizeValue());
        assertTrue(afterRestart.getDefaultIsMicEnabledOnStart());
    }

    @Test
    void accessDetailsAreStoredEncryptedAndReadBackAfterRestart() throws Exception {
        PreferenceManager.getInstance().saveAccessDetails(new AccessDetails("9f86d081884c7d65", "player@example.com"));
        forget();

        String secure = Files.readString(appDataDir.resolve("Data").resolve("secure.json"));
        assertFalse(secure.contains("player@example.com") || secure.contains("9f86d081884c7d65"), secure);
        AccessDetails read = PreferenceManager.getInstance().getAccessDetails();
        assertEquals("player@example.com", read.getEmail());
        assertEquals("9f86d081884c7d65", read.getHash());

        PreferenceManager.getInstance().deleteAccessDetails();
        forget();
        assertNull(PreferenceManager.getInstance().getAccessDetails());
    }

    /** Flushes as the shutdown hook does and drops the singleton, so the next getInstance reads the files again. */
    private static void forget() throws Exception {
        PreferenceManager current = (PreferenceManager) field(PreferenceManager.class, "managerInstance").get(null);
        if (current != null) {
            ((AutoCloseable) field(PreferenceManager.class, "preferences").get(current)).close();
            field(PreferenceManager.class, "managerInstance").set(null, null);
        }
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
