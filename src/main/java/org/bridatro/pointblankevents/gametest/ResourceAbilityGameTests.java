/*
 * Game tests that check resource pools and abilities from JSON definitions through to the player
 * services and combat rules that use them. Each test installs definitions through definePools or
 * defineAbilities, which use asResources to turn each top-level JSON key into a pointblankevents
 * id and pass the whole map to the registry's replace. The test then drives ResourcePoolService,
 * AbilityService or CombatRuleHandler against the helper's player and reads results back from pool
 * values or from CombatStateService permanent variables. Registries and service stores are global
 * state shared by every test, so each test restores them in a finally block through reset, which
 * also drops the rules registered on the test gun.
 */
package org.bridatro.pointblankevents.gametest;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.events.GunHitEvent;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.bridatro.pointblankevents.register.PBEventAbilities;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.bridatro.pointblankevents.register.PBEventResourcePools;
import org.bridatro.pointblankevents.service.AbilityService;
import org.bridatro.pointblankevents.service.CombatStateService;
import org.bridatro.pointblankevents.service.ResourcePoolService;

/**
 * Resource pools and abilities as a shooter sees them: definition files become usable pools, rules spend, regenerate, and read them, and
 * abilities gate on cost, conditions, and cooldown. The live service stores are the system under test.
 */
@GameTestHolder("pointblankevents")
@PrefixGameTestTemplate(false)
public final class ResourceAbilityGameTests {

    /**
     * Every test in this class names this batch in its annotation, so they all run as one group
     * over the same global registries.
     */
    private static final String BATCH = "pointblankevents_resources";
    // Gun the test rules and abilities are registered against.
    private static final ResourceLocation ABILITY_TEST_GUN = ResourceLocation.fromNamespaceAndPath("pointblank", "m249");
    /**
     * These ids match the JSON keys "shield" and "charges", because asResources maps keys through
     * id into the same namespace; rule JSON refers to charges by its literal string
     * "pointblankevents:charges".
     */
    private static final ResourceLocation SHIELD = id("shield");
    private static final ResourceLocation CHARGES = id("charges");

    /**
     * Tolerance for comparing pool values as doubles, since values such as the per-tick delta come
     * from division rather than being stored as written.
     */
    private static final double EPSILON = 1.0e-6;

    /**
     * No instances are made; the tests are all static.
     */
    private ResourceAbilityGameTests() {
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 80)
    public static void parsesPoolsAndAssignsStableIndices(@NotNull GameTestHelper helper) {
        try {
            // replace installs exactly this set, so the count below must be two: one per top-level
            // key.
            definePools("""
                {"shield": {"max": 50, "start": 10, "regenPerSecond": 20, "regenDelayTicks": 40,
                            "display": {"name": "pool.test.shield", "color": "#33CCFF"}},
                 "charges": {"max": 3, "start": 3}}
                """);

            helper.m_246336_(PBEventResourcePools.count() == 2,
                    "Expected two pools, got " + PBEventResourcePools.count());

            PBEventResourcePools.Pool shield = PBEventResourcePools.get(SHIELD);
            helper.m_246336_(shield != null, "The shield pool did not load");
            helper.m_246336_(shield.max() == 50.0D && shield.start() == 10.0D,
                    "Shield bounds did not parse");
            helper.m_246336_(shield.regenDelayTicks() == 40, "Shield regen delay did not parse");
            // A regenPerSecond of 20 spread over 20 ticks per second gives 1.0 per tick, which is
            // the value expected here.
            helper.m_246336_(Math.abs(shield.perTickDelta() - 1.0D) < EPSILON,
                    "20/second should be 1 per tick, got " + shield.perTickDelta());

            // Indices follow sorted id order.
            helper.m_246336_(PBEventResourcePools.indexOf(CHARGES) == 0
                            && PBEventResourcePools.indexOf(SHIELD) == 1,
                    "Pool indices were not assigned in sorted id order");
            // An undefined id answers -1 rather than an index that could point at a real pool.
            helper.m_246336_(PBEventResourcePools.indexOf(id("absent")) == -1,
                    "An undefined pool did not resolve to -1");

            // A pool with no room between min and max can hold nothing, so it never becomes usable.
            definePools("""
                {"broken": {"max": 5, "min": 5}}
                """);
            // The second definePools replaces the whole set, so shield and charges are gone as
            // well; a count of zero depends both on that replacement and on rejecting the pool
            // whose max equals its min.
            helper.m_246336_(PBEventResourcePools.count() == 0,
                    "A pool with max at or below min was accepted");
        } finally {
            // Runs even when a check throws, so later tests in the batch never see these pools.
            reset();
        }
        // Reached only when every check above passed, after the finally has already cleared the
        // registries.
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 80)
    public static void poolsClampSpendAndRegenerate(@NotNull GameTestHelper helper) {
        try {
            definePools("""
                {"shield": {"max": 50, "start": 10, "regenPerSecond": 20, "regenDelayTicks": 40}}
                """);
            Player player = helper.m_177368_();
            // The index is looked up only after definePools, because indices are assigned from the
            // set of ids installed (shield was 1 next to charges in the previous test).
            int index = PBEventResourcePools.indexOf(SHIELD);

            // No value has been stored for this player yet, so the first read must come from the
            // start value of 10.
            helper.m_246336_(Math.abs(ResourcePoolService.value(player, index) - 10.0D) < EPSILON,
                    "A fresh pool did not seed from its start value");

            // 10 + 1000 would be 1010, but the value is held at the max of 50, and a value at the
            // max reads as fraction 1.
            ResourcePoolService.add(player, index, 1000.0D);
            helper.m_246336_(Math.abs(ResourcePoolService.value(player, index) - 50.0D) < EPSILON,
                    "Adding past the maximum was not clamped");
            helper.m_246336_(Math.abs(ResourcePoolService.fraction(player, index) - 1.0D) < EPSILON,
                    "A full pool did not read as fraction 1");

            // 50 - 1000 is held at the minimum; this definition gives no min, and the check
            // expects 0.
            ResourcePoolService.add(player, index, -1000.0D);
            helper.m_246336_(Math.abs(ResourcePoolService.value(player, index)) < EPSILON,
                    "Spending past the minimum was not clamped");

            // trySpend is all or nothing: with 1 held, a cost of 5 fails and leaves the 1 in
            // place, and a cost equal to the value held succeeds and leaves 0.
            ResourcePoolService.set(player, index, 1.0D);
            helper.m_246336_(!ResourcePoolService.trySpend(player, index, 5.0D),
                    "An unaffordable spend reported success");
            helper.m_246336_(Math.abs(ResourcePoolService.value(player, index) - 1.0D) < EPSILON,
                    "A failed spend still took part of the cost");
            helper.m_246336_(ResourcePoolService.trySpend(player, index, 1.0D),
                    "An affordable spend reported failure");

            // The regen delay runs from the spend: a tick now must leave the pool untouched.
            ResourcePoolService.tick(player);
            // With no delay, this tick would add the per-tick delta of 1.0 and the value would
            // read 1; the regenDelayTicks of 40 keeps it at 0.
            helper.m_246336_(Math.abs(ResourcePoolService.value(player, index)) < EPSILON,
                    "Regeneration ran during the post-spend delay, got "
                            + ResourcePoolService.value(player, index));
        } finally {
            reset();
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void rulesReadAndChangePools(@NotNull GameTestHelper helper) {
        // The gun is fetched before the try so the finally can pass its item to reset and
        // unregister the rules added below.
        ItemStack gun = CombatTraitGameTests.testGun(helper, ABILITY_TEST_GUN);
        try {
            definePools("""
                {"charges": {"max": 3, "start": 3}}
                """);
            Player player = helper.m_177368_();
            player.m_150109_().m_6836_(0, gun);

            LivingEntity target = helper.m_177168_(EntityType.f_20501_, 1, 2, 1);
            target.m_21153_(target.m_21233_());

            // Spend a charge per hit, but only while charges remain — so three charges must
            // yield exactly three firings no matter how many hits arrive.
            String owner = "pointblankevents:gametest_pool_rules";
            // The owner string keys both the rules and their permanent variables, so the same
            // owner is passed to CombatStateService.permanentValue when reading "fired" back.
            PBEventCombatRules.register(gun.m_41720_(), CombatTraitGameTests.parsedRules("""
                {
                  "combatRules": [
                    {
                      "id": "spend_a_charge",
                      "trigger": "hit",
                      "conditions": {"resources": {"pointblankevents:charges": {"min": 1}}},
                      "effects": {
                        "resourceChanges": {"pointblankevents:charges": -1},
                        "variables": {"fired": {"scope": "permanent", "operation": "add"}}
                      }
                    }
                  ]
                }
                """, owner));

            // One damage source made before the loop serves all four hits.
            DamageSource source = player.m_269291_().m_269075_(player);
            int index = PBEventResourcePools.indexOf(CHARGES);
            // Trace: hits 1 to 3 each see charges of at least 1, spend one (3 to 2 to 1 to 0) and
            // add to "fired"; hit 4 sees 0, fails the min of 1 and does nothing.
            for (int shot = 0; shot < 4; shot++) {
                CombatRuleHandler.onHit(new GunHitEvent(player, target, gun, null, source, 1.0F));
            }

            // Zero rather than a negative value shows that the fourth hit spent nothing.
            helper.m_246336_(Math.abs(ResourcePoolService.value(player, index)) < EPSILON,
                    "Charges did not drain to zero, got " + ResourcePoolService.value(player, index));
            // Exactly 3 means three firings and no more; a fourth firing without the resource
            // condition would read 4.
            helper.m_246336_(CombatStateService.permanentValue(gun, owner, "fired") == 3.0D,
                    "The rule fired "
                            + CombatStateService.permanentValue(gun, owner, "fired")
                            + " times instead of three, so the resource condition did not gate it");
        } finally {
            // Passing the gun's item makes reset also register an empty rule list for it.
            reset(gun.m_41720_());
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void expressionsReadPools(@NotNull GameTestHelper helper) {
        // Fetched outside the try for the same reason as in the other rule tests: the finally
        // needs its item.
        ItemStack gun = CombatTraitGameTests.testGun(helper, ABILITY_TEST_GUN);
        try {
            definePools("""
                {"charges": {"max": 4, "start": 4}}
                """);
            Player player = helper.m_177368_();
            player.m_150109_().m_6836_(0, gun);
            LivingEntity target = helper.m_177168_(EntityType.f_20501_, 1, 2, 1);
            target.m_21153_(target.m_21233_());

            // Damage scales with remaining charges: doubled at 4, unscaled at 0.
            PBEventCombatRules.register(gun.m_41720_(), CombatTraitGameTests.parsedRules("""
                {
                  "combatRules": [
                    {
                      "id": "charge_scaled",
                      "trigger": "hit",
                      "effects": {
                        "damageMultiplier": "1 + 0.25 * resource('pointblankevents:charges')"
                      }
                    }
                  ]
                }
                """, "pointblankevents:gametest_pool_expression"));

            // The damage multiplier is evaluated on each hit, so the second hit reads the pool
            // value as it is after the set below.
            DamageSource source = player.m_269291_().m_269075_(player);
            // Charges start full at 4, so 1 + 0.25 * 4 = 2.0 on a 10-damage hit.
            GunHitEvent full = new GunHitEvent(player, target, gun, null, source, 10.0F);
            // onHit changes the damage inside the event it is given, so the result is read back
            // from that same event.
            CombatRuleHandler.onHit(full);
            // Floats are compared with a small tolerance rather than exact equality.
            helper.m_246336_(Math.abs(full.getDamage() - 20.0F) < 0.0001F,
                    "An expression reading a full pool did not scale damage, got " + full.getDamage());

            // Empty the pool and the same bullet scales to nothing above its base.
            ResourcePoolService.set(player, PBEventResourcePools.indexOf(CHARGES), 0.0D);
            // With charges at 0 the multiplier is 1 + 0.25 * 0 = 1, so 10 damage stays 10.
            GunHitEvent empty = new GunHitEvent(player, target, gun, null, source, 10.0F);
            CombatRuleHandler.onHit(empty);
            helper.m_246336_(Math.abs(empty.getDamage() - 10.0F) < 0.0001F,
                    "An expression reading an empty pool still scaled damage, got " + empty.getDamage());
        } finally {
            // Clears this test's rule, pools and service stores whether or not the checks passed.
            reset(gun.m_41720_());
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void abilitiesGateOnCostConditionsAndCooldown(@NotNull GameTestHelper helper) {
        ItemStack gun = CombatTraitGameTests.testGun(helper, ABILITY_TEST_GUN);
        try {
            definePools("""
                {"charges": {"max": 2, "start": 2}}
                """);
            // One charge per use out of two, and a cooldown far longer than any step of this test,
            // so the second activation lands inside it.
            defineAbilities("""
                {"overcharge": {"slot": 0, "cooldownTicks": 100,
                                "costs": {"pointblankevents:charges": 1}}}
                """);
            Player player = helper.m_177368_();
            player.m_150109_().m_6836_(0, gun);
            // Also hold the gun in the main hand.
            player.m_21008_(InteractionHand.MAIN_HAND, gun);
            // Looked up after definePools, since indices are assigned when the pools are
            // installed.
            int index = PBEventResourcePools.indexOf(CHARGES);
            ResourceLocation ability = id("overcharge");

            // Usable: pays, and starts the cooldown.
            helper.m_246336_(AbilityService.activate(player, ability) == AbilityService.Result.ACTIVATED,
                    "A usable ability did not activate");
            // Paying the cost of 1 takes charges from 2 to 1.
            helper.m_246336_(Math.abs(ResourcePoolService.value(player, index) - 1.0D) < EPSILON,
                    "Activating did not spend its cost, pool is now "
                            + ResourcePoolService.value(player, index));

            // Back-to-back, the cooldown answers first and the cost is not paid again.
            helper.m_246336_(AbilityService.activate(player, ability) == AbilityService.Result.ON_COOLDOWN,
                    "A cooling ability activated again");
            // With 1 charge left this use could be paid for, so ON_COOLDOWN and an unchanged value
            // show the cooldown is checked before the cost is taken.
            helper.m_246336_(Math.abs(ResourcePoolService.value(player, index) - 1.0D) < EPSILON,
                    "A refused activation still spent its cost");

            // The checks that follow must reach the cost and lookup checks, so the test relies on
            // forget removing the cooldown started above.
            AbilityService.forget(player);
            ResourcePoolService.set(player, index, 0.0D);
            // Zero charges against a cost of 1 gives CANNOT_AFFORD rather than activating.
            helper.m_246336_(AbilityService.activate(player, ability) == AbilityService.Result.CANNOT_AFFORD,
                    "An unaffordable ability activated");
            // An id with no definition answers NO_SUCH_ABILITY.
            helper.m_246336_(AbilityService.activate(player, id("nope")) == AbilityService.Result.NO_SUCH_ABILITY,
                    "An undefined ability did not report as missing");

            // Binding dispatches by slot: a loaded ability on slot 0, nothing on slot 3.
            AbilityService.forget(player);
            // Refilled so the slot 0 activation below can pay its cost; the cooldown was already
            // removed just before.
            ResourcePoolService.set(player, index, 2.0D);
            helper.m_246336_(AbilityService.activateSlot(player, 0) == AbilityService.Result.ACTIVATED,
                    "Slot dispatch did not reach the ability bound to it");
            // Slot 3 has nothing bound, so it reports the same result as an unknown id.
            helper.m_246336_(AbilityService.activateSlot(player, 3) == AbilityService.Result.NO_SUCH_ABILITY,
                    "An empty slot reported something other than a missing ability");
        } finally {
            reset(gun.m_41720_());
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void abilityUseFiresMatchingRules(@NotNull GameTestHelper helper) {
        ItemStack gun = CombatTraitGameTests.testGun(helper, ABILITY_TEST_GUN);
        try {
            definePools("""
                {"charges": {"max": 5, "start": 5}}
                """);
            // "other" has no cost and no cooldown, so using it needs no charges and leaves the
            // pool alone.
            defineAbilities("""
                {"overcharge": {"slot": 0, "costs": {"pointblankevents:charges": 1}},
                 "other": {"slot": 1}}
                """);
            Player player = helper.m_177368_();
            player.m_150109_().m_6836_(0, gun);
            // Also hold the gun in the main hand.
            player.m_21008_(InteractionHand.MAIN_HAND, gun);

            // Owner of both rules and of the "overcharged" and "any_ability" variables read below.
            String owner = "pointblankevents:gametest_ability_rules";
            // One rule names the ability it answers and the other names none; the checks below
            // tell the two apart.
            PBEventCombatRules.register(gun.m_41720_(), CombatTraitGameTests.parsedRules("""
                {
                  "combatRules": [
                    {
                      "id": "answers_overcharge",
                      "trigger": "ability_use",
                      "ability": "pointblankevents:overcharge",
                      "effects": {"variables": {"overcharged": {"scope": "permanent", "operation": "add"}}}
                    },
                    {
                      "id": "answers_any",
                      "trigger": "ability_use",
                      "effects": {"variables": {"any_ability": {"scope": "permanent", "operation": "add"}}}
                    }
                  ]
                }
                """, owner));

            // The named rule fires for its own ability, and the unnamed one fires for every ability.
            AbilityService.activate(player, id("overcharge"));
            // Activating overcharge takes charges from 5 to 4 and fires both rules once, so each
            // variable reads 1.
            helper.m_246336_(CombatStateService.permanentValue(gun, owner, "overcharged") == 1.0D,
                    "The ability_use rule naming this ability did not fire");
            helper.m_246336_(CombatStateService.permanentValue(gun, owner, "any_ability") == 1.0D,
                    "The unnamed ability_use rule did not fire");

            // A different ability fires the unnamed rule but leaves the named one quiet.
            AbilityService.activate(player, id("other"));
            // Using "other" leaves "overcharged" at 1 but moves "any_ability" to 2. The activation
            // results themselves are not checked here, only the rule effects.
            helper.m_246336_(CombatStateService.permanentValue(gun, owner, "overcharged") == 1.0D,
                    "A rule naming one ability fired for a different one");
            helper.m_246336_(CombatStateService.permanentValue(gun, owner, "any_ability") == 2.0D,
                    "The unnamed ability_use rule did not fire for the second ability");
        } finally {
            // Clears the two ability_use rules from the shared gun along with pools and abilities.
            reset(gun.m_41720_());
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177043_ = BATCH, m_177042_ = 80)
    public static void rejectsMalformedAbilities(@NotNull GameTestHelper helper) {
        try {
            // A slot outside the valid range is rejected.
            defineAbilities("""
                {"unreachable": {"slot": 99}}
                """);
            // Each defineAbilities replaces the whole set, so an empty registry here comes from
            // this definition alone: the slot of 99 rejected it.
            helper.m_246336_(PBEventAbilities.all().isEmpty(),
                    "An ability declaring an out-of-range slot was accepted");

            // Malformed conditions are rejected too.
            defineAbilities("""
                {"bad_conditions": {"slot": 0, "conditions": {"anyOf": ["not an object"]}}}
                """);
            // A condition list holding a string where an object belongs makes the whole ability
            // fail to load.
            helper.m_246336_(PBEventAbilities.all().isEmpty(),
                    "An ability with malformed conditions was accepted");

            // No slot is fine: the ability loads but is not bound to any slot.
            defineAbilities("""
                {"command_only": {"cooldownTicks": 20}}
                """);
            // An ability with no slot still loads, so the registry holds exactly one entry.
            helper.m_246336_(PBEventAbilities.all().size() == 1,
                    "A slotless ability was rejected");
            // It is not bound to any slot, so slot 0 has nothing in it.
            helper.m_246336_(PBEventAbilities.forSlot(0).isEmpty(),
                    "A slotless ability was bound to slot 0");
        } finally {
            reset();
        }
        helper.m_177412_();
    }

    @NotNull
    private static ResourceLocation id(@NotNull String path) {
        // Every test id lives in the pointblankevents namespace, matching the prefix written in
        // the rule and ability JSON.
        return ResourceLocation.fromNamespaceAndPath("pointblankevents", path);
    }

    /** Installs pool definitions from JSON, entry keys becoming ids under the pointblankevents namespace. */
    private static void definePools(@NotNull String json) {
        PBEventResourcePools.replace(asResources(json));
    }

    /** Installs ability definitions from JSON, entry keys becoming ids under the pointblankevents namespace. */
    private static void defineAbilities(@NotNull String json) {
        PBEventAbilities.replace(asResources(json));
    }

    @NotNull
    private static Map<ResourceLocation, JsonElement> asResources(@NotNull String json) {
        // Map order does not matter, because pool indices come from sorted id order and not from
        // insertion order.
        Map<ResourceLocation, JsonElement> resources = new HashMap<>();
        // The top-level JSON must be an object, since Gson's getAsJsonObject throws for anything
        // else; each key becomes an id and its value is passed on unparsed.
        JsonParser.parseString(json).getAsJsonObject().entrySet()
                .forEach(entry -> resources.put(id(entry.getKey()), entry.getValue()));
        return resources;
    }

    private static void reset() {
        // Used by tests that register no combat rules, so no gun's rule list is touched.
        reset(null);
    }

    /**
     * Clears pool and ability definitions and their service stores, and the gun's rules when a gun is given.
     */
    private static void reset(@Nullable Item gun) {
        if (gun != null) {
            // Registering an empty list removes the rules this test put on the gun, so they cannot
            // fire in later tests that share the same gun item.
            PBEventCombatRules.register(gun, List.of());
        }
        // Empty maps remove every pool and ability definition.
        PBEventResourcePools.replace(Map.of());
        PBEventAbilities.replace(Map.of());
        // The stores are cleared as well, so per-player values and cooldowns from this test do not
        // carry into the next one.
        ResourcePoolService.clear();
        AbilityService.clear();
    }
}
