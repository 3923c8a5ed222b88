/*
 * Keeps a filtered copy of the registration list from preferences, holding only the registrations
 * the profile selection manager marks as visible. The copy is built once in the constructor and
 * then kept current in two ways. A list listener mirrors single additions and removals from the
 * source. A profile change listener recomputes the whole list and publishes REBUILD_CONSOLES.
 * bulkChangeInProgress is true only during that full replacement, so observers of the visible list
 * can tell it apart from single changes.
 */
package com.bellarex.psplay.ui.component;

import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.ProfileSelectionManager;
import com.bellarex.remoteplay.registration.PSRegistrationModel;

import de.saxsys.mvvmfx.ViewModel;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

public class ConsoleContainerViewModel implements ViewModel {
    
    static final String REBUILD_CONSOLES = "REBUILD_CONSOLES";
    private final ObservableList<PSRegistrationModel> sourcePsRegistrationModels;
    private final ObservableList<PSRegistrationModel> visiblePsRegistrationModels;
    private final ProfileSelectionManager profileSelectionManager;
    private boolean bulkChangeInProgress = false;

    public ConsoleContainerViewModel() {
        sourcePsRegistrationModels = PreferenceManager.getInstance().getPsRegistrationModels();
        profileSelectionManager = ProfileSelectionManager.getInstance();
        visiblePsRegistrationModels = FXCollections.observableArrayList(computeVisibleModels());
        initSourceListListener();
        profileSelectionManager.addChangeListener(this::rebuildVisibleModels);
    }

    public ObservableList<PSRegistrationModel> getPsRegistrationModels() {
        return visiblePsRegistrationModels;
    }

    boolean isBulkChangeInProgress() {
        return bulkChangeInProgress;
    }

    private void initSourceListListener() {
        // Additions are appended to the end of the visible list, not placed at their source index.
        // Order can therefore differ from the source until the next rebuild.
        sourcePsRegistrationModels.addListener((ListChangeListener<PSRegistrationModel>) change -> {
            while(change.next()) {
                for(PSRegistrationModel addedModel : change.getAddedSubList()) {
                    if (profileSelectionManager.isRegistrationVisible(addedModel)) {
                        visiblePsRegistrationModels.add(addedModel);
                    } else {
                        // A hidden addition is not added here. It is passed to
                        // ensureRegistrationVisible, and it can only enter the visible list
                        // through a later rebuild.
                        profileSelectionManager.ensureRegistrationVisible(addedModel);
                    }
                }
                for(PSRegistrationModel removedModel : change.getRemoved()) {
                    visiblePsRegistrationModels.remove(removedModel);
                }
            }
        });
    }

    private void rebuildVisibleModels() {
        List<PSRegistrationModel> filteredModels = computeVisibleModels();
        // If the list has the same elements in the same order, there is no setAll and no
        // REBUILD_CONSOLES message.
        if (filteredModels.equals(visiblePsRegistrationModels)) {
            return;
        }

        bulkChangeInProgress = true;
        // The finally block resets the flag even if a listener on the visible list throws during
        // setAll. The message is published only after the flag is back to false.
        try {
            visiblePsRegistrationModels.setAll(filteredModels);
        } finally {
            bulkChangeInProgress = false;
        }
        publish(REBUILD_CONSOLES);
    }

    private List<PSRegistrationModel> computeVisibleModels() {
        List<PSRegistrationModel> result = new ArrayList<>();
        for (PSRegistrationModel psRegistrationModel : sourcePsRegistrationModels) {
            if (profileSelectionManager.isRegistrationVisible(psRegistrationModel)) {
                result.add(psRegistrationModel);
            }
        }
        return result;
    }
}
