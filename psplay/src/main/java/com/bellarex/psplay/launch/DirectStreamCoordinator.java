package com.bellarex.psplay.launch;

import com.bellarex.psplay.integration.IntegrationStatusExport;
import com.bellarex.psplay.integration.StreamSessionExport;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.ScreenInfoModel;
import com.bellarex.psplay.ui.stage.StageManager;
import com.bellarex.psplay.ui.stream.CustomStreamWindowSize;
import com.bellarex.psplay.ui.stream.LauncherStreamHost;
import com.bellarex.psplay.ui.stream.StreamSessionStarter;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;
import com.bellarex.psplay.ui.view.remote.NativeRendererView;
import com.bellarex.psplay.ui.view.remote.RemoteView;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.psplay.util.PlaceboLibUtil;
import com.bellarex.psplay.util.StreamStartGuard;
import com.bellarex.psplay.video.decoder.VideoRenderingType;
import com.bellarex.remoteplay.registration.PSRegistrationModel;

import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.tinylog.Logger;

/**
 * Takes a parsed direct launch request to the stream.
 *
 * <p>Work is sequenced with callbacks, waits are guarded by pause transitions,
 * and a failure ends in a dialog or a process exit code.</p>
 */
public final class DirectStreamCoordinator {

    private static final int ROUTE_TIMEOUT_IN_MS = 30_000;

    /** Waking the console takes longer than finding it. */
    private static final int WAKE_UP_TIMEOUT_IN_MS = 50_000;

    private final ApplicationLaunchRequest request;
    private final LauncherStreamHost streamHost;

    private PSRegistrationModel console;
    private ConsoleConnectionRouter router;
    private PauseTransition routeTimeout;
    private NativeRendererView streamView;
    private EventHandler<KeyEvent> cancelKeyHandler;
    private boolean finished;
    private LauncherExitCode exitCode;

    /** The user ended the start or the stream on purpose. */
    private boolean cancelled;

    private DirectStreamCoordinator(ApplicationLaunchRequest request, LauncherStreamHost streamHost) {
        this.request = request;
        this.streamHost = streamHost;
    }

    /**
     * Starts a direct launch on the launcher stage.
     *
     * A rejected request ends the process right away. Otherwise everything
     * continues asynchronously from here.
     */
    public static void startFor(ApplicationLaunchRequest request, Stage launcherStage) {
        if (request.isRejected()) {
            Logger.warn("[LAUNCHER]: Refusing the launch request, {}", request.rejectionDetail());
            AppUtil.exitProcess(request.rejection());
            return;
        }
        Logger.info("[LAUNCHER]: Starting a direct stream for console {} asked for by {}",
                request.consoleId(), request.source());
        // The overrides for this session are set before anything else runs.
        StreamExitOverride.set(request.onStreamExit());
        StreamWindowModeOverride.set(request.windowMode());
        LauncherStreamBadge.set(request);
        StreamSessionExport.starting(request.consoleId(), request.usesIntegrationApi());
        LauncherStreamHost streamHost = new LauncherStreamHost(launcherStage, request.panelMode());
        DirectStreamCoordinator coordinator = new DirectStreamCoordinator(request, streamHost);
        // The close request is consumed so the stage stays open; handleCloseRequest decides
        // whether to cancel the stream or exit.
        launcherStage.setOnCloseRequest(event -> {
            event.consume();
            coordinator.handleCloseRequest();
        });
        // Requests that arrive while this start is running are only logged.
        LaunchRequestHandoffWatcher.start(extra -> Logger.info("[LAUNCHER]: A request for console {} arrived while this start is already streaming", extra.consoleId()));
        streamHost.show("pleaseWait");
        coordinator.verifyLicense();
    }

    private void handleCloseRequest() {
        // Once finished is set, the dialog's exit or an exit call is already under way, so a
        // second close request leaves straight away with the stored code instead of starting any
        // new step.
        if (finished) {
            // Already leaving.
            AppUtil.exitProcess(exitCode);
            return;
        }

        // The field is read once into a local because the view's close callback may clear
        // streamView while this method runs.
        NativeRendererView currentStreamView = streamView;
        if (currentStreamView != null) {
            // A close during streaming counts as a user cancel, so finishStream treats a stream
            // that never got a session as a normal end and not as a failed start.
            cancelled = true;
            // The process does not exit here; it leaves later through the view's close callback
            // and finishStream.
            currentStreamView.closeFromOutside();
            return;
        }

        Logger.info("[LAUNCHER]: The window was closed before there was a stream in it");
        // With no stream view yet, closing the window during the license check, the lookup or the
        // title launch ends the process with success.
        exitWith(LauncherExitCode.SUCCESS);
    }

    private void verifyLicense() {
        // Refreshes the integration status export before the guard runs.
        IntegrationStatusExport.update(false);
        runGuardThenStream();
    }

    private void runGuardThenStream() {
        if (finished) {
            return;
        }
        StreamStartGuard.runWhenAllowedToStream(this::resolveConsole, true, streamHost, refusal -> {
            Logger.warn("[LAUNCHER]: No stream was started, {}", refusal);
            if (StreamStartGuard.Refusal.CANCELLED.equals(refusal)) {
                // Cancelling the demo / license dialog is an intentional
                // user-initiated exit, not an error.
                cancelled = true;
                exitWith(LauncherExitCode.SUCCESS);
                return;
            }
            boolean demoOver = StreamStartGuard.Refusal.LICENSE_REQUIRED.equals(refusal);
            failWithDialog(LauncherExitCode.LICENSE_UNAVAILABLE,
                    demoOver ? "demoPeriodOverTitle" : "launcherLicenseUnavailableTitle",
                    demoOver ? "demoPeriodOverSummary" : "launcherLicenseUnverifiedSummary",
                    null);
        });
    }

    private void resolveConsole() {
        if (finished) {
            return;
        }
        // The console is looked up in the normal profile list by its MAC address.
        console = findConsoleByMac(request.consoleId());
        if (console == null) {
            failWithDialog(LauncherExitCode.CONSOLE_NOT_FOUND, "launcherConsoleNotFoundTitle",
                    "launcherConsoleNotFoundSummary", new String[]{request.consoleId()});
            return;
        }
        String registrationKey = console.getRegistrationKey();
        if (registrationKey == null || registrationKey.isEmpty()) {
            Logger.warn("[LAUNCHER]: The console {} is registered but has no registration key",
                    console.getNickname());
            failWithDialog(LauncherExitCode.CONSOLE_CONFIGURATION_INVALID,
                    "launcherConsoleConfigurationInvalidTitle",
                    "launcherConsoleConfigurationInvalidSummary",
                    new String[]{consoleDisplayName()});
            return;
        }
        if (request.hasTitleId()) {
            // A requested title is launched before the route is looked up.
            startTitle();
            return;
        }
        resolveRoute();
    }

    /**
     * Launches the requested title on the console, then goes on looking for
     * the route to it.
     */
    private void startTitle() {
        streamHost.showLoading("gameLaunchStartingUnnamedGame");
        TitleLaunchStep.run(console, request.titleId(), launched -> {
            StreamSessionExport.titleLaunched(launched);
            if (finished) {
                return;
            }
            resolveRoute();
        }, refusal -> {
            StreamSessionExport.titleLaunched(false);
            failWithDialog(LauncherExitCode.TITLE_LAUNCH_UNAVAILABLE,
                    "launcherTitleUnavailableTitle", refusal.summaryKey(),
                    new String[]{consoleDisplayName()});
        });
    }

    private void resolveRoute() {
        streamHost.showLoading("finding");
        // The timeout starts before the router exists, so a router that never answers still ends
        // in the not-reachable dialog after 30000 ms.
        startRouteTimeout(ROUTE_TIMEOUT_IN_MS);
        router = new ConsoleConnectionRouter(console);
        router.onWakingUpConsole(() -> {
            // Only called when the console has to be woken up.
            streamHost.showLoading(console.isPS5() ? "sendingWakeUpPS5" : "sendingWakeUpPS4");
            // Waking takes longer, so the timeout is extended.
            startRouteTimeout(WAKE_UP_TIMEOUT_IN_MS);
        });
        router.resolve(request.consoleIp(), route -> {
            // The timeout and the router are stopped before anything else.
            stopRouteTimeout();
            disposeRouter();
            // The check comes after the cleanup so a late answer still releases the router even
            // when the start was already ended.
            if (finished) {
                return;
            }
            if (!route.isAvailable()) {
                failWithDialog(route.failure(), "launcherConsoleNotReachableTitle",
                        route.failureMessageKey(),
                        new String[]{consoleDisplayName()});
                return;
            }
            startStream(route);
        });
    }

    /**
     * @param timeoutInMs how long to wait for the route before failing
     */
    private void startRouteTimeout(int timeoutInMs) {
        // Only one timeout runs at a time; a restart always stops the previous one so its finished
        // handler cannot fire later.
        stopRouteTimeout();
        routeTimeout = new PauseTransition(Duration.millis(timeoutInMs));
        routeTimeout.setOnFinished(event -> {
            Logger.warn("[LAUNCHER]: Nothing came of looking for the console within {} ms", timeoutInMs);
            // The router is disposed before the dialog so a late route answer has no router behind
            // it; failWithDialog also sets finished, which makes any such answer return early.
            disposeRouter();
            failWithDialog(LauncherExitCode.CONNECTION_FAILED,
                    "launcherConsoleNotReachableTitle", "launcherConsoleNotReachableSummary",
                    new String[]{consoleDisplayName()});
        });
        routeTimeout.play();
    }

    private void stopRouteTimeout() {
        PauseTransition currentTimeout = routeTimeout;
        if (currentTimeout == null) {
            return;
        }
        // The field is cleared before stop so a second call, including one from failWithDialog or
        // exitWith, does nothing.
        routeTimeout = null;
        currentTimeout.stop();
    }

    private void disposeRouter() {
        ConsoleConnectionRouter currentRouter = router;
        if (currentRouter == null) {
            return;
        }
        // The field is cleared first so a second call does nothing.
        router = null;
        currentRouter.dispose();
    }

    private void startStream(ConsoleConnectionRouter.Route route) {
        boolean remote = ConsoleConnectionRouter.Route.Type.REMOTE.equals(route.type());
        streamHost.showLoading(remote ? "connectingViaTheInternet" : "connecting");

        // The stream starts once loading libplacebo has finished.
        whenRendererLibrariesAreReady(() -> startStreamNow(route, remote));
    }

    /**
     * Waits for libplacebo, answers from the FX thread.
     *
     * The stream is started even if the library was not loaded.
     */
    private void whenRendererLibrariesAreReady(Runnable streamStarter) {
        // The wait for libplacebo blocks, so it runs on a virtual thread and not on the FX thread.
        Thread.ofVirtual().name("launcher-renderer-libs").start(() -> {
            if (!PlaceboLibUtil.awaitAvailable()) {
                Logger.warn("[LAUNCHER]: Starting the stream although libplacebo was not loaded");
            }
            Platform.runLater(() -> {
                // The start may have been ended while waiting, for example by closing the window,
                // so no stream is created after that.
                if (finished) {
                    return;
                }
                streamStarter.run();
            });
        });
    }

    private void startStreamNow(ConsoleConnectionRouter.Route route, boolean remote) {
        // Throwable is caught so that even errors while building the view end in a dialog with
        // STREAM_START_FAILED instead of leaving the launcher waiting.
        try {
            if (usesNativeRendering()) {
                startNativeStream(route, remote);
            } else {
                startJavaFxStream(route, remote);
            }
        } catch (Throwable t) {
            Logger.error(t, "[LAUNCHER]: The stream could not be started");
            // A stream view that was already created must not stay behind
            // the error dialog.
            disposeStreamView();
            failWithDialog(LauncherExitCode.STREAM_START_FAILED,
                    "launcherStreamStartFailedTitle", "launcherStreamStartFailedSummary", null);
        }
    }

    /**
     * Detaches the native renderer view from the launcher host and disposes
     * it. Failure paths after the view exists call this before the error
     * dialog. On the normal end the close callback detaches the view instead.
     */
    private void disposeStreamView() {
        NativeRendererView currentStreamView = streamView;
        if (currentStreamView == null) {
            return;
        }
        // The field is cleared before disposing so handleCloseRequest no longer tries to close a
        // view that is being torn down.
        streamView = null;
        streamHost.detachStreamView(currentStreamView);
        currentStreamView.disposeNativeRendererView();
    }

    private void startNativeStream(ConsoleConnectionRouter.Route route, boolean remote) {
        ScreenInfoModel presetScreenInfo = streamHost.currentScreenInfo();
        boolean borderlessFullscreen = StreamWindowModeOverride.resolveBorderlessFullscreen(
                PreferenceManager.getInstance().useBorderlessFullscreenMode());
        // Borderless fullscreen takes priority, so exclusive fullscreen is only used when
        // borderless mode is off.
        boolean fullScreen = !borderlessFullscreen && LauncherStreamHost.startsFullScreen();

        Consumer<NativeRendererView> closeEvent = closedView -> {
            CustomStreamWindowSize.rememberNativeWindow(streamHost.getStage(),
                    closedView.getWindowedStreamWindowSize(),
                    closedView.getWindowedStreamWindowPlace());
            // The field is cleared first so a close request that arrives now exits instead of
            // closing the view a second time.
            streamView = null;
            stopListeningForCancelKey();
            streamHost.detachStreamView(closedView);
            // Any dialog of the launcher stage is hidden before the result is handled.
            streamHost.hideDialog();
            // A renderer error is reported with its own dialog and takes priority over the
            // disconnect and session checks in finishStream.
            if (closedView.wasRendererError()) {
                failWithDialog(LauncherExitCode.STREAM_START_FAILED,
                        "videoRendererErrorTitle", "videoRendererErrorSummary", null);
                return;
            }
            finishStream(closedView.wasDisconnectedByPlayStation(), closedView.hasEstablishedSession());
        };

        // Runs once the renderer window exists.
        Runnable onViewReady = () -> {
            // Implicit exit is turned off before the launcher window is hidden; otherwise hiding
            // the last visible JavaFX window would end the application while the native renderer
            // is still streaming.
            Platform.setImplicitExit(false);
            streamHost.hideWindow();
        };

        NativeRendererView newStreamView = remote
                ? new NativeRendererView(console, route.tokenInfo(), fullScreen,
                borderlessFullscreen, closeEvent, onViewReady, this::onDisconnectedByPlayStation,
                presetScreenInfo, streamHost)
                : new NativeRendererView(console, route.ip(), fullScreen,
                borderlessFullscreen, closeEvent, onViewReady, this::onDisconnectedByPlayStation,
                presetScreenInfo, streamHost);
        // The field is set before initNativeView so that the catch in startStreamNow can dispose a
        // view whose start failed.
        streamView = newStreamView;
        streamHost.attachStreamView(newStreamView);
        newStreamView.initNativeView(CustomStreamWindowSize
                .wantedForNativeWindow(streamHost.getStage(), borderlessFullscreen, fullScreen));
        streamHost.hideLoading();
        streamHost.raiseOverRendererWindow();
        listenForCancelKey(newStreamView);
    }

    /**
     * Lets the user end the stream with ESC on the launcher stage.
     */
    private void listenForCancelKey(NativeRendererView newStreamView) {
        Scene scene = streamHost.getStage().getScene();
        // Without a scene no ESC handler is installed, and stopListeningForCancelKey then finds no
        // handler to remove.
        if (scene == null) {
            return;
        }
        cancelKeyHandler = event -> {
            if (!KeyCode.ESCAPE.equals(event.getCode())) {
                return;
            }
            // Marks the end as wanted by the user.
            cancelled = true;
            newStreamView.closeFromOutside();
        };
        scene.addEventHandler(KeyEvent.KEY_PRESSED, cancelKeyHandler);
    }

    private void stopListeningForCancelKey() {
        EventHandler<KeyEvent> currentHandler = cancelKeyHandler;
        if (currentHandler == null) {
            return;
        }
        // The handler field is cleared even when the scene is gone, so a second call does nothing.
        cancelKeyHandler = null;
        Scene scene = streamHost.getStage().getScene();
        if (scene == null) {
            return;
        }
        scene.removeEventHandler(KeyEvent.KEY_PRESSED, currentHandler);
    }

    private void startJavaFxStream(ConsoleConnectionRouter.Route route, boolean remote) {
        Stage streamStage = new Stage();
        ScreenInfoModel presetScreenInfo = streamHost.currentScreenInfo();
        Consumer<RemoteView> closeEvent = closedView -> {
            // The stream stage is closed before finishStream, which may show the launcher window
            // with a dialog or exit the process.
            streamStage.close();
            finishStream(closedView.wasDisconnectedByPlayStation(), closedView.hasEstablishedSession());
        };
        RemoteView newStreamView = remote
                ? new RemoteView(console, route.tokenInfo(), streamStage, closeEvent,
                this::onDisconnectedByPlayStation, presetScreenInfo, streamHost)
                : new RemoteView(console, route.ip(), streamStage, closeEvent,
                this::onDisconnectedByPlayStation, presetScreenInfo, streamHost);
        PreferenceManager preferenceManager = PreferenceManager.getInstance();
        boolean borderlessFullscreen = StreamWindowModeOverride.resolveBorderlessFullscreen(
                preferenceManager.useBorderlessFullscreenMode());
        boolean fullScreen = LauncherStreamHost.startsFullScreen();
        StreamSessionStarter.prepareStreamStage(streamStage, newStreamView,
                StageManager.getInstance().getLastActiveScreen(presetScreenInfo),
                borderlessFullscreen,
                fullScreen,
                CustomStreamWindowSize.wantedForStage(
                        streamHost.getStage(), borderlessFullscreen, fullScreen));
        Platform.setImplicitExit(false);
        // With implicit exit turned off, hiding the launcher window after the
        // stream stage is shown does not shut the application down.
        streamHost.hideLoading();
        StreamSessionStarter.showStreamStage(streamStage, newStreamView);
        streamHost.hideWindow();
    }

    private void onDisconnectedByPlayStation() {
        // Only logged; the notice is shown by finishStream once the view closes.
        Logger.info("[LAUNCHER]: The console ended the session");
    }

    private void finishStream(boolean disconnectedByPlayStation, boolean sessionEstablished) {
        if (finished) {
            return;
        }
        if (disconnectedByPlayStation) {
            // A disconnect by the console is reported as an error even when a session was
            // established or the user had cancelled.
            failWithDialog(LauncherExitCode.STREAM_DISCONNECTED_WITH_ERROR,
                    "launcherStreamEndedTitle",
                    console != null && console.isPS5() ? "ps5Disconnected" : "ps4Disconnected",
                    null);
            return;
        }
        // A user cancel counts as success even if no session was ever established.
        if (!sessionEstablished && !cancelled) {
            // Neither established nor cancelled means the start failed.
            Logger.warn("[LAUNCHER]: The stream never started, closing PXPlay");
            exitWith(LauncherExitCode.STREAM_START_FAILED);
            return;
        }
        Logger.info("[LAUNCHER]: The stream ended, closing PXPlay");
        exitWith(LauncherExitCode.SUCCESS);
    }

    /**
     * Shows an error dialog and leaves with the given code once its button
     * is used.
     */
    private void failWithDialog(LauncherExitCode exitCode, String titleKey, String summaryKey, String[] summaryPlaceholders) {
        if (finished) {
            return;
        }
        // Setting finished first makes every later callback, timeout and close request stop, so
        // only one ending is ever reported.
        finished = true;
        stopRouteTimeout();
        // The launcher window may be hidden, so it is shown before the dialog.
        streamHost.hideLoading();
        streamHost.showWindow();
        // A null code falls back to INTERNAL_LAUNCHER_ERROR, and a null summary key falls back to
        // launcherInternalErrorSummary, so the dialog and the exit code always have a value.
        LauncherExitCode code = exitCode == null ? LauncherExitCode.INTERNAL_LAUNCHER_ERROR : exitCode;
        this.exitCode = code;
        Logger.warn("[LAUNCHER]: Leaving with {}", code);
        StreamSessionExport.endedWith(code);
        // The process exits only when the ok button is pressed; a close request in the meantime
        // exits with the same stored code.
        streamHost.showDialog(new DialogDataTrampoline.DialogData(
                titleKey,
                summaryKey == null ? "launcherInternalErrorSummary" : summaryKey,
                false,
                new DialogDataTrampoline.DialogData.DialogButtonData("ok",
                        () -> AppUtil.exitProcess(code)),
                null,
                new String[0],
                summaryPlaceholders == null ? new String[0] : summaryPlaceholders,
                DialogDataTrampoline.DialogData.DialogHeight.STANDARD));
    }

    private void exitWith(LauncherExitCode code) {
        // Unlike failWithDialog, this does not check finished, so it also runs after a dialog is
        // already showing.
        finished = true;
        exitCode = code;
        stopRouteTimeout();
        AppUtil.exitProcess(code);
    }

    /**
     * Finds the registered console with the given normalized MAC address.
     */
    static PSRegistrationModel findConsoleByMac(String normalizedMac) {
        // A null or empty id never matches, so the caller shows the console-not-found dialog.
        if (normalizedMac == null || normalizedMac.isEmpty()) {
            return null;
        }
        // With several matches the first one is taken.
        PSRegistrationModel match = null;
        int matches = 0;
        for (PSRegistrationModel model : PreferenceManager.getInstance().getPsRegistrationModels()) {
            // Stored MAC addresses are normalized the same way as the request so that different
            // spellings of one address still match.
            if (!normalizedMac.equals(LaunchArgumentParser.normalizeMac(model.getMac()))) {
                continue;
            }
            matches++;
            if (match == null) {
                match = model;
            }
        }
        if (matches > 1) {
            Logger.info("[LAUNCHER]: {} profiles hold the console {}, taking the first one", matches, normalizedMac);
        }
        return match;
    }

    private static boolean usesNativeRendering() {
        VideoRenderingType renderingType = PreferenceManager.getInstance().getRemotePreferenceModel().getVideoRenderingType();
        // A missing rendering type falls back to the JavaFX stream.
        return renderingType != null && renderingType.usesNativeRendering();
    }

    private String consoleDisplayName() {
        if (console == null) {
            // An empty string is returned instead of null so it can be used directly as a dialog
            // placeholder.
            return "";
        }
        String customName = console.getCustomName();
        if (customName == null || customName.isEmpty()) {
            String nickname = console.getNickname();
            return nickname == null ? "" : nickname;
        }
        return customName;
    }
}
