/*
 * Turns gun combat events and per-tick player state into the firing of data-defined combat rules,
 * keeping one PlayerState per player UUID in STATES. Most handlers mark timer signals, build a
 * PBEventCombatRules.Evaluation with context() plus event snapshots (target, shot, continuation,
 * damage) and pass it to trigger(). trigger() gates each bound rule by condition program, cooldown
 * and chance, tracks stacks in ActiveRule entries, and applies payoffs such as attribute
 * modifiers, variables, damage multipliers, ammo, resources, mob effects, commands and orbs.
 * tickPlayer drives lifecycle rules, stack decay and expiry, stowed guns, reload completion and
 * HUD and network sync. Damage figures pass from the hurt stage to the final-damage stage through
 * PENDING_DAMAGE and RESOLVED_DAMAGE, matched by source identity and tick, and a change of
 * PBEventCombatTraits.generation() discards a player's state along with its modifiers.
 */
package org.bridatro.pointblankevents.handler;

import com.mojang.logging.LogUtils;
import com.vicmatskiv.pointblank.item.AmmoItem;
import com.vicmatskiv.pointblank.item.FireModeInstance;
import com.vicmatskiv.pointblank.item.GunItem;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.tags.ITagManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.api.HitRegion;
import org.bridatro.pointblankevents.config.PBEventsCombatTuning;
import org.bridatro.pointblankevents.config.PBEventsConfig;
import org.bridatro.pointblankevents.essence.EssenceAnchor;
import org.bridatro.pointblankevents.essence.EssenceFlight;
import org.bridatro.pointblankevents.events.GunAimEvent;
import org.bridatro.pointblankevents.events.GunDrawEvent;
import org.bridatro.pointblankevents.events.GunHitEvent;
import org.bridatro.pointblankevents.events.GunKillEvent;
import org.bridatro.pointblankevents.events.GunOrdnanceEvent;
import org.bridatro.pointblankevents.events.GunPierceEvent;
import org.bridatro.pointblankevents.events.GunReloadEvent;
import org.bridatro.pointblankevents.events.GunRicochetEvent;
import org.bridatro.pointblankevents.events.GunShotResolvedEvent;
import org.bridatro.pointblankevents.events.GunWallbangEvent;
import org.bridatro.pointblankevents.network.PBEventsNetwork;
import org.bridatro.pointblankevents.pickup.OrbDrop;
import org.bridatro.pointblankevents.pickup.PickupOrbService;
import org.bridatro.pointblankevents.register.ConditionProgram;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.bridatro.pointblankevents.register.PBEventCombatTraits;
import org.bridatro.pointblankevents.register.PBEventEffects;
import org.bridatro.pointblankevents.register.PBEventRuleBreakers;
import org.bridatro.pointblankevents.register.PBEventStackGroups;
import org.bridatro.pointblankevents.service.AbilityService;
import org.bridatro.pointblankevents.service.AmmoAdjustmentDisplay;
import org.bridatro.pointblankevents.service.CombatRuleService;
import org.bridatro.pointblankevents.service.CombatStateService;
import org.bridatro.pointblankevents.service.DamageStackResolver;
import org.bridatro.pointblankevents.service.GunProjectileContext;
import org.bridatro.pointblankevents.service.GunShotContextTracker;
import org.bridatro.pointblankevents.service.GunStatModifierService;
import org.bridatro.pointblankevents.service.HeatService;
import org.bridatro.pointblankevents.service.NearbyEntityService;
import org.bridatro.pointblankevents.service.ResourcePoolService;
import org.bridatro.pointblankevents.service.RuleBreakerService;
import org.bridatro.pointblankevents.service.SpreadBloomService;
import org.bridatro.pointblankevents.service.TraitExprContext;
import org.bridatro.pointblankevents.util.BulletTint;
import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "pointblankevents", bus = Mod.EventBusSubscriber.Bus.FORGE)
public enum CombatRuleHandler {
    ;

    /**
     * A pending reload counts as finished once this many ticks pass without another reload post
     * for it, provided the client is not reporting a reload in progress; see tickPlayer.
     */
    private static final long RELOAD_COMPLETION_QUIET_TICKS = 60L;
    /**
     * Hard limit of 400 ticks from the start of a pending reload, after which tickPlayer completes
     * it even while the client still reports reloading.
     */
    private static final long RELOAD_COMPLETION_MAX_TICKS = 200L * 2L;
    /**
     * Lower bound for the duration of a sustained mob effect; because refreshSustained re-applies
     * at half duration, a 20-tick grant is topped up once 10 or fewer ticks remain.
     */
    private static final int SUSTAIN_MIN_TICKS = 20;
    /**
     * A continuation stored by a pierce, wallbang or ricochet can be claimed by the follow-up hit
     * for 60 ticks after it was stored.
     */
    private static final long CONTINUATION_LIFETIME_TICKS = 60L;
    /**
     * Cap on stored continuations per player; expectContinuation evicts in insertion order before
     * adding, so the map never holds more than 16 entries.
     */
    private static final int MAX_PENDING_CONTINUATIONS = 16;
    /**
     * Tag key under which eventHistoryKey stores a random UUID on each gun stack, giving
     * weapon-scoped event histories a key that stays with the stack.
     */
    private static final String EVENT_HISTORY_ID = "PointBlankEventsEventHistoryId";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Function ids already reported as unknown; adding to this set makes each missing function
     * warn only once, and the concurrent set tolerates access from several threads.
     */
    private static final Set<ResourceLocation> WARNED_MISSING_FUNCTIONS = ConcurrentHashMap.newKeySet();
    /**
     * Per-player rule state keyed by UUID; entries are created by state() and removed on death,
     * logout, or when tickPlayer or state() find an old rule generation.
     */
    private static final Map<UUID, PlayerState> STATES = new HashMap<>();
    /**
     * Damage figures for a hit in progress, one per victim, so a newer hurt event for the same
     * entity overwrites the older entry. Weak keys let an entity drop out once nothing else refers
     * to it, and readers use an entry only when its source and tick match the event at hand.
     */
    private static final Map<LivingEntity, PendingDamage> PENDING_DAMAGE = new WeakHashMap<>();
    /**
     * Last final-damage snapshot per victim, filed by onFinalDamage and
     * recordOpaqueResolvedDamage; resolvedDamage returns it only during the same tick, so KILL,
     * PIERCE and RICOCHET rules can see the damage that led to them.
     */
    private static final Map<LivingEntity, ResolvedDamage> RESOLVED_DAMAGE = new WeakHashMap<>();
    /**
     * Resource pools go to the client at most every 5 ticks, and only when ResourcePoolService
     * reports them dirty.
     */
    private static final int POOL_SYNC_INTERVAL_TICKS = 5;
    /**
     * Length of the short HUD flash raised when a rule without its own HUD entry fires; flash()
     * asks for a resync once 17 or fewer of these ticks remain.
     */
    private static final long FLASH_TICKS = 34L;
    /**
     * Name under which runtimeStatus reports a rule's combined damage-scaling multiplier next to
     * its raw variables.
     */
    public static final String SCALED_DAMAGE_KEY = "scaled.damage";

    /**
     * Decides how many rounds a shot consumes and records the shot's context. It first counts the
     * shot in the live gun's per-magazine "shots" counter, spread bloom and heat, then walks
     * AMMO_CONSUME rules that carry a repeat round. When such a rule's base program and chance
     * pass and CombatStateService.nextRepeatUse returns a use below repeat.uses(), the whole shot
     * becomes free and the client is told how many repeats remain. Example: with 3 uses and a
     * returned use of 2, consumption is 0 and the display shows 1 of 3.
     */
    public static int resolveAmmoConsumption(
            @NotNull Player player,
            @NotNull ItemStack declaredGun,
            @Nullable FireModeInstance fireMode,
            int currentAmmo,
            int requestedConsumption) {
        // All magazine counters below are written to the stack liveGun resolves, which need not be
        // the declared stack.
        ItemStack gun = CombatStateService.liveGun(player, declaredGun);
        // The magazine id ties the shot index, repeat counters and recorded shot context to the
        // current magazine.
        long magazineId = CombatStateService.currentMagazine(gun, player.m_9236_().m_46467_());
        // shotIndex is whatever incrementMagazine returns for the "shots" counter after this shot
        // is counted; it becomes both the evaluation's shot index and the recorded context's
        // index.
        int shotIndex = CombatStateService.incrementMagazine(gun, magazineId, "shots", 1D);
        SpreadBloomService.recordShot(gun, magazineId, player.m_9236_().m_46467_());
        HeatService.recordShot(gun, player, player.m_9236_().m_46467_());
        int resolvedConsumption = requestedConsumption;
        int repeatIndex = 1;
        boolean repeatAdvanced = false;
        for (CombatRuleService.BoundRule bound : CombatRuleService.collect(player, gun, PBEventCombatRules.Trigger.AMMO_CONSUME)) {
            PBEventCombatRules.Rule rule = bound.rule();
            PBEventCombatRules.RepeatRound repeat = rule.effect().repeatRound();
            if (repeat == null) {
                continue;
            }
            // The stored repeat counter plus one is the repeat index this shot would take; it
            // reaches the evaluation before nextRepeatUse advances anything, so conditions can
            // test it.
            int nextRepeat = (int) CombatStateService.magazineValue(gun, magazineId, "repeat_" + bound.key()) + 1;
            // Built by hand instead of through context(): ammo is given as it would be after the
            // requested consumption, followed by ammo before the shot, the shot index, the
            // candidate repeat index and the magazine id. Aim ticks are 0, there is no reload,
            // distance or hit data, and no player snapshot or event counter is attached.
            PBEventCombatRules.Evaluation evaluation = new PBEventCombatRules.Evaluation(
                    GunItem.isAiming(gun),
                    player.m_20184_().m_165925_() <= PBEventsCombatTuning.stationarySpeedThresholdSqr(),
                    0L,
                    currentAmmo - requestedConsumption,
                    currentAmmo,
                    shotIndex,
                    nextRepeat,
                    magazineId,
                    -1,
                    -1D,
                    false,
                    false,
                    false,
                    false,
                    0
            );
            // chancePass seeds AMMO_CONSUME rolls, so the same gun, magazine, shot and rule give
            // the same outcome when evaluated again.
            if (rule.program().matchesBase(evaluation, ruleLookup(player, gun, bound, evaluation))
                    && chancePass(player, gun, bound, evaluation)) {
                int use = CombatStateService.nextRepeatUse(gun, magazineId, bound.key());
                // repeatIndex starts at 1 and keeps the highest use returned by any matching rule;
                // it goes into the recorded shot context.
                repeatIndex = Math.max(repeatIndex, use);
                // Once any rule grants a repeat the entire consumption is 0; later matching rules
                // still advance their own repeat counters and send their own displays.
                if (use < repeat.uses()) {
                    resolvedConsumption = 0;
                    if (player instanceof ServerPlayer serverPlayer) {
                        PBEventsNetwork.sendAmmoAdjustment(
                                serverPlayer,
                                AmmoAdjustmentDisplay.Kind.HELD,
                                0,
                                repeat.uses() - use,
                                repeat.uses()
                        );
                    }
                    repeatAdvanced = true;
                }
            }
        }
        // One status sync after the loop covers every rule whose repeat advanced.
        if (repeatAdvanced) {
            syncStatus(player, state(player));
        }
        // Ammo after the shot is clamped at zero. The recorded context is what shotContext() falls
        // back to when a damage source carries no projectile context of its own.
        int ammoAfter = Math.max(0, currentAmmo - resolvedConsumption);
        GunShotContextTracker.recordShotContext(magazineId, shotIndex, repeatIndex, currentAmmo, ammoAfter);
        return resolvedConsumption;
    }

    /**
     * Starting to aim records aimStartTick, from which context() derives aim ticks, and fires
     * AIM_START. Stopping first removes active rules reset by AIM_STOP, so their stacks and
     * modifiers are gone before the AIM_STOP trigger evaluates.
     */
    @SubscribeEvent
    public static void onAim(@NotNull GunAimEvent event) {
        Player player = event.getPlayer();
        // Handling stops while player.m_9236_().f_46443_ is set; most handlers here open with the
        // same guard.
        if (player.m_9236_().f_46443_) {
            return;
        }
        PlayerState state = state(player);
        if (event.isAiming()) {
            state.aiming = true;
            state.aimStartTick = player.m_9236_().m_46467_();
            trigger(player, event.getGun(), PBEventCombatRules.Trigger.AIM_START, context(player, event.getGun(), state, -1D, false, false, false, false, -1), null, null);
        } else {
            state.aiming = false;
            reset(player, state, PBEventCombatRules.ResetSignal.AIM_STOP);
            trigger(player, event.getGun(), PBEventCombatRules.Trigger.AIM_STOP, context(player, event.getGun(), state, -1D, false, false, false, false, -1), null, null);
        }
    }

    /**
     * HIGH priority lets trigger's damage stack act on this GunHitEvent through its sink before
     * listeners of lower priority run. The handler marks HIT (and HEADSHOT) against the target's
     * UUID, counts the hit on the shot's magazine and builds an evaluation with region, shot,
     * target, claimed continuation and outgoing damage. The HIT result is then multiplied by the
     * region trigger's result: HIT rules resolving 1.5 and HEADSHOT rules 1.2 record 1.8 as the
     * trait multiplier.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHit(@NotNull GunHitEvent event) {
        Player player = event.getEntity();
        if (player.m_9236_().f_46443_) {
            return;
        }
        PlayerState state = state(player);
        HitRegion hitRegion = event.getHitRegion();
        boolean headshot = hitRegion == HitRegion.HEAD;
        long now = player.m_9236_().m_46467_();
        UUID targetId = event.getTarget().m_20148_();
        // markTarget also feeds target-window counters, so rules can count events against this
        // particular target.
        markTarget(player, state, event.getGun(), PBEventCombatRules.TimerSignal.HIT, now, targetId);
        if (headshot) {
            markTarget(player, state, event.getGun(), PBEventCombatRules.TimerSignal.HEADSHOT, now, targetId);
        }
        // The shot context comes from the projectile behind the damage source when it carries one,
        // else from GunShotContextTracker.
        PBEventCombatRules.ShotContext shot = shotContext(event.getSource());
        recordMagazineHit(player, event.getGun(), shot, headshot, event.isCritical(), event.getDamage());
        // claimContinuation removes the stored entry, so a pierce, wallbang or ricochet is
        // reported to at most one follow-up hit on this target with this correlation id.
        PBEventCombatRules.Evaluation evaluation = context(player, event.getGun(), state, event.getDistance(), headshot, event.isCritical(), true, false, -1)
                .withHitRegion(hitRegion)
                .withShot(shot)
                .withTarget(targetSnapshot(event.getTarget(), player))
                .withContinuation(claimContinuation(state, targetId, event.getCorrelationId(), now))
                .withDamage(outgoingHitSnapshot(event, now))
                .withEventContext(
                        eventCounter(state, event.getGun(), now),
                        headshot ? Set.of(PBEventCombatRules.TimerSignal.HIT, PBEventCombatRules.TimerSignal.HEADSHOT) : Set.of(PBEventCombatRules.TimerSignal.HIT)
                );
        // With a hit event present, trigger wraps it in a sink and returns the factor its damage
        // stack applied to the event.
        double resolved = trigger(player, event.getGun(), PBEventCombatRules.Trigger.HIT, evaluation, event, event.getTarget());
        // UNKNOWN regions fire no region trigger and leave the HIT factor alone.
        PBEventCombatRules.Trigger regionTrigger = switch (hitRegion) {
            case HEAD -> PBEventCombatRules.Trigger.HEADSHOT;
            case TORSO -> PBEventCombatRules.Trigger.TORSOSHOT;
            case LEGS -> PBEventCombatRules.Trigger.LEGSHOT;
            case UNKNOWN -> null;
        };
        if (regionTrigger != null) {
            // The region trigger applies its own damage stack to the same event, so its factor
            // compounds with the HIT factor.
            resolved *= trigger(player, event.getGun(), regionTrigger, evaluation, event, event.getTarget());
        }
        // Stored on the pending damage only when that entry belongs to this source and tick; it
        // later reaches DAMAGE_RESOLVED rules as the trait multiplier.
        recordTraitMultiplier(event.getTarget(), event.getSource(), now, resolved);
    }

    /**
     * Damage as seen when the shooter's hit fires. Raw damage comes from a matching pending entry
     * (recorded by onDamageStarted or recordGunDamageContext) or else from the event, while
     * pre-mitigation is the event's current amount. Post-mitigation fields are -1 because final
     * damage is not known yet, and negative event damage counts as 0.
     */
    @NotNull
    private static PBEventCombatRules.DamageSnapshot outgoingHitSnapshot(@NotNull GunHitEvent event, long now) {
        PendingDamage pending = PENDING_DAMAGE.get(event.getTarget());
        double damage = Math.max(0D, event.getDamage());
        return new PBEventCombatRules.DamageSnapshot(
                true,
                pending != null && pending.matches(event.getSource(), now) ? pending.rawDamage() : damage,
                damage,
                -1D,
                -1D,
                -1D,
                -1D,
                -1D,
                -1D,
                event.getSource(),
                RuleBreakerService.isEchoDamage()
        );
    }

    /**
     * Replaces the pending entry with a copy carrying the multiplier; nothing is stored when no
     * entry matches this source in this tick.
     */
    private static void recordTraitMultiplier(@NotNull LivingEntity target, @NotNull DamageSource source, long now, double multiplier) {
        PendingDamage pending = PENDING_DAMAGE.get(target);
        if (pending != null && pending.matches(source, now)) {
            PENDING_DAMAGE.put(target, pending.withTraitMultiplier(multiplier));
        }
    }

    /**
     * Handles a gun kill like a hit but without a damage sink: trigger gets no hit event, so rules
     * cannot change damage here. The kill is marked against the target and counted on the shot's
     * magazine. A damage snapshot is attached only when onFinalDamage or
     * recordOpaqueResolvedDamage filed one for this victim and source in the same tick.
     */
    @SubscribeEvent
    public static void onKill(@NotNull GunKillEvent event) {
        Player player = event.getEntity();
        if (player.m_9236_().f_46443_) {
            return;
        }
        PlayerState state = state(player);
        long now = player.m_9236_().m_46467_();
        markTarget(player, state, event.getGun(), PBEventCombatRules.TimerSignal.KILL, now, event.getTarget().m_20148_());
        PBEventCombatRules.ShotContext shot = shotContext(event.getSource());
        recordMagazineKill(player, event.getGun(), shot);
        PBEventCombatRules.Evaluation evaluation = context(player, event.getGun(), state, event.getDistance(), event.getHitRegion() == HitRegion.HEAD, event.isCritical(), true, false, -1)
                .withHitRegion(event.getHitRegion())
                .withShot(shot)
                .withTarget(targetSnapshot(event.getTarget(), player))
                .withEventContext(eventCounter(state, event.getGun(), now), Set.of(PBEventCombatRules.TimerSignal.KILL));
        PBEventCombatRules.DamageSnapshot damage = resolvedDamage(event.getTarget(), event.getSource(), now);
        if (damage != null) {
            evaluation = evaluation.withDamage(damage);
        }
        trigger(player, event.getGun(), PBEventCombatRules.Trigger.KILL, evaluation, null, event.getTarget());
    }

    /**
     * LOWEST priority plus the cancel check make rules react only to pierces other listeners let
     * through; a missed follow-up or no remaining distance also ends handling. The follow-up
     * entity is told to expect this continuation, so its later onHit reports that it was reached
     * through a pierce.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPierce(@NotNull GunPierceEvent event) {
        Player player = event.getPlayer();
        if (player.m_9236_().f_46443_
                || event.isCanceled()
                || event.getFollowUpHit().m_6662_() == HitResult.Type.MISS
                || event.getRemainingDistance() <= 0D) {
            return;
        }
        PlayerState state = state(player);
        long now = player.m_9236_().m_46467_();
        // null when the pierced hit is not a living entity; the snapshot is then unknown and no
        // resolved damage is looked up.
        LivingEntity target = livingTarget(event.getPiercedEntityHit());
        mark(state, event.getGun(), PBEventCombatRules.TimerSignal.PIERCE, now);
        // A pierce has no ricochet mode and no penetration distance, hence null and -1.
        PBEventCombatRules.ContinuationSnapshot pierced = new PBEventCombatRules.ContinuationSnapshot(
                null,
                PBEventCombatRules.OriginalHitType.ENTITY,
                -1D
        );
        expectContinuation(state, event.getFollowUpHit(), event.getCorrelationId(), now, pierced);
        PBEventCombatRules.Evaluation evaluation = context(player, event.getGun(), state, distanceFromPlayer(player, event.getPiercedEntityHit()), false, false, true, false, -1)
                .withTarget(target == null ? PBEventCombatRules.TargetSnapshot.unknown() : targetSnapshot(target, player))
                .withContinuation(pierced)
                .withEventContext(eventCounter(state, event.getGun(), now), Set.of(PBEventCombatRules.TimerSignal.PIERCE));
        // With a null source, any damage filed for this target in the current tick is accepted.
        PBEventCombatRules.DamageSnapshot damage = resolvedDamage(target, null, now);
        if (damage != null) {
            evaluation = evaluation.withDamage(damage);
        }
        trigger(player, event.getGun(), PBEventCombatRules.Trigger.PIERCE, evaluation, null, target);
    }

    /**
     * Wallbangs pass the same guards as pierces. The continuation records the penetrated block and
     * penetration distance for the follow-up hit, and the rule sees the distance to the block hit,
     * with no target and no damage snapshot.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onWallbang(@NotNull GunWallbangEvent event) {
        Player player = event.getPlayer();
        if (player.m_9236_().f_46443_
                || event.isCanceled()
                || event.getFollowUpHit().m_6662_() == HitResult.Type.MISS
                || event.getRemainingDistance() <= 0D) {
            return;
        }
        PlayerState state = state(player);
        long now = player.m_9236_().m_46467_();
        mark(state, event.getGun(), PBEventCombatRules.TimerSignal.WALLBANG, now);
        // penetratedBlock reads the block state, id and tags only when some loaded rule needs
        // them.
        PBEventCombatRules.ContinuationSnapshot penetrated = penetratedBlock(player, event.getPenetratedBlockHit(), event.getPenetrationDistance());
        expectContinuation(state, event.getFollowUpHit(), event.getCorrelationId(), now, penetrated);
        trigger(
                player,
                event.getGun(),
                PBEventCombatRules.Trigger.WALLBANG,
                context(player, event.getGun(), state, distanceFromPlayer(player, event.getPenetratedBlockHit()), false, false, false, false, -1)
                        .withContinuation(penetrated)
                        .withEventContext(eventCounter(state, event.getGun(), now), Set.of(PBEventCombatRules.TimerSignal.WALLBANG)),
                null,
                null
        );
    }

    /**
     * Ricochets pass the same guards as pierces. The original hit may have been a block, an entity
     * or a miss, and that type drives the hit and miss flags and the continuation's hit type.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRicochet(@NotNull GunRicochetEvent event) {
        Player player = event.getPlayer();
        if (player.m_9236_().f_46443_
                || event.isCanceled()
                || event.getFollowUpHit().m_6662_() == HitResult.Type.MISS
                || event.getRemainingDistance() <= 0D) {
            return;
        }
        PlayerState state = state(player);
        long now = player.m_9236_().m_46467_();
        LivingEntity target = livingTarget(event.getOriginalHit());
        PBEventCombatRules.OriginalHitType hitType = originalHitType(event.getOriginalHit());
        mark(state, event.getGun(), PBEventCombatRules.TimerSignal.RICOCHET, now);
        // The mode is converted by constant name, so PBEventCombatRules.RicochetMode must declare
        // every name the event's mode can have; valueOf throws IllegalArgumentException otherwise.
        PBEventCombatRules.ContinuationSnapshot bounced = new PBEventCombatRules.ContinuationSnapshot(
                PBEventCombatRules.RicochetMode.valueOf(event.getMode().name()),
                hitType,
                -1D
        );
        expectContinuation(state, event.getFollowUpHit(), event.getCorrelationId(), now, bounced);
        // hit is true only for an entity original hit and miss only for a missed one; a block
        // ricochet sets neither.
        PBEventCombatRules.Evaluation evaluation = context(player, event.getGun(), state, distanceFromPlayer(player, event.getOriginalHit()), false, false, hitType == PBEventCombatRules.OriginalHitType.ENTITY, hitType == PBEventCombatRules.OriginalHitType.MISS, -1)
                .withTarget(target == null ? PBEventCombatRules.TargetSnapshot.unknown() : targetSnapshot(target, player))
                .withContinuation(bounced)
                .withEventContext(eventCounter(state, event.getGun(), now), Set.of(PBEventCombatRules.TimerSignal.RICOCHET));
        PBEventCombatRules.DamageSnapshot damage = resolvedDamage(target, null, now);
        if (damage != null) {
            evaluation = evaluation.withDamage(damage);
        }
        trigger(player, event.getGun(), PBEventCombatRules.Trigger.RICOCHET, evaluation, null, target);
    }

    /**
     * Locked ordnance passes the locked target to the rules.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOrdnanceLocked(GunOrdnanceEvent.@NotNull Locked event) {
        ordnance(event, PBEventCombatRules.Trigger.ORDNANCE_LOCKED, event.getTarget());
    }

    /**
     * Stuck ordnance uses its host as target only when the host is a living entity.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOrdnanceStuck(GunOrdnanceEvent.@NotNull Stuck event) {
        ordnance(event, PBEventCombatRules.Trigger.ORDNANCE_STUCK,
                event.getHost() instanceof LivingEntity host ? host : null);
    }

    /**
     * Detonation carries no target.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOrdnanceDetonated(GunOrdnanceEvent.@NotNull Detonated event) {
        ordnance(event, PBEventCombatRules.Trigger.ORDNANCE_DETONATE, null);
    }

    /**
     * Shared path for the three ordnance events. The shooter may be null, and cancellation is
     * checked only on cancelable subclasses. Rules evaluate against the live gun, with the
     * distance from the player to the projectile and hit set when a target is known; no timer
     * signal is marked and the event context carries an empty signal set.
     */
    private static void ordnance(@NotNull GunOrdnanceEvent event, @NotNull PBEventCombatRules.Trigger which,
                                 @Nullable LivingEntity target) {
        Player player = event.getShooter();
        if (player == null || player.m_9236_().f_46443_
                || (event.isCancelable() && event.isCanceled())) {
            return;
        }
        ItemStack gun = CombatStateService.liveGun(player, event.getGun());
        // An empty live gun (m_41619_ holds) leaves nothing to evaluate rules against.
        if (gun.m_41619_()) {
            return;
        }
        PlayerState state = state(player);
        long now = player.m_9236_().m_46467_();
        trigger(player, gun, which,
                context(player, gun, state,
                        player.m_20270_(event.getProjectile()), false, false,
                        target != null, false, -1)
                        .withTarget(target == null ? PBEventCombatRules.TargetSnapshot.unknown()
                                : targetSnapshot(target, player))
                        .withEventContext(eventCounter(state, gun, now), Set.of()),
                null, target);
    }

    /**
     * Completes a fired shot: marks SHOT, tracks continuous fire and adopts the event's aim state.
     * On a miss it also marks MISS, removes MISS-reset rules and counts a miss on the shot's
     * magazine, all before SHOT_RESOLVED rules run.
     */
    @SubscribeEvent
    public static void onShotResolved(@NotNull GunShotResolvedEvent event) {
        Player player = event.getEntity();
        if (player.m_9236_().f_46443_) {
            return;
        }
        PlayerState state = state(player);
        long now = player.m_9236_().m_46467_();
        mark(state, event.getGun(), PBEventCombatRules.TimerSignal.SHOT, now);
        // Continuous fire restarts when there was no earlier shot or the gap exceeds the grace.
        // Example with a grace of 10: shots at 100 and 105 keep a start of 100, and a shot at 120
        // (15 after 105) restarts it at 120.
        if (state.lastShotTick < 0L || now - state.lastShotTick > PBEventsCombatTuning.continuousFireGraceTicks()) {
            state.continuousFireStartTick = now;
        }
        state.lastShotTick = now;
        // When the event says aiming but the state does not, aim ticks start counting from this
        // shot.
        if (event.isAiming() && !state.aiming) {
            state.aimStartTick = player.m_9236_().m_46467_();
        }
        state.aiming = event.isAiming();
        if (event.isMiss()) {
            mark(state, event.getGun(), PBEventCombatRules.TimerSignal.MISS, now);
            reset(player, state, PBEventCombatRules.ResetSignal.MISS);
            // Without a shot context there is no magazine id to count the miss against.
            if (event.getShotContext() != null) {
                ItemStack liveGun = CombatStateService.liveGun(player, event.getGun());
                CombatStateService.incrementMagazine(liveGun, event.getShotContext().magazineId(), "misses", 1D);
            }
        }
        // Headshot and critical flags are true when the event counts at least one of each.
        trigger(
                player,
                event.getGun(),
                PBEventCombatRules.Trigger.SHOT_RESOLVED,
                context(player, event.getGun(), state, -1D, event.getHeadshotCount() > 0, event.getCriticalCount() > 0, event.isHit(), event.isMiss(), -1)
                        .withShot(event.getShotContext())
                        .withEventContext(
                                eventCounter(state, event.getGun(), now),
                                event.isMiss() ? Set.of(PBEventCombatRules.TimerSignal.SHOT, PBEventCombatRules.TimerSignal.MISS) : Set.of(PBEventCombatRules.TimerSignal.SHOT)
                        ),
                null,
                null
        );
    }

    /**
     * Remembers ammo before the reload, so onReloadPost can tell whether rounds were actually
     * loaded.
     */
    @SubscribeEvent
    public static void onReloadPre(GunReloadEvent.@NotNull Pre event) {
        Player player = event.getEntity();
        if (player.m_9236_().f_46443_) {
            return;
        }
        state(player).ammoBeforeReload = ammo(event.getGun());
    }

    /**
     * Reload posts fold into one pending reload per gun. The remembered pre-reload ammo is
     * consumed first and reset to -1. A post for the gun already pending only refreshes
     * lastRequestTick, pushing back completion by quiet period. A post that loaded no rounds is
     * ignored; otherwise a pending reload for another gun completes first and a new one starts.
     * Example: 5 rounds before and 12 after starts a pending reload holding 5.
     */
    @SubscribeEvent
    public static void onReloadPost(GunReloadEvent.@NotNull Post event) {
        Player player = event.getEntity();
        if (player.m_9236_().f_46443_) {
            return;
        }
        PlayerState state = state(player);
        int ammoBeforeReload = state.ammoBeforeReload;
        state.ammoBeforeReload = -1;
        long now = player.m_9236_().m_46467_();
        PendingReload pending = state.pendingReload;
        // The pending reload is matched by heldKey, so a post for the same gun returns here
        // without touching the stored pre-reload ammo.
        if (pending != null && pending.gunKey.equals(heldKey(event.getGun()))) {
            pending.lastRequestTick = now;
            return;
        }
        if (!loadedRounds(event.getGun(), ammoBeforeReload)) {
            return;
        }
        if (pending != null) {
            completeReload(player, state);
        }
        state.pendingReload = new PendingReload(heldKey(event.getGun()), event.getGun(), ammoBeforeReload, now);
    }

    /**
     * Clearing pendingReload first makes a repeated call return at once. RELOAD-reset rules are
     * then removed and a new magazine starts on the live gun, so per-magazine counters and repeat
     * uses follow the new id. Finally RELOAD is marked and RELOAD rules fire with the ammo count
     * from before the reload.
     */
    private static void completeReload(@NotNull Player player, @NotNull PlayerState state) {
        PendingReload pending = state.pendingReload;
        if (pending == null) {
            return;
        }
        state.pendingReload = null;
        ItemStack gun = pending.gun;
        long now = player.m_9236_().m_46467_();
        reset(player, state, PBEventCombatRules.ResetSignal.RELOAD);
        CombatStateService.startMagazine(CombatStateService.liveGun(player, gun), now);
        mark(state, gun, PBEventCombatRules.TimerSignal.RELOAD, now);
        trigger(
                player,
                gun,
                PBEventCombatRules.Trigger.RELOAD,
                context(player, gun, state, -1D, false, false, false, false, pending.ammoBeforeReload)
                        .withEventContext(eventCounter(state, gun, now), Set.of(PBEventCombatRules.TimerSignal.RELOAD)),
                null,
                null
        );
    }

    /**
     * Reports the client's reload as over, which completes any pending reload right away.
     */
    public static void notifyReloadFinished(@NotNull Player player) {
        notifyClientReloadState(player, false);
    }

    /**
     * Does nothing without existing state, so it never creates one. true holds off the
     * quiet-period completion in tickPlayer; false completes the pending reload immediately.
     */
    public static void notifyClientReloadState(@NotNull Player player, boolean reloading) {
        if (player.m_9236_().f_46443_) {
            return;
        }
        PlayerState state = STATES.get(player.m_20148_());
        if (state == null) {
            return;
        }
        state.clientReloading = reloading;
        if (!reloading) {
            completeReload(player, state);
        }
    }

    /**
     * Drawing a gun ends any client reload flag, completes a pending reload (possibly the previous
     * gun's), and records the new held key, recency and held-since tick before marking DRAW,
     * removing DRAW-reset rules and firing DRAW. Setting heldKey here keeps updatePlayerState from
     * treating the same gun as newly held on the next tick.
     */
    @SubscribeEvent
    public static void onDraw(@NotNull GunDrawEvent event) {
        Player player = event.getPlayer();
        if (player.m_9236_().f_46443_) {
            return;
        }
        PlayerState state = state(player);
        long now = player.m_9236_().m_46467_();
        state.clientReloading = false;
        completeReload(player, state);
        state.heldKey = heldKey(event.getGun());
        markRecentlyHeld(state, event.getGun());
        state.heldSinceTick = now;
        mark(state, event.getGun(), PBEventCombatRules.TimerSignal.DRAW, now);
        reset(player, state, PBEventCombatRules.ResetSignal.DRAW);
        trigger(player, event.getGun(), PBEventCombatRules.Trigger.DRAW,
                context(player, event.getGun(), state, -1D, false, false, false, false, -1)
                        .withEventContext(eventCounter(state, event.getGun(), now), Set.of(PBEventCombatRules.TimerSignal.DRAW)),
                null, null);
    }

    /**
     * Ammo pickups fire AMMO_PICKUP on the held gun, and on stowed guns through fireStowedTrigger,
     * but only for guns whose current fire mode takes the picked ammo.
     */
    @SubscribeEvent
    public static void onItemPickup(PlayerEvent.@NotNull ItemPickupEvent event) {
        Player player = event.getEntity();
        if (player.m_9236_().f_46443_) {
            return;
        }
        ItemStack picked = event.getStack();
        if (picked.m_41619_() || !(picked.m_41720_() instanceof AmmoItem)) {
            return;
        }
        PlayerState state = state(player);
        long now = player.m_9236_().m_46467_();
        // Held and stowed guns react only to ammo they can chamber.
        ItemStack held = player.m_21205_();
        if (chambers(held, picked)) {
            trigger(player, held, PBEventCombatRules.Trigger.AMMO_PICKUP,
                    context(player, held, state, -1D, false, false, false, false, -1),
                    null, null);
        }
        if (!PBEventCombatRules.hasStowedRules() && !PBEventCombatTraits.hasStowedRules()) {
            return; // no stowed rules loaded: skip the hotbar scan
        }
        for (ItemStack stowed : stowedGuns(player, held, state, now)) {
            if (chambers(stowed, picked)) {
                fireStowedTrigger(player, stowed, state, PBEventCombatRules.Trigger.AMMO_PICKUP);
            }
        }
    }

    /**
     * Matches by item identity against the ammo of the gun's current fire mode only; a gun without
     * a fire mode never matches.
     */
    private static boolean chambers(@NotNull ItemStack gun, @NotNull ItemStack picked) {
        if (!(gun.m_41720_() instanceof GunItem)) {
            return false;
        }
        FireModeInstance fireMode = GunItem.getFireModeInstance(gun);
        if (fireMode == null) {
            return false;
        }
        for (AmmoItem ammo : fireMode.getActualAmmo()) {
            if (ammo == picked.m_41720_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs stowed rules for one gun and trigger without stack tracking. After base program,
     * cooldown (keyed by runtime key) and chance pass, conditions are checked with 0 stacks and
     * the reduced payoff of applyStowedPayoff runs; there is no damage stack and no cascade.
     */
    private static void fireStowedTrigger(@NotNull Player player, @NotNull ItemStack gun,
                                          @NotNull PlayerState state, @NotNull PBEventCombatRules.Trigger trigger) {
        PBEventCombatRules.Evaluation evaluation =
                context(player, gun, state, -1D, false, false, false, false, -1);
        long now = player.m_9236_().m_46467_();
        for (CombatRuleService.BoundRule bound : CombatRuleService.collectStowed(player, gun, trigger)) {
            PBEventCombatRules.Rule rule = bound.rule();
            String key = runtimeKey(gun, bound);
            if (!rule.program().matchesBase(evaluation, ruleLookup(player, gun, bound, evaluation))
                    || !cooldownReady(state, key, now)
                    || !chancePass(player, gun, bound, evaluation)) {
                continue;
            }
            PBEventCombatRules.Evaluation stowedEvaluation = evaluation.withStacks(0);
            if (!rule.conditions().matches(stowedEvaluation)) {
                continue;
            }
            applyStowedPayoff(player, gun, bound, stowedEvaluation);
            startCooldown(state, key, rule, now);
        }
    }

    /**
     * Only the END phase is handled, and only while player.m_9236_().f_46443_ is unset.
     */
    @SubscribeEvent
    public static void onPlayerTick(@NotNull TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) {
            return;
        }
        tickPlayer(event.player);
    }

    /**
     * Per-tick upkeep for one player. Resource pools tick for whatever is held. State is created
     * only while a gun is held, and a state from an old generation is torn down and dropped for
     * this tick. The rest completes stale reloads, runs lifecycle rules and rule breakers for the
     * held gun, expires and decays active rules, reconciles capped groups, recomputes armed
     * entries and syncs when anything changed.
     */
    public static void tickPlayer(@NotNull Player player) {
        ResourcePoolService.tick(player, player.m_21205_());
        // Pools sync on ticks that are multiples of 5; consumeDirty is only called on those ticks
        // and only for server players, because && short-circuits.
        if (player instanceof ServerPlayer serverPlayer
                && player.m_9236_().m_46467_() % POOL_SYNC_INTERVAL_TICKS == 0L
                && ResourcePoolService.consumeDirty(player)) {
            PBEventsNetwork.sendResourcePools(serverPlayer);
        }
        PlayerState state = STATES.get(player.m_20148_());
        ItemStack gun = player.m_21205_();
        if (gun.m_41720_() instanceof GunItem) {
            // Holding a gun creates state on demand; without one, a player who has no state is
            // skipped entirely.
            state = state(player);
        }
        if (state == null) {
            return;
        }
        // After a rule reload the state is torn down and removed; the next tick with a gun builds
        // a fresh one.
        if (state.generation != PBEventCombatTraits.generation()) {
            clear(player, state);
            STATES.remove(player.m_20148_());
            return;
        }
        long now = player.m_9236_().m_46467_();
        // Example: started at 1000 with the last post at 1030 and the client not reloading, the
        // reload completes at 1090; if the client keeps reporting a reload, completion waits for
        // the hard limit at 1400.
        if (state.pendingReload != null) {
            boolean quiet = now - state.pendingReload.lastRequestTick >= RELOAD_COMPLETION_QUIET_TICKS;
            boolean abandoned = now - state.pendingReload.startedAt >= RELOAD_COMPLETION_MAX_TICKS;
            if (abandoned || (quiet && !state.clientReloading)) {
                completeReload(player, state);
            }
        }
        if (gun.m_41720_() instanceof GunItem) {
            String runtimeGunKey = heldKey(gun);
            // Compared with the gun the runtime status was last sent for, before updatePlayerState
            // moves heldKey.
            boolean changedRuntimeGun = !runtimeGunKey.equals(state.runtimeGunKey);
            updatePlayerState(player, gun, state, now);
            evaluateLifecycle(player, gun, state);
            RuleBreakerService.tick(player, gun);
            // Runtime status is resent when the held gun differs from the last one sent or a
            // payoff mutated variables; only server players receive it.
            if ((changedRuntimeGun || state.runtimeDirty) && player instanceof ServerPlayer serverPlayer) {
                state.runtimeGunKey = runtimeGunKey;
                state.runtimeDirty = false;
                PBEventsNetwork.sendCombatTraitRuntime(serverPlayer, runtimeStatus(player, gun));
            }
        } else {
            // Without a gun, passive rules and lifecycle matches are dropped, rule-breaker
            // attribute overrides are cleared, and an empty runtime list is sent once.
            clearLifecycle(player, state);
            state.heldKey = null;
            RuleBreakerService.clearAttributeOverrides(player);
            RuleBreakerService.tickRuntime(player);
            if (state.runtimeGunKey != null && player instanceof ServerPlayer serverPlayer) {
                state.runtimeGunKey = null;
                PBEventsNetwork.sendCombatTraitRuntime(serverPlayer, List.of());
            }
        }

        // changed starts as whether pruning removed a displayed cooldown owner.
        boolean changed = pruneExpiredState(state, now);
        Iterator<ActiveRule> iterator = state.active.values().iterator();
        Set<String> equippedHostRules = Set.of();
        boolean checkedHosts = false;
        while (iterator.hasNext()) {
            ActiveRule active = iterator.next();
            // Effects from an equipped host end as soon as the host rule is no longer equipped.
            if (active.hostRuleKey != null && !checkedHosts) {
                equippedHostRules = CombatRuleService.equippedHostRuleKeys(player);
                checkedHosts = true;
            }
            boolean hostRemoved = active.hostRuleKey != null
                    && !equippedHostRules.contains(active.hostRuleKey);
            // Expired or host-removed rules lose their modifiers and sustained effects before
            // removal.
            if (hostRemoved || active.expiresAt <= now) {
                removeModifiers(player, active);
                iterator.remove();
                changed = true;
                continue;
            }
            // Decay to zero removes the rule; a smaller count rewrites its modifiers and refreshes
            // sustained effects.
            if (decayStacks(active, now)) {
                if (active.stacks <= 0) {
                    removeModifiers(player, active);
                    iterator.remove();
                } else {
                    applyActiveEffects(player, active);
                    refreshSustained(player, active);
                }
                changed = true;
            } else if (!active.mobEffects.isEmpty()) {
                // Rules that did not decay this tick still keep their sustained mob effects topped
                // up.
                refreshSustained(player, active);
            }
        }
        // Capped groups are reconciled after decay may have changed stack counts.
        reconcileCappedGroups(player, state);
        List<ActiveTraitEntry> armed = computeRoundEntries(player, state);
        // Armed entries are recomputed every tick but only cause a sync when the list differs.
        if (!armed.equals(state.armedEntries)) {
            state.armedEntries = armed;
            changed = true;
        }
        // && binds tighter than ||: sync on any change, or when a timed rule is active but the
        // COMBAT_TRAIT marker effect is missing from the player, so syncStatus puts it back.
        if (changed || hasTimedActive(state) && !player.m_21023_(PBEventEffects.COMBAT_TRAIT.get())) {
            syncStatus(player, state);
        }
    }

    /**
     * HIGHEST priority captures the amount before other hurt listeners change it. Raw and
     * pre-mitigation start equal, with distance -1, no region or shot and a trait multiplier of 1;
     * a later recordGunDamageContext for the same source and tick replaces these with the gun's
     * figures.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDamageStarted(@NotNull LivingHurtEvent event) {
        if (!event.getEntity().m_9236_().f_46443_) {
            PENDING_DAMAGE.put(
                    event.getEntity(),
                    new PendingDamage(
                            event.getSource(),
                            event.getEntity().m_9236_().m_46467_(),
                            Math.max(0D, event.getAmount()),
                            Math.max(0D, event.getAmount()),
                            -1D,
                            false,
                            null,
                            null,
                            1D
                    )
            );
        }
    }

    /**
     * At LOWEST priority incoming-damage rules run first; then the event's amount, including any
     * change those rules made, becomes the pending pre-mitigation figure. Only an entry with the
     * same source and tick is updated.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamagePrepared(@NotNull LivingHurtEvent event) {
        fireIncomingDamage(event);
        PendingDamage pending = PENDING_DAMAGE.get(event.getEntity());
        if (pending != null
                && pending.matches(event.getSource(), event.getEntity().m_9236_().m_46467_())) {
            PENDING_DAMAGE.put(event.getEntity(), pending.withPreMitigation(event.getAmount()));
        }
    }

    /**
     * Incoming damage to a player holding a gun fires INCOMING_DAMAGE, with the attacker as target
     * when the source's m_7639_ entity is living. The snapshot's raw amount is the one captured at
     * HIGHEST priority when it matches, else the current amount, and critical comes from the
     * pending entry.
     */
    private static void fireIncomingDamage(@NotNull LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_ || !(event.getEntity() instanceof Player player)) {
            return;
        }
        ItemStack heldGun = player.m_21205_();
        if (!(heldGun.m_41720_() instanceof GunItem)) {
            return;
        }
        PlayerState state = state(player);
        if (state.resolvingIncoming) {
            return;
        }
        long now = player.m_9236_().m_46467_();
        PendingDamage pending = PENDING_DAMAGE.get(player);
        boolean matched = pending != null && pending.matches(event.getSource(), now);
        double amount = Math.max(0D, event.getAmount());
        PBEventCombatRules.DamageSnapshot damage = new PBEventCombatRules.DamageSnapshot(
                true,
                matched ? pending.rawDamage() : amount,
                amount,
                -1D, -1D, -1D, -1D, -1D, -1D,
                event.getSource(),
                false
        );
        LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity living ? living : null;
        PBEventCombatRules.Evaluation evaluation = context(player, heldGun, state,
                        attacker == null ? -1D : player.m_20270_(attacker), false,
                        matched && pending.critical(), false, false, -1)
                .withTarget(attacker == null ? PBEventCombatRules.TargetSnapshot.unknown()
                        : targetSnapshot(attacker, player))
                .withDamage(damage)
                .withEventContext(eventCounter(state, heldGun, now), Set.of());
        // The damage stack is applied to the live event; guard against re-entrant dispatch.
        state.resolvingIncoming = true;
        try {
            trigger(player, heldGun, PBEventCombatRules.Trigger.INCOMING_DAMAGE, evaluation, null,
                    attacker, DamageStackResolver.Sink.of(event));
        } finally {
            state.resolvingIncoming = false;
        }
    }

    /**
     * Called with a gun hit's own figures, so later stages see its raw damage, distance, critical
     * flag, region and shot. A trait multiplier already stored for the same source and tick is
     * carried over, so a multiplier onHit stored earlier is not lost; otherwise it starts at 1.
     */
    public static void recordGunDamageContext(
            @NotNull LivingEntity target,
            @NotNull DamageSource source,
            double rawDamage,
            double preMitigationDamage,
            double distance,
            boolean critical,
            @NotNull HitRegion hitRegion
    ) {
        long now = target.m_9236_().m_46467_();
        PendingDamage previous = PENDING_DAMAGE.get(target);
        double traitMultiplier = previous != null && previous.matches(source, now)
                ? previous.traitMultiplier()
                : 1D;
        PENDING_DAMAGE.put(
                target,
                new PendingDamage(
                        source,
                        now,
                        Math.max(0D, rawDamage),
                        Math.max(0D, preMitigationDamage),
                        distance,
                        critical,
                        hitRegion,
                        shotContext(source),
                        traitMultiplier
                )
        );
    }

    /**
     * Final-damage stage, called directly with shooter and gun when the damage came from a gun.
     * The pending entry is removed, so only one final event uses it. A victim player holding a gun
     * marks DAMAGED and fires DAMAGED rules with a sink on this event. Then, for gun damage, the
     * shooter marks DAMAGE_RESOLVED and fires DAMAGE_RESOLVED rules with distance, region,
     * critical flag and shot taken from the pending entry when it matches.
     */
    public static void onFinalDamage(@NotNull LivingDamageEvent event, @Nullable Player gunShooter, @Nullable ItemStack gunUsed) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_) {
            return;
        }
        long now = victim.m_9236_().m_46467_();
        PendingDamage pending = PENDING_DAMAGE.remove(victim);
        boolean matched = pending != null && pending.matches(event.getSource(), now);
        // Unmatched damage uses the final amount for both raw and pre-mitigation.
        double raw = matched ? pending.rawDamage() : Math.max(0D, event.getAmount());
        double preMitigation = matched ? pending.preMitigationDamage() : Math.max(0D, event.getAmount());
        if (victim instanceof Player player) {
            ItemStack heldGun = player.m_21205_();
            if (heldGun.m_41720_() instanceof GunItem) {
                PlayerState victimState = state(player);
                mark(victimState, heldGun, PBEventCombatRules.TimerSignal.DAMAGED, now);
                // The attacker is the source's m_7639_ entity when it is living; distance and
                // snapshot describe it from the victim's side.
                LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity living ? living : null;
                trigger(player, heldGun, PBEventCombatRules.Trigger.DAMAGED,
                        context(player, heldGun, victimState, attacker == null ? -1D : player.m_20270_(attacker), false, matched && pending.critical(), false, false, -1)
                                .withTarget(attacker == null ? PBEventCombatRules.TargetSnapshot.unknown() : targetSnapshot(attacker, player))
                                .withDamage(finalDamageSnapshot(victim, event, raw, preMitigation, -1D))
                                .withEventContext(eventCounter(victimState, heldGun, now), Set.of(PBEventCombatRules.TimerSignal.DAMAGED)),
                        null, attacker, DamageStackResolver.Sink.of(event));
            }
        }
        if (gunShooter == null || gunUsed == null || gunUsed.m_41619_()) {
            return;
        }
        // The shooter-side snapshot is built after the victim's DAMAGED rules ran on the same
        // event, so it reads the amount as they left it.
        PlayerState shooterState = state(gunShooter);
        mark(shooterState, gunUsed, PBEventCombatRules.TimerSignal.DAMAGE_RESOLVED, now);
        // Distance prefers the recorded hit distance and falls back to the live shooter-to-victim
        // distance when it is -1; headshot needs a matched entry with HEAD region. The damage
        // snapshot is also filed in RESOLVED_DAMAGE for same-tick KILL, PIERCE and RICOCHET
        // handlers.
        PBEventCombatRules.Evaluation evaluation = context(gunShooter, gunUsed, shooterState, matched && pending.distance() >= 0D ? pending.distance() : gunShooter.m_20270_(victim), matched && pending.hitRegion() == HitRegion.HEAD, matched && pending.critical(), true, false, -1)
                .withTarget(targetSnapshot(victim, gunShooter))
                .withDamage(fileResolved(victim, event, finalDamageSnapshot(victim, event, raw, preMitigation, matched ? pending.traitMultiplier() : -1D), now))
                .withEventContext(eventCounter(shooterState, gunUsed, now), Set.of(PBEventCombatRules.TimerSignal.DAMAGE_RESOLVED));
        if (matched && pending.hitRegion() != null) {
            evaluation = evaluation.withHitRegion(pending.hitRegion());
        }
        if (matched && pending.shot() != null) {
            evaluation = evaluation.withShot(pending.shot());
        }
        trigger(gunShooter, gunUsed, PBEventCombatRules.Trigger.DAMAGE_RESOLVED, evaluation, null, victim);
    }

    /**
     * Derives the damage breakdown from the final amount and the victim's m_21223_ plus m_6103_ as
     * effective health. Example: 10 + 4 = 14 effective, pre-mitigation 9 and final 6 give
     * mitigated 3, overkill 0, projected 8 and, with m_21233_ of 20, a fraction of 0.4; a final 20
     * gives overkill 6 and projected 0. A non-positive m_21233_ yields fraction 0.
     */
    @NotNull
    private static PBEventCombatRules.DamageSnapshot finalDamageSnapshot(
            @NotNull LivingEntity victim,
            @NotNull LivingDamageEvent event,
            double raw,
            double preMitigation,
            double traitMultiplier
    ) {
        double postMitigation = Math.max(0D, event.getAmount());
        double effectiveHealth = victim.m_21223_() + victim.m_6103_();
        double projectedHealth = Math.max(0D, effectiveHealth - postMitigation);
        return new PBEventCombatRules.DamageSnapshot(
                true,
                raw,
                preMitigation,
                postMitigation,
                Math.max(0D, preMitigation - postMitigation),
                Math.max(0D, postMitigation - effectiveHealth),
                projectedHealth,
                victim.m_21233_() <= 0F ? 0D : projectedHealth / victim.m_21233_(),
                traitMultiplier,
                event.getSource(),
                RuleBreakerService.isEchoDamage()
        );
    }

    /**
     * Files the snapshot for the victim and returns it, so callers can file and attach in one
     * expression.
     */
    @NotNull
    private static PBEventCombatRules.DamageSnapshot fileResolved(
            @NotNull LivingEntity victim,
            @NotNull LivingDamageEvent event,
            @NotNull PBEventCombatRules.DamageSnapshot snapshot,
            long now
    ) {
        RESOLVED_DAMAGE.put(victim, new ResolvedDamage(event.getSource(), now, snapshot));
        return snapshot;
    }

    /**
     * Records a resolved-damage snapshot for damage without a gun context: raw and
     * pre-mitigation amounts both equal the final amount.
     */
    public static void recordOpaqueResolvedDamage(@NotNull LivingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_) {
            return;
        }
        double amount = Math.max(0D, event.getAmount());
        // A trait multiplier of -1 is used here, as for unmatched gun damage in onFinalDamage.
        fileResolved(victim, event, finalDamageSnapshot(victim, event, amount, amount, -1D),
                victim.m_9236_().m_46467_());
    }

    /**
     * Returns the snapshot filed for this victim in this very tick; a null source accepts any
     * source, otherwise the source must be the same object.
     */
    @Nullable
    private static PBEventCombatRules.DamageSnapshot resolvedDamage(
            @Nullable LivingEntity victim,
            @Nullable DamageSource source,
            long now
    ) {
        if (victim == null) {
            return null;
        }
        ResolvedDamage resolved = RESOLVED_DAMAGE.get(victim);
        if (resolved == null || resolved.gameTick() != now) {
            return null;
        }
        return source == null || resolved.matches(source, now) ? resolved.snapshot() : null;
    }

    /**
     * Runs for every living death: the pending damage entry is dropped, and a dying player's state
     * is removed with its modifiers, rule breakers and client status cleared.
     */
    @SubscribeEvent
    public static void onPlayerDeath(@NotNull LivingDeathEvent event) {
        PENDING_DAMAGE.remove(event.getEntity());
        if (event.getEntity() instanceof Player player) {
            PlayerState state = STATES.remove(player.m_20148_());
            if (state != null) {
                clear(player, state);
            }
        }
    }

    /**
     * Drops the player's state and forgets synced trait data, resource pools and abilities, so a
     * returning player starts fresh.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.@NotNull PlayerLoggedOutEvent event) {
        Player player = event.getEntity();
        PlayerState state = STATES.remove(player.m_20148_());
        if (state != null) {
            clear(player, state);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            PBEventsNetwork.forgetCombatTraitSync(serverPlayer);
        }
        ResourcePoolService.forget(player);
        AbilityService.forget(player);
    }

    // A player that starts tracking another player receives that player's current gun visuals.
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.@NotNull StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer observer
                && event.getTarget() instanceof ServerPlayer owner) {
            // An owner without state has no visuals, so an empty map is sent.
            PlayerState state = STATES.get(owner.m_20148_());
            PBEventsNetwork.sendCombatTraitVisualsTo(observer, owner.m_19879_(),
                    state == null ? Map.of() : activeVisuals(state));
        }
    }

    /**
     * Sending an empty map makes the observer drop the owner's gun visuals.
     */
    @SubscribeEvent
    public static void onStopTracking(PlayerEvent.@NotNull StopTracking event) {
        if (event.getEntity() instanceof ServerPlayer observer
                && event.getTarget() instanceof ServerPlayer owner) {
            PBEventsNetwork.sendCombatTraitVisualsTo(observer, owner.m_19879_(), Map.of());
        }
    }

    /**
     * Convenience overload: a hit event doubles as the damage sink, and without one no damage can
     * be changed.
     */
    private static double trigger(
            @NotNull Player player,
            @NotNull ItemStack gun,
            @NotNull PBEventCombatRules.Trigger trigger,
            @NotNull PBEventCombatRules.Evaluation evaluation,
            @Nullable GunHitEvent hitEvent,
            @Nullable LivingEntity target
    ) {
        return trigger(player, gun, trigger, evaluation, hitEvent, target,
                hitEvent == null ? null : DamageStackResolver.Sink.of(hitEvent));
    }

    /**
     * Fires every rule bound to the trigger for this gun and returns the factor applied through
     * the sink, or 1 without a sink. A DamageStackResolver is always built, but rules receive it
     * only when a sink exists, so their damage payoffs are skipped otherwise. Rule breakers of
     * fired rules are queued and run only after the damage stack, cascaded rules included, has
     * been applied.
     */
    private static double trigger(
            @NotNull Player player,
            @NotNull ItemStack gun,
            @NotNull PBEventCombatRules.Trigger trigger,
            @NotNull PBEventCombatRules.Evaluation evaluation,
            @Nullable GunHitEvent hitEvent,
            @Nullable LivingEntity target,
            @Nullable DamageStackResolver.Sink sink
    ) {
        DamageStackResolver damage = new DamageStackResolver();
        DamageStackResolver damageStack = sink != null ? damage : null;
        List<Runnable> deferredRuleBreakers = new ArrayList<>();
        // Activated rules are only collected when this trigger posts activations and cascade rules are loaded.
        boolean canCascade = trigger.postsActivations()
                && (PBEventCombatRules.hasCascadeRules() || PBEventCombatTraits.hasCascadeRules());
        List<PBEventCombatRules.Rule> activated = canCascade ? new ArrayList<>(2) : null;
        for (CombatRuleService.BoundRule bound : CombatRuleService.collect(player, gun, trigger)) {
            PBEventCombatRules.Rule rule = bound.rule();
            // Ability-bound rules answer only to the ability currently being used.
            if (rule.ability() != null
                    && !rule.ability().equals(state(player).lastAbility)) {
                continue;
            }
            // Rules that do not run while held never fire here; a rule that fired is remembered
            // for the cascade.
            if (!rule.runsWhileHeld()
                    || !fireRule(player, gun, bound, evaluation, hitEvent, target, damageStack, deferredRuleBreakers)) {
                continue;
            }
            if (activated != null) {
                activated.add(rule);
            }
        }
        if (activated != null && !activated.isEmpty()) {
            runCascade(player, gun, activated, evaluation, hitEvent, target, damageStack, deferredRuleBreakers);
        }
        // The stack is applied after the cascade, so multipliers from cascaded rules count too.
        double resolved = sink != null
                ? damage.applyTo(sink) : 1D;
        for (Runnable ruleBreaker : deferredRuleBreakers) {
            ruleBreaker.run();
        }
        return resolved;
    }

    /**
     * Runs one bound rule and reports whether its payoff ran. Base program, cooldown and chance
     * gate it; tracked stacks advance next and the full program is checked with the new count;
     * spent stacks are taken off; modifiers are rewritten and capped groups reconciled; the payoff
     * runs and the cooldown starts; a HUD flash is raised when needed; finally decay restarts and
     * the entry is removed if it resets or is empty.
     */
    private static boolean fireRule(
            @NotNull Player player,
            @NotNull ItemStack gun,
            @NotNull CombatRuleService.BoundRule bound,
            @NotNull PBEventCombatRules.Evaluation evaluation,
            @Nullable GunHitEvent hitEvent,
            @Nullable LivingEntity target,
            @Nullable DamageStackResolver damageStack,
            @Nullable List<Runnable> deferredRuleBreakers
    ) {
        PBEventCombatRules.Rule rule = bound.rule();
        PlayerState state = state(player);
        runtimeKey(gun, bound);
        String cooldownKey = cooldownKey(gun, bound);
        ConditionProgram.RuleLookup lookup = ruleLookup(player, gun, bound, evaluation);
        if (!rule.program().matchesBase(evaluation, lookup)
                || !cooldownReady(state, cooldownKey, player.m_9236_().m_46467_())
                || !chancePass(player, gun, bound, evaluation)) {
            return false;
        }
        PBEventCombatRules.Effect effect = rule.effect();
        // Stacks are gained before the full match, so a rule gated on a stack count builds up
        // across fires. Example: a minimum of 3 stacks with a gain of 1 fails twice while stacking
        // to 2, then pays off on the third fire.
        StackAdvance advance = effect.needsTracking(rule.program())
                ? advance(player, gun, bound, state) : null;
        // The stack sound plays on every gain and the max-stack sound when the new count equals
        // maxStacks.
        if (advance != null && advance.increased()) {
            playSound(player, effect.sounds().stack());
            if (advance.stacks() == effect.maxStacks()) {
                playSound(player, effect.sounds().maxStack());
            }
        }
        int stacks = advance == null ? 0 : advance.stacks();
        PBEventCombatRules.Evaluation stacked = evaluation.withStacks(stacks);
        if (!rule.program().matches(stacked, lookup)) {
            // A failed match still syncs, because the stack gain above shows on the HUD.
            if (advance != null) {
                syncStatus(player, state);
            }
            return false;
        }
        if (effect.spendStacks() != null) {
            // The spend is resolved from the current stacks; 0 or less aborts the payoff but keeps
            // the stacks already gained. Example: 5 stacks with a spend resolving to 3 leave 2.
            int spent = advance == null ? 0 : effect.spendStacks().resolve(advance.stacks());
            if (spent <= 0) {
                if (advance != null) {
                    syncStatus(player, state);
                }
                return false;
            }
            // advance cannot be null here: without it spent is 0 and the method has already
            // returned.
            advance.active().stacks -= spent;
        }
        // Modifiers are rewritten only while stacks remain; an emptied entry is removed further
        // down.
        if (advance != null && advance.active().stacks > 0) {
            applyActiveEffects(player, advance.active());
            reconcileCappedGroups(player, state);
        }
        applyPayoff(player, gun, bound, stacked, hitEvent, target, damageStack, deferredRuleBreakers);
        // The cooldown is keyed by cooldownKey, so rules sharing a cooldown group share one timer
        // per gun.
        startCooldown(state, cooldownKey, rule, player.m_9236_().m_46467_());
        // Rules not otherwise shown on the HUD, and not already shown as armed, get a short flash.
        boolean warnedInAdvance = rule.program().isArmable() && arms(rule.trigger());
        ResourceLocation flashed = !showsOnHud(rule) && !warnedInAdvance
                ? ResourceLocation.m_135820_(rule.owner()) : null;
        boolean flashNeedsSync = flashed != null
                && flash(state, flashed, player.m_9236_().m_46467_());
        // Stack-tracking rules sync below anyway; others sync here only when the flash needs it.
        if (advance == null && flashNeedsSync) {
            syncStatus(player, state);
        }
        if (advance != null) {
            // Every successful fire empties the decay carry and restarts the decay delay.
            advance.active().decayCarry = 0D;
            advance.active().drainFrom = player.m_9236_().m_46467_(); // drain begins only after the delay
            // The entry is removed after the payoff, which therefore still saw the stacks; removal
            // also takes away its attribute modifiers and sustained effects.
            if (effect.resetStacks() || advance.active().stacks <= 0) {
                removeActive(player, state, advance.active().key);
            }
            syncStatus(player, state);
        }
        return true;
    }

    /**
     * Fires TRAIT_ACTIVATED rules that answer any of the just-activated rules. Cascaded
     * activations do not cascade again.
     */
    private static void runCascade(
            @NotNull Player player,
            @NotNull ItemStack gun,
            @NotNull List<PBEventCombatRules.Rule> activated,
            @NotNull PBEventCombatRules.Evaluation evaluation,
            @Nullable GunHitEvent hitEvent,
            @Nullable LivingEntity target,
            @Nullable DamageStackResolver damageStack,
            @Nullable List<Runnable> deferredRuleBreakers
    ) {
        // Reacting rules are collected once and checked against every activated rule; nothing
        // happens when none exist.
        List<CombatRuleService.BoundRule> reacting =
                CombatRuleService
                        .collect(player, gun, PBEventCombatRules.Trigger.TRAIT_ACTIVATED);
        if (reacting.isEmpty()) {
            return;
        }
        for (PBEventCombatRules.Rule source : activated) {
            ResourceLocation sourceTrait = ResourceLocation.m_135820_(source.owner());
            // Categories come from the owner trait's meld; an owner for which m_135820_ returns
            // null gives none.
            Set<String> sourceCategories = sourceTrait == null ? Set.of()
                    : PBEventCombatTraits.meld(sourceTrait).categories();
            for (CombatRuleService.BoundRule bound : reacting) {
                if (bound.rule().runsWhileHeld() && bound.rule()
                        .answersActivation(source.owner(), sourceTrait, sourceCategories)) {
                    fireRule(player, gun, bound, evaluation, hitEvent, target, damageStack, deferredRuleBreakers);
                }
            }
        }
    }

    /**
     * Applies a fired rule's payoff in a fixed order: variable mutations, damage multiplier, ammo
     * restore, resource changes, mob effects, then for server players functions and commands,
     * essence flight and orbs, the apply sound, and last the rule breakers. Variables live on the
     * host stateHost picks for the bound rule; the magazine is the evaluation's own when positive,
     * else the live gun's current one.
     */
    private static void applyPayoff(
            @NotNull Player player,
            @NotNull ItemStack gun,
            @NotNull CombatRuleService.BoundRule bound,
            @NotNull PBEventCombatRules.Evaluation evaluation,
            @Nullable GunHitEvent hitEvent,
            @Nullable LivingEntity target,
            @Nullable DamageStackResolver damage,
            @Nullable List<Runnable> deferredRuleBreakers
    ) {
        PBEventCombatRules.Rule rule = bound.rule();
        PBEventCombatRules.Effect effect = rule.effect();
        ItemStack liveGun = CombatStateService.liveGun(player, gun);
        ItemStack host = CombatStateService.stateHost(player, liveGun, bound);
        long magazineId = evaluation.magazineId() > 0L ? evaluation.magazineId()
                : CombatStateService.currentMagazine(liveGun, player.m_9236_().m_46467_());
        TraitExprContext expressions = new TraitExprContext(
                player, host, liveGun, magazineId, rule.owner(), evaluation, hitEvent, target
        );
        // Mutations come first, so the damage scaling below reads the updated variable values.
        for (PBEventCombatRules.VariableMutation mutation : effect.variables()) {
            CombatStateService.mutate(host, liveGun, magazineId, rule.owner(), mutation,
                    mutation.value().evaluate(expressions));
        }
        // Flags the runtime status for a resend on the next tick.
        if (!effect.variables().isEmpty()) {
            PlayerState owner = STATES.get(player.m_20148_());
            if (owner != null) {
                owner.runtimeDirty = true;
            }
        }
        // Only runs with a damage stack, which trigger passes only with a sink. Example:
        // multiplier 1.2 and one scaling with perPoint 0.05, bounds 1 to 1.5 and a value of 4 give
        // 1.2 × 1.2 = 1.44; a value of 20 would give 2, clamped to 1.5, for 1.8.
        if (damage != null && effect.changesDamage()) {
            double multiplier = effect.damageMultiplier().evaluate(expressions);
            // Each scaling folds one variable's live value into the multiplier, clamped to its bounds.
            for (PBEventCombatRules.DamageScaling scaling : effect.damageScaling()) {
                double value = CombatStateService.variableValue(
                        host, liveGun, magazineId, rule.owner(), scaling.variable());
                double scaled = Math.max(scaling.minMultiplier(),
                        Math.min(scaling.maxMultiplier(), 1D + value * scaling.perPoint()));
                multiplier *= scaled;
            }
            damage.add(rule, multiplier);
        }
        // Restored rounds are reported to the client only when some were actually added.
        if (effect.restoresAmmo()) {
            int restored = restoreAmmo(liveGun,
                    effect.restoreAmmo(), effect.restoreAmmoFraction(), effect.restoreAmmoCapacityMultiplier());
            if (restored > 0 && player instanceof ServerPlayer serverPlayer) {
                PBEventsNetwork.sendAmmoAdjustment(serverPlayer, AmmoAdjustmentDisplay.Kind.RESTORED, restored, 0, 0);
            }
        }
        for (PBEventCombatRules.ResourceChange change : effect.resourceChanges()) {
            int index = change.index();
            // Changes with a negative pool index are skipped.
            if (index < 0) {
                continue;
            }
            double amount = change.amount().evaluate(expressions);
            if (change.set()) {
                ResourcePoolService.set(player, liveGun, index, amount);
            } else {
                ResourcePoolService.add(player, liveGun, index, amount);
            }
        }
        applyMobEffects(player, gun, bound, target, expressions);
        // Functions, commands, essence and orbs need a ServerPlayer.
        if (player instanceof ServerPlayer serverPlayer) {
            runActions(serverPlayer, hitEvent, effect);
            sendEssence(serverPlayer, effect.essence(), hitEvent, target);
            dropOrbs(serverPlayer, effect.dropOrbs(), hitEvent, target);
        }
        playSound(player, effect.sounds().apply());
        if (!effect.ruleBreakers().isEmpty()) {
            // Without a deferral list (the lifecycle and orb paths) rule breakers apply at once;
            // otherwise they wait until trigger has applied the damage stack.
            if (deferredRuleBreakers == null) {
                RuleBreakerService.applyTriggered(
                        player, liveGun, bound.key(), rule.trigger(), effect.ruleBreakers(), hitEvent, target
                );
            } else {
                deferredRuleBreakers.add(() -> RuleBreakerService.applyTriggered(
                        player, liveGun, bound.key(), rule.trigger(), effect.ruleBreakers(), hitEvent, target
                ));
            }
        }
    }

    /**
     * Evaluates lifecycle rules for the held gun, then for each selected stowed gun, collecting
     * the runtime keys seen. A key in lifecycleMatches not seen this tick belongs to a rule or gun
     * no longer in play: its entry is dropped and a PASSIVE active rule under that key is removed,
     * with one sync for all such removals.
     */
    private static void evaluateLifecycle(@NotNull Player player, @NotNull ItemStack gun, @NotNull PlayerState state) {
        long now = player.m_9236_().m_46467_();
        List<ItemStack> stowed = stowedGuns(player, gun, state, now);
        Set<String> seen = new HashSet<>();
        evaluateLifecycleFor(player, gun, state, seen, false);
        for (ItemStack stowedGun : stowed) {
            evaluateLifecycleFor(player, stowedGun, state, seen, true);
        }
        boolean removedStalePassive = false;
        Iterator<Map.Entry<String, Boolean>> iterator = state.lifecycleMatches.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Boolean> entry = iterator.next();
            if (!seen.contains(entry.getKey())) {
                ActiveRule active = state.active.get(entry.getKey());
                if (active != null
                        && active.rule.trigger() == PBEventCombatRules.Trigger.PASSIVE) {
                    removeActive(player, state, entry.getKey());
                    removedStalePassive = true;
                }
                iterator.remove();
            }
        }
        if (removedStalePassive) {
            syncStatus(player, state);
        }
    }

    /**
     * Checks PASSIVE, CONDITION_ENTER and CONDITION_EXIT rules for one gun against a resting
     * evaluation and fires on edges of the base match: PASSIVE and CONDITION_ENTER on false to
     * true, CONDITION_EXIT on true to false. A PASSIVE rule that stops matching loses its active
     * entry at once.
     */
    private static void evaluateLifecycleFor(@NotNull Player player, @NotNull ItemStack gun,
                                             @NotNull PlayerState state, @NotNull Set<String> seen,
                                             boolean stowed) {
        PBEventCombatRules.Evaluation evaluation = context(player, gun, state, -1D, false, false, false, false, -1);
        for (PBEventCombatRules.Trigger trigger : List.of(
                PBEventCombatRules.Trigger.PASSIVE,
                PBEventCombatRules.Trigger.CONDITION_ENTER,
                PBEventCombatRules.Trigger.CONDITION_EXIT
        )) {
            List<CombatRuleService.BoundRule> rules = stowed
                    ? CombatRuleService.collectStowed(player, gun, trigger)
                    : CombatRuleService.collect(player, gun, trigger);
            for (CombatRuleService.BoundRule bound : rules) {
                // Held-gun rules that do not run while held are skipped and not marked as seen.
                if (!stowed && !bound.rule().runsWhileHeld()) {
                    continue;
                }
                String key = runtimeKey(gun, bound);
                seen.add(key);
                boolean matches = bound.rule().program().matchesBase(
                        evaluation, ruleLookup(player, gun, bound, evaluation));
                // An unknown key counts as not matching, so a rule that matches on first sight
                // enters right away.
                boolean previous = state.lifecycleMatches.getOrDefault(key, false);
                state.lifecycleMatches.put(key, matches);
                if (trigger == PBEventCombatRules.Trigger.PASSIVE && previous && !matches) {
                    removeActive(player, state, key);
                    syncStatus(player, state);
                }
                boolean transition = switch (trigger) {
                    case PASSIVE, CONDITION_ENTER -> matches && !previous;
                    case CONDITION_EXIT -> !matches && previous;
                    default -> false;
                };
                if (!transition) {
                    continue;
                }
                activateLifecycle(player, gun, bound, state, evaluation,
                        trigger == PBEventCombatRules.Trigger.PASSIVE,
                        trigger == PBEventCombatRules.Trigger.CONDITION_EXIT,
                        stowed);
            }
        }
    }

    /**
     * Fires one lifecycle transition. Stowed guns get the reduced payoff with 0 stacks. Held
     * PASSIVE rules that track stacks or sustain mob effects get a fresh never-expiring entry with
     * 1 stack, and other tracking rules advance normally. The payoff runs without hit, target,
     * damage stack or deferral, the cooldown starts, and the rule may cascade.
     */
    private static void activateLifecycle(@NotNull Player player, @NotNull ItemStack gun,
                                           @NotNull CombatRuleService.BoundRule bound, @NotNull PlayerState state,
                                           @NotNull PBEventCombatRules.Evaluation evaluation, boolean passive,
                                           boolean conditionExit, boolean stowed) {
        PBEventCombatRules.Rule rule = bound.rule();
        // Stowed guns key their cooldown by the runtime key rather than the cooldown group.
        String key = runtimeKey(gun, bound);
        String cooldownKey = stowed ? key : cooldownKey(gun, bound);
        long now = player.m_9236_().m_46467_();
        if (!cooldownReady(state, cooldownKey, now) || !chancePass(player, gun, bound, evaluation)) {
            return;
        }
        if (stowed) {
            PBEventCombatRules.Evaluation stowedEvaluation = evaluation.withStacks(0);
            PBEventCombatRules.Conditions stowedConditions = rule.conditions();
            // Stowed rules have 0 stacks, so the stack bounds must admit 0; a minimum above 0 or a
            // maximum below 0 rules the payoff out.
            boolean stacksAllowed = (stowedConditions.minStacks() == null
                    || stowedConditions.minStacks() <= 0)
                    && (stowedConditions.maxStacks() == null
                    || stowedConditions.maxStacks() >= 0);
            // A stowed exit transition skips the remaining conditions.
            if (!stacksAllowed || (!conditionExit && !stowedConditions.matches(stowedEvaluation))) {
                return;
            }
            applyStowedPayoff(player, gun, bound, stowedEvaluation);
            startCooldown(state, key, rule, now);
            return;
        }
        StackAdvance advance = null;
        // The old entry is removed first, so its modifiers do not linger when the fresh one
        // replaces it.
        if (passive && (rule.effect().needsTracking(rule.program()) || sustainsMobEffects(rule))) {
            removeActive(player, state, key);
            ActiveRule active = new ActiveRule(rule, key, GunItem.getItemStackId(gun),
                    bound.source().isEquippedHost() ? bound.key() : null);
            active.stacks = 1;
            active.activatedAt = now;
            active.expiresAt = Long.MAX_VALUE;
            state.active.put(key, active);
            advance = new StackAdvance(active, 1, true);
        } else if (!passive && rule.effect().needsTracking(rule.program())) {
            advance = advance(player, gun, bound, state);
        }
        int stacks = advance == null ? 0 : advance.stacks();
        PBEventCombatRules.Conditions conditions = rule.conditions();
        boolean stackMatches = (conditions.minStacks() == null || stacks >= conditions.minStacks())
                && (conditions.maxStacks() == null || stacks <= conditions.maxStacks());
        // An exit checks only the stack bounds; entering transitions check all conditions with the
        // stack count.
        if (conditionExit ? !stackMatches : !conditions.matches(evaluation.withStacks(stacks))) {
            // A failed passive activation drops the entry it just created.
            if (passive) {
                removeActive(player, state, key);
            }
            return;
        }
        if (advance != null) {
            applyActiveEffects(player, advance.active());
            reconcileCappedGroups(player, state);
        }
        // Null hit, target, damage stack and deferral list mean no damage changes, TARGET mob
        // effects find no recipient, and rule breakers apply at once.
        applyPayoff(player, gun, bound, evaluation.withStacks(stacks), null, null, null, null);
        startCooldown(state, cooldownKey, rule, now);
        // resetStacks removes the entry right after the payoff.
        if (advance != null && rule.effect().resetStacks()) {
            removeActive(player, state, key);
        }
        if (advance != null) {
            syncStatus(player, state);
        }
        // Cascades run whenever cascade rules are loaded, without the postsActivations check that
        // trigger makes.
        if (PBEventCombatRules.hasCascadeRules() || PBEventCombatTraits.hasCascadeRules()) {
            runCascade(player, gun, List.of(rule), evaluation.withStacks(stacks), null, null, null, null);
        }
    }

    /**
     * Reduced payoff for stowed guns: variable mutations stored with the live gun as both host and
     * gun, ammo restore and the apply sound. Damage, resources, mob effects, commands, essence,
     * orbs and rule breakers are not applied.
     */
    private static void applyStowedPayoff(@NotNull Player player, @NotNull ItemStack gun,
                                          @NotNull CombatRuleService.BoundRule bound,
                                          @NotNull PBEventCombatRules.Evaluation evaluation) {
        PBEventCombatRules.Rule rule = bound.rule();
        PBEventCombatRules.Effect effect = rule.effect();
        ItemStack liveGun = CombatStateService.liveGun(player, gun);
        long magazineId = CombatStateService.currentMagazine(liveGun, player.m_9236_().m_46467_());
        TraitExprContext expressions = new TraitExprContext(
                player, liveGun, liveGun, magazineId, rule.owner(), evaluation, null, null
        );
        for (PBEventCombatRules.VariableMutation mutation : effect.variables()) {
            CombatStateService.mutate(liveGun, liveGun, magazineId, rule.owner(), mutation,
                    mutation.value().evaluate(expressions));
        }
        if (effect.restoresAmmo()) {
            int restored = restoreAmmo(liveGun,
                    effect.restoreAmmo(), effect.restoreAmmoFraction(), effect.restoreAmmoCapacityMultiplier());
            if (restored > 0 && player instanceof ServerPlayer serverPlayer) {
                PBEventsNetwork.sendAmmoAdjustment(serverPlayer, AmmoAdjustmentDisplay.Kind.RESTORED, restored, 0, 0);
            }
        }
        playSound(player, effect.sounds().apply());
    }

    /**
     * A missing key reads as Long.MIN_VALUE and is ready; otherwise the rule is ready from the
     * stored end tick on. Example: a 40-tick cooldown started at 100 is ready at 140.
     */
    private static boolean cooldownReady(@NotNull PlayerState state, @NotNull String key, long now) {
        return state.cooldowns.getOrDefault(key, Long.MIN_VALUE) <= now;
    }

    private static void startCooldown(@NotNull PlayerState state, @NotNull String key,
                                      @NotNull PBEventCombatRules.Rule rule, long now) {
        // A grouped rule uses the group's cooldown instead of its own.
        int ticks = rule.cooldownGroup() == null
                ? rule.cooldownTicks()
                : CombatRuleService.groupCooldownTicks(rule.cooldownGroup());
        // Zero or negative cooldowns store nothing.
        if (ticks > 0) {
            state.cooldowns.put(key, now + ticks);
            // Timed rules own the displayed cooldown; a higher-priority rule takes it over.
            if (isTimedRule(rule)) {
                ResourceLocation traitId = ResourceLocation.m_135820_(rule.owner());
                CooldownOwner existing = state.cooldownOwners.get(key);
                // An owner is recorded only when m_135820_ yields a trait id; equal priority keeps
                // the earlier owner.
                if (traitId != null && (existing == null
                        || rule.priority() > existing.priority())) {
                    state.cooldownOwners.put(key,
                            new CooldownOwner(traitId, rule.effect().maxStacks(), ticks,
                                    rule.priority()));
                }
            }
        }
    }

    /**
     * Drops expired cooldowns (with their owners) and weapon histories untouched for 1200 ticks.
     *
     * @return whether a cooldown owner was removed
     */
    private static boolean pruneExpiredState(@NotNull PlayerState state, long now) {
        boolean statusChanged = false;
        Iterator<Map.Entry<String, Long>> cooldowns = state.cooldowns.entrySet().iterator();
        while (cooldowns.hasNext()) {
            Map.Entry<String, Long> cooldown = cooldowns.next();
            if (cooldown.getValue() <= now) {
                cooldowns.remove();
                // The owner goes with its cooldown; only owner removals report a change, since
                // only owners appear on the HUD.
                statusChanged |= state.cooldownOwners.remove(cooldown.getKey()) != null;
            }
        }
        // Histories untouched for more than 1200 ticks lose both their event and target-window
        // counters.
        long oldestUsefulTick = now - 1200L;
        Iterator<Map.Entry<String, Long>> histories = state.weaponHistoryTouched.entrySet().iterator();
        while (histories.hasNext()) {
            Map.Entry<String, Long> history = histories.next();
            if (history.getValue() < oldestUsefulTick) {
                state.weaponHistory.remove(history.getKey());
                state.weaponTargetHistory.remove(history.getKey());
                histories.remove();
            }
        }
        return statusChanged;
    }

    /**
     * Timed means a non-passive rule with a positive duration; syncStatus and the HUD treat these
     * as running timers.
     */
    private static boolean isTimedRule(@NotNull PBEventCombatRules.Rule rule) {
        return rule.trigger() != PBEventCombatRules.Trigger.PASSIVE
                && rule.effect().durationTicks() > 0;
    }

    /**
     * Starts or extends a flash for the trait. Example: a flash at 100 ends at 134; firing again
     * at 110 leaves 24 ticks on the old one, so no sync is asked for, while at 120 only 14 remain
     * and a sync is requested.
     */
    private static boolean flash(@NotNull PlayerState state, @NotNull ResourceLocation traitId, long now) {
        Long previousEnd = state.flashUntil.put(traitId, now + FLASH_TICKS);
        // A sync is needed only when no flash was showing or the previous one is at least half over.
        return previousEnd == null || previousEnd - now <= FLASH_TICKS / 2L;
    }

    /**
     * Adds an entry per trait still flashing, with the remaining ticks as its timer and no stacks,
     * and deletes expired flashes. putIfAbsent lets entries already present, such as armed ones,
     * win.
     */
    private static void addFlashEntries(@NotNull PlayerState state,
                                        @NotNull Map<ResourceLocation, ActiveTraitEntry> byTrait, long now) {
        Iterator<Map.Entry<ResourceLocation, Long>> flashes = state.flashUntil.entrySet().iterator();
        while (flashes.hasNext()) {
            Map.Entry<ResourceLocation, Long> flash = flashes.next();
            long remaining = flash.getValue() - now;
            if (remaining <= 0L) {
                flashes.remove();
                continue;
            }
            byTrait.putIfAbsent(flash.getKey(),
                    new ActiveTraitEntry(flash.getKey(), 0, 0, remaining, 0L, 0L));
        }
    }

    /**
     * && binds tighter than ||: timed rules get their own HUD entry, as do PASSIVE rules whose
     * conditions are not isAny().
     */
    private static boolean showsOnHud(@NotNull PBEventCombatRules.Rule rule) {
        return isTimedRule(rule) || rule.trigger() == PBEventCombatRules.Trigger.PASSIVE
                && !rule.conditions().isAny();
    }

    /**
     * Owner of a displayed cooldown: the trait, its max stacks, the full cooldown length and the
     * rule priority that won ownership.
     */
    private record CooldownOwner(ResourceLocation traitId, int maxStacks, long totalTicks, int priority) {}

    /**
     * Sends an essence flight only when both anchors resolve to positions; each anchor also sends
     * an entity id, or -1 when it is not bound to an entity.
     */
    private static void sendEssence(
            @NotNull ServerPlayer player,
            @Nullable EssenceFlight flight,
            @Nullable GunHitEvent hitEvent,
            @Nullable LivingEntity target
    ) {
        if (flight == null) {
            return;
        }
        Vec3 from = essenceAnchor(flight.from(), player, hitEvent, target);
        Vec3 to = essenceAnchor(flight.to(), player, hitEvent, target);
        if (from == null || to == null) {
            return;
        }
        PBEventsNetwork.sendEssenceFlight(player, from, to,
                essenceAnchorEntity(flight.from(), player, target),
                essenceAnchorEntity(flight.to(), player, target), flight);
    }

    /**
     * SHOOTER uses the player's id, TARGET the target's id when present and m_6084_ holds, and HIT
     * is never bound to an entity.
     */
    private static int essenceAnchorEntity(
            @NotNull EssenceAnchor anchor,
            @NotNull ServerPlayer player,
            @Nullable LivingEntity target
    ) {
        return switch (anchor) {
            case SHOOTER -> player.m_19879_();
            case TARGET -> target != null && target.m_6084_()
                    ? target.m_19879_() : -1;
            case HIT -> -1;
        };
    }

    /**
     * Drops orbs at the hit position, else at the target's middle, else at the player's middle.
     */
    private static void dropOrbs(
            @NotNull ServerPlayer player,
            @Nullable OrbDrop drop,
            @Nullable GunHitEvent hitEvent,
            @Nullable LivingEntity target
    ) {
        if (drop == null) {
            return;
        }
        // The hit position wins; the fallbacks sit half of the entity's m_20206_ above its
        // position.
        Vec3 at = null;
        if (hitEvent != null && hitEvent.getHitPosition() != null) {
            at = hitEvent.getHitPosition();
        } else if (target != null) {
            at = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
        }
        if (at == null) {
            at = player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.5, 0.0);
        }
        PickupOrbService.drop(player.m_284548_(), at, drop, player.m_20148_());
    }

    /** Fires ORB_PICKUP rules on the held gun and, when stowed rules exist, on stowed guns. */
    public static void onOrbCollected(@NotNull Player player, @NotNull ResourceLocation kind) {
        if (player.m_9236_().f_46443_) {
            return;
        }
        PlayerState state = state(player);
        ItemStack held = player.m_21205_();
        long now = player.m_9236_().m_46467_();
        fireOrbRules(player, held, state, kind, false);
        if (!PBEventCombatRules.hasStowedRules() && !PBEventCombatTraits.hasStowedRules()) {
            return; // no stowed rules loaded: skip the hotbar scan
        }
        for (ItemStack stowed : stowedGuns(player, held, state, now)) {
            fireOrbRules(player, stowed, state, kind, true);
        }
    }

    /**
     * Uses collect for held and stowed guns alike; the stowed flag only picks whether
     * runsWhileStowed or runsWhileHeld must hold. Unlike fireStowedTrigger, stowed guns here go
     * through fireRule, so stacks and cooldown groups apply.
     */
    private static void fireOrbRules(@NotNull Player player, @NotNull ItemStack gun,
                                     @NotNull PlayerState state, @NotNull ResourceLocation kind,
                                     boolean stowed) {
        List<CombatRuleService.BoundRule> collecting =
                CombatRuleService.collect(player, gun, PBEventCombatRules.Trigger.ORB_PICKUP);
        if (collecting.isEmpty()) {
            return;
        }
        PBEventCombatRules.Evaluation evaluation =
                context(player, gun, state, -1D, false, false, false, false, -1);
        for (CombatRuleService.BoundRule bound : collecting) {
            PBEventCombatRules.Rule rule = bound.rule();
            if (!rule.answersOrb(kind)
                    || (stowed ? !rule.runsWhileStowed() : !rule.runsWhileHeld())) {
                continue;
            }
            fireRule(player, gun, bound, evaluation, null, null, null, null);
        }
    }

    /**
     * Positions for essence anchors: SHOOTER at 0.6 of the player's m_20206_ above its position,
     * TARGET at half the target's, HIT at the hit position or else the target's middle. null when
     * the entity or position needed is missing.
     */
    @Nullable
    private static Vec3 essenceAnchor(
            @NotNull EssenceAnchor anchor,
            @NotNull ServerPlayer player,
            @Nullable GunHitEvent hitEvent,
            @Nullable LivingEntity target
    ) {
        return switch (anchor) {
            case SHOOTER -> player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.6, 0.0);
            case TARGET -> target == null ? null : target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
            case HIT -> hitEvent != null && hitEvent.getHitPosition() != null
                    ? hitEvent.getHitPosition()
                    : target == null ? null : target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
        };
    }

    /**
     * Plays the cue at the player's position in SoundSource.PLAYERS with the cue's volume and
     * pitch; a null cue or sound plays nothing.
     */
    private static void playSound(@NotNull Player player, @Nullable PBEventCombatRules.SoundCue cue) {
        if (cue == null) {
            return;
        }
        SoundEvent sound = cue.sound();
        if (sound != null) {
            player.m_9236_().m_6263_(
                    null,
                    player.m_20185_(),
                    player.m_20186_(),
                    player.m_20189_(),
                    sound,
                    SoundSource.PLAYERS,
                    cue.volume(),
                    cue.pitch()
            );
        }
    }

    /**
     * Grants each of the rule's effects to the player or, for TARGET grants, the target,
     * evaluating amplifier and duration through the shared expression context; grants without an
     * effect or a recipient are skipped.
     */
    private static void applyMobEffects(@NotNull Player player, @NotNull ItemStack gun,
                                        @NotNull CombatRuleService.BoundRule bound,
                                        @Nullable LivingEntity target,
                                        @NotNull TraitExprContext expressions) {
        List<PBEventCombatRules.MobEffectGrant> grants = bound.rule().effect().mobEffects();
        if (grants.isEmpty()) {
            return;
        }
        // Passive rules record their sustainable grants on the active rule so ticks can refresh them.
        ActiveRule sustaining = sustainsMobEffects(bound.rule())
                ? activeFor(player, gun, bound) : null;
        if (sustaining != null) {
            // Clearing first makes a re-fire replace the recorded list instead of appending to it.
            sustaining.mobEffects.clear();
        }
        for (PBEventCombatRules.MobEffectGrant grant : grants) {
            MobEffect effect = grant.effect();
            if (effect == null) {
                continue;
            }
            int amplifier = PBEventCombatRules.grantAmplifier(grant.amplifier().evaluate(expressions));
            boolean sustained = sustaining != null && grant.sustainable();
            int duration = PBEventCombatRules.grantDuration(grant.durationTicks().evaluate(expressions));
            // Example: a sustainable grant of 5 ticks is raised to 20, and refreshSustained
            // re-applies it once 10 or fewer remain.
            if (sustained) {
                duration = Math.max(SUSTAIN_MIN_TICKS, duration);
            }
            LivingEntity recipient = grant.target() == PBEventCombatRules.ActionTarget.TARGET
                    ? target : player;
            if (recipient == null) {
                continue;
            }
            recipient.m_7292_(new MobEffectInstance(effect, duration, amplifier,
                    grant.ambient(), grant.particles(), grant.icon()));
            if (sustained) {
                sustaining.mobEffects.add(new SustainedMobEffect(effect, amplifier, duration,
                        grant.ambient(), grant.particles(), grant.icon()));
            }
        }
    }

    /**
     * Only PASSIVE rules sustain mob effects, and only when their effect declares sustained ones.
     */
    private static boolean sustainsMobEffects(@NotNull PBEventCombatRules.Rule rule) {
        return rule.trigger() == PBEventCombatRules.Trigger.PASSIVE
                && rule.effect().hasSustainedMobEffects();
    }

    /**
     * Looks up the active entry without creating state.
     */
    @Nullable
    private static ActiveRule activeFor(@NotNull Player player, @NotNull ItemStack gun,
                                        @NotNull CombatRuleService.BoundRule bound) {
        PlayerState state = STATES.get(player.m_20148_());
        return state == null ? null : state.active.get(runtimeKey(gun, bound));
    }

    /**
     * Example: a 40-tick sustained grant is re-applied when it is missing from the player or has
     * 20 or fewer ticks left.
     */
    private static void refreshSustained(@NotNull Player player, @NotNull ActiveRule active) {
        for (SustainedMobEffect sustained : active.mobEffects) {
            MobEffectInstance live = player.m_21124_(sustained.effect());
            boolean present = live != null;
            // Re-apply once at most half of the sustained duration is left.
            if (present && live.m_19557_() > sustained.durationTicks() / 2) {
                continue;
            }
            player.m_7292_(new MobEffectInstance(sustained.effect(), sustained.durationTicks(),
                    sustained.amplifier(), sustained.ambient(),
                    sustained.particles(), sustained.icon()));
        }
    }

    /**
     * Ends the effects an active rule sustained; an instance whose amplifier differs or whose
     * remaining duration exceeds the grant is left in place.
     */
    private static void removeSustained(@NotNull Player player, @NotNull ActiveRule active) {
        for (SustainedMobEffect sustained : active.mobEffects) {
            MobEffectInstance live = player.m_21124_(sustained.effect());
            // Only remove an instance that still matches what was granted.
            boolean ours = live != null && live.m_19564_() == sustained.amplifier()
                    && live.m_19557_() <= sustained.durationTicks();
            if (ours) {
                player.m_21195_(sustained.effect());
            }
        }
        // The record list is emptied whether or not any live instance was removed.
        active.mobEffects.clear();
    }

    /**
     * Runs the rule's functions, then its commands, from the player's command source after
     * m_81325_(2) and m_81324_(), moved to the hit position when the hit event has one. Unknown
     * functions are logged once each; commands lose one leading slash and blank ones are skipped.
     */
    private static void runActions(
            @NotNull ServerPlayer player,
            @Nullable GunHitEvent hitEvent,
            @NotNull PBEventCombatRules.Effect effect
    ) {
        CommandSourceStack source = player.m_20203_()
                .m_81325_(2)
                .m_81324_();
        if (hitEvent != null && hitEvent.getHitPosition() != null) {
            source = source.m_81348_(hitEvent.getHitPosition());
        }
        for (ResourceLocation functionId : effect.functions()) {
            // A final copy of source for use inside the lambdas.
            CommandSourceStack actionSource = source;
            player.f_8924_.m_129890_()
                    .m_136118_(functionId)
                    .ifPresentOrElse(
                            function -> player.f_8924_.m_129890_().m_136112_(function, actionSource),
                            () -> {
                                if (WARNED_MISSING_FUNCTIONS.add(functionId)) {
                                    LOGGER.warn("[PBEventCombatRules] Unknown function '{}'", functionId);
                                }
                            }
                    );
        }
        for (String declared : effect.commands()) {
            String command = declared.startsWith("/") ? declared.substring(1) : declared;
            if (!command.isBlank()) {
                player.f_8924_.m_129892_().m_230957_(source, command);
            }
        }
    }

    /**
     * Adds gained stacks to the rule's active entry, creating it when absent. An existing entry
     * loses its modifiers first, and applied stays false until applyActiveEffects runs. The timer
     * restarts at now, expiring after the duration or never when it is 0. Example: max 5, gain 2
     * and 4 stacks give 5 with increased true; at 5 they stay 5 with increased false.
     */
    private static @NotNull StackAdvance advance(
            @NotNull Player player,
            @NotNull ItemStack gun,
            @NotNull CombatRuleService.BoundRule bound,
            @NotNull PlayerState state
    ) {
        String key = runtimeKey(gun, bound);
        ActiveRule active = state.active.get(key);
        if (active == null) {
            active = new ActiveRule(bound.rule(), key, GunItem.getItemStackId(gun),
                    bound.source().isEquippedHost() ? bound.key() : null);
            state.active.put(key, active);
        } else {
            removeModifiers(player, active);
        }
        active.applied = false;
        int previous = active.stacks;
        active.stacks = Math.min(
                bound.rule().effect().maxStacks(),
                active.stacks + bound.rule().effect().gainStacks()
        );
        int duration = bound.rule().effect().durationTicks();
        active.activatedAt = player.m_9236_().m_46467_();
        active.expiresAt = duration > 0 ? active.activatedAt + duration : Long.MAX_VALUE;
        return new StackAdvance(active, active.stacks, active.stacks > previous);
    }

    /**
     * Drains stacks at stackDecayPerSecond, counted as a twentieth per tick, once the delay after
     * drainFrom has passed; whole stacks leave and the fraction carries over. Example: 3 per
     * second adds 0.15 per tick, so the seventh tick reaches 1.05, removes one stack and keeps
     * 0.05. Returns whether stacks changed.
     */
    private static boolean decayStacks(@NotNull ActiveRule active, long now) {
        double perSecond = active.rule.effect().stackDecayPerSecond();
        if (perSecond <= 0D || active.stacks <= 0) {
            return false;
        }
        if (now - active.drainFrom < active.rule.effect().stackDecayDelayTicks()) {
            return false;
        }
        active.decayCarry += perSecond / 20D;
        if (active.decayCarry < 1D) {
            return false;
        }
        int lost = (int) Math.floor(active.decayCarry);
        active.decayCarry -= lost;
        active.stacks = Math.max(0, active.stacks - lost);
        return true;
    }

    /**
     * Writes one modifier per attribute of the rule, scaled by stacks, and records each for
     * removal; 0.05 per stack at 3 stacks writes 0.15. Attributes the player lacks are skipped,
     * and applied becomes true afterwards.
     */
    private static void applyActiveEffects(@NotNull Player player, @NotNull ActiveRule active) {
        active.modifiers.clear();
        for (PBEventCombatRules.AttributeEffect effect : active.rule.effect().attributes()) {
            Attribute attribute = effect.attribute();
            if (attribute == null) {
                continue;
            }
            AttributeInstance instance = player.m_21051_(attribute);
            if (instance == null) {
                continue;
            }
            UUID modifierId = writeModifier(instance, active, effect, effect.amount() * active.stacks);
            active.modifiers.add(new AppliedModifier(attribute, modifierId));
        }
        active.applied = true;
    }

    /**
     * The id is derived from the rule's runtime key and attribute id, so the same rule, gun and
     * attribute always write the same UUID; removing it first lets the modifier be replaced with a
     * new amount.
     */
    private static @NotNull UUID writeModifier(
            @NotNull AttributeInstance instance,
            @NotNull ActiveRule active,
            @NotNull PBEventCombatRules.AttributeEffect effect,
            double amount
    ) {
        String modifierName = "pointblankevents|combat|" + active.key + "|" + effect.attributeId();
        UUID modifierId = UUID.nameUUIDFromBytes(modifierName.getBytes(StandardCharsets.UTF_8));
        instance.m_22120_(modifierId);
        instance.m_22118_(new AttributeModifier(modifierId, modifierName, amount, effect.operation()));
        return modifierId;
    }

    /**
     * One capped attribute grant; desired is the uncapped amount, effect amount times stacks.
     */
    private record CappedGrant(@NotNull ActiveRule active,
            @NotNull PBEventCombatRules.AttributeEffect effect,
            @NotNull PBEventStackGroups.AttributeCap cap) {
        private double desired() {
            return effect.amount() * active.stacks;
        }
    }

    /**
     * Sums the demand of every capped attribute effect per stack group and rewrites each
     * modifier with one shared scale factor derived from that total.
     */
    private static void reconcileCappedGroups(@NotNull Player player, @NotNull PlayerState state) {
        if (!PBEventStackGroups.anyCaps() || state.active.isEmpty()) {
            return;
        }
        Map<PBEventStackGroups.CapKey, List<CappedGrant>> demands = new LinkedHashMap<>();
        for (ActiveRule active : state.active.values()) {
            String group = active.rule.stackGroup();
            // Only applied rules with a stack group take part.
            if (group == null || !active.applied) {
                continue;
            }
            for (PBEventCombatRules.AttributeEffect effect : active.rule.effect().attributes()) {
                PBEventStackGroups.AttributeCap cap =
                        PBEventStackGroups.cap(group, effect.attributeId(), effect.operation());
                if (cap == null || effect.attribute() == null) {
                    continue;
                }
                // Grants are pooled by attribute id and operation across all groups, and the cap
                // of the first grant in each pool sets the scale.
                demands.computeIfAbsent(
                        new PBEventStackGroups.CapKey(effect.attributeId(), effect.operation()),
                        ignored -> new ArrayList<>()).add(new CappedGrant(active, effect, cap));
            }
        }
        for (List<CappedGrant> grants : demands.values()) {
            double total = 0D;
            for (CappedGrant grant : grants) {
                total += grant.desired();
            }
            // Every grant in a pool gets the same factor. Example: if scale returns 0.5 for a
            // total of 0.6, grants wanting 0.4 and 0.2 are written as 0.2 and 0.1.
            double factor = grants.get(0).cap().scale(total);
            for (CappedGrant grant : grants) {
                Attribute attribute = grant.effect().attribute();
                AttributeInstance instance = attribute == null
                        ? null : player.m_21051_(attribute);
                if (instance != null) {
                    writeModifier(instance, grant.active(), grant.effect(), grant.desired() * factor);
                }
            }
        }
    }

    /**
     * Removes an active entry with its modifiers and sustained effects; a missing key does
     * nothing.
     */
    private static void removeActive(@NotNull Player player, @NotNull PlayerState state, @NotNull String key) {
        ActiveRule active = state.active.remove(key);
        if (active != null) {
            removeModifiers(player, active);
        }
    }

    /**
     * Removes every active rule that lists the signal among its reset signals, syncing once if any
     * went.
     */
    private static void reset(
            @NotNull Player player,
            @NotNull PlayerState state,
            @NotNull PBEventCombatRules.ResetSignal signal
    ) {
        Iterator<ActiveRule> iterator = state.active.values().iterator();
        boolean changed = false;
        while (iterator.hasNext()) {
            ActiveRule active = iterator.next();
            if (active.rule.resetOn().contains(signal)) {
                removeModifiers(player, active);
                iterator.remove();
                changed = true;
            }
        }
        if (changed) {
            syncStatus(player, state);
        }
    }

    /**
     * Full teardown: modifiers and sustained effects of all active rules, lifecycle matches,
     * cooldowns and owners, rule breakers and the marker effect are removed, and server players
     * get empty status, visuals and runtime. The STATES entry itself is left to the callers, each
     * of which removes it.
     */
    private static void clear(@NotNull Player player, @NotNull PlayerState state) {
        for (ActiveRule active : state.active.values()) {
            removeModifiers(player, active);
        }
        state.active.clear();
        state.lifecycleMatches.clear();
        state.cooldowns.clear();
        state.cooldownOwners.clear();
        RuleBreakerService.clear(player);
        player.m_21195_(PBEventEffects.COMBAT_TRAIT.get());
        if (player instanceof ServerPlayer serverPlayer) {
            PBEventsNetwork.clearCombatTraitStatus(serverPlayer);
            PBEventsNetwork.sendCombatTraitVisuals(serverPlayer, Map.of());
            PBEventsNetwork.sendCombatTraitRuntime(serverPlayer, List.of());
        }
    }

    /**
     * The applied active rules with rule breakers that belong to {@code gun} (or to no
     * particular gun), for the player's current rule generation.
     */
    @NotNull
    public static List<ActiveRuleBreaker> activeRuleBreakers(@NotNull Player player, @NotNull ItemStack gun) {
        PlayerState state = STATES.get(player.m_20148_());
        if (state == null || state.generation != PBEventCombatTraits.generation()) {
            return List.of();
        }
        UUID gunId = GunItem.getItemStackId(gun);
        List<ActiveRuleBreaker> result = new ArrayList<>();
        // A rule without a gun id, or a gun without one, matches any gun.
        for (ActiveRule active : state.active.values()) {
            if (active.applied
                    && !active.rule.effect().ruleBreakers().isEmpty()
                    && (active.gunId == null || gunId == null || active.gunId.equals(gunId))) {
                result.add(new ActiveRuleBreaker(active.key, active.rule.effect().ruleBreakers()));
            }
        }
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    /** One active rule's rule breakers; {@code key} is the active rule's runtime key. */
    public record ActiveRuleBreaker(String key, PBEventRuleBreakers.RuleBreakers effects) {}

    /**
     * A reload waiting to complete: gunKey is the heldKey of the reloading gun, startedAt feeds
     * the hard limit and lastRequestTick the quiet period.
     */
    private static final class PendingReload {
        private final String gunKey;
        private final ItemStack gun;
        private final int ammoBeforeReload;
        private final long startedAt;
        private long lastRequestTick;

        private PendingReload(@NotNull String gunKey, @NotNull ItemStack gun, int ammoBeforeReload, long startedAt) {
            this.gunKey = gunKey;
            this.gun = gun;
            this.ammoBeforeReload = ammoBeforeReload;
            this.startedAt = startedAt;
            this.lastRequestTick = startedAt;
        }
    }

    /**
     * Per-rule runtime state of the gun's displayed traits: activity, stacks, timers, cooldowns
     * and the referenced variable values.
     */
    @NotNull
    public static List<TraitRuntimeStatus> runtimeStatus(@NotNull Player player, @NotNull ItemStack declaredGun) {
        if (!(declaredGun.m_41720_() instanceof GunItem)) {
            return List.of();
        }
        ItemStack gun = CombatStateService.liveGun(player, declaredGun);
        PlayerState state = STATES.get(player.m_20148_());
        long now = player.m_9236_().m_46467_();
        long magazineId = CombatStateService.currentMagazineIfPresent(gun);
        List<TraitRuntimeStatus> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (CombatRuleService.BoundRule bound : CombatRuleService.collect(player, gun)) {
            // Output is capped at MAX_SYNCED_RUNTIME_STATUSES rules; only rules whose trait has
            // display data are reported, once per runtime key.
            if (result.size() >= PBEventCombatTraits.MAX_SYNCED_RUNTIME_STATUSES) {
                break;
            }
            PBEventCombatRules.Rule rule = bound.rule();
            ResourceLocation traitId = ResourceLocation.m_135820_(rule.owner());
            if (traitId != null && PBEventCombatTraits.display(traitId) != null) {
                String runtimeKey = runtimeKey(gun, bound);
                if (!seen.add(runtimeKey)) {
                    continue;
                }
                ActiveRule active = state == null ? null : state.active.get(runtimeKey);
                // Remaining cooldown under the rule's runtime key, 0 when none is stored.
                long cooldown = state == null ? 0L
                        : Math.max(0L, state.cooldowns.getOrDefault(runtimeKey, now) - now);
                Map<String, Double> variables = new LinkedHashMap<>();
                Set<PBEventCombatRules.VariableRef> references = new LinkedHashSet<>();
                // Variables referenced by conditions, mutations and damage scaling are reported
                // once each, in that order.
                for (PBEventCombatRules.VariableCondition condition : rule.conditions().variables()) {
                    references.add(condition.variable());
                }
                for (PBEventCombatRules.VariableMutation mutation : rule.effect().variables()) {
                    references.add(mutation.variable());
                }
                for (PBEventCombatRules.DamageScaling scaling : rule.effect().damageScaling()) {
                    references.add(scaling.variable());
                }
                ItemStack host = CombatStateService.stateHost(player, gun, bound);
                // The combined damage-scaling multiplier is reported beside the raw variables.
                if (!rule.effect().damageScaling().isEmpty()) {
                    double scaled = 1D;
                    for (PBEventCombatRules.DamageScaling scaling : rule.effect().damageScaling()) {
                        double value = CombatStateService.variableValue(
                                host, gun, magazineId, rule.owner(), scaling.variable());
                        scaled *= Math.max(scaling.minMultiplier(),
                                Math.min(scaling.maxMultiplier(), 1D + value * scaling.perPoint()));
                    }
                    variables.put(SCALED_DAMAGE_KEY, scaled);
                }
                for (PBEventCombatRules.VariableRef reference : references) {
                    // The cap counts the scaled-damage entry too. Names are the scope in lower
                    // case, a dot and the variable name.
                    if (variables.size() >= PBEventCombatTraits.MAX_SYNCED_RUNTIME_VARIABLES) {
                        break;
                    }
                    variables.put(reference.scope().name().toLowerCase(Locale.ROOT) + "." + reference.name(),
                            CombatStateService.variableValue(host, gun, magazineId, rule.owner(), reference));
                }
                // Remaining ticks are -1 for an inactive or never-expiring rule.
                result.add(new TraitRuntimeStatus(
                        traitId,
                        rule.id(),
                        active != null,
                        active == null ? 0 : active.stacks,
                        rule.effect().maxStacks(),
                        active == null || active.expiresAt == Long.MAX_VALUE
                                ? -1L : Math.max(0L, active.expiresAt - now),
                        cooldown,
                        rule.cooldownTicks(),
                        Map.copyOf(variables)
                ));
            }
        }
        return result.isEmpty() ? List.of() : List.copyOf(result);
    }

    /** One rule's runtime state as sent to the client. */
    public record TraitRuntimeStatus(
            ResourceLocation traitId, String ruleId, boolean active, int stacks, int maxStacks,
            long remainingTicks, long cooldownTicks, long cooldownTotalTicks, Map<String, Double> variables
    ) {}

    /**
     * Drops only PASSIVE active rules and forgets all lifecycle matches, so lifecycle rules start
     * again from "not matching" when a gun is next held.
     */
    private static void clearLifecycle(@NotNull Player player, @NotNull PlayerState state) {
        boolean changed = false;
        Iterator<ActiveRule> iterator = state.active.values().iterator();
        while (iterator.hasNext()) {
            ActiveRule active = iterator.next();
            if (active.rule.trigger() == PBEventCombatRules.Trigger.PASSIVE) {
                removeModifiers(player, active);
                iterator.remove();
                changed = true;
            }
        }
        state.lifecycleMatches.clear();
        if (changed) {
            syncStatus(player, state);
        }
    }

    /**
     * Brings the client up to date. The marker effect is removed and, while a timed rule is
     * active, re-added for the most recently activated one; then status entries (or a clear),
     * visuals and the held item's runtime status are sent. Non-server players are ignored.
     */
    private static void syncStatus(@NotNull Player player, @NotNull PlayerState state) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        long now = player.m_9236_().m_46467_();
        ActiveRule primary = null;
        int activeTimedTraits = 0;
        for (ActiveRule active : state.active.values()) {
            if (!isTimedRule(active.rule)) {
                continue;
            }
            activeTimedTraits++;
            if (primary == null || active.activatedAt > primary.activatedAt) {
                primary = active;
            }
        }
        List<ActiveTraitEntry> entries = timedEntries(player, state, now);
        player.m_21195_(PBEventEffects.COMBAT_TRAIT.get());
        if (primary != null) {
            // The most recently activated timed rule drives the marker effect's duration and level.
            long remaining = Math.max(1L, primary.expiresAt - now);
            // Example: 3 stacks with 150 ticks left give a 150-tick marker at amplifier 2; the
            // duration is never below 1.
            player.m_7292_(new MobEffectInstance(
                    PBEventEffects.COMBAT_TRAIT.get(),
                    (int) Math.min(Integer.MAX_VALUE, remaining),
                    Math.max(0, primary.stacks - 1),
                    false,
                    false,
                    true
            ));
        }
        if (entries.isEmpty()) {
            PBEventsNetwork.clearCombatTraitStatus(serverPlayer);
        } else {
            PBEventsNetwork.sendCombatTraitStatus(
                    serverPlayer, aggregateName(primary, activeTimedTraits), entries);
        }
        PBEventsNetwork.sendCombatTraitVisuals(serverPlayer, activeVisuals(state));
        PBEventsNetwork.sendCombatTraitRuntime(serverPlayer, runtimeStatus(player, player.m_21205_()));
    }

    /**
     * Title for the status: the generic name without a primary, a counted aggregate for several
     * timed rules, else the trait's display name or the rule id with underscores turned into
     * spaces, so quick_draw reads "quick draw".
     */
    @NotNull
    private static Component aggregateName(@Nullable ActiveRule primary, int activeTimedTraits) {
        if (primary == null) {
            return Component.m_237115_("effect.pointblankevents.combat_trait");
        }
        if (activeTimedTraits > 1) {
            return Component.m_237110_("effect.pointblankevents.combat_trait.aggregate",
                    activeTimedTraits);
        }
        Component name = PBEventCombatTraits.displayName(primary.rule.owner());
        return name != null ? name
                : Component.m_237113_(primary.rule.id().replace('_', ' '));
    }

    /** The player's current HUD entries, or none without player state. */
    @NotNull
    public static List<ActiveTraitEntry> statusEntries(@NotNull Player player) {
        PlayerState state = STATES.get(player.m_20148_());
        return state == null ? List.of() : timedEntries(player, state, player.m_9236_().m_46467_());
    }

    /**
     * One HUD entry per trait, built from armed entries, flashes, shown active rules and owned
     * cooldowns, in that order of precedence.
     */
    @NotNull
    private static List<ActiveTraitEntry> timedEntries(
            @NotNull Player player, @NotNull PlayerState state, long now) {
        Map<ResourceLocation, ActiveTraitEntry> byTrait = new LinkedHashMap<>();
        // Armed entries go in first with put; later sources either merge through preferEntry or
        // only fill gaps.
        for (ActiveTraitEntry entry : state.armedEntries) {
            byTrait.put(entry.traitId(), entry);
        }
        addFlashEntries(state, byTrait, now);
        for (ActiveRule active : state.active.values()) {
            if (!showsOnHud(active.rule)) {
                continue;
            }
            ResourceLocation traitId = ResourceLocation.m_135820_(active.rule.owner());
            if (traitId == null) {
                continue;
            }
            // Cooldown remaining under the active rule's key, 0 when none.
            long cooldown = Math.max(0L, state.cooldowns.getOrDefault(active.key, now) - now);
            ActiveTraitEntry entry = active.expiresAt == Long.MAX_VALUE
                    ? ActiveTraitEntry.indefinite(traitId, active.stacks, active.rule.effect().maxStacks(), cooldown, active.rule.cooldownTicks())
                    : ActiveTraitEntry.running(traitId, active.stacks, active.rule.effect().maxStacks(),
                    Math.max(0L, active.expiresAt - now), active.rule.effect().durationTicks(),
                    cooldown, active.rule.cooldownTicks());
            // The active rule's entry is merged with any entry already present for its trait.
            byTrait.merge(traitId, entry, CombatRuleHandler::preferEntry);
        }
        Iterator<Map.Entry<String, CooldownOwner>> cooling = state.cooldownOwners.entrySet().iterator();
        while (cooling.hasNext()) {
            Map.Entry<String, CooldownOwner> owner = cooling.next();
            // Owners whose cooldown has ended are removed here as well.
            long cooldown = state.cooldowns.getOrDefault(owner.getKey(), Long.MIN_VALUE) - now;
            if (cooldown <= 0L) {
                cooling.remove();
                continue;
            }
            byTrait.putIfAbsent(owner.getValue().traitId(), new ActiveTraitEntry(
                    owner.getValue().traitId(), 0, owner.getValue().maxStacks(), -1L,
                    cooldown, owner.getValue().totalTicks()));
        }
        if (byTrait.isEmpty()) {
            return List.of();
        }
        List<ActiveTraitEntry> entries = new ArrayList<>(byTrait.values());
        // At most 64 entries are returned, in insertion order.
        return entries.size() <= 64
                ? List.copyOf(entries)
                : List.copyOf(entries.subList(0, 64));
    }

    /**
     * Keeps the higher-ranked entry, carrying over the armed flag and a counter from the other.
     */
    @NotNull
    private static ActiveTraitEntry preferEntry(
            @NotNull ActiveTraitEntry existing, @NotNull ActiveTraitEntry candidate) {
        // Ties keep the existing entry.
        ActiveTraitEntry winner = badgeRank(candidate) > badgeRank(existing) ? candidate : existing;
        ActiveTraitEntry other = winner == candidate ? existing : candidate;
        boolean armed = winner.armed() || other.armed();
        // A counter is borrowed only when the winner has none and the other has one.
        boolean takeOtherCounter = winner.counterMax() <= 0 && other.counterMax() > 0;
        if (!takeOtherCounter && armed == winner.armed()) {
            return winner;
        }
        return new ActiveTraitEntry(winner.traitId(), winner.stacks(), winner.maxStacks(),
                winner.remainingTicks(), winner.cooldownTicks(), winner.cooldownTotalTicks(),
                takeOtherCounter ? other.counterValue() : winner.counterValue(),
                takeOtherCounter ? other.counterMax() : winner.counterMax(), winner.indefinite(), armed,
                winner.durationTotalTicks());
    }

    /**
     * Ranks entries with a running timer by remaining ticks, above indefinite ones (-1), above the
     * rest (-2). Example: 30 ticks beat an indefinite entry, which beats an armed entry without a
     * timer.
     */
    private static long badgeRank(@NotNull ActiveTraitEntry entry) {
        return entry.remainingTicks() >= 0L ? entry.remainingTicks()
                : entry.indefinite() ? -1L : -2L;
    }

    /** Armed entries for the held gun: rules that would act on the next shot or right now. */
    public static @NotNull List<ActiveTraitEntry> armedEntries(@NotNull Player player) {
        // Creates the player's state when missing.
        return computeRoundEntries(player, state(player));
    }

    private static @NotNull List<ActiveTraitEntry> computeRoundEntries(@NotNull Player player, @NotNull PlayerState state) {
        Map<ResourceLocation, ActiveTraitEntry> byTrait = new LinkedHashMap<>();
        addRoundEntries(player, state, byTrait);
        return byTrait.isEmpty() ? List.of() : List.copyOf(byTrait.values());
    }

    /**
     * Fills the armed entries for the held gun. A partly used repeat round shows a counter and
     * replaces other entries for its trait; whenSelected rules are always armed; other held rules
     * are armed when their trigger arms, their cooldown is ready, a shot is possible if they need
     * one, and their pre-shot program matches.
     */
    private static void addRoundEntries(@NotNull Player player,
            @NotNull PlayerState state, @NotNull Map<ResourceLocation, ActiveTraitEntry> byTrait) {
        ItemStack gun = player.m_21205_();
        if (!(gun.m_41720_() instanceof GunItem)) {
            return;
        }
        long magazineId = CombatStateService.currentMagazineIfPresent(gun);
        boolean empty = ammo(gun) == 0;
        long now = player.m_9236_().m_46467_();
        // Evaluations are built lazily: one at rest, one for the shot about to be fired.
        PBEventCombatRules.Evaluation resting = null;
        PBEventCombatRules.Evaluation pending = null;
        for (CombatRuleService.BoundRule bound : CombatRuleService.collect(player, gun)) {
            ResourceLocation traitId = ResourceLocation.m_135820_(bound.rule().owner());
            if (traitId == null) {
                continue;
            }
            PBEventCombatRules.RepeatRound repeat = bound.rule().effect().repeatRound();
            if (repeat != null && magazineId > 0L) {
                // Example: 3 uses with 1 used shows a counter of 2 of 3; 0 used or all used adds
                // nothing from this branch.
                int used = (int) CombatStateService.magazineValue(gun, magazineId, "repeat_" + bound.key());
                if (used > 0 && used < repeat.uses()) {
                    byTrait.put(traitId, new ActiveTraitEntry(
                            traitId, 0, 0, -1L, 0L, 0L, repeat.uses() - used, repeat.uses(), false, true, 0L));
                    continue;
                }
            }
            if (bound.rule().whenSelected()) {
                byTrait.putIfAbsent(traitId,
                        new ActiveTraitEntry(traitId, 0, 0, -1L, 0L, 0L, 0, 0, false, true, 0L));
                continue;
            }
            if (!bound.rule().runsWhileHeld()) {
                continue;
            }
            ConditionProgram program = bound.rule().program();
            if (!program.isArmable() || !arms(bound.rule().trigger())
                    || !cooldownReady(state, cooldownKey(gun, bound), now)) {
                continue;
            }
            boolean onAShot = firesOnShot(bound.rule().trigger());
            if (onAShot && empty) {
                continue; // an empty magazine fires no shot
            }
            if (resting == null) {
                resting = context(player, gun, state, -1D, false, false, false, false, -1);
                pending = resting.withShot(pendingShot(gun, magazineId));
            }
            PBEventCombatRules.Evaluation evaluation = onAShot ? pending : resting;
            // Stacks are looked up only when the program tests them.
            if (program.hasStackCondition()) {
                evaluation = evaluation.withStacks(liveStacks(state, gun, bound));
            }
            if (program.matchesPreShot(evaluation, ruleLookup(player, gun, bound, evaluation))) {
                byTrait.putIfAbsent(traitId,
                        new ActiveTraitEntry(traitId, 0, 0, -1L, 0L, 0L, 0, 0, false, true, 0L));
            }
        }
    }

    /** The shot context of the next shot: one past the shots spent, with one round fewer after it. */
    private static PBEventCombatRules.ShotContext pendingShot(@NotNull ItemStack gun, long magazineId) {
        // Example: 10 loaded and 4 shots spent give shot 5 with 10 before and 9 after; with no
        // fire mode, loaded is -1 and so is the after count. The repeat index stays -1.
        int loaded = ammo(gun);
        int spent = (int) CombatStateService.magazineValue(gun, magazineId, "shots");
        return new PBEventCombatRules.ShotContext(
                magazineId, spent + 1, -1, loaded, loaded < 0 ? -1 : Math.max(0, loaded - 1));
    }

    /** The current stack count of the rule's active instance on this gun, without changing it. */
    private static int liveStacks(
            @NotNull PlayerState state,
            @NotNull ItemStack gun,
            @NotNull CombatRuleService.BoundRule bound
    ) {
        ActiveRule active = state.active.get(runtimeKey(gun, bound));
        return active == null ? 0 : active.stacks;
    }

    /**
     * Lifecycle triggers fire on their own transitions and never show as armed; every other
     * trigger may.
     */
    private static boolean arms(@NotNull PBEventCombatRules.Trigger trigger) {
        return switch (trigger) {
            case PASSIVE, CONDITION_ENTER, CONDITION_EXIT -> false;
            default -> true;
        };
    }

    /** Triggers whose payoff belongs to the shot being fired. */
    private static boolean firesOnShot(@NotNull PBEventCombatRules.Trigger trigger) {
        return switch (trigger) {
            case AMMO_CONSUME, HIT, HEADSHOT, TORSOSHOT, LEGSHOT, KILL,
                    PIERCE, WALLBANG, RICOCHET, SHOT_RESOLVED -> true;
            default -> false;
        };
    }

    private static boolean hasTimedActive(@NotNull PlayerState state) {
        for (ActiveRule active : state.active.values()) {
            if (isTimedRule(active.rule)) {
                return true;
            }
        }
        return false;
    }

    /**
     * HUD entry per trait: remainingTicks -1 means no running timer, indefinite marks a rule
     * without expiry, armed one that would act now or on the next shot, and durationTotalTicks the
     * full length of a running timer.
     */
    public record ActiveTraitEntry(
            ResourceLocation traitId,
            int stacks,
            int maxStacks,
            long remainingTicks,
            long cooldownTicks,
            long cooldownTotalTicks,
            // Remaining repeat uses and their total; 0/0 means no counter.
            int counterValue,
            int counterMax,
            boolean indefinite,
            boolean armed,
            long durationTotalTicks) {
        /**
         * Plain entry with no counter and neither indefinite nor armed.
         */
        public ActiveTraitEntry(ResourceLocation traitId, int stacks,
                int maxStacks, long remainingTicks, long cooldownTicks, long cooldownTotalTicks) {
            this(traitId, stacks, maxStacks, remainingTicks, cooldownTicks, cooldownTotalTicks, 0, 0, false, false, 0L);
        }

        public ActiveTraitEntry(ResourceLocation traitId, int stacks,
                int maxStacks, long remainingTicks, long cooldownTicks,
                long cooldownTotalTicks, int counterValue, int counterMax) {
            this(traitId, stacks, maxStacks, remainingTicks, cooldownTicks, cooldownTotalTicks, counterValue, counterMax, false, false, 0L);
        }

        /**
         * Running timer; a negative total duration is stored as 0.
         */
        @NotNull
        public static ActiveTraitEntry running(@NotNull ResourceLocation traitId,
                                               int stacks, int maxStacks, long remainingTicks,
                                               long durationTotalTicks, long cooldownTicks,
                                               long cooldownTotalTicks) {
            return new ActiveTraitEntry(traitId, stacks, maxStacks, remainingTicks,
                    cooldownTicks, cooldownTotalTicks, 0, 0, false, false, Math.max(0L, durationTotalTicks));
        }

        /**
         * Entry for a rule without expiry, so no timer.
         */
        @NotNull
        public static ActiveTraitEntry indefinite(@NotNull ResourceLocation traitId,
                                                  int stacks, int maxStacks, long cooldownTicks,
                                                  long cooldownTotalTicks) {
            return new ActiveTraitEntry(traitId, stacks, maxStacks, -1L, cooldownTicks,
                    cooldownTotalTicks, 0, 0, true, false, 0L);
        }

        /** Whether the entry still has anything to show. */
        public boolean isLive() {
            return indefinite || armed || remainingTicks >= 0L || cooldownTicks > 0L || counterMax > 0;
        }
    }

    /**
     * Per gun, the visual of each channel (texture, overlay, bullet) is chosen independently by
     * priority, then most recent activation, then key.
     */
    private static @NotNull Map<UUID, PBEventCombatRules.VisualEffect> activeVisuals(@NotNull PlayerState state) {
        // Only applied rules tied to a gun with some visual take part. The three channels of one
        // gun may be won by different rules, and each reported priority is that channel's
        // winner's.
        Map<UUID, ActiveRule> textureByGun = new LinkedHashMap<>();
        Map<UUID, ActiveRule> overlayByGun = new LinkedHashMap<>();
        Map<UUID, ActiveRule> bulletByGun = new LinkedHashMap<>();
        for (ActiveRule active : state.active.values()) {
            if (active.applied && active.gunId != null && !active.rule.effect().visuals().isEmpty()) {
                PBEventCombatRules.VisualEffect visual = active.rule.effect().visuals();
                selectVisual(textureByGun, active, visual.texture() != null, VisualChannel.TEXTURE);
                selectVisual(overlayByGun, active, visual.overlay() != null, VisualChannel.OVERLAY);
                selectVisual(bulletByGun, active, visual.bullet() != null, VisualChannel.BULLET);
            }
        }
        if (textureByGun.isEmpty() && overlayByGun.isEmpty() && bulletByGun.isEmpty()) {
            return Map.of();
        }
        Set<UUID> gunIds = new LinkedHashSet<>();
        gunIds.addAll(textureByGun.keySet());
        gunIds.addAll(overlayByGun.keySet());
        gunIds.addAll(bulletByGun.keySet());
        Map<UUID, PBEventCombatRules.VisualEffect> result = new LinkedHashMap<>();
        for (UUID gunId : gunIds) {
            // At most MAX_SYNCED_VISUAL_GUNS guns are reported.
            if (result.size() >= PBEventCombatTraits.MAX_SYNCED_VISUAL_GUNS) {
                break;
            }
            PBEventCombatRules.VisualEffect textureVisual = visual(textureByGun.get(gunId));
            PBEventCombatRules.VisualEffect overlayVisual = visual(overlayByGun.get(gunId));
            PBEventCombatRules.VisualEffect bulletVisual = visual(bulletByGun.get(gunId));
            result.put(gunId, new PBEventCombatRules.VisualEffect(
                    textureVisual == null ? null : textureVisual.texture(),
                    overlayVisual == null ? null : overlayVisual.overlay(),
                    bulletVisual == null ? null : bulletVisual.bullet(),
                    textureVisual == null ? 0 : textureVisual.texturePriority(),
                    overlayVisual == null ? 0 : overlayVisual.overlayPriority(),
                    bulletVisual == null ? 0 : bulletVisual.bulletPriority()));
        }
        return result;
    }

    private static void selectVisual(@NotNull Map<UUID, ActiveRule> selected,
                                     @NotNull ActiveRule candidate, boolean present,
                                     @NotNull VisualChannel channel) {
        if (!present || candidate.gunId == null) {
            return;
        }
        ActiveRule current = selected.get(candidate.gunId);
        if (current == null || preferredVisual(candidate, current, channel)) {
            selected.put(candidate.gunId, candidate);
        }
    }

    /**
     * Ties on priority go to the later activation, then to the greater key by String.compareTo.
     */
    private static boolean preferredVisual(@NotNull ActiveRule candidate, @NotNull ActiveRule current,
                                           @NotNull VisualChannel channel) {
        int priority = channel.priority(candidate.rule.effect().visuals());
        int currentPriority = channel.priority(current.rule.effect().visuals());
        if (priority != currentPriority) {
            return priority > currentPriority;
        }
        if (candidate.activatedAt != current.activatedAt) {
            return candidate.activatedAt > current.activatedAt;
        }
        return candidate.key.compareTo(current.key) > 0;
    }

    private static @Nullable PBEventCombatRules.VisualEffect visual(@Nullable ActiveRule active) {
        return active == null ? null : active.rule.effect().visuals();
    }

    /**
     * Reads one channel's priority from a visual.
     */
    private enum VisualChannel {
        TEXTURE { @Override int priority(@NotNull PBEventCombatRules.VisualEffect visual) { return visual.texturePriority(); } },
        OVERLAY { @Override int priority(@NotNull PBEventCombatRules.VisualEffect visual) { return visual.overlayPriority(); } },
        BULLET { @Override int priority(@NotNull PBEventCombatRules.VisualEffect visual) { return visual.bulletPriority(); } };

        abstract int priority(PBEventCombatRules.VisualEffect visual);
    }

    /**
     * Removes each recorded modifier from its attribute instance when the player still has it,
     * then any sustained mob effects.
     */
    private static void removeModifiers(@NotNull Player player, @NotNull ActiveRule active) {
        for (AppliedModifier modifier : active.modifiers) {
            AttributeInstance instance = player.m_21051_(modifier.attribute);
            if (instance != null) {
                instance.m_22120_(modifier.id);
            }
        }
        active.modifiers.clear();
        if (!active.mobEffects.isEmpty()) {
            removeSustained(player, active);
        }
    }

    /**
     * The bullet tint of the active bullet visual for this gun, else the tint stored on the gun.
     */
    public static @Nullable BulletTint resolveBulletTint(@NotNull Player player, @NotNull ItemStack gun) {
        // Builds all of the state's visuals on each call and keeps only this gun's bullet tint.
        PlayerState state = STATES.get(player.m_20148_());
        UUID gunId = GunItem.getItemStackId(gun);
        if (state != null && gunId != null) {
            PBEventCombatRules.VisualEffect visual = activeVisuals(state).get(gunId);
            if (visual != null && visual.bullet() != null) {
                return visual.bullet();
            }
        }
        return BulletTint.read(gun);
    }

    /**
     * Overload with no capacity fraction.
     */
    public static int restoreAmmo(@NotNull ItemStack gun, int amount, double capacityMultiplier) {
        return restoreAmmo(gun, amount, 0D, capacityMultiplier);
    }

    /**
     * Adds rounds to the gun's magazine and returns the amount actually restored.
     *
     * @param amount             flat rounds
     * @param fraction           share of the magazine capacity added on top of {@code amount}
     * @param capacityMultiplier when {@code > 1}, the magazine may be filled up to this multiple
     *                           of its capacity; otherwise up to its capacity
     */
    public static int restoreAmmo(@NotNull ItemStack gun, int amount, double fraction,
                                  double capacityMultiplier) {
        if (!(gun.m_41720_() instanceof GunItem gunItem)
                || (amount <= 0
                && fraction <= 0D)) {
            return 0;
        }
        FireModeInstance fireMode = GunItem.getFireModeInstance(gun);
        if (fireMode == null) {
            return 0;
        }
        int current = GunItem.getAmmo(gun, fireMode);
        int capacity = gunItem.getMaxAmmoCapacity(gun, fireMode);
        // Example: capacity 30, 10 loaded, amount 2 and fraction 0.25 add ceil(7.5) = 8 for a
        // total of 10, filling to 20 and returning 10. A multiplier of 1.5 raises the ceiling to
        // 45, and a gun already at or above the ceiling gets nothing.
        int share = fraction > 0D
                ? (int) Math.min(Integer.MAX_VALUE, Math.ceil(capacity * fraction))
                : 0;
        int total = amount + share;
        if (total <= 0) {
            return 0;
        }
        int ceiling = capacityMultiplier > 1D
                ? (int) Math.min(Integer.MAX_VALUE, Math.floor(capacity * capacityMultiplier))
                : capacity;
        if (current >= ceiling) {
            return 0;
        }
        int updated = Math.min(ceiling, current + total);
        GunItem.setAmmo(gun, fireMode, updated);
        return Math.max(0, updated - current);
    }

    /**
     * Per-tick movement counters: moving and stationary ticks exclude each other, and airborne
     * ticks count while m_20096_, m_20072_ and m_20159_ are all false. A new held key records the
     * gun as recent, restarts held-since and clears continuous fire.
     */
    private static void updatePlayerState(
            @NotNull Player player,
            @NotNull ItemStack gun,
            @NotNull PlayerState state,
            long now
    ) {
        boolean moving = player.m_20184_().m_165925_() > PBEventsCombatTuning.stationarySpeedThresholdSqr();
        state.movingTicks = moving ? state.movingTicks + 1L : 0L;
        state.stationaryTicks = moving ? 0L : state.stationaryTicks + 1L;
        boolean airborne = !player.m_20096_() && !player.m_20072_() && !player.m_20159_();
        state.airborneTicks = airborne ? state.airborneTicks + 1L : 0L;
        String key = heldKey(gun);
        if (!key.equals(state.heldKey)) {
            markRecentlyHeld(state, gun);
            state.heldKey = key;
            state.heldSinceTick = now;
            state.continuousFireStartTick = -1L;
            state.lastShotTick = -1L;
        }
    }

    /** Moves the newly held gun to the front of the recently held list. */
    private static void markRecentlyHeld(@NotNull PlayerState state, @NotNull ItemStack gun) {
        String identity = stowedKey(gun);
        // Guns without a stack identity are not tracked; the list keeps at most
        // Inventory.m_36059_() identities, the same bound stowedGuns scans.
        if (identity != null) {
            state.recentGuns.remove(identity);
            state.recentGuns.addFirst(identity);
            while (state.recentGuns.size() > Inventory.m_36059_()) {
                state.recentGuns.removeLast();
            }
        }
    }

    /**
     * Player part of every evaluation. Health fractions divide by m_21233_ floored at 1, the
     * effective one adding m_6103_. The ammo fraction uses the magazine size after
     * GunStatModifierService's multiplier and stays -1 without gun, fire mode or positive
     * capacity; 15 of 30 gives 0.5.
     */
    private static @NotNull PBEventCombatRules.PlayerSnapshot playerSnapshot(
            @NotNull Player player,
            @NotNull ItemStack gun,
            @NotNull PlayerState state
    ) {
        long now = player.m_9236_().m_46467_();
        double maximumHealth = Math.max(1D, player.m_21233_());
        double healthFraction = player.m_21223_() / maximumHealth;
        double effectiveHealthFraction = (player.m_21223_() + player.m_6103_()) / maximumHealth;
        boolean moving = player.m_20184_().m_165925_() > PBEventsCombatTuning.stationarySpeedThresholdSqr();
        boolean airborne = !player.m_20096_() && !player.m_20072_() && !player.m_20159_();
        double ammoFraction = -1D;
        boolean fullMagazine = false;
        boolean emptyMagazine = false;
        String fireModeName = null;
        String fireModeType = null;
        if (gun.m_41720_() instanceof GunItem gunItem) {
            FireModeInstance fireMode = GunItem.getFireModeInstance(gun);
            if (fireMode != null) {
                fireModeName = fireMode.getName();
                fireModeType = fireMode.getType() == null ? null : fireMode.getType().name();
                int current = GunItem.getAmmo(gun, fireMode);
                int baseCapacity = gunItem.getMaxAmmoCapacity(gun, fireMode);
                int capacity = GunStatModifierService.applyMagSizeMultiplier(baseCapacity, player, gun);
                if (capacity > 0) {
                    ammoFraction =
                            Math.max(0D, Math.min(1D, (double) current / capacity));
                    fullMagazine = current >= capacity;
                    emptyMagazine = current <= 0;
                }
            }
        }
        EnumMap<PBEventCombatRules.TimerSignal, Long> timers =
                new EnumMap<>(PBEventCombatRules.TimerSignal.class);
        // Timers hold ticks since the last occurrence of each signal, never negative.
        for (PBEventCombatRules.TimerSignal signal : PBEventCombatRules.TimerSignal.values()) {
            Long at = state.lastEvents.get(signal);
            if (at != null) {
                timers.put(signal, Math.max(0L, now - at));
            }
        }
        // Continuous fire counts only while the last shot lies within the grace period.
        long continuousFireTicks = state.lastShotTick >= 0L
                && now - state.lastShotTick <= PBEventsCombatTuning.continuousFireGraceTicks()
                && state.continuousFireStartTick >= 0L
                ? Math.max(0L, now - state.continuousFireStartTick) : 0L;
        return new PBEventCombatRules.PlayerSnapshot(
                true,
                healthFraction,
                effectiveHealthFraction,
                player.m_6047_(),
                player.m_20142_(),
                airborne,
                moving,
                state.movingTicks,
                state.stationaryTicks,
                state.airborneTicks,
                ammoFraction,
                fullMagazine,
                emptyMagazine,
                fireModeName,
                fireModeType,
                Math.max(0L, now - state.heldSinceTick),
                continuousFireTicks,
                stowedTicks(state, gun, now),
                timers,
                nearby(player, state, now),
                world(player, state, now)
        );
    }

    /**
     * World part of every evaluation, cached in the state. Without world rules it is UNKNOWN and
     * the cache is reset. Light, sky, weather, biome and biome tags are read only when some rule
     * uses position; otherwise they stay -1, false, CLEAR, null and empty.
     */
    private static @NotNull PBEventCombatRules.WorldSnapshot world(
            @NotNull Player player,
            @NotNull PlayerState state,
            long now
    ) {
        if (!PBEventCombatRules.hasWorldRules() && !PBEventCombatTraits.hasWorldRules()) {
            state.world = PBEventCombatRules.WorldSnapshot.UNKNOWN;
            state.worldAt = -1L;
            return PBEventCombatRules.WorldSnapshot.UNKNOWN;
        }
        // Reuse the snapshot taken at this tick, position and dimension.
        Level level = player.m_9236_();
        double x = player.m_20185_();
        double y = player.m_20186_();
        double z = player.m_20189_();
        if (state.worldAt == now && now >= 0L
                && state.worldX == x && state.worldY == y && state.worldZ == z
                && level.m_46472_().m_135782_().equals(state.world.dimension())) {
            return state.world;
        }
        boolean positional = PBEventCombatRules.hasWorldPositionRules()
                || PBEventCombatTraits.hasWorldPositionRules();
        ResourceLocation dimension = level.m_46472_().m_135782_();
        int lightLevel = -1;
        boolean skyVisible = false;
        PBEventCombatRules.Weather weather = PBEventCombatRules.Weather.CLEAR;
        ResourceLocation biome = null;
        Set<ResourceLocation> biomeTags = Set.of();
        if (positional) {
            BlockPos pos = player.m_20183_();
            lightLevel = level.m_46803_(pos);
            skyVisible = level.m_45527_(pos);
            boolean raining = level.m_46758_(pos);
            // Thunder needs rain at the position and m_46470_ on the level.
            if (raining) {
                weather = level.m_46470_()
                        ? PBEventCombatRules.Weather.THUNDER
                        : PBEventCombatRules.Weather.RAIN;
            }
            Holder<Biome> holder = level.m_204166_(pos);
            biome = holder.m_203543_().map(ResourceKey::m_135782_).orElse(null);
            Set<ResourceLocation> tags = new HashSet<>();
            holder.m_203616_().forEach(tag -> tags.add(tag.f_203868_()));
            biomeTags = tags;
        }
        PBEventCombatRules.WorldSnapshot snapshot = new PBEventCombatRules.WorldSnapshot(
                true,
                positional,
                y,
                PBEventCombatRules.TimeOfDay.of(level.m_46468_()),
                dimension,
                lightLevel,
                skyVisible,
                weather,
                biome,
                biomeTags
        );
        state.world = snapshot;
        state.worldAt = now;
        state.worldX = x;
        state.worldY = y;
        state.worldZ = z;
        return snapshot;
    }

    /**
     * Ticks since the gun entered the stowed selection; 0 when it is not tracked.
     */
    private static long stowedTicks(
            @NotNull PlayerState state,
            @NotNull ItemStack gun,
            long now
    ) {
        if (state.stowedSince.isEmpty() || !(gun.m_41720_() instanceof GunItem)) {
            return 0L;
        }
        String key = stowedKey(gun);
        Long since = key == null ? null : state.stowedSince.get(key);
        return since == null ? 0L : Math.max(0L, now - since);
    }

    /**
     * Picks up to maxStowedGuns hotbar guns other than the held one; guns without identity are
     * ignored and duplicates keep their first slot. RECENTLY_HELD takes guns in recently-held
     * order, leaving never-held ones out, while other policies take slot order. Example: limit 2,
     * hotbar A, B, C and recent C, A give C and A, or A and B. stowedSince keeps only selected
     * guns with the tick each entered.
     */
    private static @NotNull List<ItemStack> stowedGuns(
            @NotNull Player player,
            @NotNull ItemStack held,
            @NotNull PlayerState state,
            long now
    ) {
        int limit = PBEventsCombatTuning.maxStowedGuns();
        PBEventsConfig.StowedGunPolicy policy = PBEventsCombatTuning.stowedGunPolicy();
        // Without a limit, a policy or stowed rules nothing is tracked and stowed timing resets.
        if (limit <= 0 || policy == PBEventsConfig.StowedGunPolicy.NONE
                || (!PBEventCombatRules.hasStowedRules() && !PBEventCombatTraits.hasStowedRules())) {
            state.stowedSince.clear();
            return List.of();
        }
        String heldIdentity = held.m_41720_() instanceof GunItem ? stowedKey(held) : null;
        Map<String, ItemStack> hotbar = new LinkedHashMap<>();
        List<ItemStack> items = player.m_150109_().f_35974_;
        int slots = Math.min(Inventory.m_36059_(), items.size());
        for (int slot = 0; slot < slots; slot++) {
            ItemStack stack = items.get(slot);
            if (stack.m_41720_() instanceof GunItem) {
                String key = stowedKey(stack);
                if (key != null && !key.equals(heldIdentity)) {
                    hotbar.putIfAbsent(key, stack);
                }
            }
        }
        List<ItemStack> selected = new ArrayList<>(Math.min(limit, hotbar.size()));
        Set<String> selectedKeys = new HashSet<>();
        if (policy == PBEventsConfig.StowedGunPolicy.RECENTLY_HELD) {
            for (String key : state.recentGuns) {
                ItemStack stack = hotbar.get(key);
                if (stack != null && selectedKeys.add(key)) {
                    selected.add(stack);
                    if (selected.size() >= limit) {
                        break;
                    }
                }
            }
        } else {
            for (Map.Entry<String, ItemStack> entry : hotbar.entrySet()) {
                selected.add(entry.getValue());
                selectedKeys.add(entry.getKey());
                if (selected.size() >= limit) {
                    break;
                }
            }
        }
        state.stowedSince.keySet().retainAll(selectedKeys);
        for (String key : selectedKeys) {
            state.stowedSince.putIfAbsent(key, now);
        }
        return selected;
    }

    /**
     * Nearby entities within the largest radius any rule demands. A new scan runs when none
     * exists, the demand grew, the tick went backwards or the scan interval passed; a smaller
     * demand reuses the larger scan. With no demand the cache is cleared.
     */
    private static @NotNull List<PBEventCombatRules.NearbySnapshot> nearby(
            @NotNull Player player,
            @NotNull PlayerState state,
            long now
    ) {
        double radius = Math.max(
                PBEventCombatRules.nearbyRadiusDemand(),
                PBEventCombatTraits.nearbyRadiusDemand()
        );
        if (radius <= 0D) {
            if (state.nearbyScannedAt >= 0L) {
                state.nearby = List.of();
                state.nearbyRadius = 0D;
                state.nearbyScannedAt = -1L;
            }
            return List.of();
        }
        if (state.nearbyScannedAt < 0L
                || radius > state.nearbyRadius
                || now < state.nearbyScannedAt
                || now - state.nearbyScannedAt >= PBEventsCombatTuning.nearbyScanIntervalTicks()) {
            state.nearby = NearbyEntityService.scan(player, radius);
            state.nearbyRadius = radius;
            state.nearbyScannedAt = now;
        }
        return state.nearby;
    }

    /** An evaluation of the player's current state outside a combat event. */
    public static @NotNull PBEventCombatRules.Evaluation currentContext(
            @NotNull Player player,
            @NotNull ItemStack gun
    ) {
        return context(player, gun, state(player), -1D, false, false, false, false, -1);
    }

    /** Fires ABILITY_USE rules with {@code ability} as the ability in use. */
    public static void fireAbilityUse(@NotNull Player player, @NotNull ItemStack gun, @NotNull ResourceLocation ability) {
        PlayerState state = state(player);
        // lastAbility is set only for this trigger, so ability-bound rules in trigger() see it;
        // finally clears it even when a rule throws.
        state.lastAbility = ability;
        try {
            trigger(player, gun, PBEventCombatRules.Trigger.ABILITY_USE,
                    context(player, gun, state, -1D, false, false, false, false, -1), null, null);
        } finally {
            state.lastAbility = null;
        }
    }

    /**
     * Resting evaluation shared by all handlers. Aim ticks count from aimStartTick while aiming,
     * and stationary compares squared speed with the tuning threshold. Ammo before the shot, shot
     * index, repeat index and magazine id stay unset (-1, -1, -1, 0), following
     * resolveAmmoConsumption's argument order. A player snapshot and an event counter with no
     * signals are attached; handlers replace the counter to name their own signals.
     */
    private static @NotNull PBEventCombatRules.Evaluation context(
            @NotNull Player player,
            @NotNull ItemStack gun,
            @NotNull PlayerState state,
            double distance,
            boolean headshot,
            boolean critical,
            boolean hit,
            boolean miss,
            int ammoBeforeReload
    ) {
        long aimTicks = state.aiming
                ? Math.max(0L, player.m_9236_().m_46467_() - state.aimStartTick)
                : 0L;
        boolean stationary = player.m_20184_().m_165925_()
                <= PBEventsCombatTuning.stationarySpeedThresholdSqr();
        return new PBEventCombatRules.Evaluation(
                state.aiming,
                stationary,
                aimTicks,
                ammo(gun),
                -1,
                -1,
                -1,
                0L,
                ammoBeforeReload,
                distance,
                headshot,
                critical,
                hit,
                miss,
                0
        ).withPlayer(playerSnapshot(player, gun, state))
                .withEventContext(
                        eventCounter(state, gun, player.m_9236_().m_46467_()),
                        Set.of()
                );
    }

    /**
     * Stores a continuation for the follow-up hit only when it is a living entity, keyed by its
     * UUID and the correlation id. Expired entries are purged first, then the oldest are evicted
     * until fewer than MAX_PENDING_CONTINUATIONS remain.
     */
    private static void expectContinuation(
            @NotNull PlayerState state,
            @NotNull HitResult followUp,
            int correlationId,
            long now,
            @NotNull PBEventCombatRules.ContinuationSnapshot snapshot
    ) {
        if (!(followUp instanceof EntityHitResult entityHit)
                || !(entityHit.m_82443_() instanceof LivingEntity living)) {
            return;
        }
        // The LinkedHashMap keeps insertion order, so its first key is the oldest entry.
        state.pendingContinuations.entrySet().removeIf(entry -> entry.getValue().expiresAt() < now);
        while (state.pendingContinuations.size() >= MAX_PENDING_CONTINUATIONS) {
            Iterator<String> oldest = state.pendingContinuations.keySet().iterator();
            oldest.next();
            oldest.remove();
        }
        state.pendingContinuations.put(
                continuationKey(living.m_20148_(), correlationId),
                new PendingContinuation(snapshot, now + CONTINUATION_LIFETIME_TICKS)
        );
    }

    /**
     * Takes the continuation once; a missing or expired one yields none.
     */
    private static @NotNull PBEventCombatRules.ContinuationSnapshot claimContinuation(
            @NotNull PlayerState state,
            @NotNull UUID target,
            int correlationId,
            long now
    ) {
        PendingContinuation pending = state.pendingContinuations.remove(continuationKey(target, correlationId));
        return pending == null || pending.expiresAt() < now
                ? PBEventCombatRules.ContinuationSnapshot.none()
                : pending.snapshot();
    }

    /**
     * A target UUID and correlation 7 give "<uuid>|7".
     */
    private static @NotNull String continuationKey(@NotNull UUID target, int correlationId) {
        return target + "|" + correlationId;
    }

    /**
     * Records a signal: its last tick, the player's rolling history and, for a non-empty gun, the
     * gun's history under its history key, with a touch time used by pruning.
     */
    private static void mark(
            @NotNull PlayerState state,
            @Nullable ItemStack gun,
            @NotNull PBEventCombatRules.TimerSignal signal,
            long now
    ) {
        state.lastEvents.put(signal, now);
        appendEvent(state.playerHistory, signal, now);
        if (gun != null && !gun.m_41619_()) {
            String weaponKey = eventHistoryKey(gun);
            EnumMap<PBEventCombatRules.TimerSignal, RollingEventCounter> history = state.weaponHistory
                    .computeIfAbsent(weaponKey,
                            ignored -> new EnumMap<>(PBEventCombatRules.TimerSignal.class));
            appendEvent(history, signal, now);
            state.weaponHistoryTouched.put(weaponKey, now);
        }
    }

    private static void markTarget(
            @NotNull Player player,
            @NotNull PlayerState state,
            @Nullable ItemStack gun,
            @NotNull PBEventCombatRules.TimerSignal signal,
            long now,
            @NotNull UUID targetId
    ) {
        mark(state, gun, signal, now);
        appendTargetEvent(player, state, gun, signal, now, targetId);
    }

    /** Records a timer event for the player (and the gun, when given) on the server. */
    public static void recordEvent(
            @NotNull Player player,
            @Nullable ItemStack gun,
            @NotNull PBEventCombatRules.TimerSignal signal
    ) {
        if (!player.m_9236_().f_46443_) {
            mark(state(player), gun, signal, player.m_9236_().m_46467_());
        }
    }

    /** Records a timer event together with the target it concerned. */
    public static void recordEvent(
            @NotNull Player player,
            @Nullable ItemStack gun,
            @NotNull PBEventCombatRules.TimerSignal signal,
            @NotNull UUID targetId
    ) {
        if (!player.m_9236_().f_46443_) {
            markTarget(player, state(player), gun, signal, player.m_9236_().m_46467_(), targetId);
        }
    }

    private static void appendEvent(
            @NotNull EnumMap<PBEventCombatRules.TimerSignal, RollingEventCounter> history,
            @NotNull PBEventCombatRules.TimerSignal signal,
            long now
    ) {
        history.computeIfAbsent(signal, ignored -> new RollingEventCounter()).add(now);
    }

    /**
     * Feeds target-window counters. PLAYER-scope specs from the held gun and the event gun join
     * playerTargetSpecs, which only grows, and every remembered spec for this signal counts the
     * target. WEAPON-scope specs of the event gun count under its history key.
     */
    private static void appendTargetEvent(
            @NotNull Player player,
            @NotNull PlayerState state,
            @Nullable ItemStack gun,
            @NotNull PBEventCombatRules.TimerSignal signal,
            long now,
            @NotNull UUID targetId
    ) {
        List<PBEventCombatRules.TargetWindowSpec> active = gun == null || gun.m_41619_()
                ? List.of()
                : CombatRuleService.activeTargetWindowSpecs(player, gun, signal);
        ItemStack heldGun = player.m_21205_();
        List<PBEventCombatRules.TargetWindowSpec> heldActive = heldGun.m_41619_() || heldGun == gun
                ? active : CombatRuleService.activeTargetWindowSpecs(player, heldGun, signal);
        for (PBEventCombatRules.TargetWindowSpec spec : heldActive) {
            if (spec.scope() == PBEventCombatRules.EventScope.PLAYER) {
                state.playerTargetSpecs.add(spec);
            }
        }
        for (PBEventCombatRules.TargetWindowSpec spec : active) {
            if (spec.scope() == PBEventCombatRules.EventScope.PLAYER) {
                state.playerTargetSpecs.add(spec);
            }
        }
        for (PBEventCombatRules.TargetWindowSpec spec : state.playerTargetSpecs) {
            if (spec.event() == signal) {
                state.playerTargetHistory
                        .computeIfAbsent(spec, key -> new TargetEventWindowCounter(key.withinTicks()))
                        .add(now, targetId);
            }
        }
        if (gun == null || gun.m_41619_()) {
            return;
        }
        String weaponKey = eventHistoryKey(gun);
        for (PBEventCombatRules.TargetWindowSpec spec : active) {
            if (spec.scope() == PBEventCombatRules.EventScope.WEAPON) {
                state.weaponTargetHistory
                        .computeIfAbsent(weaponKey, ignored -> new HashMap<>())
                        .computeIfAbsent(spec, key -> new TargetEventWindowCounter(key.withinTicks()))
                        .add(now, targetId);
            }
        }
    }

    /**
     * A view over the state's histories at a fixed now: counts and target metrics are read when
     * rules ask, and missing histories give zeros.
     */
    private static @NotNull PBEventCombatRules.EventCounter eventCounter(
            @NotNull PlayerState state, @NotNull ItemStack gun, long now
    ) {
        String weaponKey = eventHistoryKey(gun);
        return new PBEventCombatRules.EventCounter() {
            @Override
            public int count(
                    @NotNull PBEventCombatRules.TimerSignal signal,
                    @NotNull PBEventCombatRules.EventScope scope,
                    int withinTicks
            ) {
                EnumMap<PBEventCombatRules.TimerSignal, RollingEventCounter> history = scope
                        == PBEventCombatRules.EventScope.PLAYER
                        ? state.playerHistory : state.weaponHistory.get(weaponKey);
                if (history == null) {
                    return 0;
                }
                RollingEventCounter counter = history.get(signal);
                return counter == null ? 0 : counter.count(now, withinTicks);
            }

            @Override
            public @NotNull PBEventCombatRules.TargetWindowMetrics targetMetrics(
                    @NotNull PBEventCombatRules.TargetWindowSpec spec,
                    @Nullable UUID currentTarget
            ) {
                Map<PBEventCombatRules.TargetWindowSpec, TargetEventWindowCounter> history = spec.scope()
                        == PBEventCombatRules.EventScope.PLAYER
                        ? state.playerTargetHistory
                        : state.weaponTargetHistory.get(weaponKey);
                if (history == null) {
                    return new PBEventCombatRules.TargetWindowMetrics(0, 0, 0);
                }
                TargetEventWindowCounter counter = history.get(spec);
                return counter == null
                        ? new PBEventCombatRules.TargetWindowMetrics(0, 0, 0)
                        : counter.metrics(now, currentTarget);
            }
        };
    }

    /**
     * Gives the gun a random UUID under EVENT_HISTORY_ID the first time and returns it as a
     * string; it is written into the stack's tag from m_41784_, so the id travels with the stack.
     */
    private static @NotNull String eventHistoryKey(@NotNull ItemStack gun) {
        CompoundTag tag = gun.m_41784_();
        if (!tag.m_128403_(EVENT_HISTORY_ID)) {
            tag.m_128362_(EVENT_HISTORY_ID, UUID.randomUUID());
        }
        return tag.m_128342_(EVENT_HISTORY_ID).toString();
    }

    /**
     * Target facts for conditions: health fraction (0 when the maximum is not positive), armor
     * when any m_6168_ slot is non-empty, aggressive when a mob has any m_5448_ target and
     * targetingShooter when that target is the shooter, plus effect ids and their tags from the
     * Forge registry.
     */
    private static @NotNull PBEventCombatRules.TargetSnapshot targetSnapshot(
            @NotNull LivingEntity target, @NotNull Player shooter
    ) {
        Set<ResourceLocation> effects = new HashSet<>();
        Set<ResourceLocation> effectTags = new HashSet<>();
        for (MobEffectInstance instance : target.m_21220_()) {
            MobEffect effect = instance.m_19544_();
            ResourceLocation effectId = ForgeRegistries.MOB_EFFECTS.getKey(effect);
            if (effectId != null) {
                effects.add(effectId);
            }
            ITagManager<MobEffect> tags =
                    ForgeRegistries.MOB_EFFECTS.tags();
            if (tags != null) {
                tags.getReverseTag(effect).ifPresent(reverse ->
                        reverse.getTagKeys().forEach(tag -> effectTags.add(tag.f_203868_())));
            }
        }
        boolean wearingArmor = false;
        for (ItemStack armor : target.m_6168_()) {
            if (!armor.m_41619_()) {
                wearingArmor = true;
                break;
            }
        }
        boolean aggressive = target instanceof Mob aggressiveMob
                && aggressiveMob.m_5448_() != null;
        boolean targetingShooter = target instanceof Mob targetingMob
                && targetingMob.m_5448_() == shooter;
        return new PBEventCombatRules.TargetSnapshot(
                true,
                target.m_6095_(),
                target.m_21233_() <= 0F ? 0D : target.m_21223_() / target.m_21233_(),
                target.m_21230_(),
                wearingArmor,
                target.m_6060_(),
                target.m_146890_(),
                target.m_20070_(),
                !target.m_20096_() && !target.m_20072_() && !target.m_20159_(),
                target.m_21254_(),
                aggressive,
                targetingShooter,
                effects,
                effectTags,
                target.m_20148_(),
                geometrySnapshot(target, shooter)
        );
    }

    /**
     * The facing angle is the unsigned horizontal angle in degrees between the target's body yaw
     * and the direction to the shooter; -1 when the two are horizontally on top of each other.
     */
    private static @NotNull PBEventCombatRules.GeometrySnapshot geometrySnapshot(
            @NotNull LivingEntity target, @NotNull Player shooter
    ) {
        double toShooterX = shooter.m_20185_() - target.m_20185_();
        double toShooterZ = shooter.m_20189_() - target.m_20189_();
        double horizontal = Math.sqrt(toShooterX * toShooterX + toShooterZ * toShooterZ);
        double facingAngle = -1D;
        // Below 0.0001 horizontal distance the angle stays -1. Otherwise the facing direction
        // (-sin yaw, cos yaw) is dotted with the unit vector to the shooter and clamped before
        // acos: 0 degrees with the shooter straight ahead, 180 straight behind.
        if (horizontal >= 0.0001D) {
            double yaw = Math.toRadians(target.f_20883_);
            double dot = (-Math.sin(yaw) * toShooterX + Math.cos(yaw) * toShooterZ) / horizontal;
            facingAngle = Math.toDegrees(Math.acos(Math.max(-1D, Math.min(1D, dot))));
        }
        // Height difference is shooter minus target; speed uses only the horizontal motion
        // components.
        Vec3 motion = target.m_20184_();
        return new PBEventCombatRules.GeometrySnapshot(
                true,
                facingAngle,
                shooter.m_20186_() - target.m_20186_(),
                Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_));
    }

    private static @Nullable LivingEntity livingTarget(@NotNull HitResult hit) {
        return hit instanceof EntityHitResult entityHit
                && entityHit.m_82443_() instanceof LivingEntity living ? living : null;
    }

    /**
     * Without block rules the snapshot holds only the hit type and penetration distance; otherwise
     * it adds the block id and its tags.
     */
    private static @NotNull PBEventCombatRules.ContinuationSnapshot penetratedBlock(
            @NotNull Player player, @NotNull BlockHitResult hit, double penetrationDistance
    ) {
        if (!PBEventCombatRules.hasPenetratedBlockRules()
                && !PBEventCombatTraits.hasPenetratedBlockRules()) {
            return new PBEventCombatRules.ContinuationSnapshot(
                    null, PBEventCombatRules.OriginalHitType.BLOCK, penetrationDistance);
        }
        BlockState state = player.m_9236_().m_8055_(hit.m_82425_());
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        return new PBEventCombatRules.ContinuationSnapshot(
                null,
                PBEventCombatRules.OriginalHitType.BLOCK,
                penetrationDistance,
                id,
                state.m_204343_().map(TagKey::f_203868_).collect(Collectors.toUnmodifiableSet())
        );
    }

    private static @NotNull PBEventCombatRules.OriginalHitType originalHitType(@NotNull HitResult hit) {
        return switch (hit.m_6662_()) {
            case BLOCK -> PBEventCombatRules.OriginalHitType.BLOCK;
            case ENTITY -> PBEventCombatRules.OriginalHitType.ENTITY;
            case MISS -> PBEventCombatRules.OriginalHitType.MISS;
        };
    }

    /**
     * Distance from the player's m_146892_ point to the hit location.
     */
    private static double distanceFromPlayer(@NotNull Player player, @NotNull HitResult hit) {
        return player.m_146892_().m_82554_(hit.m_82450_());
    }

    /**
     * The stack id when present, else the item's string form, so unidentified stacks of one item
     * share a key.
     */
    private static @NotNull String heldKey(@NotNull ItemStack gun) {
        UUID gunId = GunItem.getItemStackId(gun);
        return gunId == null ? gun.m_41720_().toString() : gunId.toString();
    }

    /**
     * null for guns without identity; such guns never count as stowed.
     */
    private static @Nullable String stowedKey(@NotNull ItemStack gun) {
        UUID gunId = CombatStateService.stackIdentity(gun);
        return gunId == null ? null : gunId.toString();
    }

    /**
     * Gives a rule's condition program access to variables and resources. Programs using neither
     * get NONE; resource-only ones skip host and magazine lookups and read 0 for any variable;
     * otherwise variables come from the state host, with the evaluation's magazine id or, when not
     * positive, the live gun's current one.
     */
    private static ConditionProgram.RuleLookup ruleLookup(@NotNull Player player, @NotNull ItemStack gun,
            @NotNull CombatRuleService.BoundRule bound, @NotNull PBEventCombatRules.Evaluation evaluation) {
        ConditionProgram program = bound.rule().program();
        boolean usesVariables = program.usesVariables();
        boolean usesResources = program.usesResources();
        if (!usesVariables && !usesResources) {
            return ConditionProgram.RuleLookup.NONE;
        }
        if (!usesVariables) {
            // Resources only: no state host or magazine lookup is needed.
            return new ConditionProgram.RuleLookup() {
                @Override
                public double variable(@NotNull PBEventCombatRules.VariableRef ref) {
                    return 0;
                }
                @Override
                public double resource(int index) {
                    return ResourcePoolService.value(player, gun, index);
                }
            };
        }
        ItemStack liveGun = CombatStateService.liveGun(player, gun);
        ItemStack host = CombatStateService.stateHost(player, liveGun, bound);
        long magazineId = evaluation.magazineId() > 0L
                ? evaluation.magazineId()
                : CombatStateService.currentMagazineIfPresent(liveGun);
        String owner = bound.rule().owner();
        return new ConditionProgram.RuleLookup() {
            @Override
            public double variable(@NotNull PBEventCombatRules.VariableRef ref) {
                return CombatStateService.variableValue(host, liveGun, magazineId, owner, ref);
            }
            @Override
            public double resource(int index) {
                return ResourcePoolService.value(player, liveGun, index);
            }
        };
    }

    /**
     * Rolls the rule's chance, resolved against the player's m_21133_ of Attributes.f_22286_;
     * always, 0 or less and 1 or more need no roll. AMMO_CONSUME rolls use a RandomSource seeded
     * by XOR of the gun id hash, magazine id, shot index shifted 32 bits and rule key hash; other
     * triggers use the player's random. A resolved 0.3 passes when the draw is below 0.3.
     */
    private static boolean chancePass(
            @NotNull Player player,
            @NotNull ItemStack gun,
            @NotNull CombatRuleService.BoundRule bound,
            @NotNull PBEventCombatRules.Evaluation evaluation
    ) {
        PBEventCombatRules.ChanceGate chance = bound.rule().chance();
        if (chance.isAlways()) {
            return true;
        }
        double resolved = chance.resolve(
                player.m_21133_(Attributes.f_22286_));
        if (resolved <= 0D) {
            return false;
        }
        if (resolved >= 1D) {
            return true;
        }
        // Ammo-consumption rolls are seeded per gun, magazine and shot so they are repeatable.
        if (bound.rule().trigger() == PBEventCombatRules.Trigger.AMMO_CONSUME) {
            UUID gunId = GunItem.getItemStackId(gun);
            long seed = (gunId == null ? gun.m_41720_().toString().hashCode() : gunId.hashCode())
                    ^ evaluation.magazineId()
                    ^ ((long) evaluation.shotIndex() << 32)
                    ^ bound.key().hashCode();
            return RandomSource.m_216335_(seed).m_188500_() < resolved;
        }
        return player.m_217043_().m_188500_() < resolved;
    }

    /**
     * Prefers the projectile behind the source when it carries a positive magazine id; otherwise
     * the tracker's current context, which resolveAmmoConsumption records.
     */
    private static @Nullable PBEventCombatRules.ShotContext shotContext(@NotNull DamageSource source) {
        Entity direct = source.m_7640_();
        if (direct instanceof GunProjectileContext projectile
                && projectile.pointblankevents$getMagazineId() > 0L) {
            return new PBEventCombatRules.ShotContext(
                    projectile.pointblankevents$getMagazineId(),
                    projectile.pointblankevents$getShotIndex(),
                    projectile.pointblankevents$getRepeatIndex(),
                    projectile.pointblankevents$getAmmoBeforeShot(),
                    projectile.pointblankevents$getAmmoAfterShot()
            );
        }
        return GunShotContextTracker.currentShotContext();
    }

    /**
     * Adds to the shot's magazine counters on the live gun: hits, damage (negative counted as 0),
     * headshots and critical hits; without a shot context nothing is counted.
     */
    private static void recordMagazineHit(
            @NotNull Player player,
            @NotNull ItemStack gun,
            @Nullable PBEventCombatRules.ShotContext shot,
            boolean headshot,
            boolean critical,
            float damage
    ) {
        if (shot == null) {
            return;
        }
        ItemStack liveGun = CombatStateService.liveGun(player, gun);
        CombatStateService.incrementMagazine(liveGun, shot.magazineId(), "hits", 1D);
        CombatStateService.incrementMagazine(liveGun, shot.magazineId(), "damage", Math.max(0D, damage));
        if (headshot) {
            CombatStateService.incrementMagazine(liveGun, shot.magazineId(), "headshots", 1D);
        }
        if (critical) {
            CombatStateService.incrementMagazine(liveGun, shot.magazineId(), "critical_hits", 1D);
        }
    }

    /**
     * Counts a kill on the shot's magazine; without a shot context nothing is counted.
     */
    private static void recordMagazineKill(
            @NotNull Player player,
            @NotNull ItemStack gun,
            @Nullable PBEventCombatRules.ShotContext shot
    ) {
        if (shot == null) {
            return;
        }
        ItemStack liveGun = CombatStateService.liveGun(player, gun);
        CombatStateService.incrementMagazine(liveGun, shot.magazineId(), "kills", 1D);
    }

    /**
     * Loaded rounds of the current fire mode, or -1 when the stack is no gun or has no fire mode.
     */
    private static int ammo(@NotNull ItemStack gun) {
        if (!(gun.m_41720_() instanceof GunItem)) {
            return -1;
        }
        FireModeInstance fireMode = GunItem.getFireModeInstance(gun);
        return fireMode == null ? -1 : GunItem.getAmmo(gun, fireMode);
    }

    /**
     * True when rounds went up or either count is unknown. Example: 5 before and 12 after count as
     * loaded; 5 and 5 do not.
     */
    private static boolean loadedRounds(@NotNull ItemStack gun, int ammoBeforeReload) {
        int ammoAfterReload = ammo(gun);
        return ammoBeforeReload < 0
                || ammoAfterReload < 0
                || ammoAfterReload > ammoBeforeReload;
    }

    /**
     * "<gun id or item>|<bound key>": one key per rule per gun, used for active rules, lifecycle
     * matches and ungrouped cooldowns.
     */
    private static @NotNull String runtimeKey(@NotNull ItemStack gun, @NotNull CombatRuleService.BoundRule bound) {
        UUID gunId = GunItem.getItemStackId(gun);
        return (gunId == null ? gun.m_41720_().toString() : gunId.toString()) + "|" + bound.key();
    }

    /**
     * The cooldown key: rules of one cooldown group share a key per gun, other rules use their
     * runtime key.
     */
    private static @NotNull String cooldownKey(@NotNull ItemStack gun,
                                               @NotNull CombatRuleService.BoundRule bound) {
        // Grouped rules share "<gun id or item>|group|<group>".
        String group = bound.rule().cooldownGroup();
        if (group == null) {
            return runtimeKey(gun, bound);
        }
        UUID gunId = GunItem.getItemStackId(gun);
        return (gunId == null ? gun.m_41720_().toString() : gunId.toString()) + "|group|" + group;
    }

    /**
     * Returns the player's state, creating it when missing; a state from another generation is
     * cleared, its modifiers removed, and replaced.
     */
    private static @NotNull PlayerState state(@NotNull Player player) {
        long generation = PBEventCombatTraits.generation();
        PlayerState state = STATES.get(player.m_20148_());
        if (state != null && state.generation != generation) {
            clear(player, state);
            STATES.remove(player.m_20148_());
            state = null;
        }
        if (state == null) {
            state = new PlayerState(generation);
            STATES.put(player.m_20148_(), state);
        }
        return state;
    }

    /**
     * A continuation waiting for its follow-up hit, with the tick after which it no longer counts.
     */
    private record PendingContinuation(
            @NotNull PBEventCombatRules.ContinuationSnapshot snapshot,
            long expiresAt
    ) {}

    /**
     * Everything tracked per player between events and ticks; context() and playerSnapshot() read
     * most of it.
     */
    private static final class PlayerState {
        /**
         * Rule generation at creation; a mismatch causes a full reset.
         */
        private final long generation;
        /** The ability whose use is being resolved; null otherwise. */
        @Nullable
        private ResourceLocation lastAbility;
        private boolean aiming;
        /**
         * Tick at which aiming began; only read while aiming is true.
         */
        private long aimStartTick;
        /**
         * Ammo seen by the last reload pre event, -1 when none is waiting.
         */
        private int ammoBeforeReload = -1;
        /**
         * heldKey of the gun last seen in hand; null without a gun.
         */
        private @Nullable String heldKey;
        /** The held gun key last sent with the runtime status. */
        private @Nullable String runtimeGunKey;
        /**
         * Set when a payoff mutated variables; tickPlayer resends runtime status and clears it.
         */
        private boolean runtimeDirty;
        /**
         * Tick the current gun was drawn or first seen in hand.
         */
        private long heldSinceTick;
        /**
         * Consecutive ticks moving, stationary and airborne, each reset to 0 when its state ends.
         */
        private long movingTicks;
        private long stationaryTicks;
        private long airborneTicks;
        /**
         * Start of the current burst, -1 when none; with lastShotTick it yields continuous fire
         * ticks.
         */
        private long continuousFireStartTick = -1L;
        private long lastShotTick = -1L;
        /**
         * Recently held gun identities, newest first.
         */
        private final LinkedList<String> recentGuns = new LinkedList<>();
        /**
         * Stowed gun identity to the tick it entered the selection.
         */
        private final Map<String, Long> stowedSince = new HashMap<>();
        /**
         * Cached nearby scan with its radius and tick, the tick -1 when never scanned.
         */
        private List<PBEventCombatRules.NearbySnapshot> nearby = List.of();
        private double nearbyRadius;
        private long nearbyScannedAt = -1L;
        /**
         * Cached world snapshot with its tick (-1 when none) and the coordinates below.
         */
        private PBEventCombatRules.WorldSnapshot world = PBEventCombatRules.WorldSnapshot.UNKNOWN;
        private long worldAt = -1L;
        /**
         * Continuations keyed by target UUID and correlation id, oldest first.
         */
        private final LinkedHashMap<String, PendingContinuation> pendingContinuations =
                new LinkedHashMap<>();
        private double worldX;
        private double worldY;
        private double worldZ;
        @Nullable
        private PendingReload pendingReload;
        /** Whether the client reports a reload in progress. */
        private boolean clientReloading;
        /** True while incoming damage is being dispatched; guards against re-entrant dispatch. */
        private boolean resolvingIncoming;
        /**
         * Last tick each timer signal fired.
         */
        private final EnumMap<PBEventCombatRules.TimerSignal, Long> lastEvents =
                new EnumMap<>(PBEventCombatRules.TimerSignal.class);
        /**
         * Rolling counts per signal for the player; weaponHistory holds the same per gun history
         * key.
         */
        private final EnumMap<PBEventCombatRules.TimerSignal, RollingEventCounter> playerHistory =
                new EnumMap<>(PBEventCombatRules.TimerSignal.class);
        private final Map<String, EnumMap<PBEventCombatRules.TimerSignal, RollingEventCounter>>
                weaponHistory = new HashMap<>();
        /**
         * Last tick each weapon history was written, read by pruning.
         */
        private final Map<String, Long> weaponHistoryTouched = new HashMap<>();
        /**
         * Target-window counters per spec for the player; weaponTargetHistory holds the same per
         * gun history key.
         */
        private final Map<PBEventCombatRules.TargetWindowSpec, TargetEventWindowCounter>
                playerTargetHistory = new HashMap<>();
        /**
         * Player-scope target-window specs seen so far; once added they keep counting.
         */
        private final Set<PBEventCombatRules.TargetWindowSpec> playerTargetSpecs = new HashSet<>();
        private final Map<String, Map<PBEventCombatRules.TargetWindowSpec, TargetEventWindowCounter>>
                weaponTargetHistory = new HashMap<>();
        /**
         * Last base-program result per lifecycle runtime key, used for edge detection.
         */
        private final Map<String, Boolean> lifecycleMatches = new HashMap<>();
        /**
         * Cooldown key to the tick the cooldown ends.
         */
        private final Map<String, Long> cooldowns = new HashMap<>();
        /** Owners of displayed cooldowns, keyed by cooldown key. */
        private final Map<String, CooldownOwner> cooldownOwners = new HashMap<>();
        /**
         * Active rules by runtime key.
         */
        private final Map<String, ActiveRule> active = new HashMap<>();
        /** Trait id to the game tick its activation flash ends. */
        private final Map<ResourceLocation, Long> flashUntil = new HashMap<>();
        /** Armed entries computed on the last tick. */
        private List<ActiveTraitEntry> armedEntries = List.of();

        private PlayerState(long generation) {
            this.generation = generation;
        }
    }

    /**
     * Damage figures of one hit between the hurt and final-damage stages. matches needs the same
     * DamageSource object and the same tick, so another hit in that tick with a different source
     * does not match.
     */
    private record PendingDamage(
            DamageSource source,
            long gameTick,
            double rawDamage,
            double preMitigationDamage,
            double distance,
            boolean critical,
            @Nullable HitRegion hitRegion,
            @Nullable PBEventCombatRules.ShotContext shot,
            double traitMultiplier
    ) {
        private boolean matches(@NotNull DamageSource other, long tick) {
            return source == other && gameTick == tick;
        }

        /**
         * Negative amounts are stored as 0.
         */
        private @NotNull PendingDamage withPreMitigation(double value) {
            return new PendingDamage(source, gameTick, rawDamage, Math.max(0D, value), distance,
                    critical, hitRegion, shot, traitMultiplier);
        }

        private @NotNull PendingDamage withTraitMultiplier(double value) {
            return new PendingDamage(source, gameTick, rawDamage, preMitigationDamage, distance,
                    critical, hitRegion, shot, value);
        }
    }

    /**
     * Snapshot filed at final damage, matched by source object and tick like PendingDamage.
     */
    private record ResolvedDamage(
            DamageSource source,
            long gameTick,
            PBEventCombatRules.DamageSnapshot snapshot
    ) {
        private boolean matches(@NotNull DamageSource other, long tick) {
            return source == other && gameTick == tick;
        }
    }

    /**
     * Runtime entry of a rule that tracks stacks or sustains mob effects.
     */
    private static final class ActiveRule {
        private final PBEventCombatRules.Rule rule;
        /**
         * The runtime key the entry is stored under.
         */
        private final String key;
        /**
         * Stack id of the gun it came from, when that gun had one; visuals and rule breakers
         * filter by it.
         */
        private final @Nullable UUID gunId;
        /** The host rule key when an equipped host authored this effect; null otherwise. */
        private final @Nullable String hostRuleKey;
        /**
         * Current stack count; reaching 0 or less leads to removal.
         */
        private int stacks;
        /** Fractional stack decay carried between ticks. */
        private double decayCarry;
        /**
         * Tick from which the decay delay counts.
         */
        private long drainFrom;
        /**
         * Activation tick; picks the primary timed rule and breaks visual ties.
         */
        private long activatedAt;
        /**
         * Long.MAX_VALUE means the entry never expires.
         */
        private long expiresAt;
        /**
         * Whether modifiers are currently written; false between advance and applyActiveEffects,
         * and capped groups and visuals skip unapplied entries.
         */
        private boolean applied;
        /**
         * Modifiers written to the player, removed again by removeModifiers.
         */
        private final List<AppliedModifier> modifiers = new ArrayList<>();
        /** Mob effects kept alive while this rule is active. */
        private final List<SustainedMobEffect> mobEffects = new ArrayList<>();

        private ActiveRule(
                PBEventCombatRules.Rule rule, String key, @Nullable UUID gunId,
                @Nullable String hostRuleKey
        ) {
            this.rule = rule;
            this.key = key;
            this.gunId = gunId;
            this.hostRuleKey = hostRuleKey;
        }
    }

    /**
     * Result of advance: the entry, its new stack count and whether the count rose.
     */
    private record StackAdvance(
            ActiveRule active, int stacks, boolean increased
    ) {}

    /**
     * Attribute and modifier id needed to remove a written modifier.
     */
    private record AppliedModifier(
            Attribute attribute,
            UUID id
    ) {}

    /** A granted mob effect's values, enough to re-apply it and to recognize it later. */
    private record SustainedMobEffect(
            MobEffect effect,
            int amplifier,
            int durationTicks,
            boolean ambient,
            boolean particles,
            boolean icon
    ) {}
}
