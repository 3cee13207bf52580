// Stand-in for Minecraft's ResourceManager: finds files by id across the loaded packs.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> m_213713_(ResourceLocation id);

    Map<ResourceLocation, Resource> m_214159_(String directory, Predicate<ResourceLocation> filter);

    Map<ResourceLocation, List<Resource>> m_214160_(String directory, Predicate<ResourceLocation> filter);
}
