/*
 * Horizontal row of TogglePill segments driven by one value property: activating a pill sets the
 * value, and a listener on the value marks each pill selected when its stored value equals the
 * property. Previous and next navigation from a pill moves focus to the neighbouring pill by
 * index, while up and down key events go to handlers the owner supplies. On every layout pass, the
 * widest pill content width is applied as the minimum and preferred width of all pills, so the
 * control keeps a uniform width even when option texts change.
 */
package com.bellarex.psplay.ui.component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;

/**
 * A compact, multi-option switch that keeps a stable preferred width by reserving the
 * width required by the longest current option label. The selected option is the one whose stored value equals
 * the property value.
 */
public class SegmentedToggle<T> extends HBox {

    private static final String SEGMENTED_TOGGLE_STYLE = "segmentedToggle";

    private final ObjectProperty<T> value = new SimpleObjectProperty<>();
    private final List<Option<T>> options = new ArrayList<>();
    private Consumer<KeyEvent> upEventHandler;
    private Consumer<KeyEvent> downEventHandler;
    /**
     * -1 means no width has been applied yet, so the first positive measured width always passes
     * the change check.
     */
    private double appliedOptionWidth = -1;

    public SegmentedToggle() {
        getStyleClass().add(SEGMENTED_TOGGLE_STYLE);
        setAlignment(Pos.CENTER);
        value.addListener((observable, oldValue, newValue) -> updateSelectionState());
    }

    public ObjectProperty<T> valueProperty() {
        return value;
    }

    public T getValue() {
        return value.get();
    }

    public void setValue(T value) {
        this.value.set(value);
    }

    public void addOption(T optionValue, String text, String iconStyleClass) {
        // Captured before the add, so each pill's neighbours are index - 1 and index + 1;
        // focusOption ignores -1 and past-the-end indices, so focus stops at the first and last
        // pills.
        int index = options.size();
        TogglePill pill = new TogglePill(text, iconStyleClass);
        pill.setActivationHandler(() -> value.set(optionValue));
        pill.setNavigationHandlers(
            event -> notifyHandler(upEventHandler, event),
            event -> notifyHandler(downEventHandler, event),
            event -> focusOption(index - 1),
            event -> focusOption(index + 1)
        );

        Option<T> option = new Option<>(optionValue, pill);
        options.add(option);
        getChildren().add(pill);
        // Only the new pill needs its selected state set here; later value changes restyle every
        // pill through the listener set in the constructor.
        updateSelectionState(option);
    }

    /**
     * Updates the visible text of the first option whose stored value equals {@code optionValue}.
     * The option's value, selection behavior, and icon stay fixed.
     */
    public void setOptionText(T optionValue, String text) {
        for (Option<T> option : options) {
            if (Objects.equals(option.value(), optionValue)) {
                option.pill().setText(text);
                return;
            }
        }
    }

    public void setNavigationHandlers(Consumer<KeyEvent> upEventHandler, Consumer<KeyEvent> downEventHandler) {
        this.upEventHandler = upEventHandler;
        this.downEventHandler = downEventHandler;
    }

    public List<Node> getOptionNodes() {
        List<Node> optionNodes = new ArrayList<>();
        for (Option<T> option : options) {
            optionNodes.add(option.pill());
        }
        return Collections.unmodifiableList(optionNodes);
    }

    @Override
    public void requestFocus() {
        Node selectedOption = getSelectedOptionNode();
        if (selectedOption == null) {
            return;
        }
        selectedOption.requestFocus();
    }

    @Override
    protected void layoutChildren() {
        // Widths are fixed before HBox positions the children, so the current pass already uses
        // the uniform size.
        applyUniformOptionWidth();
        super.layoutChildren();
    }

    private void applyUniformOptionWidth() {
        // Segment text can change after construction, so the common width is recomputed on every layout.
        double optionWidth = 0;
        for (Option<T> option : options) {
            optionWidth = Math.max(optionWidth, option.pill().computeContentWidth());
        }

        // Skips when nothing has been measured yet or the width moved by under half a pixel, which
        // avoids setting widths again on rounding noise; for example, applied 80.2 and measured
        // 80.6 leaves the widths unchanged.
        if (optionWidth <= 0 || Math.abs(optionWidth - appliedOptionWidth) < 0.5) {
            return;
        }

        appliedOptionWidth = optionWidth;
        for (Option<T> option : options) {
            option.pill().setMinWidth(optionWidth);
            option.pill().setPrefWidth(optionWidth);
        }
    }

    private Node getSelectedOptionNode() {
        for (Option<T> option : options) {
            if (Objects.equals(option.value(), value.get())) {
                return option.pill();
            }
        }
        // When no option matches the value, the first pill is returned so focus still lands inside
        // the control; null only when there are no options.
        return options.isEmpty() ? null : options.getFirst().pill();
    }

    private void updateSelectionState() {
        for (Option<T> option : options) {
            updateSelectionState(option);
        }
    }

    private void updateSelectionState(Option<T> option) {
        option.pill().setSelected(Objects.equals(option.value(), value.get()));
    }

    private void focusOption(int index) {
        if (index < 0 || index >= options.size()) {
            return;
        }

        options.get(index).pill().requestFocus();
    }

    /**
     * Up and down handlers are optional until setNavigationHandlers is called, so a missing
     * handler just drops the event.
     */
    private static void notifyHandler(Consumer<KeyEvent> handler, KeyEvent event) {
        if (handler == null) {
            return;
        }

        handler.accept(event);
    }

    private record Option<T>(T value, TogglePill pill) {
    }

}
