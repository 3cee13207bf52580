// Stand-in for Minecraft's TagLoader/TagManager: binds the packs' data/<ns>/tags/<registry>/*.json to their registries.
package standin.start;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.ForgeRegistry;

final class TagLoader {
    /** Registries whose tag folder keeps its old plural name. */
    private static final Map<String, String> PLURAL = Map.of("blocks", "block", "items", "item",
            "entity_types", "entity_type", "fluids", "fluid", "game_events", "game_event");

    private record Entry(String id, boolean required) {
    }

    private TagLoader() {
    }

    /**
     * Reads every tag file of every pack (lower packs first; {@code "replace": true} drops what lower packs listed),
     * resolves {@code #tag} entries and binds each registry's tags. A tag naming a missing required entry is not
     * loaded, as in the game.
     */
    static void bind(ResourceManager resources) {
        Map<String, Map<ResourceLocation, List<Entry>>> byFolder = new TreeMap<>();
        resources.m_214160_("tags", id -> id.m_135815_().endsWith(".json")).forEach((file, stack) -> {
            String path = file.m_135815_().substring("tags/".length(), file.m_135815_().length() - ".json".length());
            // Only the first folder segment names the registry, so a registry whose tag folder has
            // several segments, as worldgen/biome does in the game, is split wrongly here.
            int slash = path.indexOf('/');
            if (slash < 0) {
                return;
            }
            List<Entry> entries = byFolder.computeIfAbsent(path.substring(0, slash), k -> new TreeMap<>())
                    .computeIfAbsent(new ResourceLocation(file.m_135827_(), path.substring(slash + 1)), k -> new ArrayList<>());
            for (Resource resource : stack) {
                try (Reader reader = resource.m_215508_()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) {
                        entries.clear();
                    }
                    for (JsonElement value : json.getAsJsonArray("values")) {
                        entries.add(value.isJsonObject()
                                ? new Entry(value.getAsJsonObject().get("id").getAsString(),
                                        !value.getAsJsonObject().has("required") || value.getAsJsonObject().get("required").getAsBoolean())
                                : new Entry(value.getAsString(), true));
                    }
                } catch (IOException e) {
                    // One unreadable file stops the whole bind, where the game logs the file it
                    // could not read and goes on with the rest.
                    throw new UncheckedIOException(e);
                }
            }
        });
        byFolder.forEach((folder, tags) -> {
            String name = PLURAL.getOrDefault(folder, folder);
            ForgeRegistry<Object> registry = ForgeRegistry.named(name);
            ResourceKey<net.minecraft.core.Registry<Object>> key = ResourceKey.m_135788_(new ResourceLocation(name));
            Map<TagKey<Object>, Set<Object>> bound = new LinkedHashMap<>();
            for (ResourceLocation tag : tags.keySet()) {
                List<String> missing = new ArrayList<>();
                Set<Object> members = resolve(registry, tags, tag, new LinkedHashSet<>(), missing);
                if (missing.isEmpty()) {
                    bound.put(TagKey.m_203882_(key, tag), members);
                } else {
                    System.err.println("Couldn't load tag " + tag + " of " + name + " as it is missing " + missing);
                }
            }
            registry.bindTags(bound);
        });
    }

    private static Set<Object> resolve(ForgeRegistry<Object> registry, Map<ResourceLocation, List<Entry>> tags,
            ResourceLocation tag, Set<ResourceLocation> visiting, List<String> missing) {
        Set<Object> members = new LinkedHashSet<>();
        if (!visiting.add(tag)) {
            missing.add("#" + tag + " (a cycle)");
            return members;
        }
        for (Entry entry : tags.get(tag)) {
            if (entry.id.startsWith("#")) {
                ResourceLocation nested = new ResourceLocation(entry.id.substring(1));
                if (tags.containsKey(nested)) {
                    members.addAll(resolve(registry, tags, nested, visiting, entry.required ? missing : new ArrayList<>()));
                } else if (entry.required) {
                    missing.add(entry.id);
                }
            } else {
                Object value = registry.getValue(new ResourceLocation(entry.id));
                if (value != null) {
                    members.add(value);
                } else if (entry.required) {
                    missing.add(entry.id);
                }
            }
        }
        visiting.remove(tag);
        return members;
    }
}
