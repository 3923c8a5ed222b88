// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.data;

/**
 * Outcome of a sign-in exchange: resolved with a value, rejected by the server, or unanswered (no reply,
 * which callers retry).
 */
public final class PsnAuthAnswer<T> {
    private final T value;
    private final boolean rejected;

    private PsnAuthAnswer(T value, boolean rejected) {
        this.value = value;
        this.rejected = rejected;
    }

    public static <T> PsnAuthAnswer<T> rejected() {
        return new PsnAuthAnswer<>(null, true);
    }

    public static <T> PsnAuthAnswer<T> unanswered() {
        return new PsnAuthAnswer<>(null, false);
    }

    public static <T> PsnAuthAnswer<T> resolved(T value) {
        return new PsnAuthAnswer<>(value, false);
    }

    public T value() {
        return value;
    }

    public boolean isRejected() {
        return rejected;
    }
}
