/*
 * Runs addOrUpdateShortcut and targetUser against an install tree built in a JUnit temporary
 * folder, reading results back with BinaryVdf. The first test seeds shortcuts.vdf with one entry,
 * adds the shortcut with artwork for every slot, checks the new entry, the grid files and a single
 * backup, then repeats the call and expects nothing to change. The second checks that an
 * unreadable file fails and stays untouched. The third picks a profile from loginusers.vdf and
 * expects a refusal when no profile is marked most recent.
 */
package com.bellarex.streamutils.steam;

import com.bellarex.streamutils.steam.internal.BinaryVdf;
import com.bellarex.streamutils.steam.internal.VdfDocument;
import com.bellarex.streamutils.steam.internal.VdfObject;
import com.bellarex.streamutils.steam.internal.VdfValue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** The shortcut job against a stand-in install folder laid out like the client's, with no client running. */
class SteamIntegrationServiceTest {

    /**
     * A fresh folder for each test, so no test sees another's userdata.
     */
    @TempDir
    Path root;

    /**
     * Builds a new service on every call, so a repeated run sees only what an earlier run left on
     * disk; the installation supplier always gives the temporary folder.
     */
    private SteamIntegrationService service() {
        SteamInstallation installation = new SteamInstallation(root, root.resolve("steam.sh"));
        return new SteamIntegrationService(() -> Optional.of(installation), () -> false);
    }

    private SteamShortcutSpec spec() {
        Path exe = root.resolve("app/launcher");
        return new SteamShortcutSpec("Living room", exe, exe.getParent(), "--stream --console=aabbcc",
                null, List.of("Consoles"), List.of("--console=aabbcc"));
    }

    /**
     * Profile 12345 is the only userdata folder in the first two tests, and they expect the
     * service to use it without a loginusers.vdf.
     */
    private Path writeShortcuts(byte[] bytes) throws Exception {
        Path config = Files.createDirectories(root.resolve("userdata/12345/config"));
        return Files.write(config.resolve("shortcuts.vdf"), bytes);
    }

    @Test
    void addsShortcutBesideAnotherEntryThenReportsNoChange() throws Exception {
        // An existing entry under key "0" that the service must keep first and unchanged.
        VdfObject other = new VdfObject();
        other.put("appid", new VdfValue.VdfInt32(0x9000_0001));
        other.put("AppName", new VdfValue.VdfString("Other game"));
        other.put("Exe", new VdfValue.VdfString("\"/opt/other\""));
        VdfObject shortcuts = new VdfObject();
        shortcuts.put("0", other);
        // Kept so the backup can later be compared with the file as it was before the first run.
        byte[] original = BinaryVdf.write(new VdfDocument("shortcuts", shortcuts, new byte[]{0x08}));
        Path file = writeShortcuts(original);
        Map<SteamArtworkSlot, byte[]> artwork = new EnumMap<>(SteamArtworkSlot.class);
        // Each slot gets a distinct payload that starts with its ordinal, so a file written for
        // the wrong slot would not match.
        for (SteamArtworkSlot slot : SteamArtworkSlot.values()) {
            artwork.put(slot, new byte[]{(byte) slot.ordinal(), 1, 2});
        }

        SteamResult first = service().addOrUpdateShortcut(spec(), artwork);

        assertEquals(SteamShortcutOutcome.CREATED, first.outcome(), first.detail());
        assertNull(first.failure());
        long appId = first.identity().appId();
        // The expected id comes from the executable path wrapped in double quotes plus the app
        // name, so a change to the quoting changes the id.
        assertEquals(SteamAppId.forShortcut("\"" + spec().exePath() + "\"", "Living room"), appId);
        VdfObject written = BinaryVdf.read(Files.readAllBytes(file)).root();
        // The new shortcut is appended under the next index after the existing "0".
        assertEquals(List.of("0", "1"), written.keys());
        assertEquals("Other game", written.getObject("0").getString("AppName", null));
        VdfObject added = written.getObject("1");
        assertEquals("Living room", added.getString("AppName", null));
        // The stored 32-bit value is converted back with fromStoredValue before it is compared
        // with the long id.
        assertEquals(appId, SteamAppId.fromStoredValue(added.getInt32("appid", 0)));
        Path grid = root.resolve("userdata/12345/config/grid");
        assertEquals(grid.resolve(appId + "_icon.png").toString(), added.getString("icon", null));
        // The portrait capsule is expected at grid/<appId>p.png, holding exactly the bytes that
        // were passed in.
        assertArrayEquals(artwork.get(SteamArtworkSlot.CAPSULE_PORTRAIT), Files.readAllBytes(grid.resolve(appId + "p.png")));
        assertEquals(List.of(SteamArtworkSlot.values()), first.artwork().written());
        try (Stream<Path> files = Files.list(file.getParent())) {
            List<Path> backups = files.filter(p -> p.getFileName().toString().startsWith("shortcuts.vdf.pxplay-backup-")).toList();
            // Exactly one backup, and it holds the original bytes.
            assertEquals(1, backups.size());
            assertArrayEquals(original, Files.readAllBytes(backups.getFirst()));
        }

        // The second run must leave these bytes unchanged, skip every artwork slot and report
        // ALREADY_UP_TO_DATE.
        byte[] afterFirst = Files.readAllBytes(file);
        SteamResult second = service().addOrUpdateShortcut(spec(), artwork);

        assertEquals(SteamShortcutOutcome.ALREADY_UP_TO_DATE, second.outcome());
        assertEquals(List.of(SteamArtworkSlot.values()), second.artwork().skipped());
        assertArrayEquals(afterFirst, Files.readAllBytes(file));
    }

    @Test
    void malformedShortcutsFileIsLeftAlone() throws Exception {
        // BinaryVdf rejects these bytes, so the service must report SHORTCUT_FILE_INVALID and
        // write nothing.
        byte[] broken = {0x00, 's', 0x00, 0x00, '0', 0x00, 0x02, 'a', 0x00, 1, 2};
        Path file = writeShortcuts(broken);

        SteamResult result = service().addOrUpdateShortcut(spec(), Map.of());

        assertEquals(SteamFailure.SHORTCUT_FILE_INVALID, result.failure());
        assertFalse(result.isSuccess());
        assertArrayEquals(broken, Files.readAllBytes(file));
    }

    @Test
    void choosesMostRecentProfileOrRefusesWhenNoneIsMarked() throws Exception {
        // Two profile folders, so the service has to choose one from loginusers.vdf.
        Files.createDirectories(root.resolve("userdata/111/config"));
        Files.createDirectories(root.resolve("userdata/222/config"));
        Files.createDirectories(root.resolve("config"));
        Path logins = root.resolve("config/loginusers.vdf");
        // Text key/value data with a comment line and escaped quotes; user keys are 64-bit ids
        // (account id + STEAM_ID64_BASE), and %s sets the second user's MostRecent.
        String template = """
                "users"
                {
                    "%d" { "AccountName" "first" "MostRecent" "0" }
                    // comment
                    "%d" { "AccountName" "second" "PersonaName" "Second \\"quoted\\"" "MostRecent" "%s" }
                }
                """;
        Files.writeString(logins, template.formatted(111 + SteamUser.STEAM_ID64_BASE, 222 + SteamUser.STEAM_ID64_BASE, "1"));

        SteamUser user = service().targetUser().orElseThrow();
        // With MostRecent "1", account 222 is chosen, and its PersonaName is returned with the
        // escapes removed.
        assertEquals(222, user.accountId());
        assertEquals("Second \"quoted\"", user.displayName());

        Files.writeString(logins, template.formatted(111 + SteamUser.STEAM_ID64_BASE, 222 + SteamUser.STEAM_ID64_BASE, "0"));
        // When both users are "0", no profile is chosen and the add fails before any file is
        // touched.
        assertEquals(SteamFailure.MULTIPLE_USERS_UNRESOLVED, service().addOrUpdateShortcut(spec(), Map.of()).failure());
    }
}
