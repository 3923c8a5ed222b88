/*
 * Holds the NAT devices found by a search, or the error reply if the search failed.
 */
package com.bellarex.portmapper.protocol.upnp.result;

import com.bellarex.portmapper.NatDevice;
import com.bellarex.portmapper.protocol.upnp.message.response.ErrorResponseMessage;

import java.util.ArrayList;
import java.util.List;

public class SearchNatDeviceResult extends Result{
    private final List<NatDevice> natDevices;

    public SearchNatDeviceResult(List<NatDevice> natDevices) {
        super(null);
        this.natDevices = natDevices;
    }

    /**
     * On failure the list is a new empty ArrayList rather than null, so callers can iterate it
     * without a null check.
     */
    public SearchNatDeviceResult(ErrorResponseMessage errorResponseMessage) {
        super(errorResponseMessage);
        natDevices = new ArrayList<>();
    }

    public List<NatDevice> getNatDevices() {
        return natDevices;
    }


}
