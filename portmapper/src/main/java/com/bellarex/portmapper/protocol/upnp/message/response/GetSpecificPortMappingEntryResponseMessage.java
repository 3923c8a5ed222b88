package com.bellarex.portmapper.protocol.upnp.message.response;

/**
 * Answer to GetSpecificPortMappingEntry; the internal client is the address text as the device
 * reports it, e.g. "192.168.0.20".
 */
public class GetSpecificPortMappingEntryResponseMessage extends ResponseMessage {
    /**
     * The address is kept as the device's text. Compare it with getHostAddress() rather than
     * parsing it.
     */
    private final String internalClient;

    GetSpecificPortMappingEntryResponseMessage(String internalClient) {
        this.internalClient = internalClient;
    }

    public String getInternalClient() {
        return internalClient;
    }
}
