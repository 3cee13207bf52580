/*
 * Game tests that parse combat-rule JSON through CombatTraitGameTests.parsedRules and check how
 * condition groups compile into a ConditionProgram and how that program judges hits. Most tests
 * never touch the world: they build synthetic Evaluation records with evaluation and withStacks
 * and ask the rule's program whether it matches, passing RuleLookup.NONE. Other tests inspect the
 * compiled shape instead, through checkCount, hasStackCondition, usesVariables and the
 * event-window lists. The last test registers a grouped rule on a real gun item and drives
 * CombatRuleHandler.onHit, reading the outcome back from a permanent variable in
 * CombatStateService. It then registers an empty list for that item before finishing.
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
import org.bridatro.pointblankevents.register.ConditionProgram;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.bridatro.pointblankevents.service.CombatStateService;

/**
 * Coverage of grouped conditions: {@code anyOf} alternation, {@code
 * noneOf}/{@code not} negation, {@code allOf}, nesting, malformed groups, and
 * grouped conditions on live hits.
 */
@GameTestHolder("pointblankevents")
@PrefixGameTestTemplate(false)
public final class ConditionCompositionGameTests {
    /**
     * Gun id for the live-hit test: CombatTraitGameTests.testGun builds the stack from it, and the
     * rule is registered against that stack's item.
     */
    private static final ResourceLocation COMPOSITION_TEST_GUN = ResourceLocation.fromNamespaceAndPath("pointblank", "aug");

    /**
     * Holds only static test methods, so the class is never instantiated.
     */
    private ConditionCompositionGameTests() {
    }

    /**
     * Walks the full truth table of a two-member anyOf. Shot index 7 meets minShotIndex 5 and shot
     * index 0 does not, so the four calls cover first-only, second-only, both and neither.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 80)
    public static void anyOfMatchesWhenOneMemberMatches(@NotNull GameTestHelper helper) {
        // Matches when aiming or when the shot index is at least 5.
        PBEventCombatRules.Rule rule = single(helper, """
                {
                  "combatRules": [
                    {
                      "id": "either",
                      "trigger": "hit",
                      "conditions": {
                        "anyOf": [
                          {"aiming": true},
                          {"minShotIndex": 5}
                        ]
                      },
                      "effects": {"damageMultiplier": 2.0}
                    }
                  ]
                }
                """);

        helper.m_246336_(matches(rule, evaluation(true, 0)),
                "anyOf rejected a matching first member");
        helper.m_246336_(matches(rule, evaluation(false, 7)),
                "anyOf rejected a matching second member");
        helper.m_246336_(matches(rule, evaluation(true, 7)),
                "anyOf rejected two matching members");
        helper.m_246336_(!matches(rule, evaluation(false, 0)),
                "anyOf accepted an evaluation matching neither");

        helper.m_177412_();
    }

    /**
     * noneOf is checked as the inverse of anyOf with the same two members. It should pass only
     * when neither aiming nor a shot index of at least 5 holds.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 80)
    public static void noneOfAndNotRejectMatchingMembers(@NotNull GameTestHelper helper) {
        PBEventCombatRules.Rule noneOf = single(helper, """
                {
                  "combatRules": [
                    {
                      "id": "neither",
                      "trigger": "hit",
                      "conditions": {
                        "noneOf": [
                          {"aiming": true},
                          {"minShotIndex": 5}
                        ]
                      },
                      "effects": {"damageMultiplier": 2.0}
                    }
                  ]
                }
                """);
        // With evaluation(false, 0) neither member holds, so this is the only accepting case for
        // noneOf.
        helper.m_246336_(matches(noneOf, evaluation(false, 0)),
                "noneOf rejected an evaluation matching neither");
        helper.m_246336_(!matches(noneOf, evaluation(true, 0)),
                "noneOf accepted a matching first member");
        helper.m_246336_(!matches(noneOf, evaluation(false, 7)),
                "noneOf accepted a matching second member");

        // not takes a single condition object rather than an array; this rule inverts the aiming
        // check alone.
        PBEventCombatRules.Rule not = single(helper, """
                {
                  "combatRules": [
                    {
                      "id": "inverted",
                      "trigger": "hit",
                      "conditions": {"not": {"aiming": true}},
                      "effects": {"damageMultiplier": 2.0}
                    }
                  ]
                }
                """);
        helper.m_246336_(matches(not, evaluation(false, 0)),
                "not rejected a non-matching evaluation");
        helper.m_246336_(!matches(not, evaluation(true, 0)),
                "not accepted a matching evaluation");

        helper.m_177412_();
    }

    /**
     * Checks that a flat key and a group in the same conditions object must both hold. Also checks
     * that a group may appear as a member of another group, and that allOf needs every member.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 80)
    public static void groupsComposeWithFlatMembersAndNestOneAnother(@NotNull GameTestHelper helper) {
        // The flat member survives next to the group...
        PBEventCombatRules.Rule mixed = single(helper, """
                {
                  "combatRules": [
                    {
                      "id": "flat_and_group",
                      "trigger": "hit",
                      "conditions": {
                        "aiming": true,
                        "anyOf": [
                          {"minShotIndex": 5},
                          {"maxShotIndex": 1}
                        ]
                      },
                      "effects": {"damageMultiplier": 2.0}
                    }
                  ]
                }
                """);
        // Aiming holds, and shot index 0 satisfies maxShotIndex 1 even though it fails
        // minShotIndex 5, so the anyOf holds through its second branch.
        helper.m_246336_(matches(mixed, evaluation(true, 0)),
                "A flat member plus a satisfied group was rejected");
        helper.m_246336_(!matches(mixed, evaluation(false, 0)),
                "A failed flat member did not reject the rule");
        // Shot index 3 sits between the two bounds: it is below 5 and above 1, so the group fails
        // while aiming holds, and the whole rule must reject.
        helper.m_246336_(!matches(mixed, evaluation(true, 3)),
                "A failed group did not reject the rule despite the flat member holding");

        // ...and groups can hold other groups.
        PBEventCombatRules.Rule nested = single(helper, """
                {
                  "combatRules": [
                    {
                      "id": "nested",
                      "trigger": "hit",
                      "conditions": {
                        "anyOf": [
                          {"noneOf": [{"aiming": true}]},
                          {"minShotIndex": 5}
                        ]
                      },
                      "effects": {"damageMultiplier": 2.0}
                    }
                  ]
                }
                """);
        // Not aiming makes the inner noneOf true, which alone satisfies the outer anyOf at shot
        // index 0.
        helper.m_246336_(matches(nested, evaluation(false, 0)),
                "Nested noneOf branch did not match");
        // Aiming makes the inner noneOf false, so only shot index 7 meeting minShotIndex 5 can
        // carry the match.
        helper.m_246336_(matches(nested, evaluation(true, 7)),
                "Nested sibling branch did not match");
        // Aiming with shot index 0 fails both branches: the noneOf is false and 0 is below 5.
        helper.m_246336_(!matches(nested, evaluation(true, 0)),
                "Nested group accepted an evaluation matching neither");

        PBEventCombatRules.Rule allOf = single(helper, """
                {
                  "combatRules": [
                    {
                      "id": "both",
                      "trigger": "hit",
                      "conditions": {
                        "allOf": [
                          {"aiming": true},
                          {"minShotIndex": 5}
                        ]
                      },
                      "effects": {"damageMultiplier": 2.0}
                    }
                  ]
                }
                """);
        // Aiming with shot index 7 satisfies both members; aiming with shot index 0 below must
        // fail because only one member holds.
        helper.m_246336_(matches(allOf, evaluation(true, 7)),
                "allOf rejected an evaluation matching both");
        helper.m_246336_(!matches(allOf, evaluation(true, 0)),
                "allOf accepted a partially matching evaluation");

        helper.m_177412_();
    }

    /**
     * Inspects the compiled program rather than its verdicts. The number of checks must follow the
     * declared keys, and a rule without conditions must not get a program of its own.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 80)
    public static void compilesOnlyDeclaredMembersIntoChecks(@NotNull GameTestHelper helper) {
        // A rule without conditions shares the single empty program.
        PBEventCombatRules.Rule bare = single(helper, """
                {
                  "combatRules": [
                    {"id": "bare", "trigger": "hit", "effects": {"damageMultiplier": 2.0}}
                  ]
                }
                """);
        // Reference comparison: the rule must hold the shared ConditionProgram.ALWAYS instance
        // itself, not merely an equivalent empty program.
        helper.m_246336_(bare.program() == ConditionProgram.ALWAYS,
                "A rule with no conditions did not reach the shared empty program");
        helper.m_246336_(bare.program().checkCount() == 0,
                "A rule with no conditions compiled to "
                        + bare.program().checkCount() + " checks");

        PBEventCombatRules.Rule two = single(helper, """
                {
                  "combatRules": [
                    {
                      "id": "two",
                      "trigger": "hit",
                      "conditions": {"aiming": true, "minStacks": 3},
                      "effects": {"trackStacks": true, "maxStacks": 5, "damageMultiplier": 2.0}
                    }
                  ]
                }
                """);
        // aiming and minStacks each add one check, giving 2. The effects declare trackStacks with
        // maxStacks 5 next to the minStacks condition.
        helper.m_246336_(two.program().checkCount() == 2,
                "Two declared conditions compiled to " + two.program().checkCount() + " checks");
        helper.m_246336_(two.program().hasStackCondition(),
                "A declared minStacks was not reported as a stack bound");

        // minAmmo and maxAmmo are expected to compile into a single range check.
        PBEventCombatRules.Rule range = single(helper, """
                {
                  "combatRules": [
                    {
                      "id": "range",
                      "trigger": "hit",
                      "conditions": {"minAmmo": 2, "maxAmmo": 8},
                      "effects": {"damageMultiplier": 2.0}
                    }
                  ]
                }
                """);
        helper.m_246336_(range.program().checkCount() == 1,
                "An ammo range compiled to " + range.program().checkCount()
                        + " checks instead of one");
        // No variables key appears in this rule, so the program must not report that it uses
        // variables.
        helper.m_246336_(!range.program().usesVariables(),
                "A rule with no variables claimed to use them");
        helper.m_177412_();
    }

    /**
     * Checks that members placed inside an anyOf are still seen by the program-wide queries. Those
     * queries are usesVariables and allEventWindows.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 80)
    public static void nestedMembersStayDiscoverable(@NotNull GameTestHelper helper) {
        // Variable and event-window conditions inside a group must still be found.
        PBEventCombatRules.Rule nestedVariable = single(helper, """
                {
                  "combatRules": [
                    {
                      "id": "nested_variable",
                      "trigger": "hit",
                      "conditions": {
                        "anyOf": [
                          {"variables": {"permanent.charge": {"min": 3}}},
                          {"minShotIndex": 9}
                        ]
                      },
                      "effects": {"damageMultiplier": 2.0}
                    }
                  ]
                }
                """);
        // The only variable condition sits in the first anyOf branch, so the flag can only come
        // from walking into the group.
        helper.m_246336_(nestedVariable.program().usesVariables(),
                "A variable condition nested in a group did not mark the program as using variables");

        PBEventCombatRules.Rule nestedWindow = single(helper, """
                {
                  "combatRules": [
                    {
                      "id": "nested_window",
                      "trigger": "hit",
                      "conditions": {
                        "anyOf": [
                          {"eventWindow": {"event": "kill", "withinTicks": 60, "minCount": 1}},
                          {"minShotIndex": 9}
                        ]
                      },
                      "effects": {"damageMultiplier": 2.0}
                    }
                  ]
                }
                """);
        // eventWindows lists only flat members and must stay empty here; allEventWindows must also
        // reach into groups and find exactly the one kill window.
        helper.m_246336_(nestedWindow.conditions().eventWindows().isEmpty(),
                "A nested event window leaked into the flat member list");
        helper.m_246336_(nestedWindow.conditions().allEventWindows().size() == 1,
                "A nested event window was not discoverable, found "
                        + nestedWindow.conditions().allEventWindows().size());
        helper.m_177412_();
    }

    /**
     * Splits evaluation into the base pass, matchesBase, and the full pass, matches, on an
     * evaluation whose stack count is set with withStacks.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 80)
    public static void nestedStackBoundsWaitForTheStackPass(@NotNull GameTestHelper helper) {
        // The base pass cannot judge a stack bound nested in a group, so it
        // must leave the decision to the stack pass.
        PBEventCombatRules.Rule rule = single(helper, """
                {
                  "combatRules": [
                    {
                      "id": "nested_stacks",
                      "trigger": "hit",
                      "conditions": {
                        "anyOf": [
                          {"minStacks": 3},
                          {"minShotIndex": 9}
                        ]
                      },
                      "effects": {"trackStacks": true, "maxStacks": 5, "damageMultiplier": 2.0}
                    }
                  ]
                }
                """);

        // Without this flag the nested minStacks would be missed, as the failure message states.
        helper.m_246336_(rule.program().hasStackCondition(),
                "A stack bound nested in a group was not reported, so stacks would never be tracked");
        // At shot index 0 the minShotIndex 9 branch fails. The base pass must still accept,
        // because the minStacks 3 branch cannot be judged until stacks are known.
        helper.m_246336_(rule.program().matchesBase(evaluation(false, 0), ConditionProgram.RuleLookup.NONE),
                "The base pass pre-judged a nested stack bound and rejected the rule early");
        // With 1 stack neither branch holds (1 is below 3 and 0 is below 9), so the full pass must
        // reject.
        helper.m_246336_(!rule.program().matches(withStacks(evaluation(false, 0), 1), ConditionProgram.RuleLookup.NONE),
                "The stack pass ignored a nested stack bound");
        // With 4 stacks the minStacks 3 branch holds, so the anyOf and the rule pass even though
        // the shot index branch still fails.
        helper.m_246336_(rule.program().matches(withStacks(evaluation(false, 0), 4), ConditionProgram.RuleLookup.NONE),
                "The stack pass rejected a satisfied nested stack bound");
        helper.m_177412_();
    }

    /**
     * Malformed groups must drop the whole rule rather than a single member, so both parses are
     * expected to return an empty list.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 80)
    public static void dropsRulesWithMalformedGroups(@NotNull GameTestHelper helper) {
        // The anyOf array holds a bare string instead of a condition object.
        List<PBEventCombatRules.Rule> notObjects = CombatTraitGameTests.parsedRules("""
                {
                  "combatRules": [
                    {
                      "id": "bad",
                      "trigger": "hit",
                      "conditions": {"anyOf": ["aiming"]},
                      "effects": {"damageMultiplier": 2.0}
                    }
                  ]
                }
                """, "pointblankevents:gametest_bad_group");
        helper.m_246336_(notObjects.isEmpty(),
                "A group with a non-object member produced " + notObjects.size() + " rule(s) instead of none");

        // Builds the innermost condition, which the loop then wraps from both sides.
        StringBuilder deep = new StringBuilder("{\"aiming\": true}");
        for (int index = 0; index < 12; index++) {
            // Each pass prepends an anyOf opener and appends its closer. After the first pass the
            // text is {"anyOf": [{"aiming": true}]}, and after 12 passes the aiming check sits
            // under 12 nested anyOf levels.
            deep.insert(0, "{\"anyOf\": [").append("]}");
        }
        // The text block is formatted with the nested string in place of %s, so the generated
        // object becomes the rule's conditions value.
        List<PBEventCombatRules.Rule> tooDeep = CombatTraitGameTests.parsedRules(("""
                {
                  "combatRules": [
                    {
                      "id": "deep",
                      "trigger": "hit",
                      "conditions": %s,
                      "effects": {"damageMultiplier": 2.0}
                    }
                  ]
                }
                """).formatted(deep), "pointblankevents:gametest_deep_group");
        // An empty result is expected, so 12 levels must be beyond what the parser accepts for a
        // group.
        helper.m_246336_(tooDeep.isEmpty(),
                "An over-nested condition group produced " + tooDeep.size() + " rule(s) instead of none");
        helper.m_177412_();
    }

    /**
     * Drives the grouped rule through CombatRuleHandler.onHit three times. Each firing is counted
     * in the permanent variable fired, so the counts 0, 1 and 2 show which hits matched.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 100)
    public static void groupedConditionsGateLiveHits(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = CombatTraitGameTests.testGun(helper, COMPOSITION_TEST_GUN);
        player.m_150109_().m_6836_(0, gun);

        LivingEntity healthy = helper.m_177168_(EntityType.f_20501_, 1, 2, 1);
        healthy.m_21153_(healthy.m_21233_());

        // The same id is used as the parse source for the rule and as the owner key when reading
        // the permanent variable back.
        String owner = "pointblankevents:gametest_group_live";
        // The rule has no damage effect; its only observable result is the add operation on fired,
        // and the assertions expect each firing to raise it by 1.
        PBEventCombatRules.register(gun.m_41720_(), CombatTraitGameTests.parsedRules("""
                {
                  "combatRules": [
                    {
                      "id": "burning_or_wounded",
                      "trigger": "hit",
                      "conditions": {
                        "anyOf": [
                          {"targetOnFire": true},
                          {"maxTargetHealthFraction": 0.5}
                        ]
                      },
                      "effects": {
                        "variables": {"fired": {"scope": "permanent", "operation": "add"}}
                      }
                    }
                  ]
                }
                """, owner));

        // One damage source, built from the player, is reused for all three simulated hits.
        DamageSource source = player.m_269291_().m_269075_(player);
        // First hit: the target has just been given the value restored above, and the assertion
        // expects neither branch to hold, so fired stays at 0.
        CombatRuleHandler.onHit(new GunHitEvent(player, healthy, gun, null, source, 5.0F));
        helper.m_246336_(CombatStateService.permanentValue(gun, owner, "fired") == 0.0,
                "A group matching neither branch still fired the rule");

        // The same setter now receives a quarter of that value. The assertion expects the health
        // branch (0.25 against the 0.5 cap) to fire, taking fired to 1.
        healthy.m_21153_(healthy.m_21233_() * 0.25F);
        CombatRuleHandler.onHit(new GunHitEvent(player, healthy, gun, null, source, 5.0F));
        helper.m_246336_(CombatStateService.permanentValue(gun, owner, "fired") == 1.0,
                "A group whose health branch held did not fire the rule");

        // Health is restored before the next call so that the third increment can only come from
        // the burning branch.
        healthy.m_21153_(healthy.m_21233_());
        healthy.m_20254_(5);
        CombatRuleHandler.onHit(new GunHitEvent(player, healthy, gun, null, source, 5.0F));
        helper.m_246336_(CombatStateService.permanentValue(gun, owner, "fired") == 2.0,
                "A group whose burning branch held did not fire the rule");

        // Registers an empty rule list for the gun's item, so the composition rule is not left on
        // that item for other tests.
        PBEventCombatRules.register(gun.m_41720_(), List.of());
        helper.m_177412_();
    }

    /**
     * Parses the JSON under a fixed source id. When the count is not exactly one it reports the
     * count through the helper, then returns the first rule.
     */
    @NotNull
    private static PBEventCombatRules.Rule single(@NotNull GameTestHelper helper, @NotNull String json) {
        List<PBEventCombatRules.Rule> rules = CombatTraitGameTests.parsedRules(json, "pointblankevents:gametest_composition");
        if (rules.size() != 1) {
            helper.m_177284_("Expected exactly one parsed rule, got " + rules.size());
        }
        return rules.get(0);
    }

    /**
     * Runs the rule's full compiled program, stack pass included, against the evaluation with
     * RuleLookup.NONE as the lookup.
     */
    private static boolean matches(@NotNull PBEventCombatRules.Rule rule,
                                   @NotNull PBEventCombatRules.Evaluation evaluation) {
        return rule.program().matches(evaluation, ConditionProgram.RuleLookup.NONE);
    }

    /**
     * Only aiming and shot index vary between calls; every other argument is the same constant in
     * all synthetic cases. Any difference in a verdict therefore comes from these two inputs.
     */
    @NotNull
    private static PBEventCombatRules.Evaluation evaluation(boolean aiming, int shotIndex) {
        return new PBEventCombatRules.Evaluation(
                aiming, false, 0L, 10, 10, shotIndex, 0, 1L, -1, -1D,
                false, false, true, false, 0
        );
    }

    /**
     * Delegates to Evaluation.withStacks to get an evaluation carrying the given stack count,
     * which the stack pass reads.
     */
    @NotNull
    private static PBEventCombatRules.Evaluation withStacks(@NotNull PBEventCombatRules.Evaluation evaluation,
                                                            int stacks) {
        return evaluation.withStacks(stacks);
    }
}
