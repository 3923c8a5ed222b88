package com.bellarex.portmapper.protocol.upnp.message.request;

import com.bellarex.portmapper.protocol.upnp.UpnpDevice;

import java.util.Map;

/**
 * GetExternalIPAddress: asks for the device's address on the WAN side; takes no arguments.
 */
public class GetExternalIpAddressMessage extends RequestMessage {
    public GetExternalIpAddressMessage(UpnpDevice device) {
        super(device, "GetExternalIPAddress");
    }

    @Override
    Map<String, String> getArguments() {
        // With no arguments, the action element is written with no children.
        return Map.of();
    }
}
