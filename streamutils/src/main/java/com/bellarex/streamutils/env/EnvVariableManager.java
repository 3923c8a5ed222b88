package com.bellarex.streamutils.env;

/**
 * Native access to the environment variables of the current process.
 */
public final class EnvVariableManager {

    /**
     * Static-only holder for native methods; the private constructor means no instance is ever
     * created, and every method is resolved from a native library at call time.
     */
    private EnvVariableManager() {}

    /**
     * Sets an environment variable.
     * @param name the environment variable name
     * @param value the value to set
     */
    public static native void setEnv(final String name, final String value);

    /**
     * Removes an environment variable.
     * @param name the environment variable name to unset
     */
    public static native void unsetEnv(final String name);

    /**
     * Retrieves the value of an environment variable.
     * @param name the environment variable name
     * @return the value of the variable
     */
    public static native String getEnv(final String name);

}
