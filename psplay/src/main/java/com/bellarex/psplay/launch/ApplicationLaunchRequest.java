/*
 * Holds one parsed launch, made through four factory methods that each fix the mode and leave the
 * fields that mode does not use as null. The direct-stream and license-activation checks hold only
 * while no rejection is set. A rejected request keeps mode NORMAL and carries its exit code and
 * detail instead. toString prints every field except the license key.
 */
package com.bellarex.psplay.launch;

public record ApplicationLaunchRequest(
        LauncherSource source,
        LaunchMode mode,
        String consoleId,
        String consoleIp,
        int integrationApi,
        StreamExitAction onStreamExit,
        LaunchWindowMode windowMode,
        LaunchPanelMode panelMode,
        String titleId,
        String licenseEmail,
        String licenseKey,
        LauncherExitCode rejection,
        String rejectionDetail
) {

    /**
     * The plain launch, with an unknown source and integration API 0, so usesIntegrationApi is
     * false for it.
     */
    public static ApplicationLaunchRequest normal() {
        return normal(LauncherSource.UNKNOWN, 0);
    }

    static ApplicationLaunchRequest normal(LauncherSource source, int integrationApi) {
        return new ApplicationLaunchRequest(source, LaunchMode.NORMAL,
                null, null, integrationApi, null, null, null, null, null, null, null, null);
    }

    static ApplicationLaunchRequest directStream(LauncherSource source, String consoleId, String consoleIp,
                                                 int integrationApi, StreamExitAction onStreamExit,
                                                 LaunchWindowMode windowMode, LaunchPanelMode panelMode,
                                                 String titleId) {
        return new ApplicationLaunchRequest(source, LaunchMode.DIRECT_STREAM,
                consoleId, consoleIp, integrationApi, onStreamExit, windowMode, panelMode, titleId,
                null, null, null, null);
    }

    static ApplicationLaunchRequest licenseActivation(LauncherSource source, int integrationApi,
                                                      String licenseEmail, String licenseKey) {
        return new ApplicationLaunchRequest(source, LaunchMode.ACTIVATE_LICENSE,
                null, null, integrationApi, null, null, null, null, licenseEmail, licenseKey, null, null);
    }

    /**
     * The mode is NORMAL here, so isDirectStream and isLicenseActivation both return false. The
     * rejection code and its detail tell the caller why the launch was refused.
     */
    static ApplicationLaunchRequest rejected(LauncherSource source, int integrationApi,
                                             LauncherExitCode rejection, String detail) {
        return new ApplicationLaunchRequest(source, LaunchMode.NORMAL,
                null, null, integrationApi, null, null, null, null, null, null, rejection, detail);
    }

    /**
     * A DIRECT_STREAM mode alone is not enough: a request that also carries a rejection does not
     * count as a stream.
     */
    public boolean isDirectStream() {
        return LaunchMode.DIRECT_STREAM.equals(mode) && rejection == null;
    }

    /**
     * Whether this is a direct stream started by a launcher other than Steam or the desktop
     * launcher.
     */
    public boolean isThirdPartyLauncherStream() {
        return isDirectStream()
                && !LauncherSource.STEAM.equals(source)
                && !LauncherSource.DESKTOP.equals(source);
    }

    public boolean isLicenseActivation() {
        return LaunchMode.ACTIVATE_LICENSE.equals(mode) && rejection == null;
    }

    public boolean isRejected() {
        return rejection != null;
    }

    /**
     * An empty address counts as absent, just as null does.
     */
    public boolean hasConsoleIp() {
        return consoleIp != null && !consoleIp.isEmpty();
    }

    public boolean hasTitleId() {
        return titleId != null && !titleId.isEmpty();
    }

    /**
     * Only a positive value counts. The 0 that normal() passes, and any negative value, mean no
     * integration API.
     */
    public boolean usesIntegrationApi() {
        return integrationApi > 0;
    }

    @Override
    public String toString() {
        // The license key is printed only as null or a placeholder, so logging a request does not
        // show it. The email is printed as it is.
        return "ApplicationLaunchRequest{" +
                "source=" + source +
                ", mode=" + mode +
                ", consoleId='" + consoleId + '\'' +
                ", consoleIp='" + consoleIp + '\'' +
                ", integrationApi=" + integrationApi +
                ", onStreamExit=" + onStreamExit +
                ", windowMode=" + windowMode +
                ", panelMode=" + panelMode +
                ", titleId='" + titleId + '\'' +
                ", licenseEmail='" + licenseEmail + '\'' +
                ", licenseKey=" + (licenseKey == null ? "null" : "<hidden>") +
                ", rejection=" + rejection +
                ", rejectionDetail='" + rejectionDetail + '\'' +
                '}';
    }
}
