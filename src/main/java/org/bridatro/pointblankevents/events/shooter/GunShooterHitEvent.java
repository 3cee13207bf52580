/*
 * Describes one shot hitting a living target, seen from the shooter's side. The target, damage
 * source, position, distance, correlationId, critical flag and hit region are final. Damage is the
 * one value subscribers may rewrite. The class has no @Cancelable mark, so subscribers change a
 * hit only through setDamage.
 */
package org.bridatro.pointblankevents.events.shooter;

import com.vicmatskiv.pointblank.item.FireModeInstance;

import javax.annotation.Nullable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.api.HitRegion;

/**
 * Shooter-side hit event.
 * <p>
 * Provides context about the hit: target, damage, position, distance,
 * critical status and hit region. The damage can be changed by subscribers.
 */
public class GunShooterHitEvent extends GunShooterEvent {
    private final LivingEntity target;
    private final DamageSource source;
    /**
     * May be null, so distance and region are the values always stored as non-null or primitive.
     */
    private final @Nullable Vec3 hitPosition;
    private final double distance;
    private final int correlationId;
    private final boolean critical;
    private final HitRegion hitRegion;
    /**
     * The only mutable field; it starts as the constructor's damage argument.
     */
    private float damage;

    /**
     * The shooter and target are both LivingEntity, so neither needs to be a player.
     */
    public GunShooterHitEvent(LivingEntity shooter, LivingEntity target,
                              ItemStack gun, @Nullable FireModeInstance fireMode,
                              DamageSource source, float damage,
                              @Nullable Vec3 hitPosition, double distance,
                              int correlationId, boolean critical,
                              @NotNull HitRegion hitRegion) {
        super(shooter, gun, fireMode);
        this.target = target;
        this.source = source;
        this.damage = damage;
        this.hitPosition = hitPosition;
        this.distance = distance;
        this.correlationId = correlationId;
        this.critical = critical;
        this.hitRegion = hitRegion;
    }

    public LivingEntity getTarget() { return target; }

    public DamageSource getSource() { return source; }

    public float getDamage() { return damage; }
    /**
     * No clamp or check, so zero or a negative value is stored as is; when several subscribers set
     * it, the last one wins.
     */
    public void setDamage(float damage) { this.damage = damage; }

    @Nullable
    public Vec3 getHitPosition() { return hitPosition; }

    public double getDistance() { return distance; }

    /**
     * Same field as on the fire and resolved events, so a subscriber can group a hit with those
     * events.
     */
    public int getCorrelationId() { return correlationId; }

    public boolean isCritical() { return critical; }

    @NotNull
    public HitRegion getHitRegion() { return hitRegion; }
}
