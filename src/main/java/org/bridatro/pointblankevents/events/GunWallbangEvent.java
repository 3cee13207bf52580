/*
 * Describes one shot passing through a block and lets subscribers reshape what happens next. It
 * extends plain Event, so the player is stored in a field of its own. The shot identity, the
 * penetrated block hit and the exit point are final. The penetration distance and the three
 * follow-up values stay mutable. Because of @Cancelable, Forge adds isCanceled and setCanceled.
 * The setters only store, so when several subscribers change a value, the last one to run decides
 * it.
 */
package org.bridatro.pointblankevents.events;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

import org.jetbrains.annotations.NotNull;

/**
 * Fired when a shot penetrates a block.
 * <p>
 * Carries the penetrated block's hit data and the exit point. Subscribers can
 * modify penetrationDistance and the follow-up values, or cancel the event entirely.
 */
@Cancelable
public class GunWallbangEvent extends Event {
    private final Player player;
    private final ItemStack gun;
    private final int slotIndex;
    private final int correlationId;
    /**
     * Typed as BlockHitResult, which is narrower than the HitResult used for followUpHit.
     */
    private final BlockHitResult penetratedBlockHit;
    private final Vec3 exitPos;

    // Modifiable by subscribers
    private double penetrationDistance;

    // Follow-up shot after the exit point
    private HitResult followUpHit;
    /**
     * Mutable, unlike exitPos; a subscriber may shorten or lengthen the travel left after the exit
     * point.
     */
    private double remainingDistance;
    private Vec3 followUpDirection;

    /**
     * Stores all ten arguments exactly as given, with no checks; the constructor parameters carry
     * no null annotations, unlike the setters.
     */
    public GunWallbangEvent(Player player, ItemStack gun, int slotIndex, int correlationId,
                            BlockHitResult penetratedBlockHit, Vec3 exitPos,
                            double penetrationDistance, HitResult followUpHit,
                            double remainingDistance, Vec3 followUpDirection) {
        this.player = player;
        this.gun = gun;
        this.slotIndex = slotIndex;
        this.correlationId = correlationId;
        this.penetratedBlockHit = penetratedBlockHit;
        this.exitPos = exitPos;
        this.penetrationDistance = penetrationDistance;
        this.followUpHit = followUpHit;
        this.remainingDistance = remainingDistance;
        this.followUpDirection = followUpDirection;
    }

    public Player getPlayer() { return player; }
    public ItemStack getGun() { return gun; }
    public int getSlotIndex() { return slotIndex; }
    public int getCorrelationId() { return correlationId; }
    public BlockHitResult getPenetratedBlockHit() { return penetratedBlockHit; }
    public Vec3 getExitPos() { return exitPos; }

    public double getPenetrationDistance() { return penetrationDistance; }
    /**
     * No range check, so zero or a negative value is stored as passed.
     */
    public void setPenetrationDistance(double penetrationDistance) { this.penetrationDistance = penetrationDistance; }

    public HitResult getFollowUpHit() { return followUpHit; }
    public void setFollowUpHit(@NotNull HitResult followUpHit) { this.followUpHit = followUpHit; }

    public double getRemainingDistance() { return remainingDistance; }
    public void setRemainingDistance(double remainingDistance) { this.remainingDistance = remainingDistance; }

    public Vec3 getFollowUpDirection() { return followUpDirection; }
    /**
     * Replaces the stored vector reference; Vec3 has no setters, so the vector itself cannot be
     * changed in place.
     */
    public void setFollowUpDirection(@NotNull Vec3 followUpDirection) { this.followUpDirection = followUpDirection; }
}
