// Stand-in for Minecraft's NbtIo: the binary form of NBT tags (id byte, then payload) over a Netty buffer.
package net.minecraft.nbt;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;

public final class NbtIo {
    private NbtIo() {
    }

    /**
     * Writes no root name, and strings as an int length plus standard UTF-8, not the game's short
     * length plus modified UTF-8.
     */
    public static void write(Tag tag, ByteBuf out) {
        out.writeByte(tag.m_7060_());
        payload(tag, out);
    }

    private static void payload(Tag tag, ByteBuf out) {
        switch (tag.m_7060_()) {
            case Tag.TAG_BYTE -> out.writeByte(((NumericTag) tag).value().byteValue());
            case Tag.TAG_INT -> out.writeInt(((NumericTag) tag).value().intValue());
            case Tag.TAG_LONG -> out.writeLong(((NumericTag) tag).value().longValue());
            case Tag.TAG_FLOAT -> out.writeFloat(((NumericTag) tag).value().floatValue());
            case Tag.TAG_DOUBLE -> out.writeDouble(((NumericTag) tag).value().doubleValue());
            case Tag.TAG_STRING -> string(tag.m_7916_(), out);
            case Tag.TAG_INT_ARRAY -> {
                int[] values = ((IntArrayTag) tag).values();
                out.writeInt(values.length);
                for (int v : values) {
                    out.writeInt(v);
                }
            }
            case Tag.TAG_LIST -> {
                ListTag list = (ListTag) tag;
                out.writeInt(list.size());
                // Each element carries its own id byte; the game writes the element id once,
                // before the size.
                for (Tag element : list) {
                    write(element, out);
                }
            }
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = (CompoundTag) tag;
                // A count comes first; the game's compounds write no count and end with an end tag
                // instead.
                out.writeInt(compound.m_128440_());
                for (String key : compound.m_128431_()) {
                    string(key, out);
                    write(compound.m_128423_(key), out);
                }
            }
            default -> throw new IllegalArgumentException("Unknown tag id " + tag.m_7060_());
        }
    }

    private static void string(String s, ByteBuf out) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.writeBytes(bytes);
    }

    private static String string(ByteBuf in) {
        int length = in.readInt();
        String s = in.toString(in.readerIndex(), length, StandardCharsets.UTF_8);
        in.skipBytes(length);
        return s;
    }

    public static Tag read(ByteBuf in) {
        byte id = in.readByte();
        return switch (id) {
            case Tag.TAG_BYTE -> new NumericTag(id, in.readByte());
            case Tag.TAG_INT -> new NumericTag(id, in.readInt());
            case Tag.TAG_LONG -> new NumericTag(id, in.readLong());
            case Tag.TAG_FLOAT -> new NumericTag(id, in.readFloat());
            case Tag.TAG_DOUBLE -> new NumericTag(id, in.readDouble());
            case Tag.TAG_STRING -> StringTag.m_129297_(string(in));
            case Tag.TAG_INT_ARRAY -> {
                int[] values = new int[in.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readInt();
                }
                yield new IntArrayTag(values);
            }
            case Tag.TAG_LIST -> {
                ListTag list = new ListTag();
                int size = in.readInt();
                for (int i = 0; i < size; i++) {
                    list.add(read(in));
                }
                yield list;
            }
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                int size = in.readInt();
                for (int i = 0; i < size; i++) {
                    String key = string(in);
                    compound.m_128365_(key, read(in));
                }
                yield compound;
            }
            default -> throw new IllegalArgumentException("Unknown tag id " + id);
        };
    }
}
