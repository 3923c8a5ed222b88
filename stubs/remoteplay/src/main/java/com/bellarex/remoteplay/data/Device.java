// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.data;

/**
 * Web-API payload: a console as the account knows it.
 */
public class Device {
    private String name;

    public String getName() {
        return name;
    }
}
