package com.bellarex.streamutils.steam;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The one-call workflow Steam integration: find Steam and its active
 * profile, then add or update the shortcut and its artwork.
 *
 * <p>{@link #addOrUpdateShortcut} only writes while Steam is not running.
 * {@link #addOrUpdateShortcutClosingClient} closes a running client first
 * and starts it again afterwards.
 *
 * <p>Where Steam is not installed, every probe answers "nothing" and every
 * write answers a typed failure rather than throwing.
 */
public final class SteamIntegrationService {

    private static final ClientControl DEFAULT_CLIENT_CONTROL = new ClientControl() {
        @Override
        public boolean close(SteamInstallation installation) {
            return SteamClientController.closeAndWait(installation);
        }

        @Override
        public boolean start(SteamInstallation installation) {
            return SteamClientController.startAndWait(installation);
        }
    };

    private final SteamInstallationSource installationSource;
    private final RunningCheck runningCheck;
    private final ClientControl clientControl;

    /**
     * The default setup locates the real install and checks the process list; the package-private
     * constructors let these be replaced.
     */
    public SteamIntegrationService() {
        this(SteamInstallationLocator::locate, SteamRunningDetector::isSteamRunning);
    }

    SteamIntegrationService(SteamInstallationSource installationSource, RunningCheck runningCheck) {
        this(installationSource, runningCheck, DEFAULT_CLIENT_CONTROL);
    }

    SteamIntegrationService(SteamInstallationSource installationSource, RunningCheck runningCheck,
            ClientControl clientControl) {
        this.installationSource = installationSource;
        this.runningCheck = runningCheck;
        this.clientControl = clientControl;
    }

    public boolean isSteamAvailable() {
        return installationSource.locate().isPresent();
    }

    /** The Steam installation, discovered on every call. */
    public Optional<SteamInstallation> installation() {
        return installationSource.locate();
    }

    /** The identity shortcuts would be written for, or empty when Steam is absent or unidentifiable. */
    public Optional<SteamUser> targetUser() {
        return installationSource.locate()
                .map(SteamUserLocator::resolveTarget)
                .filter(SteamUserLocator.Resolution::isResolved)
                .map(SteamUserLocator.Resolution::user);
    }

    public boolean isSteamRunning() {
        return runningCheck.isSteamRunning();
    }

    /**
     * Adds a new shortcut or updates the matching one, and installs the
     * artwork in {@code artwork}. When {@code spec} has no icon but the map
     * supplies one, the installed icon is wired into the shortcut.
     *
     * <p>Refuses (without writing) while Steam is running, and refuses when
     * no target profile can be identified — see {@link
     * SteamUserLocator.Resolution}.
     */
    public SteamResult addOrUpdateShortcut(SteamShortcutSpec spec, Map<SteamArtworkSlot, byte[]> artwork) {
        Optional<SteamInstallation> installation = installationSource.locate();
        if (installation.isEmpty()) {
            return SteamResult.failed(SteamFailure.STEAM_NOT_FOUND, "No Steam installation was found");
        }

        SteamUserLocator.Resolution resolution = SteamUserLocator.resolveTarget(installation.get());
        if (!resolution.isResolved()) {
            return SteamResult.failed(resolution.failure(),
                    "No Steam profile to add the entry to: " + resolution.failure());
        }

        // The running check comes after profile resolution, so a missing profile is reported even
        // while Steam runs.
        if (runningCheck.isSteamRunning()) {
            return SteamResult.failed(SteamFailure.STEAM_RUNNING,
                    "Steam is running and would write its own copy of the shortcuts file when it exits");
        }

        SteamUser user = resolution.user();
        SteamShortcutRepository repository = new SteamShortcutRepository(user);
        SteamArtworkManager artworkManager = new SteamArtworkManager(user);
        try {
            long appId = repository.appIdFor(spec);
            // These stay null unless an install runs; SteamResult.of reports a null artworkFailure
            // as a shortcut written with no failure.
            SteamArtworkManager.Result artworkResult = null;
            SteamFailure artworkFailure = null;
            String artworkDetail = null;
            // An artwork failure is caught here so the shortcut is still written; only
            // shortcut-level exceptions reach the outer handlers.
            try {
                artworkResult = artworkManager.installArtwork(appId, artwork);
            } catch (SteamOperationException e) {
                // The shortcut below is still written without artwork.
                artworkFailure = SteamFailure.ARTWORK_FAILED;
                artworkDetail = e.getMessage();
            }
            SteamShortcutRepository.Result result = repository.upsert(
                    withIconIfInstalled(spec, artworkManager, appId, artwork, artworkResult));
            // Installing artwork again under the id the upsert returned keeps artwork files keyed
            // to the entry as written. It runs only when the first install succeeded, and a
            // failure here overwrites any earlier artwork failure.
            if (artworkResult != null && result.identity().appId() != appId) {
                // The written entry ended up with a different id; install the
                // artwork under that id as well.
                try {
                    artworkManager.installArtwork(result.identity().appId(), artwork);
                } catch (SteamOperationException e) {
                    artworkFailure = SteamFailure.ARTWORK_FAILED;
                    artworkDetail = e.getMessage();
                }
            }
            return SteamResult.of(result.outcome(), result.identity(),
                    artworkResult, artworkFailure, artworkDetail);
        } catch (SteamOperationException e) {
            return SteamResult.failed(e.getFailure(), e.getMessage());
        } catch (RuntimeException e) {
            return SteamResult.failed(SteamFailure.UNKNOWN_ERROR, String.valueOf(e));
        }
    }

    /**
     * Writes the shortcut, quitting and restarting Steam when it is running.
     *
     * <p>A running Steam is closed first; when it was closed,
     * {@code beforeClientStart} runs and Steam is started again after the
     * write.
     *
     * <p>Blocking: it closes and starts Steam and waits for it, so call it
     * off the UI thread.
     */
    public SteamClientRestartResult addOrUpdateShortcutClosingClient(SteamShortcutSpec spec,
            Map<SteamArtworkSlot, byte[]> artwork, Runnable beforeClientStart) {
        Optional<SteamInstallation> installation = installationSource.locate();
        if (installation.isEmpty()) {
            return new SteamClientRestartResult(SteamResult.failed(SteamFailure.STEAM_NOT_FOUND,
                    "No Steam installation was found"), false, false);
        }

        boolean closedClient = false;
        // Steam is closed only when it is running; closedClient then records that this call must
        // start it again.
        if (runningCheck.isSteamRunning()) {
            closedClient = closeClient(installation.get());
            // When the close fails, nothing is written and no restart is attempted.
            if (!closedClient) {
                return new SteamClientRestartResult(SteamResult.failed(SteamFailure.STEAM_SHUTDOWN_FAILED,
                        "Steam was asked to quit and was still running afterwards"), false, false);
            }
        }

        SteamResult result;
        // addOrUpdateShortcut already maps its own errors; this catch also covers failures thrown
        // before its try block, so the client is still restarted.
        try {
            result = addOrUpdateShortcut(spec, artwork);
        } catch (RuntimeException e) {
            result = SteamResult.failed(SteamFailure.UNKNOWN_ERROR, String.valueOf(e));
        }

        // The callback and the restart happen only for a client this call closed, never for one
        // that was already stopped.
        if (closedClient) {
            runQuietly(beforeClientStart);
        }
        // The third value is true only when this call closed Steam and the restart reported
        // success.
        return new SteamClientRestartResult(result, closedClient,
                closedClient && startClient(installation.get()));
    }

    private boolean closeClient(SteamInstallation installation) {
        // A throwing ClientControl counts as a failed close, so callers see a typed result instead
        // of an exception.
        try {
            return clientControl.close(installation);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * A throwing start counts as not restarted; the write result is still returned.
     */
    private boolean startClient(SteamInstallation installation) {
        try {
            return clientControl.start(installation);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * A null callback is allowed and skipped.
     */
    private static void runQuietly(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        try {
            runnable.run();
        } catch (RuntimeException ignored) {
            // A failing callback must not stop the client from being restarted.
        }
    }

    private static SteamShortcutSpec withIconIfInstalled(SteamShortcutSpec spec,
            SteamArtworkManager artworkManager, long appId, Map<SteamArtworkSlot, byte[]> artwork,
            SteamArtworkManager.Result artworkResult) {
        // The icon is wired in only when the caller gave no icon path, artwork installed without
        // error and the map held an icon.
        if (spec.iconPath() != null || artworkResult == null || !artwork.containsKey(SteamArtworkSlot.ICON)) {
            return spec;
        }
        // An icon counts as installed whether it was written now or skipped; when neither list
        // holds it, the spec is returned unchanged.
        List<SteamArtworkSlot> installed = artworkResult.written().contains(SteamArtworkSlot.ICON)
                ? artworkResult.written() : artworkResult.skipped();
        if (!installed.contains(SteamArtworkSlot.ICON)) {
            return spec;
        }
        // The path is derived from the pre-upsert appId, even when the upsert later assigns a
        // different id.
        Path icon = artworkManager.fileFor(appId, SteamArtworkSlot.ICON);
        return spec.withIcon(icon);
    }

    /** Where Steam is installed, if anywhere. */
    interface SteamInstallationSource {
        Optional<SteamInstallation> locate();
    }

    /** Whether a Steam client is running at this instant. */
    interface RunningCheck {
        boolean isSteamRunning();
    }

    /** How to quit and restart a live Steam client. */
    interface ClientControl {
        boolean close(SteamInstallation installation);
        boolean start(SteamInstallation installation);
    }
}
