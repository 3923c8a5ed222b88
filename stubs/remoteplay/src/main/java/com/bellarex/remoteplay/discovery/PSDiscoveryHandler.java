// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.discovery;

import com.bellarex.remoteplay.data.DeviceType;
import com.bellarex.remoteplay.data.PsnWakeUpInfo;
import com.bellarex.remoteplay.util.PsnApiUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Finds consoles and wakes them over UDP (see DiscoveryProtocol). A new handler is made for every caller
 * (DiscoverServiceBuilder). Each call runs on its own library thread, which also raises the callbacks.
 * Results are not filtered: callers pick their console by host id or name.
 */
public class PSDiscoveryHandler {
    public static final int DEFAULT_TIMEOUT_MS = 3000;
    /** The address callers pass for a wake that goes only through the online service. */
    public static final String ONLINE_WAKE_ADDRESS = "127.0.0.1";
    private static final int RESEND_MS = 500;
    private static final int WAKE_WAIT_MS = 30_000;
    private static final int WAKE_RESEND_MS = 5_000;

    private final List<PSDiscoveryListener> listeners = new CopyOnWriteArrayList<>();

    public void registerListener(PSDiscoveryListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(PSDiscoveryListener listener) {
        listeners.remove(listener);
    }

    public void discoverPS() {
        discoverPS(null, null, DEFAULT_TIMEOUT_MS);
    }

    public void discoverPS(DeviceType deviceType, String nickname) {
        discoverPS(deviceType, nickname, DEFAULT_TIMEOUT_MS);
    }

    public void discoverPS(DeviceType deviceType, String nickname, int timeoutMs) {
        run(() -> report(search(DiscoveryProtocol.searchTargets(), deviceType, timeoutMs, false, true)));
    }

    public void directDiscoverPS(String ip, DeviceType deviceType, String nickname) {
        directDiscoverPS(ip, deviceType, nickname, DEFAULT_TIMEOUT_MS);
    }

    /** Asks one address; the broadcast address stands for the configured search targets. */
    public void directDiscoverPS(String ip, DeviceType deviceType, String nickname, int timeoutMs) {
        boolean all = DiscoveryProtocol.BROADCAST.equals(ip);
        run(() -> report(search(all ? DiscoveryProtocol.searchTargets() : List.of(ip), deviceType, timeoutMs, !all, all)));
    }

    public void wakeUpPS(String ip, String registrationKey, DeviceType deviceType, boolean directConnect) {
        wakeUpPS(ip, registrationKey, null, deviceType, directConnect, false);
    }

    public void wakeUpPS(String ip, String registrationKey, PsnWakeUpInfo wakeUpInfo, DeviceType deviceType, boolean directConnect) {
        wakeUpPS(ip, registrationKey, wakeUpInfo, deviceType, directConnect, false);
    }

    public void wakeUpPS(String ip, String registrationKey, DeviceType deviceType, boolean directConnect, boolean waitForConsole) {
        wakeUpPS(ip, registrationKey, null, deviceType, directConnect, waitForConsole);
    }

    /**
     * Sends the wake datagram with the registration key to ip. With waitForConsole, onPSWakeupSent comes
     * only once the console answers awake. With wakeUpInfo and the online-only address, the account web API
     * tells where the console is reached over the internet and the wake goes there.
     */
    public void wakeUpPS(String ip, String registrationKey, PsnWakeUpInfo wakeUpInfo, DeviceType deviceType,
                         boolean directConnect, boolean waitForConsole) {
        run(() -> {
            String target = ip;
            if (wakeUpInfo != null && ONLINE_WAKE_ADDRESS.equals(ip)) {
                target = PsnApiUtil.resolveConsoleAddress(wakeUpInfo.getAccessToken(), String.valueOf(deviceType), null,
                        wakeUpInfo.getNickname());
                if (target == null) {
                    fail(DiscoveryErrorType.WAKEUP_FAILED, "The online service did not tell where the console is reached");
                    return;
                }
            }
            if (registrationKey == null || registrationKey.isBlank()) {
                fail(DiscoveryErrorType.WAKEUP_FAILED, "No registration key for the console at " + target);
                return;
            }
            try {
                sendWakeUp(target, registrationKey, deviceType);
                if (waitForConsole && !waitUntilAwake(target, registrationKey, deviceType)) {
                    fail(DiscoveryErrorType.WAKEUP_FAILED, "The console at " + target + " did not wake up within "
                            + WAKE_WAIT_MS / 1000 + " s");
                    return;
                }
            } catch (IOException e) {
                fail(DiscoveryErrorType.WAKEUP_FAILED, e.toString());
                return;
            }
            notifyListeners(listener -> listener.onPSWakeupSent(ip, directConnect));
        });
    }

    private boolean waitUntilAwake(String ip, String registrationKey, DeviceType deviceType) throws IOException {
        long deadline = System.nanoTime() + WAKE_WAIT_MS * 1_000_000L;
        long nextWake = System.nanoTime() + WAKE_RESEND_MS * 1_000_000L;
        while (System.nanoTime() < deadline) {
            for (PSDiscoveryModel console : search(List.of(ip), deviceType, 1000, true, false)) {
                if (console.getStatus() != PSDiscoveryModel.STATUS_STANDBY) {
                    return true;
                }
            }
            if (System.nanoTime() > nextWake) {
                sendWakeUp(ip, registrationKey, deviceType);
                nextWake = System.nanoTime() + WAKE_RESEND_MS * 1_000_000L;
            }
        }
        return false;
    }

    private void sendWakeUp(String ip, String registrationKey, DeviceType deviceType) throws IOException {
        byte[] wake = DiscoveryProtocol.message(DiscoveryProtocol.WAKEUP + " " + DiscoveryProtocol.VERSION,
                Map.of(DiscoveryProtocol.REGISTRATION_KEY, registrationKey));
        try (DatagramSocket socket = new DatagramSocket()) {
            for (InetSocketAddress target : targets(List.of(ip), deviceType)) {
                socket.send(new DatagramPacket(wake, wake.length, target));
            }
        }
    }

    /**
     * Sends the search every RESEND_MS to every target until timeoutMs and collects the answers, one per
     * host id (the latest wins). firstAnswerEnds stops at the first answer; reportSends publishes each
     * round's send counts to the BroadcastSendReport observer.
     */
    private List<PSDiscoveryModel> search(List<String> addresses, DeviceType deviceType, int timeoutMs,
                                          boolean firstAnswerEnds, boolean reportSends) throws IOException {
        List<InetSocketAddress> targets = targets(addresses, deviceType);
        byte[] search = DiscoveryProtocol.message(DiscoveryProtocol.SEARCH + " " + DiscoveryProtocol.VERSION, Map.of());
        Map<String, PSDiscoveryModel> found = new LinkedHashMap<>();
        byte[] buffer = new byte[2048];
        try (DatagramSocket socket = new DatagramSocket()) {
            long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
            long nextSend = System.nanoTime();
            for (long now = nextSend; now < deadline; now = System.nanoTime()) {
                if (now >= nextSend) {
                    sendRound(socket, targets, search, reportSends);
                    nextSend = now + RESEND_MS * 1_000_000L;
                }
                socket.setSoTimeout((int) Math.max(1, (Math.min(nextSend, deadline) - now) / 1_000_000L));
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                PSDiscoveryModel console = toModel(packet);
                if (console != null) {
                    found.put(console.getHostId(), console);
                    if (firstAnswerEnds) {
                        break;
                    }
                }
            }
        }
        return new ArrayList<>(found.values());
    }

    private static void sendRound(DatagramSocket socket, List<InetSocketAddress> targets, byte[] search, boolean reportSends) {
        int delivered = 0;
        int refused = 0;
        int refusedOnInterfaces = 0;
        IOException firstRefusal = null;
        long firstNanos = 0;
        long lastNanos = 0;
        InetAddress lastRefusedAddress = null;
        for (InetSocketAddress target : targets) {
            try {
                socket.send(new DatagramPacket(search, search.length, target));
                delivered++;
            } catch (IOException e) {
                refused++;
                lastNanos = System.nanoTime();
                if (firstRefusal == null) {
                    firstRefusal = e;
                    firstNanos = lastNanos;
                }
                if (!target.getAddress().equals(lastRefusedAddress)) {
                    refusedOnInterfaces++;
                    lastRefusedAddress = target.getAddress();
                }
            }
        }
        if (reportSends) {
            BroadcastSendReport.publish(new BroadcastSendReport(delivered, refused, refusedOnInterfaces, firstRefusal, firstNanos, lastNanos));
        }
    }

    /** Each address on the device type's port, or on both ports when the type is not known. */
    private static List<InetSocketAddress> targets(List<String> addresses, DeviceType deviceType) throws IOException {
        List<InetSocketAddress> targets = new ArrayList<>();
        for (String address : addresses) {
            InetAddress inetAddress = InetAddress.getByName(address);
            for (DeviceType type : deviceType == null ? DeviceType.values() : new DeviceType[]{deviceType}) {
                targets.add(new InetSocketAddress(inetAddress, DiscoveryProtocol.port(type)));
            }
        }
        return targets;
    }

    private static PSDiscoveryModel toModel(DatagramPacket packet) {
        Map<String, String> fields = DiscoveryProtocol.parse(packet.getData(), packet.getLength());
        int status = DiscoveryProtocol.status(fields.get(DiscoveryProtocol.FIRST_LINE));
        String hostId = fields.get(DiscoveryProtocol.HOST_ID);
        if (status < 0 || hostId == null) {
            return null;
        }
        DeviceType type = null;
        for (DeviceType candidate : DeviceType.values()) {
            if (candidate.name().equalsIgnoreCase(fields.get(DiscoveryProtocol.HOST_TYPE))) {
                type = candidate;
            }
        }
        return new PSDiscoveryModel(packet.getAddress().getHostAddress(), fields.get(DiscoveryProtocol.HOST_NAME), hostId, status, type);
    }

    private interface Job {
        void run() throws IOException;
    }

    private void run(Job job) {
        Thread.ofPlatform().daemon().name("remoteplay-discovery").start(() -> {
            try {
                job.run();
            } catch (UnknownHostException e) {
                fail(DiscoveryErrorType.UNKNOWN_HOST, e.toString());
            } catch (IOException e) {
                fail(DiscoveryErrorType.SOCKET_ERROR, e.toString());
            }
        });
    }

    private void report(List<PSDiscoveryModel> consoles) {
        if (consoles.isEmpty()) {
            notifyListeners(PSDiscoveryListener::onPSNotFound);
        } else {
            notifyListeners(listener -> listener.onPSFound(consoles));
        }
    }

    private void fail(DiscoveryErrorType type, String info) {
        PSDiscoveryErrorInfo errorInfo = new PSDiscoveryErrorInfo(type, info);
        notifyListeners(listener -> listener.onPSDiscoveryError(errorInfo));
    }

    private void notifyListeners(Consumer<PSDiscoveryListener> event) {
        for (PSDiscoveryListener listener : listeners) {
            event.accept(listener);
        }
    }
}
