// Stand-in for Minecraft's ShaderInstance: reads the shader's JSON for its uniforms and keeps their values; compiles nothing.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class ShaderInstance {
    private final String name;
    private final VertexFormat format;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();

    public ShaderInstance(ResourceManager provider, String name, VertexFormat format) throws IOException {
        this(name, format);
        int colon = name.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : name.substring(0, colon);
        String path = "shaders/core/" + name.substring(colon + 1) + ".json";
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(namespace, path);
        Resource resource = provider == null ? null : provider.m_213713_(file).orElse(null);
        if (resource == null) {
            throw new FileNotFoundException(file.toString());
        }
        try (Reader reader = resource.m_215508_()) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            if (json.has("uniforms")) {
                for (JsonElement uniform : json.getAsJsonArray("uniforms")) {
                    String uniformName = uniform.getAsJsonObject().get("name").getAsString();
                    // Only each uniform's name is read; Minecraft also builds the uniform from the
                    // entry's type, count and default values, which this stub ignores.
                    uniforms.put(uniformName, new Uniform(uniformName));
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("Bad shader definition " + file, e);
        }
    }

    ShaderInstance(String name, VertexFormat format) {
        this.name = name;
        this.format = format;
    }

    /** The uniform the shader's JSON declares under this name, or null. */
    public Uniform m_173348_(String uniformName) {
        return uniforms.get(uniformName);
    }

    @Override
    public String toString() {
        return name + "(" + format + ")" + (uniforms.isEmpty() ? "" : uniforms.values());
    }
}
