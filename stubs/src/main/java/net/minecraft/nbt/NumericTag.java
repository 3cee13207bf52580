// Stand-in for Minecraft's numeric NBT tags (byte, int, long, float, double): one class keyed by tag id.
package net.minecraft.nbt;

public final class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    NumericTag(byte id, Number value) {
        this.id = id;
        this.value = value;
    }

    public Number value() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return id;
    }

    @Override
    public Tag m_6426_() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NumericTag n && n.id == id && n.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode() * 31 + id;
    }

    @Override
    public String toString() {
        return switch (id) {
            case TAG_BYTE -> value + "b";
            case TAG_LONG -> value + "L";
            case TAG_FLOAT -> value + "f";
            case TAG_DOUBLE -> value + "d";
            default -> String.valueOf(value);
        };
    }
}
