package com.bellarex.psplay.shortcut;

import com.bellarex.streamutils.windows.WindowsShortcut;
import com.bellarex.streamutils.windows.WindowsShortcutSpec;

import java.nio.file.Path;
import java.util.List;

/**
 * Filesystem and shell operations for desktop shortcuts, cut down to exactly what
 * {@link DesktopShortcutWriter} needs.
 */
interface ShortcutGateway {
    /**
     * Per-user desktop directory.
     *
     * @return desktop path, or {@code null} when none could be found
     */
    Path desktopDirectory();

    /**
     * Top-level {@code *.lnk} files of a directory.
     *
     * @param desktop directory to scan
     * @return shortcut files in ascending case-insensitive name order
     */
    List<Path> listShortcuts(Path desktop);

    /**
     * Parses one shortcut file.
     *
     * @param shortcut file to parse
     * @return parsed shortcut, or {@code null} when it could not be read
     */
    WindowsShortcut read(Path shortcut);

    /**
     * Writes a shortcut file.
     *
     * @param spec shortcut file and content
     * @return {@code true} when the shortcut was written
     */
    boolean write(WindowsShortcutSpec spec);

    /**
     * Deletes a shortcut file.
     *
     * @param shortcut file to delete
     * @return {@code true} when the file was deleted
     */
    boolean delete(Path shortcut);

    /**
     * Checks whether anything already occupies a path.
     *
     * @param path path to check
     * @return {@code true} when something exists there
     */
    boolean exists(Path path);

    /**
     * Asks the shell to refresh its view of a path.
     *
     * @param changedFile path whose shell view changed
     */
    void notifyShellChanged(Path changedFile);
}
