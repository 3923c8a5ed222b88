package com.bellarex.streamutils.steam;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Writes the library images of a shortcut into the grid folder of a profile, named after the
 * shortcut's app id. An image whose file already holds the same bytes is left alone.
 */
public final class SteamArtworkManager {

    private final SteamUser user;

    public SteamArtworkManager(SteamUser user) {
        this.user = Objects.requireNonNull(user, "user");
    }

    public Result installArtwork(long appId, Map<SteamArtworkSlot, byte[]> artwork) throws SteamOperationException {
        List<SteamArtworkSlot> written = new ArrayList<>();
        List<SteamArtworkSlot> skipped = new ArrayList<>();
        // Going over the enum rather than the map puts written and skipped in slot order. Slots
        // with no image in the map are ignored.
        for (SteamArtworkSlot slot : SteamArtworkSlot.values()) {
            byte[] image = artwork.get(slot);
            if (image == null) {
                continue;
            }
            Path file = fileFor(appId, slot);
            try {
                // The whole file is compared. An equal file is not rewritten, while a differing
                // one is overwritten.
                if (Files.isRegularFile(file) && Arrays.equals(Files.readAllBytes(file), image)) {
                    skipped.add(slot);
                    continue;
                }
                Files.createDirectories(file.getParent());
                Files.write(file, image);
                written.add(slot);
            } catch (IOException e) {
                // The first failing slot ends the call. Images written before it stay on disk.
                throw new SteamOperationException(SteamFailure.ARTWORK_FAILED,
                        "The artwork could not be written to " + file, e);
            }
        }
        return new Result(List.copyOf(written), List.copyOf(skipped));
    }

    /** Where the image of {@code slot} for {@code appId} lives. */
    public Path fileFor(long appId, SteamArtworkSlot slot) {
        // Example: app id 2417385677 with HERO gives 2417385677_hero.png.
        return user.gridDirectory().resolve(appId + slot.fileSuffix());
    }

    /**
     * @param written the images written by this call
     * @param skipped the images that were already in place
     */
    public record Result(List<SteamArtworkSlot> written, List<SteamArtworkSlot> skipped) {
    }
}
