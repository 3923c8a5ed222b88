/*
 * Separate entry point that takes a base folder and a redirect URL and writes the URL into
 * psn-api-callback.url inside that folder.
 */
package com.bellarex.psplay;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public final class PsnCallbackRelay {

    private static final String CALLBACK_FILE_NAME = "psn-api-callback.url";
    private static final String REDIRECT_SCHEME = "com.scee.psxandroid.scecompcall";
    private static final int MAX_REDIRECT_LENGTH = 4096;

    private PsnCallbackRelay() {
    }

    public static void main(String[] args) {
        // Missing or invalid input ends quietly with no file written. The URL must be at most 4096
        // characters and start with the redirect scheme, compared case-insensitively.
        if (args == null || args.length < 2) {
            return;
        }

        String basePath = args[0];
        String redirectUrl = args[1];
        if (basePath == null || basePath.isEmpty()
                || redirectUrl == null || redirectUrl.length() > MAX_REDIRECT_LENGTH
                || !redirectUrl.regionMatches(true, 0, REDIRECT_SCHEME, 0, REDIRECT_SCHEME.length())) {
            return;
        }

        try {
            Path callbackFile = Paths.get(basePath, CALLBACK_FILE_NAME);
            Path temporaryFile = Paths.get(basePath, CALLBACK_FILE_NAME + ".tmp");
            // Writing a temporary file and then moving it atomically with replace means the
            // callback file is absent, the old content or the complete new URL, never a partial
            // write.
            Files.write(temporaryFile, redirectUrl.getBytes(StandardCharsets.UTF_8));
            Files.move(temporaryFile, callbackFile,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            System.err.println("Could not relay the PSN redirect: " + e.getMessage());
        }
    }
}
