/*
 * Stores combat rule state in a dedicated compound inside an ItemStack's tag. That compound has a
 * Permanent section keyed by owner, a Magazines section keyed by unsigned magazine id, and
 * counters for the current and next magazine id. Callers first pick the stack that holds state
 * through stateHost or liveGun, then read or change variables. Readers go through existingRoot and
 * return 0 without creating tags, while writers go through root, which creates missing sections.
 * startMagazine allocates a fresh id and prunes old entries, and networkTag yields a tag whose
 * state keeps only the current magazine when several exist.
 */
package org.bridatro.pointblankevents.service;

import com.vicmatskiv.pointblank.item.GunItem;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.register.PBEventCombatRules;

public enum CombatStateService {
    ;

    public static final String TAG_KEY = "PBEventsCombatState";
    private static final String PERMANENT = "Permanent";
    private static final String MAGAZINES = "Magazines";
    private static final String CURRENT_MAGAZINE = "CurrentMagazine";
    private static final String NEXT_MAGAZINE = "NextMagazine";
    private static final String CREATED = "Created";

    /**
     * Upper bound used by prune; the current magazine is never removed, so after startMagazine
     * exactly this many entries remain once the limit is exceeded.
     */
    private static final int MAX_RETAINED_MAGAZINES = 8;

    // NBT type id of a compound tag
    private static final int TAG_COMPOUND = 10;

    /**
     * The item-instance UUID identifying {@code gun}, or {@code null} when the stack carries none or only an
     * all-zero one.
     */
    @Nullable
    public static java.util.UUID stackIdentity(@NotNull ItemStack gun) {
        java.util.UUID id = GunItem.getItemStackId(gun);
        return id == null || (id.getMostSignificantBits() == 0 && id.getLeastSignificantBits() == 0) ? null : id;
    }

    /**
     * The gun instance in {@code player}'s main inventory or offhand matching {@code declared}'s identity, or
     * {@code declared} unchanged when it has no identity or none matches.
     */
    @NotNull
    public static ItemStack liveGun(@NotNull Player player, @NotNull ItemStack declared) {
        java.util.UUID id = stackIdentity(declared);
        if (id == null) {
            return declared;
        }
        // The main inventory list is searched before the offhand list, and the first gun with an
        // equal id wins, so an id present in both resolves to the main inventory copy.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_41720_() instanceof GunItem && id.equals(GunItem.getItemStackId(stack))) {
                return stack;
            }
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (stack.m_41720_() instanceof GunItem && id.equals(GunItem.getItemStackId(stack))) {
                return stack;
            }
        }
        return declared;
    }

    /**
     * The ItemStack that stores a matched combat rule's runtime state: the bound host for equipped-host sources,
     * otherwise the live inventory instance of the gun.
     */
    @NotNull
    public static ItemStack stateHost(@NotNull Player player, @NotNull ItemStack gun,
                                      @NotNull CombatRuleService.BoundRule bound) {
        return bound.source().isEquippedHost() ? bound.host() : liveGun(player, gun);
    }

    /**
     * Read-only: returns 0 when the stack has no state compound or no current magazine yet, and
     * unlike currentMagazine it never creates tags.
     */
    public static long currentMagazineIfPresent(@NotNull ItemStack gun) {
        CompoundTag root = existingRoot(gun);
        return root == null ? 0L : root.m_128454_(CURRENT_MAGAZINE);
    }

    public static long currentMagazine(@NotNull ItemStack gun, long gameTime) {
        CompoundTag root = root(gun);
        long current = root.m_128454_(CURRENT_MAGAZINE);
        // Opens a first magazine lazily when none exists; its id is at least 1 and its Created
        // time is recorded for prune, but no pruning happens on this path.
        if (current <= 0L) {
            current = nextMagazineId(root);
            root.m_128356_(CURRENT_MAGAZINE, current);
            magazine(root, current).m_128356_(CREATED, gameTime);
        }
        return current;
    }

    /**
     * Always allocates a new id even if the current magazine is unused, e.g. with NextMagazine 3
     * the new magazine is 4 and becomes current before prune runs, so prune keeps it.
     */
    public static long startMagazine(@NotNull ItemStack gun, long gameTime) {
        CompoundTag root = root(gun);
        long id = nextMagazineId(root);
        root.m_128356_(CURRENT_MAGAZINE, id);
        magazine(root, id).m_128356_(CREATED, gameTime);
        prune(root);
        return id;
    }

    public static int incrementMagazine(@NotNull ItemStack gun, long magazineId,
                                        @NotNull String variable, double amount) {
        CompoundTag state = magazine(root(gun), magazineId);
        // A missing variable reads as 0, so the first increment by 1.0 stores 1.0 and returns 1;
        // the return is floored, so a stored 2.7 yields 2. Writing creates the magazine entry if
        // absent, even for an id that was pruned.
        double next = state.m_128459_(variable) + amount;
        state.m_128347_(variable, next);
        return (int) Math.floor(next);
    }

    public static void setMagazineValue(@NotNull ItemStack gun, long magazineId,
                                        @NotNull String variable, double value) {
        magazine(root(gun), magazineId).m_128347_(variable, value);
    }

    public static double magazineValue(@NotNull ItemStack gun, long magazineId,
                                       @NotNull String variable) {
        if (magazineId <= 0L) return 0.0D;
        CompoundTag root = existingRoot(gun);
        if (root == null) {
            return 0.0D;
        }
        CompoundTag magazines = root.m_128469_(MAGAZINES);
        String id = Long.toUnsignedString(magazineId);
        // Uses the same unsigned decimal key that magazine() writes; a pruned or unknown magazine
        // reads as 0.
        return magazines.m_128441_(id) ? magazines.m_128469_(id).m_128459_(variable) : 0.0D;
    }

    public static void setPermanentValue(@NotNull ItemStack host, @NotNull String owner,
                                         @NotNull String variable, double value) {
        // Variables are grouped under an owner sub-compound, so owners sharing a host keep
        // separate values for the same variable name.
        CompoundTag permanent = root(host).m_128469_(PERMANENT);
        if (!permanent.m_128441_(owner)) permanent.m_128365_(owner, new CompoundTag());
        permanent.m_128469_(owner).m_128347_(variable, value);
    }

    public static double permanentValue(@NotNull ItemStack host, @NotNull String owner,
                                        @NotNull String variable) {
        CompoundTag root = existingRoot(host);
        if (root == null) {
            return 0.0D;
        }
        CompoundTag permanent = root.m_128469_(PERMANENT);
        return permanent.m_128441_(owner) ? permanent.m_128469_(owner).m_128459_(variable) : 0.0D;
    }

    /**
     * Removes the permanent variables of the given owners; returns whether any were removed.
     */
    public static boolean forgetPermanent(@NotNull ItemStack host, @NotNull Collection<String> owners) {
        if (owners.isEmpty()) return false;
        CompoundTag root = existingRoot(host);
        // The type check means a Permanent entry that is not a compound counts as nothing to
        // clear.
        if (root == null || !root.m_128425_(PERMANENT, TAG_COMPOUND)) return false;
        CompoundTag permanent = root.m_128469_(PERMANENT);
        boolean cleared = false;
        for (String owner : owners) {
            if (permanent.m_128441_(owner)) { permanent.m_128473_(owner); cleared = true; }
        }
        // Removes the emptied Permanent section; root() recreates it on the next write.
        if (cleared && permanent.m_128456_()) root.m_128473_(PERMANENT);
        return cleared;
    }

    public static double variableValue(@NotNull ItemStack host, @NotNull ItemStack gun,
                                       long magazineId, @NotNull String owner,
                                       @NotNull PBEventCombatRules.VariableRef ref) {
        // Magazine-scoped refs read the gun's state and ignore host and owner; any other scope
        // reads the owner's permanent state on the host.
        return ref.scope() == PBEventCombatRules.VariableScope.MAGAZINE
                ? magazineValue(gun, magazineId, ref.name())
                : permanentValue(host, owner, ref.name());
    }

    public static double mutate(@NotNull ItemStack host, @NotNull ItemStack gun, long magazineId,
                                @NotNull String owner,
                                @NotNull PBEventCombatRules.VariableMutation mutation, double parameter) {
        // Picks the compound to write: the gun's magazine entry for magazine scope, otherwise the
        // host's owner sub-compound, created below if missing.
        CompoundTag state = mutation.variable().scope() == PBEventCombatRules.VariableScope.MAGAZINE
                ? magazine(root(gun), magazineId)
                : root(host).m_128469_(PERMANENT);
        if (mutation.variable().scope() != PBEventCombatRules.VariableScope.MAGAZINE) {
            if (!state.m_128441_(owner)) state.m_128365_(owner, new CompoundTag());
            state = state.m_128469_(owner);
        }
        String key = mutation.variable().name();
        // Presence matters because a missing key reads as 0: MIN on an absent variable stores the
        // parameter, so MIN 5 stores 5 rather than 0, while MAX compares against 0, so MAX -3 on
        // an absent variable stores 0.
        boolean present = state.m_128441_(key);
        double current = state.m_128459_(key);
        double next = switch (mutation.operation()) {
            case SET -> parameter;
            case ADD -> current + parameter;
            case MAX -> Math.max(current, parameter);
            case MIN -> present ? Math.min(current, parameter) : parameter;
        };
        state.m_128347_(key, next);
        return next;
    }

    /**
     * Counts uses of a rule within one magazine under a repeat_-prefixed key; the first call
     * returns 1 and each new magazine restarts the count.
     */
    public static int nextRepeatUse(@NotNull ItemStack gun, long magazineId, @NotNull String ruleKey) {
        return incrementMagazine(gun, magazineId, "repeat_" + ruleKey, 1.0D);
    }

    @Nullable
    public static CompoundTag networkTag(@NotNull ItemStack stack) {
        // Returns the stack's own tag when there is no state or at most one magazine; otherwise it
        // builds a new tag that reuses every other entry and replaces Magazines with just the
        // current magazine's entry, leaving the stack's tag unchanged.
        CompoundTag root = stack.m_41783_();
        if (root == null || !root.m_128425_(TAG_KEY, TAG_COMPOUND)) {
            return root;
        }
        CompoundTag state = root.m_128469_(TAG_KEY);
        CompoundTag magazines = state.m_128469_(MAGAZINES);
        String current = Long.toUnsignedString(state.m_128454_(CURRENT_MAGAZINE));
        if (magazines.m_128440_() <= 1) return root;
        CompoundTag currentOnly = new CompoundTag();
        Tag currentState = magazines.m_128423_(current);
        if (currentState != null) currentOnly.m_128365_(current, currentState);
        CompoundTag trimmedState = new CompoundTag();
        for (String key : state.m_128431_()) {
            trimmedState.m_128365_(key, MAGAZINES.equals(key) ? currentOnly : state.m_128423_(key));
        }
        CompoundTag result = new CompoundTag();
        for (String key : root.m_128431_()) {
            result.m_128365_(key, TAG_KEY.equals(key) ? trimmedState : root.m_128423_(key));
        }
        return result;
    }

    @Nullable
    private static CompoundTag existingRoot(@NotNull ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(TAG_KEY) ? tag.m_128469_(TAG_KEY) : null;
    }

    /**
     * Creates the stack tag, the state compound and both sections on demand, so writers can index
     * Permanent and Magazines directly.
     */
    @NotNull
    private static CompoundTag root(@NotNull ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128441_(TAG_KEY)) {
            tag.m_128365_(TAG_KEY, new CompoundTag());
        }
        CompoundTag root = tag.m_128469_(TAG_KEY);
        if (!root.m_128441_(PERMANENT)) {
            root.m_128365_(PERMANENT, new CompoundTag());
        }
        if (!root.m_128441_(MAGAZINES)) {
            root.m_128365_(MAGAZINES, new CompoundTag());
        }
        return root;
    }

    @NotNull
    private static CompoundTag magazine(@NotNull CompoundTag root, long id) {
        CompoundTag magazines = root.m_128469_(MAGAZINES);
        String key = Long.toUnsignedString(id);
        if (!magazines.m_128441_(key)) {
            magazines.m_128365_(key, new CompoundTag());
        }
        return magazines.m_128469_(key);
    }

    private static long nextMagazineId(@NotNull CompoundTag root) {
        // Each call advances NextMagazine, so ids are not reused after pruning; Math.max keeps the
        // result at 1 or more even if the stored counter is negative or wraps.
        long next = Math.max(1L, root.m_128454_(NEXT_MAGAZINE) + 1L);
        root.m_128356_(NEXT_MAGAZINE, next);
        return next;
    }

    /**
     * Removes the non-current magazine with the smallest Created time, breaking ties by smaller
     * id, until the limit holds; e.g. with nine entries created at 10 through 90 and the newest
     * current, the one created at 10 goes.
     */
    private static void prune(@NotNull CompoundTag root) {
        CompoundTag magazines = root.m_128469_(MAGAZINES);
        String current = Long.toUnsignedString(root.m_128454_(CURRENT_MAGAZINE));
        while (magazines.m_128440_() > MAX_RETAINED_MAGAZINES) {
            String oldest = null; long oldestCreated = Long.MAX_VALUE;
            for (String key : magazines.m_128431_()) {
                if (key.equals(current)) continue;
                long created = magazines.m_128469_(key).m_128454_(CREATED);
                if (created < oldestCreated || (created == oldestCreated && olderId(key, oldest))) {
                    oldestCreated = created; oldest = key;
                }
            }
            // Only reached when every key is the current one, so the loop stops instead of
            // repeating forever.
            if (oldest == null) return;
            magazines.m_128473_(oldest);
        }
    }

    /**
     * Compares keys as unsigned numbers, falling back to string order for a key that does not
     * parse; a null current means no candidate yet, so the candidate wins.
     */
    private static boolean olderId(@NotNull String candidate, @Nullable String current) {
        if (current == null) return true;
        try {
            return Long.compareUnsigned(Long.parseUnsignedLong(candidate), Long.parseUnsignedLong(current)) < 0;
        } catch (NumberFormatException ignored) {
            return candidate.compareTo(current) < 0;
        }
    }
}
