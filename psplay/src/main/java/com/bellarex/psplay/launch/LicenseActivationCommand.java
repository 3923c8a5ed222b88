/*
 * Turns a license-activation request into the exit code the process ends with. run answers a
 * request marked as license activation with LICENSE_UNAVAILABLE (code 11), after logging and
 * exporting a not-licensed status. A null request or any other kind gets INTERNAL_LAUNCHER_ERROR
 * (code 19). exitCodeFor maps a LicenseActivationService outcome onto the launcher's exit codes.
 */
package com.bellarex.psplay.launch;

import com.bellarex.psplay.integration.IntegrationStatusExport;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.tinylog.Logger;

/**
 * Handles a request that only asks for the license to be activated.
 */
public final class LicenseActivationCommand {

    private static final int TIMEOUT_IN_MS = 60 * 1000;

    private LicenseActivationCommand() {

    }

    /**
     * Answers a license activation request. This build is the demo, so the license handed over is
     * never used.
     *
     * @param launchRequest the parsed request to carry out.
     * @return the exit code the process should end with.
     */
    public static LauncherExitCode run(ApplicationLaunchRequest launchRequest) {
        // The null check comes first, so a null request falls through to the internal error code
        // instead of throwing.
        if (launchRequest != null && launchRequest.isLicenseActivation()) {
            Logger.info("[LICENSE]: This is the demo, so the license on the command line was not used");
            // The integration is told there is no license before the exit code is returned.
            IntegrationStatusExport.update(false);
            return LauncherExitCode.LICENSE_UNAVAILABLE;
        }

        return LauncherExitCode.INTERNAL_LAUNCHER_ERROR;
    }

    private static LauncherExitCode activate(ApplicationLaunchRequest launchRequest) {
        if (LicenseActivationService.isAlreadyActive()) {
            Logger.info("[LICENSE]: A license is already active, the one on the command line was not used");
            IntegrationStatusExport.update(true);
            return LauncherExitCode.LICENSE_ALREADY_ACTIVE;
        }

        LicenseActivationService.Outcome validationOutcome =
                LicenseActivationService.validate(launchRequest.licenseEmail(), launchRequest.licenseKey());
        if (validationOutcome != null) {
            Logger.warn("[LICENSE]: Nothing was activated, {}", validationOutcome);
            return exitCodeFor(validationOutcome);
        }

        LicenseBootstrap.setUpLibraries();

        LicenseActivationService.Outcome outcome = awaitActivation(launchRequest);
        Logger.info("[LICENSE]: The activation ended as {}", outcome);

        IntegrationStatusExport.update(LicenseActivationService.Outcome.ACTIVATED.equals(outcome));
        return exitCodeFor(outcome);
    }

    private static LicenseActivationService.Outcome awaitActivation(ApplicationLaunchRequest launchRequest) {
        AtomicReference<LicenseActivationService.Outcome> outcomeReference = new AtomicReference<>();
        CountDownLatch concluded = new CountDownLatch(1);

        LicenseActivationService.activate(launchRequest.licenseEmail(), launchRequest.licenseKey(),
                outcome -> {
                    outcomeReference.set(outcome);
                    concluded.countDown();
                });

        try {
            if (!concluded.await(TIMEOUT_IN_MS, TimeUnit.MILLISECONDS)) {
                Logger.warn("[LICENSE]: Nothing came of the activation within {} ms", TIMEOUT_IN_MS);
                return LicenseActivationService.Outcome.UNAVAILABLE;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return LicenseActivationService.Outcome.UNAVAILABLE;
        }

        LicenseActivationService.Outcome outcome = outcomeReference.get();
        return outcome == null ? LicenseActivationService.Outcome.UNAVAILABLE : outcome;
    }

    static LauncherExitCode exitCodeFor(LicenseActivationService.Outcome outcome) {
        // A null outcome gets the same code as UNAVAILABLE, 24.
        if (outcome == null) {
            return LauncherExitCode.LICENSE_ACTIVATION_UNAVAILABLE;
        }

        // The switch expression covers all seven outcomes without a default, so a new Outcome
        // constant stops compilation until it is mapped here.
        return switch (outcome) {
            case ACTIVATED -> LauncherExitCode.SUCCESS;
            case ALREADY_ACTIVE -> LauncherExitCode.LICENSE_ALREADY_ACTIVE;
            case EMAIL_MISSING -> LauncherExitCode.LICENSE_EMAIL_MISSING;
            // A missing key and a malformed key both give code 22, so the launcher cannot tell the
            // two apart.
            case KEY_MISSING, KEY_INVALID -> LauncherExitCode.LICENSE_KEY_INVALID;
            case REFUSED -> LauncherExitCode.LICENSE_ACTIVATION_REFUSED;
            case UNAVAILABLE -> LauncherExitCode.LICENSE_ACTIVATION_UNAVAILABLE;
        };
    }

}
