// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.registration;

/**
 * A console this program is registered with, as the app stores it (Gson, by field name): identity of the
 * console and of the account, and the secrets a later connect or wake-up needs. The field names are this
 * build's own; profiles stored by another build do not load.
 */
public class PSRegistrationModel {
    private String nickname;
    private String name;
    /** Host id of the console, 12 hex digits. */
    private String mac;
    private String onlineId;
    /** 0 when not known. */
    private long accountId;
    /** Key that wakes the console from standby (hex). */
    private String registrationKey;
    /** Secret shared with the console at registration, used to start a session (hex). */
    private String sessionKey;
    /** Address the console had when it was registered. */
    private String hostIp;
    private boolean ps5;
    private String customName;
    private String psnDuid = "";

    public PSRegistrationModel() {
    }

    public PSRegistrationModel(String nickname, String name, String mac, String onlineId, long accountId,
                               String registrationKey, String sessionKey, String hostIp, boolean ps5) {
        this.nickname = nickname;
        this.name = name;
        this.mac = mac;
        this.onlineId = onlineId;
        this.accountId = accountId;
        this.registrationKey = registrationKey;
        this.sessionKey = sessionKey;
        this.hostIp = hostIp;
        this.ps5 = ps5;
    }

    public String getNickname() {
        return nickname;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public String getOnlineId() {
        return onlineId;
    }

    public long getAccountId() {
        return accountId;
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getHostIp() {
        return hostIp;
    }

    public boolean isPS5() {
        return ps5;
    }

    /** Never null; "" when the user gave no custom name (callers show the nickname then). */
    public String getCustomName() {
        return customName == null ? "" : customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    /** Never null; "" when not known. */
    public String getPsnDuid() {
        return psnDuid == null ? "" : psnDuid;
    }

    public void setPsnDuid(String psnDuid) {
        this.psnDuid = psnDuid == null ? "" : psnDuid;
    }
}
