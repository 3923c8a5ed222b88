package com.bellarex.psplay.ui.view.remote;

import static com.bellarex.psplay.PSPlayTestSupport.onFxThread;
import static com.bellarex.psplay.PSPlayTestSupport.setStatic;
import static com.bellarex.psplay.PSPlayTestSupport.showInWindow;
import static com.bellarex.psplay.PSPlayTestSupport.useBaseFolder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.bellarex.psplay.Launcher;
import com.bellarex.psplay.Main;
import com.bellarex.psplay.PSPlayTestSupport;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.ScreenInfoModel;
import com.bellarex.psplay.ui.gamepad.TouchPad;
import com.bellarex.psplay.ui.gamepad.TouchPadDataListener;
import com.bellarex.psplay.ui.view.editprofiles.EditProfilesView;
import com.bellarex.psplay.ui.view.portmapping.PortMappingView;
import com.bellarex.psplay.ui.view.register.RegisterView;
import com.bellarex.psplay.ui.view.web.PsnLoginView;
import com.bellarex.remoteplay.registration.PSRegistrationModel;
import com.bellarex.streamutils.StreamUtilsManager;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Parent;
import javafx.scene.input.TouchEvent;
import javafx.scene.input.TouchPoint;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The register, sign-in, profiles and port-mapping pages and the stream window load their FXML under the
 * real toolkit (run under Xvfb), built as Main and StageManager build them. The stream window is only
 * built, never connected.
 */
class StreamAndOverlayViewsTest {

    @BeforeAll
    static void startToolkit() throws Exception {
        // Preferences go to a temporary folder, as Launcher would set it, unless another test already did.
        if (Launcher.getPSPlayBasePath().isEmpty()) {
            // Another test in this JVM may already have set the base folder. It is kept if so.
            useBaseFolder(Files.createTempDirectory("psplay-views"));
        }
        // Launcher loads the stream utilities library before any view (text fields ask it for the environment)
        StreamUtilsManager.setupWithTemporaryFolder();
        PSPlayTestSupport.startToolkit();
        // Without this, JavaFX exits once the last test window closes, and later tests could no
        // longer use the FX thread.
        Platform.setImplicitExit(false);
        // Only filled when empty, so a stage set by another test class stays. The Stage is built
        // on the FX thread.
        if (Main.getMainStage() == null) {
            onFxThread(() -> setStatic(Main.class, "MAIN_STAGE", new Stage()));
        }
    }

    @Test
    void overlayPagesLoadTheirFxml() throws Exception {
        // FXML views must be built on the FX thread.
        List<Parent> views = onFxThread(() -> List.of(new RegisterView(), new PortMappingView(),
                new EditProfilesView(), new PsnLoginView(psnLoginInfo -> { }, true)));

        // Showing the views in a window lays them out under the real toolkit.
        onFxThread(() -> showInWindow(new Stage(), views));
        for (Parent view : views) {
            // An empty root means the FXML added nothing. The class name in the message names the
            // failing view.
            assertFalse(view.getChildrenUnmodifiable().isEmpty(), view.getClass().getSimpleName());
        }
    }

    @Test
    void streamWindowsLoadForAStoredConsoleWithoutConnecting() throws Exception {
        PSRegistrationModel console = new PSRegistrationModel("Living room", "PS5", "a1b2c3d4e5f6", "player",
                1234L, "0a0b0c0d", "11223344", "127.0.0.2", true);
        RemoteView remoteView = onFxThread(() -> {
            PreferenceManager.getInstance().saveRemotePlayProfilePreference(console);
            Stage streamStage = new Stage();
            RemoteView view = new RemoteView(console, console.getHostIp(), streamStage, closed -> { }, () -> { },
                    new ScreenInfoModel(Screen.getPrimary()));
            showInWindow(streamStage, List.of(view));
            return view;
        });
        // The native renderer's window opens later, in initNativeView; only its loading panel is FXML
        NativeRendererView nativeRendererView = onFxThread(() -> new NativeRendererView(console, console.getHostIp(),
                false, false, closed -> { }, () -> { }, () -> { }, new ScreenInfoModel(Screen.getPrimary())));

        // The code removes the loading panels from the roots and inserts the touch pad into the input layer
        assertSame(remoteView, remoteView.loadingPanel.getParent());
        // The native view's loading panel is still attached, just as the remote view's is.
        assertSame(nativeRendererView, nativeRendererView.loadingPanel.getParent());
        assertInstanceOf(TouchPad.class, remoteView.remoteInteractionContainer.getChildren().getFirst());
    }

    /** JavaFX numbers a gesture's touch points from 1, and a release event still counts the lifted point. */
    @Test
    void aOneFingerTapOnTheTouchPadIsAClickOfFinger1() throws Exception {
        List<String> calls = new ArrayList<>();
        // Records each listener call by method name and always returns null, which fits void
        // methods.
        TouchPadDataListener listener = (TouchPadDataListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TouchPadDataListener.class}, (proxy, method, args) -> calls.add(method.getName()) ? null : null);
        boolean pressedAfterTap = onFxThread(() -> {
            TouchPad touchPad = new TouchPad(listener, false);
            // A 400 by 200 pad puts the touch at 100,50 a quarter across and a quarter down,
            // inside the pad.
            touchPad.resize(400, 200);
            Event.fireEvent(touchPad, touch(touchPad, TouchEvent.TOUCH_PRESSED, TouchPoint.State.PRESSED));
            Event.fireEvent(touchPad, touch(touchPad, TouchEvent.TOUCH_RELEASED, TouchPoint.State.RELEASED));
            // Read on the FX thread, where the touch state lives.
            return touchPad.isTouchpadPressed();
        });
        // The tap must produce down, then click, then up, in that order.
        assertEquals(List.of("onFinger1Down", "onTouchPadClick", "onFinger1Up"), calls);
        assertFalse(pressedAfterTap);
    }

    private static TouchEvent touch(TouchPad touchPad, EventType<TouchEvent> type, TouchPoint.State state) {
        // Touch point id 1, the first point of a gesture.
        TouchPoint point = new TouchPoint(1, state, 100, 50, 100, 50, touchPad, null);
        // The release still carries the point and a count of 1.
        return new TouchEvent(type, point, List.of(point), 1, false, false, false, false);
    }
}
