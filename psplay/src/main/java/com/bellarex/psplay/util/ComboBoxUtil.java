/*
 * Builds the string lists shown in settings drop-downs and wires a DropDownBox so that selections
 * and arrow keys reach caller-supplied callbacks. The key-based configureSettingsComboBox
 * translates each key through LocalizationManager for display but keeps the raw key list for the
 * callback, so the handler receives keys rather than translated text. Both public configure
 * overloads end in the eight-argument method, which maps the selected index back into that second
 * list. updateSettingsComboBoxValues refills a list in place after configuration.
 */
package com.bellarex.psplay.util;

import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.ui.component.DropDownBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public final class ComboBoxUtil {
    private ComboBoxUtil() {}

    /**
     * Each key is looked up in order, so the result has one entry per key, duplicates included,
     * and its indices line up with the key array.
     */
    public static ObservableList<String> buildComboBoxList(String... stringKeys) {
        List<String> textValues = new ArrayList<>();
        for (String stringKey : stringKeys) {
            textValues.add(LocalizationManager.getString(stringKey));
        }
        return FXCollections.observableArrayList(textValues);
    }

    /**
     * Unlike buildComboBoxList, the strings are used as given with no lookup; copying into an
     * ArrayList means later edits to the returned list do not write through to the varargs array.
     */
    public static ObservableList<String> buildComboBoxListRaw(String... stringKeys) {
        List<String> textValues = new ArrayList<>(Arrays.asList(stringKeys));
        return FXCollections.observableArrayList(textValues);
    }

    public static void configureSettingsComboBox(DropDownBox<String> comboBox,
                                                 String defaultValue,
                                                 Runnable upEvent,
                                                 Runnable downEvent,
                                                 Runnable leftEvent,
                                                 Consumer<String> changeEvent,
                                                 String... stringKeys) {
        List<String> stringKeysList = Arrays.asList(stringKeys);
        // The default is translated too so it equals one of the displayed items; with keys
        // {"q.low", "q.high"}, selecting index 1 shows the translation of "q.high" but delivers
        // "q.high" itself to changeEvent.
        configureSettingsComboBox(comboBox,
                LocalizationManager.getString(defaultValue),
                upEvent,
                downEvent,
                leftEvent,
                changeEvent,
                buildComboBoxList(stringKeys),
                stringKeysList);
    }

    public static void configureSettingsComboBox(DropDownBox<String> comboBox,
                                                 String defaultValue,
                                                 Runnable upEvent,
                                                 Runnable downEvent,
                                                 Runnable leftEvent,
                                                 Consumer<String> changeEvent,
                                                 ObservableList<String> values) {
        // The display list and the callback list are the same object, so the handler receives the
        // displayed string itself.
        configureSettingsComboBox(comboBox, defaultValue, upEvent, downEvent, leftEvent, changeEvent, values, values);
    }

    public static void updateSettingsComboBoxValues(DropDownBox<String> comboBox,
                                                    ObservableList<String> values,
                                                    List<String> newValues,
                                                    String selectedValue) {
        // setAll replaces the contents in place rather than swapping lists, so when this list is
        // also the originalValues captured by the listener, index lookups follow the new entries.
        values.setAll(newValues);
        comboBox.setItems(values);
        comboBox.setValue(selectedValue);
    }

    public static void configureSettingsComboBox(DropDownBox<String> comboBox,
                                                  String defaultValue,
                                                  Runnable upEvent,
                                                  Runnable downEvent,
                                                  Runnable leftEvent,
                                                  Consumer<String> changeEvent,
                                                  ObservableList<String> values,
                                                  List<String> originalValues) {
        comboBox.setItems(values);
        // The default is set before the listener is added, so the initial value does not trigger
        // changeEvent.
        comboBox.setValue(defaultValue);
        comboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue != null && !newValue.isEmpty() && changeEvent != null) {
                // The index, not newValue, picks the callback argument, because newValue is
                // display text while originalValues may hold keys.
                int selectedIndex = comboBox.getSelectedIndex();
                // An index of -1 (no selection) or one past the end of a shorter originalValues
                // list is dropped instead of throwing.
                if(selectedIndex < 0 || selectedIndex >= originalValues.size()) return;
                changeEvent.accept(originalValues.get(selectedIndex));
            }
        });

        // A filter sees key presses before the control's own handlers, so consuming here stops the
        // box from also acting on the key.
        comboBox.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if(event.getCode() == KeyCode.UP) {
                // While the popup is open, UP and DOWN are left to move through the list; the
                // event is consumed only after a callback ran, so a null callback lets the key
                // through unchanged.
                if(comboBox.isShowing()) return;
                if(upEvent == null) return;
                upEvent.run();
                event.consume();
            }
            else if(event.getCode().equals(KeyCode.DOWN)) {
                if(comboBox.isShowing()) return;
                if(downEvent == null) return;
                downEvent.run();
                event.consume();
            }
            else if(event.getCode() == KeyCode.LEFT) {
                // LEFT has no showing check, so it fires even with the popup open.
                if(leftEvent == null) return;
                leftEvent.run();
                event.consume();
            }
        });
    }
}
