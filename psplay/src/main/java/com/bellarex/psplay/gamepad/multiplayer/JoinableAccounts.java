package com.bellarex.psplay.gamepad.multiplayer;

import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.ProfileSelectionManager;
import com.bellarex.psplay.preference.TokenModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves the accounts a second controller could join as: every stored profile except
 * the one already carrying the stream.
 */
public final class JoinableAccounts {
    private final PreferenceManager preferenceManager;

    public JoinableAccounts(PreferenceManager preferenceManager) {
        this.preferenceManager = preferenceManager;
    }

    /** The stored account IDs a second pad may sign in with; empty when there are none. */
    public List<Long> candidateAccountIds() {
        List<TokenModel.TokenInfo> stored = preferenceManager.getAllTokenInfo();
        if (stored == null || stored.isEmpty()) {
            return List.of();
        }
        // Read once before the loop, so every entry is compared against the same streaming
        // profile; null means none is selected and nothing is excluded by it.
        Long streamingAccountId = ProfileSelectionManager.getInstance().getSelectedAccountId();
        // Sized to the stored list, the upper bound on candidates; skipped entries only leave it
        // underfilled.
        List<Long> candidates = new ArrayList<>(stored.size());
        for (TokenModel.TokenInfo tokenInfo : stored) {
            // Skip invalid entries and empty ones (accountId 0), which carry no identity.
            if (tokenInfo == null || !tokenInfo.isValidTokenInfo() || tokenInfo.getAccountId() == 0) {
                continue;
            }
            long accountId = tokenInfo.getAccountId();
            // The streaming profile is never a join candidate.
            if (streamingAccountId != null && accountId == streamingAccountId) {
                continue;
            }
            candidates.add(accountId);
        }
        return candidates;
    }
}
