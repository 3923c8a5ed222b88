/*
 * Runs a single disconnect cooldown for one console at a time and exposes it as read-only
 * properties. startForConsole sets the console id and animates progress from 1 to 0 over the
 * timeout with a Timeline. A listener derives the whole seconds left from progress, and all state
 * is reset when the Timeline finishes. Starting again, for the same or another console, stops the
 * running countdown and restarts it from full. Calls made off the FX application thread are
 * re-posted with runLater, so state changes happen on that thread.
 */
package com.bellarex.psplay.ui.component;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Duration;

public final class DisconnectingConsoleManager {

    /**
     * Cooldown length used by the one-argument startForConsole.
     */
    public static final long DEFAULT_TIMEOUT_MS = 5000L;

    private static DisconnectingConsoleManager instance;

    private final StringProperty consoleId = new SimpleStringProperty("");
    private final IntegerProperty secondsRemaining = new SimpleIntegerProperty(0);
    private final DoubleProperty progress = new SimpleDoubleProperty(0);

    private Timeline timeline;
    /**
     * Timeout of the current countdown in seconds, read by the progress listener and by
     * getRemainingCooldownInMillis.
     */
    private double totalSeconds;

    private DisconnectingConsoleManager() {
        // Seconds left are rounded up and never drop below 1. Example: with 5 s total, progress
        // 0.43 gives ceil(2.15) = 3, and progress 0 still gives 1.
        progress.addListener((obs, oldVal, newVal) ->
            secondsRemaining.set(Math.max(1, (int) Math.ceil(newVal.doubleValue() * totalSeconds))));
    }

    public static DisconnectingConsoleManager getInstance() {
        if (instance == null) {
            instance = new DisconnectingConsoleManager();
        }
        return instance;
    }

    public ReadOnlyStringProperty consoleIdProperty() {
        return consoleId;
    }

    public ReadOnlyIntegerProperty secondsRemainingProperty() {
        return secondsRemaining;
    }

    public ReadOnlyDoubleProperty progressProperty() {
        return progress;
    }

    public String getConsoleId() {
        return consoleId.get();
    }

    public boolean isDisconnecting(String consoleId) {
        // A null or empty id never matches, so the empty idle value never counts as disconnecting.
        return consoleId != null && !consoleId.isEmpty() && consoleId.equals(this.consoleId.get());
    }

    public long getRemainingCooldownInMillis(String consoleId) {
        if (!isDisconnecting(consoleId)) {
            return 0L;
        }
        // Example: 5 s total at progress 0.5 gives 2500 ms.
        return Math.round(progress.get() * totalSeconds * 1000.0);
    }

    public void startForConsole(String consoleId) {
        startForConsole(consoleId, DEFAULT_TIMEOUT_MS);
    }

    public void startForConsole(String consoleId, long timeoutMs) {
        // Null or empty ids and non-positive timeouts are ignored, and any running countdown
        // continues.
        if (consoleId == null || consoleId.isEmpty() || timeoutMs <= 0) {
            return;
        }

        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> startForConsole(consoleId, timeoutMs));
            return;
        }

        // Stopping the old timeline first keeps its onFinished clear from resetting the new
        // countdown later. Stop does not fire onFinished.
        stopTimeline();

        // The total is set before progress, so the listener already uses it. Example: 5000 ms
        // gives 5.0 s, and progress 1.0 then shows 5 seconds.
        totalSeconds = timeoutMs / 1000.0;
        this.consoleId.set(consoleId);
        progress.set(1.0);

        Timeline countdown = new Timeline(
            new KeyFrame(Duration.ZERO, new KeyValue(progress, 1.0, Interpolator.LINEAR)),
            new KeyFrame(Duration.millis(timeoutMs), new KeyValue(progress, 0.0, Interpolator.LINEAR))
        );
        // When the countdown finishes, clear runs on the FX thread.
        countdown.setOnFinished(event -> clear());
        timeline = countdown;
        countdown.play();
    }

    private void stopTimeline() {
        if (timeline != null) {
            timeline.stop();
            timeline = null;
        }
    }

    private void clear() {
        stopTimeline();
        consoleId.set("");
        progress.set(0.0);
        // This is set last because resetting progress to 0 makes the listener write 1.
        secondsRemaining.set(0);
    }
}
