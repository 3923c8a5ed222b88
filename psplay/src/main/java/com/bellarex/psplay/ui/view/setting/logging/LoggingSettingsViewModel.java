/*
 * Reads and writes the verbose logging preference through the PreferenceManager singleton for the
 * logging settings page.
 */
package com.bellarex.psplay.ui.view.setting.logging;

import com.bellarex.psplay.preference.PreferenceManager;

import de.saxsys.mvvmfx.ViewModel;

public class LoggingSettingsViewModel implements ViewModel {

    private final PreferenceManager preferenceManager = PreferenceManager.getInstance();

    public boolean getDefaultVerboseLoggingValue() {
        // Returns the current stored setting from the remote preference model, not a fixed
        // default.
        return preferenceManager.getRemotePreferenceModel().isVerboseLoggingEnabled();
    }

    public void saveVerboseLogging(boolean verboseLogging) {
        preferenceManager.updateVerboseLogging(verboseLogging);
    }

    public void resetSettings() {
        // Resetting means turning verbose logging off.
        preferenceManager.updateVerboseLogging(false);
    }
}
