package com.bellarex.psplay.util;

import com.bellarex.psplay.Main;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.HostServices;
import javafx.application.Platform;

import org.tinylog.Logger;

import oshi.PlatformEnum;

/**
 * Opens an external url in the default web browser.
 *
 * On Windows the shell helper is used first, then the Java desktop api.
 * On macOS the Java api handlers are tried first, then the "open" command.
 * On Linux, if the default web browser is well known, its executable is launched with its
 * "--new-window" flag. Otherwise the desktop portal is asked, and after that the Java api
 * handlers and the OS launcher helpers.
 */
public final class BrowserUtil {

	/**
	 * Set once; later calls to setHostServices are ignored.
	 */
	private static HostServices hostServices;

	// How long gdbus may take to call the desktop portal itself, in seconds
	private static final long PORTAL_CALL_TIMEOUT_IN_S = 5;

	// How long to probe a launched browser before assuming it opened the url
	private static final long BROWSER_LAUNCH_PROBE_IN_MS = 1500;

	// Well known web browsers (for Linux) (xdg-open is always preferred)
	private static final String[] BROWSERS = new String[] {
		"google-chrome", "firefox", "mozilla", "epiphany", "konqueror",
		"netscape", "opera", "links", "lynx", "chromium", "brave-browser", "xdg-open"};

	// Browsers whose desktop entry gets the "--new-window" flag
	private static final String[] NEW_WINDOW_BROWSERS = new String[] {
		"chrome", "chromium", "brave", "vivaldi", "microsoft-edge", "opera", "firefox", "librewolf", "waterfox", "zen"};

	private BrowserUtil() {}

	public static void setHostServices(HostServices hostServices) {
		if (BrowserUtil.hostServices != null) {
			return;
		}

		BrowserUtil.hostServices = hostServices;
	}

	public static void openUrlInDefaultBrowser(String url) {
		String openableUrl = toOpenableUrl(url);
		if (PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM)) {
			openUrlOnLinux(openableUrl);
			return;
		}

		if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
			// On macOS the handlers run on the JavaFX application thread
			runOnJavaFxThread(() -> openUrlWithJavaHandlers(openableUrl));
			return;
		}

		// Everywhere else the handlers run in the background
		openInBackground(() -> openUrlWithJavaHandlers(openableUrl));
	}

	/**
	 * Tries all the Java api handlers one by one and falls back to the OS specific launcher if none
	 * of them worked.
	 */
	private static void openUrlWithJavaHandlers(String url) {
		// On Windows the shell helper is used directly
		if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
			openUrlOnWindows(url);
			return;
		}

		if (tryOpenWithHostServices(url)) {
			return;
		}

		if (tryOpenWithDesktop(url)) {
			return;
		}

		performLastFallbackLogicForOpenBrowser(url);
	}

	/**
	 * Asks the shell helper first and falls back to the browse action of the Java desktop api.
	 */
	private static void openUrlOnWindows(String url) {
		if (tryOpenWithShellHelper(url)) {
			return;
		}
		tryOpenWithDesktop(url);
	}

	/**
	 * Opens the url through the windows shell helper rundll32 url.dll,FileProtocolHandler.
	 * @return true if the helper was launched
	 */
	private static boolean tryOpenWithShellHelper(String url) {
		long startAt = System.nanoTime();
		try {
			// No wait for, so only the risk to launch a process is checked here
			startAndForget("rundll32", "url.dll,FileProtocolHandler", url);
			logOpened("the shell helper", startAt, url);
			return true;
		}
		catch (Throwable t) {
			Logger.warn(t, "The shell helper could not open {}", url);
			return false;
		}
	}

	private static void logOpened(String route, long startAt, String url) {
		Logger.info("Opened {} through {} in {} ms", url, route, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startAt));
	}

	/**
	 * Opens the url on Linux, trying these steps one after another until one works:
	 * <ul>
	 *   <li>The well known default browser itself with its "--new-window" flag</li>
	 *   <li>The desktop portal</li>
	 *   <li>The Java desktop api handlers and finally the OS launcher helpers</li>
	 * </ul>
	 * Runs the work in the background.
	 */
	private static void openUrlOnLinux(String url) {
		// Resolved on the calling thread, before going to the background
		String parentWindow = resolvePortalParentWindow();
		openInBackground(() -> {
			if (tryOpenInNewBrowserWindow(url)) {
				return;
			}
			if (tryOpenWithDesktopPortal(url, parentWindow)) {
				return;
			}
			// If neither Linux route worked, the Java handlers are tried on the JavaFX thread.
			runOnJavaFxThread(() -> openUrlWithJavaHandlers(url));
		});
	}

	private static void openInBackground(Runnable opener) {
		Thread t = new Thread(opener, "browser-url-opener");
		// A daemon thread does not keep the JVM alive if a launch hangs.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Runs the action directly if already on the JavaFX application thread, otherwise posts it
	 * there. If JavaFX is not available, runs it on the caller thread.
	 */
	private static void runOnJavaFxThread(Runnable action) {
		if (Platform.isFxApplicationThread()) {
			action.run();
			return;
		}

		try {
			// If the toolkit is not initialized, runLater throws IllegalStateException, which is
			// handled below.
			Platform.runLater(action);
		}
		catch (IllegalStateException e) {
			// JavaFX is not initialized, so no application thread around
			action.run();
		}
	}
	
	/**
	 * Launches the default web browser itself with its "--new-window" flag if that browser
	 * is well known. Unknown browsers are skipped.
	 * @return true if a browser was launched
	 */
	private static boolean tryOpenInNewBrowserWindow(String url) {
		List<String> command = buildNewBrowserWindowCommand(url);
		if (command == null) {
			return false;
		}

		long startAt = System.nanoTime();
		try {
			Process p = new ProcessBuilder(command)
					.redirectInput(ProcessBuilder.Redirect.from(nullDevice()))
					.redirectOutput(ProcessBuilder.Redirect.DISCARD)
					.redirectError(ProcessBuilder.Redirect.DISCARD)
					.start();

			// Only a browser that exits with an error within the probe time counts as failed;
			// one that is still running is accepted.
			if (p.waitFor(BROWSER_LAUNCH_PROBE_IN_MS, TimeUnit.MILLISECONDS) && p.exitValue() != 0) {
				Logger.info("{} did not open {} in a new window", command.getFirst(), url);
				return false;
			}

			logOpened(command.getFirst() + " in a new window", startAt, url);
			return true;
		}
		catch (InterruptedException e) {
            // The interrupt flag is set again so code further up can still see it.
            Thread.currentThread().interrupt();
        	return false;
        }
		catch (Exception e) {
        	Logger.info("Could not open {} in a new browser window: {}", url, e.getMessage());
			return false;
		}
	}

	/**
	 * @return the default web browsers command to open the url itself in a new window, or null if
	 * 	the default web browser is unknown and no flag can be used with confidence.
	 */
	private static List<String> buildNewBrowserWindowCommand(String url) {
		String desktopEntry = readDefaultBrowserDesktopEntry();
		// Only entries naming a known browser get the flag; unknown browsers might misread
		// "--new-window".
		if (desktopEntry == null || !supportsNewWindowFlag(desktopEntry)) {
			return null;
		}
		List<String> command = readDesktopEntryExec(desktopEntry);
		if (command == null || command.isEmpty()) {
			return null;
		}
		// The url goes last, after the flag, because field codes such as %u were dropped from the
		// Exec line.
		command.add("--new-window");
		command.add(url);
		return command;
	}

	private static boolean supportsNewWindowFlag(String desktopEntry) {
		String entry = desktopEntry.toLowerCase(Locale.ROOT);
		for (String browser : NEW_WINDOW_BROWSERS) {
			if (entry.contains(browser)) {
				return true;
			}
		}
		Logger.info("The default browser {} is unknown, so the url does not go into a new window", desktopEntry);
		return false;
	}
	
	// Asks xdg-settings first, then xdg-mime for the https handler
	private static String readDefaultBrowserDesktopEntry() {
		String desktopEntry = runAndReadFirstToken("xdg-settings", "get", "default-web-browser");
		if (desktopEntry != null && desktopEntry.endsWith(".desktop")) {
			return desktopEntry;
		}
		desktopEntry = runAndReadFirstToken("xdg-mime", "query", "default", "x-scheme-handler/https");
		return (desktopEntry != null && desktopEntry.endsWith(".desktop")) ? desktopEntry : null;
	}

	private static List<String> readDesktopEntryExec(String desktopEntry) {
		for (Path dir : getApplicationDirectories()) {
			Path entry = dir.resolve(desktopEntry);
			// Directories are searched in XDG order, and the first readable entry wins.
			if (!Files.isRegularFile(entry)) {
				continue;
			}
			try {
				return parseExecLine(Files.readAllLines(entry, StandardCharsets.UTF_8));
			} catch (Exception e) {
				Logger.info("Could not read the desktop entry {}: {}", entry, e.getMessage());
				// A matching file that cannot be read ends the search instead of trying later
				// directories.
				return null;
			}
		}
		return null;
	}

	/**
	 * @return the xdg application directories, the one of XDG_DATA_HOME first, then those of XDG_DATA_DIRS.
	 */
	private static List<Path> getApplicationDirectories() {
		List<Path> result = new ArrayList<>();
		String home = System.getenv("XDG_DATA_HOME");
		result.add(Paths.get(home != null && !home.isEmpty() ? home : System.getProperty("user.home") + "/.local/share", "applications"));

		String dirs = System.getenv("XDG_DATA_DIRS");
		if (dirs == null || dirs.isEmpty()) {
			dirs = "/usr/local/share:/usr/share";
		}
		for (String dir : dirs.split(":")) {
			if (!dir.isEmpty()) {
				result.add(Paths.get(dir, "applications"));
			}
		}
		return result;
	}

	private static List<String> parseExecLine(List<String> desktopEntryLines) {
		boolean inDesktopEntry = false;
		for (String rawLine : desktopEntryLines) {
			String line = rawLine.trim();
			if (line.startsWith("[")) {
				// Only Exec lines in the [Desktop Entry] group count; action groups have their own
				// Exec lines.
				inDesktopEntry = "[Desktop Entry]".equals(line);
				continue;
			}
			if (inDesktopEntry && line.startsWith("Exec=")) {
				List<String> command = new ArrayList<>();
				// Drop field codes like %u or %U, the url is added later on
				for (String token : line.substring("Exec=".length()).trim().split("\\s+")) {
					if (!token.isEmpty() && !token.startsWith("%") && !token.startsWith("@@")) {
						// Splitting on whitespace and stripping quotes breaks quoted arguments
						// that contain spaces.
						command.add(token.replace("\"", ""));
					}
				}
				return command;
			}
		}
		return null;
	}

	private static String runAndReadFirstToken(String... command) {
		try {
			Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			// A tool that hangs is killed after 5 s and treated as giving no answer.
			if (!p.waitFor(PORTAL_CALL_TIMEOUT_IN_S, TimeUnit.SECONDS)) {
				p.destroyForcibly();
				return null;
			}

			String output = readProcessOutput(p);
			if (p.exitValue() != 0 || output.isEmpty()) {
				return null;
			}
			// Keeps only the first token, for example the desktop file name and not any text after
			// it.
			return output.split("\\s+")[0];
		}
		catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        	return null;
        }
		catch (Exception e) {
        	return null;
		}
	}

	/**
	 * @return the desktop portal id of the own window ("x11:" plus the hex window id). Empty if
	 * there is none or if not called on the JavaFX application thread.
	 */
	private static String resolvePortalParentWindow() {
		if (!Platform.isFxApplicationThread()) {
			return "";
		}

		try {
			long xid = WindowUtil.getX11WindowId(Main.getMainStage());
			// An id of 0 means there is no X11 window, for example under Wayland, so the portal
			// gets no parent.
			return xid == 0 ? "" : "x11:" + Long.toHexString(xid);
		}
		catch (Throwable t) {
			// Not a real problem, the portal then gets no parent window
			return "";
		}
	}

	/**
	 * Opens the url through the org.freedesktop.portal.OpenURI DBus service, called with gdbus.
	 *
	 * This method blocks until gdbus returns or the wait times out.
	 *
	 * @return true if the desktop portal opened the url
	 */
	private static boolean tryOpenWithDesktopPortal(String url, String parentWindow) {
		long startAt = System.nanoTime();
		try {
			Process p = new ProcessBuilder("gdbus", "call", "--session", "--timeout", Long.toString(PORTAL_CALL_TIMEOUT_IN_S),
					"--dest", "org.freedesktop.portal.Desktop",
					"--object-path", "/org/freedesktop/portal/desktop",
					"--method", "org.freedesktop.portal.OpenURI.OpenURI",
					// args: parent_window, uri, options
					parentWindow, url, "{}")
					.redirectErrorStream(true)
					.start();

			// Twice the timeout given to gdbus itself
            if (!p.waitFor(PORTAL_CALL_TIMEOUT_IN_S * 2, TimeUnit.SECONDS)) {
            	p.destroyForcibly();
            	Logger.info("The desktop portal did not answer in time for {}", url);
                return false;
            }

            if (p.exitValue() != 0) {
                Logger.info("The desktop portal could not open {}: {}", url, readProcessOutput(p));
                return false;
            }

            logOpened("the desktop portal", startAt, url);
            return true;
		}
		catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        	return false;
        }
		catch (Exception e) {
        	Logger.info("The desktop portal is not usable for {}: {}", url, e.getMessage());
			return false;
		}
	}

	private static String readProcessOutput(Process p) throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
			return reader.lines().collect(Collectors.joining(" ")).trim();
		}
	}

	private static String toOpenableUrl(String url) {
		if (url == null || url.isEmpty()) {
			return url;
		}

		// Encode spaces, they are not allowed in an url
		return url.replace(" ", "%20");
	}

	private static boolean tryOpenWithDesktop(String url) {
		long startAt = System.nanoTime();
		try {
			// Not all desktops support the Desktop api
			if (!Desktop.isDesktopSupported()) {
				return false;
			}

			// Is Browse action supported?
			Desktop desktop = Desktop.getDesktop();
			if (!desktop.isSupported(Desktop.Action.BROWSE)) {
				return false;
			}

			desktop.browse(URI.create(url));
			logOpened("Desktop.browse", startAt, url);
			return true;
		}
		catch (Throwable t) {
			Logger.warn(t, "Desktop.browse could not open {}", url);
			return false;
		}
	}
	
	private static boolean tryOpenWithHostServices(String url) {
		if (hostServices == null) {
			return false;
		}

		long startAt = System.nanoTime();
		try {
			// Only urls with a scheme are handed over
			URI uri = URI.create(url);
			// HostServices gets only absolute urls; relative ones go on to the Desktop api.
			if (uri.getScheme() == null) {
				return false;
			}

			hostServices.showDocument(url);
			logOpened("HostServices", startAt, url);
			return true;
		}
		catch (Exception e) {
			Logger.warn(e, "HostServices could not open {}", url);
			return false;
		}
	}

	private static void performLastFallbackLogicForOpenBrowser(String url) {
		try {
			if (PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM)) {
				openUrlInDefaultUnixBrowser(url);
			}
			else {
				// On Windows this code is never reached, so this branch covers macOS only.
				openUrlInDefaultMacOsBrowser(url);
			}
		} catch (Exception e) {
			Logger.error(e, "Could not open default browser for URL {}", url);
		}
	}

	private static void startAndForget(String... command) throws IOException {
		// No waiting for it, so only the launch of the process is checked here
		new ProcessBuilder(command)
				.redirectInput(ProcessBuilder.Redirect.from(nullDevice()))
				.redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.DISCARD)
				.start();
	}

	private static File nullDevice() {
		return new File(PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM) ? "NUL" : "/dev/null");
	}

	private static void openUrlInDefaultUnixBrowser(String url) throws Exception {
		// xdg-open is preferred over launching a browser directly
		try {
			// Success here only means xdg-open could start, not that it opened a browser.
			startAndForget("xdg-open", url);
			return;
		}
		catch (Exception ignored) {
        	// xdg-open may not be available $PATH wise, lets check
		}

		String browser  = null;
		for (String b : BROWSERS) {
			if ("xdg-open".equals(b)) {
				// Checked/done already, so skip it
				continue;
			}

			// Try to find a browser
			if (browser == null && Runtime.getRuntime().exec(new String[]{"which", b}).getInputStream().read() != -1) {
				browser = b;
				startAndForget(browser, url);
			}
		}

		if (browser == null) {
			// Thrown when no listed browser is on the PATH, and logged by the caller as an error.
			throw new Exception("No web browser found");
		}
	}

	private static void openUrlInDefaultMacOsBrowser(String url) throws IOException {
		startAndForget("open", url);
	}
}
