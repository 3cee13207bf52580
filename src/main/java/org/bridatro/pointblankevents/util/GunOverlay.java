/*
 * Describes an animated overlay on a gun, an effect plus two packed colors, speed, intensity,
 * scale, pixelation and a seed, stored as one compound tag on the stack. Building through of, or a
 * key missing on read, takes the effect's own defaults, with pixelation defaulting to
 * DEFAULT_PIXELATION. Static helpers parse and format colors from text, and the instance helpers
 * split a packed color into 0..1 channels.
 */
package org.bridatro.pointblankevents.util;

import java.util.OptionalInt;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.register.GunOverlayEffect;

public record GunOverlay(@NotNull GunOverlayEffect effect, int colorA, int colorB, float speed, float intensity, float scale, float pixelation, int seed) {
   public static final String TAG_KEY = "PBEOverlay";
   public static final float DEFAULT_PIXELATION = 16.0F;
   private static final String KEY_EFFECT = "effect";
   private static final String KEY_COLOR_A = "colorA";
   private static final String KEY_COLOR_B = "colorB";
   private static final String KEY_SPEED = "speed";
   private static final String KEY_INTENSITY = "intensity";
   private static final String KEY_SCALE = "scale";
   private static final String KEY_PIXELATION = "pixelation";
   private static final String KEY_SEED = "seed";

   public GunOverlay(@NotNull GunOverlayEffect effect, int colorA, int colorB, float speed, float intensity, float scale, int seed) {
      this(effect, colorA, colorB, speed, intensity, scale, DEFAULT_PIXELATION, seed);
   }

   @NotNull
   public static GunOverlay of(@NotNull GunOverlayEffect effect, int seed) {
      // Every visual setting comes from the effect, so only the seed differs between overlays of
      // one effect.
      return new GunOverlay(effect, effect.defaultColorA(), effect.defaultColorB(), effect.defaultSpeed(), effect.defaultIntensity(), effect.defaultScale(), DEFAULT_PIXELATION, seed);
   }

   @Nullable
   public static GunOverlay read(@Nullable ItemStack stack) {
      if (stack != null && !stack.m_41619_()) {
         CompoundTag tag = stack.m_41783_();
         if (tag != null && tag.m_128425_("PBEOverlay", 10)) {
            CompoundTag nbt = tag.m_128469_("PBEOverlay");
            GunOverlayEffect effect = GunOverlayEffect.byId(nbt.m_128461_("effect"));
            return effect == null ? null : new GunOverlay(effect, nbt.m_128441_("colorA") ? nbt.m_128451_("colorA") : effect.defaultColorA(), nbt.m_128441_("colorB") ? nbt.m_128451_("colorB") : effect.defaultColorB(), nbt.m_128441_("speed") ? nbt.m_128457_("speed") : effect.defaultSpeed(), nbt.m_128441_("intensity") ? nbt.m_128457_("intensity") : effect.defaultIntensity(), nbt.m_128441_("scale") ? nbt.m_128457_("scale") : effect.defaultScale(), nbt.m_128441_("pixelation") ? nbt.m_128457_("pixelation") : DEFAULT_PIXELATION, nbt.m_128451_("seed"));
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   public void write(@NotNull ItemStack stack) {
      CompoundTag nbt = new CompoundTag();
      nbt.m_128359_("effect", this.effect.id());
      nbt.m_128405_("colorA", this.colorA);
      nbt.m_128405_("colorB", this.colorB);
      nbt.m_128350_("speed", this.speed);
      nbt.m_128350_("intensity", this.intensity);
      nbt.m_128350_("scale", this.scale);
      nbt.m_128350_("pixelation", this.pixelation);
      nbt.m_128405_("seed", this.seed);
      // Every field is written, so a later read never needs defaults; any earlier overlay is
      // replaced.
      stack.m_41784_().m_128365_("PBEOverlay", nbt);
   }

   public static void clear(@NotNull ItemStack stack) {
      CompoundTag tag = stack.m_41783_();
      if (tag != null) {
         tag.m_128473_("PBEOverlay");
      }
   }

   public float phase() {
      // Example: seed 1000 gives 1000 % 628 = 372, so 3.72; a negative seed gives a negative phase
      // because the remainder keeps the sign.
      return (this.seed % 628) / 100.0F;
   }

   @NotNull
   public static OptionalInt parseColor(@Nullable String raw) {
      if (raw == null) {
         return OptionalInt.empty();
      } else {
         String token = raw.trim();
         boolean explicitHex = false;
         if (token.startsWith("#")) {
            token = token.substring(1);
            explicitHex = true;
         } else if (token.startsWith("0x") || token.startsWith("0X")) {
            token = token.substring(2);
            explicitHex = true;
         }

         if (token.isEmpty()) {
            return OptionalInt.empty();
         } else {
            try {
               int value = Integer.parseInt(token, !explicitHex && token.length() != 6 ? 10 : 16);
               return value >= 0 && value <= 16777215 ? OptionalInt.of(value) : OptionalInt.empty();
            } catch (NumberFormatException e) {
               return OptionalInt.empty();
            }
         }
      }
   }

   @NotNull
   public static String toHex(int packed) {
      // Masks to 24 bits first, so -1 prints as 0xFFFFFF and 0xFF8800 stays 0xFF8800.
      return String.format("0x%06X", packed & 16777215);
   }

   /**
    * These ignore the record's fields and only unpack the given color; 0xFF8800 gives red 1.0,
    * green about 0.533, blue 0.
    */
   public float red(int packed) {
      return (packed >> 16 & 255) / 255.0F;
   }

   public float green(int packed) {
      return (packed >> 8 & 255) / 255.0F;
   }

   public float blue(int packed) {
      return (packed & 255) / 255.0F;
   }

   @NotNull
   public GunOverlayEffect effect() {
      return this.effect;
   }
}
