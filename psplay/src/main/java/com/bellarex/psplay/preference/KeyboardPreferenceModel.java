/*
 * Stores which keyboard key stands for each gamepad control, in two maps: one for controller
 * buttons and one for controls flagged as stream actions. Both maps are filled with defaults at
 * construction and again on reset. getMappingValue and updateMapping pick the map by
 * isStreamAction. The getters hand out copies, so callers can read but not change the stored maps.
 * findMappedKey is static and matches a key event against such a copy, by key code or, when the
 * code is UNDEFINED, by the typed text.
 */
package com.bellarex.psplay.preference;

import com.bellarex.psplay.preference.enumeration.KeyboardGamepadKey;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javafx.scene.input.KeyCode;

public class KeyboardPreferenceModel {

    /**
     * Button bindings, written only by configureInitialKeyboardMapping and by accepted calls to
     * updateMapping.
     */
    private final Map<KeyboardGamepadKey, MappingValue> keyboardMapping = new HashMap<>();
    /**
     * Stream-action bindings. The defaults put nothing here, so this map stays empty until
     * updateMapping stores an entry.
     */
    private final Map<KeyboardGamepadKey, MappingValue> streamActionMapping = new HashMap<>();

    public KeyboardPreferenceModel() {
        configureInitialKeyboardMapping();
    }

    public Map<KeyboardGamepadKey, MappingValue> getKeyboardMapping() {
        // Shallow copy: changes to the returned map don't reach the model, and the shared
        // MappingValue objects cannot be altered because their fields are final.
        return new HashMap<>(keyboardMapping);
    }

    public Map<KeyboardGamepadKey, MappingValue> getStreamActionMapping() {
        return new HashMap<>(streamActionMapping);
    }

    /**
     * Returns null for a control with no binding, which at first includes every stream action.
     */
    public MappingValue getMappingValue(KeyboardGamepadKey keyboardGamepadKey) {
        return keyboardGamepadKey.isStreamAction()
                ? streamActionMapping.get(keyboardGamepadKey)
                : keyboardMapping.get(keyboardGamepadKey);
    }

    public void updateMapping(KeyboardGamepadKey keyboardGamepadKey, MappingValue mappingValue) {
        // Drops null and any value with neither a real key code nor text, so a binding can't be
        // cleared here. For example, (UNDEFINED, "") is ignored, while (UNDEFINED, "ä") is stored
        // and can later be matched by text.
        if (mappingValue != null && (!Objects.equals(KeyCode.UNDEFINED, mappingValue.keyCode) || (mappingValue.keyEventText != null && !mappingValue.keyEventText.isEmpty()))) {
            if (keyboardGamepadKey.isStreamAction()) {
                streamActionMapping.put(keyboardGamepadKey, mappingValue);
            } else {
                keyboardMapping.put(keyboardGamepadKey, mappingValue);
            }
        }
    }

    public void resetMapping() {
        // Both maps are cleared before the defaults go back in, because the defaults only fill the
        // button map; without the clear, stream actions set by the user would survive a reset.
        keyboardMapping.clear();
        streamActionMapping.clear();
        configureInitialKeyboardMapping();
    }

    /**
     * The map is passed in so callers can test a copy from either getter. Returns null for a null
     * or empty map or when nothing matches. If two controls share a key, the first one met in
     * HashMap iteration order wins, and that order is not fixed.
     */
    public static KeyboardGamepadKey findMappedKey(Map<KeyboardGamepadKey, MappingValue> keyboardMapping, KeyCode code, String text) {
        if (keyboardMapping == null || keyboardMapping.isEmpty()) {
            return null;
        }

        // Null text becomes empty, and empty text never matches below.
        String eventText = text == null ? "" : text;
        for (Map.Entry<KeyboardGamepadKey, MappingValue> entry : keyboardMapping.entrySet()) {
            MappingValue mappingValue = entry.getValue();
            if (mappingValue == null) {
                continue;
            }

            // With an UNDEFINED code only the text counts, and empty text matches nothing. With
            // any other code only the codes are compared and the text is ignored; for example,
            // code C finds SQUARE's default (C, "c") whatever text comes with it.
            if (Objects.equals(KeyCode.UNDEFINED, code)) {
                if (!eventText.isEmpty() && Objects.equals(mappingValue.getKeyEventText(), eventText)) {
                    return entry.getKey();
                }
            } else if (Objects.equals(mappingValue.getKeyCode(), code)) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Letter and digit keys get their lowercase character as text, so matching by text also works;
     * keys without a printable character, such as arrows, Enter, Shift and Control, get empty
     * text. Enum values not named in the switch get no entry.
     */
    private void configureInitialKeyboardMapping() {
        for (KeyboardGamepadKey keyboardGamepadKey : KeyboardGamepadKey.values()) {
            switch (keyboardGamepadKey) {
                case CIRCLE -> keyboardMapping.put(keyboardGamepadKey, new MappingValue(KeyCode.BACK_SPACE));
                case CROSS -> keyboardMapping.put(keyboardGamepadKey, new MappingValue(KeyCode.ENTER));
                case TRIANGLE -> keyboardMapping.put(keyboardGamepadKey, new MappingValue(KeyCode.SPACE));
                case SQUARE -> keyboardMapping.put(keyboardGamepadKey, new MappingValue(KeyCode.C, "c"));
                case D_PAD_RIGHT -> keyboardMapping.put(keyboardGamepadKey, new MappingValue(KeyCode.RIGHT));
                case D_PAD_LEFT -> keyboardMapping.put(keyboardGamepadKey, new MappingValue(KeyCode.LEFT));
                case D_PAD_DOWN -> keyboardMapping.put(keyboardGamepadKey, new MappingValue(KeyCode.DOWN));
                case D_PAD_UP -> keyboardMapping.put(keyboardGamepadKey, new MappingValue(KeyCode.UP));
                case LEFT_JOYSTICK_RIGHT -> keyboardMapping.put(keyboardGamepadKey, new MappingValue(KeyCode.D, "d"));
                case LEFT_JOYSTICK_LEFT -> keyboardMapping.put(keyboardGamepadKey, new MappingValue(KeyCode.A, "a"));
                case LEFT_JOYSTICK_DOWN -> keyboardMapping.put(keyboardGamepadKey, new MappingValue(KeyCode.S, "s"));
                case LEFT_JOYSTICK_UP -> keyboardMapping.put(keyboardGamepadKey, new MappingValue(KeyCode.W, "w"));
                case RIGHT_JOYSTICK_RIGHT -> keyboardMapping.put(keyboardGamepadKey, new MappingValue(KeyCode.L, "l"));
                case RIGHT_JOYSTICK_LEFT -> keyboardMapping.put(keyboardGamepadKey, new MappingValue(KeyCode.J, "j"));
                case RIGHT_JOYSTICK_DOWN -> keyboardMapping.put(keyboardGamepadKey, new MappingValue(KeyCode.K, "k"));
                case RIGHT_JOYSTICK_UP -> keyboardMapping.put(keyboardGamepadKey, new MappingValue(KeyCode.I, "i"));
                case R1 -> keyboardMapping.put(keyboardGamepadKey, new MappingValue(KeyCode.E, "e"));
                case L1 -> keyboardMapping.put(keyboardGamepadKey, new MappingValue(KeyCode.Q, "q"));
                case R2 -> keyboardMapping.put(keyboardGamepadKey, new MappingValue(KeyCode.DIGIT4, "4"));
                case L2 -> keyboardMapping.put(keyboardGamepadKey, new MappingValue(KeyCode.DIGIT1, "1"));
                case R3 -> keyboardMapping.put(keyboardGamepadKey, new MappingValue(KeyCode.X, "x"));
                case L3 -> keyboardMapping.put(keyboardGamepadKey, new MappingValue(KeyCode.SHIFT));
                case SHARE -> keyboardMapping.put(keyboardGamepadKey, new MappingValue(KeyCode.F, "f"));
                case OPTIONS -> keyboardMapping.put(keyboardGamepadKey, new MappingValue(KeyCode.G, "g"));
                case PS -> keyboardMapping.put(keyboardGamepadKey, new MappingValue(KeyCode.CONTROL));
                case TOUCHPAD -> keyboardMapping.put(keyboardGamepadKey, new MappingValue(KeyCode.B, "b"));
            }
        }
    }

    /**
     * Immutable pair of a key code and the text its key event produced. The one-argument
     * constructor stores empty text, which findMappedKey never matches by text.
     */
    public static class MappingValue {

        private final KeyCode keyCode;
        private final String keyEventText;

        public MappingValue(KeyCode keyCode, String keyEventText) {
            this.keyCode = keyCode;
            this.keyEventText = keyEventText;
        }

        public MappingValue(KeyCode keyCode) {
            this.keyCode = keyCode;
            this.keyEventText = "";
        }

        public KeyCode getKeyCode() {
            return keyCode;
        }

        public String getKeyEventText() {
            return keyEventText;
        }
    }
}
