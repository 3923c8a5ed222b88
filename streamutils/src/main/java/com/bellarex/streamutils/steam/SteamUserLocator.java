package com.bellarex.streamutils.steam;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Picks the profile shortcuts are written for: the folders below {@code userdata/} are the
 * profiles, and the text file {@code config/loginusers.vdf} adds their names and which one signed
 * in last. A single profile is taken as is; of several, the one marked most recent.
 */
final class SteamUserLocator {

    private SteamUserLocator() {}

    static Resolution resolveTarget(SteamInstallation installation) {
        List<SteamUser> users = users(installation.root());
        if (users.isEmpty()) {
            return new Resolution(null, SteamFailure.STEAM_USER_NOT_FOUND);
        }
        // A single profile is taken even without a login entry or a MostRecent mark.
        if (users.size() == 1) {
            return new Resolution(users.getFirst(), null);
        }
        // The mark must be on exactly one profile. No mark, or several marks, leaves the choice
        // unresolved.
        List<SteamUser> mostRecent = users.stream().filter(SteamUser::mostRecent).toList();
        return mostRecent.size() == 1
                ? new Resolution(mostRecent.getFirst(), null)
                : new Resolution(null, SteamFailure.MULTIPLE_USERS_UNRESOLVED);
    }

    private static List<SteamUser> users(Path root) {
        // A missing or unreadable login file gives an empty map. Profiles are still listed, with
        // null names.
        Map<String, Object> logins = loginUsers(root.resolve("config").resolve("loginusers.vdf"));
        List<SteamUser> users = new ArrayList<>();
        try (Stream<Path> children = Files.list(root.resolve("userdata"))) {
            // Files.list promises no order, so entries are sorted by path text. As text, "10"
            // sorts before "9".
            for (Path directory : children.sorted(Comparator.comparing(Path::toString)).toList()) {
                String name = directory.getFileName().toString();
                // Account 0 is the folder of a signed-out client, not a profile.
                if (!Files.isDirectory(directory) || !name.matches("\\d{1,10}") || Long.parseLong(name) == 0) {
                    continue;
                }
                long accountId = Long.parseLong(name);
                // The login file keys profiles by the 64 bit id, so the account id is offset to
                // match.
                long steamId64 = accountId + SteamUser.STEAM_ID64_BASE;
                // A missing or non-object entry gives null names, not most recent, and timestamp
                // 0.
                Map<String, Object> login = logins.get(String.valueOf(steamId64)) instanceof Map<?, ?> map
                        ? castMap(map) : Map.of();
                users.add(new SteamUser(steamId64, accountId,
                        text(login, "AccountName"), text(login, "PersonaName"),
                        "1".equals(text(login, "MostRecent")),
                        parseLong(text(login, "Timestamp")), directory));
            }
        } catch (IOException | RuntimeException e) {
            // No readable userdata folder: no profiles.
        }
        return users;
    }

    /** The {@code users} object of the login file, keyed by 64 bit id; empty when unreadable. */
    private static Map<String, Object> loginUsers(Path file) {
        try {
            // The "users" lookup ignores case because the parsed maps do.
            Object users = parseText(Files.readString(file, StandardCharsets.UTF_8)).get("users");
            return users instanceof Map<?, ?> map ? castMap(map) : Map.of();
        } catch (IOException | RuntimeException e) {
            return Map.of();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Map<?, ?> map) {
        return (Map<String, Object>) map;
    }

    private static String text(Map<String, Object> map, String key) {
        // A nested object under the key reads as null.
        return map.get(key) instanceof String value ? value : null;
    }

    private static long parseLong(String value) {
        try {
            // Null or non-numeric text gives 0. Surrounding spaces are allowed.
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Reads the text key/value format: quoted or bare tokens in key/value pairs, braces for nested
     * objects, {@code //} comments. Keys are matched ignoring case, as the client does.
     */
    private static Map<String, Object> parseText(String text) {
        // With a case-insensitive order, a later key differing only in case replaces the earlier
        // one.
        Map<String, Object> root = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Deque<Map<String, Object>> parents = new ArrayDeque<>();
        Map<String, Object> current = root;
        String key = null;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (text.startsWith("//", i)) {
                int end = text.indexOf('\n', i);
                // Stops at the newline, which the whitespace branch then skips. A comment with no
                // newline ends the parse.
                i = end < 0 ? text.length() : end;
            } else if (c == '{') {
                Map<String, Object> child = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                // A brace with no key before it opens an object that is read but attached nowhere.
                if (key != null) {
                    current.put(key, child);
                }
                parents.push(current);
                current = child;
                key = null;
                i++;
            } else if (c == '}') {
                // A surplus closing brace returns to the root instead of failing.
                current = parents.isEmpty() ? root : parents.pop();
                key = null;
                i++;
            } else {
                StringBuilder token = new StringBuilder();
                if (c == '"') {
                    i++;
                    while (i < text.length() && text.charAt(i) != '"') {
                        char d = text.charAt(i++);
                        if (d == '\\' && i < text.length()) {
                            char escaped = text.charAt(i++);
                            // Only \n and \t are translated. Any other escaped character is kept
                            // as is, so \" gives a quote and \\ a backslash.
                            d = escaped == 'n' ? '\n' : escaped == 't' ? '\t' : escaped;
                        }
                        token.append(d);
                    }
                    // Steps past the closing quote. For an unterminated string this only moves
                    // past the end.
                    i++;
                } else {
                    // A bare token ends at whitespace, a brace or a quote.
                    while (i < text.length() && !Character.isWhitespace(text.charAt(i))
                            && "{}\"".indexOf(text.charAt(i)) < 0) {
                        token.append(text.charAt(i++));
                    }
                }
                // Tokens alternate key, value. A key followed by a brace names the nested object
                // instead.
                if (key == null) {
                    key = token.toString();
                } else {
                    current.put(key, token.toString());
                    key = null;
                }
            }
        }
        return root;
    }

    /**
     * The chosen profile, or why none could be chosen.
     *
     * @param user    the profile, {@code null} when unresolved
     * @param failure {@code STEAM_USER_NOT_FOUND} or {@code MULTIPLE_USERS_UNRESOLVED} when unresolved
     */
    record Resolution(SteamUser user, SteamFailure failure) {

        boolean isResolved() {
            return user != null;
        }
    }
}
