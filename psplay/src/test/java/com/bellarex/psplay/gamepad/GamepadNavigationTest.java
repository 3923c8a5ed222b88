package com.bellarex.psplay.gamepad;

import static com.bellarex.psplay.PSPlayTestSupport.onFxThread;
import static com.bellarex.psplay.PSPlayTestSupport.setStatic;
import static com.bellarex.psplay.PSPlayTestSupport.startToolkit;
import static com.bellarex.psplay.PSPlayTestSupport.useBaseFolder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.ui.component.ConsoleButton;
import com.bellarex.psplay.ui.view.home.HomeView;
import com.bellarex.remoteplay.registration.PSRegistrationModel;
import com.studiohartman.jamepad.ControllerButton;
import com.studiohartman.jamepad.VirtualController;
import com.studiohartman.jamepad.VirtualControllers;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A gamepad's D-pad moves the focus on the home screen: the pad is read by GamepadManager, Main's input
 * handler turns the press into a key through GamepadUtil, and the focus goes to the next console.
 * Runs under Xvfb with a virtual controller plugged into the gamepad stand-in.
 */
class GamepadNavigationTest {

    @TempDir
    static Path appDataDir;

    @Test
    void dPadRightMovesTheFocusToTheNextConsole() throws Exception {
        // The base folder is set before anything reads preferences, so the consoles saved below go
        // to the temporary folder.
        useBaseFolder(appDataDir);
        startToolkit();
        // Keeps the FX runtime running when the test's windows close, so later tests in this JVM
        // can still use it.
        Platform.setImplicitExit(false);

        // The home screen with two consoles, the first one focused
        List<ConsoleButton> consoles = onFxThread(() -> {
            // Set before the HomeView is built, as MainWindowViewsTest does for the views that
            // listen to Main's stage.
            setStatic(Main.class, "MAIN_STAGE", new Stage());
            // The same two consoles as MainWindowViewsTest; other tests in this JVM may have added more
            PreferenceManager preferences = PreferenceManager.getInstance();
            // IfAbsent keeps a second save of the same console from adding it twice, which is why
            // only at least two consoles are asserted.
            preferences.saveRemotePlayProfilePreferenceIfAbsent(new PSRegistrationModel("Living room", "PS5",
                    "a1b2c3d4e5f6", "player", 1234L, "0a0b0c0d", "11223344", "127.0.0.2", true));
            preferences.saveRemotePlayProfilePreferenceIfAbsent(new PSRegistrationModel("Bedroom", "PS4",
                    "0f1e2d3c4b5a", "player", 1234L, "0e0f1011", "55667788", "127.0.0.3", false));
            HomeView homeView = new HomeView();
            Stage stage = new Stage();
            stage.setScene(new Scene(new StackPane(homeView), 1280, 720));
            stage.show();
            stage.toFront();
            // The CSS pass and layout run now rather than on the next pulse, so the console
            // buttons can be looked up and focused right away.
            homeView.applyCss();
            homeView.layout();
            List<ConsoleButton> buttons = homeView.lookupAll(".consoleButton").stream()
                    .filter(ConsoleButton.class::isInstance).map(ConsoleButton.class::cast).toList();
            // Throws if the lookup found no console button, before the size assertion runs.
            buttons.getFirst().requestFocus();
            // Keys typed by the pad go to the window under the pointer when no window manager runs
            new Robot().mouseMove(stage.getX() + 20, stage.getY() + 20);
            return buttons;
        });
        assertTrue(consoles.size() >= 2, "two consoles on the home screen");

        // Main's gamepad start-up, with a pad plugged in
        VirtualController pad = VirtualControllers.plug(0, "Virtual DualSense", 0x054C, 0x0CE6);
        Main main = new Main();
        // Only Main's gamepad start-up runs here, not Main.start; the method is not public, so it
        // is reached by reflection.
        Method initGamepadManager = Main.class.getDeclaredMethod("initGamepadManager");
        initGamepadManager.setAccessible(true);
        initGamepadManager.invoke(main);

        pad.press(ControllerButton.DPAD_RIGHT);
        Node focused = null;
        // Polls up to 100 times, 50 ms apart (about 5 seconds), and stops as soon as the second
        // console owns the focus.
        for (int i = 0; i < 100 && focused != consoles.get(1); i++) {
            Thread.sleep(50);
            focused = onFxThread(() -> consoles.getFirst().getScene().getFocusOwner());
        }
        // Released only after polling, so the D-pad stays held for the whole wait.
        pad.release(ControllerButton.DPAD_RIGHT);
        assertEquals(consoles.get(1), focused);

        // The manager stays up for other tests in this JVM, without Main's navigation
        GamepadManager.getInstance().removeGamepadInputHandler();
        GamepadManager.getInstance().removeGamepadEventListener();
        VirtualControllers.unplug(0);
    }
}
