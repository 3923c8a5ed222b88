package com.bellarex.portmapper.protocol.upnp.message.response;

import com.bellarex.portmapper.enumeration.ErrorType;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Base of the answers to the SOAP control requests.
 */
public abstract class ResponseMessage {

    /**
     * Parses a SOAP answer, success or fault alike since the HTTP status is not looked at. The
     * first element in the Body names the answer; a fault carries the UPnP error code and
     * description. Malformed XML gives an UNKNOWN_RESPONSE error; only reading the stream throws.
     */
    public static ResponseMessage decode(InputStream body) throws IOException {
        Element answer = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, getLocalName returns null, and the switch on it would
            // throw a NullPointerException.
            factory.setNamespaceAware(true);
            // the answer comes from the network, so external entities are not resolved
            factory.setExpandEntityReferences(false);
            // Not every parser knows these features. One that refuses them throws here, and
            // parsing goes on with its defaults.
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
            }
            Document doc = factory.newDocumentBuilder().parse(body);

            // "*" matches any namespace, so the Body is found whatever prefix the device uses.
            NodeList bodies = doc.getElementsByTagNameNS("*", "Body");
            if (bodies.getLength() > 0) {
                // Whitespace text between tags is skipped, so a pretty-printed answer still yields
                // its first element.
                for (Node child = bodies.item(0).getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() == Node.ELEMENT_NODE) {
                        answer = (Element) child;
                        break;
                    }
                }
            }
        } catch (ParserConfigurationException | SAXException e) {
            return new ErrorResponseMessage(ErrorType.UNKNOWN_RESPONSE, "", e.toString());
        }

        // A missing or empty Body gives an error with an empty description.
        if (answer == null) {
            return new ErrorResponseMessage(ErrorType.UNKNOWN_RESPONSE, "", "");
        }

        // Local names are matched case-sensitively.
        switch (answer.getLocalName()) {
            case "AddPortMappingResponse":
                return new CreatePortMappingResponseMessage();
            case "DeletePortMappingResponse":
                return new DeletePortMappingResponseMessage();
            case "GetSpecificPortMappingEntryResponse":
                // A missing NewInternalClient gives "" rather than null.
                return new GetSpecificPortMappingEntryResponseMessage(childText(answer, "NewInternalClient"));
            case "GetExternalIPAddressResponse":
                String externalIp = childText(answer, "NewExternalIPAddress");
                try {
                    // only an address literal is taken, so no name lookup happens here
                    return new GetExternalIPAddressResponseMessage(InetAddress.ofLiteral(externalIp));
                } catch (IllegalArgumentException e) {
                    // The description carries the text that failed to parse.
                    return new ErrorResponseMessage(ErrorType.NO_EXTERNAL_IP, "", externalIp);
                }
            // childText searches all descendants, so for a SOAP Fault the errorCode inside its
            // detail is found too.
            case "Fault":
            case "UPnPError":
                return new ErrorResponseMessage(ErrorType.ERROR_RESPONSE,
                        childText(answer, "errorCode"), childText(answer, "errorDescription"));
            default:
                return new ErrorResponseMessage(ErrorType.UNKNOWN_RESPONSE, "", answer.getLocalName());
        }
    }

    /**
     * @return the trimmed text of the first descendant with this local name, or "" if there is none
     */
    private static String childText(Element parent, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        // Descendants are searched in document order, so the outermost match wins.
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }
}
