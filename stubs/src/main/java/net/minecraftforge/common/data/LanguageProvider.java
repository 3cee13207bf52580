// Stand-in for Forge's LanguageProvider: collects translations and writes assets/<modid>/lang/<locale>.json.
package net.minecraftforge.common.data;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonObject;

import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;

public abstract class LanguageProvider implements DataProvider {
    private final Map<String, String> data = new TreeMap<>();
    private final PackOutput output;
    private final String modid;
    private final String locale;

    public LanguageProvider(PackOutput output, String modid, String locale) {
        this.output = output;
        this.modid = modid;
        this.locale = locale;
    }

    protected abstract void addTranslations();

    @Override
    public CompletableFuture<?> m_213708_(CachedOutput cache) {
        // Clearing first lets this stub run more than once; Forge's provider does not clear, so a
        // second run there throws on duplicate keys.
        data.clear();
        addTranslations();
        if (data.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        JsonObject json = new JsonObject();
        data.forEach(json::addProperty);
        return DataProvider.m_253162_(cache, json, output.m_245269_(PackOutput.Target.RESOURCE_PACK, "lang")
                .m_245731_(ResourceLocation.fromNamespaceAndPath(modid, locale)));
    }

    @Override
    public String m_6055_() {
        return "Languages: " + locale;
    }

    public void add(String key, String value) {
        if (data.put(key, value) != null) {
            throw new IllegalStateException("Duplicate translation key " + key);
        }
    }
}
