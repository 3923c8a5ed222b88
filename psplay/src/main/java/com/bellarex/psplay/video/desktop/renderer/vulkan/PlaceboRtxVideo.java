package com.bellarex.psplay.video.desktop.renderer.vulkan;

import com.bellarex.placebo.PlaceboManager;
import com.bellarex.psplay.preference.enumeration.RtxVideoSetting;
import com.bellarex.psplay.video.desktop.renderer.d3d12.RtxVideoSupport;
import com.bellarex.streamutils.d3d12.D3D12Renderer;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

/**
 * RTX Video on the libplacebo path: hands the settings to the libplacebo native,
 * steers the split line and logs the counters every ten seconds.
 */
final class PlaceboRtxVideo
{
    private static final String TAG = "VulkanRendererBackend";
    private static final long LOG_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(10);

    /**
     * Set once RTX Video has been handed to libplacebo, so a later apply without
     * an api still reaches the native to switch it off again.
     */
    private static volatile boolean handedOver;

    private final PlaceboManager placebo;
    private boolean on;
    /**
     * NaN never equals any float, so the first real split position always goes to the native.
     */
    private float splitXApplied = Float.NaN;
    private long loggedAtNanos;
    private double[] stats;

    PlaceboRtxVideo(final PlaceboManager placebo)
    {
        this.placebo = placebo;
    }

    /**
     * Returns whether RTX Video is on afterwards. With no request, or no Vulkan api in the native,
     * the api is zero and the call only switches off a feature handed over before.
     */
    boolean apply(final boolean requested, final Map<RtxVideoSetting, Float> values)
    {
        final long api = requested ? D3D12Renderer.rtxVideoVulkanApi() : 0L;
        if (requested && api == 0L)
            Logger.info("[{}]: RTX Video not started, this streamutils native has none for Vulkan", TAG);
        // Nothing to clear while RTX Video was never handed to libplacebo.
        if (api == 0 && !handedOver)
            return false;

        // The settings are read even when switching off, because the native call takes them in
        // every case.
        final int quality = RtxVideoSupport.qualityOf(values);
        final int target = RtxVideoSupport.targetOf(values);
        final int hdrMode = RtxVideoSupport.hdrModeOf(values);
        final boolean split = RtxVideoSupport.splitLineByMouse(values);

        try
        {
            placebo.plSetRtxVideo(api, api != 0, quality, target, hdrMode, split);
        }
        catch (final UnsatisfiedLinkError ule)
        {
            // An older native lacks the RTX Video symbols: only the feature goes.
            Logger.warn("[{}]: RTX Video needs a newer libplacebo native, the stream goes without it", TAG);
            return false;
        }

        // A zero api passed to plSetRtxVideo switches the feature off again.
        on = api != 0;
        // The flag gates onFrame, so a failed or zero apply stops both split steering and stats
        // logging.
        if (on)
        {
            // handedOver is static and never cleared here, so every later apply, on any instance,
            // still reaches the native.
            handedOver = true;
            Logger.info("[{}]: RTX Video requested", TAG);
            RtxVideoSupport.logApplied(quality, target, hdrMode, split);
        }
        return on;
    }

    void onFrame(final float splitX)
    {
        if (!on)
            return;

        // Only a changed split position goes to the native; NaN means there is no
        // split to steer.
        if (!Float.isNaN(splitX) && splitX != splitXApplied)
        {
            splitXApplied = splitX;
            placebo.plSetRtxVideoSplitX(splitX);
        }

        final long now = System.nanoTime();
        // A zero loggedAtNanos logs on the first frame; after that it logs at most once every
        // LOG_INTERVAL_NANOS.
        if (loggedAtNanos == 0L || now - loggedAtNanos >= LOG_INTERVAL_NANOS)
        {
            loggedAtNanos = now;

            // The buffer is allocated once, on the first log, and reused after that.
            if (stats == null)
                stats = new double[60];
            // The counters are logged only when the native reports at least 60 values, so a short
            // or failed read writes nothing.
            if (placebo.plGetRtxVideoStats(stats) >= 60)
                RtxVideoSupport.logState(TAG, stats);
        }
    }

}
