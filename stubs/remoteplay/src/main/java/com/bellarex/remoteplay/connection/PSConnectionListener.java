// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.connection;

import com.bellarex.remoteplay.registration.PSRegistrationModel;

/**
 * Session events. Callbacks arrive on a library thread. The library raises the per-pad variants; their
 * defaults pass pad 0 on to the single-pad methods, so listeners that only know one pad keep working.
 */
public interface PSConnectionListener {
    void onPSRemoteConnecting();

    void onPSNatTesting();

    void onPSLinking();

    void onPSTestingConnection();

    void onPSConnecting();

    void onPSConnect();

    void onPSRemoteRegistration(PSRegistrationModel registrationModel);

    void onPSPinRequest();

    void onPSPinInvalid();

    void onPSLoginNotPossible();

    void onPSDisconnect();

    void onPSStreamCannotBeDisplayed();

    void onPSStreamCanBeDisplayed();

    void onPSConnectionError(PSConnectionErrorInfo errorInfo);

    void onPSRuntimeStreamError(PSConnectionErrorInfo errorInfo);

    void onPSRemoteConnectionTimeout();

    void onPSDemoTimeOver();

    void onPSRumbleEvent(byte left, byte right);

    void onPSAdaptiveTriggerFeedbackEvent(byte type1, byte type2, byte[] data1, byte[] data2);

    void onResetSensorHandling(boolean resetSensorData);

    void onPSControllerLedColor(byte r, byte g, byte b);

    void onPSHapticIntensityChanged(byte intensity);

    void onPSAdaptiveTriggerIntensityChanged(byte intensity);

    void onPSTakionVersionUsed(int version);

    void onPSHapticFeedbackEvent(byte[] packet);

    default void onPSRumbleEvent(int pad, byte left, byte right) {
        if (pad == 0) {
            onPSRumbleEvent(left, right);
        }
    }

    default void onPSAdaptiveTriggerFeedbackEvent(int pad, byte type1, byte type2, byte[] data1, byte[] data2) {
        if (pad == 0) {
            onPSAdaptiveTriggerFeedbackEvent(type1, type2, data1, data2);
        }
    }

    default void onPSControllerLedColor(int pad, byte r, byte g, byte b) {
        if (pad == 0) {
            onPSControllerLedColor(r, g, b);
        }
    }

    default void onPSHapticFeedbackEvent(int pad, byte[] packet) {
        if (pad == 0) {
            onPSHapticFeedbackEvent(packet);
        }
    }

    /** Result 0 means the pad joined. */
    default void onPSPadJoinResult(int pad, int result) {
    }

    /** Result 0 means the pad left. */
    default void onPSPadLeaveResult(int pad, int result) {
    }

    default void onPSPadDropped(int pad) {
    }

    /** Status 3 means a passcode is required. */
    default void onPSUserJoinResult(int pad, int status) {
    }

    default void onPSUserJoinAccountUnknown(int pad) {
    }

    default void onPSUserJoinPasscodeRequired(int pad) {
    }
}
