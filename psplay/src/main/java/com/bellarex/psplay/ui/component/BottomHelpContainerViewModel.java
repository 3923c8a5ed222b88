/*
 * Empty view model so the view can be loaded with mvvmFX.
 */
package com.bellarex.psplay.ui.component;

import de.saxsys.mvvmfx.ViewModel;

public class BottomHelpContainerViewModel implements ViewModel {
}
