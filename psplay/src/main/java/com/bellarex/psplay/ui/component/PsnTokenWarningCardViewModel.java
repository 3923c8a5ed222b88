/*
 * Reads the token state of the selected profile from preferences to decide whether the warning
 * shows, which wording it uses, and to save a dismissal. Every public method goes through
 * getSelectedTokenInfo and treats its null result as no warning, not missing, and nothing to
 * dismiss.
 */
package com.bellarex.psplay.ui.component;

import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.ProfileSelectionManager;
import com.bellarex.psplay.preference.TokenModel;

import de.saxsys.mvvmfx.ViewModel;

public class PsnTokenWarningCardViewModel implements ViewModel {

    private final PreferenceManager preferenceManager;
    private final ProfileSelectionManager profileSelectionManager;

    public PsnTokenWarningCardViewModel() {
        preferenceManager = PreferenceManager.getInstance();
        profileSelectionManager = ProfileSelectionManager.getInstance();
    }

    public boolean isWarningVisible() {
        TokenModel.TokenInfo tokenInfo = getSelectedTokenInfo();
        return tokenInfo != null && tokenInfo.isPsnApiTokenWarningPending();
    }

    public boolean isTokenMissing() {
        TokenModel.TokenInfo tokenInfo = getSelectedTokenInfo();
        return tokenInfo != null && tokenInfo.hasMissingPsnApiToken();
    }

    /**
     * Returns early when there is no token info or it is already dismissed, so nothing is saved
     * twice.
     */
    public void dismissWarning() {
        TokenModel.TokenInfo tokenInfo = getSelectedTokenInfo();
        if (tokenInfo == null || tokenInfo.isPsnApiTokenExpiryDismissed()) return;

        tokenInfo.dismissPsnApiTokenExpiry();
        preferenceManager.saveOrUpdateTokenInfo(tokenInfo);
    }

    private TokenModel.TokenInfo getSelectedTokenInfo() {
        Long accountId = profileSelectionManager.getSelectedAccountId();
        // An account id of 0, like null, counts as no selected account.
        if (accountId == null || accountId == 0L) return null;

        TokenModel.TokenInfo tokenInfo = preferenceManager.getTokenInfoForAccountId(accountId);
        // Token info that fails isValidTokenInfo is treated the same as none.
        if (tokenInfo == null || !tokenInfo.isValidTokenInfo()) return null;

        return tokenInfo;
    }
}
