// Stand-in console (stubs/console): replacement written for this build, not the original console. Loopback only.
//
// Registration uses this build's own exchange (com.bellarex.remoteplay.registration.RegistrationProtocol): one TCP
// connection to the discovery port number of the console's type, the client sends "REGIST RP-DISCOVERY/1" with the
// lines pin (8 digits), account-id (unsigned decimal) and/or online-id, then closes its output. The console answers
// "RP-DISCOVERY/1 200 Ok" with host-id, host-type, host-name and a new random registration-key, which it remembers
// (wake-ups and sessions accept it), or "RP-DISCOVERY/1 403 Forbidden" with error-code 80108b09 for a wrong PIN or
// 80108b02 when the account id is not a non-zero unsigned 64-bit decimal (a PS4 also takes an online id alone,
// as older firmware registered: 3 to 16 letters, digits, '-' or '_', starting with a letter).
// Registration over the internet: the web stand-in first tells the console a one-time grant for an account
// ("GRANT RP-DISCOVERY/1" with the lines grant and account-id, answered "RP-DISCOVERY/1 200 Ok"), then hands it to
// the library, whose registration carries "grant:G" in place of the PIN; it is taken once, with that account id.
package com.bellarex.stubs.console;

import com.bellarex.remoteplay.data.DeviceType;
import com.bellarex.remoteplay.discovery.DiscoveryProtocol;
import com.bellarex.remoteplay.registration.RegistrationProtocol;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers registrations with the PIN it was given (or a grant it was told), on one loopback address; adds every
 * key it issues to the set the discovery responder and session server check.
 */
public final class Registrar implements AutoCloseable {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ServerSocket serverSocket;
    private final DeviceType deviceType;
    private final String nickname;
    private final String hostId;
    private final String pin;
    private final Set<String> issuedKeys;
    /** Registration grants the web stand-in told, each with the account id it is for. */
    private final Map<String, String> grants = new ConcurrentHashMap<>();

    /** @param pin the 8 digits the console shows; issuedKeys must be thread-safe */
    public Registrar(InetAddress bindAddress, int port, DeviceType deviceType, String nickname, String hostId,
                     String pin, Set<String> issuedKeys) throws IOException {
        if (!bindAddress.isLoopbackAddress()) {
            throw new IllegalArgumentException("The stand-in console binds loopback addresses only: " + bindAddress);
        }
        this.serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(bindAddress, port));
        this.deviceType = deviceType;
        this.nickname = nickname;
        this.hostId = hostId;
        this.pin = pin;
        this.issuedKeys = issuedKeys;
        Thread.ofPlatform().daemon().name("console-registration").start(this::serve);
    }

    /** A random PIN of 8 digits, as a console shows one when asked to link a device. */
    public static String randomPin() {
        return String.format("%08d", RANDOM.nextInt(100_000_000));
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket client = serverSocket.accept()) {
                client.setSoTimeout(5000);
                byte[] request = client.getInputStream().readNBytes(RegistrationProtocol.MAX_MESSAGE);
                client.getOutputStream().write(answer(DiscoveryProtocol.parse(request, request.length)));
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    System.out.println("[console] registration: " + e);
                }
            }
        }
    }

    private byte[] answer(Map<String, String> request) {
        Map<String, String> fields = new LinkedHashMap<>();
        String grant = request.get(RegistrationProtocol.GRANT);
        String accountId = request.get(RegistrationProtocol.ACCOUNT_ID);
        if (RegistrationProtocol.grantLine().equals(request.get(DiscoveryProtocol.FIRST_LINE)) && grant != null && accountId != null) {
            grants.put(grant, accountId);
            System.out.println("[console] registration grant for account " + accountId);
            return DiscoveryProtocol.message(DiscoveryProtocol.VERSION + " " + RegistrationProtocol.STATUS_OK + " Ok", fields);
        }
        if (!RegistrationProtocol.requestLine().equals(request.get(DiscoveryProtocol.FIRST_LINE))) {
            return DiscoveryProtocol.message(DiscoveryProtocol.VERSION + " 400 Bad Request", fields);
        }
        boolean trusted = grant != null ? grants.remove(grant, accountId) : pin.equals(request.get(RegistrationProtocol.PIN));
        String refusal = !trusted ? RegistrationProtocol.REFUSED_WRONG_PIN
                : !accountWellFormed(request) ? RegistrationProtocol.REFUSED_ACCOUNT : null;
        if (refusal != null) {
            System.out.println("[console] registration refused: " + refusal);
            fields.put(RegistrationProtocol.ERROR_CODE, refusal);
            return DiscoveryProtocol.message(DiscoveryProtocol.VERSION + " " + RegistrationProtocol.STATUS_REFUSED
                    + " Forbidden", fields);
        }
        byte[] random = new byte[8];
        RANDOM.nextBytes(random);
        String key = HexFormat.of().formatHex(random);
        issuedKeys.add(key);
        System.out.println("[console] registered account " + request.getOrDefault(RegistrationProtocol.ACCOUNT_ID,
                request.get(RegistrationProtocol.ONLINE_ID)) + " with registration key " + key);
        fields.put(DiscoveryProtocol.HOST_ID, hostId);
        fields.put(DiscoveryProtocol.HOST_TYPE, deviceType.name());
        fields.put(DiscoveryProtocol.HOST_NAME, nickname);
        fields.put(DiscoveryProtocol.REGISTRATION_KEY, key);
        return DiscoveryProtocol.message(DiscoveryProtocol.VERSION + " " + RegistrationProtocol.STATUS_OK + " Ok", fields);
    }

    private boolean accountWellFormed(Map<String, String> request) {
        String accountId = request.get(RegistrationProtocol.ACCOUNT_ID);
        if (accountId == null) {
            String onlineId = request.get(RegistrationProtocol.ONLINE_ID);
            return deviceType == DeviceType.PS4 && onlineId != null && onlineId.matches("[A-Za-z][A-Za-z0-9_-]{2,15}");
        }
        try {
            return accountId.matches("[0-9]{1,20}") && Long.parseUnsignedLong(accountId) != 0L;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
