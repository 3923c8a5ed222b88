/*
 * Callback interface for renderer failures that also receives touchpad data.
 */
package com.bellarex.psplay.video.desktop.renderer;

import com.bellarex.psplay.ui.gamepad.TouchPadDataListener;

/**
 * Callback for renderer failures.
 */
public interface RendererErrorEventHandler extends TouchPadDataListener {
    void onRenderingError();
}
