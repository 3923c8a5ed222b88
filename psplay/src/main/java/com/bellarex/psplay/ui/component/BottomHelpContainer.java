/*
 * Builds the bottom help bar from its FXML through mvvmFX, using this object as both the root node
 * and the code-behind. Loading injects the labels and the container, then calls initialize.
 * Initialization runs three steps in order. It adds a macOS style class to the bar, sets
 * upper-cased localized texts on the labels, and hides the fullscreen hint when borderless
 * fullscreen mode is on in preferences.
 */
package com.bellarex.psplay.ui.component;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.preference.PreferenceManager;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import oshi.PlatformEnum;

public class BottomHelpContainer extends HBox implements FxmlView<BottomHelpContainerViewModel>, Initializable {

    private final BottomHelpContainerViewModel bottomHelpContainerViewModel;

    @FXML
    Label bottomDemoLabel;
    @FXML
    Label bottomHelpButtonLabel0;
    @FXML
    Label bottomHelpButtonLabel1;
    @FXML
    Label bottomHelpButtonLabel2;
    @FXML
    Label bottomHelpButtonLabel3;
    @FXML
    HBox fullscreenContainer;

    public BottomHelpContainer() {
        bottomHelpContainerViewModel = new BottomHelpContainerViewModel();

        // The view model has to exist before loading because it is handed to the loader. The @FXML
        // fields are filled during load, so any code that reads them runs from initialize and not
        // from the constructor.
        FluentViewLoader.fxmlView(BottomHelpContainer.class)
            .viewModel(bottomHelpContainerViewModel)
            .codeBehind(this)
            .root(this)
            .load();
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        init();
    }

    private void init() {
        initContainer();
        initLabels();
        initFullscreenVisibility();
    }

    private void initContainer() {
        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            getStyleClass().add("mac");
        }
    }

    private void initLabels() {
        // Locale.ROOT keeps the upper-casing the same on every default locale, so no
        // locale-specific case rules apply.
        bottomDemoLabel.setText(LocalizationManager.getString("demoVersionLabel").toUpperCase(Locale.ROOT));
        bottomHelpButtonLabel0.setText(LocalizationManager.getString("exitPSPlay").toUpperCase(Locale.ROOT));
        bottomHelpButtonLabel1.setText(LocalizationManager.getString("fullscreen").toUpperCase(Locale.ROOT));
        bottomHelpButtonLabel2.setText(LocalizationManager.getString("confirm").toUpperCase(Locale.ROOT));
        bottomHelpButtonLabel3.setText(LocalizationManager.getString("back").toUpperCase(Locale.ROOT));
    }

    private void initFullscreenVisibility() {
        // The fullscreen hint stays shown unless borderless fullscreen mode is enabled.
        if (!PreferenceManager.getInstance().useBorderlessFullscreenMode()) {
            return;
        }

        // Both flags are cleared so that the hidden hint also gives up its space in the HBox
        // layout.
        fullscreenContainer.setVisible(false);
        fullscreenContainer.setManaged(false);
    }
}
