/*
 * Empty view model that pairs with TopMenuButton.
 */
package com.bellarex.psplay.ui.component;

import de.saxsys.mvvmfx.ViewModel;

public class TopMenuButtonViewModel implements ViewModel {
}
