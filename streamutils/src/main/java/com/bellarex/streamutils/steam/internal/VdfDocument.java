package com.bellarex.streamutils.steam.internal;

/**
 * A whole binary file: the key of its root object, the object, and the bytes that follow the
 * root object (normally a single {@code 0x08}).
 */
public record VdfDocument(String rootKey, VdfObject root, byte[] trailer) {
}
