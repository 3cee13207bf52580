/*
 * Inserts a gun's rarity name into its item tooltip, read from the gun identity stored on the
 * stack. Stacks without an identity, or whose identity reports no rarity, are left unchanged.
 */
package org.bridatro.pointblankevents.client;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.register.GunRarity;
import org.bridatro.pointblankevents.util.GunIdentity;

@Mod.EventBusSubscriber(modid = "pointblankevents", bus = Mod.EventBusSubscriber.Bus.FORGE, value = { Dist.CLIENT })
public enum GunRarityTooltipHandler {
   ;

   // Target index just below the first tooltip line. Math.min keeps the insert in range, so an
   // empty tooltip gets the rarity at index 0.
   private static final int RARITY_LINE = 1;

   @SubscribeEvent
   public static void onItemTooltip(@NotNull ItemTooltipEvent event) {
      GunRarity rarity = rarityOf(event.getItemStack());
      if (rarity == null) {
         return;
      }
      List<Component> tooltip = event.getToolTip();
      tooltip.add(Math.min(RARITY_LINE, tooltip.size()), rarity.displayName());
   }

   private static @Nullable GunRarity rarityOf(@NotNull ItemStack stack) {
      GunIdentity identity = GunIdentity.read(stack);
      return identity == null ? null : identity.rarity();
   }
}
