package com.bellarex.psplay.launch;

import com.bellarex.consistency.ConsistencyManager;
import com.bellarex.consistency.VerificationOutcome;
import com.bellarex.psplay.Launcher;
import com.bellarex.psplay.Main;
import com.bellarex.psplay.integration.IntegrationStatusExport;
import com.bellarex.psplay.preference.AccessDetails;
import com.bellarex.psplay.preference.PreferenceManager;

import java.util.function.Consumer;

import javafx.application.Platform;

import org.tinylog.Logger;

/**
 * Prepares the consistency library and verifies a stored license in the background.
 */
public final class LicenseBootstrap {

    private static volatile boolean consistencyActionPerformed = false;

    private LicenseBootstrap() {

    }

    /**
     * Whether a consistency action was performed during this run.
     */
    public static boolean wasConsistencyActionPerformed() {
        return consistencyActionPerformed;
    }

    public static void markConsistencyActionPerformed() {
        consistencyActionPerformed = true;
    }

    /**
     * Whether stored access details exist.
     */
    public static boolean hasAccessDetails() {
        return PreferenceManager.getInstance().getAccessDetails() != null;
    }

    /**
     * Prepares the consistency library and its certificate.
     */
    public static void setUpLibraries() {
        // Initializing the consistency lib.
        try {
            ConsistencyManager.setupWithTemporaryFolder();
        } catch (Throwable e) {
            Logger.error(e, "Exception initializing consistency lib");
        }

        try {
            Launcher.setCertFilePath(ConsistencyManager.setupCertWithTemporaryFolder());
        } catch (Exception e) {
            Logger.error(e, "Exception initializing consistency cert");
        }
    }

    /**
     * Reports the status the storage alone decides: whether stored access details exist. Without
     * them the app status is cleared.
     *
     * @return whether stored access details exist, the status conveyed to the Integration.
     */
    public static boolean applyKnownStatus() {
        // Without stored details the status is cleared. With them, APP_STATUS is left as it is,
        // because only a verification may set it to true.
        boolean hasAccessDetails = hasAccessDetails();

        if (!hasAccessDetails) {
            Main.APP_STATUS = false;
        }

        IntegrationStatusExport.update(hasAccessDetails);
        return hasAccessDetails;
    }

    /**
     * Verifies the stored access details with the consistency library, asynchronously. The result is
     * applied on the JavaFX application thread and then handed to the given consumer.
     *
     * @param resultHandler the consumer of the verification result, it may be {@code null}
     */
    public static void verifyAsync(Consumer<Boolean> resultHandler) {
        PreferenceManager preferenceManager = PreferenceManager.getInstance();
        AccessDetails accessDetails = preferenceManager.getAccessDetails();

        // Without stored details there is nothing to verify, so the result is false without
        // calling the library.
        if (accessDetails == null) {
            Main.APP_STATUS = false;
            report(resultHandler, false);
            return;
        }

        ConsistencyManager consistencyManager = new ConsistencyManager();
        consistencyManager.asyncCnVerifyDetailed(
                accessDetails.getEmail(),
                accessDetails.getHash(),
                Launcher.getCertFilePath(),
                Launcher.getConsistencyFilePath(),
                result -> {
                    if (result == null) {
                        return;
                    }
                    Logger.info("[Consistency]: verify info: {}", result);
                },
                outcome -> Platform.runLater(() -> {
                    if (VerificationOutcome.VERIFIED.equals(outcome)) {
                        Main.APP_STATUS = true;
                        IntegrationStatusExport.update(true);
                        report(resultHandler, true);
                    } else {
                        // APP_STATUS turns false on any outcome other than VERIFIED, but the
                        // stored data survive everything except REJECTED and LOCAL_DATA_INVALID. A
                        // transient failure therefore does not force a fresh activation.
                        Main.APP_STATUS = false;

                        // Only an outcome that proves the stored data unusable deletes it.
                        if (invalidatesStoredLicense(outcome)) {
                            preferenceManager.deleteAccessDetails();
                        }

                        IntegrationStatusExport.update(false);
                        report(resultHandler, false);
                    }
                })
        );
    }

    /**
     * Tells whether a failed verification proves the stored access details unusable, which is the only case that justifies deleting them.
     */
    static boolean invalidatesStoredLicense(VerificationOutcome outcome) {

        return VerificationOutcome.REJECTED.equals(outcome)
                || VerificationOutcome.LOCAL_DATA_INVALID.equals(outcome);
    }

    private static void report(Consumer<Boolean> resultHandler, boolean licensed) {
        if (resultHandler == null) {
            return;
        }

        // The handler is always called on the JavaFX thread. When already there, it is called at
        // once, which keeps the order with the status update.
        if (Platform.isFxApplicationThread()) {
            resultHandler.accept(licensed);
        } else {
            Platform.runLater(() -> resultHandler.accept(licensed));
        }
    }

}
