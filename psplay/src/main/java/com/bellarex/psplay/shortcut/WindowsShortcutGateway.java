/*
 * Implements the shortcut gateway by handing shortcut parsing, writing, desktop lookup and shell
 * notification to WindowsShortcutService, and directory listing, existence checks and deletion to
 * java.nio.file.Files. Each overridden method catches its own failures, logs them and turns them
 * into a neutral return value: null, an empty list, false, or true for exists. The writer
 * therefore never sees an exception from here and decides purely on these values.
 */
package com.bellarex.psplay.shortcut;

import com.bellarex.streamutils.windows.WindowsShortcut;
import com.bellarex.streamutils.windows.WindowsShortcutService;
import com.bellarex.streamutils.windows.WindowsShortcutSpec;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.tinylog.Logger;

/**
 * Production {@link ShortcutGateway} backed by {@code WindowsShortcutService} and the JDK
 * filesystem API. Failures are logged and reported through return values.
 */
final class WindowsShortcutGateway implements ShortcutGateway {
    private static final String SHORTCUT_EXTENSION = ".lnk";

    @Override
    public Path desktopDirectory() {
        try {
            // A null here makes createOrUpdate fail with DESKTOP_NOT_FOUND and makes remove return
            // 0.
            return WindowsShortcutService.desktopDirectory();
        } catch (Throwable throwable) {
            // Errors from the native side are caught as well
            Logger.warn(throwable, "[SHORTCUT]: The desktop directory could not be found");
            return null;
        }
    }

    @Override
    public List<Path> listShortcuts(Path desktop) {
        if (desktop == null) {
            return List.of();
        }
        // Try-with-resources closes the directory stream that Files.list opens, even when
        // filtering or sorting throws.
        try (Stream<Path> entries = Files.list(desktop)) {
            List<Path> shortcuts = new ArrayList<>();
            // The regular-file filter keeps directories whose names end in .lnk out of the list.
            entries.filter(Files::isRegularFile)
                    .filter(WindowsShortcutGateway::isShortcut)
                    .forEach(shortcuts::add);
            // Lower-casing with the root locale gives the case-insensitive order the interface
            // promises. findOursFor returns the first match in this order, so it decides which
            // stray shortcut gets moved.
            shortcuts.sort(Comparator.comparing(path -> String.valueOf(path.getFileName()).toLowerCase(Locale.ROOT)));
            return shortcuts;
        } catch (Exception exception) {
            Logger.warn(exception, "[SHORTCUT]: The desktop {} could not be read", desktop);
            return List.of();
        }
    }

    @Override
    public WindowsShortcut read(Path shortcut) {
        try {
            // A null result makes isOursFor false, so an unreadable file is treated as not ours
            // and its name is skipped.
            return WindowsShortcutService.read(shortcut);
        } catch (Throwable throwable) {
            Logger.warn(throwable, "[SHORTCUT]: {} could not be read as a shortcut", shortcut);
            return null;
        }
    }

    @Override
    public boolean write(WindowsShortcutSpec spec) {
        try {
            return WindowsShortcutService.createOrReplace(spec);
        } catch (Throwable throwable) {
            Logger.warn(throwable, "[SHORTCUT]: {} could not be written", spec == null ? null : spec.file());
            return false;
        }
    }

    @Override
    public boolean delete(Path shortcut) {
        try {
            // deleteIfExists returns false when the file is already gone, so remove does not count
            // it.
            return Files.deleteIfExists(shortcut);
        } catch (Exception exception) {
            Logger.warn(exception, "[SHORTCUT]: {} could not be deleted", shortcut);
            return false;
        }
    }

    @Override
    public boolean exists(Path path) {
        try {
            return Files.exists(path);
        } catch (Exception exception) {
            // Report the path as taken, so the writer moves on to another name instead of overwriting it
            Logger.warn(exception, "[SHORTCUT]: Could not tell whether {} exists", path);
            return true;
        }
    }

    @Override
    public void notifyShellChanged(Path changedEntry) {
        try {
            WindowsShortcutService.notifyShellChanged(changedEntry);
        } catch (Throwable throwable) {
            // Best-effort: the failure is only logged
            Logger.warn(throwable, "[SHORTCUT]: The shell could not be told about {}", changedEntry);
        }
    }

    private static boolean isShortcut(Path path) {
        // The match ignores case, so a file ending in .LNK is listed as well.
        return String.valueOf(path.getFileName()).toLowerCase(Locale.ROOT).endsWith(SHORTCUT_EXTENSION);
    }
}
