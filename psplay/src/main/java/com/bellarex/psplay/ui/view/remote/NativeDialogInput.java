/*
 * The inputs NativeDialogFocus.moved handles: four focus moves, confirm, cancel.
 */
package com.bellarex.psplay.ui.view.remote;

public enum NativeDialogInput {
    FOCUS_LEFT, FOCUS_RIGHT, FOCUS_UP, FOCUS_DOWN, CONFIRM, CANCEL
}
