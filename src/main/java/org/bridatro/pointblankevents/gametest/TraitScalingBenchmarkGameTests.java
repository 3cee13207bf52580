/*
 * Benchmarks how the cost of the combat-rule system grows along seven separate axes, all inside
 * one game test, and reports a mean and percentile timings for each point. The test method runs
 * the sweeps in a fixed order. Each sweep replaces the live trait catalog through
 * PBEventCombatTraits.replaceTraits with JSON built by the helpers here, stamps guns with
 * StackTraits, and times one hot-path call (collect, tickPlayer, recordEvent or replaceTraits)
 * through measure or measureOnce. Every sweep overwrites the shared catalog, so the shipped data
 * is reloaded in a finally block and again after the batch. Results are logged and written as a
 * timestamped CSV, and a spark profiler session brackets the run when that mod is loaded.
 */
package org.bridatro.pointblankevents.gametest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import com.vicmatskiv.pointblank.item.GunItem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.handler.CombatDataReloadHandler;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.service.CombatRuleService;
import org.bridatro.pointblankevents.util.StackTraits;
import org.slf4j.Logger;

/**
 * Isolates the runtime cost curve of every axis along which a modpacker can grow
 * the combat-rule system.
 *
 * <p>Each sweep changes exactly one axis and times the production hot path, so a
 * reported cost can be attributed to that axis. Results are logged and written as
 * a CSV file. The sweeps only run when the {@code PBEVENTS_STRESS} environment
 * variable is {@code true}.
 */
@GameTestHolder("pointblankevents")
@PrefixGameTestTemplate(false)
public final class TraitScalingBenchmarkGameTests {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Shared batch name that ties the before-batch hook, the after-batch hook and the sweep test
     * together, so the hooks run only around this test's batch.
     */
    private static final String BATCH = "pointblankevents_trait_scaling";
    /**
     * Parsed by enabled(); each hook and the test do nothing unless this variable reads as true.
     */
    private static final String ENABLE_ENV = "PBEVENTS_STRESS";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final int TIMEOUT_TICKS = 12_000;

    /**
     * Each id is resolved by testGun, which checks that it is a GunItem. TICK_GUN is used by both
     * tick-driven sweeps.
     */
    private static final ResourceLocation SIGNATURE_GUN = gun("scarl");
    private static final ResourceLocation WIDTH_GUN = gun("g41");
    private static final ResourceLocation DEPTH_GUN = gun("tmp");
    private static final ResourceLocation TICK_GUN = gun("l96a1");
    private static final ResourceLocation TARGET_GUN = gun("m590");

    /**
     * The counts cluster around 256 because entries above 256 carry the note about the
     * stack-signature cache capacity. The last entry, 1024, sets how many distinct stacks are
     * built.
     */
    private static final int[] SIGNATURE_COUNTS = {1, 16, 64, 128, 192, 224, 255, 256, 288, 384, 512, 1024};
    /**
     * Ordered pairs of two different traits from 40 give 40 × 39 = 1560 possible stacks, which is
     * more than the 1024 the widest signature count needs.
     */
    private static final int SIGNATURE_POOL = 40;
    /**
     * The last entry, 32, is the number of width traits loaded. Any entry equal to
     * StackTraits.MAX_TRAITS is noted in the results.
     */
    private static final int[] TRAITS_PER_STACK = {1, 2, 4, 8, 16, 24, 32};
    private static final int[] RULES_PER_GUN = {1, 4, 16, 32, 64, 128, 256};
    /**
     * Sizes above PBEventCombatTraits.MAX_SYNCED_TRAITS get a note that the excess traits are
     * parsed and then dropped.
     */
    private static final int[] CATALOG_SIZES = {16, 64, 128, 255, 256, 512, 1024};
    private static final int[] INHERITANCE_DEPTHS = {1, 2, 4, 8, 16, 32, 64, 128, 256};
    private static final int[] TARGET_CARDINALITIES = {1, 8, 64, 256, 1024, 4096};
    private static final int[] PLAYER_COUNTS = {1, 10, 25, 50, 100};

    /**
     * measure runs 8 untimed batches and then 32 timed batches, each of the per-sample operation
     * count. With 64 collects per sample, that makes 2048 timed operations per point.
     */
    private static final int WARMUP_SAMPLES = 8;
    private static final int MEASURED_SAMPLES = 32;
    private static final int COLLECTS_PER_SAMPLE = 64;
    private static final int TICKS_PER_SAMPLE = 4;
    private static final int EVENTS_PER_SAMPLE = 128;
    /**
     * measureOnce has no warm-up, so each catalog-load point is only these 3 timed replaceTraits
     * calls.
     */
    private static final int LOAD_SAMPLES = 3;

    /**
     * Both worstCaseCatalog and each gun in the concurrent-player sweep use this many traits, so
     * every gun carries the whole worst-case catalog.
     */
    private static final int WORST_CASE_TRAITS_PER_GUN = 8;
    /**
     * The concurrent-player note divides the mean cost by this budget to express it as a
     * percentage.
     */
    private static final double TICK_BUDGET_MS = 50.0D;

    private TraitScalingBenchmarkGameTests() {
    }

    /**
     * Starts a spark profiling session before the batch, but only when stress runs are enabled and
     * spark is loaded. The matching stop command is issued at the end of the sweep test.
     */
    @BeforeBatch(m_177037_ = BATCH)
    public static void startProfiler(@NotNull ServerLevel level) {
        if (!enabled() || !ModList.get().isLoaded("spark")) {
            return;
        }
        runCommand(level, "spark profiler start");
    }

    /**
     * Reloads the shipped combat data after the batch, so a sweep that replaced the catalog cannot
     * leave benchmark traits active for later batches.
     */
    @AfterBatch(m_177036_ = BATCH)
    public static void restoreShippedCatalog(@NotNull ServerLevel level) {
        if (enabled()) {
            CombatDataReloadHandler.reload(level.m_7654_());
        }
    }

    /**
     * Runs every sweep in sequence on one server thread, so the timeout covers all of them
     * together.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = TIMEOUT_TICKS)
    public static void traitScalingSweeps(@NotNull GameTestHelper helper) {
        // With the variable unset or not "true", the helper is called at once and no sweep,
        // catalog change or file write happens.
        if (!enabled()) {
            helper.m_177412_();
            return;
        }

        ServerLevel level = helper.m_177100_();
        List<Measurement> results = new ArrayList<>();
        // The sweeps must run in this order because each one loads its own catalog, replacing the
        // previous one. The finally block reloads the shipped data even when a sweep throws.
        try {
            results.addAll(sweepDistinctSignatures(helper));
            results.addAll(sweepTraitsPerStack(helper));
            results.addAll(sweepRulesPerGun(helper));
            results.addAll(sweepCatalogLoad(level));
            results.addAll(sweepInheritanceDepth(level));
            results.addAll(sweepTargetCardinality(helper));
            results.addAll(sweepConcurrentPlayers(helper));
        } finally {
            CombatDataReloadHandler.reload(level.m_7654_());
        }

        // One log line per measured point, with nanosecond figures formatted to three decimals.
        for (Measurement result : results) {
            LOGGER.info("[PBEventStress] sweep={} {}={} meanNs={} p50Ns={} p95Ns={} p99Ns={} {}",
                    result.sweep(), result.axis(), result.axisValue(),
                    format(result.meanNanos()), format(result.p50Nanos()),
                    format(result.p95Nanos()), format(result.p99Nanos()),
                    result.note());
        }

        try {
            Path output = writeResults(results);
            LOGGER.info("[PBEventStress] CSV written to {}", output.toAbsolutePath());
        } catch (IOException exception) {
            // A failed write is reported through the helper with the exception message, and the
            // method returns before the profiler is stopped.
            helper.m_177284_("Could not write scaling results: " + exception.getMessage());
            return;
        }

        if (ModList.get().isLoaded("spark")) {
            runCommand(level, "spark profiler stop --save-to-file");
            // The final helper call is deferred by 20 ticks after the spark stop command is
            // issued, instead of being made at once.
            helper.m_177306_(20L, helper::m_177412_);
            return;
        }

        helper.m_177412_();
    }

    @NotNull
    private static List<Measurement> sweepDistinctSignatures(@NotNull GameTestHelper helper) {
        // The widest count, 1024, is read from the last array entry, so the array must stay in
        // ascending order.
        int widest = SIGNATURE_COUNTS[SIGNATURE_COUNTS.length - 1];
        loadCatalog(namedTraits("sig", SIGNATURE_POOL, 1));
        Player player = helper.m_177368_();

        // The stacks are built once, each with a distinct pair of traits; the sweep only varies
        // how many of them are cycled through.
        List<ItemStack> guns = new ArrayList<>(widest);
        // The nested loops fill guns with ordered pairs: first=0 pairs with second=1..39, then
        // first=1 pairs with 0 and 2..39, and so on. Both loops stop once 1024 stacks exist,
        // partway through first=26.
        for (int first = 0; first < SIGNATURE_POOL && guns.size() < widest; first++) {
            for (int second = 0; second < SIGNATURE_POOL && guns.size() < widest; second++) {
                if (first == second) {
                    continue;
                }
                ItemStack gun = testGun(helper, SIGNATURE_GUN);
                StackTraits.write(gun, List.of(trait("sig_" + first), trait("sig_" + second)));
                guns.add(gun);
            }
        }

        List<Measurement> results = new ArrayList<>(SIGNATURE_COUNTS.length);
        for (int live : SIGNATURE_COUNTS) {
            // A one-element array lets the lambda advance the cursor. It restarts at 0 for each
            // count, so live=16 cycles through stacks 0..15 only.
            int[] cursor = {0};
            results.add(measure("distinct_signatures", "signatures", live, COLLECTS_PER_SAMPLE,
                    live > 256
                            ? "past the stack-signature cache capacity" : "",
                    () -> {
                        ItemStack gun = guns.get(cursor[0]);
                        cursor[0] = (cursor[0] + 1) % live;
                        CombatRuleService.collect(player, gun, PBEventCombatRules.Trigger.HIT);
                    }));
        }

        // The synthetic logout clears whatever CombatRuleHandler keeps for this mock player before
        // the next sweep builds its own player.
        CombatRuleHandler.onLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
        return results;
    }

    @NotNull
    private static List<Measurement> sweepTraitsPerStack(@NotNull GameTestHelper helper) {
        // The catalog holds the 32 width traits up front. Each step stamps the first `stamped` of
        // them onto a fresh gun, so the number of traits on the stack is the only thing that
        // changes.
        int widest = TRAITS_PER_STACK[TRAITS_PER_STACK.length - 1];
        loadCatalog(namedTraits("width", widest, 1));
        Player player = helper.m_177368_();

        List<Measurement> results = new ArrayList<>(TRAITS_PER_STACK.length);
        for (int stamped : TRAITS_PER_STACK) {
            ItemStack gun = testGun(helper, WIDTH_GUN);
            List<ResourceLocation> references = new ArrayList<>(stamped);
            for (int index = 0; index < stamped; index++) {
                references.add(trait("width_" + index));
            }
            StackTraits.write(gun, references);

            // The timed operation is a HIT collect on the same gun each time, so per-stack
            // caching, if any, applies equally at every width.
            results.add(measure("traits_per_stack", "traits", stamped, COLLECTS_PER_SAMPLE,
                    stamped == StackTraits.MAX_TRAITS ? "at StackTraits.MAX_TRAITS" : "",
                    () -> CombatRuleService.collect(player, gun, PBEventCombatRules.Trigger.HIT)));
        }

        CombatRuleHandler.onLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
        return results;
    }

    @NotNull
    private static List<Measurement> sweepRulesPerGun(@NotNull GameTestHelper helper) {
        List<Measurement> results = new ArrayList<>(RULES_PER_GUN.length);
        Player player = helper.m_177368_();
        for (int rules : RULES_PER_GUN) {
            // Each step loads a one-trait catalog whose single trait carries `rules` passive
            // rules, so the rule count is the only thing that changes between points.
            Map<ResourceLocation, JsonElement> catalog = Map.of(trait("tick_load"), passiveTrait("tick_load", rules));
            loadCatalog(catalog);

            ItemStack gun = testGun(helper, TICK_GUN);
            StackTraits.write(gun, List.of(trait("tick_load")));
            // The gun is placed at index 0 of the player container so tickPlayer sees it. A fresh
            // gun replaces the previous step's gun there.
            player.m_150109_().m_6836_(0, gun);

            // Each sample is 4 tickPlayer calls, so a point is 32 × 4 = 128 timed ticks after 8 ×
            // 4 warm-up ticks.
            results.add(measure("rules_per_gun", "rules", rules, TICKS_PER_SAMPLE,
                    "lifecycle rules re-evaluated every tick",
                    () -> CombatRuleHandler.tickPlayer(player)));
        }

        // Index 0 is emptied before logout so the benchmark gun does not stay with the mock
        // player.
        player.m_150109_().m_6836_(0, ItemStack.f_41583_);
        CombatRuleHandler.onLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
        return results;
    }

    @NotNull
    private static List<Measurement> sweepCatalogLoad(@NotNull ServerLevel level) {
        List<Measurement> results = new ArrayList<>(CATALOG_SIZES.length);
        for (int size : CATALOG_SIZES) {
            // Every catalog trait has 4 HIT rules, so catalog size is the only axis. Building the
            // JSON happens outside the timed lambda, which times only replaceTraits.
            Map<ResourceLocation, JsonElement> catalog = namedTraits("catalog", size, 4);
            results.add(measureOnce("catalog_load", "traits", size, LOAD_SAMPLES,
                    size > PBEventCombatTraits.MAX_SYNCED_TRAITS
                            ? "past MAX_SYNCED_TRAITS; excess parsed then dropped" : "",
                    () -> PBEventCombatTraits.replaceTraits(catalog)));
        }

        // Restore the shipped catalog after the replacements above.
        CombatDataReloadHandler.reload(level.m_7654_());
        return results;
    }

    @NotNull
    private static List<Measurement> sweepInheritanceDepth(@NotNull ServerLevel level) {
        List<Measurement> results = new ArrayList<>(INHERITANCE_DEPTHS.length);
        for (int depth : INHERITANCE_DEPTHS) {
            // The chain JSON is built outside the timing, so each of the 3 samples times only
            // replaceTraits resolving a chain of `depth` parent links.
            Map<ResourceLocation, JsonElement> chain = inheritanceChain(depth);
            results.add(measureOnce("inheritance_depth", "depth", depth, LOAD_SAMPLES,
                    "leaf inherits " + depth + " rule(s)",
                    () -> PBEventCombatTraits.replaceTraits(chain)));
        }

        CombatDataReloadHandler.reload(level.m_7654_());
        return results;
    }

    @NotNull
    private static List<Measurement> sweepTargetCardinality(@NotNull GameTestHelper helper) {
        Map<ResourceLocation, JsonElement> catalog = Map.of(trait("target_window"), targetWindowTrait());
        loadCatalog(catalog);
        ServerLevel level = helper.m_177100_();
        // The level data's tick value is stepped by hand so recorded hits land on distinct ticks.
        // startTick is kept so the finally block can restore it.
        ServerLevelData levelData = (ServerLevelData) level.m_6106_();
        long startTick = level.m_46467_();

        List<Measurement> results = new ArrayList<>(TARGET_CARDINALITIES.length);
        try {
            for (int cardinality : TARGET_CARDINALITIES) {
                // Each cardinality gets a fresh player and gun, so identities recorded at earlier
                // points do not inflate the window.
                Player player = helper.m_177368_();
                ItemStack gun = testGun(helper, TARGET_GUN);
                StackTraits.write(gun, List.of(trait("target_window")));
                player.m_150109_().m_6836_(0, gun);

                // Pre-records one HIT per distinct target, stepping one tick apart: cardinality 64
                // fills ticks startTick..startTick+63. This leaves the window already holding
                // every identity before timing begins.
                for (int index = 0; index < cardinality; index++) {
                    levelData.m_6253_(startTick + index);
                    CombatRuleHandler.recordEvent(player, gun, PBEventCombatRules.TimerSignal.HIT, target(index));
                }

                // The clock is moved one tick past the last seeded hit. Every timed event then
                // falls on that same tick, inside the 1200-tick window.
                levelData.m_6253_(startTick + cardinality);
                int[] cursor = {0};
                results.add(measure("target_cardinality", "targets", cardinality, EVENTS_PER_SAMPLE,
                        "distinct identities live in a " + 1200 + "-tick window",
                        () -> CombatRuleHandler.recordEvent(player, gun, PBEventCombatRules.TimerSignal.HIT,
                                target(cursor[0]++ % Math.max(1, cardinality)))));

                CombatRuleHandler.onLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
            }
        } finally {
            // Restores the original tick value even if a sweep step throws.
            levelData.m_6253_(startTick);
        }
        return results;
    }

    @NotNull
    private static List<Measurement> sweepConcurrentPlayers(@NotNull GameTestHelper helper) {
        Map<ResourceLocation, JsonElement> catalog = worstCaseCatalog();
        loadCatalog(catalog);
        ServerLevel level = helper.m_177100_();

        // All 100 players are created and equipped before timing. Each count then ticks only the
        // first `count` of them, so smaller counts reuse the same warmed players.
        int widest = PLAYER_COUNTS[PLAYER_COUNTS.length - 1];
        List<Player> players = new ArrayList<>(widest);
        // Every gun references the same worst_0..worst_7 traits, matching the eight entries that
        // worstCaseCatalog loads.
        List<ResourceLocation> references = new ArrayList<>(WORST_CASE_TRAITS_PER_GUN);
        for (int index = 0; index < WORST_CASE_TRAITS_PER_GUN; index++) {
            references.add(trait("worst_" + index));
        }
        for (int index = 0; index < widest; index++) {
            Player player = helper.m_177368_();
            ItemStack gun = testGun(helper, TICK_GUN);
            StackTraits.write(gun, references);
            player.m_150109_().m_6836_(0, gun);
            players.add(player);
        }

        // Worst case: every player starts with a full shot window.
        seedShotHistory(level, players);

        List<Measurement> results = new ArrayList<>(PLAYER_COUNTS.length);
        for (int count : PLAYER_COUNTS) {
            Measurement measurement = measure("concurrent_players", "players", count, TICKS_PER_SAMPLE,
                    WORST_CASE_TRAITS_PER_GUN + " traits per gun with a full shot history",
                    () -> {
                        // One operation ticks `count` players back to back. Its mean is therefore
                        // the cost of one server tick's rule work for that many players.
                        for (int index = 0; index < count; index++) {
                            CombatRuleHandler.tickPlayer(players.get(index));
                        }
                    });
            // The cost of ticking all players is reported as a share of one server tick.
            double tickMs = measurement.meanNanos() / 1_000_000.0D;
            // Example: a mean of 5,000,000 ns becomes 5 ms, and 5 / 50 × 100 is reported as
            // 10.000% of the 50ms tick budget.
            results.add(measurement.withNote(measurement.note()
                    + "; " + format(tickMs / TICK_BUDGET_MS * 100.0D) + "% of the " + (int) TICK_BUDGET_MS + "ms tick budget"));
        }

        // Each player's gun slot is emptied and a logout is sent, so no per-player state from this
        // sweep remains.
        for (Player player : players) {
            player.m_150109_().m_6836_(0, ItemStack.f_41583_);
            CombatRuleHandler.onLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
        }
        return results;
    }

    private static void seedShotHistory(@NotNull ServerLevel level, @NotNull List<Player> players) {
        long now = level.m_46467_();
        ServerLevelData levelData = (ServerLevelData) level.m_6106_();
        // firstTick is now − 1199, so the offsets 0..1199 cover ticks now−1199 through now,
        // exactly 1200 ticks, ending on the current tick.
        long firstTick = now - 1200L + 1L;
        try {
            for (int offset = 0; offset < 1200; offset++) {
                // Each tick records one SHOT per player against the gun at that player's main
                // hand. 100 players get 1200 shots each, which meets every windowRule minCount of
                // 1 to 8.
                levelData.m_6253_(firstTick + offset);
                for (Player player : players) {
                    CombatRuleHandler.recordEvent(player, player.m_21205_(),
                            PBEventCombatRules.TimerSignal.SHOT);
                }
            }
        } finally {
            // Puts the clock back to the tick read at entry, even if recording throws.
            levelData.m_6253_(now);
        }
    }

    @NotNull
    private static Measurement measure(@NotNull String sweep, @NotNull String axis, long axisValue,
                                       int operationsPerSample, @NotNull String note, @NotNull Runnable operation) {
        // Warm-up batches run the operation untimed with the same count as the measured batches,
        // and their results are discarded.
        for (int sample = 0; sample < WARMUP_SAMPLES; sample++) {
            for (int index = 0; index < operationsPerSample; index++) {
                operation.run();
            }
        }

        long[] perOperation = new long[MEASURED_SAMPLES];
        long total = 0L;
        for (int sample = 0; sample < MEASURED_SAMPLES; sample++) {
            long started = System.nanoTime();
            for (int index = 0; index < operationsPerSample; index++) {
                operation.run();
            }
            long elapsed = System.nanoTime() - started;
            // Each sample stores its batch time divided by the operation count, using integer
            // division. A 64-collect batch of 640,050 ns is stored as 10,000 ns.
            perOperation[sample] = elapsed / operationsPerSample;
            total += elapsed;
        }

        // The mean comes from the undivided total, so it keeps the sub-nanosecond remainders that
        // the per-sample values drop.
        return summarize(sweep, axis, axisValue, MEASURED_SAMPLES * operationsPerSample,
                (double) total / (MEASURED_SAMPLES * operationsPerSample), perOperation, note);
    }

    @NotNull
    private static Measurement measureOnce(@NotNull String sweep, @NotNull String axis, long axisValue,
                                           int samples, @NotNull String note, @NotNull Runnable operation) {
        // Each sample is one uncached call, for operations whose single call is already long, such
        // as a catalog replacement.
        long[] perOperation = new long[samples];
        long total = 0L;
        for (int sample = 0; sample < samples; sample++) {
            long started = System.nanoTime();
            operation.run();
            long elapsed = System.nanoTime() - started;
            perOperation[sample] = elapsed;
            total += elapsed;
        }
        return summarize(sweep, axis, axisValue, samples, (double) total / samples, perOperation, note);
    }

    @NotNull
    private static Measurement summarize(@NotNull String sweep, @NotNull String axis, long axisValue, int operations,
                                         double meanNanos, @NotNull long[] perOperation, @NotNull String note) {
        // Sorts a copy, so the caller's array keeps its sample order.
        long[] sorted = perOperation.clone();
        Arrays.sort(sorted);
        return new Measurement(sweep, axis, axisValue, operations, meanNanos,
                percentile(sorted, 0.50D), percentile(sorted, 0.95D), percentile(sorted, 0.99D), note);
    }

    private static double percentile(@NotNull long[] sorted, double quantile) {
        // The index is ceil(n × q) − 1, clamped to the array. With 32 samples, p50 → index 15, p95
        // → ceil(30.4) − 1 = 30, and p99 → ceil(31.68) − 1 = 31. With 3 samples, p50 → index 1 and
        // both p95 and p99 → index 2.
        int index = Math.max(0, Math.min(sorted.length - 1, (int) Math.ceil(sorted.length * quantile) - 1));
        return sorted[index];
    }

    private static void loadCatalog(@NotNull Map<ResourceLocation, JsonElement> traits) {
        // This is the same replacement path the sweeps time. It swaps the whole live catalog
        // rather than adding to it.
        PBEventCombatTraits.replaceTraits(traits);
    }

    @NotNull
    private static Map<ResourceLocation, JsonElement> namedTraits(@NotNull String prefix, int count, int rules) {
        // A LinkedHashMap keeps the traits in index order, so the catalog is handed over in the
        // order prefix_0, prefix_1 and so on.
        Map<ResourceLocation, JsonElement> traits = new LinkedHashMap<>(count);
        for (int index = 0; index < count; index++) {
            traits.put(trait(prefix + "_" + index), hitTrait(prefix + "_" + index, rules));
        }
        return traits;
    }

    @NotNull
    private static Map<ResourceLocation, JsonElement> worstCaseCatalog() {
        Map<ResourceLocation, JsonElement> traits = new LinkedHashMap<>(WORST_CASE_TRAITS_PER_GUN);
        for (int index = 0; index < WORST_CASE_TRAITS_PER_GUN; index++) {
            JsonArray rules = new JsonArray();
            rules.add(passiveRule("worst_passive_" + index, 0.05D));
            // minCount is index + 1, so worst_0 needs one shot in the window and worst_7 needs
            // eight. The seeded 1200-shot history satisfies all of them.
            rules.add(windowRule("worst_enter_" + index, "condition_enter", index + 1));
            rules.add(windowRule("worst_exit_" + index, "condition_exit", index + 1));
            JsonObject trait = new JsonObject();
            trait.add("rules", rules);
            traits.put(trait("worst_" + index), trait);
        }
        return traits;
    }

    @NotNull
    private static JsonElement hitTrait(@NotNull String prefix, int rules) {
        JsonArray array = new JsonArray();
        for (int index = 0; index < rules; index++) {
            JsonObject rule = new JsonObject();
            rule.addProperty("id", prefix + "_hit_" + index);
            rule.addProperty("trigger", "hit");
            JsonObject effects = new JsonObject();
            // Each rule gets a slightly different multiplier: index 0 → 1.01 and index 5 → 1.015.
            // This keeps the rules of one trait from being identical.
            effects.addProperty("damageMultiplier", 1.01D + index / 1000.0D);
            rule.add("effects", effects);
            array.add(rule);
        }
        JsonObject trait = new JsonObject();
        trait.add("rules", array);
        return trait;
    }

    @NotNull
    private static JsonElement passiveTrait(@NotNull String prefix, int rules) {
        JsonArray array = new JsonArray();
        for (int index = 0; index < rules; index++) {
            array.add(passiveRule(prefix + "_passive_" + index, 0.01D));
        }
        JsonObject trait = new JsonObject();
        trait.add("rules", array);
        return trait;
    }

    @NotNull
    private static JsonObject passiveRule(@NotNull String id, double amount) {
        JsonObject rule = new JsonObject();
        rule.addProperty("id", id);
        // A passive rule whose condition is a minimum health fraction of 0.0. It adds a
        // multiply_total modifier of `amount` to the bullet_damage attribute.
        rule.addProperty("trigger", "passive");
        JsonObject conditions = new JsonObject();
        conditions.addProperty("minHealthFraction", 0.0D);
        rule.add("conditions", conditions);
        JsonObject modifier = new JsonObject();
        modifier.addProperty("amount", amount);
        modifier.addProperty("operation", "multiply_total");
        JsonObject attributes = new JsonObject();
        attributes.add("pointblankevents:bullet_damage", modifier);
        JsonObject effects = new JsonObject();
        effects.add("attributes", attributes);
        rule.add("effects", effects);
        return rule;
    }

    @NotNull
    private static JsonObject windowRule(@NotNull String id, @NotNull String trigger, int minCount) {
        JsonObject window = new JsonObject();
        window.addProperty("event", "shot");
        // The 1200-tick window matches the span of history seeded by seedShotHistory.
        window.addProperty("withinTicks", 1200);
        window.addProperty("minCount", minCount);
        JsonObject conditions = new JsonObject();
        conditions.add("eventWindow", window);
        JsonObject mutation = new JsonObject();
        // Each firing adds 1 to a permanent variable named by the rule id, so every enter or exit
        // transition writes state.
        mutation.addProperty("scope", "permanent");
        mutation.addProperty("operation", "add");
        mutation.addProperty("value", 1);
        JsonObject variables = new JsonObject();
        variables.add(id, mutation);
        JsonObject effects = new JsonObject();
        effects.add("variables", variables);
        JsonObject rule = new JsonObject();
        rule.addProperty("id", id);
        rule.addProperty("trigger", trigger);
        rule.add("conditions", conditions);
        rule.add("effects", effects);
        return rule;
    }

    @NotNull
    private static JsonElement targetWindowTrait() {
        JsonObject window = new JsonObject();
        window.addProperty("event", "hit");
        window.addProperty("withinTicks", 1200);
        // The rule needs at least 3 distinct targets hit within 1200 ticks. Every cardinality
        // except 1 seeds enough targets to meet it.
        window.addProperty("minDistinctTargets", 3);
        JsonObject conditions = new JsonObject();
        conditions.add("eventWindow", window);
        JsonObject rule = new JsonObject();
        rule.addProperty("id", "target_window_distinct");
        rule.addProperty("trigger", "condition_enter");
        rule.add("conditions", conditions);
        JsonObject effects = new JsonObject();
        effects.addProperty("damageMultiplier", 1.1D);
        rule.add("effects", effects);
        JsonArray rules = new JsonArray();
        rules.add(rule);
        JsonObject trait = new JsonObject();
        trait.add("rules", rules);
        return trait;
    }

    @NotNull
    private static Map<ResourceLocation, JsonElement> inheritanceChain(int depth) {
        Map<ResourceLocation, JsonElement> traits = new LinkedHashMap<>(depth);
        for (int level = 0; level < depth; level++) {
            // Each level is a one-rule HIT trait. The root, chain_0, has no parent, and each later
            // level names the level before it, so the leaf at depth − 1 sits depth − 1 links from
            // the root.
            JsonObject trait = hitTrait("chain_" + level, 1).getAsJsonObject();
            if (level > 0) {
                // The parent is stored as the full resource location string of the previous level,
                // for example pointblankevents:scaling/chain_0.
                trait.addProperty("parent", trait("chain_" + (level - 1)).toString());
            }
            traits.put(trait("chain_" + level), trait);
        }
        return traits;
    }

    @NotNull
    private static Path writeResults(@NotNull List<Measurement> results) throws IOException {
        Path directory = FMLPaths.GAMEDIR.get().resolve("benchmark-results");
        Files.createDirectories(directory);
        // Epoch milliseconds in the file name keep separate runs from overwriting each other's
        // files.
        Path output = directory.resolve("trait-scaling-" + Instant.now().toEpochMilli() + ".csv");
        StringBuilder csv = new StringBuilder(
                "sweep,axis,axis_value,operations,mean_ns,p50_ns,p95_ns,p99_ns,mean_ms,note\n");
        for (Measurement result : results) {
            csv.append(result.sweep()).append(',')
                    .append(result.axis()).append(',')
                    .append(result.axisValue()).append(',')
                    .append(result.operations()).append(',')
                    .append(format(result.meanNanos())).append(',')
                    .append(format(result.p50Nanos())).append(',')
                    .append(format(result.p95Nanos())).append(',')
                    .append(format(result.p99Nanos())).append(',')
                    .append(format(result.meanNanos() / 1_000_000.0D)).append(',')
                    .append('"').append(result.note().replace("\"", "'")).append('"')
                    .append('\n');
        }
        Files.writeString(output, csv, StandardCharsets.UTF_8);
        return output;
    }

    private static boolean enabled() {
        // Boolean.parseBoolean returns false for an unset (null) variable and accepts "true" in
        // any letter case.
        return Boolean.parseBoolean(System.getenv(ENABLE_ENV));
    }

    private static void runCommand(@NotNull ServerLevel level, @NotNull String command) {
        level.m_7654_().m_129892_().m_230957_(
                level.m_7654_().m_129893_().m_81325_(4), command);
    }

    @NotNull
    private static String format(double value) {
        // Locale.ROOT keeps a dot as the decimal separator, so formatted numbers never add commas
        // that would shift the CSV columns.
        return String.format(Locale.ROOT, "%.3f", value);
    }

    @NotNull
    private static UUID target(int index) {
        // Name-based UUIDs are deterministic, so the same index always yields the same target
        // identity. Seeded and timed events in the cardinality sweep therefore refer to the same
        // targets.
        return UUID.nameUUIDFromBytes(
                ("pointblankevents:scaling_target_" + index).getBytes(StandardCharsets.UTF_8));
    }

    @NotNull
    private static ItemStack testGun(@NotNull GameTestHelper helper, @NotNull ResourceLocation id) {
        Item item = ForgeRegistries.ITEMS.getValue(id);
        // The helper check takes the message naming the missing gun id and a condition that is
        // true only when the registry entry is a GunItem.
        helper.m_246336_(item instanceof GunItem, "Missing Point Blank scaling test gun " + id);
        return new ItemStack(item);
    }

    @NotNull
    private static ResourceLocation trait(@NotNull String name) {
        // All benchmark traits live under pointblankevents:scaling/, for example
        // pointblankevents:scaling/width_3.
        return ResourceLocation.fromNamespaceAndPath("pointblankevents", "scaling/" + name);
    }

    @NotNull
    private static ResourceLocation gun(@NotNull String name) {
        return ResourceLocation.fromNamespaceAndPath("pointblank", name);
    }

    /**
     * One measured point: operations is the number of timed calls, the figures are in nanoseconds
     * per operation, and note is free text written to the last CSV column.
     */
    private record Measurement(@NotNull String sweep, @NotNull String axis, long axisValue, int operations,
                               double meanNanos, double p50Nanos, double p95Nanos, double p99Nanos,
                               @NotNull String note) {
        @NotNull
        private Measurement withNote(@NotNull String replacement) {
            // Copies every field except note. The concurrent-player sweep uses it to append the
            // tick-budget share.
            return new Measurement(sweep, axis, axisValue, operations, meanNanos,
                    p50Nanos, p95Nanos, p99Nanos, replacement);
        }
    }
}
