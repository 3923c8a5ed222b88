/*
 * Defines the common shape of a NAT gateway: each device keeps the socket endpoint it was found at
 * and the protocol it speaks. Subclasses carry out the five device requests, and each request
 * returns its own result object instead of throwing on a refused request. NatUtil calls these
 * methods on its worker threads and passes the results to listeners.
 */
package com.bellarex.portmapper;

import com.bellarex.portmapper.enumeration.NatProtocol;
import com.bellarex.portmapper.enumeration.ProtocolType;
import com.bellarex.portmapper.protocol.Mapping;
import com.bellarex.portmapper.protocol.upnp.result.AddPortMappingResult;
import com.bellarex.portmapper.protocol.upnp.result.DeletePortMappingResult;
import com.bellarex.portmapper.protocol.upnp.result.ExternalIpResult;
import com.bellarex.portmapper.protocol.upnp.result.GetSpecificMappingResult;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public abstract class NatDevice
{
    /**
     * NatUtil uses this endpoint as the identity of a gateway when it maps many devices, so two
     * instances with equal endpoints count as one gateway there.
     */
    private final InetSocketAddress deviceEndpoint;
    private final NatProtocol natProtocol;

    public NatDevice(InetSocketAddress deviceEndpoint, NatProtocol natProtocol)
    {
        this.deviceEndpoint = deviceEndpoint;
        this.natProtocol = natProtocol;
    }

    public InetSocketAddress getDeviceEndpoint()
    {
        return deviceEndpoint;
    }

    public NatProtocol getNatProtocol() {
        return natProtocol;
    }

    public abstract ExternalIpResult getExternalIpAddress();
    public abstract AddPortMappingResult createPortMapping(Mapping mapping, InetAddress internalClientIp);
    /**
     * Lets the caller choose the lease length. The two-argument overload leaves the lease to the
     * subclass.
     */
    public abstract AddPortMappingResult createPortMapping(Mapping mapping, InetAddress internalClientIp, long leaseDurationInSeconds);
    public abstract DeletePortMappingResult deletePortMapping(Mapping mapping);
    /**
     * Looks up a mapping by protocol and public port only. NatUtil uses it to decide whether a
     * mapping already exists before it creates one.
     */
    public abstract GetSpecificMappingResult getSpecificMapping(ProtocolType protocolType, int publicPort);
}
