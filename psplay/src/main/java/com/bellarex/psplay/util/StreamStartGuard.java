package com.bellarex.psplay.util;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.demo.DemoManager;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.system.WifiAccessPointLock;
import com.bellarex.psplay.ui.stream.MainWindowStreamHost;
import com.bellarex.psplay.ui.stream.StreamHost;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;

import java.util.function.Consumer;

import javafx.application.Platform;

/**
 * The entrance gate to an attempt to start a stream.
 * It shows the needed warnings and the demo info, enforces the demo session limit and
 * prepares the network before the stream is finally started.
 */
public final class StreamStartGuard {
	/**
	 * After this time a previous, unfinished start attempt no longer blocks a new one.
	 */
	private static final long CHECKS_STALE_AFTER_IN_MILLIS = 60 * 1000L;

	private static final String PXPLAY_SHOP_URL = "https://app.example/shop-list-ns.html";

	/**
	 * A value of zero means no start attempt is running. The field is only accessed from the UI
	 * flow without synchronization.
	 */
	private static long checksStartedAt;

	public enum Refusal {
		/**
		 * No demo session is left. So no further stream can be started.
		 */
		LICENSE_REQUIRED,
		/**
		 * A previous start attempt is still in progress.
		 */
		CHECKS_UNAVAILABLE,
		/**
		 * The user chose to not start a stream after all.
		 */
		CANCELLED
	}

	private StreamStartGuard() {
	}

	/**
	 * Runs the given stream starter once a stream is allowed to be started, using the main window as host.
	 * To that end the user is informed about the present demo period, if there still is a session left.
	 *
	 * @param showLoadingOverlay If {@code true} a loading overlay is shown while the stream is being started, so that the user sees something is happening.
	 */
	public static void runWhenAllowedToStream(Runnable streamStarter, boolean showLoadingOverlay) {
		runWhenAllowedToStream(streamStarter, showLoadingOverlay, MainWindowStreamHost.getInstance(), null);
	}

	/**
	 * Same as {@link #runWhenAllowedToStream(Runnable, boolean)}. But every refusal is additionally reported to the
	 * given observer. The demo over dialog is still shown when a license is required.
	 */
	public static void runWhenAllowedToStream(Runnable streamStarter, boolean showLoadingOverlay, Consumer<Refusal> refusalObserver) {
		StreamHost host = MainWindowStreamHost.getInstance();
		// The wrapper always reports a refusal to the observer first and only then shows the demo
		// over dialog for a license refusal.
		runWhenAllowedToStream(streamStarter, showLoadingOverlay, host, (refusal) -> {
			if (refusalObserver != null) {
				refusalObserver.accept(refusal);
			}
			if (Refusal.LICENSE_REQUIRED.equals(refusal)) {
				showDemoOverDialog(host);
			}
		});
	}

	/**
	 * Same as {@link #runWhenAllowedToStream(Runnable, boolean, Consumer)}. But for code that works with
	 * a specific {@link StreamHost}. The dialogs and the loading overlay are shown on that host, or on the
	 * main window if it is {@code null}. If a refusal handler is given, the guard hands the reason over to it
	 * without showing the demo over dialog itself.
	 */
	public static void runWhenAllowedToStream(Runnable streamStarter, boolean showLoadingOverlay, StreamHost streamHost, Consumer<Refusal> refusalHandler) {
		StreamHost host = (streamHost != null) ? streamHost : MainWindowStreamHost.getInstance();
		PreferenceManager preferenceManager = PreferenceManager.getInstance();

		if (Main.isBlackListedRecordingAppInstalled() && preferenceManager.isShowScreenRecordingWarning()) {
			DialogDataTrampoline.DialogData dialogData = new DialogDataTrampoline.DialogData(
					"recordingAppInstalledWarningTitle", "recordingAppInstalledWarningSummary", false,
					new DialogDataTrampoline.DialogData.DialogButtonData("ok", () -> {
						host.hideDialog();
						// The next step is deferred with runLater, so that the recording warning
						// is hidden before the demo dialog is shown.
						Platform.runLater(() -> verifyDemoSession(streamStarter, showLoadingOverlay, host, refusalHandler));
					}), new DialogDataTrampoline.DialogData.DialogButtonData("doNotShowAgain", () -> {
				host.hideDialog();
				preferenceManager.disableShowScreenRecordingWarning();
				Platform.runLater(() -> verifyDemoSession(streamStarter, showLoadingOverlay, host, refusalHandler));
			}),
					DialogDataTrampoline.DialogData.DialogHeight.LARGE);

			host.showDialog(dialogData);

			return;
		}

		verifyDemoSession(streamStarter, showLoadingOverlay, host, refusalHandler);
	}

	private static void verifyDemoSession(Runnable streamStarter, boolean showLoadingOverlay, StreamHost host, Consumer<Refusal> refusalHandler) {
		// The demo check runs after the recording warning, so a user without sessions left sees
		// both dialogs in turn.
		if (!DemoManager.hasSessionLeft()) {
			refuse(host, refusalHandler, Refusal.LICENSE_REQUIRED);
			return;
		}

		DialogDataTrampoline.DialogData dialogData = new DialogDataTrampoline.DialogData(
				"demoInfoTitle", "demoInfoSummary", false,
				new DialogDataTrampoline.DialogData.DialogButtonData("ok", () -> {
					host.hideDialog();
					Platform.runLater(() -> startDemoSession(streamStarter, showLoadingOverlay, host, refusalHandler));
				}), new DialogDataTrampoline.DialogData.DialogButtonData("cancel", () -> {
			host.hideDialog();
			// Cancelling happens before claimChecks. So no pending attempt is left behind that
			// would block the next start for a minute.
			if (refusalHandler != null) {
				refusalHandler.accept(Refusal.CANCELLED);
			}
		}),
				DialogDataTrampoline.DialogData.DialogHeight.STANDARD);

		host.showDialog(dialogData);
	}

	private static void startDemoSession(Runnable streamStarter, boolean showLoadingOverlay, StreamHost host, Consumer<Refusal> refusalHandler) {
		// A second attempt started within a minute of an unfinished one is refused. If
		// releaseChecks is never reached, the claim still expires after 60 seconds.
		if (!claimChecks()) {
			if (refusalHandler != null) {
				refusalHandler.accept(Refusal.CHECKS_UNAVAILABLE);
			}
			return;
		}

		if (showLoadingOverlay) {
			// Gives the user some feedback between clicking and the stream page finally appearing.
			host.showLoading("finding");
		}

		prepareNetworkThenStream(streamStarter, showLoadingOverlay, host);
	}

	/**
	 * Locks the Wifi access point first if the lock reconnects before a stream. Then starts the stream.
	 */
	private static void prepareNetworkThenStream(Runnable streamStarter, boolean showLoadingOverlay, StreamHost host) {
		WifiAccessPointLock wifiAccessPointLock = WifiAccessPointLock.getInstance();
		if (!wifiAccessPointLock.reconnectsBeforeStream()) {
			// The claim is released before the starter runs, so a starter that throws does not
			// keep later attempts blocked.
			releaseChecks();
			streamStarter.run();
			return;
		}

		// This overlay is shown even when showLoadingOverlay is false. The callback then hides it
		// again.
		host.showLoading("lockingWifiAccessPoint");
		wifiAccessPointLock.prepareForStream(() -> {
			if (showLoadingOverlay) {
				host.showLoading("finding");
			} else {
				host.hideLoading();
			}

			releaseChecks();
			streamStarter.run();
		});
	}

	/**
	 * @return Whether a new start attempt may proceed. {@code false} as long as a previous attempt
	 *         is still in progress and has not become stale yet.
	 */
	private static boolean claimChecks() {
		long now = System.currentTimeMillis();
		// An attempt that has run for 60 seconds or more is treated as abandoned and replaced.
		if ((checksStartedAt != 0L) && ((now - checksStartedAt) < CHECKS_STALE_AFTER_IN_MILLIS)) {
			return false;
		}

		checksStartedAt = now;
		return true;
	}

	private static void releaseChecks() {
		checksStartedAt = 0L;
	}

	private static void refuse(StreamHost host, Consumer<Refusal> refusalHandler, Refusal refusal) {
		if (refusalHandler != null) {
			// The caller handles the refusal itself instead of the generic dialog.
			refusalHandler.accept(refusal);
			return;
		}

		showDemoOverDialog(host);
	}

	private static void showDemoOverDialog(StreamHost host) {
		DialogDataTrampoline.DialogData dialogData = new DialogDataTrampoline.DialogData(
				"demoPeriodOverTitle", "demoPeriodOverSummary", false,
				new DialogDataTrampoline.DialogData.DialogButtonData("ok", host::hideDialog),
				new DialogDataTrampoline.DialogData.DialogButtonData("purchaseLicense", () -> {
					host.hideDialog();
					BrowserUtil.openUrlInDefaultBrowser(PXPLAY_SHOP_URL);
				}),
				DialogDataTrampoline.DialogData.DialogHeight.STANDARD);

		host.showDialog(dialogData);
	}
}
