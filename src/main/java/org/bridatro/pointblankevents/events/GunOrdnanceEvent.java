/*
 * Describes the stages of a fired ordnance entity through a family of events. They share one
 * abstract base that holds the projectile entity, the gun stack and an optional shooting player.
 * Armed and Detonated only report. Locked, Bounced, Stuck, Triggered and Cluster are cancelable.
 * Locked, Bounced and Cluster also expose a setter (target, velocity, count), and the value left
 * after dispatch is what their getter returns.
 */
package org.bridatro.pointblankevents.events;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only the data every stage shares, while stage-specific data lives in the nested
 * subclasses. Because the base is abstract, only a subclass can be instantiated and posted.
 */
public abstract class GunOrdnanceEvent extends Event {
    private final Entity projectile;
    @Nullable
    private final Player shooter;
    private final ItemStack gun;

    /**
     * Protected, so only subclasses such as the nested stage classes create instances. It stores
     * its arguments without any checks.
     */
    protected GunOrdnanceEvent(@NotNull Entity projectile, @Nullable Player shooter, @NotNull ItemStack gun) {
        this.projectile = projectile;
        this.shooter = shooter;
        this.gun = gun;
    }

    @NotNull
    public Entity getProjectile() { return projectile; }

    /**
     * May be null, unlike the projectile and gun, so listeners must check it before using the
     * shooter.
     */
    @Nullable
    public Player getShooter() { return shooter; }

    @NotNull
    public ItemStack getGun() { return gun; }

    public static class Armed extends GunOrdnanceEvent {
        public Armed(@NotNull Entity projectile, @Nullable Player shooter, @NotNull ItemStack gun) {
            super(projectile, shooter, gun);
        }
    }

    @Cancelable
    public static class Locked extends GunOrdnanceEvent {
        /**
         * Not final, so listeners may replace the target through setTarget. Whatever value remains
         * after dispatch is what getTarget returns to the code that posted the event.
         */
        private LivingEntity target;

        public Locked(@NotNull Entity projectile, @Nullable Player shooter, @NotNull ItemStack gun, @NotNull LivingEntity target) {
            super(projectile, shooter, gun); this.target = target;
        }

        @NotNull
        public LivingEntity getTarget() { return target; }

        public void setTarget(@NotNull LivingEntity target) { this.target = target; }
    }

    @Cancelable
    public static class Bounced extends GunOrdnanceEvent {
        private final Vec3 surfaceNormal;
        private final int bounceIndex;
        /**
         * The only mutable field of Bounced. Listeners can change the outgoing velocity, but
         * surfaceNormal and bounceIndex stay read-only.
         */
        private Vec3 velocity;

        public Bounced(@NotNull Entity projectile, @Nullable Player shooter, @NotNull ItemStack gun, @NotNull Vec3 surfaceNormal, int bounceIndex, @NotNull Vec3 velocity) {
            super(projectile, shooter, gun);
            this.surfaceNormal = surfaceNormal; this.bounceIndex = bounceIndex; this.velocity = velocity;
        }

        @NotNull
        public Vec3 getSurfaceNormal() { return surfaceNormal; }

        public int getBounceIndex() { return bounceIndex; }

        @NotNull
        public Vec3 getVelocity() { return velocity; }

        public void setVelocity(@NotNull Vec3 velocity) { this.velocity = velocity; }
    }

    @Cancelable
    public static class Stuck extends GunOrdnanceEvent {
        /**
         * Nullable, so getHost returns null whenever no host entity was passed to the constructor.
         */
        @Nullable
        private final Entity host;

        public Stuck(@NotNull Entity projectile, @Nullable Player shooter, @NotNull ItemStack gun, @Nullable Entity host) {
            super(projectile, shooter, gun); this.host = host;
        }

        @Nullable
        public Entity getHost() { return host; }
    }

    @Cancelable
    public static class Triggered extends GunOrdnanceEvent {
        private final LivingEntity trippedBy;

        public Triggered(@NotNull Entity projectile, @Nullable Player shooter, @NotNull ItemStack gun, @NotNull LivingEntity trippedBy) {
            super(projectile, shooter, gun); this.trippedBy = trippedBy;
        }

        @NotNull
        public LivingEntity getTrippedBy() { return trippedBy; }
    }

    public static class Detonated extends GunOrdnanceEvent {
        private final Vec3 position;
        public Detonated(@NotNull Entity projectile, @Nullable Player shooter, @NotNull ItemStack gun, @NotNull Vec3 position) {
            super(projectile, shooter, gun); this.position = position;
        }

        @NotNull
        public Vec3 getPosition() { return position; }
    }

    @Cancelable
    public static class Cluster extends GunOrdnanceEvent {
        private final Vec3 position;
        private int count;

        /**
         * The constructor stores count as given without clamping; only setCount guards the range.
         * For example, a Cluster built with count 5 that then gets setCount(-2) reports getCount()
         * as 0, while setCount(3) would report 3.
         */
        public Cluster(@NotNull Entity projectile, @Nullable Player shooter, @NotNull ItemStack gun, @NotNull Vec3 position, int count) {
            super(projectile, shooter, gun); this.position = position; this.count = count;
        }

        @NotNull
        public Vec3 getPosition() { return position; }

        public int getCount() { return count; }

        // Negative counts are clamped to zero
        public void setCount(int count) { this.count = Math.max(count, 0); }
    }
}
