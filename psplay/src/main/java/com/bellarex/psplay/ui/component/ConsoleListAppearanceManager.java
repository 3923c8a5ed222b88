/*
 * Lazily created singleton that passes console-list appearance changes on to registered listeners.
 * Listeners are held through weak references, so a listener that is no longer strongly reachable
 * drops out without removeListener. Cleared references are pruned during add, remove and notify.
 * Nothing here is synchronized.
 */
package com.bellarex.psplay.ui.component;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ConsoleListAppearanceManager {

    private static ConsoleListAppearanceManager INSTANCE;

    private final List<WeakReference<ConsoleListAppearanceListener>> listeners = new ArrayList<>();

    private ConsoleListAppearanceManager() {
    }

    public static ConsoleListAppearanceManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ConsoleListAppearanceManager();
        }
        return INSTANCE;
    }

    public void addListener(ConsoleListAppearanceListener listener) {
        if (listener == null) {
            return;
        }

        // Duplicates are checked by identity, so the same listener object is registered at most
        // once.
        cleanupNullListeners();
        for (WeakReference<ConsoleListAppearanceListener> ref : listeners) {
            if (ref.get() == listener) {
                return;
            }
        }

        listeners.add(new WeakReference<>(listener));
    }

    public void removeListener(ConsoleListAppearanceListener listener) {
        if (listener == null) {
            // A null argument only prunes cleared references.
            cleanupNullListeners();
            return;
        }

        Iterator<WeakReference<ConsoleListAppearanceListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ConsoleListAppearanceListener current = iterator.next().get();
            // One pass removes every entry that matches by identity, along with any cleared
            // reference.
            if (current == null || current == listener) {
                iterator.remove();
            }
        }
    }

    public void notifyAppearanceChanged() {
        // Live listeners are copied first, so a callback that adds or removes listeners does not
        // modify the list being iterated.
        List<ConsoleListAppearanceListener> currentListeners = new ArrayList<>(listeners.size());
        Iterator<WeakReference<ConsoleListAppearanceListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ConsoleListAppearanceListener listener = iterator.next().get();
            if (listener == null) {
                iterator.remove();
                continue;
            }

            currentListeners.add(listener);
        }

        for (ConsoleListAppearanceListener listener : currentListeners) {
            listener.onConsoleListAppearanceChange();
        }
    }

    private void cleanupNullListeners() {
        listeners.removeIf(ref -> ref.get() == null);
    }

    public interface ConsoleListAppearanceListener {
        void onConsoleListAppearanceChange();
    }
}
