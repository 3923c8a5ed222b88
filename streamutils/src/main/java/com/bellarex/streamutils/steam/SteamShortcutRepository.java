/*
 * Reads one Steam user's binary shortcut file, finds the entry that matches a spec by executable
 * path and launch-option tokens, and creates or edits that entry. The queries only load and parse
 * the file, and every call reads it again. upsert loads the file, or starts from an empty document
 * when there is none, and snapshots every entry. It then edits or appends the matching entry,
 * serializes the whole document, and stops early when the bytes are unchanged. Otherwise
 * writeAtomically writes a temp file, parses it again and checks it against the snapshot, takes a
 * backup, checks that the original has not changed, moves the temp file into place and prunes old
 * backups. Every file operation goes through the FileGateway held by the instance.
 */
package com.bellarex.streamutils.steam;

import com.bellarex.streamutils.steam.internal.BinaryVdf;
import com.bellarex.streamutils.steam.internal.VdfDocument;
import com.bellarex.streamutils.steam.internal.VdfFormatException;
import com.bellarex.streamutils.steam.internal.VdfObject;
import com.bellarex.streamutils.steam.internal.VdfValue;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Creates, updates and recognizes the non-Steam game entries of a Steam installation.
 *
 * <p>The repository changes nothing but the entries it owns:
 * <ul>
 *   <li>The entry belongs to this library only if its executable matches the requested
 *       one and every identity token is contained in its launch options.</li>
 *   <li>An entry that already carries an application ID keeps it; only a new entry gets
 *       a computed ID.</li>
 *   <li>Before the file is replaced, it is copied to a timestamped backup next to it.</li>
 *   <li>The new file is parsed again and compared with what was read before it is
 *       renamed over the existing file.</li>
 * </ul>
 */
public final class SteamShortcutRepository {

    /**
     * Root key of the document built when the shortcut file is missing or empty.
     */
    private static final String ROOT_KEY = "shortcuts";
    /**
     * Appended to the shortcut file's name, so the temp file sits in the same directory as the
     * file it later replaces.
     */
    private static final String TEMP_SUFFIX = ".pxplay-tmp";
    /**
     * pruneBackups counts every file in the directory whose name starts with this prefix, so any
     * such file takes part in the rotation.
     */
    private static final String BACKUP_PREFIX = "shortcuts.vdf.pxplay-backup-";
    /**
     * The number of backups left after pruning, chosen as the last ones in name order.
     */
    private static final int BACKUPS_TO_KEEP = 3;
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes; load rejects a larger file before reading it.
     */
    private static final long MAX_FILE_SIZE = 16 * 1024 * 1024;
    /**
     * The fields have a fixed width in UTC, so sorting backup names as text also sorts them by
     * time, which pruneBackups relies on.
     */
    private static final DateTimeFormatter BACKUP_TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC);
    /**
     * Decides once per JVM whether isSameExecutable compares path strings ignoring case; the test
     * is whether the lowercased os.name contains "win".
     */
    private static final boolean CASE_INSENSITIVE_PATHS =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");

    /**
     * Supplies the shortcut file path used by load and writeAtomically.
     */
    private final SteamUser user;
    private final FileGateway files;

    /**
     * Uses the default gateway, so reads and writes go to the real file system.
     */
    public SteamShortcutRepository(SteamUser user) {
        this(user, new DefaultFileGateway());
    }

    /**
     * Package-private so a caller in this package can supply another FileGateway; both arguments
     * are required.
     */
    SteamShortcutRepository(SteamUser user, FileGateway files) {
        this.user = Objects.requireNonNull(user, "user");
        this.files = Objects.requireNonNull(files, "files");
    }

    // -------------------------------------------------------------------------------------------
    // Queries.
    // -------------------------------------------------------------------------------------------

    /** Every entry currently in the shortcut file, owned or not. */
    public List<SteamShortcut> list() throws SteamOperationException {
        // Keys whose value is not an object are skipped, so the result lists only the real
        // entries, in the document's key order.
        VdfObject root = load().document().root();
        List<SteamShortcut> result = new ArrayList<>();
        for (String index : root.keys()) {
            VdfObject entry = root.getObject(index);
            if (entry != null) {
                result.add(toShortcut(index, entry));
            }
        }
        return result;
    }

    /** The entry previously created by this library for {@code spec}, if it exists. */
    public Optional<SteamShortcut> findOwned(SteamShortcutSpec spec) throws SteamOperationException {
        // The first owned entry in key order wins when several entries match the same spec.
        return list().stream().filter(shortcut -> isOwnedBy(shortcut, spec)).findFirst();
    }

    /**
     * The application ID that launches {@code spec}.
     *
     * <p>When the entry already exists it carries its ID, otherwise the computed ID for the
     * shortcut is returned. Unlike {@link #upsert} this never changes the shortcut file.
     */
    public long appIdFor(SteamShortcutSpec spec) throws SteamOperationException {
        // A stored ID of 0 counts as absent. The fallback quotes the executable just as upsert
        // does, so for a new entry this returns the same ID that upsert will later store.
        Optional<SteamShortcut> owned = findOwned(spec).filter(shortcut -> shortcut.appId() != 0);
        return owned.isPresent()
                ? owned.get().appId()
                : SteamAppId.forShortcut(quote(spec.exePath().toString()), spec.appName());
    }

    // -------------------------------------------------------------------------------------------
    // Mutation.
    // -------------------------------------------------------------------------------------------

    /**
     * Creates the entry for {@code spec} or brings its owned entry up to date.
     *
     * <p>The file is only replaced when the finished document differs from what has been read,
     * so an already synchronized library is left untouched.
     */
    public Result upsert(SteamShortcutSpec spec) throws SteamOperationException {
        Objects.requireNonNull(spec, "spec");

        // root is edited in place, so the snapshot must be taken before any change for verify to
        // compare against the original values.
        LoadedFile loaded = load();
        VdfObject root = loaded.document().root();
        Map<String, EntrySnapshot> before = snapshot(root);

        // Reuses the owned entry's index; otherwise the entry is appended after the highest
        // numeric index.
        String owned = findOwnedIndex(root, spec);
        String index = owned != null ? owned : nextIndex(root);

        String exe = quote(spec.exePath().toString());
        // A fresh VdfObject is empty, and applySpec treats that as the sign that default fields
        // must be written.
        VdfObject entry = owned != null ? root.getObject(owned) : new VdfObject();
        long appId = resolveAppId(entry, exe, spec.appName());

        applySpec(entry, spec, exe, appId);
        // For an owned entry this puts back the same object that was edited in place.
        root.put(index, entry);

        byte[] newBytes = BinaryVdf.write(loaded.document());
        SteamShortcutIdentity identity = new SteamShortcutIdentity(appId, user, index);

        // When no file existed, loaded.bytes() is empty, so any serialized output differs and a
        // new entry is always written.
        if (Arrays.equals(loaded.bytes(), newBytes)) {
            return new Result(SteamShortcutOutcome.ALREADY_UP_TO_DATE, identity);
        }

        // Holds the values verify expects to read back from the written file under this index.
        ExpectedEntry expected = new ExpectedEntry(index, appId, spec.appName(),
                exe, quote(spec.startDir().toString()), spec.launchOptions());
        writeAtomically(newBytes, loaded, before, expected);

        return new Result(owned != null ? SteamShortcutOutcome.UPDATED : SteamShortcutOutcome.CREATED,
                identity);
    }

    // -------------------------------------------------------------------------------------------
    // Ownership.
    // -------------------------------------------------------------------------------------------

    static boolean isOwnedBy(SteamShortcut shortcut, SteamShortcutSpec spec) {
        // An entry is owned only when the executable matches and every identity token occurs
        // somewhere in its launch options.
        if (!isSameExecutable(shortcut.exe(), spec.exePath())) {
            return false;
        }
        // Missing launch options are read as empty, and SteamShortcutSpec rejects blank tokens, so
        // an entry without options never matches.
        String options = shortcut.launchOptions() == null ? "" : shortcut.launchOptions();
        for (String token : spec.identityTokens()) {
            if (!options.contains(token)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both paths are made absolute against the current working directory and normalized as strings
     * without touching the file system. Links are not resolved, so two different spellings of a
     * linked path do not match.
     */
    static boolean isSameExecutable(String exeField, Path executable) {
        // Removes surrounding quotes and spaces; an empty or missing field never matches.
        String stored = unquote(exeField);
        if (stored.isEmpty()) {
            return false;
        }
        try {
            String actual = Path.of(stored).toAbsolutePath().normalize().toString();
            String wanted = executable.toAbsolutePath().normalize().toString();
            return CASE_INSENSITIVE_PATHS ? actual.equalsIgnoreCase(wanted) : actual.equals(wanted);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Example: the input ' "C:\a b\x.exe" ' becomes C:\a b\x.exe. A lone '"' stays as it is
     * because at least two characters are required before quotes are stripped.
     */
    static String unquote(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            trimmed = trimmed.substring(1, trimmed.length() - 1);
        }
        // The second trim removes any spaces that were inside the quotes.
        return trimmed.trim();
    }

    /**
     * Wraps the value in double quotes with no escaping; this is the form written to Exe and
     * StartDir and passed to SteamAppId.forShortcut.
     */
    private static String quote(String value) {
        return "\"" + value + "\"";
    }

    /**
     * Applies the same ownership rule as findOwned, but to the root already loaded for this
     * upsert, so the edit targets that document.
     */
    private String findOwnedIndex(VdfObject root, SteamShortcutSpec spec) {
        for (String index : root.keys()) {
            VdfObject entry = root.getObject(index);
            if (entry != null && isOwnedBy(toShortcut(index, entry), spec)) {
                return index;
            }
        }
        return null;
    }

    /**
     * Example: the keys "0", "1", "5" and "x" give "6"; with no numeric key max stays -1 and the
     * result is "0".
     */
    private static String nextIndex(VdfObject root) {
        long max = -1;
        for (String key : root.keys()) {
            try {
                max = Math.max(max, Long.parseLong(key));
            } catch (NumberFormatException ignored) {
                // An index that is not a number is not part of the sequence.
            }
        }
        return String.valueOf(max + 1);
    }

    // -------------------------------------------------------------------------------------------
    // Entry mutation.
    // -------------------------------------------------------------------------------------------

    private static long resolveAppId(VdfObject entry, String exe, String appName) {
        // 0 is the default when appid is missing, so both a missing and a zero ID lead to a newly
        // computed one.
        int stored = entry.getInt32("appid", 0);
        return stored != 0 ? SteamAppId.fromStoredValue(stored) : SteamAppId.forShortcut(exe, appName);
    }

    private static void applySpec(VdfObject entry, SteamShortcutSpec spec, String exe, long appId) {
        // Checked before any put, because the puts below make every entry non-empty.
        boolean newEntry = entry.isEmpty();

        // These four fields, LaunchOptions and any given icon are always overwritten; other fields
        // of an existing entry keep their values.
        entry.put("appid", new VdfValue.VdfInt32(SteamAppId.toStoredValue(appId)));
        entry.put("AppName", new VdfValue.VdfString(spec.appName()));
        entry.put("Exe", new VdfValue.VdfString(exe));
        entry.put("StartDir", new VdfValue.VdfString(quote(spec.startDir().toString())));

        if (spec.iconPath() != null) {
            entry.put("icon", new VdfValue.VdfString(spec.iconPath().toString()));
        } else if (newEntry) {
            entry.put("icon", new VdfValue.VdfString(""));
        }
        if (newEntry) {
            entry.put("ShortcutPath", new VdfValue.VdfString(""));
        }
        entry.put("LaunchOptions", new VdfValue.VdfString(spec.launchOptions()));

        // Defaults are written only for a new entry, so settings already in an existing entry are
        // left alone.
        if (newEntry) {
            entry.put("IsHidden", new VdfValue.VdfInt32(0));
            entry.put("AllowDesktopConfig", new VdfValue.VdfInt32(1));
            entry.put("AllowOverlay", new VdfValue.VdfInt32(1));
            entry.put("OpenVR", new VdfValue.VdfInt32(0));
            entry.put("Devkit", new VdfValue.VdfInt32(0));
            entry.put("DevkitGameID", new VdfValue.VdfString(""));
            entry.put("DevkitOverrideAppID", new VdfValue.VdfInt32(0));
            entry.put("LastPlayTime", new VdfValue.VdfInt32(0));
            entry.put("FlatpakAppID", new VdfValue.VdfString(""));
        }

        mergeTags(entry, spec.tags());
    }

    /**
     * Tags are only added, never removed. Blank tags and tags already present are skipped, so
     * running this twice with the same tags changes nothing.
     */
    private static void mergeTags(VdfObject entry, List<String> tags) {
        VdfObject container = entry.getObject("tags");
        if (container == null) {
            container = new VdfObject();
            entry.put("tags", container);
        }
        List<String> existing = readTags(container);
        List<String> merged = new ArrayList<>(existing);
        for (String tag : tags) {
            if (tag != null && !tag.isBlank() && !merged.contains(tag)) {
                merged.add(tag);
            }
        }
        // Leaving an unchanged container alone keeps its keys and order intact, so the serialized
        // bytes can still equal the file's bytes.
        if (merged.equals(existing)) {
            return;
        }
        // The container is rebuilt with the keys 0 to n-1. Example: {"0":"A","3":"B"} merged with
        // ["B","C"] becomes {"0":"A","1":"B","2":"C"}.
        for (String key : container.keys()) {
            container.remove(key);
        }
        for (int i = 0; i < merged.size(); i++) {
            container.put(String.valueOf(i), new VdfValue.VdfString(merged.get(i)));
        }
    }

    /**
     * Non-string values are dropped and a missing container gives an empty list; values keep the
     * container's key order.
     */
    private static List<String> readTags(VdfObject container) {
        List<String> result = new ArrayList<>();
        if (container == null) {
            return result;
        }
        for (String key : container.keys()) {
            String value = container.getString(key, null);
            if (value != null) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * A missing field falls back to 0 or an empty string, so the shortcut built here has no null
     * fields apart from whatever fromStoredValue returns.
     */
    private static SteamShortcut toShortcut(String index, VdfObject entry) {
        return new SteamShortcut(index,
                SteamAppId.fromStoredValue(entry.getInt32("appid", 0)),
                entry.getString("AppName", ""),
                entry.getString("Exe", ""),
                entry.getString("StartDir", ""),
                entry.getString("LaunchOptions", ""),
                readTags(entry.getObject("tags")));
    }

    // -------------------------------------------------------------------------------------------
    // Loading and writing.
    // -------------------------------------------------------------------------------------------

    private LoadedFile load() throws SteamOperationException {
        // Without a file, upsert starts from an empty root. The empty byte array and existed=false
        // mean that no backup is made and the file must still be missing at replacement time.
        Path file = user.shortcutsFile();
        if (!files.exists(file)) {
            return new LoadedFile(new VdfDocument(ROOT_KEY, new VdfObject(), new byte[]{0x08}),
                    new byte[0], false);
        }

        byte[] bytes;
        try {
            // The size is checked before reading, so an oversized file is never loaded into
            // memory.
            if (files.size(file) > MAX_FILE_SIZE) {
                throw new SteamOperationException(SteamFailure.SHORTCUT_FILE_INVALID,
                        "The shortcuts file is larger than " + MAX_FILE_SIZE + " bytes: " + file);
            }
            bytes = files.readAllBytes(file);
        } catch (AccessDeniedException e) {
            throw new SteamOperationException(SteamFailure.PERMISSION_DENIED,
                    "The shortcuts file cannot be read: " + file, e);
        } catch (IOException e) {
            throw new SteamOperationException(SteamFailure.UNKNOWN_ERROR,
                    "The shortcuts file cannot be read: " + file, e);
        }

        // existed stays true, so an empty file is still backed up and its empty content is
        // re-checked before it is replaced.
        if (bytes.length == 0) {
            // An empty file is treated as a file without entries.
            return new LoadedFile(new VdfDocument(ROOT_KEY, new VdfObject(), new byte[]{0x08}),
                    bytes, true);
        }
        try {
            // A file that does not parse is refused as a whole, so nothing is written over it.
            return new LoadedFile(BinaryVdf.read(bytes), bytes, true);
        } catch (VdfFormatException e) {
            throw new SteamOperationException(SteamFailure.SHORTCUT_FILE_INVALID,
                    "The shortcuts file is not a file this can safely rewrite: " + file, e);
        }
    }

    private void writeAtomically(byte[] newBytes, LoadedFile loaded,
                                 Map<String, EntrySnapshot> before, ExpectedEntry expected)
            throws SteamOperationException {
        Path file = user.shortcutsFile();
        Path directory = file.getParent();
        // Example: for shortcuts.vdf the temp file is shortcuts.vdf followed by TEMP_SUFFIX in the
        // same config directory.
        Path temp = directory.resolve(file.getFileName() + TEMP_SUFFIX);

        try {
            // Needed when the user has no config directory yet, such as when the first entry is
            // created.
            files.createDirectories(directory);
        } catch (AccessDeniedException e) {
            throw new SteamOperationException(SteamFailure.PERMISSION_DENIED,
                    "The Steam configuration directory cannot be created: " + directory, e);
        } catch (IOException e) {
            throw new SteamOperationException(SteamFailure.WRITE_FAILED,
                    "The Steam configuration directory cannot be created: " + directory, e);
        }

        // The order matters: the written file is verified before a backup exists, and the original
        // is re-checked right before the move, which keeps the gap for other writers small. An
        // exception at any step leaves the original in place.
        try {
            writeTempFile(temp, newBytes);
            verify(temp, before, expected);
            Path backup = backupOriginal(loaded, directory);
            assertOriginalUnchanged(file, loaded);
            replaceOriginal(temp, file, backup);
            flushDirectory(directory);
            pruneBackups(directory);
        } finally {
            try {
                // Runs on every path; after a successful move the temp file is already gone and
                // nothing is deleted.
                files.deleteIfExists(temp);
            } catch (IOException ignored) {
                // Best effort.
            }
        }
    }

    private void writeTempFile(Path temp, byte[] newBytes) throws SteamOperationException {
        try {
            files.write(temp, newBytes);
        } catch (AccessDeniedException e) {
            throw new SteamOperationException(SteamFailure.PERMISSION_DENIED,
                    "The new shortcuts file cannot be written: " + temp, e);
        } catch (IOException e) {
            throw new SteamOperationException(SteamFailure.WRITE_FAILED,
                    "The new shortcuts file cannot be written: " + temp, e);
        }
    }

    /**
     * Parses the file that was actually written and compares it with what was read. Every
     * entry with a different index has to be unchanged, the owned entry has to hold exactly
     * the values it was supposed to hold.
     */
    private void verify(Path temp, Map<String, EntrySnapshot> before, ExpectedEntry expected)
            throws SteamOperationException {
        // The file is parsed from disk, so the check covers the bytes that were actually written
        // and not only the in-memory document.
        VdfObject root;
        try {
            root = BinaryVdf.read(files.readAllBytes(temp)).root();
        } catch (VdfFormatException e) {
            throw new SteamOperationException(SteamFailure.VERIFY_FAILED,
                    "The shortcuts file that was written cannot be parsed again", e);
        } catch (IOException e) {
            throw new SteamOperationException(SteamFailure.VERIFY_FAILED,
                    "The shortcuts file that was written cannot be read again", e);
        }

        Map<String, EntrySnapshot> after = snapshot(root);
        // Each original entry except the edited one must still be present with an equal snapshot.
        // A missing entry makes written null, and equals then fails.
        for (Map.Entry<String, EntrySnapshot> entry : before.entrySet()) {
            // For a new entry this index is not in before, so all original entries are checked.
            if (entry.getKey().equals(expected.index())) {
                continue;
            }
            EntrySnapshot written = after.get(entry.getKey());
            if (!entry.getValue().equals(written)) {
                throw new SteamOperationException(SteamFailure.VERIFY_FAILED,
                        "The entry " + entry.getKey() + " of another application would have been changed");
            }
        }

        VdfObject owned = root.getObject(expected.index());
        if (owned == null) {
            throw new SteamOperationException(SteamFailure.VERIFY_FAILED,
                    "The entry that was written is not in the file that was written");
        }
        // The stored int is converted with fromStoredValue so that it can be compared with the
        // long ID computed in upsert. The null defaults make a missing field fail the check.
        boolean intact = SteamAppId.fromStoredValue(owned.getInt32("appid", 0)) == expected.appId()
                && expected.appName().equals(owned.getString("AppName", null))
                && expected.exe().equals(owned.getString("Exe", null))
                && expected.startDir().equals(owned.getString("StartDir", null))
                && expected.launchOptions().equals(owned.getString("LaunchOptions", null));
        if (!intact) {
            throw new SteamOperationException(SteamFailure.VERIFY_FAILED,
                    "The entry that was written does not hold what it was supposed to hold");
        }
    }

    /**
     * Writes the bytes that were loaded rather than re-reading the file, so the backup holds
     * exactly what the edit was based on. A file that did not exist gets no backup.
     */
    private Path backupOriginal(LoadedFile loaded, Path directory) throws SteamOperationException {
        if (!loaded.existed()) {
            return null;
        }
        String stamp = BACKUP_TIMESTAMP.format(Instant.now());
        Path backup = directory.resolve(BACKUP_PREFIX + stamp);
        // When a backup with the same second already exists, the names with -1 up to -99 are tried
        // in turn.
        for (int attempt = 1; files.exists(backup) && attempt < 100; attempt++) {
            backup = directory.resolve(BACKUP_PREFIX + stamp + "-" + attempt);
        }
        try {
            files.write(backup, loaded.bytes());
            return backup;
        } catch (IOException e) {
            throw new SteamOperationException(SteamFailure.BACKUP_FAILED,
                    "The existing shortcuts file could not be backed up to " + backup, e);
        }
    }

    /**
     * Confirms that nothing else has changed the original file since it was read.
     */
    private void assertOriginalUnchanged(Path file, LoadedFile loaded)
            throws SteamOperationException {
        try {
            boolean exists = files.exists(file);
            // A file that appeared after a missing one was read, or vanished after being read, is
            // treated as a concurrent change.
            if (exists != loaded.existed()) {
                throw new SteamOperationException(SteamFailure.CONFIG_CHANGED_DURING_UPDATE,
                        "The shortcuts file appeared or disappeared while it was being updated: " + file);
            }
            // Comparing the full content detects any write made by another process since load,
            // even one that keeps the size.
            if (exists && !Arrays.equals(loaded.bytes(), files.readAllBytes(file))) {
                throw new SteamOperationException(SteamFailure.CONFIG_CHANGED_DURING_UPDATE,
                        "The shortcuts file was changed by something else while it was being updated: " + file);
            }
        } catch (IOException e) {
            // An unreadable file at this point also stops the replacement, so nothing is moved
            // over content that cannot be checked.
            throw new SteamOperationException(SteamFailure.CONFIG_CHANGED_DURING_UPDATE,
                    "The shortcuts file could not be re-checked before being replaced: " + file, e);
        }
    }

    /**
     * After a failed move the backup is copied back when the file is missing or differs from it. A
     * failed restore changes the reported failure to WRITE_FAILED, and a new file, which has no
     * backup, is never restored.
     */
    private void replaceOriginal(Path temp, Path file, Path backup) throws SteamOperationException {
        try {
            files.atomicMove(temp, file);
            return;
        } catch (IOException e) {
            SteamFailure failure = e instanceof AccessDeniedException
                    ? SteamFailure.PERMISSION_DENIED
                    : SteamFailure.WRITE_FAILED;
            if (backup != null) {
                // Puts the backup back unless the file still holds exactly the backed up bytes.
                try {
                    if (!files.exists(file)
                            || !Arrays.equals(files.readAllBytes(backup), files.readAllBytes(file))) {
                        files.copy(backup, file);
                    }
                } catch (IOException restoreFailure) {
                    failure = SteamFailure.WRITE_FAILED;
                }
            }
            throw new SteamOperationException(failure,
                    "The new shortcuts file could not replace the existing one: " + file, e);
        }
    }

    /**
     * Errors are ignored because the rename has already succeeded; the sync only asks for the
     * directory change to be made durable.
     */
    private void flushDirectory(Path directory) {
        try {
            files.syncDirectory(directory);
        } catch (IOException ignored) {
            // Best effort; the file itself has already been replaced.
        }
    }

    /**
     * Backups are sorted by name, newest first, and everything after the first three is deleted.
     * Example: with five backups the two oldest are removed. Any IO error stops pruning and keeps
     * the rest.
     */
    private void pruneBackups(Path directory) {
        try {
            List<Path> backups = new ArrayList<>();
            for (Path candidate : files.list(directory)) {
                if (candidate.getFileName().toString().startsWith(BACKUP_PREFIX)) {
                    backups.add(candidate);
                }
            }
            backups.sort(Comparator.<Path, String>comparing(path -> path.getFileName().toString()).reversed());
            for (int i = BACKUPS_TO_KEEP; i < backups.size(); i++) {
                files.deleteIfExists(backups.get(i));
            }
        } catch (IOException ignored) {
            // Backup rotation is best effort.
        }
    }

    /**
     * The field count catches fields that were added or removed. StartDir, tags and other field
     * values are not part of the snapshot.
     */
    private static Map<String, EntrySnapshot> snapshot(VdfObject root) {
        Map<String, EntrySnapshot> snapshot = new LinkedHashMap<>();
        for (String index : root.keys()) {
            VdfObject entry = root.getObject(index);
            if (entry == null) {
                continue;
            }
            snapshot.put(index, new EntrySnapshot(
                    entry.getInt32("appid", 0),
                    entry.getString("AppName", ""),
                    entry.getString("Exe", ""),
                    entry.getString("LaunchOptions", ""),
                    entry.size()));
        }
        return snapshot;
    }

    /** The outcome of {@link #upsert}. */
    public record Result(SteamShortcutOutcome outcome, SteamShortcutIdentity identity) {
    }

    /**
     * bytes are the exact bytes read, or an empty array when there was no file; upsert,
     * backupOriginal and assertOriginalUnchanged all compare or write them.
     */
    private record LoadedFile(VdfDocument document, byte[] bytes, boolean existed) {
    }

    /**
     * Record equality compares all five components, which is how verify decides that another entry
     * is unchanged.
     */
    private record EntrySnapshot(int appId, String appName, String exe, String launchOptions,
                                 int fieldCount) {
    }

    /**
     * StartDir is included here because verify checks it on the edited entry, although snapshots
     * do not record it.
     */
    private record ExpectedEntry(String index, long appId, String appName, String exe,
                                 String startDir, String launchOptions) {
    }
}
