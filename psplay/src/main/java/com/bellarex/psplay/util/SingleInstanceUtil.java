package com.bellarex.psplay.util;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.tinylog.Logger;

/**
 * Keeps an exclusive lock on a file under the base path for as long as this instance runs; the
 * operating system drops it when the process ends, even after a crash.
 */
public final class SingleInstanceUtil
{
    private static final String LOCK_FILE_NAME = "psplay.lock";

    /**
     * Both fields stay set for the life of the process. Closing or losing the channel would drop
     * the lock.
     */
    private static FileChannel lockChannel;
    private static FileLock lock;

    private SingleInstanceUtil()
    {

    }

    /**
     * Takes the lock when it is free and keeps it, so only the first caller gets false. True when
     * another holder has it, also another caller inside this process. When the lock file cannot be
     * opened at all, this answers false so the app still starts.
     */
    public static synchronized boolean isAppRunning(String basePath)
    {
        // Already held here: a second channel on the file is not opened, since closing it could
        // drop the lock held through the first on some systems.
        if (lock != null && lock.isValid())
        {
            return true;
        }
        FileChannel channel = null;
        try
        {
            Path lockFile = Paths.get(basePath, LOCK_FILE_NAME);
            // Creates a missing base path, so the lock can also be taken on a first run.
            Files.createDirectories(lockFile.getParent());
            // WRITE is required because an exclusive tryLock needs a channel open for writing.
            // CREATE makes the file on first use, and its content is never read.
            channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // Null means another process holds the lock. A lock held through another channel in
            // this JVM throws OverlappingFileLockException instead.
            FileLock fileLock = channel.tryLock();
            if (fileLock == null)
            {
                // This channel holds nothing, so it is closed right away and the held-elsewhere
                // answer is returned.
                channel.close();
                return true;
            }
            lockChannel = channel;
            lock = fileLock;
            return false;
        }
        catch (OverlappingFileLockException ex)
        {
            closeQuietly(channel);
            return true;
        }
        catch (IOException ex)
        {
            Logger.warn(ex, "Could not take the single instance lock under {}", basePath);
            closeQuietly(channel);
            return false;
        }
    }

    /**
     * Safe to call when no lock is held, and more than once.
     */
    public static synchronized void releaseLock()
    {
        try
        {
            if (lock != null && lock.isValid())
            {
                lock.release();
            }
        }
        catch (IOException ex)
        {
            Logger.warn(ex, "Could not release the single instance lock");
        }
        finally
        {
            // Cleared in finally so that a failed release still leaves a state in which
            // isAppRunning can try again.
            lock = null;
            closeQuietly(lockChannel);
            lockChannel = null;
        }
    }

    private static void closeQuietly(FileChannel channel)
    {
        if (channel == null)
        {
            return;
        }
        try
        {
            channel.close();
        }
        catch (IOException ignored)
        {
        }
    }
}
