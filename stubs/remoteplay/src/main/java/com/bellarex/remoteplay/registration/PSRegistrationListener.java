// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.registration;

/**
 * Results of a LAN registration; callbacks arrive on a library thread.
 */
public interface PSRegistrationListener {
    void onPSRegistration(PSRegistrationModel registrationModel);

    void onPSNotAnswering(String onlineId, long accountId);

    /** additionalInfo is never null: a hex refusal code or a text starting with the exception class name. */
    void onPSRegistrationError(int errorCode, String additionalInfo);
}
