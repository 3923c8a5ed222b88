/*
 * Wraps the list of discovered console models as one value.
 */
package com.bellarex.psplay.data;

import com.bellarex.remoteplay.discovery.PSDiscoveryModel;

import java.util.List;

public record DiscoveredConsoles(List<PSDiscoveryModel> foundConsoles) {
}
