package org.bridatro.pointblankevents.register;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The grammar that decides which trait builds are <i>legal</i> &mdash; the one place that answers
 * "can these be on together?".
 *
 * <p>The per-trait rules are declared in {@link PBEventCombatTraits} (see {@link TraitMeld}); this
 * class turns them into rules about <i>builds</i>. A build is legal only if <b>no</b> rule is
 * violated:</p>
 * <ol>
 *     <li><b>Exclusive groups &mdash; two traits can never both claim the same exclusive group.</b></li>
 *     <li><b>Conflicts &mdash; a trait refuses every trait and category it names.</b> A conflict is
 *     one-sided: it is reported on the trait that names it.</li>
 *     <li><b>Requirements &mdash; every member's requirement must be met by the rest of the build.</b></li>
 * </ol>
 *
 * @see PBEventCombatTraits
 */
public enum MeldGrammar
{
    /**
     * No constants: the enum only holds static rules and can never be instantiated.
     */
    ;

    public enum Kind {EXCLUSIVE, CONFLICT, MISSING_REQUIREMENT}

    /**
     * other is null only for MISSING_REQUIREMENT. For EXCLUSIVE, detail is the group. For
     * CONFLICT, it is the named trait id or category. For MISSING_REQUIREMENT, it is the selector
     * text from describe(TraitSelector).
     */
    public record Violation(@NotNull Kind kind, @NotNull ResourceLocation trait, @Nullable ResourceLocation other, @NotNull String detail)
    {
        /** The one line a player reads when a build is blocked, naming the traits and the rule. */
        @NotNull
        public String describe()
        {
            // CONFLICT leaves detail out of the message, so a category conflict reads only as the
            // trait against its representative.
            return switch (kind) {
                case EXCLUSIVE -> trait + " and " + other + " both claim the exclusive group '" + detail + "'";
                case CONFLICT -> trait + " conflicts with " + other;
                case MISSING_REQUIREMENT -> trait + " requires " + detail;
            };
        }
    }

    /**
     * Every way {@code candidate} breaks the grammar &mdash; one entry per individual exclusive
     * <i>group</i> (so a pair sharing two groups reports both) and per named conflict, and per
     * requirement a member leaves unmet.
     *
     * <p>Conflicts are attributed to the trait <i>naming</i> one, so the message reads
     * "X conflicts with Y".</p>
     *
     * @return the problems, or an empty list when the build is fine
     */
    @NotNull
    public static List<Violation> validate(@NotNull final Collection<ResourceLocation> candidate)
    {
        // A single trait can only break its own requirements, so empty and singleton builds skip
        // the group and conflict passes below without changing the answer.
        if (candidate.size() < 2)
        {
            // The empty build returns the shared immutable empty list.
            return candidate.isEmpty() ? List.of() : requirementViolations(candidate);
        }

        final List<Violation> violations = new ArrayList<>();

        // The first trait to claim a group holds it; every later claim is reported against that holder.
        final Map<String, ResourceLocation> claimed = new LinkedHashMap<>();
        // A Set is used as given. Any other collection is de-duplicated with order kept, so
        // violations come out in the caller's order.
        final Set<ResourceLocation> active = candidate instanceof Set<ResourceLocation> set ? set : new LinkedHashSet<>(candidate);
        // These categories include each trait's own. Category conflicts rely on firstInCategory
        // excluding the naming trait, so a trait never conflicts with its own category alone.
        final Set<String> categories = PBEventCombatTraits.categoriesOf(active);

        for (final ResourceLocation trait : active)
        {
            final TraitMeld meld = PBEventCombatTraits.meld(trait);
            // Skipping here affects only groups and conflicts. Requirements are still checked
            // below because requirementViolations reads requires() directly.
            if (!meld.constrains())
            {
                continue;
            }

            for (final String group : meld.exclusive())
            {
                // The first trait in iteration order keeps the group. Example: A, B and C all
                // claim "g", giving two violations (B against A, C against A) rather than three
                // pairs.
                final ResourceLocation holder = claimed.putIfAbsent(group, trait);
                // A trait meeting its own earlier claim, such as a group listed twice, is not a
                // clash.
                if (holder != null && !holder.equals(trait))
                {
                    violations.add(new Violation(Kind.EXCLUSIVE, trait, holder, group));
                }
            }

            if (!meld.conflictsWith().isEmpty())
            {
                addConflicts(trait, meld, active, categories, violations);
            }
        }

        // Requirement violations always follow all group and conflict violations in the list.
        violations.addAll(requirementViolations(active));

        // The result is immutable in both branches.
        return violations.isEmpty() ? List.of() : List.copyOf(violations);
    }

    public static boolean isLegal(@NotNull final Collection<ResourceLocation> candidate)
    {
        return validate(candidate).isEmpty();
    }

    /**
     * The violations of {@code existing} with {@code addition} added; when the addition is already
     * present, the violations of {@code existing} alone.
     */
    @NotNull
    public static List<Violation> validateAddition(@NotNull final Collection<ResourceLocation> existing, @NotNull final ResourceLocation addition)
    {
        // Validation runs on existing as passed, without de-duplicating it into a new set first.
        if (existing.contains(addition))
        {
            return validate(existing);
        }

        // The addition is appended last, so for a shared group it is the later claimant and is
        // reported against the held trait.
        final Set<ResourceLocation> combined = new LinkedHashSet<>(existing);
        combined.add(addition);
        return validate(combined);
    }

    /**
     * Whether the build can hold {@code addition} at all &mdash; the question a pick-list is
     * filtered by.
     *
     * <p>Equivalent to {@link #blocksAddition} with no capacity limit.</p>
     */
    public static boolean blocksAddition(@NotNull final Collection<ResourceLocation> existing, @NotNull final ResourceLocation addition,
                                         @NotNull final Map<String, Integer> maxPerCategory)
    {
        // A null capacity means loads are never checked.
        return blocksAddition(existing, addition, maxPerCategory, null);
    }

    /**
     * Whether the build can hold {@code addition} at all &mdash; the question a pick-list is
     * filtered by.
     *
     * <p>An addition is blocked when it is already present, when its load exceeds
     * {@code remainingCapacity} (if one is given), when it conflicts with a held trait or category
     * or a held trait conflicts with it, when it shares an exclusive group with a held trait, or
     * when it would put one of its categories over {@code maxPerCategory}. Unmet requirements do
     * not block an addition; {@link #validate} reports them.</p>
     */
    public static boolean blocksAddition(@NotNull final Collection<ResourceLocation> existing, @NotNull final ResourceLocation addition,
                                         @NotNull final Map<String, Integer> maxPerCategory, @Nullable final Integer remainingCapacity)
    {
        // A held trait is always blocked, so a pick-list never offers a duplicate.
        if (existing.contains(addition))
        {
            return true;
        }

        final TraitMeld incoming = PBEventCombatTraits.meld(addition);

        // A trait can need more than the remaining picks are worth, before it conflicts with anything.
        if (remainingCapacity != null && incoming.load() > remainingCapacity)
        {
            return true;
        }

        // The incoming trait's conflicts are answered with membership, not pair by pair.
        final Set<String> existingCategories = PBEventCombatTraits.categoriesOf(existing);
        // The isEmpty check avoids copying existing into a set when the trait names no conflicts.
        final boolean conflicts = !incoming.conflictsWith().isEmpty()
                && incoming.conflictsWith().matchesAny(asSet(existing), existingCategories);
        if (conflicts)
        {
            return true;
        }

        // Requirements are not checked here: only shared exclusive groups and the held traits'
        // own conflicts with the incoming trait veto a pick.
        final Set<ResourceLocation> additionOnly = Set.of(addition);
        final Set<String> additionCategories = incoming.categories();
        // This loop covers the reverse direction: a held trait sharing a group with the addition,
        // or naming it or one of its categories. Each held trait's conflicts are matched against
        // the addition alone.
        for (final ResourceLocation held : existing)
        {
            final TraitMeld meld = PBEventCombatTraits.meld(held);
            if (!meld.exclusive().isEmpty() && !Collections.disjoint(meld.exclusive(), incoming.exclusive()))
            {
                return true;
            }
            if (!meld.conflictsWith().isEmpty() && meld.conflictsWith().matchesAny(additionOnly, additionCategories))
            {
                return true;
            }
        }

        // Reached only when nothing else vetoed.
        return exceedsCategoryLimit(existing, incoming, maxPerCategory);
    }

    /**
     * What a set of traits spends in total. See {@link TraitMeld#load()} for why this is signed.
     */
    public static int totalLoad(@NotNull final Collection<ResourceLocation> traits)
    {
        // The total can be negative when credit traits outweigh the rest.
        int total = 0;
        for (final ResourceLocation trait : traits)
        {
            total += PBEventCombatTraits.meld(trait).load();
        }
        return total;
    }

    /**
     * The points a set <i>refunds</i> rather than spends: the summed negative loads of its credit
     * traits, so the result is zero or below.
     */
    public static int refundedLoad(@NotNull final Collection<ResourceLocation> traits)
    {
        int refunded = 0;
        for (final ResourceLocation trait : traits)
        {
            // Only negative loads count. Example: loads 3, -2 and -1 give -3, while totalLoad
            // gives 0.
            refunded += Math.min(0, PBEventCombatTraits.meld(trait).load());
        }
        return refunded;
    }

    /**
     * Whether taking {@code incoming} would put some category over its configured limit.
     *
     * <p>Categories without a configured limit are unlimited; a trait carrying several counts
     * against each of its own.</p>
     */
    private static boolean exceedsCategoryLimit(@NotNull final Collection<ResourceLocation> existing, @NotNull final TraitMeld incoming,
                                                 @NotNull final Map<String, Integer> maxPerCategory)
    {
        // An empty limit map or an uncategorised trait can never exceed a limit.
        if (maxPerCategory.isEmpty() || incoming.categories().isEmpty())
        {
            return false;
        }

        for (final String category : incoming.categories())
        {
            final Integer limit = maxPerCategory.get(category);
            if (limit == null)
            {
                continue;
            }

            // Counts held traits in this category; the addition is the +1 below.
            int held = 0;
            for (final ResourceLocation trait : existing)
            {
                if (PBEventCombatTraits.meld(trait).categories().contains(category))
                {
                    held++;
                }
            }
            // Example: limit 2 with two held blocks a third. A limit of 0 blocks every trait in
            // that category.
            if (held + 1 > limit)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Drops every trait whose requirement the rest of the set no longer meets, cascading: removing
     * the trait a requirement named strands that requirement's own holder in turn.
     *
     * <p>Every requirement is checked against the set <i>without</i> its own holder. Returns
     * {@code candidate} itself when nothing is dropped, otherwise a new set.</p>
     */
    @NotNull
    public static Set<ResourceLocation> pruneUnmetRequirements(@NotNull final Set<ResourceLocation> candidate)
    {
        // Aliases the caller's set until the first removal.
        Set<ResourceLocation> current = candidate;
        // Each pass removes something or returns, and nothing can be removed twice, so the set's
        // size bounds the passes.
        for (int pass = 0; pass < candidate.size(); pass++)
        {
            ResourceLocation doomed = null;
            // Only one trait is dropped per pass, then everything is rechecked, because one
            // removal can strand others. Example: with A requires B and B requires C, and C
            // absent, pass 1 drops B, pass 2 drops A, and pass 3 returns.
            for (final ResourceLocation trait : current)
            {
                final TraitSelector requires = PBEventCombatTraits.meld(trait).requires();
                if (requires.isEmpty())
                {
                    continue;
                }

                final Set<ResourceLocation> others = new LinkedHashSet<>(current);
                others.remove(trait);
                // Categories come from the others only, so a trait's own category never satisfies
                // its requirement.
                if (!requires.matchesAll(others, PBEventCombatTraits.categoriesOf(others)))
                {
                    doomed = trait;
                    break;
                }
            }
            if (doomed == null)
            {
                // Identity is kept when nothing was dropped, which callers can test with ==.
                return current;
            }
            // Copy only once something is removed, leaving the caller's set untouched.
            if (current == candidate)
            {
                current = new LinkedHashSet<>(candidate);
            }
            current.remove(doomed);
        }
        // Reached only when every pass removed one trait, so the result is an empty copy.
        return current;
    }

    @NotNull
    private static Set<ResourceLocation> asSet(@NotNull final Collection<ResourceLocation> candidate)
    {
        // A Set is returned without copying.
        return candidate instanceof Set<ResourceLocation> set ? set : new LinkedHashSet<>(candidate);
    }

    /**
     * One violation per named trait present, excluding self. Conflicts are one-sided: two traits
     * naming each other produce two violations.
     */
    private static void addConflicts(@NotNull final ResourceLocation trait, @NotNull final TraitMeld meld,
                                      @NotNull final Set<ResourceLocation> active, @NotNull final Set<String> categories,
                                      @NotNull final List<Violation> violations)
    {
        for (final ResourceLocation other : meld.conflictsWith().traits())
        {
            if (!other.equals(trait) && active.contains(other))
            {
                // `other` is a trait id, so it is both the rule's subject and the description of it.
                violations.add(new Violation(Kind.CONFLICT, trait, other, other.toString()));
            }
        }

        if (meld.conflictsWith().categories().isEmpty())
        {
            return;
        }

        // One violation per conflicting category present in the build, against the first other
        // trait found in it.
        for (final String category : meld.conflictsWith().categories())
        {
            // The build's categories include the naming trait's own. A hit here may still yield no
            // holder below.
            if (!categories.contains(category))
            {
                continue;
            }

            // Null when only the naming trait itself is in the category.
            final ResourceLocation holder = firstInCategory(active, category, trait);
            if (holder != null)
            {
                // `other` is a representative trait of the category, and the detail NAMES the category.
                violations.add(new Violation(Kind.CONFLICT, trait, holder, category));
            }
        }
    }

    /** A missing requirement has no partner - nothing in the build named anything to clash with. */
    @NotNull
    private static List<Violation> requirementViolations(@NotNull final Collection<ResourceLocation> candidate)
    {
        final Set<ResourceLocation> active = candidate instanceof Set<ResourceLocation> set ? set : new LinkedHashSet<>(candidate);

        // Allocated only on the first unmet requirement.
        List<Violation> violations = null;
        for (final ResourceLocation trait : active)
        {
            final TraitSelector requires = PBEventCombatTraits.meld(trait).requires();
            if (requires.isEmpty())
            {
                continue;
            }

            // The holder is removed, so a trait can never meet its own requirement.
            final Set<ResourceLocation> others = new LinkedHashSet<>(active);
            others.remove(trait);
            if (requires.matchesAll(others, PBEventCombatTraits.categoriesOf(others)))
            {
                continue;
            }

            if (violations == null)
            {
                violations = new ArrayList<>();
            }
            // The detail describes the requirement itself.
            violations.add(new Violation(Kind.MISSING_REQUIREMENT, trait, null, describe(requires)));
        }

        // A non-empty result is a mutable list.
        return violations == null ? List.of() : violations;
    }

    @Nullable
    private static ResourceLocation firstInCategory(@NotNull final Set<ResourceLocation> active, @NotNull final String category, @NotNull final ResourceLocation exclude)
    {
        // The first match in iteration order becomes the representative, so insertion order picks
        // it.
        for (final ResourceLocation trait : active)
        {
            if (!trait.equals(exclude) && PBEventCombatTraits.meld(trait).categories().contains(category))
            {
                return trait;
            }
        }
        return null;
    }

    /** The selector in the words a player types it: explicit ids by name, then each category as "any X". */
    @NotNull
    public static String describe(@NotNull final TraitSelector selector)
    {
        // Ids come before categories, and an empty selector gives "". Example: id a:x plus
        // category melee gives "a:x, any 'melee' trait".
        final List<String> parts = new ArrayList<>(selector.size());
        for (final ResourceLocation trait : selector.traits())
        {
            parts.add(trait.toString());
        }
        for (final String category : selector.categories())
        {
            parts.add("any '" + category + "' trait");
        }
        return String.join(", ", parts);
    }
}
