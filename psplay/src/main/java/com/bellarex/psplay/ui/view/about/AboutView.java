/*
 * Builds the About overlay screen from FXML and wires its controls: a back button that hides the
 * ABOUT overlay, and three buttons that show the open-source licences, show the licence agreement
 * text, or open the privacy policy in the default browser. The constructor loads the FXML with
 * this object as both root and controller, so the @FXML fields are injected and initialize runs
 * inside that load. initialize localizes the labels and registers click, Enter and focus handling
 * with the shared FocusManager. Each dialog is described through the shared DialogDataTrampoline
 * before the DIALOG overlay is requested from OverlayManager.
 */
package com.bellarex.psplay.ui.view.about;

import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.ui.focus.FocusManager;
import com.bellarex.psplay.ui.focus.FocusParent;
import com.bellarex.psplay.ui.overlay.OverlayElement;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.psplay.util.BrowserUtil;
import com.bellarex.psplay.util.SystemKeyboardUtil;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.util.Duration;

public class AboutView extends VBox implements FxmlView<AboutViewModel>, Initializable, OverlayElement {

    /**
     * The FXML loader fills these fields during the constructor's load() call, so they are null
     * before it and their names must match the fx:id values in the FXML.
     */
    @FXML
    HBox homeBackButtonContainer;
    @FXML
    VBox homeBackButton;
    @FXML
    Label homeBackButtonLabel;

    @FXML
    Label versionLabel;
    @FXML
    Label applicationLabel;

    @FXML
    HBox openSourceButton;
    @FXML
    Label openSourceButtonLabel;
    @FXML
    HBox licenseAgreementButton;
    @FXML
    Label licenseAgreementButtonLabel;
    @FXML
    HBox privacyPolicyButton;
    @FXML
    Label privacyPolicyButtonLabel;

    /**
     * Used by both the click and the Enter handler of the privacy policy button.
     */
    private static final String PRIVACY_POLICY_URL = "https://privacy.example/privacy_policy.html";

    /**
     * Each view gets its own view model. load() has to run here because the view is its own FXML
     * root and controller, and initialize is called from inside this call once the fields are
     * injected.
     */
    public AboutView() {
        AboutViewModel aboutViewModel = new AboutViewModel();
        FluentViewLoader.fxmlView(AboutView.class)
                .viewModel(aboutViewModel)
                .codeBehind(this)
                .root(this)
                .resourceBundle(LocalizationManager.getResourceBundle())
                .load();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initLocalization();
        initBackButtonFocusBehaviour();
        initAboutButtons();
        initFocusManager();
    }

    /**
     * Makes the view visible and interactive, then fades its opacity from 0 to 1 over 150 ms.
     */
    @Override
    public void show() {
        setVisible(true);
        setDisable(false);
        playFadeInAnimation(this);
        Platform.runLater(() -> {
        });
    }

    /**
     * Hiding also sets opacity to 0, so the view stays transparent until the next show() fades it
     * in.
     */
    @Override
    public void hide() {
        setVisible(false);
        setDisable(true);
        setOpacity(0.0);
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
        FadeTransition fadeTransition = new FadeTransition(Duration.millis(150), node);
        fadeTransition.setFromValue(0);
        fadeTransition.setToValue(1);
        fadeTransition.play();
    }

    /**
     * Static because it uses no instance state. Reads eula.txt into a wrapping label inside a
     * styled container. It then publishes a non-cancelable dialog titled by the key eula, with no
     * text key, one ok button whose action does nothing, no negative button and LARGE height. Next
     * it publishes the container as centered content with no focusable elements, and last it
     * requests the DIALOG overlay.
     */
    private static void showEulaDialog() {
        String eula = AppUtil.readTextFromResourceFile("eula.txt");
        HBox eulaLabelContainer = new HBox();
        eulaLabelContainer.getStyleClass().add("eulaLabelContainer");
        Label label = new Label(eula);
        label.getStyleClass().add("eulaLabel");
        label.setWrapText(true);
        eulaLabelContainer.getChildren().add(label);
        DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
        // This six-argument form leaves both placeholder arrays null and remoteViewOnly false.
        dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData("eula", null, false,
                new DialogDataTrampoline.DialogData.DialogButtonData("ok", () -> {
                }), null, DialogDataTrampoline.DialogData.DialogHeight.LARGE));
        dialogDataTrampoline.publishElementData(new DialogDataTrampoline.DialogElementData(eulaLabelContainer, Pos.CENTER,
                new ArrayList<>()));

        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    /**
     * Follows the same dialog flow as the licence agreement, but the content is a WebView 350
     * pixels high that loads the bundled open_source_licences.html through its class-loader URL.
     * If that resource is not found, the method returns without showing anything.
     */
    private void showOpenSource() {
        String htmlFile = "open_source_licences.html";
        try {
            URL resource = AboutView.class.getClassLoader().getResource("open_source_licences.html");
            if (resource == null) {
                return;
            }
            WebView webView = new WebView();
            SystemKeyboardUtil.suppressSystemKeyboard(webView);
            webView.setPrefHeight(350);
            webView.getEngine().load(resource.toExternalForm());
            // Focus navigation skips the WebView because it is not focus traversable.
            webView.setFocusTraversable(false);
            DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
            dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData("openSource", null, false,
                    new DialogDataTrampoline.DialogData.DialogButtonData("ok", () -> {
                    }), null, DialogDataTrampoline.DialogData.DialogHeight.LARGE));
            dialogDataTrampoline.publishElementData(new DialogDataTrampoline.DialogElementData(webView, Pos.CENTER,
                    new ArrayList<>()));

            OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
        } catch (Exception e) {

        }
    }

    private void initLocalization() {
        homeBackButtonLabel.setText(LocalizationManager.getString("back"));
        versionLabel.setText(LocalizationManager.getString("versionCode"));
        applicationLabel.setText(LocalizationManager.getString("copyright"));
        openSourceButtonLabel.setText(LocalizationManager.getString("openSource"));
        licenseAgreementButtonLabel.setText(LocalizationManager.getString("eulaFull"));
        privacyPolicyButtonLabel.setText(LocalizationManager.getString("privacyPolicy"));
    }

    /**
     * Up and down key events on the back container get no-op handlers. A click on the inner
     * homeBackButton, wrapped by FocusManager.clicksOn, and the Enter handler both hide the ABOUT
     * overlay.
     */
    private void initBackButtonFocusBehaviour() {
        FocusManager focusManager = FocusManager.getInstance();
        focusManager.setFocusEventForElementForKeyUpAndDown(homeBackButtonContainer, keyEvent -> {
        }, keyEvent -> {
        });
        focusManager.setOnClickAndEnterListener(homeBackButtonContainer,
                FocusManager.clicksOn(homeBackButton,
                        event -> {
                            OverlayManager.getInstance().hideOverlay(OverlayType.ABOUT);
                        }),
                event -> {
                    OverlayManager.getInstance().hideOverlay(OverlayType.ABOUT);
                });
    }

    /**
     * For each button, the first handler moves focus to the button before acting, and the second
     * acts without changing focus.
     */
    private void initAboutButtons() {
        FocusManager focusManager = FocusManager.getInstance();
        focusManager.setOnClickAndEnterListener(openSourceButton,
                event -> {
                    openSourceButton.requestFocus();
                    showOpenSource();
                }, event -> {
                    showOpenSource();
                });
        focusManager.setOnClickAndEnterListener(licenseAgreementButton,
                event -> {
                    licenseAgreementButton.requestFocus();
                    showEulaDialog();
                }, event -> {
                    showEulaDialog();
                });
        focusManager.setOnClickAndEnterListener(privacyPolicyButton,
                event -> {
                    privacyPolicyButton.requestFocus();
                    BrowserUtil.openUrlInDefaultBrowser(PRIVACY_POLICY_URL);
                }, event -> {
                    BrowserUtil.openUrlInDefaultBrowser(PRIVACY_POLICY_URL);
                });
    }

    /**
     * Registers the back container and the three buttons as focusable members of the ABOUT_VIEW
     * group.
     */
    private void initFocusManager() {
        FocusManager focusManager = FocusManager.getInstance();
        focusManager.addFocusListener(FocusParent.ABOUT_VIEW, homeBackButtonContainer);
        focusManager.addFocusListener(FocusParent.ABOUT_VIEW, openSourceButton);
        focusManager.addFocusListener(FocusParent.ABOUT_VIEW, licenseAgreementButton);
        focusManager.addFocusListener(FocusParent.ABOUT_VIEW, privacyPolicyButton);
    }
}
