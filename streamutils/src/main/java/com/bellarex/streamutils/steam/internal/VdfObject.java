package com.bellarex.streamutils.steam.internal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A nested object: keys in file order. Replacing the value of an existing key keeps its position,
 * so an unchanged document is written back byte for byte.
 */
public final class VdfObject implements VdfValue {

    /**
     * Insertion order is file order. A put on an existing key keeps its place; a new key goes to
     * the end.
     */
    private final Map<String, VdfValue> values = new LinkedHashMap<>();

    /** A copy of the keys, so entries may be removed while iterating. */
    public List<String> keys() {
        return List.copyOf(values.keySet());
    }

    /** The nested object under {@code key}, or {@code null} when missing or not an object. */
    public VdfObject getObject(String key) {
        return values.get(key) instanceof VdfObject object ? object : null;
    }

    public int getInt32(String key, int defaultValue) {
        // A value of another type gives the default, so the string "1" never reads as an int.
        return values.get(key) instanceof VdfInt32(int value) ? value : defaultValue;
    }

    public String getString(String key, String defaultValue) {
        return values.get(key) instanceof VdfString(String value) ? value : defaultValue;
    }

    public void put(String key, VdfValue value) {
        values.put(key, value);
    }

    public void remove(String key) {
        // Removing a key and putting it again moves it to the end, which changes the written
        // order.
        values.remove(key);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public int size() {
        return values.size();
    }

    Map<String, VdfValue> entries() {
        // The live map, not a copy. BinaryVdf reads, checks duplicates and writes through it.
        return values;
    }
}
