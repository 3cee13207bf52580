package org.bridatro.pointblankevents.events;

import com.vicmatskiv.pointblank.item.FireModeInstance;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Fired when ammo is about to be consumed for a shot.
 * Cancelling this event prevents the ammo from being consumed.
 */
@Cancelable
public class GunAmmoConsumeEvent extends Event {
    private final Player player;
    private final ItemStack gun;
    private final FireModeInstance fireMode;
    /**
     * The amount is the only mutable field, and each later listener sees the value left by earlier
     * ones.
     */
    private int amount;

    public GunAmmoConsumeEvent(Player player, ItemStack gun, FireModeInstance fireMode, int amount) {
        this.player = player;
        this.gun = gun;
        this.fireMode = fireMode;
        this.amount = amount;
    }

    /** The player firing. */
    public Player getPlayer() {
        return player;
    }

    /** The gun being fired. */
    public ItemStack getGun() {
        return gun;
    }

    /** The fire mode instance. */
    public FireModeInstance getFireMode() {
        return fireMode;
    }

    /** How much ammo will be consumed. Can be changed. */
    public int getAmount() {
        return amount;
    }

    /**
     * Change the amount of ammo that will be consumed.
     * @param amount new consumption amount
     */
    public void setAmount(int amount) {
        // The value is stored as given, with no range check, so zero or a negative amount reaches
        // whoever reads it back.
        this.amount = amount;
    }
}
