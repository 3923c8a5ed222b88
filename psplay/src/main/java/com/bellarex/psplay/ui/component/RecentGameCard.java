/*
 * Builds a focusable tile for one recently played game. The tile shows square artwork with rounded
 * corners, a play prompt that fades in over the artwork, and below it the game name, the console
 * nickname and a relative last-played time. The constructor runs layout, artwork, overlay and text
 * setup in that order, because the overlay is stacked into the artwork container that the layout
 * step creates. applyTileWidth sizes the artwork square from the outer tile width. applyGame swaps
 * in a new record but refreshes only the last-played time, so the title, console label and artwork
 * keep their first values. Hover and focus listeners drive the overlay fade through a shared shown
 * flag.
 */
package com.bellarex.psplay.ui.component;

import com.bellarex.psplay.data.RecentlyPlayedGame;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.ui.mouse.MouseModeManager;
import com.bellarex.psplay.util.GameArtworkCache;
import com.bellarex.psplay.util.RelativeTimeUtil;

import java.nio.file.Path;

import javafx.animation.FadeTransition;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

public class RecentGameCard extends VBox {

    private static final String STYLE_CLASS = "recentGameCard";
    private static final double ARTWORK_CORNER_RADIUS = 16.0;
    private static final double BORDER_WIDTH = 3.0;
    /**
     * The image is decoded at 320 by 320 without keeping its aspect ratio, whatever size the tile
     * is later given.
     */
    private static final int ARTWORK_DECODE_SIZE = 320;
    private static final Duration PLAY_OVERLAY_FADE_DURATION = Duration.millis(140);
    private static final double PLAY_BUTTON_RADIUS = 27.0;
    private static final double PLAY_ICON_HEIGHT = 24.0;
    private static final double PLAY_BUTTON_LABEL_SPACING = 10.0;

    private final Label timeLabel = new Label();
    private final Group clockIcon = createClockIcon();

    private RecentlyPlayedGame game;
    private final StackPane artworkContainer = new StackPane();
    private final ImageView artworkView = new ImageView();
    private final StackPane playOverlay = new StackPane();
    private final FadeTransition playOverlayFade = new FadeTransition(PLAY_OVERLAY_FADE_DURATION);

    /**
     * This holds the last requested overlay state, not its current opacity. It lets repeated
     * triggers be skipped, and the fade's finish handler reads it.
     */
    private boolean playOverlayShown = false;

    public RecentGameCard(RecentlyPlayedGame game, long accountId) {
        this.game = game;

        initLayout();
        initArtwork(accountId);
        initPlayOverlay();
        initTexts();
    }

    public RecentlyPlayedGame getGame() {
        return game;
    }

    public void applyGame(RecentlyPlayedGame game) {
        this.game = game;
        applyLastPlayedTime();
    }

    public void applyTileWidth(double tileWidth) {
        // The border is taken off both sides. For example, a tileWidth of 200 gives a 194 square,
        // and widths under 6 clamp to 0. Min, pref and max are all pinned, so the parent cannot
        // stretch or squeeze the artwork out of square.
        double artworkSize = Math.max(0, tileWidth - (BORDER_WIDTH * 2));
        artworkContainer.setMinSize(artworkSize, artworkSize);
        artworkContainer.setPrefSize(artworkSize, artworkSize);
        artworkContainer.setMaxSize(artworkSize, artworkSize);
    }

    private Group createClockIcon() {
        Circle dial = new Circle(5.5);
        dial.setFill(Color.TRANSPARENT);
        dial.getStyleClass().add("recentGameCardClockDial");

        Line hourHand = new Line(0, 0, 0, -3);
        hourHand.getStyleClass().add("recentGameCardClockHand");

        Line minuteHand = new Line(0, 0, 2.8, 0);
        minuteHand.getStyleClass().add("recentGameCardClockHand");

        return new Group(dial, hourHand, minuteHand);
    }

    private StackPane createPlayButton() {
        Circle disc = new Circle(PLAY_BUTTON_RADIUS);
        disc.getStyleClass().add("recentGameCardPlayCircle");

        // The triangle spans (0,0), (0,24) and (20.64,12), so it points right. The translate below
        // shifts it by about 2.48.
        double iconWidth = PLAY_ICON_HEIGHT * 0.86;
        Polygon playIcon = new Polygon(
                0, 0,
                0, PLAY_ICON_HEIGHT,
                iconWidth, PLAY_ICON_HEIGHT / 2.0
        );
        playIcon.getStyleClass().add("recentGameCardPlayIcon");
        // Shift the triangle slightly right so it looks optically centred in the disc
        playIcon.setTranslateX(iconWidth * 0.12);

        StackPane playButton = new StackPane(disc, playIcon);
        playButton.setAlignment(Pos.CENTER);
        // Capping the size at its preferred size stops the parent VBox from widening the button
        // past its disc.
        playButton.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        return playButton;
    }

    private void updatePlayOverlay() {
        // Focus only shows the overlay when navigating without the mouse
        boolean show = isHover() || (isFocused() && !MouseModeManager.getInstance().isMouseModeEnabled());
        // Hover and focus changing together would otherwise restart the fade with the same target.
        if (show == playOverlayShown) {
            return;
        }
        playOverlayShown = show;

        // The overlay is made visible before a fade-in so the fade can be seen. Hiding is deferred
        // to the fade's finish handler so a fade-out plays out before the overlay disappears.
        if (show) {
            playOverlay.setVisible(true);
        }

        playOverlayFade.stop();
        // The fade starts from the current opacity, so reversing mid-fade continues smoothly. For
        // example, an overlay at 0.4 that is told to hide fades from 0.4 to 0 over the full 140
        // ms.
        playOverlayFade.setFromValue(playOverlay.getOpacity());
        playOverlayFade.setToValue(show ? 1.0 : 0.0);
        playOverlayFade.play();
    }

    private void initLayout() {
        getStyleClass().add(STYLE_CLASS);
        setFocusTraversable(true);
        setAlignment(Pos.TOP_LEFT);

        artworkContainer.getStyleClass().add("recentGameCardArtwork");

        // The clip is bound to the container's size so the rounded corners follow resizes. The arc
        // is a diameter, so 32 gives a 16 radius.
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(artworkContainer.widthProperty());
        clip.heightProperty().bind(artworkContainer.heightProperty());
        clip.setArcWidth(ARTWORK_CORNER_RADIUS * 2);
        clip.setArcHeight(ARTWORK_CORNER_RADIUS * 2);
        artworkContainer.setClip(clip);

        // The artwork is stretched to fill the square instead of being letterboxed.
        artworkView.setPreserveRatio(false);
        artworkView.fitWidthProperty().bind(artworkContainer.widthProperty());
        artworkView.fitHeightProperty().bind(artworkContainer.heightProperty());

        artworkContainer.getChildren().add(artworkView);

        getChildren().add(artworkContainer);
    }

    private void initArtwork(long accountId) {
        Path artwork = GameArtworkCache.getCachedArtworkIfPresent(accountId, game.titleId(), game.artworkUrl());
        // When no cached file exists, the view keeps no image and the card shows only the
        // container's styling.
        if (artwork == null) {
            return;
        }

        // Image takes a URL string, hence the URI conversion. Loading happens in the background,
        // so the constructor returns before decoding finishes.
        artworkView.setImage(new Image(
                artwork.toUri().toString(),
                ARTWORK_DECODE_SIZE,
                ARTWORK_DECODE_SIZE,
                false,
                true,
                true
        ));
    }

    private void initPlayOverlay() {
        Label playLabel = new Label(LocalizationManager.getString("startPlayingTitle"));
        playLabel.getStyleClass().add("recentGameCardPlayLabel");
        playLabel.setWrapText(true);
        playLabel.setTextAlignment(TextAlignment.CENTER);

        VBox playContent = new VBox(PLAY_BUTTON_LABEL_SPACING, createPlayButton(), playLabel);
        playContent.getStyleClass().add("recentGameCardPlayContent");
        playContent.setAlignment(Pos.CENTER);
        playContent.setMaxHeight(Region.USE_PREF_SIZE);
        // The width is bound to the artwork so the wrapping label breaks lines inside the square
        // instead of overflowing it.
        playContent.maxWidthProperty().bind(artworkContainer.widthProperty());

        playOverlay.getStyleClass().add("recentGameCardPlayOverlay");
        playOverlay.setAlignment(Pos.CENTER);
        playOverlay.getChildren().add(playContent);
        playOverlay.setOpacity(0);
        playOverlay.setVisible(false);
        // Mouse events pass through the overlay to the nodes beneath it, so it does not block
        // clicks.
        playOverlay.setMouseTransparent(true);

        artworkContainer.getChildren().add(playOverlay);

        playOverlayFade.setNode(playOverlay);
        // The final visibility is taken from the flag, so a finished fade-out hides the overlay
        // and a finished fade-in leaves it shown.
        playOverlayFade.setOnFinished(event -> playOverlay.setVisible(playOverlayShown));

        hoverProperty().addListener((observable, oldValue, newValue) -> updatePlayOverlay());
        focusedProperty().addListener((observable, oldValue, newValue) -> updatePlayOverlay());
    }

    private void initTexts() {
        Label titleLabel = new Label(game.name());
        titleLabel.getStyleClass().add("recentGameCardTitle");
        titleLabel.setMaxWidth(Double.MAX_VALUE);

        applyLastPlayedTime();
        timeLabel.getStyleClass().add("recentGameCardMetaText");
        // The time label keeps its full text, while the console label takes the spare width and is
        // the one truncated when space runs short.
        timeLabel.setMinWidth(Region.USE_PREF_SIZE);

        Label consoleLabel = new Label(game.consoleNickname());
        consoleLabel.getStyleClass().add("recentGameCardMetaText");
        consoleLabel.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(consoleLabel, Priority.ALWAYS);

        HBox metaContainer = new HBox(5, consoleLabel, clockIcon, timeLabel);
        metaContainer.getStyleClass().add("recentGameCardMeta");
        metaContainer.setAlignment(Pos.CENTER_LEFT);

        VBox textContainer = new VBox(titleLabel, metaContainer);
        textContainer.getStyleClass().add("recentGameCardTexts");
        getChildren().add(textContainer);
    }

    private void applyLastPlayedTime() {
        // A time of zero or less counts as unknown. In that case the label and clock are hidden
        // and unmanaged so they take no space in the meta row.
        boolean hasLastPlayedTime = game.lastPlayedMillis() > 0L;
        timeLabel.setText(hasLastPlayedTime ? RelativeTimeUtil.formatRelativeToNow(game.lastPlayedMillis()) : "");
        timeLabel.setVisible(hasLastPlayedTime);
        timeLabel.setManaged(hasLastPlayedTime);
        clockIcon.setVisible(hasLastPlayedTime);
        clockIcon.setManaged(hasLastPlayedTime);
    }
}
