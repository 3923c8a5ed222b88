/*
 * Writes the same three key arguments as DeletePortMappingMessage, but from a bare protocol and
 * public port, so a lookup needs no Mapping object.
 */
package com.bellarex.portmapper.protocol.upnp.message.request;

import com.bellarex.portmapper.enumeration.ProtocolType;
import com.bellarex.portmapper.protocol.upnp.UpnpDevice;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * GetSpecificPortMappingEntry: reads the mapping of a protocol and public port.
 */
public class GetSpecificPortMappingEntryMessage extends RequestMessage {
    private final ProtocolType protocolType;
    private final int publicPort;

    public GetSpecificPortMappingEntryMessage(ProtocolType protocolType, int publicPort, UpnpDevice device) {
        super(device, "GetSpecificPortMappingEntry");
        this.protocolType = protocolType;
        this.publicPort = publicPort;
    }

    @Override
    Map<String, String> getArguments() {
        // The LinkedHashMap keeps the order in which encode writes the elements.
        Map<String, String> arguments = new LinkedHashMap<>();
        arguments.put("NewRemoteHost", "");
        // The port goes in as decimal text, e.g. 8080 becomes the text 8080.
        arguments.put("NewExternalPort", Integer.toString(publicPort));
        arguments.put("NewProtocol", protocolType.name());
        return arguments;
    }
}
