package com.bellarex.psplay.ui.view.setting;

import static com.bellarex.psplay.PSPlayTestSupport.field;
import static com.bellarex.psplay.PSPlayTestSupport.onFxThread;
import static com.bellarex.psplay.PSPlayTestSupport.setStatic;
import static com.bellarex.psplay.PSPlayTestSupport.useBaseFolder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.PSPlayTestSupport;
import com.bellarex.psplay.localization.LocalizationManager;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.RemotePreferenceModel;
import com.bellarex.psplay.preference.enumeration.KeyboardGamepadKey;
import com.bellarex.psplay.preference.enumeration.Language;
import com.bellarex.psplay.ui.component.DropDownBox;
import com.bellarex.psplay.ui.view.setting.streaming.StreamingSettingsView;
import com.bellarex.psplay.ui.view.setting.ui.UISettingsView;
import com.bellarex.psplay.ui.stage.StageManager;
import com.bellarex.streamutils.StreamUtilsManager;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opens the settings screen in a window (under Xvfb in CI), opens each page through its menu entry
 * the way SettingView does when the entry takes focus, changes one setting through its control on
 * that page and checks that PreferenceManager then holds the new value.
 */
class SettingViewTest {

    @TempDir
    static Path appDir;

    /**
     * Runs once, before the JavaFX toolkit starts, so no view reads preferences or calls native
     * code from the wrong folder.
     */
    @BeforeAll
    static void startToolkit() throws Exception {
        // The program's data folder (prefs.json) and the legacy java.util.prefs root point into
        // the temporary folder, so the test touches none of the user's settings.
        useBaseFolder(appDir);
        // As Launcher does before Main starts: the pages call into the native helper library.
        StreamUtilsManager.setupWithTemporaryFolder();

        PSPlayTestSupport.startToolkit();
        // checkAllPages closes its stage; with implicit exit on, closing the last window would
        // shut down the JavaFX runtime, and the other test could not use it.
        Platform.setImplicitExit(false);
    }

    /**
     * name labels a failed assertion; changeIsStored gets the one visible page node and returns
     * whether the changed value reached the preferences.
     */
    private record Page(String name, HBox menuEntry, Predicate<Node> changeIsStored) {
    }

    @Test
    void eachPageStoresTheSettingChangedThroughItsControl() throws Exception {
        // Stage, scene and control work must run on the JavaFX application thread, so the whole
        // walk through the pages runs there.
        onFxThread(() -> {
            checkAllPages();
            return null;
        }, 60);
    }

    /**
     * Russian chosen on the interface page is read at the next start (a new LocalizationManager): the page then shows
     * the texts of the Russian bundle, not the English root bundle, and the streaming page still hides the manual
     * bitrate when the translated "Auto" is chosen (it compares the shown text with "auto").
     */
    @Test
    @SuppressWarnings("unchecked")
    void theChosenLanguageIsTheOneTheViewsReadAfterARestart() throws Exception {
        // The finally block restores the automatic language and drops the cached manager, so tests
        // run later read the English texts whatever the order.
        try {
            Node[] shown = onFxThread(() -> {
                UISettingsView page = new UISettingsView(new HBox());
                ((DropDownBox<String>) field(UISettingsView.class, "comboBoxLanguage").get(page))
                        .setValue(LocalizationManager.getString("languageRu"));
                // Clearing the singleton stands for the restart: the next lookup builds a new
                // LocalizationManager, which reads the language just stored.
                setStatic(LocalizationManager.class, "instance", null);
                StreamingSettingsView streaming = new StreamingSettingsView(new HBox());
                DropDownBox<String> bitrate = (DropDownBox<String>) field(StreamingSettingsView.class, "comboBoxBitrate").get(streaming);
                // Manual first, then Auto, so choosing Auto is a real change of value even if Auto
                // was already selected, and the page reacts to it.
                bitrate.setValue(LocalizationManager.getString("bitrateManual"));
                bitrate.setValue(LocalizationManager.getString("bitrateAuto"));
                // The header is read from a new UISettingsView, built after the reset, so its text
                // comes from the new manager and not from the first page.
                return new Node[]{(Node) field(UISettingsView.class, "headerLabel").get(new UISettingsView(new HBox())),
                        (Node) field(StreamingSettingsView.class, "bitrateManualSection").get(streaming)};
            });
            // The stored value is checked here, off the JavaFX thread, after onFxThread has
            // returned what the views showed.
            assertEquals(Language.RU, PreferenceManager.getInstance().getAppLanguage());
            assertEquals("Интерфейс", ((Label) shown[0]).getText());
            assertFalse(shown[1].isVisible());
        } finally {
            PreferenceManager.getInstance().updateLanguage(Language.AUTO);
            setStatic(LocalizationManager.class, "instance", null);
        }
    }

    private void checkAllPages() throws Exception {
        // Main puts the settings screen into its root view and hands the stage to StageManager
        // before any view exists; the gamepad and keyboard pages read both through StageManager.
        StackPane rootView = new StackPane();
        Stage stage = new Stage();
        stage.setScene(new Scene(rootView, 1280, 720));
        Main main = new Main();
        // Main is not started, so its root view field is set directly; StageManager reads it from
        // there.
        field(Main.class, "rootView").set(main, rootView);
        StageManager.getInstance().initialize(stage, main);
        SettingView settingView = new SettingView();
        rootView.getChildren().add(settingView);
        stage.show();
        // The pages open when their menu entry takes focus, so the window itself has to be shown
        // and focused first.
        stage.requestFocus();

        RemotePreferenceModel prefs = PreferenceManager.getInstance().getRemotePreferenceModel();
        // Each page is tied to one setting whose stored value the page can change through a single
        // control.
        List<Page> pages = List.of(
                new Page("streaming", settingView.buttonStreamingSettings, toggle("checkboxHotkeyClose", prefs::getEndStreamShortcut)),
                new Page("video", settingView.buttonVideoSettings, toggle("checkboxErrorConcealment", prefs::isErrorConcealmentEnabled)),
                new Page("audio", settingView.buttonAudioSettings, toggle("checkboxMicEnabledOnStart", prefs::isMicEnabledOnStart)),
                new Page("gamepad", settingView.buttonGamepadSettings, toggle("checkboxRumble", prefs::isRumbleEnabled)),
                new Page("keyboard", settingView.buttonKeyboardSettings, SettingViewTest::mapCircleToZ),
                new Page("ui", settingView.buttonUISettings, toggle("checkboxShowMic", prefs::getShowMicrophoneButton)),
                new Page("experimental", settingView.buttonExperimentalSettings, toggle("checkboxRequestKeyFrame", prefs::getAlwaysRequestKeyFrame)),
                new Page("logging", settingView.buttonLoggingSettings, toggle("checkboxVerboseLogging", prefs::isVerboseLoggingEnabled)));

        // The pages are visited in turn without resetting anything, so each focus change has to
        // hide the previous page.
        for (Page page : pages) {
            page.menuEntry().requestFocus();
            // Exactly one page may be visible after a focus change; none or two would mean the
            // entry did not switch the page.
            List<Node> shown = settingView.specificSettingsContainer.getChildren().stream().filter(Node::isVisible).toList();
            assertEquals(1, shown.size(), page.name());
            assertTrue(page.changeIsStored().test(shown.get(0)), page.name());
        }
        stage.close();
    }

    private static Predicate<Node> toggle(String checkBoxId, BooleanSupplier stored) {
        return page -> {
            // lookup takes a CSS selector, hence the "#" before the id; a missing id gives null
            // and the cast or fire then fails the test.
            CheckBox checkBox = (CheckBox) page.lookup("#" + checkBoxId);
            checkBox.fire();
            // fire flips the box whatever its state was, so the test passes from any starting
            // preferences as long as the stored value follows the box.
            return checkBox.isSelected() == stored.getAsBoolean();
        };
    }

    /**
     * ENTER on a key field starts the capture; the next key pressed anywhere is taken by the
     * filter the page put on the root view.
     */
    private static boolean mapCircleToZ(Node page) {
        Node circleField = page.lookup("#textFieldCircle");
        // The four false flags are shift, control, alt and meta; character and text are empty for
        // ENTER.
        Event.fireEvent(circleField, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        // Sent to the field like the first event; a filter on an ancestor sees it first, in the
        // capturing phase, so the root view's filter takes it.
        Event.fireEvent(circleField, new KeyEvent(KeyEvent.KEY_PRESSED, "z", "z", KeyCode.Z, false, false, false, false));
        return PreferenceManager.getInstance().getKeyboardPreferenceModel()
                .getMappingValue(KeyboardGamepadKey.CIRCLE).getKeyCode() == KeyCode.Z;
    }
}
