/*
 * Exercises each rule-breaker effect against a live server level by defining one test combat trait
 * per effect, stamping it onto a Point Blank gun and calling the matching RuleBreakerService entry
 * point with chosen numbers. A before-batch hook swaps in a catalog holding the shipped traits
 * plus the test traits, and an after-batch hook reloads the shipped catalog, so the test traits
 * exist only while this batch runs. Passive rules take effect only after
 * CombatRuleHandler.tickPlayer sees the gun in the player's inventory. Hit rules are driven
 * through landHit, which builds a GunHitEvent and reads its damage back. Float results are
 * compared with a small tolerance instead of exact equality.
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
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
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
import org.bridatro.pointblankevents.api.HitRegion;
import org.bridatro.pointblankevents.events.GunHitEvent;
import org.bridatro.pointblankevents.handler.CombatDataReloadHandler;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.bridatro.pointblankevents.register.PBEventAttributes;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.service.RuleBreakerService;
import org.bridatro.pointblankevents.util.StackTraits;

/**
 * Game tests for the rule-breaker effects, each stamped onto a Point Blank gun through a test-only
 * combat trait.
 */
@GameTestHolder("pointblankevents")
@PrefixGameTestTemplate(false)
public final class RuleBreakerGameTests {
    /**
     * Every test and both batch hooks name this batch, which is what ties the catalog swap and
     * restore around exactly these tests.
     */
    private static final String BATCH = "pointblankevents_rule_breakers";
    /**
     * Handed to the resource scan that reads the shipped trait JSON before the test traits are
     * merged in.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Tolerance for closeTo: a damage of 4.99995 still counts as 5.0, while a miss of 0.001 does
     * not.
     */
    private static final double EPSILON = 0.0001;

    private RuleBreakerGameTests() { }

    /**
     * Builds the catalog before any test in the batch runs. The shipped trait files are gathered
     * from the pointblankevents/combat_traits data directory, the test traits are added, and the
     * merged map replaces the live catalog, so a gun stamped with a test trait id resolves to its
     * rule.
     */
    @BeforeBatch(m_177037_ = BATCH)
    public static void loadBreakerCatalog(@NotNull ServerLevel level) {
        Map<ResourceLocation, JsonElement> traits = new HashMap<>();
        SimpleJsonResourceReloadListener.m_278771_(
                level.m_7654_().m_177941_(), "pointblankevents/combat_traits", GSON, traits);
        // Runs after the scan so that a test trait sharing an id with a shipped file replaces it
        // rather than being overwritten by it.
        traits.putAll(breakerTraits());
        PBEventCombatTraits.replaceTraits(traits);
    }

    /**
     * Reloads the catalog from the server's data once the batch ends, dropping the test traits so
     * later batches see only the shipped definitions.
     */
    @AfterBatch(m_177036_ = BATCH)
    public static void restoreShippedCatalog(@NotNull ServerLevel level) {
        CombatDataReloadHandler.reload(level.m_7654_());
    }

    /**
     * The rewrite trait maps legs to torso only; head is also checked to confirm that a region
     * absent from the mapping passes through unchanged.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void rewriteHitRegionRemapsOnlyTheDeclaredRegion(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        // armed has already ticked the player, so the passive rewrite rule is active before the
        // first call.
        ItemStack gun = armed(helper, player, "vector", "rewrite_hit_region");

        helper.m_246336_(RuleBreakerService.rewriteHitRegion(player, gun, HitRegion.LEGS) == HitRegion.TORSO,
                "A declared hit-region rewrite did not remap its region");
        helper.m_246336_(RuleBreakerService.rewriteHitRegion(player, gun, HitRegion.HEAD) == HitRegion.HEAD,
                "A hit-region rewrite remapped a region it never declared");
        helper.m_177412_();
    }

    /**
     * Uses stampedGun and manual slot placement instead of armed, so the policy can be checked
     * while the rule is still inactive. The null result before tickPlayer shows that a stamped gun
     * alone publishes no policy.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void overflowCritPublishesItsTierPolicy(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = stampedGun(helper, "ump45", "overflow_crit");
        player.m_150109_().m_6836_(0, gun);

        helper.m_246336_(RuleBreakerService.critPolicy(player, gun) == null,
                "A crit policy existed before the rule was active");

        CombatRuleHandler.tickPlayer(player);
        RuleBreakerService.CritPolicy policy = RuleBreakerService.critPolicy(player, gun);
        helper.m_246336_(policy != null, "An active overflow-crit rule published no crit policy");
        if (policy != null) {
            // 4 and true are the maxTiers and exponential values declared for the overflow_crit
            // trait in breakerTraits.
            helper.m_246336_(policy.maxTiers() == 4 && policy.exponential(),
                    "The published crit policy did not carry the declared tuning");
        }
        helper.m_177412_();
    }

    /**
     * The clamp trait declares min 5 and max 12: a 2-point hit is raised to 5, a 30-point hit is
     * cut to 12, and 8 already lies inside the range, so it comes back as 8.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void postMitigationClampBoundsFinalDamage(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = armed(helper, player, "deserteagle", "post_mitigation_clamp");
        LivingEntity target = detached(helper, EntityType.f_20501_);

        helper.m_246336_(closeTo(RuleBreakerService.adjustFinalDamage(player, gun, target, 2.0F), 5.0),
                "A clamped hit below the floor was not raised to it");
        helper.m_246336_(closeTo(RuleBreakerService.adjustFinalDamage(player, gun, target, 30.0F), 12.0),
                "A clamped hit above the ceiling was not cut down to it");
        helper.m_246336_(closeTo(RuleBreakerService.adjustFinalDamage(player, gun, target, 8.0F), 8.0),
                "A hit inside the clamp was altered");
        helper.m_177412_();
    }

    /**
     * The trait declares healthFraction 0.3. At 14 health a 3-point hit leaves 11 and stays at 3.
     * At 8 health the same hit would leave 5, and the service is expected to return 9, one more
     * than the remaining health, so the hit kills. Both outcomes depend on the target type's
     * maximum health placing 11 above the threshold and 5 below it.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void executeThresholdFinishesAWoundedTarget(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = armed(helper, player, "rhino", "execute_threshold");
        LivingEntity target = detached(helper, EntityType.f_20501_);

        // Health is set before each call because the two calls differ only in the target's current
        // health.
        target.m_21153_(14.0F);
        helper.m_246336_(closeTo(RuleBreakerService.adjustFinalDamage(player, gun, target, 3.0F), 3.0),
                "A hit leaving the target above the execute threshold was raised anyway");

        target.m_21153_(8.0F);
        helper.m_246336_(closeTo(RuleBreakerService.adjustFinalDamage(player, gun, target, 3.0F), 9.0),
                "A hit leaving the target under the execute threshold was not made lethal");
        helper.m_177412_();
    }

    /**
     * Overkill is recorded by adjustFinalDamage and released later by applyStoredDamage, so a
     * carry only exists after a final-damage step has exceeded a target's health.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void overkillCarryStoresExcessDamageForTheNextTarget(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = armed(helper, player, "mk23", "overkill_carry");
        LivingEntity overkilled = detached(helper, EntityType.f_20501_);
        LivingEntity next = detached(helper, EntityType.f_20501_);

        overkilled.m_21153_(4.0F);
        // Nothing has been overkilled yet, so the store is empty and the 5-point hit passes
        // through unchanged.
        helper.m_246336_(closeTo(RuleBreakerService.applyStoredDamage(player, gun, next, 5.0F), 5.0),
                "Stored damage was released before any had been carried");

        // 10 points into a 4-health target: 6 carried, half of that into the next target.
        RuleBreakerService.adjustFinalDamage(player, gun, overkilled, 10.0F);
        // The carry is released on a different entity than the one overkilled, so it travels with
        // the shooter and gun rather than staying with the killed target.
        helper.m_246336_(closeTo(RuleBreakerService.applyStoredDamage(player, gun, next, 5.0F), 8.0),
                "Half of the six overkill damage was not carried into the next target");

        // The carry is spent once, not on every hit that follows.
        helper.m_246336_(closeTo(RuleBreakerService.applyStoredDamage(player, gun, next, 5.0F), 5.0),
                "Carried overkill damage was spent more than once");
        helper.m_177412_();
    }

    /**
     * Mitigated damage is measured as raw damage minus final damage, so the raw hit must be
     * recorded before the final-damage step.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void bankMitigatedDamageStoresWhatArmourAbsorbed(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = armed(helper, player, "p30l", "bank_mitigated_damage");
        LivingEntity target = detached(helper, EntityType.f_20501_);

        // recordRawHit has to come before adjustFinalDamage; without the recorded 10 there is
        // nothing to subtract the final 6 from, and nothing would be banked.
        RuleBreakerService.recordRawHit(player, gun, target, 10.0F);
        RuleBreakerService.adjustFinalDamage(player, gun, target, 6.0F);   // 4 absorbed by mitigation
        // 4 absorbed times bankFraction 0.5 banks 2; releaseFraction 1.0 pays out all 2, so the
        // 3-point hit becomes 5.
        helper.m_246336_(closeTo(RuleBreakerService.applyStoredDamage(player, gun, target, 3.0F), 5.0),
                "Damage absorbed by mitigation was not banked and released");

        // The first release empties the bank, so a second 3-point hit stays at 3.
        helper.m_246336_(closeTo(RuleBreakerService.applyStoredDamage(player, gun, target, 3.0F), 3.0),
                "The damage bank paid out twice for one absorption");
        helper.m_177412_();
    }

    /**
     * Follows the begin, charge, end sequence: begin must load a round without costing health,
     * charge takes the declared cost once the shot is taken, and end closes the shot.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void healthFundedAmmoBuysAShotWithHealth(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        // No ammo, so the shot takes the health-funded path.
        ItemStack gun = loadedGun(helper, "m9", 0);
        // Unlike stampedGun, the result of StackTraits.add is not checked here.
        StackTraits.add(gun, trait("health_funded_ammo"));
        player.m_150109_().m_6836_(0, gun);
        // The tick activates the passive health-funded rule before beginHealthFundedShot is asked
        // to start a shot.
        CombatRuleHandler.tickPlayer(player);

        FireModeInstance fireMode = GunItem.getFireModeInstance(gun);
        helper.m_246336_(fireMode != null, "Test gun reported no fire mode");
        float before = player.m_21223_();

        helper.m_246336_(RuleBreakerService.beginHealthFundedShot(player, gun, fireMode),
                "An empty magazine did not start a health-funded shot");
        // Starting from the zero rounds given to loadedGun, exactly one round is expected after
        // the shot begins.
        helper.m_246336_(GunItem.getAmmo(gun, fireMode) == 1,
                "A health-funded shot did not put a round in the magazine to spend");
        // The shot has fired nothing yet, so nothing may be charged.
        helper.m_246336_(player.m_21223_() == before,
                "A health-funded shot charged its health before the shot was taken");

        helper.m_246336_(RuleBreakerService.chargeHealthFundedShot(player, gun, fireMode),
                "Taking the shot did not charge the health-funded round");
        // 4.0 is the cost declared in the health_funded_ammo trait.
        helper.m_246336_(closeTo(player.m_21223_(), before - 4.0),
                "The health-funded shot charged the wrong amount of health");
        // Called last, after the charge, to finish the begin, charge, end order; it takes no
        // player or gun.
        RuleBreakerService.endHealthFundedShot();
        helper.m_177412_();
    }

    /**
     * Like the overflow-crit test, the gun is placed without ticking so the first check sees the
     * rule inactive.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void pierceInvulnerabilityFramesLetsRoundsThrough(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = stampedGun(helper, "mk14ebr", "pierce_iframes");
        player.m_150109_().m_6836_(0, gun);
        LivingEntity target = detached(helper, EntityType.f_20501_);
        // The same player-attributed source is used for both checks, so only the tick changes
        // between them.
        DamageSource source = player.m_269291_().m_269075_(player);

        helper.m_246336_(!RuleBreakerService.shouldPierceIFrames(player, gun, target, source),
                "Invulnerability frames were pierced before the rule was active");

        CombatRuleHandler.tickPlayer(player);
        // The trait's "always" setting means no further condition on the target or source has to
        // hold once the rule is active.
        helper.m_246336_(RuleBreakerService.shouldPierceIFrames(player, gun, target, source),
                "An always-on piercing rule did not pierce invulnerability frames");
        helper.m_177412_();
    }

    /**
     * The value returned by armed is not kept because overrideDamageSource receives only the
     * target and the original source.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void damageSourceOverrideReplacesTheDamageType(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        armed(helper, player, "aug", "damage_source_override");
        // Unlike the detached targets, this one is spawned through the helper at a position inside
        // the test structure.
        LivingEntity target = helper.m_177176_(EntityType.f_20501_, new BlockPos(1, 2, 1));
        DamageSource original = player.m_269291_().m_269075_(player);

        DamageSource overridden = RuleBreakerService.overrideDamageSource(target, original);
        // Compares the locations of the two damage-type keys, not the source objects, so a new
        // source that kept the original type would still fail.
        helper.m_246336_(!overridden.m_269415_().f_268677_().equals(original.m_269415_().f_268677_()),
                "An active damage-source override left the original damage type in place");
        // Only the damage type may change; the attacker of the overridden source must still be the
        // player.
        helper.m_246336_(overridden.m_7639_() == player,
                "The overridden damage source lost its attacker");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void overhealConversionBanksWastedHealing(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = armed(helper, player, "sl8", "overheal_conversion");
        // The player is brought to full health and zero absorption first, so all 6 points of
        // healing are wasted and the absorption reading starts from zero.
        player.m_21153_(player.m_21233_());
        player.m_7911_(0.0F);

        // With ratio 1.0 the 6 wasted points become 6 absorption, which is under the cap of 10,
        // and no healing is passed through, so the call returns 0.
        float granted = RuleBreakerService.convertOverheal(player, gun, 6.0F);
        helper.m_246336_(closeTo(granted, 0.0), "Healing a player at full health was still passed through as healing");
        helper.m_246336_(closeTo(player.m_6103_(), 6.0),
                "Wasted healing was not converted into absorption");
        helper.m_177412_();
    }

    /**
     * The conversion reads the source attribute once the passive rule is active: 4 times the
     * declared ratio 0.5 gives 2 flat bullet damage.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void convertAttributesMovesOneStatIntoAnother(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = stampedGun(helper, "g3", "convert_attributes");
        player.m_150109_().m_6836_(0, gun);

        AttributeInstance luck = player.m_21051_(Attributes.f_22286_);
        helper.m_246336_(luck != null, "Mock player had no Luck attribute");
        // Returns after failing so the null attribute instance is never dereferenced below.
        if (luck == null) {
            helper.m_177284_("Mock player had no Luck attribute");
            return;
        }
        // The conversion target named in the convert_attributes trait.
        Attribute flatDamage = PBEventAttributes.BULLET_DAMAGE_FLAT.get();
        luck.m_22100_(4.0);
        // Reading 0 before the tick shows that the conversion adds its value only once the rule is
        // active.
        helper.m_246336_(closeTo(attribute(player, flatDamage), 0.0),
                "The conversion target already held a value before the rule was active");

        CombatRuleHandler.tickPlayer(player);
        helper.m_246336_(closeTo(attribute(player, flatDamage), 2.0),
                "Half of four Luck was not converted into flat bullet damage");
        helper.m_177412_();
    }

    /**
     * The first tick after setting the base to 4 captures that value; raising the base to 10
     * afterwards must not change what the attribute reports.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void snapshotMagazineFreezesAnAttributeForTheMagazine(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = stampedGun(helper, "scarl", "snapshot_magazine");
        player.m_150109_().m_6836_(0, gun);

        AttributeInstance luck = player.m_21051_(Attributes.f_22286_);
        helper.m_246336_(luck != null, "Mock player had no Luck attribute");
        if (luck == null) {
            helper.m_177284_("Mock player had no Luck attribute");
            return;
        }
        luck.m_22100_(4.0);
        CombatRuleHandler.tickPlayer(player);
        // Capturing a value must not alter it, so the attribute still reports 4 right after the
        // snapshot is taken.
        helper.m_246336_(closeTo(luck.m_22135_(), 4.0), "The snapshot changed the value it captured");

        luck.m_22100_(10.0);   // a live value would now read 10
        CombatRuleHandler.tickPlayer(player);
        helper.m_246336_(closeTo(luck.m_22135_(), 4.0),
                "A snapshotted attribute followed its base value instead of staying frozen");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void consumeStatusSpendsAnEffectForDamage(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = stampedGun(helper, "m1911a1", "consume_status");
        player.m_150109_().m_6836_(0, gun);
        // Both targets are the same type and differ only in the added effect, so any difference in
        // landed damage comes from the spent status.
        LivingEntity clean = detached(helper, EntityType.f_20510_);
        LivingEntity poisoned = detached(helper, EntityType.f_20510_);
        poisoned.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 200, 0));
        helper.m_246336_(poisoned.m_21023_(MobEffects.f_19614_),
                "The test target refused the status effect this rule is supposed to spend");

        helper.m_246336_(closeTo(landHit(player, gun, clean, 10.0F), 10.0),
                "A target with no status to spend still took the bonus damage");
        // 10 plus the trait's flatDamage of 3 gives 13; the target without the effect keeps its
        // 10.
        helper.m_246336_(closeTo(landHit(player, gun, poisoned, 10.0F), 13.0),
                "Spending the target's status did not add its damage");
        // Spending the effect must also remove it, so a second hit on the same target would find
        // nothing left to consume.
        helper.m_246336_(!poisoned.m_21023_(MobEffects.f_19614_),
                "The consumed status effect was left on the target");
        helper.m_177412_();
    }

    /**
     * Both targets are spawned into the level because the linked copy changes the second target's
     * health, which is then read back.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void damageLinkCopiesDamageToLinkedTargets(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = stampedGun(helper, "m249", "damage_link");
        player.m_150109_().m_6836_(0, gun);
        LivingEntity struck = helper.m_177176_(EntityType.f_20510_, new BlockPos(1, 2, 1));
        LivingEntity linked = helper.m_177176_(EntityType.f_20510_, new BlockPos(3, 2, 1));
        struck.m_20242_(true);
        linked.m_20242_(true);

        // Land one hit on each so both are recorded as linked to the player.
        landHit(player, gun, struck, 4.0F);
        // Each on-hit landing records its target as linked to the player for the trait's 100-tick
        // duration.
        landHit(player, gun, linked, 4.0F);

        float before = linked.m_21223_();
        linked.f_19802_ = 0;   // the deliberate copy must not be swallowed as a repeat
        // 6 dealt to the struck target times the link fraction 0.5 copies 3 to the linked target,
        // so its health should drop by exactly 3.
        RuleBreakerService.adjustFinalDamage(player, gun, struck, 6.0F);
        helper.m_246336_(closeTo(linked.m_21223_(), before - 3.0),
                "Half of the damage dealt to one linked target was not copied to the other");
        helper.m_177412_();
    }

    @NotNull
    private static Map<ResourceLocation, JsonElement> breakerTraits() {
        Map<ResourceLocation, JsonElement> traits = new LinkedHashMap<>();
        traits.put(trait("rewrite_hit_region"), passive("""
                {"rewriteHitRegion": {"legs": "torso"}}"""));
        traits.put(trait("overflow_crit"), passive("""
                {"overflowCrit": {"maxTiers": 4, "exponential": true}}"""));
        traits.put(trait("post_mitigation_clamp"), passive("""
                {"postMitigationClamp": {"min": 5.0, "max": 12.0}}"""));
        traits.put(trait("execute_threshold"), passive("""
                {"executeThreshold": {"healthFraction": 0.3}}"""));
        traits.put(trait("overkill_carry"), passive("""
                {"overkillCarry": {"fraction": 0.5}}"""));
        traits.put(trait("bank_mitigated_damage"), passive("""
                {"bankMitigatedDamage": {"bankFraction": 0.5, "releaseFraction": 1.0}}"""));
        traits.put(trait("health_funded_ammo"), passive("""
                {"healthFundedAmmo": {"cost": 4.0}}"""));
        traits.put(trait("pierce_iframes"), passive("""
                {"pierceInvulnerabilityFrames": "always"}"""));
        traits.put(trait("damage_source_override"), passive("""
                {"damageSourceOverride": "minecraft:magic"}"""));
        traits.put(trait("overheal_conversion"), passive("""
                {"overhealConversion": {"target": "absorption", "ratio": 1.0, "cap": 10.0}}"""));
        traits.put(trait("convert_attributes"), passive("""
                {"convertAttributes": [{"source": "minecraft:generic.luck", "target": "pointblankevents:bullet_damage_flat", "ratio": 0.5}]}"""));
        traits.put(trait("snapshot_magazine"), passive("""
                {"snapshotMagazine": ["minecraft:generic.luck"]}"""));
        traits.put(trait("consume_status"), onHit("""
                {"consumeStatus": {"effect": "minecraft:poison", "flatDamage": 3.0}}"""));
        traits.put(trait("damage_link"), onHit("""
                {"damageLink": {"fraction": 0.5, "durationTicks": 100}}"""));
        return traits;
    }

    @NotNull
    private static JsonElement passive(@NotNull String breakers) {
        return rule("passive", breakers);
    }

    @NotNull
    private static JsonElement onHit(@NotNull String breakers) {
        return rule("hit", breakers);
    }

    @NotNull
    private static JsonElement rule(@NotNull String trigger, @NotNull String breakers) {
        // The breaker text is spliced raw into the JSON template, so it must itself be valid JSON;
        // a malformed string makes parseString throw and fails batch setup. Each trait holds one
        // rule with the id "breaker".
        return JsonParser.parseString("""
                {
                  "rules": [
                    {
                      "id": "breaker",
                      "trigger": "%s",
                      "effects": {
                        "ruleBreakers": %s
                      }
                    }
                  ]
                }
                """.formatted(trigger, breakers));
    }

    @NotNull
    private static ResourceLocation trait(@NotNull String name) {
        // Test trait ids live under pointblankevents:gametest/breaker/, so the before-batch map
        // and the ids stamped onto guns always line up.
        return ResourceLocation.fromNamespaceAndPath("pointblankevents", "gametest/breaker/" + name);
    }

    @NotNull
    private static ItemStack stampedGun(@NotNull GameTestHelper helper, @NotNull String gun, @NotNull String breaker) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("pointblank", gun);
        Item item = ForgeRegistries.ITEMS.getValue(id);
        helper.m_246336_(item instanceof GunItem, "Missing Point Blank test gun " + id);
        ItemStack stack = new ItemStack(item);
        helper.m_246336_(StackTraits.add(stack, trait(breaker)),
                "Stamping " + breaker + " reported no change");
        return stack;
    }

    @NotNull
    private static ItemStack armed(@NotNull GameTestHelper helper, @NotNull Player player, @NotNull String gun,
                                   @NotNull String breaker) {
        ItemStack stack = stampedGun(helper, gun, breaker);
        player.m_150109_().m_6836_(0, stack);
        CombatRuleHandler.tickPlayer(player);
        return stack;
    }

    /** A gun with a fire mode and {@code rounds} in its magazine, enough for the shooting seams. */
    @NotNull
    private static ItemStack loadedGun(@NotNull GameTestHelper helper, @NotNull String gun, int rounds) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("pointblank", gun);
        Item item = ForgeRegistries.ITEMS.getValue(id);
        helper.m_246336_(item instanceof GunItem, "Missing Point Blank test gun " + id);
        ItemStack stack = new ItemStack(item);
        stack.m_41784_();
        FireModeInstance fireMode = GunItem.getFireModeInstance(stack);
        helper.m_246336_(fireMode != null, "Point Blank test gun " + id + " reported no fire mode");
        if (fireMode != null) {
            // Only runs when a fire mode was found; with rounds set to 0 the magazine starts
            // empty.
            GunItem.setAmmo(stack, fireMode, rounds);
        }
        return stack;
    }

    /** A target created in the test level but never spawned into it. */
    @NotNull
    private static LivingEntity detached(@NotNull GameTestHelper helper, @NotNull EntityType<? extends LivingEntity> type) {
        LivingEntity target = type.m_20615_(helper.m_177100_());
        helper.m_246336_(target != null, "Could not create a " + type + " test target");
        if (target == null) {
            // The throw means the method never returns null, matching its @NotNull contract, even
            // if the preceding check does not stop the test.
            throw new IllegalStateException("Could not create a " + type + " test target");
        }
        return target;
    }

    /** Runs one hit through the combat rule handler and returns the damage that landed. */
    private static float landHit(@NotNull Player player, @NotNull ItemStack gun, @NotNull LivingEntity target, float damage) {
        // The event carries the player as attacker through a player-attributed damage source and
        // the starting damage the rules may change.
        GunHitEvent event = new GunHitEvent(player, target, gun, null, player.m_269291_().m_269075_(player), damage);
        CombatRuleHandler.onHit(event);
        // Reads the damage back from the event after the handler ran, so any on-hit change to the
        // damage shows up in the returned value.
        return event.getDamage();
    }

    private static double attribute(@NotNull Player player, @NotNull Attribute attribute) {
        AttributeInstance instance = player.m_21051_(attribute);
        // A missing attribute yields NaN, and since Math.abs(NaN) < EPSILON is false, closeTo
        // fails instead of passing on a default of zero.
        return instance == null ? Double.NaN : instance.m_22135_();
    }

    private static boolean closeTo(double actual, double expected) {
        // Both values are widened to double before subtracting, so float results such as 13.0F
        // compare directly with double expectations.
        return Math.abs(actual - expected) < EPSILON;
    }
}
