/*
 * Tracks one streaming session in static volatile fields and rewrites session.json at each
 * lifecycle step: "starting", optional panel-handle and title-launched updates, "streaming", then
 * "ended" with an optional exit code. starting resets all state and comes first. The publishing
 * flag it sets gates every later call, and sessionOpen blocks most updates once the session has
 * ended. failedBeforeStart is a separate entry point that writes an ended record without starting.
 * Each write snapshots the current fields, so a field must be set before the write that should
 * carry it.
 */
package com.bellarex.psplay.integration;

import com.google.gson.JsonObject;
import com.bellarex.psplay.launch.LauncherExitCode;

import java.util.function.LongSupplier;

import org.tinylog.Logger;

/**
 * Publishes the current streaming session to the integration files.
 *
 * Nothing is written for a session started without publishing; once a session has
 * ended, only a differing exit code is written again.
 */
public final class StreamSessionExport {
    static final String FILE_NAME = "session.json";

    /**
     * Set by starting or failedBeforeStart, this flag gates every later write. sessionOpen is true
     * from a published start until ended or endedWith.
     */
    private static volatile boolean publishing;
    private static volatile boolean sessionOpen;
    private static volatile String consoleId = "";
    /**
     * Last state written. panelWindow uses it to accept a handle only during "starting", and
     * titleLaunched rewrites it unchanged.
     */
    private static volatile String state = "";
    private static volatile long windowHandle;
    private static volatile long panelWindowHandle;
    private static volatile Boolean titleLaunched;
    /**
     * Last exit code written. endedWith compares against it to skip repeats, and starting clears
     * it.
     */
    private static volatile LauncherExitCode reportedExitCode;

    private StreamSessionExport() {
    }

    /**
     * Resets every field even when publish is false, so an unpublished session also stops writes
     * and clears an exit code left over from an earlier session. With publish true, it writes
     * "starting" with zero handles and no titleLaunched.
     */
    public static void starting(String consoleId, boolean publish) {
        StreamSessionExport.publishing = publish;
        StreamSessionExport.sessionOpen = publish;
        StreamSessionExport.consoleId = consoleId == null ? "" : consoleId;
        StreamSessionExport.state = "";
        StreamSessionExport.windowHandle = 0L;
        StreamSessionExport.panelWindowHandle = 0L;
        StreamSessionExport.titleLaunched = null;
        StreamSessionExport.reportedExitCode = null;
        if (!publish) {
            return;
        }
        write("starting", null);
    }

    /**
     * Publishes the panel window handle while the session is still starting.
     */
    public static void panelWindow(LongSupplier windowHandle) {
        // Once the state has moved to "streaming" or "ended", a late panel handle is ignored.
        if (!publishing || !sessionOpen || !"starting".equals(state)) {
            return;
        }
        panelWindowHandle = read(windowHandle, "panel");
        write("starting", null);
    }

    /**
     * Publishes whether the title was launched, keeping the current state.
     */
    public static void titleLaunched(boolean launched) {
        if (!publishing || !sessionOpen) {
            return;
        }
        // The flag stays set for later writes. Rewriting the current state means a file in
        // "streaming" gains titleLaunched while staying "streaming".
        titleLaunched = launched;
        write(state, null);
    }

    public static void streaming(LongSupplier windowHandle) {
        if (!publishing || !sessionOpen) {
            return;
        }
        StreamSessionExport.windowHandle = read(windowHandle, "stream");
        // The panel handle is cleared when streaming begins, so the file reports 0 for it from
        // then on.
        panelWindowHandle = 0L;
        write("streaming", null);
    }

    public static void ended() {
        if (!publishing || !sessionOpen) {
            return;
        }
        // Closing the session first means later panelWindow, titleLaunched, streaming and ended
        // calls are ignored; only endedWith can still write.
        sessionOpen = false;
        panelWindowHandle = 0L;
        write("ended", null);
    }

    /**
     * Records a launch that failed before streaming started and goes straight to
     * {@code ended}, with {@code INTERNAL_LAUNCHER_ERROR} when no exit code is given.
     */
    public static void failedBeforeStart(String consoleId, boolean publish, LauncherExitCode exitCode) {
        if (!publish) {
            return;
        }
        StreamSessionExport.publishing = true;
        // The record is closed from the start. Storing the exit code means a later endedWith with
        // the same code writes nothing: with a null code, INTERNAL_LAUNCHER_ERROR is written, and
        // endedWith(INTERNAL_LAUNCHER_ERROR) then returns early.
        StreamSessionExport.sessionOpen = false;
        StreamSessionExport.consoleId = consoleId == null ? "" : consoleId;
        StreamSessionExport.windowHandle = 0L;
        StreamSessionExport.panelWindowHandle = 0L;
        StreamSessionExport.titleLaunched = null;
        StreamSessionExport.reportedExitCode = exitCode == null ? LauncherExitCode.INTERNAL_LAUNCHER_ERROR : exitCode;
        write("ended", reportedExitCode);
    }

    /**
     * Publishes the final exit code; an exit code that was already reported is not
     * written again.
     */
    public static void endedWith(LauncherExitCode exitCode) {
        // Only publishing is checked, so this still writes after ended and also closes a session
        // that was never ended.
        if (!publishing || exitCode == reportedExitCode) {
            return;
        }
        reportedExitCode = exitCode;
        sessionOpen = false;
        panelWindowHandle = 0L;
        write("ended", exitCode);
    }

    static boolean isPublishing() {
        return publishing;
    }

    static boolean isSessionOpen() {
        return sessionOpen;
    }

    static LauncherExitCode reportedExitCode() {
        return reportedExitCode;
    }

    static long panelWindowHandle() {
        return panelWindowHandle;
    }

    /**
     * A null supplier, or one that throws, gives 0, so a missing handle never prevents the write.
     */
    private static long read(LongSupplier windowHandle, String which) {
        if (windowHandle == null) {
            return 0L;
        }
        try {
            return windowHandle.getAsLong();
        } catch (Throwable t) {
            Logger.warn(t, "[INTEGRATION]: The {} window handle could not be read", which);
            return 0L;
        }
    }

    private static void write(String state, LauncherExitCode exitCode) {
        // The state is recorded even when the file write fails, so titleLaunched and panelWindow
        // act on the state that was requested.
        StreamSessionExport.state = state;
        try {
            write(IntegrationFiles.basePath(), state, consoleId, windowHandle, panelWindowHandle, titleLaunched, exitCode);
        } catch (Throwable t) {
            Logger.warn(t, "[INTEGRATION]: The session state could not be exported");
        }
    }

    /**
     * Both handles are always present, with 0 when unknown. titleLaunched and exitCode are omitted
     * while null, and pid is the current process id.
     */
    static boolean write(String basePath, String state, String consoleId,
            long windowHandle, long panelWindowHandle, Boolean titleLaunched, LauncherExitCode exitCode) {
        JsonObject document = IntegrationFiles.newDocument();
        document.addProperty("state", state);
        document.addProperty("consoleId", consoleId);
        document.addProperty("pid", ProcessHandle.current().pid());
        document.addProperty("windowHandle", windowHandle);
        document.addProperty("panelWindowHandle", panelWindowHandle);
        if (titleLaunched != null) {
            document.addProperty("titleLaunched", titleLaunched);
        }
        if (exitCode != null) {
            document.addProperty("exitCode", exitCode.getCode());
        }
        return IntegrationFiles.write(basePath, FILE_NAME, document);
    }
}
