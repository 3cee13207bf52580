// Stand-in for net.minecraft.client.renderer.entity.LivingEntityRenderer: scaffold, members added as the mod uses them.
package net.minecraft.client.renderer.entity;

public class LivingEntityRenderer<T, U> {
}
