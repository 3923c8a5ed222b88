/*
 * Builds the AddPortMapping arguments from a Mapping and the local client address; RequestMessage
 * writes them as SOAP elements in the map's order.
 */
package com.bellarex.portmapper.protocol.upnp.message.request;

import com.bellarex.portmapper.protocol.Mapping;
import com.bellarex.portmapper.protocol.upnp.UpnpDevice;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * AddPortMapping: forwards the mapping's public port on every remote host to the internal client.
 * A lifetime of 0 asks for a permanent mapping.
 */
public class CreatePortMappingMessage extends RequestMessage {
    private final Mapping mapping;
    private final InetAddress internalClientIp;

    public CreatePortMappingMessage(Mapping mapping, InetAddress internalClientIp, UpnpDevice device) {
        super(device, "AddPortMapping");
        this.mapping = mapping;
        this.internalClientIp = internalClientIp;
    }

    @Override
    Map<String, String> getArguments() {
        // A LinkedHashMap keeps insertion order, which encode follows when writing the elements.
        Map<String, String> arguments = new LinkedHashMap<>();
        arguments.put("NewRemoteHost", "");
        arguments.put("NewExternalPort", Integer.toString(mapping.getPublicPort()));
        // The ProtocolType constant's name is sent unchanged as the protocol text.
        arguments.put("NewProtocol", mapping.getProtocolType().name());
        arguments.put("NewInternalPort", Integer.toString(mapping.getPrivatePort()));
        arguments.put("NewInternalClient", internalClientIp.getHostAddress());
        arguments.put("NewEnabled", "1");
        arguments.put("NewPortMappingDescription", mapping.getDescription());
        // The lifetime goes in as decimal text, e.g. 3600.
        arguments.put("NewLeaseDuration", Integer.toString(mapping.getLifetime()));
        return arguments;
    }
}
