// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.setting;

import com.bellarex.remoteplay.data.AudioVolume;

/**
 * Settings of one stream session. The session keeps the measured round-trip time in it.
 */
public class StreamSettings {
    private final int resolutionWidth;
    private final int resolutionHeight;
    private final int fps;
    private final int bitrate;
    private final BitrateMode bitrateMode;
    private final boolean ps5;
    private final boolean hevcEnabled;
    private final boolean hdrEnabled;
    private final int audioBufferSize;
    private final int videoFrameBufferSize;
    private final boolean useFallbackAudioEngine;
    private final boolean appStatus;
    private final String consistencyFilePath;
    private final boolean turboMode;
    private final AudioVolume audioVolume;
    private final boolean verboseLogging;
    private final boolean disableAudioProcessing;
    private volatile int rtt = -1;

    /**
     * The three unnamed flags (arguments 6, 14 and 19) are always passed false by the app and are unused.
     * appStatus and consistencyFilePath are the app's licence inputs, kept as given.
     */
    public StreamSettings(int resolutionWidth, int resolutionHeight, int fps, int bitrate, BitrateMode bitrateMode,
                          boolean unused1, boolean ps5, boolean hevcEnabled, boolean hdrEnabled, int audioBufferSize,
                          int videoFrameBufferSize, boolean useFallbackAudioEngine, boolean appStatus, boolean unused2,
                          String consistencyFilePath, boolean turboMode, AudioVolume audioVolume, boolean verboseLogging,
                          boolean unused3, boolean disableAudioProcessing) {
        this.resolutionWidth = resolutionWidth;
        this.resolutionHeight = resolutionHeight;
        this.fps = fps;
        this.bitrate = bitrate;
        this.bitrateMode = bitrateMode;
        this.ps5 = ps5;
        this.hevcEnabled = hevcEnabled;
        this.hdrEnabled = hdrEnabled;
        this.audioBufferSize = audioBufferSize;
        this.videoFrameBufferSize = videoFrameBufferSize;
        this.useFallbackAudioEngine = useFallbackAudioEngine;
        this.appStatus = appStatus;
        this.consistencyFilePath = consistencyFilePath;
        this.turboMode = turboMode;
        this.audioVolume = audioVolume;
        this.verboseLogging = verboseLogging;
        this.disableAudioProcessing = disableAudioProcessing;
    }

    public int getResolutionWidth() {
        return resolutionWidth;
    }

    public int getResolutionHeight() {
        return resolutionHeight;
    }

    public int getFps() {
        return fps;
    }

    /** In kbit/s; -1 means automatic. */
    public int getBitrate() {
        return bitrate;
    }

    public BitrateMode getBitrateMode() {
        return bitrateMode;
    }

    public boolean isPS5() {
        return ps5;
    }

    public boolean isHevcEnabled() {
        return hevcEnabled;
    }

    public boolean isHdrEnabled() {
        return hdrEnabled;
    }

    public int getAudioBufferSize() {
        return audioBufferSize;
    }

    public int getVideoFrameBufferSize() {
        return videoFrameBufferSize;
    }

    public boolean isUseFallbackAudioEngine() {
        return useFallbackAudioEngine;
    }

    public boolean isAppStatus() {
        return appStatus;
    }

    public String getConsistencyFilePath() {
        return consistencyFilePath;
    }

    public boolean isTurboMode() {
        return turboMode;
    }

    public AudioVolume getAudioVolume() {
        return audioVolume;
    }

    public boolean isVerboseLogging() {
        return verboseLogging;
    }

    public boolean isDisableAudioProcessing() {
        return disableAudioProcessing;
    }

    /** Round-trip time to the console in ms; -1 while unknown. */
    public int getRtt() {
        return rtt;
    }

    public void setRtt(int rtt) {
        this.rtt = rtt;
    }
}
