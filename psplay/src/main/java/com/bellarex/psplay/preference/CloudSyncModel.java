/*
 * Holds a single cloud-sync flag, which stays off unless the boolean constructor or the setter
 * turns it on.
 */
package com.bellarex.psplay.preference;

public class CloudSyncModel {
    private boolean enableCloudSync = false;

    public CloudSyncModel() {
    }

    public CloudSyncModel(boolean enableCloudSync) {
        this.enableCloudSync = enableCloudSync;
    }

    public boolean isEnableCloudSync() {
        return enableCloudSync;
    }

    public void setEnableCloudSync(boolean enableCloudSync) {
        this.enableCloudSync = enableCloudSync;
    }
}
