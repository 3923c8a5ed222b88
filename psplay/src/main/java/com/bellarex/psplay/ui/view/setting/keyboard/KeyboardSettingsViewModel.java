/*
 * Connects the keyboard settings view to the shared PreferenceManager singleton, and reads and
 * changes the key mapping held in its keyboard preference model. Every update and every reset is
 * followed by saving that model, so each change is persisted at once.
 */
package com.bellarex.psplay.ui.view.setting.keyboard;

import com.bellarex.psplay.preference.KeyboardPreferenceModel;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.enumeration.KeyboardGamepadKey;

import de.saxsys.mvvmfx.ViewModel;

public class KeyboardSettingsViewModel implements ViewModel {

    private final PreferenceManager preferenceManager = PreferenceManager.getInstance();

    /**
     * Reads from the live preference model, so the result reflects any earlier update or reset
     * made through this class.
     */
    KeyboardPreferenceModel.MappingValue getMappingValueForKeyboardGamepadKey(KeyboardGamepadKey keyboardGamepadKey) {
        return preferenceManager.getKeyboardPreferenceModel().getMappingValue(keyboardGamepadKey);
    }

    void updateMappingValue(KeyboardGamepadKey keyboardGamepadKey, KeyboardPreferenceModel.MappingValue newMappingValue) {
        preferenceManager.getKeyboardPreferenceModel().updateMapping(keyboardGamepadKey, newMappingValue);
        preferenceManager.saveKeyboardPreferenceModel();
    }

    void resetSettings() {
        preferenceManager.getKeyboardPreferenceModel().resetMapping();
        preferenceManager.saveKeyboardPreferenceModel();
    }
}
