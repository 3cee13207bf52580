package org.bridatro.pointblankevents.service;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.register.PBEventResourcePools;

public enum ResourcePoolService {
    /**
     * An enum with no constants has no instances, so everything here is reached through static
     * members.
     */
    ;

    private static final String STACK_ROOT = "PBEPools";

    private static final String ROOT = "PBEventsResourcePools";
    /**
     * Keyed by player UUID. Entries are created lazily by pools() and stay until forget() or
     * clear().
     */
    private static final Map<UUID, PlayerPools> STATE = new ConcurrentHashMap<>();

    private static final class PlayerPools {
        /**
         * Starts at -1 so the first pools() lookup finds a mismatch with the registry generation
         * and sizes the arrays, unless that generation is itself -1.
         */
        private long generation = -1L;
        /**
         * Starts true so the first consumeDirty() after the state is created reports a change.
         */
        private boolean dirty = true;
        private double[] values = new double[0];
        private long[] regenBlockedUntil = new long[0];
        /** The weapon-scoped pools belonging to whatever gun is currently held. */
        @Nullable private WeaponPools weapon;

        /**
         * Array slots are addressed by pool.index(), so every index must fall in [0,
         * all().size()). Current values are discarded and every slot restarts at pool.start(). A
         * zero in regenBlockedUntil means no regen delay is pending.
         */
        private void resize(long newGeneration) {
            List<PBEventResourcePools.Pool> all = PBEventResourcePools.all();
            double[] next = new double[all.size()];
            long[] nextBlocked = new long[all.size()];
            for (PBEventResourcePools.Pool pool : all) {
                next[pool.index()] = pool.start();
            }
            this.values = next;
            this.regenBlockedUntil = nextBlocked;
            // The cached weapon's arrays were sized for the previous registry, so it is dropped
            // and rebuilt on the next held lookup.
            this.weapon = null;
            this.generation = newGeneration;
            this.dirty = true;
        }
    }

    /**
     * One held gun's weapon-scoped pools. Persistent pools live on the stack and are read
     * back here; volatile ones exist only for as long as the gun is held.
     */
    private static final class WeaponPools {
        private final UUID gunId;
        private final double[] values;
        private final long[] regenBlockedUntil;

        /**
         * Slots of non-weapon pools stay 0 and are never read through this object. Volatile pools
         * restart at pool.start() every time a gun becomes the held one.
         */
        private WeaponPools(@NotNull UUID gunId, @NotNull ItemStack stack) {
            List<PBEventResourcePools.Pool> all = PBEventResourcePools.all();
            this.gunId = gunId;
            this.values = new double[all.size()];
            this.regenBlockedUntil = new long[all.size()];

            CompoundTag persisted = stackPools(stack);
            for (PBEventResourcePools.Pool pool : all) {
                if (!pool.isWeaponScoped()) continue;
                String key = pool.id().toString();
                // A stored value is clamped again because the pool's bounds may have changed since
                // it was written.
                values[pool.index()] = pool.isStackPersistent() && persisted != null && persisted.m_128441_(key)
                        ? pool.clamp(persisted.m_128459_(key))
                        : pool.start();
            }
        }
    }

    private static @Nullable CompoundTag stackPools(@NotNull ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128425_(STACK_ROOT, Tag.TAG_COMPOUND)
                ? tag.m_128469_(STACK_ROOT)
                : null;
    }

    /**
     * Writes a stack-persistent pool back to the gun's NBT. Values equal to the pool's
     * starting value remove the key instead.
     */
    private static void writeBack(@NotNull ItemStack stack, @NotNull PBEventResourcePools.Pool pool, double value) {
        String key = pool.id().toString();

        // A tolerance is used rather than ==, so a value that is only a rounding error away from
        // start still removes the key.
        if (Math.abs(value - pool.start()) < 1.0E-9) {
            CompoundTag existing = stackPools(stack);
            if (existing != null && existing.m_128441_(key)) {
                existing.m_128473_(key);
                // Dropping the emptied root compound means a gun whose pools are all back at start
                // carries no leftover STACK_ROOT entry.
                if (existing.m_128456_()) {
                    CompoundTag tag = stack.m_41783_();
                    if (tag != null) tag.m_128473_(STACK_ROOT);
                }
            }
            return;
        }

        // Only this branch may create tag data. The at-start branch above never adds anything to a
        // stack.
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128425_(STACK_ROOT, Tag.TAG_COMPOUND)) {
            tag.m_128365_(STACK_ROOT, new CompoundTag());
        }
        tag.m_128469_(STACK_ROOT).m_128347_(key, value);
    }

    private static @NotNull PlayerPools pools(@NotNull Player player) {
        PlayerPools state = STATE.computeIfAbsent(player.m_20148_(), ignored -> new PlayerPools());
        long generation = PBEventResourcePools.generation();
        // After a registry change, the arrays are rebuilt and reloaded from saved player data.
        // Unsaved global values are lost: a persisted pool reverts to its last save(), and any
        // other pool reverts to start.
        if (state.generation != generation) {
            state.resize(generation);
            load(player, state);
        }
        return state;
    }

    /**
     * Resolves the held gun's weapon pools, creating them if the held stack is a different
     * gun to the last one seen. Returns null when the mainhand holds no gun.
     */
    private static @Nullable WeaponPools heldPools(@NotNull PlayerPools state, @NotNull ItemStack held) {
        UUID gunId = held.m_41619_() ? null : CombatStateService.stackIdentity(held);
        if (gunId == null) {
            if (state.weapon != null) {
                // The gun left the hand. Its volatile values simply stop being consulted;
                // nothing is written anywhere, so there is nothing to save.
                state.weapon = null;
                state.dirty = true;
            }
            return null;
        }

        WeaponPools current = state.weapon;
        // A new WeaponPools is made on every change of gun, so volatile pools restart. For
        // example, a volatile pool at 3 on gun A reads start again after switching to B and back
        // to A.
        if (current == null || !current.gunId.equals(gunId)) {
            current = new WeaponPools(gunId, held);
            state.weapon = current;
            // Marked dirty even though no value changed, because snapshot() now overlays a
            // different gun's values.
            state.dirty = true;
        }
        return current;
    }

    /**
     * The pools of {@code weapon}'s gun, but only when it is the cached gun or the one
     * currently held in the mainhand; null otherwise.
     */
    private static @Nullable WeaponPools weaponPools(@NotNull PlayerPools state,
                                                     @NotNull Player player,
                                                     @NotNull ItemStack weapon) {
        UUID gunId = weapon.m_41619_() ? null : CombatStateService.stackIdentity(weapon);
        if (gunId == null) return null;

        WeaponPools cached = state.weapon;
        // The cached gun is answered even if it has since left the hand and tick() has not yet
        // noticed.
        if (cached != null && cached.gunId.equals(gunId)) return cached;

        // The common case: the requested stack IS the held one.
        return gunId.equals(heldIdentity(player)) ? heldPools(state, weapon) : null;
    }

    private static @Nullable UUID heldIdentity(@NotNull Player player) {
        ItemStack main = player.m_21205_();
        return main.m_41619_() ? null : CombatStateService.stackIdentity(main);
    }

    /**
     * The live value array that a pool reads and writes, or null when it is weapon-scoped
     * and {@code stack} is not the gun currently held.
     */
    private static @Nullable double[] valuesFor(@NotNull PlayerPools state,
                                                @NotNull Player player,
                                                @NotNull ItemStack stack,
                                                @NotNull PBEventResourcePools.Pool pool) {
        if (!pool.isWeaponScoped()) {
            // A bounds check, so an index beyond the array yields null rather than an exception.
            return pool.index() < state.values.length ? state.values : null;
        }
        WeaponPools weapon = weaponPools(state, player, stack);
        return weapon != null && pool.index() < weapon.values.length ? weapon.values : null;
    }

    /**
     * Reads a stack-persistent pool straight off the item. This is the path used when the
     * gun is not the one being held.
     */
    private static @Nullable Double storedValue(@NotNull ItemStack stack, @NotNull PBEventResourcePools.Pool pool) {
        // Returns null for stacks with no gun identity, which callers treat as "nothing to read or
        // write".
        if (stack.m_41619_() || CombatStateService.stackIdentity(stack) == null) return null;
        CompoundTag persisted = stackPools(stack);
        String key = pool.id().toString();
        return persisted != null && persisted.m_128441_(key)
                ? pool.clamp(persisted.m_128459_(key))
                : pool.start();
    }

    private static @Nullable long[] blockedFor(@NotNull PlayerPools state,
                                               @NotNull Player player,
                                               @NotNull ItemStack stack,
                                               @NotNull PBEventResourcePools.Pool pool) {
        // The global array is returned without a bounds check. The caller indexes it directly.
        if (!pool.isWeaponScoped()) return state.regenBlockedUntil;
        WeaponPools weapon = weaponPools(state, player, stack);
        return weapon == null ? null : weapon.regenBlockedUntil;
    }

    public static double value(@NotNull Player player, @Nullable ResourceLocation id) {
        return value(player, PBEventResourcePools.indexOf(id));
    }

    public static double value(@NotNull Player player, int index) {
        return value(player, ItemStack.f_41583_, index);
    }

    /**
     * The pool's current value on {@code stack}'s gun.
     *
     * Weapon-scoped pools are live only for the gun actually in hand. For any other stack,
     * persistent pools are answered from the stack's own NBT, and volatile pools read zero.
     */
    public static double value(@NotNull Player player, @NotNull ItemStack stack, int index) {
        PBEventResourcePools.Pool pool = PBEventResourcePools.byIndex(index);
        if (pool == null) return 0.0D;

        // Lookup order: live array first, then 0 for a volatile pool, then the item's NBT, then 0
        // for a stack that is not a gun.
        double[] values = valuesFor(pools(player), player, stack, pool);
        if (values != null) return values[index];

        if (!pool.isStackPersistent()) return 0.0D;

        // Not the held gun: the charge is still stored on the item itself.
        Double stored = storedValue(stack, pool);
        return stored == null ? 0.0D : stored;
    }

    public static double fraction(@NotNull Player player, int index) {
        return fraction(player, ItemStack.f_41583_, index);
    }

    public static double fraction(@NotNull Player player, @NotNull ItemStack stack, int index) {
        PBEventResourcePools.Pool pool = PBEventResourcePools.byIndex(index);
        if (pool == null) return 0.0D;
        double span = pool.max() - pool.min();
        // A zero or inverted range would divide by zero or flip sign, so it reports 0. Example:
        // min 0, max 200, value 50 gives 0.25.
        if (span <= 0.0D) return 0.0D;
        return (value(player, stack, index) - pool.min()) / span;
    }

    public static double fraction(@NotNull Player player, @Nullable ResourceLocation id) {
        return fraction(player, PBEventResourcePools.indexOf(id));
    }

    public static double add(@NotNull Player player, int index, double delta) {
        return add(player, ItemStack.f_41583_, index, delta);
    }

    public static double add(@NotNull Player player, @NotNull ItemStack stack, int index, double delta) {
        PBEventResourcePools.Pool pool = PBEventResourcePools.byIndex(index);
        // A zero delta changes nothing and does not restart the regen delay.
        if (pool == null || delta == 0.0D) return value(player, stack, index);

        PlayerPools state = pools(player);
        double[] values = valuesFor(state, player, stack, pool);
        if (values == null) {
            // No live array for this gun: a stack-persistent pool is charged directly
            // on the item.
            Double stored = pool.isStackPersistent() ? storedValue(stack, pool) : null;
            // A volatile pool on a gun that is not held, or on a stack that is not a gun, is left
            // unchanged and reports 0. This path never sets a regen delay.
            if (stored == null) return 0.0D;
            double next = pool.clamp(stored + delta);
            writeBack(stack, pool, next);
            return next;
        }

        double next = pool.clamp(values[index] + delta);
        if (next != values[index]) {
            values[index] = next;
            state.dirty = true;
            if (pool.isStackPersistent()) writeBack(stack, pool, next);
        }

        // Only a change against the pool's drift direction restarts the regen delay.
        double perTick = pool.perTickDelta();
        boolean againstRegen = (perTick > 0.0D && delta < 0.0D)
                || (perTick < 0.0D && delta > 0.0D);
        if (againstRegen && pool.regenDelayTicks() > 0) {
            // This runs even when the clamp left the value unchanged, so a drain attempted at the
            // floor still delays regen. Example: a 40-tick delay at game time 1000 blocks until
            // 1040, and tick() resumes at 1040.
            long[] blocked = blockedFor(state, player, stack, pool);
            if (blocked != null) {
                blocked[index] = player.m_9236_().m_46467_() + pool.regenDelayTicks();
            }
        }

        return next;
    }

    public static double add(@NotNull Player player, @Nullable ResourceLocation id, double delta) {
        return add(player, PBEventResourcePools.indexOf(id), delta);
    }

    public static void set(@NotNull Player player, int index, double value) {
        set(player, ItemStack.f_41583_, index, value);
    }

    public static void set(@NotNull Player player, @NotNull ItemStack stack, int index, double value) {
        PBEventResourcePools.Pool pool = PBEventResourcePools.byIndex(index);
        if (pool == null) return;

        PlayerPools state = pools(player);
        double[] values = valuesFor(state, player, stack, pool);
        if (values == null) {
            // See add(): a stack-persistent pool is written straight to the item.
            if (pool.isStackPersistent() && storedValue(stack, pool) != null) {
                writeBack(stack, pool, pool.clamp(value));
            }
            return;
        }

        double clamped = pool.clamp(value);
        if (clamped == values[index]) return;
        values[index] = clamped;
        state.dirty = true;
        if (pool.isStackPersistent()) writeBack(stack, pool, clamped);
    }

    public static boolean trySpend(@NotNull Player player, int index, double amount) {
        // A zero or negative amount always succeeds and spends nothing.
        if (amount <= 0.0D) return true;
        // This uses the same default stack as value(player, index), so check and charge resolve
        // the same pool.
        if (value(player, index) < amount) return false;
        add(player, index, -amount);
        return true;
    }

    public static boolean canAfford(@NotNull Player player, @NotNull Map<Integer, Double> costs) {
        return canAfford(player, ItemStack.f_41583_, costs);
    }

    public static boolean canAfford(@NotNull Player player,
                                    @NotNull ItemStack stack,
                                    @NotNull Map<Integer, Double> costs) {
        // An empty map is affordable. An unknown index reads 0, so only a positive cost fails on
        // it.
        for (var cost : costs.entrySet()) {
            if (value(player, stack, cost.getKey()) < cost.getValue()) return false;
        }
        return true;
    }

    public static void tick(@NotNull Player player) {
        tick(player, ItemStack.f_41583_);
    }

    /**
     * Advances regeneration pools one tick.
     *
     * {@code held} is the player's current mainhand stack. Weapon-scoped pools only
     * advance when it really is the gun that owns them.
     */
    public static void tick(@NotNull Player player, @NotNull ItemStack held) {
        // Returning before pools() means no state is created when there are no pools.
        if (PBEventResourcePools.count() == 0) return;

        PlayerPools state = pools(player);
        long gameTime = player.m_9236_().m_46467_();

        // Resolved once per tick whenever weapon pools exist, which also tracks gun swaps.
        WeaponPools weapon = PBEventResourcePools.hasWeaponPools() ? heldPools(state, held) : null;

        for (PBEventResourcePools.Pool pool : PBEventResourcePools.all()) {
            double perTick = pool.perTickDelta();
            if (perTick == 0.0D) continue;

            double[] values;
            long[] blockedUntil;
            if (pool.isWeaponScoped()) {
                if (weapon == null) continue;
                values = weapon.values;
                blockedUntil = weapon.regenBlockedUntil;
            } else {
                values = state.values;
                blockedUntil = state.regenBlockedUntil;
            }

            int index = pool.index();
            // blockedUntil is only set by add(), when a change goes against the drift direction.
            if (gameTime < blockedUntil[index]) continue;
            double next = pool.clamp(values[index] + perTick);
            if (next == values[index]) continue;
            values[index] = next;
            state.dirty = true;
            // Each tick that changes a persistent weapon pool also rewrites the held stack's NBT.
            if (pool.isWeaponScoped() && pool.isStackPersistent()) writeBack(held, pool, next);
        }
    }

    public static boolean consumeDirty(@NotNull Player player) {
        // get() rather than pools(), so polling never creates or reloads state.
        PlayerPools state = STATE.get(player.m_20148_());
        if (state == null || !state.dirty) return false;
        state.dirty = false;
        return true;
    }

    public static void forget(@NotNull Player player) {
        // Must run before the removal, or the values not yet saved would be lost.
        save(player);
        STATE.remove(player.m_20148_());
    }

    public static void clear() {
        // Drops every player's state without calling save().
        STATE.clear();
    }

    public static void save(@NotNull Player player) {
        PlayerPools state = STATE.get(player.m_20148_());
        if (state == null) return;

        CompoundTag root = new CompoundTag();
        for (PBEventResourcePools.Pool pool : PBEventResourcePools.all()) {
            if (!pool.persist() || pool.index() >= state.values.length) continue;
            root.m_128347_(pool.id().toString(), state.values[pool.index()]);
        }
        // The whole root is replaced, so pools that are no longer persist() vanish from saved
        // data.
        player.getPersistentData().m_128365_(ROOT, root);
    }

    /** Restores only pools that persist, so volatiles cannot leak old values across restarts. */
    private static void load(@NotNull Player player, @NotNull PlayerPools state) {
        CompoundTag persisted = player.getPersistentData();
        if (!persisted.m_128441_(ROOT)) return;

        CompoundTag root = persisted.m_128469_(ROOT);
        for (PBEventResourcePools.Pool pool : PBEventResourcePools.all()) {
            String key = pool.id().toString();
            if (!pool.persist() || !root.m_128441_(key)) continue;
            state.values[pool.index()] = pool.clamp(root.m_128459_(key));
        }
    }

    public static double[] snapshot(@NotNull Player player) {
        PlayerPools state = pools(player);
        // A copy, so callers cannot alter live values. Weapon-scoped slots hold start unless a gun
        // is cached.
        double[] copy = state.values.clone();

        // Report the gun in hand's weapon pools on top of the player's global ones.
        WeaponPools weapon = state.weapon;
        if (weapon == null) return copy;

        for (PBEventResourcePools.Pool pool : PBEventResourcePools.all()) {
            if (!pool.isWeaponScoped() || pool.index() >= weapon.values.length) continue;
            copy[pool.index()] = weapon.values[pool.index()];
        }
        return copy;
    }
}
