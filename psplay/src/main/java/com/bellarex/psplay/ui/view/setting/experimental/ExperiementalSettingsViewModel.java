/*
 * Exposes the experimental streaming settings to the view as localization key strings and
 * booleans. It reads current values from the singleton preference manager's remote preference
 * model and writes changes back through that manager's update methods. Each enum maps to a fixed
 * key array by position, in both directions: the getDefault methods turn the stored enum into a
 * key, and the private lookups turn a chosen key back into an enum, with a fallback for unknown
 * input. resetSettings writes a fixed set of values, and the view then re-reads the getters to
 * refresh its controls.
 */
package com.bellarex.psplay.ui.view.setting.experimental;

import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.enumeration.GamepadRefreshRate;
import com.bellarex.psplay.preference.enumeration.VideoFrameBufferRate;

import de.saxsys.mvvmfx.ViewModel;

import java.util.Objects;

public class ExperiementalSettingsViewModel implements ViewModel {
    private final PreferenceManager preferenceManager = PreferenceManager.getInstance();
    /**
     * Position matters here: indexes 0 to 3 stand for ULTRA, HIGH, STANDARD and LOW, and both the
     * switch below and the reverse lookup rely on that order.
     */
    private static final String[] gamepadRefreshRateKeyStrings = new String[]{"refreshRateUltra", "refreshRateHigh", "refreshRateStandard", "refreshRateLow"};
    /**
     * Indexes 0 to 2 stand for FEW, MEDIUM and MANY, in the order both mapping methods use.
     */
    private static final String[] videoBufferRateKeyStrings = new String[]{"bufferedVideoFramesFew", "bufferedVideoFramesMedium", "bufferedVideoFramesMany"};

    /**
     * Returns the static array itself, not a copy, so the view receives the keys in this exact
     * order.
     */
    public String[] getGamepadRefreshRateKeyString() {
        return gamepadRefreshRateKeyStrings;
    }

    public String[] getVideoBufferRateKeyStrings() {
        return videoBufferRateKeyStrings;
    }

    public String getDefaultGamepadRefreshRateValue() {
        String result;
        // STANDARD and any enum value not listed both fall through to index 2. For example, LOW
        // picks index 3, "refreshRateLow".
        switch (preferenceManager.getRemotePreferenceModel().getGamepadRefreshRate()) {
            case ULTRA:
                result = gamepadRefreshRateKeyStrings[0];
                break;
            case HIGH:
                result = gamepadRefreshRateKeyStrings[1];
                break;
            case LOW:
                result = gamepadRefreshRateKeyStrings[3];
                break;
            case STANDARD:
            default:
                result = gamepadRefreshRateKeyStrings[2];
        }
        return result;
    }

    public String getDefaultVideoBufferRateValue() {
        String result;
        // MANY and any unlisted value share the default branch and pick index 2.
        switch (preferenceManager.getRemotePreferenceModel().getVideoFrameBufferRate()) {
            case FEW:
                result = videoBufferRateKeyStrings[0];
                break;
            case MEDIUM:
                result = videoBufferRateKeyStrings[1];
                break;
            case MANY:
            default:
                result = videoBufferRateKeyStrings[2];
        }
        return result;
    }

    public boolean getDefaultRequestKeyFrameValue() {
        return preferenceManager.getRemotePreferenceModel().getAlwaysRequestKeyFrame();
    }

    public boolean getDefaultFocusStreamWindowValue() {
        return preferenceManager.getRemotePreferenceModel().getFocusStreamWindow();
    }

    public void saveGamepadRefreshMode(String gamepadRefreshMode) {
        preferenceManager.updateGamepadRefreshRateMode(getGamepadRefreshRateForString(gamepadRefreshMode));
    }

    public void saveAlwaysRequestKeyFrame(boolean alwaysRequestKeyFrame) {
        preferenceManager.updateAlwaysRequestKeyFrame(alwaysRequestKeyFrame);
    }

    public void saveVideoBufferRate(String videoBufferRate) {
        preferenceManager.updateVideFrameBufferRateMode(getVideoBufferRateForString(videoBufferRate));
    }

    public void saveFocusStreamWindow(boolean focusStreamWindow) {
        preferenceManager.updateFocusStreamWindow(focusStreamWindow);
    }

    public boolean getDefaultRawTouchInputValue() {
        return preferenceManager.getRemotePreferenceModel().isRawTouchInputEnabled();
    }

    public void saveRawTouchInput(boolean rawTouchInput) {
        preferenceManager.updateRawTouchInput(rawTouchInput);
    }

    /**
     * Writes the key frame off, refresh rate HIGH, buffer rate FEW, window focus on and raw touch
     * off. The view reads these values back through the getters, so changing one here also changes
     * what the controls show after a reset.
     */
    public void resetSettings() {
        preferenceManager.updateAlwaysRequestKeyFrame(false);
        preferenceManager.updateGamepadRefreshRateMode(GamepadRefreshRate.HIGH);
        preferenceManager.updateVideFrameBufferRateMode(VideoFrameBufferRate.FEW);
        preferenceManager.updateFocusStreamWindow(true);
        preferenceManager.updateRawTouchInput(false);
    }

    /**
     * Objects.equals accepts a null argument, so null or an unknown key matches no branch and
     * yields HIGH. For example, "refreshRateLow" gives LOW, while "other" gives HIGH.
     */
    private GamepadRefreshRate getGamepadRefreshRateForString(String gamepadRefreshRateValue) {
        GamepadRefreshRate result = null;
        if (Objects.equals(gamepadRefreshRateValue, gamepadRefreshRateKeyStrings[0])) {
            result = GamepadRefreshRate.ULTRA;
        } else if (Objects.equals(gamepadRefreshRateValue, gamepadRefreshRateKeyStrings[1])) {
            result = GamepadRefreshRate.HIGH;
        } else if (Objects.equals(gamepadRefreshRateValue, gamepadRefreshRateKeyStrings[2])) {
            result = GamepadRefreshRate.STANDARD;
        } else if (Objects.equals(gamepadRefreshRateValue, gamepadRefreshRateKeyStrings[3])) {
            result = GamepadRefreshRate.LOW;
        }
        return (result == null) ? GamepadRefreshRate.HIGH : result;
    }

    /**
     * Follows the same pattern: "bufferedVideoFramesMedium" gives MEDIUM, and null or an unknown
     * key falls back to FEW.
     */
    private VideoFrameBufferRate getVideoBufferRateForString(String videoBufferRateValue) {
        VideoFrameBufferRate result = null;
        if (Objects.equals(videoBufferRateValue, videoBufferRateKeyStrings[0])) {
            result = VideoFrameBufferRate.FEW;
        } else if (Objects.equals(videoBufferRateValue, videoBufferRateKeyStrings[1])) {
            result = VideoFrameBufferRate.MEDIUM;
        } else if (Objects.equals(videoBufferRateValue, videoBufferRateKeyStrings[2])) {
            result = VideoFrameBufferRate.MANY;
        }
        return (result == null) ? VideoFrameBufferRate.FEW : result;
    }
}
