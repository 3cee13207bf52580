// Stand-in for Minecraft's EntityRendererProvider: makes an entity renderer from the shared renderer context.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> m_174010_(Context context);

    class Context {
        final EntityRenderDispatcher dispatcher = new EntityRenderDispatcher();
        private final ModelManager modelManager = new ModelManager();
        private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();

        public ModelPart m_174023_(ModelLayerLocation layer) {
            // Builds a part from the layer id alone; Minecraft bakes the layer from its loaded
            // entity model set.
            return new ModelPart(layer);
        }

        public ModelManager m_266367_() {
            return modelManager;
        }

        public ItemInHandRenderer m_234598_() {
            return itemInHandRenderer;
        }
    }
}
