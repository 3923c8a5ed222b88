/*
 * Checks, under a running JavaFX toolkit, that the main window's views build non-empty scene
 * graphs and that the home screen's console cards follow the saved registrations and profile
 * changes. All cases share one preferences folder and the PreferenceManager singleton, so what one
 * case saves is still there in the next. Some cases remove what they added, and the last one
 * compares only its own two cards. Every touch of a view or of the preferences goes through
 * onFxThread. An empty onFxThread call then serves as a wait for work that the code queued on the
 * FX thread before it.
 */
package com.bellarex.psplay.ui.view.home;

import static com.bellarex.psplay.PSPlayTestSupport.onFxThread;
import static com.bellarex.psplay.PSPlayTestSupport.setStatic;
import static com.bellarex.psplay.PSPlayTestSupport.showInWindow;
import static com.bellarex.psplay.PSPlayTestSupport.useBaseFolder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.bellarex.psplay.Main;
import com.bellarex.psplay.PSPlayTestSupport;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.ProfileSelectionManager;
import com.bellarex.psplay.preference.TokenModel;
import com.bellarex.psplay.ui.component.ConsoleButton;
import com.bellarex.psplay.ui.view.about.AboutView;
import com.bellarex.psplay.ui.view.dialog.DialogView;
import com.bellarex.psplay.ui.view.editprofiles.EditProfilesViewModel;
import com.bellarex.psplay.ui.view.loading.LoadingView;
import com.bellarex.psplay.ui.view.menu.MenuView;
import com.bellarex.psplay.ui.view.toast.ToastView;
import com.bellarex.remoteplay.registration.PSRegistrationModel;

import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The main window's views load their FXML under the real toolkit (run under Xvfb), built as Main builds them.
 */
class MainWindowViewsTest {

    /**
     * JUnit creates one static temporary folder for the whole class, so every case reads and
     * writes the same preference files.
     */
    @TempDir
    static Path appDataDir;

    /**
     * The base folder has to be set before the toolkit starts and before any view asks
     * PreferenceManager for its instance, or preferences would be read from elsewhere.
     */
    @BeforeAll
    static void startToolkit() throws Exception {
        // Preferences go to a temporary folder, as Launcher would set it, not to the user's folders.
        useBaseFolder(appDataDir);

        PSPlayTestSupport.startToolkit();
        // Without this, JavaFX shuts its runtime down when the last window closes, and the later
        // cases could not open new stages.
        Platform.setImplicitExit(false);
        // Main.start keeps its stage for the views that listen to it
        onFxThread(() -> setStatic(Main.class, "MAIN_STAGE", new Stage()));
    }

    @Test
    void mainWindowViewsLoadTheirFxml() throws Exception {
        // The views are constructed on the FX thread because they load FXML and create controls
        // there.
        List<Parent> views = onFxThread(() -> List.of(new HomeView(), new MenuView(), new DialogView(),
                new LoadingView(), new ToastView(), new AboutView()));

        // All views are put into one new stage and shown before their children are checked.
        onFxThread(() -> showInWindow(new Stage(), views));
        for (Parent view : views) {
            // The view's simple class name is the failure message, so a failing assertion names
            // the view that loaded nothing.
            assertFalse(view.getChildrenUnmodifiable().isEmpty(), view.getClass().getSimpleName());
        }
    }

    @Test
    void homeScreenListsTheRegisteredConsoles() throws Exception {
        // Both consoles are saved under account 1234, one as PS5 and one not, before the home
        // screen is built, so it must list them when it is created.
        PreferenceManager preferenceManager = onFxThread(PreferenceManager::getInstance);
        onFxThread(() -> {
            preferenceManager.saveRemotePlayProfilePreference(new PSRegistrationModel("Living room", "PS5",
                    "a1b2c3d4e5f6", "player", 1234L, "0a0b0c0d", "11223344", "127.0.0.2", true));
            preferenceManager.saveRemotePlayProfilePreference(new PSRegistrationModel("Bedroom", "PS4",
                    "0f1e2d3c4b5a", "player", 1234L, "0e0f1011", "55667788", "127.0.0.3", false));
            return null;
        });

        HomeView homeView = onFxThread(HomeView::new);
        onFxThread(() -> showInWindow(new Stage(), List.of(homeView)));

        // The style-class lookup may also match nodes that are not ConsoleButtons, so the stream
        // keeps only ConsoleButton instances and reads each card's nickname.
        List<String> consoleNames = onFxThread(() -> homeView.lookupAll(".consoleButton").stream()
                .filter(ConsoleButton.class::isInstance)
                .map(node -> ((ConsoleButton) node).getPSRegistrationModel().getNickname())
                .toList());
        // The exact list requires exactly these two cards, in the order they were saved.
        assertEquals(List.of("Living room", "Bedroom"), consoleNames);
    }

    @Test
    void deletingTheOfflineProfileShowsTheRemainingProfileAndItsConsoles() throws Exception {
        // Alice gets a saved token and owns Den; Attic belongs to account 7002, which has no
        // token, and the offline profile is selected before the home screen is built.
        long alice = 7001L;
        HomeView homeView = onFxThread(() -> {
            PreferenceManager preferenceManager = PreferenceManager.getInstance();
            preferenceManager.saveOrUpdateTokenInfo(new TokenModel.TokenInfo(alice, "alice", "access", "refresh",
                    "https://profile/alice", System.currentTimeMillis()));
            preferenceManager.saveRemotePlayProfilePreference(new PSRegistrationModel("Den", "PS5",
                    "a0b17f000001", "alice", alice, "0a0b0c0d", "11223344", "127.0.0.1", true));
            preferenceManager.saveRemotePlayProfilePreference(new PSRegistrationModel("Attic", "PS4",
                    "a0b17f000002", "", 7002L, "0e0f1011", "55667788", "127.0.0.2", false));
            ProfileSelectionManager.getInstance().selectProfile(ProfileSelectionManager.OFFLINE_PROFILE_ACCOUNT_ID);
            return new HomeView();
        });
        onFxThread(() -> showInWindow(new Stage(), List.of(homeView)));

        // Edit profiles -> "Offline profile" -> Delete profile -> Yes, after a garbage collection as any running program has.
        System.gc();
        onFxThread(() -> {
            new EditProfilesViewModel().deleteOfflineRegistrationsProfile();
            return null;
        });
        // Waits for the profile change and the rebuild that the deletion queued, so the lookups
        // below see the rebuilt screen.
        onFxThread(() -> null); // the profile change, then the home screen's rebuild, run later on the FX thread
        // After Attic's profile is gone, the chip switches to alice and only her console Den
        // remains as a card.
        assertEquals("alice", onFxThread(() -> ((Label) homeView.lookup(".profileChipLabel")).getText()));
        assertEquals(List.of("Den"), onFxThread(() -> homeView.lookupAll(".consoleButton").stream()
                .filter(ConsoleButton.class::isInstance)
                .map(node -> ((ConsoleButton) node).getPSRegistrationModel().getNickname())
                .toList()));
        onFxThread(() -> { // leaves the other cases no profile
            new EditProfilesViewModel().deleteProfile(alice);
            return null;
        });
    }

    /** Each console saved while the home screen shows gets its card, also two saved in one turn. */
    @Test
    void consolesSavedWhileTheHomeScreenShowsGetTheirCards() throws Exception {
        // The home screen is shown before the consoles are saved, so their cards can only appear
        // through its reaction to the saves.
        HomeView homeView = onFxThread(HomeView::new);
        onFxThread(() -> showInWindow(new Stage(), List.of(homeView)));
        PreferenceManager preferenceManager = onFxThread(PreferenceManager::getInstance);
        onFxThread(() -> {
            preferenceManager.saveRemotePlayProfilePreference(new PSRegistrationModel("Study", "PS5",
                    "a1b2c3d4e5f7", "player", 1234L, "0a0b0c0d", "11223344", "127.0.0.4", true));
            preferenceManager.saveRemotePlayProfilePreference(new PSRegistrationModel("Garage", "PS4",
                    "0f1e2d3c4b5b", "player", 1234L, "0e0f1011", "55667788", "127.0.0.5", false));
            return null;
        });
        onFxThread(() -> null); // the cards are added later on the FX thread
        // The names are read before the cleanup below, so removing the consoles does not change
        // what is asserted.
        List<String> consoleNames = onFxThread(() -> homeView.lookupAll(".consoleButton").stream()
                .filter(ConsoleButton.class::isInstance)
                .map(node -> ((ConsoleButton) node).getPSRegistrationModel().getNickname())
                .toList());
        onFxThread(() -> { // leaves the other cases the consoles they had
            // The higher index is deleted first so the lower one still points at the intended
            // entry: with 5 consoles, deleting 4 then 3 removes Garage and Study, while deleting 3
            // first would shift Garage to 3 and then remove a different console.
            int size = preferenceManager.getPsRegistrationModels().size();
            preferenceManager.deleteRemotePlayProfilePreference(size - 1);
            preferenceManager.deleteRemotePlayProfilePreference(size - 2);
            return null;
        });
        // Only the last two cards are compared, because earlier cases may have left their own
        // consoles in the shared preferences.
        assertEquals(List.of("Study", "Garage"), consoleNames.subList(consoleNames.size() - 2, consoleNames.size()));
    }
}
