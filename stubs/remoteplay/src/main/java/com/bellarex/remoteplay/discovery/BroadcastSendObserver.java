// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.discovery;

/**
 * Told after each search round how many sends were delivered or refused.
 */
public interface BroadcastSendObserver {
    void onBroadcastsSent(BroadcastSendReport report);
}
