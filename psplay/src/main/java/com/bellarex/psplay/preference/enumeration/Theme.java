package com.bellarex.psplay.preference.enumeration;

/** UI theme: follow the system, or force dark / light. */
public enum Theme {
    /**
     * AUTO follows the system theme, and DARK and LIGHT force one.
     */
    AUTO,
    DARK,
    LIGHT
}
