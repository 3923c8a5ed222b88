/*
 * Carries a direct-stream request handed over by the launcher through to an open stream window.
 * start ignores a null or non-direct request, a second request while one is in progress (the
 * static busy flag), or a stream already on screen. It then checks the console and its
 * registration key, and hands over to the stream start guard. After that come an optional title
 * launch, a timed route resolution and opening the stream window, chained through callbacks while
 * a loading indicator is shown. Every later failure ends in showFailure, which clears busy,
 * reports the exit code to StreamSessionExport and shows a dialog.
 */
package com.bellarex.psplay.launch;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.integration.StreamSessionExport;
import com.bellarex.psplay.ui.stage.StageManager;
import com.bellarex.psplay.ui.stream.MainWindowStreamHost;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;
import com.bellarex.psplay.util.StreamStartGuard;
import com.bellarex.remoteplay.registration.PSRegistrationModel;

import javafx.animation.PauseTransition;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.tinylog.Logger;

/**
 * Starts a stream request the Launcher handed over.
 */
public final class LaunchRequestStreamStarter {

    /**
     * Time allowed to find a route before the request fails with CONNECTION_FAILED.
     */
    private static final int ROUTE_TIMEOUT_IN_MS = 30_000;
    /**
     * Replaces the route timeout once the router reports it is waking the console, and counts
     * again from zero.
     */
    private static final int WAKE_UP_TIMEOUT_IN_MS = 50_000;

    // A second request handed over before the first one finished would otherwise resolve two routes at once.
    private static boolean busy = false;

    private LaunchRequestStreamStarter() {

    }

    public static void start(ApplicationLaunchRequest launchRequest) {
        // These three early returns, like the ones at the busy and stream checks, report nothing
        // to StreamSessionExport and show no dialog, unlike every failure from the console lookup
        // on.
        if (launchRequest == null || !launchRequest.isDirectStream()) {
            return;
        }

        if (busy) {
            Logger.info("[LAUNCHER]: A handed over request is already being started, ignoring the second one");
            return;
        }

        if (isStreamOnScreen()) {
            Logger.info("[LAUNCHER]: A stream is already running, the handed over request is ignored");
            return;
        }

        // The request's consoleId is looked up as a MAC address among the registered consoles.
        PSRegistrationModel console = DirectStreamCoordinator.findConsoleByMac(launchRequest.consoleId());
        if (console == null) {
            showFailure(launchRequest, LauncherExitCode.CONSOLE_NOT_FOUND,
                    "launcherConsoleNotFoundTitle", "launcherConsoleNotFoundSummary",
                    launchRequest.consoleId());
            return;
        }

        String registrationKey = console.getRegistrationKey();
        if (registrationKey == null || registrationKey.isEmpty()) {
            // Without a registration key the console cannot be connected to.
            showFailure(launchRequest, LauncherExitCode.CONSOLE_CONFIGURATION_INVALID,
                    "launcherConsoleConfigurationInvalidTitle",
                    "launcherConsoleConfigurationInvalidSummary", displayNameOf(console));
            return;
        }

        bringMainWindowToFront();

        // The guard decides whether streaming is allowed; a refusal other than a cancellation is
        // reported to the integration.
        StreamStartGuard.runWhenAllowedToStream(
                () -> startTitleThenStream(launchRequest, console),
                true,
                refusal -> {
                    // A cancellation ends the request silently; busy is still false here, because
                    // it is only set once the guard allows the start.
                    if (StreamStartGuard.Refusal.CANCELLED.equals(refusal)) {
                        return;
                    }
                    StreamSessionExport.failedBeforeStart(launchRequest.consoleId(),
                            launchRequest.usesIntegrationApi(), LauncherExitCode.LICENSE_UNAVAILABLE);
                });
    }

    private static void startTitleThenStream(ApplicationLaunchRequest launchRequest, PSRegistrationModel console) {
        if (!launchRequest.hasTitleId()) {
            // A null titleLaunched tells resolveRouteThenStream that no title was asked for, so no
            // title result is exported.
            resolveRouteThenStream(launchRequest, console, null);
            return;
        }

        // Set before the title launch, so a request handed over while the title is starting is
        // refused at the busy check.
        busy = true;
        MainWindowStreamHost.getInstance().showLoading("gameLaunchStartingUnnamedGame");

        // A title that cannot be launched ends the request instead of streaming without it.
        TitleLaunchStep.run(console, launchRequest.titleId(),
                launched -> resolveRouteThenStream(launchRequest, console, launched),
                refusal -> {
                    MainWindowStreamHost.getInstance().hideLoading();
                    showFailure(launchRequest, LauncherExitCode.TITLE_LAUNCH_UNAVAILABLE,
                            "launcherTitleUnavailableTitle", refusal.summaryKey(), displayNameOf(console));
                });
    }

    private static void resolveRouteThenStream(ApplicationLaunchRequest launchRequest, PSRegistrationModel console,
                                               Boolean titleLaunched) {
        // Set again here because the path without a title id reaches this method without passing
        // the earlier assignment.
        busy = true;
        MainWindowStreamHost.getInstance().showLoading("finding");

        // A new router for each request; it is disposed both when the timeout fires and when a
        // route comes back.
        ConsoleConnectionRouter router = new ConsoleConnectionRouter(console);
        PauseTransition timeout = new PauseTransition(Duration.millis(ROUTE_TIMEOUT_IN_MS));
        timeout.setOnFinished(event -> {
            router.dispose();
            busy = false;
            MainWindowStreamHost.getInstance().hideLoading();
            Logger.warn("[LAUNCHER]: Nothing came of looking for the console of a handed over request");
            showFailure(launchRequest, LauncherExitCode.CONNECTION_FAILED,
                    "launcherConsoleNotReachableTitle", "launcherConsoleNotReachableSummary",
                    displayNameOf(console));
        });
        timeout.play();

        router.onWakingUpConsole(() -> {
            MainWindowStreamHost.getInstance().showLoading(
                    console.isPS5() ? "sendingWakeUpPS5" : "sendingWakeUpPS4");
            timeout.stop();
            // Example: a wake-up reported 10 s after resolving began stops the 30 s timer and
            // starts a 50 s one, so the failure dialog would appear 60 s after the start.
            timeout.setDuration(Duration.millis(WAKE_UP_TIMEOUT_IN_MS));
            timeout.playFromStart();
        });

        router.resolve(launchRequest.consoleIp(), route -> {
            // The timer is stopped first so it cannot fire a CONNECTION_FAILED dialog after a
            // route has already been handed back.
            timeout.stop();
            router.dispose();
            busy = false;
            MainWindowStreamHost.getInstance().hideLoading();

            if (!route.isAvailable()) {
                showFailure(launchRequest, route.failure(),
                        "launcherConsoleNotReachableTitle", route.failureMessageKey(),
                        displayNameOf(console));
                return;
            }

            // The launcher's exit action, window mode and badge are stored in static holders
            // before the window opens. If opening fails they are cleared again, so they do not
            // carry over to a later stream.
            StreamExitOverride.set(launchRequest.onStreamExit());
            StreamWindowModeOverride.set(launchRequest.windowMode());
            LauncherStreamBadge.set(launchRequest);
            StreamSessionExport.starting(launchRequest.consoleId(), launchRequest.usesIntegrationApi());
            // The boxed Boolean has three states: null when no title was requested, otherwise
            // whether the title launch succeeded.
            if (titleLaunched != null) {
                StreamSessionExport.titleLaunched(titleLaunched);
            }
            openStreamWindow(launchRequest, console, route);
        });
    }

    private static void openStreamWindow(ApplicationLaunchRequest launchRequest, PSRegistrationModel console,
                                         ConsoleConnectionRouter.Route route) {
        try {
            if (StageManager.getInstance().displayRemoteWindowForLaunchRequest(
                    console, route.ip(), route.tokenInfo())) {
                // Only a true result counts as started; false and any throwable both fall through
                // to STREAM_START_FAILED.
                return;
            }
        } catch (Throwable t) {
            Logger.error(t, "[LAUNCHER]: The stream of a handed over request could not be opened");
        }

        forgetWhatTheLauncherAskedFor();
        showFailure(launchRequest, LauncherExitCode.STREAM_START_FAILED,
                "launcherStreamStartFailedTitle", "launcherStreamStartFailedSummary", null);
    }

    private static void forgetWhatTheLauncherAskedFor() {
        StreamExitOverride.clear();
        StreamWindowModeOverride.clear();
        LauncherStreamBadge.clear();
    }

    private static void bringMainWindowToFront() {
        Stage mainStage = Main.getMainStage();
        if (mainStage == null) {
            return;
        }

        // A hidden main window is shown again.
        if (!mainStage.isShowing()) {
            mainStage.show();
        }
        mainStage.toFront();
    }

    private static boolean isStreamOnScreen() {
        Stage mainStage = Main.getMainStage();
        // Checked before asking the stage manager; a main stage that does not exist yet leaves the
        // decision to isStreamViewAttached.
        if (mainStage != null && !mainStage.isShowing()) {
            // A hidden main window counts as a running stream.
            return true;
        }

        return StageManager.getInstance().isStreamViewAttached();
    }

    private static void showFailure(ApplicationLaunchRequest launchRequest, LauncherExitCode exitCode,
                                    String titleKey, String summaryKey, String... summaryPlaceholders) {
        // Clearing busy here ends the request on every failure path, so the next handed over
        // request is accepted.
        busy = false;

        Logger.warn("[LAUNCHER]: The handed over request was not carried out, {}", summaryKey);
        StreamSessionExport.failedBeforeStart(launchRequest.consoleId(),
                launchRequest.usesIntegrationApi(), exitCode);
        // A null summary key falls back to the internal error summary. The null passed by
        // openStreamWindow arrives as a null placeholder array and is replaced by an empty one.
        MainWindowStreamHost.getInstance().showDialog(new DialogDataTrampoline.DialogData(titleKey,
                summaryKey == null ? "launcherInternalErrorSummary" : summaryKey, false,
                new DialogDataTrampoline.DialogData.DialogButtonData("ok", () -> {
                }), null, new String[0],
                summaryPlaceholders == null ? new String[0] : summaryPlaceholders,
                DialogDataTrampoline.DialogData.DialogHeight.STANDARD));
    }

    // The custom name wins over the console's own nickname.
    private static String displayNameOf(PSRegistrationModel console) {
        String customName = console.getCustomName();
        if (customName != null && !customName.isEmpty()) {
            return customName;
        }

        String nickname = console.getNickname();
        // Example: an empty custom name and a null nickname give an empty string, never null, for
        // the dialog placeholder.
        return nickname == null ? "" : nickname;
    }

}
