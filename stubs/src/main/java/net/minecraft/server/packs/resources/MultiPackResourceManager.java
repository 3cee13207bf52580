// Stand-in for Minecraft's MultiPackResourceManager: packs are folders holding <root>/<namespace>/<path> files; later packs win.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/**
 * Reads plain files from pack folders with later packs winning; unlike Minecraft, pack filter
 * sections do not hide lower packs' files, and .mcmeta files are listed as resources of their own
 * instead of being attached as metadata.
 */
public class MultiPackResourceManager implements ResourceManager {
    private final String root;
    private final Map<String, Path> packs = new LinkedHashMap<>();

    /** {@code root} is "data" (server) or "assets" (client); {@code packs} maps pack names to pack folders, lowest first. */
    public MultiPackResourceManager(String root, Map<String, Path> packs) {
        this.root = root;
        this.packs.putAll(packs);
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation id) {
        List<Resource> stack = stack(id);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
    }

    private List<Resource> stack(ResourceLocation id) {
        List<Resource> found = new ArrayList<>();
        packs.forEach((name, pack) -> {
            Path file = pack.resolve(root).resolve(id.m_135827_()).resolve(id.m_135815_());
            if (Files.isRegularFile(file)) {
                found.add(new Resource(name, file));
            }
        });
        return found;
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String directory, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> result = new TreeMap<>();
        m_214160_(directory, filter).forEach((id, stack) -> result.put(id, stack.get(stack.size() - 1)));
        return result;
    }

    @Override
    public Map<ResourceLocation, List<Resource>> m_214160_(String directory, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, List<Resource>> result = new TreeMap<>();
        packs.forEach((name, pack) -> {
            Path base = pack.resolve(root);
            if (!Files.isDirectory(base)) {
                return;
            }
            try (Stream<Path> namespaces = Files.list(base)) {
                for (Path nsDir : namespaces.filter(Files::isDirectory).toList()) {
                    String namespace = nsDir.getFileName().toString();
                    Path dir = nsDir.resolve(directory);
                    if (!Files.isDirectory(dir)) {
                        continue;
                    }
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                            String path = nsDir.relativize(file).toString().replace('\\', '/');
                            ResourceLocation id = ResourceLocation.m_214293_(namespace, path);
                            if (id != null && filter.test(id)) {
                                result.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(name, file));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return result;
    }
}
