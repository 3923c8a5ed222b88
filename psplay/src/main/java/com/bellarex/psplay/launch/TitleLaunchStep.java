/*
 * Asks a PS5 to start a title before streaming, and reports either a refusal, when the console,
 * account token or device id rules it out, or a launched flag. The device id is resolved first and
 * the launch request goes out after it, while a 25-second JavaFX timer races both steps; a shared
 * AtomicBoolean lets only the first finisher call back.
 */
package com.bellarex.psplay.launch;

import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.TokenModel;
import com.bellarex.psplay.util.PsnUtil;
import com.bellarex.remoteplay.registration.PSRegistrationModel;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.util.Duration;

import org.tinylog.Logger;

final class TitleLaunchStep {

    private static final int TIMEOUT_IN_MS = 25_000;

    private TitleLaunchStep() {
    }

    static void run(PSRegistrationModel console, String titleId,
                    Consumer<Boolean> launched, Consumer<Refusal> refused) {
        // These checks answer synchronously and return before the timer is created, so no timeout
        // can follow a refusal.
        if (!console.isPS5()) {
            refused.accept(Refusal.NOT_A_PS5);
            return;
        }
        TokenModel.TokenInfo tokenInfo = PreferenceManager.getInstance()
                .getTokenInfoForAccountId(console.getAccountId());
        if (tokenInfo == null || !tokenInfo.isValidTokenInfo()) {
            refused.accept(Refusal.NO_ACCOUNT);
            return;
        }

        Logger.info("[LAUNCHER]: Asking the console for the game {}", titleId);
        AtomicBoolean answered = new AtomicBoolean();
        PauseTransition timeout = new PauseTransition(Duration.millis(TIMEOUT_IN_MS));
        // On timeout the caller still gets launched(false), since the log says connecting goes
        // ahead; any later console answer is then ignored.
        timeout.setOnFinished(event -> {
            if (!answered.compareAndSet(false, true)) {
                return;
            }
            Logger.warn("[LAUNCHER]: Nothing came of starting the game within {} ms, connecting anyway", TIMEOUT_IN_MS);
            launched.accept(false);
        });
        timeout.play();

        PsnUtil.asyncResolveConsoleDuid(tokenInfo, console, duid -> {
            // If the timer already won, no launch request is sent at all.
            if (answered.get()) {
                return;
            }
            if (duid == null || duid.isBlank()) {
                // The compare-and-set decides the race with the timer, since the timer may fire
                // between the get above and this point.
                if (!answered.compareAndSet(false, true)) {
                    return;
                }
                timeout.stop();
                refused.accept(Refusal.NO_DEVICE_ID);
                return;
            }
            launchOn(tokenInfo, duid, titleId, answered, timeout, launched);
        });
    }

    private static void launchOn(TokenModel.TokenInfo tokenInfo, String duid, String titleId,
                                 AtomicBoolean answered, PauseTransition timeout,
                                 Consumer<Boolean> launched) {
        PsnUtil.asyncLaunchGameOnConsole(tokenInfo, duid, titleId, null, started -> {
            if (!answered.compareAndSet(false, true)) {
                return;
            }
            timeout.stop();
            Logger.info("[LAUNCHER]: The console {} the game", started ? "started" : "did not start");
            launched.accept(started);
        });
    }

    /**
     * Each refusal carries the resource key its caller reads through summaryKey().
     */
    enum Refusal {
        NOT_A_PS5("launcherTitleUnavailablePs4Summary"),
        NO_ACCOUNT("launcherTitleUnavailableNoAccountSummary"),
        NO_DEVICE_ID("launcherTitleUnavailableNoDeviceIdSummary");

        private final String summaryKey;

        Refusal(final String summaryKey) {
            this.summaryKey = summaryKey;
        }

        String summaryKey() {
            return summaryKey;
        }
    }
}
