// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.discovery;

import com.bellarex.remoteplay.data.DeviceType;

/**
 * A console that answered a search. Status 620 means standby; any other value means awake. The host id
 * is 12 hex digits and matches the registration's mac.
 */
public class PSDiscoveryModel {
    public static final int STATUS_STANDBY = 620;
    public static final int STATUS_READY = 200;

    private final String ip;
    private final String hostName;
    private final String hostId;
    private final int status;
    private final DeviceType deviceType;

    public PSDiscoveryModel(String ip, String hostName, String hostId, int status, DeviceType deviceType) {
        this.ip = ip;
        this.hostName = hostName;
        this.hostId = hostId;
        this.status = status;
        this.deviceType = deviceType;
    }

    public String getIp() {
        return ip;
    }

    public String getHostName() {
        return hostName;
    }

    public String getHostId() {
        return hostId;
    }

    public int getStatus() {
        return status;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    @Override
    public String toString() {
        return deviceType + " " + hostName + " (" + hostId + ") at " + ip + ", status " + status;
    }
}
