/*
 * Builds the JSON for one combat trait: a display block, a single parent or a list of parents, a
 * replaceRules flag, a rules array and any extra fields. Rule JSON is copied into rules as each
 * rule is added, and rulesDeclared records whether any rule call happened. That separates leaving
 * "rules" out from writing an empty list. build() requires a parent, a parents list or a declared
 * rule list.
 */
package org.bridatro.pointblankevents.datagen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;

/** Fluent builder for one PBEvents combat trait data file. */
public final class CombatTraitBuilder {
    /**
     * Top-level members apart from rules, which build() adds.
     */
    private final JsonObject root = new JsonObject();
    private final JsonArray rules = new JsonArray();
    /**
     * Set by rule() or clearRules(); only then does build() write "rules", so clearRules() alone
     * yields "rules":[] while no call yields no key.
     */
    private boolean rulesDeclared;

    private CombatTraitBuilder() {
    }

    @NotNull
    public static CombatTraitBuilder create() {
        return new CombatTraitBuilder();
    }

    @NotNull
    public CombatTraitBuilder display(@NotNull String languageKey, int color) {
        // The colour is masked to its low 24 bits and written as six upper-case hex digits:
        // 0x1FF8800 becomes "#FF8800", and -1 becomes "#FFFFFF".
        return display(languageKey, String.format("#%06X", color & 0xFFFFFF));
    }

    @NotNull
    public CombatTraitBuilder display(@NotNull String languageKey, @NotNull String color) {
        // Every display call builds a new object and replaces the whole display, including
        // summary, flavor, icon and counter, so counter() has to follow the last display call.
        JsonObject display = new JsonObject();
        display.addProperty("name", PBEventsDataProvider.requireText(languageKey, "languageKey"));
        display.addProperty("color", PBEventsDataProvider.requireText(color, "color"));
        root.add("display", display);
        return this;
    }

    /** Declares the display together with summary, flavor and icon metadata. */
    @NotNull
    public CombatTraitBuilder display(
        @NotNull String languageKey, int color, @NotNull String summaryLanguageKey,
        @NotNull String flavorLanguageKey, @NotNull ResourceLocation icon
    ) {
        display(languageKey, color);
        // Reads back the object the two-argument overload just stored and adds the extra keys to
        // it.
        JsonObject display = root.getAsJsonObject("display");
        display.addProperty("summary", PBEventsDataProvider.requireText(summaryLanguageKey, "summaryLanguageKey"));
        display.addProperty("flavor", PBEventsDataProvider.requireText(flavorLanguageKey, "flavorLanguageKey"));
        display.addProperty("icon", Objects.requireNonNull(icon, "icon").toString());
        return this;
    }

    @NotNull
    public CombatTraitBuilder counter(@NotNull PBEventCombatTraits.TraitCounterStyle style) {
        // Returns null when no display has been set, which the next check turns into a clear
        // error.
        JsonObject display = root.getAsJsonObject("display");
        if (display == null) {
            throw new IllegalStateException("counter() requires display() to be declared first");
        }
        display.addProperty("counter", Objects.requireNonNull(style, "style").name().toLowerCase(Locale.ROOT));
        return this;
    }

    @NotNull
    public CombatTraitBuilder parent(@NotNull ResourceLocation parent) {
        // parent and parents are mutually exclusive keys; whichever is set last removes the other.
        root.remove("parents");
        root.addProperty("parent", Objects.requireNonNull(parent, "parent").toString());
        return this;
    }

    @NotNull
    public CombatTraitBuilder parents(@NotNull ResourceLocation... parents) {
        // The array is filled before root is changed, so an empty or null-containing argument
        // leaves the previous parent setting in place.
        if (parents.length == 0) throw new IllegalArgumentException("At least one parent is required");
        JsonArray values = new JsonArray();
        for (ResourceLocation parent : parents) values.add(Objects.requireNonNull(parent, "parent").toString());
        root.remove("parent");
        root.add("parents", values);
        return this;
    }

    /** Marks the trait's rules as replacing inherited rules. */
    @NotNull
    public CombatTraitBuilder replaceRules() {
        // Only sets the flag to true; writing false would need field("replaceRules", ...).
        root.addProperty("replaceRules", true);
        return this;
    }

    @NotNull
    public CombatTraitBuilder rule(@NotNull CombatRuleBuilder rule) {
        // The rule is built at this moment, so later changes to that builder do not reach this
        // trait.
        return rule(rule.build());
    }

    @NotNull
    public CombatTraitBuilder rule(@NotNull JsonObject rule) {
        rules.add(Objects.requireNonNull(rule, "rule").deepCopy());
        rulesDeclared = true;
        return this;
    }

    @NotNull
    public CombatTraitBuilder clearRules() {
        // Empties the collected rules but still marks the list as declared, so the output gets
        // "rules":[], which satisfies build()'s check.
        rules.asList().clear();
        rulesDeclared = true;
        return this;
    }

    @NotNull
    public CombatTraitBuilder field(@NotNull String name, @NotNull JsonElement value) {
        // A "rules" member set here is replaced in build() whenever rulesDeclared is true.
        root.add(PBEventsDataProvider.requireText(name, "field name"), Objects.requireNonNull(value, "value").deepCopy());
        return this;
    }

    @NotNull
    public JsonObject build() {
        JsonObject result = root.deepCopy();
        if (rulesDeclared) result.add("rules", rules.deepCopy());
        // The check runs on the copy after rules are merged, so a "parent", "parents" or "rules"
        // key set through field() also passes it.
        if (!result.has("parent") && !result.has("parents") && !result.has("rules")) {
            throw new IllegalStateException("A combat trait needs a parent or a rule list");
        }
        return result;
    }
}
