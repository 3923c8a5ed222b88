/*
 * Builds an on-screen keyboard that fills its own read-only text field from key buttons, for
 * numeric, full-text, case-switching and license-style entry. The constructor creates the outer
 * container, then the text field, the key rows chosen by the keyboard type, and a Done button, and
 * finally queues focus onto a first key. Each key press appends that button's current label to the
 * internal field, and setTextListener mirrors the field into a caller's TextField. showKeyboard
 * and the Done button form a pair: either both use the overlay manager, or both add and remove the
 * keyboard in a parent pane while toggling a second pane's disabled state.
 */
package com.bellarex.psplay.ui.component;

import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.ui.focus.FocusManager;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.util.SystemKeyboardUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * Virtual keyboard for text input.
 * Provides numpad, full-text, license and password input modes with focus management.
 */
public class Keyboard extends HBox {

    /**
     * Chooses which row builders initElements runs; any value other than KEYBOARD,
     * KEYBOARD_UPPER_LOWER or LICENSE gets the numpad layout.
     */
    private final KeyboardType keyboardType;
    private final String promptText;
    private final String initialText;
    /**
     * Called once while the text field is built, so each keyboard gets the formatter returned at
     * that moment; null means no formatter.
     */
    private final Supplier<TextFormatter<?>> getTextFormatter;
    private final boolean masked;
    /**
     * When non-null this takes priority over parent in both showKeyboard and the Done button; the
     * short constructor always passes the singleton, so the parent path is reached only through
     * the long constructor with a null manager.
     */
    private final OverlayManager overlayManager;
    private final Pane parent;
    /**
     * Disabled while the keyboard is shown through parent and re-enabled by Done; null is ignored
     * by setDisabled.
     */
    private final Pane disableWhenShown;

    private VBox keyboardContainer;
    private TextField keyboardTextField;
    private VBox keyboardKeysContainer;

    private static final String STYLE_CLASS = "keyboardWrapper";
    private static final String STYLE_CLASS_CONTAINER = "keyboardContainer";
    private static final String STYLE_CLASS_KEYS_CONTAINER = "keyboardKeysContainer";
    private static final String STYLE_CLASS_TEXT_FIELD = "keyboardTextField";
    private static final String STYLE_CLASS_KEY = "keyboardKey";
    private static final String STYLE_CLASS_DEL_KEY = "keyboardDeleteKey";
    private static final String STYLE_CLASS_CASE_KEY = "caseButtonKey";
    private static final String STYLE_CLASS_SPACE_KEY = "spaceButtonKey";
    private static final String STYLE_CLASS_DONE_KEY = "keyboardDoneKey";

    private static final String STYLE_CLASS_KEYBOARD_ONSCREEN = "keyboardOnscreen";

    private static final int SPACING = 8;

    /**
     * Assigned by whichever layout builder runs, so it ends up as the "1", "Q" or "A" key.
     */
    private Button firstFocusButton;

    /**
     * Starts true to match the uppercase labels; changeButtonCase flips it before relabelling, so
     * it always describes the labels after a toggle.
     */
    private boolean isUpperCase = true;

    public Keyboard(KeyboardType keyboardType, String promptText, String initialText, Supplier<TextFormatter<?>> getTextFormatter, boolean masked) {
        this(keyboardType, promptText, initialText, getTextFormatter, masked,
                OverlayManager.getInstance(), null, null);
    }

    public Keyboard(KeyboardType keyboardType, String promptText, String initialText, Supplier<TextFormatter<?>> getTextFormatter, boolean masked,
                    OverlayManager overlayManager, Pane parent, Pane disableWhenShown) {
        this.keyboardType = keyboardType;
        this.promptText = promptText;
        this.initialText = initialText;
        this.getTextFormatter = getTextFormatter;
        this.masked = masked;
        this.parent = parent;
        this.disableWhenShown = disableWhenShown;
        this.overlayManager = overlayManager;

        getStyleClass().add(STYLE_CLASS);

        setAlignment(Pos.CENTER);

        // initComponents must run first because every later builder adds into keyboardContainer.
        initComponents();
        initElements();

        // Runs last so firstFocusButton has already been set by the layout builder.
        initRequestFocus();
    }

    /**
     * Whichever branch runs here must match the one the Done button takes to hide the keyboard;
     * with neither a manager nor a parent nothing is shown.
     */
    public void showKeyboard() {
        if (overlayManager != null) {
            overlayManager.addElementToKeyboardView(this);
            overlayManager.showOverlay(OverlayType.KEYBOARD);
        } else if (parent != null) {
            parent.getChildren().add(this);
            setDisabled(disableWhenShown, true);
        }
    }

    private static void setDisabled(Pane pane, boolean disabled) {
        if (pane == null) {
            return;
        }

        pane.setDisable(disabled);
    }

    /**
     * One-way mirror: the target first gets the current text, then every later change; edits made
     * to the target never flow back.
     */
    public void setTextListener(TextField textField) {
        textField.setText(keyboardTextField.getText());
        keyboardTextField.textProperty().addListener((observable, oldValue, newValue) -> textField.setText(newValue));
    }

    /**
     * The label is read when the key is pressed, not when the handler is attached, so after a case
     * toggle the appended character follows the new label, e.g. "Q" relabelled to "q" appends "q".
     */
    private void setEventHandlerToKeyboardButton(Button keyValue) {
        FocusManager.getInstance().setOnClickAndEnterListener(keyValue, mouseEvent -> {
            String newText = keyboardTextField.getText().concat(keyValue.getText());
            keyboardTextField.setText(newText);
        }, keyEvent -> {
            String newText = keyboardTextField.getText().concat(keyValue.getText());
            keyboardTextField.setText(newText);
        });
    }

    /**
     * Drops one character from the end, e.g. "abc" becomes "ab"; an empty or null text is left
     * alone so substring never gets a negative end.
     */
    private void removeLastCharFromTextField() {
        String text = keyboardTextField.getText();
        if (text == null || text.isEmpty()) {
            return;
        }
        keyboardTextField.setText(text.substring(0, text.length() - 1));
    }

    /**
     * Appends after existing text only, e.g. "ab" becomes "ab "; on empty text nothing happens, so
     * the value can never start with a space.
     */
    private void addSpaceToTextField() {
        String text = keyboardTextField.getText();
        if (text == null || text.isEmpty()) {
            return;
        }
        keyboardTextField.setText(text + " ");
    }

    private void initComponents() {
        keyboardContainer = new VBox();
        keyboardContainer.setAlignment(Pos.CENTER);
        keyboardContainer.setSpacing(SPACING);
        keyboardContainer.getStyleClass().add(STYLE_CLASS_CONTAINER);
        getChildren().add(keyboardContainer);
    }

    /**
     * The text field and key container are added before the rows and the Done button, which puts
     * the field on top and Done at the bottom of the vertical layout.
     */
    private void initElements() {
        initKeyboardTextField();

        initKeyboardKeysContainer();

        if (Objects.equals(KeyboardType.KEYBOARD, keyboardType)) {
            initKeyboard();
        } else if (Objects.equals(KeyboardType.KEYBOARD_UPPER_LOWER, keyboardType)) {
            initKeyboardUpperLower();
        } else if (Objects.equals(KeyboardType.LICENSE, keyboardType)) {
            initLicenseKeyboard();
        } else {
            initNumpadKeyboard();
        }

        initDoneButton();
    }

    private void initKeyboardTextField() {
        // A masked keyboard uses a PasswordField so the typed value is hidden in the display.
        keyboardTextField = masked ? new PasswordField() : new TextField();
        // Suppress the system virtual keyboard; this component is the input method
        SystemKeyboardUtil.suppressSystemKeyboard(keyboardTextField);
        // Empty strings are skipped so the field keeps its default prompt and text.
        if (promptText != null && !promptText.isEmpty()) {
            keyboardTextField.setPromptText(promptText);
        }

        if (initialText != null && !initialText.isEmpty()) {
            keyboardTextField.setText(initialText);
            // move cursor to the end of the text
            keyboardTextField.positionCaret(initialText.length());

        }

        if (getTextFormatter != null) {
            keyboardTextField.setTextFormatter(getTextFormatter.get());
        }

        keyboardTextField.getStyleClass().add(STYLE_CLASS_TEXT_FIELD);
        // Not editable and not traversable, so the field is changed only through the key handlers
        // and focus navigation stays on the buttons.
        keyboardTextField.setFocusTraversable(false);
        keyboardTextField.setEditable(false);
        keyboardContainer.getChildren().add(keyboardTextField);
    }

    private void initKeyboardKeysContainer() {
        keyboardKeysContainer = new VBox();
        keyboardKeysContainer.setSpacing(SPACING);
        keyboardKeysContainer.getStyleClass().add(STYLE_CLASS_KEYS_CONTAINER);
        keyboardContainer.getChildren().add(keyboardKeysContainer);
    }

    /**
     * Rows are added top to bottom in call order: 1-3, 4-6, 7-9, then the dot, zero and delete
     * row.
     */
    private void initNumpadKeyboard() {
        buildNumpadRow1();
        buildNumpadRow2();
        buildNumpadRow3();
        buildNumpadRowLast();
    }

    private void buildNumpadRow1() {
        HBox numpadRow1 = new HBox();
        numpadRow1.setSpacing(SPACING);

        // The "1" key is the one initRequestFocus focuses for both numpad types.
        firstFocusButton = new Button("1");
        firstFocusButton.getStyleClass().add(STYLE_CLASS_KEY);
        setEventHandlerToKeyboardButton(firstFocusButton);

        Button keyValue = new Button("2");
        keyValue.getStyleClass().add(STYLE_CLASS_KEY);
        setEventHandlerToKeyboardButton(keyValue);

        Button keyValue1 = new Button("3");
        keyValue1.getStyleClass().add(STYLE_CLASS_KEY);
        setEventHandlerToKeyboardButton(keyValue1);

        numpadRow1.getChildren().addAll(firstFocusButton, keyValue, keyValue1);
        keyboardKeysContainer.getChildren().add(numpadRow1);
    }

    private void buildNumpadRow2() {
        HBox numpadRow2 = new HBox();
        numpadRow2.setSpacing(SPACING);

        Button keyValue = new Button("4");
        keyValue.getStyleClass().add(STYLE_CLASS_KEY);
        setEventHandlerToKeyboardButton(keyValue);

        Button keyValue1 = new Button("5");
        keyValue1.getStyleClass().add(STYLE_CLASS_KEY);
        setEventHandlerToKeyboardButton(keyValue1);

        Button keyValue2 = new Button("6");
        keyValue2.getStyleClass().add(STYLE_CLASS_KEY);
        setEventHandlerToKeyboardButton(keyValue2);

        numpadRow2.getChildren().addAll(keyValue, keyValue1, keyValue2);
        keyboardKeysContainer.getChildren().add(numpadRow2);
    }

    private void buildNumpadRow3() {
        HBox numpadRow3 = new HBox();
        numpadRow3.setSpacing(SPACING);

        Button keyValue = new Button("7");
        keyValue.getStyleClass().add(STYLE_CLASS_KEY);
        setEventHandlerToKeyboardButton(keyValue);

        Button keyValue1 = new Button("8");
        keyValue1.getStyleClass().add(STYLE_CLASS_KEY);
        setEventHandlerToKeyboardButton(keyValue1);

        Button keyValue2 = new Button("9");
        keyValue2.getStyleClass().add(STYLE_CLASS_KEY);
        setEventHandlerToKeyboardButton(keyValue2);

        numpadRow3.getChildren().addAll(keyValue, keyValue1, keyValue2);
        keyboardKeysContainer.getChildren().add(numpadRow3);
    }

    private void buildNumpadRowLast() {
        HBox numpadRowLast = new HBox();
        numpadRowLast.setSpacing(SPACING);

        Button keyValue = new Button(".");
        keyValue.getStyleClass().add(STYLE_CLASS_KEY);
        // For NUMPAD the dot stays in the row but is invisible and has no handler, so it still
        // holds its slot and "0" stays in the middle column; NUMPAD_WITH_DOT gets a working dot
        // key.
        if (KeyboardType.NUMPAD.equals(keyboardType)) {
            keyValue.setVisible(false);
        } else {
            setEventHandlerToKeyboardButton(keyValue);
        }

        Button keyValue1 = new Button("0");
        keyValue1.getStyleClass().add(STYLE_CLASS_KEY);
        setEventHandlerToKeyboardButton(keyValue1);

        Button keyDel = new Button("<");
        keyDel.getStyleClass().add(STYLE_CLASS_KEY);
        keyDel.getStyleClass().add(STYLE_CLASS_DEL_KEY);
        FocusManager.getInstance().setOnClickAndEnterListener(keyDel, mouseEvent -> removeLastCharFromTextField(), keyEvent -> removeLastCharFromTextField());

        numpadRowLast.getChildren().addAll(keyValue, keyValue1, keyDel);
        keyboardKeysContainer.getChildren().add(numpadRowLast);
    }

    /**
     * Digits row, Q to P row, A to L row, then Z to M with dash, underscore and delete; the
     * caseless KEYBOARD has no case or space key.
     */
    private void initKeyboard() {
        getStyleClass().add(STYLE_CLASS_KEYBOARD_ONSCREEN);
        buildKeyboardRow1();
        buildKeyboardRow2();
        buildKeyboardRow3();
        buildKeyboardRow4();
    }

    private void buildKeyboardRow1() {
        HBox psnIdRow2 = new HBox();
        psnIdRow2.setSpacing(SPACING);
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};
        // buildKeyButtons also appends the row to the key container, so row order follows the
        // order these builders are called.
        buildKeyButtons(psnIdRow2, keys);
    }

    private void buildKeyboardRow2() {
        HBox row1 = new HBox();
        row1.setSpacing(SPACING);

        // Added to the row before the other keys so "Q" is leftmost and is the key that gets
        // initial focus.
        firstFocusButton = new Button("Q");
        firstFocusButton.getStyleClass().add(STYLE_CLASS_KEY);
        setEventHandlerToKeyboardButton(firstFocusButton);
        row1.getChildren().add(firstFocusButton);

        String[] keys = {"W", "E", "R", "T", "Y", "U", "I", "O", "P"};
        buildKeyButtons(row1, keys);
    }

    private void buildKeyboardRow3() {
        HBox row2 = new HBox();
        row2.setSpacing(SPACING);
        // Only the case-switching layout gets the arrow key that toggles the labels; both branches
        // build the same letter keys.
        if (Objects.equals(KeyboardType.KEYBOARD_UPPER_LOWER, keyboardType)) {
            String[] keys = {"A", "S", "D", "F", "G", "H", "J", "K", "L"};
            buildKeyButtons(row2, keys);
            Button caseButton = new Button("↑");
            caseButton.getStyleClass().add(STYLE_CLASS_KEY);
            caseButton.getStyleClass().add(STYLE_CLASS_CASE_KEY);
            FocusManager.getInstance().setOnClickAndEnterListener(caseButton, mouseEvent -> changeButtonCase(),
                    keyEvent -> changeButtonCase());
            row2.getChildren().addAll(caseButton);

        } else {
            String[] keys = {"A", "S", "D", "F", "G", "H", "J", "K", "L"};
            buildKeyButtons(row2, keys);
        }

    }

    private void buildKeyboardRow4() {
        HBox row3 = new HBox();
        row3.setSpacing(SPACING);
        String[] keys = {"Z", "X", "C", "V", "B", "N", "M", "-", "_"};
        buildKeyButtons(row3, keys);
        Button keyDel = new Button("<");
        keyDel.getStyleClass().add(STYLE_CLASS_KEY);
        keyDel.getStyleClass().add(STYLE_CLASS_DEL_KEY);
        FocusManager.getInstance().setOnClickAndEnterListener(keyDel, mouseEvent -> removeLastCharFromTextField(),
                keyEvent -> removeLastCharFromTextField());
        row3.getChildren().addAll(keyDel);

        // For KEYBOARD the row ends after delete; this method is only called by the two
        // full-keyboard layouts, so the space key is added only for KEYBOARD_UPPER_LOWER.
        if (Objects.equals(KeyboardType.KEYBOARD, keyboardType)) {
            return;
        }

        // spacebutton
        Button keySpace = new Button("␣");
        keySpace.getStyleClass().add(STYLE_CLASS_KEY);
        keySpace.getStyleClass().add(STYLE_CLASS_SPACE_KEY);
        FocusManager.getInstance().setOnClickAndEnterListener(keySpace, mouseEvent -> addSpaceToTextField(),
                keyEvent -> addSpaceToTextField());
        row3.getChildren().addAll(keySpace);
    }

    /**
     * Same rows as initKeyboard, plus a text listener that drives automatic case switching.
     */
    private void initKeyboardUpperLower() {
        getStyleClass().add(STYLE_CLASS_KEYBOARD_ONSCREEN);
        buildKeyboardRow1();
        buildKeyboardRow2();
        buildKeyboardRow3();
        buildKeyboardRow4();

        // Each branch sets isUpperCase to the opposite of the wanted case because changeButtonCase
        // flips it first. Emptying the field forces uppercase; going to exactly one character by
        // adding, e.g. "" to "H", forces lowercase so the following keys type "e"; deleting from
        // "He" to "H" or any change at two or more characters leaves the case alone. The listener
        // is added after the initial text is set, so prefilled text triggers nothing.
        keyboardTextField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.isEmpty()) {
                isUpperCase = false;
                changeButtonCase();
            } else if (newValue.length() == 1) {
                String oldValueSafe = oldValue != null ? oldValue : "";

                if ((oldValueSafe.length() > newValue.length())) {
                    // removing character
                } else {
                    isUpperCase = true;
                    changeButtonCase();
                }
            }
        });
    }

    /**
     * A digits row and a row of A to F with dash and delete.
     */
    private void initLicenseKeyboard() {
        getStyleClass().add(STYLE_CLASS_KEYBOARD_ONSCREEN);
        buildLicenseRow1();
        buildLicenseRow2();
    }

    private void buildLicenseRow1() {
        buildKeyboardRow1();
    }

    private void buildLicenseRow2() {
        HBox licenseRow1 = new HBox();
        licenseRow1.setSpacing(SPACING);

        // Invisible and disabled, yet it keeps its slot so the letter row is offset by one key
        // width and cannot be clicked or take focus.
        Button spacerButton = new Button();
        spacerButton.getStyleClass().add(STYLE_CLASS_KEY);
        spacerButton.setVisible(false);
        spacerButton.setDisable(true);
        licenseRow1.getChildren().add(spacerButton);

        firstFocusButton = new Button("A");
        firstFocusButton.getStyleClass().add(STYLE_CLASS_KEY);
        setEventHandlerToKeyboardButton(firstFocusButton);
        licenseRow1.getChildren().add(firstFocusButton);

        String[] keys = {"B", "C", "D", "E", "F", "-",};
        buildKeyButtons(licenseRow1, keys);

        Button keyDel = new Button("<");
        keyDel.getStyleClass().add(STYLE_CLASS_KEY);
        keyDel.getStyleClass().add(STYLE_CLASS_DEL_KEY);
        FocusManager.getInstance().setOnClickAndEnterListener(keyDel, mouseEvent -> removeLastCharFromTextField(),
                keyEvent -> removeLastCharFromTextField());
        licenseRow1.getChildren().add(keyDel);
    }

    /**
     * Appends one key per string in array order, then adds the whole row to the key container, so
     * any key added to the row afterwards still shows up in it.
     */
    private void buildKeyButtons(HBox rowElement, String[] keys) {
        for (String key : keys) {
            Button keyButton = new Button(key);
            keyButton.getStyleClass().add(STYLE_CLASS_KEY);
            setEventHandlerToKeyboardButton(keyButton);
            rowElement.getChildren().add(keyButton);
        }
        keyboardKeysContainer.getChildren().add(rowElement);
    }

    private void initDoneButton() {
        Button doneButton = new Button(LocalizationManager.getString("done"));
        doneButton.getStyleClass().add(STYLE_CLASS_DONE_KEY);
        // The mouse and key handlers repeat the same steps and must stay in step with
        // showKeyboard: hide the overlay, or remove this keyboard from parent and re-enable
        // disableWhenShown.
        FocusManager.getInstance().setOnClickAndEnterListener(doneButton, mouseEvent -> {
            if (overlayManager != null) {
                overlayManager.hideOverlay(OverlayType.KEYBOARD);
            } else if (parent != null) {
                parent.getChildren().remove(this);
                setDisabled(disableWhenShown, false);
            }
        }, keyEvent -> {
            if (overlayManager != null) {
                overlayManager.hideOverlay(OverlayType.KEYBOARD);
            } else if (parent != null) {
                parent.getChildren().remove(this);
                setDisabled(disableWhenShown, false);
            }
        });

        keyboardContainer.getChildren().add(doneButton);
    }

    /**
     * Deferred with runLater so the request runs after the constructor returns, giving the caller
     * time to show the keyboard before focus is asked for.
     */
    private void initRequestFocus() {
        // request focus on the first button
        Platform.runLater(() -> {
            if (firstFocusButton == null) {
                return;
            }
            firstFocusButton.requestFocus();
        });
    }

    /**
     * Relabels every button in the key rows; for digits, "-", "_", "<", "↑" and "␣" the upper- and
     * lowercase forms are the same, so only letters visibly change.
     */
    private void changeButtonCase() {
        isUpperCase = !isUpperCase;
        List<Button> allButtons = getAllKeyButtons();
        allButtons.forEach(button -> {
            if (isUpperCase) {
                button.setText(button.getText().toUpperCase());
            } else {
                button.setText(button.getText().toLowerCase());
            }
        });
    }

    /**
     * Walks only the direct Button children of each HBox row; the Done button and the text field
     * sit in keyboardContainer, so the case switch never touches them.
     */
    private List<Button> getAllKeyButtons() {
        List<Button> buttonList = new ArrayList<>();
        for (Node node : keyboardKeysContainer.getChildren()) {
            if (node instanceof HBox buttonContainer) {
                for (Node childNode : buttonContainer.getChildren()) {
                    if (childNode instanceof Button) {
                        buttonList.add((Button) childNode);
                    }
                }
            }
        }
        return buttonList;
    }

    /**
     * NUMPAD and NUMPAD_WITH_DOT share one layout and differ only in whether the dot key is
     * visible and active.
     */
    public enum KeyboardType {
        NUMPAD,
        NUMPAD_WITH_DOT,
        KEYBOARD,
        KEYBOARD_UPPER_LOWER,
        LICENSE
    }
}
