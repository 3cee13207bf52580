/*
 * Keeps the catalog of data-driven combat traits and decides which traits each item stack carries.
 * replaceTraits resolves every trait's parent chain into one merged JSON document, compiles its
 * rules through PBEventCombatRules, and stores the rules with a precomputed display card and meld
 * data. Direct links from register, plus item and tag bindings from replaceBindings, decide which
 * traits a stack inherits; get and itemReferences combine those two sources, while
 * activeReferences and getDisplays also add traits stamped on the stack through StackTraits. Each
 * catalog is published by swapping a volatile field and advancing GENERATION, and register does
 * the same only when an item's link list really changes. The server builds a ClientSnapshot that
 * applyClientSnapshot stores in separate client fields, and most of the remaining code turns rules
 * into localized player and technical detail lines.
 */
package org.bridatro.pointblankevents.register;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.service.CombatRuleService;
import org.bridatro.pointblankevents.util.BulletTint;
import org.bridatro.pointblankevents.util.CombatTraitTextRole;
import org.bridatro.pointblankevents.util.GunOverlay;
import org.bridatro.pointblankevents.util.StackTraits;
import org.slf4j.Logger;

/**
 * Reusable combat rule definitions selected by item and item-tag reference.
 *
 * <p>Definitions are loaded from JSON data; item files may reference them using the
 * {@code combatTraits} key.
 */
/// Each trait may inherit through up to four levels of parents, and the trait and
/// binding catalogs, together with each trait's detail lines, are bounded so they can
/// be synchronized to clients.
/// @see PBEventCombatRules
/// @see StackTraits
public enum PBEventCombatTraits {
    /**
     * The enum declares no constants, so it can never be instantiated and acts only as a holder
     * for static state, static methods and nested types.
     */
    ;

    /**
     * Key under which an item document lists its trait references; parseReferences reads only this
     * key, and a document without it yields an empty list.
     */
    public static final String JSON_KEY = "combatTraits";

    /// Maximum number of `parent` levels accepted between a trait and the root of its
    /// inheritance chain. A trait inheriting through more levels is rejected.
    public static final int MAX_DEPTH = 4;

    /// Packet bound for the synchronized trait catalog.
    public static final int MAX_SYNCED_TRAITS = 256;
    /// Maximum detail lines per synchronized audience. Longer lists are truncated before writing.
    public static final int MAX_SYNCED_DETAILS_PER_TRAIT = 64;
    /// Packet bound for synchronized item and tag bindings.
    public static final int MAX_SYNCED_BINDINGS = 256;
    /// Packet bound for either exact targets or tag targets in one binding.
    public static final int MAX_SYNCED_TARGETS_PER_BINDING = 256;
    /// Maximum traits attached by one synchronized binding.
    public static final int MAX_SYNCED_TRAITS_PER_BINDING = 64;
    /// Maximum scoped status timings synchronized for one trait.
    public static final int MAX_SYNCED_STATUS_ENTRIES = 64;
    /// Bound for client gun-material overlay declarations.
    public static final int MAX_SYNCED_VISUAL_GUNS = 64;
    /// Maximum simultaneous runtime statuses synchronized to one client.
    public static final int MAX_SYNCED_RUNTIME_STATUSES = 256;
    /// Maximum runtime mutable variables synchronized for one status.
    public static final int MAX_SYNCED_RUNTIME_VARIABLES = 64;

    /// Highest trait tier.
    public static final int MAX_TIER = 5;

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Matches a lowercase snake_case name that starts with a letter; readable() uses it to tell a
     * plain variable name such as kill_count apart from expression text, which is then shown
     * exactly as written.
     */
    private static final Pattern BARE_NAME = Pattern.compile("[a-z][a-z0-9_]*");
    /**
     * Icon createDisplay falls back to when a trait declares no icon, or declares one that does
     * not parse as a resource location.
     */
    private static final ResourceLocation DEFAULT_ICON =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/mob_effect/resistance.png");
    /**
     * Direct item links written by register, keyed by item. Each value is an immutable,
     * duplicate-free list in first-declared order, and an item with no references has no entry at
     * all rather than an empty list. Because it is a ConcurrentHashMap, reads in references() and
     * writes in register need no external lock.
     */
    private static final Map<Item, List<ResourceLocation>> ITEM_TRAITS = new ConcurrentHashMap<>();
    /**
     * Trait ids that rules(Collection) has already reported as unknown, so each missing id is
     * logged once. It is cleared whenever traits, bindings or item links change, so an id that is
     * still missing is reported again against the new state.
     */
    private static final Set<ResourceLocation> WARNED_MISSING = ConcurrentHashMap.newKeySet();

    /**
     * The loaded catalog, replaced as a whole by replaceTraits with an unmodifiable map in
     * trait-id order. Because the map is swapped rather than mutated, a reader never sees a
     * half-built catalog.
     */
    private static volatile Map<ResourceLocation, TraitDefinition> traits = Map.of();
    /**
     * Rule counts derived from the loaded catalog in replaceTraits. The has... accessors only test
     * them against zero, so callers can skip work that no loaded rule needs; this one counts rules
     * that carry a synergy gate.
     */
    private static volatile int synergyGates;
    /**
     * Largest demandedNearbyRadius over all loaded rules; it stays 0.0 when no trait is loaded or
     * no rule asks for one.
     */
    private static volatile double nearbyRadiusDemand;
    private static volatile int stowedRules;
    private static volatile int worldRules;
    private static volatile int worldPositionRules;
    private static volatile int penetratedBlockRules;
    private static volatile int cascadeRules;
    /**
     * Server-side bindings from replaceBindings, in source-id order and capped at
     * MAX_SYNCED_BINDINGS; references() tests them in this order, which decides where their traits
     * land in a stack's reference set.
     */
    private static volatile List<Binding> bindings = List.of();
    /**
     * Client-side copy of the catalog displays, filled only by applyClientSnapshot.
     * getClientDisplays and clientDisplay read this map and clientBindings rather than the server
     * fields traits and bindings.
     */
    private static volatile Map<ResourceLocation, TraitDisplay> clientDisplays = Map.of();
    private static volatile List<Binding> clientBindings = List.of();
    /**
     * Advanced by register on a real change and by every replaceTraits and replaceBindings call;
     * generation() exposes it so a caller can tell whether anything changed since it last looked.
     */
    private static final AtomicLong GENERATION = new AtomicLong();

    /**
     * @return declared trait IDs in stable declaration order.
     */
    @NotNull
    public static List<ResourceLocation> parseReferences(@Nullable JsonObject owner, @Nullable String ownerName) {
        // The key may hold a single id string or an array of them. Entries come back in declared
        // order with duplicates kept, invalid entries are dropped with a warning, and the warning
        // names the owner, or "unnamed" when none is given.
        if (owner == null || !owner.has(JSON_KEY)) return List.of();
        return parseIds(owner.get(JSON_KEY), ownerName == null ? "unnamed" : ownerName, JSON_KEY);
    }

    /**
     * Registers a direct item-to-trait link.
     */
    public static void register(@Nullable Item item, @Nullable List<ResourceLocation> references) {
        // A null item is ignored. A null or empty list removes the item's link; otherwise
        // duplicates are dropped while the first-seen order is kept, so [a, b, a] is stored as [a,
        // b].
        if (item == null) return;
        final List<ResourceLocation> updated = references == null || references.isEmpty()
                ? null
                : List.copyOf(new LinkedHashSet<>(references));
        // Both put and remove return the list that was there before, so a single comparison
        // afterwards tells whether the stored links actually changed.
        final List<ResourceLocation> previous = updated == null
                ? ITEM_TRAITS.remove(item)
                : ITEM_TRAITS.put(item, updated);
        // Only a real change advances the generation and resets missing-trait warnings;
        // registering [a, b] twice in a row leaves the generation where it was after the first
        // call.
        if (!Objects.equals(previous, updated)) {
            GENERATION.incrementAndGet();
            WARNED_MISSING.clear();
        }
    }

    /**
     * @return combat rules inherited by the supplied stack.
     */
    @NotNull
    public static List<PBEventCombatRules.Rule> get(@NotNull ItemStack stack) {
        // A stack rejected by the m_41619_ check yields no rules. Otherwise direct links come
        // before binding traits, and each trait adds its rules in its own order; traits stamped on
        // the stack are not included here.
        return stack.m_41619_() ? List.of() : rules(references(stack, bindings));
    }

    /// The merged rule set of every named trait loaded into the registry.
    ///
    /// Unlike [#get(ItemStack)], this is not scoped to any one stack. Ordered by trait
    /// id, then declaration.
    ///
    /// @see PBEventCombatRules
    @NotNull
    public static List<PBEventCombatRules.Rule> allRules() {
        // Traits whose rules compile to an empty list are never loaded, so every entry adds at
        // least one rule. The map keeps the sorted insertion order from replaceTraits, which gives
        // the id ordering.
        return traits.values().stream().flatMap(definition -> definition.rules().stream()).toList();
    }

    /**
     * @return ordered rules from the supplied trait IDs, with unresolved IDs skipped.
     */
    @NotNull
    public static List<PBEventCombatRules.Rule> rules(@NotNull Collection<ResourceLocation> references) {
        // Rules are appended per reference in the collection's iteration order; nothing here
        // removes duplicates, so a reference listed twice adds its rules twice.
        if (references.isEmpty()) return List.of();
        final List<PBEventCombatRules.Rule> result = new ArrayList<>();
        for (ResourceLocation reference : references) {
            final TraitDefinition resolved = traits.get(reference);
            if (resolved == null) {
                // add returns false for an id that was already reported, so an unknown id logs
                // once until the next catalog, binding or link change clears the set.
                if (WARNED_MISSING.add(reference)) {
                    LOGGER.warn("[PBEventCombatTraits] Unknown combat trait '{}'", reference);
                }
                continue;
            }
            result.addAll(resolved.rules());
        }
        // An empty result returns the shared empty list; otherwise an immutable copy is returned,
        // so callers cannot change the rule lists built here.
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    /**
     * @return loaded trait IDs.
     */
    @NotNull
    public static Set<ResourceLocation> ids() {
        // Returns the key view of the current unmodifiable catalog map. A later replaceTraits
        // assigns a new map, and a view taken earlier keeps showing the old catalog.
        return traits.keySet();
    }

    /**
     * @return references declared by direct item links and item/tag bindings.
     */
    @NotNull
    public static Set<ResourceLocation> itemReferences(@NotNull ItemStack stack) {
        // Gives the same ordered set that get compiles rules from: direct links first, then traits
        // from matching bindings; stamped traits are left out.
        return references(stack, bindings);
    }

    /// Returns traits stamped in the stack's own data rather than inherited statically.
    @NotNull
    public static List<ResourceLocation> stackReferences(@NotNull ItemStack stack) {
        // Example: stamped [a, b, c] with inherited {b} gives [a, c]. With no stamps the result is
        // empty, and with nothing inherited the stamped list is returned as read.
        final List<ResourceLocation> stamped = StackTraits.read(stack);
        if (stamped.isEmpty()) return List.of();
        final Set<ResourceLocation> inherited = references(stack, bindings);
        if (inherited.isEmpty()) return stamped;
        final List<ResourceLocation> result = new ArrayList<>(stamped);
        result.removeAll(inherited);
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    /**
     * @return inherited references followed by stack-instance references,
     *     without duplication.
     */
    @NotNull
    public static Set<ResourceLocation> activeReferences(@NotNull ItemStack stack) {
        // Inherited references keep their positions and stamped ones are appended only when new,
        // so inherited [a, b] plus stamped [b, c] gives [a, b, c]. With no stamps the inherited
        // set itself is returned.
        if (stack.m_41619_()) return Set.of();
        final Set<ResourceLocation> inherited = references(stack, bindings);
        final List<ResourceLocation> stamped = StackTraits.read(stack);
        if (stamped.isEmpty()) return inherited;
        final Set<ResourceLocation> combined = new LinkedHashSet<>(inherited);
        combined.addAll(stamped);
        return combined;
    }

    /**
     * @return whether a concrete loaded definition exists.
     */
    public static boolean contains(@NotNull ResourceLocation id) {
        // Only traits that survived resolution, compiled at least one rule and fit under the
        // catalog cap are present, so a declared trait can still be missing here.
        return traits.containsKey(id);
    }

    /// Returns the loaded definition's melding metadata, or [TraitMeld#NONE]
    /// when the trait is unknown.
    @NotNull
    public static TraitMeld meld(@NotNull ResourceLocation id) {
        // A trait that failed to load is treated exactly like one that was never declared.
        final TraitDefinition definition = traits.get(id);
        return definition == null ? TraitMeld.NONE : definition.meld();
    }

    /** @return whether any loaded rule gates on another trait being present. */
    public static boolean hasSynergyGates() { return synergyGates > 0; }

    /** @return the largest nearby-entity radius any loaded rule reads. */
    public static double nearbyRadiusDemand() { return nearbyRadiusDemand; }

    /** @return whether any loaded rule may run while stowed. */
    public static boolean hasStowedRules() { return stowedRules > 0; }

    /**
     * @return categories declared by the supplied loaded traits.
     */
    @NotNull
    public static Set<String> categoriesOf(@NotNull Collection<ResourceLocation> references) {
        // Unknown traits and traits without categories are skipped. The set is only created once a
        // category is found, so the common no-category case returns the shared empty set;
        // otherwise the order follows the references, then each trait's own category order.
        if (references.isEmpty()) return Set.of();
        Set<String> categories = null;
        for (ResourceLocation reference : references) {
            final TraitDefinition definition = traits.get(reference);
            if (definition == null || definition.meld().categories().isEmpty()) continue;
            if (categories == null) categories = new LinkedHashSet<>();
            categories.addAll(definition.meld().categories());
        }
        return categories == null ? Set.of() : categories;
    }

    /**
     * Counts rules, not traits: a trait with three gated rules adds three. Only whether the total
     * is above zero is ever read, through hasSynergyGates.
     */
    private static int countSynergyGates(@NotNull Map<ResourceLocation, TraitDefinition> loaded) {
        int gates = 0;
        for (TraitDefinition definition : loaded.values()) {
            for (PBEventCombatRules.Rule rule : definition.rules()) {
                if (rule.hasSynergy()) gates++;
            }
        }
        return gates;
    }

    /// Whether any loaded rule answers another rule's activations.
    public static boolean hasCascadeRules() { return cascadeRules > 0; }

    /**
     * Counts loaded rules that answer another rule's activations; hasCascadeRules only tests the
     * total against zero.
     */
    private static int countCascadeRules(@NotNull Map<ResourceLocation, TraitDefinition> loaded) {
        int cascades = 0;
        for (TraitDefinition definition : loaded.values()) {
            for (PBEventCombatRules.Rule rule : definition.rules()) {
                if (rule.answersActivations()) cascades++;
            }
        }
        return cascades;
    }

    /**
     * Counts loaded rules that run while the item is stowed; a trait with two such rules adds two.
     */
    private static int countStowedRules(@NotNull Map<ResourceLocation, TraitDefinition> loaded) {
        int stowed = 0;
        for (TraitDefinition definition : loaded.values()) {
            for (PBEventCombatRules.Rule rule : definition.rules()) {
                if (rule.runsWhileStowed()) stowed++;
            }
        }
        return stowed;
    }

    /**
     * Takes the maximum rather than a sum: rules asking for 8.0 and 16.0 give 16.0, and with no
     * rules the result stays 0.0.
     */
    private static double countNearbyDemand(@NotNull Map<ResourceLocation, TraitDefinition> loaded) {
        double radius = 0.0D;
        for (TraitDefinition definition : loaded.values()) {
            for (PBEventCombatRules.Rule rule : definition.rules()) {
                radius = Math.max(radius, rule.demandedNearbyRadius());
            }
        }
        return radius;
    }

    /** @return whether any loaded rule reads world environment data. */
    public static boolean hasWorldRules() { return worldRules > 0; }

    /** @return whether any loaded rule reads position-dependent world data. */
    public static boolean hasWorldPositionRules() { return worldPositionRules > 0; }

    /** @return whether any loaded rule reads traversed-block context. */
    public static boolean hasPenetratedBlockRules() { return penetratedBlockRules > 0; }

    /**
     * Counts rules that read traversed-block context; only whether the result is above zero is
     * exposed.
     */
    private static int countPenetratedBlockDemand(
            @NotNull Map<ResourceLocation, TraitDefinition> loaded) {
        int count = 0;
        for (TraitDefinition definition : loaded.values()) {
            for (PBEventCombatRules.Rule rule : definition.rules()) {
                if (rule.demandsPenetratedBlock()) count++;
            }
        }
        return count;
    }

    /**
     * One pass serves both world counters: positional selects demandsWorldPosition instead of
     * demandsWorld, and replaceTraits calls it once with each value.
     */
    private static int countWorldDemand(@NotNull Map<ResourceLocation, TraitDefinition> loaded,
                                        boolean positional) {
        int count = 0;
        for (TraitDefinition definition : loaded.values()) {
            for (PBEventCombatRules.Rule rule : definition.rules()) {
                if (positional ? rule.demandsWorldPosition() : rule.demandsWorld()) count++;
            }
        }
        return count;
    }

    /**
     * @return live item/tag binding count.
     */
    public static int bindingCount() {
        // Counts only bindings that parsed and fit under the cap, so it can be lower than the
        // number of binding files.
        return bindings.size();
    }

    /**
     * @return display metadata for a loaded trait.
     */
    @Nullable
    public static TraitDisplay display(@NotNull ResourceLocation id) {
        // Only loaded traits have a display here; the card from getInlineDisplay is built on
        // demand and never stored, so its id is not found.
        final TraitDefinition definition = traits.get(id);
        return definition == null ? null : definition.display();
    }

    /**
     * @return display metadata synchronized from the server.
     */
    @Nullable
    public static TraitDisplay clientDisplay(@NotNull ResourceLocation id) {
        // Reads only data received from the server; before any snapshot arrives every lookup
        // returns null.
        return clientDisplays.get(id);
    }

    /// Returns a loaded trait's compiled rules.
    @NotNull
    public static List<PBEventCombatRules.Rule> rules(@NotNull ResourceLocation id) {
        // Returns the stored immutable rule list of the trait, or the shared empty list for an
        // unknown id.
        final TraitDefinition definition = traits.get(id);
        return definition == null ? List.of() : definition.rules();
    }

    /// Returns a loaded trait's rule count, zero when unknown.
    public static int ruleCount(@NotNull ResourceLocation id) {
        // Zero means unknown here, because a loaded trait always has at least one rule.
        final TraitDefinition definition = traits.get(id);
        return definition == null ? 0 : definition.rules().size();
    }

    /// Returns display metadata for traits synchronized to the current client.
    @NotNull
    public static List<TraitDisplay> getClientDisplays(@NotNull ItemStack stack) {
        // Combines the shared ITEM_TRAITS links with clientBindings rather than the server
        // bindings, then adds stamped traits. Each reference is looked up in clientDisplays and
        // any the server did not send is skipped; the order is direct links, bindings, then newly
        // stamped ids.
        final Set<ResourceLocation> references = new LinkedHashSet<>(references(stack, clientBindings));
        references.addAll(StackTraits.read(stack));
        final List<TraitDisplay> result = new ArrayList<>();
        for (ResourceLocation reference : references) {
            final TraitDisplay display = clientDisplays.get(reference);
            if (display != null) result.add(display);
        }
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    /// Returns display metadata for a stack's declared or explicitly stamped traits.
    @NotNull
    public static List<TraitDisplay> getDisplays(@NotNull ItemStack stack) {
        // Same order as getClientDisplays but resolved against the server catalog, so a reference
        // to a trait that failed to load is dropped silently here, without the warning
        // rules(Collection) gives.
        final Set<ResourceLocation> references = new LinkedHashSet<>(references(stack, bindings));
        references.addAll(StackTraits.read(stack));
        final List<TraitDisplay> result = new ArrayList<>();
        for (ResourceLocation reference : references) {
            final TraitDefinition definition = traits.get(reference);
            if (definition != null) result.add(definition.display());
        }
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    /// Returns a display representing the rules attached directly to the stack's item.
    ///
    /// This creates no registry entry or binding; it describes the same
    /// [PBEventCombatRules.Rule] objects used by execution.
    @Nullable
    public static TraitDisplay getInlineDisplay(@NotNull ItemStack stack) {
        // These rules come from PBEventCombatRules.get for the item itself, which is separate from
        // the named traits this class loads.
        if (stack.m_41619_()) return null;
        final List<PBEventCombatRules.Rule> rules = PBEventCombatRules.get(stack.m_41720_());
        if (rules.isEmpty()) return null;

        // An item with no registry key gets no card, because the display id is built from that
        // key.
        final ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (itemId == null) return null;
        // Inline cards always use this fixed color instead of a declared one, since there is no
        // display document to read.
        final int color = 0xC084FC;
        // The id has the form pointblankevents:inline/<namespace>/<path>, so minecraft:bow gives
        // pointblankevents:inline/minecraft/bow.
        final ResourceLocation displayId =
                ResourceLocation.fromNamespaceAndPath("pointblankevents",
                        "inline/" + itemId.m_135827_() + "/" + itemId.m_135815_());
        final Component name = Component.m_237110_(
                "label.pointblankevents.combat_trait.inline", stack.m_41786_())
                .m_130938_(style -> style.m_131148_(TextColor.m_131266_(color)));
        // Icon, summary and flavor are null and tier is 0; unlike createDisplay, the two detail
        // lists here are not passed through limitDetails.
        return new TraitDisplay(displayId, name, color, null, null, null,
                TraitCounterStyle.STACKS, TraitBadgeShape.CIRCLE, TraitCountdownStyle.SWEEP,
                0, TraitVignette.NONE, createDetails(rules, DetailMode.PLAYER),
                createDetails(rules, DetailMode.TECHNICAL));
    }

    /**
     * Replaces the loaded data-driven trait definitions.
     */
    public static void replaceTraits(@NotNull Map<ResourceLocation, JsonElement> resources) {
        // Compose inheritance first so every child receives one complete merged document.
        final Map<ResourceLocation, Resolved> resolvedResources = new LinkedHashMap<>();
        // Resolving in sorted id order gives the same resolution and warning order on every load,
        // and the resolvedResources cache lets later children reuse a parent resolved for an
        // earlier one. Traits that fail resolution never reach the map and so are not loaded.
        for (ResourceLocation id : resources.keySet().stream().sorted().toList()) {
            resolveTrait(
                    id, resources, resolvedResources, new LinkedHashSet<>(), 0);
        }

        final Map<ResourceLocation, TraitDefinition> loaded = new LinkedHashMap<>();
        int capacityDropped = 0;
        // resolvedResources fills in completion order, where parents land before their children,
        // so it is sorted again to load traits in id order.
        for (Map.Entry<ResourceLocation, Resolved> entry : resolvedResources.entrySet().stream()
                .sorted(Map.Entry.comparingByKey()).toList()) {
            final JsonElement root = entry.getValue().json();
            // A bare array of rules is accepted as well as an object with a "rules" member.
            final JsonElement declared = root.isJsonArray()
                    ? root
                    : root.isJsonObject() ? root.getAsJsonObject().get("rules") : null;
            // A root that is neither an array nor an object, or an object with no rules member,
            // hands null to parseRules.
            final List<PBEventCombatRules.Rule> rules = PBEventCombatRules.parseRules(
                    declared, entry.getKey().toString());
            // A trait whose rules compile to an empty list is not loaded at all and does not count
            // toward the catalog limit.
            if (!rules.isEmpty()) {
                // Because ids are visited in sorted order, the cap keeps the first 256 traits with
                // rules by id; every later valid trait is counted and reported once loading ends.
                if (loaded.size() >= MAX_SYNCED_TRAITS) {
                    capacityDropped++;
                    continue;
                }
                // A bare-array trait has no object to read display or meld settings from, so it is
                // given an empty object and every such setting takes its fallback.
                final JsonObject rootObject = root.isJsonObject()
                        ? root.getAsJsonObject() : new JsonObject();
                loaded.put(entry.getKey(), new TraitDefinition(
                        rules, createDisplay(entry.getKey(), rootObject, rules),
                        TraitMeld.parse(rootObject, entry.getKey().toString())));
            }
        }
        // The catalog is published before the demand counters are recomputed, and all counters are
        // taken from the same loaded map.
        traits = Collections.unmodifiableMap(loaded);
        synergyGates = countSynergyGates(loaded);
        nearbyRadiusDemand = countNearbyDemand(loaded);
        stowedRules = countStowedRules(loaded);
        worldRules = countWorldDemand(loaded, false);
        worldPositionRules = countWorldDemand(loaded, true);
        penetratedBlockRules = countPenetratedBlockDemand(loaded);
        cascadeRules = countCascadeRules(loaded);
        GENERATION.incrementAndGet();
        WARNED_MISSING.clear();
        // resolveLoadedReferences reads the traits field rather than the local map, so it has to
        // run after the assignment above.
        resolveLoadedReferences();
        // The trait set was just replaced, so stack group findings are reported against it.
        CombatRuleService.reportStackGroupFindings();
        if (capacityDropped > 0) {
            LOGGER.warn("[PBEventCombatTraits] Ignored {} combat trait(s) above the synchronized catalog limit of {}",
                    capacityDropped, MAX_SYNCED_TRAITS);
        }
        LOGGER.info("[PBEventCombatTraits] Loaded {} named combat trait(s)", traits.size());
    }

    /**
     * A trait document with its entire inheritance chain merged in, plus how deep that
     * chain was.
     */
    private record Resolved(@NotNull JsonElement json, int depth) {}

    /**
     * Resolves one trait against its parents, depth-first, so a parent is itself fully
     * resolved before any child merges from it. Returns {@code null} for a trait that
     * cannot be used, a missing parent, a cycle, or a chain deeper than
     * {@link #MAX_DEPTH}, in which case nothing that links *through* it loads either.
     *
     * @param visiting the traits currently being resolved on this path, to find a cycle
     *                 without confusing it with the same parent being used twice in
     *                 unrelated chains
     */
    @Nullable
    private static Resolved resolveTrait(@NotNull ResourceLocation id,
                                         @NotNull Map<ResourceLocation, JsonElement> resources,
                                         @NotNull Map<ResourceLocation, Resolved> resolved,
                                         @NotNull LinkedHashSet<ResourceLocation> visiting,
                                         int callDepth) {
        // The cache is checked before the depth guard, so a trait already resolved through a short
        // path is reused even when reached deeper; its stored depth still counts toward the limit.
        // Failures are not cached, so a broken parent is retried and warned about again each time
        // it is referenced.
        final Resolved cached = resolved.get(id);
        if (cached != null) return cached;
        // A recursion limit for stack safety, independent of the cycle check.
        if (callDepth > MAX_DEPTH + 1) {
            // Top-level calls start at callDepth 0, so this trips once a lookup is six parent
            // steps below the trait that started it.
            LOGGER.warn("[{}] combat trait is more than {} levels down an inheritance chain, which is past the limit of {}; ignoring it here",
                    id, MAX_DEPTH + 1, MAX_DEPTH);
            return null;
        }

        // Reached when a parent id names no resource; the warning reports it as a missing parent.
        final JsonElement declared = resources.get(id);
        if (declared == null) {
            LOGGER.warn("[{}] combat trait parent does not exist", id);
            return null;
        }
        // A non-object document, such as a bare rule array, has no parents to follow. It is cached
        // with depth 0 and can still load as its own trait, but a child naming it as a parent is
        // rejected further down.
        if (!declared.isJsonObject()) {
            final Resolved copy = new Resolved(declared.deepCopy(), 0);
            resolved.put(id, copy);
            return copy;
        }
        // visiting holds only the ids on the current path, so the same parent reused by unrelated
        // children is not a cycle. For A -> B -> C -> A, visiting is [A, B, C] when A comes up
        // again, and the message reads A -> B -> C -> A.
        if (!visiting.add(id)) {
            final List<String> cycle = new ArrayList<>();
            boolean include = false;
            for (ResourceLocation step : visiting) {
                include |= step.equals(id);
                if (include) cycle.add(step.toString());
            }
            cycle.add(id.toString());
            LOGGER.warn("[{}] combat trait inheritance cycle: {}", id, String.join(" -> ", cycle));
            return null;
        }

        // Parents merge left to right into an empty object, so a later parent overrides an earlier
        // one's conflicting fields, and rules sharing an id merge rather than appear twice.
        JsonObject merged = new JsonObject();
        int depth = 0;
        final JsonObject child = declared.getAsJsonObject();
        for (ResourceLocation parentId : parseParents(id, child)) {
            final Resolved parent = resolveTrait(
                    parentId, resources, resolved, visiting, callDepth + 1);
            // Stop at the first unusable parent.
            if (parent == null || !parent.json().isJsonObject()) {
                LOGGER.warn("[{}] could not inherit combat trait parent '{}'", id, parentId);
                // The id has to leave visiting on every exit after it was added, or a sibling
                // chain reaching it later would be reported as a cycle.
                visiting.remove(id);
                return null;
            }
            // depth is one more than the deepest parent, with a root at 0. In a chain A -> B -> C
            // -> D -> E with E as root, A has depth 4 and loads; giving E a parent raises A to 5,
            // which is rejected while B still loads at depth 4.
            depth = Math.max(depth, parent.depth() + 1);
            merged = mergeObjects(merged, parent.json().getAsJsonObject(), false);
        }
        // Removed before the depth check, so a trait rejected for depth does not stay on the path.
        visiting.remove(id);

        // Depth is checked only after every parent merged, so the deepest of several parents
        // decides whether the trait is rejected.
        if (depth > MAX_DEPTH) {
            LOGGER.warn("[{}] combat trait inherits through {} levels of parents, and the limit is {}; ignoring the trait",
                    id, depth, MAX_DEPTH);
            return null;
        }

        // The child is merged last so its own fields win; with replaceRules true, its rules array
        // replaces the inherited one instead of merging by id.
        merged = mergeObjects(merged, child, booleanValue(child, "replaceRules"));
        // The resolved document keeps none of the loader directives, so neither rule parsing nor a
        // later child merge sees them.
        merged.remove("parent");
        merged.remove("parents");
        merged.remove("replaceRules");
        final Resolved result = new Resolved(merged, depth);
        resolved.put(id, result);
        return result;
    }

    @NotNull
    private static List<ResourceLocation> parseParents(@NotNull ResourceLocation owner,
                                                       @NotNull JsonObject json) {
        // Both keys may be used at once: the singular parent comes first, then parents, and
        // duplicates keep their first position, so parent a with parents [b, a] gives [a, b].
        final List<ResourceLocation> parents = new ArrayList<>();
        addParentIds(owner, "parent", json.get("parent"), parents);
        addParentIds(owner, "parents", json.get("parents"), parents);
        return parents.isEmpty() ? List.of() : List.copyOf(parents);
    }

    private static void addParentIds(@NotNull ResourceLocation owner,
                                     @NotNull String field,
                                     @Nullable JsonElement declared,
                                     @NotNull List<ResourceLocation> parents) {
        // A JSON null counts as an absent key. A bad array entry is skipped with a warning while
        // the rest are kept; any other type rejects the whole field.
        if (declared == null || declared.isJsonNull()) return;
        if (declared.isJsonPrimitive() && declared.getAsJsonPrimitive().isString()) {
            addParentId(owner, field, declared.getAsString(), parents);
            return;
        }
        if (declared.isJsonArray()) {
            for (JsonElement element : declared.getAsJsonArray()) {
                if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                    LOGGER.warn("[{}] '{}' entries must be combat trait resource IDs", owner, field);
                    continue;
                }
                addParentId(owner, field, element.getAsString(), parents);
            }
            return;
        }
        LOGGER.warn("[{}] '{}' must be a combat trait resource ID or array", owner, field);
    }

    private static void addParentId(@NotNull ResourceLocation owner,
                                    @NotNull String field,
                                    @NotNull String raw,
                                    @NotNull List<ResourceLocation> parents) {
        // An unparsable string is dropped with a warning rather than failing the trait, and an id
        // already collected from either key is not added twice.
        final ResourceLocation id = ResourceLocation.m_135820_(raw);
        if (id == null) {
            LOGGER.warn("[{}] '{}' contains invalid combat trait resource ID '{}'", owner, field, raw);
        } else if (!parents.contains(id)) {
            parents.add(id);
        }
    }

    /**
     * Merges a higher pack layer of one trait over a lower one. The higher layer's
     * inheritance directives replace the lower layer's.
     */
    @NotNull
    public static JsonObject mergePackLayer(@NotNull JsonObject lower, @NotNull JsonObject higher) {
        // mergeObjects skips directive keys from the higher layer, so they are copied back here; a
        // directive the higher layer omits keeps the lower layer's value, which the copy of lower
        // already carries. Rules arrays of the two layers merge by id because replaceRules is
        // false.
        final JsonObject merged = mergeObjects(lower, higher, false);
        for (String key : List.of("parent", "parents", "replaceRules")) {
            final JsonElement declared = higher.get(key);
            if (declared != null) merged.add(key, declared.deepCopy());
        }
        return merged;
    }

    /// Merges a child trait definition over an ancestor's.
    ///
    /// Matching rules merge field by field rather than replacing wholesale. Nested objects
    /// merge recursively, and any other key the child redeclares replaces the parent's value.
    ///
    /// @param replaceRules replace the rule list rather than merge it, for the `replaceRules` flag
    @NotNull
    private static JsonObject mergeObjects(@NotNull JsonObject base,
                                           @NotNull JsonObject overrides,
                                           boolean replaceRules) {
        // Works on a copy, so neither input is changed; values from the overrides are deep-copied
        // as they are added.
        final JsonObject result = base.deepCopy();
        for (Map.Entry<String, JsonElement> entry : overrides.entrySet()) {
            final String key = entry.getKey();
            if (key.equals("parent") || key.equals("parents") || key.equals("replaceRules")) {
                // These are directives to this loader, not data the consumer expects to read.
                continue;
            }
            final JsonElement childValue = entry.getValue();
            final JsonElement parentValue = result.get(key);

            // The rules check applies at any nesting level, because nested objects come back
            // through this method. It only merges when both sides are arrays; otherwise, or when
            // replaceRules is set, the child's value replaces the parent's.
            if (key.equals("rules") && !replaceRules
                    && parentValue != null && parentValue.isJsonArray() && childValue.isJsonArray()) {
                result.add(key, mergeRules(parentValue.getAsJsonArray(), childValue.getAsJsonArray()));
                continue;
            }
            // Nested objects always merge with replaceRules false, so the flag only affects the
            // rules array at the level it was passed in.
            if (parentValue != null && parentValue.isJsonObject() && childValue.isJsonObject()) {
                result.add(key, mergeObjects(
                        parentValue.getAsJsonObject(), childValue.getAsJsonObject(), false));
                continue;
            }
            // Arrays other than rules, primitives and mismatched types are replaced outright; an
            // explicit JSON null in the child also replaces the parent's value.
            result.add(key, childValue.deepCopy());
        }
        return result;
    }

    /// The parent's rules with the child's overrides applied, by matching on `id`.
    ///
    /// A child rule carrying an `id` equal to a parent's merges over that parent rule.
    /// A child rule with a new `id` is appended. A child rule may carry `"remove": true`
    /// to delete an inherited rule outright. A rule with no `id` cannot participate in
    /// matching and is always appended.
    @NotNull
    private static JsonArray mergeRules(@NotNull JsonArray parentRules, @NotNull JsonArray childRules) {
        // An explicitly empty child list clears every inherited rule.
        if (childRules.isEmpty()) return new JsonArray();
        // Matching searches result rather than parentRules, so a child rule can also merge into an
        // earlier child rule with the same new id: two child rules with id x and no inherited x
        // end up as one merged rule x.
        JsonArray result = parentRules.deepCopy();
        for (JsonElement childElement : childRules) {
            // Non-object entries are appended unchanged; judging them is left to the rule parser.
            if (!childElement.isJsonObject()) {
                result.add(childElement.deepCopy());
                continue;
            }
            final JsonObject childRule = childElement.getAsJsonObject();
            final String childId = stringValue(childRule, "id");
            final int inheritedIndex = childId == null ? -1 : ruleIndex(result, childId);

            // A remove with no matching id, or with no id at all, deletes nothing and is not
            // appended either.
            if (booleanValue(childRule, "remove")) {
                if (inheritedIndex >= 0) result.remove(inheritedIndex);
                continue;
            }
            // remove is stripped so a merged or appended rule does not carry the directive into
            // the compiled data.
            final JsonObject cleanChild = childRule.deepCopy();
            cleanChild.remove("remove");
            // Merging keeps the inherited rule at its position; a rule with a new id, or with no
            // id, goes to the end.
            if (inheritedIndex >= 0 && result.get(inheritedIndex).isJsonObject()) {
                result.set(inheritedIndex, mergeObjects(
                        result.get(inheritedIndex).getAsJsonObject(), cleanChild, false));
            } else {
                result.add(cleanChild);
            }
        }
        return result;
    }

    /**
     * Returns the first object entry whose id string equals the given id, or -1; later entries
     * with the same id are never matched.
     */
    private static int ruleIndex(@NotNull JsonArray rules, @NotNull String id) {
        for (int i = 0; i < rules.size(); i++) {
            final JsonElement element = rules.get(i);
            if (element.isJsonObject() && id.equals(stringValue(element.getAsJsonObject(), "id"))) {
                return i;
            }
        }
        return -1;
    }

    @Nullable
    private static String stringValue(@NotNull JsonObject json, @NotNull String key) {
        // Only a JSON string counts, so a numeric id such as 5 reads as null and that rule is
        // appended rather than matched.
        final JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : null;
    }

    private static boolean booleanValue(@NotNull JsonObject json, @NotNull String key) {
        // Only a JSON boolean true counts; the string "true", any number or a missing key read as
        // false.
        final JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
                && value.getAsBoolean();
    }

    /**
     * Replaces all item/tag bindings.
     */
    public static void replaceBindings(@NotNull Map<ResourceLocation, JsonElement> resources) {
        // Sources are processed in id order, so the cap keeps the first 256 valid bindings by
        // source id; invalid ones are skipped before the cap and take no slot.
        final List<Binding> loaded = new ArrayList<>();
        int capacityDropped = 0;
        for (Map.Entry<ResourceLocation, JsonElement> entry : resources.entrySet().stream()
                .sorted(Map.Entry.comparingByKey()).toList()) {
            final Binding binding = parseBinding(entry.getKey(), entry.getValue());
            if (binding == null) continue;
            if (loaded.size() >= MAX_SYNCED_BINDINGS) {
                capacityDropped++;
                continue;
            }
            loaded.add(binding);
        }
        // The list is replaced even when nothing loads, and the generation always advances,
        // because bindings change which traits every stack resolves.
        bindings = loaded.isEmpty() ? List.of() : List.copyOf(loaded);
        GENERATION.incrementAndGet();
        WARNED_MISSING.clear();
        if (capacityDropped > 0) {
            LOGGER.warn("[PBEventCombatTraits] Ignored {} combat binding(s) above the synchronized catalog limit of {}",
                    capacityDropped, MAX_SYNCED_BINDINGS);
        }
        LOGGER.info("[PBEventCombatTraits] Loaded {} combat trait binding(s)", bindings.size());
    }

    /**
     * @return a catalog generation counter, advanced on every change.
     */
    public static long generation() {
        // A changed value means something was replaced, even if the new catalog happens to equal
        // the old one, since replaceTraits and replaceBindings advance it unconditionally.
        return GENERATION.get();
    }

    /**
     * Creates an immutable catalog snapshot for server-to-client reconciliation.
     */
    @NotNull
    public static ClientSnapshot clientSnapshot() {
        // Only each trait's display is sent, not its compiled rules. Entries follow the catalog's
        // id order, and the bindings list is the current immutable one.
        final Map<ResourceLocation, TraitDisplay> displays = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, TraitDefinition> entry : traits.entrySet()) {
            displays.put(entry.getKey(), entry.getValue().display());
        }
        return new ClientSnapshot(Collections.unmodifiableMap(displays), bindings);
    }

    /**
     * Applies a catalog snapshot received from the server.
     */
    public static void applyClientSnapshot(@NotNull ClientSnapshot snapshot) {
        // Map.copyOf does not keep the id order; getClientDisplays does not need it because it
        // iterates the stack's references instead of the map.
        clientDisplays = Map.copyOf(snapshot.displays());
        clientBindings = List.copyOf(snapshot.bindings());
    }

    /**
     * @return display name for a trait owner string.
     */
    @Nullable
    public static Component displayName(@Nullable String owner) {
        // The owner string is parsed as a resource location; a null, unparsable or unloaded owner
        // gives null. The name comes from the stored display, so it is the same styled name the
        // card shows.
        final ResourceLocation id = owner == null ? null : ResourceLocation.m_135820_(owner);
        final TraitDefinition definition = id == null ? null : traits.get(id);
        return definition == null ? null : definition.display().name().m_6881_();
    }

    @NotNull
    private static TraitDisplay createDisplay(@NotNull ResourceLocation id,
                                              @NotNull JsonObject root,
                                              @NotNull List<PBEventCombatRules.Rule> rules) {
        // A missing or non-object display member is treated as an empty object, so every field
        // takes its fallback.
        final JsonObject display = root.has("display") && root.get("display").isJsonObject()
                ? root.getAsJsonObject("display") : new JsonObject();
        Component name = parseDisplayComponent(id, display.get("name"), "name");
        // Without a declared name the key combat_trait.<namespace>.<path> is used with slashes
        // turned into dots, so mymod:fire/blaze gives combat_trait.mymod.fire.blaze.
        if (name == null) {
            final String path = id.m_135815_().replace('/', '.');
            name = Component.m_237115_("combat_trait." + id.m_135827_() + "." + path);
        }
        Component summary = parseDisplayComponent(id, display.get("summary"), "summary");
        // The generated summary receives the rule count as its one argument.
        if (summary == null) {
            summary = Component.m_237110_(
                    "label.pointblankevents.combat_trait.generated_summary", rules.size());
        }
        final Component flavor = parseDisplayComponent(id, display.get("flavor"), "flavor");
        // A primitive that does not parse as a resource location also falls back to DEFAULT_ICON,
        // with no warning.
        ResourceLocation icon = display.has("icon")
                && display.get("icon").isJsonPrimitive()
                ? ResourceLocation.m_135820_(display.get("icon").getAsString())
                : null;
        if (icon == null) icon = DEFAULT_ICON;
        // A missing, blank or unparsable color takes the fallback inside parseColor; the resolved
        // color is used both as the stored value and on the name.
        final int color = parseColor(display.get("color") != null && display.get("color").isJsonPrimitive()
                ? display.get("color").getAsString()
                : null);
        // Unlike shape, countdown and vignette, an unknown counter value falls back to STACKS
        // without any warning.
        final TraitCounterStyle counter = TraitCounterStyle.parse(
                display.get("counter") != null && display.get("counter").isJsonPrimitive()
                        ? display.get("counter").getAsString()
                        : null);
        final String declaredShape = displayString(id, display, "shape");
        final TraitBadgeShape shape = TraitBadgeShape.parse(declaredShape);
        warnUnknownDisplayValue(id, "shape", declaredShape, shape, TraitBadgeShape.values());
        final String declaredCountdown = displayString(id, display, "countdown");
        final TraitCountdownStyle countdown = TraitCountdownStyle.parse(declaredCountdown);
        warnUnknownDisplayValue(
                id, "countdown", declaredCountdown, countdown, TraitCountdownStyle.values());
        final int tier = parseTier(id, display.get("tier"));
        final String declaredVignette = displayString(id, display, "vignette");
        final TraitVignette vignette = TraitVignette.parse(declaredVignette);
        warnUnknownDisplayValue(id, "vignette", declaredVignette, vignette, TraitVignette.values());
        // Both detail lists are built from the same rules and are truncated to
        // MAX_SYNCED_DETAILS_PER_TRAIT separately, each with its own warning.
        final List<Component> details = limitDetails(
                id, createDetails(rules, DetailMode.PLAYER), DetailMode.PLAYER);
        final List<Component> technicalDetails = limitDetails(
                id, createDetails(rules, DetailMode.TECHNICAL), DetailMode.TECHNICAL);
        return new TraitDisplay(id,
                name.m_6881_().m_130938_(style -> style.m_131148_(TextColor.m_131266_(color))),
                color, icon, summary, flavor, counter, shape, countdown, tier, vignette,
                details, technicalDetails);
    }

    /// Reads an optional trimmed string display key, warning when it is present but not
    /// a string.
    @Nullable
    private static String displayString(@NotNull ResourceLocation id, @NotNull JsonObject display,
                                        @NotNull String key) {
        // JSON null counts as absent. Whitespace is trimmed, so " hexagon " matches HEXAGON, and a
        // string that is empty after trimming parses to the default without a warning.
        final var declared = display.get(key);
        if (declared == null || declared.isJsonNull()) return null;
        if (!declared.isJsonPrimitive() || !declared.getAsJsonPrimitive().isString()) {
            LOGGER.warn("[{}] display '{}' must be a string, ignoring it", id, key);
            return null;
        }
        return declared.getAsString().trim();
    }

    /// A declared value naming no known constant falls back to the default, and the
    /// author is told so together with the values that would have been accepted.
    private static void warnUnknownDisplayValue(@NotNull ResourceLocation id, @NotNull String key,
                                                @Nullable String declared, @NotNull Enum<?> resolved,
                                                Enum<?> @NotNull [] known) {
        // Example: shape "star" resolves to CIRCLE, and the warning lists all seven shape names in
        // lower case. A declared value that equals the resolved name ignoring case stays silent.
        if (declared == null || declared.isEmpty() || declared.equalsIgnoreCase(resolved.name())) return;
        LOGGER.warn("[{}] unknown display {} '{}', using '{}'; known values are {}",
                id, key, declared, lowerName(resolved),
                Arrays.stream(known).map(PBEventCombatTraits::lowerName).toList());
    }

    @NotNull
    private static String lowerName(@NotNull Enum<?> value) {
        // Lower-casing uses the root locale so enum names print the same in every system locale.
        return value.name().toLowerCase(Locale.ROOT);
    }

    /// Reads the declared tier as a whole number, clamped into `0..MAX_TIER`.
    private static int parseTier(@NotNull ResourceLocation id, @Nullable JsonElement declared) {
        // A missing or null tier is 0 with no warning. Example: 9 logs a warning and becomes 5,
        // and -2 logs one and becomes 0.
        if (declared == null || declared.isJsonNull()) return 0;
        if (!declared.isJsonPrimitive() || !declared.getAsJsonPrimitive().isNumber()) {
            LOGGER.warn("[{}] display tier must be a number, leaving the trait untiered", id);
            return 0;
        }
        final int tier = declared.getAsInt();
        if (tier < 0 || tier > MAX_TIER) {
            LOGGER.warn("[{}] display tier {} is outside 0..{}, clamping it", id, tier, MAX_TIER);
        }
        return Math.min(MAX_TIER, Math.max(0, tier));
    }

    @NotNull
    private static List<Component> limitDetails(@NotNull ResourceLocation id,
                                                @NotNull List<Component> details,
                                                @NotNull DetailMode mode) {
        // Example: 70 lines keep the first 64 and log once; 64 or fewer are returned unchanged.
        if (details.size() <= MAX_SYNCED_DETAILS_PER_TRAIT) return details;
        LOGGER.warn("[{}] truncated {} combat trait detail lines from {} to the synchronized limit of {}",
                id, mode.name().toLowerCase(Locale.ROOT), details.size(), MAX_SYNCED_DETAILS_PER_TRAIT);
        return List.copyOf(details.subList(0, MAX_SYNCED_DETAILS_PER_TRAIT));
    }

    @Nullable
    private static Component parseDisplayComponent(@NotNull ResourceLocation id,
                                                   @Nullable JsonElement declared,
                                                   @NotNull String field) {
        // A plain string is handed to Component.m_237115_ as written; any other JSON goes through
        // the component serializer, and a failure there is logged and treated as absent.
        if (declared == null || declared.isJsonNull()) return null;
        if (declared.isJsonPrimitive() && declared.getAsJsonPrimitive().isString()) {
            return Component.m_237115_(declared.getAsString());
        }
        try {
            return Component.Serializer.m_130691_(declared);
        } catch (RuntimeException exception) {
            LOGGER.warn("[{}] invalid combat trait display {}", id, field, exception);
            return null;
        }
    }

    /**
     * Selects which lines createDetails and buildEffectLine write; TECHNICAL adds rule headers,
     * every variable change, functions, commands, sounds, visuals and death resets.
     */
    public enum DetailMode { PLAYER, TECHNICAL }

    /// Writes every detail line of the card for `mode`: per rule an optional technical
    /// header, its effect line and its reset line, then one persistence line for the
    /// whole trait.
    @NotNull
    private static List<Component> createDetails(@NotNull List<PBEventCombatRules.Rule> rules,
                                                 @NotNull DetailMode mode) {
        // Per rule the order is header, effect line, reset line; a rule whose effect and reset
        // lines are both null still gets its header in TECHNICAL mode.
        final List<Component> details = new ArrayList<>();
        for (PBEventCombatRules.Rule rule : rules) {
            if (mode == DetailMode.TECHNICAL) {
                // Example header: the technical glyph, then Rule <id> · passive for a rule with
                // the PASSIVE trigger.
                details.add(Component.m_237113_(
                                CombatTraitTextRole.TECHNICAL.glyph() + " Rule " + rule.id()
                                        + " · " + rule.trigger().name().toLowerCase(Locale.ROOT))
                        .m_130940_(CombatTraitTextRole.TECHNICAL.color()));
            }
            final Component effectLine = buildEffectLine(rule, mode);
            if (effectLine != null) details.add(effectLine);

            final Component resetLine = buildResetLine(rule.resetOn(), mode);
            if (resetLine != null) details.add(resetLine);
        }

        // The persistence line is written once for the whole trait, after the lines of every rule.
        final Component persistenceLine = buildPersistenceLine(rules);
        if (persistenceLine != null) details.add(persistenceLine);
        return List.copyOf(details);
    }

    private static int parseColor(@Nullable String raw) {
        // Blank strings skip parsing; a value TextColor cannot parse returns null and falls
        // through to the default.
        if (raw != null && !raw.isBlank()) {
            final TextColor parsed = TextColor.m_131268_(raw);
            if (parsed != null) return parsed.m_131265_();
        }
        return 0x55FFFF;
    }

    @Nullable
    private static Component buildEffectLine(@NotNull PBEventCombatRules.Rule rule,
                                             @NotNull DetailMode mode) {
        // Both clauses are built before anything else because their presence decides whether the
        // trigger is named.
        final Component synergy = buildSynergyClause(rule);
        final Component conditions = buildConditionClause(rule);
        // A plain passive rule with no gates does not name its trigger.
        final boolean statesTrigger = rule.trigger() != PBEventCombatRules.Trigger.PASSIVE
                || synergy != null || conditions != null;
        // The line starts as a mutable prefix and is only returned when at least one effect part
        // is found.
        final MutableComponent line = Component.m_237113_(
                CombatTraitTextRole.TRIGGER.glyph() + " ")
                .m_130940_(CombatTraitTextRole.TRIGGER.color());
        if (statesTrigger) {
            line.m_7220_(Component.m_237115_(
                            "label.pointblankevents.combat_trait.trigger."
                                    + rule.trigger().name().toLowerCase(Locale.ROOT))
                    .m_130940_(CombatTraitTextRole.TRIGGER.color()));
        }
        if (synergy != null) {
            line.m_7220_(Component.m_237113_(" " + CombatTraitTextRole.SYNERGY.glyph() + " ")
                            .m_130940_(CombatTraitTextRole.SYNERGY.color()))
                    .m_7220_(synergy);
        }
        if (conditions != null) {
            line.m_7220_(Component.m_237110_(
                            "label.pointblankevents.combat_trait.conditions_inline", conditions)
                    .m_130940_(CombatTraitTextRole.REQUIREMENT.color()));
        }

        final List<Component> effects = new ArrayList<>();
        final PBEventCombatRules.Effect effect = rule.effect();
        // Incoming triggers describe damage taken, so the colours invert: a decrease is shown
        // green because it helps the player.
        final boolean incoming = rule.trigger() == PBEventCombatRules.Trigger.INCOMING_DAMAGE
                || rule.trigger() == PBEventCombatRules.Trigger.DAMAGED;
        // A constant multiplier of 1.0 means no change and adds nothing. Example: 1.25 shows +25%,
        // and 0.8 shows -20% because number() rounds away the floating error in -19.999....
        if (effect.damageMultiplier().isConstant()) {
            final double declared = effect.damageMultiplier().constantValue();
            if (declared != 1.0D) {
                final double percent = (declared - 1.0D) * 100.0D;
                effects.add(Component.m_237110_(incoming
                                        ? "label.pointblankevents.combat_trait.effect.damage_taken"
                                        : "label.pointblankevents.combat_trait.effect.damage",
                                signedPercent(percent))
                        .m_130940_(incoming
                                ? ((percent <= 0.0D) ? ChatFormatting.GREEN : ChatFormatting.RED)
                                : ((percent >= 0.0D) ? ChatFormatting.GREEN : ChatFormatting.RED)));
            }
        } else {
            // The sign of an expression multiplier is unknown here, so it is described by its
            // expression text and always shown green.
            effects.add(Component.m_237110_(incoming
                            ? "label.pointblankevents.combat_trait.effect.damage_taken_expression"
                            : "label.pointblankevents.combat_trait.effect.damage_expression",
                            effect.damageMultiplier().describe())
                    .m_130940_(ChatFormatting.GREEN));
        }
        // Three forms: only a flat count when the fraction is 0 or less, only a share when the
        // flat count is 0 or less, otherwise both. Example: fraction 0.25 with count 0 gives the
        // share form with 25%; overfilling adds the capacity multiplier as one more argument.
        if (effect.restoresAmmo()) {
            final boolean overfills = effect.overfillsMagazine();
            final String share = number(effect.restoreAmmoFraction() * 100.0D) + "%";
            final Component ammoLine;
            if (effect.restoreAmmoFraction() <= 0.0D) {
                ammoLine = overfills
                        ? Component.m_237110_("label.pointblankevents.combat_trait.effect.ammo_overfill",
                                effect.restoreAmmo(), number(effect.restoreAmmoCapacityMultiplier()))
                        : Component.m_237110_("label.pointblankevents.combat_trait.effect.ammo",
                                effect.restoreAmmo());
            } else if (effect.restoreAmmo() <= 0) {
                ammoLine = overfills
                        ? Component.m_237110_("label.pointblankevents.combat_trait.effect.ammo_share_overfill",
                                share, number(effect.restoreAmmoCapacityMultiplier()))
                        : Component.m_237110_("label.pointblankevents.combat_trait.effect.ammo_share", share);
            } else {
                ammoLine = overfills
                        ? Component.m_237110_("label.pointblankevents.combat_trait.effect.ammo_mixed_overfill",
                                effect.restoreAmmo(), share, number(effect.restoreAmmoCapacityMultiplier()))
                        : Component.m_237110_("label.pointblankevents.combat_trait.effect.ammo_mixed",
                                effect.restoreAmmo(), share);
            }
            effects.add(ammoLine.m_6881_().m_130940_(ChatFormatting.GREEN));
        }
        // The line gives how many uses the repeated round has.
        if (effect.repeatRound() != null) {
            effects.add(Component.m_237110_("label.pointblankevents.combat_trait.effect.repeat_round",
                            effect.repeatRound().uses())
                    .m_130940_(ChatFormatting.GREEN));
        }
        // A constant source is formatted with number(), otherwise its description is used; in
        // PLAYER mode, changes to any scope other than PERMANENT add no line at all.
        for (PBEventCombatRules.VariableMutation mutation : effect.variables()) {
            final String source = mutation.value().isConstant()
                    ? number(mutation.value().constantValue()) : mutation.value().describe();
            if (mode == DetailMode.TECHNICAL) {
                // The technical audience sees the operation, the scope, and the raw variable.
                effects.add(Component.m_237110_(
                                "label.pointblankevents.combat_trait.effect.variable",
                                humanize(mutation.operation().name()), scopeName(mutation.variable().scope()),
                                humanize(mutation.variable().name()), source)
                        .m_130940_(CombatTraitTextRole.VARIABLE.color()));
            } else if (mutation.variable().scope() == PBEventCombatRules.VariableScope.PERMANENT) {
                // Players only see changes to permanent records.
                effects.add(Component.m_237110_(
                                "label.pointblankevents.combat_trait.effect.record."
                                        + mutation.operation().name().toLowerCase(Locale.ROOT),
                                humanize(mutation.variable().name()), readable(source))
                        .m_130940_(CombatTraitTextRole.PERSISTENT.color()));
            }
        }
        // Example: perPoint 0.05 with min 1.0 and max 1.5 takes the capped form with +5% and +50%;
        // a min of 0.9 takes the ranged form with -10% as the floor. The capped form passes the
        // maximum in both of its last two slots.
        for (PBEventCombatRules.DamageScaling scaling : effect.damageScaling()) {
            if (mode == DetailMode.TECHNICAL) {
                effects.add(Component.m_237110_(
                                "label.pointblankevents.combat_trait.effect.damage_scaling",
                                signedPercent(scaling.perPoint() * 100.0D), scopeName(scaling.variable().scope()),
                                humanize(scaling.variable().name()),
                                signedPercent((scaling.minMultiplier() - 1.0D) * 100.0D),
                                signedPercent((scaling.maxMultiplier() - 1.0D) * 100.0D))
                        .m_130940_(ChatFormatting.GREEN));
                continue;
            }
            // Players get the per-point percentage and how far it can climb. The floor
            // only surfaces when it differs from no change at all.
            final boolean floored = scaling.minMultiplier() != 1.0D;
            effects.add(Component.m_237110_(floored
                                    ? "label.pointblankevents.combat_trait.effect.damage_scaling_ranged"
                                    : "label.pointblankevents.combat_trait.effect.damage_scaling_capped",
                            signedPercent(scaling.perPoint() * 100.0D), humanize(scaling.variable().name()),
                            floored
                                    ? signedPercent((scaling.minMultiplier() - 1.0D) * 100.0D)
                                    : signedPercent((scaling.maxMultiplier() - 1.0D) * 100.0D),
                            signedPercent((scaling.maxMultiplier() - 1.0D) * 100.0D))
                    .m_130940_(ChatFormatting.GREEN));
        }
        // Rule breaker lines follow damage scaling and come before stack and attribute lines.
        effects.addAll(describeRuleBreakers(effect.ruleBreakers()));
        // Attribute effects describe their stacking themselves, so the generic stack line
        // only shows when there are none.
        if (effect.trackStacks() && effect.attributes().isEmpty()) {
            effects.add(Component.m_237115_("label.pointblankevents.combat_trait.effect.stack")
                    .m_130940_(ChatFormatting.GREEN));
        }
        // Example: ADDITION of 2.0 to an attribute that is not a percent attribute shows +2, while
        // any other operation, or a percent attribute, shows 0.1 as +10%. An attribute that did
        // not resolve is named by its raw id.
        for (PBEventCombatRules.AttributeEffect attributeEffect : effect.attributes()) {
            final Attribute attribute = attributeEffect.attribute();
            final Component attributeName = attribute == null
                    ? Component.m_237113_(attributeEffect.attributeId().toString())
                    : Component.m_237115_(attribute.m_22087_());
            final boolean percent =
                    attributeEffect.operation() != AttributeModifier.Operation.ADDITION
                    || PBEventAttributes.isPercentAttribute(attributeEffect.attributeId());
            final String amount = percent
                    ? signedPercent(attributeEffect.amount() * 100.0D)
                    : signedNumber(attributeEffect.amount());
            // With more than one stack allowed, the per-stack key is used, since the amount
            // applies once per stack.
            effects.add(Component.m_237110_(effect.maxStacks() > 1
                                    ? "label.pointblankevents.combat_trait.effect.attribute_per_stack"
                                    : "label.pointblankevents.combat_trait.effect.attribute",
                            amount, attributeName)
                    .m_130940_(attributeEffect.amount() >= 0.0D
                            ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
        // The level shown is one more than what grantAmplifier returns for a constant amplifier;
        // an expression amplifier shows its text. Sustained grants skip the duration because they
        // are not timed the same way.
        for (PBEventCombatRules.MobEffectGrant grant : effect.mobEffects()) {
            final Component effectName = grant.effect() == null
                    ? Component.m_237113_(grant.effectId().toString()) : grant.effect().m_19482_();
            final Component target = Component.m_237115_(
                    "label.pointblankevents.combat_trait.target."
                            + grant.target().name().toLowerCase(Locale.ROOT));
            final String level = grant.amplifier().isConstant()
                    ? Integer.toString(PBEventCombatRules.grantAmplifier(grant.amplifier().constantValue()) + 1)
                    : grant.amplifier().describe();
            if (PBEventCombatRules.sustains(rule, grant)) {
                effects.add(Component.m_237110_(
                                "label.pointblankevents.combat_trait.effect.mob_effect_sustained",
                                effectName, level, target)
                        .m_130940_(ChatFormatting.GREEN));
                continue;
            }
            final String duration = grant.durationTicks().isConstant()
                    ? ticks(PBEventCombatRules.grantDuration(grant.durationTicks().constantValue()))
                    : grant.durationTicks().describe();
            effects.add(Component.m_237110_(
                            "label.pointblankevents.combat_trait.effect.mob_effect",
                            effectName, level, duration, target)
                    .m_130940_(ChatFormatting.GREEN));
        }
        // Functions, command counts, sounds and visuals are implementation details and only reach
        // the technical card.
        if (mode == DetailMode.TECHNICAL) {
            for (ResourceLocation function : effect.functions()) {
                effects.add(Component.m_237110_(
                                "label.pointblankevents.combat_trait.effect.function", function.toString())
                        .m_130940_(ChatFormatting.LIGHT_PURPLE));
            }
            if (!effect.commands().isEmpty()) {
                effects.add(Component.m_237110_(
                                "label.pointblankevents.combat_trait.effect.commands", effect.commands().size())
                        .m_130940_(ChatFormatting.LIGHT_PURPLE));
            }
            if (effect.sounds().stack() != null) {
                effects.add(Component.m_237110_(
                                "label.pointblankevents.combat_trait.effect.sound_stack",
                                effect.sounds().stack().soundId().toString())
                        .m_130940_(ChatFormatting.YELLOW));
            }
            if (effect.sounds().maxStack() != null) {
                effects.add(Component.m_237110_(
                                "label.pointblankevents.combat_trait.effect.sound_max_stack",
                                effect.sounds().maxStack().soundId().toString())
                        .m_130940_(ChatFormatting.GOLD));
            }
            if (effect.sounds().apply() != null) {
                effects.add(Component.m_237110_(
                                "label.pointblankevents.combat_trait.effect.sound_apply",
                                effect.sounds().apply().soundId().toString())
                        .m_130940_(ChatFormatting.YELLOW));
            }
            if (effect.visuals().texture() != null) {
                effects.add(Component.m_237110_(
                                "label.pointblankevents.combat_trait.effect.visual_texture",
                                effect.visuals().texture().toString(), effect.visuals().texturePriority())
                        .m_130940_(ChatFormatting.LIGHT_PURPLE));
            }
            if (effect.visuals().overlay() != null) {
                effects.add(Component.m_237110_(
                                "label.pointblankevents.combat_trait.effect.visual_overlay",
                                effect.visuals().overlay().effect().id(), effect.visuals().overlayPriority())
                        .m_130940_(ChatFormatting.LIGHT_PURPLE));
            }
            if (effect.visuals().bullet() != null) {
                effects.add(Component.m_237110_(
                                "label.pointblankevents.combat_trait.effect.visual_bullet",
                                GunOverlay.toHex(effect.visuals().bullet().color()),
                                BulletTint.describeParts(effect.visuals().bullet().parts()),
                                effect.visuals().bullet().blend().serializedName(),
                                effect.visuals().bulletPriority())
                        .m_130938_(style -> style.m_178520_(effect.visuals().bullet().color())));
            }
        }
        // A rule that resets stacks says so in red, after all positive effects.
        if (effect.resetStacks()) {
            effects.add(Component.m_237115_("label.pointblankevents.combat_trait.effect.reset_stacks")
                    .m_130940_(ChatFormatting.RED));
        }
        for (PBEventCombatRules.ResourceChange change : effect.resourceChanges()) {
            effects.add(describeResourceChange(change));
        }
        // With no effect parts the rule gets no effect line at all, even when a trigger or
        // conditions would have been named.
        if (effects.isEmpty()) return null;
        // When the trigger is not named, the effects follow the glyph directly without the dash.
        if (statesTrigger) {
            line.m_7220_(Component.m_237113_(" — ").m_130940_(ChatFormatting.DARK_GRAY));
        }
        line.m_7220_(join(effects));
        // The duration note appears only for tracked effects with a positive duration; 100 ticks
        // read 5s. The refresh note is added only when more than one stack is allowed.
        if (effect.needsTracking(rule.program()) && effect.durationTicks() > 0) {
            line.m_7220_(Component.m_237110_("label.pointblankevents.combat_trait.duration",
                            ticks(effect.durationTicks()), effect.maxStacks())
                    .m_130940_(ChatFormatting.GRAY));
            if (effect.maxStacks() > 1) {
                line.m_7220_(Component.m_237115_("label.pointblankevents.combat_trait.duration_refresh")
                        .m_130940_(ChatFormatting.GRAY));
            }
        }
        return line;
    }

    /// One line for what a resource pool change does: a set to a value, or a signed
    /// adjustment coloured by whether a constant amount is negative.
    @NotNull
    private static Component describeResourceChange(
            @NotNull PBEventCombatRules.ResourceChange change) {
        // Example: pool mymod:pools/blood_rage is named Blood rage.
        final String path = change.pool().m_135815_();
        // The pool is named by the last segment of its path.
        final String name = humanize(path.substring(path.lastIndexOf('/') + 1));
        final boolean constant = change.amount().isConstant();
        // value only matters for constant amounts; an expression keeps 0.0 and therefore stays
        // green.
        final double value = constant ? change.amount().constantValue() : 0.0D;
        // A set shows the plain value; an adjustment shows a sign, so 3 reads +3 and -2 reads -2
        // in red.
        if (change.set()) {
            return Component.m_237110_(
                    "label.pointblankevents.combat_trait.effect.resource_set",
                    name, constant ? number(value) : change.amount().describe())
                    .m_130940_(ChatFormatting.AQUA);
        }
        return Component.m_237110_(
                "label.pointblankevents.combat_trait.effect.resource",
                constant ? signedNumber(value) : change.amount().describe(), name)
                .m_130940_(constant && value < 0.0D ? ChatFormatting.RED : ChatFormatting.GREEN);
    }

    /// Player facing rule breaker lines, one per declared breaker, all shown in green.
    @NotNull
    private static List<Component> describeRuleBreakers(
            @NotNull PBEventRuleBreakers.RuleBreakers effects) {
        // Fractions are shown as percentages, so an overkill carry of 0.5 reads 50. Keys are fixed
        // per breaker except delayed damage and overheal conversion, whose keys end with the
        // lower-cased enum name.
        final List<Component> lines = new ArrayList<>();
        if (effects.overflowCrit() != null) {
            lines.add(breaker("overflow_crit", effects.overflowCrit().maxTiers()));
        }
        for (PBEventRuleBreakers.AttributeConversion conversion : effects.attributeConversions()) {
            lines.add(breaker("attribute_conversion", humanize(conversion.source().m_135815_()),
                    humanize(conversion.target().m_135815_()), number(conversion.ratio())));
        }
        if (effects.snapshotMagazine() != null) {
            lines.add(breaker("magazine_snapshot"));
        }
        if (effects.overkillCarry() != null) {
            lines.add(breaker("overkill_carry", number(effects.overkillCarry().fraction() * 100)));
        }
        if (!effects.hitRegionRewrites().isEmpty()) {
            lines.add(breaker("region_rewrite", effects.hitRegionRewrites().size()));
        }
        if (effects.damageBank() != null) {
            lines.add(breaker("damage_bank",
                    number(effects.damageBank().bankFraction() * 100),
                    number(effects.damageBank().releaseFraction() * 100)));
        }
        if (effects.healthFundedAmmo() != null) {
            lines.add(breaker("health_funded_ammo", number(effects.healthFundedAmmo().cost())));
        }
        if (effects.iFramePiercing() != null) {
            lines.add(breaker("iframe_piercing"));
        }
        if (effects.damageSourceOverride() != null) {
            lines.add(breaker("damage_source", humanize(effects.damageSourceOverride().type().m_135815_())));
        }
        if (effects.damageClamp() != null) {
            lines.add(breaker("damage_clamp",
                    number(effects.damageClamp().min()), number(effects.damageClamp().max())));
        }
        if (effects.executeThreshold() != null) {
            lines.add(breaker("execute", number(effects.executeThreshold().healthFraction() * 100)));
        }
        for (PBEventRuleBreakers.StatusConsumer consumer : effects.statusConsumers()) {
            lines.add(breaker("status_consumer", humanize(consumer.effect().m_135815_())));
        }
        if (effects.delayedDamage() != null) {
            lines.add(breaker("delayed_damage_"
                    + effects.delayedDamage().onTargetDeath().name().toLowerCase(Locale.ROOT),
                    number(effects.delayedDamage().fraction() * 100),
                    ticks(effects.delayedDamage().delayTicks())));
        }
        if (effects.deathBurst() != null) {
            lines.add(breaker("death_burst",
                    number(effects.deathBurst().maxHealthFraction() * 100),
                    number(effects.deathBurst().radius()), effects.deathBurst().maxTargets()));
        }
        if (effects.damageLink() != null) {
            lines.add(breaker("damage_link",
                    number(effects.damageLink().fraction() * 100),
                    number(effects.damageLink().radius())));
        }
        if (effects.overhealConversion() != null) {
            lines.add(breaker("overheal_"
                    + effects.overhealConversion().target().name().toLowerCase(Locale.ROOT)));
        }
        return lines;
    }

    @NotNull
    private static Component breaker(@NotNull String key, Object... args) {
        // Every key is prefixed with label.pointblankevents.combat_trait.breaker. and every
        // breaker line shares green.
        return Component.m_237110_("label.pointblankevents.combat_trait.breaker." + key, args)
                .m_130940_(ChatFormatting.GREEN);
    }

    /** @return the gate line, or null when no selector list is present */
    @Nullable
    private static Component buildSynergyClause(@NotNull PBEventCombatRules.Rule rule) {
        // Clauses appear in all, any, none order and are joined with dark gray commas; a gate
        // reporting hasSynergy with all three lists empty still yields null.
        if (!rule.hasSynergy()) return null;
        final TraitSynergy synergy = rule.synergy();
        final List<Component> clauses = new ArrayList<>(3);
        if (!synergy.allOf().isEmpty()) {
            clauses.add(Component.m_237110_("label.pointblankevents.combat_trait.synergy.all",
                            selectorNames(synergy.allOf()))
                    .m_130940_(CombatTraitTextRole.SYNERGY.color()));
        }
        if (!synergy.anyOf().isEmpty()) {
            clauses.add(Component.m_237110_("label.pointblankevents.combat_trait.synergy.any",
                            selectorNames(synergy.anyOf()))
                    .m_130940_(CombatTraitTextRole.SYNERGY.color()));
        }
        if (!synergy.noneOf().isEmpty()) {
            clauses.add(Component.m_237110_("label.pointblankevents.combat_trait.synergy.none",
                            selectorNames(synergy.noneOf()))
                    .m_130940_(CombatTraitTextRole.SYNERGY.color()));
        }
        if (clauses.isEmpty()) return null;

        final MutableComponent line = clauses.get(0).m_6881_();
        for (int i = 1; i < clauses.size(); i++) {
            line.m_7220_(Component.m_237113_(", ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(clauses.get(i));
        }
        return line;
    }

    /** Joins the gate's trait names, resolved through the catalog exactly as the
     *  card names every other trait, and its categories by author-chosen label. */
    @NotNull
    private static Component selectorNames(@NotNull TraitSelector selector) {
        // Trait names come first, then categories, all separated by commas. A trait missing from
        // the loaded catalog shows its bare path in the synergy colour instead of a display name.
        final MutableComponent names = Component.m_237119_();
        boolean first = true;
        for (ResourceLocation trait : selector.traits()) {
            if (!first) names.m_7220_(Component.m_237113_(", ").m_130940_(ChatFormatting.DARK_GRAY));
            final TraitDefinition definition = traits.get(trait);
            names.m_7220_(definition == null
                    ? Component.m_237113_(trait.m_135815_()).m_130940_(CombatTraitTextRole.SYNERGY.color())
                    : definition.display().name().m_6881_());
            first = false;
        }
        for (String category : selector.categories()) {
            if (!first) names.m_7220_(Component.m_237113_(", ").m_130940_(ChatFormatting.DARK_GRAY));
            names.m_7220_(Component.m_237110_(
                            "label.pointblankevents.combat_trait.synergy.category", category)
                    .m_130940_(CombatTraitTextRole.SYNERGY.color()));
            first = false;
        }
        return names;
    }

    @Nullable
    private static Component buildConditionClause(@NotNull PBEventCombatRules.Rule rule) {
        // Passing the rule lets the shared method also name rule-level gates, which group members
        // leave out.
        return buildConditionClause(rule.conditions(), rule);
    }

    /// Every declared condition joined as prose, or null when there is none. Rule-level
    /// gates (selection, stowing, chance, cooldown) are only named when a rule is given,
    /// so members of a condition group describe only their own conditions.
    @Nullable
    private static Component buildConditionClause(@NotNull PBEventCombatRules.Conditions conditions,
                                                  @Nullable PBEventCombatRules.Rule rule) {
        // Conditions are collected in a fixed order, which is the order the player reads:
        // rule-level selection and stowing, aim, ammo, shot and repeat indices, variables,
        // resources, player state, target state, geometry, world, event windows, chance and
        // cooldown, reload and distance, penetration, damage, hit kind, stacks, then groups.
        final List<Component> values = new ArrayList<>();
        if (rule != null && rule.whenSelected()) {
            values.add(condition("attachment_selected"));
        }
        // A stowed rule that also runs while held reads held_or_stowed, otherwise while_stowed.
        if (rule != null && rule.runsWhileStowed()) {
            values.add(condition(rule.runsWhileHeld() ? "held_or_stowed" : "while_stowed"));
        }
        if (conditions.aiming() != null) {
            values.add(condition(conditions.aiming() ? "aiming" : "hipfire"));
        }
        if (conditions.stationary() != null) {
            values.add(condition(conditions.stationary() ? "stationary" : "moving"));
        }
        if (conditions.minAimTicks() > 0L) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.aim_time",
                    ticks(conditions.minAimTicks())).m_130940_(ChatFormatting.AQUA));
        }
        // Equal bounds collapse into one exact line: min 3 and max 3 read as exactly 3, while min
        // 3 alone gives a minimum line. A maximum of exactly 0 reads as an empty magazine rather
        // than a number.
        if (conditions.minAmmo() != null && conditions.minAmmo().equals(conditions.maxAmmo())) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.exact_ammo",
                    conditions.minAmmo()).m_130940_(ChatFormatting.AQUA));
        } else {
            if (conditions.minAmmo() != null) {
                values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.min_ammo",
                        conditions.minAmmo()).m_130940_(ChatFormatting.AQUA));
            }
            if (conditions.maxAmmo() != null) {
                values.add(conditions.maxAmmo().intValue() == 0
                        ? condition("empty_magazine")
                        : Component.m_237110_("label.pointblankevents.combat_trait.condition.max_ammo",
                                conditions.maxAmmo()).m_130940_(ChatFormatting.AQUA));
            }
        }
        // Same collapsing as for current ammo, except that a maximum of 0 before the shot keeps
        // its numeric line.
        if (conditions.minAmmoBeforeShot() != null
                && conditions.minAmmoBeforeShot().equals(conditions.maxAmmoBeforeShot())) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.exact_ammo_before",
                    conditions.minAmmoBeforeShot()).m_130940_(ChatFormatting.AQUA));
        } else {
            if (conditions.minAmmoBeforeShot() != null) {
                values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.min_ammo_before",
                        conditions.minAmmoBeforeShot()).m_130940_(ChatFormatting.AQUA));
            }
            if (conditions.maxAmmoBeforeShot() != null) {
                values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.max_ammo_before",
                        conditions.maxAmmoBeforeShot()).m_130940_(ChatFormatting.AQUA));
            }
        }
        if (conditions.minShotIndex() != null) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.min_shot",
                    conditions.minShotIndex()).m_130940_(ChatFormatting.AQUA));
        }
        if (conditions.maxShotIndex() != null) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.max_shot",
                    conditions.maxShotIndex()).m_130940_(ChatFormatting.AQUA));
        }
        if (conditions.firstRound() != null) {
            values.add(Component.m_237115_(conditions.firstRound()
                    ? "label.pointblankevents.combat_trait.condition.first_round"
                    : "label.pointblankevents.combat_trait.condition.not_first_round")
                    .m_130940_(ChatFormatting.AQUA));
        }
        if (conditions.lastRound() != null) {
            values.add(Component.m_237115_(conditions.lastRound()
                    ? "label.pointblankevents.combat_trait.condition.last_round"
                    : "label.pointblankevents.combat_trait.condition.not_last_round")
                    .m_130940_(ChatFormatting.AQUA));
        }
        if (conditions.minRepeatIndex() != null) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.min_repeat",
                    conditions.minRepeatIndex()).m_130940_(ChatFormatting.AQUA));
        }
        if (conditions.maxRepeatIndex() != null) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.max_repeat",
                    conditions.maxRepeatIndex()).m_130940_(ChatFormatting.AQUA));
        }
        // describeRange prefers an equals value, and a variable condition with no bounds at all
        // reads any value.
        for (PBEventCombatRules.VariableCondition variable : conditions.variables()) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.variable",
                            scopeName(variable.variable().scope()), humanize(variable.variable().name()),
                            describeRange(variable.min(), variable.max(), variable.equals()))
                    .m_130940_(ChatFormatting.AQUA));
        }
        // A resource condition with neither bound adds nothing.
        for (PBEventCombatRules.ResourceCondition resource : conditions.resources()) {
            if (resource.min() == null && resource.max() == null) continue;
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.resource",
                            poolName(resource.pool()), describeRange(resource.min(), resource.max(), null))
                    .m_130940_(ChatFormatting.AQUA));
        }

        // Health and ammo fractions are stored between 0 and 1 and shown as percentages, so 0.35
        // reads 35.
        final PBEventCombatRules.PlayerConditions player = conditions.player();
        if (player.minHealthFraction() != null) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.min_health",
                    number(player.minHealthFraction().doubleValue() * 100.0D)).m_130940_(ChatFormatting.AQUA));
        }
        if (player.maxHealthFraction() != null) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.max_health",
                    number(player.maxHealthFraction().doubleValue() * 100.0D)).m_130940_(ChatFormatting.AQUA));
        }
        // Absorption is only mentioned when a health bound exists for it to affect.
        if (player.includeAbsorption() && (player.minHealthFraction() != null || player.maxHealthFraction() != null)) {
            values.add(condition("includes_absorption"));
        }
        if (player.crouching() != null) {
            values.add(condition(player.crouching() ? "crouching" : "not_crouching"));
        }
        if (player.sprinting() != null) {
            values.add(condition(player.sprinting() ? "sprinting" : "not_sprinting"));
        }
        if (player.airborne() != null) {
            values.add(condition(player.airborne() ? "airborne" : "grounded"));
        }
        if (player.moving() != null) {
            values.add(condition(player.moving() ? "moving" : "stationary"));
        }
        if (player.minMovingTicks() != null) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.moving_time",
                    ticks(player.minMovingTicks().longValue())).m_130940_(ChatFormatting.AQUA));
        }
        if (player.minStationaryTicks() != null) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.stationary_time",
                    ticks(player.minStationaryTicks().longValue())).m_130940_(ChatFormatting.AQUA));
        }
        if (player.minAirborneTicks() != null) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.airborne_time",
                    ticks(player.minAirborneTicks().longValue())).m_130940_(ChatFormatting.AQUA));
        }
        if (player.minAmmoFraction() != null) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.min_ammo_fraction",
                    number(player.minAmmoFraction().doubleValue() * 100.0D)).m_130940_(ChatFormatting.AQUA));
        }
        if (player.maxAmmoFraction() != null) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.max_ammo_fraction",
                    number(player.maxAmmoFraction().doubleValue() * 100.0D)).m_130940_(ChatFormatting.AQUA));
        }
        if (player.fullMagazine() != null) {
            values.add(condition(player.fullMagazine() ? "full_magazine" : "not_full_magazine"));
        }
        if (player.emptyMagazine() != null) {
            values.add(condition(player.emptyMagazine() ? "empty_magazine" : "not_empty_magazine"));
        }
        if (!player.fireModes().isEmpty()) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.fire_mode",
                    joinNames(player.fireModes())).m_130940_(ChatFormatting.AQUA));
        }
        if (!player.fireModeTypes().isEmpty()) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.fire_mode_type",
                    joinNames(player.fireModeTypes())).m_130940_(ChatFormatting.AQUA));
        }
        if (player.minHeldTicks() != null) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.min_held",
                    ticks(player.minHeldTicks().longValue())).m_130940_(ChatFormatting.AQUA));
        }
        if (player.maxHeldTicks() != null) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.max_held",
                    ticks(player.maxHeldTicks().longValue())).m_130940_(ChatFormatting.AQUA));
        }
        if (player.minContinuousFireTicks() != null) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.min_continuous_fire",
                    ticks(player.minContinuousFireTicks().longValue())).m_130940_(ChatFormatting.AQUA));
        }
        if (player.maxContinuousFireTicks() != null) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.max_continuous_fire",
                    ticks(player.maxContinuousFireTicks().longValue())).m_130940_(ChatFormatting.AQUA));
        }
        if (player.minStowedTicks() != null) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.min_stowed",
                    ticks(player.minStowedTicks().longValue())).m_130940_(ChatFormatting.AQUA));
        }
        if (player.maxStowedTicks() != null) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.max_stowed",
                    ticks(player.maxStowedTicks().longValue())).m_130940_(ChatFormatting.AQUA));
        }
        // One of three phrasings is picked by which bounds exist; the radius shown is the
        // effective one from the player conditions, not necessarily a declared value.
        if (player.minNearbyEnemies() != null || player.maxNearbyEnemies() != null) {
            final String radius = number(player.effectiveNearbyRadius());
            if (player.minNearbyEnemies() != null && player.maxNearbyEnemies() != null) {
                values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.nearby_between",
                                player.minNearbyEnemies(), player.maxNearbyEnemies(), radius)
                        .m_130940_(ChatFormatting.AQUA));
            } else if (player.minNearbyEnemies() != null) {
                values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.nearby_min",
                        player.minNearbyEnemies(), radius).m_130940_(ChatFormatting.AQUA));
            } else {
                values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.nearby_max",
                        player.maxNearbyEnemies(), radius).m_130940_(ChatFormatting.AQUA));
            }
        }
        // Each timer signal may add a minimum line, a maximum line, or both.
        for (Map.Entry<PBEventCombatRules.TimerSignal, PBEventCombatRules.TimerRange> timer
                : player.timers().entrySet()) {
            final Component signal = Component.m_237115_("label.pointblankevents.combat_trait.timer."
                    + timer.getKey().name().toLowerCase(Locale.ROOT));
            if (timer.getValue().min() != null) {
                values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.min_timer",
                        ticks(timer.getValue().min().longValue()), signal).m_130940_(ChatFormatting.AQUA));
            }
            if (timer.getValue().max() != null) {
                values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.max_timer",
                        ticks(timer.getValue().max().longValue()), signal).m_130940_(ChatFormatting.AQUA));
            }
        }

        final PBEventCombatRules.TargetConditions target = conditions.target();
        if (!target.targetTypes().isEmpty()) {
            // The empty prefix shows entity type ids exactly as written.
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.target_types",
                    joinIds(target.targetTypes(), "")).m_130940_(ChatFormatting.AQUA));
        }
        if (!target.excludedTargetTypes().isEmpty()) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.excluded_target_types",
                    joinIds(target.excludedTargetTypes(), "")).m_130940_(ChatFormatting.AQUA));
        }
        if (!target.targetBuckets().isEmpty()) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.target_buckets",
                    describeSelection(target.targetBuckets())).m_130940_(ChatFormatting.AQUA));
        }
        if (target.minHealthFraction() != null) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.min_target_health",
                    number(target.minHealthFraction().doubleValue() * 100.0D)).m_130940_(ChatFormatting.AQUA));
        }
        if (target.maxHealthFraction() != null) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.max_target_health",
                    number(target.maxHealthFraction().doubleValue() * 100.0D)).m_130940_(ChatFormatting.AQUA));
        }
        if (target.minArmor() != null) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.min_target_armor",
                    number(target.minArmor().doubleValue())).m_130940_(ChatFormatting.AQUA));
        }
        if (target.maxArmor() != null) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.max_target_armor",
                    number(target.maxArmor().doubleValue())).m_130940_(ChatFormatting.AQUA));
        }
        // Each optional target flag adds its true or false phrase only when declared.
        addBooleanCondition(values, target.wearingArmor(), "target_armored", "target_unarmored");
        addBooleanCondition(values, target.onFire(), "target_on_fire", "target_not_on_fire");
        addBooleanCondition(values, target.frozen(), "target_frozen", "target_not_frozen");
        addBooleanCondition(values, target.wet(), "target_wet", "target_dry");
        addBooleanCondition(values, target.airborne(), "target_airborne", "target_grounded");
        addBooleanCondition(values, target.blocking(), "target_blocking", "target_not_blocking");
        addBooleanCondition(values, target.aggressive(), "target_aggressive", "target_not_aggressive");
        addBooleanCondition(values, target.targetingShooter(), "target_targeting_shooter",
                "target_not_targeting_shooter");
        if (!target.effects().isEmpty()) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.target_effects",
                    describeSelection(target.effects())).m_130940_(ChatFormatting.AQUA));
        }
        addGeometryConditions(values, target.geometry());
        addWorldConditions(values, conditions.world());

        // Example: min 3 without a max reads 3+, and min 3 with max 5 reads 3-5. For distinct
        // targets and same-target streaks, a max without a min starts at 0, so a max of 4 alone
        // reads 0-4.
        for (PBEventCombatRules.EventWindow window : conditions.eventWindows()) {
            final String count = window.maxCount() == null
                    ? window.minCount() + "+"
                    : window.minCount() + "-" + window.maxCount();
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.event_window",
                            window.event().name().toLowerCase(Locale.ROOT), count, ticks(window.withinTicks()),
                            window.scope().name().toLowerCase(Locale.ROOT))
                    .m_130940_(ChatFormatting.AQUA));
            if (window.minDistinctTargets() != null || window.maxDistinctTargets() != null) {
                final String distinct = window.maxDistinctTargets() == null
                        ? window.minDistinctTargets() + "+"
                        : String.valueOf(window.minDistinctTargets() == null ? "0" : window.minDistinctTargets())
                                + "-" + window.maxDistinctTargets();
                values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.distinct_target_window",
                        distinct).m_130940_(ChatFormatting.AQUA));
            }
            if (window.minSameTargetStreak() != null || window.maxSameTargetStreak() != null) {
                final String streak = window.maxSameTargetStreak() == null
                        ? window.minSameTargetStreak() + "+"
                        : String.valueOf(window.minSameTargetStreak() == null ? "0" : window.minSameTargetStreak())
                                + "-" + window.maxSameTargetStreak();
                values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.same_target_streak",
                        streak).m_130940_(ChatFormatting.AQUA));
            }
            // A window that leaves out the current event says so explicitly.
            if (!window.includeCurrent()) {
                values.add(condition("excluding_current_event"));
            }
        }
        // An always-on chance adds nothing. With no luck scaling the fixed form is used; both keys
        // receive base, per-luck, min and max as percentages, so a base of 0.15 reads 15.
        if (rule != null && !rule.chance().isAlways()) {
            values.add(Component.m_237110_(rule.chance().perLuck() == 0.0D
                                    ? "label.pointblankevents.combat_trait.condition.chance_fixed"
                                    : "label.pointblankevents.combat_trait.condition.chance",
                            number(rule.chance().base() * 100.0D), number(rule.chance().perLuck() * 100.0D),
                            number(rule.chance().min() * 100.0D), number(rule.chance().max() * 100.0D))
                    .m_130940_(ChatFormatting.AQUA));
        }
        // A cooldown of zero or less adds no line.
        if (rule != null && rule.cooldownTicks() > 0) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.cooldown",
                    ticks(rule.cooldownTicks())).m_130940_(ChatFormatting.AQUA));
        }
        if (conditions.emptyBeforeReload() != null) {
            values.add(condition(conditions.emptyBeforeReload() ? "empty_reload" : "tactical_reload"));
        }
        if (conditions.minDistance() != null) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.min_distance",
                    number(conditions.minDistance().doubleValue())).m_130940_(ChatFormatting.AQUA));
        }
        if (conditions.maxDistance() != null) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.max_distance",
                    number(conditions.maxDistance().doubleValue())).m_130940_(ChatFormatting.AQUA));
        }
        if (conditions.ricochetMode() != null) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.ricochet_mode",
                            conditions.ricochetMode().name().toLowerCase(Locale.ROOT))
                    .m_130940_(ChatFormatting.AQUA));
        }
        if (conditions.originalHitType() != null) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.original_hit_type",
                            conditions.originalHitType().name().toLowerCase(Locale.ROOT))
                    .m_130940_(ChatFormatting.AQUA));
        }
        if (conditions.minPenetrationDistance() != null) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.min_penetration_distance",
                    number(conditions.minPenetrationDistance().doubleValue())).m_130940_(ChatFormatting.AQUA));
        }
        if (conditions.maxPenetrationDistance() != null) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.max_penetration_distance",
                    number(conditions.maxPenetrationDistance().doubleValue())).m_130940_(ChatFormatting.AQUA));
        }
        if (!conditions.penetratedBlocks().isEmpty()) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.penetrated_blocks",
                    describeSelection(conditions.penetratedBlocks())).m_130940_(ChatFormatting.AQUA));
        }

        // Each damage range adds a line per bound present, keyed by the stage it reads.
        final PBEventCombatRules.DamageConditions damage = conditions.damage();
        addDamageRange(values, damage.raw(), "raw_damage");
        addDamageRange(values, damage.preMitigation(), "pre_mitigation_damage");
        addDamageRange(values, damage.postMitigation(), "post_mitigation_damage");
        addDamageRange(values, damage.mitigated(), "mitigated_damage");
        addDamageRange(values, damage.overkill(), "overkill_damage");
        addDamageRange(values, damage.projectedHealth(), "projected_health");
        // Projected health fraction goes through addPercentRange, so 0.25 reads 25.
        addPercentRange(values, damage.projectedHealthFraction(), "projected_health_fraction");
        if (!damage.damageTypes().isEmpty()) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.damage_types",
                    describeSelection(damage.damageTypes())).m_130940_(ChatFormatting.AQUA));
        }
        if (conditions.headshot() != null) {
            values.add(condition(conditions.headshot() ? "headshot" : "bodyshot"));
        }
        if (conditions.hitRegion() != null) {
            values.add(condition("region_" + conditions.hitRegion().name().toLowerCase(Locale.ROOT)));
        }
        if (conditions.critical() != null) {
            values.add(condition(conditions.critical() ? "critical" : "noncritical"));
        }
        if (conditions.hit() != null) {
            values.add(condition(conditions.hit() ? "hit" : "no_hit"));
        }
        if (conditions.miss() != null) {
            values.add(condition(conditions.miss() ? "miss" : "no_miss"));
        }
        if (conditions.minStacks() != null) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.min_stacks",
                    conditions.minStacks()).m_130940_(ChatFormatting.AQUA));
        }
        if (conditions.maxStacks() != null) {
            values.add(Component.m_237110_("label.pointblankevents.combat_trait.condition.max_stacks",
                    conditions.maxStacks()).m_130940_(ChatFormatting.AQUA));
        }
        // Members are described without the rule, so rule-level gates are not repeated inside
        // groups. Members that describe to nothing are dropped, a group with no remaining members
        // adds nothing, and the rest are joined with slashes inside the group's all, any or none
        // phrase.
        for (PBEventCombatRules.ConditionGroup group : conditions.groups()) {
            final List<Component> members = new ArrayList<>(group.members().size());
            for (PBEventCombatRules.Conditions member : group.members()) {
                final Component described = buildConditionClause(member, null);
                if (described != null) members.add(described);
            }
            if (members.isEmpty()) continue;
            final String key = switch (group.kind()) {
                case ALL_OF -> "label.pointblankevents.combat_trait.condition.all_of";
                case ANY_OF -> "label.pointblankevents.combat_trait.condition.any_of";
                case NONE_OF -> "label.pointblankevents.combat_trait.condition.none_of";
            };
            values.add(Component.m_237110_(key, joinAlternatives(members)).m_130940_(ChatFormatting.AQUA));
        }
        // A rule with no condition of any kind returns null, which lets buildEffectLine leave a
        // passive trigger unnamed.
        if (values.isEmpty()) return null;
        return joinConditions(values);
    }

    /// Joins the described members of a condition group with slashes.
    @NotNull
    private static Component joinAlternatives(@NotNull List<Component> members) {
        // Example: three members read A / B / C, separators in dark aqua.
        final MutableComponent joined = Component.m_237119_();
        for (int i = 0; i < members.size(); i++) {
            if (i > 0) joined.m_7220_(Component.m_237113_(" / ").m_130940_(ChatFormatting.DARK_AQUA));
            joined.m_7220_(members.get(i));
        }
        return joined;
    }

    /// The signals that reset a rule, or null when there is none to show. Death resets
    /// are only listed for the technical audience.
    @Nullable
    private static Component buildResetLine(@NotNull Set<PBEventCombatRules.ResetSignal> resetOn,
                                            @NotNull DetailMode mode) {
        // In PLAYER mode a rule whose only reset is death gets no reset line.
        final List<Component> values = new ArrayList<>();
        for (PBEventCombatRules.ResetSignal signal : resetOn) {
            if (mode == DetailMode.PLAYER && signal == PBEventCombatRules.ResetSignal.DEATH) continue;
            values.add(Component.m_237115_("label.pointblankevents.combat_trait.reset."
                            + signal.name().toLowerCase(Locale.ROOT))
                    .m_130940_(CombatTraitTextRole.RESET.color()));
        }
        if (values.isEmpty()) return null;
        // The two leading spaces indent the reset line under the effect line that comes before it.
        return Component.m_237113_("  " + CombatTraitTextRole.RESET.glyph() + " ")
                .m_130940_(CombatTraitTextRole.RESET.color())
                .m_7220_(Component.m_237115_("label.pointblankevents.combat_trait.resets")
                        .m_130940_(CombatTraitTextRole.RESET.color()))
                .m_7220_(join(values));
    }

    /// A note that the trait keeps permanent records, or null when no rule writes one.
    @Nullable
    private static Component buildPersistenceLine(@NotNull List<PBEventCombatRules.Rule> rules) {
        // Scans every rule's variable changes for the PERMANENT scope; a single one is enough for
        // the note.
        boolean permanent = false;
        for (PBEventCombatRules.Rule rule : rules) {
            for (PBEventCombatRules.VariableMutation mutation : rule.effect().variables()) {
                if (mutation.variable().scope() == PBEventCombatRules.VariableScope.PERMANENT) {
                    permanent = true;
                    break;
                }
            }
        }
        if (!permanent) return null;
        return Component.m_237113_(CombatTraitTextRole.PERSISTENT.glyph() + " ")
                .m_130940_(CombatTraitTextRole.PERSISTENT.color())
                .m_7220_(Component.m_237115_("label.pointblankevents.combat_trait.persists")
                        .m_130940_(CombatTraitTextRole.PERSISTENT.color()));
    }

    @NotNull
    private static Component condition(@NotNull String key) {
        // Shared helper for condition phrases with no arguments; all use the requirement colour.
        return Component.m_237115_("label.pointblankevents.combat_trait.condition." + key)
                .m_130940_(CombatTraitTextRole.REQUIREMENT.color());
    }

    /// One player-facing phrase for an optional boolean, added only when it is present.
    private static void addBooleanCondition(@NotNull List<Component> values, @Nullable Boolean declared,
                                            @NotNull String trueKey, @NotNull String falseKey) {
        // A null flag means the condition was not declared and adds nothing.
        if (declared != null) values.add(condition(declared ? trueKey : falseKey));
    }

    /// Names each geometry bound that is present. A facing angle of exactly 120 degrees
    /// reads as being behind the target.
    private static void addGeometryConditions(
            @NotNull List<Component> values, @NotNull PBEventCombatRules.GeometryConditions geometry) {
        // isAny means no geometry bound is set, so nothing is added.
        if (geometry.isAny()) return;
        final Double minFacing = geometry.minFacingAngle();
        final Double maxFacing = geometry.maxFacingAngle();
        if (minFacing != null) {
            values.add(minFacing == PBEventCombatRules.GeometryConditions.BEHIND_ANGLE
                    ? condition("behind_target")
                    : Component.m_237110_(
                    "label.pointblankevents.combat_trait.condition.min_facing_angle",
                    number(minFacing)).m_130940_(CombatTraitTextRole.REQUIREMENT.color()));
        }
        if (maxFacing != null) {
            values.add(maxFacing == PBEventCombatRules.GeometryConditions.BEHIND_ANGLE
                    ? condition("not_behind_target")
                    : Component.m_237110_(
                    "label.pointblankevents.combat_trait.condition.max_facing_angle",
                    number(maxFacing)).m_130940_(CombatTraitTextRole.REQUIREMENT.color()));
        }
        if (geometry.minElevationDelta() != null) {
            values.add(Component.m_237110_(
                    "label.pointblankevents.combat_trait.condition.min_elevation",
                    number(geometry.minElevationDelta())).m_130940_(CombatTraitTextRole.REQUIREMENT.color()));
        }
        if (geometry.maxElevationDelta() != null) {
            values.add(Component.m_237110_(
                    "label.pointblankevents.combat_trait.condition.max_elevation",
                    number(geometry.maxElevationDelta())).m_130940_(CombatTraitTextRole.REQUIREMENT.color()));
        }
        // Speeds are multiplied by 20, the same ticks-per-second factor ticks() divides by, so a
        // per-tick value of 0.25 reads 5.
        if (geometry.minSpeed() != null) {
            values.add(Component.m_237110_(
                    "label.pointblankevents.combat_trait.condition.min_target_speed",
                    number(geometry.minSpeed() * 20.0D)).m_130940_(CombatTraitTextRole.REQUIREMENT.color()));
        }
        if (geometry.maxSpeed() != null) {
            values.add(Component.m_237110_(
                    "label.pointblankevents.combat_trait.condition.max_target_speed",
                    number(geometry.maxSpeed() * 20.0D)).m_130940_(CombatTraitTextRole.REQUIREMENT.color()));
        }
    }

    /// Names each world condition that is present.
    private static void addWorldConditions(
            @NotNull List<Component> values, @NotNull PBEventCombatRules.WorldConditions world) {
        // isAny means no world condition is set, so nothing is added.
        if (world.isAny()) return;
        if (world.timeOfDay() != null) {
            values.add(condition("world_time_" + world.timeOfDay().name().toLowerCase(Locale.ROOT)));
        }
        if (world.weather() != null) {
            values.add(condition("world_weather_" + world.weather().name().toLowerCase(Locale.ROOT)));
        }
        if (world.minLightLevel() != null) {
            values.add(Component.m_237110_(
                    "label.pointblankevents.combat_trait.condition.world_light_min",
                    world.minLightLevel()).m_130940_(CombatTraitTextRole.REQUIREMENT.color()));
        }
        if (world.maxLightLevel() != null) {
            values.add(Component.m_237110_(
                    "label.pointblankevents.combat_trait.condition.world_light_max",
                    world.maxLightLevel()).m_130940_(CombatTraitTextRole.REQUIREMENT.color()));
        }
        addBooleanCondition(values, world.skyVisible(),
                "world_sky_visible", "world_sky_hidden");
        if (world.minY() != null) {
            values.add(Component.m_237110_(
                    "label.pointblankevents.combat_trait.condition.world_min_y",
                    number(world.minY())).m_130940_(CombatTraitTextRole.REQUIREMENT.color()));
        }
        if (world.maxY() != null) {
            values.add(Component.m_237110_(
                    "label.pointblankevents.combat_trait.condition.world_max_y",
                    number(world.maxY())).m_130940_(CombatTraitTextRole.REQUIREMENT.color()));
        }
        if (!world.dimensions().isEmpty()) {
            values.add(Component.m_237110_(
                    "label.pointblankevents.combat_trait.condition.world_dimensions",
                    describeSelection(world.dimensions())).m_130940_(CombatTraitTextRole.REQUIREMENT.color()));
        }
        if (!world.biomes().isEmpty()) {
            values.add(Component.m_237110_(
                    "label.pointblankevents.combat_trait.condition.world_biomes",
                    describeSelection(world.biomes())).m_130940_(CombatTraitTextRole.REQUIREMENT.color()));
        }
    }

    /// Adds a line for each bound of the range that is set.
    private static void addDamageRange(@NotNull List<Component> values,
                                                    @NotNull PBEventCombatRules.DamageRange range,
                                                    @NotNull String key) {
        // Keys are built as min_<key> and max_<key>, so raw_damage gives condition.min_raw_damage
        // and condition.max_raw_damage.
        if (range.min() != null) {
            values.add(Component.m_237110_(
                            "label.pointblankevents.combat_trait.condition.min_" + key,
                            number(range.min()))
                    .m_130940_(ChatFormatting.AQUA));
        }
        if (range.max() != null) {
            values.add(Component.m_237110_(
                            "label.pointblankevents.combat_trait.condition.max_" + key,
                            number(range.max()))
                    .m_130940_(ChatFormatting.AQUA));
        }
    }

    /// Like [#addDamageRange], but shows the stored fractions as percentages.
    private static void addPercentRange(@NotNull List<Component> values,
                                                     @NotNull PBEventCombatRules.DamageRange range,
                                                     @NotNull String key) {
        // Example: a max of 0.25 reads 25.
        if (range.min() != null) {
            values.add(Component.m_237110_(
                            "label.pointblankevents.combat_trait.condition.min_" + key,
                            number(range.min() * 100.0D))
                    .m_130940_(ChatFormatting.AQUA));
        }
        if (range.max() != null) {
            values.add(Component.m_237110_(
                            "label.pointblankevents.combat_trait.condition.max_" + key,
                            number(range.max() * 100.0D))
                    .m_130940_(ChatFormatting.AQUA));
        }
    }

    /// Player-facing selector summary for the all-of, any-of, and none-of fields.
    @NotNull
    private static String describeSelection(
            @NotNull PBEventCombatRules.ResourceSelection selection) {
        // Every id gets the # prefix, so all entries read as tags; parts are joined with
        // semicolons, as in all of #a, #b; none of #c.
        final List<String> parts = new ArrayList<>();
        if (!selection.allOf().isEmpty()) {
            parts.add("all of " + joinIds(selection.allOf(), "#"));
        }
        if (!selection.anyOf().isEmpty()) {
            parts.add("any of " + joinIds(selection.anyOf(), "#"));
        }
        if (!selection.noneOf().isEmpty()) {
            parts.add("none of " + joinIds(selection.noneOf(), "#"));
        }
        return String.join("; ", parts);
    }

    @NotNull
    private static String describeSelection(
            @NotNull PBEventCombatRules.ReferenceSelection selection) {
        // Only references flagged as tags get the # prefix, so a mix reads like any of
        // minecraft:zombie, #minecraft:raiders.
        final List<String> parts = new ArrayList<>();
        if (!selection.allOf().isEmpty()) {
            parts.add("all of " + joinReferences(selection.allOf()));
        }
        if (!selection.anyOf().isEmpty()) {
            parts.add("any of " + joinReferences(selection.anyOf()));
        }
        if (!selection.noneOf().isEmpty()) {
            parts.add("none of " + joinReferences(selection.noneOf()));
        }
        return String.join("; ", parts);
    }

    @NotNull
    private static String joinIds(@NotNull List<ResourceLocation> ids, @NotNull String prefix) {
        // Each id is written in full after the prefix and the entries are joined with commas.
        return ids.stream().map(id -> prefix + id).collect(Collectors.joining(", "));
    }

    @NotNull
    private static String joinReferences(
            @NotNull List<PBEventCombatRules.RegistryReference> references) {
        return references.stream()
                .map(reference -> (reference.tag() ? "#" : "") + reference.id())
                .collect(Collectors.joining(", "));
    }

    /// Joins effect parts with a bullet separator.
    @NotNull
    private static Component join(@NotNull List<Component> values) {
        // Example: three effects read A • B • C, separators in dark gray.
        final MutableComponent joined = Component.m_237119_();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) joined.m_7220_(Component.m_237113_(" • ").m_130940_(ChatFormatting.DARK_GRAY));
            joined.m_7220_(values.get(i));
        }
        return joined;
    }

    /// Joins conditions as prose — "Airborne and Crouching" — so the list
    /// reads as what the player must do rather than as a column of switches.
    @NotNull
    private static Component joinConditions(@NotNull List<Component> values) {
        // The last connector uses the and key and every earlier one the separator key, so two
        // values read A and B, and three get the separator between the first two. The connectors
        // carry no style of their own.
        final MutableComponent joined = Component.m_237119_();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) joined.m_7220_(Component.m_237115_(i == values.size() - 1
                    ? "label.pointblankevents.combat_trait.condition.and"
                    : "label.pointblankevents.combat_trait.condition.separator"));
            joined.m_7220_(values.get(i));
        }
        return joined;
    }

    /// Ticks as seconds, with at most one decimal.
    @NotNull
    private static String ticks(long durationTicks) {
        // Example: 30 ticks read 1.5s and 40 ticks read 2s.
        return number(durationTicks / 20.0D) + "s";
    }

    /// Joins snake_case names as capitalised words, the last one after "or".
    @NotNull
    private static String joinNames(@NotNull List<String> names) {
        // Example: [semi_auto, burst] gives Semi Auto or Burst, and three names give A, B or C.
        // Empty segments from doubled underscores are skipped, and letters after the first keep
        // their case.
        final StringBuilder joined = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) joined.append(i == names.size() - 1 ? " or " : ", ");
            for (String word : names.get(i).split("_")) {
                if (word.isEmpty()) continue;
                if (joined.length() > 0 && joined.charAt(joined.length() - 1) != ' ') joined.append(' ');
                joined.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return joined.toString();
    }

    /// Snake case to spoken words, with only the first letter capitalised.
    @NotNull
    private static String humanize(@NotNull String snake) {
        // Unlike joinNames, the whole string is lower-cased first, so BLOOD_RAGE becomes Blood
        // rage.
        final String normalized = snake.toLowerCase(Locale.ROOT).replace('_', ' ');
        return normalized.isEmpty()
                ? normalized
                : Character.toUpperCase(normalized.charAt(0)) + normalized.substring(1);
    }

    /// A bare snake_case name reads with spaces; any other source text is shown
    /// exactly as written.
    @NotNull
    private static String readable(@NotNull String name) {
        // kill_count reads kill count; text such as kills * 2 or KillCount fails the pattern and
        // is returned unchanged.
        if (!BARE_NAME.matcher(name).matches()) return name;
        return name.replace('_', ' ');
    }

    /// The scope word shown for a variable.
    @NotNull
    private static String scopeName(@NotNull PBEventCombatRules.VariableScope scope) {
        // MAGAZINE reads magazine; every other scope, PERMANENT included, reads item.
        return scope == PBEventCombatRules.VariableScope.MAGAZINE ? "magazine" : "item";
    }

    /// The last segment of a resource location path, cased the way the rest of the card
    /// names things. `pointblankevents:blood` is shown as "Blood".
    @NotNull
    private static String poolName(@NotNull ResourceLocation pool) {
        // With no slash, lastIndexOf gives -1 and the whole path is used.
        final String path = pool.m_135815_();
        final int separator = path.lastIndexOf('/');
        return humanize(separator < 0 ? path : path.substring(separator + 1));
    }

    @NotNull
    private static String describeRange(@Nullable Double min, @Nullable Double max, @Nullable Double equals) {
        // An equals value wins over bounds. Both bounds give an en-dash range such as 2–5, and no
        // bounds read any value.
        if (equals != null) return "= " + number(equals);
        if (min != null && max != null) return number(min) + "–" + number(max);
        if (min != null) return "≥ " + number(min);
        if (max != null) return "≤ " + number(max);
        return "any value";
    }

    @NotNull
    private static String signedPercent(double value) {
        // Zero counts as non-negative, so it reads +0%.
        return (value >= 0.0D ? "+" : "") + number(value) + "%";
    }

    /**
     * A flat signed amount for values that are not percentages.
     */
    @NotNull
    private static String signedNumber(double value) {
        // Same sign rule as signedPercent without the percent sign, so -1.5 reads -1.5 and 0 reads
        // +0.
        return (value >= 0.0D ? "+" : "") + number(value);
    }

    @NotNull
    private static String number(double value) {
        // Values within 0.001 of a whole number print without decimals, so 3.0004 reads 3 and
        // 12.34 reads 12.3; the root locale keeps the decimal point a dot.
        return String.format(Locale.ROOT, Math.abs(value - Math.rint(value)) < 0.001D ? "%.0f" : "%.1f", value);
    }

    /**
     * Counts, after load, how many attribute, mob effect, and sound references the loaded
     * rules hold and how many of them did not resolve. Unresolved ones do nothing at
     * runtime; each is named in its own earlier warning, and this sums them up.
     */
    private static void resolveLoadedReferences() {
        // Index 0 counts attribute effects, 1 mob effect grants and 2 sound cues, across every
        // rule of every loaded trait.
        int rules = 0;
        final int[] seen = new int[3];
        final int[] unresolved = new int[3];
        for (TraitDefinition trait : traits.values()) {
            rules += trait.rules().size();
            for (PBEventCombatRules.Rule rule : trait.rules()) {
                for (PBEventCombatRules.AttributeEffect effect : rule.effect().attributes()) {
                    seen[0]++;
                    if (effect.attribute() == null) unresolved[0]++;
                }
                for (PBEventCombatRules.MobEffectGrant effect : rule.effect().mobEffects()) {
                    seen[1]++;
                    if (effect.effect() == null) unresolved[1]++;
                }
                for (PBEventCombatRules.SoundCue sound : rule.effect().sounds().values()) {
                    seen[2]++;
                    if (sound.sound() == null) unresolved[2]++;
                }
            }
        }
        LOGGER.info("[PBEventCombatTraits] Resolved {} rule(s): {} attribute effect(s), {} mob effect(s), {} sound cue(s)",
                rules, seen[0], seen[1], seen[2]);

        // The summary warning appears only when at least one reference did not resolve.
        final int total = unresolved[0] + unresolved[1] + unresolved[2];
        if (total > 0) {
            LOGGER.warn("[PBEventCombatTraits] {} reference(s) could not be resolved and will do nothing: {} attribute(s), {} mob effect(s), {} sound(s). Each is named in a warning above.",
                    total, unresolved[0], unresolved[1], unresolved[2]);
        }
    }

    @Nullable
    private static Binding parseBinding(@NotNull ResourceLocation source, @NotNull JsonElement root) {
        // A non-object binding is rejected outright; nothing in it is read.
        if (!root.isJsonObject()) {
            LOGGER.warn("[{}] combat binding must be an object", source);
            return null;
        }
        final JsonObject json = root.getAsJsonObject();
        // When targets is an object, items and tags are read from it, otherwise from the root;
        // traits is always read from the root.
        final JsonObject targets = json.has("targets") && json.get("targets").isJsonObject()
                ? json.getAsJsonObject("targets") : json;
        // Sets remove repeated items and tags while keeping declared order.
        final Set<ResourceLocation> items = new LinkedHashSet<>(parseIds(targets.get("items"), source.toString(), "items"));
        final Set<ResourceLocation> tags = new LinkedHashSet<>(parseIds(targets.get("tags"), source.toString(), "tags"));
        final List<ResourceLocation> references = List.copyOf(new LinkedHashSet<>(
                parseIds(json.get("traits"), source.toString(), "traits")));
        // && binds before ||, so this rejects a binding with neither items nor tags, or one with
        // no traits.
        if (items.isEmpty() && tags.isEmpty() || references.isEmpty()) {
            LOGGER.warn("[{}] combat binding requires at least one target and one trait", source);
            return null;
        }
        // Limits are checked after duplicates are removed, and exceeding any of them rejects the
        // whole binding rather than truncating it.
        if (items.size() > MAX_SYNCED_TARGETS_PER_BINDING || tags.size() > MAX_SYNCED_TARGETS_PER_BINDING) {
            LOGGER.warn("[{}] combat binding exceeds the synchronized target limit of {} per item/tag collection",
                    source, MAX_SYNCED_TARGETS_PER_BINDING);
            return null;
        }
        if (references.size() > MAX_SYNCED_TRAITS_PER_BINDING) {
            LOGGER.warn("[{}] combat binding exceeds the synchronized trait limit of {}",
                    source, MAX_SYNCED_TRAITS_PER_BINDING);
            return null;
        }
        // The sets and list are stored as immutable copies.
        return new Binding(source, Set.copyOf(items), Set.copyOf(tags), List.copyOf(references));
    }

    @NotNull
    private static Set<ResourceLocation> references(@NotNull ItemStack stack,
                                                    @NotNull List<Binding> sourceBindings) {
        // Direct links first, then traits from each matching binding in list order; the
        // LinkedHashSet keeps each id at its first position, so link [a] and a binding [b, a] give
        // [a, b].
        if (stack.m_41619_()) return Set.of();
        final LinkedHashSet<ResourceLocation> references = new LinkedHashSet<>(
                ITEM_TRAITS.getOrDefault(stack.m_41720_(), List.of()));
        for (Binding binding : sourceBindings) {
            if (binding.matches(stack)) references.addAll(binding.traits());
        }
        return references;
    }

    @NotNull
    public static List<ResourceLocation> parseIds(@Nullable JsonElement declared,
                                                  @NotNull String owner,
                                                  @NotNull String field) {
        // A single primitive is handled like a one-element array, and objects are rejected.
        // Duplicates are kept.
        if (declared == null || declared.isJsonNull()) return List.of();
        final List<ResourceLocation> result = new ArrayList<>();
        if (declared.isJsonPrimitive()) {
            addId(declared, owner, field, result);
        } else if (declared.isJsonArray()) {
            for (JsonElement element : declared.getAsJsonArray()) addId(element, owner, field, result);
        } else {
            LOGGER.warn("[{}] '{}' must be a resource ID or array of resource IDs", owner, field);
        }
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    private static void addId(@NotNull JsonElement element,
                              @NotNull String owner,
                              @NotNull String field,
                              @NotNull Collection<ResourceLocation> out) {
        // Non-string entries and strings that do not parse are skipped with a warning, so one bad
        // entry does not drop the rest.
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            LOGGER.warn("[{}] '{}' entries must be resource IDs", owner, field);
            return;
        }
        final ResourceLocation id = ResourceLocation.m_135820_(element.getAsString());
        if (id == null) LOGGER.warn("[{}] '{}' contains invalid resource ID '{}'", owner, field, element.getAsString());
        else out.add(id);
    }

    /// A datapack-declared binding that attaches named traits to every stack whose item
    /// is listed or carries one of the listed tags. It only names traits and never
    /// declares inline rules.
    public record Binding(ResourceLocation source, Set<ResourceLocation> items,
                          Set<ResourceLocation> tags, List<ResourceLocation> traits) {
        /**
         * The exact item id is checked before any tag, and the first matching tag ends the search;
         * each tag id is wrapped in a TagKey for the registry named by Registries.f_256913_.
         */
        private boolean matches(@NotNull ItemStack stack) {
            final ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (itemId != null && items.contains(itemId)) return true;
            for (ResourceLocation tag : tags) {
                if (stack.m_204117_(TagKey.m_203882_(Registries.f_256913_, tag))) return true;
            }
            return false;
        }
    }

    /// Live definition data. Display state is computed once per reload.
    private record TraitDefinition(@NotNull List<PBEventCombatRules.Rule> rules,
                                   @NotNull TraitDisplay display,
                                   @NotNull TraitMeld meld) {}

    /// Precomputed display state carrying one styled name and both detail lists.
    public record TraitDisplay(@NotNull ResourceLocation id,
                               @NotNull Component name,
                               int color,
                               @Nullable ResourceLocation icon,
                               @Nullable Component summary,
                               @Nullable Component flavor,
                               @NotNull TraitCounterStyle counter,
                               @NotNull TraitBadgeShape shape,
                               @NotNull TraitCountdownStyle countdown,
                               int tier,
                               @NotNull TraitVignette vignette,
                               @NotNull List<Component> details,
                               @NotNull List<Component> technicalDetails) {}

    /// Badge silhouette, as a side count and whether the top edge is flat. Circle is the
    /// default.
    public enum TraitBadgeShape {
        /**
         * DIAMOND and SQUARE both have four sides and differ only by flatTop; CIRCLE has 0.
         * byOrdinal depends on this order, so inserting or reordering constants changes which
         * shape an ordinal names.
         */
        CIRCLE(0, false),
        TRIANGLE(3, false),
        DIAMOND(4, false),
        SQUARE(4, true),
        PENTAGON(5, false),
        HEXAGON(6, true),
        OCTAGON(8, true);

        private final int sides;
        private final boolean flatTop;

        TraitBadgeShape(int sides, boolean flatTop) {
            this.sides = sides;
            this.flatTop = flatTop;
        }

        public int sides() { return sides; }

        public boolean flatTop() { return flatTop; }

        @NotNull
        public static TraitBadgeShape parse(@Nullable String declared) {
            // Matching ignores case but not whitespace; callers such as displayString trim
            // beforehand.
            if (declared == null) return CIRCLE;
            for (TraitBadgeShape shape : values()) {
                if (shape.name().equalsIgnoreCase(declared)) return shape;
            }
            return CIRCLE;
        }

        @NotNull
        public static TraitBadgeShape byOrdinal(int ordinal) {
            final TraitBadgeShape[] values = values();
            // Out-of-range ordinals, negative ones included, give CIRCLE.
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : CIRCLE;
        }
    }

    /// How a trait's remaining duration is drawn. Sweep is the default.
    public enum TraitCountdownStyle {
        /**
         * byOrdinal depends on this declaration order, so new styles belong at the end.
         */
        SWEEP,
        BAR,
        FILL,
        RISE,
        PIPS,
        NONE;

        /// Case-insensitive name lookup; unknown or missing names fall back to SWEEP.
        @NotNull
        public static TraitCountdownStyle parse(@Nullable String declared) {
            if (declared == null) return SWEEP;
            for (TraitCountdownStyle style : values()) {
                if (style.name().equalsIgnoreCase(declared)) return style;
            }
            return SWEEP;
        }

        /// Out-of-range ordinals fall back to SWEEP.
        @NotNull
        public static TraitCountdownStyle byOrdinal(int ordinal) {
            final TraitCountdownStyle[] values = values();
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : SWEEP;
        }
    }

    /// Screen vignette a trait may request, by shader id. NONE draws nothing.
    public enum TraitVignette {
        /**
         * NONE uses shader id -1 and is the only constant for which isPresent is false; the others
         * carry ids 0 to 10 in declaration order.
         */
        NONE(-1),
        PULSE(0),
        EMBER(1),
        FROST(2),
        DRAIN(3),
        SURGE(4),
        VEIL(5),
        BULWARK(6),
        VENOM(7),
        SHARD(8),
        VOID(9),
        NEBULA(10);

        private final int shaderId;

        TraitVignette(int shaderId) {
            this.shaderId = shaderId;
        }

        public int shaderId() { return shaderId; }

        public boolean isPresent() { return this != NONE; }

        @NotNull
        public static TraitVignette parse(@Nullable String declared) {
            if (declared == null) return NONE;
            for (TraitVignette vignette : values()) {
                // Unlike the other display enums, this parse trims the name itself before
                // comparing.
                if (vignette.name().equalsIgnoreCase(declared.trim())) return vignette;
            }
            return NONE;
        }

        @NotNull
        public static TraitVignette byOrdinal(int ordinal) {
            final TraitVignette[] values = values();
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NONE;
        }
    }

    /// How a trait draws its running count beside the icon.
    ///
    /// Lives on the trait rather than in tooltip code because the right choice depends on
    /// what the stacks mean, not on which item carries them.
    public enum TraitCounterStyle {
        /**
         * STACKS is what parse returns for a missing or unknown name; byOrdinal depends on this
         * order.
         */
        STACKS,
        MULTIPLIER,
        NONE;

        @NotNull
        public static TraitCounterStyle parse(@Nullable String declared) {
            if (declared == null) return STACKS;
            for (TraitCounterStyle style : values()) {
                if (style.name().equalsIgnoreCase(declared)) return style;
            }
            return STACKS;
        }

        @NotNull
        public static TraitCounterStyle byOrdinal(int ordinal) {
            final TraitCounterStyle[] values = values();
            // An out-of-range ordinal gives NONE, whereas parse turns a missing or unknown name
            // into STACKS.
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NONE;
        }
    }

    /// Server catalog payload sent to clients.
    public record ClientSnapshot(@NotNull Map<ResourceLocation, TraitDisplay> displays,
                                 @NotNull List<Binding> bindings) {}
}
