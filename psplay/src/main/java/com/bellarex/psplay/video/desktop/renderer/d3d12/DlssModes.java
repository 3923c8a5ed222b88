package com.bellarex.psplay.video.desktop.renderer.d3d12;

import com.bellarex.psplay.preference.enumeration.NeuralRendering;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Which DLSS modes this machine can switch between - and which of them the app actually
 * offers in the preference menu.
 *
 * <p>{@link #available} is where the menu gets its entries, and it also decides what
 * {@link #effective} will let run, because the two must not diverge.</p>
 */
public final class DlssModes {

    private static final AtomicBoolean WARMED_UP = new AtomicBoolean();

    private DlssModes() {
    }

    /** The modes worth offering on this machine, Off first - the menu's entries in order. */
    public static List<NeuralRendering> available() {
        return available(Dlss45Support.isOffered(), RtxVideoSupport.isOffered(), Dlss5Support.isOffered());
    }

    /** The policy, testable without a card. */
    static List<NeuralRendering> available(boolean dlss45, boolean rtxVideo, boolean dlss5) {
        // Off is always first, so the list is never empty and index 0 is always a safe choice.
        List<NeuralRendering> modes = new ArrayList<>(4);
        modes.add(NeuralRendering.OFF);
        if (dlss45) modes.add(NeuralRendering.DLSS4_5);
        if (rtxVideo) modes.add(NeuralRendering.RTX_VIDEO);
        // DLSS 5 is experimental and listed last.
        if (dlss5) modes.add(NeuralRendering.DLSS5_EXPERIMENTAL);
        // Read-only, so callers cannot change the menu's entries.
        return Collections.unmodifiableList(modes);
    }

    /** What "turning on neural rendering" turns on by itself: DLSS 4.5, else DLSS 5, else Off. */
    public static NeuralRendering defaultMode() {
        return defaultMode(Dlss45Support.isOffered(), Dlss5Support.isOffered());
    }

    static NeuralRendering defaultMode(boolean dlss45, boolean dlss5) {
        if (dlss45) return NeuralRendering.DLSS4_5;
        return dlss5 ? NeuralRendering.DLSS5_EXPERIMENTAL : NeuralRendering.OFF;
    }

    /**
     * The mode that will actually run for a stored value: the stored mode if it is still
     * offered, Off otherwise.
     */
    public static NeuralRendering effective(NeuralRendering stored) {
        return effective(stored, available());
    }

    static NeuralRendering effective(NeuralRendering stored, List<NeuralRendering> available) {
        // The same list the menu shows, so a mode the menu lacks can never run.
        return stored != null && available.contains(stored) ? stored : NeuralRendering.OFF;
    }

    /**
     * Like {@link #effective}, but DLSS 5 additionally goes through {@link Dlss5Support#wanted}.
     */
    public static NeuralRendering wanted(NeuralRendering stored) {
        NeuralRendering mode = effective(stored);
        // Only DLSS 5 gets the extra runtime and preflight checks.
        return mode == NeuralRendering.DLSS5_EXPERIMENTAL ? Dlss5Support.wanted(mode) : mode;
    }

    /** Whether the menu has anything besides Off. */
    public static boolean anyOffered() {
        // Off is always present, so more than one entry means a real choice.
        return available().size() > 1;
    }

    // -- warm-up

    /**
     * Runs {@link #available()} once on a daemon thread, so the capability query is done
     * before the menu needs it.
     */
    public static void warmUp() {
        // Only the first call starts a thread.
        if (!WARMED_UP.compareAndSet(false, true)) return;
        Thread thread = new Thread(DlssModes::available, "dlss-capabilities");
        thread.setDaemon(true);
        thread.start();
    }
}
