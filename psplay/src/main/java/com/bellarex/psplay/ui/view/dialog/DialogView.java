/*
 * Shows a modal popup whose content comes from DialogViewModel, which mvvmfx wires in while
 * loading the FXML into this VBox. A change of the view model's dialog data sets the title, text,
 * cancelable style, both answer buttons and the size class. A change of its element data puts one
 * custom node into the content stack and wires keyboard focus between that node's focusable
 * elements and the answer buttons. The alert box size is recomputed on every layout pass and on
 * every width or height change, from the window size, the size class and the measured content. The
 * focus listener registered in initialize is keyed by the remote flag, and dispose must remove it
 * under the same key.
 */
package com.bellarex.psplay.ui.view.dialog;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.ui.focus.FocusManager;
import com.bellarex.psplay.ui.focus.FocusParent;
import com.bellarex.psplay.ui.overlay.OverlayElement;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline.DialogData;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline.DialogElementData;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline.FocusableElement;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import oshi.PlatformEnum;

public class DialogView extends VBox implements FxmlView<DialogViewModel>, Initializable, OverlayElement {
    /**
     * Built before the FXML load so the loader can bind it; its constructor already registers with
     * DialogDataTrampoline, so dispose is needed to detach it.
     */
    private final DialogViewModel dialogViewModel;

    @FXML
    VBox dialogAlertBox;

    @FXML
    Label dialogTitle;

    @FXML
    Label dialogText;

    @FXML
    ScrollPane dialogTextScrollPane;

    @FXML
    VBox dialogContentContainer;

    @FXML
    VBox customComponentContainer;

    @FXML
    HBox dialogButtonRow;

    @FXML
    Button negativeButton;

    @FXML
    Button positiveButton;

    // Space kept free between the popup and the window edge on each side.
    private static final double WINDOW_MARGIN = 40.0;
    // Floor height of the popup, capped by the height the window leaves.
    private static final double MIN_HEIGHT = 165.0;
    // Fraction of the window width the popup can use, clamped by the size class.
    private static final double WIDTH_SCALE = 0.5;
    // Vertical scrollbar width, used to re-measure the content once it overflows the scroll pane.
    private static final double SCROLL_BAR_ALLOWANCE = 18.0;
    // macOS counterparts of the values above.
    private static final double MAC_WINDOW_MARGIN = 32.0;
    private static final double MAC_MIN_HEIGHT    = 140.0;
    private static final double MAC_WIDTH_SCALE   = 0.42;

    /**
     * Added to this view's own style class list while the current dialog data is cancelable.
     */
    private static final String CANCELABLE_STYLE_CLASS = "cancelable";
    /**
     * Evaluated once when the class loads, so every instance uses the same set of constants.
     */
    private static final boolean IS_MAC = PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM);

    /**
     * Replaced whenever new dialog data arrives; until then it is the STANDARD class, which
     * reaches the default branch of sizeClassOf.
     */
    private SizeClass sizeClass;

    public DialogView() {
        this(false);
    }

    public DialogView(boolean isForRemoteView) {
        // Set before the load because the load runs initialize, and a layout or size change from
        // then on calls recalculateSize, which reads this field.
        this.sizeClass = sizeClassOf(DialogData.DialogHeight.STANDARD);
        this.dialogViewModel = new DialogViewModel(isForRemoteView);
        FluentViewLoader.fxmlView(DialogView.class)
                        .viewModel(dialogViewModel)
                        .codeBehind(this)
                        .root(this)
                        .resourceBundle(LocalizationManager.getResourceBundle())
                        .load();
    }


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Title and button row never shrink below their preferred height; the scroll pane may
        // shrink freely, its height is set by recalculateSize()
        dialogTitle.setMinHeight(Region.USE_PREF_SIZE);
        dialogButtonRow.setMinHeight(Region.USE_PREF_SIZE);
        dialogTextScrollPane.setMinHeight(0);
        // Starts unmanaged so an empty container takes no row or spacing in the content stack; the
        // element listener manages it only while it holds a node.
        customComponentContainer.setManaged(false);
        initSizeListener();
        initDialogDataListener();
        initDialogElementDataListener();
        initScrollBarFocusBehaviour();
        initAnswerFocusBehaviour();
        initFocusBehaviour();
    }

    public void dispose() {
        dialogViewModel.dispose();
        // Must match the key used in initScrollBarFocusBehaviour, otherwise the listener
        // registered there stays in FocusManager.
        FocusParent focusParent = dialogViewModel.isForRemoteView() ? FocusParent.REMOTE_DIALOG_VIEW : FocusParent.DIALOG_VIEW;
        FocusManager.getInstance().removeFocusListener(focusParent);
    }

    public void handleFocus() {
        handleRequestFocus();
    }

    @Override
    public void show() {
        // Made visible and enabled before focus is requested, because a hidden or disabled node
        // cannot take focus.
        setVisible(true);
        setDisable(false);
        playFadeInAnimation();
        handleRequestFocus();
    }

    @Override
    public void hide() {
        setVisible(false);
        setDisable(true);
        // Resets opacity so the next show fades in from fully transparent.
        setOpacity(0);
        // Changing this to null fires the element listener, which empties the custom container;
        // nothing fires when it was already null.
        dialogViewModel.dialogElementDataProperty().setValue(null);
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
    protected void layoutChildren() {
        // Size the alert box from the current width/height before the children are laid out.
        recalculateSize();
        super.layoutChildren();
    }

    private void handleRequestFocus() {
        // The first element flagged with focus() wins; without one the positive button gets focus,
        // even when that button has been hidden for lack of data.
        DialogElementData dialogElementData = dialogViewModel.dialogElementDataProperty().getValue();
        if (hasNoCustomFocusElements(dialogElementData)) {
            positiveButton.requestFocus();
            return;
        }

        for (FocusableElement focusableElement : dialogElementData.focusableElements()) {
            if (focusableElement.focus()) {
                focusableElement.node().requestFocus();
                return;
            }
        }

        positiveButton.requestFocus();
    }

    private boolean hasNoCustomFocusElements(DialogElementData dialogElementData) {
        // A null data object, a null list and an empty list all count as having no custom focus
        // targets.
        return dialogElementData == null
                || dialogElementData.focusableElements() == null
                || dialogElementData.focusableElements().isEmpty();
    }

    private void clearCustomComponentContainer() {
        customComponentContainer.getChildren().clear();
        // No managed child leaves the container unmanaged until the next dialog element arrives,
        // otherwise its empty VBox would still occupy a row of the content stack
        customComponentContainer.setManaged(false);
    }

    private void playFadeInAnimation() {
        // Fades this whole view from 0 to 1 over 150 ms, starting from the opacity that hide left.
        var fadeTransition = new FadeTransition(Duration.millis(150), this);
        fadeTransition.setFromValue(0D);
        fadeTransition.setToValue(1D);
        fadeTransition.play();
    }

    /**
     * Re-derives the whole dialog size from the current size of this view and sets everything
     * explicitly. The width follows the window, clamped by the size class. The height is the
     * room the content needs, kept between the minimum height and the cap of the size class
     * and the window. When the content does not fit, the scroll pane takes the remainder.
     */
    private void recalculateSize() {
        double margin         = IS_MAC ? MAC_WINDOW_MARGIN : WINDOW_MARGIN;
        double availableWidth  = getWidth()  - 2 * margin;
        double availableHeight = getHeight() - 2 * margin;
        // Skips the pass while this view has no size yet, for example before the first layout, or
        // when the window is smaller than the margins; the previous sizes then stay.
        if (availableWidth <= 0 || availableHeight <= 0) return;

        double widthScale = IS_MAC ? MAC_WIDTH_SCALE : WIDTH_SCALE;
        // Example on a non-mac 1280 by 800 window with the STANDARD class (480, 580, 440): half of
        // 1280 is 640, which clamps to 580; the available 1200 does not lower it.
        double wantedWidth = Math.min(sizeClass.maxWidth(),
                Math.max(sizeClass.minWidth(), getWidth() * widthScale));
        // The room in the window wins over the class minimum, so on a narrow window the popup may
        // be narrower than minWidth.
        double width = Math.min(availableWidth, wantedWidth);

        dialogAlertBox.setMinWidth(width);
        dialogAlertBox.setMaxWidth(width);

        Insets boxPadding   = dialogAlertBox.getInsets();
        Insets scrollPanePadding = dialogTextScrollPane.getInsets();
        double innerWidth   = width - boxPadding.getLeft() - boxPadding.getRight();
        // Everything but the scroll content: both paddings, two spacing gaps, the title and the
        // button row measured at the inner width, rounded up so fractional pixels never leave the
        // content short.
        double chromeHeight = Math.ceil(
                        boxPadding.getTop() + boxPadding.getBottom()
                                + scrollPanePadding.getTop() + scrollPanePadding.getBottom()
                                + 2 * dialogAlertBox.getSpacing()
                                + dialogTitle.prefHeight(innerWidth)
                                + dialogButtonRow.prefHeight(innerWidth));
        double contentHeight = measureContentHeight(innerWidth);

        double maxHeight      = Math.min(availableHeight, sizeClass.maxHeight());
        // The floor is capped by maxHeight so it can never exceed the cap; with only 120 px
        // available both become 120.
        double minHeight      = Math.min(maxHeight, IS_MAC ? MAC_MIN_HEIGHT : MIN_HEIGHT);
        // Continuing the example with 150 px of chrome and 400 px of content: maxHeight is
        // min(720, 440) = 440, and 550 is capped to 440, leaving a 290 px viewport.
        double idealHeight    = Math.max(minHeight, Math.min(maxHeight, chromeHeight + contentHeight));

        // The scroll pane fills whatever of the alert box the fixed children (title, button row)
        // leave free.
        double scrollViewport = Math.max(0, idealHeight - chromeHeight);
        // Min, pref and max are set to one value so the parent VBox cannot stretch or shrink the
        // box.
        dialogAlertBox.setMinHeight(idealHeight);
        dialogAlertBox.setPrefHeight(idealHeight);
        dialogAlertBox.setMaxHeight(idealHeight);
        dialogTextScrollPane.setPrefViewportHeight(scrollViewport);
        // When the content overflows, the vertical scrollbar takes width from it, so wrapped text
        // grows taller; it is therefore measured again at the width less the scrollbar allowance.
        dialogContentContainer.setMinHeight(contentHeight <= scrollViewport
                ? contentHeight
                : measureContentHeight(innerWidth - SCROLL_BAR_ALLOWANCE));
    }

    /**
     * The height the dialog content needs at the given width, from the managed children's
     * preferred heights plus the spacing between them.
     */
    private double measureContentHeight(double width) {
        // Unmanaged children, such as a hidden text label or an empty custom container, add
        // neither height nor a spacing gap; no managed child gives 0.
        double contentHeight  = 0;
        int    managedChildren = 0;
        for (var child : dialogContentContainer.getChildren()) {
            if (!child.isManaged()) continue;
            contentHeight += child.prefHeight(width);
            ++managedChildren;
        }
        // Example: managed children of 60 and 100 px with 10 px spacing give 60 + 100 + 10 = 170.
        return Math.ceil(contentHeight
                + dialogContentContainer.getSpacing() * Math.max(0, managedChildren - 1));
    }

    /**
     * Arguments are minWidth, maxWidth, maxHeight; any height other than SMALL or LARGE takes the
     * default branch.
     */
    private static SizeClass sizeClassOf(DialogData.DialogHeight dialogHeight) {
        if (IS_MAC) {
            return switch (dialogHeight) {
                case SMALL -> new SizeClass(360, 420, 260);
                case LARGE -> new SizeClass(460, 560, 520);
                default -> new SizeClass(400, 480, 380);
            };
        }
        return switch (dialogHeight) {
            case SMALL -> new SizeClass(420, 500, 300);
            case LARGE -> new SizeClass(560, 700, 620);
            default -> new SizeClass(480, 580, 440);
        };
    }

    private void setLocalizationTextForPopup(DialogData dialogData) {
        setDialogTitle(dialogData);
        setDialogText(dialogData);
    }

    private void setDialogTitle(DialogData dialogData) {
        // With placeholders the localized string is used as a String.format pattern; a pattern
        // that does not match them throws IllegalArgumentException and the raw string is shown
        // instead.
        if (dialogData.dialogTitlePlaceHolders() != null) {
            String dialogTitle = LocalizationManager.getString(dialogData.dialogTitleKey());
            try {
                String formattedDialogTitle = String.format(dialogTitle, (Object[]) dialogData.dialogTitlePlaceHolders());
                this.dialogTitle.setText(formattedDialogTitle);
            } catch (IllegalArgumentException e) {
                this.dialogTitle.setText(dialogTitle);
            }
        } else {
            this.dialogTitle.setText(LocalizationManager.getString(dialogData.dialogTitleKey()));
        }
    }

    private void setDialogText(DialogData dialogData) {
        String dialogTextKey = dialogData.dialogTextKey();
        // A null key hides the label and drops it from layout, so it takes no space in the dialog.
        if (dialogTextKey == null) {
            dialogText.setText("");
            dialogText.setVisible(false);
            dialogText.setManaged(false);
            return;
        }
        dialogText.setVisible(true);
        dialogText.setManaged(true);

        if (dialogData.dialogTextPlaceHolders() != null) {
            String dialogText = LocalizationManager.getString(dialogTextKey);
            try {
                String formattedDialogText = String.format(dialogText, (Object[]) dialogData.dialogTextPlaceHolders());
                this.dialogText.setText(formattedDialogText);
            } catch (IllegalArgumentException e) {
                this.dialogText.setText(dialogText);
            }
        } else {
            this.dialogText.setText(LocalizationManager.getString(dialogTextKey));
        }
    }

    private void setIsCancelable(DialogData dialogData) {
        if (dialogData.isCancelable()) {
            // The style class list accepts duplicates, so the check keeps the class from being
            // added twice; removeAll drops every copy.
            if (getStyleClass().contains(CANCELABLE_STYLE_CLASS)) return;
            getStyleClass().add(CANCELABLE_STYLE_CLASS);
        } else {
            getStyleClass().removeAll(CANCELABLE_STYLE_CLASS);
        }
    }


    private void setPositiveButtonValue(DialogData dialogData) {
        DialogData.DialogButtonData positiveButtonData = dialogData.positiveButtonData();
        // Without button data the button is hidden and unmanaged, so the row lays out as if it
        // were absent.
        if (positiveButtonData == null) {
            positiveButton.setVisible(false);
            positiveButton.setManaged(false);
            return;
        }

        positiveButton.setVisible(true);
        positiveButton.setManaged(true);
        positiveButton.setText(LocalizationManager.getString(positiveButtonData.buttonTextKey()));
        // Click and Enter do the same thing: the dialog overlay is hidden first, then the caller's
        // handler runs, so anything the handler opens comes after the close.
        FocusManager.getInstance().setOnClickAndEnterListener(positiveButton, mouseEvent -> {
            OverlayManager.getInstance().hideOverlay(OverlayType.DIALOG);
            positiveButtonData.eventHandler().run();
        }, keyEvent -> {
            OverlayManager.getInstance().hideOverlay(OverlayType.DIALOG);
            positiveButtonData.eventHandler().run();
        });
    }


    private void setNegativeButton(DialogData dialogData) {
        DialogData.DialogButtonData negativeButtonData = dialogData.negativeButtonData();
        // Same handling as the positive button: absent data hides and unmanages it, present data
        // sets its text and close-then-run listeners.
        if (negativeButtonData == null) {
            negativeButton.setVisible(false);
            negativeButton.setManaged(false);
            return;
        }

        negativeButton.setVisible(true);
        negativeButton.setManaged(true);
        negativeButton.setText(LocalizationManager.getString(negativeButtonData.buttonTextKey()));
        FocusManager.getInstance().setOnClickAndEnterListener(negativeButton, mouseEvent -> {
            OverlayManager.getInstance().hideOverlay(OverlayType.DIALOG);
            negativeButtonData.eventHandler().run();
        }, keyEvent -> {
            OverlayManager.getInstance().hideOverlay(OverlayType.DIALOG);
            negativeButtonData.eventHandler().run();
        });
    }

    /**
     * Switches to the size class of the requested height and recalculates immediately. Only the
     * reference is replaced here, nothing stores sizes of the previous class.
     */
    private void setSize(DialogData dialogData) {
        this.sizeClass = sizeClassOf(dialogData.dialogHeight());
        recalculateSize();
    }


    /**
     * The index is captured so UP and DOWN are computed afresh on each key press, taking into
     * account elements hidden or shown since wiring; UP yields null above the first visible
     * element.
     */
    private void handleCustomComponentsFocusChangeEvents(final List<FocusableElement> focusableElements, int i, FocusableElement focusableElement) {
        FocusManager.getInstance().setFocusElementSuppliersForKeyUpAndDown(
                focusableElement.node(),
                () -> showingBefore(focusableElements, i),
                // Steps down to the next visible element, or to the positive button when there is none.
                () -> {
                    Node below = showingAfter(focusableElements, i);
                    return below != null ? below : positiveButton;
                },
                new FocusManager.KeyEventHandler(
                        KeyCode.ENTER, focusableElement.enterKeyEventHandler()
                )
        );
    }

    /**
     * Nearest visible element above {@code index}. A hidden element sits idle in the list,
     * so the keyboard steps over it instead of landing on dead space.
     */
    private static Node showingBefore(List<FocusableElement> focusableElements, int index) {
        // The index may equal the list size, which starts the search at the last element; null
        // means no visible element above.
        for (int j = index - 1; j >= 0; j--) {
            Node node = focusableElements.get(j).node();
            if (isShowing(node)) return node;
        }
        return null;
    }

    /**
     * Null when no visible element follows; the DOWN supplier then falls back to the positive
     * button.
     */
    private static Node showingAfter(List<FocusableElement> focusableElements, int index) {
        for (int j = index + 1; j < focusableElements.size(); j++) {
            Node node = focusableElements.get(j).node();
            if (isShowing(node)) return node;
        }
        return null;
    }

    /**
     * True when the node and all of its ancestors are visible.
     */
    private static boolean isShowing(Node node) {
        // Walks up to the root, so an element inside a hidden container counts as hidden; managed
        // state and scene membership are not checked.
        for (Node n = node; n != null; n = n.getParent()) {
            if (!n.isVisible()) return false;
        }
        return true;
    }

    private void handleScrollPaneBehaviour(List<FocusableElement> focusableElements, int i, FocusableElement focusableElement) {
        focusableElement.node().focusedProperty().addListener((observableValue, oldValue, newValue) -> {
            if (newValue) {
                // Spreads the scroll position by index: with four elements, focus on 0, 1, 2 and 3
                // gives 0, 0.25, 0.5 and 1.
                double value = 1D / (double) focusableElements.size();
                final double newScrollValue;

                // The last element is forced to 1 so the bottom of the content is always reached.
                if (i == focusableElements.size() - 1) {
                    newScrollValue = 1D;
                } else {
                    newScrollValue = Math.min(1D, value * i);
                }

                // Scroll once the pending events have been processed.
                Platform.runLater(() -> dialogTextScrollPane.setVvalue(newScrollValue));
            }
        });
    }

    private void initSizeListener() {
        // Catches size changes between layout passes; layoutChildren also recalculates, so both
        // paths give the same result.
        widthProperty().addListener((observable, oldValue, newValue) -> recalculateSize());
        heightProperty().addListener((observable, oldValue, newValue) -> recalculateSize());
    }

    private void initDialogDataListener() {
        dialogViewModel.dialogDataProperty().addListener((observableValue, oldValue, newValue) -> {
            // Null is ignored, so the previous texts, buttons and size remain.
            if (newValue == null) return;

            setLocalizationTextForPopup(newValue);
            setIsCancelable(newValue);
            setPositiveButtonValue(newValue);
            setNegativeButton(newValue);
            // Runs last so recalculateSize measures the new title and button row.
            setSize(newValue);
        });
    }

    private void initDialogElementDataListener() {
        dialogViewModel.dialogElementDataProperty().addListener((observableValue, oldValue, newValue) -> {
            // Runs on every change, including null, so the old node is removed before a new one is
            // added.
            clearCustomComponentContainer();
            if (newValue == null) return;

            Node element = newValue.element();
            List<FocusableElement> focusableElements = newValue.focusableElements();

            customComponentContainer.getChildren().add(element);
            customComponentContainer.setManaged(true);
            customComponentContainer.setAlignment(newValue.parentAlignment());
            // Applies styles now so the new node's preferred height, measured during
            // recalculateSize, includes its CSS sizes.
            customComponentContainer.applyCss();
            recalculateSize();

            if (hasNoCustomFocusElements(newValue)) {
                return;
            }

            // Each element gets UP and DOWN suppliers; scrolling on focus is wired only when there
            // are two or more elements.
            for (int i = 0; i < focusableElements.size(); i++) {
                FocusableElement focusableElement = focusableElements.get(i);
                handleCustomComponentsFocusChangeEvents(focusableElements, i, focusableElement);

                if (focusableElements.size() > 1) {
                    // keep the focused element scrolled into view
                    handleScrollPaneBehaviour(focusableElements, i, focusableElement);
                }

                if (focusableElement.focusPositiveButton()) {
                    // Consuming DOWN in this filter keeps it from reaching the node's handlers and
                    // sends focus straight to the positive button.
                    focusableElement.node().addEventFilter(KeyEvent.KEY_PRESSED, keyEvent -> {
                        if (keyEvent.getCode().equals(KeyCode.DOWN)) {
                            positiveButton.requestFocus();
                            keyEvent.consume();
                        }
                    });
                }

            }
        });
    }

    /**
     * UP on an answer button moves the focus back to the last visible custom element of the
     * dialog body, if there is one.
     */
    private void initAnswerFocusBehaviour() {
        wireStepUpFromAnswer(positiveButton);
        wireStepUpFromAnswer(negativeButton);
    }

    private void wireStepUpFromAnswer(Button answer) {
        answer.addEventFilter(KeyEvent.KEY_PRESSED, keyEvent -> {
            // Any other key passes through unchanged; with no visible custom element, UP is also
            // left for the default traversal.
            if (!KeyCode.UP.equals(keyEvent.getCode())) return;

            Node last = lastShowingCustomElement();
            if (last == null) return;

            last.requestFocus();
            keyEvent.consume();
        });
    }

    private Node lastShowingCustomElement() {
        DialogElementData dialogElementData = dialogViewModel.dialogElementDataProperty().getValue();
        if (hasNoCustomFocusElements(dialogElementData)) return null;

        List<FocusableElement> focusableElements = dialogElementData.focusableElements();
        // Passing the list size makes the search begin at the last element.
        return showingBefore(focusableElements, focusableElements.size());
    }

    private void initScrollBarFocusBehaviour() {
        FocusParent focusParent = dialogViewModel.isForRemoteView() ? FocusParent.REMOTE_DIALOG_VIEW : FocusParent.DIALOG_VIEW;

        // Whenever the scroll pane itself gains focus, focus is forwarded to the first custom
        // element, even if it is hidden, or to the positive button, so the pane never keeps it.
        FocusManager.getInstance().addFocusListener(focusParent, dialogTextScrollPane, (observableValue, oldValue, newValue) -> {
            if (!newValue) return;

            DialogElementData dialogElementData = dialogViewModel.dialogElementDataProperty().getValue();
            if (hasNoCustomFocusElements(dialogElementData)) {
                positiveButton.requestFocus();
                return;
            }

            dialogElementData.focusableElements().getFirst().node().requestFocus();
        });
    }

    private void initFocusBehaviour() {
        // Only the remote view takes focus at start; runLater defers the request until loading has
        // finished.
        if (!dialogViewModel.isForRemoteView()) return;

        Platform.runLater(() -> positiveButton.requestFocus());
    }

    /**
     * Width bounds and height cap of a dialog. The real height is derived from content and
     * window size in {@link #recalculateSize()}.
     */
    private record SizeClass(double minWidth, double maxWidth, double maxHeight) {}

}
