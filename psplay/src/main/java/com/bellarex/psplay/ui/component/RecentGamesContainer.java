/*
 * Renders the recently played games section: a header, a message panel and a grid of game tiles,
 * all driven by the shared games manager through the view model. Changes to the manager's state or
 * game list are merged into one rebuild on the FX thread. That rebuild shows placeholder skeletons
 * while loading, reuses or creates cards once loaded, and otherwise clears the grid and shows a
 * message. Width changes separately recompute the column count and tile size and push them to the
 * existing tiles. The owner supplies the up-navigation, focus and activation handlers through
 * setters; they are read when events fire and may be null.
 */
package com.bellarex.psplay.ui.component;

import com.bellarex.psplay.data.RecentlyPlayedGame;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.ui.focus.FocusManager;
import com.bellarex.psplay.ui.focus.FocusParent;
import com.bellarex.psplay.ui.view.editprofiles.PsnSessionExpiredPrompt;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class RecentGamesContainer extends VBox implements FxmlView<RecentGamesContainerViewModel>, Initializable {

    private static final double MIN_TILE_WIDTH = 200;
    private static final double MAX_TILE_WIDTH = 260;
    private static final int MIN_COLUMNS = 2;
    /**
     * Tile height is the tile width plus this block, so a 217-wide tile is 273 high.
     */
    private static final double TEXT_BLOCK_HEIGHT = 56;

    private static final Duration FADE_IN_DURATION = Duration.millis(150);

    private static final String EXPIRED_ICON_STYLE_CLASS = "expired";
    private static final String EMPTY_ICON_STYLE_CLASS = "empty";
    private static final String OFFLINE_ICON_STYLE_CLASS = "offline";
    private static final String ACTIONABLE_STYLE_CLASS = "actionable";

    /**
     * Reads straight from the manager singleton, so every instance of this component sees the same
     * state and list.
     */
    private final RecentGamesContainerViewModel recentGamesContainerViewModel = new RecentGamesContainerViewModel();

    @FXML Label headerLabel;
    @FXML StackPane messageContainer;
    @FXML VBox messagePanel;
    @FXML Region messageIcon;
    @FXML Label messageTitleLabel;
    @FXML Label messageLabel;
    @FXML TilePane gameTileContainer;

    /**
     * Last applied layout; both stay 0 until the grid first has a positive width, so tiles built
     * before then get width 0.
     */
    private int columns;
    private double tileWidth;
    private BooleanSupplier navigateUpHandler;
    private Consumer<Node> cardFocusHandler;
    private Consumer<RecentlyPlayedGame> gameActivationHandler;
    /**
     * True while a rebuild is queued with Platform.runLater.
     */
    private boolean tileUpdatePending;

    public RecentGamesContainer() {
        // The loader binds this object as both root and code-behind, so @FXML fields are injected
        // and initialize runs during construction.
        FluentViewLoader.fxmlView(RecentGamesContainer.class)
                .viewModel(recentGamesContainerViewModel)
                .codeBehind(this)
                .root(this)
                .load();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initLocalization();
        initTileLayoutListener();
        initUpNavigation();
        initMessageAction();
        initStateListener();
        // Listeners fire only on later changes, so the current state is rendered once here.
        applyTiles();
    }

    public void setNavigateUpHandler(BooleanSupplier navigateUpHandler) {
        this.navigateUpHandler = navigateUpHandler;
    }

    public void setCardFocusHandler(Consumer<Node> cardFocusHandler) {
        this.cardFocusHandler = cardFocusHandler;
    }

    public void setGameActivationHandler(Consumer<RecentlyPlayedGame> gameActivationHandler) {
        this.gameActivationHandler = gameActivationHandler;
    }

    /**
     * Returns false when the section is hidden or holds no real card, for example only skeletons
     * or a message.
     */
    public boolean requestFocusOnFirstCard() {
        if (!isVisible()) {
            return false;
        }

        for (Node child : gameTileContainer.getChildren()) {
            if (child instanceof RecentGameCard card) {
                card.requestFocus();
                return true;
            }
        }
        return false;
    }

    // Picks as many columns as fit at the minimum tile width, then adds columns until tiles are no wider than the maximum.
    private void updateTileLayout() {
        double availableWidth = gameTileContainer.getWidth();
        // Before layout the width is 0; returning keeps the previous layout instead of dividing a
        // non-positive width.
        if (availableWidth <= 0) return;

        double hgap = gameTileContainer.getHgap();
        // Example with hgap 10 and width 560: (570 / 210) floors to 2 columns at (560 - 10) / 2 =
        // 275; that exceeds 260, so the loop moves to 3 columns at (560 - 20) / 3 = 180.
        int newColumns = Math.max(MIN_COLUMNS, (int) Math.floor((availableWidth + hgap) / (MIN_TILE_WIDTH + hgap)));
        double newTileWidth = (availableWidth - (newColumns - 1) * hgap) / newColumns;
        while (newTileWidth > MAX_TILE_WIDTH) {
            newColumns++;
            newTileWidth = (availableWidth - (newColumns - 1) * hgap) / newColumns;
        }

        newTileWidth = Math.floor(newTileWidth);
        // Skipping identical results avoids resizing every child on each pixel of a resize.
        if (newColumns == columns && newTileWidth == tileWidth) return;

        columns = newColumns;
        tileWidth = newTileWidth;
        gameTileContainer.setPrefColumns(newColumns);
        gameTileContainer.setPrefTileWidth(newTileWidth);
        gameTileContainer.setPrefTileHeight(newTileWidth + TEXT_BLOCK_HEIGHT);

        // Already present tiles are resized here; tiles created later take tileWidth when they are
        // built.
        applyTileWidthToChildren();
    }

    private void applyTileWidthToChildren() {
        for (Node child : gameTileContainer.getChildren()) {
            if (child instanceof RecentGameCard card) {
                card.applyTileWidth(tileWidth);
            } else if (child instanceof RecentGameCardSkeleton skeleton) {
                skeleton.applyTileWidth(tileWidth);
            }
        }
    }

    // Coalesces several change notifications into a single rebuild on the FX thread.
    private void requestTileUpdate() {
        // A state change and a list change in the same pulse queue only one rebuild.
        if (tileUpdatePending) return;
        tileUpdatePending = true;
        Platform.runLater(() -> {
            // Cleared before rebuilding, so changes made during the rebuild queue a fresh one.
            tileUpdatePending = false;
            applyTiles();
        });
    }

    private void applyTiles() {
        RecentlyPlayedGamesManager.State state = recentGamesContainerViewModel.getState();
        switch (state) {
            case LOADING -> applySkeletons();
            case LOADED -> applyGameCards();
            // Any other state leaves the grid empty and lets the message panel explain why.
            default -> disposeTiles();
        }
        applyMessage(state);

        // With managed false, a HIDDEN section also takes no space in the parent layout.
        boolean visible = state != RecentlyPlayedGamesManager.State.HIDDEN;
        setVisible(visible);
        setManaged(visible);
    }

    private void applyMessage(RecentlyPlayedGamesManager.State state) {
        switch (state) {
            // Only the expired-session message is actionable, matching the click check in
            // initMessageAction.
            case TOKEN_EXPIRED ->
                    showMessage("recentlyPlayedGamesUnavailableTitle", "recentlyPlayedGamesUnavailableSummary", EXPIRED_ICON_STYLE_CLASS, true);
            case EMPTY ->
                    showMessage("recentlyPlayedGamesEmptyTitle", "recentlyPlayedGamesEmptySummary", EMPTY_ICON_STYLE_CLASS, false);
            case OFFLINE ->
                    showMessage("recentlyPlayedGamesOfflineTitle", "recentlyPlayedGamesOfflineSummary", OFFLINE_ICON_STYLE_CLASS, false);
            default -> {
                messageContainer.setVisible(false);
                messageContainer.setManaged(false);
            }
        }
    }

    private void showMessage(String titleKey, String summaryKey, String iconStyleClass, boolean actionable) {
        messageTitleLabel.setText(LocalizationManager.getString(titleKey));
        messageLabel.setText(LocalizationManager.getString(summaryKey));
        // All three icon classes are removed first, so switching messages leaves exactly one on
        // the icon.
        messageIcon.getStyleClass().removeAll(EXPIRED_ICON_STYLE_CLASS, EMPTY_ICON_STYLE_CLASS, OFFLINE_ICON_STYLE_CLASS);
        messageIcon.getStyleClass().add(iconStyleClass);
        setActionable(messagePanel, actionable);
        messageContainer.setVisible(true);
        messageContainer.setManaged(true);
    }

    private static void setActionable(Node node, boolean actionable) {
        if (actionable) {
            // Style class lists accept duplicates, so the class is added only when absent.
            if (!node.getStyleClass().contains(ACTIONABLE_STYLE_CLASS)) {
                node.getStyleClass().add(ACTIONABLE_STYLE_CLASS);
            }
        } else {
            node.getStyleClass().remove(ACTIONABLE_STYLE_CLASS);
        }
    }

    private void applySkeletons() {
        // Skeletons are never reused; each loading pass disposes the old tiles and builds
        // skeletonCount new ones.
        disposeTiles();
        int skeletonCount = recentGamesContainerViewModel.getSkeletonCount();
        List<Node> skeletons = new ArrayList<>(skeletonCount);
        for (int index = 0; index < skeletonCount; index++) {
            RecentGameCardSkeleton skeleton = new RecentGameCardSkeleton();
            skeleton.applyTileWidth(tileWidth);
            skeletons.add(skeleton);
        }
        gameTileContainer.getChildren().setAll(skeletons);
    }

    private void applyGameCards() {
        // Existing cards are indexed by cardKey so a refreshed list keeps the same nodes for the
        // same games.
        Map<String, RecentGameCard> cardsToReuse = new HashMap<>();
        for (Node child : gameTileContainer.getChildren()) {
            if (child instanceof RecentGameCard card) {
                cardsToReuse.put(cardKey(card.getGame()), card);
            } else if (child instanceof RecentGameCardSkeleton skeleton) {
                skeleton.dispose();
            }
        }

        long accountId = recentGamesContainerViewModel.getLoadedAccountId();
        List<Node> tiles = new ArrayList<>();
        List<Node> addedCards = new ArrayList<>();
        for (RecentlyPlayedGame game : recentGamesContainerViewModel.getGames()) {
            // Removing from the map lets each old card be used at most once; if two games share a
            // key, the first takes it and the rest get new cards.
            RecentGameCard cardToReuse = cardsToReuse.remove(cardKey(game));
            if (cardToReuse != null) {
                cardToReuse.applyGame(game);
                tiles.add(cardToReuse);
            } else {
                RecentGameCard card = createGameCard(game, accountId);
                tiles.add(card);
                addedCards.add(card);
            }
        }

        // Cards with no matching game only lose their focus listener here; setAll below removes
        // them from the grid.
        cardsToReuse.values().forEach(this::disposeCard);
        // Nodes compare by identity, so when only game data changed the children are left as is,
        // keeping focus and avoiding a relayout.
        if (!tiles.equals(gameTileContainer.getChildren())) {
            // Focus is read before setAll because replacing children can move focus; it is
            // restored only if that card survived.
            Node focusedCard = findFocusedCard();
            gameTileContainer.getChildren().setAll(tiles);
            if (focusedCard != null && tiles.contains(focusedCard)) {
                focusedCard.requestFocus();
            }
        }

        // Only newly created cards fade in; reused ones stay fully visible.
        fadeIn(addedCards);
    }

    private static String cardKey(RecentlyPlayedGame game) {
        // A change in title, console or artwork yields a new key, so that game gets a new card
        // rather than an update.
        return game.titleId() + '\n' + game.consoleId() + '\n' + game.artworkUrl();
    }

    private RecentGameCard createGameCard(RecentlyPlayedGame game, long accountId) {
        RecentGameCard card = new RecentGameCard(game, accountId);
        card.applyTileWidth(tileWidth);

        // Registered under HOME_VIEW and removed again in disposeCard when the card leaves the
        // grid.
        FocusManager.getInstance().addFocusListener(FocusParent.HOME_VIEW, card, (observable, oldValue, newValue) -> {
            if (newValue && cardFocusHandler != null) {
                cardFocusHandler.accept(card);
            }
        });
        card.setOnMouseClicked(event -> {
            // Any button focuses the card, but only the primary button activates it.
            card.requestFocus();
            if (event.getButton() == MouseButton.PRIMARY) {
                activateCard(card);
            }
        });
        card.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                // Enter is consumed so it does not also reach parent handlers.
                event.consume();
                activateCard(card);
            }
        });
        return card;
    }

    private void activateCard(RecentGameCard card) {
        if (gameActivationHandler == null) return;
        gameActivationHandler.accept(card.getGame());
    }

    private static void fadeIn(List<Node> tiles) {
        for (Node tile : tiles) {
            // Opacity is set to 0 before playing so the card never shows at full opacity first.
            tile.setOpacity(0);
            FadeTransition fadeTransition = new FadeTransition(FADE_IN_DURATION, tile);
            fadeTransition.setFromValue(0);
            fadeTransition.setToValue(1);
            fadeTransition.play();
        }
    }

    private Node findFocusedCard() {
        // The scene is null while the component is detached, which is treated as nothing focused.
        Node focusOwner = getScene() == null ? null : getScene().getFocusOwner();
        return focusOwner instanceof RecentGameCard ? focusOwner : null;
    }

    private void disposeTiles() {
        for (Node child : gameTileContainer.getChildren()) {
            if (child instanceof RecentGameCard card) {
                disposeCard(card);
            } else if (child instanceof RecentGameCardSkeleton skeleton) {
                skeleton.dispose();
            }
        }
        gameTileContainer.getChildren().clear();
    }

    private void disposeCard(RecentGameCard card) {
        // Removes the focus listener added in createGameCard.
        FocusManager.getInstance().tryToRemoveFocusListener(FocusParent.HOME_VIEW, card);
    }

    private boolean isFocusInFirstRow() {
        Node focusOwner = getScene() == null ? null : getScene().getFocusOwner();
        if (focusOwner == null) return false;
        // The first row is children 0 to columns - 1; with 4 columns, index 3 counts and index 4
        // does not.
        int index = gameTileContainer.getChildren().indexOf(focusOwner);
        return index >= 0 && index < columns;
    }

    private void initLocalization() {
        headerLabel.setText(LocalizationManager.getString("recentlyPlayedGamesTitle"));
    }

    private void initTileLayoutListener() {
        gameTileContainer.widthProperty().addListener((observable, oldValue, newValue) -> updateTileLayout());
    }

    private void initUpNavigation() {
        // An event filter runs before the card's own key handlers; the event is consumed only when
        // the handler reports that it moved focus.
        gameTileContainer.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() != KeyCode.UP || navigateUpHandler == null || !isFocusInFirstRow()) return;
            if (navigateUpHandler.getAsBoolean()) {
                event.consume();
            }
        });
    }

    private void initMessageAction() {
        messageContainer.setOnMouseClicked(FocusManager.clicksOn(messagePanel, event -> {
            // The panel is actionable only in TOKEN_EXPIRED, so clicks in other message states do
            // nothing.
            if (event.getButton() != MouseButton.PRIMARY || !isSessionExpired()) return;
            PsnSessionExpiredPrompt.show();
        }));
    }

    private void initStateListener() {
        // Both the state and the game list feed the same coalesced rebuild.
        recentGamesContainerViewModel.stateProperty().addListener((observable, oldValue, newValue) -> requestTileUpdate());
        recentGamesContainerViewModel.getGames().addListener((ListChangeListener<RecentlyPlayedGame>) change -> requestTileUpdate());
    }

    private boolean isSessionExpired() {
        return recentGamesContainerViewModel.getState() == RecentlyPlayedGamesManager.State.TOKEN_EXPIRED;
    }
}
