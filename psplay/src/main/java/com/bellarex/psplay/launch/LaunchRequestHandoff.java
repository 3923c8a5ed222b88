/*
 * Passes a direct stream request from a second process to the one already running, through a JSON
 * file in the shared base directory. write turns the request back into argument tokens through
 * LaunchArgumentParser, stamps the current time and moves the file into place in one atomic step.
 * readAndDelete takes the file out and drops it when it is oversized, unreadable or older than a
 * minute. It then re-parses the tokens with the same parser, so the reader accepts exactly what
 * the command line accepts. Only one request waits at a time, because a later write replaces one
 * not yet read.
 */
package com.bellarex.psplay.launch;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.tinylog.Logger;

/**
 * Hands a direct stream request over to a PXPlay that is already running, through a request file in the base directory.
 */
public final class LaunchRequestHandoff {

    private static final String HANDOFF_FILE_NAME = "launch-request.json";

    /** A handed over request that is older than this is ignored. */
    private static final long STALE_AFTER_IN_MS = 60_000;

    /**
     * Larger files are deleted unread; a request of a dozen short tokens stays far below this
     * limit.
     */
    private static final long MAX_FILE_SIZE_IN_BYTES = 8192;

    private LaunchRequestHandoff() {
    }

    /**
     * Writes the request to be picked up by the running PXPlay. Only direct stream requests are handed over.
     *
     * @param request the request of the second instance
     * @param basePath the directory of the running instance, null yields false
     * @return true when the request was handed over
     */
    public static boolean write(final ApplicationLaunchRequest request, final String basePath) {
        Path file = handoffFile(basePath);
        if (file == null || request == null || !request.isDirectStream()) {
            return false;
        }
        try {
            Payload payload = new Payload(System.currentTimeMillis(), argumentsOf(request));
            // The temp name carries the process id, so two writers at once do not share a temp
            // file. It sits next to the target, so the move stays within one directory.
            Path tempFile = file.resolveSibling(HANDOFF_FILE_NAME + "." + ProcessHandle.current().pid() + ".tmp");
            Files.write(tempFile, new Gson().toJson(payload).getBytes(StandardCharsets.UTF_8));
            // The atomic move lets the reader see either no file or a complete one.
            // REPLACE_EXISTING lets the newest request overwrite one that has not yet been picked
            // up.
            Files.move(tempFile, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            Logger.info("[LAUNCHER]: Handed the request for console {} to the running instance", request.consoleId());
            return true;
        } catch (Exception e) {
            Logger.warn(e, "[LAUNCHER]: Could not hand the launch request to the running instance");
            return false;
        }
    }

    /**
     * Takes the pending request out of the hand over file and deletes the file.
     *
     * @return the request to handle, or null when there is none
     */
    public static ApplicationLaunchRequest readAndDelete(final String basePath) {
        Path file = handoffFile(basePath);
        if (file == null) {
            return null;
        }
        // The file is gone after this call even when its content later proves useless, so a bad
        // request is not read again on the next poll.
        String content = readAndDelete(file);
        if (content == null) {
            return null;
        }
        Payload payload = parse(content);
        if (payload == null || payload.arguments == null || payload.arguments.isEmpty()) {
            Logger.warn("[LAUNCHER]: The handed over launch request holds nothing that could be started");
            return null;
        }
        // Age is measured against the writer's time stamp: a request written 5000 ms ago passes,
        // one written 61000 ms ago is ignored. A missing createdAt reads as 0 and is ignored as
        // well.
        long age = System.currentTimeMillis() - payload.createdAt;
        if (payload.createdAt <= 0 || age > STALE_AFTER_IN_MS) {
            Logger.info("[LAUNCHER]: Ignoring a launch request that has been waiting for {} ms", age);
            return null;
        }
        // Re-parsing applies every rule of the command line, and a rejected or normal request is
        // not started.
        ApplicationLaunchRequest request = LaunchArgumentParser.parse(payload.arguments.toArray(new String[0]));
        if (!request.isDirectStream()) {
            Logger.warn("[LAUNCHER]: The handed over launch request asks for nothing that can be streamed, {}", request.rejectionDetail());
            return null;
        }
        return request;
    }

    public static void delete(final String basePath) {
        Path file = handoffFile(basePath);
        if (file == null) {
            return;
        }
        try {
            Files.deleteIfExists(file);
        } catch (Exception ignored) {
        }
    }

    /**
     * Paths.get throws InvalidPathException for text the file system cannot hold, and that becomes
     * null just like a missing base path.
     */
    static Path handoffFile(final String basePath) {
        if (basePath == null || basePath.isEmpty()) {
            return null;
        }
        try {
            return Paths.get(basePath, HANDOFF_FILE_NAME);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Adds --integration-api whenever the request used it, because the parser refuses the extended
     * options that follow when it is missing.
     */
    private static List<String> argumentsOf(final ApplicationLaunchRequest request) {
        List<String> arguments = new ArrayList<>(List.of(LaunchArgumentParser.buildDirectStreamArguments(request.source(),
                request.consoleId()).split(" ")));
        if (request.hasConsoleIp()) {
            arguments.add(LaunchArgumentParser.consoleIpToken(request.consoleIp()));
        }
        if (request.usesIntegrationApi()) {
            arguments.add(LaunchArgumentParser.integrationApiToken());
        }
        if (request.onStreamExit() != null) {
            arguments.add(LaunchArgumentParser.onStreamExitToken(request.onStreamExit()));
        }
        if (request.windowMode() != null) {
            arguments.add(LaunchArgumentParser.windowModeToken(request.windowMode()));
        }
        if (request.panelMode() != null) {
            arguments.add(LaunchArgumentParser.panelWindowModeToken(request.panelMode()));
        }
        if (request.hasTitleId()) {
            arguments.add(LaunchArgumentParser.titleIdToken(request.titleId()));
        }
        return arguments;
    }

    private static String readAndDelete(final Path file) {
        try {
            // A missing file, or a directory of that name, quietly yields null, which is the usual
            // result of a poll.
            if (!Files.isRegularFile(file)) {
                return null;
            }
            if (Files.size(file) > MAX_FILE_SIZE_IN_BYTES) {
                Logger.warn("[LAUNCHER]: Ignoring a launch request file that is too large to be one of ours");
                Files.deleteIfExists(file);
                return null;
            }
            String content = Files.readString(file, StandardCharsets.UTF_8);
            // If the delete fails, the exception path returns null, so content that might be read
            // a second time is not used.
            Files.delete(file);
            return content;
        } catch (Exception e) {
            Logger.warn(e, "[LAUNCHER]: Could not read the handed over launch request");
            return null;
        }
    }

    private static Payload parse(final String content) {
        try {
            // Gson returns null for empty content and throws JsonSyntaxException for malformed
            // text, so both cases leave the caller with null.
            return new Gson().fromJson(content, Payload.class);
        } catch (JsonSyntaxException e) {
            Logger.warn("[LAUNCHER]: The handed over launch request is not readable");
            return null;
        }
    }

    /**
     * Plain field object, written and read by Gson through reflection.
     */
    private static final class Payload {

        /**
         * Non-final so that Gson can fill it; a field absent from the JSON stays 0 or null.
         */
        private long createdAt;
        private List<String> arguments;

        private Payload(final long createdAt, final List<String> arguments) {
            this.createdAt = createdAt;
            this.arguments = arguments;
        }

    }

}
