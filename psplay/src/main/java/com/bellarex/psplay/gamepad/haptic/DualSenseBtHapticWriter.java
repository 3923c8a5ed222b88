package com.bellarex.psplay.gamepad.haptic;

import com.bellarex.streamutils.hid.haptic.DualSenseBtHapticReport;

import java.util.Arrays;
import java.util.function.Supplier;

import org.tinylog.Logger;

/**
 * Plays audio on a DualSense's Bluetooth coils by streaming haptic reports from a paced delivery
 * thread.
 *
 * <p>Fed audio is converted to signed 8-bit PCM and cut into 64-sample blocks in arrival order; a
 * block is sent once it is full, or a short block once the feeding has stopped for a few cycles.
 *
 * <ul>
 *   <li>A full queue drops its oldest audio - a burst of feeding must never wind up as a backlog.</li>
 *   <li>After a run of silent cycles the stream parks and sends nothing until audio arrives again.</li>
 * </ul>
 */
public final class DualSenseBtHapticWriter {

    /** Time between two delivery cycles, about 10.67 ms. */
    private static final long PERIOD_NANOS = 10_666_667L;

    /** Size of the staging queue, in converted samples. */
    private static final int QUEUE_CAPACITY_BYTES = 512;

    /** What the queue is trimmed back to, keeping the freshest audio, before each block is taken. */
    private static final int QUEUE_LIMIT_BYTES = 192;

    /** How many empty cycles a short block waits before it is sent as it stands. */
    private static final int CYCLES_BEFORE_DRAIN = 2;

    /** Silent cycles after which the stream parks. */
    private static final int CYCLES_BEFORE_PARK = 24;

    /** Consecutive refused reports before the controller is looked up again. */
    private static final int REFUSALS_BEFORE_RECOVERY = 8;

    /** The least time allowed between two recovery attempts. */
    private static final long RECOVERY_INTERVAL_NANOS = 1_000_000_000L;

    /** The longest the delivery thread is waited for once stopped. */
    private static final long JOIN_TIMEOUT_MS = 50;

    /** Looks the controller up again when delivery has been lost; null when it is gone. */
    private final Supplier<DualSenseHapticTarget> resolver;

    /** The staging queue shared between the feeders and the delivery thread; guarded by itself. */
    private final byte[] queue = new byte[QUEUE_CAPACITY_BYTES];
    private int queued = 0;

    /** One block, as the controller expects it; touched by the delivery thread alone. */
    private final byte[] block = new byte[64];

    /**
     * Whether two blocks are sent per report. The first block of a pair is staged in {@link #pair}
     * until the next cycle supplies the second.
     */
    private final boolean pairBlocks;
    private final byte[] pair = new byte[128];

    private final Thread writer;
    private final Thread shutdownHook;

    /** Names the writer in the log. */
    private final String tag;

    private volatile DualSenseHapticTarget device;

    private volatile boolean running = true;
    private long lastRecoveryNanos;

    /** Whether this controller is currently playing - audio is reaching its motors. */
    private volatile boolean delivering = false;

    /**
     * Starts the stream for one controller, and silences that same controller when it is disposed or
     * the VM exits.
     *
     * @param pairBlocks send two blocks per report
     * @param label      identifies this controller in the log and thread names
     */
    public DualSenseBtHapticWriter(
            DualSenseHapticTarget initialDevice, Supplier<DualSenseHapticTarget> resolver,
            boolean pairBlocks, String label) {
        this.device = initialDevice;
        this.resolver = resolver;
        this.pairBlocks = pairBlocks;
        this.tag = label == null || label.isEmpty() ? "[DualSense BT haptics]"
                : "[DualSense BT haptics " + label + "]";
        this.shutdownHook = new Thread(this::silenceCoils, "dualsense-bt-haptics-shutdown-" + label);
        Runtime.getRuntime().addShutdownHook(shutdownHook);
        writer = new Thread(this::runWriter, "dualsense-bt-haptics-writer-" + label);
        writer.setDaemon(true);
        // Raised priority keeps the paced stream ahead of general-purpose work.
        writer.setPriority(Thread.NORM_PRIORITY + 2);
        writer.start();
        Logger.info(tag + ": streaming PlayStation haptics over Bluetooth HID, {} per report",
                pairBlocks ? "two blocks" : "one block");
    }

    /** True while this controller is transmitting audio to its motors. */
    public boolean isDelivering() {
        return delivering;
    }

    /**
     * Queues audio for this controller. Never blocks on and never touches the device - and an odd
     * trailing byte is dropped, so the stream can never fall out of sample alignment.
     */
    public void offer(byte[] hapticFeedback) {
        if (!running) return;
        // Caps input at twice the queue size, since each 16-bit sample becomes one byte, then
        // drops an odd last byte: 7 bytes give 6 usable, 3 samples.
        int usable = Math.min(hapticFeedback.length, QUEUE_CAPACITY_BYTES * 2) & ~1;
        if (usable <= 0) return;
        int converted = usable / 2;
        synchronized (queue) {
            // When appending would overflow, the oldest samples are shifted out; with 500 queued
            // and 100 incoming, the newest 412 are kept.
            if (queued + converted > QUEUE_CAPACITY_BYTES) {
                int keep = QUEUE_CAPACITY_BYTES - converted;
                System.arraycopy(queue, queued - keep, queue, 0, keep); // keep only the freshest audio
                queued = keep;
            }
            DualSenseBtHapticReport.toSignedPcm8(hapticFeedback, 0, usable, queue, queued);
            queued += converted;
        }
    }

    /**
     * Stops the stream and lets the coils relax.
     *
     * <p>The delivery thread silences the coils as it ends; it is joined for up to
     * {@link #JOIN_TIMEOUT_MS} milliseconds.
     */
    public void dispose() {
        if (!running) return;
        running = false;
        delivering = false;

        writer.interrupt();
        try {
            writer.join(JOIN_TIMEOUT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Silence the coils here as well once the delivery thread has finished.
        if (!writer.isAlive()) {
            silenceCoils();
        }
        try {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        } catch (IllegalStateException ignored) {}
    }

     // -- delivery thread -----------------------------------------------------------------------

    private void runWriter() {
        long reportsSent = 0;
        // Starting parked means no report goes out until the first non-silent block arrives.
        boolean parked = true; // nothing has been fed yet
        boolean holding = false;
        int emptyCycles = 0;
        int silentCycles = 0;
        int refusals = 0;

        long deadline = System.nanoTime();
        // Back-dated by one interval so the first recovery attempt is not held back.
        lastRecoveryNanos = deadline - RECOVERY_INTERVAL_NANOS;

        try {
            while (running) {
                deadline += PERIOD_NANOS;

                DualSenseHapticTarget target = device;
                if (target == null || !target.isUsable()) {
                    delivering = false;
                    // A staged first half is dropped rather than paired with a block for a new
                    // connection.
                    holding = false; // its partner block belonged to the dead connection
                    target = tryRecover();
                    if (target != null) {
                        device = target;
                        refusals = 0;
                    }
                    sleepUntil(deadline);
                    continue;
                }

                int taken = take(emptyCycles);
                if (taken > 0) {
                    emptyCycles = 0;
                } else {
                    Arrays.fill(block, (byte) 0);
                    emptyCycles++;
                }
                boolean hasSignal = hasSignal(block);
                if (hasSignal) {
                    silentCycles = 0;
                    parked = false;
                } else if (!parked && ++silentCycles >= CYCLES_BEFORE_PARK) {
                    parked = true;
                }

                if (parked) {
                    // Nothing is sent for as long as nothing is fed.
                    delivering = false;
                    holding = false;
                } else {
                    if (pairBlocks && !holding) {
                        // Stage this block as the first half of the next report.
                        System.arraycopy(block, 0, pair, 0, 64);
                        holding = true;
                        // A staged half sends nothing yet, so delivery is reported only while the
                        // link has not been refusing.
                        delivering = refusals == 0;
                    } else if (send(target, holding)) {
                        holding = false;
                        delivering = true;
                        refusals = 0;
                        reportsSent++;
                    } else {
                        holding = false;
                        delivering = false;
                        // A streak of refusals means the link is gone without a disconnect having
                        // been reported yet.
                        if (++refusals >= REFUSALS_BEFORE_RECOVERY) {
                            DualSenseHapticTarget replacement = tryRecover();
                            if (replacement != null) {
                                device = replacement;
                                refusals = 0;
                            }
                        }
                    }
                }

                // A cycle that ran long has missed its deadline; the stream continues from now rather
                // than bursting to catch up. Otherwise the deadline is kept absolute so sleeps do not
                // drift:
                if (!sleepUntil(deadline)) {
                    // Resetting to now skips the missed cycles instead of sending them back to
                    // back.
                    deadline = System.nanoTime();
                }
            }
        } catch (InterruptedException expected) {
            // Interrupt is how dispose stops the thread; the flag is restored for whatever
            // follows.
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            Logger.error(t, tag + ": writer thread stopped unexpectedly");
        } finally {
            delivering = false;
            // Runs on every exit path, including an unexpected error, so the coils are never left
            // driven.
            silenceCoils(); // the motors must not be frozen
            Logger.info(tag + ": stopped after {} reports", reportsSent);
        }
    }

    /**
     * Copies the next block worth of queued audio into {@link #block}, zero-padding the rest. A block
     * is taken only when it is full, or when the feeding has stopped for {@link #CYCLES_BEFORE_DRAIN}
     * cycles.
     */
    private int take(int emptyCycles) {
        synchronized (queue) {
            // Trims to the newest 192 samples, three blocks, bounding latency to about 32 ms of
            // queued audio.
            if (queued > QUEUE_LIMIT_BYTES) {
                int excess = queued - QUEUE_LIMIT_BYTES;
                System.arraycopy(queue, excess, queue, 0, QUEUE_LIMIT_BYTES);
                queued = QUEUE_LIMIT_BYTES;
            }

            int take;
            if (queued >= 64) {
                take = 64;
            } else if (queued > 0 && emptyCycles >= CYCLES_BEFORE_DRAIN) {
                take = queued;
            } else {
                return 0; // too little audio and still fed - wait for the block to fill
            }

            System.arraycopy(queue, 0, block, 0, take);
            if (take < 64) {
                Arrays.fill(block, take, 64, (byte) 0);
            }
            queued -= take;
            if (queued > 0) {
                // Remaining samples are shifted to the front, keeping the queue read from index
                // zero.
                System.arraycopy(queue, take, queue, 0, queued);
            }
            return take;
        }
    }

    /** One delivery: the staged block and the fresh one as a pair, otherwise a single block. */
    private boolean send(DualSenseHapticTarget target, boolean holding) {
        if (!holding) {
            return target.sendFrame(block, 0);
        }
        System.arraycopy(block, 0, pair, 64, 64);
        return target.sendFramePair(pair, 0);
    }

    /** Asks the resolver for the pad again, no more often than once a second. */
    private DualSenseHapticTarget tryRecover() {
        long now = System.nanoTime();
        // Shared by the disconnected path and the refusal path, so both together try at most once
        // a second.
        if (now - lastRecoveryNanos < RECOVERY_INTERVAL_NANOS) return null;
        lastRecoveryNanos = now;
        try {
            DualSenseHapticTarget replacement = resolver.get();
            if (replacement != null && replacement != device) {
                Logger.info(tag + ": reacquired the controller after it stopped accepting reports");
            }
            return replacement;
        } catch (Throwable t) {
            // Resolver errors are swallowed; the thread keeps its pace and retries later.
            return null; // the next attempt follows after the recovery interval
        }
    }

    private boolean sleepUntil(long deadline) throws InterruptedException {
        long remaining = deadline - System.nanoTime();
        if (remaining <= 0) return false;
        // The remainder is under one million nanoseconds, so the int cast cannot overflow.
        Thread.sleep(remaining / 1_000_000L, (int) (remaining % 1_000_000L));
        return true;
    }

    private void silenceCoils() {
        try {
            DualSenseHapticTarget target = device;
            // A released device is skipped; silence is best effort, both on dispose and in the
            // shutdown hook.
            if (target != null && target.isUsable()) {
                target.sendSilence();
            }
        } catch (Throwable ignored) {
            // During VM shutdown the device may already be gone.
        }
    }

     // -- helpers ------------------------------------------------------------------------------

    private static boolean hasSignal(byte[] block) {
        for (byte sample : block) {
            if (sample != 0) return true;
        }
        return false;
    }
}
