/*
 * Creates, updates and removes Windows desktop shortcuts that start the application launcher for
 * one registered console, keyed by the console's normalized MAC. The async entry points do their
 * work on a named virtual thread. createOrUpdateAsync builds a request from the launcher path, the
 * display name and an icon unpacked to disk, passes it to a shared DesktopShortcutWriter, and
 * hands the result to the handler on the JavaFX thread. removeForAsync deletes the console's
 * shortcuts and only logs the outcome. canCreateShortcut lets callers check the same preconditions
 * beforehand.
 */
package com.bellarex.psplay.shortcut;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.launch.LaunchArgumentParser;
import com.bellarex.psplay.util.AppPathUtil;
import com.bellarex.psplay.util.UriSchemeUtil;
import com.bellarex.remoteplay.registration.PSRegistrationModel;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.tinylog.Logger;

import oshi.PlatformEnum;

/**
 * Writes and removes the desktop shortcuts that start a console.
 */
public final class DesktopShortcutService {

	/**
	 * Prefix of the shortcut description.
	 */
	private static final String DESCRIPTION_PREFIX = "PXPlay: ";

	/**
	 * Classpath folder of the packaged icons; the icon name is appended to it and is also used as
	 * the file name on disk.
	 */
	private static final String ICON_RESOURCE_PATH = "/com/bellarex/psplay/image/";
	private static final String PS5_ICON = "console_ps5.ico";
	private static final String PS4_ICON = "console_ps4.ico";
	
	/**
	 * A single writer shared by every call, including calls on virtual threads that run at the
	 * same time.
	 */
	private static final DesktopShortcutWriter WRITER = new DesktopShortcutWriter(new WindowsShortcutGateway());

	private DesktopShortcutService() {
	}

	/**
	 * A shortcut can only be written on Windows, with a known launcher, and for a
	 * console that has a MAC.
	 */
	public static boolean canCreateShortcut(PSRegistrationModel console) {
		// && evaluates left to right, so the launcher is only looked up on Windows. A null console
		// gives a null id and therefore false.
		return PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM) && UriSchemeUtil.resolveApplicationLauncher() != null
				&& consoleId(console) != null;
	}

	/**
	 * Writes or rewrites the shortcut off the UI thread. The result arrives on the JavaFX thread.
	 */
	public static void createOrUpdateAsync(PSRegistrationModel console, String displayName,
			Consumer<DesktopShortcutResult> resultHandler) {
		// Without a console or a handler nothing is started and the handler is never called.
		if (console == null || resultHandler == null) {
			return;
		}
		Thread.ofVirtual().name("desktop-shortcut").start(() -> {
			DesktopShortcutResult result;
			try {
				result = createOrUpdate(console, displayName);
			} catch (Throwable t) {
				Logger.error(t, "[SHORTCUT]: Putting the console on the desktop failed");
				result = DesktopShortcutResult.failed(DesktopShortcutResult.Failure.UNKNOWN_ERROR, String.valueOf(t));
			}
			// Copied into an effectively final local so the lambda below can capture it, because
			// result is assigned in two branches.
			DesktopShortcutResult answer = result;
			Platform.runLater(() -> resultHandler.accept(answer));
		});
	}

	/**
	 * Removes the shortcuts of a deleted console. Best effort off the UI thread.
	 */
	public static void removeForAsync(PSRegistrationModel console) {
		String consoleId = consoleId(console);
		// Unlike creation, removal needs only Windows and a console id, not a known launcher.
		if (consoleId == null || !PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
			return;
		}
		Thread.ofVirtual().name("desktop-shortcut-remove").start(() -> {
			try {
				int removed = WRITER.remove(consoleId);
				// A count of zero logs nothing.
				if (removed > 0) {
					Logger.info("[SHORTCUT]: Removed {} desktop shortcut(s) of the deleted console", removed);
				}
			} catch (Throwable t) {
				Logger.warn(t, "[SHORTCUT]: The desktop shortcuts of the deleted console could not be removed");
			}
		});
	}

	private static DesktopShortcutResult createOrUpdate(PSRegistrationModel console, String displayName) {
		try {
			Path launcher = UriSchemeUtil.resolveApplicationLauncher();
			String consoleId = consoleId(console);
			// Both cases report NO_LAUNCHER, including a console whose id comes back null.
			if (launcher == null || consoleId == null) {
				return DesktopShortcutResult.failed(DesktopShortcutResult.Failure.NO_LAUNCHER,
						"PXPlay does not know an executable a shortcut could start");
			}

			// A null or blank display name falls back to the id; e.g. a blank name gives a
			// shortcut named after the normalized MAC, with the description "PXPlay: " followed by
			// that MAC.
			String name = displayName != null && !displayName.isBlank() ? displayName : consoleId;
			DesktopShortcutWriter.Request request = new DesktopShortcutWriter.Request(consoleId, name,
					DESCRIPTION_PREFIX + name, launcher, resolveIcon(console));

			DesktopShortcutResult result = WRITER.createOrUpdate(request);
			Logger.info("[SHORTCUT]: Putting {} on the desktop ended as {}, {}", name,
					result.isSuccess() ? result.outcome() : result.failure(), result.detail());
			return result;
		} catch (Throwable t) {
			Logger.error(t, "[SHORTCUT]: Putting the console on the desktop failed");
			return DesktopShortcutResult.failed(DesktopShortcutResult.Failure.UNKNOWN_ERROR, String.valueOf(t));
		}
	}

	/**
	 * The shortcut icon as a file on disk. The packaged icon is unpacked into the
	 * shortcut icon directory only when missing or of another size.
	 */
	private static Path resolveIcon(PSRegistrationModel console) {
		// Any console for which isPS5 is false gets the PS4 icon.
		String resource = console.isPS5() ? PS5_ICON : PS4_ICON;
		try {
			byte[] packaged = readResource(resource);
			if (packaged == null) {
				return null;
			}

			Path target = AppPathUtil.getShortcutIconDir().resolve(resource);
			// Only the length is compared, so an existing file with exactly as many bytes as the
			// packaged icon is reused without being rewritten.
			if (Files.isRegularFile(target) && Files.size(target) == packaged.length) {
				return target;
			}

			Files.createDirectories(target.getParent());
			// Files.write with no options creates the file or truncates it, so an icon of another
			// size is replaced in full.
			Files.write(target, packaged);
			return target;
		} catch (Exception e) {
			Logger.warn(e, "[SHORTCUT]: The icon {} could not be unpacked", resource);
			// Any failure yields null instead of aborting, and the request is then built with a
			// null icon.
			return null;
		}
	}

	private static byte[] readResource(String fileName) {
		// The leading slash in the path resolves from the classpath root rather than from Main's
		// package.
		try (InputStream stream = Main.class.getResourceAsStream(ICON_RESOURCE_PATH + fileName)) {
			if (stream == null) {
				Logger.warn("[SHORTCUT]: The icon {} is missing from this build", fileName);
				return null;
			}
			return stream.readAllBytes();
		} catch (Exception e) {
			Logger.warn(e, "[SHORTCUT]: The icon {} could not be read", fileName);
			return null;
		}
	}

	private static String consoleId(PSRegistrationModel console) {
		// The same id names the shortcut and selects what removeForAsync deletes, so creation and
		// removal depend on the same normalization.
		return console == null ? null : LaunchArgumentParser.normalizeMac(console.getMac());
	}
	
}
