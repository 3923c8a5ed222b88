/*
 * Exposes the shared recently played games manager to the view, passing every call straight
 * through.
 */
package com.bellarex.psplay.ui.component;

import com.bellarex.psplay.data.RecentlyPlayedGame;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.ObservableList;

public class RecentGamesContainerViewModel implements ViewModel {

    /**
     * Fetched once at construction, so each view model wraps the same manager instance.
     */
    private final RecentlyPlayedGamesManager recentlyPlayedGamesManager = RecentlyPlayedGamesManager.getInstance();

    public ObservableList<RecentlyPlayedGame> getGames() {
        return recentlyPlayedGamesManager.getGames();
    }

    public ReadOnlyObjectProperty<RecentlyPlayedGamesManager.State> stateProperty() {
        return recentlyPlayedGamesManager.stateProperty();
    }

    public RecentlyPlayedGamesManager.State getState() {
        return recentlyPlayedGamesManager.getState();
    }

    public long getLoadedAccountId() {
        return recentlyPlayedGamesManager.getLoadedAccountId();
    }

    /**
     * Number of placeholder tiles the view builds while loading.
     */
    public int getSkeletonCount() {
        return recentlyPlayedGamesManager.getSkeletonCount();
    }

}
