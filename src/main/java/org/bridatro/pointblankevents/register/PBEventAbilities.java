package org.bridatro.pointblankevents.register;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The pieces a player can fire &mdash; <b>datapack-authored ability profiles</b> on
 * {@value #SLOTS} slots or bound to an input.
 *
 * <p>A profile is one JSON object with these keys:</p>
 * <ul>
 *     <li>{@code slot} &mdash; the bar slot; without a slot or an input the ability is command-only;</li>
 *     <li>{@code input} &mdash; {@code keybind} (the default) or {@code hold_reload}, with
 *     {@code holdTicks} for a held input;</li>
 *     <li>{@code cooldownTicks}, {@code costs} (pool id to amount) and {@code conditions};</li>
 *     <li>{@code display} &mdash; a {@code name} and a hex {@code color}.</li>
 * </ul>
 *
 * <p>Its {@link ConditionProgram} is compiled once when the profile is parsed.</p>
 *
 * <p>{@link #replace(Map)} is handed the parsed JSON and rebuilds the whole catalog, and parsing
 * <i>is</i> validation.</p>
 */
public enum PBEventAbilities
{
    /**
     * No constants; the enum is a static holder for the ability catalog.
     */
    ;

    /** Fixed slot count. */
    public static final int SLOTS = 4;

    /** The hold length an input gets when its abilities do not declare one. */
    public static final int DEFAULT_HOLD_TICKS = 10;

    /** The floor for a declared hold length. */
    public static final int MIN_HOLD_TICKS = 3;

    /** The ceiling for a declared hold length. */
    public static final int MAX_HOLD_TICKS = 60;

    /** The existing key a modified input reads. */
    public enum SourceKey
    {
        RELOAD
    }

    /** How a modified input reads its key. */
    public enum Gesture
    {
        HOLD
    }

    public enum AbilityInput
    {
        /**
         * With neither a source key nor a gesture, KEYBIND abilities are never indexed by input
         * and are reached only by slot.
         */
        KEYBIND(null, null),

        HOLD_RELOAD(SourceKey.RELOAD, Gesture.HOLD);

        @Nullable
        private final SourceKey sourceKey;
        @Nullable
        private final Gesture gesture;

        AbilityInput(@Nullable final SourceKey sourceKey, @Nullable final Gesture gesture)
        {
            this.sourceKey = sourceKey;
            this.gesture = gesture;
        }

        @Nullable
        public SourceKey sourceKey()
        {
            return sourceKey;
        }

        @Nullable
        public Gesture gesture()
        {
            return gesture;
        }

        /** Whether this input modifies an existing key rather than being a keybind of its own. */
        public boolean isModifiedExistingInput()
        {
            return sourceKey != null;
        }

        @Nullable
        private static AbilityInput parse(@Nullable final String raw)
        {
            // A missing input defaults to KEYBIND. An unknown one returns null so the caller can
            // reject the ability.
            if (raw == null)
            {
                return KEYBIND;
            }
            try
            {
                // Matching ignores case and surrounding spaces, so " Hold_Reload " gives
                // HOLD_RELOAD.
                return valueOf(raw.trim().toUpperCase(Locale.ROOT));
            }
            catch (final IllegalArgumentException ignored)
            {
                return null;
            }
        }
    }

    /** One parsed ability profile. */
    public record Ability(
            ResourceLocation id,
            int slot,
            int cooldownTicks,
            Map<ResourceLocation, Double> costs,
            PBEventCombatRules.Conditions conditions,
            ConditionProgram program,
            @Nullable String displayName,
            int color,
            AbilityInput input,
            int holdTicks)
    {
        public Ability
        {
            // Map.copyOf freezes costs and rejects null keys or values.
            costs = Map.copyOf(costs);
        }

        @Nullable
        public String displayName()
        {
            return displayName;
        }
    }

    /**
     * One immutable snapshot, so a reader never sees one index from a reload mixed with another.
     */
    private record Catalog(Map<ResourceLocation, Ability> byId, List<List<Ability>> bySlot, Map<AbilityInput, List<Ability>> byInput, Map<AbilityInput, Integer> holdTicksByInput)
    {
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Bumped on every reload; see {@link #generation()}. */
    private static final AtomicLong GENERATION = new AtomicLong();

    /** Replaced wholesale on reload. */
    private static volatile Catalog catalog = new Catalog(Map.of(), List.of(), Map.of(), Map.of());

    /** The input bindings installed by {@link #applyClientInputs}; empty until then. */
    private static volatile Map<AbilityInput, Integer> clientInputs = Map.of();

    /** The generation of the loaded abilities, so a holder of derived data can tell a reload happened. */
    public static long generation()
    {
        return GENERATION.get();
    }

    /** The ability with this id, or {@code null}. */
    @Nullable
    public static Ability get(@Nullable final ResourceLocation id)
    {
        return id == null ? null : catalog.byId().get(id);
    }

    @NotNull
    public static Map<ResourceLocation, Ability> all()
    {
        // Map.copyOf does not keep the sorted order, so iteration order here is unspecified.
        return catalog.byId();
    }

    /** The abilities bound to {@code slot} (empty = none), in id order. */
    @NotNull
    public static List<Ability> forSlot(final int slot)
    {
        final List<List<Ability>> bySlot = catalog.bySlot();
        // Out-of-range slots give an empty list, including -1 for command-only abilities. Before
        // the first replace, every slot is empty.
        return slot < 0 || slot >= bySlot.size() ? List.of() : bySlot.get(slot);
    }

    /** The abilities a given modified input fires. */
    @NotNull
    public static List<Ability> forInput(@Nullable final AbilityInput input)
    {
        return input == null ? List.of() : catalog.byInput().getOrDefault(input, List.of());
    }

    /**
     * Each modified input in use, mapped to the SHORTEST hold declared by any ability on it.
     */
    @NotNull
    public static Map<AbilityInput, Integer> inputBindings()
    {
        return catalog.holdTicksByInput();
    }

    /** Installs the input bindings received on the client. */
    public static void applyClientInputs(@NotNull final Map<AbilityInput, Integer> inputs)
    {
        // The copy detaches the caller's map; Map.copyOf rejects null entries.
        clientInputs = Map.copyOf(inputs);
    }

    /** The input bindings last installed by {@link #applyClientInputs}. */
    @NotNull
    public static Map<AbilityInput, Integer> clientInputs()
    {
        return clientInputs;
    }

    /** Rebuilds the catalog from the reloaded JSON. */
    public static void replace(@NotNull final Map<ResourceLocation, JsonElement> resources)
    {
        final Map<ResourceLocation, Ability> byId = new LinkedHashMap<>();
        final List<ResourceLocation> ids = new ArrayList<>(resources.keySet());
        // Sorting by id makes each slot list and each input list come out in id order.
        ids.sort(ResourceLocation::compareTo);
        for (final ResourceLocation id : ids)
        {
            final JsonElement declared = resources.get(id);
            if (declared == null || !declared.isJsonObject())
            {
                LOGGER.warn("[PBEventAbilities] '{}' must be an object, ignoring", id);
                continue;
            }
            final Ability ability;
            try
            {
                ability = parse(id, declared.getAsJsonObject());
            }
            catch (final NumberFormatException e)
            {
                LOGGER.warn("[PBEventAbilities] '{}' has a non-numeric value where a number is expected, ignoring the ability", id);
                continue;
            }
            if (ability != null)
            {
                byId.put(id, ability);
            }
        }

        // Always exactly SLOTS lists, empty ones included, which forSlot relies on for its bounds.
        final List<List<Ability>> bySlot = new ArrayList<>(SLOTS);
        for (int slot = 0; slot < SLOTS; slot++)
        {
            final List<Ability> inSlot = new ArrayList<>();
            for (final Ability ability : byId.values())
            {
                if (ability.slot() == slot)
                {
                    inSlot.add(ability);
                }
            }
            bySlot.add(List.copyOf(inSlot));
        }

        final Map<AbilityInput, List<Ability>> byInput = new LinkedHashMap<>();
        final Map<AbilityInput, Integer> holdTicks = new LinkedHashMap<>();
        for (final Ability ability : byId.values())
        {
            if (!ability.input().isModifiedExistingInput())
            {
                continue;
            }
            byInput.computeIfAbsent(ability.input(), key -> new ArrayList<>()).add(ability);
            // Shortest declared hold wins for the input.
            holdTicks.merge(ability.input(), ability.holdTicks(), Math::min);
        }
        byInput.replaceAll((key, abilities) -> List.copyOf(abilities));

        // The new catalog is published with one volatile write, before the generation bump. A
        // reader that sees the new generation also sees this catalog.
        catalog = new Catalog(Map.copyOf(byId), List.copyOf(bySlot), Map.copyOf(byInput), Map.copyOf(holdTicks));
        GENERATION.incrementAndGet();
        if (!byId.isEmpty())
        {
            LOGGER.info("[PBEventAbilities] {} ability(ies) loaded{}", byId.size(), holdTicks.isEmpty() ? "" : ", " + holdTicks.size()
                    + " on a modified input");
        }
    }

    /**
     * Parses one profile, or {@code null}
     * when it is malformed in a way parsing can catch.
     */
    @Nullable
    private static Ability parse(@NotNull final ResourceLocation id, @NotNull final JsonObject json)
    {
        // A missing or non-primitive slot becomes -1. Any negative slot is treated as no slot;
        // only too-high slots are rejected.
        final int slot = json.has("slot") && json.get("slot").isJsonPrimitive() ? json.get("slot").getAsInt() : -1;
        if (slot >= SLOTS)
        {
            LOGGER.warn("[PBEventAbilities] '{}' declares slot {} but only {} slots exist, ignoring", id, slot, SLOTS);
            return null;
        }

        final String rawInput = json.has("input") && json.get("input").isJsonPrimitive() ? json.get("input").getAsString() : null;
        final AbilityInput input = AbilityInput.parse(rawInput);
        if (input == null)
        {
            LOGGER.warn("[PBEventAbilities] '{}' has unknown input '{}', expected one of {}; ignoring the ability", id, rawInput,
                    Arrays.stream(AbilityInput.values()).map(value -> value.name().toLowerCase(Locale.ROOT)).collect(Collectors.joining(", ")));
            return null;
        }
        // The hold length is clamped, defaulted, and only meaningful for a held input.
        final int holdTicks = input.gesture() == Gesture.HOLD
                ? Math.max(MIN_HOLD_TICKS, Math.min(MAX_HOLD_TICKS,
                        json.has("holdTicks") && json.get("holdTicks").isJsonPrimitive() ? json.get("holdTicks").getAsInt() : DEFAULT_HOLD_TICKS))
                : 0;
        if (json.has("holdTicks") && input.gesture() != Gesture.HOLD)
        {
            LOGGER.warn("[PBEventAbilities] '{}' declares holdTicks but its input '{}' is not held; ignoring it", id, input.name().toLowerCase(Locale.ROOT));
        }
        // Logged as info rather than a warning, because a command-only ability is valid.
        if (slot < 0 && input == AbilityInput.KEYBIND)
        {
            LOGGER.info("[PBEventAbilities] '{}' declares neither a slot nor an input, so it is command-only", id);
        }

        // A negative cooldown is clamped to 0.
        final int cooldownTicks = json.has("cooldownTicks") && json.get("cooldownTicks").isJsonPrimitive()
                ? Math.max(0, json.get("cooldownTicks").getAsInt()) : 0;

        final Map<ResourceLocation, Double> costs = new HashMap<>();
        if (json.has("costs") && json.get("costs").isJsonObject())
        {
            for (final var entry : json.getAsJsonObject("costs").entrySet())
            {
                // An invalid pool id parses to null, and only that cost is skipped.
                final ResourceLocation pool = ResourceLocation.m_135820_(entry.getKey());
                if (pool == null || !entry.getValue().isJsonPrimitive())
                {
                    LOGGER.warn("[PBEventAbilities] '{}' has an unreadable cost '{}', ignoring that cost", id, entry.getKey());
                    continue;
                }
                // A negative cost is clamped to 0.
                costs.put(pool, Math.max(0.0, entry.getValue().getAsDouble()));
            }
        }

        PBEventCombatRules.Conditions conditions = PBEventCombatRules.Conditions.any();
        if (json.has("conditions") && json.get("conditions").isJsonObject())
        {
            // Unlike a bad cost, malformed conditions reject the whole ability.
            final PBEventCombatRules.Conditions parsed = PBEventCombatRules.parseConditions(json.getAsJsonObject("conditions"), id.toString(), "ability");
            if (parsed == null)
            {
                LOGGER.warn("[PBEventAbilities] '{}' has malformed conditions, ignoring the ability", id);
                return null;
            }
            conditions = parsed;
        }

        String displayName = null;
        int color = 0xFFFFFF;
        if (json.has("display") && json.get("display").isJsonObject())
        {
            final JsonObject display = json.getAsJsonObject("display");
            if (display.has("name") && display.get("name").isJsonPrimitive())
            {
                displayName = display.get("name").getAsString();
            }
            if (display.has("color") && display.get("color").isJsonPrimitive())
            {
                final String raw = display.get("color").getAsString().trim();
                try
                {
                    // The '#' is optional and only the low 24 bits are kept. Example: "#ff8800"
                    // gives 0xFF8800. A value too large for an int falls back to white.
                    color = Integer.parseInt(raw.startsWith("#") ? raw.substring(1) : raw, 16) & 0xFFFFFF;
                }
                catch (final NumberFormatException ignored)
                {
                    // Keep the default; a color never invalidates the ability.
                }
            }
        }

        // Compiled once, here.
        return new Ability(id, slot, cooldownTicks, costs, conditions, ConditionProgram.compile(conditions), displayName, color, input, holdTicks);
    }
}
