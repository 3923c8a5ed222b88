/*
 * Holds the outcome of looking for a NAT device: either a device or the exception that occurred,
 * never both, since each constructor sets one field and nulls the other. wasSuccessful needs a
 * non-null device, so passing null to the device constructor gives a result that is neither
 * successful nor carries an error.
 */
package com.bellarex.portmapper.protocol;

import com.bellarex.portmapper.NatDevice;

public class NatDeviceResult {

    private final NatDevice natDevice;
    private final Exception error;

    public NatDeviceResult(NatDevice natDevice) {
        this.natDevice = natDevice;
        this.error = null;
    }

    public NatDeviceResult(Exception error) {
        this.natDevice = null;
        this.error = error;
    }

    public NatDevice getNatDevice() {
        return natDevice;
    }

    public Exception getError() {
        return error;
    }

    public boolean wasSuccessful() {
        return natDevice != null && error == null;
    }
}
