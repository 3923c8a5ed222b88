package com.bellarex.psplay.shortcut;

import java.nio.file.Path;

/**
 * Answer of a desktop shortcut request: either an {@code outcome} or a
 * {@code failure}.
 * <p>
 * {@code file} is only present for a successful request.
 */
public record DesktopShortcutResult(Outcome outcome, Failure failure, Path file, String detail) {

	public enum Outcome {
		CREATED,
		UPDATED,
		ALREADY_UP_TO_DATE
	}

	public enum Failure {
		/** PXPlay does not know the executable a shortcut could start */
		NO_LAUNCHER,
		/** The desktop could not be found */
		DESKTOP_NOT_FOUND,
		/** The name cannot be used for the shortcut */
		NAME_UNAVAILABLE,
		/** The shortcut could not be written */
		WRITE_FAILED,
		UNKNOWN_ERROR
	}

	static DesktopShortcutResult of(Outcome outcome, Path file, String detail) {
		return new DesktopShortcutResult(outcome, null, file, detail);
	}

	static DesktopShortcutResult failed(Failure failure, String detail) {
		return new DesktopShortcutResult(null, failure, null, detail);
	}

	/**
	 * Outcome and failure are exclusive in the factories, so a null outcome means failure.
	 */
	public boolean isSuccess() {
		return outcome != null;
	}
}
