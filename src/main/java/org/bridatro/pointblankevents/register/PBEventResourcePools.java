package org.bridatro.pointblankevents.register;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The catalog of resource pools, rebuilt whenever the pool resources are
 * reloaded, plus the list of HUD bars applied on the client.
 *
 * <p>A pool is identified by its <b>index</b>, assigned here from a sort of
 * the pool ids, so the same set of files always yields the same indices.
 *
 * <p>A pool that will not parse is skipped with a warning rather than the
 * whole set being rejected.
 *
 * <p><b>Synchronisation:</b> the catalog is immutable and swapped behind a
 * volatile reference; {@link #replace} builds a new one, everything else is a
 * read. The client-side bars follow the same rule.
 */
public enum PBEventResourcePools {
    /**
     * An enum with no constants serves only as a static holder and can never be instantiated.
     */
    ;

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The most pools one catalog holds; pools past this are ignored with a
     * warning.
     */
    public static final int MAX_POOLS = 256;

    /**
     * The most segments one bar draws.
     */
    public static final int MAX_SEGMENTS = 32;

    /** Bumped on every replace, so a reader can tell the catalog changed. */
    private static final AtomicLong GENERATION = new AtomicLong();

    /** The current catalog, swapped as one value so every reader takes it whole. */
    private static volatile Catalog catalog = new Catalog(List.of(), Map.of());

    /** Whether any loaded pool {@linkplain Pool#isWeaponScoped is weapon scoped}. */
    private static volatile boolean weaponPools;

    /**
     * What a pool's value is tied to: the player, the held weapon, or the
     * weapon's stack where it is kept.
     */
    public enum Scope {
        PLAYER,
        WEAPON,
        WEAPON_PERSISTENT;

        /**
         * The scope named by {@code raw}, case-insensitive; {@link #PLAYER}
         * when none is given, {@code null} when the name is unknown.
         */
        @Nullable
        private static Scope parse(@Nullable String raw) {
            if (raw == null) {
                return PLAYER;
            }
            try {
                return valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    /**
     * Everything one catalog is, as one value. {@link #byIndex} holds the pools
     * in index order, {@link #byId} the same pools by id.
     */
    private record Catalog(List<Pool> byIndex, Map<ResourceLocation, Pool> byId) {
    }

    /** Client side, the bars last applied through {@link #applyClientBars}. */
    private static volatile List<PoolBar> clientBars = List.of();

    /**
     * The HUD-side view of one pool, the only part anything that draws a bar
     * knows.
     */
    public record PoolBar(
            int index,
            Component name,
            int color,
            double min,
            double max,
            double rest,
            int segments,
            boolean alwaysShow
    ) {
        /** The span a bar fills, {@code 0} for a degenerate range. */
        private double span() {
            // A reversed or equal range counts as zero span, so fraction and isAtRest never divide
            // by it.
            return Math.max(max - min, 0.0D);
        }

        /**
         * The fill between its ends, clamped to {@code 0..1}; {@code 0} for a
         * degenerate range.
         */
        public double fraction(double amount) {
            double span = span();
            if (span <= 0.0D) {
                return 0.0D;
            }
            // With min 0 and max 100, an amount of 25 gives 0.25. 150 clamps to 1 and -10 clamps
            // to 0.
            return Math.max(0.0D, Math.min(1.0D, (amount - min) / span));
        }

        /**
         * Whether the amount sits at its resting value, to within half a percent
         * of the span. A bar marked {@code alwaysShow} is never at rest.
         */
        public boolean isAtRest(double amount) {
            if (alwaysShow) {
                return false;
            }
            double span = span();
            // The tolerance scales with the range. A span of 100 gives a margin of 0.5. A zero
            // span falls back to a fixed 1.0E-6, so only a near-exact match counts as rest.
            double margin = span <= 0.0D ? 1.0E-6D : span * 0.005D;
            return Math.abs(amount - rest) <= margin;
        }

        /**
         * Whether the bar draws as segments rather than one fill.
         */
        public boolean isSegmented() {
            // A segment count of 0 or 1 draws as a single fill.
            return segments > 1;
        }
    }

    /**
     * One pool as catalogued: what it is, everything needed to {@linkplain #clamp keep}
     * a value inside it, {@linkplain #perTickDelta change} one, or {@linkplain #barSnapshot
     * be drawn} as a bar.
     */
    public record Pool(
            ResourceLocation id,
            int index,
            Scope scope,
            double min,
            double max,
            double start,
            double regenPerSecond,
            int regenDelayTicks,
            double decayPerSecond,
            boolean persist,
            @Nullable Component displayName,
            int color,
            int segments,
            boolean alwaysShow
    ) {
        /**
         * Whether this pool is tied to a weapon rather than to the player.
         */
        public boolean isWeaponScoped() {
            return scope != Scope.PLAYER;
        }

        /**
         * Whether the value is kept on the weapon's stack.
         */
        public boolean isStackPersistent() {
            return scope == Scope.WEAPON_PERSISTENT;
        }

        /**
         * The signed change to apply to a stored amount each tick, the decay subtracted
         * from the regeneration, twenty ticks to the second. Negative when it only drains.
         */
        public double perTickDelta() {
            // With 10 regeneration and 4 decay per second, the change is 0.3 a tick. With 0 and 5,
            // it is -0.25.
            return (regenPerSecond - decayPerSecond) / 20.0D;
        }

        /**
         * Keep an amount inside this pool's range.
         */
        public double clamp(double amount) {
            return Math.max(min, Math.min(max, amount));
        }

        /**
         * The name drawn beside this pool, or nothing.
         */
        @Nullable
        public Component displayName() {
            return displayName;
        }
    }

    /**
     * The HUD view of the catalog: one bar for every pool that has a display name.
     * Pools without a name are left out silently.
     */
    @NotNull
    public static List<PoolBar> barSnapshot() {
        List<PoolBar> bars = new ArrayList<>();
        for (PBEventResourcePools.Pool pool : catalog.byIndex()) {
            if (pool.displayName() == null) {
                continue;
            }
            bars.add(new PoolBar(pool.index(), pool.displayName(), pool.color(),
                    pool.min(), pool.max(), restingValue(pool), pool.segments(), pool.alwaysShow()));
        }
        // The copy is immutable, so a caller cannot change what it was handed.
        return List.copyOf(bars);
    }

    /**
     * Where a pool comes to rest: full when it regenerates faster than it decays, the
     * floor when it decays faster, the start when the two balance.
     */
    private static double restingValue(@NotNull Pool pool) {
        // Equal regeneration and decay, including both zero, leave the pool at its start.
        if (pool.regenPerSecond() > pool.decayPerSecond()) {
            return pool.max();
        }
        if (pool.decayPerSecond() > pool.regenPerSecond()) {
            return pool.min();
        }
        return pool.start();
    }

    public static void applyClientBars(@NotNull List<PoolBar> bars) {
        // Later changes to the caller's list do not reach the held bars.
        clientBars = List.copyOf(bars);
    }

    @NotNull
    public static List<PoolBar> clientBars() {
        return clientBars;
    }

    /* ========================== catalog ========================== */

    /**
     * Increments on every {@link #replace}.
     */
    public static long generation() {
        return GENERATION.get();
    }

    /**
     * The number of loaded pools.
     */
    public static int count() {
        return catalog.byIndex().size();
    }

    @NotNull
    public static List<Pool> all() {
        return catalog.byIndex();
    }

    @Nullable
    public static Pool get(@Nullable ResourceLocation id) {
        return id == null ? null : catalog.byId().get(id);
    }

    public static boolean hasWeaponPools() {
        return weaponPools;
    }

    /**
     * The pool at {@code index}, or null past the live count.
     */
    @Nullable
    public static Pool byIndex(int index) {
        List<Pool> all = catalog.byIndex();
        // A negative index or one past the end gives null rather than throwing.
        return index >= 0 && index < all.size() ? all.get(index) : null;
    }

    public static int indexOf(@Nullable ResourceLocation id) {
        Pool pool = get(id);
        // Both a null id and an unknown id give -1.
        return pool == null ? -1 : pool.index();
    }

    /* ========================== the reload ========================== */
    /**
     * Rebuild the catalog from the loaded resources, indices assigned here and
     * here alone.
     *
     * <p>The ids are sorted before anything else is done with them, so the same
     * set of files always yields the same indices whatever order the map
     * iterates in.
     */
    public static void replace(@NotNull Map<ResourceLocation, JsonElement> resources) {
        List<Pool> all = new ArrayList<>();
        Map<ResourceLocation, Pool> byId = new HashMap<>();
        List<ResourceLocation> ids = new ArrayList<>(resources.keySet());
        // Sorting first makes indices depend only on the set of ids, not on map order.
        ids.sort(ResourceLocation::compareTo);
        for (ResourceLocation id : ids) {
            // Only pools that parsed count toward the cap, so skipped files do not use up slots.
            // Ids that sort after the cutoff are the ones dropped.
            if (all.size() >= MAX_POOLS) {
                LOGGER.warn("[PBEventResourcePools] more than {} pools declared, ignoring '{}' and the rest", MAX_POOLS, id);
                break;
            }
            JsonElement raw = resources.get(id);
            if (raw == null || !raw.isJsonObject()) {
                LOGGER.warn("[PBEventResourcePools] '{}' must be an object, ignoring", id);
                continue;
            }
            // The index is the count accepted so far, so indices stay dense from 0 even when files
            // are skipped. byIndex(int) relies on index equalling list position.
            Pool pool = parse(id, raw.getAsJsonObject(), all.size());
            if (pool != null) {
                all.add(pool);
                byId.put(id, pool);
            }
        }
        //swapped as one value, so a reader never takes halves of two catalogs
        catalog = new Catalog(List.copyOf(all), Map.copyOf(byId));
        // This flag is a separate volatile from the catalog, written just after it.
        weaponPools = all.stream().anyMatch(Pool::isWeaponScoped);
        // The generation is bumped last, so a reader that sees the new generation also sees the
        // new catalog.
        GENERATION.incrementAndGet();
        // An empty reload still swaps in an empty catalog and bumps the generation. It only skips
        // the log line.
        if (!all.isEmpty()) {
            LOGGER.info("[PBEventResourcePools] {} pool(s) loaded", all.size());
        }
    }

    /**
     * One pool from its json object, or {@code null} with a warning when its range
     * or scope is invalid.
     */
    @Nullable
    private static Pool parse(@NotNull ResourceLocation id, @NotNull JsonObject json, int index) {
        // The defaults give 0 to 100. Equal bounds are rejected too, so every loaded pool has a
        // positive span.
        double max = number(json, "max", 100.0D);
        double min = number(json, "min", 0.0D);
        if (max <= min) {
            LOGGER.warn("[PBEventResourcePools] '{}' has max {} at or below min {}, ignoring", id, max, min);
            return null;
        }
        String rawScope = json.has("scope") && json.get("scope").isJsonPrimitive()
                ? json.get("scope").getAsString()
                : null;
        // A missing or non-primitive scope reaches parse as null and becomes PLAYER. Only an
        // unknown name is refused.
        Scope scope = Scope.parse(rawScope);
        if (scope == null) {
            LOGGER.warn("[PBEventResourcePools] '{}' has unknown scope '{}', expected one of {}; ignoring",
                    id,
                    rawScope,
                    Arrays.stream(Scope.values())
                            .map(s -> s.name().toLowerCase(Locale.ROOT))
                            .collect(Collectors.joining(", ")));
            return null;
        }
        // Start defaults to max and is clamped into range. Start 150 in 0 to 100 becomes 100.
        double start = Math.max(min, Math.min(max, number(json, "start", max)));
        // Negative rates become 0, so they also pass the stack-persistent check below.
        double regen = Math.max(0.0D, number(json, "regenPerSecond", 0.0D));
        double decay = Math.max(0.0D, number(json, "decayPerSecond", 0.0D));
        // The cast truncates, so 2.9 ticks becomes 2. Negative values become 0.
        int regenDelay = Math.max(0, (int) number(json, "regenDelayTicks", 0.0D));
        //a value kept on the stack may not drift on its own
        if (scope == Scope.WEAPON_PERSISTENT && (regen > 0.0D || decay > 0.0D)) {
            LOGGER.warn("[PBEventResourcePools] '{}' is {} and cannot also regenerate or decay "
                            + "(regenPerSecond={}, decayPerSecond={}). A value kept on the stack is for "
                            + "something a player sets, not for a gauge that drifts; use scope 'weapon' for a "
                            + "gauge. Ignoring the pool.",
                    id,
                    PBEventResourcePools.Scope.WEAPON_PERSISTENT.name().toLowerCase(Locale.ROOT),
                    regen,
                    decay);
            return null;
        }
        boolean persist = !json.has("persist") || json.get("persist").getAsBoolean();
        // Any scope other than PLAYER always ends with persist false. The warning fires only when
        // the file set persist explicitly.
        if (scope != PBEventResourcePools.Scope.PLAYER && json.has("persist")) {
            LOGGER.warn("[PBEventResourcePools] '{}' is {}-scoped and cannot declare persist; {} Ignoring persist.",
                    id,
                    scope.name().toLowerCase(Locale.ROOT),
                    scope == PBEventResourcePools.Scope.WEAPON ? "a weapon gauge resets when the weapon is put away." : "a stack-persistent pool already travels with the weapon.");
            persist = false;
        } else if (scope != PBEventResourcePools.Scope.PLAYER) {
            persist = false;
        }
        //the optional HUD bar: name, colour, segments and whether it always shows
        Component displayName = null;
        // The default is white, also used when the colour fails to parse.
        int color = 0xFFFFFF;
        int segments = 0;
        // A stack-persistent pool shows its bar by default. display.alwaysShow can still turn this
        // off.
        boolean alwaysShow = (scope == Scope.WEAPON_PERSISTENT);
        JsonElement raw = json.get("display");
        if (raw != null && !raw.isJsonNull()) {
            if (!raw.isJsonObject()) {
                LOGGER.warn("[PBEventResourcePools] '{}' has a 'display' that is not an object, so it draws no HUD bar", id);
            } else {
                JsonObject display = raw.getAsJsonObject();
                displayName = parseDisplayName(id, display.get("name"));
                JsonElement rawColor = display.get("color");
                if (rawColor != null && !rawColor.isJsonNull()) {
                    color = parseColor(id, rawColor, color);
                }
                // Segments are clamped to 0 through MAX_SEGMENTS. A fractional count truncates.
                segments = Math.max(0, Math.min(MAX_SEGMENTS, (int) number(display, "segments", 0.0D)));
                JsonElement rawAlwaysShow = display.get("alwaysShow");
                // A non-primitive alwaysShow is ignored, keeping the scope default.
                if (rawAlwaysShow != null && rawAlwaysShow.isJsonPrimitive()) {
                    alwaysShow = rawAlwaysShow.getAsBoolean();
                }
            }
        }
        return new Pool(id, index, scope, min, max, start, regen, regenDelay, decay, persist,
                displayName, color, segments, alwaysShow);
    }

    /**
     * The name a pool's bar is titled with: a string is taken as a language key,
     * anything else is read as a text component.
     */
    @Nullable
    private static Component parseDisplayName(@NotNull ResourceLocation id, @Nullable JsonElement raw) {
        // With no name, the pool draws no bar, since barSnapshot skips unnamed pools.
        if (raw == null || raw.isJsonNull()) {
            return null;
        }
        if (raw.isJsonPrimitive() && raw.getAsJsonPrimitive().isString()) {
            return Component.m_237115_(raw.getAsString());
        }
        try {
            return Component.Serializer.m_130691_(raw);
        } catch (RuntimeException exception) {
            LOGGER.warn("[PBEventResourcePools] '{}' has a display.name that is neither a language key nor a text component, "
                    + "so it draws no HUD bar", id, exception);
            return null;
        }
    }

    private static int parseColor(@NotNull ResourceLocation id, @NotNull JsonElement raw, int fallback) {
        if (raw.isJsonPrimitive() && raw.getAsJsonPrimitive().isString()) {
            String text = raw.getAsString().trim();
            if (text.startsWith("#")) {
                text = text.substring(1);
            }
            try {
                // Only the low 24 bits are kept, so "7F33CCFF" gives 0x33CCFF. Text too large for
                // an int throws, and the method falls back.
                return Integer.parseInt(text, 16) & 0xFFFFFF;
            } catch (NumberFormatException ignored) {
            }
        }
        // A non-string colour or unparseable text lands here.
        LOGGER.warn("[PBEventResourcePools] '{}' has a display.color '{}' that is not a hex string like \"#33CCFF\", "
                + "drawing its bar white instead", id, raw);
        return fallback;
    }

    private static double number(@NotNull JsonObject json, @NotNull String key, double fallback) {
        // Only numeric primitives are read. A quoted "5", a boolean or an object gives the
        // fallback.
        return json.has(key) && json.get(key).isJsonPrimitive() && json.getAsJsonPrimitive(key).isNumber()
                ? json.get(key).getAsDouble()
                : fallback;
    }
}
