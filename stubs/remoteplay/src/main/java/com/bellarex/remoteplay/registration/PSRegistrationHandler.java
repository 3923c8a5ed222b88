// Replacement for the connection library, written for this build from its callers in 004_psplay; not the original library.
package com.bellarex.remoteplay.registration;

import com.bellarex.remoteplay.data.DeviceType;
import com.bellarex.remoteplay.data.FirmwareVersion;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registers (pairs) this program with a console on the LAN using the PIN the console shows.
 */
public class PSRegistrationHandler {
    /** Error code of a registration that could not be carried out. */
    public static final int ERROR_NOT_POSSIBLE = 500;
    private static final String NOT_YET = "Registration is not available in this build yet";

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
        Thread.ofPlatform().daemon().name("remoteplay-registration").start(() -> {
            for (PSRegistrationListener listener : listeners) {
                listener.onPSRegistrationError(ERROR_NOT_POSSIBLE, NOT_YET + " (console at " + ip + ")");
            }
        });
    }
}
