package com.bellarex.psplay;

import com.bellarex.psplay.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

/**
 * Set-up shared by the tests: the program's folders in a temporary folder, a fresh PreferenceManager, the JavaFX
 * toolkit and its thread, windows, private fields and child JVMs.
 */
public final class PSPlayTestSupport {

    private PSPlayTestSupport() {
    }

    /**
     * Points the program's base folder (its Data folder) and the legacy java.util.prefs root into dir, as Launcher
     * would set them, so the test touches none of the user's settings.
     */
    public static void useBaseFolder(Path dir) throws ReflectiveOperationException {
        // Set before PreferenceManager is first used so no preference is read from or written to
        // the real user root.
        System.setProperty("java.util.prefs.userRoot", dir.resolve("userPrefs").toString());
        setStatic(Launcher.class, "PSPLAY_BASE_PATH", dir.toString());
    }

    /** Writes the pending preferences and drops the singleton, so the next getInstance reads the files again. */
    public static void forgetPreferences() throws Exception {
        // Read through reflection because the singleton field is private; null means nothing has
        // been loaded yet.
        PreferenceManager current = (PreferenceManager) field(PreferenceManager.class, "managerInstance").get(null);
        if (current != null) {
            ((AutoCloseable) field(PreferenceManager.class, "preferences").get(current)).close();
            field(PreferenceManager.class, "managerInstance").set(null, null);
        }
    }

    /** Starts the JavaFX toolkit, or goes on with the one already running in this JVM. */
    public static void startToolkit() throws Exception {
        CompletableFuture<Void> started = new CompletableFuture<>();
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running in
            // this JVM, which is treated as started.
            Platform.startup(() -> started.complete(null));
        } catch (IllegalStateException alreadyRunning) {
            started.complete(null);
        }
        // Fails with a timeout if the toolkit has not started within 10 seconds.
        started.get(10, TimeUnit.SECONDS);
    }

    /** Runs action on the FX thread and waits up to 30 seconds for its result. */
    public static <T> T onFxThread(Callable<T> action) throws Exception {
        return onFxThread(action, 30);
    }

    /** Runs action on the FX thread and waits up to the given seconds for its result. */
    public static <T> T onFxThread(Callable<T> action, long seconds) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Any Throwable from action completes the future exceptionally, so the caller gets
                // an ExecutionException instead of waiting for the timeout.
                result.complete(action.call());
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        });
        return result.get(seconds, TimeUnit.SECONDS);
    }

    /** Shows the views stacked in stage at 1280x720, styled and laid out. Call on the FX thread. */
    public static Void showInWindow(Stage stage, List<? extends Parent> views) {
        StackPane rootView = new StackPane();
        rootView.getChildren().addAll(views);
        stage.setScene(new Scene(rootView, 1280, 720));
        stage.show();
        // CSS and layout are applied now so sizes and styles are set before the caller inspects
        // the nodes.
        rootView.applyCss();
        rootView.layout();
        return null;
    }

    public static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        // Made accessible so private and static fields can be read and set.
        field.setAccessible(true);
        return field;
    }

    public static Void setStatic(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        field(owner, name).set(null, value);
        return null;
    }

    /** The command that runs mainClass with args in a child JVM of this JDK, on this JVM's class path. */
    public static List<String> javaCommand(List<String> jvmOptions, Class<?> mainClass, String... args) {
        List<String> command = new ArrayList<>();
        // Uses the java launcher of the running JDK, so the child runs the same Java version as
        // the test.
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(jvmOptions);
        // the child resolves host names through the same loopback-only hosts file as this test JVM
        if (System.getProperty("jdk.net.hosts.file") != null) {
            command.add("-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"));
        }
        // The child gets this JVM's class path, so test classes such as the probe mains can be
        // loaded.
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), mainClass.getName()));
        command.addAll(List.of(args));
        return command;
    }
}
