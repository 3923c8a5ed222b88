package com.bellarex.psplay.preference.store;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

import org.tinylog.Logger;

/**
 * Keeps all values of one JSON file in memory; writes change only the memory copy until flush
 * writes the whole file. It takes no locks, so it must be wrapped (ThreadSafePrefStore) when more
 * than one thread uses it.
 */
public final class JsonFilePrefStore implements PrefStore {

	/**
	 * Pretty printing changes only the file layout; load parses compact and indented files alike.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private final Path file;
	private final JsonObject values;
	/**
	 * Set by every put and by a removal that actually removed a key. Cleared only after the file
	 * has been replaced.
	 */
	private boolean dirty;

	/**
	 * A missing, unreadable or corrupt file starts the store empty; the next flush then replaces
	 * it.
	 */
	public JsonFilePrefStore(Path file) {
		this.file = file;
		this.values = load(file);
	}

	private static JsonObject load(Path file) {
		if (!Files.isRegularFile(file))
			return new JsonObject();
		try {
			// A parse error reaches the catch below just as an I/O error does, so neither one
			// stops startup.
			JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
			if (root.isJsonObject())
				return root.getAsJsonObject();
			// A valid file whose top level is an array or scalar is treated as empty and is
			// replaced on the first flush after a change.
			Logger.warn("Preference file {} holds no JSON object, starting empty", file);
		} catch (Exception e) {
			Logger.warn(e, "Could not read preference file {}, starting empty", file);
		}
		return new JsonObject();
	}

	/**
	 * Null for a missing key or a value that is not a plain string, number or boolean.
	 */
	private JsonPrimitive primitive(String key) {
		JsonElement element = values.get(key);
		return element != null && element.isJsonPrimitive() ? element.getAsJsonPrimitive() : null;
	}

	private void set(String key, JsonPrimitive value) {
		// Replaces any earlier value under the key, whatever its type.
		values.add(key, value);
		dirty = true;
	}

	// ---- String ----
	/**
	 * Numbers and booleans come back in their text form, as java.util.prefs gives them.
	 */
	@Override
	public String get(String key, String def) {
		JsonPrimitive value = primitive(key);
		return value == null ? def : value.getAsString();
	}

	/**
	 * A null value removes the key, so a later get falls back to its default.
	 */
	@Override
	public void put(String key, String value) {
		if (value == null) {
			remove(key);
			return;
		}
		set(key, new JsonPrimitive(value));
	}

	// ---- Typed values; strings are parsed as well, since migration copies every value as text ----
	@Override
	public boolean getBoolean(String key, boolean def) {
		JsonPrimitive value = primitive(key);
		if (value == null)
			return def;
		if (value.isBoolean())
			return value.getAsBoolean();
		String text = value.getAsString();
		if ("true".equalsIgnoreCase(text))
			return true;
		if ("false".equalsIgnoreCase(text))
			return false;
		return def;
	}

	@Override
	public void putBoolean(String key, boolean value) {
		set(key, new JsonPrimitive(value));
	}

	@Override
	public int getInt(String key, int def) {
		JsonPrimitive value = primitive(key);
		if (value == null)
			return def;
		try {
			// Numbers come back as text, so an int written by putInt reads back. A float such as
			// 1.5 or a boolean falls back to def.
			return Integer.parseInt(value.getAsString().trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	@Override
	public void putInt(String key, int value) {
		set(key, new JsonPrimitive(value));
	}

	@Override
	public float getFloat(String key, float def) {
		JsonPrimitive value = primitive(key);
		if (value == null)
			return def;
		try {
			// Integer text parses as well, e.g. "3" gives 3.0.
			return Float.parseFloat(value.getAsString().trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	@Override
	public void putFloat(String key, float value) {
		set(key, new JsonPrimitive(value));
	}

	// ---- Key lifecycle ----
	@Override
	public void remove(String key) {
		// Removing an absent key leaves the store clean, so it causes no write.
		if (values.remove(key) != null)
			dirty = true;
	}

	@Override
	public boolean exists(String key) {
		// Unlike the getters, this also counts non-primitive values such as arrays or JSON null.
		return values.has(key);
	}

	/**
	 * A copy, so callers may iterate it while the store changes.
	 */
	@Override
	public Set<String> keys() {
		return new HashSet<>(values.keySet());
	}

	// ---- Persistence barrier ----
	/**
	 * Writes a temp file beside the target and moves it over the target, so a crash leaves either
	 * the old or the new file, never half of one. Does nothing when nothing changed; a failed write
	 * is logged and tried again on the next flush.
	 */
	@Override
	public void flush() {
		if (!dirty)
			return;
		Path temp = null;
		try {
			// Made absolute first because a bare file name has no parent, and createDirectories
			// needs a directory.
			Path dir = file.toAbsolutePath().getParent();
			Files.createDirectories(dir);
			// The temp file sits in the target's directory so the move stays within one file
			// system.
			temp = Files.createTempFile(dir, file.getFileName().toString(), ".tmp");
			Files.writeString(temp, GSON.toJson(values), StandardCharsets.UTF_8);
			try {
				Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException e) {
				// This replace has no atomic guarantee; it is used where the file system cannot
				// move atomically.
				Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
			}
			dirty = false;
		} catch (IOException e) {
			Logger.error(e, "Could not write preference file {}", file);
			// Null when the failure came before the temp file was created.
			if (temp != null) {
				try {
					Files.deleteIfExists(temp);
				} catch (IOException ignored) {
				}
			}
		}
	}
}
