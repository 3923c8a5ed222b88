/*
 * Holds a frame's width and height plus four parallel three-slot arrays of texture and buffer
 * handles, sizes and initialization flags.
 */
package com.bellarex.psplay.video.surface;

public class AVOpenGLFrame {
  public final int[] pbo = new int[3];
  public final int[] tex = new int[3];
  public final int[] lastBufferSize = new int[3];
  public final boolean[] textureInitialized = new boolean[3];
  public int width, height;

  public AVOpenGLFrame(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
