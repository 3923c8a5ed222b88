package com.bellarex.psplay.gamepad.haptic;

import com.bellarex.streamutils.hid.DualSense;

/**
 * The haptic outputs of one DualSense, as the Bluetooth audio streamer needs them.
 */
public interface DualSenseHapticTarget {

    /** Streams one block of signed 8-bit PCM. */
    boolean sendFrame(byte[] pcm8, int offset);

    /** Streams two consecutive blocks of signed 8-bit PCM as one report. */
    boolean sendFramePair(byte[] pcm8, int offset);

    /** Silences the coils. */
    boolean sendSilence();

    /** False once the device has been released. */
    boolean isUsable();

    static DualSenseHapticTarget of(final DualSense dualSense) {
        return new DualSenseHapticTarget() {
            @Override
            public boolean sendFrame(byte[] pcm8, int offset) {
                // Reads one block from pcm8 at offset; the writer always passes its 64-byte block
                // at zero.
                return dualSense.sendHapticFrame(pcm8, offset);
            }

            @Override
            public boolean sendFramePair(byte[] pcm8, int offset) {
                // Reads two consecutive blocks starting at offset, the 128-byte pair buffer in the
                // writer.
                return dualSense.sendHapticFramePair(pcm8, offset);
            }

            @Override
            public boolean sendSilence() {
                return dualSense.sendHapticSilence();
            }

            @Override
            public boolean isUsable() {
                // Only the released state is checked; a refused send is handled by the writer's
                // refusal count.
                return !dualSense.isReleased();
            }
        };
    }
}
