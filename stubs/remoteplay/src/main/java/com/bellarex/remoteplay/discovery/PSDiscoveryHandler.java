// Replacement for the connection library, written for this build from its callers in 004_psplay; not the original library.
package com.bellarex.remoteplay.discovery;

import com.bellarex.remoteplay.data.DeviceType;
import com.bellarex.remoteplay.data.PsnWakeUpInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Finds consoles and wakes them. A new handler is made for every caller (DiscoverServiceBuilder).
 * Listener callbacks arrive on a library thread.
 */
public class PSDiscoveryHandler {
    public static final int DEFAULT_TIMEOUT_MS = 3000;
    private static final String NOT_YET = "Console search and wake-up are not available in this build yet";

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
        fail("search");
    }

    public void directDiscoverPS(String ip, DeviceType deviceType, String nickname) {
        directDiscoverPS(ip, deviceType, nickname, DEFAULT_TIMEOUT_MS);
    }

    public void directDiscoverPS(String ip, DeviceType deviceType, String nickname, int timeoutMs) {
        fail("search at " + ip);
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

    public void wakeUpPS(String ip, String registrationKey, PsnWakeUpInfo wakeUpInfo, DeviceType deviceType,
                         boolean directConnect, boolean waitForConsole) {
        fail("wake-up of " + ip);
    }

    private void fail(String what) {
        PSDiscoveryErrorInfo info = new PSDiscoveryErrorInfo(DiscoveryErrorType.NOT_SUPPORTED, NOT_YET + " (" + what + ")");
        notifyListeners(listener -> listener.onPSDiscoveryError(info));
    }

    private void notifyListeners(Consumer<PSDiscoveryListener> event) {
        Thread.ofPlatform().daemon().name("remoteplay-discovery-events").start(() -> {
            for (PSDiscoveryListener listener : listeners) {
                event.accept(listener);
            }
        });
    }
}
