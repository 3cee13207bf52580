package org.bridatro.pointblankevents.events;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

import org.jetbrains.annotations.NotNull;

/**
 * Fired when a shot ricochets off a block or an entity.
 * <p>
 * Three modes:
 * <ul>
 *   <li>{@link Mode#BLOCK_BOUNCE} — the shot bounces off a block</li>
 *   <li>{@link Mode#ENTITY_CHAIN} — the shot chains from an entity to another target</li>
 *   <li>{@link Mode#ENTITY_REFLECT} — the shot is reflected off an entity</li>
 * </ul>
 * <p>
 * Subscribers may change {@link #followUpHit}, {@link #remainingDistance} and
 * {@link #followUpDirection}, or cancel the event.
 */
@Cancelable
public class GunRicochetEvent extends Event {
    /**
     * The mode is set once in the constructor and has no setter. Subscribers can redirect the
     * follow-up but cannot change which kind of ricochet this is.
     */
    public enum Mode {
        BLOCK_BOUNCE,
        ENTITY_CHAIN,
        ENTITY_REFLECT
    }

    private final Player player;
    private final ItemStack gun;
    private final int slotIndex;
    private final int correlationId;
    private final HitResult originalHit;
    private final Mode mode;

    /**
     * Only these three fields can be written. Getters return whatever the last subscriber to run
     * left here.
     */
    private HitResult followUpHit;
    private double remainingDistance;
    private Vec3 followUpDirection;

    public GunRicochetEvent(Player player, ItemStack gun, int slotIndex,
                            int correlationId, HitResult originalHit, Mode mode,
                            HitResult followUpHit, double remainingDistance,
                            Vec3 followUpDirection) {
        this.player = player;
        this.gun = gun;
        this.slotIndex = slotIndex;
        this.correlationId = correlationId;
        this.originalHit = originalHit;
        this.mode = mode;
        this.followUpHit = followUpHit;
        this.remainingDistance = remainingDistance;
        this.followUpDirection = followUpDirection;
    }

    public Player getPlayer() { return player; }
    /**
     * Returns the stored stack itself, not a copy, so changes to it affect the stack the event was
     * built with.
     */
    public ItemStack getGun() { return gun; }
    public int getSlotIndex() { return slotIndex; }
    public int getCorrelationId() { return correlationId; }
    public HitResult getOriginalHit() { return originalHit; }
    public Mode getMode() { return mode; }

    public HitResult getFollowUpHit() { return followUpHit; }
    public void setFollowUpHit(@NotNull HitResult followUpHit) { this.followUpHit = followUpHit; }

    public double getRemainingDistance() { return remainingDistance; }
    /**
     * Any double is stored as given, including zero, negative or NaN. No range is enforced here.
     */
    public void setRemainingDistance(double remainingDistance) { this.remainingDistance = remainingDistance; }

    public Vec3 getFollowUpDirection() { return followUpDirection; }
    public void setFollowUpDirection(@NotNull Vec3 followUpDirection) { this.followUpDirection = followUpDirection; }
}
