package org.bridatro.pointblankevents.handler;

import com.mojang.logging.LogUtils;
import com.vicmatskiv.pointblank.item.GunItem;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LootingLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.api.HitRegion;
import org.bridatro.pointblankevents.events.GunAmmoConsumeEvent;
import org.bridatro.pointblankevents.events.GunHitEvent;
import org.bridatro.pointblankevents.events.GunKillEvent;
import org.bridatro.pointblankevents.events.shooter.GunShooterHitEvent;
import org.bridatro.pointblankevents.register.PBEventSounds;
import org.bridatro.pointblankevents.service.GunDamageService;
import org.bridatro.pointblankevents.service.GunMechanicBlacklist;
import org.bridatro.pointblankevents.service.GunShotContextTracker;
import org.bridatro.pointblankevents.service.RuleBreakerService;
import org.bridatro.pointblankevents.service.ShootableProjectileService;
import org.slf4j.Logger;

/**
 * Forge event handler that centralizes all gun-damage logic.
 *
 * <h3>Responsibilities</h3>
 * <ul>
 *   <li>Intercepts {@link LivingHurtEvent} to detect gun-caused damage and fires
 *       {@link GunHitEvent} / {@link GunShooterHitEvent}.</li>
 *   <li>Applies pre-armor penetration reduction via {@link GunDamageService}.</li>
 *   <li>Fires {@link GunKillEvent} on target death.</li>
 *   <li>Applies gun-specific i-frame pierce via
 *       {@link RuleBreakerService#shouldPierceIFrames}.</li>
 * </ul>
 *
 * <h3>Event priorities</h3>
 * <pre>
 * LivingAttackEvent  HIGHEST  — clear i-frames for piercing guns
 * LivingHurtEvent    NORMAL   — main gun-damage pipeline
 * LivingDamageEvent  LOWEST   — final damage adjustment and pending hit-region effects
 * LivingDeathEvent   NORMAL   — fire GunKillEvent
 * LivingHealEvent    LOWEST   — let the held gun convert overheal
 * GunHitEvent        LOWEST   — apply lifesteal
 * LootingLevelEvent  NORMAL   — add the gun's looting bonus
 * </pre>
 */
@Mod.EventBusSubscriber(modid = "pointblankevents")
public enum GunDamageHandler {
    /**
     * Enum with no constants, so it can never be instantiated; it only holds static subscribers.
     */
    ;

    private static final Logger LOGGER = LogUtils.getLogger();

    // ── Main gun-damage pipeline ──────────────────────────────────────────────

    /**
     * Core gun-damage handler, registered with default priority.
     *
     * <p>Processing steps for player shooters:</p>
     * <ol>
     *   <li>Resolve shooter, gun, hit position and hit region.</li>
     *   <li>Apply stored damage, bullet and headshot multipliers.</li>
     *   <li>Roll crit chance and apply crit multiplier if triggered.</li>
     *   <li>Apply ricochet, hit-region and resistance modifiers.</li>
     *   <li>Fire {@link GunHitEvent} then {@link GunShooterHitEvent}.</li>
     *   <li>Apply pre-armor penetration reduction.</li>
     *   <li>Write the final amount back to the event.</li>
     * </ol>
     *
     * <p>Non-player shooters skip all policy processing and only fire
     * {@link GunShooterHitEvent} with the unmodified damage.</p>
     *
     * @param event the Forge damage event; {@code setAmount} is called with the final value
     */
    @SubscribeEvent
    public static void onGunDamage(final @NotNull LivingHurtEvent event) {
        // A grenade detonated by a shot carries its blast-damage bonus (1 for anything else).
        if (event.getSource().m_7640_() != null) event.setAmount(event.getAmount() * ShootableProjectileService.damageMultiplier(event.getSource().m_7640_()));
        // Secondary damage returns here, after the blast multiplier above is already applied, so
        // it never reaches the hit events or the modifiers below.
        if (RuleBreakerService.isSecondaryDamage()) return;
        final DamageSource source = event.getSource();
        final LivingEntity target = event.getEntity();
        final LivingEntity shooter = GunDamageService.resolveShooter(source);
        // With no resolvable shooter or gun, this is not gun damage, and the amount keeps only the
        // blast multiplier.
        if (shooter == null) return;

        final ItemStack gunUsed = GunDamageService.resolveGun(shooter, source);
        if (gunUsed == null) return;

        // Only player shooters go through the modifier pipeline; other shooters get just the
        // shooter event.
        if (shooter instanceof Player player) {
            onPlayerGunDamage(event, player, target, gunUsed, source);
        } else {
            onNonPlayerGunDamage(event, shooter, target, gunUsed, source);
        }
    }

    private static void onNonPlayerGunDamage(final @NotNull LivingHurtEvent event, final @NotNull LivingEntity shooter, final @NotNull LivingEntity target, final @NotNull ItemStack gunUsed, final @NotNull DamageSource source) {
        final Vec3 hitPos = GunDamageService.resolveHitPosition(shooter, source);
        final HitRegion hitRegion = GunDamageService.classifyHitRegion(target, hitPos);
        // Without a hit position, distance falls back to m_20270_(target).
        final double distance = hitPos != null ? shooter.m_146892_().m_82554_(hitPos) : shooter.m_20270_(target);
        // Non-player hits carry correlation id -1 and are never crits.
        final GunShooterHitEvent hitEvent = new GunShooterHitEvent(shooter, target, gunUsed, GunItem.getFireModeInstance(gunUsed), source, event.getAmount(), hitPos, distance, -1, false, hitRegion);
        MinecraftForge.EVENT_BUS.post(hitEvent);
        // Listeners may change the damage, so the event's value is written back.
        event.setAmount(hitEvent.getDamage());
    }

    private static void onPlayerGunDamage(final @NotNull LivingHurtEvent event, final @NotNull Player player, final @NotNull LivingEntity target, final @NotNull ItemStack gunUsed, final @NotNull DamageSource source) {
        final Vec3 hitPos = GunDamageService.resolveHitPosition(player, source);
        final HitRegion hitRegion = RuleBreakerService.rewriteHitRegion(player, gunUsed, GunDamageService.classifyHitRegion(target, hitPos));
        // The headshot flag comes from the rewritten region, so a rewrite also changes the
        // headshot multiplier.
        final boolean isHeadshot = hitRegion == HitRegion.HEAD;
        // The incoming amount, already scaled by the blast multiplier, is kept for the context
        // records below.
        final float rawDamage = event.getAmount();
        float damage = RuleBreakerService.applyStoredDamage(player, gunUsed, target, rawDamage);
        damage = GunDamageService.applyBulletAndHeadshotMultipliers(player, target, gunUsed, damage, isHeadshot);
        damage = GunDamageService.applyCritIfRolled(player, target, damage, gunUsed);
        // The flag is read right after the roll so that it belongs to this hit.
        final boolean critRolled = GunDamageService.consumeCritRolledFlag();
        if (critRolled) {
            spawnCritFeedback(player, target, hitPos);
        }
        damage = GunDamageService.applyRicochetContextMultiplier(damage);
        damage = GunDamageService.applyHitRegionDamage(target, damage, hitRegion);
        damage = GunDamageService.applyGunResistance(target, damage);
        final double distance = hitPos != null ? player.m_146892_().m_82554_(hitPos) : player.m_20270_(target);
        final int correlationId = GunShotContextTracker.currentCorrelationId();
        final GunHitEvent hitEvent = GunDamageService.createHitEvent(player, target, gunUsed, source, damage, hitPos, distance, correlationId, critRolled, hitRegion);
        MinecraftForge.EVENT_BUS.post(hitEvent);
        // The shooter event starts from the damage and region left by GunHitEvent listeners, and
        // its result is the damage used from here on.
        final GunShooterHitEvent shooterHitEvent = new GunShooterHitEvent(player, target, gunUsed, GunItem.getFireModeInstance(gunUsed), source, hitEvent.getDamage(), hitPos, distance, correlationId, critRolled, hitEvent.getHitRegion());
        MinecraftForge.EVENT_BUS.post(shooterHitEvent);
        damage = shooterHitEvent.getDamage();

        // Record the damage after the hit events, before armor penetration.
        RuleBreakerService.recordRawHit(player, gunUsed, target, damage);

        // Pre-armor penetration is the last modifier before the final value is written.
        damage = GunDamageService.applyArmorPenetrationToPreArmorDamage(player, target, source, gunUsed, damage);
        // The records use the region from the hit event, which listeners may have changed, not the
        // local hitRegion.
        GunDamageService.recordHitRegionEffectContext(target, hitEvent.getHitRegion(), source, rawDamage, damage, distance, critRolled);
        event.setAmount(damage);
        // This is recorded during the hurt pass; onFinalGunDamage calls
        // CombatRuleHandler.onFinalDamage later, in the LivingDamageEvent pass.
        CombatRuleHandler.recordGunDamageContext(target, source, rawDamage, damage, distance, critRolled, hitEvent.getHitRegion());
        GunDamageService.recordCriticalImpact(target, source, critRolled);
        GunShotContextTracker.recordHit(isHeadshot, critRolled, damage);
        // The guard avoids building the name strings when debug logging is off.
        if (LOGGER.isDebugEnabled()) LOGGER.debug("[GunDamageHandler] player={} target={} rawDamage={} finalDamage={} hitPos={} region={} crit={}", player.m_7755_().getString(), target.m_7755_().getString(), rawDamage, damage, hitPos, hitRegion, critRolled);
    }

    /**
     * Fires a {@link GunKillEvent} when a target death is attributed to a gun.
     *
     * <p>Resolves the hit position and hit region independently
     * from {@link #onGunDamage}.</p>
     *
     * @param event the Forge death event
     */
    @SubscribeEvent
    public static void onLivingDeath(final @NotNull LivingDeathEvent event) {
        final DamageSource source = event.getSource();
        final Player player = GunDamageService.resolveShooterPlayer(source);
        // Only player shooters produce a kill event.
        if (player == null) return;

        final ItemStack gunUsed = GunDamageService.resolveGun(player, source);
        if (gunUsed == null) return;

        final LivingEntity target = event.getEntity();
        // The crit flag is the one recordCriticalImpact stored during the hurt pass.
        final boolean critical = GunDamageService.consumeCriticalImpact(target, source);
        final Vec3 hitPos = GunDamageService.resolveHitPosition(player, source);
        final HitRegion hitRegion = RuleBreakerService.rewriteHitRegion(player, gunUsed, GunDamageService.classifyHitRegion(target, hitPos));
        final double distance = hitPos != null ? player.m_146892_().m_82554_(hitPos) : player.m_20270_(target);
        final GunKillEvent killEvent = GunDamageService.createKillEvent(player, target, gunUsed, source, hitPos, distance, GunShotContextTracker.currentCorrelationId(), critical, hitRegion);
        // The kill event fires even for secondary damage; only the per-shot tally skips it.
        MinecraftForge.EVENT_BUS.post(killEvent);
        // Kills by secondary damage are not counted for the current shot.
        if (!RuleBreakerService.isSecondaryDamage()) {
            GunShotContextTracker.recordKill();
        }
    }

    /**
     * Clears invincibility frames for gun hits that
     * {@link RuleBreakerService#shouldPierceIFrames} allows to pierce them.
     *
     * <p>Performed at {@link EventPriority#HIGHEST} so it runs before the
     * actual damage is applied.</p>
     *
     * @param event the Forge attack event
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(final @NotNull LivingAttackEvent event) {
        // Secondary damage never pierces.
        if (RuleBreakerService.isSecondaryDamage()) return;
        final Player player = GunDamageService.resolveShooterPlayer(event.getSource());
        if (player == null) return;
        final ItemStack gun = GunDamageService.resolveGun(player, event.getSource());
        if (gun != null && RuleBreakerService.shouldPierceIFrames(player, gun, event.getEntity(), event.getSource())) {
            event.getEntity().f_19802_ = 0;
            event.getEntity().f_20916_ = 0;
        }
    }

    // ── Damage-after-resistance cleanup ──────────────────────────────────────

    private static void onDelayedGunDamage(final @NotNull LivingDamageEvent event) {
        final Player player = GunDamageService.resolveShooterPlayer(event.getSource());
        if (player == null) return;
        final ItemStack gun = GunDamageService.resolveGun(player, event.getSource());
        if (gun != null) CombatRuleHandler.onFinalDamage(event, player, gun);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFinalGunDamage(final @NotNull LivingDamageEvent event) {
        // Secondary damage never gets adjustFinalDamage or the pending region effects.
        if (RuleBreakerService.isSecondaryDamage()) {
            // Echo damage takes the delayed path; other secondary damage is only recorded.
            if (RuleBreakerService.isEchoDamage()) {
                onDelayedGunDamage(event);
            } else {
                CombatRuleHandler.recordOpaqueResolvedDamage(event);
            }
            return;
        }
        final Player player = GunDamageService.resolveShooterPlayer(event.getSource());
        // Non-gun damage still reaches the region effects and onFinalDamage, with a null player
        // and gun.
        final ItemStack gun = player == null ? null : GunDamageService.resolveGun(player, event.getSource());
        float finalDamage = event.getAmount();
        if (player != null && gun != null) {
            finalDamage = RuleBreakerService.adjustFinalDamage(player, gun, event.getEntity(), finalDamage);
            event.setAmount(finalDamage);
        }
        // Effects use the amount after the adjustment above.
        GunDamageService.applyPendingHitRegionEffects(event.getEntity(), event.getSource(), finalDamage);
        CombatRuleHandler.onFinalDamage(event, player, gun);
    }

    /**
     * Lets the gun held in the main hand convert overheal on server-side player healing.
     *
     * <p>Runs at {@link EventPriority#LOWEST} so it sees the amount after
     * other listeners have changed it.</p>
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerHeal(final @NotNull LivingHealEvent event) {
        if (!(event.getEntity() instanceof final Player player) || player.m_9236_().f_46443_) return;
        final ItemStack gun = player.m_21205_();
        if (gun.m_41720_() instanceof GunItem) {
            event.setAmount(RuleBreakerService.convertOverheal(player, gun, event.getAmount()));
        }
    }

    /**
     * LOWEST priority, so the heal uses the damage after other GunHitEvent listeners have changed
     * it. Blacklisted targets grant no lifesteal.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onGunHitLifesteal(final @NotNull GunHitEvent event) {
        if (GunMechanicBlacklist.isLifestealBlacklisted(event.getTarget())) return;

        final Player player = event.getEntity();
        final float healAmount = GunDamageService.resolveLifestealAmount(player, event.getGun(), event.getDamage());
        // Zero or negative amounts heal nothing.
        if (healAmount > 0.0F) player.m_5634_(healAmount);
    }

    /**
     * Adds the gun's looting bonus to the looting level of a gun kill.
     *
     * @param event The forge {@link LootingLevelEvent}
     */
    @SubscribeEvent
    public static void onGunLooting(final @NotNull LootingLevelEvent event) {
        final DamageSource source = event.getDamageSource();
        // The source may be null here; such drops get no bonus.
        if (source == null) return;
        final Player player = GunDamageService.resolveShooterPlayer(source);
        if (player == null) return;
        final ItemStack gunUsed = GunDamageService.resolveGun(player, source);
        if (gunUsed == null) return;
        final int bonus = GunDamageService.resolveLootingBonus(player, gunUsed);
        // The bonus can only raise looting, never lower it.
        if (bonus > 0) event.setLootingLevel(event.getLootingLevel() + bonus);
    }

    /**
     * Cancels ammo consumption when a free shot is rolled.
     *
     * @param event the ammo-consume event
     */
    @SubscribeEvent
    public static void onAmmoConsume(final @NotNull GunAmmoConsumeEvent event) {
        final Player player = event.getPlayer();
        if (GunDamageService.rollFreeShot(player, event.getGun())) {
            event.setCanceled(true);
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static void spawnCritFeedback(final @NotNull Player player, final @NotNull LivingEntity target, final Vec3 hitPos) {
        // Effects are spawned only on a ServerLevel.
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return;
        // Without a hit position, the effect is placed at the target's m_146892_().
        final Vec3 critPos = hitPos != null ? hitPos : target.m_146892_();
        // 14 particles, spread 0.18 on each axis, speed 0.02.
        serverLevel.m_8767_(ParticleTypes.f_123797_, critPos.f_82479_, critPos.f_82480_, critPos.f_82481_, 14, 0.18D, 0.18D, 0.18D, 0.02D);
        serverLevel.m_6263_(null, critPos.f_82479_, critPos.f_82480_, critPos.f_82481_, PBEventSounds.CRIT.get(), SoundSource.PLAYERS, 0.95F, 1.0F);
    }
}
