// Stand-in console (stubs/console): replacement written for this build, not the original console. It listens
// on loopback (127.0.0.1) only.
//
// Its parts, each with its protocol (this build's own) in its top comment: the streaming session server
// (SessionServer, StreamingSession, TestPictureEncoder), discovery and wake-up (DiscoveryResponder) and registration
// by PIN (Registrar, over TCP on the discovery port number). The keys registration issues join those given with
// --registration-key in one set, which wake-up and sessions check. psplay's tests use this module.
package com.bellarex.stubs.console;

import com.bellarex.remoteplay.data.DeviceType;
import com.bellarex.remoteplay.discovery.DiscoveryProtocol;

import java.net.InetAddress;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts the stand-in console.
 * Options: --session-port N (default 9295), --registration-key KEY (repeatable: the keys of registered clients),
 * --login-passcode NNNN (the console asks for it before each session).
 * Discovery: --bind ADDRESS (a loopback address, default 127.0.0.1), --type PS4|PS5 (default PS5), --nickname NAME,
 * --host-id 12 hex digits (default derived from the address), --state standby|ready (default ready); it answers
 * searches on the type's discovery port (see DiscoveryResponder).
 * Registration: --pin NNNNNNNN (the PIN to register with, default random; printed at start).
 */
public final class ConsoleMain {
    private ConsoleMain() {
    }

    public static void main(String[] args) throws Exception {
        int sessionPort = 9295;
        Set<String> registrationKeys = ConcurrentHashMap.newKeySet();
        String loginPasscode = null;
        InetAddress bind = InetAddress.getLoopbackAddress();
        DeviceType type = DeviceType.PS5;
        String nickname = null;
        String hostId = null;
        boolean standby = false;
        String pin = Registrar.randomPin();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--session-port" -> sessionPort = Integer.parseInt(args[i + 1]);
                case "--registration-key" -> registrationKeys.add(args[i + 1]);
                case "--login-passcode" -> loginPasscode = args[i + 1];
                case "--bind" -> bind = InetAddress.getByName(args[i + 1]);
                case "--type" -> type = DeviceType.valueOf(args[i + 1].toUpperCase());
                case "--nickname" -> nickname = args[i + 1];
                case "--host-id" -> hostId = args[i + 1];
                case "--state" -> standby = "standby".equalsIgnoreCase(args[i + 1]);
                case "--pin" -> pin = args[i + 1];
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        SessionServer sessions = new SessionServer(bind, sessionPort, registrationKeys::contains, loginPasscode);
        System.out.println("[console] sessions on " + bind.getHostAddress() + ":" + sessions.getPort());
        hostId = hostId != null ? hostId : "A0B1" + HexFormat.of().formatHex(bind.getAddress()).toUpperCase();
        nickname = nickname != null ? nickname : "Stand-in " + type;
        int discoveryPort = DiscoveryProtocol.port(type);
        DiscoveryResponder responder = new DiscoveryResponder(bind, discoveryPort, type, nickname, hostId, standby,
                registrationKeys::contains);
        sessions.setStandbyHandler(() -> {
            System.out.println("[console] standby");
            responder.enterStandby();
        });
        System.out.println("[console] " + type + " \"" + nickname + "\" (" + hostId + ") answers searches on "
                + bind.getHostAddress() + ":" + discoveryPort + (standby ? ", in standby" : ""));
        new Registrar(bind, discoveryPort, type, nickname, hostId, pin, registrationKeys);
        System.out.println("[console] registers with PIN " + pin + " (TCP " + bind.getHostAddress() + ":" + discoveryPort + ")");
        Thread.currentThread().join();
    }
}
