/*
 * Single-method callback with no arguments or result, invoked through handle().
 */
package com.bellarex.psplay.gamepad;

@FunctionalInterface
public interface NoControllerEventHandler {
    void handle();
}
