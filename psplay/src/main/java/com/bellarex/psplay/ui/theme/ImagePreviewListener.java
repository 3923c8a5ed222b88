/*
 * Callback interface that ImagePreviewManager calls when a registered image id's preview changes.
 */
package com.bellarex.psplay.ui.theme;

public interface ImagePreviewListener {
    void onImagePreviewChanged();
}
