/*
 * Describes a shortcut for createOrReplace; file and target are required and the other fields may
 * be null.
 */
package com.bellarex.streamutils.windows;

import java.nio.file.Path;

public record WindowsShortcutSpec(
        Path file,
        Path target,
        String arguments,
        Path workingDirectory,
        String description,
        Path iconFile,
        int iconIndex
) {
}
