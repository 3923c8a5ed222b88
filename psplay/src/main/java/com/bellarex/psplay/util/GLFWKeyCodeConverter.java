/*
 * Turns GLFW key events into JavaFX key codes plus the key's text in the active layout.
 * toJavaFxKey asks GLFW for the key's layout name and passes it to the two-argument convert. That
 * method first tries letterKeyCode, so a single ASCII letter name wins over the physical key code.
 * Anything else falls back to the static KEY_MAP table. The table is filled once in the static
 * initializer and is only read after that.
 */
package com.bellarex.psplay.util;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.input.KeyCode;

import org.lwjgl.glfw.GLFW;

/**
 * Converts GLFW key codes to JavaFX KeyCodes.
 *
 * <p>Letter keys are resolved through the active keyboard layout when GLFW reports a key name;
 * all other keys are mapped by their GLFW key code.</p>
 */
public final class GLFWKeyCodeConverter {

    /** A JavaFX key code together with the text of the key in the active keyboard layout. */
    public record Conversion(KeyCode keyCode, String text) {

    }

    /**
     * Keyed by GLFW key constant. Several GLFW keys share one KeyCode (both Shifts, both Controls,
     * both Supers, main and keypad Enter, main and keypad Equal), so the mapping cannot be
     * reversed to recover the exact physical key.
     */
    private static final Map<Integer, KeyCode> KEY_MAP = new HashMap<>();

    static {
        // Letters (GLFW_KEY_A-Z) -> KeyCode.A-Z
        KEY_MAP.put(GLFW.GLFW_KEY_A, KeyCode.A);
        // These letter entries are only a fallback. convert checks the layout name first, so if
        // the physical A key reports the name "q", the result is Q. These entries apply only when
        // GLFW gives no single-letter name.
        KEY_MAP.put(GLFW.GLFW_KEY_B, KeyCode.B);
        KEY_MAP.put(GLFW.GLFW_KEY_C, KeyCode.C);
        KEY_MAP.put(GLFW.GLFW_KEY_D, KeyCode.D);
        KEY_MAP.put(GLFW.GLFW_KEY_E, KeyCode.E);
        KEY_MAP.put(GLFW.GLFW_KEY_F, KeyCode.F);
        KEY_MAP.put(GLFW.GLFW_KEY_G, KeyCode.G);
        KEY_MAP.put(GLFW.GLFW_KEY_H, KeyCode.H);
        KEY_MAP.put(GLFW.GLFW_KEY_I, KeyCode.I);
        KEY_MAP.put(GLFW.GLFW_KEY_J, KeyCode.J);
        KEY_MAP.put(GLFW.GLFW_KEY_K, KeyCode.K);
        KEY_MAP.put(GLFW.GLFW_KEY_L, KeyCode.L);
        KEY_MAP.put(GLFW.GLFW_KEY_M, KeyCode.M);
        KEY_MAP.put(GLFW.GLFW_KEY_N, KeyCode.N);
        KEY_MAP.put(GLFW.GLFW_KEY_O, KeyCode.O);
        KEY_MAP.put(GLFW.GLFW_KEY_P, KeyCode.P);
        KEY_MAP.put(GLFW.GLFW_KEY_Q, KeyCode.Q);
        KEY_MAP.put(GLFW.GLFW_KEY_R, KeyCode.R);
        KEY_MAP.put(GLFW.GLFW_KEY_S, KeyCode.S);
        KEY_MAP.put(GLFW.GLFW_KEY_T, KeyCode.T);
        KEY_MAP.put(GLFW.GLFW_KEY_U, KeyCode.U);
        KEY_MAP.put(GLFW.GLFW_KEY_V, KeyCode.V);
        KEY_MAP.put(GLFW.GLFW_KEY_W, KeyCode.W);
        KEY_MAP.put(GLFW.GLFW_KEY_X, KeyCode.X);
        KEY_MAP.put(GLFW.GLFW_KEY_Y, KeyCode.Y);
        KEY_MAP.put(GLFW.GLFW_KEY_Z, KeyCode.Z);

        // Digits (GLFW_KEY_0-9) -> KeyCode.DIGIT0-9
        KEY_MAP.put(GLFW.GLFW_KEY_0, KeyCode.DIGIT0);
        // Digit names such as "1" are not letters, so letterKeyCode returns null and digits always
        // come from these entries, whatever the layout.
        KEY_MAP.put(GLFW.GLFW_KEY_1, KeyCode.DIGIT1);
        KEY_MAP.put(GLFW.GLFW_KEY_2, KeyCode.DIGIT2);
        KEY_MAP.put(GLFW.GLFW_KEY_3, KeyCode.DIGIT3);
        KEY_MAP.put(GLFW.GLFW_KEY_4, KeyCode.DIGIT4);
        KEY_MAP.put(GLFW.GLFW_KEY_5, KeyCode.DIGIT5);
        KEY_MAP.put(GLFW.GLFW_KEY_6, KeyCode.DIGIT6);
        KEY_MAP.put(GLFW.GLFW_KEY_7, KeyCode.DIGIT7);
        KEY_MAP.put(GLFW.GLFW_KEY_8, KeyCode.DIGIT8);
        KEY_MAP.put(GLFW.GLFW_KEY_9, KeyCode.DIGIT9);

        // Function keys (GLFW_KEY_F1-F24) -> KeyCode.F1-F24
        KEY_MAP.put(GLFW.GLFW_KEY_F1, KeyCode.F1);
        KEY_MAP.put(GLFW.GLFW_KEY_F2, KeyCode.F2);
        KEY_MAP.put(GLFW.GLFW_KEY_F3, KeyCode.F3);
        KEY_MAP.put(GLFW.GLFW_KEY_F4, KeyCode.F4);
        KEY_MAP.put(GLFW.GLFW_KEY_F5, KeyCode.F5);
        KEY_MAP.put(GLFW.GLFW_KEY_F6, KeyCode.F6);
        KEY_MAP.put(GLFW.GLFW_KEY_F7, KeyCode.F7);
        KEY_MAP.put(GLFW.GLFW_KEY_F8, KeyCode.F8);
        KEY_MAP.put(GLFW.GLFW_KEY_F9, KeyCode.F9);
        KEY_MAP.put(GLFW.GLFW_KEY_F10, KeyCode.F10);
        KEY_MAP.put(GLFW.GLFW_KEY_F11, KeyCode.F11);
        KEY_MAP.put(GLFW.GLFW_KEY_F12, KeyCode.F12);
        KEY_MAP.put(GLFW.GLFW_KEY_F13, KeyCode.F13);
        KEY_MAP.put(GLFW.GLFW_KEY_F14, KeyCode.F14);
        KEY_MAP.put(GLFW.GLFW_KEY_F15, KeyCode.F15);
        KEY_MAP.put(GLFW.GLFW_KEY_F16, KeyCode.F16);
        KEY_MAP.put(GLFW.GLFW_KEY_F17, KeyCode.F17);
        KEY_MAP.put(GLFW.GLFW_KEY_F18, KeyCode.F18);
        KEY_MAP.put(GLFW.GLFW_KEY_F19, KeyCode.F19);
        KEY_MAP.put(GLFW.GLFW_KEY_F20, KeyCode.F20);
        KEY_MAP.put(GLFW.GLFW_KEY_F21, KeyCode.F21);
        KEY_MAP.put(GLFW.GLFW_KEY_F22, KeyCode.F22);
        KEY_MAP.put(GLFW.GLFW_KEY_F23, KeyCode.F23);
        KEY_MAP.put(GLFW.GLFW_KEY_F24, KeyCode.F24);

        // Special keys
        KEY_MAP.put(GLFW.GLFW_KEY_SPACE, KeyCode.SPACE);
        KEY_MAP.put(GLFW.GLFW_KEY_ESCAPE, KeyCode.ESCAPE);
        KEY_MAP.put(GLFW.GLFW_KEY_ENTER, KeyCode.ENTER);
        KEY_MAP.put(GLFW.GLFW_KEY_TAB, KeyCode.TAB);
        KEY_MAP.put(GLFW.GLFW_KEY_BACKSPACE, KeyCode.BACK_SPACE);
        KEY_MAP.put(GLFW.GLFW_KEY_INSERT, KeyCode.INSERT);
        KEY_MAP.put(GLFW.GLFW_KEY_DELETE, KeyCode.DELETE);
        KEY_MAP.put(GLFW.GLFW_KEY_RIGHT, KeyCode.RIGHT);
        KEY_MAP.put(GLFW.GLFW_KEY_LEFT, KeyCode.LEFT);
        KEY_MAP.put(GLFW.GLFW_KEY_DOWN, KeyCode.DOWN);
        KEY_MAP.put(GLFW.GLFW_KEY_UP, KeyCode.UP);
        KEY_MAP.put(GLFW.GLFW_KEY_PAGE_UP, KeyCode.PAGE_UP);
        KEY_MAP.put(GLFW.GLFW_KEY_PAGE_DOWN, KeyCode.PAGE_DOWN);
        KEY_MAP.put(GLFW.GLFW_KEY_HOME, KeyCode.HOME);
        KEY_MAP.put(GLFW.GLFW_KEY_END, KeyCode.END);
        KEY_MAP.put(GLFW.GLFW_KEY_CAPS_LOCK, KeyCode.CAPS);
        KEY_MAP.put(GLFW.GLFW_KEY_SCROLL_LOCK, KeyCode.SCROLL_LOCK);
        KEY_MAP.put(GLFW.GLFW_KEY_NUM_LOCK, KeyCode.NUM_LOCK);
        KEY_MAP.put(GLFW.GLFW_KEY_PRINT_SCREEN, KeyCode.PRINTSCREEN);
        KEY_MAP.put(GLFW.GLFW_KEY_PAUSE, KeyCode.PAUSE);

        // Modifiers
        KEY_MAP.put(GLFW.GLFW_KEY_LEFT_SHIFT, KeyCode.SHIFT);
        // Left and right Shift map to the same SHIFT, so callers cannot tell which side was
        // pressed. The same holds for Control and Super below.
        KEY_MAP.put(GLFW.GLFW_KEY_RIGHT_SHIFT, KeyCode.SHIFT);
        KEY_MAP.put(GLFW.GLFW_KEY_LEFT_CONTROL, KeyCode.CONTROL);
        KEY_MAP.put(GLFW.GLFW_KEY_RIGHT_CONTROL, KeyCode.CONTROL);
        KEY_MAP.put(GLFW.GLFW_KEY_LEFT_ALT, KeyCode.ALT);
        // Unlike left Alt, which gives ALT, right Alt is reported as ALT_GRAPH.
        KEY_MAP.put(GLFW.GLFW_KEY_RIGHT_ALT, KeyCode.ALT_GRAPH);
        KEY_MAP.put(GLFW.GLFW_KEY_LEFT_SUPER, KeyCode.WINDOWS);
        KEY_MAP.put(GLFW.GLFW_KEY_RIGHT_SUPER, KeyCode.WINDOWS);

        // Punctuation and symbols
        KEY_MAP.put(GLFW.GLFW_KEY_APOSTROPHE, KeyCode.QUOTE);
        KEY_MAP.put(GLFW.GLFW_KEY_COMMA, KeyCode.COMMA);
        KEY_MAP.put(GLFW.GLFW_KEY_MINUS, KeyCode.MINUS);
        KEY_MAP.put(GLFW.GLFW_KEY_PERIOD, KeyCode.PERIOD);
        KEY_MAP.put(GLFW.GLFW_KEY_SLASH, KeyCode.SLASH);
        KEY_MAP.put(GLFW.GLFW_KEY_SEMICOLON, KeyCode.SEMICOLON);
        KEY_MAP.put(GLFW.GLFW_KEY_EQUAL, KeyCode.EQUALS);
        KEY_MAP.put(GLFW.GLFW_KEY_LEFT_BRACKET, KeyCode.OPEN_BRACKET);
        KEY_MAP.put(GLFW.GLFW_KEY_BACKSLASH, KeyCode.BACK_SLASH);
        KEY_MAP.put(GLFW.GLFW_KEY_RIGHT_BRACKET, KeyCode.CLOSE_BRACKET);
        KEY_MAP.put(GLFW.GLFW_KEY_GRAVE_ACCENT, KeyCode.BACK_QUOTE);

        // Numpad
        KEY_MAP.put(GLFW.GLFW_KEY_KP_0, KeyCode.NUMPAD0);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_1, KeyCode.NUMPAD1);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_2, KeyCode.NUMPAD2);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_3, KeyCode.NUMPAD3);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_4, KeyCode.NUMPAD4);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_5, KeyCode.NUMPAD5);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_6, KeyCode.NUMPAD6);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_7, KeyCode.NUMPAD7);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_8, KeyCode.NUMPAD8);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_9, KeyCode.NUMPAD9);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_DECIMAL, KeyCode.DECIMAL);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_DIVIDE, KeyCode.DIVIDE);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_MULTIPLY, KeyCode.MULTIPLY);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_SUBTRACT, KeyCode.SUBTRACT);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_ADD, KeyCode.ADD);
        // Keypad Enter and keypad Equal reuse the main-keyboard ENTER and EQUALS, so their results
        // match the main keys.
        KEY_MAP.put(GLFW.GLFW_KEY_KP_ENTER, KeyCode.ENTER);
        KEY_MAP.put(GLFW.GLFW_KEY_KP_EQUAL, KeyCode.EQUALS);

        // Context menu key
        KEY_MAP.put(GLFW.GLFW_KEY_MENU, KeyCode.CONTEXT_MENU);
    }

    /**
     * Never instantiated; every member is static.
     */
    private GLFWKeyCodeConverter() {
        // Utility class
    }

    /**
     * Converts a GLFW key code to the corresponding JavaFX KeyCode.
     *
     * @param glfwKeyCode the GLFW key code constant (e.g., GLFW_KEY_A)
     * @return the corresponding JavaFX KeyCode, or {@link KeyCode#UNDEFINED} if no mapping exists
     */
    public static KeyCode convert(int glfwKeyCode) {
        // A null layout name makes letterKeyCode return null, so the result comes only from
        // KEY_MAP, and unmapped codes give UNDEFINED.
        return convert(glfwKeyCode, null);
    }

    /**
     * Converts GLFW letter keys using the currently active keyboard layout and keeps
     * behavior keys independent from that layout.
     */
    public static KeyCode convert(int glfwKeyCode, String layoutKeyName) {
        // The layout letter takes priority even over a non-letter physical key. For example, a
        // GLFW_KEY_SEMICOLON press whose layout name is "m" returns M, not SEMICOLON.
        KeyCode layoutLetter = letterKeyCode(layoutKeyName);
        if (layoutLetter != null) {
            return layoutLetter;
        }
        // getOrDefault means the result is never null; any code missing from the table gives
        // UNDEFINED.
        return KEY_MAP.getOrDefault(glfwKeyCode, KeyCode.UNDEFINED);
    }

    /** Converts a native key event to JavaFX's logical key without losing localized printable text. */
    public static Conversion toJavaFxKey(int glfwKeyCode, int scancode) {
        // GLFW returns null for keys without a printable name, such as arrows or modifiers.
        String layoutKeyName = GLFW.glfwGetKeyName(glfwKeyCode, scancode);
        // Null becomes "", so Conversion.text is never null, while convert still receives the raw
        // null and so skips the letter lookup.
        String layoutText = layoutKeyName == null ? "" : layoutKeyName;
        return new Conversion(convert(glfwKeyCode, layoutKeyName), layoutText);
    }

    private static KeyCode letterKeyCode(String layoutKeyName) {
        // Only single-character names are considered; null or longer names leave the decision to
        // KEY_MAP.
        if (layoutKeyName == null || layoutKeyName.length() != 1) {
            return null;
        }
        char letter = layoutKeyName.charAt(0);
        // Lowercase ASCII is shifted to uppercase, e.g. 'q' - 'a' + 'A' gives 'Q'.
        if (letter >= 'a' && letter <= 'z') {
            letter = (char) (letter - 'a' + 'A');
        }
        // Digits, punctuation and non-ASCII letters such as 'é' fall outside A-Z here and return
        // null, so the table decides.
        if (letter < 'A' || letter > 'Z') {
            return null;
        }
        // KeyCode.getKeyCode looks a constant up by its name; for letters the names are "A" to
        // "Z", so "Q" yields KeyCode.Q.
        return KeyCode.getKeyCode(String.valueOf(letter));
    }
}
