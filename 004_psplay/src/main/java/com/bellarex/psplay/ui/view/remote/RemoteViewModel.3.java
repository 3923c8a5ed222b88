package com.bellarex.psplay.ui.view.remote;
import com.bellarex.psplay.data.GameLaunchRequest;
import com.bellarex.psplay.gamepad.GamepadManager;
import com.bellarex.psplay.gamepad.data.ControllerRemoteState;
import com.bellarex.psplay.integration.StreamSessionExport;
import com.bellarex.psplay.launch.LauncherStreamBadge;
import com.bellarex.psplay.launch.StreamExitOverride;
import com.bellarex.psplay.launch.StreamWindowModeOverride;
import com.bellarex.psplay.preference.CustomSettingsModel;
import com.bellarex.psplay.preference.GamepadMappingModel;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.RemotePreferenceModel;
import com.bellarex.psplay.preference.TokenModel;
import com.bellarex.psplay.preference.enumeration.HapticFeedbackMode;
import com.bellarex.psplay.preference.enumeration.KeyboardGamepadKey;
import com.bellarex.psplay.preference.enumeration.LightBarBehaviorMode;
import com.bellarex.psplay.preference.enumeration.NeuralRendering;
import com.bellarex.psplay.stats.StreamPerformanceOverlay;
import com.bellarex.psplay.system.HighResolutionTimerLock;
import com.bellarex.psplay.system.LocalNetworkAccessHint;
import com.bellarex.psplay.system.WifiAccessPointLock;
import com.bellarex.psplay.ui.gamepad.TouchPadData;
import com.bellarex.psplay.ui.gamepad.TouchPadDataListener;
import com.bellarex.psplay.util.AudioUtil;
import com.bellarex.psplay.util.GamepadUtil;
import com.bellarex.psplay.video.decoder.VideoDecoder;
import com.bellarex.psplay.video.decoder.VideoDecoderEventListener;
import com.bellarex.psplay.video.decoder.VideoRenderingType;
import com.bellarex.psplay.video.desktop.renderer.d3d11.D3D11Context;
import com.bellarex.psplay.video.desktop.renderer.d3d12.D3D12Context;
import com.bellarex.psplay.video.desktop.renderer.d3d12.DlssModes;
import com.bellarex.remoteplay.ConnectionServiceBuilder;
import com.bellarex.remoteplay.connection.PSConnectionErrorInfo;
import com.bellarex.remoteplay.connection.PSConnectionHandler;
import com.bellarex.remoteplay.connection.PSConnectionListener;
import com.bellarex.remoteplay.data.Client;
import com.bellarex.remoteplay.data.VideoHeaderInfo;
import com.bellarex.remoteplay.handler.video.VideoFrameDataBus;
import com.bellarex.remoteplay.registration.PSRegistrationModel;
import com.bellarex.remoteplay.setting.StreamSettings;
import com.bellarex.streamutils.hid.HidApiManager;
import com.bellarex.streamutils.windows.WindowsSensors;

import de.saxsys.mvvmfx.ViewModel;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.Executors;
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

public class RemoteViewModel implements ViewModel, PSConnectionListener, VideoDecoderEventListener,
        TouchPadDataListener {

    private final PSRegistrationModel psRegistrationModel;
    private volatile String psIpAddress;
    private TokenModel.TokenInfo tokenInfo;
    private final GameLaunchRequest gameLaunchRequest;
    private boolean loginPinSent = false;
    private CustomSettingsModel.ConnectionType connectionType;

    private final Consumer<AVFrame> rendererCallback;
    private volatile StreamSettings streamSettings;
    private final VideoDecoder videoDecoder;
    private final boolean showStreamPerformanceOverlay;
    private final Supplier<String> streamPerformanceUpscalingLabel;
    private final boolean useNeuralRendering;
    /** Neural-rendering mode in effect. */
    private final NeuralRendering dlssMode;
    private volatile StreamPerformanceOverlay streamPerformanceOverlay;

    private final PreferenceManager preferenceManager;
    private final RemotePreferenceModel remotePreferenceModel;
    private final GamepadManager gamepadManager = GamepadManager.getInstance();
    private final HighResolutionTimerLock highResolutionTimerLock = new HighResolutionTimerLock();

    private final PSConnectionHandler connectionHandler;
    private final VideoFrameDataBus videoFrameDataBus;

    private boolean decoderStarted = false;
    private boolean remotePlayStarted = false;
    private volatile boolean isDisposed = false;
    private volatile boolean successfullyEstablishedSession = false;
    private final boolean isBitstreamParsingEnabled;

    private Thread audioRecordingProcessingThread;
    private volatile boolean audioThreadPaused = false;

    private volatile int noneGamepadButtons;
    private final boolean isRumbleEnabled;
    private final boolean areAdaptiveTriggersEnabled;
    private final HapticFeedbackMode hapticFeedbackMode;
    private final LightBarBehaviorMode lightBarBehaviorMode;
    private final double hapticFeedbackVibrationIntensity;
    private boolean useEndStreamShortcut = false;

    private volatile HidApiManager hidApiManager;
    private final boolean useHidHandheldMotion;
    /** Whether the user wants real haptics from a DualSense/Edge over Bluetooth. */
    private final boolean bluetoothDualSenseHapticsWanted;
    /** Whether the user wants the Steam controller trackpads used as the touchpad. */
    private final boolean useSteamTrackpadsAsTouchpad;
    private final WindowsSensors windowsSensors;
    private final Thread windowSensorDataThread;

    private final StringProperty pinString = new SimpleStringProperty("");
    private volatile boolean isPinDialogOpen = false;
    private Runnable pinEnterCallback = null;

    private final Set<String> availableMappings = new HashSet<>();

    //Gamepad Mapping
    private GamepadMappingModel gamepadMappingModel = null;

    //Onscreen touchpad
    private boolean onscreenTouchpadClicked = false;
    private final ControllerRemoteState.RemoteTouchState onscreenMainTouchState = new ControllerRemoteState.RemoteTouchState();
    private final ControllerRemoteState.RemoteTouchState onscreenSecondTouchState = new ControllerRemoteState.RemoteTouchState();
    private final ControllerRemoteState.RemoteTouchState lastOnscreenMainTouchState = new ControllerRemoteState.RemoteTouchState();
    private final ControllerRemoteState.RemoteTouchState lastOnscreenSecondTouchState = new ControllerRemoteState.RemoteTouchState();

    //Restart the video codec processing once, when the first resolution payload arrives
    private final Consumer<VideoHeaderInfo> resolutionPayloadListener = videoHeaderInfo -> {
        // The listener may fire off the JavaFX thread; the flag is tested and set on the FX thread
        // so that only the first payload restarts the codec, even when several arrive together.
        Platform.runLater(() -> {
            if (isDisposed || resolutionPayloadReceived) {
                return;
            }

            resolutionPayloadReceived = true;
            // The running codec thread is stopped before a new one starts with the received
            // header, so two processing threads never run at once.
            stopVideoCodecProcessingThread(false);
            startVideoCodecProcessingThread(videoHeaderInfo);
        });
    };

    private final Timer gestureTimer = new Timer(true);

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
        hapticFeedbackVibrationIntensity = getHapticFeedbackVibrationIntensity();
        isBitstreamParsingEnabled = remotePreferenceModel.isBitstreamParsingEnabled();

        availableMappings.addAll(preferenceManager.getAvailableMappings());
        gamepadMappingModel = preferenceManager.getGamepadMappingModel();

        useSteamTrackpadsAsTouchpad = remotePreferenceModel.useSteamTrackpadsAsTouchpad();

        // Bluetooth DualSense haptics only when the user opted in and haptic feedback is enabled
        bluetoothDualSenseHapticsWanted = remotePreferenceModel.useBluetoothHapticFeedback()
                && Objects.equals(HapticFeedbackMode.ENABLED, hapticFeedbackMode);

        // HID handheld motion is used only when wanted and a HID manager could be created.
        final boolean motionOverHidWanted = isHidHandheldMotionWanted();
        hidApiManager = createHidApiManager(motionOverHidWanted);
        useHidHandheldMotion = motionOverHidWanted && hidApiManager != null;

        // Haptic coordinators need a HID manager; without one they are not created.
        if (hidApiManager != null) {
            createHidHapticCoordinators(hidApiManager);
        }

        windowsSensors = createWindowsSensors();
        windowSensorDataThread = createWindowsSensorDataThread();

        // Stream settings depend on the connection type, which was set above.
        streamSettings = configureStreamSettings(this.connectionType);
        useEndStreamShortcut = remotePreferenceModel.getEndStreamShortcut();
        videoDecoder = createVideoDecoder(useNativeRendering);

        showStreamPerformanceOverlay = remotePreferenceModel.getShowStreamPerformanceOverlay();
        // Neural rendering only with the native D3D12 renderer
        dlssMode = useNativeRendering && Objects.equals(VideoRenderingType.D3D12, remotePreferenceModel.getVideoRenderingType())
                ? DlssModes.wanted(remotePreferenceModel.getNeuralRendering()) : NeuralRendering.OFF;
        useNeuralRendering = !Objects.equals(NeuralRendering.OFF, dlssMode);
        // The upscaling label is built after dlssMode so it reflects the mode in effect.
        streamPerformanceUpscalingLabel = buildStreamPerformanceUpscalingLabel(useNativeRendering);
        armStreamTelemetry();

        connectionHandler = ConnectionServiceBuilder.buildConnectionService();
        videoFrameDataBus = VideoFrameDataBus.getInstance();

        // Registered before the connection starts so the first resolution payload is not missed.
        videoFrameDataBus.registerResolutionPayloadListener(resolutionPayloadListener);

        // The listener is registered in the constructor and removed in dispose; a view model that
        // is never disposed stays registered.
        connectionHandler.registerListener(this);
        gamepadManager.setGamepadInputHandler(gamepadInputHandler);
        gamepadManager.setNoGamepadConnectedInputHandler(noControllerConnectedInputHandler);

        //Reduce sleep times
        highResolutionTimerLock.acquire();

        //Keep the WiFi access point locked while streaming
        WifiAccessPointLock.getInstance().acquireForStream();
    }

    void initVideoDecoder() {
        if (isDisposed) {
            return;
        }

        // decoderStarted is shared by all initVideoDecoder variants, so only the first call of any
        // variant starts the decoder.
        if (decoderStarted) {
            return;
        }
        decoderStarted = true;

        // The decoder start blocks, so it runs on its own thread to keep the caller (usually the
        // FX thread) free.
        Executors.defaultThreadFactory().newThread(videoDecoder::startDecoder).start();
    }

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

    void dispose(boolean putInRestMode) {
        if (isDisposed) {
            return;
        }
        // The flag is set first so callbacks queued with Platform.runLater bail out while teardown
        // runs, and a second dispose call returns early.
        isDisposed = true;

        StreamExitOverride.clear();
        StreamWindowModeOverride.clear();
        LauncherStreamBadge.clear();
        StreamSessionExport.ended();
        disarmStreamTelemetry();
        stopGameLaunchConsoleSearch();

        stopVideoCodecProcessingThread(true);
        stopAudioRecordingThread();

        stopDemoTimer();

        // A cancelled Timer cannot be reused, which is why this view model is not reused after
        // dispose.
        gestureTimer.cancel();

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

        // The sensor thread may be null when Windows sensors are unavailable.
        if (windowSensorDataThread != null) {
            windowSensorDataThread.interrupt();
        }

        // Claim the HID services for a delayed shutdown
        final HidApiManager hidServicesToStop = claimHidHapticActuators();

        // Rest mode sends the console to sleep and then disconnects; otherwise only the Remote
        // Play session is closed.
        if (putInRestMode) {
            connectionHandler.sendRestModeAndDisconnectFromConsole();

        } else {
            connectionHandler.disconnectRemotePlay();
        }

        videoDecoder.disposeDecoder();

        // Stop the claimed HID services after a short delay
        final PauseTransition delay = new PauseTransition(Duration.millis(500));
        delay.setOnFinished(event -> _lambda$dispose$0(hidServicesToStop, event));
        delay.play();
    }

    void startRemotePlay() {
        if (isDisposed) {
            return;
        }

        if (remotePlayStarted) {
            return;
        }

        remotePlayStarted = true;

        // A game launch request takes precedence; without one, a null token means a local
        // connection and a token means a remote one.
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

    boolean startAudioRecording() {
        if (isDisposed) {
            // Returns true when nothing needs starting (disposed or already running); false only
            // when no mic format is supported.
            return true;
        }

        if (audioRecordingProcessingThread != null) {
            return true;
        }

        final int channelCount = 2;
        final Mixer.Info mixerInfo = AudioUtil.findBestInputMixer();
        final Mixer mixer = (mixerInfo != null) ? AudioSystem.getMixer(mixerInfo) : null;
        // Tries 48 kHz, 16-bit signed little-endian stereo first, and falls back to mono with the
        // same format if stereo is unsupported.
        final AudioFormat formatTwoChannels = new AudioFormat(48000.0F, 16,
                channelCount, true, false);
        final DataLine.Info infoTwoChannels = new DataLine.Info(TargetDataLine.class, formatTwoChannels);

        // With no preferred mixer, support is checked against the system default lines.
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

    void pauseAudioRecording() {
        audioThreadPaused = true;
        // Only a PS5 gets the microphone status message; on other consoles just the local pause
        // flag changes.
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

    void sendPin(String pin) {
        if (isDisposed) {
            return;
        }

        // Set before sending so a later connect can tell the session came from a PIN login.
        loginPinSent = true;
        connectionHandler.sendPin(pin);
    }

    PSRegistrationModel getPSRegistrationModel() {
        return psRegistrationModel;
    }

    CustomSettingsModel.ConnectionType getConnectionType() {
        return connectionType;
    }

    boolean isRefusedByLocalNetworkPrivacy(PSConnectionErrorInfo psConnectionErrorInfo) {
        return LocalNetworkAccessHint.isRefusedConnection(psConnectionErrorInfo.getCause(), psIpAddress);
    }

    boolean isPS5() {
        return psRegistrationModel.isPS5();
    }

    boolean isDisposed() {
        return isDisposed;
    }

    void startPS5RemoteConnection(Client client) {
        // A null client is forwarded as a null DUID.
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

    public boolean isPinStringReady() {
        // The PIN counts as ready once it has at least 4 characters; longer input is not rejected
        // here.
        return pinString.getValue().length() >= 4;
    }

    public Runnable getPinEnterCallback() {
        return this.pinEnterCallback;
    }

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

    @Override
    public void onFinger1Down(TouchPadData touchPadData) {
        // While a touchpad click is in progress, finger movement is ignored so the click position
        // is not disturbed.
        if (onscreenTouchpadClicked) {
            return;
        }
        // The previous state is copied before the update so the last/current pair always describes
        // one step of the touch.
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
     * Unlike down and move, the up event is not gated by a click, so a second finger lift always
     * reaches the state.
     */
    public void onSecondTouchUp(TouchPadData touchPadData) {
        lastOnscreenSecondTouchState.update(onscreenSecondTouchState);
        onscreenSecondTouchState.update(touchPadData);
    }

    @Override
    public void onTouchPadClick(TouchPadData touchPadData) {
        // Touchpad click bit
        noneGamepadButtons |= 0x4000;
        onscreenTouchpadClicked = true;

        // A one-shot 150 ms timeline ends the click; it runs on the FX thread, as the touch
        // handlers do.
        final Timeline timeline = new Timeline(
                new KeyFrame(javafx.util.Duration.millis(150), delayEvent ->
                        _lambda$onTouchPadClick$0(touchPadData, delayEvent)
                ));
        timeline.setCycleCount(1);
        timeline.play();
    }

    void onRemoteButtonPress(int keyCode) {
        // OR sets the bit and leaves it set on repeated presses of the same key.
        noneGamepadButtons |= keyCode;
    }

    void onRemoteButtonRelease(int keyCode) {
        // XOR clears the bit only if it is set; a release with no matching press sets it instead,
        // so press and release calls must pair one to one.
        noneGamepadButtons ^= keyCode;
    }

    void onKeyboardButtonPress(KeyboardGamepadKey keyboardGamepadKey) {
        if (keyboardGamepadKey.isStreamAction()) {
            handleKeyboardStreamAction(keyboardGamepadKey);
            return;
        }

        if (GamepadUtil.isKeyboardGamepadKeyTouchpadGesture(keyboardGamepadKey)) {
            handleKeyboardTouchpadGestures(keyboardGamepadKey);
            return;
        }

        // The field is read once into a local so the read-modify-write uses a single snapshot of
        // the volatile value.
        final int buttonMask = noneGamepadButtons;

        final int value = GamepadUtil.getValueForKeyboardGamepadKey(keyboardGamepadKey);
        // A negative value means the key has no gamepad button mapping, and it is ignored.
        if (value < 0) {
            return;
        }
        noneGamepadButtons = buttonMask | value;
    }

    void onKeyboardButtonRelease(KeyboardGamepadKey keyboardGamepadKey) {
        // Stream actions and touchpad gestures never set a bit on press, so their release must not
        // toggle one either.
        if (keyboardGamepadKey.isStreamAction() || GamepadUtil.isKeyboardGamepadKeyTouchpadGesture(keyboardGamepadKey)) {
            return;
        }

        final int buttonMask = noneGamepadButtons;

        final int value = GamepadUtil.getValueForKeyboardGamepadKey(keyboardGamepadKey);
        if (value < 0) {
            return;
        }
        // XOR toggles rather than clears, so an unmatched release turns the button on; keys
        // rejected by the press path (negative value) are rejected here too, keeping the pairs
        // balanced.
        noneGamepadButtons = buttonMask ^ value;
    }

    void onResetNoneGamepadButtons() {
        noneGamepadButtons = 0;
    }

    public void onPSConnect() {
        // Connection callbacks come from the connection layer; they are moved to the FX thread and
        // skipped once disposed.
        Platform.runLater(() -> {
            if (isDisposed) {
                return;
            }
            // Marked before anything else so later failures can tell that a session had been set
            // up.
            successfullyEstablishedSession = true;
            sendControllerConnectedCommand();
            startMultiplayerIfEnabled();
            publish("ON_PS_CONNECTED");
            // Runs after the connected event, so a game launch that stalled on a PIN login is
            // tried again on the live session.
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

}
