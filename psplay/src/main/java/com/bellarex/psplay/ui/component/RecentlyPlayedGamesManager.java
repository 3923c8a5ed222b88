package com.bellarex.psplay.ui.component;

import com.bellarex.psplay.data.RecentlyPlayedGame;
import com.bellarex.psplay.data.RecentlyPlayedGamesResult;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.ProfileSelectionManager;
import com.bellarex.psplay.preference.TokenModel;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.psplay.util.GameArtworkCache;
import com.bellarex.psplay.util.PsnUtil;
import com.bellarex.remoteplay.registration.PSRegistrationModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.util.Duration;

/**
 * Coordinates async loading + caching of the recently played games for the currently selected account.
 *
 * The feature is only shown when it is enabled, the selected account has usable PSN tokens and at
 * least one visible PS5 registration with a nickname exists. When the selected account changes, the
 * cached entries are cleared and a new fetch is dispatched. Responses for an account that is no
 * longer selected are dropped.
 */
public final class RecentlyPlayedGamesManager {

    /**
     * HIDDEN means the feature is off or has no account to show; EMPTY and OFFLINE are still shown
     * states.
     */
    public enum State {
        HIDDEN,
        LOADING,
        LOADED,
        EMPTY,
        TOKEN_EXPIRED,
        OFFLINE
    }

    /**
     * After a stream ends a second refresh runs this long after the immediate one.
     */
    private static final Duration STREAM_QUIT_REFRESH_DELAY = Duration.seconds(5);
    private static final int DEFAULT_SKELETON_COUNT = 6;

    /**
     * Created lazily under the class lock in getInstance and never replaced.
     */
    private static RecentlyPlayedGamesManager instance;

    private final ObservableList<RecentlyPlayedGame> games = FXCollections.observableArrayList();
    /**
     * Handed to the UI so callers can observe but not modify the cached entries.
     */
    private final ObservableList<RecentlyPlayedGame> unmodifiableGames = FXCollections.unmodifiableObservableList(games);
    private final ObjectProperty<State> state = new SimpleObjectProperty<>(State.HIDDEN);
    /**
     * True only after a LOADED result; every clear, hide or failed status resets it.
     */
    private boolean authoritativeResult;
    private final ObservableList<PSRegistrationModel> registrationModels = PreferenceManager.getInstance().getPsRegistrationModels();
    private long loadedAccountId;
    /**
     * Account whose fetch is in flight, or null; a second refresh for the same account is folded
     * into it instead of starting another fetch.
     */
    private Long refreshInProgressAccountId;
    /**
     * Set when a repeat was asked for while a fetch was running; consumed once in handleResult.
     */
    private boolean refreshPending;
    private PauseTransition streamQuitRefreshDelay;

    private RecentlyPlayedGamesManager() {
        ProfileSelectionManager.getInstance().addChangeListener(this::refresh);
        // Only changes that add or remove a PS5 registration trigger a refresh, and at most one
        // refresh per change event.
        registrationModels.addListener((ListChangeListener<PSRegistrationModel>) change -> {
            while (change.next()) {
                if (containsPs5(change.getAddedSubList()) || containsPs5(change.getRemoved())) {
                    refresh();
                    return;
                }
            }
        });
    }

    public static synchronized RecentlyPlayedGamesManager getInstance() {
        if (instance == null) {
            instance = new RecentlyPlayedGamesManager();
        }
        return instance;
    }

    // -------------------------------------------------------------------------
    // Public API used by the UI
    // -------------------------------------------------------------------------

    public ObservableList<RecentlyPlayedGame> getGames() {
        return unmodifiableGames;
    }

    public ReadOnlyObjectProperty<State> stateProperty() {
        return state;
    }

    public State getState() {
        return state.get();
    }

    /**
     * The account the last successful result was loaded for, or {@code 0} after the feature was
     * hidden.
     */
    public long getLoadedAccountId() {
        return loadedAccountId;
    }

    /**
     * Whether the cached {@link #getGames() list} may be read as the account's recently played titles,
     * i.e. the state is {@link State#LOADING} or {@link State#LOADED}.
     */
    public boolean reportsPlayedTitles() {
        State currentState = state.get();
        return currentState == State.LOADING || currentState == State.LOADED;
    }

    /**
     * Returns the newest entry in the current {@link #getGames() list} whose console matches the given
     * registration, or {@code null} when the registration is {@code null} or the console has no entries.
     */
    public RecentlyPlayedGame getNewestGameOnConsole(PSRegistrationModel registrationModel) {
        if (registrationModel == null) {
            return null;
        }
        // Console ids are compared with equals, so the registration's id must be non-null.
        return findNewestGame(games, AppUtil.getConsoleId(registrationModel));
    }

    /**
     * On equal timestamps the earlier entry in the list wins because the comparison is strict.
     */
    static RecentlyPlayedGame findNewestGame(List<RecentlyPlayedGame> games, String consoleId) {
        RecentlyPlayedGame newest = null;
        for (RecentlyPlayedGame game : games) {
            if (consoleId.equals(game.consoleId())
                    && (newest == null || game.lastPlayedMillis() > newest.lastPlayedMillis())) {
                newest = game;
            }
        }
        return newest;
    }

    /**
     * Whether the cached list stems from a successfully loaded result. Reset whenever the list is
     * cleared or a fetch fails.
     */
    public boolean hasAuthoritativeResult() {
        return authoritativeResult;
    }

    /**
     * Whether exactly one visible PS5 registration belongs to the given account. Registrations hidden
     * by the account selector are ignored.
     */
    public boolean canUseAccountWidePs5Fallback(long accountId) {
        int count = 0;
        ProfileSelectionManager profileSelectionManager = ProfileSelectionManager.getInstance();
        for (PSRegistrationModel registrationModel : registrationModels) {
            if (!registrationModel.isPS5()
                    || registrationModel.getAccountId() != accountId
                    || !profileSelectionManager.isRegistrationVisible(registrationModel)) {
                continue;
            }
            count++;
            // Stops at the second match since only a single console qualifies.
            if (count > 1) {
                return false;
            }
        }
        return count == 1;
    }

    /**
     * Returns null for a null game or when no visible PS5 registration has the game's console id;
     * hidden registrations never match.
     */
    public PSRegistrationModel findConsoleOf(RecentlyPlayedGame game) {
        if (game == null) {
            return null;
        }
        ProfileSelectionManager profileSelectionManager = ProfileSelectionManager.getInstance();
        for (PSRegistrationModel psRegistrationModel : registrationModels) {
            if (!psRegistrationModel.isPS5()
                    || !profileSelectionManager.isRegistrationVisible(psRegistrationModel)) {
                continue;
            }
            if (AppUtil.getConsoleId(psRegistrationModel).equals(game.consoleId())) {
                return psRegistrationModel;
            }
        }
        return null;
    }

    /**
     * Skeleton cards to render while loading. Persisted in preferences so subsequent runs reserve
     * the same vertical space before games arrive.
     */
    public int getSkeletonCount() {
        int lastCount = PreferenceManager.getInstance().getRecentlyPlayedGamesLastCount();
        // Zero or negative stored counts fall back to the default, then the result is clamped to
        // 1..50, e.g. a stored 80 gives 50.
        int count = lastCount <= 0 ? DEFAULT_SKELETON_COUNT : lastCount;
        return Math.max(1, Math.min(50, count));
    }

    // -------------------------------------------------------------------------
    // Refresh paths
    // -------------------------------------------------------------------------

    /**
     * Sets the visible state to LOADING when nothing is cached, or hides the feature when there is
     * no account to show.
     */
    public void prepareForRefresh() {
        // Mutates observable UI state, so off-thread calls are re-posted to the FX thread.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::prepareForRefresh);
            return;
        }
        if (resolveAccountIdToShow() == null) {
            hide();
            return;
        }
        if (games.isEmpty()) {
            state.set(State.LOADING);
        }
    }

    /**
     * Triggers a fetch for the currently selected account. When the account differs from the loaded
     * one, the previous entries are cleared first.
     */
    public void refresh() {
        refresh(false);
    }

    /**
     * repeatWhenInFlight asks for one more fetch once the in-flight one for the same account
     * returns.
     */
    private void refresh(boolean repeatWhenInFlight) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> refresh(repeatWhenInFlight));
            return;
        }
        Long accountId = resolveAccountIdToShow();
        if (accountId == null) {
            hide();
            return;
        }

        TokenModel.TokenInfo tokenInfo = PreferenceManager.getInstance().getTokenInfoForAccountId(accountId);
        List<PsnUtil.RegisteredPs5Console> registeredPs5Consoles = collectRegisteredPs5Consoles();
        // Switching accounts drops the old entries before any fetch so another account's titles
        // are never shown.
        if (loadedAccountId != accountId) {
            authoritativeResult = false;
            games.clear();
        }
        // The in-flight check comes after clearing so an account switch still empties the list
        // even when a fetch is already running.
        if (refreshInProgressAccountId != null && refreshInProgressAccountId.equals(accountId)) {
            refreshPending = refreshPending || repeatWhenInFlight;
            return;
        }
        refreshInProgressAccountId = accountId;

        // Cached entries stay visible during a refresh of the same account; only an empty list
        // shows LOADING.
        if (games.isEmpty()) {
            state.set(State.LOADING);
        }

        // The callback captures the requested account so the result can be matched against the
        // selection when it arrives.
        PsnUtil.asyncFetchRecentlyPlayedGamesOnPs5(tokenInfo, registeredPs5Consoles,
                result -> handleResult(accountId, result));
    }

    public void refreshAfterStream() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::refreshAfterStream);
            return;
        }
        // Refreshes immediately and again after the delay; each call restarts the delay so only
        // the latest schedule fires.
        refresh(true);
        if (streamQuitRefreshDelay != null) {
            streamQuitRefreshDelay.stop();
        }
        streamQuitRefreshDelay = new PauseTransition(STREAM_QUIT_REFRESH_DELAY);
        streamQuitRefreshDelay.setOnFinished(event -> refresh(true));
        streamQuitRefreshDelay.play();
    }

    /**
     * Returns the uid we should currently fetch for, or null when the feature is hidden.
     * Always follows the active selection.
     */
    private Long resolveAccountIdToShow() {
        if (!PreferenceManager.getInstance().showRecentlyPlayedGames()) {
            return null;
        }
        Long accountId = ProfileSelectionManager.getInstance().getSelectedAccountId();
        if (accountId == null || accountId == 0) {
            return null;
        }
        TokenModel.TokenInfo tokenInfo = PreferenceManager.getInstance().getTokenInfoForAccountId(accountId);
        if (tokenInfo == null || !tokenInfo.isValidTokenInfo()) {
            return null;
        }
        if (!tokenInfo.hasPsnApiTokens() && !tokenInfo.hasNpsso()) {
            return null;
        }
        // Recently played data is only fetched for PS5 consoles, so without a visible PS5
        // registration there is nothing to show.
        if (collectRegisteredPs5Consoles().isEmpty()) {
            return null;
        }
        return accountId;
    }

    /**
     * Clears the in-flight marker for the requested account, applies the result and starts another
     * refresh when one was requested while the fetch was running.
     */
    private void handleResult(long requestedAccountId, RecentlyPlayedGamesResult result) {
        // Only clears the marker when it still names this account, so a newer account's in-flight
        // fetch is not forgotten.
        if (refreshInProgressAccountId != null && refreshInProgressAccountId == requestedAccountId) {
            refreshInProgressAccountId = null;
        }
        // Read and reset before applyResult so the follow-up refresh sees a clean flag.
        boolean refreshAgain = refreshPending;
        refreshPending = false;

        applyResult(requestedAccountId, result);

        if (refreshAgain) {
            refresh();
        }
    }

    private void applyResult(long requestedAccountId, RecentlyPlayedGamesResult result) {
        // Stale-response gate: only honour results for the still-selected account.
        Long selectedAccountId = ProfileSelectionManager.getInstance().getSelectedAccountId();
        // Results for an account that is no longer selected are dropped, including when nothing is
        // selected.
        if (selectedAccountId == null || selectedAccountId != requestedAccountId) {
            return;
        }
        if (!PreferenceManager.getInstance().showRecentlyPlayedGames()
                || collectRegisteredPs5Consoles().isEmpty()) {
            // Feature was disabled while the fetch was in flight, or no PS5 registration is left.
            hide();
            return;
        }

        switch (result.status()) {
            case LOADED -> {
                authoritativeResult = true;
                persistDiscoveredDuids(result.consoleDuids());
                // Set only on success, so a failed fetch keeps the previously loaded account id.
                loadedAccountId = requestedAccountId;
                games.setAll(result.games());
                // Remembers the size for getSkeletonCount on later runs.
                PreferenceManager.getInstance().updateRecentlyPlayedGamesLastCount(result.games().size());
                state.set(result.games().isEmpty() ? State.EMPTY : State.LOADED);
            }
            case TOKEN_EXPIRED -> {
                authoritativeResult = false;
                games.clear();
                state.set(State.TOKEN_EXPIRED);
            }
            case PSN_UNREACHABLE -> {
                authoritativeResult = false;
                games.clear();
                state.set(State.OFFLINE);
            }
            default -> {
                authoritativeResult = false;
                games.clear();
                state.set(State.EMPTY);
            }
        }
    }

    private void hide() {
        authoritativeResult = false;
        games.clear();
        // Zero marks that no account is loaded, so the next refresh clears the list for any
        // selected account.
        loadedAccountId = 0;
        state.set(State.HIDDEN);
        // Passing an empty list prunes all title artwork of the selected account.
        pruneArtworkOfSelectedAccount();
    }

    private void pruneArtworkOfSelectedAccount() {
        Long accountId = ProfileSelectionManager.getInstance().getSelectedAccountId();
        if (accountId == null || accountId == 0) {
            return;
        }
        // Runs off the UI thread; no titles are kept for the selected account.
        Thread.ofVirtual().name("artwork-prune").start(() -> GameArtworkCache.pruneTitleArtwork(accountId, List.of()));
    }

    private static boolean containsPs5(List<? extends PSRegistrationModel> psRegistrationModels) {
        for (PSRegistrationModel psRegistrationModel : psRegistrationModels) {
            if (psRegistrationModel != null && psRegistrationModel.isPS5()) {
                return true;
            }
        }
        return false;
    }

    private List<PsnUtil.RegisteredPs5Console> collectRegisteredPs5Consoles() {
        ProfileSelectionManager profileSelectionManager = ProfileSelectionManager.getInstance();
        List<PsnUtil.RegisteredPs5Console> consoles = new ArrayList<>();
        for (PSRegistrationModel psRegistrationModel : registrationModels) {
            // Only visible PS5 registrations with a non-blank nickname are sent to the fetch.
            if (!psRegistrationModel.isPS5() || !profileSelectionManager.isRegistrationVisible(psRegistrationModel)) {
                continue;
            }
            String nickname = psRegistrationModel.getNickname();
            if (nickname == null || nickname.isBlank()) {
                continue;
            }
            String customName = psRegistrationModel.getCustomName();
            consoles.add(new PsnUtil.RegisteredPs5Console(
                    AppUtil.getConsoleId(psRegistrationModel),
                    nickname,
                    customName == null || customName.isBlank() ? nickname : customName,
                    psRegistrationModel.getPsnDuid()
            ));
        }
        return consoles;
    }

    private void persistDiscoveredDuids(Map<String, String> consoleDuids) {
        if (consoleDuids == null || consoleDuids.isEmpty()) {
            return;
        }

        boolean changed = false;
        // Every registration is considered, not just visible PS5 ones; matching uses the console
        // id.
        for (PSRegistrationModel registrationModel : registrationModels) {
            String duid = consoleDuids.get(AppUtil.getConsoleId(registrationModel));
            // Skips blank ids and ids equal to the stored one ignoring case, so preferences are
            // saved only on a real change.
            if (duid == null || duid.isBlank() || duid.equalsIgnoreCase(registrationModel.getPsnDuid())) {
                continue;
            }
            registrationModel.setPsnDuid(duid);
            changed = true;
        }

        if (changed) {
            PreferenceManager.getInstance().saveRemotePlayProfileMetadata();
        }
    }

}
