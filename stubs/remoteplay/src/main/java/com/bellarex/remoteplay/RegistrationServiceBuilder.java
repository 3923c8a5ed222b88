// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay;

import com.bellarex.remoteplay.registration.PSRegistrationHandler;

/**
 * Hands out a new registration handler on every call.
 */
public final class RegistrationServiceBuilder {
    private RegistrationServiceBuilder() {
    }

    public static PSRegistrationHandler buildRegistrationService() {
        return new PSRegistrationHandler();
    }
}
