// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.discovery;

/**
 * A failed search or wake-up. The additional info is never null.
 */
public class PSDiscoveryErrorInfo {
    private final DiscoveryErrorType errorType;
    private final String additionalInfo;

    public PSDiscoveryErrorInfo(DiscoveryErrorType errorType, String additionalInfo) {
        this.errorType = errorType;
        this.additionalInfo = additionalInfo == null ? "" : additionalInfo;
    }

    public DiscoveryErrorType getErrorType() {
        return errorType;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    @Override
    public String toString() {
        return errorType + ": " + additionalInfo;
    }
}
