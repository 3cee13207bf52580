package org.bridatro.pointblankevents.service;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.register.GunDefinition;
import org.bridatro.pointblankevents.register.MeldGrammar;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.register.PBEventFireModes;
import org.bridatro.pointblankevents.register.PBEventGunDefinitions;
import org.bridatro.pointblankevents.register.PBEventGunHeat;
import org.bridatro.pointblankevents.register.PBEventItemAttributes;
import org.bridatro.pointblankevents.register.PerkEntry;
import org.bridatro.pointblankevents.util.BulletTint;
import org.bridatro.pointblankevents.util.GunIdentity;
import org.bridatro.pointblankevents.util.GunOverlay;
import org.bridatro.pointblankevents.util.GunTexture;
import org.bridatro.pointblankevents.util.RolledAttributes;
import org.bridatro.pointblankevents.util.StackTraits;
import org.slf4j.Logger;

/**
 * Stamps a {@link GunDefinition} onto an {@link ItemStack}: records identity,
 * grants traits, folds declarative attributes, draws its rolled perks, and
 * restyles name, lore and textures.
 *
 * <p>
 * The roll is deterministic: the same seed against the same definition always
 * yields the same gun, so an item's
 * {@link org.bridatro.pointblankevents.util.GunIdentity} can be rebuilt by
 * replaying it.
 */
public enum GunRoller {
    ;
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Display key vanilla reads lore from. */
    private static final String LORE_TAG = "Lore";
    private static final String DISPLAY_TAG = "display";
    private static final String ATTRIBUTE_MODIFIERS_TAG = "AttributeModifiers";
    /**
     * XOR-ed into the roll seed so ranged attributes draw from their own stream. Adding or
     * removing perk columns then cannot shift an attribute value. Changing this constant changes
     * every ranged attribute a replayed seed produces.
     */
    private static final long ATTRIBUTE_STREAM_SALT = 0x50424541_5454524CL;

    /**
     * Everything a roll produced, without touching a stack.
     *
     * <p>
     * Computed first so the result can be inspected before {@link #apply} writes
     * it out.
     *
     * @param definition
     *            the definition that was rolled
     * @param identity
     *            what the item will remember
     * @param traits
     *            the final trait set, fixed grants and rolled perks combined
     * @param attributes
     *            attribute grants to fold into the item
     * @param pruned
     *            traits dropped for unmet requirements
     * @param unfilledColumns
     *            columns that could not supply enough legal candidates
     */
    public record Roll(@NotNull GunDefinition definition, @NotNull GunIdentity identity,
            @NotNull Set<ResourceLocation> traits, @NotNull List<PBEventItemAttributes.Grant> attributes,
            @NotNull Set<ResourceLocation> pruned, @NotNull List<String> unfilledColumns,
            /**
             * Total load of the surviving traits.
             */
            int capacitySpent) {
        /**
         * Copies freeze the live sets passed in (traits may be the very set rolling mutated) while
         * keeping insertion order, which the stored trait list follows.
         */
        public Roll {
            attributes = List.copyOf(attributes);
            traits = Collections.unmodifiableSet(new LinkedHashSet<>(traits));
            pruned = Collections.unmodifiableSet(new LinkedHashSet<>(pruned));
            unfilledColumns = List.copyOf(unfilledColumns);
        }
    }

    /**
     * Create a fresh stack of {@code definition}.
     *
     * @return an empty stack when the definition is abstract or its base item is
     *         missing, which is logged rather than thrown
     */
    @NotNull
    public static ItemStack create(@NotNull GunDefinition definition, long seed, float luck) {
        // Failures return the empty stack instead of throwing, so callers must check for it.
        if (definition.isAbstract()) {
            LOGGER.warn("[GunRoller] '{}' declares no base item; it is a definition to inherit, not one to roll",
                    definition.id());
            return ItemStack.f_41583_;
        }
        Item base = definition.baseItem();
        if (base == null) {
            LOGGER.warn("[GunRoller] '{}' names base item '{}', which is not registered", definition.id(),
                    definition.base());
            return ItemStack.f_41583_;
        }
        ItemStack stack = new ItemStack(base);
        apply(stack, roll(definition, seed, luck));
        return stack;
    }

    /** Roll a definition without constructing a stack. */
    @NotNull
    public static Roll roll(@NotNull GunDefinition definition, long seed, float luck) {
        return roll(definition, seed, luck, List.of());
    }

    /**
     * Roll the named table rather than a weighted-random one. An unknown
     * {@code tableId} falls back to weighted-random choice rather than failing.
     */
    @NotNull
    public static Roll rollTable(@NotNull GunDefinition definition, @NotNull String tableId, long seed, float luck) {
        return roll(definition, tableId, seed, luck, List.of());
    }

    /**
     * Roll, keeping the perks of {@code locked} columns untouched.
     *
     * <p>
     * A locked column is carried over verbatim and only new columns roll around it.
     */
    @NotNull
    public static Roll roll(@NotNull GunDefinition definition, long seed, float luck,
            @NotNull List<GunIdentity.Column> locked) {
        return roll(definition, null, seed, luck, locked);
    }

    @NotNull
    private static Roll roll(@NotNull GunDefinition definition, @Nullable String tableId, long seed, float luck,
            @NotNull List<GunIdentity.Column> locked) {
        // Every draw below comes from this one stream in a fixed order: table pick, then columns
        // in table order, then candidates within each column. Reordering these steps or adding a
        // draw changes what an existing seed produces.
        RandomSource random = RandomSource.m_216335_(seed);
        // A matching tableId draws no number here, so its columns see different numbers than a
        // weighted-table roll with the same seed.
        GunDefinition.RollTable table = tableId == null ? pickTable(definition, random)
                : namedTable(definition, tableId, random);
        Map<String, Integer> limits = definition.maxPerCategory();

        // Fixed traits go in first, so every column draw is checked against them for category
        // limits and capacity.
        Set<ResourceLocation> chosen = new LinkedHashSet<>(definition.traits());
        List<GunIdentity.Column> columns = new ArrayList<>();
        List<String> unfilled = new ArrayList<>();

        // Locked columns are added before any rolling, so their traits count against limits and
        // capacity, and the column loop skips their ids.
        for (GunIdentity.Column keep : locked) {
            chosen.addAll(keep.traits());
            columns.add(keep);
        }

        if (table != null) {
            for (GunDefinition.RollColumn column : table.columns()) {
                if (containsColumn(columns, column.id())) {
                    // Locked already — rolling it again would discard the lock.
                    continue;
                }
                List<ResourceLocation> picks = fill(column, chosen, limits, definition.capacity(), random, luck);
                // A short column is still recorded with whatever it got; only its id is flagged as
                // unfilled.
                if (picks.size() < column.rolls()) {
                    unfilled.add(column.id());
                }
                columns.add(new GunIdentity.Column(column.id(), picks, false));
            }
        }
        if (!unfilled.isEmpty()) {
            LOGGER.warn("[GunRoller] '{}' could not fill column(s) {} — too few legal candidates", definition.id(),
                    String.join(", ", unfilled));
        }

        // Prune after rolling, once the whole set is known — requirements can point at
        // traits a later column supplied.
        Set<ResourceLocation> surviving = MeldGrammar.pruneUnmetRequirements(chosen);
        Set<ResourceLocation> pruned;
        List<GunIdentity.Column> finalColumns;
        // This is an identity comparison. Only the very same set coming back counts as no pruning.
        // An equal copy takes the else branch, which yields an empty pruned set and rebuilds the
        // columns unchanged.
        if (surviving == chosen) {
            pruned = Set.of();
            finalColumns = columns;
        } else {
            pruned = new LinkedHashSet<>(chosen);
            pruned.removeAll(surviving);
            finalColumns = dropPruned(columns, surviving);
            LOGGER.debug("[GunRoller] '{}' dropped {} for unmet requirements", definition.id(), pruned);
        }

        /* A stack holds at most 32 traits; drop the excess. */
        if (surviving.size() > StackTraits.MAX_TRAITS) {
            LOGGER.warn("[GunRoller] '{}' rolled {} perks but a stack holds at most {}; dropping the excess",
                    definition.id(), surviving.size(), StackTraits.MAX_TRAITS);
            // Trimming keeps insertion order: fixed traits, then locked columns, then rolled
            // columns in table order. So the last rolled perks are the ones lost.
            surviving = trimToCapacity(surviving);
            finalColumns = dropPruned(finalColumns, surviving);
        }

        // An empty table id records a roll with no table. Attributes depend on the seed alone, not
        // on table or locks. Capacity spent is totalled after pruning and trimming.
        return new Roll(definition,
                new GunIdentity(definition.id(), table == null ? "" : table.id(), seed, definition.rarity(),
                        finalColumns),
                surviving, resolveAttributes(definition, seed), pruned, unfilled, MeldGrammar.totalLoad(surviving));
    }

    /**
     * Resolve a definition's attribute grants for one roll.
     *
     * <p>Grants without a {@code range} are returned untouched; ranged grants are
     * each drawn from a single seed-driven stream, so a roll replays exactly.</p>
     *
     * @param definition the definition being rolled
     * @param seed       the roll's seed
     * @return the grants to stamp, with every range substituted for a real value
     */
    @NotNull
    private static List<PBEventItemAttributes.Grant> resolveAttributes(@NotNull GunDefinition definition, long seed) {
        List<PBEventItemAttributes.Grant> declared = definition.attributes();
        if (declared.isEmpty()) {
            return List.of();
        }
        /* One stream for the whole set, drawn in declaration order so a ranged grant's
           number replays identically. Created only when something actually rolls. */
        RandomSource random = null;
        List<PBEventItemAttributes.Grant> resolved = new ArrayList<>(declared.size());
        for (PBEventItemAttributes.Grant grant : declared) {
            if (grant.range() == null) {
                resolved.add(grant);
                continue;
            }
            if (random == null) {
                random = RandomSource.m_216335_(seed ^ ATTRIBUTE_STREAM_SALT);
            }
            // Ranged grants resolve in declaration order, so reordering a definition's attribute
            // list reassigns numbers between grants for the same seed.
            resolved.add(grant.resolve(random));
        }
        return resolved;
    }

    /**
     * Re-roll only the named columns of an existing gun, keeping the rest.
     *
     * @param only
     *            columns to re-roll; empty re-rolls every unlocked column
     * @return {@code false} when {@code stack} carries no identity or its
     *         definition is not loaded
     */
    public static boolean reroll(@NotNull ItemStack stack, long seed, float luck, @NotNull List<String> only) {
        GunIdentity identity = GunIdentity.read(stack);
        if (identity == null) {
            return false;
        }
        GunDefinition definition = PBEventGunDefinitions.get(identity.definition());
        if (definition == null) {
            LOGGER.warn("[GunRoller] cannot reroll: no loaded gun definition '{}'", identity.definition());
            return false;
        }
        List<GunIdentity.Column> keep = new ArrayList<>();
        for (GunIdentity.Column column : identity.columns()) {
            // A column is kept when locked, even if named in only, or when a filter is given that
            // does not name it. Names match case-insensitively.
            if (column.locked() || (!only.isEmpty() && !containsIgnoreCase(only, column.id()))) {
                keep.add(column);
            }
        }
        // A partial re-roll leaves the stack's attributes alone; a full re-roll owns
        // every column, so it writes every grant back.
        // Kept columns belong to the table the gun was rolled from, so stay on it.
        apply(stack, roll(definition, keep.isEmpty() ? null : identity.table(), seed, luck, keep), only.isEmpty());
        return true;
    }

    /**
     * Write a {@link Roll} onto a stack: identity, traits, name, lore, attributes
     * and visuals.
     *
     * <p>
     * The definition's old attribute modifiers are stripped first so a re-roll
     * replaces rather than stacks them.
     */
    public static void apply(@NotNull ItemStack stack, @NotNull Roll roll) {
        apply(stack, roll, true);
    }

    /**
     * As {@link #apply(ItemStack, Roll)}, with {@code writeAttributes} controlling
     * whether this roll's attribute grants are written to the stack.
     *
     * <p>
     * {@code writeAttributes = false} still stamps rolled traits and the rest, but
     * leaves the stack's attributes as they were.
     */
    public static void apply(@NotNull ItemStack stack, @NotNull Roll roll, boolean writeAttributes) {
        GunDefinition definition = roll.definition();
        // Must be read before the trait NBT is overwritten below; otherwise no trait would ever
        // count as dropped.
        List<ResourceLocation> previousTraits = StackTraits.read(stack);
        roll.identity().write(stack);
        StackTraits.write(stack, List.copyOf(roll.traits()));
        forgetDroppedTraitState(stack, previousTraits, roll.traits());
        applyName(stack, definition);
        applyLore(stack, definition);
        if (writeAttributes) {
            applyAttributes(stack, roll);
        }
        applyVisuals(stack, definition);
        applyHeat(stack, definition);
        applyFireModes(stack, definition);
    }

    /**
     * Stamp the stack's firing modes and make sure one is selected.
     *
     * <p>With no rows declared, any fire-mode data from an earlier roll is
     * cleared instead.</p>
     *
     * @param stack      the instance being stamped
     * @param definition the definition describing the gun
     */
    private static void applyFireModes(@NotNull ItemStack stack, @NotNull GunDefinition definition) {
        // Either list alone is enough to stamp.
        boolean hasRows = !definition.fireModes().isEmpty() || !definition.displacedFireModes().isEmpty();
        if (hasRows) {
            PBEventFireModes.stamp(stack, definition.fireModes(), definition.displacedFireModes());
        } else {
            /* Drop anything left from an earlier roll. */
            PBEventFireModes.clear(stack);
        }
        /* Runs unconditionally so the stack always ends up with a selection. */
        PBEventFireModes.ensureSelection(stack);
    }

    /**
     * Stamp the definition's heat settings.
     *
     * <p>With a {@code heat} block this delegates to {@link PBEventGunHeat}.
     * Without one it clears any stale heat NBT, so a re-roll does not leave old
     * numbers behind.</p>
     *
     * @param stack      the stack being stamped
     * @param definition the definition describing the gun
     */
    private static void applyHeat(@NotNull ItemStack stack, @NotNull GunDefinition definition) {
        if (definition.heat() != null) {
            PBEventGunHeat.stamp(stack, definition.heat());
            return;
        }
        // Only an existing tag is edited; no tag is created just to remove a key.
        CompoundTag tag = stack.m_41783_();
        if (tag != null) {
            tag.m_128473_("PBEHeat");
        }
    }

    /**
     * Clear per-instance combat state owned by traits that no longer survive the
     * new trait set.
     *
     * <p>
     * The previous traits are read before the trait NBT is overwritten.
     */
    private static void forgetDroppedTraitState(@NotNull ItemStack stack,
            @NotNull List<ResourceLocation> previousTraits, @NotNull Collection<ResourceLocation> currentTraits) {
        // A stack with no previous traits has nothing to forget.
        if (previousTraits.isEmpty()) {
            return;
        }

        Set<ResourceLocation> retained = new HashSet<>(currentTraits);
        List<String> dropped = new ArrayList<>();
        for (ResourceLocation trait : previousTraits) {
            if (!retained.contains(trait)) {
                dropped.add(trait.toString());
            }
        }
        CombatStateService.forgetPermanent(stack, dropped);
    }

    /** Restyle the display name: upright, rarity-coloured, compositional. */
    private static void applyName(@NotNull ItemStack stack, @NotNull GunDefinition definition) {
        // With no name, no rarity and no composed name, the base item's own name stays.
        if (definition.name() == null && definition.rarity() == null && !definition.composesName()) {
            return;
        }
        MutableComponent name = definition.resolvedName().m_6881_();
        // Rarity colour applies only when the name's style carries no colour, so a colour set in
        // the name wins.
        if (definition.rarity() != null && name.m_7383_().m_131135_() == null) {
            name.m_130938_(style -> style.m_131148_(TextColor.m_131266_(definition.rarity().color())));
        }
        stack.m_41714_(upright(name));
    }

    /** Write {@link GunDefinition#lore()} into the item's {@code Lore} display data. */
    private static void applyLore(@NotNull ItemStack stack, @NotNull GunDefinition definition) {
        // Empty lore returns early, leaving any Lore already on the stack in place.
        if (definition.lore().isEmpty()) {
            return;
        }
        ListTag lore = new ListTag();
        for (Component line : definition.lore()) {
            // Each line is stored as a JSON string, the form vanilla's Lore list holds.
            lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(upright(line.m_6881_()))));
        }
        CompoundTag display = stack.m_41698_(DISPLAY_TAG);
        // Replaces the whole Lore list rather than appending to it.
        display.m_128365_(LORE_TAG, lore);
    }

    /**
     * Force a component upright unless it explicitly chose otherwise.
     *
     * <p>
     * Vanilla applies italic to custom item names and lore by default.
     */
    @NotNull
    private static MutableComponent upright(@NotNull MutableComponent line) {
        return line.m_7383_().m_131161_() ? line : line.m_130938_(style -> style.m_131155_(false));
    }

    /**
     * Write this roll's attribute grants to the stack, scoped to its owning
     * definition.
     *
     * <p>The definition's old name-prefixed modifiers are stripped first, then the
     * roll's grants are recorded through {@link RolledAttributes}.</p>
     *
     * @param stack the stamped stack
     * @param roll  the roll whose attributes to write
     */
    private static void applyAttributes(@NotNull ItemStack stack, @NotNull Roll roll) {
        String owner = roll.definition().id().toString();
        clearOwnModifiers(stack, owner);
        List<RolledAttributes.Entry> entries = new ArrayList<>();
        for (PBEventItemAttributes.Grant grant : roll.attributes()) {
            // Grants whose attribute did not resolve are skipped without a warning.
            if (grant.attribute() != null) {
                entries.add(new RolledAttributes.Entry(grant.attributeId().toString(), grant.amount(),
                        grant.operation(), grant.index()));
            }
        }
        RolledAttributes.write(stack, owner, entries);
    }

    /**
     * Strip this definition's own name-prefixed modifiers, leaving any the item
     * carries from elsewhere untouched.
     */
    private static void clearOwnModifiers(@NotNull ItemStack stack, @NotNull String owner) {
        CompoundTag tag = stack.m_41783_();
        // 9 = list tag, 10 = compound tag
        if (tag == null || !tag.m_128425_(ATTRIBUTE_MODIFIERS_TAG, 9)) {
            return;
        }
        ListTag modifiers = tag.m_128437_(ATTRIBUTE_MODIFIERS_TAG, 10);
        String prefix = PBEventItemAttributes.modifierNamePrefix(owner);
        // Entries that are not compounds, or whose Name lacks this owner's prefix, are kept.
        modifiers.removeIf(element -> element instanceof CompoundTag entry && entry.m_128461_("Name").startsWith(prefix));
        // An emptied list removes the key rather than leaving an empty list behind.
        if (modifiers.isEmpty()) {
            tag.m_128473_(ATTRIBUTE_MODIFIERS_TAG);
        }
    }

    /**
     * Write the definition's texture, overlay and bullet tint into the stack.
     */
    private static void applyVisuals(@NotNull ItemStack stack, @NotNull GunDefinition definition) {
        PBEventCombatRules.VisualEffect visuals = definition.visuals();
        // Null visual parts leave whatever the stack already has, so re-rolling onto a definition
        // without a texture keeps the old one.
        if (visuals.texture() != null) {
            GunTexture.write(stack, visuals.texture());
        }
        GunOverlay overlay = visuals.overlay();
        if (overlay != null) {
            overlay.write(stack);
        }
        BulletTint bullet = visuals.bullet();
        if (bullet != null) {
            bullet.write(stack);
        }
    }

    /**
     * Draw distinct perks for one column.
     *
     * <p>
     * A column falls short rather than crash when there are too few legal
     * candidates; the caller sees the shortfall in {@code picks.size()}.
     */
    @NotNull
    private static List<ResourceLocation> fill(@NotNull GunDefinition.RollColumn column,
            @NotNull Set<ResourceLocation> chosen, @NotNull Map<String, Integer> limits,
            /**
             * Total capacity budget, or {@code null} when this definition has none.
             */
            @Nullable Integer capacity, @NotNull RandomSource random, float luck) {
        List<PerkEntry> available = new ArrayList<>(column.candidates());
        List<ResourceLocation> picks = new ArrayList<>(column.rolls());

        // Each draw removes its candidate, rejected or not. So no perk is picked twice in a
        // column, and the loop runs at most once per candidate.
        while (picks.size() < column.rolls() && !available.isEmpty()) {
            PerkEntry drawn = draw(available, random, luck);
            // Null means every remaining candidate weighs nothing at this luck; the column stops
            // short.
            if (drawn == null) {
                break;
            }
            available.remove(drawn);
            if (!PBEventCombatTraits.contains(drawn.trait())) {
                LOGGER.warn("[GunRoller] column '{}' names unknown trait '{}'", column.id(), drawn.trait());
                continue;
            }
            if (capacity != null && PBEventCombatTraits.meld(drawn.trait()).load() < 0) {
                /* A negative load widens the budget; on a capacity-gated gun it is
                   never rolled. */
                LOGGER.warn(
                        "[GunRoller] column '{}' offers '{}', which has negative load — refunds must be fixed on the"
                                + " weapon rather than rolled, so it can never be picked",
                        column.id(), drawn.trait());
                continue;
            }
            /* Pass the remaining budget so a trait that does not fit is blocked. */
            Integer remaining = capacity == null ? null
                    : Integer.valueOf(capacity - MeldGrammar.totalLoad(chosen));
            // Remaining counts the whole chosen set, fixed, locked and earlier columns included.
            // With capacity 10 and load 7 already chosen, 3 is passed.
            if (MeldGrammar.blocksAddition(chosen, drawn.trait(), limits, remaining)) {
                continue;
            }
            // Added at once so later draws in this column and later columns see it.
            chosen.add(drawn.trait());
            picks.add(drawn.trait());
        }
        return picks;
    }

    /**
     * Weighted draw with luck applied, or {@code null} when nothing has weight.
     */
    @Nullable
    private static PerkEntry draw(@NotNull List<PerkEntry> available, @NotNull RandomSource random, float luck) {
        int total = 0;
        for (PerkEntry entry : available) {
            total += entry.effectiveWeight(luck);
        }
        if (total <= 0) {
            return null;
        }
        // With weights 3, 1 and 6 the total is 10. A target of 0–2 picks the first, 3 the second,
        // and 4–9 the third.
        int target = random.m_188503_(total);
        for (PerkEntry entry : available) {
            target -= entry.effectiveWeight(luck);
            if (target < 0) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Look a roll table up by id, falling back to weighted-random selection.
     */
    @Nullable
    private static GunDefinition.RollTable namedTable(@NotNull GunDefinition definition, @NotNull String tableId,
            @NotNull RandomSource random) {
        for (GunDefinition.RollTable table : definition.rollTables()) {
            // On no match the weighted pick runs, drawing from the same stream.
            if (table.id().equalsIgnoreCase(tableId)) {
                return table;
            }
        }
        return pickTable(definition, random);
    }

    /**
     * Weighted-random selection among a definition's tables.
     *
     * @return {@code null} for a definition with no roll tables, which is valid:
     *         it still carries its fixed traits
     */
    @Nullable
    private static GunDefinition.RollTable pickTable(@NotNull GunDefinition definition, @NotNull RandomSource random) {
        List<GunDefinition.RollTable> tables = definition.rollTables();
        if (tables.isEmpty()) {
            return null;
        }
        // A single table is returned without drawing a number. So adding a second table to a
        // definition shifts every later draw for existing seeds.
        if (tables.size() == 1) {
            return tables.get(0);
        }
        int total = 0;
        for (GunDefinition.RollTable table : tables) {
            total += table.weight();
        }
        // Without positive total weight the first table wins and no number is drawn.
        if (total <= 0) {
            return tables.get(0);
        }
        int target = random.m_188503_(total);
        for (GunDefinition.RollTable table : tables) {
            target -= table.weight();
            if (target < 0) {
                return table;
            }
        }
        return tables.get(tables.size() - 1);
    }

    /** Keep only the first 32 traits. */
    @NotNull
    private static Set<ResourceLocation> trimToCapacity(@NotNull Set<ResourceLocation> surviving) {
        Set<ResourceLocation> trimmed = new LinkedHashSet<>(StackTraits.MAX_TRAITS);
        for (ResourceLocation trait : surviving) {
            if (trimmed.size() >= StackTraits.MAX_TRAITS) {
                break;
            }
            trimmed.add(trait);
        }
        return trimmed;
    }

    /**
     * Remove pruned traits from the recorded columns so the identity stays
     * faithful to what the gun actually carries.
     */
    @NotNull
    private static List<GunIdentity.Column> dropPruned(@NotNull List<GunIdentity.Column> columns,
            @NotNull Set<ResourceLocation> surviving) {
        List<GunIdentity.Column> updated = new ArrayList<>(columns.size());
        for (GunIdentity.Column column : columns) {
            List<ResourceLocation> kept = new ArrayList<>(column.traits().size());
            for (ResourceLocation trait : column.traits()) {
                if (surviving.contains(trait)) {
                    kept.add(trait);
                }
            }
            // The lock flag is kept; a column emptied by pruning is still recorded, with no
            // traits.
            updated.add(new GunIdentity.Column(column.id(), kept, column.locked()));
        }
        return updated;
    }

    private static boolean containsColumn(@NotNull List<GunIdentity.Column> columns, @NotNull String id) {
        for (GunIdentity.Column column : columns) {
            if (column.id().equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsIgnoreCase(@NotNull List<String> values, @NotNull String value) {
        for (String candidate : values) {
            if (candidate.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }
}
