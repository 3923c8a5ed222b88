/*
 * Exercises NatUtil end to end against a UpnpRouter on loopback, through the same asynchronous
 * listener callbacks the app receives. findGateway runs one discovery and stores the found device
 * in static state that every test then reuses, together with the one registered Listener. Before
 * each asynchronous call, a test puts a fresh CompletableFuture into the matching Listener field.
 * It then blocks on that future with await. A CompletableFuture completes only once, so reusing an
 * already completed one would hand back the previous result at once.
 */
package com.bellarex.portmapper;

import com.bellarex.portmapper.enumeration.ErrorType;
import com.bellarex.portmapper.enumeration.ProtocolType;
import com.bellarex.portmapper.protocol.Mapping;
import com.bellarex.portmapper.protocol.upnp.message.response.ErrorResponseMessage;
import com.bellarex.portmapper.protocol.upnp.result.AddPortMappingResult;
import com.bellarex.portmapper.protocol.upnp.result.DeletePortMappingResult;
import com.bellarex.portmapper.protocol.upnp.result.ExternalIpResult;
import com.bellarex.portmapper.protocol.upnp.result.GetSpecificMappingResult;
import com.bellarex.portmapper.protocol.upnp.result.Result;
import com.bellarex.portmapper.protocol.upnp.result.SearchNatDeviceResult;
import com.bellarex.stubs.upnprouter.UpnpRouter;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Port mapping as the port-mapping view model drives it: NatUtil searches by SSDP, finds the
 * stand-in gateway and talks SOAP to it. The search multicasts on every IPv4 interface, so these
 * tests run only where loopback is the sole interface (the namespace the surefire JVM wrapper makes).
 */
class NatUtilUpnpTest {
    /**
     * Given to the router at start and expected back as the external address once mappings are
     * created.
     */
    private static final InetAddress EXTERNAL_IP = InetAddress.ofLiteral("192.0.2.1");
    /**
     * Read back as the internal client through getHostAddress, so the router must report the same
     * literal text.
     */
    private static final InetAddress CONSOLE_IP = InetAddress.ofLiteral("127.0.0.2");

    private static UpnpRouter router;
    private static NatUtil natUtil;
    private static NatDevice gateway;
    /**
     * Registered once in findGateway; tests swap its futures instead of registering new listeners.
     */
    private static final Listener listener = new Listener();

    @BeforeAll
    static void findGateway() throws Exception {
        // A failed assumption in BeforeAll skips every test instead of failing them, and router
        // then stays null.
        assumeTrue(onlyLoopback(), "not inside a loopback-only network namespace, UPnP search skipped");
        router = UpnpRouter.start(EXTERNAL_IP, 0);
        natUtil = NatUtil.getInstance(new OkHttpClient());
        natUtil.registerNatListener(listener);

        // The result arrives through foundFollowingNatDevices, which completes the search future
        // set at field initialisation, so this first search needs no reset.
        assertTrue(natUtil.startDiscovery());
        SearchNatDeviceResult search = await(listener.search);
        assertTrue(search.wasSuccessful(), String.valueOf(search.getErrorResponseMessage()));
        assertFalse(search.getNatDevices().isEmpty());
        // Later tests check membership with contains, which relies on NatDevice.equals.
        gateway = search.getNatDevices().getFirst();
    }

    @AfterAll
    static void stopRouter() {
        // Null when the loopback assumption skipped setup.
        if (router != null) {
            router.close();
        }
    }

    @Test
    void mapsConsolePortsReadsThemBackAndDeletesThem() throws Exception {
        // One UDP and one TCP entry, so both protocols go through create and delete.
        List<Mapping> mappings = List.of(
                new Mapping(ProtocolType.UDP, 0, 9302, 9302, "PS5 Remote Play Discovery 9302 UDP"),
                new Mapping(ProtocolType.TCP, 0, 9295, 9295, "Remote Play Connection 9295 TCP"));

        listener.created = new CompletableFuture<>();
        assertTrue(natUtil.createPortMappings(gateway, mappings, CONSOLE_IP));
        Created created = await(listener.created);
        assertTrue(created.results.stream().allMatch(Result::wasSuccessful), created.results.toString());
        assertTrue(created.externalIp.wasSuccessful());
        assertEquals(EXTERNAL_IP, created.externalIp.getExternalIpAddress());

        // Queried synchronously on the device rather than through the listener, to see what the
        // router actually stored.
        GetSpecificMappingResult readBack = gateway.getSpecificMapping(ProtocolType.TCP, 9295);
        assertTrue(readBack.wasSuccessful());
        assertEquals(CONSOLE_IP.getHostAddress(), readBack.getResponseMessage().getInternalClient());

        listener.deleted = new CompletableFuture<>();
        assertTrue(natUtil.deleteSpecificPortMappings(gateway, mappings));
        assertTrue(await(listener.deleted).stream().allMatch(Result::wasSuccessful));
        // The same lookup that succeeded before deletion must now fail.
        assertFalse(gateway.getSpecificMapping(ProtocolType.TCP, 9295).wasSuccessful());
    }

    @Test
    void readingAnUnknownMappingGivesTheGatewaysFault() throws Exception {
        listener.specific = new CompletableFuture<>();
        // No test in this class maps UDP 9303, so the router answers with a SOAP fault.
        assertTrue(natUtil.getSpecificPortMapping(gateway, ProtocolType.UDP, 9303));

        ErrorResponseMessage error = await(listener.specific).getErrorResponseMessage();
        assertEquals(ErrorType.ERROR_RESPONSE, error.getErrorType());
        assertEquals("714", error.getErrorCode());
        assertEquals("NoSuchEntryInArray", error.getErrorDescription());
    }

    @Test
    void findsTheGatewayUnderATurkishDefaultLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // Turkish case rules map between dotted and dotless i, so "LOCATION".toLowerCase() gives
        // "locatıon"; header or tag matching that depends on the default locale would then miss
        // the gateway.
        Locale.setDefault(Locale.forLanguageTag("tr"));
        try {
            listener.search = new CompletableFuture<>();
            assertTrue(natUtil.startDiscovery());
            assertTrue(await(listener.search).getNatDevices().contains(gateway));
        } finally {
            // Restored in finally, so a failed assertion cannot leak the locale into other tests.
            Locale.setDefault(locale);
        }
    }

    @Test
    void aSecondGatewayWithoutADescriptionLeavesTheFirstFound() throws Exception {
        // Shows that the extra responder really answered, so a pass does not just mean it was
        // never queried.
        CountDownLatch answered = new CountDownLatch(1);
        // Binds the SSDP port and joins the SSDP multicast group on the loopback interface, so it
        // receives the same search that the router does.
        try (MulticastSocket brokenGateway = new MulticastSocket(1900)) {
            brokenGateway.joinGroup(new InetSocketAddress("239.255.255.250", 1900),
                    NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
            // Answers exactly one search request, sent to the searcher's own socket address.
            Thread.ofVirtual().start(() -> {
                try {
                    DatagramPacket request = new DatagramPacket(new byte[2048], 2048);
                    brokenGateway.receive(request);
                    // Nothing listens on port 1, so the description cannot be fetched.
                    byte[] answer = ("HTTP/1.1 200 OK\r\nST: urn:schemas-upnp-org:service:WANIPConnection:1\r\n"
                            + "LOCATION: http://127.0.0.1:1/rootDesc.xml\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                    brokenGateway.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                    // If no request arrives, closing the socket at the end of the try makes
                    // receive throw; that exception is swallowed, the count stays 1 and the check
                    // below fails.
                    answered.countDown();
                } catch (Exception ignored) {
                }
            });

            listener.search = new CompletableFuture<>();
            assertTrue(natUtil.startDiscovery());
            SearchNatDeviceResult search = await(listener.search);
            assertEquals(0, answered.getCount());
            assertTrue(search.wasSuccessful(), String.valueOf(search.getErrorResponseMessage()));
            // Discovery must still succeed and report the working gateway even though fetching the
            // second description fails.
            assertTrue(search.getNatDevices().contains(gateway));
        }
    }

    private static boolean onlyLoopback() throws SocketException {
        // Interfaces that are down are ignored; an interface whose state cannot be read counts as
        // non-loopback, which makes the result false.
        return NetworkInterface.networkInterfaces().allMatch(networkInterface -> {
            try {
                return networkInterface.isLoopback() || !networkInterface.isUp();
            } catch (SocketException e) {
                return false;
            }
        });
    }

    private static <T> T await(CompletableFuture<T> future) throws Exception {
        // Throws TimeoutException after 30 seconds, and ExecutionException if the future was
        // completed exceptionally.
        return future.get(30, TimeUnit.SECONDS);
    }

    /**
     * Keeps the two callback arguments that the creation test checks.
     */
    private record Created(List<AddPortMappingResult> results, ExternalIpResult externalIp) {
    }

    /**
     * Each awaited callback completes its field's future; the remaining callbacks do nothing.
     */
    private static final class Listener implements NatUtil.NatListener {
        /**
         * Volatile so that a future assigned on the test thread is seen by whichever thread runs
         * the callback.
         */
        volatile CompletableFuture<SearchNatDeviceResult> search = new CompletableFuture<>();
        /**
         * Null until a test assigns it before starting the matching call.
         */
        volatile CompletableFuture<Created> created;
        volatile CompletableFuture<List<DeletePortMappingResult>> deleted;
        volatile CompletableFuture<GetSpecificMappingResult> specific;

        @Override
        public void foundFollowingNatDevices(SearchNatDeviceResult searchResult) {
            search.complete(searchResult);
        }

        @Override
        public void onCreatePortMappingResults(NatDevice natDevice, List<Mapping> mapping, List<AddPortMappingResult> portMappingResult, ExternalIpResult externalIpResult) {
            created.complete(new Created(portMappingResult, externalIpResult));
        }

        @Override
        public void onDeletePortMappingResults(NatDevice natDevice, ArrayList<Mapping> mapping, List<DeletePortMappingResult> portMappingResult) {
            deleted.complete(portMappingResult);
        }

        @Override
        public void onSpecificMappingRequestResult(NatDevice natDevice, GetSpecificMappingResult specificMappingResult) {
            specific.complete(specificMappingResult);
        }

        @Override
        public void onUnknownErrorOccurred(Exception ex) {
            // Only the search future is failed, so an unknown error surfaces through a search
            // await; the other awaits just time out.
            search.completeExceptionally(ex);
        }

        /**
         * The events from here to the end are not awaited by any test.
         */
        @Override
        public void foundFollowingExternalIpAddress(NatDevice natDevice, ExternalIpResult externalIpResult) {
        }

        @Override
        public void onCreatePortMappingResult(NatDevice natDevice, Mapping mapping, AddPortMappingResult portMappingResult) {
        }

        @Override
        public void onCreatePortMappingResults(List<NatDevice> natDevices, ArrayList<Mapping> mappings, List<List<AddPortMappingResult>> results, List<ExternalIpResult> externalIpResults) {
        }

        @Override
        public void onDeletePortMappingResult(NatDevice natDevice, Mapping mapping, DeletePortMappingResult portMappingResult) {
        }
    }
}
