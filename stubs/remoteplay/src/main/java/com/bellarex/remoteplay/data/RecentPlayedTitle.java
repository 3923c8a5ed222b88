// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.data;

/**
 * Web-API payload: one recently played title. The date is ISO-8601; a category ending in "_app" is an app.
 */
public class RecentPlayedTitle {
    private String titleId;
    private String name;
    private String imageUrl;
    private String category;
    private String lastPlayedDateTime;

    public String getTitleId() {
        return titleId;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCategory() {
        return category;
    }

    public String getLastPlayedDateTime() {
        return lastPlayedDateTime;
    }
}
