package com.bellarex.psplay.launch;

import com.bellarex.consistency.ConsistencyManager;
import com.bellarex.psplay.Launcher;
import com.bellarex.psplay.Main;
import com.bellarex.psplay.preference.AccessDetails;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.util.SystemIdentifierUtil;
import com.bellarex.psplay.util.TextFieldUtil;
import com.bellarex.psplay.util.TimeUtil;

import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.tinylog.Logger;

import oshi.PlatformEnum;

/**
 * Activates a license with an e-mail address and a key handed over on the command line.
 */
public final class LicenseActivationService {

    // The form a normalized license key must have.
    private static final Pattern LICENSE_KEY_PATTERN =
            Pattern.compile("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}");

    private LicenseActivationService() {

    }

    /**
     * How an activation ended.
     */
    public enum Outcome {
        /**
         * The license was activated.
         */
        ACTIVATED,
        /**
         * A license is already active, so anything a request hands over about it has no effect.
         */
        ALREADY_ACTIVE,
        /**
         * No e-mail address was handed over.
         */
        EMAIL_MISSING,
        /**
         * No license key was handed over.
         */
        KEY_MISSING,
        /**
         * The license key is not a valid license key.
         */
        KEY_INVALID,
        /**
         * The activation was refused.
         */
        REFUSED,
        /**
         * The activation did not conclude or could not be carried out.
         */
        UNAVAILABLE
    }

    /**
     * Checks whether an activation request can be carried out.
     *
     * @return {@code null} if nothing is wrong, otherwise the outcome the request ends with.
     */
    public static Outcome validate(String email, String licenseKey) {
        // The checks run in a fixed order. The e-mail comes before the key, so a request missing
        // both reports EMAIL_MISSING.
        if (email == null || email.isBlank()) {
            return Outcome.EMAIL_MISSING;
        }

        if (licenseKey == null || licenseKey.isBlank()) {
            return Outcome.KEY_MISSING;
        }

        // The pattern is applied to the normalized key, so the raw key may differ from the
        // 8-4-4-4-12 hex form as long as normalization produces it.
        if (!LICENSE_KEY_PATTERN.matcher(normalize(licenseKey)).matches()) {
            return Outcome.KEY_INVALID;
        }

        return null;
    }

    /**
     * Turns a key as the provider hands it out into the form the consistency library expects.
     */
    public static String normalize(String licenseKey) {
        return TextFieldUtil.normalizeLicenseKey(licenseKey);
    }

    /**
     * Whether verification data exist.
     */
    public static boolean isAlreadyActive() {
        return LicenseBootstrap.hasAccessDetails();
    }

    /**
     * Runs the activation against the consistency library.
     *
     * @param email         the purchaser's e-mail address.
     * @param licenseKey    the license key as the provider hands it out.
     * @param resultHandler the consumer of the outcome, it may be {@code null}.
     */
    public static void activate(String email, String licenseKey, Consumer<Outcome> resultHandler) {
        // Validation is repeated here, so this method is also safe to call directly, without
        // validate first.
        Outcome validationOutcome = validate(email, licenseKey);
        if (validationOutcome != null) {
            report(resultHandler, validationOutcome);
            return;
        }

        // The library receives the normalized key, not the raw one.
        String normalizedLicenseKey = normalize(licenseKey);

        try {
            ConsistencyManager consistencyManager = new ConsistencyManager();
            // The answer of the library is stored before the outcome is reported.
            Consumer<String> answer = result -> store(email, result, resultHandler);

            // Windows and macOS use one library entry point. Every other platform uses the Linux
            // variant, which also takes the local time with its timezone.
            if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM) || PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
                consistencyManager.asyncCnActivate(SystemIdentifierUtil.tryToGetIdentifier(),
                        email, normalizedLicenseKey, Launcher.getCertFilePath(), Launcher.getConsistencyFilePath(),
                        LicenseActivationService::logInfo, answer);
            } else {
                consistencyManager.asyncCnActivateLinux(SystemIdentifierUtil.tryToGetIdentifier(),
                        email, normalizedLicenseKey, Launcher.getCertFilePath(), Launcher.getConsistencyFilePath(),
                        TimeUtil.getCurrentTimeWithTimezone(), LicenseActivationService::logInfo, answer);
            }
        } catch (Throwable t) {
            Logger.error(t, "[Consistency]: the activation could not be started");
            report(resultHandler, Outcome.UNAVAILABLE);
        }
    }

    // The consistency library hands the activation back as a string that becomes the access details
    // of the machine. An unusable result revokes any stored ones.
    private static void store(String email, String result, Consumer<Outcome> resultHandler) {
        PreferenceManager preferenceManager = PreferenceManager.getInstance();
        // A null or empty answer deletes any access details already stored, so a refused
        // activation also revokes an earlier one.
        if (result == null || result.isEmpty()) {
            preferenceManager.deleteAccessDetails();
            report(resultHandler, Outcome.REFUSED);
            return;
        }

        // The details are saved before ACTIVATED is reported, so a handler that checks
        // hasAccessDetails already sees them.
        preferenceManager.saveAccessDetails(new AccessDetails(result, email));
        report(resultHandler, Outcome.ACTIVATED);
    }

    private static void logInfo(String value) {
        if (value == null) {
            return;
        }
        Logger.info("[Consistency]: activate info: {}", value);
    }

    private static void report(Consumer<Outcome> resultHandler, Outcome outcome) {
        if (resultHandler == null) {
            return;
        }
        // The handler runs on whatever thread the library calls back on. Nothing here moves it to
        // the JavaFX thread.
        resultHandler.accept(outcome);
    }

}
