/*
 * Shows the selected profile's avatar and name as a focusable chip, and opens a drop-down list of
 * all profiles in the shared UI overlay. Enter or a click sets isMenuOpened from whether the UI
 * overlay is currently visible, and handleMenuVisibility then either hides the overlay or rebuilds
 * the menu rows and places them under the chip. Activating a row closes the menu, runs that row's
 * action (select a profile or edit profiles) and gives focus back to the chip. The chip refreshes
 * on every ProfileSelectionManager change and collapses entirely when no profile is selected. A
 * visibility listener on the overlay resets the open state when the overlay is hidden by other
 * code.
 */
package com.bellarex.psplay.ui.component;

import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.preference.ProfileSelectionManager;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.tinylog.Logger;

public class ProfileChip extends HBox {

    private static final String STYLE_CLASS = "profileChip";
    private static final String STYLE_CLASS_LABEL = "profileChipLabel";
    private static final String STYLE_CLASS_CARET = "profileChipCaret";
    private static final String STYLE_CLASS_MENU = "profileChipMenu";
    private static final String STYLE_CLASS_MENU_HEADER = "profileChipMenuHeader";
    private static final String STYLE_CLASS_MENU_ITEM = "profileChipMenuItem";
    private static final String STYLE_CLASS_MENU_ITEM_LABEL = "profileChipMenuItemLabel";
    private static final String STYLE_CLASS_MENU_CHECK = "profileChipMenuCheck";
    private static final String STYLE_CLASS_MENU_DIVIDER = "profileChipMenuDivider";
    private static final String STYLE_CLASS_MENU_PENCIL = "profileChipMenuPencil";
    private static final String STYLE_CLASS_DROP_DOWN_MENU = "dropDownMenu";
    private static final PseudoClass PSEUDO_CLASS_OPENED = PseudoClass.getPseudoClass("opened");

    private static final double TRIGGER_AVATAR_SIZE = 30;
    private static final double ROW_AVATAR_SIZE = 28;
    /**
     * ITEM_HEIGHT, HEADER_HEIGHT, DIVIDER_BLOCK_HEIGHT and MENU_VERTICAL_PADDING add up to the
     * fixed menu height, so they must match the heights that setRowHeight pins and the divider's
     * margins.
     */
    private static final double ITEM_HEIGHT = 44;
    private static final double HEADER_HEIGHT = 34;
    /**
     * Reserved for the divider region together with its 4-pixel top and bottom margins; it is
     * counted only when the edit row is shown.
     */
    private static final double DIVIDER_BLOCK_HEIGHT = 9;
    private static final double MENU_MIN_WIDTH = 280;
    private static final double MENU_VERTICAL_PADDING = 12;

    private final OverlayManager overlayManager;
    private final ProfileSelectionManager profileSelectionManager;
    private final boolean showEditProfilesRow;

    private final ProfileAvatar triggerAvatar;
    private final Label nameLabel;
    private final VBox chipMenu;

    /**
     * The wanted menu state, always set before handleMenuVisibility is called, which reads it to
     * decide whether to open or close.
     */
    private boolean isMenuOpened = false;
    /**
     * Created lazily on the first click and reused for later clicks; each click replaces its
     * onFinished handler.
     */
    private PauseTransition pauseTransition;
    /**
     * The default only logs a warning, and setOnEditProfilesAction replaces it.
     */
    private Runnable onEditProfilesAction = () -> Logger.warn("Edit profiles requested without a handler for it");

    public ProfileChip() {
        this(true);
    }

    public ProfileChip(boolean showEditProfilesRow) {
        this.showEditProfilesRow = showEditProfilesRow;
        this.overlayManager = OverlayManager.getInstance();
        this.profileSelectionManager = ProfileSelectionManager.getInstance();

        getStyleClass().add(STYLE_CLASS);
        setAlignment(Pos.CENTER_LEFT);
        setFocusTraversable(true);

        this.triggerAvatar = new ProfileAvatar(TRIGGER_AVATAR_SIZE);
        this.nameLabel = new Label();
        nameLabel.getStyleClass().add(STYLE_CLASS_LABEL);
        Pane caret = new Pane();
        caret.getStyleClass().add(STYLE_CLASS_CARET);
        getChildren().addAll(triggerAvatar, nameLabel, caret);

        this.chipMenu = new VBox();
        chipMenu.getStyleClass().addAll(STYLE_CLASS_DROP_DOWN_MENU, STYLE_CLASS_MENU);

        initTriggerListeners();

        // The listener stays registered for the chip's lifetime, so every selection change re-runs
        // refresh.
        profileSelectionManager.addChangeListener(this::refresh);

        refresh();
    }

    public void setOnEditProfilesAction(Runnable onEditProfilesAction) {
        this.onEditProfilesAction = onEditProfilesAction;
    }

    /**
     * With no selected profile the chip is made invisible and unmanaged, so it takes no space in
     * the layout; otherwise the label and avatar show the selected profile.
     */
    private void refresh() {
        ProfileSelectionManager.Profile selectedProfile = profileSelectionManager.getSelectedProfile();
        boolean hasProfiles = selectedProfile != null;

        setVisible(hasProfiles);
        setManaged(hasProfiles);
        if (!hasProfiles) return;

        nameLabel.setText(selectedProfile.displayName());
        triggerAvatar.showAvatar(selectedProfile.accountId(), selectedProfile.avatarUrl());
    }

    /**
     * When isMenuOpened is false, closing means hiding the whole UI overlay, not just the menu
     * node.
     */
    private void handleMenuVisibility() {
        if (!isMenuOpened) {
            pseudoClassStateChanged(PSEUDO_CLASS_OPENED, false);
            overlayManager.hideOverlay(OverlayType.UI);
            return;
        }

        pseudoClassStateChanged(PSEUDO_CLASS_OPENED, true);

        List<ProfileSelectionManager.Profile> profiles = profileSelectionManager.getProfiles();
        Long selectedAccountId = profileSelectionManager.getSelectedAccountId();
        // The menu is at least 280 wide even under a narrower chip, for example a chip 200 wide
        // gives a menu 280 wide.
        double menuWidth = Math.max(getWidth(), MENU_MIN_WIDTH);
        double editProfilesRowHeight = this.showEditProfilesRow ? (ITEM_HEIGHT + DIVIDER_BLOCK_HEIGHT) : 0;
        // Example: with 3 profiles and the edit row, the height is 34 + 3 × 44 + (44 + 9) + 12 =
        // 231.
        double menuHeight = HEADER_HEIGHT + ((double) profiles.size() * ITEM_HEIGHT) + editProfilesRowHeight + MENU_VERTICAL_PADDING;

        // The rows are rebuilt on each open, so the menu always reflects the current profile list
        // and selection.
        chipMenu.getChildren().clear();
        chipMenu.setPrefWidth(menuWidth);
        chipMenu.setMinWidth(menuWidth);
        chipMenu.setMaxWidth(menuWidth);
        chipMenu.setPrefHeight(menuHeight);
        chipMenu.setMinHeight(menuHeight);
        chipMenu.setMaxHeight(menuHeight);

        Label headerLabel = new Label(LocalizationManager.getString("menuHeaderProfiles"));
        headerLabel.getStyleClass().add(STYLE_CLASS_MENU_HEADER);
        HBox headerRow = new HBox(headerLabel);
        headerRow.setAlignment(Pos.CENTER_LEFT);
        setRowHeight(headerRow, HEADER_HEIGHT);
        chipMenu.getChildren().add(headerRow);

        // Only profile rows and the edit row go in here, in display order; Up/Down navigation and
        // the initial focus index work on this list.
        List<HBox> focusableRows = new ArrayList<>();
        for (ProfileSelectionManager.Profile profile : profiles) {
            boolean isSelected = profile.matches(selectedAccountId);
            HBox profileRow = buildProfileRow(profile, isSelected);
            focusableRows.add(profileRow);
            chipMenu.getChildren().add(profileRow);
        }

        if (this.showEditProfilesRow) {
            Region divider = new Region();
            divider.getStyleClass().add(STYLE_CLASS_MENU_DIVIDER);
            VBox.setMargin(divider, new Insets(4, 12, 4, 12));
            chipMenu.getChildren().add(divider);

            HBox editRow = buildEditProfilesRow();
            focusableRows.add(editRow);
            chipMenu.getChildren().add(editRow);
        }

        initRowNavigation(focusableRows);
        // Added on each open and removed by the listener itself once the overlay hides.
        overlayManager.addUiViewVisibilityListener(overlayVisibilityListener);

        // When scene bounds are available, the menu is unmanaged and placed 6 pixels below the
        // chip's bottom edge in scene coordinates. Because an unmanaged node is not sized by its
        // parent, it is resized by hand.
        Bounds boundsInScene = localToScene(getBoundsInLocal());
        if (boundsInScene == null) {
            chipMenu.setManaged(true);
        } else {
            chipMenu.setManaged(false);
            chipMenu.setLayoutX(boundsInScene.getMinX());
            chipMenu.setLayoutY(boundsInScene.getMaxY() + 6);
            chipMenu.resize(menuWidth, menuHeight);
        }

        overlayManager.addElementToUiView(chipMenu);
        overlayManager.showOverlay(OverlayType.UI);

        // Finds the selected profile's index; profile rows come first in focusableRows, so that
        // index is the same there. When no profile matches, the first row gets focus.
        int focusIndex = 0;
        for (int i = 0; i < profiles.size(); i++) {
            if (profiles.get(i).matches(selectedAccountId)) {
                focusIndex = i;
                break;
            }
        }

        HBox rowToFocus = focusableRows.get(focusIndex);
        // Deferred so focus is requested only after the overlay has been shown with the menu in
        // the scene.
        Platform.runLater(rowToFocus::requestFocus);
    }

    /**
     * The check mark is both visible and managed only on the selected row, so other rows reserve
     * no space for it.
     */
    private HBox buildProfileRow(ProfileSelectionManager.Profile profile, boolean isSelected) {
        HBox profileRow = new HBox();
        profileRow.getStyleClass().add(STYLE_CLASS_MENU_ITEM);
        profileRow.setAlignment(Pos.CENTER_LEFT);
        profileRow.setFocusTraversable(true);
        setRowHeight(profileRow, ITEM_HEIGHT);

        ProfileAvatar rowAvatar = new ProfileAvatar(ROW_AVATAR_SIZE);
        rowAvatar.showAvatar(profile.accountId(), profile.avatarUrl());

        Label rowLabel = new Label(profile.displayName());
        rowLabel.getStyleClass().add(STYLE_CLASS_MENU_ITEM_LABEL);

        HBox labelContainer = new HBox(rowLabel);
        labelContainer.setAlignment(Pos.CENTER_LEFT);
        // The label container takes the spare width, which pushes the check mark to the row's
        // right edge.
        HBox.setHgrow(labelContainer, Priority.ALWAYS);

        Pane checkMark = new Pane();
        checkMark.getStyleClass().add(STYLE_CLASS_MENU_CHECK);
        checkMark.setVisible(isSelected);
        checkMark.setManaged(isSelected);

        profileRow.getChildren().addAll(rowAvatar, labelContainer, checkMark);
        // Selecting through the manager fires its change listeners, which is how the chip itself
        // refreshes to the new profile.
        setRowActivation(profileRow, () -> profileSelectionManager.selectProfile(profile.accountId()));
        return profileRow;
    }

    /**
     * The pencil sits in a box fixed to the row avatar width, so the edit label lines up with the
     * profile names above it.
     */
    private HBox buildEditProfilesRow() {
        HBox editRow = new HBox();
        editRow.getStyleClass().add(STYLE_CLASS_MENU_ITEM);
        editRow.setAlignment(Pos.CENTER_LEFT);
        editRow.setFocusTraversable(true);
        setRowHeight(editRow, ITEM_HEIGHT);

        Pane pencilIcon = new Pane();
        pencilIcon.getStyleClass().add(STYLE_CLASS_MENU_PENCIL);
        HBox pencilContainer = new HBox(pencilIcon);
        pencilContainer.setAlignment(Pos.CENTER);
        pencilContainer.setMinWidth(ROW_AVATAR_SIZE);
        pencilContainer.setPrefWidth(ROW_AVATAR_SIZE);
        pencilContainer.setMaxWidth(ROW_AVATAR_SIZE);

        Label editLabel = new Label(LocalizationManager.getString("editProfiles"));
        editLabel.getStyleClass().add(STYLE_CLASS_MENU_ITEM_LABEL);

        editRow.getChildren().addAll(pencilContainer, editLabel);
        setRowActivation(editRow, () -> {
            // The setter accepts null, so a missing handler is skipped here.
            if (onEditProfilesAction != null) {
                onEditProfilesAction.run();
            }
        });
        return editRow;
    }

    /**
     * Setting min, pref and max to the same value fixes the row at exactly the height used in the
     * menu height calculation.
     */
    private void setRowHeight(Region row, double height) {
        row.setPrefHeight(height);
        row.setMinHeight(height);
        row.setMaxHeight(height);
    }

    /**
     * Mouse press moves focus to the row before the click activates it. Enter is handled in the
     * filter phase and consumed, so later handlers do not also act on it.
     */
    private void setRowActivation(HBox row, Runnable action) {
        row.setOnMousePressed(ignored -> row.requestFocus());
        row.setOnMouseClicked(ignored -> activateRow(action));
        row.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                event.consume();
                activateRow(action);
            }
        });
    }

    /**
     * The order matters: the menu closes and the overlay hides first, then the action runs, then
     * focus returns to the chip.
     */
    private void activateRow(Runnable action) {
        isMenuOpened = false;
        handleMenuVisibility();
        action.run();
        requestFocus();
    }

    /**
     * Up and Down move to the neighbouring row and stop at either end without wrapping. Left and
     * Right are consumed so they do nothing inside the menu. currentIndex is a per-iteration copy
     * because the lambda needs an effectively final value.
     */
    private void initRowNavigation(List<HBox> focusableRows) {
        for (int i = 0; i < focusableRows.size(); i++) {
            HBox row = focusableRows.get(i);
            boolean isFirstRow = i == 0;
            boolean isLastRow = i == focusableRows.size() - 1;
            int currentIndex = i;

            row.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                if (event.getCode() == KeyCode.UP) {
                    event.consume();
                    if (!isFirstRow) {
                        focusableRows.get(currentIndex - 1).requestFocus();
                    }
                } else if (event.getCode() == KeyCode.DOWN) {
                    event.consume();
                    if (!isLastRow) {
                        focusableRows.get(currentIndex + 1).requestFocus();
                    }
                } else if (event.getCode() == KeyCode.LEFT || event.getCode() == KeyCode.RIGHT) {
                    event.consume();
                }
            });
        }
    }

    /**
     * A 16 ms pause used to defer the click toggle.
     */
    private PauseTransition getOrCreatePauseTransition() {
        if (pauseTransition == null) {
            pauseTransition = new PauseTransition(Duration.millis(16));
        }
        return pauseTransition;
    }

    /**
     * Reacts only when the overlay becomes hidden and clears the open state and pseudo-class.
     * Removing itself is deferred with runLater, so it happens after the current change
     * notification has finished.
     */
    private final ChangeListener<Boolean> overlayVisibilityListener = (obs, oldV, newV) -> {
        if (newV) return;

        isMenuOpened = false;
        pseudoClassStateChanged(PSEUDO_CLASS_OPENED, false);
        Platform.runLater(() -> ProfileChip.this.overlayManager.removeUiViewVisibilityListener(this.overlayVisibilityListener));
    };

    /**
     * Both triggers toggle from the overlay's actual visibility, not from isMenuOpened: if the
     * overlay is visible the menu closes, and if it is hidden the menu opens. A click first takes
     * focus and then toggles after the pause and a runLater.
     */
    private void initTriggerListeners() {
        addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                isMenuOpened = !overlayManager.isOverlayVisible(OverlayType.UI);
                handleMenuVisibility();
            }
        });

        setOnMouseClicked(event -> {
            requestFocus();

            PauseTransition transition = getOrCreatePauseTransition();
            transition.setOnFinished(finishedEvent -> Platform.runLater(() -> {
                isMenuOpened = !overlayManager.isOverlayVisible(OverlayType.UI);
                handleMenuVisibility();
            }));
            transition.play();
        });
    }
}
