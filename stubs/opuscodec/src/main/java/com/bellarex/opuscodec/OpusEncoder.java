// Replacement for the Opus wrapper's OpusEncoder: written for this build, not the original.
package com.bellarex.opuscodec;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusException;

/**
 * Encodes interleaved 16-bit little-endian PCM to Opus with Concentus. Runs at a constant bit rate
 * of 32 kbit/s, so every 10 ms frame at 48 kHz comes out as exactly 40 bytes, which is what the
 * microphone stream carries.
 */
public class OpusEncoder {
    private static final int BITRATE_BPS = 32000;

    private io.github.jaredmdobson.concentus.OpusEncoder encoder;

    /** @param application Opus' application id: 2048 VoIP, 2049 audio, 2051 restricted low delay */
    public void initEncoder(int sampleRate, int channels, int application) throws OpusException {
        encoder = new io.github.jaredmdobson.concentus.OpusEncoder(sampleRate, channels, applicationOf(application));
        encoder.setBitrate(BITRATE_BPS);
        encoder.setUseVBR(false);
    }

    /**
     * @param pcm interleaved 16-bit little-endian samples
     * @param frameSize samples per channel
     * @param out receives the packet
     * @return the packet length in bytes
     */
    public int encode(byte[] pcm, int frameSize, byte[] out) throws OpusException {
        if (encoder == null) {
            throw new IllegalStateException("Encoder is not initialised");
        }
        return encoder.encode(pcm, 0, frameSize, out, 0, out.length);
    }

    public void closeEncoder() {
        encoder = null;
    }

    private static OpusApplication applicationOf(int application) {
        return switch (application) {
            case 2048 -> OpusApplication.OPUS_APPLICATION_VOIP;
            case 2049 -> OpusApplication.OPUS_APPLICATION_AUDIO;
            case 2051 -> OpusApplication.OPUS_APPLICATION_RESTRICTED_LOWDELAY;
            default -> throw new IllegalArgumentException("Unknown Opus application " + application);
        };
    }
}
