/*
 * Writes settings and access details through PreferenceManager, checks what lands in the Data
 * folder, and reads them back after forgetPreferences, which flushes and drops the singleton as a
 * restart would. Both tests share one static temp folder. BeforeAll points the base folder there
 * and drops any instance left by earlier tests in this JVM, and AfterAll drops the one bound to
 * this folder.
 */
package com.bellarex.psplay.preference;

import com.bellarex.psplay.preference.store.JsonFilePrefStore;
import com.bellarex.psplay.ui.view.setting.audio.AudioSettingsViewModel;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.bellarex.psplay.PSPlayTestSupport.forgetPreferences;
import static com.bellarex.psplay.PSPlayTestSupport.useBaseFolder;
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
        useBaseFolder(appDataDir);
        forgetPreferences();
    }

    @AfterAll
    static void forgetAfterwards() throws Exception {
        forgetPreferences();
    }

    @Test
    void audioPageSettingsAreFlushedAndReadBackAfterRestart() throws Exception {
        AudioSettingsViewModel audioPage = new AudioSettingsViewModel();
        // The page token "audioBufferSizeVeryLarge" is expected on disk as "VERY_LARGE".
        audioPage.saveAudioBufferSize("audioBufferSizeVeryLarge");
        audioPage.saveMicEnabledOnStart(true);

        // The debounced flush writes prefs.json a moment after the last change.
        Path prefsFile = appDataDir.resolve("Data").resolve("prefs.json");
        JsonFilePrefStore onDisk = null;
        // Re-reads the file every 50 ms for up to 5 seconds until the mic key appears, the later
        // of the two writes.
        for (int i = 0; i < 100 && (onDisk == null || !onDisk.exists("REMOTE_MIC_ENABLED_ON_START")); i++) {
            Thread.sleep(50);
            onDisk = new JsonFilePrefStore(prefsFile);
        }
        assertEquals("VERY_LARGE", onDisk.get("REMOTE_AUDIO_BUFFER_SIZE", null));
        assertTrue(onDisk.getBoolean("REMOTE_MIC_ENABLED_ON_START", false));

        forgetPreferences();
        AudioSettingsViewModel afterRestart = new AudioSettingsViewModel();
        // A new view model maps the stored "VERY_LARGE" back to the page token.
        assertEquals("audioBufferSizeVeryLarge", afterRestart.getDefaultAudioBufferSizeValue());
        assertTrue(afterRestart.getDefaultIsMicEnabledOnStart());
    }

    @Test
    void accessDetailsAreStoredEncryptedAndReadBackAfterRestart() throws Exception {
        PreferenceManager.getInstance().saveAccessDetails(new AccessDetails("9f86d081884c7d65", "player@example.com"));
        forgetPreferences();

        String secure = Files.readString(appDataDir.resolve("Data").resolve("secure.json"));
        // Neither the email nor the hash may appear in secure.json as plain text.
        assertFalse(secure.contains("player@example.com") || secure.contains("9f86d081884c7d65"), secure);
        AccessDetails read = PreferenceManager.getInstance().getAccessDetails();
        assertEquals("player@example.com", read.getEmail());
        assertEquals("9f86d081884c7d65", read.getHash());

        // The deletion must also survive a restart, so getAccessDetails returns null afterwards.
        PreferenceManager.getInstance().deleteAccessDetails();
        forgetPreferences();
        assertNull(PreferenceManager.getInstance().getAccessDetails());
    }
}
