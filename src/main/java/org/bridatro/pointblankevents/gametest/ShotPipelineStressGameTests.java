/*
 * Runs a batch of Minecraft game tests against the shot pipeline, plus an optional timing sweep
 * that writes CSV results. Before the batch, the shipped combat traits are replaced by a catalog
 * that also holds the pipeline traits built here, and after the batch the shipped data is
 * reloaded. Each ceiling test gives a test player a gun, pushes an attribute or a run of hits to
 * an extreme, and checks the resolved counts against the limits read from PBEventsCombatTuning.
 * Continuation checks open a shot with openShot and close it with
 * RicochetChainService.onHitScanTargetReturn in a finally block. Every test ends by calling
 * CombatRuleHandler.onLogout for its players so that per-player combat state does not carry into
 * the next test.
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.config.PBEventsCombatTuning;
import org.bridatro.pointblankevents.events.GunHitEvent;
import org.bridatro.pointblankevents.handler.CombatDataReloadHandler;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.bridatro.pointblankevents.register.PBEventAttributes;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.service.BonusBulletPolicy;
import org.bridatro.pointblankevents.service.GunStatModifierService;
import org.bridatro.pointblankevents.service.RicochetChainService;
import org.bridatro.pointblankevents.util.StackTraits;
import org.slf4j.Logger;

/**
 * <b>Shot-pipeline ceiling checks and an opt-in scaling sweep.</b>
 *
 * <p>The ceiling tests check that bonus bullets, piercing, fire rate and continuations stay within
 * their configured limits. The scaling sweep measures how the hit path scales with the load put on
 * it; it runs only when the {@code PBEVENTS_STRESS} environment variable is {@code true} and
 * otherwise passes immediately.
 *
 * <h2>What a measurement means</h2>
 * Each sweep point times a warm, isolated operation several times and reports the mean and p95 of
 * that series. It is a throughput probe, not a research benchmark. Do not turn results from
 * containers, virtual machines, thermal-throttling laptops, or changed JVM flags into historical
 * baselines.
 */
@GameTestHolder("pointblankevents")
@PrefixGameTestTemplate(false)
public final class ShotPipelineStressGameTests {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Batch name shared by the before and after hooks and by every test, so the trait catalog is
     * swapped in around exactly these tests.
     */
    private static final String BATCH = "pointblankevents_shot_pipeline";
    /**
     * Environment variable read by shotPipelineScalingSweeps. Only the text "true", in any letter
     * case, turns the sweep on.
     */
    private static final String ENABLE_ENV = "PBEVENTS_STRESS";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Used by the two continuation-budget tests.
     */
    private static final ResourceLocation BUDGET_GUN = gun("m32mgl");
    /**
     * Used by the bonus-bullet, piercing and fire-rate ceiling tests, which change only player
     * attributes and write no traits onto this gun.
     */
    private static final ResourceLocation CAP_GUN = gun("javelin");
    /**
     * Used only by chainingTraitsCannotCompoundPastTheirCeiling, which writes the escalating_chain
     * trait onto it.
     */
    private static final ResourceLocation FEEDBACK_GUN = gun("at4");
    /**
     * Used by all three sweeps. A fresh stack is built each time, so trait writes on one sweep's
     * gun never reach another sweep.
     */
    private static final ResourceLocation SWEEP_GUN = gun("m134minigun");

    /**
     * Axis values for sweepHitsPerTriggerPull. Each value is the number of hit events posted in
     * one timed sample.
     */
    private static final int[] HITS_PER_PULL = {1, 4, 16, 64, 256, 1024, 2816};
    // Number of players firing within one measured sample.
    private static final int[] FIRING_PLAYERS = {1, 5, 10, 25, 50};

    /**
     * Number of sweep_N traits that pipelineDefinitions registers and sweepTraits writes onto each
     * sweep gun. It gives indices 0 to 3.
     */
    private static final int SWEEP_TRAITS = 4;
    /**
     * Fixed hits per player per sample in the player sweep. At the widest point of 50 players, one
     * sample posts 50 × 16 = 800 hits and runs 50 ticks.
     */
    private static final int HITS_PER_FIRING_PLAYER = 16;

    /**
     * Each string becomes the damageMultiplier of trait expression_N, with N being its index here.
     * The forms run from a constant, through arithmetic and a variable, to calls and a
     * conditional, so form 0 is the cheapest.
     */
    private static final String[] EXPRESSION_FORMS = {
            "1.35",
            "1 + 0.06 * 3",
            "1 + 0.06 * stacks",
            "1 + 0.06 * min(stacks, 10) * (1 - target_health_fraction)",
            "1 + 0.02 * (stacks + ammo_fraction * 3)"
                    + " * clamp(1 - target_health_fraction, 0.1, 1) * (distance > 20 ? 1.25 : 1)"
                    + " + 0.01 * sqrt(max(target_armor, 1))"
    };
    /**
     * Hits per timed sample for every expression form. This is held equal across forms so that
     * only the expression differs between points.
     */
    private static final int EXPRESSION_HITS_PER_SAMPLE = 256;

    /**
     * The warmup runs are not timed. They let the measured runs start with the hit path already
     * exercised.
     */
    private static final int WARMUP_SAMPLES = 4;
    private static final int MEASURED_SAMPLES = 16;
    // One server tick is 50 ms: the percentage reported per measurement is mean / 50 ms.
    private static final double TICK_BUDGET_MS = 50.0;

    /**
     * A name-based UUID built from a fixed string, so every run uses the same value for
     * setAttribute and clearAttribute.
     */
    private static final UUID TEST_MODIFIER = UUID.nameUUIDFromBytes(
            "pointblankevents:shot_pipeline_stress".getBytes(StandardCharsets.UTF_8));

    /**
     * Only static test methods and helpers are used, so no instance is ever created.
     */
    private ShotPipelineStressGameTests() {}

    /**
     * Loads the shipped combat traits together with the pipeline test traits before the batch
     * runs.
     */
    @BeforeBatch(m_177037_ = BATCH)
    public static void loadPipelineCatalog(@NotNull ServerLevel level) {
        // Plain HashMap: only the key set matters here, and any entry put later by key replaces an
        // earlier one.
        Map<ResourceLocation, JsonElement> catalog = new HashMap<>();
        // Fills catalog from the shipped combat_traits JSON through the server's resources, before
        // the pipeline traits are added.
        SimpleJsonResourceReloadListener.m_278771_(
                level.m_7654_().m_177941_(), "pointblankevents/combat_traits", GSON, catalog);
        // Added after the shipped data, so a pipeline trait replaces any shipped trait with the
        // same id. All pipeline ids sit under the pipeline/ path.
        catalog.putAll(pipelineDefinitions());
        // Installs the merged map as the live trait set for the whole batch. Tests that use trait
        // ids such as pipeline/escalating_chain depend on this running first.
        PBEventCombatTraits.replaceTraits(catalog);
    }

    /**
     * Reloads the shipped combat data after the batch so the pipeline traits do not leak into the
     * rest of the game-test session.
     */
    @AfterBatch(m_177036_ = BATCH)
    public static void restoreShippedCatalog(@NotNull ServerLevel level) {
        // Without this reload, the pipeline traits would stay registered for tests in later
        // batches.
        CombatDataReloadHandler.reload(level.m_7654_());
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 200)
    public static void bonusBulletCountClampsToTheConfiguredCeiling(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = testGun(helper, CAP_GUN);
        player.m_150109_().m_6836_(0, gun);
        // Read before the attribute is raised. The check below requires an exact match with this
        // cap, not only a value at or below it.
        int configured = PBEventsCombatTuning.bonusBulletMaxExtra();

        try {
            // 100 is far above any cap, so a correct policy must clamp. If the player has no
            // instance of this attribute, setAttribute does nothing.
            setAttribute(player, PBEventAttributes.BONUS_BULLETS.get(), 100.0D);
            int resolved = BonusBulletPolicy.resolveBonusBulletCount(player, gun);
            helper.m_246336_(resolved == configured,
                    "A maximum bonus-bullet attribute resolved " + resolved
                            + " extra bullets, past the configured " + configured);
            // Whatever the attribute value, the chance must stay a probability. Both 0 and 1 are
            // accepted.
            float chance = BonusBulletPolicy.resolveBonusBulletChance(player, gun);
            helper.m_246336_(chance >= 0.0F && chance <= 1.0F,
                    "Bonus bullet chance resolved outside 0..1: " + chance);
        } finally {
            // Undone in finally so that a failing check still leaves the shared test player at its
            // default for later tests.
            clearAttribute(player, PBEventAttributes.BONUS_BULLETS.get());
            // Drops any per-player combat state the resolve calls may have created.
            CombatRuleHandler.onLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 400)
    public static void continuationBudgetBoundsEachShotExactly(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = testGun(helper, BUDGET_GUN);
        player.m_150109_().m_6836_(0, gun);
        int budget = PBEventsCombatTuning.maxContinuationsPerShot();

        try {
            // Three shots in a row, with correlation ids 0, 1 and 2, show that the budget resets
            // for each new shot and does not keep running down across shots.
            for (int shot = 0; shot < 3; shot++) {
                openShot(player, gun, shot);
                int granted = 0;
                try {
                    int attempt = 0;
                    // Tries budget + 1 times. For example, with a budget of 3 there are 4
                    // attempts, and exactly 3 must succeed, which proves the extra attempt is
                    // refused.
                    for (; attempt < budget + 1; attempt++) {
                        if (RicochetChainService.tryConsumeContinuation()) {
                            granted++;
                        }
                    }

                    helper.m_246336_(granted == budget,
                            "Shot " + shot + " granted " + granted
                                    + " continuations against a budget of " + budget);
                    // A further attempt after the loop shows the exhausted state persists and does
                    // not reset after a single refusal.
                    helper.m_246336_(!RicochetChainService.tryConsumeContinuation(),
                            "Shot " + shot + " kept granting continuations past its exhausted budget");
                } finally {
                    // Closes the shot even if a check threw, so the next iteration opens from a
                    // clean state.
                    RicochetChainService.onHitScanTargetReturn(player);
                }
            }

            // Every shot has been closed by now, so a grant here would mean continuations leak
            // outside a shot.
            helper.m_246336_(!RicochetChainService.tryConsumeContinuation(),
                    "A continuation was granted with no shot in flight");
        } finally {
            CombatRuleHandler.onLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
        }
        helper.m_177412_();
    }

    /**
     * Several pellets opened under the same correlation id must draw from one shared continuation
     * budget, while a new shot gets a fresh one.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 400)
    public static void oneShotsBulletsShareASingleContinuationBudget(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = testGun(helper, BUDGET_GUN);
        player.m_150109_().m_6836_(0, gun);
        int budget = PBEventsCombatTuning.maxContinuationsPerShot();
        // Eight pellets are enough that handing out a budget per bullet would show as a total
        // eight times too large.
        int pellets = 8;

        try {
            int granted = 0;
            for (int pellet = 0; pellet < pellets; pellet++) {
                // Every pellet reuses correlation id 4242, so all of them belong to the same shot.
                openShot(player, gun, 4242);
                try {
                    // Each pellet asks for a full budget. With a budget of 4 there are 32
                    // attempts, and a shared budget allows only 4 of them in total.
                    for (int attempt = 0; attempt < budget; attempt++) {
                        if (RicochetChainService.tryConsumeContinuation()) {
                            granted++;
                        }
                    }
                } finally {
                    RicochetChainService.onHitScanTargetReturn(player);
                }
            }

            helper.m_246336_(granted == budget,
                    pellets + " pellets of one shot drew " + granted
                            + " continuations from a shared budget of " + budget
                            + "; the budget is still being handed out per bullet");

            // A different correlation id (4243) must start its own budget. One successful attempt
            // is enough to show that.
            openShot(player, gun, 4243);
            try {
                helper.m_246336_(RicochetChainService.tryConsumeContinuation(),
                        "A new shot did not receive a fresh continuation budget");
            } finally {
                RicochetChainService.onHitScanTargetReturn(player);
            }
        } finally {
            CombatRuleHandler.onLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 200)
    public static void piercingCountClampsToTheConfiguredCeiling(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = testGun(helper, CAP_GUN);
        player.m_150109_().m_6836_(0, gun);
        int configured = PBEventsCombatTuning.maxPiercesPerShot();

        try {
            // 1000 is far above the cap, so the resolved count can only equal the configured value
            // if it was clamped.
            setAttribute(player, PBEventAttributes.PIERCING.get(), 1000.0D);
            int resolved = GunStatModifierService.getPiercingCount(player, gun);
            // Only logged below, so the attribute's own upper bound can be compared with the
            // configured cap in the output.
            double attributeMax = PBEventAttributes.PIERCING.get().m_6740_(Double.MAX_VALUE);

            helper.m_246336_(resolved == configured,
                    "A maximum piercing attribute resolved " + resolved
                            + " pierces, past the configured " + configured);
            // Strictly less: a single bullet's pierces must leave at least one continuation in the
            // shot budget.
            helper.m_246336_(resolved < PBEventsCombatTuning.maxContinuationsPerShot(),
                    "One bullet can still request " + resolved
                            + " pierces against a shot budget of "
                            + PBEventsCombatTuning.maxContinuationsPerShot());

            LOGGER.info("[PBEventStress] piercing ceiling: attribute max {}, configured cap {}, resolved {}",
                    attributeMax, configured, resolved);
        } finally {
            clearAttribute(player, PBEventAttributes.PIERCING.get());
            CombatRuleHandler.onLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 200)
    public static void fireRateMultiplierNeverProducesANonPositiveRpm(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = testGun(helper, CAP_GUN);
        player.m_150109_().m_6836_(0, gun);
        Attribute fireRate = PBEventAttributes.FIRE_RATE_MULT.get();

        try {
            // Double.MIN_VALUE is the smallest positive double, not the most negative one. Both
            // bounds come from the attribute's m_6740_ at the extreme inputs, which the messages
            // call the minimum and maximum multiplier.
            double slowest = fireRate.m_6740_(Double.MIN_VALUE);
            double fastest = fireRate.m_6740_(Double.MAX_VALUE);
            // Rates range from 30 to 6000. The slowest multiplier on a low rpm tests rounding down
            // to zero, and the fastest on a high rpm tests overflow past the int range.
            for (int rpm : new int[]{30, 60, 120, 600, 6000}) {
                // The attribute is set again before each call, because the same instance flips
                // between the two extremes on every loop pass.
                setAttribute(player, fireRate, slowest);
                int slowed = GunStatModifierService.applyFireRateMultiplier(rpm, player, gun);
                helper.m_246336_(slowed > 0,
                        "A " + rpm + " rpm weapon at the minimum fire-rate multiplier ("
                                + slowest + ") resolved to " + slowed + " rpm");

                setAttribute(player, fireRate, fastest);
                int hastened = GunStatModifierService.applyFireRateMultiplier(rpm, player, gun);
                helper.m_246336_(hastened > 0,
                        "A " + rpm + " rpm weapon at the maximum fire-rate multiplier ("
                                + fastest + ") overflowed to " + hastened + " rpm");
            }
        } finally {
            clearAttribute(player, fireRate);
            CombatRuleHandler.onLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
        }
        helper.m_177412_();
    }

    /**
     * Hits with a trait that keeps raising its own bonus-bullet, ricochet, chain, piercing and
     * fire-rate stats must still stay within the configured ceilings.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 600)
    public static void chainingTraitsCannotCompoundPastTheirCeiling(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = testGun(helper, FEEDBACK_GUN);
        // The escalating_chain trait has to be written onto the gun before the hits, so every
        // posted GunHitEvent fires its five stacking rules.
        StackTraits.write(gun, List.of(trait("escalating_chain")));
        player.m_150109_().m_6836_(0, gun);
        // One target is shared by all 512 hits. It is placed at block (2, 2, 2) inside the empty
        // template.
        LivingEntity target = helper.m_177176_(EntityType.f_20501_, new BlockPos(2, 2, 2));

        try {
            // 512 hits is eight times the maxStacks of 64 that attributeRule sets, so each rule is
            // driven well past its stack limit before the checks run.
            for (int hit = 0; hit < 512; hit++) {
                MinecraftForge.EVENT_BUS.post(new GunHitEvent(
                        player, target, gun, null, player.m_269291_().m_269075_(player), 1.0F));
                // A tick after each hit lets duration and stack bookkeeping run the way it does
                // between real shots.
                CombatRuleHandler.tickPlayer(player);
            }

            int bonusBullets = BonusBulletPolicy.resolveBonusBulletCount(player, gun);
            helper.m_246336_(bonusBullets <= PBEventsCombatTuning.bonusBulletMaxExtra(),
                    "512 self-feeding hits drove bonus bullets to " + bonusBullets
                            + ", past the configured " + PBEventsCombatTuning.bonusBulletMaxExtra());

            // 600 rpm is the base rate passed through the raised fire-rate multiplier. A value of
            // zero or less would mean the multiplier collapsed or overflowed.
            int rpm = GunStatModifierService.applyFireRateMultiplier(600, player, gun);
            helper.m_246336_(rpm > 0, "512 self-feeding hits drove a 600 rpm weapon to " + rpm + " rpm");

            openShot(player, gun, 0);
            try {
                int granted = 0;
                // Drains the continuation budget of one shot opened after the escalation.
                while (RicochetChainService.tryConsumeContinuation()) {
                    granted++;
                    // Stops the loop once the count exceeds the budget, so a budget that never
                    // runs out cannot hang the test. The count then stops at budget + 1, and the
                    // check below fails.
                    if (granted > PBEventsCombatTuning.maxContinuationsPerShot()) {
                        break;
                    }
                }

                helper.m_246336_(granted == PBEventsCombatTuning.maxContinuationsPerShot(),
                        "After trait escalation one shot granted " + granted
                                + " continuations against a budget of "
                                + PBEventsCombatTuning.maxContinuationsPerShot());
            } finally {
                RicochetChainService.onHitScanTargetReturn(player);
            }
        } finally {
            CombatRuleHandler.onLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
        }
        helper.m_177412_();
    }

    /**
     * Runs every sweep in one test so their CSV rows are gathered into one timestamped file.
     * Passes immediately unless {@code PBEVENTS_STRESS} is {@code true}.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 12000)
    public static void shotPipelineScalingSweeps(@NotNull GameTestHelper helper) {
        // System.getenv returns null when the variable is unset, and Boolean.parseBoolean(null) is
        // false, so an unset variable passes at once.
        if (!Boolean.parseBoolean(System.getenv(ENABLE_ENV))) {
            helper.m_177412_();
            return;
        }

        // The three sweeps run in this order within one test, and all their rows end up in a
        // single list and a single CSV file.
        List<Measurement> results = new ArrayList<>();
        results.addAll(sweepHitsPerTriggerPull(helper));
        results.addAll(sweepExpressionComplexity(helper));
        results.addAll(sweepConcurrentFiringPlayers(helper));

        for (Measurement result : results) {
            // The budget figure is the mean over the 50 ms tick times 100. For example, a mean of
            // 5 ms logs budget=10.000%.
            LOGGER.info("[PBEventStress] sweep={} {}={} meanMs={} p95Ms={} budget={}%",
                    result.sweep(), result.axis(), result.axisValue(),
                    format(result.meanMillis()), format(result.p95Millis()),
                    format((result.meanMillis() / TICK_BUDGET_MS) * 100.0D));
        }

        try {
            Path output = writeResults(results);
            LOGGER.info("[PBEventStress] CSV written to {}", output.toAbsolutePath());
        } catch (IOException exception) {
            // An I/O failure is reported through the helper with the exception's message. The
            // method then returns without reaching m_177412_.
            helper.m_177284_("Could not write shot pipeline results: " + exception.getMessage());
            return;
        }
        helper.m_177412_();
    }

    /** Times bursts of hits from one player whose gun carries the sweep traits. */
    @NotNull
    private static List<Measurement> sweepHitsPerTriggerPull(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = testGun(helper, SWEEP_GUN);
        // All four sweep traits go on one gun, so each hit runs four attribute rules and four
        // variable rules.
        StackTraits.write(gun, sweepTraits());
        player.m_150109_().m_6836_(0, gun);
        LivingEntity target = helper.m_177176_(EntityType.f_20501_, new BlockPos(4, 2, 4));

        List<Measurement> results = new ArrayList<>(HITS_PER_PULL.length);
        for (int hits : HITS_PER_PULL) {
            // The lambda captures the current hits value, so each point posts exactly that many
            // events per sample. For example, 1024 means 1024 posts per run.
            results.add(measure("hits_per_trigger_pull", "hits", hits, () -> {
                for (int hit = 0; hit < hits; hit++) {
                    MinecraftForge.EVENT_BUS.post(new GunHitEvent(
                            player, target, gun, null, player.m_269291_().m_269075_(player), 1.0F));
                }
            }));
        }
        // Per-player state built up over all the points is released only once, after the last
        // measurement.
        CombatRuleHandler.onLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
        return results;
    }

    /** Times identical hit work while only expression source and operation count change. */
    @NotNull
    private static List<Measurement> sweepExpressionComplexity(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        LivingEntity target = helper.m_177176_(EntityType.f_20501_, new BlockPos(5, 2, 5));

        List<Measurement> results = new ArrayList<>(EXPRESSION_FORMS.length);
        // A new gun per form carries exactly one expression trait, so a point times only that
        // form's expression.
        for (int form = 0; form < EXPRESSION_FORMS.length; form++) {
            ItemStack gun = testGun(helper, SWEEP_GUN);
            StackTraits.write(gun, List.of(trait("expression_" + form)));
            // Slot 0 is overwritten each time, so only the current form's gun is in that slot
            // while it is measured.
            player.m_150109_().m_6836_(0, gun);
            results.add(measure("expression_complexity", "form", form, () -> {
                for (int hit = 0; hit < EXPRESSION_HITS_PER_SAMPLE; hit++) {
                    MinecraftForge.EVENT_BUS.post(new GunHitEvent(
                            player, target, gun, null,
                            player.m_269291_().m_269075_(player), 1.0F));
                }
            }));
        }
        player.m_150109_().m_6836_(0, ItemStack.f_41583_);
        CombatRuleHandler.onLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
        return results;
    }

    /**
     * Times hits from a growing number of players, each firing a fixed number of hits and then
     * being ticked by the {@link CombatRuleHandler}.
     */
    @NotNull
    private static List<Measurement> sweepConcurrentFiringPlayers(@NotNull GameTestHelper helper) {
        // Players are built for the largest count once. Each point then uses the first count of
        // them, so the same players carry their state from one point to the next.
        int widest = FIRING_PLAYERS[FIRING_PLAYERS.length - 1];
        List<Player> players = new ArrayList<>(widest);
        List<ItemStack> guns = new ArrayList<>(widest);
        for (int index = 0; index < widest; index++) {
            // Each pass asks the helper for a player in turn, so the list holds 50 entries in
            // order.
            Player player = helper.m_177368_();
            ItemStack gun = testGun(helper, SWEEP_GUN);
            StackTraits.write(gun, sweepTraits());
            player.m_150109_().m_6836_(0, gun);
            players.add(player);
            guns.add(gun);
        }
        LivingEntity target = helper.m_177176_(EntityType.f_20501_, new BlockPos(6, 2, 6));

        List<Measurement> results = new ArrayList<>(FIRING_PLAYERS.length);
        for (int count : FIRING_PLAYERS) {
            // One sample runs hits and then a tick for each active player in turn. For example, 10
            // players means 160 hits and 10 ticks.
            results.add(measure("concurrent_firing_players", "players", count, () -> {
                for (int index = 0; index < count; index++) {
                    Player player = players.get(index);
                    ItemStack gun = guns.get(index);
                    for (int hit = 0; hit < HITS_PER_FIRING_PLAYER; hit++) {
                        MinecraftForge.EVENT_BUS.post(new GunHitEvent(
                                player, target, gun, null, player.m_269291_().m_269075_(player), 1.0F));
                    }
                    // The tick is inside the timed run, so the per-player tick cost counts toward
                    // every sample.
                    CombatRuleHandler.tickPlayer(player);
                }
            }));
        }

        // Releases all 50 players, since the widest point used each of them.
        for (Player player : players) {
            player.m_150109_().m_6836_(0, ItemStack.f_41583_);
            CombatRuleHandler.onLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
        }
        return results;
    }

    @NotNull
    private static Measurement measure(@NotNull String sweep,
                                       @NotNull String axis,
                                       long axisValue,
                                       @NotNull Runnable operation) {
        // Warmup runs are untimed and have the same side effects as measured runs, so state such
        // as stacks and variables keeps growing through them.
        for (int sample = 0; sample < WARMUP_SAMPLES; sample++) {
            operation.run();
        }
        // Raw durations are kept so a percentile can be taken. The running total gives the mean
        // without a second pass.
        long[] nanos = new long[MEASURED_SAMPLES];
        long total = 0L;
        for (int sample = 0; sample < MEASURED_SAMPLES; sample++) {
            // System.nanoTime is only valid as a difference within one run, which is the only way
            // it is used here.
            long started = System.nanoTime();
            operation.run();
            nanos[sample] = System.nanoTime() - started;
            total += nanos[sample];
        }

        // A sorted copy is used so the p95 index can be read directly.
        long[] sorted = nanos.clone();
        Arrays.sort(sorted);
        // Nearest-rank index. With 16 samples, ceil(16 × 0.95) − 1 = ceil(15.2) − 1 = 15, which is
        // the slowest sample. The clamps keep the index inside 0 to length − 1.
        int p95 = Math.max(0, Math.min(sorted.length - 1,
                (int) Math.ceil(sorted.length * 0.95D) - 1));
        // Nanoseconds are divided by 1,000,000 to give milliseconds. For example, a total of
        // 32,000,000 ns over 16 samples gives a mean of 2.0 ms.
        return new Measurement(sweep, axis, axisValue,
                (total / (double) MEASURED_SAMPLES) / 1_000_000.0D,
                sorted[p95] / 1_000_000.0D);
    }

    @NotNull
    private static Map<ResourceLocation, JsonElement> pipelineDefinitions() {
        // Insertion order is kept, so the traits appear in the order escalating_chain, sweep_0 to
        // sweep_3, and then expression_0 to expression_4.
        Map<ResourceLocation, JsonElement> traits = new LinkedHashMap<>();
        traits.put(trait("escalating_chain"), escalatingChainTrait());
        for (int index = 0; index < SWEEP_TRAITS; index++) {
            traits.put(trait("sweep_" + index), sweepTrait(index));
        }
        // One trait per expression form. The count follows EXPRESSION_FORMS.length, so adding a
        // form also adds a trait for it.
        for (int form = 0; form < EXPRESSION_FORMS.length; form++) {
            traits.put(trait("expression_" + form), expressionTrait(form));
        }
        return traits;
    }

    @NotNull
    private static JsonElement expressionTrait(int form) {
        JsonObject effects = new JsonObject();
        // The multiplier is stored as a JSON string containing the expression text. Form 0 is the
        // string "1.35", not a number.
        effects.addProperty("damageMultiplier", EXPRESSION_FORMS[form]);

        JsonObject rule = new JsonObject();
        rule.addProperty("id", "expression_hit_" + form);
        rule.addProperty("trigger", "hit");
        rule.add("effects", effects);

        JsonArray rules = new JsonArray();
        rules.add(rule);

        // Each expression trait holds a single hit rule whose id, expression_hit_N, matches its
        // form index.
        JsonObject trait = new JsonObject();
        trait.add("rules", rules);
        return trait;
    }

    /** The sweep trait references written onto the sweep guns. */
    @NotNull
    private static List<ResourceLocation> sweepTraits() {
        List<ResourceLocation> references = new ArrayList<>(SWEEP_TRAITS);
        for (int index = 0; index < SWEEP_TRAITS; index++) {
            references.add(trait("sweep_" + index));
        }
        return references;
    }

    /**
     * A trait whose hit rules stack up bonus bullets, ricochet bounces, chain targets, piercing and
     * fire rate all at once.
     */
    @NotNull
    private static JsonElement escalatingChainTrait() {
        JsonArray rules = new JsonArray();
        // Four additive rules of +4 each, and one multiplicative fire-rate rule of 2, all
        // triggered on hit. Fire rate is the one stat that compounds by multiplying.
        rules.add(attributeRule("escalate_bonus_bullets", "pointblankevents:bonus_bullets", 4.0D, "addition"));
        rules.add(attributeRule("escalate_ricochet", "pointblankevents:ricochet_bounces", 4.0D, "addition"));
        rules.add(attributeRule("escalate_chains", "pointblankevents:chain_targets", 4.0D, "addition"));
        rules.add(attributeRule("escalate_piercing", "pointblankevents:piercing", 4.0D, "addition"));
        // A multiplier of 2 stacked many times is what could drive rpm past the int range. The
        // fire-rate check after the hits depends on this.
        rules.add(attributeRule("escalate_firerate", "pointblankevents:firerate_mult", 2.0D, "multiply_total"));

        JsonObject trait = new JsonObject();
        trait.add("rules", rules);
        return trait;
    }

    @NotNull
    private static JsonElement sweepTrait(int index) {
        JsonArray rules = new JsonArray();
        // Each sweep trait gets its own rule ids and a slightly different damage multiplier.
        rules.add(attributeRule("sweep_attribute_" + index, "pointblankevents:bullet_damage",
                0.02D, "multiply_total"));

        // Permanent scope with add 1: each hit increments the variable sweep_hits_N by one, so the
        // variable store is written on every hit.
        JsonObject variable = new JsonObject();
        variable.addProperty("scope", "permanent");
        variable.addProperty("operation", "add");
        variable.addProperty("value", 1);

        JsonObject variables = new JsonObject();
        variables.add("sweep_hits_" + index, variable);

        JsonObject effects = new JsonObject();
        effects.add("variables", variables);
        // Gives a multiplier of 1.01 + index/1000. For example, index 3 gives 1.013, so the four
        // sweep traits differ slightly in value.
        effects.addProperty("damageMultiplier", 1.01D + (index / 1000.0D));

        JsonObject rule = new JsonObject();
        rule.addProperty("id", "sweep_hit_" + index);
        rule.addProperty("trigger", "hit");
        rule.add("effects", effects);
        rules.add(rule);

        JsonObject trait = new JsonObject();
        trait.add("rules", rules);
        return trait;
    }

    @NotNull
    private static JsonObject attributeRule(@NotNull String id,
                                            @NotNull String attribute,
                                            double amount,
                                            @NotNull String operation) {
        // Builds one modifier, keyed by the attribute id, inside the rule's attributes object.
        JsonObject modifier = new JsonObject();
        modifier.addProperty("amount", amount);
        modifier.addProperty("operation", operation);
        JsonObject attributes = new JsonObject();
        attributes.add(attribute, modifier);

        JsonObject effects = new JsonObject();
        effects.add("attributes", attributes);
        // Every attribute rule gets the same duration of 200 ticks and a stack cap of 64. Both
        // escalating_chain and the sweep traits inherit these values.
        effects.addProperty("durationTicks", 200);
        effects.addProperty("maxStacks", 64);

        JsonObject rule = new JsonObject();
        rule.addProperty("id", id);
        rule.addProperty("trigger", "hit");
        rule.add("effects", effects);
        return rule;
    }

    /** Opens a shot for the player's gun under the given correlation id. */
    private static void openShot(@NotNull Player player, @NotNull ItemStack gun, int correlationId) {
        // Opens the shot with correlationId as its key. The fixed origin block hit, range of 64
        // and third argument of 0 keep every shot the same except for that id.
        RicochetChainService.onHitScanTargetHead(
                player, gun, 0, correlationId,
                new BlockHitResult(Vec3.f_82478_, Direction.UP, BlockPos.f_121853_, false),
                64.0D);
    }

    private static void setAttribute(@NotNull Player player,
                                     @NotNull Attribute attribute,
                                     double value) {
        // Does nothing if the player has no instance of the attribute, so a resolve call then runs
        // against the unchanged player.
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) {
            return;
        }
        // TEST_MODIFIER is passed first and the requested value second, in that order, each time
        // the value is set.
        instance.m_22120_(TEST_MODIFIER);
        instance.m_22100_(value);
    }

    private static void clearAttribute(@NotNull Player player, @NotNull Attribute attribute) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance != null) {
            instance.m_22120_(TEST_MODIFIER);
            // Uses the attribute's own m_22082_ value, so cleanup does not hard-code a default.
            instance.m_22100_(attribute.m_22082_());
        }
    }

    @NotNull
    private static Path writeResults(@NotNull List<Measurement> results) throws IOException {
        // Results go to a benchmark-results folder under the game directory. Missing folders are
        // created, and an existing folder is accepted.
        Path directory = FMLPaths.GAMEDIR.get().resolve("benchmark-results");
        Files.createDirectories(directory);
        // The epoch-millisecond suffix gives each sweep run its own file instead of overwriting an
        // earlier one.
        Path output = directory.resolve("shot-pipeline-" + Instant.now().toEpochMilli() + ".csv");

        // The column order here must match the order of the append calls below.
        StringBuilder csv = new StringBuilder(
                "sweep,axis,axis_value,mean_ms,p95_ms,percent_of_tick_budget\n");
        for (Measurement result : results) {
            csv.append(result.sweep()).append(',')
                    .append(result.axis()).append(',')
                    .append(result.axisValue()).append(',')
                    .append(format(result.meanMillis())).append(',')
                    .append(format(result.p95Millis())).append(',')
                    .append(format((result.meanMillis() / TICK_BUDGET_MS) * 100.0D)).append('\n');
        }
        Files.writeString(output, csv, StandardCharsets.UTF_8);
        return output;
    }

    @NotNull
    private static String format(double value) {
        // Locale.ROOT always uses a dot as the decimal separator, so a comma locale cannot add
        // stray columns to the CSV. Values have three decimals, for example 2.5 becomes 2.500.
        return String.format(Locale.ROOT, "%.3f", value);
    }

    @NotNull
    private static ItemStack testGun(@NotNull GameTestHelper helper, @NotNull ResourceLocation id) {
        Item item = ForgeRegistries.ITEMS.getValue(id);
        // The check requires the registry entry to be a GunItem. The message names the id that
        // failed.
        helper.m_246336_(item instanceof GunItem,
                "Missing Point Blank shot pipeline test gun " + id);
        return new ItemStack(item);
    }

    @NotNull
    private static ResourceLocation trait(@NotNull String name) {
        // Builds an id under the pipeline/ path. For example, trait("sweep_2") gives
        // pointblankevents:pipeline/sweep_2, the key that pipelineDefinitions registers.
        return ResourceLocation.fromNamespaceAndPath("pointblankevents", "pipeline/" + name);
    }

    @NotNull
    private static ResourceLocation gun(@NotNull String name) {
        // Gun ids use the pointblank namespace, for example pointblank:at4.
        return ResourceLocation.fromNamespaceAndPath("pointblank", name);
    }

    /**
     * @param meanMillis mean wall-clock to process one complete operation at the given axis value
     */
    private record Measurement(
            String sweep,
            String axis,
            long axisValue,
            double meanMillis,
            double p95Millis) {}
}
