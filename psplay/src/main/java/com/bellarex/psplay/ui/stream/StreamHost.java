package com.bellarex.psplay.ui.stream;

import com.bellarex.psplay.preference.ScreenInfoModel;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;
import com.bellarex.psplay.ui.view.toast.ToastDataTrampoline;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

/**
 * Abstraction over where the remote-play view lives and which UI subsystems it
 * must talk to (overlays, screen info, view stack).
 */
public interface StreamHost {

    // ---- View stack ----

    void attachStreamView(Node streamView);

    /**
     * Takes the same node that was passed to attachStreamView.
     */
    void detachStreamView(Node streamView);

    // ---- Screen info ----

    ScreenInfoModel currentScreenInfo();

    // ---- Overlays ----

    void showDialog(DialogDataTrampoline.DialogData data);

    /**
     * Publishes element data along with the dialog data before the dialog overlay is shown.
     */
    void showDialog(DialogDataTrampoline.DialogData data, DialogDataTrampoline.DialogElementData elementData);

    void hideDialog();

    void showToast(ToastDataTrampoline.ToastData data);

    /**
     * lkTextId is published unchanged as the loading text id.
     */
    void showLoading(String lkTextId);

    void hideLoading();

    // ---- Focus / keyboard ----

    /**
     * The target to which the stream view registers keyboard handlers, or
     * {@code null} if the host provides none.
     */
    Pane keyboardTarget();

    // ---- Returning to normal UI ----

    void requestEditProfilesAfterStream();

    /** Whether the stream is hosted by the main window. */
    boolean hasMainWindow();

    /** Whether the host allows toggling full-screen mode. */
    boolean allowsFullScreenToggle();
}
