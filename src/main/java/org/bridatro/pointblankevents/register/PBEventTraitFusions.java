package org.bridatro.pointblankevents.register;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/// Reloadable registry of trait fusion recipes: when a trait set contains every input of a
/// recipe, the recipe adds its `result` trait (and, by default, removes the inputs).
///
/// Resolution is a small forward-chaining pass over the trait set - fire every matching
/// recipe, materialise its result, and look again, because a result is itself an ordinary
/// trait and may complete the inputs of another recipe (A+B -> C, C+D -> E). Each recipe fires
/// at most once per resolution, and a fixed pass cap bounds the chain length.
public enum PBEventTraitFusions {
  ;

  /// Bound on the forward-chaining passes of [#resolve].
  public static final int MAX_DEPTH = 4;

  private static final Logger LOGGER = LogUtils.getLogger();
  private static final AtomicLong GENERATION = new AtomicLong();
  /**
   * Published as an immutable list that is already sorted, so resolve never sorts.
   */
  private static volatile List<Fusion> fusions = List.of();

  /// Monotonically increments on every [#replace].
  public static long generation() {
    return GENERATION.get();
  }

  /// Whether any recipes are loaded, so callers can skip resolution outright.
  public static boolean isEmpty() {
    return fusions.isEmpty();
  }

  /// Every loaded recipe, in deterministic order (priority descending, then ID).
  public static @NotNull List<Fusion> all() {
    return fusions;
  }

  /// Rebuilds the registry from a datapack reload. Entries are parsed forgivingly - a malformed
  /// recipe is skipped so the rest still load - and the list is ordered once so resolution is
  /// deterministic.
  public static void replace(@NotNull Map<ResourceLocation, JsonElement> resources) {
    List<Fusion> loaded = new ArrayList<>();
    List<ResourceLocation> ids = new ArrayList<>(resources.keySet());
    ids.sort(ResourceLocation::compareTo);
    for (ResourceLocation id : ids) {
      JsonElement cfg = resources.get(id);
      if (cfg == null || !cfg.isJsonObject()) {
        LOGGER.warn("[PBEventTraitFusions] '{}' must be an object, ignoring", id);
        continue;
      }
      Fusion fusion = parse(id, cfg.getAsJsonObject());
      if (fusion != null) {
        loaded.add(fusion);
      }
    }
    // Higher priority first; ties broken by ID so the chain order is stable across reloads.
    loaded.sort(Comparator.comparingInt(Fusion::priority).reversed().thenComparing(Fusion::id, ResourceLocation::compareTo));
    fusions = List.copyOf(loaded);
    GENERATION.incrementAndGet();
    if (!loaded.isEmpty()) {
      LOGGER.info("[PBEventTraitFusions] {} trait fusion(s) loaded", loaded.size());
    }
  }

  /// Folds every triggered fusion into `active` and returns the resolved set. Returns the input
  /// unchanged (same reference) when nothing fires. The result is a fresh set only once a
  /// fusion actually resolves.
  ///
  /// Each pass re-reads the current working set, so a fusion whose inputs are themselves produced
  /// by another fusion fires correctly. Passes repeat while anything fired, bounded by
  /// [#MAX_DEPTH].
  public static @NotNull Set<ResourceLocation> resolve(@NotNull Set<ResourceLocation> active) {
    // Read once into a local, so a reload during resolution cannot swap the recipe list between
    // passes.
    List<Fusion> recipes = fusions;
    if (recipes.isEmpty() || active.isEmpty()) {
      return active;
    }
    // Copy lazily: nothing is allocated until a recipe actually fires, so a trait set that
    // matches no recipe is returned as the very same set that was passed in.
    Set<ResourceLocation> working = active;
    Set<ResourceLocation> copy = null;
    Set<ResourceLocation> fired = new LinkedHashSet<>();
    // Recipes run in list order, and each sees the working set as left by those before it in the
    // same pass. So A+B -> C followed by C+D -> E completes in one pass, while if C+D sorts first
    // it fires in the second. A pass in which nothing fires ends the loop early. A chain needing
    // more than MAX_DEPTH passes leaves its later steps unfired.
    for (int depth = 0; depth < MAX_DEPTH; depth++) {
      boolean changed = false;
      for (Fusion fusion : recipes) {
        // A consuming recipe removes its inputs, so a later-sorted recipe sharing an input no
        // longer matches. Priority decides which recipe gets the shared trait.
        if (fired.contains(fusion.id()) || !working.containsAll(fusion.inputs())) {
          continue;
        }
        if (copy == null) {
          copy = new LinkedHashSet<>(working);
          working = copy;
        }
        // Marked by ID, so a recipe whose inputs reappear after a later fusion does not fire a
        // second time.
        fired.add(fusion.id());
        if (fusion.consume()) {
          copy.removeAll(fusion.inputs());
        }
        // add() is idempotent when the set already carries the result.
        copy.add(fusion.result());
        changed = true;
      }
      if (!changed) {
        break;
      }
    }
    return working;
  }

  private static @Nullable Fusion parse(@NotNull ResourceLocation id, @NotNull JsonObject cfg) {
    // Inputs use the trait-selector grammar. Categories are not taken as inputs because a
    // fusion needs concrete traits; any declared ones are ignored with a warning.
    TraitSelector inputs = TraitSelector.parse(cfg.get("inputs"), id.toString(), "inputs");
    // Only concrete traits count here. Declared categories do not help reach the minimum of two.
    if (inputs.traits().size() < 2) {
      LOGGER.warn("[PBEventTraitFusions] '{}' needs at least two input traits, ignoring", id);
      return null;
    }
    if (!inputs.categories().isEmpty()) {
      LOGGER.warn("[PBEventTraitFusions] '{}' cannot take categories as inputs, ignoring those entries", id);
    }

    JsonElement resultEl = cfg.get("result");
    if (resultEl == null || !resultEl.isJsonPrimitive() || !resultEl.getAsJsonPrimitive().isString()) {
      LOGGER.warn("[PBEventTraitFusions] '{}' needs a 'result' trait ID, ignoring", id);
      return null;
    }
    ResourceLocation result = ResourceLocation.m_135820_(resultEl.getAsString().trim());
    if (result == null) {
      LOGGER.warn("[PBEventTraitFusions] '{}' has an unreadable result '{}', ignoring", id, resultEl.getAsString());
      return null;
    }
    // A result that is also one of its own inputs is refused up front.
    if (inputs.traits().contains(result)) {
      LOGGER.warn("[PBEventTraitFusions] '{}' lists its own result '{}' as an input, ignoring", id, result);
      return null;
    }

    // consume defaults to true when absent or when it is not a primitive.
    boolean consume = !cfg.has("consume") || !cfg.get("consume").isJsonPrimitive() || cfg.get("consume").getAsBoolean();
    int priority;
    try {
      // priority defaults to 0. A primitive that does not read as an int throws
      // NumberFormatException, which drops the recipe.
      priority = cfg.has("priority") && cfg.get("priority").isJsonPrimitive() ? cfg.get("priority").getAsInt() : 0;
    } catch (NumberFormatException e) {
      LOGGER.warn("[PBEventTraitFusions] '{}' has an unreadable priority '{}', ignoring", id, cfg.get("priority"));
      return null;
    }
    return new Fusion(id, inputs.traits(), result, consume, priority);
  }

  /// One fusion recipe. `inputs` are the trait IDs that must ALL be present to fire; `result` is
  /// the trait added when it fires, and the inputs are removed when `consume` is true. `id` and
  /// `priority` order resolution.
  public record Fusion(@NotNull ResourceLocation id, @NotNull Set<ResourceLocation> inputs, @NotNull ResourceLocation result, boolean consume, int priority) {
    public Fusion {
      // Freeze the inputs so a loaded recipe cannot be mutated afterwards.
      inputs = Set.copyOf(inputs);
    }
  }
}
