package com.bellarex.psplay.shortcut;

import com.bellarex.psplay.launch.LaunchArgumentParser;
import com.bellarex.psplay.launch.LauncherSource;
import com.bellarex.streamutils.windows.WindowsShortcut;
import com.bellarex.streamutils.windows.WindowsShortcutSpec;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.tinylog.Logger;

/**
 * Writes, updates and removes PXPlay desktop shortcuts for consoles, through a
 * {@link ShortcutGateway}.
 *
 * <h2>Identity is the direct-stream arguments, never the name</h2>
 * A <code>.lnk</code> whose arguments carry the desktop launcher token, the direct-stream
 * mode token and the console id token is <i>ours for that console</i>, whatever its name
 * is, wherever its icon points and whatever its description says. Under that rule a
 * renamed shortcut is still found by a refresh and moved to the resolved name, and none of
 * this needs a stored id or a side table.
 *
 * <h2>Overwriting is allowed only for shortcuts of this console</h2>
 * A free name becomes {@code "PXPlay - <name>.lnk"}. An occupied name is reused when the
 * shortcut already sitting under it is ours, and abandoned for the next
 * {@code "PXPlay - <name> (2).lnk"} when it is not: a collision with other files is
 * resolved by naming alone, and if every name up to {@link #HIGHEST_NAME_ATTEMPT} is taken
 * by something else the console gets no shortcut. When our shortcut for this console
 * already sits under a different name it is moved to the resolved name.
 *
 * <h2>Idempotent writes</h2>
 * A shortcut that already points at exactly what is wanted is not written again.
 */
final class DesktopShortcutWriter {
    /** Prefix PXPlay puts on every shortcut name it writes. */
    static final String NAME_PREFIX = "PXPlay - ";
    /** File extension of a Windows shortcut file. */
    static final String SHORTCUT_EXTENSION = ".lnk";

    /**
     * Longest full path the budget allows; with the terminating character this is the classic
     * Windows 260-character path limit.
     */
    private static final int MAX_PATH_LENGTH = 259;
    /** Room kept free for a {@code " (99)"} collision suffix. */
    private static final int COLLISION_SUFFIX_LENGTH = 5;
    /** Candidates tried before a console is given up as not shortcuttable. */
    private static final int HIGHEST_NAME_ATTEMPT = 99;
    /** Upper limit for the length of a base name. */
    private static final int LONGEST_DISPLAYED_NAME = 64;

    private final ShortcutGateway gateway;

    DesktopShortcutWriter(ShortcutGateway gateway) {
        this.gateway = gateway;
    }

    /**
     * Everything needed to describe one console's shortcut.
     *
     * @param consoleId console id
     * @param displayName user-chosen title; may be blank, in which case the id names it
     * @param description tooltip / info text
     * @param launcher executable the shortcut runs
     * @param iconFile icon file
     */
    record Request(String consoleId, String displayName, String description, Path launcher, Path iconFile) {
    }

    /**
     * Creates the shortcut for a console, or updates/moves the one already present.
     *
     * @param request what the shortcut should say; see {@link Request}
     * @return what is now true for this console, and why; see {@link DesktopShortcutResult}
     */
    DesktopShortcutResult createOrUpdate(Request request) {
        Path desktop = this.gateway.desktopDirectory();
        if (desktop == null) {
            return DesktopShortcutResult.failed(DesktopShortcutResult.Failure.DESKTOP_NOT_FOUND,
                    "the shell names no desktop for this user");
        }
        // Example: a 30-character desktop path uses 30 + 1 separator + 4 for ".lnk" + 5 for the
        // suffix = 40, leaving 219, which the cap cuts to 64.
        int budget = nameBudget(desktop);
        if (budget <= 0) {
            return DesktopShortcutResult.failed(DesktopShortcutResult.Failure.NAME_UNAVAILABLE,
                    "the path of " + desktop + " leaves no room for a file name");
        }

        String arguments =
                LaunchArgumentParser.buildDirectStreamArguments(LauncherSource.DESKTOP, request.consoleId());
        // Computed before the search so a shortcut already under exactly this name is preferred
        // over other ones of this console.
        String baseName = resolveBaseName(request, budget);
        Path existing = findOursFor(desktop, request.consoleId(), baseName);
        // Name comparison ignores case, matching how the Windows file system treats names.
        if (existing != null && isNamed(existing, baseName)) {
            // Already where it should be: rewrite only if a field actually differs.
            if (saysExactly(this.gateway.read(existing), request, arguments)) {
                return DesktopShortcutResult.of(DesktopShortcutResult.Outcome.ALREADY_UP_TO_DATE, existing,
                        "the shortcut already says this");
            }
            return writeTo(existing, request, arguments, DesktopShortcutResult.Outcome.UPDATED,
                    "the shortcut was rewritten in place");
        }

        // May return a name already holding one of this console's shortcuts, which is then
        // overwritten; a file that is not ours is never chosen.
        Path wanted = resolveAvailableFile(desktop, baseName, request.consoleId());
        if (wanted == null) {
            return DesktopShortcutResult.failed(DesktopShortcutResult.Failure.NAME_UNAVAILABLE,
                    "every name from " + baseName + " onwards is taken by something that is not ours");
        }
        if (existing == null) {
            return writeTo(wanted, request, arguments, DesktopShortcutResult.Outcome.CREATED,
                    "the shortcut was created");
        }

        // The console's shortcut sits under another name and wanted is free (or already
        // ours): move it there. Write first, delete after, so a failed write leaves the
        // console's old shortcut untouched.
        DesktopShortcutResult written = writeTo(wanted, request, arguments,
                DesktopShortcutResult.Outcome.UPDATED, "the shortcut moved to " + wanted.getFileName());
        // When wanted equals existing the write replaced the old file itself, so deleting it would
        // remove the fresh shortcut.
        if (!written.isSuccess() || wanted.equals(existing)) {
            return written;
        }
        // Deletion runs only after a successful write; a failed delete leaves two shortcuts rather
        // than none.
        if (this.gateway.delete(existing)) {
            this.gateway.notifyShellChanged(existing);
        } else {
            Logger.warn("[SHORTCUT]: {} could not be removed, so the console now has two shortcuts", existing);
        }
        return written;
    }

    /**
     * Removes every PXPlay shortcut for a console, whatever its name.
     *
     * @param consoleId console id
     * @return number of shortcut files removed
     */
    int remove(String consoleId) {
        Path desktop = this.gateway.desktopDirectory();
        // A null id could match nothing, so nothing is listed or read.
        if (desktop == null || consoleId == null) {
            return 0;
        }
        int removed = 0;
        for (Path file : this.gateway.listShortcuts(desktop)) {
            // Selection goes by arguments only, so renamed copies of this console's shortcut are
            // removed too.
            if (!isOursFor(file, consoleId)) {
                continue;
            }
            if (this.gateway.delete(file)) {
                removed++;
                // Only successful deletions are counted and announced to the shell.
                this.gateway.notifyShellChanged(file);
            }
        }
        return removed;
    }

    private DesktopShortcutResult writeTo(Path file, Request request, String arguments,
            DesktopShortcutResult.Outcome outcome, String detail) {
        // The working directory is the directory of the launcher.
        Path workingDirectory = request.launcher() == null ? null : request.launcher().getParent();
        WindowsShortcutSpec spec = new WindowsShortcutSpec(file, request.launcher(), arguments, workingDirectory,
                request.description(), request.iconFile(), 0);
        if (!this.gateway.write(spec)) {
            return DesktopShortcutResult.failed(DesktopShortcutResult.Failure.WRITE_FAILED,
                    "the shell would not write " + file);
        }
        this.gateway.notifyShellChanged(file);
        return DesktopShortcutResult.of(outcome, file, detail);
    }

    /**
     * Looks for the shortcut that belongs to this console: prefers one named
     * {@code baseName + ".lnk"}, falls back to the first other file that is ours.
     */
    private Path findOursFor(Path desktop, String consoleId, String baseName) {
        Path firstOfOurs = null;
        // The listing is sorted by name, so the fallback is the alphabetically first of this
        // console's shortcuts, which keeps the choice stable between runs.
        for (Path file : this.gateway.listShortcuts(desktop)) {
            if (!isOursFor(file, consoleId)) {
                continue;
            }
            if (isNamed(file, baseName)) {
                return file;
            }
            if (firstOfOurs == null) {
                firstOfOurs = file;
            }
        }
        return firstOfOurs;
    }

    /**
     * First candidate name that is free on the desktop, or belongs to this console. A file
     * that exists but is not ours is skipped.
     */
    private Path resolveAvailableFile(Path desktop, String baseName, String consoleId) {
        for (int attempt = 1; attempt <= HIGHEST_NAME_ATTEMPT; attempt++) {
            Path candidate = desktop.resolve(fileNameFor(baseName, attempt));
            // Every existing candidate is read as a shortcut; an unreadable file counts as not
            // ours and is skipped.
            if (!this.gateway.exists(candidate) || isOursFor(candidate, consoleId)) {
                return candidate;
            }
        }
        return null;
    }

    private static String fileNameFor(String baseName, int attempt) {
        // Attempt 1 has no suffix; attempt 99 gives " (99)", the five characters
        // COLLISION_SUFFIX_LENGTH reserves.
        String suffix = attempt <= 1 ? "" : " (" + attempt + ')';
        return baseName + suffix + SHORTCUT_EXTENSION;
    }

    /** Reads the shortcut and checks its arguments for the direct-stream tokens of exactly this console. */
    private boolean isOursFor(Path file, String consoleId) {
        WindowsShortcut shortcut = this.gateway.read(file);
        if (shortcut == null || consoleId == null) {
            return false;
        }
        // Containment, not equality: extra arguments in the shortcut do not stop it from matching.
        String arguments = shortcut.arguments();
        // Substring checks on the launcher-produced form.
        return arguments.contains(LaunchArgumentParser.launcherToken(LauncherSource.DESKTOP))
                && arguments.contains(LaunchArgumentParser.directStreamModeToken())
                && arguments.contains(LaunchArgumentParser.consoleIdToken(consoleId));
    }

    /** {@code true} when the stored shortcut already says everything in the request. */
    private static boolean saysExactly(WindowsShortcut shortcut, Request request, String arguments) {
        return shortcut != null
                && samePath(shortcut.targetPath(), request.launcher())
                && arguments.equals(shortcut.arguments())
                && sameText(shortcut.description(), request.description())
                && samePath(shortcut.iconPath(), request.iconFile());
    }

    private static boolean samePath(String stored, Path wanted) {
        // An empty stored path counts the same as no path, so a shortcut without an icon matches a
        // request without one.
        if (stored == null || stored.isEmpty()) {
            return wanted == null;
        }
        if (wanted == null) {
            return false;
        }
        try {
            // Compared after normalization so "a\\.\\b" and "a\\b" are the same target; a stored
            // string that is not a valid path never matches.
            return Paths.get(stored).normalize().equals(wanted.normalize());
        } catch (InvalidPathException ignored) {
            return false;
        }
    }

    private static boolean sameText(String stored, String wanted) {
        // Null and empty descriptions are treated as equal.
        return (stored == null ? "" : stored).equals(wanted == null ? "" : wanted);
    }

    private static boolean isNamed(Path file, String baseName) {
        return String.valueOf(file.getFileName()).equalsIgnoreCase(baseName + SHORTCUT_EXTENSION);
    }

    /** `"PXPlay - <sanitized title or id>"`, sanitized again to fit the budget. */
    private static String resolveBaseName(Request request, int budget) {
        // The title gets the budget minus the prefix, so the prefix is never the part cut off by
        // the final sanitize.
        String name = ShortcutNameSanitizer.sanitize(request.displayName(), budget - NAME_PREFIX.length());
        if (name.isEmpty()) {
            // A blank or reserved title yields "", so the console id names the shortcut instead.
            name = request.consoleId();
        }
        // Sanitized again because the console id itself is not yet sanitized and may not fit the
        // budget.
        return ShortcutNameSanitizer.sanitize(NAME_PREFIX + name, budget);
    }

    /**
     * Characters a whole base name may still have on the desktop, with room left for the
     * collision suffix. Capped at {@link #LONGEST_DISPLAYED_NAME}.
     */
    private static int nameBudget(Path desktop) {
        int used = desktop.toString().length() + 1 + SHORTCUT_EXTENSION.length() + COLLISION_SUFFIX_LENGTH;
        // Can be zero or negative for a very long desktop path; the caller then gives up.
        return Math.min(MAX_PATH_LENGTH - used, LONGEST_DISPLAYED_NAME);
    }
}
