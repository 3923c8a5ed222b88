/*
 * Represents one UPnP gateway, identified by its control URL and service type, and runs each NAT
 * operation as one blocking HTTP call through an OkHttpClient. Each public operation builds a
 * request message that is given this device, sends it through sendAndWaitForResponse, and maps the
 * decoded reply to a result object. The expected response type gives a success result, an
 * ErrorResponseMessage gives an error result, and any other reply becomes an UNKNOWN_RESPONSE
 * error, so none of these operations returns null. Equality and hashing use only the control URL
 * and service type, not the endpoint passed to the superclass.
 */
package com.bellarex.portmapper.protocol.upnp;

import com.bellarex.portmapper.NatDevice;
import com.bellarex.portmapper.enumeration.ErrorType;
import com.bellarex.portmapper.enumeration.NatProtocol;
import com.bellarex.portmapper.enumeration.ProtocolType;
import com.bellarex.portmapper.protocol.Mapping;
import com.bellarex.portmapper.protocol.upnp.message.request.CreatePortMappingMessage;
import com.bellarex.portmapper.protocol.upnp.message.request.DeletePortMappingMessage;
import com.bellarex.portmapper.protocol.upnp.message.request.GetExternalIpAddressMessage;
import com.bellarex.portmapper.protocol.upnp.message.request.GetSpecificPortMappingEntryMessage;
import com.bellarex.portmapper.protocol.upnp.message.request.RequestMessage;
import com.bellarex.portmapper.protocol.upnp.message.response.CreatePortMappingResponseMessage;
import com.bellarex.portmapper.protocol.upnp.message.response.DeletePortMappingResponseMessage;
import com.bellarex.portmapper.protocol.upnp.message.response.ErrorResponseMessage;
import com.bellarex.portmapper.protocol.upnp.message.response.GetExternalIPAddressResponseMessage;
import com.bellarex.portmapper.protocol.upnp.message.response.GetSpecificPortMappingEntryResponseMessage;
import com.bellarex.portmapper.protocol.upnp.message.response.ResponseMessage;
import com.bellarex.portmapper.protocol.upnp.result.AddPortMappingResult;
import com.bellarex.portmapper.protocol.upnp.result.DeletePortMappingResult;
import com.bellarex.portmapper.protocol.upnp.result.ExternalIpResult;
import com.bellarex.portmapper.protocol.upnp.result.GetSpecificMappingResult;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A class representing the uPnP NAT device
 */
public class UpnpDevice extends NatDevice {
    /**
     * Exposed through getDeviceControlUrl and, together with serviceType, the only state that
     * equals and hashCode compare.
     */
    private final URL deviceControlUrl;
    /**
     * Kept exactly as read from the device's service list; only the success path of the searcher
     * sets it.
     */
    private final String serviceType;
    /**
     * Shared client for every call; the timeout overload derives a separate client from it per
     * call, so the client stored here keeps its own timeouts.
     */
    private final OkHttpClient okHttpClient;

    /**
     * Package-private, so devices are created inside this package, as the searcher does after
     * reading a service list; the endpoint goes to NatDevice together with the UPNP protocol tag.
     */
    UpnpDevice(OkHttpClient okHttpClient, InetSocketAddress deviceEndpoint, URL deviceControlUrl, String serviceType) {
        super(deviceEndpoint, NatProtocol.UPNP);
        this.okHttpClient = okHttpClient;
        this.deviceControlUrl = deviceControlUrl;
        this.serviceType = serviceType;
    }

    /**
     * @return URL, where control of this device is carried out
     */
    public URL getDeviceControlUrl() {
        return deviceControlUrl;
    }

    /**
     * @return String containing the service type/urn of this device
     * (e.g. urn:schemas-upnp-org:service:WANIPConnection:1)
     */
    public String getServiceType() {
        return serviceType;
    }

    @Override
    public ExternalIpResult getExternalIpAddress() {
        // Stays null when the reply is neither the expected response nor an error message, and the
        // return statement then replaces it with an UNKNOWN_RESPONSE error.
        ExternalIpResult result = null;

        GetExternalIpAddressMessage message = new GetExternalIpAddressMessage(this);
        // Transport failures do not throw here; they come back as an ErrorResponseMessage and so
        // take the error branch below.
        ResponseMessage responseMessage = sendAndWaitForResponse(message);

        if (responseMessage instanceof GetExternalIPAddressResponseMessage) {
            InetAddress externalIpAddress = ((GetExternalIPAddressResponseMessage) responseMessage).getInetAddress();
            result = new ExternalIpResult(externalIpAddress);
        } else if (responseMessage instanceof ErrorResponseMessage) {
            result = new ExternalIpResult((ErrorResponseMessage) responseMessage);
        }

        return result == null ? new ExternalIpResult(new ErrorResponseMessage(ErrorType.UNKNOWN_RESPONSE, "", "")) : result;
    }

    @Override
    public AddPortMappingResult createPortMapping(Mapping mapping, InetAddress internalClientIp) {
        AddPortMappingResult result = null;

        // Create a port mapping for port
        CreatePortMappingMessage message = new CreatePortMappingMessage(mapping, internalClientIp, this);
        // Uses whatever timeouts the shared client was built with.
        ResponseMessage responseMessage = sendAndWaitForResponse(message);

        if (responseMessage instanceof CreatePortMappingResponseMessage) {
            result = new AddPortMappingResult(mapping);
        } else if (responseMessage instanceof ErrorResponseMessage) {
            result = new AddPortMappingResult((ErrorResponseMessage) responseMessage, mapping);
        }

        return result == null ? new AddPortMappingResult(new ErrorResponseMessage(ErrorType.UNKNOWN_RESPONSE, "", ""), mapping) : result;
    }

    /**
     * Same flow as the two-argument overload, except that the whole HTTP call is limited to
     * timeoutInMs; for example, 3000 aborts a call still running after three seconds, and the
     * resulting IOException becomes an IO_EXCEPTION error result.
     */
    @Override
    public AddPortMappingResult createPortMapping(Mapping mapping, InetAddress internalClientIp, long timeoutInMs) {
        AddPortMappingResult result = null;

        // Create a port mapping for port
        CreatePortMappingMessage message = new CreatePortMappingMessage(mapping, internalClientIp, this);
        ResponseMessage responseMessage = sendAndWaitForResponse(message, timeoutInMs);

        if (responseMessage instanceof CreatePortMappingResponseMessage) {
            result = new AddPortMappingResult(mapping);
        } else if (responseMessage instanceof ErrorResponseMessage) {
            result = new AddPortMappingResult((ErrorResponseMessage) responseMessage, mapping);
        }

        return result == null ? new AddPortMappingResult(new ErrorResponseMessage(ErrorType.UNKNOWN_RESPONSE, "", ""), mapping) : result;
    }

    @Override
    public DeletePortMappingResult deletePortMapping(Mapping mapping) {
        DeletePortMappingResult result = null;

        // Attempt to delete the port mapping
        DeletePortMappingMessage message = new DeletePortMappingMessage(mapping, this);
        ResponseMessage responseMessage = sendAndWaitForResponse(message);

        if (responseMessage instanceof DeletePortMappingResponseMessage) {
            result = new DeletePortMappingResult(mapping);
        } else if (responseMessage instanceof ErrorResponseMessage) {
            // Unlike the add result, the delete error result carries no mapping, so callers cannot
            // read the mapping back from a failed delete.
            result = new DeletePortMappingResult((ErrorResponseMessage) responseMessage);
        }

        return result == null ? new DeletePortMappingResult(new ErrorResponseMessage(ErrorType.UNKNOWN_RESPONSE, "", "")) : result;
    }

    @Override
    public GetSpecificMappingResult getSpecificMapping(ProtocolType protocolType, int publicPort) {
        GetSpecificMappingResult result = null;

        // Attempt to get the port mapping
        GetSpecificPortMappingEntryMessage message = new GetSpecificPortMappingEntryMessage(protocolType, publicPort, this);
        ResponseMessage responseMessage = sendAndWaitForResponse(message);

        if (responseMessage instanceof GetSpecificPortMappingEntryResponseMessage) {
            // The success result is built from the whole response message rather than from
            // extracted fields.
            result = new GetSpecificMappingResult((GetSpecificPortMappingEntryResponseMessage) responseMessage);
        } else if (responseMessage instanceof ErrorResponseMessage) {
            result = new GetSpecificMappingResult((ErrorResponseMessage) responseMessage);
        }

        return result == null ? new GetSpecificMappingResult(new ErrorResponseMessage(ErrorType.UNKNOWN_RESPONSE, "", "")) : result;
    }

    @Override
    public boolean equals(Object o) {
        // Two devices with the same control URL and service type are equal even when their
        // endpoints differ.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UpnpDevice that = (UpnpDevice) o;
        return Objects.equals(deviceControlUrl, that.deviceControlUrl) &&
                Objects.equals(serviceType, that.serviceType);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping hash-based collections
        // consistent with equals.
        return Objects.hash(deviceControlUrl, serviceType);
    }

    /**
     * Sends a given request message to the NAT device and waits for the response
     *
     * @param message the request message
     * @return the response, or an error response when an i/o error occurs
     */
    private ResponseMessage sendAndWaitForResponse(RequestMessage message) {
        // The outer try also catches IOException thrown while closing the response, turning it
        // into the same error result.
        try {
            // Try-with-resources closes the response on every path, releasing the connection. The
            // HTTP status is not checked, so a body is decoded whatever the status code is.
            try (Response response = okHttpClient.newCall(message.encode()).execute()) {
                ResponseBody body = response.body();
                if (body != null) {
                    return ResponseMessage.decode(body.byteStream());
                }
            }
        } catch (IOException e) {
            // Any IOException raised while the call runs or the body is read becomes an
            // IO_EXCEPTION error whose detail is the exception text.
            return new ErrorResponseMessage(ErrorType.IO_EXCEPTION, "", e.toString());
        }

        // Reached only when the response has no body.
        return new ErrorResponseMessage(ErrorType.NO_RESPONSE_CONTENT, "", "");
    }

    /**
     * Sends a given request message to the NAT device and waits for the response
     *
     * @param message the request message
     * @return the response, or an error response when an i/o error occurs
     */
    private ResponseMessage sendAndWaitForResponse(RequestMessage message, long timeoutInMs) {
        // Declared outside the try so the finally block can close it; it stays null when building
        // or executing the call throws.
        Response response = null;
        try {
            // A client from newBuilder shares the original's connection pool and dispatcher but
            // applies its own call timeout, which covers the whole call from connecting to reading
            // the body.
            OkHttpClient httpClient = okHttpClient.newBuilder().callTimeout(timeoutInMs, TimeUnit.MILLISECONDS).build();
            response = httpClient.newCall(message.encode()).execute();
            ResponseBody body = response.body();
            if (body != null) {
                return ResponseMessage.decode(body.byteStream());
            }
        } catch (IOException e) {
            return new ErrorResponseMessage(ErrorType.IO_EXCEPTION, "", e.toString());
        } finally {
            // Closed by hand rather than with try-with-resources; any exception from close is
            // swallowed so it cannot replace the result already chosen.
            if (response != null) {
                try {
                    response.close();
                } catch (Exception ignored) {
                }
            }
        }

        // Reached only when the response has no body, matching the overload without a timeout.
        return new ErrorResponseMessage(ErrorType.NO_RESPONSE_CONTENT, "", "");
    }
}
