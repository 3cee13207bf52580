package org.bridatro.pointblankevents.events.shooter;

import com.vicmatskiv.pointblank.item.FireModeInstance;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;

/**
 * Base class for shooter-side events.
 * <p>
 * Provides access to the shooting entity and convenience helpers for
 * checking player vs non-player shooters.
 */
public abstract class GunShooterEvent extends LivingEvent {
    private final ItemStack gun;
    @Nullable
    private final FireModeInstance fireMode;

    protected GunShooterEvent(LivingEntity shooter, ItemStack gun,
                              @Nullable FireModeInstance fireMode) {
        // LivingEvent holds the shooter, so getShooter and the player helpers all read getEntity
        // rather than a separate field.
        super(shooter);
        this.gun = gun;
        this.fireMode = fireMode;
    }

    /**
     * The entity that fired the shot.
     * Use {@link #isPlayerShooter()} or {@link #getShooterPlayer()} to
     * get the player if this is a player shooting.
     */
    public LivingEntity getShooter() {
        return getEntity();
    }

    public ItemStack getGun() { return gun; }

    @Nullable
    public FireModeInstance getFireMode() { return fireMode; }

    /** Returns true if the shooter is a Player (includes fake players). */
    public boolean isPlayerShooter() {
        return getEntity() instanceof Player;
    }

    /**
     * Returns the shooter as a Player, or null if not a player.
     */
    @Nullable
    public Player getShooterPlayer() {
        // Returns null for mobs and any other non-player shooter, so callers must handle null.
        return getEntity() instanceof Player player ? player : null;
    }
}
