/*
 * Builds the three key arguments of DeletePortMapping from a Mapping. Only its public port and
 * protocol are read, so its private port, description and lifetime have no effect.
 */
package com.bellarex.portmapper.protocol.upnp.message.request;

import com.bellarex.portmapper.protocol.Mapping;
import com.bellarex.portmapper.protocol.upnp.UpnpDevice;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * DeletePortMapping: removes the mapping of the mapping's protocol and public port.
 */
public class DeletePortMappingMessage extends RequestMessage {
    private final Mapping mapping;

    public DeletePortMappingMessage(Mapping mapping, UpnpDevice device) {
        super(device, "DeletePortMapping");
        this.mapping = mapping;
    }

    @Override
    Map<String, String> getArguments() {
        // Same first three elements, in the same order, as the AddPortMapping request.
        Map<String, String> arguments = new LinkedHashMap<>();
        arguments.put("NewRemoteHost", "");
        arguments.put("NewExternalPort", Integer.toString(mapping.getPublicPort()));
        arguments.put("NewProtocol", mapping.getProtocolType().name());
        return arguments;
    }
}
