/*
 * Stores a bullet color tint on an item stack under its own compound tag and blends color channels
 * with it. The canonical constructor normalizes every input, so any tint, whether read or built in
 * code, has a 24-bit color, intensity in 0..1, only the four known part bits and a non-null blend.
 * The mix methods push a channel toward the tint by the blend mode, then fade back toward the
 * original by intensity. Part flags convert to and from comma-separated names.
 */
package org.bridatro.pointblankevents.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.OptionalInt;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public record BulletTint(int color, float intensity, int parts, BulletTint.BlendMode blend) {
   public static final String TAG_KEY = "PBEBullet";
   /**
    * Each part is one bit matching the index order of PART_NAMES, so bit 1 << i names
    * PART_NAMES[i]; PARTS_ALL is all four together.
    */
   public static final int PART_TRACER = 1;
   public static final int PART_MUZZLE = 2;
   public static final int PART_IMPACT = 4;
   public static final int PART_TRAIL = 8;
   public static final int PARTS_ALL = 15;
   public static final float DEFAULT_INTENSITY = 1.0F;
   private static final String KEY_COLOR = "color";
   private static final String KEY_INTENSITY = "intensity";
   private static final String KEY_PARTS = "parts";
   private static final String KEY_BLEND = "blend";
   private static final String[] PART_NAMES = new String[]{"tracer", "muzzle", "impact", "trail"};

   public BulletTint(int color, float intensity, int parts) {
      this(color, intensity, parts, BulletTint.BlendMode.REPLACE);
   }

   public BulletTint {
      // Masks to the low 24 bits, dropping any alpha byte; intensity is clamped to 0..1 and parts
      // to the four known bits.
      color &= 16777215;
      intensity = Mth.m_14036_(intensity, 0.0F, 1.0F);
      parts &= PARTS_ALL;
      blend = blend == null ? BulletTint.BlendMode.REPLACE : blend;
   }

   @NotNull
   public static BulletTint of(int color) {
      return new BulletTint(color, DEFAULT_INTENSITY, PARTS_ALL, BulletTint.BlendMode.REPLACE);
   }

   @Nullable
   public static BulletTint read(@Nullable ItemStack stack) {
      // Null for a null or empty stack, a missing subtag, or a subtag without a color; other
      // missing keys fall back to full intensity, all parts and REPLACE.
      if (stack != null && !stack.m_41619_()) {
         CompoundTag tag = stack.m_41783_();
         if (tag != null && tag.m_128425_("PBEBullet", 10)) {
            CompoundTag sub = tag.m_128469_("PBEBullet");
            if (!sub.m_128441_("color")) {
               return null;
            } else {
               float intensity = sub.m_128441_("intensity") ? sub.m_128457_("intensity") : DEFAULT_INTENSITY;
               int parts = sub.m_128441_("parts") ? sub.m_128451_("parts") : PARTS_ALL;
               // An unknown blend name does not fail the read, because parse maps it to REPLACE.
               BulletTint.BlendMode blend = sub.m_128425_("blend", 8) ? BulletTint.BlendMode.parse(sub.m_128461_("blend")) : BulletTint.BlendMode.REPLACE;
               return new BulletTint(sub.m_128451_("color") & 16777215, Mth.m_14036_(intensity, 0.0F, 1.0F), parts & PARTS_ALL, blend);
            }
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   public void write(@NotNull ItemStack stack) {
      CompoundTag sub = new CompoundTag();
      sub.m_128405_("color", this.color);
      sub.m_128350_("intensity", this.intensity);
      sub.m_128405_("parts", this.parts);
      sub.m_128359_("blend", this.blend.serializedName);
      // Replaces any earlier tint wholesale, creating the stack's root tag when absent.
      stack.m_41784_().m_128365_("PBEBullet", sub);
   }

   public static void clear(@NotNull ItemStack stack) {
      CompoundTag tag = stack.m_41783_();
      if (tag != null) {
         tag.m_128473_("PBEBullet");
      }
   }

   public boolean covers(int part) {
      return (this.parts & part) != 0;
   }

   /**
    * With no parts or zero intensity the tint changes nothing, so callers can treat it as absent.
    */
   public boolean isEmpty() {
      return this.parts == 0 || this.intensity <= 0.0F;
   }

   public float mixRed(float r) {
      return this.mix(r, this.color >> 16 & 0xFF);
   }

   public float mixGreen(float g) {
      return this.mix(g, this.color >> 8 & 0xFF);
   }

   public float mixBlue(float b) {
      return this.mix(b, this.color & 0xFF);
   }

   /**
    * Alpha of the input is dropped. Example: color 0x808080, tint 0xFF0000, REPLACE at intensity
    * 0.5 gives red 0.502 + 0.498 × 0.5 ≈ 0.751 → 192 and green and blue 0.502 × 0.5 ≈ 0.251 → 64,
    * so 0xC04040.
    */
   public int mixPacked(int color) {
      int r = Math.round(this.mix((color >> 16 & 0xFF) / 255.0F, this.color >> 16 & 0xFF) * 255.0F);
      int g = Math.round(this.mix((color >> 8 & 0xFF) / 255.0F, this.color >> 8 & 0xFF) * 255.0F);
      int b = Math.round(this.mix((color & 0xFF) / 255.0F, this.color & 0xFF) * 255.0F);
      return r << 16 | g << 8 | b;
   }

   /**
    * The channel is a 0..1 float, the tint a 0..255 byte. Example: channel 0.5, tint byte 255, ADD
    * targets min(1, 1.5) = 1 and at intensity 0.5 returns 0.75; MULTIPLY with the same byte leaves
    * 0.5.
    */
   private float mix(float channel, int tintByte) {
      float tint = tintByte / 255.0F;
      float blended = switch (this.blend) {
         case REPLACE -> tint;
         case ADD -> Math.min(1.0F, channel + tint);
         case MULTIPLY -> channel * tint;
         case SCREEN -> 1.0F - (1.0F - channel) * (1.0F - tint);
         default -> throw new IncompatibleClassChangeError();
      };
      return Mth.m_14036_(channel + (blended - channel) * this.intensity, 0.0F, 1.0F);
   }

   @NotNull
   public static OptionalInt parseParts(@Nullable String raw) {
      if (raw != null && !raw.isBlank()) {
         String token = raw.trim().toLowerCase(Locale.ROOT);
         if (token.equals("all")) {
            return OptionalInt.of(PARTS_ALL);
         } else if (token.equals("none")) {
            return OptionalInt.of(0);
         } else {
            int bits = 0;

            for (String part : token.split(",")) {
               String name = part.trim();
               if (!name.isEmpty()) {
                  int bit = 0;

                  for (int i = 0; i < PART_NAMES.length; i++) {
                     if (PART_NAMES[i].equals(name)) {
                        bit = 1 << i;
                        break;
                     }
                  }

                  if (bit == 0) {
                     return OptionalInt.empty();
                  }

                  bits |= bit;
               }
            }

            return bits == 0 ? OptionalInt.empty() : OptionalInt.of(bits);
         }
      } else {
         return OptionalInt.empty();
      }
   }

   @NotNull
   public static String describeParts(int parts) {
      if ((parts & PARTS_ALL) == PARTS_ALL) {
         return "all";
      } else {
         List<String> names = new ArrayList<>(PART_NAMES.length);

         for (int i = 0; i < PART_NAMES.length; i++) {
            if ((parts & 1 << i) != 0) {
               names.add(PART_NAMES[i]);
            }
         }

         return names.isEmpty() ? "none" : String.join(",", names);
      }
   }

   @NotNull
   public static String[] partNames() {
      // Returns a copy so callers cannot alter the array that parsing and description index by
      // bit.
      return PART_NAMES.clone();
   }

   public static enum BlendMode {
      REPLACE("replace"),
      ADD("add"),
      MULTIPLY("multiply"),
      SCREEN("screen");

      private final String serializedName;

      private BlendMode(@NotNull String serializedName) {
         this.serializedName = serializedName;
      }

      @NotNull
      public String serializedName() {
         return this.serializedName;
      }

      @NotNull
      public static BulletTint.BlendMode parse(@Nullable String raw) {
         if (raw != null) {
            for (BulletTint.BlendMode mode : values()) {
               if (mode.serializedName.equalsIgnoreCase(raw.trim())) {
                  return mode;
               }
            }
         }

         return REPLACE;
      }
   }
}
