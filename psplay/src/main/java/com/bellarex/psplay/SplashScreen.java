/*
 * JavaFX preloader that shows a borderless splash window while the main application starts. init
 * picks a dark or light palette and builds the whole scene, and start only attaches that scene to
 * the preloader stage and shows it. The splash stays up until the main application sends a
 * SplashScreenNotification carrying its own stage. That stage is then revealed and the splash
 * hidden.
 */
package com.bellarex.psplay;

import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.enumeration.Theme;
import com.bellarex.psplay.util.AppUtil;
import com.bellarex.streamutils.macos.MacOSThemeManager;
import com.bellarex.streamutils.windows.WindowsThemeManager;

import java.util.Objects;

import javafx.application.Preloader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.jetbrains.annotations.NotNull;

import oshi.PlatformEnum;

public class SplashScreen extends Preloader {

    /**
     * Kept from start so that handleApplicationNotification can hide it later.
     */
    private Stage preloaderStage;

    /**
     * Built in init and used in start, which relies on init having run first.
     */
    private Scene scene;

    @Override
    public void init() throws Exception {

        // Dark mode follows the operating-system theme on macOS and Windows and the app theme
        // preference on Linux. Any other platform gets the light palette.
        boolean darkMode = false;
        if(PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
            darkMode = MacOSThemeManager.isDarkMode();
        } else if(PlatformEnum.WINDOWS.equals(Main.CURRENT_PLATFORM)) {
            darkMode = WindowsThemeManager.isDarkMode();
        } else if(PlatformEnum.LINUX.equals(Main.CURRENT_PLATFORM)) {
            Theme appTheme = PreferenceManager.getInstance().getAppTheme();

            if(Objects.equals(appTheme, Theme.DARK)) {
                darkMode = true;
            }
        }

        StackPane rootSplashScreen = new StackPane();
        // The image is loaded relative to Main's package. If it is missing, requireNonNull throws
        // and init fails.
        Image splashImage = new Image(Objects.requireNonNull(Main.class
                .getResourceAsStream("image/splash_screen_no_background.png")));

        ImageView imageView = new ImageView(splashImage);
        rootSplashScreen.getChildren().add(imageView);

        if(darkMode) {
            rootSplashScreen.setStyle("-fx-background-color: linear-gradient(to bottom, #121416 0%, #121416 35%, #2b2b2b 100%);");
        } else {
            rootSplashScreen.setStyle("-fx-background-color: linear-gradient(to bottom, #003ea5 0%, #003ea5 35%, #007ce6 100%);");
        }

        // Capped at the image size and centered by the StackPane, so its bottom row, which holds
        // the version label, lines up with the image's bottom edge.
        BorderPane contentContainer = new BorderPane();
        contentContainer.setMaxSize(splashImage.getWidth(), splashImage.getHeight());
        rootSplashScreen.getChildren().add(contentContainer);

        HBox versionLabelContainer = new HBox();
        versionLabelContainer.setAlignment(Pos.CENTER_RIGHT);
        versionLabelContainer.setPrefHeight(40.0);
        versionLabelContainer.setPadding(new Insets(0.0, 24.0, 0.0, 0.0));

        // The label text comes from the localization key demoVersion, in light grey on dark and
        // white on light.
        Label versionLabel =  new Label(LocalizationManager.getString("demoVersion"));

        if(darkMode) {
            versionLabel.setTextFill(Color.rgb(230, 230, 230));
        } else {
            versionLabel.setTextFill(Color.WHITE);
        }

        versionLabel.setFont(Font.font(null, FontWeight.NORMAL, 18));
        versionLabelContainer.getChildren().add(versionLabel);

        contentContainer.setBottom(versionLabelContainer);

        // The window takes the image's size, and the scene fill behind the gradient follows the
        // same palette.
        scene = new Scene(rootSplashScreen, splashImage.getWidth(), splashImage.getHeight());
        if (darkMode) {
            scene.setFill(Color.rgb(28, 28, 30));
        } else {
            scene.setFill(Color.rgb(0, 62, 165));
        }
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        preloaderStage = primaryStage;

        preloaderStage.setScene(scene);
        preloaderStage.initStyle(StageStyle.UNDECORATED);

        // In a game mode session the stage is left resizable.
        if(!Main.isGameModeSession()) {
            preloaderStage.setResizable(false);
        }

        AppUtil.setAppIconToStage(preloaderStage);

        preloaderStage.show();
    }

    @Override
    public void handleApplicationNotification(PreloaderNotification info) {
        // Only this notification type is acted on. On macOS the main stage is made fully opaque
        // rather than shown, and elsewhere it is shown; in both cases the splash is then hidden.
        if (info instanceof SplashScreenNotification splashScreenNotification) {
            if (PlatformEnum.MACOS.equals(Main.CURRENT_PLATFORM)) {
                splashScreenNotification.mainStage.setOpacity(1.0);
            } else {
                splashScreenNotification.mainStage.show();
            }
            preloaderStage.hide();
        }
    }

    /**
     * Left empty, so no lifecycle state change hides the splash; only the notification above does.
     */
    @Override
    public void handleStateChangeNotification(StateChangeNotification info) {

    }

    public static class SplashScreenNotification implements PreloaderNotification {

        /**
         * The main application's stage, which the preloader reveals when it receives this
         * notification.
         */
        private final Stage mainStage;

        public SplashScreenNotification(@NotNull Stage mainStage) {
            this.mainStage = mainStage;
        }
    }
}
