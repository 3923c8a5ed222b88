/*
 * A JavaFX overlay box that shows a localized toast message, slides it into place and closes it
 * after two seconds. The constructor loads the FXML with this object as root and code-behind,
 * which runs initialize and links the label to the view model's toast data. Show starts the
 * fade-in, the slide-up and the hide timer; when the timer ends it asks the overlay manager to
 * hide the toast. Hide fades the box out and resets the slide offset for the next show.
 */
package com.bellarex.psplay.ui.view.toast;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.ui.overlay.OverlayElement;
import com.bellarex.psplay.ui.overlay.OverlayManager;
import com.bellarex.psplay.ui.overlay.OverlayType;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class ToastView extends VBox implements FxmlView<ToastViewModel>, Initializable, OverlayElement {

    /**
     * Its constructor registers it with the trampoline, so toast data published before this view
     * exists is not seen here.
     */
    private final ToastViewModel toastViewModel = new ToastViewModel();

    @FXML
    VBox toastMessage;

    @FXML
    Label toastMessageLabel;

    /**
     * The pending two-second countdown, or null when none is running.
     */
    private PauseTransition hideTransition;

    public ToastView() {
        FluentViewLoader.fxmlView(ToastView.class)
                .viewModel(toastViewModel)
                .codeBehind(this)
                .root(this)
                .resourceBundle(LocalizationManager.getResourceBundle())
                .load();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initToastDataListener();
        initDisposeListener();
    }

    @Override
    public void show() {
        setVisible(true);
        setDisable(false);

        playFadeInAnimation();
        playToastMessageAnimation();
        // Stops any running countdown and starts a new one, so showing again while visible gives a
        // full two seconds from now.
        triggerHideTimer();
    }

    @Override
    public void hide() {
        setDisable(true);

        playFadeOutAnimation();
    }

    @Override
    public void enable() {
        setDisable(false);
    }

    @Override
    public void disable() {
        setDisable(true);
    }


    private void playFadeInAnimation() {
        FadeTransition fadeTransition = new FadeTransition(Duration.millis(150), this);
        fadeTransition.setFromValue(0);
        fadeTransition.setToValue(1);
        fadeTransition.play();
    }

    private void playFadeOutAnimation() {
        FadeTransition fadeTransition = new FadeTransition(Duration.millis(50), this);
        fadeTransition.setFromValue(1);
        fadeTransition.setToValue(0);
        fadeTransition.setOnFinished(event -> {
            setVisible(false);

            //reset toast message position so that animation starts at the box bottom
            Platform.runLater(() -> {
                toastMessage.setTranslateY(toastMessage.getHeight());
            });
        });
        fadeTransition.play();
    }

    private void playToastMessageAnimation() {
        // Create a timeline to animate the box movement
        Duration duration = Duration.millis(250);
        Timeline timeline = new Timeline();
        // Moves translateY from its current value to 0 over 250 ms; because hide sets the offset
        // to the box height, the message rises from the bottom to its resting place.
        KeyFrame endKeyFrame = new KeyFrame(duration, new KeyValue(toastMessage.translateYProperty(), 0));
        timeline.getKeyFrames().add(endKeyFrame);

        // Play the animation
        timeline.play();
    }

    private void triggerHideTimer() {
        closeHideTimer();

        hideTransition = new PauseTransition(Duration.millis(2000));
        hideTransition.setOnFinished(event -> {
            // With no toast data yet, the view model answers true, so the UI overlay is hidden as
            // well.
            if (toastViewModel.shouldHideUiView())
                OverlayManager.getInstance().hideOverlay(OverlayType.UI);
            // Hides the toast overlay only while the manager still reports it as visible.
            if (OverlayManager.getInstance().isOverlayVisible(OverlayType.TOAST))
                OverlayManager.getInstance().hideOverlay(OverlayType.TOAST);
        });

        hideTransition.play();
    }

    private void closeHideTimer() {
        PauseTransition currentHideTimer = hideTransition;

        if (currentHideTimer != null) {
            currentHideTimer.stop();
            hideTransition = null;
        }
    }

    private void initToastDataListener() {
        toastViewModel.toastDataProperty().addListener((observable, oldValue, newValue) -> {
            // A null value leaves the label showing its previous text.
            if (newValue == null)
                return;

            toastMessageLabel.setText(LocalizationManager.getString(newValue.toastMessageKey()));
        });
    }

    private void initDisposeListener() {
        // When the main window is asked to close, a pending countdown is stopped so its handler
        // does not run; this replaces any close handler set on that stage before.
        Main.getMainStage().setOnCloseRequest(event -> {
            closeHideTimer();
        });
    }
}
