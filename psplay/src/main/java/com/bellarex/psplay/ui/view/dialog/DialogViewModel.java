/*
 * Holds the current dialog data and custom element data as JavaFX properties that DialogView
 * observes. Each instance registers with the DialogDataTrampoline singleton on construction and
 * stays registered until dispose is called. Data flagged as remote-only is ignored by instances
 * that are not for the remote view.
 */
package com.bellarex.psplay.ui.view.dialog;

import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline.DialogData;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline.DialogDataListener;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline.DialogElementData;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class DialogViewModel implements ViewModel, DialogDataListener {

    private final ObjectProperty<DialogData> dialogData = new SimpleObjectProperty<>();
    private final ObjectProperty<DialogElementData> dialogElementData = new SimpleObjectProperty<>();

    private final boolean isForRemoteView;

    public DialogViewModel(boolean isForRemoteView) {
        this.isForRemoteView = isForRemoteView;
        DialogDataTrampoline.getInstance().registerDialogDataListener(this);
    }

    public ObjectProperty<DialogData> dialogDataProperty() {
        return dialogData;
    }

    public ObjectProperty<DialogElementData> dialogElementDataProperty() {
        return dialogElementData;
    }

    public boolean isForRemoteView() {
        return isForRemoteView;
    }

    @Override
    public void onNewDialogElementData(DialogElementData dialogElementData) {
        // A property fires only when the value changes by reference, so passing the same element
        // data object again does not rerun the view's listener.
        if (dialogElementData.remoteViewOnly() && !isForRemoteView) return;
        this.dialogElementData.setValue(dialogElementData);
    }

    @Override
    public void onNewDialogData(DialogData dialogData) {
        // Same filter as for element data; passing the same dialog data object again triggers no
        // update.
        if (dialogData.remoteViewOnly() && !isForRemoteView) return;
        this.dialogData.setValue(dialogData);
    }

    public void dispose() {
        // Without this call the trampoline keeps a reference and keeps pushing data to a view that
        // is gone.
        DialogDataTrampoline.getInstance().unregisterDialogDataListener(this);
    }

}
