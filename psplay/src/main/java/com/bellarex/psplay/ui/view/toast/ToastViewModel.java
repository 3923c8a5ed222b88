/*
 * Keeps the latest toast data from the trampoline in an observable property and says whether
 * closing the toast should also hide the UI overlay, answering yes when nothing has arrived.
 */
package com.bellarex.psplay.ui.view.toast;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class ToastViewModel implements ViewModel, ToastDataTrampoline.ToastDataListener {

    private final ObjectProperty<ToastDataTrampoline.ToastData> toastData = new SimpleObjectProperty<>();

    public ToastViewModel() {
        // Each new instance adds itself to the shared listener set.
        ToastDataTrampoline.getInstance().registerToastDataListener(this);
    }

    public ObjectProperty<ToastDataTrampoline.ToastData> toastDataProperty() {
        return toastData;
    }

    public boolean shouldHideUiView() {
        ToastDataTrampoline.ToastData currentToastData = toastData.getValue();
        if (currentToastData == null)
            return true;

        return currentToastData.hideUiView();
    }

    /**
     * Stores the data in the property; its change listeners run only when the new value is not
     * equal to the old one.
     */
    @Override
    public void onNewToastData(ToastDataTrampoline.ToastData data) {
        toastData.setValue(data);
    }
}
