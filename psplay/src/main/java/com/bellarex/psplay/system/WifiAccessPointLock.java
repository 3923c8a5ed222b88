package com.bellarex.psplay.system;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;

import org.tinylog.Logger;

import oshi.PlatformEnum;

/**
 * Pins the Wi-Fi connection to one access point before streaming.
 *
 * <p>On Linux {@code nmcli connection modify} writes the current {@code bssid} and a
 * disabled power saving into the active profile, {@code nmcli connection up} reconnects
 * with them, and afterwards the profile gets its earlier values back.</p>
 *
 * <p>On Windows the counterpart {@link WindowsWlanStreamingLock} turns the background scan
 * off and the media streaming mode on for as long as the stream runs.</p>
 *
 * <p>All Linux operations go through command line tools.</p>
 */
public final class WifiAccessPointLock {

    private static WifiAccessPointLock instance;

    private static final String NMCLI = "nmcli";

    private static final String BSSID_PROPERTY = "802-11-wireless.bssid";

    private static final String POWER_SAVE_PROPERTY = "802-11-wireless.powersave";

    // 2 = disable
    private static final String POWER_SAVE_DISABLED = "2";

    private static final int READ_TIMEOUT_IN_MILLIS = 4_000;

    private static final int RECONNECT_TIMEOUT_IN_MILLIS = 25_000;

    private static final String RECONNECT_WAIT_IN_SECONDS = "20";

    private static final Pattern MAC_ADDRESS_PATTERN = Pattern.compile("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$");

    private static final Pattern POWER_SAVE_PATTERN = Pattern.compile("^(default|ignore|disable|enable|[0-3])$");

    private volatile String lockedBssid;

    private volatile String lockedConnectionPath;

    private volatile String lockedPowerSaveState;

    private WifiAccessPointLock() {
    }

    public static synchronized WifiAccessPointLock getInstance() {
        if (instance == null) {
            instance = new WifiAccessPointLock();
        }
        return instance;
    }

    /**
     * Host platforms with a Wi-Fi connection that can be steered.
     *
     * @return true on Linux and Windows.
     */
    public static boolean isSupported() {
        return PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM)
            || PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM);
    }

    /**
     * Whether the lock is on and the host can steer a Wi-Fi connection at all.
     *
     * @return true if the lock is turned on in the preferences on a supported platform.
     */
    public boolean isEnabled() {
        return isSupported() && PreferenceManager.getInstance().getRemotePreferenceModel().isWifiAccessPointLockEnabled();
    }

    /**
     * Whether the stream waits for the lock before it starts.
     *
     * <p>Holds for Linux only.</p>
     *
     * @return true if the stream has to wait for {@link #prepareForStream(Runnable)}.
     */
    public boolean reconnectsBeforeStream() {
        return PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM) && isEnabled();
    }

    /**
     * Turns the Windows streaming mode on; does nothing on other platforms or when the
     * lock is off.
     */
    public void acquireForStream() {
        if (!isEnabled() || !PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
            return;
        }
        try {
            WindowsWlanStreamingLock.getInstance().acquire();
        } catch (Throwable t) {
            Logger.warn("[WIFI LOCK]: Windows WLAN streaming mode could not be turned on, {}", t.toString());
        }
    }

    /**
     * Takes the streaming lock of the platform off after the stream ended.
     */
    public void releaseAfterStream() {
        if (!PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
            return;
        }
        try {
            WindowsWlanStreamingLock.getInstance().release();
        } catch (Throwable t) {
            Logger.warn("[WIFI LOCK]: Windows WLAN streaming mode could not be given back, {}", t.toString());
        }
    }

    /**
     * Pins the access point, if the stream has to wait for it, and then runs the
     * continuation.
     *
     * <p>The continuation runs in any case, a Wi-Fi that could not be steered must not keep
     * the stream from starting. When pinning is done it runs on the JavaFX thread, otherwise
     * it runs directly on the calling thread.</p>
     *
     * @param doneHandler the continuation; nothing happens when it is null.
     */
    public void prepareForStream(Runnable doneHandler) {
        if (doneHandler == null) {
            return;
        }
        if (!reconnectsBeforeStream()) {
            doneHandler.run();
            return;
        }
        Thread thread = new Thread(() -> {
            try {
                lockAccessPoint();
            } catch (Throwable t) {
                Logger.warn("[WIFI LOCK]: The access point could not be pinned, {}", t.toString());
            }
            try {
                Platform.runLater(doneHandler);
            } catch (Throwable t) {
                Logger.warn("[WIFI LOCK]: The stream could not be carried on with, {}", t.toString());
            }
        });
        thread.setName("wifi-access-point-lock");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs on the daemon thread from prepareForStream and is synchronized, so two overlapping
     * stream starts never modify and restore the same profile at once. Every early return leaves
     * the profile untouched, and the continuation still runs.
     */
    private synchronized void lockAccessPoint() {
        String device = findConnectedWifiDevice();
        if (device == null) {
            Logger.info("[WIFI LOCK]: No connected Wi-Fi was found, the stream starts as it is");
            return;
        }
        // The bssid and the connection path are read before anything is changed, so the pin is
        // taken from the access point the device is on right now.
        String bssid = readCurrentBssid(device);
        String connectionPath = readActiveConnectionPath(device);
        if (bssid == null || connectionPath == null) {
            return;
        }
        // The check compares against the fields set after the last successful reconnect; on the
        // first call they are null and the check fails.
        if (isStillPinned(device, bssid, connectionPath)) {
            // A previous attempt already pinned this access point on the very same
            // connection, reconnecting again would only delay the start of the stream.
            return;
        }
        String uuid = readActiveConnectionUuid(device);
        if (uuid == null) {
            return;
        }
        // Both earlier values are read before the modify, because the finally block below writes
        // them back. A failed read yields an empty string, which clears the property again.
        String previousBssid = readProfileValue(uuid, BSSID_PROPERTY);
        String previousPowerSave = readProfileValue(uuid, POWER_SAVE_PROPERTY);
        // If the modify fails the profile is unchanged, so there is nothing to restore and no
        // reconnect is tried.
        if (!modifyProfile(uuid, bssid, POWER_SAVE_DISABLED)) {
            return;
        }
        try {
            // The connection path is read again after reconnecting because activating the profile
            // gives the connection a new path. Keeping the old one would make isStillPinned fail
            // on every later call.
            if (reconnect(uuid)) {
                lockedBssid = bssid;
                lockedConnectionPath = readActiveConnectionPath(device);
                lockedPowerSaveState = readRadioPowerSave(device);
                Logger.info("[WIFI LOCK]: The Wi-Fi on {} is pinned to {} for this connection", device, bssid);
            }
        } finally {
            // The profile gets its earlier values back, so the pin only applies to this
            // activation of the connection.
            modifyProfile(uuid,
                sanitizedOrEmpty(previousBssid, MAC_ADDRESS_PATTERN),
                sanitizedOrEmpty(previousPowerSave, POWER_SAVE_PATTERN));
        }
    }

    /**
     * Both the connection path and the bssid must match the last pin before anything is asked. A
     * changed path means the connection was activated again, possibly without the pin.
     */
    private boolean isStillPinned(String device, String bssid, String connectionPath) {
        if (!connectionPath.equals(lockedConnectionPath) || !bssid.equals(lockedBssid)) {
            return false;
        }
        String witness = confirmPin(device, bssid, connectionPath);
        if (witness == null) {
            return false;
        }
        Logger.info("[WIFI LOCK]: The Wi-Fi is still pinned to {} ({}), nothing to do", bssid, witness);
        return true;
    }

    /**
     * Returns a short reason, used only in the log, when the pin is taken as still in place.
     * Returns null when the access point has to be pinned again.
     */
    private String confirmPin(String device, String bssid, String connectionPath) {
        // NetworkManager is asked first whether the active connection was activated with
        // the pinned bssid.
        PinState appliedState = readAppliedPin(device, bssid);
        if (PinState.PINNED.equals(appliedState)) {
            return "NetworkManager says the connection was activated with it";
        }
        if (PinState.NOT_PINNED.equals(appliedState)) {
            Logger.info("[WIFI LOCK]: The connection behind {} was not activated with {}, so the pin is gone"
                + " and the access point is pinned again", connectionPath, bssid);
            return null;
        }
        // Without an answer from NetworkManager the power saving state of the radio is
        // compared with the one seen right after pinning.
        String pinnedPowerSave = lockedPowerSaveState;
        // The radio is only queried when a value was stored after pinning, so a missing baseline
        // skips the iw call.
        String currentPowerSave = pinnedPowerSave == null ? null : readRadioPowerSave(device);
        if (pinnedPowerSave == null || currentPowerSave == null) {
            // Nothing else can be checked, the pin is taken as kept.
            return "the connection is unchanged, nothing else could be asked";
        }
        if (currentPowerSave.equals(pinnedPowerSave)) {
            return "the radio still reports power saving '" + pinnedPowerSave + "'";
        }
        Logger.info("[WIFI LOCK]: {} reports power saving '{}' where the pin left '{}', so the connection behind {}"
            + " is not the one that was pinned and it is pinned again",
            device, currentPowerSave, pinnedPowerSave, connectionPath);
        return null;
    }

    private enum PinState {
        PINNED, NOT_PINNED, UNKNOWN
    }

    /**
     * Asks NetworkManager over D-Bus for the settings the device was actually activated with.
     * These can differ from the saved profile, which the finally block in lockAccessPoint has
     * already restored. Failures are not logged, because UNKNOWN falls back to the power saving
     * check.
     */
    private static PinState readAppliedPin(String device, String bssid) {
        String objectPath = readDeviceObjectPath(device);
        if (objectPath == null) {
            return PinState.UNKNOWN;
        }
        List<String> lines = runCommand(READ_TIMEOUT_IN_MILLIS, false,
            "gdbus", "call", "--system", "--dest", "org.freedesktop.NetworkManager",
            "--object-path", objectPath,
            "--method", "org.freedesktop.NetworkManager.Device.GetAppliedConnection", "0");
        if (lines == null) {
            // gdbus is missing or the call failed.
            return PinState.UNKNOWN;
        }
        String applied = String.join(" ", lines);
        // Without a wireless section the answer says nothing about a bssid, so it counts as
        // UNKNOWN rather than NOT_PINNED.
        if (!applied.contains("'802-11-wireless'")) {
            return PinState.UNKNOWN;
        }
        Matcher appliedBssid = APPLIED_BSSID_PATTERN.matcher(applied);
        if (!appliedBssid.find()) {
            // A wireless section without a bssid entry roams freely.
            return PinState.NOT_PINNED;
        }
        // A byte list that is not six bytes gives null here and counts as UNKNOWN, not as a
        // mismatch.
        String address = toMacAddress(appliedBssid.group(1));
        if (address == null) {
            return PinState.UNKNOWN;
        }
        return address.equals(bssid) ? PinState.PINNED : PinState.NOT_PINNED;
    }

    private static String readDeviceObjectPath(String device) {
        List<String> lines = runNmcli(READ_TIMEOUT_IN_MILLIS, false, "--get-values", "GENERAL.DBUS-PATH", "device", "show", device);
        if (lines == null || lines.isEmpty()) {
            return null;
        }
        String path = unescape(lines.getFirst()).trim();
        // Only a numbered device path under NetworkManager/Devices is passed on as the gdbus
        // object path.
        return DEVICE_OBJECT_PATH_PATTERN.matcher(path).matches() ? path : null;
    }

    private static final Pattern DEVICE_OBJECT_PATH_PATTERN = Pattern.compile(
        "^/org/freedesktop/NetworkManager/Devices/\\d+$");

    private static final Pattern APPLIED_BSSID_PATTERN = Pattern.compile(
        "'bssid':\\s*<\\[byte ([^]]*)]");

    private static final Pattern BYTE_PATTERN = Pattern.compile("0x([0-9A-Fa-f]{2})");

    private static final String WIRELESS_SETTING = "'802-11-wireless'";

    /**
     * Joins every two-digit hex byte found, in order, with colons and upper-cases the result. For
     * example "0xaa, 0x0b" becomes "AA:0B", which fails the six-byte check and gives null.
     */
    private static String toMacAddress(String bytes) {
        Matcher match = BYTE_PATTERN.matcher(bytes);
        StringBuilder address = new StringBuilder();
        while (match.find()) {
            if (!address.isEmpty()) {
                address.append(':');
            }
            address.append(match.group(1));
        }
        String result = address.toString().toUpperCase(Locale.ROOT);
        return MAC_ADDRESS_PATTERN.matcher(result).matches() ? result : null;
    }

    /**
     * Reads the line "Power save: <value>" from iw and returns the value in lower case, for
     * example "off". Returns null when iw is missing, fails or prints no such line.
     */
    private static String readRadioPowerSave(String device) {
        List<String> lines = runCommand(READ_TIMEOUT_IN_MILLIS, false, "iw", "dev", device, "get", "power_save");
        if (lines == null) {
            return null;
        }
        for (String line : lines) {
            int separator = line.indexOf(':');
            if (separator < 0 || !"power save".equalsIgnoreCase(line.substring(0, separator).trim())) {
                continue;
            }
            String value = line.substring(separator + 1).trim().toLowerCase(Locale.ROOT);
            if (!value.isEmpty()) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the first Wi-Fi device whose state starts with "connected". The state is lower-cased
     * first.
     */
    private String findConnectedWifiDevice() {
        List<String> lines = runNmcli(READ_TIMEOUT_IN_MILLIS, "--terse", "--fields", "DEVICE,TYPE,STATE", "device", "status");
        if (lines == null) {
            return null;
        }
        for (String line : lines) {
            // Splitting on ':' also splits at escaped "\:" in names; only the type and state
            // columns are compared exactly.
            String[] columns = line.split(":");
            if (columns.length >= 3 && "wifi".equalsIgnoreCase(columns[1]) && columns[2].toLowerCase(Locale.ROOT).startsWith("connected")) {
                return unescape(columns[0]);
            }
        }
        return null;
    }

    /**
     * "--rescan no" lists the cached scan results, so no scan delays or disturbs the current link.
     * The active entry is marked "yes:".
     */
    private String readCurrentBssid(String device) {
        List<String> lines = runNmcli(READ_TIMEOUT_IN_MILLIS,
            "--terse", "--fields", "ACTIVE,BSSID", "device", "wifi", "list", "ifname", device, "--rescan", "no");
        if (lines == null) {
            return null;
        }
        for (String line : lines) {
            if (!line.startsWith("yes:")) {
                continue;
            }
            String bssid = unescape(line.substring("yes:".length())).trim();
            if (MAC_ADDRESS_PATTERN.matcher(bssid).matches()) {
                // Upper-cased so it compares equal to the address built by toMacAddress.
                return bssid.toUpperCase(Locale.ROOT);
            }
        }
        Logger.warn("[WIFI LOCK]: The access point of {} could not be read", device);
        return null;
    }

    private String readActiveConnectionPath(String device) {
        List<String> lines = runNmcli(READ_TIMEOUT_IN_MILLIS, "--get-values", "GENERAL.CON-PATH", "device", "show", device);
        if (lines == null || lines.isEmpty()) {
            return null;
        }
        String path = unescape(lines.getFirst()).trim();
        // nmcli prints "--" when the device has no active connection.
        return path.isEmpty() || "--".equals(path) ? null : path;
    }

    private String readActiveConnectionUuid(String device) {
        List<String> lines = runNmcli(READ_TIMEOUT_IN_MILLIS, "--get-values", "UUID,DEVICE", "connection", "show", "--active");
        if (lines == null) {
            return null;
        }
        for (String line : lines) {
            String[] columns = line.split(":");
            // The device name is the second column; the first nonempty UUID on that device is
            // returned.
            if (columns.length >= 2 && device.equals(unescape(columns[1]).trim())) {
                String uuid = unescape(columns[0]).trim();
                if (!uuid.isEmpty()) {
                    return uuid;
                }
            }
        }
        Logger.warn("[WIFI LOCK]: The saved network behind {} could not be found", device);
        return null;
    }

    private String readProfileValue(String uuid, String property) {
        List<String> lines = runNmcli(READ_TIMEOUT_IN_MILLIS, "--get-values", property, "connection", "show", "uuid", uuid);
        // Gives an empty string, not null, on failure, so the restore in lockAccessPoint writes an
        // empty value.
        return lines == null || lines.isEmpty() ? "" : unescape(lines.getFirst()).trim();
    }

    private boolean modifyProfile(String uuid, String bssid, String powerSave) {
        return runNmcli(READ_TIMEOUT_IN_MILLIS,
            "connection", "modify", "uuid", uuid, BSSID_PROPERTY, bssid, POWER_SAVE_PROPERTY, powerSave) != null;
    }

    private boolean reconnect(String uuid) {
        // The process timeout is 25 s, above nmcli's own 20 s wait, so nmcli normally reports the
        // failure itself before the process is killed.
        return runNmcli(RECONNECT_TIMEOUT_IN_MILLIS, "--wait", RECONNECT_WAIT_IN_SECONDS, "connection", "up", "uuid", uuid) != null;
    }

    private static List<String> runNmcli(int timeoutInMillis, String... arguments) {
        return runNmcli(timeoutInMillis, true, arguments);
    }

    /**
     * When logFailures is false, timeouts, exit codes and start errors stay silent. The D-Bus path
     * lookup uses this because its failure only falls back to another check.
     */
    private static List<String> runNmcli(int timeoutInMillis, boolean logFailures, String... arguments) {
        List<String> command = new ArrayList<>();
        command.add(NMCLI);
        command.addAll(Arrays.asList(arguments));
        return runCommand(timeoutInMillis, logFailures, command.toArray(new String[0]));
    }

    private static List<String> runCommand(int timeoutInMillis, boolean logFailures, String... arguments) {
        List<String> command = Arrays.asList(arguments);
        Process process = null;
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(command)
                .redirectErrorStream(true);
            // The C locale keeps tool output in English, which the "yes:", "connected" and "power
            // save" matches depend on.
            processBuilder.environment().put("LC_ALL", "C");
            processBuilder.environment().put("LANG", "C");
            process = processBuilder.start();
            // Output is read only after the process exits. If a command writes more output than
            // the pipe can hold, it blocks, and this call returns null after the timeout.
            if (!process.waitFor(timeoutInMillis, TimeUnit.MILLISECONDS)) {
                if (logFailures) {
                    Logger.warn("[WIFI LOCK]: '{}' was not answered within {} ms",
                        String.join(" ", command), timeoutInMillis);
                }
                return null;
            }
            List<String> lines = readLines(process);
            // Any nonzero exit counts as failure and gives null; callers treat null as "could not
            // be done".
            if (process.exitValue() != 0) {
                if (logFailures) {
                    Logger.warn("[WIFI LOCK]: '{}' failed with {}: {}",
                        String.join(" ", command), process.exitValue(), String.join(" ", lines));
                }
                return null;
            }
            return lines;
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the calling thread still sees the interrupt.
            Thread.currentThread().interrupt();
            return null;
        } catch (Throwable t) {
            if (logFailures) {
                Logger.warn("[WIFI LOCK]: '{}' could not be run, {}", String.join(" ", command), t.toString());
            }
            return null;
        } finally {
            // Kills a process that outlived the timeout, so no nmcli or gdbus call is left
            // running.
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    private static List<String> readLines(Process process) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are dropped, so callers can use getFirst on a nonempty list as the
                // value.
                if (!line.isBlank()) {
                    lines.add(line);
                }
            }
        } catch (Throwable ignored) {
        }
        return lines;
    }

    /**
     * Only a value matching the pattern is written back to the profile. Anything else, including
     * null, becomes the empty string.
     */
    private static String sanitizedOrEmpty(String value, Pattern pattern) {
        return value != null && pattern.matcher(value).matches() ? value : "";
    }

    /**
     * Turns nmcli's terse escapes back into plain text: "\:" becomes ":" and "\\" becomes "\". A
     * null input becomes an empty string.
     */
    private static String unescape(String value) {
        return value == null ? "" : value.replace("\\:", ":").replace("\\\\", "\\");
    }
}
