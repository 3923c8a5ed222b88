package com.bellarex.psplay.video.pacing;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.tinylog.Logger;

/**
 * Writes the pacing diagnosis lines into their own pacing_diagnostics.txt file in the tinylog
 * directory.
 *
 * Callers only enqueue into a bounded queue. A daemon writer thread opens the file lazily on the
 * first line, so a session without pacing diagnostics lines never creates the file. {@link #close}
 * asks the writer thread to close the underlying stream, flushing everything written so far. On
 * any write failure the file is closed and not written to again until the next close request.
 */
final class PacingDiagnosticsWriter {

  static final String FILE_NAME = "pacing_diagnostics.txt";
  private static final long MAX_BYTES = 2L * 1024 * 1024;
  private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss.SSS");
  private static final int QUEUE_CAPACITY = 512;
  private static final long CLOSE_TIMEOUT_MS = 250;

  private static final BlockingQueue<Object> QUEUE = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
  private static final AtomicInteger DROPPED = new AtomicInteger();
  private static volatile boolean workerStarted;
  private static volatile boolean closePending;
  // the writer and its state are touched by the consumer thread only
  private static BufferedWriter writer;
  private static boolean failed;

  private PacingDiagnosticsWriter() {
  }

  private record Entry(long epochMillis, String line) {
  }

  private static final class CloseRequest {
    private final CountDownLatch done = new CountDownLatch(1);
  }

  /**
   * @return the file the lines end up in.
   */
  static String location() {
    // Reads the same property openFile uses, so the reported path matches the file actually
    // written.
    String logDirectory = System.getProperty("tinylog.directory");
    if (logDirectory == null || logDirectory.isEmpty()) {
      return "(no log directory known)";
    }
    try {
      return Paths.get(logDirectory, FILE_NAME).toString();
    } catch (Exception e) {
      return logDirectory + " (unusable path)";
    }
  }

  static void write(String line) {
    ensureWorker();
    // Never blocks the caller. When the 512-slot queue is full, the line is counted instead of
    // waiting.
    if (!QUEUE.offer(new Entry(System.currentTimeMillis(), line))) {
      // writer far behind, the lost line will show in the counter
      DROPPED.incrementAndGet();
    }
  }

  /**
   * Flushes everything written so far and closes the file. Waits only a bounded time for the
   * writer thread, so it never delays the app exit.
   */
  static void close() {
    // Without a worker there was never an open file, so there is nothing to flush.
    if (!workerStarted) {
      return;
    }
    CloseRequest request = new CloseRequest();
    // A close request is queued behind pending lines, so every line offered before it is written
    // before the file closes.
    if (QUEUE.offer(request)) {
      try {
        // Gives up after 250 ms, and then the close request simply stays queued for the writer to
        // handle later.
        request.done.await(CLOSE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    } else {
      // the queue stays full of pacing lines, the consumer honors the flag after draining them
      closePending = true;
    }
  }

  private static void ensureWorker() {
    if (workerStarted) {
      return;
    }
    startWorker();
  }

  /**
   * Synchronized double check so that only one writer thread is ever started, even with concurrent
   * first writes.
   */
  private static synchronized void startWorker() {
    if (workerStarted) {
      return;
    }
    Thread thread = new Thread(PacingDiagnosticsWriter::runWorker, "pacing-diagnostics-writer");
    // daemon so a stuck file write can never hold up the JVM exit, low priority because this is
    // measurement infrastructure, not part of the playback pipeline
    thread.setDaemon(true);
    thread.setPriority(Thread.MIN_PRIORITY);
    thread.start();
    workerStarted = true;
  }

  @SuppressWarnings("InfiniteLoopStatement") // daemon thread, ends with the JVM
  private static void runWorker() {
    while (true) {
      try {
        Object queued = QUEUE.take();
        handle(queued);
        // Drains the rest of the burst before acting on a pending close, so no queued line is left
        // behind.
        while ((queued = QUEUE.poll()) != null) {
          handle(queued);
        }
        // A pending close only comes from close() finding the queue full, so it is handled once
        // the queue has been emptied.
        if (closePending) {
          closePending = false;
          closeQuietly();
          // Clears the failure flag when a close request could not be queued, so the next session
          // can write again.
          failed = false; // pending close request must never leave the file disabled
        } else {
          // flush at burst end instead of per line, the file then stays a live tail
          flushQuietly();
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        closeQuietly();
        return;
      } catch (RuntimeException e) {
        // bug defense: a dead writer thread would stop close() from ever responding again
        failed = true;
        closeQuietly();
      }
    }
  }

  private static void handle(Object queued) {
    if (queued instanceof CloseRequest request) {
      try {
        closeQuietly();
        failed = false; // fresh chance for the next session
      } finally {
        // Counts down in finally so a waiting close() is always released, even if closing throws.
        request.done.countDown();
      }
      return;
    }
    // After a failure, lines are discarded until a close request clears the flag.
    if (failed) {
      return;
    }
    Entry entry = (Entry) queued;
    try {
      if (writer == null) {
        openFile();
        if (writer == null) {
          return; // no log directory known, the line is dropped
        }
      }
      // The dropped-line marker goes in just before the next written line, so the gap shows where
      // it happened.
      noteDroppedLines();
      // An empty line is written as a bare line break with no timestamp.
      if (!entry.line().isEmpty()) {
        writer.write(TIMESTAMP.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(entry.epochMillis()), ZoneId.systemDefault())));
        writer.write(' ');
        writer.write(entry.line());
      }
      writer.newLine();
    } catch (IOException e) {
      failed = true;
      closeQuietly();
      Logger.warn(e, "[Pacing Diag] could not write {}, not measuring the rest of this session", location());
    }
  }

  /**
   * getAndSet resets the counter, so each drop is reported exactly once.
   */
  private static void noteDroppedLines() throws IOException {
    int dropped = DROPPED.getAndSet(0);
    if (dropped > 0) {
      writer.write("---- " + dropped + " lines dropped, the writer fell behind ----");
      writer.newLine();
    }
  }

  private static void flushQuietly() {
    BufferedWriter open = writer;
    if (open == null) {
      return;
    }
    try {
      open.flush();
    } catch (IOException e) {
      failed = true;
      closeQuietly();
      Logger.warn(e, "[Pacing Diag] could not write {}, not measuring the rest of this session", location());
    }
  }

  private static void openFile() throws IOException {
    String logDirectory = System.getProperty("tinylog.directory");
    if (logDirectory == null || logDirectory.isEmpty()) {
      // With no log directory known, writing stays off until the next close request.
      failed = true;
      return;
    }
    Path file = Paths.get(logDirectory, FILE_NAME);
    Path parent = file.getParent();
    if (parent != null) {
      Files.createDirectories(parent);
    }
    // append across app restarts, but start over once the file has reached its size limit
    boolean appendMode = !Files.exists(file) || Files.size(file) < MAX_BYTES;
    writer = Files.newBufferedWriter(
        file,
        StandardCharsets.UTF_8,
        StandardOpenOption.CREATE,
        appendMode ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
  }

  private static void closeQuietly() {
    BufferedWriter open = writer;
    // Clears the field before closing, so a close that throws still leaves no writer behind.
    writer = null;
    if (open == null) {
      return;
    }
    try {
      open.close();
    } catch (IOException ignore) {
      // nothing left to do about a write error, the file is abandoned either way
    }
  }
}
