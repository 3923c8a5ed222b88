/*
 * Contract for looking for a NAT device, either without a target or toward one given address;
 * Searcher implements it.
 */
package com.bellarex.portmapper.protocol;

import com.bellarex.portmapper.protocol.upnp.result.SearchNatDeviceResult;

import java.net.InetAddress;

public interface SearchManager {
    SearchNatDeviceResult search();
    SearchNatDeviceResult search(final InetAddress address);
}
