package com.bellarex.psplay.preference.store.migration;

import com.bellarex.psplay.Launcher;
import com.bellarex.psplay.preference.store.PrefStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Set;
import java.util.stream.Stream;

import org.tinylog.Logger;

public final class PrefMigrationManager {

	/**
	 * Set in the new store after the copy loop, whether or not any key was copied.
	 */
	private static final String MIGRATED_MARKER = "MIGRATED_TO_FILE_PREFS_V1";

	private PrefMigrationManager() {
	}

	/**
	 * Copies non-empty legacy values for {@code keysToMigrate} into
	 * {@code newStore}, marks the migration as done, moves the consistency file
	 * and deletes the legacy node when anything was copied.
	 * <p>
	 * The marker stops a re-run once set.
	 *
	 * @param newStore      new {@link PrefStore} instance to migrate to.
	 * @param legacyStore   legacy {@link PrefStore} instance to migrate from.
	 * @param keysToMigrate keys to migrate.
	 */
	public static void migrateIfNeeded(PrefStore newStore, PrefStore legacyStore, Set<String> keysToMigrate) {
		// Migration runs only until the marker has been set.
		if (newStore.getBoolean(MIGRATED_MARKER, false)) {
			migrateConsistencyFile();
			return;
		}
		boolean migratedAnything = false;
		for (String key : keysToMigrate) {
			// Keys absent from the legacy store are skipped, leaving any new-store value
			// untouched.
			if (!legacyStore.exists(key)) {
				continue;
			}
			String value = legacyStore.get(key, null);
			if (value == null || value.isEmpty()) {
				// Don't overwrite an existing new-store value with an empty legacy one.
				continue;
			}
			newStore.put(key, value);
			migratedAnything = true;
		}
		// Marker and copied values are flushed before the legacy node is deleted, so a crash never
		// loses both copies.
		newStore.putBoolean(MIGRATED_MARKER, true);
		newStore.flush();
		migrateConsistencyFile();
		// The legacy node is kept when nothing was copied, e.g. all legacy values empty.
		if (migratedAnything) {
			try {
				legacyStore.removeNode();
			} catch (Throwable ignored) {
				// Best effort cleanup after a successful copy; the copied values already exist.
			}
		}
	}

	/**
	 * Moves the old consistency file into the new PSPlay base path, keeping its
	 * name, and then deletes the old directory.
	 */
	public static void migrateConsistencyFile() {
		try {
			Path oldConsistencyFile = Paths.get(Launcher.getOldConsistencyFilePath());
			Path oldBaseDir = oldConsistencyFile.getParent();
			Path newBaseDir = Paths.get(Launcher.getPSPlayBasePath());
			Path newConsistencyFile = newBaseDir.resolve(oldConsistencyFile.getFileName());
			// Does nothing when the old file is missing, so repeated runs are harmless.
			if (Files.exists(oldConsistencyFile)) {
				Files.createDirectories(newBaseDir);
				// REPLACE_EXISTING lets the old file overwrite one already in the new base dir.
				Files.move(oldConsistencyFile, newConsistencyFile, StandardCopyOption.REPLACE_EXISTING);
				// Deletes the whole old parent directory, including any other files in it.
				if (oldBaseDir != null && Files.isDirectory(oldBaseDir)) {
					deleteRecursively(oldBaseDir);
				}
			}
		} catch (Exception e) {
			Logger.warn("Failed to migrate PSPlay consistency file", e);
		}
	}

	/**
	 * Reverse order puts children before their parent, so each directory is empty when deleted;
	 * single failures are logged and the walk continues.
	 */
	private static void deleteRecursively(Path dir) throws IOException {
		if (dir != null && Files.exists(dir)) {
			try (Stream<Path> walk = Files.walk(dir)) {
				walk.sorted(Comparator.reverseOrder()).forEach(p -> {
					try {
						Files.deleteIfExists(p);
					} catch (IOException e) {
						Logger.warn("Failed to delete path: {}", p, e);
					}
				});
			}
		}
	}
}
