// Stand-in console (stubs/console): replacement written for this build, not the original console. Loopback only.
//
// Discovery and wake-up use this build's own datagrams (com.bellarex.remoteplay.discovery.DiscoveryProtocol):
// a search "SRCH RP-DISCOVERY/1" is answered to its sender with "RP-DISCOVERY/1 200 Ok" (or "620 Server
// Standby") and the lines host-id, host-type and host-name; "WAKEUP RP-DISCOVERY/1" with a line
// "registration-key:KEY" leaves standby when KEY is one this console issued. Nothing else is answered.
package com.bellarex.stubs.console;

import com.bellarex.remoteplay.data.DeviceType;
import com.bellarex.remoteplay.discovery.DiscoveryProtocol;
import com.bellarex.remoteplay.discovery.PSDiscoveryModel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Answers searches and wake-ups on the discovery port of its device type, bound to one loopback address.
 */
public final class DiscoveryResponder implements AutoCloseable {
    private final DatagramSocket socket;
    private final DeviceType deviceType;
    private final String nickname;
    private final String hostId;
    private final Predicate<String> issuedKey;
    private volatile boolean standby;

    public DiscoveryResponder(InetAddress bindAddress, int port, DeviceType deviceType, String nickname, String hostId,
                              boolean standby, Predicate<String> issuedKey) throws IOException {
        if (!bindAddress.isLoopbackAddress()) {
            throw new IllegalArgumentException("The stand-in console binds loopback addresses only: " + bindAddress);
        }
        this.socket = new DatagramSocket(new InetSocketAddress(bindAddress, port));
        this.deviceType = deviceType;
        this.nickname = nickname;
        this.hostId = hostId;
        this.standby = standby;
        this.issuedKey = issuedKey;
        Thread.ofPlatform().daemon().name("console-discovery").start(this::serve);
    }

    public boolean isStandby() {
        return standby;
    }

    /** Goes to rest mode, as a session's client asks for when it ends the stream. */
    public void enterStandby() {
        standby = true;
    }

    private void serve() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                Map<String, String> fields = DiscoveryProtocol.parse(packet.getData(), packet.getLength());
                String request = fields.get(DiscoveryProtocol.FIRST_LINE);
                if (request.equals(DiscoveryProtocol.SEARCH + " " + DiscoveryProtocol.VERSION)) {
                    byte[] answer = DiscoveryProtocol.message(DiscoveryProtocol.VERSION + (standby
                                    ? " " + PSDiscoveryModel.STATUS_STANDBY + " Server Standby"
                                    : " " + PSDiscoveryModel.STATUS_READY + " Ok"),
                            Map.of(DiscoveryProtocol.HOST_ID, hostId, DiscoveryProtocol.HOST_TYPE, deviceType.name(),
                                    DiscoveryProtocol.HOST_NAME, nickname));
                    socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                } else if (request.equals(DiscoveryProtocol.WAKEUP + " " + DiscoveryProtocol.VERSION)) {
                    String key = fields.get(DiscoveryProtocol.REGISTRATION_KEY);
                    boolean accepted = key != null && issuedKey.test(key);
                    System.out.println("[console] wake-up " + (accepted ? "accepted" : "refused: unknown registration key"));
                    if (accepted) {
                        standby = false;
                    }
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.out.println("[console] discovery: " + e);
                }
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
