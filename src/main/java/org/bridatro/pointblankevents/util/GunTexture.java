/*
 * Stores a gun's texture override as a resource location string on the stack and turns short text
 * into full texture locations. expand adds the default namespace, the item texture folder and the
 * .png suffix where the text omits them. The two-argument resolve first tries a gun-prefixed name
 * when ShippedSkins reports that skin for the gun.
 */
package org.bridatro.pointblankevents.util;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GunTexture {
   public static final String TAG_KEY = "PBETexture";
   private static final String DEFAULT_NAMESPACE = "pointblank";
   private static final String TEXTURE_ROOT = "textures/item/";
   private static final String EXTENSION = ".png";

   private GunTexture() {
   }

   @Nullable
   public static ResourceLocation read(@Nullable ItemStack stack) {
      // Null when the stack is null or empty, the key is absent, or its text does not parse as a
      // location.
      if (stack != null && !stack.m_41619_()) {
         CompoundTag tag = stack.m_41783_();
         return tag != null && tag.m_128425_("PBETexture", 8) ? ResourceLocation.m_135820_(tag.m_128461_("PBETexture")) : null;
      } else {
         return null;
      }
   }

   public static void write(@NotNull ItemStack stack, @NotNull ResourceLocation texture) {
      stack.m_41784_().m_128359_("PBETexture", texture.toString());
   }

   public static void clear(@NotNull ItemStack stack) {
      CompoundTag tag = stack.m_41783_();
      if (tag != null) {
         tag.m_128473_("PBETexture");
      }
   }

   @NotNull
   public static Optional<ResourceLocation> resolve(@Nullable String raw) {
      return expand(raw);
   }

   @NotNull
   public static Optional<ResourceLocation> resolve(@Nullable String raw, @Nullable String gun) {
      if (raw != null && !raw.isBlank() && gun != null && !gun.isBlank()) {
         String name = raw.trim();
         // Only a bare name that is neither the gun's id nor already gun-prefixed is rewritten:
         // with gun "ak47", "gold" becomes "ak47_gold" if ShippedSkins has it, a preset name the
         // gun lacks gives empty, and anything else expands as typed.
         if (isBareName(name) && !name.equals(gun) && !name.startsWith(gun + "_")) {
            if (ShippedSkins.hasSkin(gun, name)) {
               return expand(gun + "_" + name);
            } else if (ShippedSkins.isPreset(name)) {
               return Optional.empty();
            } else {
               return expand(name);
            }
         } else {
            return expand(name);
         }
      } else {
         return expand(raw);
      }
   }

   private static boolean isBareName(@NotNull String s) {
      // Text with a namespace separator, a path separator or the .png suffix counts as already
      // qualified.
      return s.indexOf(58) < 0 && s.indexOf(47) < 0 && !s.endsWith(".png");
   }

   @NotNull
   private static Optional<ResourceLocation> expand(@Nullable String raw) {
      if (raw != null && !raw.isBlank()) {
         String s = raw.trim();
         String namespace = "pointblank";
         // An empty namespace before the colon keeps the default. Example: "gold" becomes
         // pointblank:textures/item/gold.png, "mymod:skins/x" becomes mymod:skins/x.png, and ":"
         // alone gives empty.
         int colon = s.indexOf(58);
         if (colon >= 0) {
            if (colon > 0) {
               namespace = s.substring(0, colon);
            }

            s = s.substring(colon + 1);
         }

         if (s.isEmpty()) {
            return Optional.empty();
         } else {
            if (s.indexOf(47) < 0) {
               s = "textures/item/" + s;
            }

            if (!s.endsWith(".png")) {
               s = s + ".png";
            }

            return Optional.ofNullable(ResourceLocation.m_214293_(namespace, s));
         }
      } else {
         return Optional.empty();
      }
   }
}
