// Stand-in for FML's ModLoadingContext: records the configs the mod registers.
package net.minecraftforge.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        configs.add(new ModConfig(type, spec));
    }

    /** The configs registered so far, for the loader to load and announce. */
    public List<ModConfig> getConfigs() {
        return List.copyOf(configs);
    }
}
