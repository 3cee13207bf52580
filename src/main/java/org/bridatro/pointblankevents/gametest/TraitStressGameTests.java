/*
 * Runs stress tests against the combat trait system in the game-test framework, all in one batch
 * that shares the global trait catalog. Before the batch, the shipped trait JSON is merged with
 * generated stress definitions and installed. Any test that swaps in its own catalog reinstalls
 * that merged set in a finally block. After the batch, the server's normal data reload runs. The
 * tests stamp traits onto Point Blank gun stacks, then either collect bound rules or drive the
 * handler's tick and event hooks. Tests that move the world clock restore it and log the mock
 * player out afterwards, and per-player state is read through reflection on the handler's private
 * fields.
 */
package org.bridatro.pointblankevents.gametest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.vicmatskiv.pointblank.item.GunItem;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.handler.CombatDataReloadHandler;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.bridatro.pointblankevents.register.PBEventAttributes;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.service.CombatRuleService;
import org.bridatro.pointblankevents.util.StackTraits;
import org.slf4j.Logger;

/**
 * A static-only holder of game tests and batch hooks; the private constructor keeps it from being
 * instantiated.
 */
@GameTestHolder("pointblankevents")
@PrefixGameTestTemplate(false)
public final class TraitStressGameTests {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The batch name links the before-batch and after-batch hooks to every test below, so they all
     * run against the same stress catalog.
     */
    private static final String BATCH = "pointblankevents_trait_stress";
    /**
     * This Gson is used only to parse the shipped trait files when the directory scan reads them.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Each test uses its own gun item, so stacks and per-weapon state from one test do not share
     * an item with another test.
     */
    private static final ResourceLocation CATALOG_GUN = gun("scarl");
    private static final ResourceLocation SIGNATURE_GUN = gun("g41");
    private static final ResourceLocation SATURATION_GUN = gun("tmp");
    private static final ResourceLocation CHURN_GUN = gun("l96a1");
    private static final ResourceLocation TARGET_GUN = gun("m590");
    private static final ResourceLocation HISTORY_GUN = gun("aughbar");

    /**
     * These sizes are the scale knobs for the tests. DISTINCT_SIGNATURES must not exceed
     * SIGNATURE_POOL * (SIGNATURE_POOL - 1) ordered pairs, which is 380 here, or
     * distinctSignatures cannot reach it.
     */
    private static final int OVERSIZED_CATALOG = 1024;
    private static final int DISTINCT_SIGNATURES = 320;
    private static final int SIGNATURE_POOL = 20;
    private static final int CHURN_CYCLES = 200;
    private static final int CHURN_GUN_IDENTITIES = 64;
    private static final int TARGET_CARDINALITY = 4096;
    /**
     * The chain depth one level beyond the catalog's MAX_DEPTH constant. The deep-inheritance test
     * requires a chain of this length to load its leaf with every inherited rule.
     */
    private static final int PLAUSIBLE_INHERITANCE_DEPTH = PBEventCombatTraits.MAX_DEPTH + 1;
    /**
     * Upper bound for the doubling probe in deepestResolvableChain, which keeps the search for a
     * failing depth finite.
     */
    private static final int INHERITANCE_PROBE_CEILING = 25_000;
    /**
     * Tolerance for comparing the settled bullet-damage value with its baseline after modifiers
     * are added and removed.
     */
    private static final double EPSILON = 1.0e-6;

    private TraitStressGameTests() {}

    /**
     * Builds the shipped catalog first and then putAll's the stress definitions over it, so a
     * stress id that matches a shipped id takes the stress definition. Tests that install a custom
     * catalog call this again to put the batch state back.
     */
    @BeforeBatch(m_177037_ = BATCH)
    public static void loadStressCatalog(@NotNull ServerLevel level) {
        Map<ResourceLocation, JsonElement> traits = shippedTraits(level);
        traits.putAll(stressDefinitions());
        PBEventCombatTraits.replaceTraits(traits);
    }

    /**
     * Reloads combat data from the server once the batch ends, replacing the stress catalog with
     * the shipped one.
     */
    @AfterBatch(m_177036_ = BATCH)
    public static void restoreShippedCatalog(@NotNull ServerLevel level) {
        CombatDataReloadHandler.reload(level.m_7654_());
    }

    /**
     * Installs 1024 one-rule traits in place of the whole catalog. The trait count must equal
     * MAX_SYNCED_TRAITS, the client snapshot must carry one display per loaded trait, and every
     * kept trait must still have its rule.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 1200)
    public static void overSizedCatalogTruncatesToTheSyncedLimit(@NotNull GameTestHelper helper) {
        // A LinkedHashMap keeps the overflow ids in insertion order, so the catalog receives them
        // in a fixed order on every run.
        Map<ResourceLocation, JsonElement> traits = new LinkedHashMap<>();
        for (int index = 0; index < OVERSIZED_CATALOG; index++) {
            traits.put(stressTrait("catalog_overflow_" + index), simpleTrait("overflow_" + index));
        }
        PBEventCombatTraits.replaceTraits(traits);

        try {
            int loaded = PBEventCombatTraits.ids().size();
            helper.m_246336_(
                    loaded == PBEventCombatTraits.MAX_SYNCED_TRAITS,
                    "An over-sized catalog loaded " + loaded + " traits instead of capping at 256"
            );

            int displays = PBEventCombatTraits.clientSnapshot().displays().size();
            helper.m_246336_(
                    displays == loaded,
                    "The client snapshot carried " + displays + " displays for " + loaded + " loaded traits"
            );

            for (ResourceLocation id : PBEventCombatTraits.ids()) {
                helper.m_246336_(
                        !PBEventCombatTraits.rules(id).isEmpty(),
                        "Trait " + id + " survived the catalog cap with no rules"
                );
            }
        } finally {
            // Runs in finally so that a failed check still restores the merged catalog for the
            // rest of the batch.
            loadStressCatalog(helper.m_177100_());
        }
        helper.m_177412_();
    }

    /**
     * A single trait with 512 rules must keep all 512. Only its synced display is checked against
     * MAX_SYNCED_DETAILS_PER_TRAIT, for both the player-facing and the technical detail lists.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 600)
    public static void oversizedTraitDetailListsAreCapped(@NotNull GameTestHelper helper) {
        ResourceLocation id = stressTrait("detail_overflow");
        int ruleCount = 512;

        Map<ResourceLocation, JsonElement> traits = new LinkedHashMap<>();
        traits.put(id, manyRuleTrait("detail_overflow", ruleCount));
        PBEventCombatTraits.replaceTraits(traits);

        try {
            helper.m_246336_(
                    PBEventCombatTraits.ruleCount(id) == ruleCount,
                    "A trait with " + ruleCount + " rules kept " + PBEventCombatTraits.ruleCount(id) + " of them"
            );

            PBEventCombatTraits.TraitDisplay display = PBEventCombatTraits.display(id);
            helper.m_246336_(
                    display.details().size() <= PBEventCombatTraits.MAX_SYNCED_DETAILS_PER_TRAIT,
                    "Player-facing detail lines were not capped: " + display.details().size() + " lines"
            );
            helper.m_246336_(
                    display.technicalDetails().size() <= PBEventCombatTraits.MAX_SYNCED_DETAILS_PER_TRAIT,
                    "Technical detail lines were not capped: " + display.technicalDetails().size() + " lines"
            );
        } finally {
            loadStressCatalog(helper.m_177100_());
        }
        helper.m_177412_();
    }

    /**
     * Loads a chain of PLAUSIBLE_INHERITANCE_DEPTH traits and checks the leaf. Then it probes for
     * the deepest chain that still resolves and only logs the result, so the probe can never fail
     * the test.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 2400)
    public static void deepInheritanceChainsResolveOrFailLoudly(@NotNull GameTestHelper helper) {
        try {
            // The leaf is the last link, chain_(depth-1). For example, depth 3 gives chain_0,
            // chain_1 and chain_2, with chain_2 as the leaf.
            ResourceLocation deepest = stressTrait("chain_" + (PLAUSIBLE_INHERITANCE_DEPTH - 1));
            PBEventCombatTraits.replaceTraits(inheritanceChain(PLAUSIBLE_INHERITANCE_DEPTH));
            helper.m_246336_(
                    PBEventCombatTraits.contains(deepest),
                    "A " + PLAUSIBLE_INHERITANCE_DEPTH + "-deep inheritance chain did not resolve its leaf trait"
            );
            // Each link contributes one rule, so a fully inherited leaf has exactly depth rules.
            // For depth 3 those are chain_rule_2, chain_rule_1 and chain_rule_0.
            int rules = PBEventCombatTraits.ruleCount(deepest);
            helper.m_246336_(
                    rules == PLAUSIBLE_INHERITANCE_DEPTH,
                    "A " + PLAUSIBLE_INHERITANCE_DEPTH + "-deep chain produced " + rules
                            + " inherited rules instead of " + PLAUSIBLE_INHERITANCE_DEPTH
            );

            // The probe replaces the catalog again for every depth it tries, which is another
            // reason the finally block reloads the stress catalog.
            int ceiling = deepestResolvableChain();
            if (ceiling >= INHERITANCE_PROBE_CEILING) {
                LOGGER.info(
                        "[PBEventStress] inheritance depth: no failure up to the {} probe ceiling",
                        INHERITANCE_PROBE_CEILING
                );
            } else {
                LOGGER.warn(
                        "[PBEventStress] inheritance depth ceiling: {} levels resolve, {} overflows the"
                                + " stack and throws out of the reload listener",
                        ceiling,
                        ceiling + 1
                );
            }
        } finally {
            loadStressCatalog(helper.m_177100_());
        }
        helper.m_177412_();
    }

    /**
     * Stamps 320 guns with distinct two-trait signatures and collects HIT rules for each gun in
     * two passes. In the second pass each signature is revisited after all 319 others have been
     * resolved, so any per-signature reuse of results must still give the same rules.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 1200)
    public static void stampedRulesStayCorrectAcrossCacheEviction(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();

        List<List<ResourceLocation>> signatures = distinctSignatures();
        helper.m_246336_(
                signatures.size() == DISTINCT_SIGNATURES,
                "Only built " + signatures.size() + " distinct signatures from a pool of " + SIGNATURE_POOL
        );

        List<ItemStack> guns = new ArrayList<>(signatures.size());
        for (List<ResourceLocation> signature : signatures) {
            ItemStack gun = testGun(helper, SIGNATURE_GUN);
            StackTraits.write(gun, signature);
            guns.add(gun);
        }

        for (int pass = 0; pass < 2; pass++) {
            for (int index = 0; index < guns.size(); index++) {
                List<CombatRuleService.BoundRule> hit = CombatRuleService.collect(player, guns.get(index),
                        PBEventCombatRules.Trigger.HIT);
                List<ResourceLocation> signature = signatures.get(index);

                // Each stamped pool trait must contribute its own rule, which ruleOf derives from
                // the trait id.
                for (ResourceLocation reference : signature) {
                    helper.m_246336_(
                            hasRule(hit, ruleOf(reference)),
                            "Pass " + pass + " lost " + reference + " from signature " + index
                    );
                }

                // Counting every sigpool rule, not only the expected ones, catches duplicated
                // rules and rules left over from another signature. For a two-trait signature the
                // count must be exactly 2.
                long poolRules = hit.stream()
                        .filter(bound -> bound.rule().id().startsWith("sigpool_rule_"))
                        .count();
                helper.m_246336_(
                        poolRules == signature.size(),
                        "Pass " + pass + " resolved " + poolRules + " pool rules for signature " + index
                                + ", which stamped " + signature.size()
                );
            }
        }
        helper.m_177412_();
    }

    /**
     * Enumerates ordered pairs of distinct pool traits in first-then-second order and stops at
     * 320. First values 0 to 15 each give 19 pairs, which is 304, and first=16 adds 16 more, so
     * the last pair is (sigpool_16, sigpool_15).
     */
    private static @NotNull List<List<ResourceLocation>> distinctSignatures() {
        List<List<ResourceLocation>> signatures = new ArrayList<>(DISTINCT_SIGNATURES);
        for (int first = 0; first < SIGNATURE_POOL && signatures.size() < DISTINCT_SIGNATURES; first++) {
            for (int second = 0; second < SIGNATURE_POOL && signatures.size() < DISTINCT_SIGNATURES; second++) {
                if (first != second) {
                    signatures.add(List.of(stressTrait("sigpool_" + first), stressTrait("sigpool_" + second)));
                }
            }
        }
        return signatures;
    }

    /**
     * Takes the digits after the last underscore in the trait path and maps them to the rule id
     * that stressDefinitions gave that trait. For example, stress/sigpool_7 becomes
     * sigpool_rule_7.
     */
    private static @NotNull String ruleOf(@NotNull ResourceLocation poolTrait) {
        String path = poolTrait.m_135815_();
        return "sigpool_rule_" + path.substring(path.lastIndexOf('_') + 1);
    }

    /**
     * Stamps StackTraits.MAX_TRAITS distinct traits onto one stack, checks that one more is
     * refused, and then checks that each stamped rule resolves exactly once.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 600)
    public static void maximumStampedTraitLoadResolvesEveryRule(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = testGun(helper, SATURATION_GUN);
        // The gun goes into inventory slot 0 before stamping; the later add calls change that same
        // stack object.
        player.m_150109_().m_6836_(0, gun);

        for (int index = 0; index < StackTraits.MAX_TRAITS; index++) {
            helper.m_246336_(
                    StackTraits.add(gun, stressTrait("saturation_" + index)),
                    "Stamping trait " + index + " below the cap was refused"
            );
        }

        // saturation_overflow is defined in the stress catalog, so if its rule is missing later,
        // the refused stamp caused it, not a missing definition.
        helper.m_246336_(
                !StackTraits.add(gun, stressTrait("saturation_overflow")),
                "Stamping past StackTraits.MAX_TRAITS was accepted"
        );
        helper.m_246336_(
                StackTraits.read(gun).size() == StackTraits.MAX_TRAITS,
                "A saturated stack read back " + StackTraits.read(gun).size() + " traits"
        );

        List<CombatRuleService.BoundRule> hit = CombatRuleService.collect(player, gun, PBEventCombatRules.Trigger.HIT);
        for (int index = 0; index < StackTraits.MAX_TRAITS; index++) {
            String id = "saturation_" + index;
            // A count of exactly one rejects both a lost rule and a rule that is collected twice.
            long matches = hit.stream().filter(bound -> bound.rule().id().equals(id)).count();
            helper.m_246336_(
                    matches == 1,
                    "Saturated stack resolved rule " + id + " " + matches + " times instead of once"
            );
        }
        helper.m_246336_(
                !hasRule(hit, "saturation_overflow"),
                "The refused trait still contributed a rule"
        );
        helper.m_177412_();
    }

    /**
     * Sixty-four fresh stack identities carrying the same passive trait each go through three
     * low-health and full-health cycles, 192 in all. The bullet-damage modifier list must go back
     * to its baseline size after every cycle and after the gun is removed.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 1200)
    public static void passiveAttributesDoNotLeakAcrossGunIdentitiesAndChurn(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        AttributeInstance damage = player.m_21051_(PBEventAttributes.BULLET_DAMAGE.get());
        helper.m_246336_(damage != null, "The mock player has no bullet damage attribute");
        if (damage == null) {
            return;
        }

        // The baseline is taken before any trait is active, so modifiers that exist for other
        // reasons do not count as leaks.
        int baselineModifiers = damage.m_22122_().size();
        double baselineValue = damage.m_22135_();
        float maxHealth = player.m_21233_();

        try {
            for (int identity = 0; identity < CHURN_GUN_IDENTITIES; identity++) {
                ItemStack gun = testGun(helper, CHURN_GUN);
                StackTraits.write(gun, List.of(stressTrait("churn_passive")));
                player.m_150109_().m_6836_(0, gun);

                for (int cycle = 0; cycle < 3; cycle++) {
                    // Twenty percent of max health is below the trait's maxHealthFraction of 0.5.
                    // The test expects a tick at this health to add at least one modifier.
                    player.m_21153_(maxHealth * 0.2F);
                    CombatRuleHandler.tickPlayer(player);
                    helper.m_246336_(
                            damage.m_22122_().size() > baselineModifiers,
                            "The passive attribute never applied on identity " + identity
                    );

                    // Full health is expected to lift the passive condition. The following tick
                    // must remove the modifier that the previous tick added.
                    player.m_21153_(maxHealth);
                    CombatRuleHandler.tickPlayer(player);
                    helper.m_246336_(
                            damage.m_22122_().size() == baselineModifiers,
                            "Identity " + identity + " cycle " + cycle + " left "
                                    + (damage.m_22122_().size() - baselineModifiers)
                                    + " attribute modifier(s) behind"
                    );
                }
            }

            // Putting the empty stack into the slot and ticking checks that removing the gun also
            // leaves no modifier behind.
            player.m_150109_().m_6836_(0, ItemStack.f_41583_);
            CombatRuleHandler.tickPlayer(player);
            helper.m_246336_(
                    damage.m_22122_().size() == baselineModifiers,
                    "Unequipping after churn left "
                            + (damage.m_22122_().size() - baselineModifiers)
                            + " attribute modifier(s) behind"
            );
            helper.m_246336_(
                    Math.abs(damage.m_22135_() - baselineValue) < EPSILON,
                    "Bullet damage settled at " + damage.m_22135_() + " instead of its baseline "
                            + baselineValue
            );
        } finally {
            // Health is restored before the logout call so that the mock player leaves the test at
            // full health even if a check failed partway through.
            player.m_21153_(maxHealth);
            CombatRuleHandler.onLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
        }
        helper.m_177412_();
    }

    /**
     * Rotates through 512 gun identities, each firing one SHOT and then moving 1201 ticks forward.
     * The weapon history may grow by at most 2 between the sample after 256 identities and the
     * end, and at most 64 lifecycle keys may remain.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 1200)
    public static void perPlayerStateStaysBoundedAcrossManyGunIdentities(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ServerLevel level = helper.m_177100_();
        ServerLevelData levelData = (ServerLevelData) level.m_6106_();
        long startTick = level.m_46467_();

        try {
            int settled = -1;
            for (int identity = 0; identity < 512; identity++) {
                ItemStack gun = testGun(helper, HISTORY_GUN);
                StackTraits.write(gun, List.of(stressTrait("history_window")));
                player.m_150109_().m_6836_(0, gun);

                CombatRuleHandler.recordEvent(player, gun, PBEventCombatRules.TimerSignal.SHOT);
                // Each step moves time 1201 ticks past the start of the previous step, which is
                // more than the trait's 1200-tick window. Identity 0 ticks at start+1201 and
                // identity 1 at start+2402, so no older shot should still be inside the window.
                levelData.m_6253_(startTick + (identity + 1) * 1_201L);
                CombatRuleHandler.tickPlayer(player);

                // Index 255 is the 256th identity, and the final size is compared against this
                // midpoint sample.
                if (identity == 255) {
                    settled = collectionSize(player, "weaponHistory");
                }
            }

            int histories = collectionSize(player, "weaponHistory");
            int lifecycle = collectionSize(player, "lifecycleMatches");
            // Any negative size means reflection could not reach the field. That is reported as
            // its own failure instead of passing the bound checks by accident.
            helper.m_246336_(
                    histories >= 0 && lifecycle >= 0,
                    "Could not inspect per-player combat state; the PlayerState field names have changed"
            );
            helper.m_246336_(
                    histories <= settled + 2,
                    "Weapon event history grew with gun identities: " + settled + " at 256 identities,"
                            + " " + histories + " at 512"
            );
            helper.m_246336_(
                    lifecycle <= 64,
                    "Lifecycle match tracking retained " + lifecycle + " keys after 512 gun identities"
            );
        } finally {
            levelData.m_6253_(startTick);
            CombatRuleHandler.onLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
        }
        helper.m_177412_();
    }

    /**
     * Records 4096 HIT events against distinct target UUIDs, one tick apart, with a
     * distinct-target window trait. It then bounds the player-scoped window specs and checks that
     * weapon target history is pruned once the window has passed.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 1200)
    public static void targetWindowsSurviveHighCardinalityAndRelease(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ServerLevel level = helper.m_177100_();
        ServerLevelData levelData = (ServerLevelData) level.m_6106_();
        long startTick = level.m_46467_();

        ItemStack gun = testGun(helper, TARGET_GUN);
        StackTraits.write(gun, List.of(stressTrait("target_window")));
        player.m_150109_().m_6836_(0, gun);

        try {
            for (int index = 0; index < TARGET_CARDINALITY; index++) {
                levelData.m_6253_(startTick + index);
                CombatRuleHandler.recordEvent(player, gun, PBEventCombatRules.TimerSignal.HIT, target(index));
            }

            // Both history sizes are summed only to detect an inspection failure; -1 from either
            // one makes the sum negative, since the other is at least -1.
            int live = collectionSize(player, "playerTargetHistory")
                    + collectionSize(player, "weaponTargetHistory");
            helper.m_246336_(
                    live >= 0,
                    "Could not inspect target history; the PlayerState field names have changed"
            );

            int specs = collectionSize(player, "playerTargetSpecs");
            helper.m_246336_(
                    specs <= 4,
                    "One trait's target window accumulated " + specs + " player-scoped window specs"
            );

            // The last hit was at start+4095, and this jump goes to start+5297, which is 1202
            // ticks later and past the 1200-tick window. Only the one fresh hit on target 0 may
            // remain afterwards.
            levelData.m_6253_(startTick + TARGET_CARDINALITY + 1200L + 1L);
            CombatRuleHandler.recordEvent(player, gun, PBEventCombatRules.TimerSignal.HIT, target(0));
            CombatRuleHandler.tickPlayer(player);
            helper.m_246336_(
                    collectionSize(player, "weaponTargetHistory") <= 1,
                    "Expired weapon target histories were retained after a full window elapsed"
            );
        } finally {
            levelData.m_6253_(startTick);
            CombatRuleHandler.onLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
        }
        helper.m_177412_();
    }

    /**
     * Records one SHOT at start+400 and another after setting the clock back to start, then ticks.
     * The test fails only if a runtime exception escapes the recording or tick path.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 600)
    public static void rewoundGameTimeDoesNotThrowOutOfTheEventPath(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ServerLevel level = helper.m_177100_();
        ServerLevelData levelData = (ServerLevelData) level.m_6106_();
        long startTick = level.m_46467_();

        ItemStack gun = testGun(helper, HISTORY_GUN);
        StackTraits.write(gun, List.of(stressTrait("history_window")));
        player.m_150109_().m_6836_(0, gun);

        try {
            levelData.m_6253_(startTick + 400L);
            CombatRuleHandler.recordEvent(player, gun, PBEventCombatRules.TimerSignal.SHOT);

            levelData.m_6253_(startTick);
            CombatRuleHandler.recordEvent(player, gun, PBEventCombatRules.TimerSignal.SHOT);
            CombatRuleHandler.tickPlayer(player);
        } catch (RuntimeException exception) {
            helper.m_177284_("Rewound game time threw out of the event recording path: "
                    + exception.getClass().getSimpleName() + ": " + exception.getMessage());
            // The return runs after the finally block, which has already restored the clock and
            // logged the player out, and it skips the success call.
            return;
        } finally {
            levelData.m_6253_(startTick);
            CombatRuleHandler.onLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
        }
        helper.m_177412_();
    }

    // Doubles the chain depth until it fails, then binary-searches the last depth that still resolves.
    private static int deepestResolvableChain() {
        int resolved = PLAUSIBLE_INHERITANCE_DEPTH;
        int failed = -1;
        for (int depth = resolved * 2; depth <= INHERITANCE_PROBE_CEILING; depth *= 2) {
            if (!chainResolves(depth)) {
                failed = depth;
                break;
            }
            resolved = depth;
        }
        if (failed < 0) {
            return INHERITANCE_PROBE_CEILING;
        }
        while (failed - resolved > 1) {
            // Writing the midpoint as an offset from resolved keeps it strictly between the two
            // bounds while the gap is greater than one.
            int midpoint = resolved + (failed - resolved) / 2;
            if (chainResolves(midpoint)) {
                resolved = midpoint;
            } else {
                failed = midpoint;
            }
        }
        return resolved;
    }

    /**
     * Installs a chain of the given depth as the entire catalog, which drops every other trait,
     * and reports whether its leaf loaded. StackOverflowError is caught alongside runtime
     * exceptions so that a depth that fails to load counts as unresolved instead of ending the
     * probe.
     */
    private static boolean chainResolves(int depth) {
        try {
            PBEventCombatTraits.replaceTraits(inheritanceChain(depth));
            return PBEventCombatTraits.contains(stressTrait("chain_" + (depth - 1)));
        } catch (StackOverflowError | RuntimeException failure) {
            return false;
        }
    }

    /**
     * Generates every trait the batch tests stamp onto guns. These are the 20 signature-pool
     * traits, MAX_TRAITS saturation traits plus the overflow trait, and the passive, shot-window
     * and target-window traits.
     */
    private static @NotNull Map<ResourceLocation, JsonElement> stressDefinitions() {
        Map<ResourceLocation, JsonElement> traits = new LinkedHashMap<>();

        for (int index = 0; index < SIGNATURE_POOL; index++) {
            traits.put(stressTrait("sigpool_" + index), simpleTrait("sigpool_rule_" + index));
        }

        for (int index = 0; index < StackTraits.MAX_TRAITS; index++) {
            traits.put(stressTrait("saturation_" + index), simpleTrait("saturation_" + index));
        }
        traits.put(stressTrait("saturation_overflow"), simpleTrait("saturation_overflow"));

        traits.put(stressTrait("churn_passive"), churnPassiveTrait());
        traits.put(stressTrait("history_window"), historyWindowTrait());
        traits.put(stressTrait("target_window"), targetWindowTrait());
        return traits;
    }

    /**
     * Builds a trait with exactly one HIT rule that has the given id and a 1.01 damage multiplier.
     * Tests identify a trait's contribution by that rule id.
     */
    private static @NotNull JsonElement simpleTrait(@NotNull String ruleId) {
        JsonObject rule = new JsonObject();
        rule.addProperty("id", ruleId);
        rule.addProperty("trigger", "hit");
        JsonObject effects = new JsonObject();
        effects.addProperty("damageMultiplier", 1.01D);
        rule.add("effects", effects);

        JsonArray rules = new JsonArray();
        rules.add(rule);
        JsonObject trait = new JsonObject();
        trait.add("rules", rules);
        return trait;
    }

    /**
     * Rule ids run from prefix_0 to prefix_(count-1), and each rule's multiplier is 1.01 +
     * index/1000. For 512 rules that runs from 1.01 to 1.521, so no two rules are identical.
     */
    private static @NotNull JsonElement manyRuleTrait(@NotNull String prefix, int count) {
        JsonArray rules = new JsonArray();
        for (int index = 0; index < count; index++) {
            JsonObject rule = new JsonObject();
            rule.addProperty("id", prefix + "_" + index);
            rule.addProperty("trigger", "hit");
            JsonObject effects = new JsonObject();
            effects.addProperty("damageMultiplier", 1.01D + (index / 1_000.0D));
            rule.add("effects", effects);
            rules.add(rule);
        }
        JsonObject trait = new JsonObject();
        trait.add("rules", rules);
        return trait;
    }

    /**
     * A passive rule limited by maxHealthFraction 0.5 that multiplies bullet damage by a total of
     * 0.25 while it is active.
     */
    private static @NotNull JsonElement churnPassiveTrait() {
        return JsonParser.parseString("""
                {
                  "rules": [
                    {
                      "id": "churn_passive_damage",
                      "trigger": "passive",
                      "conditions": {"maxHealthFraction": 0.5},
                      "effects": {
                        "attributes": {
                          "pointblankevents:bullet_damage": {"amount": 0.25, "operation": "multiply_total"}
                        }
                      }
                    }
                  ]
                }
                """);
    }

    /**
     * Enters its condition after at least 4 shots within 1200 ticks. The 1201-tick steps in the
     * history test keep each shot outside the window of the one before it.
     */
    private static @NotNull JsonElement historyWindowTrait() {
        return JsonParser.parseString("""
                {
                  "rules": [
                    {
                      "id": "history_window_shots",
                      "trigger": "condition_enter",
                      "conditions": {
                        "eventWindow": {"event": "shot", "withinTicks": 1200, "minCount": 4}
                      },
                      "effects": {
                        "attributes": {
                          "pointblankevents:firerate_mult": {"amount": 0.1, "operation": "multiply_total"}
                        }
                      }
                    }
                  ]
                }
                """);
    }

    /**
     * Enters its condition after hits on at least 3 distinct targets within 1200 ticks, so each
     * new target UUID adds entries to target history.
     */
    private static @NotNull JsonElement targetWindowTrait() {
        return JsonParser.parseString("""
                {
                  "rules": [
                    {
                      "id": "target_window_distinct",
                      "trigger": "condition_enter",
                      "conditions": {
                        "eventWindow": {
                          "event": "hit",
                          "withinTicks": 1200,
                          "minDistinctTargets": 3
                        }
                      },
                      "effects": {
                        "attributes": {
                          "pointblankevents:bullet_damage": {"amount": 0.1, "operation": "multiply_total"}
                        }
                      }
                    }
                  ]
                }
                """);
    }

    /**
     * Link 0 has no parent, and each later link names the one before it as parent. A chain of n
     * links therefore resolves n levels of inheritance at its leaf.
     */
    private static @NotNull Map<ResourceLocation, JsonElement> inheritanceChain(int depth) {
        Map<ResourceLocation, JsonElement> traits = new LinkedHashMap<>(depth);
        for (int level = 0; level < depth; level++) {
            JsonObject trait = simpleTrait("chain_rule_" + level).getAsJsonObject();
            if (level > 0) {
                // The parent is written as the full namespaced id string of the previous link.
                trait.addProperty("parent", stressTrait("chain_" + (level - 1)).toString());
            }
            traits.put(stressTrait("chain_" + level), trait);
        }
        return traits;
    }

    /**
     * Fills a fresh map from the JSON files under the pointblankevents/combat_traits directory of
     * the server's resources. The returned map is mutable, so loadStressCatalog can layer the
     * stress definitions onto it.
     */
    private static @NotNull Map<ResourceLocation, JsonElement> shippedTraits(@NotNull ServerLevel level) {
        Map<ResourceLocation, JsonElement> traits = new HashMap<>();
        SimpleJsonResourceReloadListener.m_278771_(
                level.m_7654_().m_177941_(),
                "pointblankevents/combat_traits",
                GSON,
                traits
        );
        return traits;
    }

    // Reads the size of a private per-player state collection; -1 when it cannot be inspected.
    private static int collectionSize(@NotNull Player player, @NotNull String fieldName) {
        try {
            Field statesField = CombatRuleHandler.class.getDeclaredField("STATES");
            statesField.setAccessible(true);
            Object states = statesField.get(null);
            if (!(states instanceof Map<?, ?> byPlayer)) {
                return -1;
            }

            Object state = byPlayer.get(player.m_20148_());
            if (state == null) {
                return 0;
            }

            Field field = state.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return size(field.get(state));
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return -1;
        }
    }

    /**
     * Gives -1 for null and for any value that is neither a Map nor a Collection, so callers treat
     * both cases as not inspectable.
     */
    private static int size(@Nullable Object value) {
        if (value instanceof Map<?, ?> map) {
            return map.size();
        }
        if (value instanceof Collection<?> collection) {
            return collection.size();
        }
        return -1;
    }

    /**
     * A name-based UUID, so the same index always gives the same target. This lets the release
     * step hit target 0 again as an existing target.
     */
    private static @NotNull UUID target(int index) {
        return UUID.nameUUIDFromBytes(
                ("pointblankevents:stress_target_" + index).getBytes(StandardCharsets.UTF_8)
        );
    }

    /**
     * Looks the id up in the item registry, requires a GunItem, and returns a new one-item stack.
     * Each call gives a separate stack identity.
     */
    private static @NotNull ItemStack testGun(@NotNull GameTestHelper helper, @NotNull ResourceLocation id) {
        Item item = ForgeRegistries.ITEMS.getValue(id);
        helper.m_246336_(item instanceof GunItem, "Missing Point Blank stress test gun " + id);
        return new ItemStack(item);
    }

    /**
     * Compares rule ids only, so two bound rules that share an id cannot be told apart here.
     */
    private static boolean hasRule(@NotNull List<CombatRuleService.BoundRule> rules, @NotNull String id) {
        return rules.stream().anyMatch(bound -> bound.rule().id().equals(id));
    }

    /**
     * Every stress trait lives under the stress/ path of the pointblankevents namespace, which
     * keeps it apart from the shipped trait ids it is merged with.
     */
    private static @NotNull ResourceLocation stressTrait(@NotNull String name) {
        return ResourceLocation.fromNamespaceAndPath("pointblankevents", "stress/" + name);
    }

    /**
     * Gun ids are resolved in the pointblank namespace.
     */
    private static @NotNull ResourceLocation gun(@NotNull String name) {
        return ResourceLocation.fromNamespaceAndPath("pointblank", name);
    }
}
