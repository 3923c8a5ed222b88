package com.bellarex.psplay.video.desktop.renderer.d3d12;

import com.bellarex.psplay.preference.enumeration.Dlss5DeveloperSetting;
import com.bellarex.psplay.preference.enumeration.NeuralRendering;
import com.bellarex.psplay.util.AppPathUtil;
import com.bellarex.streamutils.d3d12.D3D12Renderer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tinylog.Logger;

/**
 * Everything the stream side needs to know about DLSS 5.
 *
 * <p>DLSS 5 is offered only when all of these hold:
 * <ul>
 *   <li>{@linkplain DlssCapabilities#rtx50 it} runs on an RTX 50 card,</li>
 *   <li>the D3D12 renderer reports it as available, and</li>
 *   <li>the {@linkplain #preflight preflight} probe, run once per run, has passed on this
 *       machine before the stream uses it.</li>
 * </ul>
 * The bridge and runtime paths reach the renderer through
 * {@link D3D12Renderer#configureNeural}.</p>
 *
 * <p>The bridge is unpacked under the DLSS 5 directory's {@code Bridge} folder.</p>
 */
public final class Dlss5Support {

    /** The debug view value that shows the split view; {@link #DEBUG_VIEW_SPLIT} is sent when split view is on. */
    private static final int DEBUG_VIEW_SPLIT = 3;

    // How long the preflight probe may run before it is killed.
    private static final long PROBE_TIMEOUT_SECONDS = 120L;
    // Only the probe's failure `detail` becomes a titlebar warning; this recovers it from the JSON.
    private static final Pattern PROBE_DETAIL =
            Pattern.compile("\"detail\":\"((?:[^\"\\\\]|\\\\.)*)\"");

    /** Outcome of the preflight: passed, or failed with a reason key and/or a detail. */
    public record Preflight(boolean passed, String reasonKey, String detail) {

        /**
         * Shared by every caller; a pass carries neither a reason key nor a detail.
         */
        static final Preflight PASSED = new Preflight(true, null, null);

        /**
         * A failure with a reason key only; the detail is left null.
         */
        static Preflight failed(String reasonKey) { return new Preflight(false, reasonKey, null); }
    }

    /**
     * Each flag lets its message be logged once per run, however often isOffered or wanted is
     * polled.
     */
    private static final AtomicBoolean LOGGED_UNAVAILABLE = new AtomicBoolean();
    private static final AtomicBoolean LOGGED_NO_HARDWARE = new AtomicBoolean();
    private static final AtomicBoolean LOGGED_WAITING = new AtomicBoolean();
    private static final AtomicBoolean LOGGED_NO_RUNTIME = new AtomicBoolean();

    // The preflight runs at most once per run, until runtimeChanged() forgets it.
    private static final AtomicReference<CompletableFuture<Preflight>> PREFLIGHT = new AtomicReference<>();

    /**
     * Guards the one-time unpack in configure; the volatile fields let readers skip the lock once
     * it is done.
     */
    private static final Object CONFIGURE_LOCK = new Object();
    private static volatile boolean configured;
    /**
     * Null when this build carries no bridge or unpacking failed; every path that needs it then
     * reports not ready.
     */
    private static volatile Dlss5Bundle.Unpacked bundle;

    private Dlss5Support() {
    }

    // -- what can be asked at all
    /** May DLSS 5 be shown at all - the card is new enough, the renderer provides it, 64-bit x86. */
    public static boolean isOffered() {
        // Cheap checks first, so the capability query and unpacking never run on machines that
        // cannot qualify.
        if (!D3D12Support.isOffered() || !isWindowsX64()) return false;

        if (!DlssCapabilities.rtx50(DlssCapabilities.get())) {
            // The capability bits are cached, so this returns the same answer for the whole run.
            if (LOGGED_NO_HARDWARE.compareAndSet(false, true)) Logger.info(
                    "[Dlss5Support]: DLSS 5 not offered: it needs an NVIDIA RTX 50 graphics card");
            return false;
        }
        // Names the bridge and runtime to the renderer before asking it.
        configure();

        // 0 means the renderer can run DLSS 5.
        int support = D3D12Renderer.queryNeuralSupport();
        // Any nonzero status is a reason; its name goes to the log once, not to the caller.
        if (support != 0) {
            if (LOGGED_UNAVAILABLE.compareAndSet(false, true)) Logger.info(
                    "[Dlss5Support]: DLSS 5 not offered: {}", D3D12Renderer.neuralStatusName(support));
            return false;
        }
        return true;
    }

    /**
     * What the stream side runs for a stored mode. It falls back to {@link NeuralRendering#OFF}
     * when DLSS 5 is not offered or no runtime was supplied; a pending preflight is logged once.
     */
    public static NeuralRendering wanted(NeuralRendering stored) {
        // Not offered wins over any stored mode, so a setting saved on another machine turns into
        // Off here.
        if (!isOffered()) return NeuralRendering.OFF;
        // A null stored mode counts as Off.
        NeuralRendering wanted = (stored == null) ? NeuralRendering.OFF : stored;
        if (wanted == NeuralRendering.OFF) return NeuralRendering.OFF;
        if (!Dlss5Runtime.isProvided()) {
            if (LOGGED_NO_RUNTIME.compareAndSet(false, true)) Logger.info(
                    "[Dlss5Support]: DLSS 5 is on, but no runtime was supplied");
            return NeuralRendering.OFF;
        }
        // A pending preflight does not turn the mode off; the mode is returned and the wait is
        // logged only once.
        if (!ready() && LOGGED_WAITING.compareAndSet(false, true)) Logger.info(
                "[Dlss5Support]: DLSS 5 waits for its preflight");
        return wanted;
    }

    /** Did this run's preflight pass on this machine; starts it if it has not run yet. */
    public static boolean ready() {
        configure();
        // Read the volatile once so the null check and the use see the same bundle.
        Dlss5Bundle.Unpacked shipped = bundle;
        if (shipped == null) return false;
        // getNow never blocks: a preflight still running counts as not ready.
        Preflight done = startPreflight(shipped).getNow(null);
        return done != null && done.passed();
    }

    // -- preflight
    /** Runs the preflight if nothing else has - off the calling thread - and waits for its verdict. */
    public static Preflight preflight() throws InterruptedException {
        configure();
        Dlss5Bundle.Unpacked shipped = bundle;
        // Without a bridge there is nothing to probe, so this fails at once instead of waiting.
        if (shipped == null) return Preflight.failed("dlss5PreflightNotRun");
        try {
            // Ten seconds beyond the probe's own deadline, so the probe thread can report its own
            // timeout first.
            return startPreflight(shipped).get(PROBE_TIMEOUT_SECONDS + 10, TimeUnit.SECONDS);
        } catch (ExecutionException | TimeoutException e) {
            // A failed future is reported as a timeout too; the caller only sees the reason key.
            return Preflight.failed("dlss5PreflightTimeout");
        }
    }

    /**
     * Forgets this run's preflight and names the current bridge and runtime to the renderer again.
     */
    public static void runtimeChanged() {
        // Unpack first so nameToRenderer below sees the bundle even on the first call.
        configure();
        // The next ready or preflight starts a fresh probe against the new runtime; a probe
        // already running still completes its old future.
        PREFLIGHT.set(null);
        nameToRenderer();
        // Re-arms the waiting message for the new preflight.
        LOGGED_WAITING.set(false);
    }

    static void configure() {
        // Double-checked: the unlocked read covers every call after the first, the locked read
        // covers a race.
        if (configured) return;
        synchronized (CONFIGURE_LOCK) {
            if (configured) return;
            try {
                // An IOException leaves the bundle null, but configured is still set below, so
                // unpacking is never retried this run.
                bundle = Dlss5Bundle.unpack(AppPathUtil.getDlss5Dir().resolve("Bridge"));
                if (bundle == null) Logger.info("[Dlss5Support]: this build ships no DLSS 5 bridge");
            } catch (IOException e) {
                Logger.warn(e, "[Dlss5Support]: could not unpack the DLSS 5 bridge");
            }
            // Runs even with no bundle, so the renderer is told there is no bridge.
            nameToRenderer();
            configured = true;
        }
    }

    private static void nameToRenderer() {
        Dlss5Bundle.Unpacked shipped = bundle;
        boolean runtime = Dlss5Runtime.isProvided();
        // Null for each piece that is missing, so the renderer never gets a path that does not
        // exist.
        D3D12Renderer.configureNeural(
                shipped == null ? null : shipped.bridge().toString(),
                shipped == null ? null : shipped.bridgeSha256(),
                runtime ? Dlss5Runtime.directory().toString() : null);
        Logger.info("[Dlss5Support]: bridge {}, runtime {}",
                shipped == null ? "none" : shipped.bridge(),
                runtime ? Dlss5Runtime.directory() : "not supplied");
    }

    private static boolean isWindowsX64() {
        // os.arch is "amd64" on Windows JVMs and "x86_64" elsewhere; anything else, including a
        // missing property, is not offered.
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        return arch.equals("amd64") || arch.equals("x86_64");
    }

    /**
     * Hands the DLSS 5 developer settings to the C++ renderer and logs those that differ from
     * their defaults.
     */
    public static void applyDeveloperSettings(D3D12Renderer renderer,
                                              Map<Dlss5DeveloperSetting, Float> settings) {
        List<String> changed = new ArrayList<>();
        for (Dlss5DeveloperSetting setting : Dlss5DeveloperSetting.values()) {
            float value = valueOf(settings, setting);
            // Exact float comparison is enough: valueOf snaps every value to one of the setting's
            // choices.
            if (value == setting.defaultValue()) continue;
            // Example: OPTICAL_FLOW_GRID at 2.0 logs "optical flow grid 2"; 0.5 stays "0.5".
            changed.add(setting.name().toLowerCase(Locale.ROOT).replace('_', ' ')
                    + ' ' + (value == Math.rint(value) ? String.valueOf((int) value) : String.valueOf(value)));
        }
        // Sent before the split-view option, so option 1 set below is not overwritten by this map.
        temporalOptionsOf(settings).forEach(renderer::setTemporalOption);
        Logger.info("[Dlss5Support]: settings: {}",
                changed.isEmpty() ? "all at their defaults" : String.join(", ", changed));
        if (imageScalingOn(settings)) {
            Logger.info("[Dlss5Support]: NVIDIA Image Scaling after DLSS 5 at {}% sharpness, in place of FSR",
                    Math.round(valueOf(settings, Dlss5DeveloperSetting.NIS) * 100));
        }
        if (splitLineByMouse(settings)) {
            // Option 1 selects the debug view; the renderer moves the split line with the mouse.
            renderer.setTemporalOption(1, DEBUG_VIEW_SPLIT);
            Logger.info("[Dlss5Support]: split view, a mouse press or drag above the button strip moves its line");
        }
        // Model controls below 0 are left at the runtime default.
        NeuralControls controls = controlsOf(settings);
        // Nothing is sent when every control is at "runtime default", keeping the runtime's own
        // values.
        if (controls.anySet()) {
            renderer.setNeuralControls(controls.model(), controls.intensity(), controls.structure(),
                    controls.tone(), controls.skin(), controls.autoMask(), controls.style());
            Logger.info("[Dlss5Support]: controls model {}, intensity {}, structure {}, tone {}, skin {}, auto mask {}, style {} (negative: runtime default)",
                    controls.model(), controls.intensity(), controls.structure(),
                    controls.tone(), controls.skin(), controls.autoMask(), controls.style());
        }
    }

    /** The neural model controls a settings map asks for; negative means "never query". */
    record NeuralControls(int model, float intensity, float structure, float tone, float skin,
                          int autoMask, int style) {

        boolean anySet() {
            // Auto mask is the exception: 1 is its untouched value, so only a different value
            // counts as set.
            return model >= 0 || intensity >= 0 || structure >= 0 || tone >= 0 || skin >= 0
                    || autoMask != 1 || style >= 0;
        }
    }

    /** The model controls out of a settings map; each negative marks a query that must not be made. */
    static NeuralControls controlsOf(Map<Dlss5DeveloperSetting, Float> settings) {
        // Model, auto mask and style are choice indexes, so the cast drops no fraction.
        return new NeuralControls(
                (int) valueOf(settings, Dlss5DeveloperSetting.MODEL),
                valueOf(settings, Dlss5DeveloperSetting.INTENSITY),
                valueOf(settings, Dlss5DeveloperSetting.STRUCTURE),
                valueOf(settings, Dlss5DeveloperSetting.TONE),
                valueOf(settings, Dlss5DeveloperSetting.SKIN),
                (int) valueOf(settings, Dlss5DeveloperSetting.AUTO_MASK),
                (int) valueOf(settings, Dlss5DeveloperSetting.STYLE));
    }

    /** The temporal options a settings map asks for; apart from the governor, rows at their defaults map to nothing. */
    static Map<Integer, Float> temporalOptionsOf(Map<Dlss5DeveloperSetting, Float> settings) {
        // Keeps enum order, so options reach the renderer in the same order each time.
        Map<Integer, Float> options = new LinkedHashMap<>();
        for (Dlss5DeveloperSetting setting : Dlss5DeveloperSetting.values()) {
            Integer key = temporalOptionOf(setting);
            float value = valueOf(settings, setting);
            // The governor is sent even at its default; every other row only when changed.
            if (key != null && (value != setting.defaultValue() || setting == Dlss5DeveloperSetting.GOVERNOR)) {
                options.put(key, value);
            }
        }
        return options;
    }

    /**
     * The temporal option a row is sent as, or {@code null} for the rows handled otherwise -
     * model controls and the debug split. Exhaustive on purpose: a new row breaks the build here.
     */
    static Integer temporalOptionOf(Dlss5DeveloperSetting setting) {
        return switch (setting) {
            case OPTICAL_FLOW_QUALITY -> 11;
            case OPTICAL_FLOW_GRID -> 12;
            case SCENE_CUTS -> 14;
            case GOVERNOR -> 17;
            case NIS -> 29;
            // These rows go through setNeuralControls or the split view, never as temporal
            // options.
            case INTENSITY, STRUCTURE, TONE, MODEL, SKIN, AUTO_MASK, STYLE, SPLIT_VIEW -> null;
        };
    }

    private static float valueOf(Map<Dlss5DeveloperSetting, Float> settings,
                                 Dlss5DeveloperSetting setting) {
        // A missing map or a missing row both fall back to the setting's default.
        Float value = (settings == null) ? null : settings.get(setting);
        // choiceOf snaps any stored value to a valid choice, so out-of-range values never reach
        // the renderer.
        return setting.choiceOf((value == null) ? setting.defaultValue() : value).value();
    }

    /** Whether split view is on, with its line moved by the mouse. */
    public static boolean splitLineByMouse(Map<Dlss5DeveloperSetting, Float> settings) {
        return valueOf(settings, Dlss5DeveloperSetting.SPLIT_VIEW) != 0f;
    }

    /** Whether NVIDIA Image Scaling runs after DLSS 5, in place of FSR. */
    public static boolean imageScalingOn(Map<Dlss5DeveloperSetting, Float> settings) {
        // Zero or negative sharpness means NIS is off, and FSR stays.
        return valueOf(settings, Dlss5DeveloperSetting.NIS) > 0f;
    }


    private static CompletableFuture<Preflight> startPreflight(Dlss5Bundle.Unpacked shipped) {
        // Retries only when another thread won the race; the loser then returns the winner's
        // future.
        for (;;) {
            CompletableFuture<Preflight> current = PREFLIGHT.get();
            if (current != null) return current;
            CompletableFuture<Preflight> started = new CompletableFuture<>();
            // Only the thread that installs the future starts the probe, so two callers never run
            // two probes.
            if (PREFLIGHT.compareAndSet(null, started)) {
                runPreflight(shipped, started);
                return started;
            }
        }
    }

    private static void runPreflight(Dlss5Bundle.Unpacked shipped,
                                     CompletableFuture<Preflight> result) {
        // Execute only the file that was hashed.
        if (!Dlss5Bundle.intact(shipped.probe(), shipped.probeSha256())) {
            Logger.warn("[Dlss5Support]: the unpacked preflight probe was changed, not running it");
            result.complete(Preflight.failed("dlss5PreflightNotRun"));
            return;
        }
        List<String> command = probeCommand(shipped,
                Dlss5Runtime.isProvided() ? Dlss5Runtime.directory() : null);

        Thread thread = new Thread(() -> {
            // Stays "not run" when the process cannot start or the thread is interrupted.
            Preflight verdict = Preflight.failed("dlss5PreflightNotRun");
            try {
                // Error output is merged so one read captures everything the probe printed.
                Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                // Drained while the probe runs, so output larger than the pipe buffer never blocks it.
                CompletableFuture<byte[]> drained = CompletableFuture.supplyAsync(() -> {
                    try {
                        return process.getInputStream().readAllBytes();
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
                int exit;
                if (process.waitFor(PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    exit = process.exitValue();
                } else {
                    // Exit 124 marks a probe that ran past its deadline.
                    process.destroyForcibly();
                    // Maps onto the same timeout reason verdictOf gives the probe's own exit 124.
                    exit = 124;
                }
                // The drain ends once the process has ended and its output is closed.
                String output = new String(drained.get(), StandardCharsets.UTF_8).trim();
                Logger.info("[Dlss5Support]: DLSS 5 preflight {} (exit {}): {}",
                        exit == 0 ? "passed" : "failed", exit, output);
                verdict = verdictOf(output, exit);
            } catch (IOException | ExecutionException e) {
                Logger.warn(e, "[Dlss5Support]: DLSS 5 preflight could not run");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Always completes, so no caller waiting on the future hangs.
            result.complete(verdict);
        }, "dlss5-preflight");
        // A daemon thread, so a running probe never keeps the application from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /** Maps the probe's exit code and output to a preflight verdict. */
    static Preflight verdictOf(String output, int exit) {
        // Unknown nonzero exits are opaque, never presume fit.
        switch (exit) {
            case 0 -> { return Preflight.PASSED; }
            case 5 -> { return Preflight.failed("dlss5PreflightUnchanged"); }
            case 3 -> { return Preflight.failed("dlss5PreflightGpu"); }
            case 4 -> { return Preflight.failed("dlss5PreflightInvalid"); }
            case 124 -> { return Preflight.failed("dlss5PreflightTimeout"); }
            default -> { }
        }

        // Several reports can arrive before one API call finally returns. The last
        // `detail` is the one corresponding to the status.
        String detail = null;
        // A null output is treated as empty, which yields no detail.
        Matcher matcher = PROBE_DETAIL.matcher((output == null) ? "" : output);
        while (matcher.find()) detail = matcher.group(1).replaceAll("\\\\(.)", "$1");
        // Only exits of 10 and above carry a detail meant for the user; other codes fall back to
        // the exit number.
        if (exit >= 10 && detail != null && !detail.isBlank()) {
            // `detail` runs the full run log; only the verdict belongs in a warning title
            for (String diagnostics : new String[] {" [NGX ", " (last NGX log line"}) {
                int at = detail.indexOf(diagnostics);
                // Cut only when the marker is not at the start, so a detail is never made empty.
                if (at > 0) detail = detail.substring(0, at);
            }
            return new Preflight(false, null, detail);
        }
        // Example: exit 7 gives reason "dlss5PreflightExit" with detail "7".
        return new Preflight(false, "dlss5PreflightExit", String.valueOf(exit));
    }

    static List<String> probeCommand(Dlss5Bundle.Unpacked shipped, Path runtimeDirectory) {
        // Mutable copy, so the runtime arguments can be appended.
        List<String> command = new ArrayList<>(List.of(
                shipped.probe().toString(), "--bridge", shipped.bridge().toString(),
                "--bridge-sha256", shipped.bridgeSha256()));
        if (runtimeDirectory != null) {
            command.add("--runtime-dir");
            command.add(runtimeDirectory.toString());
        }
        return command;
    }
}
