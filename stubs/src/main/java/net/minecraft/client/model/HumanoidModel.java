// Stand-in for net.minecraft.client.model.HumanoidModel: scaffold, members added as the mod uses them.
package net.minecraft.client.model;

public class HumanoidModel<T> {
}
