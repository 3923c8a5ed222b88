// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.data;

import java.util.List;

/**
 * Web-API payload: the titles installed on a console.
 */
public class InstalledTitles {
    private List<InstalledTitle> titles;

    public List<InstalledTitle> getTitles() {
        return titles;
    }
}
