package org.bridatro.pointblankevents.events;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

/**
 * Fired when a player draws a gun (switches to a different gun instance).
 */
public class GunDrawEvent extends Event {
    private final Player player;
    private final ItemStack gun;

    public GunDrawEvent(Player player, ItemStack gun) {
        this.player = player;
        this.gun = gun;
    }

    /** The player drawing the gun. */
    public Player getPlayer() {
        return player;
    }

    /** The gun now in the player's hand. */
    public ItemStack getGun() {
        return gun;
    }
}
