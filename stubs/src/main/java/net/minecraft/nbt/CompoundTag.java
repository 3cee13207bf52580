// Stand-in for Minecraft's CompoundTag: a string-keyed map of NBT tags with typed getters and setters.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * Keeps insertion order; the game's CompoundTag uses a HashMap, whose key order is
     * unspecified.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Set<String> m_128431_() {
        return tags.keySet();
    }

    public int m_128440_() {
        return tags.size();
    }

    public boolean m_128456_() {
        return tags.isEmpty();
    }

    public Tag m_128365_(String key, Tag value) {
        return tags.put(key, value);
    }

    public Tag m_128423_(String key) {
        return tags.get(key);
    }

    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    public boolean m_128425_(String key, int type) {
        Tag tag = tags.get(key);
        if (tag == null) {
            return false;
        }
        return tag.m_7060_() == type || (type == TAG_ANY_NUMERIC && tag instanceof NumericTag);
    }

    public void m_128473_(String key) {
        tags.remove(key);
    }

    public void m_128344_(String key, byte value) {
        tags.put(key, new NumericTag(TAG_BYTE, value));
    }

    public void m_128379_(String key, boolean value) {
        m_128344_(key, (byte) (value ? 1 : 0));
    }

    public void m_128405_(String key, int value) {
        tags.put(key, new NumericTag(TAG_INT, value));
    }

    public void m_128356_(String key, long value) {
        tags.put(key, new NumericTag(TAG_LONG, value));
    }

    public void m_128350_(String key, float value) {
        tags.put(key, new NumericTag(TAG_FLOAT, value));
    }

    public void m_128347_(String key, double value) {
        tags.put(key, new NumericTag(TAG_DOUBLE, value));
    }

    public void m_128359_(String key, String value) {
        tags.put(key, StringTag.m_129297_(value));
    }

    public void m_128362_(String key, UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    public boolean m_128403_(String key) {
        return tags.get(key) instanceof IntArrayTag a && a.values().length == 4;
    }

    public UUID m_128342_(String key) {
        if (!m_128403_(key)) {
            throw new IllegalArgumentException("Not a UUID: " + key);
        }
        int[] v = ((IntArrayTag) tags.get(key)).values();
        return new UUID((long) v[0] << 32 | (v[1] & 0xFFFFFFFFL), (long) v[2] << 32 | (v[3] & 0xFFFFFFFFL));
    }

    private Number number(String key) {
        return tags.get(key) instanceof NumericTag n ? n.value() : 0;
    }

    public byte m_128445_(String key) {
        return number(key).byteValue();
    }

    public boolean m_128471_(String key) {
        return m_128445_(key) != 0;
    }

    public int m_128451_(String key) {
        return number(key).intValue();
    }

    public long m_128454_(String key) {
        return number(key).longValue();
    }

    public float m_128457_(String key) {
        return number(key).floatValue();
    }

    public double m_128459_(String key) {
        return number(key).doubleValue();
    }

    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag s ? s.m_7916_() : "";
    }

    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.elementType() == type)) {
            return list;
        }
        return new ListTag();
    }

    @Override
    public byte m_7060_() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        tags.forEach((k, v) -> sb.append(sb.length() == 1 ? "" : ",")
            .append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.m_129297_(k).toString()).append(':').append(v));
        return sb.append('}').toString();
    }
}
