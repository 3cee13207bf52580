// Stand-in for Minecraft's FriendlyByteBuf: a Netty ByteBuf plus var-ints, strings, ids, enums, components, NBT and items.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Wraps a ByteBuf instead of extending it as Minecraft's class does, so only the ByteBuf methods
 * forwarded here can be called.
 */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) {
            source.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int m_130242_() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new RuntimeException("VarInt too big");
            }
            byte b = source.readByte();
            value |= (b & 127) << shift;
            if ((b & 128) == 0) {
                return value;
            }
        }
    }

    public FriendlyByteBuf m_130103_(long value) {
        while ((value & -128L) != 0L) {
            source.writeByte((int) (value & 127L) | 128);
            value >>>= 7;
        }
        source.writeByte((int) value);
        return this;
    }

    public long m_130258_() {
        long value = 0L;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) {
                throw new RuntimeException("VarLong too big");
            }
            byte b = source.readByte();
            value |= (long) (b & 127) << shift;
            if ((b & 128) == 0) {
                return value;
            }
        }
    }

    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        if (text.length() > maxLength) {
            // Throws IllegalArgumentException where Minecraft throws EncoderException, and leaves
            // out Minecraft's second check on the UTF-8 byte count.
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public FriendlyByteBuf m_130070_(String text) {
        return m_130072_(text, 32767);
    }

    public String m_130136_(int maxLength) {
        int length = m_130242_();
        if (length < 0 || length > maxLength * 3) {
            // Minecraft throws DecoderException for these length errors, not
            // IllegalArgumentException.
            throw new IllegalArgumentException("The received encoded string buffer length is invalid: " + length);
        }
        String text = source.toString(source.readerIndex(), length, StandardCharsets.UTF_8);
        source.skipBytes(length);
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    public String m_130277_() {
        return m_130136_(32767);
    }

    public FriendlyByteBuf m_130085_(ResourceLocation id) {
        return m_130070_(id.toString());
    }

    public ResourceLocation m_130281_() {
        return new ResourceLocation(m_130136_(32767));
    }

    public FriendlyByteBuf m_130077_(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID m_130259_() {
        return new UUID(source.readLong(), source.readLong());
    }

    public FriendlyByteBuf m_130068_(Enum<?> value) {
        return m_130130_(value.ordinal());
    }

    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        return type.getEnumConstants()[m_130242_()];
    }

    public FriendlyByteBuf m_130083_(Component component) {
        return m_130072_(Component.Serializer.m_130703_(component), 262144);
    }

    public Component m_130238_() {
        return Component.Serializer.m_130701_(m_130136_(262144));
    }

    /**
     * Writes a boolean to mark whether a tag is present, whereas Minecraft writes a null tag as a
     * single end-tag byte.
     */
    private void writeNbt(CompoundTag tag) {
        source.writeBoolean(tag != null);
        if (tag != null) {
            NbtIo.write(tag, source);
        }
    }

    private CompoundTag readNbt() {
        return source.readBoolean() ? (CompoundTag) NbtIo.read(source) : null;
    }

    public FriendlyByteBuf m_130055_(ItemStack stack) {
        // Sends the whole stack as one NBT compound, while Minecraft writes a presence flag, the
        // item id, a count byte and the tag separately, so the bytes differ.
        writeNbt(stack == null || stack.m_41619_() ? null : stack.m_41739_(new CompoundTag()));
        return this;
    }

    public ItemStack m_130267_() {
        CompoundTag tag = readNbt();
        return tag == null ? ItemStack.f_41583_ : ItemStack.m_41712_(tag);
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeByte(int value) {
        source.writeByte(value);
        return this;
    }

    public byte readByte() {
        return source.readByte();
    }

    public FriendlyByteBuf writeInt(int value) {
        source.writeInt(value);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public FriendlyByteBuf writeLong(long value) {
        source.writeLong(value);
        return this;
    }

    public long readLong() {
        return source.readLong();
    }

    public FriendlyByteBuf writeFloat(float value) {
        source.writeFloat(value);
        return this;
    }

    public float readFloat() {
        return source.readFloat();
    }

    public FriendlyByteBuf writeDouble(double value) {
        source.writeDouble(value);
        return this;
    }

    public double readDouble() {
        return source.readDouble();
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public int writerIndex() {
        return source.writerIndex();
    }

    public FriendlyByteBuf clear() {
        source.clear();
        return this;
    }

    public boolean release() {
        return source.release();
    }
}
