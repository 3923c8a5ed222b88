package com.bellarex.psplay.ui.view.remote;

import com.bellarex.psplay.gamepad.GamepadManager;
import com.bellarex.psplay.gamepad.HandheldMotionFrame;
import com.bellarex.psplay.gamepad.multiplayer.PadRoster;
import com.bellarex.psplay.preference.RemotePreferenceModel;
import com.bellarex.psplay.preference.enumeration.GamepadMappingKey;
import com.bellarex.psplay.preference.enumeration.HapticFeedbackMode;
import com.bellarex.psplay.preference.enumeration.KeyboardGamepadKey;
import com.bellarex.psplay.ui.gamepad.TouchPadDataListener;
import com.bellarex.psplay.util.GamepadUtil;
import com.bellarex.psplay.util.SystemIdentifierUtil;
import com.bellarex.psplay.util.TouchPadCommandUtil;
import com.bellarex.psplay.video.decoder.VideoDecoderEventListener;
import com.bellarex.remoteplay.connection.PSConnectionListener;
import com.bellarex.remoteplay.handler.feedback.Velocity;
import com.bellarex.streamutils.hid.HidApiManager;
import com.bellarex.streamutils.windows.WindowsSensors;
import com.studiohartman.jamepad.ControllerAxis;
import com.studiohartman.jamepad.ControllerButton;
import com.studiohartman.jamepad.ControllerIndex;
import com.studiohartman.jamepad.ControllerUnpluggedException;

import de.saxsys.mvvmfx.ViewModel;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import javafx.application.Platform;
import org.tinylog.Logger;

public class RemoteViewModel implements ViewModel, PSConnectionListener, VideoDecoderEventListener, TouchPadDataListener {

    private final RemotePreferenceModel remotePreferenceModel;

    private final GamepadManager gamepadManager = GamepadManager.getInstance();

    private volatile boolean isDisposed = false;
    private volatile boolean successfullyEstablishedSession = false;

    private final HapticFeedbackMode hapticFeedbackMode;

    private boolean exitHotKeyPressed = false;

    private enum TouchPadLockState {
        SOFTWARE,
        HARDWARE,
        GESTURE,
        NONE
    }

    private final float[] accelZero = new float[3];

    private static final long MAX_SAMPLE_INTERVAL_US = 100_000L;

    private final boolean bluetoothDualSenseHapticsWanted;

    private final float[] fusedMotionAccel = new float[3];
    private final float[] fusedMotionGyro = new float[3];

    private long fusedGyroSampleTime = Long.MIN_VALUE;
    private final float[] fusedGyroSample = new float[3];
    private long fusedGyroSampleSeenMicros;

    private final HandheldMotionFrame.Mount handheldMotionMount = HandheldMotionFrame.mountOfThisMachine();

    private final HandheldMotionFrame.Mount unknownHandheldMotionMount = gamepadManager.getUnknownHandheldMotionMount();

    private boolean loggedFusedMotionMount;

    private final PadInputState primaryPad = padStates[0];

    private volatile PadRoster padRoster;

    /**
     * The order decides which motion source wins. A known handheld mount comes first. A configured
     * mount for an unknown device applies only when no pad roster is set. Otherwise the pad's own
     * sensor data is used unchanged.
     */
    private void handleSdlSensorData(PadInputState pad, ControllerIndex controllerIndex) throws ControllerUnpluggedException {
        if (handheldMotionMount != null && holdsMachineMotion(controllerIndex) && !usesOwnMotionSensors(controllerIndex)
                && HandheldMotionFrame.carriesFusedSensors(controllerIndex.getVendorId())) {
            handleFusedHandheldSensorData(pad, controllerIndex, handheldMotionMount, "known");
            return;
        }
        if (unknownHandheldMotionMount != null && padRoster == null && !usesOwnMotionSensors(controllerIndex)
                && !HandheldMotionFrame.hasOwnMotionSensor(controllerIndex.getVendorId())) {
            handleFusedHandheldSensorData(pad, controllerIndex, unknownHandheldMotionMount, "configured");
            return;
        }
        handleControllerSensorData(pad);
    }

    private void handleFusedHandheldSensorData(PadInputState pad, ControllerIndex controllerIndex,
                                               HandheldMotionFrame.Mount mount, String source)
            throws ControllerUnpluggedException {
        // The mount is logged only once per view model, not on every poll.
        if (!loggedFusedMotionMount) {
            loggedFusedMotionMount = true;
            Logger.info("[Gamepad]: remounting fused motion sensors into the DualSense frame, mount: {} ({}), pad: {}, vendor: 0x{}, product: 0x{}",
                    mount,
                    source,
                    controllerIndex.getName(),
                    Integer.toHexString(controllerIndex.getVendorId()),
                    Integer.toHexString(controllerIndex.getProductId()));
        }
        // Indices 14 to 16 hold acceleration and 17 to 19 hold gyro. Acceleration is divided by
        // standard gravity, 9.80665, to turn m/s² into g. A value of 9.80665 therefore becomes
        // 1.0.
        float[] state = pad.stateFloats;
        HandheldMotionFrame.mapFusedAccelerometer(mount,
                state[14] / 9.80665F,
                state[15] / 9.80665F,
                state[16] / 9.80665F,
                fusedMotionAccel);
        HandheldMotionFrame.mapFusedGyroscope(mount,
                state[17],
                state[18],
                state[19],
                fusedMotionGyro);
        // The staleness check runs on the remapped gyro values, so it compares the same frame each
        // time.
        boolean turnRateStale = isFusedTurnRateStale(pad.stateTimestamps[1], fusedMotionGyro);
        float accelX = fusedMotionAccel[0];
        float accelY = fusedMotionAccel[1];
        float accelZ = fusedMotionAccel[2];
        float gyroX = turnRateStale ? 0f : fusedMotionGyro[0];
        float gyroY = turnRateStale ? 0f : fusedMotionGyro[1];
        float gyroZ = turnRateStale ? 0f : fusedMotionGyro[2];
        pad.currentControllerState.sensorData.setAccelAndGyro(accelX, accelY, accelZ, gyroX, gyroY, gyroZ);
        handleDualSenseSensorData(pad);
    }

    /**
     * Reports the fused turn rate as stale when neither the sample timestamp nor any gyro
     * component has changed for more than 250 ms. The caller then feeds zero rotation instead of
     * repeating a frozen rate that would keep turning the orientation.
     */
    private boolean isFusedTurnRateStale(long gyroSampleTime, float[] gyro) {
        long nowMicros = System.nanoTime() / 1000L;
        // Any change in timestamp or value restarts the 250 ms window. Because fusedGyroSampleTime
        // starts at Long.MIN_VALUE, the first call always lands here.
        if (gyroSampleTime != fusedGyroSampleTime
                || gyro[0] != fusedGyroSample[0]
                || gyro[1] != fusedGyroSample[1]
                || gyro[2] != fusedGyroSample[2]) {
            fusedGyroSampleTime = gyroSampleTime;
            System.arraycopy(gyro, 0, fusedGyroSample, 0, fusedGyroSample.length);
            fusedGyroSampleSeenMicros = nowMicros;
            return false;
        }
        return nowMicros - fusedGyroSampleSeenMicros > 250_000L;
    }

    private void handleControllerSensorData(PadInputState pad) {
        float[] state = pad.stateFloats;
        float accelX = state[14] / 9.80665F;
        float accelY = state[15] / 9.80665F;
        float accelZ = state[16] / 9.80665F;
        float gyroX = state[17];
        float gyroY = state[18];
        float gyroZ = state[19];
        pad.currentControllerState.sensorData.setAccelAndGyro(accelX, accelY, accelZ, gyroX, gyroY, gyroZ);
        handleDualSenseSensorData(pad);
    }

    private void handleDualSenseSensorData(PadInputState pad) {
        // The timestamp given to the tracker accumulates the elapsed time, so it grows only when
        // getElapsedSampleTime returns a nonzero value.
        pad.gamepadContext.rotationVectorTimestamp += getElapsedSampleTime(pad);
        Velocity gyro = pad.currentControllerState.sensorData.getGyro();
        Velocity accel = pad.currentControllerState.sensorData.getAccel();
        boolean result = pad.gamepadContext.orientationTracker.updateOrientationTracker(
                gyro.getX(),
                gyro.getY(),
                gyro.getZ(),
                accel.getX(),
                accel.getY(),
                accel.getZ(),
                accelZero[0],
                accelZero[1],
                accelZero[2],
                pad.gamepadContext.rotationVectorTimestamp);
        // The reported orientation and the previous snapshot change only when the tracker
        // succeeded and some quaternion component moved by at least 0.0015. Smaller drift leaves
        // the reported orientation as it was.
        if (result && hasSensorChanged(pad)) {
            pad.currentControllerState.sensorData.copyFromOrientationTracker(pad.gamepadContext.orientationTracker);
            pad.gamepadContext.orientationTracker.cloneTo(pad.gamepadContext.previousOrientationTracker);
        }
    }

    private void handleHandheldSensorData(PadInputState pad) {
        handleHandheldSensorData(pad, false);
    }

    /**
     * Uses host time in microseconds as the sensor timestamp. It stores that time as
     * lastTimestamp, and the next call measures its delta from it.
     */
    private void handleHandheldSensorData(PadInputState pad, boolean rotate) {
        long microsecondsSinceEpoch = System.nanoTime() / 1000L;
        long currentTimestamp = getCurrentTimestamp(pad, microsecondsSinceEpoch);
        pad.gamepadContext.rotationVectorTimestamp += currentTimestamp;
        pad.gamepadContext.lastTimestamp = microsecondsSinceEpoch;
        Velocity gyro = pad.currentControllerState.sensorData.getGyro();
        Velocity accel = pad.currentControllerState.sensorData.getAccel();
        boolean result = pad.gamepadContext.orientationTracker.updateOrientationTracker(
                gyro.getX(),
                gyro.getY(),
                gyro.getZ(),
                accel.getX(),
                accel.getY(),
                accel.getZ(),
                accelZero[0],
                accelZero[1],
                accelZero[2],
                pad.gamepadContext.rotationVectorTimestamp);
        if (result && hasSensorChanged(pad)) {
            pad.currentControllerState.sensorData.copyFromOrientationTracker(pad.gamepadContext.orientationTracker);
            pad.gamepadContext.orientationTracker.cloneTo(pad.gamepadContext.previousOrientationTracker);
            // The portrait rotation is applied only to the reported orientation, after the
            // snapshot is taken. The tracker and its snapshot therefore stay in the unrotated
            // frame.
            if (rotate) {
                float[] rotatedQuaternion = rotateQuaternionForPortraitMode(
                        pad.currentControllerState.sensorData.getOrientation().getW(),
                        pad.currentControllerState.sensorData.getOrientation().getX(),
                        pad.currentControllerState.sensorData.getOrientation().getY(),
                        pad.currentControllerState.sensorData.getOrientation().getZ());
                pad.currentControllerState.sensorData.getOrientation().setW(rotatedQuaternion[0]);
                pad.currentControllerState.sensorData.getOrientation().setX(rotatedQuaternion[1]);
                pad.currentControllerState.sensorData.getOrientation().setY(rotatedQuaternion[2]);
                pad.currentControllerState.sensorData.getOrientation().setZ(rotatedQuaternion[3]);
            }
        }
    }

    private static boolean hasSensorChanged(PadInputState pad) {
        // Check if the orientation tracker has changed significantly
        return Math.abs(pad.gamepadContext.orientationTracker.getOrientation().getW() - pad.gamepadContext.previousOrientationTracker.getOrientation().getW()) >= 0.0015f ||
                Math.abs(pad.gamepadContext.orientationTracker.getOrientation().getX() - pad.gamepadContext.previousOrientationTracker.getOrientation().getX()) >= 0.0015f ||
                Math.abs(pad.gamepadContext.orientationTracker.getOrientation().getY() - pad.gamepadContext.previousOrientationTracker.getOrientation().getY()) >= 0.0015f ||
                Math.abs(pad.gamepadContext.orientationTracker.getOrientation().getZ() - pad.gamepadContext.previousOrientationTracker.getOrientation().getZ()) >= 0.0015f;
    }

    /**
     * Right-multiplies the orientation by a 90-degree rotation about Z, (cos 45°, 0, 0, sin 45°),
     * so every component is scaled by sqrt(2)/2. For the identity (1, 0, 0, 0) the result is
     * (0.707, 0, 0, 0.707).
     */
    private static float[] rotateQuaternionForPortraitMode(float w, float x, float y, float z) {
        // Combine the orientation with a 90-degree rotation quaternion
        float sqrt2Over2 = (float) Math.sqrt(2) / 2.0f;
        float newW = sqrt2Over2 * w - sqrt2Over2 * z;
        float newX = sqrt2Over2 * x + sqrt2Over2 * y;
        float newY = sqrt2Over2 * y - sqrt2Over2 * x;
        float newZ = sqrt2Over2 * z + sqrt2Over2 * w;

        return new float[]{newW, newX, newY, newZ};
    }

    /**
     * Takes the newer of the accelerometer and gyro timestamps, so a new sample on either sensor
     * counts as progress.
     */
    private static long getSensorTimestampInMicroseconds(PadInputState pad) {
        // Newest of the two sensor sample timestamps, converted from nanoseconds to microseconds
        return Math.max(pad.stateTimestamps[0], pad.stateTimestamps[1]) / 1000;
    }

    /**
     * Returns the microseconds to add to the orientation timestamp for this poll. The rule is: no
     * new sample and under 100 ms of stall gives 0; a stall reaching 100 ms switches to host time;
     * a new sample after a stall, or a sample that jumps backwards or too far, also uses host
     * time.
     */
    private static long getElapsedSampleTime(PadInputState pad) {
        // Prefers the sensor's own sample interval and falls back to host time when the sensor
        // stalled or reports an implausible jump
        long hostTimestamp = System.nanoTime() / 1000;
        long hostElapsed = (pad.gamepadContext.lastHostTimestamp == 0) ? 0 : (hostTimestamp - pad.gamepadContext.lastHostTimestamp);
        pad.gamepadContext.lastHostTimestamp = hostTimestamp;

        long sensorTimestamp = getSensorTimestampInMicroseconds(pad);
        // A new sensor sample arrived. For example, with samples 4000 us apart and no stall, this
        // returns 4000.
        if (sensorTimestamp != pad.gamepadContext.lastTimestamp) {
            long sampleElapsed = sensorTimestamp - pad.gamepadContext.lastTimestamp;
            // If the stall already reached 100 ms, the stall time was fed in on earlier polls.
            // Only host time since the last poll is used, so the same span is not added twice.
            boolean stoodStill = pad.gamepadContext.microsecondsWithoutSampleTime >= MAX_SAMPLE_INTERVAL_US;
            // A backwards timestamp, or a jump longer than the stall plus host time plus 100 ms,
            // is treated as unreliable. For example, with a 0 stall and 8000 us of host time,
            // anything above 108000 us falls back to host time.
            boolean implausible = sampleElapsed < 0
                    || sampleElapsed > pad.gamepadContext.microsecondsWithoutSampleTime + hostElapsed + MAX_SAMPLE_INTERVAL_US;

            long elapsed = stoodStill || implausible ? hostElapsed : sampleElapsed;
            pad.gamepadContext.lastTimestamp = sensorTimestamp;
            pad.gamepadContext.microsecondsWithoutSampleTime = 0;
            return elapsed;
        } else {
            // No new sample. Host time accumulates here, and 0 is returned until the stall reaches
            // 100 ms, so the tracker does not advance on a frozen sample.
            long withoutSampleTime = pad.gamepadContext.microsecondsWithoutSampleTime + hostElapsed;

            pad.gamepadContext.microsecondsWithoutSampleTime = withoutSampleTime;
            if (withoutSampleTime < MAX_SAMPLE_INTERVAL_US) {
                return 0;
            }

            // On the poll that first crosses 100 ms, the whole stall is returned at once, and
            // after that only each poll's host time. For example, with 30 ms polls the stall
            // reaches 90000 and then 120000; 120000 is returned once, then 30000 per poll.
            return (withoutSampleTime - hostElapsed < MAX_SAMPLE_INTERVAL_US) ? withoutSampleTime : hostElapsed;
        }
    }

    /**
     * When the stored timestamp is larger than the current one, the counter is treated as having
     * wrapped at 32 bits, and the span across the wrap is added. Otherwise this is the plain
     * difference.
     */
    private static long getCurrentTimestamp(PadInputState pad, long sensorStateTimestamp) {
        // Time since the last timestamp, accounting for a wrapped counter
        long currentTimestamp = sensorStateTimestamp;
        if (pad.gamepadContext.lastTimestamp > currentTimestamp) {
            currentTimestamp = (currentTimestamp & 0xFFFFFFFFL) - 2147483648L
                    + (Integer.MAX_VALUE - pad.gamepadContext.lastTimestamp) + 1;
        } else {
            currentTimestamp -= pad.gamepadContext.lastTimestamp;
        }
        return currentTimestamp;
    }

    // Drives UI navigation from the primary pad's left stick and buttons
    private void handleUiInput(ControllerIndex controllerIndex) throws ControllerUnpluggedException {
        // Axis values from -1 to 1 become -100 to 100, which is the same scale as
        // NAVIGATION_THRESHOLD.
        primaryPad.currentControllerState.leftX = (int) (controllerIndex.getAxisStateFast(ControllerAxis.LEFTX) * 100f);
        primaryPad.currentControllerState.leftY = (int) (controllerIndex.getAxisStateFast(ControllerAxis.LEFTY) * 100f);
        primaryPad.currentControllerState.buttons = GamepadUtil.getButtonStateFast(controllerIndex);
        // Button handlers run only on a change in the button mask. lastControllerState is updated
        // afterwards, so the handlers can still compare against the previous mask.
        if (primaryPad.currentControllerState.buttons != primaryPad.lastControllerState.buttons) {
            handleHotKeyExit();
            handleUiButtonState();
            handleUiDPadNavigation();
            primaryPad.lastControllerState.buttons = primaryPad.currentControllerState.buttons;
        }
        // Stick navigation runs on every poll, not only when the buttons changed
        long currentTime = System.currentTimeMillis();
        handleUiJoystickNavigation(currentTime);
    }

    private void handleHotKeyExit() {
        boolean hotkeyButton1 = GamepadUtil.isButtonHoldDown(primaryPad.currentControllerState.buttons, ControllerButton.START);
        boolean hotkeyButton2 = GamepadUtil.isButtonHoldDown(primaryPad.currentControllerState.buttons, ControllerButton.BACK);
        // Holding START and BACK together publishes the close command once. It fires again only
        // after one of the two is released.
        if (!exitHotKeyPressed && hotkeyButton1 && hotkeyButton2) {
            // Exit remote play on hotkey
            exitHotKeyPressed = true;
            publish("ON_CLOSE_HOTKEY_COMMAND");
        } else if (exitHotKeyPressed && (!hotkeyButton1 || !hotkeyButton2)) {
            // Reset hotkey exited on release of the hotkeys
            exitHotKeyPressed = false;
        }
    }

    private void handleUiButtonState() {
        boolean confirmActionButtonPressed = GamepadUtil.isConfirmActionButtonPressed(primaryPad.currentControllerState.buttons, primaryPad.lastControllerState.buttons);
        if (confirmActionButtonPressed) {
            Platform.runLater(GamepadUtil::handleConfirmActionButtonEvent);
        }
    }

    private final List<ControllerButton> pressedDPadButtonsForUi = new ArrayList<>();

    private void handleUiDPadNavigation() {
        GamepadUtil.getPressedDPadButtons(primaryPad.currentControllerState.buttons, primaryPad.lastControllerState.buttons, pressedDPadButtonsForUi);
        for (ControllerButton dPadButton : pressedDPadButtonsForUi) {
            Platform.runLater(() -> GamepadUtil.handleDPadButtonEvent(dPadButton));
        }
    }

    private long lastNavigationTime = 0;
    private boolean initialCooldownCompleted = false;
    private boolean firstEventTriggered = false;
    private static final long NAVIGATION_INTERVAL = 150; // Regular navigation interval
    private static final long INITIAL_COOLDOWN_INTERVAL = 500; // Delay before repeated navigation starts
    private static final long NAVIGATION_THRESHOLD = 35; // 35% joystick deflection

    private final Timer gestureTimer = new Timer(true);

    private void handleUiJoystickNavigation(long currentTime) {
        // Horizontal deflection is checked before vertical, so a diagonal past 35 on both axes
        // navigates left or right only.
        if (primaryPad.currentControllerState.leftX < -NAVIGATION_THRESHOLD) {
            handleNavigation(currentTime, GamepadUtil::handleLeftNavigation);
        } else if (primaryPad.currentControllerState.leftX > NAVIGATION_THRESHOLD) {
            // Check for right navigation
            handleNavigation(currentTime, GamepadUtil::handleRightNavigation);
        } else if (primaryPad.currentControllerState.leftY < -NAVIGATION_THRESHOLD) {
            // Check for up navigation
            handleNavigation(currentTime, GamepadUtil::handleUpNavigation);
        } else if (primaryPad.currentControllerState.leftY > NAVIGATION_THRESHOLD) {
            // Check for down navigation
            handleNavigation(currentTime, GamepadUtil::handleDownNavigation);
        } else {
            // Reset the navigation state once the stick is back in the neutral zone
            initialCooldownCompleted = false;
            firstEventTriggered = false;
            lastNavigationTime = currentTime;
        }
    }

    /**
     * Holding the stick fires once at once, fires nothing for 500 ms, and then fires every 150 ms.
     * For example, holding from 0 ms fires at 0, the cooldown ends at 500 or later, and the next
     * events come at 650, 800 and so on.
     */
    private void handleNavigation(long currentTime, Runnable runnable) {
        if (!firstEventTriggered) {
            Platform.runLater(runnable);
            lastNavigationTime = currentTime;
            firstEventTriggered = true;
        } else if (!initialCooldownCompleted) {
            if ((currentTime - lastNavigationTime) >= INITIAL_COOLDOWN_INTERVAL) {
                initialCooldownCompleted = true;
                lastNavigationTime = currentTime;
            }
        } else {
            if ((currentTime - lastNavigationTime) >= NAVIGATION_INTERVAL) {
                Platform.runLater(runnable);
                lastNavigationTime = currentTime;
            }
        }
    }

    private void handleKeyboardTouchpadGestures(KeyboardGamepadKey keyboardGamepadKey) {
        GamepadMappingKey gamepadMappingKey = GamepadUtil.getGamepadMappingKeyForKeyboardGamepadKey(keyboardGamepadKey);
        // Keyboard gestures are ignored while the touchpad is locked in any state other than NONE.
        if (!Objects.equals(TouchPadLockState.NONE, primaryPad.currentTouchPadLockState)) {
            return;
        }
        handleTouchpadGestureEvents(primaryPad, gamepadMappingKey);
    }

    /**
     * Only one gesture runs per pad at a time. The key stays in the set until the command's
     * completion callback removes it on the FX thread.
     */
    private void handleTouchpadGestureEvents(PadInputState pad, GamepadMappingKey gamepadMappingKey) {
        if (!pad.pressedTouchPadGestureKeys.isEmpty()) {
            return;
        }
        pad.pressedTouchPadGestureKeys.add(gamepadMappingKey);
        TimerTask touchPadCommand = TouchPadCommandUtil.getTouchPadCommandForGamepadMappingInput(gamepadMappingKey, integer -> {
            boolean offer = pad.touchpadGestureQueue.offer(integer);
            if (!offer) {
                pad.touchpadGestureQueue.offer(integer);
            }
        }, () -> Platform.runLater(() -> pad.pressedTouchPadGestureKeys.remove(gamepadMappingKey)));
        if (touchPadCommand != null) {
            // A delay of 0 runs the gesture on the timer's daemon thread, not on the thread that
            // polls.
            gestureTimer.schedule(touchPadCommand, 0L);
        }
    }

    private void handleStreamActionMappingPressed(PadInputState pad, GamepadMappingKey gamepadMappingKey) {
        // Stream-control actions must not repeat while their button is held down.  Toggle/cycle actions
        // run once on push, then wait for the button to be neutralized.
        if (!pad.pressedActionMappingKeys.add(gamepadMappingKey)) {
            return;
        }

        switch (gamepadMappingKey) {
            case MICROPHONE -> publish("ON_TOGGLE_MICROPHONE_COMMAND");
            case EXIT_STREAM -> publish("ON_CLOSE_HOTKEY_COMMAND");
            case ASPECT_RATIO -> publish("ON_CYCLE_ASPECT_RATIO_COMMAND");
            default -> {
            }
        }
    }

    private static boolean isStreamActionMappingKey(GamepadMappingKey gamepadMappingKey) {
        return GamepadMappingKey.MICROPHONE.equals(gamepadMappingKey) ||
                GamepadMappingKey.EXIT_STREAM.equals(gamepadMappingKey) ||
                GamepadMappingKey.ASPECT_RATIO.equals(gamepadMappingKey);
    }

    /**
     * Keyboard stream actions are dropped after dispose or before a session is established.
     */
    private void handleKeyboardStreamAction(KeyboardGamepadKey keyboardGamepadKey) {
        if (isDisposed || !successfullyEstablishedSession) {
            return;
        }
        switch (keyboardGamepadKey) {
            case MICROPHONE -> publish("ON_TOGGLE_MICROPHONE_COMMAND");
            case EXIT_STREAM -> publish("ON_CLOSE_HOTKEY_COMMAND");
            case ASPECT_RATIO -> publish("ON_CYCLE_ASPECT_RATIO_COMMAND");
            default -> {
            }
        }
    }

    /**
     * Returns null when no HID feature is needed or the HID services fail to start, so callers
     * must handle null.
     */
    private HidApiManager createHidApiManager(boolean motionOverHidWanted) {
        if (!motionOverHidWanted && !isSteamHapticHidRequired() && !isBluetoothDualSenseHapticHidRequired()) {
            return null;
        }
        HidApiManager hidApiManagerInstance = HidApiManager.getInstance();
        if (!hidApiManagerInstance.startHidServices()) {
            Logger.warn("[Steam HID]: could not start HID services, Valve haptics stay off");
            return null;
        }
        return hidApiManagerInstance;
    }

    /**
     * HID motion is used only on a Steam Deck with advanced handheld features enabled, and only
     * when SDL does not already supply handheld motion.
     */
    private boolean isHidHandheldMotionWanted() {
        if (isHandheldMotionCoveredBySdl()) {
            return false;
        }
        if (!remotePreferenceModel.isAdvancedHandheldFeaturesEnabled()) {
            return false;
        }
        return SystemIdentifierUtil.isSteamDeck();
    }

    private boolean isSteamHapticHidRequired() {
        return gamepadManager.isAnyControllerASteamDevice() && Objects.equals(HapticFeedbackMode.ENABLED, hapticFeedbackMode);
    }

    private boolean isBluetoothDualSenseHapticHidRequired() {
        return bluetoothDualSenseHapticsWanted && gamepadManager.isAnyControllerAWirelessDualSense();
    }

    /**
     * Windows sensors are created only for a ROG Ally or a Legion Go, under the same SDL and
     * preference conditions as HID motion. In every other case this returns null.
     */
    private WindowsSensors createWindowsSensors() {
        if (isHandheldMotionCoveredBySdl()) {
            return null;
        }
        if (!remotePreferenceModel.isAdvancedHandheldFeaturesEnabled()) {
            return null;
        }
        if (!SystemIdentifierUtil.isRogAlly() && !SystemIdentifierUtil.isLegionGo()) {
            return null;
        }
        return new WindowsSensors();
    }

    private boolean isHandheldMotionCoveredBySdl() {
        // SDL already supplies handheld motion when it uses its handheld sensors and a controller reports them
        return gamepadManager.isUsingSdlHandheldMotionSensors() && gamepadManager.isAnyControllerReportingMotionSensors();
    }
}
