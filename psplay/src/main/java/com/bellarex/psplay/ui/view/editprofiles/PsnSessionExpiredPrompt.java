package com.bellarex.psplay.ui.view.editprofiles;

import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;
import com.bellarex.psplay.ui.view.dialog.DialogDataTrampoline;

/**
 * Prompt telling the user that the PSN session of a profile got invalid and offering to jump directly to the
 * edit profiles overlay, so a fresh PlayStation Network login can be processed right away.
 */
public final class PsnSessionExpiredPrompt {

    private PsnSessionExpiredPrompt() {
        // Not meant to be instantiated
    }

    /**
     * Shows the prompt. Confirming opens the edit profiles overlay, dismissing does nothing else.
     */
    public static void show() {
        // The dialog data is published before the dialog overlay is shown, so the overlay finds
        // the content when it opens.
        DialogDataTrampoline.getInstance().publishData(new DialogDataTrampoline.DialogData(
                "refreshPsnTokensPromptTitle",
                "refreshPsnTokensPromptSummary",
                false,
                new DialogDataTrampoline.DialogData.DialogButtonData("yes", () -> OverlayManager.getInstance().showOverlay(OverlayType.EDIT_PROFILES)),
                new DialogDataTrampoline.DialogData.DialogButtonData("no", () -> {
                    // Nothing to do
                }),
                DialogDataTrampoline.DialogData.DialogHeight.STANDARD
        ));
        OverlayManager.getInstance().showOverlay(OverlayType.DIALOG);
    }
}
