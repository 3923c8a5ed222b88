/*
 * Wraps a text field (a password field when masked) together with a clickable button pane in one
 * stack, and opens an on-screen Keyboard for it unless mouse mode is enabled. The Keyboard is
 * seeded with the field's prompt, current text, formatter supplier and masking, and writes back
 * into the field through setTextListener. With no parent pane, the keyboard is built with the
 * short constructor and its visibility is read from OverlayManager's KEYBOARD overlay. Otherwise
 * the keyboard is shown in the parent, and visibility is found by scanning the parent's children.
 * Focus landing on the root or on the button is forwarded to the inner field.
 */
package com.bellarex.psplay.ui.component;

import com.bellarex.psplay.ui.focus.FocusManager;
import com.bellarex.psplay.ui.mouse.MouseModeManager;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.util.SystemKeyboardUtil;

import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.jetbrains.annotations.NotNull;

public class KeyboardTextField extends StackPane {

    private final Pane parent;
    private final Pane disableWhenShown;
    private final boolean masked;
    
    private TextField textField;

    private final ObjectProperty<Keyboard.KeyboardType> keyboardType = new SimpleObjectProperty<>(Keyboard.KeyboardType.KEYBOARD);

    /**
     * Null until setTextFormatter is called, so a keyboard opened before then receives null; it is
     * handed to each new Keyboard rather than a single formatter instance.
     */
    private Supplier<TextFormatter<?>> getTextFormatter;

    private static final String KEYBOARD_TEXT_FIELD_STYLE = "keyboard-text-field";
    private static final String KEYBOARD_BUTTON_STYLE = "keyboard-button";

    public KeyboardTextField() {
        this(null);
    }
    
    public KeyboardTextField(boolean masked) {
        this(null, null, masked);
    }

    public KeyboardTextField(Pane parent) {
        this(parent, null);
    }
    
    public KeyboardTextField(Pane parent, Pane disableWhenShown) {
        this(parent, disableWhenShown, false);
    }

    /**
     * Construction order sets stacking: the text field is added as a child before the button pane,
     * so the button is drawn above the field.
     */
    public KeyboardTextField(Pane parent, Pane disableWhenShown, boolean masked) {
        this.parent = parent;
        this.disableWhenShown = disableWhenShown;
        this.masked = masked;

        initRootElement();
        initTextField();
        initKeyBoardButton();
    }

    public TextField getTextField() {
        return textField;
    }

    public Keyboard.KeyboardType getKeyboardType() {
        return keyboardType.get();
    }

    public void setKeyboardType(Keyboard.KeyboardType keyboardType) {
        this.keyboardType.set(keyboardType);
    }

    public void showKeyboard() {
        // In mouse mode no keyboard opens and the field is edited directly.
        if(MouseModeManager.getInstance().isMouseModeEnabled()) {
            return;
        }

        // A bound textProperty cannot be set in JavaFX, so any binding is dropped first; otherwise
        // the keyboard's writes into the field would fail.
        this.textField.textProperty().unbind();

        Keyboard keyboard;
        if(parent == null) {
            keyboard = new Keyboard(keyboardType.get(), textField.getPromptText(), textField.getText(), getTextFormatter, masked);
        } else {
            keyboard = new Keyboard(keyboardType.get(), textField.getPromptText(), textField.getText(), getTextFormatter, masked, null, parent, disableWhenShown);
        }
        keyboard.setTextListener(this.textField);
        keyboard.showKeyboard();
    }

    /**
     * With a parent, the keyboard counts as visible if any direct child of the parent is a
     * Keyboard, e.g. children [Label, Keyboard] give false; without a parent, the overlay manager
     * decides.
     */
    public boolean isKeyboardInvisible() {
        if(parent == null) {
            return !OverlayManager.getInstance().isOverlayVisible(OverlayType.KEYBOARD);
        }

        boolean result = false;
        for(Node child : parent.getChildren()) {
            if(!(child instanceof Keyboard)) {
                continue;
            }

            result = true;
            break;
        }

        return !result;
    }

    @Override
    public void requestFocus() {
        this.textField.requestFocus();
    }

    public void setPromptText(String value) {
        this.textField.setPromptText(value);
    }

    /**
     * The supplier is called once here to install a formatter on the field itself, and is kept so
     * showKeyboard can pass it on.
     */
    public final void setTextFormatter(@NotNull Supplier<TextFormatter<?>> getTextFormatter) {
        this.getTextFormatter = getTextFormatter;
        this.textField.setTextFormatter(getTextFormatter.get());
    }

    public final StringProperty textProperty() {
        return this.textField.textProperty();
    }

    public String getText() {
        return this.textField.getText();
    }

    public void clear() {
        this.textField.clear();
    }

    public void setText(String value) {
        this.textField.setText(value);
    }

    /**
     * The argument is used as the caret index, e.g. getText().length() puts the caret after the
     * last character.
     */
    public void positionCaret(int length) {
        this.textField.positionCaret(length);
    }

    private void initRootElement() {
        getStyleClass().add(KEYBOARD_TEXT_FIELD_STYLE);
        // Focus given to the stack pane is passed on to the inner field, so keyboard navigation
        // lands on the editable control.
        focusedProperty().addListener((observable, oldValue, newValue) -> {
            if(!newValue) {
                return;
            }

            textField.requestFocus();
        });
    }

    private void initTextField() {
        // Masking is fixed at construction; it also decides the masked flag passed to every
        // Keyboard.
        textField = masked ? new PasswordField() : new TextField();
        SystemKeyboardUtil.suppressSystemKeyboard(textField);
        // Unbounded max size lets the field stretch to fill the stack pane under the button.
        textField.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        this.getChildren().add(textField);
    }

    private void initKeyBoardButton() {
        Pane keyboardButton = new Pane();
        keyboardButton.getStyleClass().add(KEYBOARD_BUTTON_STYLE);
        // Focus reaching the button is passed to the field, so the button itself never keeps
        // focus.
        keyboardButton.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if(!newValue) {
                return;
            }

            textField.requestFocus();
        });
        // Click and Enter open the keyboard; the second handler is deliberately empty.
        FocusManager.getInstance().setOnClickAndEnterListener(keyboardButton, (MouseEvent event) -> {
            // The event is consumed so it goes no further.
            event.consume();

            Platform.runLater(() -> {
                //Make sure that focus is set to text field so we return to it once keyboard is closed
                textField.requestFocus();
                // Showing is deferred to a later pulse so the field's focus request is processed
                // before the keyboard opens.
                Platform.runLater(this::showKeyboard);
            });
        }, (event) -> {
            //Nothing to do
        });
        this.getChildren().add(keyboardButton);
    }
}
