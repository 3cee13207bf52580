/*
 * Holds the final record of one fire request: its outcome and totals for hits, headshots,
 * criticals, kills and damage. It is a PlayerEvent, so the shooter is held by the superclass, and
 * every other value is a final field set once in the constructor. There are no setters and no
 * @Cancelable mark, so subscribers can only read it. The three is-methods each compare the stored
 * Outcome with one constant. The ricochet, wallbang, shooter-fire and shooter-hit events each
 * declare a correlationId field as well.
 */
package org.bridatro.pointblankevents.events;

import com.vicmatskiv.pointblank.item.FireModeInstance;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.bridatro.pointblankevents.register.PBEventCombatRules;

/**
 * Fired when a shot's fire request is resolved — whether it hit, missed,
 * or launched a projectile. Provides aggregated hit/damage data from the shot.
 */
public class GunShotResolvedEvent extends PlayerEvent {
    /**
     * Each event stores exactly one of these values, so for a non-null outcome exactly one of
     * isHit, isMiss and isProjectileLaunched returns true.
     */
    public enum Outcome {
        HIT,
        MISS,
        PROJECTILE_LAUNCHED
    }

    private final ItemStack gun;
    /**
     * May be null, so subscribers must check before reading fire-mode data.
     */
    @Nullable
    private final FireModeInstance fireMode;
    @Nullable
    private final UUID stateId;
    private final int slotIndex;
    private final int correlationId;
    private final boolean aiming;
    private final long requestSeed;
    private final Outcome outcome;

    // Aggregated shot data
    private final int hitCount;
    /**
     * The counts are stored independently and nothing here relates them to one another, so a
     * subscriber computing a ratio such as headshotCount / hitCount must handle hitCount 0 itself.
     */
    private final int headshotCount;
    private final int criticalCount;
    private final int killCount;
    /**
     * Sum of damage for the whole request, as passed in; it is a float, unlike the int counts.
     */
    private final float totalDamage;

    /**
     * Nullable, like fireMode and stateId; getShotContext returns it unchanged.
     */
    @Nullable
    private final PBEventCombatRules.ShotContext shotContext;

    public GunShotResolvedEvent(Player player, ItemStack gun, @Nullable FireModeInstance fireMode,
                                @Nullable UUID stateId, int slotIndex, int correlationId,
                                boolean aiming, long requestSeed, Outcome outcome,
                                int hitCount, int headshotCount, int criticalCount, int killCount,
                                float totalDamage,
                                @Nullable PBEventCombatRules.ShotContext shotContext) {
        // PlayerEvent keeps the player, and getEntity returns it.
        super(player);
        this.gun = gun;
        this.fireMode = fireMode;
        this.stateId = stateId;
        this.slotIndex = slotIndex;
        this.correlationId = correlationId;
        this.aiming = aiming;
        this.requestSeed = requestSeed;
        this.outcome = outcome;
        this.hitCount = hitCount;
        this.headshotCount = headshotCount;
        this.criticalCount = criticalCount;
        this.killCount = killCount;
        this.totalDamage = totalDamage;
        this.shotContext = shotContext;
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
    public Outcome getOutcome() { return outcome; }

    /**
     * Compares enum constants by identity; if outcome were null, all three helpers would return
     * false.
     */
    public boolean isHit() { return outcome == Outcome.HIT; }
    public boolean isMiss() { return outcome == Outcome.MISS; }
    public boolean isProjectileLaunched() { return outcome == Outcome.PROJECTILE_LAUNCHED; }

    public int getHitCount() { return hitCount; }
    public int getHeadshotCount() { return headshotCount; }
    public int getCriticalCount() { return criticalCount; }
    public int getKillCount() { return killCount; }
    public float getTotalDamage() { return totalDamage; }

    @Nullable
    public PBEventCombatRules.ShotContext getShotContext() { return shotContext; }
}
