/*
 * Sender address and payload of one received datagram. SocketGroup builds it with an array trimmed
 * to the datagram's length, and the getter hands out that same array.
 */
package com.bellarex.portmapper.protocol;

import java.net.InetAddress;

public final class ReceivedData {

    private final InetAddress address;
    private final byte[] messageBuffer;

    ReceivedData(InetAddress address, byte[] messageBuffer) {
        this.address = address;
        this.messageBuffer = messageBuffer;
    }

    public InetAddress getAddress() {
        return address;
    }

    public byte[] getMessageBuffer() {
        return messageBuffer;
    }
}
