/*
 * Runs in-world game tests over the expression language: constant folding, operator precedence,
 * the function table, variable binding, JSON forms, rejection of bad input and describe() output.
 * Two further tests register combat rules on a gun and drive CombatRuleHandler.onHit, checking
 * that expressions read live stack and damage values. The helpers assertConstant, assertValue and
 * assertRejected parse a source, evaluate it against a context and compare the result within
 * EPSILON. StubContext keeps values in maps and returns 0.0 for anything unset; CountingContext
 * also counts reads to show which operands were evaluated. Each live test finishes by registering
 * an empty rule list for the same item.
 */
package org.bridatro.pointblankevents.gametest;

import com.google.gson.JsonParser;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.bridatro.pointblankevents.expr.ExprContext;
import org.bridatro.pointblankevents.expr.ExprVariable;
import org.bridatro.pointblankevents.expr.Expression;
import org.bridatro.pointblankevents.expr.ExpressionException;
import org.bridatro.pointblankevents.expr.Expressions;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.bridatro.pointblankevents.service.CombatStateService;

/**
 * In-world coverage for the {@link org.bridatro.pointblankevents.expr} DSL: parsing, folding,
 * evaluation and rejection, plus expressions bound to live gun, player, and target state,
 * authored through the same JSON the combat rules use, and consumed by the real handlers.
 */
@GameTestHolder("pointblankevents")
@PrefixGameTestTemplate(false)
public final class ExpressionGameTests {

    /**
     * Gun id shared by both live tests; CombatTraitGameTests.testGun builds the stack, and rules
     * are registered on that stack's item.
     */
    private static final ResourceLocation EXPRESSION_TEST_GUN = ResourceLocation.fromNamespaceAndPath("pointblank", "ak12");
    /**
     * Tolerance for every double comparison here, since results such as 1 + 0.1 * 4 need not equal
     * 1.4 exactly in binary floating point.
     */
    private static final double EPSILON = 1.0e-9;

    /**
     * No instances are made; the test methods are all static.
     */
    private ExpressionGameTests() {
    }

    // --- Parsing, folding, and precedence ---

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 80)
    public static void foldsConstantSubtreesAtParseTime(@NotNull GameTestHelper helper) {
        // 2 * 3 = 6, plus 4 gives 10, and no variable is involved, so the whole tree should fold
        // to one constant.
        Expression folded = Expressions.parseString("2 * 3 + 4");
        helper.m_246336_(folded.isConstant(), "A wholly constant expression did not fold");
        assertValue(helper, folded, 10.0, "constant folding");

        // These use reference identity (==), so they check that folding returns the shared ONE and
        // ZERO instances, not just equal values.
        helper.m_246336_(Expressions.parseString("1.0") == Expression.ONE, "A declared 1.0 did not fold to the shared ONE instance");
        helper.m_246336_(Expressions.parseString("0.5 * 2") == Expression.ONE, "An expression folding to 1.0 did not reach the shared ONE instance");
        helper.m_246336_(Expressions.parseString("4 - 4") == Expression.ZERO, "An expression folding to 0 did not reach the shared ZERO instance");

        Expression live = Expressions.parseString("2 * stacks");
        helper.m_246336_(!live.isConstant(), "An expression reading a variable claimed to be constant");

        // The condition 1 > 0 is constant true, so the ternary should collapse to its then-branch
        // and the ammo branch should vanish from describe().
        Expression chosen = Expressions.parseString("1 > 0 ? stacks : ammo");
        helper.m_246336_(chosen.describe().equals("stacks"), "A constant ternary condition did not fold away, got: " + chosen.describe());

        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 80)
    public static void honoursOperatorPrecedenceAndAssociativity(@NotNull GameTestHelper helper) {
        assertConstant(helper, "1 + 2 * 3", 7.0, "multiplication before addition");
        assertConstant(helper, "(1 + 2) * 3", 9.0, "parentheses");
        assertConstant(helper, "10 - 2 - 3", 5.0, "left-associative subtraction");
        // Right associativity gives 2 ^ (3 ^ 2) = 2 ^ 9 = 512; grouping from the left would give 8
        // ^ 2 = 64.
        assertConstant(helper, "2 ^ 3 ^ 2", 512.0, "right-associative power");
        // Parsed as -(2 ^ 2) = -4; if unary minus bound tighter, the result would be (-2) ^ 2 = 4.
        assertConstant(helper, "-2 ^ 2", -4.0, "power binding tighter than unary minus");
        assertConstant(helper, "7 % 4", 3.0, "modulo");
        // 2 + 3 = 5 is evaluated first, then 5 > 4 gives true, which these expressions encode as
        // 1.0, with false as 0.0.
        assertConstant(helper, "2 + 3 > 4", 1.0, "arithmetic before comparison");
        assertConstant(helper, "1 < 2 && 3 < 2", 0.0, "comparison before conjunction");
        assertConstant(helper, "1 < 2 || 3 < 2", 1.0, "disjunction");
        assertConstant(helper, "!0", 1.0, "logical not");
        assertConstant(helper, "2 != 3", 1.0, "inequality");
        assertConstant(helper, "2 >= 2", 1.0, "greater or equal not swallowed by greater");
        assertConstant(helper, "1.5e2", 150.0, "scientific notation");
        // Division and modulo by zero are expected to give 0.0, not Infinity or NaN.
        assertConstant(helper, "5 / 0", 0.0, "division by zero");
        assertConstant(helper, "5 % 0", 0.0, "modulo by zero");

        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 80)
    public static void evaluatesTheFunctionTable(@NotNull GameTestHelper helper) {
        assertConstant(helper, "min(5, 2)", 2.0, "min");
        assertConstant(helper, "min(5, 2, 9, -1)", -1.0, "variadic min");
        assertConstant(helper, "max(5, 2, 9)", 9.0, "variadic max");
        assertConstant(helper, "clamp(15, 0, 10)", 10.0, "clamp upper bound");
        assertConstant(helper, "clamp(-5, 0, 10)", 0.0, "clamp lower bound");
        assertConstant(helper, "lerp(0, 10, 0.25)", 2.5, "lerp");
        // The factor 5 is clamped to 1, so the result is 10 and not 0 + 10 * 5 = 50.
        assertConstant(helper, "lerp(0, 10, 5)", 10.0, "lerp clamps its factor");
        assertConstant(helper, "abs(-3)", 3.0, "abs");
        assertConstant(helper, "floor(2.7)", 2.0, "floor");
        assertConstant(helper, "ceil(2.1)", 3.0, "ceil");
        // A half rounds upward here, so 2.5 gives 3.
        assertConstant(helper, "round(2.5)", 3.0, "round");
        assertConstant(helper, "sign(-9)", -1.0, "sign");
        assertConstant(helper, "sqrt(9)", 3.0, "sqrt");
        assertConstant(helper, "sqrt(-9)", 0.0, "sqrt of a negative is clamped, not NaN");
        assertConstant(helper, "pow(2, 10)", 1024.0, "pow");
        assertConstant(helper, "log(0)", 0.0, "log of zero is clamped, not -Infinity");
        // step(edge, x) gives 1 when x is above the edge (7 > 5) and 0 when it is below (2 < 5).
        assertConstant(helper, "step(5, 7)", 1.0, "step above the edge");
        assertConstant(helper, "step(5, 2)", 0.0, "step below the edge");

        helper.m_177412_();
    }

    // --- Variable binding ---

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 80)
    public static void bindsBuiltInAndTraitVariables(@NotNull GameTestHelper helper) {
        // Variables left unset read as 0.0, so damage and the other unset inputs are zero in this
        // test.
        StubContext context = new StubContext();
        context.set(ExprVariable.STACKS, 4.0);
        context.set(ExprVariable.TARGET_HEALTH_FRACTION, 0.25);
        context.set(ExprVariable.AMMO, 7.0);
        // The false flag stores the trait in the magazine scope, read back through the magazine.
        // prefix; the true flag below is read through permanent.
        context.setTrait(false, "streak", 3.0);
        context.setTrait(true, "record", 12.0);

        assertValue(helper, Expressions.parseString("stacks"), 4.0, "bare variable", context);
        assertValue(helper, Expressions.parseString("1 + 0.1 * stacks"), 1.4, "variable in arithmetic", context);
        assertValue(helper, Expressions.parseString("magazine.streak"), 3.0, "magazine-scoped trait variable", context);
        assertValue(helper, Expressions.parseString("permanent.record"), 12.0, "permanent-scoped trait variable", context);
        // Trace: min(4, 10) = 4, 0.06 * 4 = 0.24, 1 - 0.25 = 0.75, 0.24 * 0.75 = 0.18, and 1 +
        // 0.18 = 1.18.
        assertValue(helper,
                Expressions.parseString("1 + 0.06 * min(stacks, 10) * (1 - target_health_fraction)"),
                1.18, "the composite form from the docs", context);
        assertValue(helper, Expressions.parseString("ammo > 5 ? 2 : 1"), 2.0, "ternary on a variable", context);

        // The legacy bare value forms still route through the same DSL.
        assertValue(helper, Expressions.parse(JsonParser.parseString("\"stacks\""), 0.0), 4.0, "legacy bare value-source string", context);
        assertValue(helper, Expressions.parse(JsonParser.parseString("3.5"), 0.0), 3.5, "legacy numeric value", context);

        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 80)
    public static void shortCircuitsLogicalOperators(@NotNull GameTestHelper helper) {
        // Nothing is set, so ammo reads 0 and the guard ammo > 0 is false.
        CountingContext context = new CountingContext();

        // ammo is zero, so the right side would divide by zero; `&&` must never evaluate it.
        Expression guarded = Expressions.parseString("ammo > 0 && damage / ammo > 2");
        // Because division by zero gives 0.0 anyway, the value alone cannot show short-circuiting;
        // the read counter below is what proves it.
        helper.m_246336_(guarded.evaluate(context) == 0.0, "A failed guard did not yield false");
        // Zero reads of DAMAGE means the right operand of && was never evaluated.
        helper.m_246336_(context.reads(ExprVariable.DAMAGE) == 0,
                "Conjunction evaluated its right side after the left side failed");

        CountingContext orContext = new CountingContext();
        orContext.set(ExprVariable.STACKS, 1.0);
        // stacks is 1, so the left side is true and || should stop there without reading damage.
        Expression shortCircuit = Expressions.parseString("stacks > 0 || damage > 0");
        helper.m_246336_(shortCircuit.evaluate(orContext) == 1.0, "A satisfied disjunction did not yield true");
        helper.m_246336_(orContext.reads(ExprVariable.DAMAGE) == 0,
                "Disjunction evaluated its right side after the left side already passed");

        helper.m_177412_();
    }

    // --- JSON compilation ---

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 80)
    public static void compilesStructuredJsonForms(@NotNull GameTestHelper helper) {
        StubContext context = new StubContext();
        context.set(ExprVariable.STACKS, 5.0);

        // The curve runs from (0, 1.0) to (10, 2.0); with stacks at 5, halfway along, it gives 1.0
        // + 0.5 * 1.0 = 1.5.
        Expression curve = parse("""
                {"curve": {"input": "stacks", "points": [[0, 1.0], [10, 2.0]]}}
                """);
        assertValue(helper, curve, 1.5, "curve interpolates linearly", context);

        // Points are sorted on parse, so declaration order must not matter.
        Expression unsorted = parse("""
                {"curve": {"input": "stacks", "points": [[10, 2.0], [0, 1.0]]}}
                """);
        assertValue(helper, unsorted, 1.5, "curve sorts its points", context);

        StubContext beyond = new StubContext();
        beyond.set(ExprVariable.STACKS, 999.0);
        // 999 lies past the last point at 10, so the output holds at that point's value, 2.0,
        // instead of extrapolating.
        assertValue(helper, curve, 2.0, "curve clamps above its last point", beyond);

        StubContext below = new StubContext();
        below.set(ExprVariable.STACKS, -50.0);
        // -50 lies before the first point at 0, so the output holds at 1.0.
        assertValue(helper, curve, 1.0, "curve clamps below its first point", below);

        Expression objectPoints = parse("""
                {"curve": {"input": "stacks", "points": [{"at": 0, "value": 0}, {"at": 5, "value": 100}]}}
                """);
        // With points (0, 0) and (5, 100), stacks = 5 lands exactly on the second point and yields
        // 100.
        assertValue(helper, objectPoints, 100.0, "curve accepts object points", context);

        // Only an upper bound is given; stacks 5 is capped to 3.
        assertValue(helper, parse("{\"clamp\": {\"value\": \"stacks\", \"max\": 3}}\n"),
                3.0, "clamp form", context);
        // 5 > 3, so the then-value 10 is chosen over the else-value 1.
        assertValue(helper, parse("{\"if\": \"stacks > 3\", \"then\": 10, \"else\": 1}\n"),
                10.0, "if/then/else form", context);
        // stacks * 2 = 10 with stacks at 5.
        assertValue(helper, parse("{\"expression\": \"stacks * 2\"}\n"),
                10.0, "explicit expression form", context);
        assertValue(helper, parse("{\"variable\": \"streak\", \"scope\": \"permanent\"}\n"),
                0.0, "variable form resolves to the permanent scope", context);

        helper.m_177412_();
    }

    // --- Rejection ---

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 80)
    public static void rejectsMalformedExpressions(@NotNull GameTestHelper helper) {
        assertRejected(helper, "no_such_variable", "an unknown variable");
        assertRejected(helper, "nope(1)", "an unknown function");
        assertRejected(helper, "clamp(1)", "a function called with too few arguments");
        assertRejected(helper, "clamp(1, 2, 3, 4)", "a function called with too many arguments");
        assertRejected(helper, "(1 + 2", "an unbalanced parenthesis");
        assertRejected(helper, "1 + 2)", "trailing input");
        assertRejected(helper, "1 +", "an expression ending early");
        assertRejected(helper, "", "an empty expression");
        assertRejected(helper, "stacks > 1 ? 2", "a ternary with no else branch");
        assertRejected(helper, "wrongscope.name", "an unknown variable scope");
        assertRejected(helper, "1 @ 2", "an unexpected character");
        // 200 nested parentheses must be refused with an ExpressionException; assertRejected
        // catches only that type, so any other error escapes and fails the test.
        assertRejected(helper, "(".repeat(200) + "1" + ")".repeat(200), "an over-nested expression");

        helper.m_177412_();
    }

    // --- Round trip ---

    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 80)
    public static void rendersCompiledTreesBackToSource(@NotNull GameTestHelper helper) {
        // describe() wraps each binary node in parentheses, so the output shows the shape of the
        // compiled tree: multiplication nested under addition.
        helper.m_246336_(Expressions.parseString("1 + 2 * stacks").describe().equals("(1 + (2 * stacks))"),
                "Binary describe() was not parenthesised as compiled");
        helper.m_246336_(Expressions.parseString("min(stacks, 4)").describe().equals("min(stacks, 4)"),
                "Function describe() did not round-trip");
        helper.m_246336_(Expressions.parseString("permanent.record").describe().equals("permanent.record"),
                "Trait variable describe() lost its scope");
        // Left associativity groups this as (2 * 3) * stacks, so the constant left subtree folds
        // to 6 while stacks stays live.
        helper.m_246336_(Expressions.parseString("2 * 3 * stacks").describe().equals("(6 * stacks)"),
                "describe() did not show the folded constant, got: " + Expressions.parseString("2 * 3 * stacks").describe());

        helper.m_177412_();
    }

    // --- Bound to live game state ---

    /**
     * A damage bonus that scales with the current stack count, evaluated inside the real hit
     * handler against the live gun, player, and target.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 100)
    public static void expressionDamageMultiplierAppliesToHits(@NotNull GameTestHelper helper) {
        // The gun goes into inventory slot 0 of the test player, and the target spawns at relative
        // position 1, 2, 1 with its health set to its maximum.
        Player player = helper.m_177368_();
        ItemStack gun = CombatTraitGameTests.testGun(helper, EXPRESSION_TEST_GUN);
        player.m_150109_().m_6836_(0, gun);
        LivingEntity target = helper.m_177168_(EntityType.f_20501_, 1, 2, 1);
        target.m_21153_(target.m_21233_());

        // The owner string scopes the registered rules and their stored state; the second live
        // test reads values back with its own owner through CombatStateService.permanentValue.
        String owner = "pointblankevents:gametest_expression_damage";
        PBEventCombatRules.register(gun.m_41720_(), CombatTraitGameTests.parsedRules("""
                {
                  "combatRules": [
                    {
                      "id": "ramping_damage",
                      "trigger": "hit",
                      "effects": {
                        "trackStacks": true,
                        "durationTicks": 200,
                        "maxStacks": 5,
                        "damageMultiplier": "1 + 0.5 * stacks"
                      }
                    }
                  ]
                }
                """, owner));

        // `stacks` is read after the increment, so the first hit already carries one stack's bonus:
        // 10 * (1 + 0.5 * 1) = 15.
        DamageSource source = player.m_269291_().m_269075_(player);
        // Base damage is 10; onHit rewrites the damage held by the event in place, which getDamage
        // then reads.
        GunHitEvent first = new GunHitEvent(player, target, gun, null, source, 10.0F);
        CombatRuleHandler.onHit(first);
        helper.m_246336_(Math.abs(first.getDamage() - 15.0F) < 0.0001F,
                "Expression multiplier did not scale the first hit, got " + first.getDamage());

        // The second hit sees live state: 10 * (1 + 0.5 * 2) = 20.
        GunHitEvent second = new GunHitEvent(player, target, gun, null, source, 10.0F);
        CombatRuleHandler.onHit(second);
        helper.m_246336_(Math.abs(second.getDamage() - 20.0F) < 0.0001F,
                "Expression multiplier did not see the updated stack count, got " + second.getDamage());

        // Registering an empty list clears these rules from the item so they cannot act on later
        // tests that use the same gun.
        PBEventCombatRules.register(gun.m_41720_(), List.of());
        helper.m_177412_();
    }

    /**
     * A mutation whose value is an expression must read live state at fire time, and its value
     * may also be a curve.
     */
    @GameTest(templateNamespace = "minecraft", m_177046_ = "empty", m_177042_ = 100)
    public static void expressionVariableMutationReadsLiveState(@NotNull GameTestHelper helper) {
        Player player = helper.m_177368_();
        ItemStack gun = CombatTraitGameTests.testGun(helper, EXPRESSION_TEST_GUN);
        player.m_150109_().m_6836_(0, gun);
        LivingEntity target = helper.m_177168_(EntityType.f_20501_, 1, 2, 1);
        // Health is set to 20.
        target.m_21153_(20.0F);

        String owner = "pointblankevents:gametest_expression_variables";
        PBEventCombatRules.register(gun.m_41720_(), CombatTraitGameTests.parsedRules("""
                {
                  "combatRules": [
                    {
                      "id": "bank_half_damage",
                      "trigger": "hit",
                      "effects": {
                        "variables": {
                          "banked": {
                            "scope": "permanent",
                            "operation": "add",
                            "value": "damage * 0.5"
                          },
                          "curved": {
                            "scope": "permanent",
                            "operation": "set",
                            "value": {"curve": {"input": "damage", "points": [[0, 0], [10, 1]]}}
                          }
                        }
                      }
                    }
                  ]
                }
                """, owner));

        DamageSource source = player.m_269291_().m_269075_(player);
        // Trace with damage 8: banked gains 8 * 0.5 = 4 on top of an unset start, and curved is
        // set to 8 placed on the line from (0, 0) to (10, 1), which is 0.8.
        CombatRuleHandler.onHit(new GunHitEvent(player, target, gun, null, source, 8.0F));

        helper.m_246336_(Math.abs(CombatStateService.permanentValue(gun, owner, "banked") - 4.0) < EPSILON,
                "Expression-valued mutation did not read live damage, got "
                        + CombatStateService.permanentValue(gun, owner, "banked"));
        helper.m_246336_(Math.abs(CombatStateService.permanentValue(gun, owner, "curved") - 0.8) < EPSILON,
                "Curve-valued mutation did not interpolate, got "
                        + CombatStateService.permanentValue(gun, owner, "curved"));

        PBEventCombatRules.register(gun.m_41720_(), List.of());
        helper.m_177412_();
    }

    // --- Helpers ---

    @NotNull
    private static Expression parse(@NotNull String json) {
        // Parses JSON text into an element and compiles it, always passing 0.0 as the second
        // argument.
        return Expressions.parse(JsonParser.parseString(json), 0.0);
    }

    /**
     * Checks both folding and value, so a source that reads a variable fails the first check even
     * when its value happens to match.
     */
    private static void assertConstant(@NotNull GameTestHelper helper, @NotNull String source, double expected, @NotNull String what) {
        Expression compiled = Expressions.parseString(source);
        helper.m_246336_(compiled.isConstant(), "\"" + source + "\" did not fold to a constant (" + what + ")");
        assertValue(helper, compiled, expected, what);
    }

    private static void assertValue(@NotNull GameTestHelper helper, @NotNull Expression expression, double expected, @NotNull String what) {
        // Uses ExprContext.EMPTY because these expressions need no bound state.
        assertValue(helper, expression, expected, what, ExprContext.EMPTY);
    }

    private static void assertValue(@NotNull GameTestHelper helper, @NotNull Expression expression, double expected, @NotNull String what,
                                    @NotNull ExprContext context) {
        // Compares within EPSILON, and the failure message includes describe() so a mismatch also
        // shows how the source was compiled.
        double actual = expression.evaluate(context);
        helper.m_246336_(Math.abs(actual - expected) < EPSILON,
                "Expected " + what + " to yield " + expected + " but got " + actual + " from " + expression.describe());
    }

    private static void assertRejected(@NotNull GameTestHelper helper, @NotNull String source, @NotNull String what) {
        // A parse that succeeds is itself a failure; only ExpressionException counts as a
        // rejection.
        try {
            Expression compiled = Expressions.parseString(source);
            helper.m_177284_("Expected " + what + " to be rejected, but it compiled to " + compiled.describe());
        } catch (ExpressionException expected) {
            // A rejection must also carry a non-blank message; a null or blank one fails.
            helper.m_246336_(expected.getMessage() != null && !expected.getMessage().isBlank(),
                    "Rejecting " + what + " produced an empty message");
        }
    }

    /** A plain in-memory evaluation frame whose values the test sets directly. */
    private static class StubContext implements ExprContext {
        /**
         * Built-in variable values; any variable not set here reads as 0.0.
         */
        private final Map<ExprVariable, Double> values = new EnumMap<>(ExprVariable.class);
        /**
         * Flat map of trait values whose keys carry a scope prefix, "P:" for permanent and "M:"
         * for magazine, so one name can hold a separate value in each scope; setTrait(true,
         * "record", 12) stores under "P:record".
         */
        private final Map<String, Double> traits = new HashMap<>();

        void set(@NotNull ExprVariable variable, double value) {
            this.values.put(variable, value);
        }

        void setTrait(boolean permanent, @NotNull String name, double value) {
            this.traits.put((permanent ? "P" : "M") + ":" + name, value);
        }

        @Override
        public double variable(@NotNull ExprVariable variable) {
            return this.values.getOrDefault(variable, 0.0);
        }

        @Override
        public double traitVariable(boolean permanent, @NotNull String name) {
            // Builds the key exactly as setTrait does; the two must stay in step, or lookups fall
            // through to 0.0.
            return this.traits.getOrDefault((permanent ? "P" : "M") + ":" + name, 0.0);
        }
    }

    /** Counts variable reads, to prove which operands were actually evaluated. */
    private static final class CountingContext extends StubContext {
        /**
         * Number of reads per variable, starting at zero.
         */
        private final Map<ExprVariable, Integer> reads = new EnumMap<>(ExprVariable.class);

        int reads(@NotNull ExprVariable variable) {
            return this.reads.getOrDefault(variable, 0);
        }

        @Override
        public double variable(@NotNull ExprVariable variable) {
            // The read is counted before delegating, so unset variables that return 0.0 are still
            // counted.
            this.reads.merge(variable, 1, Integer::sum);
            // The value comes from the parent's map, so values set through set() still apply.
            return super.variable(variable);
        }
    }
}
