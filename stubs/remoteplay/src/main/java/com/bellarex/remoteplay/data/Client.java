// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.data;

/**
 * Web-API payload: one console registered to the account. Every part may be null.
 */
public class Client {
    private String duid;
    private Device device;
    private SystemData systemData;

    public String getDuid() {
        return duid;
    }

    public Device getDevice() {
        return device;
    }

    public SystemData getSystemData() {
        return systemData;
    }
}
