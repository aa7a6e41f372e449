// Stand-in for Minecraft's FriendlyByteBuf: VarInt-prefixed UTF-8 strings over a Netty buffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** Writes the string as its UTF-8 byte count (VarInt) followed by the bytes. */
    public FriendlyByteBuf m_130070_(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** Reads a string written by m_130070_; throws when it is longer than max characters. */
    public String m_130136_(int max) {
        int byteLength = readVarInt();
        if (byteLength > max * 3) {
            throw new IllegalStateException("string is " + byteLength + " bytes, more than " + max * 3);
        }
        String s = source.toString(source.readerIndex(), byteLength, StandardCharsets.UTF_8);
        source.skipBytes(byteLength);
        if (s.length() > max) {
            throw new IllegalStateException("string is " + s.length() + " characters, more than " + max);
        }
        return s;
    }

    private void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
    }

    private int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }
}
