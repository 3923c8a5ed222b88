/*
 * Translates streaming settings between the shared PreferenceManager and the string keys a
 * settings view shows in its choice controls. Each choice setting has a key array whose order
 * fixes the mapping in both directions: the getDefault methods read the remote preference model
 * and turn the stored enum or number into a key, and the save methods turn a key back into a value
 * and write it through the matching update call. Unknown keys and unknown stored values fall back
 * to fixed defaults rather than failing. resetSettings writes a fixed set of defaults, and saving
 * a resolution can also change the Metal super resolution setting on macOS.
 */
package com.bellarex.psplay.ui.view.setting.streaming;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.enumeration.ActionOnStreamTermination;
import com.bellarex.psplay.preference.enumeration.AmbientBackgroundMode;
import com.bellarex.psplay.preference.enumeration.Bitrate;
import com.bellarex.psplay.preference.enumeration.Fps;
import com.bellarex.psplay.preference.enumeration.MetalSuperResolution;
import com.bellarex.psplay.preference.enumeration.OperatingMode;
import com.bellarex.psplay.preference.enumeration.Resolution;
import com.bellarex.psplay.preference.enumeration.VideoFormat;
import com.bellarex.psplay.video.decoder.VideoRenderingType;

import de.saxsys.mvvmfx.ViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import oshi.PlatformEnum;

public class StreamingSettingsViewModel implements ViewModel {

    /**
     * Singleton instance shared with the rest of the program; every read goes through
     * getRemotePreferenceModel and every write through an update method.
     */
    private final PreferenceManager preferenceManager = PreferenceManager.getInstance();

    /**
     * Index order is the mapping: 0 to 3 stand for BEST, HIGH, STANDARD and LOW in both
     * getDefaultResolutionValue and getResolutionForString, so reordering this array changes what
     * is saved.
     */
    private static final String[] resolutionKeyStrings = {"resolution1080p", "resolution720p", "resolution540p", "resolution360p"};
    private static final String[] fpsKeyStrings = {"fps60", "fps30"};
    /**
     * Parallel to aspectRatioValues: the key at index i stands for the value at index i, e.g.
     * "zoomed" at index 2 for ZOOMED, so both arrays must keep the same length and order.
     */
    private static final String[] aspectRatioKeyStrings = {"keepAspectRatio", "stretched", "zoomed", "stretched16x10", "stretched18x9", "stretched21x9", "stretched4x3", "ambient"};
    private static final VideoFormat[] aspectRatioValues = {
            VideoFormat.KEEP_ASPECT_RATIO, VideoFormat.STRETCHED, VideoFormat.ZOOMED, VideoFormat.ASPECT_16_10, VideoFormat.ASPECT_18_9, VideoFormat.ASPECT_21_9, VideoFormat.ASPECT_4_3, VideoFormat.AMBIENT
    };
    /**
     * Parallel to ambientBackgroundValues in the same way; index 2, "ambientEdgeExtend", is also
     * the fallback used when reading the stored mode.
     */
    private static final String[] ambientBackgroundKeyStrings = {"ambientColors", "ambientBlurredVideo", "ambientEdgeExtend"};
    private static final AmbientBackgroundMode[] ambientBackgroundValues = {
            AmbientBackgroundMode.AMBIENT_COLORS, AmbientBackgroundMode.BLURRED_VIDEO, AmbientBackgroundMode.EDGE_EXTEND
    };
    /**
     * Index 0 is AUTO, 1 is START_BITRATE and 2 is MANUAL, the last also covering any other stored
     * bitrate when reading.
     */
    private static final String[] bitrateKeyStrings = {"bitrateAuto", "bitrateStart", "bitrateManual"};
    private static final String[] actionOnStreamTerminationStrings = {"askUser", "goToSleep", "doNothing"};
    private static final String[] operatingModeStrings = {"operatingModePerformance", "operatingModeTurbo"};

    /**
     * The key getters return the arrays that the mapping methods index into, so a view listing
     * these keys in order lines up with the enum mapping.
     */
    public static String[] getResolutionKeyStrings() {
        return resolutionKeyStrings;
    }

    public static String[] getFpsKeyStrings() {
        return fpsKeyStrings;
    }

    public static String[] getBitrateKeyStrings() {
        return bitrateKeyStrings;
    }

    public static String[] getAspectRatioKeyStrings() {
        return aspectRatioKeyStrings;
    }

    public static String[] getAmbientBackgroundKeyStrings() { return ambientBackgroundKeyStrings; }

    public static String[] getActionOnStreamTerminationStrings() { return actionOnStreamTerminationStrings; }

    public static String[] getOperatingModeStrings() { return operatingModeStrings; }

    /**
     * Builds a new list on each call with 99 entries, "2000", "3000" up to "100000" in steps of
     * 1000; getDefaultManualBitrateValue uses the same 2000 to 100000 bounds.
     */
    public static ObservableList<String> getManualBitrateStrings() {
        List<String> textValues = new ArrayList<>();
        for (int i = 2000; i <= 100000; i += 1000) {
            textValues.add(Integer.toString(i));
        }
        return FXCollections.observableArrayList(textValues);
    }

    public String getDefaultResolutionValue() {
        return getDefaultResolutionValue(preferenceManager.getRemotePreferenceModel().getResolution());
    }

    /**
     * The resolution must be non-null, since a switch on a null enum throws NullPointerException;
     * LOW and any other constant reach the default branch and give "resolution360p".
     */
    public static String getDefaultResolutionValue(Resolution resolution) {
        String result;
        switch (resolution) {
            case BEST:
                result = resolutionKeyStrings[0];
                break;
            case HIGH:
                result= resolutionKeyStrings[1];
                break;
            case STANDARD:
                result= resolutionKeyStrings[2];
                break;
            default:
                result= resolutionKeyStrings[3];
                break;
        }
        return result;
    }

    public String getDefaultFpsValue() {
        return getDefaultFpsValue(preferenceManager.getRemotePreferenceModel().getFps());
    }

    /**
     * Only Fps.HIGH gives "fps60"; any other value, null included, gives "fps30".
     */
    public static String getDefaultFpsValue(Fps fps) {
        String result;
        if (Objects.equals(fps, Fps.HIGH)) {
            result = fpsKeyStrings[0];
        } else {
            result = fpsKeyStrings[1];
        }
        return result;
    }

    public boolean getDefaultAutomaticRemoteConnection() {
        return preferenceManager.getRemotePreferenceModel().getRemoteConnection();
    }

    public boolean getDefaultEndStreamShortcut() { return preferenceManager.getRemotePreferenceModel().getEndStreamShortcut(); }

    public boolean getDefaultDisableAllKeyboardInputs() { return preferenceManager.getRemotePreferenceModel().areAllKeyboardInputsDisabled(); }

    public boolean getDefaultGyroReset() { return preferenceManager.getRemotePreferenceModel().isGyroResetEnabled(); }

    public boolean getDefaultShowStreamPerformanceOverlay() { return preferenceManager.getRemotePreferenceModel().getShowStreamPerformanceOverlay(); }

    public boolean getDefaultDisableAudioProcessing() { return preferenceManager.getRemotePreferenceModel().getDisableAudioProcessing(); }

    public boolean getDefaultWifiAccessPointLock() { return preferenceManager.getRemotePreferenceModel().isWifiAccessPointLockEnabled(); }

    /**
     * Linear search over the parallel arrays; a stored format not in aspectRatioValues, or null,
     * leaves result null and yields "keepAspectRatio".
     */
    public String getDefaultAspectRatioValue() {
        VideoFormat videoFormat = preferenceManager.getRemotePreferenceModel().getVideoFormat();
        String result = null;
        for (int i = 0; i < aspectRatioValues.length; i++) {
            if (Objects.equals(videoFormat, aspectRatioValues[i])) {
                result =  aspectRatioKeyStrings[i];
                break;
            }
        }
        return result != null ? result : aspectRatioKeyStrings[0];
    }

    /**
     * Same search as for aspect ratio, but a miss falls back to "ambientEdgeExtend", matching the
     * EDGE_EXTEND default that resetSettings and getAmbientBackgroundForString use.
     */
    public String getDefaultAmbientBackgroundValue() {
        AmbientBackgroundMode ambientBackgroundMode = preferenceManager.getRemotePreferenceModel().getAmbientBackgroundMode();
        String result = null;
        for (int i = 0; i < ambientBackgroundValues.length; i++) {
            if (Objects.equals(ambientBackgroundMode, ambientBackgroundValues[i])) {
                result =  ambientBackgroundKeyStrings[i];
                break;
            }
        }
        return result != null ? result : ambientBackgroundKeyStrings[2];
    }

    /**
     * A null rendering type counts as unsupported, so the answer is false until a rendering type
     * is stored.
     */
    public boolean isAmbientBackgroundSupported() {
        VideoRenderingType videoRenderingType = preferenceManager.getRemotePreferenceModel().getVideoRenderingType();
        return videoRenderingType != null && videoRenderingType.supportsAmbientBackground();
    }

    /**
     * ASK_USER gives "askUser", GO_TO_SLEEP gives "goToSleep", and anything else, null included,
     * gives "doNothing"; the preference is read once per comparison.
     */
    public String getDefaultActionOnStreamTerminationValue() {
        String result;
        if (Objects.equals(preferenceManager.getRemotePreferenceModel().getActionOnStreamTermination(), ActionOnStreamTermination.ASK_USER)) {
            result = actionOnStreamTerminationStrings[0];
        } else if (Objects.equals(preferenceManager.getRemotePreferenceModel().getActionOnStreamTermination(), ActionOnStreamTermination.GO_TO_SLEEP)) {
            result = actionOnStreamTerminationStrings[1];
        } else {
            result = actionOnStreamTerminationStrings[2];
        }
        return result;
    }

    /**
     * Only PERFORMANCE gives "operatingModePerformance"; any other value, null included, gives
     * "operatingModeTurbo", whereas getOperatingModeForString maps an unknown key back to
     * PERFORMANCE.
     */
    public String getDefaultOperatingModeValue() {
        String result;
        if (Objects.equals(preferenceManager.getRemotePreferenceModel().getOperatingMode(), OperatingMode.PERFORMANCE)) {
            result = operatingModeStrings[0];
        } else {
            result = operatingModeStrings[1];
        }
        return result;
    }

    public String getDefaultBitrateValue() {
        return getDefaultBitrateValue(preferenceManager.getRemotePreferenceModel().getBitrate());
    }

    /**
     * AUTO and START_BITRATE match by equality; MANUAL, any other constant and null all give
     * "bitrateManual".
     */
    public static String getDefaultBitrateValue(Bitrate bitrate) {
        String result;
        if (Objects.equals(bitrate, Bitrate.AUTO)) {
            result = bitrateKeyStrings[0];
        } else if (Objects.equals(bitrate, Bitrate.START_BITRATE)) {
            result = bitrateKeyStrings[1];
        } else {
            result = bitrateKeyStrings[2];
        }
        return result;
    }

    /**
     * A stored value outside the 2000 to 100000 range of getManualBitrateStrings is shown as the
     * reset default 15000, e.g. 1500 becomes "15000"; values inside the range are not rounded, so
     * 2500 is returned as "2500" even though the list holds no such entry.
     */
    public String getDefaultManualBitrateValue() {
        int manualBitrateValue = preferenceManager.getRemotePreferenceModel().getManualBitrateValue();
        if (manualBitrateValue < 2000 || manualBitrateValue > 100000) {
            manualBitrateValue = 15000;
        }
        return Integer.toString(manualBitrateValue);
    }

    /**
     * The resolution is written first; an unknown key is stored as BEST by getResolutionForString,
     * which then leaves Metal super resolution untouched.
     */
    public void saveResolution(String resolution) {
        Resolution value = getResolutionForString(resolution);
        preferenceManager.updateResolution(value);
        // On macOS, Metal super resolution is switched off for anything below the best resolution
        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) && !Objects.equals(Resolution.BEST, value)) {
            preferenceManager.updateMetalSuperResolution(MetalSuperResolution.DISABLED);
        }
    }

    /**
     * An unrecognised key is saved as Fps.HIGH by getFpsForString.
     */
    public void saveFps(String fps) {
        preferenceManager.updateFps(getFpsForString(fps));
    }

    public void saveAutomaticRemoteConnection(boolean automaticRemoteConnection) {
        preferenceManager.updateAutomaticRemoteConnection(automaticRemoteConnection);
    }

    public void saveAspectRatio(String aspectRatio) {
        preferenceManager.updateAspectRatio(getAspectRatioForString(aspectRatio));
    }

    public void saveAmbientBackground(String ambientBackground) {
        preferenceManager.updateAmbientBackgroundMode(getAmbientBackgroundForString(ambientBackground));
    }

    /**
     * Only the bitrate mode is written here; the manual value is kept separately and saved through
     * saveManualBitrate.
     */
    public void saveBitrate(String bitrate) {
        preferenceManager.updateBitrate(getBitrateForString(bitrate));
    }

    /**
     * The parsed number is written without a range check; text that does not parse is saved as
     * 15000.
     */
    public void saveManualBitrate(String bitrate) {
        preferenceManager.updateManualBitrate(getManualBitrateForString(bitrate));
    }

    public void saveActionOnStreamTermination(String actionOnStreamTermination) {
        preferenceManager.updateActionOnStreamTermination(getActionOnStreamTerminationForString(actionOnStreamTermination));
    }

    public void saveOperatingMode(String operatingMode) {
        preferenceManager.updateOperatingMode(getOperatingModeForString(operatingMode));
    }

    public void saveEndStreamShortcut(boolean endStreamShortcut) {
        preferenceManager.updateEndStreamShortcut(endStreamShortcut);
    }

    public void saveDisableAllKeyboardInputs(boolean disableAllKeyboardInputs) {
        preferenceManager.updateDisableAllKeyboardInputs(disableAllKeyboardInputs);
    }

    public void saveEnableGyroReset(boolean gyroReset) {
        preferenceManager.updateEnableGyroReset(gyroReset);
    }

    public void saveShowStreamPerformanceOverlay(boolean showStreamPerformanceOverlay) { preferenceManager.updateShowStreamPerformanceOverlay(showStreamPerformanceOverlay); }

    public void saveWifiAccessPointLock(boolean wifiAccessPointLock) { preferenceManager.updateWifiAccessPointLock(wifiAccessPointLock); }

    public void saveDisableAudioProcessing(boolean disableAudioProcessing) { preferenceManager.updateDisableAudioProcessing(disableAudioProcessing); }

    /**
     * Each setting is written through its own update call, so every listener or persistence step
     * behind those calls runs once per setting. The resolution default comes from
     * PreferenceManager.getStandardDefaultResolution, and the operating mode depends on the
     * platform: PERFORMANCE on macOS, TURBO elsewhere. Metal super resolution is not written here.
     */
    public void resetSettings() {
        preferenceManager.updateResolution(PreferenceManager.getStandardDefaultResolution());
        preferenceManager.updateFps(Fps.HIGH);
        preferenceManager.updateAutomaticRemoteConnection(true);
        preferenceManager.updateAspectRatio(VideoFormat.KEEP_ASPECT_RATIO);
        preferenceManager.updateAmbientBackgroundMode(AmbientBackgroundMode.EDGE_EXTEND);
        preferenceManager.updateBitrate(Bitrate.AUTO);
        preferenceManager.updateManualBitrate(15000);
        preferenceManager.updateActionOnStreamTermination(ActionOnStreamTermination.ASK_USER);
        preferenceManager.updateEndStreamShortcut(false);
        preferenceManager.updateDisableAllKeyboardInputs(false);
        preferenceManager.updateEnableGyroReset(true);
        preferenceManager.updateOperatingMode(PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) ? OperatingMode.PERFORMANCE : OperatingMode.TURBO);
        preferenceManager.updateShowStreamPerformanceOverlay(false);
        preferenceManager.updateWifiAccessPointLock(false);
        preferenceManager.updateDisableAudioProcessing(false);
    }

    /**
     * A null or unknown key gives BEST, while the reverse mapping turns any unlisted enum value
     * into "resolution360p", so the two directions differ on unexpected input.
     */
    public static Resolution getResolutionForString(String resolution) {
        Resolution result = null;
        if (Objects.equals(resolution, resolutionKeyStrings[0])) {
            result = Resolution.BEST;
        } else if (Objects.equals(resolution, resolutionKeyStrings[1])) {
            result = Resolution.HIGH;
        } else if (Objects.equals(resolution, resolutionKeyStrings[2])) {
            result = Resolution.STANDARD;
        } else if (Objects.equals(resolution, resolutionKeyStrings[3])) {
            result = Resolution.LOW;
        }
        return result != null ? result : Resolution.BEST;
    }

    /**
     * A null or unknown key gives Fps.HIGH, the same value resetSettings writes.
     */
    public static Fps getFpsForString(String fps) {
        Fps result = null;
        if (Objects.equals(fps, fpsKeyStrings[0])) {
            result = Fps.HIGH;
        } else if (Objects.equals(fps, fpsKeyStrings[1])) {
            result = Fps.STANDARD;
        }
        return result != null ? result : Fps.HIGH;
    }

    /**
     * A null or unknown key gives Bitrate.AUTO, matching the reset default.
     */
    public static Bitrate getBitrateForString(String bitrate) {
        Bitrate result = null;
        if (Objects.equals(bitrate, bitrateKeyStrings[0])) {
            result = Bitrate.AUTO;
        } else if (Objects.equals(bitrate, bitrateKeyStrings[1])) {
            result = Bitrate.START_BITRATE;
        } else if (Objects.equals(bitrate, bitrateKeyStrings[2])) {
            result = Bitrate.MANUAL;
        }
        return result != null ? result : Bitrate.AUTO;
    }

    /**
     * Any parse failure, including null or text such as "15k", yields 15000; a parsable value
     * outside 2000 to 100000, e.g. "500", is returned as 500 and only replaced by 15000 when
     * getDefaultManualBitrateValue reads it back.
     */
    public static int getManualBitrateForString(String bitrate) {
        int result;
        try {
            result = Integer.parseInt(bitrate);
        } catch (Exception e) {
            result = 15000;
        }
        return result;
    }

    /**
     * Finds the key's index in aspectRatioKeyStrings and returns the value at that index; a null
     * or unknown key gives KEEP_ASPECT_RATIO.
     */
    private VideoFormat getAspectRatioForString(String aspectRatio) {
        VideoFormat result = null;
        for (int i = 0; i<aspectRatioKeyStrings.length; i++) {
            if (Objects.equals(aspectRatio, aspectRatioKeyStrings[i])) {
                result = aspectRatioValues[i];
                break;
            }
        }
        return result != null ? result : VideoFormat.KEEP_ASPECT_RATIO;
    }

    /**
     * Same index lookup over the ambient arrays; a null or unknown key gives EDGE_EXTEND.
     */
    private AmbientBackgroundMode getAmbientBackgroundForString(String ambientBackground) {
        AmbientBackgroundMode result = null;
        for (int i = 0; i<ambientBackgroundKeyStrings.length; i++) {
            if (Objects.equals(ambientBackground, ambientBackgroundKeyStrings[i])) {
                result = ambientBackgroundValues[i];
                break;
            }
        }
        return result != null ? result : AmbientBackgroundMode.EDGE_EXTEND;
    }

    /**
     * A null or unknown key gives ASK_USER, the same value resetSettings writes.
     */
    private ActionOnStreamTermination getActionOnStreamTerminationForString(String actionOnStreamTermination) {
        ActionOnStreamTermination result = null;
        if (Objects.equals(actionOnStreamTermination, actionOnStreamTerminationStrings[0])) {
            result = ActionOnStreamTermination.ASK_USER;
        } else if (Objects.equals(actionOnStreamTermination, actionOnStreamTerminationStrings[1])) {
            result = ActionOnStreamTermination.GO_TO_SLEEP;
        } else if (Objects.equals(actionOnStreamTermination, actionOnStreamTerminationStrings[2])) {
            result = ActionOnStreamTermination.DO_NOTHING;
        }
        return result != null ? result : ActionOnStreamTermination.ASK_USER;
    }
    /**
     * A null or unknown key gives PERFORMANCE regardless of platform, unlike resetSettings, which
     * picks TURBO outside macOS.
     */
    private OperatingMode getOperatingModeForString(String operatingMode) {
        OperatingMode result = null;
        if (Objects.equals(operatingMode, operatingModeStrings[0])) {
            result = OperatingMode.PERFORMANCE;
        } else if (Objects.equals(operatingMode, operatingModeStrings[1])) {
            result = OperatingMode.TURBO;
        }
        return result != null ? result : OperatingMode.PERFORMANCE;
    }
}
