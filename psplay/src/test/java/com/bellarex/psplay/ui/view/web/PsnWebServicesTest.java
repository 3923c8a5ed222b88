/*
 * Exercises sign-in, account-id lookup, recently played titles with artwork, game launch, token
 * refresh and remote PS5 registration through the app's own classes, against a WebServices server
 * on loopback port 443. startStandIn builds the server with one PS5 and two titles and serves it
 * with material from the trust store's folder. It then points the app data folder at a temporary
 * directory and starts the JavaFX toolkit. Each test begins with signIn, which fetches a cookie
 * page, runs the NPSSO login view model and stores the resulting tokens. View-model and preference
 * calls go through onFxThread, while CompletableFutures carry the asynchronous callbacks back to
 * the test thread.
 */
package com.bellarex.psplay.ui.view.web;

import com.bellarex.psplay.data.PsnLoginInfo;
import com.bellarex.psplay.data.RecentlyPlayedGame;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.ProfileSelectionManager;
import com.bellarex.psplay.preference.TokenModel;
import com.bellarex.psplay.ui.component.PsnTokenWarningCardViewModel;
import com.bellarex.psplay.ui.component.RecentlyPlayedGamesManager;
import com.bellarex.psplay.ui.view.register.RemoteRegistrationCoordinator;
import com.bellarex.psplay.util.AccountIdLookupUtil;
import com.bellarex.psplay.util.AppPathUtil;
import com.bellarex.psplay.util.PsnUtil;
import com.bellarex.remoteplay.data.Client;
import com.bellarex.remoteplay.data.ClientsPayloadWrapper;
import com.bellarex.remoteplay.data.DeviceType;
import com.bellarex.remoteplay.registration.PSRegistrationModel;
import com.bellarex.remoteplay.util.HttpUtil;
import com.bellarex.stubs.console.Registrar;
import com.bellarex.stubs.web.TrustMaterial;
import com.bellarex.stubs.web.WebServices;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;
import org.junit.jupiter.api.io.TempDir;

import static com.bellarex.psplay.PSPlayTestSupport.onFxThread;
import static com.bellarex.psplay.PSPlayTestSupport.startToolkit;
import static com.bellarex.psplay.PSPlayTestSupport.useBaseFolder;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Sign-in, recently played titles, token refresh and remote registration through the app's own code, against the
 * web-services stand-in. Its own surefire run (psplay/pom.xml) starts the JVM with the hosts file and trust
 * store the stand-in makes here, so the account hosts resolve to 127.0.0.1 and nothing leaves the machine.
 */
@EnabledIfSystemProperty(named = "jdk.net.hosts.file", matches = ".+")
class PsnWebServicesTest {

    @TempDir
    static Path appDataDir;
    /**
     * One server for the whole class. Tests change its state by expiring tokens or signing users
     * out, so each test signs in an online id of its own.
     */
    static WebServices services;

    @BeforeAll
    static void startStandIn() throws Exception {
        // The server's TLS material is read from the folder of the trust store the JVM was started
        // with, which is what lets the client accept its certificate.
        TrustMaterial material = TrustMaterial.in(Path.of(System.getProperty("javax.net.ssl.trustStore")).getParent());
        services = new WebServices(List.of(new WebServices.StandInConsole("PS5", "Living room", "127.0.0.1")),
                List.of(new WebServices.Title("PPSA01234_00", "Star Racer"), new WebServices.Title("PPSA05678_00", "Moon Garden")),
                "1", Set.of());
        // Listens on the standard HTTPS port, so the app's https URLs reach it without naming a
        // port.
        services.start(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), material);

        useBaseFolder(appDataDir);
        startToolkit();
        // Keeps the FX platform alive while no window is open.
        Platform.setImplicitExit(false);
    }

    @AfterAll
    static void stopStandIn() {
        services.close();
    }

    @Test
    void pastedSignInTokenGivesStoredTokensAndAccountId() throws Exception {
        // WebServices.accountIdOf derives the account id from the online id, so the stored value
        // can be checked without asking the server.
        TokenModel.TokenInfo stored = signIn("PlayerOne");

        assertEquals(WebServices.accountIdOf("PlayerOne"), stored.getAccountId());
        assertEquals("PlayerOne", stored.getOnlineId());
        assertTrue(stored.isValidTokenInfo() && stored.hasPsnApiTokens() && stored.hasNpsso());
        assertTrue(stored.getPsnAvatarUrl().endsWith("/" + stored.getAccountId() + ".jpg"), stored.getPsnAvatarUrl());
        // A separate lookup by online id through AccountIdLookupUtil must return the same id the
        // sign-in stored.
        assertEquals(stored.getAccountId(), AccountIdLookupUtil.queryAccountId("PlayerOne").accountId());
    }

    @Test
    void recentlyPlayedTitlesOfTheRegisteredPs5ComeBackWithArtwork() throws Exception {
        TokenModel.TokenInfo tokenInfo = signIn("PlayerTwo");
        RecentlyPlayedGamesManager manager = showRecentlyPlayedOf(tokenInfo);
        // LOADED alone is not enough because the manager is a shared singleton that may still hold
        // another account's games, so the loaded account id has to match as well.
        waitFor(() -> onFxThread(() -> manager.getState() == RecentlyPlayedGamesManager.State.LOADED
                && manager.getLoadedAccountId() == tokenInfo.getAccountId()));

        List<RecentlyPlayedGame> games = onFxThread(() -> List.copyOf(manager.getGames()));
        // Same titles in the same order as given to WebServices in startStandIn.
        assertEquals(List.of("Star Racer", "Moon Garden"), games.stream().map(RecentlyPlayedGame::name).toList());
        // try-with-resources closes the directory stream from Files.list.
        try (var artwork = Files.list(AppPathUtil.getGameArtworkDir())) {
            // Artwork files start with the account id and an underscore; exactly two, one per
            // title, must be there.
            assertEquals(2, artwork.filter(file -> file.getFileName().toString().startsWith(tokenInfo.getAccountId() + "_")).count());
        }

        // Starting the older title on the console (as its card does) ends with the command done.
        RecentlyPlayedGame older = games.get(1);
        CompletableFuture<Boolean> launched = new CompletableFuture<>();
        // The status callback is ignored; the completion callback's Boolean completes the future,
        // and true means the launch command finished.
        PsnUtil.asyncLaunchGameOnConsole(tokenInfo, older.duid(), older.titleId(), status -> { }, launched::complete);
        assertTrue(launched.get(15, TimeUnit.SECONDS));
    }

    @Test
    void expiredTokenIsRefreshedAndARefusedRefreshAsksForSignIn() throws Exception {
        TokenModel.TokenInfo tokenInfo = signIn("PlayerThree");
        String expired = tokenInfo.getAccessToken();
        // Marks the access tokens as expired on the server, so the next API call has to go through
        // the refresh.
        services.expireAccessTokens();

        CompletableFuture<ClientsPayloadWrapper> consoles = new CompletableFuture<>();
        // Fetching the PS5 list triggers the refresh; it must still return the one console, Living
        // room.
        PsnUtil.asyncGetPs5Consoles(tokenInfo, consoles::complete);
        assertEquals("Living room", consoles.get(30, TimeUnit.SECONDS).getClientsPayload().getClients().getFirst().getDevice().getName());
        // The refresh replaces the token in this TokenInfo and in the copy PreferenceManager
        // holds, and the next two assertions check both.
        assertNotEquals(expired, tokenInfo.getAccessToken());
        assertEquals(tokenInfo.getAccessToken(),
                PreferenceManager.getInstance().getTokenInfoForAccountId(tokenInfo.getAccountId()).getAccessToken());

        TokenModel.TokenInfo refused = signIn("PlayerFour");
        // Signing out right after sign-in makes the server refuse this user's refresh.
        services.signOut("PlayerFour");
        RecentlyPlayedGamesManager manager = showRecentlyPlayedOf(refused);
        // The manager must end in TOKEN_EXPIRED, and a new warning card view model then shows its
        // warning.
        waitFor(() -> onFxThread(() -> manager.getState() == RecentlyPlayedGamesManager.State.TOKEN_EXPIRED));
        assertTrue(onFxThread(() -> new PsnTokenWarningCardViewModel().isWarningVisible()));
    }

    @Test
    void signedInAccountRegistersItsPs5OverTheInternetAndAPs4NotOnTheAccountFails() throws Exception {
        TokenModel.TokenInfo tokenInfo = signIn("PlayerFive");
        // Sends the app's PS5 discovery to the port the Registrar below listens on.
        System.setProperty("remoteplay.discovery.port.ps5", "29306");
        // A concurrent set, since the Registrar adds the keys it issues while the test thread
        // reads the set.
        Set<String> issuedKeys = ConcurrentHashMap.newKeySet();
        try (Registrar console = new Registrar(InetAddress.getLoopbackAddress(), 29306, DeviceType.PS5, "Living room",
                "A0B17F000001", Registrar.randomPin(), issuedKeys)) {
            // The register page's remote mode with PS5 chosen: the account's one PS5, registered without a PIN.
            CompletableFuture<PSRegistrationModel> registered = new CompletableFuture<>();
            onFxThread(() -> start(outcome(registered), tokenInfo, true));
            // Allows up to 60 seconds for discovery, grant and registration together.
            PSRegistrationModel model = registered.get(60, TimeUnit.SECONDS);
            assertEquals("Living room", model.getNickname());
            // The registered key must be one the Registrar issued, and the saved profiles must
            // hold it.
            assertTrue(issuedKeys.contains(model.getRegistrationKey()));
            // A new StandInConsole with the same fields gives the same duid as the one built in
            // startStandIn, which the model must carry.
            assertEquals(new WebServices.StandInConsole("PS5", "Living room", "127.0.0.1").duid(), model.getPsnDuid());
            assertTrue(onFxThread(() -> PreferenceManager.getInstance().getPsRegistrationModels().stream()
                    .anyMatch(stored -> stored.getRegistrationKey().equals(model.getRegistrationKey()))));

            // No PS4 is on the account: no grant, and the flow ends in the failure the page shows.
            CompletableFuture<PSRegistrationModel> refused = new CompletableFuture<>();
            // Passing false asks for a PS4; the account has only a PS5, so the listener has to get
            // onRemoteRegistrationFailed.
            onFxThread(() -> start(outcome(refused), tokenInfo, false));
            ExecutionException failure = assertThrows(ExecutionException.class, () -> refused.get(30, TimeUnit.SECONDS));
            // The message is the one the AssertionError in outcome was built with.
            assertEquals("failed", failure.getCause().getMessage());
        }
    }

    /** Starts a remote registration as RegisterView's remote mode does. */
    private static Void start(RemoteRegistrationCoordinator.RemoteRegistrationListener listener, TokenModel.TokenInfo tokenInfo,
                              boolean isPS5) {
        // Returns Void so that the call fits the value-returning lambda onFxThread expects.
        new RemoteRegistrationCoordinator(listener).start(tokenInfo, isPS5);
        return null;
    }

    /** The listener RegisterView is to the coordinator: success completes, every other end fails with its name. */
    private static RemoteRegistrationCoordinator.RemoteRegistrationListener outcome(CompletableFuture<PSRegistrationModel> result) {
        // Each callback completes the future, and CompletableFuture ignores later completions, so
        // only the first outcome counts.
        return new RemoteRegistrationCoordinator.RemoteRegistrationListener() {
            public void onRemoteRegistrationSuccessful(PSRegistrationModel model, boolean savedAsNewProfile) {
                // savedAsNewProfile is ignored; only the model is checked.
                result.complete(model);
            }

            public void onRemoteRegistrationFailed() {
                result.completeExceptionally(new AssertionError("failed"));
            }

            public void onRemoteRegistrationCancelRequested() {
                result.completeExceptionally(new AssertionError("cancel requested"));
            }

            public void onRemoteRegistrationCancelled() {
                result.completeExceptionally(new AssertionError("cancelled"));
            }

            public void onRemoteRegistrationNoConsoleFound() {
                result.completeExceptionally(new AssertionError("no console found"));
            }

            public void onRemoteRegistrationTokenExpired() {
                result.completeExceptionally(new AssertionError("token expired"));
            }

            public void onRemoteRegistrationMultipleConsolesFound(List<Client> consoles) {
                result.completeExceptionally(new AssertionError("multiple consoles"));
            }
        };
    }

    /** Pastes the stand-in's sign-in cookie into the login view model as PsnLoginView does and stores the result as the profiles view does. */
    private static TokenModel.TokenInfo signIn(String onlineId) throws Exception {
        String page;
        // The signin query tells the server which online id to answer for; the host resolves to
        // loopback through the hosts file.
        Request request = new Request.Builder().url("https://ca.account.sony.com/api/v1/ssocookie?signin=" + onlineId).build();
        try (Response response = HttpUtil.getOkHttpClient().newCall(request).execute()) {
            // The body is read in full inside try-with-resources, which then closes the response.
            page = response.body().string();
        }
        // Pulls the NPSSO token out of the returned page.
        String npsso = PsnUtil.extractNpsso(page);

        CompletableFuture<PsnLoginInfo> result = new CompletableFuture<>();
        PsnLoginViewModel viewModel = onFxThread(() -> {
            PsnLoginViewModel model = new PsnLoginViewModel();
            // Subscriptions come before execute, so even a result delivered at once completes the
            // future; an error completes it exceptionally with the event key as its message.
            model.subscribe(PsnLoginViewModel.PSN_OAUTH_RESULT_TOKEN, (key, payload) -> result.complete((PsnLoginInfo) payload[0]));
            model.subscribe(PsnLoginViewModel.PSN_OAUTH_ERROR_TOKEN, (key, payload) -> result.completeExceptionally(new AssertionError(key)));
            model.npssoProperty().setValue(npsso);
            model.getPsnNpssoLoginRequest().execute();
            return model;
        });
        // Waited on the test thread, outside onFxThread, so the FX thread stays free to deliver
        // the result.
        PsnLoginInfo loginInfo = result.get(30, TimeUnit.SECONDS);
        assertNotNull(viewModel);
        return onFxThread(() -> {
            // Returns the copy PreferenceManager now holds, not the one built here, so tests see
            // the stored state.
            TokenModel.TokenInfo tokenInfo = PsnUtil.createTokenInfo(loginInfo);
            PreferenceManager.getInstance().saveOrUpdateTokenInfo(tokenInfo);
            return PreferenceManager.getInstance().getTokenInfoForAccountId(tokenInfo.getAccountId());
        });
    }

    /** Registers the account's PS5 stand-in and selects the profile, as the home screen shows it. */
    private static RecentlyPlayedGamesManager showRecentlyPlayedOf(TokenModel.TokenInfo tokenInfo) throws Exception {
        return onFxThread(() -> {
            RecentlyPlayedGamesManager manager = RecentlyPlayedGamesManager.getInstance();
            // The profile id is the first 12 characters of the account id in hex, so the account
            // id must have at least 12 hex digits or substring throws.
            PreferenceManager.getInstance().saveRemotePlayProfilePreference(new PSRegistrationModel("Living room", "PS5",
                    Long.toHexString(tokenInfo.getAccountId()).substring(0, 12), tokenInfo.getOnlineId(), tokenInfo.getAccountId(),
                    "0a0b0c0d", "11223344", "127.0.0.1", true));
            // Selecting the profile makes the refresh below load this account's titles.
            ProfileSelectionManager.getInstance().selectProfile(tokenInfo.getAccountId());
            manager.refresh();
            return manager;
        });
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // 30-second deadline, polled every 100 ms; a condition that is already true returns at
        // once without sleeping.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(100);
        }
    }
}
