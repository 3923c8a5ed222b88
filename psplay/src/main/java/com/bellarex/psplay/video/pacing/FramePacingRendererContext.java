/*
 * Shared mutable renderer state: plain counters, dimensions and flags, with renderingErrors alone
 * atomic, so only its updates stay consistent across threads.
 */
package com.bellarex.psplay.video.pacing;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Mutable renderer state used by the frame pacing logic.
 */
public class FramePacingRendererContext {
  public AtomicInteger renderingErrors = new AtomicInteger();
  public int width = 0;
  public int height = 0;
  public int avFrameNullCounter = 0;
  public boolean firstFrameRendered = false;
  public int renderingStartErrorCounter = 0;
  public boolean rendererErrorListenerNotified = false;
  public int swapchainAcquireFailures = 0;
}
