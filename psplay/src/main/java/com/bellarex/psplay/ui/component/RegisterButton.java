/*
 * Button-like StackPane that loads its own FXML view through mvvmFX, acting as both the FXML root
 * and the code-behind, and fills its label with the localized "register" text when the loader
 * calls initialize.
 */
package com.bellarex.psplay.ui.component;

import com.bellarex.psplay.localization.LocalizationManager;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

@SuppressWarnings("unused")
public class RegisterButton extends StackPane implements FxmlView<RegisterButtonViewModel>, Initializable {

    private final RegisterButtonViewModel registerButtonViewModel = new RegisterButtonViewModel();

    @FXML
    Label registerButtonLabel;

    public RegisterButton() {
        // Loading in the constructor injects registerButtonLabel and runs initialize, so the label
        // has its text as soon as the button exists.
        FluentViewLoader.fxmlView(RegisterButton.class).viewModel(registerButtonViewModel).codeBehind(this).root(this).load();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initRegisterButtonLabel();
    }

    private void initRegisterButtonLabel() {
        registerButtonLabel.setText(LocalizationManager.getString("register"));
    }
}
