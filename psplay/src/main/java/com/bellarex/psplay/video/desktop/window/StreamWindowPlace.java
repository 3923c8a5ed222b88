/*
 * Holds a window position together with a monitor layout string.
 */
package com.bellarex.psplay.video.desktop.window;

public record StreamWindowPlace(int posX, int posY, String monitorLayout)
{
}
