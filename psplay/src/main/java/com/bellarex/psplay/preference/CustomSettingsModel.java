/*
 * Keeps one set of stream settings (resolution, frame rate, bitrate mode with a manual value,
 * frame pacing) for each connection type, local and remote. The factory seeds both types from the
 * same remote preference values as two separate Settings objects, so later edits to one leave the
 * other unchanged. Lookups return null for a type that was never filled.
 */
package com.bellarex.psplay.preference;

import com.bellarex.psplay.preference.enumeration.Bitrate;
import com.bellarex.psplay.preference.enumeration.Fps;
import com.bellarex.psplay.preference.enumeration.FramePacingMode;
import com.bellarex.psplay.preference.enumeration.Resolution;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomSettingsModel {
    private final Map<ConnectionType, Settings> customSettings = new HashMap<>();

    /**
     * Replaces both entries together; calling it again overwrites the previous pair.
     */
    public void addCustomSettings(@NotNull Settings localSettings, @NotNull Settings remoteSettings) {
        customSettings.put(ConnectionType.LOCAL, localSettings);
        customSettings.put(ConnectionType.REMOTE, remoteSettings);
    }

    public Settings getCustomSettings(ConnectionType connectionType) {
        // getOrDefault with null behaves like get: a type never added, or a null argument, yields
        // null.
        return customSettings.getOrDefault(connectionType, null);
    }

    public static CustomSettingsModel createCustomSettingsModel(RemotePreferenceModel remotePreferenceModel) {
        Resolution resolution = remotePreferenceModel.getResolution();
        Fps fps = remotePreferenceModel.getFps();
        Bitrate bitrate = remotePreferenceModel.getBitrate();
        int manualBitrateValue = remotePreferenceModel.getManualBitrateValue();
        FramePacingMode framePacingMode = remotePreferenceModel.getFramePacingMode();

        Settings localSettings = new Settings(
                resolution,
                fps,
                bitrate,
                manualBitrateValue,
                framePacingMode
        );

        // This is a second, separate instance; sharing one would make a change to the remote
        // settings also change the local ones.
        Settings remoteSettings = new Settings(
                resolution,
                fps,
                bitrate,
                manualBitrateValue,
                framePacingMode
        );

        CustomSettingsModel customSettingsModel = new CustomSettingsModel();
        customSettingsModel.addCustomSettings(localSettings, remoteSettings);

        return customSettingsModel;
    }

    /**
     * A plain mutable holder; the getters hand back the same objects that were set, and nothing
     * here compares or validates values.
     */
    public static class Settings {
        private Resolution resolution;
        private Fps fps;
        private Bitrate bitrateMode;
        private int manualBitrateValue;
        private FramePacingMode framePacingMode;

        /**
         * These defaults leave framePacingMode null, so getFramePacingMode returns null until it
         * is set; 15000 is the manual bitrate kept until a caller sets another.
         */
        public Settings() {
            resolution = PreferenceManager.getStandardDefaultResolution();
            fps = Fps.HIGH;
            bitrateMode = Bitrate.AUTO;
            manualBitrateValue = 15000;
        }

        public Settings(Resolution resolution, Fps fps, Bitrate bitrateMode, int manualBitrateValue, FramePacingMode framePacingMode) {
            this.resolution = resolution;
            this.fps = fps;
            this.bitrateMode = bitrateMode;
            this.manualBitrateValue = manualBitrateValue;
            this.framePacingMode = framePacingMode;
        }

        public Resolution getResolution() {
            return resolution;
        }

        public void setResolution(@NotNull Resolution resolution) {
            this.resolution = resolution;
        }

        public Fps getFps() {
            return fps;
        }

        public void setFps(@NotNull Fps fps) {
            this.fps = fps;
        }

        public Bitrate getBitrateMode() {
            return bitrateMode;
        }

        public void setBitrateMode(@NotNull Bitrate bitrateMode) {
            this.bitrateMode = bitrateMode;
        }

        public int getManualBitrateValue() {
            return manualBitrateValue;
        }

        public void setManualBitrateValue(@NotNull int manualBitrateValue) {
            this.manualBitrateValue = manualBitrateValue;
        }

        /**
         * Can be {@code null}
         * @return {@code FramePacingMode}
         */
        @Nullable
        public FramePacingMode getFramePacingMode() {
            return framePacingMode;
        }

        public void setFramePacingMode(@NotNull FramePacingMode framePacingMode) {
            this.framePacingMode = framePacingMode;
        }
    }

    /**
     * These are the keys of the settings map; the factory fills exactly these two.
     */
    public enum ConnectionType {
        LOCAL,
        REMOTE
    }
}
