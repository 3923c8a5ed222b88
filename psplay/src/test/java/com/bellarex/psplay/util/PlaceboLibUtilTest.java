/*
 * Checks, on Linux only, that awaitAvailable returns true once setUpAsync has started the setup.
 */
package com.bellarex.psplay.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;

class PlaceboLibUtilTest {

    @Test
    @EnabledOnOs(OS.LINUX)
    void setUpMakesTheRendererLibraryAvailable() {
        PlaceboLibUtil.setUpAsync();
        assertTrue(PlaceboLibUtil.awaitAvailable());
    }
}
