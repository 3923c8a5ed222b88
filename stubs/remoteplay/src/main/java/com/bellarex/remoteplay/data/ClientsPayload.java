// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.data;

import java.util.List;

/**
 * Web-API payload: the consoles of the account.
 */
public class ClientsPayload {
    private List<Client> clients;

    public List<Client> getClients() {
        return clients;
    }
}
