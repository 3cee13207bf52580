package org.bridatro.pointblankevents.register;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BinaryOperator;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/// Folds the layers of a data file that several packs write at the same path.
///
/// Each layer either replaces the layer below it outright or, by declaring `"replace": false`,
/// merges over it key by key with the caller's merge function.
public enum PackLayers {
  ;

  /// The key a layer sets to `false` to merge onto the layer below instead of replacing it.
  public static final String REPLACE_KEY = "replace";

  private static final Logger LOGGER = LogUtils.getLogger();

  /// Walks every layer of `directory` and folds each file's declarations into one document.
  /// Each layer is parsed with the caller's `gson`.
  public static @NotNull Map<ResourceLocation, JsonElement> fold(@NotNull ResourceManager manager, @NotNull String directory, @NotNull Gson gson, @NotNull BinaryOperator<JsonObject> merge) {
    FileToIdConverter converter = FileToIdConverter.m_246568_(directory);
    Map<ResourceLocation, JsonElement> folded = new LinkedHashMap<>();
    // foldLayers treats each list's order as bottom layer to top layer.
    for (Map.Entry<ResourceLocation, List<Resource>> entry : converter.m_246760_(manager).entrySet()) {
      ResourceLocation file = entry.getKey();
      ResourceLocation id = converter.m_245273_(file);

      // Read every layer of the file; layers that fail to parse are dropped.
      List<JsonElement> raw = new ArrayList<>(entry.getValue().size());
      List<String> names = new ArrayList<>(entry.getValue().size());
      for (Resource layer : entry.getValue()) {
        JsonElement declaration = read(layer, file, gson);
        if (declaration != null) {
          raw.add(declaration);
          // names is filled only alongside raw, so index i names the pack of raw layer i.
          names.add(layer.m_215506_());
        }
      }
      JsonElement foldedFile = foldLayers(id, raw, names, merge);
      // A file whose every layer failed to parse is left out of the result.
      if (foldedFile != null) {
        folded.put(id, foldedFile);
      }
    }
    return folded;
  }

  /// Folds one file's in-order declarations: the first layer is taken as it is, and every layer
  /// above it either merges over or replaces as it declares. Returns the folded declaration with
  /// the `replace` key stripped out, or `null` when there is no layer.
  public static @Nullable JsonElement foldLayers(@NotNull ResourceLocation id, @NotNull List<JsonElement> raw, @NotNull List<String> names, @NotNull BinaryOperator<JsonObject> merge) {
    JsonElement declaration = null;
    List<String> merged = new ArrayList<>();
    for (int i = 0; i < raw.size(); i++) {
      JsonElement layer = raw.get(i);
      // A shorter names list falls back to a positional label, which is used only in log messages.
      String pack = i < names.size() ? names.get(i) : "pack " + i;
      // The lowest readable layer is always taken whole, even if it declares replace: false, since
      // there is nothing beneath it to merge onto. A replacing layer discards everything folded
      // below it.
      if (declaration == null || !mergesOntoLower(layer)) {
        declaration = layer;
        continue;
      }
      // Merging needs two objects; otherwise the layer replaces instead, with a warning.
      if (!declaration.isJsonObject() || !layer.isJsonObject()) {
        LOGGER.warn("[{}] pack '{}' asks to merge onto the pack below it, but one of the two is not an object; replacing instead", id, pack);
        declaration = layer;
        continue;
      }
      // The merge function receives both objects with their replace keys still present. The key is
      // removed only from the final result.
      declaration = merge.apply(declaration.getAsJsonObject(), layer.getAsJsonObject());
      merged.add(pack);
    }
    if (!merged.isEmpty()) {
      LOGGER.info("[{}] merged over by {}", id, String.join(", ", merged));
    }
    return declaration == null ? null : strippedOfReplaceKey(declaration);
  }

  /// Whether a layer asks to merge onto the layer beneath it: only an object whose `replace`
  /// is the boolean `false` does; anything else replaces.
  private static boolean mergesOntoLower(@NotNull JsonElement layer) {
    if (!layer.isJsonObject()) {
      return false;
    }
    JsonElement replace = layer.getAsJsonObject().get(REPLACE_KEY);
    // A string "false" or a number does not count, so such a layer replaces.
    return replace != null && replace.isJsonPrimitive() && replace.getAsJsonPrimitive().isBoolean() && !replace.getAsBoolean();
  }

  /// A copy of the folded declaration without the `replace` key, so it does not reach the
  /// consumer as an ordinary field.
  ///
  /// A declaration that is not an object, or carries no such key, is returned as it is.
  private static @NotNull JsonElement strippedOfReplaceKey(@NotNull JsonElement folded) {
    if (!folded.isJsonObject() || !folded.getAsJsonObject().has(REPLACE_KEY)) {
      return folded;
    }
    // A deep copy, so removing the key does not alter the parsed layer, which may be the same
    // object still held in raw.
    JsonObject stripped = folded.getAsJsonObject().deepCopy();
    stripped.remove(REPLACE_KEY);
    return stripped;
  }

  /// Parses one layer's file, logging and returning `null` when it cannot be read or parsed.
  private static @Nullable JsonElement read(@NotNull Resource layer, @NotNull ResourceLocation file, @NotNull Gson gson) {
    try (BufferedReader reader = layer.m_215508_()) {
      return GsonHelper.m_13776_(gson, reader, JsonElement.class);
    } catch (IOException | RuntimeException ex) {
      LOGGER.error("Couldn't parse data file {} from pack '{}'", file, layer.m_215506_(), ex);
      return null;
    }
  }
}
