package com.bellarex.psplay.data;

import com.bellarex.psplay.util.AccountIdUtil;

/**
 * Request to launch a game on a console for an account.
 */
public record GameLaunchRequest(String titleId, String gameName, String duid, long accountId) {

    /**
     * The game name is not checked; a request may be valid with a null or blank name.
     */
    public boolean isValid() {
        return titleId != null && !titleId.isBlank()
                && duid != null && !duid.isBlank()
                && AccountIdUtil.isSet(accountId);
    }

}
