package org.bridatro.pointblankevents.events;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

import org.jetbrains.annotations.NotNull;

/**
 * Cancelable plain Event, so the player is stored here rather than inherited.
 */
@Cancelable
public class GunPierceEvent extends Event {
    private final Player player;
    private final ItemStack gun;
    private final int slotIndex;
    private final int correlationId;

    /**
     * The pierced hit is final. Only the follow-up hit, the remaining distance and the direction
     * can be changed by listeners.
     */
    private final EntityHitResult piercedEntityHit;
    private HitResult followUpHit;
    /**
     * This is stored as given. Neither the constructor nor the setter rejects zero or a negative
     * distance.
     */
    private double remainingDistance;
    /**
     * The vector is kept as given and is not normalized, so its length is whatever the caller or a
     * listener supplied.
     */
    private Vec3 followUpDirection;

    public GunPierceEvent(Player player, ItemStack gun, int slotIndex, int correlationId,
                          EntityHitResult piercedEntityHit, HitResult followUpHit,
                          double remainingDistance, Vec3 followUpDirection) {
        this.player = player;
        this.gun = gun;
        this.slotIndex = slotIndex;
        this.correlationId = correlationId;
        this.piercedEntityHit = piercedEntityHit;
        // The constructor takes followUpHit without a null check, although setFollowUpHit declares
        // @NotNull.
        this.followUpHit = followUpHit;
        this.remainingDistance = remainingDistance;
        this.followUpDirection = followUpDirection;
    }

    /**
     * @return The player who fired the gun triggering this event.
     */
    public Player getPlayer() { return player; }

    /**
     * @return The gun that is piercing through the target.
     */
    public ItemStack getGun() { return gun; }

    /**
     * @return The index of the gun in the player inventory.
     */
    public int getSlotIndex() { return slotIndex; }

    /**
     * @return The correlation ID of the shot.
     */
    public int getCorrelationId() { return correlationId; }

    /**
     * @return The hit result containing the entity and hit coordinates being pierced.
     */
    public EntityHitResult getPiercedEntityHit() { return piercedEntityHit; }

    /**
     * @return The follow-up hit (e.g., another entity or a block).
     */
    public HitResult getFollowUpHit() { return followUpHit; }

    /**
     * Replaces the follow-up hit result.
     * @param followUpHit The new hit result to use.
     */
    public void setFollowUpHit(@NotNull HitResult followUpHit) { this.followUpHit = followUpHit; }

    /**
     * Gets the remaining distance left for the projectile to travel after passing through this entity.
     *
     * @return The remaining distance in blocks.
     */
    public double getRemainingDistance() { return remainingDistance; }

    /**
     * Allows addons to modify the remaining distance.
     *
     * @param remainingDistance The adjusted remaining distance.
     */
    public void setRemainingDistance(double remainingDistance) { this.remainingDistance = remainingDistance; }

    /**
     * Gets the direction vector the projectile will continue moving in after passing through the entity.
     *
     * @return The direction vector.
     */
    public Vec3 getFollowUpDirection() { return followUpDirection; }

    /**
     * Allows addons to adjust the direction of the projectile after the pierce event.
     *
     * @param followUpDirection The new direction vector.
     */
    public void setFollowUpDirection(@NotNull Vec3 followUpDirection) { this.followUpDirection = followUpDirection; }
}
