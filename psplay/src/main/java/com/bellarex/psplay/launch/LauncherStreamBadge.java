package com.bellarex.psplay.launch;

/**
 * Whether the current stream was started from a third-party launcher, so that it can carry a
 * launcher mark.
 */
public final class LauncherStreamBadge {

    private static volatile boolean wanted = false;

    private LauncherStreamBadge() {

    }

    public static void set(ApplicationLaunchRequest launchRequest) {
        // A null request clears the badge, just like clear().
        wanted = launchRequest != null && launchRequest.isThirdPartyLauncherStream();
    }

    public static void clear() {
        wanted = false;
    }

    /**
     * Whether the launcher mark should be shown.
     */
    public static boolean isWanted() {
        return wanted;
    }

}
