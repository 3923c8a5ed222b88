/*
 * Decides whether DLSS 4.5 super resolution can be offered, registers a bundled runtime with the
 * renderer once, and pushes stored preferences into a live renderer. isOffered requires D3D12
 * support, a 64-bit x86 architecture and a capability mask from DlssCapabilities that the renderer
 * accepts. configure must finish before the runtime is usable; it uses double-checked locking on a
 * volatile flag, so the unpack runs at most once per process. applySettings resolves each
 * preference through valueOf and then sends the preset, target and sharpness to the renderer.
 */
package com.bellarex.psplay.video.desktop.renderer.d3d12;

import com.bellarex.psplay.preference.enumeration.Dlss45Setting;
import com.bellarex.psplay.util.AppPathUtil;
import com.bellarex.streamutils.d3d12.D3D12Renderer;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tinylog.Logger;

/** The DLSS 4.5 path through Streamutils' D3D12 renderer. */
public final class Dlss45Support {
    static final String NGX_PROJECT_ID = "YOUR_NGX_PROJECT_ID";

    /** Debug-view value that shows the split view. */
    private static final int DEBUG_VIEW_SPLIT = 3;

    /**
     * Indexed by the resolved MODEL value; nameOf prints the bare number for any index outside
     * this array.
     */
    private static final String[] MODEL_NAMES = { "automatic", "DLSS 4.5", "DLSS 4" };

    private static final String[] TARGET_NAMES = {
            "window size", "stream size", "at most 1440p", "at most 2160p" };

    /**
     * Lets only the first refusal be logged, however often isOffered is polled.
     */
    private static final AtomicBoolean LOGGED_UNAVAILABLE = new AtomicBoolean();
    private static final Object CONFIGURE_LOCK = new Object();
    /**
     * Being volatile lets the unlocked check in configure see the flag set inside the lock.
     */
    private static volatile boolean configured;

    private Dlss45Support() {
    }

    /** Whether DLSS 4.5 Super Resolution is offered on this Windows x64 device. */
    public static boolean isOffered() {
        if (!D3D12Support.isOffered() || !isWindowsX64()) {
            return false;
        }
        int capabilities = DlssCapabilities.get();
        boolean offered = D3D12Renderer.superResolutionSupported(capabilities);
        // Only the caller whose compareAndSet flips false to true logs, so concurrent callers
        // still produce one line.
        if (!offered && LOGGED_UNAVAILABLE.compareAndSet(false, true)) {
            Logger.info("[Dlss45Support]: DLSS 4.5 not offered (capabilities 0x{})",
                    Integer.toHexString(capabilities));
        }
        return offered;
    }

    /**
     * Unpacks this build's DLSS 4.5 runtime bundle, if any, and registers it. Registers nothing on
     * builds that ship none. Runs only once.
     */
    static void configure() {
        if (configured) {
            return;
        }
        synchronized (CONFIGURE_LOCK) {
            // Checked again because another thread may have configured while this one waited for
            // the lock.
            if (configured) {
                return;
            }
            try {
                NvidiaRuntimeBundle.Unpacked shipped = Dlss45Bundle.unpack(AppPathUtil.getDlss45Dir().resolve("Runtime"));
                if (shipped == null) {
                    Logger.info("[Dlss45Support]: this build ships no DLSS 4.5 runtime");
                } else {
                    D3D12Renderer.configureSuperResolution(shipped.directory().toString(),
                            shipped.sha256(),
                            NGX_PROJECT_ID,
                            AppPathUtil.getDlss45Dir().resolve("NGX").toString());
                    Logger.info("[Dlss45Support]: runtime {}", shipped.runtime());
                }
            } catch (IOException | RuntimeException e) {
                Logger.warn(e, "[Dlss45Support]: could not unpack the DLSS 4.5 runtime");
            }
            // Set even after a caught failure, so a failed unpack is logged once and not retried.
            configured = true;
        }
    }

    /** Applies the DLSS 4.5 preferences to an active renderer. */
    public static void applySettings(D3D12Renderer renderer, Map<Dlss45Setting, Float> settings) {
        // The resolved float is truncated to int, so a resolved 1.0 gives preset 1, which is
        // logged as "DLSS 4.5".
        int preset = presetOf(settings);
        int target = targetOf(settings);
        float sharpness = sharpnessOf(settings);

        renderer.setSuperResolutionControls(preset, target, sharpness);

        boolean split = splitLineByMouse(settings);
        if (split) {
            // Temporal option 1 selects the debug view.
            renderer.setTemporalOption(1, DEBUG_VIEW_SPLIT);
        }

        Logger.info("[Dlss45Support]: model {}, target {}, sharpening {}{}",
                nameOf(MODEL_NAMES, preset),
                nameOf(TARGET_NAMES, target),
                sharpness > 0 ? Math.round(sharpness * 100) + "%" : "off",
                split ? ", split view: a mouse press or drag above the button strip moves its line" : "");
    }

    static int presetOf(Map<Dlss45Setting, Float> settings) {
        return (int) valueOf(settings, Dlss45Setting.MODEL);
    }

    static int targetOf(Map<Dlss45Setting, Float> settings) {
        return (int) valueOf(settings, Dlss45Setting.TARGET);
    }

    static float sharpnessOf(Map<Dlss45Setting, Float> settings) {
        return valueOf(settings, Dlss45Setting.SHARPNESS);
    }

    /** Whether the split view is on. */
    public static boolean splitLineByMouse(Map<Dlss45Setting, Float> settings) {
        return valueOf(settings, Dlss45Setting.SPLIT_VIEW) != 0;
    }

    /** Resolves a stored choice, or the default when none is stored, to its offered value. */
    private static float valueOf(Map<Dlss45Setting, Float> settings, Dlss45Setting setting) {
        Float stored = settings == null ? null : settings.get(setting);
        // A null map or a missing entry falls back to the setting's default; either way the number
        // passes through choiceOf before its value is returned.
        return setting.choiceOf(stored == null ? setting.defaultValue() : stored).value();
    }

    private static String nameOf(String[] names, int value) {
        // A negative or too-large value such as 7 is printed as "7" rather than throwing.
        return value >= 0 && value < names.length ? names[value] : String.valueOf(value);
    }

    private static boolean isWindowsX64() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // Compares only the lower-cased os.arch property with the two common 64-bit x86 names.
        return arch.equals("amd64") || arch.equals("x86_64");
    }
}
