package com.bellarex.psplay.video.desktop.renderer.d3d12;

import com.bellarex.streamutils.d3d12.D3D12Renderer;

import org.tinylog.Logger;

/**
 * The NVIDIA facts the preference needs: what can be presented, not what is currently
 * opted in.
 *
 * <p>What a card can run is answered by the D3D12 renderer through
 * {@link D3D12Renderer#queryDlssCapabilities()}. Where that is not possible the answer is
 * "nothing": it only ever hides controls, never offers something that cannot run.</p>
 */
final class DlssCapabilities {

    private static volatile Integer bits;

    private DlssCapabilities() {
    }

    /** Queried once and cached. */
    static int get() {
        // One volatile read on the fast path; the lock is taken only until the first answer is
        // cached.
        Integer known = bits;
        if (known != null) return known;
        synchronized (DlssCapabilities.class) {
            // A failed query caches 0 too, so it is never retried this run.
            if (bits == null) bits = query();
            return bits;
        }
    }

    /** An NVIDIA card with tensor cores. */
    static boolean rtx(int caps) {
        // Both bits 1 and 2 must be set: an NVIDIA GPU with tensor cores.
        return all(caps, 3);
    }

    /** An NVIDIA Blackwell card - the hardware floor DLSS 5 needs. */
    static boolean rtx50(int caps) {
        // Bits 1 and 4: an NVIDIA GPU that is Blackwell.
        return all(caps, 5);
    }

    private static int query() {
        if (!D3D12Support.isOffered()) {
            // Without the D3D12 renderer there is no native side to ask.
            return 0;
        }
        int gpu = ask();
        boolean rtx = rtx(gpu);
        boolean rtx50 = rtx50(gpu);
        if (rtx) {
            Dlss45Support.configure();
            RtxVideoSupport.configure();
        }
        if (rtx50) Dlss5Support.configure();
        // Configuring names the bundles to the renderer, so ask again; skip the round trip
        // when nothing was configured.
        int caps = (!rtx && !rtx50) ? gpu : ask();
        Logger.info("[DlssCapabilities]: NVIDIA GPU {}, tensor cores {}, Blackwell {}, DLSS 4.5 provider {} and runtime {}, RTX Video provider {} and runtime {}, DLSS 5 provider {} and bridge {}",
                has(caps, 1),
                has(caps, 2),
                has(caps, 4),
                has(caps, 8),
                has(caps, 16),
                has(caps, 128),
                has(caps, 256),
                has(caps, 32),
                has(caps, 64));
        return caps;
    }

    private static int ask() {
        try {
            return D3D12Renderer.queryDlssCapabilities();
        } catch (Throwable t) {
            Logger.warn(t, "[DlssCapabilities]: the renderer could not say what DLSS can run here");
            return 0;
        }
    }

    /** Whether every bit of {@code bits} is set in {@code caps}. */
    private static boolean all(int caps, int bits) {
        return (caps & bits) == bits;
    }

    private static String has(int caps, int bit) {
        return (caps & bit) != 0 ? "yes" : "no";
    }
}
