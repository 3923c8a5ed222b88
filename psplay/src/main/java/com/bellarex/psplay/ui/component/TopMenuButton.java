/*
 * A menu button whose content comes from its FXML view, using itself as both root node and
 * code-behind, and bound to its own freshly created view model.
 */
package com.bellarex.psplay.ui.component;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;
import javafx.scene.layout.VBox;

public class TopMenuButton extends VBox implements FxmlView<TopMenuButtonViewModel>, Initializable {

    private final TopMenuButtonViewModel topMenuButtonViewModel;

    public TopMenuButton() {
        this.topMenuButtonViewModel = new TopMenuButtonViewModel();
        // Loading must happen in the constructor so the FXML children exist once the object is
        // built.
        FluentViewLoader.fxmlView(TopMenuButton.class)
                .viewModel(topMenuButtonViewModel)
                .codeBehind(this)
                .root(this)
                .load();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }
}
