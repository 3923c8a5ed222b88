/*
 * Checks that InetAddressValidator and PatternUtil.validateIpAddress agree on IPv4 and IPv6
 * literals, and how PatternUtil's web-URL and URL checks handle host names with and without a
 * scheme and port.
 */
package com.bellarex.psplay.util;

import com.bellarex.psplay.patch.InetAddressValidator;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PatternUtilTest {

    /**
     * The same check decides whether registration uses the typed address or falls back to the
     * broadcast address.
     */
    @Test
    void ipLiteralsAreAcceptedAndNearMissesRefused() {
        // Every value is given to both validators, so they must agree case by case.
        InetAddressValidator validator = InetAddressValidator.getInstance();
        // IPv4 at both ends of the range, compressed IPv6, a zone id and an IPv4-mapped IPv6
        // address.
        for (String good : new String[]{"127.0.0.1", "0.0.0.0", "255.255.255.255", "::1", "::", "fe80::1%eth0",
                "2001:db8:0:0:0:0:2:1", "::ffff:127.0.0.2"}) {
            assertTrue(validator.isValid(good), good);
            assertTrue(PatternUtil.validateIpAddress(good), good);
        }
        // Empty, an octet over 255, a leading zero, three or five IPv4 parts, a leading space,
        // nine IPv6 groups, two :: runs, a lone leading colon, a five-digit group, an empty zone
        // and a host name.
        for (String bad : new String[]{"", "256.1.1.1", "01.2.3.4", "1.2.3", "1.2.3.4.5", " 1.2.3.4", "1:2:3:4:5:6:7:8:9",
                "1::2::3", ":1::2", "12345::1", "fe80::1%", "localhost"}) {
            assertFalse(validator.isValid(bad), bad);
            assertFalse(PatternUtil.validateIpAddress(bad), bad);
        }
    }

    /**
     * The manual connect dialogs accept an entry when any of the three checks passes.
     */
    @Test
    void manualConnectEntriesAreAcceptedAsWebUrlOrHostName() {
        assertTrue(PatternUtil.validateWebURL("https://www.example.com:9295/path"));
        assertTrue(PatternUtil.validateWebURL("console.example.org"));
        // A single label fails the web-URL check but passes the URL check on the next line.
        assertFalse(PatternUtil.validateWebURL("console"));
        assertTrue(PatternUtil.validateURL("console"));
        assertTrue(PatternUtil.validateURL("tcp://console.local:9295"));
        for (String bad : new String[]{"300.1.1.1", "1234", "my console", "-console", "http://"}) {
            // Each entry must fail all three checks, since the dialogs accept an entry when any
            // one of them passes.
            assertFalse(PatternUtil.validateIpAddress(bad) || PatternUtil.validateWebURL(bad) || PatternUtil.validateURL(bad), bad);
        }
    }
}
