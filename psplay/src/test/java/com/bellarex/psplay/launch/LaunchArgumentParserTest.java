/*
 * Checks LaunchArgumentParser.parse: a direct-stream request keeps its normalized console id, IP
 * and exit action, and the listed malformed argument sets come back rejected with code 10.
 */
package com.bellarex.psplay.launch;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LaunchArgumentParserTest {

    private static ApplicationLaunchRequest parse(String... args) {
        return LaunchArgumentParser.parse(args);
    }

    @Test
    void directStreamIsReadWithNormalizedConsole() {
        // "AA:BB-CC.dd ee ff" must become "aabbccddeeff", with separators and spaces dropped and
        // letters lower-cased; the IP loses its surrounding spaces.
        ApplicationLaunchRequest request = parse("--launcher=desktop", "--launch-mode=direct-stream",
                "--console-id=AA:BB-CC.dd ee ff", "--console-ip= 127.0.0.2 ", "--integration-api=1", "--on-stream-exit=standby");
        assertTrue(request.isDirectStream());
        assertEquals("aabbccddeeff", request.consoleId());
        assertEquals("127.0.0.2", request.consoleIp());
        assertEquals(StreamExitAction.fromToken("standby"), request.onStreamExit());
    }

    @Test
    void malformedRequestsAreRejectedWithExitCode10() {
        // The rejected cases are: a missing id, a 13-character id, an octet written as 04, an exit
        // action without --integration-api, two different API versions, and a licence key on its
        // own.
        String[][] cases = {
                {"--launch-mode=direct-stream"},
                {"--launch-mode=direct-stream", "--console-id=aabbccddeeff0"},
                {"--launch-mode=direct-stream", "--console-id=aabbccddeeff", "--console-ip=1.2.3.04"},
                {"--launch-mode=direct-stream", "--console-id=aabbccddeeff", "--on-stream-exit=standby"},
                {"--integration-api=1", "--integration-api=2"},
                {"--license-key=x"},
        };
        for (String[] args : cases) {
            ApplicationLaunchRequest request = parse(args);
            assertTrue(request.isRejected(), String.join(" ", args));
            assertEquals(10, request.rejection().getCode());
        }
        // A repeated identical API version is accepted, and so is an empty argument list.
        assertFalse(parse("--integration-api=1", "--integration-api=1").isRejected());
        assertFalse(parse().isRejected());
    }
}
