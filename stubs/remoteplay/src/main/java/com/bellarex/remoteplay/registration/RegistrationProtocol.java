// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.registration;

import com.bellarex.remoteplay.discovery.DiscoveryProtocol;

/**
 * This build's own registration exchange: one TCP connection to the console's discovery port number
 * (DiscoveryProtocol.port, TCP instead of UDP), carrying one request and one answer in the text form of
 * DiscoveryProtocol.message; each side closes its output after its message.
 * <pre>
 * request: "REGIST RP-DISCOVERY/1" + "pin:NNNNNNNN" (8 digits) + "account-id:N" (unsigned decimal, when known)
 *          + "online-id:ID" (when known); registering over the internet, "grant:G" (a one-time grant the account
 *          web API handed to that account) takes the place of the PIN and the account id is required
 * answer:  "RP-DISCOVERY/1 200 Ok" + "host-id:", "host-type:", "host-name:", "registration-key:"
 *          (the key wakes the console and opens sessions), or
 *          "RP-DISCOVERY/1 403 Forbidden" + "error-code:" 80108b09 (wrong PIN or grant) or 80108b02 (account id
 *          malformed)
 * grant:   "GRANT RP-DISCOVERY/1" + "grant:G" + "account-id:N", sent by the account web API before it hands G out;
 *          answer "RP-DISCOVERY/1 200 Ok"
 * </pre>
 */
public final class RegistrationProtocol {
    public static final String REGISTER = "REGIST";
    public static final String GRANT_REQUEST = "GRANT";
    public static final String PIN = "pin";
    public static final String GRANT = "grant";
    public static final String ACCOUNT_ID = "account-id";
    public static final String ONLINE_ID = "online-id";
    public static final String ERROR_CODE = "error-code";
    public static final int STATUS_OK = 200;
    public static final int STATUS_REFUSED = 403;
    public static final String REFUSED_WRONG_PIN = "80108b09";
    public static final String REFUSED_ACCOUNT = "80108b02";
    /** Longest message either side reads. */
    public static final int MAX_MESSAGE = 4096;

    private RegistrationProtocol() {
    }

    public static String requestLine() {
        return REGISTER + " " + DiscoveryProtocol.VERSION;
    }

    public static String grantLine() {
        return GRANT_REQUEST + " " + DiscoveryProtocol.VERSION;
    }
}
