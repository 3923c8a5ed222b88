/*
 * Tracks which overlay screens are showing as a stack of OverlayType values, and drives the
 * registered OverlayElement objects to match that stack. initialize stores the element list once
 * and opens HOME; before that, every show and hide call returns early. showOverlay shows the
 * matching element and inserts its type below any TOAST, DIALOG or UI entries. It then hides or
 * disables the other elements according to the shown type's own settings. hideOverlay, and the
 * back-driven hideCurrentOverlay, take a type and the ordinary overlays above it off the stack,
 * then reveal or re-enable the next overlay below and return focus to it through the FocusManager.
 */
package com.bellarex.psplay.ui.overlay;

import com.bellarex.psplay.ui.component.Keyboard;
import com.bellarex.psplay.ui.focus.FocusManager;
import com.bellarex.psplay.ui.focus.FocusParent;
import com.bellarex.psplay.ui.view.keyboard.KeyboardView;
import com.bellarex.psplay.ui.view.loading.LoadingView;
import com.bellarex.psplay.ui.view.register.RegisterView;
import com.bellarex.psplay.ui.view.ui.UiView;
import com.bellarex.psplay.util.AppUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;

import javafx.beans.value.ChangeListener;
import javafx.scene.layout.Region;

public class OverlayManager {

    /**
     * Created lazily by the first getInstance call and then shared by every caller, so all of them
     * see one stack.
     */
    private static OverlayManager overlayManager;

    /**
     * Set once by initialize; each entry pairs an element with its type and its hide/disable
     * settings. The add and find methods walk this list, so they rely on initialize having run.
     */
    private List<OverlayElementInfo> overlayElements;
    private final FocusManager focusManager;
    /**
     * Bottom-to-top order of visible overlay types; being on this stack is what counts as visible.
     * TOAST, DIALOG and UI stay above the other entries, because new types are inserted beneath
     * the first of them.
     */
    private final Stack<OverlayType> overlayVisibilityStack = new Stack<>();
    /**
     * Blocks a second initialize, which would otherwise swap the list and show HOME again.
     */
    private boolean isInitialized;

    private OverlayManager() {
        this.focusManager = FocusManager.getInstance();
    }

    public static OverlayManager getInstance() {
        if (overlayManager == null) {
            overlayManager = new OverlayManager();
        }
        return overlayManager;
    }

    /**
     * Later calls are ignored, so the first list passed in stays in use.
     */
    public void initialize(List<OverlayElementInfo> overlayElements) {
        if (isInitialized) {
            return;
        }

        isInitialized = true;
        this.overlayElements = overlayElements;

        // HOME is shown first and hideOverlay never removes it, which keeps a base entry under the
        // others when the list holds a HOME element.
        showOverlay(OverlayType.HOME);
    }

    /**
     * Reads the requested type's settings once, then makes one pass over all elements: the
     * matching element is shown and stacked, and every other one is hidden, disabled or left as
     * is.
     */
    public void showOverlay(OverlayType overlayType) {
        if (!isInitialized) {
            return;
        }

        // A type already on the stack is not shown again, so repeated calls cannot add duplicate
        // stack entries.
        if (isAlreadyVisible(overlayType)) {
            return;
        }

        // Both settings default to true when no element is registered for the type.
        boolean shouldHideOtherOverlays = this.shouldHideOtherOverlays(overlayType);
        boolean shouldDisableOtherOverlays = this.shouldDisableOtherOverlays(overlayType);

        for (OverlayElementInfo overlayElementInfo : overlayElements) {
            OverlayElement overlayElement = overlayElementInfo.getOverlayElement();
            OverlayType currentOverlayType = overlayElementInfo.getOverlayType();

            if (Objects.equals(currentOverlayType, overlayType)) {
                overlayElement.show();
                // Example: with stack [HOME, UI], showing SETTING gives [HOME, SETTING, UI].
                this.addToNextTopMostStackPosition(currentOverlayType);
                continue;
            }

            // Hiding wins; disabling only applies when the shown type leaves the other overlays
            // visible.
            if (shouldHideOtherOverlays) {
                overlayElement.hide();
            } else if (shouldDisableOtherOverlays && this.shouldOverlaySetToDisabledInStack(currentOverlayType, Objects.equals(OverlayType.KEYBOARD, overlayType))) {
                // When KEYBOARD is being shown, a DIALOG counts as disableable, so a dialog under
                // the keyboard stops taking input; TOAST and UI are never disabled, and for any
                // other shown type DIALOG is left alone too.
                overlayElement.disable();
            }
        }
    }

    /**
     * HOME is refused so the base overlay always stays, and nothing happens before initialize.
     */
    public void hideOverlay(OverlayType overlayType) {
        if (!isInitialized) {
            return;
        }

        if (Objects.equals(OverlayType.HOME, overlayType)) {
            return;
        }

        /*
            Workaround: This approach workaround is based on the backup view approach where e.g. the HOME view is
            stacked below the UI view or KEYBOARD is stacked below the DIALOG view. Therefore, we have to hide the
            topmost overlay, we have to find the next visible overlay plus all stacked overlays between which shouldn't be hidden, e.g. TOAST.
         */
        Set<OverlayType> toBeHidingOverlays = new HashSet<>();

        boolean foundItem = false;
        // Walks bottom to top; from the target upward, every entry that is not TOAST, DIALOG or UI
        // is collected too. Example: stack [HOME, SETTING, KEYBOARD, TOAST] and hiding SETTING
        // collects SETTING and KEYBOARD, leaving [HOME, TOAST]. A type that is not on the stack
        // collects nothing.
        for (int i = 0; i < this.overlayVisibilityStack.size(); i++) {
            OverlayType currentOverlayType = this.overlayVisibilityStack.elementAt(i);
            if (foundItem && this.shouldOverlaySetToHiddenInStack(currentOverlayType)) {
                toBeHidingOverlays.add(currentOverlayType);
            } else if (Objects.equals(currentOverlayType, overlayType)) {
                foundItem = true;
                toBeHidingOverlays.add(currentOverlayType);
            }
        }

        // Each collected type is removed from the stack as soon as its element is hidden.
        for (OverlayType toBeHidingOverlay : toBeHidingOverlays) {
            for (OverlayElementInfo overlayElementInfo : overlayElements) {
                OverlayElement overlayElement = overlayElementInfo.getOverlayElement();
                OverlayType currentOverlayType = overlayElementInfo.getOverlayType();

                if (Objects.equals(currentOverlayType, toBeHidingOverlay)) {
                    overlayElement.hide();
                    this.overlayVisibilityStack.removeElementAt(this.overlayVisibilityStack.indexOf(toBeHidingOverlay));
                }
            }
        }

        // These are the settings of the type being hidden, reused to restore the overlay beneath
        // it: shown again if the hidden one had hidden the others, re-enabled if it had only
        // disabled them.
        boolean shouldHideOtherOverlays = this.shouldHideOtherOverlays(overlayType);
        boolean shouldDisableOtherOverlays = this.shouldDisableOtherOverlays(overlayType);
        // Passing true when KEYBOARD was hidden lets a DIALOG under the keyboard become the
        // restored overlay.
        OverlayType currentVisibleOverlayType = this.getNextPossibleOverlayType(Objects.equals(OverlayType.KEYBOARD, overlayType));

        for (OverlayElementInfo overlayElementInfo : overlayElements) {
            OverlayElement overlayElement = overlayElementInfo.getOverlayElement();
            OverlayType currentOverlayType = overlayElementInfo.getOverlayType();

            // Only the first element of the restored type is touched; the loop breaks after it.
            if (!Objects.equals(currentOverlayType, currentVisibleOverlayType)) {
                continue;
            }

            if (shouldHideOtherOverlays) {
                overlayElement.show();
            } else if (shouldDisableOtherOverlays) {
                overlayElement.enable();
            }
            break;
        }

        // Focus is requested for the restored type even when no element matched it.
        setFocusBackToPreviousElement(currentVisibleOverlayType);
    }

    /**
     * Back-navigation entry point that acts only on the top of the stack. Any exception, including
     * the EmptyStackException that peek throws on an empty stack, is swallowed here.
     */
    public void hideCurrentOverlay() {
        if (!isInitialized) {
            return;
        }

        try {
            OverlayType topMostElement = this.overlayVisibilityStack.peek();
            if (topMostElement == null) {
                return;
            }

            // Workaround: Handle LoadingView specifically (hiding logic differs from other views)
            if (OverlayType.LOADING.equals(topMostElement)) {
                // LOADING is never hidden from here. The register view gets the back action first,
                // and only when it returns false, or no RegisterView exists, does the loading view
                // handle it.
                final boolean hasBackAction = findRegisterView().map(RegisterView::handleLoadingOverlayBackAction)
                        .orElse(false);
                if (!hasBackAction) {
                    findLoadingView().ifPresent(LoadingView::handleBackAction);
                }
                return;
            }

            // Workaround: Identify valid overlays for back navigation
            if (!this.isValidOverlayTypeForBackNavigation(topMostElement)) {
                // Only REGISTER, PORT_MAPPING, ABOUT, SETTING, UNLOCK, EDIT_PROFILES and MENU can
                // be closed by back; with HOME, DIALOG, TOAST, UI or KEYBOARD on top, nothing
                // happens, even if a closable type sits below.
                return;
            }

            // Workaround: Handle RegisterView specifically (hiding logic differs from other views)
            if (OverlayType.REGISTER.equals(topMostElement)) {
                // REGISTER closes only when handleNavigateBackAction returns false; with no
                // RegisterView registered, nothing happens.
                findRegisterView().ifPresent(registerView -> {
                    if (!registerView.handleNavigateBackAction()) {
                        hideOverlay(topMostElement);
                    }
                });
                return;
            }

            hideOverlay(topMostElement);
        } catch (Exception e) {
            // NOP
        }
    }

    /**
     * Visible means present on the stack, so this is false for every type before initialize.
     */
    public boolean isOverlayVisible(OverlayType overlayType) {
        return this.isAlreadyVisible(overlayType);
    }

    /**
     * A TOAST, DIALOG or UI entry above a type makes this false for that type.
     */
    public boolean isTopMostOverlay(OverlayType overlayType) {
        if (!isInitialized || this.overlayVisibilityStack.isEmpty()) {
            return false;
        }

        return Objects.equals(this.overlayVisibilityStack.peek(), overlayType);
    }

    /**
     * Matches by element class rather than by type: the first UiView in the list has its children
     * replaced by this single region. With no UiView, nothing changes.
     */
    public void addElementToUiView(Region region) {
        for (OverlayElementInfo overlayElement : overlayElements) {
            OverlayElement element = overlayElement.getOverlayElement();
            if (!(element instanceof UiView uiView)) {
                continue;
            }

            uiView.getChildren().clear();
            uiView.getChildren().add(region);
            return;
        }
    }

    /**
     * Removing first keeps the same listener from being attached twice when this is called
     * repeatedly; only the first UiView is wired.
     */
    public void addUiViewVisibilityListener(ChangeListener<Boolean> changeListener) {
        for (OverlayElementInfo overlayElement : overlayElements) {
            OverlayElement element = overlayElement.getOverlayElement();
            if (!(element instanceof UiView uiView)) {
                continue;
            }

            uiView.visibleProperty().removeListener(changeListener);
            uiView.visibleProperty().addListener(changeListener);
            return;
        }
    }

    /**
     * Only the first UiView in the list is detached from.
     */
    public void removeUiViewVisibilityListener(ChangeListener<Boolean> changeListener) {
        for (OverlayElementInfo overlayElement : overlayElements) {
            OverlayElement element = overlayElement.getOverlayElement();
            if (!(element instanceof UiView uiView)) {
                continue;
            }

            uiView.visibleProperty().removeListener(changeListener);
            return;
        }
    }

    /**
     * Same pattern for the first KeyboardView: its existing children are dropped, so only this
     * keyboard remains.
     */
    public void addElementToKeyboardView(Keyboard keyboard) {
        for (OverlayElementInfo overlayElement : overlayElements) {
            OverlayElement element = overlayElement.getOverlayElement();
            if (!(element instanceof KeyboardView keyboardView)) {
                continue;
            }

            keyboardView.getChildren().clear();
            keyboardView.getChildren().add(keyboard);
            return;
        }
    }

    private boolean isAlreadyVisible(OverlayType overlayType) {
        return this.overlayVisibilityStack.contains(overlayType);
    }

    /**
     * Needs both the REGISTER type and a RegisterView instance; an element of another class under
     * that type yields empty.
     */
    private Optional<RegisterView> findRegisterView() {
        return this.overlayElements.stream().filter(info -> OverlayType.REGISTER.equals(info.getOverlayType()))
                .map(OverlayElementInfo::getOverlayElement)
                .filter(RegisterView.class::isInstance)
                .map(RegisterView.class::cast).findFirst();
    }

    /**
     * As with findRegisterView, both the LOADING type and the LoadingView class must match.
     */
    private Optional<LoadingView> findLoadingView() {
        return this.overlayElements.stream().filter(info -> OverlayType.LOADING.equals(info.getOverlayType()))
                .map(OverlayElementInfo::getOverlayElement)
                .filter(LoadingView.class::isInstance)
                .map(LoadingView.class::cast).findFirst();
    }

    /**
     * AppUtil maps the overlay type to its focus parent; a null result means that type has nothing
     * to refocus.
     */
    private void setFocusBackToPreviousElement(OverlayType overlayType) {
        FocusParent focusParent = AppUtil.getFocusParentForOverlayType(overlayType);

        // NOP: There is no focus parent which will gain the focus
        if (focusParent == null) {
            return;
        }

        this.focusManager.requestFocusForLastFocusedElementOfParent(focusParent);
    }

    /**
     * Uses the first entry with this type; when there is none, the default true means the other
     * overlays get hidden.
     */
    private boolean shouldHideOtherOverlays(OverlayType overlayType) {
        boolean result = true;

        Optional<OverlayElementInfo> optionalOverlayElementInfo = this.overlayElements.stream()
                .filter(overlayElementInfo -> overlayElementInfo.getOverlayType().equals(overlayType))
                .findFirst();

        if (optionalOverlayElementInfo.isPresent()) {
            result = optionalOverlayElementInfo.get().shouldHideOtherOverlays();
        }

        return result;
    }

    private boolean shouldDisableOtherOverlays(OverlayType overlayType) {
        boolean result = true;

        Optional<OverlayElementInfo> optionalOverlayElementInfo = this.overlayElements.stream()
                .filter(overlayElementInfo -> overlayElementInfo.getOverlayType().equals(overlayType))
                .findFirst();

        if (optionalOverlayElementInfo.isPresent()) {
            result = optionalOverlayElementInfo.get().shouldDisableOtherOverlays();
        }

        return result;
    }

    /**
     * Scans bottom to top for the first TOAST, DIALOG or UI and inserts the new type at that
     * index, which moves it and everything above it up by one. With none present, the type goes on
     * top. Example: [HOME, DIALOG, TOAST] plus MENU gives [HOME, MENU, DIALOG, TOAST].
     */
    private void addToNextTopMostStackPosition(OverlayType currentOverlayType) {
        int index = -1;
        for (int i = 0; i < this.overlayVisibilityStack.size(); i++) {
            OverlayType overlayType = this.overlayVisibilityStack.elementAt(i);
            if (!isNotSpecialDialogOverlay(overlayType)) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            this.overlayVisibilityStack.push(currentOverlayType);
        } else {
            this.overlayVisibilityStack.add(index, currentOverlayType);
        }
    }

    /**
     * Picks the overlay to restore after a hide. The top entry is returned unless it is a special
     * type; then the search walks down from just below it for the first non-special entry, falling
     * back to HOME. With allowDialog, only TOAST and UI count as special. Example: [HOME, DIALOG,
     * UI] yields HOME without allowDialog and DIALOG with it.
     */
    private OverlayType getNextPossibleOverlayType(boolean allowDialog) {
        // peek throws EmptyStackException if everything has been removed from the stack.
        OverlayType overlayType = this.overlayVisibilityStack.peek();

        if (allowDialog) {
            if (!isNotSpecialDialogOverlayExceptDialog(overlayType)) {
                // indexOf returns the first occurrence, and the downward walk starts just under
                // that entry.
                for (int index = this.overlayVisibilityStack.indexOf(overlayType) - 1; index >= 0 && index < this.overlayVisibilityStack.size(); index--) {
                    overlayType = this.overlayVisibilityStack.get(index);
                    if (isNotSpecialDialogOverlayExceptDialog(overlayType)) {
                        return overlayType;
                    }
                }
                return OverlayType.HOME;
            }
        } else if (!isNotSpecialDialogOverlay(overlayType)) {
            for (int index = this.overlayVisibilityStack.indexOf(overlayType) - 1; index >= 0 && index < this.overlayVisibilityStack.size(); index--) {
                overlayType = this.overlayVisibilityStack.get(index);
                if (isNotSpecialDialogOverlay(overlayType)) {
                    return overlayType;
                }
            }
            return OverlayType.HOME;
        }

        return overlayType;
    }

    /**
     * Entries collected when hiding; TOAST, DIALOG and UI are excluded, so they stay showing when
     * an overlay beneath them closes.
     */
    private boolean shouldOverlaySetToHiddenInStack(OverlayType overlayType) {
        return isNotSpecialDialogOverlay(overlayType);
    }

    /**
     * allowDialog is true only while KEYBOARD is the type being shown.
     */
    private boolean shouldOverlaySetToDisabledInStack(OverlayType overlayType, boolean allowDialog) {
        if (allowDialog) {
            return isNotSpecialDialogOverlayExceptDialog(overlayType);
        }
        return isNotSpecialDialogOverlay(overlayType);
    }

    /**
     * TOAST, DIALOG and UI act as floating layers: they are kept above other stack entries,
     * survive hides of overlays beneath them, and are skipped when disabling.
     */
    private boolean isNotSpecialDialogOverlay(OverlayType overlayType) {
        return !(Objects.equals(overlayType, OverlayType.TOAST) || Objects.equals(overlayType, OverlayType.DIALOG) || Objects.equals(overlayType, OverlayType.UI));
    }

    /**
     * Variant used around KEYBOARD, where DIALOG is treated like an ordinary overlay.
     */
    private boolean isNotSpecialDialogOverlayExceptDialog(OverlayType overlayType) {
        return !(Objects.equals(overlayType, OverlayType.TOAST) || Objects.equals(overlayType, OverlayType.UI));
    }

    private boolean isValidOverlayTypeForBackNavigation(OverlayType overlayType) {
        return Objects.equals(overlayType, OverlayType.REGISTER) ||
                Objects.equals(overlayType, OverlayType.PORT_MAPPING) ||
                Objects.equals(overlayType, OverlayType.ABOUT) ||
                Objects.equals(overlayType, OverlayType.SETTING) ||
                Objects.equals(overlayType, OverlayType.UNLOCK) ||
                Objects.equals(overlayType, OverlayType.EDIT_PROFILES) ||
                Objects.equals(overlayType, OverlayType.MENU);
    }
}
