/*
 * Callback interface whose only method, disposeFinish, takes no arguments and returns nothing.
 */
package com.bellarex.psplay.video.surface;

public interface DisposeFinishListener {
  void disposeFinish();
}
