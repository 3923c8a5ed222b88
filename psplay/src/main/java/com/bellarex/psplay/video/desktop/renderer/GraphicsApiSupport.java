package com.bellarex.psplay.video.desktop.renderer;

import com.bellarex.psplay.Launcher;
import com.bellarex.psplay.Main;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.util.AppPathUtil;
import com.bellarex.streamutils.StreamUtilsManager;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.tinylog.Logger;

import oshi.PlatformEnum;

/**
 * Tells whether this computer can use a graphics API.
 * <p>
 * The driver is asked in a child process, so that a driver that ends the
 * process it is asked in does not end PXPlay. Where the child process cannot
 * give an answer, D3D11 and Metal are asked in PXPlay itself instead, while a
 * marker file notes it, so that the next start notices when that ended PXPlay.
 * <p>
 * An answer is kept together with a description of the configuration it was
 * found on, and is only reused for the same configuration.
 */
public final class GraphicsApiSupport {

    public static final GraphicsApiSupport D3D11 = new GraphicsApiSupport(GraphicsApi.D3D11, "D3D11",
            () -> PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM), true);

    /**
     * Passing false means D3D12 is never asked in this process. Without a child answer, it counts
     * as unavailable.
     */
    public static final GraphicsApiSupport D3D12 = new GraphicsApiSupport(GraphicsApi.D3D12, "D3D12",
            GraphicsApiSupport::isWindowsX64, false);

    public static final GraphicsApiSupport METAL = new GraphicsApiSupport(GraphicsApi.METAL, "Metal",
            () -> PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM), true);

    /**
     * Keys of the kept result: the configuration it was found on, whether
     * the graphics API is available there, and a description of the answer.
     */
    private static final String RESULT_CONFIGURATION = "configuration";
    private static final String RESULT_AVAILABLE = "available";
    private static final String RESULT_DETAIL = "detail";

    /**
     * Key kept when the child process gave no answer within its time.
     */
    private static final String RESULT_NO_ANSWER = "noAnswer";

    private static final String STREAMUTILS_LIBRARY_NAME = "libstreamutils-native-64.dll";
    private static final int MAX_MODULE_PATH_LENGTH = 32768;

    /**
     * How long the child process may take to answer.
     */
    private static final long CHECK_TIMEOUT_SECONDS = 6;
    private static final long TERMINATION_TIMEOUT_MILLIS = 500;

    /**
     * How much of the child process's output is read.
     */
    private static final int MAX_OUTPUT_BYTES = 64 * 1024;
    private static final int MAX_LOGGED_OUTPUT_LENGTH = 2000;

    /**
     * The registry key of the display adapter class, under which the
     * installed display drivers are listed.
     */
    private static final String DISPLAY_ADAPTER_CLASS_KEY =
            "SYSTEM\\CurrentControlSet\\Control\\Class\\{4d36e968-e325-11ce-bfc1-08002be10318}\\";
    private static final int DISPLAY_ADAPTER_KEY_COUNT = 32;
    private static final String WINDOWS_VERSION_KEY = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion";

    /**
     * The description of this configuration, worked out once and shared by
     * all graphics APIs.
     */
    private static volatile String currentConfiguration;

    private final GraphicsApi api;
    private final String name;
    private final BooleanSupplier onThisPlatform;
    private final boolean checkedInProcessWhenTheCheckCannotRun;
    private final Object lock = new Object();

    /**
     * This stays null until determined. Each instance has its own lock, so the APIs are determined
     * in parallel, and later callers wait for the running check instead of starting a second one.
     */
    private volatile Boolean available;

    private GraphicsApiSupport(final GraphicsApi api, final String name, final BooleanSupplier onThisPlatform,
            final boolean checkedInProcessWhenTheCheckCannotRun) {
        this.api = api;
        this.name = name;
        this.onThisPlatform = onThisPlatform;
        this.checkedInProcessWhenTheCheckCannotRun = checkedInProcessWhenTheCheckCannotRun;
    }

    /**
     * Determines the support of every graphics API of this platform, each on
     * a daemon thread of its own.
     */
    public static void checkAllInBackground() {
        // Each thread caches its answer via isAvailable. A caller that arrives first blocks on the
        // lock until that answer exists.
        for (final GraphicsApiSupport support : List.of(D3D11, D3D12, METAL)) {
            if (support.onThisPlatform.getAsBoolean()) {
                Thread.ofPlatform()
                        .name(support.fileStem() + "-support-check")
                        .daemon(true)
                        .start(support::isAvailable);
            }
        }
    }

    /**
     * Whether this computer can use the graphics API. Determined once, and
     * reused from an earlier start if the configuration has not changed.
     */
    public boolean isAvailable() {
        Boolean result = available;
        if (result == null) {
            synchronized (lock) {
                result = available;
                if (result == null) {
                    result = determine();
                    available = result;
                }
            }
        }
        return result;
    }

    /**
     * Runs {@code start}. If the graphics API is available, a marker notes
     * meanwhile that the renderer is starting, so that the next start turns
     * the graphics API off if this ended PXPlay.
     */
    public void startInProcess(final Runnable start) {
        // The marker is written only while the API counts as available. When writing fails it is
        // null, which unmarkInProcessUse ignores, and start still runs.
        final Path marker = isAvailable()
                ? markInProcessUse("the " + name + " renderer was starting")
                : null;
        try {
            start.run();
        } finally {
            // This runs even if start throws, so a marker survives only when the process ends
            // during start.
            unmarkInProcessUse(marker);
        }
    }

    /**
     * What answer the child process gave to whether it can use the graphics
     * API.
     */
    enum Outcome {
        /** The graphics API can be used. */
        AVAILABLE("available", true, true),

        /** The driver answered that it does not support it. */
        UNSUPPORTED("not supported", false, true),

        /** The child process ended without answering. */
        CRASHED("crashed", false, true),

        /** The child process did not answer within the time allowed. */
        HUNG("no answer", false, false),

        /** The child process could not be run at all. */
        FAILED("could not run", false, false);

        private final String description;

        /**
         * Whether PXPlay should be able to use the renderer.
         */
        private final boolean available;

        /**
         * Whether the answer may be kept until the configuration changes.
         */
        private final boolean conclusive;

        Outcome(final String description, final boolean available, final boolean conclusive) {
            this.description = description;
            this.available = available;
            this.conclusive = conclusive;
        }
    }

    /**
     * @param exitCode     the exit code of the child process.
     * @param probeStarted whether the child process got far enough to find
     *                     something out about the graphics API.
     */
    static Outcome outcomeOf(final int exitCode, final boolean probeStarted) {
        // Any other exit code counts as a crash only if the child printed the probe line. Without
        // that line, the child ended before the driver was asked, for example while its JVM was
        // starting.
        return switch (exitCode) {
            case GraphicsApiSupportCheck.EXIT_AVAILABLE -> Outcome.AVAILABLE;
            case GraphicsApiSupportCheck.EXIT_UNSUPPORTED -> Outcome.UNSUPPORTED;
            case GraphicsApiSupportCheck.EXIT_FAILED -> Outcome.FAILED;
            default -> probeStarted ? Outcome.CRASHED : Outcome.FAILED;
        };
    }

    /**
     * Whether the child process got as far as asking the driver.
     */
    static boolean hasProbeStarted(final String output) {
        return output.lines().anyMatch(GraphicsApiSupportCheck.PROBE_STARTED::equals);
    }

    private static boolean isWindowsX64() {
        final String arch = System.getProperty("os.arch");
        return PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)
                && ("amd64".equalsIgnoreCase(arch) || "x86_64".equalsIgnoreCase(arch));
    }

    private boolean determine() {
        if (!onThisPlatform.getAsBoolean()) {
            // The graphics API does not exist on this platform.
            return false;
        }

        final Path directory = AppPathUtil.getLocalAppDataDir();
        final String configuration = configuration();
        final Path marker = markerFile(directory);

        // A marker left behind for this configuration means PXPlay ended
        // while it used the graphics API in-process.
        if (Files.exists(marker)) {
            // The marker is read and deleted before its configuration is compared. A marker from
            // another configuration is simply dropped and the check runs anew. A matching one is
            // kept as CRASHED, so that configuration never asks the driver again until it changes.
            final List<String> leftBehind = readLinesQuietly(marker);
            deleteQuietly(marker);
            if (!leftBehind.isEmpty() && configuration.equals(leftBehind.get(0))) {
                final CheckResult result = new CheckResult(Outcome.CRASHED, "PXPlay ended while "
                        + (leftBehind.size() > 1 ? leftBehind.get(1) : "it was in use"));
                Logger.warn("{} support: {} ({})", name, result.describe(), configuration);
                remember(directory, configuration, result);
                return false;
            }
        }

        final Properties known = recall(directory);
        final String knownAvailable = known.getProperty(RESULT_AVAILABLE);
        // Only an explicit "true" or "false" is reused. A file holding just noAnswer, or one for
        // another configuration, leads to a new check.
        if (configuration.equals(known.getProperty(RESULT_CONFIGURATION))
                && ("true".equals(knownAvailable) || "false".equals(knownAvailable))) {
            Logger.info("{} support from an earlier check: {} ({})",
                    name, known.getProperty(RESULT_DETAIL), configuration);
            return Boolean.parseBoolean(knownAvailable);
        }

        final long startNanos = System.nanoTime();
        final CheckResult result = runCheck(directory);
        // nanoTime is used because it measures elapsed time without following wall-clock changes.
        final long elapsedMillis = (System.nanoTime() - startNanos) / 1_000_000;

        if (result.outcome() == Outcome.AVAILABLE || result.outcome() == Outcome.UNSUPPORTED) {
            Logger.info("{} support check: {} after {} ms ({})",
                    name, result.describe(), elapsedMillis, configuration);
        } else {
            Logger.warn("{} support check: {} after {} ms ({})",
                    name, result.describe(), elapsedMillis, configuration);
        }

        // The order matters. A conclusive answer is kept first. Otherwise D3D11 and Metal fall
        // back to asking in this process, whether the child hung or failed. Only D3D12 reaches the
        // timeout bookkeeping below, and a non-timeout failure is never kept, so it is retried on
        // the next start.
        if (result.outcome().conclusive) {
            remember(directory, configuration, result);
            return result.outcome().available;
        }
        if (checkedInProcessWhenTheCheckCannotRun) {
            return checkInProcess(directory, configuration);
        }
        if (result.timedOut()) {
            rememberNoAnswer(directory, configuration, known, result);
        }
        // The check gave no answer to rely on.
        return false;
    }

    private CheckResult runCheck(final Path directory) {
        final String logDirectory = Launcher.getPSPlayLoggingPath();
        final String crashReportPattern = fileStem() + "_check_hs_err_%p.log";

        // The flags aim at a quick, small JVM within the 6 s limit: a small heap, the serial
        // collector and only the first JIT tier. A crash leaves only the hs_err report, without a
        // core dump. UTF-8 output matches how readOutput decodes it.
        final List<String> command = new ArrayList<>(List.of(
                javaLauncher(),
                "-Xmx64m",
                "-XX:+UseSerialGC",
                "-XX:TieredStopAtLevel=1",
                "-XX:-UsePerfData",
                "-XX:-CreateCoredumpOnCrash",
                "-Djava.awt.headless=true",
                "-Dstdout.encoding=UTF-8",
                "-Dstderr.encoding=UTF-8",
                "--enable-native-access=ALL-UNNAMED"));
        // The JVM replaces %p with the child's pid, and the report name is rebuilt from that pid
        // further down.
        if (!logDirectory.isBlank()) {
            command.add("-XX:ErrorFile=" + Path.of(logDirectory, crashReportPattern));
        }
        try {
            command.add("-cp");
            // A missing code source, or a location that is not a file, surfaces here as a
            // RuntimeException.
            command.add(codeSourceOf(GraphicsApiSupportCheck.class) + File.pathSeparator
                    + codeSourceOf(StreamUtilsManager.class));
        } catch (final URISyntaxException | RuntimeException e) {
            Logger.warn(e, "Could not tell where the classes of the {} support check are", name);
            return new CheckResult(Outcome.FAILED, "its classpath is unknown");
        }
        command.add(GraphicsApiSupportCheck.class.getName());
        // The child receives the enum constant name, followed, when known, by the path of the
        // loaded library.
        command.add(api.name());
        final String library = loadedStreamUtilsLibrary();
        if (library != null) {
            command.add(library);
        }

        // Output goes to a file rather than a pipe, so a chatty child cannot block on a full pipe,
        // and the output stays readable after the child is killed.
        final Path output = directory.resolve(fileStem() + "-check-output.txt");
        final ProcessBuilder builder = new ProcessBuilder(command)
                .directory(new File(System.getProperty("java.io.tmpdir")))
                .redirectErrorStream(true)
                .redirectOutput(output.toFile());
        final Map<String, String> environment = builder.environment();
        // The JVM launcher reads these variables and would add their options to the child, on top
        // of the flags set above.
        environment.remove("JAVA_TOOL_OPTIONS");
        environment.remove("JDK_JAVA_OPTIONS");
        environment.remove("_JAVA_OPTIONS");

        Process process = null;
        try {
            Files.createDirectories(directory);
            final Instant startedAt = Instant.now();
            process = builder.start();
            // Closing stdin gives the child end-of-input instead of leaving it waiting on this
            // process.
            process.getOutputStream().close();
            if (!process.waitFor(CHECK_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                // Waiting briefly for the kill lets the output file be complete before it is read.
                // The finally block kills the child again if it is still alive.
                process.destroyForcibly().waitFor(TERMINATION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                final String text = readOutput(output);
                final String limit = "within " + CHECK_TIMEOUT_SECONDS + " s";
                // Both results are flagged as timed out, which lets a second timeout become a kept
                // answer. HUNG means the driver was being asked, while FAILED means the child
                // never got that far.
                return hasProbeStarted(text)
                        ? new CheckResult(Outcome.HUNG, limit, true)
                        : new CheckResult(Outcome.FAILED,
                        "it did not get to " + name + " " + limit + describeOutput(text),
                        true);
            }

            final int exitCode = process.exitValue();
            final String text = readOutput(output);
            final Outcome outcome = outcomeOf(exitCode, hasProbeStarted(text));
            if (outcome == Outcome.AVAILABLE || outcome == Outcome.UNSUPPORTED) {
                return new CheckResult(outcome, "");
            }

            final StringBuilder detail = new StringBuilder("exit code ")
                    .append(describeExitCode(exitCode));
            // The 2 s slack allows for coarse file timestamps. A report stamped 1.5 s before
            // startedAt still counts, while one left by an earlier child with the same pid, if
            // older, does not.
            final String crashReport = crashReportPattern.replace("%p", Long.toString(process.pid()));
            if (!logDirectory.isBlank()
                    && isWrittenSince(Path.of(logDirectory, crashReport), startedAt)) {
                detail.append(", report in ").append(crashReport);
            }
            detail.append(describeOutput(text));
            return new CheckResult(outcome, detail.toString());
        } catch (final IOException e) {
            Logger.warn(e, "Could not start the {} support check", name);
            return new CheckResult(Outcome.FAILED, "it did not start");
        } catch (final InterruptedException e) {
            // Restoring the interrupt flag lets the caller still see the interruption.
            Thread.currentThread().interrupt();
            return new CheckResult(Outcome.FAILED, "it was interrupted");
        } finally {
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
            deleteQuietly(output);
        }
    }

    private boolean checkInProcess(final Path directory, final String configuration) {
        // The marker goes to disk before the driver is asked. If the driver ends this process, the
        // next start finds it with this configuration and keeps CRASHED. An exception also removes
        // the marker and returns false without keeping anything, so the next start asks again.
        final Path marker = markInProcessUse(name + " was checked in PXPlay itself");
        final boolean supported;
        try {
            supported = api.isSupportedInThisProcess();
        } catch (final Throwable t) {
            Logger.warn(t, "Could not check {} support in PXPlay itself either", name);
            return false;
        } finally {
            unmarkInProcessUse(marker);
        }

        final CheckResult result = new CheckResult(supported ? Outcome.AVAILABLE : Outcome.UNSUPPORTED,
                "found out in PXPlay itself");
        Logger.info("{} support: {} ({})", name, result.describe(), configuration);
        remember(directory, configuration, result);
        return supported;
    }

    /**
     * Writes the marker that makes the next start notice a driver ending
     * this process while {@code activity} goes on.
     */
    private Path markInProcessUse(final String activity) {
        final Path marker = markerFile(AppPathUtil.getLocalAppDataDir());
        try {
            Files.createDirectories(marker.getParent());
            // SYNC puts the marker on disk before the risky call, since a process ended by the
            // driver gets no later chance to flush. The first line is the configuration and the
            // second the activity, which is the layout determine() reads back.
            Files.writeString(marker,
                    configuration() + "\n" + activity,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.SYNC);
            return marker;
        } catch (final IOException e) {
            Logger.warn(e,
                    "Could not write {}, so a driver that ends PXPlay while {} would go unnoticed",
                    marker, activity);
            return null;
        }
    }

    private void unmarkInProcessUse(final Path marker) {
        if (marker == null) {
            return;
        }
        try {
            // A marker that cannot be deleted is read on the next start as a crash for this
            // configuration.
            Files.deleteIfExists(marker);
        } catch (final IOException e) {
            Logger.warn(e,
                    "Could not delete {}, so {} stays off from the next start on", marker, name);
        }
    }

    private String fileStem() {
        return api.name().toLowerCase(Locale.ROOT);
    }

    private Path resultFile(final Path directory) {
        return directory.resolve(fileStem() + "-support.properties");
    }

    private Path markerFile(final Path directory) {
        return directory.resolve(fileStem() + "-in-process.marker");
    }

    private Properties recall(final Path directory) {
        final Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(resultFile(directory), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (final IOException | IllegalArgumentException ignored) {
        }
        return properties;
    }

    /**
     * Keeps an answer for the configuration it was found on, replacing
     * whatever was kept before.
     */
    private void remember(final Path directory, final String configuration, final CheckResult result) {
        // Starting from empty properties drops any noAnswer key kept earlier.
        final Properties properties = new Properties();
        properties.setProperty(RESULT_CONFIGURATION, configuration);
        properties.setProperty(RESULT_AVAILABLE, Boolean.toString(result.outcome().available));
        properties.setProperty(RESULT_DETAIL, result.describe());
        store(directory, properties);
    }

    /**
     * Keeps a first missing answer; a second one for the same configuration
     * is kept as the answer.
     */
    private void rememberNoAnswer(final Path directory, final String configuration,
                                  final Properties known, final CheckResult result) {
        // For example, a first timeout keeps only noAnswer and no available key, so the next start
        // checks again. A second timeout on the same configuration keeps available=false, with ",
        // the second time" added to the detail.
        if (configuration.equals(known.getProperty(RESULT_CONFIGURATION))
                && known.getProperty(RESULT_NO_ANSWER) != null) {
            remember(directory, configuration,
                    new CheckResult(result.outcome(), result.detail() + ", the second time"));
            return;
        }
        final Properties properties = new Properties();
        properties.setProperty(RESULT_CONFIGURATION, configuration);
        properties.setProperty(RESULT_NO_ANSWER, result.describe());
        store(directory, properties);
    }

    private void store(final Path directory, final Properties properties) {
        try {
            Files.createDirectories(directory);
            try (Writer writer = Files.newBufferedWriter(resultFile(directory), StandardCharsets.UTF_8)) {
                properties.store(writer, name + " support check");
            }
        } catch (final IOException e) {
            Logger.warn(e, "Could not keep the {} support result, so the check runs again on the next start", name);
        }
    }

    private static String javaLauncher() {
        final Path bin = Path.of(System.getProperty("java.home"), "bin");
        // javaw opens no console window.
        return (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)
                ? bin.resolve("javaw.exe")
                : bin.resolve("java")).toString();
    }

    private static String codeSourceOf(final Class<?> type) throws URISyntaxException {
        return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }

    /**
     * The path of the streamutils library this process loaded, so that the
     * check loads the same one, or null if it cannot be found, in which case
     * the check unpacks the library for itself.
     */
    private static String loadedStreamUtilsLibrary() {
        if (!PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
            return null;
        }
        try {
            final Pointer module = Kernel32.INSTANCE.GetModuleHandleW(new WString(STREAMUTILS_LIBRARY_NAME));
            if (module == null) {
                return null;
            }
            final char[] path = new char[MAX_MODULE_PATH_LENGTH];
            final int length = Kernel32.INSTANCE.GetModuleFileNameW(module, path, path.length);
            // A length equal to the buffer size means the path was cut off. 32768 characters is
            // the longest path Windows allows.
            if (length <= 0 || length >= path.length) {
                return null;
            }
            return new String(path, 0, length);
        } catch (final Throwable t) {
            Logger.warn(t, "Could not find the loaded streamutils library, the support check unpacks its own");
            return null;
        }
    }

    private static boolean isWrittenSince(final Path file, final Instant since) {
        try {
            return !Files.getLastModifiedTime(file).toInstant().isBefore(since.minusSeconds(2));
        } catch (final IOException e) {
            return false;
        }
    }

    private static String readOutput(final Path output) {
        try (InputStream input = Files.newInputStream(output)) {
            // At most 64 KiB is read. A multi-byte character cut at that limit decodes as a
            // replacement character.
            return new String(input.readNBytes(MAX_OUTPUT_BYTES), StandardCharsets.UTF_8).strip();
        } catch (final IOException e) {
            return "";
        }
    }

    private static String describeOutput(final String text) {
        if (text.isEmpty()) {
            return "";
        }
        // Text longer than 2000 characters is cut to its first 2000, with " ..." added.
        return ", output: " + (text.length() > MAX_LOGGED_OUTPUT_LENGTH
                ? text.substring(0, MAX_LOGGED_OUTPUT_LENGTH) + " ..."
                : text);
    }

    private static String describeExitCode(final int exitCode) {
        // For example, exit code -1 is shown as 0xFFFFFFFF on Windows and as -1 elsewhere.
        return PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)
                ? String.format(Locale.ROOT, "0x%08X", exitCode)
                : Integer.toString(exitCode);
    }

    private static List<String> readLinesQuietly(final Path file) {
        try {
            return Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (final IOException e) {
            return List.of();
        }
    }

    private static void deleteQuietly(final Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (final IOException ignored) {
        }
    }

    /**
     * A description of this configuration: the PXPlay version, the operating
     * system and, on Windows, the display drivers. Worked out once.
     */
    private static String configuration() {
        // The configuration is computed once per process. A driver change while running is only
        // seen after a restart.
        String result = currentConfiguration;
        if (result == null) {
            synchronized (GraphicsApiSupport.class) {
                result = currentConfiguration;
                if (result == null) {
                    result = describeConfiguration();
                    currentConfiguration = result;
                }
            }
        }
        return result;
    }

    private static String describeConfiguration() {
        // Because the version is part of the configuration, an update makes every check run again.
        final String pxplay = "PXPlay " + PreferenceManager.getAppVersion();
        if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
            return pxplay + ", Windows " + describeWindowsBuild() + ", " + describeDisplayDrivers();
        }
        return pxplay + ", " + System.getProperty("os.name") + " "
                + System.getProperty("os.version") + " " + System.getProperty("os.arch");
    }

    private static String describeWindowsBuild() {
        try {
            final String build = readRegistryString(WINDOWS_VERSION_KEY, "CurrentBuild");
            final Integer revision = readRegistryDword(WINDOWS_VERSION_KEY, "UBR");
            // For example, build "19045" with UBR 1234 gives "19045.1234". A missing UBR leaves
            // just the build.
            return (build == null ? "build unknown" : build)
                    + (revision == null ? "" : "." + revision);
        } catch (final Throwable t) {
            Logger.warn(t, "Could not read the Windows build");
            return "build unknown";
        }
    }

    /**
     * The name and version of every display driver listed in the registry.
     */
    private static String describeDisplayDrivers() {
        try {
            final StringBuilder description = new StringBuilder();
            // Only subkeys 0000 through 0031 are read; index 7 gives "...\0007". Keys holding
            // neither value are skipped.
            for (int index = 0; index < DISPLAY_ADAPTER_KEY_COUNT; index++) {
                final String key = DISPLAY_ADAPTER_CLASS_KEY + String.format(Locale.ROOT, "%04d", index);
                final String name = readRegistryString(key, "DriverDesc");
                final String version = readRegistryString(key, "DriverVersion");
                if (name == null && version == null) {
                    continue;
                }
                if (!description.isEmpty()) {
                    description.append("; ");
                }
                description.append(name).append(' ').append(version);
            }
            return description.isEmpty() ? "no display drivers found" : description.toString();
        } catch (final Throwable t) {
            Logger.warn(t, "Could not read the display drivers");
            return "display drivers unknown";
        }
    }

    private static String readRegistryString(final String key, final String value) {
        final char[] data = new char[512];
        // The size is given in bytes: 512 characters of 2 bytes each make 1024. A longer value
        // fails the call and gives null. Status 0 means success.
        final IntByReference dataSize = new IntByReference(data.length * Native.WCHAR_SIZE);
        final int status = Advapi32.INSTANCE.RegGetValueW(localMachine(), new WString(key), new WString(value),
                Advapi32.RRF_RT_REG_SZ, null, data, dataSize);
        return status == 0 ? Native.toString(data) : null;
    }

    private static Integer readRegistryDword(final String key, final String value) {
        final IntByReference data = new IntByReference();
        final IntByReference dataSize = new IntByReference(Integer.BYTES);
        final int status = Advapi32.INSTANCE.RegGetValueW(localMachine(), new WString(key), new WString(value),
                Advapi32.RRF_RT_REG_DWORD, null, data, dataSize);
        return status == 0 ? data.getValue() : null;
    }

    private static Pointer localMachine() {
        // HKEY_LOCAL_MACHINE
        return new Pointer(-2147483646L);
    }

    /**
     * @param outcome   what the child process answered.
     * @param detail    what is known about how the answer came about.
     * @param timedOut  whether the child process was stopped for taking too
     *                  long.
     */
    record CheckResult(Outcome outcome, String detail, boolean timedOut) {
        /**
         * This constructor is for results that did not come from a timeout.
         */
        CheckResult(final Outcome outcome, final String detail) {
            this(outcome, detail, false);
        }

        String describe() {
            return detail.isEmpty() ? outcome.description : outcome.description + ", " + detail;
        }
    }

    private interface Kernel32 extends StdCallLibrary {
        /**
         * The library loads on the first use of INSTANCE, which only Windows paths reach.
         */
        Kernel32 INSTANCE = Native.load("kernel32", Kernel32.class);

        Pointer GetModuleHandleW(WString moduleName);

        int GetModuleFileNameW(Pointer module, char[] buffer, int size);
    }

    private interface Advapi32 extends StdCallLibrary {
        Advapi32 INSTANCE = Native.load("advapi32", Advapi32.class);

        /**
         * Each flag limits the value type. A value of any other type makes the call fail, so it
         * reads as null.
         */
        int RRF_RT_REG_SZ = 0x00000002;
        int RRF_RT_REG_DWORD = 0x00000010;

        int RegGetValueW(Pointer key, WString subKey, WString value, int flags,
                         com.sun.jna.ptr.IntByReference type, char[] data,
                         com.sun.jna.ptr.IntByReference dataSize);

        int RegGetValueW(Pointer key, WString subKey, WString value, int flags,
                         com.sun.jna.ptr.IntByReference type, com.sun.jna.ptr.IntByReference data,
                         com.sun.jna.ptr.IntByReference dataSize);
    }
}
