package org.bridatro.pointblankevents.register;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import com.vicmatskiv.pointblank.registry.ItemRegistry;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Per-item ordnance profiles (homing, bounce, stick, proximity, fuse, shootable and
 * cluster behaviour) parsed from an {@code ordnance} JSON block and looked up by the
 * ammo item they were registered for.
 */
public enum PBEventOrdnance {
    /**
     * No constants: the enum serves only as a holder for static state and helpers and can never be
     * instantiated.
     */
    ;

    private static final Logger LOGGER = LogUtils.getLogger();

    // Guard against typos turning into runaway behaviour.
    /** Hard ceiling on a single detonation's cluster count. */
    public static final int MAX_CLUSTER_COUNT = 24;
    /** Hard ceiling on cluster generations. */
    public static final int MAX_GENERATIONS = 3;

    /** Registered profiles keyed by item. */
    private static final Map<Item, Profile> PROFILES = new ConcurrentHashMap<>();

    // ─── config records ────────────────────────────────────────────────────────────

    /** Which entities a guidance system or proximity fuse may react to. */
    public enum TargetFilter {
        HOSTILE,
        LIVING,
        PLAYERS,
        ANY;

        /** Parses a config token, falling back to {@code fallback} on anything unrecognised. */
        @NotNull
        public static TargetFilter parse(@Nullable String raw, @NotNull TargetFilter fallback) {
            if (raw == null) return fallback;
            try {
                return TargetFilter.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return fallback;
            }
        }
    }

    /** What a bouncing round does when it comes to rest. */
    public enum RestBehavior {
        ROLL,
        STOP,
        DETONATE;

        /** Parses a config token, falling back to {@code fallback} on anything unrecognised. */
        @NotNull
        public static RestBehavior parse(@Nullable String raw, @NotNull RestBehavior fallback) {
            if (raw == null) return fallback;
            try {
                return RestBehavior.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return fallback;
            }
        }
    }

    /** When a cluster shell releases its submunitions. */
    public enum ClusterAt {
        /** At detonation. */
        DETONATE,
        /** At the apex of the flight. */
        APEX,
        /** After {@link Cluster#timerTicks()}. */
        TIMER;

        /** Parses a config token, falling back to {@code fallback} on anything unrecognised. */
        @NotNull
        public static ClusterAt parse(@Nullable String raw, @NotNull ClusterAt fallback) {
            if (raw == null) return fallback;
            try {
                return ClusterAt.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return fallback;
            }
        }
    }

    /** Homing seeker; {@code turnRateDegrees} caps how far the heading may change. */
    public record Homing(double turnRateDegrees, double range, double coneDegrees, int armAfterTicks,
                         boolean retarget, double loseLockDegrees, @NotNull TargetFilter targets,
                         boolean lead) {}

    /** Bounce settings: how many impacts the round survives and how much speed each one bleeds. */
    public record Bounce(int count, double restitution, double friction, double rollFriction,
                         double minSpeed, @NotNull RestBehavior onRest, boolean damageOnBounce) {}

    /** Sticking to entities and/or blocks, optionally detonating on stick. */
    public record Stick(boolean toEntities, boolean toBlocks, boolean detonateOnStick) {}

    /** Proximity fuse settings. */
    public record Proximity(double range, int armAfterTicks, @NotNull TargetFilter targets,
                            boolean requireLineOfSight, int triggerDelayTicks) {}

    /** Fuse timers; a negative value leaves that timer unset. */
    public record Fuse(int ticks, int afterRestTicks, int afterStickTicks) {}

    /** Whether the round can be shot in flight, and what that does. */
    public record Shootable(boolean enabled, boolean detonate, double damageBonus, double aoeBonus) {}

    /** Cluster submunition settings. */
    public record Cluster(int count, @Nullable String ammoName, @Nullable String modelName,
                          double spreadDegrees, double speed, @NotNull ClusterAt at,
                          int timerTicks, int generations, boolean inheritOwner,
                          boolean consumesParent) {}

    /**
     * One ammo item's complete ordnance behaviour. Every section is independently
     * optional: an absent section leaves that subsystem alone.
     */
    public record Profile(@Nullable Homing homing, @Nullable Bounce bounce, @Nullable Stick stick,
                          @Nullable Proximity proximity, @Nullable Fuse fuse,
                          @Nullable Shootable shootable, @Nullable Cluster cluster) {
        /** Whether this profile changes anything at all (a {@code {}} block does not). */
        public boolean isEmpty() {
            return homing == null && bounce == null && stick == null && proximity == null
                    && fuse == null && shootable == null && cluster == null;
        }

        /** Whether the profile steers or settles the round (homing, bounce or stick). */
        public boolean steersOrSettles() {
            return homing != null || bounce != null || stick != null;
        }
    }

    /** Installs a parsed {@link Profile}; a {@code null} or empty profile is ignored. */
    public static void register(@Nullable Item item, @Nullable Profile profile) {
        // Dropping empty profiles keeps any() false for items whose block changes nothing; a
        // second registration for the same item replaces the first.
        if (item == null || profile == null || profile.isEmpty()) return;
        PROFILES.put(item, profile);
    }

    /** Whether any ordnance profile is installed. */
    public static boolean any() {
        return !PROFILES.isEmpty();
    }

    /** The installed profile for {@code item}, or {@code null}. */
    @Nullable
    public static Profile of(@Nullable Item item) {
        // The null check is needed because ConcurrentHashMap.get throws on a null key.
        return item == null ? null : PROFILES.get(item);
    }

    /**
     * Resolves an ammo identifier: a namespaced id is tried against the Forge item
     * registry first, then the name is looked up in Point Blank's
     * {@link ItemRegistry} by registry name.
     */
    @Nullable
    public static Item itemByName(@Nullable String name) {
        if (name == null || name.isBlank()) return null;
        String wanted = name.trim();

        // Only a name containing ':' is tried as a registry id; a bare name goes straight to Point
        // Blank's name map.
        if (wanted.indexOf(':') >= 0) {
            ResourceLocation id = ResourceLocation.m_135820_(wanted);
            // A null id counts as not found rather than failing.
            Item byId = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
            // A hit equal to Items.f_41852_ is not accepted, and the lookup falls through to the
            // name map with the same string.
            if (byId != null && byId != Items.f_41852_) return byId;
        }

        // The key is the trimmed string exactly as written, so a namespaced id that missed the
        // Forge registry is also tried here verbatim.
        Supplier<? extends Item> registered = ItemRegistry.ITEMS.getItemsByName().get(wanted);
        return registered == null ? null : registered.get();
    }

    // ─── parsing ───────────────────────────────────────────────────────────────────

    /**
     * Parses the {@code ordnance} block at the root of {@code json}, or the one nested
     * inside {@code projectile} when the root has none.
     * <p>
     * {@code null} when there is no usable "ordnance" section.
     * Every recognised sub-section is parsed independently; an unknown key is ignored.
     */
    @Nullable
    public static Profile parse(@Nullable JsonObject json, @Nullable String owner) {
        if (json == null) return null;

        JsonElement ord = json.get("ordnance");

        // A root block wins over one nested inside "projectile".
        JsonElement proj = json.get("projectile");
        if (proj != null && proj.isJsonObject()) {
            JsonElement nested = proj.getAsJsonObject().get("ordnance");
            if (nested != null && !nested.isJsonNull()) {
                if (ord != null && !ord.isJsonNull()) {
                    LOGGER.warn("[PBEventOrdnance] '{}' declares 'ordnance' both at the root and inside "
                            + "'projectile'; using the root one and ignoring the nested block", owner);
                } else {
                    ord = nested;
                }
            }
        }
        // An absent key and an explicit JSON null both mean "no ordnance" and return null without
        // a warning.
        if (ord == null || ord.isJsonNull()) {
            return null;
        }
        if (!ord.isJsonObject()) {
            LOGGER.warn("[PBEventOrdnance] '{}' has an 'ordnance' that is not an object, ignoring it", owner);
            return null;
        }
        JsonObject o = ord.getAsJsonObject();

        Profile profile = new Profile(
                parseHoming(o, owner),
                parseBounce(o, owner),
                parseStick(o, owner),
                parseProximity(o, owner),
                parseFuse(o, owner),
                parseShootable(o, owner),
                parseCluster(o, owner));

        // Every section parser returns null when its section is absent or rejected, so both "{}"
        // and a block whose sections were all rejected end up here.
        if (profile.isEmpty()) {
            LOGGER.warn("[PBEventOrdnance] '{}' declares an 'ordnance' block with no recognised section in it; "
                    + "the munition is unchanged", owner);
            return null;
        }
        return profile;
    }

    @Nullable
    private static Homing parseHoming(@NotNull JsonObject o, @Nullable String debugName) {
        JsonObject s = section(o, "homing", debugName);
        if (s == null) return null;
        double turnRate = number(s, "turnRate", 8.0);
        // This check runs before the cap to 90; number() never yields NaN or infinity, so the
        // comparison covers every value it can return.
        if (turnRate <= 0) {
            // A round that cannot turn cannot home.
            LOGGER.warn("[PBEventOrdnance] '{}' declares homing with turnRate {}, which cannot steer; ignoring the section",
                    debugName, turnRate);
            return null;
        }
        // Clamps: turnRate at most 90, range and armAfter at least 0, cone and loseLock within
        // 0..180; for example turnRate 120 becomes 90, cone -5 becomes 0 and cone 270 becomes 180.
        return new Homing(
                Math.min(turnRate, 90.0),
                Math.max(number(s, "range", 48.0), 0.0),
                Math.min(Math.max(number(s, "cone", 40.0), 0.0), 180.0),
                Math.max(integer(s, "armAfter", 3), 0),
                bool(s, "retarget", true),
                Math.min(Math.max(number(s, "loseLock", 120.0), 0.0), 180.0),
                TargetFilter.parse(string(s, "targets"), TargetFilter.HOSTILE),
                bool(s, "lead", true));
    }

    @Nullable
    private static Bounce parseBounce(@NotNull JsonObject o, @Nullable String debugName) {
        JsonObject s = section(o, "bounce", debugName);
        if (s == null) return null;
        int count = integer(s, "count", 4);
        // A positive count is required; above 64 it is capped, so 100 becomes 64.
        if (count <= 0) {
            LOGGER.warn("[PBEventOrdnance] '{}' declares bounce with count {}; a munition that survives no impacts is the default, ignoring the section",
                    debugName, count);
            return null;
        }
        // Restitution and both frictions are clamped to 0..1, and minSpeed is kept at least 0.0001
        // so it is always strictly positive.
        return new Bounce(
                Math.min(count, 64),
                Math.min(Math.max(number(s, "restitution", 0.45), 0.0), 1.0),
                Math.min(Math.max(number(s, "friction", 0.70), 0.0), 1.0),
                Math.min(Math.max(number(s, "rollFriction", 0.88), 0.0), 1.0),
                Math.max(number(s, "minSpeed", 0.04), 0.0001),
                RestBehavior.parse(string(s, "onRest"), RestBehavior.ROLL),
                bool(s, "damageOnBounce", false));
    }

    @Nullable
    private static Stick parseStick(@NotNull JsonObject o, @Nullable String debugName) {
        JsonObject s = section(o, "stick", debugName);
        if (s == null) return null;
        boolean entities = bool(s, "entities", true);
        boolean blocks = bool(s, "blocks", true);
        // Both flags default to true, so only an explicit false on both reaches this.
        if (!entities && !blocks) {
            LOGGER.warn("[PBEventOrdnance] '{}' declares stick with neither entities nor blocks; ignoring the section",
                    debugName);
            return null;
        }
        return new Stick(entities, blocks, bool(s, "detonateOnStick", false));
    }

    @Nullable
    private static Proximity parseProximity(@NotNull JsonObject o, @Nullable String debugName) {
        JsonObject s = section(o, "proximity", debugName);
        if (s == null) return null;
        double range = number(s, "range", 3.0);
        // Ranges above 64 are capped after this check, so 100 becomes 64.
        if (range <= 0) {
            LOGGER.warn("[PBEventOrdnance] '{}' declares proximity with range {}, which nothing can ever enter; "
                    + "ignoring the section", debugName, range);
            return null;
        }
        return new Proximity(
                Math.min(range, 64.0),
                Math.max(integer(s, "armAfter", 20), 0),
                TargetFilter.parse(string(s, "targets"), TargetFilter.HOSTILE),
                bool(s, "requireLineOfSight", false),
                Math.max(integer(s, "triggerDelay", 0), 0));
    }

    @Nullable
    private static Fuse parseFuse(@NotNull JsonObject o, @Nullable String debugName) {
        JsonObject s = section(o, "fuse", debugName);
        if (s == null) return null;
        // -1 marks a timer as unset, while 0 is a set timer that keeps the section; since
        // integer() rounds, -0.4 becomes 0 and also counts as set.
        int ticks = integer(s, "ticks", -1);
        int onRest = integer(s, "afterRest", -1);
        int onStick = integer(s, "afterStick", -1);
        if (ticks < 0 && onRest < 0 && onStick < 0) {
            LOGGER.warn("[PBEventOrdnance] '{}' declares a fuse with no timer on it; ignoring the section", debugName);
            return null;
        }
        return new Fuse(ticks, onRest, onStick);
    }

    @Nullable
    private static Shootable parseShootable(@NotNull JsonObject o, @Nullable String debugName) {
        JsonElement raw = o.get("shootable");
        // Checked before section(), so "shootable": false yields a disabled Shootable rather than
        // no section, unlike the other sections where false means absent. The shorthand true gives
        // detonate true and no bonuses.
        if (raw != null && raw.isJsonPrimitive() && raw.getAsJsonPrimitive().isBoolean()) {
            // Boolean shorthand: only sets whether the round is shootable.
            return new Shootable(raw.getAsBoolean(), true, 0.0, 0.0);
        }
        JsonObject s = section(o, "shootable", debugName);
        if (s == null) return null;
        // The bonuses are not clamped, so negative values pass through.
        return new Shootable(bool(s, "enabled", true),
                bool(s, "detonate", true),
                number(s, "damageBonus", 0.0),
                number(s, "aoeBonus", 0.0));
    }

    @Nullable
    private static Cluster parseCluster(@NotNull JsonObject o, @Nullable String debugName) {
        JsonObject s = section(o, "cluster", debugName);
        if (s == null) return null;
        // With a default of 0, a cluster section without a count is always rejected; counts above
        // MAX_CLUSTER_COUNT are capped, so 40 becomes 24.
        int count = integer(s, "count", 0);
        if (count <= 0) {
            LOGGER.warn("[PBEventOrdnance] '{}' declares a cluster of {} submunitions; ignoring the section",
                    debugName, count);
            return null;
        }
        // The ammo name is kept as a raw string; nothing resolves or checks it during parsing.
        String ammo = string(s, "ammo");
        return new Cluster(
                Math.min(count, MAX_CLUSTER_COUNT),
                ammo,
                string(s, "model"),
                Math.min(Math.max(number(s, "spread", 25.0), 0.0), 180.0),
                Math.max(number(s, "speed", 0.35), 0.0),
                ClusterAt.parse(string(s, "at"), ClusterAt.DETONATE),
                Math.max(integer(s, "timer", 20), 1),
                Math.min(Math.max(integer(s, "generations", 1), 1), MAX_GENERATIONS),
                bool(s, "inheritOwner", true),
                bool(s, "consumeParent", false));
    }

    // ─── JSON helpers (never throw) ────────────────────────────────────────────────

    /**
     * Extracts a sub-section: the object itself, {@code null} when absent, and {@code true}
     * as a shorthand for an empty object ({@code "stick": true} = the default stick rules).
     */
    @Nullable
    private static JsonObject section(@NotNull JsonObject parent, @NotNull String key, @Nullable String debugName) {
        JsonElement e = parent.get(key);
        if (e == null || e.isJsonNull()) return null;
        // false is treated exactly like an absent section: null, with no warning.
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) {
            return e.getAsBoolean() ? new JsonObject() : null;
        }
        if (!e.isJsonObject()) {
            LOGGER.warn("[PBEventOrdnance] '{}' has an ordnance '{}' that is not an object, ignoring it",
                    debugName, key);
            return null;
        }
        return e.getAsJsonObject();
    }

    private static double number(@NotNull JsonObject o, @NotNull String key, double def) {
        JsonElement e = o.get(key);
        // Only JSON numbers count; a quoted "3" or a boolean falls back to the default.
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return def;
        double v = e.getAsDouble();
        // A literal too large for a double, such as 1e400, reads as infinity and also gets the
        // default.
        return Double.isFinite(v) ? v : def;
    }

    private static int integer(@NotNull JsonObject o, @NotNull String key, int def) {
        // Math.round rounds halves upward, so 2.5 becomes 3 and -2.5 becomes -2.
        return (int) Math.round(number(o, key, def));
    }

    private static boolean bool(@NotNull JsonObject o, @NotNull String key, boolean def) {
        // Only real JSON booleans count; the string "true" yields the default.
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()
                ? e.getAsBoolean() : def;
    }

    @Nullable
    private static String string(@NotNull JsonObject o, @NotNull String key) {
        // Only JSON strings count; a number yields null, which the parsers treat as unset.
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()
                ? e.getAsString() : null;
    }
}
