package com.bellarex.psplay.ui.view.remote;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.animation.FadeVisibilityHandler;
import com.bellarex.psplay.audio.StreamVolumeController;
import com.bellarex.psplay.data.GameLaunchRequest;
import com.bellarex.psplay.gamepad.multiplayer.PadRosterSnapshot;
import com.bellarex.psplay.launch.StreamExitOverride;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.preference.KeyboardPreferenceModel;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.RemotePreferenceModel;
import com.bellarex.psplay.preference.ScreenInfoModel;
import com.bellarex.psplay.preference.TokenModel;
import com.bellarex.psplay.preference.enumeration.FramePacingMode;
import com.bellarex.psplay.preference.enumeration.KeyboardGamepadKey;
import com.bellarex.psplay.preference.enumeration.TouchpadWidth;
import com.bellarex.psplay.preference.enumeration.VideoFormat;
import com.bellarex.psplay.stats.StreamPerformanceOverlay;
import com.bellarex.psplay.system.LocalNetworkAccessHint;
import com.bellarex.psplay.ui.component.DotLoadingView;
import com.bellarex.psplay.ui.component.Keyboard;
import com.bellarex.psplay.ui.component.KeyboardTextField;
import com.bellarex.psplay.ui.component.LightBarStripe;
import com.bellarex.psplay.ui.component.ProfileAvatar;
import com.bellarex.psplay.ui.component.RemotePlayBadge;
import com.bellarex.psplay.ui.focus.FocusManager;
import com.bellarex.psplay.ui.gamepad.TouchPad;
import com.bellarex.psplay.ui.stream.MainWindowStreamHost;
import com.bellarex.psplay.ui.stream.StreamHost;
import com.bellarex.psplay.ui.theme.ImagePreviewManager;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;
import com.bellarex.psplay.ui.view.dialog.DialogView;
import com.bellarex.psplay.util.AppPathUtil;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.psplay.util.AspectRatioUtil;
import com.bellarex.psplay.util.BrowserUtil;
import com.bellarex.psplay.util.GlfwWindowUtil;
import com.bellarex.psplay.util.QrCodeUtil;
import com.bellarex.psplay.util.SyntheticCursorGuard;
import com.bellarex.psplay.util.TextFieldUtil;
import com.bellarex.psplay.util.WindowUtil;
import com.bellarex.psplay.video.decoder.VideoDecoder;
import com.bellarex.psplay.video.decoder.VideoRenderingType;
import com.bellarex.psplay.video.desktop.renderer.overlay.TouchpadArea;
import com.bellarex.psplay.video.pacing.FramePacingHandler;
import com.bellarex.psplay.video.pacing.FramePacingInfo;
import com.bellarex.psplay.video.surface.OpenGLVideoSurface;
import com.bellarex.psplay.video.surface.PixelBufferVideoSurface;
import com.bellarex.psplay.video.surface.PlaneConfig;
import com.bellarex.psplay.video.surface.VideoSurface;
import com.bellarex.psplay.video.surface.VideoSurfaceEventListener;
import com.bellarex.remoteplay.connection.ErrorType;
import com.bellarex.remoteplay.connection.PSConnectionErrorInfo;
import com.bellarex.remoteplay.data.Client;
import com.bellarex.remoteplay.data.DeviceType;
import com.bellarex.remoteplay.registration.PSRegistrationModel;
import com.bellarex.remoteplay.setting.StreamSettings;
import com.huskerdev.openglfx.canvas.GLCanvas;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avutil;
import org.jetbrains.annotations.NotNull;
import org.tinylog.Logger;

import oshi.PlatformEnum;

/**
 * A StackPane whose first child becomes the video view once the decoder is ready, with the FXML
 * overlays above it and dialog views appended last so they sit on top; as a
 * VideoSurfaceEventListener it learns when the surface can take frames.
 */
public class RemoteView extends StackPane implements FxmlView<RemoteViewModel>, Initializable, VideoSurfaceEventListener {

    /**
     * Owns the connection and the decoder; this view reacts to it only through subscribe(key,
     * handler) callbacks keyed by event name strings, and calls back into it for input, PIN, audio
     * and player picker actions.
     */
    private final RemoteViewModel remoteViewModel;
    /** The console this session streams, used for its preview thumbnail. */
    private final String consoleId;
    /**
     * Set once a screenshot request has been handed to the video surface; the wrapped close
     * callback reads it to tell the preview manager that this console's thumbnail changed.
     */
    private boolean requestedToMakeScreenshot = false;
    private final PreferenceManager preferenceManager;
    private final Stage remotePlayStage;
    /**
     * The caller's close callback as wrapped by the main constructor; dispose() fires it after the
     * video surface reports its disposal, or at once when no surface was ever created.
     */
    private final Consumer<RemoteView> closeEvent;
    /**
     * Run on the JavaFX thread through Platform.runLater, after the ON_PS_DISCONNECT handler has
     * already disposed the session.
     */
    private final Runnable showDisconnectedMessageHandler;
    /**
     * Describes the display the window sits on; initFramePacing uses it to look up the GLFW
     * monitor and its refresh rate.
     */
    private final ScreenInfoModel screenInfoModel;
    /**
     * Never null, because the main constructor falls back to the main window host; it decides
     * whether the fullscreen button is offered and whether the expired-credentials dialog gets its
     * second button.
     */
    private final StreamHost streamHost;
    /**
     * Created in initNotStreamableContent, started and stopped by the streamable events and the
     * first I-frame, and stopped in dispose().
     */
    private FadeVisibilityHandler fadeVisibilityHandler;

    /**
     * Receives the pointer events that show and hide the control bar and the cursor; when enabled,
     * the on-screen touchpad is inserted as its first child.
     */
    @FXML
    VBox remoteInteractionContainer;

    /**
     * Its visibility is the single switch for the control bar: the hide timer clears it, pointer
     * moves and presses set it, the cursor is hidden again only while it is hidden, and the
     * per-pad card follows it through a listener.
     */
    @FXML
    HBox remoteButtonPanel;

    /**
     * The share, psButton and options panes send the button masks noted in
     * initRemoteInteractionContainer; the mic pane toggles audio capture.
     */
    @FXML
    Pane micButton, shareButton, psButton, optionsButton;

    /**
     * Press-and-hold volume controls wired by initVolumeButton, or made invisible and unmanaged
     * when the preference turns them off.
     */
    @FXML
    StackPane volumeDownButton;

    @FXML
    StackPane volumeUpButton;

    /**
     * Cycles the session's video format on click; its icon child shows the current format through
     * exactly one style class.
     */
    @FXML
    StackPane aspectRatioButton;

    @FXML
    Region aspectRatioButtonIcon;

    /**
     * Hidden under borderless fullscreen, game mode or a host that forbids toggling; otherwise its
     * "open" or "close" class follows the stage's fullscreen property.
     */
    @FXML
    Pane fullscreenButton;

    /**
     * Routes through handleTermination, just like the window close request, Escape and the close
     * hotkey.
     */
    @FXML
    Pane closeButton;

    /**
     * Shown while connecting and removed from the children for good on the first I-frame.
     */
    @FXML
    VBox loadingPanel;

    /**
     * Besides animating, its isRunning() state tells the not-streamable handler that loading is
     * still in progress.
     */
    @FXML
    DotLoadingView dotLoadingView;

    /**
     * Status text changed by the connection progress and game launch events.
     */
    @FXML
    Label connectionStatusLabel, additionalInfoLabel;

    @FXML
    Label cancelLabel;

    /**
     * Faded in and out by fadeVisibilityHandler when the console reports content that cannot be
     * streamed.
     */
    @FXML
    VBox notStreamablePanel;

    @FXML
    Label notStreamableLabel;

    /* The corner performance readout: the card and the arrow that brings a collapsed card back.
     * Hidden until {@link #updateStreamPerformanceOverlay()} shows it on its first refresh. */
    @FXML
    StackPane perfOverlayLayer;

    /**
     * The readout card, whose preferred width is bound to the view's width in
     * initStreamPerformanceOverlay.
     */
    @FXML
    HBox perfOverlayCard;

    /**
     * Receives the overlay's tick() text every 500 ms.
     */
    @FXML
    Label perfOverlayLabel;

    @FXML
    StackPane perfOverlayCloseButton;

    /**
     * Shown while the card is collapsed and the pointer is near the top; clicking it brings the
     * card back.
     */
    @FXML
    StackPane perfOverlayArrow;

    /* The join hint pill, shown while the ON_JOIN_HINT event carries a {@link JoinMessage} other than NONE. */
    @FXML
    HBox joinHintPill;

    /**
     * Its maximum width is recomputed from the view width each time a hint is shown.
     */
    @FXML
    Label joinHintLabel;

    /* The card showing which controller holds which player slot. Its rows are built by
     * {@link #buildPadOverlayRows()} and filled from the {@link PadRosterSnapshot} the view model publishes. */
    @FXML
    VBox padOverlayCard;

    /* The add-player overlay, driven between its pages by the ON_PLAYER_PICKER event. */
    @FXML
    StackPane playerPickerLayer;

    /**
     * Title, cancel and back texts are set again on every picker update, so they follow the
     * current localization.
     */
    @FXML
    Label playerPickerTitle;

    @FXML
    Label playerPickerMessage;

    @FXML
    HBox playerPickerTiles;

    /**
     * Holds the four passcode boxes and the key grid, both built lazily on the first passcode
     * page.
     */
    @FXML
    VBox playerPickerPasscode;

    @FXML
    HBox playerPickerPasscodeBoxes;

    @FXML
    GridPane playerPickerPasscodeKeys;

    /**
     * Shown only on the QR_CODE page; the image is cleared whenever another page, or no picker, is
     * shown.
     */
    @FXML
    StackPane playerPickerQrFrame;

    @FXML
    ImageView playerPickerQrImage;

    @FXML
    Label playerPickerHint;

    /**
     * Both buttons only report to the view model; what is shown next comes from its following
     * ON_PLAYER_PICKER event.
     */
    @FXML
    Button playerPickerCancelButton, playerPickerBackButton;

    /**
     * Bound to the view's height and recoloured by ON_LIGHT_BAR_COLOR, only when the light bar
     * mode asks for a UI overlay.
     */
    @FXML
    LightBarStripe lightBarStripe;

    /**
     * Three-second pause that hides the control bar and, where allowed, the cursor; restarted by
     * setUpHideTimer and stopped while an on-screen button is held.
     */
    private PauseTransition hideTransition;
    /**
     * Background thread that delays on-screen button releases by 33 ms; dispose() cancels it,
     * after which scheduling on it throws and is swallowed.
     */
    private Timer onscreenButtonClickTimer;
    /**
     * Only the most recently scheduled release task is kept, so dispose() cancels that one
     * directly; earlier pending tasks are dropped with the cancelled timer.
     */
    private TimerTask buttonClickTimerTask;

    /** Stats-overlay feature - the half-second tick that pulls the readout
     * snapshot from the view model and paints it into the corner label. */
    private Timeline perfOverlayTicker;

    /** Stats-overlay feature - pause after which a collapsed overlay's "show"
     * arrow hides again. */
    private PauseTransition perfOverlayArrowHideTransition;

    /** Stats-overlay feature - whether the user has tucked the card away. */
    private boolean perfOverlayCollapsed = false;

    /** The join hint's current top inset, see {@link #freeTopOfWindow()}. */
    private double joinHintTop = JOIN_HINT_TOP;

    /** The per-pad card's rows, built once on first use and only shown or hidden afterwards. */
    private final List<PadOverlayRow> padOverlayRows = new ArrayList<>(4);

    /** How many seats the last roster asked the per-pad card to show. */
    private int padOverlaySeats = 0;

    /** The per-pad card's current top inset; it stacks below the join hint. */
    private double padOverlayTop = JOIN_HINT_TOP;

    /** Whether the per-pad card is held up after a roster change, see {@link #holdPadOverlay()}. */
    private boolean padOverlayHeldUp = false;

    /** Ends the {@link #PAD_OVERLAY_HOLD_MS} hold of the per-pad card. */
    private PauseTransition padOverlayHoldTimer;

    /** The account tiles currently shown in the player picker. */
    private final List<PlayerPickerTile> playerPickerTileNodes = new ArrayList<>();

    /** The player picker state that was last rendered; the tiles are rebuilt when its accounts change. */
    private PlayerPicker playerPickerShowing;

    /**
     * Null until ON_VIDEO_DECODER_INITIALIZED picks a pixel-buffer or OpenGL surface; the frame
     * callback, screenshots, the aspect cycle and dispose() all use it.
     */
    private VideoSurface videoSurface;

    /** Stats-overlay feature - how long a collapsed overlay's "show" arrow stays
     * on screen after the pointer last came near it. */
    private static final int PERF_OVERLAY_ARROW_HIDE_MS = 2500;

    /** Stats-overlay feature - the band at the top of the view in which the
     * collapsed overlay's arrow appears on hover. */
    private static final double PERF_OVERLAY_HOVER_STRIP_HEIGHT = 76;

    /** Stats-overlay feature - ceiling for the readout card's width, see {@link #getPerfOverlayCardWidth}. */
    private static final double PERF_OVERLAY_CARD_WIDTH = 800;

    /** Per-pad overlay - the style class that hides a seat dot, or the icon and name of a pad that is not connected. */
    private static final String PAD_OVERLAY_GONE_CLASS = "padOverlayGone";

    /** Per-pad overlay - the style class that tints the seat dot of a pad that has joined. */
    private static final String PAD_OVERLAY_JOINED_CLASS = "padOverlayJoined";

    /** Top inset of the join hint when nothing is above it. */
    private static final double JOIN_HINT_TOP = 16;

    /** Top inset of the join hint below the expanded performance card. */
    private static final double JOIN_HINT_TOP_BELOW_CARD = 68;

    /** Top inset of the join hint below the collapsed performance card's arrow. */
    private static final double JOIN_HINT_TOP_BELOW_ARROW = 48;

    /** Height reserved for the join hint above the per-pad card. */
    private static final double JOIN_HINT_HEIGHT = 54;

    /** Top-left stack - the gap, in px, between the cards stacked in that corner. */
    private static final double OVERLAY_STACK_GAP = 8;

    /** Left inset of the per-pad card. */
    private static final double PAD_OVERLAY_LEFT = 16;

    /** How long the per-pad card is held up after a roster change, see {@link #holdPadOverlay()}. */
    private static final int PAD_OVERLAY_HOLD_MS = 3_000;

    /** Player picker - the style class marking the focused account tile, passcode slot and button. */
    private static final String PLAYER_PICKER_FOCUSED_CLASS = "playerPickerFocused";

    /** Player picker - the profile avatar size in one of its tiles. */
    private static final double PLAYER_PICKER_AVATAR_SIZE = 68;

    /** Player picker - the passcode pad's keys in reading order, as pairs of the digit and the
     * controller button that enters it. */
    private static final String[] PASSCODE_KEYS = {
            "1", "◀", "2", "▲", "3", "▶", "4", "▼",
            "5", "R1", "6", "R2", "7", "L1", "8", "L2",
            "9", "△", "0", "□"
    };

    /** The passcode pad's columns and full rows; the key after those rows takes a centred row of its own. */
    private static final int PASSCODE_KEY_COLUMNS = 3, PASSCODE_KEY_FULL_ROWS = 3;

    /**
     * Set once the user confirms closing or the demo ends; read by the frame callback on whatever
     * thread delivers frames and by timer tasks, hence volatile, and it lets the stage's next
     * close request through.
     */
    private volatile boolean windowClosed = false;
    /**
     * Toggled by remoteViewIsHiding and remoteViewIsShowing; while true, each arriving frame is
     * freed instead of rendered.
     */
    private volatile boolean windowIsHidden = false;
    /**
     * True after startAudioRecording succeeded; later toggles pause or resume instead of starting
     * again, and a microphone thread error resets it.
     */
    private volatile boolean audioRecordingStarted = false;
    /**
     * Non-null only when the session's pacing mode is not OFF, GLFW initialised and the platform
     * is Windows or macOS; when null, frames go straight to the surface.
     */
    private FramePacingHandler framePacingHandler;
    /**
     * Kept from initFramePacing until the video surface exists, because the handler is started
     * with that surface.
     */
    private FramePacingInfo framePacingInfo;
    /**
     * GLFW monitor handle and its refresh rate, compared on every window move to notice a change
     * of display.
     */
    private long currentMonitor;
    private int currentDisplayRefreshRate;

    /**
     * Written by calculateAspectRatioSize and applied as the pixel-buffer view's fit width and
     * height.
     */
    private volatile int currentStreamingViewWidth;
    private volatile int currentStreamingViewHeight;

    /** The aspect-ratio / video format the live session is currently rendering.
     * Seeded from the persisted preference and cycled by the on-screen aspect
     * ratio button - it is a session property and never written
     * back to {@link com.bellarex.psplay.preference.RemotePreferenceModel}. */
    private volatile VideoFormat sessionVideoFormat;

    /**
     * Null unless the touchpad preference is on; every helper that reads it checks for null first.
     */
    private TouchPad touchPad;

    /**
     * Remembers that the current press began on the touchpad, so its release hides the cursor
     * again.
     */
    private boolean firstPressWasInTouchpad = false;

    /**
     * Fires the cursor wiggle every 90 seconds when the screen saver prevention preference is on.
     */
    private Timer screenWakeLockTimer;
    private TimerTask screenWakeLockTimerTask;
    /**
     * Created together with the wake lock timer and used only by moveMouseByOnePixel.
     */
    private Robot mouseRobot;

    /** Swallows the move events a synthetic cursor move generates so they are not
     * mistaken for real user mouse movement. */
    private final SyntheticCursorGuard syntheticCursorGuard = new SyntheticCursorGuard();

    /**
     * The mapped keys currently held; it turns key-repeat presses into one press and ensures only
     * held keys are released.
     */
    private final Set<KeyboardGamepadKey> pressedKeyboardKeys = new HashSet<>();

    /**
     * True while a dialog that keeps the session open is shown (terminate prompt, runtime or video
     * error, demo end); it keeps the cursor visible and stops the ask-user exit from requesting a
     * screenshot.
     */
    private boolean isRuntimeDialogVisible;
    /**
     * Read once at construction; when true the control bar is never shown by the pointer handlers
     * and the per-pad card stays hidden.
     */
    private final boolean hideStreamOverlay;

    /**
     * Set before the ON_PS_DISCONNECT handler disposes, so the close callback can already read it
     * through wasDisconnectedByPlayStation().
     */
    private boolean wasDisconnectedByPlayStation;
    /**
     * Once set, showDemoTimeOver ignores repeats and showTerminateDialog closes without asking.
     */
    private boolean isDemoTimeOver;
    /**
     * Marks a not-streamable report that arrived while still loading; the first I-frame then
     * starts the hint.
     */
    private boolean displayContentNotStreamable;
    /**
     * Screenshots for the console preview are only taken once the first I-frame was decoded.
     */
    private boolean firstIFrameDecoded;

    /**
     * Constructor - convenience wrapper around
     * {@link #RemoteView(PSRegistrationModel, String, Stage, Consumer, Runnable, ScreenInfoModel, StreamHost)} for the
     * main window host.
     *
     * @param psRegistrationModel             The PS4 or PS5 registration model.
     * @param psIpAddress                     The IP address for a known host. Can be null.
     * @param remotePlayStage                 The remote play Stage.
     * @param closeEvent                      Will be called if the remote play window is closed after the stream connection was interrupted.
     * @param showDisconnectedMessageHandler  Shows the "You got disconnected by your PlayStation" message to the user.
     * @param screenInfoModel                 Information about the screen the remoteplay window will be displayed.
     */
    public RemoteView(PSRegistrationModel psRegistrationModel, String psIpAddress, Stage remotePlayStage, Consumer<RemoteView> closeEvent, Runnable showDisconnectedMessageHandler, ScreenInfoModel screenInfoModel) {
        // Each public constructor funnels into the private one with only its own connection source
        // filled in and the others null.
        this(psRegistrationModel, psIpAddress, null, null, remotePlayStage, closeEvent, showDisconnectedMessageHandler, screenInfoModel, MainWindowStreamHost.getInstance());
    }

    /**
     * Constructor. Connects to a known ps4 or ps5 by its ip address
     *
     * @param psRegistrationModel            The PS4 or PS5 registration model.
     * @param psIpAddress                    The IP address for a known host. Can be null.
     * @param remotePlayStage                The remote play Stage.
     * @param closeEvent                     Will be called if the remote play window is closed after the stream connection was interrupted.
     * @param showDisconnectedMessageHandler Shows the "You got disconnected by your PlayStation" message to the user.
     * @param screenInfoModel                Information about the screen the remoteplay window will be displayed.
     * @param streamHost                     Where the stream runs and how it interacts with the embedding window.
     */
    public RemoteView(PSRegistrationModel psRegistrationModel, String psIpAddress, Stage remotePlayStage, Consumer<RemoteView> closeEvent, Runnable showDisconnectedMessageHandler, ScreenInfoModel screenInfoModel, StreamHost streamHost) {
        this(psRegistrationModel, psIpAddress, null, null, remotePlayStage, closeEvent, showDisconnectedMessageHandler, screenInfoModel, streamHost);
    }

    /**
     * Constructor. Connects to a known ps4 or ps5 with the given {@link TokenModel.TokenInfo}, via
     * {@link RemoteViewModel#RemoteViewModel(PSRegistrationModel, TokenModel.TokenInfo, Consumer, boolean)}.
     *
     * @param psRegistrationModel            The PS4 or PS5 registration model.
     * @param tokenInfo                      The token information to connect with.
     * @param remotePlayStage                The remote play Stage.
     * @param closeEvent                     Will be called if the remote play window is closed after the stream connection was interrupted.
     * @param showDisconnectedMessageHandler Shows the "You got disconnected by your PlayStation" message to the user.
     * @param screenInfoModel                Information about the screen the remoteplay window will be displayed.
     */
    public RemoteView(PSRegistrationModel psRegistrationModel, TokenModel.TokenInfo tokenInfo, Stage remotePlayStage, Consumer<RemoteView> closeEvent, Runnable showDisconnectedMessageHandler, ScreenInfoModel screenInfoModel) {
        this(psRegistrationModel, null, tokenInfo, null, remotePlayStage, closeEvent, showDisconnectedMessageHandler, screenInfoModel, MainWindowStreamHost.getInstance());
    }

    /**
     * Constructor. Connects via a {@link TokenModel.TokenInfo}, rendered into the embedding window that owns
     * the given {@code streamHost}. See {@link #RemoteView(PSRegistrationModel, TokenModel.TokenInfo, Stage, Consumer, Runnable, ScreenInfoModel)}.
     */
    public RemoteView(PSRegistrationModel psRegistrationModel, TokenModel.TokenInfo tokenInfo, Stage remotePlayStage, Consumer<RemoteView> closeEvent, Runnable showDisconnectedMessageHandler, ScreenInfoModel screenInfoModel, StreamHost streamHost) {
        this(psRegistrationModel, null, tokenInfo, null, remotePlayStage, closeEvent, showDisconnectedMessageHandler, screenInfoModel, streamHost);
    }

    /**
     * Constructor. Connects via a {@link GameLaunchRequest}, see
     * {@link RemoteViewModel#RemoteViewModel(PSRegistrationModel, GameLaunchRequest, Consumer, boolean)}.
     *
     * @param psRegistrationModel            The PS4 or PS5 registration model.
     * @param gameLaunchRequest              The game-launch request describing what to launch.
     * @param remotePlayStage                The remote play Stage.
     * @param closeEvent                     Will be called if the remote play window is closed after the stream connection was interrupted.
     * @param showDisconnectedMessageHandler Shows the "You got disconnected by your PlayStation" message to the user.
     * @param screenInfoModel                Information about the screen the remoteplay window will be displayed.
     */
    public RemoteView(PSRegistrationModel psRegistrationModel, GameLaunchRequest gameLaunchRequest, Stage remotePlayStage, Consumer<RemoteView> closeEvent, Runnable showDisconnectedMessageHandler, ScreenInfoModel screenInfoModel) {
        this(psRegistrationModel, null, null, gameLaunchRequest, remotePlayStage, closeEvent, showDisconnectedMessageHandler, screenInfoModel, MainWindowStreamHost.getInstance());
    }

    /**
     * Constructor. Connects via a {@link GameLaunchRequest}, rendered into the embedding window that owns the
     * given {@code streamHost}. See {@link #RemoteView(PSRegistrationModel, GameLaunchRequest, Stage, Consumer, Runnable, ScreenInfoModel)}.
     */
    public RemoteView(PSRegistrationModel psRegistrationModel, GameLaunchRequest gameLaunchRequest, Stage remotePlayStage, Consumer<RemoteView> closeEvent, Runnable showDisconnectedMessageHandler, ScreenInfoModel screenInfoModel, StreamHost streamHost) {
        this(psRegistrationModel, null, null, gameLaunchRequest, remotePlayStage, closeEvent, showDisconnectedMessageHandler, screenInfoModel, streamHost);
    }

    /**
     * Main constructor.
     */
    private RemoteView(PSRegistrationModel psRegistrationModel, String psIpAddress, TokenModel.TokenInfo tokenInfo, GameLaunchRequest gameLaunchRequest, Stage remotePlayStage, Consumer<RemoteView> closeEvent, Runnable showDisconnectedMessageHandler, ScreenInfoModel screenInfoModel, StreamHost streamHost) {
        // A null host falls back to the main window host, so later calls on streamHost need no
        // null check.
        this.streamHost = streamHost == null ? MainWindowStreamHost.getInstance() : streamHost;
        this.consoleId = AppUtil.getConsoleId(psRegistrationModel);
        preferenceManager = PreferenceManager.getInstance();
        // Read only here, so changing the preference during a session has no effect on this view.
        hideStreamOverlay = preferenceManager.getRemotePreferenceModel().getHideStreamOverlay();
        this.remotePlayStage = remotePlayStage;
        /* Notify the console preview about a taken screenshot, then let the caller finish its own close handling. */
        this.closeEvent = remoteView -> {
            if (requestedToMakeScreenshot) {
                ImagePreviewManager.getInstance().notifyPreviewChanged(consoleId);
            }
            closeEvent.accept(remoteView);
        };
        this.showDisconnectedMessageHandler = showDisconnectedMessageHandler;
        this.screenInfoModel = screenInfoModel;
        // Called for each decoded frame; a frame that will not be shown must be freed here,
        // otherwise it goes to the surface or is queued in the pacing handler.
        Consumer<AVFrame> rendererCallback = avFrame -> {
            // A hidden or closed window still receives frames, so they are released and the
            // surface is asked to clean up instead of rendering.
            if (windowIsHidden || windowClosed) {
                /* Must free memory too! */
                avutil.av_frame_free(avFrame);
                videoSurface.cleanup();
                return;
            }
            // Without pacing the surface renders the frame at once; with pacing the handler
            // decides when it is presented.
            if (framePacingHandler == null) {
                videoSurface.renderAVFrame(avFrame);
            } else {
                framePacingHandler.submitFrame(avFrame);
            }
        };
        // If more than one source were given, a game launch request would win over token info,
        // which wins over the IP address.
        if (gameLaunchRequest != null) {
            remoteViewModel = new RemoteViewModel(psRegistrationModel, gameLaunchRequest, rendererCallback, false);
        } else if (tokenInfo != null) {
            remoteViewModel = new RemoteViewModel(psRegistrationModel, tokenInfo, rendererCallback, false);
        } else {
            remoteViewModel = new RemoteViewModel(psRegistrationModel, psIpAddress, rendererCallback, false);
        }
        // Loading injects the @FXML fields and calls initialize() before returning, so
        // remoteViewModel and the other final fields must already be assigned above.
        FluentViewLoader.fxmlView(RemoteView.class).viewModel(remoteViewModel).codeBehind(this).root(this).load();
    }

    /**
     * Only wires handlers, timers and subscriptions; nothing streams until onViewReady. The
     * performance overlay is set up before the join hint and pad card, which position themselves
     * below it, and the touchpad after the interaction container, whose handlers check for it at
     * event time.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initHideTimer();
        initOnscreenButtonClickTimer();
        initRemoteInteractionContainer();
        initStreamPerformanceOverlay();
        initLightBarStripe();
        initJoinHint();
        initPadOverlay();
        initPlayerPicker();
        initOnscreenTouchPad();
        initLoadingPanel();
        initNotStreamableContent();
        initCloseListener();
        initVideoDecoderEventHandlers();
        initMicrophoneEventHandlers();
        initRemotePlayEventHandlers();
        initWakeLockWorkaround();
        initKeyboardEventHandler();
    }

    /**
     * Called by the embedding code when the window hides or shows again; the frame callback reads
     * the flag on every frame.
     */
    public void remoteViewIsHiding() {
        windowIsHidden = true;
    }

    public void remoteViewIsShowing() {
        windowIsHidden = false;
    }

    /**
     * @return whether the PlayStation ended the session.
     */
    public boolean wasDisconnectedByPlayStation() {
        return wasDisconnectedByPlayStation;
    }

    /**
     * True once the view model reports an established session; this decides whether closing asks
     * first and whether keys reach the console.
     */
    public boolean hasEstablishedSession() {
        return remoteViewModel.hasSuccessfullyEstablishedSession();
    }

    /**
     * Must be called as soon as the scene is ready; sets up frame pacing and starts the connection.
     */
    public void onViewReady() {
        // Frame pacing must exist before the decoder starts, because the
        // ON_VIDEO_DECODER_INITIALIZED handler starts the pacing handler only when it is already
        // there.
        initFramePacing();
        initConnection();
    }

    // VideoSurfaceEventListener
    @Override
    public void onInitialisedSuccessfully() {
        // The session is started only once a surface is ready to take frames.
        remoteViewModel.startRemotePlay();
    }

    @Override
    public void onInitialisedError() {
        /* NOOP */
    }

    /**
     * The pixel-buffer view is sized to the exact picture area so pointer coordinates on it match
     * the picture; called when the surface is created, on each width or height change and when the
     * format cycles.
     */
    private void setAspectRatioToPixelBufferVideoSurface(PixelBufferVideoSurface pixelBufferVideoSurface, VideoFormat videoFormat) {
        /* If PixelBufferVideoSurface is used, we need add restriction, to the size based on the preferred aspect ratio. With this, we accomplish, that the input handling is
         * not ofsetted, if an aspect ratio is defined. */
        calculateAspectRatioSize(videoFormat);
        pixelBufferVideoSurface.getView().setFitWidth(currentStreamingViewWidth);
        pixelBufferVideoSurface.getView().setFitHeight(currentStreamingViewHeight);
    }

    /**
     * Writes currentStreamingViewWidth and currentStreamingViewHeight for the current view size
     * and format. With a 16:9 target in a 1920x1200 view, 1920 > 1200 × 1.78 ≈ 2133 fails, so the
     * width is 1920 and the height about 1080 (letterboxed); in a 2560x1080 view the test holds,
     * giving height 1080 and width about 1920 (pillarboxed). Results are truncated to int.
     */
    private void calculateAspectRatioSize(VideoFormat videoFormat) {
        final StreamSettings streamSettings = remoteViewModel.getStreamSettings();
        /* Resolve the target aspect once; {@link AspectRatioUtil} owns the rules. */
        final double targetAspect = AspectRatioUtil.getTargetAspect(videoFormat, streamSettings.getResolutionWidth(), streamSettings.getResolutionHeight());
        // A positive target is a fixed or source aspect; any other value falls to the stretched or
        // fallback branch.
        if (targetAspect > 0) {
            /* A fixed or source aspect: fit the full picture on the window's limiting edge. */
            if (getWidth() > getHeight() * targetAspect) {
                currentStreamingViewHeight = (int) getHeight();
                currentStreamingViewWidth = (int) (currentStreamingViewHeight * targetAspect);
            } else {
                currentStreamingViewWidth = (int) getWidth();
                currentStreamingViewHeight = (int) (currentStreamingViewWidth / targetAspect);
            }
        } else if (Objects.equals(videoFormat, VideoFormat.STRETCHED)) {
            currentStreamingViewWidth = (int) getWidth();
            currentStreamingViewHeight = (int) getHeight();
        } else {
            /* Aspects we do not support, just keep them */
            double aspectRatio = (double) streamSettings.getResolutionWidth() / streamSettings.getResolutionHeight();
            if (aspectRatio < (getWidth() / (float) getHeight())) {
                currentStreamingViewWidth = (int) getWidth();
                currentStreamingViewHeight = (int) (currentStreamingViewWidth / aspectRatio);
            } else {
                currentStreamingViewHeight = (int) getHeight();
                currentStreamingViewWidth = (int) (currentStreamingViewHeight * aspectRatio);
            }
        }
    }

    /**
     * Restarts the three-second countdown from zero; does nothing once closed or before
     * initHideTimer created the pause.
     */
    private void setUpHideTimer() {
        if (windowClosed) {
            return;
        } else if (hideTransition == null) {
            return;
        }
        hideTransition.stop();
        hideTransition.playFromStart();
    }

    private void cancelHideTimer() {
        if (hideTransition != null) {
            hideTransition.stop();
        }
    }

    /**
     * Runs the action about 33 ms later, first on the timer thread and then on the JavaFX thread;
     * both the scheduling and the delayed run are skipped once the window is closed.
     */
    private void setUpButtonClickTimerTask(Runnable runnable) {
        try {
            if (windowClosed) {
                return;
            }

            buttonClickTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Platform.runLater(() -> {
                        if (windowClosed) {
                            return;
                        }
                        runnable.run();
                    });
                }
            };
            // Timer.schedule throws IllegalStateException once dispose() has cancelled the timer;
            // the catch below absorbs it.
            onscreenButtonClickTimer.schedule(buttonClickTimerTask, 33);
        } catch (Throwable e) {
            /* Will happen if the component was already disposed */
        }
    }

    private void setMicButtonToActive() {
        micButton.getStyleClass().removeAll("active");
        micButton.getStyleClass().add("inactive");
    }

    private void setMicButtonToInactive() {
        micButton.getStyleClass().removeAll("inactive");
        micButton.getStyleClass().add("active");
    }

    /** Advances the live session's format to the next one in the UI cycle, reflecting it on the
     * on-screen button icon and the renderer. The persisted preference is not touched. */
    private void handleAspectRatioCycleEvent() {
        // sessionVideoFormat changes only here. An OpenGL surface switches format itself, while
        // the pixel-buffer view is resized to the new aspect; before any surface exists only the
        // field and icon change, and the surface is later created with the new value.
        final VideoFormat videoFormat = VideoFormat.nextInUiCycle(sessionVideoFormat, false);
        sessionVideoFormat = videoFormat;
        setAspectRatioButtonIcon(videoFormat);
        if (videoSurface instanceof OpenGLVideoSurface openGLVideoSurface) {
            openGLVideoSurface.setVideoFormat(videoFormat);
        } else if (videoSurface instanceof PixelBufferVideoSurface pixelBufferVideoSurface) {
            setAspectRatioToPixelBufferVideoSurface(pixelBufferVideoSurface, videoFormat);
        }
    }

    /** Wires a volume button's press-and-hold to the {@link StreamVolumeController}: a press starts the
     * change, a release or an exit stops it. */
    private void initVolumeButton(StackPane button, StreamVolumeController.Direction direction) {
        // The hide countdown is stopped while held, so the bar stays up during a long press, and
        // restarted on release.
        button.setOnMousePressed(event -> {
            cancelHideTimer();
            StreamVolumeController.getInstance().press(direction);
        });
        button.setOnMouseReleased(event -> {
            setUpHideTimer();
            StreamVolumeController.getInstance().release();
        });
        // Leaving the button also stops the change, even when no release arrives on the button.
        button.setOnMouseExited(event -> StreamVolumeController.getInstance().release());
    }

    private void setAspectRatioButtonIcon(VideoFormat videoFormat) {
        // setAll replaces every style class on the icon, so exactly one aspect class remains on
        // it.
        aspectRatioButtonIcon.getStyleClass().setAll(getAspectRatioIconStyleClass(videoFormat));
    }

    /** Ambient formats are shown as KEEP_ASPECT_RATIO in the stream window (see {@link VideoFormat#isAmbient}). */
    private static VideoFormat toSupportedVideoFormat(VideoFormat videoFormat) {
        // Used to seed the session format: an ambient preference starts the session as
        // KEEP_ASPECT_RATIO, with the keep icon.
        return VideoFormat.isAmbient(videoFormat) ? VideoFormat.KEEP_ASPECT_RATIO : videoFormat;
    }

    /** The aspect-ratio button style class that depicts the given format. */
    private static String getAspectRatioIconStyleClass(VideoFormat videoFormat) {
        // KEEP_ASPECT_RATIO and any format not listed share the keep icon.
        return switch (videoFormat) {
            case STRETCHED -> "aspectStretched";
            case ZOOMED -> "aspectZoomed";
            case ASPECT_16_10 -> "aspect16_10";
            case ASPECT_18_9 -> "aspect18_9";
            case ASPECT_21_9 -> "aspect21_9";
            case ASPECT_4_3 -> "aspect4_3";
            default -> "aspectKeep";
        };
    }

    /**
     * The "close" class is set while the stage is fullscreen and "open" otherwise; the two methods
     * swap them.
     */
    private void setFullscreenCloseState() {
        fullscreenButton.getStyleClass().removeAll("open");
        fullscreenButton.getStyleClass().add("close");
    }

    private void setFullscreenOpenState() {
        fullscreenButton.getStyleClass().removeAll("close");
        fullscreenButton.getStyleClass().add("open");
    }

    /**
     * Both tests use the touchpad's bounds in its parent, the interaction container, which matches
     * the coordinates of that container's mouse events.
     */
    private boolean isMouseInsideTouchpad(double mouseX, double mouseY) {
        if (touchPad == null) {
            return false;
        }
        return touchPad.getBoundsInParent().contains(mouseX, mouseY);
    }

    /**
     * True for a point level with the touchpad but to its left or right; pressing there hides the
     * bar just as a press on the pad does.
     */
    private boolean isMouseBesideTouchpad(double mouseX, double mouseY) {
        if (touchPad == null) {
            return false;
        }
        final Bounds bounds = touchPad.getBoundsInParent();
        return mouseY >= bounds.getMinY() && mouseY <= bounds.getMaxY() && (mouseX < bounds.getMinX() || mouseX > bounds.getMaxX());
    }

    /**
     * Skipped while the touchpad is held so a drag is not disturbed. The cursor goes one pixel
     * down-right of its start, then one pixel up-left, then back, ending where it was; the guard
     * is told first so the mouse-moved handler does not show the bar for it.
     */
    private void moveMouseByOnePixel() {
        if (touchPad != null && touchPad.isTouchpadPressed()) {
            return;
        }
        final Point2D mousePosition = mouseRobot.getMousePosition();
        /* Mark the wiggle as synthetic so it is not taken for user mouse movement. */
        syntheticCursorGuard.expectSyntheticMove();
        mouseRobot.mouseMove(mousePosition.getX() + 1d, mousePosition.getY() + 1d);
        mouseRobot.mouseMove(mousePosition.getX() - 1d, mousePosition.getY() - 1d);
        mouseRobot.mouseMove(mousePosition.getX(), mousePosition.getY());
    }

    /**
     * Resolves a keyboard key to the gamepad key bound to it in the given mapping, or null when there is no binding.
     * Delegates to {@link KeyboardPreferenceModel#findMappedKey}.
     */
    private KeyboardGamepadKey getKeyboardGamepadKey(KeyCode code, String text, Map<KeyboardGamepadKey, KeyboardPreferenceModel.MappingValue> keyboardMapping) {
        // The keyboard handlers look up every key twice, once in the gamepad mapping and once in
        // the stream action mapping.
        return KeyboardPreferenceModel.findMappedKey(keyboardMapping, code, text);
    }

    /**
     * A null key means the keystroke is not mapped. Key repeat sends KEY_PRESSED again while a key
     * is held; the set stops these, so the view model gets one press per physical hold.
     */
    private void pressKeyboardKey(KeyboardGamepadKey keyboardGamepadKey) {
        if (keyboardGamepadKey == null) {
            return;
        }
        if (pressedKeyboardKeys.contains(keyboardGamepadKey)) {
            return;
        }
        pressedKeyboardKeys.add(keyboardGamepadKey);
        remoteViewModel.onKeyboardButtonPress(keyboardGamepadKey);
    }

    /**
     * Only keys recorded as pressed are released, so the release of a key pressed before the
     * session was established is ignored.
     */
    private void releaseKeyboardKey(KeyboardGamepadKey keyboardGamepadKey) {
        if (keyboardGamepadKey == null) {
            return;
        }
        if (!pressedKeyboardKeys.contains(keyboardGamepadKey)) {
            return;
        }
        pressedKeyboardKeys.remove(keyboardGamepadKey);
        remoteViewModel.onKeyboardButtonRelease(keyboardGamepadKey);
    }

    private void dispose() {
        dispose(false);
    }

    /**
     * putInRestMode is passed to the view model, which is disposed first; then the animations,
     * timers and frame pacing stop before the surface. The close callback fires from the surface's
     * dispose callback, or at once without a surface, and open dialogs are removed last.
     */
    private void dispose(boolean putInRestMode) {
        remoteViewModel.dispose(putInRestMode);
        StreamVolumeController.getInstance().dispose();
        dotLoadingView.stop();
        cancelHideTimer();
        if (perfOverlayTicker != null) {
            perfOverlayTicker.stop();
        }
        if (perfOverlayArrowHideTransition != null) {
            perfOverlayArrowHideTransition.stop();
        }
        if (screenWakeLockTimer != null) {
            screenWakeLockTimer.cancel();
        }
        if (screenWakeLockTimerTask != null) {
            screenWakeLockTimerTask.cancel();
        }
        if (fadeVisibilityHandler != null) {
            fadeVisibilityHandler.stop();
        }
        // Cancelling the timer drops pending releases; later scheduling throws and is caught in
        // setUpButtonClickTimerTask.
        onscreenButtonClickTimer.cancel();
        if (buttonClickTimerTask != null) {
            buttonClickTimerTask.cancel();
        }

        if (framePacingHandler != null) {
            framePacingHandler.stop();
        }

        if (videoSurface != null) {
            videoSurface.dispose(() -> {
                Logger.info("Video surface disposed");
                closeEvent.accept(this);
            });
        } else {
            closeEvent.accept(this);
        }

        removeDialogView();
    }

    /**
     * Builds the four-digit PIN prompt. The shared PIN property is cleared first because the field
     * is bound to it in both directions. For a wrong PIN an error line is added and the dialog
     * appears only after a one-second pause; otherwise it is added at once. Focus is requested on
     * the next pulse and again 250 ms later.
     */
    private void showLoginPinDialog(boolean showPinIncorrect) {
        remoteViewModel.pinStringProperty().setValue("");
        removeDialogView();

        final DialogView dialogView = new DialogView(true);

        final List<DialogDataTrampoline.FocusableElement> focusableElements = new ArrayList<>();

        final VBox pinContainer = new VBox();
        pinContainer.setAlignment(Pos.CENTER);
        pinContainer.getStyleClass().add("pinContainer");

        final KeyboardTextField pinTextField = new KeyboardTextField(this, dialogView);
        pinTextField.setKeyboardType(Keyboard.KeyboardType.NUMPAD);
        pinTextField.getStyleClass().add("pinTextField");
        // The formatter limits the input to four characters made of digits.
        pinTextField.setTextFormatter(() -> TextFieldUtil.buildLengthLimitAndNumbersOnlyTextFormatter(4, "\\d+"));
        pinTextField.setPromptText(LocalizationManager.getString("pin"));
        pinTextField.textProperty().bindBidirectional(remoteViewModel.pinStringProperty());
        // Typing the fourth digit while the on-screen keyboard is hidden submits at once; with the
        // keyboard shown, submission waits for another path such as the OK button.
        pinTextField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.length() == 4 && pinTextField.isKeyboardInvisible()) {
                removeDialogView();
                final TextField pin = pinTextField.getTextField();
                // The TextField is captured before the dialog is removed; handlePinInput runs on a
                // later pulse and checks length and digits again.
                Platform.runLater(() -> handlePinInput(pin));
            }
        });

        if (showPinIncorrect) {
            final Label errorLabel = new Label(LocalizationManager.getString("pinWrong"));
            errorLabel.getStyleClass().add("errorLabel");
            pinContainer.getChildren().add(errorLabel);
        }

        pinContainer.getChildren().add(pinTextField);

        // Activating the field through the dialog's focus handling opens the on-screen number pad.
        final DialogDataTrampoline.FocusableElement focusableElement = new DialogDataTrampoline.FocusableElement(pinTextField.getTextField(), event -> pinTextField.showKeyboard(), true, false);
        focusableElements.add(focusableElement);

        // The button actions go to the shared trampoline, and the container with the field is
        // published as the dialog's element data.
        final DialogDataTrampoline dialogDataTrampoline = getPinDialogDataTrampoline(pinTextField.getTextField());
        dialogDataTrampoline.publishElementData(new DialogDataTrampoline.DialogElementData(pinContainer, Pos.CENTER, focusableElements, true));

        // On the normal path the dialog is added now, the view model learns it is open, and Enter
        // from the keyboard handler reaches handlePinInput through the callback.
        if (showPinIncorrect) {
            final PauseTransition pause = getPinDialogPauseTransition(dialogView, pinTextField);
            pause.play();
        } else {
            getChildren().add(dialogView);
            remoteViewModel.setIsPinDialogOpen(true);
            remoteViewModel.setPinEnterCallback(() -> handlePinInput(pinTextField.getTextField()));
        }

        Platform.runLater(dialogView::handleFocus);

        /* Handle the focus once more after a short delay */
        getPinDialogFocusPauseTransition(dialogView).play();
    }

    @NotNull
    private PauseTransition getPinDialogPauseTransition(DialogView dialogView, KeyboardTextField pinTextField) {
        // After the one-second pause the dialog is added only if the session still exists, then
        // set up exactly as on the immediate path.
        final PauseTransition pause = new PauseTransition(Duration.millis(1000));
        pause.setOnFinished(event -> {
            if (remoteViewModel.isDisposed()) {
                return;
            }
            getChildren().add(dialogView);
            remoteViewModel.setIsPinDialogOpen(true);
            remoteViewModel.setPinEnterCallback(() -> handlePinInput(pinTextField.getTextField()));
            Platform.runLater(dialogView::handleFocus);
        });
        return pause;
    }

    @NotNull
    private PauseTransition getPinDialogFocusPauseTransition(DialogView dialogView) {
        // A second focus attempt 250 ms later, skipped if the session was disposed in the
        // meantime.
        final PauseTransition pause = new PauseTransition(Duration.millis(250));
        pause.setOnFinished(event -> {
            if (remoteViewModel.isDisposed()) {
                return;
            }
            Platform.runLater(dialogView::handleFocus);
        });
        return pause;
    }

    @NotNull
    private DialogDataTrampoline getPinDialogDataTrampoline(TextField pinTextField) {
        final DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
        // OK submits the PIN; cancel clears the open flag and callback, unbinds the field and
        // closes the whole session.
        dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData("pinTitle", "pinHint", false, new DialogDataTrampoline.DialogData.DialogButtonData("ok", () -> handlePinInput(pinTextField)), new DialogDataTrampoline.DialogData.DialogButtonData("cancel", () -> {
            remoteViewModel.setIsPinDialogOpen(false);
            remoteViewModel.setPinEnterCallback(null);
            pinTextField.textProperty().unbindBidirectional(remoteViewModel.pinStringProperty());
            dispose();
        }), new String[0], new String[0], DialogDataTrampoline.DialogData.DialogHeight.STANDARD, true));
        return dialogDataTrampoline;
    }

    /**
     * Anything other than exactly four characters accepted by isPositiveInteger returns without
     * any change. On success the dialog state is cleared and the field unbound before the view is
     * removed, and the PIN is sent on a later pulse.
     */
    private void handlePinInput(TextField pinTextField) {
        final String pin = pinTextField.getText();
        if (pin.length() != 4) {
            return;
        }
        final boolean isInt = AppUtil.isPositiveInteger(pin);
        if (!isInt) {
            return;
        }
        remoteViewModel.setIsPinDialogOpen(false);
        remoteViewModel.setPinEnterCallback(null);
        pinTextField.textProperty().unbindBidirectional(remoteViewModel.pinStringProperty());
        removeDialogView();
        Platform.runLater(() -> remoteViewModel.sendPin(pin));
    }

    /**
     * The console type is passed as the message argument, and OK closes the session.
     */
    private void showLoginNotPossible() {
        removeDialogView();

        final DeviceType deviceType = remoteViewModel.isPS5() ? DeviceType.PS5 : DeviceType.PS4;
        final DialogView dialogView = new DialogView(true);
        final DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
        dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData("couldNotLoginTitle", "couldNotLogin", false, new DialogDataTrampoline.DialogData.DialogButtonData("ok", this::dispose), null, new String[0], new String[]{deviceType.toString()}, DialogDataTrampoline.DialogData.DialogHeight.SMALL, true));
        getChildren().add(dialogView);
    }

    /**
     * OK closes the session; no other action is offered.
     */
    private void showNoLocalRegisteredPS5ConsoleFound() {
        removeDialogView();

        final DialogView dialogView = new DialogView(true);
        final DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
        dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData("noPsConsoleFoundTitle", "noPs5ConsolesFoundSummary", false, new DialogDataTrampoline.DialogData.DialogButtonData("ok", this::dispose), null, new String[0], new String[0], DialogDataTrampoline.DialogData.DialogHeight.STANDARD, true));
        getChildren().add(dialogView);
    }

    /**
     * Shown when the console for a game launch could not be found.
     */
    private void showGameLaunchConsoleNotFound() {
        removeDialogView();

        final DialogView dialogView = new DialogView(true);
        final DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
        dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData("gameLaunchConsoleNotFoundTitle", "gameLaunchConsoleNotFoundSummary", false, new DialogDataTrampoline.DialogData.DialogButtonData("ok", this::dispose), null, new String[0], new String[0], DialogDataTrampoline.DialogData.DialogHeight.STANDARD, true));
        getChildren().add(dialogView);
    }

    /** The "starting game" status text, naming the game when the payload carries a name. */
    private static String getGameLaunchStartingText(Object[] payload) {
        // Uses payload[0] only when it is a non-blank String: {"Racer"} yields the starting-game
        // text naming "Racer", while null, an empty array, a non-string or "  " yield the unnamed
        // text.
        final String gameName = payload != null && payload.length != 0 && payload[0] instanceof String string ? string : null;
        return gameName == null || gameName.isBlank() ? LocalizationManager.getString("gameLaunchStartingUnnamedGame") : LocalizationManager.getString("gameLaunchStartingGame", gameName);
    }

    /**
     * Shown when the PSN credentials have expired. Where the stream host has a main window, an extra button
     * asks it to open the profile editor after the stream.
     */
    private void showPsnCredentialsExpired() {
        removeDialogView();

        final DialogView dialogView = new DialogView(true);
        // Without a main window the second button is null and the dialog offers only OK.
        final DialogDataTrampoline.DialogData.DialogButtonData refreshButton = streamHost.hasMainWindow() ? new DialogDataTrampoline.DialogData.DialogButtonData("refreshPsnTokens", () -> {
            streamHost.requestEditProfilesAfterStream();
            dispose();
        }) : null;
        final DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
        dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData("psnCredentialsExpiredTitle", "psnCredentialsExpiredSummary", false, new DialogDataTrampoline.DialogData.DialogButtonData("ok", this::dispose), refreshButton, new String[0], new String[0], DialogDataTrampoline.DialogData.DialogHeight.STANDARD, true));
        getChildren().add(dialogView);
    }

    /**
     * Lists each client with a non-empty DUID as a focusable row; a click, Enter or activation
     * through the dialog each remove the dialog and connect to that client. Cancel closes the
     * session, and with no usable client only the cancel button remains.
     */
    private void showMultiplePS5ConsolesFound(List<Client> clients) {
        removeDialogView();

        final VBox psDiscoveryContainer = new VBox();
        psDiscoveryContainer.setSpacing(10);
        psDiscoveryContainer.setAlignment(Pos.CENTER);
        psDiscoveryContainer.getStyleClass().add("discoveryContainer");

        final List<DialogDataTrampoline.FocusableElement> focusableElements = new ArrayList<>();
        for (final Client client : clients) {
            if (client.getDuid() == null || client.getDuid().isEmpty()) {
                continue;
            }
            final HBox discoverModuleElement = new HBox();
            discoverModuleElement.setFocusTraversable(true);
            discoverModuleElement.getStyleClass().add("discoverModuleElement");
            final Label label = new Label(client.toString());
            label.getStyleClass().add("discoverModuleElementLabel");
            discoverModuleElement.getChildren().add(label);
            psDiscoveryContainer.getChildren().add(discoverModuleElement);

            FocusManager.getInstance().setOnClickAndEnterListener(discoverModuleElement, event -> {
                removeDialogView();
                remoteViewModel.startPS5RemoteConnection(client);
            }, event -> {
                removeDialogView();
                remoteViewModel.startPS5RemoteConnection(client);
            });

            // A mouse press moves keyboard focus to the row on the next pulse.
            discoverModuleElement.setOnMousePressed(event -> Platform.runLater(discoverModuleElement::requestFocus));

            final DialogDataTrampoline.FocusableElement focusableElement = new DialogDataTrampoline.FocusableElement(discoverModuleElement, event -> {
                removeDialogView();
                remoteViewModel.startPS5RemoteConnection(client);
            }, true);
            focusableElements.add(focusableElement);
        }

        final DialogView dialogView = new DialogView(true);
        final DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
        dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData("multiplePSConsolesFoundTitle", "multiplePSConsolesFound", false, new DialogDataTrampoline.DialogData.DialogButtonData("cancel", this::dispose), null, new String[0], new String[0], DialogDataTrampoline.DialogData.DialogHeight.LARGE, true));
        dialogDataTrampoline.publishElementData(new DialogDataTrampoline.DialogElementData(psDiscoveryContainer, Pos.CENTER, focusableElements, true));
        getChildren().add(dialogView);
        Platform.runLater(dialogView::handleFocus);
    }

    /**
     * The exit action is the stored preference as resolved by StreamExitOverride. Asking requests
     * a thumbnail first unless a runtime dialog is already open. The two direct exits request a
     * thumbnail and delay disposal by 33 ms so the capture request comes first; GO_TO_SLEEP
     * disposes with rest mode, DO_NOTHING without.
     */
    private void handleTermination() {
        final RemotePreferenceModel remotePreferenceModel = preferenceManager.getRemotePreferenceModel();
        switch (StreamExitOverride.resolve(remotePreferenceModel.getActionOnStreamTermination())) {
            case ASK_USER -> {
                if (!isRuntimeDialogVisible) {
                    requestToMakeScreenshot();
                }
                showTerminateDialog();
            }
            case GO_TO_SLEEP -> {
                /* Dispose about one frame after requesting the screenshot */
                requestToMakeScreenshot();
                Platform.runLater(() -> {
                    final PauseTransition delay = new PauseTransition(Duration.millis(33));
                    delay.setOnFinished(event -> Platform.runLater(() -> {
                        dispose(true);
                    }));
                    delay.play();
                });
            }
            case DO_NOTHING -> {
                /* Dispose about one frame after requesting the screenshot */
                requestToMakeScreenshot();
                Platform.runLater(() -> {
                    final PauseTransition delay = new PauseTransition(Duration.millis(33));
                    delay.setOnFinished(event -> Platform.runLater(this::dispose));
                    delay.play();
                });
            }
        }
    }

    private void showTerminateDialog() {
        // Before a session exists, or after the demo ended, the window closes at once without
        // asking.
        if (!remoteViewModel.hasSuccessfullyEstablishedSession() || isDemoTimeOver) {
            windowClosed = true;
            dispose();
            return;
        }

        isRuntimeDialogVisible = true;
        removeDialogView();

        final List<DialogDataTrampoline.FocusableElement> focusableElements = new ArrayList<>();

        final VBox checkboxContainer = new VBox();
        checkboxContainer.setAlignment(Pos.CENTER_LEFT);
        checkboxContainer.getStyleClass().add("checkboxContainer");

        final CheckBox checkBoxTerminate = new CheckBox();
        checkBoxTerminate.setText(LocalizationManager.getString("putTheConsoleInRestMode"));

        // The filter consumes Enter after flipping the box, so the event goes no further.
        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            /* On macOS, Enter toggles the checkbox */
            checkBoxTerminate.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                if (event.getCode() == KeyCode.ENTER) {
                    checkBoxTerminate.setSelected(!checkBoxTerminate.isSelected());
                    event.consume();
                }
            });
        }
        checkboxContainer.getChildren().add(checkBoxTerminate);

        final DialogDataTrampoline.FocusableElement focusableElement = new DialogDataTrampoline.FocusableElement(checkBoxTerminate, false);
        focusableElements.add(focusableElement);

        final DialogView dialogView = new DialogView(true);

        final DialogDataTrampoline dialogDataTrampoline = getTerminateDialogDataTrampoline(checkBoxTerminate);
        dialogDataTrampoline.publishElementData(new DialogDataTrampoline.DialogElementData(checkboxContainer, Pos.CENTER, focusableElements, true));

        getChildren().add(dialogView);

        /* Show the mouse cursor while the dialog is open */
        final Scene scene = remotePlayStage.getScene();
        // The cursor returns for the dialog unless the stream overlay preference hides it.
        if (scene != null && !hideStreamOverlay) {
            scene.setCursor(Cursor.DEFAULT);
        }
    }

    /**
     * Yes closes the session, with rest mode when the box is ticked. Cancel keeps streaming and
     * hides the cursor again only when the control bar is hidden, as the hide timer would have.
     */
    @NotNull
    private DialogDataTrampoline getTerminateDialogDataTrampoline(CheckBox checkBoxTerminate) {
        final DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
        dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData("terminateRemotePlaySession", null, false, new DialogDataTrampoline.DialogData.DialogButtonData("yes", () -> {
            isRuntimeDialogVisible = false;
            windowClosed = true;
            dispose(checkBoxTerminate.isSelected());
        }), new DialogDataTrampoline.DialogData.DialogButtonData("cancel", () -> {
            isRuntimeDialogVisible = false;
            removeDialogView();

            /* Hide the mouse cursor again if the button panel is hidden */
            final Scene scene = remotePlayStage.getScene();
            if (scene != null && !remoteButtonPanel.isVisible()) {
                scene.setCursor(Cursor.NONE);
            }
        }), new String[0], new String[0], DialogDataTrampoline.DialogData.DialogHeight.SMALL, true));
        return dialogDataTrampoline;
    }

    /**
     * Picks one dialog per error, with a refusal by local network privacy ahead of all others. The
     * code is added only when it is not -1: code 5 with response text "Timeout" gives the
     * "errorCode" string with "5. Timeout", while code -1 gives "Timeout" alone. Then the session
     * I/O exception marker, an unregistered console and a failed hole punch each have their own
     * dialog, and anything else the generic one.
     */
    private void showConnectionError(PSConnectionErrorInfo psConnectionErrorInfo) {
        removeDialogView();

        if (remoteViewModel.isRefusedByLocalNetworkPrivacy(psConnectionErrorInfo)) {
            final DialogView dialogView = new DialogView(true);
            final DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
            dialogDataTrampoline.publishData(LocalNetworkAccessHint.blockedDialog(this::dispose).forRemoteViewOnly(true));
            getChildren().add(dialogView);
            return;
        }

        final DeviceType deviceType = remoteViewModel.isPS5() ? DeviceType.PS5 : DeviceType.PS4;

        final String additionalErrorInfo = AppUtil.getTextForResponseCode(psConnectionErrorInfo.getAdditionalInfo(), deviceType);
        final String additionalErrorMessage = psConnectionErrorInfo.getErrorCode() != -1 ? LocalizationManager.getString("errorCode", Integer.toString(psConnectionErrorInfo.getErrorCode()).concat(". ").concat(additionalErrorInfo)) : additionalErrorInfo;

        if ("0xGET_SESSION_IO_EXCEPTION".equals(psConnectionErrorInfo.getAdditionalInfo())) {
            final DialogView dialogView = new DialogView(true);
            final DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
            // The second button closes the session and opens a help page in the default browser.
            dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData("connectionErrorOccurredTitle", "connectionErrorIoExceptionOccurred", false, new DialogDataTrampoline.DialogData.DialogButtonData("ok", this::dispose), new DialogDataTrampoline.DialogData.DialogButtonData("open", () -> {
                dispose();
                BrowserUtil.openUrlInDefaultBrowser("https://help.example/faq/index#line5");
            }), new String[0], new String[]{DeviceType.getUpperCaseStringValue(deviceType), additionalErrorMessage}, DialogDataTrampoline.DialogData.DialogHeight.LARGE, true));
            getChildren().add(dialogView);
        } else if (Objects.equals(ErrorType.PLAYSTATION_4_NOT_REGISTERED_LOCALLY, psConnectionErrorInfo.getErrorType())) {
            showNoLocalRegisteredPS4ConsoleFound();
        } else if (Objects.equals(ErrorType.HOLE_PUNCH_NOT_SUCCESSFUL, psConnectionErrorInfo.getErrorType())) {
            showHolePunchNotSuccessful(additionalErrorInfo);
        } else {
            /* For unknown error */
            final DialogView dialogView = new DialogView(true);
            final DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
            // The generic dialog also names the error type in its message.
            dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData("connectionErrorOccurredTitle", "connectionErrorOccurred", false, new DialogDataTrampoline.DialogData.DialogButtonData("ok", this::dispose), new DialogDataTrampoline.DialogData.DialogButtonData("open", () -> {
                dispose();
                BrowserUtil.openUrlInDefaultBrowser("https://help.example/faq/index#line5");
            }), new String[0], new String[]{DeviceType.getUpperCaseStringValue(deviceType), psConnectionErrorInfo.getErrorType().toString(), additionalErrorMessage}, DialogDataTrampoline.DialogData.DialogHeight.STANDARD, true));
            getChildren().add(dialogView);
        }
    }

    /**
     * OK closes the session; no other action is offered.
     */
    private void showNoLocalRegisteredPS4ConsoleFound() {
        removeDialogView();

        final DialogView dialogView = new DialogView(true);
        final DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
        dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData("noPsConsoleFoundTitle", "noPs4ConsolesFoundSummary", false, new DialogDataTrampoline.DialogData.DialogButtonData("ok", this::dispose), null, new String[0], new String[0], DialogDataTrampoline.DialogData.DialogHeight.STANDARD, true));
        getChildren().add(dialogView);
    }

    /**
     * The extra text is either empty or two newlines followed by the info, so "X" becomes two line
     * breaks then "X".
     */
    private void showHolePunchNotSuccessful(String additionalErrorInfo) {
        removeDialogView();

        final DialogView dialogView = new DialogView(true);
        String message = "";
        if (additionalErrorInfo != null && !additionalErrorInfo.isEmpty()) {
            message = message.concat("\n\n").concat(additionalErrorInfo);
        }
        final DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
        dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData("holePunchNotSuccessfulTitle", "holePunchNotSuccessfulSummary", false, new DialogDataTrampoline.DialogData.DialogButtonData("ok", this::dispose), null, new String[0], new String[]{message}, DialogDataTrampoline.DialogData.DialogHeight.STANDARD, true));
        getChildren().add(dialogView);
    }

    /**
     * OK closes the session.
     */
    private void showRemoteConnectionTimeoutError() {
        removeDialogView();

        final DialogView dialogView = new DialogView(true);
        final DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
        dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData("remoteConnectionTimeoutTitle", "remoteConnectionTimeoutSummary", false, new DialogDataTrampoline.DialogData.DialogButtonData("ok", this::dispose), null, new String[0], new String[0], DialogDataTrampoline.DialogData.DialogHeight.STANDARD, true));
        getChildren().add(dialogView);
    }

    /**
     * The stream keeps running; OK only removes the dialog and hides the cursor again when the bar
     * is hidden. The error type and additional info fill the message.
     */
    private void showRuntimeStreamError(PSConnectionErrorInfo psConnectionErrorInfo) {
        isRuntimeDialogVisible = true;
        removeDialogView();

        final DialogView dialogView = new DialogView(true);
        final DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();

        final ErrorType errorType = psConnectionErrorInfo.getErrorType();
        final String additionalInfo = psConnectionErrorInfo.getAdditionalInfo();

        dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData("streamingErrorOccurredTitle", "streamingErrorOccurred", false, new DialogDataTrampoline.DialogData.DialogButtonData("ok", () -> {
            removeDialogView();

            isRuntimeDialogVisible = false;

            /* Hide the mouse cursor again if the button panel is hidden */
            final Scene scene = remotePlayStage.getScene();
            if (scene != null && !remoteButtonPanel.isVisible()) {
                scene.setCursor(Cursor.NONE);
            }
        }), null, new String[0], new String[]{errorType.toString(), additionalInfo}, DialogDataTrampoline.DialogData.DialogHeight.STANDARD, true));
        getChildren().add(dialogView);

        final Scene scene = remotePlayStage.getScene();
        if (scene != null && !hideStreamOverlay) {
            scene.setCursor(Cursor.DEFAULT);
        }
    }

    /**
     * Shown for a video error during the stream; the session stays open. Mirrors {@link #showRuntimeStreamError}.
     */
    private void showVideoStreamError(String titleKey, String summaryKey) {
        // Unlike the runtime stream error, the message gets no arguments.
        isRuntimeDialogVisible = true;
        removeDialogView();

        final DialogView dialogView = new DialogView(true);
        final DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
        dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData(titleKey, summaryKey, false, new DialogDataTrampoline.DialogData.DialogButtonData("ok", () -> {
            removeDialogView();
            isRuntimeDialogVisible = false;

            /* Hide the mouse cursor again if the button panel is hidden */
            final Scene scene = remotePlayStage.getScene();
            if (scene != null && !remoteButtonPanel.isVisible()) {
                scene.setCursor(Cursor.NONE);
            }
        }), null, new String[0], new String[0], DialogDataTrampoline.DialogData.DialogHeight.STANDARD, true));
        getChildren().add(dialogView);

        final Scene scene = remotePlayStage.getScene();
        if (scene != null && !hideStreamOverlay) {
            scene.setCursor(Cursor.DEFAULT);
        }
    }

    /**
     * The decoder could not start, so OK closes the session.
     */
    private void showVideoDecoderInitError() {
        showFatalVideoStreamError("videoDecoderErrorTitle", "videoDecoderInitErrorSummary");
    }

    /**
     * A video failure the session cannot recover from; closes the session on confirm.
     */
    private void showFatalVideoStreamError(String titleKey, String summaryKey) {
        // Unlike showVideoStreamError it leaves isRuntimeDialogVisible and the cursor unchanged.
        removeDialogView();

        final DialogView dialogView = new DialogView(true);
        final DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
        dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData(titleKey, summaryKey, false, new DialogDataTrampoline.DialogData.DialogButtonData("ok", this::dispose), null, new String[0], new String[0], DialogDataTrampoline.DialogData.DialogHeight.STANDARD, true));
        getChildren().add(dialogView);
    }

    /**
     * Only the first demo-end event shows a dialog; its OK marks the window closed and disposes.
     * The cursor is shown even when the stream overlay is hidden.
     */
    private void showDemoTimeOver() {
        if (isDemoTimeOver) {
            return;
        }

        isDemoTimeOver = true;
        isRuntimeDialogVisible = true;
        removeDialogView();

        final DialogView dialogView = new DialogView(true);
        final DialogDataTrampoline dialogDataTrampoline = DialogDataTrampoline.getInstance();
        dialogDataTrampoline.publishData(new DialogDataTrampoline.DialogData("demoTimeOverTitle", "demoTimeOverSummary", false, new DialogDataTrampoline.DialogData.DialogButtonData("ok", () -> {
            removeDialogView();
            isRuntimeDialogVisible = false;
            windowClosed = true;
            dispose();
        }), null, new String[0], new String[0], DialogDataTrampoline.DialogData.DialogHeight.STANDARD, true));
        getChildren().add(dialogView);

        /* Show the mouse cursor while the dialog is open */
        final Scene scene = remotePlayStage.getScene();
        if (scene != null) {
            scene.setCursor(Cursor.DEFAULT);
        }
    }

    /**
     * Any open player picker is cancelled first. The loop walks a copy because removing from the
     * live children list while iterating it would throw; each removed DialogView is disposed.
     */
    private void removeDialogView() {
        /* An open player picker is cancelled whenever dialogs are replaced or removed. */
        remoteViewModel.cancelPlayerPickerForDialog();

        final List<Node> children = new ArrayList<>(getChildren());
        for (final Node child : children) {
            if (child instanceof DialogView dialogView) {
                getChildren().remove(dialogView);
                dialogView.dispose();
            }
        }
    }

    /**
     * The first call starts recording and leaves it unstarted if that fails. Afterwards the
     * "inactive" class on the mic button marks a paused capture, so each call resumes or pauses
     * and swaps the class.
     */
    private void handleAudioRecordingEvent() {
        if (audioRecordingStarted) {
            if (micButton.getStyleClass().contains("inactive")) {
                setMicButtonToInactive();
                remoteViewModel.resumeAudioRecording();
            } else {
                setMicButtonToActive();
                remoteViewModel.pauseAudioRecording();
            }
        } else {
            final boolean result = remoteViewModel.startAudioRecording();
            if (result) {
                audioRecordingStarted = true;
                setMicButtonToInactive();
            }
        }
    }

    /**
     * Requests a screenshot of the current frame as the console's preview thumbnail. A no-op before the first
     * I-frame was decoded.
     */
    private void requestToMakeScreenshot() {
        // Skipped before the first I-frame and before a surface exists. The thumbnail folder is
        // created if missing, with failures ignored here; a path without a file name falls back to
        // the console ID plus ".jpg".
        if (!firstIFrameDecoded) {
            return;
        }
        final VideoSurface currentSurface = videoSurface;
        if (currentSurface == null) {
            return;
        }
        final Path target = AppPathUtil.getConsoleThumbnailPath(consoleId);
        final Path parent = target.getParent();
        if (parent == null) {
            return;
        }
        try {
            Files.createDirectories(parent);
        } catch (IOException ignored) {
            // Best effort.
        }
        var fileName = target.getFileName();
        String filenameValue = fileName == null ? consoleId + ".jpg" : fileName.toString();
        currentSurface.requestScreenshot(parent.toString(), filenameValue);
        requestedToMakeScreenshot = true;
    }

    /**
     * When it fires the bar hides, and the cursor too unless the touchpad is held or a runtime
     * dialog is up; nothing happens once closed.
     */
    private void initHideTimer() {
        hideTransition = new PauseTransition(Duration.millis(3000));
        hideTransition.setOnFinished(event -> {
            if (windowClosed) {
                return;
            }
            remoteButtonPanel.setVisible(false);
            final Scene scene = remotePlayStage.getScene();
            final boolean isTouchpadPressed = touchPad != null && touchPad.isTouchpadPressed();
            if (scene != null && !isTouchpadPressed && !isRuntimeDialogVisible) {
                scene.setCursor(Cursor.NONE);
            }
        });
    }

    private void initOnscreenButtonClickTimer() {
        // A plain Timer with its own thread; it lives until dispose() cancels it.
        onscreenButtonClickTimer = new Timer();
    }

    /**
     * With hideStreamOverlay the bar starts hidden and these handlers never show it. A press shows
     * the cursor; a press on or beside the touchpad hides the bar and any other press shows it,
     * with the countdown stopped while pressed and restarted on release.
     */
    private void initRemoteInteractionContainer() {
        if (hideStreamOverlay) {
            remoteButtonPanel.setVisible(false);
        }

        remoteInteractionContainer.setOnMousePressed(event -> {
            final Scene scene = remotePlayStage.getScene();
            if (scene != null && !hideStreamOverlay) {
                scene.setCursor(Cursor.DEFAULT);
            }
            if (isMouseInsideTouchpad(event.getX(), event.getY())) {
                remoteButtonPanel.setVisible(false);
                firstPressWasInTouchpad = true;
            } else if (isMouseBesideTouchpad(event.getX(), event.getY())) {
                remoteButtonPanel.setVisible(false);
            } else {
                if (!hideStreamOverlay) {
                    remoteButtonPanel.setVisible(true);
                }
            }
            cancelHideTimer();
        });

        remoteInteractionContainer.setOnMouseReleased(event -> {
            final Scene scene = remotePlayStage.getScene();
            // The cursor hides again after a press that began on the touchpad.
            if (scene != null && firstPressWasInTouchpad) {
                scene.setCursor(Cursor.NONE);
            }
            if (!hideStreamOverlay) {
                setUpHideTimer();
            }
            firstPressWasInTouchpad = false;
        });

        // Real pointer moves show the cursor and bar and start the countdown. While the bar is
        // already up, moves return early, so it still hides three seconds after appearing even if
        // the pointer keeps moving, and the next move shows it again.
        remoteInteractionContainer.setOnMouseMoved(event -> {
            /* Synthetic cursor moves are not user movement and leave the overlay untouched. */
            if (syntheticCursorGuard.isSyntheticMove(event.getX(), event.getY())) {
                return;
            }
            final Scene scene = remotePlayStage.getScene();
            if (scene == null) {
                return;
            } else if (hideStreamOverlay) {
                if (isRuntimeDialogVisible) {
                    scene.setCursor(Cursor.DEFAULT);
                }
                return;
            } else if (remoteButtonPanel.isVisible()) {
                return;
            }
            scene.setCursor(Cursor.DEFAULT);
            remoteButtonPanel.setVisible(true);
            setUpHideTimer();
        });

        // Without the preference the mic button is made invisible but stays managed, unlike the
        // volume and aspect buttons.
        if (preferenceManager.getRemotePreferenceModel().getShowMicrophoneButton()) {
            micButton.setOnMouseClicked(event -> handleAudioRecordingEvent());
        } else {
            micButton.setVisible(false);
        }

        if (preferenceManager.getRemotePreferenceModel().getShowVolumeButtons()) {
            initVolumeButton(volumeDownButton, StreamVolumeController.Direction.DOWN);
            initVolumeButton(volumeUpButton, StreamVolumeController.Direction.UP);
        } else {
            volumeDownButton.setVisible(false);
            volumeDownButton.setManaged(false);
            volumeUpButton.setVisible(false);
            volumeUpButton.setManaged(false);
        }

        /* Button masks: share 8192, PS 32768, options 4096 */
        shareButton.setOnMousePressed(event -> {
            cancelHideTimer();
            remoteViewModel.onRemoteButtonPress(8192);
        });

        shareButton.setOnMouseReleased(event -> {
            setUpHideTimer();
            setUpButtonClickTimerTask(() -> remoteViewModel.onRemoteButtonRelease(8192));
        });

        psButton.setOnMousePressed(event -> {
            cancelHideTimer();
            remoteViewModel.onRemoteButtonPress(32768);
        });

        psButton.setOnMouseReleased(event -> {
            setUpHideTimer();
            setUpButtonClickTimerTask(() -> remoteViewModel.onRemoteButtonRelease(32768));
        });

        optionsButton.setOnMousePressed(event -> {
            cancelHideTimer();
            remoteViewModel.onRemoteButtonPress(4096);
        });

        optionsButton.setOnMouseReleased(event -> {
            setUpHideTimer();
            setUpButtonClickTimerTask(() -> remoteViewModel.onRemoteButtonRelease(4096));
        });

        /* Seed the live session format from the persisted preference; ambient formats are shown as
         * KEEP (see toSupportedVideoFormat). The cycle advances from here. */
        sessionVideoFormat = toSupportedVideoFormat(preferenceManager.getRemotePreferenceModel().getVideoFormat());
        // The icon is set from the seeded format before the click handler is wired.
        if (preferenceManager.getRemotePreferenceModel().getShowAspectRatioButton()) {
            setAspectRatioButtonIcon(sessionVideoFormat);
            aspectRatioButton.setOnMouseClicked(event -> handleAspectRatioCycleEvent());
        } else {
            aspectRatioButton.setVisible(false);
            aspectRatioButton.setManaged(false);
        }

        if (preferenceManager.useBorderlessFullscreenMode() || Main.IS_IN_GAME_MODE || !streamHost.allowsFullScreenToggle()) {
            fullscreenButton.setVisible(false);
        } else {
            // The initial state is taken from the stage, since the listener below only reacts to
            // later changes, including those made with F11 or F12.
            if (remotePlayStage.isFullScreen()) {
                setFullscreenCloseState();
            }

            fullscreenButton.setOnMouseClicked(event -> remotePlayStage.setFullScreen(!remotePlayStage.isFullScreen()));
            remotePlayStage.fullScreenProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue) {
                    setFullscreenCloseState();
                } else {
                    setFullscreenOpenState();
                }
            });
        }

        closeButton.setOnMouseClicked(event -> {
            handleTermination();
        });
    }

    /**
     * Wired only when the light bar mode wants a UI overlay; payloads whose first entry is not an
     * Integer ARGB colour are ignored.
     */
    private void initLightBarStripe() {
        /* init only if lightbar stripes for UI is enabled */
        if (!preferenceManager.getRemotePreferenceModel().getLightBarBehaviorMode().shouldShowUiOverlay()) {
            return;
        }
        lightBarStripe.bindHeightTo(heightProperty());
        remoteViewModel.subscribe("ON_LIGHT_BAR_COLOR", (key, payload) -> {
            if (payload != null && payload[0] instanceof Integer lightBarArgb) {
                lightBarStripe.setColor(lightBarArgb);
            }
        });
    }

    /**
     * Wires the corner performance readout: the collapse controls, the hover zone that brings
     * a collapsed overlay's arrow back, and the tick that repaints the readout twice a second.
     */
    private void initStreamPerformanceOverlay() {
        // Nothing is wired when the preference is off, so the layer keeps its FXML state.
        if (!preferenceManager.getRemotePreferenceModel().getShowStreamPerformanceOverlay()) {
            return;
        }

        /* The card width follows the view's width. */
        perfOverlayCard.prefWidthProperty().bind(Bindings.createDoubleBinding(() -> getPerfOverlayCardWidth(getWidth()), widthProperty()));

        // Both clicks are consumed so they go no further up the scene graph.
        perfOverlayCloseButton.setOnMouseClicked(event -> {
            event.consume();
            collapseStreamPerformanceOverlay();
        });
        perfOverlayArrow.setOnMouseClicked(event -> {
            event.consume();
            expandStreamPerformanceOverlay();
        });

        /* While collapsed, moving the pointer into the top band reveals the arrow again. */
        addEventHandler(MouseEvent.MOUSE_MOVED, event -> {
            // The handler sits on the whole view, so moves over any child that lets the event
            // bubble count; each move inside the 76-pixel band restarts the arrow's 2.5-second
            // timer.
            if (perfOverlayCollapsed && event.getY() <= PERF_OVERLAY_HOVER_STRIP_HEIGHT) {
                revealCollapsedStreamPerformanceOverlay();
            }
        });

        // When the arrow hides, the join hint and pad card move back up.
        perfOverlayArrowHideTransition = new PauseTransition(Duration.millis(PERF_OVERLAY_ARROW_HIDE_MS));
        perfOverlayArrowHideTransition.setOnFinished(event -> {
            setNodeVisible(perfOverlayArrow, false);
            placeTopOverlays();
        });

        // Refreshes every 500 ms until updateStreamPerformanceOverlay sees the window closed or
        // dispose() stops it.
        perfOverlayTicker = new Timeline(new KeyFrame(Duration.millis(500), event -> updateStreamPerformanceOverlay()));
        perfOverlayTicker.setCycleCount(Timeline.INDEFINITE);
        perfOverlayTicker.play();
    }

    /**
     * How wide the readout card may grow in a view this many pixels wide - the
     * design ceiling, never wider than the view less a little room either side,
     * and never narrower than 240.
     */
    private static double getPerfOverlayCardWidth(double viewWidth) {
        // A 1200-pixel view gives min(800, 1168) = 800; a 600-pixel view gives 568; a 200-pixel
        // view gives max(240, 168) = 240.
        return Math.min(PERF_OVERLAY_CARD_WIDTH, Math.max(240, viewWidth - 32));
    }

    /**
     * Stops its own ticker once closed. Nothing changes until the view model offers a readout
     * object; the first refresh with one shows the layer unless collapsed and moves the cards
     * below it.
     */
    private void updateStreamPerformanceOverlay() {
        if (windowClosed) {
            perfOverlayTicker.stop();
            return;
        }
        final StreamPerformanceOverlay overlay = remoteViewModel.getStreamPerformanceOverlay();
        if (overlay == null) {
            return;
        }
        perfOverlayLabel.setText(overlay.tick());

        /* The first refresh shows the overlay, unless the user collapsed it. */
        if (!perfOverlayCollapsed && !perfOverlayLayer.isVisible()) {
            setNodeVisible(perfOverlayLayer, true);
            placeTopOverlays();
        }
    }

    /**
     * Hides the card and shows the arrow with its hide timer, which also moves the cards up to sit
     * below the arrow.
     */
    private void collapseStreamPerformanceOverlay() {
        perfOverlayCollapsed = true;
        setNodeVisible(perfOverlayLayer, false);
        revealCollapsedStreamPerformanceOverlay();
    }

    /**
     * Stops any pending arrow hide so it cannot fire after the card is back.
     */
    private void expandStreamPerformanceOverlay() {
        perfOverlayCollapsed = false;
        perfOverlayArrowHideTransition.stop();
        setNodeVisible(perfOverlayArrow, false);
        setNodeVisible(perfOverlayLayer, true);
        placeTopOverlays();
    }

    /**
     * Drives the join hint pill off the view model's ON_JOIN_HINT event. The pill is shown while the
     * event carries a message other than {@link JoinMessage#NONE}; an optional second payload entry
     * names the controller.
     */
    private void initJoinHint() {
        // Ignores events after close and payloads without a JoinMessage; the name is empty when no
        // String follows. The width cap leaves 32 plus 56 pixels of the view: a 1280-pixel view
        // gives 1192, while a 200-pixel view is held at 120.
        remoteViewModel.subscribe("ON_JOIN_HINT", (key, payload) -> {
            if (windowClosed || payload == null || !(payload[0] instanceof JoinMessage message)) {
                return;
            }
            final boolean visible = message != JoinMessage.NONE;
            if (visible) {
                final String controller = payload.length > 1 && payload[1] instanceof String name ? name : "";
                joinHintLabel.setText(message.sentence(controller));
                joinHintLabel.setMaxWidth(Math.max(120, getWidth() - 32 - 56));
                placeJoinHint();
            }
            // NONE hides the pill and leaves the old text in place.
            setNodeVisible(joinHintPill, visible);
        });
    }

    /**
     * Places the join hint and the per-pad card below whatever part of the performance overlay is showing.
     */
    private void placeTopOverlays() {
        // Both read freeTopOfWindow, so this runs after every change to the performance layer's or
        // arrow's visibility.
        placeJoinHint();
        placePadOverlay();
    }

    /**
     * The top inset below the performance card or its arrow, or the plain top inset when neither is visible.
     */
    private double freeTopOfWindow() {
        // Returns 16 when neither is shown, 48 below the arrow while collapsed and 68 below the
        // card; a collapsed overlay whose arrow has timed out counts as neither.
        if (!perfOverlayLayer.isVisible() && !perfOverlayArrow.isVisible()) {
            return JOIN_HINT_TOP;
        }
        return perfOverlayCollapsed ? JOIN_HINT_TOP_BELOW_ARROW : JOIN_HINT_TOP_BELOW_CARD;
    }

    private void placeJoinHint() {
        final double top = freeTopOfWindow();
        // An unchanged top keeps the existing margin; as joinHintTop starts at 16, the pill keeps
        // its FXML margin until the top first moves away from 16.
        if (top == joinHintTop) {
            return;
        }
        joinHintTop = top;
        StackPane.setMargin(joinHintPill, new Insets(top, 0, 0, 0));
    }

    /**
     * Places the per-pad card below the space reserved for the join hint.
     */
    private void placePadOverlay() {
        // Leaves 54 pixels for the hint plus an 8-pixel gap: 16 + 54 + 8 = 78 with nothing above,
        // 110 below the arrow, 130 below the card. The start value of 16 never matches, so the
        // first call always sets the margin.
        final double top = freeTopOfWindow() + JOIN_HINT_HEIGHT + OVERLAY_STACK_GAP;
        if (top == padOverlayTop) {
            return;
        }
        padOverlayTop = top;
        StackPane.setMargin(padOverlayCard, new Insets(top, 0, 0, PAD_OVERLAY_LEFT));
    }

    /**
     * Drives the per-pad card off the ON_PAD_ROSTER_CHANGED event and shows or hides it together with
     * the button panel.
     */
    private void initPadOverlay() {
        // Ignores events after close and payloads without a snapshot; the card is re-evaluated
        // whenever the bar's visibility changes.
        remoteViewModel.subscribe("ON_PAD_ROSTER_CHANGED", (key, payload) -> {
            if (windowClosed || payload == null || !(payload[0] instanceof PadRosterSnapshot snapshot)) {
                return;
            }
            updatePadOverlay(snapshot);
        });
        remoteButtonPanel.visibleProperty().addListener((observable, wasVisible, isVisible) -> updatePadOverlayVisibility());
    }

    /**
     * No seats hides the card and ends any hold; the rows are built on the first roster with
     * seats. Pads past the four rows stop the loop, and rows past the seat count are hidden. Bit n
     * of joinedMask marks pad n as joined, so a mask of 5 (binary 101) marks pads 0 and 2. Every
     * update starts a new hold.
     */
    private void updatePadOverlay(PadRosterSnapshot snapshot) {
        final int seats = snapshot.seatsToShow();
        padOverlaySeats = seats;

        if (seats < 1) {
            releasePadOverlayHold();
            setNodeVisible(padOverlayCard, false);
            return;
        } else if (padOverlayRows.isEmpty()) {
            buildPadOverlayRows();
        }
        final int joinedMask = snapshot.joinedMask();
        for (final PadRosterSnapshot.PadPresence pad : snapshot.pads()) {
            if (pad.padIndex() >= padOverlayRows.size()) {
                break;
            }
            final PadOverlayRow row = padOverlayRows.get(pad.padIndex());
            if (pad.padIndex() >= seats) {
                setNodeVisible(row.root(), false);
                continue;
            }
            final boolean connected = pad.controllerBound();
            final boolean joined = (joinedMask & (1 << pad.padIndex())) != 0;
            // A missing or blank device name shows the localized unknown-gamepad text.
            row.name().setText(pad.deviceName() != null && !pad.deviceName().isBlank() ? pad.deviceName() : LocalizationManager.getString("multiplayerUnknownGamepad"));

            /* Only the pad's own seat dot shows while it is connected, tinted once it has joined. */
            for (int dot = 0; dot < row.dots().size(); dot++) {
                final boolean own = dot == pad.padIndex();
                setPadOverlayGone(row.dots().get(dot), !connected || !own);
                toggleStyleClass(row.dots().get(dot), PAD_OVERLAY_JOINED_CLASS, connected && own && joined);
            }
            // Without a controller the icon and name get the gone class and the slash shows over
            // the icon; a connected, joined pad 2 shows only dot 2, tinted.
            setPadOverlayGone(row.icon(), !connected);
            setPadOverlayGone(row.name(), !connected);
            row.slash().setVisible(!connected);
            setNodeVisible(row.root(), true);
        }
        holdPadOverlay();
    }

    private void updatePadOverlayVisibility() {
        // Shown only when the overlay is allowed, at least one seat exists, and either the bar is
        // up or a hold is running; the card is placed before it appears.
        final boolean show = !hideStreamOverlay && padOverlaySeats > 0 && (remoteButtonPanel.isVisible() || padOverlayHeldUp);
        if (show) {
            placePadOverlay();
        }
        setNodeVisible(padOverlayCard, show);
    }

    /**
     * Keeps the per-pad card up for {@link #PAD_OVERLAY_HOLD_MS} after a roster change.
     */
    private void holdPadOverlay() {
        // Each call restarts the three-second hold from zero, so rapid roster changes keep the
        // card up until three seconds after the last one; the timer is created on first use.
        if (padOverlaySeats < 1) {
            releasePadOverlayHold();
            return;
        }
        if (padOverlayHoldTimer == null) {
            padOverlayHoldTimer = new PauseTransition(Duration.millis(PAD_OVERLAY_HOLD_MS));
            padOverlayHoldTimer.setOnFinished(event -> releasePadOverlayHold());
        }
        padOverlayHeldUp = true;
        padOverlayHoldTimer.playFromStart();
        updatePadOverlayVisibility();
    }

    private void releasePadOverlayHold() {
        // Returns early when no hold runs, so the frequent mouse-move calls cost nothing; ending a
        // hold re-evaluates visibility, which hides the card unless the bar is up.
        if (!padOverlayHeldUp) {
            return;
        }
        padOverlayHeldUp = false;
        if (padOverlayHoldTimer != null) {
            padOverlayHoldTimer.stop();
        }
        updatePadOverlayVisibility();
    }

    private static void setPadOverlayGone(Node node, boolean gone) {
        toggleStyleClass(node, PAD_OVERLAY_GONE_CLASS, gone);
    }

    /**
     * Adding first checks for the class, so it is present at most once and a single remove clears
     * it.
     */
    private static void toggleStyleClass(Node node, String styleClass, boolean on) {
        if (on) {
            if (!node.getStyleClass().contains(styleClass)) {
                node.getStyleClass().add(styleClass);
            }
        } else {
            node.getStyleClass().remove(styleClass);
        }
    }

    /**
     * Builds the four pad rows once, hidden until a roster reaches them. A mouse move ends the hold
     * of the card.
     */
    private void buildPadOverlayRows() {
        // Runs only while the row list is empty, so this mouse-move handler is added once. Each of
        // the four rows gets four seat dots, one per seat, and the dot list is stored as an
        // unmodifiable copy.
        addEventHandler(MouseEvent.MOUSE_MOVED, event -> releasePadOverlayHold());
        for (int padIndex = 0; padIndex < 4; padIndex++) {
            final HBox dotRow = new HBox();
            final List<Region> dots = new ArrayList<>(4);
            dotRow.getStyleClass().add("padOverlayDots");
            for (int dot = 0; dot < 4; dot++) {
                final Region node = new Region();
                node.getStyleClass().add("padOverlayDot");
                dots.add(node);
                dotRow.getChildren().add(node);
            }
            /* The icon with a slash on top, shown while no controller is connected. */
            final Region icon = new Region(), slash = new Region();
            icon.getStyleClass().add("padOverlayIcon");
            slash.getStyleClass().add("padOverlaySlash");
            slash.setVisible(false);
            final StackPane iconLayer = new StackPane(icon, slash);
            iconLayer.getStyleClass().add("padOverlayIconLayer");
            final Label name = new Label();
            name.getStyleClass().add("padOverlayName");
            final VBox row = new VBox(dotRow, iconLayer, name);
            padOverlayRows.add(new PadOverlayRow(row, List.copyOf(dots), icon, slash, name));
            padOverlayCard.getChildren().add(row);
        }
    }

    /**
     * Wires the player picker: its cancel and back buttons, and the ON_PLAYER_PICKER event that
     * shows, updates or hides it.
     */
    private void initPlayerPicker() {
        playerPickerCancelButton.setOnAction(event -> remoteViewModel.onPlayerPickerCancel());
        playerPickerBackButton.setOnAction(event -> remoteViewModel.onPlayerPickerBack());

        remoteViewModel.subscribe("ON_PLAYER_PICKER", (key, payload) -> {
            if (windowClosed) {
                return;
            }
            // A missing payload, or one that is not a PlayerPicker, closes the picker.
            final PlayerPicker page = payload != null && payload.length > 0 && payload[0] instanceof PlayerPicker picker ? picker : null;
            updatePlayerPicker(page);
        });
    }

    /**
     * Null clears the tiles and QR image and hides the layer. Tiles are rebuilt only when the
     * account list differs from the last one shown, so focus moves reuse them; texts are set again
     * each time, then the page decides which parts show.
     */
    private void updatePlayerPicker(PlayerPicker page) {
        final PlayerPicker showing = playerPickerShowing;
        playerPickerShowing = page;

        if (page == null) {
            playerPickerTiles.getChildren().clear();
            playerPickerTileNodes.clear();
            playerPickerQrImage.setImage(null);
            setNodeVisible(playerPickerLayer, false);
            return;
        } else if (showing == null || !showing.accounts().equals(page.accounts())) {
            buildPlayerPickerTiles(page);
        }

        playerPickerTitle.setText(LocalizationManager.getString("multiplayerAddPlayer"));
        playerPickerCancelButton.setText(LocalizationManager.getString("cancel"));
        playerPickerBackButton.setText(LocalizationManager.getString("back"));

        switch (page.page()) {
            case ACCOUNTS -> showPlayerPickerAccounts(page);
            case QR_CODE -> showPlayerPickerQrCode(page);
            case SIGNING_IN -> showPlayerPickerSigningIn();
            case PASSCODE -> showPlayerPickerPasscode(page);
        }

        toggleStyleClass(playerPickerCancelButton, PLAYER_PICKER_FOCUSED_CLASS, page.isCancelFocused());
        toggleStyleClass(playerPickerBackButton, PLAYER_PICKER_FOCUSED_CLASS, page.isBackFocused());
        setNodeVisible(playerPickerLayer, true);
    }

    /** The account tiles page, with the focused tile marked. */
    private void showPlayerPickerAccounts(PlayerPicker page) {
        // Tile indexes follow account order with the new-account tile last: with two accounts,
        // focus 2 marks the "+" tile.
        for (int tile = 0; tile < playerPickerTileNodes.size(); tile++) {
            toggleStyleClass(playerPickerTileNodes.get(tile).ring(), PLAYER_PICKER_FOCUSED_CLASS, tile == page.focused());
        }
        setNodeVisible(playerPickerMessage, false);
        setNodeVisible(playerPickerTiles, true);
        setNodeVisible(playerPickerPasscode, false);
        setNodeVisible(playerPickerQrFrame, false);
        playerPickerQrImage.setImage(null);
        setNodeVisible(playerPickerHint, true);
        playerPickerHint.setText(LocalizationManager.getString("multiplayerAddPlayerHint"));
        setNodeVisible(playerPickerBackButton, false);
    }

    /**
     * The QR image is regenerated from the page's modules on every update; the back button shows
     * only when the page asks for it.
     */
    private void showPlayerPickerQrCode(PlayerPicker page) {
        setNodeVisible(playerPickerTiles, false);
        setNodeVisible(playerPickerPasscode, false);
        playerPickerMessage.setText(LocalizationManager.getString("multiplayerScanQrCode"));
        setNodeVisible(playerPickerMessage, true);
        playerPickerQrImage.setImage(QrCodeUtil.toImage(page.qrModules()));
        setNodeVisible(playerPickerQrFrame, true);
        playerPickerHint.setText(LocalizationManager.getString("multiplayerAddPlayerHint"));
        setNodeVisible(playerPickerHint, true);
        setNodeVisible(playerPickerBackButton, page.showsBackButton());
    }

    private void showPlayerPickerSigningIn() {
        setNodeVisible(playerPickerTiles, false);
        setNodeVisible(playerPickerPasscode, false);
        setNodeVisible(playerPickerQrFrame, false);
        playerPickerQrImage.setImage(null);
        playerPickerMessage.setText(LocalizationManager.getString("multiplayerSigningIn"));
        setNodeVisible(playerPickerMessage, true);
        setNodeVisible(playerPickerHint, false);
        setNodeVisible(playerPickerBackButton, false);
    }

    /**
     * Boxes before the slot show their dot and the slot itself is focused: slot 2 fills boxes 0
     * and 1 and focuses box 2, while slot 4 fills all four with none focused. Each box's first
     * child is its dot.
     */
    private void showPlayerPickerPasscode(PlayerPicker page) {
        if (playerPickerPasscodeBoxes.getChildren().isEmpty()) {
            buildPlayerPickerPasscode();
        }

        /* Boxes before the current slot show a dot; the current slot is focused. */
        final int slot = page.passcodeSlot();
        for (int box = 0; box < playerPickerPasscodeBoxes.getChildren().size(); box++) {
            final Node node = playerPickerPasscodeBoxes.getChildren().get(box);
            toggleStyleClass(node, PLAYER_PICKER_FOCUSED_CLASS, box == slot);
            setNodeVisible(((StackPane) node).getChildren().getFirst(), box < slot);
        }
        setNodeVisible(playerPickerTiles, false);
        setNodeVisible(playerPickerQrFrame, false);
        playerPickerQrImage.setImage(null);
        playerPickerMessage.setText(LocalizationManager.getString("multiplayerPasscodeMessage"));
        setNodeVisible(playerPickerMessage, true);
        setNodeVisible(playerPickerPasscode, true);
        playerPickerHint.setText(LocalizationManager.getString("multiplayerPasscodeHint"));
        setNodeVisible(playerPickerHint, true);
        setNodeVisible(playerPickerBackButton, false);
    }

    /**
     * Makes ten keys from the twenty strings. Key k of the first nine goes to column k % 3 and row
     * k / 3, so key 4 ("5", "R1") lands at column 1, row 1; the tenth spans row 3 across all three
     * columns.
     */
    private void buildPlayerPickerPasscode() {
        for (int box = 0; box < 4; box++) {
            final Region dot = new Region();
            dot.getStyleClass().add("playerPickerPasscodeDot");
            final StackPane slot = new StackPane(dot);
            slot.getStyleClass().add("playerPickerPasscodeBox");
            playerPickerPasscodeBoxes.getChildren().add(slot);
        }

        // Only the key grid is cleared; the boxes are not, since this runs only while they are
        // empty.
        playerPickerPasscodeKeys.getChildren().clear();
        for (int at = 0; at < PASSCODE_KEYS.length; at += 2) {
            final int cell = at / 2;
            final HBox key = playerPickerPasscodeKey(PASSCODE_KEYS[at], PASSCODE_KEYS[at + 1]);
            if (cell < PASSCODE_KEY_FULL_ROWS * PASSCODE_KEY_COLUMNS) {
                playerPickerPasscodeKeys.add(key, cell % PASSCODE_KEY_COLUMNS, cell / PASSCODE_KEY_COLUMNS);
            } else {
                /* The last key spans the whole last row, centred. */
                playerPickerPasscodeKeys.add(key, 0, PASSCODE_KEY_FULL_ROWS, PASSCODE_KEY_COLUMNS, 1);
                GridPane.setHalignment(key, HPos.CENTER);
            }
        }
    }

    private static HBox playerPickerPasscodeKey(String digit, String button) {
        final Label digitLabel = new Label(digit);
        digitLabel.getStyleClass().add("playerPickerPasscodeKeyDigit");
        final Label buttonLabel = new Label(button);
        buttonLabel.getStyleClass().add("playerPickerPasscodeKeyButton");

        final HBox key = new HBox(digitLabel, buttonLabel);
        key.getStyleClass().add("playerPickerPasscodeKey");
        return key;
    }

    /**
     * One avatar tile per account in order, then the new-account tile last.
     */
    private void buildPlayerPickerTiles(PlayerPicker page) {
        playerPickerTiles.getChildren().clear();
        playerPickerTileNodes.clear();
        for (PlayerPicker.Account account : page.accounts()) {
            final ProfileAvatar avatar = new ProfileAvatar(PLAYER_PICKER_AVATAR_SIZE);
            avatar.showAvatar(account.accountId(), account.avatarUrl());
            addPlayerPickerTile(avatar, account.name());
        }
        final Label plus = new Label("+");
        plus.getStyleClass().add("playerPickerPlus");
        final StackPane newAccount = new StackPane(plus);
        newAccount.getStyleClass().add("playerPickerNewAccount");
        addPlayerPickerTile(newAccount, LocalizationManager.getString("multiplayerNewAccount"));
    }

    /**
     * The index is taken before the tile is added, so hover and click report the tile's position
     * in the row.
     */
    private void addPlayerPickerTile(Node face, String name) {
        final int tile = playerPickerTileNodes.size();
        final StackPane ring = new StackPane(face);
        ring.getStyleClass().add("playerPickerTileRing");
        final Label label = new Label(name);
        label.getStyleClass().add("playerPickerTileName");
        final VBox root = new VBox(ring, label);
        root.getStyleClass().add("playerPickerTile");

        /* Hovering focuses the tile, clicking chooses it. */
        root.setOnMouseEntered(event -> remoteViewModel.onPlayerPickerFocus(tile));
        root.setOnMouseClicked(event -> remoteViewModel.onPlayerPickerChoose(tile));
        playerPickerTileNodes.add(new PlayerPickerTile(root, ring));
        playerPickerTiles.getChildren().add(root);
    }

    /**
     * Each call restarts the 2.5-second timer, so the arrow stays while the pointer keeps moving
     * near the top.
     */
    private void revealCollapsedStreamPerformanceOverlay() {
        setNodeVisible(perfOverlayArrow, true);
        placeTopOverlays();
        perfOverlayArrowHideTransition.stop();
        perfOverlayArrowHideTransition.playFromStart();
    }

    /** Sets visible and managed together, so a hidden node takes no room in the layout. */
    private static void setNodeVisible(Node node, boolean visible) {
        node.setVisible(visible);
        node.setManaged(visible);
    }

    /**
     * A width fraction below 1 binds the pad's maximum width to that share of the container; 1 or
     * more leaves it unbound. The pad goes before the container's other children.
     */
    private void initOnscreenTouchPad() {
        if (!preferenceManager.getRemotePreferenceModel().getUseTouchpad()) {
            return;
        }
        touchPad = new TouchPad(remoteViewModel, preferenceManager.getRemotePreferenceModel().getHideTouchpad());
        VBox.setVgrow(touchPad, Priority.ALWAYS);
        /* Cap the pad's width to the configured fraction of the container. */
        final TouchpadWidth touchpadWidth = preferenceManager.getRemotePreferenceModel().getTouchpadWidth();
        final float widthFraction = (new TouchpadArea(touchpadWidth)).getWidthFraction();
        if (widthFraction < 1.0f) {
            touchPad.maxWidthProperty().bind(remoteInteractionContainer.widthProperty().multiply(widthFraction));
        }
        remoteInteractionContainer.getChildren().addFirst(touchPad);
    }

    /**
     * The "ps4" style class is added to the loading dots when isPS5() is false.
     */
    private void initLoadingPanel() {
        connectionStatusLabel.setText(LocalizationManager.getString("pleaseWait"));
        additionalInfoLabel.setText(LocalizationManager.getString("couldTakeAFewMinutes"));
        cancelLabel.setText(LocalizationManager.getString("loadingViewCancelHint"));

        if (!remoteViewModel.isPS5()) {
            dotLoadingView.getStyleClass().add("ps4");
        }

        /* Adds the Remote Play badge if wanted; it is removed once the first I-frame arrives. */
        RemotePlayBadge.attachIfWanted(this);
    }

    /**
     * Not streamable content is an edge case during gameplay. Therefore, no loading panel is added. Instead, a simple panel will be added to hint
     * that.
     */
    private void initNotStreamableContent() {
        fadeVisibilityHandler = new FadeVisibilityHandler(notStreamablePanel, Duration.millis(1000), Duration.millis(4000));
        notStreamableLabel.setText(LocalizationManager.getString("currentContentCanNotBeStreamed"));
    }

    private void initCloseListener() {
        // While windowClosed is false every close request is consumed and turned into
        // handleTermination, which may ask first; once a confirmed close sets the flag, the stage
        // may close.
        remotePlayStage.setOnCloseRequest(event -> {
            if (windowClosed) {
                return;
            }
            event.consume();
            handleTermination();
        });
    }

    /**
     * Pacing needs a mode other than OFF, a working GLFW, and either Windows with a native window
     * handle or macOS, which passes 0 instead; otherwise framePacingHandler stays null. Window
     * moves then keep the display refresh rate current.
     */
    private void initFramePacing() {
        final FramePacingMode framePacingMode = remoteViewModel.getSessionFramePacingMode();
        if (Objects.equals(FramePacingMode.OFF, framePacingMode)) {
            return;
        } else if (!GlfwWindowUtil.performGlfwInit()) {
            Logger.info("Unable to initialize GLFW, frame pacing on JavaFX not possible");
            return;
        }

        FramePacingInfo framePacingInfo = null;
        if (PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
            final long hwndPointer = WindowUtil.getWindowHandle(remotePlayStage.getScene());
            if (hwndPointer == 0) {
                Logger.info("[Frame pacing info]: frame pacing on JavaFX Windows system supported but could not get window handle");
                return;
            }
            currentMonitor = GlfwWindowUtil.glfwGetMonitorFromScreenInfoModel(screenInfoModel);
            currentDisplayRefreshRate = GlfwWindowUtil.getDisplayRefreshRate(currentMonitor);
            framePacingInfo = new FramePacingInfo(hwndPointer, 0, currentDisplayRefreshRate, framePacingMode);
            Logger.info("[Frame pacing info]: frame pacing on JavaFX Windows system supported, pacing enabled. Display refresh rate: {}", currentDisplayRefreshRate);
        } else if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            currentMonitor = GlfwWindowUtil.glfwGetMonitorFromScreenInfoModel(screenInfoModel);
            currentDisplayRefreshRate = GlfwWindowUtil.getDisplayRefreshRate(currentMonitor);
            framePacingInfo = new FramePacingInfo(0, 0, currentDisplayRefreshRate, framePacingMode);
            Logger.info("[Frame pacing info]: frame pacing on macOS system supported, pacing enabled. Display refresh rate: {}", currentDisplayRefreshRate);
        }
        if (framePacingInfo == null) {
            /* Frame pacing is not supported */
            return;
        }

        framePacingHandler = new FramePacingHandler(framePacingMode);
        this.framePacingInfo = framePacingInfo;

        remotePlayStage.xProperty().addListener((observable, oldValue, newValue) -> handleWindowMovement());
        remotePlayStage.yProperty().addListener((observable, oldValue, newValue) -> handleWindowMovement());
    }

    /** Updates the display currently running on if needed. */
    private void handleWindowMovement() {
        // Only a move to another monitor with a different rate reaches the handler: moving from a
        // 60 Hz to a 144 Hz display calls updateDisplayFps(144), while a display with the same
        // rate only records the new monitor.
        final long monitor = GlfwWindowUtil.glfwGetMonitorFromStage(remotePlayStage);
        if (monitor == -1) {
            /* Could not detect, do nothing */
            return;
        }

        if (currentMonitor != monitor) {
            currentMonitor = monitor;
            final int displayRefreshRate = GlfwWindowUtil.getDisplayRefreshRate(currentMonitor);
            if (currentDisplayRefreshRate != displayRefreshRate) {
                currentDisplayRefreshRate = displayRefreshRate;
                framePacingHandler.updateDisplayFps(displayRefreshRate);
            }
        }
    }

    private void initVideoDecoderEventHandlers() {
        // Runs once the decoder is ready and picks the surface from the rendering preference.
        remoteViewModel.subscribe("ON_VIDEO_DECODER_INITIALIZED", (key, payload) -> {
            final RemotePreferenceModel remotePreferenceModel = preferenceManager.getRemotePreferenceModel();
            final VideoRenderingType videoRenderingType = remotePreferenceModel.getVideoRenderingType();
            final StreamSettings streamSettings = remoteViewModel.getStreamSettings();
            final VideoDecoder videoDecoder = remoteViewModel.getVideoDecoder();

            if (Objects.equals(VideoRenderingType.SOFTWARE, videoRenderingType)) {
                final PixelBufferVideoSurface pixelBufferVideoSurface = new PixelBufferVideoSurface(this, videoDecoder.getAVCodecContext());
                videoSurface = pixelBufferVideoSurface;

                /* If the PixelBufferVideoSurface is used, we must add restriction, to the size based on the aspect ratio. Otherwise, there is an input offset. */
                widthProperty().addListener((observable, oldValue, newValue) -> {
                    setAspectRatioToPixelBufferVideoSurface(pixelBufferVideoSurface, sessionVideoFormat);
                });
                heightProperty().addListener((observable, oldValue, newValue) -> {
                    setAspectRatioToPixelBufferVideoSurface(pixelBufferVideoSurface, sessionVideoFormat);
                });
                setAspectRatioToPixelBufferVideoSurface(pixelBufferVideoSurface, sessionVideoFormat);

                Logger.info("Use PixelBufferVideoSurface video surface");
                // addFirst puts the video under the loading panel, overlays and dialogs.
                getChildren().addFirst(videoSurface.getView());
            } else {
                boolean useSoftwareRendering = false;
                // Hardware decoding hands over two planes and software decoding three, so the
                // plane layout and shader differ to match.
                final boolean hwDecoderSupported = videoDecoder.isHwDecodingSupported();
                final PlaneConfig[] planeConfigs;
                String fragmentShaderSource;
                // Both shaders map limited-range video to full range: luma becomes (Y − 16/255) /
                // (219/255), so 16 maps to 0 and 235 to 1, and chroma uses 224/255 and is centred
                // by subtracting 0.5. GLSL fills mat3 column by column, so R = Y + 1.57480 V, G =
                // Y − 0.18733 U − 0.46812 V and B = Y + 1.85563 U; mid grey with Y 0.5 and U = V =
                // 0 gives 0.5 in every channel.
                if (hwDecoderSupported) {
                    /* Y and interlaced UV part (GL_R8/GL_RED and GL_RG8/GL_RG) */
                    planeConfigs = new PlaneConfig[]{new PlaneConfig(1, 1, 1, 33321, 6403), new PlaneConfig(2, 2, 2, 33323, 33319)};
                    /* YUV to RGB with range correction */
                    fragmentShaderSource = "#version 150 core\n\n"
                            + "uniform sampler2D plane1; // Y\n"
                            + "uniform sampler2D plane2; // interlaced UV\n\n"
                            + "in vec2 uv_var;\n"
                            + "out vec4 out_color;\n\n"
                            + "void main()\n"
                            + "{\n"
                            + "\tvec3 yuv = vec3(\n"
                            + "\t\t(texture(plane1, uv_var).r - (16.0 / 255.0)) / ((235.0 - 16.0) / 255.0),\n"
                            + "\t\t(texture(plane2, uv_var).r - (16.0 / 255.0)) / ((240.0 - 16.0) / 255.0) - 0.5,\n"
                            + "\t\t(texture(plane2, uv_var).g - (16.0 / 255.0)) / ((240.0 - 16.0) / 255.0) - 0.5);\n"
                            + "\tvec3 rgb = mat3(\n"
                            + "\t\t1.0,\t\t1.0,\t\t1.0,\n"
                            + "\t\t0.0,\t    -0.18733,\t1.85563,\n"
                            + "\t\t1.57480,\t-0.46812, \t0.0) * yuv;\n"
                            + "\tout_color = vec4(rgb, 1.0);\n"
                            + "}";
                } else {
                    /* Separate Y, U and V planes (GL_R8/GL_RED) */
                    planeConfigs = new PlaneConfig[]{new PlaneConfig(1, 1, 1, 33321, 6403), new PlaneConfig(2, 2, 1, 33321, 6403), new PlaneConfig(2, 2, 1, 33321, 6403)};

                    /* YUV to RGB with range correction */
                    fragmentShaderSource = "#version 150 core\n\n"
                            + "uniform sampler2D plane1; // Y\n"
                            + "uniform sampler2D plane2; // U\n"
                            + "uniform sampler2D plane3; // V\n\n"
                            + "in vec2 uv_var;\n"
                            + "out vec4 out_color;\n\n"
                            + "void main()\n"
                            + "{\n"
                            + " vec3 yuv = vec3(\n"
                            + " \t(texture(plane1, uv_var).r - (16.0 / 255.0)) / ((235.0 - 16.0) / 255.0),\n"
                            + " \t(texture(plane2, uv_var).r - (16.0 / 255.0)) / ((240.0 - 16.0) / 255.0) - 0.5,\n"
                            + " \t(texture(plane3, uv_var).r - (16.0 / 255.0)) / ((240.0 - 16.0) / 255.0) - 0.5);\n"
                            + "\tvec3 rgb = mat3(\n"
                            + " \t\t1.0,\t\t1.0,\t\t1.0,\n"
                            + " \t\t0.00000,\t-0.18733,\t1.85563,\n"
                            + " \t\t1.57480,\t-0.46812, \t0.0) * yuv;\n"
                            + "\tout_color = vec4(rgb, 1.0);\n"
                            + "}";
                }

                // The OpenGL surface starts with the stream resolution and the session format;
                // later cycles go through setVideoFormat.
                videoSurface = new OpenGLVideoSurface(this, fragmentShaderSource, planeConfigs, streamSettings.getResolutionWidth(), streamSettings.getResolutionHeight(), sessionVideoFormat, false, remotePreferenceModel.getOperatingMode());
                final GLCanvas videoSurfaceView = (GLCanvas) videoSurface.getView();
                Logger.info("Following OpenGL video surface will be used {}, use async rendering {}", videoSurfaceView.getInteropType(), remotePreferenceModel.isUseAsyncRendering());
                getChildren().addFirst(videoSurfaceView);
            }

            // Pacing starts only if initFramePacing set both fields, which is why onViewReady runs
            // it before the decoder is initialised.
            if (framePacingHandler != null && framePacingInfo != null) {
                framePacingHandler.start(framePacingInfo.ptr1(), framePacingInfo.ptr2(), streamSettings.getFps(), framePacingInfo.displayFps(), videoSurface);
            }
        });

        remoteViewModel.subscribe("ON_FIRST_I_FRAME", (key, payload) -> {
            // Screenshots are allowed from here on.
            firstIFrameDecoded = true;
            dotLoadingView.stop();
            getChildren().remove(loadingPanel);

            RemotePlayBadge.removeFrom(this);

            if (displayContentNotStreamable) {
                /* The not streamable hint was held back while loading, show it now */
                displayContentNotStreamable = false;
                fadeVisibilityHandler.start();
            }

            // The control bar's hide countdown begins with the stream.
            setUpHideTimer();

            remoteViewModel.onStreamShown();
        });
    }

    private void initMicrophoneEventHandlers() {
        // After a microphone thread error recording counts as not started, so the next toggle
        // tries to start it again.
        remoteViewModel.subscribe("MICROPHONE_THREAD_ERROR", (key, payload) -> {
            audioRecordingStarted = false;
            setMicButtonToActive();
            remoteViewModel.pauseAudioRecording();
        });
    }

    /**
     * Status events only change the loading label, while each dialog method starts with
     * removeDialogView, so a new dialog replaces the open one.
     */
    private void initRemotePlayEventHandlers() {
        remoteViewModel.subscribe("ON_PS_NAT_TESTING", (key, payload) -> connectionStatusLabel.setText(LocalizationManager.getString("natTesting")));
        remoteViewModel.subscribe("ON_PS_REMOTE_CONNECTING", (key, payload) -> connectionStatusLabel.setText(LocalizationManager.getString("remoteConnecting")));
        remoteViewModel.subscribe("ON_PS_LINKING", (key, payload) -> connectionStatusLabel.setText(LocalizationManager.getString("linkingYourConsole")));
        remoteViewModel.subscribe("ON_TESTING_CONNECTION", (key, payload) -> connectionStatusLabel.setText(LocalizationManager.getString("testingConnection")));
        remoteViewModel.subscribe("ON_PS_CONNECTING", (key, payload) -> connectionStatusLabel.setText(LocalizationManager.getString("connecting")));
        remoteViewModel.subscribe("ON_PS_CONNECTING_OVER_INTERNET", (key, payload) -> connectionStatusLabel.setText(LocalizationManager.getString("connectingViaTheInternet")));
        // A PIN request and an invalid PIN share one dialog, the latter with the error line and
        // the one-second delay.
        remoteViewModel.subscribe("ON_PIN_REQUEST", (key, payload) -> showLoginPinDialog(false));
        remoteViewModel.subscribe("ON_PIN_INVALID", (key, payload) -> showLoginPinDialog(true));
        remoteViewModel.subscribe("ON_PIN_LOGIN_NOT_POSSIBLE", (key, payload) -> showLoginNotPossible());
        // The flag is set before dispose(), so the close callback already sees it.
        remoteViewModel.subscribe("ON_PS_DISCONNECT", (key, payload) -> {
            wasDisconnectedByPlayStation = true;
            dispose();
            /* Run the disconnected message handler on the JavaFX thread */
            Platform.runLater(showDisconnectedMessageHandler);
        });
        remoteViewModel.subscribe("ON_PS_NOT_STREAMABLE", (key, payload) -> {
            // Ignored without payload or after disposal; while the loading dots run, the hint is
            // held back until the first I-frame.
            if (payload == null || remoteViewModel.isDisposed()) {
                return;
            } else if (dotLoadingView.isRunning()) {
                displayContentNotStreamable = true;
            } else {
                fadeVisibilityHandler.start();
            }
        });
        remoteViewModel.subscribe("ON_PS_STREAMABLE", (key, payload) -> {
            if (payload == null || remoteViewModel.isDisposed()) {
                return;
            }
            displayContentNotStreamable = false;
            fadeVisibilityHandler.stop();
        });
        remoteViewModel.subscribe("ON_PS_CONNECTION_ERROR", (key, payload) -> {
            if (payload == null) {
                return;
            }
            if (payload[0] instanceof PSConnectionErrorInfo psConnectionErrorInfo) {
                showConnectionError(psConnectionErrorInfo);
            }
        });
        remoteViewModel.subscribe("ON_PS_RUNTIME_STREAM_ERROR", (key, payload) -> {
            if (payload == null) {
                return;
            }
            if (payload[0] instanceof PSConnectionErrorInfo psConnectionErrorInfo) {
                showRuntimeStreamError(psConnectionErrorInfo);
            }
        });
        remoteViewModel.subscribe("ON_PS_REMOTE_CONNECTION_TIMEOUT", (key, payload) -> showRemoteConnectionTimeoutError());
        remoteViewModel.subscribe("ON_PS_MULTIPLE_PS5_CONSOLES_FOUND", (key, payload) -> {
            if (payload == null) {
                return;
            }
            // Only the list type is checked; its elements are cast to Client unchecked.
            if (!(payload[0] instanceof List)) {
                return;
            }
            final List<Client> clients = (List<Client>) payload[0];
            showMultiplePS5ConsolesFound(clients);
        });
        remoteViewModel.subscribe("ON_PS_NO_LOCAL_REGISTERED_PS5_CONSOLES_FOUND", (key, payload) -> showNoLocalRegisteredPS5ConsoleFound());
        remoteViewModel.subscribe("ON_GAME_LAUNCH_REACHING_CONSOLE", (key, payload) -> connectionStatusLabel.setText(LocalizationManager.getString("gameLaunchReachingConsole")));
        remoteViewModel.subscribe("ON_GAME_LAUNCH_STARTING_GAME", (key, payload) -> connectionStatusLabel.setText(getGameLaunchStartingText(payload)));
        remoteViewModel.subscribe("ON_GAME_LAUNCH_SEARCHING_CONSOLE", (key, payload) -> connectionStatusLabel.setText(LocalizationManager.getString("finding")));
        remoteViewModel.subscribe("ON_GAME_LAUNCH_CONSOLE_NOT_FOUND", (key, payload) -> showGameLaunchConsoleNotFound());
        // Opens the dialog that may offer to edit profiles after the stream.
        remoteViewModel.subscribe("ON_PS_PSN_TOKEN_EXPIRED", (key, payload) -> showPsnCredentialsExpired());
        remoteViewModel.subscribe("ON_VIDEO_DECODER_INIT_ERROR", (key, payload) -> {
            showVideoDecoderInitError();
        });
        // A decoder runtime error keeps the session, while a missing key frame ends it on OK.
        remoteViewModel.subscribe("ON_VIDEO_DECODER_RUNTIME_ERROR", (key, payload) -> showVideoStreamError("videoDecoderErrorTitle", "videoDecoderRuntimeErrorSummary"));
        remoteViewModel.subscribe("ON_VIDEO_NO_KEY_FRAME", (key, payload) -> showFatalVideoStreamError("videoNoKeyFrameErrorTitle", "videoNoKeyFrameErrorSummary"));
        remoteViewModel.subscribe("ON_PS_CONNECTED", (key, payload) -> {
            // Starts microphone capture on connect only when the preference asks for it.
            if (!preferenceManager.getRemotePreferenceModel().isMicEnabledOnStart()) {
                return;
            }
            handleAudioRecordingEvent();
        });
        remoteViewModel.subscribe("ON_CLOSE_HOTKEY_COMMAND", (key, payload) -> handleTermination());
        remoteViewModel.subscribe("ON_PS_DEMO_TIME_OVER", (key, payload) -> showDemoTimeOver());
        remoteViewModel.subscribe("ON_TOGGLE_MICROPHONE_COMMAND", (key, payload) -> handleAudioRecordingEvent());
        remoteViewModel.subscribe("ON_CYCLE_ASPECT_RATIO_COMMAND", (key, payload) -> handleAspectRatioCycleEvent());
    }

    private void initConnection() {
        // Starts the decoder setup whose completion event creates the video surface.
        remoteViewModel.initVideoDecoder();
    }

    private void initWakeLockWorkaround() {
        // Moves the cursor at once and then every 90 seconds; a failure to create the Robot or
        // timer is logged and the workaround stays off.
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
                    Platform.runLater(RemoteView.this::moveMouseByOnePixel);
                }
            };
            screenWakeLockTimer.scheduleAtFixedRate(screenWakeLockTimerTask, 0, 1_000L * 90L);
        } catch (Exception exception) {
            Logger.error(exception, "Could not init wake lock workaround");
        }
    }

    /**
     * Preferences and both mappings are read once, so changes during the session do not apply. F11
     * and F12 toggle fullscreen unless borderless mode is used, and Escape starts termination.
     * Until a session is established keys only serve PIN entry; afterwards each key is looked up
     * in both mappings, so one key can press a gamepad button and a stream action.
     */
    private void initKeyboardEventHandler() {
        final boolean allKeyboardInputsDisabled = preferenceManager.getRemotePreferenceModel().areAllKeyboardInputsDisabled();
        final KeyboardPreferenceModel keyboardPreferenceModel = preferenceManager.getKeyboardPreferenceModel();
        final Map<KeyboardGamepadKey, KeyboardPreferenceModel.MappingValue> keyboardMapping = keyboardPreferenceModel.getKeyboardMapping();
        final Map<KeyboardGamepadKey, KeyboardPreferenceModel.MappingValue> streamActionMapping = keyboardPreferenceModel.getStreamActionMapping();

        remotePlayStage.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (allKeyboardInputsDisabled) {
                return;
            }

            final KeyCode code = event.getCode();

            // In borderless mode F11 and F12 fall through to the mappings.
            if (KeyCode.F11.equals(event.getCode()) && !preferenceManager.useBorderlessFullscreenMode()) {
                remotePlayStage.setFullScreen(!remotePlayStage.isFullScreen());
                return;
            }

            if (KeyCode.F12.equals(event.getCode()) && !preferenceManager.useBorderlessFullscreenMode()) {
                remotePlayStage.setFullScreen(!remotePlayStage.isFullScreen());
                return;
            }

            if (KeyCode.ESCAPE.equals(event.getCode())) {
                handleTermination();
            }

            if (!remoteViewModel.hasSuccessfullyEstablishedSession()) {
                /* Enter submits the PIN unless the on-screen keyboard is shown */
                if (remoteViewModel.isPinDialogOpen() && remoteViewModel.isPinStringReady() && KeyCode.ENTER.equals(event.getCode())) {
                    // Enter is left to the on-screen keyboard when one is a child of this view.
                    for (Node child : getChildren()) {
                        if (child instanceof Keyboard) {
                            return;
                        }
                    }
                    final Runnable pinEnterCallback = remoteViewModel.getPinEnterCallback();
                    if (pinEnterCallback != null) {
                        pinEnterCallback.run();
                    }
                }
                return;
            }

            final String text = event.getText();
            pressKeyboardKey(getKeyboardGamepadKey(code, text, keyboardMapping));
            pressKeyboardKey(getKeyboardGamepadKey(code, text, streamActionMapping));
        });

        remotePlayStage.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
            if (allKeyboardInputsDisabled) {
                return;
            }

            final KeyCode code = event.getCode();

            // Releases of F11, F12 and Escape never reach the mappings.
            if (KeyCode.F11.equals(event.getCode())) {
                return;
            }

            if (KeyCode.F12.equals(event.getCode())) {
                return;
            }

            if (KeyCode.ESCAPE.equals(event.getCode())) {
                return;
            }

            final String text = event.getText();
            releaseKeyboardKey(getKeyboardGamepadKey(code, text, keyboardMapping));
            releaseKeyboardKey(getKeyboardGamepadKey(code, text, streamActionMapping));
        });

        /* Release all keys when the window loses focus */
        remotePlayStage.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // Losing focus forgets held keys and tells the view model to reset its non-gamepad
            // buttons, since releases made outside the window are not delivered to it.
            if (newValue) {
                return;
            }
            pressedKeyboardKeys.clear();
            remoteViewModel.onResetNoneGamepadButtons();
        });
    }

    /**
     * One pad's row in the per-pad card: the row itself, its seat dots, the icon with its slash, and the
     * pad's name.
     */
    private record PadOverlayRow(VBox root, List<Region> dots, Region icon, Region slash, Label name) {}

    /**
     * One tile of the player picker - its root and the ring that marks the focus.
     */
    private record PlayerPickerTile(VBox root, StackPane ring) {}
}
