/*
 * Game tests for a catalog of gun perks that are declared as combat-trait JSON and checked by
 * driving the rule handler with synthetic gun events. A before-batch hook merges the shipped trait
 * files with the declarations from perkDefinitions and installs the combined map. An after-batch
 * hook reloads the shipped data. Each test builds a fresh gun stack, stamps perks onto it through
 * StackTraits, and puts it in slot 0 of the mock player's inventory. It then fires hit, kill,
 * reload, aim, draw, shot-resolved and tick calls at CombatRuleHandler in a fixed order and
 * compares attribute values, returned damage, ammo counts or entity state with expected numbers.
 * Rules react to the events that came before, so the order of calls in each test is part of what
 * it checks.
 */
package org.bridatro.pointblankevents.gametest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.api.HitRegion;
import org.bridatro.pointblankevents.events.GunAimEvent;
import org.bridatro.pointblankevents.events.GunDrawEvent;
import org.bridatro.pointblankevents.events.GunHitEvent;
import org.bridatro.pointblankevents.events.GunKillEvent;
import org.bridatro.pointblankevents.events.GunReloadEvent;
import org.bridatro.pointblankevents.events.GunShotResolvedEvent;
import org.bridatro.pointblankevents.handler.CombatDataReloadHandler;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.bridatro.pointblankevents.register.PBEventAttributes;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.service.CombatRuleService;
import org.bridatro.pointblankevents.service.GunShotContextTracker;
import org.bridatro.pointblankevents.util.StackTraits;

/**
 * Runtime coverage for the Destiny-style gun-perk catalog.
 *
 * <p>Every perk is declared as combat-trait JSON. Before the batch runs, these declarations are
 * loaded into the trait catalog next to the shipped traits; afterwards the shipped catalog is
 * reloaded so later batches never see them.</p>
 */
@GameTestHolder("pointblankevents")
@PrefixGameTestTemplate(false)
public final class DestinyPerkGameTests {
    /**
     * Shared by the before-batch hook, the after-batch hook and every test, so the perk
     * declarations are installed only while this batch runs. A test given another batch name would
     * run against the shipped catalog and would not find these perk ids.
     */
    private static final String BATCH = "pointblankevents_destiny_perks";

    /**
     * Passed to the resource scan in loadPerkCatalog, which parses the shipped trait files into
     * the same map the perk declarations are added to.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Tolerance for every double comparison. Stacked bonuses are sums of decimals, and 1.0 + 0.1 *
     * 3 evaluates to 1.3000000000000003 rather than 1.3, so exact equality would fail.
     */
    private static final double EPSILON = 0.0001D;

    /**
     * Perk ids live in the pointblankevents namespace under gametest/destiny/. RAMPAGE is
     * therefore pointblankevents:gametest/destiny/rampage, the exact string that the Rampage Spec
     * declaration names as its parent. Renaming a path here without also changing that parent
     * string breaks the inheritance test.
     */
    private static final ResourceLocation RAMPAGE = perk("rampage");
    private static final ResourceLocation RAMPAGE_SPEC = perk("rampage_spec");
    private static final ResourceLocation KILL_CLIP = perk("kill_clip");
    private static final ResourceLocation DESPERADO = perk("desperado");
    private static final ResourceLocation OUTLAW = perk("outlaw");
    private static final ResourceLocation TRIPLE_TAP = perk("triple_tap");
    private static final ResourceLocation FOURTH_TIMES_THE_CHARM = perk("fourth_times_the_charm");
    private static final ResourceLocation VORPAL_WEAPON = perk("vorpal_weapon");
    private static final ResourceLocation BOX_BREATHING = perk("box_breathing");
    private static final ResourceLocation UNDER_PRESSURE = perk("under_pressure");
    private static final ResourceLocation ICARUS = perk("icarus");
    private static final ResourceLocation TAKE_A_KNEE = perk("take_a_knee");
    private static final ResourceLocation PERSISTENCE = perk("persistence");
    private static final ResourceLocation ONE_FOR_ALL = perk("one_for_all");
    private static final ResourceLocation FOCUSED_FURY = perk("focused_fury");
    private static final ResourceLocation VOLTSHOT = perk("voltshot");
    private static final ResourceLocation FIREFLY = perk("firefly");
    private static final ResourceLocation LUCK_IN_THE_CHAMBER = perk("luck_in_the_chamber");
    private static final ResourceLocation FRENZY = perk("frenzy");
    private static final ResourceLocation MULTIKILL_CLIP = perk("multikill_clip");
    private static final ResourceLocation HEADSEEKER = perk("headseeker");
    private static final ResourceLocation RANGEFINDER = perk("rangefinder");
    private static final ResourceLocation HIP_FIRE_GRIP = perk("hip_fire_grip");
    private static final ResourceLocation LIFE_SUPPORT = perk("life_support");
    private static final ResourceLocation MINOR_SPEC = perk("minor_spec");
    private static final ResourceLocation TIMED_PAYLOAD = perk("timed_payload");

    // ---------------------------------------------------------------------------------------
    // The Point Blank guns each test runs on.
    // ---------------------------------------------------------------------------------------
    private static final ResourceLocation CATALOG_GUN = gun("tti_viper");
    /**
     * Gun ids resolve in the pointblank namespace. Most tests get their own gun, so stamped traits
     * and per-weapon state from one test do not sit on the item another test uses. testGun reports
     * any id that is not a GunItem.
     */
    private static final ResourceLocation STAMPING_GUN = gun("ro635");
    private static final ResourceLocation RAMPAGE_GUN = gun("vector");
    private static final ResourceLocation RAMPAGE_SPEC_GUN = gun("ump45");
    private static final ResourceLocation KILL_CLIP_GUN = gun("deserteagle");
    private static final ResourceLocation DESPERADO_GUN = gun("rhino");
    private static final ResourceLocation OUTLAW_GUN = gun("m1911a1");
    private static final ResourceLocation TRIPLE_TAP_GUN = gun("g3");
    private static final ResourceLocation VORPAL_GUN = gun("mk14ebr");
    private static final ResourceLocation BOX_BREATHING_GUN = gun("wa2000");
    private static final ResourceLocation UNDER_PRESSURE_GUN = gun("m249");
    private static final ResourceLocation STANCE_GUN = gun("p90");
    private static final ResourceLocation PERSISTENCE_GUN = gun("mk48");
    private static final ResourceLocation ONE_FOR_ALL_GUN = gun("aug");
    private static final ResourceLocation FOCUSED_FURY_GUN = gun("sl8");
    private static final ResourceLocation VOLTSHOT_GUN = gun("spas12");
    private static final ResourceLocation FIREFLY_GUN = gun("m1014");
    private static final ResourceLocation LUCK_GUN = gun("m950");
    private static final ResourceLocation RESET_GUN = gun("m16a1");
    private static final ResourceLocation FRENZY_GUN = gun("ak12");
    private static final ResourceLocation MULTIKILL_CLIP_GUN = gun("xm7");
    private static final ResourceLocation HEADSEEKER_GUN = gun("mk23");
    private static final ResourceLocation AIM_STANCE_GUN = gun("glock18");
    private static final ResourceLocation LIFE_SUPPORT_GUN = gun("m9");
    private static final ResourceLocation MINOR_SPEC_GUN = gun("m4a1mod1");
    private static final ResourceLocation TIMED_PAYLOAD_GUN = gun("m870");

    /**
     * Never instantiated: the class only holds static test methods and hooks.
     */
    private DestinyPerkGameTests() {
    }

    /**
     * Loads the shipped combat traits plus this batch's perk definitions and installs them as
     * the trait catalog before any test runs.
     */
    @BeforeBatch(m_177037_ = BATCH)
    public static void loadPerkCatalog(final @NotNull ServerLevel level) {
        // Order does not matter here because replaceTraits receives the whole map at once, so a
        // plain HashMap is enough.
        final Map<ResourceLocation, JsonElement> traits = new HashMap<>();
        // Collects the shipped trait declarations from the server's resources under
        // pointblankevents/combat_traits, keyed by id, into traits. The tests therefore run with
        // the shipped catalog present alongside the perks.
        SimpleJsonResourceReloadListener.m_278771_(
                level.m_7654_().m_177941_(), "pointblankevents/combat_traits", GSON, traits);
        // Added after the scan, so a perk id that matched a shipped id would replace the shipped
        // entry. Every perk id sits under gametest/destiny/ through perk().
        traits.putAll(perkDefinitions());
        // The catalog is replaced as a whole. Rampage Spec's parent reference can resolve only
        // because Rampage is in the same map passed here.
        PBEventCombatTraits.replaceTraits(traits);
    }

    /** Reloads the shipped catalog so later batches never see this batch's declarations. */
    @AfterBatch(m_177036_ = BATCH)
    public static void restoreShippedCatalog(final @NotNull ServerLevel level) {
        // Goes through the same reload path as normal data reloading, which drops every
        // declaration added by loadPerkCatalog.
        CombatDataReloadHandler.reload(level.m_7654_());
    }

    // ---------------------------------------------------------------------------------------
    // Cross-cutting coverage.
    // ---------------------------------------------------------------------------------------

    /**
     * Every declared perk must load with parsed rules and a non-blank display entry, and stamping
     * a loaded perk onto a gun must make its rule contribute to that gun.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void perkCatalogLoadsEveryDefinitionWithRulesAndDisplay(final @NotNull GameTestHelper helper) {
        final Player player = helper.m_177368_();
        final ItemStack gun = testGun(helper, CATALOG_GUN);
        // The gun goes into slot 0 before any collection or events, because
        // CombatRuleService.collect and the handler are both given the player as well as the
        // stack.
        player.m_150109_().m_6836_(0, gun);

        // perkDefinitions() is rebuilt here just to walk its keys. A perk added to that method is
        // covered by this test with no further change.
        for (final ResourceLocation id : perkDefinitions().keySet()) {
            helper.m_246336_(PBEventCombatTraits.contains(id), "Perk trait " + id + " did not load");
            // An empty rule list means the definition loaded but none of its rules parsed, so the
            // perk would silently do nothing in play.
            helper.m_246336_(!PBEventCombatTraits.rules(id).isEmpty(),
                    "Perk trait " + id + " loaded with no parsed rules");
            final PBEventCombatTraits.TraitDisplay display = PBEventCombatTraits.display(id);
            helper.m_246336_(display != null, "Perk trait " + id + " has no presentation entry");
            // Guards the null case already reported above, so a missing display entry produces its
            // own failure message and not a NullPointerException.
            if (display != null) {
                helper.m_246336_(!display.name().getString().isBlank(),
                        "Perk trait " + id + " resolved to a blank display name");
                // details() is expected to be generated from the parsed rules, so an empty list
                // means the player would see the name with no explanation of the mechanics.
                helper.m_246336_(!display.details().isEmpty(),
                        "Perk trait " + id + " generated no player-facing mechanical detail");
            }
        }

        // The stack comes straight from testGun with nothing stamped, so add must report a change.
        // A false here would mean the stamp was not written.
        helper.m_246336_(StackTraits.add(gun, RAMPAGE), "Stamping a loaded perk reported no change");
        final List<PBEventCombatRules.Rule> stamped = PBEventCombatTraits.rules(RAMPAGE);
        // Rampage declares exactly one rule, with trigger kill and id "rampage". Collecting the
        // stack's KILL rules must include a rule bound under that id, which ties the stamp on the
        // stack to the catalog entry.
        helper.m_246336_(
                hasRule(CombatRuleService.collect(player, gun, PBEventCombatRules.Trigger.KILL), stamped.get(0).id()),
                "Stamped perk did not contribute its rule to the gun");
        helper.m_177412_();
    }

    /**
     * Stamping is a per-stack, ordered list in the stack's NBT: two perks combine, stay off other
     * stacks of the same gun, and can be removed one at a time.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void stampedPerksCombineAndRemoveIndependently(final @NotNull GameTestHelper helper) {
        final Player player = helper.m_177368_();
        final ItemStack gun = testGun(helper, STAMPING_GUN);
        // A second stack of the same gun that never enters the inventory and is never stamped. It
        // is the control for the leak check below.
        final ItemStack untouched = testGun(helper, STAMPING_GUN);
        player.m_150109_().m_6836_(0, gun);

        // The && short-circuits, so if stamping OUTLAW reports no change, RAMPAGE is never stamped
        // and the later checks fail too.
        helper.m_246336_(StackTraits.add(gun, OUTLAW) && StackTraits.add(gun, RAMPAGE),
                "Stamping two perks on one stack reported no change");
        // Both the content and the order must match the order the stamps were added in: OUTLAW
        // first, then RAMPAGE.
        helper.m_246336_(StackTraits.read(gun).equals(List.of(OUTLAW, RAMPAGE)),
                "Stamped perk list did not round-trip through NBT in order");

        final List<CombatRuleService.BoundRule> killRules =
                CombatRuleService.collect(player, gun, PBEventCombatRules.Trigger.KILL);
        // The string ids are the "id" fields of the rules in the two declarations, not the trait
        // resource locations.
        helper.m_246336_(hasRule(killRules, "outlaw") && hasRule(killRules, "rampage"),
                "Two stamped perks did not both contribute their kill rules");

        // A separate stack of the same gun must carry none of the stamps.
        helper.m_246336_(CombatRuleService.collect(player, untouched, PBEventCombatRules.Trigger.KILL).isEmpty(),
                "Stamped perks leaked onto another stack of the same gun");

        // Removing one of two stamps must report a change and must leave the rest of the list
        // alone. Outlaw is expected to still contribute its rule afterwards.
        helper.m_246336_(StackTraits.remove(gun, RAMPAGE), "Removing one stamped perk reported no change");
        final List<CombatRuleService.BoundRule> remaining =
                CombatRuleService.collect(player, gun, PBEventCombatRules.Trigger.KILL);
        helper.m_246336_(hasRule(remaining, "outlaw"), "Removing one perk also dropped the other");
        helper.m_246336_(!hasRule(remaining, "rampage"), "Removed perk still contributed its rule");
        helper.m_177412_();
    }

    // ---------------------------------------------------------------------------------------
    // Inheritance and stacking.
    // ---------------------------------------------------------------------------------------

    /**
     * Rampage Spec inherits Rampage's trigger, draw reset and per-stack attribute, and overrides
     * only its stack cap and duration. Six kills then prove the overridden stack cap of five.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void rampageSpecInheritsRampageAndOverridesOnlyItsTuning(final @NotNull GameTestHelper helper) {
        // onlyRule throws unless each trait resolves to exactly one rule. The child declares a
        // single rule with the same id as the parent's, so the merge must combine the two rules
        // into one, not append a second.
        final PBEventCombatRules.Rule parent = onlyRule(helper, RAMPAGE);
        final PBEventCombatRules.Rule child = onlyRule(helper, RAMPAGE_SPEC);

        // The child declaration gives no trigger, resetOn or attributes, so each of these checks
        // only passes if the value came from the parent.
        helper.m_246336_(child.trigger() == PBEventCombatRules.Trigger.KILL,
                "Child perk did not inherit the parent's kill trigger");
        helper.m_246336_(child.resetOn().contains(PBEventCombatRules.ResetSignal.DRAW),
                "Child perk did not inherit the parent's draw reset");
        helper.m_246336_(child.effect().attributes().size() == 1
                        && Math.abs(child.effect().attributes().get(0).amount()
                        - parent.effect().attributes().get(0).amount()) < EPSILON,
                "Child perk did not inherit the parent's per-stack attribute");
        // The parent declares 3 stacks and 200 ticks, the child 5 stacks and 400 ticks. Both pairs
        // are checked so that an override leaking back into the parent also fails.
        helper.m_246336_(parent.effect().maxStacks() == 3 && child.effect().maxStacks() == 5,
                "Inheritance did not override only the child's stack cap");
        helper.m_246336_(parent.effect().durationTicks() == 200 && child.effect().durationTicks() == 400,
                "Inheritance did not override only the child's duration");

        final Player player = helper.m_177368_();
        final ItemStack gun = stampedGun(helper, RAMPAGE_SPEC_GUN, RAMPAGE_SPEC);
        player.m_150109_().m_6836_(0, gun);

        // Six kills is one more than the child's cap of 5, so the final value shows both that the
        // stacks built up and that they stopped.
        for (int kill = 0; kill < 6; kill++) {
            landKill(player, gun, spawnTarget(helper, EntityType.f_20501_), false);
        }

        // Five stacks of the inherited 0.1 add up to 0.5 on top of the base 1.0, giving 1.5. An
        // uncapped sixth stack would read 1.6, and the parent's own cap of 3 would read 1.3.
        helper.m_246336_(closeTo(attribute(player, PBEventAttributes.BULLET_DAMAGE.get()), 1.5D),
                "Inherited stack cap of five did not raise, or did not cap, the damage bonus");
        helper.m_177412_();
    }

    /** Rampage is parent-defined end to end: three kills stack to a 30% damage bonus and a fourth is capped. */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void rampageStacksToThreeAndCaps(final @NotNull GameTestHelper helper) {
        final Player player = helper.m_177368_();
        final ItemStack gun = stampedGun(helper, RAMPAGE_GUN, RAMPAGE);
        player.m_150109_().m_6836_(0, gun);
        final Attribute damage = PBEventAttributes.BULLET_DAMAGE.get();

        // The base value of the bullet damage attribute is 1.0, so any active stack would show up
        // as a different value here.
        helper.m_246336_(closeTo(attribute(player, damage), 1.0D), "Rampage was active before any kill");
        for (int kill = 1; kill <= 3; kill++) {
            landKill(player, gun, spawnTarget(helper, EntityType.f_20501_), false);
            // Stacks add linearly: kill 1 gives 1.1, kill 2 gives 1.2, kill 3 gives 1.3.
            // Compounding each stack would give 1.331 at three stacks and fail this check.
            helper.m_246336_(closeTo(attribute(player, damage), 1.0D + 0.10D * kill),
                    "Rampage stack " + kill + " did not apply its share of the damage bonus");
        }
        // A fourth kill at the cap of 3 must leave the value at 1.30.
        landKill(player, gun, spawnTarget(helper, EntityType.f_20501_), false);
        helper.m_246336_(closeTo(attribute(player, damage), 1.30D), "A fourth kill pushed Rampage past its cap");

        // Looks the trait up by its resource location in the status list the handler builds for
        // this player and stack.
        final List<CombatRuleHandler.TraitRuntimeStatus> status = CombatRuleHandler.runtimeStatus(player, gun);
        final CombatRuleHandler.TraitRuntimeStatus rampage = status.stream()
                .filter(entry -> entry.traitId().equals(RAMPAGE))
                .findFirst().orElse(null);
        helper.m_246336_(rampage != null, "Rampage did not appear in the live runtime status");
        if (rampage != null) {
            helper.m_246336_(rampage.active() && rampage.stacks() == 3 && rampage.maxStacks() == 3,
                    "Runtime status reported the wrong Rampage stack state");
            // The status must show the stack count at its cap and a time left within the declared
            // 200-tick duration. The upper bound catches a duration that was not taken from the
            // declaration.
            helper.m_246336_(rampage.remainingTicks() > 0L && rampage.remainingTicks() <= 200L,
                    "Runtime status reported no remaining Rampage duration");
        }
        helper.m_177412_();
    }

    // ---------------------------------------------------------------------------------------
    // Declared conditions flowing from hit events into effects.
    // ---------------------------------------------------------------------------------------

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void outlawOnlyTriggersOnPrecisionKills(final @NotNull GameTestHelper helper) {
        final Player player = helper.m_177368_();
        final ItemStack gun = stampedGun(helper, OUTLAW_GUN, OUTLAW);
        player.m_150109_().m_6836_(0, gun);
        final Attribute reload = PBEventAttributes.RELOAD_SPEED.get();

        // A body kill fails the rule's "hitRegion": "head" condition, so reload speed stays at its
        // base 1.0.
        landKill(player, gun, spawnTarget(helper, EntityType.f_20501_), false);
        helper.m_246336_(closeTo(attribute(player, reload), 1.0D), "A body kill triggered Outlaw");

        landKill(player, gun, spawnTarget(helper, EntityType.f_20501_), true);
        // The same kill path with the precision flag sends a GunKillEvent.Headshot. The 0.5
        // multiply_total bonus takes 1.0 to 1.5.
        helper.m_246336_(closeTo(attribute(player, reload), 1.5D),
                "A precision kill did not grant Outlaw's reload bonus");
        helper.m_177412_();
    }

    /** Firefly's death burst damages a nearby target only after a precision kill. */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void fireflyDetonatesOnlyOnPrecisionKills(final @NotNull GameTestHelper helper) {
        final Player player = helper.m_177368_();
        final ItemStack gun = stampedGun(helper, FIREFLY_GUN, FIREFLY);
        player.m_150109_().m_6836_(0, gun);

        // These two entities are placed at fixed, adjacent positions, unlike the entities from
        // spawnTarget. That puts the bystander one block from the victim, well inside the death
        // burst's 4.0 radius.
        final LivingEntity victim = helper.m_177176_(EntityType.f_20501_, new BlockPos(1, 2, 1));
        final LivingEntity bystander = helper.m_177176_(EntityType.f_20501_, new BlockPos(2, 2, 1));
        victim.m_20242_(true);
        bystander.m_20242_(true);
        // Health before any kill. Both checks below compare against this snapshot.
        final float untouched = bystander.m_21223_();

        // The same victim is used for both kills. Only the precision flag changes between the
        // calls, so the hit region alone decides whether the burst fires.
        landKill(player, gun, victim, false);
        helper.m_246336_(bystander.m_21223_() == untouched, "A body kill set off Firefly");

        landKill(player, gun, victim, true);
        // Only a drop in health is expected. The size of the burst damage depends on the
        // declaration's maxHealthFraction, and the test does not check it.
        helper.m_246336_(bystander.m_21223_() < untouched, "A precision kill did not detonate Firefly into a nearby target");
        helper.m_177412_();
    }

    /** Kill Clip needs a kill inside the recency window at the moment of reload, and pays it out then. */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void killClipRequiresARecentKillBeforeTheReload(final @NotNull GameTestHelper helper) {
        final Player player = helper.m_177368_();
        final ItemStack gun = stampedGun(helper, KILL_CLIP_GUN, KILL_CLIP);
        player.m_150109_().m_6836_(0, gun);
        final Attribute damage = PBEventAttributes.BULLET_DAMAGE.get();

        // No kill has happened yet, so the 60-tick maxTicksSinceKill condition fails and the
        // reload leaves damage at 1.0.
        reload(player, gun);
        helper.m_246336_(closeTo(attribute(player, damage), 1.0D), "Kill Clip armed on a reload with no preceding kill");

        // The kill alone must change nothing, because the rule's trigger is reload and not kill.
        landKill(player, gun, spawnTarget(helper, EntityType.f_20501_), false);
        helper.m_246336_(closeTo(attribute(player, damage), 1.0D), "Kill Clip paid out on the kill itself");

        // This reload comes directly after the kill, inside the 60-tick window, so the 0.25 bonus
        // takes 1.0 to 1.25.
        reload(player, gun);
        helper.m_246336_(closeTo(attribute(player, damage), 1.25D), "Reloading after a kill did not arm Kill Clip");
        helper.m_177412_();
    }

    /**
     * Desperado's reload rule needs a headshot no more than 60 ticks before the reload. Only the
     * region of the preceding hit differs between the two reloads, and the same target takes both
     * hits.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void desperadoRequiresAPrecisionHitBeforeTheReload(final @NotNull GameTestHelper helper) {
        final Player player = helper.m_177368_();
        final ItemStack gun = stampedGun(helper, DESPERADO_GUN, DESPERADO);
        player.m_150109_().m_6836_(0, gun);
        final Attribute fireRate = PBEventAttributes.FIRE_RATE_MULT.get();
        final LivingEntity target = spawnTarget(helper, EntityType.f_20501_);

        // An untyped hit maps to HitRegion.UNKNOWN and does not count as a headshot, so the reload
        // that follows must leave the fire-rate multiplier at 1.0.
        landHit(player, gun, target, false, 6.0F);
        reload(player, gun);
        helper.m_246336_(closeTo(attribute(player, fireRate), 1.0D), "A body hit before the reload armed Desperado");

        landHit(player, gun, target, true, 6.0F);
        reload(player, gun);
        // After a headshot, the reload applies the 0.3 multiply_total bonus: 1.0 times 1.3 is 1.3.
        helper.m_246336_(closeTo(attribute(player, fireRate), 1.3D), "Reloading after a precision hit did not arm Desperado");
        helper.m_177412_();
    }

    /** Multikill Clip tiers on the window count gate: the same reload pays a different bonus per kill count. */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void multikillClipTiersItsBonusByRecentKillCount(final @NotNull GameTestHelper helper) {
        final Player player = helper.m_177368_();
        final ItemStack gun = stampedGun(helper, MULTIKILL_CLIP_GUN, MULTIKILL_CLIP);
        player.m_150109_().m_6836_(0, gun);
        final Attribute damage = PBEventAttributes.BULLET_DAMAGE.get();

        // With no kills in the window, none of the three tiers matches, because the lowest tier
        // needs minCount 1.
        reload(player, gun);
        helper.m_246336_(closeTo(attribute(player, damage), 1.0D),
                "Multikill Clip armed on a reload with no kills behind it");

        landKill(player, gun, spawnTarget(helper, EntityType.f_20501_), false);
        // One kill matches only tier 1 (minCount 1, maxCount 1): damage becomes 1.15.
        reload(player, gun);
        helper.m_246336_(closeTo(attribute(player, damage), 1.15D),
                "One kill did not arm Multikill Clip's first tier");

        landKill(player, gun, spawnTarget(helper, EntityType.f_20501_), false);
        // Two kills fall outside tier 1's maxCount of 1 and match tier 2. Every tier declares
        // resetOn reload, so this reload also clears the tier-1 bonus. The value is 1.30, not 1.15
        // times 1.30.
        reload(player, gun);
        helper.m_246336_(closeTo(attribute(player, damage), 1.30D),
                "Two kills did not replace the first tier with the second");

        landKill(player, gun, spawnTarget(helper, EntityType.f_20501_), false);
        // Three kills match tier 3, which has no maxCount, giving 1.45. Any later kill count in
        // the window would also land in this tier.
        reload(player, gun);
        helper.m_246336_(closeTo(attribute(player, damage), 1.45D),
                "Three kills did not reach Multikill Clip's top tier");
        helper.m_177412_();
    }

    /**
     * Voltshot keeps its charge in a magazine-scoped variable: a reload after a recent kill arms
     * it, and the next hit spends the charge by making that one target glow.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void voltshotChargesOnReloadAndDischargesIntoOneTarget(final @NotNull GameTestHelper helper) {
        final Player player = helper.m_177368_();
        final ItemStack gun = stampedGun(helper, VOLTSHOT_GUN, VOLTSHOT);
        player.m_150109_().m_6836_(0, gun);
        // Two separate targets let the test show the single charge lands on the first one hit and
        // not on the next.
        final LivingEntity first = spawnTarget(helper, EntityType.f_20501_);
        final LivingEntity second = spawnTarget(helper, EntityType.f_20501_);

        // The magazine variable volt_charge has not been set, so the jolt rule's "min": 1
        // condition fails and no effect is applied.
        landHit(player, gun, first, false, 5.0F);
        helper.m_246336_(!first.m_21023_(MobEffects.f_19619_), "Voltshot discharged without being charged");

        // A charge requires a recent kill: reloading after one arms the next hit.
        landKill(player, gun, spawnTarget(helper, EntityType.f_20501_), false);
        // The kill just before this reload satisfies the charge rule's 60-tick maxTicksSinceKill,
        // which sets the magazine-scoped volt_charge to 1.
        reload(player, gun);

        // The jolt rule now passes, sets volt_charge back to 0 and applies the mob effect to the
        // struck target.
        landHit(player, gun, first, false, 5.0F);
        helper.m_246336_(first.m_21023_(MobEffects.f_19619_), "A charged Voltshot did not discharge into the next target hit");

        // volt_charge is 0 again after the first discharge, so a hit on a different target must
        // not receive the effect.
        landHit(player, gun, second, false, 5.0F);
        helper.m_246336_(!second.m_21023_(MobEffects.f_19619_), "Voltshot discharged twice from one charge");
        helper.m_177412_();
    }

    /**
     * Two perks share the headshot trigger on one rifle, so their counters must stay apart: the
     * two perks must pay out on different rounds, and a miss must clear both counters at once.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void tripleTapAndFourthTimesReturnRoundsOnSeparateCounters(final @NotNull GameTestHelper helper) {
        final Player player = helper.m_177368_();
        // One round is loaded and landHit spends no ammo, so the count moves only through the
        // rounds these perks restore. That makes each payout show up as an exact count.
        final ItemStack gun = loadedGun(helper, TRIPLE_TAP_GUN, 1);
        StackTraits.add(gun, TRIPLE_TAP);
        StackTraits.add(gun, FOURTH_TIMES_THE_CHARM);
        player.m_150109_().m_6836_(0, gun);
        // If the magazine held fewer than 8 rounds, restored rounds could be cut off at capacity
        // and the exact counts below would no longer hold.
        helper.m_246336_(capacity(gun) >= 8, "Test gun " + TRIPLE_TAP_GUN + " cannot hold the rounds these perks return");
        final LivingEntity target = spawnTarget(helper, EntityType.f_20501_);

        // Headshots 1 and 2 leave both counters below their thresholds (Triple Tap at 2, the other
        // perk at 2), so ammo stays 1.
        landHit(player, gun, target, true, 8.0F);
        landHit(player, gun, target, true, 8.0F);
        helper.m_246336_(ammo(gun) == 1, "A round came back before the third precision hit");

        // Third headshot: Triple Tap reaches minStacks 3, restores 1 round (1 to 2) and resets its
        // own stacks through resetStacks. The other perk's counter is at 3.
        landHit(player, gun, target, true, 8.0F);
        helper.m_246336_(ammo(gun) == 2, "The third precision hit did not return a Triple Tap round");

        // Fourth headshot: the other perk reaches 4 and restores 2 rounds (2 to 4). Triple Tap is
        // only at 1 after its reset, which shows the counters are kept apart.
        landHit(player, gun, target, true, 8.0F);
        helper.m_246336_(ammo(gun) == 4, "The fourth precision hit did not return two Fourth Time's the Charm rounds");

        landHit(player, gun, target, true, 8.0F);
        // Before this miss Triple Tap is at 2 and the other perk at 1. Both declare resetOn miss,
        // so both go to 0. Without the reset, the next headshot would give Triple Tap its third
        // stack and return a round.
        miss(player, gun);
        landHit(player, gun, target, true, 8.0F);
        // After the miss, two headshots bring both counters only to 2, so ammo stays 4.
        landHit(player, gun, target, true, 8.0F);
        helper.m_246336_(ammo(gun) == 4, "A miss did not clear the precision-hit counters");

        // The third headshot since the miss pays Triple Tap's single round: 4 to 5. The other perk
        // is at 3 and pays nothing.
        landHit(player, gun, target, true, 8.0F);
        helper.m_246336_(ammo(gun) == 5, "Triple Tap did not restart counting after the miss");
        helper.m_177412_();
    }

    /** Focused Fury counts precision hits within one magazine and ends with the reload. */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void focusedFuryCountsMagazinePrecisionHitsUntilTheReload(final @NotNull GameTestHelper helper) {
        final Player player = helper.m_177368_();
        // A full magazine lets each fireAndLandHit spend a real round inside a shot context, which
        // is how the handler can tie precision hits to the current magazine.
        final ItemStack gun = loadedGun(helper, FOCUSED_FURY_GUN, capacityOrDefault(helper, FOCUSED_FURY_GUN));
        StackTraits.add(gun, FOCUSED_FURY);
        player.m_150109_().m_6836_(0, gun);
        final Attribute damage = PBEventAttributes.BULLET_DAMAGE.get();
        final LivingEntity target = spawnTarget(helper, EntityType.f_20501_);

        // Two precision hits leave the magazine.headshots count at 2, under the declared minimum
        // of 3.
        fireAndLandHit(player, gun, target, true, 9.0F);
        fireAndLandHit(player, gun, target, true, 9.0F);
        helper.m_246336_(closeTo(attribute(player, damage), 1.0D),
                "Focused Fury paid out before half the magazine landed as precision hits");

        // The third counted hit meets "min": 3 and the 0.2 bonus takes damage to 1.2.
        fireAndLandHit(player, gun, target, true, 9.0F);
        helper.m_246336_(closeTo(attribute(player, damage), 1.2D),
                "The third magazine precision hit did not trigger Focused Fury");

        // Focused Fury declares resetOn reload, so the reload removes the bonus. The magazine
        // count starts over as well, as checked next.
        reload(player, gun);
        helper.m_246336_(closeTo(attribute(player, damage), 1.0D),
                "Reloading did not end Focused Fury with the magazine");

        // A single precision hit in the new magazine counts 1, far below 3, so damage stays 1.0.
        fireAndLandHit(player, gun, target, true, 9.0F);
        helper.m_246336_(closeTo(attribute(player, damage), 1.0D),
                "The new magazine inherited the previous magazine's precision-hit count");
        helper.m_177412_();
    }

    /** Box Breathing: a hip-fired precision hit pays nothing, held aim arms the next one, and the payout cools the perk down. */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 200)
    public static void boxBreathingNeedsHeldAimAndThenCoolsDown(final @NotNull GameTestHelper helper) {
        final Player player = helper.m_177368_();
        final ItemStack gun = stampedGun(helper, BOX_BREATHING_GUN, BOX_BREATHING);
        player.m_150109_().m_6836_(0, gun);
        final LivingEntity target = spawnTarget(helper, EntityType.f_20501_);

        // The player has not aimed yet, so the "aiming": true condition fails and the 10.0 damage
        // comes back unchanged.
        helper.m_246336_(closeTo(landHit(player, gun, target, true, 10.0F), 10.0D),
                "Box Breathing paid out on a precision hit taken from the hip");

        // Starts the aim. minAimTicks of 20 is measured from here, so the hit right after it still
        // lands too early.
        CombatRuleHandler.onAim(new GunAimEvent(player, gun, true));
        helper.m_246336_(closeTo(landHit(player, gun, target, true, 10.0F), 10.0D),
                "Box Breathing paid out before the aim had been held long enough");

        // The callback runs 21 ticks after scheduling, just past minAimTicks 20. The first
        // precision hit is doubled by damageMultiplier 2.0 (10 to 20) and starts the 60-tick
        // cooldown, so the second hit in the same callback returns 10.
        helper.m_177306_(21L, () -> {
            helper.m_246336_(closeTo(landHit(player, gun, target, true, 10.0F), 20.0D),
                    "A precision hit after a full second of aim did not trigger Box Breathing");
            // The second hit lands inside the 60-tick cooldown the first one started.
            helper.m_246336_(closeTo(landHit(player, gun, target, true, 10.0F), 10.0D),
                    "Box Breathing paid out a second time inside its cooldown");
            helper.m_177412_();
        });
    }

    /** Headseeker answers only torso shots: neither a precision hit nor a leg hit triggers it. */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void headseekerOnlyAnswersTheTorsoTrigger(final @NotNull GameTestHelper helper) {
        final Player player = helper.m_177368_();
        final ItemStack gun = stampedGun(helper, HEADSEEKER_GUN, HEADSEEKER);
        player.m_150109_().m_6836_(0, gun);
        final Attribute precision = PBEventAttributes.HEADSHOT_MULT.get();
        final LivingEntity target = spawnTarget(helper, EntityType.f_20501_);

        // A HEAD hit takes the headshot path, which is not the rule's torsoshot trigger, so the
        // headshot multiplier stays 1.0.
        landHit(player, gun, target, HitRegion.HEAD, 6.0F);
        helper.m_246336_(closeTo(attribute(player, precision), 1.0D),
                "A precision hit triggered the body-shot perk");

        // A LEGS hit is neither a torso nor a head hit and also leaves the multiplier at 1.0.
        landHit(player, gun, target, HitRegion.LEGS, 6.0F);
        helper.m_246336_(closeTo(attribute(player, precision), 1.0D),
                "A leg hit triggered the body-shot perk");

        // Only a GunHitEvent.Torsoshot matches the torsoshot trigger. The 0.25 bonus gives 1.25.
        landHit(player, gun, target, HitRegion.TORSO, 6.0F);
        helper.m_246336_(closeTo(attribute(player, precision), 1.25D),
                "A body shot did not grant Headseeker's precision bonus");
        helper.m_177412_();
    }

    /**
     * Timed Payload withholds part of the resolved hit and pays it out once the delay has ticked,
     * so both halves of the damage must be accounted for at different times: the live hit shrinks
     * immediately and nothing comes back until the perk ticks past its delay.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 200)
    public static void timedPayloadWithholdsPartOfTheHitUntilLater(final @NotNull GameTestHelper helper) {
        final Player player = helper.m_177368_();
        final ItemStack gun = stampedGun(helper, TIMED_PAYLOAD_GUN, TIMED_PAYLOAD);
        player.m_150109_().m_6836_(0, gun);

        // This target is placed at a fixed position and not built through spawnTarget, because the
        // withheld damage must later land on an entity whose health the test reads back.
        final LivingEntity target = helper.m_177176_(EntityType.f_20510_, new BlockPos(1, 2, 1));
        target.m_20242_(true);
        // landHit only dispatches the event and returns the adjusted damage without applying it,
        // so target health changes only through the payout the rule schedules.
        final float before = target.m_21223_();

        // fraction 0.4 of 10.0 is withheld, so the handler hands back 10 times 0.6, which is 6.0,
        // for the live hit.
        helper.m_246336_(closeTo(landHit(player, gun, target, false, 10.0F), 6.0D),
                "Timed Payload did not withhold its share of the live hit");

        // Ticked right after the hit, inside the 20-tick delayTicks, so nothing may have landed
        // yet.
        CombatRuleHandler.tickPlayer(player);
        helper.m_246336_(target.m_21223_() == before,
                "Timed Payload paid out its withheld damage before the delay elapsed");

        // After 21 ticks, past the 20-tick delay, a player tick must pay out exactly the withheld
        // 4.0. The target's health then reads before minus 4.
        helper.m_177306_(21L, () -> {
            CombatRuleHandler.tickPlayer(player);
            helper.m_246336_(closeTo(target.m_21223_(), before - 4.0D),
                    "Timed Payload did not pay out exactly the damage it withheld");
            helper.m_177412_();
        });
    }

    /** targetBuckets: Vorpal Weapon scales damage only while the struck entity is tagged. */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void vorpalWeaponOnlyBoostsTaggedTargets(final @NotNull GameTestHelper helper) {
        final Player player = helper.m_177368_();
        final ItemStack gun = stampedGun(helper, VORPAL_GUN, VORPAL_WEAPON);
        player.m_150109_().m_6836_(0, gun);

        // The first entity type must be in the #minecraft:raiders tag named in the declaration: 10
        // times 1.5 is 15. The second type is outside the tag and gets the unchanged 10.
        helper.m_246336_(closeTo(landHit(player, gun, spawnTarget(helper, EntityType.f_20513_), false, 10.0F), 15.0D),
                "Vorpal Weapon did not boost damage against a tagged target");
        helper.m_246336_(closeTo(landHit(player, gun, spawnTarget(helper, EntityType.f_20501_), false, 10.0F), 10.0D),
                "Vorpal Weapon boosted damage against an untagged target");
        helper.m_177412_();
    }

    /** eventWindow distinct targets: One For All is armed by a hit on the third distinct target. */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void oneForAllNeedsThreeDistinctTargets(final @NotNull GameTestHelper helper) {
        final Player player = helper.m_177368_();
        final ItemStack gun = stampedGun(helper, ONE_FOR_ALL_GUN, ONE_FOR_ALL);
        player.m_150109_().m_6836_(0, gun);
        final Attribute damage = PBEventAttributes.BULLET_DAMAGE.get();

        final LivingEntity first = spawnTarget(helper, EntityType.f_20501_);
        final LivingEntity second = spawnTarget(helper, EntityType.f_20524_);
        final LivingEntity third = spawnTarget(helper, EntityType.f_20558_);

        // Repeated hits on one target count as one distinct target no matter how often they land.
        landHit(player, gun, first, false, 4.0F);
        // The second hit on the same entity within the 60-tick window adds no new distinct target.
        // After the hit on the second entity, two distinct targets are counted, short of
        // minDistinctTargets 3.
        landHit(player, gun, first, false, 4.0F);
        landHit(player, gun, second, false, 4.0F);
        helper.m_246336_(closeTo(attribute(player, damage), 1.0D), "Repeated hits on one target counted towards One For All");

        // The third entity raises the distinct count to 3 inside the weapon-scoped window. The
        // 0.35 bonus gives 1.35.
        landHit(player, gun, third, false, 4.0F);
        helper.m_246336_(closeTo(attribute(player, damage), 1.35D), "A third distinct target did not trigger One For All");
        helper.m_177412_();
    }

    /**
     * An excluded type is refused even though {@code targetTypes} also lists it, while a listed
     * type scores and an unlisted one does not.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void minorSpecExcludesTakePrecedenceOverItsTypeList(final @NotNull GameTestHelper helper) {
        final Player player = helper.m_177368_();
        final ItemStack gun = stampedGun(helper, MINOR_SPEC_GUN, MINOR_SPEC);
        player.m_150109_().m_6836_(0, gun);

        // The three types are one listed and not excluded (10 times 1.2 is 12), one listed but
        // also in excludedTargetTypes, and one not listed at all. Only the first may be boosted.
        helper.m_246336_(closeTo(landHit(player, gun, spawnTarget(helper, EntityType.f_20501_), false, 10.0F), 12.0D),
                "Minor Spec did not boost damage against a listed entity type");
        helper.m_246336_(closeTo(landHit(player, gun, spawnTarget(helper, EntityType.f_20458_), false, 10.0F), 10.0D),
                "Minor Spec boosted damage against a listed but explicitly excluded entity type");
        helper.m_246336_(closeTo(landHit(player, gun, spawnTarget(helper, EntityType.f_20524_), false, 10.0F), 10.0D),
                "Minor Spec boosted damage against an entity type it never listed");
        helper.m_177412_();
    }

    /** maxHealthFraction plus mobEffects: Life Support answers a low-health kill with regeneration. */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void lifeSupportOnlyHealsAWoundedShooter(final @NotNull GameTestHelper helper) {
        final Player player = helper.m_177368_();
        final ItemStack gun = stampedGun(helper, LIFE_SUPPORT_GUN, LIFE_SUPPORT);
        player.m_150109_().m_6836_(0, gun);

        // The check's message treats this first kill as made at full health, above the rule's
        // maxHealthFraction of 0.4, so no regeneration may be granted.
        player.m_21153_(player.m_21233_());
        landKill(player, gun, spawnTarget(helper, EntityType.f_20501_), false);
        helper.m_246336_(!player.m_21023_(MobEffects.f_19605_), "Life Support triggered on a kill made at full health");

        // Health becomes 0.3 times the value set above, below the 0.4 bound, so the next kill must
        // apply the mob effect declared in the rule's mobEffects.
        player.m_21153_(player.m_21233_() * 0.3F);
        landKill(player, gun, spawnTarget(helper, EntityType.f_20501_), false);
        helper.m_246336_(player.m_21023_(MobEffects.f_19605_), "A kill made at low health did not grant Life Support's regeneration");
        helper.m_177412_();
    }

    /**
     * chance with perLuck: the chance is read from the shooter's Luck attribute, so Luck in the
     * Chamber never pays out at a resolved chance of zero and always pays out at one.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void luckInTheChamberScalesItsChanceWithLuck(final @NotNull GameTestHelper helper) {
        final Player player = helper.m_177368_();
        final ItemStack gun = stampedGun(helper, LUCK_GUN, LUCK_IN_THE_CHAMBER);
        player.m_150109_().m_6836_(0, gun);
        final LivingEntity target = spawnTarget(helper, EntityType.f_20501_);

        // The chance is computed from this attribute, so setting its base value fixes the outcome
        // instead of leaving it to a random roll.
        final AttributeInstance luck = player.m_21051_(Attributes.f_22286_);
        helper.m_246336_(luck != null, "Mock player had no Luck attribute");
        // Without the attribute the test cannot run. It reports the failure and returns so that
        // nothing below runs against a null instance.
        if (luck == null) {
            helper.m_177284_("Mock player had no Luck attribute");
            return;
        }

        // Chance = base 0.0 + perLuck 0.5 times Luck 0 = 0.0, so the hit never pays out and 10.0
        // comes back.
        luck.m_22100_(0.0D);
        helper.m_246336_(closeTo(landHit(player, gun, target, false, 10.0F), 10.0D),
                "Luck in the Chamber paid out at a resolved chance of zero");

        // Luck 2 gives 0.0 + 0.5 times 2 = 1.0, which is already at the max clamp. The roll always
        // succeeds: 10 times 1.6 is 16.
        luck.m_22100_(2.0D);
        helper.m_246336_(closeTo(landHit(player, gun, target, false, 10.0F), 16.0D),
                "Luck in the Chamber did not pay out at a resolved chance of one");
        helper.m_177412_();
    }

    /** maxAmmoFraction on a passive rule: Under Pressure activates as the magazine empties and lapses on a refill. */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void underPressureFollowsTheMagazineFraction(final @NotNull GameTestHelper helper) {
        final Player player = helper.m_177368_();
        // Loaded with one round only so loadedGun can check that ammo can be seeded. The test then
        // sets the count itself with setAmmo.
        final ItemStack gun = loadedGun(helper, UNDER_PRESSURE_GUN, 1);
        StackTraits.add(gun, UNDER_PRESSURE);
        player.m_150109_().m_6836_(0, gun);
        final int capacity = capacity(gun);
        // capacity/4 is integer division, so for any capacity of 8 or more the quarter-magazine
        // fraction is at most 0.25, safely under the declared 0.34 bound. For example, capacity 8
        // gives 2 rounds, which is 0.25.
        helper.m_246336_(capacity >= 8, "Test gun " + UNDER_PRESSURE_GUN + " has too small a magazine to divide");
        final Attribute inaccuracy = PBEventAttributes.INACCURACY_MULT.get();

        setAmmo(gun, capacity);
        // This is a passive rule, so it is evaluated only on a player tick. Each ammo change is
        // followed by a tick before the check.
        CombatRuleHandler.tickPlayer(player);
        helper.m_246336_(closeTo(attribute(player, inaccuracy), 1.0D), "Under Pressure was active on a full magazine");

        // A quarter magazine gives a fraction of at most 0.25, which is at or below 0.34, so the
        // -0.3 multiply_total takes inaccuracy from 1.0 to 0.7.
        setAmmo(gun, capacity / 4);
        CombatRuleHandler.tickPlayer(player);
        helper.m_246336_(closeTo(attribute(player, inaccuracy), 0.7D), "Under Pressure did not activate on a nearly empty magazine");

        // Refilling puts the fraction back at 1.0. The passive rule must stop applying on the next
        // tick instead of holding its last state.
        setAmmo(gun, capacity);
        CombatRuleHandler.tickPlayer(player);
        helper.m_246336_(closeTo(attribute(player, inaccuracy), 1.0D), "Under Pressure survived a refill of the magazine");
        helper.m_177412_();
    }

    /**
     * airborne and crouching: a grounded, standing tick keeps both perks off, and each stance
     * activates only its own perk.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void icarusAndTakeAKneeTrackStanceIndependently(final @NotNull GameTestHelper helper) {
        final Player player = helper.m_177368_();
        final ItemStack gun = testGun(helper, STANCE_GUN);
        StackTraits.add(gun, ICARUS);
        StackTraits.add(gun, TAKE_A_KNEE);
        player.m_150109_().m_6836_(0, gun);
        final Attribute inaccuracy = PBEventAttributes.INACCURACY_MULT.get();
        final Attribute recoil = PBEventAttributes.RECOIL_REDUCTION.get();

        // Per the check's message, this is the grounded, standing baseline in which neither stance
        // condition holds.
        player.m_6853_(true);
        player.m_20124_(Pose.STANDING);
        CombatRuleHandler.tickPlayer(player);
        helper.m_246336_(closeTo(attribute(player, inaccuracy), 1.0D) && closeTo(attribute(player, recoil), 1.0D),
                "A standing, grounded player already had a stance perk active");

        // The one change from the baseline is the airborne state. Icarus's -0.25 gives 0.75, and
        // Take a Knee's recoil value must stay 1.0.
        player.m_6853_(false);
        CombatRuleHandler.tickPlayer(player);
        helper.m_246336_(closeTo(attribute(player, inaccuracy), 0.75D), "Icarus did not activate while airborne");
        helper.m_246336_(closeTo(attribute(player, recoil), 1.0D), "Going airborne also activated the crouching perk");

        // Landing and crouching in the same step: Icarus must lapse back to 1.0, and Take a Knee's
        // 0.2 gives 1.2.
        player.m_6853_(true);
        player.m_20124_(Pose.CROUCHING);
        CombatRuleHandler.tickPlayer(player);
        helper.m_246336_(closeTo(attribute(player, inaccuracy), 1.0D), "Icarus survived the landing");
        helper.m_246336_(closeTo(attribute(player, recoil), 1.2D), "Take a Knee did not activate while crouched");
        helper.m_177412_();
    }

    /**
     * aiming true/false as an either-or pair: Rangefinder and Hip-Fire Grip must be active in
     * opposite aim states, never both.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void rangefinderAndHipFireGripFollowTheAimState(final @NotNull GameTestHelper helper) {
        final Player player = helper.m_177368_();
        final ItemStack gun = testGun(helper, AIM_STANCE_GUN);
        StackTraits.add(gun, RANGEFINDER);
        StackTraits.add(gun, HIP_FIRE_GRIP);
        player.m_150109_().m_6836_(0, gun);
        final Attribute range = PBEventAttributes.RANGE_MULT.get();
        final Attribute inaccuracy = PBEventAttributes.INACCURACY_MULT.get();

        // No aim state yet is read as hip fire.
        CombatRuleHandler.tickPlayer(player);
        // Before any aim event, hip fire is assumed: Hip-Fire Grip's -0.2 gives inaccuracy 0.8,
        // and Rangefinder leaves range at 1.0.
        helper.m_246336_(closeTo(attribute(player, range), 1.0D)
                && closeTo(attribute(player, inaccuracy), 0.8D), "Firing from the hip did not favour Hip-Fire Grip over Rangefinder");

        // Each aim change is followed by a tick because both perks are passive. Aiming gives range
        // 1.2 and puts inaccuracy back to 1.0.
        CombatRuleHandler.onAim(new GunAimEvent(player, gun, true));
        CombatRuleHandler.tickPlayer(player);
        helper.m_246336_(closeTo(attribute(player, range), 1.2D)
                && closeTo(attribute(player, inaccuracy), 1.0D), "Aiming did not swap Hip-Fire Grip out for Rangefinder");

        // Lowering the sights must give back exactly the hip-fire values. The aim flag has to be
        // cleared by the false event, not just left unset.
        CombatRuleHandler.onAim(new GunAimEvent(player, gun, false));
        CombatRuleHandler.tickPlayer(player);
        helper.m_246336_(closeTo(attribute(player, range), 1.0D)
                && closeTo(attribute(player, inaccuracy), 0.8D), "Lowering the sights did not swap the two passives back");
        helper.m_177412_();
    }

    // ---------------------------------------------------------------------------------------
    // Cross-event memory and resets.
    // ---------------------------------------------------------------------------------------

    /**
     * eventWindow minCount plus maxTicksSinceHit on a passive: three hits in ten seconds is what
     * makes Frenzy run, and stepping out of combat longer than the recency bound is what ends it.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 200)
    public static void frenzyNeedsSustainedCombatAndEndsWhenItLapses(final @NotNull GameTestHelper helper) {
        final Player player = helper.m_177368_();
        final ItemStack gun = stampedGun(helper, FRENZY_GUN, FRENZY);
        player.m_150109_().m_6836_(0, gun);
        final Attribute damage = PBEventAttributes.BULLET_DAMAGE.get();
        final Attribute reload = PBEventAttributes.RELOAD_SPEED.get();
        final LivingEntity target = spawnTarget(helper, EntityType.f_20501_);

        // A single hit is one event in the 200-tick window, short of minCount 3, so the passive
        // stays off even though maxTicksSinceHit is met.
        landHit(player, gun, target, false, 5.0F);
        CombatRuleHandler.tickPlayer(player);
        helper.m_246336_(closeTo(attribute(player, damage), 1.0D), "Frenzy activated on the first hit of a fight");

        // Two more hits give three in the window with the latest hit 0 ticks ago. Both conditions
        // hold, so damage reads 1.15 and reload 1.2.
        landHit(player, gun, target, false, 5.0F);
        landHit(player, gun, target, false, 5.0F);
        CombatRuleHandler.tickPlayer(player);
        helper.m_246336_(closeTo(attribute(player, damage), 1.15D) && closeTo(attribute(player, reload), 1.2D),
                "Sustained combat did not grant both of Frenzy's bonuses");

        // 45 ticks without a hit passes the 40-tick recency bound.
        helper.m_177306_(45L, () -> {
            // The hit count is still inside the 200-tick window, but more than 40 ticks have
            // passed since the last hit. maxTicksSinceHit fails and both bonuses must drop back to
            // 1.0.
            CombatRuleHandler.tickPlayer(player);
            helper.m_246336_(closeTo(attribute(player, damage), 1.0D) && closeTo(attribute(player, reload), 1.0D),
                    "Frenzy survived leaving combat");
            helper.m_177412_();
        });
    }

    /**
     * minContinuousFireTicks: continuous fire is measured from the draw, a short gap between
     * shots is bridged, and a longer one ends the run.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 200)
    public static void persistenceBuildsWithContinuousFireAndDecaysAfterIt(final @NotNull GameTestHelper helper) {
        final Player player = helper.m_177368_();
        final ItemStack gun = stampedGun(helper, PERSISTENCE_GUN, PERSISTENCE);
        player.m_150109_().m_6836_(0, gun);
        final Attribute recoil = PBEventAttributes.RECOIL_REDUCTION.get();

        // Continuous fire is measured from the draw, so this call starts the clock before the
        // first shot.
        CombatRuleHandler.onDraw(new GunDrawEvent(player, gun));
        shot(player, gun);
        CombatRuleHandler.tickPlayer(player);
        helper.m_246336_(closeTo(attribute(player, recoil), 1.0D), "Persistence activated on the opening shot of a burst");

        // 8 ticks of fire are below minContinuousFireTicks 12, so recoil reduction stays 1.0 after
        // the second shot.
        helper.m_177306_(8L, () -> {
            shot(player, gun);
            CombatRuleHandler.tickPlayer(player);
            helper.m_246336_(closeTo(attribute(player, recoil), 1.0D), "Persistence activated before the burst was long enough");

            // An 8-tick gap between shots must still count as continuous fire.
            helper.m_177306_(8L, () -> {
                // About 16 ticks of fire have now passed since the draw, bridged across two 8-tick
                // gaps. That is at least 12, so the 0.4 bonus gives 1.4.
                shot(player, gun);
                CombatRuleHandler.tickPlayer(player);
                helper.m_246336_(closeTo(attribute(player, recoil), 1.4D),
                        "A sustained burst across a short gap did not build Persistence");

                // 15 ticks without a shot must end the run.
                helper.m_177306_(15L, () -> {
                    // After 15 ticks without a shot, the run must end and the passive must fall
                    // back to 1.0 on this tick.
                    CombatRuleHandler.tickPlayer(player);
                    helper.m_246336_(closeTo(attribute(player, recoil), 1.0D),
                            "Persistence survived a gap longer than the continuous-fire grace period");
                    helper.m_177412_();
                });
            });
        });
    }

    /**
     * resetOn: Rampage declares a draw reset and Focused Fury a reload reset, driven by the real
     * signals in turn. A signal must end only the perk that declared it.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void perkResetSignalsOnlyClearTheRulesThatDeclaredThem(final @NotNull GameTestHelper helper) {
        final Player player = helper.m_177368_();
        // A full magazine, because Focused Fury's counted hits have to be fired through
        // fireAndLandHit, which spends rounds.
        final ItemStack gun = loadedGun(helper, RESET_GUN, capacityOrDefault(helper, RESET_GUN));
        StackTraits.add(gun, RAMPAGE);
        StackTraits.add(gun, FOCUSED_FURY);
        player.m_150109_().m_6836_(0, gun);
        final Attribute damage = PBEventAttributes.BULLET_DAMAGE.get();
        final LivingEntity target = spawnTarget(helper, EntityType.f_20501_);

        // The kill lands on a separate entity from the hit target, giving Rampage one stack of
        // 0.1. The three fired precision hits then reach Focused Fury's minimum of 3.
        landKill(player, gun, spawnTarget(helper, EntityType.f_20501_), false);
        for (int hit = 0; hit < 3; hit++) {
            fireAndLandHit(player, gun, target, true, 7.0F);
        }
        // The two multiply_total bonuses multiply: 1.1 times 1.2 is 1.32. Adding them would give
        // 1.3 and fail this check.
        helper.m_246336_(closeTo(attribute(player, damage), 1.32D),
                "Rampage and Focused Fury did not both contribute their bonus");

        // A draw reset is declared by Rampage alone.
        CombatRuleHandler.onDraw(new GunDrawEvent(player, gun));
        // Only Rampage declares the draw reset, so its 1.1 is removed and Focused Fury's 1.2
        // remains.
        helper.m_246336_(closeTo(attribute(player, damage), 1.2D),
                "Drawing a weapon did not clear Rampage, or wrongly cleared Focused Fury");

        // A reload ends the magazine Focused Fury counted.
        reload(player, gun);
        // The reload clears Focused Fury through its own resetOn. Rampage is already gone, so the
        // base 1.0 is left.
        helper.m_246336_(closeTo(attribute(player, damage), 1.0D), "Reloading did not clear Focused Fury");
        helper.m_177412_();
    }

    // ---------------------------------------------------------------------------------------
    // The perk definitions this batch loads.
    // ---------------------------------------------------------------------------------------

    private static @NotNull Map<ResourceLocation, JsonElement> perkDefinitions() {
        // Keeps declaration order, so the catalog test walks the perks in the order written below.
        // Every call builds new JsonElement trees.
        final Map<ResourceLocation, JsonElement> traits = new LinkedHashMap<>();

        // Rampage has no conditions. Each kill adds a stack of 0.1 up to maxStacks 3, the stacks
        // last 200 ticks, and a draw clears them.
        traits.put(RAMPAGE, json("""
            {
              "display": {"name": {"text": "Rampage"}, "color": "#F97316"},
              "rules": [{
                "id": "rampage",
                "trigger": "kill",
                "effects": {
                  "durationTicks": 200,
                  "maxStacks": 3,
                  "attributes": {
                    "pointblankevents:bullet_damage": {"amount": 0.1, "operation": "multiply_total"}
                  }
                },
                "resetOn": ["draw"]
              }]
            }
            """));

        // This rule reuses the parent's rule id "rampage". That is how it merges with the parent's
        // rule instead of becoming a second rule: only durationTicks and maxStacks are given here,
        // and everything else is taken from the parent.
        traits.put(RAMPAGE_SPEC, json("""
            {
              "parent": "pointblankevents:gametest/destiny/rampage",
              "display": {"name": {"text": "Rampage Spec"}, "color": "#FB923C"},
              "rules": [{
                "id": "rampage",
                "effects": {"durationTicks": 400, "maxStacks": 5}
              }]
            }
            """));

        // The condition is checked when the reload fires, so the kill has to come within 60 ticks
        // before the reload. The bonus then lasts 100 ticks.
        traits.put(KILL_CLIP, json("""
            {
              "display": {"name": {"text": "Kill Clip"}, "color": "#EF4444"},
              "rules": [{
                "id": "kill_clip",
                "trigger": "reload",
                "conditions": {"maxTicksSinceKill": 60},
                "effects": {
                  "durationTicks": 100,
                  "attributes": {
                    "pointblankevents:bullet_damage": {"amount": 0.25, "operation": "multiply_total"}
                  }
                }
              }]
            }
            """));

        // Same shape as Kill Clip, with the recency condition on headshots instead of kills.
        traits.put(DESPERADO, json("""
            {
              "display": {"name": {"text": "Desperado"}, "color": "#A855F7"},
              "rules": [{
                "id": "desperado",
                "trigger": "reload",
                "conditions": {"maxTicksSinceHeadshot": 60},
                "effects": {
                  "durationTicks": 120,
                  "attributes": {
                    "pointblankevents:firerate_mult": {"amount": 0.3, "operation": "multiply_total"}
                  }
                }
              }]
            }
            """));

        // The kill trigger alone would fire on every kill. The "head" hitRegion condition limits
        // it to kills sent as GunKillEvent.Headshot.
        traits.put(OUTLAW, json("""
            {
              "display": {"name": {"text": "Outlaw"}, "color": "#FACC15"},
              "rules": [{
                "id": "outlaw",
                "trigger": "kill",
                "conditions": {"hitRegion": "head"},
                "effects": {
                  "durationTicks": 120,
                  "attributes": {
                    "pointblankevents:reload_speed": {"amount": 0.5, "operation": "multiply_total"}
                  }
                }
              }]
            }
            """));

        // Each headshot adds a stack. At minStacks 3 the rule restores 1 round and resetStacks
        // starts the count over. A miss or a reload also clears it.
        traits.put(TRIPLE_TAP, json("""
            {
              "display": {"name": {"text": "Triple Tap"}, "color": "#38BDF8"},
              "rules": [{
                "id": "triple_tap",
                "trigger": "headshot",
                "conditions": {"minStacks": 3},
                "effects": {"maxStacks": 3, "resetStacks": true, "restoreAmmo": 1},
                "resetOn": ["miss", "reload"]
              }]
            }
            """));

        // Uses the same headshot trigger as Triple Tap, with its own stack count: 4 stacks restore
        // 2 rounds.
        traits.put(FOURTH_TIMES_THE_CHARM, json("""
            {
              "display": {"name": {"text": "Fourth Time's the Charm"}, "color": "#0EA5E9"},
              "rules": [{
                "id": "fourth_times_the_charm",
                "trigger": "headshot",
                "conditions": {"minStacks": 4},
                "effects": {"maxStacks": 4, "resetStacks": true, "restoreAmmo": 2},
                "resetOn": ["miss", "reload"]
              }]
            }
            """));

        // The "#" prefix names an entity type tag, not a single type, so membership is decided by
        // tag contents.
        traits.put(VORPAL_WEAPON, json("""
            {
              "display": {"name": {"text": "Vorpal Weapon"}, "color": "#F43F5E"},
              "rules": [{
                "id": "vorpal_weapon",
                "trigger": "hit",
                "conditions": {"targetBuckets": {"anyOf": "#minecraft:raiders"}},
                "effects": {"damageMultiplier": 1.5}
              }]
            }
            """));

        // cooldownTicks sits on the rule, outside effects. After a payout the rule stays off for
        // 60 ticks even when every condition holds.
        traits.put(BOX_BREATHING, json("""
            {
              "display": {"name": {"text": "Box Breathing"}, "color": "#22D3EE"},
              "rules": [{
                "id": "box_breathing",
                "trigger": "headshot",
                "conditions": {"aiming": true, "stationary": true, "minAimTicks": 20},
                "cooldownTicks": 60,
                "effects": {"damageMultiplier": 2.0}
              }]
            }
            """));

        // A passive with no duration. It applies while ammo over capacity is at most 0.34 and
        // lapses when the fraction rises above that.
        traits.put(UNDER_PRESSURE, json("""
            {
              "display": {"name": {"text": "Under Pressure"}, "color": "#818CF8"},
              "rules": [{
                "id": "under_pressure",
                "trigger": "passive",
                "conditions": {"maxAmmoFraction": 0.34},
                "effects": {
                  "attributes": {
                    "pointblankevents:inaccuracy_mult": {"amount": -0.3, "operation": "multiply_total"}
                  }
                }
              }]
            }
            """));

        // A negative multiply_total amount lowers the value: -0.25 turns the base 1.0 into 0.75.
        traits.put(ICARUS, json("""
            {
              "display": {"name": {"text": "Icarus"}, "color": "#FDE68A"},
              "rules": [{
                "id": "icarus",
                "trigger": "passive",
                "conditions": {"airborne": true},
                "effects": {
                  "attributes": {
                    "pointblankevents:inaccuracy_mult": {"amount": -0.25, "operation": "multiply_total"}
                  }
                }
              }]
            }
            """));

        // Raises recoil reduction by 0.2, on a different attribute from Icarus, so both perks can
        // be checked apart on one gun.
        traits.put(TAKE_A_KNEE, json("""
            {
              "display": {"name": {"text": "Take a Knee"}, "color": "#A3E635"},
              "rules": [{
                "id": "take_a_knee",
                "trigger": "passive",
                "conditions": {"crouching": true},
                "effects": {
                  "attributes": {
                    "pointblankevents:recoil_reduction": {"amount": 0.2, "operation": "multiply_total"}
                  }
                }
              }]
            }
            """));

        // The value 12 is a tick count of unbroken fire, checked on each passive evaluation.
        traits.put(PERSISTENCE, json("""
            {
              "display": {"name": {"text": "Persistence"}, "color": "#94A3B8"},
              "rules": [{
                "id": "persistence",
                "trigger": "passive",
                "conditions": {"minContinuousFireTicks": 12},
                "effects": {
                  "attributes": {
                    "pointblankevents:recoil_reduction": {"amount": 0.4, "operation": "multiply_total"}
                  }
                }
              }]
            }
            """));

        // minDistinctTargets counts separate entities hit within 60 ticks, not hits. Repeated hits
        // on one entity count once.
        traits.put(ONE_FOR_ALL, json("""
            {
              "display": {"name": {"text": "One For All"}, "color": "#E879F9"},
              "rules": [{
                "id": "one_for_all",
                "trigger": "hit",
                "conditions": {
                  "eventWindow": {
                    "event": "hit",
                    "withinTicks": 60,
                    "minDistinctTargets": 3,
                    "scope": "weapon"
                  }
                },
                "effects": {
                  "durationTicks": 200,
                  "attributes": {
                    "pointblankevents:bullet_damage": {"amount": 0.35, "operation": "multiply_total"}
                  }
                }
              }]
            }
            """));

        // The condition reads a magazine-scoped count of headshots with a minimum of 3. resetOn
        // reload ends the bonus, and the test expects the count to restart with the new magazine.
        traits.put(FOCUSED_FURY, json("""
            {
              "display": {"name": {"text": "Focused Fury"}, "color": "#FB7185"},
              "rules": [{
                "id": "focused_fury",
                "trigger": "headshot",
                "conditions": {"variables": {"magazine.headshots": {"min": 3}}},
                "effects": {
                  "attributes": {
                    "pointblankevents:bullet_damage": {"amount": 0.2, "operation": "multiply_total"}
                  }
                },
                "resetOn": ["reload"]
              }]
            }
            """));

        // The two rules share one magazine-scoped variable. In effects it is named volt_charge
        // with a scope field, while in conditions it is written as magazine.volt_charge. The
        // charge rule sets it to 1, and the jolt rule requires 1 and sets it back to 0.
        traits.put(VOLTSHOT, json("""
            {
              "display": {"name": {"text": "Voltshot"}, "color": "#60A5FA"},
              "rules": [
                {
                  "id": "charge",
                  "trigger": "reload",
                  "conditions": {"maxTicksSinceKill": 60},
                  "effects": {
                    "variables": {
                      "volt_charge": {"scope": "magazine", "operation": "set", "value": 1}
                    }
                  }
                },
                {
                  "id": "jolt",
                  "trigger": "hit",
                  "conditions": {"variables": {"magazine.volt_charge": {"min": 1}}},
                  "effects": {
                    "variables": {
                      "volt_charge": {"scope": "magazine", "operation": "set", "value": 0}
                    },
                    "mobEffects": [{
                      "effect": "minecraft:glowing",
                      "target": "target",
                      "durationTicks": 100
                    }]
                  }
                }
              ]
            }
            """));

        // Uses the same kill trigger and head-only condition as Outlaw. The payout is a death
        // burst up to radius 4.0 and at most 8 targets, not an attribute.
        traits.put(FIREFLY, json("""
            {
              "display": {"name": {"text": "Firefly"}, "color": "#FDE047"},
              "rules": [{
                "id": "firefly",
                "trigger": "kill",
                "conditions": {"hitRegion": "head"},
                "effects": {
                  "ruleBreakers": {
                    "deathBurst": {"maxHealthFraction": 0.5, "radius": 4.0, "maxTargets": 8}
                  }
                }
              }]
            }
            """));

        // chance is rule-level: base plus perLuck times the shooter's Luck, clamped into min and
        // max. Luck 0 gives 0.0, and Luck 2 gives 1.0.
        traits.put(LUCK_IN_THE_CHAMBER, json("""
            {
              "display": {"name": {"text": "Luck in the Chamber"}, "color": "#34D399"},
              "rules": [{
                "id": "luck_in_the_chamber",
                "trigger": "hit",
                "chance": {"base": 0.0, "perLuck": 0.5, "min": 0.0, "max": 1.0},
                "effects": {"damageMultiplier": 1.6}
              }]
            }
            """));

        // Both conditions must hold: at least 3 hits in the last 200 ticks on this weapon, and the
        // newest hit no more than 40 ticks old.
        traits.put(FRENZY, json("""
            {
              "display": {"name": {"text": "Frenzy"}, "color": "#DC2626"},
              "rules": [{
                "id": "frenzy",
                "trigger": "passive",
                "conditions": {
                  "maxTicksSinceHit": 40,
                  "eventWindow": {
                    "event": "hit",
                    "withinTicks": 200,
                    "minCount": 3,
                    "scope": "weapon"
                  }
                },
                "effects": {
                  "attributes": {
                    "pointblankevents:bullet_damage": {"amount": 0.15, "operation": "multiply_total"},
                    "pointblankevents:reload_speed": {"amount": 0.2, "operation": "multiply_total"}
                  }
                }
              }]
            }
            """));

        // Three tiers in one definition, told apart only by their kill counts.
        traits.put(MULTIKILL_CLIP, json("""
            {
              "display": {"name": {"text": "Multikill Clip"}, "color": "#F59E0B"},
              "rules": [
                {
                  "id": "multikill_clip_1",
                  "trigger": "reload",
                  "conditions": {
                    "eventWindow": {"event": "kill", "withinTicks": 200, "minCount": 1, "maxCount": 1}
                  },
                  "effects": {
                    "durationTicks": 100,
                    "attributes": {
                      "pointblankevents:bullet_damage": {"amount": 0.15, "operation": "multiply_total"}
                    }
                  },
                  "resetOn": ["reload"]
                },
                {
                  "id": "multikill_clip_2",
                  "trigger": "reload",
                  "conditions": {
                    "eventWindow": {"event": "kill", "withinTicks": 200, "minCount": 2, "maxCount": 2}
                  },
                  "effects": {
                    "durationTicks": 100,
                    "attributes": {
                      "pointblankevents:bullet_damage": {"amount": 0.3, "operation": "multiply_total"}
                    }
                  },
                  "resetOn": ["reload"]
                },
                {
                  "id": "multikill_clip_3",
                  "trigger": "reload",
                  "conditions": {
                    "eventWindow": {"event": "kill", "withinTicks": 200, "minCount": 3}
                  },
                  "effects": {
                    "durationTicks": 100,
                    "attributes": {
                      "pointblankevents:bullet_damage": {"amount": 0.45, "operation": "multiply_total"}
                    }
                  },
                  "resetOn": ["reload"]
                }
              ]
            }
            """));

        // The torsoshot trigger matches only GunHitEvent.Torsoshot. It raises the headshot
        // multiplier attribute for 100 ticks.
        traits.put(HEADSEEKER, json("""
            {
              "display": {"name": {"text": "Headseeker"}, "color": "#C084FC"},
              "rules": [{
                "id": "headseeker",
                "trigger": "torsoshot",
                "effects": {
                  "durationTicks": 100,
                  "attributes": {
                    "pointblankevents:headshot_mult": {"amount": 0.25, "operation": "multiply_total"}
                  }
                }
              }]
            }
            """));

        // Passive while aiming. It is paired with Hip-Fire Grip below, whose condition is the
        // opposite value.
        traits.put(RANGEFINDER, json("""
            {
              "display": {"name": {"text": "Rangefinder"}, "color": "#2DD4BF"},
              "rules": [{
                "id": "rangefinder",
                "trigger": "passive",
                "conditions": {"aiming": true},
                "effects": {
                  "attributes": {
                    "pointblankevents:range_mult": {"amount": 0.2, "operation": "multiply_total"}
                  }
                }
              }]
            }
            """));

        // The mirror of Rangefinder: active only while not aiming.
        traits.put(HIP_FIRE_GRIP, json("""
            {
              "display": {"name": {"text": "Hip-Fire Grip"}, "color": "#FCA5A5"},
              "rules": [{
                "id": "hip_fire_grip",
                "trigger": "passive",
                "conditions": {"aiming": false},
                "effects": {
                  "attributes": {
                    "pointblankevents:inaccuracy_mult": {"amount": -0.2, "operation": "multiply_total"}
                  }
                }
              }]
            }
            """));

        // mobEffects is written here as an object keyed by effect id, while Voltshot uses an array
        // of entries with a target field. The catalog test loads both forms.
        traits.put(LIFE_SUPPORT, json("""
            {
              "display": {"name": {"text": "Life Support"}, "color": "#4ADE80"},
              "rules": [{
                "id": "life_support",
                "trigger": "kill",
                "conditions": {"maxHealthFraction": 0.4},
                "effects": {
                  "mobEffects": {
                    "minecraft:regeneration": {"durationTicks": 100, "amplifier": 1}
                  }
                }
              }]
            }
            """));

        // targetTypes is an array and excludedTargetTypes a single string. The test checks that a
        // type in both lists is refused.
        traits.put(MINOR_SPEC, json("""
            {
              "display": {"name": {"text": "Minor Spec"}, "color": "#93C5FD"},
              "rules": [{
                "id": "minor_spec",
                "trigger": "hit",
                "conditions": {
                  "targetTypes": ["minecraft:zombie", "minecraft:husk"],
                  "excludedTargetTypes": "minecraft:husk"
                },
                "effects": {"damageMultiplier": 1.2}
              }]
            }
            """));

        // 40% of each hit is held back and dealt 20 ticks later. aggregate is false here.
        traits.put(TIMED_PAYLOAD, json("""
            {
              "display": {"name": {"text": "Timed Payload"}, "color": "#FB923C"},
              "rules": [{
                "id": "timed_payload",
                "trigger": "hit",
                "effects": {
                  "ruleBreakers": {
                    "delayedDamage": {"fraction": 0.4, "delayTicks": 20, "aggregate": false}
                  }
                }
              }]
            }
            """));

        // The returned map is new on each call, so callers can add to or change it without
        // affecting later calls.
        return traits;
    }

    // ---------------------------------------------------------------------------------------
    // Helpers.
    // ---------------------------------------------------------------------------------------

    private static @NotNull ResourceLocation perk(final @NotNull String name) {
        // Every perk id gets the shared gametest/destiny/ prefix, which keeps test perks apart
        // from shipped trait ids in the merged catalog.
        return ResourceLocation.fromNamespaceAndPath("pointblankevents", "gametest/destiny/" + name);
    }

    private static @NotNull ResourceLocation gun(final @NotNull String name) {
        // Point Blank registers its guns under the pointblank namespace. The path is the gun's
        // registry name.
        return ResourceLocation.fromNamespaceAndPath("pointblank", name);
    }

    private static @NotNull JsonElement json(final @NotNull String declared) {
        // A malformed text block makes JsonParser.parseString throw, which fails the before-batch
        // hook or the test that calls perkDefinitions.
        return JsonParser.parseString(declared);
    }

    private static @NotNull ItemStack testGun(final @NotNull GameTestHelper helper, final @NotNull ResourceLocation id) {
        // The check reports an id that is not a GunItem, but the stack below is still built from
        // whatever item came back. Later helpers return their sentinel values for it.
        final Item item = ForgeRegistries.ITEMS.getValue(id);
        helper.m_246336_(item instanceof GunItem, "Missing Point Blank test gun " + id);
        return new ItemStack(item);
    }

    private static @NotNull ItemStack stampedGun(final @NotNull GameTestHelper helper, final @NotNull ResourceLocation id,
                                                 final @NotNull ResourceLocation trait) {
        final ItemStack gun = testGun(helper, id);
        // The stack is fresh, so add must report a change.
        helper.m_246336_(StackTraits.add(gun, trait), "Stamping " + trait + " reported no change");
        return gun;
    }

    /** Returns a test gun whose magazine has been seeded with the given number of rounds. */
    private static @NotNull ItemStack loadedGun(final @NotNull GameTestHelper helper, final @NotNull ResourceLocation id,
                                                final int rounds) {
        final ItemStack gun = testGun(helper, id);
        gun.m_41784_();
        final FireModeInstance fireMode = GunItem.getFireModeInstance(gun);
        // Reported here because setAmmo and ammo both do nothing with a null fire mode. Without
        // this check the seeding failure below would be the only sign.
        helper.m_246336_(fireMode != null, "Point Blank test gun " + id + " reported no fire mode");
        setAmmo(gun, rounds);
        // Reads the count back, so a failed write shows up as a mismatch. With no fire mode, ammo
        // returns -1, which never equals a non-negative round count.
        helper.m_246336_(ammo(gun) == rounds, "Could not seed the test magazine of " + id);
        return gun;
    }

    /** The magazine capacity of a fresh stack of the gun, never less than one. */
    private static int capacityOrDefault(final @NotNull GameTestHelper helper, final @NotNull ResourceLocation id) {
        final ItemStack probe = testGun(helper, id);
        probe.m_41784_();
        // capacity returns 0 when the stack has no fire mode or is not a GunItem. The floor of 1
        // means loadedGun is always asked to seed at least one round.
        return Math.max(1, capacity(probe));
    }

    private static void setAmmo(final @NotNull ItemStack gun, final int rounds) {
        final FireModeInstance fireMode = GunItem.getFireModeInstance(gun);
        // Quietly does nothing without a fire mode. Callers that care read the count back with
        // ammo.
        if (fireMode != null) {
            GunItem.setAmmo(gun, fireMode, rounds);
        }
    }

    private static int ammo(final @NotNull ItemStack gun) {
        final FireModeInstance fireMode = GunItem.getFireModeInstance(gun);
        // -1 stands for no fire mode and can be told apart from an empty magazine.
        return fireMode == null ? -1 : GunItem.getAmmo(gun, fireMode);
    }

    private static int capacity(final @NotNull ItemStack gun) {
        final FireModeInstance fireMode = GunItem.getFireModeInstance(gun);
        // 0 stands for no fire mode or a non-gun item. reload uses capacity > 0 to skip the ammo
        // writes in that case.
        return fireMode != null && gun.m_41720_() instanceof GunItem item
                ? item.getMaxAmmoCapacity(gun, fireMode) : 0;
    }

    private static @NotNull LivingEntity spawnTarget(final @NotNull GameTestHelper helper,
                                                     final @NotNull EntityType<? extends LivingEntity> type) {
        // Built from the type for the test level, for use as an event target. None of the tests
        // that use it read back its position.
        final LivingEntity target = type.m_20615_(helper.m_177100_());
        helper.m_246336_(target != null, "Could not create a " + type + " test target");
        // Reported through the helper and then thrown, so callers never get a null target.
        if (target == null) {
            throw new IllegalStateException("Could not create a " + type + " test target");
        }
        return target;
    }

    /**
     * Lands a hit through the {@link GunHitEvent} hook and returns the damage the handler handed
     * back. {@code precision} selects a {@link GunHitEvent.Headshot}; otherwise the hit has no region.
     */
    private static float landHit(final @NotNull Player player, final @NotNull ItemStack gun, final @NotNull LivingEntity target,
                                 final boolean precision, final float damage) {
        // A precision hit maps to HEAD, and anything else to UNKNOWN, which sends a plain
        // GunHitEvent with no region subtype.
        return landHit(player, gun, target, precision ? HitRegion.HEAD : HitRegion.UNKNOWN, damage);
    }

    /** As {@link #landHit(Player, ItemStack, LivingEntity, boolean, float)} but at a chosen region. */
    private static float landHit(final @NotNull Player player, final @NotNull ItemStack gun, final @NotNull LivingEntity target,
                                 final @NotNull HitRegion region, final float damage) {
        // The damage source is built from the player. The rule handler only ever receives this
        // event object, and nothing is applied to the entity here.
        final var source = player.m_269291_().m_269075_(player);
        // This switch expression over the enum has no default branch, so a new HitRegion constant
        // stops this from compiling until it is given a branch.
        final GunHitEvent hitEvent = switch (region) {
            case HEAD -> new GunHitEvent.Headshot(player, target, gun, null, source, damage);
            case TORSO -> new GunHitEvent.Torsoshot(player, target, gun, null, source, damage);
            case LEGS -> new GunHitEvent.Legshot(player, target, gun, null, source, damage);
            case UNKNOWN -> new GunHitEvent(player, target, gun, null, source, damage);
        };
        // The handler can rewrite the event's damage, so reading it back afterwards gives the
        // damage after rules. For example, 10.0 becomes 15.0 under Vorpal Weapon.
        CombatRuleHandler.onHit(hitEvent);
        return hitEvent.getDamage();
    }

    /**
     * Fires one round inside a shot context, spending the ammo the handler resolves for it, and
     * then lands it as a hit.
     */
    private static float fireAndLandHit(final @NotNull Player player, final @NotNull ItemStack gun, final @NotNull LivingEntity target,
                                 final boolean precision, final float damage) {
        final FireModeInstance fireMode = GunItem.getFireModeInstance(gun);
        // Opens a shot context for this stack before any ammo or hit handling. finish() in the
        // finally block closes it even if the hit throws, so a failed test does not leave it open.
        GunShotContextTracker.begin(gun, fireMode, null, 0, 0, false, 0L, false);
        try {
            final int before = ammo(gun);
            // Asks the handler how many rounds one shot costs. before is clamped at 0 so a -1 from
            // ammo is never passed on. With 30 rounds and a cost of 1, the magazine becomes 29.
            final int consumed = CombatRuleHandler.resolveAmmoConsumption(player, gun, fireMode,
                    Math.max(0, before), 1);
            // A negative before means no fire mode, so there is nothing to write back.
            if (before >= 0) {
                setAmmo(gun, Math.max(0, before - consumed));
            }
            return landHit(player, gun, target, precision, damage);
        } finally {
            GunShotContextTracker.finish();
        }
    }

    private static void landKill(final @NotNull Player player, final @NotNull ItemStack gun, final @NotNull LivingEntity target, final boolean headshot) {
        final var source = player.m_269291_().m_269075_(player);
        // The precision flag picks the GunKillEvent.Headshot subtype, which is what head-region
        // conditions such as Outlaw's and Firefly's look for.
        CombatRuleHandler.onKill(headshot
                ? new GunKillEvent.Headshot(player, target, gun, source)
                : new GunKillEvent(player, target, gun, source));
    }

    /** Dispatches the paired reload halves the handler listens to, with no timing delay between them. */
    private static void reload(final @NotNull Player player, final @NotNull ItemStack gun) {
        // The magazine is one round short when the reload starts and full when it finishes.
        final int capacity = capacity(gun);
        // Starting one round short means the Pre event sees a magazine that is not full. For
        // example, capacity 30 gives 29 at Pre and 30 at Post. Stacks with capacity 0 skip both
        // writes.
        if (capacity > 0) {
            setAmmo(gun, Math.max(0, capacity - 1));
        }
        // Pre, the refill, Post and then notifyReloadFinished run in that order, all in the same
        // tick. Rules checking recency, such as Kill Clip's 60 ticks, see no time pass between the
        // kill and the reload.
        CombatRuleHandler.onReloadPre(new GunReloadEvent.Pre(player, gun));
        if (capacity > 0) {
            setAmmo(gun, capacity);
        }
        // Post reports the refilled count, with the 0 sentinel passed through unchanged.
        CombatRuleHandler.onReloadPost(new GunReloadEvent.Post(player, gun, Math.max(0, capacity)));
        CombatRuleHandler.notifyReloadFinished(player);
    }

    /** A shot that resolved as a single hit. */
    private static void shot(final @NotNull Player player, final @NotNull ItemStack gun) {
        // Counts as one hit, so resetOn miss does not fire. Persistence measures continuous fire
        // from these calls.
        resolveShot(player, gun, GunShotResolvedEvent.Outcome.HIT, 1);
    }

    private static void miss(final @NotNull Player player, final @NotNull ItemStack gun) {
        // A miss with zero hits. Triple Tap and Fourth Time's the Charm clear their counters on
        // it.
        resolveShot(player, gun, GunShotResolvedEvent.Outcome.MISS, 0);
    }

    private static void resolveShot(final @NotNull Player player, final @NotNull ItemStack gun,
                                    final @NotNull GunShotResolvedEvent.Outcome outcome, final int hits) {
        // All other fields are null or zero. The rules in this batch depend only on the player,
        // the gun, the outcome and the hit count.
        CombatRuleHandler.onShotResolved(new GunShotResolvedEvent(
                player, gun, null, null, 0, 0, false, 0L, outcome, hits, 0, 0, 0, 0.0F, null));
    }

    private static double attribute(final @NotNull Player player, final @NotNull Attribute attribute) {
        final AttributeInstance instance = player.m_21051_(attribute);
        // NaN when the player lacks the attribute. closeTo then returns false because every
        // comparison with NaN is false, so a missing attribute fails the check.
        return instance == null ? Double.NaN : instance.m_22135_();
    }

    /** Fetches the single merged rule a perk resolves to once its inheritance chain is walked. */
    private static @NotNull PBEventCombatRules.Rule onlyRule(final @NotNull GameTestHelper helper,
                                                             final @NotNull ResourceLocation trait) {
        // Rules come back already merged with their parent, so Rampage Spec must also resolve to a
        // single rule here.
        final List<PBEventCombatRules.Rule> rules = PBEventCombatTraits.rules(trait);
        helper.m_246336_(rules.size() == 1, "Expected exactly one rule in " + trait);
        // Thrown after being reported, so callers can safely read the single rule with get(0).
        if (rules.size() != 1) {
            throw new IllegalStateException("Expected exactly one rule in " + trait);
        }
        return rules.get(0);
    }

    private static boolean closeTo(final double actual, final double expected) {
        // The comparison is strict, so a difference of exactly EPSILON already counts as a
        // mismatch.
        return Math.abs(actual - expected) < EPSILON;
    }

    private static boolean hasRule(final @NotNull List<CombatRuleService.BoundRule> rules, final @Nullable String id) {
        // A null id never matches. Otherwise it matches on the id of the rule inside each bound
        // entry, as declared in the JSON.
        return id != null && rules.stream().anyMatch(bound -> bound.rule().id().equals(id));
    }
}
