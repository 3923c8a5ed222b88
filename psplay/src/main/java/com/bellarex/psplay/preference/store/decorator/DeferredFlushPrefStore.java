/*
 * Wraps another PrefStore so that writes reach the delegate at once while its flush is debounced.
 * Each put or remove cancels any scheduled flush and schedules a new one delayMs later on a single
 * daemon thread, so a burst of writes ends in one flush after the last write. Reads pass straight
 * through. An explicit flush cancels the pending one and flushes at once. Close flushes once and
 * stops the thread, after which writes no longer schedule flushes.
 */
package com.bellarex.psplay.preference.store.decorator;

import com.bellarex.psplay.preference.store.PrefStore;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DeferredFlushPrefStore implements PrefStore, AutoCloseable {

	private final PrefStore delegate;

	private final ScheduledExecutorService exec;
	private final long delayMs;

	private final Object pendingLock = new Object();
	/**
	 * Latest scheduled flush, assigned only under pendingLock; flush() clears it, while one that
	 * has already run stays referenced until a new one replaces it.
	 */
	private ScheduledFuture<?> pending;

	private final AtomicBoolean closed = new AtomicBoolean(false);

	public DeferredFlushPrefStore(PrefStore delegate, long delayMs) {
		this.delegate = delegate;
		this.delayMs = delayMs;

		// A daemon thread does not keep the JVM alive, so a flush still waiting at exit never runs
		// unless flush or close ran first.
		this.exec = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "prefs-flush");
			thread.setDaemon(true);
			return thread;
		});
	}

	private void requestFlush() {
		if (closed.get())
			return;

		synchronized (pendingLock) {
			// Checked again under the lock because close may set the flag between the first check
			// and getting the lock.
			if (closed.get())
				return;
			// cancel(false) lets a flush that is already running finish; e.g. with delayMs 500 and
			// writes at 0, 200 and 400 ms, only the flush scheduled at 400 ms runs, at about 900
			// ms.
			if (pending != null)
				pending.cancel(false);
			try {
				pending = exec.schedule(() -> {
					try {
						delegate.flush();
					} catch (Throwable t) {
					}
				}, delayMs, TimeUnit.MILLISECONDS);
			} catch (RejectedExecutionException ignored) {
				// Store is closing, drop the request silently.
			}
		}
	}

	@Override
	public void flush() {
		// Cancel pending and flush immediately
		ScheduledFuture<?> toCancel;
		synchronized (pendingLock) {
			toCancel = pending;
			pending = null;
		}
		// The cancel happens outside the lock; a scheduled flush that is already running is not
		// interrupted, and the immediate flush below runs either way.
		if (toCancel != null)
			toCancel.cancel(false);

		delegate.flush(); // immediate
	}

	// ---- pass-through reads ----

	@Override
	public String get(String key, String def) {
		return delegate.get(key, def);
	}

	@Override
	public boolean getBoolean(String key, boolean def) {
		return delegate.getBoolean(key, def);
	}

	@Override
	public int getInt(String key, int def) {
		return delegate.getInt(key, def);
	}

	@Override
	public boolean exists(String key) {
		return delegate.exists(key);
	}

	@Override
	public Set<String> keys() {
		return delegate.keys();
	}

	// ---- deferred writes ----
	@Override
	public void put(String key, String value) {
		delegate.put(key, value);
		requestFlush();
	}

	@Override
	public void putBoolean(String key, boolean value) {
		delegate.putBoolean(key, value);
		requestFlush();
	}

	@Override
	public void putInt(String key, int value) {
		delegate.putInt(key, value);
		requestFlush();
	}

	@Override
	public void putFloat(String key, float value) {
		delegate.putFloat(key, value);
		requestFlush();
	}

	@Override
	public float getFloat(String key, float def) {
		return delegate.getFloat(key, def);
	}

	@Override
	public void remove(String key) {
		delegate.remove(key);
		requestFlush();
	}

	@Override
	public void close() {
		// compareAndSet lets only the first call close; every later call returns at once.
		if (!closed.compareAndSet(false, true))
			return;

		try {
			flush(); // best-effort immediate write
		} catch (Throwable t) {
		}

		// shutdownNow discards any scheduled flush and stops the flush thread.
		exec.shutdownNow();
	}
}
