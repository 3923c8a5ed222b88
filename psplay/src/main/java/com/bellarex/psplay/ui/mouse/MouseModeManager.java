/*
 * Holds one process-wide on/off flag for mouse mode and tells registered listeners when it
 * changes. Listeners are stored as weak references, so registering does not keep them alive.
 * Entries whose referent is gone are pruned on add, on remove, during notify and when a set does
 * not change the flag. The instance is created lazily on the first getInstance call.
 */
package com.bellarex.psplay.ui.mouse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class MouseModeManager {

    private static MouseModeManager INSTANCE;

    public final List<WeakReference<MouseModeListener>> listeners = new ArrayList<>();
    private boolean mouseModeEnabled = false;

    private MouseModeManager() {
    }

    public static MouseModeManager getInstance() {
        if (INSTANCE == null)
            INSTANCE = new MouseModeManager();

        return INSTANCE;
    }

    public void addListener(MouseModeListener listener) {
        if (listener == null)
            return;

        // Duplicates are detected by identity, so a listener added twice is notified only once.
        cleanupNullListeners();

        for (WeakReference<MouseModeListener> listenerReference: listeners) {
            MouseModeListener existingListener = listenerReference.get();
            if (existingListener == listener)
                return;
        }

        listeners.add(new WeakReference<>(listener));
    }

    public void removeListener(MouseModeListener listener) {
        // A null argument only prunes cleared entries.
        if (listener == null) {
            cleanupNullListeners();
            return;
        }

        Iterator<WeakReference<MouseModeListener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            MouseModeListener currentListener = iterator.next().get();

            // Cleared entries are dropped in the same pass as the requested removal.
            if (currentListener == null || currentListener == listener)
                iterator.remove();
        }
    }

    public void setMouseModeEnabled(boolean enabled) {
        // Setting the current value again notifies nobody, so enabling twice fires one change.
        if (mouseModeEnabled == enabled) {
            cleanupNullListeners();
            return;
        }
        mouseModeEnabled = enabled;
        notifyListeners(enabled);
    }

    public boolean isMouseModeEnabled() {
        return mouseModeEnabled;
    }

    private void notifyListeners(boolean mouseDragEnabled) {
        Iterator<WeakReference<MouseModeListener>> iterator = listeners.iterator();

        while (iterator.hasNext()) {
            MouseModeListener listener = iterator.next().get();
            if (listener == null) {
                // Removed through the iterator because changing the list directly while iterating
                // would throw ConcurrentModificationException.
                iterator.remove();
                continue;
            }

            listener.onMouseModeChange(mouseDragEnabled);
        }
    }

    private void cleanupNullListeners() {
        listeners.removeIf(mouseModeListenerWeakReference -> mouseModeListenerWeakReference.get() == null);
    }

    public interface MouseModeListener {

        void onMouseModeChange(boolean mouseDragEnabled);
    }
}
