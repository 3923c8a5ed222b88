package com.bellarex.psplay.util;

import com.bellarex.streamutils.audio.AudioHelper;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * Finds and opens a 48 kHz, 16 bit, signed, little endian capture line, in stereo when possible
 * and in mono otherwise.
 */
public final class AudioUtil {
	/** How often the default input device is checked again, in nanoseconds. */
	public static final long MIC_DEVICE_POLL_INTERVAL_NS = 2000000000L;
	private static final int SAMPLE_RATE = 48000;
	private static final int SAMPLE_SIZE_BITS = 16;
	public static final AudioFormat FORMAT_STEREO = new AudioFormat(SAMPLE_RATE, SAMPLE_SIZE_BITS, 2, true, false);
	public static final AudioFormat FORMAT_MONO = new AudioFormat(SAMPLE_RATE, SAMPLE_SIZE_BITS, 1, true, false);
	private static final DataLine.Info INFO_STEREO = new DataLine.Info(TargetDataLine.class, FORMAT_STEREO);
	private static final DataLine.Info INFO_MONO = new DataLine.Info(TargetDataLine.class, FORMAT_MONO);

	private AudioUtil() {}

	/** Returns the best matching microphone mixer info, or null */
	public static Mixer.Info findBestInputMixer() {
		try {
			String defaultInputDeviceNameSafe = AudioHelper.getDefaultInputDeviceNameSafe();
			String needle = normalize(defaultInputDeviceNameSafe);
			Mixer.Info bestGuessOrFirstFallback = null;
			Mixer.Info firstSupportedFallback = null;

			for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
				Mixer mixer = AudioSystem.getMixer(mixerInfo);
				Line.Info[] targetLines = mixer.getTargetLineInfo();
				if (targetLines == null || targetLines.length == 0) {
					continue;
				}

				boolean stereo = mixer.isLineSupported(INFO_STEREO);
				boolean mono = mixer.isLineSupported(INFO_MONO);
				if (!stereo && !mono) {
					continue;
				}

				// Mark as fallback, not a really good guess
				if (firstSupportedFallback == null) {
					firstSupportedFallback = mixerInfo;
				}

				if (needle.isEmpty()) {
					continue;
				}

				String normalizedMicName = normalize(mixerInfo.getName() + " " + mixerInfo.getDescription());
				// The match works in both directions, so a device name that is longer or shorter
				// than the mixer text still counts.
				boolean bestMatch = normalizedMicName.contains(needle) || needle.contains(normalizedMicName);
				// Matching only the first five characters catches names that share a prefix but
				// differ later; shorter needles skip this test.
				boolean secondBestMatch = needle.length() >= 5 && normalizedMicName.contains(needle.substring(0, 5));

				// best match?
				if (bestMatch) {
					return mixerInfo;
				}
				else if (secondBestMatch && bestGuessOrFirstFallback == null) {
					// Mark as second best match only if not already set
					bestGuessOrFirstFallback = mixerInfo;
				}
			}
			// A prefix match beats the first usable mixer; null means no mixer supports either
			// format.
			return bestGuessOrFirstFallback == null ? firstSupportedFallback : bestGuessOrFirstFallback;
		}
		catch (Throwable t) {
			// Any failure while probing mixers is treated as no mixer found, so callers fall back
			// to the system default line.
			return null;
		}
	}

	/**
	 * Opens the best microphone as a DataLine (AudioSystem.getMixer + Mixer#getLine).
	 * Prefer STEREO when supported; otherwise fall back to MONO.
	 */
	public static MicHandle openBestMicOrNull() {
		try {
			String defaultInputDeviceNameSafe = AudioHelper.getDefaultInputDeviceNameSafe();
			String needle = normalize(defaultInputDeviceNameSafe);
			// This searches the mixers a second time, so the needle stored in the handle can come
			// from a different query of the default device than the one used for matching.
			Mixer.Info bestMatch = findBestInputMixer();

			// No matching mixer: use the system default line
			Mixer mixer = (bestMatch != null) ? AudioSystem.getMixer(bestMatch) : null;

			boolean stereo = (mixer != null) ? mixer.isLineSupported(INFO_STEREO) : AudioSystem.isLineSupported(INFO_STEREO);
			boolean mono = (mixer != null) ? mixer.isLineSupported(INFO_MONO) : AudioSystem.isLineSupported(INFO_MONO);
			if (!stereo && !mono) {
	            return null;
	        }

			int channels = stereo ? 2 : 1;
			AudioFormat fmt = (channels == 2) ? FORMAT_STEREO : FORMAT_MONO;

			// 10 frames buffer
            int bytesPerFrame = 960 * channels;
            // 960 times channels is 2 bytes per sample times 480 samples, which is 10 ms at 48
            // kHz; ten of those give 19200 bytes for stereo.
            int lineBufferBytes = bytesPerFrame * 10;

            DataLine.Info info = (channels == 2) ? INFO_STEREO : INFO_MONO;
            TargetDataLine line = (mixer != null)
                    ? (TargetDataLine) mixer.getLine(info)
                    : (TargetDataLine) AudioSystem.getLine(info);

            // Try parameterized open first, then fall back to open(fmt).
            try {
                line.open(fmt, lineBufferBytes);
            } catch (Exception ignored) {
                // Some lines reject the requested buffer size, so the line is opened again with
                // its own default buffer.
                line.open(fmt);
            }
            line.start();

            return new MicHandle(line, channels, needle);
		}
		catch (Throwable t) {
            // Callers get null on any failure, including a line that cannot be opened or started.
            return null;
        }
	}

	/** @return true if the microphone should be switched to the current default input device */
	public static boolean shouldSwitchDevice(String needle, String newDefaultInputDeviceNeedle, int readErrorCounter, int max_error_count, long nowNs, long lastSwitchCheckNs) {
		// Too many failed reads always ask for a switch
		boolean tooManyErrors = (readErrorCounter > (max_error_count / 3));

		// Only repeatedly check every interval
		if (nowNs - lastSwitchCheckNs < MIC_DEVICE_POLL_INTERVAL_NS) {
			// Between polls only the error count decides, so a broken line can still be switched
			// away from right away.
			return tooManyErrors;
		}

		// Switch when the default input device is known and differs from the current one
		boolean determined = !newDefaultInputDeviceNeedle.isEmpty();
		// An empty needle means the default device is unknown, and that never triggers a switch by
		// itself.
		boolean needleChanged = determined && !newDefaultInputDeviceNeedle.equals(needle);
		return needleChanged || tooManyErrors;
	}

	public static String normalize(String s) {
		// Lowercases and keeps only ASCII letters and digits, so "USB Mic (2)" becomes "usbmic2";
		// null becomes "".
		return (s == null) ? "" : s.toLowerCase().replaceAll("[^a-z0-9]", "");
	}

	/** Holds an opened microphone line + the channel count we should read. */
    public static final class MicHandle {
        private final TargetDataLine line;
        private final int channelCount; // 1 or 2
        private final String defaultDeviceNeedle;

        public MicHandle(TargetDataLine line, int channelCount, String defaultDeviceNeedle) {
            this.line = line;
            this.channelCount = channelCount;
            this.defaultDeviceNeedle = defaultDeviceNeedle;
        }

        public TargetDataLine getLine() {
            return line;
        }

        public int getChannelCount() {
            return channelCount;
        }

		public String getDefaultDeviceNeedle() {
			return defaultDeviceNeedle;
		}
    }
}
