package com.bellarex.psplay.gamepad.haptic;

import com.bellarex.streamutils.hid.haptic.HapticSide;
import com.bellarex.streamutils.hid.haptic.HapticToneAnalyzer;

import java.util.concurrent.atomic.AtomicLong;

import org.tinylog.Logger;

/**
 * Renders PlayStation haptic reports as tones on the trackpad actuators of a Steam Deck or
 * Steam Controller.
 * <p>
 * {@link #offer(byte[])} analyses each report into a frequency and gain per trackpad and hands
 * the result off without blocking, through two lock-free slots (one per trackpad), each packed
 * into a single {@code long}:
 * {@code (sequence << 24) | (((gainDb + 128) & 0xFF) << 16) | (frequencyHz & 0xFFFF)}.
 * <p>
 * All HID writes happen on a dedicated daemon writer thread ({@link #runWriter()}). Every
 * {@code TICK_INTERVAL_MS} it replays the current tone of each trackpad while fresh packets keep
 * arriving, and stops a trackpad once no new packet has arrived for it within
 * {@code SILENCE_TIMEOUT_NANOS}.
 */
public final class SteamHapticRenderer {

    /** How often the writer thread replays the tones. */
    private static final long TICK_INTERVAL_MS = 20;

    /** Duration requested for each tone play; longer than one tick so consecutive plays overlap. */
    private static final int TONE_DURATION_MS = 60;

    /**
     * How long after the last haptic packet a trackpad is still treated as vibrating. Past this
     * window the trackpad is stopped. It is longer than {@link #TICK_INTERVAL_MS}.
     */
    private static final long SILENCE_TIMEOUT_NANOS = 40L * 1_000_000L;

    /** Low 16 bits of a packed slot hold the tone frequency in Hz; 0 for silence. */
    private static final int FREQUENCY_MASK = 0xFFFF;

    private static final int GAIN_MASK = 0xFF;

    /** The packed slot carries gain as an 8-bit field, biased by this offset. */
    private static final int GAIN_BIAS = 128;

    /** Bit position of the gain field within a packed slot (bits 0..15 are the frequency). */
    private static final int GAIN_SHIFT = 16;

    /** Bit position of the sequence number within a packed slot. */
    private static final int SEQUENCE_SHIFT = 24;

    /** The sequence is kept as an unsigned 32-bit value. */
    private static final long SEQUENCE_MASK = 0xFFFFFFFFL;

    /** Packs (frequencyHz, gainDb, sequence) into one slot. */
    private static long pack(int frequencyHz, int gainDb, long sequence) {
        // Frequency is cut to 16 bits and gain to 8 bits. A gain of -10 dB is stored as 118, and
        // any gain outside -128..127 wraps around. For example, 200 Hz at -10 dB with sequence 3
        // packs to (3 << 24) | (118 << 16) | 200.
        return (frequencyHz & FREQUENCY_MASK)
                | ((long) ((gainDb + GAIN_BIAS) & GAIN_MASK) << GAIN_SHIFT)
                | ((sequence & SEQUENCE_MASK) << SEQUENCE_SHIFT);
    }

    private static int frequencyOf(long packed) {
        return (int) (packed & FREQUENCY_MASK);
    }

    private static int gainOf(long packed) {
        // This undoes the bias applied in pack, so a stored field of 118 reads back as -10 dB.
        return (int) ((packed >>> GAIN_SHIFT) & GAIN_MASK) - GAIN_BIAS;
    }

    private static long sequenceOf(long packed) {
        // The sequence occupies bits 24..55, so it wraps back to 0 after 2^32 packets. The writer
        // only compares sequences for inequality, so the wrap is harmless unless exactly 2^32
        // packets arrive between two reads.
        return (packed >>> SEQUENCE_SHIFT) & SEQUENCE_MASK;
    }

    private final SteamHapticTarget target;

    /** Per-trackpad frequency + gain + sequence. Start silent at sequence 0; real packets start at 1. */
    private final AtomicLong leftSlot = new AtomicLong(pack(0, 0, 0));
    private final AtomicLong rightSlot = new AtomicLong(pack(0, 0, 0));
    private final AtomicLong sequence = new AtomicLong();

    private final Thread writer;
    private final Thread shutdownHook;
    private volatile boolean running = true;

    /** Gain offset, in dB, added to every tone; read by the writer thread. */
    private volatile int gainOffsetDb = 0;

    /** Starts the writer thread and registers a shutdown hook that silences the actuators. */
    public SteamHapticRenderer(SteamHapticTarget target) {
        this.target = target;
        shutdownHook = new Thread(this::silenceActuators, "steam-haptics-shutdown");
        Runtime.getRuntime().addShutdownHook(shutdownHook);
        writer = new Thread(this::runWriter, "steam-haptics-writer");
        writer.setDaemon(true);
        // High priority so a stalled writer does not interrupt a running vibration.
        writer.setPriority(Thread.MAX_PRIORITY - 1);
        writer.start();
        Logger.info("[Steam haptics]: rendering PlayStation haptics on the {} trackpads", target.describe());
    }

    /** Sets the live gain offset, in dB; negative values attenuate. */
    public void setGainOffsetDb(int gainOffsetDb) {
        this.gainOffsetDb = gainOffsetDb;
    }

    /**
     * Offers the newest haptic report. Non-blocking: the report is analysed to a frequency and
     * gain per trackpad and handed to the writer thread, so no HID I/O happens here.
     */
    public void offer(byte[] hapticFeedback) {
        if (!running) {
            return;
        }

        // analyze is given the full array length. A null report throws here before any slot
        // changes.
        long analysis = HapticToneAnalyzer.analyze(hapticFeedback, hapticFeedback.length);
        // A fresh sequence lets the writer thread tell a new packet from the same packet again.
        long nextSequence = sequence.incrementAndGet();
        // Each slot is set atomically on its own. The writer may see a new left slot paired with
        // the previous right slot for one tick.
        leftSlot.set(pack(
                HapticToneAnalyzer.leftFrequencyHz(analysis),
                HapticToneAnalyzer.leftGainDb(analysis),
                nextSequence));
        rightSlot.set(pack(
                HapticToneAnalyzer.rightFrequencyHz(analysis),
                HapticToneAnalyzer.rightGainDb(analysis),
                nextSequence));
    }

    /** Stops the writer thread and silences the actuators. Idempotent. */
    public void dispose() {
        if (!running) {
            return;
        }
        // This flag is cleared before the interrupt. That way, a writer woken outside sleep still
        // leaves the loop at its next check.
        running = false;
        writer.interrupt();
        try {
            // The wait is bounded, so dispose still returns if the writer is stuck inside a HID
            // write. The actuators are then silenced from this thread as well.
            writer.join(200);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // This stop runs even if the writer already silenced the actuators on exit. A second stop
        // is accepted here.
        silenceActuators();
        try {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        } catch (IllegalStateException ignored) {
            // The JVM is already shutting down - the hook is running or gone.
        }
    }

    /**
     * Replays the current tone of each trackpad on every tick while packets keep arriving, until
     * stopped or the target becomes unusable; always silences the actuators on exit.
     */
    private void runWriter() {
        long leftLastSequence = 0;
        long rightLastSequence = 0;
        long leftLastFreshNanos = 0;
        long rightLastFreshNanos = 0;
        boolean leftPlaying = false;
        boolean rightPlaying = false;

        try {
            while (running) {
                if (!target.isUsable()) {
                    return;
                }
                long now = System.nanoTime();
                int offset = gainOffsetDb;

                // A trackpad is vibrating only while haptic packets keep arriving. Stamp it fresh
                // whenever the sequence advances; once no packet has landed inside the timeout,
                // stop it.
                long left = leftSlot.get();
                long leftSequence = sequenceOf(left);
                // Freshness depends only on a change in sequence. A packet repeating the same tone
                // still counts as fresh, while an old packet seen again on later ticks does not.
                if (leftSequence != leftLastSequence) {
                    leftLastSequence = leftSequence;
                    leftLastFreshNanos = now;
                }
                // Frequency 0 means silence, whatever the gain. At startup the slot holds sequence
                // 0 and frequency 0, so nothing plays before the first offer.
                boolean leftWanted = frequencyOf(left) != 0
                        && now - leftLastFreshNanos < SILENCE_TIMEOUT_NANOS;
                leftPlaying = applySide(HapticSide.LEFT, left, leftWanted, leftPlaying, offset);

                long right = rightSlot.get();
                long rightSequence = sequenceOf(right);
                if (rightSequence != rightLastSequence) {
                    rightLastSequence = rightSequence;
                    rightLastFreshNanos = now;
                }
                boolean rightWanted = frequencyOf(right) != 0
                        && now - rightLastFreshNanos < SILENCE_TIMEOUT_NANOS;
                rightPlaying = applySide(HapticSide.RIGHT, right, rightWanted, rightPlaying, offset);

                // Each 60 ms tone outlasts this 20 ms sleep, so the actuator never runs dry
                // between ticks while the trackpad is wanted.
                Thread.sleep(TICK_INTERVAL_MS);
            }
        } catch (InterruptedException expected) {
            // dispose() interrupted the sleep - fall through to silencing.
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            Logger.error(t, "[Steam haptics]: writer thread stopped unexpectedly");
        } finally {
            silenceActuators();
        }
    }

    /**
     * Plays the side's tone while {@code wanted}, and stops the side only when it was playing
     * and no longer is wanted, so steady silence sends no repeated stop. Returns the new playing
     * state.
     */
    private boolean applySide(HapticSide side, long packed, boolean wanted, boolean playing, int gainOffsetDb) {
        if (wanted) {
            // The offset is added after unpacking, so the sum can leave the 8-bit range that pack
            // can store.
            target.playTone(side, frequencyOf(packed), gainOf(packed) + gainOffsetDb, TONE_DURATION_MS);
            return true;
        }
        if (playing) {
            // A stop is sent only on the transition from playing to not wanted.
            target.stop(side);
        }
        return false;
    }

    /** Silences both actuators; run on every exit path. */
    private void silenceActuators() {
        try {
            // A released controller is skipped instead of being written to.
            if (target.isUsable()) {
                target.stop(HapticSide.BOTH);
            }
        } catch (Throwable ignored) {
            // Best-effort on the way out - the controller may already be gone.
        }
    }
}
