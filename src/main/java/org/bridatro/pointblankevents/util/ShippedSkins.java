package org.bridatro.pointblankevents.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.bridatro.pointblankevents.client.texture.ClientTextureLister;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the shipped skin index ({@code pointblankevents:pbtex/skins.json}).
 *
 * <p>Provides the declared preset set ({@link #isPreset}) and the per-gun skin
 * index used for skin suggestions.
 */
public final class ShippedSkins {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShippedSkins.class);
    private static final String INDEX_PATH = "/assets/pointblankevents/pbtex/skins.json";

    private record Catalog(@NotNull Set<String> presets,
                           @NotNull Map<String, List<String>> skinsByGun) {
        static final Catalog EMPTY = new Catalog(Set.of(), Map.of());
    }

    /**
     * Loaded lazily. The volatile read plus the locked re-check ensure load() runs once even under
     * concurrent first calls.
     */
    @Nullable
    private static volatile Catalog catalog;

    private ShippedSkins() {
    }

    /** Whether {@code skin} is one of the shipped presets. */
    public static boolean isPreset(@Nullable String skin) {
        return skin != null && catalog().presets().contains(skin);
    }

    /** Whether {@code gun} ships a skin with {@code skin} ({@code <gun>_<skin>}). */
    public static boolean hasSkin(@Nullable String gun, @Nullable String skin) {
        if (gun == null || skin == null) {
            return false;
        }
        List<String> list = catalog().skinsByGun().get(gun);
        return list != null && list.contains(skin);
    }

    /**
     * Full {@code <gun>_<skin>} list from the shipped index.
     *
     * @param targeted the held gun; when it ships skins only those are returned,
     *                 otherwise the union of every gun's skins.
     */
    @NotNull
    public static List<String> suggestionsFor(@Nullable ItemStack targeted) {
        Map<String, List<String>> byGun = catalog().skinsByGun();
        if (byGun.isEmpty()) {
            return List.of();
        }
        String gun = gunName(targeted);
        if (gun != null && byGun.containsKey(gun)) {
            // Example: gun ak with skins [red, blue] yields ak_red, ak_blue.
            return byGun.get(gun).stream().map(s -> gun + "_" + s).toList();
        }
        // When the gun is unknown or ships no skins, this returns every gun's skins in index
        // order.
        List<String> all = new ArrayList<>();
        byGun.forEach((g, skins) -> skins.forEach(s -> all.add(g + "_" + s)));
        return all;
    }

    /**
     * The skin catalog: the live texture listing on the client, else the shipped
     * index. Filtered to the held gun's entries ({@code <gun>} or {@code <gun>_*});
     * if that yields nothing the unfiltered catalog is returned.
     */
    @NotNull
    public static List<String> catalogFor(@Nullable ItemStack targeted) {
        // Fall back to the shipped index when the client lister fails or returns nothing.
        List<String> catalog = List.of();
        // The client texture listing is queried only on the client distribution.
        if (FMLEnvironment.dist.isClient()) {
            try {
                catalog = ClientTextureLister.listGunTextures();
            } catch (RuntimeException e) {
                LOGGER.warn("Could not enumerate client textures for suggestions", e);
            }
        }
        // An empty listing, or one that threw, falls back to the shipped index.
        if (catalog.isEmpty()) {
            catalog = suggestionsFor(targeted);
        }
        String gun = gunName(targeted);
        if (gun != null) {
            String prefix = gun + "_";
            // Matches the exact gun or the gun_ prefix: ak matches ak and ak_red but not ak47_red.
            List<String> forGun = catalog.stream()
                    .filter(s -> s.equals(gun) || s.startsWith(prefix))
                    .toList();
            if (!forGun.isEmpty()) {
                return forGun;
            }
        }
        // If nothing matches the held gun, the whole catalog is returned rather than an empty
        // list.
        return catalog;
    }

    @Nullable
    private static String gunName(@Nullable ItemStack targeted) {
        if (targeted == null || targeted.m_41619_()) {
            return null;
        }
        var key = ForgeRegistries.ITEMS.getKey(targeted.m_41720_());
        // Items without a registry key give null, which turns off gun filtering.
        return key != null ? key.m_135815_() : null;
    }

    @NotNull
    private static Catalog catalog() {
        Catalog local = catalog;
        if (local == null) {
            synchronized (ShippedSkins.class) {
                local = catalog;
                if (local == null) {
                    // A failed load also caches EMPTY, so the index is never retried for the
                    // lifetime of this class.
                    local = catalog = load();
                }
            }
        }
        return local;
    }

    @NotNull
    private static Catalog load() {
        // The index may be absent or malformed; degrade to an empty catalog and warn.
        try (InputStream in = ShippedSkins.class.getResourceAsStream(INDEX_PATH)) {
            if (in == null) {
                return Catalog.EMPTY; // optional bundled asset
            }
            // Gson parse errors are runtime exceptions and end in the catch below with an empty
            // catalog.
            JsonObject json = new Gson().fromJson(
                    new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
            JsonObject skins = json != null ? json.getAsJsonObject("skins") : null;
            if (skins == null) {
                return Catalog.EMPTY;
            }
            Map<String, List<String>> byGun = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> gun : skins.entrySet()) {
                List<String> list = new ArrayList<>();
                // A gun value that isn't an array, or an element that isn't a string, throws and
                // empties the whole catalog.
                for (JsonElement preset : gun.getValue().getAsJsonArray()) {
                    list.add(preset.getAsString());
                }
                // Per-gun lists are stored as immutable copies. LinkedHashMap keeps file order for
                // suggestions.
                byGun.put(gun.getKey(), List.copyOf(list));
            }
            return new Catalog(readPresets(json, byGun), Collections.unmodifiableMap(byGun));
        } catch (RuntimeException | IOException e) {
            LOGGER.warn("Could not read shipped-skins index {}", INDEX_PATH, e);
            return Catalog.EMPTY;
        }
    }

    /** The declared preset set, or every gun's skins when none are declared. */
    @NotNull
    private static Set<String> readPresets(@NotNull JsonObject json,
                                           @NotNull Map<String, List<String>> skinsByGun) {
        Set<String> declared = new LinkedHashSet<>();
        JsonElement presets = json.get("presets");
        // A presets value that isn't an array is ignored, as if it were missing.
        if (presets != null && presets.isJsonArray()) {
            for (JsonElement preset : presets.getAsJsonArray()) {
                declared.add(preset.getAsString());
            }
        }
        // With no declared presets, every shipped skin counts as a preset and duplicates collapse.
        if (declared.isEmpty()) {
            skinsByGun.values().forEach(declared::addAll);
        }
        return Collections.unmodifiableSet(declared);
    }
}
