/*
 * Checks the environment-variable and volume helpers after a one-time setup: one test sets, reads
 * and removes a variable, the other checks that invalid volume steps are refused without changing
 * the level and that raising past full stops at 1.0.
 */
package com.bellarex.streamutils;

import com.bellarex.streamutils.audio.SystemVolumeControl;
import com.bellarex.streamutils.env.EnvVariableManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StreamUtilsManagerTest {

    /**
     * Runs once before any test in the class, and both tests depend on the setup it performs.
     */
    @BeforeAll
    static void loadNativeLibrary() throws Exception {
        StreamUtilsManager.setupWithTemporaryFolder();
    }

    @Test
    void loadedLibrarySetsReadsAndUnsetsAnEnvironmentVariable() {
        String name = "STREAMUTILS_TEST_VARIABLE";
        EnvVariableManager.setEnv(name, "wayland-1");
        assertEquals("wayland-1", EnvVariableManager.getEnv(name));
        EnvVariableManager.unsetEnv(name);
        // After unsetEnv, getEnv must give null, not an empty string.
        assertNull(EnvVariableManager.getEnv(name));
    }

    @Test
    void volumeRefusesNaNAndOutOfRangeDeltasAndClampsAtFull() {
        float before = SystemVolumeControl.getVolumeSafe();
        assertTrue(SystemVolumeControl.isSupported());
        assertEquals(SystemVolumeControl.UNAVAILABLE, SystemVolumeControl.adjustVolumeSafe(Float.NaN));
        assertEquals(SystemVolumeControl.UNAVAILABLE, SystemVolumeControl.adjustVolumeSafe(1.5f));
        // Both refused calls returned UNAVAILABLE, and the level must be exactly what it was
        // before them.
        assertEquals(before, SystemVolumeControl.getVolumeSafe());
        // After a full step up, a further 0.25 must stay clamped, so adjustVolumeSafe returns 1.0
        // as the resulting level.
        SystemVolumeControl.adjustVolumeSafe(1.0f);
        assertEquals(1.0f, SystemVolumeControl.adjustVolumeSafe(0.25f));
    }
}
