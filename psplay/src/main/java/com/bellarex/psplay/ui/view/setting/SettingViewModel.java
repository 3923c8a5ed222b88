/*
 * An mvvmFX view model that holds no state or commands.
 */
package com.bellarex.psplay.ui.view.setting;

import de.saxsys.mvvmfx.ViewModel;

public class SettingViewModel implements ViewModel {
}
