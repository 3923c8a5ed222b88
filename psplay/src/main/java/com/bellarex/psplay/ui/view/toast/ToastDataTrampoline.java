/*
 * Relays toast data from publishers to listeners through one shared instance created lazily on
 * first use. A caller publishes a ToastData, and each registered listener gets it at once, on the
 * caller's thread, in the iteration order of a hash set.
 */
package com.bellarex.psplay.ui.view.toast;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class ToastDataTrampoline {

    private static ToastDataTrampoline instance;

    /**
     * A HashSet, so registering the same listener twice keeps one entry, which is then notified
     * once per publish.
     */
    private final Set<ToastDataListener> listeners = new HashSet<>();

    private ToastDataTrampoline() {
    }

    public static ToastDataTrampoline getInstance() {
        if (instance == null) {
            instance = new ToastDataTrampoline();
        }

        return instance;
    }

    public void registerToastDataListener(ToastDataTrampoline.ToastDataListener toastDataListener) {
        listeners.add(toastDataListener);
    }

    public void publishData(ToastData toastData) {
        notifyListeners(toastData);
    }

    private void notifyListeners(ToastData toastData) {
        for (ToastDataListener listener : listeners) {
            listener.onNewToastData(toastData);
        }
    }

    /**
     * Message key, plus whether the UI overlay should also be hidden when the toast closes;
     * equality covers both fields.
     */
    public record ToastData(String toastMessageKey, boolean hideUiView) {
        /**
         * The one-argument form sets hideUiView to true.
         */
        public ToastData(String toastMessageKey) {
            this(toastMessageKey, true);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ToastData toastData = (ToastData) o;
            return Objects.equals(toastMessageKey, toastData.toastMessageKey) && hideUiView == toastData.hideUiView;
        }

        @Override
        public int hashCode() {
            return Objects.hash(toastMessageKey, hideUiView);
        }
    }

    public interface ToastDataListener {
        void onNewToastData(ToastData toastData);
    }
}
