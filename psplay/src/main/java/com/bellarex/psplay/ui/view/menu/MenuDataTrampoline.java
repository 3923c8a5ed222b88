/*
 * Process-wide relay for the console menu: publishers pass the index of a registration model,
 * either on its own or together with a MenuAction to perform, and every registered listener
 * receives the call synchronously, on the publisher's thread. Listeners are held in a HashSet, so
 * a duplicate registration is ignored and the order of calls is not defined.
 */
package com.bellarex.psplay.ui.view.menu;

import java.util.HashSet;
import java.util.Set;

public class MenuDataTrampoline {
    private final Set<MenuDataListener> listeners = new HashSet<>();

    private static MenuDataTrampoline instance;

    private MenuDataTrampoline() {
    }

    public static MenuDataTrampoline getInstance() {
        if (instance == null) {
            instance = new MenuDataTrampoline();
        }

        return instance;
    }

    public void registerMenuDataListener(MenuDataListener menuDataListener) {
        listeners.add(menuDataListener);
    }

    /**
     * The index is forwarded without any range check; each listener has to validate it.
     */
    public void publishData(int psRegistrationModelIndex) {
        notifyListeners(psRegistrationModelIndex);
    }

    /**
     * The action goes through a separate listener method from a bare index, so listeners can tell
     * a selection apart from a requested action.
     */
    public void publishAction(int psRegistrationModelIndex, MenuAction menuAction) {
        notifyListenersForMenuActions(psRegistrationModelIndex, menuAction);
    }

    private void notifyListeners(int psRegistrationModelIndex) {
        for (MenuDataListener menuDataListener : listeners) {
            menuDataListener.onPSRegistrationModelIndex(psRegistrationModelIndex);
        }
    }

    private void notifyListenersForMenuActions(int psRegistrationModelIndex, MenuAction menuAction) {
        for (MenuDataListener menuDataListener : listeners) {
            menuDataListener.onPerformAction(psRegistrationModelIndex, menuAction);
        }
    }

    public interface MenuDataListener {
        void onPSRegistrationModelIndex(int psRegistrationModelIndex);
        void onPerformAction(int psRegistrationModelIndex, MenuAction menuAction);
    }

    public enum MenuAction {
        SETTINGS,
        LOCAL_CONNECT,
        REMOTE_CONNECT,
        DELETE,
        RENAME,
        WAKE_UP
    }
}
