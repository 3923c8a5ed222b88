/*
 * Gets a PSN access code by opening the authorize page in the system browser and waiting up to 90
 * seconds for its redirect. The redirect arrives in one of two ways. Either the desktop open URI
 * handler passes it through 'deliverRedirectUrl' into an in-process queue, or a second instance
 * writes it to a file in the base path, which this instance polls. 'requestAccessCodeViaBrowser'
 * clears both sources before opening the browser, then alternates a short queue wait with a file
 * check until a redirect arrives or the deadline passes.
 */
package com.bellarex.psplay.util;

import com.bellarex.psplay.Launcher;
import com.bellarex.remoteplay.util.PsnApiUtil;

import java.awt.Desktop;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.tinylog.Logger;

public final class PsnApiBrowserAuth {

    /**
     * The writer in 'handOffRedirectUrlToRunningInstance' and the reader in 'getCallbackFile' both
     * resolve this name against a base path, so the two instances must be given the same base
     * path.
     */
    private static final String CALLBACK_FILE_NAME = "psn-api-callback.url";
    private static final long POLL_INTERVAL_IN_MS = 250L;
    private static final long TIMEOUT_IN_MS = 90L * 1000L;

    /**
     * Filled by the open URI handler and drained by the waiting loop. Being unbounded, 'offer'
     * never rejects a URL.
     */
    private static final BlockingQueue<String> DELIVERED_REDIRECTS = new LinkedBlockingQueue<>();

    /**
     * Guarded by the class lock through the synchronized 'installOpenUriHandler'.
     */
    private static boolean openUriHandlerInstalled;

    private PsnApiBrowserAuth() {
    }

    // Whether the value starts with the PSN API redirect scheme, ignoring case
    public static boolean isRedirectUrl(String value) {
        return value != null && value.regionMatches(true,
                0,
                "com.scee.psxandroid.scecompcall",
                0,
                "com.scee.psxandroid.scecompcall".length());
    }

    public static void deliverRedirectUrl(String redirectUrl) {
        if (!isRedirectUrl(redirectUrl)) {
            return;
        }
        DELIVERED_REDIRECTS.offer(redirectUrl);
    }

    // A second PSPlay instance hands the redirect over to the running one through a file, because
    // it cannot reach that instance's in process redirect queue
    public static void handOffRedirectUrlToRunningInstance(String redirectUrl, String basePath) {
        if (!isRedirectUrl(redirectUrl) || basePath == null || basePath.isEmpty()) {
            return;
        }

        try {
            Path callbackFile = Paths.get(basePath, CALLBACK_FILE_NAME);
            // Writing to a temporary file and then moving it atomically keeps the polling instance
            // from reading a half-written URL. REPLACE_EXISTING lets a newer redirect overwrite
            // one not yet read.
            Path temporaryFile = Paths.get(basePath, CALLBACK_FILE_NAME + ".tmp");
            Files.write(temporaryFile, redirectUrl.getBytes(StandardCharsets.UTF_8));
            Files.move(temporaryFile,
                    callbackFile,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            Logger.warn(e, "Could not hand the PSN redirect over to the running instance");
        }
    }

    // Opens the authorize page in the system browser and waits for its redirect, which arrives
    // either through the open URI handler or through the hand off file
    public static String requestAccessCodeViaBrowser() {
        // Both happen before the browser opens, so a redirect has somewhere to arrive.
        UriSchemeUtil.registerPsnApiRedirectScheme();
        installOpenUriHandler();

        // Drops redirects left over from an earlier attempt, so only one caused by this browser
        // visit is taken.
        DELIVERED_REDIRECTS.clear();
        deleteCallbackFile();

        Logger.info("[PSN API]: Requesting the access code through the system browser");
        openAuthorizeUrlInBrowser();

        long deadline = System.currentTimeMillis() + TIMEOUT_IN_MS;
        while (System.currentTimeMillis() < deadline) {
            String redirectUrl = pollForRedirect();
            if (redirectUrl == null) {
                continue;
            }

            // The first redirect ends the wait even when it carries no code. No second one is
            // awaited.
            String accessCode = PsnApiUtil.extractAccessCodeFromLocation(redirectUrl);
            if (accessCode == null) {
                Logger.warn("[PSN API]: The browser redirect carried no access code");
                return null;
            }
            return accessCode;
        }

        Logger.info("[PSN API]: No browser redirect arrived within the timeout");
        return null;
    }

    private static void openAuthorizeUrlInBrowser() {
        String authorizeUrl = PsnApiUtil.getBrowserAuthorizeUrl();

        try {
            // 'Platform.runLater' throws IllegalStateException when the JavaFX toolkit is not
            // running. In that case the browser is opened directly on the calling thread.
            Platform.runLater(() -> BrowserUtil.openUrlInDefaultBrowser(authorizeUrl));
        } catch (IllegalStateException e) {
            BrowserUtil.openUrlInDefaultBrowser(authorizeUrl);
        }
    }

    private static String pollForRedirect() {
        try {
            // This wait also paces the loop: each round blocks up to 250 ms before the file is
            // checked.
            String delivered = DELIVERED_REDIRECTS.poll(POLL_INTERVAL_IN_MS, TimeUnit.MILLISECONDS);
            if (delivered != null) {
                return delivered;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }

        return readAndDeleteCallbackFile();
    }

    private static synchronized void installOpenUriHandler() {
        if (openUriHandlerInstalled) {
            return;
        }
        // Set before the checks below, so a platform without the handler, or a failed install, is
        // not tried again.
        openUriHandlerInstalled = true;

        try {
            if (!Desktop.isDesktopSupported()) {
                return;
            }

            Desktop desktop = Desktop.getDesktop();
            if (!desktop.isSupported(Desktop.Action.APP_OPEN_URI)) {
                return;
            }

            // Every opened URI goes through 'deliverRedirectUrl', which ignores anything that is
            // not a PSN redirect.
            desktop.setOpenURIHandler(event -> deliverRedirectUrl(event.getURI().toString()));
        } catch (Throwable t) {
            Logger.info("Could not install the open URI handler: {}", t.getMessage());
        }
    }

    private static String readAndDeleteCallbackFile() {
        Path callbackFile = getCallbackFile();
        if (callbackFile == null || !Files.isRegularFile(callbackFile)) {
            return null;
        }

        try {
            // 'trim' drops a trailing newline. The file is deleted before the URL is checked, so
            // an invalid one is consumed rather than read again every round.
            String redirectUrl = new String(Files.readAllBytes(callbackFile), StandardCharsets.UTF_8).trim();
            Files.deleteIfExists(callbackFile);
            return isRedirectUrl(redirectUrl) ? redirectUrl : null;
        } catch (Exception e) {
            Logger.warn(e, "Could not read the PSN redirect hand off file");
            return null;
        }
    }

    private static void deleteCallbackFile() {
        Path callbackFile = getCallbackFile();
        if (callbackFile == null) {
            return;
        }

        try {
            Files.deleteIfExists(callbackFile);
        } catch (Exception ignored) {
        }
    }

    private static Path getCallbackFile() {
        // Without a base path there is no hand off file, so reading and deleting it are both
        // skipped.
        String basePath = Launcher.getPSPlayBasePath();
        if (basePath == null || basePath.isEmpty()) {
            return null;
        }

        try {
            // A base path that cannot form a path is treated the same as having none.
            return Paths.get(basePath, CALLBACK_FILE_NAME);
        } catch (Exception e) {
            return null;
        }
    }
}
