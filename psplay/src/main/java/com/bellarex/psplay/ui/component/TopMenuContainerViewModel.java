/*
 * Empty mvvmFX view model that holds no state or behaviour.
 */
package com.bellarex.psplay.ui.component;

import de.saxsys.mvvmfx.ViewModel;

public class TopMenuContainerViewModel implements ViewModel {
}
