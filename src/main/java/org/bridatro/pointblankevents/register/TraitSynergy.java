package org.bridatro.pointblankevents.register;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The condition a combat rule's {@code whenTraits} resolves to.
 *
 * <p>A synergy is satisfied when everything in {@link #allOf} is active, at least one entry in
 * {@link #anyOf} is (or {@code anyOf} is empty), and nothing in {@link #noneOf} is. The single-trait
 * and array forms normalise straight into {@link #allOf}.
 *
 * <p>{@link #ALWAYS} is the rule with no {@code whenTraits} at all — it matches even with no traits active.
 */
public record TraitSynergy(@NotNull TraitSelector allOf, @NotNull TraitSelector anyOf, @NotNull TraitSelector noneOf) {
    /** No condition at all — the rule applies whenever it is eligible, independent of active traits. */
    public static final TraitSynergy ALWAYS = new TraitSynergy(TraitSelector.EMPTY, TraitSelector.EMPTY, TraitSelector.EMPTY);

    private static final Logger LOGGER = LogUtils.getLogger();

    public boolean isEmpty() {
        return allOf.isEmpty() && anyOf.isEmpty() && noneOf.isEmpty();
    }

    /**
     * True when the player's active traits and categories satisfy this synergy. A {@link #ALWAYS} /
     * empty synergy matches everything.
     */
    public boolean matches(@NotNull Set<ResourceLocation> activeTraits, @NotNull Set<String> activeCategories) {
        // Only the ALWAYS instance short-circuits; another synergy with three empty selectors
        // still falls through to true below.
        if (this == ALWAYS) {
            return true;
        }
        if (!allOf.isEmpty() && !allOf.matchesAll(activeTraits, activeCategories)) {
            return false;
        }
        // This guard is what lets an empty anyOf pass, because matchesAny on an empty selector
        // returns false.
        if (!anyOf.isEmpty() && !anyOf.matchesAny(activeTraits, activeCategories)) {
            return false;
        }
        // matchesNone on an empty selector is already true; the isEmpty check only skips the loop.
        return noneOf.isEmpty() || noneOf.matchesNone(activeTraits, activeCategories);
    }

    /** Every trait this synergy names. {@link #ALWAYS} names none. */
    @NotNull
    public Set<ResourceLocation> referencedTraits() {
        if (this == ALWAYS) {
            return Set.of();
        }
        Set<ResourceLocation> referenced = new LinkedHashSet<>();
        referenced.addAll(allOf.traits());
        referenced.addAll(anyOf.traits());
        referenced.addAll(noneOf.traits());
        // The union is deduplicated, so a trait named in both allOf and noneOf appears once.
        return referenced.isEmpty() ? Set.of() : Set.copyOf(referenced);
    }

    /**
     * Builds a synergy out of the value a {@code "whenTraits"} key holds, in any of its shapes: a
     * single trait ID, an array of them, or {@code {"allOf": ..., "anyOf": ..., "noneOf": ...}} where
     * each value is a {@link TraitSelector}.
     *
     * @return the synergy, {@link #ALWAYS} when the rule has no {@code whenTraits} at all, or {@code null}
     * when it has one that names nothing or is malformed (the caller skips such a rule rather than
     * letting it become unconditional)
     * @param owner  the human-facing id of the file being parsed, for the warnings
     * @param ruleId id of the rule being parsed, for warnings
     */
    @Nullable
    public static TraitSynergy parse(@Nullable JsonElement declared, @NotNull String owner,
                                     @NotNull String ruleId) {
        // Absent and explicit null are treated alike.
        if (declared == null || declared.isJsonNull()) {
            // Absent -> unconditional: an un-gated rule applies whenever it is eligible.
            return ALWAYS;
        }
        String field = "combat rule '" + ruleId + "' whenTraits";
        if (declared.isJsonPrimitive() || declared.isJsonArray()) {
            // Single trait or array — all one group, all required. Empty when it
            // named nothing: the caller skips such a rule rather than letting it become unconditional.
            TraitSelector all = TraitSelector.parse(declared, owner, field);
            // Returns null, not ALWAYS, so a whenTraits whose entries were all malformed never
            // turns the rule unconditional.
            return all.isEmpty() ? null : new TraitSynergy(all, TraitSelector.EMPTY, TraitSelector.EMPTY);
        }
        if (!declared.isJsonObject()) {
            LOGGER.warn("[{}] {} must be a trait ID, an array, or an object with 'allOf', 'anyOf', and 'noneOf'",
                    owner, field);
            return null;
        }
        JsonObject json = declared.getAsJsonObject();
        // Each key is parsed on its own; a malformed key becomes EMPTY and the synergy is built
        // from the rest, e.g. a bad allOf beside a valid anyOf leaves an anyOf-only condition.
        // Keys other than these three are ignored.
        TraitSelector allOf = TraitSelector.parse(json.get("allOf"), owner, field + ".allOf");
        TraitSelector anyOf = TraitSelector.parse(json.get("anyOf"), owner, field + ".anyOf");
        TraitSelector noneOf = TraitSelector.parse(json.get("noneOf"), owner, field + ".noneOf");
        // Also reached when every key was malformed, and the rule is dropped rather than made
        // unconditional.
        if (allOf.isEmpty() && anyOf.isEmpty() && noneOf.isEmpty()) {
            LOGGER.warn("[{}] {} names no traits or categories, ignoring the rule", owner, field);
            return null;
        }
        return new TraitSynergy(allOf, anyOf, noneOf);
    }
}
