// Stand-in for Forge's RegisterShadersEvent: mods load their shaders from the resource provider.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.eventbus.api.Event;

public class RegisterShadersEvent extends Event {
    private final ResourceManager resourceProvider;
    private final List<ShaderInstance> shaders = new ArrayList<>();

    public RegisterShadersEvent(ResourceManager resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    public ResourceManager getResourceProvider() {
        return resourceProvider;
    }

    /** Records the shader and hands it straight to {@code onLoaded}. */
    public void registerShader(ShaderInstance shaderInstance, Consumer<ShaderInstance> onLoaded) {
        shaders.add(shaderInstance);
        onLoaded.accept(shaderInstance);
    }
}
