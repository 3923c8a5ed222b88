package com.bellarex.psplay.steam;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.launch.LaunchArgumentParser;
import com.bellarex.psplay.launch.LauncherSource;
import com.bellarex.psplay.util.UriSchemeUtil;
import com.bellarex.remoteplay.registration.PSRegistrationModel;
import com.bellarex.streamutils.steam.SteamArtworkSlot;
import com.bellarex.streamutils.steam.SteamClientRestartResult;
import com.bellarex.streamutils.steam.SteamFailure;
import com.bellarex.streamutils.steam.SteamIntegrationService;
import com.bellarex.streamutils.steam.SteamResult;
import com.bellarex.streamutils.steam.SteamShortcutSpec;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.tinylog.Logger;

/**
 * Builds add-console-to-Steam requests from a {@link PSRegistrationModel} and the artwork shipped
 * with this build, then runs them in the background. The Steam calls block, so they run on a
 * virtual thread and callers receive the outcome on the JavaFX thread.
 */
public final class SteamShortcutService {

    /**
     * The tag is attached to every entry this class creates and identifies them in the Steam
     * library.
     */
    private static final String STEAM_TAG = "PXPlay";

    private static final String ARTWORK_RESOURCE_PATH = "/com/bellarex/psplay/image/steam/";

    /** The bundled artwork files, keyed by their asset slot in the Steam library. */
    private static final Map<SteamArtworkSlot, String> ARTWORK_RESOURCES = Map.of(
            SteamArtworkSlot.CAPSULE, "capsule.png",
            SteamArtworkSlot.CAPSULE_PORTRAIT, "capsule_portrait.png",
            SteamArtworkSlot.HERO, "hero.png",
            SteamArtworkSlot.LOGO, "logo.png",
            SteamArtworkSlot.ICON, "icon.png");

    private static final SteamIntegrationService INTEGRATION_SERVICE = new SteamIntegrationService();

    private static final AtomicBoolean LOOKING_FOR_STEAM = new AtomicBoolean();

    /** {@code null} until the availability check has run, then the outcome of that check. */
    private static volatile Boolean steamAvailable;

    private SteamShortcutService() {
    }

    /**
     * Starts checking in the background whether Steam is installed, once. The outcome is logged
     * and can be read back through {@link #isKnownToBeAvailable()}.
     */
    public static void warmUp() {
        // The null check skips the atomic once the result is known; the compare-and-set makes sure
        // only one caller starts the lookup while it is in progress.
        if (steamAvailable != null || !LOOKING_FOR_STEAM.compareAndSet(false, true)) {
            return;
        }
        Thread.ofVirtual().name("steam-availability").start(() -> {
            boolean available = false;
            try {
                // Throwable is caught so the thread always stores a result; a failed lookup is
                // recorded as "not available", and the check then never runs again.
                available = INTEGRATION_SERVICE.isSteamAvailable();
            } catch (Throwable t) {
                Logger.warn(t, "[STEAM]: Looking for a Steam installation failed");
            }
            // steamAvailable is set only here, after the check, so a null value always means the
            // check has not finished.
            steamAvailable = available;
            Logger.info("[STEAM]: Steam is {}installed", available ? "" : "not ");
        });
    }

    /**
     * Whether the background check has found Steam; false while the check has not finished.
     */
    public static boolean isKnownToBeAvailable() {
        return Boolean.TRUE.equals(steamAvailable);
    }

    /**
     * True when there is enough information for an "Add to Steam" entry: the console's MAC
     * address and a resolvable executable for Steam to start.
     */
    public static boolean canBeAddedToLibrary(PSRegistrationModel console) {
        // Uses the same two inputs buildSpec() needs, so when this is true buildSpec() does not
        // return null unless the launcher resolution changes in between.
        return launcherPath() != null && consoleId(console) != null;
    }

    /**
     * Whether this run may shut Steam down to apply the entry: not in Big Picture mode and not
     * when Steam started PXPlay.
     */
    public static boolean canCloseSteamForUser() {
        // Closing Steam would end the session that is running PXPlay itself, so this is refused in
        // Big Picture mode or when Steam started the app.
        return !Main.IS_IN_BIG_PICTURE_MODE && !Main.IS_STARTED_BY_STEAM;
    }

    /**
     * Adds the console to the Steam library, or refreshes its entry and artwork when it is already
     * there. {@code resultHandler} runs on the JavaFX thread with the outcome.
     */
    public static void addOrUpdateAsync(PSRegistrationModel console, Consumer<SteamResult> resultHandler) {
        // Null arguments return without calling the handler, so a caller waiting on it gets no
        // answer.
        if (console == null || resultHandler == null) {
            return;
        }
        Thread.ofVirtual().name("steam-add-shortcut").start(() -> {
            SteamResult result;
            try {
                // addOrUpdate already catches everything; this outer catch also covers failures in
                // logging or result building, so the handler is always called.
                result = addOrUpdate(console);
            } catch (Throwable t) {
                Logger.error(t, "[STEAM]: Adding the console to the Steam library failed");
                result = SteamResult.failed(SteamFailure.UNKNOWN_ERROR, String.valueOf(t));
            }
            final SteamResult answer = result;
            // The result is passed back through Platform.runLater so handlers may update JavaFX
            // nodes directly.
            Platform.runLater(() -> resultHandler.accept(answer));
        });
    }

    /**
     * Adds the console to the Steam library while closing the Steam client and starting it again.
     *
     * <p>{@code startingSteamAgain} runs on the JavaFX thread when Steam is about to be started
     * again. {@code resultHandler} runs on the JavaFX thread with the outcome.
     */
    public static void addOrUpdateClosingSteamAsync(PSRegistrationModel console,
                                                    Runnable startingSteamAgain,
                                                    Consumer<SteamClientRestartResult> resultHandler) {
        if (console == null || resultHandler == null) {
            return;
        }
        Thread.ofVirtual().name("steam-add-shortcut-restart").start(() -> {
            SteamClientRestartResult result;
            try {
                result = addOrUpdateClosingSteam(console, startingSteamAgain);
            } catch (Throwable t) {
                Logger.error(t, "[STEAM]: Adding the console to the Steam library failed");
                result = new SteamClientRestartResult(
                        SteamResult.failed(SteamFailure.UNKNOWN_ERROR, String.valueOf(t)), false, false);
            }
            final SteamClientRestartResult answer = result;
            Platform.runLater(() -> resultHandler.accept(answer));
        });
    }

    private static SteamResult addOrUpdate(PSRegistrationModel console) {
        try {
            SteamShortcutSpec spec = buildSpec(console);
            if (spec == null) {
                return SteamResult.failed(SteamFailure.UNKNOWN_ERROR, "PXPlay does not know an executable that Steam could start");
            }

            SteamResult result = INTEGRATION_SERVICE.addOrUpdateShortcut(spec, loadArtwork());
            Logger.info("[STEAM]: Adding {} to the Steam library ended as {}, {}",
                    spec.appName(),
                    result.isSuccess() ? result.outcome() : result.failure(),
                    result.detail());
            return result;
        } catch (Throwable t) {
            Logger.error(t, "[STEAM]: Adding the console to the Steam library failed");
            return SteamResult.failed(SteamFailure.UNKNOWN_ERROR, String.valueOf(t));
        }
    }

    /** Runs on the virtual thread; must not touch any JavaFX node. */
    private static SteamClientRestartResult addOrUpdateClosingSteam(PSRegistrationModel console,
                                                                    Runnable startingSteamAgain) {
        try {
            SteamShortcutSpec spec = buildSpec(console);
            if (spec == null) {
                return new SteamClientRestartResult(
                        SteamResult.failed(SteamFailure.UNKNOWN_ERROR, "PXPlay does not know an executable that Steam could start"),
                        false, false);
            }

            SteamClientRestartResult result = INTEGRATION_SERVICE
                    .addOrUpdateShortcutClosingClient(spec, loadArtwork(),
                            startingSteamAgain == null ? null : () -> Platform.runLater(startingSteamAgain));
            SteamResult write = result.result();
            Logger.info("[STEAM]: Adding {} to the Steam library ended as {}, Steam closed: {}, started again: {}, {}",
                    spec.appName(),
                    write.isSuccess() ? write.outcome() : write.failure(),
                    result.clientClosed(),
                    result.clientStarted(),
                    write.detail());
            return result;
        } catch (Throwable t) {
            Logger.error(t, "[STEAM]: Adding the console to the Steam library failed");
            // Both flags are false because a failure here is treated as if Steam was neither
            // closed nor started again.
            return new SteamClientRestartResult(
                    SteamResult.failed(SteamFailure.UNKNOWN_ERROR, String.valueOf(t)), false, false);
        }
    }

    private static SteamShortcutSpec buildSpec(PSRegistrationModel console) {
        Path executable = launcherPath();
        String id = consoleId(console);
        if (executable == null || id == null) {
            return null;
        }

        // Steam starts the shortcut with the direct-stream arguments for this console.
        Path startIn = executable.getParent();
        String launchOptions = LaunchArgumentParser.buildDirectStreamArguments(LauncherSource.STEAM, id);
        return new SteamShortcutSpec(
                displayNameOf(console),
                executable,
                startIn == null ? executable : startIn,
                launchOptions,
                null,
                List.of(STEAM_TAG),
                List.of(LaunchArgumentParser.directStreamModeToken(), LaunchArgumentParser.consoleIdToken(id)));
    }

    /** The application's own launcher; null when none can be resolved. */
    private static Path launcherPath() {
        return UriSchemeUtil.resolveApplicationLauncher();
    }

    /**
     * The console's normalized MAC address, used to identify it in the Steam entry.
     */
    private static String consoleId(PSRegistrationModel console) {
        return console == null ? null : LaunchArgumentParser.normalizeMac(console.getMac());
    }

    private static String displayNameOf(PSRegistrationModel console) {
        String customName = console.getCustomName();
        if (customName != null && !customName.isBlank()) {
            return customName;
        }
        String nickname = console.getNickname();
        if (nickname != null && !nickname.isBlank()) {
            return nickname;
        }
        // With neither a custom name nor a nickname, the console is listed under the app name.
        return "PXPlay";
    }

    private static Map<SteamArtworkSlot, byte[]> loadArtwork() {
        Map<SteamArtworkSlot, byte[]> artwork = new EnumMap<>(SteamArtworkSlot.class);
        for (Map.Entry<SteamArtworkSlot, String> entry : ARTWORK_RESOURCES.entrySet()) {
            byte[] bytes = readResource(entry.getValue());
            // A missing or unreadable image is left out of the map, so the entry is still added,
            // just without that artwork.
            if (bytes != null) {
                artwork.put(entry.getKey(), bytes);
            }
        }
        return artwork;
    }

    private static byte[] readResource(String fileName) {
        // The resource is loaded relative to Main's class loader, using an absolute path from the
        // root of the resources.
        try (InputStream stream = Main.class.getResourceAsStream(ARTWORK_RESOURCE_PATH + fileName)) {
            if (stream == null) {
                Logger.warn("[STEAM]: The artwork {} is missing from this build", fileName);
                return null;
            }
            return stream.readAllBytes();
        } catch (Exception e) {
            Logger.warn(e, "[STEAM]: The artwork {} could not be read", fileName);
            return null;
        }
    }
}
