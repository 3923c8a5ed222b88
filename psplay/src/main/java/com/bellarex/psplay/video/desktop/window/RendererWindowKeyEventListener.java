package com.bellarex.psplay.video.desktop.window;

/**
 * Key callbacks of the stream window, with raw GLFW key codes and modifier bits.
 */
public interface RendererWindowKeyEventListener
{
    /**
     * Called when a keyboard button is pressed.
     *
     * @param glfwKeyCode GLFWKeyEvent.KeyCode
     * @param mods        GLFWKeyEvent.Mods
     */
    void onKeyPressed(int glfwKeyCode, int mods);

    /**
     * Called when a keyboard button is released.
     *
     * @param glfwKeyCode GLFWKeyEvent.KeyCode
     * @param mods        GLFWKeyEvent.Mods
     */
    void onKeyReleased(int glfwKeyCode, int mods);

    /**
     * Called when the stream window loses input focus.
     */
    void onWindowFocusLost();
}
