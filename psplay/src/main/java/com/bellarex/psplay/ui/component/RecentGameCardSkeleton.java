/*
 * Shows a loading placeholder laid out like a recent game card: an artwork square plus title and
 * meta bars, with their look supplied by style classes. The whole node pulses in opacity from
 * construction onward. applyTileWidth sizes the blocks, and dispose stops the pulse.
 */
package com.bellarex.psplay.ui.component;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.geometry.Pos;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class RecentGameCardSkeleton extends VBox {

    private static final Duration PULSE_DURATION = Duration.millis(900);
    private static final double PULSE_MIN_OPACITY = 0.35;

    private static final double TITLE_BLOCK_WIDTH_FACTOR = 0.75;
    private static final double META_BLOCK_WIDTH_FACTOR = 0.45;

    /**
     * This is the same 3 inset as RecentGameCard's border width, so the skeleton's artwork lines
     * up with the real card's.
     */
    private static final double PADDING = 3;

    private final Region artworkBlock = new Region();
    private final Region titleBlock = new Region();
    private final Region metaBlock = new Region();

    private final Timeline pulseAnimation;

    public RecentGameCardSkeleton() {
        initLayout();
        pulseAnimation = createAndPlayPulseAnimation();
    }

    public void applyTileWidth(double tileWidth) {
        // For example, a tileWidth of 200 gives a 194 square, a 145.5 wide title bar and an 87.3
        // wide meta bar.
        double artworkSize = Math.max(0, tileWidth - (PADDING * 2));
        artworkBlock.setMinSize(artworkSize, artworkSize);
        artworkBlock.setPrefSize(artworkSize, artworkSize);
        artworkBlock.setMaxSize(artworkSize, artworkSize);

        titleBlock.setMaxWidth(artworkSize * TITLE_BLOCK_WIDTH_FACTOR);
        metaBlock.setMaxWidth(artworkSize * META_BLOCK_WIDTH_FACTOR);
    }

    /**
     * The pulse repeats indefinitely, so it keeps running until this is called when the skeleton
     * is discarded.
     */
    public void dispose() {
        pulseAnimation.stop();
    }

    private Timeline createAndPlayPulseAnimation() {
        // There is one key frame, going from the starting opacity of 1 down to 0.35. With
        // auto-reverse this makes a 1 to 0.35 to 1 cycle every 1.8 seconds.
        Timeline timeline = new Timeline(new KeyFrame(PULSE_DURATION,
                new KeyValue(opacityProperty(), PULSE_MIN_OPACITY, Interpolator.EASE_BOTH)
        ));
        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.setAutoReverse(true);
        timeline.play();
        return timeline;
    }

    private void initLayout() {
        getStyleClass().add("recentGameCardSkeleton");
        setAlignment(Pos.TOP_LEFT);

        artworkBlock.getStyleClass().addAll("recentGameCardSkeletonBlock", "artwork");
        titleBlock.getStyleClass().addAll("recentGameCardSkeletonBlock", "title");
        metaBlock.getStyleClass().addAll("recentGameCardSkeletonBlock", "meta");

        VBox textContainer = new VBox(titleBlock, metaBlock);
        textContainer.getStyleClass().add("recentGameCardTexts");

        getChildren().addAll(artworkBlock, textContainer);
    }
}
