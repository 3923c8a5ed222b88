/*
 * Splits one key space across two stores. Each key listed in secureKeys is read, written, removed
 * and checked in the secure store, and every other key goes to the normal store. keys() merges
 * both key sets into a new HashSet, so a key present in both appears once. flush flushes normal
 * first, then secure.
 */
package com.bellarex.psplay.preference.store.decorator;

import com.bellarex.psplay.preference.store.PrefStore;

import java.util.HashSet;
import java.util.Set;

public final class KeyRoutedPrefStore implements PrefStore {
	private final PrefStore normal;
	private final PrefStore secure;
	private final Set<String> secureKeys;

	public KeyRoutedPrefStore(PrefStore normal, PrefStore secure, Set<String> secureKeys) {
		this.normal = normal;
		this.secure = secure;
		this.secureKeys = secureKeys;
	}

	/**
	 * Membership is looked up on every call; e.g. with secureKeys {"token"}, get("token", d) reads
	 * only the secure store and never falls back to the normal one.
	 */
	private PrefStore storeFor(String key) {
		return secureKeys.contains(key) ? secure : normal;
	}

	@Override
	public String get(String key, String def) {
		return storeFor(key).get(key, def);
	}

	@Override
	public void put(String key, String value) {
		storeFor(key).put(key, value);
	}

	@Override
	public boolean getBoolean(String key, boolean def) {
		return storeFor(key).getBoolean(key, def);
	}

	@Override
	public void putBoolean(String key, boolean value) {
		storeFor(key).putBoolean(key, value);
	}

	@Override
	public int getInt(String key, int def) {
		return storeFor(key).getInt(key, def);
	}

	@Override
	public void putInt(String key, int value) {
		storeFor(key).putInt(key, value);
	}

	@Override
	public float getFloat(String key, float def) {
		return storeFor(key).getFloat(key, def);
	}

	@Override
	public void putFloat(String key, float value) {
		storeFor(key).putFloat(key, value);
	}

	@Override
	public void remove(String key) {
		storeFor(key).remove(key);
	}

	@Override
	public boolean exists(String key) {
		return storeFor(key).exists(key);
	}

	@Override
	public Set<String> keys() {
		var all = new HashSet<String>(normal.keys());
		all.addAll(secure.keys());
		return all;
	}

	@Override
	public void flush() {
		// If normal.flush throws, secure.flush is not reached.
		normal.flush();
		secure.flush();
	}
}
