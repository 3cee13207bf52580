/*
 * Applies configurable "rule breaker" effects to a player's gun combat: it changes hit regions,
 * crit limits, damage, invulnerability-frame handling, damage sources, ammo paid for with health,
 * overheal and attributes. Each hook asks CombatRuleHandler for the breakers active on the player
 * and gun. Per-player RuntimeState, keyed by player UUID, carries banked damage, overkill, delayed
 * damage, link groups and attribute modifiers from one hit or tick to the next. Damage the service
 * deals itself is tagged through a thread-local Secondary flag so its own hooks pass it by. Some
 * calls must come in order: recordRawHit before adjustFinalDamage in the same tick, and
 * beginHealthFundedShot, chargeHealthFundedShot and endHealthFundedShot on one thread.
 */
package org.bridatro.pointblankevents.service;

import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.api.HitRegion;
import org.bridatro.pointblankevents.events.GunHitEvent;
import org.bridatro.pointblankevents.handler.CombatRuleHandler;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.bridatro.pointblankevents.register.PBEventRuleBreakers;

/**
 * An enum with no constants cannot be instantiated, so every member is reached statically.
 */
public enum RuleBreakerService {
    ;

    /**
     * NBT flag that tick sets on the gun while any active breaker funds ammo with health, and
     * removes otherwise.
     */
    public static final String HEALTH_FUNDED_AMMO_TAG = "PBEventsHealthFundedAmmo";

    /**
     * Half-size in blocks of the box around the anchor that redirectDelayed searches for a new
     * target.
     */
    private static final double REDIRECT_RADIUS = 4.0;

    /**
     * Created lazily by state() and removed only by clear(), so the state lasts across ticks until
     * then.
     */
    private static final Map<UUID, RuntimeState> STATES = new HashMap<>();
    /**
     * Stays NONE except while hurtSecondary is applying damage on this thread.
     */
    private static final ThreadLocal<Secondary> SECONDARY = ThreadLocal.withInitial(() -> Secondary.NONE);
    /**
     * Set by beginHealthFundedShot and removed by endHealthFundedShot; empty when no shot is
     * pending on this thread.
     */
    private static final ThreadLocal<HealthShot> HEALTH_SHOT = new ThreadLocal<>();

    /**
     * OPAQUE marks link copies and death bursts. ECHO marks released delayed damage, which callers
     * can pick out with isEchoDamage.
     */
    public enum Secondary {
        NONE,
        OPAQUE,
        ECHO
    }

    /**
     * Rewrites chain: each breaker maps the region the previous one produced. If A maps X to Y and
     * B maps Y to Z, X becomes Z. A region with no mapping passes through unchanged.
     */
    @NotNull
    public static HitRegion rewriteHitRegion(@NotNull Player player, @NotNull ItemStack gun,
                                             @NotNull HitRegion original) {
        HitRegion resolved = original;
        for (CombatRuleHandler.ActiveRuleBreaker active : active(player, gun))
            resolved = active.effects().hitRegionRewrites().getOrDefault(resolved, resolved);
        return resolved;
    }

    /**
     * Combines all overflow-crit configs: the highest maxTiers wins and exponential is true if any
     * config sets it. With tiers 2 and 3, one of them exponential, the result is (3, true). It
     * returns null when no config gives a positive tier.
     */
    @Nullable
    public static CritPolicy critPolicy(@NotNull Player player, @NotNull ItemStack gun) {
        int maxTiers = 0;
        boolean exponential = false;
        for (CombatRuleHandler.ActiveRuleBreaker active : active(player, gun)) {
            PBEventRuleBreakers.OverflowCrit config = active.effects().overflowCrit();
            if (config == null)
                continue;
            maxTiers = Math.max(maxTiers, config.maxTiers());
            exponential |= config.exponential();
        }
        return maxTiers <= 0 ? null : new CritPolicy(maxTiers, exponential);
    }

    /**
     * Adds stored overkill and banked damage to an outgoing hit. Overkill is spent whole; the bank
     * is drawn down by the largest configured release fraction.
     */
    public static float applyStoredDamage(@NotNull Player player, @NotNull ItemStack gun,
                                          @NotNull LivingEntity target, float damage) {
        RuntimeState state = state(player);
        long now = player.m_9236_().m_46467_();
        double bonus = 0.0;

        // Expiry is inclusive. With differentTarget set, the carry skips the target that produced
        // it and waits for another one.
        if (state.overkill.expiresAt >= now && state.overkill.amount > 0.0
                && (!state.overkill.differentTarget || !target.m_20148_().equals(state.overkill.sourceTarget))) {
            bonus += state.overkill.amount;
            state.overkill = StoredDamage.EMPTY;
        }

        // Only a bank that has not expired and is positive pays out.
        if (state.damageBank.expiresAt >= now && state.damageBank.amount > 0.0) {
            double releaseFraction = 0.0;
            for (CombatRuleHandler.ActiveRuleBreaker active : active(player, gun)) {
                PBEventRuleBreakers.DamageBank config = active.effects().damageBank();
                if (config != null)
                    releaseFraction = Math.max(releaseFraction, config.releaseFraction());
            }
            // Zero means no active config, so the whole bank is released.
            if (releaseFraction <= 0.0)
                releaseFraction = 1.0;
            // A bank of 10 with fraction 0.25 adds 2.5 and keeps 7.5. The min caps the release at
            // the bank even when the fraction is above 1.
            double released = Math.min(state.damageBank.amount, state.damageBank.amount * releaseFraction);
            bonus += released;
            // The remainder keeps its expiry, but the bank no longer records a source target.
            state.damageBank = new StoredDamage(state.damageBank.amount - released,
                    state.damageBank.expiresAt, state.damageBank.sourceTarget, false);
        }
        // The bonus is non-negative, but the result is still floored at zero.
        return (float) Math.max(0.0, damage + bonus);
    }

    /**
     * One entry per target UUID, so a second raw hit on the same target replaces the first.
     * adjustFinalDamage uses the entry only in the same game tick.
     */
    public static void recordRawHit(@NotNull Player player, @NotNull ItemStack gun,
                                    @NotNull LivingEntity target, float rawDamage) {
        RuntimeState state = state(player);
        state.pendingHits.put(target.m_20148_(), new PendingHit(Math.max(0.0, rawDamage),
                copyGun(gun), target.m_9236_().m_46467_()));
    }

    /**
     * Applies clamps and execute thresholds to the final damage, then banks mitigated damage,
     * records overkill and copies damage to linked targets. Secondary damage passes unchanged, so
     * none of these effects feed on themselves.
     */
    public static float adjustFinalDamage(@NotNull Player player, @NotNull ItemStack gun,
                                          @NotNull LivingEntity target, float damage) {
        if (isSecondaryDamage())
            return damage;
        List<CombatRuleHandler.ActiveRuleBreaker> active = active(player, gun);
        double minimum = 0.0;
        double maximum = Double.MAX_VALUE;
        // The -1 values mean no execute config. With none present the threshold stays negative and
        // the execute check is skipped.
        double executeFraction = -1.0;
        double executeHealth = -1.0;
        for (CombatRuleHandler.ActiveRuleBreaker entry : active) {
            PBEventRuleBreakers.DamageClamp clamp = entry.effects().damageClamp();
            if (clamp != null) {
                minimum = Math.max(minimum, clamp.min());
                maximum = Math.min(maximum, clamp.max());
            }
            PBEventRuleBreakers.ExecuteThreshold execute = entry.effects().executeThreshold();
            if (execute != null) {
                executeFraction = Math.max(executeFraction, execute.healthFraction());
                executeHealth = Math.max(executeHealth, execute.health());
            }
        }
        // The tightest clamp wins. If the minimum exceeds the maximum, the minimum prevails: min 5
        // and max 3 always give 5.
        damage = (float) Math.max(minimum, Math.min(maximum, damage));
        double projected = Math.max(0.0, target.m_21223_() + target.m_6103_() - damage);
        // The larger of a flat health value and a fraction of max health. With max 40, fraction
        // 0.25 and flat 8 the threshold is 10. A target with 12 left taking 3 projects to 9, so
        // the hit is raised to 13.
        double threshold = Math.max(executeHealth, target.m_21233_() * executeFraction);
        if (threshold >= 0.0 && projected <= threshold)
            // Push the hit past the remaining health and absorption.
            damage = Math.max(damage, target.m_21223_() + target.m_6103_() + 1.0F);

        RuntimeState state = state(player);
        long now = target.m_9236_().m_46467_();
        // Removed even when stale, so a hit from an earlier tick can never count as mitigation.
        PendingHit pending = state.pendingHits.remove(target.m_20148_());
        if (pending != null && pending.gameTick == now) {
            // Raw 20 against final 12 mitigates 8. With bankFraction 0.5, each breaker that has a
            // bank config adds 4, up to its maxBank, and resets the expiry.
            double mitigated = Math.max(0.0, pending.rawDamage - damage);
            for (CombatRuleHandler.ActiveRuleBreaker entry : active) {
                PBEventRuleBreakers.DamageBank config = entry.effects().damageBank();
                if (config != null && mitigated > 0.0)
                    addDamageBank(state, mitigated * config.bankFraction(), config.maxBank(),
                            now + config.expiryTicks());
            }
        }

        // Overkill is kept for two ticks in recentOverkill so that a KILL trigger in
        // applyTriggered can read it. Each carry config calls storeOverkill, which replaces the
        // stored value, so the last config wins.
        double overkill = Math.max(0.0, damage - target.m_21223_() - target.m_6103_());
        if (overkill > 0.0) {
            state.recentOverkill.put(target.m_20148_(), new TimedAmount(overkill, now + 2L));
            for (CombatRuleHandler.ActiveRuleBreaker entry : active) {
                PBEventRuleBreakers.OverkillCarry config = entry.effects().overkillCarry();
                if (config != null)
                    storeOverkill(state, target, overkill, config, now);
            }
        }
        // Runs after clamping and execute, so linked targets share the final amount.
        copyLinkedDamage(player, target, damage, state, now);
        return damage;
    }

    /**
     * Runs one rule's effects for a trigger. Hit effects need both hitEvent and target; kill
     * effects need a KILL trigger and a target.
     */
    public static void applyTriggered(@NotNull Player player, @NotNull ItemStack gun,
                                      @NotNull String ruleKey, @NotNull PBEventCombatRules.Trigger trigger,
                                      @NotNull PBEventRuleBreakers.RuleBreakers effects,
                                      @Nullable GunHitEvent hitEvent, @Nullable LivingEntity target) {
        if (effects.isEmpty() || isSecondaryDamage())
            return;
        RuntimeState state = state(player);
        long now = player.m_9236_().m_46467_();

        if (hitEvent != null && target != null) {
            // Status bonuses go in first, so the delayed split below also defers part of them.
            consumeStatuses(target, hitEvent, effects.statusConsumers());
            PBEventRuleBreakers.DelayedDamage delayed = effects.delayedDamage();
            if (delayed != null && delayed.fraction() > 0.0) {
                // Damage 10 with fraction 0.3 leaves 7 on the hit and queues 3 to land delayTicks
                // later.
                float deferred = (float) Math.max(0.0, hitEvent.getDamage() * delayed.fraction());
                hitEvent.setDamage(Math.max(0.0F, hitEvent.getDamage() - deferred));
                queueDelayed(state, player, target, ruleKey, deferred, now + delayed.delayTicks(),
                        delayed.aggregate(), hitEvent.getSource(), delayed.onTargetDeath());
            }

            PBEventRuleBreakers.DamageLink link = effects.damageLink();
            if (link != null) {
                // The config is stored when the group is created. Later hits under the same rule
                // key reuse it until tickRuntime drops the group once it is empty.
                LinkGroup group = state.links.computeIfAbsent(ruleKey,
                        ignored -> new LinkGroup(link, new LinkedHashMap<>()));
                group.targets.put(target.m_20148_(), now + link.durationTicks());
                // Insertion order makes the oldest target go first. Putting an existing key again
                // refreshes its expiry but does not move it back in the order.
                while (group.targets.size() > link.maxTargets())
                    group.targets.remove(group.targets.keySet().iterator().next());
            }
        }

        if (trigger == PBEventCombatRules.Trigger.KILL && target != null) {
            // The entry is removed so that a kill reads it only once; an expired entry counts as
            // zero.
            TimedAmount recent = state.recentOverkill.remove(target.m_20148_());
            double overkill = recent == null || recent.expiresAt < now ? 0.0 : recent.amount;
            PBEventRuleBreakers.OverkillCarry carry = effects.overkillCarry();
            if (carry != null && overkill > 0.0)
                storeOverkill(state, target, overkill, carry, now);

            PBEventRuleBreakers.DeathBurst burst = effects.deathBurst();
            // Runs even with zero overkill, because the flat and max-health parts still apply.
            if (burst != null)
                deathBurst(player, target, burst, overkill);
        }
    }

    /**
     * The strongest mode across breakers decides. ALWAYS pierces every time. Other modes pierce
     * once per tick for each key, built from the target plus either the projectile UUID
     * (PER_PROJECTILE with a direct entity) or the current shot correlation id.
     */
    public static boolean shouldPierceIFrames(@NotNull Player player, @NotNull ItemStack gun,
                                              @NotNull LivingEntity target, @NotNull DamageSource source) {
        PBEventRuleBreakers.IFrameMode mode = null;
        for (CombatRuleHandler.ActiveRuleBreaker entry : active(player, gun)) {
            PBEventRuleBreakers.IFramePiercing config = entry.effects().iFramePiercing();
            if (config != null)
                mode = stronger(mode, config.mode());
        }
        if (mode == null)
            return false;
        if (mode == PBEventRuleBreakers.IFrameMode.ALWAYS)
            return true;
        int correlation = GunShotContextTracker.currentCorrelationId();
        Entity direct = source.m_7640_();
        String identity = mode == PBEventRuleBreakers.IFrameMode.PER_PROJECTILE && direct != null
                ? direct.m_20148_().toString() : Integer.toString(correlation);
        String key = target.m_20148_() + "|" + identity;
        RuntimeState state = state(player);
        long now = target.m_9236_().m_46467_();
        // put returns the tick of the last use, so a repeat of the same key in the same tick is
        // refused. tickRuntime prunes the entries after two ticks.
        Long previous = state.iFrameUses.put(key, now);
        return previous == null || previous != now;
    }

    /**
     * The last active breaker with an override wins. If its type is not in the level's damage-type
     * registry, the original source is returned. The direct and causing entities are carried over
     * into the new source.
     */
    @NotNull
    public static DamageSource overrideDamageSource(@NotNull LivingEntity target,
                                                    @NotNull DamageSource original) {
        if (isSecondaryDamage())
            return original;
        Player player = GunDamageService.resolveShooterPlayer(original);
        if (player == null)
            return original;
        ItemStack gun = GunDamageService.resolveGun(player, original);
        if (gun == null)
            return original;
        PBEventRuleBreakers.DamageSourceOverride selected = null;
        for (CombatRuleHandler.ActiveRuleBreaker entry : active(player, gun)) {
            if (entry.effects().damageSourceOverride() != null)
                selected = entry.effects().damageSourceOverride();
        }
        if (selected == null)
            return original;
        ResourceKey<DamageType> key = ResourceKey.m_135785_(Registries.f_268580_, selected.type());
        return target.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                .m_203636_(key)
                .map(holder -> new DamageSource(holder, original.m_7640_(),
                        original.m_7639_()))
                .orElse(original);
    }

    /**
     * Runs only when the fire mode has no ammo left, and the last active config wins. Cost is flat
     * or a share of max health: with max 20 and cost 0.1, it is 2. At health 10 with floor 5 the
     * shot goes ahead, because 8 is not below 5. One round is lent now, and health is taken later
     * in chargeHealthFundedShot.
     */
    public static boolean beginHealthFundedShot(@NotNull Player player, @NotNull ItemStack gun,
                                                @NotNull FireModeInstance fireMode) {
        if (GunItem.getAmmo(gun, fireMode) > 0)
            return false;
        PBEventRuleBreakers.HealthFundedAmmo selected = null;
        for (CombatRuleHandler.ActiveRuleBreaker entry : active(player, gun)) {
            if (entry.effects().healthFundedAmmo() != null)
                selected = entry.effects().healthFundedAmmo();
        }
        if (selected == null)
            return false;
        double cost = selected.percentMaxHealth()
                ? player.m_21233_() * selected.cost() : selected.cost();
        // Refused if the cost is not positive or would leave health below the floor.
        if (cost <= 0.0 || player.m_21223_() - cost < selected.healthFloor())
            return false;
        GunItem.setAmmo(gun, fireMode, 1);
        HEALTH_SHOT.set(new HealthShot(player, gun, fireMode, cost, false));
        return true;
    }

    public static boolean chargeHealthFundedShot(@NotNull Player player, @NotNull ItemStack gun,
                                                 @NotNull FireModeInstance fireMode) {
        HealthShot pending = HEALTH_SHOT.get();
        // Comparison is by object identity, so the same player, stack and fire-mode objects given
        // to begin must be passed here.
        if (pending == null || pending.player != player || pending.gun != gun
                || pending.fireMode != fireMode)
            return false;
        // Charging happens only once per shot; later calls still return true without taking more
        // health.
        if (!pending.charged) {
            player.m_21153_((float) Math.max(0.0, player.m_21223_() - pending.cost));
            HEALTH_SHOT.set(new HealthShot(player, gun, fireMode, pending.cost, true));
        }
        return true;
    }

    /**
     * If the shot was never charged, the lent round is taken back by setting ammo to zero. The
     * thread-local is always cleared, so a later shot on this thread can't match it.
     */
    public static void endHealthFundedShot() {
        HealthShot pending = HEALTH_SHOT.get();
        if (pending != null && !pending.charged)
            GunItem.setAmmo(pending.gun, pending.fireMode, 0);
        HEALTH_SHOT.remove();
    }

    /**
     * Healing beyond the missing health is converted, and only the missing amount is returned.
     * Missing 4 with a request of 10 leaves an excess of 6. With ratio 0.5 and cap 5, each config
     * converts 3, and 4 is returned. Every config converts the same excess independently.
     */
    public static float convertOverheal(@NotNull Player player, @NotNull ItemStack gun,
                                        float requestedHealing) {
        float missing = Math.max(0.0F, player.m_21233_() - player.m_21223_());
        float excess = Math.max(0.0F, requestedHealing - missing);
        if (excess <= 0.0F)
            return requestedHealing;
        for (CombatRuleHandler.ActiveRuleBreaker entry : active(player, gun)) {
            PBEventRuleBreakers.OverhealConversion config = entry.effects().overhealConversion();
            if (config == null)
                continue;
            double converted = Math.min(config.cap(), excess * config.ratio());
            switch (config.target()) {
                // The absorption total, not just the added part, is capped at cap.
                case ABSORPTION -> player.m_7911_((float) Math.min(config.cap(),
                        player.m_6103_() + converted));
                // Fractions are floored to whole rounds.
                case AMMO -> CombatRuleHandler.restoreAmmo(gun, (int) Math.floor(converted),
                        config.maxCapacityMultiplier());
                // Converted damage goes to the bank, which then expires 200 ticks after now.
                case DAMAGE_BANK -> addDamageBank(state(player), converted, config.cap(),
                        player.m_9236_().m_46467_() + 200L);
                default -> {
                }
            }
        }
        return Math.min(requestedHealing, missing);
    }

    /**
     * The tag is removed only when the stack already has tag data, so no empty tag is created.
     * Attribute modifiers are rebuilt before runtime timers advance.
     */
    public static void tick(@NotNull Player player, @NotNull ItemStack gun) {
        boolean healthFunded = active(player, gun).stream()
                .anyMatch(entry -> entry.effects().healthFundedAmmo() != null);
        if (healthFunded)
            gun.m_41784_().m_128379_(HEALTH_FUNDED_AMMO_TAG, true);
        else if (gun.m_41782_())
            gun.m_41783_().m_128473_(HEALTH_FUNDED_AMMO_TAG);
        refreshAttributeOverrides(player, gun);
        tickRuntime(player);
    }

    public static void tickRuntime(@NotNull Player player) {
        // Timers advance only on the server.
        if (!(player.m_9236_() instanceof ServerLevel level))
            return;
        RuntimeState state = state(player);
        long now = level.m_46467_();

        Iterator<PendingDamage> delayed = state.delayed.iterator();
        while (delayed.hasNext()) {
            PendingDamage pending = delayed.next();
            // Entries not yet due stay queued. Due ones are removed through the iterator, the only
            // allowed way to drop them during iteration, before their damage is applied.
            if (pending.executeAt > now)
                continue;
            delayed.remove();
            releaseDelayed(level, player, pending);
        }
        // Drop transient hook state once it is more than two ticks old or expired.
        state.iFrameUses.entrySet().removeIf(entry -> entry.getValue() + 2L < now);
        state.pendingHits.entrySet().removeIf(entry -> entry.getValue().gameTick + 2L < now);
        state.recentOverkill.entrySet().removeIf(entry -> entry.getValue().expiresAt < now);
        for (LinkGroup group : state.links.values())
            group.targets.entrySet().removeIf(entry -> entry.getValue() < now);
        // Dropping empty groups lets the next link under that rule key start a group with the
        // current config.
        state.links.entrySet().removeIf(entry -> entry.getValue().targets.isEmpty());
    }

    /**
     * Removes modifiers but keeps the rest of the state.
     */
    public static void clearAttributeOverrides(@NotNull Player player) {
        RuntimeState state = STATES.get(player.m_20148_());
        if (state != null)
            removeOverrides(player, state);
    }

    /**
     * Drops the whole state, including banks, the delayed queue and snapshots, after removing
     * modifiers.
     */
    public static void clear(@NotNull Player player) {
        RuntimeState state = STATES.remove(player.m_20148_());
        if (state != null)
            removeOverrides(player, state);
    }

    public static boolean isSecondaryDamage() {
        return SECONDARY.get() != Secondary.NONE;
    }

    public static boolean isEchoDamage() {
        return SECONDARY.get() == Secondary.ECHO;
    }

    /**
     * Strips last tick's modifiers before reading values, so every reading leaves out this
     * service's own modifiers. A snapshot freezes each attribute's first value for the current gun
     * and magazine until the magazine key changes.
     */
    private static void refreshAttributeOverrides(@NotNull Player player, @NotNull ItemStack gun) {
        RuntimeState state = state(player);
        removeOverrides(player, state);
        List<CombatRuleHandler.ActiveRuleBreaker> active = active(player, gun);
        if (active.isEmpty())
            return;

        long magazine = CombatStateService.currentMagazineIfPresent(gun);
        UUID gunId = GunItem.getItemStackId(gun);
        // Keyed by stack id, or by item when the stack has none, plus the magazine number.
        String magazineKey = (gunId == null ? gun.m_41720_().toString() : gunId.toString()) + "|" + magazine;
        // Keeps the map small: once it holds more than 16 keys, a new key clears it.
        if (state.snapshots.size() > 16 && !state.snapshots.containsKey(magazineKey))
            state.snapshots.clear();
        Map<ResourceLocation, Double> snapshots = state.snapshots.computeIfAbsent(
                magazineKey, ignored -> new HashMap<>());

        for (CombatRuleHandler.ActiveRuleBreaker entry : active) {
            PBEventRuleBreakers.MagazineSnapshot snapshot = entry.effects().snapshotMagazine();
            if (snapshot == null)
                continue;
            for (ResourceLocation attributeId : snapshot.attributes()) {
                Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(attributeId);
                AttributeInstance instance = attribute == null ? null : player.m_21051_(attribute);
                if (instance == null)
                    continue;
                // computeIfAbsent keeps the first value read for this magazine.
                double frozen = snapshots.computeIfAbsent(attributeId, ignored -> instance.m_22135_());
                applyExactTarget(player, state, entry.key() + "|snapshot", attribute, instance, frozen);
            }
        }

        // Conversions run after snapshots, so the values read here include snapshot modifiers.
        // Source 4 at ratio 0.5 on a target of 10 gives 12.
        for (CombatRuleHandler.ActiveRuleBreaker entry : active) {
            for (PBEventRuleBreakers.AttributeConversion conversion : entry.effects().attributeConversions()) {
                Attribute source = ForgeRegistries.ATTRIBUTES.getValue(conversion.source());
                Attribute target = ForgeRegistries.ATTRIBUTES.getValue(conversion.target());
                AttributeInstance sourceInstance = source == null ? null : player.m_21051_(source);
                AttributeInstance targetInstance = target == null ? null : player.m_21051_(target);
                if (sourceInstance == null || targetInstance == null)
                    continue;
                double sourceValue = sourceInstance.m_22135_();
                double desiredTarget = targetInstance.m_22135_() + sourceValue * conversion.ratio();
                applyExactTarget(player, state, entry.key() + "|conversion", target, targetInstance,
                        desiredTarget);
                // Consuming drives the source to zero, which is a multiplier of -1 when its value
                // is non-zero.
                if (conversion.consumeSource())
                    applyExactTarget(player, state, entry.key() + "|consume", source, sourceInstance, 0.0);
            }
        }
    }

    /**
     * Finds the one modifier that brings the attribute's current value to desired. Current 10 and
     * desired 12 give +0.2 MULTIPLY_TOTAL. Changes of almost zero and non-finite amounts are
     * skipped.
     */
    private static void applyExactTarget(@NotNull Player player, @NotNull RuntimeState state,
                                         @NotNull String key, @NotNull Attribute attribute,
                                         @NotNull AttributeInstance instance, double desired) {
        double current = instance.m_22135_();
        AttributeModifier.Operation operation;
        double amount;
        // Scale a non-zero value multiplicatively; a zero value can only be moved additively.
        if (Math.abs(current) > 1.0E-9) {
            operation = AttributeModifier.Operation.MULTIPLY_TOTAL;
            amount = desired / current - 1.0;
        } else {
            operation = AttributeModifier.Operation.ADDITION;
            amount = desired;
        }
        if (!Double.isFinite(amount) || Math.abs(amount) < 1.0E-9)
            return;
        String name = "pointblankevents|rule_breaker|" + key + "|"
                + ForgeRegistries.ATTRIBUTES.getKey(attribute);
        // A name-based UUID gives the same id for the same key and attribute every tick. Removing
        // it first stops a second modifier with that id from stacking.
        UUID id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        instance.m_22120_(id);
        instance.m_22118_(new AttributeModifier(id, name, amount, operation));
        // Recorded so that removeOverrides can take it off next tick or on clear.
        state.attributeOverrides.add(new AppliedOverride(attribute, id));
    }

    private static void removeOverrides(@NotNull Player player, @NotNull RuntimeState state) {
        for (AppliedOverride override : state.attributeOverrides) {
            AttributeInstance instance = player.m_21051_(override.attribute);
            if (instance != null)
                instance.m_22120_(override.id);
        }
        state.attributeOverrides.clear();
    }

    /**
     * Each effect present adds flat + (amplifier+1)×perAmplifier + (duration/20)×perSecond.
     * Amplifier 1 and 100 ticks, with 1, 2 and 0.5, give 1+4+2.5 = 7.5. The total is floored at
     * zero.
     */
    private static void consumeStatuses(@NotNull LivingEntity target, @NotNull GunHitEvent hit,
                                        @NotNull List<PBEventRuleBreakers.StatusConsumer> consumers) {
        double bonus = 0.0;
        for (PBEventRuleBreakers.StatusConsumer consumer : consumers) {
            MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(consumer.effect());
            MobEffectInstance instance = effect == null ? null : target.m_21124_(effect);
            if (instance == null)
                continue;
            bonus += consumer.flatDamage()
                    + (instance.m_19564_() + 1.0) * consumer.damagePerAmplifier()
                    + (instance.m_19557_() / 20.0) * consumer.damagePerSecond();
            if (consumer.consume())
                target.m_21195_(effect);
        }
        if (bonus != 0.0)
            hit.setDamage((float) Math.max(0.0, hit.getDamage() + bonus));
    }

    /**
     * With aggregate, the first entry with the same target and rule absorbs the new amount. The
     * later release tick is kept, and the newest source and death policy replace the old ones.
     */
    private static void queueDelayed(@NotNull RuntimeState state, @NotNull Player player,
                                     @NotNull LivingEntity target, @NotNull String ruleKey,
                                     double amount, long executeAt, boolean aggregate,
                                     @Nullable DamageSource source,
                                     @NotNull PBEventRuleBreakers.OnTargetDeath onTargetDeath) {
        if (amount <= 0.0)
            return;
        if (aggregate) {
            for (int index = 0; index < state.delayed.size(); index++) {
                PendingDamage pending = state.delayed.get(index);
                if (pending.target.equals(target.m_20148_()) && pending.ruleKey.equals(ruleKey)) {
                    // Merge into the existing release for the same target and rule.
                    state.delayed.set(index, new PendingDamage(player.m_20148_(), target.m_20148_(),
                            ruleKey, pending.amount + amount, Math.max(pending.executeAt, executeAt),
                            source, onTargetDeath));
                    return;
                }
            }
        }
        state.delayed.add(new PendingDamage(player.m_20148_(), target.m_20148_(),
                ruleKey, amount, executeAt, source, onTargetDeath));
    }

    /**
     * For each group that holds the struck target unexpired, a fraction of the damage is copied to
     * at most maxTargets-1 other members. Copies are OPAQUE secondary damage, so they are never
     * copied again.
     */
    private static void copyLinkedDamage(@NotNull Player player, @NotNull LivingEntity struck,
                                         double damage, @NotNull RuntimeState state,
                                         long now) {
        if (damage <= 0.0 || !(player.m_9236_() instanceof ServerLevel level))
            return;
        for (LinkGroup group : state.links.values()) {
            Long struckExpiry = group.targets.get(struck.m_20148_());
            if (struckExpiry == null || struckExpiry < now)
                continue;
            int copied = 0;
            for (Map.Entry<UUID, Long> entry : group.targets.entrySet()) {
                if (copied >= group.config.maxTargets() - 1)
                    break;
                if (entry.getKey().equals(struck.m_20148_()) || entry.getValue() < now)
                    continue;
                Entity entity = level.m_8791_(entry.getKey());
                // Squared distances are compared, so radius 6 allows 36.
                if (!(entity instanceof LivingEntity linked) || !linked.m_6084_()
                        || linked.m_20280_(struck) > group.config.radius()
                            * group.config.radius())
                    continue;
                hurtSecondary(linked, player, damage * group.config.fraction());
                copied++;
            }
        }
    }

    /**
     * Flat 2, plus 20 max health × 0.1, plus 5 overkill × 0.5 gives 6.5, capped at maxDamage. The
     * search box is the body's box grown by radius, and it leaves out the dead entity and the
     * player.
     */
    private static void deathBurst(@NotNull Player player, @NotNull LivingEntity dead,
                                   @NotNull PBEventRuleBreakers.DeathBurst config, double overkill) {
        double damage = Math.min(config.maxDamage(),
                config.flatDamage() + dead.m_21233_() * config.maxHealthFraction()
                        + overkill * config.overkillFraction());
        if (damage <= 0.0)
            return;
        AABB bounds = dead.m_20191_().m_82400_(config.radius());
        int hit = 0;
        for (LivingEntity nearby : dead.m_9236_().m_6443_(LivingEntity.class, bounds,
                entity -> entity.m_6084_() && entity != dead && entity != player)) {
            // Post-increment checks the count before it grows, so maxTargets 0 hits nobody.
            if (hit++ >= config.maxTargets())
                break;
            hurtSecondary(nearby, player, damage);
        }
    }

    /**
     * A living target takes ECHO damage with the stored source. Otherwise the death policy
     * decides: REDIRECT finds a new target and other policies drop the damage.
     */
    private static void releaseDelayed(@NotNull ServerLevel level, @NotNull Player player,
                                       @NotNull PendingDamage pending) {
        Entity entity = level.m_8791_(pending.target);
        if (entity instanceof LivingEntity living && living.m_6084_()) {
            hurtSecondary(living, player, pending.amount, Secondary.ECHO, pending.source);
            return;
        }
        switch (pending.onTargetDeath) {
            case REDIRECT -> redirectDelayed(level, player, pending, entity);
            default -> {
            }
        }
    }

    private static void redirectDelayed(@NotNull ServerLevel level, @NotNull Player player,
                                        @NotNull PendingDamage pending, @Nullable Entity origin) {
        // The dead entity's position is used while it can still be found, otherwise the player's.
        Entity anchor = origin == null ? player : origin;
        AABB bounds = anchor.m_20191_().m_82400_(REDIRECT_RADIUS);
        LivingEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, bounds,
                living -> living.m_6084_() && living != player && living != origin)) {
            double distance = candidate.m_20280_(anchor);
            if (distance < nearestDistance) {
                nearest = candidate;
                nearestDistance = distance;
            }
        }
        if (nearest != null)
            hurtSecondary(nearest, player, pending.amount, Secondary.ECHO, pending.source);
    }

    private static void hurtSecondary(@NotNull LivingEntity target, @NotNull Player player,
                                      double amount) {
        // With no source given, the overload below builds one from the player.
        hurtSecondary(target, player, amount, Secondary.OPAQUE, null);
    }

    private static void hurtSecondary(@NotNull LivingEntity target, @NotNull Player player,
                                      double amount, @NotNull Secondary mode,
                                      @Nullable DamageSource source) {
        if (amount <= 0.0)
            return;
        // Mark the damage as secondary so the rule hooks skip it while it is applied.
        SECONDARY.set(mode);
        try {
            target.m_6469_(source == null ? player.m_269291_().m_269075_(player) : source,
                    (float) amount);
        } finally {
            SECONDARY.set(Secondary.NONE);
        }
    }

    private static void storeOverkill(@NotNull RuntimeState state, @NotNull LivingEntity target,
                                      double overkill, @NotNull PBEventRuleBreakers.OverkillCarry config,
                                      long now) {
        // Overkill 8 with fraction 0.5 and max 3 stores 3, replacing any earlier carry.
        double amount = Math.min(config.maxDamage(), overkill * config.fraction());
        if (amount > 0.0)
            state.overkill = new StoredDamage(amount, now + config.expiryTicks(),
                    target.m_20148_(), config.differentTarget());
    }

    private static void addDamageBank(@NotNull RuntimeState state, double amount, double cap,
                                      long expiresAt) {
        if (amount <= 0.0)
            return;
        // The new amount is added to the stored amount, the total is capped, and the expiry is
        // replaced by the one given.
        state.damageBank = new StoredDamage(Math.min(cap, state.damageBank.amount + amount),
                expiresAt, null, false);
    }

    /**
     * ALWAYS outranks PER_PROJECTILE, which outranks any other mode.
     */
    private static PBEventRuleBreakers.IFrameMode stronger(
            @Nullable PBEventRuleBreakers.IFrameMode left,
            @NotNull PBEventRuleBreakers.IFrameMode right) {
        if (left == null || right == PBEventRuleBreakers.IFrameMode.ALWAYS)
            return right;
        if (left == PBEventRuleBreakers.IFrameMode.ALWAYS)
            return left;
        return left == PBEventRuleBreakers.IFrameMode.PER_PROJECTILE ? left : right;
    }

    @NotNull
    private static List<CombatRuleHandler.ActiveRuleBreaker> active(@NotNull Player player,
                                                                    @NotNull ItemStack gun) {
        return CombatRuleHandler.activeRuleBreakers(player, gun);
    }

    @NotNull
    private static RuntimeState state(@NotNull Player player) {
        return STATES.computeIfAbsent(player.m_20148_(), ignored -> new RuntimeState());
    }

    @NotNull
    private static ItemStack copyGun(@NotNull ItemStack gun) {
        return gun.m_41777_();
    }

    /**
     * Null from critPolicy means no policy; otherwise maxTiers is positive.
     */
    public record CritPolicy(int maxTiers, boolean exponential) {
    }

    private static final class RuntimeState {
        /**
         * Carried overkill for the next hit; EMPTY when none.
         */
        private StoredDamage overkill = StoredDamage.EMPTY;
        private StoredDamage damageBank = StoredDamage.EMPTY;
        /**
         * Raw hit per target UUID, consumed by adjustFinalDamage and pruned after two ticks.
         */
        private final Map<UUID, PendingHit> pendingHits = new HashMap<>();
        private final Map<UUID, TimedAmount> recentOverkill = new HashMap<>();
        /**
         * Checked each tick in insertion order; merging keeps an entry's place in the list.
         */
        private final List<PendingDamage> delayed = new ArrayList<>();
        /**
         * Keyed by rule key.
         */
        private final Map<String, LinkGroup> links = new HashMap<>();
        /**
         * Key "target|identity" mapped to the last tick it pierced.
         */
        private final Map<String, Long> iFrameUses = new HashMap<>();
        /**
         * Magazine key mapped to attribute id, mapped to the frozen value.
         */
        private final Map<String, Map<ResourceLocation, Double>> snapshots = new HashMap<>();
        private final List<AppliedOverride> attributeOverrides = new ArrayList<>();
    }

    private record StoredDamage(double amount, long expiresAt, @Nullable UUID sourceTarget,
                                boolean differentTarget) {
        /**
         * An amount of zero and the lowest possible expiry make the expiry checks fail, so EMPTY
         * never pays out.
         */
        private static final StoredDamage EMPTY = new StoredDamage(0.0, Long.MIN_VALUE, null, false);
    }

    private record TimedAmount(double amount, long expiresAt) {
    }

    private record PendingHit(double rawDamage, ItemStack gun, long gameTick) {
    }

    private record PendingDamage(UUID shooter, UUID target, String ruleKey, double amount,
                                 long executeAt, @Nullable DamageSource source,
                                 @NotNull PBEventRuleBreakers.OnTargetDeath onTargetDeath) {
    }

    /**
     * Maps target UUID to its expiry tick, in insertion order so eviction drops the oldest.
     */
    private record LinkGroup(PBEventRuleBreakers.DamageLink config, LinkedHashMap<UUID, Long> targets) {
    }

    private record AppliedOverride(Attribute attribute, UUID id) {
    }

    /**
     * charged turns true once health has been taken; records are replaced, not changed.
     */
    private record HealthShot(Player player, ItemStack gun, FireModeInstance fireMode,
                              double cost, boolean charged) {
    }
}
