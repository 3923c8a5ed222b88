/*
 * Shows the currently selected profile as an overlay and offers three actions: linking or
 * refreshing PSN tokens, removing the PSN link, and deleting the profile. The constructor loads
 * the FXML with this object as both root and code-behind, and initialize then wires up labels,
 * child components, keyboard focus paths and a listener for profile changes. refreshContent is the
 * single place that turns the view model's selected-profile details into visible state, and it
 * stores them in shownProfile. The action handlers read shownProfile, publish data to the dialog,
 * toast or loading trampolines, and only then ask OverlayManager to show the matching overlay.
 * After each action the content is refreshed and focus moves to a button that is still visible.
 */
package com.bellarex.psplay.ui.view.editprofiles;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.data.PsnLoginInfo;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.preference.ProfileSelectionManager;
import com.bellarex.psplay.ui.component.ProfileAvatar;
import com.bellarex.psplay.ui.component.ProfileChip;
import com.bellarex.psplay.ui.focus.FocusManager;
import com.bellarex.psplay.ui.focus.FocusParent;
import com.bellarex.psplay.ui.mouse.MouseModeManager;
import com.bellarex.psplay.ui.overlay.OverlayElement;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.ui.stage.StageManager;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;
import com.bellarex.psplay.ui.view.loading.LoadingDataTrampoline;
import com.bellarex.psplay.ui.view.toast.ToastDataTrampoline;
import com.bellarex.psplay.ui.view.web.PsnLoginView;
import com.bellarex.psplay.util.AccountIdUtil;
import com.bellarex.psplay.util.AppUtil;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import oshi.PlatformEnum;

/**
 * show reloads the content and fades it in, while hide leaves the view invisible, disabled and
 * transparent; enable and disable only toggle input handling without changing what is displayed.
 */
public class EditProfilesView extends VBox implements FxmlView<EditProfilesViewModel>, Initializable, OverlayElement {

    /**
     * Added to the status dot only while the shown profile has no PSN link, and removed on every
     * refresh before that check runs.
     */
    private static final String STYLE_CLASS_STATUS_DOT_OFFLINE = "offline";
    /**
     * Exactly one of this class or the link class sits on the refresh button's icon at a time,
     * selected by the PSN link state.
     */
    private static final String STYLE_CLASS_ICON_REFRESH = "refresh";
    private static final String STYLE_CLASS_ICON_LINK = "link";
    private static final double SUMMARY_AVATAR_SIZE = 72;

    private final EditProfilesViewModel editProfilesViewModel = new EditProfilesViewModel();
    /**
     * Placed into profileSelectorContainer during initialize; it is the focus stop between the
     * back button and the action buttons.
     */
    private final ProfileChip profileSelector = new ProfileChip(false);
    private final ProfileAvatar summaryAvatar = new ProfileAvatar(SUMMARY_AVATAR_SIZE);
    /**
     * Snapshot taken by refreshContent, where null means there is no profile to show. Handlers
     * copy it into a local before opening dialogs or async work, so each callback acts on the
     * profile that was shown when the action started.
     */
    private EditProfilesViewModel.ProfileDetails shownProfile;

    @FXML
    HBox homeBackButtonContainer;
    @FXML
    VBox homeBackButton;
    @FXML
    Label homeBackButtonLabel;
    @FXML
    VBox profileSelectorContainer;
    @FXML
    Label profilesLabel;
    @FXML
    HBox summaryCard;
    @FXML
    VBox summaryAvatarContainer;
    @FXML
    Label profileNameLabel;
    @FXML
    Pane profileStatusDot;
    @FXML
    Label profileStatusLabel;
    @FXML
    VBox detailsCard;
    @FXML
    Label accountTypeTitleLabel;
    @FXML
    Label accountTypeValueLabel;
    @FXML
    VBox accountIdRow;
    @FXML
    Label accountIdTitleLabel;
    @FXML
    Label accountIdValueLabel;
    @FXML
    VBox onlineIdRow;
    @FXML
    Label onlineIdTitleLabel;
    @FXML
    Label onlineIdValueLabel;
    @FXML
    StackPane emptyStateContainer;
    @FXML
    Label emptyStateTitleLabel;
    @FXML
    Label emptyStateSummaryLabel;
    @FXML
    VBox actionContainer;
    @FXML
    Button refreshTokensButton;
    @FXML
    Pane refreshTokensButtonIcon;
    @FXML
    Button removePsnLinkButton;
    @FXML
    Button deleteProfileButton;

    public EditProfilesView() {
        FluentViewLoader.fxmlView(EditProfilesView.class)
                .viewModel(editProfilesViewModel)
                .codeBehind(this)
                .root(this)
                .resourceBundle(LocalizationManager.getResourceBundle())
                .load();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initLocalization();
        initProfileSelector();
        initSummaryAvatar();
        initBackButtonFocusBehaviour();
        initActionButtons();
        initProfileChangeListener();
        initFocusManager();
    }

    @Override
    public void show() {
        setVisible(true);
        setDisable(false);
        // Content is rebuilt before the fade starts, so the view never fades in with the previous
        // profile's data.
        refreshContent();
        playFadeInAnimation(this);
        // In mouse mode no keyboard focus is set; otherwise the back button receives focus through
        // runLater, after the current event handling has finished.
        if (MouseModeManager.getInstance().isMouseModeEnabled()) {
            return;
        }
        Platform.runLater(homeBackButtonContainer::requestFocus);
    }

    @Override
    public void hide() {
        setVisible(false);
        setDisable(true);
        // Resetting opacity to 0 matches the start value of the next fade-in in show.
        setOpacity(0);
    }

    @Override
    public void enable() {
        setDisable(false);
    }

    @Override
    public void disable() {
        setDisable(true);
    }

    private void playFadeInAnimation(Node node) {
        // Fades from fully transparent to fully opaque over 150 ms; the view and the PSN login
        // view both use it.
        FadeTransition fadeTransition = new FadeTransition(Duration.millis(150), node);
        fadeTransition.setFromValue(0.0);
        fadeTransition.setToValue(1.0);
        fadeTransition.play();
    }

    /**
     * With no selected profile, the selector, both cards and the actions are hidden and only the
     * empty state shows; in that case nothing below the early return runs, so the labels keep
     * their earlier text while hidden.
     */
    private void refreshContent() {
        shownProfile = editProfilesViewModel.getSelectedProfileDetails();
        boolean hasProfile = shownProfile != null;
        setVisibleAndManaged(profileSelectorContainer, hasProfile);
        setVisibleAndManaged(summaryCard, hasProfile);
        setVisibleAndManaged(detailsCard, hasProfile);
        setVisibleAndManaged(actionContainer, hasProfile);
        setVisibleAndManaged(emptyStateContainer, !hasProfile);
        if (!hasProfile) {
            return;
        }

        boolean isPsnLinked = shownProfile.psnLinked();
        summaryAvatar.showAvatar(shownProfile.accountId(), shownProfile.avatarUrl());
        profileNameLabel.setText(shownProfile.displayName());
        profileStatusLabel.setText(LocalizationManager.getString(isPsnLinked 
                ? "profileStatusOnline" 
                : "profileStatusOffline"));
        // Removing the class first and then adding it back conditionally keeps repeated refreshes
        // from stacking duplicate style classes.
        profileStatusDot.getStyleClass().remove(STYLE_CLASS_STATUS_DOT_OFFLINE);
        if (!isPsnLinked) {
            profileStatusDot.getStyleClass().add(STYLE_CLASS_STATUS_DOT_OFFLINE);
        }

        accountTypeValueLabel.setText(LocalizationManager.getString(isPsnLinked
                ? "profileAccountTypePsn"
                : "profileAccountTypeOffline"));
        // A missing account or online ID hides its whole row and clears its text, so a value from
        // the previous profile cannot linger.
        setVisibleAndManaged(accountIdRow, shownProfile.hasAccountId());
        accountIdValueLabel.setText(shownProfile.hasAccountId() ? AccountIdUtil.format(shownProfile.accountId()) : "");
        setVisibleAndManaged(onlineIdRow, shownProfile.hasOnlineId());
        onlineIdValueLabel.setText(shownProfile.hasOnlineId() ? shownProfile.onlineId() : "");

        // Linked normal profile: refresh and remove both show. Unlinked normal profile: only the
        // refresh button shows, labelled as a link action. Offline-registrations profile: neither
        // shows, which leaves delete as the only action.
        boolean canChangePsnLink = !shownProfile.offlineRegistrationsProfile();
        setVisibleAndManaged(refreshTokensButton, canChangePsnLink);
        setVisibleAndManaged(removePsnLinkButton, canChangePsnLink && isPsnLinked);
        refreshTokensButton.setText(LocalizationManager.getString(isPsnLinked 
                ? "refreshPsnTokens" 
                : "linkToPsn"));
        // Both icon classes are cleared before one is added, so switching between linked and
        // unlinked swaps the icon instead of accumulating classes.
        refreshTokensButtonIcon.getStyleClass().removeAll(STYLE_CLASS_ICON_REFRESH, STYLE_CLASS_ICON_LINK);
        refreshTokensButtonIcon.getStyleClass().add(isPsnLinked ? STYLE_CLASS_ICON_REFRESH : STYLE_CLASS_ICON_LINK);
    }

    /**
     * Clearing managed together with visible keeps hidden nodes from reserving layout space.
     */
    private static void setVisibleAndManaged(Node node, boolean visible) {
        node.setVisible(visible);
        node.setManaged(visible);
    }

    /**
     * Does nothing when no profile is shown, the stage has no root view, or the profile is the
     * offline-registrations one. The callback always closes the login view and returns focus to
     * the refresh button; a null login result is treated as cancelled and applies nothing.
     */
    private void handlePsnLogin() {
        EditProfilesViewModel.ProfileDetails profile = shownProfile;
        Pane rootView = StageManager.getInstance().getRootView();
        if (profile == null || rootView == null || profile.offlineRegistrationsProfile()) {
            return;
        }

        // Any login view still attached is removed first, so only one exists in the root at a
        // time.
        removePossibleShownPsnLoginView(rootView);
        PsnLoginView psnLoginView = new PsnLoginView(psnLoginInfo -> {
            removePossibleShownPsnLoginView(rootView);
            refreshTokensButton.requestFocus();
            if (psnLoginInfo == null) {
                return;
            }
            applyPsnLogin(profile, psnLoginInfo);
        }, true);
        // Starting transparent before insertion keeps the view from flashing at full opacity
        // before its fade begins.
        psnLoginView.setOpacity(0);
        // Inserted at the index StageManager reserves for on-demand views, not appended at the
        // end.
        rootView.getChildren().add(StageManager.getInstance().getOnDemandViewIndex(), psnLoginView);
        // On macOS the web view stack gets top padding equal to the title bar height.
        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            AppUtil.addTopPaddingToRegion(psnLoginView.getPsnWebViewStack(), Main.getCurrentTitelBarHeight());
        }
        playFadeInAnimation(psnLoginView);
    }

    /**
     * The loading text is published before the loading overlay is shown. In the completion
     * callback the overlay is hidden, then the content is refreshed, and only then is the outcome
     * reported, so any toast or dialog appears over updated details.
     */
    private void applyPsnLogin(EditProfilesViewModel.ProfileDetails profile, PsnLoginInfo psnLoginInfo) {
        LoadingDataTrampoline.getInstance().publishData("pleaseWait");
        OverlayManager.getInstance().showOverlay(OverlayType.LOADING);
        editProfilesViewModel.applyPsnLogin(profile.accountId(), psnLoginInfo, outcome -> {
            OverlayManager.getInstance().hideOverlay(OverlayType.LOADING);
            refreshContent();
            handleRefreshOutcome(outcome);
        });
    }

    /**
     * Full success and wrong-account outcomes show a toast; partial refresh and failure show a
     * dialog with an OK button. Any other enum value is ignored.
     */
    private void handleRefreshOutcome(EditProfilesViewModel.RefreshOutcome outcome) {
        switch (outcome) {
            case REFRESHED -> {
                ToastDataTrampoline.getInstance().publishData(new ToastDataTrampoline.ToastData("psnTokensRefreshed"));
                OverlayManager.getInstance().showOverlay(OverlayType.TOAST);
            }
            case REFRESHED_WITHOUT_EXTRAS -> showMessageDialog(
                    "psnTokensPartiallyRefreshedTitle",
                    "psnTokensPartiallyRefreshedSummary"
            );
            case WRONG_ACCOUNT -> {
                ToastDataTrampoline.getInstance().publishData(new ToastDataTrampoline.ToastData("wrongPsnCredentialsProfileSummary"));
                OverlayManager.getInstance().showOverlay(OverlayType.TOAST);
            }
            case FAILED -> showMessageDialog(
                    "couldNotGetProfileTitle",
                    "couldNotGetProfile"
            );
            default -> {
            }
        }
    }

    /**
     * Only acts on a profile that is linked. Confirming removes the link, shows a toast, refreshes
     * the view and focuses the refresh button, which stays visible as the link action. Declining
     * puts focus back on the remove button.
     */
    private void handleRemovePsnLink() {
        EditProfilesViewModel.ProfileDetails profile = shownProfile;
        if (profile == null || !profile.psnLinked()) {
            return;
        }
        // A one-element array with the display name, passed twice to the dialog data after the two
        // buttons.
        String[] profileName = new String[] { profile.displayName() };
        DialogDataTrampoline.getInstance().publishData(new DialogDataTrampoline.DialogData(
                "removePsnLinkTitle",
                "removePsnLinkSummary",
                false,
                new DialogDataTrampoline.DialogData.DialogButtonData("yes", () -> {
                    editProfilesViewModel.removePsnLink(profile.accountId());
                    ToastDataTrampoline.getInstance().publishData(new ToastDataTrampoline.ToastData("psnLinkRemoved"));
                    OverlayManager.getInstance().showOverlay(OverlayType.TOAST);
                    refreshContent();
                    refreshTokensButton.requestFocus();
                }),
                new DialogDataTrampoline.DialogData.DialogButtonData("no", removePsnLinkButton::requestFocus),
                profileName,
                profileName,
                DialogDataTrampoline.DialogData.DialogHeight.STANDARD
        ));
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    /**
     * Asks for confirmation before deleting; declining returns focus to the delete button.
     */
    private void handleDeleteProfile() {
        EditProfilesViewModel.ProfileDetails profile = shownProfile;
        if (profile == null) {
            return;
        }
        String[] profileName = new String[] { profile.displayName() };
        DialogDataTrampoline.getInstance().publishData(new DialogDataTrampoline.DialogData(
                "deleteProfileTitle",
                "deleteProfileSummary",
                false,
                new DialogDataTrampoline.DialogData.DialogButtonData("yes", () -> deleteProfile(profile)),
                new DialogDataTrampoline.DialogData.DialogButtonData("no", deleteProfileButton::requestFocus),
                profileName,
                profileName,
                DialogDataTrampoline.DialogData.DialogHeight.STANDARD
        ));
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    /**
     * The offline-registrations profile is deleted through its own view model method without an
     * account ID. If no profile remains after the refresh, the whole edit-profiles overlay closes
     * instead of showing the empty state.
     */
    private void deleteProfile(EditProfilesViewModel.ProfileDetails profile) {
        if (profile.offlineRegistrationsProfile()) {
            editProfilesViewModel.deleteOfflineRegistrationsProfile();
        } else {
            editProfilesViewModel.deleteProfile(profile.accountId());
        }
        ToastDataTrampoline.getInstance().publishData(new ToastDataTrampoline.ToastData("profileDeleted"));
        OverlayManager.getInstance().showOverlay(OverlayType.TOAST);
        refreshContent();
        if (shownProfile == null) {
            OverlayManager.getInstance().hideOverlay(OverlayType.EDIT_PROFILES);
            return;
        }
        deleteProfileButton.requestFocus();
    }

    /**
     * Used for refresh outcomes; its single OK button sends focus back to the refresh button that
     * started the flow.
     */
    private void showMessageDialog(String titleKey, String summaryKey) {
        DialogDataTrampoline.getInstance().publishData(new DialogDataTrampoline.DialogData(
                titleKey,
                summaryKey,
                false,
                new DialogDataTrampoline.DialogData.DialogButtonData("ok", refreshTokensButton::requestFocus),
                null,
                DialogDataTrampoline.DialogData.DialogHeight.STANDARD
        ));
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }

    /**
     * Removes any PsnLoginView child by type; nothing happens when none is attached.
     */
    private static void removePossibleShownPsnLoginView(Pane rootView) {
        rootView.getChildren().removeIf(node -> node instanceof PsnLoginView);
    }

    /**
     * Fixed labels only; refreshContent later replaces the refresh button text depending on the
     * link state.
     */
    private void initLocalization() {
        homeBackButtonLabel.setText(LocalizationManager.getString("back"));
        profilesLabel.setText(LocalizationManager.getString("menuHeaderProfiles"));
        accountTypeTitleLabel.setText(LocalizationManager.getString("profileAccountType"));
        accountIdTitleLabel.setText(LocalizationManager.getString("profileAccountId"));
        onlineIdTitleLabel.setText(LocalizationManager.getString("profileOnlineId"));
        emptyStateTitleLabel.setText(LocalizationManager.getString("editProfilesEmptyTitle"));
        emptyStateSummaryLabel.setText(LocalizationManager.getString("editProfilesEmptySummary"));
        refreshTokensButton.setText(LocalizationManager.getString("refreshPsnTokens"));
        removePsnLinkButton.setText(LocalizationManager.getString("removePsnLink"));
        deleteProfileButton.setText(LocalizationManager.getString("deleteProfile"));
    }

    private void initProfileSelector() {
        profileSelectorContainer.getChildren().add(profileSelector);
    }

    private void initSummaryAvatar() {
        summaryAvatarContainer.getChildren().add(summaryAvatar);
    }

    /**
     * Up on the back button does nothing and down moves to the first visible element below it. A
     * click on the inner button or Enter on the container closes the edit-profiles overlay.
     */
    private void initBackButtonFocusBehaviour() {
        FocusManager focusManager = FocusManager.getInstance();
        focusManager.setFocusEventForElementForKeyUpAndDown(
                homeBackButtonContainer,
                keyEvent -> {
                },
                keyEvent -> focusFirstElementBelowBackButton()
        );
        focusManager.setOnClickAndEnterListener(
                homeBackButtonContainer,
                FocusManager.clicksOn(
                        homeBackButton,
                        mouseEvent -> OverlayManager.getInstance().hideOverlay(OverlayType.EDIT_PROFILES)
                ),
                keyEvent -> OverlayManager.getInstance().hideOverlay(OverlayType.EDIT_PROFILES)
        );
    }

    /**
     * The selector is tried first, then the refresh button; if neither is visible, as in the empty
     * state, focus stays put.
     */
    private void focusFirstElementBelowBackButton() {
        if (profileSelector.isVisible()) {
            profileSelector.requestFocus();
        } else if (refreshTokensButton.isVisible()) {
            refreshTokensButton.requestFocus();
        }
    }

    /**
     * Vertical focus order is back button, selector, refresh, remove, delete, with the helper
     * methods skipping hidden buttons. Down on delete is a no-op because it is the last stop.
     */
    private void initActionButtons() {
        FocusManager focusManager = FocusManager.getInstance();
        focusManager.setFocusEventForElementForKeyUpAndDown(
                profileSelector,
                keyEvent -> homeBackButtonContainer.requestFocus(),
                keyEvent -> focusFirstVisibleActionButton()
        );

        initActionButton(
                refreshTokensButton,
                profileSelector::requestFocus,
                this::focusButtonBelowRefresh,
                this::handlePsnLogin
        );
        initActionButton(
                removePsnLinkButton,
                refreshTokensButton::requestFocus,
                deleteProfileButton::requestFocus,
                this::handleRemovePsnLink
        );
        initActionButton(
                deleteProfileButton,
                this::focusButtonAboveDelete,
                () -> {
                },
                this::handleDeleteProfile
        );
    }

    /**
     * A mouse click focuses the button before running the action, so focus is already on that
     * button when the dialog or login view opens.
     */
    private void initActionButton(Button button, Runnable focusAbove, Runnable focusBelow, Runnable action) {
        FocusManager.getInstance().setFocusEventElementForKeyUpAndDownAndOnClickAndEnterListener(
                button,
                keyEvent -> focusAbove.run(),
                keyEvent -> focusBelow.run(),
                mouseEvent -> {
                    button.requestFocus();
                    action.run();
                },
                keyEvent -> action.run()
        );
    }

    /**
     * Delete is the fallback because it is never hidden while a profile is shown.
     */
    private void focusFirstVisibleActionButton() {
        if (refreshTokensButton.isVisible()) {
            refreshTokensButton.requestFocus();
        } else {
            deleteProfileButton.requestFocus();
        }
    }

    private void focusButtonBelowRefresh() {
        if (removePsnLinkButton.isVisible()) {
            removePsnLinkButton.requestFocus();
        } else {
            deleteProfileButton.requestFocus();
        }
    }

    /**
     * With refresh and remove both hidden, up jumps straight to the back button and skips the
     * selector.
     */
    private void focusButtonAboveDelete() {
        if (removePsnLinkButton.isVisible()) {
            removePsnLinkButton.requestFocus();
        } else if (refreshTokensButton.isVisible()) {
            refreshTokensButton.requestFocus();
        } else {
            homeBackButtonContainer.requestFocus();
        }
    }

    /**
     * Changes that arrive while the view is hidden are ignored, because show refreshes the content
     * anyway.
     */
    private void initProfileChangeListener() {
        ProfileSelectionManager.getInstance().addChangeListener(() -> {
            if (!isVisible()) {
                return;
            }
            refreshContent();
        });
    }

    /**
     * All five focus stops are registered under the same focus parent, EDIT_PROFILES_VIEW.
     */
    private void initFocusManager() {
        FocusManager focusManager = FocusManager.getInstance();
        focusManager.addFocusListener(FocusParent.EDIT_PROFILES_VIEW, homeBackButtonContainer);
        focusManager.addFocusListener(FocusParent.EDIT_PROFILES_VIEW, profileSelector);
        focusManager.addFocusListener(FocusParent.EDIT_PROFILES_VIEW, refreshTokensButton);
        focusManager.addFocusListener(FocusParent.EDIT_PROFILES_VIEW, removePsnLinkButton);
        focusManager.addFocusListener(FocusParent.EDIT_PROFILES_VIEW, deleteProfileButton);
    }
}
