/*
 * Keeps a deduplicated list of trait ids, at most 32, under PBETraits on a stack. read parses the
 * string list, skipping invalid and repeated ids, and memoizes the result in a shared map. add and
 * remove go through read, build a new list and call write, which replaces the NBT list. An empty
 * list clears the key.
 */
package org.bridatro.pointblankevents.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Non-exclusive trait set per {@link ItemStack}, persisted as {@code PBETraits} →
 * {@link ListTag} of {@link StringTag} trait ids.
 *
 * <p>{@link #read} is memoized by list equality: a copy of the parsed list is
 * stored as the cache key, and the NBT tree stays the source of truth.
 */
public final class StackTraits {

    public static final String TAG_KEY = "PBETraits";
    /**
     * Enforced in read, add and write, so a stack never reports or gains more than 32 traits.
     */
    public static final int MAX_TRAITS = 32;

    private static final int MAX_CACHED_PARSES = 256;
    /**
     * Keys are compared by ListTag equality, so stacks whose lists have identical contents share
     * one parsed result.
     */
    private static final Map<ListTag, List<ResourceLocation>> PARSED =
            new ConcurrentHashMap<>();

    private StackTraits() {}

    @NotNull
    public static List<ResourceLocation> read(@Nullable ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return List.of();
        }
        CompoundTag tag = stack.m_41783_();
        // Type 9 checks the key holds a list; the next call with type 8 returns an empty list
        // unless it holds strings.
        if (tag == null || !tag.m_128425_(TAG_KEY, 9)) {
            return List.of();
        }
        ListTag list = tag.m_128437_(TAG_KEY, 8);
        if (list.isEmpty()) {
            return List.of();
        }
        // A hit returns the same immutable list object stored earlier.
        List<ResourceLocation> cached = PARSED.get(list);
        if (cached != null) {
            return cached;
        }
        List<ResourceLocation> result = new ArrayList<>(Math.min(list.size(), MAX_TRAITS));
        for (int i = 0; i < list.size() && result.size() < MAX_TRAITS; i++) {
            // Unparsable ids come back null and are skipped.
            ResourceLocation id = ResourceLocation.m_135820_(list.m_128778_(i));
            // Keeps first occurrences only; with at most 32 entries the linear contains check
            // stays cheap.
            if (id != null && !result.contains(id)) {
                result.add(id);
            }
        }
        List<ResourceLocation> out = result.isEmpty() ? List.of() : List.copyOf(result);
        // The cache is emptied wholesale once it reaches 256 entries rather than evicting single
        // entries.
        if (PARSED.size() >= MAX_CACHED_PARSES) {
            PARSED.clear();
        }
        PARSED.put(list.m_6426_(), out);
        return out;
    }

    /** Whether {@code stack} carries {@code trait}. */
    public static boolean has(@Nullable ItemStack stack, @NotNull ResourceLocation trait) {
        return read(stack).contains(trait);
    }

    /** Add a trait; returns true if the stack changed. */
    public static boolean add(@NotNull ItemStack stack, @NotNull ResourceLocation trait) {
        List<ResourceLocation> current = read(stack);
        // Adding at the cap reports no change rather than dropping an older trait.
        if (current.contains(trait) || current.size() >= MAX_TRAITS) {
            return false;
        }
        List<ResourceLocation> updated = new ArrayList<>(current);
        updated.add(trait);
        write(stack, updated);
        return true;
    }

    /** Remove a trait; returns true if the stack changed. */
    public static boolean remove(@NotNull ItemStack stack, @NotNull ResourceLocation trait) {
        List<ResourceLocation> current = read(stack);
        if (!current.contains(trait)) {
            return false;
        }
        List<ResourceLocation> updated = new ArrayList<>(current);
        // The list holds no duplicates, so removing the first match removes the trait completely.
        updated.remove(trait);
        write(stack, updated);
        return true;
    }

    public static void write(@NotNull ItemStack stack, @NotNull List<ResourceLocation> traits) {
        if (traits.isEmpty()) {
            clear(stack);
            return;
        }
        ListTag list = new ListTag();
        for (ResourceLocation trait : traits) {
            var entry = StringTag.m_129297_(trait.toString());
            // Duplicates and entries past 32 are dropped here too, so callers may pass unchecked
            // lists.
            if (list.size() < MAX_TRAITS && !list.contains(entry)) {
                list.add(entry);
            }
        }
        // The new list replaces the old one; it is a new tag, so it matches the cache only if its
        // contents equal a stored key.
        stack.m_41784_().m_128365_(TAG_KEY, list);
    }

    public static void clear(@NotNull ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null) {
            tag.m_128473_(TAG_KEY);
        }
    }
}
