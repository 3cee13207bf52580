/*
 * Records the definition and table a gun was rolled from, its seed, an optional rarity and a
 * bounded list of named trait columns, kept as one compound tag on the stack. The record and its
 * columns are immutable: constructors copy their lists and withLock builds a new identity. read
 * rebuilds leniently, skipping columns without an id and bad or repeated traits, while write emits
 * what the record holds; both stop at MAX_COLUMNS. Column ids match case-insensitively.
 */
package org.bridatro.pointblankevents.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.register.GunRarity;

public record GunIdentity(
        @NotNull ResourceLocation definition,
        @NotNull String table,
        long seed,
        @Nullable GunRarity rarity,
        @NotNull List<GunIdentity.Column> columns) {
    public static final String TAG_KEY = "PBEGun";
    public static final int MAX_COLUMNS = 16;
    private static final String KEY_DEFINITION = "def";
    private static final String KEY_TABLE = "table";
    private static final String KEY_SEED = "seed";
    private static final String KEY_RARITY = "rar";
    private static final String KEY_COLUMNS = "cols";
    private static final String KEY_COLUMN_ID = "id";
    private static final String KEY_COLUMN_TRAITS = "t";
    private static final String KEY_COLUMN_LOCKED = "lock";

    public GunIdentity {
        // List.copyOf makes the list unmodifiable and detached from the caller's, and throws on a
        // null list or null element.
        columns = List.copyOf(columns);
    }

    @NotNull
    public Set<ResourceLocation> rolledTraits() {
        Set<ResourceLocation> out = new LinkedHashSet<>();

        for (Column column : this.columns) {
            out.addAll(column.traits());
        }

        return out;
    }

    @Nullable
    public Column column(@NotNull String id) {
        for (Column column : this.columns) {
            if (column.id().equalsIgnoreCase(id)) {
                return column;
            }
        }

        return null;
    }

    @NotNull
    public GunIdentity withLock(@NotNull String columnId, boolean locked) {
        List<Column> next = new ArrayList<>(this.columns.size());
        boolean changed = false;

        for (Column column : this.columns) {
            if (column.id().equalsIgnoreCase(columnId) && column.locked() != locked) {
                next.add(column.withLocked(locked));
                changed = true;
            } else {
                next.add(column);
            }
        }

        return changed ? new GunIdentity(this.definition, this.table, this.seed, this.rarity, next) : this;
    }

    @Nullable
    public static GunIdentity read(@Nullable ItemStack stack) {
        if (stack != null && !stack.m_41619_()) {
            CompoundTag tag = stack.m_41783_();
            if (tag != null && tag.m_128425_("PBEGun", Tag.TAG_COMPOUND)) {
                CompoundTag root = tag.m_128469_("PBEGun");
                ResourceLocation definition = ResourceLocation.m_135820_(root.m_128461_(KEY_DEFINITION));
                if (definition == null) {
                    return null;
                }

                ListTag rawColumns = root.m_128437_(KEY_COLUMNS, Tag.TAG_COMPOUND);
                List<Column> columns = new ArrayList<>(Math.min(rawColumns.size(), MAX_COLUMNS));

                for(int index = 0; index < rawColumns.size() && columns.size() < MAX_COLUMNS; ++index) {
                    CompoundTag rawColumn = rawColumns.m_128728_(index);
                    String id = rawColumn.m_128461_(KEY_COLUMN_ID);
                    if (!id.isEmpty()) {
                        ListTag rawTraits = rawColumn.m_128437_(KEY_COLUMN_TRAITS, Tag.TAG_STRING);
                        List<ResourceLocation> traits = new ArrayList<>(rawTraits.size());

                        for(int i = 0; i < rawTraits.size(); ++i) {
                            ResourceLocation trait = ResourceLocation.m_135820_(rawTraits.m_128778_(i));
                            // Traits that fail to parse are dropped, and a trait repeated in one
                            // column is kept once.
                            if (trait != null && !traits.contains(trait)) {
                                traits.add(trait);
                            }
                        }

                        // A missing lock flag reads as false, matching write, which stores the
                        // flag only when set.
                        columns.add(new Column(id, traits, rawColumn.m_128471_(KEY_COLUMN_LOCKED)));
                    }
                }

                return new GunIdentity(definition, root.m_128461_(KEY_TABLE), root.m_128454_(KEY_SEED), GunRarity.parse(root.m_128461_(KEY_RARITY)), columns);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public void write(@NotNull ItemStack stack) {
        CompoundTag root = new CompoundTag();
        root.m_128359_(KEY_DEFINITION, this.definition.toString());
        root.m_128359_(KEY_TABLE, this.table);
        root.m_128356_(KEY_SEED, this.seed);
        // Rarity is left out entirely when null rather than written as a placeholder.
        if (this.rarity != null) {
            root.m_128359_(KEY_RARITY, this.rarity.id());
        }

        ListTag columns = new ListTag();

        for (Column source : this.columns) {
            // Extra columns are dropped so a written identity never holds more columns than read
            // will load.
            if (columns.size() >= MAX_COLUMNS) {
                break;
            }

            CompoundTag column = new CompoundTag();
            column.m_128359_(KEY_COLUMN_ID, source.id());
            ListTag traits = new ListTag();

            for (ResourceLocation trait : source.traits()) {
                traits.add(StringTag.m_129297_(trait.toString()));
            }

            column.m_128365_(KEY_COLUMN_TRAITS, traits);
            if (source.locked()) {
                column.m_128379_(KEY_COLUMN_LOCKED, true);
            }

            columns.add(column);
        }

        root.m_128365_(KEY_COLUMNS, columns);
        // Overwrites any previous identity on the stack, creating the root tag if needed.
        stack.m_41784_().m_128365_("PBEGun", root);
    }

    public static void clear(@NotNull ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null) {
            tag.m_128473_("PBEGun");
        }
    }

    @NotNull
    public ResourceLocation definition() {
        return this.definition;
    }

    @NotNull
    public String table() {
        return this.table;
    }

    @Nullable
    public GunRarity rarity() {
        return this.rarity;
    }

    @NotNull
    public List<Column> columns() {
        return this.columns;
    }

    public static record Column(@NotNull String id, @NotNull List<ResourceLocation> traits, boolean locked) {
        /**
         * Copies traits so a column never shares the caller's mutable list.
         */
        public Column {
            traits = List.copyOf(traits);
        }

        @NotNull
        public GunIdentity.Column withLocked(boolean locked) {
            return new GunIdentity.Column(this.id, this.traits, locked);
        }

        @NotNull
        public String id() {
            return this.id;
        }

        @NotNull
        public List<ResourceLocation> traits() {
            return this.traits;
        }
    }
}
