package org.bridatro.pointblankevents.service;

import com.vicmatskiv.pointblank.item.GunItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.effects.GunBoundEffect;

/**
 * No constants: the enum only groups static helpers.
 */
public enum GunEffectService {
   ;

   public static boolean isMainHandSlot(EquipmentSlot slot) {
      return slot == EquipmentSlot.MAINHAND;
   }

   public static boolean isGun(@NotNull ItemStack stack) {
      return stack.m_41720_() instanceof GunItem;
   }

   @Nullable
   public static UUID resolveGunStackId(@NotNull ItemStack stack) {
      // Non-gun stacks resolve to null, so every non-gun stack compares equal to every other.
      return isGun(stack) ? GunItem.getItemStackId(stack) : null;
   }

   /**
    * Whether a main-hand equipment change switches to another gun stack, compared by gun stack
    * ID. A non-gun or empty stack has no ID.
    */
   public static boolean hasMainHandGunChanged(@NotNull ItemStack from, @NotNull ItemStack to) {
      // Two non-gun stacks count as unchanged; gun to non-gun, or between differently IDed guns,
      // counts as changed.
      return !Objects.equals(resolveGunStackId(from), resolveGunStackId(to));
   }

   /**
    * Resolves both stack IDs and whether they differ; a null ID stands for a non-gun or empty
    * stack.
    */
   @NotNull
   public static MainHandGunSwap analyzeMainHandGunSwap(@NotNull ItemStack from, @NotNull ItemStack to) {
      UUID fromId = resolveGunStackId(from);
      UUID toId = resolveGunStackId(to);
      // Resolves each ID once and reuses both for the comparison.
      return new MainHandGunSwap(fromId, toId, !Objects.equals(fromId, toId));
   }

   /**
    * Unbinds and removes every gun-bound effect on the player. Effects are collected first and
    * removed after iterating, so the active effect collection is not modified while it is read.
    */
   public static int removeGunBoundEffects(@NotNull Player player) {
      List<MobEffect> effectsToRemove = new ArrayList<>();
      for (MobEffectInstance instance : player.m_21220_()) {
         if (instance.m_19544_() instanceof GunBoundEffect effect) {
            // Each effect is unbound before it is removed from the player.
            effect.onGunUnbound(player, instance.m_19564_());
            effectsToRemove.add(effect);
         }
      }
      for (MobEffect effect : effectsToRemove) {
         player.m_21195_(effect);
      }
      // Counts removed effect types, not instances.
      return effectsToRemove.size();
   }

   public record MainHandGunSwap(java.util.UUID fromId, java.util.UUID toId, boolean changed) {
   }
}
