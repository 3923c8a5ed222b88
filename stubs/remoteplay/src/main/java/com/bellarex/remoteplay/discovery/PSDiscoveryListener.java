// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.discovery;

import java.util.List;

/**
 * Results of a discovery handler; callbacks arrive on a library thread.
 */
public interface PSDiscoveryListener {
    void onPSFound(List<PSDiscoveryModel> consoles);

    void onPSNotFound();

    void onPSDiscoveryError(PSDiscoveryErrorInfo errorInfo);

    void onPSWakeupSent(String ip, boolean directConnect);
}
