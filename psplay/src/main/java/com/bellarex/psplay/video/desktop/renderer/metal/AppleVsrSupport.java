package com.bellarex.psplay.video.desktop.renderer.metal;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.preference.RemotePreferenceModel;
import com.bellarex.psplay.preference.enumeration.AppleVsrSetting;
import com.bellarex.psplay.preference.enumeration.MetalSuperResolution;
import com.bellarex.psplay.preference.enumeration.Resolution;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.psplay.video.decoder.VideoRenderingType;
import com.bellarex.streamutils.metal.MetalRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import org.tinylog.Logger;

import oshi.PlatformEnum;

/**
 * What Apple's video scaler and noise filter can do for a stream size, and the plan the Metal renderer follows for a
 * stream.
 *
 * <p>All queries go to the native renderer and are scoped to one stream size; the answers are cached per size.
 */
public final class AppleVsrSupport {

    /** The scaler's Low latency mode. */
    private static final int LOW_LATENCY = 0;
    /** The scaler's High quality mode. */
    private static final int HIGH_QUALITY = 1;

    /**
     * How far past the factor the window needs High quality may go before Low latency is preferred.
     */
    private static final double HIGH_QUALITY_OVERSHOOT = 1.5;

    /** The stream sizes the offered heights are checked at. */
    private static final Resolution[] STREAM_RESOLUTIONS = {Resolution.LOW, Resolution.STANDARD, Resolution.HIGH, Resolution.BEST};

    private static final Map<Long, Capabilities> CAPABILITIES = new ConcurrentHashMap<>();

    /** The renderer's live label for the overlay. Null until one is set. */
    private static volatile String liveLabel;

    private AppleVsrSupport() {
    }

    /**
     * @param flags             capability bits reported by {@link MetalRenderer}
     * @param lowLatencyScales  scale factors Low latency accepts; empty if it would not start at this size
     * @param highQualityScales scale factors High quality accepts; empty if it would not start at this size
     */
    public record Capabilities(int flags, float[] lowLatencyScales, float[] highQualityScales) {

        public static final Capabilities NONE = new Capabilities(0, new float[0], new float[0]);

        public Capabilities {
            // The arrays are copied in and copied out by scales(), so callers cannot change cached
            // capabilities. Null turns into an empty array.
            lowLatencyScales = lowLatencyScales == null ? new float[0] : lowLatencyScales.clone();
            highQualityScales = highQualityScales == null ? new float[0] : highQualityScales.clone();
        }

        /** True when the scaler exists in this build, on this macOS version and for this size, in the given mode. */
        public boolean offers(int mode) {
            if (mode == HIGH_QUALITY) {
                // High quality needs both bits of 72 (8 and 64). Bit 8 is the one describe() reads
                // as "supported on this Mac"; the other decides whether it is offered at all. If
                // the scaler gives no factor for this size, it is not offered.
                return has(72) && highQualityScales.length > 0;
            }
            // Low latency likewise needs both bits of 20 (4 and 16). When describe() finds bit 4
            // and some factors but no offer, it reports that the mode rejects the decoder's 8-bit
            // frames.
            return has(20) && lowLatencyScales.length > 0;
        }

        /** True when the given mode is offered and also takes 10-bit frames. */
        public boolean takesHdr(int mode) {
            // 10-bit support is bit 128 for High quality and bit 32 for Low latency. It only
            // counts when the mode is also offered.
            return offers(mode) && has(mode == HIGH_QUALITY ? 128 : 32);
        }

        public float[] scales(int mode) {
            return (mode == HIGH_QUALITY ? highQualityScales : lowLatencyScales).clone();
        }

        /** True when any mode is offered. */
        public boolean any() {
            return offers(LOW_LATENCY) || offers(HIGH_QUALITY);
        }

        /** True when the noise filter is available and takes this size. */
        public boolean offersNoiseFilter() {
            // Needs both bits of 768 (256 and 512). Bit 256 alone means the filter exists on this
            // Mac; the 512 half ties the answer to this size.
            return has(768);
        }

        /** True when the noise filter is offered and also takes the 10-bit frames of an HDR stream. */
        public boolean noiseFilterTakesHdr() {
            // Bit 1024 only counts together with the full noise filter offer.
            return offersNoiseFilter() && has(1024);
        }

        private boolean has(int bits) {
            // Every bit in the mask must be set, not just one of them.
            return (flags & bits) == bits;
        }
    }

    /**
     * Why an Apple processor is not offered, for the pane's caption.
     */
    public enum Unavailable {
        /** Only the Metal renderer runs the Apple processors. */
        NEEDS_METAL,
        /** The native library does not contain the Apple processors. */
        NOT_IN_BUILD,
        /** The running macOS is older than macOS 26. */
        NEEDS_MACOS_26,
        /** The processor is not supported on this Mac. */
        NOT_ON_THIS_MAC,
        /** The processor is supported here, but not for this stream's size. */
        NOT_AT_THIS_RESOLUTION
    }

    /** What the noise filter will do for a stream, decided before it starts so the pane can say so. */
    public record NoiseFilterPlan(boolean runs, String reason) {

        public static final NoiseFilterPlan OFF = new NoiseFilterPlan(false, null);
    }

    /**
     * What the Metal renderer will do for one stream at one window size.
     *
     * @param mode  the Apple mode that runs, or {@link #NONE} when MetalFX keeps the frames
     * @param scale the factor of that mode, or 0 when the renderer draws the stream 1:1
     */
    public record Plan(int mode, float scale, boolean splitView, String reason) {

        public static final int NONE = -1;

        /** True when the Apple scaler produces the frames the renderer draws. */
        public boolean runsScaler() {
            return mode >= 0;
        }

        /** True when the factor is above 1, so MetalFX would upscale. */
        public boolean metalFx() {
            return scale > 1f;
        }
    }

    /** What the one-time start of the Apple processors is doing, see {@link #preparation()}. */
    public record Preparation(int state, double startMs, String error) {
    }

    /** One processor's model, see {@link #model(int, int, int)}. */
    public record Model(int status, float fraction, String error) {
    }

    /** The capabilities for a stream size, cached per size. Empty off macOS and without a stream shape. */
    public static Capabilities capabilities(int streamWidth, int streamHeight) {
        if (!PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM) || streamWidth <= 0 || streamHeight <= 0) {
            return Capabilities.NONE;
        }
        // Width goes in the high 32 bits and height in the low 32, so each width and height pair
        // gets its own key. The mask keeps a height from sign-extending into the width bits; both
        // are positive here anyway.
        long key = ((long) streamWidth << 32) | (streamHeight & 0xffffffffL);
        // Each size is queried from the native side and logged only once. Later calls, including
        // the ones that build the height lists, reuse the cached answer.
        return CAPABILITIES.computeIfAbsent(key, ignored -> query(streamWidth, streamHeight));
    }

    /** True when the renderer is Metal and the scaler is offered at this stream size. */
    public static boolean offeredFor(VideoRenderingType renderer, int streamWidth, int streamHeight) {
        return Objects.equals(VideoRenderingType.METAL, renderer) && capabilities(streamWidth, streamHeight).any();
    }

    /** True when Apple VSR takes the stream, so the MetalFX upscaling setting does not apply. */
    public static boolean overrulesMetalFx(RemotePreferenceModel model, int streamWidth, int streamHeight, boolean hdr) {
        return model != null
                && model.isAppleVsrOn()
                && offeredFor(model.getVideoRenderingType(), streamWidth, streamHeight)
                && takesStream(model.getAppleVsrSettings(), capabilities(streamWidth, streamHeight), hdr);
    }

    /**
     * Whether the scaler takes a stream: any SDR stream it is offered for, and an HDR stream only while its HDR
     * setting is on and a mode takes 10-bit frames.
     */
    static boolean takesStream(Map<AppleVsrSetting, Float> settings, Capabilities capabilities, boolean hdr) {
        if (!capabilities.any()) {
            return false;
        }
        if (!hdr) {
            return true;
        }
        // This check comes after the SDR return, so the HDR setting never affects SDR streams.
        if (valueOf(settings, AppleVsrSetting.HDR) == 0f) {
            return false;
        }
        int wanted = effectiveMode(valueOf(settings, AppleVsrSetting.MODE), capabilities);
        // An HDR stream is still taken when only Low latency takes 10-bit frames. plan() falls
        // back to Low latency in that case.
        return capabilities.takesHdr(wanted) || capabilities.takesHdr(LOW_LATENCY);
    }

    /** True when the noise filter's toggle is on, the renderer is Metal and the filter takes this stream size. */
    public static boolean noiseFilterWanted(RemotePreferenceModel model, int streamWidth, int streamHeight) {
        return model != null
                && model.isAppleNoiseFilterOn()
                && Objects.equals(VideoRenderingType.METAL, model.getVideoRenderingType())
                && capabilities(streamWidth, streamHeight).offersNoiseFilter();
    }

    /** Why the scaler is not offered, or null when it is. */
    public static Unavailable scalerUnavailable(VideoRenderingType renderer, Capabilities capabilities) {
        Unavailable everything = unavailable(renderer, capabilities);
        if (everything != null) {
            return everything;
        }
        // Bits 4 and 8 are the per-mode "supported on this Mac" bits. Having neither is reported
        // before any size problem.
        if ((capabilities.flags() & 0xc) == 0) {
            return Unavailable.NOT_ON_THIS_MAC;
        }
        return capabilities.any() ? null : Unavailable.NOT_AT_THIS_RESOLUTION;
    }

    /** Why the noise filter is not offered, or null when it is. */
    public static Unavailable noiseFilterUnavailable(VideoRenderingType renderer, Capabilities capabilities) {
        Unavailable everything = unavailable(renderer, capabilities);
        if (everything != null) {
            return everything;
        }
        // Bit 256 is the noise filter's "on this Mac" bit, kept apart from the size-dependent 512.
        if ((capabilities.flags() & 0x100) == 0) {
            return Unavailable.NOT_ON_THIS_MAC;
        }
        return capabilities.offersNoiseFilter() ? null : Unavailable.NOT_AT_THIS_RESOLUTION;
    }

    private static Unavailable unavailable(VideoRenderingType renderer, Capabilities capabilities) {
        if (!Objects.equals(VideoRenderingType.METAL, renderer)) {
            return Unavailable.NEEDS_METAL;
        }
        // Bit 1 means the native library contains the processors, and bit 2 means macOS 26 or
        // later. The build is checked first.
        if ((capabilities.flags() & 1) == 0) {
            return Unavailable.NOT_IN_BUILD;
        }
        return (capabilities.flags() & 2) == 0 ? Unavailable.NEEDS_MACOS_26 : null;
    }

    /** The stream heights the scaler is offered at. */
    public static List<Integer> scalerHeights() {
        return offeredHeights(AppleVsrSupport::capabilities, Capabilities::any);
    }

    /** The stream heights a scaler mode is offered at. */
    public static List<Integer> modeHeights(int mode) {
        return offeredHeights(AppleVsrSupport::capabilities, capabilities -> capabilities.offers(mode));
    }

    /** The stream heights the noise filter is offered at. */
    public static List<Integer> noiseFilterHeights() {
        return offeredHeights(AppleVsrSupport::capabilities, Capabilities::offersNoiseFilter);
    }

    static List<Integer> offeredHeights(BiFunction<Integer, Integer, Capabilities> query, Predicate<Capabilities> offered) {
        List<Integer> heights = new ArrayList<>();
        for (Resolution resolution : STREAM_RESOLUTIONS) {
            int width = AppUtil.getWidthForResolution(resolution);
            int height = AppUtil.getHeightForResolution(resolution);
            // Every size goes through the cache, so this queries native once per resolution the
            // first time it runs.
            if (offered.test(query.apply(width, height))) {
                heights.add(height);
            }
        }
        return heights;
    }

    /** The chosen noise filter strength. */
    public static float noiseFilterStrength(Map<AppleVsrSetting, Float> settings) {
        return valueOf(settings, AppleVsrSetting.NOISE_FILTER_STRENGTH);
    }

    /** True when the noise filter's split view is on. */
    public static boolean noiseFilterSplitView(Map<AppleVsrSetting, Float> settings) {
        return valueOf(settings, AppleVsrSetting.NOISE_FILTER_SPLIT_VIEW) != 0f;
    }

    /** What the noise filter will do for a stream, as the pane describes it. */
    public static NoiseFilterPlan planNoiseFilter(boolean on, Capabilities capabilities, boolean hdr) {
        if (!on) {
            return NoiseFilterPlan.OFF;
        }
        if (!capabilities.offersNoiseFilter()) {
            return new NoiseFilterPlan(false, "it does not take this stream's size on this Mac");
        }
        if (hdr && !capabilities.noiseFilterTakesHdr()) {
            return new NoiseFilterPlan(false, "it does not take this HDR stream's 10-bit frames");
        }
        return new NoiseFilterPlan(true, null);
    }

    /**
     * The MetalFX mode a stream runs at: the user's choice while Apple VSR does not take the stream, disabled while it
     * does, so the frames are not scaled twice.
     */
    public static MetalSuperResolution metalSuperResolutionFor(RemotePreferenceModel model, int streamWidth, int streamHeight, boolean hdr) {
        if (model == null) {
            return MetalSuperResolution.DISABLED;
        }
        return overrulesMetalFx(model, streamWidth, streamHeight, hdr) ? MetalSuperResolution.DISABLED : model.getMetalSuperResolution();
    }

    /** The mode a stored choice actually runs: the stored one if offered, else Low latency, else High quality. */
    public static int effectiveMode(float stored, Capabilities capabilities) {
        // Any stored value that does not round to 1 counts as Low latency. For example, 0.4
        // becomes Low latency and 0.6 becomes High quality.
        int wanted = Math.round(stored) == HIGH_QUALITY ? HIGH_QUALITY : LOW_LATENCY;
        if (capabilities.offers(wanted)) {
            return wanted;
        }
        if (capabilities.offers(LOW_LATENCY)) {
            return LOW_LATENCY;
        }
        // When neither mode is offered this still returns Low latency, never NONE. Callers check
        // any() first.
        return capabilities.offers(HIGH_QUALITY) ? HIGH_QUALITY : LOW_LATENCY;
    }

    /** The stored factor if the scaler offers it, otherwise 0. */
    public static float effectiveScale(float stored, float[] offered) {
        return stored > 0f && contains(offered, stored) ? stored : 0f;
    }

    /**
     * Whether a factor writes noticeably more pixels than the window needs. False while any size is unknown.
     */
    static boolean overshoots(float scale, int streamWidth, int streamHeight, int windowWidth, int windowHeight) {
        if (streamWidth <= 0 || streamHeight <= 0 || windowWidth <= 0 || windowHeight <= 0) {
            return false;
        }
        // The factor that fits the stream into the window on the tighter axis. For example,
        // 1280x720 in a 3840x2160 window needs min(3, 3) = 3.
        double needed = Math.min((double) windowWidth / streamWidth, (double) windowHeight / streamHeight);
        // With the 0.02 slack, for a needed factor of 2, a factor above 3.02 overshoots. So 4x
        // overshoots and 3x does not.
        return scale > needed * HIGH_QUALITY_OVERSHOOT + 0.02;
    }

    /**
     * Picks the factor a mode runs at: a stored factor the scaler offers is kept; otherwise the smallest offered factor
     * that reaches the window's size, or the largest one when none does. With an unknown window size the smallest
     * offered factor is taken.
     */
    public static float chooseScale(float[] offered, float stored, int streamWidth, int streamHeight, int windowWidth, int windowHeight) {
        if (offered == null || offered.length == 0) {
            return 0f;
        }
        if (stored > 0f && contains(offered, stored)) {
            return stored;
        }
        // An unknown size gives needed = 0, so the first offered factor wins. That is only the
        // smallest if the native side lists factors in ascending order.
        double needed = streamWidth > 0 && streamHeight > 0 && windowWidth > 0 && windowHeight > 0
                ? Math.min((double) windowWidth / streamWidth, (double) windowHeight / streamHeight)
                : 0d;
        for (float factor : offered) {
            // The 0.02 tolerance lets a factor just below the needed one count. For example, 2x
            // still serves a needed 2.01.
            if (factor >= needed - 0.02) {
                return factor;
            }
        }
        // No factor reaches the window, so the last entry is taken.
        return offered[offered.length - 1];
    }

    /**
     * The full decision for a stream: whether the Apple scaler produces its frames, in which mode and at which factor,
     * and why another mode or MetalFX does instead.
     */
    public static Plan plan(Map<AppleVsrSetting, Float> settings, int streamWidth, int streamHeight, boolean hdr, int windowWidth, int windowHeight) {
        return plan(
                capabilities(streamWidth, streamHeight),
                settings,
                streamWidth,
                streamHeight,
                hdr,
                windowWidth,
                windowHeight,
                factor -> model(streamWidth, streamHeight, factor).status() == 2
        );
    }

    /** {@link #plan} over injected capabilities and model state. */
    static Plan plan(
            Capabilities capabilities,
            Map<AppleVsrSetting, Float> settings,
            int streamWidth,
            int streamHeight,
            boolean hdr,
            int windowWidth,
            int windowHeight,
            IntPredicate modelReady
    ) {
        if (!capabilities.any()) {
            return new Plan(Plan.NONE, 0f, false, String.format(Locale.ROOT, "not offered for %dx%d on this Mac", streamWidth, streamHeight));
        }

        float storedScale = valueOf(settings, AppleVsrSetting.SCALE);
        boolean split = valueOf(settings, AppleVsrSetting.SPLIT_VIEW) != 0f;
        int wanted = effectiveMode(valueOf(settings, AppleVsrSetting.MODE), capabilities);

        // With the HDR setting off, the plan still carries a factor so MetalFX can upscale at it.
        // Split view is dropped.
        if (hdr && valueOf(settings, AppleVsrSetting.HDR) == 0f) {
            return new Plan(
                    Plan.NONE,
                    chooseScale(capabilities.scales(wanted), storedScale, streamWidth, streamHeight, windowWidth, windowHeight),
                    false,
                    "HDR streams use MetalFX, its HDR setting is off"
            );
        }

        // Low latency is the fallback only while it is offered and, for HDR, takes 10-bit frames.
        boolean lowLatency = capabilities.offers(LOW_LATENCY) && (!hdr || capabilities.takesHdr(LOW_LATENCY));
        String reason = null;

        if (wanted == HIGH_QUALITY) {
            if (hdr && !capabilities.takesHdr(HIGH_QUALITY)) {
                reason = "High quality does not take this HDR stream's 10-bit frames";
            } else {
                float[] offered = capabilities.scales(HIGH_QUALITY);
                float scale = chooseScale(offered, storedScale, streamWidth, streamHeight, windowWidth, windowHeight);
                // An automatically chosen factor that writes far more than the window shows goes to Low latency
                // instead; a stored factor the scaler offers is kept.
                if (lowLatency && !contains(offered, storedScale) && overshoots(scale, streamWidth, streamHeight, windowWidth, windowHeight)) {
                    reason = String.format(
                            Locale.ROOT,
                            "High quality's %sx would write %dx%d for a %dx%d window",
                            format(scale),
                            Math.round(streamWidth * scale),
                            Math.round(streamHeight * scale),
                            windowWidth,
                            windowHeight
                    );
                } else {
                    // High quality only runs once its model for this factor is ready.
                    if (modelReady.test(Math.round(scale))) {
                        return new Plan(HIGH_QUALITY, scale, split, null);
                    }
                    reason = "High quality's components are not on this Mac yet";
                }
            }
        }

        // Reached with reason == null when Low latency was wanted from the start.
        if (lowLatency) {
            return new Plan(
                    LOW_LATENCY,
                    chooseScale(capabilities.scales(LOW_LATENCY), storedScale, streamWidth, streamHeight, windowWidth, windowHeight),
                    split,
                    reason == null ? null : reason + ", so Low latency"
            );
        }

        // Neither mode runs, so MetalFX keeps the frames.
        return new Plan(
                Plan.NONE,
                chooseScale(capabilities.scales(wanted), storedScale, streamWidth, streamHeight, windowWidth, windowHeight),
                false,
                reason != null ? reason + ", so MetalFX" : "the scaler does not take this HDR stream's 10-bit frames, so MetalFX"
        );
    }

    /**
     * The status-ring label for what the plan produces: the Apple VSR label only while the scaler runs and is active,
     * otherwise MetalFX when it upscales, or nothing.
     */
    public static String labelOf(Plan plan, int state) {
        // Only state 1, "active" in stateName, shows the Apple label. While the scaler is starting
        // or handed off, the label falls back to MetalFX or nothing.
        if (!plan.runsScaler() || state != 1) {
            return plan.metalFx() ? "MetalFX" : "";
        }
        return plan.mode() == HIGH_QUALITY ? "Apple VSR HQ" : "Apple VSR";
    }

    /**
     * The same label with the noise filter noted when it is active.
     */
    public static String withNoiseFilter(String label, boolean noiseFilterActive) {
        if (!noiseFilterActive) {
            return label;
        }
        // An empty or null label gives the noise filter label alone, with no leading " + ".
        return label == null || label.isEmpty() ? "Noise filter" : label + " + Noise filter";
    }

    /** The live label set by the renderer, or the fallback while none is set. */
    public static String overlayLabel(String fallback) {
        // The volatile field is read once, so the null check and the return see the same value.
        String label = liveLabel;
        return label != null ? label : fallback;
    }

    /** Called by the renderer with the scaler's current label. */
    static void setLiveLabel(String label) {
        liveLabel = label;
    }

    /**
     * Asks the native renderer to prepare the Apple processors for a stream and returns its answer.
     */
    public static boolean prepare(int mode, int streamWidth, int streamHeight, float scale, boolean hdr) {
        return MetalRenderer.prepareAppleVideoSuperResolution(mode, streamWidth, streamHeight, scale, hdr);
    }

    /** What the one-time loading of the Apple processors is doing right now, with its error once it failed. */
    public static Preparation preparation() {
        double[] startMs = new double[1];
        int state = MetalRenderer.appleVideoSuperResolutionPrepareStatus(startMs);
        // The error is only fetched in state 3, which stateName calls failure to start.
        return new Preparation(state, startMs[0], state == 3 ? MetalRenderer.appleVideoSuperResolutionPrepareError() : null);
    }

    /** The model state for a stream size and factor. */
    public static Model model(int streamWidth, int streamHeight, int scale) {
        float[] fraction = new float[1];
        int status = MetalRenderer.appleVideoSuperResolutionModelStatus(streamWidth, streamHeight, scale, fraction);
        // The error is fetched whatever the status, so it may be set even when the model is ready.
        return new Model(status, fraction[0], MetalRenderer.appleVideoSuperResolutionModelError());
    }

    /**
     * Starts the download of the model for a stream size and factor; progress belongs to {@link #model}.
     */
    public static boolean downloadModel(int streamWidth, int streamHeight, int scale) {
        boolean started = MetalRenderer.downloadAppleVideoSuperResolutionModel(streamWidth, streamHeight, scale);
        Logger.info(
                "[AppleVsrSupport]: the model download for {}x{} at {}x {}",
                streamWidth,
                streamHeight,
                scale,
                started ? "started" : "was not needed or could not start"
        );

        return started;
    }

    /** Logs what the plan does for a stream. */
    public static void logPlan(Plan plan, int streamWidth, int streamHeight, boolean hdr) {
        if (plan.runsScaler()) {
            Logger.info(
                    "[AppleVsrSupport]: {} at {}x for {}x{} {}{}{}",
                    modeName(plan.mode()),
                    format(plan.scale()),
                    streamWidth,
                    streamHeight,
                    hdr ? "HDR" : "SDR",
                    plan.splitView() ? ", split view: a mouse press or drag above the button strip moves its line" : "",
                    plan.reason() == null ? "" : " (" + plan.reason() + ")"
            );
        } else {
            Logger.info(
                    "[AppleVsrSupport]: no scaler for {}x{} {}: {}; {}",
                    streamWidth,
                    streamHeight,
                    hdr ? "HDR" : "SDR",
                    plan.reason(),
                    plan.metalFx() ? "MetalFX at " + format(plan.scale()) + "x" : "no upscaling"
            );
        }
    }

    /** The noise filter's half of {@link #logPlan}; nothing is logged while it is simply off. */
    public static void logNoiseFilterPlan(NoiseFilterPlan plan, int streamWidth, int streamHeight, boolean hdr, Map<AppleVsrSetting, Float> settings) {
        if (plan.runs()) {
            Logger.info(
                    "[AppleVsrSupport]: Noise filter for {}x{} {} at strength {}{}",
                    streamWidth,
                    streamHeight,
                    hdr ? "HDR" : "SDR",
                    noiseFilterStrength(settings),
                    noiseFilterSplitView(settings)
                            ? ", split view: a mouse press or drag above the button strip moves its line" : ""
            );
        } else if (plan.reason() != null) {
            Logger.info(
                    "[AppleVsrSupport]: no noise filter for {}x{} {}: {}",
                    streamWidth,
                    streamHeight,
                    hdr ? "HDR" : "SDR",
                    plan.reason()
            );
        }
    }

    /** Logs the processor's statistics as reported by the native renderer; ignores incomplete arrays. */
    public static void logState(double[] stats) {
        // Index 16 is the highest one read, so 17 entries are needed.
        if (stats == null || stats.length < 17) {
            return;
        }

        int mode = (int) stats[1];
        // Mode 2 marks the noise filter, which changes the prefix and the wording for state 2.
        boolean noiseFilter = mode == 2;
        Logger.info(
                "[MetalRendererBackend]: {} {}: {} {}x{} to {}x{} {}, {} processed, {} busy, {} skipped, {} failed, GPU {} / {} ms (p50 / p95) its own, {} ms (p50) the whole frame, of {} ms between frames, session started in {} ms",
                noiseFilter ? "Apple noise filter" : "Apple VSR",
                stateName((int) stats[0], noiseFilter),
                modeName(mode),
                (long) stats[2],
                (long) stats[3],
                (long) stats[4],
                (long) stats[5],
                stats[7] > 0 ? "HDR" : "SDR",
                (long) stats[8],
                (long) stats[9],
                (long) stats[10],
                (long) stats[11],
                String.format(Locale.ROOT, "%.2f", stats[12]),
                String.format(Locale.ROOT, "%.2f", stats[13]),
                String.format(Locale.ROOT, "%.2f", stats[16]),
                String.format(Locale.ROOT, "%.1f", stats[15]),
                String.format(Locale.ROOT, "%.0f", stats[14])
        );
    }

    public static String modeName(int mode) {
        return switch (mode) {
            case HIGH_QUALITY -> "High quality";
            case 2 -> "Noise filter";
            // Any mode other than 1 or 2, including NONE, is named Low latency.
            default -> "Low latency";
        };
    }

    static String stateName(int state, boolean noiseFilter) {
        return switch (state) {
            case 0 -> "starting";
            case 1 -> "active";
            case 2 -> noiseFilter ? "given up, frames unfiltered" : "handed to MetalFX";
            case 3 -> "failed to start";
            default -> String.valueOf(state);
        };
    }

    /** The factor as it should appear in the UI: whole factors without decimals, others with two significant digits. */
    public static String format(float scale) {
        // For example, 2.0 gives "2" and 1.5 gives "1.5". With %g, 1.333 gives "1.3".
        return scale == Math.rint(scale) ? String.valueOf((int) scale) : String.format(Locale.ROOT, "%.2g", scale);
    }

    public static boolean contains(float[] offered, float scale) {
        if (offered == null) {
            return false;
        }

        for (float factor : offered) {
            // Factors come as floats from native code, so they are compared within 0.001 rather
            // than exactly.
            if (Math.abs(factor - scale) < 0.001f) {
                return true;
            }
        }

        return false;
    }

    private static float valueOf(Map<AppleVsrSetting, Float> settings, AppleVsrSetting setting) {
        Float value = settings == null ? null : settings.get(setting);
        // A missing setting or a null map uses the setting's default. The value then goes through
        // choiceOf, so only a valid choice's value comes back.
        return setting.choiceOf(value == null ? setting.defaultValue() : value).value();
    }

    private static Capabilities query(int streamWidth, int streamHeight) {
        // Room for up to eight factors per mode; entries the native side leaves at 0 are dropped.
        float[] lowLatency = new float[8];
        float[] highQuality = new float[8];
        int flags = MetalRenderer.queryAppleVideoSuperResolution(streamWidth, streamHeight, lowLatency, highQuality);
        // Factors after the first non-positive entry are dropped even if they are positive.
        Capabilities capabilities = new Capabilities(flags, positive(lowLatency), positive(highQuality));

        Logger.info(
                "[AppleVsrSupport]: {}x{}: Low latency {}; High quality {}; noise filter {} (capabilities 0x{})",
                streamWidth,
                streamHeight,
                describe(capabilities, LOW_LATENCY),
                describe(capabilities, HIGH_QUALITY),
                describeNoiseFilter(capabilities),
                Integer.toHexString(flags)
        );

        return capabilities;
    }

    static String describeNoiseFilter(Capabilities capabilities) {
        if ((capabilities.flags() & 0x100) == 0) {
            return "is not on this Mac or in this native";
        }

        if (!capabilities.offersNoiseFilter()) {
            return "does not take this size";
        }

        return capabilities.noiseFilterTakesHdr() ? "takes 8-bit and 10-bit frames" : "takes 8-bit frames only";
    }

    static String describe(Capabilities capabilities, int mode) {
        int flags = capabilities.flags();
        if ((flags & 1) == 0) {
            return "is not in this native";
        }

        if ((flags & 2) == 0) {
            return "needs macOS 26";
        }

        int supported = mode == HIGH_QUALITY ? 8 : 4;
        if ((flags & supported) == 0) {
            return "is not supported on this Mac";
        }

        float[] scales = capabilities.scales(mode);
        if (scales.length == 0) {
            return "offers no factor for this size";
        }

        StringBuilder factors = new StringBuilder();
        for (float scale : scales) {
            factors.append(factors.isEmpty() ? "" : ", ").append(format(scale)).append('x');
        }

        if (!capabilities.offers(mode)) {
            // Reached when the mode is supported and has factors but its offer bit is missing.
            return factors + ", but not for the decoder's 8-bit frames (420v)";
        }

        return factors + (capabilities.takesHdr(mode) ? ", 8-bit and 10-bit frames" : ", 8-bit frames only");
    }

    /** The leading positive entries of the array, up to the first one that is not. */
    private static float[] positive(float[] scales) {
        int n = 0;
        // Stops at the first entry that is zero or negative, so the result is the leading run
        // only.
        while (n < scales.length && scales[n] > 0) {
            n++;
        }

        return Arrays.copyOf(scales, n);
    }
}
