/*
 * Only one wake-up runs at a time: the static running field blocks new requests until finish
 * clears it. Discovery callbacks are handed to the FX thread with runLater, and each handler
 * checks finished first, so callbacks that arrive after the end change nothing. A 60-second pause
 * ends the attempt when no outcome arrives. finish is the only teardown: it stops the timer,
 * unregisters from discovery, hides the loading overlay and frees the slot. The cancel button on
 * the loading overlay calls finish too.
 */
package com.bellarex.psplay.ui.view.menu;

import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.TokenModel;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;
import com.bellarex.psplay.ui.view.loading.LoadingDataTrampoline;
import com.bellarex.psplay.ui.view.toast.ToastDataTrampoline;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.remoteplay.DiscoverServiceBuilder;
import com.bellarex.remoteplay.data.DeviceType;
import com.bellarex.remoteplay.data.PsnWakeUpInfo;
import com.bellarex.remoteplay.discovery.PSDiscoveryErrorInfo;
import com.bellarex.remoteplay.discovery.PSDiscoveryHandler;
import com.bellarex.remoteplay.discovery.PSDiscoveryListener;
import com.bellarex.remoteplay.discovery.PSDiscoveryModel;
import com.bellarex.remoteplay.registration.PSRegistrationModel;

import java.util.List;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.util.Duration;

import org.tinylog.Logger;

/**
 * Walks one explicit "wake up the console" request through discovery and the wake signal.
 * <p>
 * The search comes first: a console that answers it in rest mode gets woken straight from its
 * local address, one that answers awake needs no waking. When the console does not answer and
 * PSN wake up information is available, the wake signal travels over the PlayStation Network;
 * without it the search is repeated a few times before giving up.
 */
final class ConsoleWakeUpCoordinator implements PSDiscoveryListener {
    private static final int CONSOLE_STANDBY_STATUS = 620; // status reported by a console in rest mode
    private static final int CONSOLE_SEARCH_TIMEOUT_IN_MS = 5_000;
    /**
     * Caps the whole attempt, searches and waiting for the wake to go out included.
     */
    private static final int GIVE_UP_IN_MS = 60_000;
    private static final String WAKE_UP_OVER_PSN_ADDRESS = "127.0.0.1"; // address passed when waking over PSN
    /**
     * Counts every search, the first one included.
     */
    private static final int MAX_SEARCHES = 3;

    /**
     * The attempt in progress, or null when a new request may start.
     */
    private static ConsoleWakeUpCoordinator running;

    private final PSRegistrationModel console;
    private final PSDiscoveryHandler discoveryHandler;
    private final PauseTransition giveUpTimeout;

    private int searchesDone;
    /**
     * Set once by finish; every handler returns early after that.
     */
    private boolean finished;

    static void wakeUp(PSRegistrationModel console) {
        if (console == null) {
            return;
        }

        // A second request is dropped, not queued.
        if (running != null) {
            Logger.info("[WAKE UP]: A console is already being woken, the request for {} is dropped",
                    console.getNickname());
            return;
        }

        running = new ConsoleWakeUpCoordinator(console);
        running.start();
    }

    private ConsoleWakeUpCoordinator(PSRegistrationModel console) {
        this.console = console;

        // Each attempt gets its own discovery handler, and finish unregisters this coordinator
        // from it.
        discoveryHandler = DiscoverServiceBuilder.buildDiscoverService();

        giveUpTimeout = new PauseTransition(Duration.millis(GIVE_UP_IN_MS));
        // The pause transition runs its handler on the FX thread, like the other handlers.
        giveUpTimeout.setOnFinished(event -> failWithToast("wakeUpTookTooLong"));
    }

    private void start() {
        Logger.info("[WAKE UP]: Looking for {} to wake it", console.getNickname());

        // Registered before the first search, so no answer to it is missed.
        discoveryHandler.registerListener(this);
        showLoading("finding");
        giveUpTimeout.playFromStart();
        search();
    }

    private void search() {
        // Incremented before searching, so handleSearchMiss sees the number of searches already
        // sent: after misses 1 and 2 it searches again, and after the third it gives up, which is
        // at most about 15 seconds of searching.
        searchesDone++;
        discoveryHandler.discoverPS(deviceType(), console.getNickname(), CONSOLE_SEARCH_TIMEOUT_IN_MS);
    }

    private PSDiscoveryModel findRequestedConsole(List<PSDiscoveryModel> psDiscoveryModels) {
        // A stored mac that matches a discovered console takes priority over a name match.
        PSDiscoveryModel macMatch = AppUtil.findDiscoveryModelByMac(psDiscoveryModels, console);
        if (macMatch != null) {
            return macMatch;
        }

        // Only a console without a stored mac is matched by name, and only when the name is unique.
        String mac = console.getMac();
        if (mac != null && !mac.isBlank()) {
            return null;
        }

        List<PSDiscoveryModel> byName = AppUtil.getFilteredDiscoveryModules(psDiscoveryModels, console);
        // Two discovered consoles with the same name give null here, which counts as a miss.
        return byName.size() == 1 ? byName.getFirst() : null;
    }

    private void handleSearchResult(List<PSDiscoveryModel> psDiscoveryModels) {
        if (finished) {
            return;
        }

        PSDiscoveryModel found = findRequestedConsole(psDiscoveryModels);

        // A console found without a usable address is handled like one that did not answer.
        if (found == null || found.getIp() == null || found.getIp().isBlank()) {
            handleSearchMiss();
            return;
        }

        // Any status other than the rest-mode value counts as awake.
        if (found.getStatus() != CONSOLE_STANDBY_STATUS) {
            Logger.info("[WAKE UP]: {} answered the search awake, there is nothing to wake", console.getNickname());
            finishWithToast("consoleAlreadyAwake");
            return;
        }

        // True makes wakeUpPS wait for the console after the local wake.
        sendWakeUp(found.getIp(), true);
    }

    private void handleSearchMiss() {
        if (finished) {
            return;
        }

        // Retries happen only without PSN wake-up information; with it, the first miss switches
        // straight to PSN.
        if (psnWakeUpInfo() == null) {
            if (searchesDone < MAX_SEARCHES) {
                Logger.info("[WAKE UP]: {} did not answer search {}, searching again",
                        console.getNickname(), searchesDone);
                search();
                return;
            }

            Logger.info("[WAKE UP]: {} is not on this network and has no PSN sign in to be reached through",
                    console.getNickname());
            failWithToast("psNotFound");
            return;
        }

        Logger.info("[WAKE UP]: {} is not on this network, the wake goes through PSN", console.getNickname());
        sendWakeUp(WAKE_UP_OVER_PSN_ADDRESS, false);
    }

    private void handleSearchError(PSDiscoveryErrorInfo psDiscoveryErrorInfo) {
        if (finished) {
            return;
        }

        // Without PSN wake-up information a search error ends the attempt with a dialog, and
        // nothing is retried.
        if (psnWakeUpInfo() == null) {
            failWithDialog(psDiscoveryErrorInfo);
            return;
        }

        Logger.info("[WAKE UP]: The search failed, the wake for {} goes through PSN instead", console.getNickname());
        sendWakeUp(WAKE_UP_OVER_PSN_ADDRESS, false);
    }

    private void sendWakeUp(String ip, boolean waitForTheConsole) {
        showLoading(console.isPS5() ? "sendingWakeUpPS5" : "sendingWakeUpPS4");

        PsnWakeUpInfo psnWakeUpInfo = psnWakeUpInfo();
        // Without PSN information the overload without it is called.
        if (psnWakeUpInfo == null) {
            discoveryHandler.wakeUpPS(ip, console.getRegistrationKey(), deviceType(), false, waitForTheConsole);
            return;
        }

        discoveryHandler.wakeUpPS(ip, console.getRegistrationKey(), psnWakeUpInfo, deviceType(),
                false, waitForTheConsole);
    }

    private PsnWakeUpInfo psnWakeUpInfo() {
        // The token is looked up by the console's account id; a missing or invalid token means no
        // PSN wake-up.
        TokenModel.TokenInfo tokenInfo = PreferenceManager.getInstance().getTokenInfoForAccountId(console.getAccountId());
        if (tokenInfo == null || !tokenInfo.isValidTokenInfo()) {
            return null;
        }

        String psnProfileUrl = tokenInfo.getPsnProfileUrl();
        String accessToken = tokenInfo.getAccessToken();

        // PS5 accounts
        if (console.isPS5()) {
            // A PS5 is described by its account id and nickname; a PS4 further down by its online
            // id, with zero and an empty string in the PS5 fields.
            long accountId = console.getAccountId();
            // Without an account id there is no PSN wake up for a PS5
            if (accountId == 0) {
                return null;
            }

            return new PsnWakeUpInfo("", accountId, console.getNickname(), psnProfileUrl, accessToken);
        }

        // PS4 accounts
        String onlineId = console.getOnlineId();
        if (onlineId == null || onlineId.isEmpty()) {
            return null;
        }

        return new PsnWakeUpInfo(onlineId, 0, "", psnProfileUrl, accessToken);
    }

    private DeviceType deviceType() {
        return console.isPS5() ? DeviceType.PS5 : DeviceType.PS4;
    }

    private void showLoading(String textKey) {
        // The cancel action is finish, so cancelling from the loading overlay ends the attempt and
        // frees the slot for a new request.
        LoadingDataTrampoline.getInstance().publishData(new LoadingDataTrampoline.LoadingData(textKey, this::finish));
        OverlayManager.getInstance().showOverlay(OverlayType.LOADING);
    }

    private void finishWithToast(String textKey) {
        // finish runs first, which hides the loading overlay before the toast is shown.
        finish();

        ToastDataTrampoline.getInstance().publishData(new ToastDataTrampoline.ToastData(textKey));
        OverlayManager.getInstance().showOverlay(OverlayType.TOAST);
    }

    private void failWithToast(String textKey) {
        Logger.info("[WAKE UP]: Waking {} led nowhere: {}", console.getNickname(), textKey);
        finishWithToast(textKey);
    }

    private void failWithDialog(PSDiscoveryErrorInfo psDiscoveryErrorInfo) {
        finish();

        // Placeholders go in order: the error type first, then the additional info.
        String[] placeholders = new String[]{psDiscoveryErrorInfo.getErrorType().toString(),
                psDiscoveryErrorInfo.getAdditionalInfo()};
        DialogDataTrampoline.getInstance().publishData(new DialogDataTrampoline.DialogData("detectionErrorOccurredTitle",
                "detectionErrorOccurred", false, new DialogDataTrampoline.DialogData.DialogButtonData("yes", () -> {
        }), null, placeholders, DialogDataTrampoline.DialogData.DialogHeight.STANDARD));
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    private void finish() {
        if (finished) {
            return;
        }
        finished = true;

        giveUpTimeout.stop();

        discoveryHandler.unregisterListener(this);
        OverlayManager.getInstance().hideOverlay(OverlayType.LOADING);

        // Only clears the slot when it still belongs to this attempt.
        if (running == this) {
            running = null;
        }
    }

    @Override
    public void onPSFound(List<PSDiscoveryModel> psDiscoveryModels) {
        // Discovery results go to the FX thread, where the overlay and the state fields are
        // handled.
        Platform.runLater(() -> handleSearchResult(psDiscoveryModels));
    }

    @Override
    public void onPSNotFound() {
        Platform.runLater(this::handleSearchMiss);
    }

    @Override
    public void onPSDiscoveryError(PSDiscoveryErrorInfo psDiscoveryErrorInfo) {
        Logger.warn("[WAKE UP]: The search for {} failed with {}", console.getNickname(),
                psDiscoveryErrorInfo.getErrorType());
        Platform.runLater(() -> handleSearchError(psDiscoveryErrorInfo));
    }

    @Override
    public void onPSWakeupSent(String ipAddress, boolean directConnect) {
        Logger.info("[WAKE UP]: The wake up for {} went out to {}", console.getNickname(), ipAddress);
        Platform.runLater(() -> {
            // A wake confirmation that arrives after a cancel or timeout shows no toast.
            if (finished) {
                return;
            }
            finishWithToast("wakeUpSignalSent");
        });
    }
}
