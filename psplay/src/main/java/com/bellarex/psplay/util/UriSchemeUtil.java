/*
 * Registers a per-user handler for a custom URL scheme so that the desktop launches this
 * application when the PSN login redirect is opened. registerPsnApiRedirectScheme runs at most
 * once per JVM and does nothing on macOS. It builds a handler command, preferring a packaged
 * launcher found by resolvePackagedLauncher and otherwise falling back to the running JVM with an
 * argument file and PsnCallbackRelay. It then writes a .reg file that is imported with reg on
 * Windows, or a desktop entry registered through update-desktop-database and xdg-mime elsewhere.
 * Failures are logged and never reach the caller.
 */
package com.bellarex.psplay.util;

import com.bellarex.psplay.Launcher;
import com.bellarex.psplay.Main;
import com.bellarex.psplay.PsnCallbackRelay;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

import oshi.PlatformEnum;

public final class UriSchemeUtil {
    private static final String DESKTOP_ENTRY_NAME = "pxplay-psn-handler.desktop";
    private static final String WINDOWS_LAUNCHER_NAME = "PXPlay.exe";
    private static final String UNIX_LAUNCHER_NAME = "PXPlay";
    private static final String PACKAGED_LIBS_DIRECTORY_NAME = "libs";
    private static final String MACOS_BUNDLE_CONTENTS_DIRECTORY_NAME = "Contents";
    private static final String MACOS_BUNDLE_BINARY_DIRECTORY_NAME = "MacOS";
    private static final int MAX_BUNDLE_DEPTH = 4;
    private static final String ARGUMENT_FILE_NAME = "psn-relay.args";
    private static final long COMMAND_TIMEOUT_IN_SECONDS = 10;
    /**
     * Guarded by the synchronized entry method; once set, later calls return at once, whatever the
     * earlier attempt achieved.
     */
    private static boolean registered;

    private UriSchemeUtil() {
    }

    public static synchronized void registerPsnApiRedirectScheme() {
        if (registered) {
            return;
        }
        // Set before the platform check and the work itself, so a failed attempt is not retried in
        // this JVM.
        registered = true;

        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            return;
        }

        try {
            String basePath = Launcher.getPSPlayBasePath();
            if (basePath == null || basePath.isEmpty()) {
                Logger.warn("Skipping the PSN redirect scheme registration because there is no base path");
                return;
            }

            // Null means that neither a packaged launcher nor a java binary was found.
            List<String> handlerCommand = buildHandlerCommand(basePath);
            if (handlerCommand == null) {
                Logger.warn("Skipping the PSN redirect scheme registration because no handler could be built");
                return;
            }

            if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
                registerOnWindows(handlerCommand);
            } else {
                registerOnLinux(handlerCommand);
            }

            // The first element is either the launcher path or the java binary.
            Logger.info("Registered the PSN redirect scheme as {}", handlerCommand.getFirst());
        } catch (Throwable t) {
            Logger.warn(t, "Could not register the PSN redirect scheme");
        }
    }

    /**
     * Example results: a packaged install gives ["/opt/PXPlay/PXPlay"]; otherwise
     * ["<java.home>/bin/java", "@<base>/psn-relay.args", "com.bellarex.psplay.PsnCallbackRelay",
     * "<base>"]. The platform appends the callback URL after these parts.
     */
    private static List<String> buildHandlerCommand(String basePath) throws Exception {
        Path packagedLauncher = resolvePackagedLauncher();
        if (packagedLauncher != null) {
            return List.of(packagedLauncher.toString());
        }

        Path javaBinary = resolveJavaBinary();
        if (javaBinary == null) {
            return null;
        }

        // "@file" is the java launcher's argument-file syntax, which keeps the full classpath out
        // of the registered command line.
        return List.of(javaBinary.toString(), "@" + writeArgumentFile(basePath),
                PsnCallbackRelay.class.getName(), basePath);
    }

    private static void registerOnWindows(List<String> handlerCommand) throws Exception {
        StringBuilder builder = new StringBuilder();
        for (String part : handlerCommand) {
            builder.append(quoteForRegistry(part)).append(' ');
        }
        // "%1" is replaced by Windows with the URL being opened. Example: ["C:\PX\PXPlay.exe"]
        // becomes \"C:\\PX\\PXPlay.exe\" \"%1\" inside the registry string.
        String command = builder.append(quoteForRegistry("%1")).toString();

        // The BOM together with the UTF-16LE encoding below gives the Unicode form that a version
        // 5.00 .reg file expects. Keys under HKEY_CURRENT_USER\Software\Classes need no elevation,
        // and the empty "URL Protocol" value marks the key as a URL handler.
        String registryFile = "\uFEFF"
                + "Windows Registry Editor Version 5.00\r\n\r\n"
                + "[HKEY_CURRENT_USER\\Software\\Classes\\com.scee.psxandroid.scecompcall]\r\n"
                + "@=\"URL:PXPlay PSN Login\"\r\n"
                + "\"URL Protocol\"=\"\"\r\n\r\n"
                + "[HKEY_CURRENT_USER\\Software\\Classes\\com.scee.psxandroid.scecompcall\\shell\\open\\command]\r\n"
                + "@=\"" + command + "\"\r\n";

        // The temporary file is removed in finally even if the import fails; errors from the
        // deletion are ignored.
        Path temporaryFile = Files.createTempFile("pxplay-psn-scheme", ".reg");
        try {
            Files.write(temporaryFile, registryFile.getBytes(StandardCharsets.UTF_16LE));
            runCommand("reg", "import", temporaryFile.toString());
        } finally {
            try {
                Files.deleteIfExists(temporaryFile);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Writes a desktop entry to the per-user XDG applications directory. %u is the field code for
     * a single URL, and NoDisplay keeps the entry out of menus.
     */
    private static void registerOnLinux(List<String> handlerCommand) throws Exception {
        Path applicationsDirectory = Paths.get(System.getProperty("user.home"), ".local", "share", "applications");
        Files.createDirectories(applicationsDirectory);

        StringBuilder builder = new StringBuilder();
        for (String part : handlerCommand) {
            // Each part is wrapped in double quotes so that paths containing spaces stay one
            // argument.
            builder.append('"').append(part).append("\" ");
        }
        String execLine = builder.append("%u").toString();

        String desktopEntry = "[Desktop Entry]\n"
                + "Type=Application\n"
                + "Name=PXPlay PSN Login\n"
                + "Exec=" + execLine + "\n"
                + "Terminal=false\n"
                + "NoDisplay=true\n"
                + "MimeType=x-scheme-handler/com.scee.psxandroid.scecompcall;\n";

        Path desktopFile = applicationsDirectory.resolve(DESKTOP_ENTRY_NAME);
        Files.write(desktopFile, desktopEntry.getBytes(StandardCharsets.UTF_8));

        // The entry file must exist before the MIME cache is rebuilt and before xdg-mime makes it
        // the default handler for the scheme.
        runCommand("update-desktop-database", applicationsDirectory.toString());
        runCommand("xdg-mime", "default", DESKTOP_ENTRY_NAME, "x-scheme-handler/com.scee.psxandroid.scecompcall");
    }

    /**
     * Turns the current classpath into absolute, normalized paths and writes them as a quoted -cp
     * option to basePath/psn-relay.args, replacing any earlier copy. Example: user.dir C:\PX with
     * class path lib\a.jar;lib\b.jar gives -cp "C:/PX/lib/a.jar;C:/PX/lib/b.jar". Forward slashes
     * are used because backslash acts as an escape inside quoted argument-file strings.
     */
    private static Path writeArgumentFile(String basePath) throws Exception {
        Path workingDirectory = Paths.get(System.getProperty("user.dir", "."));
        List<String> entries = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            // Skips blanks, such as the single empty entry that an empty class path splits into.
            if (!entry.isBlank()) {
                entries.add(workingDirectory.resolve(entry).normalize().toString().replace('\\', '/'));
            }
        }

        Path argumentFile = Paths.get(basePath, ARGUMENT_FILE_NAME);
        String content = "-cp \"" + String.join(File.pathSeparator, entries) + "\"\n";
        Files.write(argumentFile, content.getBytes(StandardCharsets.UTF_8));
        return argumentFile;
    }

    /** Path of the packaged PXPlay executable, or null when none is found. */
    public static Path resolveApplicationLauncher() {
        try {
            return resolvePackagedLauncher();
        } catch (Exception ex) {
            Logger.warn(ex, "Could not work out where the PXPlay executable is");
            return null;
        }
    }

    /**
     * Checks in order: on Linux, the AppImage named by APPIMAGE; then the code source itself if it
     * carries the launcher name (case-insensitive); then the launcher beside the jar, or beside
     * the class directory. Example: /opt/PXPlay/libs/app.jar leads to root /opt/PXPlay and the
     * result /opt/PXPlay/PXPlay if that file exists.
     */
    private static Path resolvePackagedLauncher() throws Exception {
        if (PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM)) {
            // When running from an AppImage, register the AppImage file itself.
            String appImage = System.getenv("APPIMAGE");
            if (appImage != null && !appImage.isBlank() && Files.isRegularFile(Paths.get(appImage))) {
                return Paths.get(appImage);
            }
        }

        // Going through toURI and File decodes escaped characters such as %20 in the location.
        File codeSource = new File(UriSchemeUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path path = codeSource.toPath();

        // The code source may be the launcher itself.
        String launcherName = launcherName();
        if (Files.isRegularFile(path) && launcherName.equalsIgnoreCase(String.valueOf(path.getFileName()))) {
            return path;
        }

        // A jar's parent directory is the root; a class directory is used as the root directly.
        Path applicationRoot = Files.isRegularFile(path) ? path.getParent() : path;
        if (applicationRoot == null) {
            return null;
        }

        // Jars in libs/ sit below the application root that holds the launcher.
        if (PACKAGED_LIBS_DIRECTORY_NAME.equals(String.valueOf(applicationRoot.getFileName()))) {
            applicationRoot = applicationRoot.getParent();
            if (applicationRoot == null) {
                return null;
            }
        }

        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            // In an app bundle the launcher lives in Contents/MacOS.
            return resolveMacOsLauncher(applicationRoot);
        }

        Path launcher = applicationRoot.resolve(launcherName);
        return Files.isRegularFile(launcher) ? launcher : null;
    }

    private static String launcherName() {
        return PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM) ? WINDOWS_LAUNCHER_NAME : UNIX_LAUNCHER_NAME;
    }

    /**
     * Checks applicationRoot and at most three of its ancestors for a directory named Contents.
     * The first match decides: it returns Contents/MacOS/PXPlay if that file exists, otherwise
     * null, without searching further. Example: /Applications/PXPlay.app/Contents/app matches at
     * the first parent.
     */
    private static Path resolveMacOsLauncher(Path applicationRoot) {
        Path candidate = applicationRoot;
        for (int depth = 0; depth < MAX_BUNDLE_DEPTH && candidate != null; depth++, candidate = candidate.getParent()) {
            Path name = candidate.getFileName();
            if (name == null || !MACOS_BUNDLE_CONTENTS_DIRECTORY_NAME.equals(name.toString())) {
                continue;
            }

            Path launcher = candidate.resolve(MACOS_BUNDLE_BINARY_DIRECTORY_NAME).resolve(UNIX_LAUNCHER_NAME);
            return Files.isRegularFile(launcher) ? launcher : null;
        }
        return null;
    }

    /**
     * Uses the running JVM's java.home/bin. On Windows it prefers javaw.exe, which opens no
     * console window, and falls back to java.exe; elsewhere it uses java. Returns null when the
     * file is missing.
     */
    private static Path resolveJavaBinary() {
        String executable = PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM) ? "javaw.exe" : "java";
        Path binaryDirectory = Paths.get(System.getProperty("java.home"), "bin");
        if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
            Path javaw = binaryDirectory.resolve("javaw.exe");
            if (Files.isRegularFile(javaw)) {
                return javaw;
            }
            Path javaExe = binaryDirectory.resolve("java.exe");
            return Files.isRegularFile(javaExe) ? javaExe : null;
        }

        Path javaBinaryPath = binaryDirectory.resolve(executable);
        return Files.isRegularFile(javaBinaryPath) ? javaBinaryPath : null;
    }

    /**
     * Backslashes and quotes are escaped because the result sits inside a quoted .reg value.
     * Example: C:\a b becomes \"C:\\a b\", which the registry stores as "C:\a b".
     */
    private static String quoteForRegistry(String value) {
        return "\\\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\\\"";
    }

    /**
     * Merges stderr into stdout and waits at most ten seconds, then kills the process. Start
     * failures, such as a missing tool, are logged and swallowed, so callers continue.
     */
    private static void runCommand(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            if (!process.waitFor(COMMAND_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        } catch (Exception ex) {
            // Registration is best effort.
            Logger.info("Could not run {} while registering the PSN redirect scheme: {}", command[0], ex.getMessage());
        }
    }
}
