/*
 * Shows a node by fading it in, holding it fully visible for a set time, then fading it out and
 * hiding it. start() first calls stop() to reset the node, then chains fade-in, pause and fade-out
 * through finish handlers. stop() halts whichever transitions exist and hides the node at once.
 * Each run builds new transitions, so the fields always hold the latest ones.
 */
package com.bellarex.psplay.animation;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.scene.Node;
import javafx.util.Duration;

public class FadeVisibilityHandler {

    private final Node target;
    private final Duration fadeDuration;
    private final Duration visibleDuration;

    private FadeTransition fadeIn;
    private FadeTransition fadeOut;
    private PauseTransition visiblePause;

    public FadeVisibilityHandler(Node target, Duration fadeDuration, Duration visibleDuration) {
        this.target = target;
        this.fadeDuration = fadeDuration;
        this.visibleDuration = visibleDuration;
    }

    public void start() {
        // Stopping first means a restart partway through halts the old transitions before new ones
        // are built.
        stop();
        
        target.setOpacity(0.0);
        target.setVisible(true);

        fadeIn = new FadeTransition(fadeDuration, target);
        fadeIn.setFromValue(0.0);
        fadeIn.setToValue(1.0);
        fadeIn.setOnFinished(e -> {
            visiblePause = new PauseTransition(visibleDuration);
            visiblePause.setOnFinished(ev -> fadeOut());
            visiblePause.play();
        });
        fadeIn.play();
    }

    public void stop() {
        if (fadeIn != null) {
            fadeIn.stop();
        }
        if (fadeOut != null) {
            fadeOut.stop();
        }
        if (visiblePause != null) {
            visiblePause.stop();
        }
        target.setOpacity(0.0);
        target.setVisible(false);
    }

    private void fadeOut() {
        fadeOut = new FadeTransition(fadeDuration, target);
        fadeOut.setFromValue(1.0);
        fadeOut.setToValue(0.0);
        // Visibility is cleared only after the fade ends, so the node stays visible while it fades
        // out.
        fadeOut.setOnFinished(e -> target.setVisible(false));
        fadeOut.play();
    }

}
