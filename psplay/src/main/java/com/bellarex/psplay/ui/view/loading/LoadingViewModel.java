/*
 * View model that registers itself with the loading trampoline on construction and keeps each
 * published LoadingData in an observable property, starting with a non-cancelable "loading" entry.
 */
package com.bellarex.psplay.ui.view.loading;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class LoadingViewModel implements ViewModel, LoadingDataTrampoline.LoadingDataListener {

    private final ObjectProperty<LoadingDataTrampoline.LoadingData> loadingData;

    public LoadingViewModel() {
        LoadingDataTrampoline.getInstance().registerLoadingDataListener(this);

        this.loadingData = new SimpleObjectProperty<>(new LoadingDataTrampoline.LoadingData("loading"));
    }

    public ObjectProperty<LoadingDataTrampoline.LoadingData> loadingDataProperty() {
        return loadingData;
    }

    @Override
    public void onNewLoadingData(LoadingDataTrampoline.LoadingData newLoadingData) {
        // Change listeners fire only when the new value is not equal to the old one, and records
        // compare all three components, so republishing equal data does not reapply it.
        loadingData.setValue(newLoadingData);
    }
}
