package com.bellarex.psplay.launch;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.ui.stage.StageManager;
import com.bellarex.psplay.util.AppUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.tinylog.Logger;

/**
 * Drives a training run for the AOT cache: the application is started, exercised according to the
 * requested profile and then ended with an exit code that tells whether the run got through.
 * <p>
 * A probe run instead only writes down how the JVM was launched and exits right away.
 */
public final class AotTrainingRun {
    /** Exit code for a run that did not finish before the watchdog ran out. */
    private static final int EXIT_NEVER_READY = 40;
    /** Exit code when another instance of the application is already running. */
    private static final int EXIT_ANOTHER_INSTANCE_IS_RUNNING = 41;
    /** Exit code for a probe run that could not write its launch profile. */
    private static final int EXIT_PROBE_FAILED = 42;

    /** What the application is being taught. Unset, it is taught nothing and starts as usual. */
    private static final String PROFILE_PROPERTY = "pxplay.training";
    /** Where a probe run writes the launch profile. */
    private static final String PROBE_OUTPUT_PROPERTY = "pxplay.training.probeOutput";
    /** Seconds to let the ready application settle before it is exercised. */
    private static final String SETTLE_SECONDS_PROPERTY = "pxplay.training.settleSeconds";
    /** Seconds to stay streaming in the stream profile. */
    private static final String STREAM_SECONDS_PROPERTY = "pxplay.training.streamSeconds";
    /** How long the whole run is given before the watchdog ends it. */
    private static final String TIMEOUT_SECONDS_PROPERTY = "pxplay.training.timeoutSeconds";
    /** The console the stream profile streams from. */
    private static final String CONSOLE_ID_PROPERTY = "pxplay.training.consoleId";
    /** Optional IP address of that console. */
    private static final String CONSOLE_IP_PROPERTY = "pxplay.training.consoleIp";

    /**
     * Used when the matching property is unset, blank, not a number, or zero or below; see
     * readSeconds.
     */
    private static final int DEFAULT_SETTLE_SECONDS = 60;
    private static final int DEFAULT_STREAM_SECONDS = 20;
    /**
     * Gives the settle time, the two-second settings round and the stream time room to run: 60 + 1
     * + 1 + 20 leaves close to 100 s of slack under 180.
     */
    private static final int DEFAULT_TIMEOUT_SECONDS = 180;

    /**
     * How far the run goes.
     */
    private enum Profile {
        /** Not a training run; the application starts normally. */
        NONE,
        /** Only writes down the launch this process was given, then exits. */
        PROBE,
        /** Starts, settles and opens the settings page once. */
        STARTUP,
        /** Like startup, followed by a stream to the given console. */
        STREAM
    }

    /** The profile of the running training run, NONE when there is none. */
    private static volatile Profile profile = Profile.NONE;
    /**
     * Created lazily under the class lock in scheduler(), so the watchdog and every step share one
     * single thread and run strictly in their scheduled order.
     */
    private static ScheduledExecutorService scheduler;

    private AotTrainingRun() {
    }

    /**
     * Starts the requested training run, if any. A probe run exits from here; other profiles
     * start the watchdog and continue once the application is ready.
     */
    public static void beginIfRequested(String[] args) {
        Profile requested = readProfile();
        // Returns before profile is touched, so an ordinary start never creates the scheduler
        // thread.
        if (Profile.NONE.equals(requested)) {
            return;
        }
        // Set before the probe branch so isActive() already reports true while the launch profile
        // is written.
        profile = requested;
        if (Profile.PROBE.equals(requested)) {
            writeLaunchProfileAndExit(args);
            return;
        }
        System.out.println("[AOT] Training run started, profile " + requested);
        // Started only after profile is set; if the watchdog fired first, it would take the run
        // for finished and do nothing.
        startWatchdog();
    }

    /**
     * Whether this process is a training run.
     */
    public static boolean isActive() {
        return !Profile.NONE.equals(profile);
    }

    /**
     * Ends the training run because another instance already runs and would take over.
     */
    public static void failBecauseAnotherInstanceIsRunning() {
        System.err.println("[AOT] PXPlay is already running, so this training run would record nothing. "
                + "Close it and train again.");
        System.exit(EXIT_ANOTHER_INSTANCE_IS_RUNNING);
    }

    /**
     * The application has done what applications do when they start.
     */
    public static void onApplicationReady() {
        // Any call outside a training run, or after finish() has cleared the profile, is ignored.
        if (!isActive()) {
            return;
        }
        int settleSeconds = readSeconds(SETTLE_SECONDS_PROPERTY, DEFAULT_SETTLE_SECONDS);
        System.out.println("[AOT] The application is ready, letting it settle for " + settleSeconds + " s");
        // The step is handed to the FX thread when the toolkit is up, because the settings overlay
        // is touched there.
        schedule(settleSeconds, AotTrainingRun::exerciseThenFinish);
    }

    private static Profile readProfile() {
        String value = System.getProperty(PROFILE_PROPERTY);
        if (value == null || value.isBlank()) {
            return Profile.NONE;
        }
        // Matching ignores case and surrounding spaces, so " Stream " picks STREAM as well; any
        // other text falls back to a normal start.
        switch (value.trim().toLowerCase()) {
            case "probe":
                return Profile.PROBE;
            case "startup":
                return Profile.STARTUP;
            case "stream":
                return Profile.STREAM;
            default:
                System.err.println("[AOT] Unknown training profile '" + value + "', starting normally");
                return Profile.NONE;
        }
    }

    /**
     * Writes down the JVM properties, VM options and application arguments of this launch, and
     * exits.
     */
    private static void writeLaunchProfileAndExit(String[] args) {
        String output = System.getProperty(PROBE_OUTPUT_PROPERTY);
        if (output == null || output.isBlank()) {
            System.err.println("[AOT] A probe run needs -D" + PROBE_OUTPUT_PROPERTY);
            // System.exit does not return; the return only ends the method as far as the compiler
            // can tell.
            System.exit(EXIT_PROBE_FAILED);
            return;
        }

        Properties launchProfile = new Properties();
        putIfPresent(launchProfile, "java.home");
        putIfPresent(launchProfile, "java.version");
        putIfPresent(launchProfile, "java.class.path");
        putIfPresent(launchProfile, "jdk.module.path");
        putIfPresent(launchProfile, "sun.java.command");
        putIfPresent(launchProfile, "user.dir");

        List<String> vmArguments = readVmArguments();
        // The count is written next to the indexed entries, so a reader can tell that an option
        // list is empty even when no vmArgs.N key exists.
        launchProfile.setProperty("vmArgs.count", String.valueOf(vmArguments.size()));
        for (int index = 0; index < vmArguments.size(); index++) {
            launchProfile.setProperty("vmArgs." + index, vmArguments.get(index));
        }

        // A null argument array is recorded as zero arguments rather than failing.
        String[] applicationArguments = args == null ? new String[0] : args;
        launchProfile.setProperty("appArgs.count", String.valueOf(applicationArguments.length));
        for (int index = 0; index < applicationArguments.length; index++) {
            launchProfile.setProperty("appArgs." + index, applicationArguments[index]);
        }

        try {
            // Made absolute first so that a bare file name still has a parent directory to create.
            Path file = Paths.get(output).toAbsolutePath();
            Path directory = file.getParent();
            if (directory != null) {
                Files.createDirectories(directory);
            }
            try (OutputStream stream = Files.newOutputStream(file)) {
                launchProfile.store(stream, "How the packaged PXPlay launcher started the JVM");
            }
            System.out.println("[AOT] Wrote the launch profile to " + file);
        } catch (IOException e) {
            System.err.println("[AOT] The launch profile could not be written, " + e);
            System.exit(EXIT_PROBE_FAILED);
            return;
        }
        // Reached only after the file has been stored, since both failure paths exit earlier.
        System.exit(LauncherExitCode.SUCCESS.getCode());
    }

    private static void putIfPresent(Properties launchProfile, String name) {
        String value = System.getProperty(name);
        if (value == null) {
            return;
        }
        launchProfile.setProperty(name, value);
    }

    /**
     * The options this process was started with, as the JVM reports them; empty if they cannot be
     * read.
     */
    private static List<String> readVmArguments() {
        try {
            // A Throwable is caught so that the probe still writes its file when the management
            // API is missing from the runtime image.
            return ManagementFactory.getRuntimeMXBean().getInputArguments();
        } catch (Throwable t) {
            System.err.println("[AOT] The VM options of this process could not be read, " + t);
            return List.of();
        }
    }

    /**
     * Opens and closes the settings page, then either finishes or goes on to the stream.
     */
    private static void exerciseThenFinish() {
        try {
            // A failure here is logged and the run goes on, so the stream profile is still
            // exercised.
            openAndCloseSettings();
        } catch (Throwable t) {
            Logger.warn(t, "[AOT] The settings page could not be opened for the training run");
        }

        if (!Profile.STREAM.equals(profile)) {
            // The one-second delay gives the settings step its own run before the process ends.
            // The hide is scheduled 2 s out, so it can come after exit.
            schedule(1, () -> finish(LauncherExitCode.SUCCESS));
            return;
        }

        schedule(1, AotTrainingRun::startStream);
    }

    /**
     * Shows the settings overlay and hides it again two seconds later.
     */
    private static void openAndCloseSettings() {
        OverlayManager overlayManager = OverlayManager.getInstance();
        overlayManager.showOverlay(OverlayType.SETTING);
        // Scheduled rather than run at once, so the page stays shown for two seconds.
        schedule(2, () -> overlayManager.hideOverlay(OverlayType.SETTING));
    }

    /**
     * Starts a stream to the given console, through the same path a launcher's stream takes, and
     * checks on it after the configured streaming time.
     */
    private static void startStream() {
        String consoleId = System.getProperty(CONSOLE_ID_PROPERTY);
        if (consoleId == null || consoleId.isBlank()) {
            System.err.println("[AOT] The stream profile needs -D" + CONSOLE_ID_PROPERTY);
            finish(LauncherExitCode.INVALID_LAUNCH_ARGUMENTS);
            return;
        }
        String consoleIp = System.getProperty(CONSOLE_IP_PROPERTY);

        // Built through the launcher's own parser, as launching with arguments does.
        String[] arguments = consoleIp == null || consoleIp.isBlank()
                ? new String[]{"--launch-mode=direct-stream", "--console-id=" + consoleId}
                : new String[]{"--launch-mode=direct-stream", "--console-id=" + consoleId, "--console-ip=" + consoleIp};
        // When the parser rejects the arguments, isDirectStream() is false, and rejectionDetail()
        // explains the reason.
        ApplicationLaunchRequest request = LaunchArgumentParser.parse(arguments);
        if (!request.isDirectStream()) {
            System.err.println("[AOT] The console the training run was given is not usable, "
                    + request.rejectionDetail());
            finish(LauncherExitCode.INVALID_LAUNCH_ARGUMENTS);
            return;
        }

        int streamSeconds = readSeconds(STREAM_SECONDS_PROPERTY, DEFAULT_STREAM_SECONDS);
        System.out.println("[AOT] Streaming console " + consoleId + " for " + streamSeconds + " s");
        LaunchRequestStreamStarter.start(request);
        // Only this later check decides the result. Whether start() itself succeeded is not looked
        // at here.
        schedule(streamSeconds, AotTrainingRun::stopStreamThenFinish);
    }

    /**
     * Finishes the run, successfully only if a stream is running by now.
     */
    private static void stopStreamThenFinish() {
        if (!isStreamRunning()) {
            System.err.println("[AOT] No stream was running when the training run was to end it");
            finish(LauncherExitCode.STREAM_START_FAILED);
            return;
        }
        System.out.println("[AOT] The stream is up, leaving and recording what closing it down loads");
        finish(LauncherExitCode.SUCCESS);
    }

    private static boolean isStreamRunning() {
        Stage mainStage = Main.getMainStage();
        // A main stage that exists but is hidden counts as streaming. With no main stage, only the
        // stream view decides.
        if (mainStage != null && !mainStage.isShowing()) {
            return true;
        }
        return StageManager.getInstance().isStreamViewAttached();
    }

    /**
     * Ends the process through the application's regular exit.
     */
    private static void finish(LauncherExitCode exitCode) {
        System.out.println("[AOT] The training run is through, leaving with " + exitCode);
        // Cleared first, so that the watchdog no longer ends the process.
        profile = Profile.NONE;
        // The profile must be cleared before this call, because the exit runs while the watchdog
        // may still fire.
        AppUtil.exitProcess(exitCode);
    }

    /**
     * Ends the process if the run has not finished within the timeout.
     */
    private static void startWatchdog() {
        int timeoutSeconds = readSeconds(TIMEOUT_SECONDS_PROPERTY, DEFAULT_TIMEOUT_SECONDS);
        schedule(timeoutSeconds, () -> {
            // Also true when the profile was NONE all along, but startWatchdog runs only for
            // active profiles.
            if (!isActive()) {
                // The run has already finished.
                return;
            }
            System.err.println("[AOT] The training run did not get where it was going within "
                    + timeoutSeconds + " s");
            // This exits directly instead of through AppUtil.exitProcess, since the application
            // may be stuck.
            System.exit(EXIT_NEVER_READY);
        });
    }

    private static void schedule(int delayInSeconds, Runnable step) {
        scheduler().schedule(() -> {
            // Steps run on the FX application thread whenever the toolkit is up.
            if (Platform.isFxApplicationThread()) {
                step.run();
                return;
            }
            try {
                // When the toolkit has not started or has exited, runLater throws
                // IllegalStateException and the step runs on the scheduler thread.
                Platform.runLater(step);
            } catch (IllegalStateException e) {
                // The toolkit is not running, so the step runs here.
                step.run();
            }
        }, delayInSeconds, TimeUnit.SECONDS);
    }

    private static synchronized ScheduledExecutorService scheduler() {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "aot-training");
                // A daemon thread, so an outstanding timer never keeps the JVM alive after the
                // application exits.
                thread.setDaemon(true);
                return thread;
            });
        }
        return scheduler;
    }

    private static int readSeconds(String property, int fallback) {
        String value = System.getProperty(property);
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            int seconds = Integer.parseInt(value.trim());
            // Zero and negative values fall back silently. Only text that is not a number is
            // reported.
            return seconds > 0 ? seconds : fallback;
        } catch (NumberFormatException e) {
            System.err.println("[AOT] -D" + property + " is not a number, using " + fallback);
            return fallback;
        }
    }
}
