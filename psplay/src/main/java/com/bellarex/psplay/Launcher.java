/*
 * Boots the desktop client and then hands control to Main.main. It resolves per-platform data and
 * log folders, migrating older macOS folders, and parses the launch arguments. If an instance is
 * already running, it passes its work to that instance and exits. Static fields hold the launch
 * request and resolved paths, which other classes read through the getters once main has set them.
 * The order in main matters: the log directory property is set before any Logger call here, the
 * single-instance check comes before native libraries load, and trust-store installs run in the
 * background and are awaited before license activation or the main application. The license and
 * hand-off paths end the process with a LauncherExitCode.
 */
package com.bellarex.psplay;

import com.bellarex.psplay.launch.AotTrainingRun;
import com.bellarex.psplay.launch.ApplicationLaunchRequest;
import com.bellarex.psplay.launch.LaunchArgumentParser;
import com.bellarex.psplay.launch.LaunchRequestHandoff;
import com.bellarex.psplay.launch.LauncherExitCode;
import com.bellarex.psplay.launch.LicenseActivationCommand;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.util.GameControllerDbUtil;
import com.bellarex.psplay.util.MacTrustStore;
import com.bellarex.psplay.util.PsnApiBrowserAuth;
import com.bellarex.psplay.util.SingleInstanceUtil;
import com.bellarex.psplay.util.TempDirLibUtil;
import com.bellarex.psplay.util.WindowsTrustStore;
import com.bellarex.psplay.video.decoder.VaapiLibraryPreloader;
import com.bellarex.psplay.video.decoder.VideoRenderingType;
import com.bellarex.psplay.video.desktop.renderer.GraphicsApiSupport;
import com.bellarex.remoteplay.ConnectionServiceBuilder;
import com.bellarex.streamutils.StreamUtilsManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Stream;

import org.tinylog.Logger;

import oshi.PlatformEnum;

public class Launcher {

    /**
     * Written once by setCertFilePath and empty until then.
     */
    private static String CONSISTENCY_CERT_FILE = "";
    private static final String TINY_LOG_DIRECTORY_PROPERTY = "tinylog.directory";
    private static final String AIA_LOCATION_COMODO = "http://crt.comodoca.com/";
    private static final String AIA_LOCATION_SECTIGO = "http://crt.sectigo.com/";
    private static final String AIA_LOCATION_USERTRUST = "http://crt.usertrust.com/";
    /**
     * Set by configureLogBaseDirectory to the absolute PXPlay folder it creates. It stays empty if
     * creating the folder fails, so the path getters below then build relative paths.
     */
    private static String PSPLAY_BASE_PATH = "";
    /**
     * Legacy PSPlay folder under the same root folder; it is only computed here, never created.
     */
    private static String PSPLAY_BASE_PATH_OLD = "";
    /**
     * Absolute PXPlay/Logs folder, also given to the tinylog directory property; empty if it could
     * not be created.
     */
    private static String PSPLAY_LOGGING_PATH = "";
    private static final String VERSION_CODE = "v. 3.1.0";

    /**
     * Parsed from the arguments with any redirect URL removed. It is read by the refusal, license
     * and hand-off steps and exposed through getLaunchRequest.
     */
    private static ApplicationLaunchRequest LAUNCH_REQUEST;

    public static void main(String[] args) {
        AotTrainingRun.beginIfRequested(args);
        // Sets the base path that createFileLock uses for the instance check, and the tinylog
        // directory property, before the first Logger call in this class.
        configureLogBaseDirectory();
        logUncaughtExceptions();
        // The redirect URL is pulled out before parsing. withoutPsnRedirectUrl is applied again
        // for Main.main, so neither the parser nor Main sees it.
        String psnRedirectUrl = findPsnRedirectUrl(args);
        LAUNCH_REQUEST = LaunchArgumentParser.parse(withoutPsnRedirectUrl(args));
        // A rejected request exits here, before the single-instance check.
        refuseUnusableLaunchRequest();
        // If another instance is running this call never returns: it hands off the redirect URL or
        // the launch request, then exits.
        createFileLock(psnRedirectUrl);
        VaapiLibraryPreloader.preloadSystemLibraries();

        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            MacTrustStore.installInBackground();
        }

        // Blocks until both native libraries are set up; on failure the process exits.
        setUpNativeLibsInParallel();
        if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
            WindowsTrustStore.installInBackground();
        }
        // Returns only when the request is not a license activation. Otherwise it waits for the
        // trust stores, runs the activation and exits.
        activateLicenseAndExit();
        GraphicsApiSupport.checkAllInBackground();

        // Reads the rendering preference to choose prism.order, which JavaFX reads when the
        // toolkit starts, so this must come before Main.main.
        setSystemProperties();
        describeInstallationForLaunchers();
        cleanUpUnusedTempLibsAsync();

        // Both trust-store installs are awaited here so the main application does not start while
        // either is still running.
        WindowsTrustStore.awaitInstalled();
        MacTrustStore.awaitInstalled();

        Main.main(withoutPsnRedirectUrl(args));
    }

    public static ApplicationLaunchRequest getLaunchRequest() {
        return LAUNCH_REQUEST;
    }

    public static String getCertFilePath() {
        return CONSISTENCY_CERT_FILE;
    }

    /**
     * Only the first non-empty value sticks and later calls are ignored. Setting an empty string
     * leaves the field open for another call.
     */
    public static void setCertFilePath(String consistencyCertFile) {
        if (!CONSISTENCY_CERT_FILE.isEmpty()) {
            return;
        }
        CONSISTENCY_CERT_FILE = consistencyCertFile;
    }

    /**
     * Paths.get can throw for an invalid path, and the catch turns that into an empty string. With
     * an empty base path the result is just the relative name psplay_consistency.
     */
    public static String getConsistencyFilePath() {
        try {
            return Paths.get(PSPLAY_BASE_PATH, "psplay_consistency").toString();
        } catch (Exception ignored) {}
        return "";
    }

    public static String getOldConsistencyFilePath() {
        try {
            return Paths.get(PSPLAY_BASE_PATH_OLD, "psplay_consistency").toString();
        } catch (Exception ignored) {}
        return "";
    }

    public static String getPSPlayBasePath() {
        return PSPLAY_BASE_PATH;
    }

    public static String getPSPlayLoggingPath() {
        return PSPLAY_LOGGING_PATH;
    }

    /**
     * Same pattern as getConsistencyFilePath, but under the Logs folder.
     */
    public static String getLoggingFilePath() {
        try {
            return Paths.get(PSPLAY_LOGGING_PATH, "psplay_log.txt").toString();
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * A null request passes. A rejected one is logged and the process exits with the code its
     * rejection() returns.
     */
    private static void refuseUnusableLaunchRequest() {
        ApplicationLaunchRequest launchRequest = LAUNCH_REQUEST;
        if (launchRequest == null || !launchRequest.isRejected()) {
            return;
        }

        Logger.warn("Refusing the launch request, {}", launchRequest.rejectionDetail());
        System.exit(launchRequest.rejection().getCode());
    }

    /**
     * Any Throwable from the activation becomes LICENSE_ACTIVATION_UNAVAILABLE. The console-list
     * export and the lock release still run before the process exits with the chosen code.
     */
    private static void activateLicenseAndExit() {
        ApplicationLaunchRequest launchRequest = LAUNCH_REQUEST;
        if (launchRequest == null || !launchRequest.isLicenseActivation()) {
            return;
        }
        WindowsTrustStore.awaitInstalled();
        MacTrustStore.awaitInstalled();

        LauncherExitCode exitCode;
        try {
            exitCode = LicenseActivationCommand.run(launchRequest);
        } catch (Throwable throwable) {
            Logger.error(throwable, "The license activation failed");
            exitCode = LauncherExitCode.LICENSE_ACTIVATION_UNAVAILABLE;
        }

        describeInstallationForLaunchers();
        SingleInstanceUtil.releaseLock();
        Logger.info("Leaving the license activation with code {} ({})", exitCode.getCode(), exitCode);
        System.exit(exitCode.getCode());
    }

    /**
     * Failures are logged and swallowed, so a failed export stops neither normal startup nor
     * license activation.
     */
    private static void describeInstallationForLaunchers() {
        try {
            PreferenceManager.getInstance().exportRegisteredConsolesForIntegration();
        } catch (Throwable throwable) {
            Logger.warn(throwable, "The console list for launchers could not be written");
        }
    }

    /**
     * Exceptions that escape a thread without its own handler are logged through tinylog together
     * with the thread name.
     */
    private static void logUncaughtExceptions() {
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> Logger.error(
                throwable,
                "Uncaught exception on thread {}",
                thread.getName()));
    }

    private static void cleanUpUnusedTempLibsAsync() {
        TempDirLibUtil.cleanupTempLibDirsAsync();
    }

    /**
     * Picks a root folder per platform. On Windows it uses AppData, or user.home if that is unset;
     * on macOS it uses Library/Application Support under user.home when it exists, else user.home;
     * elsewhere it uses user.home. Example on Linux with home /home/u: base /home/u/PXPlay, logs
     * /home/u/PXPlay/Logs, legacy /home/u/PSPlay.
     */
    private static void configureLogBaseDirectory() {
        String rootFolder;
        if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
            rootFolder = System.getenv("AppData");
            if (rootFolder == null || rootFolder.isEmpty()) {
                rootFolder = System.getProperty("user.home");
            }
        } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            String userHome = System.getProperty("user.home");
            String libraryPath = Paths.get(userHome, "Library", "Application Support").toString();
            if (libraryPath.isEmpty()) {
                rootFolder = userHome;
            } else {
                Path folder = Paths.get(libraryPath);
                // Older folders are migrated into Application Support/PXPlay only when Application
                // Support exists. user.home/PSPlay takes priority over user.home/Library/PSPlay,
                // and at most one of them is moved.
                if (Files.exists(folder) && Files.isDirectory(folder)) {
                    rootFolder = libraryPath;
                    String olderBasePathValue = Paths.get(userHome, "PSPlay").toString();
                    Path olderBasePath = Paths.get(olderBasePathValue);
                    String oldBasePathValue = Paths.get(userHome, "Library",  "PSPlay").toString();
                    Path oldBasePath = Paths.get(oldBasePathValue);
                    Path destinationPath = Paths.get(libraryPath, "PXPlay");
                    if(Files.exists(olderBasePath) && Files.isDirectory(olderBasePath)) {
                        moveFilesToNewDirectory(olderBasePathValue, destinationPath.toString());
                    } else if(Files.exists(oldBasePath) && Files.isDirectory(oldBasePath)) {
                        moveFilesToNewDirectory(oldBasePathValue, destinationPath.toString());
                    }
                } else {
                    rootFolder = userHome;
                }
            }
        } else {
            rootFolder = System.getProperty("user.home");
        }

        // createDirectories also succeeds when the folder already exists. On IOException the field
        // keeps its previous value, which is empty on the first run.
        try {
            Path psplayBasePath = Paths.get(rootFolder, "PXPlay");
            PSPLAY_BASE_PATH = Files.createDirectories(psplayBasePath).toAbsolutePath().toString();
        } catch (IOException ignored) {}
        Path legacyBasePath = Paths.get(rootFolder, "PSPlay");
        PSPLAY_BASE_PATH_OLD = legacyBasePath.toAbsolutePath().toString();
        try {
            Path psplayLoggingPath = Paths.get(rootFolder, "PXPlay", "Logs");
            PSPLAY_LOGGING_PATH = Files.createDirectories(psplayLoggingPath).toAbsolutePath().toString();
        } catch (IOException ignored) {}
        // If the Logs folder could not be created, this property is set to an empty string.
        System.setProperty(TINY_LOG_DIRECTORY_PROPERTY, PSPLAY_LOGGING_PATH);
        GameControllerDbUtil.ensureGamecontrollerDirectory();
    }


    /**
     * Checks through SingleInstanceUtil whether an instance already runs for the base path. If one
     * does, this process never gets past this method.
     */
    private static void createFileLock(String psnRedirectUrl) {
        boolean anotherInstanceIsRunning = SingleInstanceUtil.isAppRunning(PSPLAY_BASE_PATH);
        // nothing to hand off when no other instance is running
        if (!anotherInstanceIsRunning) {
            return;
        }

        // An AOT training run is failed before any hand-off when another instance is running.
        if (AotTrainingRun.isActive()) {
            AotTrainingRun.failBecauseAnotherInstanceIsRunning();
        }

        // A redirect URL takes priority over the launch request: it is passed to the running
        // instance and this process exits with SUCCESS.
        if(psnRedirectUrl != null) {
            PsnApiBrowserAuth.handOffRedirectUrlToRunningInstance(psnRedirectUrl, PSPLAY_BASE_PATH);
            System.exit(LauncherExitCode.SUCCESS.getCode());
        }

        System.exit(handOffLaunchRequest().getCode());
    }

    /**
     * Maps the request to this second process's exit code. Example: a direct-stream request that
     * uses the integration API and is written successfully gives STREAM_HANDED_OFF, and without
     * that API it gives SUCCESS. A failed write gives INTERNAL_LAUNCHER_ERROR, and a null or plain
     * request only logs and returns SUCCESS.
     */
    private static LauncherExitCode handOffLaunchRequest() {
        ApplicationLaunchRequest launchRequest = LAUNCH_REQUEST;
        if (launchRequest != null && launchRequest.isRejected()) {
            Logger.warn("Refusing the launch request, {}", launchRequest.rejectionDetail());
            return launchRequest.rejection();
        }
        // License activation is never handed off to the running instance.
        if (launchRequest != null && launchRequest.isLicenseActivation()) {
            Logger.warn("A license cannot be activated while PXPlay is running");
            return LauncherExitCode.LICENSE_ACTIVATION_UNAVAILABLE;
        }

        if (launchRequest != null && launchRequest.isDirectStream()) {
            if (LaunchRequestHandoff.write(launchRequest, PSPLAY_BASE_PATH)) {
                return launchRequest.usesIntegrationApi()
                        ? LauncherExitCode.STREAM_HANDED_OFF
                        : LauncherExitCode.SUCCESS;
            }
            Logger.warn("The launch request could not be handed to the running instance");
            return LauncherExitCode.INTERNAL_LAUNCHER_ERROR;
        }

        Logger.warn("Another instance of PSPlay is already running.");
        return LauncherExitCode.SUCCESS;
    }

    /**
     * Returns the first argument that PsnApiBrowserAuth accepts as a redirect URL, or null for
     * null input or no match.
     */
    private static String findPsnRedirectUrl(String[] args) {
        if (args == null) {
            return null;
        }
        for (String arg : args) {
            if (PsnApiBrowserAuth.isRedirectUrl(arg)) {
                return arg;
            }
        }
        return null;
    }

    /**
     * Drops every matching argument, not just the first. Null becomes an empty array, so callers
     * never receive null.
     */
    private static String[] withoutPsnRedirectUrl(String[] args) {
        if (args == null) {
            return new String[0];
        }
        return Arrays.stream(args)
                .filter(arg -> !PsnApiBrowserAuth.isRedirectUrl(arg))
                .toArray(String[]::new);
    }

    /**
     * Both libraries load at the same time on the common pool. Each task wraps any Throwable,
     * checked ones included, in a RuntimeException so that its future fails. join then throws a
     * CompletionException whose cause is that wrapper, which carries the original failure.
     */
    private static void setUpNativeLibsInParallel() {
        CompletableFuture<Void> connectionLibFuture = CompletableFuture.runAsync(() -> {
            try {
                ConnectionServiceBuilder.initializeLib();
            } catch (Throwable throwable) {
                throw new RuntimeException(throwable);
            }
        });
        CompletableFuture<Void> streamUtilsFuture = CompletableFuture.runAsync(() -> {
            try {
                StreamUtilsManager.setupWithTemporaryFolder();
            } catch (Throwable throwable) {
                throw new RuntimeException(throwable);
            }
        });

        try {
            // allOf waits for both tasks to finish. If either one failed, the process exits with
            // NATIVE_INITIALIZATION_FAILED.
            CompletableFuture.allOf(connectionLibFuture, streamUtilsFuture).join();
        } catch (CompletionException e) {
            Logger.error(e.getCause(), "Exception initializing native libs");
            System.exit(LauncherExitCode.NATIVE_INITIALIZATION_FAILED.getCode());
        }
    }

    private static void setSystemProperties() {
        // Fetching of AIA issuer certificates is turned on but limited to the three fixed
        // locations, joined with spaces.
        System.setProperty("com.sun.security.enableAIAcaIssuers", "true");
        System.setProperty("com.sun.security.allowedAIALocations", String.join(" ",
                AIA_LOCATION_COMODO, AIA_LOCATION_SECTIGO, AIA_LOCATION_USERTRUST));
        // Set before the toolkit starts: prism vsync off and the animation pulse at 120.
        System.setProperty("prism.vsync", "false");
        System.setProperty("javafx.animation.pulse", "120");

        Logger.info("{} info: version: {}", "PSPlay" ,VERSION_CODE);
        Logger.info("java Vendor : {}", System.getProperty("java.vendor"));
        Logger.info("java Version : {}", System.getProperty("java.version"));

        VideoRenderingType videoRenderingType = PreferenceManager.getInstance().getRemotePreferenceModel().getVideoRenderingType();
        if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
            setPrismOrderForWindows(videoRenderingType);
        } else if (PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM)) {
            setPrismOrderForLinux(videoRenderingType);
        } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            setPrismOrderForMacOS(videoRenderingType);
        }
    }

    /**
     * es2 is put first only when OpenGL was requested and the last open succeeded, and then the
     * open details are saved. In every other case d3d leads and the details are deleted. Example:
     * OPEN_GL requested with wasOpenedSuccessfully false gives d3d,es2,sw and also resets the
     * stored rendering type to the standard default.
     */
    private static void setPrismOrderForWindows(VideoRenderingType videoRenderingType) {
        PreferenceManager preferenceManager = PreferenceManager.getInstance();
        boolean wasOpenedSuccessfully = preferenceManager.wasOpenedSuccessfully();
        if (Objects.equals(VideoRenderingType.OPEN_GL, videoRenderingType)
                && wasOpenedSuccessfully) {
            Logger.info("Running on Windows. DxInterop is supported on system but OpenGL was requested, set prism order to es2,d3d,sw. Rendering engine is {}", videoRenderingType);
            preferenceManager.saveOpenDetails();
            System.setProperty("prism.order", "es2,d3d,sw");
        } else {
            Logger.info("Running on Windows. DxInterop is supported on system, set prism order to d3d,es2,sw. Rendering engine is {}", videoRenderingType);
            preferenceManager.deleteOpenDetails();
            System.setProperty("prism.order", "d3d,es2,sw");
        }

        // fall back to the default renderer when OpenGL was requested but was not opened successfully
        if (Objects.equals(VideoRenderingType.OPEN_GL, videoRenderingType) && !wasOpenedSuccessfully) {
            preferenceManager.updateVideoRenderingType(PreferenceManager.getStandardDefaultVideoRenderingType());
        }
    }

    /**
     * On Linux, and likewise on macOS below, the rendering type appears only in the log message;
     * both get es2,sw.
     */
    private static void setPrismOrderForLinux(VideoRenderingType videoRenderingType) {
        Logger.info("Running on Linux. Set prism order to es2,sw. Rendering engine is {}", videoRenderingType);
        System.setProperty("prism.order", "es2,sw");
    }

    private static void setPrismOrderForMacOS(VideoRenderingType videoRenderingType) {
        Logger.info("Running on MacOs. Set prism order to es2,sw. Rendering engine is {}", videoRenderingType);
        System.setProperty("prism.order", "es2,sw");
    }

    /**
     * Copies the whole folder tree with replace; the source folder is deleted only when every
     * entry was copied, so it is kept when any copy fails.
     */
    private static void moveFilesToNewDirectory(String sourceFolderValue, String destinationFolderValue) {

        Path sourceFolder = Paths.get(sourceFolderValue);
        Path destinationFolder = Paths.get(destinationFolderValue);

        // If the destination cannot be created or the walk fails, the method returns quietly and
        // the source stays in place.
        try {
            // Create destination directory if it doesn't exist
            Files.createDirectories(destinationFolder);

            // Copy files to the new directory
            boolean copiedAll = true;
            // Files.walk visits the source folder itself first, which relativizes to an empty path
            // and so maps to the destination. It visits each directory before its contents, so
            // parent folders exist before files are copied into them.
            try (Stream<Path> stream = Files.walk(sourceFolder)) {
                for (Path sourcePath : (Iterable<Path>) stream::iterator) {
                    Path destinationPath = destinationFolder.resolve(sourceFolder.relativize(sourcePath).toString());
                    try {
                        if (Files.isDirectory(sourcePath)) {
                            Files.createDirectories(destinationPath);
                        } else {
                            Files.copy(sourcePath, destinationPath, StandardCopyOption.REPLACE_EXISTING);
                        }
                    } catch (IOException e) {
                        // Copying goes on with the remaining entries after a failed one.
                        copiedAll = false;
                    }
                }
            }
            if (copiedAll) {
                removeOldLocationDirectory(sourceFolderValue);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Deletes bottom-up. A path that cannot be deleted is skipped, and any folder still holding it
     * stays too. Only a failure to walk the folder is reported, on standard error.
     */
    private static void removeOldLocationDirectory(String sourceFolder) {

        Path folder = Paths.get(sourceFolder);

        try (Stream<Path> paths = Files.walk(folder)) {
            paths.sorted(Comparator.reverseOrder()) // to ensure that subdirs or files are first deleted
                    .forEach(path -> {
                        try {
                            Files.delete(path);
                        } catch (IOException ignored) {
                        }
                    });
        } catch (IOException e) {
            System.err.println("Error: " + e.getMessage());
        }
    }

}
