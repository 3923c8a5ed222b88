package com.bellarex.psplay.video.desktop.renderer.d3d12;

import com.bellarex.psplay.preference.enumeration.RtxVideoSetting;
import com.bellarex.psplay.util.AppPathUtil;
import com.bellarex.streamutils.d3d11.D3D11Renderer;
import com.bellarex.streamutils.d3d12.D3D12Renderer;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tinylog.Logger;

/**
 * RTX Video Super Resolution: decides whether it is offered, unpacks its
 * runtime once and applies the user's controls to the DirectX renderers.
 *
 * <p>HDR streams run through RTX Video only experimentally, as PQ; otherwise
 * they are shown without it. Which one a stream gets is a user setting.
 */
public final class RtxVideoSupport {

    /** The debug view's fixed split position. */
    private static final int DEBUG_VIEW_SPLIT = 3;

    private static final String[] QUALITY_NAMES = {
            "automatic", "low", "medium", "high", "ultra"};
    private static final String[] TARGET_NAMES = {"window size", "stream size"};

    private static final AtomicBoolean LOGGED_UNAVAILABLE = new AtomicBoolean();

    private static final Object CONFIGURE_LOCK = new Object();

    /** The id handed to the RTX Video runtime's configuration. */
    private static final String ENTRY_POINT = "00000000-0000-0000-0000-000000000000";

    /** Set once the runtime unpack has been attempted. */
    private static volatile boolean configured;

    private RtxVideoSupport() {
    }

    /**
     * Whether this machine runs RTX Video: the D3D12 path is offered, the
     * build runs on Windows x64 and the renderer accepts the detected
     * capabilities. Logs once when it is not offered.
     */
    public static boolean isOffered() {
        // The cheap platform checks come first, so off Windows x64 or without D3D12 the
        // capabilities are never queried and nothing is logged.
        if (!D3D12Support.isOffered() || !isWindowsX64()) {
            return false;
        }
        int capabilities = DlssCapabilities.get();
        boolean offered = D3D12Renderer.rtxVideoSupported(capabilities);
        // compareAndSet lets only the first failing call log, even when several threads ask at
        // once. Later calls stay silent, whatever the capabilities.
        if (!offered && LOGGED_UNAVAILABLE.compareAndSet(false, true)) {
            Logger.info("[RtxVideoSupport]: RTX Video not offered (capabilities 0x{})",
                    Integer.toHexString(capabilities));
        }
        return offered;
    }

    /** Whether the Vulkan reconstruct path applies here: RTX Video offered
     *  and the Vulkan NGX facility connected. */
    public static boolean isOfferedOnVulkan() {
        // A zero handle means the Vulkan NGX facility is not connected. This check runs only after
        // isOffered, so it is skipped when RTX Video is not offered.
        return isOffered() && D3D12Renderer.rtxVideoVulkanApi() != 0L;
    }

    /**
     * Unpacks the shipped runtime and hands it to the renderer, once per
     * process.
     */
    static void configure() {
        // This volatile read is the fast path of double-checked locking. The second check under
        // the lock stops two threads that both saw false from unpacking twice.
        if (configured) {
            return;
        }
        synchronized (CONFIGURE_LOCK) {
            if (configured) {
                return;
            }
            try {
                NvidiaRuntimeBundle.Unpacked unpacked = RtxVideoBundle.unpack(
                        AppPathUtil.getRtxVideoDir().resolve("Runtime"));
                if (unpacked == null) {
                    Logger.info("[RtxVideoSupport]: this build ships no RTX Video runtime");
                } else {
                    D3D12Renderer.configureRtxVideo(unpacked.directory().toString(),
                            unpacked.sha256(), ENTRY_POINT,
                            AppPathUtil.getRtxVideoDir().resolve("NGX").toString());
                    Logger.info("[RtxVideoSupport]: runtime {}", unpacked.runtime());
                }
            } catch (IOException | RuntimeException e) {
                Logger.warn(e, "[RtxVideoSupport]: could not unpack the RTX Video runtime");
            }
            // Set even when the unpack threw or shipped nothing, so a failed attempt is never
            // retried in this process.
            configured = true;
        }
    }

    /** Applies the whole control set to a D3D12 renderer. */
    public static void applySettings(D3D12Renderer renderer, Map<RtxVideoSetting, Float> settings) {
        int quality = qualityOf(settings);
        int target = targetOf(settings);
        int hdrMode = hdrModeOf(settings);
        renderer.setRtxVideoControls(quality, target, hdrMode);
        // The D3D12 renderer takes the split view separately from the controls. It is only ever
        // switched on here, so turning the setting off does not reset an earlier split.
        boolean splitLine = splitLineByMouse(settings);
        if (splitLine) {
            // Fixed debug-view split position.
            renderer.setTemporalOption(1, DEBUG_VIEW_SPLIT);
        }
        logApplied(quality, target, hdrMode, splitLine);
    }

    /** Applies the whole control set to a DirectX 11 renderer. */
    public static void applySettings(D3D11Renderer renderer, Map<RtxVideoSetting, Float> settings) {
        int quality = qualityOf(settings);
        int target = targetOf(settings);
        int hdrMode = hdrModeOf(settings);
        boolean splitLine = splitLineByMouse(settings);
        // The D3D11 path always passes true for enabling and takes the split flag in the same
        // call.
        renderer.setRtxVideo(true, quality, target, hdrMode, splitLine);
        logApplied(quality, target, hdrMode, splitLine);
    }

    /** The marker both DirectX paths share. */
    public static void logApplied(int quality, int target, int hdrMode, boolean splitLine) {
        Logger.info("[RtxVideoSupport]: quality {}, target {}, HDR streams {}{}",
                nameOf(QUALITY_NAMES, quality),
                nameOf(TARGET_NAMES, target),
                hdrMode == 1
                        ? "through RTX Video as PQ (experimental, outside NVIDIA's support)"
                        : "shown without it",
                splitLine
                        ? ", split view: a mouse press or drag above the button strip moves its line"
                        : "");
    }

    /**
     * Logs one heartbeat of the RTX Video stats slots: status, the upscale
     * sizes, whether HDR feeds as PQ, the quality, frames evaluated, bypassed
     * and failed, and the VSR time percentiles.
     */
    public static void logState(String backend, double[] s) {
        // Needs at least 60 slots because the highest index read is 59 or below (57 is the applied
        // quality). A null or shorter array logs nothing rather than failing.
        if (s == null || s.length < 60) {
            return;
        }
        // Logs the quality the renderer reports it applied, not the one requested, so the two can
        // differ in the log.
        int applied = (int) s[57];
        Logger.info("[{}]: RTX Video {}: {}x{} to {}x{} {}, quality {}, "
                        + "{} evaluated, {} bypassed (HDR), {} failed, VSR {} / {} ms (p50 / p95)",
                backend,
                D3D12Renderer.neuralStatusName((int) s[1]),
                (long) s[32], (long) s[33],
                (long) s[55], (long) s[56],
                s[34] > 0.0d ? "HDR as PQ (experimental)" : "SDR",
                nameOf(QUALITY_NAMES, applied),
                (long) s[2], (long) s[3], (long) s[8],
                String.format("%.2f", s[15]), String.format("%.2f", s[16]));
    }

    /** 0 keeps the stream SDR, 1 feeds it as PQ. */
    public static int hdrModeOf(Map<RtxVideoSetting, Float> settings) {
        return runsOnHdr(settings) ? 1 : 0;
    }

    /** Whether HDR streams run through RTX Video. */
    public static boolean runsOnHdr(Map<RtxVideoSetting, Float> settings) {
        return valueOf(settings, RtxVideoSetting.HDR) != 0.0f;
    }

    /** The upscale quality index, 0 being automatic. */
    public static int qualityOf(Map<RtxVideoSetting, Float> settings) {
        // The cast truncates the snapped choice value, so a choice of 2.0 gives index 2, "medium".
        return (int) valueOf(settings, RtxVideoSetting.QUALITY);
    }

    /** The upscale target index, 0 being the window size. */
    public static int targetOf(Map<RtxVideoSetting, Float> settings) {
        return (int) valueOf(settings, RtxVideoSetting.TARGET);
    }

    /** Whether the picker runs the split view. */
    public static boolean splitLineByMouse(Map<RtxVideoSetting, Float> settings) {
        return valueOf(settings, RtxVideoSetting.SPLIT_VIEW) != 0.0f;
    }

    /** A setting's value snapped to its choice, the default when absent. */
    private static float valueOf(Map<RtxVideoSetting, Float> settings, RtxVideoSetting setting) {
        // A null map and a missing key both fall back to the setting's default. The value is then
        // snapped to one of its choices, so free-form floats never reach the renderer.
        Float value = settings == null ? null : settings.get(setting);
        return setting.choiceOf(value == null ? setting.defaultValue() : value).value();
    }

    /**
     * Out-of-range indices print as their number, so a new quality level still logs rather than
     * throwing.
     */
    private static String nameOf(String[] names, int value) {
        return value >= 0 && value < names.length ? names[value] : String.valueOf(value);
    }

    private static boolean isWindowsX64() {
        // Both common spellings of the x64 arch name are accepted. A missing property gives an
        // empty string, which matches neither.
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        return arch.equals("amd64") || arch.equals("x86_64");
    }
}
