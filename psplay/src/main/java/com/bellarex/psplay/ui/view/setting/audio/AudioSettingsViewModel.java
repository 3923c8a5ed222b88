/*
 * Translates between the audio preference enums held by PreferenceManager and the localization
 * keys shown in the settings drop-downs. The getters read the current remote preference model and
 * return the matching key or flag. The save methods map a key back to an enum and pass it to
 * PreferenceManager. Two static key arrays fix the index mapping used in both directions. Unknown
 * keys fall back to SMALL for buffer size and MAXIMUM for volume, the same values `resetSettings`
 * writes.
 */
package com.bellarex.psplay.ui.view.setting.audio;

import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.enumeration.AudioBufferSize;
import com.bellarex.psplay.preference.enumeration.AudioVolumeMode;

import de.saxsys.mvvmfx.ViewModel;

import java.util.Objects;

public class AudioSettingsViewModel implements ViewModel {

    private final PreferenceManager preferenceManager;
    /**
     * Index order pairs with SMALL, LARGE, VERY_LARGE and MAXIMUM in both the switch and the
     * reverse lookup, so reordering the array changes which enum each key means.
     */
    private static final String[] audioBufferSizeKeyStrings = {"audioBufferSizeSmall", "audioBufferSizeLarge", "audioBufferSizeVeryLarge", "audioBufferSizeMaximum"};
    /**
     * Index order pairs with MUTED, LOW, MEDIUM, HIGH and MAXIMUM, in the same way as the
     * buffer-size keys.
     */
    private static final String[] audioVolumeKeyStrings = {"audioMuted", "audioLow", "audioMedium", "audioHigh", "audioMaximum"};

    public AudioSettingsViewModel() {
        this.preferenceManager = PreferenceManager.getInstance();
    }

    /**
     * Returns the shared static array itself; the view passes it to the drop-down setup as the
     * option keys.
     */
    public String[] getAudioBufferSizeKeyString() {

        return audioBufferSizeKeyStrings;
    }

    public String getDefaultAudioBufferSizeValue() {

        String result;
        // SMALL and any other unmatched constant fall to the default branch and give index 0. For
        // example, VERY_LARGE gives "audioBufferSizeVeryLarge". A null value from the model would
        // make the switch throw NullPointerException.
        switch (preferenceManager.getRemotePreferenceModel().getAudioBufferSize()) {

            case LARGE:
                result = audioBufferSizeKeyStrings[1];
                break;
            case VERY_LARGE:
                result = audioBufferSizeKeyStrings[2];
                break;
            case MAXIMUM:
                result = audioBufferSizeKeyStrings[3];
                break;
            default:
                result = audioBufferSizeKeyStrings[0];
        }
        return result;
    }

    public String[] getAudioVolumeKeyString() {

        return audioVolumeKeyStrings;
    }

    public String getDefaultAudioVolumeValue() {

        String result;
        // MAXIMUM and any unmatched constant fall to the default branch, giving "audioMaximum". A
        // null value would throw, as in the buffer-size switch.
        switch (preferenceManager.getRemotePreferenceModel().getAudioVolumeMode()) {

            case MUTED:
                result = audioVolumeKeyStrings[0];
                break;
            case LOW:
                result = audioVolumeKeyStrings[1];
                break;
            case MEDIUM:
                result = audioVolumeKeyStrings[2];
                break;
            case HIGH:
                result = audioVolumeKeyStrings[3];
                break;
            default:
                result = audioVolumeKeyStrings[4];
        }
        return result;
    }

    public boolean getDefaultIsMicEnabledOnStart() {

        return this.preferenceManager.getRemotePreferenceModel().isMicEnabledOnStart();
    }

    public void saveAudioBufferSize(String audioBufferSize) {

        // For example, "audioBufferSizeLarge" is stored as LARGE, and an unrecognised string is
        // stored as SMALL.
        this.preferenceManager.updateAudioBufferSize(this.getAudioBufferSizeForString(audioBufferSize));
    }

    public void saveMicEnabledOnStart(boolean isMicEnabledOnStart) {

        this.preferenceManager.updateMicEnabledOnStart(isMicEnabledOnStart);
    }

    public boolean getDefaultFallbackAudioEngine() {

        return this.preferenceManager.getRemotePreferenceModel().useFallbackAudioEngine();
    }

    public void saveUseFallbackAudioEngine(boolean useFallbackAudioEngine) {

        this.preferenceManager.updateUseFallbackAudioEngine(useFallbackAudioEngine);
    }

    public void saveAudioVolumeMode(String audioVolumeMode) {

        // For example, "audioLow" is stored as LOW, and an unrecognised string is stored as
        // MAXIMUM.
        this.preferenceManager.updateAudioVolumeMode(this.getAudioVolumeForString(audioVolumeMode));
    }

    public void resetSettings() {

        // These values match the fallbacks of the two reverse lookups below. The view re-reads
        // them through the default getters after calling this.
        preferenceManager.updateAudioBufferSize(AudioBufferSize.SMALL);
        preferenceManager.updateMicEnabledOnStart(false);
        preferenceManager.updateUseFallbackAudioEngine(false);
        preferenceManager.updateAudioVolumeMode(AudioVolumeMode.MAXIMUM);
    }

    /**
     * `Objects.equals` keeps a null argument from throwing; null simply matches nothing and ends
     * as SMALL.
     */
    private AudioBufferSize getAudioBufferSizeForString(String audioBufferSize) {

        AudioBufferSize result = null;
        if (Objects.equals(audioBufferSize, audioBufferSizeKeyStrings[0])) {
            result = AudioBufferSize.SMALL;
        } else if (Objects.equals(audioBufferSize, audioBufferSizeKeyStrings[1])) {
            result = AudioBufferSize.LARGE;
        } else if (Objects.equals(audioBufferSize, audioBufferSizeKeyStrings[2])) {
            result = AudioBufferSize.VERY_LARGE;
        } else if (Objects.equals(audioBufferSize, audioBufferSizeKeyStrings[3])) {
            result = AudioBufferSize.MAXIMUM;
        }
        return result == null ? AudioBufferSize.SMALL : result;
    }

    /**
     * A null or unknown key matches no branch and returns MAXIMUM; "audioMuted", for example,
     * returns MUTED.
     */
    private AudioVolumeMode getAudioVolumeForString(String audioVolumeMode) {

        AudioVolumeMode result = null;
        if (Objects.equals(audioVolumeMode, audioVolumeKeyStrings[0])) {
            result = AudioVolumeMode.MUTED;
        } else if (Objects.equals(audioVolumeMode, audioVolumeKeyStrings[1])) {
            result = AudioVolumeMode.LOW;
        } else if (Objects.equals(audioVolumeMode, audioVolumeKeyStrings[2])) {
            result = AudioVolumeMode.MEDIUM;
        } else if (Objects.equals(audioVolumeMode, audioVolumeKeyStrings[3])) {
            result = AudioVolumeMode.HIGH;
        } else if (Objects.equals(audioVolumeMode, audioVolumeKeyStrings[4])) {
            result = AudioVolumeMode.MAXIMUM;
        }
        return result == null ? AudioVolumeMode.MAXIMUM : result;
    }
}
