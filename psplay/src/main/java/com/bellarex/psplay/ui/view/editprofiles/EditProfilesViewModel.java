package com.bellarex.psplay.ui.view.editprofiles;

import com.bellarex.psplay.data.PsnLoginInfo;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.ProfileSelectionManager;
import com.bellarex.psplay.preference.TokenModel;
import com.bellarex.psplay.ui.component.RecentlyPlayedGamesManager;
import com.bellarex.psplay.util.AccountIdUtil;
import com.bellarex.psplay.util.AvatarCache;
import com.bellarex.psplay.util.GameArtworkCache;
import com.bellarex.psplay.util.PsnUtil;
import com.bellarex.remoteplay.registration.PSRegistrationModel;

import de.saxsys.mvvmfx.ViewModel;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.tinylog.Logger;

/**
 * ViewModel holding the profile management logic: looking up the selected profile, linking/relinking an account,
 * removing a link, deleting an account profile and deleting the offline registrations profile.
 */
public class EditProfilesViewModel implements ViewModel {

    /**
     * Outcome of processing a fresh PSN login
     */
    public enum RefreshOutcome {
        /**
         * Tokens were stored and the PSN API tokens are usable
         */
        REFRESHED,

        /**
         * Tokens were stored, but usable PSN API tokens are missing
         */
        REFRESHED_WITHOUT_EXTRAS,

        /**
         * The PSN login belongs to a different account than the edited profile
         */
        WRONG_ACCOUNT,

        /**
         * The PSN login brought no usable Remote Play tokens
         */
        FAILED
    }

    private final PreferenceManager preferenceManager = PreferenceManager.getInstance();
    private final ProfileSelectionManager profileSelectionManager = ProfileSelectionManager.getInstance();

    /**
     * Builds a {@link ProfileDetails} snapshot of the currently selected profile.
     *
     * @return the profile details, or null, if no profile is selected
     */
    public ProfileDetails getSelectedProfileDetails() {
        ProfileSelectionManager.Profile selectedProfile = profileSelectionManager.getSelectedProfile();
        if (selectedProfile == null) {
            return null;
        }

        // Account id 0 marks the artificial offline registrations profile, so no token info is
        // looked up for it and it is never reported as PSN linked.
        boolean offlineRegistrationsProfile = selectedProfile.accountId() == 0L;
        TokenModel.TokenInfo tokenInfo = offlineRegistrationsProfile
                ? null
                : preferenceManager.getTokenInfoForAccountId(selectedProfile.accountId());

        // The online id is taken even from invalid token info, so a profile can show an online id
        // while psnLinked is false.
        return new ProfileDetails(
                selectedProfile.accountId(),
                selectedProfile.displayName(),
                selectedProfile.avatarUrl(),
                tokenInfo != null && tokenInfo.isValidTokenInfo(),
                offlineRegistrationsProfile,
                tokenInfo == null ? null : tokenInfo.getOnlineId()
        );
    }

    /**
     * Processes the result of a fresh PSN login for the edited profile. If the login belongs to the edited account
     * and brought valid tokens, they are stored before the outcome is reported.
     *
     * @param accountId        the id of the edited profile
     * @param psnLoginInfo     the login result
     * @param refreshCallback  receives the {@link RefreshOutcome} once the refresh is complete
     */
    public void applyPsnLogin(long accountId, PsnLoginInfo psnLoginInfo, Consumer<RefreshOutcome> refreshCallback) {
        // The account id check runs before the validity check, so a login for another account is
        // reported as WRONG_ACCOUNT even if its tokens are usable.
        TokenModel.TokenInfo retrievedTokenInfo = PsnUtil.createTokenInfo(psnLoginInfo);

        if (retrievedTokenInfo.getAccountId() != accountId) {
            Logger.warn("The PSN login belongs to account id {} and not to the edited profile {}", retrievedTokenInfo.getAccountId(), accountId);
            refreshCallback.accept(RefreshOutcome.WRONG_ACCOUNT);
            return;
        }

        if (!retrievedTokenInfo.isValidTokenInfo()) {
            Logger.warn("The PSN login brought no usable Remote Play tokens for account id {}", accountId);
            refreshCallback.accept(RefreshOutcome.FAILED);
            return;
        }

        // Merge onto the stored token info, if there is one
        TokenModel.TokenInfo storedTokenInfo = preferenceManager.getTokenInfoForAccountId(accountId);
        // Merging keeps fields the fresh login did not bring, such as previously stored PSN API
        // tokens, instead of overwriting the whole entry.
        TokenModel.TokenInfo tokenInfoToStore;
        if (storedTokenInfo == null) {
            tokenInfoToStore = retrievedTokenInfo;
        } else {
            storedTokenInfo.updateTokenInfo(retrievedTokenInfo);
            tokenInfoToStore = storedTokenInfo;
        }
        preferenceManager.saveOrUpdateTokenInfo(tokenInfoToStore);
        Logger.info("Stored the renewed PSN tokens of account id {}", accountId);

        // Fresh PSN API tokens or an NPSSO count as usable right away, so no network check is
        // started and the callback runs synchronously on the calling thread.
        if (retrievedTokenInfo.hasPsnApiTokens() || retrievedTokenInfo.hasNpsso()) {
            finishApplyPsnLogin(RefreshOutcome.REFRESHED, refreshCallback);
            return;
        }

        // The tokens were already saved at this point, so every path from here reports one of the
        // two REFRESHED outcomes and never FAILED.
        if (!tokenInfoToStore.hasPsnApiTokens()) {
            // No PSN API tokens stored either
            finishApplyPsnLogin(RefreshOutcome.REFRESHED_WITHOUT_EXTRAS, refreshCallback);
            return;
        }

        // The login kept the previously stored PSN API tokens -> check them in the background
        Thread checkThread = new Thread(() -> {
            // Stays false if the check throws, so any failure is reported as
            // REFRESHED_WITHOUT_EXTRAS instead of leaving the callback uncalled.
            boolean tokenCheckPassed = false;
            try {
                tokenCheckPassed = PsnUtil.hasUsablePsnApiTokens(tokenInfoToStore);
            } catch (Throwable t) {
                Logger.error(t, "Unknown exception while checking the stored PSN API tokens");
            }

            RefreshOutcome outcome = tokenCheckPassed ? RefreshOutcome.REFRESHED : RefreshOutcome.REFRESHED_WITHOUT_EXTRAS;
            // The callback and the games refresh are handed back to the JavaFX application thread
            // because this code runs on the check thread.
            Platform.runLater(() -> finishApplyPsnLogin(outcome, refreshCallback));
        });
        // Daemon, so a slow token check never keeps the application from exiting; the callback may
        // then never fire.
        checkThread.setDaemon(true);
        checkThread.start();
    }

    /**
     * Runs on whichever thread delivers the outcome: the caller's thread for immediate results,
     * the JavaFX thread after a background check.
     */
    private static void finishApplyPsnLogin(RefreshOutcome outcome, Consumer<RefreshOutcome> refreshCallback) {
        // WRONG_ACCOUNT and FAILED store nothing, so there is nothing new to reload for them.
        if (outcome == RefreshOutcome.REFRESHED || outcome == RefreshOutcome.REFRESHED_WITHOUT_EXTRAS) {
            // Reload the recently played games with the renewed tokens
            RecentlyPlayedGamesManager.getInstance().refresh();
        }
        refreshCallback.accept(outcome);
    }

    /**
     * Unlinks the profile stored for the given account id from PSN and removes its recently played games.
     *
     * @param accountId the id of the affected profile
     */
    public void removePsnLink(long accountId) {
        // Without stored token info there is no link to remove and the caches are left untouched.
        TokenModel.TokenInfo tokenInfo = preferenceManager.getTokenInfoForAccountId(accountId);
        if (tokenInfo == null) {
            return;
        }

        // The token info is kept and saved in its unlinked state rather than removed, unlike
        // deleteProfile.
        tokenInfo.unlinkFromPsn();
        preferenceManager.saveOrUpdateTokenInfo(tokenInfo);
        preferenceManager.removeRecentPlayedGamesByAccountId(accountId);
        Logger.info("Removed the PSN link of account id {}", accountId);

        clearCachedFilesOfAccount(accountId);
    }

    /**
     * Deletes a profile from the app preferences along with all consoles registered with its account id.
     *
     * @param accountId the id of the profile to delete
     */
    public void deleteProfile(long accountId) {
        // Consoles go first, then tokens and games; the returned count is used only for logging.
        int deletedConsolesCount = preferenceManager.deleteRemotePlayProfilePreferencesForAccountId(accountId);
        preferenceManager.removeTokenInfo(accountId);
        preferenceManager.removeRecentPlayedGamesByAccountId(accountId);
        Logger.info("Deleted the profile of account id {} along with {} registered consoles", accountId, deletedConsolesCount);

        clearCachedFilesOfAccount(accountId);
    }

    /**
     * Deletes all consoles whose account id has no stored token info from the app preferences, grouped by the
     * account id they were registered with.
     */
    public void deleteOfflineRegistrationsProfile() {
        // A set, so an account id shared by several consoles is deleted and cleaned up only once.
        Set<Long> deletedAccountIds = new HashSet<>();

        // Collect the account ids without stored token info
        for (PSRegistrationModel psRegistrationModel : preferenceManager.getPsRegistrationModels()) {
            // Consoles whose account has token info belong to a real profile and are kept.
            if (preferenceManager.getTokenInfoForAccountId(psRegistrationModel.getAccountId()) != null) {
                continue;
            }
            deletedAccountIds.add(psRegistrationModel.getAccountId());
        }

        // Deleting happens after collecting, so the registration list is not modified while it is
        // being iterated.
        for (long accountId : deletedAccountIds) {
            int deletedConsolesCount = preferenceManager.deleteRemotePlayProfilePreferencesForAccountId(accountId);
            preferenceManager.removeRecentPlayedGamesByAccountId(accountId);
            Logger.info("Deleted {} consoles of the offline profile that were registered with account id {}", deletedConsolesCount, accountId);

            clearCachedFilesOfAccount(accountId);
        }
    }

    /**
     * Clears all file based caches of the given account in the background, so the cache housekeeping never runs
     * on the JavaFX application thread.
     *
     * @param accountId the account whose cached game artwork and avatars shall be removed
     */
    private static void clearCachedFilesOfAccount(long accountId) {
        // Both caches are cleared on one background thread; callers return before the files are
        // gone.
        Thread cacheCleanupThread = new Thread(() -> {
            GameArtworkCache.clearArtworkOfAccount(accountId);
            AvatarCache.clearAvatarOfAccount(accountId);
        });
        // Daemon, so pending cache cleanup never blocks application exit and may be cut short by
        // it.
        cacheCleanupThread.setDaemon(true);
        cacheCleanupThread.start();
    }

    /**
     * Immutable view relevant data of the currently selected profile
     *
     * @param accountId                      the id of the profile user. May be 0 for the offline registrations profile
     * @param displayName                    the readable profile name
     * @param avatarUrl                      the avatar image url
     * @param psnLinked                      whether the profile is currently linked to PlayStation Network
     * @param offlineRegistrationsProfile    whether the profile is the artificial offline only consoles profile
     * @param onlineId                       the PSN online id of the linked user. May be null if unknown
     */
    public record ProfileDetails(long accountId, String displayName, String avatarUrl, boolean psnLinked, boolean offlineRegistrationsProfile, String onlineId) {

        /**
         * @return true, if the profile is backed by a real account id
         */
        public boolean hasAccountId() {
            // Decided by AccountIdUtil.isSet rather than by offlineRegistrationsProfile, so both
            // flags are kept separately.
            return AccountIdUtil.isSet(accountId);
        }

        /**
         * @return true, if the PSN online id of the profile is available and not blank
         */
        public boolean hasOnlineId() {
            return onlineId != null && !onlineId.isBlank();
        }
    }
}
