/*
 * Repopulates the gun creative tab from the current client level. It uses the level's feature
 * flags, its registry access and a flag from the local player, which is false when there is no
 * player.
 */
package org.bridatro.pointblankevents.client;

import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.item.CreativeModeTab;

import org.slf4j.Logger;

public enum GunTabRefresher {
   ;

   private static final Logger LOGGER = LogUtils.getLogger();

   public static void requestRebuild() {
      Minecraft minecraft = Minecraft.m_91087_();
      ClientLevel level = minecraft.f_91073_;
      // With no level there is nothing to build from, so the call does nothing before a world is
      // joined.
      if (level == null) {
         return;
      }
      try {
         CreativeModeTab tab = PBEventsCreativeTab.GUNS.get();
         tab.m_269498_(new CreativeModeTab.ItemDisplayParameters(level.m_246046_(), minecraft.f_91074_ != null && minecraft.f_91074_.m_36337_(), level.m_9598_()));
      } catch (RuntimeException exception) {
         LOGGER.warn("[PointBlankEvents] Could not rebuild the gun creative tab", exception);
      }
   }
}
