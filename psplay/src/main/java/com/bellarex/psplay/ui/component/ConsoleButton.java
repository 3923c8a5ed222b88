/*
 * A JavaFX card for one registered console, loaded from FXML through mvvmfx with this object as
 * both root and code-behind, with its data coming from a ConsoleButtonViewModel. The card keeps a
 * 16:9 shape. It binds its labels to the view model and moves its info block between a banner and
 * a chip depending on mouse mode. In mouse mode it adds connect, settings and wake-up buttons and
 * a context menu, and each of these publishes an action to MenuDataTrampoline using the console's
 * index in the PreferenceManager model list. The background thumbnail is worked out on a virtual
 * thread from the console thumbnail file, cached game artwork, or a bundled fallback image, and is
 * then applied on the FX thread. A disconnecting overlay with a countdown ring swallows input
 * while the shared DisconnectingConsoleManager reports this console. Listeners added during
 * initialize stay registered until dispose() is called.
 */
package com.bellarex.psplay.ui.component;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.data.RecentlyPlayedGame;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.RecentPlayedGameModel;
import com.bellarex.psplay.ui.mouse.MouseModeManager;
import com.bellarex.psplay.ui.view.menu.MenuDataTrampoline;
import com.bellarex.psplay.util.AccountIdUtil;
import com.bellarex.psplay.util.AppPathUtil;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.psplay.util.GameArtworkCache;
import com.bellarex.remoteplay.registration.PSRegistrationModel;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeLineCap;
import javafx.util.Duration;
import javafx.util.Pair;

import javax.imageio.ImageIO;

import oshi.PlatformEnum;

/**
 * Registered as a MouseModeManager and ConsoleListAppearanceManager listener from initialize
 * onward, and removed from both in dispose().
 */
public class ConsoleButton extends StackPane
        implements FxmlView<ConsoleButtonViewModel>, Initializable, MouseModeManager.MouseModeListener, ConsoleListAppearanceManager.ConsoleListAppearanceListener {

    private final ConsoleButtonViewModel viewModel;
    /**
     * Taken from the registration model by AppUtil and handed to the view model; the thumbnail
     * code handles it being null by skipping the update.
     */
    private final String consoleId;

    @FXML
    private StackPane backgroundContainer;

    @FXML
    private Pane backgroundPane;

    @FXML
    private Pane consoleButtonImage;

    @FXML
    private Label consoleButtonLabel;

    @FXML
    private Label consoleButtonGameLabel;

    @FXML
    private HBox banner;

    @FXML
    private HBox infoChipRow;

    @FXML
    private HBox infoChip;

    @FXML
    private VBox infoLabels;

    @FXML
    private HBox rightActions;

    @FXML
    private Region bannerSpacer;

    @FXML
    private HBox topRightActions;

    @FXML
    private StackPane disconnectingOverlay;

    @FXML
    private Label disconnectingOverlayLabel;

    @FXML
    private StackPane disconnectingOverlayCountdownContainer;

    @FXML
    private Label disconnectingOverlayCountdown;

    /**
     * Built in code instead of FXML so its length can be bound to the manager's progress; that
     * binding is released in dispose().
     */
    private final Arc disconnectingCountdownArc = new Arc();

    /**
     * The mouse-mode controls below are created lazily by the ensure* methods, so they stay null
     * until mouse mode is first shown.
     */
    private Pane remoteConnectButton;
    private Pane localConnectButton;
    private HBox remoteConnectBox;
    private HBox localConnectBox;
    private Label remoteConnectLabel;
    private Label localConnectLabel;
    private Pane settingsIconButton;
    private StackPane wakeUpIconButton;

    private ContextMenu contextMenu;
    private EventHandler<ContextMenuEvent> contextMenuHandler;
    private EventHandler<MouseEvent> mousePressedHandler;
    /**
     * Guards enable/disable so the two event handlers are added only once and are removed only if
     * they were added.
     */
    private boolean mouseModeContextMenuEnabled = false;


    private static final String PS4_STYLE = "ps4";
    private static final String PS5_STYLE = "ps5";
    private static final String IMAGE_STYLE = "image";

    /**
     * Last-modified time, in milliseconds, of the thumbnail file that was last applied. It starts
     * at 0 and is set to -1 whenever there is no console id or no thumbnail file. Reloads whose
     * file time equals it return null and change nothing; for example, after a file stamped 5000
     * is applied, another reload at 5000 is skipped.
     */
    private long version = 0;

    /**
     * Shared by every card. Null means the bundled fallback image has not been looked up yet, an
     * empty string means the lookup found nothing and is not repeated, and any other value is the
     * resource's external URL.
     */
    private static String FALLBACK_THUMB = null;

    private static final String REMOTE_CONNECT_STYLE = "remoteConnectAction";
    private static final String LOCAL_CONNECT_STYLE = "localConnectAction";
    private static final String SETTINGS_ICON_STYLE = "settingsAction";
    private static final String WAKE_UP_ICON_STYLE = "wakeUpAction";
    /**
     * The radius and stroke width are shared by the track circle and the arc so that the two rings
     * overlap exactly.
     */
    private static final double DISCONNECTING_COUNTDOWN_RADIUS = 22.0;
    private static final double DISCONNECTING_COUNTDOWN_STROKE_WIDTH = 4.0;

    public ConsoleButton(PSRegistrationModel psRegistrationModel) {
        this.consoleId = AppUtil.getConsoleId(psRegistrationModel);
        this.viewModel = new ConsoleButtonViewModel(consoleId, psRegistrationModel);
        FluentViewLoader.fxmlView(ConsoleButton.class)
                .viewModel(viewModel)
                .codeBehind(this)
                .root(this)
                .load();
    }

    /**
     * The order matters. Info placement is applied before mouse mode adds buttons, because the
     * banner's visibility binding in mouse mode depends on rightActions having children. The first
     * thumbnail load is deferred with runLater, so it runs after construction has finished.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initAspectRatio();
        initConsoleTypeIcon();
        initLabelBinding();
        initInfoPlacement();
        initBackgroundImageClip();
        initBackgroundImageUpdate();
        initMouseMode();
        initConsoleListAppearance();

        initRecentPlayedGame();
        initDisconnectingOverlay();

        Platform.runLater(this::reloadThumbnailAsync);
    }

    /**
     * Showing the buttons turns the context menu on, so the menu is turned off again straight away
     * if this console is disconnecting, matching what the overlay's visibility listener does.
     */
    @Override
    public void onMouseModeChange(boolean value) {
        if (value) {
            showMouseModeButtons();
            if (isDisconnecting()) {
                disableMouseModeContextMenu();
            }
        } else {
            hideMouseModeButtons();
        }
        applyInfoPlacement(value);
    }

    /**
     * Only the wake-up button depends on the console list appearance settings, so that is all this
     * refreshes.
     */
    @Override
    public void onConsoleListAppearanceChange() {
        handleWakeUpButtonVisibility();
    }

    /**
     * Unbinding stops the shared DisconnectingConsoleManager properties from driving this card's
     * overlay, text and arc once the card is dropped.
     */
    public void dispose() {
        disableMouseModeContextMenu();

        disconnectingOverlay.visibleProperty().unbind();
        disconnectingOverlayCountdown.textProperty().unbind();
        disconnectingCountdownArc.lengthProperty().unbind();

        viewModel.dispose();

        MouseModeManager.getInstance().removeListener(this);
        ConsoleListAppearanceManager.getInstance().removeListener(this);
    }

    /**
     * Asks the shared manager about this card's console id, so the result can change at any moment
     * as the manager's state changes.
     */
    public boolean isDisconnecting() {
        return DisconnectingConsoleManager.getInstance().isDisconnecting(consoleId);
    }

    public PSRegistrationModel getPSRegistrationModel() {
        return viewModel.getPsRegistrationModel();
    }

    public void refreshPsNickname() {
        viewModel.refreshNickname();
    }

    public void applyRecentPlayedGame(RecentPlayedGameModel.RecentPlayedGameInfo recentPlayedGame) {
        viewModel.applyRecentPlayedGame(recentPlayedGame);
    }

    public void applyRecentPlayedGameFromSection(RecentlyPlayedGame game) {
        viewModel.applyRecentPlayedGameFromSection(game);
    }

    public void refreshRecentPlayedGame() {
        viewModel.refreshRecentPlayedGame();
    }

    /**
     * The artwork URL is read on the calling thread, before the virtual thread starts. File
     * checks, image decoding and cropping then run off the FX thread, and only the style-class
     * change and the background assignment are posted back with runLater. A null result from
     * either compute method means there is nothing to change.
     */
    public void reloadThumbnailAsync() {
        String artworkUrl = viewModel.recentPlayedGameImageUrlProperty().getValue();

        Thread.startVirtualThread(() -> {
            Path artwork = resolveRecentPlayedGameArtwork(artworkUrl);

            // When Main.CURRENT_PLATFORM is PlatformEnum.MACOS, the background is set as an inline
            // CSS style string; on every other platform a Background object is built. An empty
            // style removes the image style class and any other style adds it.
            if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
                String newStyle = computeThumbnailStyle(artwork);
                if (newStyle == null) {
                    return;
                }
                Platform.runLater(() -> {
                    if (newStyle.isEmpty()) {
                        this.getStyleClass().removeAll(IMAGE_STYLE);
                    } else if (!this.getStyleClass().contains(IMAGE_STYLE)) {
                        this.getStyleClass().add(IMAGE_STYLE);
                    }
                    backgroundPane.setStyle(newStyle);
                });
            } else {
                // The Boolean is true only for the bundled fallback; that case removes the image
                // style class, while a real thumbnail or artwork adds it.
                Pair<Background, Boolean> result = computeThumbnailBackground(artwork);
                if (result == null) {
                    return;
                }
                Platform.runLater(() -> {
                    if (result.getValue()) {
                        this.getStyleClass().removeAll(IMAGE_STYLE);
                    } else if (!this.getStyleClass().contains(IMAGE_STYLE)) {
                        this.getStyleClass().add(IMAGE_STYLE);
                    }
                    backgroundPane.setBackground(result.getKey());
                });
            }
        });
    }

    /**
     * Checks run in order: a missing console id gives null; if there is no thumbnail file, cropped
     * game artwork is used when available, otherwise the fallback; if the file exists, it is used
     * only when its modification time differs from version. Single quotes in paths are escaped
     * because the URI sits inside url('...').
     */
    private String computeThumbnailStyle(Path artwork) {
        if (consoleId == null) {
            version = -1;
            return null;
        }

        Path path = AppPathUtil.getConsoleThumbnailPath(consoleId);
        if (!Files.exists(path)) {
            version = -1;
            if (artwork != null) {
                Path cardAspectArtwork = cropArtworkFileToCardAspectRatio(artwork);
                // The artwork is first written to a 16:9 PNG beside the original, so the cover
                // background on the 16:9 card cuts off as little as possible.
                return """
                        -fx-background-image: url('%s');
                        -fx-background-repeat: no-repeat;
                        -fx-background-position: center;
                        -fx-background-size: cover;
                        """.formatted(cardAspectArtwork.toUri().toString().replace("'", "\\'"));
            }

            if (FALLBACK_THUMB == null) {
                URL resource = Main.class.getResource("image/thumbnail.png");
                if (resource == null) {
                    FALLBACK_THUMB = "";
                    return null;
                }

                FALLBACK_THUMB = resource.toExternalForm();
            } else if (FALLBACK_THUMB.isEmpty()) {
                return null;
            }

            return """
                    -fx-background-image: url('%s');
                    -fx-background-repeat: no-repeat;
                    -fx-background-position: center;
                    -fx-background-size: cover;
                    """.formatted(FALLBACK_THUMB);
        }

        // If the modification time cannot be read it stays 0, so the file is still applied unless
        // version is already 0.
        long lastModified = 0;
        try {
            lastModified = Files.getLastModifiedTime(path).toMillis();
        } catch (Exception ignored) {
        }

        if (lastModified == version) {
            return null;
        }

        version = lastModified;

        String uri = path.toUri().toString().replace("'", "\\'");
        // The query string changes whenever the file changes, giving CSS a new URL for the same
        // path. For example, a file stamped 5000 becomes url('.../thumb.png?v=5000').
        String uriWithCacheBust = uri + "?v=" + lastModified;

        return """
                -fx-background-image: url('%s');
                -fx-background-repeat: no-repeat;
                -fx-background-position: center;
                -fx-background-size: cover;
                """.formatted(uriWithCacheBust);
    }

    /**
     * Makes the same decisions as computeThumbnailStyle but returns a Background. The pair's
     * Boolean is true only for the fallback image. Here a failure to read the modification time
     * returns null instead of going on with 0.
     */
    private Pair<Background, Boolean> computeThumbnailBackground(Path artwork) {
        if (consoleId == null) {
            this.version = -1;
            return null;
        }
        
        Path path = AppPathUtil.getConsoleThumbnailPath(consoleId);
        if (!Files.exists(path)) {
            version = -1;
            if (artwork != null) {
                return new Pair<>(createArtworkCoverBackground(artwork.toUri().toString()), false);
            }
            
            if (FALLBACK_THUMB == null) {
                URL resource = Main.class.getResource("image/thumbnail.png");
                if (resource == null) {
                    FALLBACK_THUMB = "";
                    return null;
                }
    
                FALLBACK_THUMB = resource.toExternalForm();
            } else if (FALLBACK_THUMB.isEmpty()) {
                return null;
            }
    
            return new Pair<>(createCoverBackground(FALLBACK_THUMB), true);
        }
        
        long lastModified;
        try {
            lastModified = Files.getLastModifiedTime(path).toMillis();
        } catch (Exception ignored) {
            return null;
        }
        if (lastModified == version) {
            return null;
        }
        
        this.version = lastModified;
        
        return new Pair<>(createCoverBackground(path.toUri().toString()), false);
    }
    
    /**
     * Loads the image synchronously (backgroundLoading is false), which is why callers build it on
     * the virtual thread. The size is 100% by 100% with cover set, so the image fills the region
     * and any overflow is clipped.
     */
    private static Background createCoverBackground(String uri) {
        return new Background(new BackgroundImage(
                new Image(uri, false),
                BackgroundRepeat.NO_REPEAT,
                BackgroundRepeat.NO_REPEAT,
                BackgroundPosition.CENTER,
                new BackgroundSize(1.0, 1.0, true, true, false, true)
        ));
    }

    /**
     * The artwork is cropped to 16:9 in memory and then stretched to 100% by 100% without cover;
     * since the card is also 16:9, the proportions match.
     */
    private static Background createArtworkCoverBackground(String uri) {
        Image artworkImage = new Image(uri, false);

        return new Background(new BackgroundImage(
                cropToCardAspectRatio(artworkImage),
                BackgroundRepeat.NO_REPEAT,
                BackgroundRepeat.NO_REPEAT,
                BackgroundPosition.CENTER,
                new BackgroundSize(1.0, 1.0, true, true, false, false)
        ));
    }

    /**
     * Reuses an existing "<base>_16x9.png" beside the artwork. Otherwise it crops the centre to
     * 16:9 and writes it there. Any failure, an unreadable image, or an image already within 0.01
     * of 16:9 returns the original path instead. For example, 1000x1000 gives cropHeight
     * round(562.5)=563 at y=(1000-563)/2=218, and 2000x800 gives cropWidth round(1422.2)=1422 at
     * x=289.
     */
    private static Path cropArtworkFileToCardAspectRatio(Path artwork) {
        try {
            String fileName = artwork.getFileName().toString();
            int dotIndex = fileName.lastIndexOf('.');
            String baseName = dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
            Path target = artwork.resolveSibling(baseName + "_16x9.png");
            if (Files.exists(target)) {
                return target;
            }

            BufferedImage image = ImageIO.read(artwork.toFile());
            if (image == null) {
                return artwork;
            }

            int width = image.getWidth();
            int height = image.getHeight();
            double cardAspectRatio = 16.0 / 9.0;
            if (width <= 0 || height <= 0 || Math.abs((double) width / height - cardAspectRatio) < 0.01) {
                return artwork;
            }

            int cropWidth = width;
            int cropHeight = height;
            if ((double) width / height < cardAspectRatio) {
                cropHeight = (int) Math.round(width / cardAspectRatio);
            } else {
                cropWidth = (int) Math.round(height * cardAspectRatio);
            }

            BufferedImage cropped = image.getSubimage(
                    (width - cropWidth) / 2,
                    (height - cropHeight) / 2,
                    cropWidth,
                    cropHeight
            );

            // The crop is written to a temporary .part file in the same directory and then moved
            // onto the target, so a half-written file is never found by the exists check above; on
            // failure the temporary file is deleted.
            Path tempFile = Files.createTempFile(artwork.getParent(), "artwork", ".part");
            try {
                ImageIO.write(cropped, "png", tempFile.toFile());
                Files.move(tempFile, target, StandardCopyOption.REPLACE_EXISTING);
                return target;
            } catch (Exception e) {
                Files.deleteIfExists(tempFile);
                return artwork;
            }
        } catch (Exception e) {
            return artwork;
        }
    }

    /**
     * Does the same centre crop as the file version but in memory, copying the region through the
     * image's PixelReader. It returns the input unchanged when the size is zero or the reader is
     * null. For example, 1600x1200 (ratio 1.33) gives cropHeight round(900)=900 at y=150.
     */
    private static Image cropToCardAspectRatio(Image image) {
        double width = image.getWidth();
        double height = image.getHeight();
        if (width <= 0 || height <= 0 || image.getPixelReader() == null) {
            return image;
        }

        double cardAspectRatio = 16.0 / 9.0;
        double imageAspectRatio = width / height;
        if (Math.abs(imageAspectRatio - cardAspectRatio) < 0.01) {
            return image;
        }

        int cropWidth = (int) width;
        int cropHeight = (int) height;
        if (imageAspectRatio < cardAspectRatio) {
            cropHeight = (int) Math.round(width / cardAspectRatio);
        } else {
            cropWidth = (int) Math.round(height * cardAspectRatio);
        }

        int cropX = (int) ((width - cropWidth) / 2.0);
        int cropY = (int) ((height - cropHeight) / 2.0);
        return new WritableImage(image.getPixelReader(), cropX, cropY, cropWidth, cropHeight);
    }

    /**
     * Returns null when the registration has no account id set; otherwise it returns whatever
     * GameArtworkCache gives for that account, console type and URL, and callers treat null as no
     * artwork.
     */
    private Path resolveRecentPlayedGameArtwork(String artworkUrl) {
        long accountId = viewModel.getPsRegistrationModel().getAccountId();
        if (!AccountIdUtil.isSet(accountId)) {
            return null;
        }
        return GameArtworkCache.getCachedArtworkIfPresent(accountId, viewModel.getPsRegistrationModel().isPS5(), artworkUrl);
    }

    /**
     * Built once and then reused. pickOnBounds lets a click anywhere inside the pane's bounds
     * count, not only on its painted shape.
     */
    private void ensureTopRightSettingsButtonCreated() {
        if (settingsIconButton != null) {
            return;
        }

        settingsIconButton = new Pane();
        settingsIconButton.getStyleClass().addAll("topRightAction", SETTINGS_ICON_STYLE);
        settingsIconButton.setPickOnBounds(true);
        settingsIconButton.setOnMouseClicked(e -> onSettingsClicked());
        installTooltip(settingsIconButton, LocalizationManager.getString("settings"));
    }

    /**
     * The inner icon is mouse-transparent so clicks fall through to the StackPane, which holds the
     * handler.
     */
    private void ensureTopRightWakeUpButtonCreated() {
        if (wakeUpIconButton != null) {
            return;
        }

        Pane icon = new Pane();
        icon.getStyleClass().add("topRightActionShapeIcon");
        icon.setMouseTransparent(true);

        wakeUpIconButton = new StackPane(icon);
        wakeUpIconButton.getStyleClass().addAll("topRightAction", WAKE_UP_ICON_STYLE);
        wakeUpIconButton.setPickOnBounds(true);
        wakeUpIconButton.setOnMouseClicked(e -> onWakeUpClicked());
        installTooltip(wakeUpIconButton, LocalizationManager.getString("wakeUpConsole"));
    }

    /**
     * Each piece is created independently, only when it is still null. Icons and labels are
     * mouse-transparent so that the surrounding HBox, picked on bounds, receives every click.
     * Label and tooltip text are localized once, when they are created.
     */
    private void ensureMouseModeButtonsCreated() {
        final String remoteText = LocalizationManager.getString("remotePlay");

        if (remoteConnectButton == null) {
            remoteConnectButton = new Pane();
            remoteConnectButton.getStyleClass().addAll("connectAction", REMOTE_CONNECT_STYLE);
            remoteConnectButton.setMouseTransparent(true);
        }

        if (remoteConnectLabel == null) {
            remoteConnectLabel = new Label(remoteText);
            remoteConnectLabel.getStyleClass().add("connectActionText");
            remoteConnectLabel.setMouseTransparent(true);
        }

        if (remoteConnectBox == null) {
            remoteConnectBox = new HBox(6, remoteConnectButton, remoteConnectLabel);
            remoteConnectBox.getStyleClass().add("connectActionBox");
            remoteConnectBox.setPickOnBounds(true);
            remoteConnectBox.setOnMouseClicked(e -> onRemoteConnectClicked());
            installTooltip(remoteConnectBox, remoteText);
        }

        final String localText = LocalizationManager.getString("localPlay");

        if (localConnectButton == null) {
            localConnectButton = new Pane();
            localConnectButton.getStyleClass().addAll("connectAction", LOCAL_CONNECT_STYLE);
            localConnectButton.setMouseTransparent(true);
        }

        if (localConnectLabel == null) {
            localConnectLabel = new Label(localText);
            localConnectLabel.getStyleClass().add("connectActionText");
            localConnectLabel.setMouseTransparent(true);
        }

        if (localConnectBox == null) {
            localConnectBox = new HBox(6, localConnectButton, localConnectLabel);
            localConnectBox.getStyleClass().add("connectActionBox");
            localConnectBox.setPickOnBounds(true);
            localConnectBox.setOnMouseClicked(e -> onLocalConnectClicked());
            installTooltip(localConnectBox, localText);
        }
    }

    /**
     * Built once on first use with rename and delete items separated by a divider; it is shown
     * only by the handler installed in enableMouseModeContextMenu.
     */
    private void ensureContextMenuCreated() {
        if (contextMenu != null) {
            return;
        }

        MenuItem renameItem = new MenuItem(LocalizationManager.getString("renameDevice"));
        renameItem.setOnAction(e -> onRenameClicked());

        MenuItem deleteItem = new MenuItem(LocalizationManager.getString("delete"));
        deleteItem.setOnAction(e -> onDeleteClicked());

        contextMenu = new ContextMenu(renameItem, new SeparatorMenuItem(), deleteItem);
        contextMenu.getStyleClass().add("native-context-menu");
    }

    /**
     * The handlers are kept in fields so the exact same instances can be removed later. The
     * context-menu handler checks mouse mode again when the event arrives, and a mouse press
     * anywhere on the card hides a menu that is already open.
     */
    private void enableMouseModeContextMenu() {
        if (mouseModeContextMenuEnabled) {
            return;
        }

        mouseModeContextMenuEnabled = true;

        ensureContextMenuCreated();

        if (contextMenuHandler == null) {
            contextMenuHandler = e -> {
                MouseModeManager mouseModeManager = MouseModeManager.getInstance();
                if (!mouseModeManager.isMouseModeEnabled()) {
                    return;
                }

                contextMenu.show(this, e.getScreenX(), e.getScreenY());
                e.consume();
            };
        }

        if (mousePressedHandler == null) {
            mousePressedHandler = e -> {
                if (contextMenu != null && contextMenu.isShowing()) {
                    contextMenu.hide();
                }
            };
        }

        addEventHandler(ContextMenuEvent.CONTEXT_MENU_REQUESTED, contextMenuHandler);
        addEventHandler(MouseEvent.MOUSE_PRESSED, mousePressedHandler);
    }

    /**
     * Hides an open menu before removing the handlers, so that no menu is left on screen without a
     * way to dismiss it through this card.
     */
    private void disableMouseModeContextMenu() {
        if (!mouseModeContextMenuEnabled) {
            return;
        }

        mouseModeContextMenuEnabled = false;

        if (contextMenu != null && contextMenu.isShowing()) {
            contextMenu.hide();
        }

        if (contextMenuHandler != null) {
            removeEventHandler(ContextMenuEvent.CONTEXT_MENU_REQUESTED, contextMenuHandler);
        }
        if (mousePressedHandler != null) {
            removeEventHandler(MouseEvent.MOUSE_PRESSED, mousePressedHandler);
        }
    }

    /**
     * The contains checks make repeated calls harmless; the connect boxes are appended after
     * whatever rightActions already holds.
     */
    private void showMouseModeButtons() {
        ensureTopRightSettingsButtonCreated();
        ensureMouseModeButtonsCreated();

        if (!rightActions.getChildren().contains(remoteConnectBox)) {
            rightActions.getChildren().add(remoteConnectBox);
        }

        if (!rightActions.getChildren().contains(localConnectBox)) {
            rightActions.getChildren().add(localConnectBox);
        }

        if (!topRightActions.getChildren().contains(settingsIconButton)) {
            topRightActions.getChildren().add(settingsIconButton);
        }

        handleWakeUpButtonVisibility();

        enableMouseModeContextMenu();
    }

    /**
     * Removes only the mouse-mode nodes, leaving the lazily built instances in place for the next
     * time they are shown.
     */
    private void hideMouseModeButtons() {
        rightActions.getChildren().removeAll(localConnectBox, remoteConnectBox);
        if (settingsIconButton != null) {
            topRightActions.getChildren().remove(settingsIconButton);
        }
        if (wakeUpIconButton != null) {
            topRightActions.getChildren().remove(wakeUpIconButton);
        }

        disableMouseModeContextMenu();
    }

    /**
     * The wake-up button is shown only when mouse mode is on and the user preference allows it. It
     * is inserted first, so it sits ahead of the settings button.
     */
    private void handleWakeUpButtonVisibility() {
        MouseModeManager mouseModeManager = MouseModeManager.getInstance();
        PreferenceManager preferenceManager = PreferenceManager.getInstance();

        boolean showButton = mouseModeManager.isMouseModeEnabled() && preferenceManager.showWakeUpButton();
        if (!showButton) {
            if (wakeUpIconButton != null) {
                topRightActions.getChildren().remove(wakeUpIconButton);
            }
            return;
        }

        ensureTopRightWakeUpButtonCreated();
        if (!topRightActions.getChildren().contains(wakeUpIconButton)) {
            topRightActions.getChildren().addFirst(wakeUpIconButton);
        }
    }

    /**
     * Appears after 1.5 seconds of hovering, stays for as long as the pointer remains, and hides
     * immediately when the pointer leaves.
     */
    private static void installTooltip(Node node, String text) {
        Tooltip tooltip = new Tooltip(text);
        tooltip.setShowDelay(Duration.seconds(1.5));
        tooltip.setShowDuration(Duration.INDEFINITE);
        tooltip.setHideDelay(Duration.millis(0));
        Tooltip.install(node, tooltip);
    }

    /**
     * All of these click handlers follow the same pattern: they look up this console's current
     * list index and publish their action for it, and they do nothing when the index is -1.
     */
    private void onLocalConnectClicked() {
        int index = getIndex();
        if (index < 0) {
            return;
        }
        MenuDataTrampoline.getInstance().publishAction(index, MenuDataTrampoline.MenuAction.LOCAL_CONNECT);
    }

    private void onRemoteConnectClicked() {
        int index = getIndex();
        if (index < 0) {
            return;
        }
        MenuDataTrampoline.getInstance().publishAction(index, MenuDataTrampoline.MenuAction.REMOTE_CONNECT);
    }

    private void onSettingsClicked() {
        int index = getIndex();
        if (index < 0) {
            return;
        }
        MenuDataTrampoline.getInstance().publishAction(index, MenuDataTrampoline.MenuAction.SETTINGS);
    }

    private void onWakeUpClicked() {
        int index = getIndex();
        if (index < 0) {
            return;
        }
        MenuDataTrampoline.getInstance().publishAction(index, MenuDataTrampoline.MenuAction.WAKE_UP);
    }

    private void onRenameClicked() {
        int index = getIndex();
        if (index < 0) {
            return;
        }
        MenuDataTrampoline.getInstance().publishAction(index, MenuDataTrampoline.MenuAction.RENAME);
    }

    private void onDeleteClicked() {
        int index = getIndex();
        if (index < 0) {
            return;
        }
        MenuDataTrampoline.getInstance().publishAction(index, MenuDataTrampoline.MenuAction.DELETE);
    }

    /**
     * The index is looked up on every click, so it follows reordering; it is -1 once the model is
     * no longer in the preference list.
     */
    private int getIndex() {
        return PreferenceManager.getInstance().getPsRegistrationModels().indexOf(
                viewModel.getPsRegistrationModel()
        );
    }

    /**
     * Width follows height: a preferred height of 180 gives a width of 320. Min and max are bound
     * to the same value so layout cannot stretch or squeeze the card.
     */
    private void initAspectRatio() {
        prefWidthProperty().bind(prefHeightProperty().multiply(16 / 9d));
        minWidthProperty().bind(prefWidthProperty());
        maxWidthProperty().bind(prefWidthProperty());
    }

    /**
     * The console type is read once here; the style class chooses the icon and is never changed
     * afterwards.
     */
    private void initConsoleTypeIcon() {
        boolean isPS5 = viewModel.getPsRegistrationModel().isPS5();
        consoleButtonImage.getStyleClass().add(isPS5 ? PS5_STYLE : PS4_STYLE);
    }

    private void initLabelBinding() {
        consoleButtonLabel.textProperty().bind(viewModel.psNicknameProperty());
    }

    private void initInfoPlacement() {
        applyInfoPlacement(MouseModeManager.getInstance().isMouseModeEnabled());
    }

    /**
     * In mouse mode the icon and labels move into infoChip, and the banner is visible only while
     * rightActions has children. Otherwise the binding is removed first, because a bound property
     * cannot be set, and the two nodes go back to banner positions 0 and 1. The contains checks
     * stop the nodes from being moved twice.
     */
    private void applyInfoPlacement(boolean mouseMode) {
        if (mouseMode) {
            if (!infoChip.getChildren().contains(consoleButtonImage)) {
                banner.getChildren().removeAll(consoleButtonImage, infoLabels);
                infoChip.getChildren().addAll(consoleButtonImage, infoLabels);
            }
            infoChipRow.setVisible(true);
            banner.visibleProperty().bind(Bindings.isNotEmpty(rightActions.getChildren()));
        } else {
            banner.visibleProperty().unbind();
            banner.setVisible(true);
            if (!banner.getChildren().contains(consoleButtonImage)) {
                infoChip.getChildren().removeAll(consoleButtonImage, infoLabels);
                banner.getChildren().add(0, consoleButtonImage);
                banner.getChildren().add(1, infoLabels);
            }
            infoChipRow.setVisible(false);
        }
    }

    /**
     * The clip tracks the pane's size so the background image keeps rounded corners at any card
     * size.
     */
    private void initBackgroundImageClip() {
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(backgroundPane.widthProperty());
        clip.heightProperty().bind(backgroundPane.heightProperty());
        clip.setArcWidth(20);
        clip.setArcHeight(20);
        backgroundPane.setClip(clip);
    }

    /**
     * Each UPDATE_IMAGE message from the view model schedules a thumbnail reload on the FX thread.
     */
    private void initBackgroundImageUpdate() {
        viewModel.subscribe("UPDATE_IMAGE", ((key, payload) -> Platform.runLater(this::reloadThumbnailAsync)));
    }

    /**
     * The game label is hidden and left out of layout while the name is empty. The URL listener is
     * added before the refresh so that a URL change caused by the refresh triggers a reload; if
     * the URL does not change, no reload happens.
     */
    private void initRecentPlayedGame() {
        consoleButtonGameLabel.textProperty().bind(viewModel.recentPlayedGameNameProperty());
        consoleButtonGameLabel.visibleProperty().bind(viewModel.recentPlayedGameNameProperty().isNotEmpty());
        consoleButtonGameLabel.managedProperty().bind(consoleButtonGameLabel.visibleProperty());

        viewModel.recentPlayedGameImageUrlProperty().addListener((obs, old, newUrl) -> {
            if (!Objects.equals(newUrl, old)) {
                reloadThumbnailAsync();
            }
        });

        viewModel.refreshRecentPlayedGame();
    }

    /**
     * Visibility is recomputed whenever the manager's console id changes. The arc sweeps clockwise
     * from the top by progress times 360 degrees, so a progress of 0.25 draws a quarter ring.
     * Showing the overlay turns the context menu off, and hiding it turns the menu back on only in
     * mouse mode.
     */
    private void initDisconnectingOverlay() {
        disconnectingOverlayLabel.setText(LocalizationManager.getString("disconnectingLabel"));

        initDisconnectingCountdownRing();

        Rectangle overlayClip = new Rectangle();
        overlayClip.widthProperty().bind(disconnectingOverlay.widthProperty());
        overlayClip.heightProperty().bind(disconnectingOverlay.heightProperty());
        overlayClip.setArcWidth(28);
        overlayClip.setArcHeight(28);
        disconnectingOverlay.setClip(overlayClip);

        DisconnectingConsoleManager manager = DisconnectingConsoleManager.getInstance();
        disconnectingOverlay.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> manager.isDisconnecting(consoleId),
                manager.consoleIdProperty()
        ));

        disconnectingOverlayCountdown.textProperty().bind(manager.secondsRemainingProperty().asString());
        disconnectingCountdownArc.lengthProperty().bind(manager.progressProperty().multiply(-360));

        disconnectingOverlay.visibleProperty().addListener((obs, oldV, visible) -> {
            if (Boolean.TRUE.equals(visible)) {
                if (contextMenu != null && contextMenu.isShowing()) {
                    contextMenu.hide();
                }
                disableMouseModeContextMenu();
            } else if (MouseModeManager.getInstance().isMouseModeEnabled()) {
                enableMouseModeContextMenu();
            }
        });

        // The event filters run before the children's handlers, so while disconnecting they block
        // presses, clicks, context-menu requests and Enter/Space from reaching any control on the
        // card.
        addEventFilter(MouseEvent.MOUSE_PRESSED, this::consumeIfDisconnecting);
        addEventFilter(MouseEvent.MOUSE_CLICKED, this::consumeIfDisconnecting);
        addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, this::consumeIfDisconnecting);
        addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (!isDisconnecting()) {
                return;
            }
            if (e.getCode() == KeyCode.ENTER || e.getCode() == KeyCode.SPACE) {
                e.consume();
            }
        });
    }

    /**
     * A faint full circle forms the track, with a white open arc drawn over it that starts at the
     * top as a full ring. Both are inserted at indexes 0 and 1 so they sit behind the container's
     * FXML children.
     */
    private void initDisconnectingCountdownRing() {
        Circle track = new Circle(DISCONNECTING_COUNTDOWN_RADIUS);
        track.getStyleClass().add("disconnectingOverlayCountdownTrack");
        track.setFill(Color.TRANSPARENT);
        track.setStroke(Color.rgb(255, 255, 255, 0.25));
        track.setStrokeWidth(DISCONNECTING_COUNTDOWN_STROKE_WIDTH);

        disconnectingCountdownArc.setRadiusX(DISCONNECTING_COUNTDOWN_RADIUS);
        disconnectingCountdownArc.setRadiusY(DISCONNECTING_COUNTDOWN_RADIUS);
        disconnectingCountdownArc.setStartAngle(90);
        disconnectingCountdownArc.setLength(-360);
        disconnectingCountdownArc.setType(ArcType.OPEN);
        disconnectingCountdownArc.setFill(Color.TRANSPARENT);
        disconnectingCountdownArc.setStroke(Color.WHITE);
        disconnectingCountdownArc.setStrokeWidth(DISCONNECTING_COUNTDOWN_STROKE_WIDTH);
        disconnectingCountdownArc.setStrokeLineCap(StrokeLineCap.BUTT);
        disconnectingCountdownArc.getStyleClass().add("disconnectingOverlayCountdownArc");

        centerInCountdownContainer(track, track.centerXProperty(), track.centerYProperty());
        centerInCountdownContainer(disconnectingCountdownArc, disconnectingCountdownArc.centerXProperty(), disconnectingCountdownArc.centerYProperty());

        disconnectingOverlayCountdownContainer.getChildren().add(0, track);
        disconnectingOverlayCountdownContainer.getChildren().add(1, disconnectingCountdownArc);
    }

    /**
     * Unmanaged so the StackPane does not position it; instead its centre is bound to half of the
     * container's width and height, and it ignores the mouse.
     */
    private void centerInCountdownContainer(Node shape, DoubleProperty centerX, DoubleProperty centerY) {
        shape.setManaged(false);
        shape.setMouseTransparent(true);
        centerX.bind(disconnectingOverlayCountdownContainer.widthProperty().divide(2));
        centerY.bind(disconnectingOverlayCountdownContainer.heightProperty().divide(2));
    }

    private void consumeIfDisconnecting(Event event) {
        if (isDisconnecting()) {
            event.consume();
        }
    }

    /**
     * Applies the current mouse mode once and then subscribes for later changes.
     */
    private void initMouseMode() {
        MouseModeManager mouseModeManager = MouseModeManager.getInstance();

        final boolean mouseModeEnabled = mouseModeManager.isMouseModeEnabled();
        if (mouseModeEnabled) {
            showMouseModeButtons();
        }

        mouseModeManager.addListener(this);
    }

    private void initConsoleListAppearance() {
        ConsoleListAppearanceManager.getInstance().addListener(this);
    }
}
