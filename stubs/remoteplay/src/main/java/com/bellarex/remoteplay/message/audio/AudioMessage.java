// Replacement for the connection library, written for this build from its callers in psplay; not the original library.
package com.bellarex.remoteplay.message.audio;

import java.nio.ByteBuffer;

/**
 * One microphone packet going up to the console: a small header and the Opus frames it carries.
 */
public class AudioMessage {
    private final boolean takionV20;
    private int frameIndex;
    private int nextFrameIndex;
    private int a;
    private int unitsPerPacket;
    private int b;
    private byte c;
    private byte[] payload = new byte[0];
    private boolean ps5;

    /** takionV20: the console speaks stream protocol version 20 or later. */
    public AudioMessage(boolean takionV20) {
        this.takionV20 = takionV20;
    }

    public void setUp(int frameIndex, int nextFrameIndex, int a, int unitsPerPacket, int b, byte c, byte[] payload, boolean isPS5) {
        this.frameIndex = frameIndex & 0xFFFF;
        this.nextFrameIndex = nextFrameIndex & 0xFFFF;
        this.a = a;
        this.unitsPerPacket = unitsPerPacket;
        this.b = b;
        this.c = c;
        this.payload = payload.clone();
        this.ps5 = isPS5;
    }

    /** The packet as it goes on the wire. */
    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(12 + payload.length);
        buffer.put((byte) ((takionV20 ? 0x80 : 0) | (ps5 ? 0x40 : 0)));
        buffer.putShort((short) frameIndex).putShort((short) nextFrameIndex);
        buffer.put((byte) a).put((byte) unitsPerPacket).putInt(b).put(c);
        buffer.put(payload);
        return buffer.array();
    }
}
