package com.bellarex.psplay.gamepad.haptic;

import com.bellarex.psplay.Main;
import com.bellarex.streamutils.hid.DualSense;
import com.bellarex.streamutils.hid.HidApiManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntSupplier;

import org.tinylog.Logger;

import oshi.PlatformEnum;

/**
 * Gives each connected PS5 pad over Bluetooth its own {@link DualSenseBtHapticWriter}, so several
 * controllers play independently with no shared state between their threads or output buffers.
 */
public final class DualSenseBtHapticCoordinator {

    /** An unclaimed pad cannot be probed more often than this. */
    private static final long PROBE_BACKOFF_NANOS = 500_000_000L;

    /** A claim is let go when its pad has not asked for its writer for this long. */
    private static final long IDLE_RETIREMENT_NANOS = 1_000_000_000L;

    /** Resolves the haptic target for a pad, or null when it has none. */
    interface TargetResolver {
        DualSenseHapticTarget resolve(String padSerial);
    }

    private final TargetResolver resolver;
    private final IntSupplier dualSensePadCount;
    private final boolean pairBlocks;

    /**
     * Keyed by pad index; a binding outlives its writer so the probe backoff still applies after a
     * release.
     */
    private final Map<Integer, PadBinding> bindingsByPad = new ConcurrentHashMap<>();
    /**
     * Starts at construction, so the first idle sweep runs no sooner than one second in.
     */
    private long lastRetirementSweepNanos = System.nanoTime();
    private boolean disposed = false;

    public DualSenseBtHapticCoordinator(HidApiManager hidApiManager, IntSupplier dualSensePadCount) {
        // Pairs blocks only on macOS; the resolver closes over the manager, so a null manager
        // yields no targets.
        this(padSerial -> resolveDevice(hidApiManager, padSerial), dualSensePadCount,
                PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM));
    }

    /** Resolves targets through the given resolver and sends one block per report. */
    DualSenseBtHapticCoordinator(TargetResolver resolver, IntSupplier dualSensePadCount) {
        this(resolver, dualSensePadCount, false);
    }

    private DualSenseBtHapticCoordinator(TargetResolver resolver, IntSupplier dualSensePadCount, boolean pairBlocks) {
        this.resolver = resolver;
        this.dualSensePadCount = dualSensePadCount;
        this.pairBlocks = pairBlocks;
    }

    /**
     * Returns the writer for the pad at the given index - the writer that plays on that controller
     * and no other.
     *
     * @return the pad's writer, or null when it is not -- or no longer -- a PS5 pad over Bluetooth
     */
    public synchronized DualSenseBtHapticWriter writerFor(
            int padIndex, int vendorId, int productId, String padSerial) {
        if (disposed) return null;
        long now = System.nanoTime();
        // The calling pad is skipped by the sweep, so asking for a writer never retires the pad
        // that asked.
        retireIdlePads(now, padIndex);

        PadBinding binding = bindingsByPad.get(padIndex);
        if (binding != null && binding.writer != null) {
            // A pad is the same only when product ids and serial all match; two null serials count
            // as equal.
            boolean samePad = DualSense.isDualSenseProduct(vendorId, productId)
                    && binding.vendorId == vendorId
                    && binding.productId == productId
                    && equalSerials(binding.padSerial, padSerial);
            if (samePad) {
                binding.lastServedNanos = now;
                return binding.writer;
            }
            // The pad index now belongs to a different device - hand the old pad's output back.
            release(binding);
        }

        if (!DualSense.isDualSenseProduct(vendorId, productId)) {
            return null;
        }
        // The binding is created only for a PS5 pad, so other devices leave no entry behind.
        if (binding == null) {
            binding = new PadBinding();
            bindingsByPad.put(padIndex, binding);
        }
        // At most one probe per half second per pad; a probe that fails still stamps the time
        // below.
        if (now - binding.lastProbeNanos < PROBE_BACKOFF_NANOS) {
            return null;
        }
        binding.lastProbeNanos = now;

        if (padSerial == null) {
            if (!isTheOnlyCandidate(padIndex)) {
                // Pads reporting no serial cannot be told apart, so assigning one could route a
                // controller's haptics to the other.
                return null;
            }
        } else if (isAddressAlreadyClaimed(padSerial, padIndex)) {
            // Another pad already plays on this controller - never play on it twice.
            return null;
        }
        // Resolving may open the HID device, which is why this sits behind the backoff and the
        // claim checks.
        DualSenseHapticTarget target = resolver.resolve(padSerial);
        if (target == null) {
            return null;
        }
        DualSenseBtHapticWriter created = new DualSenseBtHapticWriter(
                target, () -> resolver.resolve(padSerial), pairBlocks, "pad" + padIndex);
        binding.vendorId = vendorId;
        binding.productId = productId;
        binding.padSerial = padSerial;
        binding.lastServedNanos = now;
        // Writer is set last; it is volatile, so isDelivering on another thread sees a binding
        // that is complete.
        binding.writer = created;
        return created;
    }

    /** Releases a pad's writer, letting its coils relax. */
    public void releasePad(int padIndex) {
        // Read outside the lock as a cheap early exit; release itself rechecks the writer under
        // the lock.
        PadBinding binding = bindingsByPad.get(padIndex);
        if (binding == null || binding.writer == null) return;
        synchronized (this) {
            release(binding);
        }
    }

    /** True while this pad's audio is being transmitted to its motors. */
    public boolean isDelivering(int padIndex) {
        PadBinding binding = bindingsByPad.get(padIndex);
        if (binding == null) return false;
        DualSenseBtHapticWriter writer = binding.writer;
        return writer != null && writer.isDelivering();
    }

    /** Lets every pad's coils relax. */
    public synchronized void dispose() {
        disposed = true;
        // Disposed is set first, so a writerFor call waiting for the lock returns null rather than
        // rebuilding.
        for (PadBinding binding : bindingsByPad.values()) {
            release(binding);
        }
        bindingsByPad.clear();
    }

    private static DualSenseHapticTarget resolveDevice(HidApiManager hidApiManager, String padSerial) {
        if (hidApiManager == null) return null;
        // Without a serial, only the sole Bluetooth DualSense may be matched.
        DualSense device = padSerial == null
                ? hidApiManager.getSoleBluetoothDualSense()
                : hidApiManager.getBluetoothDualSenseBySerial(padSerial);
        if (device == null) return null;
        // A device that cannot be opened yields null, and the pad retries after the probe backoff.
        if (!device.openDeviceIfClosed(true)) return null;
        return DualSenseHapticTarget.of(device);
    }

    /**
     * A pad that reports no serial may only be used when it is the sole PS5 pad connected and no
     * other pad holds a writer.
     */
    private boolean isTheOnlyCandidate(int padIndex) {
        // Counts connected PS5 pads, not bindings: with two pads and no serials, neither gets a
        // writer.
        if (dualSensePadCount.getAsInt() != 1) return false;
        for (Map.Entry<Integer, PadBinding> e : bindingsByPad.entrySet()) {
            if (e.getKey() == padIndex) continue;
            if (e.getValue().writer != null) return false;
        }
        return true;
    }

    /** True when another pad already delivers for the given controller serial. */
    private boolean isAddressAlreadyClaimed(String padSerial, int padIndex) {
        for (Map.Entry<Integer, PadBinding> e : bindingsByPad.entrySet()) {
            PadBinding other = e.getValue();
            // Bindings without a writer keep a null serial, so they can never block a claim.
            if (e.getKey() == padIndex || other.writer == null) continue;
            if (equalSerials(other.padSerial, padSerial)) return true;
        }
        return false;
    }

    /**
     * Releases the writers of other pads that have not been served for a while, at most once per
     * sweep interval.
     */
    private void retireIdlePads(long now, int padIndex) {
        // Runs at most once a second across all pads, so a pad idle just under two seconds can
        // still be retired.
        if (now - lastRetirementSweepNanos < IDLE_RETIREMENT_NANOS) return;
        lastRetirementSweepNanos = now;
        for (Map.Entry<Integer, PadBinding> e : bindingsByPad.entrySet()) {
            PadBinding binding = e.getValue();
            if (e.getKey() == padIndex || binding.writer == null) continue;
            if (now - binding.lastServedNanos >= IDLE_RETIREMENT_NANOS) {
                release(binding);
            }
        }
    }

    private void release(PadBinding binding) {
        DualSenseBtHapticWriter writer = binding.writer;
        if (writer == null) return;
        // Fields are cleared before dispose, so a throwing dispose still leaves the binding free
        // to be claimed.
        binding.writer = null;
        binding.vendorId = -1;
        binding.productId = -1;
        binding.padSerial = null;
        try {
            writer.dispose();
        } catch (Throwable t) {
            Logger.error(t, "[DualSense BT haptics]: failed to dispose the haptic writer");
        }
    }

    private static boolean equalSerials(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static final class PadBinding {
        private volatile DualSenseBtHapticWriter writer;
        private int vendorId = -1;
        private int productId = -1;
        private String padSerial;
        private long lastServedNanos;
        private long lastProbeNanos;
    }
}
