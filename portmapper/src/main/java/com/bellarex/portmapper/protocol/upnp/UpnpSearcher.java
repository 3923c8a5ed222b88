/*
 * Discovers UPnP gateways in two stages: discovery packets go out over UDP, then each reply that
 * names a WANIPConnection or WANPPPConnection service leads to an HTTP fetch of its description
 * XML, from which an UpnpDevice is built. The single instance opens its sockets once, in the
 * constructor, and hands them to the inherited sockets group. searchAsync sends through that
 * group, and handleReceivedMessage receives the collected replies, filters them, extracts a
 * location URL and calls getServiceList. getServiceList relies on the XML-reading,
 * service-filtering and URL-repair helpers, and passes the searcher's OkHttpClient on to every
 * device it creates.
 */
package com.bellarex.portmapper.protocol.upnp;

import com.bellarex.portmapper.NatDevice;
import com.bellarex.portmapper.enumeration.ErrorType;
import com.bellarex.portmapper.protocol.NatDeviceResult;
import com.bellarex.portmapper.protocol.ReceivedData;
import com.bellarex.portmapper.protocol.Searcher;
import com.bellarex.portmapper.protocol.SocketGroup;
import com.bellarex.portmapper.protocol.upnp.message.request.DiscoverDeviceMessage;
import com.bellarex.portmapper.protocol.upnp.message.response.ErrorResponseMessage;
import com.bellarex.portmapper.protocol.upnp.result.SearchNatDeviceResult;

import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.StandardSocketOptions;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A class representing the uPnP searcher
 */
public final class UpnpSearcher extends Searcher {
    /**
     * Used for the description fetches and handed on to each UpnpDevice created.
     */
    private final OkHttpClient okHttpClient;
    /**
     * The standard SSDP port; the multicast sockets bind to it, and it is also passed to the
     * SocketGroup.
     */
    private static final int DEFAULT_PORT = 1900;

    /**
     * The standard SSDP multicast group; getGateways returns it as the only gateway, and the
     * multicast sockets join it.
     */
    private static final String GATEWAY_IP = "239.255.255.250";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static UpnpSearcher instance;

    /**
     * A singleton constructor
     */
    private UpnpSearcher(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;

        // Maps every socket to the gateway list it sends to; each entry receives the same list
        // from getGateways.
        Map<DatagramSocket, List<InetAddress>> clients = new HashMap<>();
        // Only the sockets in this list are handed to the group as receivers, so the wildcard
        // fallback socket below is never among them.
        List<DatagramSocket> receiverSockets = new ArrayList<>();

        // Computed once before the loop and shared by every entry, so every socket addresses only
        // the multicast group.
        List<InetAddress> gateways = getGateways();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            SocketAddress socketAddress = new InetSocketAddress(GATEWAY_IP, DEFAULT_PORT);
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // For each IPv4 address of each interface that is up, two sockets are opened: a
                // unicast socket on an ephemeral port bound to that address, and a multicast
                // socket on port 1900 that joins the group on that interface with loopback
                // enabled. Only IPv4 addresses are used, matching the IPv4 group address.
                if (networkInterface.isUp()) {
                    for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                        InetAddress address = interfaceAddress.getAddress();
                        if (address instanceof Inet4Address) {
                            // A failure on one address is ignored so the remaining addresses still
                            // get sockets. If the multicast step fails after the unicast socket
                            // was opened, that unicast socket stays registered without a partner.
                            try {
                                DatagramSocket client = new DatagramSocket(0, address);
                                clients.put(client, gateways);
                                receiverSockets.add(client);

                                // MulticastSocket enables address reuse by default, which lets one
                                // socket per interface address bind the same port 1900.
                                MulticastSocket multicast = new MulticastSocket(DEFAULT_PORT);
                                multicast.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, true);
                                multicast.joinGroup(socketAddress, networkInterface);
                                clients.put(multicast, gateways);
                                receiverSockets.add(multicast);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }

            // Fallback when no interface address produced a socket: a single socket on an
            // ephemeral port and the wildcard address, used for sending only.
            if (clients.isEmpty()) {
                clients.put(new DatagramSocket(), gateways);
            }
        } catch (Exception ignored) {
        }

        // Also runs when enumerating the interfaces threw, so in that case the group is built with
        // no sockets at all.
        sockets = new SocketGroup(clients, receiverSockets, DEFAULT_PORT);
    }

    /**
     * @return A singleton instance for searching uPnP devices
     */
    public static UpnpSearcher getInstance(OkHttpClient okHttpClient) {
        // Later calls return the first instance and ignore their okHttpClient argument.
        if (instance == null) {
            instance = new UpnpSearcher(okHttpClient);
        }
        return instance;
    }

    @Override
    protected List<SocketGroup.AsyncResult<Void>> searchAsync(InetAddress gatewayAddress) {
        // get all packet data
        List<byte[]> buffers;
        // A null gateway means multicast discovery with the SSDP-encoded packets; a given address
        // gets the unicast encoding for that address instead.
        if (gatewayAddress == null) {
            buffers = DiscoverDeviceMessage.encodeSSDP();
        } else {
            buffers = DiscoverDeviceMessage.encodeUnicast(gatewayAddress);
        }

        List<SocketGroup.AsyncResult<Void>> results = new ArrayList<>();

        // send all packets
        for (byte[] buffer : buffers) {
            // Each buffer is sent separately, and one async result per buffer is returned in the
            // same order as the buffers.
            results.add(sockets.sendAsync(buffer, gatewayAddress));
        }

        return results;
    }

    @Override
    protected List<InetAddress> getGateways() {
        List<InetAddress> gateways = new ArrayList<>();
        // If the lookup fails, an empty list is returned rather than null.
        try {
            gateways.add(InetAddress.getByName(GATEWAY_IP));
        } catch (UnknownHostException | SecurityException ignored) {
            gateways = new ArrayList<>();
        }
        return gateways;
    }

    @Override
    protected SearchNatDeviceResult handleReceivedMessage(List<List<ReceivedData>> receivedMessages) {
        List<NatDevice> foundUpnpDevices = new ArrayList<>();
        ErrorResponseMessage serviceListError = null;

        // Every reply in every group is examined in turn, and devices are collected in that order.
        // Repeated replies from one device are not merged, so the list can hold equal UpnpDevice
        // entries.
        for (List<ReceivedData> receivedData : receivedMessages) {
            for (ReceivedData receivedMessage : receivedData) {
                try {
                    byte[] messageBuffer = receivedMessage.getMessageBuffer();
                    // Decoded as US-ASCII; bytes outside that range cannot form the lowercase
                    // markers checked below, so they never cause a match.
                    String message = new String(messageBuffer, StandardCharsets.US_ASCII);

                    // Only replies that mention a WAN IP or WAN PPP connection service type, in
                    // any letter case, go on to the costly HTTP step.
                    if (!message.toLowerCase(Locale.ROOT).contains("urn:schemas-upnp-org:service:wanipconnection:")
                            && !message.toLowerCase(Locale.ROOT).contains("urn:schemas-upnp-org:service:wanpppconnection:")) {
                        continue;
                    }

                    String location = findLocationInMessage(message);

                    if (location.isEmpty()) {
                        continue;
                    }

                    // HttpUrl.parse accepts only http and https URLs, which is why other schemes
                    // are converted and the result is parsed again.
                    HttpUrl httpUrl = HttpUrl.parse(location);
                    if (httpUrl == null) {
                        // if no http url possible, try to convert weird location url scheme
                        httpUrl = HttpUrl.parse(tryToConvertUrl(location));
                        if (httpUrl == null) {
                            continue;
                        }
                    }

                    // Fetches the description synchronously, so replies are processed one after
                    // another.
                    NatDeviceResult deviceResult = getServiceList(httpUrl);
                    if (deviceResult.wasSuccessful()) {
                        // Each new failure overwrites the stored error, so only the last one is
                        // reported.
                        foundUpnpDevices.add(deviceResult.getNatDevice());
                    } else {
                        // A failed service list skips only this device; it is the search's error
                        // when no other device is found.
                        serviceListError = new ErrorResponseMessage(ErrorType.COULD_NOT_GET_SERVICE_LIST, "",
                                deviceResult.getError().toString());
                    }

                } catch (Exception ex) {
                    // Any unexpected exception ends the whole search at once and discards devices
                    // that were already found.
                    return new SearchNatDeviceResult(new ErrorResponseMessage(ErrorType.UNKNOWN_EXCEPTION, "", ex.toString()));
                }
            }
        }

        // With no replies, or only replies that were skipped, the result is a success with an
        // empty device list.
        if (foundUpnpDevices.isEmpty() && serviceListError != null) {
            return new SearchNatDeviceResult(serviceListError);
        }
        return new SearchNatDeviceResult(foundUpnpDevices);
    }

    /**
     * Tries to find the matching IP- or PPP- service in the service
     * list specified by the location URL
     *
     * @param locationUrl the URL where the service list can be found
     * @return the found NAT device or an exception if something went wrong
     */
    private NatDeviceResult getServiceList(HttpUrl locationUrl) {
        Request locationRequest;
        try {
            // Building the request can reject the URL with IllegalArgumentException, which becomes
            // a failed result instead of being thrown.
            locationRequest = new Request.Builder()
                    .url(locationUrl)
                    .addHeader("ACCEPT-LANGUAGE", "en")
                    .build();
        } catch (IllegalArgumentException e) {
            return new NatDeviceResult(e);
        }

        try {
            // Try-with-resources keeps the response open until the loop below has finished with
            // the parsed services; any exception from the call becomes a failed result.
            try (Response locationResponse = okHttpClient.newCall(locationRequest).execute()) {
                // A non-2xx status or a missing body falls through to the generic failure at the
                // end.
                if (locationResponse.isSuccessful()) {
                    ResponseBody body = locationResponse.body();
                    if (body != null) {
                        // Search for controlUrl and actionType(servicetype) in the service list
                        List<ServiceInfo> foundServices =
                                filterServiceList(findServiceChildrenInServiceList(
                                        body.byteStream(),
                                        "servicetype",
                                        "controlurl"));

                        // Services are tried in document order, and the first whose control URL
                        // can be turned into an http URL is returned at once. A bad entry is
                        // skipped while later ones remain, and the error from the last entry is
                        // returned; an empty list falls through to the generic failure.
                        for (int i = 0; i < foundServices.size(); i++) {
                            ServiceInfo foundService = foundServices.get(i);
                            String serviceTypeValue = foundService.serviceChildren.get("servicetype");
                            String controlUrlValue = foundService.serviceChildren.get("controlurl");
                            URL controlUrl;

                            // Defaults to the host and port of the description URL; an absolute
                            // control URL replaces them with its own.
                            InetSocketAddress deviceEndpoint = InetSocketAddress
                                    .createUnresolved(locationUrl.host(), locationUrl.port());

                            try {
                                // check if control url is absolute
                                boolean absoluteControlUrl = controlUrlValue != null && new URI(controlUrlValue).isAbsolute();
                                HttpUrl deviceControlUrl;
                                if (absoluteControlUrl) {
                                    deviceControlUrl = HttpUrl.parse(controlUrlValue);
                                    if (deviceControlUrl == null) {
                                        // if no http url possible, try to convert weird location url scheme
                                        controlUrlValue = tryToConvertUrl(controlUrlValue);
                                        deviceControlUrl = HttpUrl.parse(controlUrlValue);
                                        if (deviceControlUrl == null) {
                                            // This branch returns directly instead of throwing, so
                                            // it repeats the skip-or-fail rule of the catch block.
                                            if (i + 1 < foundServices.size()) {
                                                continue;
                                            }

                                            // no http url possible
                                            return new NatDeviceResult(new IllegalArgumentException("Control url is not in a valid format, url " + controlUrlValue));
                                        }
                                    }

                                    controlUrl = deviceControlUrl.url();
                                    deviceEndpoint = InetSocketAddress
                                            .createUnresolved(deviceControlUrl.host(), deviceControlUrl.port());
                                } else {
                                    if (controlUrlValue == null) {
                                        // no control url found
                                        throw new RuntimeException("Not found");
                                    } else {
                                        deviceControlUrl = locationUrl.resolve(controlUrlValue);
                                        if (deviceControlUrl == null) {
                                            // no http url possible
                                            throw new IllegalArgumentException("Control url is not in a valid format, url " + controlUrlValue);
                                        }
                                        controlUrl = deviceControlUrl.url();
                                    }
                                }
                            } catch (Exception e) {
                                if (i + 1 < foundServices.size()) {
                                    continue;
                                }

                                return new NatDeviceResult(e);
                            }

                            // The service type is kept untrimmed as read from the XML, and the
                            // device shares this searcher's HTTP client.
                            return new NatDeviceResult(new UpnpDevice(okHttpClient, deviceEndpoint, controlUrl, serviceTypeValue));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            return new NatDeviceResult(ex);
        }

        // Reached on a non-2xx status, on a missing body, or when no service passed the filter.
        return new NatDeviceResult(new Exception("Service list query was not successful"));
    }

    /**
     * Finds specific service children in a given service list.
     *
     * @param xmlInputStream the service list xml
     * @param childTypes     the name of the service children
     * @return one entry per service with the found children, or an empty list if parsing fails
     */
    private List<ServiceInfo> findServiceChildrenInServiceList(InputStream xmlInputStream, String... childTypes) {
        // Returns one entry for every element child of every serviceList element, in document
        // order; getElementsByTagName searches the whole tree, so service lists of nested devices
        // are included. A parse failure returns an empty list, because nothing is added before
        // parsing has finished.
        List<ServiceInfo> services = new ArrayList<>();

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // the service list comes from the network, so external entities are not resolved
            factory.setExpandEntityReferences(false);
            try {
                // A parser that does not support a feature throws ParserConfigurationException,
                // which is ignored so parsing continues with that feature at its default.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document doc = builder.parse(xmlInputStream);

            // Merges adjacent text nodes, so getTextContent below returns each value in one piece.
            doc.getDocumentElement().normalize();

            NodeList serviceLists = doc.getElementsByTagName("serviceList");

            for (int i = 0; i < serviceLists.getLength(); i++) {
                NodeList childList = serviceLists.item(i).getChildNodes();

                for (int j = 0; j < childList.getLength(); j++) {
                    if (childList.item(j).getNodeType() == Node.ELEMENT_NODE) {
                        NodeList serviceChildNodes = childList.item(j).getChildNodes();

                        ServiceInfo serviceInfo = new ServiceInfo();
                        for (int k = 0; k < serviceChildNodes.getLength(); k++) {
                            if (serviceChildNodes.item(k).getNodeType() == Node.ELEMENT_NODE) {
                                String nodeName = serviceChildNodes.item(k).getNodeName();
                                for (String service : childTypes) {
                                    // Names match in any letter case, but the key stored is the
                                    // caller's spelling, which is why readers look up
                                    // "servicetype" and "controlurl" in lowercase. A repeated
                                    // child overwrites the earlier value, and the text is not
                                    // trimmed.
                                    if (nodeName.equalsIgnoreCase(service)) {
                                        serviceInfo.serviceChildren.put(service, serviceChildNodes.item(k).getTextContent());
                                    }
                                }
                            }
                        }

                        services.add(serviceInfo);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return services;
    }

    /**
     * Keeps entries that have a non-empty control URL and a service type containing the WAN PPP or
     * WAN IP connection URN prefix in any letter case, preserving their order. For example,
     * "urn:schemas-upnp-org:service:WANIPConnection:2" passes, while
     * "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1" is dropped.
     */
    private List<ServiceInfo> filterServiceList(List<ServiceInfo> serviceInfo) {
        List<ServiceInfo> filteredServiceInfo = new ArrayList<>();

        for (ServiceInfo info : serviceInfo) {
            String serviceTypeValue = info.serviceChildren.get("servicetype");
            if (serviceTypeValue == null || serviceTypeValue.isEmpty()) {
                continue;
            }

            String controlUrlValue = info.serviceChildren.get("controlurl");
            if (controlUrlValue != null && !controlUrlValue.isEmpty()) {
                if (serviceTypeValue.toLowerCase(Locale.ROOT).contains("urn:schemas-upnp-org:service:wanpppconnection:")
                        || serviceTypeValue.toLowerCase(Locale.ROOT).contains("urn:schemas-upnp-org:service:wanipconnection:")) {
                    filteredServiceInfo.add(info);
                }
            }
        }

        return filteredServiceInfo;
    }

    /**
     * Find the location content in the message
     *
     * @param message the received discovery message
     * @return the value of the location header or an empty string if none is found
     */
    private String findLocationInMessage(String message) {
        String result = "";
        for (String line : message.split("[\r\n]+")) {
            if (line.toLowerCase(Locale.ROOT).startsWith("location")) {
                String[] results = line.split(":", 2);
                if (results.length > 1) {
                    result = results[1];
                }
                // Stops at the first matching line even when it has no colon, which leaves the
                // empty result.
                break;
            }
        }
        return result;
    }

    /**
     * Tries to convert the URL into a HTTP-URL
     * by changing or adding the scheme
     * Examples:
     * ws://192.168.0.1 => http://192.168.0.1
     * wss://192.168.0.1 => https://192.168.0.1
     * 192.168.0.1 => http://192.168.0.1
     * http://192.168.0.1 => http://192.168.0.1 (no change)
     *
     * @param url the url to convert
     * @return the converted url
     */
    private String tryToConvertUrl(String url) {
        if (url.toLowerCase().startsWith("ws:")) {
            url = "http:" + url.substring(Math.min(3, url.length()));
        } else if (url.toLowerCase().startsWith("wss:")) {
            url = "https:" + url.substring(Math.min(4, url.length()));
        } else if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
            url = "http://" + url;
        }

        return url;
    }

    /**
     * A class representing the servicelist information
     */
    private static class ServiceInfo {
        /**
         * Keys are the child names as the caller requested them, and values are the raw element
         * text.
         */
        Map<String, String> serviceChildren;

        ServiceInfo() {
            serviceChildren = new HashMap<>();
        }
    }
}
