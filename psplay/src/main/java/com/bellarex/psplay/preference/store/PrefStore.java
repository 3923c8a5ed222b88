/*
 * Contract for a key-value preference store: typed getters return the caller's default when a key
 * has no value, writes and removal change keys, keys lists them, and flush marks the persistence
 * barrier.
 */
package com.bellarex.psplay.preference.store;

import java.util.Set;

public interface PrefStore {
	// ---- String ----
	String get(String key, String def);

	void put(String key, String value);

	// ---- Boolean ----
	boolean getBoolean(String key, boolean def);

	void putBoolean(String key, boolean value);

	// ---- Int ----
	int getInt(String key, int def);

	void putInt(String key, int value);

	// ---- Float ----
	float getFloat(String key, float def);

	void putFloat(String key, float value);

	// ---- Key lifecycle ----
	void remove(String key);

	/**
	 * The default does nothing, so a store with no removable backing node need not override it.
	 */
	default void removeNode() {
	}

	boolean exists(String key);

	Set<String> keys();

	// ---- Persistence barrier ----
	void flush();
}
