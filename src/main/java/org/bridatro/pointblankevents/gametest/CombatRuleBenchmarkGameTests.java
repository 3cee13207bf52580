/*
 * Times CombatRuleHandler.tickPlayer across a fixed pool of players under four rule workloads, and
 * runs only when the PBEVENTS_BENCHMARK environment variable parses as true. For each workload,
 * setup registers parsed rules on one gun item, creates the whole player pool holding that gun,
 * and back-dates seeded combat events across earlier game ticks. The single test then warms up,
 * measures at each player count and logs each result. Rules are built as JSON, either from a text
 * block or in loops, and go through PBEventCombatRules.parse. Per-count results become records
 * that are written to a timestamped CSV, with optional spark profiling around the batch.
 */
package org.bridatro.pointblankevents.gametest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.vicmatskiv.pointblank.item.GunItem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.slf4j.Logger;

/**
 * GameTest-based combat-rule benchmark.
 * <p>
 * All benchmark players are created once per workload in one GameTest, and every workload is
 * measured at increasing player counts after a full-scale warmup and a short per-count warmup.
 * Results are written to CSV. Spark is used only when installed.
 * </p>
 */
@GameTestHolder("pointblankevents")
@PrefixGameTestTemplate(false)
public final class CombatRuleBenchmarkGameTests {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Ties the spark start hook and the benchmark test to the same batch name, so the profiler
     * starts just before this batch.
     */
    private static final String BENCHMARK_BATCH = "pointblankevents_combat_benchmark";
    /**
     * Read through enabled(); an unset variable or any value other than a case-insensitive "true"
     * leaves the benchmark off.
     */
    private static final String ENABLE_ENV = "PBEVENTS_BENCHMARK";

    /**
     * The last entry is used everywhere as the pool size and the full-scale warmup count, so the
     * largest count must stay last; smaller counts tick a prefix of the same 50 players.
     */
    private static final int[] PLAYER_COUNTS = {1, 10, 25, 50};
    private static final int FULL_SCALE_WARMUP_ROUNDS = 100;
    private static final int SCALE_WARMUP_ROUNDS = 20;
    /**
     * 80 samples of 8 rounds each give 640 measured rounds per result.
     */
    private static final int MEASURED_SAMPLES = 80;
    private static final int ROUNDS_PER_SAMPLE = 8;
    private static final int HEAVY_WINDOW_COUNT = 12;
    /**
     * Used both as the number of seeded shots per player and as every heavy window's width, so
     * each seeded shot lies within withinTicks of the current time.
     */
    private static final int HEAVY_SHOT_HISTORY = 1200;
    private static final int TARGET_WINDOW_COUNT = 6;
    /**
     * Divided by TARGET_WINDOW_COUNT to space the target-aware windows: 1200 / 6 = 200 ticks
     * apart.
     */
    private static final int TARGET_HISTORY_EVENTS = 1200;
    /**
     * Seeded hits cycle through this many fixed target UUIDs, so event 32 reuses the target of
     * event 0.
     */
    private static final int TARGET_CARDINALITY = 32;

    private static final ResourceLocation BASELINE_GUN = ResourceLocation.fromNamespaceAndPath("pointblank", "ak47");
    private static final ResourceLocation TYPICAL_GUN = ResourceLocation.fromNamespaceAndPath("pointblank", "glock17");
    private static final ResourceLocation HEAVY_GUN = ResourceLocation.fromNamespaceAndPath("pointblank", "m4a1");
    private static final ResourceLocation TARGET_AWARE_GUN = ResourceLocation.fromNamespaceAndPath("pointblank", "ar57");

    private CombatRuleBenchmarkGameTests() {
    }

    /**
     * Starts spark only when the benchmark is enabled and the spark mod is loaded;
     * passiveMultiplayerScaling issues the matching stop command after it writes its results.
     */
    @BeforeBatch(m_177037_ = BENCHMARK_BATCH)
    public static void startProfiler(@NotNull ServerLevel level) {
        if (enabled() && ModList.get().isLoaded("spark")) {
            runCommand(level, "spark profiler start");
        }
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty",
              m_177043_ = BENCHMARK_BATCH, m_177042_ = 6000)
    public static void passiveMultiplayerScaling(@NotNull GameTestHelper helper) {
        // With the flag off, nothing is registered, seeded or timed; helper.m_177412_() is called
        // and the method returns at once.
        if (!enabled()) {
            helper.m_177412_();
            return;
        }

        // The four workloads grow in cost: baseline has no rules and no history, typical has 3
        // rules and 5 kills, heavy has 12 shot windows over 1200 shots, and target-aware has 12
        // hit windows over 1200 hits spread across 32 targets.
        List<BenchmarkScenario> scenarios = List.of(
                setup(helper, "baseline", BASELINE_GUN, List.of(), null, 0, false),
                setup(helper, "typical", TYPICAL_GUN, typicalRules(), PBEventCombatRules.TimerSignal.KILL, 5, false),
                setup(helper, "heavy", HEAVY_GUN, heavyRules(), PBEventCombatRules.TimerSignal.SHOT, HEAVY_SHOT_HISTORY, false),
                setup(helper, "target_aware", TARGET_AWARE_GUN, targetAwareRules(), PBEventCombatRules.TimerSignal.HIT, TARGET_HISTORY_EVENTS, true));
        List<BenchmarkResult> results = new ArrayList<>();
        for (BenchmarkScenario scenario : scenarios) {
            // Each workload first runs 100 rounds at the full 50 players, so every player's state
            // and code paths are exercised before any timing.
            runRounds(scenario.players(), PLAYER_COUNTS[PLAYER_COUNTS.length - 1], FULL_SCALE_WARMUP_ROUNDS);
            for (int playerCount : PLAYER_COUNTS) {
                // A further 20 rounds at the current count precede each measurement; only the
                // first playerCount players are ticked.
                runRounds(scenario.players(), playerCount, SCALE_WARMUP_ROUNDS);
                BenchmarkResult result = measure(scenario, playerCount, MEASURED_SAMPLES);
                results.add(result);
                LOGGER.info("[PBEventBenchmark] workload={} players={} rules={} history={} meanMs={} p50Ms={} p95Ms={} p99Ms={} nsPerPlayer={}",
                        result.workload(),
                        result.players(),
                        result.rules(),
                        result.historyPerPlayer(),
                        format(result.meanMs()),
                        format(result.p50Ms()),
                        format(result.p95Ms()),
                        format(result.p99Ms()),
                        format(result.nsPerPlayer()));
            }
        }

        try {
            // The CSV is written once, after all workloads and counts, so a write failure loses
            // the whole run's file although each result was already logged.
            Path output = writeResults(results);
            LOGGER.info("[PBEventBenchmark] CSV written to {}", output.toAbsolutePath());
        } catch (IOException exception) {
            // On failure, helper.m_177284_ gets the exception message and the method returns
            // before the spark stop branch.
            helper.m_177284_("Could not write benchmark results: " + exception.getMessage());
            return;
        }

        if (ModList.get().isLoaded("spark")) {
            runCommand(helper.m_177100_(), "spark profiler stop --save-to-file");
            // With spark loaded, the stop command is issued first and helper::m_177412_ is handed
            // to helper.m_177306_ with 20L, instead of being called directly as in the else
            // branch.
            helper.m_177306_(20L, helper::m_177412_);
        } else {
            helper.m_177412_();
        }
    }

    @NotNull
    private static BenchmarkScenario setup(@NotNull GameTestHelper helper,
                                           @NotNull String name,
                                           @NotNull ResourceLocation gunId,
                                           @NotNull List<PBEventCombatRules.Rule> rules,
                                           @Nullable PBEventCombatRules.TimerSignal historySignal,
                                           int historyPerPlayer,
                                           boolean targetAwareHistory) {
        // Looks the gun up by registry id; helper.m_246336_ receives the check first, and the
        // explicit throw ensures nothing below runs with an item that is not a GunItem.
        Item item = ForgeRegistries.ITEMS.getValue(gunId);
        helper.m_246336_(item instanceof GunItem, "Missing Point Blank benchmark gun " + gunId);
        if (!(item instanceof GunItem)) {
            throw new IllegalStateException("Missing Point Blank benchmark gun " + gunId);
        }

        // Rules are registered on the item before any player exists; every player in the scenario
        // holds a stack of this same item.
        PBEventCombatRules.register(item, rules);
        // Each scenario creates its own 50 players; the gun stack goes into inventory slot 0 of
        // each.
        List<Player> players = new ArrayList<>(PLAYER_COUNTS[PLAYER_COUNTS.length - 1]);
        for (int index = 0; index < PLAYER_COUNTS[PLAYER_COUNTS.length - 1]; index++) {
            Player player = helper.m_177368_();
            ItemStack gun = new ItemStack(item);
            player.m_150109_().m_6836_(0, gun);
            players.add(player);
        }

        // A null signal, as in baseline, skips seeding; historyPerPlayer is still stored in the
        // scenario and reported.
        if (historySignal != null) {
            seedHistoryAcrossTicks(helper.m_177100_(), players, historySignal, historyPerPlayer, targetAwareHistory);
        }
        return new BenchmarkScenario(name, players, rules.size(), historyPerPlayer);
    }

    private static void seedHistoryAcrossTicks(@NotNull ServerLevel level,
                                               @NotNull List<Player> players,
                                               @NotNull PBEventCombatRules.TimerSignal signal,
                                               int eventsPerPlayer,
                                               boolean targetAware) {
        // The current game time is captured so events can be placed on the ticks leading up to it
        // and the clock restored afterwards.
        long benchmarkTime = level.m_46467_();
        // Places the last event on the current tick: with 1200 events, events go on ticks now-1199
        // through now, one per tick. Math.max keeps firstTick equal to now when eventsPerPlayer is
        // 0.
        long firstTick = benchmarkTime - Math.max(0, eventsPerPlayer - 1);
        ServerLevelData levelData = (ServerLevelData) level.m_6106_();
        UUID[] targets = new UUID[TARGET_CARDINALITY];
        for (int index = 0; index < targets.length; index++) {
            // Name-based UUIDs make the 32 targets the same on every run, so target-aware results
            // are comparable between runs.
            targets[index] = UUID.nameUUIDFromBytes(("pointblankevents:benchmark_target_" + index)
                    .getBytes(StandardCharsets.UTF_8));
        }
        try {
            for (int event = 0; event < eventsPerPlayer; event++) {
                // Sets the level's game time to the event's tick before recording, so each event
                // is recorded while the game time reads that tick.
                levelData.m_6253_(firstTick + event);
                for (Player player : players) {
                    if (targetAware) {
                        // event % 32 rotates targets in order, so consecutive hits always go to
                        // different targets and each target gets 1200 / 32, about 37, hits.
                        CombatRuleHandler.recordEvent(player, player.m_21205_(), signal, targets[event % targets.length]);
                    } else {
                        CombatRuleHandler.recordEvent(player, player.m_21205_(), signal);
                    }
                }
            }
        } finally {
            // Restore the original game time after back-dating the seeded events.
            levelData.m_6253_(benchmarkTime);
        }
    }

    /**
     * Untimed helper used for both warmups; it ticks the first playerCount players in list order,
     * once per round.
     */
    private static void runRounds(@NotNull List<Player> players, int playerCount, int rounds) {
        for (int round = 0; round < rounds; round++) {
            for (int index = 0; index < playerCount; index++) {
                CombatRuleHandler.tickPlayer(players.get(index));
            }
        }
    }

    @NotNull
    private static BenchmarkResult measure(@NotNull BenchmarkScenario scenario, int playerCount, int samples) {
        // Each entry stores the mean time of one round within its sample, which smooths out timer
        // granularity compared with timing single rounds.
        long[] roundNanos = new long[samples];
        long totalNanos = 0L;
        for (int sample = 0; sample < samples; sample++) {
            long started = System.nanoTime();
            for (int round = 0; round < ROUNDS_PER_SAMPLE; round++) {
                for (int index = 0; index < playerCount; index++) {
                    CombatRuleHandler.tickPlayer(scenario.players().get(index));
                }
            }
            long elapsed = System.nanoTime() - started;
            // Integer division truncates: an 8-round sample of 1,000,007 ns stores 125,000 ns per
            // round.
            roundNanos[sample] = elapsed / ROUNDS_PER_SAMPLE;
            // The mean uses the untruncated elapsed totals, so it can differ slightly from the
            // average of roundNanos.
            totalNanos += elapsed;
        }

        long[] sorted = roundNanos.clone();
        Arrays.sort(sorted);
        // With 80 samples this is 640; the mean in milliseconds is totalNanos / 1e6 / 640.
        int measuredRounds = samples * ROUNDS_PER_SAMPLE;
        return new BenchmarkResult(
                scenario.name(),
                playerCount,
                scenario.rules(),
                scenario.historyPerPlayer(),
                measuredRounds,
                totalNanos / 1_000_000.0D / measuredRounds,
                percentile(sorted, 0.50D) / 1_000_000.0D,
                percentile(sorted, 0.95D) / 1_000_000.0D,
                percentile(sorted, 0.99D) / 1_000_000.0D,
                (double) totalNanos / ((double) measuredRounds * playerCount));
    }

    private static long percentile(@NotNull long[] sorted, double quantile) {
        // Nearest-rank percentile on the sorted per-round times. With 80 samples, 0.50 picks index
        // ceil(40) - 1 = 39, 0.95 picks 75, and 0.99 picks ceil(79.2) - 1 = 79, the maximum. The
        // clamps keep the index inside the array, for example 0 for one sample.
        int index = Math.max(0, Math.min(sorted.length - 1, (int) Math.ceil(sorted.length * quantile) - 1));
        return sorted[index];
    }

    @NotNull
    private static List<PBEventCombatRules.Rule> typicalRules() {
        // Three rules: a passive damage multiplier that always matches at a minimum health
        // fraction of 0.0, plus an enter/exit pair on three kills within 80 ticks. The five seeded
        // kills sit on the last five ticks, within that 80-tick span.
        return parseRules(JsonParser.parseString("""
                {
                  "combatRules": [
                    {
                      "id": "benchmark_passive",
                      "trigger": "passive",
                      "conditions": {"minHealthFraction": 0.0},
                      "effects": {
                        "attributes": {
                          "pointblankevents:bullet_damage": {
                            "amount": 0.01,
                            "operation": "multiply_total"
                          }
                        }
                      }
                    },
                    {
                      "id": "benchmark_multikill_enter",
                      "trigger": "condition_enter",
                      "conditions": {
                        "eventWindow": {
                          "event": "kill",
                          "withinTicks": 80,
                          "minCount": 3
                        }
                      },
                      "effects": {
                        "variables": {
                          "benchmark_enter": {
                            "scope": "permanent",
                            "operation": "add",
                            "value": 1
                          }
                        }
                      }
                    },
                    {
                      "id": "benchmark_multikill_exit",
                      "trigger": "condition_exit",
                      "conditions": {
                        "eventWindow": {
                          "event": "kill",
                          "withinTicks": 80,
                          "minCount": 3
                        }
                      },
                      "effects": {
                        "variables": {
                          "benchmark_exit": {
                            "scope": "permanent",
                            "operation": "add",
                            "value": 1
                          }
                        }
                      }
                    }
                  ]
                }
                """).getAsJsonObject());
    }

    @NotNull
    private static List<PBEventCombatRules.Rule> heavyRules() {
        JsonObject root = new JsonObject();
        JsonArray rules = new JsonArray();
        // Builds 12 condition_enter rules over the same 1200-tick shot window, with minCount
        // rising from 1 to 12. Each rule adds to its own permanent variable benchmark_window_N.
        for (int index = 0; index < HEAVY_WINDOW_COUNT; index++) {
            JsonObject rule = new JsonObject();
            rule.addProperty("id", "benchmark_shot_window_" + index);
            rule.addProperty("trigger", "condition_enter");
            JsonObject window = new JsonObject();
            window.addProperty("event", "shot");
            window.addProperty("withinTicks", HEAVY_SHOT_HISTORY);
            window.addProperty("minCount", index + 1);
            JsonObject conditions = new JsonObject();
            conditions.add("eventWindow", window);
            rule.add("conditions", conditions);
            JsonObject mutation = new JsonObject();
            mutation.addProperty("scope", "permanent");
            mutation.addProperty("operation", "add");
            mutation.addProperty("value", 1);
            JsonObject variables = new JsonObject();
            variables.add("benchmark_window_" + index, mutation);
            JsonObject effects = new JsonObject();
            effects.add("variables", variables);
            rule.add("effects", effects);
            rules.add(rule);
        }
        root.add("combatRules", rules);
        return parseRules(root);
    }

    @NotNull
    private static List<PBEventCombatRules.Rule> targetAwareRules() {
        JsonObject root = new JsonObject();
        JsonArray rules = new JsonArray();
        for (int index = 0; index < TARGET_WINDOW_COUNT; index++) {
            // Window widths step by 200 ticks: index 0 gives 200 and index 5 gives 1200, which
            // covers all seeded hits. Each width gets one distinct-target rule and one
            // same-target-streak rule, 12 rules in total.
            int withinTicks = (index + 1) * (TARGET_HISTORY_EVENTS / TARGET_WINDOW_COUNT);
            rules.add(targetAwareRule("benchmark_distinct_targets_" + index, withinTicks, "minDistinctTargets"));
            rules.add(targetAwareRule("benchmark_same_target_streak_" + index, withinTicks, "minSameTargetStreak"));
        }
        root.add("combatRules", rules);
        return parseRules(root);
    }

    @NotNull
    private static JsonObject targetAwareRule(@NotNull String id, int withinTicks, @NotNull String targetCondition) {
        JsonObject rule = new JsonObject();
        rule.addProperty("id", id);
        rule.addProperty("trigger", "condition_enter");
        JsonObject window = new JsonObject();
        window.addProperty("event", "hit");
        window.addProperty("withinTicks", withinTicks);
        // The threshold is 1 for both condition kinds; only the window width varies between the
        // generated rules.
        window.addProperty(targetCondition, 1);
        JsonObject conditions = new JsonObject();
        conditions.add("eventWindow", window);
        rule.add("conditions", conditions);
        JsonObject mutation = new JsonObject();
        mutation.addProperty("scope", "permanent");
        mutation.addProperty("operation", "add");
        mutation.addProperty("value", 1);
        JsonObject variables = new JsonObject();
        // The variable name is derived from the rule id, so each generated rule mutates its own
        // variable.
        variables.add("benchmark_" + id, mutation);
        JsonObject effects = new JsonObject();
        effects.add("variables", variables);
        rule.add("effects", effects);
        return rule;
    }

    @NotNull
    private static List<PBEventCombatRules.Rule> parseRules(@NotNull JsonObject root) {
        // Every workload is parsed under the same source string, which appears in
        // PBEventCombatRules.parse as the label for these rules.
        return PBEventCombatRules.parse(root, "pointblankevents:passive_benchmark");
    }

    @NotNull
    private static Path writeResults(@NotNull List<BenchmarkResult> results) throws IOException {
        Path directory = FMLPaths.GAMEDIR.get().resolve("benchmark-results");
        Files.createDirectories(directory);
        // An epoch-millisecond suffix gives each run its own file name in the benchmark-results
        // folder, which is created if absent.
        Path output = directory.resolve("combat-passive-" + Instant.now().toEpochMilli() + ".csv");
        // Column order here must match the append order below, since rows are written by position.
        StringBuilder csv = new StringBuilder("workload,players,rules,history_per_player,rounds,mean_ms,p50_ms,p95_ms,p99_ms,ns_per_player\n");
        for (BenchmarkResult result : results) {
            csv.append(result.workload()).append(',')
                    .append(result.players()).append(',')
                    .append(result.rules()).append(',')
                    .append(result.historyPerPlayer()).append(',')
                    .append(result.rounds()).append(',')
                    .append(format(result.meanMs())).append(',')
                    .append(format(result.p50Ms())).append(',')
                    .append(format(result.p95Ms())).append(',')
                    .append(format(result.p99Ms())).append(',')
                    .append(format(result.nsPerPlayer())).append('\n');
        }
        Files.writeString(output, csv, StandardCharsets.UTF_8);
        return output;
    }

    private static boolean enabled() {
        return Boolean.parseBoolean(System.getenv(ENABLE_ENV));
    }

    private static void runCommand(@NotNull ServerLevel level, @NotNull String command) {
        level.m_7654_().m_129892_().m_230957_(
                level.m_7654_().m_129893_().m_81325_(4), command);
    }

    @NotNull
    private static String format(double value) {
        // Locale.ROOT always prints a dot as the decimal separator, so the comma-separated CSV and
        // the log values parse the same everywhere; 0.5 prints as 0.500000.
        return String.format(Locale.ROOT, "%.6f", value);
    }

    /**
     * rules holds the rule count, not the rules, and historyPerPlayer is the requested seed count
     * per player.
     */
    private record BenchmarkScenario(@NotNull String name,
                                     @NotNull List<Player> players,
                                     int rules,
                                     int historyPerPlayer) {
    }

    /**
     * Times ending in Ms are per-round milliseconds, rounds is samples times ROUNDS_PER_SAMPLE,
     * and nsPerPlayer is nanoseconds per player per round.
     */
    private record BenchmarkResult(@NotNull String workload,
                                   int players,
                                   int rules,
                                   int historyPerPlayer,
                                   int rounds,
                                   double meanMs,
                                   double p50Ms,
                                   double p95Ms,
                                   double p99Ms,
                                   double nsPerPlayer) {
    }
}
