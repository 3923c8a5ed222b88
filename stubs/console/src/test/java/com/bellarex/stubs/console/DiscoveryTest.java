package com.bellarex.stubs.console;

import com.bellarex.remoteplay.DiscoverServiceBuilder;
import com.bellarex.remoteplay.data.DeviceType;
import com.bellarex.remoteplay.discovery.DiscoveryProtocol;
import com.bellarex.remoteplay.discovery.PSDiscoveryErrorInfo;
import com.bellarex.remoteplay.discovery.PSDiscoveryHandler;
import com.bellarex.remoteplay.discovery.PSDiscoveryListener;
import com.bellarex.remoteplay.discovery.PSDiscoveryModel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/** Searches and wake-ups through the library's discovery handler, as MenuViewModel uses it, against stand-in consoles. */
class DiscoveryTest {
    private final List<DiscoveryResponder> consoles = new ArrayList<>();
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final PSDiscoveryHandler handler = DiscoverServiceBuilder.buildDiscoverService();

    @BeforeAll
    static void unprivilegedPorts() {
        System.setProperty("remoteplay.discovery.port.ps4", "29870");
        System.setProperty("remoteplay.discovery.port.ps5", "29302");
    }

    DiscoveryTest() {
        handler.registerListener(new PSDiscoveryListener() {
            public void onPSFound(List<PSDiscoveryModel> found) {
                events.add(found);
            }

            public void onPSNotFound() {
                events.add("not found");
            }

            public void onPSDiscoveryError(PSDiscoveryErrorInfo errorInfo) {
                events.add(errorInfo);
            }

            public void onPSWakeupSent(String ip, boolean directConnect) {
                events.add("woken " + ip + " " + directConnect);
            }
        });
    }

    @AfterEach
    void stopConsoles() {
        consoles.forEach(DiscoveryResponder::close);
    }

    private void console(String address, DeviceType type, String hostId, boolean standby) throws Exception {
        consoles.add(new DiscoveryResponder(InetAddress.getByName(address), DiscoveryProtocol.port(type), type,
                "Console " + hostId, hostId, standby, "issued-key"::equals));
    }

    private Object next() throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    private List<PSDiscoveryModel> found() throws InterruptedException {
        List<PSDiscoveryModel> found = new ArrayList<>((List<PSDiscoveryModel>) assertInstanceOf(List.class, next()));
        found.sort(Comparator.comparing(PSDiscoveryModel::getHostId));
        return found;
    }

    @Test
    void oneSearchFindsAPs4AndAPs5() throws Exception {
        System.setProperty("remoteplay.discovery.targets", "127.0.0.2,127.0.0.3");
        console("127.0.0.2", DeviceType.PS4, "AAAAAAAAAAAA", false);
        console("127.0.0.3", DeviceType.PS5, "BBBBBBBBBBBB", true);

        handler.discoverPS(null, null, 1000);

        List<PSDiscoveryModel> found = found();
        assertEquals(2, found.size());
        assertEquals("127.0.0.2 AAAAAAAAAAAA PS4 200", describe(found.get(0)));
        assertEquals("127.0.0.3 BBBBBBBBBBBB PS5 620", describe(found.get(1)));
    }

    @Test
    void aSearchNobodyAnswersEndsInNotFound() throws Exception {
        System.setProperty("remoteplay.discovery.targets", "127.0.0.9");

        handler.discoverPS(DeviceType.PS5, "Nobody", 700);

        assertEquals("not found", next());
    }

    @Test
    void aConsoleInStandbyIsWokenWithItsRegistrationKey() throws Exception {
        console("127.0.0.4", DeviceType.PS5, "CCCCCCCCCCCC", true);
        handler.directDiscoverPS("127.0.0.4", DeviceType.PS5, "Console CCCCCCCCCCCC", 1500);
        assertEquals(620, found().getFirst().getStatus());

        handler.wakeUpPS("127.0.0.4", "issued-key", DeviceType.PS5, true);
        assertEquals("woken 127.0.0.4 true", next());

        handler.directDiscoverPS("127.0.0.4", DeviceType.PS5, "Console CCCCCCCCCCCC", 1500);
        assertEquals(200, found().getFirst().getStatus());
    }

    private static String describe(PSDiscoveryModel console) {
        return console.getIp() + " " + console.getHostId() + " " + console.getDeviceType() + " " + console.getStatus();
    }
}
