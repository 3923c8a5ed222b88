package com.bellarex.psplay.ui.view.remote;

import com.bellarex.psplay.data.GameLaunchRequest;
import com.bellarex.psplay.gamepad.GamepadManager;
import com.bellarex.psplay.gamepad.NoControllerEventHandler;
import com.bellarex.psplay.gamepad.data.ControllerRemoteState;
import com.bellarex.psplay.gamepad.multiplayer.PadRoster;
import com.bellarex.psplay.preference.CustomSettingsModel;
import com.bellarex.psplay.preference.TokenModel;
import com.bellarex.psplay.ui.gamepad.TouchPadDataListener;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.psplay.util.GamepadUtil;
import com.bellarex.psplay.video.decoder.VideoDecoderEventListener;
import com.bellarex.remoteplay.connection.PSConnectionListener;
import com.bellarex.remoteplay.registration.PSRegistrationModel;
import com.bellarex.remoteplay.util.ByteUtil;
import com.studiohartman.jamepad.ControllerButton;
import com.studiohartman.jamepad.ControllerIndex;
import com.studiohartman.jamepad.ControllerUnpluggedException;

import de.saxsys.mvvmfx.ViewModel;
import java.util.Objects;
import java.util.Timer;
import java.util.function.Consumer;
import org.bytedeco.ffmpeg.avutil.AVFrame;

public class RemoteViewModel implements ViewModel, PSConnectionListener, VideoDecoderEventListener, TouchPadDataListener {
    private final Consumer<AVFrame> rendererCallback;

    private final GamepadManager gamepadManager = GamepadManager.getInstance();

    private volatile boolean isDisposed = false;
    private volatile boolean successfullyEstablishedSession = false;
    private volatile int noneGamepadButtons;
    private final ControllerRemoteState.RemoteTouchState onscreenMainTouchState = new ControllerRemoteState.RemoteTouchState();
    private final ControllerRemoteState.RemoteTouchState onscreenSecondTouchState = new ControllerRemoteState.RemoteTouchState();
    private final ControllerRemoteState.RemoteTouchState threadSafeOnscreenMainTouchState = new ControllerRemoteState.RemoteTouchState();
    private final ControllerRemoteState.RemoteTouchState threadSafeOnscreenSecondTouchState = new ControllerRemoteState.RemoteTouchState();
    private final PadInputState primaryPad = padStates[0];
    private volatile PadRoster padRoster;
    private volatile boolean nativeDialogSteering;

    private enum TouchPadLockState {
        SOFTWARE,
        HARDWARE,
        GESTURE,
        NONE
    }

    /**
     * Runs on each gamepad refresh tick while no physical controller is used, turning onscreen
     * button bits into controller feedback. It only acts after the session is established and
     * before disposal.
     */
    private final NoControllerEventHandler noControllerConnectedInputHandler = () -> {
        if (successfullyEstablishedSession && !isDisposed) {
            // With no roster published and no native dialog being steered, any solo roster from an
            // earlier physical pad is dropped.
            if (padRoster == null && !nativeDialogSteering) {
                forgetSoloPadRoster();
            }

            // Cleared at the start of every tick. Each send below sets it again, and the idle
            // counter at the end reads it.
            primaryPad.gamepadContext.wasSendingFeedback = false;

            // Button state changed
            if (noneGamepadButtons != primaryPad.lastControllerState.buttons) {
                // Create feedback state buffer
                GamepadUtil.fillButtonStateBuffer(
                        noneGamepadButtons,
                        primaryPad.lastControllerState.buttons,
                        primaryPad.gamepadContext.feedbackHistoryStateBuffer,
                        currentFeedbackHistoryStateBuffer -> {
                            // Convert into byte array output
                            byte[] feedbackHistoryState = ByteUtil.concatenateArrays(currentFeedbackHistoryStateBuffer);
                            // Send the combined feedback buffer data to the data bus
                            primaryPad.feedbackDataBus.offerFeedbackHistoryState(feedbackHistoryState);
                        }
                );
                // Stored only after the buffer is filled, because the fill compares the new bits
                // against the previous ones.
                primaryPad.lastControllerState.buttons = noneGamepadButtons;

                primaryPad.gamepadContext.wasSendingFeedback = true;
            }

            // Now triggers, etc
            if ((noneGamepadButtons & 0x10000) == 0x10000) {
                // L2 is all-or-nothing here: bit 0x10000 set gives -1 as the pressed value,
                // otherwise 0.
                primaryPad.currentControllerState.l2State = -1;
            } else {
                primaryPad.currentControllerState.l2State = 0;
            }

            if ((noneGamepadButtons & 0x20000) == 0x20000) {
                primaryPad.currentControllerState.r2State = -1;
            } else {
                primaryPad.currentControllerState.r2State = 0;
            }

            // A trigger entry is only added to the history when the value differs from the last
            // sent one, so a held trigger is not sent again every tick.
            if (primaryPad.currentControllerState.hasL2StateChanged(primaryPad.lastControllerState)) {
                // L2 state changed
                byte[] l2ButtonBuffer = GamepadUtil.getButtonState(
                        0x10000,
                        primaryPad.currentControllerState.l2State
                );

                // The history buffer holds at most 20 entries: dropping index 19 before each
                // addFirst keeps it at 20. For example, size 20 becomes 19 after the remove and 20
                // again after the insert, with the oldest entry gone.
                if (primaryPad.gamepadContext.feedbackHistoryStateBuffer.size() > 19) {
                    primaryPad.gamepadContext.feedbackHistoryStateBuffer.remove(19);
                }

                primaryPad.gamepadContext.feedbackHistoryStateBuffer.addFirst(l2ButtonBuffer);
                primaryPad.gamepadContext.lastSentFeedbackHistoryState = ByteUtil.concatenateArrays(primaryPad.gamepadContext.feedbackHistoryStateBuffer);
                primaryPad.feedbackDataBus.offerFeedbackHistoryState(primaryPad.gamepadContext.lastSentFeedbackHistoryState);

                // Update stored state
                primaryPad.lastControllerState.l2State = primaryPad.currentControllerState.l2State;
                primaryPad.currentControllerState.copyL2State(primaryPad.lastControllerState);

                primaryPad.gamepadContext.wasSendingFeedback = true;
            }

            if (primaryPad.currentControllerState.hasR2StateChanged(primaryPad.lastControllerState)) {
                // R2 state changed
                byte[] r2ButtonBuffer = GamepadUtil.getButtonState(
                        0x20000,
                        primaryPad.currentControllerState.r2State
                );

                if (primaryPad.gamepadContext.feedbackHistoryStateBuffer.size() > 19) {
                    primaryPad.gamepadContext.feedbackHistoryStateBuffer.remove(19);
                }

                primaryPad.gamepadContext.feedbackHistoryStateBuffer.addFirst(r2ButtonBuffer);
                primaryPad.gamepadContext.lastSentFeedbackHistoryState = ByteUtil.concatenateArrays(primaryPad.gamepadContext.feedbackHistoryStateBuffer);
                primaryPad.feedbackDataBus.offerFeedbackHistoryState(primaryPad.gamepadContext.lastSentFeedbackHistoryState);

                // Update stored state
                primaryPad.lastControllerState.r2State = primaryPad.currentControllerState.r2State;
                primaryPad.currentControllerState.copyR2State(primaryPad.lastControllerState);

                primaryPad.gamepadContext.wasSendingFeedback = true;
            }

            // Everything starts centred each tick, so a released direction bit returns its axis to
            // 0 instead of keeping the old deflection.
            int leftX = 0;
            int leftY = 0;
            int rightX = 0;
            int rightY = 0;

            primaryPad.currentControllerState.leftY = 0;
            primaryPad.currentControllerState.leftX = 0;
            primaryPad.currentControllerState.rightY = 0;
            primaryPad.currentControllerState.rightX = 0;

            // Map direction bits onto full stick deflection
            if ((noneGamepadButtons & 0x40000) == 0x40000) {
                // If opposite bits are both set, the later check wins. For example, 0x40000 with
                // 0x100000 ends with leftY = 32767.
                leftY = -32767;
                primaryPad.currentControllerState.leftY = leftY;
            }

            if ((noneGamepadButtons & 0x80000) == 0x80000) {
                leftX = 32767;
                primaryPad.currentControllerState.leftX = leftX;
            }

            if ((noneGamepadButtons & 0x100000) == 0x100000) {
                leftY = 32767;
                primaryPad.currentControllerState.leftY = leftY;
            }

            if ((noneGamepadButtons & 0x200000) == 0x200000) {
                leftX = -32767;
                primaryPad.currentControllerState.leftX = leftX;
            }

            if ((noneGamepadButtons & 0x400000) == 0x400000) {
                rightY = -32767;
                primaryPad.currentControllerState.rightY = rightY;
            }

            if ((noneGamepadButtons & 0x800000) == 0x800000) {
                rightX = 32767;
                primaryPad.currentControllerState.rightX = rightX;
            }

            if ((noneGamepadButtons & 0x1000000) == 0x1000000) {
                rightY = 32767;
                primaryPad.currentControllerState.rightY = rightY;
            }

            if ((noneGamepadButtons & 0x2000000) == 0x2000000) {
                rightX = -32767;
                primaryPad.currentControllerState.rightX = rightX;
            }

            // Stick values go out only on change, and the current sensor data is sent along with
            // them.
            boolean hasJoystickDataChanged =
                    primaryPad.currentControllerState.hasJoystickDataChanged(primaryPad.lastControllerState);

            if (hasJoystickDataChanged) {
                // Copy current joystick state to last one
                primaryPad.lastControllerState.copyJoystickState(primaryPad.currentControllerState);

                // Send data to controller data bus
                primaryPad.feedbackDataBus.offerFeedbackState(
                        leftX,
                        leftY,
                        rightX,
                        rightY,
                        primaryPad.currentControllerState.sensorData.getGyro(),
                        primaryPad.currentControllerState.sensorData.getAccel(),
                        primaryPad.currentControllerState.sensorData.getOrientation()
                );
            }

            // Snapshot the onscreen touch states before reading them
            threadSafeOnscreenMainTouchState.update(onscreenMainTouchState);
            // Both onscreen states are copied first so every check in this tick reads the same
            // values, even if touch events update the originals meanwhile.
            threadSafeOnscreenSecondTouchState.update(onscreenSecondTouchState);

            boolean isOnscreenTouchPadTouched =
                    threadSafeOnscreenMainTouchState.getState() || threadSafeOnscreenSecondTouchState.getState();

            // Software touch is checked before gestures, so it takes the lock when both are
            // present in the same tick. A held lock is never switched here.
            if (isOnscreenTouchPadTouched && Objects.equals(TouchPadLockState.NONE, primaryPad.currentTouchPadLockState)) {
                primaryPad.currentTouchPadLockState = TouchPadLockState.SOFTWARE;
            }

            // Gesture keys or queued gesture states claim the lock only when it is free.
            if ((!primaryPad.pressedTouchPadGestureKeys.isEmpty() || !primaryPad.touchpadGestureQueue.isEmpty())
                    && Objects.equals(TouchPadLockState.NONE, primaryPad.currentTouchPadLockState)) {
                primaryPad.currentTouchPadLockState = TouchPadLockState.GESTURE;
            }

            if (Objects.equals(TouchPadLockState.SOFTWARE, primaryPad.currentTouchPadLockState)) {
                boolean onscreenMainTouched = threadSafeOnscreenMainTouchState.getState();
                boolean onscreenSecondTouched = threadSafeOnscreenSecondTouchState.getState();

                // Also sends on the first tick after release (previously pressed, now not), so the
                // lift reaches the console.
                if (onscreenMainTouched || primaryPad.wasSoftwareTouchpadPressedPreviously) {
                    // The touch counter increments only on a new contact, not while a finger stays
                    // down.
                    if (onscreenMainTouched && !primaryPad.wasSoftwareTouchpadPressedPreviously) {
                        primaryPad.currentControllerState.increaseMainTouchCounter();
                    }

                    if (primaryPad.gamepadContext.feedbackHistoryStateBuffer.size() > 19) {
                        primaryPad.gamepadContext.feedbackHistoryStateBuffer.remove(19);
                    }

                    // Get touchpad buffer and add it to the beginning
                    byte[] mainTouchPadBuffer = GamepadUtil.getTouchPadBuffer(
                            threadSafeOnscreenMainTouchState.getX(),
                            threadSafeOnscreenMainTouchState.getY(),
                            primaryPad.currentControllerState.touchMainCounter,
                            threadSafeOnscreenMainTouchState.getState()
                    );
                    primaryPad.gamepadContext.feedbackHistoryStateBuffer.addFirst(mainTouchPadBuffer);
                    primaryPad.gamepadContext.lastSentFeedbackHistoryState =
                            ByteUtil.concatenateArrays(primaryPad.gamepadContext.feedbackHistoryStateBuffer);
                    primaryPad.feedbackDataBus.offerFeedbackHistoryState(primaryPad.gamepadContext.lastSentFeedbackHistoryState);

                    primaryPad.gamepadContext.wasSendingFeedback = true;
                }

                // Same flow as the main touch, with its own counter and previous-state flag.
                if (onscreenSecondTouched || primaryPad.wasSoftwareSecondTouchPressedPreviously) {
                    if (onscreenSecondTouched && !primaryPad.wasSoftwareSecondTouchPressedPreviously) {
                        primaryPad.currentControllerState.increaseSecondTouchCounter();
                    }

                    if (primaryPad.gamepadContext.feedbackHistoryStateBuffer.size() > 19) {
                        primaryPad.gamepadContext.feedbackHistoryStateBuffer.remove(19);
                    }

                    // Get touchpad buffer and add it to the beginning
                    byte[] secondTouchPadBuffer = GamepadUtil.getTouchPadBuffer(
                            threadSafeOnscreenSecondTouchState.getX(),
                            threadSafeOnscreenSecondTouchState.getY(),
                            primaryPad.currentControllerState.touchSecondCounter,
                            threadSafeOnscreenSecondTouchState.getState()
                    );
                    primaryPad.gamepadContext.feedbackHistoryStateBuffer.addFirst(secondTouchPadBuffer);
                    primaryPad.gamepadContext.lastSentFeedbackHistoryState =
                            ByteUtil.concatenateArrays(primaryPad.gamepadContext.feedbackHistoryStateBuffer);
                    primaryPad.feedbackDataBus.offerFeedbackHistoryState(primaryPad.gamepadContext.lastSentFeedbackHistoryState);

                    primaryPad.gamepadContext.wasSendingFeedback = true;
                }

                // Updated after both sends so the next tick can detect press and release edges.
                primaryPad.wasSoftwareTouchpadPressedPreviously = onscreenMainTouched;
                primaryPad.wasSoftwareSecondTouchPressedPreviously = onscreenSecondTouched;
            } else if (Objects.equals(TouchPadLockState.GESTURE, primaryPad.currentTouchPadLockState)) {
                // Just take the first gesture state and send it.
                Integer touchStateValue = primaryPad.touchpadGestureQueue.poll();

                if (touchStateValue != null) {
                    ControllerRemoteState.RemoteTouchState touchState = GamepadUtil.getTouchStateFromInt(touchStateValue);

                    boolean isGestureContainTouch = touchState.getState();

                    // Shares the main-touch previous flag with software touch, so a gesture that
                    // begins while that flag is set does not start a new contact.
                    if (isGestureContainTouch && !primaryPad.wasSoftwareTouchpadPressedPreviously) {
                        primaryPad.currentControllerState.increaseMainTouchCounter();
                    }

                    if (primaryPad.gamepadContext.feedbackHistoryStateBuffer.size() > 19) {
                        primaryPad.gamepadContext.feedbackHistoryStateBuffer.remove(19);
                    }

                    // Get touchpad buffer and add it to the beginning
                    byte[] mainTouchPadBuffer = GamepadUtil.getTouchPadBuffer(
                            touchState.getX(),
                            touchState.getY(),
                            primaryPad.currentControllerState.touchMainCounter,
                            touchState.getState()
                    );

                    primaryPad.gamepadContext.feedbackHistoryStateBuffer.addFirst(mainTouchPadBuffer);
                    primaryPad.gamepadContext.lastSentFeedbackHistoryState =
                            ByteUtil.concatenateArrays(primaryPad.gamepadContext.feedbackHistoryStateBuffer);
                    primaryPad.feedbackDataBus.offerFeedbackHistoryState(primaryPad.gamepadContext.lastSentFeedbackHistoryState);

                    primaryPad.wasSoftwareTouchpadPressedPreviously = isGestureContainTouch;
                }
            }

            // The lock is released on any tick without an onscreen touch, including a gesture
            // lock. That lock is taken again on the next tick while gesture input remains.
            if (!isOnscreenTouchPadTouched) {
                primaryPad.currentTouchPadLockState = TouchPadLockState.NONE;
            }

            // Acts as a keep-alive. For example, with a 16 ms refresh rate, idle ticks add up 16,
            // 32, …, 112, and at 112 (≥ 100) the last history is resent and the count restarts.
            if (primaryPad.gamepadContext.wasSendingFeedback) {
                // Reset the ms without sending feedback
                primaryPad.gamepadContext.msWithoutSendingFeedback = 0;
            } else {
                // Increase ms without sending feedback
                primaryPad.gamepadContext.msWithoutSendingFeedback += gamepadManager.getGamepadRefreshRateInMs();

                // Resend the last state after 100 ms without feedback
                if (primaryPad.gamepadContext.msWithoutSendingFeedback >= 100) {
                    // Resetting here spaces the resends about 100 ms apart instead of resending on
                    // every idle tick.
                    primaryPad.gamepadContext.msWithoutSendingFeedback = 0;
                    primaryPad.feedbackDataBus.offerFeedbackHistoryState(primaryPad.gamepadContext.lastSentFeedbackHistoryState);
                }
            }
        }
    };
    /**
     * Handles input from a physical controller. Before the session is up it drives the UI, and
     * afterwards it feeds the stream for the primary pad.
     */
    private final Consumer<ControllerIndex> gamepadInputHandler = controllerIndex -> {
        if (isDisposed) {
            return;
        }

        if (!successfullyEstablishedSession) {
            try {
                // Unplugging the controller during UI navigation is ignored, so that tick simply
                // does nothing.
                handleUiInput(controllerIndex);
            } catch (ControllerUnpluggedException e) {
                // Controller was unplugged; ignore
            }
        } else {
            // The roster is refreshed before dialog steering, so it is current even for input the
            // dialog consumes.
            publishSoloPadRosterIfChanged(controllerIndex);
            // When native dialog steering takes the input, it is not also streamed to the console.
            if (steerNativeDialog(controllerIndex)) {
                // Input consumed by native dialog steering
                return;
            }
            handleStreamingInput(primaryPad, controllerIndex);
        }
    };
    /**
     * Created as a daemon timer, so it does not keep the JVM alive on exit.
     */
    private final Timer gestureTimer = new Timer(true);

    /**
     * Cached once because values() returns a new array on each call.
     */
    private static final ControllerButton[] CONTROLLER_BUTTONS = ControllerButton.values();

    public RemoteViewModel(
            PSRegistrationModel psRegistrationModel,
            String psIpAddress,
            Consumer<AVFrame> rendererCallback,
            boolean useNativeRendering
    ) {
        // A local or broadcast address selects a LOCAL connection, and any other address selects
        // REMOTE.
        this(
                psRegistrationModel,
                psIpAddress,
                null,
                null,
                AppUtil.isLocalOrBroadcast(psIpAddress) ? CustomSettingsModel.ConnectionType.LOCAL
                        : CustomSettingsModel.ConnectionType.REMOTE,
                rendererCallback,
                useNativeRendering
        );
    }

    public RemoteViewModel(
            PSRegistrationModel psRegistrationModel,
            TokenModel.TokenInfo tokenInfo,
            Consumer<AVFrame> rendererCallback,
            boolean useNativeRendering
    ) {
        // Connecting by token always uses a REMOTE connection and has no IP address.
        this(
                psRegistrationModel,
                null,
                tokenInfo,
                null,
                CustomSettingsModel.ConnectionType.REMOTE,
                rendererCallback,
                useNativeRendering
        );
    }

    public RemoteViewModel(
            PSRegistrationModel psRegistrationModel,
            GameLaunchRequest gameLaunchRequest,
            Consumer<AVFrame> rendererCallback,
            boolean useNativeRendering
    ) {
        // A game launch request always uses a LOCAL connection, with neither address nor token.
        this(
                psRegistrationModel,
                null,
                null,
                gameLaunchRequest,
                CustomSettingsModel.ConnectionType.LOCAL,
                rendererCallback,
                useNativeRendering
        );
    }
}
