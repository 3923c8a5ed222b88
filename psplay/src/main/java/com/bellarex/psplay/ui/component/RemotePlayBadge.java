package com.bellarex.psplay.ui.component;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.launch.LauncherStreamBadge;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import oshi.PlatformEnum;

/**
 * Badge marking a remote stream: a logo plus the "Remote Play / by PXPlay" lines. Only attached
 * when {@link LauncherStreamBadge#isWanted()}.
 */
public final class RemotePlayBadge extends HBox {

    private static final String STREAM_LINE = "Remote Play";
    private static final String APP_LINE = "by PXPlay";

    // Distance between the badge and the bottom edge of the stream view.
    private static final int BOTTOM_MARGIN = 28;

    /**
     * Private so badges are created only through attachIfWanted.
     */
    private RemotePlayBadge() {
        getStyleClass().add("remotePlayBadge");
        setAlignment(Pos.CENTER_LEFT);
        // The badge must never swallow the stream view's mouse events.
        setMouseTransparent(true);
        // Show at the preferred size instead of stretching across the parent.
        setMaxWidth(Region.USE_PREF_SIZE);
        setMaxHeight(Region.USE_PREF_SIZE);
        // Logo first, so it sits left of the text lines.
        getChildren().addAll(logo(), lines());
    }

    /**
     * Attaches the badge at the bottom centre of the stream view when
     * {@link LauncherStreamBadge#isWanted()}. No-op otherwise or when the view is {@code null}.
     */
    public static void attachIfWanted(StackPane streamView) {
        if (streamView == null || !LauncherStreamBadge.isWanted()) {
            return;
        }
        // Each call adds a new badge, so calling it twice gives two badges; removeFrom removes all
        // of them.
        RemotePlayBadge badge = new RemotePlayBadge();
        StackPane.setAlignment(badge, Pos.BOTTOM_CENTER);
        StackPane.setMargin(badge, new Insets(0, 0, BOTTOM_MARGIN, 0));
        streamView.getChildren().add(badge);
    }

    /** Removes every badge from the stream view. */
    public static void removeFrom(StackPane streamView) {
        if (streamView == null) {
            return;
        }
        // Matches by type, so every attached badge goes regardless of how many were added.
        streamView.getChildren().removeIf(child -> child instanceof RemotePlayBadge);
    }

    private static Pane logo() {
        Pane logo = new Pane();
        logo.getStyleClass().add("remotePlayBadgeLogo");
        // macOS gets an extra style class on the logo.
        if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            logo.getStyleClass().add("remotePlayBadgeLogoMac");
        }
        return logo;
    }

    private static VBox lines() {
        Label streamLine = new Label(STREAM_LINE);
        streamLine.getStyleClass().add("remotePlayBadgeStreamLine");

        Label appLine = new Label(APP_LINE);
        appLine.getStyleClass().add("remotePlayBadgeAppLine");

        VBox lines = new VBox(streamLine, appLine);
        lines.getStyleClass().add("remotePlayBadgeLines");
        lines.setAlignment(Pos.CENTER_LEFT);
        return lines;
    }
}
