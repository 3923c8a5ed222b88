/*
 * Broadcasts theme changes to weakly referenced listeners in registration order. Listeners already
 * garbage collected are pruned on each notify or remove. One shared instance is created on the
 * first getInstance call.
 */
package com.bellarex.psplay.ui.theme;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class ThemeManager {

    private static ThemeManager instance;

    private final List<WeakReference<ThemeChangeListener>> themeChangeListeners = new ArrayList<>();

    private ThemeManager() {

    }

    public static ThemeManager getInstance() {
        if(instance == null)
            instance = new ThemeManager();
        return instance;
    }

    public void notifyOnThemeChanged() {
        // removeIf serves as both the broadcast loop and the cleanup: the predicate calls each
        // live listener and returns false to keep it, and returns true only for cleared
        // references.
        this.themeChangeListeners.removeIf(themeChangeListenerWeakReference -> {
            ThemeChangeListener themeChangeListener = themeChangeListenerWeakReference.get();
            if(themeChangeListener == null)
                return true;

            themeChangeListener.onThemeChanged();
            return false;
        });
    }

    public void addThemeChangeListener(ThemeChangeListener listener) {
        if(listener == null)
            return;

        // There is no duplicate check, so a listener added twice gets two callbacks per notify,
        // and a single removeThemeChangeListener call drops both entries.
        this.themeChangeListeners.add(new WeakReference<>(listener));
    }

    public void removeThemeChangeListener(ThemeChangeListener listener) {
        if(listener == null)
            return;

        this.themeChangeListeners.removeIf(themeChangeListenerWeakReference -> {
            ThemeChangeListener themeChangeListener = themeChangeListenerWeakReference.get();
            return themeChangeListener == null || themeChangeListener == listener;
        });
    }
}
