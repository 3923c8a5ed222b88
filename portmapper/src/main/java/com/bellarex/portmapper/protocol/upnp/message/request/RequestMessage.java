package com.bellarex.portmapper.protocol.upnp.message.request;

import com.bellarex.portmapper.protocol.upnp.UpnpDevice;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Base of the SOAP control requests: one action of the device's WANIPConnection or WANPPPConnection
 * service, sent as an HTTP POST to the device's control URL.
 */
public abstract class RequestMessage {
    /**
     * The body is UTF-8 text.
     */
    private static final MediaType SOAP_XML = MediaType.get("text/xml; charset=\"utf-8\"");

    private final UpnpDevice device;
    private final String action;

    RequestMessage(UpnpDevice device, String action) {
        this.device = device;
        this.action = action;
    }

    /**
     * @return the arguments of the action in the order the service description lists them
     */
    abstract Map<String, String> getArguments();

    /**
     * Builds the HTTP request, e.g. for GetExternalIPAddress a POST with the header
     * SOAPAction: "urn:schemas-upnp-org:service:WANIPConnection:1#GetExternalIPAddress".
     */
    public Request encode() {
        // The service type feeds both the namespace and the SOAPAction header, so the two always
        // agree.
        String serviceType = device.getServiceType();
        StringBuilder body = new StringBuilder()
                .append("<?xml version=\"1.0\"?>\r\n")
                .append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" ")
                .append("s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>")
                .append("<u:").append(action).append(" xmlns:u=\"").append(escape(serviceType)).append("\">");
        for (Map.Entry<String, String> argument : getArguments().entrySet()) {
            body.append('<').append(argument.getKey()).append('>')
                    .append(escape(argument.getValue()))
                    .append("</").append(argument.getKey()).append('>');
        }
        body.append("</u:").append(action).append("></s:Body></s:Envelope>\r\n");

        return new Request.Builder()
                .url(device.getDeviceControlUrl())
                .header("SOAPAction", "\"" + serviceType + "#" + action + "\"")
                .post(RequestBody.create(body.toString(), SOAP_XML))
                .build();
    }

    /**
     * "&" must be replaced first. Otherwise the "&" of the entities added by the later
     * replacements is escaped again, and "<" becomes "&amp;lt;".
     */
    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
