package org.bridatro.pointblankevents.register;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/// One weighted perk entry: a trait, its base weight, and a quality that shifts the weight with
/// luck. Declared either as a bare trait ID (default weight, no quality) or as an object.
public record PerkEntry(@NotNull ResourceLocation trait, int weight, int quality) {
  private static final Logger LOGGER = LogUtils.getLogger();

  /// The weight an entry carries when it declares none.
  public static final int DEFAULT_WEIGHT = 1;

  /// The weight this entry carries for the given luck: `weight + quality * luck`, floored, and
  /// never below `0`.
  public int effectiveWeight(float luck) {
    // E.g. weight 1, quality 2 and luck 0.75 give 2.5, so 2. Weight 3, quality -2 and luck 2 give
    // -1, so 0. A negative quality lowers the weight as luck rises.
    return Math.max(Mth.m_14143_(weight + quality * luck), 0);
  }

  /// One entry, or nothing when it cannot be read; unreadable entries are logged.
  public static @Nullable PerkEntry parse(@Nullable JsonElement element, @NotNull String source) {
    if (element == null || element.isJsonNull()) {
      return null;
    }
    if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
      ResourceLocation trait = ResourceLocation.m_135820_(element.getAsString().trim());
      if (trait == null) {
        LOGGER.warn("[{}] unreadable perk trait ID '{}'", source, element.getAsString());
        return null;
      }
      return new PerkEntry(trait, DEFAULT_WEIGHT, 0);
    }
    if (!element.isJsonObject()) {
      LOGGER.warn("[{}] perk entries must be a trait ID or an object", source);
      return null;
    }
    JsonObject object = element.getAsJsonObject();
    JsonElement traitEl = object.get("trait");
    if (traitEl == null || !traitEl.isJsonPrimitive() || !traitEl.getAsJsonPrimitive().isString()) {
      LOGGER.warn("[{}] perk entry is missing a 'trait' ID", source);
      return null;
    }
    ResourceLocation trait = ResourceLocation.m_135820_(traitEl.getAsString().trim());
    if (trait == null) {
      LOGGER.warn("[{}] perk entry has an unreadable trait ID '{}'", source, traitEl.getAsString());
      return null;
    }
    // A weight that is missing or not a number silently becomes DEFAULT_WEIGHT. Zero is kept, and
    // quality has no range check.
    int weight = intOr(object, "weight", DEFAULT_WEIGHT);
    // A negative weight is refused rather than clamped; only this entry is dropped.
    if (weight < 0) {
      LOGGER.warn("[{}] perk entry '{}' has a negative weight, ignoring the entry", source, trait);
      return null;
    }
    return new PerkEntry(trait, weight, intOr(object, "quality", 0));
  }

  /// Every readable entry of a declaration. An array yields each readable element, dropping
  /// unreadable ones on their own; any other element is read as a single entry.
  public static @NotNull List<PerkEntry> parseAll(@Nullable JsonElement element, @NotNull String source) {
    if (element == null || element.isJsonNull()) {
      return List.of();
    }
    if (!element.isJsonArray()) {
      PerkEntry single = parse(element, source);
      return single == null ? List.of() : List.of(single);
    }
    List<PerkEntry> entries = new ArrayList<>();
    for (JsonElement el : element.getAsJsonArray()) {
      PerkEntry entry = parse(el, source);
      if (entry != null) {
        entries.add(entry);
      }
    }
    // An empty array, or one with no readable element, yields an empty list. The result is
    // unmodifiable either way.
    return entries.isEmpty() ? List.of() : List.copyOf(entries);
  }

  private static int intOr(@NotNull JsonObject obj, @NotNull String key, int fallback) {
    JsonElement el = obj.get(key);
    // Strings, booleans, arrays and objects all take the fallback without a warning.
    return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber() ? el.getAsInt() : fallback;
  }
}
