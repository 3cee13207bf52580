package org.bridatro.pointblankevents.events;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

/**
 * Fired when a player aims or stops aiming a gun.
 */
public class GunAimEvent extends Event {
    /**
     * Plain Event rather than PlayerEvent, so the player is held here. It is not cancelable, so
     * listeners can observe the aim change but cannot block it.
     */
    private final Player player;
    private final ItemStack gun;
    private final boolean isAiming;

    public GunAimEvent(Player player, ItemStack gun, boolean isAiming) {
        this.player = player;
        this.gun = gun;
        this.isAiming = isAiming;
    }

    /** The player aiming or un-aiming. */
    public Player getPlayer() {
        return player;
    }

    /** The gun in the player's hand. */
    public ItemStack getGun() {
        return gun;
    }

    /** true = now aiming; false = stopped aiming. */
    public boolean isAiming() {
        // The same event type carries both transitions; listeners that care about one direction
        // must check this flag.
        return isAiming;
    }
}
