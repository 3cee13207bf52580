package org.bridatro.pointblankevents.register;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/// Reloadable registry of stack group declarations.
///
/// A stack group is named by the path of its file. A group may carry _attribute caps_: each
/// [AttributeCap] bands a single (attribute, operation) pair inside the group, so one group can
/// bound several attributes at once. A group without caps is still registered, with an empty
/// cap map.
///
/// Files are read in ID order; when two files bound the same pair of the same group, the later
/// file wins and a warning is logged.
public enum PBEventStackGroups {
  ;

  private static final Logger LOGGER = LogUtils.getLogger();
  private static final AtomicLong GENERATION = new AtomicLong();

  /**
   * Replaced wholesale on each reload rather than mutated, so a reader holding the previous map
   * keeps a consistent snapshot.
   */
  private static volatile Map<String, Map<CapKey, AttributeCap>> groups = Map.of();
  /// Whether any loaded group carries at least one cap; lets [#cap] answer without a lookup
  /// while no group is capped.
  private static volatile boolean anyCaps = false;

  /// Monotonically increments on every [#replace].
  public static long generation() {
    return GENERATION.get();
  }

  /// Whether any loaded stack group carries an attribute cap.
  public static boolean anyCaps() {
    return anyCaps;
  }

  /// The cap governing one attribute's one operation inside one group, or `null` when that
  /// pair is uncapped or the group is unknown.
  @Nullable
  public static AttributeCap cap(@Nullable String group, @NotNull ResourceLocation attributeId, @NotNull AttributeModifier.Operation operation) {
    // A null group is never capped. The anyCaps check skips the map lookup and the key allocation
    // while nothing is capped.
    if (group == null || !anyCaps) {
      return null;
    }
    Map<CapKey, AttributeCap> declared = groups.get(group);
    return declared != null ? declared.get(new CapKey(attributeId, operation)) : null;
  }

  /// The complete registry as published: each group name mapped to its caps.
  public static @NotNull Map<String, Map<CapKey, AttributeCap>> declared() {
    return groups;
  }

  /// Rebuilds the registry from a datapack reload. A malformed file is skipped rather than
  /// blocking the reload, and a colliding cap resolves to the later-loading file with a warning.
  public static void replace(@NotNull Map<ResourceLocation, JsonElement> resources) {
    // Sorting by the full ID string fixes which file counts as later. When two files resolve to
    // the same group and pair, the one whose ID string sorts last overrides.
    List<Map.Entry<ResourceLocation, JsonElement>> ordered = new ArrayList<>(resources.entrySet());
    ordered.sort(Comparator.comparing(e -> e.getKey().toString()));

    Map<String, Map<CapKey, AttributeCap>> loaded = new LinkedHashMap<>();
    int capCount = 0;
    for (Map.Entry<ResourceLocation, JsonElement> file : ordered) {
      String name = file.getKey().m_135815_();
      try {
        // Parsing comes before computeIfAbsent, so a file that throws registers nothing, not even
        // an empty group. Caps already merged from earlier files for that group stay.
        Map<CapKey, AttributeCap> group = parse(file.getKey(), file.getValue());
        Map<CapKey, AttributeCap> merged = loaded.computeIfAbsent(name, k -> new LinkedHashMap<>());
        group.forEach((key, cap) -> {
          AttributeCap previous = merged.put(key, cap);
          // Records compare by value, so re-declaring an identical cap is silent and only a
          // differing one warns.
          if (previous != null && !previous.equals(cap)) {
            LOGGER.warn("[{}] stack group '{}' already bounded {} {}; {} replaces {}", file.getKey(), name, key.attributeId(), key.operation().name().toLowerCase(Locale.ROOT), cap, previous);
          }
        });
        capCount += group.size();
      } catch (IllegalArgumentException ex) {
        LOGGER.warn("[{}] invalid stack group: {}", file.getKey(), ex.getMessage());
      }
    }

    Map<String, Map<CapKey, AttributeCap>> published = new LinkedHashMap<>();
    // Map.copyOf makes every published map unmodifiable, so callers of declared() cannot alter the
    // registry. It also drops the LinkedHashMap insertion order, so iteration order is
    // unspecified.
    loaded.forEach((name, group) -> published.put(name, Map.copyOf(group)));
    groups = Map.copyOf(published);
    // A bare group contributes an empty map, which does not count toward anyCaps.
    anyCaps = published.values().stream().anyMatch(group -> !group.isEmpty());
    // Bumped only after both volatile fields are written, so a caller that sees the new generation
    // also sees the new groups and anyCaps.
    GENERATION.incrementAndGet();
    LOGGER.info("[PBEventStackGroups] Loaded {} stack group(s) carrying {} attribute cap(s)", published.size(), capCount);
  }

  private static @NotNull Map<CapKey, AttributeCap> parse(@NotNull ResourceLocation source, @NotNull JsonElement element) {
    if (!element.isJsonObject()) {
      throw new IllegalArgumentException("root must be an object");
    }
    JsonObject root = element.getAsJsonObject();

    // A group may be declared bare, carrying no cap of its own; that is logged rather than warned.
    JsonElement declared = root.get("attributeCaps");
    // An explicit JSON null is treated like an absent key.
    if (declared == null || declared.isJsonNull()) {
      LOGGER.info("[{}] stack group declares no attributeCaps", source);
      return Map.of();
    }
    if (!declared.isJsonObject()) {
      throw new IllegalArgumentException("'attributeCaps' must be an object keyed by attribute id");
    }

    Map<CapKey, AttributeCap> caps = new LinkedHashMap<>();
    // Any bad entry throws, which discards the whole file rather than only that entry.
    for (Map.Entry<String, JsonElement> entry : declared.getAsJsonObject().entrySet()) {
      ResourceLocation attributeId = ResourceLocation.m_135820_(entry.getKey());
      if (attributeId == null) {
        throw new IllegalArgumentException("'" + entry.getKey() + "' is not a readable attribute id");
      }
      AttributeCap cap = parseCap(attributeId, entry.getValue());
      if (caps.put(new CapKey(attributeId, cap.operation()), cap) != null) {
        // Two distinct keys can still name the same attribute, e.g. with and without the
        // default namespace.
        throw new IllegalArgumentException("'" + entry.getKey() + "' is bounded twice for the same operation");
      }
    }
    return caps;
  }

  /// Two shapes are accepted: a bare number is the `max` of the ADDITION pool; an object may
  /// name the operation the band governs and declares `max`, `min`, or both.
  private static @NotNull AttributeCap parseCap(@NotNull ResourceLocation attributeId, @NotNull JsonElement declared) {
    if (declared.isJsonPrimitive() && declared.getAsJsonPrimitive().isNumber()) {
      // The bare form can only set an upper bound on ADDITION. A floor or another operation needs
      // the object form.
      return new AttributeCap(attributeId, AttributeModifier.Operation.ADDITION, declared.getAsDouble(), null);
    }
    if (!declared.isJsonObject()) {
      throw new IllegalArgumentException("cap for '" + attributeId + "' must be a number or an object");
    }
    JsonObject object = declared.getAsJsonObject();

    // Only a primitive operation is read. An absent one, or one given as an object or array, falls
    // back to ADDITION.
    String rawOperation = object.has("operation") && object.get("operation").isJsonPrimitive() ? object.get("operation").getAsString() : null;
    AttributeModifier.Operation operation = rawOperation == null ? AttributeModifier.Operation.ADDITION : PBEventCombatRules.parseOperation(rawOperation);
    if (operation == null) {
      throw new IllegalArgumentException("cap for '" + attributeId + "' has unknown operation '" + rawOperation + "', expected addition, multiply_base, or multiply_total");
    }

    Double max = optionalNumber(object, "max");
    Double min = optionalNumber(object, "min");
    if (max == null && min == null) {
      throw new IllegalArgumentException("cap for '" + attributeId + "' declares neither max nor min");
    }
    // Equal min and max is accepted and pins the total to that value.
    if (max != null && min != null && min > max) {
      throw new IllegalArgumentException("cap for '" + attributeId + "' has min " + min + " above max " + max);
    }
    return new AttributeCap(attributeId, operation, max, min);
  }

  private static @Nullable Double optionalNumber(@NotNull JsonObject root, @NotNull String field) {
    JsonElement element = root.get(field);
    // Explicit null counts as absent, so {"max": null, "min": 3} declares a floor only.
    if (element == null || element.isJsonNull()) {
      return null;
    }
    if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
      throw new IllegalArgumentException("'" + field + "' must be a number");
    }
    return element.getAsDouble();
  }

  /// The identity of one band inside a group: which attribute, and which operation the band
  /// governs. One attribute can carry separate caps for different operations.
  public record CapKey(@NotNull ResourceLocation attributeId, @NotNull AttributeModifier.Operation operation) {
  }

  /// One declared band: a single attribute capped on a single operation, either above, below,
  /// or both.
  public record AttributeCap(@NotNull ResourceLocation attributeId, @NotNull AttributeModifier.Operation operation, @Nullable Double max, @Nullable Double min) {

    /// The coefficient bringing `total` inside the band:
    /// - `max / total` when above `max`;
    /// - otherwise `min / total` when below `min`.
    ///
    /// `1` inside the band, or when `total` is zero and there is nothing to scale.
    public double scale(double total) {
      // Zero is checked first because both branches below divide by total.
      if (total == 0.0D) {
        return 1.0D;
      }
      // Max is tested before min. With min <= max, as parsing enforces, a total cannot lie outside
      // both sides at once. E.g. max 10 and total 25 give 0.4; min 2 and total 0.5 give 4.
      if (max != null && total > max) {
        return max / total;
      }
      if (min != null && total < min) {
        return min / total;
      }
      return 1.0D;
    }

    /// Whether this band governs a term expressed in any of the given operations.
    public boolean governsAnyOf(@NotNull Set<AttributeModifier.Operation> operations) {
      return operations.contains(operation);
    }

    @Override
    public @NotNull String toString() {
      StringBuilder s = new StringBuilder(attributeId.toString()).append(' ').append(operation.name().toLowerCase(Locale.ROOT));
      if (max != null) {
        s.append(" max ").append(max);
      }
      if (min != null) {
        s.append(" min ").append(min);
      }
      return s.toString();
    }
  }
}
