package com.bellarex.streamutils.hid;

import java.util.Locale;
import java.util.Objects;

import org.hid4java.HidDevice;
import org.hid4java.jna.DarwinHidApiLibrary;
import org.hid4java.jna.HidApi;

/**
 * Base class for HID device implementations.
 * <p>Design: non-blocking {@code readMostRecent()} into {@link #buffer}, then
 * {@link #refresh(long)} decodes the newest report at most once per poll token.</p>
 */
public abstract class Device {

    /**
     * Evaluated once at class load; an absent os.name property yields an empty string and
     * therefore the non-mac open path.
     */
    private static final boolean IS_MAC = System.getProperty("os.name", "")
        .toLowerCase(Locale.ROOT).contains("mac");

    /**
     * Shared by all devices because the exclusive-open mode set through the Darwin library is
     * process-wide, so two opens must not interleave a mode change and its restore.
     */
    private static final Object DARWIN_OPEN_MODE_LOCK = new Object();

    protected final HidDevice hidDevice;
    private final DeviceType deviceType;
    private final String path;
    private int dataRead = 0;
    protected final byte[] buffer;

    // Guards all HidDevice I/O and close() so a concurrent close cannot free the
    // native handle while another thread is still using it.
    private final Object ioLock = new Object();
    /**
     * Volatile so the unlocked fast-path checks see a close made on another thread; each method
     * rechecks it under ioLock before touching the handle.
     */
    private volatile boolean released = false;

    // Per-poll-cycle freshness cache for refresh(long pollToken): repeated calls with the
    // same token return the cached result instead of decoding again.
    private long lastPollToken = Long.MIN_VALUE;
    /**
     * Initial token Long.MIN_VALUE means the first refresh always decodes unless a caller passes
     * that exact value.
     */
    private boolean lastPollFresh = false;

    protected Device(final HidDevice hidDevice, final DeviceType deviceType, final int bufferSize) {
        this.hidDevice = hidDevice;
        this.deviceType = deviceType;
        this.path = hidDevice.getPath();
        this.buffer = new byte[bufferSize];
    }

    public DeviceType getHidDeviceType() {
        return this.deviceType;
    }

    public String getPath() {
        return this.path;
    }

    public boolean isReleased() {
        return this.released;
    }

    public boolean openDeviceIfClosed(final boolean nonBlocking) {
        if (this.released) {
            return false;
        }
        synchronized (this.ioLock) {
            if (this.released) {
                return false;
            }
            boolean result = true;
            if (this.hidDevice.isClosed()) {
                result = openHidDevice();
                if (result) {
                    // Non-blocking mode is applied only right after a successful open, so an
                    // already-open device keeps whatever mode it had.
                    this.hidDevice.setNonBlocking(nonBlocking);
                }
            }
            return result;
        }
    }

    /**
     * Opens the device. On macOS, a device shared with another reader is opened with
     * exclusive mode disabled, and the configured exclusive mode is restored afterwards.
     */
    private boolean openHidDevice() {
        if (!IS_MAC) {
            return this.hidDevice.open();
        }
        synchronized (DARWIN_OPEN_MODE_LOCK) {
            if (!isSharedWithAnotherReader()) {
                return this.hidDevice.open();
            }
            DarwinHidApiLibrary.INSTANCE.hid_darwin_set_open_exclusive(0);
            try {
                return this.hidDevice.open();
            } finally {
                // Restore the configured exclusive mode so other opens keep their policy.
                DarwinHidApiLibrary.INSTANCE.hid_darwin_set_open_exclusive(
                    HidApi.darwinOpenDevicesNonExclusive ? 0 : 1);
            }
        }
    }

    /**
     * {@code true} when this physical device may also be opened by another reader.
     */
    protected boolean isSharedWithAnotherReader() {
        return false;
    }

    public int readMostRecent() {
        if (this.released) {
            return 0;
        }
        synchronized (this.ioLock) {
            if (this.released) {
                return 0;
            }
            this.dataRead = 0;

            int res;
            // Drains every queued report so the last one retained is the newest; a negative read
            // ends the loop as well and still returns the bytes counted so far.
            while ((res = this.hidDevice.read(this.buffer)) >= 0) {
                if (res == 0) {
                    //No more new data, break
                    break;
                } else {
                    retainReport(res);
                    // dataRead is the total across all drained reports, not the size of one
                    // report; for example two 64-byte reports give 128.
                    this.dataRead += res;
                }
            }
            return this.dataRead;
        }
    }

    /**
     * Decodes the newest report for {@code pollToken}. Repeated calls with the same
     * token return the same freshness result without decoding again.
     */
    public final boolean refresh(final long pollToken) {
        // refresh is not guarded by ioLock, so callers are expected to poll from a single thread.
        if (pollToken == this.lastPollToken) {
            return this.lastPollFresh;
        }
        this.lastPollToken = pollToken;
        this.lastPollFresh = decodeNewestReport();
        return this.lastPollFresh;
    }

    /**
     * @return true when a new report was decoded.
     */
    protected abstract boolean decodeNewestReport();

    /**
     * Called for each report drained by {@link #readMostRecent()}; subclasses may
     * override this to keep the report.
     */
    protected void retainReport(final int bytesRead) {
    }

    public void close() {
        if (this.released) {
            return;
        }
        synchronized (this.ioLock) {
            if (this.released) {
                return;
            }
            // Flag first so later calls short-circuit and skip the native handle.
            this.released = true;
            try {
                if (!this.hidDevice.isClosed()) {
                    // Exceptions from close are swallowed; released is already true, so the device
                    // stays unusable either way.
                    this.hidDevice.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    protected int writeReport(final byte[] data, final int length, final byte reportId) {
        if (this.released) {
            return -1;
        }
        synchronized (this.ioLock) {
            if (this.released) {
                return -1;
            }
            try {
                return this.hidDevice.write(data, length, reportId);
            } catch (Exception e) {
                return -1;
            }
        }
    }

    protected int sendFeatureReport(final byte[] data, final byte reportId) {
        if (this.released) {
            return -1;
        }
        synchronized (this.ioLock) {
            if (this.released) {
                return -1;
            }
            try {
                return this.hidDevice.sendFeatureReport(data, reportId);
            } catch (Exception e) {
                return -1;
            }
        }
    }

    /** Package-private accessor for the underlying HID handle. */
    HidDevice getHidDevice() {
        return this.hidDevice;
    }

    static short shortByteArrayToSignedShortLittleEndian(final byte b0, final byte b1) {
        // Little-endian: b0 is the low byte; for example b0=0x34, b1=0x12 gives 0x1234, and
        // b1=0xFF, b0=0xFE gives -2 after the short cast.
        return (short) ((b1 & 0xFF) << 8 | (b0 & 0xFF));
    }

    static int shortByteArrayToUnsignedShortLittleEndian(final byte b0, final byte b1) {
        return (b1 & 0xFF) << 8 | (b0 & 0xFF);
    }

    static int intByteArrayToIntLittleEndian(final byte b0, final byte b1, final byte b2, final byte b3) {
        // Bit 31 comes from b3, so b3 >= 0x80 yields a negative int.
        return (b3 & 0xFF) << 24 | (b2 & 0xFF) << 16 | (b1 & 0xFF) << 8 | (b0 & 0xFF);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Equality is by HID path and exact class, so two wrappers of one path compare equal; a
        // null path equals only another null path.
        if (o == null || getClass() != o.getClass()) return false;
        final Device device = (Device) o;
        return Objects.equals(this.path, device.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.path);
    }
}
