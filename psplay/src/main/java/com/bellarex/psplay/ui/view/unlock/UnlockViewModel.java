/*
 * Turns license input into localization error keys and runs activation, publishing one of two
 * notifications that the view subscribes to.
 */
package com.bellarex.psplay.ui.view.unlock;

import com.bellarex.psplay.launch.LicenseActivationService;

import de.saxsys.mvvmfx.ViewModel;

import javafx.application.Platform;

public class UnlockViewModel implements ViewModel {

    public final static String RESULT_SUCCESSFUL = "RESULT_SUCCESS";
    public final static String RESULT_UNSUCCESSFUL = "RESULT_UNSUCCESSFUL";

    public void activate(String email, String license) {
        // The result is published on the FX application thread, and every outcome other than
        // ACTIVATED counts as unsuccessful.
        LicenseActivationService.activate(email, license,
                outcome -> Platform.runLater(() -> publish(
                        LicenseActivationService.Outcome.ACTIVATED.equals(outcome) ? RESULT_SUCCESSFUL : RESULT_UNSUCCESSFUL)));
    }

    public String getLicenseActivationErrorKey(String email, String license) {
        LicenseActivationService.Outcome refusal = LicenseActivationService.validate(email, license);
        if (refusal == null) {
            return null;
        }

        // Missing email and missing key each get their own key, and any other refusal maps to
        // invalidLicenseKey.
        switch (refusal) {
            case EMAIL_MISSING:
                return "missingEmailAddress";
            case KEY_MISSING:
                return "missingLicenseKey";
            default:
                return "invalidLicenseKey";
        }
    }
}
