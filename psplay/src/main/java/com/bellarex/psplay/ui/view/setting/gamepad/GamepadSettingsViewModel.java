/*
 * Backs the gamepad settings screen: it reads and writes the remote gamepad preferences through
 * PreferenceManager, translating the UI's key strings to and from enum values, and runs an
 * interactive session that captures button combinations or axis directions for one controller.
 * Setting gamepadMappingState to ON replaces GamepadManager's input handler with
 * gamepadInputHandler and records the connected controller in gamepadMappingController; setting it
 * to OFF restores the root view's handler and clears the session fields. Within a session the view
 * arms a key through setWaitingForInputState; the handler picks that key up, snapshots buttons
 * already held so they are ignored, and publishes MAPPING_CREATED once it captures input. After
 * each capture, input is ignored until everything is released. Disconnecting or switching
 * controllers publishes a QUIT message, and saveGamepadMapping and deleteGamepadMapping persist or
 * remove the mapping for the current device GUID.
 */
package com.bellarex.psplay.ui.view.setting.gamepad;

import com.bellarex.psplay.gamepad.GamepadManager;
import com.bellarex.psplay.gamepad.NoControllerEventHandler;
import com.bellarex.psplay.gamepad.SteamDeviceIds;
import com.bellarex.psplay.gamepad.data.ControllerRemoteState;
import com.bellarex.psplay.preference.GamepadMappingModel;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.enumeration.GamepadMappingKey;
import com.bellarex.psplay.preference.enumeration.HandheldMotionMapping;
import com.bellarex.psplay.preference.enumeration.HapticFeedbackMode;
import com.bellarex.psplay.preference.enumeration.HapticFeedbackVibrationIntensity;
import com.bellarex.psplay.preference.enumeration.LightBarBehaviorMode;
import com.bellarex.psplay.ui.stage.StageManager;
import com.bellarex.psplay.util.GamepadUtil;
import com.bellarex.psplay.util.SystemIdentifierUtil;
import com.studiohartman.jamepad.ControllerAxis;
import com.studiohartman.jamepad.ControllerButton;
import com.studiohartman.jamepad.ControllerIndex;
import com.studiohartman.jamepad.ControllerUnpluggedException;

import de.saxsys.mvvmfx.ViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.tinylog.Logger;

public class GamepadSettingsViewModel implements ViewModel {

    private final PreferenceManager preferenceManager;

    /**
     * Starts at OFF; its listener does all the work of entering and leaving a mapping session. The
     * input handler also returns early while this is null.
     */
    private ObjectProperty<GamepadMappingState> gamepadMappingState;
    /**
     * Identity of the controller being mapped. Its listener publishes QUIT_GAMEPAD_MAPPING when it
     * is cleared or replaced by a different controller, and copies the GUID and name into
     * deviceGuid and deviceName only for the first non-null value.
     */
    private final ObjectProperty<GamepadMappingController> gamepadMappingController;
    /**
     * Read through getDeviceGuid, which yields an empty string while unset; saving, deleting and
     * lookups treat empty as "no device".
     */
    private final StringProperty deviceGuid;
    private final StringProperty deviceName;
    /**
     * When true, each capture leaves waitingForInput set so the next key can be captured without
     * the view re-arming listening; reset to false whenever mapping turns OFF.
     */
    private final BooleanProperty fullMapping;

    /**
     * Chooses between capturing input for a mapping and passing input to the root view. It is
     * volatile so that writes from setWaitingForInputState are visible to the input handler across
     * threads.
     */
    private volatile boolean waitingForInput;
    /**
     * Set when a mapped button/axis is captured; input is then ignored until all buttons, joysticks and
     * triggers are released.
     */
    private volatile boolean waitingForNoGamepadInteraction;
    /**
     * Hand-off slot from setWaitingForInputState to the input handler. The handler drains it with
     * getAndSet(null), so each armed key triggers exactly one held-input snapshot before capture
     * starts.
     */
    private final AtomicReference<GamepadMappingKey> pendingListeningKey = new AtomicReference<>();

    /**
     * Raw-button indices that were already held when mapping listening started. While one of these is held
     * it is ignored, so a button that was already pressed can't be bound.
     */
    private boolean[] ignoredRawButtons = new boolean[0];
    /**
     * Same role as ignoredRawButtons, indexed by ControllerButton ordinal and sized once for every
     * enum value.
     */
    private final boolean[] ignoredGamepadButtons = new boolean[ControllerButton.values().length];
    /**
     * Raw-button indices reported for built-in capacitive touch sensors. These are never bound as
     * digital buttons.
     */
    private boolean[] sensorRawButtons = new boolean[0];
    /**
     * Mapped-button counterpart of sensorRawButtons, indexed by ControllerButton ordinal; entries
     * are set for the sensors the current device reports.
     */
    private final boolean[] sensorGamepadButtons = new boolean[ControllerButton.values().length];
    /**
     * GUID the sensor tables were last built for; it starts as null so the first handler call
     * builds them.
     */
    private String sensorControlsDeviceGuid;

    /**
     * Fetched from StageManager once at construction. Input is forwarded to it when no mapping is
     * being captured, it is reinstalled in GamepadManager when mapping turns OFF, and a null value
     * makes the mapping handler do nothing.
     */
    private Consumer<ControllerIndex> rootViewGamepadInputHandler;

    /**
     * Array positions are significant: getDefaultHapticFeedbackValue and
     * getHapticFeedbackModeForString both treat index 0 as ENABLED, 1 as RUMBLE and 2 as DISABLED,
     * so reordering entries changes which mode is saved.
     */
    private final static String[] hapticFeedbackKeyStrings = new String[] {
            "hapticFeedbackEnabled",
            "hapticFeedbackRumble",
            "hapticFeedbackDisable"
    };

    /**
     * Index 0 to 3 correspond to WEAK, NORMAL, STRONG and VERY_STRONG in both directions of
     * conversion.
     */
    private final static String[] hapticFeedbackVibrationIntensityStrings = new String[] {
            "hapticFeedbackVibrationIntensityWeak",
            "hapticFeedbackVibrationIntensityNormal",
            "hapticFeedbackVibrationIntensityStrong",
            "hapticFeedbackVibrationIntensityVeryStrong"
    };

    /**
     * Index 0 to 3 correspond to IGNORE, CONTROLLER_ONLY, CONTROLLER_AND_UI and UI_ONLY in both
     * directions of conversion.
     */
    private final static String[] lightBarBehaviorKeyStrings = new String[] {
            "lightBarBehaviorIgnore",
            "lightBarBehaviorControllerOnly",
            "lightBarBehaviorControllerAndUi",
            "lightBarBehaviorUiOnly"
    };

    /**
     * Index 0 to 3 correspond to OFF, ROG_ALLY, ROG_ALLY_X and LEGION_GO in both directions of
     * conversion.
     */
    private final static String[] unknownHandheldMotionMappingKeyStrings = new String[] {
            "unknownHandheldMotionMappingOff",
            "unknownHandheldMotionMappingRogAlly",
            "unknownHandheldMotionMappingRogAllyX",
            "unknownHandheldMotionMappingLegionGo"
    };

    /**
     * Message names published to the view's subscribers. MAPPING_CREATED carries a
     * GamepadMappedButtonEvent or GamepadMappedAxisEvent, and MAPPING_DELETED carries the
     * GamepadMappingKey.
     */
    static final String QUIT_GAMEPAD_MAPPING = "QUIT_GAMEPAD_MAPPING";
    static final String QUIT_GAMEPAD_MAPPING_DISCONNECTED = "QUIT_GAMEPAD_MAPPING_DISCONNECTED";
    static final String MAPPING_CREATED = "MAPPING_CREATED";
    static final String MAPPING_DELETED = "MAPPING_DELETED";

    private final GamepadManager gamepadManager = GamepadManager.getInstance();

    /**
     * Only the buttons field of these two states is used here, to detect a change in button state
     * between handler calls.
     */
    private final ControllerRemoteState currentControllerState = new ControllerRemoteState();
    private final ControllerRemoteState lastControllerState = new ControllerRemoteState();

    /**
     * Key the next capture is attributed to; null means nothing is captured. It is set from
     * pendingListeningKey and cleared after each capture or on disarm.
     */
    private GamepadMappingKey currentGamepadMappingKey;

    /**
     * A single button must stay held for one second before it is mapped on its own, which leaves
     * time to add a second button for a combination.
     */
    private static final long SINGLE_BUTTON_HOLD_TIME_NANOS = java.util.concurrent.TimeUnit.SECONDS.toNanos(1);
    /**
     * An axis counts only beyond ±0.333: a reading of 0.5 is captured as +1, -0.4 as -1, and 0.3
     * is ignored.
     */
    private static final float AXIS_ACTIVATION_THRESHOLD = 0.333f;

    /**
     * Hold tracking for a single-button mapping; -1 and null mean no candidate is being timed.
     */
    private long firstButtonPressedTimestamp = -1L;
    private Integer firstButtonPressed = null;

    /* Gamepad button input handler */
    private final Consumer<ControllerIndex> gamepadInputHandler = controllerIndex -> {
        // Installed by enableGamepadButtonInputHandler and called by GamepadManager with the
        // controller. An unplugged exception anywhere below ends the call silently.
        try {
            if(rootViewGamepadInputHandler == null) {
                return;
            }
            if(gamepadMappingState == null) {
                return;
            }
            // Publishing does not return here; the rest of this call still runs for the current
            // input.
            if (!controllerIndex.isConnected() || !checkIfControllerIsStillTheSame(controllerIndex)) {
                publish(QUIT_GAMEPAD_MAPPING);
            }

            /* we need to handle 'back/select' button event globally to be able to stop gamepad mapping */
            boolean deleteActionButtonPressed = false;
            // Back-button detection compares against the previous call's state and only runs when
            // the state differs, and the stored state is updated only then.
            currentControllerState.buttons = GamepadUtil.getButtonStateFast(controllerIndex);
            if(currentControllerState.buttons != lastControllerState.buttons) {
                deleteActionButtonPressed = GamepadUtil.isBackActionButtonPressed(currentControllerState.buttons, lastControllerState.buttons);
                lastControllerState.buttons = currentControllerState.buttons;
            }
            // Must run before ignoreHeldInput, which consults the sensor tables so that touch
            // sensors never land on the ignore lists.
            refreshSensorButtons(controllerIndex);
            // A freshly armed key snapshots what is held and becomes the capture target; otherwise
            // entries on the ignore lists are dropped once their buttons are released.
            GamepadMappingKey listeningKey = pendingListeningKey.getAndSet(null);
            if (listeningKey == null) {
                stopIgnoringReleasedInput(controllerIndex);
            } else {
                ignoreHeldInput(controllerIndex);
                currentGamepadMappingKey = listeningKey;
            }

            if(waitingForInput) {
                /* Make sure gamepad buttons are released before we start listening */
                if(waitingForNoGamepadInteraction) {
                    /* check button press */
                    if(isAnyGamepadButtonPressed(controllerIndex)) {
                        return;
                    }
                    /* check joystick movement */
                    if(areJoysticksMoved(controllerIndex)) {
                        return;
                    }
                    /* Check axis buttons movement */
                    if(areAxisButtonPressed(controllerIndex)) {
                        return;
                    }
                    // Reached only when no unignored, non-sensor button is held, no stick is past
                    // 0.2 and no trigger is past 0.2. Capture then proceeds in this same call.
                    waitingForNoGamepadInteraction = false;
                }
                handleMappingInput(controllerIndex);
            }
            else {
                // Clears any hold timer so a half-timed single button cannot carry over into the
                // next listening round.
                resetMappingVariables();
                /* Make sure gamepad buttons are released before we start listening */
                if(waitingForNoGamepadInteraction) {
                    /* check button press */
                    if(isAnyGamepadButtonPressed(controllerIndex)) {
                        return;
                    }
                    /* check joystick movement */
                    if(areJoysticksMoved(controllerIndex)) {
                        return;
                    }
                    /* Check axis buttons movement */
                    if(areAxisButtonPressed(controllerIndex)) {
                        return;
                    }
                    // Same settle gate as the capture branch, so input that completed a capture is
                    // not forwarded to the root view while it is still held.
                    waitingForNoGamepadInteraction = false;
                }
                // The back action runs later on the JavaFX application thread; all other input
                // goes to the root view's handler unchanged.
                if(deleteActionButtonPressed) {
                    // Not listening for a mapping: handle the back action, otherwise pass the input through to the root view
                    Platform.runLater(GamepadUtil::handleBackSpaceActionButtonEvent);
                } else {
                    rootViewGamepadInputHandler.accept(controllerIndex);
                }
            }

        } catch (ControllerUnpluggedException ignored) {
        }
    };

    /**
     * Publishes the disconnect message, then unregisters itself so the message is sent once until
     * enableGamepadButtonInputHandler registers it again.
     */
    private final NoControllerEventHandler gamepadNoControllerConnectedHandler = () -> {
        publish(QUIT_GAMEPAD_MAPPING_DISCONNECTED);
        gamepadManager.removeNoGamepadConnectedInputHandler();
    };

    public enum GamepadMappingState {
        OFF,
        ON
    }

    /**
     * Identity of the mapped controller. Two values are equal only when GUID, name, product id and
     * vendor id all match, which is the test checkIfControllerIsStillTheSame and the controller
     * listener rely on.
     */
    public record GamepadMappingController(String deviceGuid, String deviceName, int productId, int vendorId) {

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            GamepadMappingController that = (GamepadMappingController) o;
            return vendorId == that.vendorId && productId == that.productId && Objects.equals(deviceGuid, that.deviceGuid) && Objects.equals(deviceName, that.deviceName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(deviceGuid, deviceName, productId, vendorId);
        }
    }

    /**
     * Index values of 1000 and above are raw-button indices offset by 1000; lower values are
     * ControllerButton ordinals, as produced by handleButtonInput.
     */
    public record GamepadMappedButtonEvent(GamepadMappingKey gamepadMappingKey, int[] buttonIndices) {

        /**
         * Joins indices with " + ", for example {1003, 5} gives "1003 + 5"; null or empty gives an
         * empty string.
         */
        public String getButtonIndicesAsString() {
            if(buttonIndices == null || buttonIndices.length == 0) {
              return "";
            }
            else if(buttonIndices.length == 1) {
                return String.valueOf(buttonIndices[0]);
            }
            else {
                return Arrays.stream(buttonIndices)
                        .mapToObj(String::valueOf)
                        .collect(Collectors.joining(" + "));
            }
        }
    }

    /**
     * The value field is the direction chosen by handleAxisInput, either +1 or -1.
     */
    public record GamepadMappedAxisEvent(GamepadMappingKey gamepadMappingKey, ControllerAxis controllerAxis, int value) {

        /**
         * Formats as sign, space, axis name, for example -1 on LEFTY gives "- LEFTY"; a value of
         * zero would format with "+".
         */
        public String getAxisIndicesAsString() {
            if(controllerAxis == null) {
                return "";
            }
            String sign = value >= 0 ? "+" : "-";
            return sign + " " + controllerAxis.name();
        }
    }

    /**
     * Builds the properties and wires the two listeners that drive a mapping session; nothing is
     * installed in GamepadManager until the state first changes to ON.
     */
    public GamepadSettingsViewModel() {
        this.preferenceManager = PreferenceManager.getInstance();
        this.rootViewGamepadInputHandler = StageManager.getInstance().getRootViewGamepadInputHandler();
        this.deviceGuid = new SimpleStringProperty();
        this.deviceName = new SimpleStringProperty();
        this.fullMapping = new SimpleBooleanProperty(false);
        this.gamepadMappingController = new SimpleObjectProperty<>();
        // JavaFX change listeners fire only when the new value differs by equals, so setting an
        // equal controller again does nothing here.
        this.gamepadMappingController.addListener((observableValue, oldValue, newValue) -> {
            if(newValue == null) {
                publish(QUIT_GAMEPAD_MAPPING);
                return;
            }
            // On a switch to a different controller the stored GUID and name keep the first
            // controller's values.
            if(oldValue != null && !Objects.equals(oldValue, newValue)) {
                /* Quit mapping if another gamepad is connected */
                publish(QUIT_GAMEPAD_MAPPING);
                return;
            }
            deviceGuid.setValue(newValue.deviceGuid);
            deviceName.setValue(newValue.deviceName);
        });
        // The initial OFF does not fire the listener; the reset below runs only on a change back
        // to OFF.
        this.gamepadMappingState = new SimpleObjectProperty<>(GamepadMappingState.OFF);
        this.gamepadMappingState.addListener((observable, oldState, newState) -> {
            if(GamepadMappingState.OFF.equals(newState)) {
                /* Reset GamepadButtonInputHandler */
                disableGamepadButtonInputHandler();
                // Clearing the controller triggers its listener, which publishes
                // QUIT_GAMEPAD_MAPPING if a controller had been recorded.
                this.gamepadMappingController.setValue(null);
                this.waitingForInput = false;
                this.pendingListeningKey.set(null);
                this.currentGamepadMappingKey = null;
                this.waitingForNoGamepadInteraction = false;
                this.fullMapping.setValue(false);
                // Allow gamepad to navigate back in root view if Mapping is turned off
                StageManager.getInstance().setRootViewAllowGamepadBackNavigation(true);
            }
            else if(GamepadMappingState.ON.equals(newState)) {
                // Prevent gamepad to navigate back in root view if Mapping is turned on
                StageManager.getInstance().setRootViewAllowGamepadBackNavigation(false);

                // The handler is installed before the controller is recorded. If no controller is
                // connected, gamepadMappingController stays null, the identity check in the
                // handler fails, and QUIT_GAMEPAD_MAPPING is published.
                enableGamepadButtonInputHandler();
                handleControllerConnection();
            }
        });
    }

    public ObjectProperty<GamepadMappingState> gamepadMappingStateProperty() {
        return gamepadMappingState;
    }

    public String getDeviceGuid() {
        return deviceGuid.getValueSafe();
    }

    public StringProperty deviceGuidProperty() {
        return deviceGuid;
    }

    public String getDeviceName() {
        return deviceName.getValueSafe();
    }

    public StringProperty deviceNameProperty() {
        return deviceName;
    }

    public boolean isFullMappingEnabled() {
        return fullMapping.get();
    }

    public BooleanProperty fullMappingProperty() {
        return fullMapping;
    }

    public String[] getHapticFeedbackKeyString() {
        return hapticFeedbackKeyStrings;
    }

    public String[] getHapticFeedbackVibrationIntensityString() {
        return hapticFeedbackVibrationIntensityStrings;
    }

    public String[] getLightBarBehaviorKeyString() {
        return lightBarBehaviorKeyStrings;
    }

    public String[] getUnknownHandheldMotionMappingKeyStrings() {
        return unknownHandheldMotionMappingKeyStrings;
    }

    /**
     * Maps the saved enum to its array string, for example LEGION_GO gives index 3; OFF and any
     * other value give index 0.
     */
    public String getDefaultUnknownHandheldMotionMappingValue() {
        String result;
        switch(preferenceManager.getRemotePreferenceModel().getUnknownHandheldMotionMapping()) {
            case ROG_ALLY -> result = unknownHandheldMotionMappingKeyStrings[1];
            case ROG_ALLY_X -> result = unknownHandheldMotionMappingKeyStrings[2];
            case LEGION_GO -> result = unknownHandheldMotionMappingKeyStrings[3];
            default -> result = unknownHandheldMotionMappingKeyStrings[0];
        }
        return result;
    }

    /**
     * Unrecognised strings, including null, are saved as OFF.
     */
    public void saveUnknownHandheldMotionMapping(String unknownHandheldMotionMapping) {
        preferenceManager.updateUnknownHandheldMotionMapping(getUnknownHandheldMotionMappingForString(unknownHandheldMotionMapping));
    }

    /**
     * RUMBLE gives index 1 and DISABLED index 2; ENABLED and any other value give index 0.
     */
    public String getDefaultHapticFeedbackValue() {
        String result;
        switch(preferenceManager.getRemotePreferenceModel().getHapticFeedbackMode()) {
            case RUMBLE -> result = hapticFeedbackKeyStrings[1];
            case DISABLED -> result = hapticFeedbackKeyStrings[2];
            default -> result = hapticFeedbackKeyStrings[0];
        }
        return result;
    }

    /**
     * NORMAL, STRONG and VERY_STRONG give index 1 to 3; WEAK and any other value give index 0.
     */
    public String getDefaultHapticFeedbackVibrationIntensity() {
        String result;
        switch(preferenceManager.getRemotePreferenceModel().getHapticFeedbackVibrationIntensity()) {
            case NORMAL -> result = hapticFeedbackVibrationIntensityStrings[1];
            case STRONG -> result = hapticFeedbackVibrationIntensityStrings[2];
            case VERY_STRONG -> result = hapticFeedbackVibrationIntensityStrings[3];
            default -> result = hapticFeedbackVibrationIntensityStrings[0];
        }
        return result;
    }

    /**
     * IGNORE, CONTROLLER_AND_UI and UI_ONLY give index 0, 2 and 3; CONTROLLER_ONLY and any other
     * value give index 1.
     */
    public String getDefaultLightBarBehaviorValue() {
        String result;
        switch(preferenceManager.getRemotePreferenceModel().getLightBarBehaviorMode()) {
            case IGNORE -> result = lightBarBehaviorKeyStrings[0];
            case CONTROLLER_AND_UI -> result = lightBarBehaviorKeyStrings[2];
            case UI_ONLY -> result = lightBarBehaviorKeyStrings[3];
            default -> result = lightBarBehaviorKeyStrings[1];
        }
        return result;
    }

    /**
     * The boolean getters below read the current remote preference model on every call rather than
     * caching values.
     */
    public boolean getDefaultMultiplayerValue() {
        return preferenceManager.getRemotePreferenceModel().isMultiplayerEnabled();
    }

    public boolean getDefaultDialogNavigationValue() {
        return preferenceManager.getRemotePreferenceModel().isDialogGamepadNavigationEnabled();
    }

    public boolean getDefaultRumbleValue() {
        return preferenceManager.getRemotePreferenceModel().isRumbleEnabled();
    }

    public boolean getDefaultAdaptiveTriggerValue() {
        return preferenceManager.getRemotePreferenceModel().useAdaptiveTriggers();
    }

    public boolean getDefaultBluetoothHapticFeedbackValue() {
        return preferenceManager.getRemotePreferenceModel().useBluetoothHapticFeedback();
    }

    public boolean getDefaultControllerMotionSensorsValue() {
        return preferenceManager.getRemotePreferenceModel().useControllerMotionSensors();
    }

    public boolean getDefaultSteamTrackpadsValue() {
        return preferenceManager.getRemotePreferenceModel().useSteamTrackpadsAsTouchpad();
    }

    public boolean getDefaultAdvancedHandheldFeatures() {
        return preferenceManager.getRemotePreferenceModel().isAdvancedHandheldFeaturesEnabled();
    }

    public boolean getDefaultVerticalHandheldGyroMode() {
        return preferenceManager.getRemotePreferenceModel().isVerticalHandheldGyroModeEnabled();
    }

    public boolean isHapticFeedbackModeSetToRumble() {
        return preferenceManager.getRemotePreferenceModel().getHapticFeedbackMode() == HapticFeedbackMode.RUMBLE;
    }

    /**
     * Strings not found in hapticFeedbackKeyStrings are saved as ENABLED.
     */
    public void saveHapticFeedbackMode(String hapticFeedbackMode) {
        preferenceManager.updateHapticFeedbackMode(getHapticFeedbackModeForString(hapticFeedbackMode));
    }

    /**
     * Strings not found in the intensity array are saved as WEAK, although resetSettings writes
     * NORMAL.
     */
    public void saveHapticFeedbackVibrationIntensity(String hapticFeedbackVibrationIntensity) {
        preferenceManager.updateHapticFeedbackVibrationIntensity(getHapticFeedbackVibrationIntensityForString(hapticFeedbackVibrationIntensity));
    }

    /**
     * Strings not found in lightBarBehaviorKeyStrings are saved as CONTROLLER_ONLY.
     */
    public void saveLightBarBehaviorMode(String lightBarBehaviorMode) {
        preferenceManager.updateLightBarBehaviorMode(getLightBarBehaviorModeForString(lightBarBehaviorMode));
    }

    public void saveMultiplayer(boolean multiplayerSupport) {
        preferenceManager.updateMultiplayerSupport(multiplayerSupport);
    }

    public void saveDialogNavigation(boolean dialogNavigation) {
        preferenceManager.updateDialogGamepadNavigation(dialogNavigation);
    }

    public void saveRumble(boolean useRumble) {
        preferenceManager.updateRumble(useRumble);
    }

    public void saveAdaptiveTriggers(boolean useAdaptiveTriggers) {
        preferenceManager.updateAdaptiveTriggers(useAdaptiveTriggers);
    }

    public void saveBluetoothHapticFeedback(boolean useBluetoothHapticFeedback) {
        preferenceManager.updateBluetoothHapticFeedback(useBluetoothHapticFeedback);
    }

    public void saveControllerMotionSensors(boolean useControllerMotionSensors) {
        preferenceManager.updateControllerMotionSensors(useControllerMotionSensors);
    }

    /**
     * True when the saved choice differs from the state GamepadManager reports as in use, for
     * example the preference is on while SDL handheld motion sensors are off.
     */
    public boolean isRestartRequiredForControllerMotionSensors() {
        /* Compare the persisted preference against what was actually activated at startup. */
        return preferenceManager.getRemotePreferenceModel().useControllerMotionSensors() != gamepadManager.isUsingSdlHandheldMotionSensors();
    }

    public void saveSteamTrackpads(boolean steamTrackpadsAsTouchpad) {
        preferenceManager.updateSteamTrackpadsAsTouchpad(steamTrackpadsAsTouchpad);
    }

    public void saveAdvancedHandheldFeatures(boolean advancedHandheldFeatures) {
        preferenceManager.updateAdvancedHandheldFeatures(advancedHandheldFeatures);
    }

    public void saveVerticalHandheldGyroMode(boolean verticalGyroHandheldMode) {
        preferenceManager.updateVerticalHandheldGyroMode(verticalGyroHandheldMode);
    }

    /**
     * Writes each default through its own update call; the view reads them back through the
     * getDefault methods.
     */
    public void resetSettings() {
        preferenceManager.updateHapticFeedbackMode(HapticFeedbackMode.ENABLED);
        preferenceManager.updateHapticFeedbackVibrationIntensity(HapticFeedbackVibrationIntensity.NORMAL);
        preferenceManager.updateLightBarBehaviorMode(LightBarBehaviorMode.CONTROLLER_ONLY);
        preferenceManager.updateMultiplayerSupport(true);
        preferenceManager.updateRumble(true);
        preferenceManager.updateAdaptiveTriggers(true);
        preferenceManager.updateBluetoothHapticFeedback(true);
        preferenceManager.updateControllerMotionSensors(false);
        preferenceManager.updateSteamTrackpadsAsTouchpad(true);
        // Advanced handheld features default to on only for known handhelds
        preferenceManager.updateAdvancedHandheldFeatures(SystemIdentifierUtil.isSteamDeck()
                || SystemIdentifierUtil.isRogAlly() || SystemIdentifierUtil.isLegionGo());
        preferenceManager.updateVerticalHandheldGyroMode(false);
        preferenceManager.updateDialogGamepadNavigation(true);
        preferenceManager.updateUnknownHandheldMotionMapping(HandheldMotionMapping.OFF);
    }

    /**
     * Returns {@code true} only while the current gamepad is connected.
     */
    public boolean isAnyControllerConnected() {
        // Any exception, including one from getting the current index, is reported as not
        // connected.
        try {
            ControllerIndex currentControllerIndex = gamepadManager.getCurrentControllerIndex();
            return currentControllerIndex.isConnected();
        }
        catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Arming leaves currentGamepadMappingKey untouched; the handler sets it on its next call when
     * it takes the pending key.
     */
    public void setWaitingForInputState(boolean value, GamepadMappingKey currentGamepadMappingKey) {
        if(value) {
            /* Arm a listener: publish the key for the poller to pick up & attribute the next capture. */
            pendingListeningKey.set(currentGamepadMappingKey);
        }
        else {
            /* Disarm and discard a still-pending begin so a stale key can't leak into a later listen. */
            pendingListeningKey.set(null);
            this.currentGamepadMappingKey = null;
        }
        this.waitingForInput = value;
    }

    /**
     * Only publishes MAPPING_DELETED; nothing is persisted until saveGamepadMapping or
     * deleteGamepadMapping is called.
     */
    public void handleRemoveMapping(GamepadMappingKey gamepadMappingKey) {
        publish(MAPPING_DELETED, gamepadMappingKey);
    }

    public void performCancelMapping() {
        publish(QUIT_GAMEPAD_MAPPING);
    }

    /**
     * Returns the result of createClone on the stored entry for the current GUID, or a new entry
     * built from the current GUID and name when none is stored.
     */
    public GamepadMappingModel.GamepadMappingEntry getGamepadEntry() {
        GamepadMappingModel.GamepadMappingEntry gamepadMappingEntry = preferenceManager.getGamepadMappingModel().
                getGamepadMappingModel(getDeviceGuid());
        return gamepadMappingEntry == null ?
                new GamepadMappingModel.GamepadMappingEntry(getDeviceGuid(), getDeviceName()) : gamepadMappingEntry.createClone();
    }

    public boolean isMappingForGamepadPresent() {
        // An empty GUID means no controller was recorded, so no lookup is attempted.
        if(getDeviceGuid().isEmpty()) {
            return false;
        }
        GamepadMappingModel.GamepadMappingEntry GamepadMappingEntry = preferenceManager.getGamepadMappingModel().
                getGamepadMappingModel(getDeviceGuid());
        return GamepadMappingEntry != null;
    }

    /**
     * Searches button mappings before axis mappings and formats the first match for the key; no
     * stored entry or no match gives an empty string.
     */
    public String getMappingValueForGamepadMappingKey(GamepadMappingKey gamepadMappingKey) {
        GamepadMappingModel.GamepadMappingEntry gamepadMappingEntry = preferenceManager.getGamepadMappingModel().
                getGamepadMappingModel(getDeviceGuid());

        if(gamepadMappingEntry == null) {
            return "";
        }

        Set<GamepadMappingModel.GamepadMappingEntry.ButtonMappingEntry> buttonMappings = gamepadMappingEntry.getButtonMappings();
        Set<GamepadMappingModel.GamepadMappingEntry.AxisMappingEntry> axisMappings = gamepadMappingEntry.getAxisMappings();

        for (GamepadMappingModel.GamepadMappingEntry.ButtonMappingEntry buttonMapping : buttonMappings) {
            if(Objects.equals(gamepadMappingKey, buttonMapping.getKey())) {
                int[] buttonIndices = buttonMapping.getButtonIndices();
                if(buttonIndices == null || buttonIndices.length == 0) {
                    return "";
                }
                // Stored indices keep the 1000 offset for raw buttons, so {1003, 5} is shown as
                // "1003 + 5".
                return Arrays.stream(buttonIndices)
                        .mapToObj(String::valueOf)
                        .collect(Collectors.joining(" + "));
            }
        }

        for(GamepadMappingModel.GamepadMappingEntry.AxisMappingEntry axisMapping : axisMappings) {
            if(Objects.equals(gamepadMappingKey, axisMapping.getKey())) {
                int controllerAxis = axisMapping.getControllerAxis();
                int value = axisMapping.getValue();
                String sign = value >= 0 ? "+" : "-";
                ControllerAxis[] values = ControllerAxis.values();
                // An axis number outside ControllerAxis range yields an empty string; otherwise it
                // is shown as sign plus name, for example -1 on axis 1 gives "- LEFTY".
                if(controllerAxis >= values.length) {
                    return "";
                }
                String axisName = ControllerAxis.values()[controllerAxis].name();
                return sign + " " + axisName;
            }
        }

        return "";
    }

    /**
     * Records the current controller's identity; if it is disconnected or any call throws,
     * gamepadMappingController is left unchanged.
     */
    private void handleControllerConnection() {
        try {
            ControllerIndex currentControllerIndex = gamepadManager.getCurrentControllerIndex();

            if (!currentControllerIndex.isConnected()) {
                return;
            }

            String deviceGuid = currentControllerIndex.getDeviceGuid();
            String deviceName = currentControllerIndex.getDeviceName();
            int productId = currentControllerIndex.getProductId();
            int vendorId = currentControllerIndex.getVendorId();
            this.gamepadMappingController.set(new GamepadMappingController(deviceGuid, deviceName, productId, vendorId));
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds the identity from the live controller and compares it with the recorded one; it is
     * false while nothing is recorded.
     */
    public boolean checkIfControllerIsStillTheSame(ControllerIndex currentControllerIndex) throws ControllerUnpluggedException {
        if(!currentControllerIndex.isConnected()) {
            return false;
        }
        String deviceGuid = currentControllerIndex.getDeviceGuid();
        String deviceName = currentControllerIndex.getDeviceName();
        int productId = currentControllerIndex.getProductId();
        int vendorId = currentControllerIndex.getVendorId();
        GamepadMappingController gamepadMappingController = new GamepadMappingController(deviceGuid, deviceName, productId, vendorId);
        return Objects.equals(gamepadMappingController, this.gamepadMappingController.get());
    }

    /**
     * Registers the disconnect handler first, then takes over input.
     */
    private void enableGamepadButtonInputHandler() {
        this.gamepadManager.setNoGamepadConnectedInputHandler(gamepadNoControllerConnectedHandler);
        this.gamepadManager.setGamepadInputHandler(this.gamepadInputHandler);
    }

    /**
     * Hands input back to the root view and drops the disconnect handler.
     */
    private void disableGamepadButtonInputHandler() {
        this.gamepadManager.setGamepadInputHandler(rootViewGamepadInputHandler);
        this.gamepadManager.removeNoGamepadConnectedInputHandler();
    }

    /**
     * The four stick keys capture only axes, L2 and R2 try axes then buttons, and all other keys
     * capture only buttons.
     */
    private void handleMappingInput(ControllerIndex controllerIndex) throws ControllerUnpluggedException {
        GamepadMappingKey gamepadMappingKey = currentGamepadMappingKey;

        if(gamepadMappingKey == null) {
            // Some events where still emitted via the gamepadInputHandler, although we aren't waiting for input anymore
            return;
        }

        /* Joystick */
        if(GamepadMappingKey.LEFT_JOYSTICK_RIGHT.equals(gamepadMappingKey) ||
                GamepadMappingKey.LEFT_JOYSTICK_UP.equals(gamepadMappingKey) ||
                GamepadMappingKey.RIGHT_JOYSTICK_RIGHT.equals(gamepadMappingKey) ||
                GamepadMappingKey.RIGHT_JOYSTICK_UP.equals(gamepadMappingKey)) {

            handleAxisInput(controllerIndex);
        }
        /* Axis/Triggers */
        else if(GamepadMappingKey.L2.equals(gamepadMappingKey) || GamepadMappingKey.R2.equals(gamepadMappingKey)) {
            /* First check axis button */
            handleAxisInput(controllerIndex);
            /* Secondly check for buttons mapped as axis button (eg. left & right triggers on xbox 360 controller) */
            handleButtonInput(controllerIndex);
        }
        /* Others */
        else {
            handleButtonInput(controllerIndex);
        }
    }

    /**
     * Axes are scanned in ControllerAxis order and the first one past the threshold is published,
     * so at most one axis is captured per call.
     */
    private void handleAxisInput(ControllerIndex controllerIndex) throws ControllerUnpluggedException {
        float axisThreshold = AXIS_ACTIVATION_THRESHOLD;

        /* check if axis button was triggered */
        for (ControllerAxis axis : ControllerAxis.values()) {
            float value = controllerIndex.getAxisStateFast(axis);
            if (value > axisThreshold) {
                publishMappedAxis(axis, 1);
                return;
            } else if (value < -axisThreshold) {
                publishMappedAxis(axis, -1);
                return;
            }
        }
    }

    /**
     * Raw buttons are scanned first, and standard buttons only when no raw button qualifies. For
     * example, raw 3 plus raw 7 publish {1003, 1007} at once, while raw 3 alone is stored and
     * published as {1003} on a later call at least one second later.
     */
    private void handleButtonInput(ControllerIndex controllerIndex) throws ControllerUnpluggedException {
        long now = System.nanoTime();

        /* Collect up to two pressed buttons, raw buttons first (offset by 1000), skipping ignored and sensor
        buttons. Two buttons map the combination immediately; a single button maps once it has been held
        for a second. */
        List<Integer> pressedButtons = new ArrayList<>(2);
        int numRawButtons = controllerIndex.getNumRawButtons();
        for (int i = 0; i < numRawButtons; i++) {
            if (controllerIndex.getRawButtonPressed(i) && !isRawButtonIgnored(i) && !isSensorRawButton(i)) {
                // The 1000 offset keeps raw indices apart from ControllerButton ordinals, which
                // are far smaller.
                int offsetRawButtonIndex = 1000 + i;
                pressedButtons.add(offsetRawButtonIndex);
                if (pressedButtons.size() >= 2) {
                    break;
                }
            }
        }
        if (pressedButtons.isEmpty()) {
            ControllerButton[] buttons = ControllerButton.values();
            for (int i = 0; i < buttons.length; i++) {
                if (controllerIndex.isButtonPressedFast(buttons[i]) && !ignoredGamepadButtons[i] && !sensorGamepadButtons[i]) {
                    pressedButtons.add(i);
                    if (pressedButtons.size() >= 2) {
                        break;
                    }
                }
            }
        }

        // Releasing everything drops the hold candidate, so the one-second hold restarts on the
        // next press.
        if (pressedButtons.isEmpty()) {
            resetMappingVariables();
            return;
        }
        if (pressedButtons.size() == 2) {
            publishMappedButtons(new int[] {pressedButtons.get(0), pressedButtons.get(1)});
            return;
        }

        int currentlyPressed = pressedButtons.get(0);
        // Integer is unboxed for this comparison; a different single button replaces the candidate
        // and restarts the timer.
        if (firstButtonPressed != null && firstButtonPressed == currentlyPressed) {
            if (now - firstButtonPressedTimestamp >= SINGLE_BUTTON_HOLD_TIME_NANOS) {
                publishMappedButtons(new int[]{firstButtonPressed});
            }
        }
        else {
            firstButtonPressed = currentlyPressed;
            firstButtonPressedTimestamp = now;
        }
    }

    /**
     * Publishes with the current key first, then arms the settle gate, keeps listening only in
     * full mapping mode, and clears the key and hold timer so no further input is attributed to
     * it.
     */
    private void publishMappedAxis(ControllerAxis controllerAxis, int value) {
        publish(MAPPING_CREATED, new GamepadMappedAxisEvent(currentGamepadMappingKey, controllerAxis, value));
        waitingForNoGamepadInteraction = true;
        waitingForInput = isFullMappingEnabled();
        currentGamepadMappingKey = null;
        resetMappingVariables();
    }

    /**
     * Same post-capture sequence as publishMappedAxis, for button captures.
     */
    private void publishMappedButtons(int[] buttons) {
        publish(MAPPING_CREATED, new GamepadMappedButtonEvent(currentGamepadMappingKey, buttons));
        waitingForNoGamepadInteraction = true;
        waitingForInput = isFullMappingEnabled();
        currentGamepadMappingKey = null;
        resetMappingVariables();
    }

    private void resetMappingVariables() {
        firstButtonPressedTimestamp = -1L;
        firstButtonPressed = null;
    }

    /**
     * Ignored and sensor buttons do not count, so a button held since listening began, or a
     * resting touch sensor, cannot keep the settle gate closed.
     */
    private boolean isAnyGamepadButtonPressed(ControllerIndex controllerIndex) throws ControllerUnpluggedException {
        ControllerButton[] buttons = ControllerButton.values();
        for (int i = 0; i < buttons.length; i++) {
            if (!ignoredGamepadButtons[i] && !sensorGamepadButtons[i] && controllerIndex.isButtonPressedFast(buttons[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the connected device changes, re-derives which of its buttons are capacitive touch sensors,
     * so they are left out of the mapping.
     */
    private void refreshSensorButtons(ControllerIndex controllerIndex) throws ControllerUnpluggedException {
        // Tables are rebuilt only when the GUID changes, so repeated calls for the same device
        // cost one comparison.
        String deviceGuid = controllerIndex.getControllerGuid();
        if (Objects.equals(deviceGuid, sensorControlsDeviceGuid)) {
            return;
        }
        sensorControlsDeviceGuid = deviceGuid;

        SteamDeviceIds.CapacitiveControls capacitiveControls = SteamDeviceIds.getCapacitiveControls(controllerIndex.getVendorId(), controllerIndex.getProductId());
        List<String> sensors = new ArrayList<>();
        Arrays.fill(sensorGamepadButtons, false);
        // Reset wholesale: only the current device's sensor offsets are treated as sensors.
        sensorRawButtons = new boolean[sensorRawButtonCapacity(capacitiveControls)];

        // Only sensors the controller reports as available are marked. A raw index outside the
        // table still marks the mapped button but not a raw entry.
        for (Map.Entry<Integer, ControllerButton> sensor : capacitiveControls.sensorsByRawButtonIndex().entrySet()) {
            if (!controllerIndex.isButtonAvailable(sensor.getValue())) {
                // Skip sensors this controller doesn't report
                continue;
            }
            int rawButtonIndex = sensor.getKey();
            if (rawButtonIndex >= 0 && rawButtonIndex < sensorRawButtons.length) {
                sensorRawButtons[rawButtonIndex] = true;
            }
            sensorGamepadButtons[sensor.getValue().ordinal()] = true;
            sensors.add(rawButtonIndex + "/" + sensor.getValue().name());
        }
        if (!sensors.isEmpty()) {
            Collections.sort(sensors);
            Logger.info("[Gamepad mapping]: \"{}\" reports capacitive sensors as buttons, leaving them out of the mapping, raw/mapped={}",
                    controllerIndex.getName(), sensors);
        }
    }

    /**
     * Size is the largest raw index plus one, for example indices {12, 15} give 16; no indices
     * give 0.
     */
    private static int sensorRawButtonCapacity(SteamDeviceIds.CapacitiveControls capacitiveControls) {
        int capacity = 0;
        for (int rawButtonIndex : capacitiveControls.rawButtonIndices()) {
            capacity = Math.max(capacity, rawButtonIndex + 1);
        }
        return capacity;
    }

    /**
     * Indices beyond the table are treated as ordinary buttons.
     */
    private boolean isSensorRawButton(int rawButtonIndex) {
        return rawButtonIndex < sensorRawButtons.length && sensorRawButtons[rawButtonIndex];
    }

    /**
     * Every entry is overwritten, so the earlier snapshot is replaced; a negative button count
     * produces an empty table.
     */
    private void ignoreHeldInput(ControllerIndex controllerIndex) throws ControllerUnpluggedException {
        /* Snapshot whatever is already held so it cannot be captured. */
        int rawButtonCount = controllerIndex.getNumRawButtons();
        if (ignoredRawButtons.length != rawButtonCount) {
            ignoredRawButtons = new boolean[Math.max(rawButtonCount, 0)];
        }
        /* Capacitive touch sensors are not put on this list; they are excluded separately. */
        List<Integer> heldRawButtons = new ArrayList<>();
        for (int i = 0; i < ignoredRawButtons.length; i++) {
            ignoredRawButtons[i] = !isSensorRawButton(i) && controllerIndex.getRawButtonPressed(i);
            if (ignoredRawButtons[i]) {
                heldRawButtons.add(i);
            }
        }
        List<String> heldGamepadButtons = new ArrayList<>();
        ControllerButton[] buttons = ControllerButton.values();
        for (int i = 0; i < buttons.length; i++) {
            ignoredGamepadButtons[i] = !sensorGamepadButtons[i] && controllerIndex.isButtonPressedFast(buttons[i]);
            if (ignoredGamepadButtons[i]) {
                heldGamepadButtons.add(buttons[i].name());
            }
        }
        if (!heldRawButtons.isEmpty() || !heldGamepadButtons.isEmpty()) {
            Logger.info("[Gamepad mapping]: ignoring buttons that were already down, raw={} mapped={}{}",
                    heldRawButtons, heldGamepadButtons, describeMovedAxes(controllerIndex));
        }
    }

    /**
     * Used only for logging; it uses the 0.2 threshold and returns an empty string if the
     * controller is unplugged so logging cannot throw.
     */
    private static String describeMovedAxes(ControllerIndex controllerIndex) {
        List<String> movedAxes = new ArrayList<>();
        try {
            for (ControllerAxis axis : ControllerAxis.values()) {
                if (Math.abs(controllerIndex.getAxisStateFast(axis)) >= 0.2f) {
                    movedAxes.add(axis.name());
                }
            }
        } catch (ControllerUnpluggedException e) {
            return "";
        }
        return movedAxes.isEmpty() ? "" : " axesOffCentre=" + movedAxes;
    }

    /**
     * Only clears entries, never sets them, so a released button becomes capturable even if it is
     * pressed again. The loop bound is the smaller of the table size and the live count.
     */
    private void stopIgnoringReleasedInput(ControllerIndex controllerIndex) throws ControllerUnpluggedException {
        int rawButtonCount = Math.min(ignoredRawButtons.length, controllerIndex.getNumRawButtons());
        for (int i = 0; i < rawButtonCount; i++) {
            if (ignoredRawButtons[i] && !controllerIndex.getRawButtonPressed(i)) {
                ignoredRawButtons[i] = false;
            }
        }
        ControllerButton[] buttons = ControllerButton.values();
        for (int i = 0; i < buttons.length; i++) {
            if (ignoredGamepadButtons[i] && !controllerIndex.isButtonPressedFast(buttons[i])) {
                ignoredGamepadButtons[i] = false;
            }
        }
    }

    /**
     * Indices beyond the snapshot table are treated as not ignored.
     */
    private boolean isRawButtonIgnored(int rawButtonIndex) {
        return rawButtonIndex < ignoredRawButtons.length && ignoredRawButtons[rawButtonIndex];
    }

    /**
     * Uses 0.2, lower than the 0.333 capture threshold, so a stick resting at 0.25 blocks the
     * settle gate even though it would never be captured.
     */
    private boolean areJoysticksMoved(ControllerIndex controllerIndex) throws ControllerUnpluggedException {
        float joystickThreshold = 0.2f;
        float lx = controllerIndex.getAxisStateFast(ControllerAxis.LEFTX);
        float ly = controllerIndex.getAxisStateFast(ControllerAxis.LEFTY);
        float rx = controllerIndex.getAxisStateFast(ControllerAxis.RIGHTX);
        float ry = controllerIndex.getAxisStateFast(ControllerAxis.RIGHTY);
        return Math.abs(lx) >= joystickThreshold ||
                Math.abs(ly) >= joystickThreshold ||
                Math.abs(rx) >= joystickThreshold ||
                Math.abs(ry) >= joystickThreshold;
    }

    /**
     * Only the two trigger axes are checked here; the sticks are handled by areJoysticksMoved.
     */
    private boolean areAxisButtonPressed(ControllerIndex controllerIndex) throws ControllerUnpluggedException {
        float triggerAxisThreshold = 0.2F;
        float leftTriggerValue = controllerIndex.getAxisStateFast(ControllerAxis.TRIGGERLEFT);
        float rightTriggerValue = controllerIndex.getAxisStateFast(ControllerAxis.TRIGGERRIGHT);
        return  Math.abs(leftTriggerValue) >= triggerAxisThreshold ||
                        Math.abs(rightTriggerValue) >= triggerAxisThreshold;
    }

    /**
     * Null or unknown strings resolve to ENABLED, because Objects.equals matches none of the array
     * entries.
     */
    private HapticFeedbackMode getHapticFeedbackModeForString(String hapticFeedbackMode) {
        HapticFeedbackMode result = null;
        if(Objects.equals(hapticFeedbackMode, hapticFeedbackKeyStrings[0])) {
            result = HapticFeedbackMode.ENABLED;
        }
        else if(Objects.equals(hapticFeedbackMode, hapticFeedbackKeyStrings[1])) {
            result = HapticFeedbackMode.RUMBLE;
        }
        else if(Objects.equals(hapticFeedbackMode, hapticFeedbackKeyStrings[2])) {
            result = HapticFeedbackMode.DISABLED;
        }
        return result == null ? HapticFeedbackMode.ENABLED : result;
    }

    /**
     * Index 0 is never compared; it and any unknown string fall through to OFF.
     */
    private HandheldMotionMapping getUnknownHandheldMotionMappingForString(String unknownHandheldMotionMapping) {
        HandheldMotionMapping result = null;
        if(Objects.equals(unknownHandheldMotionMapping, unknownHandheldMotionMappingKeyStrings[1])) {
            result = HandheldMotionMapping.ROG_ALLY;
        }
        else if(Objects.equals(unknownHandheldMotionMapping, unknownHandheldMotionMappingKeyStrings[2])) {
            result = HandheldMotionMapping.ROG_ALLY_X;
        }
        else if(Objects.equals(unknownHandheldMotionMapping, unknownHandheldMotionMappingKeyStrings[3])) {
            result = HandheldMotionMapping.LEGION_GO;
        }

        return result == null ? HandheldMotionMapping.OFF : result;
    }

    /**
     * Null or unknown strings resolve to CONTROLLER_ONLY.
     */
    private LightBarBehaviorMode getLightBarBehaviorModeForString(String lightBarBehaviorMode) {
        LightBarBehaviorMode result = null;
        if(Objects.equals(lightBarBehaviorMode, lightBarBehaviorKeyStrings[0])) {
            result = LightBarBehaviorMode.IGNORE;
        }
        else if(Objects.equals(lightBarBehaviorMode, lightBarBehaviorKeyStrings[1])) {
            result = LightBarBehaviorMode.CONTROLLER_ONLY;
        }
        else if(Objects.equals(lightBarBehaviorMode, lightBarBehaviorKeyStrings[2])) {
            result = LightBarBehaviorMode.CONTROLLER_AND_UI;
        }
        else if(Objects.equals(lightBarBehaviorMode, lightBarBehaviorKeyStrings[3])) {
            result = LightBarBehaviorMode.UI_ONLY;
        }
        return result == null ? LightBarBehaviorMode.CONTROLLER_ONLY : result;
    }

    /**
     * Null or unknown strings resolve to WEAK.
     */
    private HapticFeedbackVibrationIntensity getHapticFeedbackVibrationIntensityForString(String hapticFeedbackVibrationIntensity) {
        HapticFeedbackVibrationIntensity result = null;
        if(Objects.equals(hapticFeedbackVibrationIntensity, hapticFeedbackVibrationIntensityStrings[0])) {
            result = HapticFeedbackVibrationIntensity.WEAK;
        }
        else if(Objects.equals(hapticFeedbackVibrationIntensity, hapticFeedbackVibrationIntensityStrings[1])) {
            result = HapticFeedbackVibrationIntensity.NORMAL;
        }
        else if(Objects.equals(hapticFeedbackVibrationIntensity, hapticFeedbackVibrationIntensityStrings[2])) {
            result = HapticFeedbackVibrationIntensity.STRONG;
        }
        else if(Objects.equals(hapticFeedbackVibrationIntensity, hapticFeedbackVibrationIntensityStrings[3])) {
            result = HapticFeedbackVibrationIntensity.VERY_STRONG;
        }
        return result == null ? HapticFeedbackVibrationIntensity.WEAK : result;
    }

    /**
     * Without a recorded device nothing is stored. Otherwise the entry is placed under the current
     * GUID and the whole mapping model is saved.
     */
    public void saveGamepadMapping(GamepadMappingModel.GamepadMappingEntry gamepadMappingEntry) {
        String deviceGuid = getDeviceGuid();
        if(deviceGuid.isEmpty()) {
            return;
        }
        preferenceManager.getGamepadMappingModel().putGamepadMappingModel(deviceGuid, gamepadMappingEntry);
        preferenceManager.saveGamepadMappingModel();
    }

    /**
     * Removes the current GUID's entry and saves the model; with no recorded device it does
     * nothing.
     */
    public void deleteGamepadMapping() {
        String deviceGuid = getDeviceGuid();
        if(deviceGuid.isEmpty()) {
            return;
        }
        this.preferenceManager.getGamepadMappingModel().removeGamepadMappingModel(deviceGuid);
        this.preferenceManager.saveGamepadMappingModel();
    }

}
