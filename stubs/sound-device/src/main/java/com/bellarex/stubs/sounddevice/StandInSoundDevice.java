// Stand-in sound device (stubs/sound-device): written for this build, not a real device. The machine has no sound
// card, so this javax.sound mixer gives a playback line that consumes at real-time rate and a capture line that
// yields a 440 Hz tone, and the program's sound code runs unchanged.
package com.bellarex.stubs.sounddevice;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Provides the one stand-in mixer (16-bit signed little-endian PCM, mono or stereo, any rate). What was played
 * is counted, with the loudest sample, so a run can tell silence from sound.
 */
public final class StandInSoundDevice extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("Stand-in sound device", "stubs/sound-device",
            "Speaker and microphone stand-in, not a real device", "1.0") {
    };
    private static final AudioFormat[] FORMATS = {
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 1, 2, AudioSystem.NOT_SPECIFIED, false),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 2, 4, AudioSystem.NOT_SPECIFIED, false)};
    private static final DataLine.Info SOURCE = new DataLine.Info(SourceDataLine.class, FORMATS, 2, Integer.MAX_VALUE);
    private static final DataLine.Info TARGET = new DataLine.Info(TargetDataLine.class, FORMATS, 2, Integer.MAX_VALUE);
    private static final AtomicLong PLAYED_BYTES = new AtomicLong();
    private static volatile int loudestPlayed;
    private static final Mixer MIXER = new StandInMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(INFO)) {
            return MIXER;
        }
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }

    /** Bytes written to playback lines so far. */
    public static long playedBytes() {
        return PLAYED_BYTES.get();
    }

    /** Loudest sample value written to a playback line so far (0 for silence). */
    public static int loudestPlayed() {
        return loudestPlayed;
    }

    private static final class StandInMixer implements Mixer {
        @Override
        public Info getMixerInfo() {
            return INFO;
        }

        @Override
        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[]{SOURCE};
        }

        @Override
        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[]{TARGET};
        }

        @Override
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return info.matches(SOURCE) ? getSourceLineInfo() : new Line.Info[0];
        }

        @Override
        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return info.matches(TARGET) ? getTargetLineInfo() : new Line.Info[0];
        }

        @Override
        public boolean isLineSupported(Line.Info info) {
            return info.matches(SOURCE) || info.matches(TARGET);
        }

        @Override
        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (info.matches(SOURCE)) {
                return new PlaybackLine();
            }
            if (info.matches(TARGET)) {
                return new CaptureLine();
            }
            throw new LineUnavailableException("not supported: " + info);
        }

        @Override
        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        @Override
        public Line[] getSourceLines() {
            return new Line[0];
        }

        @Override
        public Line[] getTargetLines() {
            return new Line[0];
        }

        @Override
        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("synchronization is not supported");
        }

        @Override
        public void unsynchronize(Line[] lines) {
        }

        @Override
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        @Override
        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        @Override
        public void open() {
        }

        @Override
        public void close() {
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public Control[] getControls() {
            return new Control[0];
        }

        @Override
        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        @Override
        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no controls");
        }

        @Override
        public void addLineListener(LineListener listener) {
        }

        @Override
        public void removeLineListener(LineListener listener) {
        }
    }

    /** A data line whose bytes move at the real-time rate of its format, from the moment it starts. */
    private abstract static class RealTimeLine implements DataLine {
        private final DataLine.Info info;
        AudioFormat format = new AudioFormat(48000, 16, 2, true, false);
        int bufferSize;
        volatile boolean open;
        volatile boolean running;
        long bytesMoved;
        private long startNanos = System.nanoTime();

        RealTimeLine(DataLine.Info info) {
            this.info = info;
        }

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize > 0 ? bufferSize : (int) (format.getFrameRate() * format.getFrameSize() / 2);
            open = true;
        }

        public void open(AudioFormat format) {
            open(format, AudioSystem.NOT_SPECIFIED);
        }

        @Override
        public void open() {
            open(format);
        }

        /** Waits until the real-time clock has caught up with the bytes moved, less those the buffer may hold. */
        void pace(long bytes, int buffered) {
            double bytesPerNano = format.getFrameRate() * format.getFrameSize() / 1e9;
            long due = startNanos + (long) ((bytes - buffered) / bytesPerNano);
            long wait = due - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public void start() {
            if (!running) {
                startNanos = System.nanoTime();
                bytesMoved = 0;
            }
            running = true;
        }

        @Override
        public void stop() {
            running = false;
        }

        @Override
        public void close() {
            running = false;
            open = false;
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public boolean isActive() {
            return running;
        }

        @Override
        public void drain() {
        }

        @Override
        public void flush() {
        }

        @Override
        public AudioFormat getFormat() {
            return format;
        }

        @Override
        public int getBufferSize() {
            return bufferSize;
        }

        @Override
        public int available() {
            return bufferSize;
        }

        @Override
        public int getFramePosition() {
            return (int) getLongFramePosition();
        }

        @Override
        public long getLongFramePosition() {
            return bytesMoved / format.getFrameSize();
        }

        @Override
        public long getMicrosecondPosition() {
            return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
        }

        @Override
        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        @Override
        public Line.Info getLineInfo() {
            return info;
        }

        @Override
        public Control[] getControls() {
            return new Control[0];
        }

        @Override
        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        @Override
        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no controls");
        }

        @Override
        public void addLineListener(LineListener listener) {
        }

        @Override
        public void removeLineListener(LineListener listener) {
        }
    }

    /** Plays nothing: consumes what is written at the real-time rate and counts it. */
    private static final class PlaybackLine extends RealTimeLine implements SourceDataLine {
        PlaybackLine() {
            super(SOURCE);
        }

        @Override
        public int write(byte[] data, int offset, int length) {
            if (!open) {
                return 0;
            }
            int loudest = loudestPlayed;
            for (int i = offset; i + 1 < offset + length; i += 2) {
                loudest = Math.max(loudest, Math.abs((short) (data[i] & 0xFF | data[i + 1] << 8)));
            }
            loudestPlayed = loudest;
            bytesMoved += length;
            PLAYED_BYTES.addAndGet(length);
            pace(bytesMoved, bufferSize);
            return length;
        }
    }

    /** Records nothing: yields a 440 Hz tone at the real-time rate. */
    private static final class CaptureLine extends RealTimeLine implements TargetDataLine {
        CaptureLine() {
            super(TARGET);
        }

        @Override
        public int read(byte[] data, int offset, int length) {
            if (!open) {
                return 0;
            }
            int frameSize = format.getFrameSize();
            length -= length % frameSize;
            for (int i = 0; i < length; i += 2) {
                long frame = (bytesMoved + i) / frameSize;
                short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * frame / format.getSampleRate()));
                data[offset + i] = (byte) value;
                data[offset + i + 1] = (byte) (value >> 8);
            }
            bytesMoved += length;
            pace(bytesMoved, 0);
            return length;
        }
    }
}
