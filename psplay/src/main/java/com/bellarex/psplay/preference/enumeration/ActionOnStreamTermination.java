/*
 * Choices for what happens when a stream ends.
 */
package com.bellarex.psplay.preference.enumeration;

public enum ActionOnStreamTermination {
    ASK_USER,
    GO_TO_SLEEP,
    DO_NOTHING
}
