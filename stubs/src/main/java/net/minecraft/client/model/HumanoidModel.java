// Stand-in for Minecraft's HumanoidModel: a humanoid entity model over its baked root part.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> {
    private final ModelPart root;

    public HumanoidModel(ModelPart root) {
        this.root = root;
    }

    @Override
    public String toString() {
        return "humanoid " + root;
    }
}
