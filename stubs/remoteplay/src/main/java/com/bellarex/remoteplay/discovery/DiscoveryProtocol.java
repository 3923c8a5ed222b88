// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.discovery;

import com.bellarex.remoteplay.data.DeviceType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This build's own search and wake-up datagrams (UTF-8 text, one "name:value" per line after the first):
 * <pre>
 * search:  "SRCH RP-DISCOVERY/1"
 * wake-up: "WAKEUP RP-DISCOVERY/1" + "registration-key:KEY"
 * answer:  "RP-DISCOVERY/1 200 Ok" (or "620 Server Standby") + "host-id:", "host-type:", "host-name:"
 * </pre>
 * They go to UDP port 987 (PS4) or 9302 (PS5); the system properties remoteplay.discovery.port.ps4 / .ps5
 * move them. A search with no address goes to the addresses listed in the system property
 * remoteplay.discovery.targets or the environment variable REMOTEPLAY_DISCOVERY_TARGETS (comma separated,
 * default 127.0.0.1); the library never broadcasts.
 */
public final class DiscoveryProtocol {
    public static final String VERSION = "RP-DISCOVERY/1";
    public static final String SEARCH = "SRCH";
    public static final String WAKEUP = "WAKEUP";
    public static final String HOST_ID = "host-id";
    public static final String HOST_TYPE = "host-type";
    public static final String HOST_NAME = "host-name";
    public static final String REGISTRATION_KEY = "registration-key";
    /** Key under which parse() returns the first line. */
    public static final String FIRST_LINE = "";
    public static final String BROADCAST = "255.255.255.255";

    private DiscoveryProtocol() {
    }

    public static int port(DeviceType deviceType) {
        return deviceType == DeviceType.PS4
                ? Integer.getInteger("remoteplay.discovery.port.ps4", 987)
                : Integer.getInteger("remoteplay.discovery.port.ps5", 9302);
    }

    /** Where a search with no address (or the broadcast address) goes. */
    public static List<String> searchTargets() {
        String list = System.getProperty("remoteplay.discovery.targets", System.getenv("REMOTEPLAY_DISCOVERY_TARGETS"));
        List<String> targets = new ArrayList<>();
        for (String target : (list == null || list.isBlank() ? "127.0.0.1" : list).split(",")) {
            if (!target.isBlank() && !target.trim().equals(BROADCAST)) {
                targets.add(target.trim());
            }
        }
        return targets;
    }

    public static byte[] message(String firstLine, Map<String, String> fields) {
        StringBuilder text = new StringBuilder(firstLine).append('\n');
        fields.forEach((name, value) -> text.append(name).append(':').append(value).append('\n'));
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static Map<String, String> parse(byte[] data, int length) {
        Map<String, String> fields = new LinkedHashMap<>();
        String[] lines = new String(data, 0, length, StandardCharsets.UTF_8).split("\n");
        fields.put(FIRST_LINE, lines[0].trim());
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                fields.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        return fields;
    }

    /** The status code of an answer's first line, or -1 when it is not an answer. */
    public static int status(String firstLine) {
        String[] parts = firstLine.split(" ");
        if (parts.length < 2 || !VERSION.equals(parts[0])) {
            return -1;
        }
        try {
            return Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
