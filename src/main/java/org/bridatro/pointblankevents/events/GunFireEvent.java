/*
 * Defines the events posted around a gun shot: Pre, which listeners may cancel to stop the shot,
 * and Post, which reports it after it happens. Both share one abstract base. The base holds the
 * shooter through PlayerEvent, the gun stack and the shot's context: fire mode, state id, slot,
 * correlation id, aiming flag, request seed and projectile flag. Every field is final, so
 * listeners can read these values but cannot change them.
 */
package org.bridatro.pointblankevents.events;

import com.vicmatskiv.pointblank.item.FireModeInstance;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Cancelable;

public abstract class GunFireEvent extends PlayerEvent {
    private final ItemStack gun;
    @Nullable
    private final FireModeInstance fireMode;
    @Nullable
    private final UUID stateId;
    private final int slotIndex;
    private final int correlationId;
    private final boolean aiming;
    private final long requestSeed;
    private final boolean projectile;

    /**
     * Short form for callers that have no shot context. It sets fire mode and state id to null,
     * slot and correlation id to -1, aiming and projectile to false, and the seed to 0L. Listeners
     * reading these getters must allow for those default values.
     */
    public GunFireEvent(Player player, ItemStack gun) {
        this(player, gun, null, null, -1, -1, false, 0L, false);
    }

    /**
     * Full form. It stores every argument as given and does no null or range checks on slotIndex,
     * correlationId or requestSeed.
     */
    public GunFireEvent(Player player, ItemStack gun, @Nullable FireModeInstance fireMode,
                        @Nullable UUID stateId, int slotIndex, int correlationId,
                        boolean aiming, long requestSeed, boolean projectile) {
        super(player);
        this.gun = gun;
        this.fireMode = fireMode;
        this.stateId = stateId;
        this.slotIndex = slotIndex;
        this.correlationId = correlationId;
        this.aiming = aiming;
        this.requestSeed = requestSeed;
        this.projectile = projectile;
    }

    public ItemStack getGun() { return gun; }

    @Nullable
    public FireModeInstance getFireMode() { return fireMode; }

    @Nullable
    public UUID getStateId() { return stateId; }

    public int getSlotIndex() { return slotIndex; }

    public int getCorrelationId() { return correlationId; }

    public boolean isAiming() { return aiming; }

    public long getRequestSeed() { return requestSeed; }

    public boolean isProjectile() { return projectile; }

    /**
     * Fired BEFORE a gun fires. Cancel to prevent the shot from happening.
     */
    @Cancelable
    public static class Pre extends GunFireEvent {
        public Pre(Player player, ItemStack gun) {
            super(player, gun);
        }

        public Pre(Player player, ItemStack gun, @Nullable FireModeInstance fireMode,
                   @Nullable UUID stateId, int slotIndex, int correlationId,
                   boolean aiming, long requestSeed, boolean projectile) {
            super(player, gun, fireMode, stateId, slotIndex, correlationId, aiming, requestSeed, projectile);
        }
    }

    /**
     * Fired AFTER a gun fires.
     */
    public static class Post extends GunFireEvent {
        public Post(Player player, ItemStack gun) {
            super(player, gun);
        }

        public Post(Player player, ItemStack gun, @Nullable FireModeInstance fireMode,
                    @Nullable UUID stateId, int slotIndex, int correlationId,
                    boolean aiming, long requestSeed, boolean projectile) {
            super(player, gun, fireMode, stateId, slotIndex, correlationId, aiming, requestSeed, projectile);
        }
    }
}
