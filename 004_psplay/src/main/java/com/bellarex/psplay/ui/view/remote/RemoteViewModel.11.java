package com.bellarex.psplay.ui.view.remote;
import com.bellarex.psplay.Main;
import com.bellarex.psplay.gamepad.GamepadManager;
import com.bellarex.psplay.gamepad.data.ControllerRemoteState;
import com.bellarex.psplay.preference.RemotePreferenceModel;
import com.bellarex.psplay.ui.gamepad.TouchPadDataListener;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.psplay.util.GamepadUtil;
import com.bellarex.psplay.video.decoder.VideoDecoderEventListener;
import com.bellarex.remoteplay.connection.PSConnectionListener;
import com.bellarex.remoteplay.handler.feedback.Velocity;
import com.bellarex.streamutils.hid.HidApiManager;
import com.bellarex.streamutils.hid.Steamdeck;
import com.bellarex.streamutils.hid.data.MotionData;
import com.bellarex.streamutils.windows.WindowsSensors;
import com.studiohartman.jamepad.ControllerAxis;
import com.studiohartman.jamepad.ControllerButton;
import com.studiohartman.jamepad.ControllerIndex;
import com.studiohartman.jamepad.ControllerUnpluggedException;

import de.saxsys.mvvmfx.ViewModel;
import java.util.Objects;

import oshi.PlatformEnum;

public class RemoteViewModel implements ViewModel, PSConnectionListener, VideoDecoderEventListener, TouchPadDataListener {

    private final RemotePreferenceModel remotePreferenceModel;

    private final GamepadManager gamepadManager = GamepadManager.getInstance();

    private volatile int noneGamepadButtons;

    private boolean exitHotKeyPressed = false;

    private boolean useEndStreamShortcut = false;

    private final float[] accelZero = new float[3];

    private enum TouchPadLockState {
        SOFTWARE,
        HARDWARE,
        GESTURE,
        NONE
    }

    // Each pad applies a pending sensor reset once it sees a new value here.
    private volatile int sensorResetIndex = 0;

    private volatile HidApiManager hidApiManager;
    private final boolean useHidHandheldMotion;
    private long controllerPollToken = 0L;

    private final WindowsSensors windowsSensors;
    private final MotionData hidMotionData = new MotionData();
    // Non-zero initial accel so normalization does not divide by zero before the first sensor reading.
    private final float[] windowsSensorAccel = new float[]{0.0f, 0.981f, 0.0f};
    private final float[] windowsSensorGyro = new float[3];
    // The threadSafe* states are per-cycle snapshots of the onscreen touch states.
    private final ControllerRemoteState.RemoteTouchState onscreenMainTouchState = new ControllerRemoteState.RemoteTouchState();
    private final ControllerRemoteState.RemoteTouchState onscreenSecondTouchState = new ControllerRemoteState.RemoteTouchState();
    private final ControllerRemoteState.RemoteTouchState threadSafeOnscreenMainTouchState = new ControllerRemoteState.RemoteTouchState();
    private final ControllerRemoteState.RemoteTouchState threadSafeOnscreenSecondTouchState = new ControllerRemoteState.RemoteTouchState();
    private final PadInputState primaryPad = padStates[0];

    /**
     * Builds the controller state of one pad from its axes, buttons, onscreen input, sensors and
     * touchpads, and offers the changes to the pad's feedback bus.
     */
    private void handleDefaultMappingInput(PadInputState pad, ControllerIndex controllerIndex) throws ControllerUnpluggedException {
        // Axis values are scaled to a signed 16-bit range. Example: 0.5 becomes 16383.
        int leftX = (int) (axisOf(pad, ControllerAxis.LEFTX) * Short.MAX_VALUE);
        int leftY = (int) (axisOf(pad, ControllerAxis.LEFTY) * Short.MAX_VALUE);
        int rightX = (int) (axisOf(pad, ControllerAxis.RIGHTX) * Short.MAX_VALUE);
        int rightY = (int) (axisOf(pad, ControllerAxis.RIGHTY) * Short.MAX_VALUE);
        pad.currentControllerState.leftX = leftX;
        pad.currentControllerState.leftY = leftY;
        pad.currentControllerState.rightX = rightX;
        pad.currentControllerState.rightY = rightY;

        // Trigger values are scaled to 0..255 and stored as a byte, so a full press of 255 is kept
        // as -1 in the signed byte.
        short l2 = (short) Math.round(axisOf(pad, ControllerAxis.TRIGGERLEFT) * 255.0f);
        short r2 = (short) Math.round(axisOf(pad, ControllerAxis.TRIGGERRIGHT) * 255.0f);
        pad.currentControllerState.l2State = (byte) l2;
        pad.currentControllerState.r2State = (byte) r2;

        pad.currentControllerState.buttons = withoutButtonsHeldOver(pad, GamepadUtil.getButtonStateFromMask(pad.stateButtons));

        // Onscreen (non-gamepad) buttons only apply to the primary pad
        if (pad == primaryPad && noneGamepadButtons != 0) {
            if ((noneGamepadButtons & 0x1) == 0x1) {
                pad.currentControllerState.buttons |= 0x1L;
            }
            if ((noneGamepadButtons & 0x8) == 0x8) {
                pad.currentControllerState.buttons |= 0x8L;
            }
            if ((noneGamepadButtons & 0x2) == 0x2) {
                pad.currentControllerState.buttons |= 0x2L;
            }
            if ((noneGamepadButtons & 0x4) == 0x4) {
                pad.currentControllerState.buttons |= 0x4L;
            }
            if ((noneGamepadButtons & 0x40) == 0x40) {
                pad.currentControllerState.buttons |= 0x40L;
            }
            if ((noneGamepadButtons & 0x20) == 0x20) {
                pad.currentControllerState.buttons |= 0x20L;
            }
            if ((noneGamepadButtons & 0x80) == 0x80) {
                pad.currentControllerState.buttons |= 0x80L;
            }
            if ((noneGamepadButtons & 0x10) == 0x10) {
                pad.currentControllerState.buttons |= 0x10L;
            }
            if ((noneGamepadButtons & 0x2000) == 0x2000) {
                pad.currentControllerState.buttons |= 0x2000L;
            }
            if ((noneGamepadButtons & 0x100) == 0x100) {
                pad.currentControllerState.buttons |= 0x100L;
            }
            if ((noneGamepadButtons & 0x400) == 0x400) {
                pad.currentControllerState.buttons |= 0x400L;
            }
            if ((noneGamepadButtons & 0x200) == 0x200) {
                pad.currentControllerState.buttons |= 0x200L;
            }
            if ((noneGamepadButtons & 0x800) == 0x800) {
                pad.currentControllerState.buttons |= 0x800L;
            }
            if ((noneGamepadButtons & 0x8000) == 0x8000) {
                pad.currentControllerState.buttons |= 0x8000L;
            }
            if ((noneGamepadButtons & 0x1000) == 0x1000) {
                pad.currentControllerState.buttons |= 0x1000L;
            }
            if ((noneGamepadButtons & 0x4000) == 0x4000) {
                pad.currentControllerState.buttons |= 0x4000L;
            }
            if ((noneGamepadButtons & 0x10000) == 0x10000) {
                pad.currentControllerState.l2State = (byte) 0xFF;
            }
            if ((noneGamepadButtons & 0x20000) == 0x20000) {
                pad.currentControllerState.r2State = (byte) 0xFF;
            }
            if ((noneGamepadButtons & 0x40000) == 0x40000) {
                // Full negative deflection uses Short.MIN_VALUE + 1 so it mirrors Short.MAX_VALUE.
                // Assigning the local too makes the forced value go out on the feedback bus as
                // well.
                pad.currentControllerState.leftY = leftY = Short.MIN_VALUE + 1;
            }
            if ((noneGamepadButtons & 0x80000) == 0x80000) {
                pad.currentControllerState.leftX = leftX = Short.MAX_VALUE;
            }
            if ((noneGamepadButtons & 0x100000) == 0x100000) {
                pad.currentControllerState.leftY = leftY = Short.MAX_VALUE;
            }
            if ((noneGamepadButtons & 0x200000) == 0x200000) {
                pad.currentControllerState.leftX = leftX = Short.MIN_VALUE + 1;
            }
            if ((noneGamepadButtons & 0x400000) == 0x400000) {
                pad.currentControllerState.rightY = rightY = Short.MIN_VALUE + 1;
            }
            if ((noneGamepadButtons & 0x800000) == 0x800000) {
                pad.currentControllerState.rightX = rightX = Short.MAX_VALUE;
            }
            if ((noneGamepadButtons & 0x1000000) == 0x1000000) {
                pad.currentControllerState.rightY = rightY = Short.MAX_VALUE;
            }
            if ((noneGamepadButtons & 0x2000000) == 0x2000000) {
                pad.currentControllerState.rightX = rightX = Short.MIN_VALUE + 1;
            }
        }

        // The token increases on every call for every pad and is handed to refresh, which compares
        // it to decide whether the device must be read again.
        controllerPollToken++;
        if (PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM) && useHidHandheldMotion) {
            if (!usesOwnMotionSensors(controllerIndex) && holdsMachineMotion(controllerIndex)) {
                Steamdeck steamDeckDevice = hidApiManager.getSteamDeckDevice();
                if (steamDeckDevice != null && steamDeckDevice.refresh(controllerPollToken)) {
                    // Motion data is read only when activateGyroIfNeeded returns false; a true
                    // return skips this cycle and leaves the sensor data from the last cycle in
                    // place.
                    if (!steamDeckDevice.activateGyroIfNeeded()) {
                        // Steam Deck IMU is the motion source on Linux when available.
                        pad.handheldFeaturesInUse = true;
                        steamDeckDevice.populateMotionData(hidMotionData);
                        // Vertical handheld mode turns the axes a quarter turn: the new X is the
                        // old Y and the new Y is minus the old X, for both accel and gyro.
                        // Example: accelX 0.2, accelY 0.9 gives X 0.9, Y -0.2.
                        if (remotePreferenceModel.isVerticalHandheldGyroModeEnabled()) {
                            pad.currentControllerState.sensorData.getAccel().setX(hidMotionData.accelY);
                            pad.currentControllerState.sensorData.getAccel().setY(-hidMotionData.accelX);
                            pad.currentControllerState.sensorData.getAccel().setZ(hidMotionData.accelZ);
                            pad.currentControllerState.sensorData.getGyro().setX(hidMotionData.gyroY);
                            pad.currentControllerState.sensorData.getGyro().setY(-hidMotionData.gyroX);
                            pad.currentControllerState.sensorData.getGyro().setZ(hidMotionData.gyroZ);
                            // With gyro reset on, orientation comes from the pad's own tracker, so
                            // it can be re-zeroed; otherwise the device quaternion is used
                            // directly, turned for portrait mode.
                            if (remotePreferenceModel.isGyroResetEnabled()) {
                                handleHandheldSensorData(pad, true);
                            } else {
                                float[] rotatedQuaternion = rotateQuaternionForPortraitMode(hidMotionData.orientW, hidMotionData.orientX,
                                        hidMotionData.orientY, hidMotionData.orientZ);
                                // The rotated quaternion array is ordered W, X, Y, Z.
                                pad.currentControllerState.sensorData.getOrientation().setW(rotatedQuaternion[0]);
                                pad.currentControllerState.sensorData.getOrientation().setX(rotatedQuaternion[1]);
                                pad.currentControllerState.sensorData.getOrientation().setY(rotatedQuaternion[2]);
                                pad.currentControllerState.sensorData.getOrientation().setZ(rotatedQuaternion[3]);
                            }
                        } else {
                            pad.currentControllerState.sensorData.getAccel().setX(hidMotionData.accelX);
                            pad.currentControllerState.sensorData.getAccel().setY(hidMotionData.accelY);
                            pad.currentControllerState.sensorData.getAccel().setZ(hidMotionData.accelZ);
                            pad.currentControllerState.sensorData.getGyro().setX(hidMotionData.gyroX);
                            pad.currentControllerState.sensorData.getGyro().setY(hidMotionData.gyroY);
                            pad.currentControllerState.sensorData.getGyro().setZ(hidMotionData.gyroZ);
                            if (remotePreferenceModel.isGyroResetEnabled()) {
                                handleHandheldSensorData(pad);
                            } else {
                                pad.currentControllerState.sensorData.getOrientation().setX(hidMotionData.orientX);
                                pad.currentControllerState.sensorData.getOrientation().setY(hidMotionData.orientY);
                                pad.currentControllerState.sensorData.getOrientation().setZ(hidMotionData.orientZ);
                                pad.currentControllerState.sensorData.getOrientation().setW(hidMotionData.orientW);
                            }
                        }
                    }
                }
            } else {
                handleControllerSensorData(pad);
            }
        } else if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM) && windowsSensors != null) {
            if (!usesOwnMotionSensors(controllerIndex) && holdsMachineMotion(controllerIndex)) {
                // Windows handheld sensors: normalized accel and raw gyro.
                pad.handheldFeaturesInUse = true;
                // Accel is scaled to unit length by multiplying each axis by an inverse square
                // root of its squared magnitude. Example: (0, 0.981, 0) gives magnitude squared
                // 0.962, a factor of about 1.019, and a result near (0, 1, 0). The nonzero
                // starting value keeps this finite before the first reading.
                float magnitudeSquared = windowsSensorAccel[0] * windowsSensorAccel[0] +
                        windowsSensorAccel[1] * windowsSensorAccel[1] +
                        windowsSensorAccel[2] * windowsSensorAccel[2];
                float normalizedValue = AppUtil.fastInverseSqrt(magnitudeSquared);
                float accelX = windowsSensorAccel[0] * normalizedValue;
                float accelY = windowsSensorAccel[1] * normalizedValue;
                float accelZ = windowsSensorAccel[2] * normalizedValue;
                float gyroX = windowsSensorGyro[0];
                float gyroY = windowsSensorGyro[1];
                float gyroZ = windowsSensorGyro[2];
                pad.currentControllerState.sensorData.setAccelAndGyro(accelX, accelY, accelZ, gyroX, gyroY, gyroZ);
                handleHandheldSensorData(pad);
            } else {
                handleControllerSensorData(pad);
            }
        } else if (!pad.handheldFeaturesInUse) {
            // Last resort: the SDL sensor path, unless a handheld feature has already taken
            // ownership of the sensor data.
            handleSdlSensorData(pad, controllerIndex);
        }

        boolean hasJoystickDataChanged = pad.currentControllerState.hasJoystickDataChanged(pad.lastControllerState);
        boolean hasAccelGyroDataChanged = pad.currentControllerState.sensorData.hasGyroOrAccelDataChanged(pad.lastControllerState.sensorData);
        if (hasJoystickDataChanged || hasAccelGyroDataChanged) {
            pad.gamepadContext.joystickGyroNotChangedCounter = 0;
            pad.lastControllerState.copyJoystickState(pad.currentControllerState);
            // Sensor data is copied into the last state only when it changed, so a pure stick
            // change leaves the stored sensor baseline as it was.
            if (hasAccelGyroDataChanged)
                pad.lastControllerState.copySensorData(pad.currentControllerState);

            // Any joystick or sensor change resets the idle counter and sends all four stick
            // values together with gyro, accel and orientation on the feedback bus.
            pad.feedbackDataBus.offerFeedbackState(leftX, leftY, rightX, rightY,
                    pad.currentControllerState.sensorData.getGyro(),
                    pad.currentControllerState.sensorData.getAccel(),
                    pad.currentControllerState.sensorData.getOrientation());
        } else if (pad.gamepadContext.joystickGyroNotChangedCounter > 2) {
            pad.lastControllerState.copyJoystickState(pad.currentControllerState);
            pad.feedbackDataBus.offerFeedbackState(leftX, leftY, rightX, rightY,
                    pad.currentControllerState.sensorData.getGyro(),
                    pad.currentControllerState.sensorData.getAccel(),
                    pad.currentControllerState.sensorData.getOrientation());
        } else {
            pad.gamepadContext.joystickGyroNotChangedCounter++;
        }

        applyHardwareTouchState(pad, controllerIndex);
        boolean isTouchPadTouched = pad.currentControllerState.mainTouchState.getState() || pad.currentControllerState.secondTouchState.getState();
        // Snapshot the onscreen touch states for this cycle
        threadSafeOnscreenMainTouchState.update(onscreenMainTouchState);
        threadSafeOnscreenSecondTouchState.update(onscreenSecondTouchState);
        // Onscreen touches count only for the primary pad.
        boolean isOnscreenTouchPadTouched = pad == primaryPad && (threadSafeOnscreenMainTouchState.getState() || threadSafeOnscreenSecondTouchState.getState());

        // The touch sources are checked in order hardware, onscreen, gesture, and each only claims
        // the lock while it is NONE. The first source to touch owns the pad until everything is
        // released, so one stream of touches is never interleaved with another.
        if (isTouchPadTouched && Objects.equals(TouchPadLockState.NONE, pad.currentTouchPadLockState)) {
            pad.currentTouchPadLockState = TouchPadLockState.HARDWARE;
        }

        if (isOnscreenTouchPadTouched && Objects.equals(TouchPadLockState.NONE, pad.currentTouchPadLockState)) {
            pad.currentTouchPadLockState = TouchPadLockState.SOFTWARE;
        }

        if ((!pad.pressedTouchPadGestureKeys.isEmpty() || !pad.touchpadGestureQueue.isEmpty()) && Objects.equals(TouchPadLockState.NONE, pad.currentTouchPadLockState)) {
            pad.currentTouchPadLockState = TouchPadLockState.GESTURE;
        }

        boolean mainTouchPadChanged = pad.currentControllerState.hasMainTouchPadChanged(pad.lastControllerState);
        boolean secondTouchPadChanged = pad.currentControllerState.hasSecondTouchPadChanged(pad.lastControllerState);
        // Hardware touches are sent only when they change, and only while the hardware source
        // holds the lock.
        if ((mainTouchPadChanged || secondTouchPadChanged) && Objects.equals(TouchPadLockState.HARDWARE, pad.currentTouchPadLockState)) {
            // The touch counter increases only when a finger goes down, so every new contact gets
            // its own id and a held finger keeps the same one.
            if (mainTouchPadChanged && pad.currentControllerState.mainTouchState.getState() && !pad.lastControllerState.mainTouchState.getState()) {
                pad.currentControllerState.increaseMainTouchCounter();
            }
            pad.lastControllerState.copyMainTouchPad(pad.currentControllerState.mainTouchState);

            // The history buffer holds at most 20 entries. The oldest entry, at index 19, is
            // dropped before each addFirst, and the newest entry comes first.
            if (pad.gamepadContext.feedbackHistoryStateBuffer.size() > 19) {
                pad.gamepadContext.feedbackHistoryStateBuffer.remove(19);
            }
            byte[] mainTouchPadBuffer = GamepadUtil.getTouchPadBuffer(
                    pad.currentControllerState.mainTouchState.getX(),
                    pad.currentControllerState.mainTouchState.getY(),
                    pad.currentControllerState.touchMainCounter,
                    pad.currentControllerState.mainTouchState.getState());
            pad.gamepadContext.feedbackHistoryStateBuffer.addFirst(mainTouchPadBuffer);
            pad.gamepadContext.lastSentFeedbackHistoryState = concatenateForPad(pad.padIndex, pad.gamepadContext.feedbackHistoryStateBuffer);
            pad.feedbackDataBus.offerFeedbackHistoryState(pad.gamepadContext.lastSentFeedbackHistoryState);

            if (secondTouchPadChanged) {
                if (pad.currentControllerState.secondTouchState.getState() && !pad.lastControllerState.secondTouchState.getState()) {
                    pad.currentControllerState.increaseSecondTouchCounter();
                }
                pad.lastControllerState.copySecondTouchPad(pad.currentControllerState.secondTouchState);

                if (pad.gamepadContext.feedbackHistoryStateBuffer.size() > 19) {
                    pad.gamepadContext.feedbackHistoryStateBuffer.remove(19);
                }
                byte[] secondTouchPadBuffer = GamepadUtil.getTouchPadBuffer(
                        pad.currentControllerState.secondTouchState.getX(),
                        pad.currentControllerState.secondTouchState.getY(),
                        pad.currentControllerState.touchSecondCounter,
                        pad.currentControllerState.secondTouchState.getState());
                pad.gamepadContext.feedbackHistoryStateBuffer.addFirst(secondTouchPadBuffer);
                pad.gamepadContext.lastSentFeedbackHistoryState = concatenateForPad(pad.padIndex, pad.gamepadContext.feedbackHistoryStateBuffer);
                pad.feedbackDataBus.offerFeedbackHistoryState(pad.gamepadContext.lastSentFeedbackHistoryState);
            }
            pad.gamepadContext.wasSendingFeedback = true;
        } else if (Objects.equals(TouchPadLockState.SOFTWARE, pad.currentTouchPadLockState)) {
            boolean onscreenMainTouched = threadSafeOnscreenMainTouchState.getState();
            boolean onscreenSecondTouched = threadSafeOnscreenSecondTouchState.getState();
            // While the onscreen source holds the lock, a release is sent once more after the
            // touch ends. The "previously" flags keep one cycle's state, so the cycle after the
            // touch ends still sends the lifted state.
            if (onscreenMainTouched || pad.wasSoftwareTouchpadPressedPreviously) {
                if (onscreenMainTouched && !pad.wasSoftwareTouchpadPressedPreviously) {
                    pad.currentControllerState.increaseMainTouchCounter();
                }

                if (pad.gamepadContext.feedbackHistoryStateBuffer.size() > 19) {
                    pad.gamepadContext.feedbackHistoryStateBuffer.remove(19);
                }
                byte[] mainTouchPadBuffer = GamepadUtil.getTouchPadBuffer(
                        threadSafeOnscreenMainTouchState.getX(),
                        threadSafeOnscreenMainTouchState.getY(),
                        pad.currentControllerState.touchMainCounter,
                        threadSafeOnscreenMainTouchState.getState());
                pad.gamepadContext.feedbackHistoryStateBuffer.addFirst(mainTouchPadBuffer);
                pad.gamepadContext.lastSentFeedbackHistoryState = concatenateForPad(pad.padIndex, pad.gamepadContext.feedbackHistoryStateBuffer);
                pad.feedbackDataBus.offerFeedbackHistoryState(pad.gamepadContext.lastSentFeedbackHistoryState);
                pad.gamepadContext.wasSendingFeedback = true;
            }
            if (onscreenSecondTouched || pad.wasSoftwareSecondTouchPressedPreviously) {
                if (onscreenSecondTouched && !pad.wasSoftwareSecondTouchPressedPreviously) {
                    pad.currentControllerState.increaseSecondTouchCounter();
                }

                if (pad.gamepadContext.feedbackHistoryStateBuffer.size() > 19) {
                    pad.gamepadContext.feedbackHistoryStateBuffer.remove(19);
                }
                byte[] secondTouchPadBuffer = GamepadUtil.getTouchPadBuffer(
                        threadSafeOnscreenSecondTouchState.getX(),
                        threadSafeOnscreenSecondTouchState.getY(),
                        pad.currentControllerState.touchSecondCounter,
                        threadSafeOnscreenSecondTouchState.getState());
                pad.gamepadContext.feedbackHistoryStateBuffer.addFirst(secondTouchPadBuffer);
                pad.gamepadContext.lastSentFeedbackHistoryState = concatenateForPad(pad.padIndex, pad.gamepadContext.feedbackHistoryStateBuffer);
                pad.feedbackDataBus.offerFeedbackHistoryState(pad.gamepadContext.lastSentFeedbackHistoryState);
                pad.gamepadContext.wasSendingFeedback = true;
            }
            pad.wasSoftwareTouchpadPressedPreviously = onscreenMainTouched;
            pad.wasSoftwareSecondTouchPressedPreviously = onscreenSecondTouched;
        } else if (Objects.equals(TouchPadLockState.GESTURE, pad.currentTouchPadLockState)) {
            // Each cycle takes at most one queued gesture sample, so a gesture plays back at the
            // poll rate.
            Integer touchStateValue = pad.touchpadGestureQueue.poll();
            if (touchStateValue != null) {
                ControllerRemoteState.RemoteTouchState touchState = GamepadUtil.getTouchStateFromInt(touchStateValue);
                boolean isGestureContainTouch = touchState.getState();

                if (isGestureContainTouch && !pad.wasSoftwareTouchpadPressedPreviously) {
                    pad.currentControllerState.increaseMainTouchCounter();
                }

                if (pad.gamepadContext.feedbackHistoryStateBuffer.size() > 19) {
                    pad.gamepadContext.feedbackHistoryStateBuffer.remove(19);
                }
                byte[] mainTouchPadBuffer = GamepadUtil.getTouchPadBuffer(
                        touchState.getX(),
                        touchState.getY(),
                        pad.currentControllerState.touchMainCounter,
                        touchState.getState());
                pad.gamepadContext.feedbackHistoryStateBuffer.addFirst(mainTouchPadBuffer);
                pad.gamepadContext.lastSentFeedbackHistoryState = concatenateForPad(pad.padIndex, pad.gamepadContext.feedbackHistoryStateBuffer);
                pad.feedbackDataBus.offerFeedbackHistoryState(pad.gamepadContext.lastSentFeedbackHistoryState);
                pad.wasSoftwareTouchpadPressedPreviously = isGestureContainTouch;
            }
        }
        // The lock is freed only when neither hardware nor onscreen touch is active. The gesture
        // lock is not held by its own queue, so it can be released while gesture samples are still
        // queued.
        if (!isTouchPadTouched && !isOnscreenTouchPadTouched) {
            pad.currentTouchPadLockState = TouchPadLockState.NONE;
        }
        // A trigger change goes into the history buffer as a button-style entry under mask 0x10000
        // for L2 and 0x20000 for R2. The same bits in noneGamepadButtons force the trigger fully
        // down.
        if (pad.currentControllerState.hasL2StateChanged(pad.lastControllerState)) {
            byte[] l2ButtonBuffer = GamepadUtil.getButtonState(0x10000, pad.currentControllerState.l2State);
            if (pad.gamepadContext.feedbackHistoryStateBuffer.size() > 19) {
                pad.gamepadContext.feedbackHistoryStateBuffer.remove(19);
            }
            pad.gamepadContext.feedbackHistoryStateBuffer.addFirst(l2ButtonBuffer);
            pad.gamepadContext.lastSentFeedbackHistoryState = concatenateForPad(pad.padIndex, pad.gamepadContext.feedbackHistoryStateBuffer);
            pad.feedbackDataBus.offerFeedbackHistoryState(pad.gamepadContext.lastSentFeedbackHistoryState);
            pad.lastControllerState.l2State = pad.currentControllerState.l2State;
            // After the last state has taken the new value, copying it back keeps the current and
            // last states matched for the next comparison.
            pad.currentControllerState.copyL2State(pad.lastControllerState);
            pad.gamepadContext.wasSendingFeedback = true;
        }
        if (pad.currentControllerState.hasR2StateChanged(pad.lastControllerState)) {
            byte[] r2ButtonBuffer = GamepadUtil.getButtonState(0x20000, pad.currentControllerState.r2State);
            if (pad.gamepadContext.feedbackHistoryStateBuffer.size() > 19) {
                pad.gamepadContext.feedbackHistoryStateBuffer.remove(19);
            }
            pad.gamepadContext.feedbackHistoryStateBuffer.addFirst(r2ButtonBuffer);
            pad.gamepadContext.lastSentFeedbackHistoryState = concatenateForPad(pad.padIndex, pad.gamepadContext.feedbackHistoryStateBuffer);
            pad.feedbackDataBus.offerFeedbackHistoryState(pad.gamepadContext.lastSentFeedbackHistoryState);
            pad.lastControllerState.r2State = pad.currentControllerState.r2State;
            pad.currentControllerState.copyR2State(pad.lastControllerState);
            pad.gamepadContext.wasSendingFeedback = true;
        }

        if (pad.currentControllerState.buttons != pad.lastControllerState.buttons) {
            // fillButtonStateBuffer can add several entries and calls the callback for each one,
            // so each step is offered on the bus on its own. The last-sent snapshot is then
            // rebuilt from the final buffer.
            GamepadUtil.fillButtonStateBuffer(pad.currentControllerState.buttons,
                    pad.lastControllerState.buttons,
                    pad.gamepadContext.feedbackHistoryStateBuffer,
                    currentFeedbackHistoryStateBuffer -> {
                        byte[] feedbackHistoryState = concatenateForPad(pad.padIndex, currentFeedbackHistoryStateBuffer);
                        pad.feedbackDataBus.offerFeedbackHistoryState(feedbackHistoryState);
                    });
            pad.gamepadContext.lastSentFeedbackHistoryState = concatenateForPad(pad.padIndex, pad.gamepadContext.feedbackHistoryStateBuffer);
            pad.lastControllerState.buttons = pad.currentControllerState.buttons;
            pad.gamepadContext.wasSendingFeedback = true;
        }

        if (useEndStreamShortcut) {
            boolean hotkeyButton1 = GamepadUtil.isButtonHoldDown(pad.currentControllerState.buttons, ControllerButton.START);
            boolean hotkeyButton2 = GamepadUtil.isButtonHoldDown(pad.currentControllerState.buttons, ControllerButton.BACK);

            // The end-stream shortcut fires once when START and BACK are both held on the primary
            // pad. It fires again only after one of the two is released, so holding them does not
            // publish the command again each cycle.
            if (!exitHotKeyPressed && pad == primaryPad && hotkeyButton1 && hotkeyButton2) {
                exitHotKeyPressed = true;
                publish("ON_CLOSE_HOTKEY_COMMAND");
            } else if (exitHotKeyPressed && pad == primaryPad && (!hotkeyButton1 || !hotkeyButton2)) {
                exitHotKeyPressed = false;
            }
        }

        // If nothing has been sent for 100 ms by this count, the last history state is sent again.
        // Example: a 4 ms refresh rate sends again on the 25th quiet cycle. A null snapshot is
        // offered when nothing has been sent yet.
        if (pad.gamepadContext.wasSendingFeedback) {
            pad.gamepadContext.msWithoutSendingFeedback = 0;
        } else {
            pad.gamepadContext.msWithoutSendingFeedback += gamepadManager.getGamepadRefreshRateInMs();
            if (pad.gamepadContext.msWithoutSendingFeedback >= 100) {
                pad.gamepadContext.msWithoutSendingFeedback = 0;
                pad.feedbackDataBus.offerFeedbackHistoryState(pad.gamepadContext.lastSentFeedbackHistoryState);
            }
        }

        // Apply a pending sensor reset once per pad.
        if (pad.seenSensorResetIndex != sensorResetIndex) {
            pad.seenSensorResetIndex = sensorResetIndex;
            Velocity accel = pad.gamepadContext.orientationTracker.getRealAccel();
            Velocity gyro = pad.currentControllerState.sensorData.getGyro();

            // The tracker is cleared and its timestamp set to 0, then fed once with the current
            // gyro and the tracker's real accel. The state and the previous tracker copy are only
            // updated if the tracker accepts that sample.
            pad.gamepadContext.orientationTracker.resetOrientationTracker();
            pad.gamepadContext.rotationVectorTimestamp = 0L;
            boolean result = pad.gamepadContext.orientationTracker.updateOrientationTracker(
                    gyro.getX(), gyro.getY(), gyro.getZ(),
                    accel.getX(), accel.getY(), accel.getZ(),
                    accelZero[0], accelZero[1], accelZero[2], pad.gamepadContext.rotationVectorTimestamp);
            if (result) {
                pad.currentControllerState.sensorData.copyFromOrientationTracker(pad.gamepadContext.orientationTracker);
                pad.gamepadContext.orientationTracker.cloneTo(pad.gamepadContext.previousOrientationTracker);
            }
        }
    }

}
