/*
 * Holds the outcome of asking for the external IP address: either the address or the device's
 * error reply, never both.
 */
package com.bellarex.portmapper.protocol.upnp.result;

import com.bellarex.portmapper.protocol.upnp.message.response.ErrorResponseMessage;

import java.net.InetAddress;

public class ExternalIpResult extends Result{
    private final InetAddress externalIpAddress;

    /**
     * On error the address stays null, so check wasSuccessful before using it.
     */
    public ExternalIpResult(ErrorResponseMessage errorResponseMessage) {
        super(errorResponseMessage);
        externalIpAddress = null;
    }

    public ExternalIpResult(InetAddress externalIpAddress) {
        super(null);
        this.externalIpAddress = externalIpAddress;
    }

    public InetAddress getExternalIpAddress() {
        return externalIpAddress;
    }
}
