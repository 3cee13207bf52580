// Stand-in for Minecraft's SimpleJsonResourceReloadListener: reads every JSON file of a data directory.
package net.minecraft.server.packs.resources;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;
import org.slf4j.Logger;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimpleJsonResourceReloadListener extends SimplePreparableReloadListener<Map<ResourceLocation, JsonElement>> {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Gson gson;
    private final String directory;

    public SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    @Override
    protected Map<ResourceLocation, JsonElement> m_5944_(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> map = new HashMap<>();
        m_278771_(manager, directory, gson, map);
        return map;
    }

    public static void m_278771_(ResourceManager manager, String directory, Gson gson, Map<ResourceLocation, JsonElement> output) {
        FileToIdConverter converter = FileToIdConverter.m_246568_(directory);
        for (Map.Entry<ResourceLocation, Resource> entry : converter.m_246160_(manager).entrySet()) {
            ResourceLocation file = entry.getKey();
            ResourceLocation id = converter.m_245273_(file);
            try (Reader reader = entry.getValue().m_215508_()) {
                JsonElement json = GsonHelper.m_13776_(gson, reader, JsonElement.class);
                if (output.putIfAbsent(id, json) != null) {
                    // This stub catches every Exception below, so a duplicate id is only logged,
                    // while Minecraft's narrower catch lets this exception escape.
                    throw new IllegalStateException("Duplicate data file ignored with ID " + id);
                }
            } catch (Exception e) {
                LOGGER.error("Couldn't parse data file {} from {}", id, file, e);
            }
        }
    }
}
