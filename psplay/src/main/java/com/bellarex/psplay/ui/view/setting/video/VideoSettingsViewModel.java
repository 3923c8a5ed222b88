/*
 * Backs the video settings page by reading each current selection from the shared
 * RemotePreferenceModel as a localization key or flag, and by turning the keys the page sends back
 * into enum values written through PreferenceManager. Decoder and renderer lists come from
 * VideoSettingsCatalog, filtered by the running platform, so the decoder list also depends on the
 * renderer stored at the moment of the call. The Apple VSR, neural-rendering and per-row setting
 * sections ask their support classes on every call and derive capabilities from the stored stream
 * resolution, so nothing here is cached. Getters and save methods share only the preference
 * manager, so a save is visible to the next getter without any refresh step.
 */
package com.bellarex.psplay.ui.view.setting.video;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.RemotePreferenceModel;
import com.bellarex.psplay.preference.enumeration.AppleVsrSetting;
import com.bellarex.psplay.preference.enumeration.AppleVsrSwitchSetting;
import com.bellarex.psplay.preference.enumeration.Dlss45Setting;
import com.bellarex.psplay.preference.enumeration.Dlss5DeveloperSetting;
import com.bellarex.psplay.preference.enumeration.DlssSettingRow;
import com.bellarex.psplay.preference.enumeration.FrameGeneration;
import com.bellarex.psplay.preference.enumeration.FramePacingMode;
import com.bellarex.psplay.preference.enumeration.FsrUpscaling;
import com.bellarex.psplay.preference.enumeration.MetalSuperResolution;
import com.bellarex.psplay.preference.enumeration.NeuralRendering;
import com.bellarex.psplay.preference.enumeration.Resolution;
import com.bellarex.psplay.preference.enumeration.RtxVideoSetting;
import com.bellarex.psplay.preference.enumeration.RtxVideoSwitchSetting;
import com.bellarex.psplay.preference.enumeration.VulkanRenderingPreset;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.psplay.util.CustomShaderUtil;
import com.bellarex.psplay.video.decoder.VideoDecoderType;
import com.bellarex.psplay.video.decoder.VideoRenderingType;
import com.bellarex.psplay.video.desktop.renderer.d3d12.D3D12Support;
import com.bellarex.psplay.video.desktop.renderer.d3d12.Dlss5Runtime;
import com.bellarex.psplay.video.desktop.renderer.d3d12.Dlss5Support;
import com.bellarex.psplay.video.desktop.renderer.d3d12.DlssModes;
import com.bellarex.psplay.video.desktop.renderer.d3d12.RtxVideoSupport;
import com.bellarex.psplay.video.desktop.renderer.metal.AppleVsrSupport;

import de.saxsys.mvvmfx.ViewModel;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Supplier;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.tinylog.Logger;

import oshi.PlatformEnum;

/**
 * Holds no per-page state beyond the preference manager handle. Every value the page shows is read
 * again from the preference model, and every save goes straight to the manager.
 */
public class VideoSettingsViewModel implements ViewModel {

    /**
     * Taken once when the view model is created. The preference model is fetched through
     * getRemotePreferenceModel() on each call rather than held in a field, so readers always see
     * what the manager returns at that moment.
     */
    private final PreferenceManager preferenceManager = PreferenceManager.getInstance();

    /**
     * These key arrays are positional tables: the default-value getters and the *ForString
     * converters translate by index. For this array, index 0, 1 and 2 mean FAST, DEFAULT and
     * HIGH_QUALITY, so reordering entries silently changes which preset is saved.
     */
    private static final String[] videoRenderingPreset = new String[]{"presstFast", "presstDefault", "presstHighQuality"};
    /**
     * Index 0 is DISABLED, 1 is UPSCALING_2K and 2 is UPSCALING_4K, in both
     * getDefaultSuperResolutionValue and getMetalSuperResolutionForString.
     */
    private static final String[] superResolutionStrings = new String[]{"upscalingNoUpscaling", "upscaling2KUpscaling", "upscaling4KUpscaling"};
    private static final String[] fsrUpscalingStrings = new String[]{"upscalingFsrOff", "upscalingFsrOn", "upscalingFsrOnAdvanced"};
    /**
     * Index 1 is also handed out alone by getVideoFramePacingLowestLatencyValue, so it must stay
     * the MIN_LATENCY key.
     */
    private static final String[] videoFramePacingStrings = new String[]{"videoFramePacingOff", "videoFramePacingLowestLatency", "videoFramePacingBalanced"};
    private static final String[] frameGenerationStrings = new String[]{"frameGenerationOff", "frameGenerationOn"};

    /**
     * The list depends on the renderer stored right now. After saveVideoRendering changes it, the
     * page must call this again to get the decoders that match the new renderer.
     */
    public String[] getVideoDecoderKeyString() {
        return VideoSettingsCatalog.decoderKeys(VideoSettingsCatalog.decodersFor(Main.CURRENT_PLATFORM,
                preferenceManager.getRemotePreferenceModel().getVideoRenderingType()));
    }

    /**
     * Depends only on the platform, so it is the same across renderer changes within one run.
     */
    public String[] getVideoRenderingKeyString() {
        return VideoSettingsCatalog.keys(VideoSettingsCatalog.renderersFor(Main.CURRENT_PLATFORM));
    }

    /**
     * Returns the shared static array itself, not a copy. Callers must treat it as read-only,
     * because the converters compare against the same entries.
     */
    public String[] getVideoRenderingPresetKeyString() {
        return videoRenderingPreset;
    }

    public String[] getSuperResolutionKeyString() {
        return superResolutionStrings;
    }

    public String[] getFsrUpscalingStrings() {
        return fsrUpscalingStrings;
    }

    public String[] getVideoFramePacingStrings() {
        return videoFramePacingStrings;
    }

    public String[] getFrameGenerationStrings() {
        return frameGenerationStrings;
    }

    /**
     * Builds eleven labels from 0.0 to 1.0 in steps of 0.1. Each value is i / 10.0 formatted
     * directly rather than summed, so i = 3 gives "0.3" with no drift. Locale.US keeps the decimal
     * separator a dot, so the strings parse back with Float.parseFloat in
     * getFsrSharpeningForString.
     */
    public static ObservableList<String> getFsrSharpeningStrings() {
        List<String> textValues = new ArrayList<>();
        for (int i = 0; i <= 10; i++) {
            double value = i / 10.0;
            textValues.add(String.format(Locale.US, "%.1f", value));
        }
        return FXCollections.observableArrayList(textValues);
    }

    /**
     * Looks up the stored decoder type among the decoders offered for this platform and the stored
     * renderer, passing "autoHardware" as the fallback key.
     */
    public String getDefaultVideoDecoderValue() {
        return VideoSettingsCatalog.keyFor(VideoSettingsCatalog.decodersFor(Main.CURRENT_PLATFORM,
                preferenceManager.getRemotePreferenceModel().getVideoRenderingType()),
                preferenceManager.getRemotePreferenceModel().getVideoDecoderType(), "autoHardware");
    }

    /**
     * The platform default is resolved to a key first, with null as its own fallback. That key
     * then serves as the fallback when the stored renderer type has no row on this platform.
     */
    public String getDefaultVideoRenderingValue() {
        final VideoRenderingType defaultType;
        if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
            defaultType = VideoRenderingType.D3D11;
        } else if (PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM)) {
            defaultType = VideoRenderingType.VULKAN_COMPATIBILITY;
        } else {
            defaultType = VideoRenderingType.SOFTWARE;
        }
        var rows = VideoSettingsCatalog.renderersFor(Main.CURRENT_PLATFORM);
        return VideoSettingsCatalog.keyFor(rows, preferenceManager.getRemotePreferenceModel().getVideoRenderingType(),
                VideoSettingsCatalog.keyFor(rows, defaultType, null));
    }

    /**
     * Only the two upscaling constants pick indexes 1 and 2; DISABLED and any other value show
     * index 0. A null stored value would make this switch throw NullPointerException.
     */
    public String getDefaultSuperResolutionValue() {
        String result;
        switch (preferenceManager.getRemotePreferenceModel().getMetalSuperResolution()) {
            case UPSCALING_2K -> result = superResolutionStrings[1];
            case UPSCALING_4K -> result = superResolutionStrings[2];
            default -> result = superResolutionStrings[0];
        }
        return result;
    }

    public String getDefaultFsrUpscalingValue() {
        String result;
        switch (preferenceManager.getRemotePreferenceModel().getFsrUpscaling()) {
            case ENABLED -> result = fsrUpscalingStrings[1];
            case ENABLED_ADVANCED -> result = fsrUpscalingStrings[2];
            default -> result = fsrUpscalingStrings[0];
        }
        return result;
    }

    public String getDefaultVideoFramePacingValue() {
        String result;
        switch (preferenceManager.getRemotePreferenceModel().getFramePacingMode()) {
            case MIN_LATENCY -> result = videoFramePacingStrings[1];
            case BALANCED -> result = videoFramePacingStrings[2];
            default -> result = videoFramePacingStrings[0];
        }
        return result;
    }

    /**
     * Hands out the MIN_LATENCY key so the view can compare a selection against it without
     * repeating the string.
     */
    public String getVideoFramePacingLowestLatencyValue() {
        return videoFramePacingStrings[1];
    }

    /**
     * Uses == instead of a switch, so a null stored value simply shows as off; only ENABLED
     * selects the "on" key.
     */
    public String getDefaultFrameGenerationValue() {
        FrameGeneration frameGeneration = preferenceManager.getRemotePreferenceModel().getFrameGeneration();
        return frameGeneration == FrameGeneration.ENABLED ?
                frameGenerationStrings[1] : frameGenerationStrings[0];
    }

    /**
     * A stored value outside 0.0 to 1.0 is shown as 0.0, so the picker never gets a value beyond
     * the range of getFsrSharpeningStrings. For the reset value 0.2f, Float.toString gives "0.2",
     * which matches an entry in that list.
     */
    public String getDefaultFsrSharpeningValue() {
        float sharpening = preferenceManager.getRemotePreferenceModel().getFsrSharpeningValue();
        if (sharpening < 0.0 || sharpening > 1.0) {
            sharpening = 0.0f;
        }
        return Float.toString(sharpening);
    }

    /**
     * Both DEFAULT and the default branch are listed; every preset other than DEFAULT and
     * HIGH_QUALITY shows as the FAST key.
     */
    public String getDefaultVideoRenderingPresetValue() {
        String result;
        switch (preferenceManager.getRemotePreferenceModel().getVulkanRenderingPreset()) {
            case FAST -> result = videoRenderingPreset[0];
            case DEFAULT -> result = videoRenderingPreset[1];
            case HIGH_QUALITY -> result = videoRenderingPreset[2];
            default -> result = videoRenderingPreset[0];
        }
        return result;
    }

    public boolean getDefaultHevcDecoder() {
        return preferenceManager.getRemotePreferenceModel().isHevcEnabled();
    }

    /**
     * HDR is reported on only while HEVC is also on. With HEVC off, the toggle shows HDR off even
     * when the stored HDR flag is still true.
     */
    public boolean getDefaultHdr() {
        return preferenceManager.getRemotePreferenceModel().isHevcEnabled() && preferenceManager.getRemotePreferenceModel().isHdrEnabled();
    }

    public boolean getDefaultVsync() {
        return preferenceManager.getRemotePreferenceModel().isVulkanRenderingVSyncEnabled();
    }

    public boolean getDefaultAsyncVideoRendering() {
        return preferenceManager.getRemotePreferenceModel().isUseAsyncRendering();
    }

    public boolean getDefaultErrorConcealment() {
        return preferenceManager.getRemotePreferenceModel().isErrorConcealmentEnabled();
    }

    public boolean getDefaultBitstreamParsing() {
        return preferenceManager.getRemotePreferenceModel().isBitstreamParsingEnabled();
    }

    public boolean getDefaultSoftwareDecoderFallback() {
        return preferenceManager.getRemotePreferenceModel().isSoftwareDecoderFallbackEnabled();
    }

    /**
     * The key is mapped through the decoder list for the stored renderer; an unknown key stores
     * HARDWARE_AUTO.
     */
    public void saveVideoDecoder(String resolution) {
        preferenceManager.updateVideoDecoderType(getVideoCodecForString(resolution));
    }

    public void saveHevcDecoder(boolean useHevc) {
        preferenceManager.updateHevcDecoder(useHevc);
    }

    public void savHdr(boolean useHdr) {
        preferenceManager.updateHdrDecoder(useHdr);
    }

    public void savVsync(boolean vsync) {
        preferenceManager.updateVulkanRenderingVsync(vsync);
    }

    public void saveFramePacing(String framePacing) {
        preferenceManager.updateFramePacing(getFramePacingModeForString(framePacing));
    }

    public void saveFrameGeneration(String frameGeneration) {
        preferenceManager.updateFrameGeneration(getFrameGenerationForString(frameGeneration));
    }

    public void saveErrorConcealment(boolean errorConcealment) {
        preferenceManager.updateErrorConcealment(errorConcealment);
    }

    public void saveBitrateParsing(boolean bitstreamParsing) {
        preferenceManager.updateBitstreamParsing(bitstreamParsing);
    }

    public void saveSoftwareDecoderFallback(boolean softwareDecoderFallback) {
        preferenceManager.updateSoftwareDecoderFallback(softwareDecoderFallback);
    }

    public void saveVideoRendering(String videoRendering) {
        // An unknown key resolves to the platform fallback in getVideoRenderingForString before it
        // is stored. The renderer is stored first so that the decoder check below compares against
        // the new type.
        VideoRenderingType type = getVideoRenderingForString(videoRendering);
        preferenceManager.updateVideoRenderingType(type);
        // The D3D12 decoder only feeds a D3D12 renderer, so leaving that renderer also drops the decoder.
        if (type != VideoRenderingType.D3D12
                && preferenceManager.getRemotePreferenceModel().getVideoDecoderType() == VideoDecoderType.D3D12) {
            preferenceManager.updateVideoDecoderType(VideoDecoderType.HARDWARE_AUTO);
        }
    }

    /**
     * An unknown preset key stores FAST.
     */
    public void saveVideoRenderingPreset(String videoRenderingPreset) {
        preferenceManager.updateVideoRenderingPreset(getVideoRenderingPresetForString(videoRenderingPreset));
    }

    public void saveFsrUpscaling(String fsrUpscaling) {
        preferenceManager.updateFsrUpscaling(getFsrUpscalingForString(fsrUpscaling));
    }

    /**
     * Text that does not parse stores 0.0f instead of failing; there is no range check on this
     * path.
     */
    public void saveFsrSharpening(String fsrSharpening) {
        preferenceManager.updateFsrSharpening(getFsrSharpeningForString(fsrSharpening));
    }

    public List<String> getCustomShaderFileNames() {
        return CustomShaderUtil.listShaderFileNames();
    }

    /**
     * Lists the shader files once and checks the stored name against that list. The overload lets
     * a caller that already holds the list avoid a second call to listShaderFileNames.
     */
    public String getConfiguredCustomShaderFile() {
        return getConfiguredCustomShaderFile(CustomShaderUtil.listShaderFileNames());
    }

    /**
     * Returns "" for a null, blank or no-longer-listed stored name, so the picker shows its empty
     * state. The stored preference itself is left unchanged.
     */
    public String getConfiguredCustomShaderFile(List<String> availableShaderFileNames) {
        String configured = preferenceManager.getRemotePreferenceModel().getCustomShaderFile();
        if (configured == null || configured.isBlank()) {
            return "";
        }

        return availableShaderFileNames.contains(configured) ? configured : "";
    }

    public void saveCustomShaderFile(String customShaderFile) {
        preferenceManager.updateCustomShaderFile(customShaderFile);
    }

    /**
     * Choosing 2K or 4K upscaling also stores Resolution.BEST before storing the mode. DISABLED
     * and unknown keys leave the stream resolution as it was.
     */
    public void saveSuperResolution(String superResolution) {
        MetalSuperResolution value = getMetalSuperResolutionForString(superResolution);
        if (Objects.equals(MetalSuperResolution.UPSCALING_2K, value) || Objects.equals(MetalSuperResolution.UPSCALING_4K, value)) {
            preferenceManager.updateResolution(Resolution.BEST);
        }
        preferenceManager.updateMetalSuperResolution(value);
    }

    public VideoRenderingType getCurrentVideoRenderingType() {
        return preferenceManager.getRemotePreferenceModel().getVideoRenderingType();
    }

    public FramePacingMode getCurrentFramePacingMode() {
        return preferenceManager.getRemotePreferenceModel().getFramePacingMode();
    }

    public FrameGeneration getCurrentFrameGeneration() {
        return preferenceManager.getRemotePreferenceModel().getFrameGeneration();
    }

    public FsrUpscaling getCurrentFsrUpscalingType() {
        return preferenceManager.getRemotePreferenceModel().getFsrUpscaling();
    }

    /**
     * Writes fixed values for each video preference, taking the decoder and renderer from
     * PreferenceManager's defaults. Changes to the page's defaults must be made here as well as
     * wherever the first-run values come from.
     */
    public void resetSettings() {
        preferenceManager.updateVideoDecoderType(preferenceManager.getDefaultDecoderType());
        preferenceManager.updateHevcDecoder(true);
        preferenceManager.updateHdrDecoder(false);
        preferenceManager.updateVideoRenderingType(PreferenceManager.getStandardDefaultVideoRenderingType());
        preferenceManager.updateUseAsyncRendering(false);
        preferenceManager.updateVulkanRenderingVsync(true);
        preferenceManager.updateFramePacing(FramePacingMode.OFF);
        preferenceManager.updateFrameGeneration(FrameGeneration.OFF);
        preferenceManager.updateVideoRenderingPreset(VulkanRenderingPreset.FAST);
        preferenceManager.updateMetalSuperResolution(MetalSuperResolution.DISABLED);
        preferenceManager.updateFsrUpscaling(FsrUpscaling.OFF);
        preferenceManager.updateFsrSharpening(0.2f);
        preferenceManager.updateCustomShaderFile("");
        preferenceManager.updateErrorConcealment(false);
        preferenceManager.updateBitstreamParsing(true);
        preferenceManager.updateSoftwareDecoderFallback(false);
        // The neural-rendering override is part of the settings the user just asked to reset.
        preferenceManager.resetNeuralRendering();
        // Each loop walks values() and writes each constant's own defaultValue(), so a constant
        // added to one of these enums is reset without touching this method.
        for (final Dlss5DeveloperSetting setting : Dlss5DeveloperSetting.values()) {
            preferenceManager.updateNeuralDeveloperSetting(setting, setting.defaultValue());
        }
        for (final Dlss45Setting setting : Dlss45Setting.values()) {
            preferenceManager.updateDlss45Setting(setting, setting.defaultValue());
        }
        for (final RtxVideoSetting setting : RtxVideoSetting.values()) {
            preferenceManager.updateRtxVideoSetting(setting, setting.defaultValue());
        }
        for (final RtxVideoSwitchSetting setting : RtxVideoSwitchSetting.values()) {
            preferenceManager.updateRtxVideoSwitchSetting(setting, setting.defaultValue());
        }
        for (final AppleVsrSwitchSetting setting : AppleVsrSwitchSetting.values()) {
            preferenceManager.updateAppleVsrSwitchSetting(setting, setting.defaultValue());
        }
        for (final AppleVsrSetting setting : AppleVsrSetting.values()) {
            preferenceManager.updateAppleVsrSetting(setting, setting.defaultValue());
        }
    }

    /**
     * Whether the "RTX Video on" sub-switch is shown at all: only for renderers that have the switch,
     * and only where RTX Video is offered for that renderer.
     */
    public boolean isRtxVideoSwitchOffered() {
        // A null renderer, or one without the switch, hides it. D3D11 uses the plain offered
        // check, and every other renderer that has the switch uses the Vulkan check.
        VideoRenderingType type = getCurrentVideoRenderingType();
        if (type == null || !type.hasRtxVideoSwitch()) {
            return false;
        }
        return Objects.equals(VideoRenderingType.D3D11, type)
                ? RtxVideoSupport.isOffered()
                : RtxVideoSupport.isOfferedOnVulkan();
    }

    public boolean isRtxVideoSwitchOn() {
        return preferenceManager.getRemotePreferenceModel().isRtxVideoSwitchOn();
    }

    /**
     * Whether the Apple Video Super Resolution block is shown; it is shown on macOS only, whatever
     * the renderer.
     */
    public boolean isAppleVsrSectionShown() {
        return PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM);
    }

    /**
     * Why "Apple Video Super Resolution" cannot be selected, as one line for the tooltip, or null
     * when it can.
     */
    public String getAppleVsrUnavailableText() {
        // The heights supplier is called only when the reason is NOT_AT_THIS_RESOLUTION; the
        // scaler-specific missing key is used only for NOT_ON_THIS_MAC.
        return appleUnavailableText(AppleVsrSupport.scalerUnavailable(getCurrentVideoRenderingType(), getAppleVsrCapabilities()),
                "appleVsrScalersMissing", AppleVsrSupport::scalerHeights);
    }

    /**
     * Why the noise-filter sub-switch cannot be selected, or null when it can.
     */
    public String getAppleNoiseFilterUnavailableText() {
        // Same mapping as the scaler text, but with the noise filter's reason, missing key and
        // height list.
        return appleUnavailableText(AppleVsrSupport.noiseFilterUnavailable(getCurrentVideoRenderingType(), getAppleVsrCapabilities()),
                "appleVsrNoiseFilterMissing", AppleVsrSupport::noiseFilterHeights);
    }

    /**
     * A note on the mode this Mac does not offer at the stream's size and why, or null when there is
     * nothing to say.
     */
    public String getAppleVsrModeNote() {
        AppleVsrSupport.Capabilities capabilities = getAppleVsrCapabilities();
        if (!capabilities.any()) {
            // The whole block is missing, not one mode of it; the tooltip already says so.
            return null;
        }
        // Chooses which mode to talk about. If mode 1 is offered, mode 0 is checked, and the
        // method returns null when that is offered too. If mode 1 is not offered, the note is
        // about mode 1 whatever mode 0 allows. For example, offers(1) true and offers(0) false
        // gives mode 0 and a low-latency note.
        int mode = capabilities.offers(1) ? 0 : 1;
        if (capabilities.offers(mode)) {
            return null;
        }
        boolean highQuality = mode == 1;
        String name = LocalizationManager.getString(highQuality ? "appleVsrModeHighQuality" : "appleVsrModeLowLatency");
        // The capability flag that stands for the missing mode.
        int supported = highQuality ? 1 << 3 : 1 << 2;
        // Bit 3 stands for mode 1 and bit 2 for mode 0. With that bit clear, the note says the Mac
        // lacks the mode outright.
        if ((capabilities.flags() & supported) == 0) {
            return String.format(LocalizationManager.getString("appleVsrModeUnavailableMac"), name);
        }
        // It exists but not at this stream's height: name the heights it does have.
        List<Integer> heights = AppleVsrSupport.modeHeights(mode);
        if (!heights.isEmpty()) {
            return String.format(LocalizationManager.getString("appleVsrModeUnavailableResolution"),
                    name, appleVsrResolutionName(), resolutionNames(heights));
        }
        // No listed heights: an empty scale list for the mode picks the Mac-level text, otherwise
        // the format text.
        boolean missing = capabilities.scales(mode).length == 0;
        return String.format(LocalizationManager.getString(missing
                ? "appleVsrModeUnavailableMac" : "appleVsrModeUnavailableFormat"), name);
    }

    /**
     * Whether Apple Video Super Resolution takes HDR content in the effective mode.
     */
    public boolean isAppleVsrHdrAvailable() {
        // Uses the effective mode, which can differ from the stored MODE when this Mac does not
        // offer the stored one.
        return getAppleVsrCapabilities().takesHdr(getAppleVsrMode());
    }

    /**
     * A neutral status line on how HDR is handled under Apple VSR.
     */
    public String getAppleVsrHdrNote() {
        return LocalizationManager.getString("appleVsrStatusHdrMetalFx");
    }

    /**
     * A note when HDR is on and the noise filter does not take HDR, otherwise null.
     */
    public String getAppleNoiseFilterNote() {
        // Reads HDR through getDefaultHdr, so with HEVC off there is never a note, whatever the
        // stored HDR flag says.
        if (!getDefaultHdr() || getAppleVsrCapabilities().noiseFilterTakesHdr()) {
            return null;
        }
        return LocalizationManager.getString("appleVsrNoiseFilterHdr");
    }

    /**
     * Turns an Unavailable reason into one localized line; a null reason means the feature can be
     * chosen, and the result is null. The switch has no default, so every constant of Unavailable
     * needs a case here.
     */
    private String appleUnavailableText(AppleVsrSupport.Unavailable reason, String missingKey,
                                        Supplier<List<Integer>> heights) {
        if (reason == null) {
            return null;
        }
        return switch (reason) {
            case NEEDS_METAL -> LocalizationManager.getString("appleVsrNeedsMetal");
            case NOT_IN_BUILD -> LocalizationManager.getString("appleVsrNotInBuild");
            // Names the running OS version.
            case NEEDS_MACOS_26 -> String.format(LocalizationManager.getString("appleVsrNeedsMacOs26"),
                    System.getProperty("os.version", "?"));
            case NOT_ON_THIS_MAC -> LocalizationManager.getString(missingKey);
            case NOT_AT_THIS_RESOLUTION -> {
                // For example, offered [720, 1080] at a 1440p stream gives the at-resolution text
                // filled with "1440p" and "720p, 1080p". An empty list gives the
                // unavailable-everywhere text instead.
                List<Integer> offered = heights.get();
                yield offered.isEmpty()
                        ? LocalizationManager.getString("appleVsrUnavailableEverywhere")
                        : String.format(LocalizationManager.getString("appleVsrUnavailableAtResolution"),
                        appleVsrResolutionName(), resolutionNames(offered));
            }
        };
    }

    /**
     * Whether the scaler would actually apply with the current renderer and stream size.
     */
    private boolean isAppleVsrUsable() {
        // A null reason from scalerUnavailable means usable. appleVsrChoices and
        // effectiveAppleVsrValue use this to decide whether to narrow choices and resolve values.
        return AppleVsrSupport.scalerUnavailable(getCurrentVideoRenderingType(), getAppleVsrCapabilities()) == null;
    }

    /**
     * E.g. "1080p": the stream's height followed by "p".
     */
    private String appleVsrResolutionName() {
        return appleVsrStreamSize()[1] + "p";
    }

    /**
     * For example, [720, 1080] gives "720p, 1080p"; an empty list gives "".
     */
    private static String resolutionNames(List<Integer> heights) {
        return String.join(", ", heights.stream().map(height -> height + "p").toList());
    }

    public boolean isAppleVsrOn() {
        return preferenceManager.getRemotePreferenceModel().isAppleVsrOn();
    }

    public boolean isAppleNoiseFilterOn() {
        return preferenceManager.getRemotePreferenceModel().isAppleNoiseFilterOn();
    }

    public AppleVsrSupport.Capabilities getAppleVsrCapabilities() {
        // Capabilities are computed again on every call from the stored resolution's width and
        // height. Several methods here call this more than once per operation.
        int[] size = appleVsrStreamSize();
        return AppleVsrSupport.capabilities(size[0], size[1]);
    }

    public int getAppleVsrMode() {
        // Resolves the stored MODE against what the capabilities offer, so the result is the mode
        // that would actually run, not necessarily the stored one.
        return AppleVsrSupport.effectiveMode(
                preferenceManager.getRemotePreferenceModel().getAppleVsrSetting(AppleVsrSetting.MODE), getAppleVsrCapabilities());
    }

    public float getAppleVsrScale() {
        // Resolves the stored SCALE against the scales of the effective mode. A non-positive
        // result is treated by prepareAppleVsr and appleVsrModelScales as no single scale chosen.
        return AppleVsrSupport.effectiveScale(
                preferenceManager.getRemotePreferenceModel().getAppleVsrSetting(AppleVsrSetting.SCALE),
                getAppleVsrCapabilities().scales(getAppleVsrMode()));
    }

    /**
     * Choice labels for one VSR row.
     */
    public ObservableList<String> getAppleVsrSettingChoices(AppleVsrSetting setting) {
        final ObservableList<String> labels = FXCollections.observableArrayList();
        // Labels come from appleVsrChoices, so they may be narrowed to what this Mac serves.
        // getStoredAppleVsrSettingValue, by contrast, labels the raw stored value.
        for (final Dlss5DeveloperSetting.Choice choice : appleVsrChoices(setting)) {
            labels.add(labelOf(choice));
        }
        return labels;
    }

    public String getStoredAppleVsrSettingValue(AppleVsrSetting setting) {
        // Labels the stored value even when this Mac would resolve it to something else.
        return labelOf(setting.choiceOf(preferenceManager.getRemotePreferenceModel().getAppleVsrSetting(setting)));
    }

    /**
     * What the row shows as current: the effective value, not the stored one, so a configuration
     * this Mac cannot serve is not displayed as if it were being used.
     */
    public String getAppleVsrSettingValue(AppleVsrSetting setting) {
        return labelOf(setting.choiceOf(effectiveAppleVsrValue(setting)));
    }

    public void saveAppleVsrSettingValue(AppleVsrSetting setting, String label) {
        // Returns early when the label equals what the row already shows. Otherwise, reselecting
        // the effective value would overwrite a different stored value that this Mac simply cannot
        // serve.
        if (getAppleVsrSettingValue(setting).equals(label)) {
            return;
        }
        // Searches every choice, not the narrowed list; the first matching label wins, and an
        // unmatched label stores nothing.
        for (final Dlss5DeveloperSetting.Choice choice : setting.choices()) {
            if (labelOf(choice).equals(label)) {
                preferenceManager.updateAppleVsrSetting(setting, choice.value());
                return;
            }
        }
    }

    /**
     * Prepares the scaler for the effective mode and scale at the stream's resolution.
     */
    public void prepareAppleVsr() {
        int[] size = appleVsrStreamSize();
        // Mode and offered scales come from the effective mode at the stored stream size. The
        // method returns without preparing when that mode has no scales.
        int mode = getAppleVsrMode();
        float[] offered = getAppleVsrCapabilities().scales(mode);
        if (offered.length == 0) {
            // Nothing to prepare for.
            return;
        }
        // A non-positive resolved scale means none was chosen, so the first offered scale is used.
        float scale = getAppleVsrScale() > 0 ? getAppleVsrScale() : offered[0];
        // High Quality is only prepared once its model is ready.
        if (mode == 1
                && AppleVsrSupport.model(size[0], size[1], Math.round(scale)).status() != 2) {
            return;
        }
        AppleVsrSupport.prepare(mode, size[0], size[1], scale, false);
    }

    /**
     * Whether the scaler is being prepared, or High Quality's model is still downloading.
     */
    public boolean isAppleVsrPending() {
        // State 1 is the value getAppleVsrStatus labels as preparing. Model status 1 is the value
        // getAppleVsrModelText labels as downloading, checked only for mode 1.
        if (AppleVsrSupport.preparation().state() == 1) {
            return true;
        }
        return getAppleVsrMode() == 1
                && getAppleVsrModel().status() == 1;
    }

    /**
     * What has happened to the scaler, one line per fact, including the model when High Quality
     * needs one.
     */
    public String getAppleVsrStatus() {
        List<String> lines = new ArrayList<>();
        AppleVsrSupport.Preparation preparation = AppleVsrSupport.preparation();
        // States 1 to 3 each add one line, and any other state adds none. When no line is added at
        // all, the result is the empty string.
        switch (preparation.state()) {
            case 1 ->
                    lines.add(LocalizationManager.getString("appleVsrStatusPreparing"));
            case 2 ->
                    lines.add(String.format(LocalizationManager.getString("appleVsrStatusReady"),
                            String.format(Locale.ROOT, "%.0f", preparation.startMs())));
            case 3 ->
                    lines.add(String.format(LocalizationManager.getString("appleVsrStatusFailed"),
                            preparation.error() == null ? "" : preparation.error()));
        }
        int mode = getAppleVsrMode();
        // Only mode 1 needs a model. Any model status other than 2, including -1, adds the
        // needs-components line.
        if (mode == 1 && getAppleVsrModel().status() != 2) {
            lines.add(LocalizationManager.getString("appleVsrStatusNeedsComponents"));
        }
        return String.join("\n", lines);
    }

    /**
     * The model state over all relevant scales as one value: the lowest status among them and the
     * average download fraction.
     */
    public AppleVsrSupport.Model getAppleVsrModel() {
        int[] size = appleVsrStreamSize();
        // Skips scales whose status is -1, keeps the model with the lowest status, and averages
        // fractions over the counted scales. For example, statuses 1 (fraction 0.5) and 2
        // (fraction 1.0) give status 1 with fraction 0.75 and the error of the status-1 model.
        AppleVsrSupport.Model least = null;
        float fractions = 0;
        int counted = 0;
        for (float scale : appleVsrModelScales()) {
            AppleVsrSupport.Model model = AppleVsrSupport.model(size[0], size[1], Math.round(scale));
            if (model.status() == -1) {
                continue;
            }
            fractions += model.fraction();
            counted++;
            if (least == null || model.status() < least.status()) {
                least = model;
            }
        }
        // No scales, or all at -1, give status -1 with fraction 0; counted is 0 then, but this
        // return comes before the division.
        if (least == null) {
            return new AppleVsrSupport.Model(-1, 0, null);
        }
        return new AppleVsrSupport.Model(least.status(), fractions / counted, least.error());
    }

    public void downloadAppleVsrModel() {
        int[] size = appleVsrStreamSize();
        // Starts a download only for scales at status 0, so models already downloading or ready
        // are not started again.
        for (float scale : appleVsrModelScales()) {
            if (AppleVsrSupport.model(size[0], size[1], Math.round(scale)).status() == 0) {
                AppleVsrSupport.downloadModel(size[0], size[1], Math.round(scale));
            }
        }
    }

    public String getAppleVsrModelText(AppleVsrSupport.Model model) {
        // Status 1 shows the fraction as a whole percent, so 0.756 becomes "76". Status 0 shows
        // the required text when the error is null or blank, and the failed text otherwise. Any
        // other status, such as -1, shows the unavailable text.
        return switch (model.status()) {
            case 1 -> String.format(
                    LocalizationManager.getString("appleVsrModelDownloading"), String.valueOf(Math.round(model.fraction() * 100)));
            case 2 -> LocalizationManager.getString("appleVsrModelReady");
            case 0 -> model.error() == null || model.error().isBlank()
                    ? LocalizationManager.getString("appleVsrModelRequired")
                    : String.format(LocalizationManager.getString("appleVsrModelFailed"), model.error());
            default -> LocalizationManager.getString("appleVsrModelUnavailable");
        };
    }

    /**
     * The High Quality scales to check for models: the stored scale when it applies, otherwise all
     * offered ones.
     */
    private float[] appleVsrModelScales() {
        // Always uses mode 1's scales, whatever the effective mode. A positive resolved stored
        // scale narrows the check to that one scale; otherwise every offered scale is checked.
        float[] offered = getAppleVsrCapabilities().scales(1);
        float stored = AppleVsrSupport.effectiveScale(
                preferenceManager.getRemotePreferenceModel().getAppleVsrSetting(AppleVsrSetting.SCALE), offered);
        return stored > 0 ? new float[]{stored} : offered;
    }

    /**
     * What a row offers on this machine: all choices for the noise filter or when the block is not
     * usable, otherwise narrowed to the modes and scales this Mac can serve.
     */
    private List<Dlss5DeveloperSetting.Choice> appleVsrChoices(AppleVsrSetting setting) {
        if (setting.forNoiseFilter() || !isAppleVsrUsable()) {
            return setting.choices();
        }
        AppleVsrSupport.Capabilities capabilities = getAppleVsrCapabilities();
        List<Dlss5DeveloperSetting.Choice> choices = switch (setting) {
            // Choice values are floats; rounding turns each one into the mode number that offers()
            // takes.
            case MODE -> setting.choices().stream()
                    .filter(choice -> capabilities.offers(Math.round(choice.value()))).toList();
            case SCALE -> {
                float[] offered = capabilities.scales(getAppleVsrMode());
                // Value 0 is always kept alongside any scale that the effective mode offers. The
                // effective mode is used here, so changing MODE can change the SCALE list.
                yield setting.choices().stream()
                        .filter(choice -> choice.value() == 0 || AppleVsrSupport.contains(offered, choice.value()))
                        .toList();
            }
            // Other rows are not narrowed.
            default -> setting.choices();
        };
        // Never an empty menu: fall back to the default choice.
        return choices.isEmpty() ? List.of(setting.choiceOf(setting.defaultValue())) : choices;
    }

    /**
     * The value a row is showing: for a usable block, mode and scale as they are resolved for the
     * stream; otherwise the stored value.
     */
    private float effectiveAppleVsrValue(AppleVsrSetting setting) {
        // For the noise filter, or when the block is not usable, the row shows the raw stored
        // value.
        if (setting.forNoiseFilter() || !isAppleVsrUsable()) {
            return preferenceManager.getRemotePreferenceModel().getAppleVsrSetting(setting);
        }
        return switch (setting) {
            case MODE -> getAppleVsrMode();
            case SCALE -> getAppleVsrScale();
            default -> preferenceManager.getRemotePreferenceModel().getAppleVsrSetting(setting);
        };
    }

    private int[] appleVsrStreamSize() {
        // Index 0 is the width and index 1 the height, both derived from the stored Resolution
        // through AppUtil; every caller here indexes the array that way.
        final Resolution resolution = preferenceManager.getRemotePreferenceModel().getResolution();
        return new int[]{AppUtil.getWidthForResolution(resolution), AppUtil.getHeightForResolution(resolution)};
    }

    /**
     * Whether the DLSS sub-section appears on the video settings page at all.
     */
    public boolean isDlssSectionOffered() {
        return D3D12Support.isOffered();
    }

    /**
     * Whether "DLSS 5 (Experimental)" is offered.
     */
    public boolean isDlss5Offered() {
        return Dlss5Support.isOffered();
    }

    /**
     * The neural rendering modes available right now.
     */
    public List<NeuralRendering> getDlssModes() {
        return DlssModes.available();
    }

    public ObservableList<String> getNeuralRenderingValues(List<NeuralRendering> modes) {
        // Labels keep the order of modes, and getNeuralRenderingNames returns names in the same
        // order, so the view can match a selection by index.
        final ObservableList<String> labels = FXCollections.observableArrayList();
        for (NeuralRendering mode : modes) {
            labels.add(labelOf(mode));
        }
        return labels;
    }

    /**
     * The stable names behind {@link #getNeuralRenderingValues}, in the same order, so a choice can
     * be matched back to its constant without relying on the translated label.
     */
    public List<String> getNeuralRenderingNames(List<NeuralRendering> modes) {
        return modes.stream().map(Enum::name).toList();
    }

    /**
     * The override as the picker should show it: the effective mode, not what was stored.
     */
    public String getDefaultNeuralRenderingValue() {
        // Passes the stored mode through DlssModes.effective before labeling it, so the picker
        // shows the resolved mode.
        return labelOf(DlssModes.effective(preferenceManager.getRemotePreferenceModel().getNeuralRendering()));
    }

    /**
     * Stores the mode with the given constant name when it differs from the stored one.
     */
    public void saveNeuralRendering(String name) {
        // valueOf throws IllegalArgumentException for a name that is not a constant and
        // NullPointerException for null, so the name is expected to come from
        // getNeuralRenderingNames. Storing only on change avoids rewriting the same preference.
        NeuralRendering mode = NeuralRendering.valueOf(name);
        if (mode != preferenceManager.getRemotePreferenceModel().getNeuralRendering()) {
            preferenceManager.updateNeuralRendering(mode);
        }
    }

    private static String labelOf(NeuralRendering mode) {
        // The switch has no default, so every NeuralRendering constant needs a case here.
        return LocalizationManager.getString(switch (mode) {
            case OFF -> "dlss5Off";
            case DLSS4_5 -> "dlssMode45";
            case RTX_VIDEO -> "dlssModeRtxVideo";
            case DLSS5_EXPERIMENTAL -> "dlss5Title";
        });
    }

    public String getNeuralRuntimeStatus() {
        // Checks run in order: whether a runtime is provided, then the runtime check's rejection
        // text, then the preflight. Each stage returns as soon as it has something to report.
        if (!Dlss5Runtime.isProvided()) return LocalizationManager.getString("dlss5RuntimeMissing");
        String rejected = Dlss5Runtime.check();
        if (rejected != null) return String.format(LocalizationManager.getString("dlss5RuntimeRejected"), rejected);
        try {
            final Dlss5Support.Preflight preflight = Dlss5Support.preflight();
            return preflight.passed()
                    ? LocalizationManager.getString("dlss5RuntimeReady")
                    : String.format(LocalizationManager.getString("dlss5RuntimeTestFailed"), reasonOf(preflight));
        } catch (InterruptedException e) {
            // Interruption during the preflight restores the thread's interrupt flag and reports
            // the still-checking text instead of a result.
            Thread.currentThread().interrupt();
            return LocalizationManager.getString("dlss5RuntimeChecking");
        }
    }

    /** Installs the chosen runtime; returns null on success, otherwise a message for the user. */
    public String installNeuralRuntime(Path chosen) {
        try {
            // runtimeChanged is called only when install returns true. A false return still counts
            // as success, and the method returns null.
            if (Dlss5Runtime.install(chosen)) {
                Dlss5Support.runtimeChanged();
            }
            return null;
        } catch (Dlss5Runtime.InUseException e) {
            Logger.info("[VideoSettingsViewModel]: the DLSS 5 runtime is loaded, another one takes a restart");
            return LocalizationManager.getString("dlss5RuntimeInUse");
        } catch (IOException e) {
            Logger.warn(e, "[VideoSettingsViewModel]: could not copy the DLSS 5 runtime");
            return String.format(LocalizationManager.getString("dlss5RuntimeCopyFailed"), e.getMessage());
        }
    }

    /** The choice labels for one setting row. */
    public ObservableList<String> getDlssSettingChoices(DlssSettingRow setting) {
        final ObservableList<String> labels = FXCollections.observableArrayList();
        // Unlike the Apple VSR rows, every choice is listed with no narrowing by capability.
        for (Dlss5DeveloperSetting.Choice choice : setting.choices()) {
            labels.add(labelOf(choice));
        }
        return labels;
    }

    /** The stored value, resolved to the label the picker should highlight. */
    public String getDlssSettingValue(DlssSettingRow setting) {
        final RemotePreferenceModel model = preferenceManager.getRemotePreferenceModel();
        final float stored;
        // Picks the typed getter by the row's concrete enum. Anything not matched here is cast to
        // Dlss5DeveloperSetting, so any other DlssSettingRow implementation would throw
        // ClassCastException.
        if (setting instanceof Dlss45Setting dlss45) {
            stored = model.getDlss45Setting(dlss45);
        } else if (setting instanceof RtxVideoSetting rtxVideo) {
            stored = model.getRtxVideoSetting(rtxVideo);
        } else if (setting instanceof RtxVideoSwitchSetting rtxVideoSwitch) {
            stored = model.getRtxVideoSwitchSetting(rtxVideoSwitch);
        } else if (setting instanceof AppleVsrSwitchSetting appleVsrSwitch) {
            stored = model.getAppleVsrSwitchSetting(appleVsrSwitch);
        } else if (setting instanceof AppleVsrSetting appleVsr) {
            // The effective value on this Mac.
            return getAppleVsrSettingValue(appleVsr);
        } else {
            stored = model.getNeuralDeveloperSetting((Dlss5DeveloperSetting) setting);
        }
        return labelOf(setting.choiceOf(stored));
    }

    public void saveDlssSettingValue(DlssSettingRow setting, String label) {
        // Apple VSR rows go through saveAppleVsrSettingValue, which skips an unchanged label.
        // Other rows store the first choice whose label matches, and store nothing when no label
        // matches.
        if (setting instanceof AppleVsrSetting appleVsr) {
            saveAppleVsrSettingValue(appleVsr, label);
            return;
        }
        for (Dlss5DeveloperSetting.Choice choice : setting.choices()) {
            if (labelOf(choice).equals(label)) {
                if (setting instanceof Dlss45Setting dlss45) {
                    preferenceManager.updateDlss45Setting(dlss45, choice.value());
                } else if (setting instanceof RtxVideoSetting rtxVideo) {
                    preferenceManager.updateRtxVideoSetting(rtxVideo, choice.value());
                } else if (setting instanceof RtxVideoSwitchSetting rtxVideoSwitch) {
                    preferenceManager.updateRtxVideoSwitchSetting(rtxVideoSwitch, choice.value());
                } else if (setting instanceof AppleVsrSwitchSetting appleVsrSwitch) {
                    preferenceManager.updateAppleVsrSwitchSetting(appleVsrSwitch, choice.value());
                } else {
                    preferenceManager.updateNeuralDeveloperSetting((Dlss5DeveloperSetting) setting, choice.value());
                }
                return;
            }
        }
    }

    private static String reasonOf(Dlss5Support.Preflight preflight) {
        // Without a reason key, the detail alone is returned, and it may be null. With a key, the
        // key's text is returned, formatted with the detail when one is present.
        if (preflight.reasonKey() == null) return preflight.detail();
        final String text = LocalizationManager.getString(preflight.reasonKey());
        return preflight.detail() == null ? text : String.format(text, preflight.detail());
    }

    private static String labelOf(Dlss5DeveloperSetting.Choice choice) {
        // The label is the choice's localized text, formatted with its argument when it has one
        // and wrapped in the default-choice template when it is marked. Saving compares these
        // labels for equality, so two choices with identical labels would both resolve to the
        // first.
        String text = LocalizationManager.getString(choice.key());
        final String label = choice.argument() == null ? text : String.format(text, choice.argument());
        return choice.marked() ? String.format(LocalizationManager.getString("dlss5DefaultChoice"), label) : label;
    }

    private VideoDecoderType getVideoCodecForString(String videoDecoder) {
        // Matches against the decoder list for the stored renderer; an unmatched key gives
        // HARDWARE_AUTO.
        return VideoSettingsCatalog.typeFor(VideoSettingsCatalog.decodersFor(Main.CURRENT_PLATFORM,
                preferenceManager.getRemotePreferenceModel().getVideoRenderingType()),
                videoDecoder, VideoDecoderType.HARDWARE_AUTO);
    }

    private VideoRenderingType getVideoRenderingForString(String videoRendering) {
        // An unmatched key gives the platform fallback: D3D11 on Windows, VULKAN_COMPATIBILITY on
        // Linux, otherwise METAL.
        final VideoRenderingType fallback;
        if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
            fallback = VideoRenderingType.D3D11;
        } else if (PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM)) {
            fallback = VideoRenderingType.VULKAN_COMPATIBILITY;
        } else {
            fallback = VideoRenderingType.METAL;
        }
        return VideoSettingsCatalog.typeFor(VideoSettingsCatalog.renderersFor(Main.CURRENT_PLATFORM),
                videoRendering, fallback);
    }

    /**
     * Objects.equals makes null input match no key, so it falls through to FAST like any unknown
     * string.
     */
    private VulkanRenderingPreset getVideoRenderingPresetForString(String renderingPreset) {
        VulkanRenderingPreset result = null;
        if (Objects.equals(renderingPreset, videoRenderingPreset[0])) {
            result = VulkanRenderingPreset.FAST;
        } else if (Objects.equals(renderingPreset, videoRenderingPreset[1])) {
            result = VulkanRenderingPreset.DEFAULT;
        } else if (Objects.equals(renderingPreset, videoRenderingPreset[2])) {
            result = VulkanRenderingPreset.HIGH_QUALITY;
        }
        return result == null ? VulkanRenderingPreset.FAST : result;
    }

    /**
     * Null or unknown input gives DISABLED, so saveSuperResolution then leaves the resolution
     * untouched.
     */
    private MetalSuperResolution getMetalSuperResolutionForString(String metalSuperResolution) {
        MetalSuperResolution result = null;
        if (Objects.equals(metalSuperResolution, superResolutionStrings[0])) {
            result = MetalSuperResolution.DISABLED;
        } else if (Objects.equals(metalSuperResolution, superResolutionStrings[1])) {
            result = MetalSuperResolution.UPSCALING_2K;
        } else if (Objects.equals(metalSuperResolution, superResolutionStrings[2])) {
            result = MetalSuperResolution.UPSCALING_4K;
        }
        return result == null ? MetalSuperResolution.DISABLED : result;
    }

    /**
     * Null or unknown input gives OFF.
     */
    private FsrUpscaling getFsrUpscalingForString(String fsrUpscaling) {
        FsrUpscaling result = null;
        if (Objects.equals(fsrUpscaling, fsrUpscalingStrings[0])) {
            result = FsrUpscaling.OFF;
        } else if (Objects.equals(fsrUpscaling, fsrUpscalingStrings[1])) {
            result = FsrUpscaling.ENABLED;
        } else if (Objects.equals(fsrUpscaling, fsrUpscalingStrings[2])) {
            result = FsrUpscaling.ENABLED_ADVANCED;
        }
        return result == null ? FsrUpscaling.OFF : result;
    }

    /**
     * Null or unknown input gives OFF.
     */
    private FramePacingMode getFramePacingModeForString(String framePacingMode) {
        FramePacingMode result = null;
        if (Objects.equals(framePacingMode, videoFramePacingStrings[0])) {
            result = FramePacingMode.OFF;
        } else if (Objects.equals(framePacingMode, videoFramePacingStrings[1])) {
            result = FramePacingMode.MIN_LATENCY;
        } else if (Objects.equals(framePacingMode, videoFramePacingStrings[2])) {
            result = FramePacingMode.BALANCED;
        }
        return result == null ? FramePacingMode.OFF : result;
    }

    /**
     * Only the exact index-1 key enables frame generation; anything else, including null, gives
     * OFF.
     */
    private FrameGeneration getFrameGenerationForString(String frameGeneration) {
        return Objects.equals(frameGeneration, frameGenerationStrings[1]) ?
                FrameGeneration.ENABLED : FrameGeneration.OFF;
    }

    /**
     * Any exception, such as NumberFormatException or NullPointerException for null, yields 0.0f.
     * There is no range check, so "1.5" is stored as 1.5f, while getDefaultFsrSharpeningValue
     * would then show 0.0.
     */
    private float getFsrSharpeningForString(String fsrSharpening) {
        float result;
        try {
            result = Float.parseFloat(fsrSharpening);
        } catch (Exception ignored) {
            result = 0.0f;
        }
        return result;
    }

}
