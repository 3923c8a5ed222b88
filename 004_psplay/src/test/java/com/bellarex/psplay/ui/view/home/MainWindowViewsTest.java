package com.bellarex.psplay.ui.view.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.bellarex.psplay.Launcher;
import com.bellarex.psplay.Main;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.ui.component.ConsoleButton;
import com.bellarex.psplay.ui.view.about.AboutView;
import com.bellarex.psplay.ui.view.dialog.DialogView;
import com.bellarex.psplay.ui.view.loading.LoadingView;
import com.bellarex.psplay.ui.view.menu.MenuView;
import com.bellarex.psplay.ui.view.toast.ToastView;
import com.bellarex.remoteplay.registration.PSRegistrationModel;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The main window's views load their FXML under the real toolkit (run under Xvfb), built as Main builds them.
 */
class MainWindowViewsTest {

    @TempDir
    static Path appDataDir;

    @BeforeAll
    static void startToolkit() throws Exception {
        // Preferences go to a temporary folder, as Launcher would set it, not to the user's folders.
        System.setProperty("java.util.prefs.userRoot", appDataDir.resolve("userPrefs").toString());
        setStatic(Launcher.class, "PSPLAY_BASE_PATH", appDataDir.toString());

        CompletableFuture<Void> started = new CompletableFuture<>();
        try {
            Platform.startup(() -> started.complete(null));
        } catch (IllegalStateException alreadyRunning) {
            started.complete(null);
        }
        started.get(10, TimeUnit.SECONDS);
        Platform.setImplicitExit(false);
        // Main.start keeps its stage for the views that listen to it
        onFxThread(() -> setStatic(Main.class, "MAIN_STAGE", new Stage()));
    }

    @Test
    void mainWindowViewsLoadTheirFxml() throws Exception {
        List<Parent> views = onFxThread(() -> List.of(new HomeView(), new MenuView(), new DialogView(),
                new LoadingView(), new ToastView(), new AboutView()));

        onFxThread(() -> showInWindow(views));
        for (Parent view : views) {
            assertFalse(view.getChildrenUnmodifiable().isEmpty(), view.getClass().getSimpleName());
        }
    }

    @Test
    void homeScreenListsTheRegisteredConsoles() throws Exception {
        PreferenceManager preferenceManager = onFxThread(PreferenceManager::getInstance);
        onFxThread(() -> {
            preferenceManager.saveRemotePlayProfilePreference(new PSRegistrationModel("Living room", "PS5",
                    "a1b2c3d4e5f6", "player", 1234L, "0a0b0c0d", "11223344", "127.0.0.2", true));
            preferenceManager.saveRemotePlayProfilePreference(new PSRegistrationModel("Bedroom", "PS4",
                    "0f1e2d3c4b5a", "player", 1234L, "0e0f1011", "55667788", "127.0.0.3", false));
            return null;
        });

        HomeView homeView = onFxThread(HomeView::new);
        onFxThread(() -> showInWindow(List.of(homeView)));

        List<String> consoleNames = onFxThread(() -> homeView.lookupAll(".consoleButton").stream()
                .filter(ConsoleButton.class::isInstance)
                .map(node -> ((ConsoleButton) node).getPSRegistrationModel().getNickname())
                .toList());
        assertEquals(List.of("Living room", "Bedroom"), consoleNames);
    }

    private static Void showInWindow(List<Parent> views) {
        StackPane rootView = new StackPane();
        rootView.getChildren().addAll(views);
        Stage stage = new Stage();
        stage.setScene(new Scene(rootView, 1280, 720));
        stage.show();
        rootView.applyCss();
        rootView.layout();
        return null;
    }

    private static <T> T onFxThread(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    private static Void setStatic(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
        return null;
    }
}
