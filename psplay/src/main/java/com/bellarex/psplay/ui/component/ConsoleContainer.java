/*
 * Shows a horizontal, scrollable row of console tiles, one ConsoleButton per registration in the
 * view model's list, followed by a RegisterButton that always stays last. Changes to that list are
 * applied on the FX thread, either as a single insert or remove, or as a full rebuild when
 * "REBUILD_CONSOLES" is published. Each tile's focus listener records
 * lastFocusedConsoleButtonIndex and animates the row's hvalue so the tile stays visible. Focus
 * requests that cannot land yet are parked in pendingFocusIndex and retried when the row joins a
 * scene, the stage gains focus or a rebuild ends. Tile height follows either this pane's height or
 * an external compact height source, and scroll events either go to the enclosing page or, with
 * Shift in mouse mode, move focus between tiles.
 */
package com.bellarex.psplay.ui.component;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.TokenModel;
import com.bellarex.psplay.ui.focus.FocusManager;
import com.bellarex.psplay.ui.focus.FocusParent;
import com.bellarex.psplay.ui.mouse.MouseModeManager;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.ui.view.menu.MenuDataTrampoline;
import com.bellarex.psplay.util.AccountIdUtil;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.psplay.util.PsnUtil;
import com.bellarex.psplay.util.ScrollPaneUtil;
import com.bellarex.remoteplay.registration.PSRegistrationModel;
import com.bellarex.remoteplay.util.ThreadingUtil;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Also listens to ConsoleListAppearanceManager so the register tile can be shown or hidden when
 * the hide-register-card preference changes.
 */
public class ConsoleContainer extends StackPane implements FxmlView<ConsoleContainerViewModel>, Initializable,
		ConsoleListAppearanceManager.ConsoleListAppearanceListener
{
	/**
	 * Owns the registration list that drives the tiles; the FXML loader wires it to this view.
	 */
	private final ConsoleContainerViewModel consoleContainerViewModel;
	/**
	 * Non-compact cap and factor: tile height is min(cap, available height × factor), computed in
	 * updateConsoleRowHeight.
	 */
	private static final int MAX_CONSOLE_CONTAINER_HEIGHT = 350;
	private static final double CONSOLE_CONTAINER_HEIGHT_FACTOR = 0.55;
	/**
	 * Compact-mode counterparts, used when the recent-games layout shares vertical space with the
	 * row.
	 */
	private static final int MAX_COMPACT_CONSOLE_CONTAINER_HEIGHT = 230;
	private static final double COMPACT_CONSOLE_CONTAINER_HEIGHT_FACTOR = 0.42;
	/**
	 * Extra pixels added to the scroll pane's height beyond the tile height, leaving room for the
	 * horizontal scrollbar.
	 */
	private static final int CONSOLE_ROW_SCROLLBAR_ALLOWANCE = 28;
	private static final String WITH_RECENT_GAMES_STYLE_CLASS = "withRecentGames";
	/**
	 * Gap between tiles and edge margin used by computeHvalueForIndex when locating a tile in
	 * pixels.
	 */
	private static final int CONSOLE_CONTAINER_SPACING = 10;

	@FXML
	VBox consoleContainerWrapper;

	@FXML
	Label registeredConsolesLabel;

	@FXML
	ScrollPane consoleRowScrollPane;

	@FXML
	HBox registeredConsoleContainer;

	/**
	 * Null until initRegisterButton runs; handleRegisterCardVisibility checks for that.
	 */
	private RegisterButton registerButton;
	/**
	 * True from stage hiding until 150 ms after showing; while set, animated scrolling and
	 * maximize handling are skipped.
	 */
	private boolean stageHiding = false;
	/**
	 * Child index of the tile that last held focus; drives re-scrolling on resize and the starting
	 * point for Shift-wheel hops. Reset to 0 on rebuild.
	 */
	private int lastFocusedConsoleButtonIndex = 0;
	private boolean compactMode = false;
	private ObservableValue<Number> compactHeightSource;
	private BooleanSupplier navigateDownHandler;
	private BooleanSupplier navigateUpHandler;
	private Runnable rowFocusHandler;
	/**
	 * -1 means no pending focus; otherwise the index focusConsoleWidget could not complete.
	 */
	private int pendingFocusIndex = -1;
	/**
	 * Makes the CSS pass in ensureConsoleRowIsInScene a one-time action.
	 */
	private boolean consoleRowCssForced = false;
	/**
	 * System.nanoTime of the last accepted Shift-wheel hop.
	 */
	private long lastScrollNanos = 0;

	// Shift+mouse-wheel focus hopping along the console row: minimum delta (px)
	// that counts as wheel motion, and the minimum gap (nanos) between hops.
	private static final double SCROLL_THRESHOLD = 10.0;
	private static final long SCROLL_COOLDOWN_NANOS = 100_000_000;

	public ConsoleContainer()
	{
		this.consoleContainerViewModel = new ConsoleContainerViewModel();

		FluentViewLoader.fxmlView(ConsoleContainer.class)
				.viewModel(consoleContainerViewModel)
				.codeBehind(this)
				.root(this)
				.load();
	}

	/**
	 * Consoles are added before the register tile so it ends up last, which
	 * handleRegisteredConsoleRemove and the register tile's focus index depend on.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources)
	{
		initLocalization();

		initRegisteredConsoleContainer();
		initRegisteredConsoles();
		initRegisterButton();
		initSizeListener();
		initStageResizeListeners();
		initScrollListener();
		initPageScrollForwarding();
		initDownNavigation();
		initRecentPlayedGameFromSection();

		ScrollPaneUtil.passArrowKeysThrough(consoleRowScrollPane);
		ScrollPaneUtil.showScrollBarsWhileGrabbed(consoleRowScrollPane);
	}

	@Override
	public void onConsoleListAppearanceChange()
	{
		// Called by ConsoleListAppearanceManager.
		handleRegisterCardVisibility();
	}

	/**
	 * Index 0 is clamped like any other index; if no tile is visible the request stays pending.
	 */
	public void tryToFocusFirstConsoleWidgetElement()
	{
		focusConsoleWidget(0);
	}

	/**
	 * Retries a parked request; hooked to scene attachment, stage focus gain and the end of
	 * rebuilds.
	 */
	public void applyPendingFocus()
	{
		if (pendingFocusIndex < 0)
		{
			return;
		}

		focusConsoleWidget(pendingFocusIndex);
	}

	/**
	 * Uses the remembered index clamped to the visible range; returns false only when no tile is
	 * visible.
	 */
	public boolean focusLastFocusedConsoleWidgetElement()
	{
		Node consoleWidget = getConsoleWidget(lastFocusedConsoleButtonIndex);
		if (consoleWidget == null)
		{
			return false;
		}

		consoleWidget.requestFocus();
		return true;
	}

	/**
	 * The listener stays attached and recomputes the height on every change, but
	 * updateConsoleRowHeight reads the source only in compact mode.
	 */
	public void setCompactHeightSource(ObservableValue<Number> compactHeightSource)
	{
		this.compactHeightSource = compactHeightSource;
		if (compactHeightSource != null)
		{
			compactHeightSource.addListener((ov, oldVal, newVal) -> updateConsoleRowHeight());
		}
	}

	public void setCompactMode(boolean compactMode)
	{
		// Repeating the current mode would re-add nothing and re-run layout needlessly, so it
		// returns early.
		if (this.compactMode == compactMode)
		{
			return;
		}

		this.compactMode = compactMode;

		consoleContainerWrapper.setAlignment(compactMode ? Pos.TOP_LEFT : Pos.CENTER_LEFT);

		if (compactMode)
		{
			// The contains check keeps the style class from being added twice.
			if (!consoleContainerWrapper.getStyleClass().contains(WITH_RECENT_GAMES_STYLE_CLASS))
			{
				consoleContainerWrapper.getStyleClass().add(WITH_RECENT_GAMES_STYLE_CLASS);
			}
		}
		else
		{
			consoleContainerWrapper.getStyleClass().remove(WITH_RECENT_GAMES_STYLE_CLASS);
		}

		updateConsoleRowHeight();
	}

	/**
	 * The supplier returns true when it handled the key; initDownNavigation then consumes the DOWN
	 * event.
	 */
	public void setNavigateDownHandler(BooleanSupplier navigateDownHandler)
	{
		this.navigateDownHandler = navigateDownHandler;
	}

	public void setNavigateUpHandler(BooleanSupplier navigateUpHandler)
	{
		this.navigateUpHandler = navigateUpHandler;
	}

	public void setRowFocusHandler(Runnable rowFocusHandler)
	{
		this.rowFocusHandler = rowFocusHandler;
	}

	/**
	 * Updates the recent-game display on tiles belonging to the console that just streamed. It
	 * returns early for a null model or an unset account id, and for a PS5 when
	 * RecentlyPlayedGamesManager already reports played titles, because those tiles are fed by
	 * applyPlayedTitlesFromSection instead.
	 */
	public void refreshRecentPlayedGameAfterStream(PSRegistrationModel streamedConsole)
	{
		if (streamedConsole == null || !AccountIdUtil.isSet(streamedConsole.getAccountId()))
		{
			return;
		}

		long accountId = streamedConsole.getAccountId();
		boolean isPS5 = streamedConsole.isPS5();

		if (isPS5 && RecentlyPlayedGamesManager.getInstance().reportsPlayedTitles())
		{
			return;
		}

		List<ConsoleButton> consoleButtons = new ArrayList<>();
		for (Node consoleWidget : registeredConsoleContainer.getChildren())
		{
			if (!(consoleWidget instanceof ConsoleButton consoleButton))
			{
				continue;
			}

			// A tile matches on account id and platform; PS5 tiles must also match the console id,
			// since one account can own several PS5s.
			if (consoleButton.getPSRegistrationModel().getAccountId() != accountId
					|| consoleButton.getPSRegistrationModel().isPS5() != isPS5
					|| (isPS5 && !AppUtil.getConsoleId(streamedConsole).equals(AppUtil.getConsoleId(consoleButton.getPSRegistrationModel()))))
			{
				continue;
			}

			consoleButtons.add(consoleButton);
		}

		if (consoleButtons.isEmpty())
		{
			return;
		}

		TokenModel.TokenInfo tokenInfo = PreferenceManager.getInstance().getTokenInfoForAccountId(accountId);
		// The fetch runs asynchronously and applies the single result to every matched tile.
		PsnUtil.asyncFetchRecentPlayedGame(tokenInfo, isPS5, true,
				recentPlayedGame -> consoleButtons.forEach(consoleButton -> consoleButton.applyRecentPlayedGame(recentPlayedGame)));
	}

	/**
	 * Re-reads the PSN nickname on every ConsoleButton; the register tile is skipped by the type
	 * check.
	 */
	public void refreshConsoleWidgetElements()
	{
		ObservableList<Node> consoleWidgets = registeredConsoleContainer.getChildren();
		if (consoleWidgets.isEmpty())
		{
			return;
		}

		consoleWidgets.forEach(consoleWidget -> {
			if (consoleWidget instanceof ConsoleButton consoleButton)
			{
				consoleButton.refreshPsNickname();
			}
		});
	}

	/**
	 * When no tile is visible, or the request did not make the tile the scene's focus owner (for
	 * example before the row is in a scene), the index is kept pending. Otherwise pending is
	 * cleared. Example: index 5 with last visible index 2 focuses tile 2, and pendingFocusIndex is
	 * either -1 or 5.
	 */
	private void focusConsoleWidget(int index)
	{
		ensureConsoleRowIsInScene();

		Node consoleWidget = getConsoleWidget(index);
		if (consoleWidget == null)
		{
			pendingFocusIndex = index;
			return;
		}

		consoleWidget.requestFocus();

		pendingFocusIndex = hasFocusOwnership(consoleWidget)
				? -1
				: index;
	}

	// If the console row has not been attached to a scene yet while its scroll
	// pane already has one, apply CSS to the scroll pane once so the row gets
	// attached and can take focus.
	private void ensureConsoleRowIsInScene()
	{
		if (consoleRowCssForced
				|| registeredConsoleContainer.getScene() != null
				|| consoleRowScrollPane.getScene() == null)
		{
			return;
		}

		consoleRowCssForced = true;
		consoleRowScrollPane.applyCss();
	}

	/**
	 * True only when the node itself is the focus owner; a focused descendant does not count.
	 */
	private boolean hasFocusOwnership(Node node)
	{
		Scene scene = node.getScene();
		return scene != null && scene.getFocusOwner() == node;
	}

	/**
	 * Clamps the index into [0, last visible index]. Example: children [A, B, hidden Register]
	 * give lastIndex 1, so index 7 returns B and index -3 returns A. Returns null when nothing is
	 * visible.
	 */
	private Node getConsoleWidget(int index)
	{
		int lastIndex = getLastVisibleConsoleWidgetIndex();
		if (lastIndex < 0)
		{
			return null;
		}

		return registeredConsoleContainer.getChildren().get(Math.max(0, Math.min(lastIndex, index)));
	}

	/**
	 * Scans from the end, so a hidden register tile makes the last console the upper bound.
	 */
	private int getLastVisibleConsoleWidgetIndex()
	{
		ObservableList<Node> consoleWidgets = registeredConsoleContainer.getChildren();
		for (int index = consoleWidgets.size() - 1; index >= 0; index--)
		{
			if (consoleWidgets.get(index).isVisible())
			{
				return index;
			}
		}
		return -1;
	}

	private void notifyRowFocus()
	{
		if (rowFocusHandler != null)
		{
			rowFocusHandler.run();
		}
	}

	/**
	 * Non-Region children are left unsized.
	 */
	private void setRegisterConsoleContainerChildrenHeight(Number newValue)
	{
		for (Node child : registeredConsoleContainer.getChildren())
		{
			if (child instanceof Region element)
			{
				setRegisterConsoleContainerChildrenHeight(element, newValue.doubleValue());
			}
		}
	}

	private void setRegisterConsoleContainerChildrenHeight(Region child, double height)
	{
		// Setting both min and pref keeps the tile from being squeezed below the row height.
		child.setMinHeight(height);
		child.setPrefHeight(height);
	}

	/**
	 * Example, non-compact with pane height 500: 500 × 0.55 = 275, under the cap, so tiles get 275
	 * and the scroll pane gets 303. At height 800, 440 is capped to 350 and the pane gets 378. In
	 * compact mode with a source value of 400: 400 × 0.42 = 168, so the pane gets 196. In compact
	 * mode without a source, this pane's height is used with the compact factor.
	 */
	private void updateConsoleRowHeight()
	{
		double availableHeight = compactMode && compactHeightSource != null
				? compactHeightSource.getValue().doubleValue()
				: getHeight();
		double factor = compactMode
				? COMPACT_CONSOLE_CONTAINER_HEIGHT_FACTOR
				: CONSOLE_CONTAINER_HEIGHT_FACTOR;
		int cap = compactMode
				? MAX_COMPACT_CONSOLE_CONTAINER_HEIGHT
				: MAX_CONSOLE_CONTAINER_HEIGHT;
		int newHeight = Math.min(cap, (int) (availableHeight * factor));

		// Before the first layout the height is 0; skipping keeps tiles from collapsing to zero.
		if (newHeight <= 0)
		{
			return;
		}

		registeredConsoleContainer.setPrefHeight(newHeight);
		setRegisterConsoleContainerChildrenHeight(newHeight);

		double rowHeight = newHeight + CONSOLE_ROW_SCROLLBAR_ALLOWANCE;
		consoleRowScrollPane.setMinHeight(rowHeight);
		consoleRowScrollPane.setPrefHeight(rowHeight);
		consoleRowScrollPane.setMaxHeight(rowHeight);
	}

	/**
	 * Returns an hvalue in [0, 1] that brings the tile plus a margin into view, and leaves the
	 * position unchanged if the tile is already visible. Returns 0 when nothing can scroll.
	 * Example: viewport 600 and content 1000 give scrollable 400. With 200-px tiles, index 3
	 * starts at 630. At hvalue 0 its right edge plus margin is 840, which is more than 600, so the
	 * target is 240 and the result is 0.6.
	 */
	private double computeHvalueForIndex(int currentIndex)
	{
		double viewportWidth = consoleRowScrollPane.getViewportBounds().getWidth();
		double contentWidth  = registeredConsoleContainer.getWidth();
		double scrollableWidth = contentWidth - viewportWidth;

		if (viewportWidth <= 0 || scrollableWidth <= 0)
		{
			return 0;
		}

		// Walk tiles up to and including currentIndex to find its pixel position
		double tileMinX  = 0;
		double tileWidth = 0;
		ObservableList<Node> children = registeredConsoleContainer.getChildren();
		for (int i = 0; i <= currentIndex && i < children.size(); i++)
		{
			if (children.get(i) instanceof Region region)
			{
				// Before layout a tile's width is 0, so its preferred width stands in.
				double width = region.getWidth() > 0 ? region.getWidth() : region.getPrefWidth();
				if (i == currentIndex)
				{
					tileWidth = width;
					break;
				}
				tileMinX += width + CONSOLE_CONTAINER_SPACING;
			}
		}

		double margin = CONSOLE_CONTAINER_SPACING;
		double currentScrollX = consoleRowScrollPane.getHvalue() * scrollableWidth;
		double targetScrollX = currentScrollX;

		if (tileMinX - margin < currentScrollX)
		{
			// Tile's left edge is outside the visible area - scroll left
			targetScrollX = tileMinX - margin;
		}
		else if (tileMinX + tileWidth + margin > currentScrollX + viewportWidth)
		{
			// Tile's right edge is outside the visible area - scroll right
			targetScrollX = tileMinX + tileWidth + margin - viewportWidth;
		}

		return Math.max(0, Math.min(1, targetScrollX / scrollableWidth));
	}

	/**
	 * Non-animated variant used after size changes; it acts for the focused tile or the remembered
	 * index, so the row re-scrolls even when focus has left the row.
	 */
	private void handleConsoleButtonFocusChange(Region consoleButton, int currentIndex)
	{
		if(consoleButton.isFocused() || currentIndex == lastFocusedConsoleButtonIndex)
		{
			lastFocusedConsoleButtonIndex = currentIndex;
			consoleRowScrollPane.setHvalue(computeHvalueForIndex(currentIndex));
		}
	}

	/**
	 * Runs on both focus gain and loss, but acts only on gain; while the stage is hiding nothing
	 * scrolls.
	 */
	private void handleConsoleButtonFocusChangeWithAnimation(Region consoleButton, int currentIndex)
	{
		if (!consoleButton.isFocused() || stageHiding)
		{
			return;
		}

		lastFocusedConsoleButtonIndex = currentIndex;
		double hvalue = computeHvalueForIndex(currentIndex);

		// Skip animation if already at the target position
		if (Math.abs(hvalue - consoleRowScrollPane.getHvalue()) < 0.001)
		{
			return;
		}

		Duration duration = Duration.millis(350);

		// Animates hvalue over 350 ms to the computed target.
		Timeline timeline = new Timeline(
			new KeyFrame(duration,
				new KeyValue(consoleRowScrollPane.hvalueProperty(), hvalue)
			)
		);
		timeline.play();
	}

	/**
	 * Deferred from size listeners so widths reflect the new layout before the scroll position is
	 * recomputed.
	 */
	private void handleSizeChange()
	{
		for (Node child : registeredConsoleContainer.getChildren())
		{
			if (child instanceof Region)
			{
				int index = registeredConsoleContainer.getChildren().indexOf(child);
				if(index < 0)
				{
					return;
				}

				if(index == lastFocusedConsoleButtonIndex || child.isFocused())
				{
					Platform.runLater(() -> handleConsoleButtonFocusChange((Region) child, index));
				}
			}
		}
	}

	private void initLocalization()
	{
		registeredConsolesLabel.setText(LocalizationManager.getString("registeredConsolesTitle"));
	}

	/**
	 * Feeds PS5 tiles from the recently-played section, both when its game list changes and when
	 * its state settles.
	 */
	private void initRecentPlayedGameFromSection()
	{
		RecentlyPlayedGamesManager recentlyPlayedGamesManager = RecentlyPlayedGamesManager.getInstance();

		recentlyPlayedGamesManager.getGames().addListener((ListChangeListener<Object>) change -> {
			if (recentlyPlayedGamesManager.hasAuthoritativeResult())
			{
				applyPlayedTitlesFromSection();
			}
		});

		recentlyPlayedGamesManager.stateProperty().addListener((observable, oldState, newState) -> {
			// LOADED or EMPTY with an authoritative result pushes section data; TOKEN_EXPIRED or
			// OFFLINE makes each PS5 tile refresh on its own.
			if ((RecentlyPlayedGamesManager.State.LOADED.equals(newState)
					|| RecentlyPlayedGamesManager.State.EMPTY.equals(newState))
					&& recentlyPlayedGamesManager.hasAuthoritativeResult())
			{
				applyPlayedTitlesFromSection();
			}
			else if (RecentlyPlayedGamesManager.State.TOKEN_EXPIRED.equals(newState)
					|| RecentlyPlayedGamesManager.State.OFFLINE.equals(newState))
			{
				forEachPs5Tile(ConsoleButton::refreshRecentPlayedGame);
			}
		});
	}

	/**
	 * Each PS5 tile gets the newest game the manager has for its own registration.
	 */
	private void applyPlayedTitlesFromSection()
	{
		RecentlyPlayedGamesManager recentlyPlayedGamesManager = RecentlyPlayedGamesManager.getInstance();
		forEachPs5Tile(consoleButton ->
				consoleButton.applyRecentPlayedGameFromSection(
						recentlyPlayedGamesManager.getNewestGameOnConsole(consoleButton.getPSRegistrationModel())));
	}

	private void forEachPs5Tile(Consumer<ConsoleButton> tileHandler)
	{
		for (Node consoleWidget : registeredConsoleContainer.getChildren())
		{
			if (consoleWidget instanceof ConsoleButton consoleButton
					&& consoleButton.getPSRegistrationModel().isPS5())
			{
				tileHandler.accept(consoleButton);
			}
		}
	}

	private void initRegisteredConsoleContainer()
	{
		// Recomputes tile height whenever this pane's height changes.
		heightProperty().addListener((ov, oldVal, newVal) -> updateConsoleRowHeight());

		// Focus requests made before the row had a scene are retried on the next pulse once it is
		// attached.
		registeredConsoleContainer.sceneProperty().addListener((ov, oldScene, newScene) -> {
			if (newScene != null)
			{
				Platform.runLater(this::applyPendingFocus);
			}
		});

		FocusManager.getInstance().setConsoleContainerView(registeredConsoleContainer);
	}

	private void handleRegisteredConsoleAdd(List<? extends PSRegistrationModel> addedPSRegistrationModels, int startInsertIndex)
	{
		// Default path used by list listeners and initial population: focus the first added tile.
		handleRegisteredConsoleAdd(addedPSRegistrationModels, startInsertIndex, true);
	}

	/**
	 * Inserts one ConsoleButton per model at consecutive indices starting at startInsertIndex,
	 * sized to the row's current pref height. The listeners look up the tile's index when they
	 * fire, because inserts and removes shift positions.
	 */
	private void handleRegisteredConsoleAdd(List<? extends PSRegistrationModel> addedPSRegistrationModels, int startInsertIndex, boolean focusFirstAddedConsole)
	{
		int currentIndex = startInsertIndex;
		MouseModeManager mouseModeManager = MouseModeManager.getInstance();

		for (PSRegistrationModel psRegistrationModel : addedPSRegistrationModels)
		{
			ConsoleButton consoleButton = new ConsoleButton(psRegistrationModel);
			setRegisterConsoleContainerChildrenHeight(consoleButton, registeredConsoleContainer.getPrefHeight());

			FocusManager.getInstance().addFocusListener(FocusParent.HOME_VIEW, consoleButton, (observable, oldValue, newValue) -> {
				int index = registeredConsoleContainer.getChildren().indexOf(consoleButton);
				if (index < 0)
				{
					return;
				}

				handleConsoleButtonFocusChangeWithAnimation(consoleButton, index);
				if (Boolean.TRUE.equals(newValue))
				{
					notifyRowFocus();
				}
			});

			// A click on a disconnecting tile is swallowed. Otherwise it focuses the tile, and
			// opens the menu only when mouse mode is off.
			consoleButton.setOnMouseClicked(event -> {
				if (consoleButton.isDisconnecting())
				{
					// Swallow the click while the console is disconnecting
					event.consume();
					return;
				}

				consoleButton.requestFocus();
				if (mouseModeManager.isMouseModeEnabled())
                {
                    return;
                }

                publishMenuDataFor(consoleButton);
			});

			// Only Enter is handled, with the same rules as a click.
			consoleButton.setOnKeyPressed(event -> {
				if (!event.getCode().equals(KeyCode.ENTER))
				{
					return;
				}

				if (consoleButton.isDisconnecting())
				{
					// Swallow Enter while the console is disconnecting
					event.consume();
					return;
				}

				consoleButton.requestFocus();
				if (mouseModeManager.isMouseModeEnabled())
                {
                    return;
                }

                publishMenuDataFor(consoleButton);
			});

			registeredConsoleContainer.getChildren().add(currentIndex, consoleButton);
			currentIndex++;
		}

		// Section data may already have arrived, and its listeners will not fire again for the new
		// tiles, so it is applied now.
		if (RecentlyPlayedGamesManager.getInstance().hasAuthoritativeResult())
		{
			applyPlayedTitlesFromSection();
		}

		// Focus is scheduled only when the start index holds a ConsoleButton; a rebuild passes
		// false and restores focus itself.
		if (focusFirstAddedConsole
				&& startInsertIndex >= 0
				&& startInsertIndex < registeredConsoleContainer.getChildren().size()
				&& registeredConsoleContainer.getChildren().get(startInsertIndex) instanceof ConsoleButton)
		{
			Platform.runLater(() -> focusConsoleWidget(startInsertIndex));
		}
	}

	/**
	 * The menu is keyed by the model's position in the preference manager's list, not by tile
	 * index; if the model is not found, no menu opens.
	 */
	private void publishMenuDataFor(ConsoleButton consoleButton)
	{
		int sourceIndex = PreferenceManager.getInstance().getPsRegistrationModels().indexOf(consoleButton.getPSRegistrationModel());
		if (sourceIndex < 0)
		{
			return;
		}

		MenuDataTrampoline.getInstance().publishData(sourceIndex);
		OverlayManager.getInstance().showOverlay(OverlayType.MENU);
	}

	/**
	 * Removes and disposes every ConsoleButton but keeps the RegisterButton, so the re-add from
	 * index 0 places all consoles before it again. Focus goes back to the first tile if it was
	 * inside the row; otherwise any pending request is retried.
	 */
	private void rebuildRegisteredConsoles()
	{
		boolean focusWasInsideContainer = isFocusInsideRegisteredConsoleContainer();

		List<ConsoleButton> oldConsoleButtons = new ArrayList<>();
		for (Node child : registeredConsoleContainer.getChildren())
		{
			if (child instanceof ConsoleButton consoleButton)
			{
				oldConsoleButtons.add(consoleButton);
			}
		}
		registeredConsoleContainer.getChildren().removeAll(oldConsoleButtons);

		for (ConsoleButton consoleButton : oldConsoleButtons)
		{
			// Detaches the HOME_VIEW focus listener before disposal so the removed tile no longer
			// drives scrolling.
			FocusManager.getInstance().tryToRemoveFocusListener(FocusParent.HOME_VIEW, consoleButton);
			consoleButton.dispose();
		}

		lastFocusedConsoleButtonIndex = 0;
		consoleRowScrollPane.setHvalue(0);
		handleRegisteredConsoleAdd(consoleContainerViewModel.getPsRegistrationModels(), 0, false);

		if (focusWasInsideContainer)
		{
			Platform.runLater(this::tryToFocusFirstConsoleWidgetElement);
		}
		else if (pendingFocusIndex >= 0)
		{
			Platform.runLater(this::applyPendingFocus);
		}
	}

	/**
	 * Walks up from the focus owner's parents; true if the row is an ancestor of the focused node
	 * or is itself focused.
	 */
	private boolean isFocusInsideRegisteredConsoleContainer()
	{
		if (registeredConsoleContainer.getScene() == null)
		{
			return false;
		}

		Node focusOwner = registeredConsoleContainer.getScene().getFocusOwner();
		while (focusOwner != null)
		{
			if (focusOwner == registeredConsoleContainer)
			{
				return true;
			}
			focusOwner = focusOwner.getParent();
		}
		return false;
	}

	/**
	 * Removes exactly one tile. size counts every child except the trailing register tile: with
	 * [A, B, Register], size is 2, so removeIndex 2 is ignored. If the removed tile had focus,
	 * focus moves to the first visible tile.
	 */
	private void handleRegisteredConsoleRemove(int removeIndex)
	{
		// The RegisterButton is the last element which cannot be removed
		int size = registeredConsoleContainer.getChildren().size() - 1;
		if (removeIndex >= size)
		{
			return;
		}

		Node removableElement = registeredConsoleContainer.getChildren().get(removeIndex);
		boolean focusChange = removableElement.isFocused();
		registeredConsoleContainer.getChildren().remove(removableElement);

		if (removableElement instanceof ConsoleButton consoleButton)
		{
			consoleButton.dispose();
		}

		if (focusChange)
		{
			Node node = getConsoleWidget(0);
			if (node != null)
			{
				Platform.runLater(node::requestFocus);
			}
		}
	}

	/**
	 * Mirrors the view-model list into tiles; work is deferred with runLater so the row changes on
	 * the FX thread.
	 */
	private void initRegisteredConsoles()
	{
		consoleContainerViewModel.getPsRegistrationModels().addListener((ListChangeListener<PSRegistrationModel>)change -> {

			// Bulk changes are applied later as a full rebuild instead of per-element updates
			if (consoleContainerViewModel.isBulkChangeInProgress())
			{
				return;
			}

			// Only the first sub-change is handled
			boolean nextChange = change.next();
			if (!nextChange)
			{
				return;
			}

			if (change.getAddedSize() > 0)
			{
				int startInsertIndex = change.getFrom();
				// The added sublist is copied because the Change object is only valid during this
				// callback, and the runLater runs after it returns.
				List<? extends PSRegistrationModel> addedSubList = new ArrayList<>(change.getAddedSubList());
				Platform.runLater(() -> handleRegisteredConsoleAdd(addedSubList, startInsertIndex));
			}
			else if (change.getRemovedSize() > 0)
			{
				int removeIndex = change.getFrom();
				Platform.runLater(() -> handleRegisteredConsoleRemove(removeIndex));
			}
		});

		// A published rebuild replaces all tiles on the next pulse.
		consoleContainerViewModel.subscribe("REBUILD_CONSOLES", (key, payload) ->
				Platform.runLater(this::rebuildRegisteredConsoles));

		handleRegisteredConsoleAdd(consoleContainerViewModel.getPsRegistrationModels(), 0);
	}

	/**
	 * Creates the trailing register tile. Its focus index is the number of registrations, which is
	 * its position after all console tiles, and both click and Enter open the register overlay.
	 */
	private void initRegisterButton()
	{
		FocusManager focusManager = FocusManager.getInstance();
		RegisterButton registerButton = new RegisterButton();
		// Binding min width to pref height keeps the tile at least square.
		registerButton.minWidthProperty().bind(registerButton.prefHeightProperty());

		focusManager.addFocusListener(FocusParent.HOME_VIEW, registerButton, (observable, oldValue, newValue) -> {
			handleConsoleButtonFocusChangeWithAnimation(registerButton, consoleContainerViewModel.getPsRegistrationModels().size());
			if (Boolean.TRUE.equals(newValue))
			{
				notifyRowFocus();
			}
		});

		focusManager.setOnClickAndEnterListener(registerButton, event -> OverlayManager.getInstance().showOverlay(OverlayType.REGISTER), event -> OverlayManager.getInstance().showOverlay(OverlayType.REGISTER));

		this.registerButton = registerButton;

		registeredConsoleContainer.getChildren().add(registerButton);

		// Applies the preference before listening, so the first state is correct without a change
		// event.
		handleRegisterCardVisibility();
		ConsoleListAppearanceManager.getInstance().addListener(this);

		// With no registered consoles the register card is the only tile; focus it
		if (consoleContainerViewModel.getPsRegistrationModels().isEmpty())
		{
			Platform.runLater(this::tryToFocusFirstConsoleWidgetElement);
		}
	}

	/**
	 * Shows or hides the Register-card according to the hide-register-card preference.
	 */
	private void handleRegisterCardVisibility()
	{
		if (registerButton == null)
		{
			return;
		}

		boolean showCard = !PreferenceManager.getInstance().hideRegisterCard();
		registerButton.setVisible(showCard);
		// Clearing managed also removes the tile from layout, so no empty slot or spacing remains.
		registerButton.setManaged(showCard);
	}

	private void initSizeListener()
	{
		// Re-scrolls after height changes on the next pulse so the focused tile stays in view.
		heightProperty().addListener((ov, oldVal, newVal) -> Platform.runLater(this::handleSizeChange));
	}

	private void initStageResizeListeners()
	{
		Main.getMainStage().maximizedProperty().addListener((observable, oldValue, newValue) -> {
			if (stageHiding)
			{
				return;
			}

			// Scroll the focused tile back into view after maximize/restore
			Platform.runLater(this::handleSizeChange);
		});

		Main.getMainStage().focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (Boolean.TRUE.equals(newValue))
			{
				Platform.runLater(this::applyPendingFocus);
			}
		});

		// stageHiding is cleared from a separate thread 150 ms after showing, so the focus events
		// fired while the stage reappears do not trigger animation.
		Main.getMainStage().setOnShowing(event -> new Thread(() -> {
			ThreadingUtil.wait(150);
			stageHiding = false;
		}).start());
		Main.getMainStage().setOnHiding(event -> stageHiding = true);
	}

	// Normal wheel/touchpad scrolling over the console row forwards to the
	// enclosing page ScrollPane; Shift-scroll is handled in initScrollListener.
	private void initPageScrollForwarding()
	{
		// Acts only when Shift is up and vertical motion exceeds horizontal; the event is consumed
		// only if the page scroll pane moved, so otherwise it still reaches the row.
		addEventFilter(ScrollEvent.SCROLL, event -> {
			if (event.isShiftDown() || Math.abs(event.getDeltaY()) <= Math.abs(event.getDeltaX()))
			{
				return;
			}

			ScrollPane pageScrollPane = findPageScrollPane();
			if (ScrollPaneUtil.scrollVerticallyBy(pageScrollPane, event.getDeltaY()))
			{
				event.consume();
			}
		});
	}

	/**
	 * The search starts at the parent, so the row's own scroll pane, being a descendant, is never
	 * returned.
	 */
	private ScrollPane findPageScrollPane()
	{
		Parent parent = getParent();
		while (parent != null)
		{
			if (parent instanceof ScrollPane scrollPane)
			{
				return scrollPane;
			}
			parent = parent.getParent();
		}
		return null;
	}

	private void initDownNavigation()
	{
		// Filters on the row so UP and DOWN reach the handlers before the focused tile sees them;
		// other keys pass through.
		registeredConsoleContainer.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			var navigateHandler = switch (event.getCode())
			{
				case DOWN -> navigateDownHandler;
				case UP -> navigateUpHandler;
				default -> null;
			};

			if (navigateHandler == null)
			{
				return;
			}

			if (navigateHandler.getAsBoolean())
			{
				event.consume();
			}
		});
	}

	private void initScrollListener()
	{
		// Shift+wheel in mouse mode hops focus one tile per accepted event. Example: delta +120
		// moves to the previous tile, and -120 to the next. Events under 10 px or within 100 ms of
		// the last hop are ignored and stay unconsumed.
		addEventFilter(ScrollEvent.ANY, event -> {
			if (event.getEventType() != ScrollEvent.SCROLL)
			{
				return;
			}

			// Only when Shift is held
			if (!event.isShiftDown())
			{
				return;
			}

			// Only in mouse mode
			if (!MouseModeManager.getInstance().isMouseModeEnabled())
			{
				return;
			}

			// Shift may move the wheel delta to the horizontal axis.
			// Use whichever axis has the larger movement.
			double dx = event.getDeltaX();
			double dy = event.getDeltaY();
			if (dx == 0 && dy == 0)
			{
				// Some devices report only line or character deltas; scaling them by the
				// multipliers gives pixels.
				dx = event.getTextDeltaX() * event.getMultiplierX();
				dy = event.getTextDeltaY() * event.getMultiplierY();
			}

			double delta = Math.abs(dx) > Math.abs(dy) ? dx : dy;

			// Ignore tiny deltas
			if (Math.abs(delta) < SCROLL_THRESHOLD)
			{
				return;
			}

			// Throttle: one focus change per SCROLL_COOLDOWN_NANOS (~100 ms)
			long now = System.nanoTime();
			if ((now - lastScrollNanos) < SCROLL_COOLDOWN_NANOS)
			{
				return;
			}
			lastScrollNanos = now;

			event.consume();

			moveFocusBy(delta > 0 ? -1 : 1);
		});
	}

	/**
	 * Starts from the remembered index, falling back to 0 if it is out of range, and clamps the
	 * target to the visible range. Example: lastIndex 3, index 3 and delta +1 stays at 3, so
	 * nothing happens. The tile's focus listener then updates the index and scrolls.
	 */
	private void moveFocusBy(int delta)
	{
		int lastIndex = getLastVisibleConsoleWidgetIndex();
		if (lastIndex < 0)
		{
			return;
		}

		int index = lastFocusedConsoleButtonIndex;
		if (index < 0 || index > lastIndex)
		{
			index = 0;
		}

		int newIndex = Math.max(0, Math.min(lastIndex, index + delta));
		if (newIndex == index)
		{
			return;
		}

		registeredConsoleContainer.getChildren().get(newIndex).requestFocus();
	}
}
