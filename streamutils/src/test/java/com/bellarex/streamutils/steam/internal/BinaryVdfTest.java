/*
 * Exercises BinaryVdf on hand-built byte arrays: a document read and written again must match byte
 * for byte, replacing a value must keep key order, and each malformed input must raise
 * VdfFormatException.
 */
package com.bellarex.streamutils.steam.internal;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class BinaryVdfTest {

    /**
     * A String part becomes its UTF-8 bytes plus a NUL terminator, and an Integer part becomes one
     * byte; for example ("a", 0x08) gives 'a', 0, 8.
     */
    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String text) {
                out.writeBytes(text.getBytes(StandardCharsets.UTF_8));
                out.write(0);
            } else {
                out.write((Integer) part);
            }
        }
        return out.toByteArray();
    }

    @Test
    void readThenWriteGivesTheSameBytes() throws Exception {
        // Each value is a type byte, a NUL-terminated key and a payload; 0x08 closes tags, entry
        // "0" and the root, and the last 0x08 is the document trailer.
        byte[] file = bytes(0x00, "shortcuts",
                0x00, "0",
                0x02, "appid", 0x01, 0x02, 0x03, 0x84,
                0x01, "AppName", "Wohnzimmer äö",
                0x07, "LastPlayTime64", 1, 2, 3, 4, 5, 6, 7, 8,
                0x00, "tags", 0x01, "0", "Consoles", 0x08,
                0x08,
                0x08,
                0x08);

        VdfDocument document = BinaryVdf.read(file);

        assertEquals("shortcuts", document.rootKey());
        VdfObject entry = document.root().getObject("0");
        // The four appid bytes are read little-endian: 01 02 03 84 gives 0x84030201, a negative
        // int.
        assertEquals(0x84030201, entry.getInt32("appid", 0));
        assertEquals("Wohnzimmer äö", entry.getString("AppName", null));
        // The uint64 value under LastPlayTime64 is kept as raw bytes and stays in file order.
        assertEquals(List.of("appid", "AppName", "LastPlayTime64", "tags"), entry.keys());
        assertArrayEquals(file, BinaryVdf.write(document));

        // Replacing an existing key must keep its place, so after a round trip the order is
        // unchanged.
        entry.put("appid", new VdfValue.VdfInt32(7));
        assertEquals(List.of("appid", "AppName", "LastPlayTime64", "tags"), BinaryVdf.read(BinaryVdf.write(document))
                .root().getObject("0").keys());
    }

    @Test
    void malformedInputIsRejected() {
        // Each input, from an empty array onward, breaks the format in a different way; read must
        // throw for every one rather than return part of a document.
        List<byte[]> malformed = List.of(
                new byte[0],
                bytes(0x01, "shortcuts", "x"),
                bytes(0x00, "shortcuts", 0x00, "0", 0x02, "appid", 1, 2),
                bytes(0x00, "shortcuts", 0x09, "x", 0x08),
                bytes(0x00, "shortcuts", 0x01, "a", "1", 0x01, "a", "2", 0x08),
                bytes(0x00, "shortcuts", 0x01, "a", 0xC3, 0x28, 0x00, 0x08),
                bytes(0x00, "shortcuts", 0x00, "0", 0x08));
        for (byte[] input : malformed) {
            assertThrows(VdfFormatException.class, () -> BinaryVdf.read(input));
        }
    }
}
