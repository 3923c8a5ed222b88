// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.connection;

import com.bellarex.remoteplay.data.AudioVolume;
import com.bellarex.remoteplay.setting.StreamSettings;
import io.github.jaredmdobson.concentus.OpusDecoder;
import org.tinylog.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the console's sound: Opus packets (48 kHz stereo) decoded with Concentus and written, at the volume of
 * the stream settings, to the default playback line on a thread of its own. No caller of the library receives
 * the sound; without a playback device the packets are dropped.
 */
final class ConsoleAudioPlayer {
    private static final int SAMPLE_RATE = 48000;
    private static final int CHANNELS = 2;
    /** Longest Opus frame: 120 ms. */
    private static final int MAX_FRAME_SAMPLES = SAMPLE_RATE * 120 / 1000;

    private final BlockingQueue<byte[]> packets = new ArrayBlockingQueue<>(50);
    private final StreamSettings settings;
    private volatile boolean running = true;

    ConsoleAudioPlayer(StreamSettings settings) {
        this.settings = settings;
        Thread thread = new Thread(this::play, "remoteplay-audio");
        thread.setDaemon(true);
        thread.start();
    }

    /** Queues one Opus packet; dropped when playback has fallen too far behind. */
    void offer(byte[] opusPacket) {
        packets.offer(opusPacket);
    }

    void stop() {
        running = false;
    }

    private void play() {
        SourceDataLine line = null;
        try {
            OpusDecoder decoder = new OpusDecoder(SAMPLE_RATE, CHANNELS);
            AudioFormat format = new AudioFormat(SAMPLE_RATE, 16, CHANNELS, true, false);
            line = AudioSystem.getSourceDataLine(format);
            line.open(format, Math.max(settings.getAudioBufferSize(), 9600));
            line.start();
            double gain = gainOf(settings.getAudioVolume());
            short[] pcm = new short[MAX_FRAME_SAMPLES * CHANNELS];
            while (running) {
                byte[] packet = packets.poll(100, TimeUnit.MILLISECONDS);
                if (packet == null) {
                    continue;
                }
                int samples = decoder.decode(packet, 0, packet.length, pcm, 0, MAX_FRAME_SAMPLES, false) * CHANNELS;
                byte[] bytes = new byte[samples * 2];
                for (int i = 0; i < samples; i++) {
                    int value = (int) Math.round(pcm[i] * gain);
                    bytes[2 * i] = (byte) value;
                    bytes[2 * i + 1] = (byte) (value >> 8);
                }
                line.write(bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            Logger.warn("Console sound is not played: {}", e.toString());
        } finally {
            if (line != null) {
                line.close();
            }
        }
    }

    private static double gainOf(AudioVolume volume) {
        if (volume == null) {
            return 1.0;
        }
        return switch (volume) {
            case MUTED -> 0.0;
            case LOW -> 0.25;
            case MEDIUM -> 0.5;
            case HIGH -> 0.75;
            case MAXIMUM -> 1.0;
        };
    }
}
