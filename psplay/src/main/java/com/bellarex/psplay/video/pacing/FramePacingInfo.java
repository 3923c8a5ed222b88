package com.bellarex.psplay.video.pacing;

import com.bellarex.psplay.preference.enumeration.FramePacingMode;

import java.util.Objects;

/**
 * Reports the current state of the frame pacing logic.
 */
public record FramePacingInfo(long ptr1, long ptr2, int displayFps, FramePacingMode framePacingMode) {
  /**
   * Pacing counts as enabled for every mode except OFF, including a null mode, since
   * Objects.equals handles null.
   */
  public boolean isFramePacingEnabled() {
    return !Objects.equals(FramePacingMode.OFF, framePacingMode);
  }
}
