package com.bellarex.psplay.ui.view.remote;
import com.bellarex.psplay.data.PsnLoginInfo;
import com.bellarex.psplay.gamepad.GamepadManager;
import com.bellarex.psplay.gamepad.HandheldGamepadIds;
import com.bellarex.psplay.gamepad.mapping.MappingCoverage;
import com.bellarex.psplay.gamepad.multiplayer.JoinableAccounts;
import com.bellarex.psplay.gamepad.multiplayer.PadJoinPrompt;
import com.bellarex.psplay.gamepad.multiplayer.PadJoinState;
import com.bellarex.psplay.gamepad.multiplayer.PadJoinTransport;
import com.bellarex.psplay.gamepad.multiplayer.PadRoster;
import com.bellarex.psplay.gamepad.multiplayer.PadRosterSnapshot;
import com.bellarex.psplay.preference.GamepadMappingModel;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.ProfileSelectionManager;
import com.bellarex.psplay.preference.RemotePreferenceModel;
import com.bellarex.psplay.preference.TokenModel;
import com.bellarex.psplay.ui.gamepad.TouchPadDataListener;
import com.bellarex.psplay.ui.view.web.PsnLoginViewModel;
import com.bellarex.psplay.util.AccountIdUtil;
import com.bellarex.psplay.util.PsnPhoneLinkService;
import com.bellarex.psplay.util.PsnUtil;
import com.bellarex.psplay.video.decoder.VideoDecoderEventListener;
import com.bellarex.remoteplay.connection.PSConnectionHandler;
import com.bellarex.remoteplay.connection.PSConnectionListener;
import com.bellarex.remoteplay.handler.feedback.PadIdentity;
import com.bellarex.remoteplay.util.ByteUtil;
import com.studiohartman.jamepad.ControllerAxis;
import com.studiohartman.jamepad.ControllerButton;
import com.studiohartman.jamepad.ControllerIndex;
import com.studiohartman.jamepad.ControllerUnpluggedException;

import de.saxsys.mvvmfx.ViewModel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import javafx.application.Platform;
import org.tinylog.Logger;

public class RemoteViewModel implements ViewModel, PSConnectionListener,
        VideoDecoderEventListener, TouchPadDataListener {

    private final PreferenceManager preferenceManager;
    private final RemotePreferenceModel remotePreferenceModel;

    private final GamepadManager gamepadManager = GamepadManager.getInstance();
    private final PSConnectionHandler connectionHandler;

    private volatile boolean isDisposed = false;
    private final Set<String> availableMappings = new HashSet<>();
    private GamepadMappingModel gamepadMappingModel = null;

    /** The roster while multiplayer is enabled, {@code null} otherwise. Read from other threads. */
    private volatile PadRoster padRoster;

    /** The player picker currently shown and the avatars it is shown with, or {@code null} while no
     *  picker is shown. */
    private PlayerPicker playerPicker;
    private PlayerPickerAvatars playerPickerAvatars;

    /** The pad the open player picker belongs to, or {@code -1} while none is open. */
    private volatile int playerPickerPad = -1;

    /** The phone sign-in link while it runs, or {@code null}. */
    private PsnPhoneLinkService playerPickerPhoneLink;

    /** The login exchange for a sign-in sent from the phone, created on first use. */
    private PsnLoginViewModel playerPickerLogin;

    /** The controller slot the solo roster was last published for, or {@code -1}. */
    private int soloPadSlot = -1;

    /** Exchanges the NPSSO the phone sent while the player picker is open. */
    private void onPlayerPickerPhoneLogin(String npsso) {
        PlayerPicker picker = playerPicker;
        if (picker == null || npsso == null || npsso.isEmpty()) {
            return;
        }
        // The phone link is stopped before the exchange starts, so a second NPSSO from the phone
        // cannot start a parallel login.
        stopPlayerPickerPhoneLink();
        showPlayerPicker(picker.withPage(PlayerPicker.Page.SIGNING_IN, null));

        // The login view model and its three subscriptions are created once and then reused.
        // Subscribing on every login would run each result handler several times.
        if (playerPickerLogin == null) {
            playerPickerLogin = new PsnLoginViewModel();
            playerPickerLogin.subscribe("PSN_OAUTH_RESULT_TOKEN",
                    (key, payload) -> Platform.runLater(() -> storePlayerPickerAccount(
                            payload.length > 0 && payload[0] instanceof PsnLoginInfo result ? result : null)));
            playerPickerLogin.subscribe("PSN_OAUTH_ERROR_TOKEN",
                    (key, payload) -> Platform.runLater(() -> failPlayerPickerLogin(
                            "the login from the phone could not be exchanged")));
            playerPickerLogin.subscribe("PSN_NPSSO_REJECTED_TOKEN",
                    (key, payload) -> Platform.runLater(() -> failPlayerPickerLogin(
                            "PSN refused the login the phone sent")));
        }
        playerPickerLogin.npssoProperty().setValue(npsso);
        playerPickerLogin.getPsnNpssoLoginRequest().execute();
    }

    /** Stores the tokens the phone login returned and joins the picker's pad with that account. */
    private void storePlayerPickerAccount(PsnLoginInfo loginInfo) {
        if (playerPicker == null) {
            return;
        }
        if (loginInfo == null) {
            failPlayerPickerLogin("the login from the phone brought nothing back");
            return;
        }
        TokenModel.TokenInfo signedIn = PsnUtil.createTokenInfo(loginInfo);
        if (!signedIn.isValidTokenInfo()) {
            failPlayerPickerLogin("the login from the phone brought no usable Remote Play tokens");
            return;
        }
        long accountId = signedIn.getAccountId();
        // An existing entry for the account is updated in place so that it keeps what is stored
        // with it. Only an unknown account is saved as a new entry.
        TokenModel.TokenInfo stored = preferenceManager.getTokenInfoForAccountId(accountId);
        if (stored == null) {
            preferenceManager.saveOrUpdateTokenInfo(signedIn);
        } else {
            stored.updateTokenInfo(signedIn);
            preferenceManager.saveOrUpdateTokenInfo(stored);
        }
        Logger.info("Multiplayer: the phone signed in account id {}", accountId);

        // This re-reads the fields because this runs later on the FX thread. The picker may have
        // closed, or multiplayer may have stopped, since the login began, and the tokens stay
        // stored either way.
        PlayerPicker picker = playerPicker;
        PadRoster roster = padRoster;
        if (picker == null || roster == null) {
            return; // picker closed or multiplayer stopped in the meantime
        }
        Long streamingAccountId = ProfileSelectionManager.getInstance().getSelectedAccountId();
        // The value is unboxed before comparing, so the check compares account numbers rather than
        // Long references.
        if (streamingAccountId != null && streamingAccountId == accountId) {
            failPlayerPickerLogin("the account signed in on the phone is the one already playing");
            return;
        }
        roster.joinWithAccount(picker.padIndex(), accountId);
    }

    private void failPlayerPickerLogin(String reason) {
        Logger.warn("Multiplayer: {}", reason);
        onPlayerPickerCancel();
        requestJoinMessage(JoinMessage.FAILED, "");
    }

    private void stopPlayerPickerPhoneLink() {
        if (playerPickerPhoneLink != null) {
            playerPickerPhoneLink.stop();
            playerPickerPhoneLink = null;
        }
    }

    private void showPlayerPicker(PlayerPicker picker) {
        // This compares by reference, so an equal but newly built picker is still published.
        if (picker != playerPicker) { //If the picker hasn't changed don't publish it again
            playerPicker = picker;
            publishPlayerPicker();
        }
    }

    private void publishPlayerPicker() {
        if (!isDisposed) {
            publish("ON_PLAYER_PICKER", playerPicker);
            if (playerPicker == null) {
                publishPlayerPickerAvatars(null); //Remove the avatars if the picker is closed
            }
        }
    }

    /**
     * Publishes the avatars the player picker is currently rendered with, or {@code null} to remove them
     *
     * @param faces The avatars the player picker is currently rendered with, or {@code null} to remove them
     */
    private void publishPlayerPickerAvatars(PlayerPickerAvatars faces) {
        //Only publish if not disposed and either new avatars are set or the shown ones are removed
        if (!isDisposed && (faces != null || playerPickerAvatars != null)) {
            playerPickerAvatars = faces;
            publish("ON_PLAYER_PICKER_AVATARS", playerPickerAvatars);
        }
    }

    /** Names the offered accounts from the stored profiles, at most four of them. */
    private static List<PlayerPicker.Account> describeAccounts(List<Long> offerableAccountIds) {
        if (offerableAccountIds == null || offerableAccountIds.isEmpty()) {
            return List.of();
        }
        List<ProfileSelectionManager.Profile> profiles = ProfileSelectionManager.getInstance().getProfiles();
        List<PlayerPicker.Account> accounts = new ArrayList<>(offerableAccountIds.size());
        for (Long accountId : offerableAccountIds) {
            // Null ids are skipped, and after four accounts the rest are ignored. The loop keeps
            // running instead of breaking, but adds nothing more.
            if (accountId == null || accounts.size() >= 4) {
                continue;
            }
            // The formatted account id is the name shown when no stored profile matches the
            // account. In that case the avatar URL stays null.
            String name = AccountIdUtil.format(accountId);
            String avatarUrl = null;
            for (ProfileSelectionManager.Profile profile : profiles) {
                if (profile.matches(accountId)) {
                    name = profile.displayName();
                    avatarUrl = profile.avatarUrl();
                    break;
                }
            }
            accounts.add(new PlayerPicker.Account(accountId, name, avatarUrl));
        }
        // The copied list is unmodifiable.
        return List.copyOf(accounts);
    }

    /** Forwards the roster's join prompts to the player picker and the passcode card. */
    private PadJoinPrompt createPadJoinPrompt() {
        return new PadJoinPrompt() {
            @Override public void onChoiceNeeded(final int padIndex, final List<Long> offerableAccountIds) {
                openPlayerPicker(padIndex, offerableAccountIds);
            }

            @Override public void onChoiceWithdrawn(final int padIndex) {
                closePlayerPicker(padIndex);
            }

            @Override public void onPasscodeNeeded(final int padIndex, final boolean retry) {
                openPasscodeCard(padIndex, retry);
            }

            @Override public void onPasscodeWithdrawn(final int padIndex) {
                closePasscodeCard(padIndex);
            }
        };
    }

    /** The stream is shown again: hint at pads still waiting for their player. */
    public void onStreamShown() {
        PadRoster roster = padRoster;
        if (roster != null && roster.anyPadWaitingForItsPlayer()) {
            requestJoinHint();
        }
    }

    /**
     * Reconciles the roster once per tick and falls back to the no-controller handler while pad 0 has
     * no controller. Does nothing without a roster.
     */
    private void completeMultiplayerTick() {
        if (isDisposed) {
            return;
        }
        PadRoster roster = this.padRoster;
        if (roster == null) {
            return;
        }
        roster.reconcile();
        // Pad 0 has no controller assigned (a negative SDL index), so the no-controller handler
        // runs. Other pads without a controller do not trigger it.
        if (roster.sdlIndexFor(0) < 0) {
            noControllerConnectedInputHandler.handle();
        }
    }

    /** Creates the pad roster when multiplayer is enabled in the remote preferences. */
    private void startMultiplayerIfEnabled() {
        if (!remotePreferenceModel.isMultiplayerEnabled()) {
            return;
        }
        JoinableAccounts joinableAccounts = new JoinableAccounts(preferenceManager);
        this.padRoster = new PadRoster(isPS5(), createPadJoinTransport(),
                joinableAccounts::candidateAccountIds, this::publishPadRoster, this::onPadNotice,
                createPadJoinPrompt());
        gamepadManager.setMultiPadInputHandler(multiPadInputHandler);
        // The player count is logged as a fixed value of 4, matching the four pads in every roster
        // snapshot.
        Logger.info("Multiplayer: up to {} players can join this session", 4);
    }

    private void stopMultiplayer() {
        gamepadManager.removeMultiPadInputHandler();
        // Clearing the roster makes controllerForPad, usesOwnMotionSensors and holdsMachineMotion
        // fall back to single-pad behaviour at once, including on other threads, because the field
        // is volatile.
        padRoster = null;
        //Close a player picker that is still open
        int pickerPad = playerPickerPad;
        // The pad is copied to a local first because the field is volatile and closePlayerPicker
        // may reset it.
        if (pickerPad >= 0) {
            closePlayerPicker(pickerPad);
        }
    }

    /** The roster changed; the view catches up on the FX thread. */
    private void publishPadRoster(PadRosterSnapshot snapshot) {
        Platform.runLater(() -> {
            if (isDisposed) {
                return;
            }
            publish("ON_PAD_ROSTER_CHANGED", snapshot);
        });
    }

    /** Publishes a one-pad roster for the given controller when its slot changed. */
    private void publishSoloPadRosterIfChanged(ControllerIndex controllerIndex) {
        int slot = controllerIndex.getIndex();
        // This publishes only on a slot change, so per-tick calls for the same controller produce
        // no repeated roster events.
        if (soloPadSlot == slot) {
            return;
        }
        try {
            // The slot is recorded before the name is read. If the controller was unplugged in the
            // meantime, the slot is reset to -1 so the next tick tries again.
            soloPadSlot = slot;
            publishPadRoster(soloPadRoster(usableControllerName(controllerIndex)));
        } catch (com.studiohartman.jamepad.ControllerUnpluggedException e) {
            soloPadSlot = -1;
        }
    }

    /** Publishes an empty roster once the solo pad is gone. */
    private void forgetSoloPadRoster() {
        // While no solo roster has been published, there is nothing to clear, and no empty roster
        // is sent.
        if (soloPadSlot < 0) {
            return;
        }
        soloPadSlot = -1;
        publishPadRoster(soloPadRoster(null));
    }

    /**
     * Builds a roster snapshot with only pad 0, joined when a device name is given and empty for a
     * {@code null} name.
     */
    private static PadRosterSnapshot soloPadRoster(String deviceName) {
        boolean connected = deviceName != null;
        // The snapshot always lists four pads. Pads 1 to 3 are always empty and disconnected, and
        // the joined count is 1 only when a name is given.
        List<PadRosterSnapshot.PadPresence> pads = new ArrayList<>(4);
        pads.add(new PadRosterSnapshot.PadPresence(0, connected,
                connected ? PadJoinState.JOINED : PadJoinState.EMPTY, connected ? deviceName : ""));
        for (int padIndex = 1; padIndex < 4; padIndex++) {
            pads.add(new PadRosterSnapshot.PadPresence(padIndex, false, PadJoinState.EMPTY, ""));
        }
        return new PadRosterSnapshot(pads, connected ? 1 : 0);
    }

    /** Tells the view that an account could not join on the given pad. */
    private void publishPadAccountUnavailable(int padIndex, long accountId) {
        Platform.runLater(() -> {
            if (isDisposed) {
                return;
            }
            publish("ON_PAD_ACCOUNT_UNAVAILABLE", padIndex, accountId);
        });
    }

    /**
     * Concatenates a pad's events. Pad 0 is passed through as-is; for every other pad the first byte
     * of each non-empty event is stamped with the pad index.
     *
     * @param padIndex Which player's stream this is, for the console to demultiplex by
     */
    static byte[] concatenateForPad(final int padIndex, final List<byte[]> events) {
        // Pad 0 goes out unstamped, exactly as in single-pad play.
        if (padIndex == 0) {
            return ByteUtil.concatenateArrays(events);
        }
        int totalSize = 0;
        for (byte[] event : events) {
            totalSize += event.length;
        }
        byte[] buffer = new byte[totalSize];
        int offset = 0;
        for (byte[] event : events) {
            System.arraycopy(event, 0, buffer, offset, event.length);
            // Only the first byte of each event carries the pad index. Empty events add no bytes
            // and are skipped, so the offset stays aligned with the next event.
            if (event.length > 0) {
                buffer[offset] = PadIdentity.stamp(event[0], padIndex);
            }
            offset += event.length;
        }
        return buffer;
    }

    /** Whether the motion of this controller's own sensors is used. */
    private boolean usesOwnMotionSensors(ControllerIndex controllerIndex) {
        if (padRoster == null) {
            // Outside multiplayer, a controller uses its own sensors only when it is the active
            // Sony controller. During multiplayer, any Sony controller uses its own sensors.
            return gamepadManager.isAnyControllerASonyController() &&
                    gamepadManager.isControllerActiveSonyController(controllerIndex.getIndex());
        }
        return gamepadManager.isSonyController(controllerIndex.getIndex());
    }

    /**
     * Always true on a single pad; during multiplayer only for a built-in handheld gamepad.
     */
    private boolean holdsMachineMotion(ControllerIndex controllerIndex) throws ControllerUnpluggedException {
        if (padRoster == null) {
            return true;
        }
        // During multiplayer, only a built-in handheld gamepad carries the device's own motion.
        // This can throw if the controller is unplugged.
        return HandheldGamepadIds.isBuiltInGamepad(controllerIndex.getVendorId(), controllerIndex.getProductId());
    }

    private PadJoinTransport createPadJoinTransport() {
        return new PadJoinTransport() {
            @Override public void sendControllerJoin(int padIndex) {
                connectionHandler.sendControllerJoin(padIndex);
            }

            @Override public void sendControllerLeave(int padIndex) {
                connectionHandler.sendControllerLeave(padIndex);
            }

            @Override public void joinUser(long accountId, int padIndex) {
                connectionHandler.joinUser(accountId, padIndex);
            }

            @Override public void answerUserPasscode(int padIndex, String passcode) {
                connectionHandler.answerUserPasscode(padIndex, passcode);
            }
        };
    }

    /** The controller feeding a pad's stream, or {@code null} if none is plugged. */
    private ControllerIndex controllerForPad(int padIndex) {
        PadRoster roster = this.padRoster;
        if (roster == null) {
            return gamepadManager.getCurrentControllerIndex();
        }
        // A negative SDL index means the pad has no controller, and null is returned without
        // asking the gamepad manager.
        int slot = roster.sdlIndexFor(padIndex);
        return slot < 0 ? null : gamepadManager.getControllerIndex(slot);
    }

    private static long withoutButtonsHeldOver(final PadInputState pad, final long buttons) {
        // Right after a resume, every button held at that moment is latched. Those buttons stay
        // suppressed until they are released, so a press made before the pause does not reach the
        // console as a fresh press.
        if (pad.latchButtonsOnResume) {
            pad.latchButtonsOnResume = false;
            pad.buttonsHeldOver = buttons;
        } else if (pad.buttonsHeldOver != 0L) {
            // Releasing a button clears its latched bit, and a later press then goes through. For
            // example, with 0b101 held over and 0b001 now held, the latch becomes 0b001 and the
            // method returns 0.
            pad.buttonsHeldOver &= buttons;
        }
        return buttons & ~pad.buttonsHeldOver;
    }

    /** Reads the pad's state once into the pad's own buffers. */
    private static void readPadState(final PadInputState pad, final ControllerIndex controllerIndex)
            throws ControllerUnpluggedException {
        pad.stateButtons = controllerIndex.readStateFast(pad.stateFloats, pad.stateTimestamps);
    }

    private static float axisOf(final PadInputState pad, final ControllerAxis axis) {
        return pad.stateFloats[axis.getSdlValue()];
    }

    private static boolean heldIn(final long buttonMask, final ControllerButton button) {
        return ((buttonMask >>> button.getSdlValue()) & 1L) != 0L;
    }

    /** Reads the pad and sends its input through its custom mapping if one exists, else the default one. */
    private void handleStreamingInput(PadInputState pad, ControllerIndex controllerIndex) {
        // The feedback flag is cleared before reading, so it also stays false on a tick where the
        // pad turns out to be unplugged.
        pad.gamepadContext.wasSendingFeedback = false;
        try {
            readPadState(pad, controllerIndex);
            String deviceGuid = controllerIndex.getControllerGuid();
            // A GUID listed among the available mappings can still have no entry in the model. In
            // that case the default mapping is used.
            if (availableMappings.contains(deviceGuid)) {
                GamepadMappingModel.GamepadMappingEntry mappingEntry = gamepadMappingModel.getGamepadMappingModel(deviceGuid);
                if (mappingEntry == null) {
                    handleDefaultMappingInput(pad, controllerIndex);
                } else {
                    // The cache is keyed both by the mapping entry's identity and by the device
                    // GUID, so replacing the mapping or plugging another device into this pad
                    // rebuilds the coverage before the input is mapped.
                    if (pad.coveredMapping != mappingEntry || !Objects.equals(pad.coveredGuid, deviceGuid)) {
                        takeUpMapping(pad, mappingEntry, deviceGuid, controllerIndex);
                    }
                    handleCustomMappingInput(pad, controllerIndex);
                }
            } else {
                handleDefaultMappingInput(pad, controllerIndex);
            }
        } catch (ControllerUnpluggedException e) {
            // an unplugged pad sends nothing this tick
        }
    }

    /** Caches the mapping's coverage and entries on the pad for the given device. */
    private static void takeUpMapping(PadInputState pad, GamepadMappingModel.GamepadMappingEntry mappingEntry,
            String deviceGuid, ControllerIndex controllerIndex) throws ControllerUnpluggedException {
        // A negative raw button count is clamped to 0, giving empty lookup arrays instead of an
        // exception.
        int rawButtons = Math.max(0, controllerIndex.getNumRawButtons());
        int[] buttonForRawButton = new int[rawButtons];
        int[] axisForRawButton = new int[rawButtons];
        controllerIndex.getRawButtonOutputs(buttonForRawButton, axisForRawButton);
        pad.mappingCoverage = MappingCoverage.of(mappingEntry, buttonForRawButton, axisForRawButton);
        pad.coveredButtonMappings = mappingEntry.getButtonMappings()
                .toArray(new GamepadMappingModel.GamepadMappingEntry.ButtonMappingEntry[0]);
        pad.coveredAxisMappings = mappingEntry.getAxisMappings()
                .toArray(new GamepadMappingModel.GamepadMappingEntry.AxisMappingEntry[0]);
        // The entry and GUID are stored last, after the coverage and arrays are built. If reading
        // the raw outputs throws, the cache stays stale and is rebuilt on the next tick.
        pad.coveredMapping = mappingEntry;
        pad.coveredGuid = deviceGuid;
    }
}
