/*
 * Holds no state or logic; each AboutView creates one.
 */
package com.bellarex.psplay.ui.view.about;

import de.saxsys.mvvmfx.ViewModel;

public class AboutViewModel implements ViewModel {

    public AboutViewModel() {

    }
}
