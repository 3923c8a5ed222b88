/*
 * Maps nicknames to IP address strings; the constructor and the getter both copy the map, so
 * outside changes never reach the stored entries, and adding an existing nickname replaces its
 * address.
 */
package com.bellarex.psplay.preference;

import java.util.HashMap;
import java.util.Map;

public class CachedIpAddressModel {
    private final Map<String, String> savedIpAddresses;

    public CachedIpAddressModel() {
        savedIpAddresses = new HashMap<>();
    }

    public CachedIpAddressModel(Map<String, String> savedIpAddresses) {
        this.savedIpAddresses = new HashMap<>(savedIpAddresses);
    }

    public Map<String, String> getSavedIpAddresses() {
        return new HashMap<>(savedIpAddresses);
    }

    public void addKeyValuePair(String nickname, String ipAddress) {
        savedIpAddresses.put(nickname, ipAddress);
    }
}
