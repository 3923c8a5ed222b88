/*
 * Static bridge to native shortcut and shell functions that converts between Path objects and the
 * plain strings the native methods take. Null Java inputs are rejected before any native call.
 * Absent native strings become empty strings or a null result.
 */
package com.bellarex.streamutils.windows;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class WindowsShortcutService {
    private WindowsShortcutService() {
    }

    public static Path desktopDirectory() {
        String value = nativeDesktopDirectory();
        // A null or empty native answer gives null rather than an empty Path.
        return value == null || value.isEmpty() ? null : Paths.get(value);
    }

    public static WindowsShortcut read(Path shortcutFile) {
        if (shortcutFile == null) return null;
        String[] values = nativeReadShortcut(shortcutFile.toString());
        // Fewer than four values counts as failure; any values after the fourth are ignored.
        if (values == null || values.length < 4) return null;
        return new WindowsShortcut(orEmpty(values[0]), orEmpty(values[1]), orEmpty(values[2]), orEmpty(values[3]));
    }

    public static boolean createOrReplace(WindowsShortcutSpec spec) {
        if (spec == null || spec.file() == null || spec.target() == null) return false;
        // File and target are required, but null optional fields go to native code as empty
        // strings; iconIndex is passed as given.
        return nativeCreateOrReplace(
                spec.file().toString(),
                spec.target().toString(),
                orEmpty(spec.arguments()),
                spec.workingDirectory() == null ? "" : spec.workingDirectory().toString(),
                orEmpty(spec.description()),
                spec.iconFile() == null ? "" : spec.iconFile().toString(),
                spec.iconIndex()
        );
    }

    public static void notifyShellChanged(Path shortcutFile) {
        if (shortcutFile == null) return;
        nativeNotifyShellChanged(shortcutFile.toString());
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static native String nativeDesktopDirectory();

    private static native String[] nativeReadShortcut(String shortcutFile);

    private static native boolean nativeCreateOrReplace(
            String shortcutFile,
            String target,
            String arguments,
            String workingDirectory,
            String description,
            String iconFile,
            int iconIndex
    );

    private static native void nativeNotifyShellChanged(String path);
}
