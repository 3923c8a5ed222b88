/*
 * Wraps another PrefStore with a ReentrantReadWriteLock. The getters, exists and keys take the
 * shared read lock, so they can run at the same time. Puts, remove, flush and removeNode take the
 * exclusive write lock, so each of them runs alone and no read overlaps it. Every method locks,
 * delegates and unlocks in finally, so the lock is released even when the delegate throws.
 */
package com.bellarex.psplay.preference.store.decorator;

import com.bellarex.psplay.preference.store.PrefStore;

import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class ThreadSafePrefStore implements PrefStore {

	private final PrefStore delegate;
	/**
	 * Reentrant, so a thread holding the write lock may also take the read lock. A thread holding
	 * only the read lock cannot upgrade to the write lock and would block.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public ThreadSafePrefStore(PrefStore delegate) {
		this.delegate = delegate;
	}

	// ---- Reads and writes ----
	@Override
	public String get(String key, String def) {
		lock.readLock().lock();
		try {
			return delegate.get(key, def);
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public void put(String key, String value) {
		lock.writeLock().lock();
		try {
			delegate.put(key, value);
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public boolean getBoolean(String key, boolean def) {
		lock.readLock().lock();
		try {
			return delegate.getBoolean(key, def);
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public void putBoolean(String key, boolean value) {
		lock.writeLock().lock();
		try {
			delegate.putBoolean(key, value);
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public int getInt(String key, int def) {
		lock.readLock().lock();
		try {
			return delegate.getInt(key, def);
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public void putInt(String key, int value) {
		lock.writeLock().lock();
		try {
			delegate.putInt(key, value);
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public float getFloat(String key, float def) {
		lock.readLock().lock();
		try {
			return delegate.getFloat(key, def);
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public void putFloat(String key, float value) {
		lock.writeLock().lock();
		try {
			delegate.putFloat(key, value);
		} finally {
			lock.writeLock().unlock();
		}
	}

	// ---- Lifecycle ----

	@Override
	public void remove(String key) {
		lock.writeLock().lock();
		try {
			delegate.remove(key);
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public boolean exists(String key) {
		lock.readLock().lock();
		try {
			return delegate.exists(key);
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public Set<String> keys() {
		lock.readLock().lock();
		try {
			// The lock covers only this call; the caller reads the returned set after the read
			// lock is released.
			return delegate.keys();
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public void flush() {
		// The write lock keeps every put and remove out while the delegate persists, so no write
		// can change the data during a flush.
		lock.writeLock().lock();
		try {
			delegate.flush();
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public void removeNode() {
		lock.writeLock().lock();
		try {
			// removeNode is forwarded here, so the delegate's own implementation runs, under the
			// write lock.
			delegate.removeNode();
		} finally {
			lock.writeLock().unlock();
		}
	}
}
