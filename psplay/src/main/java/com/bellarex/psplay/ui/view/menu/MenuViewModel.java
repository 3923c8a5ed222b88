/*
 * Links the console menu UI to stored preferences and the console discovery service. User
 * selections arrive through the MenuDataTrampoline callbacks. Each callback resolves an index into
 * the stored registration list, caches the chosen model and its index, and publishes a
 * notification. Later discovery and wake-up calls act on that cached model, and the discovery
 * service's results come back through the PSDiscoveryListener callbacks, which republish them
 * under named notifications. The settings getters read per-console custom settings for a
 * connection type and fall back to the remote preference model when none are stored.
 */
package com.bellarex.psplay.ui.view.menu;

import com.bellarex.psplay.data.DiscoveredConsoles;
import com.bellarex.psplay.preference.CustomSettingsModel;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.TokenModel;
import com.bellarex.psplay.preference.enumeration.FramePacingMode;
import com.bellarex.psplay.ui.view.setting.streaming.StreamingSettingsViewModel;
import com.bellarex.remoteplay.DiscoverServiceBuilder;
import com.bellarex.remoteplay.data.DeviceType;
import com.bellarex.remoteplay.data.PsnWakeUpInfo;
import com.bellarex.remoteplay.discovery.PSDiscoveryErrorInfo;
import com.bellarex.remoteplay.discovery.PSDiscoveryHandler;
import com.bellarex.remoteplay.discovery.PSDiscoveryListener;
import com.bellarex.remoteplay.discovery.PSDiscoveryModel;
import com.bellarex.remoteplay.registration.PSRegistrationModel;

import de.saxsys.mvvmfx.ViewModel;

import java.util.List;
import java.util.Objects;

import javafx.collections.ObservableList;

import org.jetbrains.annotations.Nullable;

public class MenuViewModel implements ViewModel, MenuDataTrampoline.MenuDataListener, PSDiscoveryListener {
    // Constants
    static final String PS_REGISTRATION_MODEL_UPDATE = "PS_REGISTRATION_MODEL_UPDATE";
    /**
     * Notification keys passed to publish. PS_FOUND carries a DiscoveredConsoles,
     * PS_DISCOVERY_ERROR carries the error info, PS_WAKEUP_SENT carries the address and the
     * direct-connect flag, and MENU_ACTION carries the requested action.
     */
    static final String PS_FOUND = "PS_FOUND";
    static final String PS_NOT_FOUND = "PS_NOT_FOUND";
    static final String PS_DISCOVERY_ERROR = "PS_DISCOVERY_ERROR";
    static final String PS_WAKEUP_SENT = "PS_WAKEUP_SENT";
    static final String MENU_ACTION = "MENU_ACTION";

    /**
     * Index 0 ("local") is both the default value and the only string that getConnectionType maps
     * to LOCAL; every other string maps to REMOTE.
     */
    private static final String[] connectionTypeStrings = {
        "local",
        "remote"
    };

    /**
     * Parallel to framePacingValues: the string at index i names the mode at index i, so both
     * arrays must keep the same length and order, e.g. index 2 pairs "videoFramePacingBalanced"
     * with BALANCED.
     */
    private static final String[] framePacingStrings = {
        "videoFramePacingOff",
        "videoFramePacingLowestLatency",
        "videoFramePacingBalanced",
    };

    private static final FramePacingMode[] framePacingValues = {
        FramePacingMode.OFF,
        FramePacingMode.MIN_LATENCY,
        FramePacingMode.BALANCED,
    };

    // Local Data
    private int psRegistrationModelIndex = -1;
    /**
     * Stays null, with the index at -1, until a callback delivers an index that is in range; both
     * fields are always replaced together.
     */
    private PSRegistrationModel psRegistrationModel;

    // PSPlay Handlers
    private final PSDiscoveryHandler discoveryHandler = DiscoverServiceBuilder.buildDiscoverService();
    private final PreferenceManager preferenceManager;

    /**
     * The constructor registers this instance with both the discovery handler and the trampoline
     * singleton, so every new instance receives discovery results and menu events.
     */
    public MenuViewModel() {
        discoveryHandler.registerListener(this);
        preferenceManager = PreferenceManager.getInstance();

        MenuDataTrampoline.getInstance().registerMenuDataListener(this);
    }

    /**
     * Listens to changes from the user to update the selected ps registration model
     * @param index the index to load for selection
     */
    @Override
    public void onPSRegistrationModelIndex(int index) {
        // An out-of-range index is ignored, keeping the previous selection and publishing nothing;
        // with two stored models, index 2 or -1 returns here.
        ObservableList<PSRegistrationModel> psRegistrationModels = preferenceManager.getPsRegistrationModels();
        if (index < 0 || index >= psRegistrationModels.size())
            return;

        psRegistrationModelIndex = index;
        psRegistrationModel = psRegistrationModels.get(index);

        // Published only after both fields are updated, so subscribers that read the getters see
        // the new selection.
        publish(PS_REGISTRATION_MODEL_UPDATE);
    }

    /**
     * Updates the MenuViewModel state with the new data from the user
     * @param registrationModelIndex Index of the currently selected PS registration
     * @param action The action this user wants to trigger on the selected console
     */
    @Override
    public void onPerformAction(int registrationModelIndex, MenuDataTrampoline.MenuAction action) {
        ObservableList<PSRegistrationModel> psRegistrationModels = preferenceManager.getPsRegistrationModels();
        // Same range check as onPSRegistrationModelIndex; an invalid index drops the action
        // without publishing.
        if (registrationModelIndex < 0 || registrationModelIndex >= psRegistrationModels.size())
            return;

        psRegistrationModelIndex = registrationModelIndex;
        psRegistrationModel = psRegistrationModels.get(psRegistrationModelIndex);

        // The action travels as the notification payload; this class does not carry it out itself.
        publish(MENU_ACTION, action);
    }

    // Getters
    public int getPsRegistrationModelIndex() {
        return psRegistrationModelIndex;
    }
    public PSRegistrationModel getPsRegistrationModel() {
        return psRegistrationModel;
    }

    /**
     * Starts the discovery process to find the selected PS Registration Model
     */
    public void performDiscoverPS() {
        // Requires a console already selected through a callback, because the cached model is read
        // without a null check; the device type picks the PS5 or PS4 discovery variant.
        DeviceType deviceType = (psRegistrationModel.isPS5()) ? DeviceType.PS5 : DeviceType.PS4;
        discoveryHandler.discoverPS(deviceType, psRegistrationModel.getNickname());
    }

    /**
     * Starts a discovery process directly at the given address
     * @param ipAddress The IP address of the console
     */
    public void performDirectDiscoverPS(String ipAddress) {
        // Same precondition as performDiscoverPS, but discovery targets the given address instead.
        DeviceType deviceType = (psRegistrationModel.isPS5()) ? DeviceType.PS5 : DeviceType.PS4;
        discoveryHandler.directDiscoverPS(ipAddress, deviceType, psRegistrationModel.getNickname());
    }

    /**
     * Sends a wake up command to the console
     * @param ipAddress The address to which the command should be sent.
     * @param directConnect Whether the command is sent in direct connect mode.
     */
    public void performSendWakeUpCommand(String ipAddress, boolean directConnect) {
        // With no selected console this is a no-op and nothing is published.
        if (psRegistrationModel == null)
            return;

        DeviceType deviceType = (psRegistrationModel.isPS5()) ? DeviceType.PS5 : DeviceType.PS4;

        // Get the token info, if it exists
        TokenModel.TokenInfo tokenInfo = preferenceManager.getTokenInfoForAccountId(psRegistrationModel.getAccountId());
        // A stored token that passes its validity check enables the PSN-backed wake-up; a missing
        // or invalid token falls back to a wake-up that uses only the registration key.
        if (tokenInfo != null && tokenInfo.isValidTokenInfo()) {
            handleRemoteWakeup(ipAddress, directConnect, deviceType, tokenInfo);
        } else { // No valid token, send a plain wake up command
            discoveryHandler.wakeUpPS(ipAddress, psRegistrationModel.getRegistrationKey(), deviceType, directConnect);
        }
    }

    /**
     * Saves custom local and remote settings for the given nickname
     */
    public void saveCustomSettings(String nickname, CustomSettingsModel.Settings localSettings, CustomSettingsModel.Settings remoteSettings) {
        preferenceManager.saveCustomSettings(nickname, localSettings, remoteSettings);
    }

    public void deleteCustomSettings(String nickname) {
        preferenceManager.deleteCustomSettings(nickname);
    }

    public void saveConsoleLoginPin(PSRegistrationModel psRegistrationModel, String loginPin) {
        preferenceManager.saveConsoleLoginPin(psRegistrationModel, loginPin);
    }

    public String getDefaultResolutionValue(String nickname, CustomSettingsModel.ConnectionType connectionType) {
        // Custom settings are looked up by nickname and connection type; when none exist, the
        // remote preference model's resolution supplies the default.
        CustomSettingsModel.Settings settings = preferenceManager.getCustomSettingForConnectionType(nickname, connectionType);

        if (settings == null) {
            return StreamingSettingsViewModel.getDefaultResolutionValue(preferenceManager.getRemotePreferenceModel().getResolution());
        }

        return StreamingSettingsViewModel.getDefaultResolutionValue(settings.getResolution());
    }

    public String getDefaultConnectionTypeValue() {
        // The default is always "local".
        return connectionTypeStrings[0];
    }

    public CustomSettingsModel.ConnectionType getConnectionType(String connectionTypeString) {
        // Calling equals on the constant makes a null argument map to REMOTE instead of failing.
        if (connectionTypeStrings[0].equals(connectionTypeString)) {
            return CustomSettingsModel.ConnectionType.LOCAL;
        }

        return CustomSettingsModel.ConnectionType.REMOTE;
    }

    public static String[] getConnectionTypeStrings() {
        // Returns the shared array itself, so changing an element also changes the connection type
        // mapping.
        return connectionTypeStrings;
    }

    public String getDefaultFpsValue(String nickname, CustomSettingsModel.ConnectionType connectionType) {
        CustomSettingsModel.Settings settings = preferenceManager.getCustomSettingForConnectionType(nickname, connectionType);
        
        if (settings == null) {
            // Like the resolution default, this falls back to the remote preference model when no
            // custom settings exist for this console and connection type.
            return StreamingSettingsViewModel.getDefaultFpsValue(preferenceManager.getRemotePreferenceModel().getFps());
        }

        return StreamingSettingsViewModel.getDefaultFpsValue(settings.getFps());
    }

    public String getDefaultBitrateModeValue(String nickname, CustomSettingsModel.ConnectionType connectionType) {
        CustomSettingsModel.Settings settings = preferenceManager.getCustomSettingForConnectionType(nickname, connectionType);

        if (settings == null) {
            // The stored custom settings supply the bitrate mode; without them, the remote
            // preference's bitrate is passed to the same converter.
            return StreamingSettingsViewModel.getDefaultBitrateValue(preferenceManager.getRemotePreferenceModel().getBitrate());
        }

        return StreamingSettingsViewModel.getDefaultBitrateValue(settings.getBitrateMode());
    }

    public String getDefaultManualBitrateValue(String nickname, CustomSettingsModel.ConnectionType connectionType) {
        CustomSettingsModel.Settings settings = preferenceManager.getCustomSettingForConnectionType(nickname, connectionType);

        if (settings == null) {
            int manualBitrate = preferenceManager.getRemotePreferenceModel().getManualBitrateValue();
            // The number is rendered as a plain decimal string, e.g. 15000 becomes "15000".
            return Integer.toString(manualBitrate);
        }

        return Integer.toString(settings.getManualBitrateValue());
    }
    
    public static String[] getFramePacingStrings() {
        return framePacingStrings;
    }
    
    public String getDefaultFramePacingValue(String nickname, CustomSettingsModel.ConnectionType connectionType) {
        CustomSettingsModel.Settings settings = preferenceManager.getCustomSettingForConnectionType(nickname, connectionType);
        
        // Passing null makes getFramePacingValue read the remote preference model's mode.
        return (settings == null) ? getFramePacingValue(null) : getFramePacingValue(settings.getFramePacingMode());
    }

    public String getFramePacingValue(@Nullable FramePacingMode framePacingMode) {
        // A null argument selects the remote preference model's mode. The mode is then matched by
        // position, e.g. MIN_LATENCY matches index 1 and returns "videoFramePacingLowestLatency".
        FramePacingMode mode = (framePacingMode == null) ? preferenceManager.getRemotePreferenceModel().getFramePacingMode(): framePacingMode;
        for (int i = 0; i < framePacingValues.length; i++) {
            if (Objects.equals(mode, framePacingValues[i])) {
                return framePacingStrings[i];
            }
        }

        // the framePacingMode is not defined, use default
        return framePacingStrings[0];
    }

    /**
     * Reverse of getFramePacingValue: the string's position selects the mode, and a null or
     * unknown string yields OFF.
     */
    public static FramePacingMode getFramePacingForString(String framePacingMode) {
        for (int i = 0; i < framePacingStrings.length; i++) {
            if (Objects.equals(framePacingMode, framePacingStrings[i])) {
                return framePacingValues[i];
            }
        }

        // the framePacingMode is not defined, use default
        return FramePacingMode.OFF;
    }

    @Override
    public void onPSFound(List<PSDiscoveryModel> devices) {
        // The raw device list is wrapped in DiscoveredConsoles before publishing, so subscribers
        // receive that type.
        publish(PS_FOUND, new DiscoveredConsoles(devices));
    }

    @Override
    public void onPSNotFound() {
        publish(PS_NOT_FOUND);
    }

    @Override
    public void onPSDiscoveryError(PSDiscoveryErrorInfo error) {
        publish(PS_DISCOVERY_ERROR, error);
    }

    @Override
    public void onPSWakeupSent(String ipAddress, boolean directConnect) {
        // The address and the flag are published as two payload values, in that order.
        publish(PS_WAKEUP_SENT, ipAddress, directConnect);
    }

    /**
     * Sends a wake up command with PSN info, using the PS5 or PS4 variant depending on the device type.
     *
     * @param ipAddress      The address to which the command should be sent.
     * @param directConnect  Whether the command is sent in direct connect mode.
     * @param deviceType     The type of the PS-Device.
     * @param storedTokenInfo The stored token info
     */
    private void handleRemoteWakeup(String ipAddress, boolean directConnect, DeviceType deviceType, TokenModel.TokenInfo storedTokenInfo) {
        String psnProfileUrl = storedTokenInfo.getPsnProfileUrl();
        String accessToken = storedTokenInfo.getAccessToken();

        // Only PS5 takes the PS5 branch; any other device type uses the PS4 variant.
        if (Objects.equals(DeviceType.PS5, deviceType)) {
            handlePs5RemoteWakeup(ipAddress, directConnect, deviceType, psnProfileUrl, accessToken);
        } else {
            handlePs4RemoteWakeup(ipAddress, directConnect, deviceType, psnProfileUrl, accessToken);
        }
    }

    private void handlePs5RemoteWakeup(String ipAddress, boolean directConnect, DeviceType deviceType, String psnProfileUrl, String accessToken) {
        long accountId = psRegistrationModel.getAccountId();
        String nickname = psRegistrationModel.getNickname();
        // The PS5 variant identifies the user by account id and nickname, with an empty online id;
        // an account id of 0 counts as absent and triggers the plain wake-up.
        if (accountId != 0) {
            PsnWakeUpInfo psnWakeUpInfo = new PsnWakeUpInfo("", accountId, nickname, psnProfileUrl, accessToken);
            discoveryHandler.wakeUpPS(ipAddress, psRegistrationModel.getRegistrationKey(), psnWakeUpInfo, deviceType, directConnect);
        } else { // No accountId given, send a plain wake up command
            discoveryHandler.wakeUpPS(ipAddress, psRegistrationModel.getRegistrationKey(), deviceType, directConnect);
        }
    }

    private void handlePs4RemoteWakeup(String ipAddress, boolean directConnect, DeviceType deviceType, String psnProfileUrl, String accessToken) {
        String onlineId = psRegistrationModel.getOnlineId();
        // The PS4 variant identifies the user by online id, with account id 0L and an empty
        // nickname; a null or empty online id triggers the plain wake-up.
        if (onlineId != null && !onlineId.isEmpty()) {
            PsnWakeUpInfo psnWakeUpInfo = new PsnWakeUpInfo(onlineId, 0L, "", psnProfileUrl, accessToken);
            discoveryHandler.wakeUpPS(ipAddress, psRegistrationModel.getRegistrationKey(), psnWakeUpInfo, deviceType, directConnect);
        } else { // No onlineId given, send a plain wake up command
            discoveryHandler.wakeUpPS(ipAddress, psRegistrationModel.getRegistrationKey(), deviceType, directConnect);
        }
    }
}
