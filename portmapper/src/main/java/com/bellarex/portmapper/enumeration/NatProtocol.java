package com.bellarex.portmapper.enumeration;

/**
 * Enum for NAT device control
 */
public enum NatProtocol {
    /**
     * Device control over UPnP.
     */
    UPNP,
    PMP
}
