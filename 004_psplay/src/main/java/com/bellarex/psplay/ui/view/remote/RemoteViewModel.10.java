package com.bellarex.psplay.ui.view.remote;
import com.bellarex.psplay.Main;
import com.bellarex.psplay.gamepad.GamepadManager;
import com.bellarex.psplay.gamepad.data.ControllerRemoteState;
import com.bellarex.psplay.gamepad.mapping.MappingCoverage;
import com.bellarex.psplay.preference.GamepadMappingModel;
import com.bellarex.psplay.preference.RemotePreferenceModel;
import com.bellarex.psplay.preference.enumeration.GamepadMappingKey;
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

/**
 * Turns polled gamepad, onscreen and sensor input into remote-play state and feedback packets for
 * each pad.
 */
public class RemoteViewModel implements ViewModel, PSConnectionListener, VideoDecoderEventListener, TouchPadDataListener {
    private final RemotePreferenceModel remotePreferenceModel;

    private enum TouchPadLockState {
        SOFTWARE, HARDWARE, GESTURE, NONE
    }

    private final GamepadManager gamepadManager = GamepadManager.getInstance();

    /**
     * Bitmask of onscreen buttons, written from another thread. It is applied only to the primary
     * pad.
     */
    private volatile int noneGamepadButtons;

    private boolean exitHotKeyPressed = false;
    private boolean useEndStreamShortcut = false;

    private final float[] accelZero = new float[3];
    /**
     * Incremented to ask every pad to reset its orientation on its next poll.
     */
    private volatile int sensorResetIndex = 0;
    private volatile HidApiManager hidApiManager;
    private final boolean useHidHandheldMotion;
    private long controllerPollToken = 0;
    private final WindowsSensors windowsSensors;
    private final MotionData hidMotionData = new MotionData();

    private final float[] windowsSensorAccel = {0, 0.981f, 0};
    private final float[] windowsSensorGyro = new float[3];

    private void handleCustomMappingInput(PadInputState pad, ControllerIndex controllerIndex) throws ControllerUnpluggedException {

        controllerPollToken++;
        // On Linux with HID handheld motion, the machine's own Steam Deck sensors are used only
        // when the controller has no motion sensors and holdsMachineMotion allows it. Otherwise
        // the controller's sensors are used.
        if (PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM) && useHidHandheldMotion) {
            if (!usesOwnMotionSensors(controllerIndex) && holdsMachineMotion(controllerIndex)) {
                Steamdeck steamDeckDevice = hidApiManager.getSteamDeckDevice();
                boolean refreshSteamDeck;
                if (steamDeckDevice != null)
                    refreshSteamDeck = steamDeckDevice.refresh(controllerPollToken);
                else
                    refreshSteamDeck = false;

                // Motion data is applied only when the device refreshed for this poll token and
                // activateGyroIfNeeded returned false. When it returns true, this poll leaves the
                // sensor data unchanged.
                if (refreshSteamDeck && !steamDeckDevice.activateGyroIfNeeded()) {
                    pad.handheldFeaturesInUse = true;
                    steamDeckDevice.populateMotionData(hidMotionData);
                    if (remotePreferenceModel.isVerticalHandheldGyroModeEnabled()) {
                        // In vertical mode the axes are rotated a quarter turn: x takes y and y
                        // takes -x, with z kept. The same rotation is applied to the orientation
                        // quaternion.
                        pad.currentControllerState.sensorData.getAccel().setX(hidMotionData.accelY);
                        pad.currentControllerState.sensorData.getAccel().setY(-hidMotionData.accelX);
                        pad.currentControllerState.sensorData.getAccel().setZ(hidMotionData.accelZ);

                        pad.currentControllerState.sensorData.getGyro().setX(hidMotionData.gyroY);
                        pad.currentControllerState.sensorData.getGyro().setY(-hidMotionData.gyroX);
                        pad.currentControllerState.sensorData.getGyro().setZ(hidMotionData.gyroZ);

                        if (remotePreferenceModel.isGyroResetEnabled()) {
                            handleHandheldSensorData(pad, true);
                        } else {
                            float[] rotatedQuaternion = rotateQuaternionForPortraitMode(
                                    hidMotionData.orientW,
                                    hidMotionData.orientX,
                                    hidMotionData.orientY,
                                    hidMotionData.orientZ
                            );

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
            } else
                handleControllerSensorData(pad);
        } else if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM) && windowsSensors != null) {
            if (!usesOwnMotionSensors(controllerIndex) && holdsMachineMotion(controllerIndex)) {
                pad.handheldFeaturesInUse = true;
                // Normalize the accelerometer vector
                float magnitudeSquared = windowsSensorAccel[0] * windowsSensorAccel[0]
                        + windowsSensorAccel[1] * windowsSensorAccel[1]
                        + windowsSensorAccel[2] * windowsSensorAccel[2];

                // The Windows accel vector is scaled to unit length. It starts at (0, 0.981, 0),
                // so the squared length is never zero before the first reading arrives.
                float normalizedValue = AppUtil.fastInverseSqrt(magnitudeSquared);

                float accelX = windowsSensorAccel[0] * normalizedValue;
                float accelY = windowsSensorAccel[1] * normalizedValue;
                float accelZ = windowsSensorAccel[2] * normalizedValue;

                float gyroX = windowsSensorGyro[0];
                float gyroY = windowsSensorGyro[1];
                float gyroZ = windowsSensorGyro[2];

                pad.currentControllerState.sensorData.setAccelAndGyro(accelX, accelY, accelZ, gyroX, gyroY, gyroZ);
                handleHandheldSensorData(pad);
            } else
                handleControllerSensorData(pad);
        } else if (!pad.handheldFeaturesInUse)
            handleSdlSensorData(pad, controllerIndex);

        applyHardwareTouchState(pad, controllerIndex);

        boolean isTouchPadTouched = pad.currentControllerState.mainTouchState.getState()
                || pad.currentControllerState.secondTouchState.getState();

        // The onscreen touch state is snapshotted into the thread-safe copies once per poll, so
        // every check below sees the same values.
        threadSafeOnscreenMainTouchState.update(onscreenMainTouchState);
        threadSafeOnscreenSecondTouchState.update(onscreenSecondTouchState);

        // Only the primary pad receives the onscreen touch pad
        boolean isOnscreenTouchPadTouched = pad == primaryPad && (threadSafeOnscreenMainTouchState.getState() || threadSafeOnscreenSecondTouchState.getState());

        // A touch source can claim the touchpad only while the lock is NONE. Hardware is checked
        // before onscreen, and onscreen before gestures, so when several sources start in the same
        // poll, hardware wins and the others are ignored until the lock is released.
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

        if ((mainTouchPadChanged || secondTouchPadChanged) && Objects.equals(TouchPadLockState.HARDWARE, pad.currentTouchPadLockState)) {
            if (mainTouchPadChanged && pad.currentControllerState.mainTouchState.getState() && !pad.lastControllerState.mainTouchState.getState()) {
                pad.currentControllerState.increaseMainTouchCounter();
            }

            // Copy the main touch into the last state before building its buffer, so the next poll
            // compares against what was just sent and does not resend the same touch.
            pad.lastControllerState.copyMainTouchPad(pad.currentControllerState.mainTouchState);
            // The history buffer keeps at most 20 entries: drop index 19 before addFirst so the
            // size stays at 20 or below. The same rule is kept at every addFirst in this method.
            if (pad.gamepadContext.feedbackHistoryStateBuffer.size() > 19)
                pad.gamepadContext.feedbackHistoryStateBuffer.remove(19);
            byte[] mainTouchPadBuffer = GamepadUtil.getTouchPadBuffer(pad.currentControllerState.mainTouchState.getX(),
                    pad.currentControllerState.mainTouchState.getY(),
                    pad.currentControllerState.touchMainCounter,
                    pad.currentControllerState.mainTouchState.getState());
            pad.gamepadContext.feedbackHistoryStateBuffer.addFirst(mainTouchPadBuffer);
            // Every touch, button and trigger change rebuilds the whole history through
            // concatenateForPad and keeps it in lastSentFeedbackHistoryState, so the idle resend
            // further down can offer it again.
            pad.gamepadContext.lastSentFeedbackHistoryState = concatenateForPad(pad.padIndex, pad.gamepadContext.feedbackHistoryStateBuffer);
            pad.feedbackDataBus.offerFeedbackHistoryState(pad.gamepadContext.lastSentFeedbackHistoryState);

            if (secondTouchPadChanged) {
                if (pad.currentControllerState.secondTouchState.getState() && !pad.lastControllerState.secondTouchState.getState()) {
                    pad.currentControllerState.increaseSecondTouchCounter();
                }

                pad.lastControllerState.copySecondTouchPad(pad.currentControllerState.secondTouchState);
                if (pad.gamepadContext.feedbackHistoryStateBuffer.size() > 19)
                    pad.gamepadContext.feedbackHistoryStateBuffer.remove(19);
                byte[] secondTouchPadBuffer = GamepadUtil.getTouchPadBuffer(pad.currentControllerState.secondTouchState.getX(),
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

            // Keep sending while the finger is still down, and also for one more poll after it
            // lifts, so the release (state false) goes out once. The main touch counter goes up
            // only on the press edge.
            if (onscreenMainTouched || pad.wasSoftwareTouchpadPressedPreviously) {
                if (onscreenMainTouched && !pad.wasSoftwareTouchpadPressedPreviously) {
                    pad.currentControllerState.increaseMainTouchCounter();
                }

                if (pad.gamepadContext.feedbackHistoryStateBuffer.size() > 19)
                    pad.gamepadContext.feedbackHistoryStateBuffer.remove(19);
                byte[] mainTouchPadBuffer = GamepadUtil.getTouchPadBuffer(threadSafeOnscreenMainTouchState.getX(),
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

                if (pad.gamepadContext.feedbackHistoryStateBuffer.size() > 19)
                    pad.gamepadContext.feedbackHistoryStateBuffer.remove(19);
                byte[] secondTouchPadBuffer = GamepadUtil.getTouchPadBuffer(threadSafeOnscreenSecondTouchState.getX(),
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
            Integer touchStateValue = pad.touchpadGestureQueue.poll();
            if (touchStateValue != null) {
                ControllerRemoteState.RemoteTouchState touchState = GamepadUtil.getTouchStateFromInt(touchStateValue);
                boolean isGestureContainTouch = touchState.getState();

                // The gesture path shares wasSoftwareTouchpadPressedPreviously with the onscreen
                // path. A gesture sample that follows a held onscreen touch therefore does not
                // bump the main touch counter.
                if (isGestureContainTouch && !pad.wasSoftwareTouchpadPressedPreviously) {
                    pad.currentControllerState.increaseMainTouchCounter();
                }

                if (pad.gamepadContext.feedbackHistoryStateBuffer.size() > 19)
                    pad.gamepadContext.feedbackHistoryStateBuffer.remove(19);
                byte[] mainTouchPadBuffer = GamepadUtil.getTouchPadBuffer(touchState.getX(),
                        touchState.getY(),
                        pad.currentControllerState.touchMainCounter,
                        touchState.getState());
                pad.gamepadContext.feedbackHistoryStateBuffer.addFirst(mainTouchPadBuffer);
                pad.gamepadContext.lastSentFeedbackHistoryState = concatenateForPad(pad.padIndex, pad.gamepadContext.feedbackHistoryStateBuffer);
                pad.feedbackDataBus.offerFeedbackHistoryState(pad.gamepadContext.lastSentFeedbackHistoryState);

                pad.wasSoftwareTouchpadPressedPreviously = isGestureContainTouch;
            }
        }

        // The lock is released only when neither the hardware nor the onscreen pad is touched.
        // Gesture input does not count here, so a GESTURE lock lasts only while a touch is also
        // held, and is otherwise reset to NONE in the poll that set it.
        if (!isTouchPadTouched && !isOnscreenTouchPadTouched) {
            pad.currentTouchPadLockState = TouchPadLockState.NONE;
        }

        // Start from the physical buttons that no mapping takes over. If the mapping covers every
        // button, start from 0, so the mapped buttons below are the only source.
        pad.currentControllerState.buttons = pad.mappingCoverage.leavesAnyButton()
                ? pad.mappingCoverage.withoutTakenButtons(GamepadUtil.getButtonStateFromMask(pad.stateButtons))
                : 0;
        for (GamepadMappingModel.GamepadMappingEntry.ButtonMappingEntry buttonMapping : pad.coveredButtonMappings) {
            GamepadMappingKey gamepadMappingKey = buttonMapping.getKey();

            if (gamepadMappingKey == null) continue;

            int[] indices = buttonMapping.getButtonIndices();
            boolean pressed = false;

            // Indices from 1000 on refer to raw controller buttons
            if (indices.length == 1) {
                if (indices[0] >= 1000) {
                    int index = indices[0] - 1000;
                    pressed = controllerIndex.getRawButtonPressed(index);
                } else {
                    pressed = heldIn(pad.stateButtons, CONTROLLER_BUTTONS[indices[0]]);
                }
            } else if (indices.length == 2) {
                boolean button1Pressed;
                if (indices[0] >= 1000) {
                    button1Pressed = controllerIndex.getRawButtonPressed(indices[0] - 1000);
                } else {
                    button1Pressed = heldIn(pad.stateButtons, CONTROLLER_BUTTONS[indices[0]]);
                }

                boolean button2Pressed;
                if (indices[1] >= 1000) {
                    button2Pressed = controllerIndex.getRawButtonPressed(indices[1] - 1000);
                } else {
                    button2Pressed = heldIn(pad.stateButtons, CONTROLLER_BUTTONS[indices[1]]);
                }

                pressed = button1Pressed && button2Pressed;
            }

            if (pressed) {
                // A mapped trigger is forced fully on with -1, which is 0xFF as a byte, and back
                // to 0 on release. This overrides any earlier trigger value for this poll.
                if (GamepadMappingKey.L2.equals(gamepadMappingKey)) {
                    pad.currentControllerState.l2State = -1;
                } else if (GamepadMappingKey.R2.equals(gamepadMappingKey))
                    pad.currentControllerState.r2State = -1;
                else if (GamepadMappingKey.TOUCHPAD_SWIPE_UP.equals(gamepadMappingKey)
                        || GamepadMappingKey.TOUCHPAD_SWIPE_RIGHT.equals(gamepadMappingKey)
                        || GamepadMappingKey.TOUCHPAD_SWIPE_DOWN.equals(gamepadMappingKey)
                        || GamepadMappingKey.TOUCHPAD_SWIPE_LEFT.equals(gamepadMappingKey)
                        || GamepadMappingKey.TOUCHPAD_TAP_RIGHT.equals(gamepadMappingKey)
                        || GamepadMappingKey.TOUCHPAD_TAP_CENTER.equals(gamepadMappingKey)
                        || GamepadMappingKey.TOUCHPAD_TAP_LEFT.equals(gamepadMappingKey))
                    handleTouchpadGestureEvents(pad, gamepadMappingKey);
                else if (isStreamActionMappingKey(gamepadMappingKey)) {
                    handleStreamActionMappingPressed(pad, gamepadMappingKey);
                } else {
                    pad.currentControllerState.buttons |= GamepadUtil.getButtonBitmask(gamepadMappingKey);
                }
            } else {
                if (GamepadMappingKey.L2.equals(gamepadMappingKey)) {
                    pad.currentControllerState.l2State = 0;
                } else if (GamepadMappingKey.R2.equals(gamepadMappingKey)) {
                    pad.currentControllerState.r2State = 0;
                } else if (isStreamActionMappingKey(gamepadMappingKey)) {
                    // Stream actions are removed from pressedActionMappingKeys on release, so the
                    // next press can be handled as a new event.
                    pad.pressedActionMappingKeys.remove(gamepadMappingKey);
                }
            }
        }

        // Buttons held over from an earlier state are masked out after all mappings have been OR'd
        // in, so a mapped button cannot bring them back.
        pad.currentControllerState.buttons = withoutButtonsHeldOver(pad, pad.currentControllerState.buttons);

        // The used* flags still hold the values from the previous poll's onscreen input. A stick
        // that was driven by onscreen buttons last poll is zeroed here before the flags are
        // cleared, so it does not stay deflected after release.
        if (pad.usedJoystickLeft) {
            pad.currentControllerState.leftX = 0;
            pad.currentControllerState.leftY = 0;
        }

        if (pad.usedJoystickRight) {
            pad.currentControllerState.rightX = 0;
            pad.currentControllerState.rightY = 0;
        }

        pad.usedShoulderLeft = false;
        pad.usedShoulderRight = false;
        pad.usedJoystickLeft = false;
        pad.usedJoystickRight = false;

        // Onscreen buttons apply only to the primary pad. Bits up to 0x8000 are copied straight
        // into the button mask. 0x10000 and 0x20000 pull the triggers. 0x40000 through 0x2000000
        // push a stick to full deflection, -Short.MAX_VALUE to Short.MAX_VALUE, and set used* so
        // that the physical axes below do not overwrite them.
        if (pad == primaryPad && noneGamepadButtons != 0) {
            if ((noneGamepadButtons & 0x0001) == 0x0001)
                pad.currentControllerState.buttons |= 0x0001L;
            if ((noneGamepadButtons & 0x0008) == 0x0008)
                pad.currentControllerState.buttons |= 0x0008L;
            if ((noneGamepadButtons & 0x0002) == 0x0002)
                pad.currentControllerState.buttons |= 0x0002L;
            if ((noneGamepadButtons & 0x0004) == 0x0004)
                pad.currentControllerState.buttons |= 0x0004L;

            if ((noneGamepadButtons & 0x0040) == 0x0040)
                pad.currentControllerState.buttons |= 0x0040L;
            if ((noneGamepadButtons & 0x0020) == 0x0020)
                pad.currentControllerState.buttons |= 0x0020L;
            if ((noneGamepadButtons & 0x0080) == 0x0080)
                pad.currentControllerState.buttons |= 0x0080L;
            if ((noneGamepadButtons & 0x0010) == 0x0010)
                pad.currentControllerState.buttons |= 0x0010L;

            if ((noneGamepadButtons & 0x2000) == 0x2000)
                pad.currentControllerState.buttons |= 0x2000L;
            if ((noneGamepadButtons & 0x0100) == 0x0100)
                pad.currentControllerState.buttons |= 0x0100L;
            if ((noneGamepadButtons & 0x0400) == 0x0400)
                pad.currentControllerState.buttons |= 0x0400L;
            if ((noneGamepadButtons & 0x0200) == 0x0200)
                pad.currentControllerState.buttons |= 0x0200L;
            if ((noneGamepadButtons & 0x0800) == 0x0800)
                pad.currentControllerState.buttons |= 0x0800L;

            if ((noneGamepadButtons & 0x8000) == 0x8000)
                pad.currentControllerState.buttons |= 0x8000L;
            if ((noneGamepadButtons & 0x1000) == 0x1000)
                pad.currentControllerState.buttons |= 0x1000L;
            if ((noneGamepadButtons & 0x4000) == 0x4000)
                pad.currentControllerState.buttons |= 0x4000L;

            if ((noneGamepadButtons & 0x10000) == 0x10000) {
                pad.usedShoulderLeft = true;
                pad.currentControllerState.l2State = -1;
            }
            if ((noneGamepadButtons & 0x20000) == 0x20000) {
                pad.usedShoulderRight = true;
                pad.currentControllerState.r2State = -1;
            }

            if ((noneGamepadButtons & 0x40000) == 0x40000) {
                pad.usedJoystickLeft = true;
                // Negative Y is up: the up bit uses -32767 and the down bit uses +32767. When two
                // opposite bits are both set, the later check wins.
                pad.currentControllerState.leftY = -Short.MAX_VALUE;
            }
            if ((noneGamepadButtons & 0x80000) == 0x80000) {
                pad.usedJoystickLeft = true;
                pad.currentControllerState.leftX = Short.MAX_VALUE;
            }
            if ((noneGamepadButtons & 0x100000) == 0x100000) {
                pad.usedJoystickLeft = true;
                pad.currentControllerState.leftY = Short.MAX_VALUE;
            }
            if ((noneGamepadButtons & 0x200000) == 0x200000) {
                pad.usedJoystickLeft = true;
                pad.currentControllerState.leftX = -Short.MAX_VALUE;
            }

            if ((noneGamepadButtons & 0x400000) == 0x400000) {
                pad.usedJoystickRight = true;
                pad.currentControllerState.rightY = -Short.MAX_VALUE;
            }
            if ((noneGamepadButtons & 0x800000) == 0x800000) {
                pad.usedJoystickRight = true;
                pad.currentControllerState.rightX = Short.MAX_VALUE;
            }
            if ((noneGamepadButtons & 0x1000000) == 0x1000000) {
                pad.usedJoystickRight = true;
                pad.currentControllerState.rightY = Short.MAX_VALUE;
            }
            if ((noneGamepadButtons & 0x2000000) == 0x2000000) {
                pad.usedJoystickRight = true;
                pad.currentControllerState.rightX = -Short.MAX_VALUE;
            }
        }

        if (pad.currentControllerState.buttons != pad.lastControllerState.buttons) {
            GamepadUtil.fillButtonStateBuffer(pad.currentControllerState.buttons, pad.lastControllerState.buttons,
                    pad.gamepadContext.feedbackHistoryStateBuffer, currentFeedbackHistoryStateBuffer -> {
                        byte[] feedbackHistoryState = concatenateForPad(pad.padIndex, currentFeedbackHistoryStateBuffer);
                        pad.feedbackDataBus.offerFeedbackHistoryState(feedbackHistoryState);
                    });

            pad.gamepadContext.lastSentFeedbackHistoryState = concatenateForPad(pad.padIndex, pad.gamepadContext.feedbackHistoryStateBuffer);

            pad.lastControllerState.buttons = pad.currentControllerState.buttons;
            pad.gamepadContext.wasSendingFeedback = true;
        }


        MappingCoverage coverage = pad.mappingCoverage;
        if (!pad.usedJoystickLeft) {
            if (coverage.leavesLeftX()) {
                // Axes from -1..1 are scaled to ±32767, for example 0.5 becomes 16383. This only
                // happens for axes the mapping leaves free and that no onscreen input drove.
                pad.currentControllerState.leftX = (int) (axisOf(pad, ControllerAxis.LEFTX) * Short.MAX_VALUE);
            }
            if (coverage.leavesLeftY()) {
                pad.currentControllerState.leftY = (int) (axisOf(pad, ControllerAxis.LEFTY) * Short.MAX_VALUE);
            }
        }
        if (!pad.usedJoystickRight) {
            if (coverage.leavesRightX()) {
                pad.currentControllerState.rightX = (int) (axisOf(pad, ControllerAxis.RIGHTX) * Short.MAX_VALUE);
            }
            if (coverage.leavesRightY()) {
                pad.currentControllerState.rightY = (int) (axisOf(pad, ControllerAxis.RIGHTY) * Short.MAX_VALUE);
            }
        }
        if (!pad.usedShoulderLeft && coverage.leavesL2()) {
            // A trigger from 0..1 is scaled to 0..255 and stored as a signed byte, so 255 is kept
            // as -1. This matches the -1 used for a fully pulled mapped trigger.
            short l2 = (short) Math.round(axisOf(pad, ControllerAxis.TRIGGERLEFT) * 255);
            pad.currentControllerState.l2State = (byte) l2;
        }
        if (!pad.usedShoulderRight && coverage.leavesR2()) {
            short r2 = (short) Math.round(axisOf(pad, ControllerAxis.TRIGGERRIGHT) * 255);
            pad.currentControllerState.r2State = (byte) r2;
        }

        for (GamepadMappingModel.GamepadMappingEntry.AxisMappingEntry axisMapping : pad.coveredAxisMappings) {
            GamepadMappingKey gamepadMappingKey = axisMapping.getKey();

            if (gamepadMappingKey == null) continue;

            int axis = axisMapping.getControllerAxis();
            // An axis index outside the ControllerAxis range is skipped rather than throwing.
            if (axis < 0 || axis >= CONTROLLER_AXIS.length) continue;

            int value = axisMapping.getValue();
            ControllerAxis controllerAxis = CONTROLLER_AXIS[axis];

            float axisState = axisOf(pad, controllerAxis);

            switch (gamepadMappingKey) {
                case LEFT_JOYSTICK_UP: {
                    if (pad.usedJoystickLeft) break;

                    int joystickAxisValue = (int) (axisState * Short.MAX_VALUE);
                    // For the UP keys the sign is flipped first, so a positive configured value
                    // inverts the axis into the leftY and rightY convention. Non-positive values
                    // scale the axis and clamp the result to the short range.
                    value = value * -1;
                    if (value > 0) {
                        pad.currentControllerState.leftY = joystickAxisValue;
                    } else {
                        pad.currentControllerState.leftY = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, joystickAxisValue * value));
                    }
                    break;
                }
                case LEFT_JOYSTICK_RIGHT: {
                    if (pad.usedJoystickLeft) break;

                    int joystickAxisValue = (int) (axisState * Short.MAX_VALUE);
                    if (value > 0) {
                        pad.currentControllerState.leftX = joystickAxisValue;
                    } else {
                        pad.currentControllerState.leftX = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, joystickAxisValue * value));
                    }
                    break;
                }
                case RIGHT_JOYSTICK_UP: {
                    if (pad.usedJoystickRight) break;

                    int joystickAxisValue = (int) (axisState * Short.MAX_VALUE);
                    value = value * -1;
                    if (value > 0) {
                        pad.currentControllerState.rightY = joystickAxisValue;
                    } else {
                        pad.currentControllerState.rightY = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, joystickAxisValue * value));
                    }
                    break;
                }
                case RIGHT_JOYSTICK_RIGHT: {
                    if (pad.usedJoystickRight) break;

                    int joystickAxisValue = (int) (axisState * Short.MAX_VALUE);
                    if (value > 0) {
                        // Unlike the other stick cases, a positive value here multiplies the axis
                        // without clamping. A value above 1 can push rightX outside the short
                        // range.
                        pad.currentControllerState.rightX = joystickAxisValue * value;
                    } else {
                        pad.currentControllerState.rightX = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, joystickAxisValue * value));
                    }
                    break;
                }
                case L2: {
                    if (pad.usedShoulderLeft) break;

                    // A mapped trigger uses the absolute axis value clamped to 0..1, so a stick
                    // axis pushed either way pulls the trigger. For example -0.5 gives 128.
                    float normalizedAxisState = Math.min(1, Math.max(0, Math.abs(axisState)));
                    short l2 = (short) Math.round(normalizedAxisState * 255);
                    pad.currentControllerState.l2State = (byte) l2;
                    break;
                }
                case R2: {
                    if (pad.usedShoulderRight) break;

                    float normalizedAxisState = Math.min(1, Math.max(0, Math.abs(axisState)));
                    short r2 = (short) Math.round(normalizedAxisState * 255);
                    pad.currentControllerState.r2State = (byte) r2;
                    break;
                }
            }
        }

        if (pad.currentControllerState.hasL2StateChanged(pad.lastControllerState)) {
            byte[] l2ButtonBuffer = GamepadUtil.getButtonState(0x10000, pad.currentControllerState.l2State);

            if (pad.gamepadContext.feedbackHistoryStateBuffer.size() > 19) {
                pad.gamepadContext.feedbackHistoryStateBuffer.remove(19);
            }
            pad.gamepadContext.feedbackHistoryStateBuffer.addFirst(l2ButtonBuffer);

            pad.gamepadContext.lastSentFeedbackHistoryState = concatenateForPad(pad.padIndex, pad.gamepadContext.feedbackHistoryStateBuffer);
            pad.feedbackDataBus.offerFeedbackHistoryState(pad.gamepadContext.lastSentFeedbackHistoryState);

            pad.lastControllerState.l2State = pad.currentControllerState.l2State;
            // After the new trigger value has been sent, it is copied back, so both states match
            // until the next change.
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

        boolean hasJoystickDataChanged = pad.currentControllerState.hasJoystickDataChanged(pad.lastControllerState);
        boolean hasAccelGyroDataChanged = pad.currentControllerState.sensorData.hasGyroOrAccelDataChanged(pad.lastControllerState.sensorData);

        if (hasJoystickDataChanged || hasAccelGyroDataChanged) {
            pad.gamepadContext.joystickGyroNotChangedCounter = 0;

            pad.lastControllerState.copyJoystickState(pad.currentControllerState);
            if (hasAccelGyroDataChanged) {
                pad.lastControllerState.copySensorData(pad.currentControllerState);
            }

            pad.feedbackDataBus.offerFeedbackState(pad.currentControllerState.leftX, pad.currentControllerState.leftY,
                    pad.currentControllerState.rightX, pad.currentControllerState.rightY, pad.currentControllerState.sensorData.getGyro(),
                    pad.currentControllerState.sensorData.getAccel(), pad.currentControllerState.sensorData.getOrientation());
        } else {
            // When nothing has changed, skip up to three polls and then resend the stick and
            // sensor state on every poll. The counter is reset only by a real change.
            if (pad.gamepadContext.joystickGyroNotChangedCounter > 2) {
                pad.lastControllerState.copyJoystickState(pad.currentControllerState);

                pad.feedbackDataBus.offerFeedbackState(pad.currentControllerState.leftX, pad.currentControllerState.leftY,
                        pad.currentControllerState.rightX, pad.currentControllerState.rightY, pad.currentControllerState.sensorData.getGyro(),
                        pad.currentControllerState.sensorData.getAccel(), pad.currentControllerState.sensorData.getOrientation());
            } else {
                pad.gamepadContext.joystickGyroNotChangedCounter++;
            }
        }

        if (useEndStreamShortcut) {
            boolean hotkeyButton1 = GamepadUtil.isButtonHoldDown(pad.currentControllerState.buttons, ControllerButton.START);
            boolean hotkeyButton2 = GamepadUtil.isButtonHoldDown(pad.currentControllerState.buttons, ControllerButton.BACK);
            // The end-stream hotkey is START plus BACK on the primary pad. It fires once per
            // press, and exitHotKeyPressed re-arms only after either button is let go.
            if (!exitHotKeyPressed && pad == primaryPad && hotkeyButton1 && hotkeyButton2) {
                exitHotKeyPressed = true;
                publish("ON_CLOSE_HOTKEY_COMMAND");
            } else if (exitHotKeyPressed && pad == primaryPad && (!hotkeyButton1 || !hotkeyButton2)) {
                exitHotKeyPressed = false;
            }
        }

        if (pad.gamepadContext.wasSendingFeedback) {
            pad.gamepadContext.msWithoutSendingFeedback = 0;
        } else {
            // If no history was sent for 100 ms or more, resend the last history once and restart
            // the count. The time is counted in refresh-rate steps, so at 16 ms per poll the
            // resend happens after 7 polls.
            pad.gamepadContext.msWithoutSendingFeedback += gamepadManager.getGamepadRefreshRateInMs();
            if (pad.gamepadContext.msWithoutSendingFeedback >= 100) {
                pad.gamepadContext.msWithoutSendingFeedback = 0;
                pad.feedbackDataBus.offerFeedbackHistoryState(pad.gamepadContext.lastSentFeedbackHistoryState);
            }
        }

        // Sensor reset requested since the last poll
        if (pad.seenSensorResetIndex != sensorResetIndex) {
            pad.seenSensorResetIndex = sensorResetIndex;

            // The accel and gyro are read before the tracker is reset, and the reset tracker is
            // then reseeded with them at timestamp 0. The orientation is copied out only if that
            // update succeeds.
            Velocity accel = pad.gamepadContext.orientationTracker.getRealAccel();
            Velocity gyro = pad.currentControllerState.sensorData.getGyro();

            pad.gamepadContext.orientationTracker.resetOrientationTracker();

            pad.gamepadContext.rotationVectorTimestamp = 0;

            // Re-apply the current gyro and accel data to the reset tracker
            boolean result = pad.gamepadContext.orientationTracker.updateOrientationTracker(
                    gyro.getX(), gyro.getY(), gyro.getZ(), accel.getX(), accel.getY(), accel.getZ(),
                    accelZero[0], accelZero[1], accelZero[2], pad.gamepadContext.rotationVectorTimestamp);

            if (result) {
                pad.currentControllerState.sensorData.copyFromOrientationTracker(pad.gamepadContext.orientationTracker);
                pad.gamepadContext.orientationTracker.cloneTo(pad.gamepadContext.previousOrientationTracker);
            }
        }
    }

    private final ControllerRemoteState.RemoteTouchState onscreenMainTouchState = new ControllerRemoteState.RemoteTouchState();
    private final ControllerRemoteState.RemoteTouchState onscreenSecondTouchState = new ControllerRemoteState.RemoteTouchState();

    private final ControllerRemoteState.RemoteTouchState threadSafeOnscreenMainTouchState = new ControllerRemoteState.RemoteTouchState();
    private final ControllerRemoteState.RemoteTouchState threadSafeOnscreenSecondTouchState = new ControllerRemoteState.RemoteTouchState();

    private final PadInputState primaryPad = padStates[0];

    private static final ControllerAxis[] CONTROLLER_AXIS = ControllerAxis.values();

    private static final ControllerButton[] CONTROLLER_BUTTONS = ControllerButton.values();
}
