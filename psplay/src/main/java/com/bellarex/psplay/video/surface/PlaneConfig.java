/*
 * Holds five public int settings for one plane, filled by the constructor in argument order with
 * no checks or derived values.
 */
package com.bellarex.psplay.video.surface;

public class PlaneConfig {
    public int width_divider;
    public int height_divider;
    public int data_per_pixel;
    public int internal_format;
    public int format;

    public PlaneConfig(int width_divider, int height_divider, int data_per_pixel, int internal_format, int format) {
        this.width_divider = width_divider;
        this.height_divider = height_divider;
        this.data_per_pixel = data_per_pixel;
        this.internal_format = internal_format;
        this.format = format;
    }
}
