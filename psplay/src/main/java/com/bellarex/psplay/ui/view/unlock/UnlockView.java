/*
 * Overlay where the user enters an email address and a license key to activate them, with a second
 * button that opens the purchase page in the browser. The constructor loads the FXML with this
 * object as root and code-behind, which injects the annotated fields and calls initialize to wire
 * text, focus navigation, buttons and result listeners. Activation goes through the view model.
 * Input is validated first, and an error shows a toast. Otherwise the loading overlay stays up
 * until the view model publishes a result, which either closes the overlays and runs the handler
 * or shows an error dialog.
 */
package com.bellarex.psplay.ui.view.unlock;

import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.ui.component.KeyboardTextField;
import com.bellarex.psplay.ui.focus.FocusManager;
import com.bellarex.psplay.ui.focus.FocusParent;
import com.bellarex.psplay.ui.overlay.OverlayElement;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;
import com.bellarex.psplay.ui.view.toast.ToastDataTrampoline;
import com.bellarex.psplay.util.BrowserUtil;
import com.bellarex.psplay.util.SystemKeyboardUtil;
import com.bellarex.psplay.util.TextFieldUtil;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.tinylog.Logger;

public class UnlockView extends VBox implements FxmlView<UnlockViewModel>, Initializable, OverlayElement {

    /**
     * Runs after a successful activation, once the overlays are closed and the success toast is
     * shown.
     */
    private final Runnable handler;
    private final UnlockViewModel unlockViewModel;

    /**
     * The FXML loader fills these fields by matching fx:id, so the names must stay in step with
     * the FXML file.
     */
    @FXML
    HBox homeBackButtonContainer;
    @FXML
    VBox homeBackButton;
    @FXML
    Label homeBackButtonLabel;
    @FXML
    Label licenseSummaryLabel;
    @FXML
    TextField textFieldEmail;
    @FXML
    KeyboardTextField textFieldLicense;
    @FXML
    Button activateLicenseButton, purchaseLicenseButton;

    private static final String PSPLAY_PURCHASE_URL = "https://vendor.example/shop-list-ns";

    public UnlockView(Runnable handler) {
        this.handler = handler;
        unlockViewModel = new UnlockViewModel();
        // Loading is what triggers initialize, so every injected field is set before any init
        // method runs.
        FluentViewLoader.fxmlView(UnlockView.class)
                .viewModel(unlockViewModel)
                .codeBehind(this)
                .root(this)
                .resourceBundle(LocalizationManager.getResourceBundle())
                .load();
    }

    public void initialize(URL location, ResourceBundle resources) {
        initLocalization();
        initBackButtonFocusBehaviour();
        initUnlockTextFields();
        initUnlockButtons();
        initResultCallbacks();
        initFocusManager();
    }

    @Override
    public void show() {
        setVisible(true);
        setDisable(false);
        // The fade goes from opacity 0 to 1 over 150 ms, which is why hide resets opacity to 0.
        // Both fields are cleared on each show, so earlier input never reappears.
        playFadeInAnimation(this);
        textFieldEmail.clear();
        textFieldLicense.clear();
        Platform.runLater(() -> textFieldEmail.requestFocus()); // Focus is requested on the next pulse
    }

    @Override
    public void hide() {
        setVisible(false);
        setDisable(true);

        // Stays fully transparent until the next fade-in
        setOpacity(0);
    }

    @Override
    public void enable() {
        setDisable(false);
    }

    @Override
    public void disable() {
        setDisable(true);
    }

    private void playFadeInAnimation(Node node) {
        FadeTransition opacityFadeTransition = new FadeTransition(Duration.millis(150), node);
        opacityFadeTransition.setFromValue(0);
        opacityFadeTransition.setToValue(1);
        opacityFadeTransition.play();
    }

    private void activateLicense() {
        String emailAddress = textFieldEmail.getText() == null ? "" : textFieldEmail.getText().trim();
        String licenseKey = textFieldLicense.getText();

        // A null key means validation passed. Any other value is a localization key shown in a
        // toast, and the service is never contacted.
        String errorKey = unlockViewModel.getLicenseActivationErrorKey(emailAddress, licenseKey);
        if (errorKey != null) {
            ToastDataTrampoline.getInstance().publishData(new ToastDataTrampoline.ToastData(errorKey));
            OverlayManager.getInstance().showOverlay(OverlayType.TOAST);
            return;
        }

        // Shown before the asynchronous call; only the result listeners in initResultCallbacks
        // remove it.
        OverlayManager.getInstance().showOverlay(OverlayType.LOADING);
        unlockViewModel.activate(emailAddress, licenseKey);
    }

    private void purchaseLicense() {
        BrowserUtil.openUrlInDefaultBrowser(PSPLAY_PURCHASE_URL);
    }

    private void initLocalization() {
        homeBackButtonLabel.setText(LocalizationManager.getString("back"));
        licenseSummaryLabel.setText(LocalizationManager.getString("enterLicenseCredentials"));
        textFieldEmail.setPromptText(LocalizationManager.getString("email"));
        textFieldLicense.setPromptText(LocalizationManager.getString("licenseKey"));
        // Upper-casing with a fixed locale keeps the button text independent of the system default
        // locale's casing rules.
        activateLicenseButton.setText(LocalizationManager.getString("activateLicense").toUpperCase(Locale.UK));
        purchaseLicenseButton.setText(LocalizationManager.getString("purchaseLicense").toUpperCase(Locale.UK));
    }

    private void initBackButtonFocusBehaviour() {
        FocusManager focusManager = FocusManager.getInstance();
        // Both handlers are empty, so Up and Down do nothing on the back button.
        focusManager.setFocusEventForElementForKeyUpAndDown(homeBackButtonContainer, keyEvent -> {
        }, keyEvent -> {
        });
        // Clicks go through FocusManager.clicksOn for the inner back button, and Enter goes
        // through the container. Both close the unlock overlay.
        focusManager.setOnClickAndEnterListener(homeBackButtonContainer,
                FocusManager.clicksOn(homeBackButton, mouseEvent -> OverlayManager.getInstance().hideOverlay(OverlayType.UNLOCK)),
                keyEvent -> OverlayManager.getInstance().hideOverlay(OverlayType.UNLOCK));
    }

    private void initUnlockTextFields() {
        FocusManager focusManager = FocusManager.getInstance();

        SystemKeyboardUtil.suppressSystemKeyboard(textFieldEmail);
        // Email is capped at 254 characters. The license field gets a supplier that builds a
        // 36-character license formatter.
        textFieldEmail.setTextFormatter(TextFieldUtil.buildLengthLimitTextFormatter(254));
        textFieldLicense.setTextFormatter(() -> TextFieldUtil.buildLicenseKeyFormatter(36));

        // Up and Down form the chain back button, email, license, activate button, and each
        // handler moves focus one step.
        focusManager.setFocusEventForElementForKeyUpAndDown(textFieldEmail, event -> {
            homeBackButtonContainer.requestFocus();
        }, event -> {
            textFieldLicense.requestFocus();
        });

        // Listeners go on the component's inner TextField, the same node registered with the focus
        // manager below.
        focusManager.setFocusEventElementForKeyUpAndDownAndOnClickAndEnterListener(textFieldLicense.getTextField(), event -> {
            textFieldEmail.requestFocus();
        }, event -> {
            activateLicenseButton.requestFocus();
        }, mouseEvent -> {
            // Nothing to do on click
        }, keyEvent -> {
            // Show the on-screen keyboard again when invoked via the keyboard
            textFieldLicense.showKeyboard();
        });
    }

    private void initUnlockButtons() {
        FocusManager focusManager = FocusManager.getInstance();
        // A mouse click first moves focus to the button so keyboard navigation continues from
        // there. Enter skips that step.
        focusManager.setOnClickAndEnterListener(activateLicenseButton, mouseEvent -> {
            activateLicenseButton.requestFocus();
            activateLicense();
        }, keyEvent -> activateLicense());
        focusManager.setOnClickAndEnterListener(purchaseLicenseButton, mouseEvent -> {
            purchaseLicenseButton.requestFocus();
            purchaseLicense();
        }, keyEvent -> purchaseLicense());
    }

    private void initResultCallbacks() {
        // The view model publishes via Platform.runLater, so these listeners run on the FX
        // application thread and can change overlays directly.
        unlockViewModel.subscribe(UnlockViewModel.RESULT_SUCCESSFUL, (key, payload) -> {
            Logger.info("License activation successful");
            OverlayManager.getInstance().hideOverlay(OverlayType.LOADING);
            OverlayManager.getInstance().hideOverlay(OverlayType.UNLOCK);
            ToastDataTrampoline.getInstance().publishData(new ToastDataTrampoline.ToastData("licenseActivated"));
            OverlayManager.getInstance().showOverlay(OverlayType.TOAST);
            handler.run();
        });
        unlockViewModel.subscribe(UnlockViewModel.RESULT_UNSUCCESSFUL, (key, payload) -> {
            Logger.warn("License activation not successful");

            // Keep the loading overlay up for a moment before showing the error dialog
            PauseTransition pause = new PauseTransition(Duration.seconds(5));
            pause.setOnFinished(event -> {
                        OverlayManager.getInstance().hideOverlay(OverlayType.LOADING);
                        // After the pause, the loading overlay gives way to a large error dialog
                        // whose only button returns focus to the email field.
                        DialogDataTrampoline.getInstance().publishData(new DialogDataTrampoline.DialogData(
                                "activationNotSuccessfulTitle",
                                "activationNotSuccessfulSummary",
                                false,
                                new DialogDataTrampoline.DialogData.DialogButtonData("ok", () -> textFieldEmail.requestFocus()),
                                null,
                                DialogDataTrampoline.DialogData.DialogHeight.LARGE)
                        );
                        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
                    }
            );
            pause.play();

        });
    }

    /**
     * Registers each navigable control under UNLOCK_VIEW. The license field is registered through
     * its inner TextField, matching the node its key handlers were set on.
     */
    private void initFocusManager() {
        FocusManager focusManager = FocusManager.getInstance();
        focusManager.addFocusListener(FocusParent.UNLOCK_VIEW, homeBackButtonContainer);
        focusManager.addFocusListener(FocusParent.UNLOCK_VIEW, textFieldEmail);
        focusManager.addFocusListener(FocusParent.UNLOCK_VIEW, textFieldLicense.getTextField());
        focusManager.addFocusListener(FocusParent.UNLOCK_VIEW, activateLicenseButton);
        focusManager.addFocusListener(FocusParent.UNLOCK_VIEW, purchaseLicenseButton);
    }
}
