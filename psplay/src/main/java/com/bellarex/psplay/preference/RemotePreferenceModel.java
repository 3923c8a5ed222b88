/*
 * Holds one mutable set of streaming preferences covering video, audio, on-screen overlay,
 * controller and touch input, rendering and decoding. Most members are a plain field with a getter
 * and setter. A few setters enforce rules: overlay transparency falls back to 100, HDR is tied to
 * HEVC, and a null handheld motion mapping becomes OFF. Several enum-keyed maps hold float tuning
 * values only for entries that were explicitly set, and their getters fall back to each constant's
 * defaultValue(). resetToStandardValues rewrites most fields, partly from PreferenceManager and
 * the detected platform, but it leaves every float map and a handful of fields untouched.
 */
package com.bellarex.psplay.preference;

import com.bellarex.psplay.Main;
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
import com.bellarex.psplay.preference.enumeration.LightBarBehaviorMode;
import com.bellarex.psplay.preference.enumeration.MetalSuperResolution;
import com.bellarex.psplay.preference.enumeration.NeuralRendering;
import com.bellarex.psplay.preference.enumeration.OperatingMode;
import com.bellarex.psplay.preference.enumeration.Resolution;
import com.bellarex.psplay.preference.enumeration.RtxVideoSetting;
import com.bellarex.psplay.preference.enumeration.RtxVideoSwitchSetting;
import com.bellarex.psplay.preference.enumeration.TouchpadWidth;
import com.bellarex.psplay.preference.enumeration.VideoFormat;
import com.bellarex.psplay.preference.enumeration.VideoFrameBufferRate;
import com.bellarex.psplay.preference.enumeration.VulkanRenderingPreset;
import com.bellarex.psplay.video.decoder.VideoDecoderType;
import com.bellarex.psplay.video.decoder.VideoRenderingType;
import com.bellarex.psplay.video.desktop.renderer.d3d12.DlssModes;

import java.util.EnumMap;
import java.util.Map;

import oshi.PlatformEnum;

/**
 * A new instance starts with Java defaults: null enums, false flags and zero numbers. The
 * exceptions are multiplayerEnabled and dialogGamepadNavigationEnabled (true) and
 * unknownHandheldMotionMapping (OFF). Until resetToStandardValues or the individual setters run,
 * enum getters such as getResolution or getFps return null, except getNeuralRendering, which falls
 * back to a default.
 */
public class RemotePreferenceModel {
    private Resolution resolution;
    private Fps fps;
    private Bitrate bitrate;
    /**
     * Kept separately from the bitrate enum and not checked for range or sign.
     * resetToStandardValues stores 15000 alongside Bitrate.AUTO, so both values survive together
     * regardless of which one is chosen.
     */
    private int manualBitrateValue;
    private boolean remoteConnection;
    private VideoFormat videoFormat;
    private AmbientBackgroundMode ambientBackgroundMode;
    private VideoDecoderType videoDecoderType;
    private VideoRenderingType videoRenderingType;
    private boolean useAsyncRendering;
    private AudioBufferSize audioBufferSize;
    private boolean micEnabledOnStart;
    private boolean useFallbackAudioEngine;
    /**
     * Kept within 0..100 by setOverlayTransparency. It is 0 only before any setter or reset has
     * run, or after an explicit setOverlayTransparency(0).
     */
    private int overlayTransparency;
    private boolean showMicrophoneButton;
    private boolean showAspectRatioButton;
    private boolean showVolumeButtons;
    private boolean showStreamPerformanceOverlay;
    private boolean disableAudioProcessing;
    private boolean hideTouchpad;
    private boolean hideStreamOverlay;
    private boolean useTouchpad;
    private TouchpadWidth touchpadWidth;
    private boolean endStreamShortcut;
    private boolean alwaysRequestKeyFrame;
    private boolean focusStreamWindow;
    private GamepadRefreshRate gamepadRefreshRate;
    private VideoFrameBufferRate videoFrameBufferRate;
    private boolean hevcEnabled;
    private boolean hdrEnabled;
    private HapticFeedbackMode hapticFeedbackMode;
    private LightBarBehaviorMode lightBarBehaviorMode;
    private HapticFeedbackVibrationIntensity hapticFeedbackVibrationIntensity;

    public void setResolution(Resolution res){
        this.resolution = res;
    }

    public Resolution getResolution(){
        return this.resolution;
    }

    public Fps getFps() {
        return fps;
    }

    public void setFps(Fps fps) {
        this.fps = fps;
    }

    public Bitrate getBitrate() {
        return bitrate;
    }

    public void setBitrate(Bitrate bitrate) {
        this.bitrate = bitrate;
    }

    public int getManualBitrateValue() {
        return manualBitrateValue;
    }

    public void setManualBitrateValue(int manualBitrateValue) {
        this.manualBitrateValue = manualBitrateValue;
    }

    public boolean getRemoteConnection() {
        return remoteConnection;
    }

    public void setRemoteConnection(boolean remoteConnection) {
        this.remoteConnection = remoteConnection;
    }

    public VideoFormat getVideoFormat() {
        return videoFormat;
    }

    public void setVideoFormat(VideoFormat videoFormat) {
        this.videoFormat = videoFormat;
    }

    public AmbientBackgroundMode getAmbientBackgroundMode() {
        return ambientBackgroundMode;
    }

    public void setAmbientBackgroundMode(AmbientBackgroundMode ambientBackgroundMode) {
        this.ambientBackgroundMode = ambientBackgroundMode;
    }

    public VideoDecoderType getVideoDecoderType() {
        return videoDecoderType;
    }

    public void setVideoDecoderType(VideoDecoderType videoDecoderType) {
        this.videoDecoderType = videoDecoderType;
    }

    public VideoRenderingType getVideoRenderingType() {
        return videoRenderingType;
    }

    public void setVideoRenderingType(VideoRenderingType videoRenderingType) {
        this.videoRenderingType = videoRenderingType;
    }

    public boolean isUseAsyncRendering() {
        return useAsyncRendering;
    }

    public void setUseAsyncRendering(boolean asyncRendering) {
        this.useAsyncRendering = asyncRendering;
    }

    public AudioBufferSize getAudioBufferSize() {
        return audioBufferSize;
    }

    public void setAudioBufferSize(AudioBufferSize audioBufferSize) {
        this.audioBufferSize = audioBufferSize;
    }

    public boolean isMicEnabledOnStart() {
        return micEnabledOnStart;
    }

    public void setMicEnabledOnStart(boolean micEnabledOnStart) {
        this.micEnabledOnStart = micEnabledOnStart;
    }

    /**
     * The getter omits the usual get/is prefix, so bean-style tooling that derives property names
     * from accessors will not pair it with setUseFallbackAudioEngine.
     */
    public boolean useFallbackAudioEngine() {
        return useFallbackAudioEngine;
    }

    public void setUseFallbackAudioEngine(boolean useFallbackAudioEngine) {
        this.useFallbackAudioEngine = useFallbackAudioEngine;
    }

    /**
     * An out-of-range value is not clamped to the nearest bound but replaced by 100. For example,
     * -5 gives 100 and 150 also gives 100, while 0 and 100 are stored as given.
     */
    public void setOverlayTransparency(int value){
        if(value >= 0 && value <= 100){
            this.overlayTransparency = value;
        }else{
            this.overlayTransparency = 100; // Default value
        }
    }

    public int getOverlayTransparency(){
        return overlayTransparency;
    }

    public void setShowMicrophoneButton(boolean value){
        this.showMicrophoneButton = value;
    }

    public boolean getShowMicrophoneButton(){
        return showMicrophoneButton;
    }

    public void setShowAspectRatioButton(boolean value){
        this.showAspectRatioButton = value;
    }

    public boolean getShowAspectRatioButton(){
        return showAspectRatioButton;
    }

    public void setShowVolumeButtons(boolean value){
        this.showVolumeButtons = value;
    }

    public boolean getShowVolumeButtons(){
        return showVolumeButtons;
    }

    public void setShowStreamPerformanceOverlay(boolean value){
        this.showStreamPerformanceOverlay = value;
    }

    public boolean getShowStreamPerformanceOverlay() {
        return showStreamPerformanceOverlay;
    }

    public void setDisableAudioProcessing(boolean value){
        this.disableAudioProcessing = value;
    }

    public boolean getDisableAudioProcessing(){
        return disableAudioProcessing;
    }

    public boolean getHideTouchpad(){
        return hideTouchpad;
    }

    public void setHideTouchpad(boolean value){
        this.hideTouchpad = value;
    }

    public boolean getHideStreamOverlay(){
        return hideStreamOverlay;
    }

    public void setHideStreamOverlay(boolean value){
        this.hideStreamOverlay = value;
    }

    public void setUseTouchpad(boolean value){
        this.useTouchpad = value;
    }

    public boolean getUseTouchpad(){
        return this.useTouchpad;
    }

    public void setTouchpadWidth(TouchpadWidth value){
        this.touchpadWidth = value;
    }

    public TouchpadWidth getTouchpadWidth(){
        return this.touchpadWidth;
    }

    public boolean getEndStreamShortcut() {
        return endStreamShortcut;
    }

    public void setEndStreamShortcut(boolean endStreamShortcut) {
        this.endStreamShortcut = endStreamShortcut;
    }

    public boolean getAlwaysRequestKeyFrame() {
        return alwaysRequestKeyFrame;
    }

    public void setAlwaysRequestKeyFrame(boolean value) {
        this.alwaysRequestKeyFrame = value;
    }

    public boolean getFocusStreamWindow(){
        return this.focusStreamWindow;
    }

    public void setFocusStreamWindow(boolean focusStreamWindow) {
        this.focusStreamWindow = focusStreamWindow;
    }

    public GamepadRefreshRate getGamepadRefreshRate() {
        return gamepadRefreshRate;
    }

    public void setGamepadRefreshRate(GamepadRefreshRate gamepadRefreshRate) {
        this.gamepadRefreshRate = gamepadRefreshRate;
    }

    public VideoFrameBufferRate getVideoFrameBufferRate() {
        return videoFrameBufferRate;
    }

    public void setVideoFrameBufferRate(VideoFrameBufferRate videoFrameBufferRate) {
        this.videoFrameBufferRate = videoFrameBufferRate;
    }

    public boolean isHevcEnabled() {
        return hevcEnabled;
    }

    /**
     * The field is assigned before the check so that the setHdrEnabled call below sees HEVC
     * already off and stores false. Enabling HEVC leaves HDR as it was and does not bring back an
     * earlier true value.
     */
    public void setHevcEnabled(boolean value) {
        this.hevcEnabled = value;
        //If HEVC is disabled HDR must be disabled as well
        if(!hevcEnabled){
            setHdrEnabled(false);
        }
    }

    public boolean isHdrEnabled() {
        return hdrEnabled;
    }

    /**
     * A request for true is dropped while HEVC is off. For example, with hevcEnabled false,
     * setHdrEnabled(true) leaves hdrEnabled false, so code restoring both flags has to call
     * setHevcEnabled(true) before setHdrEnabled(true).
     */
    public void setHdrEnabled(boolean value) {
        //If HEVC is disabled HDR must be disabled as well
        if(this.hevcEnabled){
            this.hdrEnabled = value;
        }else {
            this.hdrEnabled = false;
        }
    }

    public HapticFeedbackMode getHapticFeedbackMode() {
        return hapticFeedbackMode;
    }

    public void setHapticFeedbackMode(HapticFeedbackMode hapticFeedbackMode) {
        this.hapticFeedbackMode = hapticFeedbackMode;
    }

    public LightBarBehaviorMode getLightBarBehaviorMode() {
        return lightBarBehaviorMode;
    }

    public void setLightBarBehaviorMode(LightBarBehaviorMode lightBarBehaviorMode) {
        this.lightBarBehaviorMode = lightBarBehaviorMode;
    }

    public HapticFeedbackVibrationIntensity getHapticFeedbackVibrationIntensity() {
        return hapticFeedbackVibrationIntensity;
    }

    public void setHapticFeedbackVibrationIntensity(HapticFeedbackVibrationIntensity hapticFeedbackVibrationIntensity) {
        this.hapticFeedbackVibrationIntensity = hapticFeedbackVibrationIntensity;
    }

    /**
     * Declared here rather than with the other fields, and initialised to true, so a model that
     * was never reset reports multiplayer as enabled.
     */
    private boolean multiplayerEnabled = true;

    public boolean isMultiplayerEnabled() {
        return multiplayerEnabled;
    }

    public void setMultiplayerEnabled(boolean multiplayerEnabled) {
        this.multiplayerEnabled = multiplayerEnabled;
    }

    /**
     * The only flag in this group initialised to true; the six below start false until they are
     * set or reset.
     */
    private boolean dialogGamepadNavigationEnabled = true;
    private boolean rawTouchInputEnabled;
    private boolean rumbleEnabled;
    private boolean useAdaptiveTriggers;
    private boolean useBluetoothHapticFeedback;
    private boolean useSteamTrackpadsAsTouchpad;
    private boolean useControllerMotionSensors;

    public boolean isDialogGamepadNavigationEnabled() {
        return dialogGamepadNavigationEnabled;
    }

    public void setDialogGamepadNavigationEnabled(boolean dialogGamepadNavigationEnabled) {
        this.dialogGamepadNavigationEnabled = dialogGamepadNavigationEnabled;
    }

    public boolean isRawTouchInputEnabled() {
        return rawTouchInputEnabled;
    }

    public void setRawTouchInputEnabled(boolean rawTouchInputEnabled) {
        this.rawTouchInputEnabled = rawTouchInputEnabled;
    }

    public boolean isRumbleEnabled() {
        return rumbleEnabled;
    }

    public void setRumbleEnabled(boolean rumbleEnabled) {
        this.rumbleEnabled = rumbleEnabled;
    }

    public boolean useAdaptiveTriggers() {
        return useAdaptiveTriggers;
    }

    public void setUseAdaptiveTriggers(boolean useAdaptiveTriggers) {
        this.useAdaptiveTriggers = useAdaptiveTriggers;
    }

    public boolean useBluetoothHapticFeedback() {
        return useBluetoothHapticFeedback;
    }

    public void setUseBluetoothHapticFeedback(boolean useBluetoothHapticFeedback) {
        this.useBluetoothHapticFeedback = useBluetoothHapticFeedback;
    }

    public boolean useSteamTrackpadsAsTouchpad() {
        return useSteamTrackpadsAsTouchpad;
    }

    public void setUseSteamTrackpadsAsTouchpad(boolean useSteamTrackpadsAsTouchpad) {
        this.useSteamTrackpadsAsTouchpad = useSteamTrackpadsAsTouchpad;
    }

    public boolean useControllerMotionSensors() {
        return useControllerMotionSensors;
    }

    public void setUseControllerMotionSensors(boolean useControllerMotionSensors) {
        this.useControllerMotionSensors = useControllerMotionSensors;
    }

    /**
     * Starts at OFF, and its setter turns null into OFF, so getUnknownHandheldMotionMapping never
     * returns null. resetToStandardValues does not touch this field.
     */
    private HandheldMotionMapping unknownHandheldMotionMapping = HandheldMotionMapping.OFF;
    private boolean advancedHandheldFeaturesEnabled;
    private boolean verticalHandheldGyroModeEnabled;

    private boolean useMouseMode;
    private boolean preventScreenSaver;

    private boolean vulkanRenderingVsync;
    private FramePacingMode framePacingMode;
    private FrameGeneration frameGeneration;
    private NeuralRendering neuralRendering;

    public HandheldMotionMapping getUnknownHandheldMotionMapping() {
        return unknownHandheldMotionMapping;
    }

    public void setUnknownHandheldMotionMapping(HandheldMotionMapping unknownHandheldMotionMapping) {
        // Passing null is treated as a request for OFF instead of storing null.
        this.unknownHandheldMotionMapping = (unknownHandheldMotionMapping != null) ? unknownHandheldMotionMapping : HandheldMotionMapping.OFF;
    }

    public boolean isAdvancedHandheldFeaturesEnabled() {
        return advancedHandheldFeaturesEnabled;
    }

    public void setAdvancedHandheldFeaturesEnabled(boolean advancedHandheldFeaturesEnabled) {
        this.advancedHandheldFeaturesEnabled = advancedHandheldFeaturesEnabled;
    }

    public boolean isVerticalHandheldGyroModeEnabled() {
        return verticalHandheldGyroModeEnabled;
    }

    public void setVerticalHandheldGyroModeEnabled(boolean verticalHandheldGyroMode) {
        this.verticalHandheldGyroModeEnabled = verticalHandheldGyroMode;
    }

    public boolean useMouseMode() {
        return useMouseMode;
    }

    public void setUseMouseMode(boolean value) {
        this.useMouseMode = value;
    }

    public boolean isPreventScreenSaver() {
        return preventScreenSaver;
    }

    public void setPreventScreenSaver(boolean preventScreenSaver) {
        this.preventScreenSaver = preventScreenSaver;
    }

    public boolean isVulkanRenderingVSyncEnabled() {
        return vulkanRenderingVsync;
    }

    public void setVulkanRenderingVsync(boolean vulkanRenderingVsync) {
        this.vulkanRenderingVsync = vulkanRenderingVsync;
    }

    public FramePacingMode getFramePacingMode() {
        return framePacingMode;
    }

    public void setFramePacingMode(FramePacingMode framePacingMode) {
        this.framePacingMode = framePacingMode;
    }

    public FrameGeneration getFrameGeneration() {
        return frameGeneration;
    }

    public void setFrameGeneration(FrameGeneration frameGeneration) {
        this.frameGeneration = frameGeneration;
    }

    public NeuralRendering getNeuralRendering() {
        // When the field is null, a fresh default from DlssModes is returned on each call without
        // being stored, so the field itself stays null until setNeuralRendering is called.
        // resetToStandardValues never sets this field, so a reset model still reports the
        // DlssModes default here.
        return neuralRendering != null ? neuralRendering : DlssModes.defaultMode();
    }

    public void setNeuralRendering(NeuralRendering neuralRendering) {
        this.neuralRendering = neuralRendering;
    }

    /**
     * Holds only entries that were explicitly set. A missing key means "use the enum's default",
     * which keeps stored settings small and lets a changed default reach every unset entry.
     */
    private final java.util.Map<Dlss5DeveloperSetting, Float> neuralDeveloperSettings = new java.util.EnumMap<>(Dlss5DeveloperSetting.class);

    public float getNeuralDeveloperSetting(Dlss5DeveloperSetting setting) {
        // setting.defaultValue() is evaluated before the lookup, so it runs even when a stored
        // value exists, and a null setting throws NullPointerException here instead of returning a
        // value.
        return neuralDeveloperSettings.getOrDefault(setting, setting.defaultValue());
    }

    public void setNeuralDeveloperSetting(Dlss5DeveloperSetting setting, float value) {
        // Overwrites any previous value for the key. Nothing checks the range, and there is no way
        // to remove an entry to return it to its default.
        this.neuralDeveloperSettings.put(setting, value);
    }

    public java.util.Map<Dlss5DeveloperSetting, Float> getNeuralDeveloperSettings() {
        // Builds a new map that has an entry for every constant, using stored values where present
        // and defaults otherwise. For example, if only one setting was ever set, the result still
        // has all constants, and changing the returned map does not affect this model.
        java.util.Map<Dlss5DeveloperSetting, Float> snapshot = new java.util.EnumMap<>(Dlss5DeveloperSetting.class);
        for (Dlss5DeveloperSetting setting : Dlss5DeveloperSetting.values()) {
            snapshot.put(setting, getNeuralDeveloperSetting(setting));
        }
        return snapshot;
    }

    /**
     * Follows the same store-only-what-was-set pattern as neuralDeveloperSettings, keyed by
     * Dlss45Setting, with getDlss45Settings returning a full snapshot.
     */
    private final java.util.Map<Dlss45Setting, Float> dlss45Settings = new java.util.EnumMap<>(Dlss45Setting.class);

    public float getDlss45Setting(Dlss45Setting setting) {
        return dlss45Settings.getOrDefault(setting, setting.defaultValue());
    }

    public void setDlss45Setting(Dlss45Setting setting, float value) {
        this.dlss45Settings.put(setting, value);
    }

    public java.util.Map<Dlss45Setting, Float> getDlss45Settings() {
        java.util.Map<Dlss45Setting, Float> snapshot = new java.util.EnumMap<>(Dlss45Setting.class);
        for (Dlss45Setting setting : Dlss45Setting.values()) {
            snapshot.put(setting, getDlss45Setting(setting));
        }
        return snapshot;
    }

    /**
     * Follows the same sparse-map pattern, keyed by RtxVideoSetting. resetToStandardValues does
     * not clear it, so values set earlier survive a reset.
     */
    private final java.util.Map<RtxVideoSetting, Float> rtxVideoSettings = new java.util.EnumMap<>(RtxVideoSetting.class);

    public float getRtxVideoSetting(RtxVideoSetting setting) {
        return rtxVideoSettings.getOrDefault(setting, setting.defaultValue());
    }

    public void setRtxVideoSetting(RtxVideoSetting setting, float value) {
        this.rtxVideoSettings.put(setting, value);
    }

    public java.util.Map<RtxVideoSetting, Float> getRtxVideoSettings() {
        java.util.Map<RtxVideoSetting, Float> snapshot = new java.util.EnumMap<>(RtxVideoSetting.class);
        for (RtxVideoSetting setting : RtxVideoSetting.values()) {
            snapshot.put(setting, getRtxVideoSetting(setting));
        }
        return snapshot;
    }

    /**
     * On/off switches are stored as floats in the same sparse map form, so an unset switch reads
     * as its enum default, and the boolean helpers compare against zero.
     */
    private final java.util.Map<RtxVideoSwitchSetting, Float> rtxVideoSwitchSettings =
            new java.util.EnumMap<>(RtxVideoSwitchSetting.class);

    public float getRtxVideoSwitchSetting(RtxVideoSwitchSetting setting) {
        return rtxVideoSwitchSettings.getOrDefault(setting, setting.defaultValue());
    }

    public void setRtxVideoSwitchSetting(RtxVideoSwitchSetting setting, float value) {
        this.rtxVideoSwitchSettings.put(setting, value);
    }

    /** True when the master RTX_VIDEO switch is on. */
    public boolean isRtxVideoSwitchOn() {
        // Any nonzero float counts as on, so 1.0f, 0.5f and -1.0f all return true. -0.0f compares
        // equal to 0.0f and therefore reads as off.
        return getRtxVideoSwitchSetting(RtxVideoSwitchSetting.RTX_VIDEO) != 0.0f;
    }

    /**
     * Holds switches for Apple VSR in the same float form. isAppleVsrOn and isAppleNoiseFilterOn
     * read this single map with different keys.
     */
    private final java.util.Map<AppleVsrSwitchSetting, Float> appleVsrSwitchSettings =
            new java.util.EnumMap<>(AppleVsrSwitchSetting.class);

    public float getAppleVsrSwitchSetting(AppleVsrSwitchSetting setting) {
        return appleVsrSwitchSettings.getOrDefault(setting, setting.defaultValue());
    }

    public void setAppleVsrSwitchSetting(AppleVsrSwitchSetting setting, float value) {
        this.appleVsrSwitchSettings.put(setting, value);
    }

    /** True when the master APPLE_VSR switch is on. */
    public boolean isAppleVsrOn() {
        return getAppleVsrSwitchSetting(AppleVsrSwitchSetting.APPLE_VSR) != 0.0f;
    }

    /** True when the NOISE_FILTER switch is on. */
    public boolean isAppleNoiseFilterOn() {
        // Uses the same nonzero test as isAppleVsrOn but a different key, so the two switches are
        // independent. The noise filter can read as on while APPLE_VSR is off.
        return getAppleVsrSwitchSetting(AppleVsrSwitchSetting.NOISE_FILTER) != 0.0f;
    }

    /**
     * Follows the sparse float map pattern for AppleVsrSetting; getAppleVsrSettings fills in
     * defaults for every constant.
     */
    private final java.util.Map<AppleVsrSetting, Float> appleVsrSettings = new java.util.EnumMap<>(AppleVsrSetting.class);
    private VulkanRenderingPreset vulkanRenderingPreset;
    private FsrUpscaling fsrUpscaling;
    /**
     * Not range-checked. resetToStandardValues stores 0.2f, and before that it reads 0.0f.
     */
    private float fsrSharpeningValue;
    /**
     * resetToStandardValues stores an empty string, so after a reset the getter returns non-null.
     * Before any reset or setter call it returns null.
     */
    private String customShaderFile;
    private MetalSuperResolution metalSuperResolution;
    /**
     * These three fields carry an "is" prefix, and their setters assign them without "this.",
     * which works because the parameter names differ from the field names.
     */
    private boolean isErrorConcealmentEnabled;
    private boolean isBitstreamParsingEnabled;
    private boolean isSoftwareDecoderFallbackEnabled;
    private boolean verboseLogging;
    private ActionOnStreamTermination actionOnStreamTermination;
    private boolean disableAllKeyboardInputs;
    private boolean enableGyroReset;
    /**
     * Not touched by resetToStandardValues, so its value persists across resets until
     * setWifiAccessPointLockEnabled is called.
     */
    private boolean wifiAccessPointLockEnabled;
    private OperatingMode operatingMode;
    private AudioVolumeMode audioVolumeMode;

    public float getAppleVsrSetting(AppleVsrSetting setting) {
        return appleVsrSettings.getOrDefault(setting, setting.defaultValue());
    }

    public void setAppleVsrSetting(AppleVsrSetting setting, float value) {
        this.appleVsrSettings.put(setting, value);
    }

    public java.util.Map<AppleVsrSetting, Float> getAppleVsrSettings() {
        java.util.Map<AppleVsrSetting, Float> snapshot = new java.util.EnumMap<>(AppleVsrSetting.class);
        for (AppleVsrSetting setting : AppleVsrSetting.values()) {
            snapshot.put(setting, getAppleVsrSetting(setting));
        }
        return snapshot;
    }


    public VulkanRenderingPreset getVulkanRenderingPreset() {
        return vulkanRenderingPreset;
    }

    public void setVulkanRenderingPreset(VulkanRenderingPreset vulkanRenderingPreset) {
        this.vulkanRenderingPreset = vulkanRenderingPreset;
    }

    public FsrUpscaling getFsrUpscaling() {
        return fsrUpscaling;
    }

    public void setFsrUpscaling(FsrUpscaling fsrUpscaling) {
        this.fsrUpscaling = fsrUpscaling;
    }

    public float getFsrSharpeningValue() {
        return fsrSharpeningValue;
    }

    public void setFsrSharpeningValue(float fsrSharpeningValue) {
        this.fsrSharpeningValue = fsrSharpeningValue;
    }

    public String getCustomShaderFile() {
        return customShaderFile;
    }

    public void setCustomShaderFile(String customShaderFile) {
        this.customShaderFile = customShaderFile;
    }

    public MetalSuperResolution getMetalSuperResolution() {
        return metalSuperResolution;
    }

    public void setMetalSuperResolution(MetalSuperResolution metalSuperResolution) {
        this.metalSuperResolution = metalSuperResolution;
    }

    public boolean isErrorConcealmentEnabled() {
        return isErrorConcealmentEnabled;
    }

    public void setErrorConcealmentEnabled(boolean errorConcealmentEnabled) {
        isErrorConcealmentEnabled = errorConcealmentEnabled;
    }

    public boolean isBitstreamParsingEnabled() {
        return isBitstreamParsingEnabled;
    }

    public void setBitstreamParsingEnabled(boolean bitstreamParsingEnabled) {
        isBitstreamParsingEnabled = bitstreamParsingEnabled;
    }

    public boolean isSoftwareDecoderFallbackEnabled() {
        return isSoftwareDecoderFallbackEnabled;
    }

    public void setSoftwareDecoderFallbackEnabled(boolean softwareDecoderFallbackEnabled) {
        isSoftwareDecoderFallbackEnabled = softwareDecoderFallbackEnabled;
    }

    public boolean isVerboseLoggingEnabled() {
        return verboseLogging;
    }

    public void setVerboseLoggingEnabled(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }

    public ActionOnStreamTermination getActionOnStreamTermination() {
        return actionOnStreamTermination;
    }

    public void setActionOnStreamTermination(ActionOnStreamTermination actionOnStreamTermination) {
        this.actionOnStreamTermination = actionOnStreamTermination;
    }

    public boolean areAllKeyboardInputsDisabled() {
        return disableAllKeyboardInputs;
    }

    public void setDisableAllKeyboardInputs(boolean disableAllKeyboardInputs) {
        this.disableAllKeyboardInputs = disableAllKeyboardInputs;
    }

    public boolean isGyroResetEnabled() {
        return enableGyroReset;
    }

    public void setEnableGyroReset(boolean enableGyroReset) {
        this.enableGyroReset = enableGyroReset;
    }

    public boolean isWifiAccessPointLockEnabled() {
        return wifiAccessPointLockEnabled;
    }

    public void setWifiAccessPointLockEnabled(boolean wifiAccessPointLockEnabled) {
        this.wifiAccessPointLockEnabled = wifiAccessPointLockEnabled;
    }

    public OperatingMode getOperatingMode() {
        return operatingMode;
    }

    public void setOperatingMode(OperatingMode operatingMode) {
        this.operatingMode = operatingMode;
    }

    public AudioVolumeMode getAudioVolumeMode() {
        return audioVolumeMode;
    }

    public void setAudioVolumeMode(AudioVolumeMode audioVolumeMode) {
        this.audioVolumeMode = audioVolumeMode;
    }

    /**
     * Overwrites nearly every scalar field with a fixed or platform-derived default. It leaves
     * neuralRendering, frameGeneration, unknownHandheldMotionMapping, useSteamTrackpadsAsTouchpad,
     * wifiAccessPointLockEnabled and all float setting maps as they were.
     */
    public void resetToStandardValues(){
        // Resolution and rendering type come from static PreferenceManager methods, while the
        // decoder type goes through PreferenceManager.getInstance(), so that instance must be
        // obtainable whenever a reset runs.
        setResolution(PreferenceManager.getStandardDefaultResolution());
        setFps(Fps.HIGH);
        setBitrate(Bitrate.AUTO);
        setManualBitrateValue(15000);
        setRemoteConnection(true);
        setVideoFormat(VideoFormat.KEEP_ASPECT_RATIO);
        setAmbientBackgroundMode(AmbientBackgroundMode.EDGE_EXTEND);
        setVideoDecoderType(PreferenceManager.getInstance().getDefaultDecoderType());
        setVideoRenderingType(PreferenceManager.getStandardDefaultVideoRenderingType());
        setUseAsyncRendering(false);
        setAudioBufferSize(AudioBufferSize.SMALL);
        setMicEnabledOnStart(false);
        setUseFallbackAudioEngine(false);
        // The value 100 falls inside 0..100, so it is stored through the in-range branch, not the
        // fallback.
        setOverlayTransparency(100);
        setShowMicrophoneButton(true);
        setShowAspectRatioButton(true);
        setShowVolumeButtons(true);
        setShowStreamPerformanceOverlay(false);
        setDisableAudioProcessing(false);
        setHideTouchpad(false);
        setHideStreamOverlay(false);
        setUseTouchpad(true);
        setTouchpadWidth(TouchpadWidth.FULL);
        setEndStreamShortcut(false);
        setAlwaysRequestKeyFrame(false);
        setFocusStreamWindow(true);
        setGamepadRefreshRate(GamepadRefreshRate.HIGH);
        setVideoFrameBufferRate(VideoFrameBufferRate.FEW);
        // HDR is switched off before HEVC is switched on. Because setHdrEnabled(false) always
        // stores false, this order gives HDR off and HEVC on. Setting HDR to true here would need
        // the HEVC call to come first.
        setHdrEnabled(false);
        setHevcEnabled(true);
        setHapticFeedbackMode(HapticFeedbackMode.DISABLED);
        setLightBarBehaviorMode(LightBarBehaviorMode.CONTROLLER_ONLY);
        setHapticFeedbackVibrationIntensity(HapticFeedbackVibrationIntensity.NORMAL);
        setMultiplayerEnabled(true);
        setDialogGamepadNavigationEnabled(true);
        setRawTouchInputEnabled(false);
        setRumbleEnabled(true);
        setUseAdaptiveTriggers(true);
        setUseBluetoothHapticFeedback(true);
        setUseControllerMotionSensors(false);
        setAdvancedHandheldFeaturesEnabled(false);
        setVerticalHandheldGyroModeEnabled(false);
        setPreventScreenSaver(false);
        setUseMouseMode(false);
        setVerboseLoggingEnabled(false);
        setVulkanRenderingPreset(VulkanRenderingPreset.FAST);
        setVulkanRenderingVsync(true);
        setFramePacingMode(FramePacingMode.OFF);
        setErrorConcealmentEnabled(false);
        setBitstreamParsingEnabled(true);
        setSoftwareDecoderFallbackEnabled(false);
        setActionOnStreamTermination(ActionOnStreamTermination.ASK_USER);
        setDisableAllKeyboardInputs(false);
        setEnableGyroReset(true);
        // The constant is on the left of equals, so a null Main.CURRENT_PLATFORM selects TURBO
        // instead of throwing. For example, MACOS gives PERFORMANCE, and any other platform gives
        // TURBO.
        setOperatingMode(PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) ? OperatingMode.PERFORMANCE : OperatingMode.TURBO);
        setAudioVolumeMode(AudioVolumeMode.MAXIMUM);
        setMetalSuperResolution(MetalSuperResolution.DISABLED);
        setFsrUpscaling(FsrUpscaling.OFF);
        setFsrSharpeningValue(0.2f);
        // Stores an empty string rather than null, so readers after a reset receive a non-null
        // value.
        setCustomShaderFile("");
    }
}
