/*
 * Parses a byte array into a VdfDocument by recursive descent over typed items, and serializes a
 * document back to bytes. read requires a leading object item and keeps the root key and the root
 * object. It also keeps every byte after the root's end marker as a trailer, which write appends
 * unchanged. String, int32 and object items become typed values, and a few fixed-width types are
 * kept as raw bytes with their type byte so they can be written back. Reader keeps one position
 * that each step advances.
 */
package com.bellarex.streamutils.steam.internal;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * Reads and writes the binary key/value format of the client's {@code shortcuts.vdf}: a stream of
 * items made of a type byte, a NUL-terminated key and a value, where {@code 0x00} opens an object,
 * {@code 0x01} is a string, {@code 0x02} an int32 and {@code 0x08} closes an object.
 *
 * <p>Whatever {@link #read} accepts, {@link #write} gives back byte for byte; input that could not
 * be given back like that (unknown types, duplicate keys, invalid UTF-8) is rejected.
 */
public final class BinaryVdf {

    private static final int TYPE_OBJECT = 0x00;
    private static final int TYPE_STRING = 0x01;
    private static final int TYPE_INT32 = 0x02;
    private static final int TYPE_END = 0x08;

    private BinaryVdf() {}

    public static VdfDocument read(byte[] bytes) throws VdfFormatException {
        Reader reader = new Reader(bytes);
        // Empty input is rejected here with the start message, rather than the "ends early"
        // message nextByte would give.
        if (bytes.length == 0 || reader.nextByte() != TYPE_OBJECT) {
            throw new VdfFormatException("The data does not start with an object");
        }
        String rootKey = reader.string();
        VdfObject root = reader.object();
        // position is now the index just past the root's closing 0x08, so the trailer is exactly
        // the bytes that follow it.
        return new VdfDocument(rootKey, root, Arrays.copyOfRange(bytes, reader.position, bytes.length));
    }

    public static byte[] write(VdfDocument document) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(TYPE_OBJECT);
        writeString(out, document.rootKey());
        writeObject(out, document.root());
        out.writeBytes(document.trailer());
        return out.toByteArray();
    }

    private static void writeObject(ByteArrayOutputStream out, VdfObject object) {
        for (Map.Entry<String, VdfValue> entry : object.entries().entrySet()) {
            VdfValue value = entry.getValue();
            // Each item begins with its type byte; a raw value writes back the type it was read
            // with.
            out.write(switch (value) {
                case VdfObject ignored -> TYPE_OBJECT;
                case VdfValue.VdfString ignored -> TYPE_STRING;
                case VdfValue.VdfInt32 ignored -> TYPE_INT32;
                case VdfValue.VdfRaw raw -> raw.type();
            });
            writeString(out, entry.getKey());
            switch (value) {
                case VdfObject nested -> writeObject(out, nested);
                case VdfValue.VdfString(String text) -> writeString(out, text);
                // Little-endian order: 0x12345678 is written as 78 56 34 12, and
                // ByteArrayOutputStream.write keeps only the low 8 bits of each shifted value.
                case VdfValue.VdfInt32(int number) -> {
                    for (int shift = 0; shift < 32; shift += 8) {
                        out.write(number >>> shift);
                    }
                }
                case VdfValue.VdfRaw raw -> out.writeBytes(raw.bytes());
            }
        }
        out.write(TYPE_END);
    }

    private static void writeString(ByteArrayOutputStream out, String text) {
        out.writeBytes(text.getBytes(StandardCharsets.UTF_8));
        out.write(0);
    }

    /** Fixed payload length of the value types kept as raw bytes, or -1 for an unknown type. */
    private static int rawLength(int type) {
        return switch (type) {
            case 0x03, 0x04, 0x06 -> 4;
            case 0x07, 0x0A -> 8;
            default -> -1;
        };
    }

    private static final class Reader {
        private final byte[] bytes;
        private int position;

        Reader(byte[] bytes) {
            this.bytes = bytes;
        }

        int nextByte() throws VdfFormatException {
            return take(1)[0] & 0xFF;
        }

        byte[] take(int length) throws VdfFormatException {
            // Comparing the remaining length, instead of adding length to position, keeps a large
            // length from overflowing.
            if (bytes.length - position < length) {
                throw new VdfFormatException("The data ends early at offset " + position);
            }
            position += length;
            return Arrays.copyOfRange(bytes, position - length, position);
        }

        /**
         * The NUL is found first, so an unterminated string fails before any decoding, and
         * position moves past the NUL only on success.
         */
        String string() throws VdfFormatException {
            int end = position;
            while (end < bytes.length && bytes[end] != 0) {
                end++;
            }
            if (end == bytes.length) {
                throw new VdfFormatException("A string at offset " + position + " has no terminator");
            }
            try {
                // A fresh decoder throws on malformed bytes, whereas new String would replace them
                // and the string would no longer write back byte for byte.
                String text = StandardCharsets.UTF_8.newDecoder()
                        .decode(ByteBuffer.wrap(bytes, position, end - position)).toString();
                position = end + 1;
                return text;
            } catch (CharacterCodingException e) {
                throw new VdfFormatException("A string at offset " + position + " is not valid UTF-8");
            }
        }

        VdfObject object() throws VdfFormatException {
            VdfObject object = new VdfObject();
            while (true) {
                int type = nextByte();
                if (type == TYPE_END) {
                    return object;
                }
                // The offset of the type byte just read, used in the error message.
                int offset = position - 1;
                String key = string();
                // The map would merge a duplicate key, and write would then drop one of the
                // values, so the duplicate is refused.
                if (object.entries().containsKey(key)) {
                    throw new VdfFormatException("The key " + key + " appears twice in one object");
                }
                VdfValue value;
                if (type == TYPE_OBJECT) {
                    // The recursion returns at the nested object's own 0x08, and the loop then
                    // resumes with the parent's next item.
                    value = object();
                } else if (type == TYPE_STRING) {
                    value = new VdfValue.VdfString(string());
                } else if (type == TYPE_INT32) {
                    byte[] b = take(4);
                    // The bytes are assembled little-endian, and & 0xFF stops sign extension:
                    // bytes FF 00 00 00 give 255, not -1.
                    value = new VdfValue.VdfInt32((b[0] & 0xFF) | (b[1] & 0xFF) << 8
                            | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24);
                } else if (rawLength(type) > 0) {
                    // The payload is copied with its fixed length so write can emit it unchanged;
                    // for example, type 0x07 takes 8 bytes.
                    value = new VdfValue.VdfRaw(type, take(rawLength(type)));
                } else {
                    throw new VdfFormatException("Unknown value type " + type + " at offset " + offset);
                }
                object.put(key, value);
            }
        }
    }
}
