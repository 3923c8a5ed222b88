package com.bellarex.consistency;

/**
 * Callback passed into the native methods so they can report error messages back to Java.
 */
public interface ConsistencyErrorCallback {
    /*
     * Receives error messages reported by the native methods
     */
    void onError(String message);
}
