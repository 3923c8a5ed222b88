/*
 * Process-wide relay for loading-screen data: publishers call publishData and every registered
 * listener receives the LoadingData synchronously, on the publisher's thread. Listeners sit in a
 * HashSet, so registering the same listener twice adds nothing and the call order is not defined.
 */
package com.bellarex.psplay.ui.view.loading;

import java.util.HashSet;
import java.util.Set;

public class LoadingDataTrampoline {
    private final Set<LoadingDataListener> listeners = new HashSet<>();

    private static LoadingDataTrampoline instance;

    private LoadingDataTrampoline() {
    }

    public static LoadingDataTrampoline getInstance() {
        // The single instance is created lazily on the first call.
        if (instance == null) {
            instance = new LoadingDataTrampoline();
        }

        return instance;
    }

    public void registerLoadingDataListener(LoadingDataListener loadingDataListener) {
        listeners.add(loadingDataListener);
    }

    public void publishData(String loadingLabelKey) {
        publishData(new LoadingData(loadingLabelKey));
    }

    public void publishData(LoadingData loadingData) {
        notifyListeners(loadingData);
    }

    private void notifyListeners(LoadingData loadingData) {
        for (LoadingDataListener loadingDataListener : listeners) {
            loadingDataListener.onNewLoadingData(loadingData);
        }
    }

    public interface LoadingDataListener {
        void onNewLoadingData(LoadingData loadingData);
    }

    public record LoadingData(String loadingLabelKey, String cancelButtonTextKey,
                              Runnable cancelAction) {
        public static final String DEFAULT_CANCEL_BUTTON_TEXT_KEY = "cancel";

        /**
         * Leaves both the cancel text key and the action null, so isCancelable is false.
         */
        public LoadingData(String loadingLabelKey) {
            this(loadingLabelKey, null, null);
        }

        /**
         * A cancel action alone gets the default cancel text key.
         */
        public LoadingData(String loadingLabelKey, Runnable cancelAction) {
            this(loadingLabelKey, DEFAULT_CANCEL_BUTTON_TEXT_KEY, cancelAction);
        }

        /**
         * Cancelability depends only on the action, so a text key without an action still means no
         * cancel button.
         */
        public boolean isCancelable() {
            return cancelAction != null;
        }

    }
}
