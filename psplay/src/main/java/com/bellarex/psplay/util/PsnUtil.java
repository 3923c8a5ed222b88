/*
 * Runs the account-level PSN work on background daemon threads and hands results back on the
 * JavaFX application thread through Platform.runLater. That work is refreshing the Remote Play
 * login tokens, obtaining PSN API tokens from a refresh token or a stored npsso, listing consoles,
 * building the installed-games list and starting a game on a console. All PSN API token work goes
 * through resolvePsnApiToken, which holds a per-account lock and a per-account record of the last
 * attempt, both kept in static concurrent maps shared by every caller. Registered consoles are
 * paired with the account's console list in a fixed order of trust before their installed titles
 * are joined with the played-titles pages. Failures become null, false or a
 * RecentlyPlayedGamesResult state rather than exceptions for the caller.
 */
package com.bellarex.psplay.util;

import com.bellarex.psplay.data.PsnLoginInfo;
import com.bellarex.psplay.data.RecentlyPlayedGame;
import com.bellarex.psplay.data.RecentlyPlayedGamesResult;
import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.RecentPlayedGameModel.RecentPlayedGameInfo;
import com.bellarex.psplay.preference.TokenModel.TokenInfo;
import com.bellarex.remoteplay.data.Client;
import com.bellarex.remoteplay.data.ClientsPayloadWrapper;
import com.bellarex.remoteplay.data.ConsoleCommandStatus;
import com.bellarex.remoteplay.data.InstalledTitle;
import com.bellarex.remoteplay.data.InstalledTitles;
import com.bellarex.remoteplay.data.PsnApiAuthTokens;
import com.bellarex.remoteplay.data.PsnAuthAnswer;
import com.bellarex.remoteplay.data.RecentPlayedGame;
import com.bellarex.remoteplay.data.RecentPlayedTitle;
import com.bellarex.remoteplay.data.RecentPlayedTitlesPage;
import com.bellarex.remoteplay.registration.PSRegistrationModel;
import com.bellarex.remoteplay.util.DuidUtil;
import com.bellarex.remoteplay.util.HttpUtil;
import com.bellarex.remoteplay.util.PsnApiUtil;
import com.bellarex.remoteplay.util.ThreadingUtil;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;

import lombok.experimental.UtilityClass;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.tinylog.Logger;

import static java.lang.System.currentTimeMillis;
import static org.tinylog.Logger.info;
import static org.tinylog.Logger.warn;

@UtilityClass
public class PsnUtil {

    //A token refreshed within this time is considered still valid
    private final long THIRTY_MINUTES_IN_MILLIS = 1000 * 60 * 30;
    /**
     * A bare npsso: 32 to 128 letters, digits, underscores or hyphens making up the whole trimmed
     * input.
     */
    private final Pattern NPSSO_TOKEN_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{32,128}$");
    /**
     * Finds a labelled npsso anywhere in a text: the word npsso in any case, an optional quote, a
     * colon or equals sign with optional spaces, an optional quote, then the same 32 to 128
     * character token as group 1. This covers a JSON field such as "npsso":"<token>" or a line
     * such as npsso = <token>.
     */
    private final Pattern LABELLED_NPSSO_PATTERN = Pattern.compile("npsso\"?\\s*[:=]\\s*\"?([A-Za-z0-9_-]{32,128})", Pattern.CASE_INSENSITIVE);
    /**
     * How long a stored most-recent-game entry is served without asking PSN again: 30,000 ms.
     */
    private final long RECENT_PLAYED_GAME_CACHE_IN_MILLIS = 1000 * 30;
    /**
     * Page size for the played-titles lookup. The paging loop also uses it to tell a full page,
     * after which more may follow, from a short last page.
     */
    private final int RECENTLY_PLAYED_GAMES_PAGE_SIZE = 50;
    public final int MAX_RECENTLY_PLAYED_GAMES = 50;
    /**
     * Platform value sent with the launch command and with every status poll for that command.
     */
    private final String LAUNCH_TITLE_PLATFORM = "PS5";
    /**
     * Launch status is polled for at most 10,000 ms. At 1,500 ms between polls, that is about
     * seven polls if each call returns quickly.
     */
    private final long GAME_LAUNCH_TIMEOUT_IN_MILLIS = 1000 * 10;
    private final long GAME_LAUNCH_POLL_INTERVAL_IN_MILLIS = 1500;
    private final long PSN_AUTH_RETRY_DELAY_IN_MILLIS = 2000; //a dropped PSN auth call gets one more try after this delay
    /**
     * Connect limit and whole-call limit, in seconds, for the reachability probe in
     * isPsnReachable.
     */
    private final long PSN_REACHABILITY_TIMEOUT_IN_SECONDS = 4;
    //A successfully obtained PSN API token is reused within this window instead of asking Sony again
    private final long PSN_API_TOKEN_REUSE_WINDOW_IN_MILLIS = 1000 * 30;
    //Within this window after an unanswered attempt, PSN is reported as unreachable without asking Sony again
    private final long PSN_AUTH_UNANSWERED_WINDOW_IN_MILLIS = 1000 * 10;
    /**
     * computeIfAbsent hands every thread the same lock object for a given account id. Token work
     * for one account is therefore done one caller at a time, while other accounts proceed in
     * parallel.
     */
    private final Map<Long, Object> PSN_API_TOKEN_LOCKS = new ConcurrentHashMap<>(); //serializes token work per account
    /**
     * Read by resultOfRecentAttempt and written by noteAttempt, both only while the account's lock
     * is held.
     */
    private final Map<Long, PsnApiTokenAttempt> PSN_API_TOKEN_ATTEMPTS = new ConcurrentHashMap<>(); //the outcome of the last attempt per account, answered or not

    /**
     * Refreshes each entry in turn on a single daemon thread and hands nothing back, because
     * updateTokenInfo saves what it obtains. Null entries, and entries with neither a valid token
     * info nor an npsso, are skipped. The catch wraps the whole loop, so one throwing entry ends
     * the loop for the entries after it.
     */
    public void asyncRefreshTokenInfo(List<TokenInfo> tokenInfo) {
        Thread refreshThread = new Thread(() -> {
            try {
                for (TokenInfo info : tokenInfo) {
                    if (info != null && !hasNoCredentialsToRefresh(info)) {
                        long lastRefreshTimestamp = info.getLastRefreshTimestamp();

                        long timeDifferenceMillis = currentTimeMillis() - lastRefreshTimestamp;
                        // A refresh runs when the last one is 30 minutes old or more, or when the
                        // difference is zero or negative, as after a clock change. Example: a
                        // refresh 10 minutes ago gives 600,000 ms, below 1,800,000, so the token
                        // is kept and only logged.
                        if (timeDifferenceMillis >= THIRTY_MINUTES_IN_MILLIS || timeDifferenceMillis <= 0) {
                            updateTokenInfo(info);
                        } else {
                            Logger.info("Token for account id {} and online id {} is still valid", info.getAccountId(), info.getOnlineId());
                        }
                    }
                }
            } catch (Throwable t) {
                Logger.error("Unknown exception during PSN token refresh. Error {}", t.getMessage());
            }
        });

        // Daemon, so a pending refresh does not keep the JVM running on exit.
        refreshThread.setDaemon(true);
        refreshThread.start();
    }

    /**
     * Single-entry variant that reports back on the JavaFX thread. The handler gets the refreshed
     * TokenInfo (null if updateTokenInfo failed), the unchanged instance when it is recent and
     * valid, or null when there is nothing usable or an error was thrown.
     */
    public void asyncRefreshTokenInfo(TokenInfo tokenInfo, Consumer<TokenInfo> refreshHandler) {
        Thread refreshThread = new Thread(() -> {
            try {
                if (tokenInfo != null && !hasNoCredentialsToRefresh(tokenInfo)) {
                    long lastRefreshTimestamp = tokenInfo.getLastRefreshTimestamp();

                    long timeDifferenceMillis = currentTimeMillis() - lastRefreshTimestamp;
                    if (timeDifferenceMillis >= THIRTY_MINUTES_IN_MILLIS || timeDifferenceMillis <= 0) {
                        TokenInfo result = updateTokenInfo(tokenInfo);
                        if (refreshHandler != null) {
                            Platform.runLater(() -> refreshHandler.accept(result));
                        }
                    } else if (refreshHandler != null) {
                        //still valid, hand the original instance over
                        if (tokenInfo.isValidTokenInfo()) {
                            Platform.runLater(() -> refreshHandler.accept(tokenInfo));
                        } else {
                            // A recent entry that is not a valid token info, such as one kept only
                            // for its npsso, is reported as null rather than refreshed early.
                            Platform.runLater(() -> refreshHandler.accept(null));
                        }
                    }
                } else if (refreshHandler != null) {
                    // Null token info, or no credentials at all: the handler gets null.
                    Platform.runLater(() -> refreshHandler.accept(null));
                }
            } catch (Throwable t) {
                Logger.error("Unknown exception during PSN token refresh. Error {}", t.getMessage());
                // An error also ends in a null handler call, so each path of the thread reaches
                // the handler.
                if (refreshHandler != null) {
                    Platform.runLater(() -> refreshHandler.accept(null));
                }
            }
        });

        refreshThread.setDaemon(true);
        refreshThread.start();
    }

    //Ignores the remaining lifetime of the stored token and always tries to fetch a fresh one.
    public void asyncForceRefreshTokenInfo(TokenInfo tokenInfo, Consumer<TokenInfo> refreshHandler) {
        // Unlike the variants above, there is no freshness check, null check or catch here.
        // updateTokenInfo catches exceptions itself and returns null, so even a null token info
        // ends in a null result for the handler.
        Thread refreshThread = new Thread(() -> {
            TokenInfo result = updateTokenInfo(tokenInfo);
            if (refreshHandler != null) {
                Platform.runLater(() -> refreshHandler.accept(result));
            }
        });

        refreshThread.setDaemon(true);
        refreshThread.start();
    }

    /**
     * Asks for the account's consoles up to three times: once, again after 1,500 ms with the same
     * access token, and once more after a forced Remote Play token refresh. resultHandler must not
     * be null. It receives the last answer, which may still be null or empty, on the JavaFX
     * thread.
     */
    public void asyncGetPs5Consoles(TokenInfo tokenInfo, Consumer<ClientsPayloadWrapper> resultHandler) {
        Thread requestThread = new Thread(() -> {
            // AtomicReference lets the lambda replace the value between attempts, since a captured
            // local must be effectively final.
            AtomicReference<ClientsPayloadWrapper> ps5Consoles = new AtomicReference<>(PsnApiUtil.getPs5Consoles(tokenInfo.getAccessToken()));
            //No consoles: wait 1.5 seconds and try again with the same access token before forcing a token refresh
            if (hasNoConsoles(ps5Consoles.get())) {
                ThreadingUtil.wait(1500);

                ps5Consoles.set(PsnApiUtil.getPs5Consoles(tokenInfo.getAccessToken()));

                //If still no PS5 found, then force a token refresh
                if (hasNoConsoles(ps5Consoles.get())) {
                    TokenInfo newTokenInfo = updateTokenInfo(tokenInfo);
                    // On success, the new tokens are copied into the caller's own instance, so
                    // both the retry below and the caller see them.
                    if (newTokenInfo != null && newTokenInfo.isValidTokenInfo()) {
                        //Update the passed token info with the refreshed tokens
                        tokenInfo.updateTokenInfo(newTokenInfo);
                        ps5Consoles.set(PsnApiUtil.getPs5Consoles(tokenInfo.getAccessToken()));
                    } else {
                        Logger.info("Forcing refresh access token was not successful");
                    }
                }
            }

            // Copied to a local so the runLater lambda captures the final value.
            ClientsPayloadWrapper result = ps5Consoles.get();
            Platform.runLater(() -> resultHandler.accept(result));
        });

        requestThread.setDaemon(true);
        requestThread.start();
    }

    public void asyncFetchRecentPlayedGame(TokenInfo tokenInfo, boolean isPS5, Consumer<RecentPlayedGameInfo> resultHandler) {
        asyncFetchRecentPlayedGame(tokenInfo, isPS5, false, resultHandler);
    }

    /**
     * Returns at once without a callback when tokenInfo is null. Otherwise it serves a cached
     * entry younger than 30 s unless ignoreCache is set. If not served from cache, it looks up the
     * most recent game with a PSN API token, stores it and reports it. When no PSN API token is
     * available, the lookup yields nothing valid, or an error is thrown, the handler is never
     * called.
     */
    public void asyncFetchRecentPlayedGame(TokenInfo tokenInfo, boolean isPS5, boolean ignoreCache, Consumer<RecentPlayedGameInfo> resultHandler) {
        if (tokenInfo == null) {
            return;
        }

        Thread requestThread = new Thread(() -> {
            try {
                RecentPlayedGameInfo cached = ignoreCache ? null : PreferenceManager.getInstance().getRecentPlayedGame(tokenInfo.getAccountId(), isPS5);
                if (cached != null && cached.isFresherThan(RECENT_PLAYED_GAME_CACHE_IN_MILLIS)) {
                    if (resultHandler != null) {
                        //the cover is fetched here, off the UI thread
                        GameArtworkCache.getCachedArtwork(tokenInfo.getAccountId(), isPS5, cached.getLocalizedImageUrl());

                        Platform.runLater(() -> resultHandler.accept(cached));
                    }
                    return;
                }

                String psnApiAccessToken = resolvePsnApiAccessToken(tokenInfo);
                if (psnApiAccessToken == null) {
                    Logger.info("Skip the recently played game lookup because no PSN API token is available");
                    return;
                }

                RecentPlayedGame recentPlayedGame = PsnApiUtil.fetchMostRecentPlayedGame(tokenInfo.getAccountId(), isPS5, psnApiAccessToken);
                if (recentPlayedGame == null || !recentPlayedGame.isValid()) {
                    return; //a missing result never clears the cache
                }

                // Saved before the handler check, so the stored entry is updated even when no
                // handler was passed.
                PreferenceManager.getInstance().saveOrUpdateRecentPlayedGame(recentPlayedGame);

                if (resultHandler != null) {
                    RecentPlayedGameInfo result = RecentPlayedGameInfo.fromRecentPlayedGame(recentPlayedGame);
                    GameArtworkCache.getCachedArtwork(tokenInfo.getAccountId(), isPS5, result.getLocalizedImageUrl());

                    Platform.runLater(() -> resultHandler.accept(result));
                }
            } catch (Throwable t) {
                Logger.error(t, "Unknown exception while requesting the recently played game");
            }
        });

        requestThread.setDaemon(true);
        requestThread.start();
    }

    /**
     * Checks its arguments on the caller's thread and does nothing without a handler. It reports
     * unavailable at once when there is no token info or no registered console. The lookup runs on
     * a daemon thread, and any throwable becomes unavailable, so the handler is called exactly
     * once.
     */
    public void asyncFetchRecentlyPlayedGamesOnPs5(TokenInfo tokenInfo, List<RegisteredPs5Console> registeredPs5Consoles,
                                                   Consumer<RecentlyPlayedGamesResult> resultHandler) {
        if (resultHandler == null) {
            return;
        }

        if (tokenInfo == null || registeredPs5Consoles == null || registeredPs5Consoles.isEmpty()) {
            Platform.runLater(() -> resultHandler.accept(RecentlyPlayedGamesResult.unavailable()));
            return;
        }

        Thread requestThread = new Thread(() -> {
            RecentlyPlayedGamesResult result;
            try {
                result = fetchRecentlyPlayedGamesOnPs5(tokenInfo, registeredPs5Consoles);
            } catch (Throwable t) {
                Logger.error(t, "Unknown exception while requesting the recently played games");
                result = RecentlyPlayedGamesResult.unavailable();
            }

            RecentlyPlayedGamesResult finalResult = result;
            Platform.runLater(() -> resultHandler.accept(finalResult));
        });

        requestThread.setDaemon(true);
        requestThread.start();
    }

    /**
     * Does nothing without a result handler, and reports false at once for a missing token info,
     * DUID or title id. Otherwise launchGameOnConsole runs on a daemon thread and status changes
     * reach statusHandler while it polls. The final true or false reaches resultHandler, with a
     * thrown error counting as false.
     */
    public void asyncLaunchGameOnConsole(TokenInfo tokenInfo, String duid, String titleId, Consumer<ConsoleCommandStatus> statusHandler,
                                         Consumer<Boolean> resultHandler) {
        if (resultHandler == null) {
            return;
        }

        if (tokenInfo == null || duid == null || duid.isBlank() || titleId == null || titleId.isBlank()) {
            Platform.runLater(() -> resultHandler.accept(false));
            return;
        }

        Thread requestThread = new Thread(() -> {
            boolean launched = false;
            try {
                launched = launchGameOnConsole(tokenInfo, duid, titleId, statusHandler);
            } catch (Throwable t) {
                Logger.error(t, "Unknown exception while starting a game on a console");
            }

            boolean result = launched;
            Platform.runLater(() -> resultHandler.accept(result));
        });

        requestThread.setDaemon(true);
        requestThread.start();
    }

    /**
     * Prefers the DUID stored on the registration, trimmed, and asks PSN for the consoles only
     * when none is stored. A matched DUID is written back to the registration and the profile
     * metadata is saved, so the next call takes the stored path. The handler gets null when no
     * console matched.
     */
    public void asyncResolveConsoleDuid(TokenInfo tokenInfo, PSRegistrationModel console, Consumer<String> resultHandler) {
        if (resultHandler == null) {
            return;
        }

        if (tokenInfo == null || console == null) {
            Platform.runLater(() -> resultHandler.accept(null));
            return;
        }

        String storedDuid = console.getPsnDuid();
        if (storedDuid != null && !storedDuid.isBlank()) {
            Platform.runLater(() -> resultHandler.accept(storedDuid.trim()));
            return;
        }

        //No stored DUID: fetch the consoles and store the matched DUID
        asyncGetPs5Consoles(tokenInfo, clients -> {
            // This callback runs on the JavaFX thread, because asyncGetPs5Consoles delivers
            // through Platform.runLater, so the registration is updated and saved there.
            String duid = matchDuidOf(console, clients);

            if (duid != null) {
                console.setPsnDuid(duid);
                PreferenceManager.getInstance().saveRemotePlayProfileMetadata();
            }

            resultHandler.accept(duid);
        });
    }

    //Null when the console does not show up in the consoles list of this PSN account
    private String matchDuidOf(PSRegistrationModel console, ClientsPayloadWrapper clients) {
        if (hasNoConsoles(clients)) {
            return null; //nothing to match against
        }

        // A null nickname becomes empty, and the name stages skip empty names.
        String nickname = console.getNickname() == null ? "" : console.getNickname();
        String customName = console.getCustomName();
        // A blank custom name falls back to the nickname. The display-name stage then skips it
        // because it equals the nickname.
        String displayName = customName != null && !customName.isBlank() ? customName : nickname;

        // A single registration with an empty DUID skips the stored-DUID stage. It goes through
        // both name stages and, if the account lists exactly one console with a DUID, the
        // sole-console stage.
        List<MatchedPs5Console> matches = matchRegisteredConsoles(clients.getClientsPayload().getClients(),
                List.of(new RegisteredPs5Console(AppUtil.getConsoleId(console), nickname, displayName, "")));

        // Only the first match is looked at, since just one registration was passed in.
        if (matches.isEmpty() || matches.get(0).client() == null) {
            return null;
        }

        String duid = matches.get(0).client().getDuid();
        return duid == null || duid.isBlank() ? null : duid.trim();
    }

    /**
     * Result of exchanging an access code: the PSN API access and refresh tokens plus the avatar
     * URL. The avatar URL is checked for null before it is stored on a TokenInfo.
     */
    public record PsnApiMetadata(String avatarUrl, String psnApiAccessToken, String psnApiRefreshToken) {

    }

    /**
     * A registration as the matcher sees it. consoleId must be non-blank for the registration to
     * be matched at all, and a blank duid sends it to the name-based and sole-console stages.
     */
    public record RegisteredPs5Console(String consoleId, String nickname, String displayName, String duid) {

    }

    /**
     * psnUnreachable is set only by unreachable(). of(null) means PSN answered but gave no token,
     * which callers turn into tokenExpired or unavailable.
     */
    private record PsnApiTokenResult(String accessToken, boolean psnUnreachable) {

        static PsnApiTokenResult of(String accessToken) {
            return new PsnApiTokenResult(accessToken, false);
        }

        static PsnApiTokenResult unreachable() {
            return new PsnApiTokenResult(null, true);
        }
    }

    /**
     * Last outcome per account: finishedAt in epoch milliseconds, the access token obtained (null
     * when unanswered), and whether PSN failed to answer.
     */
    private record PsnApiTokenAttempt(long finishedAt, String accessToken, boolean unanswered) {

    }

    /**
     * The refresh timestamp is set to now, so asyncRefreshTokenInfo treats the new entry as fresh
     * for the next 30 minutes.
     */
    public static TokenInfo createTokenInfo(PsnLoginInfo psnLoginInfo) {
        return new TokenInfo(psnLoginInfo.getAccountId(), psnLoginInfo.getOnlineId(),
                psnLoginInfo.getAccessToken(), psnLoginInfo.getRefreshToken(),
                psnLoginInfo.getProfileUrl(), psnLoginInfo.getAvatarUrl(),
                psnLoginInfo.getPsnApiAccessToken(), psnLoginInfo.getPsnApiRefreshToken(),
                psnLoginInfo.getNpsso(), System.currentTimeMillis());
    }

    //Signs in via the browser to obtain the PSN API tokens and the avatar
    public PsnApiMetadata resolvePsnApiMetadataViaBrowser(long accountId) {
        // An unset account id returns null before any browser sign-in is started.
        if (!AccountIdUtil.isSet(accountId)) {
            return null;
        }

        String accessCode = PsnApiBrowserAuth.requestAccessCodeViaBrowser();
        return resolvePsnApiMetadataFromAccessCode(accountId, accessCode);
    }

    /**
     * Unwraps the answer. Null here covers both rejected and unanswered, so code that needs the
     * difference uses the WithAnswer variant.
     */
    public PsnApiMetadata resolvePsnApiMetadataFromNpsso(long accountId, String npsso) {
        return resolvePsnApiMetadataFromNpssoWithAnswer(accountId, npsso).value();
    }

    /**
     * Maps the two-step exchange onto rejected, unanswered or resolved. Bad input is rejected so
     * that it is never retried, and a missing access code keeps PSN's own verdict. A failure in
     * the second step counts as unanswered, which makes mintPsnApiMetadata ask once more.
     */
    private PsnAuthAnswer<PsnApiMetadata> resolvePsnApiMetadataFromNpssoWithAnswer(long accountId, String npsso) {
        if (!AccountIdUtil.isSet(accountId) || npsso == null || npsso.isEmpty()) {
            return PsnAuthAnswer.rejected();
        }

        PsnAuthAnswer<String> accessCode = PsnApiUtil.exchangeNpssoForAccessCodeWithAnswer(npsso);
        if (accessCode.value() == null) {
            return accessCode.isRejected() ? PsnAuthAnswer.rejected() : PsnAuthAnswer.unanswered();
        }

        PsnApiMetadata metadata = resolvePsnApiMetadataFromAccessCode(accountId, accessCode.value());
        return metadata == null ? PsnAuthAnswer.unanswered() : PsnAuthAnswer.resolved(metadata);
    }

    /**
     * Runs the full token resolution under the account lock. It can therefore block on network
     * calls and refresh, mint, save or clear the PSN API tokens of tokenInfo.
     */
    public boolean hasUsablePsnApiTokens(TokenInfo tokenInfo) {
        if (tokenInfo == null) {
            return false;
        }

        return resolvePsnApiToken(tokenInfo).accessToken() != null;
    }

    //Accepts either a bare npsso or a text that labels it, such as a JSON object
    public String extractNpsso(String pastedValue) {
        if (pastedValue == null) {
            return null;
        }

        String trimmed = pastedValue.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        // A bare token is returned as is. Only otherwise is the text searched for a labelled one,
        // and the first labelled match wins.
        if (NPSSO_TOKEN_PATTERN.matcher(trimmed).matches()) {
            return trimmed;
        }

        Matcher matcher = LABELLED_NPSSO_PATTERN.matcher(trimmed);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Exchanges the code for tokens, then fetches the avatar with the new access token. Only a
     * missing token pair fails the call; the avatar lookup does not decide success.
     */
    private PsnApiMetadata resolvePsnApiMetadataFromAccessCode(long accountId, String accessCode) {
        PsnApiAuthTokens authTokens = PsnApiUtil.exchangeAccessCodeForAuthTokens(accessCode);
        if (authTokens == null) {
            warn("The PSN API enrichment was skipped because no PSN API tokens could be acquired");
            return null;
        }

        String avatarUrl = PsnApiUtil.fetchAvatarUrl(accountId, authTokens.getAccessToken());

        info("Successfully acquired the PSN API tokens for account id {}", accountId);
        return new PsnApiMetadata(avatarUrl, authTokens.getAccessToken(), authTokens.getRefreshToken());
    }

    /**
     * Builds the installed-games list in steps: get a PSN API token, list the consoles with their
     * installed titles, and match them to the registrations. It then gathers names and covers from
     * the played-titles pages, joins them with the installed titles, sorts the games and caches
     * artwork. Each early exit returns a result state: psnUnreachable, tokenExpired or
     * unavailable.
     */
    private RecentlyPlayedGamesResult fetchRecentlyPlayedGamesOnPs5(TokenInfo tokenInfo, List<RegisteredPs5Console> registeredPs5Consoles) {
        //Remembered before the lookup, which may clear the credentials
        boolean hadPsnApiCredentials = tokenInfo.hasPsnApiTokens() || tokenInfo.hasNpsso();
        PsnApiTokenResult tokenResult = resolvePsnApiToken(tokenInfo);
        String psnApiAccessToken = tokenResult.accessToken();
        if (psnApiAccessToken == null) {
            if (tokenResult.psnUnreachable()) {
                return RecentlyPlayedGamesResult.psnUnreachable();
            }

            // No token although PSN answered: tokenExpired if credentials existed before the
            // lookup, which may have just cleared them, or unavailable if there never were any.
            return hadPsnApiCredentials ? RecentlyPlayedGamesResult.tokenExpired() : RecentlyPlayedGamesResult.unavailable();
        }

        //The installed titles per console are needed below
        ClientsPayloadWrapper consoles = PsnApiUtil.getPs5ConsolesWithInstalledTitles(psnApiAccessToken);
        if (consoles != null && consoles.isPsnTokenInvalid()) {
            //Sony refused the token we just obtained
            return RecentlyPlayedGamesResult.tokenExpired();
        }

        // A null answer alone does not mean PSN is down; the probe decides. If PSN is reachable,
        // the null falls through to unavailable below.
        if (consoles == null && !isPsnReachable()) {
            //no answer and the reachability probe failed as well
            return RecentlyPlayedGamesResult.psnUnreachable();
        }

        if (hasNoConsoles(consoles)) {
            return RecentlyPlayedGamesResult.unavailable();
        }

        List<Client> sonyClients = consoles.getClientsPayload().getClients();
        List<MatchedPs5Console> matchedConsoles = matchRegisteredConsoles(sonyClients, registeredPs5Consoles);
        logRecentlyPlayedConsoleMatch(registeredPs5Consoles, sonyClients, matchedConsoles);

        // Maps each matched console's consoleId to its DUID and is returned with the games. A
        // later match with the same consoleId overwrites an earlier one.
        Map<String, String> consoleDuids = new HashMap<>();
        // Normalized ids of the titles installed on any matched console. These decide when paging
        // can stop.
        Set<String> installedTitleIds = new HashSet<>();
        for (MatchedPs5Console matchedConsole : matchedConsoles) {
            consoleDuids.put(matchedConsole.registration().consoleId(), matchedConsole.client().getDuid());

            InstalledTitles installedTitles = matchedConsole.client().getSystemData() == null ? null
                    : matchedConsole.client().getSystemData().getInstalledTitles();
            if (installedTitles == null || installedTitles.getTitles() == null) {
                continue;
            }

            for (InstalledTitle installedTitle : installedTitles.getTitles()) {
                if (installedTitle != null && installedTitle.getNpTitleId() != null && !installedTitle.getNpTitleId().isBlank()) {
                    installedTitleIds.add(normalizeTitleId(installedTitle.getNpTitleId()));
                }
            }
        }

        //Names and cover art come from the played titles - paging stops once every installed title is known
        RecentPlayedTitlesPage firstPageResult = PsnApiUtil.fetchRecentPlayedTitlesPage(RECENTLY_PLAYED_GAMES_PAGE_SIZE, 0, psnApiAccessToken);
        // A failed first page makes the whole result unavailable rather than an empty list.
        if (!firstPageResult.successful()) {
            return RecentlyPlayedGamesResult.unavailable();
        }

        List<RecentPlayedTitle> firstPage = firstPageResult.titles();
        // Only first-page ids go in here, and they decide which games count as recently played.
        Set<String> recentlyPlayedTitleIds = new HashSet<>();
        List<RecentlyPlayedGame> games = new ArrayList<>();
        Map<String, RecentPlayedTitle> titlesById = new HashMap<>();
        addTitleMetadata(firstPage, titlesById, recentlyPlayedTitleIds);

        // Paging continues while the last page was full (the offset is a non-zero multiple of 50)
        // and some installed title is still unknown. Example: a first page of 50 titles with one
        // installed title missing fetches offset 50. A second page of 30 titles moves the offset
        // to 80 and ends the loop. A first page of 37 or 0 titles never enters the loop.
        int offset = firstPage.size();
        while (offset > 0 && offset % RECENTLY_PLAYED_GAMES_PAGE_SIZE == 0 && !titlesById.keySet().containsAll(installedTitleIds)) {
            RecentPlayedTitlesPage pageResult = PsnApiUtil.fetchRecentPlayedTitlesPage(RECENTLY_PLAYED_GAMES_PAGE_SIZE, offset, psnApiAccessToken);
            if (!pageResult.successful()) {
                return RecentlyPlayedGamesResult.unavailable();
            }

            List<RecentPlayedTitle> page = pageResult.titles();
            if (page.isEmpty()) {
                break;
            }

            int knownTitlesBefore = titlesById.size();
            addTitleMetadata(page, titlesById, null); //only the first page counts as recently played
            // Stops when a page brings no new id, so a server that repeats the same page cannot
            // keep the loop going.
            if (titlesById.size() == knownTitlesBefore) {
                break;
            }

            offset += page.size();
            // A short page is the last one.
            if (page.size() < RECENTLY_PLAYED_GAMES_PAGE_SIZE) {
                break;
            }
        }

        // Only titles found in titlesById become games. An installed title that appears on no
        // fetched page is left out.
        for (MatchedPs5Console matchedConsole : matchedConsoles) {
            games.addAll(collectInstalledGamesOnConsole(matchedConsole, titlesById, recentlyPlayedTitleIds));
        }

        // The method reference works as a Comparator because @UtilityClass makes
        // compareInstalledGames static.
        games.sort(PsnUtil::compareInstalledGames);

        // Every shown title id is collected, with or without artwork, before pruneTitleArtwork
        // receives the list.
        List<String> shownTitleIds = new ArrayList<>(games.size());
        for (RecentlyPlayedGame game : games) {
            if (game.artworkUrl() != null && !game.artworkUrl().isBlank()) {
                GameArtworkCache.getCachedArtwork(tokenInfo.getAccountId(), game.titleId(), game.artworkUrl());
            }

            shownTitleIds.add(game.titleId());
        }

        GameArtworkCache.pruneTitleArtwork(tokenInfo.getAccountId(), shownTitleIds);

        return RecentlyPlayedGamesResult.loaded(games, consoleDuids);
    }

    //Titles with a category ending in "_app" are apps, not games
    private boolean isAppCategory(String category) {
        // The category is trimmed and lower-cased first, so "GAME_APP " and "game_app" both count
        // as apps. A null category is not an app.
        return category != null && category.trim().toLowerCase(Locale.ROOT).endsWith("_app");
    }

    /**
     * Package-private. Turns one console's installed titles into games. It skips entries without a
     * title id, titles missing from titlesById, titles without a name or image URL, and app
     * categories. lastPlayedMillis is 0 when the timestamp is missing or unparsable, and
     * recentlyPlayed is true only for ids seen on the first page.
     */
    List<RecentlyPlayedGame> collectInstalledGamesOnConsole(MatchedPs5Console matchedConsole, Map<String, RecentPlayedTitle> titlesById,
                                                            Set<String> recentlyPlayedTitleIds) {
        Client client = matchedConsole.client();
        if (client == null || client.getSystemData() == null) {
            return List.of(); //no system data means no installed-title list - nothing to show for this console
        }

        InstalledTitles installedTitles = client.getSystemData().getInstalledTitles();
        if (installedTitles == null || installedTitles.getTitles() == null) {
            return List.of();
        }

        List<RecentlyPlayedGame> games = new ArrayList<>();
        for (InstalledTitle installedTitle : installedTitles.getTitles()) {
            if (installedTitle == null || installedTitle.getNpTitleId() == null || installedTitle.getNpTitleId().isBlank()) {
                continue;
            }

            // Normalized the same way as the map keys, so an id written in lower case on the
            // console still finds the upper-case key.
            String normalizedTitleId = normalizeTitleId(installedTitle.getNpTitleId());
            RecentPlayedTitle title = titlesById.get(normalizedTitleId);
            if (title == null || title.getName() == null || title.getName().isBlank() || title.getImageUrl() == null || title.getImageUrl().isBlank()
                    || isAppCategory(title.getCategory())) { //no apps in the list
                continue;
            }

            games.add(new RecentlyPlayedGame(title.getTitleId(), title.getName(), title.getImageUrl(), title.getCategory(),
                    matchedConsole.registration().consoleId(), matchedConsole.registration().displayName(), client.getDuid(),
                    parseIsoTimestamp(title.getLastPlayedDateTime()), recentlyPlayedTitleIds.contains(normalizedTitleId)));
        }

        return games;
    }

    //Matches registered consoles to Sony's clients, most trustworthy first: the stored DUID, then a unique nickname, then a unique display name, then the only console left on each side. Clients without a DUID are never matched.
    List<MatchedPs5Console> matchRegisteredConsoles(List<Client> clients, List<RegisteredPs5Console> registrations) {
        if (clients == null || registrations == null) {
            return List.of();
        }

        List<MatchedPs5Console> result = new ArrayList<>();
        Set<String> matchedConsoleIds = new HashSet<>();
        Set<String> matchedDuids = new HashSet<>();

        matchByStoredDuid(clients, registrations, result, matchedConsoleIds, matchedDuids);
        matchUnmatchedLegacyByName(clients, registrations, result, matchedConsoleIds, matchedDuids, false);
        // The display-name pass runs after the nickname pass, so it only sees registrations the
        // nicknames could not place.
        matchUnmatchedLegacyByName(clients, registrations, result, matchedConsoleIds, matchedDuids, true);
        matchSoleAccountLegacyConsole(clients, registrations, result, matchedConsoleIds, matchedDuids);

        return result;
    }

    /**
     * A registration with a non-blank consoleId and duid claims the first client whose trimmed
     * DUID equals it, ignoring case. matchedDuids.add returns false for a client that is already
     * claimed, so two registrations with the same DUID produce one match.
     */
    private void matchByStoredDuid(List<Client> clients, List<RegisteredPs5Console> registrations,
                                   List<MatchedPs5Console> result, Set<String> matchedConsoleIds, Set<String> matchedDuids) {
        for (RegisteredPs5Console registration : registrations) {
            if (registration == null || registration.consoleId() == null || registration.consoleId().isBlank()
                    || registration.duid() == null || registration.duid().isBlank()) {
                continue;
            }

            for (Client client : clients) {
                String clientDuid = normalizedClientDuid(client);
                if (!clientDuid.isEmpty() && registration.duid().equalsIgnoreCase(clientDuid) && matchedDuids.add(clientDuid.toLowerCase(Locale.ROOT))) {
                    result.add(new MatchedPs5Console(client, registration));
                    matchedConsoleIds.add(registration.consoleId());
                    break;
                }
            }
        }
    }

    /**
     * One name stage. An unmatched registration without a DUID is paired only if three things
     * hold: its name is non-empty, the name is unique among the still eligible registrations, and
     * it matches exactly one unclaimed client with a DUID, ignoring case.
     */
    private void matchUnmatchedLegacyByName(List<Client> clients, List<RegisteredPs5Console> registrations,
                                            List<MatchedPs5Console> result, Set<String> matchedConsoleIds,
                                            Set<String> matchedDuids, boolean useDisplayName) {
        for (RegisteredPs5Console registration : registrations) {
            if (!isUnmatchedLegacyRegistration(registration, matchedConsoleIds)) {
                continue;
            }

            String name = matchingName(registration, useDisplayName);
            // Precedence reads as: empty name, or (display pass and same as the nickname), or a
            // count other than 1. Example: two eligible registrations both named "Living Room"
            // give a count of 2, and neither is paired by that name.
            if (name.isEmpty() || useDisplayName && name.equalsIgnoreCase(matchingName(registration, false))
                    || countUnmatchedLegacyWithName(registrations, matchedConsoleIds, name, useDisplayName) != 1) {
                continue;
            }

            // Uniqueness is checked on the client side as well. Two unclaimed clients with the
            // same name give null.
            Client matchingClient = findUniqueUnmatchedClientByName(clients, matchedDuids, name);
            if (matchingClient == null) {
                continue;
            }

            addMatch(result, matchedConsoleIds, matchedDuids, matchingClient, registration);
        }
    }

    /**
     * Last resort, pairing regardless of names. It runs only when exactly one registration has a
     * consoleId and exactly one client has a DUID. The counts include claimed entries, so if
     * either was matched earlier, or the registration has a DUID that matched nothing, the loops
     * below find no pair.
     */
    private void matchSoleAccountLegacyConsole(List<Client> clients, List<RegisteredPs5Console> registrations,
                                               List<MatchedPs5Console> result, Set<String> matchedConsoleIds,
                                               Set<String> matchedDuids) {
        if (countIdentifiableRegistrations(registrations) != 1 || countClientsWithDuid(clients) != 1) {
            return;
        }

        RegisteredPs5Console unmatchedRegistration = null;
        for (RegisteredPs5Console registration : registrations) {
            if (isUnmatchedLegacyRegistration(registration, matchedConsoleIds)) {
                unmatchedRegistration = registration;
                break;
            }
        }
        if (unmatchedRegistration == null) {
            return;
        }

        Client unmatchedClient = null;
        for (Client client : clients) {
            String clientDuid = normalizedClientDuid(client);
            if (!clientDuid.isEmpty() && !matchedDuids.contains(clientDuid.toLowerCase(Locale.ROOT))) {
                unmatchedClient = client;
                break;
            }
        }
        if (unmatchedClient == null) {
            return;
        }

        Logger.info("Recently played games: paired the only registered PS5 '{}' with Sony client '{}' ({})",
                unmatchedRegistration.nickname(), normalizedClientName(unmatchedClient), normalizedClientDuid(unmatchedClient));
        addMatch(result, matchedConsoleIds, matchedDuids, unmatchedClient, unmatchedRegistration);
    }

    /**
     * Records the match in all three places so later stages skip both sides. The DUID is stored
     * lower-cased, as in matchByStoredDuid.
     */
    private void addMatch(List<MatchedPs5Console> result, Set<String> matchedConsoleIds, Set<String> matchedDuids,
                          Client client, RegisteredPs5Console registration) {
        result.add(new MatchedPs5Console(client, registration));
        matchedConsoleIds.add(registration.consoleId());
        matchedDuids.add(normalizedClientDuid(client).toLowerCase(Locale.ROOT));
    }

    /**
     * Eligible for the name and sole-console stages: a non-blank consoleId, not yet matched, and
     * no stored DUID.
     */
    private boolean isUnmatchedLegacyRegistration(RegisteredPs5Console registration, Set<String> matchedConsoleIds) {
        return registration != null && registration.consoleId() != null && !registration.consoleId().isBlank()
                && !matchedConsoleIds.contains(registration.consoleId())
                && (registration.duid() == null || registration.duid().isBlank());
    }

    /**
     * Returns a trimmed name or an empty string, never null, so callers can compare without null
     * checks.
     */
    private String matchingName(RegisteredPs5Console registration, boolean useDisplayName) {
        if (registration == null) {
            return "";
        }

        String name = useDisplayName ? registration.displayName() : registration.nickname();
        return name == null ? "" : name.trim();
    }

    /**
     * Counts only registrations that are still eligible, so one paired in an earlier stage does
     * not make a name ambiguous.
     */
    private int countUnmatchedLegacyWithName(List<RegisteredPs5Console> registrations, Set<String> matchedConsoleIds,
                                             String name, boolean useDisplayName) {
        int matchingRegistrations = 0;
        for (RegisteredPs5Console candidate : registrations) {
            if (isUnmatchedLegacyRegistration(candidate, matchedConsoleIds)
                    && name.equalsIgnoreCase(matchingName(candidate, useDisplayName))) {
                matchingRegistrations++;
            }
        }

        return matchingRegistrations;
    }

    /**
     * Returns null for zero matching clients as well as for two or more. Clients without a DUID,
     * or already claimed, are ignored.
     */
    private Client findUniqueUnmatchedClientByName(List<Client> clients, Set<String> matchedDuids, String name) {
        Client matchingClient = null;
        for (Client client : clients) {
            String clientDuid = normalizedClientDuid(client);
            if (clientDuid.isEmpty() || matchedDuids.contains(clientDuid.toLowerCase(Locale.ROOT))
                    || !name.equalsIgnoreCase(normalizedClientName(client))) {
                continue;
            }

            if (matchingClient != null) {
                return null;
            }

            matchingClient = client;
        }

        return matchingClient;
    }

    /**
     * Counts registrations with a non-blank consoleId, matched or not.
     */
    private int countIdentifiableRegistrations(List<RegisteredPs5Console> registrations) {
        int count = 0;
        for (RegisteredPs5Console registration : registrations) {
            if (registration != null && registration.consoleId() != null && !registration.consoleId().isBlank()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Counts clients with a non-empty trimmed DUID, claimed or not.
     */
    private int countClientsWithDuid(List<Client> clients) {
        int count = 0;
        for (Client client : clients) {
            if (!normalizedClientDuid(client).isEmpty()) {
                count++;
            }
        }

        return count;
    }

    /**
     * The trimmed DUID, or empty for a missing client or DUID. Every stage treats the empty value
     * as a client that cannot be matched.
     */
    private String normalizedClientDuid(Client client) {
        return client == null || client.getDuid() == null ? "" : client.getDuid().trim();
    }

    /**
     * The trimmed device name, or empty when the client, its device or the name is missing.
     */
    private String normalizedClientName(Client client) {
        return client == null || client.getDevice() == null || client.getDevice().getName() == null
                ? "" : client.getDevice().getName().trim();
    }

    /**
     * Always logs the three counts. The name lists follow only when fewer consoles matched than
     * are registered. A registration whose display name differs from its nickname appears as
     * "nickname [display name]", and clients without a name are left out.
     */
    private void logRecentlyPlayedConsoleMatch(List<RegisteredPs5Console> registrations, List<Client> clients,
                                               List<MatchedPs5Console> matchedConsoles) {
        int registeredCount = registrations.size();
        int sonyCount = clients == null ? 0 : clients.size();
        int matchedCount = matchedConsoles.size();
        Logger.info("Recently played games: {} registered PS5(s), Sony returned {}, matched {}",
                registeredCount, sonyCount, matchedCount);

        if (matchedCount >= registeredCount) {
            return;
        }

        List<String> registeredNames = new ArrayList<>();
        for (RegisteredPs5Console registration : registrations) {
            if (registration == null) {
                continue;
            }

            String nickname = registration.nickname() == null ? "" : registration.nickname();
            String displayName = registration.displayName() == null ? "" : registration.displayName().trim();
            if (!displayName.isEmpty() && !displayName.equalsIgnoreCase(nickname.trim())) {
                registeredNames.add(nickname + " [" + displayName + "]");
            } else {
                registeredNames.add(nickname);
            }
        }

        List<String> sonyNames = new ArrayList<>();
        if (clients != null) {
            for (Client client : clients) {
                String name = normalizedClientName(client);
                if (!name.isEmpty()) {
                    sonyNames.add(name);
                }
            }
        }

        Logger.info("Recently played games: unmatched PXPlay console(s) among {}; Sony name(s) {}",
                String.join(", ", registeredNames), String.join(", ", sonyNames));
    }

    /**
     * putIfAbsent keeps the first entry for an id, so an earlier page wins over a later repeat.
     * titleIdsOnThisPage is null for the later pages, which fill only the map.
     */
    private void addTitleMetadata(List<RecentPlayedTitle> titles, Map<String, RecentPlayedTitle> titlesById, Set<String> titleIdsOnThisPage) {
        for (RecentPlayedTitle title : titles) {
            if (title == null || title.getTitleId() == null || title.getTitleId().isBlank()) {
                continue;
            }

            // Example: " abcd1234_00 " becomes "ABCD1234_00".
            String normalizedTitleId = normalizeTitleId(title.getTitleId());
            titlesById.putIfAbsent(normalizedTitleId, title);
            if (titleIdsOnThisPage != null) {
                titleIdsOnThisPage.add(normalizedTitleId);
            }
        }
    }

    //Recently played titles first, the newest at the top - then by name and finally by console nickname.
    int compareInstalledGames(RecentlyPlayedGame left, RecentlyPlayedGame right) {
        // Returns a negative value when left sorts first. Timestamps are compared only between two
        // recently played games, newest first, by comparing right to left: a left of 2000 against
        // a right of 1000 gives -1. A timestamp of 0 from a missing date therefore sorts last
        // among the recently played. Other titles are ordered by name only, then by the console
        // field.
        if (left.recentlyPlayed() != right.recentlyPlayed()) {
            return left.recentlyPlayed() ? -1 : 1;
        }

        if (left.recentlyPlayed()) {
            int timestampOrder = Long.compare(right.lastPlayedMillis(), left.lastPlayedMillis());
            if (timestampOrder != 0) {
                return timestampOrder;
            }
        }

        int nameOrder = String.CASE_INSENSITIVE_ORDER.compare(left.name(), right.name());
        if (nameOrder != 0) {
            return nameOrder;
        }

        return String.CASE_INSENSITIVE_ORDER.compare(left.consoleNickname(), right.consoleNickname());
    }

    /**
     * Pairs a registration with the client it matched. Every match built in this class has a
     * client with a non-empty DUID.
     */
    record MatchedPs5Console(Client client, RegisteredPs5Console registration) {

    }

    /**
     * Trims and upper-cases with Locale.ROOT, so the same id from the console list and from the
     * played-titles pages becomes one key whatever the default locale. Callers check for null and
     * blank before calling.
     */
    private String normalizeTitleId(String titleId) {
        return titleId.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Tries an ISO-8601 date-time with an offset first, then the instant form. Missing or
     * unparsable input yields 0.
     */
    private long parseIsoTimestamp(String value) {
        if (value == null || value.isBlank()) {
            return 0;
        }

        String trimmed = value.trim();
        try {
            return OffsetDateTime.parse(trimmed).toInstant().toEpochMilli();
        } catch (Exception e) {
            try {
                return Instant.parse(trimmed).toEpochMilli();
            } catch (Exception ignored) {
                //a single unparsable date must not take the whole list down
                return 0;
            }
        }
    }

    /**
     * True for a null wrapper, payload or client list, or for an empty list.
     */
    private boolean hasNoConsoles(ClientsPayloadWrapper wrapper) {
        return wrapper == null || wrapper.getClientsPayload() == null
                || wrapper.getClientsPayload().getClients() == null || wrapper.getClientsPayload().getClients().isEmpty();
    }

    /**
     * Needs a PSN API token, sends the launch command, then polls its status until it completes,
     * fails or the 10 s deadline passes. A status goes to statusHandler on the JavaFX thread only
     * when its commandStatus/actionType pair differs from the last one reported. A null status
     * just waits for the next poll.
     */
    private boolean launchGameOnConsole(TokenInfo tokenInfo, String duid, String titleId, Consumer<ConsoleCommandStatus> statusHandler) {
        String psnApiAccessToken = resolvePsnApiAccessToken(tokenInfo);
        if (psnApiAccessToken == null) {
            warn("[GAME LAUNCH]: The account has no usable PSN API token, the game cannot be started");
            return false;
        }

        String commandId = PsnApiUtil.launchTitleOnConsole(duid, LAUNCH_TITLE_PLATFORM, titleId, psnApiAccessToken);
        if (commandId == null) {
            return false;
        }

        long deadline = currentTimeMillis() + GAME_LAUNCH_TIMEOUT_IN_MILLIS;
        // Starts empty, so the first non-null status is always reported: a reported state always
        // contains a slash.
        String lastReportedState = "";
        // The deadline is checked only before each poll, so a slow status call can run past it by
        // its own duration.
        while (currentTimeMillis() < deadline) {
            ConsoleCommandStatus status = PsnApiUtil.getConsoleCommandStatus(commandId, LAUNCH_TITLE_PLATFORM, psnApiAccessToken);
            if (status != null) {
                String reportedState = status.getCommandStatus() + "/" + status.getActionType();
                if (statusHandler != null && !lastReportedState.equals(reportedState)) {
                    lastReportedState = reportedState;
                    Platform.runLater(() -> statusHandler.accept(status));
                }

                if (status.isCompleted()) {
                    Logger.info("[GAME LAUNCH]: The console reported the command as completed, {}", status);
                    return true;
                }
                if (status.isFailed()) {
                    warn("[GAME LAUNCH]: The console did not start the game, {}", status);
                    return false;
                }
            }

            ThreadingUtil.waitForMs(GAME_LAUNCH_POLL_INTERVAL_IN_MILLIS);
        }

        warn("[GAME LAUNCH]: The console did not report the game as started within {} ms", GAME_LAUNCH_TIMEOUT_IN_MILLIS);
        return false;
    }

    /**
     * Returns just the token and drops the unreachable flag.
     */
    private String resolvePsnApiAccessToken(TokenInfo tokenInfo) {
        return resolvePsnApiToken(tokenInfo).accessToken();
    }

    //The whole token work of one account runs under one lock
    private PsnApiTokenResult resolvePsnApiToken(TokenInfo tokenInfo) {
        // computeIfAbsent is atomic on ConcurrentHashMap, so two threads working on one account
        // get the same lock object.
        Object lock = PSN_API_TOKEN_LOCKS.computeIfAbsent(tokenInfo.getAccountId(), accountId -> new Object());

        synchronized (lock) {
            return resolvePsnApiTokenExclusively(tokenInfo);
        }
    }

    /**
     * Tries three sources in order: a recent attempt, the stored refresh token, then the stored
     * npsso. On success it stores the tokens, records the attempt and saves the token info. If any
     * step went unanswered, the credentials are kept and unreachable is returned. With no
     * credentials at all, the stored access token, or null, is returned unchecked. Only when every
     * held credential was refused are the tokens cleared and marked expired.
     */
    private PsnApiTokenResult resolvePsnApiTokenExclusively(TokenInfo tokenInfo) {
        //a recent attempt answers for the callers that waited on the lock
        PsnApiTokenResult recentResult = resultOfRecentAttempt(tokenInfo);
        if (recentResult != null) {
            return recentResult;
        }

        boolean anythingWentUnanswered = false;

        String storedRefreshToken = tokenInfo.getPsnApiRefreshToken();
        boolean hasRefreshToken = storedRefreshToken != null && !storedRefreshToken.isBlank();
        if (hasRefreshToken) {
            PsnAuthAnswer<PsnApiAuthTokens> refreshed = refreshPsnApiTokens(storedRefreshToken);
            PsnApiAuthTokens tokens = refreshed.value();
            if (tokens != null) {
                // Keeps the old refresh token when the answer carries no new one.
                String refreshToken = tokens.getRefreshToken() == null ? storedRefreshToken : tokens.getRefreshToken();
                tokenInfo.setPsnApiTokens(tokens.getAccessToken(), refreshToken);
                noteAttempt(tokenInfo, tokens.getAccessToken(), false);

                PreferenceManager.getInstance().saveOrUpdateTokenInfo(tokenInfo);
                return PsnApiTokenResult.of(tokens.getAccessToken());
            }

            // Set only when the refresh was not refused. A refusal falls through to the npsso
            // without counting as unanswered.
            anythingWentUnanswered = !refreshed.isRejected();
        }

        if (tokenInfo.hasNpsso()) {
            PsnAuthAnswer<PsnApiMetadata> minted = mintPsnApiMetadata(tokenInfo.getAccountId(), tokenInfo.getNpsso());
            PsnApiMetadata metadata = minted.value();
            if (metadata != null && metadata.psnApiAccessToken() != null) {
                info("Minted new PSN API tokens from the stored npsso for account id {}", tokenInfo.getAccountId());

                tokenInfo.setPsnApiTokens(metadata.psnApiAccessToken(), metadata.psnApiRefreshToken());
                if (metadata.avatarUrl() != null) {
                    tokenInfo.setPsnAvatarUrl(metadata.avatarUrl());
                }
                noteAttempt(tokenInfo, metadata.psnApiAccessToken(), false);

                PreferenceManager.getInstance().saveOrUpdateTokenInfo(tokenInfo);
                return PsnApiTokenResult.of(metadata.psnApiAccessToken());
            }

            // Either step going unanswered is enough. Example: a refused refresh plus an
            // unanswered npsso exchange still gives unreachable and keeps both credentials.
            anythingWentUnanswered = anythingWentUnanswered || !minted.isRejected();
        }

        if (anythingWentUnanswered) {
            //Sony could not be asked - the credentials may still work, so they stay
            info("The PSN API token of account id {} was left alone because Sony did not answer", tokenInfo.getAccountId());
            // Recorded so that callers within the next 10 s get unreachable without waiting on the
            // network again.
            noteAttempt(tokenInfo, null, true);
            return PsnApiTokenResult.unreachable();
        }

        //no credentials at all - the already stored access token is all there is
        if (!hasRefreshToken && !tokenInfo.hasNpsso()) {
            return PsnApiTokenResult.of(tokenInfo.hasPsnApiTokens() ? tokenInfo.getPsnApiAccessToken() : null);
        }

        //Sony turned every credential we hold down
        warn("Clearing the PSN API tokens for account id {} because Sony turned every credential down", tokenInfo.getAccountId());
        // No attempt is recorded on this path.
        tokenInfo.clearPsnApiTokens();
        tokenInfo.markPsnApiTokenExpired();

        PreferenceManager.getInstance().saveOrUpdateTokenInfo(tokenInfo);
        return PsnApiTokenResult.of(null);
    }

    /**
     * Answers from the last attempt. An unanswered attempt gives unreachable for 10 s. An answered
     * one gives its token for 30 s, but only while tokenInfo still holds that same access token. A
     * negative age, from a clock set back, forces a fresh attempt. Example: a token obtained 12 s
     * ago and still stored is reused; at 31 s a new refresh runs.
     */
    private PsnApiTokenResult resultOfRecentAttempt(TokenInfo tokenInfo) {
        PsnApiTokenAttempt attempt = PSN_API_TOKEN_ATTEMPTS.get(tokenInfo.getAccountId());
        if (attempt == null) {
            return null;
        }

        long age = currentTimeMillis() - attempt.finishedAt();
        if (age < 0) { //the clock moved backwards
            return null;
        }

        if (attempt.unanswered()) {
            return age < PSN_AUTH_UNANSWERED_WINDOW_IN_MILLIS ? PsnApiTokenResult.unreachable() : null;
        }

        if (age < PSN_API_TOKEN_REUSE_WINDOW_IN_MILLIS && attempt.accessToken() != null
                && attempt.accessToken().equals(tokenInfo.getPsnApiAccessToken())) {
            return PsnApiTokenResult.of(attempt.accessToken());
        }

        return null;
    }

    /**
     * Overwrites the account's previous record. finishedAt is taken now, after the network calls
     * have returned.
     */
    private void noteAttempt(TokenInfo tokenInfo, String accessToken, boolean unanswered) {
        PSN_API_TOKEN_ATTEMPTS.put(tokenInfo.getAccountId(),
                new PsnApiTokenAttempt(currentTimeMillis(), accessToken, unanswered));
    }

    //A HEAD answer of any code means the network path works.
    private boolean isPsnReachable() {
        // A client derived with newBuilder, with 4 s connect and whole-call limits so the probe
        // returns quickly. The shared client's own settings stay as they are.
        OkHttpClient httpClient = HttpUtil.getOkHttpClient().newBuilder()
                .connectTimeout(PSN_REACHABILITY_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                .callTimeout(PSN_REACHABILITY_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().url("https://auth.api.sonyentertainmentnetwork.com/2.0/oauth/token").head().build();

        // try-with-resources closes the response. Getting any response at all is the success case.
        try (Response ignored = httpClient.newCall(request).execute()) {
            return true;
        } catch (Exception e) {
            Logger.info("PSN cannot be reached, {}", e.getMessage());
            return false;
        }
    }

    /**
     * Asks once. Only when the answer is neither a value nor a refusal does it wait 2,000 ms and
     * ask a second time, returning that second answer as is.
     */
    private PsnAuthAnswer<PsnApiAuthTokens> refreshPsnApiTokens(String refreshToken) {
        PsnAuthAnswer<PsnApiAuthTokens> answer = PsnApiUtil.refreshAuthTokensWithAnswer(refreshToken);

        if (answer.value() == null && !answer.isRejected()) { //one retry only
            Logger.info("The PSN API token refresh did not reach Sony, asking again in {} ms", PSN_AUTH_RETRY_DELAY_IN_MILLIS);

            ThreadingUtil.waitForMs(PSN_AUTH_RETRY_DELAY_IN_MILLIS);
            return PsnApiUtil.refreshAuthTokensWithAnswer(refreshToken);
        }

        return answer;
    }

    /**
     * Applies the same one-retry rule as refreshPsnApiTokens to the whole npsso-to-metadata
     * exchange. With both credentials held and no answers, a lookup can take two 2 s waits plus
     * four rounds of network calls.
     */
    private PsnAuthAnswer<PsnApiMetadata> mintPsnApiMetadata(long accountId, String npsso) {
        PsnAuthAnswer<PsnApiMetadata> answer = resolvePsnApiMetadataFromNpssoWithAnswer(accountId, npsso);

        if (answer.value() == null && !answer.isRejected()) { //Sony did not refuse, so ask once more
            Logger.info("The npsso exchange did not reach Sony, asking again in {} ms", PSN_AUTH_RETRY_DELAY_IN_MILLIS);

            ThreadingUtil.waitForMs(PSN_AUTH_RETRY_DELAY_IN_MILLIS);
            return resolvePsnApiMetadataFromNpssoWithAnswer(accountId, npsso);
        }

        return answer;
    }

    //Nothing to refresh without a valid token info and without an npsso
    private boolean hasNoCredentialsToRefresh(TokenInfo tokenInfo) {
        // True only when both are missing, so an npsso alone keeps an entry eligible for refresh.
        return !tokenInfo.isValidTokenInfo() && !tokenInfo.hasNpsso();
    }

    /**
     * Returns the new TokenInfo or null. The Remote Play refresh token is tried first and the
     * npsso mint second. The PSN API tokens are then brought up to date on the result, or on the
     * old entry if both failed. Only a non-null result is saved. Exceptions are logged, and the
     * method returns whatever result held at that point.
     */
    private TokenInfo updateTokenInfo(TokenInfo tokenInfo) {
        info("Start refreshing PSN token");

        TokenInfo result = null;

        try {
            result = refreshTokenInfo(tokenInfo);
            if (result == null && tokenInfo.hasNpsso()) {
                //The refresh failed - mint fresh tokens from the npsso instead
                result = mintTokenInfoFromNpsso(tokenInfo);
            }

            // Runs even when both steps failed, so the old entry's PSN API tokens are still
            // refreshed.
            refreshPsnApiTokensWithRemotePlay(result != null ? result : tokenInfo);

            if (result != null) {
                Logger.info("Successfully updated PSN token. Account id {}, online id {}", result.getAccountId(), result.getOnlineId());
                PreferenceManager.getInstance().saveOrUpdateTokenInfo(result);
            } else {
                Logger.warn("Could not update PSN token by account id as the result was null");
            }
        } catch (Exception e) {
            Logger.error(e, "Unknown exception while updating PSN token by account id");
        }

        return result;
    }

    //Keeps the PSN API tokens fresh along with the Remote Play token refresh
    private void refreshPsnApiTokensWithRemotePlay(TokenInfo tokenInfo) {
        // && binds tighter than ||, so this reads: null, or (no PSN API tokens and no npsso).
        if (tokenInfo == null || !tokenInfo.hasPsnApiTokens() && !tokenInfo.hasNpsso()) {
            return;
        }

        // The returned token is ignored. The call is made for its side effect of storing and
        // saving any new tokens on tokenInfo.
        resolvePsnApiAccessToken(tokenInfo);
    }

    /**
     * Turns the npsso into a Remote Play code with a generated DUID, then into tokens; a missing
     * refresh token counts as failure. The new entry keeps the old one's PSN API tokens, profile,
     * avatar and npsso, and gets a fresh timestamp.
     */
    private TokenInfo mintTokenInfoFromNpsso(TokenInfo tokenInfo) {
        String authCode = PsnApiUtil.exchangeNpssoForRemotePlayCode(tokenInfo.getNpsso(), DuidUtil.generateFakeDuidId());
        PsnApiAuthTokens authTokens = PsnApiUtil.exchangeRemotePlayCodeForTokens(authCode);
        if (authTokens == null || authTokens.getRefreshToken() == null) {
            Logger.warn("Could not mint Remote Play tokens from the stored npsso for account id {}", tokenInfo.getAccountId());
            return null;
        }

        info("Minted new Remote Play tokens from the stored npsso for account id {}", tokenInfo.getAccountId());
        TokenInfo mintedTokenInfo = new TokenInfo(tokenInfo.getAccountId(), tokenInfo.getOnlineId(), authTokens.getAccessToken(), authTokens.getRefreshToken(),
                tokenInfo.getPsnProfileUrl(), tokenInfo.getPsnAvatarUrl(), tokenInfo.getPsnApiAccessToken(), tokenInfo.getPsnApiRefreshToken(),
                tokenInfo.getNpsso(), currentTimeMillis());
        // Carries over the old entry's PSN API token expiry state as well.
        mintedTokenInfo.inheritPsnApiTokenExpiry(tokenInfo);

        return mintedTokenInfo;
    }

    /**
     * Posts a refresh-token grant as a form body with Basic authorization. The new TokenInfo takes
     * the access and refresh tokens from the JSON reply, copies the other fields from the old
     * entry, and is stamped with the current time. Any failure returns null: a non-2xx code,
     * missing or blank fields, or an exception.
     */
    private TokenInfo refreshTokenInfo(TokenInfo tokenInfo) {
        String authorization = "Basic " + Base64.getEncoder().encodeToString("CLIENT_ID:CLIENT_SECRET".getBytes(StandardCharsets.ISO_8859_1));
        String bodyValue = String.format("grant_type=refresh_token&refresh_token=%s&scope=psn:clientapp referenceDataService:countryConfig.read pushNotification:webSocket.desktop.connect sessionManager:remotePlaySession.system.update&",
                tokenInfo.getRefreshToken());
        // Content-Length is computed from these ASCII bytes and set explicitly on the request.
        byte[] bodyBuffer = bodyValue.getBytes(StandardCharsets.US_ASCII);

        Request getAccessTokenRequest = new Request.Builder()
                .url("https://auth.api.sonyentertainmentnetwork.com/2.0/oauth/token")
                .addHeader("Authorization", authorization)
                .addHeader("Content-Length", Integer.toString(bodyBuffer.length))
                .post(RequestBody.create(bodyBuffer, MediaType.parse("application/x-www-form-urlencoded")))
                .build();
        Response tokenResponse = null;
        TokenInfo result = null;
        try {
            //A separate client with its own timeouts for the token call
            OkHttpClient httpClient = HttpUtil.getOkHttpClient().newBuilder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .callTimeout(25, TimeUnit.SECONDS)
                    .build();

            tokenResponse = httpClient.newCall(getAccessTokenRequest).execute();
            ResponseBody tokenResponseBody = tokenResponse.body();

            if (tokenResponse.isSuccessful() && tokenResponseBody != null) {
                byte[] responseData = tokenResponseBody.bytes();
                String data = new String(responseData, StandardCharsets.UTF_8);
                JSONObject responseJsonObject = new JSONObject(data);

                // A null online id is stored as empty.
                String onlineId = tokenInfo.getOnlineId() == null ? "" : tokenInfo.getOnlineId();
                String accessToken = responseJsonObject.getString("access_token");
                String refreshToken = responseJsonObject.getString("refresh_token");
                if (responseJsonObject.has("access_token") && responseJsonObject.has("refresh_token")) {
                    if (accessToken != null && !accessToken.isBlank() && refreshToken != null && !refreshToken.isBlank()) {
                        Logger.info("Successfully refreshed PSN token");
                        result = new TokenInfo(tokenInfo.getAccountId(), onlineId, accessToken, refreshToken, tokenInfo.getPsnProfileUrl(),
                                tokenInfo.getPsnAvatarUrl(), tokenInfo.getPsnApiAccessToken(), tokenInfo.getPsnApiRefreshToken(),
                                tokenInfo.getNpsso(), System.currentTimeMillis());
                        //keep the previously known PSN API token expiry
                        result.inheritPsnApiTokenExpiry(tokenInfo);
                    } else {
                        Logger.warn("Token result did not contain expected values.");
                    }
                } else {
                    Logger.warn("Token result did not contain expected values.");
                }
            } else {
                Logger.warn("Response for token refresh was not successful. Http code was: {}", tokenResponse.code());
            }
        } catch (Exception e) {
            Logger.error("Exception occurred while token refresh was performed. Exception was: {}", e);
        } finally {
            // The response is closed on every path, including parse errors, and a failure while
            // closing is ignored.
            if (tokenResponse != null) {
                try {
                    tokenResponse.close();
                } catch (Exception ignored) {
                }
            }
        }

        return result;
    }
}
