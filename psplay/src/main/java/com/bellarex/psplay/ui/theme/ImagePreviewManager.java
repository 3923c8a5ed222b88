/*
 * Keeps weakly referenced listeners per image id and calls each live one when notifyPreviewChanged
 * gets that id. Listeners already garbage collected are pruned during add, remove and notify. An
 * id's entry is dropped when its list ends up empty after remove or notify, but not after add. One
 * shared instance is created on the first getInstance call.
 */
package com.bellarex.psplay.ui.theme;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ImagePreviewManager {

    private static ImagePreviewManager INSTANCE;

    /**
     * Weak references let a listener be garbage collected without a matching removeListener call;
     * the map holds strong references only to ids and lists.
     */
    private final Map<String, List<WeakReference<ImagePreviewListener>>> listenersById = new HashMap<>();

    private ImagePreviewManager() {
    }

    public static ImagePreviewManager getInstance() {
        if (INSTANCE == null)
            INSTANCE = new ImagePreviewManager();

        return INSTANCE;
    }

    public void addListener(String imageId, ImagePreviewListener listener) {
        if (imageId == null)
            return;
        if (listener == null)
            return;

        // One pass both prunes cleared references and checks for the same object, so registering
        // one listener twice for an id keeps a single entry.
        final List<WeakReference<ImagePreviewListener>> listeners = this.listenersById.computeIfAbsent(imageId, k -> new ArrayList<>());
        Iterator<WeakReference<ImagePreviewListener>> it = listeners.iterator();
        boolean alreadyRegistered = false;
        while (it.hasNext()) {
            WeakReference<ImagePreviewListener> ref = it.next();
            ImagePreviewListener existing = ref.get();
            if (existing == null) {
                it.remove();
                continue;
            }
            if (existing == listener)
                alreadyRegistered = true;
        }
        if (!alreadyRegistered)
            listeners.add(new WeakReference<>(listener));
    }

    public void removeListener(String imageId, ImagePreviewListener listener) {
        if (imageId == null)
            return;
        if (listener == null)
            return;

        final List<WeakReference<ImagePreviewListener>> listeners = this.listenersById.get(imageId);
        if (listeners == null || listeners.isEmpty())
            return;

        Iterator<WeakReference<ImagePreviewListener>> it = listeners.iterator();
        while (it.hasNext()) {
            WeakReference<ImagePreviewListener> ref = it.next();
            ImagePreviewListener existing = ref.get();
            // Listeners are matched by identity (==), not by equals; cleared references are
            // removed in the same pass.
            if (existing == null || existing == listener)
                it.remove();
        }
        if (listeners.isEmpty())
            this.listenersById.remove(imageId);
    }

    public void notifyPreviewChanged(String imageId) {
        if (imageId == null)
            return;

        final List<WeakReference<ImagePreviewListener>> listeners = this.listenersById.get(imageId);
        if (listeners == null || listeners.isEmpty())
            return;

        Iterator<WeakReference<ImagePreviewListener>> it = listeners.iterator();
        while (it.hasNext()) {
            WeakReference<ImagePreviewListener> ref = it.next();
            ImagePreviewListener listener = ref.get();
            if (listener == null) {
                it.remove();
                continue;
            }
            // Live listeners are called in registration order, on the thread that called
            // notifyPreviewChanged.
            listener.onImagePreviewChanged();
        }
        if (listeners.isEmpty())
            this.listenersById.remove(imageId);
    }

    public void clear() {
        // Drops every registration for every id at once.
        this.listenersById.clear();
    }
}
