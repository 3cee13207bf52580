/*
 * Checks how damage multipliers from combat rules combine, first as bare arithmetic and then on
 * real hits. The arithmetic tests parse JSON rule bodies through CombatTraitGameTests.parsedRules,
 * feed each rule and a multiplier into a fresh DamageStackResolver, and compare resolve() with a
 * worked product. The live tests register rules on the test gun's item, then either call
 * CombatRuleService.collect to inspect ordering or pass a GunHitEvent through
 * CombatRuleHandler.onHit and read back its damage. Registration is keyed on the item, so each
 * live test resets it to an empty list in a finally block.
 */
package org.bridatro.pointblankevents.gametest;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.events.GunHitEvent;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.bridatro.pointblankevents.service.CombatRuleService;
import org.bridatro.pointblankevents.service.CombatStateService;
import org.bridatro.pointblankevents.service.DamageStackResolver;

/**
 * In-game coverage for the stack-group stacking policies.
 *
 * <p>Besides the resolver arithmetic, these tests check that rules parsed through the real loader
 * reach live hits in priority order, and that policies govern real damage rather than detached numbers.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("pointblankevents")
public final class StackingPolicyGameTests {

    /**
     * Every live test registers its rules on the item of a stack built from this id, so all of
     * them share one registration slot that each one must clear afterwards.
     */
    private static final ResourceLocation STACKING_TEST_GUN = ResourceLocation.fromNamespaceAndPath("pointblank", "g36k");
    /**
     * Tolerance for float hit damage, looser than the 1e-6 used on resolver doubles because
     * GunHitEvent damage is a float and products such as 10 × 1.2 × 1.5 may not come out exact.
     */
    private static final float EPSILON = 1.0E-4F;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private StackingPolicyGameTests() {
    }

    /**
     * Ungrouped rules must keep compounding multiplicatively.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 80)
    public static void ungroupedRulesKeepCompoundingAsTheyAlwaysDid(@NotNull GameTestHelper helper) {
        // Neither rule has a stackGroup, so both fall back to the default policy, which
        // rejectsUnknownStackingPolicies checks is multiplicative.
        final List<PBEventCombatRules.Rule> rules = rules("""
                {"id": "a", "trigger": "hit", "effects": {"damageMultiplier": 1.2}},
                {"id": "b", "trigger": "hit", "effects": {"damageMultiplier": 1.5}}
                """);

        // The resolver takes the multiplier as a separate argument, so the parsed rule supplies
        // the group and policy while the caller supplies the number; here they are kept equal to
        // the JSON values.
        final DamageStackResolver resolver = new DamageStackResolver();
        resolver.add(rules.get(0), 1.2D);
        resolver.add(rules.get(1), 1.5D);

        // 1.2 × 1.5 = 1.8.
        assertClose(helper, resolver.resolve(), 1.8D, "ungrouped rules should multiply");
        helper.m_177412_();
    }

    /**
     * Each stacking policy resolves a two-member group as declared.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 80)
    public static void groupedRulesResolveUnderTheirDeclaredPolicy(@NotNull GameTestHelper helper) {
        // Worked values: multiplicative 1.2 × 1.5 = 1.8; additive 1 + 0.2 + 0.5 = 1.7;
        // highest_only keeps 1.5; first_only keeps 1.2, the member added first.
        assertPolicy(helper, "multiplicative", 1.2D, 1.5D, 1.8D);
        assertPolicy(helper, "additive", 1.2D, 1.5D, 1.7D);
        assertPolicy(helper, "highest_only", 1.2D, 1.5D, 1.5D);
        // lowest_only uses two reductions so the expected 0.8 differs from both the first member
        // (0.9) and the product (0.72).
        assertPolicy(helper, "lowest_only", 0.9D, 0.8D, 0.8D);
        assertPolicy(helper, "first_only", 1.2D, 1.5D, 1.2D);

        // Ten additive +10% sources reach +100%, not the +159% they compound to multiplicatively.
        final List<PBEventCombatRules.Rule> many = rules(build(10, "additive"));
        // Each of the ten rules is added with 1.1, matching the damageMultiplier that build writes
        // into every body.
        final DamageStackResolver resolver = new DamageStackResolver();
        for (final PBEventCombatRules.Rule rule : many) {
            resolver.add(rule, 1.1D);
        }
        // Additive resolution gives 1 + 10 × 0.1 = 2.0; any rounding from summing 0.1 ten times
        // stays within the 1e-6 tolerance of assertClose.
        assertClose(helper, resolver.resolve(), 2.0D, "ten additive 10% sources");
        helper.m_177412_();
    }

    /** Two additive groups still multiply with each other. */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 80)
    public static void separateGroupsCombineMultiplicatively(@NotNull GameTestHelper helper) {
        // Two rules share the elemental group and one sits alone in precision, all additive, so
        // adding happens within a group and multiplying happens across groups.
        final List<PBEventCombatRules.Rule> rules = rules("""
                {"id": "fire_a", "trigger": "hit", "stackGroup": "elemental", "stacking": "additive",
                 "effects": {"damageMultiplier": 1.2}},
                {"id": "fire_b", "trigger": "hit", "stackGroup": "elemental", "stacking": "additive",
                 "effects": {"damageMultiplier": 1.3}},
                {"id": "precision", "trigger": "hit", "stackGroup": "precision", "stacking": "additive",
                 "effects": {"damageMultiplier": 2.0}}
                """);

        final DamageStackResolver resolver = new DamageStackResolver();
        resolver.add(rules.get(0), 1.2D);
        resolver.add(rules.get(1), 1.3D);
        // precision is the only member of its group, so its additive sum is 1 + 1.0 = 2.0, and it
        // multiplies the elemental total rather than adding to it.
        resolver.add(rules.get(2), 2.0D);

        // (1 + 0.2 + 0.3) * 2.0 = 3.0
        assertClose(helper, resolver.resolve(), 3.0D, "two additive groups multiplying with each other");
        helper.m_177412_();
    }

    /**
     * Priority ordering survives the full collect path.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 80)
    public static void rulesArriveInPriorityOrder(@NotNull GameTestHelper helper) {
        // The gun stack is placed into slot 0 of the player's inventory before any rule lookup,
        // since collect is given the player as well as the stack.
        final Player player = helper.m_177368_();
        final ItemStack gun = CombatTraitGameTests.testGun(helper, STACKING_TEST_GUN);
        player.m_150109_().m_6836_(0, gun);
        // register replaces the item's rules for every caller, so the finally block clears them
        // even when a check fails, keeping these rules out of later tests that use the same gun
        // item.
        try {
            // Priorities are declared out of order (1, 100, 50), so a result left in declaration
            // order or sorted ascending fails at least one check below.
            PBEventCombatRules.register(gun.m_41720_(), CombatTraitGameTests.parsedRules("""
                    {
                      "combatRules": [
                        {"id": "low", "trigger": "hit", "priority": 1, "effects": {"damageMultiplier": 1.1}},
                        {"id": "high", "trigger": "hit", "priority": 100, "effects": {"damageMultiplier": 1.2}},
                        {"id": "middle", "trigger": "hit", "priority": 50, "effects": {"damageMultiplier": 1.3}}
                      ]
                    }
                    """, "pointblankevents:gametest_priority"));

            // collect is expected to return the HIT rules in descending priority: high (100),
            // middle (50), low (1).
            final List<CombatRuleService.BoundRule> collected = CombatRuleService.collect(
                    player, gun, PBEventCombatRules.Trigger.HIT);

            // The count is checked before the three index lookups, and each failure message names
            // the id actually found.
            helper.m_246336_(collected.size() == 3, "Expected three collected rules, got " + collected.size());
            helper.m_246336_(collected.get(0).rule().id().equals("high"),
                    "Highest priority did not sort first, got " + collected.get(0).rule().id());
            helper.m_246336_(collected.get(1).rule().id().equals("middle"),
                    "Middle priority did not sort second, got " + collected.get(1).rule().id());
            helper.m_246336_(collected.get(2).rule().id().equals("low"),
                    "Lowest priority did not sort last, got " + collected.get(2).rule().id());
            helper.m_177412_();
        } finally {
            // Registering an empty list resets the item so no rules linger after this test.
            PBEventCombatRules.register(gun.m_41720_(), List.of());
        }
    }

    /** Equal priorities keep declaration order; a plain comparator gives no such guarantee. */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 80)
    public static void equalPrioritiesKeepDeclarationOrder(@NotNull GameTestHelper helper) {
        final Player player = helper.m_177368_();
        final ItemStack gun = CombatTraitGameTests.testGun(helper, STACKING_TEST_GUN);
        player.m_150109_().m_6836_(0, gun);
        try {
            // No rule sets a priority, so all three default to zero and tie; only a stable sort
            // keeps first, second, third.
            PBEventCombatRules.register(gun.m_41720_(), CombatTraitGameTests.parsedRules("""
                    {
                      "combatRules": [
                        {"id": "first", "trigger": "hit", "effects": {"damageMultiplier": 1.1}},
                        {"id": "second", "trigger": "hit", "effects": {"damageMultiplier": 1.2}},
                        {"id": "third", "trigger": "hit", "effects": {"damageMultiplier": 1.3}}
                      ]
                    }
                    """, "pointblankevents:gametest_stable_order"));

            final List<CombatRuleService.BoundRule> collected = CombatRuleService.collect(
                    player, gun, PBEventCombatRules.Trigger.HIT);

            // All three positions are checked in one condition, since any swap among tied rules
            // shows the sort was not stable.
            helper.m_246336_(collected.get(0).rule().id().equals("first")
                            && collected.get(1).rule().id().equals("second")
                            && collected.get(2).rule().id().equals("third"),
                    "The priority sort was not stable across equal priorities");
            helper.m_177412_();
        } finally {
            PBEventCombatRules.register(gun.m_41720_(), List.of());
        }
    }

    /** Policies reach real damage: the hit event carries what rule resolution produced. */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 100)
    public static void policiesGovernLiveHitDamage(@NotNull GameTestHelper helper) {
        final Player player = helper.m_177368_();
        final ItemStack gun = CombatTraitGameTests.testGun(helper, STACKING_TEST_GUN);
        player.m_150109_().m_6836_(0, gun);
        try {
            // The target is spawned at relative position (1, 2, 1), and its health is set before
            // any hit is applied.
            final LivingEntity target = helper.m_177168_(EntityType.f_20501_, 1, 2, 1);
            target.m_21153_(target.m_21233_());
            // One damage source built from the player is reused for all three hit events below.
            final DamageSource source = player.m_269291_().m_269075_(player);

            // Ungrouped rules compound: 10 * 1.2 * 1.5 = 18
            PBEventCombatRules.register(gun.m_41720_(), CombatTraitGameTests.parsedRules("""
                    {
                      "combatRules": [
                        {"id": "a", "trigger": "hit", "effects": {"damageMultiplier": 1.2}},
                        {"id": "b", "trigger": "hit", "effects": {"damageMultiplier": 1.5}}
                      ]
                    }
                    """, "pointblankevents:gametest_live_multiplicative"));
            // Each stage builds a new event with base damage 10 and a null fourth argument; onHit
            // changes the event's damage in place and getDamage reads the result.
            final GunHitEvent compounded = new GunHitEvent(player, target, gun, null, source, 10.0F);
            CombatRuleHandler.onHit(compounded);
            helper.m_246336_(Math.abs(compounded.getDamage() - 18.0F) < EPSILON,
                    "Ungrouped rules did not compound on a live hit, got " + compounded.getDamage());

            // An additive group: 10 * (1 + 0.2 + 0.5) = 17
            PBEventCombatRules.register(gun.m_41720_(), CombatTraitGameTests.parsedRules("""
                    {
                      "combatRules": [
                        {"id": "a", "trigger": "hit", "stackGroup": "kit", "stacking": "additive",
                         "effects": {"damageMultiplier": 1.2}},
                        {"id": "b", "trigger": "hit", "stackGroup": "kit", "stacking": "additive",
                         "effects": {"damageMultiplier": 1.5}}
                      ]
                    }
                    """, "pointblankevents:gametest_live_additive"));
            final GunHitEvent added = new GunHitEvent(player, target, gun, null, source, 10.0F);
            CombatRuleHandler.onHit(added);
            helper.m_246336_(Math.abs(added.getDamage() - 17.0F) < EPSILON,
                    "An additive group did not resolve on a live hit, got " + added.getDamage());

            // first_only takes the member sorted first, priority deciding: 10 * 1.2 = 12
            PBEventCombatRules.register(gun.m_41720_(), CombatTraitGameTests.parsedRules("""
                    {
                      "combatRules": [
                        {"id": "weak_but_high", "trigger": "hit", "priority": 100, "stackGroup": "kit",
                         "stacking": "first_only", "effects": {"damageMultiplier": 1.2}},
                        {"id": "strong_but_low", "trigger": "hit", "priority": 1, "stackGroup": "kit",
                         "stacking": "first_only", "effects": {"damageMultiplier": 5.0}}
                      ]
                    }
                    """, "pointblankevents:gametest_live_first_only"));
            final GunHitEvent first = new GunHitEvent(player, target, gun, null, source, 10.0F);
            CombatRuleHandler.onHit(first);
            helper.m_246336_(Math.abs(first.getDamage() - 12.0F) < EPSILON,
                    "first_only did not take the highest-priority member, got " + first.getDamage());
            // Reached only after all three stages; the finally block still clears the
            // registration.
            helper.m_177412_();
        } finally {
            PBEventCombatRules.register(gun.m_41720_(), List.of());
        }
    }

    /** Every rule of one trigger sees the incoming damage, not the damage an earlier rule already changed. */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 100)
    public static void everyRuleInATriggerSeesTheSameIncomingDamage(@NotNull GameTestHelper helper) {
        final Player player = helper.m_177368_();
        final ItemStack gun = CombatTraitGameTests.testGun(helper, STACKING_TEST_GUN);
        player.m_150109_().m_6836_(0, gun);
        try {
            final LivingEntity target = helper.m_177168_(EntityType.f_20501_, 1, 2, 1);
            target.m_21153_(target.m_21233_());
            // The same owner string is passed to parsedRules and to permanentValue, so the values
            // read back are the ones these rules wrote.
            final String owner = "pointblankevents:gametest_same_damage";

            // Each rule records the damage it saw into a permanent variable.
            PBEventCombatRules.register(gun.m_41720_(), CombatTraitGameTests.parsedRules("""
                    {
                      "combatRules": [
                        {
                          "id": "first_seen", "trigger": "hit", "priority": 10,
                          "effects": {
                            "damageMultiplier": 2.0,
                            "variables": {"seen_first": {"scope": "permanent", "operation": "set", "value": "damage"}}
                          }
                        },
                        {
                          "id": "second_seen", "trigger": "hit", "priority": 1,
                          "effects": {
                            "damageMultiplier": 3.0,
                            "variables": {"seen_second": {"scope": "permanent", "operation": "set", "value": "damage"}}
                          }
                        }
                      ]
                    }
                    """, owner));
            final DamageSource source = player.m_269291_().m_269075_(player);
            final GunHitEvent event = new GunHitEvent(player, target, gun, null, source, 10.0F);
            // A single onHit call runs both rules; their variable effects record the damage each
            // rule saw, and the resolved multiplier is applied to the event.
            CombatRuleHandler.onHit(event);

            // Both reads must equal the base damage of 10, which shows that every rule of the
            // trigger sees the same incoming value.
            final double seenFirst = CombatStateService.permanentValue(gun, owner, "seen_first");
            final double seenSecond = CombatStateService.permanentValue(gun, owner, "seen_second");
            helper.m_246336_(Math.abs(seenFirst - 10.0D) < EPSILON,
                    "The first rule did not see the incoming damage, got " + seenFirst);
            helper.m_246336_(Math.abs(seenSecond - 10.0D) < EPSILON,
                    "The second rule saw damage already modified by the first, got " + seenSecond);

            // 10 * 2.0 * 3.0 = 60
            helper.m_246336_(Math.abs(event.getDamage() - 60.0F) < EPSILON,
                    "Both multipliers did not reach the hit, got " + event.getDamage());
            helper.m_177412_();
        } finally {
            PBEventCombatRules.register(gun.m_41720_(), List.of());
        }
    }

    /**
     * Wraps comma-separated rule objects in a combatRules array under one fixed owner, so callers
     * must not leave a trailing comma between or after the bodies.
     */
    @NotNull
    private static List<PBEventCombatRules.Rule> rules(@NotNull String ruleBodies) {
        return CombatTraitGameTests.parsedRules(
                "{\"combatRules\": [" + ruleBodies + "]}",
                "pointblankevents:gametest_stacking");
    }

    /**
     * Builds rules a and b in the same group kit with the same policy, then adds them in
     * declaration order so first_only keeps a's multiplier.
     */
    private static void assertPolicy(
            @NotNull GameTestHelper helper,
            @NotNull String policy,
            final double firstMultiplier,
            final double secondMultiplier,
            final double expected
    ) {
        // formatted fills %s with the double's string form, for example 1.2 becomes "1.2", so the
        // JSON value matches the multiplier passed to add.
        final List<PBEventCombatRules.Rule> rules = rules("""
                {"id": "a", "trigger": "hit", "stackGroup": "kit", "stacking": "%s",
                 "effects": {"damageMultiplier": %s}},
                {"id": "b", "trigger": "hit", "stackGroup": "kit", "stacking": "%s",
                 "effects": {"damageMultiplier": %s}}
                """.formatted(policy, firstMultiplier, policy, secondMultiplier));
        final DamageStackResolver resolver = new DamageStackResolver();
        resolver.add(rules.get(0), firstMultiplier);
        resolver.add(rules.get(1), secondMultiplier);
        // The policy name is used as the label in the failure message, so a failing case names its
        // own policy.
        assertClose(helper, resolver.resolve(), expected, policy);
    }

    /** Misspelling a policy must not silently fall back to multiplicative stacking. */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 80)
    public static void rejectsUnknownStackingPolicies(@NotNull GameTestHelper helper) {
        // A stacking value the parser does not know is expected to drop the whole rule, leaving an
        // empty list, rather than keep it under the default policy.
        final List<PBEventCombatRules.Rule> parsed = CombatTraitGameTests.parsedRules("""
                {
                  "combatRules": [
                    {"id": "bad", "trigger": "hit", "stacking": "sideways",
                     "effects": {"damageMultiplier": 1.2}}
                  ]
                }
                """, "pointblankevents:gametest_bad_stacking");
        helper.m_246336_(parsed.isEmpty(), "An unknown stacking policy produced "
                + parsed.size() + " rule(s) instead of none");

        // Omitted fields fall back to their defaults.
        final List<PBEventCombatRules.Rule> defaulted = rules("""
                {"id": "plain", "trigger": "hit", "effects": {"damageMultiplier": 1.2}}
                """);
        helper.m_246336_(defaulted.get(0).stacking() == PBEventCombatRules.StackingPolicy.MULTIPLICATIVE,
                "An omitted stacking policy did not default to multiplicative");
        helper.m_246336_(defaulted.get(0).priority() == 0, "An omitted priority did not default to zero");
        helper.m_246336_(defaulted.get(0).stackGroup() == null, "An omitted stackGroup was not null");
        helper.m_177412_();
    }

    /**
     * Compares resolver doubles within 1e-6; the failure message includes the label together with
     * the expected and actual values.
     */
    private static void assertClose(@NotNull GameTestHelper helper, final double actual, final double expected, @NotNull String what) {
        helper.m_246336_(Math.abs(actual - expected) < 1.0E-6D,
                "Expected " + what + " to resolve to " + expected + " but got " + actual);
    }

    /**
     * Produces count rule bodies with ids r0 to r(count − 1), all in group kit with the given
     * policy and multiplier 1.1, ready to pass to rules.
     */
    @NotNull
    private static String build(final int count, @NotNull String policy) {
        final StringBuilder builder = new StringBuilder();
        for (int index = 0; index < count; index++) {
            // The separator goes before every body except the first, so the list has no trailing
            // comma; a count of zero gives an empty string.
            if (index > 0) {
                builder.append(",\n");
            }
            builder.append("{\"id\": \"r").append(index).append("\", \"trigger\": \"hit\", ")
                    .append("\"stackGroup\": \"kit\", \"stacking\": \"").append(policy).append("\", ")
                    .append("\"effects\": {\"damageMultiplier\": 1.1}}");
        }
        return builder.toString();
    }
}
