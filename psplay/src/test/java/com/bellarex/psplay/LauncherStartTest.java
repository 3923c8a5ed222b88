/*
 * Runs Launcher entry points in child JVMs whose user.home is the per-test temporary folder, then
 * checks each child's exit code and printed output. runChild builds the command through
 * javaCommand and sends stdout and stderr to a log file named after the main class. It waits up to
 * 120 seconds and returns the exit value. In the home-screen test, StoredConsoles first writes two
 * consoles and exits. HomeScreenProbe then starts Launcher.main in the same home folder while a
 * watcher thread polls the FX thread until a showing window lists both consoles.
 */
package com.bellarex.psplay;

import static com.bellarex.psplay.PSPlayTestSupport.javaCommand;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.ui.component.ConsoleButton;
import com.bellarex.remoteplay.registration.PSRegistrationModel;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Launcher.main as the program starts (it exits the process, so it runs in a child JVM with its home in a
 * temporary folder; under Xvfb as .ci/run runs the build).
 */
class LauncherStartTest {

    /**
     * An instance field, so JUnit gives each test method a fresh folder and every child set starts
     * with no stored settings.
     */
    @TempDir
    Path home;

    @Test
    void launcherOpensTheHomeScreenWithTheStoredConsoles() throws Exception {
        // Must finish with 0 before the probe starts, because the probe reads the consoles this
        // child left in the same home folder.
        assertEquals(0, runChild(StoredConsoles.class));
        List<String> output = new ArrayList<>();
        assertEquals(0, runChild(HomeScreenProbe.class, output));
        // The description holds a newline and is printed with println, so it arrives as two log
        // lines; contains therefore matches each line on its own.
        assertTrue(output.contains("title=PXPlay - Demo"), String.join("\n", output));
        // Names are joined with "|" in the order lookupAll finds the buttons.
        assertTrue(output.contains("consoles=Den|Bedroom"), String.join("\n", output));
    }

    @Test
    void directStreamWithoutConsoleIdExits10() throws Exception {
        // Direct-stream mode without --console-id is expected to end the child with code 10.
        assertEquals(10, runChild(Launcher.class, new ArrayList<>(), "--launch-mode=direct-stream"));
    }

    @Test
    void licenceActivationIsRefusedInTheDemoWithExit11() throws Exception {
        assertEquals(11, runChild(Launcher.class, new ArrayList<>(), "--integration-api=1", "--activate-license",
                "--license-email=user@example.com", "--license-key=AAAA-BBBB-CCCC-DDDD"));
    }

    /**
     * Overload for callers that only need the exit code; the output goes to a list nobody reads.
     */
    private int runChild(Class<?> mainClass, String... args) throws Exception {
        return runChild(mainClass, new ArrayList<>(), args);
    }

    private int runChild(Class<?> mainClass, List<String> output, String... args) throws Exception {
        // Pointing user.home at the temp folder keeps the child's base folder and preferences
        // inside it.
        List<String> command = javaCommand(List.of("-Duser.home=" + home), mainClass, args);
        // A class called twice within one test overwrites its earlier log, because
        // redirectOutput(File) truncates the file.
        Path log = home.resolve(mainClass.getSimpleName() + ".log");
        Process child = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // On timeout the child is killed and awaited, so exitValue does not throw and the log is
        // complete before it is read.
        boolean ended = child.waitFor(120, TimeUnit.SECONDS);
        if (!ended) {
            child.destroyForcibly().waitFor();
        }
        // Read before the assertion so a hung child's output appears in the failure message.
        output.addAll(Files.readAllLines(log));
        assertTrue(ended, "child did not end:\n" + String.join("\n", output));
        return child.exitValue();
    }

    /** Child: stores two registered consoles through PreferenceManager under the base folder Launcher picks. */
    static final class StoredConsoles {
        public static void main(String[] args) throws Exception {
            // The private static method is reached by reflection and invoked with a null target so
            // PreferenceManager uses the same base folder Launcher would pick.
            Method configureLogBaseDirectory = Launcher.class.getDeclaredMethod("configureLogBaseDirectory");
            configureLogBaseDirectory.setAccessible(true);
            configureLogBaseDirectory.invoke(null);
            PreferenceManager preferenceManager = PreferenceManager.getInstance();
            preferenceManager.saveRemotePlayProfilePreference(new PSRegistrationModel("Den", "PS5",
                    "a0b17f000003", "player", 1234L, "0a0b0c0d", "11223344", "127.0.0.3", true));
            preferenceManager.saveRemotePlayProfilePreference(new PSRegistrationModel("Bedroom", "PS4",
                    "a0b17f000002", "player", 1234L, "0e0f1011", "55667788", "127.0.0.2", false));
            // the shutdown hook of PreferenceManager writes the stored preferences
            System.exit(0);
        }
    }

    /** Child: Launcher.main, and a watcher that prints the main window's title and console cards once shown. */
    static final class HomeScreenProbe {
        public static void main(String[] args) {
            // Polls every 250 ms until a matching window appears or an error ends the child.
            Thread watcher = new Thread(() -> {
                while (true) {
                    try {
                        Thread.sleep(250);
                        CompletableFuture<String> homeScreen = new CompletableFuture<>();
                        // runLater throws IllegalStateException until the toolkit is up; the catch
                        // below swallows it and the loop tries again.
                        Platform.runLater(() -> homeScreen.complete(describeHomeScreen()));
                        // A TimeoutException after 10 seconds falls into the general catch and
                        // ends the child with exit code 1.
                        String description = homeScreen.get(10, TimeUnit.SECONDS);
                        if (description != null) {
                            System.out.println(description);
                            // Exits from the watcher, because the window Launcher.main opened
                            // would otherwise keep the child running.
                            System.exit(0);
                        }
                    } catch (IllegalStateException toolkitNotStartedYet) {
                        // Main.main has not started JavaFX yet
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.exit(1);
                    }
                }
            });
            // As a daemon it cannot keep the JVM alive by itself.
            watcher.setDaemon(true);
            watcher.start();
            Launcher.main(args);
        }

        private static String describeHomeScreen() {
            for (Window window : Window.getWindows()) {
                // Skips hidden stages and stages without a scene, such as ones not yet built.
                if (window instanceof Stage stage && stage.isShowing() && stage.getScene() != null) {
                    List<String> names = stage.getScene().getRoot().lookupAll(".consoleButton").stream()
                            .filter(ConsoleButton.class::isInstance)
                            .map(node -> ((ConsoleButton) node).getPSRegistrationModel().getNickname())
                            .toList();
                    // Fewer than two buttons means the stored consoles are not all shown yet, so
                    // the search goes on and may return null for a retry.
                    if (names.size() >= 2) {
                        return "title=" + stage.getTitle() + "\nconsoles=" + String.join("|", names);
                    }
                }
            }
            return null;
        }
    }
}
