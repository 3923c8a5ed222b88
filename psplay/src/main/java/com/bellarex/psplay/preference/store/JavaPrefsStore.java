/*
 * Wraps one java.util.prefs node in the PrefStore interface, each method passing straight to the
 * matching Preferences call on the node given at construction. Typed values go through the
 * Preferences string conversions, and a BackingStoreException from removal, listing or flushing is
 * rethrown as IllegalStateException naming the node's absolute path.
 */
package com.bellarex.psplay.preference.store;

import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The old java.util.prefs node, read only to migrate its values into the JSON file stores.
 */
public final class JavaPrefsStore implements PrefStore {

	private final Preferences node;

	public JavaPrefsStore(Preferences node) {
		this.node = node;
	}

	// ---- String ----
	@Override
	public String get(String key, String def) {
		return node.get(key, def);
	}

	@Override
	public void put(String key, String value) {
		node.put(key, value);
	}

	// ---- Boolean ----
	@Override
	public boolean getBoolean(String key, boolean def) {
		return node.getBoolean(key, def);
	}

	@Override
	public void putBoolean(String key, boolean value) {
		node.putBoolean(key, value);
	}

	// ---- Int ----
	@Override
	public int getInt(String key, int def) {
		return node.getInt(key, def);
	}

	@Override
	public void putInt(String key, int value) {
		node.putInt(key, value);
	}

	// ---- Float ----
	@Override
	public float getFloat(String key, float def) {
		return node.getFloat(key, def);
	}

	@Override
	public void putFloat(String key, float value) {
		node.putFloat(key, value);
	}

	// ---- Key lifecycle ----
	@Override
	public void remove(String key) {
		node.remove(key);
	}

	/**
	 * Deletes the whole legacy node and persists that through its parent.
	 */
	@Override
	public void removeNode() {
		try {
			// The parent is fetched before removal because a removed node refuses parent(); a null
			// parent means a root node, whose removal is not flushed here.
			Preferences parent = node.parent();
			node.removeNode();
			if (parent != null)
				parent.flush();
		} catch (BackingStoreException e) {
			throw new IllegalStateException("Could not remove preference node " + node.absolutePath(), e);
		}
	}

	@Override
	public boolean exists(String key) {
		// Preferences has no per-key membership check, so a null default tells a stored key from a
		// missing one.
		return node.get(key, null) != null;
	}

	@Override
	public Set<String> keys() {
		try {
			// Set.of gives an immutable set; keys within one node are unique, so it never sees
			// duplicates.
			return Set.of(node.keys());
		} catch (BackingStoreException e) {
			throw new IllegalStateException("Could not list preference node " + node.absolutePath(), e);
		}
	}

	// ---- Persistence barrier ----
	@Override
	public void flush() {
		try {
			node.flush();
		} catch (BackingStoreException e) {
			throw new IllegalStateException("Could not flush preference node " + node.absolutePath(), e);
		}
	}
}
