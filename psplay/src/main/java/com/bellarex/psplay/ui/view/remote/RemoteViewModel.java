package com.bellarex.psplay.ui.view.remote;

import com.bellarex.opuscodec.OpusCodec;
import com.bellarex.opuscodec.OpusEncoder;
import com.bellarex.psplay.Launcher;
import com.bellarex.psplay.Main;
import com.bellarex.psplay.data.GameLaunchRequest;
import com.bellarex.psplay.data.PsnLoginInfo;
import com.bellarex.psplay.demo.DemoManager;
import com.bellarex.psplay.gamepad.GamepadManager;
import com.bellarex.psplay.gamepad.HandheldGamepadIds;
import com.bellarex.psplay.gamepad.HandheldMotionFrame;
import com.bellarex.psplay.gamepad.MultiPadGamepadHandler;
import com.bellarex.psplay.gamepad.NoControllerEventHandler;
import com.bellarex.psplay.gamepad.SteamDeviceIds;
import com.bellarex.psplay.gamepad.data.ControllerRemoteState;
import com.bellarex.psplay.gamepad.haptic.DualSenseBtHapticCoordinator;
import com.bellarex.psplay.gamepad.haptic.DualSenseBtHapticWriter;
import com.bellarex.psplay.gamepad.haptic.HidHapticCandidate;
import com.bellarex.psplay.gamepad.haptic.SteamHapticCoordinator;
import com.bellarex.psplay.gamepad.haptic.SteamHapticRenderer;
import com.bellarex.psplay.gamepad.mapping.MappingCoverage;
import com.bellarex.psplay.gamepad.multiplayer.JoinableAccounts;
import com.bellarex.psplay.gamepad.multiplayer.PadJoinPrompt;
import com.bellarex.psplay.gamepad.multiplayer.PadJoinState;
import com.bellarex.psplay.gamepad.multiplayer.PadJoinTransport;
import com.bellarex.psplay.gamepad.multiplayer.PadNotice;
import com.bellarex.psplay.gamepad.multiplayer.PadRoster;
import com.bellarex.psplay.gamepad.multiplayer.PadRosterSnapshot;
import com.bellarex.psplay.integration.StreamSessionExport;
import com.bellarex.psplay.launch.LauncherStreamBadge;
import com.bellarex.psplay.launch.StreamExitOverride;
import com.bellarex.psplay.launch.StreamWindowModeOverride;
import com.bellarex.psplay.preference.CustomSettingsModel;
import com.bellarex.psplay.preference.GamepadMappingModel;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.ProfileSelectionManager;
import com.bellarex.psplay.preference.RemotePreferenceModel;
import com.bellarex.psplay.preference.TokenModel;
import com.bellarex.psplay.preference.enumeration.AudioBufferSize;
import com.bellarex.psplay.preference.enumeration.AudioVolumeMode;
import com.bellarex.psplay.preference.enumeration.Bitrate;
import com.bellarex.psplay.preference.enumeration.Fps;
import com.bellarex.psplay.preference.enumeration.FramePacingMode;
import com.bellarex.psplay.preference.enumeration.FsrUpscaling;
import com.bellarex.psplay.preference.enumeration.GamepadMappingKey;
import com.bellarex.psplay.preference.enumeration.HapticFeedbackMode;
import com.bellarex.psplay.preference.enumeration.HapticFeedbackVibrationIntensity;
import com.bellarex.psplay.preference.enumeration.KeyboardGamepadKey;
import com.bellarex.psplay.preference.enumeration.LightBarBehaviorMode;
import com.bellarex.psplay.preference.enumeration.MetalSuperResolution;
import com.bellarex.psplay.preference.enumeration.NeuralRendering;
import com.bellarex.psplay.preference.enumeration.OperatingMode;
import com.bellarex.psplay.preference.enumeration.Resolution;
import com.bellarex.psplay.preference.enumeration.VideoFrameBufferRate;
import com.bellarex.psplay.stats.StreamDecodeTimeTracker;
import com.bellarex.psplay.stats.StreamPerformanceOverlay;
import com.bellarex.psplay.system.HighResolutionTimerLock;
import com.bellarex.psplay.system.LocalNetworkAccessHint;
import com.bellarex.psplay.system.WifiAccessPointLock;
import com.bellarex.psplay.ui.gamepad.TouchPadData;
import com.bellarex.psplay.ui.gamepad.TouchPadDataListener;
import com.bellarex.psplay.ui.view.web.PsnLoginViewModel;
import com.bellarex.psplay.util.AccountIdUtil;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.psplay.util.AudioUtil;
import com.bellarex.psplay.util.ControllerLedUtil;
import com.bellarex.psplay.util.GamepadUtil;
import com.bellarex.psplay.util.PsnPhoneLinkService;
import com.bellarex.psplay.util.PsnUtil;
import com.bellarex.psplay.util.QrCodeUtil;
import com.bellarex.psplay.util.SystemIdentifierUtil;
import com.bellarex.psplay.util.TouchPadCommandUtil;
import com.bellarex.psplay.video.decoder.CodecType;
import com.bellarex.psplay.video.decoder.VideoDecoder;
import com.bellarex.psplay.video.decoder.VideoDecoderEventListener;
import com.bellarex.psplay.video.decoder.VideoRenderingType;
import com.bellarex.psplay.video.desktop.renderer.d3d11.D3D11Context;
import com.bellarex.psplay.video.desktop.renderer.d3d12.D3D12Context;
import com.bellarex.psplay.video.desktop.renderer.d3d12.Dlss5Support;
import com.bellarex.psplay.video.desktop.renderer.d3d12.DlssModes;
import com.bellarex.psplay.video.desktop.renderer.d3d12.RtxVideoSupport;
import com.bellarex.psplay.video.desktop.renderer.metal.AppleVsrSupport;
import com.bellarex.remoteplay.ConnectionServiceBuilder;
import com.bellarex.remoteplay.DiscoverServiceBuilder;
import com.bellarex.remoteplay.connection.PSConnectionErrorInfo;
import com.bellarex.remoteplay.connection.PSConnectionHandler;
import com.bellarex.remoteplay.connection.PSConnectionListener;
import com.bellarex.remoteplay.data.AudioVolume;
import com.bellarex.remoteplay.data.Client;
import com.bellarex.remoteplay.data.ClientsPayload;
import com.bellarex.remoteplay.data.ClientsPayloadWrapper;
import com.bellarex.remoteplay.data.ConsoleCommandStatus;
import com.bellarex.remoteplay.data.Device;
import com.bellarex.remoteplay.data.DeviceType;
import com.bellarex.remoteplay.data.PsIpAddress;
import com.bellarex.remoteplay.data.PsRemoteAccessInformation;
import com.bellarex.remoteplay.data.ResolutionPayload;
import com.bellarex.remoteplay.data.VideoHeaderInfo;
import com.bellarex.remoteplay.discovery.PSDiscoveryErrorInfo;
import com.bellarex.remoteplay.discovery.PSDiscoveryHandler;
import com.bellarex.remoteplay.discovery.PSDiscoveryListener;
import com.bellarex.remoteplay.discovery.PSDiscoveryModel;
import com.bellarex.remoteplay.handler.feedback.FeedbackDataBus;
import com.bellarex.remoteplay.handler.feedback.OrientationTracker;
import com.bellarex.remoteplay.handler.feedback.PadIdentity;
import com.bellarex.remoteplay.handler.feedback.Velocity;
import com.bellarex.remoteplay.handler.video.VideoFrameData;
import com.bellarex.remoteplay.handler.video.VideoFrameDataBus;
import com.bellarex.remoteplay.message.audio.AudioMessage;
import com.bellarex.remoteplay.registration.PSRegistrationModel;
import com.bellarex.remoteplay.setting.BitrateMode;
import com.bellarex.remoteplay.setting.StreamSettings;
import com.bellarex.remoteplay.stats.StreamTakionAckRtt;
import com.bellarex.remoteplay.stats.StreamVideoTelemetry;
import com.bellarex.remoteplay.util.ByteUtil;
import com.bellarex.remoteplay.util.HexUtil;
import com.bellarex.streamutils.audio.AudioHelper;
import com.bellarex.streamutils.bitstream.BitstreamDecoder;
import com.bellarex.streamutils.bitstream.BitstreamSlice;
import com.bellarex.streamutils.hid.DualSense;
import com.bellarex.streamutils.hid.HidApiManager;
import com.bellarex.streamutils.hid.Steamdeck;
import com.bellarex.streamutils.hid.data.MotionData;
import com.bellarex.streamutils.windows.WindowsSensors;
import com.studiohartman.jamepad.ControllerAxis;
import com.studiohartman.jamepad.ControllerButton;
import com.studiohartman.jamepad.ControllerIndex;
import com.studiohartman.jamepad.ControllerUnpluggedException;

import de.saxsys.mvvmfx.ViewModel;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.util.Duration;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import org.bytedeco.ffmpeg.avutil.AVBufferRef;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.tinylog.Logger;
import oshi.PlatformEnum;

/**
 * ViewModel of the streaming screen.
 * Turns polled gamepad, onscreen and sensor input into remote-play state and feedback packets for
 * each pad.
 */
public class RemoteViewModel implements ViewModel, PSConnectionListener, VideoDecoderEventListener, TouchPadDataListener {

    /**
     * Registration of the console this session streams from; isPS5, the nickname, the MAC and the
     * registration key are read from it for the connection, for console discovery and for building
     * the stream settings.
     */
    private final PSRegistrationModel psRegistrationModel;
    /**
     * Console address used by startLocalConnection; null for internet sessions and for a game
     * launch until connectToGameLaunchConsole stores the address that discovery reported, which is
     * why it is written after construction and kept volatile.
     */
    private volatile String psIpAddress;
    /**
     * PSN tokens of an internet session. A non-null value makes startRemotePlay take
     * startRemoteConnection; the game-launch internet fallback replaces it with freshly refreshed
     * tokens before connecting.
     */
    private TokenModel.TokenInfo tokenInfo;
    // Game to launch on the console; null when no game launch is requested
    private final GameLaunchRequest gameLaunchRequest;
    /**
     * With a limit of one, the first miss already gives up: searchGameLaunchConsole raises the
     * count to 1 before searching, and handleGameLaunchSearchMiss only searches again while the
     * count is below this limit, so 1 < 1 fails and the launch falls back or fails.
     */
    private static final int MAX_GAME_LAUNCH_CONSOLE_SEARCHES = 1;
    /**
     * Timeout in milliseconds passed to discoverPS for each game-launch search.
     */
    private static final int GAME_LAUNCH_CONSOLE_SEARCH_TIMEOUT_IN_MS = 5000;
    /**
     * Discovery status value that handleGameLaunchSearchResult treats as standby, in which case
     * the console is woken with wakeUpPS and connected to through onPSWakeupSent instead of
     * directly.
     */
    private static final int CONSOLE_STANDBY_STATUS = 0x26c;
    // Discovery search used to find the console for a game launch
    private PSDiscoveryHandler gameLaunchDiscoveryHandler;
    /**
     * Number of discoverPS calls started for the game launch, compared against
     * MAX_GAME_LAUNCH_CONSOLE_SEARCHES on every miss.
     */
    private int gameLaunchConsoleSearches = 0;
    /**
     * Set once a search result named a usable console; afterwards further results and misses are
     * ignored, and a discovery error gives up instead of counting as a miss.
     */
    private boolean gameLaunchConsoleAnswered = false;
    /**
     * Set as soon as a local or internet connection for the game launch has been started, so
     * connectToGameLaunchConsole, giveUpGameLaunchConsole and the internet fallback each do their
     * work at most once.
     */
    private boolean gameLaunchConnected = false;
    /**
     * Whether the console reported the first launch request as started; it is only used in the log
     * line of retryGameLaunchAfterPinLogin.
     */
    private boolean gameLaunchReportedStarted = false;
    /**
     * Set by sendPin, so a game launch is only retried after a login PIN actually went to the
     * console.
     */
    private boolean loginPinSent = false;
    /**
     * Makes the launch retry after a PIN login a one-time action.
     */
    private boolean gameLaunchRetrySent = false;

    /**
     * Discovery events arrive on the discovery service's thread; each one is forwarded with
     * Platform.runLater before it reads or changes the game-launch state fields.
     */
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

        // After wakeUpPS the session connects to the address reported for the wake-up, through the
        // same connectToGameLaunchConsole guard as a direct result.
        @Override
        public void onPSWakeupSent(String ipAddress, boolean directConnect) {
            Platform.runLater(() -> connectToGameLaunchConsole(ipAddress));
        }
    };
    /**
     * LOCAL or REMOTE; it selects which block of the per-console custom settings applies, and it
     * is switched to REMOTE when a game launch falls back to the internet.
     */
    private CustomSettingsModel.ConnectionType connectionType;
    /**
     * Receives every decoded AVFrame on the video thread, right after decodeFrame returned it.
     */
    private final Consumer<AVFrame> rendererCallback;
    // StreamSettings can be changed in real time so it is marked volatile
    private volatile StreamSettings streamSettings;
    /**
     * Built in the constructor, started once by one of the initVideoDecoder variants, and disposed
     * both by dispose and by the finally block of the video thread when that thread ends.
     */
    private final VideoDecoder videoDecoder;
    /**
     * Besides showing the overlay, this switch also turns the stream telemetry on or off in
     * armStreamTelemetry.
     */
    private final boolean showStreamPerformanceOverlay;
    /**
     * Upscaler label for the performance overlay; a Supplier because on the Metal renderer it is
     * resolved through AppleVsrSupport every time it is read.
     */
    private final Supplier<String> streamPerformanceUpscalingLabel;
    /**
     * True whenever dlssMode is not OFF; then streamFrameIdOf hands each frame's id to the decoder
     * instead of -1.
     */
    private final boolean useNeuralRendering;
    /** Neural-rendering mode in effect. */
    private final NeuralRendering dlssMode;
    /**
     * Created by createStreamPerformanceOverlay when the video thread starts and only when the
     * overlay is enabled; null otherwise, so readers of getStreamPerformanceOverlay must check.
     */
    private volatile StreamPerformanceOverlay streamPerformanceOverlay;
    private final PreferenceManager preferenceManager;
    private final RemotePreferenceModel remotePreferenceModel;
    /**
     * Shared singleton; the constructor installs this model's input handlers on it and dispose
     * removes them again.
     */
    private final GamepadManager gamepadManager = GamepadManager.getInstance();
    /**
     * Held for the whole session: acquired at the end of the constructor and released in dispose.
     */
    private final HighResolutionTimerLock highResolutionTimerLock = new HighResolutionTimerLock();
    /**
     * Built per session; this model registers as its listener in the constructor and unregisters
     * in dispose.
     */
    private final PSConnectionHandler connectionHandler;
    /**
     * Shared bus supplying the video frame queue and the resolution payload event.
     */
    private final VideoFrameDataBus videoFrameDataBus;

    // Variables indicating the state of the underlying native components
    private boolean decoderStarted = false;
    /**
     * Makes startRemotePlay a one-time call.
     */
    private boolean remotePlayStarted = false;

	/**
	 * Set first thing in dispose; the video, audio and sensor loops and almost every callback
	 * check it so no work runs after teardown began.
	 */
	private volatile boolean isDisposed = false;
    /**
     * Latch so that only the first resolution payload restarts the video thread.
     */
    private volatile boolean resolutionPayloadReceived = false;

    // Marked volatile as it used in other threads
    private volatile boolean successfullyEstablishedSession = false;
    /**
     * Makes sendControllerConnectedCommand send the controller connection once per session.
     */
    private volatile boolean controllerConnectedCommandSent = false;

    /**
     * Chooses the bitstream-parsing variants of the video loop, which check P-slice references
     * before decoding.
     */
    private final boolean isBitstreamParsingEnabled;
    // Minimum interval between IDR requests caused by damaged frames
    private static final long DAMAGED_FRAME_IDR_REQUEST_INTERVAL_NANOS = 100_000_000L; // 100 ms
    /**
     * nanoTime of the last IDR request sent by requestIdrFrameForDamagedFrame, compared against
     * VIDEO_DAMAGE_IDR_REQUEST_COOLDOWN_NS.
     */
    private long lastDamagedFrameIdrRequestNanos = 0L;

    // Dedicated Video Thread
    private Thread videoCodecProcessingThread;
    // Dedicated Audio Record Thread
    private Thread audioRecordingProcessingThread;

    /**
     * The microphone request goes to the console only once per session; a later recording thread
     * announces the microphone with resumeAudioRecording instead.
     */
    private volatile boolean micRequestSent = false;

    // Indicates whether the Opus library has been initialized
    private volatile boolean opusLibInitialized = false;

    // Indicates that the audio recording thread is paused
    private volatile boolean audioThreadPaused = false;

    /**
     * Version reported by the connection; the recording thread builds its AudioMessage with the
     * newer layout when a PS5 reports version 20 or higher.
     */
    private volatile int usedTakionVersion;

    // Light bar color value meaning that no color is set
    static final int LIGHT_BAR_COLOR_NONE = 0;
    // Haptic intensity last reported by the console, 1 (full strength) until it reports otherwise
    private volatile byte remotePlayHapticIntensity = 1;
    /**
     * Adaptive-trigger intensity last reported by the console; reset to STRONG on disconnect like
     * the haptic intensity.
     */
    private volatile byte remotePlayAdaptiveTriggerIntensity = 1;

    /**
     * Intensity codes as the console reports them: OFF drops haptic packets, MEDIUM and WEAK scale
     * them down, and STRONG as well as any other value leaves them at full strength.
     */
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

	/**
	 * Buttons pressed through the onscreen controls and the keyboard, merged into the primary pad
	 * on each poll. The low bits are copied into the report's button bits unchanged, 0x10000 and
	 * 0x20000 pull L2 and R2 fully, and 0x40000 to 0x2000000 push a stick to full deflection in
	 * one direction.
	 */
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
    // Starting position of the accelerometer - this is bias of the sensor
    private final float[] accelZero = new float[3];
    /**
     * Readings at stateFloats[14..16] are divided by this value to express the accelerometer in
     * multiples of standard gravity, e.g. 9.80665 becomes 1.0.
     */
    private static final float STANDARD_GRAVITY = 9.80665f;

    private static final long MAX_MICROSECONDS_WITHOUT_SAMPLE_TIME = 100_000L;
    /**
     * A fused gyro sample whose time and values have not changed for more than 250 000 µs, i.e.
     * 250 ms, is treated as stale by isFusedTurnRateStale and its turn rate is zeroed.
     */
    private static final long MAX_MICROSECONDS_OF_TURN_RATE = 250_000L;
    /**
     * Raised by onResetSensorHandling; each pad compares it with its own seenSensorResetIndex, so
     * one reset is applied exactly once to every pad on that pad's next poll.
     */
    private volatile int sensorResetIndex = 0;

    // HID services, started late once a connected pad can use them; null until then.
    private volatile HidApiManager hidApiManager;
    /**
     * True only when HID motion was wanted and the HID services started in the constructor;
     * services started later by startHidServicesLate do not switch it on.
     */
    private final boolean useHidHandheldMotion;
    // Routes haptic feedback to Steam controller actuators.
    private volatile SteamHapticCoordinator steamHapticCoordinator;
    // Drives haptics on Bluetooth DualSense controllers.
    private volatile DualSenseBtHapticCoordinator dualSenseBtHapticCoordinator;
    /** Whether the user wants real haptics from a DualSense/Edge over Bluetooth. */
    private final boolean bluetoothDualSenseHapticsWanted;
    // Guards the startup and teardown state of the HID services
    private final Object hidStartupLock = new Object();
    // Set once the session claimed the HID actuators, so a late start rolls itself back.
    private boolean hidServicesTornDown = false;
    // Latched while the one starter thread is in flight
    private boolean hidStartupInFlight = false;
    // Set when starting the HID services failed, so no further start is attempted
    private volatile boolean hidStartupFailed = false;
    // Initialized one interval back so that the first check runs immediately
    private volatile long lastHidCandidateCheckNanos = System.nanoTime() - HID_CANDIDATE_CHECK_INTERVAL_NANOS;
    /** Whether the user wants the Steam controller trackpads used as the touchpad. */
    private final boolean useSteamTrackpadsAsTouchpad;
    // Neutral (released) touch state
    private static final ControllerRemoteState.RemoteTouchState UNTOUCHED_TOUCH_STATE = new ControllerRemoteState.RemoteTouchState(false, 0, 0);
    /**
     * Incremented before each motion read and passed to Steamdeck.refresh, so the device can tell
     * one poll from the next.
     */
    private long controllerPollToken = 0L;

    /**
     * Non-null only on the handhelds that createWindowsSensors accepts; its reader thread fills
     * windowsSensorAccel and windowsSensorGyro, which the input path then reads on each poll.
     */
    private final WindowsSensors windowsSensors;
    /**
     * Daemon reader for windowsSensors, interrupted in dispose; null when there are no Windows
     * sensors.
     */
    private final Thread windowSensorDataThread;
    /**
     * Reused buffer that Steamdeck.populateMotionData writes each reading into.
     */
    private final MotionData hidMotionData = new MotionData();
	/**
	 * Latest mapped accelerometer reading; it starts as {0, 0.981, 0} so a normalization before
	 * the first real reading has a nonzero length and yields (0, 1, 0).
	 */
	private final float[] windowsSensorAccel = {0f, 0.981f, 0f};
    /**
     * Latest gyro reading from the Windows sensor thread; entries are set to zero while the gyro
     * reading is stale.
     */
    private final float[] windowsSensorGyro = {0f, 0f, 0f};
    /**
     * Scratch output of HandheldMotionFrame.mapFusedAccelerometer, reused on every poll.
     */
    private final float[] fusedMotionAccel = new float[3];
    /**
     * Scratch output of HandheldMotionFrame.mapFusedGyroscope, reused on every poll.
     */
    private final float[] fusedMotionGyro = new float[3];
    /**
     * Timestamp of the last distinct fused gyro sample; Long.MIN_VALUE makes the first sample
     * count as new.
     */
    private long fusedGyroSampleTime = Long.MIN_VALUE;
    /**
     * Copy of that gyro sample, so a repeated reading with an unchanged timestamp can be
     * recognised.
     */
    private final float[] fusedGyroSample = new float[3];
    /**
     * Host time in microseconds when the current fused gyro sample was first seen, the base for
     * the staleness test.
     */
    private long fusedGyroSampleSeenMicros;
    /**
     * Mount of this machine's built-in motion sensors; handleSdlSensorData checks it for null
     * before using the fused handheld path.
     */
    private final HandheldMotionFrame.Mount handheldMotionMount = HandheldMotionFrame.mountOfThisMachine();
    /**
     * User-configured mount for handhelds that are not recognised; used only for a single pad
     * whose controller has no motion sensor of its own.
     */
    private final HandheldMotionFrame.Mount unknownHandheldMotionMount = gamepadManager.getUnknownHandheldMotionMount();
    /**
     * Makes the mount log line appear once per session.
     */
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

    /**
     * GUIDs that have a custom mapping, copied from the preferences in the constructor;
     * handleStreamingInput only looks up a mapping entry for controllers listed here.
     */
    private final Set<String> availableMappings = new HashSet<>();

    //Gamepad Mapping
    private GamepadMappingModel gamepadMappingModel = null;

    /**
     * Cached copy of ControllerAxis.values(), so axis indices from mappings can be range-checked
     * and looked up without allocating on every poll.
     */
    private static final ControllerAxis[] CONTROLLER_AXIS = ControllerAxis.values();

    /**
     * Demo session timer, started on connect and cancelled in dispose; null while not running.
     */
    private Timer demoTimer;

    /**
     * Keys of the notifications this model publishes to the view; each value equals its constant
     * name.
     */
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

    /**
     * Outcomes of looking up PS5 consoles over PSN in startPS5RemoteConnection and
     * handlePS5RemoteConnection.
     */
    static final String ON_PS_NO_LOCAL_REGISTERED_PS5_CONSOLES_FOUND = "ON_PS_NO_LOCAL_REGISTERED_PS5_CONSOLES_FOUND";
    static final String ON_PS_PSN_TOKEN_EXPIRED = "ON_PS_PSN_TOKEN_EXPIRED";
    static final String ON_PS_MULTIPLE_PS5_CONSOLES_FOUND = "ON_PS_MULTIPLE_PS5_CONSOLES_FOUND";

    /**
     * Stream actions triggered by the START and BACK hotkey, by mapped buttons or by keyboard
     * keys.
     */
    static final String ON_CLOSE_HOTKEY_COMMAND = "ON_CLOSE_HOTKEY_COMMAND";
    static final String ON_TOGGLE_MICROPHONE_COMMAND = "ON_TOGGLE_MICROPHONE_COMMAND";
    static final String ON_CYCLE_ASPECT_RATIO_COMMAND = "ON_CYCLE_ASPECT_RATIO_COMMAND";
    /**
     * Payload is the opaque ARGB colour built in onPSControllerLedColor, or LIGHT_BAR_COLOR_NONE
     * after a disconnect.
     */
    static final String ON_LIGHT_BAR_COLOR = "ON_LIGHT_BAR_COLOR";

    /**
     * Progress steps of a game-launch session, from reaching the console to not finding it.
     */
    static final String ON_GAME_LAUNCH_REACHING_CONSOLE = "ON_GAME_LAUNCH_REACHING_CONSOLE";
    static final String ON_GAME_LAUNCH_STARTING_GAME = "ON_GAME_LAUNCH_STARTING_GAME";
    static final String ON_GAME_LAUNCH_SEARCHING_CONSOLE = "ON_GAME_LAUNCH_SEARCHING_CONSOLE";
    static final String ON_GAME_LAUNCH_CONSOLE_NOT_FOUND = "ON_GAME_LAUNCH_CONSOLE_NOT_FOUND";
    /**
     * Payload is a PadRosterSnapshot, from the roster during multiplayer or from soloPadRoster
     * otherwise.
     */
    static final String ON_PAD_ROSTER_CHANGED = "ON_PAD_ROSTER_CHANGED";

    /**
     * Payload is the NativeDialogInput produced by steerNativeDialog.
     */
    static final String ON_NATIVE_DIALOG_INPUT = "ON_NATIVE_DIALOG_INPUT";

    /**
     * Payloads are the pad index and the account id that could not join.
     */
    static final String ON_PAD_ACCOUNT_UNAVAILABLE = "ON_PAD_ACCOUNT_UNAVAILABLE";

    /**
     * Payloads are the JoinMessage and a controller name, empty when none applies;
     * JoinMessage.NONE hides the pill.
     */
    static final String ON_JOIN_HINT = "ON_JOIN_HINT";

    /**
     * ON_PLAYER_PICKER carries the PlayerPicker or null; ON_PLAYER_PICKER_AVATARS carries its
     * PlayerPickerAvatars or null.
     */
    static final String ON_PLAYER_PICKER = "ON_PLAYER_PICKER";
    static final String ON_PLAYER_PICKER_AVATARS = "ON_PLAYER_PICKER_AVATARS";

    //Onscreen touchpad
    private boolean onscreenTouchpadClicked = false;
    // The threadSafe* states are per-cycle snapshots of the onscreen touch states.
    private final ControllerRemoteState.RemoteTouchState onscreenMainTouchState = new ControllerRemoteState.RemoteTouchState();
    /**
     * Written by the finger callbacks and copied into the threadSafe snapshots at the start of
     * each poll that reads them.
     */
    private final ControllerRemoteState.RemoteTouchState onscreenSecondTouchState = new ControllerRemoteState.RemoteTouchState();
    // Last published touch states of the onscreen touchpad
    private final ControllerRemoteState.RemoteTouchState lastOnscreenMainTouchState = new ControllerRemoteState.RemoteTouchState();
    private final ControllerRemoteState.RemoteTouchState lastOnscreenSecondTouchState = new ControllerRemoteState.RemoteTouchState();
    // Copies of the onscreen touch states for access from other threads
    private final ControllerRemoteState.RemoteTouchState threadSafeOnscreenMainTouchState = new ControllerRemoteState.RemoteTouchState();
    private final ControllerRemoteState.RemoteTouchState threadSafeOnscreenSecondTouchState = new ControllerRemoteState.RemoteTouchState();
    /**
     * Floats per touch finger in stateFloats: finger n starts at index 6 + 4n with its down flag,
     * x and y, so finger 0 uses 6 to 8 and finger 1 uses 10 to 12.
     */
    private static final int TOUCH_FINGER_STRIDE = 4;

    //Restart the video codec processing once, when the first resolution payload arrives
    private final Consumer<VideoHeaderInfo> resolutionPayloadListener = videoHeaderInfo -> {
        Platform.runLater(() -> {
            // Both payload events run on the FX thread one after another, so only the first one
            // gets past this check even if the bus reports twice.
            if (isDisposed || resolutionPayloadReceived) {
                return;
            }

            resolutionPayloadReceived = true;
            // The current thread is interrupted without waiting, and a new thread is started with
            // the header of this payload.
            stopVideoCodecProcessingThread(false);
            startVideoCodecProcessingThread(videoHeaderInfo);
        });
    };

    /**
     * After 15 s without a key frame that decodes, hasGivenUpOnFirstPicture gives up and publishes
     * ON_VIDEO_NO_KEY_FRAME, when the caller allows giving up.
     */
    private static final long FIRST_KEY_FRAME_TIMEOUT_IN_NANOS = TimeUnit.SECONDS.toNanos(15);
    // Interval between IDR requests
    private static final long IDR_REQUEST_INTERVAL_IN_NANOS = TimeUnit.MILLISECONDS.toNanos(200);
    // Delay before a missing key frame is reported
    private static final long FIRST_KEY_FRAME_REPORT_AFTER_IN_NANOS = TimeUnit.SECONDS.toNanos(2);

    //----------------- Input from gamepads ----------------------------

    /**
     * One streaming input state per pad seat.
     */
    private final PadInputState[] padStates = newPadStates();

    /**
     * The input state of the first pad seat.
     */
    private final PadInputState primaryPad = padStates[0];

    /** The roster while multiplayer is enabled, {@code null} otherwise. Read from other threads. */
    private volatile PadRoster padRoster;

    /**
     * Names from usableControllerName are cut to this many characters.
     */
    private static final int MAX_CONTROLLER_NAME_LENGTH = 32;

    /**
     * How long a join message stays on the screen.
     */
    private static final Duration JOIN_MESSAGE_DURATION = Duration.seconds(3);
    // Minimum axis deflection that counts as a deliberate input
    private static final float JOIN_HINT_AXIS_DISTANCE = 0.35f;
    // Marks a stick state that has not been read yet
    private static final int STICK_UNREAD = 2;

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

    /** The player picker currently shown and the avatars it is shown with, or {@code null} while no
     *  picker is shown. */
    private PlayerPicker playerPicker;
    private PlayerPickerAvatars playerPickerAvatars;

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

    /** The login exchange for a sign-in sent from the phone, created on first use. */
    private PsnLoginViewModel playerPickerLogin;

    /** The controller slot the solo roster was last published for, or {@code -1}. */
    private int soloPadSlot = -1;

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
    private int nativeDialogStickWasPushedX = STICK_UNREAD;
    private int nativeDialogStickWasPushedY = STICK_UNREAD;

    /**
     * Installed on the gamepad manager by startMultiplayerIfEnabled: every polled controller goes
     * through the roster, and once per tick the roster reconciles.
     */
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
    /**
     * Auto-repeat state for stick navigation of the UI before a session is established; see
     * handleNavigation.
     */
    private long lastNavigationTime = 0L;
    private boolean initialCooldownCompleted = false;
    private boolean firstEventTriggered = false;

    /**
     * Which source owns a pad's touchpad report until all touches end: the hardware touchpad, the
     * onscreen touchpad or a queued gesture. Only a pad in NONE can be claimed, so reports from
     * two sources are not mixed.
     */
    private enum TouchPadLockState {
        SOFTWARE,
        HARDWARE,
        GESTURE,
        NONE
    }

    /**
     * Runs on each poll while no controller is connected, and also from native dialog steering and
     * from the multiplayer tick while seat 0 has no controller. It builds the primary pad's report
     * from noneGamepadButtons and the onscreen touchpad alone.
     */
    private final NoControllerEventHandler noControllerConnectedInputHandler = () -> {
        if (successfullyEstablishedSession && !isDisposed) {
            // Outside multiplayer and dialog steering, the solo roster published for a controller
            // that has gone is cleared.
            if (padRoster == null && !nativeDialogSteering) {
                forgetSoloPadRoster();
            }

            // Reset on every run; each step that offers feedback sets it again, and the idle
            // resend at the end depends on it.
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
                // The new mask is stored after the history callback, so the next run only reacts
                // when the mask differs again; fillButtonStateBuffer hands the updated history,
                // which is concatenated and offered whole.
                primaryPad.lastControllerState.buttons = noneGamepadButtons;

                primaryPad.gamepadContext.wasSendingFeedback = true;
            }

            // Now triggers, etc
            if ((noneGamepadButtons & 0x10000) == 0x10000) {
                // -1 as a byte is 0xFF, a fully pulled trigger; a key can only give fully pulled
                // or released.
                primaryPad.currentControllerState.l2State = -1;
            } else {
                primaryPad.currentControllerState.l2State = 0;
            }

            if ((noneGamepadButtons & 0x20000) == 0x20000) {
                primaryPad.currentControllerState.r2State = -1;
            } else {
                primaryPad.currentControllerState.r2State = 0;
            }

            // A trigger change goes out as a history entry: the list keeps at most 20 entries,
            // newest first, and the whole list is concatenated and offered to the bus.
            if (primaryPad.currentControllerState.hasL2StateChanged(primaryPad.lastControllerState)) {
                // L2 state changed
                byte[] l2ButtonBuffer = GamepadUtil.getButtonState(
                        0x10000,
                        primaryPad.currentControllerState.l2State
                );

                // Dropping index 19 before addFirst keeps the list at 20 entries, e.g. 20 entries
                // become 19 and then 20 again.
                if (primaryPad.gamepadContext.feedbackHistoryStateBuffer.size() > 19) {
                    primaryPad.gamepadContext.feedbackHistoryStateBuffer.remove(19);
                }

                primaryPad.gamepadContext.feedbackHistoryStateBuffer.addFirst(l2ButtonBuffer);
                // Kept as the last sent history, which the idle resend repeats.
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

            // The locals carry the values that go to the bus; the report fields are zeroed first
            // so a released key returns the stick to the centre.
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
                // -32767 rather than Short.MIN_VALUE gives both directions the same magnitude; if
                // two opposite bits are set, the later check wins, e.g. 0x40000 with 0x100000 ends
                // at +32767.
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

            // Sticks are only offered when they changed; the sensor values offered with them are
            // whatever the primary pad's report already holds.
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
            threadSafeOnscreenSecondTouchState.update(onscreenSecondTouchState);

            // Without a hardware touchpad only an onscreen touch or a gesture can take the lock
            // here.
            boolean isOnscreenTouchPadTouched =
                    threadSafeOnscreenMainTouchState.getState() || threadSafeOnscreenSecondTouchState.getState();

            if (isOnscreenTouchPadTouched && Objects.equals(TouchPadLockState.NONE, primaryPad.currentTouchPadLockState)) {
                primaryPad.currentTouchPadLockState = TouchPadLockState.SOFTWARE;
            }

            // A gesture takes the lock only while no touch holds it, either because its key is
            // still running or because steps remain queued.
            if ((!primaryPad.pressedTouchPadGestureKeys.isEmpty() || !primaryPad.touchpadGestureQueue.isEmpty())
                    && Objects.equals(TouchPadLockState.NONE, primaryPad.currentTouchPadLockState)) {
                primaryPad.currentTouchPadLockState = TouchPadLockState.GESTURE;
            }

            // While the onscreen touchpad holds the lock, each finger is reported every poll while
            // down and once more on the poll it lifts, so the release reaches the console as a
            // state without touch.
            if (Objects.equals(TouchPadLockState.SOFTWARE, primaryPad.currentTouchPadLockState)) {
                boolean onscreenMainTouched = threadSafeOnscreenMainTouchState.getState();
                boolean onscreenSecondTouched = threadSafeOnscreenSecondTouchState.getState();

                if (onscreenMainTouched || primaryPad.wasSoftwareTouchpadPressedPreviously) {
                    // A fresh press raises the finger's touch counter; a finger that stays down
                    // keeps its counter while it moves.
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

                primaryPad.wasSoftwareTouchpadPressedPreviously = onscreenMainTouched;
                primaryPad.wasSoftwareSecondTouchPressedPreviously = onscreenSecondTouched;
            } else if (Objects.equals(TouchPadLockState.GESTURE, primaryPad.currentTouchPadLockState)) {
                // Just take the first gesture state and send it.
                Integer touchStateValue = primaryPad.touchpadGestureQueue.poll();

                // One queued gesture step is sent per run, so a gesture plays out at the poll
                // rate.
                if (touchStateValue != null) {
                    ControllerRemoteState.RemoteTouchState touchState = GamepadUtil.getTouchStateFromInt(touchStateValue);

                    boolean isGestureContainTouch = touchState.getState();

                    // The counter rises when a touching gesture step follows one that did not
                    // touch.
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

            // The lock is released whenever the onscreen pad is not touched, a GESTURE lock
            // included; while gesture steps remain queued, the next run takes the GESTURE lock
            // again.
            if (!isOnscreenTouchPadTouched) {
                primaryPad.currentTouchPadLockState = TouchPadLockState.NONE;
            }

            // Idle resend: with nothing offered, the poll interval is added up and the last
            // history is offered again once 100 ms are reached, e.g. with a 4 ms refresh every
            // 25th idle poll.
            if (primaryPad.gamepadContext.wasSendingFeedback) {
                // Reset the ms without sending feedback
                primaryPad.gamepadContext.msWithoutSendingFeedback = 0;
            } else {
                // Increase ms without sending feedback
                primaryPad.gamepadContext.msWithoutSendingFeedback += gamepadManager.getGamepadRefreshRateInMs();

                // Resend the last state after 100 ms without feedback
                if (primaryPad.gamepadContext.msWithoutSendingFeedback >= 100) {
                    primaryPad.gamepadContext.msWithoutSendingFeedback = 0;
                    primaryPad.feedbackDataBus.offerFeedbackHistoryState(primaryPad.gamepadContext.lastSentFeedbackHistoryState);
                }
            }
        }
    };
    /**
     * Handler for the controller the manager reports as current. Before the session it drives UI
     * navigation; afterwards it publishes the solo roster, lets native dialog steering take the
     * input, or streams it as the primary pad.
     */
    private final Consumer<ControllerIndex> gamepadInputHandler = controllerIndex -> {
        if (isDisposed) {
            return;
        }

        if (!successfullyEstablishedSession) {
            try {
                handleUiInput(controllerIndex);
            } catch (ControllerUnpluggedException e) {
                // Controller was unplugged; ignore
            }
        } else {
            publishSoloPadRosterIfChanged(controllerIndex);
            if (steerNativeDialog(controllerIndex)) {
                // Input consumed by native dialog steering
                return;
            }
            handleStreamingInput(primaryPad, controllerIndex);
        }
    };
    /**
     * Daemon timer that runs touchpad gesture commands; cancelled in dispose.
     */
    private final Timer gestureTimer = new Timer(true);

    /**
     * Cached copy of ControllerButton.values(), so mapping indices turn into buttons without
     * allocating.
     */
    private static final ControllerButton[] CONTROLLER_BUTTONS = ControllerButton.values();

    /**
     * Local session to a known address; an address AppUtil counts as local or broadcast selects
     * the LOCAL custom settings, any other address REMOTE.
     */
    public RemoteViewModel(
            PSRegistrationModel psRegistrationModel,
            String psIpAddress,
            Consumer<AVFrame> rendererCallback,
            boolean useNativeRendering
    ) {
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

    /**
     * Internet session with PSN tokens; startRemotePlay then goes through startRemoteConnection.
     */
    public RemoteViewModel(
            PSRegistrationModel psRegistrationModel,
            TokenModel.TokenInfo tokenInfo,
            Consumer<AVFrame> rendererCallback,
            boolean useNativeRendering
    ) {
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

    /**
     * Game-launch session: PSN is asked to start a title, then the console is searched for on the
     * local network, with an internet fallback.
     */
    public RemoteViewModel(
            PSRegistrationModel psRegistrationModel,
            GameLaunchRequest gameLaunchRequest,
            Consumer<AVFrame> rendererCallback,
            boolean useNativeRendering
    ) {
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

    /**
     * Shared constructor. Order matters: preferences are read before HID, sensors and stream
     * settings, bluetoothDualSenseHapticsWanted must exist before createHidApiManager reads it,
     * streamSettings must exist before createVideoDecoder and the label builder read it, and the
     * listeners are registered last.
     */
    private RemoteViewModel(final PSRegistrationModel psRegistrationModel,
                            final String psIpAddress,
                            TokenModel.TokenInfo tokenInfo,
                            final GameLaunchRequest gameLaunchRequest,
                            final CustomSettingsModel.ConnectionType connectionType,
                            final Consumer<AVFrame> rendererCallback,
                            final boolean useNativeRendering) {
        this.psRegistrationModel = psRegistrationModel;
        this.psIpAddress = psIpAddress;
        this.tokenInfo = tokenInfo;
        this.gameLaunchRequest = gameLaunchRequest;
        this.connectionType = connectionType;
        this.rendererCallback = rendererCallback;

        preferenceManager = PreferenceManager.getInstance();
        remotePreferenceModel = preferenceManager.getRemotePreferenceModel();

        isRumbleEnabled = remotePreferenceModel.isRumbleEnabled();
        areAdaptiveTriggersEnabled = remotePreferenceModel.useAdaptiveTriggers();
        hapticFeedbackMode = remotePreferenceModel.getHapticFeedbackMode();
        lightBarBehaviorMode = remotePreferenceModel.getLightBarBehaviorMode();
        // Multiplier used when haptic packets fall back to rumble, from the user's intensity
        // setting.
        hapticFeedbackVibrationIntensity = getHapticFeedbackVibrationIntensity();
        isBitstreamParsingEnabled = remotePreferenceModel.isBitstreamParsingEnabled();

        availableMappings.addAll(preferenceManager.getAvailableMappings());
        gamepadMappingModel = preferenceManager.getGamepadMappingModel();

        useSteamTrackpadsAsTouchpad = remotePreferenceModel.useSteamTrackpadsAsTouchpad();

        // Bluetooth DualSense haptics only when the user opted in and haptic feedback is enabled
        bluetoothDualSenseHapticsWanted = remotePreferenceModel.useBluetoothHapticFeedback()
                && Objects.equals(HapticFeedbackMode.ENABLED, hapticFeedbackMode);

        // HID motion only counts as in use when the services actually started here.
        final boolean motionOverHidWanted = isHidHandheldMotionWanted();
        hidApiManager = createHidApiManager(motionOverHidWanted);
        useHidHandheldMotion = motionOverHidWanted && hidApiManager != null;

        // Coordinators need started services; when HID stays off here they can still be created
        // later by startHidServicesLate.
        if (hidApiManager != null) {
            createHidHapticCoordinators(hidApiManager);
        }

        // When sensors exist, their reader thread is started at once by
        // createWindowsSensorDataThread.
        windowsSensors = createWindowsSensors();
        windowSensorDataThread = createWindowsSensorDataThread();

        streamSettings = configureStreamSettings(this.connectionType);
        useEndStreamShortcut = remotePreferenceModel.getEndStreamShortcut();
        videoDecoder = createVideoDecoder(useNativeRendering);

        showStreamPerformanceOverlay = remotePreferenceModel.getShowStreamPerformanceOverlay();
        // Neural rendering only with the native D3D12 renderer
        dlssMode = useNativeRendering && Objects.equals(VideoRenderingType.D3D12, remotePreferenceModel.getVideoRenderingType())
                ? DlssModes.wanted(remotePreferenceModel.getNeuralRendering()) : NeuralRendering.OFF;
        useNeuralRendering = !Objects.equals(NeuralRendering.OFF, dlssMode);
        streamPerformanceUpscalingLabel = buildStreamPerformanceUpscalingLabel(useNativeRendering);
        // The telemetry switches are global, so they are set for this session here and switched
        // off again in dispose.
        armStreamTelemetry();

        connectionHandler = ConnectionServiceBuilder.buildConnectionService();
        videoFrameDataBus = VideoFrameDataBus.getInstance();

        // The first resolution payload starts the video thread; see resolutionPayloadListener.
        videoFrameDataBus.registerResolutionPayloadListener(resolutionPayloadListener);

        connectionHandler.registerListener(this);
        gamepadManager.setGamepadInputHandler(gamepadInputHandler);
        gamepadManager.setNoGamepadConnectedInputHandler(noControllerConnectedInputHandler);

        //Reduce sleep times
        highResolutionTimerLock.acquire();

        //Keep the WiFi access point locked while streaming
        WifiAccessPointLock.getInstance().acquireForStream();
    }

    /**
     * Starts the decoder on a new thread at most once per session; the four variants differ only
     * in the rendering context handed to startDecoder.
     */
    void initVideoDecoder() {
        if (isDisposed) {
            return;
        }

        if (decoderStarted) {
            return;
        }
        decoderStarted = true;

        // A separate thread keeps startDecoder from blocking the caller.
        Executors.defaultThreadFactory().newThread(videoDecoder::startDecoder).start();
    }

    /**
     * Variant for Vulkan, with a callback that sets up hardware decoding from the device buffer.
     */
    void initVideoDecoder(Function<AVBufferRef, Boolean> initVulkanHwDecoderFunction) {
        if (isDisposed) {
            return;
        }

        if (decoderStarted) {
            return;
        }
        decoderStarted = true;

        Executors.defaultThreadFactory().newThread(() -> videoDecoder.startDecoder(initVulkanHwDecoderFunction)).start();
    }

    /**
     * Variant that hands the decoder a supplier of the D3D11 context.
     */
    void initVideoDecoder(Supplier<D3D11Context> d3d11ContextSupplier) {
        if (isDisposed) {
            return;
        }

        if (decoderStarted) {
            return;
        }
        decoderStarted = true;

        Executors.defaultThreadFactory().newThread(() -> videoDecoder.startDecoder(null, d3d11ContextSupplier)).start();
    }

    /**
     * Variant that hands the decoder a supplier of the D3D12 context.
     */
    void initVideoDecoderD3D12(Supplier<D3D12Context> d3d12ContextSupplier) {
        if (isDisposed) {
            return;
        }

        if (decoderStarted) {
            return;
        }

        decoderStarted = true;

        Executors.defaultThreadFactory()
                .newThread(() -> videoDecoder.startDecoder(null, null, d3d12ContextSupplier))
                .start();
    }

    /**
     * Tears the session down once: overrides and telemetry, game-launch search, video and audio
     * threads, timers, input handlers, multiplayer, locks, listeners, sensors and HID, then the
     * disconnect; putInRestMode asks the console to go to rest mode as it disconnects.
     */
    void dispose(boolean putInRestMode) {
        if (isDisposed) {
            return;
        }
        isDisposed = true;

        // Per-stream launcher state is cleared before anything else is stopped.
        StreamExitOverride.clear();
        StreamWindowModeOverride.clear();
        LauncherStreamBadge.clear();
        StreamSessionExport.ended();
        disarmStreamTelemetry();
        stopGameLaunchConsoleSearch();

        // The video thread is interrupted and given up to 150 ms to end; its finally block also
        // cleans up frame data and disposes the decoder.
        stopVideoCodecProcessingThread(true);
        stopAudioRecordingThread();

        stopDemoTimer();

        // A cancelled java.util.Timer runs no further gesture commands and cannot be reused.
        gestureTimer.cancel();

        // Input handlers come off the manager before the roster is cleared.
        gamepadManager.removeGamepadInputHandler();
        gamepadManager.removeNoGamepadConnectedInputHandler();

        //Stop multiplayer
        stopMultiplayer();

        //Restore sleep times
        highResolutionTimerLock.release();

        //Release the WiFi access point lock
        WifiAccessPointLock.getInstance().releaseAfterStream();

        connectionHandler.unregisterListener(this);
        videoFrameDataBus.removeResolutionPayloadListener(resolutionPayloadListener);

        // The sensor thread ends on interrupt or on isDisposed, and its finally block cleans up
        // the sensors.
        if (windowSensorDataThread != null) {
            windowSensorDataThread.interrupt();
        }

        // Claim the HID services for a delayed shutdown
        final HidApiManager hidServicesToStop = claimHidHapticActuators();

        if (putInRestMode) {
            connectionHandler.sendRestModeAndDisconnectFromConsole();

        } else {
            connectionHandler.disconnectRemotePlay();
        }

        videoDecoder.disposeDecoder();

        // Stop the claimed HID services after a short delay
        final PauseTransition delay = new PauseTransition(Duration.millis(500));
        // The claimed HID services are stopped 500 ms after the disconnect was sent.
        delay.setOnFinished(event -> stopHidServicesOnDispose(hidServicesToStop, event));
        delay.play();
    }

    /**
     * Picks the connection route once: a game-launch request wins, otherwise no tokens means a
     * local connection and tokens mean an internet connection.
     */
    void startRemotePlay() {
        if (isDisposed) {
            return;
        }

        if (remotePlayStarted) {
            return;
        }

        remotePlayStarted = true;

        if (gameLaunchRequest != null) {
            startGameLaunchConnection();

        } else if (tokenInfo == null) {
            startLocalConnection();

        } else {
            startRemoteConnection();
        }
    }

    boolean hasSuccessfullyEstablishedSession() {
        return successfullyEstablishedSession;
    }

    VideoDecoder getVideoDecoder() {
        return videoDecoder;
    }

    StreamPerformanceOverlay getStreamPerformanceOverlay() {
        return streamPerformanceOverlay;
    }

    StreamSettings getStreamSettings() {
        return streamSettings;
    }

    /**
     * Returns false only when neither a 48 kHz 16-bit stereo nor a mono capture line is supported;
     * it also returns true when disposed or already recording, without starting anything.
     */
    boolean startAudioRecording() {
        if (isDisposed) {
            return true;
        }

        if (audioRecordingProcessingThread != null) {
            // A running recording thread is left as it is and the call reports success.
            return true;
        }

        // Stereo is tried first; the channel count found here is the format the recording thread
        // opens first.
        final int channelCount = 2;
        final Mixer.Info mixerInfo = AudioUtil.findBestInputMixer();
        // Without a preferred mixer, the system's default lines are checked instead.
        final Mixer mixer = (mixerInfo != null) ? AudioSystem.getMixer(mixerInfo) : null;
        final AudioFormat formatTwoChannels = new AudioFormat(48000.0F, 16,
                channelCount, true, false);
        final DataLine.Info infoTwoChannels = new DataLine.Info(TargetDataLine.class, formatTwoChannels);

        final boolean supportsTwo = (mixer != null) ? mixer.isLineSupported(infoTwoChannels) :
                AudioSystem.isLineSupported(infoTwoChannels);

        if (!supportsTwo) {
            final int channelCountOneChannel = 1;
            final AudioFormat formatOneChannels = new AudioFormat(48000.0F, 16,
                    channelCountOneChannel, true, false);
            final DataLine.Info infoOneChannels = new DataLine.Info(TargetDataLine.class, formatOneChannels);
            final boolean supportsOne = (mixer != null) ? mixer.isLineSupported(infoOneChannels) :
                    AudioSystem.isLineSupported(infoOneChannels);
            if (!supportsOne) {
                Logger.warn("Mic input audio format not supported on device");
                return false;
            }

            startAudioRecordingProcessingThread(channelCountOneChannel, mixerInfo);

        } else {
            startAudioRecordingProcessingThread(channelCount, mixerInfo);
        }
        return true;
    }

    /**
     * The recording thread stops reading while paused; only a PS5 is told that the microphone is
     * off.
     */
    void pauseAudioRecording() {
        audioThreadPaused = true;
        if (psRegistrationModel.isPS5()) {
            connectionHandler.sendMicrophoneStatus(false);
        }
    }

    void resumeAudioRecording() {
        audioThreadPaused = false;
        if (psRegistrationModel.isPS5()) {
            connectionHandler.sendMicrophoneStatus(true);
        }
    }

    /**
     * Records that a PIN went out, so a pending game launch is retried after the login.
     */
    void sendPin(String pin) {
        if (isDisposed) {
            return;
        }

        loginPinSent = true;
        connectionHandler.sendPin(pin);
    }

    PSRegistrationModel getPSRegistrationModel() {
        return psRegistrationModel;
    }

    CustomSettingsModel.ConnectionType getConnectionType() {
        return connectionType;
    }

    /**
     * Asks LocalNetworkAccessHint whether the error's cause is a refused connection to this
     * console's address.
     */
    boolean isRefusedByLocalNetworkPrivacy(PSConnectionErrorInfo psConnectionErrorInfo) {
        return LocalNetworkAccessHint.isRefusedConnection(psConnectionErrorInfo.getCause(), psIpAddress);
    }

    boolean isPS5() {
        return psRegistrationModel.isPS5();
    }

    boolean isDisposed() {
        return isDisposed;
    }

    /**
     * A null client reaches handlePS5RemoteConnection as a null duid, which publishes
     * ON_PS_NO_LOCAL_REGISTERED_PS5_CONSOLES_FOUND.
     */
    void startPS5RemoteConnection(Client client) {
        handlePS5RemoteConnection(client == null ? null : client.getDuid());
    }

    public StringProperty pinStringProperty() {
        return pinString;
    }

    public void setIsPinDialogOpen(boolean value) {
        this.isPinDialogOpen = value;
    }

    public boolean isPinDialogOpen() {
        return this.isPinDialogOpen;
    }

    public void setPinEnterCallback(Runnable callback) {
        this.pinEnterCallback = callback;
    }

    /**
     * Four or more characters count as a complete PIN.
     */
    public boolean isPinStringReady() {
        return pinString.getValue().length() >= 4;
    }

    public Runnable getPinEnterCallback() {
        return this.pinEnterCallback;
    }

    /**
     * Decoder callbacks come from the decoder's thread and are published on the FX thread unless
     * the model was disposed in the meantime.
     */
    @Override
    public void onDecoderInitialized() {
        Platform.runLater(() -> {
            if (isDisposed) {
                return;
            }
            publish("ON_VIDEO_DECODER_INITIALIZED");
        });
    }

    @Override
    public void onDecoderInitializedError() {
        Platform.runLater(() -> {
            if (isDisposed) {
                return;
            }
            publish("ON_VIDEO_DECODER_INIT_ERROR");
        });
    }

    @Override
    public void onDecoderError() {
        Platform.runLater(() -> {
            if (isDisposed) {
                return;
            }
            publish("ON_VIDEO_DECODER_RUNTIME_ERROR");
        });
    }

    /**
     * Each finger update first saves the previous state into lastOnscreenMainTouchState; during
     * the 150 ms of a touchpad click, finger events are ignored.
     */
    @Override
    public void onFinger1Down(TouchPadData touchPadData) {
        if (onscreenTouchpadClicked) {
            return;
        }
        lastOnscreenMainTouchState.update(onscreenMainTouchState);
        onscreenMainTouchState.update(touchPadData);
    }

    @Override
    public void onFinger2Down(TouchPadData touchPadData) {
    }

    @Override
    public void onFinger1Up(TouchPadData touchPadData) {
        if (onscreenTouchpadClicked) {
            return;
        }
        lastOnscreenMainTouchState.update(onscreenMainTouchState);
        onscreenMainTouchState.update(touchPadData);
    }

    @Override
    public void onFinger2Up(TouchPadData touchPadData) {
    }

    @Override
    public void onFinger1Moved(TouchPadData touchPadData) {
        if (onscreenTouchpadClicked) {
            return;
        }
        lastOnscreenMainTouchState.update(onscreenMainTouchState);
        onscreenMainTouchState.update(touchPadData);
    }

    @Override
    public void onFinger2Moved(TouchPadData touchPadData) {
    }

    public void onSecondTouchDown(TouchPadData touchPadData) {
        if (onscreenTouchpadClicked) {
            return;
        }
        lastOnscreenSecondTouchState.update(onscreenSecondTouchState);
        onscreenSecondTouchState.update(touchPadData);
    }

    public void onSecondTouchMoved(TouchPadData touchPadData) {
        if (onscreenTouchpadClicked) {
            return;
        }
        lastOnscreenSecondTouchState.update(onscreenSecondTouchState);
        onscreenSecondTouchState.update(touchPadData);
    }

    /**
     * Unlike the other finger events, this one is not blocked during a click, so a lifted second
     * finger is recorded even then.
     */
    public void onSecondTouchUp(TouchPadData touchPadData) {
        lastOnscreenSecondTouchState.update(onscreenSecondTouchState);
        onscreenSecondTouchState.update(touchPadData);
    }

    /**
     * Sets the click bit in noneGamepadButtons and blocks finger updates; a one-shot 150 ms
     * timeline then calls onTouchPadClickReleased, which clears the bit and applies touchPadData.
     */
    @Override
    public void onTouchPadClick(TouchPadData touchPadData) {
        // Touchpad click bit
        noneGamepadButtons |= 0x4000;
        onscreenTouchpadClicked = true;

        final Timeline timeline = new Timeline(
                new KeyFrame(javafx.util.Duration.millis(150), delayEvent ->
                        onTouchPadClickReleased(touchPadData, delayEvent)
                ));
        timeline.setCycleCount(1);
        timeline.play();
    }

    /**
     * ORs the key's bits into noneGamepadButtons.
     */
    void onRemoteButtonPress(int keyCode) {
        noneGamepadButtons |= keyCode;
    }

    /**
     * Flips the key's bits with XOR; after a matching press this clears them.
     */
    void onRemoteButtonRelease(int keyCode) {
        noneGamepadButtons ^= keyCode;
    }

    /**
     * Stream actions and touchpad gestures act at once and set no bit; keys without a button
     * value, signalled by a negative value, are ignored.
     */
    void onKeyboardButtonPress(KeyboardGamepadKey keyboardGamepadKey) {
        if (keyboardGamepadKey.isStreamAction()) {
            handleKeyboardStreamAction(keyboardGamepadKey);
            return;
        }

        if (GamepadUtil.isKeyboardGamepadKeyTouchpadGesture(keyboardGamepadKey)) {
            handleKeyboardTouchpadGestures(keyboardGamepadKey);
            return;
        }

        // The volatile field is read once into a local, and the OR is applied to that value.
        final int buttonMask = noneGamepadButtons;

        final int value = GamepadUtil.getValueForKeyboardGamepadKey(keyboardGamepadKey);
        if (value < 0) {
            return;
        }
        noneGamepadButtons = buttonMask | value;
    }

    /**
     * Mirrors the press path: action and gesture keys never set a bit, so there is nothing to
     * clear.
     */
    void onKeyboardButtonRelease(KeyboardGamepadKey keyboardGamepadKey) {
        if (keyboardGamepadKey.isStreamAction() || GamepadUtil.isKeyboardGamepadKeyTouchpadGesture(keyboardGamepadKey)) {
            return;
        }

        final int buttonMask = noneGamepadButtons;

        final int value = GamepadUtil.getValueForKeyboardGamepadKey(keyboardGamepadKey);
        if (value < 0) {
            return;
        }
        noneGamepadButtons = buttonMask ^ value;
    }

    /**
     * Clears every onscreen and keyboard bit at once.
     */
    void onResetNoneGamepadButtons() {
        noneGamepadButtons = 0;
    }

    /**
     * On the FX thread: marks the session live, sends the controller connection, starts
     * multiplayer if enabled, publishes ON_PS_CONNECTED, retries a pending game launch and starts
     * the demo timer. The flag is set first because sendControllerConnectedCommand only sends when
     * it is true.
     */
    public void onPSConnect() {
        Platform.runLater(() -> {
            if (isDisposed) {
                return;
            }
            successfullyEstablishedSession = true;
            sendControllerConnectedCommand();
            startMultiplayerIfEnabled();
            publish("ON_PS_CONNECTED");
            retryGameLaunchAfterPinLogin();
            startDemoTimer();
        });
    }

    public void onPSNatTesting() {
        Platform.runLater(() -> {
            if (isDisposed) {
                return;
            }
            publish("ON_PS_NAT_TESTING");
        });
    }

    public void onPSRemoteConnecting() {
        Platform.runLater(() -> {
            if (isDisposed) {
                return;
            }
            publish("ON_PS_REMOTE_CONNECTING");
        });
    }

    public void onPSLinking() {
        Platform.runLater(() -> {
            if (isDisposed) {
                return;
            }
            publish("ON_PS_LINKING");
        });
    }

    @Override
    public void onPSTestingConnection() {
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

    /**
     * The stored login PIN is tried once per session before the user is asked for one.
     */
    @Override
    public void onPSPinRequest() {
        Platform.runLater(() -> {
            if (isDisposed) {
                return;
            }
            // When the stored PIN is sent, no prompt is shown. If it is wrong, ON_PIN_INVALID
            // comes next, and its prompt asks the user.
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
        // Marked as tried before the lookup, so a session without a stored PIN also goes straight
        // to the prompt on later requests.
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

    /**
     * Runs on the connection's thread: intensities, light bar and HID actuators are reset at once,
     * and only the notification goes through the FX thread.
     */
    @Override
    public void onPSDisconnect() {
        // Reset the remote play intensities; a new connection reports its own values
        remotePlayHapticIntensity = REMOTE_PLAY_EFFECT_INTENSITY_STRONG;
        remotePlayAdaptiveTriggerIntensity = REMOTE_PLAY_EFFECT_INTENSITY_STRONG;
        publishLightBarColor(LIGHT_BAR_COLOR_NONE);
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

    /**
     * Single-pad form of the event, routed to pad 0.
     */
    @Override
    public void onPSRumbleEvent(byte left, byte right) {
        onPSRumbleEvent(0, left, right);
    }

    /**
     * Drops rumble while it is disabled, for a pad without a connected controller, or while
     * Bluetooth haptics drive that pad. Each byte is read unsigned and mapped to 0..1, e.g. 0xC0
     * gives 192/255, about 0.75, and (byte) -1 gives 1.0.
     */
    @Override
    public void onPSRumbleEvent(int padIndex, byte left, byte right) {
        if (isDisposed || !isRumbleEnabled) {
            return;
        }

        ControllerIndex currentControllerIndex = controllerForPad(padIndex);
        if (currentControllerIndex == null || !currentControllerIndex.isConnected()) {
            return;
        }

        if (isBluetoothDualSenseHapticsHoldingTheCoils(padIndex)) {
            return;
        }

        // Transform to float between 0-1
        float leftRumble = ((short) left & 0xff) / 255f;
        float rightRumble = ((short) right & 0xff) / 255f;
        // Duration set to 5 seconds
        try {
            // Each event sets a new level for up to 5 s.
            currentControllerIndex.doVibration(leftRumble, rightRumble, 5000);
        } catch (ControllerUnpluggedException e) {
            // exception handled here, controller get removed after a few milliseconds
        }
    }

    // While this pad's haptics are driven over Bluetooth, its rumble is skipped.
    private boolean isBluetoothDualSenseHapticsHoldingTheCoils(int padIndex) {
        // Read once into a local because the coordinator field can be replaced or disposed from
        // other threads.
        DualSenseBtHapticCoordinator hapticCoordinator = dualSenseBtHapticCoordinator;
        return hapticCoordinator != null && hapticCoordinator.isDelivering(padIndex);
    }

    @Override
    public void onPSAdaptiveTriggerFeedbackEvent(byte type1, byte type2, byte[] data1, byte[] data2) {
        onPSAdaptiveTriggerFeedbackEvent(0, type1, type2, data1, data2);
    }

    /**
     * Both effect payloads need at least 10 bytes; shorter ones are dropped before the controller
     * is even looked up.
     */
    @Override
    public void onPSAdaptiveTriggerFeedbackEvent(int padIndex, byte type1, byte type2, byte[] data1, byte[] data2) {
        if (isDisposed || !areAdaptiveTriggersEnabled) {
            return;
        }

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

    /**
     * Stores the accelerometer bias that every pad's orientation tracker uses and raises
     * sensorResetIndex so each pad rebuilds its tracker on its next poll. The bias is the primary
     * pad's real acceleration minus 1 on y, e.g. (0.02, 1.03, -0.01) gives (0.02, 0.03, -0.01).
     */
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

    /**
     * Packs r, g and b into opaque ARGB for the overlay, e.g. 0x12, 0x34, 0x56 gives 0xFF123456.
     * Only pad 0 drives the overlay, while any pad's colour can be forwarded to its own controller
     * when the mode allows it.
     */
    @Override
    public void onPSControllerLedColor(int padIndex, byte r, byte g, byte b) {
        if (isDisposed || Objects.equals(LightBarBehaviorMode.IGNORE, lightBarBehaviorMode)) {
            return;
        }

        // Only pad 0's colour reaches the overlay.
        if (padIndex == 0 && lightBarBehaviorMode.shouldShowUiOverlay()) {
            publishLightBarColor(0xFF000000 | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF));
        }

        // Forwarding to the controller is a separate switch of the same mode.
        if (!lightBarBehaviorMode.shouldForwardToController()) return;

        ControllerIndex currentControllerIndex = controllerForPad(padIndex);
        if (currentControllerIndex == null || !currentControllerIndex.isConnected()) {
            return;
        }

        ControllerLedUtil.setLedColor(currentControllerIndex, r, g, b);
    }

    /**
     * Roster callbacks from the console are dropped while multiplayer is off.
     */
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

    /**
     * The roster returns the account that could not join, or 0 for none; only a nonzero id is
     * reported to the view.
     */
    @Override
    public void onPSUserJoinAccountUnknown(int padIndex) {
        PadRoster roster = padRoster;
        if (roster == null) return;
        long unavailableAccountId = roster.onUserJoinAccountUnknown(padIndex);
        if (unavailableAccountId != 0) publishPadAccountUnavailable(padIndex, unavailableAccountId);
    }

    @Override
    public void onPSUserJoinPasscodeRequired(int padIndex) {
        PadRoster roster = padRoster;
        if (roster != null) roster.onUserJoinPasscodeRequired(padIndex);
    }

    /**
     * Skipped entirely when the light-bar mode shows no overlay.
     */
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

    /**
     * Order of decisions: a disabled mode, the console's OFF intensity or a packet under 120 bytes
     * drops it. In ENABLED mode a HID actuator gets it first, otherwise the controller receives it
     * as an audio packet scaled to the console's intensity; any other mode turns the loudest
     * amplitude per side into a 150 ms rumble.
     */
    @Override
    public void onPSHapticFeedbackEvent(int padIndex, byte[] hapticFeedbackPacketBuffer) {
        if (isDisposed || Objects.equals(HapticFeedbackMode.DISABLED, hapticFeedbackMode)) {
            return;
        }

        if (remotePlayHapticIntensity == REMOTE_PLAY_EFFECT_INTENSITY_OFF) {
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

            // Scaled by the user's intensity and clamped to 0..1, e.g. amplitude 200 at NORMAL
            // (0.5) gives 100/255, about 0.39.
            float leftRumbleIntensity = scaledRumbleAmplitude(leftMaxAmplitude, hapticFeedbackVibrationIntensity);
            float rightRumbleIntensity = scaledRumbleAmplitude(rightMaxAmplitude, hapticFeedbackVibrationIntensity);

            // Send PS haptic with vibration
            try {
                currentControllerIndex.doVibration(leftRumbleIntensity, rightRumbleIntensity, HAPTIC_DERIVED_RUMBLE_DURATION_MS);
            } catch (ControllerUnpluggedException unpluggedException) {
                // controller get removed from list after a few ms, nothing to do
            }
        }
    }

    /**
     * Copies the controller's touch fingers from stateFloats into the report. A controller with at
     * least two touchpads that SteamDeviceIds says has trackpads uses finger 0 as the main touch
     * and the values at 20 to 22 as the second touch, or reports no touch when the user turned
     * trackpads off; any other controller maps fingers 0 and 1.
     */
    private void applyHardwareTouchState(PadInputState pad, ControllerIndex currentControllerIndex)
            throws ControllerUnpluggedException {
        if (currentControllerIndex.getNumTouchpads() >= 2
                && SteamDeviceIds.hasTrackpads(
                        currentControllerIndex.getVendorId(), currentControllerIndex.getProductId())) {
            if (!useSteamTrackpadsAsTouchpad) {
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

    /**
     * Finger n reads its down flag, x and y from index 6 + 4n on, e.g. finger 1 reads 10, 11 and
     * 12.
     */
    private static void copyMainTouchFinger(PadInputState pad, int fingerIndex) {
        int base = 6 + fingerIndex * TOUCH_FINGER_STRIDE;
        pad.currentControllerState.copyMainTouchPad(
                pad.stateFloats[base] != 0, pad.stateFloats[base + 1], pad.stateFloats[base + 2]);
    }

    /**
     * Same layout as copyMainTouchFinger, written into the second touch.
     */
    private static void copySecondTouchFinger(PadInputState pad, int fingerIndex) {
        int base = 6 + fingerIndex * TOUCH_FINGER_STRIDE;
        pad.currentControllerState.copySecondTouchPad(
                pad.stateFloats[base] != 0, pad.stateFloats[base + 1], pad.stateFloats[base + 2]);
    }

    // Returns true once the feedback went to a HID actuator, so the caller should
    // skip the rumble-motor path entirely.
    private boolean offerHapticFeedbackToHidActuators(
            int padIndex, ControllerIndex currentControllerIndex, byte[] hapticFeedbackPacketBuffer) {
        // Before the services run, this path only spends time on a startup check once a second,
        // and the packet still falls back to the controller.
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

        if (offerHapticFeedbackToSteamActuators(
                padIndex, controllerVendorId, controllerProductId, hapticFeedbackPacketBuffer)) {
            return true;
        }
        return offerHapticFeedbackToBluetoothDualSense(
                padIndex, currentControllerIndex, controllerVendorId, controllerProductId, hapticFeedbackPacketBuffer);
    }

    /**
     * Rate limit: returns true at most once per HID_CANDIDATE_CHECK_INTERVAL_NANOS and stamps that
     * moment; once a start failed it returns false for the rest of the session.
     */
    private boolean isTimeToWeighHidStartup() {
        if (hidStartupFailed) {
            return false;
        }
        long nowNanos = System.nanoTime();
        if (nowNanos - lastHidCandidateCheckNanos < HID_CANDIDATE_CHECK_INTERVAL_NANOS) {
            return false;
        }
        lastHidCandidateCheckNanos = nowNanos;
        return true;
    }

    /**
     * Starts the HID services in the background only for a controller that HidHapticCandidate
     * accepts. The lock makes sure at most one starter runs, and none starts after teardown or
     * once services exist.
     */
    private void considerStartingHidServicesFor(
            ControllerIndex currentControllerIndex, int controllerVendorId, int controllerProductId) {
        HidHapticCandidate candidate = HidHapticCandidate.of(
                controllerVendorId,
                controllerProductId,
                GamepadManager.isWirelessConnection(currentControllerIndex),
                currentControllerIndex.isSupportingHaptics(),
                bluetoothDualSenseHapticsWanted);
        if (HidHapticCandidate.NONE.equals(candidate)) {
            return;
        }
        synchronized (hidStartupLock) {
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

    /**
     * Runs on the starter thread. The slow start happens outside the lock; then, under the lock,
     * the result is either published or, if the session tore HID down meanwhile, the freshly
     * started services are stopped again.
     */
    private void startHidServicesLate(HidHapticCandidate candidate) {
        HidApiManager candidateServices = HidApiManager.getInstance();
        boolean started = false;
        try {
            // Runs without holding the lock
            started = candidateServices.startHidServices();
        } catch (Throwable throwable) {
            Logger.error(throwable, "[HID haptics]: could not start the HID services for {}", candidate);
        }

        boolean lostTheRace;
        synchronized (hidStartupLock) {
            // Cleared on every outcome; a failure additionally sets hidStartupFailed, which ends
            // further attempts.
            hidStartupInFlight = false;
            if (!started) {
                hidStartupFailed = true;
                lostTheRace = false;
            } else if (hidServicesTornDown) {
                lostTheRace = true;
            } else {
                // Coordinators are written before hidApiManager; both are volatile, so a reader
                // that sees the services also sees the coordinators.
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
        // Locals hold what is taken from the fields under the lock, so disposal can happen outside
        // it.
        SteamHapticCoordinator steamCoordinator;
        DualSenseBtHapticCoordinator dualSenseCoordinator;
        HidApiManager candidateServices;
        // The flag and the references are handled in one locked step, so a starter finishing at
        // the same time either sees the flag and stops its services, or has already published them
        // and they are returned here.
        synchronized (hidStartupLock) {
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

    /**
     * The Bluetooth coordinator exists only when the user wants those haptics; the other
     * coordinator is created for any started services.
     */
    private void createHidHapticCoordinators(HidApiManager candidateServices) {
        dualSenseBtHapticCoordinator = bluetoothDualSenseHapticsWanted
                ? new DualSenseBtHapticCoordinator(candidateServices, gamepadManager::countDualSenseControllers)
                : null;
        steamHapticCoordinator = new SteamHapticCoordinator(candidateServices);
    }

    /**
     * Returns false when no renderer matches this pad and device, leaving the packet to the
     * Bluetooth path or the controller.
     */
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

    /**
     * Only a DualSense whose connection lacks native haptics is driven here; a pad that no longer
     * qualifies has its writer released.
     */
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
        // Console intensity in dB: MEDIUM -6, WEAK -10, STRONG or anything else 0.
        int consoleOffsetDb = switch (remotePlayHapticIntensity) {
            case REMOTE_PLAY_EFFECT_INTENSITY_MEDIUM ->
                    -6;
            case REMOTE_PLAY_EFFECT_INTENSITY_WEAK ->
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
            default ->
                    -12;
        };

        // Example: console MEDIUM (-6 dB) and user STRONG (-3 dB) give -9 dB; a user setting other
        // than the three named ones gives -12 dB.
        return consoleOffsetDb + userOffsetDb;
    }

    // Scales signed 16-bit little-endian PCM samples to the haptic intensity
    // picked in the remote play settings
    private byte[] scaleHapticFeedbackToRemotePlayIntensity(byte[] hapticFeedback) {
        // MEDIUM halves the samples, WEAK keeps a third, anything else keeps full strength.
        final float multiplier = switch (remotePlayHapticIntensity) {
            case REMOTE_PLAY_EFFECT_INTENSITY_MEDIUM -> 0.5f;
            case REMOTE_PLAY_EFFECT_INTENSITY_WEAK -> 0.33f;
            default -> 1f;
        };
        // At full intensity the input array itself is returned, not a copy.
        if (multiplier >= 0.999f) return hapticFeedback;
        final byte[] scaled = new byte[hapticFeedback.length];
        int i = 0;
        for (; i + 1 < hapticFeedback.length; i += 2) {
            // Little-endian: low byte first, e.g. bytes 0x10, 0x02 make 0x0210 = 528, which at
            // MEDIUM becomes 264 and is written back as 0x08, 0x01.
            final short sample = (short) ((hapticFeedback[i + 1] & 0xFF) << 8 | (hapticFeedback[i] & 0xFF));
            int scaledSample = (int) Math.round(sample * multiplier);
            // Keeps the scaled sample within the signed 16-bit range before it is split back into
            // bytes.
            if (scaledSample > Short.MAX_VALUE) scaledSample = Short.MAX_VALUE;
            else if (scaledSample < Short.MIN_VALUE) scaledSample = Short.MIN_VALUE;
            scaled[i] = (byte) (scaledSample & 0xFF);
            scaled[i + 1] = (byte) ((scaledSample >> 8) & 0xFF);
        }
        // A dangling odd byte has no 16-bit sample to scale and passes through untouched
        if (i < hapticFeedback.length) scaled[i] = hapticFeedback[i];
        return scaled;
    }

    // Arms a six minute timer for a demo session
    private void startDemoTimer() {
        // A second connect keeps the running timer instead of starting another.
        if (demoTimer != null) return;
        DemoManager.noteSessionStarted();
        demoTimer = new Timer("demo-session", true);
        // The daemon timer fires once after 360 000 ms, six minutes, and onPSDemoTimeOver
        // publishes ON_PS_DEMO_TIME_OVER on the FX thread unless disposed.
        demoTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onPSDemoTimeOver();
            }
        }, 360000L);
    }

    // Cancelling the timer keeps the demo time over callback from firing
    private void stopDemoTimer() {
        // Cleared before cancelling, so a second stop sees null and returns.
        final Timer timer = demoTimer;
        demoTimer = null;
        if (timer == null) return;
        try {
            timer.cancel();
        } catch (Exception ignored) {
        }
    }

    /**
     * DISABLED anywhere but macOS; otherwise the resolution is worked out as if super resolution
     * were off, and AppleVsrSupport decides from that width, height and the HDR flag.
     */
    public static MetalSuperResolution getMetalSuperResolution(RemotePreferenceModel remotePreferenceModel,
                                                               CustomSettingsModel customSettingModel,
                                                               CustomSettingsModel.ConnectionType connectionType,
                                                               boolean hdr) {
        // Metal super resolution is only available on macOS
        if (!PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) return MetalSuperResolution.DISABLED;
        final Resolution resolution = getResolution(remotePreferenceModel, customSettingModel, connectionType, MetalSuperResolution.DISABLED);
        return AppleVsrSupport.metalSuperResolutionFor(remotePreferenceModel,
                AppUtil.getWidthForResolution(resolution), AppUtil.getHeightForResolution(resolution),
                hdr);
    }

    /**
     * With super resolution active the stream asks for Resolution.BEST. Otherwise the custom
     * settings of the connection type win over the global preference, and an exception while
     * reading them falls back to the global value.
     */
    public static Resolution getResolution(RemotePreferenceModel remotePreferenceModel, CustomSettingsModel customSettingModel,
                                           CustomSettingsModel.ConnectionType connectionType,
                                           MetalSuperResolution metalSuperResolution) {
        try {
            if (Objects.equals(MetalSuperResolution.DISABLED, metalSuperResolution)) {
                return customSettingModel == null ? remotePreferenceModel.getResolution() : customSettingModel.getCustomSettings(connectionType).getResolution();
            }
            else return Resolution.BEST;
        }
        catch (Exception e) {
            return remotePreferenceModel.getResolution();
        }
    }

    /**
     * Uses the current psIpAddress, which a game launch replaces with the discovered address.
     */
    private void startLocalConnection() {
        if (isDisposed) return;
        connectionHandler.connectRemotePlay(new PsIpAddress(psIpAddress), psRegistrationModel, streamSettings);
    }

    // Asks the console to start the requested game, then searches for it on the local network
    private void startGameLaunchConnection() {
        // The view is told the console is being reached before the PSN request is made.
        publishOnFxThread("ON_GAME_LAUNCH_REACHING_CONSOLE");
        final TokenModel.TokenInfo launchTokenInfo = preferenceManager.getTokenInfoForAccountId(gameLaunchRequest.accountId());
        // Without tokens for the request's account the game cannot be requested, but the console
        // is still searched for and connected to.
        if (launchTokenInfo == null) {
            Logger.warn("[GAME LAUNCH]: The account has no tokens, the console is connected to without starting the game");
            searchGameLaunchConsole();
            return;
        }
        PsnUtil.asyncLaunchGameOnConsole(launchTokenInfo, gameLaunchRequest.duid(), gameLaunchRequest.titleId(),
                this::handleGameLaunchStatus,
                launched -> {
                    // The console's answer only matters for the retry log; the search starts
                    // whether or not the game started.
                    gameLaunchReportedStarted = launched;
                    searchGameLaunchConsole();
                });
    }

    // The console demands its passcode when nobody was logged in before it was asked to
    // start the game, so the game is requested once more after the passcode was sent
    private void retryGameLaunchAfterPinLogin() {
        // Retries only for a game launch, only after a PIN was sent, only once, and only when the
        // account still has tokens.
        if (isDisposed || gameLaunchRequest == null || !loginPinSent || gameLaunchRetrySent) return;
        final TokenModel.TokenInfo launchTokenInfo = preferenceManager.getTokenInfoForAccountId(gameLaunchRequest.accountId());
        if (launchTokenInfo == null) return;
        gameLaunchRetrySent = true;
        Logger.info("[GAME LAUNCH]: The console asked for its passcode, so nobody was logged in when {} was requested, which the console reported as {}. It is asked for once more now",
                gameLaunchRequest.gameName(), gameLaunchReportedStarted ? "started" : "not started");
        PsnUtil.asyncLaunchGameOnConsole(launchTokenInfo, gameLaunchRequest.duid(), gameLaunchRequest.titleId(),
                null,
                launched -> Logger.info("[GAME LAUNCH]: The second attempt {}", launched ? "started the game" : "was turned down as well"));
    }

    /**
     * Status updates only matter once the console reports that it is starting the title.
     */
    private void handleGameLaunchStatus(ConsoleCommandStatus status) {
        if (isDisposed || status == null || !status.isStartingTitle()) return;
        publishOnFxThread("ON_GAME_LAUNCH_STARTING_GAME", gameLaunchRequest.gameName());
    }

    /**
     * The discovery handler is created on the first search and reused afterwards; each search
     * looks for the registered console type and nickname.
     */
    private void searchGameLaunchConsole() {
        if (isDisposed || gameLaunchConsoleAnswered || gameLaunchConnected) return;
        publishOnFxThread("ON_GAME_LAUNCH_SEARCHING_CONSOLE");
        if (gameLaunchDiscoveryHandler == null) {
            gameLaunchDiscoveryHandler = DiscoverServiceBuilder.buildDiscoverService();
            gameLaunchDiscoveryHandler.registerListener(gameLaunchDiscoveryListener);
        }
        gameLaunchConsoleSearches++;
        gameLaunchDiscoveryHandler.discoverPS(
                psRegistrationModel.isPS5() ? DeviceType.PS5 : DeviceType.PS4,
                psRegistrationModel.getNickname(),
                GAME_LAUNCH_CONSOLE_SEARCH_TIMEOUT_IN_MS);
    }

    /**
     * A result without a usable console or address counts as a miss. A usable one marks the search
     * as answered; a console in standby is woken and connected through onPSWakeupSent, any other
     * is connected right away.
     */
    private void handleGameLaunchSearchResult(List<PSDiscoveryModel> psDiscoveryModels) {
        if (isDisposed || gameLaunchConsoleAnswered) return;
        final PSDiscoveryModel console = findGameLaunchConsole(psDiscoveryModels);
        if (console == null || console.getIp() == null || console.getIp().isBlank()) {
            handleGameLaunchSearchMiss();
            return;
        }
        gameLaunchConsoleAnswered = true;
        if (console.getStatus() == CONSOLE_STANDBY_STATUS) {
            // The console is in standby, so it is woken up instead of connected to
            Logger.info("[GAME LAUNCH]: The console is in standby, it is woken before connecting");
            gameLaunchDiscoveryHandler.wakeUpPS(console.getIp(), psRegistrationModel.getRegistrationKey(),
                    psRegistrationModel.isPS5() ? DeviceType.PS5 : DeviceType.PS4, true);
            return;
        }
        connectToGameLaunchConsole(console.getIp());
    }

    /**
     * Match by MAC first. A registration with a MAC that no result matched gives null rather than
     * a nickname guess; without a MAC exactly one nickname match is accepted, so two consoles with
     * the same name give null.
     */
    private PSDiscoveryModel findGameLaunchConsole(List<PSDiscoveryModel> psDiscoveryModels) {
        final PSDiscoveryModel macMatch = AppUtil.findDiscoveryModelByMac(psDiscoveryModels, psRegistrationModel);
        if (macMatch != null) return macMatch;
        // A registration without a MAC can only be matched by its nickname, and only a single
        // matching console is accepted
        final String mac = psRegistrationModel.getMac();
        if (mac != null && !mac.isBlank()) return null;
        final List<PSDiscoveryModel> nameMatches = AppUtil.getFilteredDiscoveryModules(psDiscoveryModels, psRegistrationModel);
        return nameMatches.size() == 1 ? nameMatches.getFirst() : null;
    }

    /**
     * Searches again while the limit allows, otherwise gives up.
     */
    private void handleGameLaunchSearchMiss() {
        if (isDisposed || gameLaunchConsoleAnswered) return;
        if (gameLaunchConsoleSearches < MAX_GAME_LAUNCH_CONSOLE_SEARCHES) {
            searchGameLaunchConsole();
            return;
        }
        Logger.warn("[GAME LAUNCH]: The console never answered the search, the session is given up");
        giveUpGameLaunchConsole();
    }

    /**
     * An error after a console answered ends the launch; before that it counts as a miss.
     */
    private void handleGameLaunchDiscoveryError() {
        if (gameLaunchConsoleAnswered) giveUpGameLaunchConsole();
        else handleGameLaunchSearchMiss();
    }

    /**
     * Stops discovery, then tries the internet; ON_GAME_LAUNCH_CONSOLE_NOT_FOUND is only published
     * when that cannot start.
     */
    private void giveUpGameLaunchConsole() {
        if (isDisposed || gameLaunchConnected) return;
        stopGameLaunchConsoleSearch();
        if (startGameLaunchRemoteFallback()) return;
        publishOnFxThread("ON_GAME_LAUNCH_CONSOLE_NOT_FOUND");
    }

    // Tries to reach a console that did not answer on the local network over the internet,
    // returns whether that attempt was started
    private boolean startGameLaunchRemoteFallback() {
        // Requires automatic remote connection in the preferences and valid tokens of the account
        // the console is registered to.
        if (gameLaunchRequest == null || gameLaunchConnected) return false;
        if (!remotePreferenceModel.getRemoteConnection()) {
            Logger.info("[GAME LAUNCH]: The console was not found and the automatic remote connection is turned off");
            return false;
        }
        // Uses the tokens of the account the console is registered to, not those of the launch
        // request.
        final TokenModel.TokenInfo registeredTokenInfo = preferenceManager.getTokenInfoForAccountId(psRegistrationModel.getAccountId());
        if (registeredTokenInfo == null || !registeredTokenInfo.isValidTokenInfo()) {
            Logger.info("[GAME LAUNCH]: The console was not found and the account it is registered to has no credentials to reach it over the internet with");
            return false;
        }
        // Set before the token refresh, so a late discovery answer cannot also start a local
        // connection.
        gameLaunchConnected = true;
        Logger.info("[GAME LAUNCH]: The console did not answer on the local network, the session tries to reach it over the internet");
        publishOnFxThread("ON_PS_CONNECTING_OVER_INTERNET");
        PsnUtil.asyncRefreshTokenInfo(registeredTokenInfo, refreshedTokenInfo -> {
            if (isDisposed) return;
            if (refreshedTokenInfo == null) {
                Logger.warn("[GAME LAUNCH]: The PSN credentials of the account are no longer accepted, so the console cannot be reached over the internet either");
                publish("ON_GAME_LAUNCH_CONSOLE_NOT_FOUND");
                return;
            }
            connectToGameLaunchConsoleOverInternet(refreshedTokenInfo);
        });
        return true;
    }

    /**
     * Switches the session to REMOTE and rebuilds streamSettings for that connection type before
     * connecting.
     */
    private void connectToGameLaunchConsoleOverInternet(TokenModel.TokenInfo refreshedTokenInfo) {
        tokenInfo = refreshedTokenInfo;
        connectionType = CustomSettingsModel.ConnectionType.REMOTE;
        streamSettings = configureStreamSettings(connectionType);
        if (psRegistrationModel.isPS5()) {
            // The PS5 route uses the request's duid directly instead of looking up consoles over
            // PSN.
            handlePS5RemoteConnection(gameLaunchRequest.duid());
        } else {
            handlePS4RemoteConnection();
        }
    }

    /**
     * Reached from a search result or from a wake-up; the first call wins and the search is
     * stopped.
     */
    private void connectToGameLaunchConsole(String ipAddress) {
        if (isDisposed || gameLaunchConnected) return;
        gameLaunchConnected = true;
        stopGameLaunchConsoleSearch();
        psIpAddress = ipAddress;
        Logger.info("[GAME LAUNCH]: The console answered the search, the session connects to it now");
        startLocalConnection();
    }

    /**
     * Unregisters the listener and drops the handler, so late results are no longer delivered.
     */
    private void stopGameLaunchConsoleSearch() {
        if (gameLaunchDiscoveryHandler == null) return;
        gameLaunchDiscoveryHandler.unregisterListener(gameLaunchDiscoveryListener);
        gameLaunchDiscoveryHandler = null;
    }

    /**
     * Publishes directly on the FX thread, otherwise queues the publish there.
     */
    private void publishOnFxThread(String notification, Object... payload) {
        if (Platform.isFxApplicationThread()) publish(notification, payload);
        else Platform.runLater(() -> publish(notification, payload));
    }

    /**
     * A PS5 is looked up over PSN first; a PS4 is connected with the tokens alone.
     */
    private void startRemoteConnection() {
        publish("ON_PS_CONNECTING_OVER_INTERNET");
        if (psRegistrationModel.isPS5()) {
            PsnUtil.asyncGetPs5Consoles(tokenInfo, this::startPS5RemoteConnection);
        } else {
            handlePS4RemoteConnection();
        }
    }

    /**
     * Outcomes: expired token, no consoles, none registered here, exactly one, which is connected,
     * or several, which go to the view to choose from, leading back through
     * startPS5RemoteConnection(Client).
     */
    private void startPS5RemoteConnection(ClientsPayloadWrapper clientsWrapper) {
        if (clientsWrapper != null && clientsWrapper.isPsnTokenInvalid()) {
            Logger.warn("The PS5 clients request failed because the PSN token expired");
            publish("ON_PS_PSN_TOKEN_EXPIRED");
            return;
        }
        final ClientsPayload clients = clientsWrapper == null ? null : clientsWrapper.getClientsPayload();
        if (clients == null || clients.getClients() == null || clients.getClients().isEmpty()) {
            Logger.warn("The PS5 clients returned by the PSN request were {}", clients == null ? "null" : "empty");
            publish("ON_PS_NO_LOCAL_REGISTERED_PS5_CONSOLES_FOUND");
            return;
        }

        List<Client> filteredClients = getRegisteredClients(clients.getClients());
        if (filteredClients.isEmpty()) {
            Logger.warn("The PS5 console to be connected remotely was probably not registered");
            publish("ON_PS_NO_LOCAL_REGISTERED_PS5_CONSOLES_FOUND");
        }
        else if (filteredClients.size() == 1) {
            handlePS5RemoteConnection(filteredClients.getFirst().getDuid());
        }
        else {
            publish("ON_PS_MULTIPLE_PS5_CONSOLES_FOUND", filteredClients);
        }
    }

    private void handlePS5RemoteConnection(String duid) {
        if (isDisposed) return;
        if (duid == null || duid.isEmpty()) {
            Logger.warn("The PS5 duid of the client was null or empty");
            publish("ON_PS_NO_LOCAL_REGISTERED_PS5_CONSOLES_FOUND");
            return;
        }
        connectionHandler.connectRemotePlay(new PsRemoteAccessInformation(tokenInfo.getAccessToken(), duid, tokenInfo.getOnlineId()), psRegistrationModel, streamSettings);
    }

    private void handlePS4RemoteConnection() {
        if (isDisposed) return;
        connectionHandler.connectRemotePlay(new PsRemoteAccessInformation(tokenInfo.getAccessToken(), tokenInfo.getOnlineId()), psRegistrationModel, streamSettings);
    }

    /**
     * Keeps the clients whose device name matches a stored registration's nickname; clients
     * without device or name are skipped.
     */
    private List<Client> getRegisteredClients(List<Client> clients) {
        final List<Client> registeredClients = new ArrayList<>();
        final List<PSRegistrationModel> psRegistrationModels = preferenceManager.getPsRegistrationModels();
        for (Client client : clients) {
            if (client.getDevice() == null) continue;
            final Device device = client.getDevice();
            if (device.getName() == null) continue;
            if (!isClientRegistered(device.getName(), psRegistrationModels)) continue;
            registeredClients.add(client);
        }
        return registeredClients;
    }

    /**
     * Trimmed, case-insensitive comparison, e.g. " Living Room " matches "living room"; a
     * registration without a nickname compares as empty.
     */
    private static boolean isClientRegistered(String deviceNickname, List<PSRegistrationModel> psRegistrationModels) {
        boolean result = false;
        for (PSRegistrationModel psRegistrationModel : psRegistrationModels) {
            String nickname = psRegistrationModel.getNickname() == null ? "" : psRegistrationModel.getNickname();
            if (deviceNickname.trim().equalsIgnoreCase(nickname.trim())) {
                result = true;
                break;
            }
        }
        return result;
    }

    // The stream telemetry only runs while the performance overlay is shown
    private void armStreamTelemetry() {
        // Both telemetry switches follow the overlay setting.
        StreamVideoTelemetry.setEnabled(showStreamPerformanceOverlay);
        StreamDecodeTimeTracker.setEnabled(showStreamPerformanceOverlay);
        // A fresh session is measured from a blank round trip time window
        if (showStreamPerformanceOverlay) StreamTakionAckRtt.reset();
    }

    /**
     * Static because it only touches the global switches.
     */
    private static void disarmStreamTelemetry() {
        StreamVideoTelemetry.setEnabled(false);
        StreamDecodeTimeTracker.setEnabled(false);
    }

    /**
     * Built once, when the video thread starts, from the session's streamSettings.
     */
    private void createStreamPerformanceOverlay() {
        if (!showStreamPerformanceOverlay || streamPerformanceOverlay != null) return;
        streamPerformanceOverlay = new StreamPerformanceOverlay(streamSettings,
                streamPerformanceUpscalingLabel, videoDecoder::getDecoderDisplayName);
    }

    // On the Metal renderer Apple VSR may take over from MetalFX or add its noise filter,
    // so the label is then resolved through AppleVsrSupport each time it is read
    private Supplier<String> buildStreamPerformanceUpscalingLabel(boolean useNativeRendering) {
        // The fixed label is worked out once; on the Metal renderer it may be wrapped so
        // AppleVsrSupport can adjust it when read.
        final String label = buildFixedStreamPerformanceUpscalingLabel(useNativeRendering);
        if (useNativeRendering && Objects.equals(VideoRenderingType.METAL, remotePreferenceModel.getVideoRenderingType())) {
            final int width = streamSettings.getResolutionWidth();
            final int height = streamSettings.getResolutionHeight();
            if (AppleVsrSupport.overrulesMetalFx(remotePreferenceModel, width, height, streamSettings.isHdrEnabled())) {
                return () -> AppleVsrSupport.overlayLabel("Apple VSR");
            }
            if (AppleVsrSupport.noiseFilterWanted(remotePreferenceModel, width, height)) {
                return () -> AppleVsrSupport.overlayLabel(label);
            }
        }
        return () -> label;
    }

    /**
     * Empty when native rendering is off or the renderer cannot upscale. Otherwise the order is:
     * the Metal choice, the RTX Video switch when it is on and offered, the neural-rendering mode,
     * then FSR; HDR streams drop RTX Video unless its settings allow HDR, showing FSR or nothing
     * instead.
     */
    private String buildFixedStreamPerformanceUpscalingLabel(boolean useNativeRendering) {
        if (!useNativeRendering) return "";
        final VideoRenderingType videoRenderingType = remotePreferenceModel.getVideoRenderingType();
        if (videoRenderingType == null || !videoRenderingType.supportsUpscaling()) return "";
        if (Objects.equals(VideoRenderingType.METAL, videoRenderingType)) {
            return Objects.equals(MetalSuperResolution.DISABLED, remotePreferenceModel.getMetalSuperResolution()) ? "" : "MetalFX";
        }
        final boolean fsr = !Objects.equals(FsrUpscaling.OFF, remotePreferenceModel.getFsrUpscaling());
        if (videoRenderingType.hasRtxVideoSwitch()
                && remotePreferenceModel.isRtxVideoSwitchOn()) {
            final boolean rtxVideoOffered = Objects.equals(VideoRenderingType.D3D11, videoRenderingType)
                    ? RtxVideoSupport.isOffered() : RtxVideoSupport.isOfferedOnVulkan();
            if (rtxVideoOffered) {
                // RTX Video is left out on HDR streams unless its settings allow HDR
                if (streamSettings.isHdrEnabled() && !RtxVideoSupport.runsOnHdr(remotePreferenceModel.getRtxVideoSettings())) {
                    return fsr ? "FSR" : "";
                }
                return "RTX Video";
            }
        }
        if (Objects.equals(NeuralRendering.DLSS4_5, dlssMode)) return "DLSS 4.5";
        if (Objects.equals(NeuralRendering.RTX_VIDEO, dlssMode)) {
            if (streamSettings.isHdrEnabled() && !RtxVideoSupport.runsOnHdr(remotePreferenceModel.getRtxVideoSettings())) {
                return fsr ? "FSR" : "";
            }
            return "RTX Video";
        }
        // Any other neural mode is labelled DLSS5, combined with the image-scaling or FSR label
        // when those are on.
        if (useNeuralRendering) {
            if (Dlss5Support.imageScalingOn(remotePreferenceModel.getNeuralDeveloperSettings())) {
                return "DLSS5 + NIS";
            }
            return fsr ? "DLSS5 + FSR" : "DLSS5";
        }
        return fsr ? "FSR" : "";
    }

    /**
     * Tracks the wait for the first key frame: when it started, when an IDR frame was last
     * requested, whether it was already reported and how many frames arrived meanwhile.
     */
    private static final class FirstKeyFrameWait {
        /**
         * Zero means the wait has not started; the first frame that counts sets it.
         */
        private long waitingSinceNanos;
        private long lastIdrRequestNanos;
        private boolean reported;
        private int frames;

        /**
         * Called when the stream profile changes, so the wait, its report and its timeout start
         * over.
         */
        private void reset() {
            waitingSinceNanos = 0;
            lastIdrRequestNanos = 0;
            reported = false;
            frames = 0;
        }
    }

    /**
     * The frame id handed to the decoder, {@code -1} when neural rendering is off.
     */
    private int streamFrameIdOf(VideoFrameData videoFrameData) {
        // Minus one tells the decoder that no frame id applies.
        return useNeuralRendering ? videoFrameData.getFrameId() : -1;
    }

    /**
     * Sends the controller connection once, after the session was established.
     */
    private void sendControllerConnectedCommand() {
        if (successfullyEstablishedSession && !controllerConnectedCommandSent) {
            controllerConnectedCommandSent = true;
            connectionHandler.sendControllerConnection();
        }
    }

    /**
     * Counts a frame received while no key frame has arrived yet.
     */
    private boolean hasGivenUpOnFirstKeyFrame(FirstKeyFrameWait wait, VideoFrameData videoFrameData, boolean mayGiveUp) {
        return hasGivenUpOnFirstPicture(wait, videoFrameData, mayGiveUp, false);
    }

    /**
     * Counts a key frame the decoder could not turn into a picture while waiting for the first one.
     */
    private boolean hasGivenUpOnDecodingFirstKeyFrame(FirstKeyFrameWait wait, VideoFrameData videoFrameData, boolean mayGiveUp) {
        return hasGivenUpOnFirstPicture(wait, videoFrameData, mayGiveUp, true);
    }

    /**
     * Waits for the first picture: warns once after a while, requests IDR frames at an interval
     * and gives up after the timeout when allowed to.
     *
     * @param decodingKeyFrame whether a key frame arrived but the decoder gave no picture from it
     * @return true when the wait gave up
     */
    private boolean hasGivenUpOnFirstPicture(FirstKeyFrameWait wait, VideoFrameData videoFrameData, boolean mayGiveUp, boolean decodingKeyFrame) {
        // One clock reading serves the timeout, the warning and the IDR pacing.
        long now = System.nanoTime();
        // The first call starts the clock, so the time is counted from the first frame that
        // arrived without a usable key frame.
        if (wait.waitingSinceNanos == 0) {
            wait.waitingSinceNanos = now;
        }
        wait.frames++;
        long waitedInNanos = now - wait.waitingSinceNanos;

        // Example: after 16 s of frames without a usable key frame, a caller that may give up logs
        // the error and its thread returns; the bitstream loops pass false once a key frame was
        // decoded, so they keep waiting.
        if (mayGiveUp && waitedInNanos > FIRST_KEY_FRAME_TIMEOUT_IN_NANOS) {
            Logger.error("{} among the first {} frames of the stream in {} ms although one was asked for, giving up. Codec {}, {}",
                    decodingKeyFrame ? "No key frame the decoder could turn into a picture" : "No key frame",
                    wait.frames, TimeUnit.NANOSECONDS.toMillis(waitedInNanos), streamSettings.isHevcEnabled() ? "hevc" : "h264",
                    videoFrameData.describeForDiagnostics());
            publish("ON_VIDEO_NO_KEY_FRAME");
            return true;
        }
        if (!wait.reported && waitedInNanos > FIRST_KEY_FRAME_REPORT_AFTER_IN_NANOS) {
            wait.reported = true;
            Logger.warn("Still waiting for {} after {} frames in {} ms. Codec {}, {}",
                    decodingKeyFrame ? "a key frame the decoder can turn into a picture" : "a key frame",
                    wait.frames, TimeUnit.NANOSECONDS.toMillis(waitedInNanos), streamSettings.isHevcEnabled() ? "hevc" : "h264",
                    videoFrameData.describeForDiagnostics());
        }
        // At most one IDR request every 200 ms while waiting.
        if (now - wait.lastIdrRequestNanos >= IDR_REQUEST_INTERVAL_IN_NANOS) {
            wait.lastIdrRequestNanos = now;
            connectionHandler.requestIdrFrame();
        }
        return false;
    }

    /**
     * A frame counts as key frame when it carries the key frame indication, or, while waiting
     * for the first key frame, when it is a random access point.
     */
    private static boolean isKeyFrame(VideoFrameData videoFrameData, boolean hevc, byte keyFrameIndication, boolean waitingForFirstKeyFrame) {
        if (videoFrameData.isKeyFrame(4, keyFrameIndication)) {
            return true;
        }
        return waitingForFirstKeyFrame && videoFrameData.isRandomAccessPoint(hevc);
    }

    /**
     * Create the thread which handles decoding and rendering of the video.
     */
    public void startVideoCodecProcessingThread(VideoHeaderInfo videoHeaderInfo) {
        // A restart after disposal is ignored.
        if (isDisposed) {
            return;
        }

        // The overlay is created here so it exists once video runs.
        createStreamPerformanceOverlay();

        Runnable runnable;

        // Four loop variants: with or without IDR requests on frame-id gaps, each with or without
        // bitstream parsing.
        if (remotePreferenceModel.getAlwaysRequestKeyFrame()) {
            runnable = () -> {
                final ByteBuffer frameByteBuffer = videoDecoder.getFrameByteBuffer();
                final BlockingQueue<VideoFrameData> videoDataQueue = videoFrameDataBus.getVideoDataQueue();
                // Byte that isKeyFrame compares against; it differs between HEVC and H.264.
                final byte keyFrameIndication = streamSettings.isHevcEnabled() ? (byte) 40 : (byte) 101;
                if (isBitstreamParsingEnabled) {
                    Logger.info("Use always request key frame video processing thread with bitstream parsing");
                    long frameBufferAddress = videoDecoder.getByteBufferAddress();
                    handleVideoStreamWithKeyFrameRequestAndBitstreamParsing(videoHeaderInfo, frameByteBuffer, frameBufferAddress, videoDataQueue, keyFrameIndication);
                } else {
                    Logger.info("Use always request key frame video processing thread");
                    handleVideoStreamWithKeyFrameRequest(videoHeaderInfo, frameByteBuffer, videoDataQueue, keyFrameIndication);
                }
            };
        } else {
            runnable = () -> {
                final ByteBuffer frameByteBuffer = videoDecoder.getFrameByteBuffer();
                final BlockingQueue<VideoFrameData> videoDataQueue = videoFrameDataBus.getVideoDataQueue();
                final byte keyFrameIndication = streamSettings.isHevcEnabled() ? (byte) 40 : (byte) 101;

                if (isBitstreamParsingEnabled) {
                    Logger.info("Use standard video processing thread with bitstream parsing");
                    long frameBufferAddress = videoDecoder.getByteBufferAddress();
                    handleVideoStreamWithBitstreamParsing(videoHeaderInfo, frameByteBuffer, frameBufferAddress, videoDataQueue, keyFrameIndication);
                } else {
                    Logger.info("Use standard video processing thread");
                    handleVideoStream(videoHeaderInfo, frameByteBuffer, videoDataQueue, keyFrameIndication);
                }
            };
        }

        // Stored so stopVideoCodecProcessingThread can interrupt it; as a daemon it does not keep
        // the process alive.
        videoCodecProcessingThread = new Thread(runnable);
        videoCodecProcessingThread.setDaemon(true);
        videoCodecProcessingThread.setName("VideoProcessingThread");
        try {
            // Two steps above normal priority.
            videoCodecProcessingThread.setPriority(Thread.NORM_PRIORITY + 2);
        } catch (SecurityException _ignore) {
            // No permission to set thread priority
        }
        videoCodecProcessingThread.start();
    }

    /**
     * Data handling for the video stream.
     * Optimized for filtering out unwanted I and P frames and asking often for I frames.
     * Please edit with caution.
     *
     * @param videoHeaderInfo    video header info class
     * @param frameByteBuffer    frame byte buffer
     * @param videoDataQueue     video data queue
     * @param keyFrameIndication byte that marks a key frame
     */
    private void handleVideoStreamWithKeyFrameRequest(VideoHeaderInfo videoHeaderInfo, ByteBuffer frameByteBuffer, BlockingQueue<VideoFrameData> videoDataQueue, byte keyFrameIndication) {

        // Parameter sets from the stream header, put in front of every packet until the first
        // picture decodes.
        final byte[] initBuffer = getInitVideoHeaderBuffer(videoHeaderInfo.getVideoHeader().getVideoHeader());
        final boolean hevc = streamSettings.isHevcEnabled();

        final FirstKeyFrameWait firstKeyFrameWait = new FirstKeyFrameWait();
        boolean receivedFirstKeyFrame = false;

        try {
            // Frame ids are expected to rise by one; a gap triggers an IDR request after the frame
            // is shown.
            int nextExpectedFrameId = 1;
            while (!isDisposed) {
                // The buffer is shared by every frame, so it is cleared each round.
                frameByteBuffer.clear();
                if (!receivedFirstKeyFrame) {
                    // Before the first I-Frame append for a successful decoding the header data at the beginning each packet
                    frameByteBuffer.put(initBuffer);
                }

                // The 8 ms timeout lets the loop notice isDisposed within that time when no frames
                // come.
                final VideoFrameData videoFrameData = videoDataQueue.poll(8, TimeUnit.MILLISECONDS);
                if (videoFrameData == null) {
                    continue;
                }

                boolean result = videoFrameData.getVideoFrameData(frameByteBuffer);
                if (!result) {
                    // The frame data could not be read, ask for an I-Frame.
                    connectionHandler.requestIdrFrame();
                    continue;
                }
                frameByteBuffer.flip();

                // While waiting for the first key frame a random access point also counts as one.
                final boolean isKeyFrame = isKeyFrame(videoFrameData, hevc, keyFrameIndication, !receivedFirstKeyFrame);
                if (!receivedFirstKeyFrame && !isKeyFrame) {
                    // still waiting for the first key frame
                    if (hasGivenUpOnFirstKeyFrame(firstKeyFrameWait, videoFrameData, true)) {
                        return;
                    }
                    continue;
                }

                // decodeFrame reads the first limit() bytes of the shared buffer, header included
                // before the first picture.
                AVFrame frame = videoDecoder.decodeFrame(isKeyFrame, frameByteBuffer.limit(), streamFrameIdOf(videoFrameData));
                if (frame == null && !receivedFirstKeyFrame) {
                    if (hasGivenUpOnDecodingFirstKeyFrame(firstKeyFrameWait, videoFrameData, true)) {
                        return;
                    }
                    continue;
                }
                // A later frame without a picture asks for an IDR only when the decoder cannot
                // recover otherwise, and then at most once per 100 ms.
                if (frame == null) {
                    if (videoDecoder.needsKeyFrameToRecover()) {
                        requestIdrFrameForDamagedFrame();
                    }
                    continue;
                }
                if (!receivedFirstKeyFrame) {
                    publish("ON_FIRST_I_FRAME");
                }
                receivedFirstKeyFrame = true;
                // Read before the frame is handed on, so the flag belongs to this frame.
                final boolean beingDamaged = videoDecoder.wasLastFrameDamaged();

                rendererCallback.accept(frame);

                // Example: after frame 7, frame 9 arrives; 9 is not the expected 8, so an IDR is
                // requested and 10 is expected next.
                if (nextExpectedFrameId != videoFrameData.getFrameId()) {
                    connectionHandler.requestIdrFrame();
                } else if (beingDamaged) {
                    requestIdrFrameForDamagedFrame();
                }
                // Ids wrap at 65535: when 65535 was expected the next expected id is 0, otherwise
                // the arrived id plus one.
                nextExpectedFrameId = nextExpectedFrameId == Short.MAX_VALUE * 2 + 1 ? 0 : videoFrameData.getFrameId() + 1;
            }
        } catch (InterruptedException _ignore) {
        } catch (Throwable e) {
            Logger.error(e, "Video codec processing thread crashed");
        } finally {
            Logger.info("Video processing thread is closed, finally block is called");

            // Video frame data is cleaned up before the decoder is disposed
            try {
                VideoFrameData.cleanUpVideoFrameData();
            } catch (Exception _ignore) {
            }
            try {
                videoDecoder.disposeDecoder();
            } catch (Exception _ignore) {
            }
            frameByteBuffer.clear();
        }
    }

    /**
     * Data handling for the video stream without key frame requests.
     * Optimized for filtering out unwanted I and P frames.
     * Please edit with caution.
     *
     * @param videoHeaderInfo    video header info class
     * @param frameByteBuffer    frame byte buffer
     * @param videoDataQueue     video data queue
     * @param keyFrameIndication byte that marks a key frame
     */
    private void handleVideoStream(VideoHeaderInfo videoHeaderInfo, ByteBuffer frameByteBuffer, BlockingQueue<VideoFrameData> videoDataQueue, byte keyFrameIndication) {
        // Same flow as handleVideoStreamWithKeyFrameRequest without frame-id tracking: unreadable
        // frames are skipped without a request, and only damaged or unrecoverable frames ask for
        // an IDR.
        final byte[] initBuffer = getInitVideoHeaderBuffer(videoHeaderInfo.getVideoHeader().getVideoHeader());
        final boolean hevc = streamSettings.isHevcEnabled();
        final FirstKeyFrameWait firstKeyFrameWait = new FirstKeyFrameWait();

        boolean receivedFirstKeyFrame = false;
        try {
            while (!isDisposed) {
                frameByteBuffer.clear();
                if (!receivedFirstKeyFrame) {
                    // Before the first I-Frame append for a successful decoding the header data at the beginning each packet
                    frameByteBuffer.put(initBuffer);
                }

                final VideoFrameData videoFrameData = videoDataQueue.poll(8, TimeUnit.MILLISECONDS);
                if (videoFrameData == null) {
                    continue;
                }

                boolean result = videoFrameData.getVideoFrameData(frameByteBuffer);
                if (!result) {
                    continue;
                }
                frameByteBuffer.flip();

                final boolean isKeyFrame = isKeyFrame(videoFrameData, hevc, keyFrameIndication, !receivedFirstKeyFrame);
                if (!receivedFirstKeyFrame && !isKeyFrame) {
                    // still waiting for the first key frame
                    if (hasGivenUpOnFirstKeyFrame(firstKeyFrameWait, videoFrameData, true)) {
                        return;
                    }
                    continue;
                }

                AVFrame frame = videoDecoder.decodeFrame(isKeyFrame, frameByteBuffer.limit(), streamFrameIdOf(videoFrameData));
                if (frame == null && !receivedFirstKeyFrame) {
                    if (hasGivenUpOnDecodingFirstKeyFrame(firstKeyFrameWait, videoFrameData, true)) {
                        return;
                    }
                    continue;
                }
                if (frame == null) {
                    if (videoDecoder.needsKeyFrameToRecover()) {
                        requestIdrFrameForDamagedFrame();
                    }
                    continue;
                }
                if (!receivedFirstKeyFrame) {
                    publish("ON_FIRST_I_FRAME");
                }
                receivedFirstKeyFrame = true;
                final boolean beingDamaged = videoDecoder.wasLastFrameDamaged();

                rendererCallback.accept(frame);

                if (beingDamaged) {
                    requestIdrFrameForDamagedFrame();
                }
            }
        } catch (InterruptedException _ignore) {
        } catch (Throwable e) {
            Logger.error(e, "Video codec processing thread crashed");
        } finally {
            Logger.info("Video processing thread is closed, finally block is called");

            // Video frame data is cleaned up before the decoder is disposed
            try {
                VideoFrameData.cleanUpVideoFrameData();
            } catch (Exception _ignore) {
            }
            try {
                videoDecoder.disposeDecoder();
            } catch (Exception _ignore) {
            }

            frameByteBuffer.clear();
        }
    }

    /**
     * Data handling for the video stream with key frame requests and bitstream parsing enabled for slice handling.
     * Optimized for filtering out unwanted I and P frames and asking often for I frames.
     * For P frames error detection and handling is added before passing them on to the decoder.
     * Please edit with caution.
     *
     * @param videoHeaderInfo    video header info class
     * @param frameByteBuffer    frame byte buffer
     * @param frameBufferAddress native address of the frame byte buffer
     * @param videoDataQueue     video data queue
     * @param keyFrameIndication byte that marks a key frame
     */
    private void handleVideoStreamWithKeyFrameRequestAndBitstreamParsing(VideoHeaderInfo videoHeaderInfo, ByteBuffer frameByteBuffer, long frameBufferAddress, BlockingQueue<VideoFrameData> videoDataQueue, byte keyFrameIndication) {
        // The parser is set up for H.264 (0), HEVC SDR (1) or HEVC HDR (2) and checked against the
        // stream header; an unparsable header falls back to the plain request loop.
        final boolean hdrEnabled = streamSettings.isHdrEnabled();
        final CodecType codecType = streamSettings.isHevcEnabled() ? CodecType.HEVC : CodecType.H264;
        final BitstreamDecoder bitstreamDecoder = new BitstreamDecoder();
        bitstreamDecoder.init(Objects.equals(CodecType.H264, codecType) ? 0 : hdrEnabled ? 2 : 1);
        if (!bitstreamDecoder.parseHeader(videoHeaderInfo.getVideoHeader().getVideoHeader())) {
            bitstreamDecoder.destroy();
            Logger.warn("Video handling with bitstream requested but header could not be parsed, fallback to standard video processing");
            handleVideoStreamWithKeyFrameRequest(videoHeaderInfo, frameByteBuffer, videoDataQueue, keyFrameIndication);
            return;
        }

        byte[] initBuffer = getInitVideoHeaderBuffer(videoHeaderInfo.getVideoHeader().getVideoHeader());
        boolean receivedFirstKeyFrame = false;
        boolean decodedAKeyFrame = false;
        final boolean hevc = streamSettings.isHevcEnabled();
        final FirstKeyFrameWait firstKeyFrameWait = new FirstKeyFrameWait();

        // Index of the adaptive stream profile in use; a frame carrying another index switches
        // headers.
        int currentVideoProfile = videoHeaderInfo.getCurrentIndex();

        // Eight-byte native-order output buffer handed to parseSlice.
        final ByteBuffer outByteBuffer = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder());
        final BitstreamSlice bitstreamSlice = new BitstreamSlice(BitstreamSlice.SliceType.UNKNOWN, 0);
        // Ids of the last 16 decoded frames, newest first, -1 for empty slots; used to check
        // whether a P slice's reference is still held.
        final int[] referenceFrames = new int[REFERENCE_FRAMES_COUNT];
        Arrays.fill(referenceFrames, -1);

        try {
            int nextExpectedFrameId = 1;
            while (!isDisposed) {
                frameByteBuffer.clear();

                final VideoFrameData videoFrameData = videoDataQueue.poll(8, TimeUnit.MILLISECONDS);
                if (videoFrameData == null) {
                    continue;
                }
                final int currentFrameIndex = videoFrameData.getFrameId();
                // On a profile change with a valid index the new header is parsed; if that works,
                // the key-frame wait and the reference list restart, and the new header goes in
                // front of this frame either way.
                final boolean adaptiveStreamIndexChanged = currentVideoProfile != videoFrameData.getAdaptiveStreamIndex();
                if (adaptiveStreamIndexChanged) {
                    List<ResolutionPayload> availableVideoHeaders = videoHeaderInfo.getAvailableVideoHeaders();
                    int newAdaptiveStreamIndex = videoFrameData.getAdaptiveStreamIndex();
                    // An out-of-range index drops the frame and keeps the old profile, so the next
                    // frame is checked again.
                    if (newAdaptiveStreamIndex < 0 || newAdaptiveStreamIndex >= availableVideoHeaders.size()) {
                        Logger.warn("New adaptive stream index received but was illegale index {}, available video headers {}, drop frame", newAdaptiveStreamIndex, availableVideoHeaders.size());
                        continue;
                    }
                    currentVideoProfile = videoFrameData.getAdaptiveStreamIndex();
                    final ResolutionPayload resolutionPayload = availableVideoHeaders.get(newAdaptiveStreamIndex);

                    if (bitstreamDecoder.parseHeader(resolutionPayload.getVideoHeader())) {
                        receivedFirstKeyFrame = false;
                        firstKeyFrameWait.reset();
                        Arrays.fill(referenceFrames, -1);
                    } else {
                        Logger.warn("New adaptive stream index received but bitstream decoder could not parse header");
                    }
                    initBuffer = getInitVideoHeaderBuffer(resolutionPayload.getVideoHeader());
                }

                if (!receivedFirstKeyFrame || adaptiveStreamIndexChanged) {
                    // Before the first I-Frame append for a successful decoding the header data at the beginning each packet
                    frameByteBuffer.put(initBuffer);
                }

                final boolean result = videoFrameData.getVideoFrameData(frameByteBuffer);
                if (!result) {
                    // The frame data could not be read, ask for an I-Frame.
                    connectionHandler.requestIdrFrame();
                    continue;
                }
                frameByteBuffer.flip();

                final boolean isKeyFrame = isKeyFrame(videoFrameData, hevc, keyFrameIndication, !receivedFirstKeyFrame);
                // The mayGiveUp argument is false once a key frame was decoded, so a profile
                // switch waits for its key frame without ending the thread.
                if (!receivedFirstKeyFrame && !isKeyFrame) {
                    // still waiting for the first key frame
                    if (hasGivenUpOnFirstKeyFrame(firstKeyFrameWait, videoFrameData, !decodedAKeyFrame)) {
                        return;
                    }
                    continue;
                }

                boolean recovered = false;
                boolean success = true;
                // parseSlice fills bitstreamSlice with the slice type and reference; a slice it
                // cannot parse is decoded unchanged.
                if (bitstreamDecoder.parseSlice(frameBufferAddress, frameByteBuffer.limit(), outByteBuffer, bitstreamSlice)) {
                    outByteBuffer.flip();

                    // Always check what our P slice references and correct the stuff from stream
                    if (bitstreamSlice.getSliceType() == BitstreamSlice.SliceType.P && bitstreamSlice.getReferenceFrame() != 0xff) {
                        // Check if we have the frame the slice references
                        int referenceFrameIndex = currentFrameIndex - bitstreamSlice.getReferenceFrame() - 1;

                        // Indices below 0, as right after ids wrap to 0, skip the check.
                        if (referenceFrameIndex >= 0 && !hasReferenceFrame(referenceFrames, referenceFrameIndex)) {
                            // Let's see if it has an earlier reference that we have
                            for (int i = bitstreamSlice.getReferenceFrame() + 1; i < REFERENCE_FRAMES_COUNT; i++) {
                                int refFrameIndexNew = currentFrameIndex - i - 1;
                                if (hasReferenceFrame(referenceFrames, refFrameIndexNew)) {
                                    // Set the earlier reference frame that we do have
                                    if (bitstreamDecoder.setReferenceFrame(frameBufferAddress, frameByteBuffer.limit(), i)) {
                                        recovered = true;
                                    }
                                    // The search stops at the first held frame even if rewriting
                                    // the slice failed, leaving recovered false.
                                    break;
                                }
                            }
                            if (!recovered) {
                                success = false;
                            }
                        }
                    }
                }

                // If no usable reference frame was found, then ask for an IDR frame
                if (!success) {
                    // In this variant a single unrecoverable slice already requests an IDR.
                    connectionHandler.requestIdrFrame();
                    continue;
                }

                AVFrame frame = videoDecoder.decodeFrame(isKeyFrame, frameByteBuffer.limit(), streamFrameIdOf(videoFrameData));
                if (frame == null && !receivedFirstKeyFrame) {
                    if (hasGivenUpOnDecodingFirstKeyFrame(firstKeyFrameWait, videoFrameData, !decodedAKeyFrame)) {
                        return;
                    }
                    continue;
                }
                if (frame == null) {
                    if (videoDecoder.needsKeyFrameToRecover()) {
                        requestIdrFrameForDamagedFrame();
                    }
                    continue;
                }

                // Only frames that produced a picture are recorded as references.
                addReferenceFrame(referenceFrames, currentFrameIndex);
                // ON_FIRST_I_FRAME is keyed to decodedAKeyFrame, so a profile change does not
                // publish it again.
                if (!decodedAKeyFrame) {
                    publish("ON_FIRST_I_FRAME");
                }
                decodedAKeyFrame = true;
                receivedFirstKeyFrame = true;
                final boolean beingDamaged = videoDecoder.wasLastFrameDamaged();

                rendererCallback.accept(frame);

                if (nextExpectedFrameId != videoFrameData.getFrameId()) {
                    connectionHandler.requestIdrFrame();
                } else if (beingDamaged) {
                    requestIdrFrameForDamagedFrame();
                }
                nextExpectedFrameId = nextExpectedFrameId == Short.MAX_VALUE * 2 + 1 ? 0 : videoFrameData.getFrameId() + 1;
            }
        } catch (InterruptedException _ignore) {
        } catch (Throwable e) {
            Logger.error(e, "Video codec processing thread crashed");
        } finally {
            Logger.info("Video processing thread is closed, finally block is called");

            // Video frame data is cleaned up before the decoder is disposed
            try {
                bitstreamDecoder.destroy();
            } catch (Exception _ignore) {
            }
            try {
                VideoFrameData.cleanUpVideoFrameData();
            } catch (Exception _ignore) {
            }
            try {
                videoDecoder.disposeDecoder();
            } catch (Exception _ignore) {
            }
            frameByteBuffer.clear();
        }
    }

    /**
     * Length of the reference list and the upper bound of the recovery search.
     */
    private final static int REFERENCE_FRAMES_COUNT = 16;

    /**
     * Rate limit of requestIdrFrameForDamagedFrame: at most one request per 100 ms.
     */
    private static final long VIDEO_DAMAGE_IDR_REQUEST_COOLDOWN_NS = 100_000_000L;

    /**
     * Bitstream loop without frame-id tracking: unrecoverable slices are skipped, and only the
     * 61st failure without a success in between requests an IDR.
     */
    private void handleVideoStreamWithBitstreamParsing(VideoHeaderInfo videoHeaderInfo, ByteBuffer frameByteBuffer, long frameBufferAddress, BlockingQueue<VideoFrameData> videoDataQueue, byte keyFrameIndication) {
        final boolean hdrEnabled = streamSettings.isHdrEnabled();
        final CodecType codecType = streamSettings.isHevcEnabled() ? CodecType.HEVC : CodecType.H264;

        BitstreamDecoder bitstreamDecoder = new BitstreamDecoder();
        bitstreamDecoder.init(Objects.equals(CodecType.H264, codecType) ? 0 : (hdrEnabled ? 2 : 1));

        if (!bitstreamDecoder.parseHeader(videoHeaderInfo.getVideoHeader().getVideoHeader())) {
            bitstreamDecoder.destroy();
            Logger.warn("Video handling with bitstream requested but header could not be parsed, fallback to standard video processing");
            handleVideoStream(videoHeaderInfo, frameByteBuffer, videoDataQueue, keyFrameIndication);
            return;
        }

        byte[] initBuffer = getInitVideoHeaderBuffer(videoHeaderInfo.getVideoHeader().getVideoHeader());
        boolean receivedFirstKeyFrame = false;
        boolean decodedAKeyFrame = false;
        final boolean hevc = streamSettings.isHevcEnabled();
        final FirstKeyFrameWait firstKeyFrameWait = new FirstKeyFrameWait();
        int currentVideoProfile = videoHeaderInfo.getCurrentIndex();

        VideoFrameData videoFrameData;

        ByteBuffer outByteBuffer = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder());

        BitstreamSlice bitstreamSlice = new BitstreamSlice(BitstreamSlice.SliceType.UNKNOWN, 0);
        int[] referenceFrames = new int[REFERENCE_FRAMES_COUNT];
        Arrays.fill(referenceFrames, -1);
        int bitstreamParsingErrorCounter = 0;

        try {
            while (!isDisposed) {
                frameByteBuffer.clear();

                //poll returns null after timeout
                videoFrameData = videoDataQueue.poll(8, TimeUnit.MILLISECONDS);
                if (videoFrameData == null) {
                    continue;
                }

                final int currentFrameIndex = videoFrameData.getFrameId();

                //adaptive stream
                boolean adaptiveStreamIndexChanged = currentVideoProfile != videoFrameData.getAdaptiveStreamIndex();
                if (adaptiveStreamIndexChanged) {
                    //"Reset" bitstream parser if new header is received
                    List<ResolutionPayload> availableVideoHeaders = videoHeaderInfo.getAvailableVideoHeaders();

                    final int newAdaptiveStreamIndex = videoFrameData.getAdaptiveStreamIndex();
                    if (newAdaptiveStreamIndex < 0 || newAdaptiveStreamIndex >= availableVideoHeaders.size()) {
                        Logger.warn("New adaptive stream index received but was illegale index {}, available video headers {}, drop frame", newAdaptiveStreamIndex, availableVideoHeaders.size());
                        continue;
                    }

                    currentVideoProfile = videoFrameData.getAdaptiveStreamIndex();
                    ResolutionPayload resolutionPayload = availableVideoHeaders.get(newAdaptiveStreamIndex);

                    if (bitstreamDecoder.parseHeader(resolutionPayload.getVideoHeader())) {
                        receivedFirstKeyFrame = false; //Include header in first frame
                        firstKeyFrameWait.reset();
                        bitstreamParsingErrorCounter = 0;
                        Arrays.fill(referenceFrames, -1);
                    } else {
                        Logger.warn("New adaptive stream index received but bitstream decoder could not parse header");
                    }

                    //Add new video profile
                    initBuffer = getInitVideoHeaderBuffer(resolutionPayload.getVideoHeader());
                }

                if (!receivedFirstKeyFrame || adaptiveStreamIndexChanged) {
                    //Need to add video header either if it's the first key frame or the profile has changed
                    frameByteBuffer.put(initBuffer);
                }

                boolean result = videoFrameData.getVideoFrameData(frameByteBuffer);

                if (!result) {
                    continue; //An error occurred, drop frame
                }
                frameByteBuffer.flip();

                //Check if key frame
                boolean isKeyFrame = isKeyFrame(videoFrameData, hevc, keyFrameIndication, !receivedFirstKeyFrame);

                //Decode frame
                if (!receivedFirstKeyFrame && !isKeyFrame) {
                    //wait for key frame
                    if (hasGivenUpOnFirstKeyFrame(firstKeyFrameWait, videoFrameData, !decodedAKeyFrame)) {
                        return;
                    }
                } else {
                    boolean recovered = false;
                    boolean success = true;

                    //Check if reference frame is still in dpb, if not try to recover
                    if (bitstreamDecoder.parseSlice(frameBufferAddress, frameByteBuffer.limit(), outByteBuffer, bitstreamSlice)) {
                        outByteBuffer.flip();

                        if (bitstreamSlice.getSliceType() == BitstreamSlice.SliceType.P && bitstreamSlice.getReferenceFrame() != 255) {
                            int referenceFrameIndex = currentFrameIndex - bitstreamSlice.getReferenceFrame() - 1;

                            if (referenceFrameIndex >= 0 && !hasReferenceFrame(referenceFrames, referenceFrameIndex)) {
                                //If desired reference frame is not in dpb, find a frame that is available and set it
                                for (int i = bitstreamSlice.getReferenceFrame() + 1; i < REFERENCE_FRAMES_COUNT; i++) {
                                    int refFrameIndexNew = currentFrameIndex - i - 1;
                                    if (hasReferenceFrame(referenceFrames, refFrameIndexNew)) {
                                        if (bitstreamDecoder.setReferenceFrame(frameBufferAddress, frameByteBuffer.limit(), i)) {
                                            recovered = true;
                                        }
                                        break;
                                    }
                                }

                                if (!recovered) {
                                    //Can not decode frame without recovery point available
                                    success = false;
                                }
                            }
                        }
                    }

                    if (!success) {
                        //If there are multiple bitstream parsing errors, request key frame
                        bitstreamParsingErrorCounter++;
                        // Example: 61 unrecoverable P slices without a success in between trigger
                        // one request and restart the count.
                        if (bitstreamParsingErrorCounter > 60) {
                            bitstreamParsingErrorCounter = 0;
                            connectionHandler.requestIdrFrame();
                        }

                        continue; //Frame can't be decoded, try next frame
                    } else {
                        bitstreamParsingErrorCounter = 0;
                    }

                    AVFrame frame = videoDecoder.decodeFrame(isKeyFrame, frameByteBuffer.limit(), streamFrameIdOf(videoFrameData));
                    if (frame == null && !receivedFirstKeyFrame) {
                        if (hasGivenUpOnDecodingFirstKeyFrame(firstKeyFrameWait, videoFrameData, !decodedAKeyFrame)) {
                            return;
                        }
                    } else if (frame == null) {
                        if (videoDecoder.needsKeyFrameToRecover()) {
                            requestIdrFrameForDamagedFrame();
                        }

                        continue; //Frame can't be decoded, try next frame
                    } else {
                        addReferenceFrame(referenceFrames, currentFrameIndex);
                        if (!decodedAKeyFrame) {
                            publish("ON_FIRST_I_FRAME");
                        }
                        decodedAKeyFrame = true;
                        receivedFirstKeyFrame = true;
                        boolean frameWasDamaged = videoDecoder.wasLastFrameDamaged();
                        rendererCallback.accept(frame);
                        if (frameWasDamaged) {
                            requestIdrFrameForDamagedFrame();
                        }
                    }
                }
            }
        } catch (InterruptedException ignored) {
        } catch (Throwable t) {
            Logger.error(t, "Video codec processing thread crashed");
        } finally {
            Logger.info("Video processing thread is closed, finally block is called");
            try {
                bitstreamDecoder.destroy();
            } catch (Exception ignored) {
            }

            try {
                VideoFrameData.cleanUpVideoFrameData();
            } catch (Exception ignored) {
            }

            try {
                videoDecoder.disposeDecoder();
            } catch (Exception ignored) {
            }

            frameByteBuffer.clear();
        }
    }

    /**
     * Shared by all loops; a request within 100 ms of the previous one is dropped, e.g. damage at
     * 0, 40 and 120 ms sends requests at 0 and 120.
     */
    private void requestIdrFrameForDamagedFrame() {
        long now = System.nanoTime();
        if (now - lastDamagedFrameIdrRequestNanos < VIDEO_DAMAGE_IDR_REQUEST_COOLDOWN_NS) {
            return;
        }
        lastDamagedFrameIdrRequestNanos = now;
        connectionHandler.requestIdrFrame();
    }

    /**
     * Two modes: while slot 0 is empty the list fills from the end towards the front; once slot 0
     * holds a frame, each new id goes to slot 0 and the rest shift back, dropping slot 15. With 16
     * slots the first id lands at 15, the 16th at 0, and the 17th shifts everything and also lands
     * at 0.
     */
    public static void addReferenceFrame(int[] referenceFrames, int frame) {
        //Check if adding the frame exceeds number of reference frames
        if (referenceFrames[0] != -1) {
            System.arraycopy(referenceFrames, 0, referenceFrames, 1, REFERENCE_FRAMES_COUNT - 1);
            referenceFrames[0] = frame;
        } else {
            for (int i = REFERENCE_FRAMES_COUNT - 1; i >= 0; i--) {
                if (referenceFrames[i] == -1) {
                    referenceFrames[i] = frame;
                    break;
                }
            }
        }
    }

    /**
     * Linear search over all slots.
     */
    public static boolean hasReferenceFrame(int[] referenceFrames, int frame) {
        for (int refFrame : referenceFrames) {
            if (refFrame == frame) {
                return true;
            }
        }

        return false;
    }

    /**
     * Interrupts the thread, which ends its poll; only dispose waits, up to 150 ms, while a
     * restart for a new payload does not.
     */
    private void stopVideoCodecProcessingThread(boolean waitForFinish) {
        Thread curThread = videoCodecProcessingThread;
        if (curThread != null) {
            try {
                curThread.interrupt();
                if (waitForFinish) {
                    curThread.join(150L); //Give thread 150ms to exit
                }
            } catch (SecurityException | InterruptedException ignored) {
            }
        }
    }

    /**
     * Microphone pipeline on a daemon thread: load Opus, open a 48 kHz line, announce the
     * microphone, then read 10 ms blocks, encode each into a 40-byte packet and send them in
     * groups of three, reopening the device when the default input changes or reads keep failing.
     */
    private void startAudioRecordingProcessingThread(int channelCount, Mixer.Info mixerInfo) {
        audioRecordingProcessingThread = new Thread(() -> {
            // The Opus natives are unpacked once per session; if that fails the thread returns at
            // once.
            if (!opusLibInitialized) {
                try {
                    OpusCodec.setupWithTemporaryFolder();
                } catch (IOException e) {
                    return;
                }
                opusLibInitialized = true;
            }

            OpusEncoder opusEncoder = null;
            int currentChannelCount = channelCount;
            // Normalised name of the default input device, used to notice when the user switches
            // devices.
            String currentNeedle = AudioUtil.normalize(AudioHelper.getDefaultInputDeviceNameSafe());
            long lastPollNs = System.nanoTime();
            long lastReopenAttemptNs = 0L;
            // Reopen attempts are at least one second apart.
            final long REOPEN_COOLDOWN_NS = 1_000_000_000L;

            try {
                opusEncoder = new OpusEncoder();
                // Encoder for 48 kHz stereo input, matching the stereo buffers below.
                opusEncoder.initEncoder(48000, 2, 2051);

                // Chosen once per thread from the version the connection reported.
                boolean useTakionV20 = psRegistrationModel.isPS5() && usedTakionVersion >= 20;

                AudioMessage audioMessage = new AudioMessage(useTakionV20);

                // 1920 bytes hold 480 stereo 16-bit samples, 10 ms at 48 kHz; a mono read fills
                // the first 960.
                byte[] readBuffer = new byte[1920];
                byte[] stereoBuffer = new byte[1920];
                // Three rotating 40-byte output buffers; bufferIndex picks the next one.
                byte[][] bufferPool = new byte[][]{new byte[40], new byte[40], new byte[40]};
                Deque<byte[]> audioStack = new ArrayDeque<>();
                boolean isPS5 = psRegistrationModel.isPS5();

                int audioFrameIndex = -1; //so first frame index is 0
                int readErrorCounter = 0;
                // After more than 250 failed reads in a row the device is reopened or recording
                // stops; more than a third of that, i.e. 84 failures, already allows a device
                // switch.
                final int maxErrorCount = 250;

                // Open microphone
                String initialPolledNeedle = AudioUtil.normalize(AudioHelper.getDefaultInputDeviceNameSafe());
                // Close microphone before reopening
                closeMicrophoneResource();
                AudioUtil.MicHandle mic = null;
                try {
                    // Explicitly try the exact initial format first (stereo or mono)
                    AudioFormat initialFmt = (currentChannelCount == 2) ? AudioUtil.FORMAT_STEREO : AudioUtil.FORMAT_MONO;
                    DataLine.Info initialInfo = new DataLine.Info(TargetDataLine.class, initialFmt);
                    if (mixerInfo != null) {
                        Mixer m = AudioSystem.getMixer(mixerInfo);
                        if (m.isLineSupported(initialInfo)) {
                            TargetDataLine line = (TargetDataLine) m.getLine(initialInfo);
                            // Line buffer of ten reads, e.g. 19 200 bytes in stereo.
                            int realBufferLength = 960 * currentChannelCount;
                            int lineBufferBytes = realBufferLength * 10;
                            try {
                                line.open(initialFmt, lineBufferBytes);
                            } catch (Exception tryExact) {
                                // Try without explicit buffer size
                                line.open(initialFmt);
                            }
                            line.start();
                            mic = new AudioUtil.MicHandle(line, currentChannelCount, currentNeedle);
                        }
                    } else if (AudioSystem.isLineSupported(initialInfo)) {
                        TargetDataLine line = (TargetDataLine) AudioSystem.getLine(initialInfo);
                        int realBufferLength = 960 * currentChannelCount;
                        int lineBufferBytes = realBufferLength * 10;
                        try {
                            line.open(initialFmt, lineBufferBytes);
                        } catch (Exception tryExact) {
                            line.open(initialFmt);
                        }
                        line.start();
                        mic = new AudioUtil.MicHandle(line, currentChannelCount, currentNeedle);
                    }
                } catch (Throwable ignored) {
                }

                if (mic == null) {
                    // Fallback to generic open
                    mic = AudioUtil.openBestMicOrNull();
                }
                if (mic == null) {
                    Logger.warn("Audio recording line not supported, could not start audio recording");
                    return;
                }
                microphone = mic.getLine();
                currentChannelCount = mic.getChannelCount();
                // Align tracked needle with the opened device
                currentNeedle = initialPolledNeedle.isEmpty() ? mic.getDefaultDeviceNeedle() : initialPolledNeedle;
                lastPollNs = System.nanoTime();

                //Send mic request only once
                if (!micRequestSent) {
                    micRequestSent = true;
                    connectionHandler.sendMicrophoneRequest();
                } else {
                    // A later thread announces the microphone as on again through
                    // resumeAudioRecording.
                    resumeAudioRecording();
                }

                //Wait a little before sending audio
                Thread.sleep(500);

                int bufferIndex = 0;

                while (!isDisposed) {
                    // Paused time does not count as read failures.
                    if (audioThreadPaused) {
                        // While paused, do not read from the line
                        readErrorCounter = 0;
                        Thread.sleep(150);
                        continue;
                    }

                    // Periodic polling of default input device name
                    long nowNs = System.nanoTime();
                    boolean doPoll = (nowNs - lastPollNs) >= 2_000_000_000L; // poll ~every 2s
                    String newNeedle = doPoll ? AudioUtil.normalize(AudioHelper.getDefaultInputDeviceNameSafe()) : currentNeedle;
                    // shouldSwitchDevice decides from the names, the failure count and the poll
                    // time whether a switch is weighed at all.
                    if (AudioUtil.shouldSwitchDevice(currentNeedle, newNeedle, readErrorCounter, maxErrorCount, nowNs, lastPollNs)) {
                        if (doPoll) lastPollNs = nowNs;
                        // Swap logic with cooldown and retry gating
                        boolean nameChanged = !newNeedle.isEmpty() && !newNeedle.equals(currentNeedle);
                        boolean failing = readErrorCounter > (maxErrorCount / 3);
                        // A switch needs either a new non-empty device name or persistent
                        // failures, and the cooldown must have passed.
                        if (nameChanged || failing) {
                            boolean attemptingNow = (nowNs - lastReopenAttemptNs) >= REOPEN_COOLDOWN_NS;
                            if (!attemptingNow) {
                                // Avoid reopening every poll; wait for cooldown
                                if (nameChanged) currentNeedle = newNeedle; // allow retry later
                            } else {
                                lastReopenAttemptNs = nowNs;
                                // Reopen device
                            closeMicrophoneResource();
                            AudioUtil.MicHandle mic1 = AudioUtil.openBestMicOrNull();
                            if (mic1 != null) {
                                microphone = mic1.getLine();
                                currentChannelCount = mic1.getChannelCount();
                                currentNeedle = newNeedle.isEmpty() ? mic1.getDefaultDeviceNeedle() : newNeedle;
                                // Drop any partial frame after swap
                                audioStack.clear();
                                bufferIndex = 0;
                                audioFrameIndex = -1;
                                readErrorCounter = 0;
                                // After a swap the counters restart, so the next message begins
                                // again at frame index 0.
                                continue;
                            } else {
                                // No mic available; keep waiting with cooldown governing retries
                                if (nameChanged) currentNeedle = newNeedle;
                            }
                            }
                        }
                    }

                    int realBufferLength = 960 * currentChannelCount;

                    // If no microphone can be opened after the failures, the thread ends.
                    if (readErrorCounter > maxErrorCount) {
                        Logger.warn("Mic seems removed/unavailable; attempting to reopen");
                        // Throttle reopen attempts
                        if (nowNs - lastReopenAttemptNs < REOPEN_COOLDOWN_NS) {
                            Thread.sleep(50);
                            continue;
                        }
                        lastReopenAttemptNs = nowNs;
                        closeMicrophoneResource();
                        AudioUtil.MicHandle mic1 = AudioUtil.openBestMicOrNull();
                        if (mic1 != null) {
                            microphone = mic1.getLine();
                            currentChannelCount = mic1.getChannelCount();
                            currentNeedle = newNeedle.isEmpty() ? mic1.getDefaultDeviceNeedle() : newNeedle;
                            audioStack.clear();
                            bufferIndex = 0;
                            audioFrameIndex = -1;
                            readErrorCounter = 0;
                            continue;
                        }
                        // No mic available, stop recording
                        return;
                    }

                    int available;
                    try {
                        // Checking for available data avoids a blocking read; an empty line counts
                        // as a failure but only sleeps 4 ms.
                        available = microphone.available();
                    } catch (Throwable ignored) {
                        readErrorCounter++;
                        Thread.sleep(8);
                        continue;
                    }
                    if (available <= 0) {
                        readErrorCounter++;
                        Thread.sleep(4);
                        continue;
                    }
                    int readCount;
                    try {
                        readCount = microphone.read(readBuffer, 0, realBufferLength);
                    } catch (Throwable readEx) {
                        readErrorCounter++;
                        Thread.sleep(8);
                        continue;
                    }
                    // Only complete 10 ms blocks are encoded; short reads are discarded and
                    // counted as failures.
                    if (readCount != realBufferLength) {
                        readErrorCounter++;
                        Thread.sleep(8);
                        continue;
                    }

                    readErrorCounter = 0;

                    if (isDisposed) {
                        return; //Microphone line is closed on finally block
                    }

                    byte[] encBuf = bufferPool[bufferIndex % bufferPool.length];
                    int encoded;

                    // Mono to stereo: each 2-byte sample is written twice, e.g. bytes a, b become
                    // a, b, a, b, so 960 mono bytes fill the 1920-byte stereo buffer.
                    if (currentChannelCount == 1) {
                        // Mono: duplicate into stereo
                        for (int i = 0, k = 0; i < realBufferLength; i += 2, k += 4) {
                            stereoBuffer[k] = readBuffer[i];
                            stereoBuffer[k + 1] = readBuffer[i + 1];
                            stereoBuffer[k + 2] = readBuffer[i];
                            stereoBuffer[k + 3] = readBuffer[i + 1];
                        }
                        // Encode stereo 480 samples per channel
                        encoded = opusEncoder.encode(stereoBuffer, 480, encBuf);
                    } else {
                        // Stereo: encode directly from readBuffer
                        encoded = opusEncoder.encode(readBuffer, 480, encBuf);
                    }
                    // Packets of any size other than 40 bytes are dropped; the message below is
                    // built from three 40-byte blocks.
                    if (encoded != 40) {
                        continue;
                    }

                    //Calculate audio frame index
                    if (audioFrameIndex >= 65535) {
                        // The frame index wraps from 65535 to 0.
                        audioFrameIndex = 0;
                    } else {
                        audioFrameIndex++;
                    }

                    bufferIndex++;

                    // push adds at the head of the deque, so poll returns the most recently pushed
                    // block first.
                    audioStack.push(encBuf);

                    // Three queued blocks form one message, head first; copies of the second and
                    // third are pushed back, so the next message holds the next encoded block
                    // followed by those two copies.
                    if (audioStack.size() == 3) {
                        //Send message if 3 audio blocks in queue
                        byte[] audio1 = audioStack.poll();
                        byte[] audio2 = audioStack.poll();
                        byte[] audio3 = audioStack.poll();
                        byte[] audioPayload = ByteUtil.concatenateArrays(new byte[][]{audio1, audio2, audio3});

                        audioMessage.setUp(audioFrameIndex, audioFrameIndex + 1, 0, 3, 10273, (byte) 5,
                                audioPayload, isPS5);

                        connectionHandler.sendAudioFrame(audioMessage);

                        //Keep copies of two blocks for the next message
                        audioStack.push(Arrays.copyOf(audio3, 40));
                        audioStack.push(Arrays.copyOf(audio2, 40));

                        bufferIndex = 0; //Reset buffer index to 0
                    }
                }
            } catch (InterruptedException ignored) {
            } catch (Throwable t) {
                Logger.error(t, "Microphone processing thread crashed, probably don't have permission on PC to record audio");
            } finally {
                closeMicrophoneResource();
                try {
                    if (opusEncoder != null) opusEncoder.closeEncoder();
                } catch (Throwable ignored) {}
                // Cleared so startAudioRecording can start a new thread; outside teardown the view
                // hears of the end through MICROPHONE_THREAD_ERROR.
                audioRecordingProcessingThread = null;
                if (!isDisposed) {
                    publish("MICROPHONE_THREAD_ERROR");
                }
            }
        });

        audioRecordingProcessingThread.setDaemon(true);
        audioRecordingProcessingThread.start();
    }

    /**
     * Closing the line first makes a pending read return, then the interrupt ends any sleep.
     */
    private void stopAudioRecordingThread() {
        Thread curThread = audioRecordingProcessingThread;

        if (curThread != null) {
            try {
                closeMicrophoneResource();
                curThread.interrupt();
            } catch (SecurityException ignored) {
            }
        }
    }

    /**
     * Stops and closes whichever line is current; errors are ignored because it runs during
     * teardown and device swaps.
     */
    private void closeMicrophoneResource() {
        try {
            TargetDataLine curMicrophone = microphone;

            if (curMicrophone != null) {
                curMicrophone.stop();
                curMicrophone.close();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Four seats, each with its own FeedbackDataBus from FeedbackDataBus.getInstance(padIndex).
     */
    private static PadInputState[] newPadStates() {
        PadInputState[] s = new PadInputState[4];
        for (int i = 0; i < s.length; i++) {
            s[i] = new PadInputState(i);
        }
        return s;
    }

    /**
     * Handles the input of one pad once the session is established: binds it to a seat,
     * lets it steer the picker, the passcode card or a native dialog, or hands it to the
     * stream.
     */
    private void handleMultiplayerControllerInput(ControllerIndex controllerIndex) {
        // Ignored before the session and after disposal.
        if(isDisposed || !successfullyEstablishedSession) {
            return;
        }
        PadRoster roster = padRoster;
        if(roster == null) {
            return;
        }
        try {
            // bind returns the seat for this controller slot and device instance, negative when it
            // has none.
            int padIndex = roster.bind(controllerIndex.getIndex(),
                                       controllerIndex.getDeviceInstanceID());
            if(padIndex < 0) {
                // The pad has no seat.
                return;
            }
            if(roster.needsDeviceName(padIndex)) {
                roster.setDeviceName(padIndex, usableControllerName(controllerIndex));
            }
            // Until the pad may stream, its held buttons are latched for the resume, so they do
            // not reach the game once it joins.
            if(!roster.isInputAllowed(padIndex)) {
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
                // Holding START before joining is what the roster acts on.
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
                // A player handling a pad that waits for them gets the hint to press Options.
                if(roster.isWaitingForItsPlayer(padIndex)
                        && isPlayerTouchingController(controllerIndex, buttonState)) {
                    requestJoinHint();
                }
                return;
            }
            // Only seat 0 can steer native dialogs.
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
        // A controller reporting no name gives an empty one.
        String reported = controllerIndex.getName();
        String name = reported != null ? reported.trim() : "";
        // Names starting with "unknown", in any case, are treated as missing.
        if(name.isEmpty() || name.toLowerCase(Locale.ROOT).startsWith("unknown")) {
            return "";
        }
        // e.g. a 40-character name keeps its first 32, trimmed again in case the cut ends on a
        // space.
        return name.length() <= MAX_CONTROLLER_NAME_LENGTH ? name :
                name.substring(0, MAX_CONTROLLER_NAME_LENGTH).trim();
    }

    /**
     * Whether a player is pressing a button of the pad or moving one of its sticks or
     * triggers.
     */
    private static boolean isPlayerTouchingController(ControllerIndex controllerIndex,
                                                      long buttonState)
                                                          throws ControllerUnpluggedException {
        // Any held button counts before the axes are read.
        if(buttonState != 0) {
            return true;
        }
        for(ControllerAxis axis : JOIN_HINT_AXES) {
            if(Math.abs(controllerIndex.getAxisStateFast(axis)) >= JOIN_HINT_AXIS_DISTANCE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the hint to press the Options button.
     */
    private void requestJoinHint() {
        // PRESS_OPTIONS carries no controller name.
        requestJoinMessage(JoinMessage.PRESS_OPTIONS, "");
    }

    /**
     * Shows the join message that belongs to a notice of the roster.
     */
    private void onPadNotice(PadNotice notice, String controllerName) {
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
        // Without multiplayer no join message is shown.
        if(isDisposed || padRoster == null) {
            return;
        }
        // The pill is claimed on the calling thread, so only one of two racing messages wins; the
        // FX step then shows it unless another message took over.
        if(!claimPillFor(message)) {
            // The message shown may not be replaced by this one.
            return;
        }
        Platform.runLater(() -> {
            if(isDisposed) {
                // Releases the claim, since nothing will be shown.
                joinMessageShowing.set(JoinMessage.NONE);
                return;
            }
            JoinMessage showing = joinMessageShowing.get();
            if(showing != message && showing != JoinMessage.NONE) {
                // Another message took the pill in the meantime.
                return;
            }
            // One PauseTransition is created on first use and restarted for every message, so each
            // new message stays a full 3 s.
            if(joinMessageTimeout == null) {
                joinMessageTimeout = new PauseTransition(JOIN_MESSAGE_DURATION);
                joinMessageTimeout.setOnFinished(this::onJoinMessageHintExpired);
            }
            joinMessageShowing.set(message);
            publish("ON_JOIN_HINT", message, controllerName);
            joinMessageTimeout.playFromStart();
        });
    }

    /**
     * Claims the pill for {@code message}, if it may replace the message shown.
     */
    private boolean claimPillFor(JoinMessage message) {
        // Compare-and-set loop: retried when another thread changed the pill between the read and
        // the set; gives up when the shown message may not be replaced.
        while(true) {
            JoinMessage showing = joinMessageShowing.get();
            if(!message.replaces(showing)) {
                return false;
            }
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
        // Edge detection: bits set now but not at the last steer, e.g. held 0b0101 then 0b0111
        // gives pressed 0b0010.
        long pressed = buttons & ~playerPickerButtonsWereDown;
        playerPickerButtonsWereDown = buttons;
        int pushedX = stickDirection(controllerIndex.getAxisStateFast(ControllerAxis.LEFTX));
        int pushedY = stickDirection(controllerIndex.getAxisStateFast(ControllerAxis.LEFTY));
        // The stick steps only when its direction changes, so holding it steps once.
        int stickStepX = pushedX != playerPickerStickWasPushedX ? pushedX : 0;
        int stickStepY = pushedY != playerPickerStickWasPushedY ? pushedY : 0;
        playerPickerStickWasPushedX = pushedX;
        playerPickerStickWasPushedY = pushedY;
        // A wins over B, and either wins over movement in the same poll; the actions run on the FX
        // thread, where the picker state lives.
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
        // passcodeCardCount is raised on the FX thread for every card opened; a new value resets
        // the press tracking here.
        int card = passcodeCardCount;
        if(steeredPasscodeCard != card) {
            // A new card - buttons still held from before must not count as a press.
            steeredPasscodeCard = card;
            // -1 has every bit set, so nothing counts as pressed until a button is released and
            // pressed again.
            passcodeButtonsWereDown = -1;
        }
        // Trigger pulls are added as bits 0x10000 and 0x20000 so they take part in the same edge
        // detection.
        long buttons = GamepadUtil.getButtonStateFast(controllerIndex) | pulledTriggerBits(controllerIndex);
        long pressed = buttons & ~passcodeButtonsWereDown;
        passcodeButtonsWereDown = buttons;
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
        // A trigger counts as pulled from the same 0.35 deflection as a join hint.
        long bits = 0;
        if(controllerIndex.getAxisStateFast(ControllerAxis.TRIGGERLEFT) >= JOIN_HINT_AXIS_DISTANCE) {
            bits |= 0x10000L;
        }
        if(controllerIndex.getAxisStateFast(ControllerAxis.TRIGGERRIGHT) >= JOIN_HINT_AXIS_DISTANCE) {
            bits |= 0x20000L;
        }
        return bits;
    }

    /**
     * Puts the passcode card for {@code padIndex} on the screen - for the first time,
     * or again after a refused passcode.
     */
    private void openPasscodeCard(int padIndex, boolean retry) {
        // Runs on the FX thread; ignored after disposal or once multiplayer stopped.
        Platform.runLater(() -> {
            PadRoster roster = padRoster;
            if(isDisposed || roster == null) {
                return;
            }
            passcodeEntry = PasscodeEntry.EMPTY;
            passcodeCardCount++;
            // The card is shown through a PlayerPicker on the PASSCODE page with no accounts.
            playerPicker = new PlayerPicker(PlayerPicker.Page.PASSCODE, padIndex, List.of(),
                    -3, null, 0);
            playerPickerPad = padIndex;
            publishPlayerPicker();
            if(retry) {
                // A retry also shows PASSCODE_REFUSED on the pill.
                requestJoinMessage(JoinMessage.PASSCODE_REFUSED, "");
            }
        });
    }

    /**
     * Removes the passcode card of {@code padIndex}, if it is the one shown.
     */
    private void closePasscodeCard(int padIndex) {
        Platform.runLater(() -> {
            // Only the card of this pad, and only on the PASSCODE page, is closed.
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
        // with returns the entry to keep, and only the digit count reaches the picker shown.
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
        // B on an empty entry cancels the passcode prompt through the roster.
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
        // Incomplete passcodes are not sent; A is then ignored.
        if(typed == null || roster == null || !isPasscodeCardShowing() || !typed.isComplete()) {
            return;
        }
        int padIndex = playerPicker.padIndex();
        // Forgotten before answering, so the typed digits do not outlive the send.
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
            // Leaving steering latches the held buttons, so the press that closed the dialog does
            // not reach the game.
            if(nativeDialogWasSteering) {
                // Back to streaming.
                nativeDialogWasSteering = false;
                primaryPad.latchButtonsOnResume = true;
            }
            return false;
        }
        if(!nativeDialogWasSteering) {
            // Steering just began - what is held now must not count as a press.
            nativeDialogWasSteering = true;
            nativeDialogButtonsWereDown = -1;
            nativeDialogStickWasPushedX = STICK_UNREAD;
            nativeDialogStickWasPushedY = STICK_UNREAD;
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

            // The primary pad's report keeps being fed from noneGamepadButtons and the onscreen
            // touchpad while the pad steers the dialog.
            noControllerConnectedInputHandler.handle();

            if(GamepadUtil.isButtonHoldDown(pressed, ControllerButton.A)) {
                publishNativeDialogInput(NativeDialogInput.CONFIRM);
            }
            else if(GamepadUtil.isButtonHoldDown(pressed, ControllerButton.B)) {
                publishNativeDialogInput(NativeDialogInput.CANCEL);
            }
            else {
                // Vertical steps win over horizontal ones, and A and B win over both.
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
        // Returns true even when the pad was unplugged mid-read, so the stream skips it this poll.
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
        // e.g. -0.5 gives -1, 0.2 gives 0 and 0.4 gives 1.
        if(axisValue <= -JOIN_HINT_AXIS_DISTANCE) {
            return -1;
        }
        return axisValue >= JOIN_HINT_AXIS_DISTANCE ? 1 : 0;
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
        // STICK_UNREAD right after steering began swallows the first reading, so a stick already
        // pushed does not step.
        return pushed == wasPushed || wasPushed == STICK_UNREAD ? 0 : pushed;
    }

    /**
     * Hands a native dialog input to the view on the JavaFX application thread, unless
     * the view model has been disposed by then.
     */
    private void publishNativeDialogInput(NativeDialogInput input) {
        // Ignored if the model was disposed before the FX thread runs it.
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
        // e.g. stick step 0 with DPAD_DOWN pressed gives 1; a stick step wins over any button.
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
        // Runs on the FX thread; ignored after disposal or once multiplayer stopped.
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
            // The avatars follow on a daemon thread, so the picker appears first.
            loadPlayerPickerAvatars(playerPicker);
        });
    }

    /**
     * Loads the avatars of a picker's accounts on a daemon thread and publishes them,
     * if the same picker is still on the screen.
     */
    private void loadPlayerPickerAvatars(PlayerPicker picker) {
        // Nothing to load for a picker without accounts.
        List<PlayerPicker.Account> accounts = picker.accounts();
        if(accounts.isEmpty()) {
            return;
        }
        int padIndex = picker.padIndex();
        Thread loader = new Thread(() -> {
            PlayerPickerAvatars faces = PlayerPickerAvatars.load(accounts);
            if(faces == null) {
                return;
            }
            Platform.runLater(() -> {
                PlayerPicker current = playerPicker;
                // Avatars are dropped when the picker closed or now shows another pad or other
                // accounts; list equality compares the accounts.
                if(isDisposed || current == null || current.padIndex() != padIndex
                        || !current.accounts().equals(accounts)) {
                    return;
                }
                publishPlayerPickerAvatars(faces);
            });
        });
        loader.setDaemon(true);
        loader.setName("PlayerPickerAvatars");
        loader.start();
    }

    /**
     * Removes the picker of {@code padIndex}, if it is the one shown, and stops its
     * phone login.
     */
    private void closePlayerPicker(int padIndex) {
        // Only the picker of this pad is closed, and its phone login is stopped with it.
        Platform.runLater(() -> {
            if(playerPicker == null || playerPicker.padIndex() != padIndex) {
                return;
            }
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
        // nextFocus works out the new tile from the steps.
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
        // Negative tiles and pages other than ACCOUNTS are ignored.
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
        // Focus is set without publishing before answering, because answering acts on the focused
        // tile.
        Platform.runLater(() -> {
            PlayerPicker picker = playerPicker;
            if(picker == null || tile < 0 || picker.page() != PlayerPicker.Page.ACCOUNTS) {
                return;
            }
            playerPicker = picker.withFocus(tile);
            answerPlayerPicker();
        });
    }

    /**
     * Cancels the prompt of the pad whose picker is shown.
     */
    public void onPlayerPickerCancel() {
        // The roster withdraws the prompt, which closes the picker through onChoiceWithdrawn.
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
        // Reads the volatile pad index, so no FX hop is needed before cancelling.
        PadRoster roster = padRoster;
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
        // With no accounts the prompt is cancelled, otherwise the first account joins.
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
        // Cancel and back are checked on any page; the new-account tile and the accounts only on
        // the ACCOUNTS page.
        PlayerPicker picker = playerPicker;
        PadRoster roster = padRoster;
        if(picker == null || roster == null) {
            return;
        }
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
        // Back from the QR page without accounts cancels, since there is no accounts page to
        // return to; SIGNING_IN ignores back.
        PlayerPicker picker = playerPicker;
        if(picker == null) {
            return;
        }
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
        // A new link service is made per attempt and its URL becomes a QR code. If encoding fails
        // the prompt is cancelled with a FAILED pill; otherwise an older link is stopped, the QR
        // page shown, and a timeout cancels the prompt.
        PlayerPicker picker = playerPicker;
        if(picker == null) {
            return;
        }
        PsnPhoneLinkService phoneLink = new PsnPhoneLinkService();
        QrCodeUtil.QrModules code = QrCodeUtil.createQrModules(phoneLink.getLinkUrl());
        if(code == null) {
            Logger.error("Multiplayer: the PSN phone link code could not be encoded");
            onPlayerPickerCancel();
            requestJoinMessage(JoinMessage.FAILED, "");
            return;
        }
        stopPlayerPickerPhoneLink();
        playerPickerPhoneLink = phoneLink;
        showPlayerPicker(picker.withPage(PlayerPicker.Page.QR_CODE, code));
        phoneLink.start(this::onPlayerPickerPhoneLogin, () -> {
            Logger.info("Multiplayer: no PSN login arrived from the phone in time");
            onPlayerPickerCancel();
        });
    }

    /** Exchanges the NPSSO the phone sent while the player picker is open. */
    private void onPlayerPickerPhoneLogin(String npsso) {
        // The PsnLoginViewModel is created once with its three result keys subscribed; each later
        // login only sets the NPSSO and runs the request again.
        PlayerPicker picker = playerPicker;
        if (picker == null || npsso == null || npsso.isEmpty()) {
            return;
        }
        stopPlayerPickerPhoneLink();
        showPlayerPicker(picker.withPage(PlayerPicker.Page.SIGNING_IN, null));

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
        // Tokens are saved, or merged into the stored ones, before joining. The account that is
        // already streaming is refused with a FAILED pill.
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
        TokenModel.TokenInfo stored = preferenceManager.getTokenInfoForAccountId(accountId);
        if (stored == null) {
            preferenceManager.saveOrUpdateTokenInfo(signedIn);
        } else {
            stored.updateTokenInfo(signedIn);
            preferenceManager.saveOrUpdateTokenInfo(stored);
        }
        Logger.info("Multiplayer: the phone signed in account id {}", accountId);

        PlayerPicker picker = playerPicker;
        PadRoster roster = padRoster;
        if (picker == null || roster == null) {
            return; // picker closed or multiplayer stopped in the meantime
        }
        Long streamingAccountId = ProfileSelectionManager.getInstance().getSelectedAccountId();
        // The Long is unboxed for the comparison with the primitive accountId.
        if (streamingAccountId != null && streamingAccountId == accountId) {
            failPlayerPickerLogin("the account signed in on the phone is the one already playing");
            return;
        }
        roster.joinWithAccount(picker.padIndex(), accountId);
    }

    /**
     * Logs the reason, cancels the prompt and shows FAILED on the pill.
     */
    private void failPlayerPickerLogin(String reason) {
        Logger.warn("Multiplayer: {}", reason);
        onPlayerPickerCancel();
        requestJoinMessage(JoinMessage.FAILED, "");
    }

    /**
     * Stops and forgets the running phone link, if any.
     */
    private void stopPlayerPickerPhoneLink() {
        if (playerPickerPhoneLink != null) {
            playerPickerPhoneLink.stop();
            playerPickerPhoneLink = null;
        }
    }

    /**
     * Reference comparison: picker methods that return a new object lead to a publish, the same
     * object does not.
     */
    private void showPlayerPicker(PlayerPicker picker) {
        if (picker != playerPicker) { //If the picker hasn't changed don't publish it again
            playerPicker = picker;
            publishPlayerPicker();
        }
    }

    /**
     * Closing the picker also clears its avatars.
     */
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
        // Up to four accounts, null ids skipped; the name falls back to the formatted account id
        // without avatar when no stored profile matches.
        if (offerableAccountIds == null || offerableAccountIds.isEmpty()) {
            return List.of();
        }
        List<ProfileSelectionManager.Profile> profiles = ProfileSelectionManager.getInstance().getProfiles();
        List<PlayerPicker.Account> accounts = new ArrayList<>(offerableAccountIds.size());
        for (Long accountId : offerableAccountIds) {
            if (accountId == null || accounts.size() >= 4) {
                continue;
            }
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
        return List.copyOf(accounts);
    }

    /** Forwards the roster's join prompts to the player picker and the passcode card. */
    private PadJoinPrompt createPadJoinPrompt() {
        // Forwards each roster prompt to the FX-thread picker and passcode handlers.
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
        // Only hints when a pad is still waiting for its player.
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
        // A negative slot means seat 0 has no controller, so onscreen and keyboard input still
        // reach the primary pad.
        if (roster.sdlIndexFor(0) < 0) {
            noControllerConnectedInputHandler.handle();
        }
    }

    /** Creates the pad roster when multiplayer is enabled in the remote preferences. */
    private void startMultiplayerIfEnabled() {
        // The roster gets the transport to the console, the source of joinable accounts and
        // callbacks for snapshots, notices and prompts; the multi-pad handler is installed after
        // padRoster is set.
        if (!remotePreferenceModel.isMultiplayerEnabled()) {
            return;
        }
        JoinableAccounts joinableAccounts = new JoinableAccounts(preferenceManager);
        this.padRoster = new PadRoster(isPS5(), createPadJoinTransport(),
                joinableAccounts::candidateAccountIds, this::publishPadRoster, this::onPadNotice,
                createPadJoinPrompt());
        gamepadManager.setMultiPadInputHandler(multiPadInputHandler);
        // The log names four players, matching the four seats.
        Logger.info("Multiplayer: up to {} players can join this session", 4);
    }

    /**
     * Clearing padRoster turns roster callbacks, console pad events and join messages into no-ops;
     * a picker still shown is closed on the FX thread.
     */
    private void stopMultiplayer() {
        gamepadManager.removeMultiPadInputHandler();
        padRoster = null;
        //Close a player picker that is still open
        int pickerPad = playerPickerPad;
        if (pickerPad >= 0) {
            closePlayerPicker(pickerPad);
        }
    }

    /** The roster changed; the view catches up on the FX thread. */
    private void publishPadRoster(PadRosterSnapshot snapshot) {
        // Snapshots can come from any thread and are published on the FX thread.
        Platform.runLater(() -> {
            if (isDisposed) {
                return;
            }
            publish("ON_PAD_ROSTER_CHANGED", snapshot);
        });
    }

    /** Publishes a one-pad roster for the given controller when its slot changed. */
    private void publishSoloPadRosterIfChanged(ControllerIndex controllerIndex) {
        // Outside multiplayer the view still shows one seat; a new controller slot republishes it,
        // and an unplug while reading the name resets the slot so the next poll tries again.
        int slot = controllerIndex.getIndex();
        if (soloPadSlot == slot) {
            return;
        }
        try {
            soloPadSlot = slot;
            publishPadRoster(soloPadRoster(usableControllerName(controllerIndex)));
        } catch (com.studiohartman.jamepad.ControllerUnpluggedException e) {
            soloPadSlot = -1;
        }
    }

    /** Publishes an empty roster once the solo pad is gone. */
    private void forgetSoloPadRoster() {
        // Publishes the empty roster once per departure.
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
        // e.g. the name "Wireless Controller" gives seat 0 connected and JOINED, seats 1 to 3
        // empty, and a count of 1; a null name gives all seats empty and 0.
        boolean connected = deviceName != null;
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
        // Pad 0 needs no stamp.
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
            // PadIdentity.stamp marks the first byte of each non-empty event with the pad index;
            // empty events add nothing.
            if (event.length > 0) {
                buffer[offset] = PadIdentity.stamp(event[0], padIndex);
            }
            offset += event.length;
        }
        return buffer;
    }

    /** Whether the motion of this controller's own sensors is used. */
    private boolean usesOwnMotionSensors(ControllerIndex controllerIndex) {
        // Single pad: only when some controller is a Sony controller according to the manager and
        // this slot is the active one; multiplayer: whenever this slot holds one.
        if (padRoster == null) {
            return gamepadManager.isAnyControllerASonyController() &&
                    gamepadManager.isControllerActiveSonyController(controllerIndex.getIndex());
        }
        return gamepadManager.isSonyController(controllerIndex.getIndex());
    }

    /**
     * Always true on a single pad; during multiplayer only for a built-in handheld gamepad.
     */
    private boolean holdsMachineMotion(ControllerIndex controllerIndex) throws ControllerUnpluggedException {
        // A single pad takes the machine's motion whatever controller it is.
        if (padRoster == null) {
            return true;
        }
        return HandheldGamepadIds.isBuiltInGamepad(controllerIndex.getVendorId(), controllerIndex.getProductId());
    }

    /**
     * Adapter that passes the roster's join, leave, user and passcode requests straight to the
     * connection handler.
     */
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
        int slot = roster.sdlIndexFor(padIndex);
        // A seat without a bound controller gives null, and callers then drop the feedback.
        return slot < 0 ? null : gamepadManager.getControllerIndex(slot);
    }

    /**
     * Masks buttons held from before a pause: on resume every held button is latched, each release
     * clears its latch bit, and latched bits are filtered out. Example: A and B held on resume; A
     * is released and pressed again, so A reaches the stream while B does not until released.
     */
    private static long withoutButtonsHeldOver(final PadInputState pad, final long buttons) {
        if (pad.latchButtonsOnResume) {
            pad.latchButtonsOnResume = false;
            pad.buttonsHeldOver = buttons;
        } else if (pad.buttonsHeldOver != 0L) {
            pad.buttonsHeldOver &= buttons;
        }
        return buttons & ~pad.buttonsHeldOver;
    }

    /** Reads the pad's state once into the pad's own buffers. */
    private static void readPadState(final PadInputState pad, final ControllerIndex controllerIndex)
            throws ControllerUnpluggedException {
        // One read per poll fills the axis, touch and sensor floats and the two sensor timestamps
        // and returns the button mask; later steps only read these buffers.
        pad.stateButtons = controllerIndex.readStateFast(pad.stateFloats, pad.stateTimestamps);
    }

    /**
     * Axis values sit at their SDL index in stateFloats.
     */
    private static float axisOf(final PadInputState pad, final ControllerAxis axis) {
        return pad.stateFloats[axis.getSdlValue()];
    }

    /**
     * Tests the bit at the button's SDL index, e.g. SDL value 3 tests bit 3.
     */
    private static boolean heldIn(final long buttonMask, final ControllerButton button) {
        return ((buttonMask >>> button.getSdlValue()) & 1L) != 0L;
    }

    /** Reads the pad and sends its input through its custom mapping if one exists, else the default one. */
    private void handleStreamingInput(PadInputState pad, ControllerIndex controllerIndex) {
        // Reset on each poll; the idle resend at the end of either path depends on it.
        pad.gamepadContext.wasSendingFeedback = false;
        try {
            readPadState(pad, controllerIndex);
            String deviceGuid = controllerIndex.getControllerGuid();
            if (availableMappings.contains(deviceGuid)) {
                GamepadMappingModel.GamepadMappingEntry mappingEntry = gamepadMappingModel.getGamepadMappingModel(deviceGuid);
                if (mappingEntry == null) {
                    handleDefaultMappingInput(pad, controllerIndex);
                } else {
                    // Coverage is rebuilt when the mapping object or the device changes; otherwise
                    // the cached arrays are reused.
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
        // A negative count becomes 0, giving empty arrays.
        int rawButtons = Math.max(0, controllerIndex.getNumRawButtons());
        int[] buttonForRawButton = new int[rawButtons];
        int[] axisForRawButton = new int[rawButtons];
        // Fills, per raw button, the button and axis outputs the controller reports;
        // MappingCoverage.of combines them with the mapping.
        controllerIndex.getRawButtonOutputs(buttonForRawButton, axisForRawButton);
        pad.mappingCoverage = MappingCoverage.of(mappingEntry, buttonForRawButton, axisForRawButton);
        pad.coveredButtonMappings = mappingEntry.getButtonMappings()
                .toArray(new GamepadMappingModel.GamepadMappingEntry.ButtonMappingEntry[0]);
        pad.coveredAxisMappings = mappingEntry.getAxisMappings()
                .toArray(new GamepadMappingModel.GamepadMappingEntry.AxisMappingEntry[0]);
        pad.coveredMapping = mappingEntry;
        pad.coveredGuid = deviceGuid;
    }

    /**
     * Custom-mapping path: motion first, then the touchpad, then buttons rebuilt from the mapping
     * over the buttons it leaves alone, onscreen bits, sticks and triggers filtered through
     * MappingCoverage, axis mappings, and finally change detection, the hotkey, the idle resend
     * and a pending sensor reset.
     */
    private void handleCustomMappingInput(PadInputState pad, ControllerIndex controllerIndex) throws ControllerUnpluggedException {

        controllerPollToken++;
        // On Linux with HID motion, a pad without its own sensors takes the machine's built-in
        // motion, read through HID.
        if (PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM) && useHidHandheldMotion) {
            if (!usesOwnMotionSensors(controllerIndex) && holdsMachineMotion(controllerIndex)) {
                Steamdeck steamDeckDevice = hidApiManager.getSteamDeckDevice();
                boolean refreshSteamDeck;
                if (steamDeckDevice != null)
                    refreshSteamDeck = steamDeckDevice.refresh(controllerPollToken);
                else
                    refreshSteamDeck = false;

                // Motion is only read when the device refreshed for this poll and
                // activateGyroIfNeeded returns false.
                if (refreshSteamDeck && !steamDeckDevice.activateGyroIfNeeded()) {
                    pad.handheldFeaturesInUse = true;
                    steamDeckDevice.populateMotionData(hidMotionData);
                    // Vertical mode turns the axes by 90°: x takes y and y takes -x, e.g.
                    // acceleration (1, 0, 0) becomes (0, -1, 0).
                    if (remotePreferenceModel.isVerticalHandheldGyroModeEnabled()) {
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

                // Normalised to unit length with a fast inverse square root, e.g. (0, 1.962, 0)
                // becomes roughly (0, 1, 0).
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

        // Touch is read after motion; only the primary pad also gets the onscreen touchpad.
        applyHardwareTouchState(pad, controllerIndex);

        boolean isTouchPadTouched = pad.currentControllerState.mainTouchState.getState()
                || pad.currentControllerState.secondTouchState.getState();

        threadSafeOnscreenMainTouchState.update(onscreenMainTouchState);
        threadSafeOnscreenSecondTouchState.update(onscreenSecondTouchState);

        // Only the primary pad receives the onscreen touch pad
        boolean isOnscreenTouchPadTouched = pad == primaryPad && (threadSafeOnscreenMainTouchState.getState() || threadSafeOnscreenSecondTouchState.getState());

        // When several sources start together, the lock goes to the hardware touchpad first, then
        // the onscreen pad, then gestures.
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

            pad.lastControllerState.copyMainTouchPad(pad.currentControllerState.mainTouchState);
            if (pad.gamepadContext.feedbackHistoryStateBuffer.size() > 19)
                pad.gamepadContext.feedbackHistoryStateBuffer.remove(19);
            byte[] mainTouchPadBuffer = GamepadUtil.getTouchPadBuffer(pad.currentControllerState.mainTouchState.getX(),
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

        if (!isTouchPadTouched && !isOnscreenTouchPadTouched) {
            pad.currentTouchPadLockState = TouchPadLockState.NONE;
        }

        // Buttons the mapping leaves alone pass through; when it takes every button, only mapped
        // ones are set below.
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
                // A mapped L2 or R2 is digital, -1 (0xFF) while held and 0 when released; an axis
                // mapping further down can still override it.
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
                    pad.pressedActionMappingKeys.remove(gamepadMappingKey);
                }
            }
        }

        // Applied after mapping, so held-over mapped buttons are filtered too; the onscreen bits
        // added next are not.
        pad.currentControllerState.buttons = withoutButtonsHeldOver(pad, pad.currentControllerState.buttons);

        // Sticks pushed by onscreen keys last poll are zeroed; if the keys are still down they are
        // set again below, otherwise the pad's axes refill them.
        if (pad.usedJoystickLeft) {
            pad.currentControllerState.leftX = 0;
            pad.currentControllerState.leftY = 0;
        }

        if (pad.usedJoystickRight) {
            pad.currentControllerState.rightX = 0;
            pad.currentControllerState.rightY = 0;
        }

        // These flags record onscreen input of this poll only.
        pad.usedShoulderLeft = false;
        pad.usedShoulderRight = false;
        pad.usedJoystickLeft = false;
        pad.usedJoystickRight = false;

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
        // Unmapped stick axes and triggers come straight from the pad unless onscreen keys drive
        // them this poll.
        if (!pad.usedJoystickLeft) {
            if (coverage.leavesLeftX()) {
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
            // A trigger value of 0..1 becomes 0..255 stored in a signed byte, e.g. 0.6 gives 153,
            // stored as -103.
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
            if (axis < 0 || axis >= CONTROLLER_AXIS.length) continue;

            int value = axisMapping.getValue();
            ControllerAxis controllerAxis = CONTROLLER_AXIS[axis];

            float axisState = axisOf(pad, controllerAxis);

            switch (gamepadMappingKey) {
                case LEFT_JOYSTICK_UP: {
                    if (pad.usedJoystickLeft) break;

                    // Up mappings negate the stored value first; a result above 0 copies the axis,
                    // otherwise the axis is multiplied by it and clamped to 16 bits, e.g. a stored
                    // 1 becomes -1 and an axis at 0.5 gives -16383.
                    int joystickAxisValue = (int) (axisState * Short.MAX_VALUE);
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
                        pad.currentControllerState.rightX = joystickAxisValue * value;
                    } else {
                        pad.currentControllerState.rightX = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, joystickAxisValue * value));
                    }
                    break;
                }
                case L2: {
                    if (pad.usedShoulderLeft) break;

                    // An axis mapped to a trigger uses its absolute value clamped to 0..1, so
                    // either direction of a stick pulls it.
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

        // Sticks and motion are offered when changed; after three unchanged polls they are offered
        // on every poll until something changes.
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
            if (pad.gamepadContext.joystickGyroNotChangedCounter > 2) {
                pad.lastControllerState.copyJoystickState(pad.currentControllerState);

                pad.feedbackDataBus.offerFeedbackState(pad.currentControllerState.leftX, pad.currentControllerState.leftY,
                        pad.currentControllerState.rightX, pad.currentControllerState.rightY, pad.currentControllerState.sensorData.getGyro(),
                        pad.currentControllerState.sensorData.getAccel(), pad.currentControllerState.sensorData.getOrientation());
            } else {
                pad.gamepadContext.joystickGyroNotChangedCounter++;
            }
        }

        // The START and BACK hotkey only counts on the primary pad and fires once per hold.
        if (useEndStreamShortcut) {
            boolean hotkeyButton1 = GamepadUtil.isButtonHoldDown(pad.currentControllerState.buttons, ControllerButton.START);
            boolean hotkeyButton2 = GamepadUtil.isButtonHoldDown(pad.currentControllerState.buttons, ControllerButton.BACK);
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
            pad.gamepadContext.msWithoutSendingFeedback += gamepadManager.getGamepadRefreshRateInMs();
            if (pad.gamepadContext.msWithoutSendingFeedback >= 100) {
                pad.gamepadContext.msWithoutSendingFeedback = 0;
                pad.feedbackDataBus.offerFeedbackHistoryState(pad.gamepadContext.lastSentFeedbackHistoryState);
            }
        }

        // Sensor reset requested since the last poll
        if (pad.seenSensorResetIndex != sensorResetIndex) {
            pad.seenSensorResetIndex = sensorResetIndex;

            Velocity accel = pad.gamepadContext.orientationTracker.getRealAccel();
            Velocity gyro = pad.currentControllerState.sensorData.getGyro();

            // The tracker is rebuilt from the current gyro and its last real acceleration, with
            // the new bias and a zero timestamp, so the orientation restarts from the present
            // reading.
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

    /**
     * Builds the controller state of one pad from its axes, buttons, onscreen input, sensors and
     * touchpads, and offers the changes to the pad's feedback bus.
     */
    private void handleDefaultMappingInput(PadInputState pad, ControllerIndex controllerIndex) throws ControllerUnpluggedException {
        // Sticks scale -1..1 to ±32767, e.g. 0.5 gives 16383.
        int leftX = (int) (axisOf(pad, ControllerAxis.LEFTX) * Short.MAX_VALUE);
        int leftY = (int) (axisOf(pad, ControllerAxis.LEFTY) * Short.MAX_VALUE);
        int rightX = (int) (axisOf(pad, ControllerAxis.RIGHTX) * Short.MAX_VALUE);
        int rightY = (int) (axisOf(pad, ControllerAxis.RIGHTY) * Short.MAX_VALUE);
        pad.currentControllerState.leftX = leftX;
        pad.currentControllerState.leftY = leftY;
        pad.currentControllerState.rightX = rightX;
        pad.currentControllerState.rightY = rightY;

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
                // Keys push to -32767 (Short.MIN_VALUE + 1) or 32767; the locals are updated as
                // well because they are what the bus receives.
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

        controllerPollToken++;
        if (PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM) && useHidHandheldMotion) {
            if (!usesOwnMotionSensors(controllerIndex) && holdsMachineMotion(controllerIndex)) {
                Steamdeck steamDeckDevice = hidApiManager.getSteamDeckDevice();
                if (steamDeckDevice != null && steamDeckDevice.refresh(controllerPollToken)) {
                    if (!steamDeckDevice.activateGyroIfNeeded()) {
                        // Steam Deck IMU is the motion source on Linux when available.
                        pad.handheldFeaturesInUse = true;
                        steamDeckDevice.populateMotionData(hidMotionData);
                        if (remotePreferenceModel.isVerticalHandheldGyroModeEnabled()) {
                            pad.currentControllerState.sensorData.getAccel().setX(hidMotionData.accelY);
                            pad.currentControllerState.sensorData.getAccel().setY(-hidMotionData.accelX);
                            pad.currentControllerState.sensorData.getAccel().setZ(hidMotionData.accelZ);
                            pad.currentControllerState.sensorData.getGyro().setX(hidMotionData.gyroY);
                            pad.currentControllerState.sensorData.getGyro().setY(-hidMotionData.gyroX);
                            pad.currentControllerState.sensorData.getGyro().setZ(hidMotionData.gyroZ);
                            if (remotePreferenceModel.isGyroResetEnabled()) {
                                handleHandheldSensorData(pad, true);
                            } else {
                                float[] rotatedQuaternion = rotateQuaternionForPortraitMode(hidMotionData.orientW, hidMotionData.orientX,
                                        hidMotionData.orientY, hidMotionData.orientZ);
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
            if (hasAccelGyroDataChanged)
                pad.lastControllerState.copySensorData(pad.currentControllerState);

            // The locals carry the onscreen overrides; the report fields hold the same values.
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

        // Touch follows motion and sticks here, with the same lock rules as the custom path.
        applyHardwareTouchState(pad, controllerIndex);
        boolean isTouchPadTouched = pad.currentControllerState.mainTouchState.getState() || pad.currentControllerState.secondTouchState.getState();
        // Snapshot the onscreen touch states for this cycle
        threadSafeOnscreenMainTouchState.update(onscreenMainTouchState);
        threadSafeOnscreenSecondTouchState.update(onscreenSecondTouchState);
        boolean isOnscreenTouchPadTouched = pad == primaryPad && (threadSafeOnscreenMainTouchState.getState() || threadSafeOnscreenSecondTouchState.getState());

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
            pad.lastControllerState.copyMainTouchPad(pad.currentControllerState.mainTouchState);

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
        if (!isTouchPadTouched && !isOnscreenTouchPadTouched) {
            pad.currentTouchPadLockState = TouchPadLockState.NONE;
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

    /**
     * A sensor gap of 100 ms or more counts as a stall in getElapsedSampleTime.
     */
    private static final long MAX_SAMPLE_INTERVAL_US = 100_000L;

    /**
     * Motion source: the known handheld mount for a built-in pad with fused sensors, then the
     * user's configured mount for a single pad without a sensor of its own, else the controller's
     * own sensors.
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

    /**
     * Remaps the fused readings into the controller's frame for the given mount, zeroes a gyro
     * that has stopped updating, and feeds the result through the shared tracker update.
     */
    private void handleFusedHandheldSensorData(PadInputState pad, ControllerIndex controllerIndex,
                                               HandheldMotionFrame.Mount mount, String source)
            throws ControllerUnpluggedException {
        if (!loggedFusedMotionMount) {
            loggedFusedMotionMount = true;
            Logger.info("[Gamepad]: remounting fused motion sensors into the DualSense frame, mount: {} ({}), pad: {}, vendor: 0x{}, product: 0x{}",
                    mount,
                    source,
                    controllerIndex.getName(),
                    Integer.toHexString(controllerIndex.getVendorId()),
                    Integer.toHexString(controllerIndex.getProductId()));
        }
        float[] state = pad.stateFloats;
        HandheldMotionFrame.mapFusedAccelerometer(mount,
                state[14] / STANDARD_GRAVITY,
                state[15] / STANDARD_GRAVITY,
                state[16] / STANDARD_GRAVITY,
                fusedMotionAccel);
        HandheldMotionFrame.mapFusedGyroscope(mount,
                state[17],
                state[18],
                state[19],
                fusedMotionGyro);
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
     * A sample is new when its timestamp or any value differs; an identical one first seen more
     * than 250 ms ago is stale, e.g. a gyro frozen at (0.1, 0, 0) for 300 ms is zeroed.
     */
    private boolean isFusedTurnRateStale(long gyroSampleTime, float[] gyro) {
        long nowMicros = System.nanoTime() / 1000L;
        if (gyroSampleTime != fusedGyroSampleTime
                || gyro[0] != fusedGyroSample[0]
                || gyro[1] != fusedGyroSample[1]
                || gyro[2] != fusedGyroSample[2]) {
            fusedGyroSampleTime = gyroSampleTime;
            System.arraycopy(gyro, 0, fusedGyroSample, 0, fusedGyroSample.length);
            fusedGyroSampleSeenMicros = nowMicros;
            return false;
        }
        return nowMicros - fusedGyroSampleSeenMicros > MAX_MICROSECONDS_OF_TURN_RATE;
    }

    /**
     * Accelerometer in multiples of gravity and gyro as read, then the shared tracker update.
     */
    private void handleControllerSensorData(PadInputState pad) {
        float[] state = pad.stateFloats;
        float accelX = state[14] / STANDARD_GRAVITY;
        float accelY = state[15] / STANDARD_GRAVITY;
        float accelZ = state[16] / STANDARD_GRAVITY;
        float gyroX = state[17];
        float gyroY = state[18];
        float gyroZ = state[19];
        pad.currentControllerState.sensorData.setAccelAndGyro(accelX, accelY, accelZ, gyroX, gyroY, gyroZ);
        handleDualSenseSensorData(pad);
    }

    /**
     * Advances the tracker time by the elapsed sensor time and copies the orientation into the
     * report only when a component moved by at least 0.0015.
     */
    private void handleDualSenseSensorData(PadInputState pad) {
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
        if (result && hasSensorChanged(pad)) {
            pad.currentControllerState.sensorData.copyFromOrientationTracker(pad.gamepadContext.orientationTracker);
            pad.gamepadContext.orientationTracker.cloneTo(pad.gamepadContext.previousOrientationTracker);
        }
    }

    /**
     * Same as the rotating form with the portrait rotation off.
     */
    private void handleHandheldSensorData(PadInputState pad) {
        handleHandheldSensorData(pad, false);
    }

    /**
     * Timed by the host clock rather than sensor timestamps; rotate applies the portrait rotation
     * to the new orientation.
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
     * Multiplies by the quaternion for 90° about z, (cos 45°, 0, 0, sin 45°), on the right, e.g.
     * the identity (1, 0, 0, 0) becomes (0.707, 0, 0, 0.707).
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
     * Timestamps are in nanoseconds; the newer one is returned in microseconds.
     */
    private static long getSensorTimestampInMicroseconds(PadInputState pad) {
        // Newest of the two sensor sample timestamps, converted from nanoseconds to microseconds
        return Math.max(pad.stateTimestamps[0], pad.stateTimestamps[1]) / 1000;
    }

    private static long getElapsedSampleTime(PadInputState pad) {
        // Prefers the sensor's own sample interval and falls back to host time when the sensor
        // stalled or reports an implausible jump
        long hostTimestamp = System.nanoTime() / 1000;
        long hostElapsed = (pad.gamepadContext.lastHostTimestamp == 0) ? 0 : (hostTimestamp - pad.gamepadContext.lastHostTimestamp);
        pad.gamepadContext.lastHostTimestamp = hostTimestamp;

        long sensorTimestamp = getSensorTimestampInMicroseconds(pad);
        if (sensorTimestamp != pad.gamepadContext.lastTimestamp) {
            long sampleElapsed = sensorTimestamp - pad.gamepadContext.lastTimestamp;
            boolean stoodStill = pad.gamepadContext.microsecondsWithoutSampleTime >= MAX_SAMPLE_INTERVAL_US;
            boolean implausible = sampleElapsed < 0
                    || sampleElapsed > pad.gamepadContext.microsecondsWithoutSampleTime + hostElapsed + MAX_SAMPLE_INTERVAL_US;

            // Example: last sample at 1 000 µs, new one at 5 000 µs, 4 100 µs of host time: 4 000
            // is within 0 + 4 100 + 100 000, so 4 000 µs is used; a jump to 500 000 µs exceeds the
            // bound and the host's 4 100 is used instead.
            long elapsed = stoodStill || implausible ? hostElapsed : sampleElapsed;
            pad.gamepadContext.lastTimestamp = sensorTimestamp;
            pad.gamepadContext.microsecondsWithoutSampleTime = 0;
            return elapsed;
        } else {
            // No new sample: the wait grows; below 100 ms nothing advances, at the first crossing
            // the whole wait is returned, and after that the host deltas.
            long withoutSampleTime = pad.gamepadContext.microsecondsWithoutSampleTime + hostElapsed;

            pad.gamepadContext.microsecondsWithoutSampleTime = withoutSampleTime;
            if (withoutSampleTime < MAX_SAMPLE_INTERVAL_US) {
                return 0;
            }

            return (withoutSampleTime - hostElapsed < MAX_SAMPLE_INTERVAL_US) ? withoutSampleTime : hostElapsed;
        }
    }

    /**
     * The handheld path calls this with host time, so the wrap branch only runs when time appears
     * to go backwards.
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
        // Axes are scaled to -100..100 so they compare with NAVIGATION_THRESHOLD as percent.
        primaryPad.currentControllerState.leftX = (int) (controllerIndex.getAxisStateFast(ControllerAxis.LEFTX) * 100f);
        primaryPad.currentControllerState.leftY = (int) (controllerIndex.getAxisStateFast(ControllerAxis.LEFTY) * 100f);
        primaryPad.currentControllerState.buttons = GamepadUtil.getButtonStateFast(controllerIndex);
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

    /**
     * Fires the close command once per hold of START and BACK together; releasing either re-arms
     * it.
     */
    private void handleHotKeyExit() {
        boolean hotkeyButton1 = GamepadUtil.isButtonHoldDown(primaryPad.currentControllerState.buttons, ControllerButton.START);
        boolean hotkeyButton2 = GamepadUtil.isButtonHoldDown(primaryPad.currentControllerState.buttons, ControllerButton.BACK);
        if (!exitHotKeyPressed && hotkeyButton1 && hotkeyButton2) {
            // Exit remote play on hotkey
            exitHotKeyPressed = true;
            publish("ON_CLOSE_HOTKEY_COMMAND");
        } else if (exitHotKeyPressed && (!hotkeyButton1 || !hotkeyButton2)) {
            // Reset hotkey exited on release of the hotkeys
            exitHotKeyPressed = false;
        }
    }

    /**
     * Confirm events are handed to the FX thread.
     */
    private void handleUiButtonState() {
        boolean confirmActionButtonPressed = GamepadUtil.isConfirmActionButtonPressed(primaryPad.currentControllerState.buttons, primaryPad.lastControllerState.buttons);
        if (confirmActionButtonPressed) {
            Platform.runLater(GamepadUtil::handleConfirmActionButtonEvent);
        }
    }

    /**
     * Each newly pressed direction becomes its own FX-thread event.
     */
    private void handleUiDPadNavigation() {
        GamepadUtil.getPressedDPadButtons(primaryPad.currentControllerState.buttons, primaryPad.lastControllerState.buttons, pressedDPadButtonsForUi);
        for (ControllerButton dPadButton : pressedDPadButtonsForUi) {
            Platform.runLater(() -> GamepadUtil.handleDPadButtonEvent(dPadButton));
        }
    }
    private static final long NAVIGATION_INTERVAL = 150; // Regular navigation interval
    private static final long INITIAL_COOLDOWN_INTERVAL = 500; // Delay before repeated navigation starts
    private static final long NAVIGATION_THRESHOLD = 35; // 35% joystick deflection

    /**
     * Direction priority: left, right, up, down; only one direction acts per poll.
     */
    private void handleUiJoystickNavigation(long currentTime) {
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
     * Auto-repeat: the first push moves once, the next 500 ms only arm the repeat, then it moves
     * every 150 ms while held, e.g. held from 0 ms it moves at 0, then about 650, 800 and 950 ms.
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

    /**
     * Keyboard gestures only start while nothing holds the primary pad's touchpad.
     */
    private void handleKeyboardTouchpadGestures(KeyboardGamepadKey keyboardGamepadKey) {
        GamepadMappingKey gamepadMappingKey = GamepadUtil.getGamepadMappingKeyForKeyboardGamepadKey(keyboardGamepadKey);
        if (!Objects.equals(TouchPadLockState.NONE, primaryPad.currentTouchPadLockState)) {
            return;
        }
        handleTouchpadGestureEvents(primaryPad, gamepadMappingKey);
    }

    /**
     * One gesture at a time per pad: its key stays in pressedTouchPadGestureKeys until the
     * command's finish callback removes it on the FX thread, and the command's touch states are
     * queued for the input loop to play out one per poll.
     */
    private void handleTouchpadGestureEvents(PadInputState pad, GamepadMappingKey gamepadMappingKey) {
        if (!pad.pressedTouchPadGestureKeys.isEmpty()) {
            return;
        }
        pad.pressedTouchPadGestureKeys.add(gamepadMappingKey);
        TimerTask touchPadCommand = TouchPadCommandUtil.getTouchPadCommandForGamepadMappingInput(gamepadMappingKey, integer -> {
            // A full queue of 50 refuses the offer; the second offer is a single retry.
            boolean offer = pad.touchpadGestureQueue.offer(integer);
            if (!offer) {
                pad.touchpadGestureQueue.offer(integer);
            }
        }, () -> Platform.runLater(() -> pad.pressedTouchPadGestureKeys.remove(gamepadMappingKey)));
        if (touchPadCommand != null) {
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
     * Keyboard stream actions only act on a live session.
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
     * Services are started now only when motion, Steam-device haptics or Bluetooth DualSense
     * haptics need them at this moment; otherwise the haptic path may start them later.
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
     * Only when SDL does not already supply handheld motion, the advanced handheld option is on,
     * and SystemIdentifierUtil.isSteamDeck holds.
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

    /**
     * Needs a Steam device among the connected controllers and haptic feedback in ENABLED mode.
     */
    private boolean isSteamHapticHidRequired() {
        return gamepadManager.isAnyControllerASteamDevice() && Objects.equals(HapticFeedbackMode.ENABLED, hapticFeedbackMode);
    }

    /**
     * Needs the Bluetooth haptics choice and a wireless DualSense among the connected controllers.
     */
    private boolean isBluetoothDualSenseHapticHidRequired() {
        return bluetoothDualSenseHapticsWanted && gamepadManager.isAnyControllerAWirelessDualSense();
    }

    /**
     * Only when SDL does not supply handheld motion, the advanced option is on, and
     * SystemIdentifierUtil reports isRogAlly or isLegionGo.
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

    /**
     * Both conditions are needed, so a handheld whose controller reports no motion still uses the
     * other sources.
     */
    private boolean isHandheldMotionCoveredBySdl() {
        // SDL already supplies handheld motion when it uses its handheld sensors and a controller reports them
        return gamepadManager.isUsingSdlHandheldMotionSensors() && gamepadManager.isAnyControllerReportingMotionSensors();
    }

	/**
	 * Reader loop at the gamepad refresh interval: each round reads the mapped accelerometer and
	 * gyro, zeroes the gyro when its reading is older than 250 ms, then sleeps the rest of the
	 * frame, e.g. with a 4 ms refresh and a 1 ms read it sleeps 3 ms.
	 */
	private Thread createWindowsSensorDataThread() {
		if (windowsSensors == null) {
			return null;
		}

		Thread windowsSensorThread = new Thread(() -> {
			try {
				Logger.info("[Windows sensor thread]: reading Windows sensor data thread started");
				windowsSensors.initializeWindowsSensors();
				BiConsumer<float[], Integer> accelConverter = (data, indexOffset) ->
						HandheldMotionFrame.mapWindowsAccelerometer(handheldMotionMount, data, indexOffset, windowsSensorAccel);
				float[] gyro = new float[3];
				BiConsumer<float[], Integer> gyroConverter = (data, indexOffset) ->
						HandheldMotionFrame.mapWindowsGyroscope(handheldMotionMount, data, indexOffset, gyro);
				// Filled by readReadingAges; index 1 is compared against 250 000 below.
				long[] readingAges = new long[2];
				int maxSleepTimeInMs = gamepadManager.getGamepadRefreshRateInMs();
				long frameDurationNanos = maxSleepTimeInMs * 1000000L;

				while (!isDisposed) {
					long startTime = System.nanoTime();
					boolean read = windowsSensors.readAccelAndGyroData(accelConverter, gyroConverter);
					// A gyro reading older than this is treated as stale and zeroed
					boolean turnRateStale = read
							&& windowsSensors.readReadingAges(readingAges)
							&& readingAges[1] > 250000L;
					if (read) {
						for (int i = 0; i < windowsSensorGyro.length; i++) {
							windowsSensorGyro[i] = turnRateStale ? 0f : gyro[i];
						}
					}

					long elapsedNanoTime = System.nanoTime() - startTime;
					long sleepTimeNanos = frameDurationNanos - elapsedNanoTime;
					if (sleepTimeNanos > 0) {
						long sleepMillis = sleepTimeNanos / 1000000L;
						int sleepNanos = (int) (sleepTimeNanos % 1000000L);
						Thread.sleep(sleepMillis, sleepNanos);
					}
				}
			} catch (InterruptedException e) {
				// Interruption ends the reading loop
			} catch (Throwable e) {
				Logger.error(e, "[Windows sensor thread]: reading Windows sensor data thread threw an exception");
			} finally {
				windowsSensors.cleanupWindowsSensors();
			}
			Logger.info("[Windows sensor thread]: reading Windows sensor data thread stopped");
		});

		windowsSensorThread.setDaemon(true);
		windowsSensorThread.start();
		return windowsSensorThread;
	}

	/**
	 * e.g. amplitude 128 at intensity 2 gives 256/255, clamped to 1.
	 */
	private static float scaledRumbleAmplitude(int amplitude, double intensity) {
		// Amplitude is 0..255; scaled by intensity and clamped to 0..1.
		return (float) Math.clamp(amplitude * intensity / 255D, 0D, 1D);
	}

	/**
	 * Vibration strength multiplier for the selected haptic feedback intensity.
	 */
	private double getHapticFeedbackVibrationIntensity() {
		// Read once per session in the constructor.
		final HapticFeedbackVibrationIntensity vibrationIntensity = remotePreferenceModel.getHapticFeedbackVibrationIntensity();
		return switch (vibrationIntensity) {
			case NORMAL -> 0.5D;
			case STRONG -> 0.75D;
			// VERY_STRONG is 20 on a Steam Deck and 2 elsewhere; values above 1 let weaker
			// amplitudes reach full rumble sooner.
			case VERY_STRONG -> SystemIdentifierUtil.isSteamDeck() ? 20D : 2D;
			default -> 0.15D;
		};
	}

	/**
	 * Built from the same preference reads as configureStreamSettings; HDR only on a PS5.
	 */
	private VideoDecoder createVideoDecoder(boolean useNativeRendering) {
		final var remotePreferenceModel = this.remotePreferenceModel;
		final var customSettingModel = preferenceManager.getCustomSettingModel(psRegistrationModel.getNickname());
		final boolean isHdrEnabled = psRegistrationModel.isPS5()
				? remotePreferenceModel.isHdrEnabled()
				: false;
		final MetalSuperResolution metalSuperResolution = getMetalSuperResolution(remotePreferenceModel, customSettingModel, connectionType, isHdrEnabled);
		final Resolution resolution = getResolution(remotePreferenceModel, customSettingModel, connectionType, metalSuperResolution);
		final CodecType codecType = streamSettings.isHevcEnabled() ? CodecType.HEVC : CodecType.H264;
		final boolean errorConcealmentEnabled = remotePreferenceModel.isErrorConcealmentEnabled();
		final boolean softwareDecoderFallbackEnabled = remotePreferenceModel.isSoftwareDecoderFallbackEnabled();

		return new VideoDecoder(
				remotePreferenceModel.getVideoDecoderType(),
				remotePreferenceModel.getVideoRenderingType(),
				codecType,
				resolution,
				this,
				useNativeRendering,
				errorConcealmentEnabled,
				isHdrEnabled,
				softwareDecoderFallbackEnabled);

	}

	/**
	 * Assembles StreamSettings from global and per-console custom settings for the connection
	 * type; HEVC and HDR only on a PS5, and AUTO bitrate is passed as -1 with BitrateMode.AUTO.
	 */
	private StreamSettings configureStreamSettings(CustomSettingsModel.ConnectionType connectionType) {
		final var remotePreferenceModel = this.remotePreferenceModel;
		final var customSettingModel = preferenceManager.getCustomSettingModel(psRegistrationModel.getNickname());
		final boolean hdrStream = psRegistrationModel.isPS5() && remotePreferenceModel.isHdrEnabled();
		final MetalSuperResolution metalSuperResolution = getMetalSuperResolution(remotePreferenceModel, customSettingModel, connectionType, hdrStream);
		final Resolution resolution = getResolution(remotePreferenceModel, customSettingModel, connectionType, metalSuperResolution);
		final int resolutionWidth = AppUtil.getWidthForResolution(resolution);
		final int resolutionHeight = AppUtil.getHeightForResolution(resolution);
		final int fpsValue = getFps(remotePreferenceModel, customSettingModel, connectionType);
		final Bitrate bitrate = getBitrateType(remotePreferenceModel, customSettingModel, connectionType);
		final int bitrateValue = switch (bitrate) {
			case AUTO -> -1;
			case START_BITRATE, MANUAL -> getBitrateValue(remotePreferenceModel, customSettingModel, connectionType);
		};
		final BitrateMode bitrateMode = switch (bitrate) {
			case AUTO -> BitrateMode.AUTO;
			case START_BITRATE -> BitrateMode.START;
			case MANUAL -> BitrateMode.MANUAL;
		};
		final boolean isHevcEnabled = psRegistrationModel.isPS5() ? remotePreferenceModel.isHevcEnabled() : false;
		final boolean isHdrEnabled = psRegistrationModel.isPS5() ? remotePreferenceModel.isHdrEnabled() : false;
		final var useTurboMode = Objects.equals(OperatingMode.TURBO, remotePreferenceModel.getOperatingMode());
		final var isVerboseLogging = remotePreferenceModel.isVerboseLoggingEnabled();
		final int videoFrameBufferSize = getVideoFrameBufferSize();
		final int audioBufferSize = getAudioBufferSize();
		final boolean useFallbackAudioEngine = remotePreferenceModel.useFallbackAudioEngine();
		final AudioVolume audioVolume = getAudioVolume();
		final boolean disableAudioProcessing = remotePreferenceModel.getDisableAudioProcessing();

		return new StreamSettings(
				resolutionWidth,
				resolutionHeight,
				fpsValue,
				bitrateValue,
				bitrateMode,
				false,
				psRegistrationModel.isPS5(),
				isHevcEnabled,
				isHdrEnabled,
				audioBufferSize,
				videoFrameBufferSize,
				useFallbackAudioEngine,
				Main.APP_STATUS,
				false,
				Launcher.getConsistencyFilePath(),
				useTurboMode,
				audioVolume,
				isVerboseLogging,
				false,
				disableAudioProcessing
		);
	}

	/**
	 * STANDARD is 30 fps, HIGH 60 fps.
	 */
	private static int getFps(RemotePreferenceModel remotePreferenceModel, CustomSettingsModel customSettingModel, CustomSettingsModel.ConnectionType connectionType) {
		final Fps fps = getFpsType(remotePreferenceModel, customSettingModel, connectionType);

		return switch (fps) {
			case STANDARD -> 30;
			case HIGH -> 60;
		};
	}

	/**
	 * Custom settings win; an exception while reading them falls back to the global setting, the
	 * pattern the getters below share.
	 */
	private static Fps getFpsType(RemotePreferenceModel remotePreferenceModel, CustomSettingsModel customSettingModel, CustomSettingsModel.ConnectionType connectionType) {
		try {
			return customSettingModel == null ? remotePreferenceModel.getFps() : customSettingModel.getCustomSettings(connectionType).getFps();
		} catch (Exception e) {
			return remotePreferenceModel.getFps();
		}
	}

	/**
	 * The frame pacing mode the live session is actually built with: a custom-settings
	 * exception wins over the global default.
	 */
	public FramePacingMode getSessionFramePacingMode() {
		// Read fresh from the preferences on each call.
		return getFramePacingMode(remotePreferenceModel,
				preferenceManager.getCustomSettingModel(psRegistrationModel.getNickname()), connectionType);
	}

	/** The FPS the live session negotiated (30 / 60). */
	public Fps getSessionFps() {
		// 60 or more counts as HIGH.
		return streamSettings.getFps() >= 60 ? Fps.HIGH : Fps.STANDARD;
	}

	/**
	 * Also falls back to the global mode when the custom setting is null.
	 */
	private static FramePacingMode getFramePacingMode(RemotePreferenceModel remotePreferenceModel,
	                                                 CustomSettingsModel customSettingModel,
	                                                 CustomSettingsModel.ConnectionType connectionType) {
		try {
			if (customSettingModel == null) {
				return remotePreferenceModel.getFramePacingMode();
			}
			FramePacingMode framePacingMode = customSettingModel.getCustomSettings(connectionType).getFramePacingMode();
			return framePacingMode == null ? remotePreferenceModel.getFramePacingMode() : framePacingMode;
		} catch (Exception e) {
			return remotePreferenceModel.getFramePacingMode();
		}
	}

	/**
	 * Same fallback pattern for the bitrate type.
	 */
	private static Bitrate getBitrateType(RemotePreferenceModel remotePreferenceModel, CustomSettingsModel customSettingModel, CustomSettingsModel.ConnectionType connectionType) {
		try {
			return customSettingModel == null ? remotePreferenceModel.getBitrate() : customSettingModel.getCustomSettings(connectionType).getBitrateMode();
		} catch (Exception e) {
			return remotePreferenceModel.getBitrate();
		}
	}

	/**
	 * Same fallback pattern for the manual bitrate value.
	 */
	private static int getBitrateValue(RemotePreferenceModel remotePreferenceModel, CustomSettingsModel customSettingModel, CustomSettingsModel.ConnectionType connectionType) {
		try {
			return customSettingModel == null ? remotePreferenceModel.getManualBitrateValue() : customSettingModel.getCustomSettings(connectionType).getManualBitrateValue();
		} catch (Exception e) {
			return remotePreferenceModel.getManualBitrateValue();
		}
	}

	/**
	 * Frames buffered: FEW 2, MEDIUM 4, MANY 6.
	 */
	private int getVideoFrameBufferSize() {
		final VideoFrameBufferRate videoFrameBufferRate = remotePreferenceModel.getVideoFrameBufferRate();
		return switch (videoFrameBufferRate) {
			case FEW -> 2;
			case MEDIUM -> 4;
			case MANY -> 6;
		};
	}

	/**
	 * Multiples of 9600: SMALL 9600, LARGE 19 200, VERY_LARGE 28 800, MAXIMUM 48 000.
	 */
	private int getAudioBufferSize() {
		final int defaultAudioBufferSize = 9600;
		final AudioBufferSize audioBufferSize = remotePreferenceModel.getAudioBufferSize();

		return switch (audioBufferSize) {
			case SMALL -> defaultAudioBufferSize;
			case LARGE -> defaultAudioBufferSize * 2;
			case VERY_LARGE -> defaultAudioBufferSize * 3;
			case MAXIMUM -> defaultAudioBufferSize * 5;
		};
	}

	/**
	 * One-to-one mapping of the preference onto the connection's volume levels.
	 */
	private AudioVolume getAudioVolume() {
		final AudioVolumeMode audioVolumeMode = remotePreferenceModel.getAudioVolumeMode();
		return switch (audioVolumeMode) {
			case MUTED -> AudioVolume.MUTED;
			case LOW -> AudioVolume.LOW;
			case MEDIUM -> AudioVolume.MEDIUM;
			case HIGH -> AudioVolume.HIGH;
			case MAXIMUM -> AudioVolume.MAXIMUM;
		};
	}

    /**
     * Cuts the hex form of the header at its 00000001 start codes, into two pieces for H.264 and
     * three for HEVC, and joins the pieces back into one byte array.
     */
    private byte[] getInitVideoHeaderBuffer(byte[] videoHeader) {
		final String NALU_PREFIX = "00000001";
		final String videoHeaderHex = HexUtil.hexlify(videoHeader);
		final int firstIndex = videoHeaderHex.indexOf(NALU_PREFIX, videoHeaderHex.indexOf(NALU_PREFIX) + 1);
		final byte[] initBuffer;
		if (streamSettings.isHevcEnabled()) {
			final int secondIndex = videoHeaderHex.indexOf(NALU_PREFIX, videoHeaderHex.indexOf(NALU_PREFIX, firstIndex) + 1);
			final byte[] vpsBufferVideoHeader = HexUtil.unhexlify(videoHeaderHex.substring(0, firstIndex));
			final byte[] spsBufferVideoHeader = HexUtil.unhexlify(videoHeaderHex.substring(firstIndex, secondIndex));
			final byte[] ppsBufferVideoHeader = HexUtil.unhexlify(videoHeaderHex.substring(secondIndex));
			initBuffer = ByteUtil.concatenateArrays(new byte[][]{vpsBufferVideoHeader, spsBufferVideoHeader, ppsBufferVideoHeader});
		} else {
			final byte[] spsBufferVideoHeader = HexUtil.unhexlify(videoHeaderHex.substring(0, firstIndex));
			final byte[] ppsBufferVideoHeader = HexUtil.unhexlify(videoHeaderHex.substring(firstIndex));
			initBuffer = ByteUtil.concatenateArrays(new byte[][]{spsBufferVideoHeader, ppsBufferVideoHeader});
		}
		return initBuffer;
	}

	/**
	 * Frees the pill and tells the view to hide it.
	 */
	private void onJoinMessageHintExpired(ActionEvent event) {
		joinMessageShowing.set(JoinMessage.NONE);
		if (!isDisposed) publish("ON_JOIN_HINT", JoinMessage.NONE, "");
	}

	/**
	 * Runs 150 ms after the click: clears the click bit with XOR, unblocks finger events and
	 * records the click position as the main touch.
	 */
	private void onTouchPadClickReleased(TouchPadData touchPadData, ActionEvent event) {
		// Toggle the touchpad click bit
		noneGamepadButtons ^= 0x4000;
		onscreenTouchpadClicked = false;
		lastOnscreenMainTouchState.update(onscreenMainTouchState);
		onscreenMainTouchState.update(touchPadData);
	}

	/**
	 * Stops the services claimed in dispose after the 500 ms delay; null means none were running.
	 */
	private static void stopHidServicesOnDispose(HidApiManager hidServicesToStop, ActionEvent event) {
		if (hidServicesToStop != null) hidServicesToStop.stopHidServices();
	}

	// --- NESTED GAMEPAD CONTEXT ---

	private static class GamepadContext {

		private static final int JOYSTICK_MAX = 32767;
		// Trigger full pull ceiling.
		private static final short SHOULDER_MAX = 255;

		/**
		 * Per-pad orientation tracking; the previous tracker keeps the orientation last copied
		 * into the report, which hasSensorChanged compares against.
		 */
		private final OrientationTracker orientationTracker = new OrientationTracker();
		private final OrientationTracker previousOrientationTracker = new OrientationTracker();

		/**
		 * Accumulated sensor time in microseconds, the timestamp the tracker is updated with.
		 */
		private long rotationVectorTimestamp = 0L;
		/**
		 * Last sensor timestamp seen, in µs; the handheld path stores host time here instead.
		 */
		private long lastTimestamp = 0L;
		/**
		 * Host time of the previous poll, 0 before the first one.
		 */
		private long lastHostTimestamp = 0L;
		/**
		 * Host time since the sensor timestamp last changed.
		 */
		private long microsecondsWithoutSampleTime = 0L;

		/**
		 * Newest-first history of encoded button, trigger and touch entries, kept to 20 and sent
		 * whole with each change.
		 */
		private final List<byte[]> feedbackHistoryStateBuffer = new ArrayList<>();
		/**
		 * Resent after 100 ms without feedback; empty until the first change.
		 */
		private byte[] lastSentFeedbackHistoryState = new byte[0];
		private boolean wasSendingFeedback = false;
		private int msWithoutSendingFeedback = 0;
		/**
		 * Unchanged stick and motion polls since the last change.
		 */
		private int joystickGyroNotChangedCounter = 0;
	}

	// --- PER-PAD INPUT STATE ---
	//
	// Input state held in one object per gamepad, so controllers never share it.
	private static final class PadInputState {
		/**
		 * Seat number, used to stamp events and to pick the feedback bus.
		 */
		private final int padIndex;
		private final GamepadContext gamepadContext = new GamepadContext();
		// PS5 remote input report being assembled for this pad.
		private final ControllerRemoteState currentControllerState = new ControllerRemoteState();
		// Previously assembled report for this pad.
		private final ControllerRemoteState lastControllerState = new ControllerRemoteState();
		private final float[] stateFloats = new float[24]; // 24 f32 values for controller state
		private final long[] stateTimestamps = new long[2]; // Additional state metadata
		private long stateButtons; // 64-bit button state
		/**
		 * Set when onscreen keys drive the trigger or stick this poll, so the pad's own axis does
		 * not overwrite it.
		 */
		private boolean usedShoulderLeft = false;
		private boolean usedShoulderRight = false;
		private boolean usedJoystickLeft = false;
		private boolean usedJoystickRight = false;
		/**
		 * Gesture keys whose command is running; one at a time.
		 */
		private final Set<GamepadMappingKey> pressedTouchPadGestureKeys = new HashSet<>();
		/**
		 * Touch states from gesture commands, up to 50, consumed one per poll.
		 */
		private final Queue<Integer> touchpadGestureQueue = new ArrayBlockingQueue<>(50);
		/**
		 * Stream actions currently held, so each fires once per press.
		 */
		private final Set<GamepadMappingKey> pressedActionMappingKeys = EnumSet.noneOf(GamepadMappingKey.class);
		/**
		 * Also read by handleKeyboardTouchpadGestures outside the poll.
		 */
		private volatile TouchPadLockState currentTouchPadLockState = TouchPadLockState.NONE;
		/**
		 * Touch seen on the previous poll, so a lift is reported once.
		 */
		private boolean wasSoftwareTouchpadPressedPreviously = false;
		private boolean wasSoftwareSecondTouchPressedPreviously = false;
		/**
		 * Set once a handheld motion source fed this pad; the SDL sensor fallback is skipped
		 * afterwards.
		 */
		private boolean handheldFeaturesInUse;
		/**
		 * Last sensorResetIndex applied to this pad.
		 */
		private int seenSensorResetIndex;
		/**
		 * Set when the pad returns to streaming; the next poll latches the buttons held then.
		 */
		private boolean latchButtonsOnResume;
		private long buttonsHeldOver;
		/**
		 * NOTHING until takeUpMapping builds the coverage of a custom mapping.
		 */
		private MappingCoverage mappingCoverage = MappingCoverage.NOTHING;
		private GamepadMappingModel.GamepadMappingEntry coveredMapping;
		private GamepadMappingModel.GamepadMappingEntry.ButtonMappingEntry[] coveredButtonMappings = new GamepadMappingModel.GamepadMappingEntry.ButtonMappingEntry[0];
		private GamepadMappingModel.GamepadMappingEntry.AxisMappingEntry[] coveredAxisMappings = new GamepadMappingModel.GamepadMappingEntry.AxisMappingEntry[0];
		private String coveredGuid;

		/**
		 * Bus for this seat's input, from FeedbackDataBus.getInstance(padIndex).
		 */
		private final FeedbackDataBus feedbackDataBus;


		private PadInputState(int padIndex) {
			this.padIndex = padIndex;
			this.feedbackDataBus = FeedbackDataBus.getInstance(padIndex);
		}
	}
}
