package com.bellarex.psplay.ui.view.remote;
import com.bellarex.psplay.gamepad.multiplayer.PadNotice;
import com.bellarex.psplay.gamepad.multiplayer.PadRoster;
import com.bellarex.psplay.ui.gamepad.TouchPadDataListener;
import com.bellarex.psplay.util.GamepadUtil;
import com.bellarex.psplay.util.PsnPhoneLinkService;
import com.bellarex.psplay.util.QrCodeUtil;
import com.bellarex.psplay.video.decoder.VideoDecoderEventListener;
import com.bellarex.remoteplay.connection.PSConnectionListener;
import com.studiohartman.jamepad.ControllerAxis;
import com.studiohartman.jamepad.ControllerButton;
import com.studiohartman.jamepad.ControllerIndex;
import com.studiohartman.jamepad.ControllerUnpluggedException;

import de.saxsys.mvvmfx.ViewModel;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.util.Duration;
import org.tinylog.Logger;

/**
 * ViewModel of the streaming screen.
 */
public class RemoteViewModel implements ViewModel, PSConnectionListener, VideoDecoderEventListener,
        TouchPadDataListener {

    private volatile boolean isDisposed = false;
    /**
     * Has a streaming session been established?
     */
    private volatile boolean successfullyEstablishedSession = false;

    //----------------- Input from gamepads ----------------------------

    /**
     * One streaming input state per pad seat.
     */
    private final PadInputState[] padStates = newPadStates();

    /**
     * The input state of the first pad seat.
     */
    private final PadInputState primaryPad = padStates[0];

    /**
     * The session's pad seats - or {@code null} while there is none.
     */
    private volatile PadRoster padRoster;

    /**
     * How long a join message stays on the screen.
     */
    private static final Duration JOIN_MESSAGE_DURATION = Duration.seconds(3);

    /**
     * The axes whose movement shows that a player is touching a pad.
     */
    private static final ControllerAxis[] JOIN_HINT_AXES = {
        ControllerAxis.LEFTX, ControllerAxis.LEFTY,
        ControllerAxis.RIGHTX, ControllerAxis.RIGHTY,
        ControllerAxis.TRIGGERLEFT, ControllerAxis.TRIGGERRIGHT
    };

    /**
     * The join message that currently holds the pill. Messages are requested from
     * more than one thread, so the pill is claimed atomically.
     */
    private final AtomicReference<JoinMessage> joinMessageShowing =
            new AtomicReference<>(JoinMessage.NONE);

    // Hides the shown message again - restarted for every shown message. Only
    // ever touched on the JavaFX application thread.
    private PauseTransition joinMessageTimeout;

    /**
     * The picker on the screen. Only touched on the JavaFX application thread.
     */
    private PlayerPicker playerPicker;

    /**
     * The pad whose picker is on the screen, or -1. Set and cleared together with
     * {@link #playerPicker}.
     */
    private volatile int playerPickerPad = -1;

    /**
     * The buttons that were held down the last time the picker was steered - only a
     * fresh press is acted upon.
     */
    private long playerPickerButtonsWereDown;
    
    /**
     * The digits typed on the passcode card shown, or {@code null}.
     */
    private PasscodeEntry passcodeEntry;

    /**
     * How many times a passcode card was opened, so that the steering notices a new card.
     */
    private volatile int passcodeCardCount;

    /**
     * The {@link #passcodeCardCount} of the passcode card that was last steered.
     */
    private int steeredPasscodeCard;

    /**
     * The buttons and triggers that were held down the last time the passcode card was
     * steered - only a fresh press is acted upon. -1 for a new card, so that buttons
     * still held from before do not count.
     */
    private long passcodeButtonsWereDown;

    /**
     * Where the stick was last pushed, per axis, while steering the picker - only a
     * fresh push steers.
     */
    private int playerPickerStickWasPushedX;
    private int playerPickerStickWasPushedY;

    /**
     * The phone login of the open picker, if one was started.
     */
    private PsnPhoneLinkService playerPickerPhoneLink;

    //----------------------- The native dialogs --------------------------

    /**
     * Whether the first pad steers the native dialog instead of the stream. Set through
     * {@link #setNativeDialogSteering(boolean)}.
     */
    private volatile boolean nativeDialogSteering;

    /**
     * Whether the first pad was steering a native dialog at its last input.
     */
    private boolean nativeDialogWasSteering;

    /**
     * The buttons that were held down the last time a native dialog was steered -
     * only a fresh press is acted upon. -1 right after steering began.
     */
    private long nativeDialogButtonsWereDown;

    /**
     * Where the stick was last pushed, per axis, while a native dialog was steered.
     * 2 right after steering began, so that the first reading does not step.
     */
    private int nativeDialogStickWasPushedX = 2;
    private int nativeDialogStickWasPushedY = 2;

    /**
     * Handles the input of one pad once the session is established: binds it to a seat,
     * lets it steer the picker, the passcode card or a native dialog, or hands it to the
     * stream.
     */
    private void handleMultiplayerControllerInput(ControllerIndex controllerIndex) {
        // Pad input is ignored until a session is established and after disposal.
        if(isDisposed || !successfullyEstablishedSession) {
            return;
        }
        PadRoster roster = padRoster;
        if(roster == null) {
            return;
        }
        try {
            // A negative index means that the pad has no seat.
            int padIndex = roster.bind(controllerIndex.getIndex(),
                                       controllerIndex.getDeviceInstanceID());
            if(padIndex < 0) {
                // The pad has no seat.
                return;
            }
            // The name is only set while the roster still asks for one; the read is a call into
            // the controller.
            if(roster.needsDeviceName(padIndex)) {
                roster.setDeviceName(padIndex, usableControllerName(controllerIndex));
            }
            if(!roster.isInputAllowed(padIndex)) {
                // Set on every reading while the pad has no input, so that buttons held when the
                // input is allowed again do not go straight to the stream.
                padStates[padIndex].latchButtonsOnResume = true;
                if(roster.isChoosingAccount(padIndex)) {
                    steerPlayerPicker(controllerIndex);
                    return;
                }
                if(roster.isEnteringPasscode(padIndex)) {
                    steerPasscodeEntry(controllerIndex);
                    return;
                }
                long buttonState = GamepadUtil.getButtonStateFast(controllerIndex);
                // The roster may open the picker for this pad in this call, so the picker state is
                // checked again right after.
                roster.handlePreJoinInput(padIndex,
                        GamepadUtil.isButtonHoldDown(buttonState, ControllerButton.START));
                if(roster.isChoosingAccount(padIndex)) {
                    // The picker just opened - what is held now must not count as a press.
                    playerPickerButtonsWereDown = buttonState;
                    playerPickerStickWasPushedX = stickDirection(
                            controllerIndex.getAxisStateFast(ControllerAxis.LEFTX));
                    playerPickerStickWasPushedY = stickDirection(
                            controllerIndex.getAxisStateFast(ControllerAxis.LEFTY));
                    return;
                }
                // The hint is only asked for while the pad waits for its player;
                // requestJoinMessage gives up when the pill holds a message this one may not
                // replace.
                if(roster.isWaitingForItsPlayer(padIndex)
                        && isPlayerTouchingController(controllerIndex, buttonState)) {
                    requestJoinHint();
                }
                return;
            }
            // Only the first seat can steer a native dialog. steerNativeDialog also does the
            // switch back to streaming when steering is off, so it has to run for every input of
            // seat 0.
            if(padIndex == 0 && steerNativeDialog(controllerIndex)) {
                return;
            }
            handleStreamingInput(padStates[padIndex], controllerIndex);
        }
        catch (ControllerUnpluggedException e) {
            // The pad is gone - nothing to read.
        }
    }

    /**
     * The controller's name, trimmed and cut to 32 characters - or empty if it is
     * unknown.
     */
    private static String usableControllerName(ControllerIndex controllerIndex)
            throws ControllerUnpluggedException {
        String reported = controllerIndex.getName();
        String name = reported != null ? reported.trim() : "";
        // Names beginning with "unknown" in any case count as no name, like empty or blank ones.
        // The lower-casing uses Locale.ROOT, so that the check does not depend on the system
        // locale.
        if(name.isEmpty() || name.toLowerCase(Locale.ROOT).startsWith("unknown")) {
            return "";
        }
        // Cut to 32 characters and trimmed again, so that a cut ending in a space leaves none
        // behind. A name of 40 characters gives its first 32, less any trailing spaces.
        return name.length() <= 32 ? name :
                name.substring(0, 32).trim();
    }

    /**
     * Whether a player is pressing a button of the pad or moving one of its sticks or
     * triggers.
     */
    private static boolean isPlayerTouchingController(ControllerIndex controllerIndex,
                                                      long buttonState)
                                                          throws ControllerUnpluggedException {
        if(buttonState != 0) {
            return true;
        }
        for(ControllerAxis axis : JOIN_HINT_AXES) {
            // The same 0.35 threshold as stickDirection and the triggers, which lets small drift
            // of a resting stick through unnoticed.
            if(Math.abs(controllerIndex.getAxisStateFast(axis)) >= 0.35f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the hint to press the Options button.
     */
    private void requestJoinHint() {
        requestJoinMessage(JoinMessage.PRESS_OPTIONS, "");
    }

    /**
     * Shows the join message that belongs to a notice of the roster.
     */
    private void onPadNotice(PadNotice notice, String controllerName) {
        // Exhaustive switch over the notices - a new PadNotice constant makes this fail to compile
        // until it is mapped.
        JoinMessage message = switch(notice) {
            case SESSION_FULL -> JoinMessage.SESSION_FULL;
            case JOIN_BUSY -> JoinMessage.JOIN_BUSY;
            case JOIN_FAILED -> JoinMessage.FAILED;
            case ACCOUNT_UNAVAILABLE -> JoinMessage.ACCOUNT_UNAVAILABLE;
            case PAD_DROPPED -> JoinMessage.PAD_DROPPED;
        };
        requestJoinMessage(message, controllerName);
    }

    /**
     * Shows a join message on the pill and has it hidden again after
     * {@link #JOIN_MESSAGE_DURATION}.
     */
    private void requestJoinMessage(JoinMessage message, String controllerName) {
        // Without a roster there is no session whose messages could be shown.
        if(isDisposed || padRoster == null) {
            return;
        }
        if(!claimPillFor(message)) {
            // The message shown may not be replaced by this one.
            return;
        }
        // The claim has already been made on the calling thread; the pill is only shown on the
        // JavaFX application thread. If the view model was disposed by then, the claim is let go,
        // so that the pill does not stay taken.
        Platform.runLater(() -> {
            if(isDisposed) {
                joinMessageShowing.set(JoinMessage.NONE);
                return;
            }
            JoinMessage showing = joinMessageShowing.get();
            // The message may find the pill still set to NONE, so it may still show, because the
            // timeout could have cleared the claim between the claim and this lambda.
            if(showing != message && showing != JoinMessage.NONE) {
                // Another message took the pill in the meantime.
                return;
            }
            // The transition is made once and used again; it is only touched on the JavaFX
            // application thread.
            if(joinMessageTimeout == null) {
                joinMessageTimeout = new PauseTransition(JOIN_MESSAGE_DURATION);
                joinMessageTimeout.setOnFinished(this::_lambda$requestJoinMessage$1);
            }
            joinMessageShowing.set(message);
            publish("ON_JOIN_HINT", message, controllerName);
            // Restarting from the start gives each shown message the full three seconds, even if
            // an earlier message's timeout was still running.
            joinMessageTimeout.playFromStart();
        });
    }

    /**
     * Claims the pill for {@code message}, if it may replace the message shown.
     */
    private boolean claimPillFor(JoinMessage message) {
        while(true) {
            JoinMessage showing = joinMessageShowing.get();
            if(!message.replaces(showing)) {
                return false;
            }
            // The compare-and-set fails if another thread changed the pill between the get and
            // here; the loop then reads again and checks again whether this message may replace
            // the new one.
            if(joinMessageShowing.compareAndSet(showing, message)) {
                return true;
            }
        }
    }

    /**
     * Steers the account picker with a pad. Only a fresh press of a button or a fresh
     * push of the stick is acted upon, so that a held one does not repeat.
     */
    private void steerPlayerPicker(ControllerIndex controllerIndex)
            throws ControllerUnpluggedException {
        long buttons = GamepadUtil.getButtonStateFast(controllerIndex);
        // A fresh press is a bit set now that was clear at the last reading. With the state 0b0101
        // before and 0b0110 now, pressed is 0b0010, and the held bit 0b0100 does not repeat.
        long pressed = buttons & ~playerPickerButtonsWereDown;
        playerPickerButtonsWereDown = buttons;
        int pushedX = stickDirection(controllerIndex.getAxisStateFast(ControllerAxis.LEFTX));
        int pushedY = stickDirection(controllerIndex.getAxisStateFast(ControllerAxis.LEFTY));
        // The stick steps only when its direction changes. Held at 1 over many readings it steps
        // once, and going back to 0 gives no step either, because pushed is then 0.
        int stickStepX = pushedX != playerPickerStickWasPushedX ? pushedX : 0;
        int stickStepY = pushedY != playerPickerStickWasPushedY ? pushedY : 0;
        playerPickerStickWasPushedX = pushedX;
        playerPickerStickWasPushedY = pushedY;
        if(GamepadUtil.isButtonHoldDown(pressed, ControllerButton.A)) {
            Platform.runLater(this::answerPlayerPicker);
        }
        else if(GamepadUtil.isButtonHoldDown(pressed, ControllerButton.B)) {
            Platform.runLater(this::stepPlayerPickerBack);
        }
        else {
            int stepX = pickerStep(pressed, stickStepX,
                    ControllerButton.DPAD_LEFT, ControllerButton.DPAD_RIGHT);
            int stepY = pickerStep(pressed, stickStepY,
                    ControllerButton.DPAD_UP, ControllerButton.DPAD_DOWN);
            if(stepX != 0 || stepY != 0) {
                Platform.runLater(() -> movePlayerPickerFocus(stepX, stepY));
            }
        }
    }

    /**
     * Steers the passcode card with a pad: A sends the passcode, B deletes a digit and
     * the other buttons and triggers type digits. Only a fresh press is acted upon.
     */
    private void steerPasscodeEntry(ControllerIndex controllerIndex)
            throws ControllerUnpluggedException {
        // Read once, because the counter is raised on the JavaFX application thread.
        int card = passcodeCardCount;
        if(steeredPasscodeCard != card) {
            // A new card - buttons still held from before must not count as a press.
            steeredPasscodeCard = card;
            // All bits set, so the first reading after a new card yields no fresh press at all.
            passcodeButtonsWereDown = -1;
        }
        long buttons = GamepadUtil.getButtonStateFast(controllerIndex) | pulledTriggerBits(controllerIndex);
        // Bits of buttons and triggers held now but not held at the last reading. With the -1 set
        // for a new card, nothing counts as pressed at first, and a button held from before counts
        // only once it is let go and pressed again.
        long pressed = buttons & ~passcodeButtonsWereDown;
        passcodeButtonsWereDown = buttons;
        // The steering itself is done on the JavaFX application thread; nothing is posted without
        // a fresh press.
        if(pressed == 0) {
            return;
        }
        if(GamepadUtil.isButtonHoldDown(pressed, ControllerButton.A)) {
            Platform.runLater(this::sendTypedPasscode);
        }
        else if(GamepadUtil.isButtonHoldDown(pressed, ControllerButton.B)) {
            Platform.runLater(this::deleteTypedPasscodeDigit);
        }
        else {
            // -1 means that the fresh press has no digit.
            int digit = PasscodeEntry.digitPressed(pressed);
            if(digit != -1) {
                Platform.runLater(() -> typePasscodeDigit(digit));
            }
        }
    }

    /**
     * The triggers that are pulled at the moment, as extra bits next to the button state.
     */
    private static long pulledTriggerBits(ControllerIndex controllerIndex)
            throws ControllerUnpluggedException {
        long bits = 0;
        if(controllerIndex.getAxisStateFast(ControllerAxis.TRIGGERLEFT) >= 0.35f) {
            // The trigger bits lie above the button bits, so that a pulled trigger reads like one
            // more button to the press detection and to digitPressed.
            bits |= 0x10000L;
        }
        if(controllerIndex.getAxisStateFast(ControllerAxis.TRIGGERRIGHT) >= 0.35f) {
            bits |= 0x20000L;
        }
        return bits;
    }

    /**
     * Puts the passcode card for {@code padIndex} on the screen - for the first time,
     * or again after a refused passcode.
     */
    private void openPasscodeCard(int padIndex, boolean retry) {
        Platform.runLater(() -> {
            PadRoster roster = padRoster;
            if(isDisposed || roster == null) {
                return;
            }
            passcodeEntry = PasscodeEntry.EMPTY;
            // Raising the count makes the next steering reading see a new card, even when the same
            // pad opens a card again after a refused passcode.
            passcodeCardCount++;
            // The picker with the PASSCODE page, no accounts and focus -3 stands for the passcode
            // card.
            playerPicker = new PlayerPicker(PlayerPicker.Page.PASSCODE, padIndex, List.of(),
                    -3, null, 0);
            playerPickerPad = padIndex;
            publishPlayerPicker();
            if(retry) {
                requestJoinMessage(JoinMessage.PASSCODE_REFUSED, "");
            }
        });
    }

    /**
     * Removes the passcode card of {@code padIndex}, if it is the one shown.
     */
    private void closePasscodeCard(int padIndex) {
        Platform.runLater(() -> {
            if(playerPicker == null || playerPicker.padIndex() != padIndex
                    || playerPicker.page() != PlayerPicker.Page.PASSCODE) {
                return;
            }
            forgetTypedPasscode();
            playerPicker = null;
            playerPickerPad = -1;
            publishPlayerPicker();
        });
    }

    /**
     * Types one digit onto the passcode card on the screen.
     */
    private void typePasscodeDigit(int digit) {
        PasscodeEntry typed = passcodeEntry;
        if(typed == null || !isPasscodeCardShowing()) {
            return;
        }
        // The shown picker is then given the number of typed digits, not the digits themselves.
        passcodeEntry = typed.with(digit);
        showPlayerPicker(playerPicker.withTypedDigits(passcodeEntry.digits().length()));
    }

    /**
     * Deletes the last typed digit - or, with nothing typed, cancels the passcode entry.
     */
    private void deleteTypedPasscodeDigit() {
        PasscodeEntry typed = passcodeEntry;
        if(typed == null || !isPasscodeCardShowing()) {
            return;
        }
        // With nothing typed, B cancels the entry through the roster; the card itself is closed
        // through closePasscodeCard.
        if(typed.isEmpty()) {
            PadRoster roster = padRoster;
            if(roster != null) {
                roster.cancelPasscodeEntry(playerPicker.padIndex());
            }
            return;
        }
        passcodeEntry = typed.withoutLastDigit();
        showPlayerPicker(playerPicker.withTypedDigits(passcodeEntry.digits().length()));
    }

    /**
     * Sends the typed passcode - but only once it is complete.
     */
    private void sendTypedPasscode() {
        PasscodeEntry typed = passcodeEntry;
        PadRoster roster = padRoster;
        if(typed == null || roster == null || !isPasscodeCardShowing() || !typed.isComplete()) {
            return;
        }
        int padIndex = playerPicker.padIndex();
        // The digits are dropped before the answer, so that a second A cannot send them again.
        forgetTypedPasscode();
        roster.answerPasscode(padIndex, typed.digits());
    }

    private boolean isPasscodeCardShowing() {
        return playerPicker != null && playerPicker.page() == PlayerPicker.Page.PASSCODE;
    }

    private void forgetTypedPasscode() {
        passcodeEntry = null;
    }

    /**
     * Steers the native dialog with the first pad, while steering is switched on.
     *
     * @return whether the pad's input went to the dialog instead of the stream
     */
    private boolean steerNativeDialog(ControllerIndex controllerIndex) {
        if(!nativeDialogSteering) {
            if(nativeDialogWasSteering) {
                // Back to streaming.
                nativeDialogWasSteering = false;
                // Whatever is held when steering ends must not reach the stream as a press.
                primaryPad.latchButtonsOnResume = true;
            }
            return false;
        }
        if(!nativeDialogWasSteering) {
            // Steering just began - what is held now must not count as a press.
            nativeDialogWasSteering = true;
            // All bits set, so buttons held when steering began count only after they are let go
            // and pressed again.
            nativeDialogButtonsWereDown = -1;
            // 2 lies outside the stick directions, and dialogStickStep yields no step for it.
            nativeDialogStickWasPushedX = 2;
            nativeDialogStickWasPushedY = 2;
        }
        try {
            long buttons = GamepadUtil.getButtonStateFast(controllerIndex);
            long pressed = buttons & ~nativeDialogButtonsWereDown;
            nativeDialogButtonsWereDown = buttons;
            int pushedX = stickDirection(controllerIndex.getAxisStateFast(ControllerAxis.LEFTX));
            int pushedY = stickDirection(controllerIndex.getAxisStateFast(ControllerAxis.LEFTY));
            int stickStepX = dialogStickStep(pushedX, nativeDialogStickWasPushedX);
            int stickStepY = dialogStickStep(pushedY, nativeDialogStickWasPushedY);
            nativeDialogStickWasPushedX = pushedX;
            nativeDialogStickWasPushedY = pushedY;

            // Called on each steered reading, whether or not a press or push was found.
            noControllerConnectedInputHandler.handle();

            if(GamepadUtil.isButtonHoldDown(pressed, ControllerButton.A)) {
                publishNativeDialogInput(NativeDialogInput.CONFIRM);
            }
            else if(GamepadUtil.isButtonHoldDown(pressed, ControllerButton.B)) {
                publishNativeDialogInput(NativeDialogInput.CANCEL);
            }
            else {
                // Up and down win over left and right, so a diagonal push gives one step only.
                int stepY = pickerStep(pressed, stickStepY,
                        ControllerButton.DPAD_UP, ControllerButton.DPAD_DOWN);
                if(stepY != 0) {
                    publishNativeDialogInput(stepY < 0
                            ? NativeDialogInput.FOCUS_UP : NativeDialogInput.FOCUS_DOWN);
                }
                else {
                    int stepX = pickerStep(pressed, stickStepX,
                            ControllerButton.DPAD_LEFT, ControllerButton.DPAD_RIGHT);
                    if(stepX != 0) {
                        publishNativeDialogInput(stepX < 0
                                ? NativeDialogInput.FOCUS_LEFT : NativeDialogInput.FOCUS_RIGHT);
                    }
                }
            }
        }
        catch (ControllerUnpluggedException e) {
            // The pad is gone - nothing to read.
        }
        // True even when the pad was unplugged during the reading, so that input never goes to the
        // stream while steering is on.
        return true;
    }

    /**
     * Switches the steering of the native dialog by the first pad on or off.
     */
    void setNativeDialogSteering(boolean steering) {
        nativeDialogSteering = steering;
    }

    /**
     * The direction a stick is pushed in - one of -1, 0 and 1.
     */
    private static int stickDirection(float axisValue) {
        if(axisValue <= -0.35f) {
            return -1;
        }
        return axisValue >= 0.35f ? 1 : 0;
    }

    /**
     * The step a stick makes on a native dialog - only a fresh push counts, and none
     * right after steering began.
     *
     * @param pushed    where the stick is pushed now
     * @param wasPushed where it was pushed last, or 2 right after steering began
     * @return the direction to step in, or 0
     */
    private static int dialogStickStep(int pushed, int wasPushed) {
        // A stored 2 can never equal a real direction of -1, 0 or 1, so this check alone keeps the
        // first reading after steering began from stepping, even with the stick already pushed.
        return pushed == wasPushed || wasPushed == 2 ? 0 : pushed;
    }

    /**
     * Hands a native dialog input to the view on the JavaFX application thread, unless
     * the view model has been disposed by then.
     */
    private void publishNativeDialogInput(NativeDialogInput input) {
        Platform.runLater(() -> {
            if(isDisposed) {
                return;
            }
            publish("ON_NATIVE_DIALOG_INPUT", input);
        });
    }

    /**
     * A step of a selection: the stick step if there is one, else -1 or 1 for a pressed
     * button, else 0.
     */
    private static int pickerStep(long pressed, int stickStep, ControllerButton towardsLess,
                                  ControllerButton towardsMore) {
        if(stickStep != 0) {
            return stickStep;
        }
        if(GamepadUtil.isButtonHoldDown(pressed, towardsLess)) {
            return -1;
        }
        return GamepadUtil.isButtonHoldDown(pressed, towardsMore) ? 1 : 0;
    }

    /**
     * Opens the account picker for {@code padIndex}. The avatars are loaded afterwards,
     * off the JavaFX application thread.
     */
    private void openPlayerPicker(int padIndex, List<Long> offerableAccountIds) {
        Platform.runLater(() -> {
            PadRoster roster = padRoster;
            if(isDisposed || roster == null) {
                return;
            }
            List<PlayerPicker.Account> accounts = describeAccounts(offerableAccountIds);
            playerPicker = new PlayerPicker(PlayerPicker.Page.ACCOUNTS, padIndex, accounts,
                    0, null, 0);
            playerPickerPad = padIndex;
            publishPlayerPicker();
            loadPlayerPickerAvatars(playerPicker);
        });
    }

    /**
     * Loads the avatars of a picker's accounts on a daemon thread and publishes them,
     * if the same picker is still on the screen.
     */
    private void loadPlayerPickerAvatars(PlayerPicker picker) {
        List<PlayerPicker.Account> accounts = picker.accounts();
        if(accounts.isEmpty()) {
            return;
        }
        int padIndex = picker.padIndex();
        Thread loader = new Thread(() -> {
            // A null result means that there are no avatars to publish.
            PlayerPickerAvatars faces = PlayerPickerAvatars.load(accounts);
            if(faces == null) {
                return;
            }
            Platform.runLater(() -> {
                PlayerPicker current = playerPicker;
                // The avatars are only published if the picker is still for the same pad and the
                // same accounts; a picker opened again meanwhile would otherwise get faces that
                // are not its own.
                if(isDisposed || current == null || current.padIndex() != padIndex
                        || !current.accounts().equals(accounts)) {
                    return;
                }
                publishPlayerPickerAvatars(faces);
            });
        });
        // Daemon, so that a slow load does not keep the JVM running on exit.
        loader.setDaemon(true);
        loader.setName("PlayerPickerAvatars");
        loader.start();
    }

    /**
     * Removes the picker of {@code padIndex}, if it is the one shown, and stops its
     * phone login.
     */
    private void closePlayerPicker(int padIndex) {
        Platform.runLater(() -> {
            if(playerPicker == null || playerPicker.padIndex() != padIndex) {
                return;
            }
            // The phone login is stopped before the picker goes, so that a late login does not
            // find its picker gone.
            stopPlayerPickerPhoneLink();
            playerPicker = null;
            playerPickerPad = -1;
            publishPlayerPicker();
        });
    }

    /**
     * Moves the picker's focus by the given steps.
     */
    private void movePlayerPickerFocus(int stepX, int stepY) {
        PlayerPicker picker = playerPicker;
        if(picker == null) {
            return;
        }
        showPlayerPicker(picker.withFocus(picker.nextFocus(stepX, stepY)));
    }

    /**
     * Moves the focus to a tile of the accounts page.
     */
    public void onPlayerPickerFocus(int tile) {
        Platform.runLater(() -> {
            PlayerPicker picker = playerPicker;
            if(picker == null || tile < 0 || picker.page() != PlayerPicker.Page.ACCOUNTS) {
                return;
            }
            showPlayerPicker(picker.withFocus(tile));
        });
    }

    /**
     * Chooses a tile of the accounts page.
     */
    public void onPlayerPickerChoose(int tile) {
        Platform.runLater(() -> {
            PlayerPicker picker = playerPicker;
            if(picker == null || tile < 0 || picker.page() != PlayerPicker.Page.ACCOUNTS) {
                return;
            }
            // The chosen tile is focused first, because answerPlayerPicker acts on the focused
            // tile.
            playerPicker = picker.withFocus(tile);
            answerPlayerPicker();
        });
    }

    /**
     * Cancels the prompt of the pad whose picker is shown.
     */
    public void onPlayerPickerCancel() {
        Platform.runLater(() -> {
            PlayerPicker picker = playerPicker;
            PadRoster roster = padRoster;
            if(picker == null || roster == null) {
                return;
            }
            roster.cancelPrompt(picker.padIndex());
        });
    }

    /**
     * Steps one page back in the picker.
     */
    public void onPlayerPickerBack() {
        Platform.runLater(this::stepPlayerPickerBack);
    }

    /**
     * Cancels the prompt of the pad whose picker is shown, because a dialog takes the
     * screen.
     */
    public void cancelPlayerPickerForDialog() {
        PadRoster roster = padRoster;
        // Both are volatile reads, so this may be called off the JavaFX application thread.
        int padIndex = playerPickerPad;
        if(roster == null || padIndex < 0) {
            return;
        }
        Logger.info(
            "Multiplayer: a dialog took the screen, so player {} is no longer joining",
            padIndex + 1
        );
        roster.cancelPrompt(padIndex);
    }

    /**
     * The view cannot show the picker, so the pad joins with the first offered account -
     * or its prompt is cancelled if there is none.
     */
    public void onPlayerPickerUnsupported() {
        Platform.runLater(() -> {
            PlayerPicker picker = playerPicker;
            PadRoster roster = padRoster;
            if(picker == null || roster == null) {
                return;
            }
            Logger.warn(
                "Multiplayer: this renderer cannot show the account picker, " +
                "seating player {} with the first account instead",
                picker.padIndex() + 1
            );
            // With no offered account, there is nothing to join with.
            if(picker.accounts().isEmpty()) {
                roster.cancelPrompt(picker.padIndex());
                return;
            }
            roster.joinWithAccount(picker.padIndex(), picker.accounts().getFirst().accountId());
        });
    }

    /**
     * Acts on what is focused in the picker: cancel, back, a new account or an account
     * to join with.
     */
    private void answerPlayerPicker() {
        PlayerPicker picker = playerPicker;
        PadRoster roster = padRoster;
        if(picker == null || roster == null) {
            return;
        }
        // Cancel and back are checked before the page, so that they work on every page.
        if(picker.isCancelFocused()) {
            roster.cancelPrompt(picker.padIndex());
            return;
        }
        if(picker.isBackFocused()) {
            stepPlayerPickerBack();
            return;
        }
        if(picker.page() != PlayerPicker.Page.ACCOUNTS) {
            return;
        }
        if(picker.isNewAccountFocused()) {
            startPlayerPickerPhoneLink();
            return;
        }
        PlayerPicker.Account account = picker.focusedAccount();
        if(account != null) {
            roster.joinWithAccount(picker.padIndex(), account.accountId());
        }
    }

    /**
     * One step back: from the QR code back to the accounts, if there are any; nothing
     * while signing in; anywhere else a cancel.
     */
    private void stepPlayerPickerBack() {
        PlayerPicker picker = playerPicker;
        if(picker == null) {
            return;
        }
        // Back to the accounts only if there are any; with none, back cancels, as on the other
        // pages.
        if(picker.page() == PlayerPicker.Page.QR_CODE && !picker.accounts().isEmpty()) {
            stopPlayerPickerPhoneLink();
            showPlayerPicker(picker.withPage(PlayerPicker.Page.ACCOUNTS, null));
            return;
        }
        if(picker.page() == PlayerPicker.Page.SIGNING_IN) {
            return;
        }
        onPlayerPickerCancel();
    }

    //------------------------------------------------------ The phone login of the picker --

    /**
     * Shows the PSN phone link as a QR code and waits for the login from the phone.
     */
    private void startPlayerPickerPhoneLink() {
        PlayerPicker picker = playerPicker;
        if(picker == null) {
            return;
        }
        PsnPhoneLinkService phoneLink = new PsnPhoneLinkService();
        QrCodeUtil.QrModules code = QrCodeUtil.createQrModules(phoneLink.getLinkUrl());
        // If the code cannot be made, the picker is cancelled and the failure is shown, instead of
        // the QR page.
        if(code == null) {
            Logger.error("Multiplayer: the PSN phone link code could not be encoded");
            onPlayerPickerCancel();
            requestJoinMessage(JoinMessage.FAILED, "");
            return;
        }
        // Any earlier phone login is stopped before the new one becomes the picker's, so that only
        // one runs.
        stopPlayerPickerPhoneLink();
        playerPickerPhoneLink = phoneLink;
        showPlayerPicker(picker.withPage(PlayerPicker.Page.QR_CODE, code));
        // The second callback runs when no login arrives in time, and then cancels the prompt.
        phoneLink.start(this::onPlayerPickerPhoneLogin, () -> {
            Logger.info("Multiplayer: no PSN login arrived from the phone in time");
            onPlayerPickerCancel();
        });
    }
}
