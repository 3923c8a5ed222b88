/*
 * Shows a card warning that the selected profile's PSN API token is missing or expired, loaded
 * from FXML through mvvmFX with this object as both root and code-behind. initialize sets the
 * fixed texts, wires both buttons, subscribes to profile changes and applies the view model's
 * state. refresh asks the view model whether to show the card and which wording to use. Dismiss
 * records the dismissal and refreshes, while OK opens the edit-profiles overlay. When the card
 * hides while it holds focus, focus is passed down through navigateDownHandler, and both buttons
 * are unregistered from the home-view focus manager.
 */
package com.bellarex.psplay.ui.component;

import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.preference.ProfileSelectionManager;
import com.bellarex.psplay.ui.focus.FocusManager;
import com.bellarex.psplay.ui.focus.FocusParent;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.BooleanSupplier;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;

public class PsnTokenWarningCard extends VBox implements FxmlView<PsnTokenWarningCardViewModel>, Initializable {

    private final PsnTokenWarningCardViewModel psnTokenWarningCardViewModel;

    @FXML
    Label titleLabel;
    @FXML
    Label optionalBadgeLabel;
    @FXML
    Label summaryLabel;
    @FXML
    Button dismissButton;
    @FXML
    Button okButton;

    /**
     * Returns true when it moved focus below the card; when null, moving down is treated as not
     * handled.
     */
    private BooleanSupplier navigateDownHandler;

    public PsnTokenWarningCard() {
        psnTokenWarningCardViewModel = new PsnTokenWarningCardViewModel();

        FluentViewLoader.fxmlView(PsnTokenWarningCard.class)
                .viewModel(psnTokenWarningCardViewModel)
                .codeBehind(this)
                .root(this)
                .load();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initLocalization();
        initButtons();
        initProfileChangeListener();
        refresh();
    }

    public void setNavigateDownHandler(BooleanSupplier navigateDownHandler) {
        this.navigateDownHandler = navigateDownHandler;
    }

    /**
     * Returns false when the card is hidden, so the caller can focus something else.
     */
    public boolean requestFocusOnFirstButton() {
        if (!isVisible()) return false;
        dismissButton.requestFocus();
        return true;
    }

    public void refresh() {
        boolean visible = psnTokenWarningCardViewModel.isWarningVisible();
        if (visible) {
            // The texts are changed only when the card will be shown.
            applyText(psnTokenWarningCardViewModel.isTokenMissing());
        }
        applyVisibility(visible);
    }

    private void applyText(boolean tokenMissing) {
        titleLabel.setText(LocalizationManager.getString(
                tokenMissing ? "psnTokenMissingWarningTitle" : "psnTokenExpiredWarningTitle"));
        summaryLabel.setText(LocalizationManager.getString(
                tokenMissing ? "psnTokenMissingWarningSummary" : "psnTokenExpiredWarningSummary"));
    }

    private void applyVisibility(boolean visible) {
        // Does nothing when the visibility is unchanged, so the hide steps run only on a change
        // from visible to hidden.
        if (isVisible() == visible) return;

        if (!visible) {
            // Focus is moved out before setVisible(false), so it does not stay on a node that is
            // about to be hidden.
            if (isFocusInsideCard()) {
                navigateDown();
            }
            FocusManager focusManager = FocusManager.getInstance();
            focusManager.tryToRemoveFocusListener(FocusParent.HOME_VIEW, dismissButton);
            focusManager.tryToRemoveFocusListener(FocusParent.HOME_VIEW, okButton);
        }

        setVisible(visible);
        setManaged(visible);
    }

    /**
     * Walks up the parent chain from the scene's focus owner; it returns false when the card is in
     * no scene or nothing has focus.
     */
    private boolean isFocusInsideCard() {
        Scene scene = getScene();
        if (scene == null) return false;

        Node focusOwner = scene.getFocusOwner();
        while (focusOwner != null) {
            if (focusOwner == this) return true;
            focusOwner = focusOwner.getParent();
        }
        return false;
    }

    private boolean navigateDown() {
        return navigateDownHandler != null && navigateDownHandler.getAsBoolean();
    }

    private void handleDismiss() {
        psnTokenWarningCardViewModel.dismissWarning();
        refresh();
    }

    private void handleOk() {
        OverlayManager.getInstance().showOverlay(OverlayType.EDIT_PROFILES);
    }

    private void initLocalization() {
        optionalBadgeLabel.setText(LocalizationManager.getString("psnTokenExpiredWarningBadge"));
        dismissButton.setText(LocalizationManager.getString("dismiss"));
        okButton.setText(LocalizationManager.getString("ok"));
    }

    private void initButtons() {
        // Each button is the other's sibling, so Left or Right moves focus between Dismiss and OK.
        initButton(dismissButton, okButton, this::handleDismiss);
        initButton(okButton, dismissButton, this::handleOk);
    }

    private void initButton(Button button, Button sibling, Runnable action) {
        FocusManager.getInstance().addFocusListener(FocusParent.HOME_VIEW, button);

        button.setOnMouseClicked(e -> {
            button.requestFocus();
            action.run();
        });

        button.setOnKeyPressed(e -> {
            KeyCode kc = e.getCode();
            if (kc == KeyCode.LEFT || kc == KeyCode.RIGHT) {
                sibling.requestFocus();
                e.consume();
            } else if (kc == KeyCode.DOWN) {
                if (navigateDown()) {
                    e.consume();
                }
            } else if (kc == KeyCode.ENTER) {
                e.consume();
                action.run();
            }
        });
    }

    private void initProfileChangeListener() {
        ProfileSelectionManager.getInstance().addChangeListener(this::refresh);
    }
}
