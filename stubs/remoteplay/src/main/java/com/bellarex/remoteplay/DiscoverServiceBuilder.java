// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay;

import com.bellarex.remoteplay.discovery.PSDiscoveryHandler;

/**
 * Hands out a new, independent discovery handler on every call, so listeners of one caller never see
 * another caller's results.
 */
public final class DiscoverServiceBuilder {
    private DiscoverServiceBuilder() {
    }

    public static PSDiscoveryHandler buildDiscoverService() {
        return new PSDiscoveryHandler();
    }
}
