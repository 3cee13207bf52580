/*
 * Turns one data-pack JSON object into an immutable gun definition and answers questions about it,
 * such as its display name, whether it is budgeted and whether it rolls. parse reads the optional
 * base item first and returns null only when that base is malformed. Every other field falls back
 * to an empty or unset value and logs a warning when it is bad, so one faulty field does not drop
 * the whole definition. The nested RollTable and RollColumn records hold the roll data.
 * RollColumn.candidates merges a column's own entries with the perk pools it names, looking them
 * up each time it is called.
 */
package org.bridatro.pointblankevents.register;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * A gun item <em>added</em> by a data pack.
 *
 * <p>A <em>column</em> of a roll table can draw from a
 * {@linkplain PBEventPerkPools perk pool} as well as from its own entries.
 */
public record GunDefinition(
        @NotNull ResourceLocation id,
        @Nullable ResourceLocation base,
        @Nullable Component name,
        @Nullable Component prefix,
        @Nullable Component suffix,
        @NotNull List<Component> lore,
        @Nullable GunRarity rarity,
        @NotNull List<PBEventItemAttributes.Grant> attributes,
        @NotNull PBEventCombatRules.VisualEffect visuals,
        @NotNull List<ResourceLocation> traits,
        @NotNull Map<String, Integer> maxPerCategory,
        @Nullable Integer capacity,
        @NotNull List<PBEventFireModes.Spec> fireModes,
        @NotNull Set<String> displacedFireModes,
        @NotNull List<RollTable> rollTables,
        @Nullable PBEventGunHeat.Profile heat) {

    /**
     * Every warning is prefixed with the definition id (the owner string), so a log line points
     * back to the file that caused it.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * All collections are stored immutably.
     */
    public GunDefinition {
        // List.copyOf, Map.copyOf and Set.copyOf throw NullPointerException on a null collection
        // or a null element, so callers must pass empty collections rather than null; parse and
        // its helpers always do.
        lore = List.copyOf(lore);
        attributes = List.copyOf(attributes);
        traits = List.copyOf(traits);
        maxPerCategory = Map.copyOf(maxPerCategory);
        fireModes = List.copyOf(fireModes);
        displacedFireModes = Set.copyOf(displacedFireModes);
        rollTables = List.copyOf(rollTables);
    }

    /**
     * The base item, if this definition names one that is registered.
     */
    @Nullable
    public Item baseItem() {
        // The containsKey check comes first so that an id with no registered item gives null here,
        // rather than whatever the registry returns for an unknown key.
        return base != null && ForgeRegistries.ITEMS.containsKey(base)
                ? ForgeRegistries.ITEMS.getValue(base)
                : null;
    }

    /**
     * Whether this definition declares no base weapon.
     */
    public boolean isAbstract() {
        return base == null;
    }

    /**
     * This weapon's display name: the declared name, or a generated one. With a
     * prefix or suffix, those wrap the declared name, or otherwise the base
     * weapon's own name.
     */
    @NotNull
    public Component resolvedName() {
        // With neither prefix nor suffix, a declared name is returned as written, and a missing
        // one falls back to the translation key built from the id.
        if (prefix == null && suffix == null) {
            return name == null ? generatedName() : name;
        }
        // The composed name is built by appending in a fixed order: prefix, then the core name,
        // then suffix. For example, a prefix "Rusty " with no declared name and a registered base
        // shows as "Rusty " followed by the base item's own name.
        MutableComponent composed = Component.m_237119_();
        if (prefix != null) {
            composed.m_7220_(prefix);
        }
        // The core falls back to the base item's name here, not to the generated key, so a prefix
        // or suffix decorates the weapon it is built on.
        composed.m_7220_(name == null ? baseGunName() : name);
        if (suffix != null) {
            composed.m_7220_(suffix);
        }
        return composed;
    }

    /**
     * Whether this weapon's name is woven from its parts rather than given whole.
     */
    public boolean composesName() {
        return prefix != null || suffix != null;
    }

    /**
     * A translatable name keyed from the id, <code>gun.&lt;namespace&gt;.&lt;path&gt;</code>.
     */
    @NotNull
    private Component generatedName() {
        // Slashes in the path become dots. For example, id mymod:rifles/ak gives the key
        // gun.mymod.rifles.ak.
        return Component.m_237115_("gun." + id.m_135827_() + "."
                + id.m_135815_().replace('/', '.'));
    }

    @NotNull
    private Component baseGunName() {
        Item item = baseItem();
        // If the base is missing or not registered, the generated key is used, so a composed name
        // always has a core.
        return item == null ? generatedName() : new ItemStack(item).m_41786_();
    }

    /**
     * Whether weapons made from this definition roll rather than come out fixed.
     */
    public boolean rolls() {
        return !rollTables.isEmpty();
    }

    /**
     * Whether weapons made from this definition are <em>budgeted</em>, that is,
     * declare a capacity cost.
     */
    public boolean budgeted() {
        return capacity != null;
    }

    // --------------------------------------------------------------------- //
    //  Parsing
    // --------------------------------------------------------------------- //

    /**
     * Parses one definition file, or returns <code>null</code> when its
     * <code>base</code> is not a readable item ID.
     */
    @Nullable
    public static GunDefinition parse(@NotNull ResourceLocation id, @NotNull JsonObject json) {
        String owner = id.toString();

        // A missing base and a JSON null base are both accepted and leave the definition abstract.
        // Only a base that is present but malformed rejects the file.
        JsonElement baseElement = json.get("base");
        ResourceLocation base = null;
        if (baseElement != null && !baseElement.isJsonNull()) {
            if (!baseElement.isJsonPrimitive() || !baseElement.getAsJsonPrimitive().isString()) {
                LOGGER.warn("[{}] gun definition 'base' must be an item ID, ignoring", owner);
                return null;
            }
            // The text is trimmed before it is read, and null comes back when it is not a readable
            // id, which is checked next.
            base = ResourceLocation.m_135820_(baseElement.getAsString().trim());
            if (base == null) {
                LOGGER.warn("[{}] gun definition has an unreadable base '{}', ignoring", owner,
                        baseElement.getAsString());
                return null;
            }
        }

        // The raw fireModes element is kept because the displaced set further down needs both the
        // parsed specs and the JSON they came from.
        JsonElement fireModesElement = json.get("fireModes");
        List<PBEventFireModes.Spec> fireModes = PBEventFireModes.parse(fireModesElement, owner);
        // A display value that is not an object is treated as an empty object, so name, prefix,
        // suffix, lore and rarity all read as absent, with no warning.
        JsonObject display = json.has("display") && json.get("display").isJsonObject()
                ? json.getAsJsonObject("display")
                : new JsonObject();
        GunRarity rarity = GunRarity.parse(stringOrNull(display, "rarity"));
        // The warning fires when the key is present but yields no rarity, and that includes a
        // non-string value. The raw JSON element is logged so the message shows the value as
        // written.
        if (display.has("rarity") && rarity == null) {
            LOGGER.warn(
                    "[{}] gun definition has an unknown rarity '{}', leaving it unset; known tiers are {}",
                    owner, display.get("rarity"), String.join(", ", GunRarity.names()));
        }

        // The component order must match the record's declaration order. Note that the visuals are
        // given the base id's path, or null for an abstract definition.
        return new GunDefinition(
                id,
                base,
                parseText(display.get("name"), owner, "display.name"),
                parseText(display.get("prefix"), owner, "display.prefix"),
                parseText(display.get("suffix"), owner, "display.suffix"),
                parseTextList(display.get("lore"), owner, "display.lore"),
                rarity,
                PBEventItemAttributes.parse(json, owner, true),
                PBEventCombatRules.parseVisuals(owner, "definition", json.get("visuals"),
                        base == null ? null : base.m_135815_()),
                PBEventCombatTraits.parseIds(json.get("traits"), owner, "traits"),
                parseCategoryLimits(json.get("maxPerCategory"), owner),
                parseCapacity(json.get("capacity"), owner),
                fireModes,
                fireModesElement == null ? Set.<String>of() : PBEventFireModes.displaced(fireModes, fireModesElement),
                parseRollTables(json.get("rollTables"), owner),
                PBEventGunHeat.parse(json, owner));
    }

    @Nullable
    private static Component parseText(@Nullable JsonElement element, @NotNull String owner,
            @NotNull String field) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        // A bare string is taken as a translation key, not as literal text. Any other shape goes
        // to the component JSON serializer.
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            return Component.m_237115_(element.getAsString());
        }
        try {
            // A malformed component makes the serializer throw. That failure is logged and turns
            // into an unset field, so it does not abort the whole parse.
            return Component.Serializer.m_130691_(element);
        } catch (RuntimeException exception) {
            LOGGER.warn("[{}] invalid {}", owner, field, exception);
            return null;
        }
    }

    @NotNull
    private static List<Component> parseTextList(@Nullable JsonElement element, @NotNull String owner,
            @NotNull String field) {
        if (element == null || element.isJsonNull()) {
            return List.of();
        }
        // A single value that is not an array is accepted as a one-line lore list.
        if (!element.isJsonArray()) {
            Component lore = parseText(element, owner, field);
            return lore == null ? List.of() : List.of(lore);
        }
        List<Component> lines = new ArrayList<>();
        for (JsonElement entry : element.getAsJsonArray()) {
            Component lore = parseText(entry, owner, field);
            // A line that fails to parse is dropped and the rest are kept, so the order of the
            // valid lines is preserved.
            if (lore != null) {
                lines.add(lore);
            }
        }
        return lines.isEmpty() ? List.of() : List.copyOf(lines);
    }

    @NotNull
    private static Map<String, Integer> parseCategoryLimits(@Nullable JsonElement element, @NotNull String owner) {
        if (element == null || element.isJsonNull()) {
            return Map.of();
        }
        if (!element.isJsonObject()) {
            LOGGER.warn("[{}] 'maxPerCategory' must be an object of category to limit, ignoring", owner);
            return Map.of();
        }
        Map<String, Integer> limits = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            // Each entry is checked on its own, so a bad entry is skipped while the valid ones are
            // still kept.
            if (!entry.getValue().isJsonPrimitive() || !entry.getValue().getAsJsonPrimitive().isNumber()) {
                LOGGER.warn("[{}] 'maxPerCategory' entry '{}' must be a number, ignoring it", owner, entry.getKey());
                continue;
            }
            int limit = entry.getValue().getAsInt();
            // A limit of 0 is kept, since only negative values are refused.
            if (limit < 0) {
                LOGGER.warn("[{}] 'maxPerCategory' entry '{}' is negative, ignoring it", owner, entry.getKey());
                continue;
            }
            // Keys are normalized before they are stored. If two keys normalize to the same
            // category, the later entry overwrites the earlier one.
            limits.put(TraitSelector.normalize(entry.getKey()), limit);
        }
        // The final copy is an immutable map, which does not keep the insertion order of the
        // LinkedHashMap.
        return limits.isEmpty() ? Map.of() : Map.copyOf(limits);
    }

    /**
     * Reads a weapon's <em>capacity</em> cost, beside its <code>maxPerCategory</code>.
     *
     * <p>A number <em>declares a weapon budgeted</em>, so 0 is a meaningful answer
     * rather than a missing one. A negative or non-numeric value leaves the weapon
     * unbudgeted.
     */
    @Nullable
    private static Integer parseCapacity(@Nullable JsonElement element, @NotNull String owner) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            LOGGER.warn("[{}] 'capacity' must be a whole number, leaving this weapon unbudgeted", owner);
            return null;
        }
        // A value of 0 is returned as 0, not null, so budgeted() reports true for a weapon whose
        // capacity costs nothing.
        int capacity = element.getAsInt();
        if (capacity < 0) {
            LOGGER.warn("[{}] 'capacity' is negative ({}), leaving this weapon unbudgeted", owner, capacity);
            return null;
        }
        return capacity;
    }

    @NotNull
    private static List<RollTable> parseRollTables(@Nullable JsonElement element, @NotNull String owner) {
        if (element == null || element.isJsonNull()) {
            return List.of();
        }
        if (!element.isJsonArray()) {
            LOGGER.warn("[{}] 'rollTables' must be an array, ignoring", owner);
            return List.of();
        }
        List<RollTable> tables = new ArrayList<>();
        int index = 0;
        for (JsonElement entry : element.getAsJsonArray()) {
            if (!entry.isJsonObject()) {
                LOGGER.warn("[{}] 'rollTables' entries must be objects, ignoring one", owner);
                continue;
            }
            JsonObject json = entry.getAsJsonObject();
            // The fallback label counts only the tables that were accepted. For example, if the
            // first entry is not an object, the second entry is labelled table0. A string id is
            // trimmed.
            String tableId = stringOrNull(json, "id") == null ? "table" + index : stringOrNull(json, "id").trim();
            // A missing or non-numeric weight defaults to 1. A weight of 0 passes the check below.
            int weight = intOr(json, "weight", 1);
            if (weight < 0) {
                LOGGER.warn("[{}] roll table '{}' has a negative weight, ignoring it", owner, tableId);
                continue;
            }
            // The column owner string carries the table label, so column warnings name their
            // table. A table is kept even when none of its columns survive, and it then has an
            // empty column list.
            List<RollColumn> columns = parseColumns(json.get("columns"), owner + " table '" + tableId + "'");
            tables.add(new RollTable(tableId, weight, columns));
            index++;
        }
        return tables.isEmpty() ? List.of() : List.copyOf(tables);
    }

    @NotNull
    private static List<RollColumn> parseColumns(@Nullable JsonElement element, @NotNull String owner) {
        if (element == null || !element.isJsonArray()) {
            LOGGER.warn("[{}] needs a 'columns' array", owner);
            return List.of();
        }
        List<RollColumn> columns = new ArrayList<>();
        int index = 0;
        for (JsonElement entry : element.getAsJsonArray()) {
            if (!entry.isJsonObject()) {
                LOGGER.warn("[{}] 'columns' entries must be objects, ignoring one", owner);
                continue;
            }
            JsonObject json = entry.getAsJsonObject();
            // Unlike table ids, a blank column id falls back to column plus the count of columns
            // accepted so far.
            String columnId = stringOrNull(json, "id") == null || stringOrNull(json, "id").isBlank()
                    ? "column" + index
                    : stringOrNull(json, "id").trim();
            String columnOwner = owner + " column '" + columnId + "'";
            List<PerkEntry> perks = PerkEntry.parseAll(json.get("entries"), columnOwner);
            List<ResourceLocation> pools = parsePools(json.get("pool"), json.get("pools"), columnOwner);
            // A column needs at least one written entry or one pool. Otherwise candidates() would
            // have nothing to pick from.
            if (perks.isEmpty() && pools.isEmpty()) {
                LOGGER.warn("[{}] has neither entries nor pools, ignoring the column", columnOwner);
                continue;
            }
            // The number of rolls is clamped to at least 1. A missing value, 0 or -3 all become 1.
            columns.add(new RollColumn(columnId, Math.max(1, intOr(json, "rolls", 1)), perks, pools));
            index++;
        }
        return columns.isEmpty() ? List.of() : List.copyOf(columns);
    }

    /**
     * Reads a column's perk-pool references from <code>pool</code> and
     * <code>pools</code>, each accepting one pool or a list; duplicates are dropped.
     */
    @NotNull
    private static List<ResourceLocation> parsePools(@Nullable JsonElement singular, @Nullable JsonElement plural,
            @NotNull String owner) {
        List<ResourceLocation> pools = new ArrayList<>();
        // pool is read before pools, and both feed the same list, so duplicates are dropped across
        // the two fields and first-seen order is kept.
        addPools(singular, owner, "pool", pools);
        addPools(plural, owner, "pools", pools);
        return pools.isEmpty() ? List.of() : List.copyOf(pools);
    }

    private static void addPools(@Nullable JsonElement element, @NotNull String owner, @NotNull String field,
            @NotNull List<ResourceLocation> into) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement entry : element.getAsJsonArray()) {
                // The recursion flattens nested arrays. Each element is checked as either another
                // array or a single id string.
                addPools(entry, owner, field, into);
            }
            return;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            ResourceLocation pool = ResourceLocation.m_135820_(element.getAsString().trim());
            if (pool == null) {
                LOGGER.warn("[{}] '{}' has an unreadable pool ID '{}'", owner, field, element.getAsString());
                return;
            }
            // A linear contains check is used to drop duplicates. That is enough for the short
            // lists a column holds.
            if (!into.contains(pool)) {
                into.add(pool);
            }
            return;
        }
        LOGGER.warn("[{}] '{}' must be a perk pool ID or an array of them", owner, field);
    }

    @Nullable
    private static String stringOrNull(@NotNull JsonObject object, @NotNull String key) {
        JsonElement element = object.get(key);
        // Non-string primitives, objects and arrays all read as absent, so callers cannot tell a
        // wrong type apart from a missing key.
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
                ? element.getAsString()
                : null;
    }

    private static int intOr(@NotNull JsonObject object, @NotNull String key, int fallback) {
        JsonElement element = object.get(key);
        // Any JSON number is accepted and converted with Gson's getAsInt. Anything else gives the
        // fallback.
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()
                ? element.getAsInt()
                : fallback;
    }

    /**
     * One weighted table of stat rolls.
     *
     * @param id      author-chosen label
     * @param weight  the table's weight
     * @param columns the columns it rolls
     */
    public record RollTable(
            @NotNull String id,
            int weight,
            @NotNull List<RollColumn> columns) {

        public RollTable {
            // The compact constructor copies the list, so a table built outside parse is immutable
            // too, and it rejects null columns.
            columns = List.copyOf(columns);
        }
    }

    /**
     * One column of rolls: how many picks it makes, and what it can pick from.
     *
     * <p>The effects it can come up with are the <em>entries</em> written in the
     * table, and the entries of any <em>pool</em> it draws from.
     *
     * @param id      author-chosen label
     * @param rolls   how many picks this column makes
     * @param entries picks written into this column
     * @param pools   perk pools this column draws from
     */
    public record RollColumn(
            @NotNull String id,
            int rolls,
            @NotNull List<PerkEntry> entries,
            @NotNull List<ResourceLocation> pools) {

        public RollColumn {
            entries = List.copyOf(entries);
            pools = List.copyOf(pools);
        }

        /**
         * The effects a roll of this column can come up with: its own, then every
         * pool's. Pools are looked up on each call.
         */
        @NotNull
        public List<PerkEntry> candidates() {
            if (pools.isEmpty()) {
                // With no pools, the column's own immutable list is returned directly, so callers
                // must not try to modify it.
                return entries;
            }
            // Each call builds a fresh list of the written entries followed by every pool's
            // entries in pool order. An entry present in both is not removed, so it can appear
            // more than once.
            List<PerkEntry> out = new ArrayList<>(entries);
            for (ResourceLocation pool : pools) {
                // Pools are resolved at call time, so changes to the registered pools after
                // parsing show up here.
                out.addAll(PBEventPerkPools.get(pool));
            }
            return out;
        }
    }
}
