package com.bellarex.psplay.ui.view.remote;

import com.bellarex.psplay.Launcher;
import com.bellarex.psplay.Main;
import com.bellarex.psplay.gamepad.GamepadManager;
import com.bellarex.psplay.gamepad.HandheldMotionFrame;
import com.bellarex.psplay.gamepad.data.ControllerRemoteState;
import com.bellarex.psplay.gamepad.mapping.MappingCoverage;
import com.bellarex.psplay.preference.CustomSettingsModel;
import com.bellarex.psplay.preference.GamepadMappingModel;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.RemotePreferenceModel;
import com.bellarex.psplay.preference.enumeration.AudioBufferSize;
import com.bellarex.psplay.preference.enumeration.AudioVolumeMode;
import com.bellarex.psplay.preference.enumeration.Bitrate;
import com.bellarex.psplay.preference.enumeration.Fps;
import com.bellarex.psplay.preference.enumeration.FramePacingMode;
import com.bellarex.psplay.preference.enumeration.GamepadMappingKey;
import com.bellarex.psplay.preference.enumeration.HapticFeedbackVibrationIntensity;
import com.bellarex.psplay.preference.enumeration.MetalSuperResolution;
import com.bellarex.psplay.preference.enumeration.OperatingMode;
import com.bellarex.psplay.preference.enumeration.Resolution;
import com.bellarex.psplay.preference.enumeration.VideoFrameBufferRate;
import com.bellarex.psplay.ui.gamepad.TouchPadData;
import com.bellarex.psplay.ui.gamepad.TouchPadDataListener;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.psplay.util.SystemIdentifierUtil;
import com.bellarex.psplay.video.decoder.CodecType;
import com.bellarex.psplay.video.decoder.VideoDecoder;
import com.bellarex.psplay.video.decoder.VideoDecoderEventListener;
import com.bellarex.remoteplay.connection.PSConnectionListener;
import com.bellarex.remoteplay.data.AudioVolume;
import com.bellarex.remoteplay.handler.feedback.FeedbackDataBus;
import com.bellarex.remoteplay.handler.feedback.OrientationTracker;
import com.bellarex.remoteplay.registration.PSRegistrationModel;
import com.bellarex.remoteplay.setting.BitrateMode;
import com.bellarex.remoteplay.setting.StreamSettings;
import com.bellarex.remoteplay.util.ByteUtil;
import com.bellarex.remoteplay.util.HexUtil;
import com.bellarex.streamutils.hid.HidApiManager;
import com.bellarex.streamutils.windows.WindowsSensors;

import de.saxsys.mvvmfx.ViewModel;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import javafx.event.ActionEvent;
import org.tinylog.Logger;

public class RemoteViewModel implements ViewModel, PSConnectionListener, VideoDecoderEventListener, TouchPadDataListener {

	// --- Service Dependencies ---
	private final PSRegistrationModel psRegistrationModel;

	// --- Stream State ---
	private CustomSettingsModel.ConnectionType connectionType;
	private volatile StreamSettings streamSettings;

	// --- Manager Dependencies ---
	private final PreferenceManager preferenceManager;
	private final RemotePreferenceModel remotePreferenceModel;
	private final GamepadManager gamepadManager = GamepadManager.getInstance();

	/**
	 * Set once on teardown; background loops such as the sensor thread poll it to stop.
	 */
	private volatile boolean isDisposed = false;

	/**
	 * Written from input callbacks and read elsewhere, hence volatile; the touchpad click bit
	 * lives here.
	 */
	private volatile int noneGamepadButtons;

	// --- WINDOWS SENSOR FALLBACK ---
	private final WindowsSensors windowsSensors;
	/**
	 * Resting accelerometer default before the first reading; windowsSensorAccel is overwritten in
	 * place by the accelerometer mapping.
	 */
	private final float[] windowsSensorAccel = {0f, 0.981f, 0f};
	private final float[] windowsSensorGyro = new float[3];
	private final HandheldMotionFrame.Mount handheldMotionMount = HandheldMotionFrame.mountOfThisMachine();

	// --- ONSCREEN TOUCHPAD STATE ---
	private boolean onscreenTouchpadClicked = false;
	private final ControllerRemoteState.RemoteTouchState onscreenMainTouchState = new ControllerRemoteState.RemoteTouchState();
	private final ControllerRemoteState.RemoteTouchState lastOnscreenMainTouchState = new ControllerRemoteState.RemoteTouchState();

	// --- JOIN MESSAGE STATE ---
	private final AtomicReference<JoinMessage> joinMessageShowing = new AtomicReference<>(JoinMessage.NONE);

	private Thread createWindowsSensorDataThread() {
		// Without Windows sensors no thread is started and callers get null.
		if (windowsSensors == null) {
			return null;
		}

		Thread windowsSensorThread = new Thread(() -> {
			try {
				Logger.info("[Windows sensor thread]: reading Windows sensor data thread started");
				windowsSensors.initializeWindowsSensors();
				BiConsumer<float[], Integer> accelConverter = (data, indexOffset) ->
						HandheldMotionFrame.mapWindowsAccelerometer(handheldMotionMount, data, indexOffset, windowsSensorAccel);
				// Gyro is converted into a local buffer first and copied into windowsSensorGyro
				// only after staleness is known, so readers never see an unchecked value.
				float[] gyro = new float[3];
				BiConsumer<float[], Integer> gyroConverter = (data, indexOffset) ->
						HandheldMotionFrame.mapWindowsGyroscope(handheldMotionMount, data, indexOffset, gyro);
				// Index 0 is the accelerometer age and index 1 the gyro age, filled by
				// readReadingAges.
				long[] readingAges = new long[2];
				int maxSleepTimeInMs = gamepadManager.getGamepadRefreshRateInMs();
				// Each loop pass targets one gamepad refresh period; for example a 4 ms refresh
				// gives 4000000 ns per frame.
				long frameDurationNanos = maxSleepTimeInMs * 1000000L;

				while (!isDisposed) {
					long startTime = System.nanoTime();
					boolean read = windowsSensors.readAccelAndGyroData(accelConverter, gyroConverter);
					// A gyro reading older than this is treated as stale and zeroed
					boolean turnRateStale = read
							&& windowsSensors.readReadingAges(readingAges)
							&& readingAges[1] > 250000L;
					// On a failed read the previous gyro values are kept rather than zeroed.
					if (read) {
						for (int i = 0; i < windowsSensorGyro.length; i++) {
							windowsSensorGyro[i] = turnRateStale ? 0f : gyro[i];
						}
					}

					long elapsedNanoTime = System.nanoTime() - startTime;
					// If reading took longer than the frame, the loop runs again at once with no
					// sleep.
					long sleepTimeNanos = frameDurationNanos - elapsedNanoTime;
					if (sleepTimeNanos > 0) {
						long sleepMillis = sleepTimeNanos / 1000000L;
						// Thread.sleep takes millis plus a 0..999999 nanosecond remainder; 4500000
						// ns becomes 4 ms and 500000 ns.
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

		// Daemon so the reader never keeps the JVM alive after the window closes.
		windowsSensorThread.setDaemon(true);
		windowsSensorThread.start();
		return windowsSensorThread;
	}

	private static float scaledRumbleAmplitude(int amplitude, double intensity) {
		// Amplitude is 0..255; scaled by intensity and clamped to 0..1.
		return (float) Math.clamp(amplitude * intensity / 255D, 0D, 1D);
	}

	/**
	 * Vibration strength multiplier for the selected haptic feedback intensity.
	 */
	private double getHapticFeedbackVibrationIntensity() {
		final HapticFeedbackVibrationIntensity vibrationIntensity = remotePreferenceModel.getHapticFeedbackVibrationIntensity();
		return switch (vibrationIntensity) {
			case NORMAL -> 0.5D;
			case STRONG -> 0.75D;
			// Steam Deck gets a tenfold multiplier for the strongest setting; the result is still
			// clamped to 1 by scaledRumbleAmplitude.
			case VERY_STRONG -> SystemIdentifierUtil.isSteamDeck() ? 20D : 2D;
			// Any other intensity value, including the weakest, uses 0.15.
			default -> 0.15D;
		};
	}

	private VideoDecoder createVideoDecoder(boolean useNativeRendering) {
		final var remotePreferenceModel = this.remotePreferenceModel;
		final var customSettingModel = preferenceManager.getCustomSettingModel(psRegistrationModel.getNickname());
		// HDR only applies to PS5; other consoles always decode SDR regardless of the preference.
		final boolean isHdrEnabled = psRegistrationModel.isPS5()
				? remotePreferenceModel.isHdrEnabled()
				: false;
		// Resolution depends on the super-resolution choice, so these two lookups must stay in
		// this order; the same order is used in configureStreamSettings so decoder and stream
		// agree.
		final MetalSuperResolution metalSuperResolution = getMetalSuperResolution(remotePreferenceModel, customSettingModel, connectionType, isHdrEnabled);
		final Resolution resolution = getResolution(remotePreferenceModel, customSettingModel, connectionType, metalSuperResolution);
		// Codec follows the negotiated streamSettings, so configureStreamSettings must have run
		// before a decoder is created.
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
			// -1 tells the stream to pick the bitrate itself; the manual value is only read for
			// start and manual modes.
			case AUTO -> -1;
			case START_BITRATE, MANUAL -> getBitrateValue(remotePreferenceModel, customSettingModel, connectionType);
		};
		final BitrateMode bitrateMode = switch (bitrate) {
			case AUTO -> BitrateMode.AUTO;
			case START_BITRATE -> BitrateMode.START;
			case MANUAL -> BitrateMode.MANUAL;
		};
		// HEVC, like HDR, is forced off for non-PS5 consoles.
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

	private static int getFps(RemotePreferenceModel remotePreferenceModel, CustomSettingsModel customSettingModel, CustomSettingsModel.ConnectionType connectionType) {
		final Fps fps = getFpsType(remotePreferenceModel, customSettingModel, connectionType);

		return switch (fps) {
			case STANDARD -> 30;
			case HIGH -> 60;
		};
	}

	private static Fps getFpsType(RemotePreferenceModel remotePreferenceModel, CustomSettingsModel customSettingModel, CustomSettingsModel.ConnectionType connectionType) {
		// Custom per-console settings win; if none exist or reading them throws, the global
		// preference is used. The bitrate getters below follow the same rule.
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
		return getFramePacingMode(remotePreferenceModel,
				preferenceManager.getCustomSettingModel(psRegistrationModel.getNickname()), connectionType);
	}

	/** The FPS the live session negotiated (30 / 60). */
	public Fps getSessionFps() {
		// Any negotiated rate of 60 or more maps to HIGH, everything lower to STANDARD.
		return streamSettings.getFps() >= 60 ? Fps.HIGH : Fps.STANDARD;
	}

	private static FramePacingMode getFramePacingMode(RemotePreferenceModel remotePreferenceModel,
	                                                 CustomSettingsModel customSettingModel,
	                                                 CustomSettingsModel.ConnectionType connectionType) {
		try {
			if (customSettingModel == null) {
				return remotePreferenceModel.getFramePacingMode();
			}
			FramePacingMode framePacingMode = customSettingModel.getCustomSettings(connectionType).getFramePacingMode();
			// A custom entry without a frame pacing mode falls back to the global one.
			return framePacingMode == null ? remotePreferenceModel.getFramePacingMode() : framePacingMode;
		} catch (Exception e) {
			return remotePreferenceModel.getFramePacingMode();
		}
	}

	private static Bitrate getBitrateType(RemotePreferenceModel remotePreferenceModel, CustomSettingsModel customSettingModel, CustomSettingsModel.ConnectionType connectionType) {
		try {
			return customSettingModel == null ? remotePreferenceModel.getBitrate() : customSettingModel.getCustomSettings(connectionType).getBitrateMode();
		} catch (Exception e) {
			return remotePreferenceModel.getBitrate();
		}
	}

	private static int getBitrateValue(RemotePreferenceModel remotePreferenceModel, CustomSettingsModel customSettingModel, CustomSettingsModel.ConnectionType connectionType) {
		try {
			return customSettingModel == null ? remotePreferenceModel.getManualBitrateValue() : customSettingModel.getCustomSettings(connectionType).getManualBitrateValue();
		} catch (Exception e) {
			return remotePreferenceModel.getManualBitrateValue();
		}
	}

	private int getVideoFrameBufferSize() {
		final VideoFrameBufferRate videoFrameBufferRate = remotePreferenceModel.getVideoFrameBufferRate();
		return switch (videoFrameBufferRate) {
			// Number of video frames buffered ahead for each rate setting.
			case FEW -> 2;
			case MEDIUM -> 4;
			case MANY -> 6;
		};
	}

	private int getAudioBufferSize() {
		// Larger buffer sizes are multiples of this base: 9600, 19200, 28800 and 48000.
		final int defaultAudioBufferSize = 9600;
		final AudioBufferSize audioBufferSize = remotePreferenceModel.getAudioBufferSize();

		return switch (audioBufferSize) {
			case SMALL -> defaultAudioBufferSize;
			case LARGE -> defaultAudioBufferSize * 2;
			case VERY_LARGE -> defaultAudioBufferSize * 3;
			case MAXIMUM -> defaultAudioBufferSize * 5;
		};
	}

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

    private byte[] getInitVideoHeaderBuffer(byte[] videoHeader) {
		final String NALU_PREFIX = "00000001";
		final String videoHeaderHex = HexUtil.hexlify(videoHeader);
		// The first start-code match is skipped, so firstIndex is the start code of the second NAL
		// unit; the header must start with a start code and hold at least two (three for HEVC), or
		// substring throws. Indices are hex-string offsets, two characters per byte.
		final int firstIndex = videoHeaderHex.indexOf(NALU_PREFIX, videoHeaderHex.indexOf(NALU_PREFIX) + 1);
		final byte[] initBuffer;
		if (streamSettings.isHevcEnabled()) {
			// For HEVC the header is split as VPS, SPS, PPS at the second and third start codes;
			// H.264 splits only into SPS and PPS. The parts are concatenated back in the same
			// order, each keeping its own start code.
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

	private void onJoinMessageHintExpired(ActionEvent event) {
		joinMessageShowing.set(JoinMessage.NONE);
		// The hint is cleared even after disposal, but nothing is published to a disposed view.
		if (!isDisposed) publish("ON_JOIN_HINT", JoinMessage.NONE, "");
	}

	private void onTouchPadClickReleased(TouchPadData touchPadData, ActionEvent event) {
		// Toggle the touchpad click bit
		noneGamepadButtons ^= 0x4000;
		onscreenTouchpadClicked = false;
		// The previous state is saved before overwriting so the last and current touch can be
		// compared.
		lastOnscreenMainTouchState.update(onscreenMainTouchState);
		onscreenMainTouchState.update(touchPadData);
	}

	private static void stopHidServicesOnDispose(HidApiManager hidServicesToStop, ActionEvent event) {
		if (hidServicesToStop != null) hidServicesToStop.stopHidServices();
	}


	// --- FIRST KEY FRAME WAIT STATE ---

	private static final class FirstKeyFrameWait {
		private long waitingSinceNanos;
		private long lastIdrRequestNanos;
		private boolean reported;
		private int frames;

		private void reset() {
			waitingSinceNanos = 0L;
			lastIdrRequestNanos = 0L;
			reported = false;
			frames = 0;
		}
	}

	private enum TouchPadLockState {
		SOFTWARE,
		HARDWARE,
		GESTURE,
		NONE
	}

	// --- NESTED GAMEPAD CONTEXT ---

	private static class GamepadContext {

		/**
		 * Largest positive value of a signed 16-bit stick axis.
		 */
		private static final int JOYSTICK_MAX = 32767;
		// Trigger full pull ceiling.
		private static final short SHOULDER_MAX = 255;

		private final OrientationTracker orientationTracker = new OrientationTracker();
		private final OrientationTracker previousOrientationTracker = new OrientationTracker();

		private long rotationVectorTimestamp = 0L;
		private long lastTimestamp = 0L;
		private long lastHostTimestamp = 0L;
		private long microsecondsWithoutSampleTime = 0L;

		private final List<byte[]> feedbackHistoryStateBuffer = new ArrayList<>();
		/**
		 * Starts empty so the first feedback state always differs from the last one sent.
		 */
		private byte[] lastSentFeedbackHistoryState = new byte[0];
		private boolean wasSendingFeedback = false;
		private int msWithoutSendingFeedback = 0;
		private int joystickGyroNotChangedCounter = 0;
	}

	// --- PER-PAD INPUT STATE ---
	//
	// Input state held in one object per gamepad, so controllers never share it.
	private static final class PadInputState {
		private final int padIndex;
		private final GamepadContext gamepadContext = new GamepadContext();
		// PS5 remote input report being assembled for this pad.
		private final ControllerRemoteState currentControllerState = new ControllerRemoteState();
		// Previously assembled report for this pad.
		private final ControllerRemoteState lastControllerState = new ControllerRemoteState();
		private final float[] stateFloats = new float[24]; // 24 f32 values for controller state
		private final long[] stateTimestamps = new long[2]; // Additional state metadata
		private long stateButtons; // 64-bit button state
		private boolean usedShoulderLeft = false;
		private boolean usedShoulderRight = false;
		private boolean usedJoystickLeft = false;
		private boolean usedJoystickRight = false;
		private final Set<GamepadMappingKey> pressedTouchPadGestureKeys = new HashSet<>();
		/**
		 * Bounded to 50 queued gestures; offers beyond that are rejected rather than growing the
		 * queue.
		 */
		private final Queue<Integer> touchpadGestureQueue = new ArrayBlockingQueue<>(50);
		private final Set<GamepadMappingKey> pressedActionMappingKeys = EnumSet.noneOf(GamepadMappingKey.class);
		private volatile TouchPadLockState currentTouchPadLockState = TouchPadLockState.NONE;
		private boolean wasSoftwareTouchpadPressedPreviously = false;
		private boolean wasSoftwareSecondTouchPressedPreviously = false;
		private boolean handheldFeaturesInUse;
		private int seenSensorResetIndex;
		private boolean latchButtonsOnResume;
		private long buttonsHeldOver;
		private MappingCoverage mappingCoverage = MappingCoverage.NOTHING;
		private GamepadMappingModel.GamepadMappingEntry coveredMapping;
		private GamepadMappingModel.GamepadMappingEntry.ButtonMappingEntry[] coveredButtonMappings = new GamepadMappingModel.GamepadMappingEntry.ButtonMappingEntry[0];
		private GamepadMappingModel.GamepadMappingEntry.AxisMappingEntry[] coveredAxisMappings = new GamepadMappingModel.GamepadMappingEntry.AxisMappingEntry[0];
		private String coveredGuid;

		private final FeedbackDataBus feedbackDataBus;


		private PadInputState(int padIndex) {
			this.padIndex = padIndex;
			// Each pad gets the feedback bus for its own index, so rumble and feedback stay per
			// controller.
			this.feedbackDataBus = FeedbackDataBus.getInstance(padIndex);
		}
	}

}
