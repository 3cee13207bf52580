package org.bridatro.pointblankevents.events;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Fired when a player starts or finishes reloading a gun.
 * Two phases: {@link Pre} (before reload), {@link Post} (after reload).
 */
public abstract class GunReloadEvent extends PlayerEvent {
    /**
     * Abstract, so only Pre or Post is ever constructed, and only Pre is cancelable. The player is
     * held by PlayerEvent.
     */
    private final ItemStack gun;

    public GunReloadEvent(Player player, ItemStack gun) {
        super(player);
        this.gun = gun;
    }

    /** The gun that is being reloaded. */
    public ItemStack getGun() { return gun; }

    /** Fired before the reload starts. Cancel to prevent reloading. */
    @Cancelable
    public static class Pre extends GunReloadEvent {
        public Pre(Player player, ItemStack gun) {
            super(player, gun);
        }
    }

    /** Fired after the reload completes. */
    public static class Post extends GunReloadEvent {
        /**
         * This is set only on Post, since the amount is known only after the reload completes. It
         * is stored as given, without a range check.
         */
        private final int ammoReloaded;

        public Post(Player player, ItemStack gun, int ammoReloaded) {
            super(player, gun);
            this.ammoReloaded = ammoReloaded;
        }

        /** How much ammo was reloaded. */
        public int getAmmoReloaded() { return ammoReloaded; }
    }
}
