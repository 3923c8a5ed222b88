/*
 * Tests the single-instance lock across processes. This JVM first asks isAppRunning for a
 * temporary base path and gets false; later calls show it then holds the lock. It then starts this
 * class's main in a child JVM, which reports through its exit code whether it saw the lock held.
 * After releaseLock, a new child must no longer see it. The @AfterEach release stops a held lock
 * from carrying over into the next test.
 */
package com.bellarex.psplay.util;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.bellarex.psplay.PSPlayTestSupport.javaCommand;
import static org.junit.jupiter.api.Assertions.*;

class SingleInstanceUtilTest {

    /**
     * Second start of the app: a separate JVM asks for the lock and exits with 3 when it is held (1 would be a crash).
     */
    public static void main(String[] args) {
        System.exit(SingleInstanceUtil.isAppRunning(args[0]) ? 3 : 0);
    }

    private static boolean secondStartSeesRunningApp(Path basePath) throws Exception {
        Process process = new ProcessBuilder(javaCommand(List.of(), SingleInstanceUtilTest.class, basePath.toString()))
                .inheritIO().start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        // Exit 1 means the child failed instead of answering, so it must not be read as "not
        // running".
        assertNotEquals(1, process.exitValue());
        return process.exitValue() == 3;
    }

    @AfterEach
    void release() {
        SingleInstanceUtil.releaseLock();
    }

    @Test
    void secondStartIsRefusedUntilTheLockIsReleased(@TempDir Path basePath) throws Exception {
        assertFalse(SingleInstanceUtil.isAppRunning(basePath.toString()));
        assertTrue(secondStartSeesRunningApp(basePath));
        assertTrue(SingleInstanceUtil.isAppRunning(basePath.toString()));

        SingleInstanceUtil.releaseLock();
        assertFalse(secondStartSeesRunningApp(basePath));
        assertFalse(SingleInstanceUtil.isAppRunning(basePath.toString()));
    }
}
