/*
 * Shows a screen that guides the user through setting up router port forwarding, and turns
 * notifications from its view model into dialogs, toasts and loading-overlay text. The constructor
 * loads the FXML with this object as both root and code-behind. That load runs initialize, which
 * sets texts, wires focus and click handling, subscribes to view-model message keys and prepares
 * the collapsible details section. show() fades the view in, then starts a public-IP lookup behind
 * a loading overlay; the router button starts the mapping flow. Each subscription handler puts its
 * content into a singleton trampoline (dialog, toast or loading) and then asks OverlayManager to
 * show the matching overlay type, so the data is in place before the overlay opens.
 */
package com.bellarex.psplay.ui.view.portmapping;

import com.bellarex.portmapper.NatDevice;
import com.bellarex.portmapper.protocol.upnp.message.response.ErrorResponseMessage;
import com.bellarex.psplay.data.DiscoveredConsoles;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.ui.focus.FocusManager;
import com.bellarex.psplay.ui.focus.FocusParent;
import com.bellarex.psplay.ui.overlay.OverlayElement;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;
import com.bellarex.psplay.ui.view.loading.LoadingDataTrampoline;
import com.bellarex.psplay.ui.view.toast.ToastDataTrampoline;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.psplay.util.BrowserUtil;
import com.bellarex.psplay.util.PatternUtil;
import com.bellarex.psplay.util.SystemKeyboardUtil;
import com.bellarex.psplay.util.TextFieldUtil;
import com.bellarex.remoteplay.data.DeviceType;
import com.bellarex.remoteplay.discovery.PSDiscoveryErrorInfo;
import com.bellarex.remoteplay.discovery.PSDiscoveryModel;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.animation.AnimationTimer;
import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Works as an overlay: OverlayManager drives it through show, hide, enable and disable, and it is
 * itself the VBox root that the FXML content is loaded into.
 */
public class PortMappingView extends VBox implements FxmlView<PortMappingViewModel>, Initializable, OverlayElement {

    /**
     * Created once per view and handed to the loader, so the FXML view and this code-behind share
     * the same instance. Every subscribe call and every perform call below goes through it.
     */
    private final PortMappingViewModel portMappingViewModel;

    @FXML
    HBox homeBackButtonContainer;
    @FXML
    VBox homeBackButton;

    @FXML
    Label labelPortMappingHeader;
    @FXML
    Label homeBackButtonLabel;
    @FXML
    Label labelManualRemoteExplanation;
    @FXML
    Button configureRouterButton;
    @FXML
    ScrollPane portMappingScrollPane;

    @FXML
    Label labelPortMappingSummary;
    @FXML
    Label labelRequirementSameNetwork;
    @FXML
    Label labelRequirementConsoleOn;
    @FXML
    Label labelRequirementMayFail;

    /**
     * The header, chevron and body together form the collapsible details section, which
     * setImportantDetailsExpanded opens and closes.
     */
    @FXML
    HBox importantDetailsHeader;
    @FXML
    Label labelImportantDetailsTitle;
    @FXML
    Pane importantDetailsChevron;
    @FXML
    VBox importantDetailsBody;
    @FXML
    Label labelAttention;

    /**
     * The single source of truth for whether the details body is open. Both toggleImportantDetails
     * and the scroll timer in revealAccordionBottom read it.
     */
    private boolean importantDetailsExpanded;

    public PortMappingView() {
        portMappingViewModel = new PortMappingViewModel();

        FluentViewLoader.fxmlView(PortMappingView.class)
                .viewModel(portMappingViewModel)
                .codeBehind(this)
                .root(this)
                .resourceBundle(LocalizationManager.getResourceBundle())
                .load();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Each step only needs the injected fields, which load() has already set by this point.
        initLocalization();
        initFocusBehaviours();
        initViewModelListeners();

        initImportantDetailsAccordion();
        initPortMappingButton();
    }

    @Override
    public void show() {
        // The details section is collapsed on every show, so the view never reopens in the state
        // the user left it.
        this.setVisible(true);
        this.setDisable(false);
        setImportantDetailsExpanded(false);

        // hide() leaves opacity at 0, so this fade always starts from fully transparent.
        playFadeInAnimation(this);

        // Deferred with runLater so the focus request and overlay change run after the current
        // event has been handled and the view is visible. The loading text key is published before
        // the LOADING overlay is shown, and the result of performGetPublicIp comes back through
        // the subscriptions registered in initViewModelListeners.
        Platform.runLater(() -> {
            configureRouterButton.requestFocus();

            LoadingDataTrampoline.getInstance().publishData("getPublicIp");
            OverlayManager.getInstance().showOverlay(OverlayType.LOADING);

            portMappingViewModel.performGetPublicIp();
        });
    }

    @Override
    public void hide() {
        // Opacity is reset to 0 together with visibility, so the next playFadeInAnimation starts
        // from transparent rather than jumping in at full opacity.
        this.setVisible(false);
        this.setDisable(true);
        this.setOpacity(0);

        // Resets the view-model side each time the overlay is hidden, so the next show starts a
        // fresh flow.
        portMappingViewModel.restViewModel();
    }

    @Override
    public void enable() {
        this.setDisable(false);
    }

    @Override
    public void disable() {
        this.setDisable(true);
    }

    /**
     * Fades the node from opacity 0 to 1 over 150 ms. It does not wait for the fade to finish, so
     * show() carries on immediately.
     */
    private void playFadeInAnimation(Node node) {
        FadeTransition fadeTransition = new FadeTransition(Duration.millis(150), node);
        fadeTransition.setFromValue(0);
        fadeTransition.setToValue(1);
        fadeTransition.play();
    }

    /**
     * Every visible text is looked up by key through LocalizationManager here, in code, rather
     * than taken from the FXML.
     */
    private void initLocalization() {
        homeBackButtonLabel.setText(LocalizationManager.getString("back"));
        labelPortMappingHeader.setText(LocalizationManager.getString("internetAccess"));
        labelPortMappingSummary.setText(LocalizationManager.getString("portForwardingSetupSummary"));
        labelRequirementSameNetwork.setText(LocalizationManager.getString("portForwardingRequirementSameNetwork"));
        labelRequirementConsoleOn.setText(LocalizationManager.getString("portForwardingRequirementConsoleOn"));
        labelRequirementMayFail.setText(LocalizationManager.getString("portForwardingRequirementMayFail"));
        labelImportantDetailsTitle.setText(LocalizationManager.getString("portForwardingImportantDetailsTitle"));
        labelAttention.setText(LocalizationManager.getString("portForwardingAttentionPlain"));
        labelManualRemoteExplanation.setText(LocalizationManager.getString("internetAccessExplanation2"));
        configureRouterButton.setText(LocalizationManager.getString("configureRouter"));
    }

    private void initFocusBehaviours() {
        initBackButtonFocusBehaviour();
        initFocusManager();
    }

    /**
     * Up and down keys on the back-button container get empty handlers. A click, taken through
     * FocusManager.clicksOn on the inner button, or Enter on the container both hide the
     * PORT_MAPPING overlay.
     */
    private void initBackButtonFocusBehaviour() {
        FocusManager focusManager = FocusManager.getInstance();

        focusManager.setFocusEventForElementForKeyUpAndDown(
                homeBackButtonContainer,
                keyEvent -> {
                },
                keyEvent -> {
                });
        focusManager.setOnClickAndEnterListener(
                homeBackButtonContainer,
                FocusManager.clicksOn(
                        homeBackButton,
                        mouseEvent -> OverlayManager.getInstance().hideOverlay(OverlayType.PORT_MAPPING)
                ),
                keyEvent -> OverlayManager.getInstance().hideOverlay(OverlayType.PORT_MAPPING)
        );
    }

    private void initFocusManager() {
        FocusManager focusManager = FocusManager.getInstance();

        // Registers the three focusable controls under the PORT_MAPPING_VIEW parent. The dialog
        // buttons below pass the same parent to requestFocusForLastFocusedElementOfParent.
        focusManager.addFocusListener(FocusParent.PORT_MAPPING_VIEW, homeBackButtonContainer);
        focusManager.addFocusListener(FocusParent.PORT_MAPPING_VIEW, importantDetailsHeader);
        focusManager.addFocusListener(FocusParent.PORT_MAPPING_VIEW, configureRouterButton);
    }

    /**
     * Each subscription reacts to one string key. Handlers that read the payload check its length
     * and type first and simply return on a mismatch, so a malformed message produces no dialog at
     * all.
     */
    private void initViewModelListeners() {
        portMappingViewModel.subscribe(
                "HIDE_LOADING_PANEL",
                (key, payload) -> OverlayManager.getInstance().hideOverlay(OverlayType.LOADING));

        portMappingViewModel.subscribe(
                "SHOW_PS_NOT_FOUND",
                (key, payload) -> {
                    // Builds the manual-entry form shown when no console was found: an address
                    // field plus a checkbox choosing the device type.
                    VBox enterIpAddressContainer = new VBox();
                    enterIpAddressContainer.setAlignment(Pos.CENTER);
                    enterIpAddressContainer.setSpacing(24);
                    enterIpAddressContainer.getStyleClass().add("enterIpAddressContainer");

                    TextField ipAddressTextField = new TextField();
                    // Input is capped at 45 characters by the formatter, and the system on-screen
                    // keyboard is suppressed for this field.
                    SystemKeyboardUtil.suppressSystemKeyboard(ipAddressTextField);
                    ipAddressTextField.getStyleClass().add("ipAddressTextField");
                    ipAddressTextField.setTextFormatter(TextFieldUtil.buildLengthLimitTextFormatter(45));
                    ipAddressTextField.setPromptText(LocalizationManager.getString("ipAddress"));

                    CheckBox checkBoxIsPS5 = new CheckBox();
                    checkBoxIsPS5.setText(LocalizationManager.getString("isPS5"));
                    // Starts checked, so the checked DeviceType is used unless the user unticks
                    // it.
                    checkBoxIsPS5.setSelected(true);

                    enterIpAddressContainer.getChildren().add(ipAddressTextField);
                    enterIpAddressContainer.getChildren().add(checkBoxIsPS5);

                    // The two controls are handed to the dialog in this order, text field first,
                    // together with the form container.
                    List<DialogDataTrampoline.FocusableElement> focusableElements = new ArrayList<>();
                    DialogDataTrampoline.FocusableElement focusableElement1 = new DialogDataTrampoline.FocusableElement(ipAddressTextField);
                    DialogDataTrampoline.FocusableElement focusableElement2 = new DialogDataTrampoline.FocusableElement(checkBoxIsPS5);

                    focusableElements.add(focusableElement1);
                    focusableElements.add(focusableElement2);

                    DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
                    // Arguments in order: title key, message key, a boolean flag, the OK button,
                    // the Cancel button (which does nothing) and the dialog height.
                    dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData(
                            "psNotFoundPortForwardTitle",
                            "psNotFoundPortForward",
                            false,
                            new DialogDataTrampoline.DialogData.DialogButtonData("ok", () -> {
                                String ipAddress = ipAddressTextField.getText();
                                // The input is rejected only when all three validators fail, so
                                // anything accepted by any one of them (IP address, web URL or
                                // URL) proceeds to discovery.
                                if (
                                        !PatternUtil.validateIpAddress(ipAddress) &&
                                                !PatternUtil.validateWebURL(ipAddress) &&
                                                !PatternUtil.validateURL(ipAddress)
                                ) {
                                    // On rejection a toast is shown and discovery is not started.
                                    Platform.runLater(() -> {
                                        ToastDataTrampoline.getInstance().publishData(new ToastDataTrampoline.ToastData("enterValidIpAddress"));
                                        OverlayManager.getInstance().showOverlay(OverlayType.TOAST);
                                    });
                                } else {
                                    String psIpAddress = ipAddressTextField.getText();
                                    // A checked box maps to DeviceType.PS5; an unchecked box maps
                                    // to DeviceType.PS4.
                                    DeviceType deviceType = checkBoxIsPS5.isSelected() ? DeviceType.PS5 : DeviceType.PS4;

                                    // The loading overlay is shown before discovery starts, so it
                                    // covers the wait for the result messages.
                                    OverlayManager.getInstance().showOverlay(OverlayType.LOADING);
                                    portMappingViewModel.performDiscoverNat(psIpAddress, deviceType);
                                }
                            }),
                            new DialogDataTrampoline.DialogData.DialogButtonData("cancel", () -> {
                            }),
                            DialogDataTrampoline.DialogData.DialogHeight.LARGE));

                    // The element data is published after the dialog data and before the DIALOG
                    // overlay opens, so the dialog has both its text and its form content when it
                    // appears.
                    dialogDataTrampoline.publishElementData(new DialogDataTrampoline.DialogElementData(enterIpAddressContainer, Pos.CENTER, focusableElements));
                    OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
                });

        portMappingViewModel.subscribe(
                "SHOW_MULTIPLE_PS_FOUND",
                (key, payload) -> {
                    // Payload slot 0 must hold a DiscoveredConsoles; anything else ends the
                    // handler silently.
                    if (payload == null || payload.length < 1) {
                        return;
                    }

                    Object firstPayload = payload[0];
                    if (!(firstPayload instanceof DiscoveredConsoles discoveredConsoles)) {
                        return;
                    }

                    // The list shown is the filtered one from AppUtil, not the raw found consoles.
                    // If the filter leaves nothing, the dialog still opens with no rows and only
                    // its Cancel button.
                    List<PSDiscoveryModel> filteredDiscoveryModules = AppUtil.getFilteredDiscoveryModules(discoveredConsoles.foundConsoles());

                    VBox psDiscoveryContainer = new VBox();
                    psDiscoveryContainer.setSpacing(10);
                    psDiscoveryContainer.setAlignment(Pos.CENTER);
                    psDiscoveryContainer.getStyleClass().add("discoveryContainer");

                    List<DialogDataTrampoline.FocusableElement> focusableElements = new ArrayList<>();

                    // Builds one focusable row per console, labelled with the model's toString.
                    // Choosing a row by FocusManager click or Enter, by a direct mouse click, or
                    // by the dialog's key handler always does the same three things: close the
                    // dialog, show the loading overlay and call performDiscoverNat with that
                    // console.
                    for (PSDiscoveryModel filteredDiscoveryModule : filteredDiscoveryModules) {
                        HBox discoverModuleElement = new HBox();
                        discoverModuleElement.setFocusTraversable(true);
                        discoverModuleElement.getStyleClass().add("discoverModuleElement");

                        Label label = new Label(filteredDiscoveryModule.toString());
                        label.getStyleClass().add("discoverModuleElementLabel");
                        discoverModuleElement.getChildren().add(label);

                        FocusManager.getInstance().setOnClickAndEnterListener(
                                discoverModuleElement,
                                mouseEvent -> {
                                    OverlayManager.getInstance().hideOverlay(OverlayType.DIALOG);

                                    OverlayManager.getInstance().showOverlay(OverlayType.LOADING);
                                    portMappingViewModel.performDiscoverNat(filteredDiscoveryModule);
                                },
                                keyEvent -> {
                                    OverlayManager.getInstance().hideOverlay(OverlayType.DIALOG);

                                    OverlayManager.getInstance().showOverlay(OverlayType.LOADING);
                                    portMappingViewModel.performDiscoverNat(filteredDiscoveryModule);
                                }
                        );

                        psDiscoveryContainer.getChildren().add(discoverModuleElement);
                        discoverModuleElement.setOnMouseClicked(mouseEvent -> {
                            OverlayManager.getInstance().hideOverlay(OverlayType.DIALOG);

                            OverlayManager.getInstance().showOverlay(OverlayType.LOADING);
                            portMappingViewModel.performDiscoverNat(filteredDiscoveryModule);
                        });

                        // Pressing the mouse moves focus to the row on a later pulse, so the
                        // pressed row becomes the focused one.
                        discoverModuleElement.setOnMousePressed(mouseEvent -> Platform.runLater(discoverModuleElement::requestFocus));

                        DialogDataTrampoline.FocusableElement focusableElement = new DialogDataTrampoline.FocusableElement(
                                discoverModuleElement,
                                keyEvent -> {
                                    OverlayManager.getInstance().hideOverlay(OverlayType.DIALOG);

                                    OverlayManager.getInstance().showOverlay(OverlayType.LOADING);
                                    portMappingViewModel.performDiscoverNat(filteredDiscoveryModule);
                                });

                        focusableElements.add(focusableElement);
                    }

                    DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
                    // The second button is null, so this dialog offers only Cancel; leaving it
                    // without choosing a row starts nothing.
                    dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData(
                            "multiplePSConsolesFoundTitle",
                            "multiplePSConsolesFound",
                            false,
                            new DialogDataTrampoline.DialogData.DialogButtonData("cancel", () -> {
                            }),
                            null,
                            DialogDataTrampoline.DialogData.DialogHeight.LARGE));

                    dialogDataTrampoline.publishElementData(new DialogDataTrampoline.DialogElementData(psDiscoveryContainer, Pos.CENTER, focusableElements));
                    OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
                });

        portMappingViewModel.subscribe(
                "SHOW_PS_DISCOVERY_ERROR",
                (key, payload) -> {
                    if (payload == null || payload.length < 1) {
                        return;
                    }

                    // Payload slot 0 must be a PSDiscoveryErrorInfo; the pattern variable binds it
                    // for use below.
                    Object firstPayload = payload[0];
                    if (!(firstPayload instanceof PSDiscoveryErrorInfo psDiscoveryErrorInfo)) {
                        return;
                    }

                    // Fills the placeholder array with the error type's string form followed by
                    // the additional info, in that order.
                    String[] placeholdersTitle = new String[]{psDiscoveryErrorInfo.getErrorType().toString(), psDiscoveryErrorInfo.getAdditionalInfo()};

                    DialogDataTrampoline.getInstance().publishData(new DialogDataTrampoline.DialogData(
                            "detectionErrorOccurredTitle",
                            "detectionErrorOccurred",
                            false,
                            new DialogDataTrampoline.DialogData.DialogButtonData("ok", () -> {
                            }),
                            null,
                            placeholdersTitle,
                            DialogDataTrampoline.DialogData.DialogHeight.STANDARD));

                    OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
                });

        portMappingViewModel.subscribe(
                "SHOW_UNKNOWN_ERROR_OCCURRED",
                (key, payload) -> {
                    // Ignores the payload entirely and shows a generic toast.
                    ToastDataTrampoline.getInstance().publishData(new ToastDataTrampoline.ToastData("unknownException"));
                    OverlayManager.getInstance().showOverlay(OverlayType.TOAST);
                });

        // Changes only the loading overlay's text; the overlay that is already showing stays open.
        portMappingViewModel.subscribe(
                "SEARCHING_ROUTER",
                (key, payload) -> LoadingDataTrampoline.getInstance().publishData("searchingRouter")
        );

        // Same as above: only the loading text switches, to the configuring message.
        portMappingViewModel.subscribe(
                "PERFORM_PORT_FORWARDING",
                (key, payload) -> LoadingDataTrampoline.getInstance().publishData("configuringRouter")
        );

        portMappingViewModel.subscribe(
                "SHOW_ERROR_RESPONSE_MESSAGE",
                (key, payload) -> {
                    if (payload == null || payload.length < 1) {
                        return;
                    }

                    Object firstPayload = payload[0];
                    if (!(firstPayload instanceof ErrorResponseMessage errorResponseMessage)) {
                        return;
                    }

                    // Three placeholders: the error type, the error code and the error
                    // description, in that order.
                    String[] placeholdersTitle = new String[]{errorResponseMessage.getErrorType().toString(), errorResponseMessage.getErrorCode(), errorResponseMessage.getErrorDescription()};

                    DialogDataTrampoline.getInstance().publishData(new DialogDataTrampoline.DialogData(
                            "portForwardingErrorOccurredTitle",
                            "portForwardingErrorOccurred",
                            false,
                            new DialogDataTrampoline.DialogData.DialogButtonData("ok", () -> {
                            }),
                            null,
                            placeholdersTitle,
                            DialogDataTrampoline.DialogData.DialogHeight.LARGE));

                    OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
                });

        portMappingViewModel.subscribe(
                "SHOW_NO_NAT_DEVICE_FOUND",
                (key, payload) -> {
                    // OK just closes the dialog. Open first returns focus to the last focused
                    // control of this view, then opens a help page in the default browser.
                    DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
                    dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData(
                            "routerNotFoundTitle",
                            "routerNotFound",
                            false,
                            new DialogDataTrampoline.DialogData.DialogButtonData("ok", () -> {
                            }),
                            new DialogDataTrampoline.DialogData.DialogButtonData("open", () -> {
                                FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.PORT_MAPPING_VIEW);
                                BrowserUtil.openUrlInDefaultBrowser("https://help.example/guide/index.html#line6");
                            }),
                            DialogDataTrampoline.DialogData.DialogHeight.LARGE));

                    OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
                });

        portMappingViewModel.subscribe(
                "SHOW_MULTIPLE_NAT_DEVICE_FOUND",
                (key, payload) -> {
                    if (payload == null || payload.length < 1) {
                        return;
                    }

                    Object firstPayload = payload[0];
                    // Only the List type itself is checked. Each element is cast to NatDevice when
                    // the for loop reads it, so a list holding other types fails there with a
                    // ClassCastException.
                    if (!(firstPayload instanceof List<?>)) {
                        return;
                    }

                    //noinspection unchecked
                    List<NatDevice> natDevices = (List<NatDevice>) firstPayload;

                    VBox psDiscoveryContainer = new VBox();
                    psDiscoveryContainer.setSpacing(10);
                    psDiscoveryContainer.setAlignment(Pos.CENTER);
                    psDiscoveryContainer.getStyleClass().add("discoveryContainer");

                    List<DialogDataTrampoline.FocusableElement> focusableElements = new ArrayList<>();

                    for (NatDevice natDevice : natDevices) {
                        HBox popupListElement = new HBox();
                        popupListElement.setFocusTraversable(true);
                        popupListElement.getStyleClass().add("discoverModuleElement");

                        // Each row is labelled with the host string of the device endpoint.
                        Label label = new Label(natDevice.getDeviceEndpoint().getHostString());
                        label.getStyleClass().add("discoverModuleElementLabel");
                        popupListElement.getChildren().add(label);

                        FocusManager.getInstance().setOnClickAndEnterListener(
                                popupListElement,
                                mouseEvent -> {
                                    // Unlike the console rows, choosing a router here closes the
                                    // dialog and calls performCreatePortMapping without showing
                                    // the loading overlay from this view.
                                    OverlayManager.getInstance().hideOverlay(OverlayType.DIALOG);
                                    portMappingViewModel.performCreatePortMapping(natDevice);
                                },
                                keyEvent -> {
                                    OverlayManager.getInstance().hideOverlay(OverlayType.DIALOG);
                                    portMappingViewModel.performCreatePortMapping(natDevice);
                                }
                        );

                        psDiscoveryContainer.getChildren().add(popupListElement);
                        popupListElement.setOnMouseClicked(mouseEvent -> {
                            OverlayManager.getInstance().hideOverlay(OverlayType.DIALOG);
                            portMappingViewModel.performCreatePortMapping(natDevice);
                        });
                        popupListElement.setOnMousePressed(mouseEvent -> Platform.runLater(popupListElement::requestFocus));

                        DialogDataTrampoline.FocusableElement focusableElement = new DialogDataTrampoline.FocusableElement(
                                popupListElement,
                                keyEvent -> {
                                    OverlayManager.getInstance().hideOverlay(OverlayType.DIALOG);
                                    portMappingViewModel.performCreatePortMapping(natDevice);
                                });

                        focusableElements.add(focusableElement);
                    }

                    DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
                    dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData(
                            "multipleUpnpDevicesConsolesFoundTitle",
                            "multipleUpnpDevicesConsolesFound",
                            false,
                            new DialogDataTrampoline.DialogData.DialogButtonData("cancel", () -> {
                            }),
                            null,
                            DialogDataTrampoline.DialogData.DialogHeight.STANDARD));

                    dialogDataTrampoline.publishElementData(new DialogDataTrampoline.DialogElementData(psDiscoveryContainer, Pos.CENTER, focusableElements));
                    OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
                });

        portMappingViewModel.subscribe(
                "SHOW_IP_V6_WARNING",
                (key, payload) -> {
                    // Requires at least two slots, and both must be Boolean. They carry the
                    // success and partial-success flags through to the result handler.
                    if (payload == null || payload.length < 2) {
                        return;
                    }

                    Object firstPayload = payload[0];
                    if (!(firstPayload instanceof Boolean)) {
                        return;
                    }

                    boolean wasSuccessful = (boolean) firstPayload;

                    Object secondPayload = payload[1];
                    if (!(secondPayload instanceof Boolean)) {
                        return;
                    }

                    boolean wasPartiallySuccessful = (boolean) secondPayload;

                    DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
                    dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData(
                            "ipv6WarningTitle",
                            "ipv6Warning",
                            false,
                            new DialogDataTrampoline.DialogData.DialogButtonData("ok", () -> portMappingViewModel.performHandlingPortForwardingResult(wasSuccessful, wasPartiallySuccessful)),
                            new DialogDataTrampoline.DialogData.DialogButtonData("open", () -> {
                                FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.PORT_MAPPING_VIEW);
                                BrowserUtil.openUrlInDefaultBrowser("https://help.example/guide/index.html#line6");
                                portMappingViewModel.performHandlingPortForwardingResult(wasSuccessful, wasPartiallySuccessful);
                            }),
                            DialogDataTrampoline.DialogData.DialogHeight.LARGE));

                    OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
                });

        portMappingViewModel.subscribe(
                "SHOW_PORT_FORWARDING_SUCCESSFUL",
                (key, payload) -> {
                    DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
                    // On success, both OK and Open close the whole PORT_MAPPING overlay on a later
                    // pulse. Open launches the browser first.
                    dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData(
                            "psPortForwardedSuccessfullyTitle",
                            "psPortForwardedSuccessfully",
                            false,
                            new DialogDataTrampoline.DialogData.DialogButtonData("ok", () -> Platform.runLater(() -> OverlayManager.getInstance().hideOverlay(OverlayType.PORT_MAPPING))),
                            new DialogDataTrampoline.DialogData.DialogButtonData("open", () -> {
                                BrowserUtil.openUrlInDefaultBrowser("https://help.example/guide/index.html#line5");
                                Platform.runLater(() -> OverlayManager.getInstance().hideOverlay(OverlayType.PORT_MAPPING));
                            }),
                            DialogDataTrampoline.DialogData.DialogHeight.LARGE));

                    OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
                });

        portMappingViewModel.subscribe(
                "SHOW_PORT_FORWARDING_PARTIALLY_SUCCESSFUL",
                (key, payload) -> {
                    DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
                    // Has the same shape as the success dialog, but uses the partial-success title
                    // and message keys and a different help page.
                    dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData(
                            "psPortForwardedPartiallySuccessfullyTitle",
                            "ps4PortForwardedPartiallySuccessfully",
                            false,
                            new DialogDataTrampoline.DialogData.DialogButtonData("ok", () -> Platform.runLater(() -> OverlayManager.getInstance().hideOverlay(OverlayType.PORT_MAPPING))),
                            new DialogDataTrampoline.DialogData.DialogButtonData("open", () -> {
                                BrowserUtil.openUrlInDefaultBrowser("https://help.example/guide/index.html#line6");
                                Platform.runLater(() -> OverlayManager.getInstance().hideOverlay(OverlayType.PORT_MAPPING));
                            }),
                            DialogDataTrampoline.DialogData.DialogHeight.LARGE));

                    OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
                });

        portMappingViewModel.subscribe(
                "SHOW_PORT_FORWARDING_ERROR",
                (key, payload) -> {
                    DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
                    // Unlike the success dialogs, neither button closes the port-mapping view. The
                    // user stays on it, and Open refocuses the last control before launching the
                    // help page.
                    dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData(
                            "psPortForwardedNotSuccessfullyTitle",
                            "psPortForwardedNotSuccessfully",
                            false,
                            new DialogDataTrampoline.DialogData.DialogButtonData("ok", () -> {
                            }),
                            new DialogDataTrampoline.DialogData.DialogButtonData("open", () -> {
                                FocusManager.getInstance().requestFocusForLastFocusedElementOfParent(FocusParent.PORT_MAPPING_VIEW);
                                BrowserUtil.openUrlInDefaultBrowser("https://help.example/guide/index.html#line6");
                            }),
                            DialogDataTrampoline.DialogData.DialogHeight.LARGE));

                    OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
                });
    }

    /**
     * Up and down keys on the header get empty handlers, while a click or Enter flips the section.
     * It starts collapsed.
     */
    private void initImportantDetailsAccordion() {
        FocusManager focusManager = FocusManager.getInstance();
        focusManager.setFocusEventForElementForKeyUpAndDown(importantDetailsHeader, keyEvent -> {}, keyEvent -> {});
        focusManager.setOnClickAndEnterListener(
                importantDetailsHeader,
                mouseEvent -> toggleImportantDetails(),
                keyEvent -> toggleImportantDetails()
        );

        setImportantDetailsExpanded(false);
    }

    private void toggleImportantDetails() {
        setImportantDetailsExpanded(!importantDetailsExpanded);
    }

    /**
     * setManaged(false) removes the body from layout, so a collapsed section takes no space;
     * setVisible alone would leave a gap. The chevron turns 180 degrees when open.
     */
    private void setImportantDetailsExpanded(boolean expanded) {
        importantDetailsExpanded = expanded;

        importantDetailsBody.setVisible(expanded);
        importantDetailsBody.setManaged(expanded);

        importantDetailsChevron.setRotate(expanded ? 180 : 0);

        // Scrolling happens only on expand; collapsing leaves the scroll position where it is.
        if (expanded) {
            revealAccordionBottom();
        }
    }

    // Scrolls to the bottom over a few frames so the expanded body is visible once layout has settled
    private void revealAccordionBottom() {
        // Each animation frame calls handle. With framesLeft at 6, setVvalue(1.0) runs on frames 1
        // to 6, and the timer stops when the count reaches 0 on the sixth call.
        AnimationTimer timer = new AnimationTimer() {
            private int framesLeft = 6;

            @Override
            public void handle(long now) {
                // If the section was collapsed mid-run, the timer stops at once rather than keep
                // pulling the view to the bottom.
                if (!importantDetailsExpanded) {
                    stop();
                    return;
                }

                // 1.0 is the bottom of the ScrollPane's default vertical range of 0 to 1.
                portMappingScrollPane.setVvalue(1.0);
                framesLeft--;

                if (framesLeft <= 0) {
                    stop();
                }
            }
        };

        timer.start();
    }

    /**
     * A click or Enter on the router button does the same three things: set the loading text to
     * the finding key, show the loading overlay, then call startPortMapping. Later stages arrive
     * through the subscriptions above.
     */
    private void initPortMappingButton() {
        FocusManager focusManager = FocusManager.getInstance();
        focusManager.setOnClickAndEnterListener(
                configureRouterButton,
                mouseEvent -> {
                    LoadingDataTrampoline.getInstance().publishData("finding");
                    OverlayManager.getInstance().showOverlay(OverlayType.LOADING);
                    portMappingViewModel.startPortMapping();
                },
                keyEvent -> {
                    LoadingDataTrampoline.getInstance().publishData("finding");
                    OverlayManager.getInstance().showOverlay(OverlayType.LOADING);
                    portMappingViewModel.startPortMapping();
                });
    }
}
