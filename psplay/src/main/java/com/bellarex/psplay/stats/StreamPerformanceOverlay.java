/*
 * Builds the one-line stream stats text from the telemetry window, the stream settings and the
 * decode-time tracker. Construction computes the codec label once and runs a first tick, so
 * getLine has a value right away. Each tick drains a telemetry window, picks a packet-loss ratio,
 * and feeds it and the RTT into the smoother. It then formats the line from smoothed values and
 * stores it in a volatile field that other threads can read. Frame-rate values set through
 * setFrameRate only show up on the next tick.
 */
package com.bellarex.psplay.stats;

import com.bellarex.remoteplay.setting.BitrateMode;
import com.bellarex.remoteplay.setting.StreamSettings;
import com.bellarex.remoteplay.stats.StreamTakionAckRtt;
import com.bellarex.remoteplay.stats.StreamVideoTelemetry;
import com.bellarex.remoteplay.stats.StreamVideoTelemetry.WindowSnapshot;

import java.util.Locale;
import java.util.function.Supplier;

/**
 * Builds the stream stats overlay line on a fixed tick.
 *
 * <p>The overlay renders:
 * <pre>
 * RESOLUTION (UPSCALING) | RTT | BT | VL | DT (Codec · Decoder) | FPS
 * </pre>
 */
public final class StreamPerformanceOverlay {

    /** Refresh cadence of the overlay in milliseconds. */
    public static final long TICK_MS = 500L;

    private static final String MISSING = "-";

    private final StreamSettings streamSettings;
    private final String codecLabel;
    private final Supplier<String> decoderNameSupplier;
    private final Supplier<String> upscalingLabelSupplier;
    /**
     * Each tick records exactly one sample here through buildLine, so the smoothed values cover
     * the last five ticks of this overlay.
     */
    private final StreamPerformanceOverlaySmoother smoother = new StreamPerformanceOverlaySmoother();

    private volatile String line;

    public StreamPerformanceOverlay(StreamSettings streamSettings,
                                     String upscalingLabel,
                                     Supplier<String> decoderNameSupplier) {
        // A fixed label is wrapped in a supplier that always returns it, so both constructors
        // share one code path.
        this(streamSettings, () -> upscalingLabel, decoderNameSupplier);
    }

    public StreamPerformanceOverlay(StreamSettings streamSettings,
                                     Supplier<String> upscalingLabelSupplier,
                                     Supplier<String> decoderNameSupplier) {
        this.streamSettings = streamSettings;
        this.decoderNameSupplier = decoderNameSupplier;
        this.upscalingLabelSupplier = upscalingLabelSupplier;
        // Computed only once, so later changes to the HEVC or HDR settings are not reflected in
        // the label.
        this.codecLabel = buildCodecLabel(streamSettings);
        // This first tick already drains one telemetry window and records one smoother sample.
        tick();
    }

    /** Polls the telemetry window and rebuilds the overlay line. */
    public String tick() {
        WindowSnapshot window = StreamVideoTelemetry.pollWindow();
        // Tries four received/lost counter pairs in order and keeps the first whose total is
        // non-zero; for example, 990 received and 10 lost gives 0.01. All-zero pairs yield NaN and
        // pass to the next fallback.
        double packetLossRatio = ratioOrNaN(window.packetGenReceived, window.packetGenLost);
        if (Double.isNaN(packetLossRatio)) {
            packetLossRatio = ratioOrNaN(window.unitGenReceived, window.unitGenLost);
        }
        if (Double.isNaN(packetLossRatio)) {
            packetLossRatio = ratioOrNaN(window.congestionReceivedUnits, window.congestionMissedUnits);
        }
        if (Double.isNaN(packetLossRatio)) {
            packetLossRatio = ratioOrNaN(window.nonCongestionDeliveredSteps, window.nonCongestionLossEvents);
        }
        line = buildLine(packetLossRatio, window.streamChannelBytes);
        return line;
    }

    public String getLine() {
        return line;
    }

    /**
     * Current frame-generation multiplier and the stream's base decoded fps, settable outside the tick.
     */
    private volatile double frameGenerationMultiplier = 0d;
    /**
     * Both default to 0, which makes frameRateSegment add nothing until setFrameRate is called.
     */
    private volatile int streamFps = 0;

    public void setFrameRate(double frameGenerationMultiplier, int streamFps) {
        this.frameGenerationMultiplier = frameGenerationMultiplier;
        this.streamFps = streamFps;
    }

    private String buildLine(double packetLossRatio, long streamChannelBytes) {
        // Without settings, -1 is passed and the RTT resolver decides what to show.
        int sessionRtt = streamSettings != null ? streamSettings.getRtt() : -1;
        int rttMs = StreamTakionAckRtt.resolveForOverlay(sessionRtt);
        smoother.recordTick(packetLossRatio, !Double.isNaN(packetLossRatio), rttMs);

        // Shows the lowest positive RTT of the last five ticks, falling back to this tick's value;
        // ticks of 30, 25 and 40 ms show 25ms.
        int displayRttMs = smoother.minRttMs() > 0 ? smoother.minRttMs() : rttMs;
        String rttText = displayRttMs > 0 ? displayRttMs + "ms" : "-";
        double avgLoss = smoother.averagePacketLossRatio();
        double displayLoss = Double.isNaN(avgLoss) ? packetLossRatio : avgLoss;
        // Formats the ratio as a percentage, so 0.0123 shows as 1.23%.
        String lossText = Double.isNaN(displayLoss)
                ? "-"
                : String.format(Locale.US, "%.2f%%", displayLoss * 100d);

        // This is the session-wide average from the tracker, not a per-window value, and it is NaN
        // until a sample exists.
        double decodeMs = StreamDecodeTimeTracker.sessionAverageMs();
        String decodeText = Double.isNaN(decodeMs)
                ? "-"
                : String.format(Locale.US, "%.2fms", decodeMs);
        String upscalingLabel = upscalingLabelSupplier == null ? null : upscalingLabelSupplier.get();
        String line = String.format(
                Locale.US,
                "%s | RTT: %s | BT: %s | VL: %s | DT: %s (%s)",
                buildResolutionLabel(streamSettings, upscalingLabel),
                rttText,
                buildBitrateText(streamChannelBytes),
                lossText,
                decodeText,
                buildDecoderLabel()
        );
        return line + frameRateSegment(frameGenerationMultiplier, streamFps);
    }

    /**
     * Trailing frame-rate segment: no multiplier shows the base fps, and an active multiplier shows
     * the base fps and the projected generated fps, e.g. {@code FG 2x: 60 -> 120 FPS}. With no known
     * base fps it falls back to the multiplier alone.
     */
    static String frameRateSegment(double multiplier, int fps) {
        // A multiplier of 1 or less counts as no frame generation.
        boolean active = multiplier > 1d;
        if (fps <= 0) {
            return active ? " | FG " + formatMultiplier(multiplier) : "";
        }
        if (!active) {
            return String.format(Locale.US, " | %d FPS", fps);
        }
        // With 60 fps and a 2.5 multiplier this rounds 150.0 to 150, giving FG 2.5x: 60 -> 150
        // FPS.
        long generated = Math.round(fps * multiplier);
        return String.format(Locale.US, " | FG %s: %d -> %d FPS",
                formatMultiplier(multiplier), fps, generated);
    }

    private static String formatMultiplier(double multiplier) {
        // Rounds to one decimal and drops a zero fraction: 2.04 becomes 2x and 1.55 becomes 1.6x.
        double rounded = Math.round(multiplier * 10d) / 10d;
        return rounded == Math.floor(rounded)
                ? String.format(Locale.US, "%dx", (long) rounded)
                : String.format(Locale.US, "%.1fx", rounded);
    }

    private String buildBitrateText(long streamChannelBytes) {
        if (StreamVideoTelemetry.isEnabled()) {
            long windowMs = TICK_MS;
            // Treats the window's byte count as spanning TICK_MS, so ticks must run on that
            // cadence for the rate to be right; 1,250,000 bytes gives 20.0 Mbps.
            double mbps = (streamChannelBytes * 8.0 * 1000.0) / (windowMs * 1_000_000.0);
            return String.format(Locale.US, "%.1f Mbps", mbps);
        }
        if (streamSettings == null) {
            return "-";
        }
        BitrateMode mode = streamSettings.getBitrateMode();
        int bitrateKbps = streamSettings.getBitrate();
        // A manual bitrate of 15000 kbps shows as 15.0 Mbps; other modes or a non-positive value
        // show Auto.
        if (BitrateMode.MANUAL.equals(mode) && bitrateKbps > 0) {
            return String.format(Locale.US, "%.1f Mbps", bitrateKbps / 1000.0);
        }
        return "Auto";
    }

    private String buildDecoderLabel() {
        String decoderName = decoderNameSupplier == null ? null : decoderNameSupplier.get();
        // A null or empty decoder name leaves only the codec label.
        if (decoderName == null || decoderName.isEmpty()) {
            return codecLabel;
        }
        return codecLabel + " · " + decoderName;
    }

    private static double ratioOrNaN(long received, long lost) {
        long total = received + lost;
        return total > 0 ? lost / (double) total : Double.NaN;
    }

    private static String buildResolutionLabel(StreamSettings streamSettings, String upscalingLabel) {
        if (streamSettings == null) {
            return "-";
        }
        String base = streamSettings.getResolutionHeight() + "p";
        if (upscalingLabel != null && !upscalingLabel.isEmpty()) {
            return base + " (" + upscalingLabel + ")";
        }
        return base;
    }

    private static String buildCodecLabel(StreamSettings streamSettings) {
        if (streamSettings == null) {
            return "-";
        }
        if (!streamSettings.isHevcEnabled()) {
            return "AVC";
        }
        return streamSettings.isHdrEnabled() ? "HEVC-HDR" : "HEVC";
    }

}
