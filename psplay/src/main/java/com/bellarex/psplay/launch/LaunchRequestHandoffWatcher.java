package com.bellarex.psplay.launch;

import com.bellarex.psplay.Launcher;

import java.util.function.Consumer;

import javafx.application.Platform;

import org.tinylog.Logger;

/**
 * Picks up requests a second PXPlay handed over through the request file and passes them to a handler on the JavaFX
 * thread.
 */
public final class LaunchRequestHandoffWatcher {

    private static final long POLL_INTERVAL_IN_MS = 750;

    private static Thread watcher;

    private LaunchRequestHandoffWatcher() {
    }

    /**
     * Starts watching for handed over requests, each one is passed to the handler on the JavaFX thread.
     *
     * @param requestHandler the consumer of a picked up request on the main thread
     */
    public static synchronized void start(final Consumer<ApplicationLaunchRequest> requestHandler) {
        // A second start is ignored while a watcher runs, so only one thread polls the file.
        if (watcher != null || requestHandler == null) {
            return;
        }
        String basePath = Launcher.getPSPlayBasePath();
        if (basePath == null || basePath.isEmpty()) {
            Logger.warn("[LAUNCHER]: Without a base directory no launcher request can be picked up");
            return;
        }
        // a stale file of a previous run must not be handled
        LaunchRequestHandoff.delete(basePath);
        // The virtual thread polls instead of using a file watch service. Each picked up request
        // is handled within about 750 ms.
        watcher = Thread.ofVirtual().name("launch-request-watcher").start(() -> watch(basePath, requestHandler));
    }

    public static synchronized void stop() {
        Thread running = watcher;
        if (running == null) {
            return;
        }
        // The field is cleared before the interrupt, so a start right after stop can run a new
        // watcher at once.
        watcher = null;
        running.interrupt();
    }

    private static void watch(final String basePath, final Consumer<ApplicationLaunchRequest> requestHandler) {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(POLL_INTERVAL_IN_MS);
            } catch (InterruptedException e) {
                // The interrupt flag is set again before returning, so the thread still reports
                // that it was interrupted.
                Thread.currentThread().interrupt();
                return;
            }
            try {
                ApplicationLaunchRequest request = LaunchRequestHandoff.readAndDelete(basePath);
                if (request == null) {
                    continue;
                }
                Logger.info("[LAUNCHER]: A second PXPlay handed over a request for console {}", request.consoleId());
                // The handler is always called on the JavaFX thread, never on the watcher thread.
                Platform.runLater(() -> requestHandler.accept(request));
            } catch (Throwable t) {
                // keep watching on errors, a later request should still be picked up
                Logger.warn(t, "[LAUNCHER]: A handed over launch request could not be picked up");
            }
        }
    }

}
