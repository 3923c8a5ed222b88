/*
 * Turns the picker accounts' cached avatars into one packed RGBA buffer for drawing. load walks
 * the accounts in order; readFace decodes each cached file scaled to fit EDGE, and
 * writeRoundedFace copies it centred into the shared buffer with a circular alpha mask. A face
 * that cannot be found or decoded is skipped and takes no space, so the buffer is trimmed to the
 * faces actually written.
 */
package com.bellarex.psplay.ui.view.remote;

import com.bellarex.psplay.util.AvatarCache;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelReader;

/**
 * The picker's faces, read once from the avatar cache and carried as raw RGBA pixels.
 * Bit {@code n} of {@code mask} is set when account {@code n} has a face; faces are
 * packed in that order, {@code EDGE * EDGE * 4} bytes each.
 */
record PlayerPickerAvatars(int edge, int mask, byte[] rgba) {
    static final int EDGE = 128;

    /** Null when no account carries a readable cached face. */
    static PlayerPickerAvatars load(final List<PlayerPicker.Account> accounts) {
        if (accounts == null || accounts.isEmpty()) return null;
        // Accounts past MAX_ACCOUNTS get no face and no mask bit.
        final int tiles = Math.min(accounts.size(), PlayerPicker.MAX_ACCOUNTS);
        // Sized as if every tile had a face.
        final byte[] pixels = new byte[tiles * EDGE * EDGE * 4];
        int mask = 0;
        int at = 0;
        for (int tile = 0; tile < tiles; tile++) {
            if (readFace(accounts.get(tile), pixels, at)) {
                mask |= 1 << tile;
                // The offset advances only after a written face, so faces stay back to back. For
                // example, faces for accounts 0 and 2 give mask 0b101 and two faces.
                at += EDGE * EDGE * 4;
            }
        }
        return mask == 0 ? null
                : new PlayerPickerAvatars(EDGE, mask,
                at == pixels.length ? pixels : Arrays.copyOf(pixels, at));
    }

    private static boolean readFace(final PlayerPicker.Account account,
                                    final byte[] into, final int at) {
        if (account == null || account.avatarUrl() == null || account.avatarUrl().isBlank()) return false;
        final Path file = AvatarCache.getCachedAvatar(account.accountId(), account.avatarUrl());
        if (file == null) return false;
        final Image image;
        try {
            // JavaFX scales the image to fit within EDGE by EDGE while keeping its ratio, so one
            // side may come out shorter than EDGE.
            image = new Image(file.toUri().toString(), EDGE, EDGE, true, true);
        } catch (final RuntimeException decodeFailed) {
            // An unreadable file leaves the tile without a face.
            return false;
        }
        final PixelReader reader = image.getPixelReader();
        final int width = (int) image.getWidth();
        final int height = (int) image.getHeight();
        // A load failure can show up as an error flag rather than an exception.
        if (image.isError() || reader == null || width < 1 || height < 1) return false;

        final int[] argb = new int[width * height];
        try {
            reader.getPixels(0, 0, width, height, PixelFormat.getIntArgbInstance(), argb, 0, width);
        } catch (final RuntimeException readFailed) {
            return false;
        }
        writeRoundedFace(argb, width, height, into, at);
        return true;
    }

    /** Centres the face in an EDGE square and gives it a round, antialiased alpha edge. */
    private static void writeRoundedFace(final int[] argb, final int width, final int height,
                                         final byte[] into, final int at) {
        final int edge = EDGE;
        final float center = edge / 2f;
        final float radius = edge / 2f;
        // A 128 by 96 face gives offsetY 16, so rows 16 to 111 hold the face.
        final int offsetX = (edge - width) / 2;
        final int offsetY = (edge - height) / 2;
        for (int y = 0; y < edge; y++) {
            final int sourceY = y - offsetY;
            for (int x = 0; x < edge; x++) {
                final int target = at + (y * edge + x) * 4;
                final int sourceX = x - offsetX;
                if (sourceX < 0 || sourceY < 0 || sourceX >= width || sourceY >= height) {
                    // Padding around a face that is not square is left fully transparent.
                    into[target] = into[target + 1] = into[target + 2] = into[target + 3] = 0;
                    continue;
                }
                // Measures from the pixel's centre. Coverage is 1 inside radius minus 0.5, 0
                // beyond radius plus 0.5, and linear between; a pixel centre exactly 64 from the
                // middle gets 0.5.
                final float distanceX = x + 0.5f - center;
                final float distanceY = y + 0.5f - center;
                final float distance = (float) Math.sqrt(distanceX * distanceX + distanceY * distanceY);
                final float coverage = Math.clamp(radius - distance + 0.5f, 0f, 1f);
                final int pixel = argb[sourceY * width + sourceX];
                // The ARGB int is unpacked into R, G, B byte order. Only alpha is scaled by
                // coverage: alpha 255 at coverage 0.5 rounds to 128.
                into[target] = (byte) (pixel >> 16);
                into[target + 1] = (byte) (pixel >> 8);
                into[target + 2] = (byte) pixel;
                into[target + 3] = (byte) Math.round((pixel >>> 24 & 0xFF) * coverage);
            }
        }
    }
}
