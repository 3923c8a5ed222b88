/*
 * Connects the stream session to the main window. The stream view is added to or removed from the
 * StageManager root pane, and screen info and the post-stream profile request are passed on to
 * StageManager. Each overlay call publishes its data to the matching trampoline before asking
 * OverlayManager to show or hide that overlay type. One shared instance is created on the first
 * getInstance call. The host reports that it is the main window, allows full-screen toggling and
 * supplies no keyboard target.
 */
package com.bellarex.psplay.ui.stream;

import com.bellarex.psplay.preference.ScreenInfoModel;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.ui.stage.StageManager;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;
import com.bellarex.psplay.ui.view.loading.LoadingDataTrampoline;
import com.bellarex.psplay.ui.view.toast.ToastDataTrampoline;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

/**
 * Main-window implementation of {@link StreamHost}.
 *
 * <p>The remote view is inserted into the {@link StageManager} root pane,
 * overlays are published on {@link DialogDataTrampoline} / {@link ToastDataTrampoline} /
 * {@link LoadingDataTrampoline} and shown through the {@link OverlayManager}.
 */
public final class MainWindowStreamHost implements StreamHost {

    /**
     * Created on the first getInstance call and reused afterwards; the private constructor keeps
     * other code from creating more.
     */
    private static MainWindowStreamHost instance;

    private MainWindowStreamHost() {
    }

    public static MainWindowStreamHost getInstance() {
        if (instance == null) {
            instance = new MainWindowStreamHost();
        }
        return instance;
    }

    @Override
    public void attachStreamView(Node streamView) {
        final StageManager stageManager = StageManager.getInstance();
        final Pane rootView = stageManager.getRootView();
        if (rootView == null) {
            return;
        }
        // Inserts at the index StageManager reports for on-demand views rather than appending, so
        // the stream view takes that position among the root's children; when there is no root
        // pane the call does nothing.
        rootView.getChildren().add(stageManager.getOnDemandViewIndex(), streamView);
    }

    @Override
    public void detachStreamView(Node streamView) {
        final Pane rootView = StageManager.getInstance().getRootView();
        if (rootView == null) {
            return;
        }
        // Removing a node that is not currently a child leaves the list unchanged.
        rootView.getChildren().remove(streamView);
    }

    @Override
    public ScreenInfoModel currentScreenInfo() {
        return StageManager.getInstance().getCurrentScreenInfoModel();
    }

    @Override
    public void showDialog(DialogDataTrampoline.DialogData data) {
        // The data is published first and the DIALOG overlay is requested afterwards, the same
        // publish-then-show order used for toast and loading below.
        DialogDataTrampoline.getInstance().publishData(data.forRemoteViewOnly(false));
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    @Override
    public void showDialog(DialogDataTrampoline.DialogData data, DialogDataTrampoline.DialogElementData elementData) {
        final DialogDataTrampoline trampoline = DialogDataTrampoline.getInstance();
        trampoline.publishData(data.forRemoteViewOnly(false));
        // Element data is published after the main dialog data and before the overlay is shown.
        trampoline.publishElementData(elementData.forRemoteViewOnly(false));
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    @Override
    public void hideDialog() {
        OverlayManager.getInstance().hideOverlay(OverlayType.DIALOG);
    }

    @Override
    public void showToast(ToastDataTrampoline.ToastData data) {
        ToastDataTrampoline.getInstance().publishData(data);
        OverlayManager.getInstance().showOverlay(OverlayType.TOAST);
    }

    @Override
    public void showLoading(String lkTextId) {
        LoadingDataTrampoline.getInstance().publishData(lkTextId);
        OverlayManager.getInstance().showOverlay(OverlayType.LOADING);
    }

    @Override
    public void hideLoading() {
        OverlayManager.getInstance().hideOverlay(OverlayType.LOADING);
    }

    @Override
    public Pane keyboardTarget() {
        // Returns null, which the interface defines as the host providing no keyboard target.
        return null;
    }

    @Override
    public void requestEditProfilesAfterStream() {
        StageManager.getInstance().requestEditProfilesViewAfterStream();
    }

    @Override
    public boolean hasMainWindow() {
        return true;
    }

    @Override
    public boolean allowsFullScreenToggle() {
        return true;
    }
}
