/*
 * Keeps the app's settings, console registrations, account tokens and related data in memory, and
 * mirrors each change into a key-value PrefStore. That store sends a fixed set of keys to
 * secure.json and every other key to prefs.json. getInstance builds the single instance, and its
 * constructor first hands old java.util.prefs entries to PrefMigrationManager. It then wraps the
 * new store in ThreadSafePrefStore and DeferredFlushPrefStore and loads every model through
 * createAndPopulatePreferences. Update and save methods set the in-memory value and then write the
 * matching key; profiles, tokens, recent games, access details and console passcodes are stored as
 * Gson JSON encrypted with AES under one derived key, stored salt and stored IV. On macOS the
 * registered profiles can also be merged with and saved to an iCloud Keychain entry.
 */
package com.bellarex.psplay.preference;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bellarex.psplay.Main;
import com.bellarex.psplay.integration.ConsoleCatalogExport;
import com.bellarex.psplay.preference.enumeration.ActionOnStreamTermination;
import com.bellarex.psplay.preference.enumeration.AmbientBackgroundMode;
import com.bellarex.psplay.preference.enumeration.AppleVsrSetting;
import com.bellarex.psplay.preference.enumeration.AppleVsrSwitchSetting;
import com.bellarex.psplay.preference.enumeration.AudioBufferSize;
import com.bellarex.psplay.preference.enumeration.AudioVolumeMode;
import com.bellarex.psplay.preference.enumeration.Bitrate;
import com.bellarex.psplay.preference.enumeration.Dlss45Setting;
import com.bellarex.psplay.preference.enumeration.Dlss5DeveloperSetting;
import com.bellarex.psplay.preference.enumeration.Fps;
import com.bellarex.psplay.preference.enumeration.FrameGeneration;
import com.bellarex.psplay.preference.enumeration.FramePacingMode;
import com.bellarex.psplay.preference.enumeration.FsrUpscaling;
import com.bellarex.psplay.preference.enumeration.GamepadRefreshRate;
import com.bellarex.psplay.preference.enumeration.HandheldMotionMapping;
import com.bellarex.psplay.preference.enumeration.HapticFeedbackMode;
import com.bellarex.psplay.preference.enumeration.HapticFeedbackVibrationIntensity;
import com.bellarex.psplay.preference.enumeration.Language;
import com.bellarex.psplay.preference.enumeration.LightBarBehaviorMode;
import com.bellarex.psplay.preference.enumeration.MetalSuperResolution;
import com.bellarex.psplay.preference.enumeration.NeuralRendering;
import com.bellarex.psplay.preference.enumeration.OperatingMode;
import com.bellarex.psplay.preference.enumeration.Resolution;
import com.bellarex.psplay.preference.enumeration.RtxVideoSetting;
import com.bellarex.psplay.preference.enumeration.RtxVideoSwitchSetting;
import com.bellarex.psplay.preference.enumeration.Theme;
import com.bellarex.psplay.preference.enumeration.TouchpadWidth;
import com.bellarex.psplay.preference.enumeration.VideoFormat;
import com.bellarex.psplay.preference.enumeration.VideoFrameBufferRate;
import com.bellarex.psplay.preference.enumeration.VulkanRenderingPreset;
import com.bellarex.psplay.preference.store.JavaPrefsStore;
import com.bellarex.psplay.preference.store.JsonFilePrefStore;
import com.bellarex.psplay.preference.store.PrefStore;
import com.bellarex.psplay.preference.store.decorator.DeferredFlushPrefStore;
import com.bellarex.psplay.preference.store.decorator.KeyRoutedPrefStore;
import com.bellarex.psplay.preference.store.decorator.ThreadSafePrefStore;
import com.bellarex.psplay.preference.store.migration.PrefMigrationManager;
import com.bellarex.psplay.util.AppPathUtil;
import com.bellarex.psplay.util.SystemIdentifierUtil;
import com.bellarex.psplay.video.decoder.VideoDecoderType;
import com.bellarex.psplay.video.decoder.VideoRenderingType;
import com.bellarex.psplay.video.desktop.renderer.GraphicsApiSupport;
import com.bellarex.psplay.video.desktop.renderer.d3d12.D3D12Support;
import com.bellarex.remoteplay.data.RecentPlayedGame;
import com.bellarex.remoteplay.registration.PSRegistrationModel;
import com.bellarex.remoteplay.util.CryptoUtil;
import com.bellarex.remoteplay.util.HexUtil;
import com.bellarex.streamutils.macos.MacCloudSyncUtil;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.stage.Screen;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tinylog.Logger;

import oshi.PlatformEnum;

/*
 * Handles the app preferences
 *
 * - Store new preferences
 * - Load existing preferences
 * - Populate info to the required preference model
 */
public class PreferenceManager {
    /**
     * Created on the first getInstance call and kept for the life of the process, so every caller
     * shares the same models, listeners and decorated store.
     */
    private static PreferenceManager managerInstance;

    /**
     * Exact length a passcode must have before saveConsoleLoginPin stores it or getConsoleLoginPin
     * returns it. isConsoleLoginPin also requires each character to be an ASCII digit.
     */
    public static final int CONSOLE_LOGIN_PIN_LENGTH = 4;

    /**
     * Preference key holding the hex random key made by getOrCreateSecretRandomKey. Along with the
     * IV and salt keys below, getPrefStore routes it to secure.json, and it is part of the
     * migration set.
     */
    private static final String RANDOM_VALUE = "checksum_value";
    /**
     * Key for the hex form of the 16 random bytes that encrypt and decrypt both pass as the CBC
     * IV. It is created once and reused for every encrypted value.
     */
    private static final String IV_VALUE = "context_value";
    /**
     * Key for the hex form of the 16-byte PBKDF2 salt that getRaw passes into every key
     * derivation.
     */
    private static final String SALT_VALUE = "timestamp_value";

    /* Preference keys */
    // General
    private static final String APP_LANGUAGE = "APP_LANGUAGE";
    /**
     * The store sees the string values, not the constant names, and several differ from their
     * constant, such as the _V2 and _NEW suffixes below. Changing a string leaves the stored value
     * under the old key, so the loader's default applies again on the next start.
     */
    private static final String APP_THEME_MODE = "APP_THEME_MODE";
    private static final String HANDHELD_MODE = "HANDHELD_MODE";
    private static final String ACCESS_DETAILS = "ACCESS_DETAILS";
    private static final String SETTINGS_SHOWN_FOR_THE_FIRST_TIME = "SETTINGS_SHOWN_FOR_THE_FIRST_TIME";
    private static final String SHOWN_SCREEN_RECORDING_WARNING = "SHOWN_SCREEN_RECORDING_WARNING";
    private static final String RENAME_HINT_SHOWN = "RENAME_HINT_SHOWN";
    private static final String OPEN_SAFETY = "OPEN_SAFETY";

    /**
     * Written by savePsRegistrationModels as the list size minus one, so it points at the newest
     * profile after each add or delete.
     */
    private static final String SELECTED_PS_PROFILE_INDEX = "selected_ps_profile_index";
    /**
     * Stored as decimal text rather than an int; getSelectedProfileAccountId trims and parses it,
     * and setSelectedProfileAccountId removes it for null.
     */
    private static final String SELECTED_PSN_PROFILE_ACCOUNT_ID = "SELECTED_PSN_PROFILE_ACCOUNT_ID";
    /**
     * Holds the whole customSettings map as one Gson JSON object, rewritten in full by every save
     * or delete.
     */
    private static final String CUSTOM_SETTINGS = "custom_settings";
    /**
     * Holds the consoleLoginPins map as encrypted JSON; getPrefStore routes it to secure.json, but
     * it is not in the migration set.
     */
    private static final String CONSOLE_LOGIN_PINS = "console_login_pins";
    /**
     * Holds the encrypted JSON list of registrations; loadRemotePlayProfilePreferences tries two
     * passwords when reading it.
     */
    private static final String PS_REMOTE_PROFILES = "ps_remote_profiles";
    /**
     * Holds the encrypted TokenModel JSON written by saveTokenModel and read once by
     * populateTokenModel.
     */
    private static final String PSN_REMOTE_TOKENS = "psn_remote_tokens";
    /**
     * Written encrypted by saveRecentPlayedGameModel. It is not among getPrefStore's secure keys,
     * so the encrypted text lands in prefs.json.
     */
    private static final String PSN_RECENT_PLAYED_GAMES = "psn_recent_played_games";
    private static final String CACHED_DIRECT_IP_ADDRESSES = "cached_direct_ip_addresses";

    // Remote settings
    private static final String REMOTE_RESOLUTION = "REMOTE_RESOLUTION";
    private static final String REMOTE_FPS = "REMOTE_FPS";
    private static final String REMOTE_BITRATE = "REMOTE_BITRATE";
    private static final String REMOTE_MANUAL_BITRATE = "REMOTE_MANUAL_BITRATE";
    private static final String REMOTE_REMOTE_CONNECTION = "REMOTE_REMOTE_CONNECTION";
    /**
     * Old aspect-ratio key, still written next to the new one so it only ever holds a format that
     * legacyVideoFormat keeps.
     */
    private static final String REMOTE_STREAM_VIDEO_FORMAT_OLD = "REMOTE_STREAM_VIDEO_FORMAT";
    /**
     * Current aspect-ratio key. When it is missing, createAndPopulateVideoFormat uses the old
     * key's value as its default.
     */
    private static final String REMOTE_STREAM_VIDEO_FORMAT = "REMOTE_STREAM_VIDEO_FORMAT_NEW";
    private static final String REMOTE_AMBIENT_BACKGROUND_MODE = "REMOTE_AMBIENT_BACKGROUND_MODE";
    /**
     * Decoder key. On macOS the loader ignores it and always uses HARDWARE_AUTO.
     */
    private static final String REMOTE_VIDEO_DECODER_TYPE = "REMOTE_VIDEO_DECODER_TYPE_NEW";
    /**
     * Only listed for migration; the loader and updateVideoRenderingType use the key below and
     * never read this one.
     */
    private static final String REMOTE_VIDEO_RENDERING_TYPE_OLD = "REMOTE_VIDEO_RENDERING_TYPE";
    /**
     * Renderer key read through storedEnum, then checked against D3D12Support before use.
     */
    private static final String REMOTE_VIDEO_RENDERING_TYPE = "REMOTE_VIDEO_RENDERING_TYPE_NEW_DLSS";
    private static final String REMOTE_USE_ASYNC_RENDERING = "REMOTE_USE_ASYNC_RENDERING";
    private static final String REMOTE_AUDIO_BUFFER_SIZE = "REMOTE_AUDIO_BUFFER_SIZE";
    private static final String REMOTE_MIC_ENABLED_ON_START = "REMOTE_MIC_ENABLED_ON_START";
    private static final String REMOTE_FALLBACK_AUDIO_ENGINE = "REMOTE_FALLBACK_AUDIO_ENGINE";
    private static final String REMOTE_STREAM_OVERLAY_TRANSPARENCY = "REMOTE_STREAM_OVERLAY_TRANSPARENCY";
    private static final String REMOTE_SHOW_MICROPHONE_BUTTON = "REMOTE_SHOW_MICROPHONE_BUTTON";
    private static final String REMOTE_SHOW_ASPECT_RATIO_BUTTON = "REMOTE_SHOW_ASPECT_RATIO_BUTTON";
    private static final String REMOTE_SHOW_VOLUME_BUTTONS = "REMOTE_SHOW_VOLUME_BUTTONS";
    private static final String REMOTE_SHOW_STREAM_PERFORMANCE_OVERLAY = "REMOTE_SHOW_STREAM_PERFORMANCE_OVERLAY";
    private static final String REMOTE_DISABLE_AUDIO_PROCESSING = "REMOTE_DISABLE_AUDIO_PROCESSING";
    private static final String REMOTE_HIDE_TOUCHPAD = "REMOTE_HIDE_TOUCHPAD";
    private static final String REMOTE_HIDE_STREAM_OVERLAY = "REMOTE_HIDE_STREAM_OVERLAY";
    private static final String REMOTE_USE_TOUCHPAD = "REMOTE_USE_TOUCHPAD";
    private static final String REMOTE_TOUCHPAD_WIDTH = "REMOTE_TOUCHPAD_WIDTH";
    private static final String REMOTE_END_STREAM_SHORTCUT = "REMOTE_END_STREAM_SHORTCUT";
    private static final String ALWAYS_REQUEST_KEY_FRAME = "ALWAYS_REQUEST_KEY_FRAME";
    private static final String FOCUS_STREAM_WINDOW = "FOCUS_STREAM_WINDOW";
    /**
     * The stored string carries a _V2 suffix, so values saved under the older string are not read
     * and the default HIGH applies.
     */
    private static final String GAMEPAD_REFRESH_RATE = "GAMEPAD_REFRESH_RATE_V2";
    private static final String VIDEO_FRAME_BUFFER_RATE = "VIDEO_FRAME_BUFFER_RATE";
    private static final String USE_HEVC = "USE_HEVC";
    private static final String USE_HDR = "USE_HDR";
    private static final String HAPTIC_FEEDBACK_MODE = "HAPTIC_FEEDBACK_MODE";
    private static final String LIGHT_BAR_BEHAVIOR_MODE = "LIGHT_BAR_BEHAVIOR_MODE";
    private static final String HAPTIC_FEEDBACK_VIBRATION_INTENSITY = "HAPTIC_FEEDBACK_VIBRATION_INTENSITY";
    private static final String MULTIPLAYER_SUPPORT = "MULTIPLAYER_SUPPORT";
    private static final String DIALOG_GAMEPAD_NAVIGATION = "DIALOG_GAMEPAD_NAVIGATION";
    private static final String RAW_TOUCH_INPUT = "RAW_TOUCH_INPUT";
    private static final String RUMBLE_MODE = "RUMBLE_MODE";
    private static final String ADAPTIVE_TRIGGERS = "ADAPTIVE_TRIGGERS";
    private static final String BLUETOOTH_HAPTIC_FEEDBACK = "BLUETOOTH_HAPTIC_FEEDBACK";
    private static final String STEAM_TRACKPADS_AS_TOUCHPAD = "STEAM_TRACKPADS_AS_TOUCHPAD";
    private static final String CONTROLLER_MOTION_SENSORS = "CONTROLLER_MOTION_SENSORS_V2";
    private static final String UNKNOWN_HANDHELD_MOTION_MAPPING = "UNKNOWN_HANDHELD_MOTION_MAPPING";
    private static final String ADVANCED_HANDHELD_FEATURES = "ADVANCED_HANDHELD_FEATURES";
    /**
     * Read by storedDeviceIdentification, together with the DEVICE_ flag keys below. The stored
     * flags are used only when this value equals the current deviceFingerprint.
     */
    private static final String DEVICE_FINGERPRINT = "DEVICE_FINGERPRINT";
    private static final String DEVICE_VULKAN_APPROVED = "DEVICE_VULKAN_APPROVED";
    private static final String DEVICE_IS_STEAM_DECK = "DEVICE_IS_STEAM_DECK";
    private static final String DEVICE_IS_ROG_ALLY = "DEVICE_IS_ROG_ALLY";
    private static final String DEVICE_IS_LEGION_GO = "DEVICE_IS_LEGION_GO";
    private static final String DEVICE_IS_MSI_CLAW = "DEVICE_IS_MSI_CLAW";
    /**
     * Holds a DeviceSubType name; writers store UNKNOWN in place of a null sub type, so storedEnum
     * can always parse it.
     */
    private static final String DEVICE_SUB_TYPE = "DEVICE_SUB_TYPE";
    private static final String VERTICAL_GYRO_HANDHELD_MODE = "VERTICAL_GYRO_HANDHELD_MODE";
    private static final String USE_MOUSE_MODE_LINUX = "USE_MOUSE_MODE_LINUX";
    private static final String PREVENT_SCREEN_SAVER = "PREVENT_SCREEN_SAVER";
    private static final String RENDERING_VSYNC = "RENDERING_VSYNC_NEW";
    private static final String VULKAN_RENDERING_PRESET = "VULKAN_RENDERING_PRESET";
    private static final String FSR_UPSCALING = "FSR_UPSCALING";
    private static final String FSR_SHARPENING_PARAM_VALUE = "FSR_SHARPENING_PARAM_VALUE";
    private static final String CUSTOM_SHADER_FILE = "CUSTOM_SHADER_FILE";
    private static final String METAL_SUPER_RESOLUTION = "METAL_SUPER_RESOLUTION";
    private static final String VIDEO_RENDERING_FRAME_PACING = "VIDEO_RENDERING_FRAME_PACING";
    private static final String VIDEO_RENDERING_FRAME_GENERATION = "VIDEO_RENDERING_FRAME_GENERATION";
    private static final String VIDEO_NEURAL_RENDERING = "VIDEO_NEURAL_RENDERING";
    private static final String ERROR_CONCEALMENT = "ERROR_CONCEALMENT";
    private static final String BITSTREAM_PARSING = "BITSTREAM_PARSING";
    private static final String SOFTWARE_DECODER_FALLBACK = "SOFTWARE_DECODER_FALLBACK";
    private static final String ACTION_ON_STREAM_TERMINATION = "ACTION_ON_STREAM_TERMINATION";
    private static final String OPERATING_MODE = "OPERATING_MODE";
    private static final String VERBOSE_LOGGING = "VERBOSE_LOGGING";
    private static final String START_IN_FULLSCREEN = "START_IN_FULLSCREEN";
    private static final String SHOW_SPLASH_SCREEN = "SHOW_SPLASH_SCREEN";
    private static final String USE_BORDERLESS_FULLSCREEN = "USE_BORDERLESS_FULLSCREEN";
    private static final String USE_CUSTOM_STREAM_WINDOW_SIZE = "USE_CUSTOM_STREAM_WINDOW_SIZE";
    private static final String STREAM_WINDOW_WIDTH = "STREAM_WINDOW_WIDTH";
    private static final String STREAM_WINDOW_HEIGHT = "STREAM_WINDOW_HEIGHT";
    private static final String STREAM_WINDOW_POS_X = "STREAM_WINDOW_POS_X";
    private static final String STREAM_WINDOW_POS_Y = "STREAM_WINDOW_POS_Y";
    /**
     * Compared in updateStreamWindowPosition, so a change of layout alone also rewrites the
     * position keys.
     */
    private static final String STREAM_WINDOW_MONITOR_LAYOUT = "STREAM_WINDOW_MONITOR_LAYOUT";
    private static final String KEYBOARD_PREFERENCE_MODEL = "KEYBOARD_PREFERENCE_MODEL";
    private static final String GAMEPAD_MAPPING_MODEL = "GAMEPAD_MAPPING_MODEL";
    private static final String VERSION_CODE_CHECK = "VERSION_CODE_CHECK";
    private static final String SCREEN_INFO = "SCREEN_INFO";
    private static final String DISABLE_ALL_KEYBOARD_INPUTS = "DISABLE_ALL_KEYBOARD_INPUTS";
    private static final String ENABLE_GYRO_RESET = "ENABLE_GYRO_RESET_v2";
    private static final String AUDIO_VOLUME_MODE = "AUDIO_VOLUME_MODE";
    private static final String CLOUD_SYNC_MODEL = "CLOUD_SYNC_MODEL";
    private static final String SHOW_RECENTLY_PLAYED_GAMES = "SHOW_RECENTLY_PLAYED_GAMES";
    private static final String RECENTLY_PLAYED_GAMES_LAST_COUNT = "RECENTLY_PLAYED_GAMES_LAST_COUNT";
    private static final String WIFI_ACCESS_POINT_LOCK = "WIFI_ACCESS_POINT_LOCK";
    private static final String SHOW_WAKE_UP_BUTTON = "SHOW_WAKE_UP_BUTTON";
    private static final String HIDE_REGISTER_CARD = "HIDE_REGISTER_CARD";

    /*
     * All preference keys that are migrated from the legacy store to the new store.
     */
    public static final Set<String> ALL_KEYS_TO_MIGRATE = Set.of(APP_LANGUAGE,
            SETTINGS_SHOWN_FOR_THE_FIRST_TIME,
            SHOWN_SCREEN_RECORDING_WARNING,
            RENAME_HINT_SHOWN,
            OPEN_SAFETY,
            SELECTED_PS_PROFILE_INDEX,
            CUSTOM_SETTINGS,
            CACHED_DIRECT_IP_ADDRESSES,
            REMOTE_RESOLUTION,
            REMOTE_FPS,
            REMOTE_BITRATE,
            REMOTE_MANUAL_BITRATE,
            REMOTE_REMOTE_CONNECTION,
            REMOTE_STREAM_VIDEO_FORMAT_OLD,
            REMOTE_STREAM_VIDEO_FORMAT,
            REMOTE_VIDEO_DECODER_TYPE,
            REMOTE_VIDEO_RENDERING_TYPE_OLD,
            REMOTE_VIDEO_RENDERING_TYPE,
            REMOTE_USE_ASYNC_RENDERING,
            REMOTE_AUDIO_BUFFER_SIZE,
            REMOTE_MIC_ENABLED_ON_START,
            REMOTE_FALLBACK_AUDIO_ENGINE,
            REMOTE_STREAM_OVERLAY_TRANSPARENCY,
            REMOTE_SHOW_MICROPHONE_BUTTON,
            REMOTE_SHOW_ASPECT_RATIO_BUTTON,
            REMOTE_SHOW_VOLUME_BUTTONS,
            REMOTE_SHOW_STREAM_PERFORMANCE_OVERLAY,
            REMOTE_DISABLE_AUDIO_PROCESSING,
            REMOTE_HIDE_TOUCHPAD,
            REMOTE_HIDE_STREAM_OVERLAY,
            REMOTE_USE_TOUCHPAD,
            REMOTE_TOUCHPAD_WIDTH,
            REMOTE_END_STREAM_SHORTCUT,
            ALWAYS_REQUEST_KEY_FRAME,
            FOCUS_STREAM_WINDOW,
            GAMEPAD_REFRESH_RATE,
            VIDEO_FRAME_BUFFER_RATE,
            USE_HEVC,
            USE_HDR,
            HAPTIC_FEEDBACK_MODE,
            LIGHT_BAR_BEHAVIOR_MODE,
            HAPTIC_FEEDBACK_VIBRATION_INTENSITY,
            BLUETOOTH_HAPTIC_FEEDBACK,
            RUMBLE_MODE,
            ADVANCED_HANDHELD_FEATURES,
            VERTICAL_GYRO_HANDHELD_MODE,
            USE_MOUSE_MODE_LINUX,
            PREVENT_SCREEN_SAVER,
            VULKAN_RENDERING_PRESET,
            METAL_SUPER_RESOLUTION,
            ERROR_CONCEALMENT,
            BITSTREAM_PARSING,
            SOFTWARE_DECODER_FALLBACK,
            ACTION_ON_STREAM_TERMINATION,
            OPERATING_MODE,
            VERBOSE_LOGGING,
            START_IN_FULLSCREEN,
            SHOW_SPLASH_SCREEN,
            USE_BORDERLESS_FULLSCREEN,
            USE_CUSTOM_STREAM_WINDOW_SIZE,
            STREAM_WINDOW_WIDTH,
            STREAM_WINDOW_HEIGHT,
            STREAM_WINDOW_POS_X,
            STREAM_WINDOW_POS_Y,
            STREAM_WINDOW_MONITOR_LAYOUT,
            KEYBOARD_PREFERENCE_MODEL,
            GAMEPAD_MAPPING_MODEL,
            VERSION_CODE_CHECK,
            SCREEN_INFO,
            DISABLE_ALL_KEYBOARD_INPUTS,
            ENABLE_GYRO_RESET,
            AUDIO_VOLUME_MODE,
            CLOUD_SYNC_MODEL,
            SHOW_RECENTLY_PLAYED_GAMES,
            RECENTLY_PLAYED_GAMES_LAST_COUNT,
            WIFI_ACCESS_POINT_LOCK,
            SHOW_WAKE_UP_BUTTON,
            HIDE_REGISTER_CARD,
            ACCESS_DETAILS,
            PS_REMOTE_PROFILES,
            PSN_REMOTE_TOKENS,
            RANDOM_VALUE,
            IV_VALUE,
            SALT_VALUE);

    /**
     * Every read and write goes through this decorator chain. The shutdown hook calls close() on
     * it so that writes still deferred at exit are flushed.
     */
    private final DeferredFlushPrefStore preferences;
    /**
     * Single Gson instance for all model JSON, both the plain keys and the plaintext before
     * encryption.
     */
    private final Gson gson;

    /**
     * Built once by createAndPopulateRemoteModel and never replaced. Each update method mutates it
     * in place, so callers holding the reference see changes at once.
     */
    private RemotePreferenceModel remotePreferenceModel;
    private KeyboardPreferenceModel keyboardPreferenceModel;
    private GamepadMappingModel gamepadMappingModel;
    /**
     * Backing list of registrations. Callers only get an unmodifiable view, so every change goes
     * through the methods that re-encrypt and persist the whole list.
     */
    private final ObservableList<PSRegistrationModel> psRegistrationModels = FXCollections.observableArrayList();
    /**
     * A CopyOnWriteArrayList lets a listener register another listener while
     * notifyTokenInfoChangeListeners iterates, without a ConcurrentModificationException.
     */
    private final List<Runnable> tokenInfoChangeListeners = new CopyOnWriteArrayList<>();
    /**
     * Never null after loading, because populateTokenModel falls back to an empty TokenModel.
     */
    private TokenModel tokenModel;
    /**
     * Never null after loading, because populateRecentPlayedGameModel falls back to an empty
     * model.
     */
    private RecentPlayedGameModel recentPlayedGameModel;
    /**
     * Null until a screen is stored; populateScreenInfoModel also gives null for an absent or
     * unparsable stored value.
     */
    private ScreenInfoModel screenInfoModel;
    /**
     * Never null after loading, so saveDirectIp and getSavedDirectIp can call it without a check.
     */
    private CachedIpAddressModel cachedIpAddressModel;
    /**
     * Read by loadRemotePlayProfilePreferences and savePsRegistrationModels to decide whether the
     * keychain is used. It is replaced only by saveCloudSyncModel on macOS.
     */
    private CloudSyncModel cloudSyncModel;
    /**
     * Keyed by whatever key the caller passes; the map is serialized to CUSTOM_SETTINGS as a whole
     * on each change.
     */
    private final HashMap<String, CustomSettingsModel> customSettings = new HashMap<>();
    /**
     * Keyed by consoleLoginPinKey, with four-digit strings as values. The map is encrypted and
     * written whole on each change.
     */
    private final HashMap<String, String> consoleLoginPins = new HashMap<>();
    /**
     * Holds the stored version text, or the current app version when nothing is stored.
     */
    private String versionCodeCheck;

    private boolean startInFullscreen;
    private boolean showSplashScreen;
    private boolean useBorderlessFullscreenMode;
    private boolean useCustomStreamWindowSize;
    /**
     * Zero is the value when nothing is stored, and clearStreamWindowSize writes zero back for
     * size and position.
     */
    private int streamWindowWidth;
    private int streamWindowHeight;
    private int streamWindowPosX;
    private int streamWindowPosY;
    /*
     * Monitor layout at the time the stream window position was saved.
     */
    private String streamWindowMonitorLayout;
    private boolean settingsShownForTheFirstTime;
    private boolean showScreenRecordingWarning;
    private boolean renameHintShown;
    /**
     * These hardware flags stay false until createAndPopulateRemoteModel fills them from
     * SystemIdentifierUtil, after an identification has been applied.
     */
    private boolean isVulkanApprovedDevice;
    private boolean isSteamDeck;
    private boolean isAsusRogAlly;
    private boolean isLegionGo;
    /**
     * Copies the isSteamDeck flag, and sets the mouse-mode default in
     * createAndPopulateRemoteModel.
     */
    private boolean isLinuxTouchDevice;

    /*
     * App preferences
     */
    private Language appLanguage;
    private Theme appTheme;
    private boolean handheldMode;
    private boolean showRecentlyPlayedGames;
    private boolean showWakeUpButton;
    private boolean hideRegisterCard;
    private int recentlyPlayedGamesLastCount;

    /**
     * Node name under the java.util.prefs user root that holds the old entries handed to the
     * migration.
     */
    private static final String PSPLAY_PREFERENCE_NAME = "psplay";
    /**
     * Returned by getAppVersion and used as the default for versionCodeCheck when no version is
     * stored.
     */
    private static final String PSPLAY_VERSION_CODE = "3.1.0";

    // Security
    private static final int KEY_SIZE = 128;
    /**
     * Used twice: as the PBKDF2 iteration count in getRaw next to the 128-bit KEY_SIZE, and as the
     * length of the password that getSecretRandomValue mixes.
     */
    private static final int PWD_ITERATIONS = 16;
    /**
     * CBC mode with PKCS5 padding needs a 16-byte IV, which getOrCreateSecretRandomIv supplies,
     * and pads the plaintext to whole 16-byte blocks.
     */
    private static final String CYPHER_INSTANCE = "AES/CBC/PKCS5Padding";
    /**
     * The factory getRaw uses to turn the mixed password and stored salt into AES key bytes.
     */
    private static final String SECRET_KEY_INSTANCE = "PBKDF2WithHmacSHA1";

    public static String getAppVersion() {
        return PSPLAY_VERSION_CODE;
    }

    /**
     * One generator serves the random key, the IV and the salt. Each is drawn only when its key is
     * absent from the store.
     */
    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * The service and account pair names one keychain entry; the save, load and delete calls all
     * use the same pair.
     */
    private static final String MAC_OS_SERVICE = "com.bellarex.pxplay.psProfiles";
    private static final String MAC_OS_ACCOUNT = "default";

    // cached secrets
    private AccessDetails accessDetails;

    /**
     * The order of steps matters: migrate into the new files, wrap them, register the flush hook,
     * then load. The populate steps need this.preferences to be assigned.
     */
    private PreferenceManager() {
        // Created first because the load steps below parse JSON through it.
        this.gson = new Gson();
        // Migrate any old legacy preferences (if any)
        PrefStore newStore = getPrefStore();
        // The old source is the java.util.prefs user node named by PSPLAY_PREFERENCE_NAME. Only
        // the keys in ALL_KEYS_TO_MIGRATE are handed to the migration.
        PrefStore legacyStore = new JavaPrefsStore(Preferences.userRoot().node(PSPLAY_PREFERENCE_NAME));
        // Runs against the bare routed store, before the decorators exist, so migrated values sit
        // in the same files the decorated store reads next.
        PrefMigrationManager.migrateIfNeeded(newStore, legacyStore, ALL_KEYS_TO_MIGRATE);

        // Create the final preference object
        this.preferences = new DeferredFlushPrefStore(new ThreadSafePrefStore(newStore), 300L);

        // Make sure the debounced preference save flushes
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Any failure in close is swallowed, so a flush problem cannot disturb the other
            // shutdown hooks.
            try {
                this.preferences.close();
            } catch (Throwable ignored) {
            }
        }, "prefs-shutdown-flush"));

        // Runs last, because each populate step reads through this.preferences and some steps
        // write back, such as the video-format sync and the key, salt and IV creation.
        createAndPopulatePreferences();
    }

    /**
     * The first caller pays for the whole constructor: migration, decryption of several values,
     * device probing and possibly keychain access.
     */
    public static PreferenceManager getInstance() {
        if (managerInstance == null) {
            managerInstance = new PreferenceManager();
        }
        return managerInstance;
    }

    public RemotePreferenceModel getRemotePreferenceModel() {
        return remotePreferenceModel;
    }

    public KeyboardPreferenceModel getKeyboardPreferenceModel() {
        return keyboardPreferenceModel;
    }

    public GamepadMappingModel getGamepadMappingModel() {
        return gamepadMappingModel;
    }

    /**
     * gamepadMappingModel is never null here, because createAndPopulateGamepadMappingModel falls
     * back to a new model.
     */
    public Collection<String> getAvailableMappings() {
        return gamepadMappingModel.getAllAvailableMappings();
    }

    /**
     * Like most updaters, this sets the model first and then writes the model's value as its
     * toString. The loader parses that text back with Enum.valueOf, so the two round-trip only
     * while toString returns the constant name.
     */
    public void updateResolution(Resolution resolution) {
        remotePreferenceModel.setResolution(resolution);
        this.preferences.put(REMOTE_RESOLUTION, remotePreferenceModel.getResolution().toString());
    }

    public void updateFps(Fps fps) {
        remotePreferenceModel.setFps(fps);
        this.preferences.put(REMOTE_FPS, remotePreferenceModel.getFps().toString());
    }

    public void updateAutomaticRemoteConnection(boolean useAutomaticRemoteConnection) {
        remotePreferenceModel.setRemoteConnection(useAutomaticRemoteConnection);
        this.preferences.putBoolean(REMOTE_REMOTE_CONNECTION, remotePreferenceModel.getRemoteConnection());
    }

    /**
     * Writes both keys, so the old key always holds one of the three formats legacyVideoFormat
     * keeps. For any other format the old key gets KEEP_ASPECT_RATIO.
     */
    public void updateAspectRatio(VideoFormat videoFormat) {
        remotePreferenceModel.setVideoFormat(videoFormat);
        this.preferences.put(REMOTE_STREAM_VIDEO_FORMAT, remotePreferenceModel.getVideoFormat().toString());
        // Writing the mapped value here keeps createAndPopulateVideoFormat from seeing a mismatch
        // and rewriting both keys on the next start.
        this.preferences.put(REMOTE_STREAM_VIDEO_FORMAT_OLD, legacyVideoFormat(remotePreferenceModel.getVideoFormat()).toString());
    }

    public void updateAmbientBackgroundMode(AmbientBackgroundMode ambientBackgroundMode) {
        remotePreferenceModel.setAmbientBackgroundMode(ambientBackgroundMode);
        this.preferences.put(REMOTE_AMBIENT_BACKGROUND_MODE, remotePreferenceModel.getAmbientBackgroundMode().toString());
    }

    public void updateBitrate(Bitrate bitrate) {
        remotePreferenceModel.setBitrate(bitrate);
        this.preferences.put(REMOTE_BITRATE, remotePreferenceModel.getBitrate().toString());
    }

    /**
     * Writes the argument itself rather than reading the value back from the model. The loader's
     * default when nothing is stored is 15000.
     */
    public void updateManualBitrate(int bitrate) {
        remotePreferenceModel.setManualBitrateValue(bitrate);
        this.preferences.putInt(REMOTE_MANUAL_BITRATE, bitrate);
    }

    public void updateVideoDecoderType(VideoDecoderType videoDecoderType) {
        remotePreferenceModel.setVideoDecoderType(videoDecoderType);
        this.preferences.put(REMOTE_VIDEO_DECODER_TYPE, remotePreferenceModel.getVideoDecoderType().toString());
    }

    public void updateVideoRenderingType(VideoRenderingType videoRenderingType) {
        remotePreferenceModel.setVideoRenderingType(videoRenderingType);
        this.preferences.put(REMOTE_VIDEO_RENDERING_TYPE, remotePreferenceModel.getVideoRenderingType().toString());
    }

    public void updateUseAsyncRendering(boolean useAsyncRendering) {
        remotePreferenceModel.setUseAsyncRendering(useAsyncRendering);
        this.preferences.putBoolean(REMOTE_USE_ASYNC_RENDERING, remotePreferenceModel.isUseAsyncRendering());
    }

    public void updateAudioBufferSize(AudioBufferSize audioBufferSize) {
        remotePreferenceModel.setAudioBufferSize(audioBufferSize);
        this.preferences.put(REMOTE_AUDIO_BUFFER_SIZE, remotePreferenceModel.getAudioBufferSize().toString());
    }

    public void updateMicEnabledOnStart(boolean micEnabledOnStart) {
        remotePreferenceModel.setMicEnabledOnStart(micEnabledOnStart);
        this.preferences.putBoolean(REMOTE_MIC_ENABLED_ON_START, remotePreferenceModel.isMicEnabledOnStart());
    }

    public void updateUseFallbackAudioEngine(boolean useFallbackAudioEngine) {
        remotePreferenceModel.setUseFallbackAudioEngine(useFallbackAudioEngine);
        this.preferences.putBoolean(REMOTE_FALLBACK_AUDIO_ENGINE, remotePreferenceModel.useFallbackAudioEngine());
    }

    public void updateHevcDecoder(boolean useHevcDecoder) {
        remotePreferenceModel.setHevcEnabled(useHevcDecoder);
        this.preferences.putBoolean(USE_HEVC, remotePreferenceModel.isHevcEnabled());
    }

    public void updateHdrDecoder(boolean useHdr) {
        remotePreferenceModel.setHdrEnabled(useHdr);
        this.preferences.putBoolean(USE_HDR, remotePreferenceModel.isHdrEnabled());
    }

     public void updateHapticFeedbackMode(HapticFeedbackMode hapticFeedbackMode) {
        remotePreferenceModel.setHapticFeedbackMode(hapticFeedbackMode);
        this.preferences.put(HAPTIC_FEEDBACK_MODE, remotePreferenceModel.getHapticFeedbackMode().toString());
    }

    public void updateLightBarBehaviorMode(LightBarBehaviorMode lightBarBehaviorMode) {
        remotePreferenceModel.setLightBarBehaviorMode(lightBarBehaviorMode);
        this.preferences.put(LIGHT_BAR_BEHAVIOR_MODE, remotePreferenceModel.getLightBarBehaviorMode().toString());
    }

    public void updateHapticFeedbackVibrationIntensity(HapticFeedbackVibrationIntensity hapticFeedbackVibrationIntensity) {
        remotePreferenceModel.setHapticFeedbackVibrationIntensity(hapticFeedbackVibrationIntensity);
        this.preferences.put(HAPTIC_FEEDBACK_VIBRATION_INTENSITY, remotePreferenceModel.getHapticFeedbackVibrationIntensity().toString());
    }

    public void updateMultiplayerSupport(boolean multiplayerSupport) {
        remotePreferenceModel.setMultiplayerEnabled(multiplayerSupport);
        this.preferences.putBoolean(MULTIPLAYER_SUPPORT, remotePreferenceModel.isMultiplayerEnabled());
    }

    public void updateRawTouchInput(boolean rawTouchInput) {
        remotePreferenceModel.setRawTouchInputEnabled(rawTouchInput);
        this.preferences.putBoolean(RAW_TOUCH_INPUT, remotePreferenceModel.isRawTouchInputEnabled());
    }

    public void updateDialogGamepadNavigation(boolean dialogGamepadNavigation) {
        remotePreferenceModel.setDialogGamepadNavigationEnabled(dialogGamepadNavigation);
        this.preferences.putBoolean(DIALOG_GAMEPAD_NAVIGATION, remotePreferenceModel.isDialogGamepadNavigationEnabled());
    }

    public void updateRumble(boolean useRumble) {
        remotePreferenceModel.setRumbleEnabled(useRumble);
        this.preferences.putBoolean(RUMBLE_MODE, remotePreferenceModel.isRumbleEnabled());
    }

    public void updateAdaptiveTriggers(boolean adaptiveTriggers) {
        remotePreferenceModel.setUseAdaptiveTriggers(adaptiveTriggers);
        this.preferences.putBoolean(ADAPTIVE_TRIGGERS, remotePreferenceModel.useAdaptiveTriggers());
    }

    public void updateBluetoothHapticFeedback(boolean bluetoothHapticFeedback) {
        remotePreferenceModel.setUseBluetoothHapticFeedback(bluetoothHapticFeedback);
        this.preferences.putBoolean(BLUETOOTH_HAPTIC_FEEDBACK, remotePreferenceModel.useBluetoothHapticFeedback());
    }

    public void updateControllerMotionSensors(boolean useControllerMotionSensors) {
        remotePreferenceModel.setUseControllerMotionSensors(useControllerMotionSensors);
        this.preferences.putBoolean(CONTROLLER_MOTION_SENSORS, remotePreferenceModel.useControllerMotionSensors());
    }

    public void updateUnknownHandheldMotionMapping(HandheldMotionMapping unknownHandheldMotionMapping) {
        remotePreferenceModel.setUnknownHandheldMotionMapping(unknownHandheldMotionMapping);
        this.preferences.put(UNKNOWN_HANDHELD_MOTION_MAPPING, remotePreferenceModel.getUnknownHandheldMotionMapping().toString());
    }

    public void updateSteamTrackpadsAsTouchpad(boolean steamTrackpadsAsTouchpad) {
        remotePreferenceModel.setUseSteamTrackpadsAsTouchpad(steamTrackpadsAsTouchpad);
        this.preferences.putBoolean(STEAM_TRACKPADS_AS_TOUCHPAD, remotePreferenceModel.useSteamTrackpadsAsTouchpad());
    }

    public void updateAdvancedHandheldFeatures(boolean advancedHandheldFeatures) {
        remotePreferenceModel.setAdvancedHandheldFeaturesEnabled(advancedHandheldFeatures);
        this.preferences.putBoolean(ADVANCED_HANDHELD_FEATURES, remotePreferenceModel.isAdvancedHandheldFeaturesEnabled());
    }

    public void updateVerticalHandheldGyroMode(boolean verticalHandheldGyroMode) {
        remotePreferenceModel.setVerticalHandheldGyroModeEnabled(verticalHandheldGyroMode);
        this.preferences.putBoolean(VERTICAL_GYRO_HANDHELD_MODE, remotePreferenceModel.isVerticalHandheldGyroModeEnabled());
    }

    public void updateShowMicrophoneButton(boolean showMicrophoneButton) {
        remotePreferenceModel.setShowMicrophoneButton(showMicrophoneButton);
        this.preferences.putBoolean(REMOTE_SHOW_MICROPHONE_BUTTON, remotePreferenceModel.getShowMicrophoneButton());
    }

    public void updateShowAspectRatioButton(boolean showAspectRatioButton) {
        remotePreferenceModel.setShowAspectRatioButton(showAspectRatioButton);
        this.preferences.putBoolean(REMOTE_SHOW_ASPECT_RATIO_BUTTON, remotePreferenceModel.getShowAspectRatioButton());
    }

    public void updateShowVolumeButtons(boolean showVolumeButtons) {
        remotePreferenceModel.setShowVolumeButtons(showVolumeButtons);
        this.preferences.putBoolean(REMOTE_SHOW_VOLUME_BUTTONS, remotePreferenceModel.getShowVolumeButtons());
    }

    public void updateShowStreamPerformanceOverlay(boolean showStreamPerformanceOverlay) {
        remotePreferenceModel.setShowStreamPerformanceOverlay(showStreamPerformanceOverlay);
        this.preferences.putBoolean(REMOTE_SHOW_STREAM_PERFORMANCE_OVERLAY, remotePreferenceModel.getShowStreamPerformanceOverlay());
    }

    public void updateDisableAudioProcessing(boolean disableAudioProcessing) {
        remotePreferenceModel.setDisableAudioProcessing(disableAudioProcessing);
        this.preferences.putBoolean(REMOTE_DISABLE_AUDIO_PROCESSING, remotePreferenceModel.getDisableAudioProcessing());
    }

    public void updateHideTouchpad(boolean hideTouchpad) {
        remotePreferenceModel.setHideTouchpad(hideTouchpad);
        this.preferences.putBoolean(REMOTE_HIDE_TOUCHPAD, remotePreferenceModel.getHideTouchpad());
    }

    public void updateHideStreamOverlay(boolean hideStreamOverlay) {
        remotePreferenceModel.setHideStreamOverlay(hideStreamOverlay);
        this.preferences.putBoolean(REMOTE_HIDE_STREAM_OVERLAY, remotePreferenceModel.getHideStreamOverlay());
    }

    public void updateShowTouchpad(boolean useTouchpad) {
        remotePreferenceModel.setUseTouchpad(useTouchpad);
        this.preferences.putBoolean(REMOTE_USE_TOUCHPAD, remotePreferenceModel.getUseTouchpad());
    }

    public void updateTouchpadWidth(TouchpadWidth touchpadWidth) {
        remotePreferenceModel.setTouchpadWidth(touchpadWidth);
        this.preferences.put(REMOTE_TOUCHPAD_WIDTH, remotePreferenceModel.getTouchpadWidth().toString());
    }

    public void updateEndStreamShortcut(boolean endStreamShortcut) {
        remotePreferenceModel.setEndStreamShortcut(endStreamShortcut);
        this.preferences.putBoolean(REMOTE_END_STREAM_SHORTCUT, remotePreferenceModel.getEndStreamShortcut());
    }

    public void updateAlwaysRequestKeyFrame(boolean alwaysRequestKeyFrame) {
        remotePreferenceModel.setAlwaysRequestKeyFrame(alwaysRequestKeyFrame);
        this.preferences.putBoolean(ALWAYS_REQUEST_KEY_FRAME, remotePreferenceModel.getAlwaysRequestKeyFrame());
    }

    public void updateFocusStreamWindow(boolean focusStreamWindow) {
        remotePreferenceModel.setFocusStreamWindow(focusStreamWindow);
        this.preferences.putBoolean(FOCUS_STREAM_WINDOW, remotePreferenceModel.getFocusStreamWindow());
    }

    public void updateGamepadRefreshRateMode(GamepadRefreshRate gamepadRefreshRate) {
        remotePreferenceModel.setGamepadRefreshRate(gamepadRefreshRate);
        this.preferences.put(GAMEPAD_REFRESH_RATE, remotePreferenceModel.getGamepadRefreshRate().toString());
    }

    public void updateVideFrameBufferRateMode(VideoFrameBufferRate videoFrameBufferRate) {
        remotePreferenceModel.setVideoFrameBufferRate(videoFrameBufferRate);
        this.preferences.put(VIDEO_FRAME_BUFFER_RATE, remotePreferenceModel.getVideoFrameBufferRate().toString());
    }

    public void updatePreventScreenSaver(boolean preventScreenSaver) {
        remotePreferenceModel.setPreventScreenSaver(preventScreenSaver);
        this.preferences.putBoolean(PREVENT_SCREEN_SAVER, remotePreferenceModel.isPreventScreenSaver());
    }

    public void updateMouseMode(boolean useMouseMode) {
        remotePreferenceModel.setUseMouseMode(useMouseMode);
        this.preferences.putBoolean(USE_MOUSE_MODE_LINUX, remotePreferenceModel.useMouseMode());
    }

    public void updateVulkanRenderingVsync(boolean vulkanRenderingVsync) {
        remotePreferenceModel.setVulkanRenderingVsync(vulkanRenderingVsync);
        this.preferences.putBoolean(RENDERING_VSYNC, remotePreferenceModel.isVulkanRenderingVSyncEnabled());
    }

    public void updateFramePacing(FramePacingMode framePacing) {
        remotePreferenceModel.setFramePacingMode(framePacing);
        this.preferences.put(VIDEO_RENDERING_FRAME_PACING, remotePreferenceModel.getFramePacingMode().toString());
    }

    public void updateFrameGeneration(FrameGeneration frameGeneration) {
        remotePreferenceModel.setFrameGeneration(frameGeneration);
        this.preferences.put(VIDEO_RENDERING_FRAME_GENERATION, remotePreferenceModel.getFrameGeneration().toString());
    }

    public void updateNeuralRendering(NeuralRendering neuralRendering) {
        remotePreferenceModel.setNeuralRendering(neuralRendering);
        this.preferences.put(VIDEO_NEURAL_RENDERING, remotePreferenceModel.getNeuralRendering().toString());
    }

    /*
     * Clears the stored neural rendering choice, so the model holds no choice until a new one is set.
     */
    public void resetNeuralRendering() {
        // Null here matches what the loader gives when the key is absent. Removing the key below
        // means the next start also sees no choice.
        remotePreferenceModel.setNeuralRendering(null);
        this.preferences.remove(VIDEO_NEURAL_RENDERING);
    }

    /*
     * Stores one DLSS 5 developer setting under its own preference key.
     */
    public void updateNeuralDeveloperSetting(Dlss5DeveloperSetting setting, float value) {
        // The key comes from the setting itself. createAndPopulateRemoteModel reads the same key
        // back and passes the value through choiceOf before setting it.
        remotePreferenceModel.setNeuralDeveloperSetting(setting, value);
        this.preferences.putFloat(setting.preferenceKey(), value);
    }

    /*
     * Stores one DLSS 4.5 setting under its own preference key.
     */
    public void updateDlss45Setting(Dlss45Setting setting, float value) {
        // Uses the setting's own preferenceKey, so two settings never share a stored value.
        remotePreferenceModel.setDlss45Setting(setting, value);
        this.preferences.putFloat(setting.preferenceKey(), value);
    }

    /*
     * Stores one adjustable RTX Video value under its own preference key.
     */
    public void updateRtxVideoSetting(RtxVideoSetting setting, float value) {
        // Stored as a float under the setting's key and reloaded by the matching loop in
        // createAndPopulateRemoteModel.
        remotePreferenceModel.setRtxVideoSetting(setting, value);
        this.preferences.putFloat(setting.preferenceKey(), value);
    }

    /*
     * Stores one RTX Video switch under its own preference key.
     */
    public void updateRtxVideoSwitchSetting(RtxVideoSwitchSetting setting, float value) {
        // Switches are stored as floats too, through the same putFloat path as the adjustable
        // values, and go through choiceOf again on load.
        remotePreferenceModel.setRtxVideoSwitchSetting(setting, value);
        this.preferences.putFloat(setting.preferenceKey(), value);
    }

    /*
     * Stores one Apple VSR switch under its own preference key.
     */
    public void updateAppleVsrSwitchSetting(AppleVsrSwitchSetting setting, float value) {
        // Same float storage as the other switch settings; on load the value passes through the
        // setting's choiceOf.
        remotePreferenceModel.setAppleVsrSwitchSetting(setting, value);
        this.preferences.putFloat(setting.preferenceKey(), value);
    }

    /*
     * Stores one adjustable Apple VSR value under its own preference key.
     */
    public void updateAppleVsrSetting(AppleVsrSetting setting, float value) {
        // Stored under the setting's own key and reloaded, mapped through choiceOf, by the last
        // settings loop in createAndPopulateRemoteModel.
        remotePreferenceModel.setAppleVsrSetting(setting, value);
        this.preferences.putFloat(setting.preferenceKey(), value);
    }

    public void updateVideoRenderingPreset(VulkanRenderingPreset vulkanRenderingPreset) {
        remotePreferenceModel.setVulkanRenderingPreset(vulkanRenderingPreset);
        this.preferences.put(VULKAN_RENDERING_PRESET, remotePreferenceModel.getVulkanRenderingPreset().toString());
    }

    public void updateFsrUpscaling(FsrUpscaling fsrUpscaling) {
        remotePreferenceModel.setFsrUpscaling(fsrUpscaling);
        this.preferences.put(FSR_UPSCALING, remotePreferenceModel.getFsrUpscaling().toString());
    }

    /**
     * Writes the value the model holds after the set, so the next start loads whatever the setter
     * kept. The loader's default is 0.2f.
     */
    public void updateFsrSharpening(float value) {
        remotePreferenceModel.setFsrSharpeningValue(value);
        this.preferences.putFloat(FSR_SHARPENING_PARAM_VALUE, remotePreferenceModel.getFsrSharpeningValue());
    }

    public void updateCustomShaderFile(String customShaderFile) {
        // A null file is stored as the empty string, which the loader also uses for no shader, so
        // the key always holds text.
        remotePreferenceModel.setCustomShaderFile(customShaderFile == null ? "" : customShaderFile);
        this.preferences.put(CUSTOM_SHADER_FILE, remotePreferenceModel.getCustomShaderFile());
    }

    public void updateMetalSuperResolution(MetalSuperResolution metalSuperResolution) {
        remotePreferenceModel.setMetalSuperResolution(metalSuperResolution);
        this.preferences.put(METAL_SUPER_RESOLUTION, remotePreferenceModel.getMetalSuperResolution().toString());
    }

    public void updateActionOnStreamTermination(ActionOnStreamTermination actionOnStreamTermination) {
        remotePreferenceModel.setActionOnStreamTermination(actionOnStreamTermination);
        this.preferences.put(ACTION_ON_STREAM_TERMINATION, remotePreferenceModel.getActionOnStreamTermination().toString());
    }

    public void updateOperatingMode(OperatingMode operatingMode) {
        remotePreferenceModel.setOperatingMode(operatingMode);
        this.preferences.put(OPERATING_MODE, remotePreferenceModel.getOperatingMode().toString());
    }

    public void updateAudioVolumeMode(AudioVolumeMode audioVolumeMode) {
        remotePreferenceModel.setAudioVolumeMode(audioVolumeMode);
        this.preferences.put(AUDIO_VOLUME_MODE, remotePreferenceModel.getAudioVolumeMode().toString());
    }

    public void updateErrorConcealment(boolean errorConcealment) {
        remotePreferenceModel.setErrorConcealmentEnabled(errorConcealment);
        this.preferences.putBoolean(ERROR_CONCEALMENT, remotePreferenceModel.isErrorConcealmentEnabled());
    }

    public void updateBitstreamParsing(boolean bitstreamParsing) {
        remotePreferenceModel.setBitstreamParsingEnabled(bitstreamParsing);
        this.preferences.putBoolean(BITSTREAM_PARSING, remotePreferenceModel.isBitstreamParsingEnabled());
    }

    public void updateSoftwareDecoderFallback(boolean softwareDecoderFallback) {
        remotePreferenceModel.setSoftwareDecoderFallbackEnabled(softwareDecoderFallback);
        this.preferences.putBoolean(SOFTWARE_DECODER_FALLBACK, remotePreferenceModel.isSoftwareDecoderFallbackEnabled());
    }

    public void updateVerboseLogging(boolean verboseLogging) {
        remotePreferenceModel.setVerboseLoggingEnabled(verboseLogging);
        this.preferences.putBoolean(VERBOSE_LOGGING, remotePreferenceModel.isVerboseLoggingEnabled());
    }

    /**
     * The view wraps the same backing list, so JavaFX listeners on it still see each change made
     * through the manager.
     */
    public ObservableList<PSRegistrationModel> getPsRegistrationModels() {
        return FXCollections.unmodifiableObservableList(psRegistrationModels);
    }

    /**
     * Appends without a duplicate check. The save then stores size minus one as the selected
     * index, which points at this new profile.
     */
    public void saveRemotePlayProfilePreference(PSRegistrationModel psRegistrationModel) {
        psRegistrationModels.add(psRegistrationModel);
        this.handlePsRegistrationModelsChange();
    }

    /**
     * Compares profileKey, which joins nickname, MAC, online id and account id with '|'. A null
     * part becomes the text null, so two models with the same null fields count as equal. When a
     * match exists, nothing is stored and false is returned.
     */
    public boolean saveRemotePlayProfilePreferenceIfAbsent(PSRegistrationModel psRegistrationModel) {
        String newProfileKey = profileKey(psRegistrationModel);
        for (PSRegistrationModel existingModel : psRegistrationModels) {
            if (Objects.equals(profileKey(existingModel), newProfileKey)) {
                return false;
            }
        }
        saveRemotePlayProfilePreference(psRegistrationModel);
        return true;
    }

    /**
     * Out-of-range indexes, including negative ones, return without any write.
     */
    public void deleteRemotePlayProfilePreference(int index) {
        if (index < 0 || index >= psRegistrationModels.size()) {
            // Not in list
            return;
        }
        PSRegistrationModel removedModel = psRegistrationModels.remove(index);
        // Drops the removed console's stored passcode before saving. The save then resets the
        // selected index to the last remaining profile; for example it becomes 2 when three
        // profiles remain.
        removeConsoleLoginPins(Collections.singletonList(removedModel));
        this.handlePsRegistrationModelsChange();
    }

    /**
     * Collects all matches first, then removes them, then their passcodes, then saves once. It
     * returns how many profiles were removed; with no match it returns 0 and writes nothing.
     */
    public int deleteRemotePlayProfilePreferencesForAccountId(long accountId) {
        List<PSRegistrationModel> modelsToDelete = new ArrayList<>();
        for (PSRegistrationModel psRegistrationModel : psRegistrationModels) {
            if (psRegistrationModel.getAccountId() == accountId) {
                modelsToDelete.add(psRegistrationModel);
            }
        }
        if (modelsToDelete.isEmpty()) {
            return 0;
        }
        psRegistrationModels.removeAll(modelsToDelete);
        removeConsoleLoginPins(modelsToDelete);
        this.handlePsRegistrationModelsChange();
        return modelsToDelete.size();
    }

    /**
     * Re-saves the current list after in-place edits and, like the add and delete paths, selects
     * the last profile.
     */
    public void saveRemotePlayProfilePreference() {
        this.handlePsRegistrationModelsChange();
    }

    /**
     * Saves the list after in-place edits without touching SELECTED_PS_PROFILE_INDEX.
     */
    public void saveRemotePlayProfileMetadata() {
        this.savePsRegistrationModels(false);
    }

    /**
     * Always encrypts, saves and notifies, even when the token info equals the stored one.
     */
    public void saveOrUpdateTokenInfo(TokenModel.TokenInfo tokenInfo) {
        tokenModel.addOrUpdateTokenInfo(tokenInfo.getAccountId(), tokenInfo);
        this.saveTokenModel(tokenModel);
        this.notifyTokenInfoChangeListeners();
    }

    /**
     * Returns quietly when the model holds no entry for the account, so listeners only run after a
     * real removal.
     */
    public void removeTokenInfo(long accountId) {
        if (!tokenModel.removeTokenInfo(accountId)) {
            return;
        }
        this.saveTokenModel(tokenModel);
        this.notifyTokenInfoChangeListeners();
    }

    public void addTokenInfoChangeListener(Runnable listener) {
        tokenInfoChangeListeners.add(listener);
    }

    /**
     * The value is stored as text, so it is trimmed and parsed: ' 123 ' gives 123, while an empty,
     * blank or non-numeric value gives null.
     */
    public Long getSelectedProfileAccountId() {
        String storedValue = this.preferences.get(SELECTED_PSN_PROFILE_ACCOUNT_ID, "");
        if (storedValue == null || storedValue.isBlank()) {
            return null;
        }
        try {
            return Long.parseLong(storedValue.trim());
        } catch (NumberFormatException e) {
            // Not a valid value, just ignore it
        }
        return null;
    }

    /**
     * A null id removes the key, which getSelectedProfileAccountId then reports as null.
     */
    public void setSelectedProfileAccountId(Long accountId) {
        if (accountId == null) {
            this.preferences.remove(SELECTED_PSN_PROFILE_ACCOUNT_ID);
        } else {
            this.preferences.put(SELECTED_PSN_PROFILE_ACCOUNT_ID, Long.toString(accountId));
        }
    }

    public TokenModel.TokenInfo getTokenInfoForAccountId(long accountId) {
        return tokenModel.getTokenInfoForAccountId(accountId);
    }

    public List<TokenModel.TokenInfo> getAllTokenInfo() {
        return tokenModel.getAllTokenData();
    }

    public RecentPlayedGameModel.RecentPlayedGameInfo getRecentPlayedGame(long accountId, boolean isPS5) {
        return recentPlayedGameModel.getRecentPlayedGame(accountId, isPS5);
    }

    public RecentPlayedGameModel.RecentPlayedGameInfo getRecentPlayedGame(long accountId, boolean isPS5, String consoleId) {
        return recentPlayedGameModel.getRecentPlayedGame(accountId, isPS5, consoleId);
    }

    /**
     * Converts and delegates; the info overload decides whether anything gets written.
     */
    public void saveOrUpdateRecentPlayedGame(RecentPlayedGame recentPlayedGame) {
        this.saveOrUpdateRecentPlayedGame(RecentPlayedGameModel.RecentPlayedGameInfo.fromRecentPlayedGame(recentPlayedGame));
    }

    /**
     * Writes only when the model reports a change, which avoids an encrypt and a store write on
     * each unchanged call.
     */
    public void saveOrUpdateRecentPlayedGame(RecentPlayedGameModel.RecentPlayedGameInfo recentPlayedGameInfo) {
        if (recentPlayedGameModel.addOrUpdateRecentPlayedGame(recentPlayedGameInfo)) {
            this.saveRecentPlayedGameModel(recentPlayedGameModel);
        }
    }

    /**
     * Persists only when the model reports that an entry was removed.
     */
    public void removeRecentPlayedGame(long accountId, boolean isPS5, String consoleId) {
        if (recentPlayedGameModel.removeRecentPlayedGame(accountId, isPS5, consoleId)) {
            this.saveRecentPlayedGameModel(recentPlayedGameModel);
        }
    }

    /**
     * Persists only when the model reports that at least one entry for the account was removed.
     */
    public void removeRecentPlayedGamesByAccountId(long accountId) {
        if (recentPlayedGameModel.removeRecentPlayedGamesByAccountId(accountId)) {
            this.saveRecentPlayedGameModel(recentPlayedGameModel);
        }
    }

    /**
     * The lookup default is the empty string, so saving an empty address for an unknown nickname
     * counts as unchanged and writes nothing. Otherwise the whole model is re-serialized to
     * CACHED_DIRECT_IP_ADDRESSES.
     */
    public void saveDirectIp(String nickname, String ipAddress) {
        Map<String, String> savedIpAddresses = this.cachedIpAddressModel.getSavedIpAddresses();
        final String cachedIp = savedIpAddresses.getOrDefault(nickname, "");
        if (Objects.equals(ipAddress, cachedIp)) {
            return;
        }

        this.cachedIpAddressModel.addKeyValuePair(nickname, ipAddress);
        final String json = this.gson.toJson(this.cachedIpAddressModel);
        this.preferences.put(CACHED_DIRECT_IP_ADDRESSES, json);
    }

    /**
     * Returns the empty string for a nickname that has no saved address.
     */
    public String getSavedDirectIp(String nickname) {
        Map<String, String> savedIpAddresses = this.cachedIpAddressModel.getSavedIpAddresses();
        return savedIpAddresses.getOrDefault(nickname, "");
    }

    public void updateStartInFullscreen(boolean startInFullscreen) {
        this.preferences.putBoolean(START_IN_FULLSCREEN, startInFullscreen);
        this.startInFullscreen = startInFullscreen;
    }

    /**
     * Changes only memory. The stored START_IN_FULLSCREEN value stays as it was, so the next start
     * reads the old setting again.
     */
    public void setStartInFullscreenWithoutSaving() {
        this.startInFullscreen = true;
    }

    public void updateShowSplashScreen(boolean showSplashScreen) {
        this.preferences.putBoolean(SHOW_SPLASH_SCREEN, showSplashScreen);
        this.showSplashScreen = showSplashScreen;
    }

    public void updateUseBorderlessFullscreen(boolean useBorderlessFullscreenMode) {
        this.preferences.putBoolean(USE_BORDERLESS_FULLSCREEN, useBorderlessFullscreenMode);
        this.useBorderlessFullscreenMode = useBorderlessFullscreenMode;
    }

    public void updateUseCustomStreamWindowSize(boolean useCustomStreamWindowSize) {
        this.preferences.putBoolean(USE_CUSTOM_STREAM_WINDOW_SIZE, useCustomStreamWindowSize);
        this.useCustomStreamWindowSize = useCustomStreamWindowSize;
    }

    /**
     * Skips the write when both sizes are unchanged, so repeated resize events with the same size
     * cost nothing.
     */
    public void updateStreamWindowSize(int width, int height) {
        if (this.streamWindowWidth == width && this.streamWindowHeight == height) {
            return;
        }
        this.streamWindowWidth = width;
        this.streamWindowHeight = height;
        this.preferences.putInt(STREAM_WINDOW_WIDTH, width);
        this.preferences.putInt(STREAM_WINDOW_HEIGHT, height);
    }

    /**
     * A null layout counts as the empty string before comparing, so null and empty are the same.
     * All three keys are written together when any one of them changes.
     */
    public void updateStreamWindowPosition(int posX, int posY, String monitorLayout) {
        final String layout = monitorLayout == null ? "" : monitorLayout;
        if (this.streamWindowPosX == posX && this.streamWindowPosY == posY && layout.equals(this.streamWindowMonitorLayout)) {
            return;
        }
        this.streamWindowPosX = posX;
        this.streamWindowPosY = posY;
        this.streamWindowMonitorLayout = layout;
        this.preferences.putInt(STREAM_WINDOW_POS_X, posX);
        this.preferences.putInt(STREAM_WINDOW_POS_Y, posY);
        this.preferences.put(STREAM_WINDOW_MONITOR_LAYOUT, layout);
    }

    /**
     * Zeroes size and position through the normal updaters. When they are already zero and the
     * layout is empty, nothing is written.
     */
    public void clearStreamWindowSize() {
        this.updateStreamWindowSize(0, 0);
        this.updateStreamWindowPosition(0, 0, "");
    }

    public Language getAppLanguage() {
        return appLanguage;
    }

    /**
     * The language must not be null, since its toString is written. The loader maps an unreadable
     * stored value back to AUTO.
     */
    public void updateLanguage(Language language) {
        this.appLanguage = language;
        this.preferences.put(APP_LANGUAGE, appLanguage.toString());
    }

    public Theme getAppTheme() {
        return appTheme;
    }

    public void updateAppTheme(Theme theme) {
        this.appTheme = theme;
        this.preferences.put(APP_THEME_MODE, appTheme.toString());
    }

    public boolean useHandheldMode() {
        return this.handheldMode;
    }

    public void updateHandheldMode(boolean handheldMode) {
        this.handheldMode = handheldMode;
        this.preferences.putBoolean(HANDHELD_MODE, handheldMode);
    }

    public boolean showRecentlyPlayedGames() {
        return this.showRecentlyPlayedGames;
    }

    public void updateShowRecentlyPlayedGames(boolean showRecentlyPlayedGames) {
        this.showRecentlyPlayedGames = showRecentlyPlayedGames;
        this.preferences.putBoolean(SHOW_RECENTLY_PLAYED_GAMES, showRecentlyPlayedGames);
    }

    public boolean showWakeUpButton() {
        return this.showWakeUpButton;
    }

    public void updateShowWakeUpButton(boolean showWakeUpButton) {
        this.showWakeUpButton = showWakeUpButton;
        this.preferences.putBoolean(SHOW_WAKE_UP_BUTTON, showWakeUpButton);
    }

    public boolean hideRegisterCard() {
        return this.hideRegisterCard;
    }

    public void updateHideRegisterCard(boolean hideRegisterCard) {
        this.hideRegisterCard = hideRegisterCard;
        this.preferences.putBoolean(HIDE_REGISTER_CARD, hideRegisterCard);
    }

    public int getRecentlyPlayedGamesLastCount() {
        return this.recentlyPlayedGamesLastCount;
    }

    /**
     * Skips the write when the count is unchanged. The loader's default is 0.
     */
    public void updateRecentlyPlayedGamesLastCount(int count) {
        if (this.recentlyPlayedGamesLastCount == count) {
            return;
        }
        this.recentlyPlayedGamesLastCount = count;
        this.preferences.putInt(RECENTLY_PLAYED_GAMES_LAST_COUNT, count);
    }

    /**
     * Changes only memory; the stored borderless setting stays as it was and is read again on the
     * next start.
     */
    public void unsetUseBorderlessFullscreenWithoutSaving() {
        this.useBorderlessFullscreenMode = false;
    }

    /**
     * Stores false, so the populate step, which defaults to true, keeps the flag off on later
     * starts.
     */
    public void disableSettingsShownForTheFirstTime() {
        this.preferences.putBoolean(SETTINGS_SHOWN_FOR_THE_FIRST_TIME, false);
        this.settingsShownForTheFirstTime = false;
    }

    public void disableShowScreenRecordingWarning() {
        this.preferences.putBoolean(SHOWN_SCREEN_RECORDING_WARNING, false);
        this.showScreenRecordingWarning = false;
    }

    /**
     * One-way flag: nothing in the manager sets it back to false, and the loader defaults it to
     * false.
     */
    public void setRenameHintShown() {
        this.preferences.putBoolean(RENAME_HINT_SHOWN, true);
        this.renameHintShown = true;
    }

    public String getVersionCodeCheck() {
        return this.versionCodeCheck;
    }

    /**
     * Writes the new version text; getVersionCodeCheck returns it, and the next start reads it in
     * place of the built-in version.
     */
    public void updateVersionCodeCheck(String versionCode) {
        this.preferences.put(VERSION_CODE_CHECK, versionCode);
        this.versionCodeCheck = versionCode;
    }

    public boolean isStartInFullscreen() {
        return this.startInFullscreen;
    }

    public boolean isShowSplashScreen() {
        return this.showSplashScreen;
    }

    public boolean useBorderlessFullscreenMode() {
        return this.useBorderlessFullscreenMode;
    }

    public boolean useCustomStreamWindowSize() {
        return this.useCustomStreamWindowSize;
    }

    public int getStreamWindowWidth() {
        return this.streamWindowWidth;
    }

    public int getStreamWindowHeight() {
        return this.streamWindowHeight;
    }

    public int getStreamWindowPosX() {
        return this.streamWindowPosX;
    }

    public int getStreamWindowPosY() {
        return this.streamWindowPosY;
    }

    public String getStreamWindowMonitorLayout() {
        // Never returns null; a missing layout reads as the empty string.
        return this.streamWindowMonitorLayout == null ? "" : this.streamWindowMonitorLayout;
    }

    public boolean isSettingsShownForTheFirstTime() {
        return this.settingsShownForTheFirstTime;
    }

    public boolean isShowScreenRecordingWarning() {
        return this.showScreenRecordingWarning;
    }

    public boolean wasRenameHintAlreadyShown() {
        return this.renameHintShown;
    }

    public boolean isVulkanApprovedDevice() {
        return this.isVulkanApprovedDevice;
    }

    public boolean isLinuxTouchDevice() {
        return this.isLinuxTouchDevice;
    }

    /**
     * Serializes the current in-memory model; callers change the model they got from the getter
     * and then call this to persist it.
     */
    public void saveKeyboardPreferenceModel() {
        final String json = this.gson.toJson(this.keyboardPreferenceModel);
        this.preferences.put(KEYBOARD_PREFERENCE_MODEL, json);
    }

    public void saveGamepadMappingModel() {
        final String json = this.gson.toJson(this.gamepadMappingModel);
        this.preferences.put(GAMEPAD_MAPPING_MODEL, json);
    }

    /**
     * Both settings are required; if either is null the method returns without touching memory or
     * the store. The model for the key is created on first use and filled, then the whole
     * customSettings map is serialized to CUSTOM_SETTINGS.
     */
    public void saveCustomSettings(String key,
                                   CustomSettingsModel.Settings localSettings,
                                   CustomSettingsModel.Settings remoteSettings) {
        if (localSettings == null || remoteSettings == null) {
            return;
        }

        CustomSettingsModel customSettingsModel = this.customSettings.getOrDefault(key, new CustomSettingsModel());
        customSettingsModel.addCustomSettings(localSettings, remoteSettings);
        customSettings.put(key, customSettingsModel);
        final String json = this.gson.toJson(this.customSettings);
        this.preferences.put(CUSTOM_SETTINGS, json);
    }

    /**
     * Returns null both when no model exists for the key and when one exists but holds neither a
     * local nor a remote setting.
     */
    public CustomSettingsModel getCustomSettingModel(String key) {
        CustomSettingsModel customSettingsModel = this.customSettings.getOrDefault(key, null);
        if (customSettingsModel == null) {
            return null;
        }
        if (customSettingsModel.getCustomSettings(CustomSettingsModel.ConnectionType.LOCAL) == null &&
                customSettingsModel.getCustomSettings(CustomSettingsModel.ConnectionType.REMOTE) == null) {
            return null;
        }
        return customSettingsModel;
    }

    /**
     * Unlike getCustomSettingModel, this returns the settings for one connection type even when
     * the other type has none.
     */
    public CustomSettingsModel.Settings getCustomSettingForConnectionType(String key, CustomSettingsModel.ConnectionType connectionType) {
        CustomSettingsModel customSettingsModel = this.customSettings.getOrDefault(key, null);
        if (customSettingsModel == null) {
            return null;
        }

        return customSettingsModel.getCustomSettings(connectionType);
    }

    /**
     * Writes only when an entry was actually removed.
     */
    public void deleteCustomSettings(String key) {
        CustomSettingsModel removedCustomSettingsModel = this.customSettings.remove(key);
        if (removedCustomSettingsModel == null) {
            return;
        }
        final String json = this.gson.toJson(this.customSettings);
        this.preferences.put(CUSTOM_SETTINGS, json);
    }

    /*
     * Returns the stored login passcode of the given console, or null when no valid one is stored.
     */
    @Nullable
    public String getConsoleLoginPin(@Nullable PSRegistrationModel psRegistrationModel) {
        if (psRegistrationModel == null) {
            return null;
        }
        // The key is built from the account id and the console, as in consoleLoginPinKey. A stored
        // value that is not four digits is treated as absent.
        final String pin = this.consoleLoginPins.get(consoleLoginPinKey(psRegistrationModel));
        return isConsoleLoginPin(pin) ? pin : null;
    }

    /**
     * A four-digit pin is stored; anything else, such as null, '123' or '12a4', removes the entry.
     * Saving '0420' over '0420' writes nothing, and so does saving null where no pin existed.
     */
    public void saveConsoleLoginPin(@Nullable PSRegistrationModel psRegistrationModel,
                                    @Nullable String pin) {
        if (psRegistrationModel == null) {
            return;
        }

        final String key = consoleLoginPinKey(psRegistrationModel);
        // Map.put returns the previous value, so comparing it with the new pin shows whether
        // anything changed. Map.remove returns non-null only when an entry existed.
        final boolean changed = isConsoleLoginPin(pin)
                ? !Objects.equals(pin, this.consoleLoginPins.put(key, pin))
                : this.consoleLoginPins.remove(key) != null;
        if (!changed) {
            return;
        }

        this.saveConsoleLoginPins();
    }

    /*
     * Use VAAPI by default on Steam Decks
     */
    public VideoDecoderType getDefaultDecoderType() {
        // If this is a Steam Deck always use VAAPI
        if (this.isSteamDeck) {
            // isSteamDeck is filled in createAndPopulateRemoteModel just before this method is
            // first used there as the stored decoder's default.
            return VideoDecoderType.VAAPI;
        }

        // Always default to hardware default decoders
        return VideoDecoderType.HARDWARE_AUTO;
    }

    /**
     * Ignores a null screen. It builds a ScreenInfoModel from the screen and writes it only when
     * it differs from the held one by equals.
     */
    public void storeScreenInformation(Screen screen) {
        if (screen == null) {
            return;
        }
        final ScreenInfoModel currentScreenInfoModel = new ScreenInfoModel(screen);
        if (Objects.equals(this.screenInfoModel, currentScreenInfoModel)) {
            return;
        }
        this.screenInfoModel = currentScreenInfoModel;
        final String json = this.gson.toJson(this.screenInfoModel);
        this.preferences.put(SCREEN_INFO, json);
    }

    @Nullable
    public ScreenInfoModel getScreenInfoModel() {
        return this.screenInfoModel;
    }

    /**
     * Writes the argument directly, as do the two updaters below, rather than reading the value
     * back from the model.
     */
    public void updateDisableAllKeyboardInputs(boolean disableAllKeyboardInputs) {
        remotePreferenceModel.setDisableAllKeyboardInputs(disableAllKeyboardInputs);
        this.preferences.putBoolean(DISABLE_ALL_KEYBOARD_INPUTS, disableAllKeyboardInputs);
    }

    public void updateEnableGyroReset(boolean enableGyroReset) {
        remotePreferenceModel.setEnableGyroReset(enableGyroReset);
        this.preferences.putBoolean(ENABLE_GYRO_RESET, enableGyroReset);
    }

    public void updateWifiAccessPointLock(boolean wifiAccessPointLock) {
        remotePreferenceModel.setWifiAccessPointLockEnabled(wifiAccessPointLock);
        this.preferences.putBoolean(WIFI_ACCESS_POINT_LOCK, wifiAccessPointLock);
    }

    public CloudSyncModel getCloudSyncModel() {
        return cloudSyncModel;
    }

    /**
     * Off macOS this does nothing, not even keep the model in memory. On macOS the model is
     * stored, and turning sync off also deletes the keychain entry. Turning sync on writes nothing
     * to the keychain here; the entry is written on the next profile save.
     */
    public void saveCloudSyncModel(CloudSyncModel cloudSyncModel) {
        if (!PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            Logger.info("saveCloudSyncModel() no-op on non-macOS platforms");
            return;
        }

        // The model is kept and stored before the delete attempt, so a keychain failure still
        // leaves sync recorded as off.
        this.cloudSyncModel = cloudSyncModel;
        final String json = this.gson.toJson(cloudSyncModel);
        this.preferences.put(CLOUD_SYNC_MODEL, json);

        // If cloud sync got disabled, delete the psProfiles blob from iCloud Keychain
        if (!cloudSyncModel.isEnableCloudSync()) {
            try {
                MacCloudSyncUtil.nativeDeleteCloudJson(MAC_OS_SERVICE, MAC_OS_ACCOUNT);
            } catch (Throwable t) {
                Logger.error(t, "Failed to delete psProfiles from iCloud Keychain");
            }
        }
    }

    /*
     * macOS specific. Deletes the psProfiles blob from iCloud Keychain
     */
    public static void deletePsProfilesFromCloud() {
        if (!PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            Logger.info("deletePsProfilesFromCloud() no-op on non-macOS platforms");
            return;
        }
        // Errors are logged, never thrown. A false result from the native call is only logged as a
        // warning.
        try {
            boolean ok = MacCloudSyncUtil.nativeDeleteCloudJson(MAC_OS_SERVICE, MAC_OS_ACCOUNT);
            if (ok) {
                Logger.info("Successfully deleted psProfiles from iCloud Keychain");
            } else {
                Logger.warn("Failed to delete psProfiles from iCloud Keychain");
            }
        } catch (Throwable t) {
            Logger.error(t, "Exception while deleting psProfiles from iCloud Keychain");
        }
    }

    /**
     * Chooses by platform and availability. macOS with Metal gives METAL. Windows gives D3D12 when
     * offered, else D3D11 when available. Anything else, including Windows with neither, gives
     * VULKAN_COMPATIBILITY.
     */
    public static VideoRenderingType getStandardDefaultVideoRenderingType() {
        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) &&
            GraphicsApiSupport.METAL.isAvailable()) {
            return VideoRenderingType.METAL;
        }
        if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
            if (D3D12Support.isOffered()) {
                return VideoRenderingType.D3D12;
            } else if (GraphicsApiSupport.D3D11.isAvailable()) {
                return VideoRenderingType.D3D11;
            }
        }
        return VideoRenderingType.VULKAN_COMPATIBILITY;
    }

    public static Resolution getStandardDefaultResolution() {
        return Resolution.BEST;
    }

    @NotNull
    private static PrefStore getPrefStore() {
        // Both files sit in AppPathUtil's storage directory. The routing store sends each key in
        // secureKeys to secure.json and every other key to prefs.json.
        final Path baseDir = AppPathUtil.getStoragePath();

        PrefStore normalFile = new JsonFilePrefStore(baseDir.resolve("prefs.json"));
        PrefStore secureFile = new JsonFilePrefStore(baseDir.resolve("secure.json"));

        // Seven keys: the encrypted access details, profiles, tokens and passcodes, plus the
        // random key, IV and salt used to encrypt them. All of them live together in secure.json.
        Set<String> secureKeys = Set.of(ACCESS_DETAILS,
                PS_REMOTE_PROFILES,
                PSN_REMOTE_TOKENS,
                CONSOLE_LOGIN_PINS,
                RANDOM_VALUE,
                IV_VALUE,
                SALT_VALUE);

        return new KeyRoutedPrefStore(normalFile, secureFile, secureKeys);
    }

    /**
     * Encrypts the JSON with the password that getSecretRandomValue mixes; when CryptoUtil.getKey
     * returns null the empty string is passed instead. The object is also cached, so
     * getAccessDetails does not decrypt again.
     */
    public void saveAccessDetails(AccessDetails accessDetails) {
        final String secret = CryptoUtil.getKey();
        final String randomKey = this.getOrCreateSecretRandomKey();
        final String secretRandomValue = secret == null ? "" : getSecretRandomValue(secret, randomKey);

        final String details = this.gson.toJson(accessDetails);
        final String encryptedProfiles = this.encrypt(details, secretRandomValue);
        this.preferences.put(ACCESS_DETAILS, encryptedProfiles);
        this.accessDetails = accessDetails;
    }

    /**
     * Stores the empty string rather than removing the key, and clears the cache. The next
     * getAccessDetails call therefore tries to decrypt that empty value.
     */
    public void deleteAccessDetails() {
        this.preferences.put(ACCESS_DETAILS, "");
        this.accessDetails = null;
    }

    /**
     * True when OPEN_SAFETY is absent or empty. saveOpenDetails sets it and deleteOpenDetails
     * clears it, so a caller that saves before a step and deletes after it sees false on the next
     * start if the process ended in between.
     */
    public boolean wasOpenedSuccessfully() {
        return this.preferences.get(OPEN_SAFETY, "").isEmpty();
    }

    public void saveOpenDetails() {
        this.preferences.put(OPEN_SAFETY, "OPEN");
    }

    public void deleteOpenDetails() {
        this.preferences.put(OPEN_SAFETY, "");
    }

    /**
     * Returns the cached object when one is set. Otherwise it decrypts and parses ACCESS_DETAILS.
     * A failed decryption gives null text, which Gson returns as null, and parse errors are
     * caught. The result is then null and nothing is cached, so the next call tries again.
     */
    public AccessDetails getAccessDetails() {
        if (this.accessDetails != null) {
            return this.accessDetails;
        }

        final String secret = CryptoUtil.getKey();
        final String randomKey = this.getOrCreateSecretRandomKey();
        final String secretRandomValue = secret == null ? "" : getSecretRandomValue(secret, randomKey);

        final String accessDetailsValue = this.preferences.get(ACCESS_DETAILS, "");
        final String decryptedAccessDetails = this.decrypt(accessDetailsValue, secretRandomValue);
        try {
            this.accessDetails = this.gson.fromJson(decryptedAccessDetails, AccessDetails.class);
        } catch (Exception e) {
            this.accessDetails = null;
        }

        return this.accessDetails;
    }

    /**
     * Each listener runs on the caller's thread in registration order. An exception from one is
     * logged and the rest still run.
     */
    private void notifyTokenInfoChangeListeners() {
        for (Runnable listener : this.tokenInfoChangeListeners) {
            try {
                listener.run();
            } catch (Exception e) {
                Logger.error(e, "Token info change listener failed");
            }
        }
    }

    /**
     * Uses the same derivation as every other encrypted value, so all encrypted keys share one
     * password, salt and IV.
     */
    private void saveTokenModel(TokenModel tokenModel) {
        final String secret = CryptoUtil.getKey();
        final String randomKey = this.getOrCreateSecretRandomKey();
        final String secretRandomValue = secret == null ? "" : getSecretRandomValue(secret, randomKey);
        final String tokens = this.gson.toJson(tokenModel);
        final String encryptedTokens = this.encrypt(tokens, secretRandomValue);
        this.preferences.put(PSN_REMOTE_TOKENS, encryptedTokens);
    }

    /**
     * Same encryption path as the tokens, but the result goes to PSN_RECENT_PLAYED_GAMES, which is
     * routed to prefs.json.
     */
    private void saveRecentPlayedGameModel(RecentPlayedGameModel recentPlayedGameModel) {
        final String secret = CryptoUtil.getKey();
        final String randomKey = this.getOrCreateSecretRandomKey();
        final String secretRandomValue = secret == null ? "" : getSecretRandomValue(secret, randomKey);
        final String recentPlayedGames = this.gson.toJson(recentPlayedGameModel);
        final String encryptedRecentPlayedGames = this.encrypt(recentPlayedGames, secretRandomValue);
        this.preferences.put(PSN_RECENT_PLAYED_GAMES, encryptedRecentPlayedGames);
    }

    /**
     * Passes a copy, so the export never sees later changes to the list.
     */
    public void exportRegisteredConsolesForIntegration() {
        ConsoleCatalogExport.update(new ArrayList<>(this.psRegistrationModels));
    }

    /**
     * Every add and delete path goes through here, which selects the last profile in the list.
     */
    private void handlePsRegistrationModelsChange() {
        this.savePsRegistrationModels(true);
    }

    /**
     * The flag only controls whether the selected index is rewritten; encryption, export and
     * keychain save happen on every call.
     */
    private void savePsRegistrationModels(boolean selectNewestRegistration) {
        final String secret = CryptoUtil.getKey();
        final String randomKey = this.getOrCreateSecretRandomKey();
        final String secretRandomValue = secret == null ? "" : getSecretRandomValue(secret, randomKey);
        // The JSON is built from a copy of the list. It is encrypted for the local store and sent
        // unencrypted to the keychain, which is why the cloud read in
        // loadRemotePlayProfilePreferences parses without decrypting.
        final String profilesJson = this.gson.toJson(new ArrayList<>(this.psRegistrationModels));
        final String encryptedProfiles = this.encrypt(profilesJson, secretRandomValue);
        if (selectNewestRegistration) {
            // size() - 1 points at the newest profile after an append; with an empty list this
            // stores -1.
            this.preferences.putInt(SELECTED_PS_PROFILE_INDEX, this.psRegistrationModels.size() - 1);
        }
        // If encryption failed, the previously stored profiles stay as they were, while the
        // selected index above has already been written.
        if (encryptedProfiles != null) {
            this.preferences.put(PS_REMOTE_PROFILES, encryptedProfiles);
        }
        // Runs on every save, including when encryption failed, since it reads the in-memory list.
        this.exportRegisteredConsolesForIntegration();

        // macOS specific: Save the psProfiles blob to iCloud Keychain
        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)
                && this.cloudSyncModel != null
                && this.cloudSyncModel.isEnableCloudSync()) {
            // Keychain errors are logged and never undo the local save above.
            try {
                boolean ok = MacCloudSyncUtil.nativeSaveCloudJson(
                        MAC_OS_SERVICE,
                        MAC_OS_ACCOUNT,
                        profilesJson
                );
                if (!ok) {
                    Logger.warn("Failed to save psProfiles to iCloud Keychain");
                }
            } catch (Throwable t) {
                Logger.error(t, "Exception while saving psProfiles to iCloud Keychain");
            }
        }
    }

    /*
     * function for populating preferences and its models
     */
    private void createAndPopulatePreferences() {
        // Order matters. cloudSyncModel must be loaded before loadRemotePlayProfilePreferences
        // reads it, and createAndPopulateRemoteModel sets the device flags that
        // getDefaultDecoderType and later defaults read.
        this.appLanguage = createAndPopulateAppLanguage();
        this.appTheme = createAndPopulateAppTheme();
        this.handheldMode = createAndPopulateHandheldMode();
        this.remotePreferenceModel = createAndPopulateRemoteModel();
        this.keyboardPreferenceModel = createAndPopulateKeyboardPreferenceModel();
        this.gamepadMappingModel = createAndPopulateGamepadMappingModel();
        this.cachedIpAddressModel = createAndPopulateCachedDirectIpAddresses();
        this.cloudSyncModel = createAndPopulateCloudSyncModel();
        this.loadRemotePlayProfilePreferences();
        this.tokenModel = populateTokenModel();
        this.recentPlayedGameModel = populateRecentPlayedGameModel();
        this.screenInfoModel = populateScreenInfoModel();
        this.populateStartInFullscreen();
        this.populateShowSplashScreen();
        this.populateUseBorderlessFullscreen();
        this.populateCustomStreamWindowSize();
        this.populateIsSettingsShownForTheFirstTime();
        this.populateIsSettingsShowScreenRecordingWarning();
        this.populateRenameHintShown();
        this.populateCustomSettings();
        this.populateConsoleLoginPins();
        this.populateCachedVersionCode();
        this.populateRecentlyPlayedGames();
        this.populateConsoleListActions();
    }

    private void populateRecentlyPlayedGames() {
        // Recently played games are shown by default, and the last count starts at 0.
        this.showRecentlyPlayedGames = this.preferences.getBoolean(SHOW_RECENTLY_PLAYED_GAMES, true);
        this.recentlyPlayedGamesLastCount = this.preferences.getInt(RECENTLY_PLAYED_GAMES_LAST_COUNT, 0);
    }

    private void populateConsoleListActions() {
        this.showWakeUpButton = this.preferences.getBoolean(SHOW_WAKE_UP_BUTTON, false);
        this.hideRegisterCard = this.preferences.getBoolean(HIDE_REGISTER_CARD, false);
    }

    private void populateStartInFullscreen() {
        this.startInFullscreen = this.preferences.getBoolean(START_IN_FULLSCREEN, false);
    }

    private void populateShowSplashScreen() {
        // The splash screen defaults to on everywhere except macOS.
        this.showSplashScreen = this.preferences.getBoolean(SHOW_SPLASH_SCREEN, !PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM));
    }

    private void populateUseBorderlessFullscreen() {
        this.useBorderlessFullscreenMode = this.preferences.getBoolean(USE_BORDERLESS_FULLSCREEN, false);
    }

    private void populateCustomStreamWindowSize() {
        this.useCustomStreamWindowSize = this.preferences.getBoolean(USE_CUSTOM_STREAM_WINDOW_SIZE, false);
        this.streamWindowWidth = this.preferences.getInt(STREAM_WINDOW_WIDTH, 0);
        this.streamWindowHeight = this.preferences.getInt(STREAM_WINDOW_HEIGHT, 0);
        this.streamWindowPosX = this.preferences.getInt(STREAM_WINDOW_POS_X, 0);
        this.streamWindowPosY = this.preferences.getInt(STREAM_WINDOW_POS_Y, 0);
        this.streamWindowMonitorLayout = this.preferences.get(STREAM_WINDOW_MONITOR_LAYOUT, "");
    }

    private void populateIsSettingsShownForTheFirstTime() {
        // Defaults to true, so a new install keeps showing settings until
        // disableSettingsShownForTheFirstTime stores false.
        this.settingsShownForTheFirstTime = this.preferences.getBoolean(SETTINGS_SHOWN_FOR_THE_FIRST_TIME, true);
    }

    private void populateIsSettingsShowScreenRecordingWarning() {
        this.showScreenRecordingWarning = this.preferences.getBoolean(SHOWN_SCREEN_RECORDING_WARNING, true);
    }

    private void populateRenameHintShown() {
        this.renameHintShown = this.preferences.getBoolean(RENAME_HINT_SHOWN, false);
    }

    private void populateCachedVersionCode() {
        // With nothing stored, the current PSPLAY_VERSION_CODE is used, so a fresh install
        // compares equal to the running version.
        this.versionCodeCheck = this.preferences.get(VERSION_CODE_CHECK, PSPLAY_VERSION_CODE);
    }

    private Language createAndPopulateAppLanguage() {
        Language language;
        try {
            // An unknown stored name makes valueOf throw. The exception is caught, logged and
            // mapped to AUTO.
            language = Language.valueOf(this.preferences.get(APP_LANGUAGE, Language.AUTO.toString()));
        } catch (Exception e) {
            Logger.error(e, "Could not load app language");
            language = Language.AUTO;
        }
        return language;
    }

    private Theme createAndPopulateAppTheme() {
        Theme theme;
        try {
            // Linux defaults to the light theme, other platforms to the automatic theme
            final String defaultValue;
            if (PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM)) {
                defaultValue = Theme.LIGHT.toString();
            } else {
                defaultValue = Theme.AUTO.toString();
            }

            // Linux defaults to LIGHT and other platforms to AUTO; the catch repeats the same
            // choice for unreadable values.
            theme = Theme.valueOf(this.preferences.get(APP_THEME_MODE, defaultValue));
        } catch (Exception e) {
            Logger.error(e, "Could not load app theme");
            if (PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM)) {
                theme = Theme.LIGHT;
            } else {
                theme = Theme.AUTO;
            }
        }
        return theme;
    }

    /**
     * Handheld mode defaults to off on macOS and to on everywhere else.
     */
    private boolean createAndPopulateHandheldMode() {
        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            return this.preferences.getBoolean(HANDHELD_MODE, false);
        }
        return this.preferences.getBoolean(HANDHELD_MODE, true);
    }

    /**
     * Everything sits inside one try. storedEnum already absorbs bad enum text, so the catch only
     * fires on other failures. In that case every property after the failing step keeps whatever a
     * new RemotePreferenceModel starts with.
     */
    private RemotePreferenceModel createAndPopulateRemoteModel() {
        RemotePreferenceModel remotePreferenceModel = new RemotePreferenceModel();
        try {
            // Establish the device identification for this session
            this.establishDeviceIdentification();
            // These flags come from SystemIdentifierUtil after establishDeviceIdentification has
            // applied an identification, so they reflect the stored or freshly probed device.
            this.isVulkanApprovedDevice = SystemIdentifierUtil.isVulkanApprovedDevice();
            this.isSteamDeck = SystemIdentifierUtil.isSteamDeck();
            this.isAsusRogAlly = SystemIdentifierUtil.isRogAlly();
            this.isLegionGo = SystemIdentifierUtil.isLegionGo();
            // Only the isSteamDeck flag counts as a Linux touch device here; the mouse-mode
            // default below reads it.
            this.isLinuxTouchDevice = this.isSteamDeck;

            // Set resolution
            remotePreferenceModel.setResolution(
                    storedEnum(REMOTE_RESOLUTION, getStandardDefaultResolution()));

            // Set fps
            remotePreferenceModel.setFps(storedEnum(REMOTE_FPS, Fps.HIGH));

            // Set bitrate, auto by default
            remotePreferenceModel.setBitrate(storedEnum(REMOTE_BITRATE, Bitrate.AUTO));

            // Manual bitrate value
            remotePreferenceModel.setManualBitrateValue(this.preferences.getInt(REMOTE_MANUAL_BITRATE, 15000));

            // Set automatic remote connection
            remotePreferenceModel.setRemoteConnection(this.preferences.getBoolean(REMOTE_REMOTE_CONNECTION, true));

            // Set video format
            remotePreferenceModel.setVideoFormat(createAndPopulateVideoFormat());

            // Set ambient background mode
            remotePreferenceModel.setAmbientBackgroundMode(storedEnum(REMOTE_AMBIENT_BACKGROUND_MODE, AmbientBackgroundMode.EDGE_EXTEND));

            // Set the video decoder type
            if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
                // On macOS the stored decoder is ignored and HARDWARE_AUTO is always used;
                // updateVideoDecoderType still writes the key.
                remotePreferenceModel.setVideoDecoderType(VideoDecoderType.HARDWARE_AUTO);
            } else {
                // Elsewhere the default comes from getDefaultDecoderType, which reads the
                // isSteamDeck flag set just above.
                remotePreferenceModel.setVideoDecoderType(storedEnum(REMOTE_VIDEO_DECODER_TYPE, this.getDefaultDecoderType()));
            }

            // Set video rendering type
            remotePreferenceModel.setVideoRenderingType(
                    storedEnum(REMOTE_VIDEO_RENDERING_TYPE, getStandardDefaultVideoRenderingType()));

            // If D3D12 was stored on a machine where D3D12 is not offered then fall back to the
            // standard default rendering type
            if (remotePreferenceModel.getVideoRenderingType() == VideoRenderingType.D3D12 && !D3D12Support.isOffered()) {
                // Example: a stored D3D12 renderer on a machine where D3D12Support.isOffered() is
                // false becomes the standard default, D3D11 or VULKAN_COMPATIBILITY. This lasts
                // for the session only, since nothing is written back.
                Logger.info("Stored D3D12 renderer is not available on this machine; serving {}",
                        getStandardDefaultVideoRenderingType());
                remotePreferenceModel.setVideoRenderingType(getStandardDefaultVideoRenderingType());
            }

            // The D3D12 decoder is only paired with the D3D12 renderer
            if (remotePreferenceModel.getVideoDecoderType() == VideoDecoderType.D3D12 &&
                    remotePreferenceModel.getVideoRenderingType() != VideoRenderingType.D3D12) {
                // Runs after the renderer fallback above, so a D3D12 decoder whose renderer just
                // fell back is also reset. As with the renderer, the change is not written back.
                remotePreferenceModel.setVideoDecoderType(VideoDecoderType.HARDWARE_AUTO);
            }

            // Set async rendering, disabled by default
            remotePreferenceModel.setUseAsyncRendering(this.preferences.getBoolean(REMOTE_USE_ASYNC_RENDERING,
                            false));

            // Set audio buffer size
            remotePreferenceModel.setAudioBufferSize(storedEnum(REMOTE_AUDIO_BUFFER_SIZE, AudioBufferSize.LARGE));

            // Set microphone enable on start
            remotePreferenceModel.setMicEnabledOnStart(this.preferences.getBoolean(REMOTE_MIC_ENABLED_ON_START, false));

            // Set fallback audio engine default
            remotePreferenceModel.setUseFallbackAudioEngine(this.preferences.getBoolean(REMOTE_FALLBACK_AUDIO_ENGINE, false));

            // Set stream overlay transparency
            remotePreferenceModel.setOverlayTransparency(this.preferences.getInt(REMOTE_STREAM_OVERLAY_TRANSPARENCY, 100));

            // Set show microphone button
            remotePreferenceModel.setShowMicrophoneButton(this.preferences.getBoolean(REMOTE_SHOW_MICROPHONE_BUTTON, true));

            // Set show aspect ratio button
            remotePreferenceModel.setShowAspectRatioButton(this.preferences.getBoolean(REMOTE_SHOW_ASPECT_RATIO_BUTTON, true));

            // Set show volume buttons
            remotePreferenceModel.setShowVolumeButtons(this.preferences.getBoolean(REMOTE_SHOW_VOLUME_BUTTONS, true));

            // Set show stream performance overlay
            remotePreferenceModel.setShowStreamPerformanceOverlay(this.preferences.getBoolean(REMOTE_SHOW_STREAM_PERFORMANCE_OVERLAY, false));

            // Set disable audio processing
            remotePreferenceModel.setDisableAudioProcessing(this.preferences.getBoolean(REMOTE_DISABLE_AUDIO_PROCESSING, false));

            // Set hide touchpad
            remotePreferenceModel.setHideTouchpad(this.preferences.getBoolean(REMOTE_HIDE_TOUCHPAD, false));

            // Set hide stream overlay
            remotePreferenceModel.setHideStreamOverlay(this.preferences.getBoolean(REMOTE_HIDE_STREAM_OVERLAY, false));

            // Set show touchpad
            remotePreferenceModel.setUseTouchpad(this.preferences.getBoolean(REMOTE_USE_TOUCHPAD, true));

            // Set touchpad width to full
            remotePreferenceModel.setTouchpadWidth(storedEnum(REMOTE_TOUCHPAD_WIDTH, TouchpadWidth.FULL));

            // Set end stream shortcut
            remotePreferenceModel.setEndStreamShortcut(this.preferences.getBoolean(REMOTE_END_STREAM_SHORTCUT, false));

            // Set always request key frame
            remotePreferenceModel.setAlwaysRequestKeyFrame(this.preferences.getBoolean(ALWAYS_REQUEST_KEY_FRAME, false));

            // Set focus stream window
            remotePreferenceModel.setFocusStreamWindow(this.preferences.getBoolean(FOCUS_STREAM_WINDOW, true));

            // Set gamepad refresh rate mode
            remotePreferenceModel.setGamepadRefreshRate(
                    storedEnum(GAMEPAD_REFRESH_RATE, GamepadRefreshRate.HIGH));

            // Set video frame buffer rate
            remotePreferenceModel.setVideoFrameBufferRate(
                    storedEnum(VIDEO_FRAME_BUFFER_RATE, VideoFrameBufferRate.FEW));

            // Set hevc enabled
            remotePreferenceModel.setHevcEnabled(this.preferences.getBoolean(USE_HEVC, true));

            // Set HDR enabled
            remotePreferenceModel.setHdrEnabled(this.preferences.getBoolean(USE_HDR, false));

            // Set haptic feedback mode
            remotePreferenceModel.setHapticFeedbackMode(storedEnum(HAPTIC_FEEDBACK_MODE, HapticFeedbackMode.ENABLED));

            // Set light bar behavior
            remotePreferenceModel.setLightBarBehaviorMode(storedEnum(LIGHT_BAR_BEHAVIOR_MODE, LightBarBehaviorMode.CONTROLLER_ONLY));

            // Set haptic vibration feedback intensity
            remotePreferenceModel.setHapticFeedbackVibrationIntensity(storedEnum(HAPTIC_FEEDBACK_VIBRATION_INTENSITY, HapticFeedbackVibrationIntensity.WEAK));

            // Set multiplayer support enabled by default
            remotePreferenceModel.setMultiplayerEnabled(this.preferences.getBoolean(MULTIPLAYER_SUPPORT, true));

            // Set gamepad navigation on dialogs
            remotePreferenceModel.setDialogGamepadNavigationEnabled(this.preferences.getBoolean(DIALOG_GAMEPAD_NAVIGATION, true));

            // Set raw touch input
            remotePreferenceModel.setRawTouchInputEnabled(this.preferences.getBoolean(RAW_TOUCH_INPUT, false));

            // Set use rumble
            remotePreferenceModel.setRumbleEnabled(this.preferences.getBoolean(RUMBLE_MODE, true));

            // Set adaptive triggers
            remotePreferenceModel.setUseAdaptiveTriggers(this.preferences.getBoolean(ADAPTIVE_TRIGGERS, true));

            // Set bluetooth haptic feedback
            remotePreferenceModel.setUseBluetoothHapticFeedback(this.preferences.getBoolean(BLUETOOTH_HAPTIC_FEEDBACK, true));

            // Set Steam trackpads to be used as the touchpad
            remotePreferenceModel.setUseSteamTrackpadsAsTouchpad(this.preferences.getBoolean(STEAM_TRACKPADS_AS_TOUCHPAD, true));

            // Set use controller motion sensors
            remotePreferenceModel.setUseControllerMotionSensors(this.preferences.getBoolean(CONTROLLER_MOTION_SENSORS, false));

            // Set unknown handheld motion mapping
            remotePreferenceModel.setUnknownHandheldMotionMapping(storedEnum(UNKNOWN_HANDHELD_MOTION_MAPPING, HandheldMotionMapping.OFF));

            // Set advanced handheld features, enabled by default on known handhelds
            remotePreferenceModel.setAdvancedHandheldFeaturesEnabled(this.preferences.getBoolean(ADVANCED_HANDHELD_FEATURES, isSteamDeck || isAsusRogAlly || isLegionGo));

            // Set vertical handheld gyro mode enabled
            remotePreferenceModel.setVerticalHandheldGyroModeEnabled(this.preferences.getBoolean(VERTICAL_GYRO_HANDHELD_MODE, false));

            // Set prevent screen saver
            remotePreferenceModel.setPreventScreenSaver(this.preferences.getBoolean(PREVENT_SCREEN_SAVER, false));

            // Use mouse mode by default unless it's a Linux touch device
            remotePreferenceModel.setUseMouseMode(this.preferences.getBoolean(USE_MOUSE_MODE_LINUX, !this.isLinuxTouchDevice));

            // Enable Vulkan V-Sync by default
            remotePreferenceModel.setVulkanRenderingVsync(this.preferences.getBoolean(RENDERING_VSYNC, true));

            // Frame pacing and frame generation both default to OFF when nothing is stored.
            remotePreferenceModel.setFramePacingMode(storedEnum(VIDEO_RENDERING_FRAME_PACING, FramePacingMode.OFF));

            remotePreferenceModel.setFrameGeneration(
                    storedEnum(VIDEO_RENDERING_FRAME_GENERATION, FrameGeneration.OFF));

            // Neural rendering is only set when a choice is stored, otherwise it stays unset
            remotePreferenceModel.setNeuralRendering(
                    this.preferences.exists(VIDEO_NEURAL_RENDERING)
                            ? storedEnum(VIDEO_NEURAL_RENDERING, NeuralRendering.OFF.name(), NeuralRendering.OFF)
                            : null);

            // Load every DLSS 5 developer setting on its own, one preference key per setting
            for (Dlss5DeveloperSetting setting : Dlss5DeveloperSetting.values()) {
                // The stored float is not used as read. choiceOf maps it to one of the setting's
                // choices, and the model gets that choice's value, so a stored number that is no
                // longer offered is replaced by whatever choiceOf returns.
                final float stored = this.preferences.getFloat(setting.preferenceKey(), setting.defaultValue());
                remotePreferenceModel.setNeuralDeveloperSetting(
                        setting, setting.choiceOf(stored).value());
            }

            // Load every DLSS 4.5 setting on its own, one preference key per setting
            for (Dlss45Setting setting : Dlss45Setting.values()) {
                // Same pattern as above: each setting's own key and default, normalised through
                // choiceOf.
                final float stored = this.preferences.getFloat(setting.preferenceKey(), setting.defaultValue());
                remotePreferenceModel.setDlss45Setting(setting, setting.choiceOf(stored).value());
            }

            // Load every RTX Video value on its own, one preference key per setting
            for (RtxVideoSetting setting : RtxVideoSetting.values()) {
                // Reads each value's own key, or its default, and keeps only the value of the
                // choice that choiceOf returns.
                final float stored = this.preferences.getFloat(setting.preferenceKey(), setting.defaultValue());
                remotePreferenceModel.setRtxVideoSetting(setting, setting.choiceOf(stored).value());
            }

            // Load every RTX Video switch on its own, one preference key per switch
            for (RtxVideoSwitchSetting setting : RtxVideoSwitchSetting.values()) {
                // Switches come back through choiceOf too, so only one of their defined values
                // reaches the model.
                final float stored = this.preferences.getFloat(setting.preferenceKey(), setting.defaultValue());
                remotePreferenceModel.setRtxVideoSwitchSetting(setting, setting.choiceOf(stored).value());
            }

            // Load the Apple VSR switches on their own, one preference key per switch
            for (AppleVsrSwitchSetting setting : AppleVsrSwitchSetting.values()) {
                // Each switch key is read with its default and normalised through choiceOf before
                // it is set.
                final float stored = this.preferences.getFloat(setting.preferenceKey(), setting.defaultValue());
                remotePreferenceModel.setAppleVsrSwitchSetting(setting, setting.choiceOf(stored).value());
            }

            // Load the adjustable Apple VSR values on their own, one preference key per setting
            for (AppleVsrSetting setting : AppleVsrSetting.values()) {
                // The last per-setting loop; as with the others, a missing key gives the setting's
                // defaultValue before choiceOf.
                final float stored = this.preferences.getFloat(setting.preferenceKey(), setting.defaultValue());
                remotePreferenceModel.setAppleVsrSetting(setting, setting.choiceOf(stored).value());
            }

            // Set error concealment, disabled by default
            remotePreferenceModel.setErrorConcealmentEnabled(
                    this.preferences.getBoolean(ERROR_CONCEALMENT, false));

            // Set bitstream parsing, enabled by default
            remotePreferenceModel.setBitstreamParsingEnabled(
                    this.preferences.getBoolean(BITSTREAM_PARSING, true));

            // Set software decoder fallback
            remotePreferenceModel.setSoftwareDecoderFallbackEnabled(this.preferences.getBoolean(SOFTWARE_DECODER_FALLBACK, false));

            // Set Vulkan Rendering Preset
            remotePreferenceModel.setVulkanRenderingPreset(storedEnum(VULKAN_RENDERING_PRESET, VulkanRenderingPreset.FAST));

            // FSR upscaling defaults to OFF and sharpening to 0.2f; the sharpening float is set as
            // read, without choiceOf.
            remotePreferenceModel.setFsrUpscaling(
                    storedEnum(FSR_UPSCALING, FsrUpscaling.OFF));

            // Read as a raw float and passed to the setter unchanged; updateFsrSharpening writes
            // back what the model holds.
            remotePreferenceModel.setFsrSharpeningValue(
                    this.preferences.getFloat(FSR_SHARPENING_PARAM_VALUE, 0.2f));

            // Custom shader file, empty when none is set
            remotePreferenceModel.setCustomShaderFile(this.preferences.get(CUSTOM_SHADER_FILE, ""));

            remotePreferenceModel.setMetalSuperResolution(
                    storedEnum(METAL_SUPER_RESOLUTION, MetalSuperResolution.DISABLED));

            // The default makes the app ask the user what to do when a stream ends.
            remotePreferenceModel.setActionOnStreamTermination(
                    storedEnum(ACTION_ON_STREAM_TERMINATION, ActionOnStreamTermination.ASK_USER));

            // On macOS, default to performance mode instead of turbo
            remotePreferenceModel.setOperatingMode(
                    storedEnum(OPERATING_MODE, PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)
                            ? OperatingMode.PERFORMANCE
                            : OperatingMode.TURBO));

            // Set verbose logging (debug logs)
            remotePreferenceModel.setVerboseLoggingEnabled(this.preferences.getBoolean(VERBOSE_LOGGING, false));

            // Disable all keyboard inputs
            remotePreferenceModel.setDisableAllKeyboardInputs(this.preferences.getBoolean(DISABLE_ALL_KEYBOARD_INPUTS, false));

            // Enable gyro reset
            remotePreferenceModel.setEnableGyroReset(this.preferences.getBoolean(ENABLE_GYRO_RESET, true));
            remotePreferenceModel.setWifiAccessPointLockEnabled(this.preferences.getBoolean(WIFI_ACCESS_POINT_LOCK, false));

            // Last property; audio volume mode defaults to MAXIMUM.
            remotePreferenceModel.setAudioVolumeMode(storedEnum(AUDIO_VOLUME_MODE, AudioVolumeMode.MAXIMUM));
        } catch (Exception e) {
            // Logged without rethrowing, so a partly filled model is still returned and the app
            // keeps starting.
            Logger.error(e, "Could not load remote preference model");
        }
        return remotePreferenceModel;
    }

    /**
     * Fresh install: both defaults are KEEP_ASPECT_RATIO and nothing is written. No new key, old
     * key STRETCHED: the new value is STRETCHED, its old form matches, and nothing is written. New
     * key ZOOMED, old key STRETCHED: the old forms differ, so both keys are rewritten and the old
     * one becomes ZOOMED.
     */
    private VideoFormat createAndPopulateVideoFormat() {
        // The legacy key serves as the default for the new one and is kept in sync with it
        final String storedOldValue = this.preferences.get(REMOTE_STREAM_VIDEO_FORMAT_OLD, VideoFormat.KEEP_ASPECT_RATIO.toString());
        // The old key's stored text is the default for the new key, so a value saved only under
        // the old key carries over on first read.
        final VideoFormat videoFormat = storedEnum(REMOTE_STREAM_VIDEO_FORMAT, storedOldValue, VideoFormat.KEEP_ASPECT_RATIO);
        final String oldValue = legacyVideoFormat(videoFormat).toString();
        // Writes only on a mismatch, so an ordinary start with both keys in step costs no store
        // write.
        if (!oldValue.equals(storedOldValue)) {
            this.preferences.put(REMOTE_STREAM_VIDEO_FORMAT, videoFormat.toString());
            this.preferences.put(REMOTE_STREAM_VIDEO_FORMAT_OLD, oldValue);
        }

        return videoFormat;
    }

    /**
     * Keeps the three formats the old key understood and maps every other format to
     * KEEP_ASPECT_RATIO.
     */
    private static VideoFormat legacyVideoFormat(VideoFormat videoFormat) {
        switch (videoFormat) {
            case KEEP_ASPECT_RATIO:
            case STRETCHED:
            case ZOOMED:
                return videoFormat;
            default:
                return VideoFormat.KEEP_ASPECT_RATIO;
        }
    }

    /*
     * Applies the device identification stored under the current machine fingerprint and refreshes
     * it in the background. Without a stored identification the device is probed directly and the
     * result is stored for the next start.
     */
    private void establishDeviceIdentification() {
        // The fingerprint ties the stored identification to this machine and OS; any difference
        // counts as a new machine.
        final String fingerprint = deviceFingerprint();
        final SystemIdentifierUtil.Identification stored = this.storedDeviceIdentification(fingerprint);
        if (stored == null) {
            // Probing runs synchronously on the first start or after the fingerprint changes,
            // which delays construction by however long the probe takes.
            final SystemIdentifierUtil.Identification probed = SystemIdentifierUtil.probeDevice();
            if (probed == null) {
                Logger.warn("[SYSTEM INFO] The machine could not be identified, treating it as unknown for this session and asking again on the next start");
                // Nothing is stored for an unknown result, so the fingerprint stays absent or
                // stale and the next start probes again.
                SystemIdentifierUtil.apply(SystemIdentifierUtil.UNKNOWN);
                return;
            }
            SystemIdentifierUtil.apply(probed);
            this.storeDeviceIdentification(probed, fingerprint);
            return;
        }
        // The stored result is applied at once; the background refresh only corrects the store,
        // and the corrected values are used from the next start.
        SystemIdentifierUtil.apply(stored);
        this.refreshDeviceIdentificationAsync(stored, fingerprint);
    }

    /**
     * Returns null when no fingerprint is stored or it differs from the current one. For example,
     * a change in os.version after an OS update discards every stored flag.
     */
    private SystemIdentifierUtil.Identification storedDeviceIdentification(String fingerprint) {
        final String storedFingerprint = this.preferences.get(DEVICE_FINGERPRINT, "");
        // An empty stored fingerprint is rejected first, so a store whose fingerprint key is
        // absent never counts as a match.
        if (storedFingerprint.isEmpty() || !storedFingerprint.equals(fingerprint)) {
            return null;
        }
        return new SystemIdentifierUtil.Identification(
                this.preferences.getBoolean(DEVICE_VULKAN_APPROVED, false),
                this.preferences.getBoolean(DEVICE_IS_STEAM_DECK, false),
                this.preferences.getBoolean(DEVICE_IS_ROG_ALLY, false),
                this.preferences.getBoolean(DEVICE_IS_LEGION_GO, false),
                this.preferences.getBoolean(DEVICE_IS_MSI_CLAW, false),
                storedEnum(DEVICE_SUB_TYPE, SystemIdentifierUtil.DeviceSubType.UNKNOWN));
    }

    /**
     * The DEVICE_ keys it writes are the ones storedDeviceIdentification reads; the fingerprint
     * goes last, after the flags.
     */
    private void storeDeviceIdentification(SystemIdentifierUtil.Identification identification,
                                           String fingerprint) {
        if (identification == null) {
            return;
        }
        this.preferences.putBoolean(DEVICE_VULKAN_APPROVED, identification.vulkanApproved());
        this.preferences.putBoolean(DEVICE_IS_STEAM_DECK, identification.steamDeck());
        this.preferences.putBoolean(DEVICE_IS_ROG_ALLY, identification.rogAlly());
        this.preferences.putBoolean(DEVICE_IS_LEGION_GO, identification.legionGo());
        this.preferences.putBoolean(DEVICE_IS_MSI_CLAW, identification.msiClaw());
        // A null sub type is stored as UNKNOWN, so the storedEnum read in
        // storedDeviceIdentification always finds a valid name.
        this.preferences.put(DEVICE_SUB_TYPE, identification.subType() == null
                ? SystemIdentifierUtil.DeviceSubType.UNKNOWN.toString()
                : identification.subType().toString());
        this.preferences.put(DEVICE_FINGERPRINT, fingerprint);
    }

    private void refreshDeviceIdentificationAsync(SystemIdentifierUtil.Identification applied,
                                                  String fingerprint) {
        // Captures the store in a local, so the thread uses only the store and none of the
        // manager's other state.
        final DeferredFlushPrefStore store = this.preferences;
        final Thread refresher = new Thread(() -> {
            final SystemIdentifierUtil.Identification probed = SystemIdentifierUtil.probeDevice();
            // Writes nothing when probing fails or gives the same identification as the one
            // applied, compared with equals.
            if (probed == null || probed.equals(applied)) {
                return;
            }
            Logger.info("[SYSTEM INFO] The machine identifies differently than it did on the last start, {} instead of {}. " +
                    "The next start is the one that uses it", probed, applied);
            store.putBoolean(DEVICE_VULKAN_APPROVED, probed.vulkanApproved());
            store.putBoolean(DEVICE_IS_STEAM_DECK, probed.steamDeck());
            store.putBoolean(DEVICE_IS_ROG_ALLY, probed.rogAlly());
            store.putBoolean(DEVICE_IS_LEGION_GO, probed.legionGo());
            store.putBoolean(DEVICE_IS_MSI_CLAW, probed.msiClaw());
            store.put(DEVICE_SUB_TYPE, probed.subType() == null
                    ? SystemIdentifierUtil.DeviceSubType.UNKNOWN.toString()
                    : probed.subType().toString());
            store.put(DEVICE_FINGERPRINT, fingerprint);
        }, "device-identification");
        // A daemon thread, so the probe never keeps the JVM running at exit.
        refresher.setDaemon(true);
        refresher.start();
    }

    /**
     * Joins OS name, version, architecture, processor count and COMPUTERNAME with '|', using
     * user.name when COMPUTERNAME is unset. Example: Linux, 6.1, amd64, 8 processors and user name
     * user1 give 'Linux|6.1|amd64|8|user1'. A change in any part, including the processor count,
     * counts as a new machine.
     */
    private static String deviceFingerprint() {
        final String machineName = System.getenv("COMPUTERNAME");
        return String.join("|",
                System.getProperty("os.name", ""),
                System.getProperty("os.version", ""),
                System.getProperty("os.arch", ""),
                String.valueOf(Runtime.getRuntime().availableProcessors()),
                machineName == null ? System.getProperty("user.name", "") : machineName);
    }

    /**
     * Uses the default's toString as the default text, so a missing key parses back to the default
     * itself.
     */
    private <T extends Enum<T>> T storedEnum(String key, T defaultValue) {
        return storedEnum(key, defaultValue.toString(), defaultValue);
    }

    /*
     * A stored value that no longer exists, for example after a renamed enum constant, must not
     * take the whole preference model down with it, so fall back to the default of one property
     * and keep the rest alive.
     */
    private <T extends Enum<T>> T storedEnum(String key, String defaultValue, T fallback) {
        String storedValue = this.preferences.get(key, defaultValue);
        try {
            // getDeclaringClass gives the enum type even for constants with their own bodies.
            // Example: REMOTE_FPS holding 'FOO' makes valueOf throw IllegalArgumentException; the
            // error is logged and Fps.HIGH is returned.
            return Enum.valueOf(fallback.getDeclaringClass(), storedValue);
        } catch (Exception e) {
            Logger.error(e, "Could not read {} of {}, falling back to {}", key, storedValue, fallback);
            return fallback;
        }
    }

    /**
     * Three outcomes give a new model: empty stored text, a Gson parse failure, or Gson returning
     * null. Only a failure in the outer read is logged.
     */
    private KeyboardPreferenceModel createAndPopulateKeyboardPreferenceModel() {
        KeyboardPreferenceModel keyboardPreferenceModel = null;
        try {
            String value = this.preferences.get(KEYBOARD_PREFERENCE_MODEL, "");
            if (!value.isEmpty()) {
                try {
                    keyboardPreferenceModel = this.gson.fromJson(value, KeyboardPreferenceModel.class);
                } catch (Exception e) {
                    keyboardPreferenceModel = new KeyboardPreferenceModel();
                }
            }
        } catch (Exception e) {
            Logger.error(e, "Could not load keyboard preference model");
        }
        return keyboardPreferenceModel == null ? new KeyboardPreferenceModel() : keyboardPreferenceModel;
    }

    /**
     * Same fallbacks as the keyboard model; an empty, unparsable or null result gives a new
     * GamepadMappingModel.
     */
    private GamepadMappingModel createAndPopulateGamepadMappingModel() {
        GamepadMappingModel gamepadMappingModel = null;
        try {
            String value = this.preferences.get(GAMEPAD_MAPPING_MODEL, "");
            if (!value.isEmpty()) {
                try {
                    gamepadMappingModel = this.gson.fromJson(value, GamepadMappingModel.class);
                } catch (Exception e) {
                    gamepadMappingModel = new GamepadMappingModel();
                }
            }
        } catch (Exception e) {
            Logger.error(e, "Could not load gamepad mapping preference model");
        }
        return gamepadMappingModel == null ? new GamepadMappingModel() : gamepadMappingModel;
    }

    /**
     * Same fallbacks again, so saveDirectIp and getSavedDirectIp always have a model to use.
     */
    private CachedIpAddressModel createAndPopulateCachedDirectIpAddresses() {
        CachedIpAddressModel cachedIpAddressModel = null;
        try {
            String value = this.preferences.get(CACHED_DIRECT_IP_ADDRESSES, "");
            if (!value.isEmpty()) {
                try {
                    cachedIpAddressModel = this.gson.fromJson(value, CachedIpAddressModel.class);
                } catch (Exception e) {
                    cachedIpAddressModel = new CachedIpAddressModel();
                }
            }
        } catch (Exception e) {
            Logger.error(e, "Could not load cached ip address preference model");
        }
        return cachedIpAddressModel == null ? new CachedIpAddressModel() : cachedIpAddressModel;
    }

    /**
     * Empty or unparsable text gives a new CloudSyncModel, and only the parse failure is logged.
     */
    private CloudSyncModel createAndPopulateCloudSyncModel() {
        final String value = this.preferences.get(CLOUD_SYNC_MODEL, "");
        if (value.isEmpty()) {
            return new CloudSyncModel();
        }

        try {
            return this.gson.fromJson(value, CloudSyncModel.class);
        } catch (Exception e) {
            Logger.error(e, "Could not load cloud sync model");
            return new CloudSyncModel();
        }
    }

    private void loadRemotePlayProfilePreferences() {
        // Try all possible keys
        final String secret = CryptoUtil.getKey();
        // Calling this creates and stores the random key on a first start, so every later
        // encryption finds the same one.
        final String randomKey = this.getOrCreateSecretRandomKey();
        final String secretRandomValue = secret == null ? "" : getSecretRandomValue(secret, randomKey);

        // Load from preferences or iCloud Keychain
        final String encryptedProfiles = this.preferences.get(PS_REMOTE_PROFILES, "");
        // The first attempt uses the mixed password that every current save uses.
        String decryptedProfiles = this.decrypt(encryptedProfiles, secretRandomValue);
        Type type = new com.google.gson.reflect.TypeToken<List<PSRegistrationModel>>() {}.getType();
        List<PSRegistrationModel> localProfiles = fromJsonToListOrNull(decryptedProfiles, type);
        // If the mixed password fails, CryptoUtil's key itself is tried as the password. Profiles
        // read this way are stored again under the mixed password only when a later save happens.
        if (localProfiles == null) {
            // Try the "secret" key as a decryption key
            decryptedProfiles = this.decrypt(encryptedProfiles, secret);
            type = new com.google.gson.reflect.TypeToken<List<PSRegistrationModel>>() {}.getType();
            localProfiles = fromJsonToListOrNull(decryptedProfiles, type);
        }
        if (localProfiles == null) {
            // When neither password works, or nothing is stored, the local list starts empty.
            localProfiles = new ArrayList<>();
        }

        // Load the cloud profiles if cloud sync is enabled on macOS
        List<PSRegistrationModel> cloudProfiles = new ArrayList<>();
        final boolean cloudSyncEnabled = PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)
                && this.cloudSyncModel != null
                && this.cloudSyncModel.isEnableCloudSync();
        if (cloudSyncEnabled) {
            try {
                // The keychain entry holds plain JSON, matching what savePsRegistrationModels
                // sends. An empty or unparsable entry leaves the cloud list empty.
                String cloudJson = MacCloudSyncUtil.nativeLoadCloudJson(MAC_OS_SERVICE, MAC_OS_ACCOUNT);
                if (cloudJson != null && !cloudJson.isBlank()) {
                    final Type cloudType = new com.google.gson.reflect.TypeToken<List<PSRegistrationModel>>() {}.getType();
                    List<PSRegistrationModel> decodedCloud = fromJsonToListOrNull(cloudJson, cloudType);
                    if (decodedCloud != null) {
                        cloudProfiles = decodedCloud;
                    }
                }
            } catch (Throwable t) {
                Logger.error(t, "Failed to load psProfiles from iCloud Keychain");
            }
        }

        // Merge strategy
        if (!cloudSyncEnabled) {
            // If cloud sync is disabled, use the local profiles
            this.psRegistrationModels.setAll(localProfiles);
            // Without sync nothing is written back here, even when the profiles were only readable
            // with the fallback password.
            return;
        }

        // Merge local and cloud profiles
        final Set<String> localKeys = profileStateSet(localProfiles);
        final Set<String> cloudKeys = profileStateSet(cloudProfiles);
        final List<PSRegistrationModel> mergedProfiles = mergePsRegistrations(localProfiles, cloudProfiles);
        final Set<String> mergedKeys = profileStateSet(mergedProfiles);
        // Example: local holds A, cloud holds A and B. The merged list is A and B, equal to the
        // cloud set but not the local one, so the save below writes locally and back to the
        // keychain.
        final boolean changedComparedToLocal = !mergedKeys.equals(localKeys);
        final boolean changedComparedToCloud = !mergedKeys.equals(cloudKeys);
        this.psRegistrationModels.setAll(mergedProfiles);

        // Persist the merged profiles to local storage and cloud if they have changed
        // (i.e. if cloud sync was enabled)
        if (changedComparedToLocal || changedComparedToCloud) {
            // This save also resets the selected index to the last merged profile in sorted order.
            this.handlePsRegistrationModelsChange();
        }
    }

    /**
     * A failed decryption gives null text, which Gson returns as null, so an empty TokenModel
     * results; a parse error gives the same.
     */
    private TokenModel populateTokenModel() {
        final String secret = CryptoUtil.getKey();
        final String randomKey = this.getOrCreateSecretRandomKey();
        final String secretRandomValue = secret == null ? "" : getSecretRandomValue(secret, randomKey);

        final String psnTokens = this.preferences.get(PSN_REMOTE_TOKENS, "");
        final String decryptedPsnTokens = this.decrypt(psnTokens, secretRandomValue);
        final TokenModel tokenModel;
        try {
            tokenModel = this.gson.fromJson(decryptedPsnTokens, TokenModel.class);
        } catch (Exception e) {
            return new TokenModel(new HashMap<>());
        }
        return tokenModel == null ? new TokenModel(new HashMap<>()) : tokenModel;
    }

    /**
     * Same fallbacks as the token model: failed decryption, null or unparsable JSON all give an
     * empty RecentPlayedGameModel.
     */
    private RecentPlayedGameModel populateRecentPlayedGameModel() {
        final String secret = CryptoUtil.getKey();
        final String randomKey = this.getOrCreateSecretRandomKey();
        final String secretRandomValue = secret == null ? "" : getSecretRandomValue(secret, randomKey);
        final String storedValue = this.preferences.get(PSN_RECENT_PLAYED_GAMES, "");
        final String decryptedValue = this.decrypt(storedValue, secretRandomValue);
        final RecentPlayedGameModel model;
        try {
            model = this.gson.fromJson(decryptedValue, RecentPlayedGameModel.class);
        } catch (Exception e) {
            return new RecentPlayedGameModel(new HashMap<>());
        }
        return model == null ? new RecentPlayedGameModel(new HashMap<>()) : model;
    }

    /**
     * Returns null both when nothing is stored and when the stored JSON cannot be parsed; the
     * error is not logged.
     */
    private ScreenInfoModel populateScreenInfoModel() {
        final String screenInfoModelValue = this.preferences.get(SCREEN_INFO, "");
        if (screenInfoModelValue.isEmpty()) {
            return null;
        }

        ScreenInfoModel currentScreenInfoModel;
        try {
            currentScreenInfoModel = this.gson.fromJson(screenInfoModelValue, ScreenInfoModel.class);
        } catch (Exception e) {
            currentScreenInfoModel = null;
        }
        return currentScreenInfoModel;
    }

    /**
     * Stored entries are added to the existing map, not swapped in. Unparsable text leaves the map
     * empty without logging, because fromJsonToMapOrNull swallows errors.
     */
    private void populateCustomSettings() {
        final String customSettingsValue = this.preferences.get(CUSTOM_SETTINGS, "");
        if (customSettingsValue.isEmpty()) {
            return;
        }

        final Type type = new com.google.gson.reflect.TypeToken<Map<String, CustomSettingsModel>>() {}.getType();
        final Map<String, CustomSettingsModel> customSettingsModel = fromJsonToMapOrNull(customSettingsValue,
                type);
        if (customSettingsModel == null) {
            return;
        }
        // putAll keeps the final field's map instance, so nothing else needs updating.
        this.customSettings.putAll(customSettingsModel);
    }

    /**
     * Returns early on an empty value, so no key, salt or IV work is done when no passcodes were
     * ever saved.
     */
    private void populateConsoleLoginPins() {
        final String storedValue = this.preferences.get(CONSOLE_LOGIN_PINS, "");
        if (storedValue.isEmpty()) {
            return;
        }

        final String secret = CryptoUtil.getKey();
        final String randomKey = this.getOrCreateSecretRandomKey();
        final String secretRandomValue = secret == null ? "" : getSecretRandomValue(secret, randomKey);
        final Type type = new com.google.gson.reflect.TypeToken<Map<String, String>>() {}.getType();
        // A failed decryption passes null to Gson, which returns null, and that leads to the
        // warning below.
        final Map<String, String> storedPins = fromJsonToMapOrNull(this.decrypt(storedValue, secretRandomValue), type);
        if (storedPins == null) {
            // The stored passcodes could not be read, the consoles will ask for them again
            Logger.warn("Stored console login passcodes could not be read, the consoles will ask for them");
            return;
        }
        this.consoleLoginPins.putAll(storedPins);
    }

    /**
     * If encryption fails, the store keeps its previous passcodes while memory already holds the
     * change, until the next successful save.
     */
    private void saveConsoleLoginPins() {
        final String secret = CryptoUtil.getKey();
        final String randomKey = this.getOrCreateSecretRandomKey();
        final String secretRandomValue = secret == null ? "" : getSecretRandomValue(secret, randomKey);
        final String encryptedPins = this.encrypt(this.gson.toJson(this.consoleLoginPins), secretRandomValue);
        // Refuses to put a null value, which would otherwise replace the stored passcodes.
        if (encryptedPins == null) {
            Logger.error("Console login passcodes could not be encrypted and were therefore not stored");
            return;
        }
        this.preferences.put(CONSOLE_LOGIN_PINS, encryptedPins);
    }

    /**
     * Null models are skipped, and the map is saved once, only when at least one entry was
     * removed.
     */
    private void removeConsoleLoginPins(Collection<PSRegistrationModel> psRegistrationModels) {
        boolean removed = false;
        for (PSRegistrationModel psRegistrationModel : psRegistrationModels) {
            if (psRegistrationModel == null) {
                continue;
            }
            removed |= this.consoleLoginPins.remove(consoleLoginPinKey(psRegistrationModel)) != null;
        }
        if (!removed) {
            return;
        }
        this.saveConsoleLoginPins();
    }

    /**
     * Uses the trimmed MAC when present, else the trimmed nickname, lowercased with the English
     * locale. Example: account 42, empty MAC, nickname ' Living Room ' give '42:living room'. A
     * console whose MAC appears later gets a new key, so its earlier passcode is no longer found.
     */
    private static String consoleLoginPinKey(PSRegistrationModel psRegistrationModel) {
        final String mac = psRegistrationModel.getMac() == null ? "" : psRegistrationModel.getMac().trim();
        final String nickname = psRegistrationModel.getNickname() == null ? "" : psRegistrationModel.getNickname().trim();
        final String console = mac.isEmpty() ? nickname : mac;
        return psRegistrationModel.getAccountId() + ":" + console.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Exactly four characters, each from '0' to '9': '0420' passes, '123' and '12a4' fail. Only
     * ASCII digits count, not other Unicode digits.
     */
    private static boolean isConsoleLoginPin(@Nullable String pin) {
        if (pin == null || pin.length() != CONSOLE_LOGIN_PIN_LENGTH) {
            return false;
        }
        for (int i = 0; i < pin.length(); i++) {
            if (pin.charAt(i) < '0' || pin.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Derives the AES key from the password through getRaw, uses the stored IV and returns Base64
     * text. Any failure returns null instead of throwing, so callers must check for null.
     */
    private String encrypt(String textToEncrypt, String secret) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(getRaw(secret), "AES");
            Cipher cipher = Cipher.getInstance(CYPHER_INSTANCE);
            // The IV comes from the store, not from a fresh draw, because decrypt must rebuild the
            // same IV on a later run.
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(getOrCreateSecretRandomIv()));
            byte[] encrypted = cipher.doFinal(textToEncrypt.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reverses encrypt with the same derived key and IV. A null input, bad Base64 or any exception
     * from the cipher, such as a padding check, all end in null.
     */
    private String decrypt(String textToDecrypt, String secret) {
        try {
            byte[] encryptedBytes = Base64.getDecoder().decode(textToDecrypt);
            SecretKeySpec skeySpec = new SecretKeySpec(getRaw(secret), "AES");
            Cipher cipher = Cipher.getInstance(CYPHER_INSTANCE);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(getOrCreateSecretRandomIv()));
            byte[] decrypted = cipher.doFinal(encryptedBytes);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Created on first use from 32 random bytes and stored, so later runs derive the same key. If
     * this value is lost, every encrypted value becomes unreadable.
     */
    private String getOrCreateSecretRandomKey() {
        String secretRandomKey = this.preferences.get(RANDOM_VALUE, null);
        if (secretRandomKey == null) {
            byte[] bytes = new byte[32];
            this.secureRandom.nextBytes(bytes);
            secretRandomKey = HexUtil.hexlify(bytes).toLowerCase(Locale.ENGLISH);
            this.preferences.put(RANDOM_VALUE, secretRandomKey);
        }
        return secretRandomKey;
    }

    /**
     * Builds a 16-character password by taking positions 0, 4, 8 and 12 from secret and the other
     * twelve from randomKey. Example: secret 'ABCDEFGHIJKLMNOP' and randomKey 'abcdefghijklmnopq'
     * give 'AbcdEfghIjklMnop'.
     */
    private static String getSecretRandomValue(String secret, String randomKey) {
        // This isn't secure, but at least neutralizes any automatic search attempts
        // If this library is used by anyone else it is required to change this
        // secret value handling here
        final StringBuilder secretRandomValue = new StringBuilder();
        // Needs at least 16 characters in secret and more than 16 in randomKey. When either is
        // shorter, the loop is skipped and the result is the empty string.
        if (secret.length() >= PWD_ITERATIONS && randomKey.length() > PWD_ITERATIONS) {
            for (int i = 0; i < PWD_ITERATIONS; i++) {
                // PWD_ITERATIONS / 4 is 4, so i % 4 == 0 picks every fourth position from secret.
                if (i % (PWD_ITERATIONS / 4) == 0) {
                    secretRandomValue.append(secret.charAt(i));
                } else {
                    secretRandomValue.append(randomKey.charAt(i));
                }
            }
        }

        return secretRandomValue.toString();
    }

    /**
     * PBKDF2 with HMAC-SHA1, the stored salt, 16 iterations and a 128-bit output gives a 16-byte
     * AES-128 key. An unsupported algorithm or a bad spec returns an empty array, which makes
     * SecretKeySpec throw inside encrypt or decrypt, so those return null.
     */
    private byte[] getRaw(String plainText) {
        try {
            final SecretKeyFactory factory = SecretKeyFactory.getInstance(SECRET_KEY_INSTANCE);
            final KeySpec spec = new PBEKeySpec(plainText.toCharArray(),
                    this.getOrCreateSecretRandomSalt(), PWD_ITERATIONS, KEY_SIZE);
            return factory.generateSecret(spec).getEncoded();
        } catch (InvalidKeySpecException | NoSuchAlgorithmException exception) {
            return new byte[0];
        }
    }

    /**
     * 16 bytes, because AES/CBC requires an IV one block long. It is created on the first encrypt
     * or decrypt and reused for every later value.
     */
    private byte[] getOrCreateSecretRandomIv() {
        String secretRandomIv = this.preferences.get(IV_VALUE, null);
        if (secretRandomIv == null) {
            byte[] bytes = new byte[16];
            this.secureRandom.nextBytes(bytes);
            secretRandomIv = HexUtil.hexlify(bytes).toLowerCase(Locale.ENGLISH);
            this.preferences.put(IV_VALUE, secretRandomIv);
        }
        return HexUtil.unhexlify(secretRandomIv);
    }

    /**
     * Same create-once pattern as the IV. Changing the stored salt changes the derived key and
     * makes every stored encrypted value unreadable.
     */
    private byte[] getOrCreateSecretRandomSalt() {
        String secretRandomSalt = this.preferences.get(SALT_VALUE, null);
        if (secretRandomSalt == null) {
            byte[] bytes = new byte[16];
            this.secureRandom.nextBytes(bytes);
            secretRandomSalt = HexUtil.hexlify(bytes).toLowerCase(Locale.ENGLISH);
            this.preferences.put(SALT_VALUE, secretRandomSalt);
        }
        return HexUtil.unhexlify(secretRandomSalt);
    }

    /**
     * Logs and returns null on any parse failure. A null input also gives null, since Gson returns
     * null for it.
     */
    private <T> List<T> fromJsonToListOrNull(String json, Type type) {
        List<T> elements = null;
        try {
            elements = this.gson.fromJson(json, type);
        } catch (Exception e) {
            Logger.error(e, "Could not parse json, type {}", type);
        }
        return elements;
    }

    /**
     * Same as the list variant, but failures are not logged.
     */
    private <T, V> Map<T, V> fromJsonToMapOrNull(String json, Type type) {
        Map<T, V> elements = null;
        try {
            elements = this.gson.fromJson(json, type);
        } catch (Exception ignore) {
        }
        return elements;
    }

    /**
     * Example: nickname 'Den', MAC 'm1', online id 'o1' and account 7 give 'Den|m1|o1|7'; a null
     * part appears as the text null.
     */
    private static String profileKey(PSRegistrationModel model) {
        return model.getNickname() + "|" + model.getMac() + "|" + model.getOnlineId() + "|" + model.getAccountId();
    }

    private static List<PSRegistrationModel> mergePsRegistrations(List<PSRegistrationModel> local,
                                                                  List<PSRegistrationModel> cloud) {
        // A LinkedHashMap keeps one entry per key; the sort below sets the final order anyway.
        final Map<String, PSRegistrationModel> map = new LinkedHashMap<>();

        // We insert local first to preserve local duid if cloud is missing it
        for (PSRegistrationModel psRegistrationModel : local) {
            // Two local profiles with the same key collapse into the later one.
            map.put(profileKey(psRegistrationModel), psRegistrationModel);
        }

        // In cloud scenario we override with cloud but preserve psnDuid from local if cloud lacks it
        for (PSRegistrationModel psRegistrationModel : cloud) {
            final String key = profileKey(psRegistrationModel);
            final PSRegistrationModel localModel = map.get(key);
            // getPsnDuid is called without a null check, so both models must return a non-null
            // duid here.
            if (localModel != null && psRegistrationModel.getPsnDuid().isBlank() &&
                    !localModel.getPsnDuid().isBlank()) {
                // If the local model has a psnDuid but the cloud model doesn't, preserve it
                psRegistrationModel.setPsnDuid(localModel.getPsnDuid());
            }
            // The cloud model replaces the local one for the same key; local-only profiles stay
            // and cloud-only profiles are added.
            map.put(key, psRegistrationModel);
        }
        final List<PSRegistrationModel> merged = new ArrayList<>(map.values());

        // We sort by nickname then name to have a stable order
        merged.sort(Comparator.comparing(
                (PSRegistrationModel m) -> Optional.ofNullable(m.getNickname()).orElse(""),
                String.CASE_INSENSITIVE_ORDER)
                .thenComparing(
                        m -> Optional.ofNullable(m.getName()).orElse(""),
                        String.CASE_INSENSITIVE_ORDER));
        // Example: nicknames 'beta', 'Alpha' and 'alpha' sort as Alpha and alpha, tied and then
        // ordered by name, before beta. A null nickname or name sorts as the empty string, so it
        // comes first.
        return merged;
    }

    /**
     * An order-free snapshot of each profile's key plus its psnDuid, used only to decide whether
     * the merge changed anything; duplicates collapse.
     */
    private static Set<String> profileStateSet(List<PSRegistrationModel> list) {
        final Set<String> set = new HashSet<>();
        for (PSRegistrationModel m : list) {
            set.add(profileKey(m) + "|" + m.getPsnDuid());
        }
        return set;
    }
}
