/*
 * Lets the user sign in to PSN in one of several ways and hands the resulting login info to a
 * caller-supplied callback. The user can open the login website (its URL is also copied to the
 * clipboard), open a token page, paste or type a value, let a clipboard poll fill the field, or
 * scan a QR code to link a phone. Every route ends in startNpssoLogin or startRedirectUrlLogin.
 * Each of these sets loginStarted, stops the phone link, shows the loading overlay and runs a
 * view-model request. The view model answers with notifications that hide the overlay and then
 * deliver a PsnLoginInfo, show a dialog, or pass null to the callback. The loginStarted flag
 * blocks new input until an error path clears it, and dispose stops the clipboard timer and the
 * phone link.
 */
package com.bellarex.psplay.ui.view.web;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.data.PsnLoginInfo;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.ui.component.TogglePill;
import com.bellarex.psplay.ui.focus.FocusManager;
import com.bellarex.psplay.ui.focus.FocusScrollHandler;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;
import com.bellarex.psplay.ui.view.loading.LoadingDataTrampoline;
import com.bellarex.psplay.util.BrowserUtil;
import com.bellarex.psplay.util.PsnPhoneLinkService;
import com.bellarex.psplay.util.PsnUtil;
import com.bellarex.psplay.util.QrCodeUtil;
import com.bellarex.psplay.util.SystemKeyboardUtil;
import com.bellarex.remoteplay.data.PsnConstants;
import com.bellarex.remoteplay.util.DuidUtil;
import com.bellarex.remoteplay.util.HttpUtil;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.tinylog.Logger;

public class PsnLoginView extends VBox implements FxmlView<PsnLoginViewModel>, Initializable, PsnWebView {

    /**
     * Passed to the FXML loader below, so the loader binds this instance, and every request and
     * notification in this view goes through it.
     */
    private final PsnLoginViewModel psnLoginViewModel = new PsnLoginViewModel();
    /**
     * Receives the PsnLoginInfo on success, or null when the user backs out, confirms a
     * non-retryable error dialog, or an OAuth error arrives without a message.
     */
    private final Consumer<PsnLoginInfo> psnLoginCallback;
    private final PsnLoginOptions options;
    private static final Duration CLIPBOARD_POLL_INTERVAL = Duration.millis(750);
    /**
     * Written over a clipboard that holds a token and recorded as the last seen value, so the poll
     * treats it as already handled.
     */
    private static final String CLEARED_CLIPBOARD_PLACEHOLDER = " ";
    private static final String STEP_CARD_STYLE_CLASS = "psnLoginStepCard";
    @FXML
    VBox psnWebViewStack;

    @FXML
    HBox homeBackButtonContainer;
    @FXML
    VBox homeBackButton;
    @FXML
    Label homeBackButtonLabel;

    @FXML
    ScrollPane psnLoginScrollPane;

    @FXML
    Label psnWebViewExplanationLabel;
    @FXML
    VBox psnLoginStepsContainer;
    @FXML
    Label psnLoginStepOneLabel;
    @FXML
    TogglePill psnLoginWebsitePill;
    @FXML
    Label psnLoginStepTwoLabel;
    @FXML
    TogglePill psnLoginTokenPagePill;
    @FXML
    Label psnWebViewPasteLabel;
    @FXML
    TextField textFieldPsnRedirectUrl;
    @FXML
    TogglePill psnLoginPastePill;
    @FXML
    VBox psnLinkWithPhoneContainer;
    @FXML
    TogglePill psnLinkWithPhonePill;
    @FXML
    VBox psnLinkQrContainer;
    @FXML
    ImageView psnLinkQrImageView;
    @FXML
    Label psnLinkQrExplanationLabel;
    @FXML
    Label psnLinkQrWaitingLabel;
    @FXML
    TogglePill psnLinkQrBackPill;

    private static final int QR_CODE_RENDER_SIZE_IN_PIXELS = 520;

    private Timeline clipboardWatcher;
    /**
     * Last clipboard string the poll has examined; a poll acts only when the clipboard differs
     * from it, so one token fills the field once rather than every 750 ms.
     */
    private String lastSeenClipboardValue;
    /**
     * Non-null only while a QR phone link is running; stopPhoneLink stops it and clears it.
     */
    private PsnPhoneLinkService phoneLinkService;
    /**
     * Set when a login request is sent; the text listener and clipboard poll ignore all input
     * while it is true, and only the error paths reset it.
     */
    private boolean loginStarted;
    private FocusScrollHandler focusScrollHandler;

    /**
     * Supplied by the host and used for upward navigation only when this view is not an
     * independent overlay.
     */
    private Runnable upNavigationHandler;

    /**
     * Updated by initNavigationFocusTracking so focus can be handed back after the scroll pane
     * takes it.
     */
    private Node lastFocusedNavigationElement;

    public PsnLoginView(Consumer<PsnLoginInfo> psnLoginCallback) {
        this(psnLoginCallback, false);
    }

    public PsnLoginView(Consumer<PsnLoginInfo> psnLoginCallback, boolean isIndependentOverlay) {
        this(psnLoginCallback, PsnLoginOptions.accountLogin(isIndependentOverlay));
    }

    public PsnLoginView(Consumer<PsnLoginInfo> psnLoginCallback, PsnLoginOptions options) {
        this.psnLoginCallback = psnLoginCallback;
        this.options = options;
        // The load injects the @FXML fields and calls initialize on this object before the
        // constructor returns, so psnLoginCallback and options must be assigned first;
        // initLocalization and initViewStyle read options.
        FluentViewLoader.fxmlView(PsnLoginView.class)
                .viewModel(psnLoginViewModel)
                .codeBehind(this)
                .root(this)
                .resourceBundle(LocalizationManager.getResourceBundle())
                .load();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Order matters: initScrollIntoViewBehaviour creates focusScrollHandler, which
        // setPhoneLinkPanelVisible needs, and initDefaultLoginRoute only queues its work with
        // Platform.runLater, so that work runs after every step here has finished.
        initLocalization();
        initViewStyle();
        initPsnLoginWebsitePill();
        initPsnLoginTokenPagePill();
        initTextFieldPsnRedirectUrlFocusBehaviour();
        initPsnLoginPastePill();
        initPsnLinkWithPhonePill();
        initPsnLinkQrBackPill();
        initScrollIntoViewBehaviour();
        initNavigationFocusTracking();
        initScrollPaneFocusBehaviour();
        initDefaultLoginRoute();
        initPsnLoginInputListener();
        initClipboardWatcher();
        initPsnOAuthResultHandler();
    }

    @Override
    public void dispose() {
        // The scene listener also stops the timer when the view leaves its scene, but dispose
        // stops it directly and also ends any running phone link.
        if (clipboardWatcher != null) {
            clipboardWatcher.stop();
        }
        stopPhoneLink();
    }

    @Override
    public void focusDefaultElement() {
        // While the QR panel is visible the step pills are hidden and unmanaged, so focus goes to
        // the QR back pill instead.
        if (psnLinkQrContainer.isVisible()) {
            psnLinkQrBackPill.requestFocus();
        } else {
            psnLoginWebsitePill.requestFocus();
        }
    }

    @Override
    public Node getView() {
        return this;
    }

    @Override
    public void setUpNavigationFocusHandler(Runnable handleUp) {
        this.upNavigationHandler = handleUp;
    }

    public Region getPsnWebViewStack() {
        return psnWebViewStack;
    }

    /**
     * A new fake DUID is generated on every click, so each auth URL carries a fresh id. The URL is
     * copied before the browser opens; the clipboard poll will then see a changed value, record
     * it, and fill the field only if extractNpsso finds a token in it.
     */
    private static void openPsnLoginViewInBrowser() {
        String fakeDuid = DuidUtil.generateFakeDuidId();
        String authUrl = PsnConstants.getAuthUrl(fakeDuid);
        copyUrlToClipBoard(authUrl);
        BrowserUtil.openUrlInDefaultBrowser(authUrl);
    }

    private static void openPsnTokenPageInBrowser() {
        BrowserUtil.openUrlInDefaultBrowser("https://ca.account.sony.com/api/v1/ssocookie");
    }

    private static void copyUrlToClipBoard(String authUrl) {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(authUrl);
        clipboard.setContent(content);
    }

    /**
     * In an independent overlay the back button sits above the content and takes focus; otherwise
     * the host handler runs, and if none was set, nothing happens.
     */
    private void focusElementAboveContent() {
        if (options.independentOverlay()) {
            homeBackButtonContainer.requestFocus();
        } else if (upNavigationHandler != null) {
            upNavigationHandler.run();
        }
    }

    /**
     * Runs deferred, so it first checks that the scroll pane still holds focus. If the last
     * tracked control cannot take focus, for example because it is now hidden, the pane is still
     * focused and the default element is used instead.
     */
    private void returnFocusFromScrollPane() {
        if (!psnLoginScrollPane.isFocused()) {
            return;
        }
        if (lastFocusedNavigationElement != null) {
            lastFocusedNavigationElement.requestFocus();
        }
        if (psnLoginScrollPane.isFocused()) {
            focusDefaultElement();
        }
    }

    /**
     * The message key is published before the overlay is shown, so the overlay can read it when it
     * appears.
     */
    private void showLoadingPanel() {
        LoadingDataTrampoline.getInstance().publishData("pleaseWait");
        OverlayManager.getInstance().showOverlay(OverlayType.LOADING);
    }

    private void hideLoadingPanel() {
        OverlayManager.getInstance().hideOverlay(OverlayType.LOADING);
        // Focus returns to the text field on a later pulse, once the overlay is gone.
        Platform.runLater(() -> textFieldPsnRedirectUrl.requestFocus());
    }

    /**
     * Confirming this dialog passes null to the callback and ends the login flow, unlike
     * showRetryableErrorDialog.
     */
    private void showErrorDialog(String accessDeniedTitle, String accessDenied) {
        DialogDataTrampoline.getInstance().publishData(new DialogDataTrampoline.DialogData(accessDeniedTitle, accessDenied,
                false,
                new DialogDataTrampoline.DialogData.DialogButtonData("ok", () -> psnLoginCallback.accept(null)), null,
                DialogDataTrampoline.DialogData.DialogHeight.SMALL));
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    /**
     * OK clears loginStarted before clearing the field. The clear fires the text listener with an
     * empty value, which it ignores as blank, and leaves the field ready for a new value.
     */
    private void showRetryableErrorDialog(String title, String message) {
        DialogDataTrampoline.getInstance().publishData(new DialogDataTrampoline.DialogData(title,
                message, false,
                new DialogDataTrampoline.DialogData.DialogButtonData("ok", () -> {
                    loginStarted = false;
                    textFieldPsnRedirectUrl.clear();
                    textFieldPsnRedirectUrl.requestFocus();
                }), null,
                DialogDataTrampoline.DialogData.DialogHeight.STANDARD));
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    /**
     * Setting the text fires the input listener, which parses the pasted value and may start a
     * login.
     */
    private void pasteTextFromClipboardToTextField() {
        try {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            if (clipboard.hasString()) {
                textFieldPsnRedirectUrl.setText(clipboard.getString());
            }
        } catch (Exception ignored) {
            // Clipboard access failures are ignored.
        }
    }

    /**
     * Runs each time the view enters a scene. A token left on the clipboard is replaced with the
     * placeholder so it is not submitted automatically. Any other content is recorded as already
     * seen, so only later clipboard changes are acted on.
     */
    private void dropStaleClipboardToken() {
        try {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            if (clipboard.hasString()
                    && PsnUtil.extractNpsso(clipboard.getString()) != null) {
                ClipboardContent placeholder = new ClipboardContent();
                placeholder.putString(CLEARED_CLIPBOARD_PLACEHOLDER);
                clipboard.setContent(placeholder);
                lastSeenClipboardValue = CLEARED_CLIPBOARD_PLACEHOLDER;
                return;
            }
            lastSeenClipboardValue = clipboard.hasString() ? clipboard.getString() : null;
        } catch (Exception ignored) {
            // Clipboard access failures should not block this page from opening.
        }
    }

    /**
     * Called by the poll timer. The field is filled only for a new clipboard string that contains
     * a token, and the field's listener then starts the login.
     */
    private void consumeClipboardNpsso() {
        if (loginStarted) {
            return;
        }

        try {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            if (!clipboard.hasString()) {
                return;
            }
            String clipboardValue = clipboard.getString();

            if (clipboardValue == null || clipboardValue.equals(lastSeenClipboardValue)) {
                return;
            }
            // Recorded before the token check, so a non-token value is parsed only once instead of
            // on every poll.
            lastSeenClipboardValue = clipboardValue;

            if (PsnUtil.extractNpsso(clipboardValue) == null) {
                return;
            }

            textFieldPsnRedirectUrl.setText(clipboardValue);
        } catch (Exception ignored) {
            // Clipboard access failures are ignored.
        }
    }

    /**
     * The flag is set first so further text changes and polls are ignored. The phone link is
     * stopped so it cannot start a second login. The property is set before execute because the
     * request reads it.
     */
    private void startNpssoLogin(String npsso) {
        loginStarted = true;
        stopPhoneLink();
        showLoadingPanel();
        psnLoginViewModel.npssoProperty().setValue(npsso);
        psnLoginViewModel.getPsnNpssoLoginRequest().execute();
    }

    /**
     * Same order as startNpssoLogin, but stores the OAuth code and runs the OAuth request instead.
     */
    private void startRedirectUrlLogin(String authCode) {
        loginStarted = true;
        stopPhoneLink();
        showLoadingPanel();
        psnLoginViewModel.authCodeProperty().setValue(authCode);
        psnLoginViewModel.getPsnOAuthRequest().execute();
    }

    /**
     * Any earlier link is stopped first, so at most one service is kept in phoneLinkService. The
     * new service is stored and started only after its QR image renders; if rendering fails, a
     * retryable dialog is shown and the service is never started.
     */
    private void showPhoneLinkPanel() {
        stopPhoneLink();
        PsnPhoneLinkService phoneLink = new PsnPhoneLinkService();
        Image qrCode = QrCodeUtil.createQrCode(phoneLink.getLinkUrl(), QR_CODE_RENDER_SIZE_IN_PIXELS);
        if (qrCode == null) {
            showRetryableErrorDialog("psnLinkFailedTitle", "psnLinkFailed");
            return;
        }

        phoneLinkService = phoneLink;
        psnLinkQrImageView.setImage(qrCode);
        setPhoneLinkPanelVisible(true);
        // Deferred so the focus request runs after the layout change from
        // setPhoneLinkPanelVisible.
        Platform.runLater(() -> psnLinkQrBackPill.requestFocus());
        // On success the panel closes and the received token goes through the normal token login.
        // On failure the service is only stopped if the view is no longer waiting, meaning a login
        // started, the panel was hidden, or the view left its scene; otherwise a retryable dialog
        // is shown.
        phoneLink.start(npsso -> {
            closePhoneLinkPanel();
            startNpssoLogin(npsso);
        }, () -> {
            if (!isWaitingForPhone()) {
                stopPhoneLink();
                return;
            }

            closePhoneLinkPanel();
            showRetryableErrorDialog("psnLinkFailedTitle", "psnLinkFailed");
        });
    }

    /**
     * True only while no login has started, the QR panel is shown and the view is attached to a
     * scene.
     */
    private boolean isWaitingForPhone() {
        return !loginStarted && psnLinkQrContainer.isVisible() && getScene() != null;
    }

    /**
     * Used when the user goes back to the browser steps; focus returns to the pill that opened the
     * panel.
     */
    private void hidePhoneLinkPanel() {
        closePhoneLinkPanel();
        Platform.runLater(() -> psnLinkWithPhonePill.requestFocus());
    }

    private void closePhoneLinkPanel() {
        stopPhoneLink();
        setPhoneLinkPanelVisible(false);
    }

    /**
     * Visible and managed are set together so hidden containers take no layout space. The steps
     * and the phone-link button are shown exactly when the QR panel is not, and the content
     * scrolls back to the top on each switch.
     */
    private void setPhoneLinkPanelVisible(boolean visible) {
        psnLinkQrContainer.setVisible(visible);
        psnLinkQrContainer.setManaged(visible);
        psnLoginStepsContainer.setVisible(!visible);
        psnLoginStepsContainer.setManaged(!visible);
        psnLinkWithPhoneContainer.setVisible(!visible);
        psnLinkWithPhoneContainer.setManaged(!visible);
        focusScrollHandler.scrollToTop();
    }

    private void stopPhoneLink() {
        if (phoneLinkService != null) {
            phoneLinkService.stop();
            phoneLinkService = null;
        }
        // The image is cleared on every call, even when no service was running.
        psnLinkQrImageView.setImage(null);
    }

    private void initLocalization() {
        // The explanation text depends on the login purpose; PSN_EXTRAS gets its own text, and
        // every other purpose gets the token explanation.
        psnWebViewExplanationLabel.setText(LocalizationManager.getString(PsnLoginPurpose.PSN_EXTRAS.equals(options.purpose())
                ? "psnExtrasExplanation"
                : "psnLoginTokenExplanation"));
        psnLoginStepOneLabel.setText(LocalizationManager.getString("psnLoginStepOne"));
        psnLoginStepTwoLabel.setText(LocalizationManager.getString("psnLoginStepTwo"));
        psnWebViewPasteLabel.setText(LocalizationManager.getString("pasteLoginTokenHere"));
        textFieldPsnRedirectUrl.setPromptText(LocalizationManager.getString("psnLoginToken"));
        psnLinkQrExplanationLabel.setText(LocalizationManager.getString("psnLinkQrExplanation"));
        psnLinkQrWaitingLabel.setText(LocalizationManager.getString("psnLinkQrWaiting"));
    }

    private void initViewStyle() {
        // When embedded, the back button is removed from the tree and none of the overlay styling
        // or handlers below are applied.
        if (!options.independentOverlay()) {
            psnWebViewStack.getChildren().remove(homeBackButtonContainer);
            return;
        }

        this.getStyleClass().add("independentOverlay");
        homeBackButtonLabel.setText(LocalizationManager.getString("back"));
        homeBackButton.setOnMousePressed(mouseEvent -> Platform.runLater(homeBackButtonContainer::requestFocus));
        // Going by the listener method's name, up does nothing, down and right move to the default
        // element, and left keeps focus on the back button. A click on the back button or the
        // enter handler passes null to the callback, which closes the flow.
        FocusManager.getInstance().setFocusEventElementForKeyUpDownLeftRightAndOnClickAndEnterListener(
                homeBackButtonContainer,
                keyEvent -> {
                },
                keyEvent -> focusDefaultElement(),
                keyEvent -> homeBackButtonContainer.requestFocus(),
                keyEvent -> focusDefaultElement(),
                FocusManager.clicksOn(homeBackButton, mouseEvent -> psnLoginCallback.accept(null)),
                keyEvent -> psnLoginCallback.accept(null)
        );
    }

    private void initPsnLoginWebsitePill() {
        psnLoginWebsitePill.configureAsAction(LocalizationManager.getString("openPsnLoginWebsite"), "globeIcon",
                PsnLoginView::openPsnLoginViewInBrowser);
        // The downward focus chain runs website, token page, text field, paste, then phone link;
        // up from the first pill leaves the content.
        psnLoginWebsitePill.setNavigationHandlers(keyEvent -> focusElementAboveContent(),
                keyEvent -> psnLoginTokenPagePill.requestFocus());
    }

    private void initPsnLoginTokenPagePill() {
        psnLoginTokenPagePill.configureAsAction(LocalizationManager.getString("openPsnTokenPage"), "keyIcon",
                PsnLoginView::openPsnTokenPageInBrowser);
        psnLoginTokenPagePill.setNavigationHandlers(keyEvent -> psnLoginWebsitePill.requestFocus(),
                keyEvent -> textFieldPsnRedirectUrl.requestFocus());
    }

    private void initTextFieldPsnRedirectUrlFocusBehaviour() {
        // The on-screen system keyboard is suppressed for this field, and up and down keys move
        // along the pill chain instead of staying in the field.
        SystemKeyboardUtil.suppressSystemKeyboard(textFieldPsnRedirectUrl);
        FocusManager.getInstance().setFocusEventForElementForKeyUpAndDown(textFieldPsnRedirectUrl,
                keyEvent -> psnLoginTokenPagePill.requestFocus(),
                keyEvent -> psnLoginPastePill.requestFocus());
    }

    private void initPsnLoginPastePill() {
        psnLoginPastePill.configureAsAction(LocalizationManager.getString("pasteRedirectLink"), "pasteIcon",
                this::pasteTextFromClipboardToTextField);
        psnLoginPastePill.setNavigationHandlers(keyEvent -> textFieldPsnRedirectUrl.requestFocus(),
                keyEvent -> psnLinkWithPhonePill.requestFocus());
    }

    private void initPsnLinkWithPhonePill() {
        psnLinkWithPhonePill.configureAsAction(LocalizationManager.getString("psnLinkWithPhone"), "phoneIcon",
                this::showPhoneLinkPanel);
        // The phone pill is given no down target.
        psnLinkWithPhonePill.setNavigationHandlers(keyEvent -> psnLoginPastePill.requestFocus(), null);
    }

    private void initPsnLinkQrBackPill() {
        psnLinkQrBackPill.configureAsAction(LocalizationManager.getString("psnLoginWithBrowser"), "globeIcon",
                this::hidePhoneLinkPanel);
        // The QR back pill is the only control shown in the QR panel, so up leaves the content and
        // no down target is given.
        psnLinkQrBackPill.setNavigationHandlers(keyEvent -> focusElementAboveContent(), null);
    }

    private void initScrollIntoViewBehaviour() {
        // Built with the step card style class so that focusing one of the listed controls scrolls
        // its card into view; the phone pill is not in this list.
        focusScrollHandler = new FocusScrollHandler(this, psnLoginScrollPane, STEP_CARD_STYLE_CLASS);
        focusScrollHandler.watchAll(List.of(psnLoginWebsitePill, psnLoginTokenPagePill, textFieldPsnRedirectUrl,
                psnLoginPastePill, psnLinkQrBackPill));
    }

    private void initNavigationFocusTracking() {
        // Each of these six controls records itself as lastFocusedNavigationElement whenever it
        // gains focus.
        List<Node> navigationElements = List.of(psnLoginWebsitePill, psnLoginTokenPagePill,
                textFieldPsnRedirectUrl, psnLoginPastePill, psnLinkWithPhonePill, psnLinkQrBackPill);
        for (Node element : navigationElements) {
            element.focusedProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue) {
                    lastFocusedNavigationElement = element;
                }
            });
        }
    }

    private void initScrollPaneFocusBehaviour() {
        // When the scroll pane itself gains focus, hand focus back to the controls.
        psnLoginScrollPane.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                return;
            }
            // Deferred so the current focus change completes before focus is moved again.
            Platform.runLater(this::returnFocusFromScrollPane);
        });
    }

    private void initDefaultLoginRoute() {
        // In big picture mode the QR route opens by default. It is queued before the focus call
        // below, so by the time focusDefaultElement runs, the QR panel is visible and the back
        // pill gets focus.
        if (Main.IS_IN_BIG_PICTURE_MODE) {
            Platform.runLater(this::showPhoneLinkPanel);
        }
        runWhenInScene(this::focusDefaultElement);
    }

    /**
     * Runs the action once: immediately deferred if a scene already exists, otherwise on the first
     * non-null scene. The listener removes itself at that point, so later scene changes do not run
     * the action again.
     */
    private void runWhenInScene(Runnable action) {
        if (getScene() != null) {
            Platform.runLater(action);
            return;
        }

        sceneProperty().addListener(new ChangeListener<>() {
            @Override
            public void changed(ObservableValue<? extends Scene> observable,
                                Scene oldScene,
                                Scene newScene) {
                if (newScene == null) {
                    return;
                }
                observable.removeListener(this);
                Platform.runLater(action);
            }
        });
    }

    private void initPsnLoginInputListener() {
        // Routes are tried in order: a value holding a token starts the token login; otherwise a
        // value without "?code=" is ignored, unless it contains an access-denied error; otherwise
        // the first code parameter starts the OAuth login.
        textFieldPsnRedirectUrl.textProperty().addListener((observable, oldValue, newValue) -> {
            if (loginStarted || newValue == null || newValue.isBlank()) {
                return;
            }

            try {
                String npsso = PsnUtil.extractNpsso(newValue);
                if (npsso != null) {
                    startNpssoLogin(npsso);
                    return;
                }

                // Partial or unrelated text is ignored silently, so typing does not trigger error
                // dialogs; only an access-denied redirect ends the flow.
                if (!newValue.contains("?code=")) {
                    if (newValue.contains("error=access_denied")) {
                        Logger.error("PSN OAUTH Url contained access denied. Url: {}", newValue);
                        showErrorDialog("accessDeniedTitle", "accessDenied");
                    }
                    return;
                }

                Map<String, List<String>> uriParameters = HttpUtil.getUriParameters(newValue);
                List<String> parameters = uriParameters.getOrDefault("code", new ArrayList<>());
                // For example, a value ending in "?code=" passes the contains check above but
                // yields an empty first value, so it ends in the non-retryable profile error.
                if (parameters.isEmpty() || parameters.getFirst().isEmpty()) {
                    Logger.error("PSN OAUTH Url did not contain code parameter. Url: {}", newValue);
                    showErrorDialog("couldNotGetProfileTitle", "couldNotGetProfile");
                    return;
                }

                startRedirectUrlLogin(parameters.getFirst());
            } catch (Exception e) {
                Logger.error(e, "Unknown exception while handling the pasted PSN login value");
                showErrorDialog("couldNotGetProfileTitle", "couldNotGetProfile");
            }
        });
    }

    private void initClipboardWatcher() {
        // Polls the clipboard every 750 ms without end, but only while the view is in a scene.
        // Each time it is attached, a stale token is dropped before polling restarts from the
        // beginning.
        clipboardWatcher = new Timeline(
                new KeyFrame(CLIPBOARD_POLL_INTERVAL, event -> consumeClipboardNpsso()));
        clipboardWatcher.setCycleCount(Timeline.INDEFINITE);
        sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene == null) {
                clipboardWatcher.stop();
            } else {
                dropStaleClipboardToken();
                clipboardWatcher.playFromStart();
            }
        });
    }

    private void initPsnOAuthResultHandler() {
        // loginStarted is reset here. Without a string message the callback gets null directly and
        // no dialog is shown; with one, the message is logged and a dialog shown whose OK passes
        // null.
        psnLoginViewModel.subscribe("PSN_OAUTH_ERROR_TOKEN", (key, payload) -> {
            hideLoadingPanel();
            loginStarted = false;
            if (payload.length == 0 || !(payload[0] instanceof String)) {
                Logger.error("PSN OAUTH could not request profile information. Message: unknown error");
                psnLoginCallback.accept(null);
                return;
            }

            Logger.error("PSN OAUTH could not request profile information. Message: {}", payload[0]);
            showErrorDialog("couldNotGetProfileTitle", "couldNotGetProfile");
        });

        // loginStarted is not reset here; the retryable dialog's OK resets it, so input stays
        // ignored until the user confirms.
        psnLoginViewModel.subscribe("PSN_NPSSO_REJECTED_TOKEN", (key, payload) -> {
            hideLoadingPanel();
            Logger.error("PSN login token was rejected by Sony");
            showRetryableErrorDialog("npssoRejectedTitle", "npssoRejected");
        });

        // Hides the overlay and hands the login info to the callback. A missing or
        // non-PsnLoginInfo payload does nothing further, and loginStarted stays true.
        psnLoginViewModel.subscribe("PSN_OAUTH_RESULT_TOKEN", (key, payload) -> {
            hideLoadingPanel();
            if (payload.length == 0 || !(payload[0] instanceof PsnLoginInfo psnLoginInfo)) {
                return;
            }

            psnLoginCallback.accept(psnLoginInfo);
        });
    }
}
