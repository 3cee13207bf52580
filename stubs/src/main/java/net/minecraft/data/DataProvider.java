// Stand-in for Minecraft's DataProvider: a data generator step, and saving JSON (pretty, sorted keys) through a CachedOutput.
package net.minecraft.data;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public interface DataProvider {
    CompletableFuture<?> m_213708_(CachedOutput output);

    String m_6055_();

    static CompletableFuture<?> m_253162_(CachedOutput output, JsonElement json, Path path) {
        try {
            String text = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(sorted(json)) + "\n";
            output.m_213871_(path, text.getBytes(StandardCharsets.UTF_8));
            return CompletableFuture.completedFuture(null);
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private static JsonElement sorted(JsonElement json) {
        if (json.isJsonObject()) {
            // Plain alphabetical order; Minecraft's saveStable first places a fixed list of keys
            // such as type and parent.
            Map<String, JsonElement> keys = new TreeMap<>();
            json.getAsJsonObject().entrySet().forEach(e -> keys.put(e.getKey(), sorted(e.getValue())));
            JsonObject out = new JsonObject();
            keys.forEach(out::add);
            return out;
        }
        if (json.isJsonArray()) {
            JsonArray out = new JsonArray();
            json.getAsJsonArray().forEach(e -> out.add(sorted(e)));
            return out;
        }
        return json;
    }
}
