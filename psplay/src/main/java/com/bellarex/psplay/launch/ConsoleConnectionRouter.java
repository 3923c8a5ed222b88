package com.bellarex.psplay.launch;

import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.TokenModel;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.psplay.util.PsnUtil;
import com.bellarex.remoteplay.DiscoverServiceBuilder;
import com.bellarex.remoteplay.data.DeviceType;
import com.bellarex.remoteplay.data.PsnWakeUpInfo;
import com.bellarex.remoteplay.discovery.PSDiscoveryErrorInfo;
import com.bellarex.remoteplay.discovery.PSDiscoveryHandler;
import com.bellarex.remoteplay.discovery.PSDiscoveryListener;
import com.bellarex.remoteplay.discovery.PSDiscoveryModel;
import com.bellarex.remoteplay.registration.PSRegistrationModel;

import java.util.List;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.util.Duration;

import org.tinylog.Logger;

/**
 * The console connection router class figures out how the launcher should reach
 * the requested console. If the launcher named an address, that address is asked
 * what state it is in and the connection is made to it; a console answering in
 * standby is woken up first. If no address was named, the local network is searched
 * for the registered console. If it is not found there, the token credentials of the
 * account the console is registered to are refreshed and a remote route is handed out,
 * provided the remote connection is turned on.
 *
 */
public final class ConsoleConnectionRouter {

    // how long the launcher automatically searches for the console when no address was given
    private static final int CONSOLE_SEARCH_TIMEOUT_IN_MS = 5000;
    // how long an address gets to answer the launcher before the launcher answers it
    private static final int REQUESTED_ADDRESS_ANSWER_TIMEOUT_IN_MS = 1500;
    // the point in time at which the launcher gives up on finding out what state an address is in
    private static final int REQUESTED_ADDRESS_GIVE_UP_IN_MS = 2500;
    // the state value the console reports as discovery result while it is in standby
    private static final int CONSOLE_STANDBY_STATUS = 620;

    private final PSRegistrationModel psRegistrationModel;
    private PSDiscoveryHandler discoveryHandler;
    private PSDiscoveryListener discoveryListener;

    // true as soon as the router has reached - or has given up on reaching - the final decision.
    // this ensures that only a single route ever gets published
    private boolean routeTaken;
    // true as soon as the registered console has answered
    private boolean consoleAnswered;
    // the handler that finally receives the route the console can be reached under
    private Consumer<Route> routeHandler;
    // is called when the launcher determines that a standby console has to be woken up first
    private Runnable wakeUpHandler;
    // timeout that the launcher answers an address the launcher remembered after, if that address did not give any result yet
    private PauseTransition requestedAddressTimeout;

    /**
     * Creates new instance of console connection router for the specified registered console
     * @param psRegistrationModel registration entry of the console the launcher is about to connect to
     */
    public ConsoleConnectionRouter(PSRegistrationModel psRegistrationModel) {
        this.psRegistrationModel = psRegistrationModel;
    }

    /**
     * Resolves the route to the console.<p>
     * If an address was given, that address is asked what state it is in and the connection
     * is made to it, waking the console up first if it answers from standby. Otherwise the
     * local network is searched for the console.
     *
     * @param requestedIp the ip address the launcher named, null or empty if no address was given
     * @param routeHandler the handler that receives the route, notifies on fx application thread
     */
    public void resolve(String requestedIp, Consumer<Route> routeHandler) {
        this.routeHandler = routeHandler;

        // An empty string counts the same as null: no address was named.
        if(requestedIp == null || requestedIp.isEmpty()) {
            searchOnLocalNetwork();
        } else {
            Logger.info("[LAUNCHER]: Asking the address the launcher named what state it is in, {}", requestedIp);
            askRequestedAddressForItsState(requestedIp);
        }
    }

    /**
     * Sets the handler that is called as soon as the launcher determines that the console has to be woken up first before it can be connected to
     * @param wakeUpHandler handler that is run at most once when the wake up starts
     */
    public void onWakingUpConsole(Runnable wakeUpHandler) {
        this.wakeUpHandler = wakeUpHandler;
    }

    /**
     * Disposes the discovery service and the timeout held by the router
     */
    public void dispose() {
        // no routing decision is allowed to follow up on an outdated discovery result
        routeTaken = true;
        // Clearing the handlers means a callback still queued with runLater finds nothing to
        // notify, even on paths that deliver without checking routeTaken.
        routeHandler = null;
        wakeUpHandler = null;

        stopRequestedAddressTimeout();

        // The handler is read into a local and the field is nulled first, so wakeUpAndConnect sees
        // null and a second dispose returns early.
        PSDiscoveryHandler handler = discoveryHandler;
        if(handler == null) return;
        discoveryHandler = null;

        if(discoveryListener != null) {
            handler.unregisterListener(discoveryListener);
            discoveryListener = null;
        }
    }

    // ---- ask the address the launcher named what its state is ----------------------------------------------------

    private void askRequestedAddressForItsState(final String requestedIp) {
        // Every listener callback is moved onto the fx application thread with runLater, because
        // discovery reports on its own threads while the router state is unsynchronised.
        this.discoveryListener = new PSDiscoveryListener() {
            @Override
            public void onPSFound(List<PSDiscoveryModel> detectedConsoles) {
                Platform.runLater(() -> handleStateOfRequestedAddress(requestedIp, detectedConsoles));
            }

            @Override
            public void onPSNotFound() {
                // Not finding any console at the named address still leads to connecting to that
                // address.
                Platform.runLater(() -> connectToRequestedAddress(requestedIp));
            }

            @Override
            public void onPSDiscoveryError(PSDiscoveryErrorInfo psDiscoveryErrorInfo) {
                Logger.warn("[LAUNCHER]: Asking the console what state it is in reported an error, {}", psDiscoveryErrorInfo);
                // fall back to connecting to the named address, unless the console answered and its wake up failed
                Platform.runLater(() -> handleErrorOrWakeUpFailure(() -> connectToRequestedAddress(requestedIp)));
            }

            @Override
            public void onPSWakeupSent(final String ipAddress, boolean sentWakeupDirectly) {
                // the wake up was sent, the connection is established towards the named address
                Platform.runLater(() -> publish(Route.local(requestedIp)));
            }
        };

        // create the discovery instance and register the listener
        this.discoveryHandler = DiscoverServiceBuilder.buildDiscoverService();
        this.discoveryHandler.registerListener(this.discoveryListener);

        // ask only the named address what state it is in
        this.discoveryHandler.directDiscoverPS(requestedIp, deviceType(), psRegistrationModel.getNickname(), REQUESTED_ADDRESS_ANSWER_TIMEOUT_IN_MS);

        // if the address has not given any result by the point in time the launcher gives up on it, the launcher answers that address
        this.requestedAddressTimeout = new PauseTransition(Duration.millis(REQUESTED_ADDRESS_GIVE_UP_IN_MS));
        // The timeout fires on the fx application thread, like the runLater callbacks, so the
        // flags are only ever read and written on that thread and need no synchronisation.
        this.requestedAddressTimeout.setOnFinished((evt) -> connectToRequestedAddress(requestedIp));
        this.requestedAddressTimeout.play();
    }

    private void handleStateOfRequestedAddress(final String requestedIp, List<PSDiscoveryModel> detectedConsoles) {
        // a console was already routed, further discovery results are outdated
        if(consoleAnswered || routeTaken) return;

        PSDiscoveryModel consoleModel = AppUtil.findDiscoveryModelByMac(detectedConsoles, psRegistrationModel);
        // A null match means nothing at the address matched the registered console by mac. The
        // launcher still trusts the named address rather than searching further.
        if(consoleModel == null) {
            // another console answered at the address, the connection is made to the address as named
            Logger.info("[LAUNCHER]: The address {} answered for another console, connecting to it as named", requestedIp);
            connectToRequestedAddress(requestedIp);
            return;
        }

        // Once the registered console has answered, the timeout and any later "not found" or error
        // callbacks must no longer fall back to connecting blindly; connectToRequestedAddress
        // checks this flag.
        consoleAnswered = true;
        // Stopping the timeout here keeps the give up timer from racing the wake up, which may
        // take longer than the give up time.
        stopRequestedAddressTimeout();

        if(consoleModel.getStatus() == CONSOLE_STANDBY_STATUS) {
            wakeUpAndConnect(requestedIp);
        } else {
            Logger.info("[LAUNCHER]: The console at {} is awake, connecting to it", requestedIp);
            publish(Route.local(requestedIp));
        }
    }

    private void connectToRequestedAddress(String requestedIp) {
        // the console already answered, the fallback expires
        if(consoleAnswered || routeTaken) return;

        stopRequestedAddressTimeout();
        Logger.info("[LAUNCHER]: Connecting to the address the launcher named, {}", requestedIp);
        publish(Route.local(requestedIp));
    }

    private void stopRequestedAddressTimeout() {
        PauseTransition timeout = this.requestedAddressTimeout;
        if(timeout == null) return;

        this.requestedAddressTimeout = null;
        timeout.stop();
    }

    // ---- no address was named, search the whole local network ----------------------------------------------------

    private void searchOnLocalNetwork() {
        this.discoveryListener = new PSDiscoveryListener() {
            @Override
            public void onPSFound(List<PSDiscoveryModel> detectedConsoles) {
                Platform.runLater(() -> handleFoundConsoles(detectedConsoles));
            }

            @Override
            public void onPSNotFound() {
                Platform.runLater(ConsoleConnectionRouter.this::handleNotFoundOnLocalNetwork);
            }

            @Override
            public void onPSDiscoveryError(PSDiscoveryErrorInfo psDiscoveryErrorInfo) {
                Logger.warn("[LAUNCHER]: The search for the console reported an error, {}", psDiscoveryErrorInfo);
                // an error from the discovery service is no route to the console, remote playback, if allowed, is still worth a try
                Platform.runLater(() -> handleErrorOrWakeUpFailure(ConsoleConnectionRouter.this::handleNotFoundOnLocalNetwork));
            }

            @Override
            public void onPSWakeupSent(final String ipAddress, boolean sentWakeupDirectly) {
                // the wake up was sent, the connection is established towards the address it was sent to
                Platform.runLater(() -> publish(Route.local(ipAddress)));
            }
        };

        // create the discovery instance and register the listener
        this.discoveryHandler = DiscoverServiceBuilder.buildDiscoverService();
        this.discoveryHandler.registerListener(this.discoveryListener);

        // search the whole local network for the console
        this.discoveryHandler.discoverPS(deviceType(), psRegistrationModel.getNickname(), CONSOLE_SEARCH_TIMEOUT_IN_MS);
    }

    private void handleFoundConsoles(List<PSDiscoveryModel> detectedConsoles) {
        // a console was already routed, further discovery results are outdated
        if(consoleAnswered || routeTaken) return;

        // if any console was found it is checked whether it matches the registered console
        PSDiscoveryModel consoleModel = AppUtil.findDiscoveryModelByMac(detectedConsoles, psRegistrationModel);
        // A matching console without a usable ip cannot be connected to, so it counts as not found
        // and may go on to the remote route.
        if(consoleModel == null || consoleModel.getIp() == null || consoleModel.getIp().isBlank()) {
            handleNotFoundOnLocalNetwork();
            return;
        }

        // Unlike the requested address path, there is no timer to stop here; the search ends on
        // its own after its search timeout.
        consoleAnswered = true;

        if(consoleModel.getStatus() == CONSOLE_STANDBY_STATUS) {
            wakeUpAndConnect(consoleModel.getIp());
        } else {
            // the console found is awake, the route to it is published right away
            publish(Route.local(consoleModel.getIp()));
        }
    }

    // ---- wake up the console answering from standby and connect to it ----------------------------------------------------

    private void wakeUpAndConnect(String ip) {
        PSDiscoveryHandler handler = discoveryHandler;
        // the route is already decided or the router was disposed
        if(routeTaken || handler == null) return;

        Logger.info("[LAUNCHER]: The console answered from standby, waking it up first");
        // The caller is told before the wake up is sent, so its handler runs even if the wake up
        // call itself never reports back.
        this.notifyWakingUpConsole();

        TokenModel.TokenInfo tokenInfo = PreferenceManager.getInstance().getTokenInfoForAccountId(psRegistrationModel.getAccountId());
        DeviceType deviceType = deviceType();
        String registrationKey = psRegistrationModel.getRegistrationKey();
        // psn wake up info is only available with valid credentials, the id used differs by platform
        PsnWakeUpInfo psnWakeUpInfo = buildPsnWakeUpInfo(tokenInfo, deviceType);

        // wake up the ps, with the psn wake up info if it could be built
        if(psnWakeUpInfo == null) {
            // Without psn wake up info only the local wake up with the registration key is
            // attempted.
            handler.wakeUpPS(ip, registrationKey, deviceType, true);
        } else {
            handler.wakeUpPS(ip, registrationKey, psnWakeUpInfo, deviceType, true);
        }
    }

    private PsnWakeUpInfo buildPsnWakeUpInfo(TokenModel.TokenInfo tokenInfo, DeviceType deviceType) {
        // without credentials the console can only be woken up on the local network
        if(tokenInfo == null || !tokenInfo.isValidTokenInfo()) return null;

        String psnProfileUrl = tokenInfo.getPsnProfileUrl();
        String accessToken = tokenInfo.getAccessToken();

        // A PS5 is woken by account id and nickname with an empty online id. A PS4 is woken by
        // online id with account id 0. So an account id of 0 on a PS5, or a missing online id on a
        // PS4, leaves only the local wake up.
        if(DeviceType.PS5.equals(deviceType)) {
            long accountId = psRegistrationModel.getAccountId();
            return accountId == 0L ? null : new PsnWakeUpInfo("", accountId, psRegistrationModel.getNickname(), psnProfileUrl, accessToken);
        }

        String onlineId = psRegistrationModel.getOnlineId();
        return onlineId == null || onlineId.isEmpty() ? null : new PsnWakeUpInfo(onlineId, 0L, "", psnProfileUrl, accessToken);
    }

    // ---- the console is not on the local network, remote playback over the regular psn connection is the only path left ----------------------------------------------------

    private void handleNotFoundOnLocalNetwork() {
        // a published route or a found console are superseding any result that reports too late
        if(routeTaken || consoleAnswered) return;

        PreferenceManager preferenceManager = PreferenceManager.getInstance();
        // Each unavailable outcome goes through publish, so it loses against any route already
        // published.
        if(!preferenceManager.getRemotePreferenceModel().getRemoteConnection()) {
            // remote playback is turned off, nothing left to try
            Logger.info("[LAUNCHER]: The console is not on this network and the automatic remote connection is turned off");
            publish(Route.unavailable(LauncherExitCode.REMOTE_CONNECTION_UNAVAILABLE, "launcherConsoleNotReachableSummary"));
            return;
        }

        // the token credentials of the account the console is registered to
        TokenModel.TokenInfo tokenInfo = preferenceManager.getTokenInfoForAccountId(psRegistrationModel.getAccountId());
        if(tokenInfo == null || !tokenInfo.isValidTokenInfo()) {
            Logger.info("[LAUNCHER]: The console is not on this network and the account it is registered to has no credentials to reach it over the internet with");
            publish(Route.unavailable(LauncherExitCode.REMOTE_CONNECTION_UNAVAILABLE, "launcherConsoleNotReachableSummary"));
            return;
        }

        // from this point on no other place of the router is able to publish a route
        this.routeTaken = true;

        Logger.info("[LAUNCHER]: The console did not answer on the local network, trying the internet");

        // the token infos might be outdated, refresh them first
        PsnUtil.asyncRefreshTokenInfo(tokenInfo, refreshedTokenInfo -> {
            if(refreshedTokenInfo == null) {
                Logger.warn("[LAUNCHER]: The PSN credentials of the account are no longer accepted");
                deliver(Route.unavailable(LauncherExitCode.REMOTE_CONNECTION_UNAVAILABLE, "psnCredentialsExpiredSummary"));
            } else {
                deliver(Route.remote(refreshedTokenInfo));
            }
        });
    }

    // ---- helpers ----------------------------------------------------

    // once the console answered, an error can only come from its wake up: a console left in standby is not reachable
    private void handleErrorOrWakeUpFailure(Runnable fallback) {
        if(consoleAnswered) {
            publish(Route.unavailable(LauncherExitCode.CONNECTION_FAILED, "launcherConsoleNotReachableSummary"));
        } else {
            fallback.run();
        }
    }

    // tells the caller that the console is being woken up, runs the handler at most once
    private void notifyWakingUpConsole() {
        // The handler is read into a local and the field is cleared before running it, so a
        // handler that triggers another wake up notification cannot run twice.
        Runnable handler = this.wakeUpHandler;
        if(handler == null) return;

        this.wakeUpHandler = null;
        handler.run();
    }

    private DeviceType deviceType() {
        return psRegistrationModel.isPS5() ? DeviceType.PS5 : DeviceType.PS4;
    }

    // publishes a final decision, only the first published route gets actually handed to the route handler
    private void publish(Route route) {
        if(routeTaken) return;
        this.routeTaken = true;
        deliver(route);
    }

    private void deliver(Route route) {
        // The route handler is cleared before it is called, so a route is delivered at most once
        // even through the deliver path that bypasses publish.
        Consumer<Route> handler = this.routeHandler;
        if(handler == null) return;

        this.routeHandler = null;

        // Callers are already on the fx thread in most paths; the token refresh callback may not
        // be, hence the runLater branch. Either way the handler always runs on the fx application
        // thread.
        if(Platform.isFxApplicationThread()) {
            handler.accept(route);
        } else {
            Platform.runLater(() -> handler.accept(route));
        }
    }

    /**
     * Object class that represents the route the console could be reached under.
     * The token infos are only present for a route taken over the internet.
     * @param type kind of the route
     * @param ip address of the console for a local route
     * @param tokenInfo refreshed token credentials for a remote route
     * @param failure exit code for an unavailable route
     * @param failureMessageKey message key for an unavailable route
     */
    public static record Route(Route.Type type, String ip, TokenModel.TokenInfo tokenInfo, LauncherExitCode failure, String failureMessageKey) {
        public enum Type {
            LOCAL, REMOTE, UNAVAILABLE
        }

        static Route local(String ip) {
            return new Route(Type.LOCAL, ip, null, null, null);
        }

        static Route remote(TokenModel.TokenInfo tokenInfo) {
            return new Route(Type.REMOTE, null, tokenInfo, null, null);
        }

        static Route unavailable(LauncherExitCode failure, String failureMessageKey) {
            return new Route(Type.UNAVAILABLE, null, null, failure, failureMessageKey);
        }

        /**
         * Both local and remote routes count as available; only UNAVAILABLE carries an exit code
         * and message key.
         */
        public boolean isAvailable() {
            return !Type.UNAVAILABLE.equals(type);
        }
    }

}
