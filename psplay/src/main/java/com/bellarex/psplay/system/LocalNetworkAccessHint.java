package com.bellarex.psplay.system;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.launch.AotTrainingRun;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.ui.stage.StageManager;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;
import com.bellarex.psplay.util.BrowserUtil;
import com.bellarex.remoteplay.discovery.BroadcastSendObserver;
import com.bellarex.remoteplay.discovery.BroadcastSendReport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.tinylog.Logger;

import oshi.PlatformEnum;

/**
 * Notices when macOS Local Network Privacy keeps the application off the local network and points the user
 * to the privacy settings.
 * <p>
 * Broadcast rounds that deliver nothing and are refused on the interfaces with a
 * {@link NoRouteToHostException} count as evidence. Once such refusals have kept coming for
 * {@link #EVIDENCE_SPAN_NANOS}, the local network counts as out of reach and a dialog is shown as soon as the
 * window is on one of the searching pages. A delivered broadcast clears the evidence.
 * <p>
 * Failed connections and registrations can be checked for the same refusal with
 * {@link #isRefusedConnection(Throwable, String)} and {@link #isRefusedRegistration(String, String)}.
 */
public final class LocalNetworkAccessHint implements BroadcastSendObserver
{
    // How long refusals must keep coming, with nothing delivered, before the local network counts as out of reach.
    private static final long EVIDENCE_SPAN_NANOS = TimeUnit.SECONDS.toNanos(8L);
    private static final int FIRST_MACOS_WITH_LOCAL_NETWORK_PRIVACY = 15;
    private static final String GLOBAL_BROADCAST_ADDRESS = "255.255.255.255";
    private static final int MAX_CAUSE_DEPTH = 8;
    private static final Duration WINDOW_CHECK_INTERVAL = Duration.seconds(1);
    private static final int WINDOW_CHECKS = 120;
    private static final String PRIVACY_SETTINGS_URL = "x-apple.systempreferences:com.apple.settings.PrivacySecurity.extension";
    private static final List<OverlayType> SEARCHING_PAGES = List.of(OverlayType.HOME, OverlayType.MENU,
            OverlayType.REGISTER, OverlayType.PORT_MAPPING);

    private boolean refusing;
    private long refusingSinceNanos;
    private boolean outOfReach;
    private volatile boolean shown;
    private boolean waitingForWindow;

    LocalNetworkAccessHint()
    {
    }

    /**
     * Installs the hint on this platform. A no-op on anything but macOS 15 and later, and during an AOT
     * training run.
     */
    public static void install()
    {
        if(!PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) || AotTrainingRun.isActive())
        {
            return;
        }

        if(!hasLocalNetworkPrivacy(System.getProperty("os.version")))
        {
            return;
        }

        BroadcastSendReport.setObserver(new LocalNetworkAccessHint());
    }

    /**
     * Reads whether a failed connection was refused by the local network privacy wall.
     *
     * @param failure the failure the connection ended with
     * @param address the address it targeted
     * @return whether the traffic was refused by the local network privacy wall
     */
    public static boolean isRefusedConnection(Throwable failure, String address)
    {
        return isRefusedConnection(Main.CURRENT_PLATFORM, System.getProperty("os.version"), isNoRouteToHost(failure), address);
    }

    /**
     * Reads whether a failed registration was refused by the local network privacy wall.
     *
     * @param failure the failure the native layer returns ; {@code null} when it returns none
     * @param address the address the call targeted
     * @return whether the traffic was refused by the local network privacy wall
     */
    public static boolean isRefusedRegistration(String failure, String address)
    {
        return isRefusedConnection(Main.CURRENT_PLATFORM, System.getProperty("os.version"), describesNoRouteToHost(failure), address);
    }

    /**
     * Creates the dialog that tells the user the local network is blocked.
     *
     * @param close closes the dialog, run by both buttons
     * @return the dialog to show
     */
    public static DialogDataTrampoline.DialogData blockedDialog(Runnable close)
    {
        return new DialogDataTrampoline.DialogData("localNetworkBlockedTitle",
                "localNetworkBlockedSummary",
                false,
                new DialogDataTrampoline.DialogData.DialogButtonData("openSystemSettings", () -> {close.run(); openSystemSettings();}),
                new DialogDataTrampoline.DialogData.DialogButtonData("ok", close),
                DialogDataTrampoline.DialogData.DialogHeight.LARGE);
    }

    @Override
    public void onBroadcastsSent(BroadcastSendReport report)
    {
        if(shown)
        {
            // The dialog has been shown, there is nothing left to gather evidence for.
            return;
        }

        // Returns true only when this round makes the network count as out of reach; a round may
        // return true again later, showWhenWindowIsFree keeps a second wait from starting.
        if(!addEvidence(report.getDelivered(),
                report.getRefused(),
                report.getRefusedOnInterfaces(),
                report.getInterfaceRefusal(),
                report.getFirstRefusalNanos(),
                report.getLastRefusalNanos()))
        {
            return;
        }

        Logger.info("macOS keeps PXPlay off the local network, {}", report);

        try
        {
            // Hands over to the FX thread, which owns waitingForWindow and the window checks;
            // throws when the FX toolkit has not been started.
            Platform.runLater(this::showWhenWindowIsFree);
        }
        catch (IllegalStateException ignored)
        {
            // No FX toolkit, so there is no window to show the hint in.
        }
    }

    synchronized boolean addEvidence(int delivered,
                                     int refused,
                                     int refusedOnInterfaces,
                                     IOException interfaceRefusal,
                                     long firstRefusalNanos,
                                     long lastRefusalNanos)
    {
        // Any delivered broadcast ends the run, so the eight second span starts over with the next
        // refusal.
        if(delivered > 0)
        {
            // Traffic got out, the local network is reachable at this moment.
            refusing = false;
            outOfReach = false;
            return false;
        }

        // A round that neither delivers nor counts as evidence leaves the current run and its
        // start untouched.
        if(refused == 0 || refusedOnInterfaces == 0 || !(interfaceRefusal instanceof NoRouteToHostException))
        {
            // Only refusals on the interfaces with no route to host count as evidence.
            return false;
        }

        // The span starts with the first refusal of an unbroken run of refusing rounds.
        if(!refusing)
        {
            refusing = true;
            refusingSinceNanos = firstRefusalNanos;
        }

        // The span runs from the first refusal of the run to the last refusal of this round, e.g.
        // a run starting at 2 s and a round ending at 10.5 s gives 8.5 s, which reaches the 8 s
        // span.
        outOfReach = lastRefusalNanos - refusingSinceNanos >= EVIDENCE_SPAN_NANOS;
        return outOfReach;
    }

    synchronized boolean isOutOfReach()
    {
        return outOfReach;
    }

    /**
     * @param osVersion the version string of the operating system
     * @return whether this version keeps the local network off limits
     */
    static boolean hasLocalNetworkPrivacy(String osVersion)
    {
        if(osVersion == null)
        {
            return false;
        }

        // Only the major part counts, e.g. "15.1.2" gives 15 and "14.7" gives 14; a value that
        // does not parse counts as no privacy wall.
        int dot = osVersion.indexOf('.');

        try
        {
            int major = Integer.parseInt((dot < 0 ? osVersion : osVersion.substring(0, dot)).trim());
            return major >= FIRST_MACOS_WITH_LOCAL_NETWORK_PRIVACY;
        }
        catch (NumberFormatException ignored)
        {
            return false;
        }
    }

    static boolean isRefusedConnection(PlatformEnum platform, String osVersion, boolean noRouteToHost, String address)
    {
        return noRouteToHost
                && PlatformEnum.MACOS.equals(platform)
                && hasLocalNetworkPrivacy(osVersion)
                && isOnLocalNetwork(address);
    }

    /**
     * Reads whether a failure means the platform refused the connection. The refusal may be wrapped in other
     * exceptions, so the cause chain is searched up to {@link #MAX_CAUSE_DEPTH} levels deep.
     *
     * @param failure the failure a connection ended with
     * @return whether the chain contains a {@link NoRouteToHostException}
     */
    static boolean isNoRouteToHost(Throwable failure)
    {
        int depth = 0;

        // The depth cap also ends the search on a cause chain that loops back on itself.
        for (Throwable current = failure; current != null && depth < MAX_CAUSE_DEPTH; current = current.getCause(), depth++)
        {
            if(current instanceof NoRouteToHostException)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * The native layer carries a failure only as a string, a no route to host refusal starts with the
     * exception's class name.
     *
     * @param failure what a native call returned as its own failure
     * @return whether it is the platform refusing the traffic
     */
    static boolean describesNoRouteToHost(String failure)
    {
        return failure != null && failure.startsWith(NoRouteToHostException.class.getName());
    }

    /**
     * @param address the address of a stream target
     * @return {@code true} when the address is the global broadcast address or a site or link local address
     */
    static boolean isOnLocalNetwork(String address)
    {
        if(address == null)
        {
            return false;
        }

        String literal = address.trim();

        // The global broadcast is checked by text first since it is neither site nor link local.
        if(GLOBAL_BROADCAST_ADDRESS.equals(literal))
        {
            return true;
        }

        try
        {
            // Only literals are parsed, a name gets no DNS lookup from this
            InetAddress inetAddress = InetAddress.ofLiteral(literal);
            // Loopback and public addresses return false, so refusals toward them are never taken
            // for the privacy wall.
            return inetAddress.isSiteLocalAddress() || inetAddress.isLinkLocalAddress();
        }
        catch (IllegalArgumentException ignored)
        {
            return false;
        }
    }

    private void showWhenWindowIsFree()
    {
        if(shown || waitingForWindow)
        {
            return;
        }

        // Stays true while a chain of timed checks runs, so a second out of reach round does not
        // start a parallel chain.
        waitingForWindow = true;

        // Checks once per interval until the window is free or the checks run out
        checkWindow(WINDOW_CHECKS);
    }

    /**
     * Runs on the FX thread only, the pause transition calls back on it. At most WINDOW_CHECKS
     * plus one checks, about two minutes at one second each.
     */
    private void checkWindow(int checksLeft)
    {
        try
        {
            // Out of reach is read again on every check, so a delivered broadcast in the meantime
            // cancels the pending dialog.
            if(shown || !isOutOfReach())
            {
                // Already shown, or the local network became reachable meanwhile.
                waitingForWindow = false;
                return;
            }

            if(isWindowFree())
            {
                waitingForWindow = false;
                show();
                return;
            }

            if(checksLeft <= 0)
            {
                // Give up waiting. A later round with evidence starts over with a fresh wait.
                waitingForWindow = false;
                return;
            }

            PauseTransition pause = new PauseTransition(WINDOW_CHECK_INTERVAL);
            pause.setOnFinished(event -> checkWindow(checksLeft - 1));
            pause.play();
        }
        catch (RuntimeException e)
        {
            waitingForWindow = false;
            Logger.warn(e, "Could not show the local network hint");
        }
    }

    private static boolean isWindowFree()
    {
        StageManager stageManager = StageManager.getInstance();
        Stage stage = stageManager.getPrimaryStage();

        // Never shown over a stream, a hidden or minimised window, or before the stage exists.
        if(stage == null || !stage.isShowing() || stage.isIconified() || stageManager.isStreamViewAttached())
        {
            return false;
        }

        OverlayManager overlayManager = OverlayManager.getInstance();

        // Only while one of the searching pages is on top.
        for (OverlayType page : SEARCHING_PAGES)
        {
            if(overlayManager.isTopMostOverlay(page))
            {
                return true;
            }
        }

        return false;
    }

    private void show()
    {
        // Set before publishing, so onBroadcastsSent stops gathering evidence from here on and the
        // dialog appears at most once per instance.
        shown = true;
        Logger.info("Showing the local network hint");

        DialogDataTrampoline.getInstance().publishData(new DialogDataTrampoline.DialogData("localNetworkBlockedTitle",
                "localNetworkBlockedSummary",
                false,
                new DialogDataTrampoline.DialogData.DialogButtonData("openSystemSettings", LocalNetworkAccessHint::openSystemSettings),
                new DialogDataTrampoline.DialogData.DialogButtonData("dismiss", () -> {}),
                DialogDataTrampoline.DialogData.DialogHeight.LARGE));

        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    private static void openSystemSettings()
    {
        BrowserUtil.openUrlInDefaultBrowser(PRIVACY_SETTINGS_URL);
    }
}
