/*
 * Backs the console registration form: the device, mode, method, PIN, IP address, account ID,
 * online ID and PS4 firmware are JavaFX properties for the view to bind, validated here, and
 * pairing goes through a PSRegistrationHandler built in the constructor. The view calls
 * registerWithOnlineId or registerWithAccountId, and the handler answers through the three
 * PSRegistrationListener callbacks. Each callback publishes one of three messages to the view. A
 * console that does not answer is re-paired silently up to MAX_REGISTRATION_REPEAT times before
 * the not-found message is sent. A cached PSN login token can be stored so the view can offer a
 * retry mode.
 */
package com.bellarex.psplay.ui.view.register;

import com.bellarex.psplay.patch.InetAddressValidator;
import com.bellarex.psplay.preference.TokenModel;
import com.bellarex.psplay.system.LocalNetworkAccessHint;
import com.bellarex.psplay.util.AccountIdUtil;
import com.bellarex.remoteplay.RegistrationServiceBuilder;
import com.bellarex.remoteplay.data.DeviceType;
import com.bellarex.remoteplay.data.FirmwareVersion;
import com.bellarex.remoteplay.registration.PSRegistrationHandler;
import com.bellarex.remoteplay.registration.PSRegistrationListener;
import com.bellarex.remoteplay.registration.PSRegistrationModel;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class RegisterViewModel implements ViewModel, PSRegistrationListener
{

    public enum RegistrationMode
    {
        LOCAL, REMOTE
    }

    public enum RegisterMethod
    {
        PSN_LOGIN, PSN_USERNAME, ACCOUNT_ID
    }

    private final ObjectProperty<DeviceType> deviceType;
    private final ObjectProperty<RegistrationMode> registrationMode;
    private final ObjectProperty<RegisterMethod> registerMethod;

    private final StringProperty registrationNumber;
    private final StringProperty ipAddress;
    private final StringProperty accountId;
    private final StringProperty psnId;

    private final BooleanProperty advancedSettings;
    private final BooleanProperty psnLoginRetryMode;//true while psn login info is cached

    private final StringProperty selectedPS4Firmware;

    private final PSRegistrationHandler registrationHandle;

    //cached data
    private TokenModel.TokenInfo cachedPsnLoginInfo = null;

    /**
     * Counts silent re-pair attempts after a non-answer; reset to 0 on success, on error and when
     * the not-found message is published, so each new failing run starts from zero.
     */
    private int registrationFailedCount = 0;
    private static final int MAX_REGISTRATION_REPEAT = 3;

    static final int REGISTRATION_PIN_LENGTH = 8;

    /**
     * Both strings are compared with equals against selectedPS4Firmware, so the view's choices
     * must use exactly these values; any other string maps to the 7.0 firmware in
     * getFirmwareVersion.
     */
    static final String DEFAULT_PS4_FIRMWARE = "8.0+";
    static final String OLDEST_SUPPORTED_PS4_FIRMWARE = "5.05 - 6.72";

    //messages between view and viewmodel
    /**
     * Fired, when the registration was successful
     * payload: psRegistrationModel: The psRegistrationModel that contains the registration result
     */
    static final String REGISTER_SUCCESS_MESSSAGE = "REGISTER_SUCCESS_MESSSAGE";

    /**
     * Fired, when the PS was not answering the requests of the psRegisterService
     * payload: psOnlineId, psAccountId: The data the registration was performed with
     */
    static final String PS_NOT_FOUND_MESSSAGE = "PS_NOT_FOUND_MESSSAGE";

    /**
     * Fired, when the psRegistration errors, but the PS actually answers
     * payload: errorCode, additionalInfo: The error data
     */
    static final String REGISTER_NOT_SUCCESSFUL_MESSSAGE = "REGISTER_NOT_SUCCESSFUL_MESSSAGE";

    public RegisterViewModel()
    {
        deviceType = new SimpleObjectProperty<>(DeviceType.PS5);
        registrationMode = new SimpleObjectProperty<>(RegistrationMode.REMOTE);
        registerMethod = new SimpleObjectProperty<>(RegisterMethod.PSN_LOGIN);

        registrationNumber = new SimpleStringProperty("");
        ipAddress = new SimpleStringProperty("");
        accountId = new SimpleStringProperty("");
        psnId = new SimpleStringProperty("");

        advancedSettings = new SimpleBooleanProperty(false);
        psnLoginRetryMode = new SimpleBooleanProperty(false);

        selectedPS4Firmware = new SimpleStringProperty(DEFAULT_PS4_FIRMWARE);

        // One handler per view model, with this instance registered as its listener, so every
        // result of its pairings arrives at the onPS callbacks below.
        registrationHandle = RegistrationServiceBuilder.buildRegistrationService();
        registrationHandle.registerListener(this);
    }

    public ObjectProperty<DeviceType> deviceTypeProperty()
    {
        return deviceType;
    }

    public ObjectProperty<RegistrationMode> registrationModeProperty()
    {
        return registrationMode;
    }

    public ObjectProperty<RegisterMethod> registerMethodProperty()
    {
        return registerMethod;
    }

    public StringProperty registrationNumberProperty()
    {
        return registrationNumber;
    }

    public StringProperty ipAddressProperty()
    {
        return ipAddress;
    }

    public StringProperty accountIdProperty()
    {
        return accountId;
    }

    public StringProperty psnIdProperty()
    {
        return psnId;
    }

    public BooleanProperty advancedSettingsProperty()
    {
        return advancedSettings;
    }

    public BooleanProperty psnLoginRetryModeProperty()
    {
        return psnLoginRetryMode;
    }

    public StringProperty selectedPS4FirmwareProperty()
    {
        return selectedPS4Firmware;
    }

    boolean isPS5Selected()
    {
        return DeviceType.PS5.equals(deviceType.getValue());
    }

    boolean isRemoteRegistration()
    {
        return RegistrationMode.REMOTE.equals(registrationMode.getValue());
    }

    /**
     * True only for a PS4 with the oldest firmware range selected; a PS5, or any other PS4 choice,
     * gives false.
     */
    boolean isOnlineIdOnlyRegistration()
    {
        return DeviceType.PS4.equals(deviceType.getValue())
                && OLDEST_SUPPORTED_PS4_FIRMWARE.equals(selectedPS4Firmware.getValue());
    }

    /**
     * Needs exactly REGISTRATION_PIN_LENGTH characters that also parse as an int: "12345678"
     * passes, "1234567" fails on length, and "1234abcd" fails because getRegistrationNumberPin
     * returns -1.
     */
    boolean isRegistrationPinValid()
    {
        String pin = registrationNumber.getValue();
        return pin != null
                && pin.length() == REGISTRATION_PIN_LENGTH
                && getRegistrationNumberPin() != -1;
    }

    boolean isPsnIdValid()
    {
        String onlineId = psnId.getValue();
        return onlineId != null && !onlineId.isBlank();
    }

    boolean isAccountIdValid()
    {
        return AccountIdUtil.isSet(getAccountId());
    }

    /**
     * Null or empty text also ends as -1, since Integer.parseInt rejects both with
     * NumberFormatException.
     */
    int getRegistrationNumberPin()
    {
        int registerNumber = -1;
        try
        {
            registerNumber = Integer.parseInt(registrationNumber.getValue());
        }
        catch (NumberFormatException ignored)
        {
            //not a number, -1 is returned
        }

        return registerNumber;
    }

    long getAccountId()
    {
        return AccountIdUtil.parse(accountIdProperty().getValue());
    }

    /**
     * Also sets psnLoginRetryMode so bound controls follow the cache: a non-null token turns retry
     * mode on, and null clears both the cache and the mode.
     */
    void setPsnLoginInfo(TokenModel.TokenInfo psnLoginInfo)
    {
        cachedPsnLoginInfo = psnLoginInfo;

        if (psnLoginInfo != null)
        {
            psnLoginRetryMode.setValue(true);
        }
        else
        {
            psnLoginRetryMode.setValue(false);
        }
    }

    TokenModel.TokenInfo getPsnLoginInfo()
    {
        return cachedPsnLoginInfo;
    }

    boolean isPsnLoginInfoCached()
    {
        return cachedPsnLoginInfo != null;
    }

    /**
     * Uses the short pairConsole overload with only IP, online ID and PIN; unlike
     * registerWithAccountId it passes no device type or firmware.
     */
    void registerWithOnlineId(String onlineId)
    {
        registrationHandle.pairConsole(getValidIpAddress(), onlineId, getRegistrationNumberPin());
    }

    void registerWithAccountId(String onlineId, long accountId)
    {
        registrationHandle.pairConsole(
                getValidIpAddress(),
                onlineId,
                accountId,
                getRegistrationNumberPin(),
                deviceType.getValue(),
                getFirmwareVersion()
        );
    }

    /**
     * Tested against the same resolved address the registration used, so an invalid field is
     * checked as the fallback address.
     */
    boolean isRefusedByLocalNetworkPrivacy(String failure)
    {
        return LocalNetworkAccessHint.isRefusedRegistration(failure, getValidIpAddress());
    }

    @Override
    public void onPSRegistration(PSRegistrationModel psRegistrationModel)
    {
        registrationFailedCount = 0;
        publish(REGISTER_SUCCESS_MESSSAGE, psRegistrationModel);
    }

    @Override
    public void onPSNotAnswering(String psOnlineId, long psAccountId)
    {
        // With MAX_REGISTRATION_REPEAT = 3, the first three non-answers raise the count to 1, 2
        // and 3, and each re-pairs. The fourth finds 3 >= 3, resets to 0 and publishes, so the
        // view hears of it only after four unanswered attempts.
        if(registrationFailedCount >= MAX_REGISTRATION_REPEAT)
        {
            registrationFailedCount = 0;
            publish(PS_NOT_FOUND_MESSSAGE, psOnlineId, psAccountId);
        }
        else
        {
            //try to register again silently
            registrationFailedCount++;
            // Retries always use the account-ID overload with the IDs the callback reported, and
            // re-read IP, PIN, device and firmware from the current properties.
            registrationHandle.pairConsole(
                    getValidIpAddress(),
                    psOnlineId,
                    psAccountId,
                    getRegistrationNumberPin(),
                    deviceType.getValue(),
                    getFirmwareVersion()
            );
        }
    }

    @Override
    public void onPSRegistrationError(int errorCode, String additionalInfo)
    {
        registrationFailedCount = 0;
        publish(REGISTER_NOT_SUCCESSFUL_MESSSAGE, errorCode, additionalInfo);
    }

    private String getValidIpAddress()
    {
        String result = "255.255.255.255";
        String currentIpAddress = ipAddress.getValue();

        InetAddressValidator validator = InetAddressValidator.getInstance();

        if (!currentIpAddress.isEmpty() && validator.isValid(currentIpAddress))
        {
            result = currentIpAddress;
        }

        return result;
    }

    /**
     * A PS5 maps to the single PS5 version whatever PS4 firmware is selected. For a PS4,
     * DEFAULT_PS4_FIRMWARE and OLDEST_SUPPORTED_PS4_FIRMWARE map to their own versions, and every
     * other value falls through to 7.0.
     */
    private FirmwareVersion getFirmwareVersion()
    {
        FirmwareVersion firmwareVersion;

        if(DeviceType.PS5.equals(deviceType.getValue()))
        {
            firmwareVersion = FirmwareVersion.PS5_FIRMWARE_1_0_AND_NEWER;
        }
        else if(DEFAULT_PS4_FIRMWARE.equals(selectedPS4Firmware.getValue()))
        {
            firmwareVersion = FirmwareVersion.PS4_FIRMWARE_8_0_AND_NEWER;
        }
        else if(OLDEST_SUPPORTED_PS4_FIRMWARE.equals(selectedPS4Firmware.getValue()))
        {
            firmwareVersion = FirmwareVersion.PS4_FIRMWARE_5_0_TO_6_0;
        }
        else
        {
            firmwareVersion = FirmwareVersion.PS4_FIRMWARE_7_0;
        }

        return firmwareVersion;
    }

}
