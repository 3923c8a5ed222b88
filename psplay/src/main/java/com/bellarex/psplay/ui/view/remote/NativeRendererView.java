package com.bellarex.psplay.ui.view.remote;

import com.bellarex.placebo.ui.UiState;
import com.bellarex.psplay.Main;
import com.bellarex.psplay.audio.StreamVolumeController;
import com.bellarex.psplay.data.GameLaunchRequest;
import com.bellarex.psplay.gamepad.multiplayer.PadRosterSnapshot;
import com.bellarex.psplay.integration.StreamSessionExport;
import com.bellarex.psplay.launch.StreamExitOverride;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.preference.CustomSettingsModel;
import com.bellarex.psplay.preference.KeyboardPreferenceModel;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.RemotePreferenceModel;
import com.bellarex.psplay.preference.ScreenInfoModel;
import com.bellarex.psplay.preference.TokenModel;
import com.bellarex.psplay.preference.enumeration.Fps;
import com.bellarex.psplay.preference.enumeration.FrameGeneration;
import com.bellarex.psplay.preference.enumeration.FramePacingMode;
import com.bellarex.psplay.preference.enumeration.FsrUpscaling;
import com.bellarex.psplay.preference.enumeration.KeyboardGamepadKey;
import com.bellarex.psplay.preference.enumeration.MetalSuperResolution;
import com.bellarex.psplay.preference.enumeration.Resolution;
import com.bellarex.psplay.preference.enumeration.VideoFormat;
import com.bellarex.psplay.stats.StreamPerformanceOverlay;
import com.bellarex.psplay.system.LocalNetworkAccessHint;
import com.bellarex.psplay.ui.component.DotLoadingView;
import com.bellarex.psplay.ui.component.Keyboard;
import com.bellarex.psplay.ui.component.KeyboardTextField;
import com.bellarex.psplay.ui.component.RemotePlayBadge;
import com.bellarex.psplay.ui.focus.FocusManager;
import com.bellarex.psplay.ui.gamepad.TouchPadData;
import com.bellarex.psplay.ui.stream.CustomStreamWindowSize;
import com.bellarex.psplay.ui.stream.MainWindowStreamHost;
import com.bellarex.psplay.ui.stream.StreamHost;
import com.bellarex.psplay.ui.theme.ImagePreviewManager;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;
import com.bellarex.psplay.util.AppPathUtil;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.psplay.util.BrowserUtil;
import com.bellarex.psplay.util.GLFWKeyCodeConverter;
import com.bellarex.psplay.util.QrCodeUtil;
import com.bellarex.psplay.util.TextFieldUtil;
import com.bellarex.psplay.video.decoder.CodecType;
import com.bellarex.psplay.video.decoder.VideoRenderingType;
import com.bellarex.psplay.video.desktop.renderer.NativeRendererBackend;
import com.bellarex.psplay.video.desktop.renderer.PlayerPickerData;
import com.bellarex.psplay.video.desktop.renderer.RendererErrorEventHandler;
import com.bellarex.psplay.video.desktop.renderer.UiEventHandler;
import com.bellarex.psplay.video.desktop.renderer.d3d11.D3D11Context;
import com.bellarex.psplay.video.desktop.renderer.d3d11.D3D11RendererBackend;
import com.bellarex.psplay.video.desktop.renderer.d3d12.D3D12Context;
import com.bellarex.psplay.video.desktop.renderer.d3d12.D3D12RendererBackend;
import com.bellarex.psplay.video.desktop.renderer.d3d12.DlssModes;
import com.bellarex.psplay.video.desktop.renderer.d3d12.RtxVideoSupport;
import com.bellarex.psplay.video.desktop.renderer.metal.AppleVsrSupport;
import com.bellarex.psplay.video.desktop.renderer.metal.MetalRendererBackend;
import com.bellarex.psplay.video.desktop.renderer.overlay.TouchpadArea;
import com.bellarex.psplay.video.desktop.renderer.vulkan.VulkanRendererBackend;
import com.bellarex.psplay.video.desktop.window.RendererWindow;
import com.bellarex.psplay.video.desktop.window.RendererWindowEventListener;
import com.bellarex.psplay.video.desktop.window.RendererWindowKeyEventListener;
import com.bellarex.psplay.video.desktop.window.StreamWindowPlace;
import com.bellarex.psplay.video.pacing.FramePacingInfo;
import com.bellarex.remoteplay.connection.ErrorType;
import com.bellarex.remoteplay.connection.PSConnectionErrorInfo;
import com.bellarex.remoteplay.data.Client;
import com.bellarex.remoteplay.data.DeviceType;
import com.bellarex.remoteplay.registration.PSRegistrationModel;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Dimension2D;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.robot.Robot;
import javafx.util.Duration;

import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avutil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Implements both handler interfaces so each backend, which receives this instance twice in its
 * constructor, can report overlay buttons, touchpad fingers, player picker actions and rendering
 * failures back to this view.
 */
public class NativeRendererView extends StackPane implements FxmlView<RemoteViewModel>, UiEventHandler,
        RendererErrorEventHandler {

    /**
     * Created once in the constructor and never replaced; almost every handler in this class
     * forwards to it, and every subscribe call registers on it under a string event key.
     */
    private final RemoteViewModel remoteViewModel;
    /**
     * Derived from the registration through AppUtil.getConsoleId; it names the thumbnail file for
     * screenshots and the preview that the wrapped close handler reports as changed.
     */
    private final String consoleId;
     // Only set after a successful capture.
    private boolean requestedToMakeScreenshot = false;
    /**
     * Passed unchanged to RendererWindow when the window is created.
     */
    private final boolean fullScreen;
    /**
     * Besides going to RendererWindow, this makes both windowed size and place getters return
     * null, so no windowed geometry is reported for a borderless session.
     */
    private final boolean borderlessFullScreen;
    /**
     * Holds the wrapped handler from the constructor, not the caller's raw one; it is invoked from
     * the window's onDispose callback and from a failed onInit, not from disposeNativeRendererView
     * itself.
     */
    private final Consumer<NativeRendererView> closeHandler;
    /**
     * Run 500 ms after the first key frame, just after the loading panel is removed and before the
     * renderer window is made visible.
     */
    private final Runnable readyHandler;
    /**
     * Queued with Platform.runLater after the view has been disposed in the ON_PS_DISCONNECT
     * handler.
     */
    private final Runnable showDisconnectedMessageHandler;
    /**
     * Passed to RendererWindow when the window is created.
     */
    private final ScreenInfoModel screenInfoModel;
    private final PreferenceManager preferenceManager;
    /**
     * Target for every host dialog and for the on-screen keyboard of the PIN field; the private
     * constructor replaces a null value with the MainWindowStreamHost singleton.
     */
    private final StreamHost streamHost;
    /**
     * These FXML fields are filled by the FluentViewLoader call at the end of the constructor, so
     * they can be used from initNativeView onwards but not earlier in the constructor.
     */
    @FXML
    VBox loadingPanel;
    @FXML
    DotLoadingView dotLoadingView;
    @FXML
    Label connectionStatusLabel;
    @FXML
    Label additionalInfoLabel;
    @FXML
    Label cancelLabel;

    /**
     * Set once by disposeNativeRendererView and never cleared; volatile because it is read in
     * callbacks from the renderer window and the timer as well as on the JavaFX thread.
     */
    private volatile boolean viewDisposed;
    /**
     * Set by the ON_FIRST_I_FRAME handler; until then no screenshot is requested and video runtime
     * errors go to a host dialog instead of a native in-stream dialog.
     */
    private boolean firstIdrFrameReceived;
    /**
     * Created only when the prevent-screen-saver preference is on; cancelled in
     * disposeNativeRendererView together with its task.
     */
    private Timer screenWakeLockTimer;
    private TimerTask screenWakeLockTimerTask;
    /**
     * Created in initWakeLockWorkaround before the timer is scheduled, so the timer's
     * moveMouseByOnePixel calls find it set.
     */
    private Robot mouseRobot;
    /**
     * Null until initNativeRendererBackend runs; subscribers that may fire earlier or after a
     * failed init check it for null, while the window callbacks rely on it being set before the
     * window exists.
     */
    private NativeRendererBackend nativeRendererBackend;
    /**
     * Null until initNativeWindow assigns it, and stays null if backend creation threw first;
     * disposal and the window getters check for that.
     */
    private RendererWindow rendererWindow;
    /**
     * Set by initNativeView; null means the window opens at its default size without a stored
     * place.
     */
    private Dimension2D customWindowSize;
    /**
     * Starts as the preference's video format in initNativeRendererBackend and is advanced by each
     * aspect ratio cycle, so the next cycle continues from the format last applied rather than
     * from the preference.
     */
    private volatile VideoFormat sessionVideoFormat;
    /**
     * Records which mapped keys are currently down so that repeated press events send one press
     * and a release without a recorded press sends nothing; cleared when the window loses focus.
     */
    private final Set<KeyboardGamepadKey> pressedKeyboardKeys = new HashSet<>();
    /**
     * False until the first successful startAudioRecording; later mic toggles then pause or resume
     * instead of starting again, and a microphone thread error sets it back to false so the next
     * toggle starts afresh.
     */
    private volatile boolean audioRecordingStarted = false;
    /**
     * Set only in the ON_PS_DISCONNECT handler, before the view is disposed, so callers can tell a
     * console disconnect from a user close.
     */
    private boolean wasDisconnectedByPlayStation = false;
    /**
     * Set by onRenderingError and by an Error thrown during the window's onInit; a plain exception
     * in onInit sets it to false.
     */
    private boolean wasRendererError = false;
    /**
     * Set once by showDemoTimeOver; afterwards the demo dialog is not shown again and a close
     * request disposes directly instead of asking.
     */
    private boolean isDemoTimeOver = false;
    /**
     * Marks a not-streamable notice that arrived while the loading dots were still running; the
     * first key frame handler shows it and clears this flag, and ON_PS_STREAMABLE clears it too.
     */
    private boolean displayContentNotStreamable;
    /**
     * Names the native dialog currently on screen; it decides what the left and right dialog
     * buttons do, blocks error dialogs from replacing the quit dialog, and lets native dialog
     * input through only while it is not NONE.
     */
    private ShownNativeDialog shownNativeDialog = ShownNativeDialog.NONE;
    /*
     * Gamepad focus within the currently shown native dialog.
     */
    private NativeDialogFocus dialogFocus = NativeDialogFocus.opening(false, false);

    /**
     * The current five second timer that hides the not-streamable notice; a new notice stops and
     * replaces it, and stopNotStreamableTimeout sets it back to null.
     */
    private PauseTransition notStreamableTimeout;

    /**
     * Created only when the performance overlay preference is on, so disposal and
     * updateStreamPerformanceOverlay handle it as possibly null or stop it themselves.
     */
    private Timeline perfOverlayTicker;

    /*
     * How long the pad overlay stays up after a roster change.
     */
    private static final int PAD_OVERLAY_HOLD_MS = 3000;
    /*
     * The hold's state: written from both the window callback thread and the JavaFX thread.
     */
    private volatile boolean padOverlayHeldUp;
    /**
     * Created on the first roster change that has seats and then reused; playFromStart on each
     * later change restarts the full hold instead of adding to the remaining time.
     */
    private PauseTransition padOverlayHoldTimer;

    /**
     * Connects by IP address and uses the main window as stream host.
     */
    public NativeRendererView(PSRegistrationModel psRegistrationModel,
                              String psIpAddress,
                              boolean fullScreen,
                              boolean borderlessFullScreen,
                              Consumer<NativeRendererView> closeHandler,
                              Runnable readyHandler,
                              Runnable showDisconnectedMessageHandler,
                              ScreenInfoModel screenInfoModel) {
        this(psRegistrationModel, psIpAddress, fullScreen, borderlessFullScreen, closeHandler, readyHandler,
                showDisconnectedMessageHandler, screenInfoModel, MainWindowStreamHost.getInstance());
    }

    /**
     * Connects by IP address with the given stream host; the token and game launch slots of the
     * private constructor are passed as null.
     */
    public NativeRendererView(PSRegistrationModel psRegistrationModel,
                              String psIpAddress,
                              boolean fullScreen,
                              boolean borderlessFullScreen,
                              Consumer<NativeRendererView> closeHandler,
                              Runnable readyHandler,
                              Runnable showDisconnectedMessageHandler,
                              ScreenInfoModel screenInfoModel,
                              StreamHost streamHost) {
        this(psRegistrationModel, psIpAddress, null, null, fullScreen, borderlessFullScreen, closeHandler,
                readyHandler, showDisconnectedMessageHandler, screenInfoModel, streamHost);
    }

    /**
     * Connects with stored token info and uses the main window as stream host.
     */
    public NativeRendererView(PSRegistrationModel psRegistrationModel,
                              TokenModel.TokenInfo tokenInfo,
                              boolean fullScreen,
                              boolean borderlessFullScreen,
                              Consumer<NativeRendererView> closeHandler,
                              Runnable readyHandler,
                              Runnable showDisconnectedMessageHandler,
                              ScreenInfoModel screenInfoModel) {
        this(psRegistrationModel, tokenInfo, fullScreen, borderlessFullScreen, closeHandler, readyHandler,
                showDisconnectedMessageHandler, screenInfoModel, MainWindowStreamHost.getInstance());
    }

    /**
     * Connects with token info and the given host; the IP address and game launch slots are passed
     * as null.
     */
    public NativeRendererView(PSRegistrationModel psRegistrationModel,
                              TokenModel.TokenInfo tokenInfo,
                              boolean fullScreen,
                              boolean borderlessFullScreen,
                              Consumer<NativeRendererView> closeHandler,
                              Runnable readyHandler,
                              Runnable showDisconnectedMessageHandler,
                              ScreenInfoModel screenInfoModel,
                              StreamHost streamHost) {
        this(psRegistrationModel, null, tokenInfo, null, fullScreen, borderlessFullScreen, closeHandler, readyHandler,
                showDisconnectedMessageHandler, screenInfoModel, streamHost);
    }

    /**
     * Starts a game launch session and uses the main window as stream host.
     */
    public NativeRendererView(PSRegistrationModel psRegistrationModel,
                              GameLaunchRequest gameLaunchRequest,
                              boolean fullScreen,
                              boolean borderlessFullScreen,
                              Consumer<NativeRendererView> closeHandler,
                              Runnable readyHandler,
                              Runnable showDisconnectedMessageHandler,
                              ScreenInfoModel screenInfoModel) {
        this(psRegistrationModel, gameLaunchRequest, fullScreen, borderlessFullScreen, closeHandler, readyHandler,
                showDisconnectedMessageHandler, screenInfoModel, MainWindowStreamHost.getInstance());
    }

    /**
     * Starts a game launch session with the given host; the IP address and token slots are passed
     * as null.
     */
    public NativeRendererView(PSRegistrationModel psRegistrationModel,
                              GameLaunchRequest gameLaunchRequest,
                              boolean fullScreen,
                              boolean borderlessFullScreen,
                              Consumer<NativeRendererView> closeHandler,
                              Runnable readyHandler,
                              Runnable showDisconnectedMessageHandler,
                              ScreenInfoModel screenInfoModel,
                              StreamHost streamHost) {
        this(psRegistrationModel, null, null, gameLaunchRequest, fullScreen, borderlessFullScreen, closeHandler,
                readyHandler, showDisconnectedMessageHandler, screenInfoModel, streamHost);
    }

    /**
     * Chooses the view model constructor by precedence: a game launch request wins over token
     * info, which wins over the IP address, so the public constructors fill exactly one of these
     * and leave the others null.
     */
    private NativeRendererView(PSRegistrationModel psRegistrationModel,
                               String psIpAddress,
                               TokenModel.TokenInfo tokenInfo,
                               GameLaunchRequest gameLaunchRequest,
                               boolean fullScreen,
                               boolean borderlessFullScreen,
                               Consumer<NativeRendererView> closeHandler,
                               Runnable readyHandler,
                               Runnable showDisconnectedMessageHandler,
                               ScreenInfoModel screenInfoModel,
                               StreamHost streamHost) {
        this.streamHost = streamHost == null ? MainWindowStreamHost.getInstance() : streamHost;
        this.consoleId = AppUtil.getConsoleId(psRegistrationModel);
        this.fullScreen = fullScreen;
        this.borderlessFullScreen = borderlessFullScreen;
        // Wraps the caller's handler so a successful screenshot request is announced as a preview
        // change before the caller closes the view; the flag is read when the handler runs, not
        // when it is built.
        this.closeHandler = nativeRendererView -> {
            if (requestedToMakeScreenshot) {
                ImagePreviewManager.getInstance().notifyPreviewChanged(consoleId);
            }
            closeHandler.accept(nativeRendererView);
        };
        this.readyHandler = readyHandler;
        this.showDisconnectedMessageHandler = showDisconnectedMessageHandler;
        this.screenInfoModel = screenInfoModel;
        this.preferenceManager = PreferenceManager.getInstance();
        // Called by the view model for each decoded frame; it reads rendererWindow and
        // nativeRendererBackend without null checks and depends on the decoder being started from
        // initConnection, which runs in the window's onInit after both fields are assigned.
        Consumer<AVFrame> rendererCallback = avFrame -> {
            if (!rendererWindow.isWindowMinimized() && !rendererWindow.isWindowClosing()) {
                nativeRendererBackend.renderAVFrame(avFrame);
            } else {
                // window not visible: drop the frame
                avutil.av_frame_free(avFrame);
                // On the drop path the frame is freed here because it never reaches renderAVFrame,
                // and the backend's cleanup is called for each dropped frame.
                nativeRendererBackend.cleanup();
            }
        };
        if (gameLaunchRequest != null) {
            remoteViewModel = new RemoteViewModel(psRegistrationModel, gameLaunchRequest, rendererCallback, true);
        } else if (tokenInfo != null) {
            remoteViewModel = new RemoteViewModel(psRegistrationModel, tokenInfo, rendererCallback, true);
        } else {
            remoteViewModel = new RemoteViewModel(psRegistrationModel, psIpAddress, rendererCallback, true);
        }
        // Loads the FXML with this object as both code-behind and root, which injects the @FXML
        // fields and attaches the loaded nodes to this StackPane.
        FluentViewLoader.fxmlView(NativeRendererView.class).viewModel(remoteViewModel).codeBehind(this).root(this).load();
    }

    /**
     * The steps run in a fixed order: the backend must exist before the window because the window
     * takes its Vulkan pointer and display tracking flag and its onInit uses it, and the window
     * must exist before the keyboard listener is added and before the first key frame handler can
     * use it.
     */
    public void initNativeView(Dimension2D customWindowSize) {
        this.customWindowSize = customWindowSize;
        try {
            initLoadingPanel();
            initNativeRendererBackend();
            initNativeWindow();
            initVideoDecoderEventHandlers();
            initMicrophoneEventHandlers();
            initRemotePlayEventHandlers();
            initWakeLockWorkaround();
            initKeyboardEventHandler();
            initStreamPerformanceOverlay();
            initLightBarStripe();
            initJoinHint();
            initPadOverlay();
            initPlayerPicker();
            initNativeDialogNavigation();
        } catch (IllegalStateException e) {
            // Only IllegalStateException is caught; the steps after the failing one are skipped,
            // so their subscriptions are never registered, and the error dialog's OK button
            // disposes the view.
            Logger.error(e, "Could not initialize native view");
            showNativeInitError();
        }
    }

    /**
     * Ignored once the session has been established; only a session still connecting is disposed
     * from outside, without rest mode.
     */
    public void closeFromOutside() {
        if (remoteViewModel.hasSuccessfullyEstablishedSession()) {
            return;
        }
        disposeNativeRendererView();
    }

    public void disposeNativeRendererView() {
        disposeNativeRendererView(false);
    }
    /**
     * Runs at most once: viewDisposed is set before any teardown, so callbacks triggered during
     * teardown and later calls return at once. The backend is not disposed here; that happens in
     * the window's onDispose callback after disposeWindow.
     */
    public void disposeNativeRendererView(boolean putInRestMode) {
        if (viewDisposed) {
            return;
        }
        viewDisposed = true;
        // putInRestMode reaches the view model here; true only comes from the quit dialog's rest
        // mode switch or the go-to-sleep termination action.
        remoteViewModel.dispose(putInRestMode);
        StreamVolumeController.getInstance().dispose();
        dotLoadingView.stop();
        if (perfOverlayTicker != null) {
            perfOverlayTicker.stop();
        }
        if (screenWakeLockTimer != null) {
            screenWakeLockTimer.cancel();
        }
        if (screenWakeLockTimerTask != null) {
            screenWakeLockTimerTask.cancel();
        }
        // The window is null when backend creation failed before initNativeWindow ran.
        if (rendererWindow != null) {
            rendererWindow.disposeWindow();
        }
    }

    /**
     * Reports false when no window was created.
     */
    public boolean isWindowFullscreen() {
        if (rendererWindow == null) {
            return false;
        }
        return rendererWindow.isWindowFullscreen();
    }

    /*
     * The windowed size of the stream window at close; null without a window or in borderless
     * full screen mode.
     */
    public Dimension2D getWindowedStreamWindowSize() {
        if (rendererWindow == null || borderlessFullScreen) {
            return null;
        }
        return rendererWindow.getWindowedSizeAtClose();
    }

    /*
     * The windowed place of the stream window at close; null without a window or in borderless
     * full screen mode.
     */
    @Nullable
    public StreamWindowPlace getWindowedStreamWindowPlace() {
        if (rendererWindow == null || borderlessFullScreen) {
            return null;
        }
        return rendererWindow.getWindowedPlaceAtClose();
    }

    public boolean wasDisconnectedByPlayStation() {
        return wasDisconnectedByPlayStation;
    }

    /**
     * Delegates to the view model; closeFromOutside and the quit dialog use the same check.
     */
    public boolean hasEstablishedSession() {
        return remoteViewModel.hasSuccessfullyEstablishedSession();
    }

    /**
     * True after onRenderingError, or after an Error (not an Exception) was thrown while
     * initializing the renderer in onInit.
     */
    public boolean wasRendererError() {
        return wasRendererError;
    }

    /**
     * Each touchpad callback below drops the event once the view is disposed and otherwise
     * forwards it; second-finger events go to the view model's onSecondTouch methods.
     */
    @Override
    public void onFinger1Down(TouchPadData touchPadData) {
        if (viewDisposed) {
            return;
        }
        remoteViewModel.onFinger1Down(touchPadData);
    }

    @Override
    public void onFinger2Down(TouchPadData touchPadData) {
        if (viewDisposed) {
            return;
        }
        remoteViewModel.onSecondTouchDown(touchPadData);
    }

    @Override
    public void onFinger1Up(TouchPadData touchPadData) {
        if (viewDisposed) {
            return;
        }
        remoteViewModel.onFinger1Up(touchPadData);
    }

    @Override
    public void onFinger2Up(TouchPadData touchPadData) {
        if (viewDisposed) {
            return;
        }
        remoteViewModel.onSecondTouchUp(touchPadData);
    }

    @Override
    public void onFinger1Moved(TouchPadData touchPadData) {
        if (viewDisposed) {
            return;
        }
        remoteViewModel.onFinger1Moved(touchPadData);
    }

    @Override
    public void onFinger2Moved(TouchPadData touchPadData) {
        if (viewDisposed) {
            return;
        }
        remoteViewModel.onSecondTouchMoved(touchPadData);
    }

    @Override
    public void onTouchPadClick(TouchPadData touchPadData) {
        if (viewDisposed) {
            return;
        }
        remoteViewModel.onTouchPadClick(touchPadData);
    }

    /**
     * Overlay button callbacks from the backend pass through the disposed check before the shared
     * press and release handlers run.
     */
    @Override
    public void handleButtonPress(UiState.UiButton button) {
        if (viewDisposed) {
            return;
        }
        handleButtonPressEvent(button);
    }

    @Override
    public void handleButtonRelease(UiState.UiButton button) {
        if (viewDisposed) {
            return;
        }
        handleButtonReleaseEvent(button);
    }

    /**
     * Player picker callbacks carry the tile index chosen or focused in the backend's picker and
     * are forwarded unchanged.
     */
    @Override
    public void onPlayerPickerFocus(int tile) {
        if (viewDisposed) {
            return;
        }
        remoteViewModel.onPlayerPickerFocus(tile);
    }

    @Override
    public void onPlayerPickerChoose(int tile) {
        if (viewDisposed) {
            return;
        }
        remoteViewModel.onPlayerPickerChoose(tile);
    }

    @Override
    public void onPlayerPickerCancel() {
        if (viewDisposed) {
            return;
        }
        remoteViewModel.onPlayerPickerCancel();
    }

    @Override
    public void onPlayerPickerBack() {
        if (viewDisposed) {
            return;
        }
        remoteViewModel.onPlayerPickerBack();
    }

    /**
     * No disposed check is needed before disposal because disposeNativeRendererView returns early
     * on a second call; the error flag is still set even if the view was already disposed.
     */
    @Override
    public void onRenderingError() {
        wasRendererError = true;
        disposeNativeRendererView(false);
    }

    // the numbers are the remote button bit masks
    private void handleButtonPressEvent(UiState.UiButton button) {
        // Only these six buttons react on press; volume buttons pass their direction here and
        // share one release call, while the microphone, aspect, fullscreen, close and dialog
        // buttons act on release only.
        switch (button) {
            case SHARE_BUTTON -> remoteViewModel.onRemoteButtonPress(8192);
            case PS_BUTTON -> remoteViewModel.onRemoteButtonPress(32768);
            case OPTIONS_BUTTON -> remoteViewModel.onRemoteButtonPress(4096);
            case TOUCHPAD_BUTTON -> remoteViewModel.onRemoteButtonPress(16384);
            case VOLUME_DOWN_BUTTON -> StreamVolumeController.getInstance().press(StreamVolumeController.Direction.DOWN);
            case VOLUME_UP_BUTTON -> StreamVolumeController.getInstance().press(StreamVolumeController.Direction.UP);
        }
    }

    /**
     * Also reached from native dialog input, where CONFIRM and CANCEL are turned into a release of
     * the focused or way-out dialog button, so gamepad steering and clicks share the same outcome.
     */
    private void handleButtonReleaseEvent(UiState.UiButton button) {
        switch (button) {
            case SHARE_BUTTON -> remoteViewModel.onRemoteButtonRelease(8192);
            case PS_BUTTON -> remoteViewModel.onRemoteButtonRelease(32768);
            case OPTIONS_BUTTON -> remoteViewModel.onRemoteButtonRelease(4096);
            case TOUCHPAD_BUTTON -> remoteViewModel.onRemoteButtonRelease(16384);
            case VOLUME_DOWN_BUTTON, VOLUME_UP_BUTTON -> StreamVolumeController.getInstance().release();
            case MIC_BUTTON -> handleAudioRecordingEvent();
            case ASPECT_BUTTON -> handleAspectRatioCycleEvent();
            case FULLSCREEN_BUTTON -> rendererWindow.toggleFullscreen();
            case CLOSE_BUTTON -> handleTermination();
            // The left button exists only on the quit dialog, where it cancels: the native dialog
            // is hidden and the stream continues. For other dialog states only the state is reset,
            // and with no dialog shown the click does nothing.
            case DIALOG_BUTTON_LEFT -> {
                if (shownNativeDialog == ShownNativeDialog.NONE) {
                    return;
                }
                if (shownNativeDialog == ShownNativeDialog.QUIT) {
                    nativeRendererBackend.hideDialog();
                }
                shownNativeDialog = ShownNativeDialog.NONE;
                endNativeDialogNavigation();
            }
            // Right confirms: a streaming error dialog is hidden and the stream continues, the
            // demo-over dialog closes the view, and the quit dialog closes it with rest mode taken
            // from the backend's switch state when the queued task runs.
            case DIALOG_BUTTON_RIGHT -> {
                if (shownNativeDialog == ShownNativeDialog.NONE) {
                    return;
                }
                if (shownNativeDialog == ShownNativeDialog.STREAMING_ERROR) {
                    nativeRendererBackend.hideDialog();
                } else if (shownNativeDialog == ShownNativeDialog.DEMO_OVER) {
                    Platform.runLater(this::disposeNativeRendererView);
                } else if (shownNativeDialog == ShownNativeDialog.QUIT) {
                    Platform.runLater(() -> disposeNativeRendererView(nativeRendererBackend.shouldPutConsoleToSleep()));
                }
                // The dialog state and steering are reset at once, before the queued disposal
                // runs, so further dialog input is ignored meanwhile.
                shownNativeDialog = ShownNativeDialog.NONE;
                endNativeDialogNavigation();
            }
        }
    }

    /**
     * Does nothing before the backend exists; otherwise the next format from
     * VideoFormat.nextInUiCycle is stored in the field and applied, so repeated presses walk
     * through the cycle.
     */
    private void handleAspectRatioCycleEvent() {
        if (nativeRendererBackend == null) {
            return;
        }
        sessionVideoFormat = VideoFormat.nextInUiCycle(sessionVideoFormat);
        nativeRendererBackend.setVideoFormat(sessionVideoFormat);
    }

    /**
     * The first toggle tries to start recording and only marks it started and lights the mic
     * button when the view model reports success; later toggles flip between pause and resume
     * using the backend's mic button state as the current state.
     */
    private void handleAudioRecordingEvent() {
        if (audioRecordingStarted) {
            if (nativeRendererBackend.isMicEnabled()) {
                nativeRendererBackend.setMicButtonState(false);
                remoteViewModel.pauseAudioRecording();
            } else {
                nativeRendererBackend.setMicButtonState(true);
                remoteViewModel.resumeAudioRecording();
            }
        } else {
            boolean result = remoteViewModel.startAudioRecording();
            if (result) {
                audioRecordingStarted = true;
                nativeRendererBackend.setMicButtonState(true);
            }
        }
    }

    /**
     * Keeps the screen awake by nudging the cursor and putting it back: from (100, 200) it moves
     * to (101, 201), then (99, 199), then back to (100, 200), so the net move is zero.
     */
    private void moveMouseByOnePixel() {
        // skip while a mouse button is held down in the stream window
        if (rendererWindow != null && rendererWindow.isMouseDown()) {
            return;
        }
        // The JavaFX Robot must be used on the JavaFX application thread, which is why the timer
        // task queues this method with Platform.runLater.
        Point2D mousePosition = mouseRobot.getMousePosition();
        // mark the following cursor moves as synthetic
        if (rendererWindow != null) {
            // Announced before the three moves so the window can tell these synthetic moves apart
            // from real mouse input.
            rendererWindow.expectSyntheticCursorMove();
        }
        mouseRobot.mouseMove(mousePosition.getX() + 1, mousePosition.getY() + 1);
        mouseRobot.mouseMove(mousePosition.getX() - 1, mousePosition.getY() - 1);
        mouseRobot.mouseMove(mousePosition.getX(), mousePosition.getY());
    }

    /**
     * The disabled flag and both mappings are captured when the listener is added, so preference
     * changes made during the stream are not seen. A key that appears in both mappings fires both
     * mapped actions for the same event.
     */
    private void handleNativeKey(int glfwKeyCode, int scancode, boolean pressed, boolean allKeyboardInputsDisabled,
                                 Map<KeyboardGamepadKey, KeyboardPreferenceModel.MappingValue> keyboardMapping,
                                 Map<KeyboardGamepadKey, KeyboardPreferenceModel.MappingValue> streamActionMapping) {
        if (allKeyboardInputsDisabled || viewDisposed) {
            return;
        }
        // The GLFW key code and scancode become a JavaFX key code plus text, which is the form the
        // mapping lookup compares against.
        GLFWKeyCodeConverter.Conversion conversion = GLFWKeyCodeConverter.toJavaFxKey(glfwKeyCode, scancode);
        // both mappings are checked against the same event
        handleMappedKey(getKeyboardGamepadKey(conversion.keyCode(), conversion.text(), keyboardMapping),
                pressed);
        handleMappedKey(getKeyboardGamepadKey(conversion.keyCode(), conversion.text(), streamActionMapping),
                pressed);
    }

    /**
     * Filters key repeat and stray releases: pressing the same key twice and releasing it once
     * sends one press and one release, and a release whose press was not seen, for example one
     * before focus, sends nothing.
     */
    private void handleMappedKey(@Nullable KeyboardGamepadKey keyboardGamepadKey, boolean pressed) {
        if (keyboardGamepadKey == null) {
            return;
        }
        if (pressed) {
            if (pressedKeyboardKeys.contains(keyboardGamepadKey)) {
                return;
            }
            pressedKeyboardKeys.add(keyboardGamepadKey);
            remoteViewModel.onKeyboardButtonPress(keyboardGamepadKey);
        } else {
            if (!pressedKeyboardKeys.contains(keyboardGamepadKey)) {
                return;
            }
            pressedKeyboardKeys.remove(keyboardGamepadKey);
            remoteViewModel.onKeyboardButtonRelease(keyboardGamepadKey);
        }
    }

    /**
     * A key not found in the mapping yields null, which handleMappedKey ignores.
     */
    private static KeyboardGamepadKey getKeyboardGamepadKey(KeyCode code, String text,
                                                            Map<KeyboardGamepadKey, KeyboardPreferenceModel.MappingValue> keyboardMapping) {
        return KeyboardPreferenceModel.findMappedKey(keyboardMapping, code, text);
    }

    /**
     * Builds and shows the PIN dialog; the pin property is cleared first so a retry starts with an
     * empty field. With showPinIncorrect set, an error label goes above the field and the dialog
     * appears after a one second pause.
     */
    private void showLoginPinDialog(boolean showPinIncorrect) {
        remoteViewModel.pinStringProperty().setValue("");
        List<DialogDataTrampoline.FocusableElement> focusableElements = new ArrayList<>();
        VBox pinContainer = new VBox();
        pinContainer.setAlignment(Pos.CENTER);
        pinContainer.getStyleClass().add("pinContainer");
        KeyboardTextField pinTextField = new KeyboardTextField(streamHost.keyboardTarget());
        pinTextField.setKeyboardType(Keyboard.KeyboardType.NUMPAD);
        pinTextField.getStyleClass().add("pinTextField");
        // Limits input to four characters matching the digits-only pattern, so the field cannot
        // hold more than a complete PIN.
        pinTextField.setTextFormatter(() -> TextFieldUtil.buildLengthLimitAndNumbersOnlyTextFormatter(4, "\\d+"));
        pinTextField.setPromptText(LocalizationManager.getString("pin"));
        // The bidirectional binding lets the view model see the typed digits; handlePinInput and
        // the cancel button unbind it once the dialog is done.
        pinTextField.textProperty().bindBidirectional(remoteViewModel.pinStringProperty());
        pinTextField.textProperty().addListener((observable, oldValue, newValue) -> {
            // A fourth digit submits at once only while the on-screen keyboard is hidden; with the
            // keyboard open, submission comes from the OK button or the view model's enter
            // callback.
            if (newValue.length() == 4 && pinTextField.isKeyboardInvisible()) {
                // a complete pin closes the dialog and is submitted right away
                streamHost.hideDialog();
                // The TextField is taken now and handed to a queued task, so submission runs after
                // the current text change has finished.
                TextField pin = pinTextField.getTextField();
                Platform.runLater(() -> handlePinInput(pin));
            }
        });
        if (showPinIncorrect) {
            Label errorLabel = new Label(LocalizationManager.getString("pinWrong"));
            errorLabel.getStyleClass().add("errorLabel");
            pinContainer.getChildren().add(errorLabel);
        }
        pinContainer.getChildren().add(pinTextField);
        // The focusable element opens the numeric on-screen keyboard when a key event reaches it.
        DialogDataTrampoline.FocusableElement focusableElement = new DialogDataTrampoline.FocusableElement(
                pinTextField.getTextField(),
                keyEvent -> pinTextField.showKeyboard(),
                true, false);
        focusableElements.add(focusableElement);
        // dialog button data
        DialogDataTrampoline.DialogData pinDialogData = getPinDialogData(pinTextField.getTextField());
        // Places the PIN container centered in the dialog, with the field as its single focusable
        // element.
        DialogDataTrampoline.DialogElementData pinElementData = new DialogDataTrampoline.DialogElementData(pinContainer,
                Pos.CENTER, focusableElements);
        // show dialog
        if (showPinIncorrect) {
            // short pause before the dialog is shown again
            PauseTransition pause = getPinDialogPauseTransition(pinTextField, pinDialogData, pinElementData);
            pause.play();
        } else {
            // Without the error case the dialog opens at once and the view model is told it is
            // open, together with an enter callback that hides it and submits, the same as a
            // completed PIN.
            streamHost.showDialog(pinDialogData, pinElementData);
            remoteViewModel.setIsPinDialogOpen(true);
            remoteViewModel.setPinEnterCallback(() -> {
                streamHost.hideDialog();
                handlePinInput(pinTextField.getTextField());
            });
        }
    }

    /**
     * The one second pause re-checks the view model before showing the dialog again, so a session
     * disposed during the pause does not reopen the PIN dialog.
     */
    @NotNull
    private PauseTransition getPinDialogPauseTransition(KeyboardTextField pinTextField, DialogDataTrampoline.DialogData pinDialogData, DialogDataTrampoline.DialogElementData pinElementData) {
        PauseTransition pause = new PauseTransition(Duration.millis(1000));
        pause.setOnFinished(actionEvent -> {
            if (remoteViewModel.isDisposed()) {
                return;
            }
            streamHost.showDialog(pinDialogData, pinElementData);
            remoteViewModel.setIsPinDialogOpen(true);
            remoteViewModel.setPinEnterCallback(() -> {
                streamHost.hideDialog();
                handlePinInput(pinTextField.getTextField());
            });
        });
        return pause;
    }

    /**
     * OK submits the typed PIN; cancel unregisters the dialog from the view model, unbinds the
     * field and disposes the whole view instead of just closing the dialog.
     */
    @NotNull
    private DialogDataTrampoline.DialogData getPinDialogData(TextField pinTextField) {
        return new DialogDataTrampoline.DialogData(
                "pinTitle",
                "pinHint",
                false,
                new DialogDataTrampoline.DialogData.DialogButtonData("ok", () -> handlePinInput(pinTextField)),
                new DialogDataTrampoline.DialogData.DialogButtonData("cancel", () -> {
                    remoteViewModel.setIsPinDialogOpen(false);
                    remoteViewModel.setPinEnterCallback(null);
                    pinTextField.textProperty().unbindBidirectional(remoteViewModel.pinStringProperty());
                    disposeNativeRendererView();
                }),
                new String[0],
                new String[0],
                DialogDataTrampoline.DialogData.DialogHeight.STANDARD);
    }

    /**
     * Ignores anything but a four character string that AppUtil accepts as a positive integer, for
     * example "123" returns early and leaves the dialog state unchanged. On success the dialog is
     * unregistered and unbound before the captured PIN is sent in a queued task.
     */
    private void handlePinInput(TextField pinTextField) {
        String pin = pinTextField.getText();
        if (pin.length() != 4) {
            return;
        }
        if (!AppUtil.isPositiveInteger(pin)) {
            return;
        }
        remoteViewModel.setIsPinDialogOpen(false);
        remoteViewModel.setPinEnterCallback(null);
        // Unbinding before sending keeps later edits of this field from changing the view model's
        // pin property.
        pinTextField.textProperty().unbindBidirectional(remoteViewModel.pinStringProperty());
        Platform.runLater(() -> remoteViewModel.sendPin(pin));
    }

    /**
     * Names the console type in the summary, taking PS5 or PS4 from the view model; OK disposes
     * the view.
     */
    private void showLoginNotPossible() {
        DeviceType deviceType = remoteViewModel.isPS5() ? DeviceType.PS5 : DeviceType.PS4;
        streamHost.showDialog(
                new DialogDataTrampoline.DialogData(
                        "couldNotLoginTitle",
                        "couldNotLogin",
                        false,
                        new DialogDataTrampoline.DialogData.DialogButtonData("ok", this::disposeNativeRendererView),
                        null,
                        new String[0],
                        new String[]{deviceType.toString()},
                        DialogDataTrampoline.DialogData.DialogHeight.SMALL
                ));
    }

        /**
         * Shown when no locally registered PS5 was found; OK disposes the view.
         */
        private void showNoLocalRegisteredPS5ConsoleFound() {
        streamHost.showDialog(
                new DialogDataTrampoline.DialogData(
                        "noPsConsoleFoundTitle",
                        "noPs5ConsolesFoundSummary",
                        false,
                        new DialogDataTrampoline.DialogData.DialogButtonData("ok", this::disposeNativeRendererView),
                        null,
                        new String[0],
                        new String[0],
                        DialogDataTrampoline.DialogData.DialogHeight.STANDARD
                ));
    }

    /**
     * Both buttons end the stream; the refresh button additionally asks the host to open profile
     * editing after the stream and is left out when the host has no main window.
     */
    private void showPsnCredentialsExpired() {
        // the refresh button is only offered when there is a main window to edit the profiles in
        DialogDataTrampoline.DialogData.DialogButtonData refreshButton = streamHost.hasMainWindow()
                ? new DialogDataTrampoline.DialogData.DialogButtonData("refreshPsnTokens", () -> {
                        streamHost.requestEditProfilesAfterStream();
                        disposeNativeRendererView();
                    })
                : null;
        streamHost.showDialog(
                new DialogDataTrampoline.DialogData(
                        "psnCredentialsExpiredTitle",
                        "psnCredentialsExpiredSummary",
                        false,
                        new DialogDataTrampoline.DialogData.DialogButtonData("ok", this::disposeNativeRendererView),
                        refreshButton,
                        new String[0],
                        new String[0],
                        DialogDataTrampoline.DialogData.DialogHeight.STANDARD
                ));
    }

    /**
     * Shown when a game launch could not find its console; OK disposes the view.
     */
    private void showGameLaunchConsoleNotFound() {
        streamHost.showDialog(
                new DialogDataTrampoline.DialogData(
                        "gameLaunchConsoleNotFoundTitle",
                        "gameLaunchConsoleNotFoundSummary",
                        false,
                        new DialogDataTrampoline.DialogData.DialogButtonData("ok", this::disposeNativeRendererView),
                        null,
                        new String[0],
                        new String[0],
                        DialogDataTrampoline.DialogData.DialogHeight.STANDARD
                ));
    }

    /**
     * Uses payload[0] as the game name when it is a non-blank String; a null or empty payload, a
     * non-String such as 42, or a blank name like "   " all fall back to the unnamed-game text.
     */
    private static String getGameLaunchStartingText(Object[] payload) {
        String gameName = payload == null || payload.length == 0 || !(payload[0] instanceof String name)
                ? null
                : name;
        if (gameName == null || gameName.isBlank()) {
            return LocalizationManager.getString("gameLaunchStartingUnnamedGame");
        }
        return LocalizationManager.getString("gameLaunchStartingGame", new String[]{gameName});
    }

    /**
     * Shown when initNativeView caught an IllegalStateException; OK disposes the view.
     */
    private void showNativeInitError() {
        streamHost.showDialog(
                new DialogDataTrampoline.DialogData(
                        "renderInitErrorTitle",
                        "renderInitErrorSummary",
                        false,
                        new DialogDataTrampoline.DialogData.DialogButtonData("ok", this::disposeNativeRendererView),
                        null,
                        new String[0],
                        new String[0],
                        DialogDataTrampoline.DialogData.DialogHeight.STANDARD
                ));
    }

    private void showVideoDecoderInitError() {
        showFatalVideoStreamError("videoDecoderErrorTitle", "videoDecoderInitErrorSummary");
    }

    /**
     * A fatal host dialog whose OK disposes the view; used for decoder init errors and missing key
     * frames, unlike showVideoStreamError, whose host dialog leaves the stream running.
     */
    private void showFatalVideoStreamError(String titleKey, String summaryKey) {
        streamHost.showDialog(
                new DialogDataTrampoline.DialogData(
                        titleKey,
                        summaryKey,
                        false,
                        new DialogDataTrampoline.DialogData.DialogButtonData("ok", this::disposeNativeRendererView),
                        null,
                        new String[0],
                        new String[0],
                        DialogDataTrampoline.DialogData.DialogHeight.STANDARD
                ));
    }

    /**
     * Lists discovered PS5 consoles for the user to pick; clients without a DUID are skipped, so
     * with no usable client the dialog only offers cancel, which disposes the view.
     */
    private void showMultiplePS5ConsolesFound(List<Client> clients) {
        VBox psDiscoveryContainer = new VBox();
        psDiscoveryContainer.setSpacing(10);
        psDiscoveryContainer.setAlignment(Pos.CENTER);
        psDiscoveryContainer.getStyleClass().add("discoveryContainer");
        List<DialogDataTrampoline.FocusableElement> focusableElements = new ArrayList<>();
        for (Client client : clients) {
            if (client.getDuid() == null || client.getDuid().isEmpty()) {
                continue;
            }
            HBox discoverModuleElement = new HBox();
            discoverModuleElement.setFocusTraversable(true);
            discoverModuleElement.getStyleClass().add("discoverModuleElement");
            Label label = new Label(client.toString());
            label.getStyleClass().add("discoverModuleElementLabel");
            discoverModuleElement.getChildren().add(label);
            psDiscoveryContainer.getChildren().add(discoverModuleElement);
            // Mouse click, Enter and the dialog's focusable element all do the same thing: hide
            // the dialog and connect to this client.
            FocusManager.getInstance().setOnClickAndEnterListener(discoverModuleElement, mouseEvent -> {
                        streamHost.hideDialog();
                        remoteViewModel.startPS5RemoteConnection(client);
                    }, keyEvent -> {
                        streamHost.hideDialog();
                        remoteViewModel.startPS5RemoteConnection(client);
                    }
            );
            // Focus is requested in a queued task after a mouse press, so the pressed row gets
            // focus once the press itself has been handled.
            discoverModuleElement.setOnMousePressed(mouseEvent -> Platform.runLater(discoverModuleElement::requestFocus));
            DialogDataTrampoline.FocusableElement focusableElement = new DialogDataTrampoline.FocusableElement(
                    discoverModuleElement,
                    keyEvent -> {
                        streamHost.hideDialog();
                        remoteViewModel.startPS5RemoteConnection(client);
                    },
                    true);
            focusableElements.add(focusableElement);
        }
        streamHost.showDialog(
                new DialogDataTrampoline.DialogData(
                        "multiplePSConsolesFoundTitle",
                        "multiplePSConsolesFound",
                        false,
                        new DialogDataTrampoline.DialogData.DialogButtonData("cancel", this::disposeNativeRendererView),
                        null,
                        DialogDataTrampoline.DialogData.DialogHeight.LARGE
                ),
                new DialogDataTrampoline.DialogElementData(
                        psDiscoveryContainer,
                        Pos.CENTER,
                        focusableElements
                )
        );
    }

    /**
     * Chooses the connection error dialog: a local network privacy refusal gets its own dialog
     * first, then the raw additional info is matched against one special value, then the error
     * type selects the PS4 or hole punch dialogs, and anything else gets the generic dialog.
     */
    private void showConnectionError(PSConnectionErrorInfo psConnectionErrorInfo) {
        // local network access refused by the system gets its own dialog
        if (remoteViewModel.isRefusedByLocalNetworkPrivacy(psConnectionErrorInfo)) {
            streamHost.showDialog(
                    LocalNetworkAccessHint.blockedDialog(this::disposeNativeRendererView));
            return;
        }
        DeviceType deviceType = remoteViewModel.isPS5() ? DeviceType.PS5 : DeviceType.PS4;
        // The raw additional info is turned into readable text for this device type; the raw value
        // is kept for the comparison below.
        String additionalErrorInfo = AppUtil.getTextForResponseCode(psConnectionErrorInfo.getAdditionalInfo(), deviceType);
        // With an error code the message becomes code plus text: code 5 with text T yields "5. T"
        // passed into the localized errorCode string; code -1 leaves just T.
        String additionalErrorMessage = psConnectionErrorInfo.getErrorCode() != -1
                ? LocalizationManager.getString("errorCode", new String[]{Integer.toString(psConnectionErrorInfo.getErrorCode()).concat(". ").concat(additionalErrorInfo)})
                : additionalErrorInfo;
        // Compared against the raw additional info, not the translated text, so this branch does
        // not depend on the UI language.
        if ("0xGET_SESSION_IO_EXCEPTION".equals(psConnectionErrorInfo.getAdditionalInfo())) {
            streamHost.showDialog(
                    new DialogDataTrampoline.DialogData(
                            "connectionErrorOccurredTitle",
                            "connectionErrorIoExceptionOccurred",
                            false,
                            new DialogDataTrampoline.DialogData.DialogButtonData("ok", this::disposeNativeRendererView),
                            new DialogDataTrampoline.DialogData.DialogButtonData("open", () -> {
                                disposeNativeRendererView();
                                BrowserUtil.openUrlInDefaultBrowser("https://docs.example/help/index#line5");
                            }),
                            new String[0],
                            new String[]{DeviceType.getUpperCaseStringValue(deviceType), additionalErrorMessage},
                            DialogDataTrampoline.DialogData.DialogHeight.LARGE
                    ));
        } else if (Objects.equals(ErrorType.PLAYSTATION_4_NOT_REGISTERED_LOCALLY, psConnectionErrorInfo.getErrorType())) {
            showNoLocalRegisteredPS4ConsoleFound();
        } else if (Objects.equals(ErrorType.HOLE_PUNCH_NOT_SUCCESSFUL, psConnectionErrorInfo.getErrorType())) {
            showHolePunchNotSuccessful(additionalErrorInfo);
        } else {
            streamHost.showDialog(
                    new DialogDataTrampoline.DialogData(
                            "connectionErrorOccurredTitle",
                            "connectionErrorOccurred",
                            false,
                            new DialogDataTrampoline.DialogData.DialogButtonData("ok", this::disposeNativeRendererView),
                            new DialogDataTrampoline.DialogData.DialogButtonData("open", () -> {
                                disposeNativeRendererView();
                                BrowserUtil.openUrlInDefaultBrowser("https://docs.example/help/index#line5");
                            }),
                            new String[0],
                            new String[]{
                                    DeviceType.getUpperCaseStringValue(deviceType),
                                    psConnectionErrorInfo.getErrorType().toString(),
                                    additionalErrorMessage
                            },
                            DialogDataTrampoline.DialogData.DialogHeight.STANDARD
                    ));
        }
    }

    /**
     * Shown for the PS4-not-registered error type; OK disposes the view.
     */
    private void showNoLocalRegisteredPS4ConsoleFound() {
        streamHost.showDialog(
                new DialogDataTrampoline.DialogData(
                        "noPsConsoleFoundTitle",
                        "noPs4ConsolesFoundSummary",
                        false,
                        new DialogDataTrampoline.DialogData.DialogButtonData("ok", this::disposeNativeRendererView),
                        null,
                        DialogDataTrampoline.DialogData.DialogHeight.STANDARD
                ));
    }

    /**
     * The summary argument is empty when there is no extra info; otherwise two line breaks are
     * prepended, so info X is passed as a blank line followed by X.
     */
    private void showHolePunchNotSuccessful(String additionalErrorInfo) {
        String message = "";
        if (additionalErrorInfo != null && !additionalErrorInfo.isEmpty()) {
            message = message.concat("\n\n").concat(additionalErrorInfo);
        }
        streamHost.showDialog(
                new DialogDataTrampoline.DialogData(
                        "holePunchNotSuccessfulTitle",
                        "holePunchNotSuccessfulSummary",
                        false,
                        new DialogDataTrampoline.DialogData.DialogButtonData("ok", this::disposeNativeRendererView),
                        null,
                        new String[0],
                        new String[]{message},
                        DialogDataTrampoline.DialogData.DialogHeight.STANDARD
                ));
    }

    /**
     * Shown when a remote connection timed out; OK disposes the view.
     */
    private void showRemoteConnectionTimeoutError() {
        streamHost.showDialog(
                new DialogDataTrampoline.DialogData(
                        "remoteConnectionTimeoutTitle",
                        "remoteConnectionTimeoutSummary",
                        false,
                        new DialogDataTrampoline.DialogData.DialogButtonData("ok", this::disposeNativeRendererView),
                        null,
                        new String[0],
                        new String[0],
                        DialogDataTrampoline.DialogData.DialogHeight.STANDARD
                ));
    }

    /**
     * Errors during the stream are drawn as a native dialog in the stream window; while the quit
     * dialog is up they are dropped so the user's quit choice is not replaced.
     */
    private void showRuntimeStreamError(PSConnectionErrorInfo psConnectionErrorInfo) {
        if (shownNativeDialog == ShownNativeDialog.QUIT) {
            return;
        }
        shownNativeDialog = ShownNativeDialog.STREAMING_ERROR;
        ErrorType errorType = psConnectionErrorInfo.getErrorType();
        String additionalInfo = psConnectionErrorInfo.getAdditionalInfo();
        // The backend decides whether native dialogs use the default locale, so title, text and
        // button are all fetched with the same choice.
        boolean useDefaultLocale = nativeRendererBackend.useDefaultLocaleRendering();
        String title = LocalizationManager.getString("streamingErrorOccurredTitle", useDefaultLocale);
        // Line breaks are flattened because the native dialog takes the text as one run; the error
        // type and additional info fill the placeholders.
        String text = removeNewLinesAndDoubleSpaces(
                LocalizationManager.getString("streamingErrorOccurred", useDefaultLocale, new String[]{errorType.toString(), additionalInfo})
        );
        String rightPopupButtonText = LocalizationManager.getString("ok", useDefaultLocale);
        // An open player picker is cancelled before the dialog is drawn, and steering starts with
        // a single right button and no switch.
        remoteViewModel.cancelPlayerPickerForDialog();
        nativeRendererBackend.showStandardDialogData(title, text, "", rightPopupButtonText);
        beginNativeDialogNavigation(false, false);
    }

    private void showVideoStreamError(String titleKey, String summaryKey) {
        // once the stream is on screen the error is drawn as a native dialog, before that in the host
        if (firstIdrFrameReceived) {
            if (shownNativeDialog == ShownNativeDialog.QUIT) {
                return;
            }
            shownNativeDialog = ShownNativeDialog.STREAMING_ERROR;
            boolean useDefaultLocale = nativeRendererBackend.useDefaultLocaleRendering();
            String title = LocalizationManager.getString(titleKey, useDefaultLocale);
            String text = removeNewLinesAndDoubleSpaces(LocalizationManager.getString(summaryKey, useDefaultLocale, new String[0]));
            String rightPopupButtonText = LocalizationManager.getString("ok", useDefaultLocale);
            remoteViewModel.cancelPlayerPickerForDialog();
            nativeRendererBackend.showStandardDialogData(title, text, "", rightPopupButtonText);
            beginNativeDialogNavigation(false, false);
        } else {
            // Before the first key frame the error goes to a host dialog whose OK only closes it;
            // the session is not disposed here.
            streamHost.showDialog(
                    new DialogDataTrampoline.DialogData(
                            titleKey,
                            summaryKey,
                            false,
                            new DialogDataTrampoline.DialogData.DialogButtonData("ok", () -> {
                            }),
                            null,
                            DialogDataTrampoline.DialogData.DialogHeight.STANDARD
                    ));
        }
    }

    /**
     * Shared by the close button, the window close event and the close hotkey; the stored
     * termination action is first passed through StreamExitOverride.resolve.
     */
    private void handleTermination() {
        RemotePreferenceModel remotePreferenceModel = preferenceManager.getRemotePreferenceModel();
        switch (StreamExitOverride.resolve(remotePreferenceModel.getActionOnStreamTermination())) {
            case ASK_USER -> {
                // a second close request while the quit dialog is up closes right away
                if (Objects.equals(shownNativeDialog, ShownNativeDialog.QUIT)) {
                    Platform.runLater(this::disposeNativeRendererView);
                } else {
                    // The screenshot is requested before the quit dialog is drawn, so the captured
                    // frame does not contain the dialog.
                    requestToMakeScreenshot();
                    Platform.runLater(this::showTerminateDialog);
                }
            }
            // Go-to-sleep and do-nothing both request a screenshot and then dispose after a 33 ms
            // pause; they differ only in the rest mode flag passed to disposal.
            case GO_TO_SLEEP -> {
                requestToMakeScreenshot();
                Platform.runLater(() -> {
                    PauseTransition delay = new PauseTransition(Duration.millis(33));
                    delay.setOnFinished(actionEvent -> {
                        Platform.runLater(() -> disposeNativeRendererView(true));
                    });
                    delay.play();
                });
            }
            case DO_NOTHING -> {
                requestToMakeScreenshot();
                Platform.runLater(() -> {
                    PauseTransition delay = new PauseTransition(Duration.millis(33));
                    delay.setOnFinished(actionEvent -> {
                        Platform.runLater(this::disposeNativeRendererView);
                    });
                    delay.play();
                });
            }
        }
    }

    /*
     * Asks the backend to save the current frame as the console's thumbnail, once a frame has
     * been received.
     */
    private void requestToMakeScreenshot() {
        // Without a received key frame there is nothing to capture, and the flag keeps its
        // previous value.
        if (!firstIdrFrameReceived) {
            return;
        }
        Path target = AppPathUtil.getConsoleThumbnailPath(consoleId);
        Path parent = target.getParent();
        // A thumbnail path without a parent directory skips the request entirely, so the flag is
        // not updated.
        if (parent != null) {
            try {
                Files.createDirectories(parent);
            } catch (IOException ignored) {
                // the capture below is attempted regardless
            }
            // The backend's answer decides whether the close handler later announces a changed
            // preview.
            requestedToMakeScreenshot = nativeRendererBackend.requestScreenshot(target);
        }
    }

    /**
     * Without an established session, or after the demo time ran out, closing needs no
     * confirmation and the view is disposed. Otherwise the quit dialog is drawn with cancel and
     * yes buttons plus a rest mode switch, which is why steering starts with a left button and a
     * switch.
     */
    private void showTerminateDialog() {
        if (!remoteViewModel.hasSuccessfullyEstablishedSession() || isDemoTimeOver) {
            disposeNativeRendererView();
        } else {
            shownNativeDialog = ShownNativeDialog.QUIT;
            boolean useDefaultLocale = nativeRendererBackend.useDefaultLocaleRendering();
            String title = LocalizationManager.getString("terminateRemotePlaySession", useDefaultLocale);
            String checkboxText = LocalizationManager.getString("putTheConsoleInRestMode", useDefaultLocale);
            String leftPopupButtonText = LocalizationManager.getString("cancel", useDefaultLocale);
            String rightPopupButtonText = LocalizationManager.getString("yes", useDefaultLocale);
            remoteViewModel.cancelPlayerPickerForDialog();
            nativeRendererBackend.showTerminateDialogData(title, checkboxText, leftPopupButtonText, rightPopupButtonText);
            beginNativeDialogNavigation(true, true);
        }
    }

    /**
     * Runs once per view; the flag set here also makes later close requests skip the quit dialog.
     */
    private void showDemoTimeOver() {
        if (isDemoTimeOver) {
            return;
        }
        isDemoTimeOver = true;
        shownNativeDialog = ShownNativeDialog.DEMO_OVER;
        boolean useDefaultLocale = nativeRendererBackend.useDefaultLocaleRendering();
        String title = LocalizationManager.getString("demoTimeOverTitle", useDefaultLocale);
        String text = removeNewLinesAndDoubleSpaces(LocalizationManager.getString("demoTimeOverSummary", useDefaultLocale, new String[0]));
        String rightPopupButtonText = LocalizationManager.getString("ok", useDefaultLocale);
        remoteViewModel.cancelPlayerPickerForDialog();
        nativeRendererBackend.showStandardDialogData(title, text, "", rightPopupButtonText);
        beginNativeDialogNavigation(false, false);
    }

    /**
     * Line breaks of any kind become spaces and runs of two or more spaces shrink to one: "Line
     * one.\r\n  Line two." becomes "Line one.   Line two." and then "Line one. Line two.".
     */
    private static String removeNewLinesAndDoubleSpaces(String text) {
        String noNewlines = text.replaceAll("\\R", " ");
        return noNewlines.replaceAll("  +", " ");
    }

    /**
     * Shows the not-streamable notice for five seconds; any running timer is stopped first so an
     * older timer cannot hide a newer notice early, and a timer that fires after disposal does
     * nothing.
     */
    private void handleShowContentNotStreamable() {
        stopNotStreamableTimeout();
        nativeRendererBackend.showContentNotStreamable();
        PauseTransition currentNotStreamableTimeout = new PauseTransition(Duration.seconds(5));
        notStreamableTimeout = currentNotStreamableTimeout;
        // The timer is captured in a local variable so the handler belongs to this timer even
        // after the field has been replaced or cleared.
        currentNotStreamableTimeout.setOnFinished(actionEvent -> {
            if (viewDisposed) {
                return;
            }
            nativeRendererBackend.hideContentNotStreamable();
        });
        currentNotStreamableTimeout.play();
    }

    /**
     * Reads the field once into a local variable, then stops that timer and clears the field; with
     * no timer running this does nothing.
     */
    private void stopNotStreamableTimeout() {
        PauseTransition currentNotStreamableTimeout = notStreamableTimeout;
        if (currentNotStreamableTimeout != null) {
            currentNotStreamableTimeout.stop();
            notStreamableTimeout = null;
        }
    }

    /**
     * Fills the loading labels with localized text, styles the loading dots differently for a PS4
     * console and lets RemotePlayBadge attach itself to this pane.
     */
    private void initLoadingPanel() {
        connectionStatusLabel.setText(LocalizationManager.getString("pleaseWait"));
        additionalInfoLabel.setText(LocalizationManager.getString("couldTakeAFewMinutes"));
        cancelLabel.setText(LocalizationManager.getString("loadingViewCancelHint"));
        if (!remoteViewModel.isPS5()) {
            this.dotLoadingView.getStyleClass().add("ps4");
        }
        RemotePlayBadge.attachIfWanted(this);
    }

    /**
     * Refreshes the overlay every 500 ms for as long as the view lives; without the preference no
     * timeline is created.
     */
    private void initStreamPerformanceOverlay() {
        if (!preferenceManager.getRemotePreferenceModel().getShowStreamPerformanceOverlay()) {
            return;
        }
        perfOverlayTicker = new Timeline(
                new KeyFrame(Duration.millis(500), actionEvent -> updateStreamPerformanceOverlay()));
        perfOverlayTicker.setCycleCount(Timeline.INDEFINITE);
        perfOverlayTicker.play();
    }

    /**
     * payload[0] must be a JoinMessage and payload[1], when present and a String, names the
     * controller, otherwise an empty name is used; JoinMessage.NONE hides the hint with empty
     * text.
     */
    private void initJoinHint() {
        remoteViewModel.subscribe("ON_JOIN_HINT", (key, payload) -> {
            if (viewDisposed || nativeRendererBackend == null) {
                return;
            }
            if (payload == null || !(payload[0] instanceof JoinMessage message)) {
                return;
            }
            String controller;
            if (payload.length > 1 && payload[1] instanceof String name) {
                controller = name;
            } else {
                controller = "";
            }
            boolean visible = message != JoinMessage.NONE;
            nativeRendererBackend.setJoinHint(visible, visible ? message.sentence(controller) : "");
        });
    }

    /**
     * Sends the seat count, the connected and joined bit masks and the seat names to the backend,
     * then keeps the overlay held while seats are shown.
     */
    private void initPadOverlay() {
        remoteViewModel.subscribe("ON_PAD_ROSTER_CHANGED", (key, payload) -> {
            if (viewDisposed || nativeRendererBackend == null) {
                return;
            }
            if (payload == null || !(payload[0] instanceof PadRosterSnapshot snapshot)) {
                return;
            }
            int seats = snapshot.seatsToShow();
            nativeRendererBackend.setPadOverlay(seats, snapshot.connectedMask(), snapshot.joinedMask(),
                    padOverlayNames(snapshot, seats));
            // a roster with seats (re)starts the hold, an empty one ends it
            holdPadOverlay(seats > 0);
        });
    }

    /**
     * A missing or wrong payload hides the picker; if the backend reports it cannot show the
     * picker, the view model is told so it can fall back.
     */
    private void initPlayerPicker() {
        remoteViewModel.subscribe("ON_PLAYER_PICKER", (key, payload) -> {
            if (viewDisposed || nativeRendererBackend == null) {
                return;
            }
            if (payload == null || payload.length == 0 || !(payload[0] instanceof PlayerPicker picker)) {
                nativeRendererBackend.hidePlayerPicker();
                return;
            }
            // the backend reports whether it can show the picker at all
            if (!nativeRendererBackend.showPlayerPicker(describePlayerPicker(picker))) {
                remoteViewModel.onPlayerPickerUnsupported();
            }
        });
        // A missing or wrong avatar payload clears the avatars with zero edge, zero mask and no
        // pixel data.
        remoteViewModel.subscribe("ON_PLAYER_PICKER_AVATARS", (key, payload) -> {
            if (viewDisposed || nativeRendererBackend == null) {
                return;
            }
            if (payload == null || payload.length == 0 || !(payload[0] instanceof PlayerPickerAvatars faces)) {
                nativeRendererBackend.showPlayerPickerAvatars(0, 0, null);
                return;
            }
            nativeRendererBackend.showPlayerPickerAvatars(faces.edge(), faces.mask(), faces.rgba());
        });
    }

    /**
     * Gamepad input for native dialogs is ignored unless a native dialog is currently shown.
     */
    private void initNativeDialogNavigation() {
        remoteViewModel.subscribe("ON_NATIVE_DIALOG_INPUT", (key, payload) -> {
            if (viewDisposed || nativeRendererBackend == null || shownNativeDialog == ShownNativeDialog.NONE) {
                return;
            }
            if (payload == null || payload.length == 0 || !(payload[0] instanceof NativeDialogInput input)) {
                return;
            }
            applyNativeDialogInput(input);
        });
    }

    // Applies one steered input to the shown native dialog: confirm, cancel or a focus move.
    private void applyNativeDialogInput(NativeDialogInput input) {
        // CONFIRM toggles the rest mode switch when it has focus and otherwise acts like releasing
        // the focused button; CANCEL releases the button that NativeDialogFocus names as the way
        // out.
        switch (input) {
            case CONFIRM -> {
                if (dialogFocus.switchFocused()) {
                    nativeRendererBackend.toggleDialogSwitch();
                } else {
                    // handled like a click on the focused button
                    handleButtonReleaseEvent(dialogFocus.focusedButton());
                }
            }
            case CANCEL -> handleButtonReleaseEvent(dialogFocus.wayOut());
            default -> {
                // NativeDialogFocus returns the same instance when a move is not possible, which
                // the identity check below relies on to skip redrawing.
                NativeDialogFocus moved = dialogFocus.moved(input);
                // nothing to redraw when the focus did not move
                if (moved == dialogFocus) {
                    return;
                }
                dialogFocus = moved;
                nativeRendererBackend.setDialogFocus(moved.highlighted());
            }
        }
    }

    /**
     * The focus is reset for the new dialog even when steering stays off, so CONFIRM and CANCEL
     * start from the dialog's opening focus.
     */
    private void beginNativeDialogNavigation(boolean hasLeftButton, boolean hasSwitch) {
        dialogFocus = NativeDialogFocus.opening(hasLeftButton, hasSwitch);
        // steering only when the backend supports it and the preference allows it
        if (!nativeRendererBackend.supportsDialogNavigation()
                || !preferenceManager.getRemotePreferenceModel().isDialogGamepadNavigationEnabled()) {
            return;
        }
        remoteViewModel.setNativeDialogSteering(true);
    }

    /**
     * Steering is switched off in the view model unconditionally, whether or not it was switched
     * on for this dialog.
     */
    private void endNativeDialogNavigation() {
        remoteViewModel.setNativeDialogSteering(false);
    }

    /**
     * Builds the backend's picker description; names and monograms are joined by newlines in
     * account order, with a null name written as empty so line N of both strings belongs to
     * account N, for example accounts "A" and null give names "A\n".
     */
    private PlayerPickerData describePlayerPicker(PlayerPicker picker) {
        boolean useDefaultLocale = nativeRendererBackend.useDefaultLocaleRendering();
        StringBuilder names = new StringBuilder();
        StringBuilder monograms = new StringBuilder();
        boolean firstAccount = true;
        for (PlayerPicker.Account account : picker.accounts()) {
            if (!firstAccount) {
                names.append('\n');
                monograms.append('\n');
            }
            firstAccount = false;
            names.append(account.name() == null ? "" : account.name());
            monograms.append(account.monogram());
        }
        QrCodeUtil.QrModules code = picker.qrModules();
        // Each picker page maps to the backend's page constant, and the message and hint below are
        // chosen per page as well.
        int page = switch (picker.page()) {
            case ACCOUNTS -> PlayerPickerData.PAGE_ACCOUNTS;
            case QR_CODE -> PlayerPickerData.PAGE_QR_CODE;
            case SIGNING_IN -> PlayerPickerData.PAGE_SIGNING_IN;
            case PASSCODE -> PlayerPickerData.PAGE_PASSCODE;
        };
        String message = switch (picker.page()) {
            case ACCOUNTS -> "";
            case QR_CODE -> LocalizationManager.getString("multiplayerScanQrCode", useDefaultLocale);
            case SIGNING_IN -> LocalizationManager.getString("multiplayerSigningIn", useDefaultLocale);
            case PASSCODE -> LocalizationManager.getString("multiplayerPasscodeMessage", useDefaultLocale);
        };
        String hint = switch (picker.page()) {
            case ACCOUNTS, QR_CODE -> LocalizationManager.getString("multiplayerAddPlayerHint", useDefaultLocale);
            case SIGNING_IN -> "";
            case PASSCODE -> LocalizationManager.getString("multiplayerPasscodeHint", useDefaultLocale);
        };
        // Without a QR code the module count is 0 and no module data is sent.
        return new PlayerPickerData(page, picker.focused(), picker.accounts().size(),
                LocalizationManager.getString("multiplayerAddPlayer", useDefaultLocale),
                message,
                hint,
                names.toString(), monograms.toString(),
                LocalizationManager.getString("multiplayerNewAccount", useDefaultLocale),
                LocalizationManager.getString("cancel", useDefaultLocale),
                LocalizationManager.getString("back", useDefaultLocale),
                picker.showsBackButton(),
                code == null ? 0 : code.moduleCount(),
                code == null ? null : code.modules(),
                picker.passcodeSlot());
    }

    /**
     * Starts or extends the pad overlay hold when there are seats to show, otherwise ends it.
     */
    private void holdPadOverlay(boolean anySeats) {
        // An empty roster ends the hold at once instead of letting the timer run out.
        if (!anySeats) {
            releasePadOverlayHold();
            return;
        }
        // The timer's finish handler releases the hold, so the overlay drops 3000 ms after the
        // latest roster change unless something ends it earlier.
        if (padOverlayHoldTimer == null) {
            padOverlayHoldTimer = new PauseTransition(Duration.millis(PAD_OVERLAY_HOLD_MS));
            padOverlayHoldTimer.setOnFinished(actionEvent -> releasePadOverlayHold());
        }
        // The backend is told only on the change from released to held, not on every restart of
        // the timer.
        if (!padOverlayHeldUp) {
            padOverlayHeldUp = true;
            nativeRendererBackend.setPadOverlayHold(true);
        }
        padOverlayHoldTimer.playFromStart();
    }

    /**
     * Ends the hold when the mouse moves. Runs on the window's input callback; the release itself
     * is queued on the FX thread, and the flag clears at once so a burst of moves queues at most
     * one release.
     */
    private void endPadOverlayHoldOnMouseMove() {
        // The volatile flag lets repeated mouse moves return here without queuing anything once
        // the hold is gone.
        if (!padOverlayHeldUp) {
            return;
        }
        padOverlayHeldUp = false;
        Platform.runLater(this::releasePadOverlayHold);
    }

    /**
     * The flag and timer are reset even after disposal; only the backend call is skipped when the
     * view is disposed or the backend is missing.
     */
    private void releasePadOverlayHold() {
        padOverlayHeldUp = false;
        if (padOverlayHoldTimer != null) {
            padOverlayHoldTimer.stop();
        }
        if (viewDisposed || nativeRendererBackend == null) {
            return;
        }
        nativeRendererBackend.setPadOverlayHold(false);
    }

    /**
     * The device names of the shown seats in seat order, newline separated; unnamed pads get the
     * localized fallback name.
     */
    private static String padOverlayNames(PadRosterSnapshot snapshot, int seats) {
        StringBuilder names = new StringBuilder();
        // Walks the pads in list order and stops at the first pad whose index is not below the
        // seat count: with 2 seats and pads 0, 1 and 2, the result is the first two names on two
        // lines.
        for (PadRosterSnapshot.PadPresence pad : snapshot.pads()) {
            if (pad.padIndex() >= seats) {
                break;
            }
            if (pad.padIndex() > 0) {
                names.append('\n');
            }
            names.append(pad.deviceName() != null && !pad.deviceName().isBlank()
                    ? pad.deviceName()
                    : LocalizationManager.getString("multiplayerUnknownGamepad"));
        }
        return names.toString();
    }

    /**
     * Shows the light bar colour as a stripe in the stream, if the light bar behaviour mode asks
     * for a UI overlay.
     */
    private void initLightBarStripe() {
        // The light bar subscription is registered only when the configured mode wants a UI
        // overlay; otherwise colour events are not handled here at all.
        if (!preferenceManager.getRemotePreferenceModel().getLightBarBehaviorMode().shouldShowUiOverlay()) {
            return;
        }
        remoteViewModel.subscribe("ON_LIGHT_BAR_COLOR", (key, payload) -> {
            if (viewDisposed || nativeRendererBackend == null) {
                return;
            }
            // payload[0] must be an Integer holding the ARGB colour; anything else is ignored.
            if (payload == null || !(payload[0] instanceof Integer lightBarArgb)) {
                return;
            }
            nativeRendererBackend.setLightBarColor(lightBarArgb);
        });
    }

    /**
     * Each tick stops the timeline itself once the view is disposed; before the overlay or the
     * backend exists it skips the update and tries again on the next tick.
     */
    private void updateStreamPerformanceOverlay() {
        if (viewDisposed) {
            perfOverlayTicker.stop();
            return;
        }
        StreamPerformanceOverlay streamPerformanceOverlay = remoteViewModel.getStreamPerformanceOverlay();
        if (streamPerformanceOverlay == null || nativeRendererBackend == null) {
            return;
        }
        // The overlay gets both the frame generation multiplier and the stream fps from the
        // backend before producing its text line.
        streamPerformanceOverlay.setFrameRate(
                nativeRendererBackend.getFrameGenerationMultiplier(),
                nativeRendererBackend.getStreamFps()
        );
        nativeRendererBackend.setPerfOverlayLine(streamPerformanceOverlay.tick());
    }

    /**
     * The fullscreen button is offered only when borderless fullscreen is not in use, the app is
     * not in game mode and the host allows toggling fullscreen.
     */
    private boolean allowFullscreenButton() {
        return !preferenceManager.useBorderlessFullscreenMode()
                && !Main.IS_IN_GAME_MODE
                && streamHost.allowsFullScreenToggle();
    }

    /**
     * Chooses the backend by rendering type: Metal, D3D12 and D3D11 each have a branch and every
     * other type, including Vulkan compatibility, gets the Vulkan backend.
     */
    private void initNativeRendererBackend() {
        RemotePreferenceModel remotePreferenceModel = preferenceManager.getRemotePreferenceModel();
        VideoRenderingType videoRenderingType = preferenceManager.getRemotePreferenceModel().getVideoRenderingType();
        // The session format starts from the preference here, so aspect ratio cycling begins from
        // the configured format.
        this.sessionVideoFormat = remotePreferenceModel.getVideoFormat();
        TouchpadArea touchpadArea = new TouchpadArea(remotePreferenceModel.getTouchpadWidth());
        if (Objects.equals(VideoRenderingType.METAL, videoRenderingType)) {
            PSRegistrationModel psRegistrationModel = remoteViewModel.getPSRegistrationModel();
            CustomSettingsModel.ConnectionType connectionType = remoteViewModel.getConnectionType();
            CustomSettingsModel customSettingModel = preferenceManager.getCustomSettingModel(psRegistrationModel.getNickname());
            // HDR is used only when the console is a PS5 and the preference is on.
            boolean isHdrEnabled = remoteViewModel.isPS5() && remotePreferenceModel.isHdrEnabled();
            MetalSuperResolution metalSuperResolution = RemoteViewModel.getMetalSuperResolution(remotePreferenceModel, customSettingModel, connectionType, isHdrEnabled);
            boolean isUpscalingEnabled = !Objects.equals(MetalSuperResolution.DISABLED, metalSuperResolution);
            // The upscale factor follows the super resolution choice: DISABLED gives 1.0,
            // UPSCALING_4K gives 2.0 and any other enabled choice gives 1.5.
            double upscaleMultiplier = isUpscalingEnabled ? (Objects.equals(MetalSuperResolution.UPSCALING_4K, metalSuperResolution) ? 2.0 : 1.5) : 1.0;
            // the stream resolution depends on the chosen super resolution setting
            Resolution resolution = RemoteViewModel.getResolution(remotePreferenceModel, customSettingModel, connectionType, metalSuperResolution);
            int streamWidth = AppUtil.getWidthForResolution(resolution);
            int streamHeight = AppUtil.getHeightForResolution(resolution);
            MetalRendererBackend metalRendererBackend = new MetalRendererBackend(
                    remotePreferenceModel.getVideoFormat(),
                    remotePreferenceModel.getAmbientBackgroundMode(),
                    remotePreferenceModel.getOperatingMode(),
                    remotePreferenceModel.getHideTouchpad(),
                    remotePreferenceModel.getHideStreamOverlay(),
                    remotePreferenceModel.getUseTouchpad(),
                    touchpadArea,
                    remotePreferenceModel.getShowMicrophoneButton(),
                    allowFullscreenButton(),
                    remotePreferenceModel.getShowAspectRatioButton(),
                    remotePreferenceModel.getShowVolumeButtons(),
                    remotePreferenceModel.getShowStreamPerformanceOverlay(),
                    remotePreferenceModel.useMouseMode(),
                    isHdrEnabled,
                    getSupportedFramePacingMode(),
                    remoteViewModel.getSessionFps(),
                    isUpscalingEnabled,
                    upscaleMultiplier,
                    1000f,
                    remotePreferenceModel.isVulkanRenderingVSyncEnabled(),
                    streamWidth,
                    streamHeight,
                    getSupportedFrameGeneration(),
                    this,
                    this
            );
            // Apple VSR and the noise filter are only configured when at least one of them applies
            boolean appleVsr = AppleVsrSupport.overrulesMetalFx(remotePreferenceModel, streamWidth, streamHeight, isHdrEnabled);
            boolean noiseFilter = AppleVsrSupport.noiseFilterWanted(remotePreferenceModel, streamWidth, streamHeight);
            // Apple VSR and noise filter settings are handed over only when at least one applies,
            // with a flag for each.
            if (appleVsr || noiseFilter) {
                metalRendererBackend.setAppleVsr(remotePreferenceModel.getAppleVsrSettings(), appleVsr, noiseFilter);
            }
            nativeRendererBackend = metalRendererBackend;
        } else if (Objects.equals(VideoRenderingType.D3D12, videoRenderingType)) {
            PSRegistrationModel psRegistrationModel = remoteViewModel.getPSRegistrationModel();
            CustomSettingsModel.ConnectionType connectionType = remoteViewModel.getConnectionType();
            CustomSettingsModel customSettingModel = preferenceManager.getCustomSettingModel(psRegistrationModel.getNickname());
            // Non-Metal backends ask for the resolution with super resolution disabled, so the
            // Metal option does not affect their stream size.
            Resolution resolution = RemoteViewModel.getResolution(remotePreferenceModel, customSettingModel, connectionType, MetalSuperResolution.DISABLED);
            boolean isHdrEnabled = remoteViewModel.isPS5() && remotePreferenceModel.isHdrEnabled();
            FsrUpscaling fsrUpscaling = remotePreferenceModel.getFsrUpscaling();
            float fsrSharpeningValue = remotePreferenceModel.getFsrSharpeningValue();
            // The fps argument to this constructor is 60 for Fps.HIGH and 30 for every other
            // session fps.
            D3D12RendererBackend d3d12RendererBackend = new D3D12RendererBackend(remotePreferenceModel.getVideoFormat(),
                    remotePreferenceModel.getAmbientBackgroundMode(),
                    remotePreferenceModel.getOperatingMode(),
                    this,
                    this,
                    isHdrEnabled,
                    1000f,
                    AppUtil.getWidthForResolution(resolution),
                    AppUtil.getHeightForResolution(resolution),
                    getSupportedFramePacingMode(),
                    remotePreferenceModel.isVulkanRenderingVSyncEnabled(),
                    Fps.HIGH.equals(remoteViewModel.getSessionFps()) ? 60 : 30,
                    remotePreferenceModel.getHideTouchpad(),
                    remotePreferenceModel.getHideStreamOverlay(),
                    remotePreferenceModel.getUseTouchpad(),
                    touchpadArea,
                    remotePreferenceModel.getShowMicrophoneButton(),
                    allowFullscreenButton(),
                    remotePreferenceModel.getShowAspectRatioButton(),
                    remotePreferenceModel.getShowVolumeButtons(),
                    remotePreferenceModel.getShowStreamPerformanceOverlay(),
                    remotePreferenceModel.useMouseMode(),
                    fsrUpscaling,
                    fsrSharpeningValue,
                    getSupportedFrameGeneration());
            // The neural rendering, DLSS and RTX Video settings are applied after construction and
            // before the backend is stored and used.
            d3d12RendererBackend.setNeuralRendering(DlssModes.wanted(remotePreferenceModel.getNeuralRendering()));
            d3d12RendererBackend.setNeuralDeveloperSettings(remotePreferenceModel.getNeuralDeveloperSettings());
            d3d12RendererBackend.setDlss45Settings(remotePreferenceModel.getDlss45Settings());
            d3d12RendererBackend.setRtxVideoSettings(remotePreferenceModel.getRtxVideoSettings());
            nativeRendererBackend = d3d12RendererBackend;
        } else if (Objects.equals(VideoRenderingType.D3D11, videoRenderingType)) {
            PSRegistrationModel psRegistrationModel = remoteViewModel.getPSRegistrationModel();
            CustomSettingsModel.ConnectionType connectionType = remoteViewModel.getConnectionType();
            CustomSettingsModel customSettingModel = preferenceManager.getCustomSettingModel(psRegistrationModel.getNickname());
            Resolution resolution = RemoteViewModel.getResolution(remotePreferenceModel, customSettingModel, connectionType, MetalSuperResolution.DISABLED);
            boolean isHdrEnabled = remoteViewModel.isPS5() && remotePreferenceModel.isHdrEnabled();
            FsrUpscaling fsrUpscaling = remotePreferenceModel.getFsrUpscaling();
            float fsrSharpeningValue = remotePreferenceModel.getFsrSharpeningValue();
            // Receives the same arguments as the D3D12 backend, including 60 or 30 fps from the
            // session's Fps value.
            D3D11RendererBackend d3d11RendererBackend = new D3D11RendererBackend(remotePreferenceModel.getVideoFormat(),
                    remotePreferenceModel.getAmbientBackgroundMode(),
                    remotePreferenceModel.getOperatingMode(),
                    this,
                    this,
                    isHdrEnabled,
                    1000f,
                    AppUtil.getWidthForResolution(resolution),
                    AppUtil.getHeightForResolution(resolution),
                    getSupportedFramePacingMode(),
                    remotePreferenceModel.isVulkanRenderingVSyncEnabled(),
                    Fps.HIGH.equals(remoteViewModel.getSessionFps()) ? 60 : 30,
                    remotePreferenceModel.getHideTouchpad(),
                    remotePreferenceModel.getHideStreamOverlay(),
                    remotePreferenceModel.getUseTouchpad(),
                    touchpadArea,
                    remotePreferenceModel.getShowMicrophoneButton(),
                    allowFullscreenButton(),
                    remotePreferenceModel.getShowAspectRatioButton(),
                    remotePreferenceModel.getShowVolumeButtons(),
                    remotePreferenceModel.getShowStreamPerformanceOverlay(),
                    remotePreferenceModel.useMouseMode(),
                    fsrUpscaling,
                    fsrSharpeningValue,
                    getSupportedFrameGeneration());
            // RTX Video only when switched on and offered on this system
            d3d11RendererBackend.setRtxVideo(
                    remotePreferenceModel.isRtxVideoSwitchOn() && RtxVideoSupport.isOffered(),
                    remotePreferenceModel.getRtxVideoSettings());
            nativeRendererBackend = d3d11RendererBackend;
        } else {
            boolean isHdrEnabled = remoteViewModel.isPS5() && remotePreferenceModel.isHdrEnabled();
            CodecType decoderType = remoteViewModel.isPS5() ? remotePreferenceModel.isHevcEnabled() ? CodecType.HEVC : CodecType.H264 : CodecType.H264;
            FsrUpscaling fsrUpscaling = remotePreferenceModel.getFsrUpscaling();
            float fsrSharpeningValue = remotePreferenceModel.getFsrSharpeningValue();
            PSRegistrationModel psRegistrationModel = remoteViewModel.getPSRegistrationModel();
            CustomSettingsModel.ConnectionType connectionType = remoteViewModel.getConnectionType();
            CustomSettingsModel customSettingModel = preferenceManager.getCustomSettingModel(psRegistrationModel.getNickname());
            Resolution resolution = RemoteViewModel.getResolution(remotePreferenceModel, customSettingModel, connectionType, MetalSuperResolution.DISABLED);
            VulkanRendererBackend vulkanRendererBackend = new VulkanRendererBackend(remotePreferenceModel.getVulkanRenderingPreset(),
                    remotePreferenceModel.getVideoFormat(),
                    remotePreferenceModel.getAmbientBackgroundMode(),
                    remotePreferenceModel.getVideoDecoderType(),
                    remotePreferenceModel.getOperatingMode(),
                    remotePreferenceModel.getHideTouchpad(),
                    remotePreferenceModel.getHideStreamOverlay(),
                    remotePreferenceModel.getUseTouchpad(),
                    touchpadArea,
                    remotePreferenceModel.getShowMicrophoneButton(),
                    allowFullscreenButton(),
                    remotePreferenceModel.getShowAspectRatioButton(),
                    remotePreferenceModel.getShowVolumeButtons(),
                    remotePreferenceModel.getShowStreamPerformanceOverlay(),
                    remotePreferenceModel.isVulkanRenderingVSyncEnabled(),
                    remotePreferenceModel.getVideoRenderingType() == VideoRenderingType.VULKAN_COMPATIBILITY,
                    remotePreferenceModel.useMouseMode(),
                    isHdrEnabled,
                    getSupportedFramePacingMode(),
                    remoteViewModel.getSessionFps(),
                    decoderType,
                    this,
                    this,
                    fsrUpscaling,
                    fsrSharpeningValue,
                    remotePreferenceModel.getCustomShaderFile(),
                    AppUtil.getWidthForResolution(resolution),
                    AppUtil.getHeightForResolution(resolution),
                    getSupportedFrameGeneration());
            // RTX Video only when switched on and offered on Vulkan
            vulkanRendererBackend.setRtxVideo(
                    remotePreferenceModel.isRtxVideoSwitchOn() && RtxVideoSupport.isOfferedOnVulkan(),
                    remotePreferenceModel.getRtxVideoSettings());
            nativeRendererBackend = vulkanRendererBackend;
        }
    }

    /**
     * Frame generation is forced off when the platform does not allow it, whatever the preference
     * says.
     */
    private FrameGeneration getSupportedFrameGeneration() {
        if (!AppUtil.doesPlatformAllowFrameGeneration()) {
            return FrameGeneration.OFF;
        }
        return preferenceManager.getRemotePreferenceModel().getFrameGeneration();
    }

    /**
     * Frame pacing is forced off when the platform does not allow it; otherwise the view model's
     * session mode is used.
     */
    private FramePacingMode getSupportedFramePacingMode() {
        if (!AppUtil.doesPlatformAllowFramePacing()) {
            return FramePacingMode.OFF;
        }
        return remoteViewModel.getSessionFramePacingMode();
    }

    /**
     * Creates the renderer window with a listener that drives the backend; the Vulkan instance
     * pointer is passed only for the Vulkan backend and is 0 otherwise.
     */
    private void initNativeWindow() throws IllegalStateException {
        RemotePreferenceModel remotePreferenceModel = preferenceManager.getRemotePreferenceModel();
        long vulkanPointer = nativeRendererBackend instanceof VulkanRendererBackend vulkanRendererBackend ? vulkanRendererBackend.getVulkanInstancePointer() : 0;
        rendererWindow = new RendererWindow(
                vulkanPointer,
                screenInfoModel,
                new RendererWindowEventListener() {
                    @Override
                    public void onInit(long window, int windowWidth, int windowHeight, FramePacingInfo framePacingInfo) throws IllegalStateException {
                        if (viewDisposed) {
                            return;
                        }
                        try {
                            nativeRendererBackend.onInit(window, windowWidth, windowHeight, framePacingInfo);
                            initConnection();
                        } catch (Throwable e) {
                            Logger.error(e, "Could not init native renderer");
                            // only an Error counts as renderer error
                            wasRendererError = e instanceof Error;
                            disposeNativeRendererView();
                            closeHandler.accept(NativeRendererView.this);
                        }
                    }

                    @Override
                    public void onFrameBufferResize(int width, int height) {
                        if (viewDisposed) {
                            return;
                        }
                        nativeRendererBackend.onFrameBufferResize(width, height);
                    }

                    @Override
                    public void onWindowClose() {
                        // Closing the window goes through the same termination choice as the close
                        // button, so it may show the quit dialog instead of closing.
                        handleTermination();
                    }

                    @Override
                    public void onWindowMouseLeft(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY, int action) {
                        if (viewDisposed) {
                            return;
                        }
                        nativeRendererBackend.onWindowMouseLeft(x, y, windowWidth, windowHeight, scaleX, scaleY, action);
                    }

                    @Override
                    public void onWindowMouseDrag(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY) {
                        if (viewDisposed) {
                            return;
                        }
                        nativeRendererBackend.onWindowMouseDrag(x, y, windowWidth, windowHeight, scaleX, scaleY);
                    }

                    @Override
                    public void onMouseMove(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY) {
                        if (viewDisposed) {
                            return;
                        }
                        nativeRendererBackend.onMouseMove(x, y, windowWidth, windowHeight, scaleX, scaleY);
                        // A real mouse move also ends any pad overlay hold.
                        endPadOverlayHoldOnMouseMove();
                    }

                    @Override
                    public void onSecondTouchDown(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY) {
                        if (viewDisposed) {
                            return;
                        }
                        nativeRendererBackend.onSecondTouchDown(x, y, windowWidth, windowHeight, scaleX, scaleY);
                    }

                    @Override
                    public void onSecondTouchMoved(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY) {
                        if (viewDisposed) {
                            return;
                        }
                        nativeRendererBackend.onSecondTouchMoved(x, y, windowWidth, windowHeight, scaleX, scaleY);
                    }

                    @Override
                    public void onSecondTouchUp(double x, double y, int windowWidth, int windowHeight, float scaleX, float scaleY) {
                        if (viewDisposed) {
                            return;
                        }
                        nativeRendererBackend.onSecondTouchUp(x, y, windowWidth, windowHeight, scaleX, scaleY);
                    }

                    // Disposes the view first, which is a no-op if it already ran, then the
                    // backend, and only then tells the caller the view is closed.
                    @Override
                    public void onDispose() {
                        disposeNativeRendererView();
                        nativeRendererBackend.onDispose();
                        closeHandler.accept(NativeRendererView.this);
                    }

                    @Override
                    public void onFullscreenChange(boolean isFullscreen) {
                        // The display and fullscreen callbacks forward to the backend without
                        // checking whether the view is disposed.
                        nativeRendererBackend.onFullscreenChange(isFullscreen);
                    }

                    @Override
                    public void onDisplayRefreshRateChange(int displayRefreshRate) {
                        nativeRendererBackend.onDisplayRefreshRateChange(displayRefreshRate);
                    }

                    @Override
                    public void onDisplayChange() {
                        nativeRendererBackend.onDisplayChange();
                    }

                    @Override
                    public void onDisplayIdChange(long displayId) {
                        nativeRendererBackend.onDisplayIdChange(displayId);
                    }
                },
                fullScreen,
                borderlessFullScreen,
                remotePreferenceModel.areAllKeyboardInputsDisabled(),
                getSupportedFramePacingMode(),
                nativeRendererBackend.tracksDisplayChanges(),
                remotePreferenceModel.getFocusStreamWindow()
        );
        // A custom size is rounded to whole pixels, for example 1279.6 becomes 1280, and the
        // stored place is used only together with it; otherwise 0, 0 and no place are passed.
        boolean useCustomWindowSize = customWindowSize != null;
        // size and stored place are only restored together
        rendererWindow.initWindow(
                useCustomWindowSize ? (int) Math.rint(customWindowSize.getWidth()) : 0,
                useCustomWindowSize ? (int) Math.rint(customWindowSize.getHeight()) : 0,
                useCustomWindowSize ? CustomStreamWindowSize.storedNativeWindowPlace() : null
        );
    }

    /**
     * The decoder init event starts remote play; the first key frame event moves the session from
     * loading to streaming.
     */
    private void initVideoDecoderEventHandlers() {
        remoteViewModel.subscribe("ON_VIDEO_DECODER_INITIALIZED", (key, payload) -> {
            if (viewDisposed) {
                return;
            }
            remoteViewModel.startRemotePlay();
        });
        remoteViewModel.subscribe("ON_FIRST_I_FRAME", (key, payload) -> {
            if (viewDisposed) {
                return;
            }
            // Set before anything else in this handler so screenshots and native error dialogs are
            // enabled from this frame on.
            firstIdrFrameReceived = true;
            rendererWindow.tryToMakeWindowFullscreen();
            dotLoadingView.stop();
            // A not-streamable notice that arrived during loading is shown now that the stream is
            // on screen.
            if (displayContentNotStreamable) {
                displayContentNotStreamable = false;
                handleShowContentNotStreamable();
            }
            // the stream window is shown shortly after the first key frame
            PauseTransition pause = new PauseTransition(Duration.millis(500));
            pause.setOnFinished(actionEvent -> {
                if (viewDisposed) {
                    return;
                }
                // After the 500 ms pause the loading panel and badge are removed, the ready
                // handler runs, the window is made visible and its native handle is exported, then
                // the backend and view model are told the stream is shown.
                this.getChildren().remove(loadingPanel);
                RemotePlayBadge.removeFrom(this);
                readyHandler.run();
                rendererWindow.makeWindowVisible();
                StreamSessionExport.streaming(rendererWindow::nativeWindowHandle);
                nativeRendererBackend.firstShow();
                remoteViewModel.onStreamShown();
            });
            pause.play();
        });
    }

    /**
     * A microphone thread error resets the started flag, turns the mic button off and pauses
     * recording, so the next toggle tries a fresh start.
     */
    private void initMicrophoneEventHandlers() {
        remoteViewModel.subscribe("MICROPHONE_THREAD_ERROR", (key, payload) -> {
            audioRecordingStarted = false;
            nativeRendererBackend.setMicButtonState(false);
            remoteViewModel.pauseAudioRecording();
        });
    }

    /**
     * The connection progress events only change the status label; the rest open dialogs or change
     * stream state.
     */
    private void initRemotePlayEventHandlers() {
        remoteViewModel.subscribe("ON_PS_NAT_TESTING", (key, payload) -> connectionStatusLabel.setText(LocalizationManager.getString("natTesting")));
        remoteViewModel.subscribe("ON_PS_REMOTE_CONNECTING", (key, payload) -> connectionStatusLabel.setText(LocalizationManager.getString("remoteConnecting")));
        remoteViewModel.subscribe("ON_PS_LINKING", (key, payload) -> connectionStatusLabel.setText(LocalizationManager.getString("linkingYourConsole")));
        remoteViewModel.subscribe("ON_TESTING_CONNECTION", (key, payload) -> connectionStatusLabel.setText(LocalizationManager.getString("testingConnection")));
        remoteViewModel.subscribe("ON_PS_CONNECTING", (key, payload) -> connectionStatusLabel.setText(LocalizationManager.getString("connecting")));
        remoteViewModel.subscribe("ON_PS_CONNECTING_OVER_INTERNET", (key, payload) -> connectionStatusLabel.setText(LocalizationManager.getString("connectingViaTheInternet")));
        remoteViewModel.subscribe("ON_GAME_LAUNCH_REACHING_CONSOLE", (key, payload) -> connectionStatusLabel.setText(LocalizationManager.getString("gameLaunchReachingConsole")));
        remoteViewModel.subscribe("ON_GAME_LAUNCH_STARTING_GAME", (key, payload) -> connectionStatusLabel.setText(getGameLaunchStartingText(payload)));
        remoteViewModel.subscribe("ON_GAME_LAUNCH_SEARCHING_CONSOLE", (key, payload) -> connectionStatusLabel.setText(LocalizationManager.getString("finding")));
        remoteViewModel.subscribe("ON_GAME_LAUNCH_CONSOLE_NOT_FOUND", (key, payload) -> showGameLaunchConsoleNotFound());
        remoteViewModel.subscribe("ON_PIN_REQUEST", (key, payload) -> showLoginPinDialog(false));
        remoteViewModel.subscribe("ON_PIN_INVALID", (key, payload) -> showLoginPinDialog(true));
        remoteViewModel.subscribe("ON_PIN_LOGIN_NOT_POSSIBLE", (key, payload) -> showLoginNotPossible());
        // The flag is set before disposal so the caller can tell a console disconnect from a user
        // close when the queued message handler runs.
        remoteViewModel.subscribe("ON_PS_DISCONNECT", (key, payload) -> {
            wasDisconnectedByPlayStation = true;
            disposeNativeRendererView();
            Platform.runLater(showDisconnectedMessageHandler);
        });
        // A null payload or a disposed view model ignores the event; while the loading dots run
        // the notice is deferred to the first key frame, otherwise it is shown now.
        remoteViewModel.subscribe("ON_PS_NOT_STREAMABLE", (key, payload) -> {
            if (payload == null) return;
            if (remoteViewModel.isDisposed()) {
                return;
            }
            if (dotLoadingView.isRunning()) {
                displayContentNotStreamable = true;
            } else {
                handleShowContentNotStreamable();
            }
        });
        // Clears any deferred notice, stops its timer and hides the notice in the backend.
        remoteViewModel.subscribe("ON_PS_STREAMABLE", (key, payload) -> {
            if (payload == null) return;
            if (remoteViewModel.isDisposed()) {
                return;
            }
            displayContentNotStreamable = false;
            stopNotStreamableTimeout();
            nativeRendererBackend.hideContentNotStreamable();
        });

        remoteViewModel.subscribe("ON_PS_CONNECTION_ERROR", (key, payload) -> {
            if (payload == null) return;
            if (payload[0] instanceof PSConnectionErrorInfo psConnectionErrorInfo) {
                showConnectionError(psConnectionErrorInfo);
            }
        });
        remoteViewModel.subscribe("ON_PS_RUNTIME_STREAM_ERROR", (key, payload) -> {
            if (payload == null) return;
            if (payload[0] instanceof PSConnectionErrorInfo psConnectionErrorInfo) {
                showRuntimeStreamError(psConnectionErrorInfo);
            }
        });
        remoteViewModel.subscribe("ON_PS_REMOTE_CONNECTION_TIMEOUT", (key, payload) -> showRemoteConnectionTimeoutError());
        // The list is cast without checking its elements, so it is expected to hold Client
        // objects.
        remoteViewModel.subscribe("ON_PS_MULTIPLE_PS5_CONSOLES_FOUND", (key, payload) -> {
            if (payload == null) return;
            if (!(payload[0] instanceof List)) return;
            List<Client> clients = (List<Client>) payload[0];
            showMultiplePS5ConsolesFound(clients);
        });
        remoteViewModel.subscribe("ON_PS_NO_LOCAL_REGISTERED_PS5_CONSOLES_FOUND", (key, payload) -> showNoLocalRegisteredPS5ConsoleFound());
        remoteViewModel.subscribe("ON_PS_PSN_TOKEN_EXPIRED", (key, payload) -> showPsnCredentialsExpired());
        remoteViewModel.subscribe("ON_VIDEO_DECODER_INIT_ERROR", (key, payload) -> showVideoDecoderInitError());
        remoteViewModel.subscribe("ON_VIDEO_DECODER_RUNTIME_ERROR", (key, payload) -> showVideoStreamError("videoDecoderErrorTitle", "videoDecoderRuntimeErrorSummary"));
        remoteViewModel.subscribe("ON_VIDEO_NO_KEY_FRAME", (key, payload) -> showFatalVideoStreamError("videoNoKeyFrameErrorTitle", "videoNoKeyFrameErrorSummary"));
        // With mic-on-start enabled, a connected session toggles the microphone once, which starts
        // recording on the first toggle.
        remoteViewModel.subscribe("ON_PS_CONNECTED", (key, payload) -> {
            if (!preferenceManager.getRemotePreferenceModel().isMicEnabledOnStart()) {
                return;
            }
            handleAudioRecordingEvent();
        });
        remoteViewModel.subscribe("ON_CLOSE_HOTKEY_COMMAND", (key, payload) -> {
            if (viewDisposed) {
                return;
            }
            handleTermination();
        });
        remoteViewModel.subscribe("ON_PS_DEMO_TIME_OVER", (key, payload) -> {
            if (viewDisposed) {
                return;
            }
            showDemoTimeOver();
        });
        remoteViewModel.subscribe("ON_TOGGLE_MICROPHONE_COMMAND", (key, payload) -> {
            if (viewDisposed) {
                return;
            }
            handleAudioRecordingEvent();
        });
        remoteViewModel.subscribe("ON_CYCLE_ASPECT_RATIO_COMMAND", (key, payload) -> {
            if (viewDisposed) {
                return;
            }
            handleAspectRatioCycleEvent();
        });
    }

    /**
     * Hands the decoder a way to get the backend's device: Vulkan passes its hardware decoder init
     * method, D3D11 builds a context from reference-added device and context pointers plus the
     * context lock, D3D12 uses its own init with a device pointer and adapter index, and Metal
     * uses the plain init.
     */
    private void initConnection() {
        if (nativeRendererBackend instanceof VulkanRendererBackend vulkanRendererBackend) {
            remoteViewModel.initVideoDecoder(vulkanRendererBackend::initVulkanHwDecoderContext);
        } else if (nativeRendererBackend instanceof D3D11RendererBackend d3D11RendererBackend) {
            remoteViewModel.initVideoDecoder(() -> {
                long d3D11DevicePtrAddRef = d3D11RendererBackend.getD3D11DevicePtrAddRef();
                long d3D11ContextPtrAddRef = d3D11RendererBackend.getD3D11ContextPtrAddRef();
                long contextLockPtr = d3D11RendererBackend.getContextLockPtr();
                return new D3D11Context(d3D11DevicePtrAddRef, d3D11ContextPtrAddRef, contextLockPtr);
            });
        } else if (nativeRendererBackend instanceof D3D12RendererBackend d3D12RendererBackend) {
            remoteViewModel.initVideoDecoderD3D12(() -> new D3D12Context(
                    d3D12RendererBackend.getD3D12DevicePtrAddRef(), d3D12RendererBackend.getDxgiAdapterIndex()));
        } else {
            remoteViewModel.initVideoDecoder();
        }
    }

    /**
     * Nudges the cursor every 90 seconds, the first time right away; it is set up only with the
     * prevent-screen-saver preference, and a failure is logged without stopping the stream.
     */
    private void initWakeLockWorkaround() {
        if (!preferenceManager.getRemotePreferenceModel().isPreventScreenSaver()) {
            return;
        }
        Logger.info("Try to init wake lock workaround");
        try {
            mouseRobot = new Robot();
            screenWakeLockTimer = new Timer();
            screenWakeLockTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // The timer thread only queues the nudge; the robot itself is used on the
                    // JavaFX thread.
                    Platform.runLater(NativeRendererView.this::moveMouseByOnePixel);
                }
            };
            screenWakeLockTimer.scheduleAtFixedRate(screenWakeLockTimerTask, 0, 90_000);
        } catch (Exception e) {
            Logger.error(e, "Could not init wake lock workaround");
        }
    }

    /**
     * Reads the disabled flag and both mappings once, so all key events of this window use the
     * values from stream start.
     */
    private void initKeyboardEventHandler() {
        boolean allKeyboardInputsDisabled = preferenceManager.getRemotePreferenceModel().areAllKeyboardInputsDisabled();
        KeyboardPreferenceModel keyboardPreferenceModel = preferenceManager.getKeyboardPreferenceModel();
        Map<KeyboardGamepadKey, KeyboardPreferenceModel.MappingValue> keyboardMapping = keyboardPreferenceModel.getKeyboardMapping();
        Map<KeyboardGamepadKey, KeyboardPreferenceModel.MappingValue> streamActionMapping = keyboardPreferenceModel.getStreamActionMapping();
        rendererWindow.addKeyEventListener(new RendererWindowKeyEventListener() {
            @Override
            public void onKeyPressed(int keyCodeValue, int scancode) {
                handleNativeKey(keyCodeValue, scancode, true, allKeyboardInputsDisabled, keyboardMapping, streamActionMapping);
            }

            @Override
            public void onKeyReleased(int keyCodeValue, int scancode) {
                handleNativeKey(keyCodeValue, scancode, false, allKeyboardInputsDisabled, keyboardMapping, streamActionMapping);
            }

            @Override
            public void onWindowFocusLost() {
                // releases are not seen once the focus is gone, so held keys are reset
                if (viewDisposed) {
                    return;
                }
                // Clearing the pressed set lets the next press of a key that was held when focus
                // was lost be sent again.
                pressedKeyboardKeys.clear();
                remoteViewModel.onResetNoneGamepadButtons();
            }
        });
    }

    /**
     * The native dialogs this view can show; NONE means no native dialog is up and dialog input is
     * ignored.
     */
    private enum ShownNativeDialog {
        NONE,
        STREAMING_ERROR,
        DEMO_OVER,
        QUIT,
    }
}
