/*
 * Shows a circular avatar image for an account, with a person icon shown while loading, when the
 * URL is blank, or when loading fails. showAvatar ignores a repeat of the current account and URL,
 * bumps a generation counter, then loads from AvatarCache directly or through a daemon thread that
 * returns to the FX thread via Platform.runLater. Every callback compares its captured generation
 * with requestGeneration, so results of superseded requests are dropped. On failure releaseRequest
 * forgets the current account and URL so the same call can retry.
 */
package com.bellarex.psplay.ui.component;

import com.bellarex.psplay.util.AvatarCache;

import java.nio.file.Path;
import java.util.Objects;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;

public class ProfileAvatar extends StackPane {

    private static final String STYLE_CLASS = "profileAvatar";
    private static final String STYLE_CLASS_PERSON_ICON = "profileAvatarPerson";

    private final ImageView imageView;
    private final Pane personIcon;
    /**
     * Incremented once per accepted request; for example, request A gets 1 and request B gets 2,
     * so A's late result sees 1 != 2 and is discarded.
     */
    private int requestGeneration = 0;
    /**
     * Account 0 with a null URL means nothing is requested, so showAvatar(0, null) on a new
     * instance returns at once with the icon already visible.
     */
    private long requestedAccountId = 0;
    private String requestedAvatarUrl;

    public ProfileAvatar(double size) {
        getStyleClass().add(STYLE_CLASS);
        setMinSize(size, size);
        setPrefSize(size, size);
        setMaxSize(size, size);

        // Icon is 62% of the avatar size, rounded; size 40 gives 24.8, rounded to 25.
        double iconSize = Math.round(size * 0.62);
        personIcon = new Pane();
        personIcon.getStyleClass().add(STYLE_CLASS_PERSON_ICON);
        personIcon.setMinSize(iconSize, iconSize);
        personIcon.setPrefSize(iconSize, iconSize);
        personIcon.setMaxSize(iconSize, iconSize);

        imageView = new ImageView();
        imageView.setFitWidth(size);
        imageView.setFitHeight(size);
        imageView.setPreserveRatio(false);
        imageView.setSmooth(true);
        // Circle centered in the square with radius size/2 crops the image to a disc.
        imageView.setClip(new Circle(size / 2, size / 2, size / 2));
        imageView.setVisible(false);

        getChildren().addAll(personIcon, imageView);
    }

    public void showAvatar(long accountId, String avatarUrl) {
        if (accountId == requestedAccountId) {
            if (Objects.equals(avatarUrl, requestedAvatarUrl)) {
                return;
            }
        }
        requestedAccountId = accountId;
        requestedAvatarUrl = avatarUrl;
        int generation = ++requestGeneration;

        // Fallback is shown immediately so the previous account's picture never stays up while the
        // new one loads.
        showFallbackIcon();

        // A blank URL is still remembered, so repeating the same call is a no-op.
        if (avatarUrl == null || avatarUrl.isBlank()) {
            return;
        }

        Path cachedAvatar = AvatarCache.getCachedAvatarIfPresent(accountId, avatarUrl);
        if (cachedAvatar != null) {
            applyImageFile(cachedAvatar, generation);
            return;
        }

        // The cache lookup runs on a daemon thread to keep the FX thread free; being a daemon, it
        // does not keep the JVM alive.
        Thread downloadThread = new Thread(() -> {
            Path cacheFile = AvatarCache.getCachedAvatar(accountId, avatarUrl);
            if (cacheFile == null) {
                Platform.runLater(() -> releaseRequest(generation));
                return;
            }
            Platform.runLater(() -> applyImageFile(cacheFile, generation));
        });
        downloadThread.setDaemon(true);
        downloadThread.start();
    }

    private void applyImageFile(Path imageFile, int generation) {
        if (generation != requestGeneration) {
            return;
        }
        // Loading in the background means progress and error may change later; the listeners cover
        // later completion.
        Image image = new Image(imageFile.toUri().toString(), true);
        image.errorProperty().addListener((obs, oldVal, isBroken) -> {
            if (isBroken && generation == requestGeneration) {
                showFallbackIcon();
                releaseRequest(generation);
            }
        });
        image.progressProperty().addListener((obs, oldVal, progress) -> {
            if (progress.doubleValue() >= 1 && !image.isError() && generation == requestGeneration) {
                showImage(image);
            }
        });
        // Listeners only fire on changes, so an image already finished or failed at construction
        // is handled here.
        if (image.getProgress() >= 1 && !image.isError()) {
            showImage(image);
        } else if (image.isError()) {
            showFallbackIcon();
            releaseRequest(generation);
        }
    }

    private void releaseRequest(int generation) {
        if (generation != requestGeneration) {
            return;
        }
        // Clearing these lets an identical showAvatar call retry instead of being treated as a
        // duplicate.
        requestedAccountId = 0;
        requestedAvatarUrl = null;
    }

    private void showImage(Image image) {
        imageView.setImage(image);
        imageView.setVisible(true);
        personIcon.setVisible(false);
    }

    private void showFallbackIcon() {
        imageView.setVisible(false);
        imageView.setImage(null);
        personIcon.setVisible(true);
    }
}
