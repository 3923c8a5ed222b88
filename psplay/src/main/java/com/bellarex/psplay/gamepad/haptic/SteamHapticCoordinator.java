package com.bellarex.psplay.gamepad.haptic;

import com.bellarex.psplay.gamepad.SteamDeviceIds;
import com.bellarex.streamutils.hid.HidApiManager;
import com.bellarex.streamutils.hid.SteamController;
import com.bellarex.streamutils.hid.Steamdeck;

import org.tinylog.Logger;

/**
 * Owns the haptic renderer for the single physical Steam device feeding this application.
 *
 * <p>Only one pad owns the renderer at a time; another pad may take it over only after the owner
 * has not asked for it for {@link #OWNERSHIP_IDLE_NANOS}.
 */
public final class SteamHapticCoordinator {

    /** The Steam controller cannot be probed more often than this. */
    private static final long PROBE_BACKOFF_NANOS = 500_000_000L;

    /** A non-owning pad may claim the device once the owner has not been served for this long. */
    private static final long OWNERSHIP_IDLE_NANOS = 1_000_000_000L;

    private final HidApiManager hidApiManager;

    private SteamHapticRenderer renderer;
    private int rendererPadIndex = -1;
    private int rendererVendorId = -1;
    private int rendererProductId = -1;
    private long lastServedNanos = 0L;
    private long lastProbeNanos = 0L;
    private boolean disposed = false;

    public SteamHapticCoordinator(HidApiManager hidApiManager) {
        this.hidApiManager = hidApiManager;
    }

    /**
     * Returns the renderer this pad may feed, or null when it must not play audio - another pad
     * owns the Steam device, the pad is not a Steam pad, or no device can be acquired.
     */
    public synchronized SteamHapticRenderer rendererFor(int padIndex, int vendorId, int productId) {
        if (hidApiManager == null || disposed) return null;
        boolean steamPad = SteamDeviceIds.hasTrackpads(vendorId, productId);
        long now = System.nanoTime();

        if (renderer != null) {
            // The owner keeps the renderer only while its product ids stay the same and it is
            // still a Steam pad.
            if (rendererPadIndex == padIndex) {
                if (steamPad && rendererVendorId == vendorId && rendererProductId == productId) {
                    lastServedNanos = now;
                    return renderer;
                }
                // The pad changed product: the opened device is no longer the one to render.
                releaseRenderer();
            } else {
                // A second pad gets null while the owner was served within the last second, and
                // takes over after that.
                if (now - lastServedNanos < OWNERSHIP_IDLE_NANOS) {
                    return null; // another pad is actively rendering - single-owner policy
                }
                // The idle owner loses the renderer even when the new pad then fails to acquire a
                // device.
                releaseRenderer(); // the previous owner stopped asking - hand the device over
            }
        }
        if (!steamPad) return null;

        SteamHapticTarget target = findTarget(vendorId, productId);
        if (target == null) return null;
        renderer = new SteamHapticRenderer(target);
        rendererPadIndex = padIndex;
        rendererVendorId = vendorId;
        rendererProductId = productId;
        lastServedNanos = now;
        return renderer;
    }

    /** Releases the renderer; nothing may be acquired afterwards. */
    public synchronized void dispose() {
        disposed = true;
        releaseRenderer();
    }

    private SteamHapticTarget findTarget(int vendorId, int productId) {
        // Valve vendor id with the Steam Deck product id.
        if (vendorId == 10462 && productId == 4613) {
            Steamdeck deck = hidApiManager.getSteamDeckDevice();
            if (deck == null || !deck.openDeviceIfClosed(true)) return null;
            return SteamHapticTarget.of(deck);
        }
        // Use the already known controller; otherwise resolve one, no more often than the backoff.
        SteamController controller = hidApiManager.getSteamController();
        // Only resolving a new controller is rate limited; an already known controller is used at
        // once.
        if (controller == null) {
            long now = System.nanoTime();
            if (now - lastProbeNanos < PROBE_BACKOFF_NANOS) return null;
            lastProbeNanos = now;
            controller = hidApiManager.resolveSteamController();
        }
        if (controller == null) return null;
        return SteamHapticTarget.of(controller);
    }

    private void releaseRenderer() {
        if (renderer == null) return;
        try {
            renderer.dispose();
        } catch (Throwable t) {
            // The owner is forgotten regardless.
            Logger.error(t, "[Steam haptics]: failed to dispose the haptic renderer");
        }
        // Cleared after dispose, even when dispose throws, so a failed dispose never blocks a new
        // owner.
        renderer = null;
        rendererPadIndex = -1;
        rendererVendorId = -1;
        rendererProductId = -1;
    }
}
