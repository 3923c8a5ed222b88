package com.bellarex.psplay.ui.view.remote;

import com.bellarex.psplay.gamepad.GamepadManager;
import com.bellarex.psplay.gamepad.SteamDeviceIds;
import com.bellarex.psplay.gamepad.data.ControllerRemoteState;
import com.bellarex.psplay.gamepad.haptic.DualSenseBtHapticCoordinator;
import com.bellarex.psplay.gamepad.haptic.DualSenseBtHapticWriter;
import com.bellarex.psplay.gamepad.haptic.HidHapticCandidate;
import com.bellarex.psplay.gamepad.haptic.SteamHapticCoordinator;
import com.bellarex.psplay.gamepad.haptic.SteamHapticRenderer;
import com.bellarex.psplay.gamepad.multiplayer.PadRoster;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.RemotePreferenceModel;
import com.bellarex.psplay.preference.enumeration.HapticFeedbackMode;
import com.bellarex.psplay.preference.enumeration.LightBarBehaviorMode;
import com.bellarex.psplay.ui.gamepad.TouchPadDataListener;
import com.bellarex.psplay.util.ControllerLedUtil;
import com.bellarex.psplay.util.GamepadUtil;
import com.bellarex.psplay.video.decoder.VideoDecoderEventListener;
import com.bellarex.remoteplay.connection.PSConnectionErrorInfo;
import com.bellarex.remoteplay.connection.PSConnectionListener;
import com.bellarex.remoteplay.handler.feedback.Velocity;
import com.bellarex.remoteplay.registration.PSRegistrationModel;
import com.bellarex.streamutils.hid.DualSense;
import com.bellarex.streamutils.hid.HidApiManager;
import com.studiohartman.jamepad.ControllerIndex;
import com.studiohartman.jamepad.ControllerUnpluggedException;

import de.saxsys.mvvmfx.ViewModel;
import java.util.Objects;
import javafx.application.Platform;
import org.tinylog.Logger;

public class RemoteViewModel implements ViewModel,
        PSConnectionListener,
        VideoDecoderEventListener,
        TouchPadDataListener {

    private final PSRegistrationModel psRegistrationModel;
    private final PreferenceManager preferenceManager;
    private final RemotePreferenceModel remotePreferenceModel;

    private final GamepadManager gamepadManager = GamepadManager.getInstance();

    private volatile boolean isDisposed = false;

    private volatile int usedTakionVersion;
    // Haptic intensity last reported by the console, 1 (full strength) until it reports otherwise
    private volatile byte remotePlayHapticIntensity = 1;
    private volatile byte remotePlayAdaptiveTriggerIntensity = 1;

    private final boolean isRumbleEnabled;
    private final boolean areAdaptiveTriggersEnabled;

    private final HapticFeedbackMode hapticFeedbackMode;
    private final LightBarBehaviorMode lightBarBehaviorMode;
    private final double hapticFeedbackVibrationIntensity;
    // Starting position of the accelerometer - this is bias of the sensor
    private final float[] accelZero = new float[3];
    private volatile int sensorResetIndex = 0;

    // HID services, started late once a connected pad can use them; null until then.
    private volatile HidApiManager hidApiManager;
    // Routes haptic feedback to Steam controller actuators.
    private volatile SteamHapticCoordinator steamHapticCoordinator;
    // Drives haptics on Bluetooth DualSense controllers.
    private volatile DualSenseBtHapticCoordinator dualSenseBtHapticCoordinator;
    // Whether Bluetooth DualSense haptics are wanted at all.
    private final boolean bluetoothDualSenseHapticsWanted;

    // Guards the HID startup and tear-down state below.
    private final Object hidStartupLock = new Object();
    // Set once the session claimed the HID actuators, so a late start rolls itself back.
    private boolean hidServicesTornDown = false;
    // Latched while the one starter thread is in flight
    private boolean hidStartupInFlight = false;
    // Set when starting the HID services failed, so no further start is attempted
    private volatile boolean hidStartupFailed = false;
    // Paces weighing a late start to one attempt a second
    private volatile long lastHidCandidateCheckNanos = System.nanoTime() - 1_000_000_000L;

    private final boolean useSteamTrackpadsAsTouchpad;

    private static final ControllerRemoteState.RemoteTouchState UNTOUCHED_TOUCH_STATE =
            new ControllerRemoteState.RemoteTouchState(false, 0, 0);

    // A stored login PIN is offered only once.
    private boolean storedLoginPinTried = false;

    private final PadInputState primaryPad = padStates[0];

    // Tracks which local pads have joined the session.
    private volatile PadRoster padRoster;

    @Override
    public void onPSTestingConnection() {
        // Listener callbacks arrive off the FX thread. Publishing is moved onto it, and skipped
        // once the view model is disposed.
        Platform.runLater(() -> {
            if (isDisposed) {
                return;
            }
            publish("ON_TESTING_CONNECTION");
        });
    }

    @Override
    public void onPSConnecting() {
        Platform.runLater(() -> {
            if (isDisposed) {
                return;
            }
            publish("ON_PS_CONNECTING");
        });
    }

    @Override
    public void onPSPinRequest() {
        Platform.runLater(() -> {
            if (isDisposed) {
                return;
            }
            // When the stored PIN is sent, no prompt is shown. If it is wrong, ON_PIN_INVALID
            // comes next, and the next request prompts the user.
            if (sendStoredLoginPin()) {
                return;
            }
            publish("ON_PIN_REQUEST");
        });
    }

    // Sends the stored PIN when there is one. False when there is none, or it was already tried.
    private boolean sendStoredLoginPin() {
        if (storedLoginPinTried) {
            return false;
        }
        // Set before the lookup, so even with no stored PIN a second request goes straight to the
        // UI prompt.
        storedLoginPinTried = true;

        var storedPin = preferenceManager.getConsoleLoginPin(psRegistrationModel);
        if (storedPin == null) {
            return false;
        }
        Logger.info("[RemotePlay]: The console asked for its login passcode, the stored one is sent");
        sendPin(storedPin);
        return true;
    }

    @Override
    public void onPSPinInvalid() {
        Platform.runLater(() -> {
            if (isDisposed) {
                return;
            }
            publish("ON_PIN_INVALID");
        });
    }

    @Override
    public void onPSLoginNotPossible() {
        Platform.runLater(() -> {
            if (isDisposed) {
                return;
            }
            publish("ON_PIN_LOGIN_NOT_POSSIBLE");
        });
    }

    @Override
    public void onPSDisconnect() {
        // Reset the remote play intensities; a new connection reports its own values
        remotePlayHapticIntensity = 1;
        remotePlayAdaptiveTriggerIntensity = 1;
        // 0 is fully transparent ARGB, so the overlay's light bar colour is cleared on disconnect.
        publishLightBarColor(0);
        // Release the HID haptic actuators
        claimHidHapticActuators();
        Platform.runLater(() -> {
            if (isDisposed) {
                return;
            }
            publish("ON_PS_DISCONNECT");
        });
    }

    @Override
    public void onPSStreamCannotBeDisplayed() {
        Platform.runLater(() -> {
            if (isDisposed) {
                return;
            }
            publish("ON_PS_NOT_STREAMABLE");
        });
    }

    @Override
    public void onPSStreamCanBeDisplayed() {
        Platform.runLater(() -> {
            if (isDisposed) {
                return;
            }
            publish("ON_PS_STREAMABLE");
        });
    }

    @Override
    public void onPSConnectionError(PSConnectionErrorInfo psConnectionErrorInfo) {
        Platform.runLater(() -> {
            if (isDisposed) {
                return;
            }
            publish("ON_PS_CONNECTION_ERROR", psConnectionErrorInfo);
        });
    }

    @Override
    public void onPSRuntimeStreamError(PSConnectionErrorInfo psConnectionErrorInfo) {
        Platform.runLater(() -> {
            if (isDisposed) {
                return;
            }
            publish("ON_PS_RUNTIME_STREAM_ERROR", psConnectionErrorInfo);
        });
    }

    @Override
    public void onPSRemoteConnectionTimeout() {
        Platform.runLater(() -> {
            if (isDisposed) {
                return;
            }
            publish("ON_PS_REMOTE_CONNECTION_TIMEOUT");
        });
    }

    @Override
    public void onPSDemoTimeOver() {
        Platform.runLater(() -> {
            if (isDisposed) {
                return;
            }
            publish("ON_PS_DEMO_TIME_OVER");
        });
    }

    @Override
    public void onPSRumbleEvent(byte left, byte right) {
        onPSRumbleEvent(0, left, right);
    }

    @Override
    public void onPSRumbleEvent(int padIndex, byte left, byte right) {
        if (isDisposed || !isRumbleEnabled) {
            return;
        }

        ControllerIndex currentControllerIndex = controllerForPad(padIndex);
        if (currentControllerIndex == null || !currentControllerIndex.isConnected()) {
            return;
        }

        // The Bluetooth haptic writer drives the same motors. Rumble on top of it would fight the
        // haptic output.
        if (isBluetoothDualSenseHapticsHoldingTheCoils(padIndex)) {
            return;
        }

        // Transform to float between 0-1
        float leftRumble = ((short) left & 0xff) / 255f;
        float rightRumble = ((short) right & 0xff) / 255f;
        // Duration set to 5 seconds
        try {
            // The 5 s duration is a cap. Every new rumble event replaces it, and an event of 0,0
            // stops the motors.
            currentControllerIndex.doVibration(leftRumble, rightRumble, 5000);
        } catch (ControllerUnpluggedException e) {
            // exception handled here, controller get removed after a few milliseconds
        }
    }

    // While this pad's haptics are driven over Bluetooth, its rumble is skipped.
    private boolean isBluetoothDualSenseHapticsHoldingTheCoils(int padIndex) {
        // Read once into a local, because the volatile field may change to a new coordinator
        // between the null check and the call.
        DualSenseBtHapticCoordinator hapticCoordinator = dualSenseBtHapticCoordinator;
        return hapticCoordinator != null && hapticCoordinator.isDelivering(padIndex);
    }

    @Override
    public void onPSAdaptiveTriggerFeedbackEvent(byte type1, byte type2, byte[] data1, byte[] data2) {
        onPSAdaptiveTriggerFeedbackEvent(0, type1, type2, data1, data2);
    }

    @Override
    public void onPSAdaptiveTriggerFeedbackEvent(int padIndex, byte type1, byte type2, byte[] data1, byte[] data2) {
        if (isDisposed || !areAdaptiveTriggersEnabled) {
            return;
        }

        // Both trigger effects need at least 10 bytes. A shorter buffer drops the whole event, not
        // just one trigger.
        if (data1.length < 10 || data2.length < 10) {
            return;
        }

        ControllerIndex currentControllerIndex = controllerForPad(padIndex);
        if (currentControllerIndex == null || !currentControllerIndex.isConnected()) {
            return;
        }

        try {
            currentControllerIndex.sendAdaptiveTriggerEffects(type1, data1, type2, data2);
        } catch (ControllerUnpluggedException e) {
            // exception handled here, controller get removed after a few milliseconds
        }
    }

    @Override
    public void onResetSensorHandling(boolean resetSensorData) {
        if (isDisposed || !remotePreferenceModel.isGyroResetEnabled()) {
            return;
        }
        if (resetSensorData) {
            Velocity realAccel = primaryPad.gamepadContext.orientationTracker.getRealAccel();
            // The resting accel value is -1 on the y axis
            accelZero[0] = realAccel.getX(); accelZero[1] = realAccel.getY() - 1.0f; accelZero[2] = realAccel.getZ();
        } else {
            accelZero[0] = 0.0f; accelZero[1] = 0.0f; accelZero[2] = 0.0f; // Clear out initial accel value
        }
        // Raised on every reset, including a clear, so readers can tell a new reset happened even
        // when the zero values stay the same.
        ++sensorResetIndex;
    }

    @Override
    public void onPSRemoteRegistration(PSRegistrationModel psRegistrationModel) {
        // Not need to handle that event
    }

    @Override
    public void onPSControllerLedColor(byte r, byte g, byte b) {
        onPSControllerLedColor(0, r, g, b);
    }

    @Override
    public void onPSControllerLedColor(int padIndex, byte r, byte g, byte b) {
        if (isDisposed || Objects.equals(LightBarBehaviorMode.IGNORE, lightBarBehaviorMode)) {
            return;
        }

        // Only the first pad colours the UI overlay, because the overlay shows one light bar.
        if (padIndex == 0 && lightBarBehaviorMode.shouldShowUiOverlay()) {
            // Packed as opaque ARGB. For example, r=0x10, g=0x20, b=0x30 gives 0xFF102030. The &
            // 0xFF stops sign extension of bytes over 127.
            publishLightBarColor(0xFF000000 | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF));
        }

        if (!lightBarBehaviorMode.shouldForwardToController()) return;

        ControllerIndex currentControllerIndex = controllerForPad(padIndex);
        if (currentControllerIndex == null || !currentControllerIndex.isConnected()) {
            return;
        }

        ControllerLedUtil.setLedColor(currentControllerIndex, r, g, b);
    }

    @Override
    public void onPSPadJoinResult(int padIndex, int result) {
        PadRoster roster = padRoster;
        if (roster != null) roster.onPadJoinResult(padIndex, result);
    }

    @Override
    public void onPSPadLeaveResult(int padIndex, int result) {
        PadRoster roster = padRoster;
        if (roster != null) roster.onPadLeaveResult(padIndex, result);
    }

    @Override
    public void onPSPadDropped(int padIndex) {
        PadRoster roster = padRoster;
        if (roster != null) roster.onPadDropped(padIndex);
    }

    @Override
    public void onPSUserJoinResult(int padIndex, int status) {
        PadRoster roster = padRoster;
        if (roster != null) roster.onUserJoinResult(padIndex, status);
    }

    @Override
    public void onPSUserJoinAccountUnknown(int padIndex) {
        PadRoster roster = padRoster;
        if (roster == null) return;
        long unavailableAccountId = roster.onUserJoinAccountUnknown(padIndex);
        // 0 means the roster found no account to report for this pad.
        if (unavailableAccountId != 0) publishPadAccountUnavailable(padIndex, unavailableAccountId);
    }

    @Override
    public void onPSUserJoinPasscodeRequired(int padIndex) {
        PadRoster roster = padRoster;
        if (roster != null) roster.onUserJoinPasscodeRequired(padIndex);
    }

    private void publishLightBarColor(int argbValue) {
        if (!lightBarBehaviorMode.shouldShowUiOverlay()) return;

        Platform.runLater(() -> {
            if (isDisposed) {
                return;
            }
            publish("ON_LIGHT_BAR_COLOR", argbValue);
        });
    }

    @Override
    public void onPSHapticIntensityChanged(byte intensity) {
        remotePlayHapticIntensity = intensity;
    }

    @Override
    public void onPSAdaptiveTriggerIntensityChanged(byte intensity) {
        remotePlayAdaptiveTriggerIntensity = intensity;
    }

    @Override
    public void onPSTakionVersionUsed(int takionVersion) {
        usedTakionVersion = takionVersion;
    }

    @Override
    public void onPSHapticFeedbackEvent(byte[] hapticFeedbackPacketBuffer) {
        onPSHapticFeedbackEvent(0, hapticFeedbackPacketBuffer);
    }

    @Override
    public void onPSHapticFeedbackEvent(int padIndex, byte[] hapticFeedbackPacketBuffer) {
        if (isDisposed || Objects.equals(HapticFeedbackMode.DISABLED, hapticFeedbackMode)) {
            return;
        }

        // Intensity 0 from the console turns haptics off entirely, on every path.
        if (remotePlayHapticIntensity == 0) {
            return;
        }

        // Packets shorter than 120 bytes are ignored
        if (hapticFeedbackPacketBuffer.length < 120) {
            return;
        }

        ControllerIndex currentControllerIndex = controllerForPad(padIndex);
        if (currentControllerIndex == null || !currentControllerIndex.isConnected()) {
            return;
        }

        // Only ENABLED tries the HID actuators. When they take the packet, neither the audio
        // packet nor rumble is sent, so the output is not played twice.
        if (Objects.equals(HapticFeedbackMode.ENABLED, hapticFeedbackMode)
                && offerHapticFeedbackToHidActuators(
                        padIndex, currentControllerIndex, hapticFeedbackPacketBuffer)) {
            return;
        }

        if (Objects.equals(HapticFeedbackMode.ENABLED, hapticFeedbackMode)) {
            // Send the haptic feedback as an audio packet
            try {
                currentControllerIndex.sendHapticFeedbackAudioPacket(
                        scaleHapticFeedbackToRemotePlayIntensity(hapticFeedbackPacketBuffer));
            } catch (ControllerUnpluggedException unpluggedException) {
                // controller get removed from list after a few ms, nothing to do
            }
        } else {
            // Fall back to rumble, driven by the max amplitude of each side
            int leftMaxAmplitude = GamepadUtil.getLeftMaxAmplitude(hapticFeedbackPacketBuffer);
            int rightMaxAmplitude = GamepadUtil.getRightMaxAmplitude(hapticFeedbackPacketBuffer);

            // Stop vibration if below threshold
            leftMaxAmplitude = leftMaxAmplitude > 80 ? leftMaxAmplitude : 0;
            rightMaxAmplitude = rightMaxAmplitude > 80 ? rightMaxAmplitude : 0;

            float leftRumbleIntensity = scaledRumbleAmplitude(leftMaxAmplitude, hapticFeedbackVibrationIntensity);
            float rightRumbleIntensity = scaledRumbleAmplitude(rightMaxAmplitude, hapticFeedbackVibrationIntensity);

            // Send PS haptic with vibration
            try {
                // 150 ms is short, so the rumble dies out soon after haptic packets stop coming.
                currentControllerIndex.doVibration(leftRumbleIntensity, rightRumbleIntensity, 150);
            } catch (ControllerUnpluggedException unpluggedException) {
                // controller get removed from list after a few ms, nothing to do
            }
        }
    }

    private void applyHardwareTouchState(PadInputState pad, ControllerIndex currentControllerIndex)
            throws ControllerUnpluggedException {
        // Steam controllers with two trackpads map each trackpad to one touch slot, not two
        // fingers on one pad.
        if (currentControllerIndex.getNumTouchpads() >= 2
                && SteamDeviceIds.hasTrackpads(
                        currentControllerIndex.getVendorId(), currentControllerIndex.getProductId())) {
            if (!useSteamTrackpadsAsTouchpad) {
                // The trackpads are not used as the touchpad here. Both slots are sent as
                // untouched, so no stale touch stays set.
                pad.currentControllerState.copyMainTouchPad(UNTOUCHED_TOUCH_STATE);
                pad.currentControllerState.copySecondTouchPad(UNTOUCHED_TOUCH_STATE);
                return;
            }

            // First finger of the first trackpad as main touch, the other trackpad as second touch
            copyMainTouchFinger(pad, 0);
            pad.currentControllerState.copySecondTouchPad(
                    pad.stateFloats[20] != 0, pad.stateFloats[21], pad.stateFloats[22]);
            return;
        }

        // Default two finger
        copyMainTouchFinger(pad, 0);
        copySecondTouchFinger(pad, 1);
    }

    private static void copyMainTouchFinger(PadInputState pad, int fingerIndex) {
        // Each finger takes 4 floats from index 6 on: touched, x, y, and one more. Finger 0 starts
        // at 6 and finger 1 at 10.
        int base = 6 + fingerIndex * 4;
        pad.currentControllerState.copyMainTouchPad(
                pad.stateFloats[base] != 0, pad.stateFloats[base + 1], pad.stateFloats[base + 2]);
    }

    private static void copySecondTouchFinger(PadInputState pad, int fingerIndex) {
        int base = 6 + fingerIndex * 4;
        pad.currentControllerState.copySecondTouchPad(
                pad.stateFloats[base] != 0, pad.stateFloats[base + 1], pad.stateFloats[base + 2]);
    }

    // Returns true once the feedback went to a HID actuator, so the caller should
    // skip the rumble-motor path entirely.
    private boolean offerHapticFeedbackToHidActuators(
            int padIndex, ControllerIndex currentControllerIndex, byte[] hapticFeedbackPacketBuffer) {
        // Checked before the vendor and product ids are read, so packets that come while the
        // services are down and the one-second pace has not passed skip those calls.
        boolean hidServicesUp = hidApiManager != null;
        if (!hidServicesUp && !isTimeToWeighHidStartup()) {
            return false;
        }

        int controllerVendorId;
        int controllerProductId;
        try {
            controllerVendorId = currentControllerIndex.getVendorId();
            controllerProductId = currentControllerIndex.getProductId();
        } catch (ControllerUnpluggedException unpluggedException) {
            return false;
        }

        if (!hidServicesUp) {
            // Re-checked at most once a second, until the services come up or fail to
            considerStartingHidServicesFor(currentControllerIndex, controllerVendorId, controllerProductId);
            return false;
        }

        // Steam actuators are tried first. The Bluetooth DualSense path runs only when no Steam
        // renderer takes this pad.
        if (offerHapticFeedbackToSteamActuators(
                padIndex, controllerVendorId, controllerProductId, hapticFeedbackPacketBuffer)) {
            return true;
        }
        return offerHapticFeedbackToBluetoothDualSense(
                padIndex, currentControllerIndex, controllerVendorId, controllerProductId, hapticFeedbackPacketBuffer);
    }

    private boolean isTimeToWeighHidStartup() {
        if (hidStartupFailed) {
            return false;
        }
        long nowNanos = System.nanoTime();
        // Less than one second since the last check. For example, at 0.4 s after it, the packet
        // goes to the rumble path and no start is weighed.
        if (nowNanos - lastHidCandidateCheckNanos < 1_000_000_000L) {
            return false;
        }
        // Stamped before the candidate is weighed, so a pad that is no candidate is also
        // re-checked only once a second.
        lastHidCandidateCheckNanos = nowNanos;
        return true;
    }

    private void considerStartingHidServicesFor(
            ControllerIndex currentControllerIndex, int controllerVendorId, int controllerProductId) {
        HidHapticCandidate candidate = HidHapticCandidate.of(
                controllerVendorId,
                controllerProductId,
                GamepadManager.isWirelessConnection(currentControllerIndex),
                currentControllerIndex.isSupportingHaptics(),
                bluetoothDualSenseHapticsWanted);
        // Controllers that cannot use HID haptics never start the services.
        if (HidHapticCandidate.NONE.equals(candidate)) {
            return;
        }
        synchronized (hidStartupLock) {
            // Only one starter at a time. No start once the session claimed the actuators, and
            // none once the services are already up.
            if (hidStartupInFlight || hidServicesTornDown || hidApiManager != null) {
                return;
            }
            hidStartupInFlight = true;
        }
        // Started on its own thread so the caller is not held up by the HID startup
        Thread starter = new Thread(() -> startHidServicesLate(candidate), "hid-late-start");
        starter.setDaemon(true);
        starter.start();
    }

    private void startHidServicesLate(HidHapticCandidate candidate) {
        HidApiManager candidateServices = HidApiManager.getInstance();
        boolean started = false;
        try {
            // Runs without holding the lock
            started = candidateServices.startHidServices();
        } catch (Throwable throwable) {
            Logger.error(throwable, "[HID haptics]: could not start the HID services for {}", candidate);
        }

        // Set under the lock, read after it, so stopping the services that lost the race never
        // blocks other callers of the lock.
        boolean lostTheRace;
        synchronized (hidStartupLock) {
            hidStartupInFlight = false;
            // A failed start is latched, so isTimeToWeighHidStartup returns false from then on and
            // no other start is tried this session.
            if (!started) {
                hidStartupFailed = true;
                lostTheRace = false;
            } else if (hidServicesTornDown) {
                lostTheRace = true;
            } else {
                // Coordinators are created before hidApiManager is set. Once a reader sees the
                // services as up, the coordinators it reads next are already in place.
                createHidHapticCoordinators(candidateServices);
                hidApiManager = candidateServices;
                lostTheRace = false;
            }
        }

        if (lostTheRace) {
            try {
                candidateServices.stopHidServices();
            } catch (Throwable throwable) {
                Logger.error(throwable, "[HID haptics]: could not stop the HID services this session no longer wants");
            }
            return;
        }
        if (started) {
            Logger.info("[HID haptics]: HID services started mid-session for {}", candidate);
        } else {
            Logger.warn("[HID haptics]: could not start the HID services, so {} stays on its rumble motors", candidate);
        }
    }

    // Marks the HID services as torn down, disposes the coordinators and returns the services,
    // if they were started, for the caller to stop.
    private HidApiManager claimHidHapticActuators() {
        SteamHapticCoordinator steamCoordinator;
        DualSenseBtHapticCoordinator dualSenseCoordinator;
        HidApiManager candidateServices;
        synchronized (hidStartupLock) {
            // From here on, a start still in flight rolls itself back instead of publishing its
            // services.
            hidServicesTornDown = true;
            steamCoordinator = steamHapticCoordinator;
            dualSenseCoordinator = dualSenseBtHapticCoordinator;
            candidateServices = hidApiManager;
        }
        // Disposed outside the lock
        if (steamCoordinator != null) steamCoordinator.dispose();
        if (dualSenseCoordinator != null) dualSenseCoordinator.dispose();
        return candidateServices;
    }

    private void createHidHapticCoordinators(HidApiManager candidateServices) {
        dualSenseBtHapticCoordinator = bluetoothDualSenseHapticsWanted
                ? new DualSenseBtHapticCoordinator(candidateServices, gamepadManager::countDualSenseControllers)
                : null;
        steamHapticCoordinator = new SteamHapticCoordinator(candidateServices);
    }

    private boolean offerHapticFeedbackToSteamActuators(
            int padIndex, int controllerVendorId, int controllerProductId, byte[] hapticFeedbackPacketBuffer) {
        SteamHapticCoordinator steamCoordinator = steamHapticCoordinator;
        if (steamCoordinator == null) {
            return false;
        }
        SteamHapticRenderer steamHapticRenderer =
                steamCoordinator.rendererFor(padIndex, controllerVendorId, controllerProductId);
        if (steamHapticRenderer == null) {
            return false;
        }
        // Gain follows the console's and the user's intensity settings
        steamHapticRenderer.setGainOffsetDb(getSteamHapticGainOffsetDb());
        steamHapticRenderer.offer(hapticFeedbackPacketBuffer);
        return true;
    }

    private boolean offerHapticFeedbackToBluetoothDualSense(
            int padIndex,
            ControllerIndex currentControllerIndex,
            int controllerVendorId,
            int controllerProductId,
            byte[] hapticFeedbackPacketBuffer) {
        DualSenseBtHapticCoordinator hapticCoordinator = dualSenseBtHapticCoordinator;
        if (hapticCoordinator == null) {
            return false;
        }
        if (!DualSense.isDualSenseProduct(controllerVendorId, controllerProductId)
                || currentControllerIndex.isSupportingHaptics()) {
            // Not a DualSense without native haptics on this slot, so its writer is released
            hapticCoordinator.releasePad(padIndex);
            return false;
        }
        String controllerSerial = GamepadManager.serialOf(currentControllerIndex);
        DualSenseBtHapticWriter btHapticWriter = hapticCoordinator.writerFor(
                padIndex, controllerVendorId, controllerProductId, controllerSerial);
        if (btHapticWriter == null) {
            return false;
        }
        // Scaled to the console's haptic intensity
        btHapticWriter.offer(scaleHapticFeedbackToRemotePlayIntensity(hapticFeedbackPacketBuffer));
        return true;
    }

    // Gain offset in dB from the console's haptic intensity plus the user's intensity setting
    private int getSteamHapticGainOffsetDb() {
        // 1 and any other value keep full gain. For example, console 2 with a NORMAL user setting
        // gives -6 + -6 = -12 dB.
        int consoleOffsetDb = switch (remotePlayHapticIntensity) {
            case 2 ->
                    -6;
            case 3 ->
                    -10;
            default ->
                    0;
        };

        int userOffsetDb = switch (remotePreferenceModel.getHapticFeedbackVibrationIntensity()) {
            case NORMAL ->
                    -6;
            case STRONG ->
                    -3;
            case VERY_STRONG ->
                    0;
            // Any setting not listed, including ones added later, falls to the weakest gain, -12
            // dB.
            default ->
                    -12;
        };

        return consoleOffsetDb + userOffsetDb;
    }
}
