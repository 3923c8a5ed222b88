/*
 * Checks, off the JavaFX thread, whether a screen recording app is running or installed, and
 * passes the result to a callback on the JavaFX application thread. asyncDetectRecordingApps runs
 * detectRecordingApp once on its own daemon thread. That method checks running processes first and
 * then install evidence: fixed folders on Windows, or a which lookup on Linux and macOS. Any
 * throwable becomes ERROR, and other platforms get NOT_FOUND.
 */
package com.bellarex.psplay.system;

import com.bellarex.psplay.Main;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import oshi.PlatformEnum;

public final class AsyncRecordingAppDetector
{
    public enum AppStatus {RUNNING, INSTALLED, NOT_FOUND, ERROR}
    public interface RecordingAppCallback { void onResult(AppStatus status); }

    private static final List<String> WINDOWS_PROCESSES = Arrays.asList("obs64.exe", "obs32.exe", "bdcam.exe");
    private static final List<String> LINUX_MAC_PROCESSES = List.of("obs");
    private static final List<String> WINDOWS_INSTALL_PATHS = Arrays.asList(
            "C:\\Program Files\\obs-studio",
            "C:\\Program Files (x86)\\obs-studio",
            "C:\\Program Files\\Bandicam",
            "C:\\Program Files (x86)\\Bandicam"
    );

    private AsyncRecordingAppDetector() {}

    public static void asyncDetectRecordingApps(RecordingAppCallback callback)
    {
        // Each call builds its own single-thread executor. The daemon flag keeps a pending lookup
        // from holding the JVM open.
        ExecutorService executor = Executors.newSingleThreadExecutor(r ->
        {
            Thread t = new Thread(r);
            t.setName("RecordingAppDetector");
            t.setDaemon(true);
            return t;
        });

        executor.submit(() ->
        {
            AppStatus result;
            try
            {
                result = detectRecordingApp();
            }
            catch (Throwable ignored)
            {
                result = AppStatus.ERROR;
            }

            // The result is copied into an effectively final local so the lambda below can capture
            // it.
            AppStatus status = result;
            // The callback runs on the FX thread, so it may update the UI directly.
            Platform.runLater(() -> callback.onResult(status));
            // Shutting down from inside the task lets the thread end once this task finishes,
            // without interrupting it.
            executor.shutdown();
        });
    }

    private static AppStatus detectRecordingApp()
    {
        if (isWindows())
        {
            if (isRecordingProcessRunning(WINDOWS_PROCESSES))
            {
                return AppStatus.RUNNING;
            }
            if (isInstalled(WINDOWS_INSTALL_PATHS))
            {
                return AppStatus.INSTALLED;
            }
        }
        else if (isLinux() || isMac())
        {
            if (isRecordingProcessRunning(LINUX_MAC_PROCESSES))
            {
                return AppStatus.RUNNING;
            }
            if (isAppInPath("obs"))
            {
                return AppStatus.INSTALLED;
            }
        }
        return AppStatus.NOT_FOUND;
    }

    private static boolean isRecordingProcessRunning(List<String> namesToCheck)
    {
        try
        {
            // Each command is reduced to its lowercase file name, so "C:\Program
            // Files\obs-studio\bin\64bit\OBS64.exe" becomes "obs64.exe". Processes with no visible
            // command are skipped.
            return ProcessHandle.allProcesses()
                    .map(ProcessHandle::info)
                    .map(ProcessHandle.Info::command)
                    .filter(java.util.Optional::isPresent)
                    .map(java.util.Optional::get)
                    .map(cmd -> Paths.get(cmd).getFileName().toString().toLowerCase())
                    .anyMatch(namesToCheck::contains);
        }
        catch (Exception ignored)
        {
            // Any failure while listing processes counts as not running.
            return false;
        }
    }

    private static boolean isInstalled(List<String> paths)
    {
        // One existing folder is enough to count as installed.
        return paths.stream().anyMatch(p -> Files.exists(Paths.get(p)));
    }

    private static boolean isAppInPath(String app)
    {
        try
        {
            Process proc = new ProcessBuilder("which", app).start();
            // Waits at most 300 ms. A timeout counts as not found, and only exit code 0 means
            // which found the app on the PATH.
            boolean success = proc.waitFor(300, TimeUnit.MILLISECONDS);
            return success && proc.exitValue() == 0;
        }
        catch (Exception ignored)
        {
            return false;
        }
    }

    private static boolean isWindows() {return PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM);}
    private static boolean isLinux() {return PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM);}
    private static boolean isMac() {return PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM);}
}
