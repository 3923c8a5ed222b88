/*
 * Deletes leftover directories directly inside the JVM temp directory whose names start with given
 * prefixes: one set ends in "-jni", and the other is "consistency-cert". cleanupDirectories scans
 * only the top level and deletes each matching directory recursively. Every error is swallowed, so
 * cleanup is best effort and never fails the caller.
 */
package com.bellarex.psplay.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class TempDirLibUtil
{
    private TempDirLibUtil()
    {

    }

    // Runs the cleanup off the caller's thread.
    public static void cleanupTempLibDirsAsync()
    {
        // runAsync without an executor uses the common ForkJoin pool. The returned future is
        // dropped, so the caller neither waits nor sees the outcome.
        CompletableFuture.runAsync(TempDirLibUtil::cleanupTempLibDirs);
    }

    public static void cleanupConsistencyCertDir()
    {
        try
        {
            List<String> nativeLibPrefixes = List.of("consistency-cert");

            String tempDirPath = System.getProperty("java.io.tmpdir");
            File tempDir = new File(tempDirPath);
            cleanupDirectories(tempDir, nativeLibPrefixes);
        }
        catch (Throwable ignored)
        {
            // ignore error
        }
    }

    private static void cleanupTempLibDirs()
    {
        try
        {
            List<String> nativeLibPrefixes = Arrays.asList("jerasure-jni", "opus-jni", "placebo-jni", "consistency-jni", "streamutils-jni");

            String tempDirPath = System.getProperty("java.io.tmpdir");
            File tempDir = new File(tempDirPath);
            cleanupDirectories(tempDir, nativeLibPrefixes);
        }
        catch (Throwable ignored)
        {
            // ignore error
        }
    }

    /**
     * Matching is a case-sensitive prefix test; for example, a directory "opus-jni12345" matches
     * "opus-jni". NOFOLLOW_LINKS means a symbolic link to a directory is not treated as a
     * directory, so it is left alone.
     */
    private static void cleanupDirectories(File tempDir, List<String> prefixes)
    {
        if (tempDir.exists() && tempDir.isDirectory())
        {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(tempDir.toPath()))
            {
                for (Path path : stream)
                {
                    if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
                    {
                        String dirName = path.getFileName().toString();
                        boolean deleteDir = prefixes.stream().anyMatch(dirName::startsWith);
                        if (deleteDir)
                        {
                            try
                            {
                                // A failure leaves that directory partly deleted and moves on to
                                // the next entry.
                                deleteDirectoryRecursively(path.toFile());
                            }
                            catch (IOException ignored)
                            {
                                // Ignored...
                            }
                        }
                    }
                }
            }
            catch (Throwable ignored)
            {
                // Ignore error
            }
        }
    }

    private static void deleteDirectoryRecursively(File directoryToBeDeleted) throws IOException
    {
        // null (a symbolic link, not a directory, or I/O error) means there is nothing to descend
        // into; the entry itself is still deleted.
        File[] allContents = Files.isSymbolicLink(directoryToBeDeleted.toPath()) ? null : directoryToBeDeleted.listFiles();
        if (allContents != null)
        {
            for (File file : allContents)
            {
                deleteDirectoryRecursively(file);
            }
        }
        // Files.delete throws on a non-empty directory, which is why children are removed first. A
        // failure propagates up and stops the rest of that tree.
        Files.delete(directoryToBeDeleted.toPath());
    }
}
