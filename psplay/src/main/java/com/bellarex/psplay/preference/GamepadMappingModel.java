/*
 * Stores per-controller remappings keyed by a gamepad id string. Each entry holds button mappings
 * (a key to a list of button indices) and axis mappings (a key to an axis ordinal and a value).
 * Adding a mapping with a non-null key first removes any mapping with that key, so each non-null
 * key has at most one button mapping and one axis mapping per controller. Callers read the sets
 * through cached unmodifiable views and change them only through the add and remove methods;
 * createClone copies an entry by replaying those adds.
 */
package com.bellarex.psplay.preference;

import com.bellarex.psplay.preference.enumeration.GamepadMappingKey;
import com.studiohartman.jamepad.ControllerAxis;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class GamepadMappingModel {
    /**
     * Keyed by gamepad id; putting an existing id replaces its entry.
     */
    private final Map<String, GamepadMappingEntry> gamepadMappings = new HashMap<>();

    public GamepadMappingEntry getGamepadMappingModel(String gamepadId) {
        return gamepadMappings.get(gamepadId);
    }

    public void putGamepadMappingModel(String gamepadId, GamepadMappingEntry gamepadMappingModel) {
        gamepadMappings.put(gamepadId, gamepadMappingModel);
    }

    public void removeGamepadMappingModel(String gamepadId) {
        gamepadMappings.remove(gamepadId);
    }

    /**
     * Returns the map's live key set, not a copy: removing an id from it removes that controller's
     * mapping, and later puts show up in it.
     */
    public Collection<String> getAllAvailableMappings() {
        return gamepadMappings.keySet();
    }

    public static class GamepadMappingEntry {
        private final String gamepadId;
        private final String gamepadName;

        private final Set<ButtonMappingEntry> buttonMappings;
        private final Set<AxisMappingEntry> axisMappings;

        /**
         * These are lazily built read-only views over the two sets; transient keeps them out of
         * Java serialization, so after deserialization they start null and are rebuilt on first
         * read.
         */
        private transient Set<ButtonMappingEntry> readableButtonMappings;
        private transient Set<AxisMappingEntry> readableAxisMappings;

        public GamepadMappingEntry(String gamepadId, String gamepadName) {
            this.buttonMappings = new HashSet<>();
            this.axisMappings = new HashSet<>();

            this.gamepadId = gamepadId;
            this.gamepadName = gamepadName;
        }

        public String getGamepadId() {
            return gamepadId;
        }

        public String getGamepadName() {
            return gamepadName;
        }

        public Set<ButtonMappingEntry> getButtonMappings() {
            // The view is made once and reused; it is live, so it reflects later adds and removes
            // on this entry.
            Set<ButtonMappingEntry> readable = readableButtonMappings;
            if (readable == null) {
                readable = Collections.unmodifiableSet(buttonMappings);
                readableButtonMappings = readable;
            }
            return readable;
        }

        public Set<AxisMappingEntry> getAxisMappings() {
            Set<AxisMappingEntry> readable = readableAxisMappings;
            if (readable == null) {
                readable = Collections.unmodifiableSet(axisMappings);
                readableAxisMappings = readable;
            }
            return readable;
        }

        /**
         * For example, adding (A, [1]) then (A, [2]) leaves only (A, [2]); entries with a null key
         * are not replaced by key and only collapse when their indices also match under equals.
         */
        public void addButtonMapping(ButtonMappingEntry entry) {
            if (entry == null) {
                return;
            }
            if (entry.getKey() != null) {
                buttonMappings.removeIf(existing -> existing.getKey() == entry.getKey());
            }
            buttonMappings.add(entry);
        }

        /**
         * Passing null removes every entry whose key is null.
         */
        public void removeButtonMapping(GamepadMappingKey gamepadMappingKey) {
            buttonMappings.removeIf(existing -> existing.getKey() == gamepadMappingKey);
        }

        /**
         * This follows the same replace-by-key rule as buttons but uses a separate set, so one key
         * can have both a button and an axis mapping.
         */
        public void addAxisMapping(AxisMappingEntry entry) {
            if (entry == null) {
                return;
            }
            if (entry.getKey() != null) {
                axisMappings.removeIf(existing -> existing.getKey() == entry.getKey());
            }
            axisMappings.add(entry);
        }

        public void removeAxisMapping(GamepadMappingKey gamepadMappingKey) {
            axisMappings.removeIf(existing -> existing.getKey() == gamepadMappingKey);
        }

        /**
         * Replays each stored mapping through the add methods into fresh sets; the mapping objects
         * themselves, and so their button index arrays, are shared with this entry.
         */
        public GamepadMappingEntry createClone() {
            GamepadMappingEntry gamepadMappingEntry = new GamepadMappingEntry(this.gamepadId, this.gamepadName);

            for (ButtonMappingEntry buttonMapping : buttonMappings)
            {
                gamepadMappingEntry.addButtonMapping(buttonMapping);
            }

            for (AxisMappingEntry axisMapping : axisMappings)
            {
                gamepadMappingEntry.addAxisMapping(axisMapping);
            }

            return gamepadMappingEntry;
        }

        public static class ButtonMappingEntry {
            private final GamepadMappingKey key; // No mapping if null
            /**
             * The array is held by reference: changing it after the entry sits in a set changes
             * its hash and can leave it unfindable.
             */
            private final int[] buttonIndices;

            public ButtonMappingEntry(GamepadMappingKey key, int[] buttonIndices) {
                this.key = key;
                this.buttonIndices = buttonIndices;
            }

            public GamepadMappingKey getKey() {
                return key;
            }

            public int[] getButtonIndices() {
                return buttonIndices;
            }

            @Override
            public String toString() {
                return "ButtonMappingEntry{" +
                        "key=" + key +
                        ", buttonIndices=" + Arrays.toString(buttonIndices) +
                        '}';
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (!(o instanceof ButtonMappingEntry)) {
                    return false;
                }
                ButtonMappingEntry that = (ButtonMappingEntry) o;
                // Keys compare by identity and indices element by element, so [1, 2] equals a
                // separate [1, 2] array.
                return key == that.key &&
                        Arrays.equals(buttonIndices, that.buttonIndices);
            }

            @Override
            public int hashCode() {
                return Objects.hash(key, Arrays.hashCode(buttonIndices));
            }
        }

        public static class AxisMappingEntry {
            private final GamepadMappingKey key;
            private final int controllerAxis; // Ordinal of the Jamepad controller axis
            private final int value; // Depends on what is mapped

            /**
             * Stores the axis as its ordinal, so the saved int names the same axis only while
             * ControllerAxis keeps its constant order; a null axis throws NullPointerException.
             */
            public AxisMappingEntry(GamepadMappingKey key, ControllerAxis controllerAxis, int value) {
                this.key = key;
                this.controllerAxis = controllerAxis.ordinal();
                this.value = value;
            }


            public GamepadMappingKey getKey() {
                return key;
            }


            public int getControllerAxis() {
                return controllerAxis;
            }

            public int getValue() {
                return value;
            }

            @Override
            public String toString() {
                return "AxisMappingEntry{" +
                        "key=" + key +
                        ", controllerAxis=" + controllerAxis +
                        ", value=" + value +
                        '}';
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (!(o instanceof AxisMappingEntry)) {
                    return false;
                }
                AxisMappingEntry that = (AxisMappingEntry) o;
                // Two entries are equal only when key, axis ordinal and value all match, the same
                // fields hashed below.
                return controllerAxis == that.controllerAxis &&
                        value == that.value &&
                        key == that.key;
            }

            @Override
            public int hashCode() {
                return Objects.hash(key, controllerAxis, value);
            }
        }
    }
}
