/*
 * Empty mvvmFX view model that RegisterButton binds to its view.
 */
package com.bellarex.psplay.ui.component;

import de.saxsys.mvvmfx.ViewModel;

@SuppressWarnings("unused")
public class RegisterButtonViewModel implements ViewModel {
}
