/*
 * Drives RegisterViewModel as the register page does, against a DiscoveryResponder and a Registrar
 * bound to loopback addresses, and checks what happens with the right PIN, a wrong PIN, an address
 * with no console and the wildcard address. The view model's published messages are collected as
 * name and payload pairs in a blocking queue, and next() waits for each one in turn. The Registrar
 * records every key it issues in a shared set. The responder gets that set's contains check, which
 * links the wake-up at the end to the key from the registration. Preferences are forgotten and the
 * discovery system properties are saved in startToolkit and restored in restore.
 */
package com.bellarex.psplay.ui.view.register;

import com.bellarex.psplay.PSPlayTestSupport;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.remoteplay.DiscoverServiceBuilder;
import com.bellarex.remoteplay.data.DeviceType;
import com.bellarex.remoteplay.discovery.DiscoveryProtocol;
import com.bellarex.remoteplay.discovery.PSDiscoveryErrorInfo;
import com.bellarex.remoteplay.discovery.PSDiscoveryHandler;
import com.bellarex.remoteplay.discovery.PSDiscoveryListener;
import com.bellarex.remoteplay.discovery.PSDiscoveryModel;
import com.bellarex.remoteplay.registration.PSRegistrationModel;
import com.bellarex.stubs.console.DiscoveryResponder;
import com.bellarex.stubs.console.Registrar;
import com.google.gson.Gson;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.bellarex.psplay.PSPlayTestSupport.forgetPreferences;
import static com.bellarex.psplay.PSPlayTestSupport.onFxThread;
import static com.bellarex.psplay.PSPlayTestSupport.useBaseFolder;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Registering a console by PIN as RegisterView drives RegisterViewModel (account id typed in), against the
 * stand-in console on loopback.
 */
class RegisterConsoleTest {
    /**
     * The PIN the Registrar accepts; the wrong-PIN case differs only in the last digit.
     */
    private static final String PIN = "01234567";
    private static final String[] PROPERTIES = {"remoteplay.discovery.port.ps5", "remoteplay.discovery.targets"};
    /**
     * Holds each property's value from before the class ran, with null meaning it was unset, so
     * restore can either clear the property or put the value back.
     */
    private static final String[] previousProperties = new String[PROPERTIES.length];

    @TempDir
    static Path appDataDir;

    /**
     * Each entry is {message name, payload}; polling with a timeout lets the test wait for
     * messages the view model publishes later.
     */
    private final BlockingQueue<Object[]> messages = new LinkedBlockingQueue<>();
    /**
     * A concurrent set because the Registrar adds keys while the responder and the test read them.
     */
    private final Set<String> issuedKeys = ConcurrentHashMap.newKeySet();
    /**
     * JUnit creates a new instance per test by default, so this list holds only the current case's
     * servers, which stopConsoles closes.
     */
    private final List<AutoCloseable> consoles = new ArrayList<>();
    /**
     * Keeps the last responder made, so a case can put that console into standby and check it
     * afterwards.
     */
    private DiscoveryResponder responder;

    @BeforeAll
    static void startToolkit() throws Exception {
        useBaseFolder(appDataDir);
        // Drops preferences that an earlier class may have loaded, so this class reads its own
        // temporary folder.
        forgetPreferences();
        for (int i = 0; i < PROPERTIES.length; i++) {
            previousProperties[i] = System.getProperty(PROPERTIES[i]);
        }
        // Set before any console is made, so console() gets this PS5 port from DiscoveryProtocol
        // and both sides use it.
        System.setProperty("remoteplay.discovery.port.ps5", "29305");
        PSPlayTestSupport.startToolkit();
    }

    /** Later test classes in this JVM get their own preferences and discovery settings again. */
    @AfterAll
    static void restore() throws Exception {
        forgetPreferences();
        for (int i = 0; i < PROPERTIES.length; i++) {
            if (previousProperties[i] == null) {
                System.clearProperty(PROPERTIES[i]);
            } else {
                System.setProperty(PROPERTIES[i], previousProperties[i]);
            }
        }
    }

    @AfterEach
    void stopConsoles() throws Exception {
        for (AutoCloseable console : consoles) {
            console.close();
        }
    }

    private void console(String address, String hostId) throws Exception {
        // Responder and Registrar bind the same address and port, with the same name and host id,
        // so they act as one console.
        InetAddress bind = InetAddress.getByName(address);
        int port = DiscoveryProtocol.port(DeviceType.PS5);
        responder = new DiscoveryResponder(bind, port, DeviceType.PS5, "Console " + hostId, hostId, false, issuedKeys::contains);
        consoles.add(responder);
        consoles.add(new Registrar(bind, port, DeviceType.PS5, "Console " + hostId, hostId, PIN, issuedKeys));
    }

    /** Fills the page as the user does (local registration by account id) and presses register. */
    private void register(String ip, String pin) throws Exception {
        onFxThread(() -> {
            RegisterViewModel viewModel = new RegisterViewModel();
            // Subscribes to all three outcomes, so a case that expects one message also sees the
            // others, and next() fails on them instead of timing out.
            for (String message : new String[]{RegisterViewModel.REGISTER_SUCCESS_MESSSAGE,
                    RegisterViewModel.PS_NOT_FOUND_MESSSAGE, RegisterViewModel.REGISTER_NOT_SUCCESSFUL_MESSSAGE}) {
                viewModel.subscribe(message, (name, payload) -> messages.add(new Object[]{name, payload}));
            }
            viewModel.registrationModeProperty().set(RegisterViewModel.RegistrationMode.LOCAL);
            viewModel.registerMethodProperty().set(RegisterViewModel.RegisterMethod.ACCOUNT_ID);
            viewModel.deviceTypeProperty().set(DeviceType.PS5);
            viewModel.ipAddressProperty().set(ip);
            viewModel.accountIdProperty().set("9876543210987654321");
            viewModel.registrationNumberProperty().set(pin);
            // Checks that the page's own validation accepts the inputs, so a failure here points
            // at the inputs rather than at the network.
            assertTrue(viewModel.isRegistrationPinValid() && viewModel.isAccountIdValid());
            viewModel.registerWithAccountId("", viewModel.getAccountId());
            return null;
        }, 20);
    }

    private Object[] next(String expected) throws InterruptedException {
        // Waits up to 20 seconds for the next message, checks its name and returns its payload as
        // an array.
        Object[] message = messages.poll(20, TimeUnit.SECONDS);
        assertNotNull(message, "no " + expected);
        assertEquals(expected, message[0]);
        return (Object[]) message[1];
    }

    @Test
    void rightPinGivesAConsoleThatIsStoredAndWakesWithItsKey() throws Exception {
        console("127.0.0.41", "0A1B2C3D4E41");
        // An empty address field registers with the discovery search targets.
        System.setProperty("remoteplay.discovery.targets", "127.0.0.41");
        // The empty address makes the view model search the discovery targets set above, which
        // point at this console.
        register("", PIN);

        PSRegistrationModel registered = (PSRegistrationModel) next(RegisterViewModel.REGISTER_SUCCESS_MESSSAGE)[0];
        // The account id is printed unsigned because 9876543210987654321 is larger than
        // Long.MAX_VALUE and is held as a negative long.
        assertEquals("Console 0A1B2C3D4E41 0A1B2C3D4E41 127.0.0.41 true 9876543210987654321", registered.getNickname()
                + " " + registered.getMac() + " " + registered.getHostIp() + " " + registered.isPS5() + " "
                + Long.toUnsignedString(registered.getAccountId()));
        // Exactly one key was issued, and it is the one the registered model carries.
        assertEquals(Set.of(registered.getRegistrationKey()), issuedKeys);
        // The success dialog's OK stores it; a restarted program reads it back.
        onFxThread(() -> {
            PreferenceManager.getInstance().saveRemotePlayProfilePreference(registered);
            return null;
        }, 20);
        // Forgetting the cached preferences makes the next getInstance read the saved file again,
        // like a restart.
        forgetPreferences();
        PSRegistrationModel stored = onFxThread(() -> PreferenceManager.getInstance().getPsRegistrationModels().stream()
                .filter(model -> "0A1B2C3D4E41".equals(model.getMac())).findFirst().orElseThrow(), 20);
        // The models are compared as Gson JSON, so every serialized field must have survived the
        // save and the reload.
        assertEquals(new Gson().toJson(registered), new Gson().toJson(stored));

        // In rest mode, the console wakes up for the stored key, as the home screen's wake-up sends it.
        responder.enterStandby();
        BlockingQueue<String> woken = new LinkedBlockingQueue<>();
        PSDiscoveryHandler discovery = DiscoverServiceBuilder.buildDiscoverService();
        // Errors are put into the same queue as the wake-up, so a discovery error shows up as the
        // assertion's mismatch instead of a 20-second timeout.
        discovery.registerListener(new PSDiscoveryListener() {
            public void onPSFound(List<PSDiscoveryModel> found) {
            }

            public void onPSNotFound() {
            }

            public void onPSDiscoveryError(PSDiscoveryErrorInfo errorInfo) {
                woken.add(errorInfo.toString());
            }

            public void onPSWakeupSent(String ip, boolean directConnect) {
                woken.add("woken " + ip);
            }
        });
        discovery.wakeUpPS(stored.getHostIp(), stored.getRegistrationKey(), DeviceType.PS5, true, true);
        assertEquals("woken 127.0.0.41", woken.poll(20, TimeUnit.SECONDS));
        // The responder left standby, so the wake-up carried a key it recognised.
        assertFalse(responder.isStandby());
    }

    @Test
    void wrongPinIsRefusedAndNothingIsStored() throws Exception {
        console("127.0.0.42", "0A1B2C3D4E42");
        register("127.0.0.42", "01234568");

        Object[] error = next(RegisterViewModel.REGISTER_NOT_SUCCESSFUL_MESSSAGE);
        // List.of with an Object[] spreads the array, so the payload is compared as the list [403,
        // "80108b09"].
        assertEquals(List.of(403, "80108b09"), List.of(error));
        // No key was issued, so nothing can wake or connect with a key from this attempt.
        assertTrue(issuedKeys.isEmpty());
        assertTrue(onFxThread(() -> PreferenceManager.getInstance().getPsRegistrationModels().stream()
                .noneMatch(model -> "0A1B2C3D4E42".equals(model.getMac())), 20));
    }

    @Test
    void noConsoleAtTheAddressEndsInNotFoundOrABadAddress() throws Exception {
        // Nobody listens there: the view model repeats silently, then reports the console not found.
        register("127.0.0.43", PIN);
        // The not-found payload is the empty string and the account id, which parseUnsignedLong
        // turns into the same negative long the view model holds.
        assertEquals(List.of("", Long.parseUnsignedLong("9876543210987654321")), List.of(next(RegisterViewModel.PS_NOT_FOUND_MESSSAGE)));

        // The wildcard address passes the address check of the page but is nobody's address.
        register("0.0.0.0", PIN);
        Object[] error = next(RegisterViewModel.REGISTER_NOT_SUCCESSFUL_MESSSAGE);
        assertEquals(404, error[0]);
        // The exception text is the failure message, so an unexpected error shows what was thrown.
        assertTrue(((String) error[1]).startsWith("java.net.UnknownHostException"), (String) error[1]);
    }
}
