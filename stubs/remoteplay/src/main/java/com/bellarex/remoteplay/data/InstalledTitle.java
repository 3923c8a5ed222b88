// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.data;

/**
 * Web-API payload: one title installed on a console.
 */
public class InstalledTitle {
    private String npTitleId;

    public String getNpTitleId() {
        return npTitleId;
    }
}
