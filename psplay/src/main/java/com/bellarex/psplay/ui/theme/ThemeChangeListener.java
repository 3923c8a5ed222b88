/*
 * Callback interface that ThemeManager calls on each live registered listener when
 * notifyOnThemeChanged runs.
 */
package com.bellarex.psplay.ui.theme;

public interface ThemeChangeListener {

    void onThemeChanged();
}
