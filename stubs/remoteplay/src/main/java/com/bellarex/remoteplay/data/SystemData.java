// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.data;

/**
 * Web-API payload: system details of a console, filled when installed titles were asked for.
 */
public class SystemData {
    private InstalledTitles installedTitles;

    public InstalledTitles getInstalledTitles() {
        return installedTitles;
    }
}
