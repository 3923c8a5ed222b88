/*
 * The view model behind the UI settings screen moves values between stored preferences and the
 * string keys the view shows for language, theme and touchpad width. Getters read current values
 * from the PreferenceManager singleton and turn enum values into keys by array position. Save
 * methods map keys back to enums and write them through the same manager. A few saves also call
 * other singletons: handheld mode sets mouse mode to the opposite value, and the recently played
 * and console list options trigger a refresh or an appearance notification. resetSettings writes a
 * fixed set of defaults, some of them chosen by the current platform.
 */
package com.bellarex.psplay.ui.view.setting.ui;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.enumeration.Language;
import com.bellarex.psplay.preference.enumeration.Theme;
import com.bellarex.psplay.preference.enumeration.TouchpadWidth;
import com.bellarex.psplay.ui.component.ConsoleListAppearanceManager;
import com.bellarex.psplay.ui.component.RecentlyPlayedGamesManager;
import com.bellarex.psplay.ui.mouse.MouseModeManager;

import de.saxsys.mvvmfx.ViewModel;

import java.util.Objects;

import oshi.PlatformEnum;

public class UISettingsViewModel implements ViewModel {

    private final PreferenceManager preferenceManager;
    /**
     * Position carries meaning here. Index 0 is the automatic choice, and indices 1 to 12 must
     * line up with the switch in getDefaultLanguage and the if-chain in getLanguageForString.
     * Inserting a key in the middle would shift every later mapping in both places.
     */
    private static final String[] languageKeyStrings = new String[]{
            "languageAuto", "languageEn", "languageHe", "languageDe", "languageFr", "languageIt",
            "languageJa", "languageKo", "languagePt", "languageRu", "languageZhCn", "languageZhTW", "languageEs"
    };
    /**
     * On platforms other than Linux, index 0 is automatic, 1 is dark and 2 is light.
     * getDefaultTheme and getThemeForString rely on these exact positions.
     */
    private static final String[] themeKeyStrings = new String[]{
            "themeAuto", "themeDark", "themeLight"
    };
    /**
     * This list has no automatic entry. Index 0 is light and index 1 is dark, so on Linux any key
     * other than the dark one is read as light.
     */
    private static final String[] themeKeyStringsLinux = new String[]{
            "themeLight", "themeDark"
    };
    /**
     * This array is indexed by TouchpadWidth ordinal in both directions. Its order must therefore
     * match the enum's declaration order, and index 0 doubles as the fallback when no width is
     * stored.
     */
    private static final String[] touchpadWidthKeyStrings = new String[]{
            "touchpadWidthFull", "touchpadWidthHalf", "touchpadWidthThird", "touchpadWidthQuarter"
    };

    /**
     * The singleton is captured once, so every getter and save in this instance goes through the
     * same manager.
     */
    public UISettingsViewModel() {
        preferenceManager = PreferenceManager.getInstance();
    }

    /**
     * Keys are listed in the order the view offers them, and a key's position decides which
     * Language it maps to.
     */
    public static String[] getLanguageKeyStrings() {
        return languageKeyStrings;
    }

    /**
     * The two-entry Linux list is used when Main.CURRENT_PLATFORM is LINUX, so the view offers the
     * same keys that getDefaultTheme and getThemeForString expect on that platform.
     */
    public static String[] getThemeKeyStrings() {
        if (PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM)) {
            return themeKeyStringsLinux;
        }
        return themeKeyStrings;
    }

    public static String[] getTouchpadWidthKeyStrings() {
        return touchpadWidthKeyStrings;
    }

    public boolean getDefaultShowMicrophoneButtonValue() {
        return preferenceManager.getRemotePreferenceModel().getShowMicrophoneButton();
    }

    public boolean getDefaultShowAspectRatioButtonValue() {
        return preferenceManager.getRemotePreferenceModel().getShowAspectRatioButton();
    }

    public boolean getDefaultShowVolumeButtonsValue() {
        return preferenceManager.getRemotePreferenceModel().getShowVolumeButtons();
    }

    public boolean getDefaultHideStreamOverlayValue() {
        return preferenceManager.getRemotePreferenceModel().getHideStreamOverlay();
    }

    public boolean getDefaultHideTouchpadValue() {
        return preferenceManager.getRemotePreferenceModel().getHideTouchpad();
    }

    public boolean getDefaultUseTouchpadValue() {
        return preferenceManager.getRemotePreferenceModel().getUseTouchpad();
    }

    /**
     * The stored enum's ordinal is used directly as the index. For example, ordinal 2 yields
     * touchpadWidthThird, and a null width shows as touchpadWidthFull at index 0.
     */
    public String getDefaultTouchpadWidth() {
        TouchpadWidth touchpadWidth = preferenceManager.getRemotePreferenceModel().getTouchpadWidth();
        return touchpadWidthKeyStrings[touchpadWidth == null ? 0 : touchpadWidth.ordinal()];
    }

    public boolean getDefaultStartInFullscreenValue() {
        return preferenceManager.isStartInFullscreen();
    }

    public boolean getDefaultUseBorderlessFullscreenValue() {
        return preferenceManager.useBorderlessFullscreenMode();
    }

    public boolean getDefaultUseCustomStreamWindowSizeValue() {
        return preferenceManager.useCustomStreamWindowSize();
    }

    public boolean getDefaultPreventScreenSaverValue() {
        return preferenceManager.getRemotePreferenceModel().isPreventScreenSaver();
    }

    public boolean getDefaultShowSplashScreen() {
        return preferenceManager.isShowSplashScreen();
    }

    public boolean getDefaultHandheldMode() {
        return preferenceManager.useHandheldMode();
    }

    public boolean getDefaultShowRecentlyPlayedGames() {
        return preferenceManager.showRecentlyPlayedGames();
    }

    public boolean getDefaultShowWakeUpButton() {
        return preferenceManager.showWakeUpButton();
    }

    public boolean getDefaultHideRegisterCard() {
        return preferenceManager.hideRegisterCard();
    }

    public boolean getDefaultMouseModeValue() {
        return preferenceManager.getRemotePreferenceModel().useMouseMode();
    }

    /**
     * Each listed language maps to a fixed position in languageKeyStrings. AUTO, and any value not
     * listed, falls to the default branch and shows as languageAuto.
     */
    public String getDefaultLanguage() {
        String result;
        switch (preferenceManager.getAppLanguage()) {
            case EN -> {
                result = languageKeyStrings[1];
            }
            case HE -> {
                result = languageKeyStrings[2];
            }
            case DE -> {
                result = languageKeyStrings[3];
            }
            case FR -> {
                result = languageKeyStrings[4];
            }
            case IT -> {
                result = languageKeyStrings[5];
            }
            case JA -> {
                result = languageKeyStrings[6];
            }
            case KO -> {
                result = languageKeyStrings[7];
            }
            case PT -> {
                result = languageKeyStrings[8];
            }
            case RU -> {
                result = languageKeyStrings[9];
            }
            case ZH_CN -> {
                result = languageKeyStrings[10];
            }
            case ZH_TW -> {
                result = languageKeyStrings[11];
            }
            case ES -> {
                result = languageKeyStrings[12];
            }
            default -> result = languageKeyStrings[0];
        }
        return result;
    }

    public String getDefaultTheme() {
        String result;
        // On Linux, any stored theme other than DARK, including AUTO, shows as the light key,
        // because that list has no automatic entry. A null theme makes requireNonNull throw.
        if (PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM)) {
            result = switch (Objects.requireNonNull(preferenceManager.getAppTheme())) {
                case DARK -> themeKeyStringsLinux[1];
                default -> themeKeyStringsLinux[0];
            };
        } else {
            // Here AUTO, and any other value not matched, shows as themeAuto at index 0.
            result = switch (preferenceManager.getAppTheme()) {
                case DARK -> themeKeyStrings[1];
                case LIGHT -> themeKeyStrings[2];
                default -> themeKeyStrings[0];
            };
        }
        return result;
    }

    public void saveShowMicrophoneButton(boolean showMicrophoneButton) {
        preferenceManager.updateShowMicrophoneButton(showMicrophoneButton);
    }

    public void saveShowAspectRatioButton(boolean showAspectRatioButton) {
        preferenceManager.updateShowAspectRatioButton(showAspectRatioButton);
    }

    public void saveShowVolumeButtons(boolean showVolumeButtons) {
        preferenceManager.updateShowVolumeButtons(showVolumeButtons);
    }

    public void saveHideStreamOverlay(boolean hideStreamOverlay) {
        preferenceManager.updateHideStreamOverlay(hideStreamOverlay);
    }

    public void saveHideTouchpad(boolean hideTouchpad) {
        preferenceManager.updateHideTouchpad(hideTouchpad);
    }

    /**
     * The flag written here is the one read back by getDefaultUseTouchpadValue.
     */
    public void saveShowTouchpad(boolean useTouchpad) {
        preferenceManager.updateShowTouchpad(useTouchpad);
    }

    /**
     * A key that is unknown or null is saved as TouchpadWidth.FULL, through the fallback in
     * getTouchpadWidthForString.
     */
    public void saveTouchpadWidth(String touchpadWidthKey) {
        preferenceManager.updateTouchpadWidth(getTouchpadWidthForString(touchpadWidthKey));
    }

    public void saveStartInFullscreen(boolean startInFullscreen) {
        preferenceManager.updateStartInFullscreen(startInFullscreen);
    }

    public void saveBorderlessFullscreen(boolean borderlessFullscreen) {
        preferenceManager.updateUseBorderlessFullscreen(borderlessFullscreen);
    }

    public void saveUseCustomStreamWindowSize(boolean useCustomStreamWindowSize) {
        preferenceManager.updateUseCustomStreamWindowSize(useCustomStreamWindowSize);
    }

    public void saveMouseMode(boolean mouseMode) {
        preferenceManager.updateMouseMode(mouseMode);
    }

    public void savePreventScreenSaver(boolean preventScreenSaver) {
        preferenceManager.updatePreventScreenSaver(preventScreenSaver);
    }

    public void saveShowSplashScreen(boolean showSplashScreen) {
        preferenceManager.updateShowSplashScreen(showSplashScreen);
    }

    public void saveHandheldMode(boolean newValue) {
        // Mouse mode is set to the opposite of handheld mode before the preference is stored.
        // Turning handheld mode on switches mouse mode off, and turning it off switches mouse mode
        // on.
        MouseModeManager.getInstance().setMouseModeEnabled(!newValue);
        preferenceManager.updateHandheldMode(newValue);
    }

    public void saveShowRecentlyPlayedGames(boolean showRecentlyPlayedGames) {
        preferenceManager.updateShowRecentlyPlayedGames(showRecentlyPlayedGames);
        // The refresh runs after the new flag is stored, so RecentlyPlayedGamesManager is told of
        // the change once the preference already holds it.
        RecentlyPlayedGamesManager.getInstance().refresh();
    }

    public void saveShowWakeUpButton(boolean showWakeUpButton) {
        preferenceManager.updateShowWakeUpButton(showWakeUpButton);
        // As in saveHideRegisterCard, console list listeners are notified only after the new value
        // is stored.
        ConsoleListAppearanceManager.getInstance().notifyAppearanceChanged();
    }

    public void saveHideRegisterCard(boolean hideRegisterCard) {
        preferenceManager.updateHideRegisterCard(hideRegisterCard);
        ConsoleListAppearanceManager.getInstance().notifyAppearanceChanged();
    }

    public void saveLanguage(String language) {
        preferenceManager.updateLanguage(getLanguageForString(language));
    }

    public void saveTheme(String theme) {
        preferenceManager.updateAppTheme(getThemeForString(theme));
    }

    /**
     * Most flags are written straight to the manager. The last three go through their save methods
     * so that the refresh and the appearance notification also fire. Beyond switching off the
     * custom window size, the stored stream window size is also cleared.
     */
    public void resetSettings() {
        preferenceManager.updateShowMicrophoneButton(true);
        preferenceManager.updateShowAspectRatioButton(true);
        preferenceManager.updateShowVolumeButtons(true);
        preferenceManager.updateHideStreamOverlay(false);
        preferenceManager.updateHideTouchpad(false);
        preferenceManager.updateShowTouchpad(true);
        preferenceManager.updateTouchpadWidth(TouchpadWidth.FULL);
        preferenceManager.updateStartInFullscreen(false);
        // Only macOS gets false here; every other platform resets the splash screen to shown.
        preferenceManager.updateShowSplashScreen(!PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM));
        preferenceManager.updateUseBorderlessFullscreen(false);
        preferenceManager.updateUseCustomStreamWindowSize(false);
        preferenceManager.clearStreamWindowSize();
        // Mouse mode resets to on unless the manager reports a Linux touch device, in which case
        // it resets to off.
        boolean linuxTouchDevice = preferenceManager.isLinuxTouchDevice();
        preferenceManager.updateMouseMode(!linuxTouchDevice);
        preferenceManager.updatePreventScreenSaver(false);
        preferenceManager.updateLanguage(Language.AUTO);
        // Linux resets to light, since its theme list offers no automatic option. Other platforms
        // reset to AUTO.
        preferenceManager.updateAppTheme(PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM) ? Theme.LIGHT : Theme.AUTO);
        saveShowRecentlyPlayedGames(true);
        saveShowWakeUpButton(false);
        saveHideRegisterCard(false);
    }

    /**
     * Keys are compared with Objects.equals, so a null key matches nothing instead of throwing.
     * For example, languageKo matches index 7 and gives KO. A null or unrecognised key leaves
     * result null, which is returned as AUTO.
     */
    private static Language getLanguageForString(String languageKey) {
        Language result = null;
        if (Objects.equals(languageKey, languageKeyStrings[0])) {
            result = Language.AUTO;
        } else if (Objects.equals(languageKey, languageKeyStrings[1])) {
            result = Language.EN;
        } else if (Objects.equals(languageKey, languageKeyStrings[2])) {
            result = Language.HE;
        } else if (Objects.equals(languageKey, languageKeyStrings[3])) {
            result = Language.DE;
        } else if (Objects.equals(languageKey, languageKeyStrings[4])) {
            result = Language.FR;
        } else if (Objects.equals(languageKey, languageKeyStrings[5])) {
            result = Language.IT;
        } else if (Objects.equals(languageKey, languageKeyStrings[6])) {
            result = Language.JA;
        } else if (Objects.equals(languageKey, languageKeyStrings[7])) {
            result = Language.KO;
        } else if (Objects.equals(languageKey, languageKeyStrings[8])) {
            result = Language.PT;
        } else if (Objects.equals(languageKey, languageKeyStrings[9])) {
            result = Language.RU;
        } else if (Objects.equals(languageKey, languageKeyStrings[10])) {
            result = Language.ZH_CN;
        } else if (Objects.equals(languageKey, languageKeyStrings[11])) {
            result = Language.ZH_TW;
        } else if (Objects.equals(languageKey, languageKeyStrings[12])) {
            result = Language.ES;
        }
        return result == null ? Language.AUTO : result;
    }

    /**
     * The scan returns the enum constant at the same index as the matching key. For example,
     * touchpadWidthHalf sits at index 1 and returns TouchpadWidth.values()[1]. When nothing
     * matches, FULL is returned, the same width that index 0 stands for.
     */
    private static TouchpadWidth getTouchpadWidthForString(String touchpadWidthKey) {
        for (int i = 0; i < touchpadWidthKeyStrings.length; i++) {
            if (Objects.equals(touchpadWidthKey, touchpadWidthKeyStrings[i])) {
                return TouchpadWidth.values()[i];
            }
        }
        return TouchpadWidth.FULL;
    }

    /**
     * The platform is checked again so the same list is used as in getThemeKeyStrings. On Linux
     * only the dark key gives DARK and everything else gives LIGHT, so the final AUTO fallback is
     * reached only on other platforms, when a key is unknown or null.
     */
    private static Theme getThemeForString(String theme) {
        Theme result = null;
        if (PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM)) {
            if (Objects.equals(theme, themeKeyStringsLinux[1])) {
                result = Theme.DARK;
            } else {
                result = Theme.LIGHT;
            }
        } else {
            if (Objects.equals(theme, themeKeyStrings[0])) {
                result = Theme.AUTO;
            } else if (Objects.equals(theme, themeKeyStrings[1])) {
                result = Theme.DARK;
            } else if (Objects.equals(theme, themeKeyStrings[2])) {
                result = Theme.LIGHT;
            }
        }
        return result == null ? Theme.AUTO : result;
    }

}
