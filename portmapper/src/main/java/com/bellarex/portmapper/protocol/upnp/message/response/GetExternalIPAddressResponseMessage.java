/*
 * Wraps the WAN address from a GetExternalIPAddress answer; the package-private constructor means
 * only classes in this package build it.
 */
package com.bellarex.portmapper.protocol.upnp.message.response;

import java.net.InetAddress;

/**
 * Answer to GetExternalIPAddress with the parsed NewExternalIPAddress.
 */
public class GetExternalIPAddressResponseMessage extends ResponseMessage {
    private final InetAddress inetAddress;

    GetExternalIPAddressResponseMessage(InetAddress inetAddress) {
        this.inetAddress = inetAddress;
    }

    public InetAddress getInetAddress() {
        return inetAddress;
    }
}
