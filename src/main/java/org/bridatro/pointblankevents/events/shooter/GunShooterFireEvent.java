/*
 * Carries the request data of one shot on top of GunShooterEvent's shooter, gun and fire mode. The
 * class is abstract, so only the nested Pre and Post types can be created. Both take the same nine
 * arguments and forward them unchanged. They differ only in that Pre carries @Cancelable. All
 * fields are final and have no setters, so subscribers to either phase see the same values.
 */
package org.bridatro.pointblankevents.events.shooter;

import com.vicmatskiv.pointblank.item.FireModeInstance;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Fired when a shooter fires a gun.
 * <p>
 * The shooter may be any LivingEntity. Use {@link #isPlayerShooter()} or
 * {@link #getShooterPlayer()} to narrow only when player-specific behavior is needed.
 */
public abstract class GunShooterFireEvent extends GunShooterEvent {
    /**
     * Nullable; subscribers must check before using it.
     */
    @Nullable
    private final UUID stateId;
    private final int slotIndex;
    private final int correlationId;
    private final boolean aiming;
    private final long requestSeed;
    /**
     * Holds only what the caller passes in; no field here records the projectile entity itself.
     */
    private final boolean projectile;

    /**
     * Protected, so only Pre and Post call it.
     */
    protected GunShooterFireEvent(LivingEntity shooter, ItemStack gun,
                                  @Nullable FireModeInstance fireMode,
                                  @Nullable UUID stateId, int slotIndex,
                                  int correlationId, boolean aiming,
                                  long requestSeed, boolean projectile) {
        // Hands the shooter to LivingEvent by way of GunShooterEvent, and getShooter then returns
        // that entity.
        super(shooter, gun, fireMode);
        this.stateId = stateId;
        this.slotIndex = slotIndex;
        this.correlationId = correlationId;
        this.aiming = aiming;
        this.requestSeed = requestSeed;
        this.projectile = projectile;
    }

    @Nullable
    public UUID getStateId() { return stateId; }

    public int getSlotIndex() { return slotIndex; }

    public int getCorrelationId() { return correlationId; }

    public boolean isAiming() { return aiming; }

    /** Seed of the fire request for this shot. */
    public long getRequestSeed() { return requestSeed; }

    /** True if the gun fires a projectile entity. */
    public boolean isProjectile() { return projectile; }

    /**
     * Pre-fire: allows canceling the shot.
     */
    @Cancelable
    public static class Pre extends GunShooterFireEvent {
        public Pre(LivingEntity shooter, ItemStack gun,
                   @Nullable FireModeInstance fireMode,
                   @Nullable UUID stateId, int slotIndex,
                   int correlationId, boolean aiming,
                   long requestSeed, boolean projectile) {
            super(shooter, gun, fireMode, stateId, slotIndex,
                    correlationId, aiming, requestSeed, projectile);
        }
    }

    /**
     * Post-fire: informational only, cannot cancel.
     */
    public static class Post extends GunShooterFireEvent {
        public Post(LivingEntity shooter, ItemStack gun,
                    @Nullable FireModeInstance fireMode,
                    @Nullable UUID stateId, int slotIndex,
                    int correlationId, boolean aiming,
                    long requestSeed, boolean projectile) {
            super(shooter, gun, fireMode, stateId, slotIndex,
                    correlationId, aiming, requestSeed, projectile);
        }
    }
}
