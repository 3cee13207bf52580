// Stand-in for Minecraft's ListTag: an ordered list of NBT tags.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        // Takes a tag of any type, unlike Minecraft, which throws on a type unlike the list's.
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /**
     * A non-string element gives "", unlike Minecraft, which gives its toString().
     */
    public String m_128778_(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof StringTag s ? s.m_7916_() : "";
    }

    byte elementType() {
        return list.isEmpty() ? 0 : list.get(0).m_7060_();
    }

    @Override
    public byte m_7060_() {
        return TAG_LIST;
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag tag : list) {
            copy.list.add(tag.m_6426_());
        }
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            sb.append(i == 0 ? "" : ",").append(list.get(i));
        }
        return sb.append(']').toString();
    }
}
