/*
 * Compiles a tree of combat-rule conditions into three flat arrays of predicates. The base array
 * holds every non-stack check, stacks holds the stack bounds, and preShot holds the checks that
 * can be answered before the shot. compile walks the conditions once, sorting each check into
 * those arrays, while an Emitted holder records whether any check reads the shot outcome or lets
 * the rule arm. Nested groups compile recursively into member programs that groupCheck combines.
 * The three match methods each run one array in insertion order and stop at the first false check,
 * reading variables and resources through a RuleLookup.
 */
package org.bridatro.pointblankevents.register;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.api.HitRegion;

/**
 * Precompiled condition predicates. The condition tree is walked once when compiled, leaving flat
 * checks over the event evaluation.
 */
public final class ConditionProgram {
    /**
     * Shared empty program: all three match methods return true and every flag is false. compile
     * returns it whenever base and stacks are both empty, which also means preShot is empty, since
     * every pre-shot check is added to one of those two lists as well.
     */
    public static final ConditionProgram ALWAYS = new ConditionProgram(new Check[0], new Check[0],
            new Check[0], false, false, false, false, false);

    /**
     * Every check except stack bounds, in the order compile added them, so scalar checks run
     * before damage, player, target and group checks.
     */
    private final Check[] base;
    /**
     * Own min/max stack bounds plus stack-including variants of nested groups; only matches runs
     * these.
     */
    private final Check[] stacks;
    /**
     * Checks decidable before the shot. Every entry also sits in base or stacks, so this array
     * never adds a condition of its own.
     */
    private final Check[] preShot;
    private final boolean usesVariables;
    private final boolean usesResources;
    private final boolean hasStackCondition;
    /**
     * Set when any check, including one inside a nested group, reads the shot result, such as
     * damage, target, headshot or distance.
     */
    private final boolean hasOutcomeCheck;
    /** Has a pre-shot condition that lets the rule arm. */
    private final boolean armable;

    private ConditionProgram(Check[] base, Check[] stacks, Check[] preShot, boolean usesVariables,
            boolean usesResources, boolean hasStackCondition, boolean hasOutcomeCheck, boolean armable) {
        this.base = base;
        this.stacks = stacks;
        this.preShot = preShot;
        this.usesVariables = usesVariables;
        this.usesResources = usesResources;
        this.hasStackCondition = hasStackCondition;
        this.hasOutcomeCheck = hasOutcomeCheck;
        this.armable = armable;
    }

    /**
     * Mutable flags passed into the helpers so that compileScalars, addPreShot and the group loop
     * can all mark outcome and arming while compile builds its lists.
     */
    private static final class Emitted {
        private boolean outcome;
        private boolean arming;
    }

    /** Source of variable and resource values. */
    public interface RuleLookup {
        double variable(@NotNull PBEventCombatRules.VariableRef ref);
        double resource(int index);

        /**
         * Fallback lookup that reports 0.0 for every variable and resource, so variable and
         * resource conditions are tested against zero.
         */
        RuleLookup NONE = new RuleLookup() {
            @Override public double variable(@NotNull PBEventCombatRules.VariableRef ref) {
                return 0.0D;
            }

            @Override public double resource(int index) {
                return 0.0D;
            }
        };
    }

    @FunctionalInterface
    private interface Check {
        /**
         * One compiled predicate; captured condition values are fixed at compile time and only the
         * evaluation and lookup vary per call.
         */
        boolean test(@NotNull PBEventCombatRules.Evaluation evaluation, @NotNull RuleLookup lookup);
    }

    @NotNull
    public static ConditionProgram compile(@NotNull PBEventCombatRules.Conditions conditions) {
        List<Check> base = new ArrayList<>();
        List<Check> preShot = new ArrayList<>();
        Integer minStacks = conditions.minStacks();
        Integer maxStacks = conditions.maxStacks();
        Emitted emitted = new Emitted();
        // Scalars run first, so their cheap field comparisons are tested before the damage, player
        // and group checks added below.
        compileScalars(conditions, base, preShot, emitted);
        if (!conditions.damage().isAny()) {
            PBEventCombatRules.DamageConditions damage = conditions.damage();
            // Damage depends on the shot result, so it goes only to base and marks outcome rather
            // than arming.
            base.add((evaluation, lookup) -> damage.matches(evaluation.damage()));
            emitted.outcome = true;
        }
        if (!conditions.player().isAny()) {
            PBEventCombatRules.PlayerConditions player = conditions.player();
            // Player state is known before the shot, so addPreShot puts it in both lists and marks
            // the rule armable.
            addPreShot(base, preShot, emitted, (evaluation, lookup) -> player.matches(evaluation.player()));
        }
        if (!conditions.target().isAny()) {
            PBEventCombatRules.TargetConditions target = conditions.target();
            base.add((evaluation, lookup) -> target.matches(evaluation.target()));
            emitted.outcome = true;
        }
        if (!conditions.world().isAny()) {
            PBEventCombatRules.WorldConditions world = conditions.world();
            addPreShot(base, preShot, emitted, (evaluation, lookup) -> world.matches(evaluation.player().world()));
        }
        for (PBEventCombatRules.EventWindow window : conditions.eventWindows()) {
            addPreShot(base, preShot, emitted, (evaluation, lookup) -> window.matches(evaluation));
        }
        // Starts from this level's own list; nested groups can still turn it on in the group loop
        // below.
        boolean usesVariables = !conditions.variables().isEmpty();
        for (PBEventCombatRules.VariableCondition condition : conditions.variables()) {
            addPreShot(base, preShot, emitted,
                    (evaluation, lookup) -> condition.matches(lookup.variable(condition.variable())));
        }
        // Capacity 2 fits the usual min and max bound; nested groups with stack conditions may add
        // more.
        List<Check> stacks = new ArrayList<>(2);
        boolean usesResources = !conditions.resources().isEmpty();
        for (PBEventCombatRules.ResourceCondition condition : conditions.resources()) {
            addPreShot(base, preShot, emitted,
                    (evaluation, lookup) -> condition.matches(lookup.resource(condition.index())));
        }
        boolean nestedStackCondition = false;
        for (PBEventCombatRules.ConditionGroup group : conditions.groups()) {
            // A member with no conditions compiles to ALWAYS, which passes everywhere and so makes
            // ANY_OF true and NONE_OF false.
            ConditionProgram[] members = new ConditionProgram[group.members().size()];
            boolean groupHasStacks = false;
            boolean groupHasOutcome = false;
            boolean groupArms = false;
            for (int index = 0; index < members.length; index++) {
                members[index] = compile(group.members().get(index));
                usesVariables |= members[index].usesVariables;
                usesResources |= members[index].usesResources;
                groupHasStacks |= members[index].hasStackCondition;
                groupHasOutcome |= members[index].hasOutcomeCheck;
                groupArms |= members[index].armable;
            }
            // Built with withStacks false, so base tests only members' base checks; member stack
            // bounds are enforced separately through the stacks list.
            Check groupCheck = groupCheck(group.kind(), members, false);
            base.add(groupCheck);
            // If any member reads the outcome, the whole group cannot be decided before the shot
            // and stays out of preShot.
            if (groupHasOutcome) {
                emitted.outcome = true;
            } else {
                // Groups without outcome checks are also checked before the shot; NONE_OF never arms.
                preShot.add(groupCheck);
                // An outcome-free group can arm only if a member arms; NONE_OF never does because
                // passing it means a member failed.
                emitted.arming |= groupArms && group.kind() != PBEventCombatRules.GroupKind.NONE_OF;
            }
            if (groupHasStacks) {
                nestedStackCondition = true;
                // Second copy that runs members' full matches. For example, ANY_OF over A with
                // minStacks 3 and B with no bounds: base tests ANY_OF(A.base, B.base), and stacks
                // tests ANY_OF(A.matches, B.matches).
                stacks.add(groupCheck(group.kind(), members, true));
            }
        }
        if (minStacks != null) {
            int bound = minStacks;
            // Unboxed once here so the lambda compares a captured int; a null bound adds no check
            // at all.
            Check check = (evaluation, lookup) -> evaluation.stacks() >= bound;
            // Kept out of base so matchesBase ignores stack counts, and added to preShot since
            // stacks are known before the shot.
            stacks.add(check);
            preShot.add(check);
            emitted.arming = true;
        }
        if (maxStacks != null) {
            int bound = maxStacks;
            Check check = (evaluation, lookup) -> evaluation.stacks() <= bound;
            stacks.add(check);
            preShot.add(check);
            emitted.arming = true;
        }
        // Nothing to check, so the shared ALWAYS instance is returned instead of a new program
        // with empty arrays.
        if (base.isEmpty() && stacks.isEmpty()) {
            return ALWAYS;
        }
        return new ConditionProgram(base.toArray(new Check[0]), stacks.toArray(new Check[0]),
                preShot.toArray(new Check[0]), usesVariables, usesResources,
                minStacks != null || maxStacks != null || nestedStackCondition, emitted.outcome, emitted.arming);
    }

    /**
     * For conditions known before the shot that let the rule arm: the check goes to both lists and
     * arming is set.
     */
    private static void addPreShot(@NotNull List<Check> base, @NotNull List<Check> preShot, @NotNull Emitted emitted,
            @NotNull Check check) {
        base.add(check);
        preShot.add(check);
        emitted.arming = true;
    }

    /**
     * Same as addPreShot but leaves arming untouched, for checks that are known pre-shot yet must
     * not arm the rule.
     */
    private static void addBroadPreShot(@NotNull List<Check> base, @NotNull List<Check> preShot, @NotNull Check check) {
        base.add(check);
        preShot.add(check);
    }

    /** Combines the member programs by group kind; withStacks also applies their stack checks. */
    @NotNull
    private static Check groupCheck(@NotNull PBEventCombatRules.GroupKind kind, ConditionProgram[] members,
            boolean withStacks) {
        // With no members, ALL_OF and NONE_OF return true and ANY_OF returns false; each loop
        // stops at the first deciding member.
        return switch (kind) {
            case ALL_OF -> (evaluation, lookup) -> {
                for (ConditionProgram member : members) {
                    if (!member.test(evaluation, lookup, withStacks)) {
                        return false;
                    }
                }
                return true;
            };
            case ANY_OF -> (evaluation, lookup) -> {
                for (ConditionProgram member : members) {
                    if (member.test(evaluation, lookup, withStacks)) {
                        return true;
                    }
                }
                return false;
            };
            case NONE_OF -> (evaluation, lookup) -> {
                for (ConditionProgram member : members) {
                    if (member.test(evaluation, lookup, withStacks)) {
                        return false;
                    }
                }
                return true;
            };
        };
    }

    private boolean test(@NotNull PBEventCombatRules.Evaluation evaluation, @NotNull RuleLookup lookup,
            boolean withStacks) {
        // Picks the member's full match or its base-only match, so one groupCheck body serves both
        // the base and the stacks copy.
        return withStacks ? matches(evaluation, lookup) : matchesBase(evaluation, lookup);
    }

    /**
     * A null Boolean or null bound means no constraint; only present values add a check.
     */
    private static void compileScalars(@NotNull PBEventCombatRules.Conditions conditions, @NotNull List<Check> base,
            @NotNull List<Check> preShot, @NotNull Emitted emitted) {
        Boolean aiming = conditions.aiming();
        if (aiming != null) {
            boolean expected = aiming;
            // Aiming is known before firing, so it can arm the rule.
            addPreShot(base, preShot, emitted, (evaluation, lookup) -> evaluation.aiming() == expected);
        }
        Boolean stationary = conditions.stationary();
        if (stationary != null) {
            boolean expected = stationary;
            addPreShot(base, preShot, emitted, (evaluation, lookup) -> evaluation.stationary() == expected);
        }
        Boolean headshot = conditions.headshot();
        if (headshot != null) {
            boolean expected = headshot;
            // Headshot, critical, hit and miss come from the shot result, so each goes only to
            // base and marks outcome.
            base.add((evaluation, lookup) -> evaluation.headshot() == expected);
            emitted.outcome = true;
        }
        Boolean critical = conditions.critical();
        if (critical != null) {
            boolean expected = critical;
            base.add((evaluation, lookup) -> evaluation.critical() == expected);
            emitted.outcome = true;
        }
        Boolean hit = conditions.hit();
        if (hit != null) {
            boolean expected = hit;
            base.add((evaluation, lookup) -> evaluation.hit() == expected);
            emitted.outcome = true;
        }
        Boolean miss = conditions.miss();
        if (miss != null) {
            boolean expected = miss;
            base.add((evaluation, lookup) -> evaluation.miss() == expected);
            emitted.outcome = true;
        }
        if (conditions.hitRegion() != null) {
            HitRegion expected = conditions.hitRegion();
            // Compared with ==, so the evaluation must hold the same HitRegion instance or
            // constant.
            base.add((evaluation, lookup) -> evaluation.hitRegion() == expected);
            emitted.outcome = true;
        }
        if (conditions.ricochetMode() != null) {
            PBEventCombatRules.RicochetMode expected = conditions.ricochetMode();
            base.add((evaluation, lookup) -> evaluation.continuation().ricochetMode() == expected);
            emitted.outcome = true;
        }
        if (conditions.originalHitType() != null) {
            PBEventCombatRules.OriginalHitType expected = conditions.originalHitType();
            base.add((evaluation, lookup) -> evaluation.continuation().originalHitType() == expected);
            emitted.outcome = true;
        }
        if (!conditions.penetratedBlocks().isEmpty()) {
            PBEventCombatRules.ReferenceSelection blocks = conditions.penetratedBlocks();
            base.add((evaluation, lookup) -> evaluation.continuation().matchesPenetratedBlock(blocks));
            emitted.outcome = true;
        }
        // Zero or less means no minimum, so no check is added.
        if (conditions.minAimTicks() > 0L) {
            long bound = conditions.minAimTicks();
            addPreShot(base, preShot, emitted, (evaluation, lookup) -> evaluation.aimTicks() >= bound);
        }
        if (conditions.minAmmo() != null || conditions.maxAmmo() != null) {
            // A missing bound becomes the widest int. For example, minAmmo 2 and no maxAmmo gives
            // [2, Integer.MAX_VALUE]: ammo 5 passes, while ammo -1 fails the >= 0 test before the
            // range is read.
            int min = conditions.minAmmo() == null ? Integer.MIN_VALUE : conditions.minAmmo();
            int max = conditions.maxAmmo() == null ? Integer.MAX_VALUE : conditions.maxAmmo();
            addPreShot(base, preShot, emitted, (evaluation, lookup) -> evaluation.ammo() >= 0
                    && evaluation.ammo() >= min && evaluation.ammo() <= max);
        }
        if (conditions.minAmmoBeforeShot() != null || conditions.maxAmmoBeforeShot() != null) {
            int min = conditions.minAmmoBeforeShot() == null ? Integer.MIN_VALUE : conditions.minAmmoBeforeShot();
            int max = conditions.maxAmmoBeforeShot() == null ? Integer.MAX_VALUE : conditions.maxAmmoBeforeShot();
            addPreShot(base, preShot, emitted, (evaluation, lookup) -> evaluation.ammoBeforeShot() >= 0
                    && evaluation.ammoBeforeShot() >= min && evaluation.ammoBeforeShot() <= max);
        }
        if (conditions.minShotIndex() != null || conditions.maxShotIndex() != null) {
            int min = conditions.minShotIndex() == null ? Integer.MIN_VALUE : conditions.minShotIndex();
            int max = conditions.maxShotIndex() == null ? Integer.MAX_VALUE : conditions.maxShotIndex();
            addPreShot(base, preShot, emitted,
                    (evaluation, lookup) -> evaluation.shotIndex() >= min && evaluation.shotIndex() <= max);
        }
        Boolean firstRound = conditions.firstRound();
        if (firstRound != null) {
            boolean expected = firstRound;
            // A shotIndex below 1 fails whichever value is expected. With expected false,
            // shotIndex 3 passes and shotIndex 1 fails; with expected true, only shotIndex 1
            // passes.
            Check check = (evaluation, lookup) -> evaluation.shotIndex() >= 1
                && expected == (evaluation.shotIndex() == 1);
            // Only an expected true value lets the rule arm.
            if (expected) {
                addPreShot(base, preShot, emitted, check);
            } else {
                addBroadPreShot(base, preShot, check);
            }
        }
        Boolean lastRound = conditions.lastRound();
        if (lastRound != null) {
            boolean expected = lastRound;
            // Last round means ammo is 0 after the shot. shotIndex must be at least 1 and ammo
            // non-negative, so an evaluation with ammo -1 fails both true and false.
            Check check = (evaluation, lookup) -> evaluation.shotIndex() >= 1 && evaluation.ammo() >= 0
                && expected == (evaluation.ammo() == 0);
            // As with firstRound, only expected true lets the rule arm; false still adds the
            // pre-shot check.
            if (expected) {
                addPreShot(base, preShot, emitted, check);
            } else {
                addBroadPreShot(base, preShot, check);
            }
        }
        if (conditions.minRepeatIndex() != null || conditions.maxRepeatIndex() != null) {
            int min = conditions.minRepeatIndex() == null ? Integer.MIN_VALUE : conditions.minRepeatIndex();
            int max = conditions.maxRepeatIndex() == null ? Integer.MAX_VALUE : conditions.maxRepeatIndex();
            // The repeat index is treated as an outcome value, so this range check stays out of
            // preShot.
            base.add((evaluation, lookup) -> evaluation.repeatIndex() >= min
                    && evaluation.repeatIndex() <= max);
            emitted.outcome = true;
        }
        Boolean emptyBeforeReload = conditions.emptyBeforeReload();
        if (emptyBeforeReload != null) {
            boolean expected = emptyBeforeReload;
            // A negative ammoBeforeReload fails both expected values; otherwise the check passes
            // when emptiness equals expected.
            base.add((evaluation, lookup) -> evaluation.ammoBeforeReload() >= 0
                    && expected == (evaluation.ammoBeforeReload() == 0));
            emitted.outcome = true;
        }
        if (conditions.minDistance() != null || conditions.maxDistance() != null) {
            // A missing bound becomes an infinity, so a single bound still works; for example,
            // maxDistance 10 alone accepts 0.0 to 10.0.
            double min = conditions.minDistance() == null
                    ? Double.NEGATIVE_INFINITY : conditions.minDistance();
            double max = conditions.maxDistance() == null
                    ? Double.POSITIVE_INFINITY : conditions.maxDistance();
            base.add((evaluation, lookup) -> evaluation.distance() >= 0.0D
                    && evaluation.distance() >= min && evaluation.distance() <= max);
            emitted.outcome = true;
        }
        if (conditions.minPenetrationDistance() != null || conditions.maxPenetrationDistance() != null) {
            double min = conditions.minPenetrationDistance() == null
                    ? Double.NEGATIVE_INFINITY : conditions.minPenetrationDistance();
            double max = conditions.maxPenetrationDistance() == null
                    ? Double.POSITIVE_INFINITY : conditions.maxPenetrationDistance();
            // Same open-bound handling as distance, but reading the penetration distance; a
            // negative value always fails.
            base.add((evaluation, lookup) -> evaluation.continuation().penetrationDistance() >= 0.0D
                    && evaluation.continuation().penetrationDistance() >= min
                    && evaluation.continuation().penetrationDistance() <= max);
            emitted.outcome = true;
        }
    }

    /** Checks every condition except the stack bounds. */
    public boolean matchesBase(@NotNull PBEventCombatRules.Evaluation evaluation, @NotNull RuleLookup lookup) {
        // An empty base array returns true, so a program with only stack bounds passes here.
        for (Check check : base) {
            if (!check.test(evaluation, lookup)) {
                return false;
            }
        }
        return true;
    }

    /** Base checks plus stack bounds. */
    public boolean matches(@NotNull PBEventCombatRules.Evaluation evaluation, @NotNull RuleLookup lookup) {
        // Base checks run first, so the stack bounds are read only for evaluations that already
        // pass base.
        if (!matchesBase(evaluation, lookup)) {
            return false;
        }
        for (Check check : stacks) {
            if (!check.test(evaluation, lookup)) {
                return false;
            }
        }
        return true;
    }

    /** Checks only the conditions known before the shot. */
    public boolean matchesPreShot(@NotNull PBEventCombatRules.Evaluation evaluation, @NotNull RuleLookup lookup) {
        // Stack bounds are included here, unlike matchesBase, while outcome checks are left out.
        for (Check check : preShot) {
            if (!check.test(evaluation, lookup)) {
                return false;
            }
        }
        return true;
    }

    /** True when a pre-shot condition lets the rule arm. */
    public boolean isArmable() {
        // Fixed at compile; it is true only when some addPreShot call, stack bound or arming group
        // marked it.
        return armable;
    }

    /**
     * True when this program or any nested group has a variable condition, even one that reads
     * through RuleLookup.NONE.
     */
    public boolean usesVariables() {
        return usesVariables;
    }

    /** True when a condition reads a resource value. */
    public boolean usesResources() {
        return usesResources;
    }

    /** True when this program or a nested group has stack bounds. */
    public boolean hasStackCondition() {
        return hasStackCondition;
    }

    /**
     * Counts base and stacks entries only, since preShot entries duplicate them; a nested group
     * counts as one check per list it sits in.
     */
    public int checkCount() {
        return base.length + stacks.length;
    }
}
