/*
 * Switches the host's connected Wi-Fi interfaces into media streaming mode with the background
 * scan off, then undoes that later, by calling the Windows wlanapi library through JNA. acquire
 * and release do no work themselves: each one queues turnOn or restore on one daemon worker
 * thread. Because that worker runs tasks in the order they were queued, a release always undoes
 * the acquire before it. The client handle and the locked list are touched only on that thread.
 * turnOn opens a handle, lists the connected interfaces, records each interface's earlier
 * background scan state and changes its settings. restore writes those states back, turns
 * streaming mode off and closes the handle.
 */
package com.bellarex.psplay.system;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.tinylog.Logger;

/**
 * Puts the connected Wi-Fi interfaces of the host into streaming mode through the Native
 * WiFi API: the media streaming mode is turned on and the background scan is turned off.
 *
 * <p>{@link #release()} turns the media streaming mode off again and gives the background
 * scan its earlier state back. A change that is not allowed is logged and never keeps the
 * stream from running.</p>
 */
final class WindowsWlanStreamingLock {

    private static WindowsWlanStreamingLock instance;

    private static final int WLAN_API_VERSION_2_0 = 2;

    private static final int OPCODE_BACKGROUND_SCAN_ENABLED = 2;

    private static final int OPCODE_MEDIA_STREAMING_MODE = 3;

    private static final int WLAN_INTERFACE_STATE_CONNECTED = 1;

    private static final int INTERFACE_LIST_HEADER_SIZE = 8;

    private static final int INTERFACE_INFO_SIZE = 16 /* GUID */ + 512 /* description */ + 4 /* state */;

    private static final int INTERFACE_DESCRIPTION_SIZE = 512;

    private static final int GUID_SIZE = 16;

    private static final int BOOL_SIZE = 4;

    // More interfaces than this are taken as a broken list.
    private static final int INTERFACE_SANITY_LIMIT = 64;

    private static final int ERROR_SUCCESS = 0;

    private static final int ERROR_ACCESS_DENIED = 5;

    private static final int BACKGROUND_SCAN_ON = 1;

    /**
     * Created by the first acquire and never shut down. Its single thread is what keeps turnOn and
     * restore from running at the same time.
     */
    private ExecutorService worker;

    /**
     * Non-null only between a turnOn that locked at least one interface and the next restore, so
     * it also serves as the "already on" flag.
     */
    private Pointer client;

    /**
     * One entry per interface whose streaming mode was accepted, holding the background scan value
     * that restore has to write back.
     */
    private final List<LockedInterface> locked = new ArrayList<>();

    private WindowsWlanStreamingLock() {
    }

    static synchronized WindowsWlanStreamingLock getInstance() {
        if (instance == null) {
            instance = new WindowsWlanStreamingLock();
        }
        return instance;
    }

    /**
     * Returns at once, before the mode is on. A second acquire while the mode is on only logs and
     * changes nothing.
     */
    synchronized void acquire() {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor(runnable -> Thread.ofPlatform()
                .name("wifi-streaming-lock")
                .daemon(true)
                .unstarted(runnable));
        }
        worker.execute(this::turnOn);
    }

    /**
     * Before any acquire there is no worker and nothing to undo. Otherwise restore is queued
     * behind any pending turnOn, so it undoes that turnOn.
     */
    synchronized void release() {
        if (worker == null) {
            return;
        }
        worker.execute(this::restore);
    }

    private void turnOn() {
        if (client != null) {
            Logger.info("[WIFI LOCK]: The Windows streaming mode is already on");
            return;
        }
        try {
            client = openClient();
            if (client == null) {
                return;
            }
            for (WlanInterface wlanInterface : listConnectedInterfaces(client)) {
                lock(wlanInterface);
            }
            // The handle is closed when no interface took the mode, so client is null again and a
            // later acquire tries again.
            if (locked.isEmpty()) {
                Logger.info("[WIFI LOCK]: No Wi-Fi took the streaming mode, the stream runs as it is");
                closeClient();
            }
        } catch (Throwable t) {
            Logger.warn("[WIFI LOCK]: The Windows streaming mode could not be turned on, {}", t.toString());
            // Gives back whatever interfaces were already locked before the failure and closes the
            // handle.
            restore();
        }
    }

    private void lock(WlanInterface wlanInterface) {
        // Read before anything changes so restore can write it back. It is null if the query fails
        // or returns too few bytes.
        Integer previousScanning = queryBool(client, wlanInterface.guid, OPCODE_BACKGROUND_SCAN_ENABLED);

        // If the streaming mode is refused, the interface is skipped: its background scan is left
        // as it was and it is not recorded.
        if (!setBool(client, wlanInterface.guid, OPCODE_MEDIA_STREAMING_MODE , BACKGROUND_SCAN_ON, "media streaming mode")) {
            return;
        }
        // The result is not checked, so the interface counts as locked even if the background scan
        // stays on.
        setBool(client, wlanInterface.guid, OPCODE_BACKGROUND_SCAN_ENABLED, 0, "background scan");
        locked.add(new LockedInterface(wlanInterface.guid, previousScanning));
        Logger.info("[WIFI LOCK]: The Windows streaming mode is on for '{}'", wlanInterface.description);
    }

    private void restore() {
        if (client == null) {
            return;
        }
        try {
            for (LockedInterface lockedInterface : locked) {
                setBool(client, lockedInterface.guid, OPCODE_BACKGROUND_SCAN_ENABLED,
                    lockedInterface.previousScanning == null ? BACKGROUND_SCAN_ON : lockedInterface.previousScanning, "background scan");
                setBool(client, lockedInterface.guid, OPCODE_MEDIA_STREAMING_MODE , 0, "media streaming mode");
            }
            if (!locked.isEmpty()) {
                Logger.info("[WIFI LOCK]: The Windows streaming mode is off again");
            }
        } catch (Throwable t) {
            Logger.warn("[WIFI LOCK]: The Windows streaming mode could not be given back, {}", t.toString());
        } finally {
            // Runs even if a setBool call throws, so the next acquire always starts with an empty
            // list and no handle.
            locked.clear();
            closeClient();
        }
    }

    private void closeClient() {
        // client is cleared before the handle is closed, so a second call finds null and does not
        // close the handle twice.
        Pointer handle = client;
        client = null;
        if (handle != null) {
            WlanApi.INSTANCE.WlanCloseHandle(handle, null);
        }
    }

    private static Pointer openClient() {
        PointerByReference client = new PointerByReference();
        int result = WlanApi.INSTANCE.WlanOpenHandle(WLAN_API_VERSION_2_0, null, new IntByReference(), client);
        if (result != ERROR_SUCCESS) {
            Logger.warn("[WIFI LOCK]: WlanOpenHandle failed with {}", result);
            return null;
        }
        return client.getValue();
    }

    private static List<WlanInterface> listConnectedInterfaces(Pointer client) {
        List<WlanInterface> connected = new ArrayList<>();
        PointerByReference listPointer = new PointerByReference();
        int result = WlanApi.INSTANCE.WlanEnumInterfaces(client, null, listPointer);
        if (result != ERROR_SUCCESS) {
            Logger.warn("[WIFI LOCK]: WlanEnumInterfaces failed with {}", result);
            return connected;
        }
        Pointer list = listPointer.getValue();
        if (list == null) {
            return connected;
        }
        try {
            // The list starts with an 8-byte header whose first int is the interface count,
            // followed by packed entries of 532 bytes each.
            int count = list.getInt(0);
            // A count that is negative or above 64 is taken as a broken list, and the list is not
            // walked.
            if (count < 0 || count > INTERFACE_SANITY_LIMIT) {
                Logger.warn("[WIFI LOCK]: WlanEnumInterfaces reported {} interfaces, which is not read", count);
                return connected;
            }
            for (int index = 0; index < count; index++) {
                // For example, index 1 starts at 8 + 532 = 540, its description at 556 and its
                // state int at 540 + 16 + 512 = 1068.
                long offset = INTERFACE_LIST_HEADER_SIZE + (long) index * INTERFACE_INFO_SIZE;
                if (list.getInt(offset + GUID_SIZE + INTERFACE_DESCRIPTION_SIZE) != WLAN_INTERFACE_STATE_CONNECTED) {
                    continue;
                }
                // The GUID is copied into its own memory because the list it came from is freed in
                // the finally below, while the copy is still used by lock and restore.
                Memory guid = new Memory(GUID_SIZE);
                guid.write(0, list.getByteArray(offset, GUID_SIZE), 0, GUID_SIZE);
                connected.add(new WlanInterface(guid, list.getWideString(offset + GUID_SIZE)));
            }
        } finally {
            WlanApi.INSTANCE.WlanFreeMemory(list);
        }
        return connected;
    }

    private static Integer queryBool(Pointer client, Pointer guid, int opcode) {
        IntByReference dataSize = new IntByReference();
        PointerByReference dataPointer = new PointerByReference();
        int result = WlanApi.INSTANCE.WlanQueryInterface(client, guid, opcode, null, dataSize, dataPointer, null);
        if (result != ERROR_SUCCESS) {
            return null;
        }
        Pointer data = dataPointer.getValue();
        if (data == null) {
            return null;
        }
        try {
            // Fewer than 4 returned bytes cannot hold the int and count as no answer. The returned
            // buffer is freed in every case.
            return dataSize.getValue() < BOOL_SIZE ? null : data.getInt(0);
        } finally {
            WlanApi.INSTANCE.WlanFreeMemory(data);
        }
    }

    private static boolean setBool(Pointer client, Pointer guid, int opcode, int value, String name) {
        Memory data = new Memory(BOOL_SIZE);
        data.setInt(0, value);
        int result = WlanApi.INSTANCE.WlanSetInterface(client, guid, opcode, BOOL_SIZE, data, null);
        if (result == ERROR_SUCCESS) {
            return true;
        }
        // Access denied gets its own message because it depends on the user's rights rather than
        // on the interface.
        if (result == ERROR_ACCESS_DENIED) {
            Logger.warn("[WIFI LOCK]: This user is not allowed to change the {} of the Wi-Fi", name);
            return false;
        }
        Logger.warn("[WIFI LOCK]: The {} could not be set to {}, WlanSetInterface failed with {}", name, value, result);
        return false;
    }

    private record WlanInterface(Memory guid, String description) {
    }

    private record LockedInterface(Memory guid, Integer previousScanning) {
    }

    private interface WlanApi extends StdCallLibrary {

        /**
         * The library is loaded when WlanApi is first used, which happens on the worker thread. A
         * failure to load it there is caught by turnOn's catch and only logged.
         */
        WlanApi INSTANCE = Native.load("wlanapi", WlanApi.class);

        int WlanOpenHandle(int apiVersion, Pointer reserved, IntByReference negotiatedVersion, PointerByReference clientHandle);

        int WlanCloseHandle(Pointer clientHandle, Pointer reserved);

        int WlanEnumInterfaces(Pointer clientHandle, Pointer reserved, PointerByReference interfaceList);

        int WlanSetInterface(Pointer clientHandle, Pointer interfaceGuid, int opCode, int dataSize, Pointer data, Pointer reserved);

        int WlanQueryInterface(Pointer clientHandle, Pointer interfaceGuid, int opCode, Pointer reserved,
                               IntByReference dataSize, PointerByReference data, Pointer valueType);

        void WlanFreeMemory(Pointer memory);
    }
}
