/*
 * Answers the variable, resource-pool and trait-variable lookups that expressions ask for while a
 * trait is evaluated. It draws mainly on a PBEventCombatRules.Evaluation snapshot, and also on an
 * optional hit event and target, the player, and the host and gun stacks. Pool lookups go to
 * ResourcePoolService, and trait variables go to CombatStateService. Every reference is fixed at
 * construction.
 */
package org.bridatro.pointblankevents.service;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.events.GunHitEvent;
import org.bridatro.pointblankevents.expr.ExprContext;
import org.bridatro.pointblankevents.expr.ExprVariable;
import org.bridatro.pointblankevents.register.PBEventCombatRules;
import org.bridatro.pointblankevents.register.PBEventResourcePools;

public final class TraitExprContext implements ExprContext {

    private final Player player;
    private final ItemStack host;
    private final ItemStack gun;
    private final long magazineId;
    private final String owner;
    private final PBEventCombatRules.Evaluation evaluation;
    /**
     * Null when no hit event applies; DAMAGE then falls back to the evaluation's damage.
     */
    @Nullable
    private final GunHitEvent hitEvent;
    /**
     * Null when there is no target; TARGET_HEALTH and TARGET_MAX_HEALTH then read 0.
     */
    @Nullable
    private final LivingEntity target;

    public TraitExprContext(@NotNull Player player, @NotNull ItemStack host, @NotNull ItemStack gun, long magazineId,
                            @NotNull String owner,
                            @NotNull PBEventCombatRules.Evaluation evaluation,
                            @Nullable GunHitEvent hitEvent, @Nullable LivingEntity target) {
        this.player = player;
        this.host = host;
        this.gun = gun;
        this.magazineId = magazineId;
        this.owner = owner;
        this.evaluation = evaluation;
        this.hitEvent = hitEvent;
        this.target = target;
    }

    /**
     * Damage and shooter groups gated by known() read 0 when unknown, and most values are clamped
     * at zero. STACKS, AIM_TICKS, the shooter tick counters, LUCK, the target health reads and the
     * hit-event damage are passed through unclamped. The switch has no default, so a new
     * ExprVariable constant needs its own case.
     */
    @Override
    public double variable(@NotNull ExprVariable variable) {
        var damage = evaluation.damage();
        var shooter = evaluation.player();
        var hit = evaluation.target();
        return switch (variable) {
            // Reads the target directly, so a value can appear even when the evaluation's hit data
            // is unknown.
            case TARGET_HEALTH -> target == null ? 0.0D : target.m_21223_();
            case TARGET_MAX_HEALTH -> target == null ? 0.0D : target.m_21233_();
            case TARGET_HEALTH_FRACTION -> hit.known() ? atLeastZero(hit.healthFraction()) : 0.0D;
            case TARGET_ARMOR -> hit.known() ? atLeastZero(hit.armor()) : 0.0D;
            // A hit event's damage wins as is. Without one, post-mitigation damage is used, so a
            // known -2 becomes 0 and an unknown value becomes 0.
            case DAMAGE -> hitEvent != null ? hitEvent.getDamage()
                    : damage.known() ? atLeastZero(damage.postMitigationDamage()) : 0.0D;
            case RAW_DAMAGE -> damage.known() ? atLeastZero(damage.rawDamage()) : 0.0D;
            case PRE_MITIGATION_DAMAGE -> damage.known() ? atLeastZero(damage.preMitigationDamage()) : 0.0D;
            case POST_MITIGATION_DAMAGE -> damage.known() ? atLeastZero(damage.postMitigationDamage()) : 0.0D;
            case MITIGATED_DAMAGE -> damage.known() ? atLeastZero(damage.mitigatedDamage()) : 0.0D;
            case OVERKILL_DAMAGE -> damage.known() ? atLeastZero(damage.overkillDamage()) : 0.0D;
            case PROJECTED_HEALTH -> damage.known() ? atLeastZero(damage.projectedHealth()) : 0.0D;
            case PROJECTED_HEALTH_FRACTION -> damage.known() ? atLeastZero(damage.projectedHealthFraction()) : 0.0D;
            case AMMO -> atLeastZero(evaluation.ammo());
            case AMMO_BEFORE_SHOT -> atLeastZero(evaluation.ammoBeforeShot());
            case AMMO_BEFORE_RELOAD -> atLeastZero(evaluation.ammoBeforeReload());
            case AMMO_FRACTION -> shooter.known() ? atLeastZero(shooter.ammoFraction()) : 0.0D;
            case SHOT_INDEX -> atLeastZero(evaluation.shotIndex());
            case REPEAT_INDEX -> atLeastZero(evaluation.repeatIndex());
            case STACKS -> evaluation.stacks();
            case DISTANCE -> atLeastZero(evaluation.distance());
            case AIM_TICKS -> evaluation.aimTicks();
            case PLAYER_HEALTH_FRACTION -> shooter.known() ? atLeastZero(shooter.healthFraction()) : 0.0D;
            case PLAYER_EFFECTIVE_HEALTH_FRACTION -> shooter.known()
                    ? atLeastZero(shooter.effectiveHealthFraction()) : 0.0D;
            case MOVING_TICKS -> shooter.movingTicks();
            case STATIONARY_TICKS -> shooter.stationaryTicks();
            case AIRBORNE_TICKS -> shooter.airborneTicks();
            case HELD_TICKS -> shooter.heldTicks();
            case CONTINUOUS_FIRE_TICKS -> shooter.continuousFireTicks();
            // Comes from the player's attribute rather than the evaluation snapshot.
            case LUCK -> player.m_21133_(Attributes.f_22286_);
        };
    }

    @Override
    public double resource(@NotNull ResourceLocation pool) {
        // The pool id is mapped to an index first, and the value is then read for this player and
        // gun.
        return ResourcePoolService.value(player, gun, PBEventResourcePools.indexOf(pool));
    }

    @Override
    public double resourceFraction(@NotNull ResourceLocation pool) {
        return ResourcePoolService.fraction(player, gun, PBEventResourcePools.indexOf(pool));
    }

    /**
     * Permanent values are keyed by host stack and owner. Others are keyed by gun and magazine id.
     */
    @Override
    public double traitVariable(boolean permanent, @NotNull String name) {
        return permanent
                ? CombatStateService.permanentValue(host, owner, name)
                : CombatStateService.magazineValue(gun, magazineId, name);
    }

    /**
     * For example, -3.5 becomes 0 and 2.0 stays 2.0.
     */
    private static double atLeastZero(double value) {
        return Math.max(0.0D, value);
    }
}
