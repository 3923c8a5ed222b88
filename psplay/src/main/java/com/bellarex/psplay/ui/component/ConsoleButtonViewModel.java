/*
 * Holds the display state of one console tile as string properties for the view to bind: a
 * nickname, plus the name and artwork URL of the most recently played game. The constructor
 * registers with the image preview manager under the console id and shows any game stored in
 * preferences; dispose removes that registration. Game data arrives from that stored entry, from
 * an async fetch started by refreshRecentPlayedGame, or, for PS5 entries, from
 * applyRecentPlayedGameFromSection. Each path that sets a game ends in applyRecentPlayedGame.
 * Image preview changes reach the view as an UPDATE_IMAGE notification.
 */
package com.bellarex.psplay.ui.component;

import com.bellarex.psplay.data.RecentlyPlayedGame;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.RecentPlayedGameModel;
import com.bellarex.psplay.preference.TokenModel;
import com.bellarex.psplay.ui.theme.ImagePreviewListener;
import com.bellarex.psplay.ui.theme.ImagePreviewManager;
import com.bellarex.psplay.util.AccountIdUtil;
import com.bellarex.psplay.util.GameArtworkCache;
import com.bellarex.psplay.util.PsnUtil;
import com.bellarex.remoteplay.registration.PSRegistrationModel;

import de.saxsys.mvvmfx.ViewModel;

import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ConsoleButtonViewModel implements ViewModel, ImagePreviewListener {

    /**
     * Message name published to view subscribers when the preview image for this console changes.
     */
    static final String UPDATE_IMAGE = "UPDATE_IMAGE";

    private final String consoleId;
    private final PSRegistrationModel psRegistrationModel;
    private final StringProperty psNickname;
    private final StringProperty recentPlayedGameName;
    private final StringProperty recentPlayedGameImageUrl;
    private final ImagePreviewManager imagePreviewManager;

    public ConsoleButtonViewModel(String consoleId, PSRegistrationModel psRegistrationModel) {
        this.consoleId = consoleId;
        this.psRegistrationModel = psRegistrationModel;
        psNickname = new SimpleStringProperty(getPsNickName());
        recentPlayedGameName = new SimpleStringProperty("");
        recentPlayedGameImageUrl = new SimpleStringProperty("");
        imagePreviewManager = ImagePreviewManager.getInstance();
        imagePreviewManager.addListener(consoleId, this);
        // This runs after the properties are created because applyRecentPlayedGame writes into
        // them.
        showCachedRecentPlayedGame();
    }

    public PSRegistrationModel getPsRegistrationModel() {
        return psRegistrationModel;
    }

    public StringProperty psNicknameProperty() {
        return psNickname;
    }

    public StringProperty recentPlayedGameNameProperty() {
        return recentPlayedGameName;
    }

    public StringProperty recentPlayedGameImageUrlProperty() {
        return recentPlayedGameImageUrl;
    }

    public void refreshNickname() {
        psNickname.setValue(getPsNickName());
    }

    public void refreshRecentPlayedGame() {
        long accountId = psRegistrationModel.getAccountId();
        // With no account linked to this registration there is nothing to fetch, so the cached
        // game stays shown.
        if (!AccountIdUtil.isSet(accountId)) {
            return;
        }

        if (psRegistrationModel.isPS5()) {
            RecentlyPlayedGamesManager gamesManager = RecentlyPlayedGamesManager.getInstance();
            // For PS5 the fetch only runs when the manager does not report played titles itself
            // and allows the account-wide fallback for this account.
            if (gamesManager.reportsPlayedTitles() || !gamesManager.canUseAccountWidePs5Fallback(accountId)) {
                return;
            }
        }

        // The fetch needs a stored token for the account; without one nothing is requested.
        TokenModel.TokenInfo tokenInfo = PreferenceManager.getInstance().getTokenInfoForAccountId(accountId);
        if (tokenInfo == null) {
            return;
        }

        PsnUtil.asyncFetchRecentPlayedGame(tokenInfo, psRegistrationModel.isPS5(), this::applyRecentPlayedGame);
    }

    public void applyRecentPlayedGameFromSection(RecentlyPlayedGame recentlyPlayedGame) {
        // Only PS5 tiles accept this data; other tiles get their game from the fetch path.
        if (!psRegistrationModel.isPS5()) {
            return;
        }

        // A null game clears the tile and removes the stored entry for this account and console.
        if (recentlyPlayedGame == null) {
            recentPlayedGameName.setValue("");
            recentPlayedGameImageUrl.setValue("");
            PreferenceManager.getInstance().removeRecentPlayedGame(psRegistrationModel.getAccountId(), true, consoleId);
            return;
        }

        // If the same name and artwork are already shown, the save and the artwork caching are
        // skipped.
        if (Objects.equals(recentPlayedGameName.getValue(), recentlyPlayedGame.name())
            && Objects.equals(recentPlayedGameImageUrl.getValue(), recentlyPlayedGame.artworkUrl())) {
            return;
        }

        long accountId = psRegistrationModel.getAccountId();
        RecentPlayedGameModel.RecentPlayedGameInfo recentPlayedGame = new RecentPlayedGameModel.RecentPlayedGameInfo(
            accountId,
            true,
            consoleId,
            recentlyPlayedGame.name(),
            recentlyPlayedGame.artworkUrl(),
            recentlyPlayedGame.category(),
            System.currentTimeMillis()
        );

        // The entry is stored with the current time before the artwork work starts.
        PreferenceManager.getInstance().saveOrUpdateRecentPlayedGame(recentPlayedGame);

        // A virtual thread caches the artwork before the tile shows it, and the properties are
        // then set back on the FX thread through runLater. A null or blank URL skips the caching
        // call but still applies the name.
        Thread.ofVirtual().name("console-tile-artwork").start(() -> {
            if (recentlyPlayedGame.artworkUrl() != null && !recentlyPlayedGame.artworkUrl().isBlank()) {
                GameArtworkCache.getCachedArtwork(accountId, true, recentlyPlayedGame.artworkUrl());
            }

            Platform.runLater(() -> applyRecentPlayedGame(recentPlayedGame));
        });
    }

    public void applyRecentPlayedGame(RecentPlayedGameModel.RecentPlayedGameInfo recentPlayedGame) {
        // Null or invalid entries leave the current values untouched.
        if (recentPlayedGame == null || !recentPlayedGame.isValid()) {
            return;
        }

        RecentPlayedGameModel.RecentPlayedGameInfo gameToApply = recentPlayedGame;

        if (psRegistrationModel.isPS5()) {
            // A PS5 entry tied to a different console belongs to that console's tile and is
            // ignored.
            if (recentPlayedGame.getConsoleId() != null && !recentPlayedGame.getConsoleId().isBlank()
                && !consoleId.equals(recentPlayedGame.getConsoleId())) {
                return;
            }

            // An entry without a console id is adopted by this console. A copy carrying this id is
            // saved so that the per-console lookup in showCachedRecentPlayedGame finds it next
            // time.
            if (recentPlayedGame.getConsoleId() == null || recentPlayedGame.getConsoleId().isBlank()) {
                gameToApply = new RecentPlayedGameModel.RecentPlayedGameInfo(
                    recentPlayedGame.getAccountId(),
                    true,
                    consoleId,
                    recentPlayedGame.getLocalizedName(),
                    recentPlayedGame.getLocalizedImageUrl(),
                    recentPlayedGame.getCategory(),
                    recentPlayedGame.getLastUpdatedTimestamp()
                );
                PreferenceManager.getInstance().saveOrUpdateRecentPlayedGame(gameToApply);
            }
        }

        recentPlayedGameName.setValue(gameToApply.getLocalizedName());
        recentPlayedGameImageUrl.setValue(gameToApply.getLocalizedImageUrl());
    }

    public void dispose() {
        imagePreviewManager.removeListener(consoleId, this);
    }

    @Override
    public void onImagePreviewChanged() {
        publish(UPDATE_IMAGE);
    }

    private void showCachedRecentPlayedGame() {
        long accountId = psRegistrationModel.getAccountId();
        if (!AccountIdUtil.isSet(accountId)) {
            return;
        }

        // PS5 entries are looked up per console; other entries are looked up by account only, with
        // a null console id.
        applyRecentPlayedGame(PreferenceManager.getInstance().getRecentPlayedGame(
            accountId,
            psRegistrationModel.isPS5(),
            psRegistrationModel.isPS5() ? consoleId : null
        ));
    }

    private String getPsNickName() {
        String result;
        String customName = psRegistrationModel.getCustomName();

        // A non-empty custom name takes precedence over the registration nickname.
        if(customName.isEmpty()) {
            result = psRegistrationModel.getNickname();
        } else {
            result = customName;
        }
        return result;
    }
}
