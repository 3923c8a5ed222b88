/*
 * Builds the list of selectable profiles from the stored token infos, adding an offline profile
 * when some registration's account has no token info. It keeps the selected account id in
 * PreferenceManager and decides which registrations are visible for that selection. It is a lazily
 * created singleton whose constructor subscribes to token-info changes and to changes of the
 * registration list. Those changes, and selectProfile, all lead into notifyChangeListeners. On the
 * JavaFX thread, that method compares a string snapshot of the profile state with the previous one
 * and runs listeners only when the two differ.
 */
package com.bellarex.psplay.preference;

import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.util.AccountIdUtil;
import com.bellarex.psplay.util.PsnUtil;
import com.bellarex.remoteplay.registration.PSRegistrationModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

public final class ProfileSelectionManager {

    /**
     * Marks the offline profile both in Profile.accountId and in the persisted selection;
     * isRegistrationVisible reads a selection equal to it as "show registrations without token
     * info".
     */
    public static final long OFFLINE_PROFILE_ACCOUNT_ID = 0L;

    private static ProfileSelectionManager instance;

    /**
     * Copy-on-write, so a listener can add or remove listeners while notifyChangeListeners is
     * iterating over a snapshot of the list.
     */
    private final List<Runnable> changeListeners = new CopyOnWriteArrayList<>();
    private final PreferenceManager preferenceManager;
    /**
     * Kept, since the unmodifiable list holds its listener on the stored list only weakly: an
     * unreferenced one is collected and stops passing registration changes on.
     */
    private final ObservableList<PSRegistrationModel> psRegistrationModels;

    /**
     * Snapshot from buildProfileState at the last notification. It starts as null, so the first
     * notification always runs the listeners; it is only read or written inside runLater.
     */
    private String lastNotifiedProfileState;

    private ProfileSelectionManager() {
        preferenceManager = PreferenceManager.getInstance();
        preferenceManager.addTokenInfoChangeListener(this::notifyChangeListeners);
        psRegistrationModels = preferenceManager.getPsRegistrationModels();
        psRegistrationModels.addListener(
                (ListChangeListener<PSRegistrationModel>) (ignored) -> notifyChangeListeners());
    }

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized ProfileSelectionManager getInstance() {
        if (instance == null) {
            instance = new ProfileSelectionManager();
        }
        return instance;
    }

    public List<Profile> getProfiles() {
        List<Profile> profiles = new ArrayList<>();

        // Copied before sorting so the list PreferenceManager returns is left untouched. The most
        // recently refreshed profile comes first, and ties go by ascending account id: timestamps
        // 200 for id 7, 200 for id 3 and 100 for id 1 give the order 3, 7, 1.
        List<TokenModel.TokenInfo> tokenInfos = new ArrayList<>(preferenceManager.getAllTokenInfo());
        tokenInfos.sort(Comparator.comparingLong(TokenModel.TokenInfo::getLastRefreshTimestamp).reversed()
                .thenComparingLong(TokenModel.TokenInfo::getAccountId));
        for (TokenModel.TokenInfo tokenInfo : tokenInfos) {
            profiles.add(new Profile(
                    tokenInfo.getAccountId(),
                    displayNameOf(tokenInfo),
                    tokenInfo.getPsnAvatarUrl(),
                    !tokenInfo.isValidTokenInfo()));
        }

        // The offline profile is appended last, so it becomes the fallback selection only when
        // there are no token infos.
        if (hasOfflineRegistrations()) {
            profiles.add(new Profile(
                    OFFLINE_PROFILE_ACCOUNT_ID,
                    LocalizationManager.getString("profileOfflineName"),
                    null,
                    true));
        }

        return profiles;
    }

    public boolean hasProfiles() {
        return !getProfiles().isEmpty();
    }

    /**
     * Returns null only when there are no profiles. If the persisted id is no longer among the
     * profiles, this getter picks the first profile and persists it: with persisted 5 and profiles
     * [3, 0], it returns 3 and stores 3.
     */
    public Long getSelectedAccountId() {
        List<Profile> profiles = getProfiles();
        if (profiles.isEmpty()) {
            return null;
        }

        Long persistedAccountId = preferenceManager.getSelectedProfileAccountId();
        if (persistedAccountId != null) {
            for (Profile profile : profiles) {
                if (profile.accountId() == persistedAccountId) {
                    return persistedAccountId;
                }
            }
        }

        long fallbackAccountId = profiles.getFirst().accountId();
        preferenceManager.setSelectedProfileAccountId(fallbackAccountId);
        return fallbackAccountId;
    }

    public Profile getSelectedProfile() {
        Long selectedAccountId = getSelectedAccountId();
        if (selectedAccountId == null) {
            return null;
        }
        return getProfiles().stream()
                .filter(profile -> profile.accountId() == selectedAccountId)
                .findFirst()
                .orElse(null);
    }

    public void selectProfile(long accountId) {
        // The early return avoids a notification and a token refresh when the id is already
        // persisted.
        Long currentAccountId = preferenceManager.getSelectedProfileAccountId();
        if (currentAccountId != null && currentAccountId == accountId) {
            return;
        }

        preferenceManager.setSelectedProfileAccountId(accountId);
        notifyChangeListeners();

        // Only valid token info is refreshed; a null or invalid lookup, as for an id without token
        // info, starts nothing.
        TokenModel.TokenInfo tokenInfo = preferenceManager.getTokenInfoForAccountId(accountId);
        if (tokenInfo != null && tokenInfo.isValidTokenInfo()) {
            PsnUtil.asyncRefreshTokenInfo(java.util.List.of(tokenInfo));
        }
    }

    /**
     * With no profiles at all, every registration is shown. Otherwise a registration is shown when
     * its account matches the selection, or, when the offline profile is selected, when its
     * account has no token info.
     */
    public boolean isRegistrationVisible(PSRegistrationModel psRegistrationModel) {
        Long selectedAccountId = getSelectedAccountId();
        if (selectedAccountId == null) {
            return true;
        }

        if (selectedAccountId == OFFLINE_PROFILE_ACCOUNT_ID) {
            return isOfflineRegistration(psRegistrationModel);
        }

        return psRegistrationModel.getAccountId() == selectedAccountId;
    }

    /**
     * Switches to the profile under which the registration becomes visible: its own account when
     * that account has token info, otherwise the offline profile.
     */
    public void ensureRegistrationVisible(PSRegistrationModel psRegistrationModel) {
        if (isRegistrationVisible(psRegistrationModel)) {
            return;
        }

        if (isOfflineRegistration(psRegistrationModel)) {
            selectProfile(OFFLINE_PROFILE_ACCOUNT_ID);
        } else {
            selectProfile(psRegistrationModel.getAccountId());
        }
    }

    public void addChangeListener(Runnable listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(Runnable listener) {
        changeListeners.remove(listener);
    }

    /**
     * Fallback chain: the online id if it isn't blank, then the formatted account id if it is set,
     * then the localized offline name.
     */
    private String displayNameOf(TokenModel.TokenInfo tokenInfo) {
        String onlineId = tokenInfo.getOnlineId();
        if (onlineId != null && !onlineId.isBlank()) {
            return onlineId;
        }

        if (AccountIdUtil.isSet(tokenInfo.getAccountId())) {
            return AccountIdUtil.format(tokenInfo.getAccountId());
        }

        return LocalizationManager.getString("profileOfflineName");
    }

    /**
     * A registration counts as offline when no token info exists for its account id.
     */
    private boolean isOfflineRegistration(PSRegistrationModel psRegistrationModel) {
        return preferenceManager.getTokenInfoForAccountId(psRegistrationModel.getAccountId()) == null;
    }

    private boolean hasOfflineRegistrations() {
        for (PSRegistrationModel psRegistrationModel : preferenceManager.getPsRegistrationModels()) {
            if (isOfflineRegistration(psRegistrationModel)) {
                return true;
            }
        }
        return false;
    }

    private void notifyChangeListeners() {
        // Deferred to the JavaFX thread, where the listeners run. A change that leaves every
        // snapshot field as it was, such as a second identical notification, runs no listeners.
        Platform.runLater(() -> {
            String profileState = buildProfileState();
            if (profileState.equals(lastNotifiedProfileState)) {
                return;
            }
            lastNotifiedProfileState = profileState;
            for (Runnable listener : changeListeners) {
                listener.run();
            }
        });
    }

    private String buildProfileState() {
        List<TokenModel.TokenInfo> tokenInfos = new ArrayList<>(preferenceManager.getAllTokenInfo());
        // Sorted by account id so the snapshot does not depend on the order getAllTokenInfo
        // returns. The selected id is appended last, so a change of selection alone also counts as
        // a change.
        tokenInfos.sort(Comparator.comparingLong(TokenModel.TokenInfo::getAccountId));

        StringBuilder profileState = new StringBuilder();
        for (TokenModel.TokenInfo tokenInfo : tokenInfos) {
            profileState
                    .append(tokenInfo.getAccountId()).append('\n')
                    .append(displayNameOf(tokenInfo)).append('\n')
                    .append(tokenInfo.getPsnAvatarUrl()).append('\n')
                    .append(tokenInfo.getLastRefreshTimestamp()).append('\n')
                    .append(tokenInfo.isValidTokenInfo())
                    .append(tokenInfo.hasPsnApiTokens())
                    .append(tokenInfo.hasNpsso())
                    .append(tokenInfo.hasExpiredPsnApiToken()).append('\n');
        }

        return profileState
                .append(hasOfflineRegistrations()).append('\n')
                .append(preferenceManager.getSelectedProfileAccountId())
                .toString();
    }

    /**
     * equals and hashCode use only accountId, so two profiles with the same id but a different
     * name, avatar or offline flag are equal. matches also accepts null and returns false for it.
     */
    public record Profile(long accountId, String displayName, String avatarUrl, boolean offline) {
        public boolean matches(Long otherAccountId) {
            return otherAccountId != null && accountId == otherAccountId;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Profile profile && profile.accountId == accountId;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(accountId);
        }
    }
}
