package com.bellarex.psplay.util;

import com.bellarex.psplay.Main;
import com.bellarex.streamutils.env.EnvVariableManager;

import java.util.Locale;

import javafx.scene.Node;

import org.tinylog.Logger;

import oshi.PlatformEnum;

/**
 * Keeps Steam's keyboard off text controls when Steam is bound as the GTK input method module
 * on Linux.
 */
public final class SystemKeyboardUtil
{
    /**
     * null means not yet evaluated. Access is not synchronized, so concurrent first calls may each
     * evaluate, but they get the same result.
     */
    private static Boolean boundToInputMethod = null;

    private SystemKeyboardUtil()
    {

    }

    /**
     * Removes the node's input method requests and keeps them removed whenever they get set again.
     * No-op when not running with a bound GTK Steam input method.
     */
    public static void suppressSystemKeyboard(Node node)
    {
        if (!isBoundToInputMethod())
        {
            return;
        }

        // Clearing the requests stops the input method, and so Steam's keyboard, from attaching to
        // this node.
        node.setInputMethodRequests(null);

        // The listener sets the requests back to null whenever a non-null value is set, such as
        // when a skin sets it again later. Each call adds another listener.
        node.inputMethodRequestsProperty().addListener((observable, oldValue, newValue) ->
        {
            if (newValue != null)
            {
                node.setInputMethodRequests(null);
            }
        });
    }

    private static boolean isBoundToInputMethod()
    {
        // evaluated once and cached
        if (boundToInputMethod != null)
        {
            return boundToInputMethod;
        }

        boolean result = false;
        if (PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM))
        {
            String inputMethodModule = EnvVariableManager.getEnv("GTK_IM_MODULE");
            // Only a GTK_IM_MODULE value that contains "steam", ignoring case, counts; unset means
            // not bound.
            result = inputMethodModule != null && inputMethodModule.toLowerCase(Locale.ROOT).contains("steam");

            if (result) Logger.info("Steam is the Gtk input method module, its keyboard is kept off the text fields of PXPlay");
        }

        boundToInputMethod = result;
        return result;
    }
}
