/*
 * Runs the router port-forwarding flow for a remote-play console. It finds the console on the
 * local network, looks for a NAT router, asks that router to add the console's port mappings, and
 * stores a public address for later direct connections. Control passes through asynchronous
 * callbacks: startPortMapping starts console discovery, onPSFound picks a single console and
 * starts router search on a daemon thread, and the nested NAT listener deduplicates routers,
 * requests mappings and evaluates their results. The view learns of each step only through the
 * named string notifications sent with publish, usually HIDE_LOADING_PANEL followed by an outcome.
 * The steps share the cached console address, device type and nickname, plus a public IP that
 * performGetPublicIp fetches separately and that is used only if it is already set when mapping
 * results arrive.
 */
package com.bellarex.psplay.ui.view.portmapping;

import com.bellarex.portmapper.NatDevice;
import com.bellarex.portmapper.NatUtil;
import com.bellarex.portmapper.enumeration.ProtocolType;
import com.bellarex.portmapper.protocol.Mapping;
import com.bellarex.portmapper.protocol.upnp.message.response.ErrorResponseMessage;
import com.bellarex.portmapper.protocol.upnp.result.AddPortMappingResult;
import com.bellarex.portmapper.protocol.upnp.result.DeletePortMappingResult;
import com.bellarex.portmapper.protocol.upnp.result.ExternalIpResult;
import com.bellarex.portmapper.protocol.upnp.result.GetSpecificMappingResult;
import com.bellarex.portmapper.protocol.upnp.result.SearchNatDeviceResult;
import com.bellarex.psplay.data.DiscoveredConsoles;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.remoteplay.DiscoverServiceBuilder;
import com.bellarex.remoteplay.data.DeviceType;
import com.bellarex.remoteplay.discovery.PSDiscoveryErrorInfo;
import com.bellarex.remoteplay.discovery.PSDiscoveryHandler;
import com.bellarex.remoteplay.discovery.PSDiscoveryListener;
import com.bellarex.remoteplay.discovery.PSDiscoveryModel;
import com.bellarex.remoteplay.util.HttpUtil;
import com.bellarex.remoteplay.util.IpifyUtil;

import de.saxsys.mvvmfx.ViewModel;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javafx.application.Platform;

import org.tinylog.Logger;

/**
 * View model for the port-mapping view, and also the listener that receives console discovery
 * events from the discovery handler.
 */
public class PortMappingViewModel implements ViewModel, PSDiscoveryListener {
    /**
     * Shared NAT helper. It drives router discovery and mapping creation and reports back through
     * natListener.
     */
    private final NatUtil natUtil;
    private final PSDiscoveryHandler discoveryHandler;

    /**
     * Console address and type chosen for the current run. performCreatePortMapping refuses to
     * proceed while either one is null.
     */
    private InetAddress cachedPSIp;
    private DeviceType cachedDeviceType;
    /**
     * Public IPv4 address obtained by performGetPublicIp. It stays empty until a lookup returns an
     * IPv4 string, and the mapping-result handlers compare the router's external address against
     * it.
     */
    private String publicIp = "";
    /**
     * Preference key for the console. It is set only when exactly one console is discovered; while
     * it is empty, savePublicIp stores nothing.
     */
    private String cachedConsoleNickname = "";

    /**
     * Once set, performGetPublicIp stops making lookups and only hides the loading panel.
     */
    private boolean publicIpExceptionOccurred;

    /**
     * Notification names the view subscribes to. Several are published with a payload, such as the
     * discovered consoles, the error info or the deduplicated router list.
     */
    static final String HIDE_LOADING_PANEL = "HIDE_LOADING_PANEL";
    static final String SHOW_PS_NOT_FOUND = "SHOW_PS_NOT_FOUND";
    static final String SHOW_MULTIPLE_PS_FOUND = "SHOW_MULTIPLE_PS_FOUND";
    static final String SEARCHING_ROUTER = "SEARCHING_ROUTER";
    static final String PERFORM_PORT_FORWARDING = "PERFORM_PORT_FORWARDING";
    static final String SHOW_PS_DISCOVERY_ERROR = "SHOW_PS_DISCOVERY_ERROR";
    static final String SHOW_UNKNOWN_ERROR_OCCURRED = "SHOW_UNKNOWN_ERROR_OCCURRED";
    static final String SHOW_ERROR_RESPONSE_MESSAGE = "SHOW_ERROR_RESPONSE_MESSAGE";
    static final String SHOW_NO_NAT_DEVICE_FOUND = "SHOW_NO_NAT_DEVICE_FOUND";
    static final String SHOW_MULTIPLE_NAT_DEVICE_FOUND = "SHOW_MULTIPLE_NAT_DEVICE_FOUND";
    static final String SHOW_IP_V6_WARNING = "SHOW_IP_V6_WARNING";
    static final String SHOW_PORT_FORWARDING_SUCCESSFUL = "SHOW_PORT_FORWARDING_SUCCESSFUL";
    static final String SHOW_PORT_FORWARDING_PARTIALLY_SUCCESSFUL = "SHOW_PORT_FORWARDING_PARTIALLY_SUCCESSFUL";
    static final String SHOW_PORT_FORWARDING_ERROR = "SHOW_PORT_FORWARDING_ERROR";

    /**
     * Mappings requested for any device type other than PS5. Failures on public port 987 alone
     * still count as a partial success.
     */
    private static final List<Mapping> ps4RemotePlayPortMappings = new ArrayList<>();

    static {
        ps4RemotePlayPortMappings.add(new Mapping(ProtocolType.UDP, 0, 987, 987, "PS4 Remote Play Discovery 987 UDP"));

        ps4RemotePlayPortMappings.add(new Mapping(ProtocolType.TCP, 0, 9295, 9295, "Remote Play Connection 9295 TCP"));
        ps4RemotePlayPortMappings.add(new Mapping(ProtocolType.UDP, 0, 9295, 9295, "Remote Play Connection 9295 UDP"));
        ps4RemotePlayPortMappings.add(new Mapping(ProtocolType.UDP, 0, 9296, 9296, "Remote Play Takion 9296 UDP"));
        ps4RemotePlayPortMappings.add(new Mapping(ProtocolType.UDP, 0, 9297, 9297, "Remote Play Senkusha 9296 UDP"));
    }

    /**
     * Mappings requested when the cached device type equals DeviceType.PS5.
     */
    private static final List<Mapping> ps5RemotePlayPortMappings = new ArrayList<>();

    static {
        ps5RemotePlayPortMappings.add(new Mapping(ProtocolType.UDP, 0, 9302, 9302, "PS5 Remote Play Discovery 9302 UDP"));

        ps5RemotePlayPortMappings.add(new Mapping(ProtocolType.TCP, 0, 9295, 9295, "Remote Play Connection 9295 TCP"));
        ps5RemotePlayPortMappings.add(new Mapping(ProtocolType.UDP, 0, 9295, 9295, "Remote Play Connection 9295 UDP"));
        ps5RemotePlayPortMappings.add(new Mapping(ProtocolType.UDP, 0, 9296, 9296, "Remote Play Takion 9296 UDP"));
        ps5RemotePlayPortMappings.add(new Mapping(ProtocolType.UDP, 0, 9297, 9297, "Remote Play Senkusha 9296 UDP"));
    }

    /**
     * Registers natListener and this object as a discovery listener at construction time, so
     * callbacks can arrive as soon as the first discovery starts.
     */
    public PortMappingViewModel() {
        this.natUtil = NatUtil.getInstance(HttpUtil.getConsoleOkHttpClient());
        this.natUtil.registerNatListener(this.natListener);

        this.discoveryHandler = DiscoverServiceBuilder.buildDiscoverService();
        this.discoveryHandler.registerListener(this);
    }

    /**
     * Clears the nickname first, so an address from an earlier run cannot be saved under a
     * previous console's key.
     */
    void startPortMapping() {
        this.cachedConsoleNickname = "";
        this.discoveryHandler.discoverPS();
    }

    /**
     * Entry point for a console the view picked from several discovered ones. In that case the
     * nickname keeps the empty value set by startPortMapping.
     */
    void performDiscoverNat(PSDiscoveryModel psDiscoveryModel) {
        this.performDiscoverNat(psDiscoveryModel.getIp(), psDiscoveryModel.getDeviceType());
    }

    void performDiscoverNat(String ip, DeviceType deviceType) {
        try {
            // The IP string is resolved here. If it cannot be resolved, the run ends with only
            // HIDE_LOADING_PANEL and no error notification.
            this.cachedPSIp = InetAddress.getByName(ip);
            this.cachedDeviceType = deviceType;

            this.discoverNat();
        } catch (UnknownHostException ex) {
            Logger.error(ex, "PS IP-Address was not valid {}", ip);
            this.publish(HIDE_LOADING_PANEL);
        }
    }

    void performCreatePortMapping(NatDevice natDevice) {
        if (this.cachedPSIp == null || this.cachedDeviceType == null) {
            this.publish(HIDE_LOADING_PANEL);
            return;
        }

        // Any device type that is not PS5, including a null-safe mismatch, falls back to the PS4
        // list.
        List<Mapping> mapping = Objects.equals(DeviceType.PS5, this.cachedDeviceType) ? ps5RemotePlayPortMappings : ps4RemotePlayPortMappings;
        natUtil.createPortMappings(natDevice, mapping, this.cachedPSIp);
    }

    /**
     * Looks up the public IP on a daemon thread so the caller is not blocked while the lookup
     * runs.
     */
    void performGetPublicIp() {
        if (this.publicIpExceptionOccurred) {
            this.publish(HIDE_LOADING_PANEL);
            return;
        }

        Thread getPublicIpThread = new Thread(() -> {
            String publicIp = "";
            boolean publicIpException = false;
            try {
                publicIp = IpifyUtil.getPublicIp(true);
            } catch (Exception exception) {
                publicIpException = true;
                Logger.error(exception, "Could not figure out public ip via ipify");
            }

            // An empty result, for example after an exception, fails this check. The previously
            // known publicIp is then kept rather than cleared.
            if (AppUtil.isIPv4(publicIp)) {
                this.publicIp = publicIp;
            } else {
                Logger.warn("The IP-Address returned from ipify was not an IPv4 address. IP: {}", publicIp);
            }

            // Written after every lookup. Because the early return above skips further lookups
            // once it is true, a single failure disables lookups until a new instance is created.
            this.publicIpExceptionOccurred = publicIpException;
            this.publish(HIDE_LOADING_PANEL);
        });
        getPublicIpThread.setDaemon(true);
        getPublicIpThread.start();
    }

    /**
     * Full success takes priority. wasPartiallySuccessful is also true whenever every mapping
     * succeeded, so the order of these checks matters.
     */
    void performHandlingPortForwardingResult(boolean wasSuccessful, boolean wasPartiallySuccessful) {
        if (wasSuccessful) {
            this.publish(SHOW_PORT_FORWARDING_SUCCESSFUL);
        } else if (wasPartiallySuccessful) {
            this.publish(SHOW_PORT_FORWARDING_PARTIALLY_SUCCESSFUL);
        } else {
            this.publish(SHOW_PORT_FORWARDING_ERROR);
        }
    }

    /**
     * Clears only the console address and type. publicIp, the exception flag and the nickname are
     * left untouched.
     */
    void restViewModel() {
        this.cachedPSIp = null;
        this.cachedDeviceType = null;
    }

    /**
     * startDiscovery runs on a daemon thread. Router results then arrive through
     * natListener.foundFollowingNatDevices.
     */
    private void discoverNat() {
        Thread discoverNatThread = new Thread(() -> {
            try {
                this.natUtil.startDiscovery();
                this.publish(SEARCHING_ROUTER);
            } catch (Exception ex) {
                Logger.error(ex, "Could not start router discovery because of an unknown exception");
                // The failure path posts its notifications to the JavaFX thread, which makes sure
                // the loading panel hides before the error is shown.
                Platform.runLater(() -> {
                    this.publish(HIDE_LOADING_PANEL);
                    this.publish(SHOW_UNKNOWN_ERROR_OCCURRED);
                });
            }
        });
        discoverNatThread.setDaemon(true);
        discoverNatThread.start();
    }

    /**
     * True only if every result succeeded, and also true for an empty list. Stops at the first
     * failure.
     */
    private boolean wasPortMappingRequestSuccessfully(List<AddPortMappingResult> results) {
        boolean wasSuccessful = true;
        for (AddPortMappingResult result : results) {
            if (!result.wasSuccessful()) {
                wasSuccessful = false;
                break;
            }
        }
        return wasSuccessful;
    }

    /**
     * Like the full check, except that a failed mapping whose public port is 987 is ignored.
     * Example: results 987 failed, 9295 TCP ok, 9295 UDP ok, 9296 ok, 9297 ok gives false from the
     * full check and true here; a failed 9296 makes both false.
     */
    private boolean wasPortMappingRequestPartiallySuccessfully(List<AddPortMappingResult> results) {
        boolean wasSuccessful = true;
        for (AddPortMappingResult result : results) {
            if (!result.wasSuccessful() && result.getMapping().getPublicPort() != 987) {
                wasSuccessful = false;
                break;
            }
        }
        return wasSuccessful;
    }

    /**
     * Works in two passes. First every endpoint goes into a set; then each device is added only
     * while its endpoint is still in the set, and the endpoint is removed afterwards. Example:
     * endpoints A, B, A give a set {A, B}; the first A is added and removed, B is added, and the
     * second A is skipped, leaving [A, B].
     */
    private List<NatDevice> removeDuplicatedNatDevices(List<NatDevice> natDevices) {
        //Keeps only the first NAT device per device endpoint
        Set<InetSocketAddress> natEndpoints = new HashSet<>();
        for (NatDevice natDevice : natDevices) {
            natEndpoints.add(natDevice.getDeviceEndpoint());
        }

        List<NatDevice> result = new ArrayList<>();
        for (NatDevice natDevice : natDevices) {
            if (natEndpoints.contains(natDevice.getDeviceEndpoint())) {
                //Duplicate of device has not been added so far
                result.add(natDevice);
            }
            // Removing the endpoint here makes any later device with the same endpoint fail the
            // contains check.
            natEndpoints.remove(natDevice.getDeviceEndpoint());
        }

        return result;
    }

    /**
     * Stores hostAddress under the nickname only when no direct IP is saved for it yet. loggerInfo
     * is logged only when a save actually happens.
     */
    private void savePublicIp(String nickname, String hostAddress, String loggerInfo) {
        if (nickname == null || nickname.isEmpty()) {
            return;
        }

        PreferenceManager preferenceManager = PreferenceManager.getInstance();
        String savedDirectIp = PreferenceManager.getInstance().getSavedDirectIp(nickname);
        if (savedDirectIp == null || savedDirectIp.isEmpty()) {
            //An already saved address is not overwritten
            Logger.info(loggerInfo);
            preferenceManager.saveDirectIp(nickname, hostAddress);
        }
    }

    /**
     * Builds the preference key as the device type text, an underscore, then the host name. A
     * missing model or an empty host name gives an empty key, which disables saving.
     */
    private String getNickname(PSDiscoveryModel psDiscoveryModel) {
        if (psDiscoveryModel == null) {
            return "";
        }

        String hostName = psDiscoveryModel.getHostName();
        if (hostName == null || hostName.isEmpty()) {
            return "";
        }

        // A console that reports no device type is keyed as PS5.
        DeviceType deviceType = (psDiscoveryModel.getDeviceType() == null) ? DeviceType.PS5 : psDiscoveryModel.getDeviceType();
        return deviceType.toString().concat("_").concat(hostName);
    }

    /**
     * Zero consoles ends the run. More than one hands the choice to the view. Exactly one
     * continues straight to router discovery with its nickname cached.
     */
    @Override
    public void onPSFound(List<PSDiscoveryModel> psDiscoveryModels) {
        if (psDiscoveryModels.isEmpty()) {
            this.publish(HIDE_LOADING_PANEL);
            this.publish(SHOW_PS_NOT_FOUND);
        } else if (psDiscoveryModels.size() > 1) {
            this.publish(HIDE_LOADING_PANEL);
            DiscoveredConsoles discoveredConsoles = new DiscoveredConsoles(psDiscoveryModels);
            this.publish(SHOW_MULTIPLE_PS_FOUND, discoveredConsoles);
        } else {
            PSDiscoveryModel psDiscoveryModel = psDiscoveryModels.getFirst();
            this.cachedConsoleNickname = getNickname(psDiscoveryModel);
            this.performDiscoverNat(psDiscoveryModel);
        }
    }

    @Override
    public void onPSNotFound() {
        this.publish(HIDE_LOADING_PANEL);
        this.publish(SHOW_PS_NOT_FOUND);
    }

    /**
     * Passes the discovery error info on to the view as the payload.
     */
    @Override
    public void onPSDiscoveryError(PSDiscoveryErrorInfo psDiscoveryErrorInfo) {
        this.publish(HIDE_LOADING_PANEL);
        this.publish(SHOW_PS_DISCOVERY_ERROR, psDiscoveryErrorInfo);
    }

    /**
     * Wake-up events are not part of this flow and are ignored.
     */
    @Override
    public void onPSWakeupSent(String ipAddress, boolean directConnect) {
    }

    /**
     * Receives NAT helper events. Every handler that does anything switches to the JavaFX thread
     * with Platform.runLater before publishing.
     */
    private final NatUtil.NatListener natListener = new NatUtil.NatListener() {
        @Override
        public void foundFollowingNatDevices(SearchNatDeviceResult searchNatDeviceResult) {
            Platform.runLater(() -> {
                // A failed search shows the router's error response if one came back, and a
                // generic error otherwise.
                if (!searchNatDeviceResult.wasSuccessful()) {
                    PortMappingViewModel.this.publish(HIDE_LOADING_PANEL);
                    ErrorResponseMessage errorResponseMessage = searchNatDeviceResult.getErrorResponseMessage();
                    if (errorResponseMessage != null) {
                        PortMappingViewModel.this.publish(SHOW_ERROR_RESPONSE_MESSAGE, errorResponseMessage);
                    } else {
                        PortMappingViewModel.this.publish(SHOW_UNKNOWN_ERROR_OCCURRED);
                    }

                    return;
                }

                final List<NatDevice> results = searchNatDeviceResult.getNatDevices();
                if (results.isEmpty()) {
                    PortMappingViewModel.this.publish(HIDE_LOADING_PANEL);
                    PortMappingViewModel.this.publish(SHOW_NO_NAT_DEVICE_FOUND);
                    return;
                }

                // Several answers from the same router endpoint count as one. Only distinct
                // endpoints trigger the multiple-router choice.
                List<NatDevice> nonDuplicateNatDevices = removeDuplicatedNatDevices(results);
                if (nonDuplicateNatDevices.size() > 1) {
                    PortMappingViewModel.this.publish(HIDE_LOADING_PANEL);
                    PortMappingViewModel.this.publish(SHOW_MULTIPLE_NAT_DEVICE_FOUND, nonDuplicateNatDevices);
                    return;
                }

                // Exactly one router is left here, so mapping starts at once. Its results arrive
                // in one of the onCreatePortMappingResults overloads.
                PortMappingViewModel.this.publish(PERFORM_PORT_FORWARDING);
                PortMappingViewModel.this.performCreatePortMapping(nonDuplicateNatDevices.getFirst());
            });
        }

        @Override
        public void foundFollowingExternalIpAddress(NatDevice natDevice, ExternalIpResult externalIpResult) {

        }

        @Override
        public void onCreatePortMappingResult(NatDevice natDevice, Mapping mapping, AddPortMappingResult addPortMappingResult) {

        }

        // Result handler for a single router. It works out success and partial success, then
        // decides which public address to store under the cached nickname.
        @Override
        public void onCreatePortMappingResults(NatDevice natDevice, List<Mapping> mappings, List<AddPortMappingResult> addPortMappingResults, ExternalIpResult externalIpResult) {
            Platform.runLater(() -> {
                Logger.info("onCreatePortMappingResults {}", addPortMappingResults);
                boolean wasSuccessful = wasPortMappingRequestSuccessfully(addPortMappingResults);
                boolean wasPartiallySuccessful = wasPortMappingRequestPartiallySuccessfully(addPortMappingResults);

                boolean showIPv6Warning = false;
                // Taken once, so every comparison below uses the same value even if the lookup
                // thread writes publicIp in the meantime.
                String knownPublicIp = publicIp;
                if (externalIpResult.wasSuccessful()) {
                    final InetAddress externalIpAddress = externalIpResult.getExternalIpAddress();
                    boolean isIPv4 = externalIpAddress instanceof Inet4Address;

                    // With no looked-up IP, the router's external address is stored only if it is
                    // IPv4. An IPv6 address stores nothing and switches the outcome to the IPv6
                    // warning.
                    if (knownPublicIp == null || knownPublicIp.isEmpty()) {
                        if (externalIpAddress != null && externalIpAddress.getHostAddress() != null) {
                            if (isIPv4) {
                                String hostAddress = externalIpAddress.getHostAddress();
                                savePublicIp(cachedConsoleNickname, hostAddress, "Save public ip of the router without knowing alternative address");
                            } else {
                                showIPv6Warning = true;
                            }
                        }
                    } else {
                        // When a looked-up IP exists, that IP is the one saved whether or not the
                        // router agrees; only the log text differs.
                        if (externalIpAddress != null && externalIpAddress.getHostAddress() != null && externalIpAddress.getHostAddress().equals(knownPublicIp)) {
                            savePublicIp(cachedConsoleNickname, knownPublicIp, "Save public ip of the router");
                        } else {
                            savePublicIp(cachedConsoleNickname, knownPublicIp, "Router provided a different public IP, will save fallback IP");
                        }
                    }
                } else if (knownPublicIp != null && !knownPublicIp.isEmpty()) {
                    savePublicIp(cachedConsoleNickname, knownPublicIp, "Requesting external IP was not successful, saving alternative address");
                }

                PortMappingViewModel.this.publish(HIDE_LOADING_PANEL);
                if (showIPv6Warning) {
                    // The IPv6 warning carries both result flags, so the view can still report the
                    // mapping outcome.
                    PortMappingViewModel.this.publish(SHOW_IP_V6_WARNING, wasSuccessful, wasPartiallySuccessful);
                } else {
                    PortMappingViewModel.this.performHandlingPortForwardingResult(wasSuccessful, wasPartiallySuccessful);
                }
            });
        }

        // Result handler for several routers, with one result list and one external-IP result per
        // router.
        @Override
        public void onCreatePortMappingResults(List<NatDevice> natDevice, ArrayList<Mapping> mappings, List<List<AddPortMappingResult>> addPortMappingResults, List<ExternalIpResult> externalIpResults) {
            Platform.runLater(() -> {
                Logger.info("onCreatePortMappingResults {}", addPortMappingResults);
                boolean wasSuccessful = false;
                boolean wasPartiallySuccessful = false;
                // Full success on any router wins and stops the scan. Otherwise a partial success
                // on any router is remembered. Example: router lists [fail 987 only] and [all ok]
                // give partial true after the first list, then success true and a break on the
                // second.
                for (List<AddPortMappingResult> addPortMappingResult : addPortMappingResults) {
                    Logger.info("onCreatePortMappingResults {}", addPortMappingResult);
                    if (wasPortMappingRequestSuccessfully(addPortMappingResult)) {
                        wasSuccessful = true;
                        break;
                    } else if (wasPortMappingRequestPartiallySuccessfully(addPortMappingResult)) {
                        wasPartiallySuccessful = true;
                    }
                }

                boolean showIPv6Warning = false;
                boolean externalWasSuccessful = false;
                boolean differentPublicIp = false;
                String knownPublicIp = publicIp;
                // Failed external-IP results are skipped. The loop stops at the first usable
                // decision.
                for (ExternalIpResult externalIpResult : externalIpResults) {
                    if (!externalIpResult.wasSuccessful()) {
                        continue;
                    }

                    externalWasSuccessful = true;
                    final InetAddress externalIpAddress = externalIpResult.getExternalIpAddress();
                    boolean isIPv4 = externalIpAddress instanceof Inet4Address;

                    // Without a looked-up IP, the first result that has a host address decides the
                    // outcome: save it if it is IPv4, otherwise warn about IPv6.
                    if (knownPublicIp == null || knownPublicIp.isEmpty()) {
                        if (externalIpAddress != null && externalIpAddress.getHostAddress() != null) {
                            if (isIPv4) {
                                String hostAddress = externalIpAddress.getHostAddress();
                                savePublicIp(cachedConsoleNickname, hostAddress, "Save public ip of the router without knowing alternative address");
                            } else {
                                showIPv6Warning = true;
                            }

                            break;
                        }
                    } else {
                        // A router that matches the looked-up IP saves it and clears the mismatch
                        // flag. A non-matching router only sets the flag, so a later match can
                        // still override it.
                        if (externalIpAddress != null && externalIpAddress.getHostAddress() != null && externalIpAddress.getHostAddress().equals(knownPublicIp)) {
                            savePublicIp(cachedConsoleNickname, knownPublicIp, "Save public ip of the router");
                            differentPublicIp = false;
                            break;
                        } else {
                            differentPublicIp = true;
                        }
                    }
                }

                // Runs only when no router reported an external address at all.
                if (!externalWasSuccessful && knownPublicIp != null && !knownPublicIp.isEmpty()) {
                    savePublicIp(cachedConsoleNickname, knownPublicIp, "Requesting external IP was not successful, saving alternative address");
                }

                PortMappingViewModel.this.publish(HIDE_LOADING_PANEL);
                if (showIPv6Warning) {
                    // This overload publishes the IPv6 warning with no result flags.
                    PortMappingViewModel.this.publish(SHOW_IP_V6_WARNING);
                } else if (differentPublicIp) {
                    savePublicIp(cachedConsoleNickname, knownPublicIp, "Router provided a different public IP, will save fallback IP");
                    PortMappingViewModel.this.performHandlingPortForwardingResult(wasSuccessful, wasPartiallySuccessful);
                } else {
                    PortMappingViewModel.this.performHandlingPortForwardingResult(wasSuccessful, wasPartiallySuccessful);
                }
            });
        }

        @Override
        public void onDeletePortMappingResult(NatDevice natDevice, Mapping mapping, DeletePortMappingResult deletePortMappingResult) {

        }

        @Override
        public void onDeletePortMappingResults(NatDevice natDevice, ArrayList<Mapping> mappings, List<DeletePortMappingResult> deletePortMappingResults) {

        }

        @Override
        public void onSpecificMappingRequestResult(NatDevice natDevice, GetSpecificMappingResult getSpecificMappingResult) {

        }

        // Any unexpected NAT helper exception is logged and ends the run with a generic error
        // shown on the JavaFX thread.
        @Override
        public void onUnknownErrorOccurred(Exception exception) {
            Platform.runLater(() -> {
                Logger.error(exception, "Port mapping onUnknownErrorOccurred");
                PortMappingViewModel.this.publish(HIDE_LOADING_PANEL);
                PortMappingViewModel.this.publish(SHOW_UNKNOWN_ERROR_OCCURRED);
            });
        }
    };
}
