package com.bellarex.psplay.ui.view.remote;
import com.bellarex.psplay.data.GameLaunchRequest;
import com.bellarex.psplay.gamepad.GamepadManager;
import com.bellarex.psplay.gamepad.HandheldMotionFrame;
import com.bellarex.psplay.gamepad.MultiPadGamepadHandler;
import com.bellarex.psplay.gamepad.data.ControllerRemoteState;
import com.bellarex.psplay.gamepad.haptic.DualSenseBtHapticCoordinator;
import com.bellarex.psplay.gamepad.haptic.SteamHapticCoordinator;
import com.bellarex.psplay.gamepad.multiplayer.PadRoster;
import com.bellarex.psplay.preference.CustomSettingsModel;
import com.bellarex.psplay.preference.GamepadMappingModel;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.RemotePreferenceModel;
import com.bellarex.psplay.preference.TokenModel;
import com.bellarex.psplay.preference.enumeration.HapticFeedbackMode;
import com.bellarex.psplay.preference.enumeration.LightBarBehaviorMode;
import com.bellarex.psplay.preference.enumeration.NeuralRendering;
import com.bellarex.psplay.stats.StreamPerformanceOverlay;
import com.bellarex.psplay.system.HighResolutionTimerLock;
import com.bellarex.psplay.ui.gamepad.TouchPadDataListener;
import com.bellarex.psplay.ui.view.web.PsnLoginViewModel;
import com.bellarex.psplay.util.PsnPhoneLinkService;
import com.bellarex.psplay.video.decoder.VideoDecoder;
import com.bellarex.psplay.video.decoder.VideoDecoderEventListener;
import com.bellarex.remoteplay.connection.PSConnectionHandler;
import com.bellarex.remoteplay.connection.PSConnectionListener;
import com.bellarex.remoteplay.data.VideoHeaderInfo;
import com.bellarex.remoteplay.discovery.PSDiscoveryErrorInfo;
import com.bellarex.remoteplay.discovery.PSDiscoveryHandler;
import com.bellarex.remoteplay.discovery.PSDiscoveryListener;
import com.bellarex.remoteplay.discovery.PSDiscoveryModel;
import com.bellarex.remoteplay.handler.video.VideoFrameDataBus;
import com.bellarex.remoteplay.registration.PSRegistrationModel;
import com.bellarex.remoteplay.setting.StreamSettings;
import com.bellarex.streamutils.hid.HidApiManager;
import com.bellarex.streamutils.hid.data.MotionData;
import com.bellarex.streamutils.windows.WindowsSensors;
import com.studiohartman.jamepad.ControllerAxis;
import com.studiohartman.jamepad.ControllerButton;
import com.studiohartman.jamepad.ControllerIndex;

import de.saxsys.mvvmfx.ViewModel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Duration;
import javax.sound.sampled.TargetDataLine;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.tinylog.Logger;

public class RemoteViewModel implements ViewModel, PSConnectionListener, VideoDecoderEventListener, TouchPadDataListener {

    private final PSRegistrationModel psRegistrationModel;
    private volatile String psIpAddress;
    private TokenModel.TokenInfo tokenInfo;
    // Game to launch on the console; null when no game launch is requested
    private final GameLaunchRequest gameLaunchRequest;
    private static final int MAX_GAME_LAUNCH_CONSOLE_SEARCHES = 1;
    private static final int GAME_LAUNCH_CONSOLE_SEARCH_TIMEOUT_IN_MS = 5000;
    private static final int CONSOLE_STANDBY_STATUS = 0x26c;
    // Discovery search used to find the console for a game launch
    private PSDiscoveryHandler gameLaunchDiscoveryHandler;
    private int gameLaunchConsoleSearches = 0;
    private boolean gameLaunchConsoleAnswered = false;
    private boolean gameLaunchConnected = false;
    private boolean gameLaunchReportedStarted = false;
    private boolean loginPinSent = false;
    private boolean gameLaunchRetrySent = false;

    private final PSDiscoveryListener gameLaunchDiscoveryListener = new PSDiscoveryListener() {
        @Override
        public void onPSFound(List<PSDiscoveryModel> psDiscoveryModels) {
            Platform.runLater(() -> handleGameLaunchSearchResult(psDiscoveryModels));
        }

        @Override
        public void onPSNotFound() {
            Platform.runLater(RemoteViewModel.this::handleGameLaunchSearchMiss);
        }

        @Override
        public void onPSDiscoveryError(PSDiscoveryErrorInfo psDiscoveryErrorInfo) {
            Logger.warn("[GAME LAUNCH]: The search for the console failed with {}", psDiscoveryErrorInfo.getErrorType());
            Platform.runLater(RemoteViewModel.this::handleGameLaunchDiscoveryError);
        }

        @Override
        public void onPSWakeupSent(String ipAddress, boolean directConnect) {
            Platform.runLater(() -> connectToGameLaunchConsole(ipAddress));
        }
    };
    private CustomSettingsModel.ConnectionType connectionType;
    private final Consumer<AVFrame> rendererCallback;
    // StreamSettings can be changed in real time so it is marked volatile
    private volatile StreamSettings streamSettings;
    private final VideoDecoder videoDecoder;
    private final boolean showStreamPerformanceOverlay;
    private final Supplier<String> streamPerformanceUpscalingLabel;
    private final boolean useNeuralRendering;
    private final NeuralRendering dlssMode;
    private volatile StreamPerformanceOverlay streamPerformanceOverlay;
    private final PreferenceManager preferenceManager;
    private final RemotePreferenceModel remotePreferenceModel;
    private final GamepadManager gamepadManager = GamepadManager.getInstance();
    private final HighResolutionTimerLock highResolutionTimerLock = new HighResolutionTimerLock();
    private final PSConnectionHandler connectionHandler;
    private final VideoFrameDataBus videoFrameDataBus;

    // Variables indicating the state of the underlying native components
    private boolean decoderStarted = false;
    private boolean remotePlayStarted = false;
    private volatile boolean isDisposed = false;
    private volatile boolean resolutionPayloadReceived = false;

    // Marked volatile as it used in other threads
    private volatile boolean successfullyEstablishedSession = false;
    private volatile boolean controllerConnectedCommandSent = false;

    private final boolean isBitstreamParsingEnabled;
    // Minimum interval between IDR requests caused by damaged frames
    private static final long DAMAGED_FRAME_IDR_REQUEST_INTERVAL_NANOS = 100_000_000L; // 100 ms
    private long lastDamagedFrameIdrRequestNanos = 0L;

    // Dedicated Video Thread
    private Thread videoCodecProcessingThread;
    // Dedicated Audio Record Thread
    private Thread audioRecordingProcessingThread;

    private volatile boolean micRequestSent = false;

    // Indicates whether the Opus library has been initialized
    private volatile boolean opusLibInitialized = false;

    // Indicates that the audio recording thread is paused
    private volatile boolean audioThreadPaused = false;

    private volatile int usedTakionVersion;

    // Light bar color value meaning that no color is set
    static final int LIGHT_BAR_COLOR_NONE = 0;

    // Remote Play effect intensities: 1 = strong, 2 = medium, 3 = weak. Defaults to strong.
    private volatile byte remotePlayHapticIntensity = 1;
    private volatile byte remotePlayAdaptiveTriggerIntensity = 1;

    private static final byte REMOTE_PLAY_EFFECT_INTENSITY_OFF = 0;
    private static final byte REMOTE_PLAY_EFFECT_INTENSITY_STRONG = 1;
    private static final byte REMOTE_PLAY_EFFECT_INTENSITY_MEDIUM = 2;
    private static final byte REMOTE_PLAY_EFFECT_INTENSITY_WEAK = 3;

    // Duration (ms) of rumble pulses derived from haptic feedback
    private static final int HAPTIC_DERIVED_RUMBLE_DURATION_MS = 150;

    // Minimum interval between checks for HID controller candidates
    private static final long HID_CANDIDATE_CHECK_INTERVAL_NANOS = 1_000_000_000L; // ~1 s

    // Microphone for recording audio samples
    private TargetDataLine microphone;

    private volatile int noneGamepadButtons;
    // Indicates whether rumble feedback is enabled
    private final boolean isRumbleEnabled;
    // Indicates whether adaptive trigger support has been requested by the user
    private final boolean areAdaptiveTriggersEnabled;
    // Indicates the haptic feedback configuration by the user on the GUI
    private final HapticFeedbackMode hapticFeedbackMode;
    // Indicates the light bar behavior configuration by the user on the GUI
    private final LightBarBehaviorMode lightBarBehaviorMode;
    // Indicates the default haptic feedback vibration intensity
    private final double hapticFeedbackVibrationIntensity;
    // Indicates whether the exit hotkey has been pressed
    private boolean exitHotKeyPressed = false;
    // Indicates that an end stream hotkey has been pressed
    private boolean useEndStreamShortcut = false;

    // Zero point of the accelerometer
    private final float[] accelZero = new float[3];
    private static final float STANDARD_GRAVITY = 9.80665f;

    private static final long MAX_MICROSECONDS_WITHOUT_SAMPLE_TIME = 100_000L;
    private static final long MAX_MICROSECONDS_OF_TURN_RATE = 250_000L;

    private volatile int sensorResetIndex = 0;

    private volatile HidApiManager hidApiManager;
    private final boolean useHidHandheldMotion;
    private volatile SteamHapticCoordinator steamHapticCoordinator;
    private volatile DualSenseBtHapticCoordinator dualSenseBtHapticCoordinator;
    private final boolean bluetoothDualSenseHapticsWanted;
    // Guards the startup and teardown state of the HID services
    private final Object hidStartupLock = new Object();
    private boolean hidServicesTornDown = false;
    private boolean hidStartupInFlight = false;
    private volatile boolean hidStartupFailed = false;
    // Initialized one interval back so that the first check runs immediately
    private volatile long lastHidCandidateCheckNanos = System.nanoTime() - HID_CANDIDATE_CHECK_INTERVAL_NANOS;
    private final boolean useSteamTrackpadsAsTouchpad;
    // Neutral (released) touch state
    private static final ControllerRemoteState.RemoteTouchState UNTOUCHED_TOUCH_STATE = new ControllerRemoteState.RemoteTouchState(false, 0, 0);
    private long controllerPollToken = 0L;

    private final WindowsSensors windowsSensors;
    private final Thread windowSensorDataThread;
    private final MotionData hidMotionData = new MotionData();
    private final float[] windowsSensorAccel = {0f, 0.981f, 0f};
    private final float[] windowsSensorGyro = {0f, 0f, 0f};
    private final float[] fusedMotionAccel = new float[3];
    private final float[] fusedMotionGyro = new float[3];
    private long fusedGyroSampleTime = Long.MIN_VALUE;
    private final float[] fusedGyroSample = new float[3];
    private long fusedGyroSampleSeenMicros;
    private final HandheldMotionFrame.Mount handheldMotionMount = HandheldMotionFrame.mountOfThisMachine();
    private final HandheldMotionFrame.Mount unknownHandheldMotionMount = gamepadManager.getUnknownHandheldMotionMount();
    private boolean loggedFusedMotionMount;

    // The PIN entered into the PIN dialog
    private final StringProperty pinString = new SimpleStringProperty("");
    // Indicates whether the PIN dialog is currently open
    private volatile boolean isPinDialogOpen = false;
    // Callback executed once a PIN has been entered
    private Runnable pinEnterCallback = null;
    // Indicates whether the stored login PIN was already tried.
    // It just indicates that the confirmation was performed, not that the correct login PIN was entered.
    private boolean storedLoginPinTried = false;

    private final Set<String> availableMappings = new HashSet<>();
    private GamepadMappingModel gamepadMappingModel = null;

    private static final ControllerAxis[] CONTROLLER_AXIS = ControllerAxis.values();

    private Timer demoTimer;

    static final String ON_PS_CONNECTED = "ON_PS_CONNECTED";
    static final String ON_PS_NAT_TESTING = "ON_PS_NAT_TESTING";
    static final String ON_PS_REMOTE_CONNECTING = "ON_PS_REMOTE_CONNECTING";
    static final String ON_PS_LINKING = "ON_PS_LINKING";
    static final String ON_TESTING_CONNECTION = "ON_TESTING_CONNECTION";
    static final String ON_PS_CONNECTING = "ON_PS_CONNECTING";
    static final String ON_PS_CONNECTING_OVER_INTERNET = "ON_PS_CONNECTING_OVER_INTERNET";
    static final String ON_PIN_REQUEST = "ON_PIN_REQUEST";
    static final String ON_PIN_INVALID = "ON_PIN_INVALID";
    static final String ON_PIN_LOGIN_NOT_POSSIBLE = "ON_PIN_LOGIN_NOT_POSSIBLE";
    static final String ON_PS_DISCONNECT = "ON_PS_DISCONNECT";
    static final String ON_PS_STREAMABLE = "ON_PS_STREAMABLE";
    static final String ON_PS_NOT_STREAMABLE = "ON_PS_NOT_STREAMABLE";
    static final String ON_PS_CONNECTION_ERROR = "ON_PS_CONNECTION_ERROR";
    static final String ON_PS_RUNTIME_STREAM_ERROR = "ON_PS_RUNTIME_STREAM_ERROR";
    static final String ON_PS_REMOTE_CONNECTION_TIMEOUT = "ON_PS_REMOTE_CONNECTION_TIMEOUT";
    static final String ON_PS_DEMO_TIME_OVER = "ON_PS_DEMO_TIME_OVER";
    static final String ON_VIDEO_DECODER_INITIALIZED = "ON_VIDEO_DECODER_INITIALIZED";
    static final String ON_VIDEO_DECODER_INIT_ERROR = "ON_VIDEO_DECODER_INIT_ERROR";
    static final String ON_VIDEO_DECODER_RUNTIME_ERROR = "ON_VIDEO_DECODER_RUNTIME_ERROR";
    static final String ON_VIDEO_NO_KEY_FRAME = "ON_VIDEO_NO_KEY_FRAME";
    static final String ON_FIRST_I_FRAME = "ON_FIRST_I_FRAME";
    static final String MICROPHONE_THREAD_ERROR = "MICROPHONE_THREAD_ERROR";

    static final String ON_PS_NO_LOCAL_REGISTERED_PS5_CONSOLES_FOUND = "ON_PS_NO_LOCAL_REGISTERED_PS5_CONSOLES_FOUND";
    static final String ON_PS_PSN_TOKEN_EXPIRED = "ON_PS_PSN_TOKEN_EXPIRED";
    static final String ON_PS_MULTIPLE_PS5_CONSOLES_FOUND = "ON_PS_MULTIPLE_PS5_CONSOLES_FOUND";

    static final String ON_CLOSE_HOTKEY_COMMAND = "ON_CLOSE_HOTKEY_COMMAND";
    static final String ON_TOGGLE_MICROPHONE_COMMAND = "ON_TOGGLE_MICROPHONE_COMMAND";
    static final String ON_CYCLE_ASPECT_RATIO_COMMAND = "ON_CYCLE_ASPECT_RATIO_COMMAND";
    static final String ON_LIGHT_BAR_COLOR = "ON_LIGHT_BAR_COLOR";

    static final String ON_GAME_LAUNCH_REACHING_CONSOLE = "ON_GAME_LAUNCH_REACHING_CONSOLE";
    static final String ON_GAME_LAUNCH_STARTING_GAME = "ON_GAME_LAUNCH_STARTING_GAME";
    static final String ON_GAME_LAUNCH_SEARCHING_CONSOLE = "ON_GAME_LAUNCH_SEARCHING_CONSOLE";
    static final String ON_GAME_LAUNCH_CONSOLE_NOT_FOUND = "ON_GAME_LAUNCH_CONSOLE_NOT_FOUND";
    static final String ON_PAD_ROSTER_CHANGED = "ON_PAD_ROSTER_CHANGED";

    static final String ON_NATIVE_DIALOG_INPUT = "ON_NATIVE_DIALOG_INPUT";

    static final String ON_PAD_ACCOUNT_UNAVAILABLE = "ON_PAD_ACCOUNT_UNAVAILABLE";

    static final String ON_JOIN_HINT = "ON_JOIN_HINT";

    static final String ON_PLAYER_PICKER = "ON_PLAYER_PICKER";
    static final String ON_PLAYER_PICKER_AVATARS = "ON_PLAYER_PICKER_AVATARS";
    private boolean onscreenTouchpadClicked = false;
    // Touch states of the onscreen touchpad
    private final ControllerRemoteState.RemoteTouchState onscreenMainTouchState = new ControllerRemoteState.RemoteTouchState();
    private final ControllerRemoteState.RemoteTouchState onscreenSecondTouchState = new ControllerRemoteState.RemoteTouchState();
    // Last published touch states of the onscreen touchpad
    private final ControllerRemoteState.RemoteTouchState lastOnscreenMainTouchState = new ControllerRemoteState.RemoteTouchState();
    private final ControllerRemoteState.RemoteTouchState lastOnscreenSecondTouchState = new ControllerRemoteState.RemoteTouchState();
    // Copies of the onscreen touch states for access from other threads
    private final ControllerRemoteState.RemoteTouchState threadSafeOnscreenMainTouchState = new ControllerRemoteState.RemoteTouchState();
    private final ControllerRemoteState.RemoteTouchState threadSafeOnscreenSecondTouchState = new ControllerRemoteState.RemoteTouchState();
    private static final int TOUCH_FINGER_STRIDE = 4;
    private final Consumer<VideoHeaderInfo> resolutionPayloadListener = videoHeaderInfo -> Platform.runLater(() -> {
        // This block should be only run once. It might happen that ps emits the resolution payload more often.
        if (isDisposed || resolutionPayloadReceived) return;
        resolutionPayloadReceived = true;
        // Stop the previous processing thread without waiting for it to finish
        stopVideoCodecProcessingThread(false);
        // Start a new processing thread for the received video header
        startVideoCodecProcessingThread(videoHeaderInfo);
    });

    private static final long FIRST_KEY_FRAME_TIMEOUT_IN_NANOS = TimeUnit.SECONDS.toNanos(15);
    // Interval between IDR requests
    private static final long IDR_REQUEST_INTERVAL_IN_NANOS = TimeUnit.MILLISECONDS.toNanos(200);
    // Delay before a missing key frame is reported
    private static final long FIRST_KEY_FRAME_REPORT_AFTER_IN_NANOS = TimeUnit.SECONDS.toNanos(2);

    private final PadInputState[] padStates = newPadStates();
    private final PadInputState primaryPad = padStates[0];

    // Which player holds which pad
    private volatile PadRoster padRoster;

    private static final int MAX_CONTROLLER_NAME_LENGTH = 32;
    private static final Duration JOIN_MESSAGE_DURATION = Duration.seconds(3);
    // Minimum axis deflection that counts as a deliberate input
    private static final float JOIN_HINT_AXIS_DISTANCE = 0.35f;
    // Marks a stick state that has not been read yet
    private static final int STICK_UNREAD = 2;
    private static final ControllerAxis[] JOIN_HINT_AXES = {
            ControllerAxis.LEFTX, ControllerAxis.LEFTY, ControllerAxis.RIGHTX, ControllerAxis.RIGHTY,
            ControllerAxis.TRIGGERLEFT, ControllerAxis.TRIGGERRIGHT};
    // The join message currently shown
    private final AtomicReference<JoinMessage> joinMessageShowing = new AtomicReference<>(JoinMessage.NONE);
    private PauseTransition joinMessageTimeout;
    private PlayerPicker playerPicker;
    private PlayerPickerAvatars playerPickerAvatars;
    // The pad currently steering the player picker, or -1
    private volatile int playerPickerPad = -1;
    private long playerPickerButtonsWereDown;
    private PasscodeEntry passcodeEntry;
    private volatile int passcodeCardCount;
    private int steeredPasscodeCard;
    private long passcodeButtonsWereDown;
    private int playerPickerStickWasPushedX;
    private int playerPickerStickWasPushedY;
    private PsnPhoneLinkService playerPickerPhoneLink;
    private PsnLoginViewModel playerPickerLogin;
    // The pad slot of the solo player, or -1
    private int soloPadSlot = -1;
    // Indicates whether the input currently steers a native dialog
    private volatile boolean nativeDialogSteering;
    private boolean nativeDialogWasSteering;
    private long nativeDialogButtonsWereDown;
    private int nativeDialogStickWasPushedX = 2;
    private int nativeDialogStickWasPushedY = 2;

    private final MultiPadGamepadHandler multiPadInputHandler = new MultiPadGamepadHandler() {
        @Override
        public void onControllerPolled(ControllerIndex controllerIndex) {
            handleMultiplayerControllerInput(controllerIndex);
        }

        @Override
        public void onTickComplete() {
            completeMultiplayerTick();
        }
    };
    // Buffer for the pressed D-pad buttons shown in the UI
    private final List<ControllerButton> pressedDPadButtonsForUi = new ArrayList<>();
    private long lastNavigationTime = 0L;
    private boolean initialCooldownCompleted = false;
    private boolean firstEventTriggered = false;
}
