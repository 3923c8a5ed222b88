// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.data;

/**
 * Answer of a console-list request: the payload, or the flag that the server refused the token.
 */
public class ClientsPayloadWrapper {
    private final ClientsPayload clientsPayload;
    private final boolean psnTokenInvalid;

    public ClientsPayloadWrapper(ClientsPayload clientsPayload, boolean psnTokenInvalid) {
        this.clientsPayload = clientsPayload;
        this.psnTokenInvalid = psnTokenInvalid;
    }

    public ClientsPayload getClientsPayload() {
        return clientsPayload;
    }

    public boolean isPsnTokenInvalid() {
        return psnTokenInvalid;
    }
}
