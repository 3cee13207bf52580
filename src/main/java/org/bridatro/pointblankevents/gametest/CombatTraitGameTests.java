/*
 * Runs in-game checks of the combat rule runtime. Each test parses inline JSON rules with
 * parsedRules, registers them against a test gun, then drives CombatRuleHandler,
 * CombatRuleService, CombatStateService, GunDamageService or the hit-region registry directly. It
 * then checks the permanent, magazine, attribute or effect state that results. Rule registration
 * and datapack hit-region overrides are global, so tests use separate gun ids and put the previous
 * overrides back in finally blocks. Tests in the profile batch start a spark profiler before the
 * batch when that mod is loaded, and the long profiling test stops it and waits for its saved
 * file. register also hands the other gametest holder classes to the registration event.
 */
package org.bridatro.pointblankevents.gametest;

import com.google.gson.JsonParser;
import com.vicmatskiv.pointblank.item.GunItem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.api.HitRegion;
import org.bridatro.pointblankevents.api.HitRegionClassifier;
import org.bridatro.pointblankevents.api.HitRegionEffectContext;
import org.bridatro.pointblankevents.api.HitRegionRegistry;
import org.bridatro.pointblankevents.config.PBEventsConfig;
import org.bridatro.pointblankevents.events.GunAmmoConsumeEvent;
import org.bridatro.pointblankevents.events.GunHitEvent;
import org.bridatro.pointblankevents.events.GunKillEvent;
import org.bridatro.pointblankevents.events.GunPierceEvent;
import org.bridatro.pointblankevents.events.GunRicochetEvent;
import org.bridatro.pointblankevents.events.GunWallbangEvent;
import org.bridatro.pointblankevents.expr.Expression;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.bridatro.pointblankevents.register.PBEventAttributes;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.register.PBEventHitRegionProfiles;
import org.bridatro.pointblankevents.service.AmmoConsumptionService;
import org.bridatro.pointblankevents.service.CombatRuleService;
import org.bridatro.pointblankevents.service.CombatStateService;
import org.bridatro.pointblankevents.service.GunDamageService;
import org.bridatro.pointblankevents.util.StackTraits;

/** Combat runtime gametests; also registers the other gametest holders. */
@GameTestHolder("pointblankevents")
@PrefixGameTestTemplate(false)
public final class CombatTraitGameTests {
    private static final String PROFILE_BATCH = "pointblankevents_combat_profile";
    /**
     * Default gun for the two profile-batch tests that call testGun(helper). Both register the
     * same repeatRule on it, so sharing the id does not change what either test sees.
     */
    private static final ResourceLocation TEST_GUN = ResourceLocation.fromNamespaceAndPath("pointblank", "ak47");
    /**
     * Each test gets its own gun id because rules are registered against the gun's item and a
     * later register call for the same item replaces the earlier rules.
     * bakedRulesInvalidateAndFilterByTrigger shows that replacement. With a shared id, one test's
     * rules could displace another's.
     */
    private static final ResourceLocation CACHE_TEST_GUN = ResourceLocation.fromNamespaceAndPath("pointblank", "glock17");
    private static final ResourceLocation CANCEL_TEST_GUN = ResourceLocation.fromNamespaceAndPath("pointblank", "m4a1");
    private static final ResourceLocation STACK_TEST_GUN = ResourceLocation.fromNamespaceAndPath("pointblank", "hk416");
    private static final ResourceLocation PASSIVE_TEST_GUN = ResourceLocation.fromNamespaceAndPath("pointblank", "ak74");
    private static final ResourceLocation WINDOW_TEST_GUN = ResourceLocation.fromNamespaceAndPath("pointblank", "an94");
    /**
     * Only used to record events from a second weapon, so it never has rules registered and cannot
     * fire any rule itself.
     */
    private static final ResourceLocation WINDOW_OTHER_GUN = ResourceLocation.fromNamespaceAndPath("pointblank", "star15");
    private static final ResourceLocation TARGET_HISTORY_TEST_GUN = ResourceLocation.fromNamespaceAndPath("pointblank", "g36c");
    /**
     * Like WINDOW_OTHER_GUN, this is a rule-free second weapon used to check that player-scoped
     * history combines events from two guns.
     */
    private static final ResourceLocation TARGET_HISTORY_OTHER_GUN = ResourceLocation.fromNamespaceAndPath("pointblank", "g36k");
    private static final ResourceLocation CONTINUATION_TEST_GUN = ResourceLocation.fromNamespaceAndPath("pointblank", "mp5");
    private static final ResourceLocation DAMAGE_CONTEXT_TEST_GUN = ResourceLocation.fromNamespaceAndPath("pointblank", "mp7");
    /** Shipped trait used by the stamping test, and the rule it contributes. */
    private static final ResourceLocation SHIPPED_TRAIT = ResourceLocation.fromNamespaceAndPath("pointblankevents", "focus");
    private static final String SHIPPED_TRAIT_RULE = "settled_shot";
    /**
     * Number of callback runs that do collection work in the profiling test. At
     * COLLECTIONS_PER_TICK each, this gives 160 × 12,000 = 1,920,000 collect calls.
     */
    private static final int PROFILE_TICKS = 160;
    /**
     * Timeout for the profiling test, far longer than PROFILE_TICKS. This leaves room to keep
     * polling for spark's saved profile after the collection work has ended.
     */
    private static final int PROFILE_TIMEOUT_TICKS = 6000;
    /**
     * Inner-loop count per callback run in the profiling test; each iteration is one full
     * CombatRuleService.collect call.
     */
    private static final int COLLECTIONS_PER_TICK = 12_000;

    /**
     * Static-only holder, so it cannot be instantiated.
     */
    private CombatTraitGameTests() {
    }

    /** Registers this and the other gametest classes. */
    public static void register(@NotNull RegisterGameTestsEvent event) {
        // Each listed class is handed to the event in this order, with this class first. A holder
        // class left off this list is not registered by this method.
        event.register(CombatTraitGameTests.class);
        event.register(CombatRuleBenchmarkGameTests.class);
        event.register(DestinyPerkGameTests.class);
        event.register(ShippedTraitGameTests.class);
        event.register(TraitDeliveryGameTests.class);
        event.register(RuleBreakerGameTests.class);
        event.register(CuriosTraitGameTests.class);
        event.register(ProjectileBounceGameTests.class);
        event.register(TraitStressGameTests.class);
        event.register(TraitScalingBenchmarkGameTests.class);
        event.register(ExpressionGameTests.class);
        event.register(ConditionCompositionGameTests.class);
        event.register(StackingPolicyGameTests.class);
        event.register(ResourceAbilityGameTests.class);
        event.register(ShotPipelineStressGameTests.class);
        event.register(HitscanBenchmarkGameTests.class);
        event.register(SculkVibrationGameTests.class);
    }

    /**
     * Feeds one pierce, one wallbang and the same ricochet event twice through CombatRuleHandler,
     * then reads the permanent counter each rule adds to. Expected values: pierces 1, because the
     * original hit is an entity. wallbangs 1, because the 1.0 passed to the wallbang event lies
     * inside 0.5–1.5. bounces 2, because block_bounce matches both ricochets. ricochet_pairs 1,
     * because the 20-tick window holds 1 ricochet on the first call and 2 on the second, and only
     * the second reaches minCount 2. wrong_mode 0, because no event uses entity_chain mode.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 100)
    public static void continuationEventsDriveRulesAndConditions(@NotNull GameTestHelper helper) {
        var player = helper.m_177368_();
        var gun = testGun(helper, CONTINUATION_TEST_GUN);
        player.m_150109_().m_6836_(0, gun);
        // Must equal the ownerName given to parsedRules below, because the permanent variables are
        // stored and read under that owner string.
        var owner = "pointblankevents:gametest_continuation_events";
        PBEventCombatRules.register(gun.m_41720_(), parsedRules("""
                {
                  "combatRules": [
                    {
                      "id": "entity_pierce",
                      "trigger": "pierce",
                      "conditions": {"originalHitType": "entity"},
                      "effects": {
                        "variables": {
                          "pierces": {"scope": "permanent", "operation": "add", "value": 1}
                        }
                      }
                    },
                    {
                      "id": "deep_wallbang",
                      "trigger": "wallbang",
                      "conditions": {
                        "minPenetrationDistance": 0.5,
                        "maxPenetrationDistance": 1.5
                      },
                      "effects": {
                        "variables": {
                          "wallbangs": {"scope": "permanent", "operation": "add", "value": 1}
                        }
                      }
                    },
                    {
                      "id": "block_bounce",
                      "trigger": "ricochet",
                      "conditions": {
                        "ricochetMode": "block_bounce",
                        "originalHitType": "block"
                      },
                      "effects": {
                        "variables": {
                          "bounces": {"scope": "permanent", "operation": "add", "value": 1}
                        }
                      }
                    },
                    {
                      "id": "two_ricochets",
                      "trigger": "ricochet",
                      "conditions": {
                        "eventWindow": {
                          "event": "ricochet",
                          "withinTicks": 20,
                          "minCount": 2
                        }
                      },
                      "effects": {
                        "variables": {
                          "ricochet_pairs": {"scope": "permanent", "operation": "add", "value": 1}
                        }
                      }
                    },
                    {
                      "id": "wrong_mode",
                      "trigger": "ricochet",
                      "conditions": {"ricochetMode": "entity_chain"},
                      "effects": {
                        "variables": {
                          "wrong_mode": {"scope": "permanent", "operation": "add", "value": 1}
                        }
                      }
                    }
                  ]
                }
                """, "pointblankevents:gametest_continuation_events"));

        // The same EntityHitResult is passed in both hit positions of the pierce event. This is
        // what makes the originalHitType entity condition see an entity.
        var target = helper.m_177176_(EntityType.f_20501_, new BlockPos(2, 2, 2));
        var entityHit = new EntityHitResult(target);
        // The block hit sits one unit along x from the player position vector. Its BlockPos is
        // derived from that same vector, so the hit location and block position agree.
        var blockLocation = player.m_146892_().m_82520_(1.0D, 0.0D, 0.0D);
        var blockHit = new BlockHitResult(
                blockLocation,
                Direction.UP,
                BlockPos.m_274446_(blockLocation),
                false);

        // No rule needs tick timing here, so the handler is called directly instead of waiting for
        // real projectile events.
        CombatRuleHandler.onPierce(new GunPierceEvent(
                player,
                gun,
                0,
                1,
                entityHit,
                entityHit,
                20.0D,
                new Vec3(1.0D, 0.0D, 0.0D)));
        CombatRuleHandler.onWallbang(new GunWallbangEvent(
                player,
                gun,
                0,
                2,
                blockHit,
                blockLocation,
                1.0D,
                blockHit,
                20.0D,
                new Vec3(1.0D, 0.0D, 0.0D)));

        // One event object, reused below, so both ricochet passes carry identical mode, hit and
        // original-hit data. Only the count in the rolling window differs between them.
        var ricochet = new GunRicochetEvent(
                player,
                gun,
                0,
                3,
                blockHit,
                GunRicochetEvent.Mode.BLOCK_BOUNCE,
                blockHit,
                20.0D,
                new Vec3(1.0D, 0.0D, 0.0D));
        CombatRuleHandler.onRicochet(ricochet);
        // The second call is the one that brings the ricochet window to 2, the minCount needed by
        // two_ricochets. It is also the second match for block_bounce.
        CombatRuleHandler.onRicochet(ricochet);

        helper.m_246336_(
                CombatStateService.permanentValue(gun, owner, "pierces") == 1.0D,
                "Pierce trigger or original entity condition did not match");
        helper.m_246336_(
                CombatStateService.permanentValue(gun, owner, "wallbangs") == 1.0D,
                "Wallbang penetration-distance conditions did not match");
        helper.m_246336_(
                CombatStateService.permanentValue(gun, owner, "bounces") == 2.0D,
                "Block-bounce ricochet mode did not match both events");
        // Passing requires the window count to include the event being handled. Excluding it would
        // leave the second ricochet seeing only one prior event.
        helper.m_246336_(
                CombatStateService.permanentValue(gun, owner, "ricochet_pairs") == 1.0D,
                "Ricochet rolling event window did not include the current event");
        // Guards against the mode condition being ignored: a rule with only a ricochetMode
        // condition would otherwise fire on both block-bounce events.
        helper.m_246336_(
                CombatStateService.permanentValue(gun, owner, "wrong_mode") == 0.0D,
                "Ricochet mode condition matched the wrong mode");
        helper.m_177412_();
    }

    /**
     * Two mock players hold stacks of the same gun id, and the rules are registered on that gun's
     * item. One final-damage call therefore exercises both the damaged rule on the victim's stack
     * and the damage_resolved rule on the shooter's stack. Numbers: raw 10 and pre-mitigation 8
     * are recorded, and the final event amount 5 is post-mitigation. Mitigated is 8 − 5 = 3. With
     * the victim at 4 health, overkill is 5 − 4 = 1 and projected health is 0, fraction 0. These
     * hit the exact min/max bounds written in incoming_damage.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 100)
    public static void damageTriggersExposeFinalResolutionContext(@NotNull GameTestHelper helper) {
        var shooter = helper.m_177368_();
        var victim = helper.m_177368_();
        var shooterGun = testGun(helper, DAMAGE_CONTEXT_TEST_GUN);
        var victimGun = testGun(helper, DAMAGE_CONTEXT_TEST_GUN);
        shooter.m_150109_().m_6836_(0, shooterGun);
        victim.m_150109_().m_6836_(0, victimGun);
        // The 4.0 set here is the health the final 5 damage is measured against. It yields
        // overkill 1 and projected health 0 in the checks below.
        victim.m_21153_(4.0F);
        // Owner string shared by both rules; the permanent values are read back from each stack
        // under it.
        var owner = "pointblankevents:gametest_damage_context";
        PBEventCombatRules.register(shooterGun.m_41720_(), parsedRules("""
                {
                  "combatRules": [
                    {
                      "id": "incoming_damage",
                      "trigger": "damaged",
                      "conditions": {
                        "targetTypes": "minecraft:player",
                        "damageTypes": "minecraft:player_attack",
                        "minRawDamage": 10,
                        "maxRawDamage": 10,
                        "minPreMitigationDamage": 8,
                        "maxPreMitigationDamage": 8,
                        "minPostMitigationDamage": 5,
                        "maxPostMitigationDamage": 5,
                        "minMitigatedDamage": 3,
                        "maxMitigatedDamage": 3,
                        "minOverkillDamage": 1,
                        "maxOverkillDamage": 1,
                        "maxProjectedHealth": 0,
                        "maxProjectedHealthFraction": 0
                      },
                      "effects": {
                        "variables": {
                          "incoming_post": {
                            "scope": "permanent",
                            "operation": "set",
                            "value": "post_mitigation_damage"
                          }
                        }
                      }
                    },
                    {
                      "id": "outgoing_resolution",
                      "trigger": "damage_resolved",
                      "conditions": {
                        "targetTypes": "minecraft:player",
                        "minOverkillDamage": 1
                      },
                      "effects": {
                        "variables": {
                          "raw": {"scope": "permanent", "operation": "set", "value": "raw_damage"},
                          "pre": {"scope": "permanent", "operation": "set", "value": "pre_mitigation_damage"},
                          "post": {"scope": "permanent", "operation": "set", "value": "post_mitigation_damage"},
                          "mitigated": {"scope": "permanent", "operation": "set", "value": "mitigated_damage"},
                          "overkill": {"scope": "permanent", "operation": "set", "value": "overkill_damage"},
                          "projected": {"scope": "permanent", "operation": "set", "value": "projected_health"},
                          "projected_fraction": {
                            "scope": "permanent",
                            "operation": "set",
                            "value": "projected_health_fraction"
                          }
                        }
                      }
                    }
                  ]
                }
                """, "pointblankevents:gametest_damage_context"));

        // One source object feeds both the recorded context and the final damage event, so the
        // handler can tie them to the same attack.
        var source = shooter.m_269291_().m_269075_(shooter);
        // Recorded before onFinalDamage so the handler can find raw 10 and pre-mitigation 8 for
        // this victim. The final amount comes from the LivingDamageEvent instead.
        CombatRuleHandler.recordGunDamageContext(
                victim,
                source,
                10.0D,
                8.0D,
                6.0D,
                false,
                HitRegion.TORSO);
        // The 5.0 in the event is the post-mitigation amount. The shooter and shooterGun passed
        // alongside identify the attacking stack for the damage_resolved rule.
        CombatRuleHandler.onFinalDamage(
                new LivingDamageEvent(victim, source, 5.0F),
                shooter,
                shooterGun);

        // incoming_post is set on the victim's own stack, not the shooter's. This shows the
        // damaged trigger runs against the defender's gun.
        helper.m_246336_(
                CombatStateService.permanentValue(victimGun, owner, "incoming_post") == 5.0D,
                "Damaged trigger did not expose the final incoming damage or attacker context");
        helper.m_246336_(
                CombatStateService.permanentValue(shooterGun, owner, "raw") == 10.0D,
                "Resolved damage did not expose raw damage");
        helper.m_246336_(
                CombatStateService.permanentValue(shooterGun, owner, "pre") == 8.0D,
                "Resolved damage did not expose pre-mitigation damage");
        helper.m_246336_(
                CombatStateService.permanentValue(shooterGun, owner, "post") == 5.0D,
                "Resolved damage did not expose post-mitigation damage");
        helper.m_246336_(
                CombatStateService.permanentValue(shooterGun, owner, "mitigated") == 3.0D,
                "Resolved damage did not expose mitigated damage");
        // Overkill 1 also satisfies minOverkillDamage 1 in outgoing_resolution; without it, none
        // of the shooter-side values below would be set.
        helper.m_246336_(
                CombatStateService.permanentValue(shooterGun, owner, "overkill") == 1.0D,
                "Resolved damage did not expose overkill damage");
        helper.m_246336_(
                CombatStateService.permanentValue(shooterGun, owner, "projected") == 0.0D,
                "Resolved damage did not expose projected health");
        helper.m_246336_(
                CombatStateService.permanentValue(shooterGun, owner, "projected_fraction") == 0.0D,
                "Resolved damage did not expose projected health fraction");
        helper.m_177412_();
    }

    /**
     * Parses one passive rule carrying sixteen rule-breaker keys and checks that none was silently
     * dropped. Each key maps to one accessor on the parsed ruleBreakers block. Map-shaped keys are
     * checked for content: rewriteHitRegion legs→torso must appear as a LEGS→TORSO entry.
     * List-shaped keys are checked by size: convertAttributes and consumeStatus must each give a
     * one-element list.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 80)
    public static void parsesRuleBreakerFirstPass(@NotNull GameTestHelper helper) {
        var rules = parsedRules("""
                {
                  "combatRules": [{
                    "id": "rule_breaker_first_pass",
                    "trigger": "passive",
                    "effects": {
                      "ruleBreakers": {
                        "overflowCrit": {"maxTiers": 4},
                        "convertAttributes": [{
                          "source": "minecraft:generic.luck",
                          "target": "pointblankevents:bullet_damage_flat",
                          "ratio": 0.5
                        }],
                        "snapshotMagazine": ["minecraft:generic.luck"],
                        "overkillCarry": {"fraction": 0.5},
                        "rewriteHitRegion": {"legs": "torso"},
                        "bankMitigatedDamage": {"bankFraction": 0.5},
                        "healthFundedAmmo": {"cost": 2.0},
                        "pierceInvulnerabilityFrames": "per_shot",
                        "damageSourceOverride": "minecraft:magic",
                        "postMitigationClamp": {"min": 1.0, "max": 40.0},
                        "executeThreshold": {"healthFraction": 0.1},
                        "consumeStatus": {"effect": "minecraft:poison", "flatDamage": 2.0},
                        "delayedDamage": {"fraction": 0.25, "delayTicks": 20},
                        "deathBurst": {"maxHealthFraction": 0.1, "radius": 4.0},
                        "damageLink": {"fraction": 0.25, "durationTicks": 100},
                        "overhealConversion": {"target": "absorption", "ratio": 1.0, "cap": 10.0}
                      }
                    }
                  }]
                }
                """, "pointblankevents:gametest_rule_breakers");
        // A rule rejected during parsing would leave this list empty, so the size check comes
        // before any get(0).
        helper.m_246336_(rules.size() == 1, "Rule-breaker declaration did not parse");
        var effects = rules.get(0).effect().ruleBreakers();
        // isEmpty is checked separately from the field checks so a wholly empty block is reported
        // with its own message.
        helper.m_246336_(!effects.isEmpty(), "Parsed rule-breaker block was empty");
        // One combined condition for all sixteen keys. The failure message therefore cannot say
        // which key was lost; split the condition to locate a failure.
        helper.m_246336_(
                effects.overflowCrit() != null
                        && effects.attributeConversions().size() == 1
                        && effects.snapshotMagazine() != null
                        && effects.overkillCarry() != null
                        && effects.hitRegionRewrites().get(HitRegion.LEGS) == HitRegion.TORSO
                        && effects.damageBank() != null
                        && effects.healthFundedAmmo() != null
                        && effects.iFramePiercing() != null
                        && effects.damageSourceOverride() != null
                        && effects.damageClamp() != null
                        && effects.executeThreshold() != null
                        && effects.statusConsumers().size() == 1
                        && effects.delayedDamage() != null
                        && effects.deathBurst() != null
                        && effects.damageLink() != null
                        && effects.overhealConversion() != null,
                "One or more first-pass rule breakers were dropped");
        helper.m_177412_();
    }

    /**
     * Covers hit-region classification from datapack profiles, the leg and torso reduction
     * attributes, profile damage multipliers, rejection of an invalid bonus, typed hit/kill event
     * factories, and hitRegion rule conditions. Each profile swap is wrapped in try/finally that
     * puts back the overrides captured at the start. This keeps later steps and other tests
     * running against the original profiles even when a check throws.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 80)
    public static void hitRegionsRespectMappingsAndDamageReduction(@NotNull GameTestHelper helper) {
        // Creation can yield null, so the test reports the problem and returns before touching the
        // entity.
        var target = EntityType.f_20501_.m_20615_(helper.m_177100_());
        helper.m_246336_(target != null, "Could not create hit-region test entity");
        if (target == null) {
            helper.m_177284_("Could not create hit-region test entity");
            return;
        }
        // Places the entity at the centre of relative block (1, 2, 1), converted to absolute
        // coordinates. The bounding box is read only after this, so the hit points below match the
        // placed entity.
        target.m_20219_(Vec3.m_82512_(helper.m_177449_(new BlockPos(1, 2, 1))));
        var bounds = target.m_20191_();
        // Lower impact point at 10% of the box height above its bottom, centred on x and z.
        var lowerHit = new Vec3(
                bounds.m_82399_().f_82479_,
                bounds.f_82289_ + bounds.m_82376_() * 0.10D,
                bounds.m_82399_().f_82481_);
        // Middle impact point at 35% of the box height. Against a 25% leg boundary it falls in the
        // torso band, while the 10% point falls in the legs.
        var middleHit = new Vec3(
                bounds.m_82399_().f_82479_,
                bounds.f_82289_ + bounds.m_82376_() * 0.35D,
                bounds.m_82399_().f_82481_);
        var profileId = ResourceLocation.fromNamespaceAndPath("pointblankevents", "gametest/zombie");
        // Snapshot of the current datapack overrides. Every finally block below restores this same
        // snapshot.
        var previousProfiles = HitRegionRegistry.datapackOverrides();
        try {
            // Leg boundary 25%: the point at 10% height classifies as LEGS and the point at 35% as
            // TORSO.
            PBEventHitRegionProfiles.replace(Map.of(profileId, JsonParser.parseString("""
                    {
                      "targets": {"entities": "minecraft:zombie"},
                      "legBoundaryPercent": 25.0
                    }
                    """)));
            helper.m_246336_(
                    HitRegionClassifier.classify(target, lowerHit) == HitRegion.LEGS,
                    "Datapack leg boundary did not classify a lower hit as legs");
            helper.m_246336_(
                    HitRegionClassifier.classify(target, middleHit) == HitRegion.TORSO,
                    "Datapack leg boundary did not classify a higher hit as torso");

            // Same target written as an array, which must parse like the single-string form.
            // hasLegs false turns the 10% point, which was LEGS above, into TORSO.
            PBEventHitRegionProfiles.replace(Map.of(profileId, JsonParser.parseString("""
                    {
                      "targets": {"entities": ["minecraft:zombie"]},
                      "hasLegs": false
                    }
                    """)));
            helper.m_246336_(
                    HitRegionClassifier.classify(target, lowerHit) == HitRegion.TORSO,
                    "Legless datapack profile still produced a leg hit");
            // A null impact position yields UNKNOWN whatever the profile says.
            helper.m_246336_(
                    HitRegionClassifier.classify(target, null) == HitRegion.UNKNOWN,
                    "Missing impact position did not produce UNKNOWN");
        } finally {
            HitRegionRegistry.replaceDatapackOverrides(previousProfiles);
        }

        // Both reduction attributes must exist on an ordinary living entity. If either is null,
        // the test stops before setting values.
        var legs = target.m_21051_(PBEventAttributes.LEGS_BULLET_REDUCTION.get());
        var torso = target.m_21051_(PBEventAttributes.TORSO_BULLET_REDUCTION.get());
        helper.m_246336_(
                legs != null && torso != null,
                "Hit-region reduction attributes were not added to living entities");
        if (legs == null || torso == null) {
            helper.m_177284_("Hit-region reduction attributes were not added to living entities");
            return;
        }
        // Base 0.20 on both attributes, meaning 20% less damage in the expected values below.
        legs.m_22100_(0.20D);
        torso.m_22100_(0.20D);
        // Legs: 10 × (1 − 0.20) = 8, then × the configured leg multiplier. Torso: 10 × 0.80 = 8,
        // with no config factor in its expected value.
        var legDamage = GunDamageService.applyHitRegionDamage(target, 10.0F, HitRegion.LEGS);
        var torsoDamage = GunDamageService.applyHitRegionDamage(target, 10.0F, HitRegion.TORSO);
        var expectedLegDamage = (float) (8.0D * PBEventsConfig.legDamageMultiplier());
        helper.m_246336_(
                Math.abs(legDamage - expectedLegDamage) < 1.0e-4F,
                "Leg damage did not combine the config multiplier and reduction attribute");
        helper.m_246336_(
                Math.abs(torsoDamage - 8.0F) < 1.0e-4F,
                "Torso reduction attribute did not reduce torso damage");

        try {
            // Profile damage on top of the 0.20 reductions still set from above. Legs: 10 × 0.8 ×
            // 0.5 = 4. Torso with bonusPercent 25: 10 × 0.8 × 1.25 = 10. Unknown with multiplier
            // 0.9: 10 × 0.9 = 9, with no reduction in the expectation. Head is not listed, so it
            // keeps 10 × the configured head multiplier.
            PBEventHitRegionProfiles.replace(Map.of(profileId, JsonParser.parseString("""
                    {
                      "targets": {
                        "entities": ["minecraft:zombie"]
                      },
                      "legBoundaryPercent": 25.0,
                      "damage": {
                        "legs": 0.5,
                        "torso": {"bonusPercent": 25.0},
                        "unknown": {"multiplier": 0.9}
                      }
                    }
                    """)));
            // Confirms the profile was stored for this entity type before the numeric checks rely
            // on it.
            helper.m_246336_(
                    HitRegionRegistry.getOverride(EntityType.f_20501_).isPresent(),
                    "Registry did not retain the parsed datapack profile");
            // A damage-only change must not lose the geometry: legBoundaryPercent 25 is still
            // present, so the 35% point stays TORSO.
            helper.m_246336_(
                    HitRegionClassifier.classify(target, middleHit) == HitRegion.TORSO,
                    "Profile leg geometry did not affect classification");
            helper.m_246336_(
                    Math.abs(GunDamageService.applyHitRegionDamage(target, 10.0F, HitRegion.LEGS)
                            - 4.0F) < 1.0e-4F,
                    "Explicit leg multiplier did not compose with leg reduction");
            helper.m_246336_(
                    Math.abs(GunDamageService.applyHitRegionDamage(target, 10.0F, HitRegion.TORSO)
                            - 10.0F) < 1.0e-4F,
                    "Torso percentage bonus did not compose with torso reduction");
            helper.m_246336_(
                    Math.abs(GunDamageService.applyHitRegionDamage(target, 10.0F, HitRegion.UNKNOWN)
                            - 9.0F) < 1.0e-4F,
                    "Unknown-region multiplier override was not applied");
            var expectedHeadDamage = (float) (10.0D * PBEventsConfig.headDamageMultiplier());
            helper.m_246336_(
                    Math.abs(GunDamageService.applyHitRegionDamage(target, 10.0F, HitRegion.HEAD)
                            - expectedHeadDamage) < 1.0e-4F,
                    "Unspecified head multiplier did not inherit its config value");
        } finally {
            HitRegionRegistry.replaceDatapackOverrides(previousProfiles);
        }

        try {
            // bonusPercent −100.01 would scale damage by 1 − 1.0001, below zero. The check expects
            // the whole profile to be refused, leaving no override for the entity type.
            PBEventHitRegionProfiles.replace(Map.of(profileId, JsonParser.parseString("""
                    {
                      "targets": {"entities": "minecraft:zombie"},
                      "damage": {"legs": {"bonusPercent": -100.01}}
                    }
                    """)));
            helper.m_246336_(
                    !HitRegionRegistry.hasOverride(EntityType.f_20501_),
                    "Invalid datapack damage bonus was loaded");
        } finally {
            HitRegionRegistry.replaceDatapackOverrides(previousProfiles);
        }

        // Fresh player, source and plain item for the factory checks. The factories pick their
        // event subtype from the HitRegion argument alone.
        var eventPlayer = helper.m_177368_();
        var source = eventPlayer.m_269291_().m_269075_(eventPlayer);
        var eventGun = new ItemStack(Items.f_42398_);
        var torsoEvent = GunDamageService.createHitEvent(
                eventPlayer,
                target,
                eventGun,
                source,
                10.0F,
                middleHit,
                4.0D,
                1,
                false,
                HitRegion.TORSO);
        // A null is passed where the hit event above takes an impact point. With HitRegion.UNKNOWN
        // the factory must still return the Unknown kill subtype.
        var unknownKill = GunDamageService.createKillEvent(
                eventPlayer,
                target,
                eventGun,
                source,
                null,
                4.0D,
                1,
                false,
                HitRegion.UNKNOWN);
        helper.m_246336_(
                torsoEvent instanceof GunHitEvent.Torsoshot,
                "Torso factory result did not use the matching typed hit event");
        helper.m_246336_(
                unknownKill instanceof GunKillEvent.Unknown,
                "Unknown factory result did not use the matching typed kill event");

        // Three rules: a torsoshot trigger and two kill rules filtered by hitRegion legs and
        // unknown.
        var regionRules = parsedRules("""
                {
                  "combatRules": [
                    {
                      "id": "torso_trigger",
                      "trigger": "torsoshot",
                      "effects": {"damageMultiplier": 1.1}
                    },
                    {
                      "id": "leg_kill",
                      "trigger": "kill",
                      "conditions": {"hitRegion": "legs"},
                      "effects": {"restoreAmmo": 1}
                    },
                    {
                      "id": "unknown_kill",
                      "trigger": "kill",
                      "conditions": {"hitRegion": "unknown"},
                      "effects": {"restoreAmmo": 1}
                    }
                  ]
                }
                """, "pointblankevents:gametest_hit_regions");
        helper.m_246336_(
                regionRules.size() == 3
                        && regionRules.get(0).trigger() == PBEventCombatRules.Trigger.TORSOSHOT,
                "Torso-shot trigger did not parse");
        // Fixed evaluation context with no hit region set; withHitRegion derives copies that
        // differ only in region. The final check relies on this base copy having no region at all.
        var baseEvaluation = new PBEventCombatRules.Evaluation(
                false,
                false,
                0L,
                -1,
                -1,
                -1,
                -1,
                0L,
                -1,
                4.0D,
                false,
                false,
                true,
                false,
                0);
        helper.m_246336_(
                regionRules.get(1).conditions().matches(
                        baseEvaluation.withHitRegion(HitRegion.LEGS)),
                "Leg hitRegion condition did not match a leg kill");
        helper.m_246336_(
                !regionRules.get(1).conditions().matches(
                        baseEvaluation.withHitRegion(HitRegion.TORSO)),
                "Leg hitRegion condition incorrectly matched a torso kill");
        helper.m_246336_(
                regionRules.get(2).conditions().matches(
                        baseEvaluation.withHitRegion(HitRegion.UNKNOWN)),
                "Unknown hitRegion condition did not match an unclassified kill");
        // An evaluation with no hit-region context must not match hitRegion unknown. So "no region
        // recorded" and UNKNOWN are kept distinct.
        helper.m_246336_(
                !regionRules.get(2).conditions().matches(baseEvaluation),
                "Unknown hitRegion condition incorrectly matched an event with no hit-region context");
        helper.m_177412_();
    }

    /**
     * Runs once before the PROFILE_BATCH tests. It starts the profiler only when the spark mod is
     * loaded and does nothing otherwise.
     */
    @BeforeBatch(m_177037_ = PROFILE_BATCH)
    public static void startProfiler(@NotNull ServerLevel level) {
        if (ModList.get().isLoaded("spark")) {
            runCommand(level, "spark profiler start");
        }
    }

    /**
     * repeatRule lets the last round be reused for 8 uses, but only when exactly 1 round is loaded
     * before the shot. Trace: ammo stays 1 through uses 1–7 (consumed 0 each), and use 8 consumes
     * it, leaving 0. The second half checks that starting a magazine gives a new identity and that
     * counters stay per magazine.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = PROFILE_BATCH, m_177042_ = 80)
    public static void repeatedFinalRoundAndMagazineState(@NotNull GameTestHelper helper) {
        var player = helper.m_177368_();
        var gun = testGun(helper);
        player.m_150109_().m_6836_(0, gun);
        PBEventCombatRules.register(gun.m_41720_(), repeatRule());

        var ammo = 1;
        // ammo is fed back each use, so the minAmmoBeforeShot/maxAmmoBeforeShot bounds of 1 keep
        // matching until the round is finally consumed.
        for (var use = 1; use <= 8; use++) {
            var consumed = CombatRuleHandler.resolveAmmoConsumption(player, gun, null, ammo, 1);
            if (use < 8) {
                helper.m_246336_(consumed == 0, "Final round was consumed before use eight");
            } else {
                helper.m_246336_(consumed == 1, "Use eight did not consume the final round");
            }
            ammo -= consumed;
        }
        helper.m_246336_(ammo == 0, "Repeated final round did not finish empty");

        // The first magazine gets headshots 3. startMagazine one tick later must hand back a
        // different identity, with the old counter still readable at 3 and the new one at 0.
        var first = CombatStateService.currentMagazine(gun, player.m_9236_().m_46467_());
        CombatStateService.incrementMagazine(gun, first, "headshots", 3.0D);
        var second = CombatStateService.startMagazine(gun, player.m_9236_().m_46467_() + 1L);
        helper.m_246336_(first != second, "Reload did not rotate the magazine identity");
        helper.m_246336_(
                CombatStateService.magazineValue(gun, first, "headshots") == 3.0D,
                "Previous magazine counters were not retained");
        helper.m_246336_(
                CombatStateService.magazineValue(gun, second, "headshots") == 0.0D,
                "New magazine inherited the previous magazine counters");
        helper.m_177412_();
    }

    /**
     * Permanent variables live on the host stack passed to mutate, not on the gun passed beside
     * it. Reads of missing state must not create NBT. Two raw repeat keys that differ only by '/'
     * versus '_' must stay separate after being turned into NBT keys.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = PROFILE_BATCH, m_177042_ = 80)
    public static void permanentStateStaysOnHost(@NotNull GameTestHelper helper) {
        var host = new ItemStack(Items.f_151049_);
        var gun = testGun(helper);
        // A missing owner and variable read as 0.0 instead of failing.
        helper.m_246336_(
                CombatStateService.permanentValue(host, "pointblankevents:missing", "missing") == 0.0D,
                "Reading absent permanent state returned a value");
        // Reading must not create a tag, so empty items stay free of NBT until something is
        // written.
        helper.m_246336_(!host.m_41782_(), "Reading absent permanent state created item NBT");
        // MAX keeps the larger of the stored value and the value supplied to mutate.
        var mutation = new PBEventCombatRules.VariableMutation(
                new PBEventCombatRules.VariableRef(
                        PBEventCombatRules.VariableScope.PERMANENT,
                        "largest_kill"),
                PBEventCombatRules.VariableOperation.MAX,
                Expression.ZERO);
        // Applied with 40 then 20. MAX keeps 40, so a smaller later kill never lowers the record.
        CombatStateService.mutate(
                host,
                gun,
                1L,
                "pointblankevents:headhunter",
                mutation,
                40.0D);
        CombatStateService.mutate(
                host,
                gun,
                1L,
                "pointblankevents:headhunter",
                mutation,
                20.0D);
        helper.m_246336_(
                CombatStateService.permanentValue(
                        host,
                        "pointblankevents:headhunter",
                        "largest_kill") == 40.0D,
                "Permanent max variable regressed to a smaller kill");
        // The same owner and variable on the gun must still read 0, proving the write went only to
        // the host.
        helper.m_246336_(
                CombatStateService.permanentValue(
                        gun,
                        "pointblankevents:headhunter",
                        "largest_kill") == 0.0D,
                "Host state leaked onto the gun");
        // Each key starts at 1 on its first use. If both keys encoded to the same NBT key, the
        // second call would return 2.
        var magazine = CombatStateService.currentMagazine(gun, gameTime(helper));
        helper.m_246336_(
                CombatStateService.nextRepeatUse(gun, magazine, "trait:a/b") == 1,
                "First raw repeat key did not start at one");
        helper.m_246336_(
                CombatStateService.nextRepeatUse(gun, magazine, "trait:a_b") == 1,
                "Distinct repeat keys collided after NBT encoding");
        helper.m_177412_();
    }

    /**
     * CombatRuleService.collect must return only rules whose trigger matches, and re-registering a
     * gun's rules must discard the cached per-trigger lists. The chance checks trace the percent
     * form: 20% gives 0.20 at luck 0. At luck 10, 10 × 2.5% adds 0.25 for 0.45, which stays under
     * max 0.75.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = PROFILE_BATCH, m_177042_ = 100)
    public static void bakedRulesInvalidateAndFilterByTrigger(@NotNull GameTestHelper helper) {
        var player = helper.m_177368_();
        var gun = testGun(helper, CACHE_TEST_GUN);
        player.m_150109_().m_6836_(0, gun);
        var initial = parsedRules("""
                {
                  "combatRules": [
                    {
                      "id": "gametest_hit_only",
                      "trigger": "hit",
                      "conditions": {"minStacks": 3},
                      "effects": {"damageMultiplier": 1.1}
                    },
                    {
                      "id": "gametest_kill_chance",
                      "trigger": "kill",
                      "chance": {"percent": 20, "luckPercent": 2.5, "max": 0.75},
                      "effects": {"restoreAmmo": 1}
                    }
                  ]
                }
                """, "pointblankevents:gametest_baked_initial");
        PBEventCombatRules.register(gun.m_41720_(), initial);

        // Collection for HIT must contain only HIT rules, even though the registered list also
        // holds a KILL rule.
        var hit = CombatRuleService.collect(player, gun, PBEventCombatRules.Trigger.HIT);
        helper.m_246336_(
                hit.stream().allMatch(bound ->
                        bound.rule().trigger() == PBEventCombatRules.Trigger.HIT),
                "Trigger-baked collection leaked another trigger");
        helper.m_246336_(hasRule(hit, "gametest_hit_only"), "Trigger-baked collection lost the hit rule");
        var hitRule = initial.stream()
                .filter(rule -> rule.id().equals("gametest_hit_only"))
                .findFirst()
                .orElseThrow();
        // minStacks 3 has to raise the rule's maxStacks to at least 3, or the stack count could
        // never reach the threshold.
        helper.m_246336_(
                hitRule.conditions().minStacks() == 3
                        && hitRule.effect().maxStacks() >= 3,
                "Stack threshold did not raise the rule's tracking capacity");
        var chanceRule = initial.stream()
                .filter(rule -> rule.id().equals("gametest_kill_chance"))
                .findFirst()
                .orElseThrow();
        // With luck 0 only the base percent applies, so 20 resolves to 0.20.
        helper.m_246336_(
                Math.abs(chanceRule.chance().resolve(0.0D) - 0.20D) < 1.0e-6D,
                "Percentage chance alias resolved incorrectly");
        helper.m_246336_(
                Math.abs(chanceRule.chance().resolve(10.0D) - 0.45D) < 1.0e-6D,
                "Luck percentage scaling resolved incorrectly");

        // Registering new inline rules must invalidate the baked per-trigger rules.
        PBEventCombatRules.register(gun.m_41720_(), parsedRules("""
                {
                  "combatRules": [
                    {
                      "id": "gametest_replacement",
                      "trigger": "ammo_consume",
                      "effects": {"repeatRound": {"uses": 2}}
                    }
                  ]
                }
                """, "pointblankevents:gametest_baked_replacement"));
        // After replacement the old hit rule must be gone from the HIT list. A stale cached list
        // would still return it.
        helper.m_246336_(
                !hasRule(CombatRuleService.collect(player, gun, PBEventCombatRules.Trigger.HIT), "gametest_hit_only"),
                "Inline rule generation did not invalidate the baked hit rules");
        helper.m_246336_(
                hasRule(
                        CombatRuleService.collect(player, gun, PBEventCombatRules.Trigger.AMMO_CONSUME),
                        "gametest_replacement"),
                "Inline rule generation did not expose the replacement rule");
        helper.m_177412_();
    }

    /**
     * Pure evaluation with no world state: player conditions are matched against a hand-built
     * PlayerSnapshot. The snapshot matches the low_health_passive rule, and a copy that differs
     * only in the HIT timer must fail. The two edge triggers are checked only for parsing here;
     * passiveAttributeFollowsConditionLifetime runs them.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 100)
    public static void passiveSchemaMatchesPlayerStateAndTimers(@NotNull GameTestHelper helper) {
        var rules = parsedRules("""
                {
                  "combatRules": [
                    {
                      "id": "low_health_passive",
                      "trigger": "passive",
                      "cooldownTicks": 40,
                      "conditions": {
                        "minHealthFraction": 0.20,
                        "maxHealthFraction": 0.50,
                        "includeAbsorption": true,
                        "crouching": true,
                        "sprinting": false,
                        "airborne": false,
                        "moving": true,
                        "minMovingTicks": 3,
                        "minAmmoFraction": 0.10,
                        "maxAmmoFraction": 0.50,
                        "fullMagazine": false,
                        "emptyMagazine": false,
                        "minHeldTicks": 20,
                        "minContinuousFireTicks": 4,
                        "maxTicksSinceHit": 10
                      },
                      "effects": {
                        "attributes": {
                          "pointblankevents:bullet_damage": {
                            "amount": 0.20,
                            "operation": "multiply_total"
                          }
                        }
                      }
                    },
                    {
                      "id": "entered",
                      "trigger": "condition_enter",
                      "conditions": {"crouching": true},
                      "effects": {"restoreAmmo": 1}
                    },
                    {
                      "id": "exited",
                      "trigger": "condition_exit",
                      "conditions": {"crouching": true},
                      "effects": {"restoreAmmo": 1}
                    }
                  ]
                }
                """, "pointblankevents:gametest_passive_schema");
        helper.m_246336_(rules.size() == 3, "Passive lifecycle rules did not parse");
        var passive = rules.get(0);
        helper.m_246336_(
                passive.trigger() == PBEventCombatRules.Trigger.PASSIVE
                        && passive.cooldownTicks() == 40,
                "Passive trigger or cooldown did not parse");
        helper.m_246336_(
                rules.get(1).trigger() == PBEventCombatRules.Trigger.CONDITION_ENTER
                        && rules.get(2).trigger() == PBEventCombatRules.Trigger.CONDITION_EXIT,
                "Condition edge triggers did not parse");
        // The HIT timer at 6 ticks lies within maxTicksSinceHit 10.
        var timers = new EnumMap<PBEventCombatRules.TimerSignal, Long>(
                PBEventCombatRules.TimerSignal.class);
        timers.put(PBEventCombatRules.TimerSignal.HIT, 6L);
        // The snapshot fields are set to satisfy every condition of low_health_passive. staleHit
        // below repeats them exactly so that only the timer changes.
        var snapshot = new PBEventCombatRules.PlayerSnapshot(
                true,
                0.15D,
                0.30D,
                true,
                false,
                false,
                true,
                5L,
                0L,
                0L,
                0.25D,
                false,
                false,
                null,
                null,
                30L,
                8L,
                0L,
                timers,
                List.of());
        // Same fifteen-argument base used elsewhere; withPlayer attaches the snapshot that the
        // player conditions read.
        var evaluation = new PBEventCombatRules.Evaluation(
                false,
                false,
                0L,
                -1,
                -1,
                -1,
                -1,
                0L,
                -1,
                -1.0D,
                false,
                false,
                false,
                false,
                0).withPlayer(snapshot);
        helper.m_246336_(
                passive.conditions().matches(evaluation),
                "Matching passive player snapshot was rejected");
        // Identical to snapshot except HIT at 11 ticks, one past maxTicksSinceHit 10, so the rule
        // must reject it.
        var staleHit = new PBEventCombatRules.PlayerSnapshot(
                true,
                0.15D,
                0.30D,
                true,
                false,
                false,
                true,
                5L,
                0L,
                0L,
                0.25D,
                false,
                false,
                null,
                null,
                30L,
                8L,
                0L,
                Map.of(PBEventCombatRules.TimerSignal.HIT, 11L),
                List.of());
        helper.m_246336_(
                !passive.conditions().matches(evaluation.withPlayer(staleHit)),
                "Expired recent-hit timer still matched");
        helper.m_177412_();
    }

    /**
     * Four profiles layer hit-region effects: an all-targets default, a bucket profile for
     * #minecraft:raiders, an exact entity with an empty legs list, and an exact entity that sets
     * only damage. The checks show the bucket replaces the default, and an exact profile without
     * effects inherits its bucket. An explicit empty exact list clears effects. The bucket's
     * weakness entry traces scaling: post-mitigation 10 with damagePerStep 5 gives 2 steps. Chance
     * is 0.40 + 2 × 0.2 = 0.80, duration 80 + 2 × 20 = 120, and amplifier 0 + 2 × 1 = 2. Duration
     * and amplifier equal their caps.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 100)
    public static void universalHitRegionEffectsSupportGeneralBucketAndEntityOverrides(
            @NotNull GameTestHelper helper) {
        // Captured before replacing, and restored in finally even if a check throws part-way.
        var previousProfiles = HitRegionRegistry.datapackOverrides();
        try {
            PBEventHitRegionProfiles.replace(Map.of(
                    ResourceLocation.fromNamespaceAndPath(
                            "pointblankevents",
                            "gametest/default"),
                    JsonParser.parseString("""
                            {
                              "targets": {"all": true},
                              "effects": {
                                "legs": {
                                  "minecraft:slowness": {
                                    "chance": 1.0,
                                    "durationTicks": 60
                                  }
                                }
                              }
                            }
                            """),
                    ResourceLocation.fromNamespaceAndPath(
                            "pointblankevents",
                            "gametest/raider"),
                    JsonParser.parseString("""
                            {
                              "targets": {
                                "buckets": {
                                  "anyOf": "#minecraft:raiders"
                                }
                              },
                              "effects": {
                                "legs": [{
                                  "effect": "minecraft:weakness",
                                  "chance": {"percent": 40},
                                  "durationTicks": 80,
                                  "conditions": {
                                    "damage": {
                                      "stage": "post_mitigation",
                                      "min": 5,
                                      "max": 15
                                    },
                                    "damageTypes": {
                                      "allOf": "minecraft:player_attack",
                                      "noneOf": "#minecraft:bypasses_invulnerability"
                                    },
                                    "critical": true,
                                    "distance": {"min": 2, "max": 8},
                                    "targetHealthFraction": {"min": 0.5},
                                    "targetHealthAfterFraction": {"max": 0.75}
                                  },
                                  "damageScaling": {
                                    "stage": "post_mitigation",
                                    "damagePerStep": 5,
                                    "maxSteps": 3,
                                    "chancePerStep": 0.2,
                                    "durationTicksPerStep": 20,
                                    "amplifierPerStep": 1,
                                    "maxDurationTicks": 120,
                                    "maxAmplifier": 2
                                  }
                                }]
                              }
                            }
                            """),
                    ResourceLocation.fromNamespaceAndPath(
                            "pointblankevents",
                            "gametest/ravager"),
                    JsonParser.parseString("""
                            {
                              "targets": {"entities": "minecraft:ravager"},
                              "effects": {"legs": []}
                            }
                            """),
                    ResourceLocation.fromNamespaceAndPath(
                            "pointblankevents",
                            "gametest/evoker"),
                    JsonParser.parseString("""
                            {
                              "targets": {"entities": "minecraft:evoker"},
                              "damage": {"legs": 0.5}
                            }
                            """)));
            // Four lookups for the legs region, one per layering case; the variable names say
            // which case each entity type is expected to hit.
            var general = HitRegionRegistry.effects(EntityType.f_20524_, HitRegion.LEGS);
            var bucket = HitRegionRegistry.effects(EntityType.f_20513_, HitRegion.LEGS);
            // This entity's exact profile sets only damage, so its legs effects must equal the
            // bucket list unchanged.
            var inheritedBucket = HitRegionRegistry.effects(EntityType.f_20568_, HitRegion.LEGS);
            // This entity's exact profile gives "legs": [], which must override the bucket and
            // leave no effects.
            var exact = HitRegionRegistry.effects(EntityType.f_20518_, HitRegion.LEGS);
            helper.m_246336_(
                    general.size() == 1
                            && general.get(0).effectId().equals(
                            ResourceLocation.fromNamespaceAndPath("minecraft", "slowness"))
                            && general.get(0).chance() == 1.0D,
                    "All-target legshot effect did not resolve for an ordinary mob");
            helper.m_246336_(
                    bucket.size() == 1
                            && bucket.get(0).effectId().equals(
                            ResourceLocation.fromNamespaceAndPath("minecraft", "weakness"))
                            && Math.abs(bucket.get(0).chance() - 0.40D) < 1.0e-6D,
                    "Bucket profile did not replace the all-target legshot effects");
            var sourcePlayer = helper.m_177368_();
            var source = sourcePlayer.m_269291_().m_269075_(sourcePlayer);
            // Context in which the weakness entry's conditions all pass: critical true, a value of
            // 4 within distance 2–8, and 10 treated as post-mitigation damage within 5–15.
            var scaledContext = new HitRegionEffectContext(
                    source,
                    15.0D,
                    12.0D,
                    10.0D,
                    4.0D,
                    true,
                    20.0D,
                    20.0D);
            helper.m_246336_(
                    bucket.get(0).conditions().matches(scaledContext),
                    "Damage, damage-type, critical, distance, or health condition did not match");
            // Scaling uses post-mitigation 10: 10 / 5 = 2 steps, under maxSteps 3. That gives
            // chance 0.80, duration 120 (capped) and amplifier 2 (capped).
            var scaled = bucket.get(0).resolve(scaledContext);
            helper.m_246336_(
                    scaled.steps() == 2
                            && Math.abs(scaled.chance() - 0.80D) < 1.0e-6D
                            && scaled.durationTicks() == 120
                            && scaled.amplifier() == 2,
                    "Damage scaling did not adjust chance, duration, and amplifier");
            // The same context with post-mitigation 4 falls under the damage min of 5, so the
            // conditions must fail.
            helper.m_246336_(
                    !bucket.get(0).conditions().matches(scaledContext.withPostMitigationDamage(4.0D)),
                    "Minimum post-mitigation damage condition accepted too little damage");
            helper.m_246336_(
                    inheritedBucket.equals(bucket),
                    "Exact profile omission did not inherit its matching bucket's legshot effects");
            helper.m_246336_(
                    exact.isEmpty(),
                    "Explicit empty exact-entity effect list did not disable inherited legshot effects");

            var target = EntityType.f_20524_.m_20615_(helper.m_177100_());
            helper.m_246336_(target != null, "Could not create universal legshot-effect target");
            if (target == null) {
                helper.m_177284_("Could not create universal legshot-effect target");
                return;
            }
            // The hit-region context is recorded first; the later applyPendingHitRegionEffects
            // call applies effects for that pending context.
            GunDamageService.recordHitRegionEffectContext(
                    target,
                    HitRegion.LEGS,
                    source,
                    8.0D,
                    7.0D,
                    4.0D,
                    false);
            // The default profile's slowness entry has chance 1.0, so the effect is always applied
            // here and the check cannot flake.
            GunDamageService.applyPendingHitRegionEffects(target, source, 6.0D);
            helper.m_246336_(
                    target.m_21023_(MobEffects.f_19597_),
                    "Universal legshot effect was not applied without a combat trait");

            // Effects are cleared with m_21219_ before recording a torso context, so the following
            // check sees only what the torso hit adds.
            target.m_21219_();
            GunDamageService.recordHitRegionEffectContext(
                    target,
                    HitRegion.TORSO,
                    source,
                    8.0D,
                    7.0D,
                    4.0D,
                    false);
            GunDamageService.applyPendingHitRegionEffects(target, source, 6.0D);
            helper.m_246336_(
                    !target.m_21023_(MobEffects.f_19597_),
                    "Leg-only universal effect applied to a torso hit");
            // Inside the try so the finally restores the overrides after the final check as well.
            helper.m_177412_();
        } finally {
            HitRegionRegistry.replaceDatapackOverrides(previousProfiles);
        }
    }

    /**
     * Pure evaluation of target filters and an event window. The fake counter reports 3 kills and
     * the current-events set holds KILL. With includeCurrent false the current kill is subtracted:
     * 3 − 1 = 2, under minCount 3, so no match. With an empty current set all 3 count and the rule
     * matches. Changing only the entity type must fail the type and bucket filters.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 100)
    public static void targetClassificationStatusAndEventWindowSchema(
            @NotNull GameTestHelper helper) {
        var rules = parsedRules("""
                {
                  "combatRules": [
                    {
                      "id": "classified_target",
                      "trigger": "hit",
                      "conditions": {
                        "targetTypes": "minecraft:skeleton",
                        "excludedTargetTypes": "minecraft:zombie",
                        "targetBuckets": {
                          "allOf": "#minecraft:skeletons",
                          "noneOf": "#minecraft:raiders"
                        },
                        "maxTargetHealthFraction": 0.50,
                        "minTargetArmor": 10,
                        "targetWearingArmor": true,
                        "targetOnFire": true,
                        "targetEffects": {
                          "allOf": [
                            "minecraft:poison",
                            "#pointblankevents:debuff"
                          ]
                        },
                        "eventWindow": {
                          "event": "kill",
                          "withinTicks": 100,
                          "minCount": 3,
                          "scope": "weapon",
                          "includeCurrent": false
                        }
                      },
                      "effects": {"damageMultiplier": 1.25}
                    }
                  ]
                }
                """, "pointblankevents:gametest_target_schema");
        helper.m_246336_(rules.size() == 1, "Target and event-window conditions did not parse");
        // Stops before rules.get(0) when parsing rejected the rule.
        if (rules.isEmpty()) {
            helper.m_177284_("Target and event-window conditions did not parse");
            return;
        }
        // Snapshot built to satisfy every target condition: health fraction 0.40 (under the 0.50
        // maximum), armor 12 (at least 10), on fire, wearing armor, plus the poison effect and
        // debuff effect tag.
        var matchingTarget = new PBEventCombatRules.TargetSnapshot(
                true,
                EntityType.f_20524_,
                0.40D,
                12.0D,
                true,
                true,
                false,
                false,
                false,
                false,
                true,
                true,
                Set.of(ResourceLocation.fromNamespaceAndPath("minecraft", "poison")),
                Set.of(ResourceLocation.fromNamespaceAndPath("pointblankevents", "debuff")));
        // The counter lambda answers 3 for KILL and 0 for any other signal, whatever scope and
        // window are asked. The second argument marks KILL as the event currently being handled.
        var evaluation = new PBEventCombatRules.Evaluation(
                false,
                false,
                0L,
                -1,
                -1,
                -1,
                -1,
                0L,
                -1,
                -1.0D,
                false,
                false,
                true,
                false,
                0)
                .withTarget(matchingTarget)
                .withEventContext(
                        (signal, scope, withinTicks) ->
                                signal == PBEventCombatRules.TimerSignal.KILL ? 3 : 0,
                        Set.of(PBEventCombatRules.TimerSignal.KILL));
        var conditions = rules.get(0).conditions();
        helper.m_246336_(
                !conditions.matches(evaluation),
                "includeCurrent=false did not remove the current kill from the rolling count");
        // Reuses the same counter with an empty current set, so nothing is subtracted and 3 meets
        // minCount 3.
        helper.m_246336_(
                conditions.matches(evaluation.withEventContext(
                        evaluation.eventCounter(),
                        Set.of())),
                "Matching target classification, status, effects, and rolling count were rejected");
        // Copies matchingTarget except for the entity type, so a rejection can only come from the
        // type or bucket filters.
        var wrongType = new PBEventCombatRules.TargetSnapshot(
                true,
                EntityType.f_20501_,
                0.40D,
                12.0D,
                true,
                true,
                false,
                false,
                false,
                false,
                true,
                true,
                matchingTarget.effects(),
                matchingTarget.effectTags());
        helper.m_246336_(
                !conditions.matches(evaluation.withTarget(wrongType)
                        .withEventContext(evaluation.eventCounter(), Set.of())),
                "Explicit target type and bucket filters accepted a zombie");
        helper.m_177412_();
    }

    /**
     * Kill history feeding condition_enter/condition_exit through tickPlayer. A kill on each of
     * two guns gives the player scope 2 kills but the weapon scope only 1. A second kill on the
     * main gun brings the weapon scope to 2. Both kills were recorded in the same tick, so 20
     * ticks later they still count (inclusive boundary). One tick after that they drop out and the
     * exit rule fires once.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 100)
    public static void rollingEventWindowsRespectScopeAndInclusiveExpiry(
            @NotNull GameTestHelper helper) {
        var player = helper.m_177368_();
        var gun = testGun(helper, WINDOW_TEST_GUN);
        var otherGun = testGun(helper, WINDOW_OTHER_GUN);
        player.m_150109_().m_6836_(0, gun);
        var owner = "pointblankevents:gametest_event_windows";
        PBEventCombatRules.register(gun.m_41720_(), parsedRules("""
                {
                  "combatRules": [
                    {
                      "id": "player_multikill",
                      "trigger": "condition_enter",
                      "conditions": {
                        "eventWindow": {
                          "event": "kill",
                          "withinTicks": 20,
                          "minCount": 2,
                          "scope": "player"
                        }
                      },
                      "effects": {
                        "variables": {
                          "player_count": {
                            "scope": "permanent",
                            "operation": "add",
                            "value": 1
                          }
                        }
                      }
                    },
                    {
                      "id": "weapon_multikill",
                      "trigger": "condition_enter",
                      "conditions": {
                        "eventWindow": {
                          "event": "kill",
                          "withinTicks": 20,
                          "minCount": 2
                        }
                      },
                      "effects": {
                        "variables": {
                          "weapon_count": {
                            "scope": "permanent",
                            "operation": "add",
                            "value": 1
                          }
                        }
                      }
                    },
                    {
                      "id": "weapon_window_expired",
                      "trigger": "condition_exit",
                      "conditions": {
                        "eventWindow": {
                          "event": "kill",
                          "withinTicks": 20,
                          "minCount": 2
                        }
                      },
                      "effects": {
                        "variables": {
                          "weapon_expired": {
                            "scope": "permanent",
                            "operation": "add",
                            "value": 1
                          }
                        }
                      }
                    }
                  ]
                }
                """, "pointblankevents:gametest_event_windows"));

        // One kill on each gun in the same tick; only the gun in slot 0 has rules.
        CombatRuleHandler.recordEvent(player, gun, PBEventCombatRules.TimerSignal.KILL);
        CombatRuleHandler.recordEvent(player, otherGun, PBEventCombatRules.TimerSignal.KILL);
        // tickPlayer is where the edge triggers are evaluated. Recording alone fires nothing, so
        // each check follows a tick.
        CombatRuleHandler.tickPlayer(player);
        helper.m_246336_(
                CombatStateService.permanentValue(gun, owner, "player_count") == 1.0D,
                "Player-scoped event history did not combine kills from two weapons");
        helper.m_246336_(
                CombatStateService.permanentValue(gun, owner, "weapon_count") == 0.0D,
                "Weapon-scoped event history leaked a kill from another weapon");

        // Second kill on the main gun: the weapon-scoped count reaches exactly minCount 2.
        CombatRuleHandler.recordEvent(player, gun, PBEventCombatRules.TimerSignal.KILL);
        CombatRuleHandler.tickPlayer(player);
        helper.m_246336_(
                CombatStateService.permanentValue(gun, owner, "weapon_count") == 1.0D,
                "Weapon-scoped multikill condition did not activate at its exact count");
        // Scheduled 20 ticks later. At withinTicks 20 the kills still count, so the condition
        // stays true and the exit rule must not fire yet.
        helper.m_177306_(20L, () -> {
            CombatRuleHandler.tickPlayer(player);
            helper.m_246336_(
                    CombatStateService.permanentValue(gun, owner, "weapon_expired") == 0.0D,
                    "Rolling event window expired at the inclusive boundary");
            // One more tick moves the kills outside the window, the count falls below 2, and
            // condition_exit fires once.
            helper.m_177306_(1L, () -> {
                CombatRuleHandler.tickPlayer(player);
                helper.m_246336_(
                        CombatStateService.permanentValue(gun, owner, "weapon_expired") == 1.0D,
                        "Rolling event window did not expire one tick after its boundary");
                helper.m_177412_();
            });
        });
    }

    /**
     * Target-aware windows over hit events driven through onHit. Trace: hits first, first leave 1
     * distinct target, so distinct_hits stays 0. Hitting second makes 2 distinct, so distinct_hits
     * becomes 1. Further hits on second reach a same-target streak of 3, so same_target_hits
     * becomes 1. Switching back to first resets the streak. Kills on two targets from two guns
     * give the player scope 2 distinct targets. A shot-event window asking for distinct targets
     * must be refused at parse time.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 100)
    public static void targetAwareWindowsTrackDistinctTargetsAndSameTargetStreaks(
            @NotNull GameTestHelper helper) {
        var player = helper.m_177368_();
        var gun = testGun(helper, TARGET_HISTORY_TEST_GUN);
        var otherGun = testGun(helper, TARGET_HISTORY_OTHER_GUN);
        player.m_150109_().m_6836_(0, gun);
        var owner = "pointblankevents:gametest_target_history";
        PBEventCombatRules.register(gun.m_41720_(), parsedRules("""
                {
                  "combatRules": [
                    {
                      "id": "distinct_hits",
                      "trigger": "hit",
                      "conditions": {
                        "eventWindow": {
                          "event": "hit",
                          "withinTicks": 20,
                          "minDistinctTargets": 2,
                          "maxDistinctTargets": 2
                        }
                      },
                      "effects": {
                        "variables": {
                          "distinct_hits": {
                            "scope": "permanent",
                            "operation": "add",
                            "value": 1
                          }
                        }
                      }
                    },
                    {
                      "id": "same_target_hits",
                      "trigger": "hit",
                      "conditions": {
                        "eventWindow": {
                          "event": "hit",
                          "withinTicks": 20,
                          "minSameTargetStreak": 3,
                          "maxSameTargetStreak": 3
                        }
                      },
                      "effects": {
                        "variables": {
                          "same_target_hits": {
                            "scope": "permanent",
                            "operation": "add",
                            "value": 1
                          }
                        }
                      }
                    },
                    {
                      "id": "excluding_current_target",
                      "trigger": "hit",
                      "conditions": {
                        "eventWindow": {
                          "event": "hit",
                          "withinTicks": 20,
                          "minDistinctTargets": 2,
                          "includeCurrent": false
                        }
                      },
                      "effects": {
                        "variables": {
                          "excluded_current": {
                            "scope": "permanent",
                            "operation": "add",
                            "value": 1
                          }
                        }
                      }
                    },
                    {
                      "id": "player_distinct_kills",
                      "trigger": "condition_enter",
                      "conditions": {
                        "eventWindow": {
                          "event": "kill",
                          "withinTicks": 20,
                          "minDistinctTargets": 2,
                          "scope": "player"
                        }
                      },
                      "effects": {
                        "variables": {
                          "player_distinct_kills": {
                            "scope": "permanent",
                            "operation": "add",
                            "value": 1
                          }
                        }
                      }
                    }
                  ]
                }
                """, "pointblankevents:gametest_target_history"));
        var firstTarget = EntityType.f_20524_.m_20615_(helper.m_177100_());
        var secondTarget = EntityType.f_20501_.m_20615_(helper.m_177100_());
        helper.m_246336_(
                firstTarget != null && secondTarget != null,
                "Could not create target-history test entities");
        if (firstTarget == null || secondTarget == null) {
            helper.m_177284_("Could not create target-history test entities");
            return;
        }

        var source = player.m_269291_().m_269075_(player);
        // Two hits on one entity count as one distinct target, below minDistinctTargets 2.
        CombatRuleHandler.onHit(new GunHitEvent(player, firstTarget, gun, null, source, 1.0F));
        CombatRuleHandler.onHit(new GunHitEvent(player, firstTarget, gun, null, source, 1.0F));
        helper.m_246336_(
                CombatStateService.permanentValue(gun, owner, "distinct_hits") == 0.0D,
                "Repeated hits on one entity were counted as distinct targets");
        // The second entity brings distinct targets to 2, inside the range 2–2.
        CombatRuleHandler.onHit(new GunHitEvent(player, secondTarget, gun, null, source, 1.0F));
        helper.m_246336_(
                CombatStateService.permanentValue(gun, owner, "distinct_hits") == 1.0D,
                "A second entity did not satisfy the distinct-target range");
        // Leaving the current target out leaves only one distinct target, under the minimum of 2,
        // so this rule must stay at 0.
        helper.m_246336_(
                CombatStateService.permanentValue(gun, owner, "excluded_current") == 0.0D,
                "includeCurrent=false retained the current entity in the distinct count");

        // Together with the hit at 1424 these make three hits in a row on secondTarget, exactly
        // the streak range 3–3.
        CombatRuleHandler.onHit(new GunHitEvent(player, secondTarget, gun, null, source, 1.0F));
        CombatRuleHandler.onHit(new GunHitEvent(player, secondTarget, gun, null, source, 1.0F));
        helper.m_246336_(
                CombatStateService.permanentValue(gun, owner, "same_target_hits") == 1.0D,
                "Three consecutive hits on one entity did not satisfy the same-target streak");
        // A hit on a different entity resets the streak, so the counter must not rise again.
        CombatRuleHandler.onHit(new GunHitEvent(player, firstTarget, gun, null, source, 1.0F));
        helper.m_246336_(
                CombatStateService.permanentValue(gun, owner, "same_target_hits") == 1.0D,
                "Changing entities did not reset the same-target streak");

        // Kills recorded with target UUIDs: one on otherGun and one on the slot-0 gun. Only player
        // scope can see both distinct targets.
        CombatRuleHandler.recordEvent(
                player,
                otherGun,
                PBEventCombatRules.TimerSignal.KILL,
                firstTarget.m_20148_());
        CombatRuleHandler.recordEvent(
                player,
                gun,
                PBEventCombatRules.TimerSignal.KILL,
                secondTarget.m_20148_());
        CombatRuleHandler.tickPlayer(player);
        helper.m_246336_(
                CombatStateService.permanentValue(
                        gun,
                        owner,
                        "player_distinct_kills") == 1.0D,
                "Player-scoped distinct history did not combine target events from two weapons");

        // Shot events carry no target identity, so a shot window with minDistinctTargets has
        // nothing to count. Parsing must drop the rule and return an empty list.
        var invalid = parsedRules("""
                {
                  "combatRules": [{
                    "id": "invalid_target_signal",
                    "trigger": "shot_resolved",
                    "conditions": {
                      "eventWindow": {
                        "event": "shot",
                        "withinTicks": 20,
                        "minDistinctTargets": 2
                      }
                    }
                  }]
                }
                """, "pointblankevents:gametest_invalid_target_history");
        helper.m_246336_(
                invalid.isEmpty(),
                "A target-aware shot window was accepted without target identities");
        helper.m_177412_();
    }

    /**
     * A passive attribute and edge triggers follow one condition across three ticks. At 40% health
     * the 0.2 multiply_total modifier gives bullet damage 1.0 × 1.2 = 1.2, and the enter rule
     * fires. At full health the value returns to 1.0 and the exit rule fires. Back at 40%, the
     * enter rule's 100-tick cooldown blocks a second count.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 100)
    public static void passiveAttributeFollowsConditionLifetime(@NotNull GameTestHelper helper) {
        var player = helper.m_177368_();
        var gun = testGun(helper, PASSIVE_TEST_GUN);
        player.m_150109_().m_6836_(0, gun);
        PBEventCombatRules.register(gun.m_41720_(), parsedRules("""
                {
                  "combatRules": [
                    {
                      "id": "low_health_damage",
                      "trigger": "passive",
                      "conditions": {"maxHealthFraction": 0.5},
                      "effects": {
                        "attributes": {
                          "pointblankevents:bullet_damage": {
                            "amount": 0.2,
                            "operation": "multiply_total"
                          }
                        }
                      }
                    },
                    {
                      "id": "low_health_enter",
                      "trigger": "condition_enter",
                      "cooldownTicks": 100,
                      "conditions": {"maxHealthFraction": 0.5},
                      "effects": {
                        "variables": {
                          "enter_count": {
                            "scope": "permanent",
                            "operation": "add",
                            "value": 1
                          }
                        }
                      }
                    },
                    {
                      "id": "low_health_exit",
                      "trigger": "condition_exit",
                      "conditions": {"maxHealthFraction": 0.5},
                      "effects": {
                        "variables": {
                          "exit_count": {
                            "scope": "permanent",
                            "operation": "add",
                            "value": 1
                          }
                        }
                      }
                    }
                  ]
                }
                """, "pointblankevents:gametest_passive_runtime"));
        // The bullet-damage attribute must exist on the mock player; if it is null the test stops
        // before reading values.
        var damage = player.m_21051_(PBEventAttributes.BULLET_DAMAGE.get());
        helper.m_246336_(
                damage != null,
                "Mock player did not have the bullet damage attribute");
        if (damage == null) {
            helper.m_177284_("Mock player did not have the bullet damage attribute");
            return;
        }
        var owner = "pointblankevents:gametest_passive_runtime";
        // 40% of max health lies under maxHealthFraction 0.5, so the condition turns true on this
        // tick.
        player.m_21153_(player.m_21233_() * 0.40F);
        CombatRuleHandler.tickPlayer(player);
        // 1.2 assumes the attribute's value is 1.0 with no modifier, as the check after the exit
        // edge expects.
        helper.m_246336_(
                Math.abs(damage.m_22135_() - 1.2D) < 1.0e-4D,
                "Passive attribute did not activate when its condition became true");
        helper.m_246336_(
                CombatStateService.permanentValue(gun, owner, "enter_count") == 1.0D,
                "Condition-enter rule did not execute on the false-to-true edge");

        // Full health makes the condition false, which must remove the modifier and fire
        // condition_exit.
        player.m_21153_(player.m_21233_());
        CombatRuleHandler.tickPlayer(player);
        helper.m_246336_(
                Math.abs(damage.m_22135_() - 1.0D) < 1.0e-4D,
                "Passive attribute was not removed when its condition became false");
        helper.m_246336_(
                CombatStateService.permanentValue(gun, owner, "exit_count") == 1.0D,
                "Condition-exit rule did not execute on the true-to-false edge");

        // Same tick span as the first enter, so the 100-tick cooldown is still running and
        // enter_count must stay 1.
        player.m_21153_(player.m_21233_() * 0.40F);
        CombatRuleHandler.tickPlayer(player);
        helper.m_246336_(
                CombatStateService.permanentValue(gun, owner, "enter_count") == 1.0D,
                "Condition-enter rule ignored its cooldown on a second transition");
        helper.m_177412_();
    }

    /**
     * Stamping a shipped trait onto one stack must add its rule for that stack only. Stamping it
     * twice must report no change. Removing the last trait must delete the PBETraits tag while
     * leaving unrelated NBT in place.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = PROFILE_BATCH, m_177042_ = 100)
    public static void stampedTraitsAreStackScopedAndRemovable(@NotNull GameTestHelper helper) {
        var player = helper.m_177368_();
        var stamped = testGun(helper, STACK_TEST_GUN);
        var plain = testGun(helper, STACK_TEST_GUN);
        player.m_150109_().m_6836_(0, stamped);

        // Everything below depends on the shipped trait being loaded, so its absence is reported
        // first.
        helper.m_246336_(
                PBEventCombatTraits.contains(SHIPPED_TRAIT),
                "Shipped combat trait " + SHIPPED_TRAIT + " is not loaded");
        helper.m_246336_(
                StackTraits.read(stamped).isEmpty(),
                "A fresh gun already carried stamped traits");
        // add reports whether the stack changed; the second call must return false so duplicates
        // never build up.
        helper.m_246336_(
                StackTraits.add(stamped, SHIPPED_TRAIT),
                "Stamping a trait reported no change");
        helper.m_246336_(
                !StackTraits.add(stamped, SHIPPED_TRAIT),
                "The same trait was stamped twice");
        helper.m_246336_(
                StackTraits.read(stamped).equals(List.of(SHIPPED_TRAIT)),
                "Stamped trait list did not round-trip through NBT");
        helper.m_246336_(
                hasRule(
                        CombatRuleService.collect(player, stamped, PBEventCombatRules.Trigger.HIT),
                        SHIPPED_TRAIT_RULE),
                "Stamped trait did not contribute its rule");
        // plain has the same gun id but no stamp, so it must not gain the trait rule.
        helper.m_246336_(
                !hasRule(
                        CombatRuleService.collect(player, plain, PBEventCombatRules.Trigger.HIT),
                        SHIPPED_TRAIT_RULE),
                "Stamped trait leaked onto another stack of the same gun");

        // Unrelated item NBT must survive removing the stamped traits.
        stamped.m_41784_().m_128405_("GametestUnrelated", 7);
        helper.m_246336_(
                StackTraits.remove(stamped, SHIPPED_TRAIT),
                "Removing a stamped trait reported no change");
        helper.m_246336_(
                !hasRule(
                        CombatRuleService.collect(player, stamped, PBEventCombatRules.Trigger.HIT),
                        SHIPPED_TRAIT_RULE),
                "Removing a stamped trait left its rule behind");
        // Read after removal. The trait tag must be gone, and the unrelated int 7 written before
        // removal must still be there.
        var tag = stamped.m_41783_();
        helper.m_246336_(
                tag != null && !tag.m_128441_("PBETraits"),
                "Removing the last stamped trait left the tag in place");
        helper.m_246336_(
                tag != null && tag.m_128451_("GametestUnrelated") == 7,
                "Clearing stamped traits disturbed the rest of the item NBT");
        helper.m_177412_();
    }

    /**
     * A listener cancels the ammo-consume event for this exact stack. Even so, the magazine's
     * per-shot counter must advance to 1, and resolveRedirectedAmmo is expected to return 1.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = PROFILE_BATCH, m_177042_ = 100)
    public static void canceledAmmoEventStillAdvancesShotState(@NotNull GameTestHelper helper) {
        var player = helper.m_177368_();
        var gun = testGun(helper, CANCEL_TEST_GUN);
        player.m_150109_().m_6836_(0, gun);
        PBEventCombatRules.register(gun.m_41720_(), parsedRules("""
                {
                  "combatRules": [
                    {
                      "id": "gametest_canceled_ammo",
                      "trigger": "ammo_consume",
                      "effects": {"repeatRound": {"uses": 2}}
                    }
                  ]
                }
                """, "pointblankevents:gametest_canceled_ammo"));
        // Registered only around the call below and removed in finally, so the cancel cannot reach
        // other tests even if the call throws.
        var listener = new CancelAmmo(gun);
        MinecraftForge.EVENT_BUS.register(listener);
        int resolved;
        try {
            resolved = AmmoConsumptionService.resolveRedirectedAmmo(player, gun, null, 0, 1);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(listener);
        }
        helper.m_246336_(resolved == 1, "Canceled ammo event unexpectedly consumed the round");
        var magazine = CombatStateService.currentMagazine(gun, player.m_9236_().m_46467_());
        helper.m_246336_(
                CombatStateService.magazineValue(gun, magazine, "shots") == 1.0D,
                "Canceled ammo event skipped per-shot magazine tracking");
        helper.m_177412_();
    }

    /**
     * Calls CombatRuleService.collect 12,000 times per callback run for 160 runs. Any empty result
     * counts as a failure. After the last run, the test ends at once if spark is missing.
     * Otherwise it tells spark to stop and save, then keeps polling until a profile file written
     * since the start appears.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty",
            m_177043_ = PROFILE_BATCH, m_177042_ = PROFILE_TIMEOUT_TICKS)
    public static void profileRuleCollectionAndConditions(@NotNull GameTestHelper helper) {
        var player = helper.m_177368_();
        var gun = testGun(helper);
        player.m_150109_().m_6836_(0, gun);
        PBEventCombatRules.register(gun.m_41720_(), repeatRule());
        // One-element array so the callback lambda can update the run count.
        var ticks = new int[] { 0 };
        // Wall-clock start used to tell this run's saved profile from older files in the spark
        // directory.
        var profileStartedAt = System.currentTimeMillis();
        var sparkLoaded = ModList.get().isLoaded("spark");
        helper.m_177423_(() -> {
            if (ticks[0] < PROFILE_TICKS) {
                // Each iteration is a full collect for the gun; an empty list means the registered
                // repeat rule was lost.
                for (var iteration = 0; iteration < COLLECTIONS_PER_TICK; iteration++) {
                    var rules = CombatRuleService.collect(player, gun);
                    if (rules.isEmpty()) {
                        helper.m_177284_("Profile gun unexpectedly lost all combat rules");
                        return;
                    }
                }
                ticks[0]++;
                // Exactly at the last work run the profiler is stopped once. Later runs skip this
                // block and only poll for the file.
                if (ticks[0] == PROFILE_TICKS) {
                    if (sparkLoaded) {
                        runCommand((ServerLevel) player.m_9236_(), "spark profiler stop --save-to-file");
                    } else {
                        helper.m_177412_();
                    }
                }
                return;
            }
            // Once spark has been told to stop, wait for its saved profile to appear.
            if (profileWrittenSince(profileStartedAt)) {
                helper.m_177412_();
            }
        });
    }

    /**
     * Looks for a .sparkprofile file under the config spark directory with a modification time at
     * or after startedAt. A missing directory or a listing error yields false, so polling simply
     * continues.
     */
    private static boolean profileWrittenSince(long startedAt) {
        var sparkDirectory = FMLPaths.CONFIGDIR.get().resolve("spark");
        if (!Files.isDirectory(sparkDirectory)) {
            return false;
        }
        try (var files = Files.list(sparkDirectory)) {
            return files
                    .filter(path -> path.getFileName().toString().endsWith(".sparkprofile"))
                    .anyMatch(path -> lastModified(path) >= startedAt);
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Long.MIN_VALUE on error can never be at or after a real start time, so an unreadable file is
     * treated as not yet written.
     */
    private static long lastModified(@NotNull Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException ignored) {
            return Long.MIN_VALUE;
        }
    }

    @NotNull
    private static ItemStack testGun(@NotNull GameTestHelper helper) {
        return testGun(helper, TEST_GUN);
    }

    /**
     * Looks the id up in the item registry and reports through the helper when the result is not a
     * GunItem. A fresh stack is returned on every call, so two calls never share NBT.
     */
    @NotNull
    static ItemStack testGun(@NotNull GameTestHelper helper, @NotNull ResourceLocation id) {
        var item = ForgeRegistries.ITEMS.getValue(id);
        helper.m_246336_(item instanceof GunItem, "Missing Point Blank test gun " + id);
        return new ItemStack(item);
    }

    /**
     * One ammo_consume rule whose repeatRound of 8 uses applies only when exactly 1 round is
     * loaded before the shot.
     */
    @NotNull
    private static List<PBEventCombatRules.Rule> repeatRule() {
        return parsedRules("""
                {
                  "combatRules": [
                    {
                      "id": "profile_repeat_round",
                      "trigger": "ammo_consume",
                      "conditions": {
                        "minAmmoBeforeShot": 1,
                        "maxAmmoBeforeShot": 1
                      },
                      "effects": {
                        "repeatRound": {
                          "uses": 8
                        }
                      }
                    }
                  ]
                }
                """, "pointblankevents:gametest_profile");
    }

    /**
     * The JSON must be an object at the root. ownerName becomes the owner under which rule
     * variables are stored and read back.
     */
    @NotNull
    static List<PBEventCombatRules.Rule> parsedRules(
            @NotNull String json,
            @NotNull String ownerName) {
        var root = JsonParser.parseString(json).getAsJsonObject();
        return PBEventCombatRules.parse(root, ownerName);
    }

    /**
     * Matches on rule id only, across all bound rules whatever their source.
     */
    private static boolean hasRule(
            @NotNull List<CombatRuleService.BoundRule> rules,
            @NotNull String id) {
        return rules.stream().anyMatch(bound -> bound.rule().id().equals(id));
    }

    /**
     * Game time of the test's level, used as the magazine timestamp.
     */
    private static long gameTime(@NotNull GameTestHelper helper) {
        return helper.m_177100_().m_46467_();
    }

    /**
     * Runs the command on the level's server through its own command source, so no player needs to
     * be present.
     */
    private static void runCommand(@NotNull ServerLevel level, @NotNull String command) {
        level.m_7654_().m_129892_().m_230957_(
                level.m_7654_().m_129893_().m_81325_(4),
                command);
    }

    /**
     * Event listener that cancels ammo-consume events only for the one stack it was built with.
     */
    private static final class CancelAmmo {
        private final ItemStack gun;

        private CancelAmmo(@NotNull ItemStack gun) {
            this.gun = gun;
        }

        @SubscribeEvent
        public void cancel(@NotNull GunAmmoConsumeEvent event) {
            // Compares with ==, so only that stack instance is affected; another stack of the same
            // gun, even an equal one, is not canceled.
            if (event.getGun() == gun) {
                event.setCanceled(true);
            }
        }
    }
}
