/*
 * Runs a JavaFX overlay that links a console for remote play in one of two ways. In remote mode it
 * sends a PSN token to a RemoteRegistrationCoordinator. In local mode it uses a registration PIN
 * plus one of three account methods, which it hands to RegisterViewModel. initialize sets up
 * localization, toggle options, two-way bindings between controls and view-model properties,
 * property listeners and arrow-key focus routes. Almost every listener ends in
 * updateUiForCurrentState, which rebuilds section visibility and labels from the view-model state.
 * Results come back through the coordinator listener callbacks or through view-model messages.
 * Each result publishes data to a dialog, toast or loading trampoline and then asks OverlayManager
 * to show that overlay.
 */
package com.bellarex.psplay.ui.view.register;

import com.bellarex.psplay.data.PsnLoginInfo;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.TokenModel;
import com.bellarex.psplay.system.LocalNetworkAccessHint;
import com.bellarex.psplay.ui.component.DropDownBox;
import com.bellarex.psplay.ui.component.KeyboardTextField;
import com.bellarex.psplay.ui.component.SegmentedToggle;
import com.bellarex.psplay.ui.component.TogglePill;
import com.bellarex.psplay.ui.focus.FocusManager;
import com.bellarex.psplay.ui.focus.FocusParent;
import com.bellarex.psplay.ui.focus.FocusScrollHandler;
import com.bellarex.psplay.ui.overlay.OverlayElement;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;
import com.bellarex.psplay.ui.view.loading.LoadingDataTrampoline;
import com.bellarex.psplay.ui.view.toast.ToastDataTrampoline;
import com.bellarex.psplay.ui.view.web.PsnLoginView;
import com.bellarex.psplay.ui.view.web.PsnWebView;
import com.bellarex.psplay.util.AccountIdLookupUtil;
import com.bellarex.psplay.util.AccountIdUtil;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.psplay.util.BrowserUtil;
import com.bellarex.psplay.util.ComboBoxUtil;
import com.bellarex.psplay.util.PsnUtil;
import com.bellarex.psplay.util.TextFieldUtil;
import com.bellarex.remoteplay.data.Client;
import com.bellarex.remoteplay.data.DeviceType;
import com.bellarex.remoteplay.registration.PSRegistrationModel;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.tinylog.Logger;

/**
 * Serves as the root node, as the FXML code-behind for RegisterViewModel and as the listener the
 * remote coordinator calls back. One instance fills all three roles.
 */
public class RegisterView extends VBox implements FxmlView<RegisterViewModel>, Initializable, OverlayElement, RemoteRegistrationCoordinator.RemoteRegistrationListener {

    /**
     * Passed to FocusScrollHandler together with the scroll pane when scroll-into-view behaviour
     * is set up.
     */
    private static final String SETTING_SECTION_STYLE_CLASS = "settingSection";
    /**
     * Opened in the default browser by the help header button, by mouse click or Enter.
     */
    private static final String REGISTER_HELP_URL = "https://help.example/register";

    /**
     * Assigned in the constructor before the FXML load, because the loader and initialize both
     * need it. This view owns it for its whole life.
     */
    private final RegisterViewModel registerViewModel;

    /**
     * Focusable wrapper of the back button. Key and focus handling attach here, while mouse clicks
     * are matched against homeBackButton inside it.
     */
    @FXML
    VBox backContainer;
    @FXML
    VBox homeBackButton;
    /**
     * Wrapper of the help button. Only visible while a PSN login view is shown.
     */
    @FXML
    VBox helpContainer;
    @FXML
    VBox helpButton;
    @FXML
    Label homeBackButtonLabel;
    @FXML
    Label helpButtonLabel;

    /**
     * Stack root. The PSN login view is added here on top of registerConsoleContainer and removed
     * again.
     */
    @FXML
    StackPane registerViewRoot;

    /**
     * Hidden while a PSN login view is attached and made visible again when that view is removed.
     */
    @FXML
    VBox registerConsoleContainer;
    /**
     * Reset to its top position whenever the overlay is hidden.
     */
    @FXML
    ScrollPane registerScrollPane;
    @FXML
    Label registerTitleLabel;

    @FXML
    Label consoleTypeLabel;
    /**
     * Its value is bound both ways to deviceTypeProperty, so resetting the view model moves the
     * toggle too.
     */
    @FXML
    SegmentedToggle<DeviceType> consoleTypeToggle;

    @FXML
    Label registrationTypeLabel;
    /**
     * Bound both ways to registrationModeProperty. Switching it swaps the remote and local
     * sections.
     */
    @FXML
    SegmentedToggle<RegisterViewModel.RegistrationMode> registrationTypeToggle;

    // Remote (PSN streaming) registration section (only visible in REMOTE mode)
    @FXML
    VBox remoteRegistrationSection;
    @FXML
    Label remoteRegistrationTitleLabel;
    @FXML
    Label remoteRegistrationSummaryLabel;

    /**
     * Shown only in local mode. It holds the PIN field, the firmware choice and the advanced
     * settings.
     */
    @FXML
    VBox localRegistrationSection;
    /**
     * Holds at most eight digits because of its text formatter. Bound both ways to
     * registrationNumberProperty.
     */
    @FXML
    KeyboardTextField textFieldRegistrationNumber;
    @FXML
    Label registrationPinHintLabel;
    /**
     * Its visibility is computed only by updateRegistrationPinError.
     */
    @FXML
    Label registrationPinErrorLabel;
    /**
     * Shown only for a local registration with a PS4 selected.
     */
    @FXML
    VBox whichFirmwareContainer;
    @FXML
    Label labelWhichFirmware;
    /**
     * Offers the firmware ranges set up in initFirmwareComboBoxFocusBehaviour. Its value is bound
     * both ways to selectedPS4FirmwareProperty.
     */
    @FXML
    DropDownBox<String> comboBoxWhichFirmware;

    /**
     * Its selected state is bound both ways to advancedSettingsProperty. Turning it off also
     * resets the register method.
     */
    @FXML
    TogglePill toggleAdvancedSettings;
    @FXML
    Label advancedSettingsSummaryLabel;
    /**
     * Shown only while advanced settings are on. It holds the IP field and the register method
     * toggle.
     */
    @FXML
    VBox registerConsoleAdvancedSettings;
    @FXML
    Label ipAddressLabel;
    @FXML
    KeyboardTextField textFieldIpAddress;
    @FXML
    Label ipAddressHintLabel;

    @FXML
    Label registerMethodLabel;
    /**
     * Bound both ways to registerMethodProperty. The chosen method decides which account field
     * appears and what the register button does.
     */
    @FXML
    SegmentedToggle<RegisterViewModel.RegisterMethod> registerMethodToggle;

    /**
     * Shown only with advanced settings on and the PSN_USERNAME method.
     */
    @FXML
    VBox psnUsernameContainer;
    @FXML
    KeyboardTextField textFieldPsnId;
    @FXML
    Label psnUsernameHintLabel;

    /**
     * Shown only with advanced settings on and the ACCOUNT_ID method.
     */
    @FXML
    VBox accountIdContainer;
    @FXML
    KeyboardTextField textFieldAccountId;
    @FXML
    Label accountIdHintLabel;

    /**
     * Its text and action depend on mode, method, console type and retry mode. It is also the last
     * element in the down-arrow chain.
     */
    @FXML
    Button registerButton;

    /**
     * Non-null exactly while a PSN login view is attached to registerViewRoot. displayPsnLoginView
     * sets it, and hidePsnLoginView disposes the view and clears it.
     */
    PsnWebView currentVisiblePsnView;
    /**
     * At most one coordinator exists at a time. Callbacks and dialog buttons that may run after
     * disposeRemoteRegistration check it for null before using it.
     */
    private RemoteRegistrationCoordinator remoteRegistrationCoordinator;
    /**
     * Set on a local submit so the PIN error shows even while the field has focus. It is cleared
     * by a mode change, by a PIN that becomes valid, or by restoreDefaultValues.
     */
    private boolean registrationPinSubmitAttempted;

    /**
     * Created in initScrollIntoViewBehaviour. focusFieldToCorrect depends on it existing by the
     * time a form check fails.
     */
    private FocusScrollHandler focusScrollHandler;

    public RegisterView() {
        this.registerViewModel = new RegisterViewModel();
        FluentViewLoader.fxmlView(RegisterView.class)
                .viewModel(registerViewModel)
                .codeBehind(this)
                .root(this)
                .resourceBundle(LocalizationManager.getResourceBundle())
                .load();
    }

    // ------------------------------------------------------------------------
    // REGION Initialize
    // ------------------------------------------------------------------------

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Toggle options come first because initScrollIntoViewBehaviour and initFocusManager read
        // getOptionNodes, which is only filled once the options are added.
        initSegmentedToggleOptions();
        initLocalization();
        initConsoleTypeHandler();
        initRegistrationModeHandler();
        initRegisterMethodHandler();
        initAdvancedSettingsHandler();
        initFirmwareComboBoxHandler();
        initFocusBehaviours();
        initTextFieldFormatters();
        // Bindings are set up before the PIN listener, so text typed later reaches the view-model
        // property that the listener watches.
        initTextFieldBindings();
        initRegistrationPinValidation();
        initScrollIntoViewBehaviour();
        initFocusManager();
        initRegisterEventListeners();
        // Property listeners only fire on changes, so the initial visibility and labels are
        // applied here by one explicit pass.
        updateUiForCurrentState();
    }

    // ------------------------------------------------------------------------
    // REGION OverlayElement implementation
    // ------------------------------------------------------------------------

    @Override
    public void hide() {
        // Opacity is set to 0 so that show can fade the node back in from fully transparent.
        setVisible(false);
        setDisable(true);
        setOpacity(0);
        // Any login view and remote run are torn down before the reset. Otherwise the property
        // changes in restoreDefaultValues would act on a flow still in progress.
        hidePsnLoginView();
        disposeRemoteRegistration();
        restoreDefaultValues();
    }

    @Override
    public void enable() {
        setDisable(false);
    }

    @Override
    public void disable() {
        setDisable(true);
    }

    @Override
    public void show() {
        setVisible(true);
        setDisable(false);
        playFadeInAnimation(this);

        // Deferred to a later pulse so that focus is requested after the overlay has become
        // visible and enabled.
        Platform.runLater(consoleTypeToggle::requestFocus);
    }

    /**
     * Returns true when the back action was consumed by closing the PSN login view. Returns false
     * so the caller handles back itself.
     */
    public boolean handleNavigateBackAction() {
        if (currentVisiblePsnView == null) {
            return false;
        }

        // when the psnView is visible, we set the focus to the next available element
        hidePsnLoginView();
        return true;
    }

    /**
     * Returns false when no coordinator exists or it reports it cannot be cancelled. Otherwise it
     * shows a confirmation dialog and returns true.
     */
    public boolean handleLoadingOverlayBackAction() {
        return requestRemoteRegistrationCancel();
    }

    // ------------------------------------------------------------------------
    // REGION RemoteRegistrationCoordinator.RemoteRegistrationListener implementation
    // ------------------------------------------------------------------------

    @Override
    public void onRemoteRegistrationSuccessful(PSRegistrationModel psRegistrationModel, boolean savedAsNewProfile) {
        // The coordinator is disposed before the overlay closes. savedAsNewProfile selects the
        // "registrationSuccessful" or the "consoleAlreadyRegistered" toast key.
        disposeRemoteRegistration();

        OverlayManager.getInstance().hideOverlay(OverlayType.REGISTER);
        ToastDataTrampoline.getInstance().publishData(new ToastDataTrampoline.ToastData(savedAsNewProfile ? "registrationSuccessful" : "consoleAlreadyRegistered"));
        OverlayManager.getInstance().showOverlay(OverlayType.TOAST);
    }

    @Override
    public void onRemoteRegistrationFailed() {
        // Disposing first means the failure dialog's buttons never act on a finished coordinator.
        disposeRemoteRegistration();
        showRemoteRegistrationFailedDialog();
    }

    @Override
    public void onRemoteRegistrationCancelRequested() {
        // Only shows the confirmation dialog. The coordinator is cancelled only if the user then
        // answers yes.
        requestRemoteRegistrationCancel();
    }

    @Override
    public void onRemoteRegistrationCancelled() {
        disposeRemoteRegistration();
        // Dropping the cached token makes the next register press open the PSN login again,
        // through handleRemoteRegistrationRequest.
        registerViewModel.setPsnLoginInfo(null);
        FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.REGISTER_VIEW);
    }

    @Override
    public void onRemoteRegistrationNoConsoleFound() {
        disposeRemoteRegistration();
        // Uses the large dialog height for the longer no-console text.
        showDialog("noPsConsoleFoundTitle", "noPsConsolesFoundSummary", DialogDataTrampoline.DialogData.DialogHeight.LARGE);
    }

    @Override
    public void onRemoteRegistrationTokenExpired() {
        disposeRemoteRegistration();
        // The expired token is discarded so that the next attempt starts with a fresh PSN login.
        registerViewModel.setPsnLoginInfo(null);
        showDialog("psnCredentialsExpiredTitle", "psnCredentialsExpiredSummary", DialogDataTrampoline.DialogData.DialogHeight.STANDARD);
    }

    @Override
    public void onRemoteRegistrationMultipleConsolesFound(List<Client> clients) {
        // The coordinator is deliberately kept alive here, because the chosen console is handed
        // back to it through continueWithClient.
        showMultiplePs5ConsolesFoundDialog(clients);
    }

    // ------------------------------------------------------------------------
    // REGION Helper Methods
    // ------------------------------------------------------------------------

    private void restoreDefaultValues() {
        // Each assignment fires the listeners attached in initialize, so visibility, labels and
        // the PIN error are recomputed as values change.
        registerViewModel.registrationNumberProperty().setValue("");
        registerViewModel.ipAddressProperty().setValue("");
        registerViewModel.accountIdProperty().setValue("");
        registerViewModel.psnIdProperty().setValue("");
        // "8.0+" is the same default passed to ComboBoxUtil for the firmware box.
        registerViewModel.selectedPS4FirmwareProperty().setValue("8.0+");
        registerViewModel.advancedSettingsProperty().setValue(false);
        registerViewModel.registerMethodProperty().setValue(RegisterViewModel.RegisterMethod.PSN_LOGIN);
        // The overlay always comes back in remote mode with a PS5 and PSN_LOGIN selected.
        registerViewModel.registrationModeProperty().setValue(RegisterViewModel.RegistrationMode.REMOTE);
        registerViewModel.deviceTypeProperty().setValue(DeviceType.PS5);
        registerViewModel.setPsnLoginInfo(null);
        // Reset before updateRegistrationPinError so the next local submit does not start with a
        // forced error.
        registrationPinSubmitAttempted = false;
        updateRegistrationPinError();
        registerScrollPane.setVvalue(0);
    }

    /**
     * Handed to each PsnLoginView. The login view is always removed first. A null result is
     * treated as a failed or aborted login, and anything else continues registration.
     */
    private final Consumer<PsnLoginInfo> psnLoginCallback = psnLoginInfo -> {
        hidePsnLoginView();

        if (psnLoginInfo == null) {
            handlePsnLoginNotSuccessful();
            return;
        }

        handlePsnLoginSuccessful(psnLoginInfo);
    };

    /**
     * Shows a two-button error dialog. Both buttons return focus to the last focused register
     * element, and "open" also opens the help page in the browser.
     */
    private void handlePsnLoginNotSuccessful() {
        DialogDataTrampoline.getInstance().publishData(new DialogDataTrampoline.DialogData(
                "psnLoginErrorWarningTitle", "psnLoginErrorWarning", false,
                new DialogDataTrampoline.DialogData.DialogButtonData("ok", () ->
                        FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.REGISTER_VIEW)
                ),
                new DialogDataTrampoline.DialogData.DialogButtonData("open", () -> {
                    FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.REGISTER_VIEW);
                    BrowserUtil.openUrlInDefaultBrowser("https://docs.example/index.html#line8");
                })
        ));
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    /**
     * Converts the login into token info and caches it on the view model. Remote mode hands it
     * straight to the coordinator, while local mode registers through the view model behind a
     * loading overlay.
     */
    private void handlePsnLoginSuccessful(PsnLoginInfo psnLoginInfo) {
        TokenModel.TokenInfo tokenInfo = PsnUtil.createTokenInfo(psnLoginInfo);
        registerViewModel.setPsnLoginInfo(tokenInfo);

        if (registerViewModel.isRemoteRegistration()) {
            startRemoteRegistration(tokenInfo);
            return;
        }

        // we update the UI and trampoline the data back to the View Model
        showLoadingPanel();

        // online-id-only registration needs just the online id, if the login provided one
        if (registerViewModel.isOnlineIdOnlyRegistration()
                && psnLoginInfo.getOnlineId() != null && !psnLoginInfo.getOnlineId().isBlank()) {
            registerViewModel.registerWithOnlineId(psnLoginInfo.getOnlineId());
        } else {
            registerViewModel.registerWithAccountId(psnLoginInfo.getOnlineId(), psnLoginInfo.getAccountId());
        }
    }

    /**
     * Animates opacity from 0 to 1 over 150 ms. It does not wait for the fade to end.
     */
    private void playFadeInAnimation(Node node) {
        FadeTransition fadeTransition = new FadeTransition(Duration.millis(150), node);
        fadeTransition.setFromValue(0);
        fadeTransition.setToValue(1);
        fadeTransition.play();
    }

    /**
     * The loading overlay is hidden again by each view-model message handler or by a failed
     * account id lookup.
     */
    private void showLoadingPanel() {
        LoadingDataTrampoline.getInstance().publishData("pleaseWait");
        OverlayManager.getInstance().showOverlay(OverlayType.LOADING);
    }

    private void hideLoadingPanel() {
        OverlayManager.getInstance().hideOverlay(OverlayType.LOADING);
    }

    /**
     * Publishes the key before showing the overlay, so the toast reads the new data.
     */
    private void showToast(String localizationKey) {
        ToastDataTrampoline.getInstance().publishData(new ToastDataTrampoline.ToastData(localizationKey));
        OverlayManager.getInstance().showOverlay(OverlayType.TOAST);
    }

    /**
     * Builds a dialog whose single OK button returns focus to the last focused element of the
     * register view.
     */
    private void showDialog(String titleKey, String textKey, DialogDataTrampoline.DialogData.DialogHeight dialogHeight) {
        DialogDataTrampoline.getInstance().publishData(new DialogDataTrampoline.DialogData(
                titleKey, textKey, false,
                new DialogDataTrampoline.DialogData.DialogButtonData("ok", () ->
                        FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.REGISTER_VIEW)
                ), null, dialogHeight
        ));
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    /**
     * Sets managed together with visible so hidden sections also give up their layout space.
     */
    private static void setVisibility(Node node, boolean visible) {
        node.setVisible(visible);
        node.setManaged(visible);
    }

    /**
     * Recomputes every dependent section from the view model. For example, local mode with a PS4,
     * advanced settings on and ACCOUNT_ID shows the local section, the firmware box, the advanced
     * section and the account id field, and hides the remote section and the username field.
     */
    private void updateUiForCurrentState() {
        boolean remoteRegistration = registerViewModel.isRemoteRegistration();
        boolean advancedSettings = registerViewModel.advancedSettingsProperty().getValue();
        RegisterViewModel.RegisterMethod registerMethod = registerViewModel.registerMethodProperty().getValue();

        setVisibility(remoteRegistrationSection, remoteRegistration);
        setVisibility(localRegistrationSection, !remoteRegistration);
        setVisibility(whichFirmwareContainer, !remoteRegistration && !registerViewModel.isPS5Selected());
        setVisibility(registerConsoleAdvancedSettings, advancedSettings);
        // With PSN_LOGIN selected, neither account field is shown, since the login supplies the
        // account.
        setVisibility(psnUsernameContainer, advancedSettings && RegisterViewModel.RegisterMethod.PSN_USERNAME.equals(registerMethod));
        setVisibility(accountIdContainer, advancedSettings && RegisterViewModel.RegisterMethod.ACCOUNT_ID.equals(registerMethod));

        updateConsoleSpecificTexts();
        updateRegisterButtonLabel();
        updateRegistrationPinError();
    }

    /**
     * Swaps the PIN hint and the IP prompt between their PS5 and PS4 texts.
     */
    private void updateConsoleSpecificTexts() {
        if (registerViewModel.isPS5Selected()) {
            registrationPinHintLabel.setText(LocalizationManager.getString("registrationPinSupportingTextPs5"));
            textFieldIpAddress.setPromptText(LocalizationManager.getString("ps5RegistrationIpHint"));
        } else {
            registrationPinHintLabel.setText(LocalizationManager.getString("registrationPinSupportingTextPs4"));
            textFieldIpAddress.setPromptText(LocalizationManager.getString("ps4RegistrationIpHint"));
        }
    }

    /**
     * A PSN login is needed for the PSN_LOGIN method or for any remote registration. When retry
     * mode is off this reads "continueToPsnLogin"; otherwise it reads "registerPS5" or
     * "registerPS4".
     */
    private void updateRegisterButtonLabel() {
        boolean psnLoginNeeded = RegisterViewModel.RegisterMethod.PSN_LOGIN.equals(registerViewModel.registerMethodProperty().getValue())
                || registerViewModel.isRemoteRegistration();
        if (psnLoginNeeded && !registerViewModel.psnLoginRetryModeProperty().getValue()) {
            registerButton.setText(LocalizationManager.getString("continueToPsnLogin"));
        } else {
            registerButton.setText(LocalizationManager.getString(registerViewModel.isPS5Selected() ? "registerPS5" : "registerPS4"));
        }
    }

    /**
     * Remote mode never shows the PIN error. In local mode an invalid PIN shows the error after a
     * submit attempt, or when it is non-empty and the field is not focused. For example, typing
     * "1234" shows nothing until focus leaves, and an empty unsubmitted field stays clean.
     */
    private void updateRegistrationPinError() {
        if (registerViewModel.isRemoteRegistration()) {
            setVisibility(registrationPinErrorLabel, false);
            return;
        }

        String pin = registerViewModel.registrationNumberProperty().getValue();
        boolean invalid = !registerViewModel.isRegistrationPinValid();
        boolean editing = textFieldRegistrationNumber.getTextField().isFocused();
        boolean partiallyFilled = pin != null && !pin.isEmpty();

        setVisibility(registrationPinErrorLabel, invalid && (registrationPinSubmitAttempted || (partiallyFilled && !editing)));
    }

    /**
     * When the view model reports online-id-only registration, ACCOUNT_ID is replaced by
     * PSN_USERNAME. Other methods are left as they are. Runs on console type and firmware changes,
     * before the UI update.
     */
    private void enforceRegisterMethodForFirmware() {
        if (registerViewModel.isOnlineIdOnlyRegistration()
                && RegisterViewModel.RegisterMethod.ACCOUNT_ID.equals(registerViewModel.registerMethodProperty().getValue())) {
            registerViewModel.registerMethodProperty().setValue(RegisterViewModel.RegisterMethod.PSN_USERNAME);
        }
    }

    /**
     * Checks the PIN, then the username for PSN_USERNAME, then the account id for ACCOUNT_ID. The
     * first failure shows a toast, focuses and scrolls to the field, and returns false.
     */
    private boolean verifyLocalRegistrationForm() {
        // Set before the check so the error label appears even though the PIN field may still have
        // focus.
        registrationPinSubmitAttempted = true;
        updateRegistrationPinError();

        if (!registerViewModel.isRegistrationPinValid()) {
            showToast("pleaseProvideRpRegistrationNumber");
            focusFieldToCorrect(textFieldRegistrationNumber);
            return false;
        }

        RegisterViewModel.RegisterMethod registerMethod = registerViewModel.registerMethodProperty().getValue();
        if (RegisterViewModel.RegisterMethod.PSN_USERNAME.equals(registerMethod) && !registerViewModel.isPsnIdValid()) {
            showToast("psnUsernameRequired");
            focusFieldToCorrect(textFieldPsnId);
            return false;
        }

        if (RegisterViewModel.RegisterMethod.ACCOUNT_ID.equals(registerMethod) && !registerViewModel.isAccountIdValid()) {
            String accountId = registerViewModel.accountIdProperty().getValue();
            // An empty account id gets the "required" toast, and a non-empty invalid one gets the
            // "invalid" toast.
            showToast(accountId == null || accountId.isEmpty() ? "accountIdRequired" : "invalidPsnAccountId");
            focusFieldToCorrect(textFieldAccountId);
            return false;
        }

        return true;
    }

    /**
     * Dispatches the register button by mode and method. Every local path first goes through the
     * form check.
     */
    private void handleRegisterButtonAction() {
        // remote (PSN streaming) registration has its own flow and skips local-only validation
        if (registerViewModel.isRemoteRegistration()) {
            handleRemoteRegistrationRequest();
            return;
        }

        if (!verifyLocalRegistrationForm()) {
            return;
        }

        switch (registerViewModel.registerMethodProperty().getValue()) {
            case PSN_LOGIN -> {
                // A cached login skips the web login, unless the online id it needs is missing.
                if (registerViewModel.isPsnLoginInfoCached()) {
                    registerWithCachedPsnLogin();
                } else {
                    displayPsnLoginView();
                }
            }
            case PSN_USERNAME -> registerWithPsnUsername();
            case ACCOUNT_ID -> {
                showLoadingPanel();
                // The ACCOUNT_ID method passes an empty string as the online id.
                registerViewModel.registerWithAccountId("", registerViewModel.getAccountId());
            }
        }
    }

    /**
     * Registers with the cached login, treating a null online id as "".
     */
    private void registerWithCachedPsnLogin() {
        TokenModel.TokenInfo psnLoginInfo = registerViewModel.getPsnLoginInfo();
        String onlineId = psnLoginInfo.getOnlineId() == null ? "" : psnLoginInfo.getOnlineId();

        // Online-id-only registration cannot go on without an online id, so the PSN login is shown
        // again to get one.
        if (registerViewModel.isOnlineIdOnlyRegistration() && onlineId.isEmpty()) {
            displayPsnLoginView();
            return;
        }

        showLoadingPanel();
        if (registerViewModel.isOnlineIdOnlyRegistration()) {
            registerViewModel.registerWithOnlineId(onlineId);
        } else {
            registerViewModel.registerWithAccountId(onlineId, psnLoginInfo.getAccountId());
        }
    }

    private void registerWithPsnUsername() {
        // Surrounding whitespace is trimmed before use, so " name " is sent as "name".
        String onlineId = registerViewModel.psnIdProperty().getValue().trim();
        showLoadingPanel();
        if (registerViewModel.isOnlineIdOnlyRegistration()) {
            registerViewModel.registerWithOnlineId(onlineId);
            return;
        }

        // Looks the account id up asynchronously. On failure the loading overlay is replaced by an
        // error dialog. On success the view-model result message later hides the loading overlay.
        AccountIdLookupUtil.asyncQueryAccountId(onlineId, result -> {
            if (!result.isSuccessful()) {
                Logger.error("The PSN account id query was not successful. Message: {}", result.error());
                hideLoadingPanel();
                showDialog("couldNotQueryAccountIdTitle", "couldNotQueryAccountIdSummary", DialogDataTrampoline.DialogData.DialogHeight.STANDARD);
                return;
            }

            // reuse a stored PSN token for this account if none is cached yet
            carryOverStoredPsnLogin(result.accountId());
            registerViewModel.registerWithAccountId(onlineId, result.accountId());
        });
    }

    /**
     * Fills only an empty cache, and only with a stored token that passes isValidTokenInfo. An
     * existing cached login always wins.
     */
    private void carryOverStoredPsnLogin(long accountId) {
        if (registerViewModel.isPsnLoginInfoCached()) return;
        TokenModel.TokenInfo tokenInfo = PreferenceManager.getInstance().getTokenInfoForAccountId(accountId);
        if (tokenInfo != null && tokenInfo.isValidTokenInfo()) {
            registerViewModel.setPsnLoginInfo(tokenInfo);
        }
    }

    /**
     * The cached token is saved right away. The profile is saved only when OK is pressed, after
     * the overlay has been hidden and reset, which is why it uses the captured
     * psRegistrationModel.
     */
    private void handleRegistrationSuccessful(PSRegistrationModel psRegistrationModel) {
        PreferenceManager preferenceManager = PreferenceManager.getInstance();

        // we save the psn login info (if available)
        if (registerViewModel.isPsnLoginInfoCached()) {
            preferenceManager.saveOrUpdateTokenInfo(registerViewModel.getPsnLoginInfo());
        }

        // we display the registration successful dialog
        DialogDataTrampoline.getInstance().publishData(new DialogDataTrampoline.DialogData(
                "registrationSuccessfulTitle", "registrationSuccessful", false,
                new DialogDataTrampoline.DialogData.DialogButtonData("ok", () -> {
                    OverlayManager.getInstance().hideOverlay(OverlayType.REGISTER);
                    preferenceManager.saveRemotePlayProfilePreference(psRegistrationModel);
                }), null, DialogDataTrampoline.DialogData.DialogHeight.SMALL
        ));
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    /**
     * Both dialog answers clear the PIN and return focus. "yes" keeps the cached login for another
     * try, and "no" also drops it.
     */
    private void handlePsnNotAnswering(String onlineId, long accountId) {
        String deviceType = DeviceType.getUpperCaseStringValue(registerViewModel.deviceTypeProperty().getValue());

        String[] placeholdersTitle = {deviceType};
        // The title gets the upper-case device type. The text gets device type, online id and
        // formatted account id, in that order.
        String[] placeholdersText = {deviceType, onlineId, AccountIdUtil.format(accountId)};

        DialogDataTrampoline.getInstance().publishData(new DialogDataTrampoline.DialogData(
                "psNotFoundTryAgainTitle", "psNotFoundTryAgain", false,
                new DialogDataTrampoline.DialogData.DialogButtonData("yes", () -> {
                    FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.REGISTER_VIEW);
                    registerViewModel.registrationNumberProperty().setValue("");
                }), new DialogDataTrampoline.DialogData.DialogButtonData("no", () -> {
                    FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.REGISTER_VIEW);
                    registerViewModel.setPsnLoginInfo(null);
                    registerViewModel.registrationNumberProperty().setValue("");
                }), placeholdersTitle, placeholdersText, DialogDataTrampoline.DialogData.DialogHeight.LARGE
        ));
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    private void handleRegistrationNotSuccessful(int errorCode, String additionalInfo) {
        // A refusal caused by local-network privacy gets its own dialog and skips the error-code
        // message.
        if (registerViewModel.isRefusedByLocalNetworkPrivacy(additionalInfo)) {
            DialogDataTrampoline.getInstance().publishData(LocalNetworkAccessHint.blockedDialog(() ->
                    FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.REGISTER_VIEW)));
            OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
            return;
        }

        // we build the error message
        DeviceType deviceType = registerViewModel.deviceTypeProperty().getValue();
        // Both texts are looked up for the current console type, and either may come back empty.
        String additionalErrorInfo = AppUtil.getTextForResponseCode(additionalInfo, deviceType);
        String errorCodeInfo = AppUtil.getTextForErrorCode(errorCode, deviceType);

        // Calls isEmpty, so additionalInfo must be non-null. For example, code 12 gives the
        // "errorCode" text with "12" filled in. If additionalInfo is non-empty, ". " and the
        // response text are added, and a non-empty error-code text follows on a new line.
        String finalErrorMessage = !additionalInfo.isEmpty()
                ? LocalizationManager.getString("errorCode", new String[]{Integer.toString(errorCode)}).concat(". ").concat(additionalErrorInfo)
                : LocalizationManager.getString("errorCode", new String[]{Integer.toString(errorCode)});
        finalErrorMessage = errorCodeInfo.isEmpty() ? finalErrorMessage : finalErrorMessage.concat(System.lineSeparator()).concat(errorCodeInfo);

        // we display the dialog
        DialogDataTrampoline.getInstance().publishData(new DialogDataTrampoline.DialogData(
                "registrationWasNotSuccessfulTitle", "registrationWasNotSuccessful", false,
                new DialogDataTrampoline.DialogData.DialogButtonData("ok", () -> {
                    FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.REGISTER_VIEW);
                    registerViewModel.registrationNumberProperty().setValue("");
                }), null, new String[]{DeviceType.getUpperCaseStringValue(deviceType), finalErrorMessage},
                DialogDataTrampoline.DialogData.DialogHeight.LARGE
        ));
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    // ------------------------------------------------------------------------
    // REGION Remote (PSN streaming) registration flow
    // ------------------------------------------------------------------------

    private void handleRemoteRegistrationRequest() {
        // Without a cached token holding a non-blank access token, the PSN login is shown first,
        // and its callback starts the registration.
        TokenModel.TokenInfo tokenInfo = registerViewModel.getPsnLoginInfo();
        if (tokenInfo == null || tokenInfo.getAccessToken() == null || tokenInfo.getAccessToken().isBlank()) {
            // no PSN token yet -> show the PSN login
            displayPsnLoginView();
            return;
        }
        startRemoteRegistration(tokenInfo);
    }

    /**
     * Also reached from the login callback, so the access token is checked again here. While a run
     * is in progress a second press is ignored. Otherwise any previous coordinator is disposed
     * before a new one starts.
     */
    private void startRemoteRegistration(TokenModel.TokenInfo tokenInfo) {
        if (tokenInfo.getAccessToken() == null || tokenInfo.getAccessToken().isBlank()) {
            handlePsnLoginNotSuccessful();
            return;
        }
        if (remoteRegistrationCoordinator != null && remoteRegistrationCoordinator.isRegistrationInProgress()) {
            return;
        }

        disposeRemoteRegistration();
        remoteRegistrationCoordinator = new RemoteRegistrationCoordinator(this);
        remoteRegistrationCoordinator.start(tokenInfo, registerViewModel.isPS5Selected());
    }

    /**
     * Safe to call repeatedly. Nulling the field is what the other null checks rely on.
     */
    private void disposeRemoteRegistration() {
        if (remoteRegistrationCoordinator == null) {
            return;
        }

        remoteRegistrationCoordinator.dispose();
        remoteRegistrationCoordinator = null;
    }

    private boolean requestRemoteRegistrationCancel() {
        // Nothing is shown when no coordinator exists or it reports it cannot be cancelled.
        if (remoteRegistrationCoordinator == null || !remoteRegistrationCoordinator.isCancelable()) {
            return false;
        }

        showRemoteRegistrationCancelDialog();
        return true;
    }

    private void showRemoteRegistrationCancelDialog() {
        DialogDataTrampoline.getInstance().publishData(new DialogDataTrampoline.DialogData(
                "remoteRegistrationCancelTitle",
                "remoteRegistrationCancelMessage",
                false,
                new DialogDataTrampoline.DialogData.DialogButtonData("yes", () -> {
                    // Checked again because the coordinator may have been disposed while the
                    // dialog was open.
                    if (remoteRegistrationCoordinator != null) {
                        remoteRegistrationCoordinator.cancel();
                    }
                }),
                new DialogDataTrampoline.DialogData.DialogButtonData("no", () -> {
                }),
                DialogDataTrampoline.DialogData.DialogHeight.SMALL
        ));
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    private void showRemoteRegistrationFailedDialog() {
        TokenModel.TokenInfo psnLoginInfo = registerViewModel.getPsnLoginInfo();
        String deviceType = DeviceType.getUpperCaseStringValue(registerViewModel.deviceTypeProperty().getValue());
        // Without a cached token, both online id and account id placeholders become empty strings.
        String onlineId = psnLoginInfo != null && psnLoginInfo.getOnlineId() != null ? psnLoginInfo.getOnlineId() : "";
        String accountId = psnLoginInfo == null ? "" : AccountIdUtil.format(psnLoginInfo.getAccountId());

        DialogDataTrampoline.getInstance().publishData(new DialogDataTrampoline.DialogData(
                "remoteRegistrationFailed",
                "remoteRegistrationFailedSummary",
                false,
                new DialogDataTrampoline.DialogData.DialogButtonData("yes", () -> {
                    // "yes" switches to local mode. The focus is deferred so the mode listener can
                    // reveal the PIN field first.
                    registerViewModel.registrationModeProperty().setValue(RegisterViewModel.RegistrationMode.LOCAL);
                    Platform.runLater(() -> focusFieldToCorrect(textFieldRegistrationNumber));
                }),
                new DialogDataTrampoline.DialogData.DialogButtonData("no", () -> {
                    // "no" drops the cached login, so the next attempt starts with a fresh PSN
                    // login.
                    registerViewModel.setPsnLoginInfo(null);
                    FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.REGISTER_VIEW);
                }),
                null,
                new String[]{deviceType, onlineId, accountId},
                DialogDataTrampoline.DialogData.DialogHeight.LARGE
        ));
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    /**
     * Builds one focusable row per client, labelled with client.toString(). Selecting a row by
     * click or Enter hides the dialog and passes that client to the coordinator.
     */
    private void showMultiplePs5ConsolesFoundDialog(List<Client> clients) {
        VBox psDiscoveryContainer = new VBox();
        psDiscoveryContainer.setSpacing(10);
        psDiscoveryContainer.setAlignment(Pos.CENTER);
        psDiscoveryContainer.getStyleClass().add("discoveryContainer");

        List<DialogDataTrampoline.FocusableElement> focusableElements = new ArrayList<>();
        for (Client client : clients) {
            HBox discoverModuleElement = new HBox();
            discoverModuleElement.setFocusTraversable(true);
            discoverModuleElement.getStyleClass().add("discoverModuleElement");

            Label label = new Label(client.toString());
            label.getStyleClass().add("discoverModuleElementLabel");
            discoverModuleElement.getChildren().add(label);
            psDiscoveryContainer.getChildren().add(discoverModuleElement);

            Runnable selectConsole = () -> {
                // hide the dialog
                OverlayManager.getInstance().hideOverlay(OverlayType.DIALOG);

                // tell the coordinator what console was chosen
                if (remoteRegistrationCoordinator != null) {
                    remoteRegistrationCoordinator.continueWithClient(client);
                }
            };
            FocusManager.getInstance().setOnClickAndEnterListener(discoverModuleElement,
                    mouseEvent -> selectConsole.run(),
                    keyEvent -> selectConsole.run());

            discoverModuleElement.setOnMousePressed(mouseEvent -> {
                // request the focus on mouse press
                Platform.runLater(discoverModuleElement::requestFocus);
            });

            // The third argument is true only for the first row, because the list is empty only at
            // that point.
            focusableElements.add(new DialogDataTrampoline.FocusableElement(discoverModuleElement, keyEvent -> selectConsole.run(), focusableElements.isEmpty()));
        }

        // populate the dialog data
        DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
        dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData(
                "multiplePSConsolesFoundTitle", "multiplePSConsolesFound", false,
                new DialogDataTrampoline.DialogData.DialogButtonData("cancel", () -> {
                    // Cancelling the choice ends the remote run, because nothing else would
                    // continue it.
                    disposeRemoteRegistration();
                    FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.REGISTER_VIEW);
                }), null, DialogDataTrampoline.DialogData.DialogHeight.LARGE
        ));
        dialogDataTrampoline.publishElementData(new DialogDataTrampoline.DialogElementData(psDiscoveryContainer, Pos.CENTER, focusableElements));
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    /**
     * Any existing login view is removed first, so at most one is attached. The new view starts at
     * opacity 0 and fades in over the form, which is hidden meanwhile.
     */
    private void displayPsnLoginView() {
        hidePsnLoginView();
        registerConsoleContainer.setVisible(false);
        currentVisiblePsnView = new PsnLoginView(psnLoginCallback);
        // Navigating out of the login view moves focus to the back header.
        currentVisiblePsnView.setUpNavigationFocusHandler(backContainer::requestFocus);
        currentVisiblePsnView.getView().setOpacity(0);
        registerViewRoot.getChildren().add(currentVisiblePsnView.getView());

        playFadeInAnimation(currentVisiblePsnView.getView());

        // While logging in, back reads "cancel" and the help button appears.
        setHomeBackButtonLabel("cancel");
        setHelpButtonContainerVisibility(true);
    }

    /**
     * Reverses displayPsnLoginView: detaches and disposes the view, shows the form, restores the
     * header and focuses the register button.
     */
    private void hidePsnLoginView() {
        if (currentVisiblePsnView == null) {
            return;
        }

        registerViewRoot.getChildren().remove(currentVisiblePsnView.getView());
        currentVisiblePsnView.dispose();
        currentVisiblePsnView = null;
        registerConsoleContainer.setVisible(true);

        setHomeBackButtonLabel("back");
        setHelpButtonContainerVisibility(false);
        registerButton.requestFocus();
    }

    private void setHomeBackButtonLabel(String localizationKey) {
        homeBackButtonLabel.setText(LocalizationManager.getString(localizationKey));
    }

    private void setHelpButtonContainerVisibility(boolean visibility) {
        helpContainer.setVisible(visibility);
    }

    private void focusElementBelowRegistrationType() {
        if (registerViewModel.isRemoteRegistration()) {
            registerButton.requestFocus();
        } else {
            textFieldRegistrationNumber.requestFocus();
        }
    }

    /**
     * PS4 has the firmware box between the PIN field and the advanced toggle, while PS5 goes
     * straight to the toggle.
     */
    private void focusElementBelowRegistrationPin() {
        if (registerViewModel.isPS5Selected()) {
            toggleAdvancedSettings.requestFocus();
        } else {
            comboBoxWhichFirmware.requestFocus();
        }
    }

    private void focusElementAboveAdvancedSettings() {
        if (registerViewModel.isPS5Selected()) {
            textFieldRegistrationNumber.requestFocus();
        } else {
            comboBoxWhichFirmware.requestFocus();
        }
    }

    /**
     * Without advanced settings the IP field is hidden, so down goes straight to the register
     * button.
     */
    private void focusElementBelowAdvancedSettings() {
        if (registerViewModel.advancedSettingsProperty().getValue()) {
            textFieldIpAddress.requestFocus();
        } else {
            registerButton.requestFocus();
        }
    }

    /**
     * PSN_LOGIN has no account field below the method toggle, so focus goes to the register
     * button.
     */
    private void focusElementBelowRegisterMethod() {
        RegisterViewModel.RegisterMethod registerMethod = registerViewModel.registerMethodProperty().getValue();
        if (RegisterViewModel.RegisterMethod.PSN_USERNAME.equals(registerMethod)) {
            textFieldPsnId.requestFocus();
        } else if (RegisterViewModel.RegisterMethod.ACCOUNT_ID.equals(registerMethod)) {
            textFieldAccountId.requestFocus();
        } else {
            registerButton.requestFocus();
        }
    }

    /**
     * Mirrors the visibility rules of updateUiForCurrentState, so up from the register button
     * lands on the nearest visible element.
     */
    private void focusElementAboveRegisterButton() {
        if (registerViewModel.isRemoteRegistration()) {
            registrationTypeToggle.requestFocus();
            return;
        }

        if (!registerViewModel.advancedSettingsProperty().getValue()) {
            toggleAdvancedSettings.requestFocus();
            return;
        }

        RegisterViewModel.RegisterMethod registerMethod = registerViewModel.registerMethodProperty().getValue();
        if (RegisterViewModel.RegisterMethod.PSN_USERNAME.equals(registerMethod)) {
            textFieldPsnId.requestFocus();
        } else if (RegisterViewModel.RegisterMethod.ACCOUNT_ID.equals(registerMethod)) {
            textFieldAccountId.requestFocus();
        } else {
            registerMethodToggle.requestFocus();
        }
    }

    /**
     * Focus is requested first. Scrolling is deferred until the focus change has been applied.
     */
    private void focusFieldToCorrect(Node field) {
        field.requestFocus();
        // scroll once the focus change has been applied
        Platform.runLater(() -> focusScrollHandler.scrollIntoView(field));
    }

    // ------------------------------------------------------------------------
    // REGION Initialization
    // ------------------------------------------------------------------------

    private void initSegmentedToggleOptions() {
        // Option order sets the display order: PS5 before PS4, LOCAL before REMOTE, and PSN_LOGIN,
        // PSN_USERNAME, ACCOUNT_ID.
        consoleTypeToggle.addOption(DeviceType.PS5, LocalizationManager.getString("playstation5"), "ps5Image");
        consoleTypeToggle.addOption(DeviceType.PS4, LocalizationManager.getString("playstation4"), "ps4Image");
        consoleTypeToggle.valueProperty().bindBidirectional(registerViewModel.deviceTypeProperty());

        registrationTypeToggle.addOption(RegisterViewModel.RegistrationMode.LOCAL, LocalizationManager.getString("registrationModeLocal"), null);
        registrationTypeToggle.addOption(RegisterViewModel.RegistrationMode.REMOTE, LocalizationManager.getString("registrationModeRemote"), null);
        registrationTypeToggle.valueProperty().bindBidirectional(registerViewModel.registrationModeProperty());

        registerMethodToggle.addOption(RegisterViewModel.RegisterMethod.PSN_LOGIN, LocalizationManager.getString("localLinkMethodPsnLogin"), null);
        registerMethodToggle.addOption(RegisterViewModel.RegisterMethod.PSN_USERNAME, LocalizationManager.getString("localLinkMethodPsnUsername"), null);
        registerMethodToggle.addOption(RegisterViewModel.RegisterMethod.ACCOUNT_ID, LocalizationManager.getString("localLinkMethodAccountId"), null);
        registerMethodToggle.valueProperty().bindBidirectional(registerViewModel.registerMethodProperty());
    }

    /**
     * Sets all static texts once. Console-dependent texts are set later by
     * updateConsoleSpecificTexts.
     */
    private void initLocalization() {
        setHomeBackButtonLabel("back");
        setHelpButtonContainerVisibility(false);
        helpButtonLabel.setText(LocalizationManager.getString("menuHeaderHelp"));
        registerTitleLabel.setText(LocalizationManager.getString("linkNewConsoleTitle"));
        consoleTypeLabel.setText(LocalizationManager.getString("selectConsoleType"));
        registrationTypeLabel.setText(LocalizationManager.getString("registrationTypeTitle"));
        remoteRegistrationTitleLabel.setText(LocalizationManager.getString("remoteRegistrationSectionTitle"));
        remoteRegistrationSummaryLabel.setText(LocalizationManager.getString("remoteRegistrationSectionSummary"));
        textFieldRegistrationNumber.setPromptText(LocalizationManager.getString("registrationPinLabel8Digits"));
        registrationPinErrorLabel.setText(LocalizationManager.getString("registrationPinErrorInvalidLength"));
        labelWhichFirmware.setText(LocalizationManager.getString("whichPS4Firmware"));
        toggleAdvancedSettings.setText(LocalizationManager.getString("advancedSettings"));
        advancedSettingsSummaryLabel.setText(LocalizationManager.getString("localAdvancedOptionalNetworkAndAccountOptions"));
        ipAddressLabel.setText(LocalizationManager.getString("ipAddressLabel"));
        ipAddressHintLabel.setText(LocalizationManager.getString("ipAddressLeaveEmptyUsesDefault"));
        registerMethodLabel.setText(LocalizationManager.getString("registerMethodTitle"));
        textFieldPsnId.setPromptText(LocalizationManager.getString("psnUsernameLabel"));
        psnUsernameHintLabel.setText(LocalizationManager.getString("psnUsernamePrivacySearchHint"));
        textFieldAccountId.setPromptText(LocalizationManager.getString("psnAccountId"));
        accountIdHintLabel.setText(LocalizationManager.getString("psnAccountIdNumericHint"));
    }

    /**
     * enforceRegisterMethodForFirmware runs before the update so the UI shows the corrected
     * method.
     */
    private void initConsoleTypeHandler() {
        registerViewModel.deviceTypeProperty().addListener((observable, oldValue, newValue) -> {
            enforceRegisterMethodForFirmware();
            updateUiForCurrentState();
        });
    }

    private void initRegistrationModeHandler() {
        // A mode change clears the submit flag, so the local form opens without a forced PIN
        // error.
        registerViewModel.registrationModeProperty().addListener((observable, oldValue, newValue) -> {
            registrationPinSubmitAttempted = false;
            updateUiForCurrentState();
        });
        // the register button label depends on the PSN login retry mode
        registerViewModel.psnLoginRetryModeProperty().addListener((observable, oldValue, newValue) -> updateRegisterButtonLabel());
    }

    private void initRegisterMethodHandler() {
        registerViewModel.registerMethodProperty().addListener((observable, oldValue, newValue) -> updateUiForCurrentState());
    }

    private void initAdvancedSettingsHandler() {
        // Turning advanced settings off resets the method to PSN_LOGIN. That fires the method
        // listener's update before this listener's own update runs.
        registerViewModel.advancedSettingsProperty().bindBidirectional(toggleAdvancedSettings.selectedProperty());
        registerViewModel.advancedSettingsProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                registerViewModel.registerMethodProperty().setValue(RegisterViewModel.RegisterMethod.PSN_LOGIN);
            }
            updateUiForCurrentState();
        });
    }

    private void initFirmwareComboBoxHandler() {
        registerViewModel.selectedPS4FirmwareProperty().bindBidirectional(comboBoxWhichFirmware.valueProperty());
        registerViewModel.selectedPS4FirmwareProperty().addListener((observable, oldValue, newValue) -> {
            enforceRegisterMethodForFirmware();
            updateUiForCurrentState();
        });
    }

    /**
     * Sets up the arrow-key, click and Enter routes for every focusable control.
     */
    private void initFocusBehaviours() {
        initBackButtonFocusBehaviour();
        initSegmentedToggleFocusBehaviours();
        initRegistrationNumberTextFieldFocusBehaviour();
        initIpAddressTextFieldFocusBehaviour();
        initAccountIdTextFieldFocusBehaviour();
        initPsnIdTextFieldFocusBehaviour();
        initFirmwareComboBoxFocusBehaviour();
        initAdvancedSettingsToggleFocusBehaviour();
        initRegisterButtonFocusBehaviour();
        initScrollBarFocusBehaviour();
    }

    private void initBackButtonFocusBehaviour() {
        FocusManager focusManager = FocusManager.getInstance();

        // Mouse clicks count only on the inner button, while Enter works on the focused wrapper.
        focusManager.setOnClickAndEnterListener(backContainer,
                FocusManager.clicksOn(homeBackButton, mouseEvent -> handleBackButtonAction()),
                keyEvent -> handleBackButtonAction());
        focusManager.setOnClickAndEnterListener(helpContainer,
                FocusManager.clicksOn(helpButton, mouseEvent -> BrowserUtil.openUrlInDefaultBrowser(REGISTER_HELP_URL)),
                keyEvent -> BrowserUtil.openUrlInDefaultBrowser(REGISTER_HELP_URL));

        // Right from back goes to help, and left from help goes back.
        initHeaderButtonNavigation(backContainer, KeyCode.RIGHT, helpContainer);
        initHeaderButtonNavigation(helpContainer, KeyCode.LEFT, backContainer);
    }

    private void initHeaderButtonNavigation(Node headerButton, KeyCode neighbourKeyCode, Node neighbour) {
        // An event filter runs before child handlers. Consuming the event stops default traversal
        // from moving focus as well.
        headerButton.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.DOWN) {
                event.consume();
                focusElementBelowHeader();
            } else if (event.getCode() == neighbourKeyCode) {
                event.consume();
                neighbour.requestFocus();
            }
        });
    }

    /**
     * Down from the header enters the login view when it is shown, otherwise the console type
     * toggle.
     */
    private void focusElementBelowHeader() {
        if (currentVisiblePsnView != null && currentVisiblePsnView.getView().isVisible()) {
            currentVisiblePsnView.focusDefaultElement();
        } else {
            consoleTypeToggle.requestFocus();
        }
    }

    /**
     * Back while the login view is shown counts as a failed login: the view closes and the login
     * error dialog appears. Otherwise the whole overlay closes.
     */
    private void handleBackButtonAction() {
        if (currentVisiblePsnView != null && currentVisiblePsnView.getView().isVisible()) {
            hidePsnLoginView();
            handlePsnLoginNotSuccessful();
        } else {
            OverlayManager.getInstance().hideOverlay(OverlayType.REGISTER);
        }
    }

    private void initSegmentedToggleFocusBehaviours() {
        // Each pair is the up handler, then the down handler. Up from the method toggle goes to
        // the IP field above it.
        consoleTypeToggle.setNavigationHandlers(keyEvent -> backContainer.requestFocus(), keyEvent -> registrationTypeToggle.requestFocus());
        registrationTypeToggle.setNavigationHandlers(keyEvent -> consoleTypeToggle.requestFocus(), keyEvent -> focusElementBelowRegistrationType());
        registerMethodToggle.setNavigationHandlers(keyEvent -> textFieldIpAddress.requestFocus(), keyEvent -> focusElementBelowRegisterMethod());
    }

    private void initRegistrationNumberTextFieldFocusBehaviour() {
        // Up and down move between neighbours. Clicks are left to the field, and Enter opens the
        // on-screen keyboard.
        FocusManager.getInstance().setFocusEventElementForKeyUpAndDownAndOnClickAndEnterListener(
                textFieldRegistrationNumber.getTextField(),
                keyEvent -> registrationTypeToggle.requestFocus(),
                keyEvent -> focusElementBelowRegistrationPin(),
                mouseEvent -> {
                },
                keyEvent -> textFieldRegistrationNumber.showKeyboard());
    }

    private void initIpAddressTextFieldFocusBehaviour() {
        FocusManager.getInstance().setFocusEventElementForKeyUpAndDownAndOnClickAndEnterListener(
                textFieldIpAddress.getTextField(),
                keyEvent -> toggleAdvancedSettings.requestFocus(),
                keyEvent -> registerMethodToggle.requestFocus(),
                mouseEvent -> {
                },
                keyEvent -> textFieldIpAddress.showKeyboard());
    }

    private void initAccountIdTextFieldFocusBehaviour() {
        FocusManager.getInstance().setFocusEventElementForKeyUpAndDownAndOnClickAndEnterListener(
                textFieldAccountId.getTextField(),
                keyEvent -> registerMethodToggle.requestFocus(),
                keyEvent -> registerButton.requestFocus(),
                mouseEvent -> {
                },
                keyEvent -> textFieldAccountId.showKeyboard());
    }

    private void initPsnIdTextFieldFocusBehaviour() {
        FocusManager.getInstance().setFocusEventElementForKeyUpAndDownAndOnClickAndEnterListener(
                textFieldPsnId.getTextField(),
                keyEvent -> registerMethodToggle.requestFocus(),
                keyEvent -> registerButton.requestFocus(),
                mouseEvent -> {
                },
                keyEvent -> textFieldPsnId.showKeyboard());
    }

    private void initFirmwareComboBoxFocusBehaviour() {
        // Up goes to the PIN field and down to the advanced toggle. The empty callbacks add
        // nothing beyond the binding already set up.
        ComboBoxUtil.configureSettingsComboBox(comboBoxWhichFirmware, "8.0+",
                () -> textFieldRegistrationNumber.requestFocus(),
                () -> toggleAdvancedSettings.requestFocus(),
                () -> {
                },
                value -> {
                },
                ComboBoxUtil.buildComboBoxListRaw("8.0+", "7.0 - 7.55", "5.05 - 6.72"));
    }

    private void initAdvancedSettingsToggleFocusBehaviour() {
        toggleAdvancedSettings.setNavigationHandlers(
                keyEvent -> focusElementAboveAdvancedSettings(),
                keyEvent -> focusElementBelowAdvancedSettings());
    }

    private void initRegisterButtonFocusBehaviour() {
        FocusManager focusManager = FocusManager.getInstance();

        // Down from the register button does nothing, since it is the last element.
        focusManager.setFocusEventForElementForKeyUpAndDown(registerButton,
                keyEvent -> focusElementAboveRegisterButton(),
                keyEvent -> {
                });
        focusManager.setOnClickAndEnterListener(registerButton,
                mouseEvent -> handleRegisterButtonAction(),
                keyEvent -> handleRegisterButtonAction());
    }

    private void initScrollBarFocusBehaviour() {
        // Focus that reaches the scroll pane is sent back to the last focused register element.
        FocusManager.getInstance().addFocusListener(FocusParent.DIALOG_VIEW, registerScrollPane, (observable, oldValue, newValue) ->
                FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.REGISTER_VIEW));
    }

    private void initTextFieldFormatters() {
        // Limits: PIN 8 digits, IP 45 characters, account id 20 digits, PSN id 16 characters.
        textFieldRegistrationNumber.setTextFormatter(() -> TextFieldUtil.buildLengthLimitAndNumbersOnlyTextFormatter(8, "\\d+"));
        textFieldIpAddress.setTextFormatter(() -> TextFieldUtil.buildLengthLimitTextFormatter(45));
        textFieldAccountId.setTextFormatter(() -> TextFieldUtil.buildLengthLimitAndNumbersOnlyTextFormatter(20, "\\d+"));
        textFieldPsnId.setTextFormatter(() -> TextFieldUtil.buildLengthLimitTextFormatter(16));
    }

    /**
     * Two-way bindings let restoreDefaultValues clear the fields through the view model alone.
     */
    private void initTextFieldBindings() {
        textFieldRegistrationNumber.textProperty().bindBidirectional(registerViewModel.registrationNumberProperty());
        textFieldIpAddress.textProperty().bindBidirectional(registerViewModel.ipAddressProperty());
        textFieldAccountId.textProperty().bindBidirectional(registerViewModel.accountIdProperty());
        textFieldPsnId.textProperty().bindBidirectional(registerViewModel.psnIdProperty());
    }

    private void initRegistrationPinValidation() {
        // A PIN that becomes valid clears the submit flag, so a later edit that makes it invalid
        // again waits for focus loss before erroring.
        registerViewModel.registrationNumberProperty().addListener((observable, oldValue, newValue) -> {
            if (registerViewModel.isRegistrationPinValid()) {
                registrationPinSubmitAttempted = false;
            }
            updateRegistrationPinError();
        });
        // Re-evaluated on focus changes, so the error appears when a partial PIN loses focus.
        textFieldRegistrationNumber.getTextField().focusedProperty().addListener((observable, oldValue, newValue) -> updateRegistrationPinError());
    }

    private void initScrollIntoViewBehaviour() {
        focusScrollHandler = new FocusScrollHandler(this, registerScrollPane, SETTING_SECTION_STYLE_CLASS);
        // Every option node and input is watched, so keyboard focus on any of them scrolls it into
        // view.
        List<Node> scrollingNodes = new ArrayList<>(consoleTypeToggle.getOptionNodes());
        scrollingNodes.addAll(registrationTypeToggle.getOptionNodes());
        scrollingNodes.addAll(registerMethodToggle.getOptionNodes());
        scrollingNodes.add(textFieldRegistrationNumber.getTextField());
        scrollingNodes.add(comboBoxWhichFirmware);
        scrollingNodes.add(toggleAdvancedSettings);
        scrollingNodes.add(textFieldIpAddress.getTextField());
        scrollingNodes.add(textFieldPsnId.getTextField());
        scrollingNodes.add(textFieldAccountId.getTextField());
        focusScrollHandler.watchAll(scrollingNodes);
    }

    /**
     * Registers each focusable control under REGISTER_VIEW, so
     * requestFocusForLastFocusedElementOfParent can restore focus after dialogs.
     */
    private void initFocusManager() {
        FocusManager focusManager = FocusManager.getInstance();
        focusManager.addFocusListener(FocusParent.REGISTER_VIEW, backContainer);
        focusManager.addFocusListener(FocusParent.REGISTER_VIEW, helpContainer);
        for (Node optionNode : consoleTypeToggle.getOptionNodes()) {
            focusManager.addFocusListener(FocusParent.REGISTER_VIEW, optionNode);
        }
        for (Node optionNode : registrationTypeToggle.getOptionNodes()) {
            focusManager.addFocusListener(FocusParent.REGISTER_VIEW, optionNode);
        }
        for (Node optionNode : registerMethodToggle.getOptionNodes()) {
            focusManager.addFocusListener(FocusParent.REGISTER_VIEW, optionNode);
        }
        focusManager.addFocusListener(FocusParent.REGISTER_VIEW, textFieldRegistrationNumber.getTextField());
        focusManager.addFocusListener(FocusParent.REGISTER_VIEW, textFieldIpAddress.getTextField());
        focusManager.addFocusListener(FocusParent.REGISTER_VIEW, textFieldAccountId.getTextField());
        focusManager.addFocusListener(FocusParent.REGISTER_VIEW, textFieldPsnId.getTextField());
        focusManager.addFocusListener(FocusParent.REGISTER_VIEW, comboBoxWhichFirmware);
        focusManager.addFocusListener(FocusParent.REGISTER_VIEW, toggleAdvancedSettings);
        focusManager.addFocusListener(FocusParent.REGISTER_VIEW, registerButton);
    }

    private void initRegisterEventListeners() {
        // Each handler hides the loading overlay first, even when its payload is too short to use.
        registerViewModel.subscribe("REGISTER_SUCCESS_MESSSAGE", (key, payload) -> {
            hideLoadingPanel();

            if (payload.length < 1) {
                return;
            }

            // The cast expects payload[0] to be a PSRegistrationModel, and any other type throws
            // ClassCastException.
            PSRegistrationModel psRegistrationModel = (PSRegistrationModel) payload[0];
            handleRegistrationSuccessful(psRegistrationModel);
        });

        registerViewModel.subscribe("PS_NOT_FOUND_MESSSAGE", (key, payload) -> {
            hideLoadingPanel();

            if (payload.length < 2) {
                return;
            }

            String onlineId = (String) payload[0];
            // The long cast unboxes a Long. A null or another boxed type would throw.
            long accountId = (long) payload[1];
            handlePsnNotAnswering(onlineId, accountId);
        });

        registerViewModel.subscribe("REGISTER_NOT_SUCCESSFUL_MESSSAGE", (key, payload) -> {
            hideLoadingPanel();

            if (payload.length < 2) {
                return;
            }

            // Expects an Integer error code followed by a String with additional info.
            int errorCode = (int) payload[0];
            String additionalInfo = (String) payload[1];
            handleRegistrationNotSuccessful(errorCode, additionalInfo);
        });
    }
}
