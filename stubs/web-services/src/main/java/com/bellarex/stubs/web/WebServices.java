// Stand-in web services (stubs/web-services): replacement written for this build, not the real services.
package com.bellarex.stubs.web;

import com.bellarex.remoteplay.data.DeviceType;
import com.bellarex.remoteplay.discovery.DiscoveryProtocol;
import com.bellarex.remoteplay.registration.RegistrationProtocol;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * One HTTPS server for every host in {@link TrustMaterial#HOSTS}, told apart by the Host header. The account
 * service is a plain sign-in stand-in: any well-formed user name signs in, and its account id is derived from the
 * name. Tokens, codes and sign-in cookies (npsso) are random, kept in memory, checked on every call and refused
 * (401/400) when unknown, expired or signed out. The web API lists the PS5 stand-in consoles it was told about with
 * the titles it was told about installed, reports those titles as played (the earlier on the command line, the more
 * recent; starting one makes it the most recent) and serves their artwork and the avatars itself. For a remote
 * registration it hands out a one-time grant for a console of the account after telling it to the console's
 * registrar on loopback (RegistrationProtocol: "GRANT RP-DISCOVERY/1" with grant and account-id); the console then
 * takes a registration that carries the grant instead of a PIN.
 */
public final class WebServices implements AutoCloseable {
    /** A stand-in console on the account: PS4 or PS5, its nickname and the loopback address it listens on. */
    public record StandInConsole(String type, String nickname, String address) {
        public String duid() {
            return "0000000700410080" + HexFormat.of().formatHex(sha256("duid:" + nickname), 0, 16).toUpperCase();
        }
    }

    public record Title(String titleId, String name) {
    }

    private record Account(String onlineId, long accountId) {
    }

    private record Grant(String kind, Account account, long expiresAt) {
    }

    private record Command(Account account, String titleId, boolean installed, long startedAt) {
    }

    private static final Pattern ONLINE_ID = Pattern.compile("[A-Za-z0-9_-]{3,16}");
    private static final String WEB_API = "https://m.np.playstation.com";
    private static final String RP_REDIRECT = "https://remoteplay.dl.playstation.net/remoteplay/redirect";
    private static final long MINUTE = 60_000L;
    private static final long COMMAND_RUN_MS = 1500;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Gson GSON = new Gson();

    private final List<StandInConsole> consoles;
    private final List<Title> titles;
    private final String versionCode;
    private final Set<String> firmwareWarnings;
    private final long startedAt = System.currentTimeMillis();
    private final Map<String, Grant> grants = new ConcurrentHashMap<>();
    private final Map<String, Long> played = new ConcurrentHashMap<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final Map<String, String> phoneLinks = new ConcurrentHashMap<>();
    private HttpsServer server;

    public WebServices(List<StandInConsole> consoles, List<Title> titles, String versionCode, Set<String> firmwareWarnings) {
        this.consoles = List.copyOf(consoles);
        this.titles = List.copyOf(titles);
        this.versionCode = versionCode;
        this.firmwareWarnings = Set.copyOf(firmwareWarnings);
    }

    public void start(InetSocketAddress address, TrustMaterial material) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(material.keyStore())) {
            keyStore.load(in, TrustMaterial.PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, TrustMaterial.PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", e.toString());
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Lets every access token issued so far run out, as time would. */
    public void expireAccessTokens() {
        grants.replaceAll((token, grant) -> grant.kind().endsWith("access") ? new Grant(grant.kind(), grant.account(), 0) : grant);
    }

    /** Signs the user out everywhere: every token, code and sign-in cookie of the account is refused from now on. */
    public void signOut(String onlineId) {
        grants.values().removeIf(grant -> grant.account().onlineId().equalsIgnoreCase(onlineId));
    }

    /** The account id of a user name: a positive 63-bit number derived from the lower-case name. */
    public static long accountIdOf(String onlineId) {
        byte[] hash = sha256("account:" + onlineId.toLowerCase());
        long id = 0;
        for (int i = 0; i < 8; i++) {
            id = id << 8 | (hash[i] & 0xFF);
        }
        id &= Long.MAX_VALUE;
        return id == 0 ? 1 : id;
    }

    private void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        switch (host) {
            case "auth.api.sonyentertainmentnetwork.com" -> {
                if (path.equals("/2.0/oauth/authorize")) {
                    authorize(ex, query, "rp-code", RP_REDIRECT);
                } else if (path.equals("/2.0/oauth/token") && method.equals("POST")) {
                    token(ex, "rp");
                } else if (path.startsWith("/2.0/oauth/token/") && method.equals("GET")) {
                    Account account = check(path.substring("/2.0/oauth/token/".length()), "rp-access");
                    if (account == null) {
                        json(ex, 401, Map.of("error", "invalid_token"));
                    } else {
                        json(ex, 200, Map.of("online_id", account.onlineId(), "user_id", Long.toUnsignedString(account.accountId()),
                                "scopes", "psn:clientapp"));
                    }
                } else if (path.equals("/2.0/oauth/token")) {
                    send(ex, 405, "text/plain", "");
                } else {
                    notFound(ex);
                }
            }
            case "ca.account.sony.com" -> {
                if (path.equals("/api/v1/ssocookie")) {
                    ssoCookie(ex, query);
                } else if (path.equals("/api/authz/v3/oauth/authorize")) {
                    authorize(ex, query, "api-code", null);
                } else if (path.equals("/api/authz/v3/oauth/token") && method.equals("POST")) {
                    token(ex, "api");
                } else {
                    notFound(ex);
                }
            }
            case "asm.np.community.playstation.net" -> {
                if (bearer(ex, "rp-access") != null) {
                    json(ex, 200, Map.of("url", WEB_API + "/api/profile/v1"));
                } else {
                    json(ex, 401, Map.of("error", "invalid_token"));
                }
            }
            case "remoteplay.dl.playstation.net" -> send(ex, 200, "text/html; charset=utf-8",
                    page("Signed in", "<p>Copy this page's address into the app's sign-in field:</p><p><code>https://"
                            + host + html(ex.getRequestURI().toString()) + "</code></p>"));
            case "m.np.playstation.com" -> webApi(ex, path, query);
            case "api.ipify.org", "api64.ipify.org" ->
                    send(ex, 200, "text/plain", ex.getRemoteAddress().getAddress().getHostAddress());
            case "psn-lookup.example" -> {
                String name = query.getOrDefault("username", "");
                if (ONLINE_ID.matcher(name).matches()) {
                    json(ex, 200, Map.of("user_id", Long.toUnsignedString(accountIdOf(name)), "online_id", name));
                } else {
                    json(ex, 404, Map.of("error", "User not found"));
                }
            }
            case "account-api.example" -> {
                String name = query.getOrDefault("onlineId", "");
                String key = ex.getRequestHeaders().getFirst("x-api-key");
                if (key == null || key.isBlank()) {
                    json(ex, 401, Map.of("error", "missing api key"));
                } else if (ONLINE_ID.matcher(name).matches()) {
                    json(ex, 200, Map.of("userId", Long.toUnsignedString(accountIdOf(name)), "onlineId", name));
                } else {
                    json(ex, 404, Map.of("error", "User not found"));
                }
            }
            case "app.example" -> phoneLink(ex, path, query);
            case "updates.example" -> {
                if (path.startsWith("/main/psplay/notification/version_psplay_")) {
                    send(ex, 200, "text/plain", versionCode + "\n");
                } else if (path.matches("/master/psplay/notification/code_ps[45]")) {
                    send(ex, 200, "text/plain", (firmwareWarnings.contains(path.substring(path.length() - 3)) ? "1" : "0") + "\n");
                } else {
                    notFound(ex);
                }
            }
            default -> notFound(ex);
        }
    }

    /**
     * Sign-in page of both OAuth clients. With a valid sign-in cookie (npsso) it redirects at once with a fresh
     * code; with an unknown cookie it refuses (401); without one it asks for a user name and then sets the cookie.
     */
    private void authorize(HttpExchange ex, Map<String, String> query, String codeKind, String fixedRedirect) throws IOException {
        String redirect = fixedRedirect != null ? fixedRedirect : query.get("redirect_uri");
        if (redirect == null || redirect.isBlank()) {
            json(ex, 400, Map.of("error", "invalid_request"));
            return;
        }
        String npsso = cookie(ex, "npsso");
        Account account;
        if (query.containsKey("signin")) {
            account = signIn(query.get("signin"));
            if (account == null) {
                send(ex, 200, "text/html; charset=utf-8", signInForm(query, "That user name is not valid."));
                return;
            }
            npsso = issue("npsso", account, 60 * 24 * 60 * MINUTE);
            ex.getResponseHeaders().add("Set-Cookie", "npsso=" + npsso + "; Path=/; Secure; HttpOnly");
        } else if (npsso == null) {
            send(ex, 200, "text/html; charset=utf-8", signInForm(query, null));
            return;
        } else if ((account = check(npsso, "npsso")) == null) {
            json(ex, 401, Map.of("error", "login_required"));
            return;
        }
        String code = issue(codeKind, account, 5 * MINUTE);
        ex.getResponseHeaders().add("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
        send(ex, 302, "text/plain", "");
    }

    private void ssoCookie(HttpExchange ex, Map<String, String> query) throws IOException {
        String npsso = cookie(ex, "npsso");
        if (query.containsKey("signin")) {
            Account account = signIn(query.get("signin"));
            if (account == null) {
                send(ex, 200, "text/html; charset=utf-8", signInForm(query, "That user name is not valid."));
                return;
            }
            npsso = issue("npsso", account, 60 * 24 * 60 * MINUTE);
            ex.getResponseHeaders().add("Set-Cookie", "npsso=" + npsso + "; Path=/; Secure; HttpOnly");
        } else if (npsso == null || check(npsso, "npsso") == null) {
            send(ex, 200, "text/html; charset=utf-8", signInForm(query, null));
            return;
        }
        json(ex, 200, Map.of("npsso", npsso));
    }

    /** Token endpoint of a client ("rp" or "api"): a code or a refresh token (used once) for a new token pair. */
    private void token(HttpExchange ex, String client) throws IOException {
        Map<String, String> body = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String grantType = body.getOrDefault("grant_type", "");
        Account account;
        if (grantType.equals("authorization_code")) {
            account = consume(body.get("code"), client + "-code");
        } else if (grantType.equals("refresh_token")) {
            account = consume(body.get("refresh_token"), client + "-refresh");
        } else {
            json(ex, 400, Map.of("error", "unsupported_grant_type"));
            return;
        }
        if (account == null) {
            json(ex, 400, Map.of("error", "invalid_grant"));
            return;
        }
        Map<String, Object> tokens = new LinkedHashMap<>();
        tokens.put("access_token", issue(client + "-access", account, 60 * MINUTE));
        tokens.put("token_type", "bearer");
        tokens.put("expires_in", 3600);
        tokens.put("refresh_token", issue(client + "-refresh", account, 30 * 24 * 60 * MINUTE));
        json(ex, 200, tokens);
    }

    private void webApi(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        if (path.startsWith("/images/") && path.endsWith(".jpg")) {
            send(ex, 200, "image/jpeg", artwork(path));
            return;
        }
        boolean consoleList = path.equals("/api/remoteplay/v1/consoles") || path.equals("/api/remoteplay/v1/route")
                || path.equals("/api/remoteplay/v1/registration");
        Account account = bearer(ex, "api-access");
        if (account == null && consoleList) {
            account = bearer(ex, "rp-access");
        }
        if (account == null) {
            json(ex, 401, Map.of("error", Map.of("code", 2241, "message", "Invalid token")));
            return;
        }
        if (path.equals("/api/remoteplay/v1/consoles")) {
            List<Object> clients = new ArrayList<>();
            for (StandInConsole console : consoles) {
                if (console.type().equals("PS5")) {
                    List<Object> installed = titles.stream().map(t -> (Object) Map.of("npTitleId", t.titleId())).toList();
                    clients.add(Map.of("duid", console.duid(), "device", Map.of("name", console.nickname()),
                            "systemData", Map.of("installedTitles", Map.of("titles", installed))));
                }
            }
            json(ex, 200, Map.of("clients", clients));
        } else if (path.equals("/api/remoteplay/v1/route")) {
            route(ex, account);
        } else if (path.equals("/api/remoteplay/v1/registration")) {
            registrationGrant(ex, account);
        } else if (path.matches("/api/remoteplay/v1/consoles/[^/]+/commands") && ex.getRequestMethod().equals("POST")) {
            String duid = path.split("/")[5];
            JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            String titleId = body.has("titleId") ? body.get("titleId").getAsString() : "";
            if (consoles.stream().noneMatch(c -> c.type().equals("PS5") && c.duid().equalsIgnoreCase(duid))) {
                json(ex, 404, Map.of("error", "unknown console"));
                return;
            }
            String commandId = token();
            boolean installed = titles.stream().anyMatch(t -> t.titleId().equalsIgnoreCase(titleId));
            commands.put(commandId, new Command(account, titleId.toUpperCase(), installed, System.currentTimeMillis()));
            json(ex, 200, Map.of("commandId", commandId));
        } else if (path.startsWith("/api/remoteplay/v1/commands/")) {
            Command command = commands.get(path.substring("/api/remoteplay/v1/commands/".length()));
            if (command == null || command.account().accountId() != account.accountId()) {
                json(ex, 404, Map.of("error", "unknown command"));
                return;
            }
            long doneAt = command.startedAt() + COMMAND_RUN_MS;
            String status = !command.installed() ? "FAILED" : System.currentTimeMillis() < doneAt ? "IN_PROGRESS" : "COMPLETED";
            if (status.equals("COMPLETED")) {
                played.merge(account.accountId() + "/" + command.titleId(), doneAt, Math::max);
            }
            json(ex, 200, Map.of("commandStatus", status, "actionType", "START_TITLE"));
        } else if (path.equals("/api/gamelist/v1/users/me/titles")) {
            int limit = Math.max(0, Integer.parseInt(query.getOrDefault("limit", "50")));
            int offset = Math.max(0, Integer.parseInt(query.getOrDefault("offset", "0")));
            List<Map<String, Object>> all = new ArrayList<>();
            for (int i = 0; i < titles.size(); i++) {
                Title title = titles.get(i);
                long last = played.getOrDefault(account.accountId() + "/" + title.titleId().toUpperCase(), startedAt - (i + 1) * MINUTE);
                all.add(Map.of("titleId", title.titleId(), "name", title.name(), "category", "ps5_native_game",
                        "imageUrl", WEB_API + "/images/title/" + title.titleId() + ".jpg",
                        "lastPlayedDateTime", Instant.ofEpochMilli(last).toString()));
            }
            all.sort(Comparator.comparing((Map<String, Object> t) -> (String) t.get("lastPlayedDateTime")).reversed());
            List<Map<String, Object>> page = all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + limit));
            json(ex, 200, Map.of("titles", page, "totalItemCount", all.size()));
        } else if (path.matches("/api/profile/v1/users/\\d+")) {
            String id = path.substring(path.lastIndexOf('/') + 1);
            json(ex, 200, Map.of("accountId", id, "avatarUrl", WEB_API + "/images/avatar/" + id + ".jpg"));
        } else {
            notFound(ex);
        }
    }

    /**
     * Where a console of the account can be reached over the internet (for the online wake and the remote
     * connect): by device id, else by nickname, else the only console of the platform.
     */
    private void route(HttpExchange ex, Account account) throws IOException {
        StandInConsole found = console(ex);
        if (found == null) {
            json(ex, 404, Map.of("error", "no such console on the account"));
        } else {
            json(ex, 200, Map.of("address", found.address(), "duid", found.duid(), "nickname", found.nickname()));
        }
    }

    /**
     * A one-time registration grant for a console of the account (found as for route), told to the console first;
     * 503 when the console (on loopback only) does not take it.
     */
    private void registrationGrant(HttpExchange ex, Account account) throws IOException {
        StandInConsole found = console(ex);
        if (found == null) {
            json(ex, 404, Map.of("error", "no such console on the account"));
            return;
        }
        String grant = token();
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put(RegistrationProtocol.GRANT, grant);
        fields.put(RegistrationProtocol.ACCOUNT_ID, Long.toUnsignedString(account.accountId()));
        int status = -1;
        InetAddress address = InetAddress.getByName(found.address());
        if (address.isLoopbackAddress()) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, DiscoveryProtocol.port(DeviceType.valueOf(found.type()))), 3000);
                socket.setSoTimeout(3000);
                socket.getOutputStream().write(DiscoveryProtocol.message(RegistrationProtocol.grantLine(), fields));
                socket.shutdownOutput();
                byte[] answer = socket.getInputStream().readNBytes(RegistrationProtocol.MAX_MESSAGE);
                status = DiscoveryProtocol.status(DiscoveryProtocol.parse(answer, answer.length).get(DiscoveryProtocol.FIRST_LINE));
            } catch (IOException e) {
                System.out.println("[web-services] registration grant not told to " + found.nickname() + ": " + e);
            }
        }
        if (status != RegistrationProtocol.STATUS_OK) {
            json(ex, 503, Map.of("error", "the console did not take the registration grant"));
        } else {
            json(ex, 200, Map.of("address", found.address(), "grant", grant));
        }
    }

    /** The console a request body names: by device id, else by nickname, else the only console of the platform. */
    private StandInConsole console(HttpExchange ex) throws IOException {
        JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String duid = body.has("duid") ? body.get("duid").getAsString() : "";
        String nickname = body.has("nickname") ? body.get("nickname").getAsString() : "";
        String platform = body.has("platform") ? body.get("platform").getAsString() : "";
        List<StandInConsole> ofPlatform = consoles.stream().filter(c -> c.type().equalsIgnoreCase(platform)).toList();
        return ofPlatform.stream().filter(c -> !duid.isBlank() && c.duid().equalsIgnoreCase(duid)).findFirst()
                .or(() -> ofPlatform.stream().filter(c -> !nickname.isBlank() && c.nickname().equalsIgnoreCase(nickname)).findFirst())
                .orElse(ofPlatform.size() == 1 ? ofPlatform.getFirst() : null);
    }

    /** Relay of the phone sign-in: the phone page posts the encrypted sign-in, the program polls for it once. */
    private void phoneLink(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        String linkId = query.getOrDefault("linkId", "");
        switch (path) {
            case "/psnlink" -> send(ex, 200, "text/html; charset=utf-8", page("Phone sign-in",
                    "<p>Paste the sign-in token (npsso):</p><input id=t size=70><button onclick=go()>Send</button><p id=r></p>"
                            + "<script>async function go(){const [id,k]=location.hash.substring(1).split('.');"
                            + "const b=s=>Uint8Array.from(atob(s.replace(/-/g,'+').replace(/_/g,'/')),c=>c.charCodeAt(0));"
                            + "const u=a=>btoa(String.fromCharCode(...new Uint8Array(a))).replace(/\\+/g,'-').replace(/\\//g,'_').replace(/=+$/,'');"
                            + "const key=await crypto.subtle.importKey('raw',b(k),'AES-GCM',false,['encrypt']);"
                            + "const iv=crypto.getRandomValues(new Uint8Array(12));"
                            + "const c=await crypto.subtle.encrypt({name:'AES-GCM',iv},key,new TextEncoder().encode(document.getElementById('t').value));"
                            + "const r=await fetch('/psnlink/send?linkId='+id,{method:'POST',body:JSON.stringify({iv:u(iv),ciphertext:u(c)})});"
                            + "document.getElementById('r').textContent=r.ok?'Sent.':'Failed.';}</script>"));
            case "/psnlink/send" -> {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (linkId.isBlank() || !ex.getRequestMethod().equals("POST")) {
                    json(ex, 400, Map.of("error", "bad request"));
                } else {
                    phoneLinks.put(linkId, body);
                    json(ex, 200, Map.of("ok", true));
                }
            }
            case "/psnlink/poll" -> {
                String payload = phoneLinks.remove(linkId);
                if (payload == null) {
                    json(ex, 404, Map.of("error", "nothing yet"));
                } else {
                    send(ex, 200, "application/json", payload);
                }
            }
            default -> notFound(ex);
        }
    }

    private Account signIn(String onlineId) {
        return onlineId != null && ONLINE_ID.matcher(onlineId).matches() ? new Account(onlineId, accountIdOf(onlineId)) : null;
    }

    private String issue(String kind, Account account, long lifetimeMs) {
        String token = token();
        grants.put(token, new Grant(kind, account, System.currentTimeMillis() + lifetimeMs));
        return token;
    }

    private Account check(String token, String kind) {
        Grant grant = token == null ? null : grants.get(token);
        if (grant == null || !grant.kind().equals(kind)) {
            return null;
        }
        if (grant.expiresAt() <= System.currentTimeMillis()) {
            grants.remove(token);
            return null;
        }
        return grant.account();
    }

    private Account consume(String token, String kind) {
        Account account = check(token, kind);
        if (account != null) {
            grants.remove(token);
        }
        return account;
    }

    private Account bearer(HttpExchange ex, String kind) {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? check(authorization.substring(7).trim(), kind) : null;
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name) && !pair[1].isBlank()) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    /** A picture computed from the path: a two-colour gradient whose colours come from the title or account id. */
    private static byte[] artwork(String path) throws IOException {
        byte[] hash = sha256(path);
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(hash[0] & 0xFF, hash[1] & 0xFF, hash[2] & 0xFF),
                320, 180, new Color(hash[3] & 0xFF, hash[4] & 0xFF, hash[5] & 0xFF)));
        g.fillRect(0, 0, 320, 180);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static String signInForm(Map<String, String> query, String problem) {
        StringBuilder hidden = new StringBuilder();
        query.forEach((name, value) -> {
            if (!name.equals("signin")) {
                hidden.append("<input type=hidden name=\"").append(html(name)).append("\" value=\"").append(html(value)).append("\">");
            }
        });
        return page("Sign in", (problem == null ? "" : "<p>" + problem + "</p>")
                + "<form method=get>" + hidden + "<p>User name: <input name=signin autofocus> <button>Sign in</button></p></form>"
                + "<p>(Stand-in sign-in service: any user name of 3 to 16 letters, digits, - or _ signs in.)</p>");
    }

    private static String page(String title, String body) {
        return "<!doctype html><html><head><meta charset=utf-8><title>" + title + "</title></head><body><h1>" + title
                + "</h1>" + body + "</body></html>";
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (!pair.isEmpty()) {
                    String[] nv = pair.split("=", 2);
                    values.putIfAbsent(URLDecoder.decode(nv[0], StandardCharsets.UTF_8),
                            nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
                }
            }
        }
        return values;
    }

    private static String token() {
        byte[] bytes = new byte[48];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void notFound(HttpExchange ex) throws IOException {
        json(ex, 404, Map.of("error", "not found"));
    }

    private static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json", GSON.toJson(body));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean noBody = body.length == 0 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            ex.getResponseBody().write(body);
        }
    }
}
