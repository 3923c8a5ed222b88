// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.registration;

import com.bellarex.remoteplay.data.DeviceType;
import com.bellarex.remoteplay.data.FirmwareVersion;
import com.bellarex.remoteplay.discovery.DiscoveryProtocol;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Registers (pairs) this program with a console on the LAN using the PIN the console shows (see
 * RegistrationProtocol). The broadcast address stands for the discovery search targets; nothing is broadcast.
 * Each call runs on its own library thread, which also raises the callbacks: onPSRegistration with the model,
 * onPSNotAnswering when no console answers within TIMEOUT_MS, else onPSRegistrationError with one of the
 * ERROR_ codes.
 */
public class PSRegistrationHandler {
    /** The console's answer could not be read (AppUtil shows its own text for 400). */
    public static final int ERROR_UNEXPECTED_ANSWER = 400;
    /** The console refused; the additional info is its refusal code (80108b09 wrong PIN, 80108b02 account id). */
    public static final int ERROR_REFUSED = 403;
    /** The address is no console's address (unresolvable, wildcard, multicast, or no search targets). */
    public static final int ERROR_BAD_ADDRESS = 404;
    /** Error code of a registration that could not be carried out, e.g. no route to the console. */
    public static final int ERROR_NOT_POSSIBLE = 500;
    /** How long one console may take to accept the connection, and again to answer. */
    public static final int TIMEOUT_MS = 3000;

    private final List<PSRegistrationListener> listeners = new CopyOnWriteArrayList<>();

    public void registerListener(PSRegistrationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Older PS4 firmware: only the online id is known. */
    public void pairConsole(String ip, String onlineId, int pin) {
        pairConsole(ip, onlineId, 0L, pin, DeviceType.PS4, FirmwareVersion.PS4_FIRMWARE_5_0_TO_6_0);
    }

    public void pairConsole(String ip, String onlineId, long accountId, int pin, DeviceType deviceType, FirmwareVersion firmwareVersion) {
        Thread.ofPlatform().daemon().name("remoteplay-registration")
                .start(() -> register(ip, onlineId, accountId, pin, deviceType));
    }

    private void register(String ip, String onlineId, long accountId, int pin, DeviceType deviceType) {
        List<InetAddress> consoles = new ArrayList<>();
        try {
            List<String> addresses = DiscoveryProtocol.BROADCAST.equals(ip) ? DiscoveryProtocol.searchTargets() : List.of(ip);
            if (addresses.isEmpty()) {
                throw new UnknownHostException("no search targets to register with");
            }
            for (String address : addresses) {
                InetAddress console = InetAddress.getByName(address);
                if (console.isAnyLocalAddress() || console.isMulticastAddress()) {
                    throw new UnknownHostException(address + " is not the address of a console");
                }
                consoles.add(console);
            }
        } catch (UnknownHostException e) {
            notifyListeners(listener -> listener.onPSRegistrationError(ERROR_BAD_ADDRESS, e.toString()));
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put(RegistrationProtocol.PIN, String.format("%08d", pin));
        if (accountId != 0L) {
            fields.put(RegistrationProtocol.ACCOUNT_ID, Long.toUnsignedString(accountId));
        }
        if (onlineId != null && !onlineId.isBlank()) {
            fields.put(RegistrationProtocol.ONLINE_ID, onlineId);
        }
        byte[] request = DiscoveryProtocol.message(RegistrationProtocol.requestLine(), fields);
        // A refusal says more than an unreadable answer, which says more than a failed send.
        int errorCode = 0;
        String errorInfo = null;
        for (InetAddress console : consoles) {
            Map<String, String> answer;
            try {
                answer = exchange(new InetSocketAddress(console, DiscoveryProtocol.port(deviceType)), request);
            } catch (ConnectException | SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                if (errorInfo == null) {
                    errorCode = ERROR_NOT_POSSIBLE;
                    errorInfo = e.toString();
                }
                continue;
            }
            int status = DiscoveryProtocol.status(answer.get(DiscoveryProtocol.FIRST_LINE));
            PSRegistrationModel model = status == RegistrationProtocol.STATUS_OK
                    ? toModel(answer, console, onlineId, accountId) : null;
            String refusal = answer.get(RegistrationProtocol.ERROR_CODE);
            if (model != null) {
                notifyListeners(listener -> listener.onPSRegistration(model));
                return;
            } else if (status == RegistrationProtocol.STATUS_REFUSED && refusal != null) {
                errorCode = ERROR_REFUSED;
                errorInfo = refusal;
            } else if (errorCode != ERROR_REFUSED) {
                errorCode = ERROR_UNEXPECTED_ANSWER;
                errorInfo = "unexpected answer from " + console.getHostAddress() + ": " + answer.get(DiscoveryProtocol.FIRST_LINE);
            }
        }
        if (errorInfo == null) {
            notifyListeners(listener -> listener.onPSNotAnswering(onlineId, accountId));
        } else {
            int code = errorCode;
            String info = errorInfo;
            notifyListeners(listener -> listener.onPSRegistrationError(code, info));
        }
    }

    /**
     * Registration over the internet (PSConnectionHandler.remoteRegisterRemotePlay): one exchange with the console
     * at the address the account web API named, the grant it handed out in place of the PIN.
     *
     * @throws IOException when the console is not reached, or refuses (the message holds its refusal code) or
     *                     gives an answer without the registration
     */
    public static PSRegistrationModel registerWithGrant(String address, DeviceType deviceType, String grant,
                                                        String onlineId, long accountId) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put(RegistrationProtocol.GRANT, grant);
        fields.put(RegistrationProtocol.ACCOUNT_ID, Long.toUnsignedString(accountId));
        if (onlineId != null && !onlineId.isBlank()) {
            fields.put(RegistrationProtocol.ONLINE_ID, onlineId);
        }
        InetAddress console = InetAddress.getByName(address);
        Map<String, String> answer = exchange(new InetSocketAddress(console, DiscoveryProtocol.port(deviceType)),
                DiscoveryProtocol.message(RegistrationProtocol.requestLine(), fields));
        PSRegistrationModel model = DiscoveryProtocol.status(answer.get(DiscoveryProtocol.FIRST_LINE)) == RegistrationProtocol.STATUS_OK
                ? toModel(answer, console, onlineId, accountId) : null;
        if (model == null) {
            throw new IOException("The console did not register this program: " + answer.getOrDefault(
                    RegistrationProtocol.ERROR_CODE, answer.get(DiscoveryProtocol.FIRST_LINE)));
        }
        return model;
    }

    private static Map<String, String> exchange(InetSocketAddress console, byte[] request) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(console, TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            socket.getOutputStream().write(request);
            socket.shutdownOutput();
            InputStream in = socket.getInputStream();
            byte[] answer = in.readNBytes(RegistrationProtocol.MAX_MESSAGE);
            return DiscoveryProtocol.parse(answer, answer.length);
        }
    }

    /** The registered console, or null when the answer lacks a part of it. */
    private static PSRegistrationModel toModel(Map<String, String> answer, InetAddress console, String onlineId, long accountId) {
        String hostId = answer.get(DiscoveryProtocol.HOST_ID);
        String hostType = answer.get(DiscoveryProtocol.HOST_TYPE);
        String nickname = answer.get(DiscoveryProtocol.HOST_NAME);
        String key = answer.get(DiscoveryProtocol.REGISTRATION_KEY);
        if (hostId == null || !hostId.matches("\\p{XDigit}{12}") || nickname == null || key == null || key.isEmpty()
                || !(DeviceType.PS4.name().equals(hostType) || DeviceType.PS5.name().equals(hostType))) {
            return null;
        }
        return new PSRegistrationModel(nickname, hostType, hostId, onlineId == null ? "" : onlineId, accountId, key,
                null, console.getHostAddress(), DeviceType.PS5.name().equals(hostType));
    }

    private void notifyListeners(Consumer<PSRegistrationListener> call) {
        for (PSRegistrationListener listener : listeners) {
            call.accept(listener);
        }
    }
}
