/*
 * Stores rolled attribute entries and their owner string in the stack's own compound under
 * PBEAttrs. It rebuilds a vanilla AttributeModifier per entry whose name and UUID depend only on
 * owner, attribute, operation and index, so the same entry always yields the same modifier. read
 * and owner parse the compound; write replaces it, and clear removes it. migrateFromVanilla
 * converts legacy-named entries in AttributeModifiers into this format once and strips them from
 * the vanilla list.
 */
package org.bridatro.pointblankevents.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.register.PBEventItemAttributes;

/**
 * Owner↔attribute bookkeeping for rolled base stats, persisted on the stack as
 * {@code PBEAttrs} rather than vanilla {@code AttributeModifiers}.
 *
 * <p>Walkable NBT; modifiers are rebuilt deterministically per attribute + operation
 * + index + owner.
 */
public final class RolledAttributes {

    /** Single identity tag for all rolled base-stat modifiers. */
    public static final String TAG_KEY = "PBEAttrs";
    /**
     * Caps entries on both read and write, so a bloated tag yields at most 64.
     */
    public static final int MAX_ENTRIES = 64;

    /**
     * Short one- or two-letter keys keep the per-stack NBT small.
     */
    private static final String KEY_OWNER = "o";
    private static final String KEY_LIST = "l";
    private static final String KEY_ATTRIBUTE = "a";
    private static final String KEY_AMOUNT = "v";
    private static final String KEY_OPERATION = "op";
    private static final String KEY_INDEX = "i";

    /**
     * Used only by migrateFromVanilla to read and strip legacy modifiers.
     */
    private static final String VANILLA_KEY = "AttributeModifiers";
    private static final String VANILLA_NAME = "Name";
    private static final String VANILLA_AMOUNT = "Amount";
    private static final String ROOT_PATH = "/";

    private RolledAttributes() {}

    /**
     * The index distinguishes several entries that share the same attribute and operation, since
     * it becomes part of the modifier name and UUID.
     */
    public record Entry(@NotNull String attributeId,
                        double amount,
                        @NotNull AttributeModifier.Operation operation,
                        int index) {}

    @NotNull
    public static List<Entry> read(@Nullable ItemStack stack) {
        CompoundTag root = root(stack);
        if (root == null) {
            return List.of();
        }
        // Type 10 asks for a list of compounds; a missing key or a list of another type yields an
        // empty list.
        ListTag list = root.m_128437_(KEY_LIST, 10);
        if (list.isEmpty()) {
            return List.of();
        }
        List<Entry> result = new ArrayList<>(Math.min(list.size(), MAX_ENTRIES));
        for (int i = 0; i < list.size() && result.size() < MAX_ENTRIES; i++) {
            CompoundTag entry = list.m_128728_(i);
            String attributeId = entry.m_128461_(KEY_ATTRIBUTE);
            // A missing attribute key reads as an empty string, so entries without one are dropped
            // rather than failing.
            if (attributeId.isEmpty()) {
                continue;
            }
            // A missing amount reads as 0.0, and a missing operation or index reads as byte 0
            // (ADDITION, index 0).
            result.add(new Entry(
                    attributeId,
                    entry.m_128459_(KEY_AMOUNT),
                    operation(entry.m_128445_(KEY_OPERATION)),
                    entry.m_128445_(KEY_INDEX)
            ));
        }
        // The copy is immutable, so callers cannot edit the result and expect it to persist.
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    @Nullable
    public static String owner(@Nullable ItemStack stack) {
        CompoundTag root = root(stack);
        if (root == null) {
            return null;
        }
        String owner = root.m_128461_(KEY_OWNER);
        // An absent or empty owner key is reported as null rather than "".
        return owner.isEmpty() ? null : owner;
    }

    public static void write(@NotNull ItemStack stack,
                             @NotNull String owner,
                             @NotNull List<Entry> entries) {
        // Writing an empty list removes PBEAttrs entirely rather than leaving an empty compound.
        if (entries.isEmpty()) {
            clear(stack);
            return;
        }
        ListTag list = new ListTag();
        for (Entry entry : entries) {
            if (list.size() >= MAX_ENTRIES) {
                break;
            }
            CompoundTag tag = new CompoundTag();
            tag.m_128359_(KEY_ATTRIBUTE, entry.attributeId());
            tag.m_128347_(KEY_AMOUNT, entry.amount());
            // The operation is stored as its enum ordinal and read back through operation(byte),
            // which maps unknown ordinals to ADDITION.
            tag.m_128344_(KEY_OPERATION, (byte) entry.operation().ordinal());
            tag.m_128344_(KEY_INDEX, (byte) entry.index());
            list.add(tag);
        }
        CompoundTag root = new CompoundTag();
        root.m_128359_(KEY_OWNER, owner);
        root.m_128365_(KEY_LIST, list);
        // The whole PBEAttrs compound is replaced, so entries not passed here are lost.
        stack.m_41784_().m_128365_(TAG_KEY, root);
    }

    public static void clear(@NotNull ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null) {
            tag.m_128473_(TAG_KEY);
        }
    }

    /**
     * Deterministic modifier to bind for one entry. Name embeds owner + attribute +
     * operation + index; UUID is a stable name-hash.
     */
    @NotNull
    public static AttributeModifier modifier(@NotNull String owner, @NotNull Entry entry) {
        // For example, with attribute "x:speed", operation MULTIPLY_BASE and index 2, the name is
        // the owner prefix followed by "/|x:speed|MULTIPLY_BASE|2".
        String name = PBEventItemAttributes.modifierNamePrefix(owner)
                + "/|" + entry.attributeId()
                + "|" + entry.operation().name()
                + "|" + entry.index();
        // nameUUIDFromBytes hashes the name into a type-3 UUID, so an identical name always gives
        // an identical UUID.
        return new AttributeModifier(
                UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)),
                name,
                entry.amount(),
                entry.operation()
        );
    }

    /**
     * One-way migration from pre-{@code PBEAttrs} gear: reads legacy
     * {@code pointblankevents|<owner>|/|<attr>|<op>|<idx>} modifiers back into the
     * walkable map and strips them from the vanilla list. No-op if already migrated.
     */
    public static boolean migrateFromVanilla(@NotNull ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Nothing to do when there is no tag, no vanilla list (type 9), or PBEAttrs already exists
        // as a compound (type 10).
        if (tag == null || !tag.m_128425_(VANILLA_KEY, 9) || tag.m_128425_(TAG_KEY, 10)) {
            return false;
        }
        ListTag modifiers = tag.m_128437_(VANILLA_KEY, 10);
        String owner = null;
        List<Entry> migrated = new ArrayList<>();
        for (int i = 0; i < modifiers.size(); i++) {
            // A legacy name such as "pointblankevents|abc|/|x:speed|ADDITION|1" splits into six
            // parts: marker, owner, "/", attribute, operation name, index.
            String[] parts = modifiers.m_128728_(i).m_128461_(VANILLA_NAME).split("\\|");
            if (parts.length != 6 || !"pointblankevents".equals(parts[0]) || !"/".equals(parts[2])) {
                continue;
            }
            // Names with an unknown operation are skipped instead of defaulting, unlike the byte
            // path.
            AttributeModifier.Operation operation = operation(parts[4]);
            if (operation == null) {
                continue;
            }
            // Each matching entry overwrites owner, so the last matching entry decides which owner
            // is migrated and stripped.
            owner = parts[1];
            migrated.add(new Entry(
                    parts[3],
                    modifiers.m_128728_(i).m_128459_(VANILLA_AMOUNT),
                    operation,
                    parseIndex(parts[5])
            ));
        }
        if (owner == null || migrated.isEmpty()) {
            return false;
        }
        final String migratedOwner = owner;
        // Only modifiers whose name starts with that owner's prefix are removed; other vanilla
        // modifiers stay.
        modifiers.removeIf(element -> element instanceof CompoundTag entry
                && entry.m_128461_(VANILLA_NAME).startsWith(PBEventItemAttributes.modifierNamePrefix(migratedOwner)));
        // An emptied AttributeModifiers list is dropped, leaving no empty key behind.
        if (modifiers.isEmpty()) {
            tag.m_128473_(VANILLA_KEY);
        }
        write(stack, migratedOwner, migrated);
        return true;
    }

    @Nullable
    private static CompoundTag root(@Nullable ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return null;
        }
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128425_(TAG_KEY, 10) ? tag.m_128469_(TAG_KEY) : null;
    }

    @NotNull
    private static AttributeModifier.Operation operation(byte ordinal) {
        AttributeModifier.Operation[] values = AttributeModifier.Operation.values();
        // Out-of-range ordinals, including negative bytes, fall back to ADDITION.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : AttributeModifier.Operation.ADDITION;
    }

    @Nullable
    private static AttributeModifier.Operation operation(@NotNull String name) {
        for (AttributeModifier.Operation operation : AttributeModifier.Operation.values()) {
            if (operation.name().equals(name)) {
                return operation;
            }
        }
        return null;
    }

    private static int parseIndex(@NotNull String raw) {
        try {
            // Negative indices clamp to 0, and non-numeric text also becomes 0.
            return Math.max(0, Integer.parseInt(raw));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
