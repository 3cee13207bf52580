// Stand-in for Minecraft's HumanoidArmorLayer: the inner and outer armor models of a humanoid renderer.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>>
        extends RenderLayer<T, M> {
    private final A innerModel;
    private final A outerModel;

    /**
     * Ignores models, unlike Minecraft's layer, which takes its armor trim atlas from it.
     */
    public HumanoidArmorLayer(LivingEntityRenderer<T, M> parent, A innerModel, A outerModel, ModelManager models) {
        super(parent);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
    }
}
