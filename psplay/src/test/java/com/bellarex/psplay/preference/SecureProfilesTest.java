package com.bellarex.psplay.preference;

import com.bellarex.remoteplay.registration.PSRegistrationModel;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static com.bellarex.psplay.PSPlayTestSupport.forgetPreferences;
import static com.bellarex.psplay.PSPlayTestSupport.useBaseFolder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The registered consoles go to secure.json encrypted with the key PreferenceManager derives from
 * CryptoUtil's secret and the stored random values; only that key reads them back.
 */
class SecureProfilesTest {
    @TempDir
    static Path appDataDir;

    @BeforeAll
    static void ownFolder() throws Exception {
        useBaseFolder(appDataDir);
        forgetPreferences();
    }

    @AfterAll
    static void forget() throws Exception {
        forgetPreferences();
    }

    @Test
    void profilesAreStoredEncryptedAndOnlyTheDerivedKeyReadsThemBack() throws Exception {
        PSRegistrationModel console = new PSRegistrationModel("Living room", "PS5", "a1b2c3d4e5f6", "player", 1234L,
                "0badc0de", "00112233445566778899aabbccddeeff", "127.0.0.2", true);
        // Set after construction, so a field outside the constructor is also covered by the round
        // trip.
        console.setPsnDuid("duid-1");
        PreferenceManager.getInstance().saveRemotePlayProfilePreference(console);
        // Forgotten so the read below comes from the file, as after a restart.
        forgetPreferences();

        Path secure = appDataDir.resolve("Data").resolve("secure.json");
        String stored = Files.readString(secure);
        assertFalse(stored.contains("0badc0de") || stored.contains("Living room"), stored);
        // Every field a later connect or wake-up needs survives the Gson round trip.
        assertEquals(new Gson().toJson(console), new Gson().toJson(PreferenceManager.getInstance().getPsRegistrationModels().getFirst()));
        // Forgotten again so the next read loads the edited file.
        forgetPreferences();

        // Another salt derives another key, and the stored profiles no longer decrypt.
        JsonObject values = JsonParser.parseString(stored).getAsJsonObject();
        // 32 hex zeros, that is 16 bytes, in place of the stored value.
        values.addProperty("timestamp_value", "00".repeat(16));
        Files.writeString(secure, values.toString());
        // Profiles that fail to decrypt give an empty list, not an exception.
        assertTrue(PreferenceManager.getInstance().getPsRegistrationModels().isEmpty());
    }
}
