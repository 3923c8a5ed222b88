/*
 * Starts the Launcher in child JVMs and checks what they do against a loopback discovery responder
 * and session server. Each child runs this class's main, which plays a user: it clicks each
 * dialog's positive button once and closes the stream window after a line arrives on stdin.
 * registeredConsoleInStandby points PSPLAY_BASE_PATH at the child's folder for a moment and writes
 * the console profile and video settings there. launch passes the discovery and session ports as
 * system properties and appends every child's output to one launcher.log. await, exitCode and the
 * assertions read that log, and stop kills the children and closes the servers after each test.
 */
package com.bellarex.psplay.launch;

import com.bellarex.psplay.Launcher;
import com.bellarex.psplay.Main;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.enumeration.Resolution;
import com.bellarex.psplay.ui.view.remote.RemoteView;
import com.bellarex.psplay.video.decoder.VideoDecoderType;
import com.bellarex.psplay.video.decoder.VideoRenderingType;
import com.bellarex.remoteplay.data.DeviceType;
import com.bellarex.remoteplay.registration.PSRegistrationModel;
import com.bellarex.stubs.console.DiscoveryResponder;
import com.bellarex.stubs.console.SessionServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static com.bellarex.psplay.PSPlayTestSupport.field;
import static com.bellarex.psplay.PSPlayTestSupport.forgetPreferences;
import static com.bellarex.psplay.PSPlayTestSupport.javaCommand;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Direct stream from the command line. The Launcher ends the process, so it runs in a child JVM whose user
 * (see main) clicks the positive button of every dialog and closes the stream window when told on stdin.
 */
class DirectStreamLaunchTest {
    /**
     * Accepted by both the session server and the discovery responder (KEY::equals) and saved in
     * the profile, so the child presents a key they accept.
     */
    private static final String KEY = "5a1e0c3d";
    /**
     * Lower-case in the profile and in --console-id; the responder is given the upper-case form.
     */
    private static final String MAC = "a0b17f000001";

    @TempDir
    Path home;
    private SessionServer sessions;
    private DiscoveryResponder console;
    /**
     * Stays 1 in tests that set up no console, and launch passes it unchanged.
     */
    private int discoveryPort = 1;
    /**
     * Collected so stop can kill any child still running when a test ends or fails.
     */
    private final List<Process> children = new ArrayList<>();

    /** The child JVM: the Launcher, and a user in front of it. */
    public static void main(String[] args) throws Exception {
        // Every add happens inside a Platform.runLater task, so the set is used only on the FX
        // thread. A false return from add marks an action that has already happened.
        Set<String> clicked = new HashSet<>();
        // Retries every 500 ms; before the toolkit starts, runLater throws IllegalStateException
        // and the attempt is skipped.
        Thread.ofPlatform().daemon().start(() -> {
            while (true) {
                try {
                    Thread.sleep(500);
                    Platform.runLater(() -> clickDialogButton(clicked));
                } catch (InterruptedException | IllegalStateException toolkitNotUpYet) {
                    // try again
                }
            }
        });
        Thread.ofPlatform().daemon().start(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                // Blocks until the test writes a line; at end of input readLine returns null and
                // closing starts anyway.
                in.readLine();
                // Once the picture is there, as the window manager's close button does.
                while (true) {
                    // Every 200 ms, looks for a window whose root is a RemoteView with an
                    // established session. The "closed" entry makes the close request fire only
                    // once.
                    Platform.runLater(() -> Window.getWindows().stream()
                            .filter(window -> window.getScene() != null && window.getScene().getRoot() instanceof RemoteView view
                                    && view.hasEstablishedSession() && clicked.add("closed"))
                            .forEach(window -> window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST))));
                    Thread.sleep(200);
                }
            } catch (Exception ignored) {
            }
        });
        // Runs on the main thread; when Launcher ends the process, both daemon threads end with
        // it.
        Launcher.main(args);
    }

    private static void clickDialogButton(Set<String> clicked) {
        // Printed once; secondStartHandsTheStreamToTheRunningInstance waits for this line.
        if (Main.getMainStage() != null && Main.getMainStage().isShowing() && clicked.add("main window")) {
            System.out.println("[user] sees the main window");
        }
        // Iterates over a snapshot of the open windows.
        for (Window window : List.copyOf(Window.getWindows())) {
            if (!window.isShowing() || window.getScene() == null) {
                continue;
            }
            for (Node node : window.getScene().getRoot().lookupAll(".positiveButton")) {
                // The dialog title is found from the button's grandparent and is used both in the
                // log line and in the click key.
                Label title = (Label) node.getParent().getParent().lookup(".dialogTitle");
                // The key pairs the button's identity hash with the title, so one button is
                // clicked once while a later dialog's button is still answered.
                if (node instanceof Button button && button.isVisible() && !button.isDisabled()
                        && clicked.add(System.identityHashCode(button) + title.getText())) {
                    System.out.println("[user] answers \"" + title.getText() + "\" with " + button.getText());
                    // Clicks the button's centre in screen coordinates through the Robot, as a
                    // mouse would.
                    Bounds bounds = button.localToScreen(button.getLayoutBounds());
                    Robot robot = new Robot();
                    robot.mouseMove(bounds.getCenterX(), bounds.getCenterY());
                    robot.mouseClick(MouseButton.PRIMARY);
                    // Answers at most one dialog per poll.
                    return;
                }
            }
        }
    }

    private Process launch(String... args) throws Exception {
        // When no session server exists, the session port falls back to 1.
        List<String> command = javaCommand(List.of("-Duser.home=" + home, "-Dremoteplay.discovery.port.ps5=" + discoveryPort,
                "-Dremoteplay.sessionPort=" + (sessions == null ? 1 : sessions.getPort())), DirectStreamLaunchTest.class, args);
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(home.resolve("launcher.log").toFile())).start();
        children.add(process);
        return process;
    }

    private int exitCode(Process process) throws Exception {
        // The message supplier reads the log only when the wait fails.
        assertTrue(process.waitFor(90, TimeUnit.SECONDS), this::log);
        return process.exitValue();
    }

    private String log() {
        try {
            return Files.readString(home.resolve("launcher.log"));
        } catch (Exception e) {
            return e.toString();
        }
    }

    private JsonObject integrationFile(String name) throws Exception {
        // The path matches the PXPlay base folder under the child's home.
        return JsonParser.parseString(Files.readString(home.resolve("PXPlay/integration/" + name))).getAsJsonObject();
    }

    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 60 seconds, then fails with the log attached.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < end, () -> "timed out waiting for " + what + "\n" + log());
            Thread.sleep(100);
        }
    }

    /** A stand-in PS5 in standby on loopback that knows KEY, registered as the register screen would leave it. */
    private void registeredConsoleInStandby() throws Exception {
        // Binding port 0 yields a free UDP port; the socket is closed so the responder can bind
        // it.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            discoveryPort = free.getLocalPort();
        }
        // Port 0 lets the system pick the port, which launch reads through getPort.
        sessions = new SessionServer(0, KEY::equals, null);
        console = new DiscoveryResponder(InetAddress.getLoopbackAddress(), discoveryPort, DeviceType.PS5, "Den",
                MAC.toUpperCase(), true, KEY::equals);
        // Standing by through the session moves the responder into standby, so isStandby shows
        // whether --on-stream-exit=standby happened.
        sessions.setStandbyHandler(console::enterStandby);

        // Written through PreferenceManager in the child's base folder, then this JVM's settings come back.
        Field basePath = field(Launcher.class, "PSPLAY_BASE_PATH");
        // Saves this JVM's base path. forgetPreferences flushes and drops the singleton, so
        // getInstance reads from the child's folder. The second forgetPreferences writes the files
        // and drops that instance again before the path is restored.
        Object ownBasePath = basePath.get(null);
        forgetPreferences();
        basePath.set(null, home.resolve("PXPlay").toString());
        PreferenceManager preferences = PreferenceManager.getInstance();
        preferences.saveRemotePlayProfilePreference(new PSRegistrationModel("Den", "Den", MAC, "player", 1L, KEY, "",
                "127.0.0.1", true));
        // As chosen on the video settings page: CPU decoding, the software renderer.
        preferences.updateVideoDecoderType(VideoDecoderType.SOFTWARE);
        preferences.updateVideoRenderingType(VideoRenderingType.SOFTWARE);
        preferences.updateResolution(Resolution.LOW);
        forgetPreferences();
        basePath.set(null, ownBasePath);
    }

    @AfterEach
    void stop() throws Exception {
        children.forEach(Process::destroyForcibly);
        // The server and the responder are created together, so one null check covers both.
        if (sessions != null) {
            sessions.close();
            console.close();
        }
    }

    @Test
    void unknownConsoleIsReportedWithCode12() throws Exception {
        // No profile was written, so this console id is unknown to the child.
        Process launcher = launch("--launcher=desktop", "--launch-mode=direct-stream", "--console-id=0123456789ab",
                "--integration-api=1");
        assertEquals(LauncherExitCode.CONSOLE_NOT_FOUND.getCode(), exitCode(launcher), this::log);
        JsonObject session = integrationFile("session.json");
        assertEquals("ended", session.get("state").getAsString());
        assertEquals(12, session.get("exitCode").getAsInt());
        assertEquals("0123456789ab", session.get("consoleId").getAsString());
        assertTrue(log().contains("[user] answers \"Console not found\""), this::log);
    }

    private void awaitStream() throws InterruptedException {
        await("the stream", () -> {
            try {
                // Requires both a woken console and the "streaming" state. A missing or
                // half-written session.json counts as not yet.
                return !console.isStandby() && "streaming".equals(integrationFile("session.json").get("state").getAsString());
            } catch (Exception notYet) {
                return false;
            }
        });
    }

    @Test
    void consoleInStandbyIsWokenStreamedAndSentBackToStandby() throws Exception {
        registeredConsoleInStandby();
        Process launcher = launch("--launcher=desktop", "--launch-mode=direct-stream", "--console-id=" + MAC,
                "--console-ip=127.0.0.1", "--integration-api=1", "--on-stream-exit=standby");
        awaitStream();
        assertTrue(log().contains("[user] answers \"Demo"), log());
        // Closing the writer flushes the line and ends the child's stdin, and the child's reader
        // thread then closes the stream window.
        try (Writer user = launcher.outputWriter()) {
            user.write("close\n");
        }
        assertEquals(LauncherExitCode.SUCCESS.getCode(), exitCode(launcher), this::log);
        assertEquals(0, integrationFile("session.json").get("exitCode").getAsInt());
        assertTrue(console.isStandby(), this::log);
    }

    @Test
    void secondStartHandsTheStreamToTheRunningInstance() throws Exception {
        registeredConsoleInStandby();
        // With no arguments, this child starts normally and becomes the running instance.
        Process running = launch();
        await("the main window", () -> log().contains("[user] sees the main window"));
        assertEquals(LauncherExitCode.STREAM_HANDED_OFF.getCode(), exitCode(launch("--launcher=desktop",
                "--launch-mode=direct-stream", "--console-id=" + MAC, "--integration-api=1")), this::log);
        awaitStream();
        // The stream started in the first child, which is still alive after the second child has
        // exited.
        assertTrue(running.isAlive());
    }
}
