/*
 * Builds the JSON for one combat rule. root holds the id, the trigger and other top-level fields,
 * while condition and effect values collect in two separate objects that build() attaches only
 * when they are non-empty. The three factories differ only in what they pre-fill: rule() sets a
 * trigger, override() sets only the id, and remove() adds "remove": true. Setting a key that is
 * already present replaces its value. Enum values are written as lower-case constant names, and
 * JsonElement arguments are deep-copied, so later changes the caller makes to them do not reach
 * the rule.
 */
package org.bridatro.pointblankevents.datagen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.register.PBEventCombatRules;

/** Fluent builder for individual combat rules and datapack overrides. */
public final class CombatRuleBuilder {
    /**
     * Top-level members of the rule; id is added first, and JsonObject keeps insertion order, so
     * id leads the output.
     */
    private final JsonObject root = new JsonObject();
    /**
     * Named rule conditions, written under "conditions" only if at least one was set.
     */
    private final JsonObject conditions = new JsonObject();
    /**
     * Named rule effects, also holding the merged "attributes" and "variables" maps; written under
     * "effects" only if non-empty.
     */
    private final JsonObject effects = new JsonObject();

    private CombatRuleBuilder(@NotNull String id) {
        root.addProperty("id", PBEventsDataProvider.requireText(id, "id"));
    }

    @NotNull
    public static CombatRuleBuilder rule(@NotNull String id, @NotNull PBEventCombatRules.Trigger trigger) {
        return new CombatRuleBuilder(id).trigger(trigger);
    }

    @NotNull
    public static CombatRuleBuilder override(@NotNull String id) {
        return new CombatRuleBuilder(id);
    }

    @NotNull
    public static CombatRuleBuilder remove(@NotNull String id) {
        // Without further calls this produces {"id":"<id>","remove":true}.
        return new CombatRuleBuilder(id).field("remove", true);
    }

    @NotNull
    public CombatRuleBuilder trigger(@NotNull PBEventCombatRules.Trigger trigger) {
        // Calling trigger again replaces the earlier value, because the key is the same.
        root.addProperty("trigger", enumName(trigger));
        return this;
    }

    @NotNull
    public CombatRuleBuilder whenSelected(boolean whenSelected) {
        return field("whenSelected", whenSelected);
    }

    @NotNull
    public CombatRuleBuilder cooldownTicks(int ticks) {
        // Zero is accepted; only negative counts are rejected.
        if (ticks < 0) throw new IllegalArgumentException("cooldownTicks cannot be negative");
        return field("cooldownTicks", ticks);
    }

    @NotNull
    public CombatRuleBuilder resetOn(@NotNull PBEventCombatRules.ResetSignal... signals) {
        // Each call replaces any earlier resetOn array, and a call with no signals writes an empty
        // array rather than leaving the key out.
        JsonArray values = new JsonArray();
        for (PBEventCombatRules.ResetSignal signal : signals) {
            // A null signal throws before root is touched, because the array is attached only
            // after the loop finishes.
            values.add(enumName(Objects.requireNonNull(signal, "signal")));
        }
        root.add("resetOn", values);
        return this;
    }

    @NotNull
    public CombatRuleBuilder condition(@NotNull String name, boolean value) {
        // Conditions are keyed by name, so a later condition with the same name replaces the
        // earlier one whatever its type.
        conditions.addProperty(key(name), value);
        return this;
    }

    @NotNull
    public CombatRuleBuilder condition(@NotNull String name, Number value) {
        // Number carries no @NotNull, so null is rejected here explicitly.
        conditions.addProperty(key(name), Objects.requireNonNull(value, "value"));
        return this;
    }

    @NotNull
    public CombatRuleBuilder condition(@NotNull String name, @NotNull String value) {
        conditions.addProperty(key(name), PBEventsDataProvider.requireText(value, "value"));
        return this;
    }

    @NotNull
    public CombatRuleBuilder condition(@NotNull String name, @NotNull ResourceLocation value) {
        // Written as the "namespace:path" string through the String overload, so the value gets
        // the same requireText check.
        return condition(name, value.toString());
    }

    @NotNull
    public CombatRuleBuilder condition(@NotNull String name, @NotNull JsonElement value) {
        // The copy keeps later changes to the caller's element out of this rule.
        conditions.add(key(name), Objects.requireNonNull(value, "value").deepCopy());
        return this;
    }

    @NotNull
    public CombatRuleBuilder effect(@NotNull String name, boolean value) {
        // The effect overloads mirror the condition ones but write into effects.
        effects.addProperty(key(name), value);
        return this;
    }

    @NotNull
    public CombatRuleBuilder effect(@NotNull String name, Number value) {
        effects.addProperty(key(name), Objects.requireNonNull(value, "value"));
        return this;
    }

    @NotNull
    public CombatRuleBuilder effect(@NotNull String name, @NotNull String value) {
        effects.addProperty(key(name), PBEventsDataProvider.requireText(value, "value"));
        return this;
    }

    @NotNull
    public CombatRuleBuilder effect(@NotNull String name, @NotNull ResourceLocation value) {
        return effect(name, value.toString());
    }

    @NotNull
    public CombatRuleBuilder effect(@NotNull String name, @NotNull JsonElement value) {
        effects.add(key(name), Objects.requireNonNull(value, "value").deepCopy());
        return this;
    }

    @NotNull
    public CombatRuleBuilder attribute(
        @NotNull ResourceLocation attribute,
        double amount,
        @NotNull AttributeModifier.Operation operation
    ) {
        // NaN and infinities are rejected before anything is written.
        if (!Double.isFinite(amount)) {
            throw new IllegalArgumentException("Attribute amount must be finite");
        }
        // All attribute calls share one "attributes" object under effects, created on first use;
        // several attributes accumulate, and the same attribute id replaces its earlier entry.
        JsonObject attributes = object(effects, "attributes");
        JsonObject value = new JsonObject();
        value.addProperty("amount", amount);
        value.addProperty("operation", enumName(operation));
        // Each entry is {"amount":<amount>,"operation":"<lower-cased operation name>"}, keyed by
        // the attribute's "namespace:path" id.
        attributes.add(attribute.toString(), value);
        return this;
    }

    @NotNull
    public CombatRuleBuilder repeatRound(int uses) {
        // The smallest accepted value is 1; the effect is written as {"uses":n} and replaces any
        // earlier repeatRound effect.
        if (uses < 1) throw new IllegalArgumentException("Repeat-round uses must be positive");
        JsonObject repeatRound = new JsonObject();
        repeatRound.addProperty("uses", uses);
        return effect("repeatRound", repeatRound);
    }

    @NotNull
    public CombatRuleBuilder variable(
        @NotNull String name,
        @NotNull PBEventCombatRules.VariableScope scope,
        @NotNull String operation,
        @NotNull String value
    ) {
        // Variable definitions merge into one "variables" object keyed by name; the operation and
        // value strings are checked only with requireText, not interpreted.
        JsonObject variables = object(effects, "variables");
        JsonObject definition = new JsonObject();
        definition.addProperty("scope", enumName(scope));
        definition.addProperty("operation", PBEventsDataProvider.requireText(operation, "operation"));
        definition.addProperty("value", PBEventsDataProvider.requireText(value, "value"));
        variables.add(key(name), definition);
        return this;
    }

    @NotNull
    public CombatRuleBuilder damageScaling(
        @NotNull String variable,
        @NotNull PBEventCombatRules.VariableScope scope,
        double perPoint,
        double minMultiplier,
        double maxMultiplier
    ) {
        // Each of the three numbers must be finite.
        if (!Double.isFinite(perPoint) || !Double.isFinite(minMultiplier) || !Double.isFinite(maxMultiplier)) {
            throw new IllegalArgumentException("Damage-scaling values must be finite");
        }
        JsonObject scaling = new JsonObject();
        // The variable name goes through the same field-name check as condition and effect keys.
        scaling.addProperty("variable", key(variable));
        scaling.addProperty("scope", enumName(scope));
        scaling.addProperty("perPoint", perPoint);
        scaling.addProperty("minMultiplier", minMultiplier);
        scaling.addProperty("maxMultiplier", maxMultiplier);
        return effect("damageScaling", scaling);
    }

    /** Escape hatch for setting arbitrary top-level fields. */
    @NotNull
    public CombatRuleBuilder field(@NotNull String name, boolean value) {
        // The field overloads write straight into root, so they can also replace id, trigger or
        // remove.
        root.addProperty(key(name), value);
        return this;
    }

    /** Escape hatch for setting arbitrary top-level fields. */
    @NotNull
    public CombatRuleBuilder field(@NotNull String name, Number value) {
        root.addProperty(key(name), Objects.requireNonNull(value, "value"));
        return this;
    }

    /** Escape hatch for setting arbitrary top-level fields. */
    @NotNull
    public CombatRuleBuilder field(@NotNull String name, @NotNull String value) {
        root.addProperty(key(name), PBEventsDataProvider.requireText(value, "value"));
        return this;
    }

    /** Escape hatch for setting arbitrary top-level fields. */
    @NotNull
    public CombatRuleBuilder field(@NotNull String name, @NotNull JsonElement value) {
        root.add(key(name), Objects.requireNonNull(value, "value").deepCopy());
        return this;
    }

    @NotNull
    public JsonObject build() {
        // Everything is copied, so the builder can keep changing and build again without earlier
        // results sharing objects with it. conditions and effects are added after the root
        // members, and a non-empty one replaces any value set under the same name through field().
        JsonObject result = root.deepCopy();
        if (!conditions.entrySet().isEmpty()) result.add("conditions", conditions.deepCopy());
        if (!effects.entrySet().isEmpty()) result.add("effects", effects.deepCopy());
        return result;
    }

    @NotNull
    private static JsonObject object(@NotNull JsonObject owner, @NotNull String name) {
        // Creates an empty object under name if none exists, so later calls add to the same nested
        // object.
        if (!owner.has(name)) {
            JsonObject created = new JsonObject();
            owner.add(name, created);
            return created;
        }
        // For example, effect("variables", 3) followed by variable(...) ends here rather than
        // replacing the number.
        if (!owner.get(name).isJsonObject()) {
            throw new IllegalStateException("'" + name + "' is already a non-object value");
        }
        return owner.getAsJsonObject(name);
    }

    @NotNull
    private static String key(@NotNull String value) {
        return PBEventsDataProvider.requireText(value, "field name");
    }

    @NotNull
    private static String enumName(@NotNull Enum<?> value) {
        // Locale.ROOT keeps the result independent of the default locale: a constant FOO_BAR is
        // always written as foo_bar.
        return value.name().toLowerCase(Locale.ROOT);
    }
}
