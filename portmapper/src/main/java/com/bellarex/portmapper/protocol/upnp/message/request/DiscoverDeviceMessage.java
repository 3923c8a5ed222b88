package com.bellarex.portmapper.protocol.upnp.message.request;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * SSDP M-SEARCH datagrams, one per searched service type, each sent on its own to port 1900.
 */
public final class DiscoverDeviceMessage {
    /**
     * ST names a single type, so each target needs its own M-SEARCH. A gateway that offers any one
     * of these three services is found.
     */
    private static final String[] SEARCH_TARGETS = {
            "urn:schemas-upnp-org:service:WANIPConnection:1",
            "urn:schemas-upnp-org:service:WANIPConnection:2",
            "urn:schemas-upnp-org:service:WANPPPConnection:1"
    };

    private DiscoverDeviceMessage() {
    }

    /**
     * @return the datagrams for the SSDP multicast group 239.255.255.250:1900
     */
    public static List<byte[]> encodeSSDP() {
        return encode("239.255.255.250:1900");
    }

    /**
     * @return the datagrams for sending straight to the given gateway
     */
    public static List<byte[]> encodeUnicast(InetAddress gateway) {
        // The HOST header still names port 1900 when the message goes straight to the gateway.
        return encode(gateway.getHostAddress() + ":1900");
    }

    private static List<byte[]> encode(String host) {
        List<byte[]> buffers = new ArrayList<>();
        for (String searchTarget : SEARCH_TARGETS) {
            // With MX: 2, devices may delay their answer by up to 2 seconds. The empty line ends
            // the headers.
            String message = "M-SEARCH * HTTP/1.1\r\n"
                    + "HOST: " + host + "\r\n"
                    + "MAN: \"ssdp:discover\"\r\n"
                    + "MX: 2\r\n"
                    + "ST: " + searchTarget + "\r\n"
                    + "\r\n";
            // Every part of the message is ASCII, so US_ASCII loses nothing.
            buffers.add(message.getBytes(StandardCharsets.US_ASCII));
        }
        return buffers;
    }
}
