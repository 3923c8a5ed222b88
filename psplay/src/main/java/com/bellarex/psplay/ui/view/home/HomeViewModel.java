/*
 * Empty mvvmFX view model that HomeView creates and passes to its FXML loader; it holds no state
 * or logic.
 */
package com.bellarex.psplay.ui.view.home;

import de.saxsys.mvvmfx.ViewModel;

public class HomeViewModel implements ViewModel {

}
