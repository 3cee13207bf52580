package org.bridatro.pointblankevents.register;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * How a perk joins the meld, read from the optional {@code meld} block of its definition.
 *
 * <p>The block has two halves:
 * <ul>
 *   <li><b>membership</b> — {@code categories} and {@code load};
 *   <li><b>restrictive rules</b> — {@code exclusive}, {@code requires}, {@code conflictsWith}.
 *       {@code requires} and {@code conflictsWith} use the same {@link TraitSelector} shape a combat
 *       rule's {@code whenTraits} uses, so they can name traits or whole categories.
 * </ul>
 *
 * <p>A meld is <em>restrictive</em> only when it turns a rule on — non-empty {@code exclusive},
 * {@code requires}, or {@code conflictsWith}; membership alone never does (see {@link #constrains()}).
 */
public record TraitMeld(@NotNull Set<String> categories, @NotNull Set<String> exclusive,
                        @NotNull TraitSelector requires, @NotNull TraitSelector conflictsWith,
                        int load) {
    /** "This perk carries no meld data" — the default. */
    public static final TraitMeld NONE = new TraitMeld(Set.of(), Set.of(), TraitSelector.EMPTY,
            TraitSelector.EMPTY, 0);

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Counts load as content, unlike constrains(); this is the same test parse uses to collapse a
     * block to NONE.
     */
    public boolean isEmpty() {
        return categories.isEmpty() && exclusive.isEmpty() && requires.isEmpty()
                && conflictsWith.isEmpty() && load == 0;
    }

    /**
     * True when this meld carries a <em>restrictive</em> rule — {@code exclusive}, {@code requires},
     * or {@code conflictsWith}. {@code categories} and {@code load} are membership, not
     * restriction, so a meld that only sits in a group is false here.
     */
    public boolean constrains() {
        // A meld with only categories or a non-zero load returns false here.
        return !exclusive.isEmpty() || !requires.isEmpty() || !conflictsWith.isEmpty();
    }

    /**
     * Reads a perk's {@code meld} block, or {@link #NONE} when it has none (or spells out nothing).
     *
     * <p>A malformed block is logged under {@code owner} and ignored; a malformed field inside it is
     * logged and read as empty, while the other fields still apply.
     *
     * @param definition the definition's top-level JSON object holding the {@code "meld"} key
     * @param owner the perk, for the warnings
     */
    @NotNull
    public static TraitMeld parse(@Nullable JsonObject definition, @NotNull String owner) {
        if (definition == null) {
            return NONE;
        }
        JsonElement declared = definition.get("meld");
        // An absent or explicit-null block means no meld and logs nothing; only a block of the
        // wrong type warns.
        if (declared == null || declared.isJsonNull()) {
            return NONE;
        }
        if (!declared.isJsonObject()) {
            LOGGER.warn("[{}] 'meld' must be an object, ignoring it", owner);
            return NONE;
        }
        JsonObject json = declared.getAsJsonObject();
        // Membership and its rules are independent reads: a malformed one forgets only itself, so the
        // other half of the intended design still takes effect instead of the whole block collapsing.
        Set<String> categories = readNames(json.get("categories"), owner, "meld.categories");
        // Exclusive names pass through the same normaliser as categories, so "Movement" and
        // "movement" meet as one entry.
        Set<String> exclusive = readNames(json.get("exclusive"), owner, "meld.exclusive");
        TraitSelector requires = TraitSelector.parse(json.get("requires"), owner, "meld.requires");
        TraitSelector conflictsWith = TraitSelector.parse(json.get("conflictsWith"), owner,
                "meld.conflictsWith");
        int load = readLoad(json.get("load"), owner);
        // Naming no group and forbidding no partnership is the same as not declaring the block at all.
        if (categories.isEmpty() && exclusive.isEmpty() && requires.isEmpty()
                && conflictsWith.isEmpty() && load == 0) {
            // Returning the shared constant means an all-empty block and a missing block give the
            // same instance.
            return NONE;
        }
        return new TraitMeld(categories, exclusive, requires, conflictsWith, load);
    }

    /** Reads {@code meld.load}; 0 when absent or not a number. */
    private static int readLoad(@Nullable JsonElement declared, @NotNull String owner) {
        if (declared == null || declared.isJsonNull()) {
            return 0;
        }
        // A quoted number such as "3" is a string, not a number, so it is warned about and read as
        // 0.
        if (!declared.isJsonPrimitive() || !declared.getAsJsonPrimitive().isNumber()) {
            LOGGER.warn("[{}] 'meld.load' must be a whole number, treating the perk as free", owner);
            return 0;
        }
        // Nothing here bounds the value, so a negative load is kept as written.
        return declared.getAsInt();
    }

    /** {@code "x"} or {@code ["x", ...]}, normalised like every other pack-authored name; blank or wrongly-typed entries are forgotten. */
    @NotNull
    private static Set<String> readNames(@Nullable JsonElement declared, @NotNull String owner,
                                         @NotNull String field) {
        if (declared == null || declared.isJsonNull()) {
            return Set.of();
        }
        // Duplicates collapse after normalisation, so ["Movement", " movement "] leaves one entry.
        Set<String> names = new LinkedHashSet<>();
        if (declared.isJsonPrimitive()) {
            // A lone non-string primitive, such as a number, reaches addName and is warned about
            // there.
            addName(declared, owner, field, names);
        } else if (declared.isJsonArray()) {
            for (JsonElement element : declared.getAsJsonArray()) {
                addName(element, owner, field, names);
            }
        } else {
            LOGGER.warn("[{}] '{}' must be a name or an array of names", owner, field);
            // Only this field is lost; the caller still reads the rest of the block.
            return Set.of();
        }
        // Set.copyOf makes the result unmodifiable; its iteration order is not that of the
        // LinkedHashSet.
        return names.isEmpty() ? Set.of() : Set.copyOf(names);
    }

    private static void addName(@NotNull JsonElement element, @NotNull String owner,
                                @NotNull String field, @NotNull Set<String> target) {
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            LOGGER.warn("[{}] '{}' entries must be names", owner, field);
            return;
        }
        // Trimmed and lower-cased first, so the blank check below also catches whitespace-only
        // names.
        String name = TraitSelector.normalize(element.getAsString());
        if (name.isEmpty()) {
            LOGGER.warn("[{}] '{}' contains a blank name", owner, field);
            return;
        }
        target.add(name);
    }
}
