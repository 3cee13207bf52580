package org.bridatro.pointblankevents.register;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Resolves the weapon-heat profile of a gun stack: how much heat each shot adds, how
 * the weapon cools, whether and how long it locks out once it overheats, and how its
 * stats bend as it heats up.
 *
 * <p>A profile stamped into the stack's {@code PBEHeat} NBT outranks everything else.
 * After it come the data-driven assignments, then the assignments the client received
 * from the server, then the programmatically registered profiles.
 *
 * <h2>The JSON shape</h2>
 * <pre>{@code
 * {
 *   "items": ["pointblank:mgl"],
 *   "heat": {
 *     "max": 400,
 *     "per_shot": 25,
 *     "cooling_multiplier": 1.0,
 *     "cooling_delay": 250,
 *     "over_heat_time": 4000,
 *     "min_rpm_mod": 1.0, "max_rpm_mod": 0.35,
 *     "min_inaccuracy": 1.0, "max_inaccuracy": 2.5,
 *     "display": { "name": "HEAT", "color": "#FF7A29" }
 *   }
 * }
 * }</pre>
 *
 * <h3>Fields</h3>
 * <ul>
 *   <li>{@code max} - the heat at which the weapon overheats; must be above zero.</li>
 *   <li>{@code per_shot} - heat added per round fired; must be above zero.</li>
 *   <li>{@code cooling_multiplier} - the cooling rate. {@code 0} never cools, so
 *       without an {@code over_heat_time} the profile is rejected - see
 *       {@link #parse}.</li>
 *   <li>{@code cooling_delay} - the delay before cooling begins, in milliseconds.</li>
 *   <li>{@code over_heat_time} - how long the weapon stays locked out once it
 *       overheats, in milliseconds. {@code 0} means it never locks out.</li>
 *   <li>{@code min_rpm_mod} / {@code max_rpm_mod} - the cold and hot shot intervals,
 *       inverted into fire-rate multipliers; both must be above zero.</li>
 *   <li>{@code min_inaccuracy} / {@code max_inaccuracy} - the cold and hot inaccuracy
 *       multipliers.</li>
 *   <li>{@code stats} - any {@link GunStat} by id, with either a number (the hot value,
 *       ramping from the stat's base) or an object with {@code cold} / {@code hot}
 *       (or {@code min} / {@code max}).</li>
 *   <li>{@code grace_shots} / {@code grace_mag_fraction} - rounds of headroom past
 *       {@code max} before the lockout, as a flat count and as a fraction of the
 *       magazine. Only honored with an {@code over_heat_time}.</li>
 *   <li>{@code display} - {@code name}, a translation key or a text component, and
 *       {@code color}, a hex string.</li>
 *   <li>{@code glow} - a boolean, or an object with {@code enabled}, {@code color},
 *       {@code intensity}, {@code scale} and {@code threshold}.</li>
 * </ul>
 *
 * <h3>Milliseconds in, ticks inside</h3>
 * {@code cooling_delay} and {@code over_heat_time} are scaled by {@link #TICKS_PER_MS}
 * into ticks on the way in.
 *
 * <h2>{@code items} and {@code tag}</h2>
 * Every entry of {@code items} and every item in {@code tag} receives the profile.
 */
public enum PBEventGunHeat
{
    /**
     * This enum has no constants. It only holds the static tables and helpers, and it can never be
     * instantiated.
     */
    ;

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Programmatically registered profiles, by item. */
    private static final Map<Item, Profile> PROFILES = new ConcurrentHashMap<>();
    /**
     * Profiles assigned by the data-driven heat blocks. These outrank the programmatic
     * {@link #PROFILES}.
     */
    private static final Map<Item, Profile> ASSIGNED = new ConcurrentHashMap<>();
    /** The {@link #ASSIGNED} table as the server last published it, on the client. */
    private static volatile Map<Item, Profile> clientAssigned = Map.of();

    /** How many weapons the assignment table may name. */
    public static final int MAX_ASSIGNMENTS = 512;

    /** NBT key under which a stack's resolved heat profile rides. */
    public static final String STACK_KEY = "PBEHeat";

    /**
     * The programmatically registered profile for an item, ignoring stamps and assignments.
     */
    @Nullable
    public static Profile registered(@Nullable Item item)
    {
        // A null item finds nothing instead of reaching the map.
        return item == null ? null : PROFILES.get(item);
    }

    /** True when any heat profile is registered or assigned, server or client side. */
    public static boolean any()
    {
        // of() uses this as an early-out before any per-item lookup.
        return !PROFILES.isEmpty() || !ASSIGNED.isEmpty() || !clientAssigned.isEmpty();
    }

    /**
     * Replaces the heat assignments with those declared in {@code resources}, read in
     * order of their ids. A block that can't be honored is logged and skipped.
     */
    public static void replaceAssignments(@NotNull Map<ResourceLocation, JsonElement> resources)
    {
        // The table is cleared before refilling, so a profile removed from data stops applying on
        // the next reload.
        ASSIGNED.clear();

        List<ResourceLocation> ids = new ArrayList<>(resources.keySet());
        // Ids are sorted so reloads behave the same every time. When two files name the same item,
        // the later id wins, and the assignment cap always cuts off the same files.
        ids.sort(ResourceLocation::compareTo);

        for (ResourceLocation id : ids)
        {
            JsonElement declared = resources.get(id);
            if (declared == null || !declared.isJsonObject())
            {
                LOGGER.warn("[PBEventGunHeat] heat profile '{}' must be an object, ignoring", id);
                continue;
            }

            JsonObject json = declared.getAsJsonObject();
            Profile profile = parse(json, id.toString());
            if (profile == null)
            {
                // A null from parse also covers a degenerate block, but parse already logged that
                // case. Only the missing block is reported here, so nothing is logged twice.
                if (!json.has("heat"))
                {
                    LOGGER.warn("[PBEventGunHeat] heat profile '{}' declares no 'heat' block, so it assigns nothing", id);
                }
                continue;
            }

            int assigned = 0;
            for (Item item : targets(json, id))
            {
                // The cap checks the table size, not the puts. Once 512 distinct items are held,
                // every later entry is skipped, even one that names an item already in the table.
                if (ASSIGNED.size() >= MAX_ASSIGNMENTS)
                {
                    LOGGER.warn("[PBEventGunHeat] more than {} weapons assigned heat, ignoring the rest from '{}'", MAX_ASSIGNMENTS, id);
                    break;
                }
                ASSIGNED.put(item, profile);
                assigned++;
            }
            // This counts puts, duplicates included. So zero means no entry in the list or tag
            // resolved to a registered item.
            if (assigned == 0)
            {
                LOGGER.warn("[PBEventGunHeat] heat profile '{}' matched no registered item, so nothing overheats because of it", id);
            }
        }

        if (!ASSIGNED.isEmpty())
        {
            LOGGER.info("[PBEventGunHeat] heat assigned to {} weapon(s)", ASSIGNED.size());
        }
    }

    /**
     * The items a heat profile names: every entry of its {@code items} list, plus
     * everything its {@code tag} resolves to. Deduplicated by the map it feeds.
     */
    @NotNull
    private static List<Item> targets(@NotNull JsonObject json, @NotNull ResourceLocation id)
    {
        List<Item> items = new ArrayList<>();

        JsonElement declaredItems = json.get("items");
        if (declaredItems != null && declaredItems.isJsonArray())
        {
            for (JsonElement entry : declaredItems.getAsJsonArray())
            {
                if (!entry.isJsonPrimitive()) continue;
                ResourceLocation itemId = ResourceLocation.m_135820_(entry.getAsString().trim());
                if (itemId == null || !ForgeRegistries.ITEMS.containsKey(itemId))
                {
                    LOGGER.warn("[PBEventGunHeat] heat profile '{}' names item '{}', which is not registered; skipping it", id, entry);
                    continue;
                }
                Item item = ForgeRegistries.ITEMS.getValue(itemId);
                // Duplicates from the list and the tag are collapsed by the assignment map.
                if (item != null) items.add(item);
            }
        }

        JsonElement declaredTag = json.get("tag");
        if (declaredTag != null && declaredTag.isJsonPrimitive())
        {
            ResourceLocation tagId = ResourceLocation.m_135820_(declaredTag.getAsString().trim());
            if (tagId == null)
            {
                LOGGER.warn("[PBEventGunHeat] heat profile '{}' has an unreadable tag '{}'", id, declaredTag);
            }
            else
            {
                ForgeRegistries.ITEMS.tags().getTag(TagKey.m_203882_(Registries.f_256913_, tagId)).forEach(items::add);
            }
        }

        return items;
    }

    /**
     * Installs the assignments the client received from the server, replacing the
     * previous ones.
     */
    public static void applyClientAssignments(@NotNull Map<Item, Profile> assigned)
    {
        // An immutable copy is swapped in through the volatile field, so readers see either the
        // whole old table or the whole new one.
        clientAssigned = Map.copyOf(assigned);
    }

    /** A copy of the current assignments, for shipping to a joining player. */
    @NotNull
    public static Map<Item, Profile> assignmentSnapshot()
    {
        // The returned map is immutable, so callers cannot reach the live table through it.
        return Map.copyOf(ASSIGNED);
    }

    /**
     * Declares {@code item} heat to run by. Last write wins.
     *
     * @param item    the hot item
     * @param profile what it costs it while it burns
     */
    public static void register(@Nullable Item item, @Nullable Profile profile)
    {
        // A null item or profile is ignored without a log.
        if (item == null || profile == null) return;
        PROFILES.put(item, profile);
    }

    /**
     * The heat profile for a stack, or {@code null} when nothing declares it hot. A
     * null or empty stack, or no profiles at all, returns before any table is read.
     *
     * <p>The stamped profile comes first, then the assignments, then the client's copy
     * of the server's assignments, then the programmatic registry.
     *
     * @param stack the gun stack
     * @return its heat, or {@code null} if it runs cold
     */
    @Nullable
    public static Profile of(@Nullable ItemStack stack)
    {
        if (stack == null || stack.m_41619_()) return null;
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128425_(STACK_KEY, Tag.TAG_COMPOUND))
        {
            Profile stamped = fromNbt(tag.m_128469_(STACK_KEY));
            // A stamp carrying no positive max or per-shot heat falls through to the tables
            // instead of hiding them.
            if (stamped != null) return stamped;
        }
        // The stamp is checked before this early-out, so a stamped stack keeps its heat even when
        // no table holds anything.
        if (!any()) return null;
        Item item = stack.m_41720_();
        // Local assignments are checked before the server's copy, so a server-side table outranks
        // what the client received.
        Profile assigned = ASSIGNED.get(item);
        if (assigned != null) return assigned;
        Profile fromServer = clientAssigned.get(item);
        return fromServer != null ? fromServer : registered(item);
    }

    /**
     * Parses the {@code heat} block of a JSON object into a {@link Profile}, or {@code null}
     * when it declares none or a degenerate one: {@code max} and {@code per_shot} must both
     * be positive, and the heat must either cool or lock out.
     *
     * @param json  the parsed gun definition (or any object carrying {@code heat})
     * @param owner who declared it, for warnings
     * @return the profile, or {@code null}
     */
    @Nullable
    public static Profile parse(@Nullable JsonObject json, @Nullable String owner)
    {
        if (json == null) return null;
        JsonElement declared = json.get("heat");
        // A missing or JSON-null block returns null without a warning; only replaceAssignments
        // reports it.
        if (declared == null || declared.isJsonNull()) return null;
        if (!declared.isJsonObject())
        {
            LOGGER.warn("[PBEventGunHeat] '{}' has a 'heat' that is not an object, ignoring it", owner);
            return null;
        }
        JsonObject heat = declared.getAsJsonObject();

        // A missing or non-numeric max falls back to 0, so a block without max is always rejected.
        double max = number(heat, "max", 0);
        if (max <= 0)
        {
            LOGGER.warn("[PBEventGunHeat] '{}' declares heat with max {}, which must be above zero; ignoring the block", owner, max);
            return null;
        }

        // A negative per_shot is folded to 0 before the check, so the warning reports 0, not the
        // declared value.
        double perShot = Math.max(0, number(heat, "per_shot", 0));
        if (perShot <= 0)
        {
            LOGGER.warn("[PBEventGunHeat] '{}' declares heat with per_shot {}, so it could never heat up; ignoring the block", owner, perShot);
            return null;
        }

        // A missing cooling_multiplier reads as 0. A block must therefore declare either cooling
        // or an over_heat_time to be accepted.
        double cooling = Math.max(0, number(heat, "cooling_multiplier", 0));
        // Milliseconds become ticks at 0.02 per ms. For example, a cooling_delay of 250 becomes 5
        // ticks and an over_heat_time of 4000 becomes 80 ticks.
        double coolingDelayTicks = Math.max(0, number(heat, "cooling_delay", 0) * TICKS_PER_MS);
        double overHeatTicks = Math.max(0, number(heat, "over_heat_time", 0) * TICKS_PER_MS);

        // Heat that neither cools nor ever clears would only ever climb.
        if (cooling <= 0 && overHeatTicks <= 0)
        {
            LOGGER.warn("[PBEventGunHeat] '{}' declares heat that neither cools (cooling_multiplier {}) nor locks out (over_heat_time {}), so it would only ever climb; ignoring the block", owner, cooling, overHeatTicks);
            return null;
        }

        Map<GunStat, Curve> curves = new EnumMap<>(GunStat.class);
        // The shorthand runs first, so a stats entry for the same stat replaces the curve it put
        // in.
        parseTaczShorthand(heat, curves, owner);
        parseStats(heat, curves, owner);

        double graceShots = Math.max(0, number(heat, "grace_shots", 0));
        double declaredMagFraction = Math.max(0, number(heat, "grace_mag_fraction", 0));
        // This only warns. The Profile constructor is what zeroes the grace values.
        if ((graceShots > 0 || declaredMagFraction > 0) && overHeatTicks <= 0)
        {
            // Grace only means anything against a lockout; the profile zeroes it otherwise.
            LOGGER.warn("[PBEventGunHeat] '{}' declares a grace window on a profile with no over_heat_time, so there is no lockout for it to be grace against; ignoring it", owner);
        }
        // A fraction past the cap is likely a percentage; the profile clamps it.
        if (declaredMagFraction > Profile.MAX_MAG_FRACTION)
        {
            // The declared value is still passed on, and the Profile constructor clamps it. For
            // example, 25 becomes 4.0.
            LOGGER.warn("[PBEventGunHeat] '{}' declares grace_mag_fraction {}, past the {} this supports; did you mean a fraction rather than a percentage? Clamping it", owner, declaredMagFraction, Profile.MAX_MAG_FRACTION);
        }

        Component displayName = null;
        // Default bar colour, #FF7A29.
        int color = 0xFF7A29;

        JsonElement declaredDisplay = heat.get("display");
        if (declaredDisplay != null && declaredDisplay.isJsonObject())
        {
            JsonObject display = declaredDisplay.getAsJsonObject();

            JsonElement name = display.get("name");
            if (name != null && !name.isJsonNull())
            {
                // A string is a translation key; anything else is read as a text component.
                displayName = name.isJsonPrimitive() && name.getAsJsonPrimitive().isString()
                        ? Component.m_237115_(name.getAsString())
                        : componentOrNull(name, owner);
            }

            JsonElement declaredColor = display.get("color");
            if (declaredColor != null && declaredColor.isJsonPrimitive())
            {
                // A colour that fails to parse keeps the default assigned above.
                color = parseColor(declaredColor.getAsString(), color, owner);
            }
        }

        // Grace values go in as declared; the Profile constructor normalizes them.
        return new Profile(max, perShot, cooling, coolingDelayTicks, overHeatTicks,
                curves, displayName, color, graceShots, declaredMagFraction,
                parseGlow(heat.get("glow"), owner));
    }

    /**
     * The declared glow: absent means the default glow, {@code false} or
     * {@code "enabled": false} means none, an object overrides the default's fields.
     */
    @Nullable
    private static Glow parseGlow(@Nullable JsonElement declared, @Nullable String owner)
    {
        if (declared == null || declared.isJsonNull()) return Glow.DEFAULT;
        if (declared.isJsonPrimitive() && declared.getAsJsonPrimitive().isBoolean())
        {
            // true means the default glow and false means no glow.
            return declared.getAsBoolean() ? Glow.DEFAULT : null;
        }

        if (!declared.isJsonObject())
        {
            LOGGER.warn("[PBEventGunHeat] '{}' has a heat 'glow' that is neither a boolean nor an object, drawing the default glow instead", owner);
            return Glow.DEFAULT;
        }
        JsonObject glow = declared.getAsJsonObject();

        // Only a boolean false disables the glow. "enabled": true or a non-boolean value falls
        // through to the overrides.
        if (glow.has("enabled") && glow.get("enabled").isJsonPrimitive()
                && glow.getAsJsonPrimitive("enabled").isBoolean() && !glow.get("enabled").getAsBoolean())
        {
            return null;
        }

        // -1 means the glow takes the profile's colour. A colour that fails to parse also falls
        // back to -1.
        int color = -1;
        JsonElement declaredColor = glow.get("color");
        if (declaredColor != null && declaredColor.isJsonPrimitive())
        {
            color = parseColor(declaredColor.getAsString(), -1, owner);
        }
        // Out-of-range values are clamped by the Glow constructor. For example, an intensity of 3
        // becomes 1 and a scale of 100 becomes 64.
        return new Glow(color,
                (float) number(glow, "intensity", Glow.DEFAULT.intensity()),
                (float) number(glow, "scale", Glow.DEFAULT.scale()),
                (float) number(glow, "threshold", Glow.DEFAULT.threshold()));
    }

    /**
     * Folds the {@code min_rpm_mod} / {@code max_rpm_mod} and {@code min_inaccuracy} /
     * {@code max_inaccuracy} endpoint pairs into the curve table.
     */
    private static void parseTaczShorthand(@NotNull JsonObject heat, @NotNull Map<GunStat, Curve> curves, @Nullable String owner)
    {
        if (heat.has("min_rpm_mod") || heat.has("max_rpm_mod"))
        {
            // A missing endpoint defaults to 1, which leaves that end at the unchanged rate. The
            // documented pair 1.0 and 0.35 gives a curve from 1.0 to about 2.86.
            double coldInterval = number(heat, "min_rpm_mod", 1);
            double hotInterval = number(heat, "max_rpm_mod", 1);
            if (coldInterval > 0 && hotInterval > 0)
            {
                // The endpoints are shot intervals, so they are inverted into fire-rate
                // multipliers: a hot interval of 0.5 doubles the fire rate.
                curves.put(GunStat.FIRERATE_MULT, new Curve(1.0 / coldInterval, 1.0 / hotInterval));
            }
            else
            {
                LOGGER.warn("[PBEventGunHeat] '{}' declares rpm_mod endpoints {} and {}; both must be above zero, ignoring the pair", owner, coldInterval, hotInterval);
            }
        }

        if (heat.has("min_inaccuracy") || heat.has("max_inaccuracy"))
        {
            // Unlike the stats block, these endpoints are neither range-checked nor dropped when
            // neutral.
            curves.put(GunStat.INACCURACY_MULT,
                    new Curve(number(heat, "min_inaccuracy", 1), number(heat, "max_inaccuracy", 1)));
        }
    }

    /**
     * Reads the {@code stats} block: each key names a {@link GunStat} by its id and each
     * value is a curve as {@link #parseCurve} reads it. Unknown stats are logged and
     * skipped, and curves that leave their stat unchanged are dropped.
     */
    private static void parseStats(@NotNull JsonObject heat, @NotNull Map<GunStat, Curve> curves, @Nullable String owner)
    {
        JsonElement declared = heat.get("stats");
        if (declared == null || declared.isJsonNull()) return;
        if (!declared.isJsonObject())
        {
            LOGGER.warn("[PBEventGunHeat] '{}' has a heat 'stats' that is not an object, ignoring it", owner);
            return;
        }

        for (Map.Entry<String, JsonElement> entry : declared.getAsJsonObject().entrySet())
        {
            GunStat stat = statById(entry.getKey());
            if (stat == null)
            {
                LOGGER.warn("[PBEventGunHeat] '{}' names heat stat '{}', which is not a gun stat; ignoring it", owner, entry.getKey());
                continue;
            }

            Curve curve = parseCurve(entry.getValue(), stat, owner);
            // Neutral curves are dropped so the table, and any stamp written from it, holds only
            // stats that actually change.
            if (curve == null || curve.isNeutral(stat)) continue;
            curves.put(stat, curve);
        }
    }

    /**
     * One {@code stats} value: a number is the hot reading, ramping from the stat's base;
     * an object gives {@code cold} / {@code hot} (or {@code min} / {@code max}), each
     * defaulting to the stat's base.
     */
    @Nullable
    private static Curve parseCurve(@Nullable JsonElement declared, @NotNull GunStat stat, @Nullable String owner)
    {
        if (declared == null || declared.isJsonNull()) return null;

        if (declared.isJsonPrimitive() && declared.getAsJsonPrimitive().isNumber())
        {
            // A bare number sets only the hot end; the cold end is the stat's base.
            return new Curve(stat.base(), declared.getAsDouble());
        }

        if (declared.isJsonObject())
        {
            JsonObject curve = declared.getAsJsonObject();
            // When both keys are present, "cold" wins over "min". A non-numeric "cold" falls back
            // to the base, not to "min"; the same holds for "hot" and "max".
            double cold = curve.has("cold") ? number(curve, "cold", stat.base()) : number(curve, "min", stat.base());
            double hot = curve.has("hot") ? number(curve, "hot", stat.base()) : number(curve, "max", stat.base());
            return new Curve(cold, hot);
        }

        LOGGER.warn("[PBEventGunHeat] '{}' has a heat curve for '{}' that is neither a number nor an object, ignoring it", owner, stat.id());
        return null;
    }

    /** Finds a {@link GunStat} by its {@code id}, case- and whitespace-insensitive. */
    @Nullable
    private static GunStat statById(@Nullable String id)
    {
        if (id == null) return null;
        // The cleaned key is compared exactly, so a stat matches only if its id is itself lower
        // case with no surrounding spaces.
        String cleaned = id.trim().toLowerCase(Locale.ROOT);
        for (GunStat stat : GunStat.values())
        {
            if (stat.id().equals(cleaned)) return stat;
        }
        return null;
    }

    /**
     * Stamps a resolved profile on a stack under {@link #STACK_KEY}, so the stack keeps
     * it wherever it goes.
     */
    public static void stamp(@NotNull ItemStack stack, @NotNull Profile profile)
    {
        // A fresh tag is built and put under STACK_KEY, replacing any earlier stamp as a whole.
        CompoundTag tag = new CompoundTag();
        tag.m_128347_("m", profile.max());
        tag.m_128347_("p", profile.perShot());
        tag.m_128347_("c", profile.coolingMultiplier());
        tag.m_128347_("d", profile.coolingDelayTicks());
        tag.m_128347_("o", profile.overHeatTicks());
        // The colour is always written. fromNbt falls back to the default colour only when this
        // key is absent.
        tag.m_128405_("k", profile.color());
        // Omitted when zero; a missing key reads back as zero.
        if (profile.graceShots() > 0) tag.m_128347_("g", profile.graceShots());
        if (profile.graceMagFraction() > 0) tag.m_128347_("f", profile.graceMagFraction());
        // No glow is stored as false, the default glow is left out, any other glow is
        // stored as a compound.
        Glow glow = profile.glow();
        if (glow == null)
        {
            // A stored false tells "no glow" apart from a missing key, which reads back as the
            // default glow.
            tag.m_128379_("G", false);
        }
        else if (!Glow.DEFAULT.equals(glow))
        {
            CompoundTag stored = new CompoundTag();
            stored.m_128405_("c", glow.color());
            stored.m_128350_("i", glow.intensity());
            stored.m_128350_("s", glow.scale());
            stored.m_128350_("t", glow.threshold());
            tag.m_128365_("G", stored);
        }
        if (!profile.curves().isEmpty())
        {
            CompoundTag curves = new CompoundTag();
            for (Map.Entry<GunStat, Curve> entry : profile.curves().entrySet())
            {
                // Each stat is stored under its id plus ".c" and ".h". fromNbt reads back only
                // stats whose ".c" key exists.
                curves.m_128347_(entry.getKey().id() + ".c", entry.getValue().cold());
                curves.m_128347_(entry.getKey().id() + ".h", entry.getValue().hot());
            }
            tag.m_128365_("s", curves);
        }
        if (profile.displayName() != null)
        {
            // The name is stored as serialized JSON text; fromNbt tolerates it failing to read
            // back.
            tag.m_128359_("n", Component.Serializer.m_130703_(profile.displayName()));
        }
        stack.m_41784_().m_128365_(STACK_KEY, tag);
    }

    /** @return the profile an NBT tag carries, or {@code null} when it carries none. */
    @Nullable
    private static Profile fromNbt(@NotNull CompoundTag tag)
    {
        double max = tag.m_128459_("m");
        double perShot = tag.m_128459_("p");
        // A stamp needs only a positive max and per-shot heat. The cooling-or-lockout rule from
        // parse is not applied here.
        if (max <= 0 || perShot <= 0) return null;

        Map<GunStat, Curve> curves = new EnumMap<>(GunStat.class);
        if (tag.m_128425_("s", Tag.TAG_COMPOUND))
        {
            CompoundTag stored = tag.m_128469_("s");
            for (GunStat stat : GunStat.values())
            {
                String coldKey = stat.id() + ".c";
                if (!stored.m_128441_(coldKey)) continue;
                curves.put(stat, new Curve(stored.m_128459_(coldKey), stored.m_128459_(stat.id() + ".h")));
            }
        }

        Component name = null;
        if (tag.m_128441_("n"))
        {
            try
            {
                name = Component.Serializer.m_130701_(tag.m_128461_("n"));
            }
            catch (RuntimeException ignored)
            {
                // An unreadable name leaves the profile unnamed.
            }
        }

        // No glow key means the default glow; a stored false means none.
        Glow glow = Glow.DEFAULT;
        if (tag.m_128425_("G", Tag.TAG_COMPOUND))
        {
            CompoundTag stored = tag.m_128469_("G");
            // The stored glow goes back through the Glow constructor, so a stored colour of -1
            // again means "use the profile's colour".
            glow = new Glow(stored.m_128451_("c"),
                    stored.m_128457_("i"), stored.m_128457_("s"), stored.m_128457_("t"));
        }
        else if (tag.m_128425_("G", Tag.TAG_BYTE) && !tag.m_128471_("G"))
        {
            glow = null;
        }

        return new Profile(max, perShot,
                tag.m_128459_("c"), tag.m_128459_("d"), tag.m_128459_("o"),
                curves, name, tag.m_128441_("k") ? tag.m_128451_("k") : 0xFF7A29,
                tag.m_128459_("g"), tag.m_128459_("f"), glow);
    }

    /**
     * Any runtime failure while reading the component is logged and leaves the bar unlabelled.
     */
    @Nullable
    private static Component componentOrNull(@NotNull JsonElement declared, @Nullable String owner)
    {
        try
        {
            return Component.Serializer.m_130691_(declared);
        }
        catch (RuntimeException exception)
        {
            LOGGER.warn("[PBEventGunHeat] '{}' has a heat display.name that is neither a language key nor a text component, so the bar goes unlabelled", owner, exception);
            return null;
        }
    }

    /** A {@code #RRGGBB} (or bare hex) string, or {@code fallback} when it doesn't parse. */
    private static int parseColor(@NotNull String raw, int fallback, @Nullable String owner)
    {
        // The leading "#" is optional and surrounding whitespace is ignored.
        String text = raw.trim().startsWith("#") ? raw.trim().substring(1) : raw.trim();
        try
        {
            // Only the low 24 bits are kept, so "7FFF7A29" yields 0xFF7A29. A value above
            // 7FFFFFFF, such as "80FF7A29", does not fit an int and takes the fallback.
            return Integer.parseInt(text, 16) & 0xFFFFFF;
        }
        catch (NumberFormatException ignored)
        {
            LOGGER.warn("[PBEventGunHeat] '{}' has a heat display.color '{}' that is not a hex string like \"#FF7A29\", drawing the default instead", owner, raw);
            return fallback;
        }
    }

    private static double number(@NotNull JsonObject json, @NotNull String key, double fallback)
    {
        // Only JSON numbers count. A quoted "25" or any other non-number takes the fallback.
        return json.has(key) && json.get(key).isJsonPrimitive() && json.getAsJsonPrimitive(key).isNumber()
                ? json.get(key).getAsDouble() : fallback;
    }

    /** Milliseconds-to-ticks: the heat durations are declared in milliseconds, the game counts ticks. */
    private static final double TICKS_PER_MS = 20.0 / 1000.0;

    /**
     * The glow a weapon wears while it is hot.
     *
     * @param color     the glow's colour, {@code 0xRRGGBB}, or {@code -1} when none was
     *                  declared and the profile's colour applies
     * @param intensity how much the glow lights, {@code 0..1}
     * @param scale     how far it reaches, {@code 0.5..64}
     * @param threshold the heat fraction below which the glow stays off, {@code 0..0.99}
     */
    public record Glow(int color, float intensity, float scale, float threshold)
    {
        /** The glow used when none is declared, and the fallback for missing fields. */
        public static final Glow DEFAULT = new Glow(-1, 1.0f, 6.0f, 0.15f);

        public Glow
        {
            // A negative colour means none was declared.
            color = color < 0 ? -1 : color & 0xFFFFFF;
            // Clamped to the ranges documented on the record: intensity 0..1, scale 0.5..64,
            // threshold 0..0.99.
            intensity = Math.max(0, Math.min(1, intensity));
            scale = (float) Math.max(0.5, Math.min(64, scale));
            threshold = (float) Math.max(0, Math.min(0.99, threshold));
        }

        /**
         * @param profileColor the fallback, usually {@link Profile#color()}
         * @return {@link #color()} unless none was declared, in which case {@code profileColor}
         */
        public int colorOr(int profileColor)
        {
            return color < 0 ? profileColor : color;
        }
    }

    /**
     * A weapon's whole heat profile, from whichever source named it.
     *
     * <p>The grace window lets the heat run past {@code max} by a number of rounds before
     * the lockout: {@link #graceShots()} flat, plus {@link #graceMagFraction()} of the
     * magazine. It only applies to profiles that lock out.
     *
     * @param max                 the heat at which the weapon overheats
     * @param perShot             heat added per round fired
     * @param coolingMultiplier   the cooling rate, once the delay has elapsed
     * @param coolingDelayTicks   ticks before cooling begins
     * @param overHeatTicks       how long the weapon stays locked out; {@code 0} never locks
     * @param curves              what each stat does as the heat climbs
     * @param displayName         what the HUD calls the bar, or {@code null}
     * @param color               the bar's colour, {@code 0xRRGGBB}
     * @param graceShots          flat rounds of headroom past {@link #max()}
     * @param graceMagFraction    rounds of headroom as a fraction of the magazine, capped at
     *                            {@link #MAX_MAG_FRACTION}
     * @param glow                what the weapon wears while hot; {@code null} wears nothing
     */
    public record Profile(double max, double perShot, double coolingMultiplier,
                          double coolingDelayTicks, double overHeatTicks,
                          @NotNull Map<GunStat, Curve> curves,
                          @Nullable Component displayName,
                          int color,
                          double graceShots,
                          double graceMagFraction,
                          @Nullable Glow glow)
    {
        /** The largest magazine fraction the grace window accepts. */
        public static final double MAX_MAG_FRACTION = 4.0;

        /** A profile with no grace window and the default glow. */
        public Profile(double max, double perShot, double coolingMultiplier,
                       double coolingDelayTicks, double overHeatTicks,
                       @NotNull Map<GunStat, Curve> curves,
                       @Nullable Component displayName,
                       int color)
        {
            this(max, perShot, coolingMultiplier, coolingDelayTicks, overHeatTicks,
                    curves, displayName, color, 0, 0, Glow.DEFAULT);
        }

        public Profile
        {
            // The record keeps an immutable copy, so later changes to the caller's map do not
            // reach the profile.
            curves = Map.copyOf(curves);
            // Without a lockout there is nothing for a grace window to be grace against.
            graceShots = overHeatTicks > 0 ? Math.max(0, graceShots) : 0;
            // Negative fractions become 0 and large ones are capped. For example, 25 becomes 4.0.
            graceMagFraction = overHeatTicks > 0
                    ? Math.max(0, Math.min(MAX_MAG_FRACTION, graceMagFraction)) : 0;
        }

        /** @return whether the weapon locks out at all when it overheats */
        public boolean locksOut()
        {
            return overHeatTicks > 0;
        }

        /**
         * The grace window in rounds: the flat shots, plus the magazine fraction when one is
         * declared and the capacity is known.
         *
         * @param magazineCapacity the weapon's magazine capacity
         */
        public double graceRounds(int magazineCapacity)
        {
            // For example, 2 grace shots plus a fraction of 0.5 on a 30-round magazine gives 2 +
            // 15 = 17 rounds. With an unknown capacity of 0, only the 2 flat shots count.
            if (graceMagFraction <= 0 || magazineCapacity <= 0) return graceShots;
            return graceShots + graceMagFraction * magazineCapacity;
        }

        /** @return the heat at which the grace window runs out */
        public double ceiling(int magazineCapacity)
        {
            // With max 400 and 25 heat per shot, 17 grace rounds put the ceiling at 400 + 425 =
            // 825.
            return max + graceRounds(magazineCapacity) * perShot;
        }

        /** @return whether the weapon declares any room past {@code max} */
        public boolean hasGrace()
        {
            return graceShots > 0 || graceMagFraction > 0;
        }

        /** @return whether the grace window depends on the magazine capacity */
        public boolean needsMagazine()
        {
            return graceMagFraction > 0;
        }

        /** @return the heat as a fraction of {@code max}, {@code 0..1} */
        public double fraction(double value)
        {
            // Guards the division; the Profile constructor itself does not reject a max of zero or
            // below.
            return max <= 0 ? 0 : Math.max(0, Math.min(1, value / max));
        }

        /** @return how far into the grace window the heat is, {@code 0..1} of the window */
        public double graceFraction(double value, int magazineCapacity)
        {
            double graceHeat = graceRounds(magazineCapacity) * perShot;
            // No grace means the heat is never inside a window. Otherwise, for example, heat 500
            // with max 400 and 425 grace heat gives 100 / 425, about 0.235.
            if (graceHeat <= 0) return 0;
            return Math.max(0, Math.min(1, (value - max) / graceHeat));
        }

        @Nullable
        public Curve curve(@NotNull GunStat stat)
        {
            return curves.get(stat);
        }
    }

    /**
     * One stat's two ends over the profile's range.
     *
     * @param cold the reading a cold weapon runs at
     * @param hot  the reading a fully hot one runs at
     */
    public record Curve(double cold, double hot)
    {
        /**
         * The reading at {@code fraction} of the way to {@link #hot()}.
         *
         * @param fraction {@code 0..1}
         * @return the linear interpolant
         */
        public double at(double fraction)
        {
            // The fraction is not clamped here, so a value outside 0..1 extrapolates past the
            // ends.
            return cold + (hot - cold) * fraction;
        }

        /** @return whether the curve leaves {@code stat} at its base at both ends */
        public boolean isNeutral(@NotNull GunStat stat)
        {
            double neutral = stat.base();
            // The small tolerance keeps ends that equal the base only up to rounding counted as
            // neutral.
            return Math.abs(cold - neutral) < 1.0E-9 && Math.abs(hot - neutral) < 1.0E-9;
        }
    }
}
