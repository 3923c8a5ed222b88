// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.data;

import java.util.List;

/**
 * One page of the recently played titles; unsuccessful when the server gave no usable answer.
 */
public record RecentPlayedTitlesPage(boolean successful, List<RecentPlayedTitle> titles) {
}
