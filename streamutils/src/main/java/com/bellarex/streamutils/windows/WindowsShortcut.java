/*
 * Carries a shortcut's target, arguments, description and icon path, as read back by
 * WindowsShortcutService.
 */
package com.bellarex.streamutils.windows;

public record WindowsShortcut(String targetPath, String arguments, String description, String iconPath) {
}
