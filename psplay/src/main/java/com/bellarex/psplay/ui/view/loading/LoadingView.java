/*
 * Loading overlay that shows a localized message and an optional cancel button, both taken from
 * the LoadingData held by its view model. The constructor loads the FXML with this object as both
 * root and code-behind, and that load calls initialize. initialize wires the label and the button,
 * listens to the view model's property and applies the current value straight away, so the first
 * message appears without waiting for a change. The cancel button (click or Enter) and
 * handleBackAction both run whichever cancel action was applied last. Focus goes to the cancel
 * button when it is visible, otherwise to the view itself.
 */
package com.bellarex.psplay.ui.view.loading;

import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.ui.focus.FocusManager;
import com.bellarex.psplay.ui.overlay.OverlayElement;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

public class LoadingView extends VBox implements FxmlView<LoadingViewModel>, Initializable, OverlayElement {

    /**
     * Created before the FXML load, because the loader hands this instance to the view.
     */
    private final LoadingViewModel loadingViewModel;

    @FXML
    Label loadingViewLabel;

    @FXML
    Button loadingCancelButton;

    /**
     * Mirrors the action of the last applied LoadingData; it is null while the current data is not
     * cancelable.
     */
    private Runnable cancelAction;

    public LoadingView() {
        this.loadingViewModel = new LoadingViewModel();

        FluentViewLoader.fxmlView(LoadingView.class)
                .viewModel(loadingViewModel)
                .codeBehind(this)
                .root(this)
                .resourceBundle(LocalizationManager.getResourceBundle())
                .load();

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initLoadingViewLabel();
        initCancelButton();

        initLoadingDataListener();
    }

    @Override
    public void hide() {
        setVisible(false);
        setDisable(true);
    }

    @Override
    public void show() {
        setVisible(true);
        setDisable(false);

        requestFocusForDefaultElement();
    }

    @Override
    public void enable() {
        setDisable(false);

        requestFocusForDefaultElement();
    }

    @Override
    public void disable() {
        setDisable(true);
    }

    /**
     * Returns true only when a cancel action existed and was run, so the caller can use its own
     * back handling on false.
     */
    public boolean handleBackAction() {
        if (cancelAction == null) {
            return false;
        }

        cancelAction.run();
        return true;
    }

    private void requestFocusForDefaultElement() {
        // Deferred to a later turn of the FX thread, so the button's visibility is read after any
        // changes made in the current step.
        Platform.runLater(() -> {
            if (loadingCancelButton.isVisible()) {
                loadingCancelButton.requestFocus();
            } else {
                requestFocus();
            }
        });
    }

    private void applyLoadingData(LoadingDataTrampoline.LoadingData loadingData) {
        if (loadingData == null) {
            return;
        }

        setLoadingText(loadingData.loadingLabelKey());
        setCancelAction(loadingData);
    }

    private void setLoadingText(String loadingLabelKey) {
        // An unknown key is shown as it stands; for example, a published "Connecting..." with no
        // matching entry appears literally.
        if (LocalizationManager.hasString(loadingLabelKey)) {
            loadingViewLabel.setText(LocalizationManager.getString(loadingLabelKey));
        } else {
            loadingViewLabel.setText(loadingLabelKey);
        }
    }

    private void setCancelAction(LoadingDataTrampoline.LoadingData loadingData) {
        // Read before the button is updated, so the change in cancelability can be detected below.
        boolean wasCancelable = loadingCancelButton.isVisible();
        boolean isCancelable = loadingData.isCancelable();

        cancelAction = loadingData.cancelAction();

        loadingCancelButton.setVisible(isCancelable);
        // Unmanaged, the hidden button also leaves the layout and takes up no space.
        loadingCancelButton.setManaged(isCancelable);
        if (isCancelable) {
            // The canonical constructor can carry a non-null action with a null text key, so the
            // default key is substituted here.
            String cancelButtonTextKey = loadingData.cancelButtonTextKey() == null ?
                    LoadingDataTrampoline.LoadingData.DEFAULT_CANCEL_BUTTON_TEXT_KEY : loadingData.cancelButtonTextKey();
            loadingCancelButton.setText(LocalizationManager.getString(cancelButtonTextKey));
        }

        // Focus moves only when cancelability flips on a visible view; for example, if the focused
        // button disappears, focus goes back to the view itself.
        if (wasCancelable != isCancelable && isVisible()) {
            requestFocusForDefaultElement();
        }
    }

    private void handleCancelButtonAction() {
        if (cancelAction == null) {
            return;
        }

        cancelAction.run();
    }

    private void initLoadingViewLabel() {
        loadingViewLabel.setTextAlignment(TextAlignment.CENTER);
    }

    private void initCancelButton() {
        FocusManager.getInstance().setOnClickAndEnterListener(loadingCancelButton,
                event -> handleCancelButtonAction(), event -> handleCancelButtonAction());
    }

    private void initLoadingDataListener() {
        loadingViewModel.loadingDataProperty().addListener((observable, oldValue, loadingData) -> {
            applyLoadingData(loadingData);
        });

        // Applies the value already present, initially the view model's "loading" entry, because
        // the change listener only reacts to later changes.
        applyLoadingData((LoadingDataTrampoline.LoadingData) loadingViewModel.loadingDataProperty().getValue());
    }
}
