package com.bellarex.psplay.ui.view.remote;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.data.GameLaunchRequest;
import com.bellarex.psplay.demo.DemoManager;
import com.bellarex.psplay.preference.CustomSettingsModel;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.RemotePreferenceModel;
import com.bellarex.psplay.preference.TokenModel;
import com.bellarex.psplay.preference.enumeration.FsrUpscaling;
import com.bellarex.psplay.preference.enumeration.MetalSuperResolution;
import com.bellarex.psplay.preference.enumeration.NeuralRendering;
import com.bellarex.psplay.preference.enumeration.Resolution;
import com.bellarex.psplay.stats.StreamDecodeTimeTracker;
import com.bellarex.psplay.stats.StreamPerformanceOverlay;
import com.bellarex.psplay.ui.gamepad.TouchPadDataListener;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.psplay.util.PsnUtil;
import com.bellarex.psplay.video.decoder.VideoDecoder;
import com.bellarex.psplay.video.decoder.VideoDecoderEventListener;
import com.bellarex.psplay.video.decoder.VideoRenderingType;
import com.bellarex.psplay.video.desktop.renderer.d3d12.Dlss5Support;
import com.bellarex.psplay.video.desktop.renderer.d3d12.RtxVideoSupport;
import com.bellarex.psplay.video.desktop.renderer.metal.AppleVsrSupport;
import com.bellarex.remoteplay.DiscoverServiceBuilder;
import com.bellarex.remoteplay.connection.PSConnectionHandler;
import com.bellarex.remoteplay.connection.PSConnectionListener;
import com.bellarex.remoteplay.data.Client;
import com.bellarex.remoteplay.data.ClientsPayload;
import com.bellarex.remoteplay.data.ClientsPayloadWrapper;
import com.bellarex.remoteplay.data.ConsoleCommandStatus;
import com.bellarex.remoteplay.data.Device;
import com.bellarex.remoteplay.data.DeviceType;
import com.bellarex.remoteplay.data.PsIpAddress;
import com.bellarex.remoteplay.data.PsRemoteAccessInformation;
import com.bellarex.remoteplay.discovery.PSDiscoveryHandler;
import com.bellarex.remoteplay.discovery.PSDiscoveryModel;
import com.bellarex.remoteplay.registration.PSRegistrationModel;
import com.bellarex.remoteplay.setting.StreamSettings;
import com.bellarex.remoteplay.stats.StreamTakionAckRtt;
import com.bellarex.remoteplay.stats.StreamVideoTelemetry;

import de.saxsys.mvvmfx.ViewModel;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Supplier;
import javafx.application.Platform;
import org.tinylog.Logger;

import oshi.PlatformEnum;

public class RemoteViewModel implements ViewModel, PSConnectionListener, VideoDecoderEventListener, TouchPadDataListener {

    private final PSRegistrationModel psRegistrationModel;
    private volatile String psIpAddress;
    private TokenModel.TokenInfo tokenInfo;
    private final GameLaunchRequest gameLaunchRequest;
    private PSDiscoveryHandler gameLaunchDiscoveryHandler;
    private int gameLaunchConsoleSearches = 0;
    private boolean gameLaunchConsoleAnswered = false;
    private boolean gameLaunchConnected = false;
    private boolean gameLaunchReportedStarted = false;
    private boolean loginPinSent = false;
    private boolean gameLaunchRetrySent = false;
    private CustomSettingsModel.ConnectionType connectionType;
    private volatile StreamSettings streamSettings;
    private final VideoDecoder videoDecoder;
    private final boolean showStreamPerformanceOverlay;
    private final Supplier<String> streamPerformanceUpscalingLabel;
    private final boolean useNeuralRendering;
    private final NeuralRendering dlssMode;
    private volatile StreamPerformanceOverlay streamPerformanceOverlay;
    private final PreferenceManager preferenceManager;
    private final RemotePreferenceModel remotePreferenceModel;
    private final PSConnectionHandler connectionHandler;

    // Scales signed 16-bit little-endian PCM samples to the haptic intensity
    // picked in the remote play settings
    private byte[] scaleHapticFeedbackToRemotePlayIntensity(byte[] hapticFeedback) {
        // Intensity 2 halves and 3 roughly thirds the amplitude; 1 and any other value leave the
        // samples unscaled.
        final float multiplier = switch (remotePlayHapticIntensity) {
            case 2 -> 0.5f;
            case 3 -> 0.33f;
            default -> 1f;
        };
        // At full intensity the caller's array is handed back as is rather than copied, so callers
        // must not assume they own a fresh buffer.
        if (multiplier >= 0.999f) return hapticFeedback;
        // The scaled copy has the input's length, so an empty input yields an empty array.
        final byte[] scaled = new byte[hapticFeedback.length];
        int i = 0;
        for (; i + 1 < hapticFeedback.length; i += 2) {
            // Each pair is read little-endian: the high byte is masked and shifted into bits 8 to
            // 15, and the cast to short restores the sign, so bytes 0x00 0x80 give -32768.
            final short sample = (short) ((hapticFeedback[i + 1] & 0xFF) << 8 | (hapticFeedback[i] & 0xFF));
            // With the 0.5 multiplier a sample of -32768 becomes -16384 and 1001 becomes 501,
            // since Math.round rounds halves up.
            int scaledSample = (int) Math.round(sample * multiplier);
            // The multipliers here never exceed 1, so the clamp only guards the int to short
            // narrowing if a larger multiplier is ever added.
            if (scaledSample > Short.MAX_VALUE) scaledSample = Short.MAX_VALUE;
            else if (scaledSample < Short.MIN_VALUE) scaledSample = Short.MIN_VALUE;
            // Low byte first, then the arithmetic shift gives the high byte, so -16384 is written
            // as 0x00 0xC0.
            scaled[i] = (byte) (scaledSample & 0xFF);
            scaled[i + 1] = (byte) ((scaledSample >> 8) & 0xFF);
        }
        // A dangling odd byte has no 16-bit sample to scale and passes through untouched
        if (i < hapticFeedback.length) scaled[i] = hapticFeedback[i];
        return scaled;
    }

    private volatile boolean isDisposed = false;
    private volatile byte remotePlayHapticIntensity = 1;
    private Timer demoTimer;

    // Arms a six minute timer for a demo session
    private void startDemoTimer() {
        // A second call while a timer is armed is ignored, so the session is counted as started
        // only once.
        if (demoTimer != null) return;
        DemoManager.noteSessionStarted();
        // The daemon thread keeps a pending demo timer from holding the JVM open on exit.
        demoTimer = new Timer("demo-session", true);
        demoTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onPSDemoTimeOver();
            }
        }, 360000L);
    }

    // Cancelling the timer keeps the demo time over callback from firing
    private void stopDemoTimer() {
        final Timer timer = demoTimer;
        // The field is cleared before cancelling, so a later startDemoTimer can arm a new timer
        // even if cancel throws.
        demoTimer = null;
        if (timer == null) return;
        try {
            timer.cancel();
        } catch (Exception ignored) {
        }
    }

    public static MetalSuperResolution getMetalSuperResolution(RemotePreferenceModel remotePreferenceModel,
                                                               CustomSettingsModel customSettingModel,
                                                               CustomSettingsModel.ConnectionType connectionType,
                                                               boolean hdr) {
        // Metal super resolution is only available on macOS
        if (!PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) return MetalSuperResolution.DISABLED;
        // DISABLED is passed on purpose so the user's chosen resolution comes back rather than
        // BEST.
        final Resolution resolution = getResolution(remotePreferenceModel, customSettingModel, connectionType, MetalSuperResolution.DISABLED);
        return AppleVsrSupport.metalSuperResolutionFor(remotePreferenceModel,
                AppUtil.getWidthForResolution(resolution), AppUtil.getHeightForResolution(resolution),
                hdr);
    }

    public static Resolution getResolution(RemotePreferenceModel remotePreferenceModel, CustomSettingsModel customSettingModel,
                                           CustomSettingsModel.ConnectionType connectionType,
                                           MetalSuperResolution metalSuperResolution) {
        try {
            // Any Metal super resolution mode other than DISABLED streams at BEST regardless of
            // the stored setting.
            if (Objects.equals(MetalSuperResolution.DISABLED, metalSuperResolution)) {
                // Custom settings for the connection type win over the general remote preference
                // when present.
                return customSettingModel == null ? remotePreferenceModel.getResolution() : customSettingModel.getCustomSettings(connectionType).getResolution();
            }
            else return Resolution.BEST;
        }
        catch (Exception e) {
            // Any failure reading the custom settings, such as no entry for this connection type,
            // falls back to the general preference resolution.
            return remotePreferenceModel.getResolution();
        }
    }

    private void startLocalConnection() {
        if (isDisposed) return;
        connectionHandler.connectRemotePlay(new PsIpAddress(psIpAddress), psRegistrationModel, streamSettings);
    }

    // Asks the console to start the requested game, then searches for it on the local network
    private void startGameLaunchConnection() {
        // This method may run off the FX thread, so notifications go through publishOnFxThread.
        publishOnFxThread("ON_GAME_LAUNCH_REACHING_CONSOLE");
        final TokenModel.TokenInfo launchTokenInfo = preferenceManager.getTokenInfoForAccountId(gameLaunchRequest.accountId());
        if (launchTokenInfo == null) {
            Logger.warn("[GAME LAUNCH]: The account has no tokens, the console is connected to without starting the game");
            searchGameLaunchConsole();
            return;
        }
        PsnUtil.asyncLaunchGameOnConsole(launchTokenInfo, gameLaunchRequest.duid(), gameLaunchRequest.titleId(),
                this::handleGameLaunchStatus,
                launched -> {
                    // The reported outcome is kept so the passcode retry can log whether the first
                    // request was accepted.
                    gameLaunchReportedStarted = launched;
                    searchGameLaunchConsole();
                });
    }

    // The console demands its passcode when nobody was logged in before it was asked to
    // start the game, so the game is requested once more after the passcode was sent
    private void retryGameLaunchAfterPinLogin() {
        // The retry happens at most once per session and only after a login passcode was sent.
        if (isDisposed || gameLaunchRequest == null || !loginPinSent || gameLaunchRetrySent) return;
        final TokenModel.TokenInfo launchTokenInfo = preferenceManager.getTokenInfoForAccountId(gameLaunchRequest.accountId());
        if (launchTokenInfo == null) return;
        // The flag is set before the async call so an overlapping passcode event cannot send a
        // second request.
        gameLaunchRetrySent = true;
        Logger.info("[GAME LAUNCH]: The console asked for its passcode, so nobody was logged in when {} was requested, which the console reported as {}. It is asked for once more now",
                gameLaunchRequest.gameName(), gameLaunchReportedStarted ? "started" : "not started");
        PsnUtil.asyncLaunchGameOnConsole(launchTokenInfo, gameLaunchRequest.duid(), gameLaunchRequest.titleId(),
                null,
                launched -> Logger.info("[GAME LAUNCH]: The second attempt {}", launched ? "started the game" : "was turned down as well"));
    }

    private void handleGameLaunchStatus(ConsoleCommandStatus status) {
        // Only a status that reports the title starting is shown; other statuses are ignored.
        if (isDisposed || status == null || !status.isStartingTitle()) return;
        publishOnFxThread("ON_GAME_LAUNCH_STARTING_GAME", gameLaunchRequest.gameName());
    }

    private void searchGameLaunchConsole() {
        // Once the console answered or a connection began, further searches are dropped.
        if (isDisposed || gameLaunchConsoleAnswered || gameLaunchConnected) return;
        publishOnFxThread("ON_GAME_LAUNCH_SEARCHING_CONSOLE");
        // One discovery handler is reused across retries so the listener is registered only once.
        if (gameLaunchDiscoveryHandler == null) {
            gameLaunchDiscoveryHandler = DiscoverServiceBuilder.buildDiscoverService();
            gameLaunchDiscoveryHandler.registerListener(gameLaunchDiscoveryListener);
        }
        // The counter is raised before the search, so after the first search
        // handleGameLaunchSearchMiss sees 1 and gives up instead of retrying.
        gameLaunchConsoleSearches++;
        gameLaunchDiscoveryHandler.discoverPS(
                psRegistrationModel.isPS5() ? DeviceType.PS5 : DeviceType.PS4,
                psRegistrationModel.getNickname(),
                5000);
    }

    private void handleGameLaunchSearchResult(List<PSDiscoveryModel> psDiscoveryModels) {
        if (isDisposed || gameLaunchConsoleAnswered) return;
        final PSDiscoveryModel console = findGameLaunchConsole(psDiscoveryModels);
        if (console == null || console.getIp() == null || console.getIp().isBlank()) {
            handleGameLaunchSearchMiss();
            return;
        }
        // Marked answered before waking or connecting so late search results cannot start a second
        // connection.
        gameLaunchConsoleAnswered = true;
        // Discovery status 620 means standby, as the log below states.
        if (console.getStatus() == 620) {
            // The console is in standby, so it is woken up instead of connected to
            Logger.info("[GAME LAUNCH]: The console is in standby, it is woken before connecting");
            // After waking, this method starts no connection itself; the discovery listener is
            // relied on to continue.
            gameLaunchDiscoveryHandler.wakeUpPS(console.getIp(), psRegistrationModel.getRegistrationKey(),
                    psRegistrationModel.isPS5() ? DeviceType.PS5 : DeviceType.PS4, true);
            return;
        }
        connectToGameLaunchConsole(console.getIp());
    }

    private PSDiscoveryModel findGameLaunchConsole(List<PSDiscoveryModel> psDiscoveryModels) {
        final PSDiscoveryModel macMatch = AppUtil.findDiscoveryModelByMac(psDiscoveryModels, psRegistrationModel);
        if (macMatch != null) return macMatch;
        // A registration without a MAC can only be matched by its nickname, and only a single
        // matching console is accepted
        final String mac = psRegistrationModel.getMac();
        // When the registration has a MAC but none matched, the nickname is not tried, so another
        // console of the same name cannot be picked.
        if (mac != null && !mac.isBlank()) return null;
        final List<PSDiscoveryModel> nameMatches = AppUtil.getFilteredDiscoveryModules(psDiscoveryModels, psRegistrationModel);
        // Several consoles with the same nickname count as no match, to avoid connecting to the
        // wrong one.
        return nameMatches.size() == 1 ? nameMatches.getFirst() : null;
    }

    private void handleGameLaunchSearchMiss() {
        if (isDisposed || gameLaunchConsoleAnswered) return;
        // Only the first search is retried; a second miss gives up.
        if (gameLaunchConsoleSearches < 1) {
            searchGameLaunchConsole();
            return;
        }
        Logger.warn("[GAME LAUNCH]: The console never answered the search, the session is given up");
        giveUpGameLaunchConsole();
    }

    private void handleGameLaunchDiscoveryError() {
        // An error after the console answered, for instance while waking it, ends the attempt
        // instead of searching again.
        if (gameLaunchConsoleAnswered) giveUpGameLaunchConsole();
        else handleGameLaunchSearchMiss();
    }

    private void giveUpGameLaunchConsole() {
        // Once a local or internet connection was started, giving up does nothing.
        if (isDisposed || gameLaunchConnected) return;
        // The search is stopped before the fallback so no late result can connect locally as well.
        stopGameLaunchConsoleSearch();
        if (startGameLaunchRemoteFallback()) return;
        publishOnFxThread("ON_GAME_LAUNCH_CONSOLE_NOT_FOUND");
    }

    // Tries to reach a console that did not answer on the local network over the internet,
    // returns whether that attempt was started
    private boolean startGameLaunchRemoteFallback() {
        if (gameLaunchRequest == null || gameLaunchConnected) return false;
        if (!remotePreferenceModel.getRemoteConnection()) {
            Logger.info("[GAME LAUNCH]: The console was not found and the automatic remote connection is turned off");
            return false;
        }
        final TokenModel.TokenInfo registeredTokenInfo = preferenceManager.getTokenInfoForAccountId(psRegistrationModel.getAccountId());
        if (registeredTokenInfo == null || !registeredTokenInfo.isValidTokenInfo()) {
            Logger.info("[GAME LAUNCH]: The console was not found and the account it is registered to has no credentials to reach it over the internet with");
            return false;
        }
        // Set before the async token refresh so a late local search result cannot also connect.
        gameLaunchConnected = true;
        Logger.info("[GAME LAUNCH]: The console did not answer on the local network, the session tries to reach it over the internet");
        publishOnFxThread("ON_PS_CONNECTING_OVER_INTERNET");
        PsnUtil.asyncRefreshTokenInfo(registeredTokenInfo, refreshedTokenInfo -> {
            if (isDisposed) return;
            if (refreshedTokenInfo == null) {
                Logger.warn("[GAME LAUNCH]: The PSN credentials of the account are no longer accepted, so the console cannot be reached over the internet either");
                // Callback thread is unknown here, yet publish is called directly rather than
                // through publishOnFxThread.
                publish("ON_GAME_LAUNCH_CONSOLE_NOT_FOUND");
                return;
            }
            connectToGameLaunchConsoleOverInternet(refreshedTokenInfo);
        });
        return true;
    }

    private void connectToGameLaunchConsoleOverInternet(TokenModel.TokenInfo refreshedTokenInfo) {
        // The refreshed tokens replace the field so the remote connect calls use the new access
        // token.
        tokenInfo = refreshedTokenInfo;
        connectionType = CustomSettingsModel.ConnectionType.REMOTE;
        // Stream settings are rebuilt for REMOTE because the local search may have prepared them
        // for a local connection.
        streamSettings = configureStreamSettings(connectionType);
        if (psRegistrationModel.isPS5()) {
            // The PS5 is addressed by the duid from the launch request, so no console list is
            // fetched.
            handlePS5RemoteConnection(gameLaunchRequest.duid());
        } else {
            handlePS4RemoteConnection();
        }
    }

    private void connectToGameLaunchConsole(String ipAddress) {
        if (isDisposed || gameLaunchConnected) return;
        gameLaunchConnected = true;
        stopGameLaunchConsoleSearch();
        psIpAddress = ipAddress;
        Logger.info("[GAME LAUNCH]: The console answered the search, the session connects to it now");
        startLocalConnection();
    }

    private void stopGameLaunchConsoleSearch() {
        if (gameLaunchDiscoveryHandler == null) return;
        gameLaunchDiscoveryHandler.unregisterListener(gameLaunchDiscoveryListener);
        gameLaunchDiscoveryHandler = null;
    }

    private void publishOnFxThread(String notification, Object... payload) {
        // Publishing straight away on the FX thread keeps the order of notifications sent from it.
        if (Platform.isFxApplicationThread()) publish(notification, payload);
        else Platform.runLater(() -> publish(notification, payload));
    }

    private void startRemoteConnection() {
        publish("ON_PS_CONNECTING_OVER_INTERNET");
        if (psRegistrationModel.isPS5()) {
            PsnUtil.asyncGetPs5Consoles(tokenInfo, this::startPS5RemoteConnection);
        } else {
            handlePS4RemoteConnection();
        }
    }

    private void startPS5RemoteConnection(ClientsPayloadWrapper clientsWrapper) {
        // An expired token is reported separately so the UI can ask for a new login instead of
        // saying no console was found.
        if (clientsWrapper != null && clientsWrapper.isPsnTokenInvalid()) {
            Logger.warn("The PS5 clients request failed because the PSN token expired");
            publish("ON_PS_PSN_TOKEN_EXPIRED");
            return;
        }
        final ClientsPayload clients = clientsWrapper == null ? null : clientsWrapper.getClientsPayload();
        // A null wrapper, a null payload and an empty list all end the same way.
        if (clients == null || clients.getClients() == null || clients.getClients().isEmpty()) {
            Logger.warn("The PS5 clients returned by the PSN request were {}", clients == null ? "null" : "empty");
            publish("ON_PS_NO_LOCAL_REGISTERED_PS5_CONSOLES_FOUND");
            return;
        }

        List<Client> filteredClients = getRegisteredClients(clients.getClients());
        if (filteredClients.isEmpty()) {
            Logger.warn("The PS5 console to be connected remotely was probably not registered");
            publish("ON_PS_NO_LOCAL_REGISTERED_PS5_CONSOLES_FOUND");
        }
        else if (filteredClients.size() == 1) {
            // Exactly one registered console is connected without asking the user.
            handlePS5RemoteConnection(filteredClients.getFirst().getDuid());
        }
        else {
            // With several matches the list goes to the UI so the user can pick one.
            publish("ON_PS_MULTIPLE_PS5_CONSOLES_FOUND", filteredClients);
        }
    }

    private void handlePS5RemoteConnection(String duid) {
        if (isDisposed) return;
        // An empty or null duid is reported as no registered console instead of being sent on.
        if (duid == null || duid.isEmpty()) {
            Logger.warn("The PS5 duid of the client was null or empty");
            publish("ON_PS_NO_LOCAL_REGISTERED_PS5_CONSOLES_FOUND");
            return;
        }
        connectionHandler.connectRemotePlay(new PsRemoteAccessInformation(tokenInfo.getAccessToken(), duid, tokenInfo.getOnlineId()), psRegistrationModel, streamSettings);
    }

    private void handlePS4RemoteConnection() {
        if (isDisposed) return;
        connectionHandler.connectRemotePlay(new PsRemoteAccessInformation(tokenInfo.getAccessToken(), tokenInfo.getOnlineId()), psRegistrationModel, streamSettings);
    }

    private List<Client> getRegisteredClients(List<Client> clients) {
        final List<Client> registeredClients = new ArrayList<>();
        final List<PSRegistrationModel> psRegistrationModels = preferenceManager.getPsRegistrationModels();
        for (Client client : clients) {
            // Clients lacking a device or a device name are skipped rather than failing the whole
            // list.
            if (client.getDevice() == null) continue;
            final Device device = client.getDevice();
            if (device.getName() == null) continue;
            if (!isClientRegistered(device.getName(), psRegistrationModels)) continue;
            registeredClients.add(client);
        }
        return registeredClients;
    }

    private static boolean isClientRegistered(String deviceNickname, List<PSRegistrationModel> psRegistrationModels) {
        boolean result = false;
        for (PSRegistrationModel psRegistrationModel : psRegistrationModels) {
            String nickname = psRegistrationModel.getNickname() == null ? "" : psRegistrationModel.getNickname();
            // Nicknames are compared trimmed and ignoring case, and a null registered nickname
            // counts as empty.
            if (deviceNickname.trim().equalsIgnoreCase(nickname.trim())) {
                result = true;
                break;
            }
        }
        return result;
    }

    // The stream telemetry only runs while the performance overlay is shown
    private void armStreamTelemetry() {
        StreamVideoTelemetry.setEnabled(showStreamPerformanceOverlay);
        StreamDecodeTimeTracker.setEnabled(showStreamPerformanceOverlay);
        // A fresh session is measured from a blank round trip time window
        if (showStreamPerformanceOverlay) StreamTakionAckRtt.reset();
    }

    private static void disarmStreamTelemetry() {
        // Both trackers are switched off regardless of the overlay setting, so disarming is always
        // safe to call.
        StreamVideoTelemetry.setEnabled(false);
        StreamDecodeTimeTracker.setEnabled(false);
    }

    private void createStreamPerformanceOverlay() {
        // At most one overlay is made per session, and none when the overlay is hidden.
        if (!showStreamPerformanceOverlay || streamPerformanceOverlay != null) return;
        streamPerformanceOverlay = new StreamPerformanceOverlay(streamSettings,
                streamPerformanceUpscalingLabel, videoDecoder::getDecoderDisplayName);
    }

    // On the Metal renderer Apple VSR may take over from MetalFX or add its noise filter,
    // so the label is then resolved through AppleVsrSupport each time it is read
    private Supplier<String> buildStreamPerformanceUpscalingLabel(boolean useNativeRendering) {
        // The fixed label is computed once, not on every read.
        final String label = buildFixedStreamPerformanceUpscalingLabel(useNativeRendering);
        if (useNativeRendering && Objects.equals(VideoRenderingType.METAL, remotePreferenceModel.getVideoRenderingType())) {
            final int width = streamSettings.getResolutionWidth();
            final int height = streamSettings.getResolutionHeight();
            // When Apple VSR overrules MetalFX the label names Apple VSR instead of the fixed one.
            if (AppleVsrSupport.overrulesMetalFx(remotePreferenceModel, width, height, streamSettings.isHdrEnabled())) {
                // This label is computed again each time the overlay reads it.
                return () -> AppleVsrSupport.overlayLabel("Apple VSR");
            }
            if (AppleVsrSupport.noiseFilterWanted(remotePreferenceModel, width, height)) {
                return () -> AppleVsrSupport.overlayLabel(label);
            }
        }
        return () -> label;
    }

    private String buildFixedStreamPerformanceUpscalingLabel(boolean useNativeRendering) {
        // Without native rendering no upscaler runs, so the label is empty.
        if (!useNativeRendering) return "";
        final VideoRenderingType videoRenderingType = remotePreferenceModel.getVideoRenderingType();
        if (videoRenderingType == null || !videoRenderingType.supportsUpscaling()) return "";
        if (Objects.equals(VideoRenderingType.METAL, videoRenderingType)) {
            // Under Metal only MetalFX is named; the FSR, RTX Video and DLSS checks below are
            // never reached.
            return Objects.equals(MetalSuperResolution.DISABLED, remotePreferenceModel.getMetalSuperResolution()) ? "" : "MetalFX";
        }
        final boolean fsr = !Objects.equals(FsrUpscaling.OFF, remotePreferenceModel.getFsrUpscaling());
        if (videoRenderingType.hasRtxVideoSwitch()
                && remotePreferenceModel.isRtxVideoSwitchOn()) {
            // D3D11 uses one RTX Video check and the other renderers with the switch use the
            // Vulkan check.
            final boolean rtxVideoOffered = Objects.equals(VideoRenderingType.D3D11, videoRenderingType)
                    ? RtxVideoSupport.isOffered() : RtxVideoSupport.isOfferedOnVulkan();
            if (rtxVideoOffered) {
                // RTX Video is left out on HDR streams unless its settings allow HDR
                if (streamSettings.isHdrEnabled() && !RtxVideoSupport.runsOnHdr(remotePreferenceModel.getRtxVideoSettings())) {
                    // When RTX Video is left out on HDR, FSR is named if it is on, and otherwise
                    // nothing.
                    return fsr ? "FSR" : "";
                }
                return "RTX Video";
            }
        }
        // The DLSS mode is checked before the general neural rendering flag, so DLSS 4.5 wins over
        // DLSS5.
        if (Objects.equals(NeuralRendering.DLSS4_5, dlssMode)) return "DLSS 4.5";
        if (Objects.equals(NeuralRendering.RTX_VIDEO, dlssMode)) {
            if (streamSettings.isHdrEnabled() && !RtxVideoSupport.runsOnHdr(remotePreferenceModel.getRtxVideoSettings())) {
                return fsr ? "FSR" : "";
            }
            return "RTX Video";
        }
        if (useNeuralRendering) {
            // NIS takes precedence over FSR in the DLSS5 label.
            if (Dlss5Support.imageScalingOn(remotePreferenceModel.getNeuralDeveloperSettings())) {
                return "DLSS5 + NIS";
            }
            return fsr ? "DLSS5 + FSR" : "DLSS5";
        }
        return fsr ? "FSR" : "";
    }

}
